/*
 * Manages persistent connections that let a client log in again by sending a bearer value in the
 * Authorization header. Each method looks up a new KeepConnectionSP session bean through
 * ServiceLocator, uses it, and removes it in a finally block. createKeepConnection returns the
 * identifier that the bean produces. destroyKeepConnection and tryAutoLogin read that identifier
 * back from the request header. tryAutoLogin validates it, opens an MGEFrontFacade for the stored
 * user, copies the device data onto its AuthenticationInfo, stores both in the HTTP session and
 * then refreshes the connection.
 */
package br.com.meldaria.modelcore.auth;

import br.com.meldaria.modelcore.facades.KeepConnectionSP;
import br.com.meldaria.modelcore.facades.KeepConnectionSPBean;
import br.com.meldaria.modelcore.facades.KeepConnectionSPHome;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modelcore.facades.MGEFrontFacadeHome;

import com.meldaria.util.ServiceLocator;

import java.math.BigDecimal;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class KeepConnectionManager {

	private final static String MGE_FRONT_FACADE_SESSION_KEY = "MGEFrontFacade";

	public static String createKeepConnection(BigDecimal codUsu, Map<String, String> mobileData) throws Exception {
		KeepConnectionSP keepConFacade = null;
		try {
			KeepConnectionSPHome keepConHome = (KeepConnectionSPHome) ServiceLocator.getHome(
					"mge/modelcore/ejb/session/KeepConnectionSP", KeepConnectionSPHome.class);
			keepConFacade = keepConHome.create();
			return keepConFacade.createKeepConnection(codUsu, mobileData);

		} finally {
			if (keepConFacade != null) {
				keepConFacade.remove();
			}
		}
	}

	/**
	 * Without a usable header, the bean is still created and removed but nothing is destroyed.
	 * Exceptions propagate to the caller.
	 */
	public static void destroyKeepConnection(HttpServletRequest request) throws Exception {
		KeepConnectionSP keepConFacade = null;
		try {
			KeepConnectionSPHome keepConHome = (KeepConnectionSPHome) ServiceLocator.getHome(
					"mge/modelcore/ejb/session/KeepConnectionSP", KeepConnectionSPHome.class);
			keepConFacade = keepConHome.create();
			String keepID = getKeepID(request);
			if (keepID != null) {
				keepConFacade.destroyKeepConnection(keepID);
			}
		} finally {
			if (keepConFacade != null) {
				keepConFacade.remove();
			}
		}
	}

	/**
	 * Example: "Bearer abc" gives "abc". The check accepts any value that starts with "Bearer", so
	 * "Bearerabc" passes and comes back unchanged, because it contains no "Bearer " to replace.
	 * replace removes every occurrence. A missing header gives null.
	 */
	private static String getKeepID(HttpServletRequest request) {
		String authorization = request.getHeader("Authorization");
		if (authorization != null && authorization.startsWith("Bearer")) {
			return authorization.replace("Bearer ", "");
		} else {
			return null;
		}
	}

	/**
	 * Returns null when there is no identifier, when validation returns null, or when any
	 * exception occurs; exceptions are printed and swallowed.
	 */
	public static MGEFrontFacade tryAutoLogin(HttpServletRequest request) {
		KeepConnectionSP keepConFacade = null;
		try {
			String keepID = getKeepID(request);
			if (keepID == null) {
				return null;
			}
			KeepConnectionSPHome home = (KeepConnectionSPHome) ServiceLocator
					.getHome("mge/modelcore/ejb/session/KeepConnectionSP", KeepConnectionSPHome.class);
			keepConFacade = home.create();

			KeepConnectionSPBean.KeepConnectionInfo keepInfo = keepConFacade.validateKeepConnection(keepID);

			if (keepInfo == null) {
				return null;
			}

			String hostName = request.getRemoteHost();
			String ip = request.getRemoteAddr();
			
			MGEFrontFacadeHome mgeHome = (MGEFrontFacadeHome) ServiceLocator
					.getHome("mge/modelcore/ejb/session/MGEFrontFacade", MGEFrontFacadeHome.class);
			MGEFrontFacade mgeFacade = mgeHome.create(keepInfo.getNomeUsu(), null, hostName, ip, false);
			mgeFacade.setUltimoAcesso(keepInfo.getNomeUsu());

			AuthenticationInfo auth = mgeFacade.getAuthenticationInfo();
			auth.setAparelho(keepInfo.getAparelho());
			auth.setAparelhoId(keepInfo.getAparelhoID());
			auth.setAppName(keepInfo.getAppName());

			// Later requests find the user and the facade under these two session keys.
			request.getSession().setAttribute("usuarioLogado", auth);
			request.getSession().setAttribute(MGE_FRONT_FACADE_SESSION_KEY, mgeFacade);

			// Runs only after the session is filled, so a failure in any earlier step leaves the
			// connection unrefreshed.
			keepConFacade.updateKeepConnection(keepID);
			return mgeFacade;
		} catch (Exception ignored) {
			ignored.printStackTrace();
			// Ao chegar aqui, a conexão persistente não deu certo: segue sem login automático
		} finally {
			if (keepConFacade != null) {
				// Failures in remove are swallowed, so they cannot replace the facade already
				// being returned.
				try {
					keepConFacade.remove();
				} catch (Exception e) {
					// Não faz nada
				}
			}
		}
		return null;
	}
}
