/*
 * Local home interface; create() throws only CreateException, and the global JNDI_NAME is a bare
 * name without a path prefix.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface ValidacaoUsuarioAtivoJobLocalHome
		extends EJBLocalHome
{
	String COMP_NAME = "java:comp/env/ejb/ValidacaoUsuarioAtivoJobLocal";
	String JNDI_NAME = "ValidacaoUsuarioAtivoJobLocal";

	public ValidacaoUsuarioAtivoJobLocal create()
			throws CreateException;
}
