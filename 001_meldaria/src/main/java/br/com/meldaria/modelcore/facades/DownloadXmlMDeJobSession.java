/*
 * Container-facing subclass of DownloadXmlMDeJobBean. Each lifecycle callback delegates to the
 * parent. It adds an empty ejbCreate and unsetSessionContext and inherits onSchedule unchanged, so
 * the job's behaviour is defined entirely by the parent.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Session Bean implementation class DownloadXmlMDeJobSession
 */
public class DownloadXmlMDeJobSession extends DownloadXmlMDeJobBean implements SessionBean {

	/* (non-Javadoc)
	 * @see br.com.meldaria.modelcore.facades.DownloadXmlMDeJobBean#ejbActivate()
	 */
	@Override
	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	/* (non-Javadoc)
	 * @see br.com.meldaria.modelcore.facades.DownloadXmlMDeJobBean#ejbPassivate()
	 */
	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	/* (non-Javadoc)
	 * @see br.com.meldaria.modelcore.facades.DownloadXmlMDeJobBean#setSessionContext(javax.ejb.SessionContext)
	 */
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		// The context is passed up so the parent's ctx field is set as the container expects.
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext() {
	}

	/* (non-Javadoc)
	 * @see br.com.meldaria.modelcore.facades.DownloadXmlMDeJobBean#ejbRemove()
	 */
	@Override
	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}

	/**
	 * There is nothing to set up at creation, because onSchedule builds every session and resource
	 * it needs on each call.
	 */
	public void ejbCreate() throws CreateException {
	}
	
}
