/*
 * Remote EJB home for ActionButtonsSP, holding its component-environment and global JNDI names;
 * create() yields a remote reference.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface ActionButtonsSPHome
  extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/ActionButtonsSP";
  public static final String JNDI_NAME = "mge/modelcore/ejb/session/ActionButtonsSP";
  
  public abstract ActionButtonsSP create()
    throws CreateException, RemoteException;
}
