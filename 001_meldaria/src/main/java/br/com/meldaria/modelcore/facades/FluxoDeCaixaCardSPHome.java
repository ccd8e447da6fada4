/*
 * EJB home interface for the cash-flow card session bean, holding its component and global JNDI
 * lookup names and creating FluxoDeCaixaCardSP instances.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface FluxoDeCaixaCardSPHome extends EJBHome {

	String COMP_NAME = "java:comp/env/ejb/FluxoDeCaixaCardSP";

	String JNDI_NAME = "mge/modelcore/ejb/session/FluxoDeCaixaCardSP";

	FluxoDeCaixaCardSP create() throws CreateException, RemoteException;
}
