/*
 * Concrete session bean that adds the EJB lifecycle callbacks to TelemetriaDaAplicacaoSPBean.
 * Activation, passivation, context setting and removal all delegate to the superclass, so the
 * inherited service methods do all the work.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class TelemetriaDaAplicacaoSPSession extends TelemetriaDaAplicacaoSPBean implements SessionBean {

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
        // Nada pode ser feito, mas deixe esse método vazio.
    }


    @Override
    public void ejbRemove() throws EJBException, RemoteException {
        super.ejbRemove();
    }

    /**
     * Creation needs no setup, because the inherited bean initialises its fields where they are
     * declared.
     */
    public void ejbCreate() throws CreateException {
    }
}
