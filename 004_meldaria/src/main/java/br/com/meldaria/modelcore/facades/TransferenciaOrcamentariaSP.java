/*
 * Declares the remote EJB component interface with three operations; each takes a ServiceContext
 * and may throw MGEModelException or RemoteException. Callers get it from
 * TransferenciaOrcamentariaSPHome.create().
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TransferenciaOrcamentariaSP extends EJBObject {

	void carregarPlanejamentoMeta(ServiceContext ctx) throws MGEModelException, RemoteException;

	void confirmarTransferenciaOrcamentaria(ServiceContext ctx) throws MGEModelException, RemoteException;

	void estornarTransferenciaOrcamentaria(ServiceContext ctx) throws MGEModelException, RemoteException;

}
