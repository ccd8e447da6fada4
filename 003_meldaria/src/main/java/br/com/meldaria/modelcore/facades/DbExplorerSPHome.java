/*
 * Home for DbExplorerSP, giving its global and component-environment names and a no-argument
 * create.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface DbExplorerSPHome extends EJBHome
{
    public static final String JNDI_NAME = "mge/modelcore/ejb/session/DbExplorerSP";

    public static final String COMP_NAME = "java:comp/env/ejb/DbExplorerSP";

    public DbExplorerSP create()
            throws CreateException, RemoteException;

}
