/*
 * Declares a remote EJB interface whose operations mostly take a single ServiceContext and return
 * void, so for those methods the context is the only argument a caller passes. Two lookups break
 * that pattern: they take a plain user code or name and hand back a DynamicVO as their return
 * value. As an EJBObject, the interface is reached through the container, and each method declares
 * RemoteException for failures in the remote call. Nothing in the interface imposes an order
 * between calls.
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
  public abstract void saveUseOldLayoutSession(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public abstract void atualizarConfiguracaoTela(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public abstract void atualizarFotoPerfil(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public abstract void closeItemMenu(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  /**
   * Unlike the context-based methods, this takes a user code as a BigDecimal and returns the
   * result directly as a DynamicVO. The result does not travel through a ServiceContext.
   */
  public abstract DynamicVO getUsuarioByID(BigDecimal codUsuario)
    throws MGEModelException, RemoteException;

  /**
   * This is the name-keyed counterpart of getUsuarioByID: it takes a String instead of a
   * BigDecimal code and also returns a DynamicVO.
   */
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

  public abstract void getModulesVersionInfo(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  /**
   * This is the only method in this interface that declares just RemoteException, so callers have
   * no MGEModelException or general Exception to handle for it.
   */
  public abstract void alternaExibicaoDePacotesNaBusca(ServiceContext ctx)
    throws RemoteException;

  public abstract void getDesktopShortcuts(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public abstract void getConfiguracaoTela(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  /**
   * This method, openItemMenu and invokeSignatureManager declare the general checked Exception,
   * which widens what a caller must handle compared with the MGEModelException methods.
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

  public abstract void findItensMenuV2(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public abstract void getBloqueioControle(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public abstract void saveHtml5PopUpChoice(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public abstract void saveHtml5UseNewLayout(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public abstract void removeHtml5UseNewLayoutPopUpChoice(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public abstract void changeHtml5ScreenConfig(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public abstract void removeHtml5UseNewLayoutChoice(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public abstract void saveHtml5UseNewLayoutChoice(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public abstract void saveChoiceOption(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  /**
   * Declares the general Exception, like getItemMenuByResourceId and openItemMenu, rather than
   * MGEModelException.
   */
  public abstract void invokeSignatureManager(ServiceContext ctx)
    throws Exception, RemoteException;

  public abstract void getCustomizationInformation(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public abstract void getRedirectRules(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public abstract void enviarRelatorioErro(ServiceContext ctx)
    throws MGEModelException, RemoteException;
}
