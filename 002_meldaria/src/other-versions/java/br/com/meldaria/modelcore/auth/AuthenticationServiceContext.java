/*
 * Installs and removes the per-thread context that an authenticated call runs under. setup binds
 * the given authentication info to the thread, wraps it in a new service context that is made
 * current and passed to SPBeanUtils, and opens a JAPE session for the duration if none is open.
 * clear unregisters the service context and the authentication binding, then resets the JAPE
 * session context. The class also carries a caller-keyed string decoder that matches the one in
 * AuthenticationException apart from its constants.
 */
package br.com.meldaria.modelcore.auth;

import br.com.meldaria.agent.BaseAgentClassLoader;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

public class AuthenticationServiceContext {

	// Decodes a string using a key built from the caller's class and method name.
	public static String decode(String encoded) {
		StackTraceElement[] stackTraceArray = new CloneNotSupportedException().getStackTrace();
		String k = new StringBuffer(stackTraceArray[1].getClassName()).append(stackTraceArray[1].getMethodName()).toString();
		int spos = k.length() - 1;
		int mask = 0x1E;
		int len = encoded.length();
		char[] chars = new char[len];
		int m1 = 0x24;
		int m2 = 0x3E;
		for (int i = spos, j = len - 1; j >= 0; j--) {
			chars[j] = (char) (m2 ^ (encoded.charAt(j) ^ k.charAt(i)));
			if (--j < 0)
				break;
			chars[j] = (char) (m1 ^ (encoded.charAt(j) ^ k.charAt(i)));
			i--;
			if (i < 0)
				i = spos;
		}
		return new String(chars);
	}

	public static void clear() {
		ServiceContext ctx = ServiceContext.getCurrent();
		// A thread with no service context is allowed; the remaining bindings are still cleared.
		if (ctx != null)
			ctx.unregistry();
		AuthenticationInfo.unregistry();
		JapeSessionContext.resetSession();
	}

	public static void setup(AuthenticationInfo ai) {
		// A null argument leaves the thread untouched and raises no error.
		if (ai == null)
			return;
		JapeSession.SessionHandle dwfsh = null;
		try {
			// dwfsh is non-null only when this method opened the session itself, and the finally
			// block closes that handle whatever happens.
			if (!(JapeSession.hasCurrentSession())) {
				dwfsh = JapeSession.open();
			}
			ai.makeCurrent();
			ServiceContext srvCtx = new ServiceContext(null);
			srvCtx.setAutentication(ai);
			srvCtx.makeCurrent();
			SPBeanUtils.setupContext(srvCtx);
		} catch (Exception e) {
			// Any failure is wrapped in IllegalStateException, registered with SKError and thrown.
			// Bindings already made before the failure are not undone.
			throw ((IllegalStateException) SKError.registry(TSLevel.ERROR, BaseAgentClassLoader.g(""), new IllegalStateException(e)));
		} finally {
			JapeSession.close(dwfsh);
		}
	}
}
