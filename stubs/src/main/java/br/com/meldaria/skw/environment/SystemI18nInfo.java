// Replacement for br.com.meldaria.skw.environment.SystemI18nInfo (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment;

import java.util.Date;

/**
 * Build of one installed language pack.
 */
public class SystemI18nInfo {

	private final String locale;
	private final Date buildDate;

	public SystemI18nInfo(String locale, Date buildDate) {
		this.locale = locale;
		this.buildDate = buildDate;
	}

	public String getLocale() {
		return locale;
	}

	public Date getBuildDate() {
		return buildDate;
	}

}
