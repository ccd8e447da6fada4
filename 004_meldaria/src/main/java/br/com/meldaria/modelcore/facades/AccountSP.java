/*
 * Remote EJB interface for account operations, covering identity info, account creation and
 * invitations, linking and unlinking of devices and partners, account, application and
 * chat-configuration queries, and token exchange, lookup and invalidation. Every method takes only
 * a ServiceContext, returns void and declares MGEModelException. Arguments therefore come from the
 * request carried by the context, and any result must be written to that context's response.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface AccountSP
  extends EJBObject
{
  public abstract void setIdInfo(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  /**
   * This is a business method on an existing bean, unlike the no-argument create on AccountSPHome
   * that produces the bean itself.
   */
  public abstract void create(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void admUserInvite(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void cancelLinkAccount(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  /**
   * Both unlink variants take the same single argument, so which device is targeted can only be
   * decided from the context's request or session.
   */
  public abstract void unlinkLoggedDevice(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void unlinkDevice(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void unlinkPartner(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getChatConfigs(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getApplications(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getPartners(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void checkAccountId(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void updatePictureAccount(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void updateAccountInfo(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  /**
   * Token operations also have no return value, so any exchanged or looked-up token can reach the
   * caller only through the response held by the context.
   */
  public abstract void exchangeToken(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getFullTokenAccount(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getAccountInfo(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void invalidateTokenAccount(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void invalidateToken(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void tokenZendesk(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getDevicesByAccountId(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void insereAccountPartner(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void accountTokenExists(ServiceContext ctx)
    throws MGEModelException, RemoteException;
}
