/*
 * Contract for a certificate-backed XML signing source: load a key store from a stream, then read
 * its private key entry, certificate and key store, or create a DOM-based XMLSignatureFactory.
 */
package br.com.meldaria.modelcore.reinf.webservice;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.xml.crypto.dsig.XMLSignatureFactory;

public interface SignedProvider {
	public final static  String XMLSignatureFactory_DOM_MCHANIS = "DOM";
	public KeyStore loadCertificate(InputStream certificateFileInput)throws Exception;
	public KeyStore.PrivateKeyEntry getPrivateKeyEntry();
	public X509Certificate getX509Certificate();
	public XMLSignatureFactory initXMLSignatureFactory();
	public KeyStore getKeyStore();
}
