/*
 * Declares a remote EJB interface whose operations all share one shape: each takes a single
 * ServiceContext and returns void. The context is therefore the only argument a caller supplies.
 * The interface fixes no call order between operations. Because it extends EJBObject, clients
 * reach it through the container, and every method declares RemoteException so that a failed
 * remote call surfaces as a checked exception.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface VisualizadorRelatoriosSP extends EJBObject
{
  public abstract void getAgendamentos(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public abstract void getRelatoriosDisponiveisPorInstancia(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public abstract void getDestinatarios(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public abstract void getDestinatariosDefinidos(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  /**
   * With testarLogin, this is one of just two methods here that declare only RemoteException, so a
   * caller has no MGEModelException to handle for it.
   */
  public abstract void getDthoraServidor(ServiceContext ctx)
    throws RemoteException;

  /**
   * This method, getRelatoriosPorResourceID and exportarMetadados declare the general checked
   * Exception. Callers must therefore catch or propagate any checked exception, not just
   * MGEModelException.
   */
  public abstract void getRelatoriosPorEntidade(ServiceContext ctx)
    throws Exception, RemoteException;

  public abstract void getRelatoriosPorResourceID(ServiceContext ctx)
    throws Exception, RemoteException;

  public abstract void removerAgendamento(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public abstract void clonarAgendamento(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public abstract void executarAgendamentoManual(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public abstract void requisitarParametros(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public abstract void salvarAgendamento(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public abstract void exportPdfToDB(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public abstract void visualizarArquivo(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public abstract void visualizarRelatorio(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public abstract void getLocalizacaoRelatorio(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public abstract void resolverConsulta(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  /**
   * Like getDthoraServidor, this declares only RemoteException, so a remote-call failure is the
   * one checked exception a caller sees.
   */
  public abstract void testarLogin(ServiceContext ctx)
    throws RemoteException;

  public abstract void getReportFiles(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public abstract void atualizarArquivos(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public abstract void checkIfReportIsProtected(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public abstract void exportarMetadados(ServiceContext ctx)
    throws Exception, RemoteException;

  public abstract void checkIfSomeReportIsProtected(ServiceContext ctx)
    throws MGEModelException, RemoteException;
}
