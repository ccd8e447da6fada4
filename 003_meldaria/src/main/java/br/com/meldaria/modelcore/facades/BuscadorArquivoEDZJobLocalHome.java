/*
 * Local EJB home: create() throws only CreateException, and the constants are implicitly public
 * static final as interface fields.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public abstract interface BuscadorArquivoEDZJobLocalHome extends EJBLocalHome
{
  static final String COMP_NAME = "java:comp/env/ejb/BuscadorArquivoEDZJobLocal";
  public static final String JNDI_NAME = "BuscadorArquivoEDZJobLocal";

  public abstract BuscadorArquivoEDZJobLocal create()
    throws CreateException;
}
