/*
 * Home interface that clients use to obtain AccountSP instances. COMP_NAME is the
 * component-environment lookup name and JNDI_NAME is the global one.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface AccountSPHome
  extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/AccountSP";
  public static final String JNDI_NAME = "mge/modelcore/ejb/session/AccountSP";
  
  public abstract AccountSP create()
    throws CreateException, RemoteException;
}
