/*
 * Remote EJB home whose create() returns a ConsultaLiberacoesSP reference, with component and
 * global lookup names.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ConsultaLiberacoesSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/ConsultaLiberacoesSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/ConsultaLiberacoesSP";
	
	public ConsultaLiberacoesSP create() throws CreateException, java.rmi.RemoteException;
}
