/*
 * Remote EJB interface with a single operation, getModeloEmail, which writes its result into the
 * given ServiceContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ModeloEmailSP extends EJBObject {
	void getModeloEmail(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
}
