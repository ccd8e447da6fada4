/*
 * Remote business interface of a session bean with 26 operations. Every one takes only a
 * ServiceContext, returns nothing and declares MGEModelException and RemoteException. Whatever a
 * caller sends or gets back therefore has to travel inside that context or happen as a side
 * effect. Each call is a separate remote round trip.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface PortalRhSP
  extends EJBObject
{
  /**
   * The signature carries no credentials or token of its own. Anything the login needs, and any
   * session it sets up, can only be conveyed through the context. The interface does not make
   * later calls depend on this one having run first.
   */
  public abstract void loginPortalRh(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void alterarSenhaPortal(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  /**
   * Has exactly the same signature as alterarSenhaPortal, so the compiler cannot catch a call to
   * the wrong one; only the method name selects the behaviour.
   */
  public abstract void recuperarSenha(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void carregarEmpresas(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void getMensagens(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  /**
   * Takes no message argument, so whichever message is being confirmed must be identified inside
   * the context.
   */
  public abstract void confirmaLeituraMensagem(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void verificaNovasMensagens(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void getAcumulado(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void getAuthenticationLink(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  /**
   * getHolerites and the Hollerit operations below all take the same lone context, so a caller
   * chooses among them only by method name, never by a flag or an extra argument.
   */
  public abstract void getHolerites(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void getTipoSindicato(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void getExtratoPontoBCOHoras(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void getExtratoPontoFolha(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void getDiaApuraPonto(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void getEventosExtrato(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void getEventosHolerite(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void visualizaHollerit(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void impressaoHollerit(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void imprimirExtratoPonto(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void enviaEmailHollerit(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void enviarEmailExtratoPonto(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void atualizaDatas(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  /**
   * confirmarSolicitacaoFerias and the three ferias operations after it share one signature, and
   * the interface enforces no ordering among them.
   */
  public abstract void confirmarSolicitacaoFerias(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void getSolicitacaoFerias(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void solicFeriasPendOrAprov(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void getInfoFerias(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
}
