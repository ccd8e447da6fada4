/*
 * Local home that creates LigacaoDevolucaoVendaJobLocal objects; COMP_NAME is the
 * component-environment lookup path and JNDI_NAME the bare name.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface LigacaoDevolucaoVendaJobLocalHome extends EJBLocalHome
{

	public static final String COMP_NAME="java:comp/env/ejb/LigacaoDevolucaoVendaJobLocal";
    public static final String JNDI_NAME="LigacaoDevolucaoVendaJobLocal";

    LigacaoDevolucaoVendaJobLocal create() throws CreateException;

}
