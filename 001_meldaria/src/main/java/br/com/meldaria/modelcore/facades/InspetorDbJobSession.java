package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * This is the bean class for the InspetorDbJob enterprise bean.
 */
public class InspetorDbJobSession extends InspetorDbJobBean implements SessionBean {

    public void ejbCreate() throws CreateException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
        super.ejbRemove();
    }

    public void unsetSessionContext() {
    }

    /**
     * @see InspetorDbJobBean#ejbPassivate()
     * @throws EJBException
     * @throws RemoteException
     */
    public void ejbPassivate() throws EJBException, RemoteException {
        super.ejbPassivate();
    }

    /**
     * @see InspetorDbJobBean#setSessionContext(SessionContext)
     * @param context
     * @throws EJBException
     * @throws RemoteException
     */
    public void setSessionContext(SessionContext context) throws EJBException, RemoteException {
        super.setSessionContext(context);
    }

    /**
     * @see InspetorDbJobBean#ejbActivate()
     * @throws EJBException
     * @throws RemoteException
     */
    public void ejbActivate() throws EJBException, RemoteException {
        super.ejbActivate();
    }
}
