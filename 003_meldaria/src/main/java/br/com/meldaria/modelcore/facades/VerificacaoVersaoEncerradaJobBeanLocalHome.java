/*
 * Local home for VerificacaoVersaoEncerradaJobBeanLocal; unlike the remote homes here, create
 * throws only CreateException, and JNDI_NAME is a bare name rather than a path.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public abstract interface VerificacaoVersaoEncerradaJobBeanLocalHome extends EJBLocalHome
{
  public static final String JNDI_NAME = "VerificacaoVersaoEncerradaJobBeanLocal";
  public static final String COMP_NAME = "java:comp/env/ejb/VerificacaoVersaoEncerradaJobBeanLocal";

  public abstract VerificacaoVersaoEncerradaJobBeanLocal create()
    throws CreateException;
}
