/*
 * Manages one batch of signature-request documents sent to a remote signing service. Documents are
 * queued with addDocument or setDocuments, which fix a single requester and receiver.
 * requestSignature uploads each file over REST to get a hash and then sends one SOAP batch
 * request. Later, refreshSignatureStatus or downloadsSignatedDocuments poll the transaction, map
 * the provider's status code to a one-letter STATUS, persist each row and notify handlers
 * registered by notification type. HTTPS traffic uses the requester's PKCS12 certificate, and the
 * static maps are shared by every instance and thread.
 */
package br.com.meldaria.modelcore.assinaturadigital;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.listeners.tsi.CertificadoDigitalListener;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.DocumentoAssinadoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.certillion.api.BatchInfoType;
import com.certillion.api.BatchSignatureReqTypeV2;
import com.certillion.api.BatchSignatureRespTypeV2;
import com.certillion.api.BatchSignatureStatusRespTypeV2;
import com.certillion.api.DocumentSignatureStatusInfoTypeV3;
import com.certillion.api.MessagingModeType;
import com.certillion.api.SignaturePortType;
import com.certillion.api.SignatureStandardType;
import com.certillion.api.SignatureStatusReqType;
import com.certillion.api.StatusTypeV2;
import com.certillion.api.UserType;
import com.certillion.utils.CertillionStatus;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.Crypter;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.HttpsKeyManager;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;
import javax.xml.ws.handler.Handler;

public class DigitalSignatureManager {
	/**
	 * Maps provider status codes to the one-letter STATUS values written to DocumentoAssinado
	 * rows. Key -1 is the fallback: refreshSignatureStatus uses it for unmapped codes, and
	 * requestSignature uses it when no code can be parsed from an error.
	 */
	private static Map<Integer, String> statusByCode;
	/**
	 * Maps a document's TIPONOTIFIC value to the fully qualified handler class that
	 * notifyUpdateStatusHandlers instantiates by reflection. It is static, so entries added
	 * through addStatusUpdateHandler apply to every instance.
	 */
	private static Map<String, String> statusUpdateHandlerByType;
	/**
	 * Documents queued for this batch, in insertion order. requestSignature and revokeSignature
	 * act on all of them.
	 */
	private List<DocumentoAssinadoVO> documentosAssinadosVO;
	/**
	 * Used only as a set of file names: values are always null and only containsKey is read, to
	 * reject a second document with the same NOMEARQUIVO.
	 */
	private Map<String, String> fileNames;
	/**
	 * REST base URL: "/uploadDocument" is appended for uploads and "/document/signed/" for
	 * downloads.
	 */
	private String restStr;
	private String wsdlStr;
	static {
		statusByCode = new HashMap<Integer, String>();
		statusByCode.put(-1, "E"); // ERRO
		statusByCode.put(CertillionStatus.REQUEST_OK.getCode(), "A"); // APROVADO
		statusByCode.put(CertillionStatus.TRANSACTION_IN_PROGRESS.getCode(), "S"); // EM PROCESSAMENTO
		statusByCode.put(CertillionStatus.USER_CANCELED.getCode(), "R"); //REJEITADO pelo assinante
		statusByCode.put(CertillionStatus.MESSAGE_EXPIRED.getCode(), "T"); // timeout expirou
		
		statusUpdateHandlerByType = new HashMap<String, String>();
		statusUpdateHandlerByType.put("OS", "com.meldaria.model.apps.servico.OSSignatureStatusUpdateHandler");
	}
	
	public static ThreadLocal<DigitalSignThreadLocal> current = new ThreadLocal<>();
	/**
	 * Parsed in the constructor, so every Service.create call here gets an already validated URL.
	 */
	private URL wsdlURL;
	// converte o parametro de minutos para segundos
	private int maxTimeout = Math.max(MGECoreParameter.getParameterAsInt("core.timeout.assinatura.digital"),1) * 60;
	/**
	 * Primary key of the CertificadoDigital row whose certificate and INTERNO value are used. It
	 * is taken from the first added document if not set beforehand.
	 */
	private String requesterID;
	/**
	 * Identifier sent as the signing user in the batch request, taken from the first added
	 * document if not set beforehand.
	 */
	private String recieverID;

	public String getRequesterID() {
		return requesterID;
	}

	public void setRequesterID(String requesterID) {
		this.requesterID = requesterID;
	}

	public String getRecieverID() {
		return recieverID;
	}

	public void setRecieverID(String recieverID) {
		this.recieverID = recieverID;
	}

	/**
	 * Per-thread holder for the requester id and the INTERNO column of its certificate row. It is
	 * stored in the static current field just before each SOAP call, so code running on the same
	 * thread during that call can read it.
	 */
	class DigitalSignThreadLocal {
		private String requesterID;
		private String interno;

		public DigitalSignThreadLocal(String requesterID, String interno) {
			this.requesterID = requesterID;
			this.interno = interno;
		}

		public String getRequesterID() {
			return requesterID;
		}

		public void setRequesterID(String requesterID) {
			this.requesterID = requesterID;
		}

		public String getInterno() {
			return interno;
		}

		public void setInterno(String interno) {
			this.interno = interno;
		}
	}
	
