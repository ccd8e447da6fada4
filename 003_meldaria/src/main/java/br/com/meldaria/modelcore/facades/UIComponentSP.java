/*
 * Remote business interface with two void operations, getProviderMultiList and getConfigMultiList,
 * each passing its data in and out through the ServiceContext argument.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface UIComponentSP
  extends EJBObject
{
  public abstract void getProviderMultiList(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void getConfigMultiList(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
}
