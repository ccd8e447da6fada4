/*
 * Remote EJB interface of three void operations, each taking only a ServiceContext, so questions,
 * status and responses reach the caller through that context.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface BiaSP extends EJBObject {

    public void getAvailableQuestions(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void getWorkingStatus(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void getResponseForQuestion(ServiceContext ctx) throws MGEModelException, RemoteException;
}
