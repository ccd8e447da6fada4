package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;

import java.rmi.RemoteException;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * @see #create(String, String, String, String)
 * @see #create(String, String, String, String, boolean)
 * @see #create(String, String, String, String, boolean, String)
 * @see #create(String, String, String, String, boolean, String, Map)
 **/
public interface MGEFrontFacadeHome extends EJBHome {

	/**
	 * Private component-environment name; it resolves only inside a component that declares a
	 * matching ejb-ref.
	 */
	public static final String COMP_NAME = "java:comp/env/ejb/MGEFrontFacade";
	/**
	 * Global JNDI name for lookups from code without that reference; the home found here must be
	 * narrowed before calling create.
	 */
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/MGEFrontFacade";

	/**
	 * @param username
	 * @param password
	 * @param ativador
	 * @param maquina
	 * @return
	 * @throws CreateException
	 * @throws MGEModelException
	 * @throws RemoteException
	 */
	public MGEFrontFacade create(String username, String password, String ativador, String maquina) throws CreateException, MGEModelException, RemoteException;
	/**
	 * @param username
	 * @param password
	 * @param ativador
	 * @param maquina
	 * @param forcarLogin
	 * @return
	 * @throws CreateException
	 * @throws MGEModelException
	 * @throws RemoteException
	 */
	public MGEFrontFacade create(String username, String password, String ativador, String maquina, boolean forcarLogin) throws CreateException, MGEModelException, RemoteException;
	/**
	 * @param username
	 * @param password
	 * @param ativador
	 * @param maquina
	 * @param forcarLogin
	 * @param modulo
	 * @return
	 * @throws CreateException
	 * @throws MGEModelException
	 * @throws RemoteException
	 */
	public MGEFrontFacade create(String username, String password, String ativador, String maquina, boolean forcarLogin, String modulo) throws CreateException, MGEModelException, RemoteException;
	/**
	 * @param username
	 * @param password
	 * @param ativador
	 * @param maquina
	 * @param forcarLogin
	 * @param modulo
	 * @param modelSessionAttributes
	 * @return
	 * @throws CreateException
	 * @throws MGEModelException
	 * @throws RemoteException
	 */
	public MGEFrontFacade create(String username, String password, String ativador, String maquina, boolean forcarLogin, String modulo, Map modelSessionAttributes) throws CreateException, MGEModelException, RemoteException;

}
