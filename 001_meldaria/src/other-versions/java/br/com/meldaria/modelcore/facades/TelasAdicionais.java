/*
 * Remote operations of the TelasAdicionais session service, each taking a ServiceContext and
 * returning void so that replies go back through the context. All declare RemoteException as EJB
 * remote methods must; beyond that they declare MGEModelException, Exception, or both.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Interface para definicao dos metodos de telas adicionais de inclusao de atributos nas entidades persistentes
 */

public interface TelasAdicionais extends EJBObject {

	public void buscaAtributosCamposAdicionais(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void buscarAtributosFiltro(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void salvarAtributosFiltro(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void exportarEntidade(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	/**
	 * importarEntidade declares Exception, so unlike exportarEntidade its callers must catch any
	 * checked exception.
	 */
	public void importarEntidade(ServiceContext ctx) throws Exception, java.rmi.RemoteException;

	public void carregarCamposApresentacao(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void carregarCamposTabela(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void converterTabelaParaView(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void definirCampoComoPK(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	/**
	 * Declares Exception while definirCampoComoPK declares MGEModelException, so the two
	 * primary-key operations need different catch clauses.
	 */
	public void removerCampoPK(ServiceContext ctx) throws Exception, java.rmi.RemoteException;

	public void createUserRelationship(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	
	public void createUserTable(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException; 
	
	public void importField(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	
	public void importarCamposAdicionais(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	
	public void removeUserTable(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	
	public void removerCamposSemTabela(ServiceContext ctx)throws MGEModelException,  java.rmi.RemoteException;
	
	/**
	 * restartEntity and saveDefaultValueAndSetNotNull declare Exception, widening what callers
	 * must handle compared with the neighbouring MGEModelException methods.
	 */
	public void restartEntity(ServiceContext ctx)throws Exception,  java.rmi.RemoteException;
	
	public void salvaAtributosCamposAdicionais(ServiceContext ctx)throws MGEModelException,  java.rmi.RemoteException; 
	
	public void saveDefaultValueAndSetNotNull(ServiceContext ctx)throws Exception,  java.rmi.RemoteException;
	
	public void salvarCampoApresentacaoRelacionamento(ServiceContext ctx)throws MGEModelException,  java.rmi.RemoteException;
	
	public void saveAtributosTabelaPersonalizada(ServiceContext ctx)throws MGEModelException,  java.rmi.RemoteException;
	
	/**
	 * Lists MGEModelException and Exception together; since Exception covers both, callers in
	 * effect must catch Exception.
	 */
	public void buscarInstanciasByPk(ServiceContext ctx)throws MGEModelException,  java.rmi.RemoteException, Exception;
	
	public void salvarLigacaoInstancias(ServiceContext ctx)throws MGEModelException,  java.rmi.RemoteException, Exception;
	
	/**
	 * verificaSeEhView declares Exception; its answer, like every reply here, has to be written
	 * into the context because the method is void.
	 */
	public void verificaSeEhView(ServiceContext ctx)throws Exception,  java.rmi.RemoteException;

	public void getCategories( ServiceContext ctx ) throws MGEModelException, java.rmi.RemoteException;

	/**
	 * getCategoriesFormulariosProcesso and createUserTableFormulariosProcesso have the same
	 * signature and exceptions as getCategories and createUserTable.
	 */
	public void getCategoriesFormulariosProcesso( ServiceContext ctx ) throws MGEModelException, java.rmi.RemoteException;

	public void createUserTableFormulariosProcesso( ServiceContext ctx ) throws MGEModelException, java.rmi.RemoteException;
}
