/*
 * Container-facing session class that inherits both synchronizer endpoints from
 * PortalHomologacaoSincronizadorSPBean and forwards the activate, passivate, context and remove
 * callbacks to it.
 */
package br.com.meldaria.modelcore.facades;

public class PortalHomologacaoSincronizadorSPSession extends br.com.meldaria.modelcore.facades.PortalHomologacaoSincronizadorSPBean implements javax.ejb.SessionBean {

	public void ejbActivate() throws javax.ejb.EJBException, java.rmi.RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws javax.ejb.EJBException, java.rmi.RemoteException {
		super.ejbPassivate();
	}

	public void setSessionContext(javax.ejb.SessionContext ctx) throws javax.ejb.EJBException, java.rmi.RemoteException {
		super.setSessionContext(ctx);
	}

	/**
	 * Empty body; unlike the service-order session class, no ejbCreate is declared here.
	 */
	public void unsetSessionContext() {
	}

	public void ejbRemove() throws javax.ejb.EJBException, java.rmi.RemoteException {
		super.ejbRemove();
	}

}
