/*
 * Home interface the container uses to create ConsultaProdutosNCMSP remote instances, bound under
 * the component and JNDI names below.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ConsultaProdutosNCMSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/ConsultaProdutosNCMSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/ConsultaProdutosNCMSP";

	public abstract ConsultaProdutosNCMSP create() throws CreateException, RemoteException;
}
