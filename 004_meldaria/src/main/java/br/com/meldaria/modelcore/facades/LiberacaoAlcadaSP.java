/*
 * Remote EJB interface for approval-limit release operations. Each method takes only a
 * ServiceContext, returns nothing, and can fail with MGEModelException or RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

/**
 * Remote interface for LiberacaoAlcada.
 */
public interface LiberacaoAlcadaSP extends EJBObject
{
    public void getLiberacoesPendentes(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

    public void editarLiberacoes(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

    public void notificarLiberadores(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

    public void liberarEvento(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
    
    public void excluiLiberacoes(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
    
    public void liberarEventoNotas(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
}
