/*
 * Home interface from which clients create a ConsolidadorDadosSP; JNDI_NAME is the global lookup
 * name and COMP_NAME the component-environment reference.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ConsolidadorDadosSPHome extends EJBHome
{
  public static final String JNDI_NAME = "mge/modelcore/ejb/session/ConsolidadorDadosSP";
  public static final String COMP_NAME = "java:comp/env/ejb/ConsolidadorDadosSP";

  public ConsolidadorDadosSP create()
    throws CreateException, RemoteException;
}
