/*
 * Remote EJB contract for Pix TEF receipts with four void operations fed only by the caller's
 * ServiceContext; RecebimentoPixTEFSPBean supplies them by delegating to RecebimentoPixTEFHelper.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RecebimentoPixTEFSP extends EJBObject {

    public void gerarNumeroIdentificacao(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void registrarRecebimento(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void prepararEstorno(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void registrarEstorno(ServiceContext ctx) throws MGEModelException, RemoteException;
}
