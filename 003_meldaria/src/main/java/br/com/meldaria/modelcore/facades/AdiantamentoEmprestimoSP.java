/*
 * Remote EJB component interface with six operations. Each operation takes a ServiceContext and
 * returns void, so inputs and outputs both travel inside that context object. Every call declares
 * MGEModelException for model errors and RemoteException for remote-call failures. Instances come
 * from AdiantamentoEmprestimoSPHome.create().
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface AdiantamentoEmprestimoSP
  extends EJBObject
{
  public abstract void gerarAdiantamentoEmprestimo(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void parcelarDespesa(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void salvarParcelamento(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void desfazerAdiantamento(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void imprimirDespesaAdiantamento(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void calculaDiasUteis(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
}
