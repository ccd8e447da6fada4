/*
 * Remote EJB interface for reading parameters, as a flat list or as a structure, saving a
 * parameter value and removing a parameter. Saving and removal declare plain Exception, while the
 * getters declare MGEModelException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ManutencaoPreferenciasSP extends EJBObject {

	void getParametros(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	void saveParameterValue(ServiceContext paramServiceContext) throws Exception, RemoteException;

	void getParametrosComoEstrutura(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	void removeParameter(ServiceContext paramServiceContext) throws Exception, RemoteException;
}
