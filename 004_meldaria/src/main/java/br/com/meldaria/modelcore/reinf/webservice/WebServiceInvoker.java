/*
 * Sends an event payload as a SOAP request to a government web service and turns the reply into an
 * XML element. call runs doCall as a ControllerService task. doCall fills the WebServiceMetadata
 * template and posts it with HttpClient. It retries socket failures with growing waits, then
 * either extracts the result element or hands the reply to processResultError, which ends by
 * throwing. The reply text is kept in the responseBody field, which the retry loop, the outer
 * error handling and extraction all read. setCertificateInfo loads the certificate record and its
 * file bytes into the same metadata object that the certificate getters read.
 */
package br.com.meldaria.modelcore.reinf.webservice;

import br.com.meldaria.modelcore.fiscal.exceptions.SoapFaultException;
import br.com.meldaria.modelcore.reinf.ControllerService;
import br.com.meldaria.modelcore.reinf.ReinfInternalUtils;
import br.com.meldaria.modelcore.reinf.ReinfService;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.ServerConfig;
import br.com.meldaria.nfe.io.FilePfx;
import br.com.meldaria.nfe.io.IODbUtils;
import br.com.meldaria.nfe.util.Certificado;
import br.com.meldaria.nfe.util.CertificationRegister;
import br.com.meldaria.nfe.util.CryptUtil;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.SocketException;
import java.util.Collection;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.io.IOUtils;
import org.jdom.Document;
import org.jdom.Element;

public class WebServiceInvoker {

	/**
	 * Upper bound, in milliseconds, for the pause between retries; buildTimeWaiting applies it.
	 */
	private static final long MAX_WAIT_INTERVAL = 8000;

	/**
	 * Source of the template, the SOAP action and the certificate data. setCertificateInfo writes
	 * into this object, so anyone else holding the same object sees the change.
	 */
	private WebServiceMetadata wsMetadata;
	/**
	 * The last reply text read in doCall, also used by the outer catch to decide how a failure is
	 * reported.
	 */
	private String responseBody;

	private static final String CODE_403 = "403";
	protected static final String FORBIDDEN_TEXT = "forbidden";

	public WebServiceInvoker(WebServiceMetadata wsMetadata) {
		this.wsMetadata = wsMetadata;
	}

	/**
	 * Same as the three-argument call, with the access-denied check turned off.
	 */
	public Element call(final String url, final String payload) throws Exception {
		return call(url, payload, false);
	}

	/**
	 * validaAcessoNegado enables the 403/forbidden message in processResultError. The work runs as
	 * a ControllerService.Task through doWithUnlockedDatabase, and the Object it returns is cast
	 * back to Element.
	 */
	public Element call(final String url, final String payload, final boolean validaAcessoNegado) throws Exception {
		return (Element) ControllerService.getInstance().doWithUnlockedDatabase(new ControllerService.Task() {
			public Object doIt() throws Exception {
				return doCall(url, payload, validaAcessoNegado);
			}
		});
	}

