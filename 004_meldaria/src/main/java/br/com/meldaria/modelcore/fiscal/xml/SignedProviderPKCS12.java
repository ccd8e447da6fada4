/*
 * Loads a PKCS12 key store from a stream, using the password given at construction. It takes the
 * private key entry under the configured alias and its X509 certificate. loadCertificate must run
 * first: getPrivateKeyEntry, getX509Certificate and getKeyStore throw through checkLoaded until a
 * load completes. initXMLSignatureFactory does not depend on any load.
 */
package br.com.meldaria.modelcore.fiscal.xml;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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

  private char[] password = null;
  private boolean loaded;

  public SignedProviderPKCS12(String alias, String pass) {
    this.alias = alias;
    // A null pass stays null, so both the store and the entry are opened with a null password.
    this.password = pass == null ? null :  pass.toCharArray();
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

  @Override
  public javax.xml.crypto.dsig.XMLSignatureFactory initXMLSignatureFactory() {
    // Creates and stores a new factory on each call.
    xmlSignatureFactory = XMLSignatureFactory.getInstance(XMLSignatureFactory_DOM_MCHANIS);
    return xmlSignatureFactory;
  }

  @Override
  public KeyStore loadCertificate(InputStream certificateFileInput) throws Exception {
    keyStore = KeyStore.getInstance("PKCS12");
    keyStore.load(certificateFileInput, password);

    // The entry is read with the same password that opened the store.
    keyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(this.alias, new KeyStore.PasswordProtection(password));
    this.x509Certificate = (X509Certificate) this.keyEntry.getCertificate();
    // Set only after the entry and certificate are read, so a first load that throws leaves the
    // getters guarded.
    loaded = true;

    return keyStore;
  }

  private void checkLoaded() {
    if (!loaded) {
      // Wraps the exception through SKError.registry with code CORE_E07428 and throws the result.
      throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07428",
              new IllegalStateException("Certificado não foi carregado."));
    }
  }

  @Override
  public KeyStore getKeyStore() {
    checkLoaded();
    return keyStore;
  }
}
