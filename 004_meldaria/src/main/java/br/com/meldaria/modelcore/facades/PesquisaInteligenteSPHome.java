/*
 * Remote home for the PesquisaInteligenteSP bean, giving its component and global JNDI names for
 * lookup and a create() that returns a new remote PesquisaInteligenteSP.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PesquisaInteligenteSPHome extends EJBHome {
    public static final String COMP_NAME = "java:comp/env/ejb/PesquisaInteligenteSP";
    public static final String JNDI_NAME = "mge/modelcore/ejb/session/PesquisaInteligenteSP";

	PesquisaInteligenteSP create() throws CreateException, RemoteException;
}
