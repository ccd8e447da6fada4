/*
 * EJB home for ProducaoCardSP: clients look it up by COMP_NAME or JNDI_NAME and call create to get
 * a remote bean instance.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ProducaoCardSPHome extends EJBHome
{
    public final static String COMP_NAME = "java:comp/env/ejb/ProducaoCardSP";
    public final static String JNDI_NAME = "mge/modelcore/ejb/session/ProducaoCardSP";

    public ProducaoCardSP create() throws CreateException, RemoteException;
}
