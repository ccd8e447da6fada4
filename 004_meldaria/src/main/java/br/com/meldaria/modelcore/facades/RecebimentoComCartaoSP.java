/*
 * Remote EJB contract for RecebimentoComCartao operations. Every method takes the request's
 * ServiceContext and returns void, so inputs and results travel only through that context, and
 * each declares RemoteException as remote EJB methods must.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RecebimentoComCartaoSP extends EJBObject {

    public void gerarNumeroIdentificacao(ServiceContext ctx) throws MGEModelException, RemoteException;

    /**
     * The prepare and generate steps, such as prepararRecebimento and gerarRecebimento, or
     * prepararCancelamento and gerarCancelamento, are separate remote calls; the interface itself
     * enforces no order between them.
     */
    public void prepararRecebimento(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void gerarRecebimento(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void prepararCancelamento(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void gerarCancelamento(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void prepararCertificacao(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void getTransacoesPendentes(ServiceContext ctx) throws MGEModelException, RemoteException;

    /**
     * This method alone declares plain Exception, so callers must handle any checked exception,
     * not just MGEModelException.
     */
    public void marcarFinRecebimentoAdministrativo(ServiceContext ctx) throws Exception, RemoteException;

    public void gerarAtualizarTransacaoPendente(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void cancelarTransacaoPendente(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void excluirTransacoesPendentes(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void reimprimirComprovante(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void reimprimirComprovantePorGateway(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void carregarTipoTitulo(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void removerItemRecebimento(ServiceContext ctx) throws MGEModelException, RemoteException;
    
    
}
