/*
 * Remote EJB view of the HR portal bean. Every operation has the same shape: it takes a
 * ServiceContext, returns void and declares MGEModelException and RemoteException, so inputs and
 * results travel only through the context. By their names, the operations cover login and
 * passwords, company loading, messages, receipts, holerites, time-clock statements, and vacation
 * requests.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

public interface PortalRhSP extends javax.ejb.EJBObject {
	
	/**
	 * Login and password operations; this view sets no required call order among them.
	 */
	public void loginPortalRh(final ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void alterarSenhaPortal(final ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void recuperarSenha(final ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void carregarEmpresas(final ServiceContext ctx) throws MGEModelException, RemoteException;
	
	/**
	 * Message operations are getMensagens, confirmaLeituraMensagem and verificaNovasMensagens,
	 * declared with getRecibos between them.
	 */
	public void getMensagens(final ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void getRecibos(final ServiceContext ctx) throws MGEModelException, RemoteException;

	public void confirmaLeituraMensagem(final ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void verificaNovasMensagens(final ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getAcumulado(final ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getAuthenticationLink(final ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Holerite operations are spread across getHolerites, getEventosHolerite, visualizaHollerit,
	 * impressaoHollerit and enviaEmailHollerit. Both the Holerite and Hollerit spellings are in
	 * use, so callers must match each name exactly.
	 */
	public void getHolerites(final ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getTipoSindicato(final ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Time-clock statements come in BCOHoras and Folha variants, with imprimirExtratoPonto and
	 * enviarEmailExtratoPonto for printing and e-mail.
	 */
	public void getExtratoPontoBCOHoras(final ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getExtratoPontoFolha(final ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getDiaApuraPonto(final ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void getEventosExtrato(final ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getEventosHolerite(final ServiceContext ctx) throws MGEModelException, RemoteException;

	public void visualizaHollerit(final ServiceContext ctx) throws MGEModelException, RemoteException;

	public void impressaoHollerit(final ServiceContext ctx) throws MGEModelException, RemoteException;

	public void imprimirExtratoPonto(final ServiceContext ctx) throws MGEModelException, RemoteException;

	public void enviaEmailHollerit(final ServiceContext ctx) throws MGEModelException, RemoteException;

	public void enviarEmailExtratoPonto(final ServiceContext ctx) throws MGEModelException, RemoteException;

	public void atualizaDatas(final ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * The vacation-request operations run from confirmarSolicitacaoFerias through
	 * getInfoSolicitacao.
	 */
	public void confirmarSolicitacaoFerias(final ServiceContext ctx) throws MGEModelException, RemoteException;

	public void criarSolicitacaoFerias(final ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getSolicitacaoFerias(final ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getDadosParaCriarSolicitacao(final ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void solicFeriasPendOrAprov(final ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getInfoFerias(final ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getInfoSolicitacao(final ServiceContext ctx) throws MGEModelException, RemoteException;
}
