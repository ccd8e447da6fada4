/*
 * Remote home for PortalRhSP. Look it up by COMP_NAME through java:comp/env references or by the
 * global JNDI_NAME, then call create().
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface PortalRhSPHome
  extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/PortalRhSP";
  public static final String JNDI_NAME = "mge/modelcore/ejb/session/PortalRhSP";
  
  public abstract PortalRhSP create()
    throws CreateException, RemoteException;
}
