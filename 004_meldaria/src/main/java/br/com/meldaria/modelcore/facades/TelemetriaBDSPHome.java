/*
 * Declares the EJB home that creates TelemetriaBDSP instances, plus the component-environment and
 * JNDI names used to look it up.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TelemetriaBDSPHome extends EJBHome {

	public static final String COMP_NAME = "java:comp/env/ejb/TelemetriaBDSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/TelemetriaBDSP";

	TelemetriaBDSP create() throws CreateException, RemoteException;

}
