/*
 * Remote EJB view for product trials: one call reports a product's trial information, the other
 * queues an email requesting adhesion to a trial.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ProductTrialSP extends EJBObject {
	void getProductTrialInfo(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	void sendEmailTrial(ServiceContext ctx) throws MGEModelException, RemoteException;
}
