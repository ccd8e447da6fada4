/*
 * Remote EJB home whose create() returns a CategoriaCursoSP reference, with component and global
 * lookup names.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CategoriaCursoSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/CategoriaCursoSP";
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/CategoriaCursoSP";
	
	public CategoriaCursoSP create() throws CreateException, java.rmi.RemoteException;
}
