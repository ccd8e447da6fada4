/*
 * Remote EJB interface with read, create, update and delete, plus create-or-update and search for
 * parameters. Each operation takes a ServiceContext that carries the request and receives the
 * response, and failures surface as MGEModelException or RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface MobileSyncSP extends EJBObject {

	public void read(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public void create(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public void update(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public void delete(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
	public void createOrUpdateParameter(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
	public void searchParameter(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
}
