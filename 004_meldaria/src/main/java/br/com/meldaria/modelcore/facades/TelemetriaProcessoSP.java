/*
 * Remote EJB interface for process telemetry services. Each method takes the call's ServiceContext
 * and returns nothing, so any result must travel through that context; failures surface as
 * MGEModelException or RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TelemetriaProcessoSP extends EJBObject {

	public void getServicosResumos(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void listarEventos(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getDetalhamentoService(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getComparativoService(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buildEventTree(ServiceContext ctx) throws MGEModelException, RemoteException;
}
