/*
 * Container-facing subclass of DescontoFinanceiroPorParceiroSPBean. Each lifecycle callback
 * delegates to the parent. It adds an empty ejbCreate and unsetSessionContext and inherits
 * duplicarDescontoParaFiliais unchanged.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Session Bean implementation class DescontoFinanceiroPorParceiroSPSession
 */
public class DescontoFinanceiroPorParceiroSPSession extends DescontoFinanceiroPorParceiroSPBean implements SessionBean {

	/* (non-Javadoc)
	 * @see br.com.meldaria.modelcore.facades.DescontoFinanceiroPorParceiroSPBean#ejbActivate()
	 */
	@Override
	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	/* (non-Javadoc)
	 * @see br.com.meldaria.modelcore.facades.DescontoFinanceiroPorParceiroSPBean#ejbPassivate()
	 */
	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	/* (non-Javadoc)
	 * @see br.com.meldaria.modelcore.facades.DescontoFinanceiroPorParceiroSPBean#setSessionContext(javax.ejb.SessionContext)
	 */
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		// This must reach the parent. Otherwise the parent's ctx stays null, and the failure path
		// of duplicarDescontoParaFiliais would throw a NullPointerException instead of marking the
		// rollback.
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext() {

	}

	/* (non-Javadoc)
	 * @see br.com.meldaria.modelcore.facades.DescontoFinanceiroPorParceiroSPBean#ejbRemove()
	 */
	@Override
	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}

	/**
	 * There is nothing to set up at creation, because the inherited business method opens its own
	 * sessions on each call.
	 */
	public void ejbCreate() throws CreateException {

	}

}
