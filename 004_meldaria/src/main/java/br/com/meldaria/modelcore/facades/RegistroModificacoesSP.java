/*
 * Remote EJB contract with one operation, getModificacoes, which works through a ServiceContext
 * and may raise MGEModelException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RegistroModificacoesSP extends EJBObject
{
  public void getModificacoes(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
}
