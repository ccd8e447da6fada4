// Replacement for br.com.meldaria.nfe.AssinadorNFe (the maker's NF-e library, not served by any registry).
package br.com.meldaria.nfe;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import br.com.meldaria.nfe.util.Certificado;
import br.com.meldaria.nfe.util.CertificationRegister;
import br.com.meldaria.nfe.util.CryptUtil;

/**
 * The signer of one company: the private key and certificate of its registered PKCS#12 file
 * (CertificationRegister). Signs fiscal XML with an enveloped XML signature (RSA-SHA1, C14N), as the
 * fiscal documents' layouts ask.
 */
public class AssinadorNFe {

	private static final Map<String, AssinadorNFe> BY_CNPJ = new ConcurrentHashMap<String, AssinadorNFe>();
	private static final ThreadLocal<String> CURRENT = new ThreadLocal<String>();

	private final String cnpj;
	private final PrivateKey privateKey;
	private final X509Certificate certificate;

	private AssinadorNFe(String cnpj, PrivateKey privateKey, X509Certificate certificate) {
		this.cnpj = cnpj;
		this.privateKey = privateKey;
		this.certificate = certificate;
	}

	/**
	 * The signer of the company, loaded once: its own certificate, else the head office's one of the
	 * same CNPJ root (first 8 digits).
	 */
	public static AssinadorNFe getInstance(String cnpj) throws Exception {
		if (cnpj == null) {
			throw new IllegalArgumentException("CNPJ not given");
		}
		AssinadorNFe a = BY_CNPJ.get(cnpj);
		if (a == null) {
			a = load(cnpj);
			BY_CNPJ.put(cnpj, a);
		}
		return a;
	}

	/**
	 * The company whose signer SanNFe uses when the parameters name none, on this thread.
	 */
	public static void setCurrent(String cnpj) {
		CURRENT.set(cnpj);
	}

	public static String getCurrent() {
		return CURRENT.get();
	}

	/** Forgets the loaded signers (after the certificates change). */
	public static void reset() {
		BY_CNPJ.clear();
	}

	private static AssinadorNFe load(String cnpj) throws Exception {
		Certificado found = null;
		for (Certificado c : CertificationRegister.getInstance().carregarCertificados()) {
			if (cnpj.equals(c.getCnpj())) {
				found = c;
				break;
			}
			if (found == null && c.isMatriz() && c.getCnpj() != null && c.getCnpj().length() >= 8 && cnpj.length() >= 8
					&& c.getCnpj().substring(0, 8).equals(cnpj.substring(0, 8))) {
				found = c;
			}
		}
		if (found == null) {
			throw new IllegalStateException("No certificate registered for CNPJ " + cnpj);
		}
		File file = new File(SanNFe.getInstance().getConfigDir(), ServerConfig.getInstance().getDiretorioCertificados() + File.separator + found.getFileName());
		char[] pwd = found.getPassw() == null ? new char[0] : new CryptUtil().decrypt(found.getPassw()).toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(file);
		try {
			ks.load(in, pwd);
		} finally {
			in.close();
		}
		String alias = found.getAliase();
		if (alias == null || !ks.isKeyEntry(alias)) {
			alias = null;
			for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
				String n = e.nextElement();
				if (ks.isKeyEntry(n)) {
					alias = n;
					break;
				}
			}
		}
		if (alias == null) {
			throw new IllegalStateException("Certificate file " + file + " holds no private key");
		}
		return new AssinadorNFe(cnpj, (PrivateKey) ks.getKey(alias, pwd), (X509Certificate) ks.getCertificate(alias));
	}

	public String getCnpj() {
		return cnpj;
	}

	/** The private key, for the TLS client authentication of SanNFe's calls. */
	PrivateKey getPrivateKeyForTls() {
		return privateKey;
	}

	public X509Certificate getX509Certificate() {
		return certificate;
	}

	public String getCommonName() {
		return rdn(certificate.getSubjectX500Principal().getName(), "CN");
	}

	public String getLocalityName() {
		return rdn(certificate.getSubjectX500Principal().getName(), "L");
	}

	public String getStateOrProvinceName() {
		return rdn(certificate.getSubjectX500Principal().getName(), "ST");
	}

	public String getIssuerName() {
		return rdn(certificate.getIssuerX500Principal().getName(), "CN");
	}

	private static String rdn(String dn, String type) {
		try {
			for (Rdn r : new LdapName(dn).getRdns()) {
				if (r.getType().equalsIgnoreCase(type)) {
					return String.valueOf(r.getValue());
				}
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	/**
	 * RSA-SHA1 signature of the bytes with the company's key, in Base64 (the signature of a service
	 * invoice's summary line, for instance).
	 */
	public String assinarTexto(byte[] data) throws Exception {
		java.security.Signature s = java.security.Signature.getInstance("SHA1withRSA");
		s.initSign(privateKey);
		s.update(data);
		return java.util.Base64.getEncoder().encodeToString(s.sign());
	}

	/**
	 * Signs the element (which carries the attribute "Id"): the Signature goes right after it, in its
	 * parent.
	 */
	public void sign(org.w3c.dom.Element target) throws Exception {
		String id = target.getAttribute("Id");
		if (id == null || id.isEmpty()) {
			throw new IllegalArgumentException("Element " + target.getLocalName() + " has no Id");
		}
		target.setIdAttribute("Id", true);
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		List<Transform> transforms = new ArrayList<Transform>();
		transforms.add(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
		transforms.add(fac.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null));
		Reference ref = fac.newReference("#" + id, fac.newDigestMethod(DigestMethod.SHA1, null), transforms, null, null);
		SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null), Collections.singletonList(ref));
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(certificate))));
		DOMSignContext ctx = new DOMSignContext(privateKey, target.getParentNode());
		if (target.getNextSibling() != null) {
			ctx.setNextSibling(target.getNextSibling());
		}
		XMLSignature sig = fac.newXMLSignature(si, ki);
		sig.sign(ctx);
	}
}
