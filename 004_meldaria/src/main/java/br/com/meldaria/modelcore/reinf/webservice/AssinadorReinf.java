/*
 * Signs XML event documents with the RSA key from a PKCS#12 certificate registered for a taxpayer
 * number (CNPJ or CPF). The CNPJ constructor finds the registered certificate whose CNPJ matches
 * exactly, loads its bytes from the database or the certificate directory, and builds the key
 * store, key entry and KeyInfo once. It then registers the instance in the shared per-number map.
 * getInstance resolves a signer for any number, falling back to a loaded signer with the same
 * root, caches the result and binds it to the calling thread, where getAssinadorCorrente reads it
 * back. assinar uses the cached key to place an enveloped XML signature beside each element with a
 * given tag.
 */
package br.com.meldaria.modelcore.reinf.webservice;

import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.ServerConfig;
import br.com.meldaria.nfe.io.FilePfx;
import br.com.meldaria.nfe.io.IODbUtils;
import br.com.meldaria.nfe.util.Certificado;
import br.com.meldaria.nfe.util.CertificationRegister;
import br.com.meldaria.nfe.util.CryptUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStore.PasswordProtection;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AssinadorReinf {
	/**
	 * Signer bound to the current thread by getInstance or bindAny; null on a thread that never
	 * bound one.
	 */
	private static ThreadLocal<AssinadorReinf> assinadorCorrente;
	/**
	 * Shared cache from number to signer; branch numbers resolved by getInstance point to their
	 * root's signer, so one instance can serve several entries.
	 */
	public static Map<String, AssinadorReinf> assinadorPorCnpj;
	/**
	 * Records each number that getInstance mapped to another number's signer; only the keys
	 * matter, each stored with a null value.
	 */
	private static Map<String, Object> cnpjFiliais = new HashMap<>();
	private DocumentBuilderFactory documentBuilderFactory;
	private XMLSignatureFactory xmlSignatureFactory;
	private KeyInfoFactory keyInfoFactory;
	private SignedProvider nFeSignedProvider;
	private KeyInfo keyInfo;
	private PrivateKeyEntry keyEntry;
	private KeyStore keyStore;
	private X509Certificate x509Certificate;
	private String commonName;
	private String issuerName;
	private String localityName;
	private String stateOrProvinceName;
	private boolean paramSanNFeEmbarcado = true;
	private static final int CNPJ_SIZE = 14;
	private static final int CPF_SIZE = 11;

	public AssinadorReinf() {
		this.inicializaParams();
	}

	/**
	 * A failure to read the parameter is rethrown as an unchecked IllegalArgumentException, so
	 * both constructors fail at once.
	 */
	private void inicializaParams() {
		try {
			this.paramSanNFeEmbarcado = MGECoreParameter.getParameterAsBoolean("mge.ativa.sannfe.embarcado");
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Only this constructor sets the factories, key and certificate, so assinar and the getters
	 * need an instance built here. Throws when no registered certificate has exactly this CNPJ;
	 * the comparison is plain equals, so a formatted or padded number does not match.
	 */
	public AssinadorReinf(String cnpj) throws Exception {
		this();
		Collection<Certificado> certificados = CertificationRegister.getInstance().carregarCertificados();
		Certificado certificado = null;
		Iterator<Certificado> iterator = certificados.iterator();

		while (iterator.hasNext()) {
			Certificado temp = iterator.next();
			if (temp.getCnpj().equals(cnpj)) {
				certificado = temp;
				break;
			}
		}

		if (certificado == null) {
			throw new Exception("Não foi possível recuperar o Certificado Digital apartir do SanNFe!\nCNPJ do detentor do Certificado Digital: " + cnpj);
		} else {
			FilePfx certificateFileInput = new FilePfx(SanNFe.getInstance().getConfigDir(),
					ServerConfig.getInstance().getDiretorioCertificados() + "/" + certificado.getFileName());
			// The stored password is encrypted; the decrypted text opens both the PKCS#12 store
			// and the key entry below.
			String senha = (new CryptUtil()).decrypt(certificado.getPassw());
			byte[] certificadoData = null;
			// Boolean.getBoolean reads a JVM system property and is true only when it is set to
			// "true"; in that case the file content comes from the database instead of the disk.
			if (Boolean.getBoolean("sannfe.db_fs")) {
				certificadoData = IODbUtils.getInstance().getContentFilePfx(certificateFileInput);
			} else {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				IOUtils.copy(new FileInputStream(certificateFileInput), baos);
				certificadoData = baos.toByteArray();
			}

			this.documentBuilderFactory = DocumentBuilderFactory.newInstance();
			this.documentBuilderFactory.setNamespaceAware(true);
			// Não resolve entidades nem DTDs externos no XML a ser assinado
			this.documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			this.documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			this.documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// The provider loads the PKCS#12 bytes under the certificate's alias; the key entry is
			// then fetched with the same alias and password, and the cast requires that alias to
			// hold a private key entry.
			this.nFeSignedProvider = new SignedProviderPKCS12(certificado.getAliase(), senha);
			this.nFeSignedProvider.loadCertificate(new ByteArrayInputStream(certificadoData));
			this.keyStore = this.nFeSignedProvider.getKeyStore();
			this.keyEntry = (PrivateKeyEntry) this.keyStore.getEntry(certificado.getAliase(), new PasswordProtection(senha.toCharArray()));
			this.x509Certificate = (X509Certificate) this.keyEntry.getCertificate();
			this.xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM");
			this.keyInfoFactory = this.xmlSignatureFactory.getKeyInfoFactory();
			// KeyInfo carries only the signing certificate, not the chain, and is reused by every
			// signature this instance makes.
			List<Object> x509Content = new ArrayList();
			x509Content.add(this.x509Certificate);
			X509Data x509Data = this.keyInfoFactory.newX509Data(x509Content);
			this.keyInfo = this.keyInfoFactory.newKeyInfo(Collections.singletonList(x509Data));
			// Subject and issuer names are split into attribute maps; an attribute missing from
			// the name leaves the matching field null.
			Map<String, String> certInfo = this.dnToMap(this.nFeSignedProvider.getX509Certificate().getSubjectDN().getName());
			this.commonName = (String) certInfo.get("CN");
			this.localityName = (String) certInfo.get("L");
			this.stateOrProvinceName = (String) certInfo.get("ST");
			certInfo = this.dnToMap(this.nFeSignedProvider.getX509Certificate().getIssuerDN().getName());
			this.issuerName = (String) certInfo.get("CN");
			// Registering first lets getInstance find this instance by exact key, so that call
			// just binds it as the current thread's signer.
			assinadorPorCnpj.put(cnpj, this);
			getInstance(cnpj);
		}
	}

	/**
	 * Parses the whole input, signs every element whose tag equals xsdId, then writes the full
	 * document to outputStream, which is flushed but left open. With no matching element the
	 * document is written back unsigned.
	 */
	public void assinar(String xsdId, InputStream inputStream, OutputStream outputStream) throws Exception {
		Document docInput = this.documentBuilderFactory.newDocumentBuilder().parse(inputStream);
		NodeList nodeList = docInput.getElementsByTagName(xsdId);
		List<Transform> listTransform = new ArrayList();
		// The same transform list serves every reference: enveloped-signature leaves the Signature
		// element out of the digest, then inclusive C14N canonicalizes the rest.
		listTransform.add(this.xmlSignatureFactory.newTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature", (TransformParameterSpec) null));
		listTransform.add(this.xmlSignatureFactory.newTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", (TransformParameterSpec) null));

		for (int i = 0; i < nodeList.getLength(); ++i) {
			Element elemAgent = (Element) nodeList.item(i);
			String id = "";
			// Declaring the lowercase id attribute as a DOM ID lets the "#id" reference resolve;
			// every matched element must carry that attribute, since setIdAttribute throws a
			// DOMException when it is absent.
			elemAgent.setIdAttribute("id", true);
			id = "#" + elemAgent.getAttribute("id");
			// The signing context targets the parent, so the Signature element is appended as the
			// parent's last child, next to the signed element rather than inside it.
			DOMSignContext dsc = new DOMSignContext(this.keyEntry.getPrivateKey(), elemAgent.getParentNode());
			// One reference per element, digested with SHA-256; SignedInfo uses RSA-SHA256 and
			// inclusive C14N canonicalization.
			Reference ref = this.xmlSignatureFactory
					.newReference(id, this.xmlSignatureFactory.newDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256", (DigestMethodParameterSpec) null),
							listTransform, (String) null, (String) null);
			SignatureMethod signatureMethod = this.xmlSignatureFactory
					.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", (SignatureMethodParameterSpec) null);
			SignedInfo signedInfo = this.xmlSignatureFactory.newSignedInfo(this.xmlSignatureFactory
					.newCanonicalizationMethod("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", (C14NMethodParameterSpec) null), signatureMethod,
					Collections.singletonList(ref));
			XMLSignature signature = this.xmlSignatureFactory.newXMLSignature(signedInfo, this.keyInfo);
			signature.sign(dsc);
		}

		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer trans = tf.newTransformer();
		// The document is marked standalone before the identity transform serializes it into a
		// buffer, which is then copied to the caller's stream.
		docInput.setXmlStandalone(true);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		trans.transform(new DOMSource(docInput), new StreamResult(bout));
		outputStream.write(bout.toByteArray());
		outputStream.flush();
	}

	public Map<String, String> dnToMap(String dn) {
		return domainNameToMap(dn);
	}

	/**
	 * Splits a distinguished name on commas, then each part on '='; keys are trimmed but values
	 * are not. For "CN=Foo, L=Bar, ST=XX" the parts "CN=Foo", " L=Bar" and " ST=XX" give CN→Foo,
	 * L→Bar, ST→XX. A value holding a comma or '=' is cut there, parts without '=' are dropped, a
	 * repeated key keeps its last value, and null or empty input throws.
	 */
	private static Map<String, String> domainNameToMap(String dn) {
		if (dn != null && !dn.isEmpty()) {
			Map<String, String> ret = new HashMap();
			StringTokenizer dnToken = new StringTokenizer(dn, ",");

			while (dnToken.hasMoreElements()) {
				String s = dnToken.nextToken();
				String[] parts = s.split("=");
				if (parts.length > 1) {
					ret.put(parts[0].trim(), parts[1]);
				}
			}

			return ret;
		} else {
			throw new IllegalArgumentException("Informações do certificado inválidas (CN)");
		}
	}

	/**
	 * Reads this thread's binding; throws when getInstance or bindAny never ran on this thread or
	 * getInstance found no signer.
	 */
	public static AssinadorReinf getAssinadorCorrente() throws Exception {
		AssinadorReinf assinadorNFe = (AssinadorReinf) assinadorCorrente.get();
		if (assinadorNFe == null) {
			throw new Exception("Assinador não foi iniciado.");
		} else {
			return assinadorNFe;
		}
	}

	/**
	 * Synchronized on the class so lookups and the cache writes they make do not interleave. An
	 * exact hit is returned directly; otherwise the number, after the length check, is matched
	 * against loaded signers by its root, the text before its last six characters.
	 */
	public static synchronized AssinadorReinf getInstance(String cnpj) throws Exception {
		AssinadorReinf assinador = (AssinadorReinf) assinadorPorCnpj.get(cnpj);
		if (assinador == null) {
			AssinadorReinf assinadorNFeMatrizRadical = null;
			AssinadorReinf assinadorNFeMatriz0001 = null;
			System.out.println("Assinador não encontrado. Buscando assinador da matriz.");
			if (!isCpfCnpjValido(cnpj)) {
				throw new Exception("CNPJ/CPF inválido: " + cnpj);
			}

			// Procura um assinador já carregado da matriz pelo radical do CNPJ
			String cnpjMatriz0001 = cnpj.substring(0, cnpj.length() - 6) + "0001";
			// For "12345678000299" the root is "12345678" and the 0001 form is "123456780001"; an
			// 11-digit CPF gives a 5-character root.
			String cnpjMatrizRadical = cnpj.substring(0, cnpj.length() - 6);
			Iterator<Entry<String, AssinadorReinf>> iterator = assinadorPorCnpj.entrySet().iterator();

			while (iterator.hasNext()) {
				Entry<String, AssinadorReinf> entry = iterator.next();
				// Each key is compared on its first length−2 and length−6 characters. A root match
				// wins and ends the loop, while a 0001 match is kept only as a fallback; map
				// iteration order decides which signer wins when several share the root.
				String cnpjMatriz0001Entry = ((String) entry.getKey()).substring(0, ((String) entry.getKey()).length() - 2);
				String cnpjMatrizRadicalEntry = ((String) entry.getKey()).substring(0, ((String) entry.getKey()).length() - 6);
				if (cnpjMatriz0001.equals(cnpjMatriz0001Entry) && assinadorNFeMatriz0001 == null) {
					assinadorNFeMatriz0001 = (AssinadorReinf) entry.getValue();
				}

				if (cnpjMatrizRadical.equals(cnpjMatrizRadicalEntry)) {
					assinadorNFeMatrizRadical = (AssinadorReinf) entry.getValue();
					break;
				}
			}

			if (assinadorNFeMatrizRadical != null) {
				assinador = assinadorNFeMatrizRadical;
			} else if (assinadorNFeMatriz0001 != null) {
				assinador = assinadorNFeMatriz0001;
			}

			// A resolved fallback is cached under the requested number, so later calls hit it
			// directly.
			if (assinador != null) {
				assinadorPorCnpj.put(cnpj, assinador);
				cnpjFiliais.put(cnpj, (Object) null);
			}
		}

		// Runs even when nothing was found, which binds null and makes getAssinadorCorrente throw
		// on this thread.
		assinadorCorrente.set(assinador);
		return assinador;
	}

	/**
	 * Binds whichever signer the HashMap yields first, which is not a defined choice; returns
	 * false and leaves the binding unchanged when none is loaded.
	 */
	public static synchronized boolean bindAny() {
		if (assinadorPorCnpj != null && !assinadorPorCnpj.isEmpty()) {
			assinadorCorrente.set((AssinadorReinf) ((Entry) assinadorPorCnpj.entrySet().iterator().next()).getValue());
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks only that the trimmed length is 11 or 14; characters and check digits are not
	 * verified, so "abcdefghijk" passes.
	 */
	public static boolean isCpfCnpjValido(String cnpj) {
		return cnpj != null && (cnpj.trim().length() == 11 || cnpj.trim().length() == 14);
	}

	public KeyStore getKeyStore() {
		return this.keyStore;
	}

	public X509Certificate getX509Certificate() {
		return this.x509Certificate;
	}

	public PrivateKey getPrivateKey() {
		return this.keyEntry.getPrivateKey();
	}

	/**
	 * The chain comes from the provider's own key entry, not from the keyEntry field.
	 */
	public Certificate[] getCertificateChain() {
		return this.nFeSignedProvider.getPrivateKeyEntry().getCertificateChain();
	}

	static {
		// Runs at class load, before any constructor can register into the map.
		assinadorCorrente = new ThreadLocal();
		assinadorPorCnpj = new HashMap();
	}
}
