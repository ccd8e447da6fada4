/*
 * Declares the remote EJB interface for the user service bean, listing the operations a client can
 * call on it. Each method takes the request's ServiceContext and returns void, so any result
 * reaches the caller only through that context or through side effects. As the remote-interface
 * contract requires, every method declares RemoteException along with the application's
 * MGEModelException. This interface holds only the contract; the behaviour lives in the
 * implementing bean.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface UsuarioSP extends EJBObject {

	/**
	 * Remote callers must handle both exception types. RemoteException reports container or
	 * transport failure, and MGEModelException reports application errors.
	 */
	public abstract void alterarSenha(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void copiarConfiguracoes(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void copiarConfiguracoesWms(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void restaurarCopiaConfiguracao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void getUsuarios(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void getUsuariosByFilter(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void sincronizarAgenda(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void getUsuariosPorGrupo(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void getInformacoesUsuarioLogado(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void validarSenhaGerente(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void removeBloqueiosAcesso(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void parceiroEstaMarcadoComoUsuario(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void copiarLimiteDeLiberacao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void usuarioLogadoPodeExportarPDF(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void copiarRelacionamentosUsuario(ServiceContext ctx) throws MGEModelException, RemoteException;

      /**
       * These declarations follow the same ServiceContext-in, void-out contract as the methods
       * above.
       */
      public abstract void getUltModificacaoAgenda(ServiceContext ctx) throws MGEModelException, RemoteException;
      public abstract void getUserCredentialEvo(ServiceContext ctx) throws MGEModelException, RemoteException;
      public abstract void setUserCredentialEvo(ServiceContext ctx) throws MGEModelException, RemoteException;
      public abstract void getUniversidadeIds(ServiceContext ctx) throws MGEModelException, RemoteException;
      public abstract void getPerfis(ServiceContext ctx) throws MGEModelException, RemoteException;


}
