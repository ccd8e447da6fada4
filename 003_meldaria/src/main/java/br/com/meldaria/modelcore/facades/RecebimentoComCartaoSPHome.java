/*
 * Remote home for RecebimentoComCartaoSP. Callers look it up by COMP_NAME through java:comp/env or
 * by the global JNDI_NAME, then call create().
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface RecebimentoComCartaoSPHome
  extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/RecebimentoComCartaoSP";
  public static final String JNDI_NAME = "mge/modelcore/ejb/session/RecebimentoComCartaoSP";
  
  public abstract RecebimentoComCartaoSP create()
    throws CreateException, RemoteException;
}
