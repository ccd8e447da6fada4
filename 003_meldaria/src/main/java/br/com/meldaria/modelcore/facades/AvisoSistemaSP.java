/*
 * Remote EJB interface of twelve operations sharing one shape: a ServiceContext in, void out, and
 * MGEModelException or RemoteException on failure. The get methods therefore hand back their data
 * only through the context. Every call crosses the remote boundary, so a client that needs several
 * lists makes one round trip per method.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface AvisoSistemaSP extends EJBObject {

	public void getNovosAvisos(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getAvisosInicializacao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getAvisosSistema(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getHistoricoUsuarios(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getUltimasConversas(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Like every method here it has no parameter besides ctx, so any filter, such as the period,
	 * must arrive inside the context.
	 */
	public void getMessagesByPeriod(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getUsuarios(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getGruposUsuarios(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void marcarDesmarcarEnviosGapGestao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void marcarComoVisualizado(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void enviarAviso(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void enviarMensagem(ServiceContext ctx) throws MGEModelException, RemoteException;
}
