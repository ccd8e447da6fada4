/*
 * Remote business interface whose ten methods each take a ServiceContext and return void, so
 * results travel back on the context. All of them declare RemoteException; nine add
 * MGEModelException, while montaEquipamentoBem declares the broader Exception.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ProdutoSP extends EJBObject {

  public void getGruposPisCofinsCssl(ServiceContext ctx)
      throws MGEModelException, RemoteException;

  public void calculaEAN13Prod(ServiceContext ctx) throws MGEModelException,
      RemoteException;

  public void calculaEAN13Est(ServiceContext ctx) throws MGEModelException,
      RemoteException;

  /**
   * Declaring Exception lets this method pass any checked exception to remote callers, not only
   * MGEModelException.
   */
  public void montaEquipamentoBem(ServiceContext ctx) throws Exception,
      RemoteException;

  public void validaCodigoBarraGTIN(ServiceContext ctx)
      throws MGEModelException, RemoteException;

  public void atualizaDescontoProduto(ServiceContext ctx)
      throws MGEModelException, RemoteException;

  public void atualizaCadastroMarcas(ServiceContext ctx)
      throws MGEModelException, RemoteException;

  public void getStatusTokenJob(ServiceContext ctx) throws MGEModelException,
      RemoteException;

  public void saveConfigToken(ServiceContext ctx) throws MGEModelException,
      RemoteException;

  public void getMetadadosConfigToken(ServiceContext ctx)
      throws MGEModelException, RemoteException;

}
