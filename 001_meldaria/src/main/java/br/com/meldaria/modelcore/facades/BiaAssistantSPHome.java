/*
 * EJB home for the assistant service, giving its environment and JNDI lookup names and a create
 * method that returns the remote interface.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface BiaAssistantSPHome extends EJBHome {
  String COMP_NAME = "java:comp/env/ejb/BiaAssistantSP";
  String JNDI_NAME = "mge/modelcore/ejb/session/BiaAssistantSP";

  BiaAssistantSP create() throws CreateException, RemoteException;
}
