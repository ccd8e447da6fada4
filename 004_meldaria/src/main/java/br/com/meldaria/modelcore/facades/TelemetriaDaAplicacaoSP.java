/*
 * Declares the remote business interface for application telemetry, with fifteen calls covering
 * telemetry saving and stats, thread monitoring and stopping, long-operation configuration,
 * monitor types and stack samples. Each takes a ServiceContext, returns void and declares
 * RemoteException, as EJBObject methods must.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TelemetriaDaAplicacaoSP extends EJBObject {

	void saveTelemetry(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Some calls declare MGEModelException and others the broader Exception, so callers of the
	 * latter must handle any checked exception.
	 */
	void responseMonitoringFiles(ServiceContext ctx) throws Exception, RemoteException;

	void getTelemetryStats(ServiceContext ctx) throws Exception, RemoteException;

	void monitoringThreads(ServiceContext ctx) throws Exception, RemoteException;

	void reloadThreadStacktrace(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getStacktraceFromThread(ServiceContext ctx) throws MGEModelException, RemoteException;

	void stopThread(ServiceContext ctx) throws MGEModelException, RemoteException;

	void saveLongOpsConfig(ServiceContext ctx) throws Exception, RemoteException;

	void getMonitorTypes(ServiceContext ctx) throws Exception, RemoteException;

	void getSamplesMetadata(ServiceContext ctx) throws MGEModelException, RemoteException;

	void downloadSamplesByConfig(ServiceContext ctx) throws MGEModelException, RemoteException;

	void removeFileTemp(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getStackSample(ServiceContext ctx) throws Exception, RemoteException;

	void changeMonitor(ServiceContext ctx) throws Exception, RemoteException;

	void deleteSamples(ServiceContext ctx) throws Exception, RemoteException;

}
