/*
 * Remote business interface of a session service, extending EJBObject so clients call it through
 * the stub returned by its home. Every operation takes a ServiceContext and returns void, so
 * results can only travel back through that context argument or as an exception. Each method
 * declares RemoteException, which EJB remote calls require, and most also declare
 * MGEModelException or the broader Exception.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Interface para definicao dos metodos de utilidades gerais de uso cotidiano
 */

public interface SystemUtilSP extends EJBObject {

	public void persistirAnexoSessao(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	/**
	 * Like every method here that declares Exception, this forces callers to catch the general
	 * checked Exception and not just MGEModelException.
	 */
	public void testFTP(ServiceContext ctx) throws Exception, java.rmi.RemoteException;

	public void getDeepCopyMetadata(ServiceContext ctx) throws Exception, java.rmi.RemoteException;

	/**
	 * Declares only MGEModelException besides RemoteException, so callers handling business errors
	 * need to catch just that type.
	 */
	public void getOpcoesCampo(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void getAcessosCadastroUsuario(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void loadDynamicToolTip(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void getConf(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void getAlertasConfirmados(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void confirmarAlerta(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void loadEntityListDescriptions(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void getConfigFromEntityList(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void getConfParameter(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void getCurrentDate(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void getVendedorLogado(ServiceContext ctx) throws Exception, java.rmi.RemoteException;

	public void getFuncionarioLogado(ServiceContext ctx) throws Exception, java.rmi.RemoteException;

	public void getInstanceDescription(ServiceContext ctx) throws Exception, java.rmi.RemoteException;

	public void getMGECoreParameter(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void getMGECoreParameterFromUserLog(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void getMGECoreParameters(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void getMascara(ServiceContext ctx) throws Exception, java.rmi.RemoteException;

	public void getParameter(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void getParametersFromUserLoged(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void getParameterFromUserLoged(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void getParameters(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void getSessionInfo(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void getXMLThemes(ServiceContext ctx) throws Exception, java.rmi.RemoteException;

	/**
	 * invalidarCache and the save and remove operations below declare Exception, so
	 * implementations may let any checked exception reach the caller.
	 */
	public void invalidarCache(ServiceContext ctx) throws Exception, java.rmi.RemoteException;

	public void saveConf(ServiceContext ctx) throws Exception, java.rmi.RemoteException;

	public void saveConfParameter(ServiceContext ctx) throws Exception, java.rmi.RemoteException;

	public void saveMGECoreParameterFromUserLog(ServiceContext ctx) throws Exception, java.rmi.RemoteException;

	public void saveMGECoreParameters(ServiceContext ctx) throws Exception, java.rmi.RemoteException;

	public void removeConf(ServiceContext ctx) throws Exception, java.rmi.RemoteException;

	public void validadorCpfCnpj(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void getControlesDoArquivo(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void saveControleArquivo(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void getCertAhExpirarSanNFe(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void testarConfiguracoes(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void persistirLogServicos(ServiceContext ctx) throws Exception, java.rmi.RemoteException;

	public void getAvisosSistema(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void getRelatorio(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void getRelatorioXLS(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	
	/**
	 * isAlive takes a ServiceContext like the rest, so even a liveness check goes through the same
	 * remote call path and can fail with MGEModelException.
	 */
	public void isAlive(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException; 
	
	/**
	 * The only operation declaring no checked exception besides RemoteException, so its
	 * implementation must handle any other checked failure itself.
	 */
	public void getSASCommStatus(ServiceContext ctx) throws java.rmi.RemoteException;
	
	public void getBDRegistroStatus(ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	
	/**
	 * Declares Exception and RemoteException; as with every method here, a new operation must also
	 * declare RemoteException to be valid on an EJBObject interface.
	 */
	public void buildWpmSession(ServiceContext ctx) throws Exception , java.rmi.RemoteException;

}
