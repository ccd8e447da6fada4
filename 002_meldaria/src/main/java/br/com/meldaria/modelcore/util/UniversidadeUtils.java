/*
 * Rejects a VO whose MATRMODELO is "1" unless the current user holds the MATRMODELO authorization
 * on the session's resourceID.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

/**
* Classe com métodos utilitários para verificar se o usuario possui acesso a certos recursos
*/
public class UniversidadeUtils {

	/**
	 * When there is no authenticated user or no resourceID, temAcesso stays false, so flagged VOs
	 * are rejected; VOs that are not flagged pass in every case.
	 */
	public static void checaMatrModelo(String msg, DynamicVO vo) throws Exception {
		AuthenticationInfo auth = AuthenticationInfo.getCurrent();
		boolean temAcesso = false;
		if (auth != null) {
			String resourceID = JapeSession.getPropertyAsString("resourceID");
			if (resourceID != null) {
				MGEAuthorizationManager.MGEResourceAuthorization acesso = MGEAuthorizationManager.getMGEResourceAuthorization(resourceID,auth.getUserID());
				temAcesso = acesso.hasAuthorization("MATRMODELO");
			}
		}
		if ("1".equals(StringUtils.getEmptyAsNull(vo.asString("MATRMODELO"))) && !temAcesso) {
			// Registers the error under its code at ERROR level, then throws the exception that
			// the registry call returns.
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E04522", new IllegalArgumentException(msg));
		}
	}

}
