// Replacement for br.com.meldaria.nfe.SanNFe (the maker's NF-e library, not served by any registry).
// Signing, schema checks and QR codes are done here; the tax authorities' web services are reached
// only at addresses set in the configuration (NFeWebServiceManager): with none, a call fails with
// InternetNotConnectedException.
package br.com.meldaria.nfe;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

import br.com.meldaria.nfe.command.NFeWebServiceManager;
import br.com.meldaria.nfe.exception.InternetNotConnectedException;
import br.com.meldaria.nfe.exception.InvalidXMLException;
import br.com.meldaria.nfe.exception.SanNFeException;
import br.com.meldaria.nfe.ssl.NotTrustCertificateException;
import br.com.meldaria.nfe.util.Constants;

/**
 * The NF-e, CT-e, MDF-e and NFCom services. Each takes the request document and the parameters
 * "cnpj" (signer; else AssinadorNFe.getCurrent()), "uf", "tipoAmbiente", "opcaoEnvio", "modelo"
 * (address lookup), "xmlAssinado" ("false": sign before sending), "validarXml", "schema".
 * <ul>
 * <li>signing methods (assinar*): enveloped signature of each infNFe/infEvento/infCte/infMDFe/
 * infNFCom/infInut element that has no signature yet;</li>
 * <li>checking methods (validar*): XML Schema check against the file named by "schema", else the
 * newest "ROOT_v*.xsd" of the "schemas" folder of the configuration folder;</li>
 * <li>the other methods post the document in a SOAP 1.2 envelope to the configured address (with
 * the company's certificate for https) and give back the answer element.</li>
 * </ul>
 * Settings: system property "sannfe.config.dir" (ServerConfig), "sannfe.timeout.millis" (default 60000).
 */
public class SanNFe {

	private static final SanNFe INSTANCE = new SanNFe();

	private static final Set<String> SIGNED_ELEMENTS = new HashSet<String>(
			Arrays.asList("infNFe", "infEvento", "infCte", "infCTe", "infMDFe", "infNFCom", "infInut", "infCanc", "infDPEC"));

	private static final ThreadLocal<File> DUMP_DIR = new ThreadLocal<File>();

	private final Map<String, CachedAnswer> answers = new ConcurrentHashMap<String, CachedAnswer>();

	private SanNFe() {
	}

	public static SanNFe getInstance() {
		return INSTANCE;
	}

	/**
	 * The same library, for the layouts that check the version of the documents.
	 */
	public static SanNFe validatorVersion() {
		return INSTANCE;
	}

	public File getConfigDir() {
		return new File(ServerConfig.getInstance().getDiretorioConfiguracao());
	}

	/**
	 * From here to closeNFeDumpSession, this thread writes each request and answer in the folder
	 * "dump" of the configuration folder.
	 */
	public void openNFeDumpSession() {
		File dir = new File(getConfigDir(), "dump");
		dir.mkdirs();
		DUMP_DIR.set(dir);
	}

	public void closeNFeDumpSession() {
		DUMP_DIR.remove();
	}

	public NFeServiceReturn montarQRCode(Document xml, Map<String, String> params) throws SanNFeException {
		Document doc = (Document) xml.clone();
		String url = requiredUrl(params, "QRCode");
		String urlChave = optionalUrl(params, "URLConsNFCe");
		String csc = params.get("token");
		String idCsc = params.get("seqToken");
		if (csc == null || idCsc == null) {
			throw new SanNFeException("The NFC-e QR code needs the parameters token (CSC) and seqToken (CSC id)");
		}
		for (Element nfe : findAll(doc.getRootElement(), "NFe")) {
			Element inf = child(nfe, "infNFe");
			if (inf == null) {
				continue;
			}
			String chave = inf.getAttributeValue("Id").replaceFirst("^NFe", "");
			Element ide = child(inf, "ide");
			String tpAmb = text(ide, "tpAmb");
			String tpEmis = text(ide, "tpEmis");
			String id = String.valueOf(Integer.parseInt(idCsc.trim()));
			String p;
			if ("9".equals(tpEmis)) {
				String dhEmi = text(ide, "dhEmi");
				String dia = dhEmi != null && dhEmi.length() >= 10 ? dhEmi.substring(8, 10) : "";
				Element total = child(child(inf, "total"), "ICMSTot");
				String vNF = text(total, "vNF");
				String digVal = digestValue(nfe);
				p = chave + "|2|" + tpAmb + "|" + dia + "|" + vNF + "|" + hex(digVal == null ? new byte[0] : digVal.getBytes(StandardCharsets.UTF_8)) + "|" + id;
			} else {
				p = chave + "|2|" + tpAmb + "|" + id;
			}
			String hash = hex(sha1((p + csc).getBytes(StandardCharsets.UTF_8))).toUpperCase();
			Element supl = new Element("infNFeSupl", nfe.getNamespace());
			supl.addContent(new Element("qrCode", nfe.getNamespace()).addContent(new CDATA(url + "?p=" + p + "|" + hash)));
			supl.addContent(new Element("urlChave", nfe.getNamespace()).setText(urlChave == null ? url : urlChave));
			removeChild(nfe, "infNFeSupl");
			nfe.addContent(nfe.indexOf(inf) + 1, supl);
		}
		return new NFeServiceReturn(doc.getRootElement(), doc);
	}

