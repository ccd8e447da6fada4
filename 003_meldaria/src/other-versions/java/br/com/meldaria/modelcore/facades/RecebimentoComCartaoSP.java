/*
 * Remote business interface of a session bean with seven operations. Each takes only a
 * ServiceContext, returns nothing and declares MGEModelException and RemoteException. Nothing in
 * the signatures links one step's output to the next step's input, so that state has to live in
 * the context or in the bean.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface RecebimentoComCartaoSP
  extends EJBObject
{
  public abstract void prepararRecebimento(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void gerarRecebimento(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void confirmarRecebimento(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  /**
   * prepararCancelamento and confirmarCancelamento mirror the preparar/confirmar pair above. The
   * interface does not force preparing before confirming.
   */
  public abstract void prepararCancelamento(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void confirmarCancelamento(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void reimprimirComprovante(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void carregarTipoTitulo(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
}
