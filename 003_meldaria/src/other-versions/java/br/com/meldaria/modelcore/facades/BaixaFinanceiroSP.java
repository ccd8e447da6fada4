/*
 * Remote EJB interface of eight void operations that each take only a ServiceContext, so the
 * parameters and any computed values travel through it. Errors surface as MGEModelException or
 * RemoteException. A client gets the proxy from BaixaFinanceiroSPHome.create(), and these
 * signatures fix no call order.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface BaixaFinanceiroSP extends EJBObject {

    public void getParameterImpressao(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void baixarTitulo(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void estornarTitulo(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void montaDadosBaixa(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void recalculaValores(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void informarCMC7ParaTipoTitulo(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void getDetalhesOutrosImpostosMensais(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void recalculaOutrosImpostos(ServiceContext ctx) throws MGEModelException, RemoteException;
}
