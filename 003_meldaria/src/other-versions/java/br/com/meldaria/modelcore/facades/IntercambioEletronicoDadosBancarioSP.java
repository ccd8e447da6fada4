/*
 * Remote component interface with eight operations, each taking only a ServiceContext and
 * returning void, including the get-prefixed ones. Their results can therefore come back only
 * through the context, not as return values, and every failure is declared as MGEModelException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface IntercambioEletronicoDadosBancarioSP extends EJBObject {
	public abstract void processarArquivoRetorno(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Despite the get prefix this returns void, so callers read the fields from the ServiceContext
	 * response.
	 */
	public abstract void getCamposFiltro(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void getFiltroAcessoUsuarioLogado(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void getUtilizaCorrespondenteBancario(ServiceContext ctx) throws MGEModelException,
			RemoteException;

	public abstract void gerarArquivoRemessa(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void copiarItensLayout(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void getConfiguracoesDoLayoutRemessa(ServiceContext ctx) throws MGEModelException,
			RemoteException;

	public abstract void getConfig(ServiceContext ctx) throws MGEModelException, RemoteException;
}
