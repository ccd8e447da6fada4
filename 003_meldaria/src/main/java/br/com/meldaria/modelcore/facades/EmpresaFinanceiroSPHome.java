/*
 * Home interface for EmpresaFinanceiroSP; COMP_NAME is the component-environment reference,
 * JNDI_NAME is the global binding, and create() yields the remote stub.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface EmpresaFinanceiroSPHome extends EJBHome {
	
	public static final String COMP_NAME = "java:comp/env/ejb/EmpresaFinanceiroSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/EmpresaFinanceiroSP";

	public EmpresaFinanceiroSP create() throws CreateException, RemoteException;

}
