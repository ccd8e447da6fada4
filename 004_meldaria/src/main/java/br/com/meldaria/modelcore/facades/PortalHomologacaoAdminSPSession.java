package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;

/**
 * Container-facing subclass of the admin bean. The lifecycle callbacks only delegate to the base
 * class, while ejbCreate and unsetSessionContext do nothing.
 */
public class PortalHomologacaoAdminSPSession extends PortalHomologacaoAdminSPBean implements javax.ejb.SessionBean {

  @Override
  public void ejbActivate() throws javax.ejb.EJBException, java.rmi.RemoteException {
      super.ejbActivate();

  }

  @Override
  public void ejbPassivate() throws javax.ejb.EJBException, java.rmi.RemoteException {
      super.ejbPassivate();

  }

  /**
   * Nao eh necessario implementar ou alterar setSessionContext para estas extendida
   */
  @Override
  public void setSessionContext(javax.ejb.SessionContext ctx) throws javax.ejb.EJBException, java.rmi.RemoteException {
      super.setSessionContext(ctx);
  }

  /**
   * Nao eh necessario implementar ou alterar unsetSessionContext para esta extendida
   */
  public void unsetSessionContext() {}

  @Override
  public void ejbRemove() throws javax.ejb.EJBException, java.rmi.RemoteException {
      super.ejbRemove();

  }

  /**
   * Nao eh necessario implementar ou alterar ejbCreate para esta extendida
   */
  public void ejbCreate() throws CreateException {}

}
