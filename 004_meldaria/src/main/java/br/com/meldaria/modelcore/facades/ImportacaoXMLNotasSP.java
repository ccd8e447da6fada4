/*
 * Remote EJB interface listing the operations clients can call on the matching session bean. Every
 * method takes a ServiceContext and returns void, so parameters and results travel through that
 * context. Each also declares RemoteException, as remote EJB methods require.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ImportacaoXMLNotasSP extends EJBObject {
	public void retornaNotaCentralInfo(ServiceContext ctx) throws Exception, RemoteException;

	public void ligarPedidoFrete(ServiceContext ctx) throws Exception, RemoteException;

	public void importarArquivo(ServiceContext ctx) throws Exception, RemoteException;

	public void processarArquivo(ServiceContext ctx) throws Exception, RemoteException;

	public void validarImportacao(ServiceContext ctx) throws Exception, RemoteException;

	public void ajustarParaDRCST(ServiceContext ctx) throws Exception, RemoteException;

	public void importarNota(ServiceContext ctx) throws Exception, RemoteException;

	public void visualizarDanfe(ServiceContext ctx) throws Exception, RemoteException;

	/**
	 * This method and getDocumentosReferenciados are the only ones here that declare just
	 * MGEModelException besides RemoteException, so callers need not catch a general Exception.
	 */
	public void registrarManifestacao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void downloadNFeMDe(ServiceContext ctx) throws Exception, RemoteException;
	
	public void visualizarDocsDFe(ServiceContext ctx) throws Exception, RemoteException;
	
	public void exportXmlDocsFiscais(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getDocumentosReferenciados(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void removerAssociacao(ServiceContext ctx) throws Exception, RemoteException;

	public void associarNota(ServiceContext ctx) throws Exception, RemoteException;
	
	public void atualizaChaveNfeIneCab(ServiceContext ctx) throws Exception, RemoteException;
}
