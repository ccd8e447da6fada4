/*
 * Remote EJB interface for copying budget goal settings from one goal to another. Both operations
 * read their arguments from the request's ServiceContext. The matching methods are in
 * ConfiguracaoMetasOrcamentosSPBean.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface ConfiguracaoMetasOrcamentosSP extends EJBObject
{
  public abstract void copiarTOP(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void copiarRestricoesNatureza(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
}
