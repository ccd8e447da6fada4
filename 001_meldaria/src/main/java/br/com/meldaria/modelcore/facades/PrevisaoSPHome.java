/*
 * Remote home that creates PrevisaoSP instances, registered under the component-environment and
 * global JNDI names declared here.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PrevisaoSPHome extends EJBHome {
    String COMP_NAME="java:comp/env/ejb/PrevisaoSP";
    String JNDI_NAME="mge/modelcore/ejb/session/PrevisaoSP";

    PrevisaoSP create() throws CreateException, RemoteException;

}
