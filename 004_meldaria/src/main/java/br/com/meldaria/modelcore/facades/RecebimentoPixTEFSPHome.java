/*
 * EJB home for RecebimentoPixTEFSP: clients look it up by COMP_NAME or JNDI_NAME and call create
 * to obtain a remote instance.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RecebimentoPixTEFSPHome extends EJBHome {
    public final static String COMP_NAME = "java:comp/env/ejb/RecebimentoPixTEFSP";
    public final static String JNDI_NAME = "mge/modelcore/ejb/session/RecebimentoPixTEFSP";

    public RecebimentoPixTEFSP create() throws CreateException, RemoteException;
}
