/*
 * Remote business interface with two void operations that use the ServiceContext for input and
 * output; both declare plain Exception rather than a model exception type.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface UserFormSP
  extends EJBObject
{
  public abstract void getUserEntities(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void getUserFields(ServiceContext paramServiceContext)
    throws Exception, RemoteException;
}
