/*
 * Remote EJB interface of ten void operations over a ServiceContext. All of them declare
 * MGEModelException except getEntityStructure, which declares plain Exception. None returns a
 * value, so results have to be written into the context.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface PersonalizedFilter extends EJBObject {
	/**
	 * The only method here that declares plain Exception, so callers must catch Exception rather
	 * than just MGEModelException.
	 */
	public abstract void getEntityStructure(ServiceContext paramServiceContext) throws Exception, RemoteException;

	public abstract void getFilters(ServiceContext paramServiceContext)
			throws MGEModelException, RemoteException;

	public abstract void getSelectedFilters(ServiceContext paramServiceContext)
			throws MGEModelException, RemoteException;

	public abstract void deselectAllFilters(ServiceContext paramServiceContext)
			throws MGEModelException, RemoteException;

	public abstract void setSelectedFilter(ServiceContext paramServiceContext)
			throws MGEModelException, RemoteException;

	public abstract void removeFilter(ServiceContext paramServiceContext)
			throws MGEModelException, RemoteException;

	public abstract void saveFilter(ServiceContext paramServiceContext)
			throws MGEModelException, RemoteException;

	public abstract void standAloneSave(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void saveParametersFromJson(ServiceContext paramServiceContext)
			throws MGEModelException, RemoteException;

	/**
	 * Same signature shape as saveParametersFromJson and saveFilter, so a client chooses among
	 * them by name alone, not by overload resolution.
	 */
	public abstract void saveParameters(ServiceContext paramServiceContext)
			throws MGEModelException, RemoteException;
}
