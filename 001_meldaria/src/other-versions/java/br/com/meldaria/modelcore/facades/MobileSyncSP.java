/*
 * Remote interface that MobileSyncSPHome.create() returns, offering read, create, update and
 * delete calls that each take a ServiceContext, return nothing and may throw MGEModelException or
 * RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface MobileSyncSP extends EJBObject
{
  public abstract void read( ServiceContext paramContext ) throws MGEModelException, RemoteException;
  public abstract void create( ServiceContext paramContext ) throws MGEModelException, RemoteException;
  public abstract void update( ServiceContext paramContext ) throws MGEModelException, RemoteException;
  public abstract void delete( ServiceContext paramContext ) throws MGEModelException, RemoteException;
}
