/*
 * Remote interface of the question service, with the three operations implemented by BiaSPBean;
 * each takes the call's ServiceContext and returns its results through it.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface BiaSP extends EJBObject {
  void getAvailableQuestions(ServiceContext ctx) throws MGEModelException, RemoteException;

  void getResponseForQuestion(ServiceContext ctx) throws MGEModelException, RemoteException;

  void removeQuestion(ServiceContext ctx) throws MGEModelException, RemoteException;
}
