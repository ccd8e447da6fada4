/*
 * EJB home whose create() yields a ModeloEmailSP remote object, with its component-environment and
 * global JNDI names.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ModeloEmailSPHome extends EJBHome {

	public static final String COMP_NAME = "java:comp/env/ejb/ModeloEmailSP";

	public static final String JNDI_NAME = "mge/modelcore/ejb/session/ModeloEmailSP";

	public ModeloEmailSP create() throws CreateException, RemoteException;
}
