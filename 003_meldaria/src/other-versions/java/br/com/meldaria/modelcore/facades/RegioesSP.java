/*
 * Remote interface with two operations. Each takes only a ServiceContext, returns nothing and
 * declares MGEModelException and RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface RegioesSP
  extends EJBObject
{
  public abstract void carregaParametros(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void getParametrosMargemLucroPorRegiao(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
}
