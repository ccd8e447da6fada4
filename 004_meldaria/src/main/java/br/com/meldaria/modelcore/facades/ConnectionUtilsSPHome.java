/*
 * Home interface the container uses to create ConnectionUtilsSP session instances; COMP_NAME is
 * the component-environment lookup name and JNDI_NAME the global binding.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ConnectionUtilsSPHome extends EJBHome {

    public static final String COMP_NAME = "java:comp/env/ejb/ConnectionUtilsSP";
    public static final String JNDI_NAME = "mge/modelcore/ejb/session/ConnectionUtilsSP";

    public br.com.meldaria.modelcore.facades.ConnectionUtilsSP create() throws CreateException, RemoteException;
}
