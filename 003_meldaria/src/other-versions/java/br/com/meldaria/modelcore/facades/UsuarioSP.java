/*
 * Remote business interface, created through UsuarioSPHome, with fifteen void operations. Each one
 * takes one ServiceContext that carries both the request and any reply, and each can fail with
 * MGEModelException or RemoteException. Nothing in the interface orders the calls or ties them to
 * shared state.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface UsuarioSP extends EJBObject
{
  /**
   * Any credentials travel inside the ServiceContext, since the method has no other parameter.
   */
  public abstract void alterarSenha(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void copiarConfiguracoes(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void restaurarCopiaConfiguracao(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void getUsuarios(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void getUsuariosByFilter(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void sincronizarAgenda(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void getUsuariosPorGrupo(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void getInformacoesUsuarioLogado(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  /**
   * Void like the rest, so a pass or fail verdict has to be signalled through the context or by
   * throwing MGEModelException.
   */
  public abstract void validarSenhaGerente(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void removeBloqueiosAcesso(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void parceiroEstaMarcadoComoUsuario(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void copiarLimiteDeLiberacao(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  /**
   * Phrased as a question yet returns void; the answer reaches the caller only through the
   * ServiceContext or as an exception.
   */
  public abstract void usuarioLogadoPodeExportarPDF(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void copiarRelacionamentosUsuario(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void getUltModificacaoAgenda(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
}
