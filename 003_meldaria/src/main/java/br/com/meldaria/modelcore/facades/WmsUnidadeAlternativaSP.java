/*
 * Remote EJB view with three operations that each take only a ServiceContext and return nothing,
 * so request data and results both pass through that context; each can fail with MGEModelException
 * or RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface WmsUnidadeAlternativaSP extends EJBObject
{
  public abstract void alteraUnidadeAlternativa(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void getNumeroTarefasAbertoUnidade(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void getEstoqueProdutoUnidadeAlternativa(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
}
