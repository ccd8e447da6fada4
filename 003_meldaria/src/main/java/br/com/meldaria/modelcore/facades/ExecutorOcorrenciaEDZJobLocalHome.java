/*
 * Local home for ExecutorOcorrenciaEDZJobLocal; create() throws only CreateException, and
 * JNDI_NAME is the bare interface name rather than an mge/modelcore path.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface ExecutorOcorrenciaEDZJobLocalHome extends EJBLocalHome {

	public static final String COMP_NAME = "java:comp/env/ejb/ExecutorOcorrenciaEDZJobLocal";
	
	public static final String JNDI_NAME = "ExecutorOcorrenciaEDZJobLocal";

	public abstract ExecutorOcorrenciaEDZJobLocal create() throws CreateException;
	
}
