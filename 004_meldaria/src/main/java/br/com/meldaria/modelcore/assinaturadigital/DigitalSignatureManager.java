/*
 * Runs a batch digital-signature workflow against a remote SOAP service and its REST file
 * endpoints, recording every step in DocumentoAssinado and HistoricoAssinaturaDigital rows.
 * Documents are collected through addDocument or setDocuments, which bind the batch to one
 * requester and one receiver. requestSignature uploads each file to get a hash, builds and signs a
 * SOAP batch request, posts it, and stores the returned transaction id on each row.
 * refreshSignatureStatus and downloadsSignatedDocuments later query that transaction, map provider
 * codes to one-letter statuses, fetch signed files and notify registered handlers, while
 * revokeSignature marks a fully signed batch. SOAP signing reads the requester id and the INTERNO
 * value from the per-thread holder in current, so that holder must be filled from the
 * CertificadoDigital row before signSoap runs.
 */
package br.com.meldaria.modelcore.assinaturadigital;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.DocumentoAssinadoVO;
import br.com.meldaria.modelcore.mbean.SankhyawMBeanImpl;
import br.com.meldaria.modelcore.mbean.ServerMBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.soapsigner.SOAPSigner;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.certillion.api.DocumentSignatureStatusInfoTypeV3;
import com.certillion.api.StatusType;
import com.certillion.utils.CertillionStatus;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.Crypter;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.HttpsKeyManager;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.jdom.Document;
import org.jdom.Element;

public class DigitalSignatureManager {

    /**
     * Key read both as a JVM system property and as a server MBean property; either one being
     * "true" turns on logDebug output for the thread whose holder is built afterwards.
     */
    private static final String SIGN_MBEAN_ENABLE_DEBUG = "digital.sign.enable.debug";

	/**
	 * Static, so it is shared by every instance on a thread and the last holder set wins.
	 * requestSignature and setInternoOnThreadLocal fill it; signSoap and logDebug read it.
	 */
	public static ThreadLocal<DigitalSignThreadLocal> current = new ThreadLocal<DigitalSignThreadLocal>();

	/**
	 * Root for both the document store and the certificate store: a configuration directory inside
	 * the JVM user's home, resolved once when the class loads.
	 */
	public static final File REG_JBOSS_CONF_DIR = new File(System.getProperty("user.home"), ((".jboss_conf")));
	/**
	 * Maps provider status codes to the one-letter values kept in STATUS. refreshSignatureStatus
	 * falls back to the entry under -1 for any code it does not find here.
	 */
	private static Map<Integer, String> statusByCode = new HashMap<Integer, String>();
	/**
	 * Maps a TIPONOTIFIC value to a fully qualified handler class name; the class is instantiated
	 * by reflection on every notification. Static and changeable through addStatusUpdateHandler,
	 * so all instances share it.
	 */
	private static Map<String, String> statusUpdateHandlerByType = new HashMap<String, String>();

	/**
	 * Event codes written to CODEVENTO of history rows. REENVIO_FORCADO replaces the given code
	 * for any document carrying a true EHREENVIO transient flag, and persistHisDocAssinado
	 * compares against CONSULTA to prune older query rows.
	 */
	private static final BigDecimal SOLICITACAO = new BigDecimal(1);
	private static final BigDecimal CONSULTA = new BigDecimal(2);
	private static final BigDecimal DOWNLOAD = new BigDecimal(3);
	private static final BigDecimal REVOGACAO = new BigDecimal(4);
	private static final BigDecimal REENVIO_FORCADO = new BigDecimal(5);

	/**
	 * Batch members in insertion order; this order also fixes the order of DocumentsToBeSigned
	 * entries in the signature request.
	 */
	private List<DocumentoAssinadoVO> documentosAssinadosVO;
	/**
	 * NUDOC to the hash string returned by the upload endpoint. requestSignature fills it before
	 * montaTemplateAssinatura reads it, and the same value is later stored in HASHARQUIVO.
	 */
	final Map<BigDecimal, String> hashFiles = new HashMap<BigDecimal, String>();
	/**
	 * Used only as a set of NOMEARQUIVO values to reject duplicate names in addDocument; every
	 * value put here is null.
	 */
	private Map<String, String> fileNames;
	private String restStr;
	private String wsdlStr;

	private int tipoPadraoAssinatura;
	/**
	 * The configured value is raised to at least 1 and then multiplied by 60 before being sent as
	 * the TimeOut attribute; for example 5 gives 300, while 0 or -3 gives 60.
	 */
	private int maxTimeout = Math.max(MGECoreParameter.getParameterAsInt("core.timeout.assinatura.digital"), 1) * 60;
	private String requesterID;
	private String recieverID;
	/**
	 * Written as 1 or 0 into SOLICITACAO_MANUAL on history rows; the constructor starts it at
	 * true.
	 */
	private boolean operacaoManual;

	static {

		// Certilion
		statusByCode.put(-1, "E"); // ERRO
		// -1 is a local key, not a provider code; unknown codes are mapped through it to "E".
		statusByCode.put(CertillionStatus.REQUEST_OK.getCode(), "A"); // ASSINADO
		statusByCode.put(CertillionStatus.TRANSACTION_IN_PROGRESS.getCode(), "S"); // PENDENTE
		statusByCode.put(CertillionStatus.USER_CANCELED.getCode(), "R"); // REJEITADO
		statusByCode.put(CertillionStatus.MESSAGE_EXPIRED.getCode(), "T"); // TIMED_OUT

		//Este mapa associa o tipoNotific à classe ISignatureStatusUpdateHandler que vai tratar o retorno do processo de assinatura
		statusUpdateHandlerByType.put("OS", "com.meldaria.model.apps.servico.OSSignatureStatusUpdateHandler");
	}

