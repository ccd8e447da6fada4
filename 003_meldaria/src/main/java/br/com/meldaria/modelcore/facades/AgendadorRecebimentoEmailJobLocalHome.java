/*
 * Local EJB home whose JNDI name is the bare interface name; being local, create() declares only
 * CreateException and no RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public abstract interface AgendadorRecebimentoEmailJobLocalHome
  extends EJBLocalHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/AgendadorRecebimentoEmailJobLocal";
  public static final String JNDI_NAME = "AgendadorRecebimentoEmailJobLocal";
  
  public abstract AgendadorRecebimentoEmailJobLocal create()
    throws CreateException;
}
