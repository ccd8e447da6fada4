/*
 * Home interface that creates PersonalizedFilter remote objects; COMP_NAME covers lookups inside a
 * component and JNDI_NAME covers global ones.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface PersonalizedFilterHome extends EJBHome {
	public abstract PersonalizedFilter create() throws CreateException, RemoteException;

	public static final String COMP_NAME = "java:comp/env/ejb/PersonalizedFilter";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/PersonalizedFilter";
}
