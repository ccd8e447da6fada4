/*
 * Remote business interface for the assistant service. It has ten operations, and each takes the
 * ServiceContext of one call and returns nothing, so request data is read from that context and
 * results are written into it. Every method may fail with MGEModelException for model errors or
 * with RemoteException for remote-call errors.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface BiaAssistantSP extends EJBObject {
  void synchronizeContingencies(ServiceContext ctx) throws MGEModelException, RemoteException;

  void getCurrentPartner(ServiceContext ctx) throws MGEModelException, RemoteException;

  void getCurrentUser(ServiceContext ctx) throws MGEModelException, RemoteException;

  void getLaunchersByInformationId(ServiceContext ctx) throws MGEModelException, RemoteException;

  void getGadgetParametersByDashboardIdAndResourceId(ServiceContext ctx) throws MGEModelException, RemoteException;

  void getInformationIdsByDashboardId(ServiceContext ctx) throws MGEModelException, RemoteException;

  void hasAuthorizationByResourceIdAndItemId(ServiceContext ctx) throws MGEModelException, RemoteException;

  void getAuthorizedResourceIds(ServiceContext ctx) throws MGEModelException, RemoteException;

  void getAuthorizedInformations(ServiceContext ctx) throws MGEModelException, RemoteException;

  void executeInformationById(ServiceContext ctx) throws MGEModelException, RemoteException;
}
