/*
 * Remote home through which clients look up the PerfisSP bean, by the component name or the global
 * JNDI name, and obtain a new remote instance from create().
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PerfisSPHome extends EJBHome {
    public static final String COMP_NAME = "java:comp/env/ejb/PerfisSP";
    public static final String JNDI_NAME = "mge/modelcore/ejb/session/PerfisSP";

	PerfisSP create() throws CreateException, RemoteException;
}
