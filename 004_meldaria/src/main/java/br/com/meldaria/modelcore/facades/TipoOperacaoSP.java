/*
 * Remote EJB interface whose eight operations all return void and take a ServiceContext, so any
 * result travels back through that context rather than a return value. The methods declare
 * RemoteException, as EJBObject methods must.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TipoOperacaoSP extends EJBObject {
  public void montaArvore(ServiceContext ctx)
          throws MGEModelException, RemoteException;

  public void buscaTop(ServiceContext ctx)
          throws MGEModelException, RemoteException;

  public void validaPartidaDobrada(ServiceContext ctx)
          throws MGEModelException, RemoteException;

  public void getRestricoesTop(ServiceContext ctx)
          throws MGEModelException, RemoteException;

  public void copiarRestricoesTop(ServiceContext ctx)
          throws MGEModelException, RemoteException;

  public void copiarContabilizacoes(ServiceContext ctx)
          throws MGEModelException, RemoteException;

  /**
   * These last two methods declare plain Exception, so callers must handle any checked exception,
   * not only MGEModelException.
   */
  public void buscaMetasOrcamentoParaInclusaoTOP(
          ServiceContext ctx) throws Exception, RemoteException;

  public void carregarMetadadosModelo(ServiceContext ctx)
          throws Exception, RemoteException;
}
