/*
 * Remote EJB interface for access-permission services: deleting, updating and reading permissions
 * for screens and entities, and reading and updating action-button permissions, including a
 * dashboard variant. All eight methods take a ServiceContext and return nothing, so their results
 * travel through that context.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Interface de acesso remoto para os Services Personalizados
 *
 */
public interface ControleAcessoSP extends EJBObject
{
  public void deletarPermissaoAcesso(ServiceContext ctx) throws MGEModelException, RemoteException;
  public void atualizarPermissaoAcesso(ServiceContext ctx) throws MGEModelException, RemoteException;
  public void getPermissaoAcessoTela(ServiceContext ctx) throws MGEModelException, RemoteException;
  public void getPermissaoAcesso(ServiceContext ctx) throws MGEModelException, RemoteException;
  public void getEntidadesAcesso(ServiceContext ctx) throws MGEModelException, RemoteException;
  
  /**
   * The three action-button methods mirror the read and update calls above, with a separate read
   * for dashboards.
   */
  public void getPermissaoBotaoAcao(ServiceContext ctx) throws MGEModelException, RemoteException;
  public void getPermissaoBotaoAcaoDashboard(ServiceContext ctx) throws MGEModelException, RemoteException;
  public void atualizarPermissaoBotaoAcao(ServiceContext ctx) throws MGEModelException, RemoteException;
}
