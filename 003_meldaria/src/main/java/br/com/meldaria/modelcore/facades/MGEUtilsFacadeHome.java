/*
 * Home interface that creates MGEUtilsFacade; unlike the other remote homes here, its JNDI_NAME
 * sits under mge/servico rather than mge/modelcore.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface MGEUtilsFacadeHome extends EJBHome
{
  public abstract MGEUtilsFacade create()
    throws CreateException, RemoteException;

  public static final String COMP_NAME = "java:comp/env/ejb/MGEUtilsFacade";
  public static final String JNDI_NAME = "mge/servico/ejb/session/MGEUtilsFacade";
}
