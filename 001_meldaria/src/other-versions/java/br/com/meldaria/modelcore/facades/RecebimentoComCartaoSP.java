/*
 * Remote EJB interface declaring thirteen operations. Every one takes the request ServiceContext
 * and returns void, so input is read from that context and output is written into it. Each
 * declares MGEModelException alongside the RemoteException that methods of an EJBObject interface
 * must declare.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface RecebimentoComCartaoSP extends EJBObject {
    public abstract void gerarNumeroIdentificacao(ServiceContext ctx) throws MGEModelException, RemoteException;

    /**
     * Receipt and cancellation each have a prepararX and a gerarX method. The interface itself
     * sets no call order between them; any order rests with the implementing bean.
     */
    public abstract void prepararRecebimento(ServiceContext ctx) throws MGEModelException, RemoteException;

    public abstract void gerarRecebimento(ServiceContext ctx) throws MGEModelException, RemoteException;

    public abstract void prepararCancelamento(ServiceContext ctx) throws MGEModelException, RemoteException;

    public abstract void gerarCancelamento(ServiceContext ctx) throws MGEModelException, RemoteException;

    public abstract void prepararCertificacao(ServiceContext ctx) throws MGEModelException, RemoteException;

    public abstract void getTransacoesPendentes(ServiceContext ctx) throws MGEModelException, RemoteException;

    public abstract void gerarAtualizarTransacaoPendente(ServiceContext ctx) throws MGEModelException, RemoteException;

    public abstract void cancelarTransacaoPendente(ServiceContext ctx) throws MGEModelException, RemoteException;

    public abstract void excluirTransacoesPendentes(ServiceContext ctx) throws MGEModelException, RemoteException;

    public abstract void reimprimirComprovante(ServiceContext ctx) throws MGEModelException, RemoteException;

    /**
     * This has the same signature as reimprimirComprovante. Which of the two a client calls is
     * decided by the caller, not by this interface.
     */
    public abstract void reimprimirComprovantePorGateway(ServiceContext ctx) throws MGEModelException, RemoteException;

    public abstract void carregarTipoTitulo(ServiceContext ctx) throws MGEModelException, RemoteException;
}
