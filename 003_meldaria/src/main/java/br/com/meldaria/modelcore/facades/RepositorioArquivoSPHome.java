/*
 * Remote home for RepositorioArquivoSP. COMP_NAME resolves through the calling component's
 * java:comp/env references, JNDI_NAME globally, and create() returns the reference.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface RepositorioArquivoSPHome
  extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/RepositorioArquivoSP";
  public static final String JNDI_NAME = "mge/modelcore/ejb/session/RepositorioArquivoSP";
  
  public abstract RepositorioArquivoSP create()
    throws CreateException, RemoteException;
}
