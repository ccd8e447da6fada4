// Replacement for com.meldaria.util.HttpsKeyManager: a key manager that always offers one certificate and key.
package com.meldaria.util;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

public class HttpsKeyManager implements X509KeyManager {

	private static final String ALIAS = "meldaria-client";

	private final PrivateKey privateKey;

	private final X509Certificate[] chain;

	public HttpsKeyManager(X509Certificate certificate, PrivateKey privateKey, Certificate[] certificateChain) {
		this.privateKey = privateKey;
		if (certificateChain == null || certificateChain.length == 0) {
			this.chain = new X509Certificate[] { certificate };
		} else {
			this.chain = new X509Certificate[certificateChain.length];
			for (int i = 0; i < certificateChain.length; i++) {
				this.chain[i] = (X509Certificate) certificateChain[i];
			}
		}
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return new String[] { ALIAS };
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		return ALIAS;
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return new String[] { ALIAS };
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return ALIAS;
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		return chain.clone();
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		return privateKey;
	}
}
