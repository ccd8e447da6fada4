package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * This is the session class of MeldariaStoreSPBean. It forwards activation, passivation, context
 * and removal to the superclass, and ejbCreate and unsetSessionContext are empty.
 */
public class MeldariaStoreSPSession extends MeldariaStoreSPBean implements SessionBean {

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
  }

  public void ejbCreate() throws CreateException {
  }

  @Override
  public void ejbRemove() throws EJBException, RemoteException {
    super.ejbRemove();
  }
  
}
