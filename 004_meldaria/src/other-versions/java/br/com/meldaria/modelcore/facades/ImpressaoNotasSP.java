/*
 * Remote EJB interface for four printing and document operations. Each takes a ServiceContext and
 * returns nothing, so results go back through the context. Each can fail with MGEModelException or
 * RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ImpressaoNotasSP extends EJBObject {
	public void imprimirRelatorioDesenhoChapas(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void imprimeDocumentos(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void validarSenhaUsuario(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void getDocumentData(ServiceContext ctx) throws MGEModelException, RemoteException;
}
