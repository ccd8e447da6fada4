/*
 * Remote EJB home whose create() returns a CallAssistant reference.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CallAssistantHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/CallAssistant";
	/**
	 * The global name ends in CallAssistantSP but the component name does not, so each lookup must
	 * use its exact string.
	 */
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/CallAssistantSP";
	
	public CallAssistant create() throws CreateException, java.rmi.RemoteException;
}