	public NFeServiceReturn montarQRCodeCTe(Document xml, Map<String, String> params) throws SanNFeException {
		return montarQRCodeChave(xml, params, "CTe", "infCte", "infCTeSupl", "qrCodCTe", "chCTe", "CTe");
	}

	public NFeServiceReturn montarQRCodeNFCom(Document xml, Map<String, String> params) throws SanNFeException {
		return montarQRCodeChave(xml, params, "NFCom", "infNFCom", "infNFComSupl", "qrCodNFCom", "chNFCom", "NFCom");
	}

	/**
	 * The limits of the tax authorities against repeated requests, in an answer of its own.
	 */
	public NFeServiceReturn getConfiguracaoPrevencaoUsoIndevido(Document xml, Map<String, String> params) {
		NFeServiceReturn r = new NFeServiceReturn(xml == null ? null : xml.getRootElement(), null);
		r.setConfiguracaoPrevencaoUsoIndevido(NFeWebServiceManager.getInstance().getConfiguracaoPrevencaoUsoIndevido());
		return r;
	}

	public NFeServiceReturn assinarXml(Document xml, Map<String, String> params) throws SanNFeException {
		return sign(xml, params);
	}

	public NFeServiceReturn assinarXmlEventoCCe(Document xml, Map<String, String> params) throws SanNFeException {
		return sign(xml, params);
	}

	public NFeServiceReturn assinarXmlCancelamento(Document xml, Map<String, String> params) throws SanNFeException {
		return sign(xml, params);
	}

	public NFeServiceReturn assinarXmlEventoCancelamento(Document xml, Map<String, String> params) throws SanNFeException {
		return sign(xml, params);
	}

	public NFeServiceReturn assinarXmlEventoEpec(Document xml, Map<String, String> params) throws SanNFeException {
		return sign(xml, params);
	}

	public NFeServiceReturn assinarXmlEventoMDe(Document xml, Map<String, String> params) throws SanNFeException {
		return sign(xml, params);
	}

	public NFeServiceReturn consultaCadSuframa(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("consultaCadSuframa", xml, params, false);
	}

	public NFeServiceReturn cteAssinarXml(Document xml, Map<String, String> params) throws SanNFeException {
		return sign(xml, params);
	}

	public NFeServiceReturn cteAssinarXmlEvento(Document xml, Map<String, String> params) throws SanNFeException {
		return sign(xml, params);
	}

	public NFeServiceReturn cteConsultaCT(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("cteConsultaCT", xml, params, true);
	}

	public NFeServiceReturn cteDistribuicaoDFe(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("cteDistribuicaoDFe", xml, params, false);
	}

	public NFeServiceReturn cteInutilizacaoCT(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("cteInutilizacaoCT", xml, params, false);
	}

	public NFeServiceReturn cteRecepcaoEvento(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("cteRecepcaoEvento", xml, params, false);
	}

	public NFeServiceReturn cteRecepcaoLote(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("cteRecepcaoLote", xml, params, false);
	}

	public NFeServiceReturn cteRecepcaoLoteSincrono(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("cteRecepcaoLoteSincrono", xml, params, false);
	}

	public NFeServiceReturn cteRecepcaoOS(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("cteRecepcaoOS", xml, params, false);
	}

	public NFeServiceReturn cteRetRecepcao(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("cteRetRecepcao", xml, params, false);
	}

	public NFeServiceReturn cteStatusServicoCT(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("cteStatusServicoCT", xml, params, false);
	}

	public NFeServiceReturn cteValidarXmlEnvio(Document xml, Map<String, String> params) throws SanNFeException {
		return validate(xml, params);
	}

