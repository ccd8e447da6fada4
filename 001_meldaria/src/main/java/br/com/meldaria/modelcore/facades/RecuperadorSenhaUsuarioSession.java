/*
 * Fits RecuperadorSenhaUsuarioBean into the EJB session-bean lifecycle. Activation, passivation,
 * context injection and removal are passed straight to the superclass, while context unsetting and
 * creation do nothing here.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class RecuperadorSenhaUsuarioSession extends RecuperadorSenhaUsuarioBean implements SessionBean {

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

  @Override
  public void ejbRemove() throws EJBException, RemoteException {
    super.ejbRemove();
  }

  public void ejbCreate() throws CreateException {
  }

}
