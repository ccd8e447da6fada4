/*
 * Home for DescontoFinanceiroPorParceiroSP; JNDI_NAME is the global lookup name, COMP_NAME is the
 * component-environment reference, and create takes no arguments.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface DescontoFinanceiroPorParceiroSPHome extends EJBHome
{
    public static final String JNDI_NAME = "mge/modelcore/ejb/session/DescontoFinanceiroPorParceiroSP";

    public static final String COMP_NAME = "java:comp/env/ejb/DescontoFinanceiroPorParceiroSP";

    public DescontoFinanceiroPorParceiroSP create()
            throws CreateException, RemoteException;

}
