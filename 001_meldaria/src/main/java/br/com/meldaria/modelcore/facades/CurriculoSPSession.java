package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Esta classe representa a versão session do bean "CurriculoSP".
 *
 * Esta classe pode ficar vazia, pois deve-se implementar os métodos na bean
 * "CurriculoSPBean".
 *
 * Qualquer processamento que deva ficar em estado de sessão, faça aqui. Exemplo:
 * pré-processamento de código.
 *
 */
public class CurriculoSPSession extends CurriculoSPBean implements SessionBean {
    /* (non-Javadoc)
     * @see br.com.meldaria.modelcore.facades.CurriculoSPBean#ejbActivate()
     */
    public void ejbActivate() throws EJBException, RemoteException {
        super.ejbActivate();
    }

    /* (non-Javadoc)
     * @see br.com.meldaria.modelcore.facades.CurriculoSPBean#ejbPassivate()
     */
    public void ejbPassivate() throws EJBException, RemoteException {
        super.ejbPassivate();
    }

    /* (non-Javadoc)
     * @see br.com.meldaria.modelcore.facades.CurriculoSPBean#setSessionContext(javax.ejb.SessionContext)
     */
    public void setSessionContext(SessionContext ctx)
            throws EJBException, RemoteException {
        // This must be forwarded, because CurriculoSPBean keeps this context and uses it to mark
        // rollback on failure.
        super.setSessionContext(ctx);
    }

    /**
     * This is not a SessionBean callback. It leaves the context stored by the parent in place.
     */
    public void unsetSessionContext() {
    }

    /* (non-Javadoc)
     * @see br.com.meldaria.modelcore.facades.CurriculoSPBean#ejbRemove()
     */
    public void ejbRemove() throws EJBException, RemoteException {
        super.ejbRemove();
    }

    /**
     * No-argument creation callback. Nothing is set up here, because the only state is the session
     * context.
     */
    public void ejbCreate() throws CreateException {
    }

}