	public NFeServiceReturn cteValidarXmlEvento(Document xml, Map<String, String> params) throws SanNFeException {
		return validate(xml, params);
	}

	public NFeServiceReturn getSefazOuScanStatus(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("getSefazOuScanStatus", xml, params, false);
	}

	public NFeServiceReturn mdfeAssinarEventoXml(Document xml, Map<String, String> params) throws SanNFeException {
		return sign(xml, params);
	}

	public NFeServiceReturn mdfeAssinarXml(Document xml, Map<String, String> params) throws SanNFeException {
		return sign(xml, params);
	}

	public NFeServiceReturn mdfeConsulta(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("mdfeConsulta", xml, params, true);
	}

	public NFeServiceReturn mdfeRecepcao(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("mdfeRecepcao", xml, params, false);
	}

	public NFeServiceReturn mdfeRecepcaoEvento(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("mdfeRecepcaoEvento", xml, params, false);
	}

	public NFeServiceReturn mdfeRetRecepcao(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("mdfeRetRecepcao", xml, params, false);
	}

	public NFeServiceReturn mdfeStatusServico(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("mdfeStatusServico", xml, params, false);
	}

	public NFeServiceReturn nfcomAssinarEventoCancelamento(Document xml, Map<String, String> params) throws SanNFeException {
		return sign(xml, params);
	}

	public NFeServiceReturn nfcomAssinarXml(Document xml, Map<String, String> params) throws SanNFeException {
		return sign(xml, params);
	}

	public NFeServiceReturn nfcomConsulta(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("nfcomConsulta", xml, params, true);
	}

	public NFeServiceReturn nfcomRecepcao(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("nfcomRecepcao", xml, params, false);
	}

	public NFeServiceReturn nfcomRecepcaoEventoCancelamento(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("nfcomRecepcaoEventoCancelamento", xml, params, false);
	}

	public NFeServiceReturn nfcomStatusServico(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("nfcomStatusServico", xml, params, false);
	}

	public NFeServiceReturn nfeCancelamentoNF(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("nfeCancelamentoNF", xml, params, false);
	}

	public NFeServiceReturn nfeConsultaCadNF(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("nfeConsultaCadNF", xml, params, false);
	}

	public NFeServiceReturn nfeConsultaDest(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("nfeConsultaDest", xml, params, false);
	}

	public NFeServiceReturn nfeConsultaNF(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("nfeConsultaNF", xml, params, true);
	}

	public NFeServiceReturn nfeDistribuicaoDFe(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("nfeDistribuicaoDFe", xml, params, false);
	}

	public NFeServiceReturn nfeDownloadNF(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("nfeDownloadNF", xml, params, false);
	}

	public NFeServiceReturn nfeInutilizacaoNF(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("nfeInutilizacaoNF", xml, params, false);
	}

	public NFeServiceReturn nfeRecepcaoEvento(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("nfeRecepcaoEvento", xml, params, false);
	}

	public NFeServiceReturn nfeRecepcaoEventoCCe(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("nfeRecepcaoEventoCCe", xml, params, false);
	}

	public NFeServiceReturn nfeRecepcaoEventoCancelamento(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("nfeRecepcaoEventoCancelamento", xml, params, false);
	}

	public NFeServiceReturn nfeRecepcaoEventoEpec(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("nfeRecepcaoEventoEpec", xml, params, false);
	}

	public NFeServiceReturn nfeRecepcaoLote(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("nfeRecepcaoLote", xml, params, false);
	}

	public NFeServiceReturn nfeRetRecepcao(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("nfeRetRecepcao", xml, params, false);
	}

	public NFeServiceReturn nfeStatusServicoNF(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("nfeStatusServicoNF", xml, params, false);
	}

	public NFeServiceReturn sceConsultaDPEC(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("sceConsultaDPEC", xml, params, true);
	}

	public NFeServiceReturn sceRecepcaoDPEC(Document xml, Map<String, String> params) throws SanNFeException {
		return callService("sceRecepcaoDPEC", xml, params, false);
	}

	public NFeServiceReturn validarCTe(Document xml, Map<String, String> params) throws SanNFeException {
		return validate(xml, params);
	}

	public NFeServiceReturn validarDPEC(Document xml, Map<String, String> params) throws SanNFeException {
		return validate(xml, params);
	}

	public NFeServiceReturn validarMDFe(Document xml, Map<String, String> params) throws SanNFeException {
		return validate(xml, params);
	}

