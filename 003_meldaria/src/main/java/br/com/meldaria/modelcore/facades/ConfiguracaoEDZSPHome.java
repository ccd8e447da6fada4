/*
 * Remote EJB home whose create() returns a ConfiguracaoEDZSP reference, with component and global
 * lookup names.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ConfiguracaoEDZSPHome extends EJBHome {
    public static final String COMP_NAME = "java:comp/env/ejb/ConfiguracaoEDZSP";
    public static final String JNDI_NAME = "mge/modelcore/ejb/session/ConfiguracaoEDZSP";

    public ConfiguracaoEDZSP create() throws CreateException, java.rmi.RemoteException;
}
