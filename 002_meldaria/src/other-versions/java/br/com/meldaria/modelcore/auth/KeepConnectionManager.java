/*
 * Manages tokens that let a client be logged in again from a request header alone. Each public
 * method looks up a KeepConnectionSP home, creates a bean, uses it, and removes it in a finally
 * block. createKeepConnection issues a token for a user, while destroyKeepConnection and
 * tryAutoLogin extract the token from a prefixed header. tryAutoLogin validates the token, opens a
 * front facade for the stored user name, copies device and app data onto its authentication info,
 * stores both in the HTTP session, refreshes the token and broadcasts a message.
 */
package br.com.meldaria.modelcore.auth;

import br.com.meldaria.agent.AgentToReceive;
import br.com.meldaria.modelcore.facades.KeepConnectionSP;
import br.com.meldaria.modelcore.facades.KeepConnectionSPBean;
import br.com.meldaria.modelcore.facades.KeepConnectionSPHome;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modelcore.facades.MGEFrontFacadeHome;
import br.com.meldaria.modelcore.oem.model.OEMResult;

import com.meldaria.util.ServiceLocator;
import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageBroadcaster;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class KeepConnectionManager {
	private static final String keepPrefix = OEMResult.g("");
	/**
	 * Read once when the class loads, so changing the system property later has no effect.
	 */
	private static final boolean mobileLoginEnabled = Boolean.parseBoolean(System.getProperty(AgentToReceive.g(""), OEMResult.g("")));

	public static String createKeepConnection(BigDecimal codUsuario, Map<String, String> info) throws Exception {
		KeepConnectionSP ksp = null;
		try {
			KeepConnectionSPHome spHome = (KeepConnectionSPHome) ServiceLocator.getHome(AgentToReceive.g(""), KeepConnectionSPHome.class);
			ksp = (KeepConnectionSP) spHome.create();
			return ksp.createKeepConnection(codUsuario, info);
		} finally {
			if (ksp != null)
				ksp.remove();
		}
	}

	public static void destroyKeepConnection(HttpServletRequest req) throws Exception {
		KeepConnectionSP ksp = null;
		try {
			KeepConnectionSPHome spHome = (KeepConnectionSPHome) ServiceLocator.getHome(OEMResult.g(""), KeepConnectionSPHome.class);
			ksp = (KeepConnectionSP) spHome.create();

			String keepID = getKeepConnectionId(req);
			// A request without a recognisable header has nothing to destroy, and the method
			// returns quietly.
			if (keepID != null)
				ksp.destroyKeepConnection(keepID);
		} finally {
			if (ksp != null)
				ksp.remove();
		}
	}

	private static String getKeepConnectionId(HttpServletRequest req) {
		String keep = req.getHeader(AgentToReceive.g(""));
		// The header must exist and start with the expected prefix, otherwise null is returned.
		// String.replace then removes every occurrence of the given literal, not only a leading
		// one.
		if ((keep != null) && (keep.startsWith(OEMResult.g("")))) {
			return keep.replace(AgentToReceive.g(""), "");
		}
		return null;
	}

	public static MGEFrontFacade tryAutoLogin(HttpServletRequest req) {
		KeepConnectionSP ksp = null;
		try {
			String keepID = getKeepConnectionId(req);
			if (keepID == null)
				return null;
			KeepConnectionSPHome spHome = (KeepConnectionSPHome) ServiceLocator.getHome(AgentToReceive.g(""), KeepConnectionSPHome.class);
			ksp = (KeepConnectionSP) spHome.create();
			KeepConnectionSPBean.KeepConnectionInfo info = ksp.validateKeepConnection(keepID);
			// A null result means the token was not accepted, and no login takes place.
			if (info == null)
				return null;

			String ip = req.getRemoteHost();
			String remoteIP = req.getRemoteAddr();

			MGEFrontFacadeHome facadeHome = (MGEFrontFacadeHome) ServiceLocator.getHome(OEMResult.g(""), MGEFrontFacadeHome.class);

			Map authInfo = new HashMap();
			authInfo.put(AgentToReceive.g(""), info.getKeepID());

			// Opens the facade under the user name stored with the token, passing the request's
			// remote host and address plus the token ID in authInfo.
			MGEFrontFacade facade = facadeHome.create(info.getNomeUsu(), null, ip, remoteIP, false, null, authInfo);

			facade.setUltimoAcesso(info.getNomeUsu());

			AuthenticationInfo authI = facade.getAuthenticationInfo();
			authI.setAparelho(info.getAparelho());
			authI.setAparelhoId(info.getAparelhoID());
			authI.setAppName(info.getAppName());
			authI.setIsAppMeldaria(OEMResult.g("").equals(info.getAps()));
			if (mobileLoginEnabled) {
				authI.setMobileLogin(true);
			}
			req.getSession().setAttribute(AgentToReceive.g(""), authI);
			req.getSession().setAttribute(OEMResult.g(""), facade);
			// The token is refreshed only after the session already holds the new login.
			ksp.updateKeepConnection(keepID);
			try {
				Map map = new HashMap();
				map.put(AgentToReceive.g(""), req);
				map.put(OEMResult.g(""), authI);
				MessageBroadcaster.getSingleton().sendMessage(new Message(AgentToReceive.g(""), OEMResult.g(""), map, null));
			} catch (Exception localException1) {
			}
			return facade;
		} catch (Exception e) {
			// Any other failure is printed and the method ends up returning null, so callers see a
			// failed auto-login rather than an exception. Session attributes set before the
			// failure remain in place.
			e.printStackTrace();
		} finally {
			if (ksp != null)
				try {
					ksp.remove();
				} catch (Exception localException2) {
				}
		}
		return null;
	}
}
