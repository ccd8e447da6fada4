/*
 * EJB 2.x home interface for the pending-orders card bean: a client looks it up under the
 * component or global JNDI name and calls create() to get a remote reference.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PedidosPendenteFaturamentoCardSPHome extends EJBHome {

	public static final String COMP_NAME = "java:comp/env/ejb/PedidosPendenteFaturamentoCardSP";

	public static final String JNDI_NAME = "mge/modelcore/ejb/session/PedidosPendenteFaturamentoCardSP";

	PedidosPendenteFaturamentoCardSP create() throws CreateException, RemoteException;
}
