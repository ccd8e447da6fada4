/*
 * Remote home for the PIX template service: JNDI_NAME is the global lookup name, COMP_NAME the
 * component-environment reference, and create returns the remote interface.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CadastroModeloBoletosSPHome extends EJBHome {
	public final static String JNDI_NAME = "mge/modelcore/ejb/session/CadastroModeloBoletosSP";
	public final static String COMP_NAME = "java:comp/env/ejb/CadastroModeloBoletosSP";

	public CadastroModeloBoletosSP create() throws CreateException, RemoteException;
}
