/*
 * Wraps a commons-httpclient POST to the store portal. The constructor first probes a verification
 * service, trying the host-name base URL and then the fixed IP base, and rebuilds the post for the
 * requested path on whichever base answered. Callers may then set a request entity, call
 * executeMethod, read the body, check the status with throwErrosIfAny and release the connection.
 * The client and post fields are replaced on every buildPostMethod call, so requests go through
 * the client made for the last post built.
 */
package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.util.Scanner;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.jdom.Document;
import org.jdom.Element;

public class SSConnectionStream {

	/**
	 * The host name is chosen once, at class load, from the application profile; it is used
	 * whenever the probe through it succeeds.
	 */
	private static final String PLACE_URL = "http://store." + (ApplicationProfileManager.getInstance().isJivaW() ? "brand-b" : "brand-a") + ".example";

	private static final String PLACE_IP = "http://203.0.113.10";

	/**
	 * These connection types select the request headers in buildPostMethod; any other value is
	 * rejected with a registered error.
	 */
	public static final int CONNECTION_TYPE_INPUT_OCT = 1;
	public static final int CONNECTION_TYPE_OUTPUT_OCT = 2;
	public static final int CONNECTION_TYPE_SS_SERVICE_BROKER = 3;

	private static String MSG_ERRO_CONEXAO = "Não foi possível efetuar conexão de seu servidor com o portal da loja. HTTP STATUS 601. Erro: ";
	private PostMethod post = null;
	private HttpClient client = null;
	private RequestEntity requestEntity = null;

	/**
	 * If the first probe fails for any reason, useDefault becomes false and the IP base is tried.
	 * Only when both probes fail is a registered error thrown, carrying the second failure's
	 * message. The final post reuses the base that passed.
	 */
	public SSConnectionStream(String path, int connectionType) throws Exception {

		boolean useDefault = true;

		try {

			this.post = buildPostMethod(useDefault, "/restxml/services/VerifyConnectionService", CONNECTION_TYPE_SS_SERVICE_BROKER);
			// checa se existe conexão válida
			validateConnection(this.post);

		} catch (Exception ex) {
			useDefault = false;

			try {

				this.post = buildPostMethod(useDefault, "/restxml/services/VerifyConnectionService", CONNECTION_TYPE_SS_SERVICE_BROKER);
				// checa se existe conexão válida
				validateConnection(this.post);

			} catch (Exception e) {
				e.printStackTrace();

				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04964", new Exception(MSG_ERRO_CONEXAO + e.getMessage()));
			}

		}

		// Após validar se a conexão existe monta o post com o serviço que se está efetivamente
		// buscando
		this.post = this.buildPostMethod(useDefault, path, connectionType);
	}

	/**
	 * Sends a fixed empty XML element and expects an XML reply whose root has success="true"; any
	 * other reply, including a non-XML body, throws. The connection is released before parsing
	 * because the body is already held in the byte array.
	 */
	private void validateConnection(PostMethod method) throws Exception {

		RequestEntity requestEntity = new StringRequestEntity("<requestElem/>", "application/xml", "ISO-8859-1");
		method.setRequestEntity(requestEntity);

		int result = this.client.executeMethod(method);
		byte[] response = method.getResponseBody();
		method.releaseConnection();
		Document doc = XMLUtils.buildDocumentFromStream(new ByteArrayInputStream(response));
		Element docRoot = doc.getRootElement();
		System.out.println(result);

		if (!"true".equals(XMLUtils.getRequiredAttributeAsString(docRoot, "success"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04965", new Exception(XMLUtils.getRequiredAttributeAsString(docRoot, "mensagem")));
		}
	}

	private PostMethod buildPostMethod(boolean useDefault, String path, int connectionType) throws Exception {
		// The path is appended to the base as given, so callers pass it with a leading slash, as
		// in "/restxml/services/VerifyConnectionService".
		StringBuffer stringUrl = useDefault ? new StringBuffer(PLACE_URL) : new StringBuffer(PLACE_IP);
		stringUrl.append(path);

		// A new client is made for each post; validateConnection and executeMethod read this
		// field, so it must be set before they run.
		this.client = new HttpClient();
		PostMethod postMethod = new PostMethod(stringUrl.toString());
		switch (connectionType) {
			case CONNECTION_TYPE_INPUT_OCT:
				setInputOctOptions(postMethod);
				break;
			case CONNECTION_TYPE_OUTPUT_OCT:
				setOutputOctOptions(postMethod);
				break;
			case CONNECTION_TYPE_SS_SERVICE_BROKER:
				setSnkStoreServiceBrokerOptions(postMethod);
				break;
			default:
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05680", new Exception("Tipo de conexão inexistente."));
		}

		return postMethod;
	}

	private void setOutputOctOptions(PostMethod postMethod) throws Exception {
		postMethod.setRequestHeader("Content-Type", "application/octet-stream");
	}

	private void setSnkStoreServiceBrokerOptions(PostMethod postMethod) throws Exception {
		postMethod.setRequestHeader("Content-Type", "application/xml");
	}

	/**
	 * Input-octet mode asks for a binary response and declares an empty request body.
	 */
	private void setInputOctOptions(PostMethod postMethod) throws Exception {
		postMethod.setRequestHeader("Accept", "application/octet-stream");
		postMethod.setRequestHeader("Content-Length", "0");
	}

	/**
	 * The entity stored by setRequestEntity is attached only here, so it can be set at any time
	 * before this call. The HTTP status code is returned.
	 */
	public int executeMethod() throws Exception {
		if (null != this.requestEntity) {
			this.post.setRequestEntity(this.requestEntity);
		}
		return this.client.executeMethod(this.post);
	}

	public void setRequestEntity(RequestEntity requestEntity) throws Exception {
		this.requestEntity = requestEntity;
	}


	public byte[] getResponseBody() throws Exception {
		return this.post.getResponseBody();
	}

	public void releaseConnection() {
		this.post.releaseConnection();
	}

	/**
	 * Statuses 200 and 204 pass. Any other status throws with the response body, read whole
	 * through the \Z delimiter, or with a status message when there is no body. An empty, non-null
	 * body makes s.next() throw NoSuchElementException.
	 */
	public void throwErrosIfAny() throws Exception {
		int statusCode = this.post.getStatusCode();

		if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_NO_CONTENT) {
			String errorMsg;
			byte[] response = this.post.getResponseBody();

			if (response == null) {
				errorMsg = new StringBuffer("Erro ao processar requisição. HTTP STATUS: ").append(statusCode).toString();
			} else {
				Scanner s = new Scanner(new String(response));
				s.useDelimiter("\\Z");
				errorMsg = s.next();
			}

			// The message is cut to at most 1000 characters: a 5000-character body keeps its first
			// 1000, and a 40-character one is kept whole.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04966", new Exception(errorMsg.substring(0, Math.min(1000, errorMsg.length()))));
		}
	}

}
