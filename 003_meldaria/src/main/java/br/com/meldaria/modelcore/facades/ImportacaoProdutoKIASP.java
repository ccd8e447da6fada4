/*
 * Remote EJB component interface with one operation that imports a spreadsheet; it has no other
 * parameters and returns void, so all input and output pass through the ServiceContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface ImportacaoProdutoKIASP extends EJBObject {
	public abstract void importarPlanilhaKIA(ServiceContext ctx) throws MGEModelException, RemoteException;
}
