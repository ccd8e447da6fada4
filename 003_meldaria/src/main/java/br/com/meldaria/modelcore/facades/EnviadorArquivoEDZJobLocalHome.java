/*
 * Local home that creates EnviadorArquivoEDZJobLocal instances; JNDI_NAME is the bare interface
 * name, while COMP_NAME sits under java:comp/env.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface EnviadorArquivoEDZJobLocalHome extends EJBLocalHome
{
	public static final String COMP_NAME = "java:comp/env/ejb/EnviadorArquivoEDZJobLocal";
	public static final String JNDI_NAME = "EnviadorArquivoEDZJobLocal";

	public abstract EnviadorArquivoEDZJobLocal create() throws CreateException;
}
