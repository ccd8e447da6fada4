/*
 * Local home for PrintJobStatusJobLocal. Its JNDI_NAME is a bare name rather than a session path,
 * and create() declares only CreateException.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public abstract interface PrintJobStatusJobLocalHome
  extends EJBLocalHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/PrintJobStatusJobLocal";
  public static final String JNDI_NAME = "PrintJobStatusJobLocal";
  
  public abstract PrintJobStatusJobLocal create()
    throws CreateException;
}
