/*
 * Session class that the container drives for ConfiguracaoMenuSPBean. It passes activation,
 * passivation, context setting and removal through to that superclass unchanged. Its lifecycle
 * behaviour therefore comes entirely from ConfiguracaoMenuSPBean.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ConfiguracaoMenuSPSession extends ConfiguracaoMenuSPBean
  implements SessionBean
{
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
   * Does nothing and does not call the superclass.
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
