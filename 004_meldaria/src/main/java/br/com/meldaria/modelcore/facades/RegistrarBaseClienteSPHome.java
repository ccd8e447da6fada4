/*
 * Home interface that the container binds under the names below; create returns a remote
 * RegistrarBaseClienteSP on which registraBase and listaBases are called.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RegistrarBaseClienteSPHome extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/RegistrarBaseClienteSP";
  public static final String JNDI_NAME = "mge/modelcore/ejb/session/RegistrarBaseClienteSP";

  public RegistrarBaseClienteSP create() throws CreateException, RemoteException;
}
