/*
 * EJB home for CurriculoSP: lookup names for the component environment and global JNDI, plus a
 * no-argument create.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CurriculoSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/CurriculoSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/CurriculoSP";

	public CurriculoSP create() throws CreateException, RemoteException;
}
