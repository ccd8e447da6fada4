/*
 * Sends GET and POST requests to a remote service, either through a HubClient or directly through
 * commons-httpclient, and wraps each status code and body in an InspetorResponse. The public doGet
 * and doPost overloads all lead to postInBatches or to the executeHub and executeHttp helpers; the
 * constant flag active picks the hub path for GET, and every POST here goes through
 * executeHubPost. List bodies are split into chunks sized by their first element and sent one per
 * second. Parsed results of successful chunks are merged into the first response. InspetorResponse
 * parses the body with Gson on demand into single objects, lists or pages.
 */
package br.com.meldaria.modelcore.labs.homologacao;

import br.com.meldaria.agent.AgentContext;
import br.com.meldaria.hubclient.HubClient;
import br.com.meldaria.hubclient.HubClientRequest;
import br.com.meldaria.hubclient.HubClientResponse;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.labs.homologacao.model.Base;
import br.com.meldaria.modelcore.profile.LicenseAppTasksStore;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;

import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

import sun.reflect.generics.reflectiveObjects.ParameterizedTypeImpl;

public class HomologacaoConnection {

	public static final String DATE_FORMAT = AgentContext.decryptString("");
	private static final String appKeyHeaderName = AgentContext.decryptString("");
	private static final String appSecretHeaderName = LicenseAppTasksStore.decryptString("");

	private static final String authHeaderName = LicenseAppTasksStore.decryptString("");
	private static final String contentTypeHeaderName = AgentContext.decryptString("");

	/**
	 * A compile-time constant true, so both doGet overloads always take the hub branch and the
	 * executeHttpGet branches are not taken while it stays so.
	 */
	private static final boolean active = true;

