/*
 * Remote component interface with three void operations, each driven by a ServiceContext and
 * failing with MGEModelException, so requests and results pass through the context.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Like every method here, this returns nothing directly and fills in the ServiceContext.
 */
public abstract interface LiberacaoAlcadaSP extends EJBObject {
	public abstract void getLiberacoesPendentes(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void editarLiberacoes(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void liberarEvento(ServiceContext ctx) throws MGEModelException, RemoteException;
}
