/*
 * Home interface whose create() yields a UsuarioSP remote proxy, registered under the
 * component-environment and global names below.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface UsuarioSPHome extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/UsuarioSP";
  public static final String JNDI_NAME = "mge/modelcore/ejb/session/UsuarioSP";

  public abstract UsuarioSP create()
    throws CreateException, RemoteException;
}
