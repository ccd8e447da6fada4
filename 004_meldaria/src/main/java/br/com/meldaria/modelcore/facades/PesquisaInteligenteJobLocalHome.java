/*
 * Local home for PesquisaInteligenteJobLocal. Both names derive from the interface's simple name,
 * so COMP_NAME is java:comp/env/ejb/PesquisaInteligenteJobLocal and JNDI_NAME is
 * PesquisaInteligenteJobLocal.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface PesquisaInteligenteJobLocalHome extends EJBLocalHome {
	public static final String COMP_NAME = "java:comp/env/ejb/" + PesquisaInteligenteJobLocal.class.getSimpleName();
	public static final String JNDI_NAME = PesquisaInteligenteJobLocal.class.getSimpleName();

	PesquisaInteligenteJobLocal create() throws CreateException;
}
