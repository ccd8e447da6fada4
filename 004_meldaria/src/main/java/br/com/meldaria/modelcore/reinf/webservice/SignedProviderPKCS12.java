/*
 * PKCS12 implementation of SignedProvider. The constructor keeps the alias and password, and
 * loadCertificate must run before any getter, which otherwise throws IllegalStateException.
 */
package br.com.meldaria.modelcore.reinf.webservice;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.xml.crypto.dsig.XMLSignatureFactory;

public class SignedProviderPKCS12 implements SignedProvider {

	private KeyStore.PrivateKeyEntry keyEntry;
	private KeyStore keyStore;
	private String alias;
	private X509Certificate x509Certificate;
	private XMLSignatureFactory xmlSignatureFactory;
	/**
	 * Null when no password is given; the same array unlocks both the store and the key entry.
	 */
	private char[] password = null;
	private boolean loaded;

	public SignedProviderPKCS12(String alias, String pass) {
		this.alias = alias;
		password =(pass == null) ? null : pass.toCharArray();
	}

	@Override
	public KeyStore.PrivateKeyEntry getPrivateKeyEntry() {
		checkLoaded();
		return keyEntry;
	}

	@Override
	public X509Certificate getX509Certificate() {
		checkLoaded();
		return x509Certificate;
	}

	/**
	 * Needs no loaded certificate; each call replaces the stored factory.
	 */
	@Override
	public XMLSignatureFactory initXMLSignatureFactory() {
		// Cria uma Factory baseada no DOM para processamento da
		// assinatura
		xmlSignatureFactory = XMLSignatureFactory
				.getInstance(XMLSignatureFactory_DOM_MCHANIS);
		return xmlSignatureFactory;
	}

	@Override
	public KeyStore loadCertificate(InputStream certificateFileInput) throws Exception {
		// Carrega o arquivo do certificado PKCS12
		keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(certificateFileInput, password);
		// An alias missing from the store gives a null entry, so the next line throws and loaded
		// stays false.
		keyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias,
				new KeyStore.PasswordProtection(password));
		x509Certificate = (X509Certificate) keyEntry.getCertificate();
		loaded = true;
		return keyStore;
	}
	
	private void checkLoaded(){
		if(!loaded)
			throw new IllegalStateException("Certificado nï¿½o foi carredo.");
	}

	@Override
	public KeyStore getKeyStore() {
		checkLoaded();
		return keyStore;
	}

}
