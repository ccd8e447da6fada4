/*
 * EJB home for ProductTrialSP: clients look it up by COMP_NAME or JNDI_NAME and call create for a
 * remote instance.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ProductTrialSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/ProductTrialSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/ProductTrialSP";

	public ProductTrialSP create() throws CreateException, RemoteException;
}
