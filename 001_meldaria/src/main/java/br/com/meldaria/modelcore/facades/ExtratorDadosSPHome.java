/*
 * Home interface that creates ExtratorDadosSP instances and names the bean's component and global
 * JNDI locations.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ExtratorDadosSPHome extends EJBHome {
    String COMP_NAME = "java:comp/env/ejb/ExtratorDadosSP";
    String JNDI_NAME = "mge/modelcore/ejb/session/ExtratorDadosSP";

    ExtratorDadosSP create() throws CreateException, RemoteException;
}
