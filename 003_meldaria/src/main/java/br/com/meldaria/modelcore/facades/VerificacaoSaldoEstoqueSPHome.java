/*
 * Home interface for the remote VerificacaoSaldoEstoqueSP session bean: a client looks it up by
 * JNDI_NAME or COMP_NAME and calls create to get a remote stub.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface VerificacaoSaldoEstoqueSPHome extends EJBHome {
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/VerificacaoSaldoEstoqueSP";
	public static final String COMP_NAME = "java:comp/env/ejb/VerificacaoSaldoEstoqueSP";

	public abstract VerificacaoSaldoEstoqueSP create() throws CreateException, RemoteException;
}
