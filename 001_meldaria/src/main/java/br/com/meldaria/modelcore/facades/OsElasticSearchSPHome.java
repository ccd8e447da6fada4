/*
 * Remote EJB home for the OsElasticSearchSP session bean: clients find it under either name below
 * and call create() to get a remote bean reference.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface OsElasticSearchSPHome extends EJBHome {
  final static String COMP_NAME = "java:comp/env/ejb/OsElasticSearchSP";
  final static String JNDI_NAME = "mge/modelcore/ejb/session/OsElasticSearchSP";

  OsElasticSearchSP create() throws CreateException, RemoteException;
}
