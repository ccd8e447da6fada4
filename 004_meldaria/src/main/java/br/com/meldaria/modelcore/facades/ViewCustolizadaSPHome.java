/*
 * Home interface for the custom-view service, giving its JNDI names and a create method that
 * returns the remote interface.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ViewCustolizadaSPHome
        extends EJBHome
{
  String COMP_NAME = "java:comp/env/ejb/ViewCustolizadaSP";
  String JNDI_NAME = "mge/modelcore/ejb/session/ViewCustolizadaSP";


  ViewCustolizadaSP create()
          throws CreateException, RemoteException;
}
