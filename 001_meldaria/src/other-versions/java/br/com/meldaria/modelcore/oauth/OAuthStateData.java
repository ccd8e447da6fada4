/*
 * Carries the provider name and user code through the OAuth state parameter. Encoding joins them
 * as "name;code;" and Base64-encodes the bytes in the platform charset. Decoding reverses this and
 * re-runs the constructor's validation.
 */
package br.com.meldaria.modelcore.oauth;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.StringTokenizer;

import meldaria.crypt.Base64;

public class OAuthStateData {
	private static final String DELIMITER = ";";
	private String providerName;
	private BigDecimal codUsu;

	public OAuthStateData(String providerName, BigDecimal codUsu) {
		// Both parts are required. The IllegalAccessError is registered under CORE_E05501 before
		// it is thrown.
		if (StringUtils.getEmptyAsNull(providerName) != null && codUsu != null) {
			this.providerName = providerName;
			this.codUsu = codUsu;
		} else {
			throw (IllegalAccessError)SKError.registry(TSLevel.ERROR, "CORE_E05501",new IllegalAccessError("ProviderName ou Codigo do Usuário inválido!"));
		}
	}

	public String toTransportFormat() {
		StringBuilder str = new StringBuilder();
		str.append(providerName);
		str.append(DELIMITER);
		str.append(codUsu);
		str.append(DELIMITER);

		// For example, provider "P" with code 42 becomes the text "P;42;" before Base64.
		return Base64.encodeBytes(str.toString().getBytes());
	}

	public static OAuthStateData fromTransportFormat(String stringTransport) {
		if(stringTransport == null){
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05502", new IllegalStateException("Propriedade de estado da aplicação inválido!"));
		}

		// The provider name must not contain ";", or it would split into extra tokens. A missing
		// second token throws NoSuchElementException, and a non-numeric code throws
		// NumberFormatException.
		StringTokenizer st = new StringTokenizer(new String(Base64.decode(stringTransport)), DELIMITER);
		String providerName = st.nextToken();
		BigDecimal codUsu = new BigDecimal(st.nextToken());

		return new OAuthStateData(providerName, codUsu);
	}

	public String getProviderName() {
		return providerName;
	}

	public BigDecimal getCodUsu() {
		return codUsu;
	}

}
