/*
 * Concrete session bean for SequenciaDeVisitaSPBean. Its four lifecycle callbacks (activation,
 * passivation, context setting and removal) simply delegate to the superclass. The empty ejbCreate
 * and unsetSessionContext mean this class holds no state of its own.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class SequenciaDeVisitaSPSession extends SequenciaDeVisitaSPBean implements SessionBean {
    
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

	public void ejbCreate() throws CreateException {
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}
}
