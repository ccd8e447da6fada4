/*
 * Remote EJB interface with two get operations and one save operation, all driven by a
 * ServiceContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

public interface ComplementoItensNotaSP extends EJBObject {

    public void getComplementosItemNota (ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

    public void getComplementosItemNotaMge (ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	/**
	 * Only the save operation declares plain Exception, so its callers need a broader catch than
	 * the getters need.
	 */
	public void saveComplementosItemNota (ServiceContext ctx) throws Exception, java.rmi.RemoteException;
}
