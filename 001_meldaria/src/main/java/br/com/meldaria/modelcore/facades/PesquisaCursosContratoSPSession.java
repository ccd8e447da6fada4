/*
 * Container-facing session class over PesquisaCursosContratoSPBean: lifecycle callbacks delegate
 * to the superclass, while unsetSessionContext and ejbCreate do nothing.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class PesquisaCursosContratoSPSession extends PesquisaCursosContratoSPBean implements SessionBean {
  /* Session Bean methods */
  @Override
  public void ejbActivate() throws EJBException, java.rmi.RemoteException {
    super.ejbActivate();
  }

  @Override
  public void ejbPassivate() throws EJBException, java.rmi.RemoteException {
    super.ejbPassivate();
  }

  @Override
  public void setSessionContext(SessionContext ctx) throws EJBException, java.rmi.RemoteException {
    // Must reach the superclass, whose stored context is what error handling passes on; without it
    // that context stays null.
    super.setSessionContext(ctx);
  }

  public void unsetSessionContext() {
    
  }

  @Override
  public void ejbRemove() throws EJBException, java.rmi.RemoteException {
    super.ejbRemove();
  }

  public void ejbCreate() throws javax.ejb.CreateException {
  }
}
