/*
 * Remote interface that mixes three void ServiceContext operations with four typed ones, which
 * take a path string or a BigDecimal and return data directly or nothing.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.io.IOException;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Map;

import javax.ejb.EJBObject;

public interface ImportacaoImagemSP extends EJBObject {

	public void salvaArquivo(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void deletaArquivos(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getImagensAlternativaProduto(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Returns a byte array across the remote boundary and may also throw IOException, which
	 * callers must handle alongside MGEModelException.
	 */
	public byte[] getImagensProdutoByPath(String PathImagensProduto) throws MGEModelException, IOException, RemoteException;

	public long getLastModfiedImagensProduto(String PathImagensProduto) throws MGEModelException, RemoteException;

	/**
	 * Returns a raw Map, so callers must cast its keys and values themselves.
	 */
	public Map buscaCaminhosImagensParaImportacao(BigDecimal codProd) throws MGEModelException, RemoteException;

	public void salvaArquivoImportacao(BigDecimal i, String caminho) throws MGEModelException, RemoteException;
	
}
