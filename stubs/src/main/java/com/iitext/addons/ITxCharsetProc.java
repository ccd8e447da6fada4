// Stand-in for com.iitext.addons.ITxCharsetProc (an access-control helper of the maker, not served by any registry).
// Every access check refuses.
package com.iitext.addons;

import java.math.BigDecimal;
import java.sql.ResultSet;

import org.cranberry.project.CA3;

public class ITxCharsetProc {

	private ITxCharsetProc() {
	}

	public static class ACParam {

		private Object authInfo;
		private String hostName;
		private String userAgent;
		private boolean silentException;

		public Object getAuthInfo() {
			return authInfo;
		}

		public void setAuthInfo(Object authInfo) {
			this.authInfo = authInfo;
		}

		public String getHostName() {
			return hostName;
		}

		public void setHostName(String hostName) {
			this.hostName = hostName;
		}

		public String getUserAgent() {
			return userAgent;
		}

		public void setUserAgent(String userAgent) {
			this.userAgent = userAgent;
		}

		public boolean isSilentException() {
			return silentException;
		}

		public void setSilentException(boolean silentException) {
			this.silentException = silentException;
		}
	}

	public static class ACResponse {

		private boolean allowed;
		private String message;

		public boolean isAllowed() {
			return allowed;
		}

		public String getMessage() {
			return message;
		}

		/** The answer as the services send it: allowed="S"|"N" and the message. */
		public org.jdom.Element buildElement() {
			org.jdom.Element element = new org.jdom.Element("acResponse");
			element.setAttribute("allowed", allowed ? "S" : "N");
			if (message != null) {
				element.setAttribute("message", message);
			}
			return element;
		}

		void refuse(String message) {
			this.allowed = false;
			this.message = message;
		}
	}

	private static final String REFUSED = "Access control is not available in this build: access refused";

	/**
	 * Access check of a request: always refused; with silentException the refusal is only written in
	 * the response.
	 */
	public static void fa(ACParam param, ACResponse response) {
		response.refuse(REFUSED);
		if (param == null || !param.isSilentException()) {
			throw new SecurityException(REFUSED);
		}
	}

	/**
	 * Check of a query before it runs: always refused.
	 */
	public static void cv(String sql) {
		throw new SecurityException(REFUSED);
	}

	/**
	 * Check of a query's result: always refused.
	 */
	public static void cr(String sql, ResultSet rs) {
		throw new SecurityException(REFUSED);
	}

	/**
	 * The provider for CA3.ish: one that vouches for nothing.
	 */
	public static CA3.MENProvider getIsh(BigDecimal value) {
		return new CA3.MENProvider() {
			public boolean provides(BigDecimal v) {
				return false;
			}
		};
	}
}
