/*
 * Local home that creates LoginUnicoJobLocal instances. COMP_NAME is the component-environment
 * name and JNDI_NAME the global lookup name.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface LoginUnicoJobLocalHome extends EJBLocalHome {

	public static final String COMP_NAME = "java:comp/env/ejb/LoginUnicoJobLocal";
	public static final String JNDI_NAME = "LoginUnicoJobLocal";

	LoginUnicoJobLocal create() throws CreateException;
}
