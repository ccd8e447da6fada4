/*
 * Remote business interface for saved, personalized filters, exposed as an EJBObject so clients
 * reach it through the container. Each operation takes only a ServiceContext and returns void, so
 * inputs come from the request the context holds and any result must be written back into it.
 * Every operation also declares RemoteException, which remote callers must handle.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Interfaces are implicitly abstract, so the abstract modifier here and on the methods changes
 * nothing.
 */
public abstract interface PersonalizedFilter extends EJBObject
{

  /**
   * Only this method and getEntityStructure may throw any checked Exception; the other operations
   * are limited to MGEModelException.
   */
  public abstract void removeFilterByResourceId(ServiceContext ctx)
    throws Exception, RemoteException;

  public abstract void getEntityStructure(ServiceContext ctx) 
    throws Exception, RemoteException;

  public abstract void getFilters(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public abstract void getSelectedFilters(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void deselectAllFilters(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void savePersonalizedFilterProperties(ServiceContext ctx) 
    throws MGEModelException, RemoteException;
  
  public abstract void loadPersonalizedFilterProperties(ServiceContext ctx) 
    throws MGEModelException, RemoteException;

  public abstract void setSelectedFilter(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public abstract void removeFilter(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public abstract void saveFilter(ServiceContext ctx) 
    throws MGEModelException, RemoteException;
  public abstract void standAloneSave(ServiceContext ctx) 
    throws MGEModelException, RemoteException;

  public abstract void saveParametersFromJson(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public abstract void saveParameters(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public abstract void changeOrderFilter(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void validateFilterSecurity(ServiceContext ctx) throws MGEModelException, RemoteException;
  
  /**
   * Declared without modifiers, yet like every interface method it is still public and abstract.
   */
  void checkFilterValidationStatus(ServiceContext ctx) throws MGEModelException, RemoteException;
  
  public abstract void changeAuthorizationStatus(ServiceContext ctx) throws MGEModelException, RemoteException;
  
}
