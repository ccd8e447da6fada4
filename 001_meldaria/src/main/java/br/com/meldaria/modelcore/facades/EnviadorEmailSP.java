/*
 * Remote EJB interface with two operations, each taking a ServiceContext and returning void;
 * either may throw any Exception as well as RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface EnviadorEmailSP extends EJBObject
{
  public abstract void getInfoMessage(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void enviarEmail(ServiceContext paramServiceContext)
    throws Exception, RemoteException;
}
