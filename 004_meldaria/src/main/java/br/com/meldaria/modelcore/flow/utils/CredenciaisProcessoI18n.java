/*
 * Resolves server-side i18n strings by key, with optional format parameters, looking them up
 * against the CredenciaisProcessoUtils class.
 */
package br.com.meldaria.modelcore.flow.utils;

import br.com.meldaria.modelcore.util.I18nServerSideBundle;

public class CredenciaisProcessoI18n {

	public String i18n(String key) {
		return i18n(key, (Object[]) null);
	}

	public String i18n(String key, Object... params) {
		return I18nServerSideBundle.getString( key, CredenciaisProcessoUtils.class, params );
	}

}
