/*
 * Remote home for PlanejamentoOrcamentarioSP. COMP_NAME resolves only through the calling
 * component's java:comp/env references, JNDI_NAME globally, and create() returns the remote
 * reference.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface PlanejamentoOrcamentarioSPHome
  extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/PlanejamentoOrcamentarioSP";
  public static final String JNDI_NAME = "mge/modelcore/ejb/session/PlanejamentoOrcamentarioSP";
  
  public abstract PlanejamentoOrcamentarioSP create()
    throws CreateException, RemoteException;
}
