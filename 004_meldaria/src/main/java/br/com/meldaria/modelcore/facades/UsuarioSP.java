/*
 * Remote EJB interface listing user-related operations that clients call through the container.
 * Every operation takes a single ServiceContext and returns void. A caller therefore sees the
 * outcome only through that context, through side effects, or through a thrown MGEModelException
 * or RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Extending EJBObject makes this the remote view that the container implements and hands to
 * clients. The abstract modifiers on the interface and its methods are implicit in Java and change
 * nothing.
 */
public abstract interface UsuarioSP extends EJBObject {
	/**
	 * The EJB specification requires remote interface methods to declare RemoteException, which is
	 * why every method here does. The bean class is expected to provide a matching public method
	 * that takes a ServiceContext.
	 */
	public abstract void alterarSenha(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public abstract void copiarConfiguracoes(ServiceContext paramServiceContext) throws MGEModelException,
					RemoteException;

	public abstract void copiarConfiguracoesWms(ServiceContext paramServiceContext) throws MGEModelException,
					RemoteException;

	public abstract void restaurarCopiaConfiguracao(ServiceContext paramServiceContext) throws MGEModelException,
					RemoteException;

	public abstract void getUsuarios(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public abstract void getUsuariosByFilter(ServiceContext paramServiceContext) throws MGEModelException,
					RemoteException;

	public abstract void sincronizarAgenda(ServiceContext paramServiceContext) throws MGEModelException,
					RemoteException;

	public abstract void getUsuariosPorGrupo(ServiceContext paramServiceContext) throws MGEModelException,
					RemoteException;

	public abstract void getInformacoesUsuarioLogado(ServiceContext paramServiceContext) throws MGEModelException,
					RemoteException;

	public abstract void validarSenhaGerente(ServiceContext paramServiceContext) throws MGEModelException,
					RemoteException;

	public abstract void removeBloqueiosAcesso(ServiceContext paramServiceContext) throws MGEModelException,
					RemoteException;

	public abstract void parceiroEstaMarcadoComoUsuario(ServiceContext paramServiceContext) throws MGEModelException,
					RemoteException;

	public abstract void copiarLimiteDeLiberacao(ServiceContext paramServiceContext) throws MGEModelException,
					RemoteException;

	public abstract void usuarioLogadoPodeExportarPDF(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void copiarRelacionamentosUsuario(ServiceContext paramServiceContext) throws MGEModelException,
					RemoteException;

	public abstract void getUltModificacaoAgenda(ServiceContext paramServiceContext) throws MGEModelException,
					RemoteException;
	public abstract void getUserCredentialEvo(ServiceContext paramServiceContext) throws MGEModelException,
	RemoteException;
	public abstract void setUserCredentialEvo(ServiceContext paramServiceContext) throws MGEModelException,
	RemoteException;
	public abstract void getUniversidadeIds(ServiceContext paramServiceContext) throws MGEModelException,
					RemoteException;

	public abstract void getUniversidadeAccountIds(ServiceContext paramServiceContext) throws MGEModelException,
					RemoteException;
	
	public abstract void getPerfis(ServiceContext paramServiceContext) throws MGEModelException,
	RemoteException;
	
	public abstract void gerarTokenWms(ServiceContext paramServiceContext) throws MGEModelException,
	RemoteException;
}
