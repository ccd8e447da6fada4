package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Classe abstrata para administrar o contexto nas chamadas remotas.
 */
public abstract class AbstractMGEFacade implements SessionBean {
	protected AuthenticationInfo authInfo;
	protected EntityFacade coreEntityFacade;
	protected EntityFacade dwfEntityFacade;

	protected SessionContext ctx;

	/**
	 * Inicializa as fachadas de core e datawarehouse.
	 * 
	 * @param authInfo Informacao de autenticacao.
	 */
	protected final void initialize(AuthenticationInfo authInfo) {
		// Must run before getUsuarioVO or setupContext, which both read authInfo and the facades.
		this.authInfo = authInfo;

		// Obtem acesso unificado as fachadas
		this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		this.coreEntityFacade = EntityFacadeFactory.getCoreFacade();
	}// initialize

	/**
	 * Obtem um objeto montado de acordo com as informacoes de usuario logado.
	 */
	protected UsuarioVO getUsuarioVO() throws Exception {
		// The lookup key is the logged-in user's ID from authInfo.
		DynamicVO vo = (DynamicVO) EntityFacadeFactory.getDWFFacade()
				.findEntityByPrimaryKey("Usuario", new Object[] { authInfo.getUserID() }).getValueObject();
		return (UsuarioVO) vo.wrapInterface(UsuarioVO.class);
	}// getUsuarioVO

	/**
	 * Estabelece no contexto de execucao (atual) dados relativos ao usuario.
	 * 
	 * @throws Exception Caso ocorra falha ao montar o contexto.
	 */
	protected void setupContext() throws Exception {
		// The user is loaded first, so if it fails no context property has been set yet.
		UsuarioVO usuVO = getUsuarioVO();
		// codigo do usuario logado
		JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
		// codigo da empresa do usuario logado
		JapeSessionContext.putProperty("emp_usu_logado", usuVO.getCODEMP());
		// data e hora atuais
		JapeSessionContext.putProperty("dh_atual", new Timestamp(System.currentTimeMillis()));
		// data atual
		JapeSessionContext.putProperty("d_atual", new Timestamp(TimeUtils.getToday()));

		// adiciona informacoes do usuario
		JapeSessionContext.putProperty("usuarioVO", usuVO);
		// adiciona informacoes da autenticacao
		JapeSessionContext.putProperty("authInfo", authInfo);
		// adiciona a sessao atual
		JapeSessionContext.putProperty("modelSession",
				ModelSessionManager.getSingleton().getSession(authInfo.getAuthenticationID()));
		// Adiciona o authorizationManager ao contexto.
		JapeSessionContext.putProperty("authorizationManager", new MGEAuthorizationManager());
	}// setupContext

	/**
	 * Lanca uma excecao do tipo MGEModelException, efetuando rollback do contexto
	 * atual
	 * 
	 * @param e Excecao a ser encapsulada pela MGEModelException.
	 * @throws MGEModelException Encapsula a falha recebida.
	 */
	protected void throwMGEModelExceptionRollingBack(Throwable e) throws MGEModelException {
		// The transaction is marked for rollback before the exception is raised, which requires
		// ctx to be set.
		this.ctx.setRollbackOnly();
		MGEModelException.throwMe(e);
	}// throwMGEModelExceptionRollingBack

	/**
	 * Lanca uma exceção do tipo CreateException, utilizada nos metodos de criacao
	 * dos Beans.
	 * 
	 * @param exception Excecao a ser encapsulada pela CreateException.
	 * @throws CreateException Sempre, tendo a excecao recebida como causa.
	 */
	protected void throwCreationException(Throwable exception) throws CreateException {
		// CreateException offers no constructor that takes a cause, so the cause is attached
		// through initCause.
		CreateException error = new CreateException();
		error.initCause(exception);
		throw error;
	}// throwCreationException
}
