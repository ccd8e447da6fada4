/*
 * Remote EJB interface for login configuration. It offers testing the login setup, saving a
 * parameter value and reading a parameter, all driven by the request's ServiceContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ConfiguracoesLoginSP extends EJBObject
{
  public void testConfigLogin(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  /**
   * Declares the broad Exception rather than MGEModelException, so callers must handle any checked
   * exception.
   */
  public void saveParameterValue(ServiceContext paramServiceContext) throws Exception, RemoteException;

  public void getParameter(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
}
