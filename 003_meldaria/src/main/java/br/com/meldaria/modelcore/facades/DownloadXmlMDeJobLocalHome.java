/*
 * Local home creating DownloadXmlMDeJobLocal; its JNDI_NAME is a bare name, and create throws only
 * CreateException.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface DownloadXmlMDeJobLocalHome extends EJBLocalHome {

	public static final String JNDI_NAME = "DownloadXmlMDeJobLocal";

	public static final String COMP_NAME = "java:comp/env/ejb/DownloadXmlMDeJobLocal";

	public DownloadXmlMDeJobLocal create() throws CreateException;
}
