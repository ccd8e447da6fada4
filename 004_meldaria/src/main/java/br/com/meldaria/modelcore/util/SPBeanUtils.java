package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

import javax.ejb.SessionContext;

/**
 * Rotinas comuns aos service providers que n&atilde;o estendem BaseSPBean.
 */
public class SPBeanUtils {

	/**
	 * Coloca no JapeSessionContext o usu&aacute;rio logado, a empresa desse usu&aacute;rio, a data e
	 * hora atuais, a data de hoje, o VO do usu&aacute;rio, a autentica&ccedil;&atilde;o e a sess&atilde;o
	 * do modelo. Chamado depois de abrir a sess&atilde;o e antes de usar o contexto.
	 */
	public static void setupContext(ServiceContext ctx) throws Exception {
		AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();

		UsuarioVO usuVO = (UsuarioVO) ((DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[] { authInfo.getUserID() })).wrapInterface(UsuarioVO.class);

		JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
		JapeSessionContext.putProperty("emp_usu_logado", usuVO.getCODEMP());
		JapeSessionContext.putProperty("dh_atual", new Timestamp(System.currentTimeMillis()));
		JapeSessionContext.putProperty("d_atual", new Timestamp(TimeUtils.getToday()));
		JapeSessionContext.putProperty("usuarioVO", usuVO);
		JapeSessionContext.putProperty("authInfo", authInfo);
		JapeSessionContext.putProperty("modelSession", ModelSessionManager.getSingleton().getSession(authInfo.getAuthenticationID()));
	}

	/**
	 * Marca a transa&ccedil;&atilde;o do container para rollback, quando h&aacute; contexto, e lan&ccedil;a
	 * a falha como MGEModelException.
	 */
	public static void throwExceptionRollingBack(Throwable e, SessionContext context) throws MGEModelException {
		if (context != null) {
			context.setRollbackOnly();
		}
		MGEModelException.throwMe(e);
	}
}
