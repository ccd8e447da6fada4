/*
 * EJB home for NaturezaSP that gives its global and component JNDI names and a create method
 * returning the remote interface.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface NaturezaSPHome extends EJBHome
{
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/NaturezaSP";
	public static final String COMP_NAME = "java:comp/env/ejb/NaturezaSP";

	public abstract NaturezaSP create()
		throws CreateException, RemoteException;
}
