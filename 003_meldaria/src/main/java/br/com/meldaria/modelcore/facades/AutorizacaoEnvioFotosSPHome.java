/*
 * Remote EJB home for AutorizacaoEnvioFotosSP: JNDI_NAME is the global lookup name, COMP_NAME the
 * component-environment one, and create() yields the remote proxy.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface AutorizacaoEnvioFotosSPHome extends EJBHome {

    public static final String JNDI_NAME = "mge/modelcore/ejb/session/AutorizacaoEnvioFotosSP";

    public static final String COMP_NAME = "java:comp/env/ejb/AutorizacaoEnvioFotosSP";

    public AutorizacaoEnvioFotosSP create() throws CreateException, RemoteException;

}
