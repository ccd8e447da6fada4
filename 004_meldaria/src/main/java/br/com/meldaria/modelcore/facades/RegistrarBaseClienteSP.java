/*
 * Remote EJB contract for registering a client base on the homologation portal and listing
 * registered bases, each working through a ServiceContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RegistrarBaseClienteSP extends EJBObject
{
  public void registraBase(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

  public void listaBases(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
}
