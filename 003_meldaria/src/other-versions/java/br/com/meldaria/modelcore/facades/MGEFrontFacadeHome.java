/*
 * Home interface that creates MGEFrontFacade remote objects through three create overloads, each
 * extending the previous one: four Strings, then a boolean, then a fifth String. Every form can
 * fail with MGEModelException as well as CreateException and RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface MGEFrontFacadeHome extends EJBHome {
	public abstract MGEFrontFacade create(String paramString1, String paramString2, String paramString3,
			String paramString4) throws CreateException, MGEModelException, RemoteException;

	public abstract MGEFrontFacade create(String paramString1, String paramString2, String paramString3,
			String paramString4, boolean paramBoolean) throws CreateException, MGEModelException, RemoteException;

	public abstract MGEFrontFacade create(String paramString1, String paramString2, String paramString3,
			String paramString4, boolean paramBoolean, String paramString5)
			throws CreateException, MGEModelException, RemoteException;

	/**
	 * COMP_NAME is resolved inside a bean's environment; JNDI_NAME is the global lookup name.
	 */
	public static final String COMP_NAME = "java:comp/env/ejb/MGEFrontFacade";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/MGEFrontFacade";
}
