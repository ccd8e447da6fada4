/*
 * Contract for obtaining a key store from a certificate stream and exposing its private key entry,
 * X509 certificate and an XML signature factory.
 */
package br.com.meldaria.modelcore.fiscal.xml;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.xml.crypto.dsig.XMLSignatureFactory;

/**
 * Provedor do certificado digital para assinatura de xml.
 */
public interface SignedProvider {

  /**
   * Mechanism name passed to XMLSignatureFactory.getInstance. "DOM" selects the DOM-based factory.
   */
  String XMLSignatureFactory_DOM_MCHANIS = "DOM";

  KeyStore loadCertificate(InputStream contentFile) throws Exception;

  KeyStore.PrivateKeyEntry getPrivateKeyEntry();
  
  X509Certificate getX509Certificate();

  XMLSignatureFactory initXMLSignatureFactory();

  KeyStore getKeyStore();
}
