/*
 * Remote EJB business interface with two void operations, confirmarRateio and obterInfosVeiculo,
 * both driven entirely by the ServiceContext they receive.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface CriteriosDeRateioSP extends EJBObject {
	public void confirmarRateio(ServiceContext sctx) throws MGEModelException, RemoteException;

	public void obterInfosVeiculo(ServiceContext sctx) throws MGEModelException, RemoteException;
}
