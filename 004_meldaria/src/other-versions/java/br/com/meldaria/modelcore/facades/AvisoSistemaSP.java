/*
 * Declares a remote EJB interface for system notices, user lists, user groups and messages. Every
 * operation takes only a ServiceContext, returns nothing and may throw MGEModelException or
 * RemoteException. Any input or output must therefore pass through that ServiceContext argument.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Extending EJBObject makes each method a remote call, which is why every one declares
 * RemoteException.
 */
public interface AvisoSistemaSP extends EJBObject {

	void getNovosAvisos(ServiceContext serviceContext) throws MGEModelException, RemoteException;

	void getAvisosInicializacao(ServiceContext serviceContext) throws MGEModelException, RemoteException;

	void getAvisosSistema(ServiceContext serviceContext) throws MGEModelException, RemoteException;

	void getHistoricoUsuarios(ServiceContext serviceContext) throws MGEModelException, RemoteException;

	void getUltimasConversas(ServiceContext serviceContext) throws MGEModelException, RemoteException;

	void getMessagesByPeriod(ServiceContext serviceContext) throws MGEModelException, RemoteException;

	void getUsuarios(ServiceContext serviceContext) throws MGEModelException, RemoteException;

	void getGruposUsuarios(ServiceContext serviceContext) throws MGEModelException, RemoteException;

	/**
	 * Both marking and unmarking go through this single operation, chosen by what the
	 * ServiceContext carries.
	 */
	void marcarDesmarcarEnviosGapGestao(ServiceContext serviceContext) throws MGEModelException, RemoteException;

	void marcarComoVisualizado(ServiceContext serviceContext) throws MGEModelException, RemoteException;

	void enviarAviso(ServiceContext serviceContext) throws MGEModelException, RemoteException;

	void enviarMensagem(ServiceContext serviceContext) throws MGEModelException, RemoteException;

	void atualizarAtrituboDeSessao(ServiceContext serviceContext) throws MGEModelException, RemoteException;

}
