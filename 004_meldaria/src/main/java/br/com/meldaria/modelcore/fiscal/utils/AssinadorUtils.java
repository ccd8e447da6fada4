/*
 * Loads a company's PKCS12 certificate and signs XML elements with enveloped RSA-SHA256 signatures
 * that embed the X509 certificate. The CNPJ constructor picks the certificate, loads its key,
 * builds the XML signature objects once and registers itself in the static assinadorPorCnpj map.
 * getInstance then looks up a signer by CNPJ, falling back to a registered signer that shares the
 * CNPJ root, caches the result and binds it to the calling thread. getAssinadorCorrente reads that
 * binding, so a thread must call getInstance or bindAny first. assinar only works on instances
 * built by the CNPJ constructor.
 */
package br.com.meldaria.modelcore.fiscal.utils;

import br.com.meldaria.modelcore.fiscal.xml.SignedProvider;
import br.com.meldaria.modelcore.fiscal.xml.SignedProviderPKCS12;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.AssinadorNFe;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.ServerConfig;
import br.com.meldaria.nfe.io.FilePfx;
import br.com.meldaria.nfe.io.IODbUtils;
import br.com.meldaria.nfe.util.Certificado;
import br.com.meldaria.nfe.util.CertificationRegister;
import br.com.meldaria.nfe.util.CryptUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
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
import java.util.StringTokenizer;
import java.util.stream.Collectors;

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

public class AssinadorUtils {
	/**
	 * Signer bound to the calling thread; set by getInstance and bindAny, and read by
	 * getAssinadorCorrente.
	 */
	private static ThreadLocal<AssinadorUtils> assinadorCorrente = new ThreadLocal<AssinadorUtils>();
	/**
	 * Signers keyed by CNPJ; getInstance also stores fallback results here, so several keys can
	 * point to one instance.
	 */
	public static Map<String, AssinadorUtils> assinadorPorCnpj = new HashMap<String, AssinadorUtils>(); 
	
	/**
	 * Keys are CNPJs resolved through the fallback in getInstance; the stored value is always
	 * null.
	 */
	private static Map<String, Object> cnpjFiliais = new HashMap<String, Object>();
	private DocumentBuilderFactory documentBuilderFactory;
	private XMLSignatureFactory xmlSignatureFactory;
	private KeyInfoFactory keyInfoFactory;
	private SignedProvider nFeSignedProvider;
	private KeyInfo keyInfo;
	private KeyStore.PrivateKeyEntry keyEntry;
	private KeyStore keyStore;
	private X509Certificate x509Certificate;
	private String commonName;
	private String issuerName;
	private String localityName;
	private String stateOrProvinceName;
	/**
	 * Overwritten by inicializaParams in every constructor, because the CNPJ constructor chains to
	 * the no-arg one.
	 */
	private boolean paramSanNFeEmbarcado = true;

	/**
	 * Accepted lengths after trim, checked in isCpfCnpjValido.
	 */
	private static final int CNPJ_SIZE = 14;
	private static final int CPF_SIZE = 11;

	/**
	 * Only reads parameters; the key, certificate and factories stay null unless the CNPJ
	 * constructor runs.
	 */
	public AssinadorUtils() {
		inicializaParams();
	}

	private void inicializaParams() {
		try {
			// Any failure to read the parameter is rethrown as a registered
			// IllegalArgumentException.
			paramSanNFeEmbarcado = MGECoreParameter.getParameterAsBoolean("mge.ativa.sannfe.embarcado");
		} catch (Exception e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07480", new IllegalArgumentException(e));
		}
	}

