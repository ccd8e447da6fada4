/*
 * Remote EJB interface that exposes the nature replacement, which takes its input from the service
 * context.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface NaturezaSP extends EJBObject
{
	public abstract void substituirNatureza(ServiceContext ctx) throws MGEModelException, RemoteException;
}
