/*
 * Container-facing session class that inherits novaOs from PortalHomologacaoLancamentoOsSPBean and
 * forwards the activate, passivate, context and remove callbacks to the superclass.
 */
package br.com.meldaria.modelcore.facades;

public class PortalHomologacaoLancamentoOsSPSession extends br.com.meldaria.modelcore.facades.PortalHomologacaoLancamentoOsSPBean implements javax.ejb.SessionBean {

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
	 * unsetSessionContext and ejbCreate have empty bodies, so creation adds no setup of its own.
	 */
	public void unsetSessionContext() {
	}

	public void ejbRemove() throws javax.ejb.EJBException, java.rmi.RemoteException {
		super.ejbRemove();
	}

	public void ejbCreate() throws javax.ejb.CreateException {
	}

}
