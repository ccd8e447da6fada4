/*
 * Remote business interface with three void operations, verificar, corrigir and
 * reconstruirSaldoDiario. Each one reads and answers through the ServiceContext, and the interface
 * itself imposes no order such as verifying before correcting.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface VerificacaoSaldoEstoqueSP
  extends EJBObject
{
  public abstract void corrigir(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void verificar(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void reconstruirSaldoDiario(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
}
