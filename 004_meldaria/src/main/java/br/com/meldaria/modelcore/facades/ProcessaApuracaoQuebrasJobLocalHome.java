/*
 * Local home for the job bean. Its create method returns the local interface, and COMP_NAME and
 * JNDI_NAME give the environment and global lookup names.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public abstract interface ProcessaApuracaoQuebrasJobLocalHome
        extends EJBLocalHome {
    public static final String COMP_NAME = "java:comp/env/ejb/ProcessaApuracaoQuebrasJobLocal";
    public static final String JNDI_NAME = "ProcessaApuracaoQuebrasJobLocal";

    public abstract ProcessaApuracaoQuebrasJobLocal create()
            throws CreateException;
}
