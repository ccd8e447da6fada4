/*
 * Home that creates DatasetSP remote instances, with the global and component-environment names
 * used to look it up.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface DatasetSPHome extends EJBHome
{
    public static final String JNDI_NAME = "mge/modelcore/ejb/session/DatasetSP";

    public static final String COMP_NAME = "java:comp/env/ejb/DatasetSP";

    public DatasetSP create()
            throws CreateException, RemoteException;

}
