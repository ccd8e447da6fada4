/*
 * Remote component interface with seven void operations that take only a ServiceContext, so every
 * request and result passes through the context. Six of them declare plain Exception.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface ImportacaoXMLNotasSP extends EJBObject {
	public abstract void importarArquivo(ServiceContext ctx) throws Exception, RemoteException;

	public abstract void processarArquivo(ServiceContext ctx) throws Exception, RemoteException;

	public abstract void validarImportacao(ServiceContext ctx) throws Exception, RemoteException;

	public abstract void importarNota(ServiceContext ctx) throws Exception, RemoteException;

	public abstract void visualizarDanfe(ServiceContext ctx) throws Exception, RemoteException;

	/**
	 * This is the only method here that narrows its checked failure to MGEModelException rather
	 * than Exception.
	 */
	public abstract void registrarManifestacao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void downloadNFeMDe(ServiceContext ctx) throws Exception, RemoteException;
}