	/**
	 * Reads the REST URL, the SOAP endpoint URL and the signature standard from core parameters.
	 * Only the REST URL is syntax-checked here, failing with CORE_E00780; the SOAP URL is used as
	 * given when posting.
	 */
	public DigitalSignatureManager() throws Exception {
		this.restStr = (String)MGECoreParameter.getParameter("core.rest.url.assinatura.digital");
		this.wsdlStr = (String)MGECoreParameter.getParameter("core.wsdl.url.assinatura.digital");
		this.tipoPadraoAssinatura = ((BigDecimal)MGECoreParameter.getParameter("core.tipo.assinatura.digital")).intValue();

		try {
			// The URL object is built only so that its constructor rejects a malformed address; it
			// is then discarded.
			new URL(this.restStr);
		} catch (MalformedURLException e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00780", new Exception(
					DigitalSignStatusResolver.getURLErrorMessage(this.restStr)));
		}

		// Each instance starts with an empty batch, so documents must be added before any request
		// or revocation.
		this.documentosAssinadosVO = new ArrayList<DocumentoAssinadoVO>();
		this.fileNames = new HashMap<String, String>();
		this.operacaoManual = true;
	}

	public String getRequesterID() {
		return this.requesterID;
	}

	public void setRequesterID(String requesterID) {
		this.requesterID = requesterID;
	}

	public String getRecieverID() {
		return this.recieverID;
	}

	public void setRecieverID(String recieverID) {
		this.recieverID = recieverID;
	}

	public boolean isOperacaoManual() {
		return this.operacaoManual;
	}

	public void setOperacaoManual(boolean tipoOperacao) {
		this.operacaoManual = tipoOperacao;
	}

	/**
	 * Needs at least one added document whose file exists under diretorioBaseAssinatura plus
	 * CHAVEARQUIVO. Steps run in a fixed order: upload every file and collect its hash, build the
	 * template, fill the thread holder, sign, post, then update the rows from the parsed reply.
	 * Each row is saved in its own transaction through manuallyPersistDocAssinadoVO, and history
	 * rows are written with SOLICITACAO or, for rows already at "S", REENVIO_FORCADO.
	 */
	public void requestSignature(final String note) throws Exception {
		String msgError;
		
		// An empty batch fails before any file, row or history is touched.
		if (this.documentosAssinadosVO.size() <= 0) {
			msgError = DigitalSignStatusResolver.buildMsgRestartProcess(I18nServerSideBundle.getString("msgNoDocumentsToBeSigned", DigitalSignStatusResolver.class));
			
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00781", new Exception(msgError));
		}

		for (DocumentoAssinadoVO documentoAssinadoVO : this.documentosAssinadosVO) {
			// O caminho é composto pelo diretório base e a chave do arquivo (CHAVEARQUIVO).
			String fullFilePath = diretorioBaseAssinatura() + documentoAssinadoVO.getCHAVEARQUIVO();
			File file = new File(fullFilePath);
			if (!file.exists()) {
				msgError = DigitalSignStatusResolver.buildMsgRestartProcess(I18nServerSideBundle.getString("msgFileNotFound", DigitalSignStatusResolver.class) + fullFilePath);
				
				throw (FileNotFoundException) SKError.registry(TSLevel.ERROR, "CORE_E00782", new FileNotFoundException(msgError));
			}

			String fileHash = null;

			// The response body of the upload is taken as the document hash. All uploads finish
			// before any SOAP call, so a failure on a later file stops the request after earlier
			// files were already sent.
			fileHash = uploadFile(new FileInputStream(file), this.restStr + "/uploadDocument");
			if (fileHash == null) {
				msgError = DigitalSignStatusResolver.buildMsgRestartProcess(I18nServerSideBundle.getString("msgUploadError", DigitalSignStatusResolver.class) + diretorioBaseAssinatura());
				
				// The resend flag is computed before any status change; a row already at "S" is
				// being requested again. The flag is set after the row is saved, so it travels in
				// memory to the history step, where it turns CODEVENTO into REENVIO_FORCADO.
				boolean ehRenevio = documentoAssinadoVO.getSTATUS().equals("S");
				
				manuallyPersistDocAssinadoVO(documentoAssinadoVO);
				((DynamicVO) documentoAssinadoVO).setAceptTransientProperties(true);
				((DynamicVO) documentoAssinadoVO).setProperty("EHREENVIO", Boolean.valueOf(ehRenevio));
				manuallyPersistHisDocAssinadoVO(this.documentosAssinadosVO, msgError, null, SOLICITACAO, isOperacaoManual()
        , true);
				
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00781", new Exception(msgError));
			}

			// Keyed by NUDOC so montaTemplateAssinatura and the success branch can find each
			// document's hash.
			this.hashFiles.put(documentoAssinadoVO.getNUDOC(), fileHash);
		}

		// A value of 0 makes montaTemplateAssinatura drop the ApId attribute entirely.
		int apId = MGECoreParameter.getParameterAsInt("core.ap.id.assinatura.digital");
		String templatePreenchido = montaTemplateAssinatura(apId, this.maxTimeout, note);

		// Must run before signSoap: it loads the CertificadoDigital row for requesterID inside a
		// transaction and places the id and INTERNO value on the current thread. The session is
		// closed in finally even if the lookup fails.
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {

				public void doWithTx() throws Exception {
					DynamicVO certificadoDigitalVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CertificadoDigital", new Object[] { DigitalSignatureManager.this.requesterID });
					String interno = certificadoDigitalVO.asString("INTERNO");
					DigitalSignatureManager.DigitalSignThreadLocal threadLocal = new DigitalSignatureManager.DigitalSignThreadLocal(DigitalSignatureManager.this.requesterID, interno);
					DigitalSignatureManager.current.set(threadLocal);
				}
			});
		} finally {
			JapeSession.close(hnd);
		}

		// logDebug needs the holder set just above, which is why logging only starts here.
		logDebug("apId = " + apId);
		logDebug("antes de assinar " + templatePreenchido);
		String soapRequest = signSoap(templatePreenchido);
		logDebug("depois de assinado " + soapRequest);

		// Posts the signed envelope as UTF-8 text/xml with caching disabled and an empty quoted
		// SOAPAction header.
		HttpClient hc = new HttpClient();

		PostMethod post = new PostMethod(this.wsdlStr);
		post.addRequestHeader("Cache-Control", "no-cache");
		post.addRequestHeader("Pragma", "no-cache");
		post.addRequestHeader("SOAPAction", "\"\"");
		RequestEntity requestEntity = new StringRequestEntity(soapRequest, "text/xml", "utf-8");
		post.setRequestEntity(requestEntity);

		String status = null;
		String statusDetail = null;
		// The body is parsed whatever the HTTP status; processResult decides between a fault, an
		// unexpected reply and a normal reply.
		hc.executeMethod(post);
		String responseSoap = post.getResponseBodyAsString();

		logDebug("response: " + responseSoap);
		ServiceResponse resp = processResult(responseSoap);

		// On a fault or unexpected reply every row becomes "E", with detail text derived from the
		// status code, and is saved with history. No exception is thrown on this path, so callers
		// must read the row status to notice the failure.
		if (resp.error) {
			status = "E";
			statusDetail = DigitalSignStatusResolver.getMessageFromErrorCode(resp.statusCode);

			for (DocumentoAssinadoVO documentoAssinadoVO : this.documentosAssinadosVO) {
				boolean ehRenevio = documentoAssinadoVO.getSTATUS().equals("S");
				
				documentoAssinadoVO.setDHSOLIC(TimeUtils.getNow());
				documentoAssinadoVO.setDHRESP(null);
				documentoAssinadoVO.setSTATUS("E");
				documentoAssinadoVO.setDETALHESTATUS(statusDetail);

				manuallyPersistDocAssinadoVO(documentoAssinadoVO);
				((DynamicVO) documentoAssinadoVO).setAceptTransientProperties(true);
				((DynamicVO) documentoAssinadoVO).setProperty("EHREENVIO", Boolean.valueOf(ehRenevio));
			}
			
			manuallyPersistHisDocAssinadoVO(this.documentosAssinadosVO, null, statusDetail, SOLICITACAO, isOperacaoManual(), true);
		} else {
			status = "S";
			statusDetail = DigitalSignStatusResolver.getSuccessMessageFromStatus(status);

			// Enum valueOf matches constant names exactly, so StatusMessage must equal a
			// CertillionStatus name; any other text makes valueOf throw IllegalArgumentException.
			CertillionStatus batchSignatureStatus = CertillionStatus.valueOf(resp.statusMessage);

			// Any batch status other than REQUEST_OK leaves row fields unchanged: only the resend
			// flag is set and history is written before CORE_E00783 is raised.
			if (batchSignatureStatus != CertillionStatus.REQUEST_OK) {
				int errorCode = batchSignatureStatus.getCode();

				for (DocumentoAssinadoVO documentoAssinadoVO : this.documentosAssinadosVO) {
					boolean ehRenevio = documentoAssinadoVO.getSTATUS().equals("S");
					((DynamicVO) documentoAssinadoVO).setAceptTransientProperties(true);
					((DynamicVO) documentoAssinadoVO).setProperty("EHREENVIO", Boolean.valueOf(ehRenevio));
				}
				
				String erroMsg = DigitalSignStatusResolver.getMessageFromErrorCode(errorCode);
				
				manuallyPersistHisDocAssinadoVO(this.documentosAssinadosVO, erroMsg, null, SOLICITACAO
				    , isOperacaoManual(), true);
				
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00783", new Exception(erroMsg));
			}

			// On acceptance each row gets its hash, the shared batch transaction id, status "S",
			// the request time and a cleared response time, and is saved before the history rows
			// are written.
			String transactionId = resp.transactionId;
			for (DocumentoAssinadoVO documentoAssinadoVO : this.documentosAssinadosVO) {
				boolean ehRenevio = documentoAssinadoVO.getSTATUS().equals("S");
				
				documentoAssinadoVO.setHASHARQUIVO((String) this.hashFiles.get(documentoAssinadoVO.getNUDOC()));
				documentoAssinadoVO.setTRANSACTIONID(transactionId);
				documentoAssinadoVO.setSTATUS("S");
				documentoAssinadoVO.setDHSOLIC(TimeUtils.getNow());
				documentoAssinadoVO.setDHRESP(null);
				documentoAssinadoVO.setDETALHESTATUS(DigitalSignStatusResolver.getSuccessMessageFromStatus("S"));

				manuallyPersistDocAssinadoVO(documentoAssinadoVO);
				((DynamicVO) documentoAssinadoVO).setAceptTransientProperties(true);
				((DynamicVO) documentoAssinadoVO).setProperty("EHREENVIO", Boolean.valueOf(ehRenevio));
			}
			
			manuallyPersistHisDocAssinadoVO(this.documentosAssinadosVO, null, null, SOLICITACAO, isOperacaoManual(), true);
		}
	}

	/**
	 * Builds the batch request by placeholder replacement. tipoPadraoAssinatura 0 selects adobepdf
	 * and any other value selects cades; apId 0 removes the ApId attribute. For example apId 0,
	 * timeout 300 and receiver "123" give TimeOut="300"><User Identifier="123"/>. String.replace
	 * rejects a null replacement, so recieverID, note, every NOMEARQUIVO and every hash must be
	 * non-null before this runs.
	 */
	public String montaTemplateAssinatura(int apId, int timeout, String note) {
		String template = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Header></S:Header>"
				+ "<S:Body><ns2:BatchSignatureV2 xmlns:ns2=\"http://esec.com.br/mss/ap\">"
				+ "<BatchSignatureReqTypeV2 ApId=\"apid_parameter\" MessagingMode=\"asynchClientServer\" ";

		if (this.tipoPadraoAssinatura == 0) {
			template = template + "SignatureStandard=\"adobepdf\" ";
		} else {
			template = template + "SignatureStandard=\"cades\" ";
		}

		template = template + "TestMode=\"false\" ";
		template = template + "TimeOut=\"timeout_parameter\"><User Identifier=\"identifier_parameter\"/>"
				+ "<DataToBeDisplayed>" + "datatobedisplayed_parameter"
				+ "</DataToBeDisplayed>";

		if (apId == 0) {
			// replaceAll treats its first argument as a regular expression; this pattern contains
			// only literal characters, so it removes the attribute text exactly.
			template = template.replaceAll("ApId=\"apid_parameter\"", "");
		}

		StringBuilder builder = new StringBuilder(template.replace("apid_parameter", String.valueOf(apId)).replace("timeout_parameter", String.valueOf(timeout)).replace("identifier_parameter", escapeXml(this.recieverID)).replace("datatobedisplayed_parameter", escapeXml(note)));

		String documents = "<DocumentsToBeSigned ContentType=\"application/pdf\" DocumentName=\"documentname_parameter\" " + "Hash=\"hashname_parameter\"/>";

		// Adds one DocumentsToBeSigned element per batch document, in list order, each with its
		// escaped name and uploaded hash.
		for (DocumentoAssinadoVO doc : this.documentosAssinadosVO) {
			String documento = documents.replace("documentname_parameter", escapeXml(doc.getNOMEARQUIVO())).replace("hashname_parameter", escapeXml(this.hashFiles.get(doc.getNUDOC())));
			builder.append(documento);
		}

		String footer = "</BatchSignatureReqTypeV2></ns2:BatchSignatureV2></S:Body></S:Envelope>";
		builder.append(new StringBuilder(footer));

		return builder.toString();
	}

	/**
	 * Replaces the five XML special characters with entities and returns null for null input; for
	 * example A&B "x" becomes A&amp;B &quot;x&quot;.
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Builds the status query for a batch. The transaction id is inserted without escaping;
	 * getStatusResp passes String.valueOf of a long, so it holds only digits and an optional minus
	 * sign.
	 */
	public String montaTemplateStatus(String transactionId) {
		String template = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "xmlns:ap=\"http://esec.com.br/mss/ap\">" + "<soapenv:Header/>"
				+ "<soapenv:Body><ap:BatchSignatureStatusV3>" + "\t<SignatureStatusReqType TransactionId=\""
				+ "transactionId_parameter" + "\"/>" + "</ap:BatchSignatureStatusV3>"
				+ "</soapenv:Body></soapenv:Envelope>";

		return template.replace("transactionId_parameter", transactionId);
	}

	/**
	 * Fails with CORE_E00784 when the thread has no holder and with CORE_E00785 when either field
	 * in it is empty. The certificate path is the certificate folder plus requesterID, and the
	 * decrypted INTERNO bytes are handed to SOAPSigner together with that path. The envelope is
	 * encoded and decoded as UTF-8 on both sides of signing.
	 */
	private String signSoap(String soap) throws Exception {
		String requesterID = null;
		String interno = null;
		DigitalSignThreadLocal threadLocal = current.get();
		if (threadLocal != null) {
			requesterID = threadLocal.getRequesterID();
			interno = threadLocal.getInterno();
			if ((StringUtils.isEmpty(requesterID)) || (StringUtils.isEmpty(interno))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00785", new Exception("RequesterID or Interno not set on ThreadLocal!"));
			}
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00784", new Exception("Cannot find requesterID on ThreadLocal!"));
		}

		String certFilePath = diretorioBaseCertificado() + requesterID;
		Crypter crypter = new Crypter();
		byte[] internoBytes = crypter.decrypt(interno.getBytes());
		SOAPSigner soapSigner = new SOAPSigner(certFilePath, new String(internoBytes));

		InputStream is = new ByteArrayInputStream(soap.getBytes("UTF-8"));
		ByteArrayOutputStream signedSoapBos = soapSigner.signSoapMessage(is);
		String soapSigned = new String(signedSoapBos.toByteArray(), "UTF-8");

		return soapSigned;
	}

	/**
	 * Mutable result of parsing a service reply. Only processResult sets transactionId, and only
	 * processResultRefresh sets documents.
	 */
	private static class ServiceResponse {
		boolean error;
		String msgError;
		int statusCode;
		String statusMessage;
		String statusDetail;
		String transactionId;
		List<DocumentSignatureStatusInfoTypeV3> documents;

		public String toString() {
			return String.format("erro=%s errorMsg=%s statusCode=%d statusMsg=%s statusDetail=%s transactionId=%s", new Object[] { Boolean.valueOf(this.error), this.msgError, Integer.valueOf(this.statusCode), this.statusMessage, this.statusDetail, this.transactionId });
		}
	}

	/**
	 * Handles three reply shapes. A Fault sets error, takes msgError from faultstring and reads
	 * the status elements from inside the fault. A reply missing BatchSignatureRespTypeV2 or its
	 * Status returns early with error set and statusCode -999. Otherwise the status elements and
	 * the TransactionId attribute come from the response element.
	 */
	private ServiceResponse processResult(String responseSoap) throws Exception {
		ServiceResponse resp = new ServiceResponse();
		Document doc = XMLUtils.buildDocumentFromString(responseSoap);
		Element rootElem = doc.detachRootElement();

		Element faultElem = XMLUtils.SimpleXPath.selectSingleNode(rootElem, ".//Fault");
		Element statusCodeElem;
		Element statusMsgCodeElem;
		Element statusDetCodeElem;
		if (faultElem != null) {
			statusCodeElem = XMLUtils.SimpleXPath.selectSingleNode(faultElem, ".//StatusCode");
			statusMsgCodeElem = XMLUtils.SimpleXPath.selectSingleNode(faultElem, ".//StatusMessage");
			statusDetCodeElem = XMLUtils.SimpleXPath.selectSingleNode(faultElem, ".//StatusDetail");

			resp.error = true;
			Element msgElem = XMLUtils.SimpleXPath.selectSingleNode(faultElem, ".//faultstring");
			String msgErro = msgElem.getTextTrim();
			resp.msgError = msgErro;
		} else {
			Element respElem = XMLUtils.SimpleXPath.selectSingleNode(rootElem, ".//BatchSignatureRespTypeV2");
			if (respElem == null)
			{
				resp.error = true;
				resp.msgError = "Retorno Inesperado. Verifique se a URL do serviço foi informada corretamente.";
				resp.statusCode = -999;
				return resp;
			}
			
			Element statusElem = XMLUtils.SimpleXPath.selectSingleNode(respElem, ".//Status");
			if (statusElem == null)
			{
				resp.error = true;
				resp.msgError = "Retorno Inesperado. Verifique se a URL do serviço foi informada corretamente.";
				resp.statusCode = -999;
				return resp;
			}
			statusCodeElem = XMLUtils.SimpleXPath.selectSingleNode(respElem, ".//StatusCode");
			statusMsgCodeElem = XMLUtils.SimpleXPath.selectSingleNode(respElem, ".//StatusMessage");
			statusDetCodeElem = XMLUtils.SimpleXPath.selectSingleNode(respElem, ".//StatusDetail");
			resp.transactionId = respElem.getAttributeValue("TransactionId");
		}

		// The catch covers both a missing StatusCode element and non-numeric text; " 12 " is
		// trimmed and parsed to 12, while "abc" or an absent element gives -997.
		try {
			resp.statusCode = Integer.parseInt(statusCodeElem.getTextTrim());
		} catch (Exception e) {
			resp.statusCode = -997;
		}
		
		// A missing message or detail is replaced with a fixed placeholder text instead of
		// failing.
		if (statusMsgCodeElem != null)
		{
			resp.statusMessage = statusMsgCodeElem.getTextTrim();
		}
		else
		{
			resp.statusMessage = "Não retornado pelo integrador.";
		}
		
		if (statusDetCodeElem != null)
		{
			resp.statusDetail = statusDetCodeElem.getTextTrim();
		}
		else
		{
			resp.statusDetail = "Não retornado pelo integrador.";
		}
		
		return resp;
	}

	/**
	 * Same three reply shapes as processResult, but it expects BatchSignatureStatusRespTypeV2 and
	 * also builds one status entry per DocumentSignatureStatus element. Each entry needs a
	 * DocumentName, a Status holding StatusCode, StatusMessage and StatusDetail, and a numeric
	 * TransactionId attribute; otherwise parsing throws. Unlike processResult, an unparseable
	 * StatusCode also sets error, and missing message or detail elements are not replaced with
	 * defaults.
	 */
	private ServiceResponse processResultRefresh(String responseSoap) throws Exception {
		ServiceResponse resp = new ServiceResponse();
		Document doc = XMLUtils.buildDocumentFromString(responseSoap);
		Element rootElem = doc.detachRootElement();

		Element faultElem = XMLUtils.SimpleXPath.selectSingleNode(rootElem, ".//Fault");
		Element statusCodeElem;
		Element statusMsgCodeElem;
		Element statusDetCodeElem;
		if (faultElem != null) {
			statusCodeElem = XMLUtils.SimpleXPath.selectSingleNode(faultElem, ".//StatusCode");
			statusMsgCodeElem = XMLUtils.SimpleXPath.selectSingleNode(faultElem, ".//StatusMessage");
			statusDetCodeElem = XMLUtils.SimpleXPath.selectSingleNode(faultElem, ".//StatusDetail");

			resp.error = true;
			Element msgElem = XMLUtils.SimpleXPath.selectSingleNode(faultElem, ".//faultstring");
			String msgErro = msgElem.getTextTrim();
			resp.msgError = msgErro;
		} else {
			Element respElem = XMLUtils.SimpleXPath.selectSingleNode(rootElem, ".//BatchSignatureStatusRespTypeV2");
			if (respElem == null)
			{
				resp.error = true;
				resp.msgError = "Retorno Inesperado. Verifique se a URL do serviço foi informada corretamente.";
				resp.statusCode = -999;
				return resp;
			}
			Element statusElem = XMLUtils.SimpleXPath.selectSingleNode(respElem, ".//Status");
			if (statusElem == null)
			{
				resp.error = true;
				resp.msgError = "Retorno Inesperado. Verifique se a URL do serviço foi informada corretamente.";
				resp.statusCode = -999;
				return resp;
			}
			statusCodeElem = XMLUtils.SimpleXPath.selectSingleNode(respElem, ".//StatusCode");
			statusMsgCodeElem = XMLUtils.SimpleXPath.selectSingleNode(respElem, ".//StatusMessage");
			statusDetCodeElem = XMLUtils.SimpleXPath.selectSingleNode(respElem, ".//StatusDetail");
			
			Collection<Element> documentsElem = XMLUtils.SimpleXPath.selectNodes(respElem, ".//DocumentSignatureStatus");
			List<DocumentSignatureStatusInfoTypeV3> documentInfos = new ArrayList<DocumentSignatureStatusInfoTypeV3>();
			for (Element e : documentsElem) {
				Element documentNameElem = XMLUtils.SimpleXPath.selectSingleNode(e, ".//DocumentName");
				Element statusDocumentElem = XMLUtils.SimpleXPath.selectSingleNode(e, ".//Status");
				Element documentStatusCodeElem = XMLUtils.SimpleXPath.selectSingleNode(statusDocumentElem, ".//StatusCode");
				Element documentStatusMessageElem = XMLUtils.SimpleXPath.selectSingleNode(statusDocumentElem, ".//StatusMessage");
				Element documentStatusDetailElem = XMLUtils.SimpleXPath.selectSingleNode(statusDocumentElem, ".//StatusDetail");
				
				DocumentSignatureStatusInfoTypeV3 document = new DocumentSignatureStatusInfoTypeV3();
				document.setDocumentName(documentNameElem.getTextTrim());
				document.setTransactionId(Long.parseLong(e.getAttribute("TransactionId").getValue()));
				StatusType statusType = new StatusType();
				statusType.setStatusCode(Integer.parseInt(documentStatusCodeElem.getTextTrim()));
				statusType.setStatusMessage(documentStatusMessageElem.getTextTrim());
				statusType.setStatusDetail(documentStatusDetailElem.getTextTrim());
				document.setStatus(statusType);
				
				documentInfos.add(document);
			}
			
			resp.documents = documentInfos;
		}

		try {
			resp.statusCode = Integer.parseInt(statusCodeElem.getTextTrim());
		} catch (Exception e) {			
			resp.statusCode = -997;
			
			resp.error = true;
			resp.msgError = "StatusCode inválido";
		}
		
		resp.statusMessage = statusMsgCodeElem.getTextTrim();
		resp.statusDetail = statusDetCodeElem.getTextTrim();

		return resp;
	}

	/**
	 * Builds the client-certificate socket factory for HTTPS calls. It looks up CertificadoDigital
	 * by requesterID, failing with CORE_E00786 if none exists, then loads a PKCS12 file named
	 * after the row's CGC_CPF, using the decrypted INTERNO value as the store password. It opens
	 * its own session but no transaction; uploadFile calls it inside one.
	 */
	private SSLSocketFactory getFactory() throws Exception {
		String cgc = null;
		byte[] interno = null;
		FileInputStream certFileIs = null;
		JapeSession.SessionHandle hnd = null;
		try {
			DynamicVO certificadoDigitalVO = null;
			hnd = JapeSession.open();
			certificadoDigitalVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CertificadoDigital", new Object[] { this.requesterID });
			cgc = certificadoDigitalVO.asString("CGC_CPF");
			interno = certificadoDigitalVO.asString("INTERNO").getBytes();
		} catch (FinderException e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00786", new Exception("Não existe certificado digital cadastrado para o CPF/CNPJ " + StringUtils.formataCgcCpf(this.requesterID)));
		} finally {
			JapeSession.close(hnd);
		}

		String certFilePath = diretorioBaseCertificado() + cgc;
		try {
			certFileIs = new FileInputStream(new File(certFilePath));
		} catch (FileNotFoundException e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00787", new Exception("O certificado digital não foi encontrado no caminho: " + certFilePath));
		}

		Crypter crypter = new Crypter();
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		String pKeyPassword = new String(crypter.decrypt(interno));
		keyStore.load(certFileIs, pKeyPassword.toCharArray());
		// The stream is only needed for load and is closed right after it.
		certFileIs.close();
		keyManagerFactory.init(keyStore, pKeyPassword.toCharArray());

		Enumeration<String> aliases = keyStore.aliases();
		// Only the first alias is used; with several entries the one enumerated first is chosen,
		// and an empty store makes nextElement throw NoSuchElementException.
		final String certificateAlias = aliases.nextElement();

		SSLContext context = createContext(keyStore, pKeyPassword.toCharArray(), certificateAlias);

		return context.getSocketFactory();
	}

	/**
	 * Builds a TLS context with the client key managers and the JVM default trust managers; any
	 * failure is rethrown as a registered CORE_E00788 RuntimeException that keeps the original
	 * cause.
	 */
	private SSLContext createContext(KeyStore loadedKeyStore, char[] password, String alias) {
		SSLContext sslContext = null;
		try {
			KeyManager[] keyManagers = createKeyManagers(loadedKeyStore, password, alias);
			TrustManager[] trustManagers = createTrustManagers();

			sslContext = SSLContext.getInstance("TLS");
			// A null SecureRandom makes the context use its default randomness source.
			sslContext.init(keyManagers, trustManagers, null);

			return sslContext;
		} catch (Exception e) {
			RuntimeException re = (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E00788", new RuntimeException(e.getMessage()));
			re.initCause(e);
			throw re;
		}
	}

	/**
	 * Needs the alias to hold a private key entry, since getKeyEntry casts the result; it wraps
	 * the key, the leaf certificate and the chain in one HttpsKeyManager.
	 */
	public KeyManager[] createKeyManagers(KeyStore loadedKeyStore, char[] password, String alias) throws Exception {
		KeyStore.PrivateKeyEntry keyEntry = getKeyEntry(loadedKeyStore, password, alias);
		PrivateKey privateKey = keyEntry.getPrivateKey();
		X509Certificate certificate = (X509Certificate) keyEntry.getCertificate();
		Certificate[] certificateChain = keyEntry.getCertificateChain();

		HttpsKeyManager keyManager = new HttpsKeyManager(certificate, privateKey, certificateChain);

		return new KeyManager[] { keyManager };
	}

	private KeyStore.PrivateKeyEntry getKeyEntry(KeyStore loadedKeyStore, char[] password, String alias) throws Exception {
		return (KeyStore.PrivateKeyEntry) loadedKeyStore.getEntry(alias, new KeyStore.PasswordProtection(password));
	}

	/**
	 * Public helper that createContext uses for the server side of the TLS handshake.
	 */
	public TrustManager[] createTrustManagers() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		// Valida o certificado do servidor com o truststore padrão da JVM
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init((KeyStore) null);
		return trustManagerFactory.getTrustManagers();
	}

	/**
	 * Needs a non-empty batch whose documents are all at "A". It runs in the caller's session and
	 * transaction: each row is set to "D" and saved, and the matching DocumentoAssinadoExcluido
	 * row, looked up by the same NUDOC, receives the reason in MOTIVOEXC. Every failure writes
	 * REVOGACAO history without a transaction of its own and then raises CORE_E00789.
	 */
	public void revokeSignature(String reason) throws Exception {
		String msgError;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		if (this.documentosAssinadosVO.size() <= 0) {
			msgError = DigitalSignStatusResolver.buildMsgRestartProcess(I18nServerSideBundle.getString("msgNoDocumentsToBeRevoked", DigitalSignStatusResolver.class));
			manuallyPersistHisDocAssinadoVO(this.documentosAssinadosVO, msgError, null, REVOGACAO, isOperacaoManual(), false);
			
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00789", new Exception(msgError));
		}

		if (!canRevokeSignatureForAllDocuments()) {
			msgError = DigitalSignStatusResolver.buildMsgRestartProcess(I18nServerSideBundle.getString("msgAllDocsNeedsToBeSigned", DigitalSignStatusResolver.class));
			manuallyPersistHisDocAssinadoVO(this.documentosAssinadosVO, msgError, null, REVOGACAO, isOperacaoManual(), false);
			
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00789", new Exception(msgError));
		}

		try {
			// Stops at the first failing document; rows already changed remain changed within the
			// caller's transaction. The exception message is passed as the stack-trace argument,
			// which makes the history status "E".
			for (DocumentoAssinadoVO documentoAssinadoVO : this.documentosAssinadosVO) {
				documentoAssinadoVO.setSTATUS("D");
				documentoAssinadoVO.setDETALHESTATUS(DigitalSignStatusResolver.getSuccessMessageFromStatus("D"));

				PersistentLocalEntity persistentLocalEntity = dwfEntityFacade.findEntityByPrimaryKey("DocumentoAssinado", new Object[] { documentoAssinadoVO.getNUDOC() });
				persistentLocalEntity.setValueObject((EntityVO) documentoAssinadoVO);

				persistentLocalEntity = dwfEntityFacade.findEntityByPrimaryKey("DocumentoAssinadoExcluido", new Object[] { documentoAssinadoVO.getNUDOC() });
				DynamicVO documentoAssinadoExcluidoVO = (DynamicVO) persistentLocalEntity.getValueObject();
				documentoAssinadoExcluidoVO.setProperty("MOTIVOEXC", reason);
				persistentLocalEntity.setValueObject((EntityVO) documentoAssinadoExcluidoVO);
			}
		} catch (Exception e) {
			msgError = DigitalSignStatusResolver.buildMsgRestartProcess(I18nServerSideBundle.getString("msrErrorDeleteDocument", DigitalSignStatusResolver.class));
			manuallyPersistHisDocAssinadoVO(this.documentosAssinadosVO, msgError, e.getMessage(), REVOGACAO, isOperacaoManual(), false);
			
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00789", new Exception(msgError));
		}
		
		manuallyPersistHisDocAssinadoVO(this.documentosAssinadosVO, null, null, REVOGACAO, isOperacaoManual(), false);
	}

	/**
	 * True only for a non-empty batch in which every document's STATUS is exactly "A".
	 */
	private boolean canRevokeSignatureForAllDocuments() {
		if (this.documentosAssinadosVO.size() <= 0) {
			return false;
		}

		for (DocumentoAssinadoVO documentoAssinadoVO : this.documentosAssinadosVO) {
			if (!"A".equals(documentoAssinadoVO.getSTATUS())) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Fills the thread holder, either inside the caller's transaction or, when
	 * useManualTransaction is true, in a new one, then signs and posts the status query and parses
	 * the reply. Any error during the post or the parsing is rethrown as CORE_E00790 with the
	 * cause kept.
	 */
	private ServiceResponse getStatusResp(long transactionId, boolean useManualTransaction) throws Exception {
		ServiceResponse resp;

		String template = montaTemplateStatus(String.valueOf(transactionId));
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			if (!useManualTransaction) {
				setInternoOnThreadLocal();
			} else {
				hnd.execWithTX(new JapeSession.TXBlock() {

					public void doWithTx() throws Exception {
						DigitalSignatureManager.this.setInternoOnThreadLocal();
					}
				});
			}
		} finally {
			JapeSession.close(hnd);
		}

		String soapRequest = signSoap(template);
		logDebug("getStatus " + soapRequest);

		HttpClient hc = new HttpClient();

		PostMethod post = new PostMethod(this.wsdlStr);
		post.addRequestHeader("Cache-Control", "no-cache");
		post.addRequestHeader("Pragma", "no-cache");
		post.addRequestHeader("SOAPAction", "\"\"");
		RequestEntity requestEntity = new StringRequestEntity(soapRequest, "text/xml", "utf-8");
		post.setRequestEntity(requestEntity);
		try {
			hc.executeMethod(post);
			String responseSoap = post.getResponseBodyAsString();

			logDebug("getStatus response " + responseSoap);
			resp = processResultRefresh(responseSoap);
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00790", new Exception("Erro na execução do serviço: " + e.getMessage(), e));
		}

		return resp;
	}

	/**
	 * Same lookup as the block in requestSignature; needs requesterID to name an existing
	 * CertificadoDigital row.
	 */
	private void setInternoOnThreadLocal() throws Exception {
		DynamicVO certificadoDigitalVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CertificadoDigital", new Object[] { this.requesterID });
		String interno = certificadoDigitalVO.asString("INTERNO");
		DigitalSignThreadLocal threadLocal = new DigitalSignThreadLocal(this.requesterID, interno);
		current.set(threadLocal);
	}

	/**
	 * Asks the service for a batch's status, writes the mapped status onto every row carrying that
	 * transaction id and writes CONSULTA history, which replaces the document's previous query
	 * row. notifyIfIsNotLoggedUser and useManualTransaction are passed through to setStatusOnVOs
	 * and the history calls.
	 */
	public List<DocumentoAssinadoVO> refreshSignatureStatus(long transactionId, boolean notifyIfIsNotLoggedUser, boolean useManualTransaction) throws Exception {
		String msgError;
		List<DocumentoAssinadoVO> refreshedDocuments = new ArrayList<DocumentoAssinadoVO>();

		ServiceResponse statusResp = null;
		
		try {
			statusResp = getStatusResp(transactionId, useManualTransaction);
		} catch (Exception e) {
			msgError = I18nServerSideBundle.getString("msgErroAoAtualizarStatus", DigitalSignStatusResolver.class);
			manuallyPersistHisDocAssinadoVO(refreshedDocuments, msgError, e.getMessage(), CONSULTA, this.operacaoManual, useManualTransaction);
		
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00791", new Exception(msgError));
		}

		if (statusResp == null) {
			msgError = I18nServerSideBundle.getString("msgErroAoAtualizarStatus", DigitalSignStatusResolver.class);
			
			manuallyPersistHisDocAssinadoVO(refreshedDocuments, msgError, null, CONSULTA, this.operacaoManual, useManualTransaction);
		
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00791", new Exception(msgError));
		}
		int statusCode = statusResp.statusCode;
		String errorMsg = null;
		String internalStatus;
		// Only statusCode decides the outcome, whatever error says. A known code maps directly,
		// for example REQUEST_OK gives "A". An unknown code gives "E" plus a message, and in that
		// case rows are still updated and handlers notified before CORE_E00792 is raised.
		if (statusByCode.containsKey(Integer.valueOf(statusCode))) {
			internalStatus = (String) statusByCode.get(Integer.valueOf(statusCode));
		} else {
			errorMsg = DigitalSignStatusResolver.getMessageFromErrorCode(statusCode);
			internalStatus = (String) statusByCode.get(Integer.valueOf(-1));
		}

		refreshedDocuments = setStatusOnVOs(transactionId, internalStatus, statusCode, notifyIfIsNotLoggedUser, errorMsg, useManualTransaction);
		if (StringUtils.isNotEmpty(errorMsg)) {
			manuallyPersistHisDocAssinadoVO(refreshedDocuments, errorMsg, null, CONSULTA, this.operacaoManual, useManualTransaction);
			
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00792", new Exception(errorMsg));
		}
		
		manuallyPersistHisDocAssinadoVO(refreshedDocuments, null, null, CONSULTA, this.operacaoManual, useManualTransaction);
		
		return refreshedDocuments;
	}

	/**
	 * Runs doSetStatusOnVOs in a fresh session, wrapped in a transaction only when
	 * useManualTransaction is true, and returns the rows it reloaded.
	 */
	private List<DocumentoAssinadoVO> setStatusOnVOs(final long transactionId, final String internalStatus, int statusCode, final boolean notifyIfIsNotLoggedUser, final String errorMsg, boolean useManualTransaction) throws Exception {
		final List<DocumentoAssinadoVO> refreshedDocuments = new ArrayList<DocumentoAssinadoVO>();

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			if (!useManualTransaction) {
				doSetStatusOnVOs(refreshedDocuments, transactionId, internalStatus, errorMsg, notifyIfIsNotLoggedUser);
			} else {
				hnd.execWithTX(new JapeSession.TXBlock() {

					public void doWithTx() throws Exception {
						DigitalSignatureManager.this.doSetStatusOnVOs(refreshedDocuments, transactionId, internalStatus, errorMsg, notifyIfIsNotLoggedUser);
					}
				});
			}

			return refreshedDocuments;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Every row whose TRANSACTIONID matches gets the response time, the new status and its detail
	 * text, is saved, and is then reloaded so handlers see the stored state. Handlers are called
	 * only for statuses other than "S": with notifyIfIsNotLoggedUser false they are always called,
	 * and with true only when the row's CODUSU differs from the logged-in user.
	 */
	private void doSetStatusOnVOs(List<DocumentoAssinadoVO> refreshedDocuments, long transactionId, String internalStatus, String errorMsg, boolean notifyIfIsNotLoggedUser) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<DocumentoAssinadoVO> documentosAssinadosVOs = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("DocumentoAssinado", "this.TRANSACTIONID = ?", new Object[] { Long.valueOf(transactionId) }), DocumentoAssinadoVO.class);

		for (DocumentoAssinadoVO documentoAssinadoVO : documentosAssinadosVOs) {
			documentoAssinadoVO.setDHRESP(TimeUtils.getNow());
			documentoAssinadoVO.setSTATUS(internalStatus);
			documentoAssinadoVO.setDETALHESTATUS(DigitalSignStatusResolver.getSuccessMessageFromStatus(internalStatus));

			PersistentLocalEntity persistentLocalEntity = dwfEntityFacade.findEntityByPrimaryKey("DocumentoAssinado", new Object[] { documentoAssinadoVO.getNUDOC() });
			persistentLocalEntity.setValueObject((EntityVO) documentoAssinadoVO);

			DocumentoAssinadoVO documentoAssinadoVORefreshed = (DocumentoAssinadoVO) ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("DocumentoAssinado", new Object[] { documentoAssinadoVO.getNUDOC() })).wrapInterface(DocumentoAssinadoVO.class);
			refreshedDocuments.add(documentoAssinadoVORefreshed);

			if ((!"S".equals(internalStatus)) && ((!notifyIfIsNotLoggedUser) || (documentoAssinadoVORefreshed.getCODUSU().compareTo(AuthenticationInfo.getCurrent().getUserID()) != 0))) {
				notifyUpdateStatusHandlers(documentoAssinadoVORefreshed, errorMsg);
			}
		}
	}

	/**
	 * Returns an empty list without touching anything unless the batch status is REQUEST_OK.
	 * Otherwise, for each document entry in the reply, it finds the single row matching name and
	 * batch id, downloads the file when SIGNATURE_VALID, maps other codes to statuses, saves each
	 * row separately and finally writes DOWNLOAD history with a transaction.
	 */
	public List<DocumentoAssinadoVO> downloadsSignatedDocuments(final long transactionId) throws Exception {
		List<DocumentoAssinadoVO> downloadedDocuments = new ArrayList<DocumentoAssinadoVO>();

		ServiceResponse statusResp = getStatusResp(transactionId, true);
		int statusCode = statusResp.statusCode;
		if (statusCode != CertillionStatus.REQUEST_OK.getCode()){
			return downloadedDocuments;
		}
		List<DocumentSignatureStatusInfoTypeV3> documentInfos = statusResp.documents;
		File path = new File(diretorioBaseAssinatura());
		// mkdirs returns false when the folder already exists, so success is judged by exists()
		// instead of its return value.
		path.mkdirs();
		if (!path.exists()) {
			String msg = I18nServerSideBundle.getString("msgCannotCreateDir", DigitalSignStatusResolver.class, path.getAbsolutePath());
			manuallyPersistHisDocAssinadoVO(this.documentosAssinadosVO, msg, null, DOWNLOAD, isOperacaoManual(), false);
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00795", new Exception(msg));
		}

		for (DocumentSignatureStatusInfoTypeV3 document : documentInfos) {
			String documentName = document.getDocumentName();
			final long downloadTransactionId = document.getTransactionId();

			final FinalWrapper<DocumentoAssinadoVO> wrapperDocAssinVO = new FinalWrapper();

			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				// The lookup must find exactly one row; zero or several rows write history and
				// abort the loop, leaving rows handled in earlier iterations already saved.
				hnd.execWithTX(new JapeSession.TXBlock() {

					public void doWithTx() throws Exception {
						EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
						Collection<DocumentoAssinadoVO> documentosAssinadosVOs = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("DocumentoAssinado", "this.NOMEARQUIVO = ? AND this.TRANSACTIONID = ?", new Object[] { documentName, Long.valueOf(transactionId) }), DocumentoAssinadoVO.class);

						if (documentosAssinadosVOs.size() > 1) {
							String msg = I18nServerSideBundle.getString("msgMoreThanOneRowFound", DigitalSignStatusResolver.class, documentName, new Object[]{Long.valueOf(transactionId)});
							DigitalSignatureManager.manuallyPersistHisDocAssinadoVO(DigitalSignatureManager.this.documentosAssinadosVO, msg, null, DigitalSignatureManager.DOWNLOAD, DigitalSignatureManager.this.isOperacaoManual(), false);
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00793", new Exception(msg));
						}
						
						if (documentosAssinadosVOs.size() <= 0) {
							String msg = I18nServerSideBundle.getString("msgFileNotFoundForTID", DigitalSignStatusResolver.class, documentName, new Object[]{Long.valueOf(transactionId)});
							DigitalSignatureManager.manuallyPersistHisDocAssinadoVO(DigitalSignatureManager.this.documentosAssinadosVO, msg, null, DigitalSignatureManager.DOWNLOAD, DigitalSignatureManager.this.isOperacaoManual(), false);
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00793", new Exception(msg));
						}

						wrapperDocAssinVO.setWrapperReference(documentosAssinadosVOs.iterator().next());
					}
				});
			} finally {
				JapeSession.close(hnd);
			}

			DocumentoAssinadoVO documentoAssinadoVO = wrapperDocAssinVO.getWrapperReference();
			CertillionStatus documentStatus = CertillionStatus.from(document.getStatus());
			if (documentStatus == CertillionStatus.SIGNATURE_VALID) {
				try {
					// The signed file is fetched from the signed-document endpoint plus the
					// per-document id and written to the same folder and CHAVEARQUIVO that
					// requestSignature uploaded from, replacing that file.
					downloadFile(documentoAssinadoVO.getCHAVEARQUIVO(), downloadTransactionId, path, this.restStr + "/document/signed/");
					documentoAssinadoVO.setSTATUS("A");
				} catch (Exception e) {
					String msg = I18nServerSideBundle.getString("msgDownloadFailed", DigitalSignStatusResolver.class, documentName);
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00794", new Exception(DigitalSignStatusResolver.buildMsgRestartProcess(msg)));
				}
			} else {
				// A known code maps to its letter, for example USER_CANCELED to "R". The detail
				// text comes from the status, falling back to the error-code message when that is
				// empty; an unknown code sets "E" and leaves DETALHESTATUS as it was.
				if (statusByCode.containsKey(Integer.valueOf(document.getStatus().getStatusCode()))) {
					int documentStatusCode = document.getStatus().getStatusCode();
					String internalStatus = (String) statusByCode.get(Integer.valueOf(documentStatusCode));
					String internalMsg = DigitalSignStatusResolver.getSuccessMessageFromStatus(internalStatus);
					if ((StringUtils.isEmpty(internalMsg))) {
						internalMsg = DigitalSignStatusResolver.getMessageFromErrorCode(documentStatusCode);
					}
					documentoAssinadoVO.setSTATUS(internalStatus);
					documentoAssinadoVO.setDETALHESTATUS(internalMsg);
				} else {
					documentoAssinadoVO.setSTATUS("E");
				}
			}

			// Stores the per-document transaction id from the reply in place of the batch id that
			// was used for the lookup above.
			documentoAssinadoVO.setTRANSACTIONID(String.valueOf(downloadTransactionId));
			manuallyPersistDocAssinadoVO(documentoAssinadoVO);
			downloadedDocuments.add(documentoAssinadoVO);
		}
		
		manuallyPersistHisDocAssinadoVO(downloadedDocuments, null, null, DOWNLOAD, isOperacaoManual(), true);
		
		return downloadedDocuments;
	}

	/**
	 * The suffix match is case-sensitive, so "a.PDF" falls through to application/octet-stream.
	 */
	public String getContentTypeFromExtension(String filePath) {
		if (filePath.endsWith(".pdf")) {
			return "application/pdf";
		}if (filePath.endsWith(".xml")) {
			return "application/xml";
		}

		return "application/octet-stream";
	}

	/**
	 * POSTs the raw bytes with 60-second connect and read timeouts and returns the response body,
	 * decoded with the platform charset, as the document hash. HTTPS connections get the
	 * client-certificate socket factory inside a transaction, because getFactory reads the
	 * database. A connect failure raises CORE_E00797, and a non-200 code raises CORE_E00799 with
	 * an extra hint for 401. The catch around it then re-registers that error as CORE_E00798 with
	 * the same message.
	 */
	private String uploadFile(InputStream inputStream, String url) throws Exception {
		String UPLOAD_PREVIX_ERROR = I18nServerSideBundle.getString("msgUploadFailure", DigitalSignStatusResolver.class) + ": ";
		HttpURLConnection connection = null;
		OutputStream os = null;

		if (inputStream == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00796", new Exception(UPLOAD_PREVIX_ERROR + I18nServerSideBundle.getString("msgNullFile", DigitalSignStatusResolver.class)));
		}

		try {
			URL resource = new URL(url);
			connection = (HttpURLConnection) resource.openConnection();
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(60000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-type", "application/octet-stream");

			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				if ((connection instanceof HttpsURLConnection)) {
					final HttpURLConnection connectionFinal = connection;
					hnd.execWithTX(new JapeSession.TXBlock() {

						public void doWithTx() throws Exception {
							((HttpsURLConnection) connectionFinal).setSSLSocketFactory(DigitalSignatureManager.this.getFactory());
						}
					});
				}
			} finally {
				JapeSession.close(hnd);
			}
			
			try {
				connection.connect();
			} catch (Exception e) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E00797", new Exception(DigitalSignStatusResolver.getConnectionFailMessage()));
			}

			os = connection.getOutputStream();

			int read;
			byte[] buffer = new byte[1024];
			// Copies in 1 KB chunks until read signals end of stream.
			while ((read = inputStream.read(buffer)) > 0) {
				os.write(buffer, 0, read);
			}

			inputStream.close();

			try {
				int respCode = connection.getResponseCode();
				if (respCode != HttpURLConnection.HTTP_OK) {
					StringBuilder msg = new StringBuilder();
					msg.append(UPLOAD_PREVIX_ERROR);
					msg.append(I18nServerSideBundle.getString("msgProviderRefusedUpload", DigitalSignStatusResolver.class));
					msg.append(" O erro retornado foi: ").append(respCode);
					if (respCode == 401) {
						msg.append(". Geralmente esse erro ocorre quando o CNPJ do assinante não está cadastrado no provedor de assinatura.");
					}
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00799", new Exception(msg.toString()));
				}
			} catch (Exception e) {
				throw (Exception)  SKError.registry(TSLevel.ERROR, "CORE_E00798", new Exception(e.getMessage()));
			}

			InputStream connectionIS = connection.getInputStream();

			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			while ((read = connectionIS.read(buffer)) > -1) {
				baos.write(buffer, 0, read);
			}

			return new String(baos.toByteArray());
		} finally {
			// Runs on every exit path, releasing the connection and the request stream even when
			// an error was raised.
			if (connection != null) {
				connection.disconnect();
			}
			if (os != null)
				os.close();
		}
	}

	/**
	 * GETs restUrl followed by the id, for example ".../document/signed/" plus 123 gives
	 * ".../document/signed/123", and writes the body to path/fileName, replacing any existing
	 * file. HTTPS uses the same client-certificate factory, with getFactory opening its own
	 * session; a non-200 code raises CORE_E00800.
	 */
	private void downloadFile(String fileName, long transactionId, File path, String restUrl) throws Exception {
		URL resource = new URL(restUrl + transactionId);

		HttpURLConnection connection = (HttpURLConnection) resource.openConnection();
		connection.setDoInput(true);
		connection.setDoOutput(false);
		connection.setRequestMethod("GET");

		if ((connection instanceof HttpsURLConnection)) {
			((HttpsURLConnection) connection).setSSLSocketFactory(getFactory());
		}

		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw (Exception)  SKError.registry(TSLevel.ERROR, "CORE_E00800", new Exception(I18nServerSideBundle.getString("msgProviderRefusedDownload", DigitalSignStatusResolver.class)));
		}

		InputStream is = connection.getInputStream();
		OutputStream os = new FileOutputStream(new File(path, fileName));

		int read;
		byte[] buffer = new byte[1024];
		while ((read = is.read(buffer)) > 0) {
			os.write(buffer, 0, read);
		}

		os.flush();
		os.close();

		connection.disconnect();
	}

	/**
	 * Refreshes in its own transaction with notifyIfIsNotLoggedUser false, so every status other
	 * than "S" reaches the handlers.
	 */
	public void processSignatureUpdate(long transactionId, int statusCode) throws Exception {
		refreshSignatureStatus(transactionId, false, true);
	}

	/**
	 * Does nothing when the row has no TIPONOTIFIC or no handler is registered for it; otherwise a
	 * new handler instance is loaded through the context class loader and called for each
	 * notification.
	 */
	private static void notifyUpdateStatusHandlers(DocumentoAssinadoVO documentoAssinadoVO, String errorMessage) throws Exception {
		String notificationEvent = documentoAssinadoVO.getTIPONOTIFIC();
		if (StringUtils.isNotEmpty(notificationEvent)) {
			String notificHandlerClass = (String) statusUpdateHandlerByType.get(notificationEvent);
			if (StringUtils.isNotEmpty(notificHandlerClass)) {
				ISignatureStatusUpdateHandler signatureUpdHandler = (ISignatureStatusUpdateHandler) ClasspathUtils.getClassFromContextClassLoader(notificHandlerClass).newInstance();
				signatureUpdHandler.statusUpdateHandler(documentoAssinadoVO, errorMessage);
			}
		}
	}

	/**
	 * Adds one by one, so a rejected document leaves the ones before it in the batch.
	 */
	public void setDocuments(List<DocumentoAssinadoVO> documentosAssinadosVO) throws Exception {
		for (DocumentoAssinadoVO documentoAssinadoVO : documentosAssinadosVO)
			addDocument(documentoAssinadoVO);
	}

	/**
	 * The first document fixes the requester and receiver of the batch, and each later one must
	 * match both and use an unused NOMEARQUIVO. All checks run before any change, so a rejected
	 * document leaves the state as it was. A first document with a null IDSOLICITANTE leaves
	 * requesterID unset, so the next document sets it instead.
	 */
	public void addDocument(DocumentoAssinadoVO documentoAssinadoVO) throws Exception {
		if (this.requesterID == null) {
			this.requesterID = documentoAssinadoVO.getIDSOLICITANTE();
		} else if (!this.requesterID.equals(documentoAssinadoVO.getIDSOLICITANTE())) {
			throw (Exception)  SKError.registry(TSLevel.ERROR, "CORE_E00801", new Exception(I18nServerSideBundle.getString("msgErrorDifferenteSenders", DigitalSignStatusResolver.class)));
		}

		if (this.recieverID == null) {
			this.recieverID = documentoAssinadoVO.getIDDESTINATARIO();
		} else if (!this.recieverID.equals(documentoAssinadoVO.getIDDESTINATARIO())) {
			throw (Exception)  SKError.registry(TSLevel.ERROR, "CORE_E00802", new Exception(I18nServerSideBundle.getString("msgErrorDifferenteRecievers", DigitalSignStatusResolver.class)));
		}

		if (this.fileNames.containsKey(documentoAssinadoVO.getNOMEARQUIVO())) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00803", new Exception(I18nServerSideBundle.getString("msgFileAlreadyExists", DigitalSignStatusResolver.class, documentoAssinadoVO.getNOMEARQUIVO())));
		}

		this.fileNames.put(documentoAssinadoVO.getNOMEARQUIVO(), null);
		this.documentosAssinadosVO.add(documentoAssinadoVO);
	}

	/**
	 * Removal goes through the list's equals-based remove and reports whether anything was
	 * removed.
	 */
	public boolean removeDocument(DocumentoAssinadoVO documentoAssinadoVO) {
		return this.documentosAssinadosVO.remove(documentoAssinadoVO);
	}

	/**
	 * Returns the shared static map itself, so changes made through it apply to every instance.
	 */
	public static Map<String, String> getStatusUpdateHandler() {
		return statusUpdateHandlerByType;
	}

	/**
	 * Rejects a type that is already registered, the built-in "OS" included, and an empty class
	 * name. The class itself is only loaded when a notification runs.
	 */
	public static void addStatusUpdateHandler(String type, String handlerClass) throws Exception {
		if (statusUpdateHandlerByType.containsKey(type)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00804", new Exception(I18nServerSideBundle.getString("msgHandlerAlreadyExists", DigitalSignStatusResolver.class, type)));
		}

		if (StringUtils.isEmpty(handlerClass)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00805", new Exception(I18nServerSideBundle.getString("msgHandlerCannotBeNull", DigitalSignStatusResolver.class)));
		}

		statusUpdateHandlerByType.put(type, handlerClass);
	}

	/**
	 * Saves in its own session and transaction; the DocumentoAssinado row must already exist,
	 * since it is found by primary key.
	 */
	public static void manuallyPersistDocAssinadoVO(final DocumentoAssinadoVO documentoAssinadoVO) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {

				public void doWithTx() throws Exception {
					PersistentLocalEntity entity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("DocumentoAssinado", new Object[] { documentoAssinadoVO.getNUDOC() });
					entity.setValueObject((EntityVO) documentoAssinadoVO);
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * With utilizaTransacao false the insert joins whatever transaction the caller already has
	 * open.
	 */
	public static void manuallyPersistHisDocAssinadoVO(final DynamicVO historicoVO, boolean utilizaTransacao) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			if (utilizaTransacao) {
				hnd.execWithTX(new JapeSession.TXBlock() {

					public void doWithTx() throws Exception {
						DigitalSignatureManager.persistHisDocAssinado(historicoVO);
					}
				});
			} else {
				persistHisDocAssinado(historicoVO);
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * A CONSULTA event first deletes earlier query rows for the same NUDOC, so each document keeps
	 * only its latest query entry while other events accumulate. The filter matches code 2 as a
	 * literal, which is the value of CONSULTA.
	 */
	public static void persistHisDocAssinado(final DynamicVO historicoVO) throws Exception {
		if (historicoVO.getProperty("CODEVENTO").equals(CONSULTA)) {
			EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("HistoricoAssinaturaDigital", "this.CODEVENTO = 2 and this.NUDOC = ?", new Object[] { historicoVO.getProperty("NUDOC") }));
		}
		EntityFacadeFactory.getDWFFacade().createEntity("HistoricoAssinaturaDigital", (EntityVO) historicoVO);
	}

	/**
	 * Writes one history row per document; an empty list writes nothing. It needs a logged-in user
	 * for CODUSU. CODEVENTO becomes REENVIO_FORCADO when the document's transient EHREENVIO is
	 * true, ERRO holds the stackTrace characters, and SOLICITACAO_MANUAL is 1 or 0.
	 */
	public static void manuallyPersistHisDocAssinadoVO(List<DocumentoAssinadoVO> documentosAssinadosVO, String msg, String stackTrace, BigDecimal codEvento, boolean operacaoManual, boolean usaTransacao) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		for (DocumentoAssinadoVO documentoAssinadoVO : documentosAssinadosVO) {
			DynamicVO historicoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("HistoricoAssinaturaDigital");
			BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
			DynamicVO dynVo = (DynamicVO) documentoAssinadoVO;
			boolean ehReenvio = (dynVo.containsProperty("EHREENVIO")) && (dynVo.getProperty("EHREENVIO").equals(Boolean.valueOf(true)));

			historicoVO.setProperty("NUDOC", documentoAssinadoVO.getNUDOC());
			historicoVO.setProperty("CODEVENTO", (ehReenvio) ? REENVIO_FORCADO : codEvento);
			historicoVO.setProperty("TIPODOC", documentoAssinadoVO.getTIPONOTIFIC());
			historicoVO.setProperty("CHAVEDOC", documentoAssinadoVO.getCHAVEARQUIVO());
			historicoVO.setProperty("MSG", msg);
			historicoVO.setProperty("HASHARQUIVO", documentoAssinadoVO.getHASHARQUIVO());
			historicoVO.setProperty("TRANSACTIONID", documentoAssinadoVO.getTRANSACTIONID());
			historicoVO.setProperty("DHEVENTO", TimeUtils.getNow());
			historicoVO.setProperty("CODUSU", codUsuLogado);
			historicoVO.setProperty("MSG", "");
			// A null or empty stackTrace copies the document's status; any other text, for example
			// an exception message, records "E".
			historicoVO.setProperty("STATUS_ASSINATURA", (stackTrace == null) || (stackTrace.equals("")) ? documentoAssinadoVO.getSTATUS() : "E");
			historicoVO.setProperty("DETALHES_STATUS", documentoAssinadoVO.getDETALHESTATUS());
			historicoVO.setProperty("SOLICITACAO_MANUAL", (operacaoManual) ? BigDecimal.ONE : BigDecimal.ZERO);
			historicoVO.setProperty("ERRO", (stackTrace != null) ? stackTrace.toCharArray() : null);

			manuallyPersistHisDocAssinadoVO(historicoVO, usaTransacao);
		}
	}

	/**
	 * The configuration root plus "/Sistema/DocumentoAssinado/"; the trailing slash lets callers
	 * append CHAVEARQUIVO directly.
	 */
	public static String diretorioBaseAssinatura() {
		return new StringBuilder().append(REG_JBOSS_CONF_DIR).append("/Sistema/").append("DocumentoAssinado").append("/").toString();
	}

	/*
	 * Caminho do diretório que contém os certificados digitais, nomeados pelo CPF/CNPJ do solicitante.
	 */
	public static String diretorioBaseCertificado() {
		// Ends with a slash so callers can append an id directly: signSoap appends requesterID and
		// getFactory appends CGC_CPF.
		return REG_JBOSS_CONF_DIR + "/Sistema/CertificadoDigital/";
	}

	/**
	 * Esse metodo obtem o caminho do diretorio onde os certificados estão hospedados no servidor.
	 */
	public static String getBaseFolder() {
		// Returns the same path as diretorioBaseCertificado.
		return REG_JBOSS_CONF_DIR + "/Sistema/CertificadoDigital/";
	}

	/**
	 * Reads the holder on the current thread, which is why every call site runs after
	 * requestSignature or getStatusResp has set it; output goes to standard out.
	 */
	private void logDebug(String msg) {
		if ((current == null) || (!((DigitalSignThreadLocal)current.get()).isLogEnable())) {
			return;
		}
		System.out.println("[DigSign " + msg + "DigSign]");
	}

	/**
	 * Inner, non-static class, so each instance needs an enclosing manager; that is why the
	 * anonymous transaction blocks create it through DigitalSignatureManager.this.
	 */
	class DigitalSignThreadLocal {
		private String requesterID;
		private String interno;
		private boolean logEnable;

		public DigitalSignThreadLocal(String requesterID, String interno) {
			this.requesterID = requesterID;
			this.interno = interno;
			ServerMBean snkMBean = new SankhyawMBeanImpl();
			// The flag is fixed when the holder is built: Boolean.getBoolean reads the JVM system
			// property, and the MBean property is parsed as a second source, so either being
			// "true" enables logging.
			this.logEnable = (Boolean.getBoolean(DigitalSignatureManager.SIGN_MBEAN_ENABLE_DEBUG)) || (Boolean.parseBoolean(snkMBean.getProperty(DigitalSignatureManager.SIGN_MBEAN_ENABLE_DEBUG)));
		}

		public String getRequesterID() {
			return this.requesterID;
		}

		public void setRequesterID(String requesterID) {
			this.requesterID = requesterID;
		}

		public String getInterno() {
			return this.interno;
		}

		public void setInterno(String interno) {
			this.interno = interno;
		}

		public boolean isLogEnable() {
			return this.logEnable;
		}

		public void setLogEnable(boolean logEnable) {
			this.logEnable = logEnable;
		}
	}
}
