/*
 * Home for DWFUtilsFacade, giving its global and component-environment names and a no-argument
 * create.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface DWFUtilsFacadeHome extends EJBHome
{
    public static final String JNDI_NAME = "mge/modelcore/ejb/session/DWFUtilsFacade";

    public static final String COMP_NAME = "java:comp/env/ejb/DWFUtilsFacade";

    public DWFUtilsFacade create()
            throws CreateException, RemoteException;

}
