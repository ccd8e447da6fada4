/*
 * Remote EJB interface for importing electronic invoice XML files. It covers reading, importing
 * and validating files, viewing DANFE and fiscal documents, registering manifestations,
 * downloading NF-e and exporting XML. Nine of its eleven methods declare the broad Exception
 * alongside RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ImportacaoXMLNotasSP extends EJBObject {
	void retornaNotaCentralInfo(ServiceContext ctx) throws Exception, RemoteException;
	void importarArquivo(ServiceContext ctx) throws Exception, RemoteException;
	void processarArquivo(ServiceContext ctx) throws Exception, RemoteException;
	void validarImportacao(ServiceContext ctx) throws Exception, RemoteException;
    void importarNota(ServiceContext ctx) throws Exception, RemoteException;
    void visualizarDanfe(ServiceContext ctx)throws Exception, RemoteException;
    /**
     * This method and getDocumentosReferenciados declare MGEModelException rather than Exception.
     */
    void registrarManifestacao(ServiceContext ctx) throws MGEModelException, RemoteException;
    void downloadNFeMDe(ServiceContext ctx)throws Exception, RemoteException;
    void visualizarDocsDFe(ServiceContext ctx)throws Exception, RemoteException;
    void exportXmlDocsFiscais(ServiceContext ctx)throws Exception, RemoteException;
    void getDocumentosReferenciados(ServiceContext ctx) throws MGEModelException, RemoteException;
}