	/**
	 * Chooses a head-office certificate with the same root, or else one for this exact CNPJ, then
	 * loads its key and the signature objects, and registers this instance.
	 */
	public AssinadorUtils (String cnpj) throws Exception {
		this();
		final Collection<Certificado> certificados = CertificationRegister.getInstance().
						carregarCertificados();
		Certificado certificado = null;
		List<Certificado> certificadosMatriz = certificados.stream().
						filter(c -> c.isMatriz()).collect(Collectors.toList());
		for(Certificado certificadoMatriz : certificadosMatriz) {
			// Roots are the first 7 characters; the loop never breaks, so the last matching
			// head-office certificate wins, and a CNPJ shorter than 7 characters makes substring
			// throw.
			String radicalParam = cnpj.substring(0, 7);
			String radicalCertificado = certificadoMatriz.getCnpj().substring(0, 7);
			if(radicalParam.equals(radicalCertificado)) {
				certificado = certificadoMatriz;
			}
		}
		// Exact CNPJ match only when no root matched; the first one in collection order is used.
		if(certificado == null) {
		final List<Certificado> filterList = certificados.stream().filter(c -> c.getCnpj().equals(cnpj)).
						collect(Collectors.toList());
			if(!filterList.isEmpty()) {
				certificado = filterList.get(0);
			}
		}
		if(certificado == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07481", new Exception(
					"Não foi possível recuperar o Certificado Digital apartir do SanNFe!\nCNPJ do detentor do Certificado Digital: "
					+ cnpj));
		}
		// Path is the certificate directory from ServerConfig joined with the certificate's file
		// name, under the SanNFe config directory.
		FilePfx certificateFileInput = new FilePfx(SanNFe.getInstance().getConfigDir(),
				ServerConfig.getInstance().getDiretorioCertificados()+"/"+certificado.getFileName());
		// The stored password is decrypted once and used both to load the PKCS12 data and to open
		// the key entry.
		String senha = new CryptUtil().decrypt(certificado.getPassw());
		byte[] certificadoData = null;

		// Boolean.getBoolean reads the JVM system property sannfe.db_fs; when true, the bytes come
		// from IODbUtils instead of the file system.
		if (Boolean.getBoolean("sannfe.db_fs")) {
			certificadoData = IODbUtils.getInstance().getContentFilePfx(certificateFileInput);
		} else {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			IOUtils.copy(new FileInputStream(certificateFileInput), baos);
			certificadoData = baos.toByteArray();
		}

		documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setNamespaceAware(true);
		// Impede a resolucao de entidades externas no XML a ser assinado
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		documentBuilderFactory.setXIncludeAware(false);
		documentBuilderFactory.setExpandEntityReferences(false);

		// Pegando a chave privada do repositorio
		nFeSignedProvider = new SignedProviderPKCS12(certificado.getAliase(), senha);
		// The provider parses the PKCS12 bytes into its KeyStore, which is then used for the key
		// lookup below.
		nFeSignedProvider.loadCertificate(new ByteArrayInputStream(certificadoData));
		keyStore = nFeSignedProvider.getKeyStore();

		// Uses the certificate alias and the same password; the cast requires the alias to hold a
		// private key entry.
		keyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(certificado.getAliase(),
				new KeyStore.PasswordProtection(senha.toCharArray()));
		x509Certificate = (X509Certificate) keyEntry.getCertificate();

		xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM");
		keyInfoFactory = xmlSignatureFactory.getKeyInfoFactory();
		List<Object> x509Content = new ArrayList<Object>();
		x509Content.add(x509Certificate);
		X509Data x509Data = keyInfoFactory.newX509Data(x509Content);
		// Built once and shared by every signature made in assinar, so each Signature carries this
		// X509 certificate.
		keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(x509Data));

		// Subject CN, L and ST become null when the DN lacks that attribute.
		Map<String, String> certInfo = dnToMap(nFeSignedProvider.getX509Certificate().getSubjectDN().getName());
		commonName = certInfo.get("CN");
		localityName = certInfo.get("L");
		stateOrProvinceName = certInfo.get("ST");

		certInfo = dnToMap(nFeSignedProvider.getX509Certificate().getIssuerDN().getName());
		issuerName = certInfo.get("CN");
       
		
		// Adiciona no Mapa de Assinadores
		assinadorPorCnpj.put(cnpj, this);
		// Seta o Thread Local com o assinador do CNPJ do certificado
		getInstance(cnpj);
	}
	
	/**
	 * Devolve o assinador NFe para o CNPJ passado 
	 * 
	 * */
	public static AssinadorNFe getAssinador(String cnpj) throws Exception {
		// Delegates to AssinadorNFe; it uses neither assinadorPorCnpj nor the thread binding.
		return AssinadorNFe.getInstance(cnpj);
	}


	/**
	 *
	 * <p>
	 * Assina os elementos do XML de entrada com o nome passado e grava o XML assinado na saida.
	 *
	 * @param xsdId Nome do no alvo que tera a assinatura adcionado o elemento "Signature".
	 *
	 */
	public void assinar(String xsdId, InputStream inputStream, OutputStream outputStream) throws Exception {
		Document docInput = documentBuilderFactory.newDocumentBuilder().parse(inputStream);

		// Matches by tag name, so each element with that name gets its own Signature; with no
		// match the document is only re-serialized.
		NodeList nodeList = docInput.getElementsByTagName(xsdId);

		// Shared by every reference: the enveloped transform leaves the Signature out of its own
		// digest, then inclusive C14N canonicalizes the content.
		List<Transform> listTransform = new ArrayList<Transform>();
		listTransform.add(xmlSignatureFactory.newTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature",
				(TransformParameterSpec) null));
		listTransform.add(
				xmlSignatureFactory.newTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", (TransformParameterSpec) null));
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element elemAgent = (Element) nodeList.item(i);
			String idLabel = "id";
			String idValue = elemAgent.getAttribute(idLabel);

			// Uses the lowercase "id" attribute, or "Id" when that one is absent or empty.
			if (StringUtils.getEmptyAsNull(idValue) == null) {
				idLabel = "Id";
				idValue = elemAgent.getAttribute(idLabel);
			}

			// Registering the attribute as a DOM ID lets the "#value" reference URI resolve to
			// this element.
			elemAgent.setIdAttribute(idLabel, true);
			idValue = "#" + idValue;
			// The Signature is appended to the parent node, so it becomes a sibling of the signed
			// element rather than a child.
			DOMSignContext dsc = new DOMSignContext(keyEntry.getPrivateKey(), elemAgent.getParentNode());
			Reference ref = xmlSignatureFactory.newReference(idValue,
					xmlSignatureFactory.newDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256", null), listTransform, null, null);
			SignatureMethod signatureMethod = xmlSignatureFactory.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null);
			SignedInfo signedInfo = xmlSignatureFactory.newSignedInfo(
					xmlSignatureFactory.newCanonicalizationMethod("http://www.w3.org/TR/2001/REC-xml-c14n-20010315",
							(C14NMethodParameterSpec) null),
					signatureMethod, Collections.singletonList(ref));
			XMLSignature signature = xmlSignatureFactory.newXMLSignature(signedInfo, keyInfo);

			signature.sign(dsc);
		}

		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer trans = tf.newTransformer();

		docInput.setXmlStandalone(true);
		// Serializes into memory first, so the output stream is written only after the whole
		// transform succeeds.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		trans.transform(new DOMSource(docInput), new StreamResult(bout));

		outputStream.write(bout.toByteArray());
		outputStream.flush();
	}

	public Map<String, String> dnToMap(String dn) {
		return domainNameToMap(dn);
	}

	/**
	 * Funcoes de serviço
	 *
	 */

	private static Map<String, String> domainNameToMap(String dn) {

		// A null or empty DN raises a registered error instead of returning an empty map.
		if (dn == null || dn.isEmpty())
			throw SKError.registry(TSLevel.ERROR, "CORE_E07482", new IllegalArgumentException("Informações do certificado inválidas (CN)"));

		Map<String, String> ret = new HashMap<String, String>();

		// Splits on commas, then on '='. Keys are trimmed, tokens without '=' are skipped, and
		// text after a second '=' is dropped. For example "CN=Foo, L=Bar" gives CN=Foo and L=Bar,
		// and a later duplicate key overwrites an earlier one.
		StringTokenizer dnToken = new StringTokenizer(dn, ",");

		while (dnToken.hasMoreElements()) {
			String s = dnToken.nextToken();
			String[] parts = s.split("=");
			if (parts.length > 1)
				ret.put(parts[0].trim(), parts[1]);
		}

		return ret;
	}

	/**
	 * Throws when the calling thread has no signer bound, including after getInstance returned
	 * null.
	 */
	public static AssinadorUtils getAssinadorCorrente() throws Exception {
		AssinadorUtils assinadorNFe = assinadorCorrente.get();
		if (assinadorNFe == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07483", new Exception("Assinador não foi iniciado."));
		}
		return assinadorNFe;
	}

	/**
	 * Cache miss example: for 12345678000299, the first registered key whose first length-6
	 * characters equal "12345678" ends the search and is chosen. Failing that, the first key whose
	 * text without its last two characters equals "123456780001" is used. A found signer is cached
	 * under the requested CNPJ; otherwise null is returned and bound without error.
	 */
	public static synchronized AssinadorUtils getInstance(String cnpj) throws Exception {
		AssinadorUtils assinador = assinadorPorCnpj.get(cnpj);
		if (assinador == null) {
			AssinadorUtils assinadorNFeMatrizRadical = null;
			AssinadorUtils assinadorNFeMatriz0001 = null;

			System.out.println("Assinador não encontrado. Buscando assinador da matriz.");

			// Only the length is validated, 11 or 14 after trim; no digits are checked.
			if (!isCpfCnpjValido(cnpj)) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E07484", new Exception("CNPJ/CPF inválido: " + cnpj));
			}

			String cnpjMatriz0001 = cnpj.substring(0, cnpj.length() - 6) + "0001";
			String cnpjMatrizRadical = cnpj.substring(0, cnpj.length() - 6);

			Iterator<Map.Entry<String, AssinadorUtils>> iterator = assinadorPorCnpj.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, AssinadorUtils> entry = iterator.next();

				String cnpjMatriz0001Entry = entry.getKey().substring(0, entry.getKey().length() - 2);
				String cnpjMatrizRadicalEntry = entry.getKey().substring(0, entry.getKey().length() - 6);

				if (cnpjMatriz0001.equals(cnpjMatriz0001Entry)) {
					if (assinadorNFeMatriz0001 == null) {
						assinadorNFeMatriz0001 = entry.getValue();
					}
				}

				if (cnpjMatrizRadical.equals(cnpjMatrizRadicalEntry)) {
					assinadorNFeMatrizRadical = entry.getValue();
					break;
				}
			}

			if (assinadorNFeMatrizRadical != null) {
				assinador = assinadorNFeMatrizRadical;
			} else if (assinadorNFeMatriz0001 != null) {
				assinador = assinadorNFeMatriz0001;
			}

			if (assinador != null) {
				assinadorPorCnpj.put(cnpj, assinador);
				cnpjFiliais.put(cnpj, null);
			}

		}

		// Runs even when no signer was found, which clears any earlier binding on this thread.
		assinadorCorrente.set(assinador);
		return assinador;
	}

	public static synchronized boolean bindAny() {
		if (assinadorPorCnpj == null || assinadorPorCnpj.isEmpty())
			return false;

		// Binds whichever entry HashMap iteration yields first; returns false and leaves the
		// binding unchanged when the map is empty.
		assinadorCorrente.set(assinadorPorCnpj.entrySet().iterator().next().getValue());
		return true;
	}

	public static boolean isCpfCnpjValido(String cnpj) {
		// Example: "  12345678000199 " passes because the length is taken after trim.
		return ((cnpj == null) ? false
				: ((cnpj.trim().length() == CPF_SIZE) || (cnpj.trim().length() == CNPJ_SIZE)));
	}

	public KeyStore getKeyStore() {
		return keyStore;
	}

	public X509Certificate getX509Certificate() {
		return x509Certificate;
	}

	public PrivateKey getPrivateKey() {
		return keyEntry.getPrivateKey();
	}

	public Certificate[] getCertificateChain() {
		// The chain comes from the provider's key entry, not from keyEntry above.
		return nFeSignedProvider.getPrivateKeyEntry().getCertificateChain();
	}

}
