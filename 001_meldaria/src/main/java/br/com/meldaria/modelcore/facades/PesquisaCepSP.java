/*
 * Remote interface for postal-code lookups; both operations take the request as a ServiceContext
 * and return void, so their results travel back through that context.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Serviço de pesquisa de Cep da região
 * 
 * 
 * 
 */
public interface PesquisaCepSP extends EJBObject {
	void obterDadosLocalizacao(ServiceContext ctx) throws MGEModelException, RemoteException;

	void obterDadosDoCep(ServiceContext ctx) throws MGEModelException, RemoteException;
}
