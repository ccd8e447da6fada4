/*
 * EJB home for CorpclubSP: component-environment and global JNDI lookup names, and create() to
 * obtain the remote interface.
 */
package br.com.meldaria.modelcore.facades;

  /**
   * Home apontado pelo Serviço Personalizado (deploy)
   */
  public interface CorpclubSPHome extends javax.ejb.EJBHome
  {
    public static final String COMP_NAME="java:comp/env/ejb/CorpclubSP";
    public static final String JNDI_NAME="mge/modelcore/ejb/session/CorpclubSP";

    public CorpclubSP create() throws javax.ejb.CreateException, java.rmi.RemoteException;
  }
