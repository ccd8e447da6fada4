/*
 * Concrete session bean class for ConsolidadorDadosSPBean, which forwards lifecycle callbacks to
 * the superclass. There only setSessionContext does work, storing the context, and ejbCreate
 * matches the home's no-argument create().
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ConsolidadorDadosSPSession extends ConsolidadorDadosSPBean implements SessionBean
{

  /**
   * @see javax.ejb.SessionBean#ejbActivate()
   */
  public void ejbActivate()
    throws EJBException, RemoteException
  {
    super.ejbActivate();
  }

  /**
   * @see javax.ejb.SessionBean#ejbPassivate()
   */
  public void ejbPassivate()
    throws EJBException, RemoteException
  {
    super.ejbPassivate();
  }

  /**
   * @see javax.ejb.SessionBean#setSessionContext(SessionContext)
   */
  public void setSessionContext(SessionContext sessionContext)
    throws EJBException, RemoteException
  {
    super.setSessionContext(sessionContext);
  }

  /**
   * Has no counterpart in the SessionBean callbacks and leaves the stored context untouched.
   */
  public void unsetSessionContext()
  {
  }

  /**
   * @see javax.ejb.SessionBean#ejbRemove()
   */
  public void ejbRemove()
    throws EJBException, RemoteException
  {
    super.ejbRemove();
  }

  public void ejbCreate()
    throws CreateException
  {
  }

}
