/*
 * Remote interface with three void operations, each taking only a ServiceContext and throwing
 * MGEModelException on failure; any parameters and results must travel through that context.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ImobilizadoSP extends EJBObject {

	public void duplicarBemVariasVezes(final ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void buscarNumeracaoSequencial(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void buscarBem(ServiceContext ctx) throws MGEModelException, RemoteException;

}
