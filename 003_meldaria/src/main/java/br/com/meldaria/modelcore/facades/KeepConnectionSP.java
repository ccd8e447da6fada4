/*
 * Remote interface for a handle-based lifecycle: createKeepConnection builds a connection from a
 * code and a raw property Map and returns a String id. That id is then the only handle that
 * validateKeepConnection, updateKeepConnection and destroyKeepConnection accept, so create must
 * come first.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Map;

import javax.ejb.EJBObject;

public abstract interface KeepConnectionSP extends EJBObject {
	public abstract String createKeepConnection(BigDecimal codigo, Map propriedades) throws MGEModelException, RemoteException;

	public abstract void destroyKeepConnection(String keepConnectionId) throws MGEModelException, RemoteException;

	public abstract KeepConnectionSPBean.KeepConnectionInfo validateKeepConnection(String keepConnectionId) throws MGEModelException,
			RemoteException;

	public abstract void updateKeepConnection(String keepConnectionId) throws MGEModelException, RemoteException;
}
