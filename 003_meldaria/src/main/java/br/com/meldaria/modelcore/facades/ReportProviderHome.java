/*
 * Remote home returning ReportProvider. Its JNDI_NAME ends in ReportProviderBean, unlike the
 * COMP_NAME ending in ReportProvider, so lookups must copy the exact string.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface ReportProviderHome
  extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/ReportProvider";
  public static final String JNDI_NAME = "mge/modelcore/ejb/session/ReportProviderBean";
  
  public abstract ReportProvider create()
    throws CreateException, RemoteException;
}
