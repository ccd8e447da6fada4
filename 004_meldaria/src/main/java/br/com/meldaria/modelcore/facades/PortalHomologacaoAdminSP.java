/*
 * Remote EJB interface for portal homologation administration queries: single lookups and searches
 * over projects, packages and objects, plus a content search. Every method takes only a
 * ServiceContext and returns void, so results travel back through that context.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface PortalHomologacaoAdminSP extends EJBObject {

	void getProjeto(ServiceContext ctx) throws MGEModelException, RemoteException;

	void buscarProjetos(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getPacote(ServiceContext ctx) throws MGEModelException, RemoteException;

	void buscarPacotes(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getObjeto(ServiceContext ctx) throws MGEModelException, RemoteException;

	void buscarObjetos(ServiceContext ctx) throws MGEModelException, RemoteException;

	void buscaConteudo(ServiceContext ctx) throws MGEModelException, RemoteException;
}
