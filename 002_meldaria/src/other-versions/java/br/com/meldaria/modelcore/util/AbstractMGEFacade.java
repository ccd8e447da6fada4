/*
 * Base for session beans that work with the entity facades on behalf of one authenticated user.
 * initialize stores the authentication and fetches both facades, setupContext loads the user's
 * record and publishes session properties for the entity layer, and two helpers turn a throwable
 * into a model or creation exception. Subclasses must call initialize before setupContext or
 * getUsuarioVO, and must assign ctx before the rollback helper is used.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public abstract class AbstractMGEFacade implements SessionBean {
	protected AuthenticationInfo authInfo;

	protected EntityFacade coreEntityFacade;

	protected EntityFacade dwfEntityFacade;

	protected SessionContext ctx;

	/**
	 * Must run first: getUsuarioVO and setupContext read authInfo, and a null authInfo makes them
	 * throw.
	 */
	protected final void initialize(AuthenticationInfo authInfo) {
		this.authInfo = authInfo;

		dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		coreEntityFacade = EntityFacadeFactory.getCoreFacade();
	}

	/**
	 * Loads the Usuario entity whose primary key is the authenticated user id and exposes it
	 * through the UsuarioVO interface.
	 */
	protected UsuarioVO getUsuarioVO() throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = (DynamicVO) dwfFacade.findEntityByPrimaryKey("Usuario", new Object[] { authInfo.getUserID() }).getValueObject();

		return (UsuarioVO) vo.wrapInterface(UsuarioVO.class);
	}

	/**
	 * Publishes the user id, the user's company, the current timestamp, today's date, the user
	 * record, the authentication, the model session and a new authorization manager as
	 * JapeSessionContext properties.
	 */
	protected void setupContext() throws Exception {
		UsuarioVO usuVO = getUsuarioVO();

		JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
		JapeSessionContext.putProperty("emp_usu_logado", usuVO.getCODEMP());
		JapeSessionContext.putProperty("dh_atual", new Timestamp(System.currentTimeMillis()));
		JapeSessionContext.putProperty("d_atual", new Timestamp(TimeUtils.getToday()));
		JapeSessionContext.putProperty("usuarioVO", usuVO);
		JapeSessionContext.putProperty("authInfo", authInfo);
		JapeSessionContext.putProperty("modelSession", ModelSessionManager.getSingleton().getSession(authInfo.getAuthenticationID()));
		JapeSessionContext.putProperty("authorizationManager", new MGEAuthorizationManager());
	}

	/**
	 * Marks the container transaction rollback-only before throwing, so the work done so far is
	 * not committed.
	 */
	protected void throwMGEModelExceptionRollingBack(Throwable e) throws MGEModelException {
		ctx.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	protected void throwCreationException(Throwable e) throws CreateException {
		// Registers a new CreateException under code "CORE_E05004" at ERROR level and keeps the
		// original throwable as its cause.
		CreateException error = (CreateException) SKError.registry(TSLevel.ERROR, "CORE_E05004", new CreateException());
		error.initCause(e);
		throw error;
	}
}
