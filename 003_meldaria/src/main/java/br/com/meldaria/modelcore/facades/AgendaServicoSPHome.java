/*
 * Remote EJB home for AgendaServicoSP with its component-environment and global JNDI names;
 * create() returns the remote interface.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface AgendaServicoSPHome
  extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/AgendaServicoSP";
  public static final String JNDI_NAME = "mge/modelcore/ejb/session/AgendaServicoSP";
  
  public abstract AgendaServicoSP create()
    throws CreateException, RemoteException;
}
