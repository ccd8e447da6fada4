/*
 * Remote EJB interface with seven service operations, each taking only a ServiceContext and
 * returning void. All declare MGEModelException and RemoteException, except
 * buscaMetasOrcamentoParaInclusaoTOP, which declares Exception instead.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TipoOperacaoSP extends EJBObject
{
	void montaArvore(ServiceContext ctx) throws MGEModelException, RemoteException;

	void buscaTop(ServiceContext ctx) throws MGEModelException, RemoteException;

	void validaPartidaDobrada(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getRestricoesTop(ServiceContext ctx) throws MGEModelException, RemoteException;

	void copiarRestricoesTop(ServiceContext ctx) throws MGEModelException, RemoteException;

	void copiarContabilizacoes(ServiceContext ctx) throws MGEModelException, RemoteException;

	void buscaMetasOrcamentoParaInclusaoTOP(ServiceContext ctx) throws Exception, RemoteException;

}
