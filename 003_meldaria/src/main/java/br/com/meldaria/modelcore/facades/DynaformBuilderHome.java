/*
 * EJB home for DynaformBuilder: callers look it up by COMP_NAME inside a component's java:comp/env
 * context, or by JNDI_NAME globally, then call create().
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface DynaformBuilderHome extends EJBHome {

	public final static String COMP_NAME = "java:comp/env/ejb/DynaformBuilder";
	public final static String JNDI_NAME = "mge/modelcore/ejb/session/DynaformBuilder";

	public DynaformBuilder create() throws CreateException, RemoteException;

}
