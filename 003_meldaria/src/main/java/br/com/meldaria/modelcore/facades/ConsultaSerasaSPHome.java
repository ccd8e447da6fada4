/*
 * Remote EJB home whose create() returns a ConsultaSerasaSP reference, with global and component
 * lookup names.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ConsultaSerasaSPHome extends EJBHome
{
	public final static String JNDI_NAME = "mge/modelcore/ejb/session/ConsultaSerasaSP";
	public final static String COMP_NAME = "java:comp/env/ejb/ConsultaSerasaSP";
	public ConsultaSerasaSP create() throws CreateException, java.rmi.RemoteException;
}
