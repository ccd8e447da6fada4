/*
 * Remote EJB interface for remote-access operations, each taking only a ServiceContext and
 * returning nothing. The declared exceptions differ: getValidTerm and isActivedSessionJsch declare
 * only RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface AcessoRemotoSP
  extends EJBObject
{
  public abstract void clearAndInit(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getValidTerm(ServiceContext ctx)
    throws RemoteException;
  
  /**
   * connectToServer and validateInitNewTunnel declare plain Exception, so callers must handle any
   * checked failure.
   */
  public abstract void connectToServer(ServiceContext ctx)
    throws Exception, RemoteException;
  
  public abstract void isActivedSessionJsch(ServiceContext ctx)
    throws RemoteException;
  
  public abstract void validateInitNewTunnel(ServiceContext ctx)
    throws Exception, RemoteException;
}
