/*
 * Remote business interface of a session bean with six operations. Each takes only a
 * ServiceContext and returns nothing, so any computed value must come back through the context.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface ProdutoSP
  extends EJBObject
{
  public abstract void getGruposPisCofinsCssl(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void calculaEAN13Prod(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void calculaEAN13Est(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  /**
   * Unlike its siblings, declares plain Exception, so callers must catch Exception here rather
   * than MGEModelException alone.
   */
  public abstract void montaEquipamentoBem(ServiceContext paramServiceContext)
    throws Exception, RemoteException;
  
  public abstract void validaCodigoBarraGTIN(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void atualizaDescontoProduto(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
}
