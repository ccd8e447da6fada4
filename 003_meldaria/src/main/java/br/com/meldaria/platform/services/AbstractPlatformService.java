package br.com.meldaria.platform.services;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.PlatformService;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;

/**
 * Base dos servi&ccedil;os da plataforma registrados no PlatformServiceFactory: cada servi&ccedil;o
 * recebe os argumentos por nome em set e faz o trabalho em execute.
 */
public abstract class AbstractPlatformService implements PlatformService {

	private AuthenticationInfo authAnterior;

	/**
	 * Runs the rest of the service as the given user: its AuthenticationInfo becomes the current
	 * one until unregistry, which brings back the one that was current before.
	 */
	protected void registry(BigDecimal codUsu) throws Exception {
		DynamicVO usuarioVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", codUsu);
		AuthenticationInfo auth = new AuthenticationInfo(usuarioVO.asString("NOMEUSU"), codUsu, usuarioVO.asBigDecimal("CODGRUPO"), Integer.valueOf(codUsu.intValue()));
		this.authAnterior = AuthenticationInfo.getCurrentOrNull();
		auth.makeCurrent();
	}

	protected void unregistry() {
		if (this.authAnterior != null) {
			this.authAnterior.makeCurrent();
			this.authAnterior = null;
		} else {
			AuthenticationInfo.unregistry();
		}
	}
}
