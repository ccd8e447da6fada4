/*
 * EJB home for the bank-balance card service: create() returns the SaldoBancarioCardSP remote
 * object, found through COMP_NAME in the component environment or through JNDI_NAME.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface SaldoBancarioCardSPHome extends EJBHome {

    static final String COMP_NAME = "java:comp/env/ejb/SaldoBancarioCardSP";
    static final String JNDI_NAME = "mge/modelcore/ejb/session/SaldoBancarioCardSP";

    public SaldoBancarioCardSP create() throws CreateException, RemoteException;

}
