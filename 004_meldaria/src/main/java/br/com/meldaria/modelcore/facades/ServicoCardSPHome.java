/*
 * The home interface for ServicoCardSP, giving its component and JNDI lookup names; create returns
 * a new remote reference.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ServicoCardSPHome extends EJBHome {
	
	public static final String COMP_NAME = "java:comp/env/ejb/ServicoCardSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/ServicoCardSP";
	
	public ServicoCardSP create() throws CreateException, RemoteException;
}
