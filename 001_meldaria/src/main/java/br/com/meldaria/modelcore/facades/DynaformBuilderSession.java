/*
 * Adapts DynaformBuilderBean to the SessionBean contract. Each lifecycle callback the container
 * invokes is forwarded unchanged to the superclass method of the same name, so the real behaviour
 * lives there.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class DynaformBuilderSession extends DynaformBuilderBean
    implements SessionBean
{

    

    public DynaformBuilderSession()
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

    /**
     * Does not delegate and keeps no state of its own, so a call here leaves the inherited context
     * as it was.
     */
    public void unsetSessionContext()
    {
    }

    public void ejbRemove()
        throws EJBException, RemoteException
    {
        super.ejbRemove();
    }
}
