/*
 * Local home for InspetorDbJobLocal: create declares no RemoteException because local calls stay
 * in the same JVM, and its JNDI_NAME is a bare name with no mge path prefix.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public abstract interface InspetorDbJobLocalHome extends EJBLocalHome {
	public static final String JNDI_NAME = "InspetorDbJobLocal";
	public static final String COMP_NAME = "java:comp/env/ejb/InspetorDbJobLocal";

	public abstract InspetorDbJobLocal create() throws CreateException;
}
