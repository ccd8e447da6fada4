/*
 * Remote EJB interface that exposes the view operations cr and ba, each taking a ServiceContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ViewCustolizadaSP
		extends EJBObject
{
	public void cr(ServiceContext ctx) throws Exception, RemoteException;

	public void ba(ServiceContext ctx) throws Exception, RemoteException;
}
