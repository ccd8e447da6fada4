/*
 * Resolves message keys through I18nServerSideBundle against this class's bundle;
 * ElasticSearchHelper inherits it for its messages.
 */
package br.com.meldaria.modelcore.pesquisainteligente;

import br.com.meldaria.modelcore.util.I18nServerSideBundle;

public class PesquisaInteligenteI18n {
	
	public String i18n(String key) {
		return i18n(key, (Object[]) null);
	}
	
	public String i18n(String key, Object... params ) {
		return I18nServerSideBundle.getString(key, PesquisaInteligenteI18n.class, params);
	}
}
