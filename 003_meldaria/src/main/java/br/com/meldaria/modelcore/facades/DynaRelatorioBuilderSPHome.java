/*
 * Home for DynaRelatorioBuilderSP, with its global and component-environment lookup names and a
 * no-argument create.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface DynaRelatorioBuilderSPHome extends EJBHome
{
    public static final String JNDI_NAME = "mge/modelcore/ejb/session/DynaRelatorioBuilderSP";

    public static final String COMP_NAME = "java:comp/env/ejb/DynaRelatorioBuilderSP";

    public DynaRelatorioBuilderSP create()
            throws CreateException, RemoteException;

}
