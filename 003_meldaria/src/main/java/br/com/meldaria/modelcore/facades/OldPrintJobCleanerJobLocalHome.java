/*
 * Local home that creates OldPrintJobCleanerJobLocal; its JNDI_NAME is a bare name without the
 * mge/modelcore prefix used by the remote homes.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public abstract interface OldPrintJobCleanerJobLocalHome extends EJBLocalHome
{
  public abstract OldPrintJobCleanerJobLocal create()
    throws CreateException;

  public static final String COMP_NAME = "java:comp/env/ejb/OldPrintJobCleanerJobLocal";
  public static final String JNDI_NAME = "OldPrintJobCleanerJobLocal";
}
