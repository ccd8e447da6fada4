/*
 * Remote business interface of a session bean with six operations. Each takes only a
 * ServiceContext, returns nothing and declares MGEModelException and RemoteException. Counts,
 * lists and deletions alike must report back through the context or a thrown exception.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface PushNotificationSP
  extends EJBObject
{
  public abstract void getMobileNotificationCounter(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void getMobileNotification(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void getNotification(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void markNotificationOpened(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void deleteNotifications(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  /**
   * Has the same signature as deleteNotifications; the two differ only by which operation is
   * invoked.
   */
  public abstract void deleteAllNotifications(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
}
