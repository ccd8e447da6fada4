/*
 * Local home for the synchronizer bean: it names the bean's component and JNDI entries and returns
 * the PortalHomologacaoSincronizadorSPLocal view from create.
 */
package br.com.meldaria.modelcore.facades;

public interface PortalHomologacaoSincronizadorSPLocalHome extends javax.ejb.EJBLocalHome {

	public static final String COMP_NAME = "java:comp/env/ejb/PortalHomologacaoSincronizadorSPLocal";

	public static final String JNDI_NAME = "PortalHomologacaoSincronizadorSPLocal";

	/**
	 * 
	 * @return PortalHomologacaoSincronizadorSPLocal
	 * @throws CreateException
	 */
	public PortalHomologacaoSincronizadorSPLocal create() throws javax.ejb.CreateException;

}
