/*
 * Remote business interface with one void operation, salvaEventosVeiculo, that receives and
 * answers through the ServiceContext argument.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface VeiculoSP
  extends EJBObject
{
  public abstract void salvaEventosVeiculo(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
}
