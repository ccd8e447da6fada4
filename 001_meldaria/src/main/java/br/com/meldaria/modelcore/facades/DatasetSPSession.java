package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Esta classe representa a versão session do bean "DatasetSP".
 * 
 * Esta classe pode ficar vazia, pois deve-se implementar os métodos na bean
 * "DatasetSPBean".
 * 
 * Qualquer processamento que deva ficar em estado de sessão, faça aqui.
 * Exemplo: pré-processamento de código.
 * 
 */
public class DatasetSPSession extends DatasetSPBean implements SessionBean {

	/*
	 * (non-Javadoc)
	 * 
	 * @see br.com.meldaria.modelcore.facades.DatasetSPBean#ejbActivate()
	 */
	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see br.com.meldaria.modelcore.facades.DatasetSPBean#ejbPassivate()
	 */
	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * br.com.meldaria.modelcore.facades.DatasetSPBean#setSessionContext(javax
	 * .ejb.SessionContext)
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException,
			RemoteException {
		// Forwarded so that DatasetSPBean receives the container context.
		super.setSessionContext(ctx);
	}

	/**
	 * This is not a SessionBean callback and does nothing.
	 */
	public void unsetSessionContext() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see br.com.meldaria.modelcore.facades.DatasetSPBean#ejbRemove()
	 */
	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}

	/**
	 * No-argument creation callback. This subclass has no state to set up.
	 */
	public void ejbCreate() throws CreateException {
	}

}
