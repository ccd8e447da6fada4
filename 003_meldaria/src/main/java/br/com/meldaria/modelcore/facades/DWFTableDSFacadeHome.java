/*
 * Home for DWFTableDSFacade, with its lookup names and a no-argument create.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface DWFTableDSFacadeHome extends EJBHome
{
    /**
     * The global name ends in DynTableDSFacade rather than the interface's own name, so lookups
     * must use this constant.
     */
    public static final String JNDI_NAME = "mge/modelcore/ejb/session/DynTableDSFacade";

    public static final String COMP_NAME = "java:comp/env/ejb/DWFTableDSFacade";

    public DWFTableDSFacade create()
            throws CreateException, RemoteException;

}
