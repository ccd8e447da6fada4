/*
 * Sends a SOAP request to a web service and returns the eSocial or Reinf element of the response.
 * call runs doCall inside ControllerService's doWithUnlockedDatabase task. doCall fills the
 * metadata's template with the payload, posts it with up to three attempts on socket errors and
 * growing waits, and hands any non-200 reply to processResultError, which always ends by throwing.
 * The latest response body is kept in a field read by both the loop and the catch-all handler.
 * setCertificateInfo must run before the certificate getters return anything.
 */
package br.com.meldaria.modelcore.fiscal.webservice;

import br.com.meldaria.modelcore.fiscal.exceptions.RetornoForbiddenException;
import br.com.meldaria.modelcore.fiscal.exceptions.SoapFaultException;
import br.com.meldaria.modelcore.fiscal.services.ControllerService;
import br.com.meldaria.modelcore.log.LogIdUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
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
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.SocketException;
import java.util.Collection;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.io.IOUtils;
import org.jdom.Document;
import org.jdom.Element;

public class WebServiceInvoker {

	/**
	 * Total number of attempts, counting the first.
	 */
	private static final int MAX_TENTATIVA_ENVIO_WEB_SERVICE = 3;
	
	/**
	 * Upper bound in milliseconds for buildTimeWaiting; with three attempts the longest wait is
	 * 2400 ms, below this cap.
	 */
	private static final long MAX_WAIT_INTERVAL = 8000;

	private WebServiceMetadata wsMetadata;
	
	/**
	 * Holds the body of the most recent response this instance received; doCall's catch-all uses
	 * it to choose between parsing an error and wrapping the exception.
	 */
	private String responseBody; 
	
	private boolean paramDebugReinf = false;

	private static final String CODE_403 = "403";
	protected static final String FORBIDDEN_TEXT = "forbidden";

	public WebServiceInvoker(WebServiceMetadata wsMetadata){
		this.wsMetadata = wsMetadata;
		
		initParams();
	}
	
	/**
	 * Reads the debug flag once; if the parameter cannot be read, construction fails with
	 * registered IllegalArgumentException CORE_E07378.
	 */
	private void initParams(){
		try{
			paramDebugReinf = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.debug.reinf.log");
		}catch(Exception e){
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E07378", new IllegalArgumentException("Erro ao tentar acessar o parâmetro: br.com.meldaria.debug.reinf.log", e));
		}
	}

	public Element call(final String url, final String payload) throws Exception {
		return call(url, payload, false);
	}

	/**
	 * validaAcessoNegado lets processResultError recognise a '403 ... forbidden' reply and report
	 * it as an expired-certificate problem. The result is cast from the Task's Object and is null
	 * when the response has neither element.
	 */
	public Element call(final String url, final String payload, final boolean validaAcessoNegado) throws Exception {
		
		return (Element)ControllerService.getInstance().doWithUnlockedDatabase(
				new ControllerService.Task(){
					@Override
					public Object doIt() throws Exception{
						return doCall(url, payload, validaAcessoNegado);
					}
		});
	}

