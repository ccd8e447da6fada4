/*
 * Installs and removes the per-thread authentication state. setup makes an AuthenticationInfo
 * current, wraps it in a new current ServiceContext and passes that context to SPBeanUtils. clear
 * unregisters the ServiceContext and the AuthenticationInfo, then resets the Jape session. The
 * class also holds a caller-keyed decoder built like the one in AuthenticationException, with the
 * same key order but different masks.
 */
package br.com.meldaria.modelcore.auth;

import br.com.meldaria.agent.PermissaoAgenteInfo;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

public class AuthenticationServiceContext {
	
	/**
	 * A missing current ServiceContext is skipped; the AuthenticationInfo binding and the Jape
	 * session are reset in every case.
	 */
	public static void clear() {
		ServiceContext current = ServiceContext.getCurrent();
		if (current != null) {
			current.unregistry();
		}
		AuthenticationInfo.unregistry();
		JapeSessionContext.resetSession();
	}

	// Decodes a string using the calling class and method name as key.
	public static String decodeWithCallerClass(String encoded) {
		StackTraceElement caller = new CloneNotSupportedException().getStackTrace()[1];
		// The key is the class name followed by the method name. The decoded result therefore
		// depends on which method calls this helper.
		String key = new StringBuffer(caller.getClassName()).append(caller.getMethodName()).toString();
		int lastKeyIndex = key.length() - 1;
		int length = encoded.length();
		char[] decoded = new char[length];
		int evenMask = 1 << 3;
		int oddMask = 5 << 4 ^ 5;
		int keyIndex = lastKeyIndex;
		int index = length - 1;
		while (index >= 0) {
			decoded[index] = (char) (oddMask ^ (encoded.charAt(index) ^ key.charAt(keyIndex)));
			index--;
			if (index < 0) {
				break;
			}
			decoded[index] = (char) (evenMask ^ (encoded.charAt(index) ^ key.charAt(keyIndex)));
			index--;
			keyIndex--;
			if (keyIndex < 0) {
				keyIndex = lastKeyIndex;
			}
		}
		return new String(decoded);
	}
	
	public static void setup(AuthenticationInfo authInfo) {
		// A null argument leaves the thread's current context untouched.
		if (authInfo == null) {
			return;
		}
		
		JapeSession.SessionHandle currentSession = null;
		try {
			// A Jape session is opened only when the thread has none. When one already exists,
			// currentSession stays null, and that null is what the finally block passes to close.
			if (!JapeSession.hasCurrentSession()) {
				currentSession = JapeSession.open();
				
			}
			authInfo.makeCurrent();
			ServiceContext currentCtx = new ServiceContext(null);
			currentCtx.setAutentication(authInfo);
			currentCtx.makeCurrent();
			SPBeanUtils.setupContext(currentCtx);
		} catch (Exception e) {
			// Any failure in binding or context setup is rethrown as a registered error that wraps
			// an IllegalStateException.
			throw SKError.registry(TSLevel.ERROR, PermissaoAgenteInfo.decryptLiteral(""), new IllegalStateException(e));
		}
		finally {
			JapeSession.close(currentSession);
		}
	}
}
