/*
 * Remote EJB interface listing seventeen operations, each taking the ServiceContext of one service
 * call and returning nothing. Every method declares RemoteException, as the EJBObject contract
 * requires for remote calls.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface DynaGadgetBuilderSP extends EJBObject {
	void getGadgetInfo(final ServiceContext ctx) throws MGEModelException, RemoteException;

	void resolveGadgetLevel(final ServiceContext ctx) throws MGEModelException, RemoteException;

	void getEntityMetadata(final ServiceContext ctx) throws MGEModelException, RemoteException;

	void getGadgetCategories(final ServiceContext ctx) throws MGEModelException, RemoteException;

	void getQueryFields(final ServiceContext ctx) throws MGEModelException, RemoteException;

	void getClientID(final ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * From here to the end, eleven methods declare plain Exception instead of MGEModelException,
	 * so callers of these must catch Exception. The first six declare only MGEModelException
	 * besides RemoteException.
	 */
	void atualizarComponente(final ServiceContext ctx) throws Exception, RemoteException;

	void atualizarXML(final ServiceContext ctx) throws Exception, RemoteException;

	void getEntryPoints(final ServiceContext ctx) throws Exception, RemoteException;

	void downloadModelo(final ServiceContext ctx) throws Exception, RemoteException;

	void downloadComponente(final ServiceContext ctx) throws Exception, RemoteException;

	void downloadXML(final ServiceContext ctx) throws Exception, RemoteException;

	void buscarParametrosBia(final ServiceContext ctx) throws Exception, RemoteException;

	void getBiaInfosParametrizadas(final ServiceContext ctx) throws Exception, RemoteException;

	void salvarParametrosBia(final ServiceContext ctx) throws Exception, RemoteException;

	void verificacaoEvoCard(final ServiceContext ctx) throws Exception, RemoteException;

	void exportarMetadados(final ServiceContext ctx) throws Exception, RemoteException;

}
