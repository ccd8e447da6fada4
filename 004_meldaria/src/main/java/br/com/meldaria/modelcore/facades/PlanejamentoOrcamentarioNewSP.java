/*
 * Declares the remote EJB interface for budget planning. Its methods match the public operations
 * of PlanejamentoOrcamentarioNewSPBean: screen and column configuration, loading and saving rows,
 * release or rejection, target generation, scenarios, and spreadsheet import and export. Every
 * operation takes a ServiceContext and returns void, reading its JSON request and writing any JSON
 * response through that context.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Extending EJBObject makes this the remote view, which is why every method also declares
 * RemoteException.
 */
public abstract interface PlanejamentoOrcamentarioNewSP extends EJBObject
{
  public abstract void carregarConfiguracoesTela(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void carregarPlanejamento(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void saveRow(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void liberarReprovar(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void importarPlanejamentoAnterior(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void gerarMetas(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void descartarAlteracoes(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void limparPlanejamento(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void carregarConfigColumns(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void salvarCenario(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void aplicarCenario(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void resgatarCenario(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void isSemanalOrDiaria(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void atualizaColumnsDefs(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void buscarCamposSignificativos(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void importarPlanilhaOrcamentaria(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  /**
   * Unlike the other operations, this one declares plain Exception, matching the bean method,
   * which has no catch block and lets checked failures reach the caller without wrapping them in
   * MGEModelException.
   */
  public abstract void exportarPlanilhaOrcamentaria(ServiceContext ctx)
    throws Exception, RemoteException;
  
  public abstract void buscarConfiguracoes(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void incluirDadosImportacaoPlanilhaOrcamentaria(ServiceContext ctx)
    throws MGEModelException, RemoteException;
}
