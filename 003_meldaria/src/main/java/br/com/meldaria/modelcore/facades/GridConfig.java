/*
 * Remote interface with six void operations, each taking only a ServiceContext: get, save and
 * restore, each paired with a FromJson variant.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface GridConfig extends EJBObject {
	
	public void getGridConfig(final ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getGridConfigFromJson(final ServiceContext ctx) throws MGEModelException, RemoteException;

	public void saveGridConfig(final ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Spelled FromJSON, unlike the FromJson casing of its siblings, so callers must use this exact
	 * name.
	 */
	public void saveGridConfigFromJSON(final ServiceContext ctx) throws MGEModelException, RemoteException;

	public void restoreGridConfig(final ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void restoreGridConfigFromJson(final ServiceContext ctx) throws MGEModelException, RemoteException;
}
