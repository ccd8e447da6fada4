/*
 * Adds SessionBean to PlanejamentoOrcamentarioSPBean and relays activation, passivation, removal
 * and the session context to it, while ejbCreate and unsetSessionContext are left empty.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class PlanejamentoOrcamentarioSPSession extends PlanejamentoOrcamentarioSPBean implements SessionBean {
    public PlanejamentoOrcamentarioSPSession() {
        super();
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
    
    public void unsetSessionContext() {
    }
    
    public void ejbRemove() throws EJBException, RemoteException {
        super.ejbRemove();
    }
    
    /**
     * The container invokes this after a client calls create() on the home; being empty, it adds
     * no per-instance setup in this class.
     */
    public void ejbCreate() throws CreateException {
    }
}
