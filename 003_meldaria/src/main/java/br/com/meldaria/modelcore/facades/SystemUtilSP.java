/*
 * Remote business interface of a utility session bean, created through SystemUtilSPHome, with
 * forty-three operations. Each one takes a single ServiceContext and returns void, so each call
 * reads its request from that context and hands back any answer through it or by side effect.
 * Nothing at this level orders the calls or shares state between them. Checked failures come in
 * three shapes: most declare MGEModelException, fourteen declare plain Exception, and
 * getSASCommStatus declares only RemoteException, so client code covering the whole interface must
 * be ready to catch Exception.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * The abstract modifiers on this interface and its methods are implicit in Java and change nothing
 * for callers or implementers.
 */
public abstract interface SystemUtilSP
  extends EJBObject
{
  public abstract void persistirAnexoSessao(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

  /**
   * Declares plain Exception, so callers must catch or rethrow Exception itself; the
   * RemoteException beside it adds nothing to what a caller has to handle.
   */
  public abstract void getDeepCopyMetadata(ServiceContext paramServiceContext) throws Exception, RemoteException;

  public abstract void getOpcoesCampo(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

  public abstract void getAcessosCadastroUsuario(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

  public abstract void loadDynamicToolTip(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

  /**
   * getConf declares MGEModelException while saveConf and removeConf declare Exception, so code
   * that reads, saves and removes a configuration in one block needs the wider catch.
   */
  public abstract void getConf(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

  public abstract void getAlertasConfirmados(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

  public abstract void confirmarAlerta(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

  public abstract void loadEntityListDescriptions(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

  public abstract void getConfigFromEntityList(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

  public abstract void getConfParameter(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

  public abstract void getCurrentDate(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

  public abstract void getVendedorLogado(ServiceContext paramServiceContext) throws Exception, RemoteException;

  public abstract void getFuncionarioLogado(ServiceContext paramServiceContext) throws Exception, RemoteException;

  public abstract void getInstanceDescription(ServiceContext paramServiceContext) throws Exception, RemoteException;

  /**
   * The three getMGECoreParameter reads declare MGEModelException, whereas the matching
   * saveMGECoreParameter writes declare Exception.
   */
  public abstract void getMGECoreParameter(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

  public abstract void getMGECoreParameterFromUserLog(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

  public abstract void getMGECoreParameters(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

  public abstract void getMascara(ServiceContext paramServiceContext) throws Exception, RemoteException;

  public abstract void getParameter(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

  /**
   * getParametersFromUserLoged and getParameterFromUserLoged differ by a single letter; the plural
   * and singular forms are separate remote methods.
   */
  public abstract void getParametersFromUserLoged(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

  public abstract void getParameterFromUserLoged(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

  public abstract void getParameters(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

  public abstract void getSessionInfo(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

  public abstract void getXMLThemes(ServiceContext paramServiceContext) throws Exception, RemoteException;

  public abstract void invalidarCache(ServiceContext paramServiceContext) throws Exception, RemoteException;

  public abstract void saveConf(ServiceContext paramServiceContext) throws Exception, RemoteException;

  public abstract void saveConfParameter(ServiceContext paramServiceContext) throws Exception, RemoteException;

  public abstract void saveMGECoreParameterFromUserLog(ServiceContext paramServiceContext) throws Exception, RemoteException;

  public abstract void saveMGECoreParameters(ServiceContext paramServiceContext) throws Exception, RemoteException;

  public abstract void removeConf(ServiceContext paramServiceContext) throws Exception, RemoteException;

  /**
   * Returns void, so a validation outcome reaches the caller through the context or as an
   * MGEModelException.
   */
  public abstract void validadorCpfCnpj(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

  public abstract void getControlesDoArquivo(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

  public abstract void saveControleArquivo(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

  public abstract void getCertAhExpirarSanNFe(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

  public abstract void testarConfiguracoes(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

  public abstract void persistirLogServicos(ServiceContext paramServiceContext) throws Exception, RemoteException;

  public abstract void getAvisosSistema(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

  public abstract void getRelatorio(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

  public abstract void getRelatorioXLS(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

  /**
   * With no return value, a caller can learn the outcome only from the context contents or from
   * whether the call completes without an exception.
   */
  public abstract void isAlive(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

  /**
   * Declares no checked exception other than RemoteException, so any business failure here must
   * come back inside the context or as an unchecked exception.
   */
  public abstract void getSASCommStatus(ServiceContext paramServiceContext) throws RemoteException;

  public abstract void buildWpmSession(ServiceContext paramServiceContext) throws Exception, RemoteException;
}
