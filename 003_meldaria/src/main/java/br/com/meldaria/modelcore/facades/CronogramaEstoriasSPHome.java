/*
 * EJB home for CronogramaEstoriasSP, holding its java:comp/env and global JNDI names and a
 * no-argument create that returns the remote interface.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CronogramaEstoriasSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/CronogramaEstoriasSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/CronogramaEstoriasSP";

	public CronogramaEstoriasSP create() throws CreateException, RemoteException;
}
