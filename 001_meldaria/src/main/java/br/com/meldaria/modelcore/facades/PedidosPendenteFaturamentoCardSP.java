/*
 * Remote interface of the pending-orders card bean; getData returns nothing and writes its result
 * into the ServiceContext it receives.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface PedidosPendenteFaturamentoCardSP extends EJBObject {

	public void getData(ServiceContext ctx) throws MGEModelException, RemoteException;

}
