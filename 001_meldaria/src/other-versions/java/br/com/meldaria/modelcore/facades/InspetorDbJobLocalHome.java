/*
 * Local EJB home through which callers get an InspetorDbJobLocal, with its component and JNDI
 * names held as constants.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.agent.AgentResultSetProxy;
import br.com.meldaria.agent.AgentToReceive;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface InspetorDbJobLocalHome extends EJBLocalHome {
	public static final String COMP_NAME = AgentToReceive.decodeString("");
	public static final String JNDI_NAME = AgentResultSetProxy.decodeString("");

	/**
	 * The container builds the bean here, throwing CreateException when creation fails.
	 */
	public InspetorDbJobLocal create() throws CreateException;
}
