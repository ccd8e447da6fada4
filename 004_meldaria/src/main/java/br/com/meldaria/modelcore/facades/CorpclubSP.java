/*
 * Remote EJB interface for the Corpclub services: joining a partner, handling the welcome prompt
 * and its tracking, reading user data, and loading and saving records through a facade. Each
 * method takes a ServiceContext, reads its input from it and, where there is output, writes the
 * response back into it instead of returning a value.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Interface de acesso remoto para os Services Personalizados
 *
 */
public interface CorpclubSP extends EJBObject
{
  public void addPartnerToCorpclub(ServiceContext ctx) throws MGEModelException, RemoteException;
  public void isGestor(ServiceContext ctx) throws MGEModelException, RemoteException;
  public void incrementWelcomeTries(ServiceContext ctx) throws MGEModelException, RemoteException;
  public void denyWelcome(ServiceContext ctx) throws MGEModelException, RemoteException;
  public void sendTrackingUserInfo(ServiceContext ctx) throws MGEModelException, RemoteException;
  public void acceptWelcome(ServiceContext ctx) throws MGEModelException, RemoteException;
  public void updateCanShowWelcome(ServiceContext ctx) throws MGEModelException, RemoteException;
  public void extractAndSendData(ServiceContext ctx) throws MGEModelException, RemoteException;
  public void getUserData(ServiceContext ctx) throws MGEModelException, RemoteException;
  /**
   * Both record methods take a facade name in the JSON body, plus either SQL text or a list of
   * queries.
   */
  public void loadRecords(ServiceContext ctx) throws MGEModelException, RemoteException;
  public void saveRecords(ServiceContext ctx) throws MGEModelException, RemoteException;
}
