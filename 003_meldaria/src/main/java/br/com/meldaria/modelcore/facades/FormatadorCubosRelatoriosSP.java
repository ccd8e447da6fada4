/*
 * Remote interface with four void operations, each receiving only a ServiceContext, so each can
 * report back only through that context or by throwing.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface FormatadorCubosRelatoriosSP extends EJBObject {
	
	void salvarJRXML(final ServiceContext ctx) throws MGEModelException, RemoteException;

	void removeJRXML(final ServiceContext ctx) throws MGEModelException, RemoteException;

	void criarAlterarCampo(final ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Declares plain Exception, so callers must catch more than MGEModelException.
	 */
	void carregarListaImagensModelo(final ServiceContext ctx) throws Exception, RemoteException;

}