	/**
	 * Reads both service URLs from parameters and fails fast with a resolver message if either is
	 * malformed. Only the WSDL URL is kept as a URL object; the REST one is kept as a string.
	 */
	public DigitalSignatureManager() throws Exception {
		restStr = (String) MGECoreParameter.getParameter("core.rest.url.assinatura.digital");
		wsdlStr = (String) MGECoreParameter.getParameter("core.wsdl.url.assinatura.digital");
		try {
			// The parsed result is discarded; this only validates restStr before it is used for
			// string concatenation later.
			new URL(restStr);
		} catch (MalformedURLException e) {
			throw new Exception(DigitalSignStatusResolver.getURLErrorMessage(restStr));
		}
		try {
			wsdlURL = new URL(wsdlStr);
		} catch (MalformedURLException e) {
			throw new Exception(DigitalSignStatusResolver.getURLErrorMessage(wsdlStr));
		}
		
		documentosAssinadosVO = new ArrayList<DocumentoAssinadoVO>();
		fileNames = new HashMap<String, String>();
	}
	
	/**
	 * Sends every queued document for signature as one asynchronous batch. If the SOAP call
	 * throws, every document is persisted with status E and the method returns without throwing.
	 * If the provider answers with a status other than REQUEST_OK, it throws without persisting
	 * anything. On success, each row gets its hash, the shared transaction id and status S.
	 */
	public void requestSignature(String note) throws Exception {
		if (documentosAssinadosVO.size() <= 0) {
			String msgError = DigitalSignStatusResolver.buildMsgRestartProcess(I18nServerSideBundle.getString("msgNoDocumentsToBeSigned", DigitalSignStatusResolver.class));
			throw new Exception(msgError);
		}

		Map<BigDecimal, String> hashFiles = new HashMap<BigDecimal, String>();
		String fullFilePath = null;
		String fileHash;
		for (DocumentoAssinadoVO documentoAssinadoVO : documentosAssinadosVO) {
			// The file is read from DocumentoAssinadoVO.FILE_PATH concatenated with the document's
			// CHAVEARQUIVO. downloadsSignatedDocuments later writes the signed copy under the same
			// directory and name.
			fullFilePath = new StringBuilder(DocumentoAssinadoVO.FILE_PATH).append(documentoAssinadoVO.getCHAVEARQUIVO()).toString();
			File file = new File(fullFilePath);
			if (!file.exists()) {
				String msgError = DigitalSignStatusResolver.buildMsgRestartProcess(
						new StringBuilder(I18nServerSideBundle.getString("msgFileNotFound", DigitalSignStatusResolver.class)).append(fullFilePath).toString());
				throw new FileNotFoundException(msgError);
			}

			fileHash = null;
			// The response body of the upload is taken as the file's hash, and that hash is what
			// the batch request refers to.
			fileHash = uploadFile(new FileInputStream(file), new StringBuilder(restStr).append("/uploadDocument").toString());
			if (fileHash == null) {
				String msgError = DigitalSignStatusResolver.buildMsgRestartProcess(
						new StringBuilder(I18nServerSideBundle.getString("msgUploadError", DigitalSignStatusResolver.class)).append(DocumentoAssinadoVO.FILE_PATH).toString());
				throw new Exception(msgError);
			}

			// Hashes are keyed by NUDOC, so the second loop can pair each document with its own
			// uploaded hash.
			hashFiles.put(documentoAssinadoVO.getNUDOC(), fileHash);
		}

		Service signatureService = Service.create(wsdlURL, new QName("http://esec.com.br/mss/ap", "SignatureService"));
		SignaturePortType endpoint = getEndpoint(signatureService);
		// Every document is requested with the Adobe PDF signature standard, whatever content type
		// getContentTypeFromExtension reports.
		SignatureStandardType standard = SignatureStandardType.ADOBEPDF;
		BatchSignatureReqTypeV2 batchSignatureReq = new BatchSignatureReqTypeV2();

		UserType user = new UserType();
		user.setIdentifier(recieverID);
		batchSignatureReq.setUser(user);
		batchSignatureReq.setDataToBeDisplayed(note);
		batchSignatureReq.setSignatureStandard(standard);
		int apId = MGECoreParameter.getParameterAsInt("core.ap.id.assinatura.digital");
		batchSignatureReq.setApId(apId);
		// Asynchronous mode: the call returns a transaction id, and the outcome is fetched later
		// through refreshSignatureStatus or downloadsSignatedDocuments.
		batchSignatureReq.setMessagingMode(MessagingModeType.ASYNCH_CLIENT_SERVER);
		// maxTimeout is in seconds. A parameter of 5 minutes gives 5 * 60 = 300, and 0 or a
		// negative value is raised to 1 minute, giving 60.
		batchSignatureReq.setTimeOut(new BigInteger(String.valueOf(maxTimeout)));

		// The generated getter returns the live list held by the request, so adding to it fills
		// the request directly.
		List<BatchInfoType> documents = batchSignatureReq.getDocumentsToBeSigned();
		BatchInfoType document;
		for (DocumentoAssinadoVO documentoAssinadoVO : documentosAssinadosVO) {
			document = new BatchInfoType();
			document.setDocumentName(documentoAssinadoVO.getNOMEARQUIVO());
			document.setContentType(getContentTypeFromExtension(documentoAssinadoVO.getNOMEARQUIVO()));
			document.setHash(hashFiles.get(documentoAssinadoVO.getNUDOC()));
			documents.add(document);
		}

		BatchSignatureRespTypeV2 batchSignatureResp = null;
		String status = null;
		String statusDetail = null;
		try {
			JapeSession.SessionHandle hnd = null;
			try {
				// The session exists only to read the certificate row and fill the thread-local.
				// It is closed before the SOAP call, while the thread-local value stays set for
				// that call.
				hnd = JapeSession.open();
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
						DynamicVO certificadoDigitalVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("CertificadoDigital",
								new Object[] { requesterID });
						String interno = certificadoDigitalVO.asString("INTERNO");
						DigitalSignThreadLocal threadLocal = new DigitalSignThreadLocal(requesterID, interno);
						current.set(threadLocal);
					}
				});
			} finally {
				JapeSession.close(hnd);
			}
			batchSignatureResp = endpoint.batchSignatureV2(batchSignatureReq);
			status = "S"; // EM PROCESSAMENTO
			statusDetail = DigitalSignStatusResolver.getSuccessMessageFromStatus(status);
		} catch (Exception e) {
			status = "E"; // ERRO
			// Pulls the provider code out of the exception text. For example, a message containing
			// "StatusCode=108" yields 108; with no match the code is -1.
			Pattern statusCodePattern = Pattern.compile("statusCode=(\\d+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			Matcher statusCodeMatcher = statusCodePattern.matcher(e.getMessage());
			int errorCode;
			if (!statusCodeMatcher.find()) {
				errorCode = -1;
				statusDetail = DigitalSignStatusResolver.getMessageFromErrorCode(errorCode);
			} else {
				String errorCodeStr = statusCodeMatcher.group(1);
				if (StringUtils.isNotEmpty(errorCodeStr)) {
					errorCode = Integer.parseInt(errorCodeStr);
					statusDetail = DigitalSignStatusResolver.getMessageFromErrorCode(errorCode);
				}
			}

			// All documents share the same error detail and a fresh request time. Each is written
			// in its own transaction by manuallyPersistDocAssinadoVO.
			for (DocumentoAssinadoVO documentoAssinadoVO : documentosAssinadosVO) {
				documentoAssinadoVO.setDHSOLIC(TimeUtils.getNow());
				documentoAssinadoVO.setDHRESP(null);
				documentoAssinadoVO.setSTATUS("E"); // ERRO
				documentoAssinadoVO.setDETALHESTATUS(statusDetail);
				manuallyPersistDocAssinadoVO(documentoAssinadoVO);
			}

			return;
		}

		// valueOf requires the status message to equal an enum constant name exactly. Any other
		// text raises IllegalArgumentException.
		CertillionStatus batchSignatureStatus = CertillionStatus.valueOf(batchSignatureResp.getStatus().getStatusMessage());
		if (batchSignatureStatus != CertillionStatus.REQUEST_OK) {
			int errorCode = batchSignatureStatus.getCode();
			throw new Exception(DigitalSignStatusResolver.getMessageFromErrorCode(errorCode));
		}

		// One transaction id is shared by the whole batch. doSetStatusOnVOs later finds all these
		// rows again by this TRANSACTIONID.
		long transactionId = batchSignatureResp.getTransactionId();
		for (DocumentoAssinadoVO documentoAssinadoVO : documentosAssinadosVO) {
			documentoAssinadoVO.setHASHARQUIVO(hashFiles.get(documentoAssinadoVO.getNUDOC()));
			documentoAssinadoVO.setTRANSACTIONID(String.valueOf(transactionId));
			documentoAssinadoVO.setSTATUS("S");
			documentoAssinadoVO.setDHSOLIC(TimeUtils.getNow());
			documentoAssinadoVO.setDHRESP(null);
			documentoAssinadoVO.setDETALHESTATUS(DigitalSignStatusResolver.getSuccessMessageFromStatus("S"));
			manuallyPersistDocAssinadoVO(documentoAssinadoVO);
		}
	}

	/**
	 * Returns null for a null service. Otherwise it replaces the port's handler chain with a
	 * single SOAPSignHandler, so every message sent through this endpoint passes through that
	 * handler.
	 */
	private SignaturePortType getEndpoint(Service signatureService) {
		if (signatureService == null) {
			return null;
		}

		SignaturePortType endpoint = (SignaturePortType) signatureService.getPort(SignaturePortType.class);
		if (endpoint instanceof BindingProvider) {
			BindingProvider bindingProvider = (BindingProvider) endpoint;
			List<Handler> handlerChain = new ArrayList<Handler>();
			handlerChain.add(new SOAPSignHandler());
			bindingProvider.getBinding().setHandlerChain(handlerChain);
		}

		return endpoint;
	}
	
	
	/**
	 * Builds an SSL socket factory from the requester's client certificate. The keystore file is
	 * CertificadoDigitalListener.CERT_PATH plus the row's CGC_CPF, and its password is the
	 * decrypted INTERNO value. It reads the database, so uploadFile calls it inside a transaction;
	 * a missing row becomes an Exception naming the requester id.
	 */
	private SSLSocketFactory getFactory() throws Exception {
		//load user certificate to sign
		DynamicVO certificadoDigitalVO = null;
		try {
			certificadoDigitalVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
					.findEntityByPrimaryKeyAsVO("CertificadoDigital", new Object[] { requesterID });
		} catch (FinderException e) {
			throw new Exception("Certificate not found for Requester ID " + requesterID);
		}
		
		String certFilePath = new StringBuilder(CertificadoDigitalListener.CERT_PATH).append(certificadoDigitalVO.asString("CGC_CPF")).toString();
		FileInputStream certFileIs = new FileInputStream(new File(certFilePath));
		
		Crypter crypter = new Crypter();
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		String pKeyPassword = new String(crypter.decrypt(certificadoDigitalVO.asString("INTERNO").getBytes()));
		keyStore.load(certFileIs, pKeyPassword.toCharArray());
		certFileIs.close();
		keyManagerFactory.init(keyStore, pKeyPassword.toCharArray());
		
		Enumeration<String> aliases = keyStore.aliases();
		// Only the first alias is used, so the keystore is expected to hold the client key first.
		// An empty keystore makes nextElement throw NoSuchElementException.
		String certificateAlias = aliases.nextElement();
		
		SSLContext context = createContext(keyStore, pKeyPassword.toCharArray(), certificateAlias);
		return context.getSocketFactory();
	}
	
	
	/**
	 * Combines the client key manager with the JVM default trust managers into a TLS context. Any
	 * checked failure is rethrown as a RuntimeException whose cause is the original exception.
	 */
	private SSLContext createContext(KeyStore loadedKeyStore, char[] password, String alias) {
		SSLContext sslContext = null;
		try {
			KeyManager[] keyManagers = createKeyManagers(loadedKeyStore, password, alias);
			TrustManager[] trustManagers = createTrustManagers();
			sslContext = SSLContext.getInstance("TLS");
			// A null SecureRandom makes the SSLContext use its default random source.
			sslContext.init(keyManagers, trustManagers, null);
		} catch (Exception e) {
			RuntimeException re = new RuntimeException(e.getMessage()); 
			re.initCause(e);
			throw re;
		}
		return sslContext;
	}
	
	/**
	 * Wraps the alias's private key, certificate and chain in a single HttpsKeyManager, which
	 * presents that certificate during the TLS handshake.
	 */
	public KeyManager[] createKeyManagers(KeyStore loadedKeyStore, char[] password, String alias) throws Exception {
		KeyStore.PrivateKeyEntry keyEntry = getKeyEntry(loadedKeyStore, password, alias);
		PrivateKey privateKey = keyEntry.getPrivateKey();
		X509Certificate certificate = (X509Certificate)keyEntry.getCertificate();
		Certificate[] certificateChain = keyEntry.getCertificateChain();
		HttpsKeyManager keyManager = new HttpsKeyManager(certificate, privateKey, certificateChain);
		return new KeyManager[] {keyManager};
	}
	
	private KeyStore.PrivateKeyEntry getKeyEntry(KeyStore loadedKeyStore, char[] password, String alias) throws Exception {
		// getEntry returns null for an unknown alias, which then fails in createKeyManagers. A
		// non-private-key entry fails here with a ClassCastException.
		return (KeyStore.PrivateKeyEntry) loadedKeyStore.getEntry(alias, new  KeyStore.PasswordProtection(password));
	}
	
	public TrustManager[] createTrustManagers() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		// valida o servidor contra o trust store padrao da JVM
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init((KeyStore) null);
		return trustManagerFactory.getTrustManagers();
	}
	
	/**
	 * Marks every queued document as status D and records the reason in the matching
	 * DocumentoAssinadoExcluido row. It is allowed only when every document is already approved
	 * (status A). It opens no session of its own, so it runs in the caller's session and
	 * transaction.
	 */
	public void revokeSignature(String reason) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		if (documentosAssinadosVO.size() <= 0) {
			String msgError = DigitalSignStatusResolver.buildMsgRestartProcess(I18nServerSideBundle.getString("msgNoDocumentsToBeRevoked", DigitalSignStatusResolver.class));
			throw new Exception(msgError);
		}

		if (!canRevokeSignatureForAllDocuments()) {
			String msgError = DigitalSignStatusResolver.buildMsgRestartProcess(I18nServerSideBundle.getString("msgAllDocsNeedsToBeSigned", DigitalSignStatusResolver.class));
			throw new Exception(msgError);
		}

		PersistentLocalEntity persistentLocalEntity;
		for (DocumentoAssinadoVO documentoAssinadoVO : documentosAssinadosVO) {
			documentoAssinadoVO.setSTATUS("D"); // EXCLUIDO
			documentoAssinadoVO.setDETALHESTATUS(DigitalSignStatusResolver.getSuccessMessageFromStatus("D"));
			persistentLocalEntity = dwfEntityFacade.findEntityByPrimaryKey("DocumentoAssinado", new Object[] { documentoAssinadoVO.getNUDOC() });
			persistentLocalEntity.setValueObject(documentoAssinadoVO);

			// The DocumentoAssinadoExcluido row with the same NUDOC must already exist; the lookup
			// happens right after the main row is updated.
			persistentLocalEntity = dwfEntityFacade.findEntityByPrimaryKey("DocumentoAssinadoExcluido", new Object[] { documentoAssinadoVO.getNUDOC() });
			DynamicVO documentoAssinadoExcluidoVO = (DynamicVO) persistentLocalEntity.getValueObject();
			documentoAssinadoExcluidoVO.setProperty("MOTIVOEXC", reason);
			persistentLocalEntity.setValueObject((EntityVO)documentoAssinadoExcluidoVO);
		}
	}

	/**
	 * Returns false for an empty list, and true only when every queued document has STATUS exactly
	 * "A".
	 */
	private boolean canRevokeSignatureForAllDocuments() {
		if (documentosAssinadosVO.size() <= 0) {
			return false;
		}

		for (DocumentoAssinadoVO documentoAssinadoVO : documentosAssinadosVO) {
			if (!"A".equals(documentoAssinadoVO.getSTATUS())) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Asks the provider for the status of a transaction. The certificate thread-local is filled
	 * first, either in the caller's transaction or in a new one when useManualTransaction is true.
	 * The session is closed before the SOAP call is made.
	 */
	private BatchSignatureStatusRespTypeV2 getStatusResp(long transactionId, boolean useManualTransaction) throws Exception {
		Service signatureService = Service.create(wsdlURL, new QName("http://esec.com.br/mss/ap", "SignatureService"));
		SignaturePortType endpoint = getEndpoint(signatureService);
		SignatureStatusReqType signatureStatusReqType = new SignatureStatusReqType();
		signatureStatusReqType.setTransactionId(transactionId);
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			if (!useManualTransaction) {
				setInternoOnThreadLocal();
			} else {
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						setInternoOnThreadLocal();
					}
				});
			}
		} finally {
			JapeSession.close(hnd);
		}

		return endpoint.batchSignatureStatusV3(signatureStatusReqType);
	}
	
	/**
	 * Same lookup as in requestSignature: loads the requester's CertificadoDigital row and stores
	 * its INTERNO value with the requester id in current for this thread.
	 */
	private void setInternoOnThreadLocal() throws Exception {
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		DynamicVO certificadoDigitalVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("CertificadoDigital", new Object[] { requesterID });
		String interno = certificadoDigitalVO.asString("INTERNO");
		DigitalSignThreadLocal threadLocal = new DigitalSignThreadLocal(requesterID, interno);
		current.set(threadLocal);
	}
	
	/**
	 * Polls the provider and applies the mapped status to every row of the transaction. Any
	 * failure getting the response, or a null response, is reported with the generic
	 * msgErroAoAtualizarStatus text instead of the original exception.
	 */
	public List<DocumentoAssinadoVO> refreshSignatureStatus(long transactionId, final boolean notifyIfIsNotLoggedUser, boolean useManualTransaction) throws Exception {
		List<DocumentoAssinadoVO> refreshedDocuments = new ArrayList<DocumentoAssinadoVO>();
		BatchSignatureStatusRespTypeV2 statusResp = null;
		try {
			statusResp = getStatusResp(transactionId, useManualTransaction);
		} catch (Exception e) {
			String msgError = I18nServerSideBundle.getString("msgErroAoAtualizarStatus", DigitalSignStatusResolver.class);
			throw new Exception(msgError);
		}

		if (statusResp == null) {
			String msgError = I18nServerSideBundle.getString("msgErroAoAtualizarStatus", DigitalSignStatusResolver.class);
			throw new Exception(msgError);
		}

		StatusTypeV2 statusType = statusResp.getStatus();
		int statusCode = statusType.getStatusCode();
		String errorMsg = null;
		String internalStatus = null;
		
		// For example, the code of TRANSACTION_IN_PROGRESS maps to "S". An unmapped code such as
		// 999 gets an error message from the resolver and the fallback status from key -1.
		if (statusByCode.containsKey(statusCode)) {
			internalStatus = statusByCode.get(statusCode);
		} else {
			errorMsg = DigitalSignStatusResolver.getMessageFromErrorCode(statusCode);
			internalStatus = statusByCode.get(-1);
		}

		refreshedDocuments = setStatusOnVOs(transactionId, internalStatus, statusCode, notifyIfIsNotLoggedUser, errorMsg, useManualTransaction);
		// The throw comes after setStatusOnVOs, so rows already carry the error status and
		// handlers have been notified before the caller sees the exception.
		if (StringUtils.isNotEmpty(errorMsg)) {
			throw new Exception(errorMsg);
		}
		
		return refreshedDocuments;
	}
	
	/**
	 * Runs doSetStatusOnVOs in the caller's transaction, or in a new one when useManualTransaction
	 * is true, and returns the rows as re-read after the update.
	 */
	private List<DocumentoAssinadoVO> setStatusOnVOs(final long transactionId, final String internalStatus,
			int statusCode, final boolean notifyIfIsNotLoggedUser, final String errorMsg, boolean useManualTransaction) throws Exception {

		final List<DocumentoAssinadoVO> refreshedDocuments = new ArrayList<DocumentoAssinadoVO>();
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			if (!useManualTransaction) {
				doSetStatusOnVOs(refreshedDocuments, transactionId, internalStatus, errorMsg, notifyIfIsNotLoggedUser);
			} else {
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						doSetStatusOnVOs(refreshedDocuments, transactionId, internalStatus, errorMsg, notifyIfIsNotLoggedUser);
					}
				});
			}
		} finally {
			JapeSession.close(hnd);
		}
		
		return refreshedDocuments;
	}
		
	/**
	 * Works from the database rather than the in-memory queue: it finds every DocumentoAssinado
	 * row with this TRANSACTIONID, so it works on a fresh instance with no queued documents. Each
	 * row gets the response time, status and detail, is saved, and is then re-read so the returned
	 * VO reflects the stored values.
	 */
	private void doSetStatusOnVOs(final List<DocumentoAssinadoVO> refreshedDocuments, long transactionId, final String internalStatus,
			final String errorMsg, final boolean notifyIfIsNotLoggedUser) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Collection<DocumentoAssinadoVO> documentosAssinadosVOs = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("DocumentoAssinado",
				"this.TRANSACTIONID = ?", new Object[] { transactionId }), DocumentoAssinadoVO.class);
		
		for (DocumentoAssinadoVO documentoAssinadoVO : documentosAssinadosVOs) {
			documentoAssinadoVO.setDHRESP(TimeUtils.getNow());
			documentoAssinadoVO.setSTATUS(internalStatus);
			documentoAssinadoVO.setDETALHESTATUS(DigitalSignStatusResolver.getSuccessMessageFromStatus(internalStatus));
			PersistentLocalEntity persistentLocalEntity = dwfEntityFacade.findEntityByPrimaryKey("DocumentoAssinado", new Object[] { documentoAssinadoVO.getNUDOC() });
			persistentLocalEntity.setValueObject(documentoAssinadoVO);
			DynamicVO documentoAssinadoVORefreshedDynamicVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("DocumentoAssinado", new Object[] { documentoAssinadoVO.getNUDOC() });
			
			DocumentoAssinadoVO documentoAssinadoVORefreshed = (DocumentoAssinadoVO) documentoAssinadoVORefreshedDynamicVO.wrapInterface(DocumentoAssinadoVO.class);
			refreshedDocuments.add(documentoAssinadoVORefreshed);
			// Handlers are never called while the status is still S. Otherwise they are called
			// when notifyIfIsNotLoggedUser is false, or when the row's CODUSU differs from the
			// logged user. For example, with the flag true, CODUSU 10 and current user 10 there is
			// no notification, but current user 12 triggers one.
			if (!"S".equals(internalStatus) && 
					(!notifyIfIsNotLoggedUser || documentoAssinadoVORefreshed.getCODUSU().compareTo(AuthenticationInfo.getCurrent().getUserID()) != 0)) {
				notifyUpdateStatusHandlers(documentoAssinadoVORefreshed, errorMsg);
			}
		}		
	}

	/**
	 * Fetches signed files once the whole transaction reports REQUEST_OK; any other code returns
	 * an empty list without touching rows. For each document in the response, it finds its row by
	 * file name and transaction id and sets the status from the per-document result. Each row is
	 * persisted in its own transaction, so an exception part-way leaves earlier documents already
	 * saved.
	 */
	public List<DocumentoAssinadoVO> downloadsSignatedDocuments(final long transactionId) throws Exception {
		List<DocumentoAssinadoVO> downloadedDocuments = new ArrayList<DocumentoAssinadoVO>();

		// checa o status
		BatchSignatureStatusRespTypeV2 statusResp = getStatusResp(transactionId, true);
		StatusTypeV2 statusType = statusResp.getStatus();
		int statusCode = statusType.getStatusCode();
		if (statusCode != CertillionStatus.REQUEST_OK.getCode()) {
			return downloadedDocuments;
		}

		final List<DocumentSignatureStatusInfoTypeV3> documentInfos = statusResp.getDocumentSignatureStatus();
		File path = new File(DocumentoAssinadoVO.FILE_PATH);
		// mkdirs returns false when the directory already exists, so success is judged by exists()
		// afterwards rather than by its return value.
		path.mkdirs();
		if (!path.exists()) {
			String msg = I18nServerSideBundle.getString("msgCannotCreateDir", DigitalSignStatusResolver.class, path.getAbsolutePath());
			throw new Exception(msg);
		}

		String documentName = null;
		long downloadTransactionId;
		JapeSession.SessionHandle hnd = null;
		for (DocumentSignatureStatusInfoTypeV3 document : documentInfos) {
			documentName = document.getDocumentName();
			downloadTransactionId = document.getTransactionId();
			// The anonymous TXBlock can only assign captured final variables, so the found row is
			// passed out through this wrapper.
			final FinalWrapper<DocumentoAssinadoVO> wrapperDocAssinVO = new FinalWrapper<DocumentoAssinadoVO>();
			final String documentName2 = documentName;
			try {
				hnd = JapeSession.open();
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

						Collection<DocumentoAssinadoVO> documentosAssinadosVOs = dwfEntityFacade.findByDynamicFinderAsVO(
								new FinderWrapper("DocumentoAssinado", "this.NOMEARQUIVO = ? AND this.TRANSACTIONID = ?",
										new Object[] { documentName2, transactionId }),
								DocumentoAssinadoVO.class);
						
						// Exactly one row must match name and transaction id. This depends on
						// addDocument having rejected duplicate NOMEARQUIVO values within a batch.
						if (documentosAssinadosVOs.size() > 1) {
							String msg = I18nServerSideBundle.getString("msgMoreThanOneRowFound", DigitalSignStatusResolver.class, documentName2, transactionId);
							throw new Exception(msg);
						} else if (documentosAssinadosVOs.size() <= 0) {
							String msg = I18nServerSideBundle.getString("msgFileNotFoundForTID", DigitalSignStatusResolver.class, documentName2, transactionId);
							throw new Exception(msg);
						}
						
						DocumentoAssinadoVO documentoAssinadoVO = documentosAssinadosVOs.iterator().next(); 
						wrapperDocAssinVO.setWrapperReference(documentoAssinadoVO);
					}
				});
			} finally {
				JapeSession.close(hnd);
			}
			
			DocumentoAssinadoVO documentoAssinadoVO = wrapperDocAssinVO.getWrapperReference();
			CertillionStatus documentStatus = CertillionStatus.from(document.getStatus());
			if (documentStatus == CertillionStatus.SIGNATURE_VALID) {
				try {
					// The signed file is written as CHAVEARQUIVO inside FILE_PATH, replacing the
					// file of that name that requestSignature uploaded. Any download failure
					// aborts the whole loop with a restart-process message.
					downloadFile(documentoAssinadoVO.getCHAVEARQUIVO(), downloadTransactionId, path, new StringBuilder(restStr).append("/document/signed/").toString());
					documentoAssinadoVO.setSTATUS("A");
				} catch (Exception e) {
					String msg = I18nServerSideBundle.getString("msgDownloadFailed", DigitalSignStatusResolver.class, documentName);
					throw new Exception(DigitalSignStatusResolver.buildMsgRestartProcess(msg));
				}
			} else if (statusByCode.containsKey(document.getStatus().getStatusCode())) {
				int documentStatusCode = document.getStatus().getStatusCode();
				String internalStatus = statusByCode.get(documentStatusCode);
				
				String internalMsg = DigitalSignStatusResolver.getSuccessMessageFromStatus(internalStatus);
				// Some mapped statuses have no success text, so the detail falls back to the
				// resolver's error message for that code.
				if (StringUtils.isEmpty(internalMsg)) {
					internalMsg = DigitalSignStatusResolver.getMessageFromErrorCode(documentStatusCode);
				}
				
				documentoAssinadoVO.setSTATUS(internalStatus);
				documentoAssinadoVO.setDETALHESTATUS(internalMsg);
			} else {
				// Unmapped per-document codes get status E, and DETALHESTATUS keeps its previous
				// value.
				documentoAssinadoVO.setSTATUS("E"); // ERRO
			}
			
			// The row takes the per-document transaction id from the response. If that differs
			// from the batch id, later lookups by the batch id will no longer find this row.
			documentoAssinadoVO.setTRANSACTIONID(String.valueOf(downloadTransactionId));
			manuallyPersistDocAssinadoVO(documentoAssinadoVO);
			downloadedDocuments.add(documentoAssinadoVO);
		}

		return downloadedDocuments;
	}

	/**
	 * The suffix check is case-sensitive, so "a.PDF" gives application/octet-stream. A null name
	 * throws NullPointerException.
	 */
	public String getContentTypeFromExtension(String filePath) {
		if (filePath.endsWith(".pdf")) {
			return "application/pdf";
		}
		
		if (filePath.endsWith(".xml")) {
			return "application/xml";
		}

		return "application/octet-stream";
	}

	/**
	 * POSTs the raw bytes of the stream and returns the response body as the file hash. Both the
	 * connect and read timeouts are 60 seconds, and HTTPS URLs present the requester's client
	 * certificate. Connection failures, non-200 answers and errors reading the response code are
	 * turned into localized messages that replace the original exception.
	 */
	private String uploadFile(InputStream inputStream, String url) throws Exception {
		final String UPLOAD_PREVIX_ERROR = new StringBuilder(I18nServerSideBundle.getString("msgUploadFailure", DigitalSignStatusResolver.class)).append(": ").toString();
		HttpURLConnection connection = null;
		URL resource;
		OutputStream os = null;
		if (inputStream == null) {
			throw new Exception(new StringBuilder(UPLOAD_PREVIX_ERROR).append(I18nServerSideBundle.getString("msgNullFile", DigitalSignStatusResolver.class)).toString());
		}

		try {
			resource = new URL(url);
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
				if (connection instanceof HttpsURLConnection) {
					final HttpURLConnection connectionFinal = connection;
					// getFactory reads the certificate row, so the socket factory is set inside
					// its own transaction, before connect() is called.
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							((HttpsURLConnection) connectionFinal).setSSLSocketFactory(getFactory());
						}
					});
				}
			} finally {
				JapeSession.close(hnd);
			}
			
			try {
				connection.connect();
			} catch (Exception e) {
				throw new Exception(DigitalSignStatusResolver.getConnectionFailMessage());
			}

			os = connection.getOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			while ((read = inputStream.read(buffer)) > 0) {
				os.write(buffer, 0, read);
			}

			inputStream.close();
			try {
				if (connection.getResponseCode() != 200) {
					throw new Exception(new StringBuilder(UPLOAD_PREVIX_ERROR).append(I18nServerSideBundle.getString("msgProviderRefusedUpload", DigitalSignStatusResolver.class)).toString());
				}
			} catch (Exception e) {
				throw new Exception(new StringBuilder(UPLOAD_PREVIX_ERROR).append(I18nServerSideBundle.getString("msgProviderRefusedUpload", DigitalSignStatusResolver.class)).toString());
			}

			InputStream connectionIS = connection.getInputStream();

			// retorna o hash do arquivo
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			// Reads until end of stream (-1), so the hash is the complete response body.
			while ((read = connectionIS.read(buffer)) > -1) {
				baos.write(buffer, 0, read);
			}

			// The bytes are decoded with the platform default charset.
			return new String(baos.toByteArray());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}

			if (os != null) {
				os.close();
			}
		}
	}

	/**
	 * GETs restUrl followed by the transaction id, for example restUrl ending in
	 * "/document/signed/" and id 4711 gives ".../document/signed/4711". It writes the body to
	 * path/fileName, truncating any existing file. getFactory is called directly, so its database
	 * lookup runs in whatever session the caller has open.
	 */
	private void downloadFile(String fileName, long transactionId, File path, String restUrl) throws Exception {
		URL url = new URL(new StringBuilder(restUrl).append(transactionId).toString());
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoInput(true);
		connection.setDoOutput(false);
		connection.setRequestMethod("GET");
		
		if (connection instanceof HttpsURLConnection) {
			((HttpsURLConnection) connection).setSSLSocketFactory(getFactory());
		}
			
		if (connection.getResponseCode() != 200) {
			throw new Exception(I18nServerSideBundle.getString("msgProviderRefusedDownload", DigitalSignStatusResolver.class));
		}

		InputStream is = connection.getInputStream();
		OutputStream os = new FileOutputStream(new File(path, fileName));

		byte[] buffer = new byte[1024];
		int read;
		while ((read = is.read(buffer)) > 0) {
			os.write(buffer, 0, read);
		}

		os.flush();
		os.close();
		connection.disconnect();
	}
	
	/**
	 * Re-reads the status from the provider through refreshSignatureStatus. It notifies handlers
	 * regardless of the logged user and runs the updates in its own transaction.
	 */
	public void processSignatureUpdate(long transactionId, int statusCode) throws Exception {
		refreshSignatureStatus(transactionId, false, true);
	}
	
	/**
	 * Does nothing when TIPONOTIFIC is empty or has no registered class. Otherwise it loads the
	 * class through the context class loader, creates a new instance on every call and casts it to
	 * ISignatureStatusUpdateHandler, so the class needs a public no-argument constructor.
	 */
	private static void notifyUpdateStatusHandlers(DocumentoAssinadoVO documentoAssinadoVO, String errorMessage) throws Exception {
		String notificationEvent = documentoAssinadoVO.getTIPONOTIFIC();
		// a partir do tipo obtém a classe que implementa o handler da notificacao
		if (StringUtils.isNotEmpty(notificationEvent)) {
			String notificHandlerClass = statusUpdateHandlerByType.get(notificationEvent);
			if (StringUtils.isNotEmpty(notificHandlerClass)) {
				ISignatureStatusUpdateHandler signatureUpdHandler = (ISignatureStatusUpdateHandler)ClasspathUtils.getClassFromContextClassLoader(notificHandlerClass).newInstance();
				signatureUpdHandler.statusUpdateHandler(documentoAssinadoVO, errorMessage);
			}		
		}	
	}
	
	/**
	 * Appends to the current queue instead of replacing it. Each document is validated by
	 * addDocument, so a failing document leaves the earlier ones of the list already queued.
	 */
	public void setDocuments(List<DocumentoAssinadoVO> documentosAssinadosVO) throws Exception {		
		for (DocumentoAssinadoVO documentoAssinadoVO : documentosAssinadosVO) {
			addDocument(documentoAssinadoVO);
		}		
	}
	
	/**
	 * The first document fixes the requester and receiver when they are still null; every later
	 * document must match both. File names must be unique within the batch, because downloads find
	 * rows by name plus transaction id.
	 */
	public void addDocument(DocumentoAssinadoVO documentoAssinadoVO) throws Exception {
		//validações e setup inicial
		if (requesterID == null) {
			requesterID = documentoAssinadoVO.getIDSOLICITANTE();
		} else if (!requesterID.equals(documentoAssinadoVO.getIDSOLICITANTE())) {
			throw new Exception(I18nServerSideBundle.getString("msgErrorDifferenteSenders", DigitalSignStatusResolver.class));
		}
		
		if (recieverID == null) {
			recieverID = documentoAssinadoVO.getIDDESTINATARIO();
		} else if (!recieverID.equals(documentoAssinadoVO.getIDDESTINATARIO())){
			throw new Exception(I18nServerSideBundle.getString("msgErrorDifferenteRecievers", DigitalSignStatusResolver.class));
		}
		
		if (fileNames.containsKey(documentoAssinadoVO.getNOMEARQUIVO())) {
			throw new Exception(I18nServerSideBundle.getString("msgFileAlreadyExists", DigitalSignStatusResolver.class, documentoAssinadoVO.getNOMEARQUIVO()));
		} else {
			fileNames.put(documentoAssinadoVO.getNOMEARQUIVO(), null);
		}
		
		documentosAssinadosVO.add(documentoAssinadoVO);
	}
	
	/**
	 * Only the queue changes: the file name stays recorded, so adding a document with the same
	 * NOMEARQUIVO again is still rejected, and the requester and receiver are kept.
	 */
	public boolean removeDocument(DocumentoAssinadoVO documentoAssinadoVO) {
		return documentosAssinadosVO.remove(documentoAssinadoVO);
	}
	
	/**
	 * Returns the static map itself, so changes made through it skip the duplicate and empty
	 * checks of addStatusUpdateHandler.
	 */
	public static Map<String, String> getStatusUpdateHandler() {
		return statusUpdateHandlerByType;
	}

	/**
	 * An existing type is rejected before the class name is checked, so a duplicate type with an
	 * empty class reports the duplicate.
	 */
	public static void addStatusUpdateHandler(String type, String handlerClass) throws Exception {
		if (statusUpdateHandlerByType.containsKey(type)) {
			throw new Exception(I18nServerSideBundle.getString("msgHandlerAlreadyExists", DigitalSignStatusResolver.class, type));
		} else if (StringUtils.isEmpty(handlerClass)) {
			throw new Exception(I18nServerSideBundle.getString("msgHandlerCannotBeNull", DigitalSignStatusResolver.class));
		} else {
			statusUpdateHandlerByType.put(type, handlerClass);
		}
	}
	
	/**
	 * Opens its own session and transaction for each call, so each document written in a loop is
	 * committed separately. The DocumentoAssinado row with this NUDOC must already exist.
	 */
	public static void manuallyPersistDocAssinadoVO(final DocumentoAssinadoVO documentoAssinadoVO) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					PersistentLocalEntity entity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("DocumentoAssinado", new Object[] { documentoAssinadoVO.getNUDOC() });
					entity.setValueObject(documentoAssinadoVO);				
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}
}
