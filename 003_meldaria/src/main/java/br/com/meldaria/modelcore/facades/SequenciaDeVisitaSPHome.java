/*
 * Home interface whose create() yields a SequenciaDeVisitaSP remote reference, reachable through
 * the component-environment name or the global JNDI name.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface SequenciaDeVisitaSPHome extends EJBHome
{
  final String COMP_NAME = "java:comp/env/ejb/SequenciaDeVisitaSP";
  final String JNDI_NAME = "mge/modelcore/ejb/session/SequenciaDeVisitaSP";
  public SequenciaDeVisitaSP create() throws CreateException, RemoteException;
}
