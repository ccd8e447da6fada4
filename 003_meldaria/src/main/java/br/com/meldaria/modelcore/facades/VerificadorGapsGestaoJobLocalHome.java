/*
 * Local home that creates VerificadorGapsGestaoJobLocal instances; COMP_NAME is the
 * component-environment lookup path and JNDI_NAME the bare name.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public abstract interface VerificadorGapsGestaoJobLocalHome extends EJBLocalHome {

	public static final String COMP_NAME = "java:comp/env/ejb/VerificadorGapsGestaoJobLocal";
	public static final String JNDI_NAME = "VerificadorGapsGestaoJobLocal";

	public abstract VerificadorGapsGestaoJobLocal create() throws CreateException;

}
