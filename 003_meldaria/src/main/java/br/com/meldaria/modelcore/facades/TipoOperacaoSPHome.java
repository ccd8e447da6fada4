/*
 * Home interface whose create() yields a TipoOperacaoSP remote proxy, registered under the
 * component-environment and global names below.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TipoOperacaoSPHome extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/TipoOperacaoSP";
  public static final String JNDI_NAME = "mge/modelcore/ejb/session/TipoOperacaoSP";

  public abstract TipoOperacaoSP create()
    throws CreateException, RemoteException;
}
