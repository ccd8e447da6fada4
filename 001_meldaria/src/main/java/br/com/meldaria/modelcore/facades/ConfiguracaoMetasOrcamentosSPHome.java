/*
 * Remote home interface for the goal-copy session bean. It holds the component and global JNDI
 * names used to look it up, and create returns the remote ConfiguracaoMetasOrcamentosSP.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface ConfiguracaoMetasOrcamentosSPHome extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/ConfiguracaoMetasOrcamentosSP";
  public static final String JNDI_NAME = "mge/modelcore/ejb/session/ConfiguracaoMetasOrcamentosSP";

  public abstract ConfiguracaoMetasOrcamentosSP create()
    throws CreateException, RemoteException;
}
