/*
 * EJB remote home for the service-order session bean: it publishes the bean's component and JNDI
 * names and a create method that returns the PortalHomologacaoLancamentoOsSP remote view.
 */
package br.com.meldaria.modelcore.facades;

public interface PortalHomologacaoLancamentoOsSPHome extends javax.ejb.EJBHome {
	public final static String COMP_NAME = "java:comp/env/ejb/PortalHomologacaoLancamentoOsSP";
	public final static String JNDI_NAME = "mge/modelcore/ejb/session/PortalHomologacaoLancamentoOsSP";
	PortalHomologacaoLancamentoOsSP create() throws javax.ejb.CreateException, java.rmi.RemoteException;
}