	/**
	 * Returns the eSocial or Reinf element of a 2xx reply, or null when the reply has neither. It
	 * also returns null if a later failure's processResultError call does not throw.
	 */
	protected Element doCall(String url, String payload, boolean validaAcessoNegado) throws Exception {
		AssinadorReinf.bindAny();

		printFromDebug("prestes a chamar serviço: url: '" + url + "', SoapAction: '" + wsMetadata.getSoapAction() + "'");

		HttpClient hc = new HttpClient();
		PostMethod post = new PostMethod(url);
		post.addRequestHeader("Cache-Control", "no-cache");
		post.addRequestHeader("Pragma", "no-cache");

		post.addRequestHeader("SOAPAction", wsMetadata.getSoapAction());

		String soapRequest = buildSoap(wsMetadata.getTemplateContent(), payload);

		printFromDebug(String.format("soap=[%s]", soapRequest));

		// The SOAP text is sent as text/xml encoded in UTF-8.
		RequestEntity requestEntity = new StringRequestEntity(soapRequest, "text/xml", "utf-8");

		post.setRequestEntity(requestEntity);

		try {
			// Attempts count from 1. With a limit of 3, a socket failure on attempt 1 raises the
			// count to 2 and waits 600 ms, and attempt 2 raises it to 3 and waits 1200 ms. A
			// failure on attempt 3 raises it to 4, past the limit, so the stored error is thrown
			// after that wait.
			int tentativas = 1;
			final int maxTentativas = ReinfInternalUtils.MAX_TENTATIVA_ENVIO_WEB_SERVICE;
			boolean tentarNovamente = false;
			do {
				Exception error = null;

				if (tentativas > 1) {
					printFromDebug("Tentativa: " + tentativas);
				}

				try {
					// Both flags are reset at the start of each attempt, so an earlier failure
					// cannot cause another retry or a throw.
					tentarNovamente = false;
					error = null;

					// Any 2xx becomes 200 and any 5xx becomes 500 before the checks below.
					int httpResponseCode = normalizeResponseCode(hc.executeMethod(post));

					responseBody = post.getResponseBodyAsString();
					if (httpResponseCode == 200 && responseBody != null && responseBody.length() > 0) {
					}

					printFromDebug("Corpo de resposta gravado no repositório");

					// processResultError throws on every path, so a non-2xx reply never reaches
					// extraction.
					if (httpResponseCode != 200) {
						processResultError(responseBody, validaAcessoNegado);
					}

				} catch (SocketException e) {
					// ConnectException extends SocketException, so refused connections are retried
					// here too. They reach the outer ConnectException handler only once the
					// attempts run out.
					printFromDebug("Falha na comunicaÃ§Ã£o para '" + url + "': " + e.getMessage() + ", tipo " + e.getClass());

					error = e;
					tentativas++;

					e.printStackTrace();

					tentarNovamente = true;

					// The wait uses the count after it was raised, so the first pause is 2^2 × 150
					// = 600 ms.
					Thread.sleep(buildTimeWaiting(tentativas));
				}

				// continue in a do-while(true) goes straight to the next attempt, so a retried
				// failure never reaches the throw below.
				if (tentarNovamente && tentativas <= maxTentativas) {
					continue;
				}

				if (error != null) {
					printFromDebug("Falha permanente na comunicaÃ§Ã£o para '" + url + "': " + error.getMessage() + ", tipo " + error.getClass(), error);

					// Rethrowing the saved SocketException leaves the loop; the outer handlers
					// decide how it is reported.
					throw error;
				}

				break;

			} while (true);

			// Reached only after a 2xx reply. A parse error here falls into the generic catch
			// below.
			Element resultElement = extractXmlResult(responseBody);

			return resultElement;
		} catch (SoapFaultException se) {
			throw se;
		} catch (ConnectException ce) {
			// Connection failures that used up the retries are wrapped in a user-facing message
			// that keeps the original as its cause.
			Exception ne = new Exception("Erro ao executar o servico. N\u00c3\u00a3o foi poss\u00c3\u00advel conectar no servidor do governo. Erro: " + ce.getMessage(), ce);
			throw ne;
		} catch (RetornoForbiddenException rfe) {
			throw rfe;
		} catch (Exception e) {
			e.printStackTrace();

			// A non-null body, for example a 200 reply that extractXmlResult could not parse, goes
			// to processResultError. That call turns it into a SOAP fault or a
			// RetornoForbiddenException.
			if (responseBody != null) {
				processResultError(responseBody, validaAcessoNegado);

				return null;
			} else {
				// With no body, the failure is wrapped in a generic exception that keeps the
				// original as its cause.
				throw new Exception("Erro na execuçãoo do serviço: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Exponential backoff: 150 ms times 2 to the power retryCount, capped at MAX_WAIT_INTERVAL.
	 * retryCount 2 gives 600 and 5 gives 4800; 6 would give 9600 but returns 8000.
	 */
	protected long buildTimeWaiting(int retryCount) {
		long waitTime = (long) Math.pow(2, retryCount) * 150;

		waitTime = Math.min(waitTime, MAX_WAIT_INTERVAL);

		printFromDebug("tempo de espera para proximo request: " + waitTime);

		return waitTime;
	}

	/**
	 * Never returns normally. Unparseable XML or XML without a Fault element gives a
	 * RetornoForbiddenException; otherwise it throws a SoapFaultException filled from the fault's
	 * parts.
	 */
	protected void processResultError(String responseSoap, boolean validaAcessoNegado) throws Exception {
		Document doc = null;

		try {
			doc = XMLUtils.buildDocumentFromString(responseSoap);

		} catch (Exception e) {
			// An empty reply gets a connectivity message instead of an echo of the body.
			if (StringUtils.isEmpty(responseSoap)) {
				String msgError = "Retorno inválido do servidor. Causa provável: falta de conexão com a internet ou a URL de comunicação pode estar inválida. Verifique!";
				throw new RetornoForbiddenException(msgError);
			}

			String msgRet = buildMsgRet(responseSoap);

			// The certificate hint is used only when the caller asked for it and the text contains
			// both "403" and, in any case, "forbidden". An HTML "403 Forbidden" page therefore
			// gets the hint.
			if (validaAcessoNegado && msgRet != null && msgRet.contains(CODE_403) && msgRet.toLowerCase().contains(FORBIDDEN_TEXT)) {
				throw new RetornoForbiddenException("Retorno inváido do servidor: 403 - Forbidden: Access is denied. Verifique se o certificado utilizado não está expirado!");
			} else {
				throw new RetornoForbiddenException("Retorno invÃ¡lido do servidor. Retorno: " + msgRet + ".");
			}
		}

		Element soapRoot = doc.getRootElement();

		Element elemFault = XMLUtils.SimpleXPath.selectSingleNode(soapRoot, ".//Fault");

		// Well-formed XML without a Fault is still reported as an unexpected answer, with the full
		// reply attached.
		if (elemFault == null) {
			String msgRet = buildMsgRet(responseSoap);

			if (validaAcessoNegado && msgRet != null && msgRet.contains(CODE_403) && msgRet.toLowerCase().contains(FORBIDDEN_TEXT)) {
				throw new RetornoForbiddenException("Retorno inválido do servidor: 403 - Forbidden: Access is denied. Verifique se o certificado utilizado não está expirado!");
			} else {
				throw new RetornoForbiddenException("Retorno inválido do servidor. Foi retornado um xml não esperado. Retorno: " + buildMsgRet(responseSoap) + ".");
			}
		}

		// Each fault part is optional; a part that is missing leaves its property unset.
		SoapFaultException faultEx = new SoapFaultException("Ocorreu um erro no servidor do governo.");

		Element elemTmp = XMLUtils.SimpleXPath.selectSingleNode(elemFault, ".//faultcode");

		if (elemTmp != null) {
			faultEx.setFaultCode(elemTmp.getTextTrim());
		}

		elemTmp = XMLUtils.SimpleXPath.selectSingleNode(elemFault, ".//faultstring");

		if (elemTmp != null) {
			faultEx.setFaultString(elemTmp.getTextTrim());
		}

		elemTmp = XMLUtils.SimpleXPath.selectSingleNode(elemFault, ".//faultstring/detail/Message");

		if (elemTmp != null) {
			faultEx.setDetailMessage(elemTmp.getTextTrim());
		}

		throw faultEx;
	}
	
	/**
	 * Picks the first registered certificate whose CNPJ equals cnpj and records it in the
	 * metadata. It then loads the PFX bytes from the database-backed store or from disk, depending
	 * on a system property.
	 */
	protected void setCertificateInfo(String cnpj) throws Exception {
		Collection<Certificado> certificados = CertificationRegister.getInstance().carregarCertificados();

		Certificado certificado = null;
		
		for (Certificado temp : certificados) {
			// A null cnpj never matches, so it leads to the exception below.
			if (temp.getCnpj().equals(cnpj)) {
				certificado = temp;

				break;
			}
		}

		if (certificado == null) {
			throw new Exception("N\u00ef\u00bf\u00bdo foi poss\u00ef\u00bf\u00bdvel recuperar o Certificado Digital!\nCNPJ do detentor do Certificado Digital: " + cnpj);
		}
		
		// The PFX path is built from the application config dir, the configured certificate
		// directory and the file name on the record.
		FilePfx certificadoPfx = new FilePfx(SanNFe.getInstance().getConfigDir(), ServerConfig.getInstance().getDiretorioCertificados() + "/" + certificado.getFileName());
		
		// The record is stored before the bytes are read. If reading fails, the metadata holds the
		// new certificate alongside the earlier file bytes.
		wsMetadata.setCertificateInfo(certificado);
		
		byte[] certificadoData;
		
		// Boolean.getBoolean reads the system property sannfe.db_fs and is true only when it
		// equals "true", ignoring case.
		if (Boolean.getBoolean("sannfe.db_fs")) {
			try {
				certificadoData = IODbUtils.getInstance().getContentFile(certificadoPfx);
			} catch (FileNotFoundException e) {
				// If the general lookup reports the file missing, the PFX-specific lookup is
				// tried.
				certificadoData = IODbUtils.getInstance().getContentFilePfx(certificadoPfx);
			}
		} else {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			IOUtils.copy(new FileInputStream(certificadoPfx), baos);

			certificadoData = baos.toByteArray();
		}
		
		wsMetadata.setCertificateFile(certificadoData);
	}

	/**
	 * Returns the whole reply text for use in error messages; substring(0, length) yields the same
	 * characters.
	 */
	protected String buildMsgRet(String responseSoap) {
		int tamStr = responseSoap.length();
		String ret = responseSoap.substring(0, tamStr);

		return ret;
	}

	private void printFromDebug(String msg) {
		printFromDebug(msg, null);
	}

	/**
	 * All debug output goes through ReinfService's shared printFromDebug, with an optional error.
	 */
	protected void printFromDebug(String msg, Exception error) {
		ReinfService.getInstance().printFromDebug(msg, error);
	}

	/**
	 * Returns the first eSocial element under the root, falling back to the first Reinf element,
	 * or null if there is neither. Malformed XML throws from the parser.
	 */
	protected Element extractXmlResult(String responseSoap) throws Exception {

		Document doc = XMLUtils.buildDocumentFromString(responseSoap);

		Element soapRoot = doc.getRootElement();

		Element resultElement = XMLUtils.SimpleXPath.selectSingleNode(soapRoot, ".//eSocial");

		if (resultElement == null) {
			resultElement = XMLUtils.SimpleXPath.selectSingleNode(soapRoot, ".//Reinf");
		}

		return resultElement;
	}

	/**
	 * String.replace swaps every occurrence of the token and inserts the payload as is, with no
	 * XML escaping.
	 */
	protected String buildSoap(String templateContent, String payload) {
		return templateContent.replace(WebServiceMetadata.PAYLOAD_TOKEN, payload);
	}

	/**
	 * Collapses status ranges: 204 becomes 200 and 503 becomes 500. Codes such as 404 or 302 pass
	 * through unchanged and are treated as errors by doCall.
	 */
	private int normalizeResponseCode(int httpRetCode) {
		int result = httpRetCode;

		if (httpRetCode >= 200 && httpRetCode < 300) {
			result = 200;
		} else if (httpRetCode >= 500 && httpRetCode < 600) {

			result = 500;
		}
		return result;
	}

	protected String getTemplateContent() {
		return wsMetadata.getTemplateContent();
	}

	protected String getSoapAction() {
		return wsMetadata.getSoapAction();
	}

	protected byte[] getCertificateFile() {
		return wsMetadata.getCertificateFile();
	}

	/**
	 * Null until setCertificateInfo has stored a certificate; the same holds for
	 * getCertificateCnpj.
	 */
	protected String getCertificatePassword() {
		if (wsMetadata.getCertificateInfo() != null) {
			return wsMetadata.getCertificateInfo().getPassw();
		}

		return null;
	}

	protected String getCertificateCnpj() {
		if (wsMetadata.getCertificateInfo() != null) {
			return wsMetadata.getCertificateInfo().getCnpj();
		}

		return null;
	}

	/**
	 * Creates a new CryptUtil for each call.
	 */
	protected String decryptPassword(String password) {
		return new CryptUtil().decrypt(password);
	}

}
