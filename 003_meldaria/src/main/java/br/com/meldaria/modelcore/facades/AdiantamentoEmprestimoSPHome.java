/*
 * Remote EJB home for AdiantamentoEmprestimoSP, giving its component-environment and global JNDI
 * names for lookup before calling create().
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface AdiantamentoEmprestimoSPHome
  extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/AdiantamentoEmprestimoSP";
  public static final String JNDI_NAME = "mge/modelcore/ejb/session/AdiantamentoEmprestimoSP";
  
  public abstract AdiantamentoEmprestimoSP create()
    throws CreateException, RemoteException;
}
