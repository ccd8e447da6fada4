/*
 * EJB home for EdicaoSerieSP. create() yields a remote instance, and the two constants give its
 * environment-relative and global JNDI lookup names.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface EdicaoSerieSPHome
    extends EJBHome
{

    public static final String COMP_NAME = "java:comp/env/ejb/EdicaoSerieSP";
    public static final String JNDI_NAME = "mge/modelcore/ejb/session/EdicaoSerieSP";

    public abstract EdicaoSerieSP create()
        throws CreateException, RemoteException;
}
