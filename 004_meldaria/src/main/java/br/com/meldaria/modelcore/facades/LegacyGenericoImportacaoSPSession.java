/*
 * Concrete session bean behind the LegacyGenericoImportacaoSP interface. Activation, passivation,
 * context setting and removal callbacks forward to LegacyGenericoImportacaoSPBean.
 * unsetSessionContext and ejbCreate are empty.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class LegacyGenericoImportacaoSPSession extends LegacyGenericoImportacaoSPBean implements SessionBean {
	
	public LegacyGenericoImportacaoSPSession() {	
	}

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		super.setSessionContext(ctx);		
	}

	public void unsetSessionContext() {		
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}

	public void ejbCreate() throws CreateException {
	}

}
