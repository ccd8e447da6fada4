/*
 * Remote business interface of a session bean with four operations. Each takes only a
 * ServiceContext, returns nothing and declares MGEModelException and RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface ScheduledActionsSP
  extends EJBObject
{
  public abstract void getAcoesAgendamento(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void listRegisteredJobs(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void listRunningJobs(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  /**
   * Takes no expression argument and returns void, so both the input and its verdict can pass only
   * through the context or a thrown exception.
   */
  public abstract void validateCronExpression(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
}
