/*
 * Remote EJB interface of eight void operations that take a ServiceContext. Any imported data,
 * updated limits or consultation results must reach the caller through that context. Each
 * operation declares MGEModelException and RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

public interface ConsultaSerasaSP extends EJBObject {
	public void importarDadosParceiroSerasaToJson(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	public void importarDadosProspectSerasaToJson(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	public void atualizarDataExpiracao(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	public void permitirVendaAPrazo(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	public void atualizarLimiteCredito(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	public void verificaConsulta(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	public void consultar(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	/**
	 * reloadCard has the same signature as the other operations, so it also reports its output
	 * only through the ServiceContext.
	 */
	public void reloadCard(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
}