	/**
	 * Builds the URL as a fixed prefix plus path and adds one fixed header before the caller's
	 * headers and another after them. The status code is not checked, so a non-2xx reply still
	 * comes back as a response. Any exception is registered at ERROR level through SKError and
	 * rethrown as MGEModelException.
	 */
	private static <T> InspetorResponse<T> executeHttpGet(String path, Header[] headers) throws MGEModelException {
		HttpClient client = new HttpClient();
		GetMethod method = new GetMethod(LicenseAppTasksStore.decryptString("") + path);
		method.addRequestHeader(new Header(
				AgentContext.decryptString(""), LicenseAppTasksStore.decryptString("")
		));

		try {
			// Adds all custom parameters to the request
			if (headers != null) {
				for (Header header : headers) {
					method.addRequestHeader(header);
				}
			}

			method.addRequestHeader(new Header(AgentContext.decryptString(""), LicenseAppTasksStore.decryptString("")));
			// executeMethod blocks until the reply arrives and returns the HTTP status, boxed here
			// into an Integer for InspetorResponse.
			Integer returnCode = client.executeMethod(method);
			String responseBody = method.getResponseBodyAsString();

			InspetorResponse<T> responseInspetor = new InspetorResponse<>(responseBody, returnCode);

			return responseInspetor;
		}
		catch (Exception e) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, AgentContext.decryptString(""), new MGEModelException(e));
		}
	}

	/**
	 * Entries in parameters are sent as form parameters through addParameter. A non-null body is
	 * serialized to JSON with InspetorUtils' Gson and encoded with the given encoding before being
	 * attached as the request stream.
	 */
	private static <T> InspetorResponse<T> executeHttpPost(String path, Header[] headers, Map<String, String> parameters,
			Object body, String encoding) throws MGEModelException {
		HttpClient client = new HttpClient();
		PostMethod method = new PostMethod(AgentContext.decryptString("")+ path);

		try {
			// Adds all custom parameters to the request
			if (headers != null) {
				for (Header header : headers) {
					method.addRequestHeader(header);
				}
			}
			if (parameters != null && !parameters.isEmpty()) {
				for (Map.Entry<String, String> entry : parameters.entrySet()) {
					method.addParameter(entry.getKey(), entry.getValue());
				}
			}

			method.addRequestHeader(new Header(LicenseAppTasksStore.decryptString(""), AgentContext.decryptString("")));

			if (body != null) {
				String jsonMessage = InspetorUtils.getGson().toJson(body);
				InputStream inputStream = InspetorUtils.encodeToStream(jsonMessage, encoding);
				method.addRequestHeader(new Header(LicenseAppTasksStore.decryptString(""), AgentContext.decryptString("")));
				method.setRequestBody(inputStream);
			}

			Integer returnCode = client.executeMethod(method);
			String responseBody = method.getResponseBodyAsString();

			// With an encoding, the body is turned into bytes in the platform default charset and
			// decoded again in that encoding; with a null or empty encoding, or an empty body, the
			// string is returned as read.
			if(StringUtils.isEmpty(encoding) || StringUtils.isEmpty(responseBody))
				return new InspetorResponse<>(responseBody, returnCode);
			else
				return new InspetorResponse<>(new String(responseBody.getBytes(), encoding), returnCode);
		}
		catch (Exception e) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, LicenseAppTasksStore.decryptString(""), new MGEModelException(e));
		}
	}

	/**
	 * Uses fixed app credentials and copies each caller header into the request's header map by
	 * name before adding one fixed header.
	 */
	private static <T> InspetorResponse<T> executeHubGet(String path, Header[] headers) throws MGEModelException {
		HubClient hubClient = new HubClient();
		HubClientRequest hubClientRequest = new HubClientRequest(AgentContext.decryptString(""), path);
		hubClientRequest.setAppKey(LicenseAppTasksStore.decryptString(""));
		hubClientRequest.setAppSecret(AgentContext.decryptString(""));
		hubClientRequest.setMethod(HubClientRequest.Methods.GET);


		try {
			// Adds all custom parameters to the request
			if (headers != null) {
				for (Header header : headers) {
					hubClientRequest.getHeaders().put(header.getName(), header.getValue());
				}
			}

			hubClientRequest.getHeaders().put(LicenseAppTasksStore.decryptString(""), AgentContext.decryptString(""));
			HubClientResponse result = hubClient.execute(hubClientRequest);

			Integer returnCode = result.getResponseCode();
			String responseBody = result.getStringBody();

			// The body's default-charset bytes are decoded again in a fixed charset; a null body
			// would throw a NullPointerException here, which the catch below turns into
			// MGEModelException.
			InspetorResponse<T> responseInspetor = new InspetorResponse<>(new String(responseBody.getBytes(), LicenseAppTasksStore.decryptString("")), returnCode);

			return responseInspetor;
		}
		catch (Exception e) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, AgentContext.decryptString(""), new MGEModelException(e));
		}
	}

	/**
	 * Unlike executeHttpPost, parameters become query parameters, and the content type is set to
	 * JSON. With a null body no payload is attached, which is how postInBatches resends without
	 * data.
	 */
	private static <T> InspetorResponse<T> executeHubPost(String path, Header[] headers, Map<String, String> parameters,
			Object body, String encoding) throws MGEModelException {
		HubClientRequest hubClientRequest = new HubClientRequest(LicenseAppTasksStore.decryptString(""), path);
		hubClientRequest.setAppKey(AgentContext.decryptString(""));
		hubClientRequest.setAppSecret(LicenseAppTasksStore.decryptString(""));
		hubClientRequest.setMethod(HubClientRequest.Methods.POST);
		hubClientRequest.setContentType(HubClientRequest.ContentType.JSON);

		HubClient hubClient = new HubClient();

		try {
			// Adds all custom parameters to the request
			if (headers != null) {
				for (Header header : headers) {
					hubClientRequest.getHeaders().put(header.getName(), header.getValue());
				}
			}
			if (parameters != null && !parameters.isEmpty()) {
				for (Map.Entry<String, String> entry : parameters.entrySet()) {
					hubClientRequest.addQueryParameter(entry.getKey(), entry.getValue());
				}
			}

			hubClientRequest.getHeaders().put(AgentContext.decryptString(""), LicenseAppTasksStore.decryptString(""));

			if (body != null) {
				String jsonMessage = InspetorUtils.getGson().toJson(body);
				InputStream inputStream = InspetorUtils.encodeToStream(jsonMessage, encoding);

				hubClientRequest.setInputStreamBody(inputStream);
			}

			HubClientResponse result = hubClient.execute(hubClientRequest);

			Integer returnCode = result.getResponseCode();
			String responseBody = result.getStringBody();

			return new InspetorResponse<>(new String(responseBody.getBytes(), AgentContext.decryptString("")), returnCode);
		}
		catch (Exception e) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, LicenseAppTasksStore.decryptString(""), new MGEModelException(e));
		}
	}

	/**
	 * Creates a new Gson on each call, with a fixed date format, HTML escaping off and pretty
	 * printing; InspetorResponse uses it for error details and buildReponse, while resource
	 * parsing uses InspetorUtils.getGson.
	 */
	public static Gson getGson() {
		return new GsonBuilder().setDateFormat(LicenseAppTasksStore.decryptString("")).disableHtmlEscaping().setPrettyPrinting().create();
	}

	/**
	 * A body that is not a List is sent once. For a List, the chunk size defaults to
	 * InspetorModel.DEFAULT_SIZE and is replaced by the first element's getSize when that element
	 * is non-null, so elements must be InspetorModel instances or the cast fails. An empty list
	 * throws IndexOutOfBoundsException at get(0).
	 */
	private static <T> InspetorResponse<T> postInBatches(String path,
			Header[] headers,
			Map<String, String> parameters,
			Object body,
			String encoding) throws MGEModelException {
		if(!(body instanceof List))
			return executeHubPost(path, headers, parameters, body, encoding);

		List<T> allResources = new ArrayList<>();
		List<T> loadData = (List<T>) body;

		int ini = 0;
		int chunck = InspetorModel.DEFAULT_SIZE;
		InspetorResponse<T> firstResponse = null;

		if(loadData.get(0) != null)
			chunck = ((InspetorModel) loadData.get(0)).getSize();

		// Example: 25 items with chunk 10 give the slices [0,10), [10,20) and [20,25); Math.min
		// clamps the last end, and ini advances by the chunk size each pass.
		while (ini < loadData.size()) {
			int end = Math.min(ini + chunck, loadData.size());
			List<T> batch = loadData.subList(ini, end);

			// Pause between batches
			try {
				// The one-second pause also runs before the first batch; an interruption is
				// printed and the loop goes on.
				Thread.sleep(1000);
			} catch (Exception InterruptedException) {
				InterruptedException.printStackTrace();
			}

			InspetorResponse<T> response = executeHubPost(path, headers, parameters, batch, encoding);
			// Only a 200 status counts; a batch answered with any other status, including 201,
			// adds nothing to the merged list.
			if(response.isOk()) {
				// firstResponse is kept only when the very first batch succeeds; if it fails,
				// later successful batches still fill allResources but firstResponse stays null.
				if (ini == 0 && firstResponse==null) {
					firstResponse = response;
				}

				// Passing Object.class makes Gson parse each batch body as a list of generic JSON
				// values, such as maps for objects, which are cast unchecked to T.
				allResources.addAll(response.getResources((Class<T>) Object.class));
			}
			ini = ini + chunck;
		}

		// When the first batch did not succeed, the call is repeated with no body and the merged
		// results from later batches are not returned.
		if(firstResponse == null) {
			return executeHubPost(path, headers, parameters, null, encoding);
		}

		// The merged list replaces the first response's cached resources, while its responseBody
		// still holds only the first batch's reply.
		firstResponse.setPartitionsResources(allResources);

		return firstResponse;
	}

	public static <T> InspetorResponse<T> doPostEncoding(String path, Object body, String encoding) throws MGEModelException {
		return postInBatches(path, null, null, body, encoding);
	}

	/**
	 * A Base is not a List, so it is sent in a single hub POST as the JSON body.
	 */
	public static InspetorResponse<Base> doPost(String path, Base model, String encoding) throws MGEModelException {
		return postInBatches(path, null, null, model, encoding);
	}

	public static <T> InspetorResponse<T> doPost(String path, Object body) throws MGEModelException {
		return doPostEncoding(path, body, null);
	}

	/**
	 * The Base is turned into request headers by InspetorUtils.getBaseHeader rather than sent as a
	 * body.
	 */
	protected static <T> InspetorResponse<T> doGet(String path, Base header) throws MGEModelException {

		if (active) {
			return executeHubGet(path, InspetorUtils.getBaseHeader(header));
		}
		else {
			return executeHttpGet(path, InspetorUtils.getBaseHeader(header));
		}
	}

	public static <T> InspetorResponse<T> doGet(String path) throws MGEModelException {

		if (active) {
			return executeHubGet(path, null);
		}
		else {
			return executeHttpGet(path, null);
		}
	}

	public static <T> InspetorResponse<T> doPostEncoding(String path, Base base, List<? extends InspetorModel> models, String encoding) throws MGEModelException {

		//O objeto Base é enviado como header e a lista é enviada em partições
		return postInBatches(path, InspetorUtils.getBaseHeader(base), null, models, encoding);
	}

	public static <T> InspetorResponse<T> doPostEncoding(String path, Map<String, String> params, Object body, String encoding) throws MGEModelException {

		return postInBatches(path, null, params, body, encoding);
	}

	public static <T> InspetorResponse<T> doPost(String path, Base base, List<? extends InspetorModel> models) throws MGEModelException {

		return doPostEncoding(path, base, models, null);
	}

	public static <T> InspetorResponse<T> doPost(String path, Map<String, String> params, Object body) throws MGEModelException {

		return postInBatches(path, null, params, body, null);
	}

	// INNER Classes

	public static class DetalhesErro {
		/**
		 * Gson fills these fields by name from an error body in getDetalhesErro; buildReponseError
		 * sets only mensagem and status.
		 */
		private Long timestamp;
		private Integer status;
		private String titulo;
		private String mensagem;

		public Long getTimestamp() {
			return timestamp;
		}

		public void setTimestamp(Long timestamp) {
			this.timestamp = timestamp;
		}

		public Integer getStatus() {
			return status;
		}

		public void setStatus(Integer status) {
			this.status = status;
		}

		public String getTitulo() {
			return titulo;
		}

		public void setTitulo(String titulo) {
			this.titulo = titulo;
		}

		public String getMensagem() {
			return mensagem;
		}

		public void setMensagem(String mensagem) {
			this.mensagem = mensagem;
		}
	}

	//InnerClass
	public static class ListParameterizedType implements ParameterizedType {
		/**
		 * The only type argument reported; with raw type ArrayList and no owner, Gson reads an
		 * instance as ArrayList of this type, for example ArrayList<Foo> for new
		 * ListParameterizedType(Foo.class).
		 */
		private Type elementType;

		@Override
		public Type[] getActualTypeArguments() {
			return new Type[] { elementType };
		}
		@Override
		public Type getOwnerType() {
			return null;
		}
		@Override
		public Type getRawType() {
			return ArrayList.class;
		}

		public ListParameterizedType(Type elementType) {
			this.elementType = elementType;
		}
	}

	//InnerClass
	public static class InspetorResponse<T> {
		/**
		 * Cache of parsed list results: empty after construction, filled by the first getResources
		 * call that finds it empty, and replaced in place by setPartitionsResources.
		 */
		private ArrayList<T> resources;
		private String responseBody;
		private int status;

		/**
		 * status is an int, so each check is an exact match against a single servlet status
		 * constant.
		 */
		public Boolean isOk() {
			return status == HttpServletResponse.SC_OK;
		}

		public Boolean isCreated() {
			return status == HttpServletResponse.SC_CREATED;
		}

		public Boolean isBadRequest() {
			return status == HttpServletResponse.SC_BAD_REQUEST;
		}

		public Boolean isNoContent() {
			return status == HttpServletResponse.SC_NO_CONTENT;
		}

		public Boolean isInternalServerError() {
			return status == HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		}

		public void setResponseBody(String responseBody) {
			this.responseBody = responseBody;
		}

		public String getResponseBody() {
			return responseBody;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public JsonObject getDetalheErroAsJsonObject() {
			return getGson().toJsonTree(getDetalhesErro()).getAsJsonObject();
		}

		public DetalhesErro getDetalhesErro() {
			return getGson().fromJson(getResponseBody(), DetalhesErro.class);
		}

		public JsonObject getResourceAsJsonObject(Class<T> type) {
			return getGson().toJsonTree(getResource(type)).getAsJsonObject();
		}

		public T getResource(Class<T> type) {
			return InspetorUtils.getGson().fromJson(responseBody, type);
		}

		/**
		 * Parses only while the cache is empty, so a later call with a different type returns the
		 * list parsed by the first call; a body that parses to an empty list is parsed again on
		 * each call.
		 */
		public ArrayList<T> getResources(Class<T> type) {
			if(resources.isEmpty()) {
				ParameterizedType listType = new ListParameterizedType(type);
				
				resources = InspetorUtils.getGson().fromJson(responseBody, listType);
			}
			
			return resources;
		}

		public ArrayList<T> getResources(ListParameterizedType listType) {
			if(resources.isEmpty()) {
				resources = InspetorUtils.getGson().fromJson(responseBody, listType);
			}
			
			return resources;
		}


		/**
		 * The method's own T hides the class's T and the returned ListResponse is raw. Because it
		 * goes through getResources, a cache filled earlier, such as by postInBatches, is returned
		 * whatever responseClass is given.
		 */
		public <T> ListResponse<T> getListedResources(Class<T> responseClass) {
			ListParameterizedType listType = new ListParameterizedType(responseClass);

			ListResponse resources = new ListResponse<>();
			resources.setContent(getResources(listType));

			return resources;
		}

		public PageResponse<T> getPaginatedResources(Class<T> responseClass) {
			// Builds the type PageResponse<responseClass> with the JDK-internal
			// ParameterizedTypeImpl and parses the whole body on every call, with no caching.
			ParameterizedType pageType = ParameterizedTypeImpl.make(PageResponse.class, new Type[] { responseClass }, null);

			return InspetorUtils.getGson().fromJson(getResponseBody(), pageType);
		}

		/**
		 * getAsJsonObject throws IllegalStateException when the resource does not serialize to a
		 * JSON object, for example a string or a list.
		 */
		public static JsonObject buildReponse(Object resource) {
			return getGson().toJsonTree(resource).getAsJsonObject();
		}
		
		public static JsonObject buildReponseError(String msg, Integer statusErr) {
			DetalhesErro err = new DetalhesErro();
			err.setMensagem(msg);
			err.setStatus(statusErr);
			
			return getGson().toJsonTree(err).getAsJsonObject();
		}

		/**
		 * Refills the existing list in place, so any reference already handed out by getResources
		 * sees the merged content.
		 */
		protected void setPartitionsResources(List<T> allResources) {
			resources.clear();
			resources.addAll(allResources);
		}

		/**
		 * status is unboxed into an int, so a null status throws NullPointerException; resources
		 * starts empty, which is what lets getResources parse on its first call.
		 */
		public InspetorResponse(String responeBody, Integer status) {
			setResponseBody(responeBody);
			setStatus(status);
			resources = new ArrayList<>();
		}
	}
}
