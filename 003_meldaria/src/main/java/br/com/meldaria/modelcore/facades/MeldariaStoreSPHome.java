/*
 * Remote home for the MeldariaStoreSP bean: callers look it up by COMP_NAME through their own
 * java:comp/env references, or by the global JNDI_NAME, then call create().
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface MeldariaStoreSPHome
  extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/MeldariaStoreSP";
  public static final String JNDI_NAME = "mge/modelcore/ejb/session/MeldariaStoreSP";
  
  public abstract MeldariaStoreSP create()
    throws CreateException, RemoteException;
}
