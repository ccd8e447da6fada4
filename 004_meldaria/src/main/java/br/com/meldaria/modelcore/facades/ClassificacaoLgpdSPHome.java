/*
 * EJB home for the LGPD session service: clients look it up by COMP_NAME or JNDI_NAME and call
 * create to get a ClassificacaoLgpdSP.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ClassificacaoLgpdSPHome
  extends EJBHome
{
  static final String COMP_NAME = "java:comp/env/ejb/ClassificacaoLgpdSP";
  static final String JNDI_NAME = "mge/modelcore/ejb/session/ClassificacaoLgpdSP";
  
  public abstract ClassificacaoLgpdSP create()
    throws CreateException, RemoteException;
}