	protected Element doCall(String url, String payload, boolean validaAcessoNegado) throws Exception {

		printFromDebug("prestes a chamar serviço: url: '"+url+"', SoapAction: '" + wsMetadata.getSoapAction() + "'");
		
		HttpClient hc = new HttpClient();
		PostMethod post = new PostMethod(url);
		
		post.addRequestHeader("Cache-Control", "no-cache");
		post.addRequestHeader("Pragma", "no-cache");
		post.addRequestHeader("SOAPAction", wsMetadata.getSoapAction());
		
		String soapRequest = buildSoap(wsMetadata.getTemplateContent(), payload);
		printFromDebug(String.format("soap=[%s]", soapRequest));

		RequestEntity requestEntity = new StringRequestEntity(soapRequest, "text/xml", "utf-8");

		post.setRequestEntity(requestEntity);
		
		try {
			
			int tentativas = 1;
			int maxTentativas = MAX_TENTATIVA_ENVIO_WEB_SERVICE;
			boolean tentarNovamente = false;
			
			// Retry trace: attempt 1 throws SocketException, tentativas becomes 2 and the thread
			// sleeps 2^2*150 = 600 ms; attempt 2 fails, tentativas becomes 3 and it sleeps 1200
			// ms; attempt 3 fails, tentativas becomes 4 and it sleeps 2400 ms. Since 4 > 3, the
			// stored error is then thrown. Only SocketException and its subclasses are retried;
			// anything thrown by processResultError leaves the loop at once.
			do {
				if (tentativas > 1){
					printFromDebug("Tentativa: " + tentativas);
				}
				Exception error;
				try
				{
					tentarNovamente = false;
					
					error = null;
					
					int httpResponseCode = 0;
					
					httpResponseCode = hc.executeMethod(post);
					
					// Folds 2xx into 200 and 5xx into 500, so for example a 202 reply is parsed as
					// a result.
					httpResponseCode = normalizeResponseCode(httpResponseCode);

					responseBody = post.getResponseBodyAsString();

					if (httpResponseCode == HttpStatus.SC_OK && responseBody != null && responseBody.length() >0) {
					}
					printFromDebug("Corpo de resposta gravado no repositório");
					
					// A non-200 reply is never returned: processResultError throws, and that
					// exception escapes the loop to the outer catches.
					if (httpResponseCode != HttpStatus.SC_OK){
						processResultError(responseBody, validaAcessoNegado);
					}
				}
				catch (SocketException e) {
					printFromDebug("Falha na comunicação para '" + url + "': " + e.getMessage() + ", tipo " + e.getClass());					
					error = e;
					tentativas++;
					e.printStackTrace();
					tentarNovamente = true;
					Thread.sleep(buildTimeWaiting(tentativas));
				}
				
				// continue in a do-while jumps to the always-true condition, which starts the next
				// attempt.
				if (tentarNovamente && tentativas <= maxTentativas) {
					continue;
				}
				
				if (error != null) {
					printFromDebug("Falha permanente na comunicação para '" + url + "': " + error.getMessage() + ", tipo " + error.getClass(), error);
					throw error;
				}
				
				// Reached only after a 200 reply; the result may be null.
				Element resultElement = extractXmlResult(responseBody);
				
				return resultElement;
			} while (true);
		}catch (SoapFaultException se){
			throw se;
		}catch (ConnectException ce) {
			Exception ne = (Exception)SKError.registry(TSLevel.ERROR, "CORE_E07379", new Exception("Erro ao executar o servico. N\u00c3\u00a3o foi poss\u00edvel conectar no servidor do governo. Erro: " + ce.getMessage(), ce));
			throw ne;
		}catch (RetornoForbiddenException rfe) {
			throw rfe;
		}catch (Exception e) {
			
			// Any other exception, such as an unparseable success body, ends up here. If a body is
			// held, processResultError runs on it so that a SOAP Fault or 403 in the body replaces
			// the original exception; without a body the exception is wrapped as CORE_E07380.
			e.printStackTrace();
			
			// tenta processar o elemento de erros associados ao retorno
			if ((responseBody != null)) {
				processResultError(responseBody, validaAcessoNegado);
				return null;
			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR,  "CORE_E07380",new Exception("Erro na execução do serviço: "+e.getMessage(), e));
			}
		}
	}
	
	/**
	 * Exponential backoff of 2^retryCount * 150 ms, capped at MAX_WAIT_INTERVAL: retryCount 2
	 * gives 600 ms, and 6 would give 9600 ms, cut to 8000.
	 */
	protected long buildTimeWaiting(int retryCount){
		
		long waitTime =  ((long)Math.pow(2, retryCount)) * 150;
		
		waitTime = Math.min(waitTime, MAX_WAIT_INTERVAL);
		
		printFromDebug("tempo de espera para proximo request: "+ waitTime);
		
		return waitTime;
	}
	
	/**
	 * Classifies a failed response and always throws. An unparseable body becomes a
	 * RetornoForbiddenException: CORE_E07383 if empty, CORE_E07382 for a 403 forbidden text when
	 * validaAcessoNegado is set, otherwise CORE_E07381 carrying the raw text. A parsed body with
	 * no Fault element gets the same 403 check (CORE_E07385) or else CORE_E07384.
	 */
	protected void processResultError(String responseSoap, boolean validaAcessoNegado) throws Exception {
		
		Document doc = null;
		Element elemTmp = null;
		
		try {
			doc = XMLUtils.buildDocumentFromString(responseSoap);
		} catch (Exception e) {
			
			if (StringUtils.isEmpty(responseSoap)) {
				String msgError = "Retorno inválido do servidor. Causa provável: falta de conexão com a internet ou a URL de comunicação pode estar inválida. Verifique!";
				throw (RetornoForbiddenException)SKError.registry(TSLevel.ERROR, "CORE_E07383", new RetornoForbiddenException(msgError));
				
			} else {
				String msgRet = buildMsgRet(responseSoap);
				// Both tests must pass: '403 - Forbidden' matches, but a body containing '403'
				// without 'forbidden' in any case falls to the generic message.
				if (validaAcessoNegado && (msgRet != null) && msgRet.contains(CODE_403) && msgRet.toLowerCase().contains(FORBIDDEN_TEXT)) {
					//ERRO DE ACESSO NEGADO. CERTIFICADO EXPIRADO
					throw (RetornoForbiddenException)SKError.registry(TSLevel.ERROR, "CORE_E07382", new RetornoForbiddenException("Retorno inv\u00e1ido do servidor: 403 - Forbidden: Access is denied. Verifique se o certificado utilizado não está expirado!"));
				} else {
					throw (RetornoForbiddenException)SKError.registry(TSLevel.ERROR, "CORE_E07381", new RetornoForbiddenException("Retorno inválido do servidor. Retorno: "+msgRet+"."));
				}
			}
		}
	
		Element soapRoot = doc.getRootElement();
		Element elemFault = XMLUtils.SimpleXPath.selectSingleNode(soapRoot, ".//Fault");
		
		// Não possui o nó de Fault, não parece ser um erro.
		if (elemFault == null) {
			String msgRet = buildMsgRet(responseSoap);
			if (validaAcessoNegado && (msgRet != null) && msgRet.contains(CODE_403) && msgRet.toLowerCase().contains(FORBIDDEN_TEXT)) {
				throw (RetornoForbiddenException)SKError.registry(TSLevel.ERROR, "CORE_E07385", new RetornoForbiddenException("Retorno inválido do servidor: 403 - Forbidden: Access is denied. Verifique se o certificado utilizado não está expirado!"));
			}

			throw (RetornoForbiddenException)SKError.registry(TSLevel.ERROR, "CORE_E07384", new RetornoForbiddenException("Retorno inválido do servidor. Foi retornado um xml não esperado. Retorno: " + buildMsgRet(responseSoap) + "."));
		}
		
		
		// Registered before its fields are filled; faultcode, faultstring and the nested detail
		// Message are each optional and searched anywhere below the Fault node.
		SoapFaultException faultEx = (SoapFaultException)SKError.registry(TSLevel.ERROR, "CORE_E07386", new SoapFaultException("Ocorreu um erro no servidor do governo."));

		elemTmp = XMLUtils.SimpleXPath.selectSingleNode(elemFault, ".//faultcode");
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
	 * Takes the first loaded certificate whose CNPJ equals cnpj exactly, stores it in the
	 * metadata, and then loads its PFX bytes. When system property sannfe.db_fs is true, IODbUtils
	 * supplies the bytes, falling back to getContentFilePfx if getContentFile throws
	 * FileNotFoundException. Otherwise the FilePfx built from the config directory and certificate
	 * directory is read from disk.
	 */
	protected void setCertificateInfo(String cnpj) throws Exception {
		
		Collection<Certificado> certificados = CertificationRegister.getInstance().carregarCertificados();
		Certificado certificado =  null;
		
		for (Certificado temp: certificados) {
			if (temp.getCnpj().equals(cnpj)) {
				certificado = temp;
				break;
			}
		}
		
		if (certificado == null) {
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E07387", new Exception("Não foi possível recuperar o Certificado Digital!\nCNPJ do detentor do Certificado Digital: " + cnpj));
		}		
		
		FilePfx certificadoPfx = new FilePfx(SanNFe.getInstance().getConfigDir(), ServerConfig.getInstance()
				.getDiretorioCertificados() + "/" + certificado.getFileName());
		
		wsMetadata.setCertificateInfo(certificado);
		
		byte[] certificadoData;
		
		if (Boolean.getBoolean("sannfe.db_fs")) {
			try {
				certificadoData = IODbUtils.getInstance().getContentFile(certificadoPfx);
			} catch (FileNotFoundException e) {
				certificadoData = IODbUtils.getInstance().getContentFilePfx(certificadoPfx);
			}
		} else {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try (FileInputStream fis = new FileInputStream(certificadoPfx)) {
				IOUtils.copy(fis, baos);
			}
			certificadoData = baos.toByteArray();
		}
		
		wsMetadata.setCertificateFile(certificadoData);
	}

	
	/**
	 * substring(0, length) yields the whole response, so messages carry the full text rather than
	 * an excerpt.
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
	 * Protected so subclasses can redirect output; the private one-argument form passes no
	 * exception.
	 */
	protected void printFromDebug(String msg, Exception error) {
		// Logging and stack traces happen only when br.com.meldaria.debug.reinf.log is on.
		if(paramDebugReinf) {
			LogIdUtils.addLog("REINF", msg);
			
			if(error != null) {
				error.printStackTrace();
			}
		}
	}
	
	/**
	 * Looks for a descendant eSocial element first and falls back to Reinf, returning null if
	 * neither exists; parse failures propagate to doCall's catch-all.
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
	 * String.replace swaps every literal occurrence of PAYLOAD_TOKEN, so a template without the
	 * token is sent without the payload.
	 */
	protected String buildSoap(String templateContent, String payload){
		return templateContent.replace(WebServiceMetadata.PAYLOAD_TOKEN, payload);
	}
	
	/*
	 * Método responsável por pegar qualquer retorno que seja da familia 200. Retornando 200.
	 * Também temos pegar qualquer retorno "de erro" (familia 500) como se fosse 500.
	 */
	private int normalizeResponseCode(int httpRetCode) {
		int result = httpRetCode;
		if(httpRetCode >= 200 && httpRetCode < 300){
			result = HttpStatus.SC_OK;
		} else if(httpRetCode >= 500 && httpRetCode < 600){
			result = HttpStatus.SC_INTERNAL_SERVER_ERROR;
		}
		
		return result;
	}
	
	protected String getTemplateContent(){
		return wsMetadata.getTemplateContent();
	}

	protected String getSoapAction(){
		return wsMetadata.getSoapAction();
	}

	protected byte[] getCertificateFile(){
		return wsMetadata.getCertificateFile();
	}
	
	/**
	 * Null until setCertificateInfo has stored a certificate; decryption is left to
	 * decryptPassword.
	 */
	protected String getCertificatePassword(){
		if(wsMetadata.getCertificateInfo() != null){
			return wsMetadata.getCertificateInfo().getPassw();
		}
		
		return null;
	}
	
	protected String getCertificateCnpj(){
		if(wsMetadata.getCertificateInfo() != null){
			return wsMetadata.getCertificateInfo().getCnpj();
		}
		
		return null;
	}
	
	/**
	 * Creates a new CryptUtil on every call.
	 */
	protected String decryptPassword(String password){
		return new CryptUtil().decrypt(password);
	}
	
}
