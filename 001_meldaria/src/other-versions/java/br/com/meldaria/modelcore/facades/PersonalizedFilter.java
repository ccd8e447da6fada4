/*
 * Remote EJB interface for the custom search filters of an entity: fetching the entity structure,
 * listing, selecting, deselecting, removing, saving and reordering filters, and saving parameters.
 * Each call passes the request as a ServiceContext and returns void, so results come back through
 * that context.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Serviço para filtro de pesquisas customizadas para entidades
 * 
 *
 */
public interface PersonalizedFilter extends EJBObject{
	
	/**
	 * Unlike the other methods, this one declares plain Exception, so a caller has to handle any
	 * checked exception and not only MGEModelException.
	 */
	public void getEntityStructure(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getFilters(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void getSelectedFilters(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void deselectAllFilters(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void setSelectedFilter(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void removeFilter(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void saveFilter(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	/**
	 * Sits next to saveFilter as a separate remote operation; callers pick between them by method
	 * name alone, since both take only the ServiceContext.
	 */
	public void standAloneSave(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void saveParametersFromJson(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void saveParameters(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void changeOrderFilter(ServiceContext ctx) throws MGEModelException, RemoteException;

}
