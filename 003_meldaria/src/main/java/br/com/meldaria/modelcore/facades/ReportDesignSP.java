/*
 * Remote interface with three operations, each taking only a ServiceContext and returning nothing.
 * Any JRXML or field list a caller gets back must come through that context.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface ReportDesignSP
  extends EJBObject
{
  public abstract void saveJRXML(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void getFieldsFromQuery(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void getJRXML(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
}
