/*
 * Home interface whose create() returns a TelasAdicionais remote proxy; both lookup names use the
 * bare bean name TelasAdicionais, with no SP suffix.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface TelasAdicionaisHome
  extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/TelasAdicionais";
  public static final String JNDI_NAME = "mge/modelcore/ejb/session/TelasAdicionais";

  public abstract TelasAdicionais create()
    throws CreateException, RemoteException;
}
