/*
 * Remote business interface of a session bean with six operations. Each takes only a
 * ServiceContext and returns nothing, so anything a caller sends or gets back must travel inside
 * that context or happen as a side effect. Every operation can fail with MGEModelException from
 * the bean or RemoteException from the remote call.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface PlanejamentoOrcamentarioSP
  extends EJBObject
{
  public abstract void buscarConfiguracoesMeta(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void buscarPivots(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void buscarMetas(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void importarPlanejamento(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void getLogImportacao(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void atualizarMetas(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
}
