/*
 * Remote business interface of the NCM validation session bean, exposing getValidaNCM to clients.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface ConsultaProdutosNCMSP extends EJBObject {
	public abstract void getValidaNCM(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
}
