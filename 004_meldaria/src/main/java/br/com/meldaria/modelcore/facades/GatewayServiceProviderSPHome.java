/*
 * EJB home for the gateway service provider, defining its component and JNDI lookup names and the
 * create method that returns the remote interface.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface GatewayServiceProviderSPHome extends EJBHome {

    public static final String COMP_NAME = "java:comp/env/ejb/GatewayServiceProviderSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/GatewayServiceProviderSP";

	GatewayServiceProviderSP create() throws CreateException, RemoteException;
}
