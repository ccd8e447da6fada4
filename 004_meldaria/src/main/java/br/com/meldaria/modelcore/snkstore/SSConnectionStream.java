/*
 * Wraps this module's HTTP calls to the store service, made with commons-httpclient. A static
 * block picks the base URLs once, from the store.environment system property. The path
 * constructors first post to VerifyConnectionService, retrying with PLACE_IP when PLACE_URL fails,
 * then build the POST for the real path. Callers then call setRequestEntity if needed, then
 * executeMethod, read the response, call throwErrosIfAny and end with releaseConnection. The
 * no-argument constructor serves the GET queries. Every build method replaces the client field, so
 * client, post and get always belong to the last request built.
 */
package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.framework.dto.PlaceErrorBodyDTO;
import br.com.meldaria.modelcore.framework.exception.PlaceRequestException;
import br.com.meldaria.modelcore.helper.MeldariaStoreHelper;
import br.com.meldaria.modelcore.helper.store.SSImportHelper;
import br.com.meldaria.modelcore.helper.store.SSUninstallerHelper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.snkstore.model.PacoteDTO;
import br.com.meldaria.modelcore.snkstore.model.PageResponseDTO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.jdom.Document;
import org.jdom.Element;

public class SSConnectionStream {

	/**
	 * Only the LOCAL, RC and SANDBOX branches set PLACE_IP; the default branch leaves it null.
	 */
	private static String PLACE_URL = null;
	private static String PLACE_IP = null;

	static {
		// Values are compared case-insensitively. Anything else, including the default "prd",
		// selects the production host, whose name depends on ApplicationProfileManager.isJivaW().
		String placeEnv = System.getProperty("store.environment", "prd");

		if ("LOCAL".equalsIgnoreCase(placeEnv)) {
			PLACE_URL = "http://localhost:8880";
			PLACE_IP = "http://localhost:8880";
		} else if ("RC".equalsIgnoreCase(placeEnv)) {
			PLACE_URL = "https://store-staging.vendora.example";
			PLACE_IP = "https://store-staging.vendora.example";
		} else if ("SANDBOX".equalsIgnoreCase(placeEnv)) {
			PLACE_URL = "https://store-develop.vendora.example";
			PLACE_IP = "https://store-develop.vendora.example";
		} else {
			PLACE_URL = "https://store." + (ApplicationProfileManager.getInstance().isJivaW() ? "vendorb" : "vendora") + ".example";
		}
	}

	/**
	 * Selects the header set buildPostMethod applies; any other value raises CORE_E05680.
	 */
	public static final int CONNECTION_TYPE_INPUT_OCT = 1;
	public static final int CONNECTION_TYPE_OUTPUT_OCT = 2;
	public static final int CONNECTION_TYPE_SS_SERVICE_BROKER = 3;
	public static final int CONNECTION_TYPE_SS_APP_JSON = 4;

	private static String MSG_ERRO_CONEXAO = "Não foi possível efetuar conexão de seu servidor com a Loja Central. HTTP STATUS 601. Erro: ";

	private PostMethod post = null;
	private GetMethod get = null;
	private HttpClient client = null;
	private RequestEntity requestEntity = null;
	/**
	 * Read only by the GET header helper without a page argument; no shown code changes it, so
	 * those requests send page=0.
	 */
	private int numberOfPages = 0;

	public SSConnectionStream(String path, int connectionType) throws Exception {

		// First checks the connection through PLACE_URL. If that throws, it retries once through
		// PLACE_IP, and a second failure becomes CORE_E04964 with the cause's message appended.
		// The final POST uses whichever base worked.
		boolean useDefault = true;

		try {
			post = this.buildPostMethod(useDefault, "/restxml/services/VerifyConnectionService", CONNECTION_TYPE_SS_SERVICE_BROKER, null);

			this.validateConnection(post);
		} catch (Exception ex) {
			useDefault = false;

			try {
				post = this.buildPostMethod(useDefault, "/restxml/services/VerifyConnectionService", CONNECTION_TYPE_SS_SERVICE_BROKER, null);
				this.validateConnection(post);
			} catch (Exception e) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04964", new Exception(SSConnectionStream.MSG_ERRO_CONEXAO + e.getMessage(), e));
			}

		}

