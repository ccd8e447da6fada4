/*
 * Remote EJB interface exposing executeCriteria, which takes a service context.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ManagementAlertsSP extends javax.ejb.EJBObject {
	void executeCriteria(ServiceContext ctx) throws Exception, java.rmi.RemoteException;
}
