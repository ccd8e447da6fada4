/*
 * Session bean over ManutencaoPreferenciasSPBean that passes activation, passivation, the session
 * context and removal straight to the parent, and adds an unsetSessionContext that does nothing.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ManutencaoPreferenciasSPSession extends ManutencaoPreferenciasSPBean implements SessionBean {
  public void ejbActivate() throws EJBException, RemoteException {
    super.ejbActivate();
  }

  public void ejbPassivate() throws EJBException, RemoteException {
    super.ejbPassivate();
  }

  public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
    super.setSessionContext (ctx);
  }

  public void unsetSessionContext() {
  }

  public void ejbRemove() throws EJBException, RemoteException {
    super.ejbRemove();
  }
}