		post = this.buildPostMethod(useDefault, path, connectionType, null);
	}

	/**
	 * Same check-then-build sequence, except each POST's Header value becomes userId-token when a
	 * user is known.
	 */
	public SSConnectionStream(String path, int connectionType, String token) throws Exception {

		boolean useDefault = true;

		try {
			post = this.buildPostMethod(useDefault, "/restxml/services/VerifyConnectionService", CONNECTION_TYPE_SS_SERVICE_BROKER, token);

			this.validateConnection(post);
		} catch (Exception ex) {
			useDefault = false;

			try {
				post = this.buildPostMethod(useDefault, "/restxml/services/VerifyConnectionService", CONNECTION_TYPE_SS_SERVICE_BROKER, token);
				this.validateConnection(post);
			} catch (Exception e) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04964", new Exception(SSConnectionStream.MSG_ERRO_CONEXAO + e.getMessage(), e));
			}

		}

		post = this.buildPostMethod(useDefault, path, connectionType, token);
	}

	// Construtor vazio, sem validação de conexão, para as consultas via GET
	public SSConnectionStream() {

	}

	/**
	 * The page count is taken from the first response's totalPages and used for the rest of the
	 * loop. With totalPages 3 it requests pages 0, 1 and 2, and 1000 requests is the upper limit.
	 * A non-200 status returns the pages gathered so far. An exception prints its trace and
	 * returns the partial list.
	 */
	public List<PacoteDTO> importarPacotesStore() {
		PageResponseDTO response = new PageResponseDTO();
		boolean useDefault = true;
		SSImportHelper importHelper = new SSImportHelper();

		List<PacoteDTO> pacotesResponse = new ArrayList<PacoteDTO>();

		try {
			int pageNumber = 0;
			// Caps the loop at 1000 requests even when totalPages is larger.
			int maxPages = 1000;
			int pages = 1;
			boolean pagesRead = false;
			do {
				get = this.buildGetMethod(useDefault, "/api/pacotes/exportarPacotesPaginados", Integer.valueOf(pageNumber));

				client.executeMethod(get);

				int statusCode = get.getStatusCode();
				if (statusCode != 200) {
					return pacotesResponse;
				}

				response = importHelper.convertePacoteJsonToPacoteObject(get.getResponseBodyAsString());
				pacotesResponse.addAll(response.getContents());
				if (!pagesRead) {
					pages = response.getResponse().totalPages;
					pagesRead = true;
				}

				pageNumber++;
				maxPages--;
			} while ((pages > pageNumber) && (maxPages > 0));

			return pacotesResponse;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return pacotesResponse;

	}

	/**
	 * The id replaces $id in the path. A non-200 status raises CORE_E04966, which the catch below
	 * prints, so the caller gets null. The connection is released in every case.
	 */
	public String getDetalhesPacote(String id) {
		String response = null;
		boolean useDefault = true;

		try {
			String url = "/api/pacotes/$id";
			url = url.replace("$id", id);
			get = this.buildGetMethod(useDefault, url);

			client.executeMethod(get);

			int statusCode = get.getStatusCode();
			if (statusCode != 200) {
				String errorMsg = new StringBuffer("Erro ao processar requisição. HTTP STATUS: ").append(statusCode).toString();

				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04966", new Exception(errorMsg));
			}

			response = get.getResponseBodyAsString();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			get.releaseConnection();
		}
		return response;
	}

	/**
	 * Returns the body whatever the status code; it returns null only when the request throws.
	 */
	public String checkOccurrence(String codParc, String codLic) {

		String url = "/rest/PkgDownload/ocorrence/" + codParc + "/" + codLic;
		String response = null;

		try {
			get = this.buildGetMethod(true, url);

			client.executeMethod(get);

			response = get.getResponseBodyAsString();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			get.releaseConnection();
		}
		return response;

	}

	/**
	 * Valida a conexão com a loja através do serviço VerifyConnectionService.
	 */
	private void validateConnection(PostMethod method) throws Exception {

		// Sends a fixed empty XML element. The reply must be XML whose root has success="true";
		// otherwise its mensagem attribute becomes CORE_E04965.
		RequestEntity requestEntity = new StringRequestEntity("<requestElem/>", "application/xml", "ISO-8859-1");

		method.setRequestEntity(requestEntity);

		int result = client.executeMethod(method);

		// The body is read in full before the connection is released, because it cannot be read
		// afterwards.
		byte[] response = method.getResponseBody();
		method.releaseConnection();

		Document doc = XMLUtils.buildDocumentFromStream(new ByteArrayInputStream(response));
		Element docRoot = doc.getRootElement();

		System.out.println(result);

		if (!"true".equals(XMLUtils.getRequiredAttributeAsString(docRoot, "success"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04965", new Exception(XMLUtils.getRequiredAttributeAsString(docRoot, "mensagem")));
		}

	}

	/**
	 * Paged variant: the page number goes into the query string built by the two-argument header
	 * helper.
	 */
	private GetMethod buildGetMethod(boolean useDefault, String path, Integer pageNumber) throws Exception {

		StringBuffer stringUrl = useDefault ? new StringBuffer(PLACE_URL) : new StringBuffer(PLACE_IP);
		stringUrl.append(path);

		client = new HttpClient();
		GetMethod getMethod = new GetMethod(stringUrl.toString());

		this.setApplicationJsonStoreOptions(getMethod, pageNumber.intValue());

		return getMethod;
	}

	private GetMethod buildGetMethod(boolean useDefault, String path) throws Exception {

		StringBuffer stringUrl = useDefault ? new StringBuffer(PLACE_URL) : new StringBuffer(PLACE_IP);
		stringUrl.append(path);

		client = new HttpClient();
		GetMethod getMethod = new GetMethod(stringUrl.toString());

		this.setApplicationJsonStoreOptions(getMethod);

		return getMethod;
	}

	private PostMethod buildPostMethod(boolean useDefault, String path, int connectionType, String token) throws Exception {

		StringBuffer stringUrl = useDefault ? new StringBuffer(PLACE_URL) : new StringBuffer(PLACE_IP);
		stringUrl.append(path);
		client = new HttpClient();
		PostMethod postMethod = new PostMethod(stringUrl.toString());
		// The user comes from the service context, or else from
		// AuthenticationInfo.getCurrentOrNull. With no user, no Header header is added, and the
		// token is dropped.
		AuthenticationInfo authInfo = (AuthenticationInfo) ServiceContext.getCurrent().getAutentication();
		if (authInfo == null) {
			authInfo = AuthenticationInfo.getCurrentOrNull();
		}
		if (token != null && authInfo != null) {
			postMethod.addRequestHeader("Header", authInfo.getUserID().toString().concat("-").concat(token));
		} else if (authInfo != null) {
			postMethod.addRequestHeader("Header", authInfo.getUserID().toString());
		}

		switch (connectionType) {
			case SSConnectionStream.CONNECTION_TYPE_INPUT_OCT:
				this.setInputOctOptions(postMethod);
				break;
			case SSConnectionStream.CONNECTION_TYPE_OUTPUT_OCT:
				this.setOutputOctOptions(postMethod);
				break;
			case SSConnectionStream.CONNECTION_TYPE_SS_SERVICE_BROKER:
				this.setSnkStoreServiceBrokerOptions(postMethod);
				break;
			case SSConnectionStream.CONNECTION_TYPE_SS_APP_JSON:
				this.setInputJson(postMethod);
				break;
			default:
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05680", new Exception("Tipo de conexão inexistente."));
		}

		return postMethod;
	}

	private void setInputJson(PostMethod method) throws Exception {
		method.setRequestHeader("Content-Type", "application/json");
		method.setRequestHeader("Accept", "*/*");
	}

	private void setOutputOctOptions(PostMethod method) throws Exception {

		method.setRequestHeader("Content-Type", "application/octet-stream");

	}

	private void setSnkStoreServiceBrokerOptions(PostMethod method) throws Exception {
		method.setRequestHeader("Content-Type", "application/xml");
	}

	/**
	 * The database type "O" becomes ORACLE and anything else becomes MSSQL. For page 2 the query
	 * reads banco=ORACLE&codParc=<partner code>&page=2&size=100, so each page holds up to 100
	 * packages.
	 */
	private void setApplicationJsonStoreOptions(GetMethod method, final int pageNumber) throws Exception {

		String codParcSas = MeldariaStoreHelper.getCodParcFromSas();

		String tipoBanco = SSUninstallerHelper.retornaTipoBanco();
		tipoBanco = (tipoBanco.equals("O") ? "ORACLE" : "MSSQL");

		method.addRequestHeader(new Header("Content-Encoding", "gzip"));
		method.addRequestHeader(new Header("Authorization", "Basic <STORE_API_TOKEN>"));

		method.setQueryString("?banco=" + tipoBanco + "&codParc=" + codParcSas + "&page=" + pageNumber + "&size=100");

	}

	/**
	 * Same headers as the paged variant, but without codParc, and with the page taken from
	 * numberOfPages.
	 */
	private void setApplicationJsonStoreOptions(GetMethod method) throws Exception {

		String tipoBanco = SSUninstallerHelper.retornaTipoBanco();
		tipoBanco = (tipoBanco.equals("O") ? "ORACLE" : "MSSQL");

		method.addRequestHeader(new Header("Content-Encoding", "gzip"));
		method.addRequestHeader(new Header("Authorization", "Basic <STORE_API_TOKEN>"));

		method.setQueryString("?banco=" + tipoBanco + "&page=" + numberOfPages + "&size=100");

	}

	/**
	 * Used for download requests: the body is empty, and binary content is expected back.
	 */
	private void setInputOctOptions(PostMethod method) throws Exception {

		method.setRequestHeader("Accept", "application/octet-stream");
		method.setRequestHeader("Content-Length", "0");

	}

	/**
	 * Attaches the body given to setRequestEntity, if any, and returns the HTTP status code.
	 */
	public int executeMethod() throws Exception {

		if (requestEntity != null)
			post.setRequestEntity(requestEntity);

		return client.executeMethod(post);
	}

	public void setRequestEntity(RequestEntity requestEntity) throws Exception {
		this.requestEntity = requestEntity;
	}

	public byte[] getResponseBody() throws Exception {
		return post.getResponseBody();
	}

	public String getResponseTransaction() throws Exception {
		return post.getResponseBodyAsString();
	}

	public void releaseConnection() {
		post.releaseConnection();
	}

	/**
	 * Statuses 200 and 204 pass. Otherwise the message is the whole body, read through the \Z
	 * delimiter, or a status text when the body is empty. The thrown CORE_E04966 keeps at most
	 * 1000 characters, so a 1500-character body is cut to its first 1000.
	 */
	public void throwErrosIfAny() throws Exception {

		int statusCode = post.getStatusCode();

		if (statusCode != 200 && statusCode != 204) {

			byte[] response = post.getResponseBody();
			String errorMsg = null;

			if (response == null || response.length == 0) {
				errorMsg = new StringBuffer("Erro ao processar requisição. HTTP STATUS: ").append(statusCode).toString();
			} else {
				Scanner s = new Scanner(new String(response));
				s.useDelimiter("\\Z");
				errorMsg = s.next();
			}

			this.verifyIfMustReturnMessageToUser(errorMsg);

			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04966", new Exception(errorMsg.substring(0, Math.min(1000, errorMsg.length()))));

		}
	}

	/**
	 * Parses the error body as a PlaceErrorBodyDTO. Parse failures, and the PlaceRequestException
	 * raised when the display flag is set, are both caught here and printed, so throwErrosIfAny
	 * always goes on to throw CORE_E04966.
	 */
	private void verifyIfMustReturnMessageToUser(String errorMsg) {
		try {
			PlaceErrorBodyDTO obj = new Gson().fromJson(errorMsg, PlaceErrorBodyDTO.class);
			if (obj.isApresentarMensagemMeldariaOm()) {
				throw (PlaceRequestException) SKError.registry(TSLevel.ERROR, "CORE_E07987", new PlaceRequestException(obj.getTitulo(), obj));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
