/*
 * Declares the remote EJB component interface through which clients call the session bean's
 * operations. Every method takes the request's ServiceContext and returns void, so any result has
 * to come back through that context. Application errors arrive as MGEModelException and transport
 * errors as RemoteException. The set of methods here must stay in step with the bean class that
 * implements them.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface BaixaFinanceiroSP extends EJBObject {
    void getParameterImpressao(ServiceContext ctx) throws MGEModelException, RemoteException;

    void baixarTitulo(ServiceContext ctx) throws MGEModelException, RemoteException;

    void estornarTitulo(ServiceContext ctx) throws MGEModelException, RemoteException;

    void estornarMultiplosTitulos(ServiceContext ctx) throws MGEModelException, RemoteException;

    void montaDadosBaixa(ServiceContext ctx) throws MGEModelException, RemoteException;

    void recalculaValores(ServiceContext ctx) throws MGEModelException, RemoteException;

    void informarCMC7ParaTipoTitulo(ServiceContext ctx) throws MGEModelException, RemoteException;

    void getDetalhesOutrosImpostosMensais(ServiceContext ctx) throws MGEModelException, RemoteException;

    void recalculaOutrosImpostos(ServiceContext ctx) throws MGEModelException, RemoteException;

    void recalcularOutrosImpostosVlrMinimo(ServiceContext ctx) throws MGEModelException, RemoteException;

    void recalcularJurosMultaDoValorPendente(ServiceContext ctx) throws MGEModelException, RemoteException;

    /**
     * This is the only method that declares plain Exception, so callers must handle any checked
     * exception, not just MGEModelException.
     */
    public void gerarCredenciaisItau(ServiceContext ctx) throws Exception, RemoteException;

    public void imprimirPix(ServiceContext ctx) throws MGEModelException, RemoteException;


    public void registrarCobrancaPix(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void recuperarCobrancaComOutraConta(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void gerarCobrancaComOutraConta(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void consultaTransacaoPix(ServiceContext ctx) throws MGEModelException, RemoteException;

}
