/*
 * Home interface whose create() returns a SystemUtilSP remote proxy; its global JNDI name ends in
 * SystemUtil, without the SP suffix.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface SystemUtilSPHome extends EJBHome
{
  final String COMP_NAME = "java:comp/env/ejb/SystemUtilSP";
  final String JNDI_NAME = "mge/modelcore/ejb/session/SystemUtil";
  
  public abstract SystemUtilSP create() throws CreateException, RemoteException;
}
