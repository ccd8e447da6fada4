/*
 * Remote interface with two context-in, void-out operations. Both declare plain Exception, so
 * callers must catch broadly, plus RemoteException for transport failures.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface RelatorioPermissaoAcessoSP
  extends EJBObject
{
  public abstract void permissoesItemMenu(ServiceContext paramServiceContext)
    throws Exception, RemoteException;
  
  public abstract void permissoesUsuario(ServiceContext paramServiceContext)
    throws Exception, RemoteException;
}
