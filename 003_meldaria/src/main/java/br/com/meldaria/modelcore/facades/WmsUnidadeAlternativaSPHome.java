/*
 * Remote home for WmsUnidadeAlternativaSP; create returns a remote stub and, being a remote call,
 * may throw RemoteException as well as CreateException.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface WmsUnidadeAlternativaSPHome extends EJBHome
{
  public static final String JNDI_NAME = "mge/modelcore/ejb/session/WmsUnidadeAlternativaSP";
  public static final String COMP_NAME = "java:comp/env/ejb/WmsUnidadeAlternativaSP";

  public abstract WmsUnidadeAlternativaSP create()
    throws CreateException, RemoteException;
}
