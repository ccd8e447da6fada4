/*
 * EJB home whose create() yields a ManagementAlertsSP remote object, with its
 * component-environment and global JNDI names.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ManagementAlertsSPHome extends EJBHome {
    public static final String COMP_NAME = "java:comp/env/ejb/ManagementAlertsSP";

    public static final String JNDI_NAME = "mge/modelcore/ejb/session/ManagementAlertsSP";

    public ManagementAlertsSP create() throws CreateException, RemoteException;
}
