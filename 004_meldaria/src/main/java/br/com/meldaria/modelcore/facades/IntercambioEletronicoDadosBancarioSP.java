/*
 * Declares the remote EJB business interface for eleven operations that look like electronic bank
 * data interchange: reading return files, generating remittance files, and reading filters,
 * layouts and settings. Each operation takes only a ServiceContext, returns void, and declares
 * MGEModelException and RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Extending EJBObject makes this a remote component interface, so callers reach it through the EJB
 * container and every method must declare RemoteException.
 */
public abstract interface IntercambioEletronicoDadosBancarioSP extends EJBObject
{
  public abstract void processarArquivoRetorno(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void getFileHistoricoRemessa(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void getCamposFiltro(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void getFiltroAcessoUsuarioLogado(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void getUtilizaCorrespondenteBancario(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void gerarArquivoRemessa(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void copiarItensLayout(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void getConfiguracoesDoLayoutRemessa(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
	
  public abstract void getConfig(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void executarAgendamentoRemessa(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void getVariaveisNomeArquivo(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
}
