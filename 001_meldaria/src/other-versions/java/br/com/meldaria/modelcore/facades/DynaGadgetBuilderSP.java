/*
 * Remote EJB interface listing the gadget-builder operations a client can call. Each takes a
 * ServiceContext that carries both request and response, so results come back through that context
 * rather than as return values. The first six declare MGEModelException, while atualizarComponente
 * and the ones after it declare plain Exception. Every method also declares RemoteException, as
 * the EJB remote contract requires.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface DynaGadgetBuilderSP extends EJBObject 
{
	public void getGadgetInfo(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void resolveGadgetLevel(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void getEntityMetadata(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void getGadgetCategories(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void getQueryFields(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void getClientID(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void atualizarComponente(ServiceContext ctx) throws Exception, RemoteException;

	public void atualizarXML(ServiceContext ctx) throws Exception, RemoteException;
	public void getEntryPoints(ServiceContext ctx) throws Exception, RemoteException;
	public void downloadModelo(ServiceContext ctx) throws Exception, RemoteException;
	public void downloadComponente(ServiceContext ctx) throws Exception, RemoteException;
	public void downloadXML(ServiceContext ctx) throws Exception, RemoteException;
	public void buscarParametrosBia(ServiceContext ctx) throws Exception, RemoteException;
	public void getBiaInfosParametrizadas(ServiceContext ctx) throws Exception, RemoteException;
	public void salvarParametrosBia(ServiceContext ctx) throws Exception, RemoteException;
	public void verificacaoEvoCard(ServiceContext ctx) throws Exception, RemoteException;

}
