/*
 * EJB home for the telemetry session bean: it gives the two lookup names and a create method that
 * returns the remote TelemetriaProcessoSP.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TelemetriaProcessoSPHome extends EJBHome
{
	public static final String COMP_NAME = "java:comp/env/ejb/"	+ "TelemetriaProcessoSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/"	+ "TelemetriaProcessoSP";
	
    TelemetriaProcessoSP create() throws CreateException, RemoteException;
}
