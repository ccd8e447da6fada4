package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface that clients look up under JNDI_NAME or COMP_NAME, then call create on to obtain
 * a BoaVista remote reference.
 */
public abstract interface BoaVistaHome extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/BoaVista";
  /**
   * Resolves to "mge/modelcore/ejb/session/BoaVista".
   */
  public static final String JNDI_NAME = "mge/" + "modelcore" + "/ejb/session/BoaVista";

  public abstract BoaVista create()
    throws CreateException, RemoteException;
}
