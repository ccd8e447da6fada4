/*
 * Remote home for RelatorioPermissaoAcessoSP. COMP_NAME resolves via the calling component's
 * java:comp/env references, JNDI_NAME globally, and create() returns the remote reference.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface RelatorioPermissaoAcessoSPHome
  extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/RelatorioPermissaoAcessoSP";
  public static final String JNDI_NAME = "mge/modelcore/ejb/session/RelatorioPermissaoAcessoSP";
  
  public abstract RelatorioPermissaoAcessoSP create()
    throws CreateException, RemoteException;
}
