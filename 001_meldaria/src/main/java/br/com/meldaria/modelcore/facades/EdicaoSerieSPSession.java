/*
 * Container-facing subclass of EdicaoSerieSPBean. Activation, passivation, removal and
 * setSessionContext are passed to the superclass, so its versions run. ejbCreate and
 * unsetSessionContext do nothing here.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class EdicaoSerieSPSession extends EdicaoSerieSPBean
    implements SessionBean
{

    public EdicaoSerieSPSession()
    {
    }

    /**
     * Pairs with the no-argument create() on the home. Nothing needs preparing, so the method is
     * empty.
     */
    public void ejbCreate()
        throws CreateException
    {
    }

    public void ejbActivate()
        throws EJBException, RemoteException
    {
        super.ejbActivate();
    }

    public void ejbPassivate()
        throws EJBException, RemoteException
    {
        super.ejbPassivate();
    }

    public void setSessionContext(SessionContext ctx)
        throws EJBException, RemoteException
    {
        super.setSessionContext(ctx);
    }

    public void unsetSessionContext()
    {
    }

    public void ejbRemove()
        throws EJBException, RemoteException
    {
        super.ejbRemove();
    }
}
