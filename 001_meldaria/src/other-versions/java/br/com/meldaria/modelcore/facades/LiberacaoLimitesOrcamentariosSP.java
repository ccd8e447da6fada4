/*
 * Remote interface returned by LiberacaoLimitesOrcamentariosSPHome.create(), with six operations,
 * each driven by a ServiceContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface LiberacaoLimitesOrcamentariosSP extends EJBObject {
	/**
	 * Unlike the other five, this one declares the broad Exception, so callers must handle any
	 * checked exception.
	 */
	void getDetalhesFinanceiro(ServiceContext ctx) throws Exception, RemoteException;

	void liberar(ServiceContext ctx) throws MGEModelException, RemoteException;

	void negar(ServiceContext ctx) throws MGEModelException, RemoteException;

	void confirmar(ServiceContext ctx) throws MGEModelException, RemoteException;

	void exibirAcumulado(ServiceContext ctx) throws MGEModelException, RemoteException;

	void atualizarRealizado(ServiceContext ctx) throws MGEModelException, RemoteException;
}
