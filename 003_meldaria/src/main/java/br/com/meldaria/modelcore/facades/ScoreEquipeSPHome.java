/*
 * EJB 2 home interface whose create() hands back a remote ScoreEquipeSP session proxy, reachable
 * under either lookup name below.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ScoreEquipeSPHome extends EJBHome
{
  final String COMP_NAME = "java:comp/env/ejb/ScoreEquipeSP";
  final String JNDI_NAME = "mge/modelcore/ejb/session/ScoreEquipeSP";
  public ScoreEquipeSP create() throws CreateException, RemoteException;
}
