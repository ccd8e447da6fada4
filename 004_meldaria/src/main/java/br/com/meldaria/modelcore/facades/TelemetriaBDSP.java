/*
 * Remote EJB interface for database telemetry operations. Each method takes the ServiceContext and
 * returns void, so its input and output travel through that context.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Extending EJBObject makes every method declare RemoteException, which signals transport failures
 * to callers.
 */
public interface TelemetriaBDSP extends EJBObject {

    void getCommandsRunning(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void getStackTraceFromRunningBDCommands(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void killComand(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void getStats(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void getStackTraceFromStats(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void enableDisableMonitoring(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
}
