/*
 * Concrete session class for InspetorDbJobBean. It adds the no-argument ejbCreate that matches the
 * home's create(). Its overrides only call the superclass, so job logic and the stored
 * SessionContext stay in InspetorDbJobBean.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class InspetorDbJobSession extends InspetorDbJobBean
  implements SessionBean
{
  /**
   * No setup is needed; the job reads its state from parameters on each call.
   */
  public void ejbCreate()
    throws CreateException
  {
  }

  @Override
  public void ejbRemove() throws EJBException, RemoteException {
    super.ejbRemove();
  }

  @Override
  public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
    super.setSessionContext(ctx);
  }

  /**
   * Does nothing, so the context stored by setSessionContext stays in place.
   */
  public void unsetSessionContext()
  {
  }

  @Override
  public void ejbPassivate() throws EJBException, RemoteException {
    super.ejbPassivate();
  }

  @Override
  public void ejbActivate() throws EJBException, RemoteException {
    super.ejbActivate();
  }
}
