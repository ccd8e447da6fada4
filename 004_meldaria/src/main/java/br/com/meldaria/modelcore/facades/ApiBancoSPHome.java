/*
 * Remote home for the ApiBancoSP bean: it holds the bean's two lookup names and the create method
 * clients call to get it.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ApiBancoSPHome extends EJBHome {
    String COMP_NAME = "java:comp/env/ejb/ApiBancoSP";

    String JNDI_NAME = "mge/modelcore/ejb/session/ApiBancoSP";

    ApiBancoSP create() throws CreateException, RemoteException;

}
