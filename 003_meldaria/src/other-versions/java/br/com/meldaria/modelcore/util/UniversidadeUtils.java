/*
 * Blocks a value object flagged MATRMODELO = "1" unless the current user holds the "MATRMODELO"
 * authorization on the session's resource; otherwise it throws IllegalArgumentException with the
 * caller's message.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;

import com.meldaria.util.StringUtils;

public class UniversidadeUtils {
	
	public static void checaMatrModelo(String msg, DynamicVO vo) throws Exception {
		AuthenticationInfo auth = AuthenticationInfo.getCurrent();
		boolean temAcesso = false;
		// With no logged-in user or no resourceID in the session, access counts as denied, so a
		// flagged record fails.
		if (auth != null) {
			String resourceID = JapeSession.getPropertyAsString("resourceID");
			if (resourceID != null) {
				MGEAuthorizationManager.MGEResourceAuthorization acesso = MGEAuthorizationManager.getMGEResourceAuthorization(resourceID, auth.getUserID());
				temAcesso = acesso.hasAuthorization("MATRMODELO");
			}
		}
		if ("1".equals(StringUtils.getEmptyAsNull(vo.asString("MATRMODELO"))) && !temAcesso) {
			throw new IllegalArgumentException(msg);
		}
	}


}
