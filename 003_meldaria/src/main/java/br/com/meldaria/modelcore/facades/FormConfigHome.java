/*
 * Remote home for FormConfig, found through COMP_NAME in the component environment or through
 * JNDI_NAME globally; create() returns the remote stub.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface FormConfigHome extends EJBHome
{
   public final static String COMP_NAME = "java:comp/env/ejb/FormConfig";
   public final static String JNDI_NAME = "mge/modelcore/ejb/session/FormConfig";

   public FormConfig create() throws CreateException, RemoteException;
}