	public NFeServiceReturn validarNFCom(Document xml, Map<String, String> params) throws SanNFeException {
		return validate(xml, params);
	}

	public NFeServiceReturn validarNota(Document xml, Map<String, String> params) throws SanNFeException {
		return validate(xml, params);
	}

	public NFeServiceReturn validarXmlEnvio(Document xml, Map<String, String> params) throws SanNFeException {
		return validate(xml, params);
	}

	public NFeServiceReturn validarXmlEpec(Document xml, Map<String, String> params) throws SanNFeException {
		return validate(xml, params);
	}

	// ------------------------------------------------------------------ web services

	private NFeServiceReturn callService(String service, Document xml, Map<String, String> params, boolean query) throws SanNFeException {
		Document request = xml;
		if (request != null && "false".equalsIgnoreCase(params.get("xmlAssinado"))) {
			request = sign(request, params).getXmlSigned();
		}
		String uf = "AN".equals(params.get("opcaoEnvio")) ? "AN" : params.get("uf");
		String url = NFeWebServiceManager.getInstance().findUrl(params.get("modelo"), uf, params.get("tipoAmbiente"), service);
		if (url == null) {
			throw new InternetNotConnectedException("No address configured for service " + service + " of UF " + uf);
		}
		String body = request == null ? "" : new XMLOutputter(Format.getRawFormat()).outputString(request.getRootElement());
		NFeWebServiceManager.ConfiguracaoPrevencaoUsoIndevido prev = NFeWebServiceManager.getInstance().getConfiguracaoPrevencaoUsoIndevido();
		String cacheKey = service + "|" + url + "|" + body;
		if (query && prev.getConfiguracoesConsultasPorPeriodo().getMaxConsultasPeriodo() > 0) {
			CachedAnswer c = answers.get(cacheKey);
			long period = prev.getConfiguracoesConsultasPorPeriodo().getPeriodoEmMinutos() * 60000L;
			if (c != null && System.currentTimeMillis() - c.first < period && c.count >= prev.getConfiguracoesConsultasPorPeriodo().getMaxConsultasPeriodo()) {
				NFeServiceReturn r = new NFeServiceReturn((Element) c.answer.clone(), null);
				r.setResultadoCacheado(true);
				r.setConfiguracaoPrevencaoUsoIndevido(prev);
				r.putParameter("servico.uf.acessado", uf);
				r.putParameter("servico.url", url);
				return r;
			}
		}
		dump(service + "-request", body);
		String answerText = post(url, body, params);
		dump(service + "-answer", answerText);
		Element answer = soapBodyContent(answerText);
		if (query) {
			CachedAnswer c = answers.get(cacheKey);
			long period = prev.getConfiguracoesConsultasPorPeriodo().getPeriodoEmMinutos() * 60000L;
			if (c == null || System.currentTimeMillis() - c.first >= period) {
				c = new CachedAnswer();
				c.first = System.currentTimeMillis();
				answers.put(cacheKey, c);
			}
			c.count++;
			c.answer = (Element) answer.clone();
		}
		NFeServiceReturn r = new NFeServiceReturn(answer, request != xml ? request : null);
		r.setConfiguracaoPrevencaoUsoIndevido(prev);
		r.putParameter("servico.uf.acessado", uf);
		r.putParameter("servico.url", url);
		return r;
	}

	private static final class CachedAnswer {
		long first;
		int count;
		Element answer;
	}

