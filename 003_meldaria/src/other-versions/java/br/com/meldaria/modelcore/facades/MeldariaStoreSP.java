/*
 * Remote business interface of a session bean with seven operations, all declaring
 * MGEModelException and RemoteException and all returning nothing. Six take only a ServiceContext.
 * Results can come back only through that context, a thrown exception or a side effect.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface MeldariaStoreSP
  extends EJBObject
{
  public abstract void publicarPacote(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  /**
   * The only operation with extra arguments: two Strings after the context. They are positional
   * and share one type, so swapping them compiles but changes the call.
   */
  public abstract void instalarPacote(ServiceContext paramServiceContext, String paramString1, String paramString2)
    throws MGEModelException, RemoteException;
  
  public abstract void verificaCriaUsuarioMeldariaStore(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void getInfosUsuario(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void getInstancias(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void pipeSS(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void getOpcoesCampo(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
}
