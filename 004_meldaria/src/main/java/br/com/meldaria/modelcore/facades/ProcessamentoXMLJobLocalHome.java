/*
 * Local home whose create() returns the XML job's local view, registered under the JNDI names
 * declared here.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface ProcessamentoXMLJobLocalHome extends EJBLocalHome {

	public static final String COMP_NAME = "java:comp/env/ejb/ProcessamentoXMLJobLocal";
	public static final String JNDI_NAME = "ProcessamentoXMLJobLocal";

	public ProcessamentoXMLJobLocal create() throws CreateException;

}
