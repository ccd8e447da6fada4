/*
 * Carries which provider and user an OAuth2 round trip belongs to, through the state parameter.
 * The fields are joined with ';' and Base64-encoded, optionally followed by an HMAC-SHA256
 * signature of "provider;codUsu". fromTransportFormat parses that text back and keeps any
 * signature, so isSignedWith can recompute it and compare.
 */
package br.com.meldaria.modelcore.oauth;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.StringTokenizer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import meldaria.crypt.Base64;

public class OAuthStateData {
	
	private static final String DELIMITER = ";";
	private static final String SIGNATURE_ALGORITHM = "HmacSHA256";
	private String providerName;
	private BigDecimal codUsu;
	private String signature;
	
	public OAuthStateData(String providerName, BigDecimal codUsu) {
		if ((StringUtils.getEmptyAsNull(providerName) == null) || (codUsu == null))
			throw new IllegalAccessError("ProviderName ou Codigo do Usuário inválido!");
		
		this.providerName = providerName;
		this.codUsu = codUsu;
	}
	
	public String toTransportFormat() {
		StringBuilder str = new StringBuilder();
		str.append(providerName).append(DELIMITER).append(codUsu).append(DELIMITER);
		
		return Base64.encodeBytes(str.toString().getBytes());
	}
	
	/**
	 * For provider "Office365" and codUsu 12 the encoded text is "Office365;12;<signature>;".
	 * Base64 output never contains ';', so the signature stays a single token.
	 */
	public String toTransportFormat(String signingKey) {
		StringBuilder str = new StringBuilder();
		str.append(providerName).append(DELIMITER).append(codUsu).append(DELIMITER).append(sign(signingKey)).append(DELIMITER);
		
		return Base64.encodeBytes(str.toString().getBytes());
	}
	
	public boolean isSignedWith(String signingKey) {
		if (signature == null || signingKey == null)
			return false;
		
		try {
			// MessageDigest.isEqual compares the bytes in time that does not depend on where they
			// first differ.
			return MessageDigest.isEqual(signature.getBytes("UTF-8"), sign(signingKey).getBytes("UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	private String sign(String signingKey) {
		try {
			Mac mac = Mac.getInstance(SIGNATURE_ALGORITHM);
			mac.init(new SecretKeySpec(signingKey.getBytes("UTF-8"), SIGNATURE_ALGORITHM));
			byte[] digest = mac.doFinal((providerName + DELIMITER + codUsu).getBytes("UTF-8"));
			return Base64.encodeBytes(digest);
		} catch (Exception e) {
			throw new IllegalStateException("Não foi possível gerar a assinatura do estado da aplicação.", e);
		}
	}
	
	/**
	 * Throws NoSuchElementException when fewer than two tokens are present, and
	 * NumberFormatException when the user code is not numeric. Text from the unsigned form yields
	 * a null signature, which isSignedWith rejects.
	 */
	public static OAuthStateData fromTransportFormat(String stringTransport) {
		if (stringTransport == null)
			throw new IllegalStateException("Propriedade de estado da aplicação inválido!");
		
		StringTokenizer st = new StringTokenizer(new String(Base64.decode(stringTransport)),  DELIMITER);
		String providerName = st.nextToken();
		BigDecimal codUsu = new BigDecimal(st.nextToken());
		
		OAuthStateData stateData = new OAuthStateData(providerName, codUsu);
		if (st.hasMoreTokens())
			stateData.signature = st.nextToken();
		
		return stateData;
	}

	public String getProviderName() {
		return providerName;
	}

	public BigDecimal getCodUsu() {
		return codUsu;
	}
}
