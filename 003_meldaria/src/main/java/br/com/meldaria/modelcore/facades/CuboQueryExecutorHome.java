/*
 * EJB home for CuboQueryExecutor, declaring its global JNDI name and java:comp/env name, and a
 * no-argument create returning the remote interface.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CuboQueryExecutorHome extends EJBHome{
	
	public static final String JNDI_NAME = "mge/modelcore/ejb/session/CuboQueryExecutor";
	public static final String COMP_NAME = "java:comp/env/ejb/CuboQueryExecutor";
	
	public CuboQueryExecutor create() throws CreateException, RemoteException;
	
}
