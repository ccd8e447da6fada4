/*
 * Remote EJB interface for Bia dashboard operations. Each method takes only a ServiceContext and
 * returns void, so requests and replies travel through that context. MGEModelException carries
 * business failures, and RemoteException carries failures of the remote call itself.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface BiaSP extends EJBObject {

  void getCurrentUser(ServiceContext ctx) throws MGEModelException, RemoteException;

  void hasAuthorizationByResourceIdAndItemId(ServiceContext ctx) throws MGEModelException, RemoteException;

  void getDashboards(ServiceContext ctx) throws MGEModelException, RemoteException;

  void getGadgetsByDashboardId(ServiceContext ctx) throws MGEModelException, RemoteException;

  void getGadgetById(ServiceContext ctx) throws MGEModelException, RemoteException;

  void listDashboardsAccesss(ServiceContext ctx) throws MGEModelException, RemoteException;

  void updateShouldSynchronize(ServiceContext ctx) throws MGEModelException, RemoteException;

}
