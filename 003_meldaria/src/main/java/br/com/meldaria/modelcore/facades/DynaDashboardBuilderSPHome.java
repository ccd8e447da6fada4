/*
 * Home for DynaDashboardBuilderSP, with its global and component-environment lookup names and a
 * no-argument create.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface DynaDashboardBuilderSPHome extends EJBHome
{
    public static final String JNDI_NAME = "mge/modelcore/ejb/session/DynaDashboardBuilderSP";

    public static final String COMP_NAME = "java:comp/env/ejb/DynaDashboardBuilderSP";

    public DynaDashboardBuilderSP create()
            throws CreateException, RemoteException;

}
