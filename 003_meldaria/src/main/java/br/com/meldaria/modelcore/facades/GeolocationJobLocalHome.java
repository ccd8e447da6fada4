/*
 * Local home for GeolocationJobLocal with a bare JNDI_NAME; create() throws only CreateException,
 * since local calls carry no RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface GeolocationJobLocalHome extends EJBLocalHome
{
	public static final String COMP_NAME = "java:comp/env/ejb/GeolocationJobLocal";
	public static final String JNDI_NAME = "GeolocationJobLocal";

	public abstract GeolocationJobLocal create() throws CreateException;
}
