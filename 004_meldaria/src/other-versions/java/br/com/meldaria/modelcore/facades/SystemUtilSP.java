/*
 * Remote EJB interface declaring a large set of utility service operations. Every method takes a
 * ServiceContext and returns void, so request data and any reply pass through that context.
 * Callers must handle RemoteException on all of them. The other checked exceptions differ per
 * method: some declare MGEModelException, some the broader Exception, and getSASCommStatus
 * declares none besides RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface SystemUtilSP extends EJBObject {

    /**
     * Callers must handle both MGEModelException and RemoteException here.
     */
    void persistirAnexoSessao(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    /**
     * Declaring Exception forces callers to catch any checked exception. RemoteException is a
     * subtype of Exception, so one catch of Exception covers both.
     */
    void testFTP(ServiceContext paramServiceContext) throws Exception, RemoteException;

    void getDeepCopyMetadata(ServiceContext paramServiceContext) throws Exception, RemoteException;

    void getOpcoesCampo(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void getAcessosCadastroUsuario(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void loadDynamicToolTip(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    /**
     * getConf declares only MGEModelException, while saveConf and removeConf below declare
     * Exception. Callers of the writes therefore need the broader catch.
     */
    void getConf(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void getAlertasConfirmados(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void confirmarAlerta(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void loadEntityListDescriptions(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void getConfigFromEntityList(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void getConfParameter(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void getCurrentDate(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void getVendedorLogado(ServiceContext paramServiceContext) throws Exception, RemoteException;

    void getFuncionarioLogado(ServiceContext paramServiceContext) throws Exception, RemoteException;

    void getInstanceDescription(ServiceContext paramServiceContext) throws Exception, RemoteException;

    /**
     * The singular, FromUserLog and plural variants all declare MGEModelException. Their save
     * counterparts below declare Exception.
     */
    void getMGECoreParameter(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void getMGECoreParameterFromUserLog(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void getMGECoreParameters(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void getMascara(ServiceContext paramServiceContext) throws Exception, RemoteException;

    /**
     * The getParameter family, including the user-logged variants, declares MGEModelException
     * uniformly.
     */
    void getParameter(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void getParametersFromUserLoged(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void getParameterFromUserLoged(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void getParameters(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void getSessionInfo(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void getXMLThemes(ServiceContext paramServiceContext) throws Exception, RemoteException;

    void invalidarCache(ServiceContext paramServiceContext) throws Exception, RemoteException;

    void saveConf(ServiceContext paramServiceContext) throws Exception, RemoteException;

    /**
     * Like the other save operations here, this one declares Exception rather than
     * MGEModelException.
     */
    void saveConfParameter(ServiceContext paramServiceContext) throws Exception, RemoteException;

    void saveMGECoreParameterFromUserLog(ServiceContext paramServiceContext) throws Exception, RemoteException;

    void saveMGECoreParameters(ServiceContext paramServiceContext) throws Exception, RemoteException;

    void removeConf(ServiceContext paramServiceContext) throws Exception, RemoteException;

    void validadorCpfCnpj(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void getControlesDoArquivo(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void saveControleArquivo(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void getCertAhExpirarSanNFe(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void testarConfiguracoes(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void persistirLogServicos(ServiceContext paramServiceContext) throws Exception, RemoteException;

    void getAvisosSistema(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void getRelatorio(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void getRelatorioXLS(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void isAlive(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    /**
     * Only RemoteException is declared. An implementation cannot throw checked model exceptions
     * from this method, so it must report failures through the context or as unchecked exceptions.
     */
    void getSASCommStatus(ServiceContext paramServiceContext) throws RemoteException;

    void getBDRegistroStatus(ServiceContext paramServiceContext) throws Exception, RemoteException;

    void buildWpmSession(ServiceContext paramServiceContext) throws Exception, RemoteException;

    /**
     * Declares the same exceptions as getCurrentDate above.
     */
    void getCurrentDBDate(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
}
