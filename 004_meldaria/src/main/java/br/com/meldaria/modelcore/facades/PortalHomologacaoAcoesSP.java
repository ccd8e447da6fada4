/*
 * Declares the remote EJB interface for homologation actions. The operations cover a value lookup
 * for budget calculation, returning an item to maintenance, approving a correction, and starting
 * analysis, homologating or denying homologation, each for single items and for packages. All
 * methods take a ServiceContext, return void and declare plain Exception, so implementations can
 * let checked failures through unwrapped.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface PortalHomologacaoAcoesSP extends EJBObject
{
  public abstract void getValorParaCalculoOrcamento(ServiceContext ctx)
    throws Exception, RemoteException;
  
  public abstract void retornarParaManutencao(ServiceContext ctx)
    throws Exception, RemoteException;
  
  public abstract void aprovaCorrecao(ServiceContext ctx)
    throws Exception, RemoteException;
  
  public abstract void homologar(ServiceContext ctx)
    throws Exception, RemoteException;
  
  public abstract void negarHomologacao(ServiceContext ctx)
    throws Exception, RemoteException;
  
  public abstract void homologarPacote(ServiceContext ctx)
    throws Exception, RemoteException;
  
  public abstract void negarHomologacaoPacote(ServiceContext ctx)
    throws Exception, RemoteException;
  
  public abstract void iniciarAnalise(ServiceContext ctx)
    throws Exception, RemoteException;
  
  public abstract void iniciarAnalisePacote(ServiceContext ctx)
    throws Exception, RemoteException;
}
