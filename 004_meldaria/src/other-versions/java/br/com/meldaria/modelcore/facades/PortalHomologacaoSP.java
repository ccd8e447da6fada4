/*
 * Remote EJB view of the homologation portal bean, with operations grouped by the area each one
 * handles. Every method takes the ServiceContext and returns void, so request data is read from
 * that context and the reply is written to it. All methods declare RemoteException, as EJB remote
 * methods must. Most also declare MGEModelException; a few declare only RemoteException or a plain
 * Exception instead.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface PortalHomologacaoSP extends EJBObject {
	public void getParceiro(final ServiceContext ctx) throws MGEModelException, RemoteException;
	
	// SUBMISSAO
	public void submeterParaHomologacao(final ServiceContext ctx) throws MGEModelException, RemoteException;
	public void submeterPacoteParaHomologacao(final ServiceContext ctx) throws MGEModelException, RemoteException;

	// INATIVAR
	public void cancelarHomologacao(final ServiceContext ctx) throws MGEModelException, RemoteException;
	public void cancelarHomologacaoPacote(final ServiceContext ctx) throws MGEModelException, RemoteException;

	// ORCAMENTOS
	public void gerarOrcamento(final ServiceContext ctx) throws MGEModelException, RemoteException;
	public void gerarOrcamentoPacote(final ServiceContext ctx) throws MGEModelException, RemoteException;

	// UPLOAD COM HOMOLOGACAO
	public void fazerUploadAgora(final ServiceContext ctx) throws MGEModelException, RemoteException;

	// PROJETOS
	public void buscarProjetos(final ServiceContext ctx) throws MGEModelException, RemoteException;
	/**
	 * Projects, packages and objects each have listar, salvar, editar, get, excluir and inativar
	 * operations; projects also add buscarProjetos and submeterHomologacaoViaStore.
	 */
	public void listarProjetos(final ServiceContext ctx) throws MGEModelException, RemoteException;
	public void salvarProjeto(final ServiceContext ctx) throws MGEModelException, RemoteException;
	/**
	 * Declares only RemoteException, so callers of this view face no checked MGEModelException
	 * here.
	 */
	public void submeterHomologacaoViaStore(final ServiceContext ctx) throws RemoteException;
	public void getProjeto(final ServiceContext ctx) throws MGEModelException, RemoteException;
	public void excluirProjeto(final ServiceContext ctx) throws MGEModelException, RemoteException;
	public void inativarProjeto(final ServiceContext ctx) throws MGEModelException, RemoteException;
	public void editarProjeto(final ServiceContext ctx) throws MGEModelException, RemoteException;

	// PACOTES
	public void listarPacotes(final ServiceContext ctx) throws MGEModelException, RemoteException;
	public void salvarPacote(final ServiceContext ctx) throws MGEModelException, RemoteException;
	public void editarPacote(final ServiceContext ctx) throws MGEModelException, RemoteException;
	public void getPacote(final ServiceContext ctx) throws MGEModelException, RemoteException;
	public void excluirPacote(final ServiceContext ctx) throws MGEModelException, RemoteException;
	public void inativarPacote(final ServiceContext ctx) throws MGEModelException, RemoteException;

	// OBJETOS
	public void listarObjetos(final ServiceContext ctx) throws MGEModelException, RemoteException;
	/**
	 * Like submeterHomologacaoViaStore, declares no MGEModelException.
	 */
	public void verificacaoObjeto(final ServiceContext ctx) throws RemoteException;
	/**
	 * Declares plain Exception, so callers must handle any checked exception it raises.
	 */
	public void salvarObjeto(final ServiceContext ctx) throws Exception, RemoteException;
	public void editarObjeto(final ServiceContext ctx) throws MGEModelException, RemoteException;
	public void getObjeto(final ServiceContext ctx) throws MGEModelException, RemoteException;
	public void excluirObjeto(final ServiceContext ctx) throws MGEModelException, RemoteException;
	public void inativarObjeto(final ServiceContext ctx) throws MGEModelException, RemoteException;

	// CENTRO DE RESULTADO
	public void getCentroResuldado(final ServiceContext ctx) throws MGEModelException, RemoteException;

	// FAP
	public void verificaFap(final ServiceContext ctx) throws MGEModelException, RemoteException;

	// BUSCA DE SOLUCOES
	public void retornaDadosParaBuscaDeSolucoes(final ServiceContext ctx) throws RemoteException;

	// FILTRO DE PESQUISA
	public void filtro(final ServiceContext ctx) throws Exception, RemoteException;

	// LOGIN CONSULTOR
	public void loginConsultor(final ServiceContext ctx) throws MGEModelException, RemoteException;

	// UPLOAD
	public void listarAnexos(final ServiceContext ctx) throws MGEModelException, RemoteException;
	/**
	 * Attachments are listed, saved and removed through three separate calls.
	 */
	public void salvarAnexos(final ServiceContext ctx) throws MGEModelException, RemoteException;
	public void removerAnexos(final ServiceContext ctx) throws MGEModelException, RemoteException;

	// BUSCA UM CONTEUDO EM UM ANEXADO
	public void buscaConteudo(final ServiceContext ctx) throws MGEModelException, RemoteException;

}
