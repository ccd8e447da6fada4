/*
 * Container-facing class for the planning bean. It adds SessionBean to
 * PlanejamentoOrcamentarioNewSPBean and passes activation, passivation, removal and the session
 * context up to it, while ejbCreate and unsetSessionContext do nothing.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class PlanejamentoOrcamentarioNewSPSession extends PlanejamentoOrcamentarioNewSPBean implements SessionBean {
    public PlanejamentoOrcamentarioNewSPSession() {
        super();
    }
    
    public void ejbActivate() throws EJBException, RemoteException {
        super.ejbActivate();
    }
    
    public void ejbPassivate() throws EJBException, RemoteException {
        super.ejbPassivate();
    }
    
    /**
     * This call must keep forwarding, because the superclass stores this context and later calls
     * setRollbackOnly on it when a request fails.
     */
    public void setSessionContext(SessionContext context) throws EJBException, RemoteException {
        super.setSessionContext(context);
    }
    
    public void unsetSessionContext() {
    }
    
    public void ejbRemove() throws EJBException, RemoteException {
        super.ejbRemove();
    }
    
    public void ejbCreate() throws CreateException {
    }
}
