/*
 * Remote EJB interface with one lookup that takes a document string and returns a raw, untyped
 * Map.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;

import java.util.Map;

import javax.ejb.EJBObject;

public interface CallAssistant extends EJBObject {
	public Map buscarParceiro(String documento)
	throws MGEModelException,java.rmi.RemoteException;
}
