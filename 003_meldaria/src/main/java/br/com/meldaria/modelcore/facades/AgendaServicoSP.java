/*
 * Remote EJB component interface with eighteen operations. Each operation has the same shape: one
 * ServiceContext argument and a void return, so callers read any result back from the context. The
 * operations include lookups named get..., updates named salvar..., excluir... and marcar..., and
 * a final faturar call. Every method may throw MGEModelException or RemoteException. References
 * are created through AgendaServicoSPHome.create().
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface AgendaServicoSP
  extends EJBObject
{
  /**
   * The method names give no call order between these operations, and no shared state besides the
   * ServiceContext argument appears here.
   */
  public abstract void salvarAgendamento(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void getPeriodoInicialFinal(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void excluirAgendamento(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void inserirParceiro(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void getAgendamentos(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void getConfigAgenda(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void getComoConheceu(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void getModulosServico(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void getInfoCliente(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void getExecutantesHistorico(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void getItensHistorico(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void getClientesFaturar(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void getExecutantesFaturar(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void getServicosFaturar(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void marcarClientesComoAtendido(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void marcarAgendamentosComoAtendido(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void salvarHorarioServico(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void faturar(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
}
