// Replacement for com.meldaria.util.UserAgentUtils: reads browser user-agent strings.
package com.meldaria.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserAgentUtils {

	/** The browser named by a user agent. */
	public static class BrowserInfo {
		private final String name;

		private final String version;

		public BrowserInfo(String name, String version) {
			this.name = name;
			this.version = version;
		}

		public String getName() {
			return name;
		}
	}

	private static final Pattern MOBILE = Pattern.compile("(?i)android|iphone|ipad|ipod|mobile|blackberry|opera mini|iemobile|windows phone");

	public static boolean isMobile(String userAgent) {
		return userAgent != null && MOBILE.matcher(userAgent).find();
	}

	/** Known browser tokens first (Edge, Opera, Chrome, Firefox, Safari, MSIE); else the first product of the string. */
	public static BrowserInfo getBrowserInfo(String userAgent) {
		String ua = StringUtils.getNullAsEmpty(userAgent);
		String[][] known = { { "Edge", "Edg(?:e)?/([\\d.]+)" }, { "Opera", "OPR/([\\d.]+)" }, { "Chrome", "Chrome/([\\d.]+)" },
				{ "Firefox", "Firefox/([\\d.]+)" }, { "Safari", "Version/([\\d.]+).*Safari" }, { "Internet Explorer", "MSIE ([\\d.]+)" } };
		for (String[] k : known) {
			Matcher m = Pattern.compile(k[1]).matcher(ua);
			if (m.find()) {
				return new BrowserInfo(k[0], m.group(1));
			}
		}
		Matcher m = Pattern.compile("^([^/\\s]+)/?([\\d.]*)").matcher(ua.trim());
		if (m.find()) {
			return new BrowserInfo(m.group(1), m.group(2));
		}
		return new BrowserInfo("", "");
	}
}
