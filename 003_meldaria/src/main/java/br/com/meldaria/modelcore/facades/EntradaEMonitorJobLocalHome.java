/*
 * Local home for EntradaEMonitorJobLocal; its JNDI_NAME is a bare name, unlike the mge/modelcore
 * paths of the remote homes, and create() throws only CreateException.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface EntradaEMonitorJobLocalHome extends EJBLocalHome
{

    public static final String COMP_NAME = "java:comp/env/ejb/EntradaEMonitorJobLocal";

    public static final String JNDI_NAME = "EntradaEMonitorJobLocal";

    public abstract EntradaEMonitorJobLocal create() throws CreateException;
}
