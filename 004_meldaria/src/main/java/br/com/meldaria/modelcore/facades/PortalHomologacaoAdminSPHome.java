/*
 * EJB home for the admin homologation facade, exposing its component and global JNDI names and a
 * create method that returns the remote interface.
 */
package br.com.meldaria.modelcore.facades;

public interface PortalHomologacaoAdminSPHome extends javax.ejb.EJBHome {
  /** Meta dados da classe */
  public static final String COMP_NAME="java:comp/env/ejb/PortalHomologacaoAdminSP";
  public static final String JNDI_NAME="mge/modelcore/ejb/session/PortalHomologacaoAdminSP";

  PortalHomologacaoAdminSP create() throws javax.ejb.CreateException, java.rmi.RemoteException;
}
