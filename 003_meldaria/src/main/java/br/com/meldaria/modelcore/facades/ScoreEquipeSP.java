/*
 * Remote interface with a single operation, listarTime, that takes a ServiceContext, returns
 * nothing and declares MGEModelException and RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface ScoreEquipeSP
  extends EJBObject
{
  public abstract void listarTime(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
}
