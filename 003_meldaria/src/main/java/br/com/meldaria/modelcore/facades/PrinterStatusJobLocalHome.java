/*
 * Local home for PrinterStatusJobLocal. JNDI_NAME is a bare name, not a session path, and create()
 * declares only CreateException.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public abstract interface PrinterStatusJobLocalHome
  extends EJBLocalHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/PrinterStatusJobLocal";
  public static final String JNDI_NAME = "PrinterStatusJobLocal";
  
  public abstract PrinterStatusJobLocal create()
    throws CreateException;
}
