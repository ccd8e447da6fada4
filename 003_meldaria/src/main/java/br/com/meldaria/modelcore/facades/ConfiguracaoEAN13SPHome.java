/*
 * Remote EJB home whose create() returns a ConfiguracaoEAN13SP reference, with component and
 * global lookup names.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ConfiguracaoEAN13SPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/ConfiguracaoEAN13SP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/ConfiguracaoEAN13SP";
	
	public ConfiguracaoEAN13SP create() throws CreateException, java.rmi.RemoteException;
}
