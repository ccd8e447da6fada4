/*
 * Home interface for TaskBoardSP: clients look it up by COMP_NAME or JNDI_NAME and call create()
 * to obtain the remote proxy.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TaskBoardSPHome extends EJBHome
{
  final String COMP_NAME = "java:comp/env/ejb/TaskBoardSP";
  final String JNDI_NAME = "mge/modelcore/ejb/session/TaskBoardSP";
  public abstract TaskBoardSP create()
    throws CreateException, RemoteException;
}
