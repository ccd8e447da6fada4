/*
 * Home interface that creates MGEReportContasSP remote objects; COMP_NAME is the
 * component-environment name for lookups inside a bean, and JNDI_NAME is the global name.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface MGEReportContasSPHome extends EJBHome {
	public abstract MGEReportContasSP create() throws CreateException, RemoteException;

	public static final String COMP_NAME = "java:comp/env/ejb/MGEReportContasSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/MGEReportContasSP";
}
