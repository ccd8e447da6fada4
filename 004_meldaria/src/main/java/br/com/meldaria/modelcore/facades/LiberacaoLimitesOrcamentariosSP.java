/*
 * Remote EJB interface for budget-limit release operations, each taking only a ServiceContext and
 * returning nothing.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

/**
 * Remote interface for LiberacaoLimitesOrcamentarios.
 */
public interface LiberacaoLimitesOrcamentariosSP extends EJBObject
{

    /**
     * podeTransferir and getDetalhesFinanceiro declare plain Exception, so callers must handle any
     * checked exception, unlike the other five methods, which declare MGEModelException.
     */
    public void podeTransferir(ServiceContext ctx) throws java.lang.Exception,
	    java.rmi.RemoteException;

    public void getDetalhesFinanceiro(ServiceContext ctx) throws java.lang.Exception,
	    java.rmi.RemoteException;

    public void liberar(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

    public void negar(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

    public void confirmar(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

    public void exibirAcumulado(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

    public void atualizarRealizado(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
}
