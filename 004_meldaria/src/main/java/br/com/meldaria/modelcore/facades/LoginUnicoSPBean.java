/*
 * Service that answers with a JSON object holding one access_token property. The token comes from
 * the user's account when the account is enabled, and from LoginUnicoHelper otherwise. Any
 * exception is rethrown through MGEModelException.throwMe.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.evo.account.AccountHelper;
import br.com.meldaria.modelcore.evo.account.AccountInfo;
import br.com.meldaria.modelcore.labs.loginunico.LoginUnicoHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;

import javax.ejb.SessionBean;

public class LoginUnicoSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	public void getAccessToken(final ServiceContext ctx) throws Exception {
		try {
			AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();

			String accessToken = "";

			if (AccountHelper.isAccountEnabled(auth)) {
				AccountInfo accInfo = AccountHelper.getAccountInfo(auth.getUserID());
				// Yields null when the account has no token. Gson's addProperty then stores a JSON
				// null for access_token.
				accessToken = accInfo.getAccountTokenAsString() != null
						? accInfo.getAccountTokenAsString()
						: null;
			} else {
				accessToken = LoginUnicoHelper.getAccessToken();
			}
			JsonObject token = new JsonObject();
			token.addProperty("access_token", accessToken);

			ctx.setJsonResponse(token);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}
}
