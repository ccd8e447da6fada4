/*
 * Remote interface with the single operation getBannersEvo, which writes banners into the
 * ServiceContext response.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface BannerSP extends EJBObject {
	void getBannersEvo(ServiceContext serviceContext) throws MGEModelException, RemoteException;
}
