/*
 * Home for DWFTableDSStaticFacade; both name constants follow the interface name, and create takes
 * no arguments.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface DWFTableDSStaticFacadeHome extends EJBHome
{
    public static final String JNDI_NAME = "mge/modelcore/ejb/session/DWFTableDSStaticFacade";

    public static final String COMP_NAME = "java:comp/env/ejb/DWFTableDSStaticFacade";

    public DWFTableDSStaticFacade create()
            throws CreateException, RemoteException;

}
