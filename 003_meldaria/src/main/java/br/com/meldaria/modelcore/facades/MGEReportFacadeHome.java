/*
 * Home interface for MGEReportFacade with two create forms, one taking an AuthenticationInfo and
 * one taking nothing. The constants give the component-environment name and the global JNDI name
 * used to look it up.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface MGEReportFacadeHome extends EJBHome {
	public abstract MGEReportFacade create(AuthenticationInfo paramAuthenticationInfo) throws CreateException, RemoteException;

	public abstract MGEReportFacade create() throws CreateException, RemoteException;

	public static final String COMP_NAME = "java:comp/env/ejb/MGEReportFacade";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/MGEReportFacade";
}
