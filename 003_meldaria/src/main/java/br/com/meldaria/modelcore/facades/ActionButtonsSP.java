/*
 * Remote EJB component interface with eight operations. Each operation takes only a ServiceContext
 * and returns void, so request data and results pass through that context. Any call may fail with
 * MGEModelException or RemoteException. References are obtained from ActionButtonsSPHome.create().
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface ActionButtonsSP
  extends EJBObject
{
  public abstract void getActions(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void createStoredProcedure(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void procedureExists(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void dropStoredProcedure(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void executeScript(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void getAcoesModulo(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void executeJava(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void executeSTP(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
}
