/*
 * Remote EJB interface declaring twenty-four workspace operations. Twenty-two take a
 * ServiceContext and return nothing, and two return a DynamicVO looked up by user ID or by user
 * name. Every method declares RemoteException, as EJBObject methods must. Three declare plain
 * Exception instead of MGEModelException, so callers of those three must handle the wider checked
 * type.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface WorkspaceSP extends EJBObject
{
  public abstract void atualizarConfiguracaoTela(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void atualizarFotoPerfil(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void closeItemMenu(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  /**
   * Unlike most operations here, this one and getUsuarioByName take a plain key and return a value
   * object instead of going through a ServiceContext.
   */
  public abstract DynamicVO getUsuarioByID(BigDecimal codUsuario)
    throws MGEModelException, RemoteException;
  
  public abstract DynamicVO getUsuarioByName(String nomeUsuario)
    throws MGEModelException, RemoteException;
  
  public abstract void getWallpapers(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getAbertasRecentemente(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getHistoricoAcesso(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getMaisUtilizadas(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getStartupData(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getDesktopShortcuts(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getConfiguracaoTela(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  /**
   * This method, openItemMenu and invokeSignatureManager declare Exception, so callers cannot rely
   * on catching MGEModelException alone.
   */
  public abstract void getItemMenuByResourceId(ServiceContext ctx)
    throws Exception, RemoteException;
  
  public abstract void openItemMenu(ServiceContext ctx)
    throws Exception, RemoteException;
  
  public abstract void getItensMenu(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getItensMenuDashboard(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getItensMenuAtLevel(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void findItensMenu(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  /**
   * A separate operation from findItensMenu, with the same ServiceContext signature.
   */
  public abstract void findItensMenuV2(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getBloqueioControle(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void saveHtml5PopUpChoice(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void changeHtml5ScreenConfig(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void invokeSignatureManager(ServiceContext ctx)
    throws Exception, RemoteException;
  
  /**
   * Like the other void operations, any result must be written into the ServiceContext.
   */
  public abstract void enviarRelatorioErro(ServiceContext ctx)
    throws MGEModelException, RemoteException;
}
