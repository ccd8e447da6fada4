/*
 * Remote interface with three void operations, each taking only a ServiceContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface Html5ShowCaseSP extends EJBObject {
	
	public void load(final ServiceContext ctx) throws MGEModelException, RemoteException;

	public void save(final ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Overloads EJBObject's no-argument remove(), which destroys the bean; callers must pass a
	 * ServiceContext to reach this one.
	 */
	public void remove(final ServiceContext ctx) throws MGEModelException, RemoteException;

}
