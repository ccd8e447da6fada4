/*
 * Remote home for PushNotificationSP. COMP_NAME resolves through java:comp/env references,
 * JNDI_NAME globally, and create() returns the reference.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface PushNotificationSPHome
  extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/PushNotificationSP";
  public static final String JNDI_NAME = "mge/modelcore/ejb/session/PushNotificationSP";
  
  public abstract PushNotificationSP create()
    throws CreateException, RemoteException;
}
