/*
 * Home interface through which clients obtain a SelecaoFotosSP remote reference; create() may fail
 * with CreateException or RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface SelecaoFotosSPHome extends  EJBHome
{
    final String COMP_NAME = "java:comp/env/ejb/SelecaoFotosSP";
    final String JNDI_NAME = "mge/modelcore/ejb/session/SelecaoFotosSP";

    public SelecaoFotosSP create()
            throws CreateException, RemoteException;
}
