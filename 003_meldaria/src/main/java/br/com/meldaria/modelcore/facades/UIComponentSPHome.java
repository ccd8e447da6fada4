/*
 * Home interface: a client looks it up by COMP_NAME or JNDI_NAME, then calls create() to receive a
 * UIComponentSP remote proxy.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface UIComponentSPHome
  extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/UIComponentSP";
  public static final String JNDI_NAME = "mge/modelcore/ejb/session/UIComponentSP";

  public abstract UIComponentSP create()
    throws CreateException, RemoteException;
}
