/*
 * EJB home for CriteriosDeRateioSP: COMP_NAME and JNDI_NAME give the environment and global lookup
 * names, and create needs no arguments.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CriteriosDeRateioSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/CriteriosDeRateioSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/CriteriosDeRateioSP";

	public CriteriosDeRateioSP create() throws CreateException, RemoteException;
}
