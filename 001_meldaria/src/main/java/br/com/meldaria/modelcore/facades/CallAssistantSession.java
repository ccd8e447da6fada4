/*
 * Session bean whose business logic (the phone lookup) comes from CallAssistantSPBean. Activation,
 * passivation, context setup and removal each forward to the superclass, so any lifecycle behavior
 * lives there.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Session Bean implementation class CallAssistantSession
 */
public class CallAssistantSession extends CallAssistantSPBean implements SessionBean {
    /**
     * Default constructor.
     */
    public CallAssistantSession() {
    }

    public void ejbActivate() throws EJBException, RemoteException {
	super.ejbActivate();
    }

    public void ejbPassivate() throws EJBException, RemoteException {
	super.ejbPassivate();
    }

    public void setSessionContext(SessionContext context) throws EJBException, RemoteException {
	super.setSessionContext(context);
    }

    /**
     * Does nothing and forwards nothing. ejbCreate below is empty as well.
     */
    public void unsetSessionContext() {
    }

    public void ejbRemove() throws EJBException, RemoteException {
	super.ejbRemove();
    }

    public void ejbCreate() throws CreateException {
    }
}
