/*
 * EJB session class over LiberacaoAlcadaSPBean: the activation, passivation, removal and context
 * callbacks forward to the superclass, and ejbCreate and unsetSessionContext are empty.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class LiberacaoAlcadaSPSession extends LiberacaoAlcadaSPBean implements SessionBean {
    public LiberacaoAlcadaSPSession() { }
    public void ejbActivate() throws EJBException,RemoteException { super.ejbActivate(); }
    public void ejbPassivate() throws EJBException,RemoteException { super.ejbPassivate(); }
    public void setSessionContext(SessionContext ctx) throws EJBException,RemoteException { super.setSessionContext(ctx); }
    public void unsetSessionContext() { }
    public void ejbRemove() throws EJBException,RemoteException { super.ejbRemove(); }
    /**
     * No per-instance setup happens at creation; the bean gets only the context handed to the
     * superclass.
     */
    public void ejbCreate() throws CreateException { }

}