	private String post(String url, String body, Map<String, String> params) throws SanNFeException {
		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>"
				+ "<nfeDadosMsg>" + body + "</nfeDadosMsg></soap12:Body></soap12:Envelope>";
		int timeout = Integer.getInteger("sannfe.timeout.millis", 60000);
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			if (con instanceof HttpsURLConnection) {
				String cnpj = params.get("cnpj") != null ? params.get("cnpj") : AssinadorNFe.getCurrent();
				if (cnpj != null) {
					((HttpsURLConnection) con).setSSLSocketFactory(clientContext(AssinadorNFe.getInstance(cnpj)).getSocketFactory());
				}
			}
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
			OutputStream out = con.getOutputStream();
			try {
				out.write(envelope.getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
			int status = con.getResponseCode();
			InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
			String answer = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
			if (status >= 400 && answer.indexOf("Envelope") < 0) {
				throw new SanNFeException("Service " + url + " answered HTTP " + status);
			}
			return answer;
		} catch (SSLException e) {
			throw new NotTrustCertificateException("TLS failure with " + url + ": " + e.getMessage(), e);
		} catch (IOException e) {
			throw new InternetNotConnectedException("Cannot reach " + url + ": " + e.getMessage(), e);
		} catch (SanNFeException e) {
			throw e;
		} catch (Exception e) {
			throw new SanNFeException("Call to " + url + " failed: " + e.getMessage(), e);
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	private static SSLContext clientContext(AssinadorNFe signer) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		char[] pwd = "client".toCharArray();
		ks.setKeyEntry("client", signer.getPrivateKeyForTls(), pwd, new Certificate[] { signer.getX509Certificate() });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pwd);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	private static Element soapBodyContent(String answer) throws SanNFeException {
		try {
			Document d = saxBuilder().build(new StringReader(answer));
			Element root = d.getRootElement();
			Element content = root;
			if ("Envelope".equals(root.getName())) {
				Element body = null;
				for (Object o : root.getChildren()) {
					if ("Body".equals(((Element) o).getName())) {
						body = (Element) o;
					}
				}
				if (body == null || body.getChildren().isEmpty()) {
					throw new SanNFeException("SOAP answer without body content");
				}
				content = (Element) body.getChildren().get(0);
				if ("Fault".equals(content.getName())) {
					throw new SanNFeException("SOAP fault: " + new XMLOutputter().outputString(content));
				}
				if (content.getName().endsWith("Result") || content.getName().endsWith("ResultMsg")) {
					List<?> inner = content.getChildren();
					if (!inner.isEmpty()) {
						content = (Element) inner.get(0);
					}
				}
			}
			return (Element) content.detach();
		} catch (SanNFeException e) {
			throw e;
		} catch (Exception e) {
			throw new SanNFeException("Unreadable answer: " + e.getMessage(), e);
		}
	}

	private void dump(String name, String text) {
		File dir = DUMP_DIR.get();
		if (dir == null) {
			return;
		}
		try {
			String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
			Files.write(new File(dir, stamp + "-" + name + ".xml").toPath(), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			System.err.println("NF-e dump not written: " + e.getMessage());
		}
	}

	// ------------------------------------------------------------------ signing

	private NFeServiceReturn sign(Document xml, Map<String, String> params) throws SanNFeException {
		String cnpj = params != null && params.get("cnpj") != null ? params.get("cnpj") : AssinadorNFe.getCurrent();
		if (cnpj == null) {
			throw new SanNFeException("No company (parameter cnpj) to sign for");
		}
		try {
			AssinadorNFe signer = AssinadorNFe.getInstance(cnpj);
			javax.xml.parsers.DocumentBuilderFactory dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			String text = new XMLOutputter(Format.getRawFormat()).outputString(xml);
			org.w3c.dom.Document dom = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
			List<org.w3c.dom.Element> targets = new ArrayList<org.w3c.dom.Element>();
			collectTargets(dom.getDocumentElement(), targets);
			for (org.w3c.dom.Element t : targets) {
				signer.sign(t);
			}
			java.io.StringWriter out = new java.io.StringWriter();
			javax.xml.transform.Transformer tf = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
			tf.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
			tf.transform(new javax.xml.transform.dom.DOMSource(dom), new javax.xml.transform.stream.StreamResult(out));
			Document signed = saxBuilder().build(new StringReader(out.toString()));
			return new NFeServiceReturn(signed.getRootElement(), signed);
		} catch (SanNFeException e) {
			throw e;
		} catch (Exception e) {
			throw new SanNFeException("Signing failed: " + e.getMessage(), e);
		}
	}

	private static void collectTargets(org.w3c.dom.Element e, List<org.w3c.dom.Element> out) {
		String name = e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
		if (SIGNED_ELEMENTS.contains(name) && e.hasAttribute("Id") && !hasSignatureSibling(e)) {
			out.add(e);
			return;
		}
		for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof org.w3c.dom.Element) {
				collectTargets((org.w3c.dom.Element) n, out);
			}
		}
	}

	private static boolean hasSignatureSibling(org.w3c.dom.Element e) {
		for (org.w3c.dom.Node n = e.getParentNode().getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof org.w3c.dom.Element && "Signature".equals(n.getLocalName())) {
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------ schema check

	private NFeServiceReturn validate(Document xml, Map<String, String> params) throws SanNFeException {
		if (params != null && "false".equalsIgnoreCase(params.get("validarXml"))) {
			return new NFeServiceReturn(xml.getRootElement(), null);
		}
		File xsd = findSchema(xml.getRootElement().getName(), params == null ? null : params.get("schema"));
		final List<String> errors = new ArrayList<String>();
		try {
			SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			Schema schema = sf.newSchema(xsd);
			Validator v = schema.newValidator();
			v.setErrorHandler(new ErrorHandler() {
				public void warning(SAXParseException e) {
				}

				public void error(SAXParseException e) {
					errors.add(e.getMessage());
				}

				public void fatalError(SAXParseException e) {
					errors.add(e.getMessage());
				}
			});
			String text = new XMLOutputter(Format.getRawFormat()).outputString(xml);
			v.validate(new StreamSource(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			errors.add(e.getMessage());
		}
		if (!errors.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (String s : errors) {
				sb.append(s).append('\n');
			}
			throw new InvalidXMLException(sb.toString().trim());
		}
		return new NFeServiceReturn(xml.getRootElement(), null);
	}

	private File findSchema(String root, String named) throws SanNFeException {
		File dir = new File(getConfigDir(), "schemas");
		if (named != null) {
			File f = new File(dir, named.endsWith(".xsd") ? named : named + ".xsd");
			if (f.isFile()) {
				return f;
			}
			throw new SanNFeException("Schema " + f + " not installed");
		}
		File best = null;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				String n = f.getName();
				if (n.startsWith(root + "_v") && n.endsWith(".xsd") && (best == null || n.compareTo(best.getName()) > 0)) {
					best = f;
				}
			}
		}
		if (best == null) {
			throw new SanNFeException("No schema for " + root + " installed in " + dir);
		}
		return best;
	}

	// ------------------------------------------------------------------ QR codes and helpers

	private NFeServiceReturn montarQRCodeChave(Document xml, Map<String, String> params, String docName, String infName, String suplName, String qrName,
			String chaveParam, String idPrefix) throws SanNFeException {
		Document doc = (Document) xml.clone();
		String url = requiredUrl(params, "QRCode");
		for (Element d : findAll(doc.getRootElement(), docName)) {
			Element inf = child(d, infName);
			if (inf == null) {
				continue;
			}
			String chave = inf.getAttributeValue("Id").replaceFirst("^" + idPrefix, "");
			String tpAmb = text(child(inf, "ide"), "tpAmb");
			Element supl = new Element(suplName, d.getNamespace());
			supl.addContent(new Element(qrName, d.getNamespace()).setText(url + "?" + chaveParam + "=" + chave + "&tpAmb=" + tpAmb));
			removeChild(d, suplName);
			d.addContent(d.indexOf(inf) + 1, supl);
		}
		return new NFeServiceReturn(doc.getRootElement(), doc);
	}

	private static String requiredUrl(Map<String, String> params, String service) throws SanNFeException {
		String u = optionalUrl(params, service);
		if (u == null) {
			throw new SanNFeException("No address configured for " + service + " of UF " + params.get("uf"));
		}
		return u;
	}

	private static String optionalUrl(Map<String, String> params, String service) {
		return NFeWebServiceManager.getInstance().findUrl(params.get("modelo"), params.get("uf"), params.get("tipoAmbiente"), service);
	}

	private static List<Element> findAll(Element root, String name) {
		List<Element> out = new ArrayList<Element>();
		if (name.equals(root.getName())) {
			out.add(root);
		}
		for (Iterator<?> it = root.getDescendants(new org.jdom.filter.ElementFilter(name)); it.hasNext();) {
			out.add((Element) it.next());
		}
		return out;
	}

	private static Element child(Element parent, String name) {
		if (parent == null) {
			return null;
		}
		for (Object o : parent.getChildren()) {
			if (name.equals(((Element) o).getName())) {
				return (Element) o;
			}
		}
		return null;
	}

	private static void removeChild(Element parent, String name) {
		Element c = child(parent, name);
		if (c != null) {
			parent.removeContent(c);
		}
	}

	private static String text(Element parent, String name) {
		Element c = child(parent, name);
		return c == null ? null : c.getTextTrim();
	}

	private static String digestValue(Element doc) {
		for (Iterator<?> it = doc.getDescendants(new org.jdom.filter.ElementFilter("DigestValue", Namespace.getNamespace(Constants.NAMESPACE_DSIG.getURI()))); it.hasNext();) {
			return ((Element) it.next()).getTextTrim();
		}
		return null;
	}

	private static byte[] sha1(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	private static SAXBuilder saxBuilder() {
		SAXBuilder b = new SAXBuilder();
		b.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return b;
	}
}
