/*
 * Remote business interface for the PortalRhSP session bean; because it extends EJBObject, each
 * call goes through the container. Every operation takes the request's ServiceContext and returns
 * void, so input and output travel through that context, and each may fail with MGEModelException
 * or RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface PortalRhSP extends EJBObject {

	/**
	 * No modifiers are written, yet interface methods are implicitly public and abstract, so each
	 * one is callable remotely.
	 */
	void loginPortalRh(ServiceContext ctx) throws MGEModelException, RemoteException;

	void alterarSenhaPortal(ServiceContext ctx) throws MGEModelException, RemoteException;

	void recuperarSenha(ServiceContext ctx) throws MGEModelException, RemoteException;

	void carregarEmpresas(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getMensagens(ServiceContext ctx) throws MGEModelException, RemoteException;

	void confirmaLeituraMensagem(ServiceContext ctx) throws MGEModelException, RemoteException;

	void verificaNovasMensagens(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getAcumulado(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getAuthenticationLink(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Both holerite and hollerit spellings occur in these names; clients bind to them exactly as
	 * written, so a rename breaks callers.
	 */
	void getHolerites(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getTipoSindicato(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getExtratoPontoBCOHoras(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getExtratoPontoFolha(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getDiaApuraPonto(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getEventosExtrato(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getEventosHolerite(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * visualizaHollerit and impressaoHollerit have identical signatures, so they differ only in
	 * the bean's implementation, not in the contract.
	 */
	void visualizaHollerit(ServiceContext ctx) throws MGEModelException, RemoteException;

	void impressaoHollerit(ServiceContext ctx) throws MGEModelException, RemoteException;

	void imprimirExtratoPonto(ServiceContext ctx) throws MGEModelException, RemoteException;

	void enviaEmailHollerit(ServiceContext ctx) throws MGEModelException, RemoteException;

	void enviarEmailExtratoPonto(ServiceContext ctx) throws MGEModelException, RemoteException;

	void atualizaDatas(ServiceContext ctx) throws MGEModelException, RemoteException;

	void confirmarSolicitacaoFerias(ServiceContext ctx) throws MGEModelException, RemoteException;

	void criarSolicitacaoFerias(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getSolicitacaoFerias(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getDadosParaCriarSolicitacao(ServiceContext ctx) throws MGEModelException, RemoteException;

	void solicFeriasPendOrAprov(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getInfoFerias(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getInfoSolicitacao(ServiceContext ctx) throws MGEModelException, RemoteException;

}
