/*
 * Home interface for IntercambioEletronicoDadosBancarioSP; its JNDI_NAME lies under mge/financeiro
 * even though the class sits in the modelcore facades package.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface IntercambioEletronicoDadosBancarioSPHome extends EJBHome {
	public static final String JNDI_NAME = "mge/financeiro/ejb/session/IntercambioEletronicoDadosBancarioSP";
	public static final String COMP_NAME = "java:comp/env/ejb/IntercambioEletronicoDadosBancarioSP";

	public abstract IntercambioEletronicoDadosBancarioSP create() throws CreateException, RemoteException;
}
