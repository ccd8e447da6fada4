/*
 * Remote component interface whose methods read and store a substitute printer name, keyed by a
 * printer name and a BigDecimal code, and fetch a printable document.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface ImpressaoNotaFacade extends EJBObject {
	public abstract String getImpressoraSubstituta(String impressora, BigDecimal codigo) throws MGEModelException,
			RemoteException;

	/**
	 * Returns an untyped Object, so callers must cast it to whatever type the bean returns for the
	 * given tipo and chave.
	 */
	public abstract Object getDocumentToPrint(BigDecimal codigo, String tipo, String chave)
			throws MGEModelException, RemoteException;

	public abstract void salvarImpressoraSubstituta(String impressora, String impressoraSubstituta, BigDecimal codigo)
			throws MGEModelException, RemoteException;

	/**
	 * Unlike the other three methods, this one takes only a ServiceContext, so its inputs and
	 * results travel through that context.
	 */
	public abstract void desvincularImpressoras(ServiceContext ctx) throws MGEModelException, RemoteException;
}
