/*
 * Local EJB home whose JNDI name is the bare interface name; being local, create() declares only
 * CreateException.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public abstract interface AgendadorEnvioMDFeJobLocalHome
  extends EJBLocalHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/AgendadorEnvioMDFeJobLocal";
  public static final String JNDI_NAME = "AgendadorEnvioMDFeJobLocal";
  
  public abstract AgendadorEnvioMDFeJobLocal create()
    throws CreateException;
}
