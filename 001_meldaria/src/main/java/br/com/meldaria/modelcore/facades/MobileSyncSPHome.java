/*
 * Home interface for MobileSyncSP: create() returns the remote interface, COMP_NAME is the
 * component-environment lookup name and JNDI_NAME the global one.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface MobileSyncSPHome extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/MobileSyncSP";
  public static final String JNDI_NAME = "mge/modelcore/ejb/session/MobileSyncSP";
  public abstract MobileSyncSP create() throws CreateException, RemoteException;
}
