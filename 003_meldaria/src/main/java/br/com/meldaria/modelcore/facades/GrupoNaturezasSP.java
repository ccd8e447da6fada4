/*
 * Remote interface with two void operations, vincularNatureza and desvincularNatureza, each taking
 * only a ServiceContext and answering through it or by throwing MGEModelException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface GrupoNaturezasSP extends EJBObject {

	public abstract void vincularNatureza(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void desvincularNatureza(ServiceContext ctx) throws MGEModelException, RemoteException;

}
