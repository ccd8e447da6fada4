/*
 * EJB home for ControleJobSP, holding its component-environment and global JNDI lookup names and
 * the create() factory.
 */
package br.com.meldaria.modelcore.facades;

  /**
   * Home apontado pelo Serviço Personalizado (deploy)
   */
  public interface ControleJobSPHome extends javax.ejb.EJBHome
  {
    public static final String COMP_NAME="java:comp/env/ejb/ControleJobSP";
    public static final String JNDI_NAME="mge/modelcore/ejb/session/ControleJobSP";

    public ControleJobSP create() throws javax.ejb.CreateException, java.rmi.RemoteException;
  }
