/*
 * Home for DynaGadgetBuilderSP, with its global and component-environment lookup names and a
 * no-argument create.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface DynaGadgetBuilderSPHome extends EJBHome
{
    public static final String JNDI_NAME = "mge/modelcore/ejb/session/DynaGadgetBuilderSP";

    public static final String COMP_NAME = "java:comp/env/ejb/DynaGadgetBuilderSP";

    public DynaGadgetBuilderSP create()
            throws CreateException, RemoteException;

}
