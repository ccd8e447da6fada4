/*
 * Remote business interface of the PortalHomologacaoSP session bean, and the contract a client
 * gets from PortalHomologacaoSPHome.create(). Every operation takes the request's ServiceContext
 * and returns void, so any input and output must travel through that context. Projects, packages
 * and objects each get the same listar, salvar, editar, get, excluir and inativar operations, and
 * submit, cancel and gerarOrcamento each exist for a single item and for a package. As EJB
 * requires for remote methods, every declaration carries RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface PortalHomologacaoSP extends EJBObject {

	public void getParceiro(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * This one and cancelarHomologacao and gerarOrcamento each have a Pacote counterpart below
	 * with an identical signature.
	 */
	public void submeterParaHomologacao(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void submeterPacoteParaHomologacao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void cancelarHomologacao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void cancelarHomologacaoPacote(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void gerarOrcamento(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void gerarOrcamentoPacote(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void fazerUploadAgora(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscarProjetos(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void listarProjetos(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void salvarProjeto(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getProjeto(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void excluirProjeto(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void inativarProjeto(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void editarProjeto(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void listarPacotes(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void salvarPacote(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void editarPacote(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getPacote(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void excluirPacote(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void inativarPacote(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void listarObjetos(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	/**
	 * Declares only RemoteException, so an implementation cannot let a checked MGEModelException
	 * escape; it must handle failures itself or raise unchecked ones.
	 */
	public void verificacaoObjeto(ServiceContext ctx) throws RemoteException;
	
	/**
	 * Declares plain Exception, so callers must catch any checked exception, not just
	 * MGEModelException; filtro below does the same.
	 */
	public void salvarObjeto(ServiceContext ctx) throws Exception, RemoteException;

	public void editarObjeto(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getObjeto(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void excluirObjeto(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void inativarObjeto(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	/**
	 * Method names, including this spelling, form the remote contract; renaming one breaks every
	 * client compiled against it.
	 */
	public void getCentroResuldado(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void verificaFap(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void filtro(ServiceContext ctx) throws Exception, RemoteException;
	
	/**
	 * Also declares UnsupportedEncodingException, which callers must handle alongside
	 * MGEModelException.
	 */
	public void loginConsultor(ServiceContext ctx) throws MGEModelException, UnsupportedEncodingException, RemoteException;
	
	public void listarAnexos(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void salvarAnexos(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void removerAnexos(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void buscaConteudo(ServiceContext ctx) throws MGEModelException, RemoteException;
	
}
