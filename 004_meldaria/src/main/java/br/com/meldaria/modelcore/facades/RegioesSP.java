package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

/**
 * Remote EJB view of the region service. No method returns a value. Each one reads its input from
 * the ServiceContext request and writes its result into that same context. Callers must read the
 * response from the context.
 */
public abstract interface RegioesSP extends javax.ejb.EJBObject
{

  /**
   * Carrega os parâmetros da configuração entre regiões e parceiros
   * 
   * @throws br.com.meldaria.modelcore.MGEModelException
   * @param ctx
   */
  public void carregaParametros(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

  /**
   * Obtém os parâmetros da Margem de Lucro por Região
   * 
   * @param ctx
   * @throws br.com.meldaria.modelcore.MGEModelException
   */
  public void getParametrosMargemLucroPorRegiao(final ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

  /**
   * Vincula uma tabela com a região principal.
   * 
   * @param ctx
   * @throws Exception
   */
  public void vinculaTabelaRegiao(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;

  /**
   * Remove o vínculo da tabela com a região principal.
   * 
   * @param ctx
   * @throws Exception
   */
  public void removeTabelaVinculada(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;

  /**
   * Verifica se a tabela já está vinculada à região informada.
   * 
   * @param ctx
   * @throws Exception
   */
  public void existeTabelaVinculada(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;

}
