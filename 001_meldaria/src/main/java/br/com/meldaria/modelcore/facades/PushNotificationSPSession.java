package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Session Bean implementation class
 */
public class PushNotificationSPSession extends PushNotificationSPBean implements SessionBean {

    /**
     * Default constructor. 
     */
    public PushNotificationSPSession() {
    }


    /**
     * @param ctx
     * @throws javax.ejb.EJBException
     * @throws java.rmi.RemoteException
     * 
     * @see javax.ejb.SessionBean#setSessionContext(javax.ejb.SessionContext)
     */
    public void setSessionContext( SessionContext ctx ) throws EJBException, RemoteException {
        super.setSessionContext( ctx );
    }

    public void unsetSessionContext() {
    }

    /**
     * @throws javax.ejb.EJBException
     * @throws java.rmi.RemoteException
     * 
     * @see javax.ejb.SessionBean#ejbActivate()
     */
    public void ejbActivate() throws EJBException, RemoteException {
        super.ejbActivate();
    }


    /**
     * @throws javax.ejb.EJBException
     * @throws java.rmi.RemoteException
     * @see javax.ejb.SessionBean#ejbPassivate()
     */
    public void ejbPassivate() throws EJBException, RemoteException {
        super.ejbPassivate();
    }


    /**
     * @throws javax.ejb.EJBException
     * @throws java.rmi.RemoteException
     * 
     * @see javax.ejb.SessionBean#ejbRemove()
     */
    public void ejbRemove() throws EJBException, RemoteException {
        super.ejbRemove();
    }


    /**
     * @throws javax.ejb.CreateException
     */
    public void ejbCreate() throws CreateException {
    }

}
