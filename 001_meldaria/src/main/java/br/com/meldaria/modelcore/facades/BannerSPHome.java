/*
 * Home interface through which clients create a BannerSP; the constants hold its
 * component-environment name and its JNDI name.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface BannerSPHome extends EJBHome {
    static final String COMP_NAME = "java:comp/env/ejb/BannerSP";
    static final String JNDI_NAME = "mge/modelcore/ejb/session/BannerSP";

    BannerSP create() throws CreateException, RemoteException;
}
