package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Container-facing bean. Its lifecycle callbacks only delegate to BaseSPBean, and the service
 * methods are inherited from RegistroModificacoesSPBean.
 */
public class RegistroModificacoesSPSession extends RegistroModificacoesSPBean implements SessionBean
{
	/*
	 * (non-Javadoc)
	 * @see javax.ejb.SessionBean#ejbActivate()
	 */
	@Override
	public void ejbActivate() throws EJBException, RemoteException
	{
		super.ejbActivate();
	}
	
	/*
	 * (non-Javadoc)
	 * @see javax.ejb.SessionBean#ejbPassivate()
	 */
	@Override
	public void ejbPassivate() throws EJBException, RemoteException
	{
		super.ejbPassivate();
	}
	
	/*
	 * (non-Javadoc)
	 * @see javax.ejb.SessionBean#setSessionContext(javax.ejb.SessionContext)
	 */
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
		super.setSessionContext(ctx);
	}
	
	/*
	 * (non-Javadoc)
	 * @see javax.ejb.SessionBean#unsetSessionContext()
	 */
	public void unsetSessionContext()
	{
	}
	
	/* (non-Javadoc)
	 * @see javax.ejb.SessionBean#ejbRemove()
	 */
	@Override
	public void ejbRemove() throws EJBException, RemoteException
	{
		// Nothing to release beyond what the superclass handles.
		super.ejbRemove();
	}
	
	/**
	 * Cria um novo objeto a partir da sessão.
	 *
	 * @throws CreateException 
	 */
	public void ejbCreate() throws CreateException
	{
		
	}

}
