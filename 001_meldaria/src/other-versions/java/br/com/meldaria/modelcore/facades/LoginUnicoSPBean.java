/*
 * getAccessToken gets a token from LoginUnicoHelper and returns it as the JSON object
 * {"access_token": token} through ctx.setJsonResponse. Any failure is rethrown through
 * MGEModelException.throwMe, so callers see only that exception type path.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.labs.loginunico.LoginUnicoHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;

import javax.ejb.SessionBean;

public class LoginUnicoSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	public void getAccessToken(ServiceContext ctx) throws Exception {

		try {
			String accessToken = LoginUnicoHelper.getAccessToken();
			
			JsonObject token = new JsonObject();
			token.addProperty("access_token", accessToken);
			
			ctx.setJsonResponse(token);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

}
