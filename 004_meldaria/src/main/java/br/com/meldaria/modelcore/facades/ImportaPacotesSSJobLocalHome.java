/*
 * Local home that creates ImportaPacotesSSJobLocal instances; COMP_NAME is the java:comp/env
 * reference and JNDI_NAME the plain lookup name.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface ImportaPacotesSSJobLocalHome extends EJBLocalHome {

	public static final String COMP_NAME = "java:comp/env/ejb/ImportaPacotesSSJobLocal";

	public static final String JNDI_NAME = "ImportaPacotesSSJobLocal";

	public ImportaPacotesSSJobLocal create() throws CreateException;

}
