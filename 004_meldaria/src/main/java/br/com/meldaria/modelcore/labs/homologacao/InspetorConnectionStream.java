/*
 * Sends JSON requests to a remote service and wraps each reply in a generic response object that
 * parses its body on demand. The public doGet and doPost overloads build headers from a Base
 * through InspetorUtils. GETs then go through doGetRequest, and POSTs go through requestInPages,
 * which splits a List body into pages sent one second apart and merges the page results into one
 * response. Both paths end in doRequest, which sends through HubClient with app credentials and
 * one extra fixed header. executeRequest is a second sender built on commons-httpclient.
 * InspetorResponse keeps the status, raw body and error text, and parses the body with Gson into
 * one object or a cached list.
 */
package br.com.meldaria.modelcore.labs.homologacao;

import br.com.meldaria.agent.BaseAgentClassLoader;
import br.com.meldaria.agent.SandboxSecurityPolicy;
import br.com.meldaria.hubclient.HubClient;
import br.com.meldaria.hubclient.HubClientRequest;
import br.com.meldaria.hubclient.HubClientResponse;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.homologacao.InspetorModel;
import br.com.meldaria.modelcore.homologacao.ListResponse;
import br.com.meldaria.modelcore.homologacao.model.Base;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class InspetorConnectionStream 
{
	/**
	 * Error payload shape: getDetalhesErro reads it from a response body and buildReponseError
	 * writes it out as JSON.
	 */
	public static class DetalhesErro
	{
		private Integer status;
		private Long timestamp;
		private String mensagem;
		private String titulo;
		public void setTimestamp(Long timestamp)
		{
			this.timestamp = timestamp;
		}

		public Integer getStatus()
		{
			return status;
		}

		public String getMensagem()
		{
			return mensagem;
		}

		public String getTitulo()
		{
			return titulo;
		}

		public void setStatus(Integer status)
		{
			this.status = status;
		}

		public void setTitulo(String titulo)
		{
			this.titulo = titulo;
		}

		public void setMensagem(String mensagem)
		{
			this.mensagem = mensagem;
		}

		public Long getTimestamp()
		{
			return timestamp;
		}
	}

	/**
	 * Holds one request outcome. The constructor starts resources as an empty list, which then
	 * acts as a cache: getResources fills it on first use and setPartitionsResources replaces its
	 * contents with merged page results.
	 */
	public static class InspetorResponse<T>
	{
		private String responseBody;
		private int status;
		private String errorMessage;
		private ArrayList<T> resources;

		/**
		 * True when errorMessage is non-empty; the senders pass "" on success and the exception
		 * message on failure.
		 */
		public Boolean hasErrorMessage()
		{
			return !errorMessage.isEmpty();
		}

		public Boolean isNoContent()
		{
			return status == 204;
		}

		public DetalhesErro getDetalhesErro()
		{
			// Parses the raw body with the portal Gson instance; fields missing from the JSON stay
			// null.
			return (DetalhesErro) InspetorUtils.getGsonPortal().fromJson(getResponseBody(), DetalhesErro.class);
		}

		public String getResponseBody()
		{
			return responseBody;
		}

		public Boolean isOk()
		{
			return status == 200;
		}

		public void setResponseBody(String reponseBody)
		{
			this.responseBody = reponseBody;
		}

		/**
		 * Clears and refills the existing list instead of parsing, so a later getResources finds
		 * it non-empty and returns the merged pages rather than reparsing the first page's body.
		 */
		protected void setPartitionsResources(List<T> resources)
		{
			this.resources.clear();
			this.resources.addAll(resources);
		}

		public Boolean isInternalServerError() 
		{
			return status == 500;
		}

		public Boolean isCreated()
		{
			return status == 201;
		}

		/**
		 * Only mensagem and status are set, so timestamp and titulo are absent or null in the
		 * resulting JSON.
		 */
		public static JsonObject buildReponseError(String mensagem, Integer status)
		{
			DetalhesErro detalhesErro = new InspetorConnectionStream.DetalhesErro();
			detalhesErro.setMensagem(mensagem);
			detalhesErro.setStatus(status);
			return InspetorUtils.getGsonPortal().toJsonTree(detalhesErro).getAsJsonObject();
		}

		/**
		 * status must be non-null, because setStatus takes an int and unboxing null throws
		 * NullPointerException.
		 */
		public InspetorResponse(String reponseBody, Integer status, String errorMessage)
		{
			this.setResponseBody(reponseBody);
			this.setStatus(status);
			this.setErrorMessage(errorMessage);
			this.resources = new ArrayList<T>();
		}

		public void setErrorMessage(String errorMessage)
		{
			this.errorMessage = errorMessage;
		}

		public JsonObject getDetalheErroAsJsonObject()
		{
			return InspetorUtils.getGsonPortal().toJsonTree((Object)this.getDetalhesErro()).getAsJsonObject();
		}

		public int getStatus()
		{
			return status;
		}

		public T getResource(Class<T> typeClass)
		{
			// Parses the whole body as a single typeClass instance with the general Gson instance,
			// not the portal one.
			T response =  InspetorUtils.<T>getGson().fromJson(responseBody, typeClass);
			return response;
		}

		/**
		 * Parses only while the cache is empty, and the parsed list becomes the cache. If the body
		 * is an empty JSON array, each call parses again.
		 */
		public ArrayList<T> getResources(InspetorUtils.ListParameterizedType<T> listParameterizedType)
		{
			if (resources.isEmpty())
			{
				resources = InspetorUtils.<T>getGson().<ArrayList<T>>fromJson(responseBody, listParameterizedType);
			}
			return resources;
		}

		/**
		 * First tries the body as a JSON array of zClass. If that throws, for example because the
		 * body is the single object {"id":1}, it parses one zClass object and returns it as a
		 * one-element list.
		 */
		public ArrayList<T> getResources(Class<T> zClass)
		{
			if (resources.isEmpty())
				try
			{
					InspetorUtils.ListParameterizedType<T> tListParameterizedType = new InspetorUtils.ListParameterizedType<T>(zClass);
					resources = InspetorUtils.<T>getGson().<ArrayList<T>>fromJson(responseBody, tListParameterizedType);
			}
			catch (Exception e)
			{
				T resource = this.<T>getResource(zClass);
				resources = new ArrayList<T>();
				resources.add(resource);

			}
			return resources;
		}

		public Boolean isBadRequest() 
		{
			return status == 400;
		}

		public static JsonObject buildReponse(Object object)
		{
			return InspetorUtils.getGsonPortal().toJsonTree(object).getAsJsonObject();
		}

		/**
		 * Wraps the list from getResources in a ListResponse. Because the cache is checked first,
		 * an already filled resources list is returned whatever zClass is passed.
		 */
		public <T> ListResponse<T> getListedResources(Class<T> zClass)
		{
			ListResponse<T> respostaLista = new ListResponse<T>();

			ArrayList<T> conteudo = getResources(new InspetorUtils.ListParameterizedType(zClass)); 

			respostaLista.setContent(conteudo);

			return respostaLista;
		}

		public JsonObject getResourceAsJsonObject(Class<T> objectClass)
		{
			// Round-trips the body through objectClass, so the returned tree follows the portal
			// Gson's serialization settings rather than the raw JSON.
			return InspetorUtils.getGsonPortal().toJsonTree(getResource(objectClass)).getAsJsonObject();
		}

		public String getErrorMessage()
		{
			return errorMessage;
		}

		public void setStatus(int status)
		{
			this.status = status;
		}
	}
	private static final String appSecret = SandboxSecurityPolicy.decodeText("");
	private static final boolean enabled = true;
	private static final String baseUrl = SandboxSecurityPolicy.decodeText("");
	private static final String charset = BaseAgentClassLoader.decodeString("");
	private static final String contentTypeHeader = BaseAgentClassLoader.decodeString("");

	/**
	 * Only List bodies are paged; any other body goes out as one doPostRequest. The page size is
	 * getSize() of the first element, cast to InspetorModel, or DEFAULT_SIZE when that element is
	 * null.
	 */
	private static <T> InspetorResponse<T> requestInPages(String url, Header[] headers, Object body, String charset) throws MGEModelException
	{
		if (body instanceof List)
		{
			List<T> resources = new ArrayList<T>();
			List<T> items = (List<T>) body;

			InspetorResponse<T> firstResponse = null;
			int size = InspetorModel.DEFAULT_SIZE;
			if (items.get(0) != null)
			{
				size = ((InspetorModel) items.get(0)).getSize();
			}
			// i and offset advance together by size, so size must be positive. Example: 25 items
			// with size 10 give pages [0,10), [10,20) and [20,25), which means three POSTs, each
			// preceded by a one-second pause.
			for (
					int i = 0, offset = 0;
					i < items.size();
					i = (offset += size)
					)
			{
				List<T> page = items.subList(offset, Math.min(offset + size, items.size()));
				try
				{
					// pausa entre o envio de cada página
					java.lang.Thread.sleep(1000);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				InspetorResponse<T> pageResponse = doPostRequest(url, headers, page, charset);
				// Only pages answered with 200 add resources; other pages are skipped.
				// firstResponse can only be taken from the page at offset 0, so it stays null when
				// that first page is not OK.
				if (pageResponse.isOk())
				{
					if (offset == 0 && firstResponse == null)
					{
						firstResponse = pageResponse;
					}
					// Each successful page is parsed as a list of Object, or as a single object
					// wrapped in a list, and appended in page order.
					resources.addAll(((InspetorResponse) pageResponse).getResources(Object.class));
				}
			}

			// When no first-page response was kept, a POST with a null body is sent and its
			// response is returned in place of the paged results.
			if (firstResponse == null)
			{
				return doPostRequest(url, headers, null, charset);
			}

			// Puts all pages' resources into the first response's cache, so callers see every page
			// through one object.
			firstResponse.setPartitionsResources(resources);
			return firstResponse;

		}
		return doPostRequest(url, headers, body, charset);
	}

	/**
	 * Sends directly with commons-httpclient. It builds a POST or GET with a JSON content type,
	 * then the caller's headers, then one more fixed header. The response is read line by line.
	 * Any exception yields status 400 carrying the exception message.
	 */
	private static <T> InspetorResponse<T> executeRequest(String url, Header[] headers, Object body, String httpMethod, String charset)
	{
		try
		{
			HttpClient client = new HttpClient(); 

			Integer status = null;
			String responseBody = null;

			if (HubClientRequest.Methods.POST.equals(httpMethod))
			{
				PostMethod postRequest = new PostMethod(SandboxSecurityPolicy.decodeText("") + url);

				postRequest.addRequestHeader(new Header(BaseAgentClassLoader.decodeString(""), HubClientRequest.ContentType.JSON));

				if (headers != null)
				{
					for (Header header : headers)
					{
						postRequest.addRequestHeader(header);
					}
				}

				if (body != null)
				{
					String jsonBody = InspetorUtils.getGson().toJson(body);
					InputStream inputStreamBody;
					inputStreamBody = InspetorUtils.encodeToStream(jsonBody, charset);
					postRequest.setRequestBody(inputStreamBody); 
				}

				postRequest.addRequestHeader(new Header(SandboxSecurityPolicy.decodeText(""), BaseAgentClassLoader.decodeString("")));

				status = client.executeMethod(postRequest);

				StringBuffer response = new StringBuffer();

				// The body is read only when the status text differs from a decoded constant;
				// otherwise responseBody stays empty.
				if (!SandboxSecurityPolicy.decodeText("").equals(status.toString()))
				{
					InputStream is = postRequest.getResponseBodyAsStream();
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader reader = new BufferedReader(isr);

					String line = "";

					while ((line = reader.readLine()) != null)
					{
						// Each line read is followed by a decoded separator, so the original line
						// endings are replaced.
						response.append(line).append(BaseAgentClassLoader.decodeString(""));
					}
				}

				responseBody = response.toString();
			}
			else if (HubClientRequest.Methods.GET.equals(httpMethod))
			{
				GetMethod getRequest = new GetMethod(SandboxSecurityPolicy.decodeText("") + url);

				getRequest.addRequestHeader(new Header(BaseAgentClassLoader.decodeString(""), HubClientRequest.ContentType.JSON));
				if (headers != null)
				{
					for (final Header header : headers)
					{
						getRequest.addRequestHeader(header);
					}
				}
				getRequest.addRequestHeader(new Header(SandboxSecurityPolicy.decodeText(""), BaseAgentClassLoader.decodeString("")));

				status = client.executeMethod(getRequest);

				StringBuffer response = new StringBuffer();

				if (!SandboxSecurityPolicy.decodeText("").equals(status.toString()))
				{
					InputStream is = getRequest.getResponseBodyAsStream();
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader reader = new BufferedReader(isr);
					String line = "";
					while((line = reader.readLine()) != null)
					{
						response.append(line).append(BaseAgentClassLoader.decodeString(""));
					}
				}
				responseBody = response.toString();
			}

			return new InspetorResponse<T>(responseBody, status, "");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return new InspetorResponse<T>(null, 400, e.getMessage());
		}
	}

	/**
	 * Headers come from base; the charset is used only if a body is encoded, and GET sends none.
	 */
	public static <T> InspetorResponse<T> doGet(String url, Base base, String charset) throws MGEModelException
	{
		Header[] headers = InspetorUtils.getBaseHeader(base);
		return InspetorConnectionStream.<T>doGetRequest(url, headers, charset);
	}

	/**
	 * Sends without caller headers or charset.
	 */
	public static <T> InspetorResponse<T> doGet(String url) throws MGEModelException
	{
		return InspetorConnectionStream.<T>doGetRequest(url, null, null);
	}

	/**
	 * Sends through HubClient with app key and secret. Caller headers are copied into a map, so a
	 * repeated name keeps only its last value. A body is attached only for POST, encoded with
	 * charset.
	 */
	private static <T> InspetorResponse<T> doRequest(String endpoint, Header[] headers, Object body, String httMethod, String charset)
	{
		Integer status = null;
		try
		{
			HubClientRequest clientRequest = new HubClientRequest(SandboxSecurityPolicy.decodeText(""), endpoint);
			clientRequest.setAppKey(BaseAgentClassLoader.decodeString(""));
			clientRequest.setAppSecret(SandboxSecurityPolicy.decodeText(""));
			clientRequest.setMethod(httMethod);
			clientRequest.setContentType(HubClientRequest.ContentType.JSON);
			HubClient client = new HubClient();

			if (headers != null)
			{
				for (Header header : headers)
				{
					clientRequest.getHeaders().put(header.getName(), header.getValue());
				}
			}
			// Put after the caller headers, so it overwrites any caller header of the same name.
			clientRequest.getHeaders().put(BaseAgentClassLoader.decodeString(""), SandboxSecurityPolicy.decodeText(""));

			if (HubClientRequest.Methods.POST.equals(httMethod))
			{
				if (body != null)
				{
					String jsonBody = InspetorUtils.getGson().toJson(body);
					InputStream inputStreamBody;
					inputStreamBody = InspetorUtils.encodeToStream(jsonBody, charset);
					clientRequest.setInputStreamBody(inputStreamBody);
				}
			}
			final HubClientResponse response = client.execute(clientRequest);

			status = response.getResponseCode();
			String body_ = response.getStringBody();

			// Re-encodes the body: the bytes come from the platform default charset and are then
			// decoded with a decoded charset name.
			body_ = new String(body_.getBytes(), BaseAgentClassLoader.decodeString(""));
			InspetorResponse<T> inspetorResponse = new InspetorResponse<T>(body_, status, "");
			return inspetorResponse;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// status is non-null only when the failure came after execute returned, for example
			// while reading or converting the body; otherwise 400 is used.
			return new InspetorResponse<T>(null, status != null ? status : 400 , e.getMessage());
		}
	}

	/**
	 * No headers are sent; paging still applies if body is a List.
	 */
	public static <T> InspetorResponse<T> doPost(String url, Object body, String charset) throws MGEModelException
	{
		return InspetorConnectionStream.<T>requestInPages(url, null, body, charset);
	}

	public static <T> InspetorResponse<T> doGet(String url, Base base) throws MGEModelException
	{
		return InspetorConnectionStream.<T>doGetRequest(url, InspetorUtils.getBaseHeader(base), null);
	}

	protected static <T> InspetorResponse<T> doGet(String url, String charset) throws MGEModelException
	{
		return InspetorConnectionStream.<T>doGetRequest(url, null, charset);
	}

	/**
	 * Headers come from base, and the list is paged using its first element's size.
	 */
	public static <T> InspetorResponse<T> doPost(String url, Base base, List<? extends InspetorModel> list) throws MGEModelException
	{
		Header[] headers = InspetorUtils.getBaseHeader(base);
		return InspetorConnectionStream.<T>requestInPages(url, headers, list, null);
	}

	/**
	 * Sends a GET with no body. Exceptions are registered through SKError at ERROR level and
	 * rethrown as MGEModelException.
	 */
	private static <T> InspetorResponse<T> doGetRequest(String url, Header[] headers, String charset) throws MGEModelException
	{
		InspetorConnectionStream.InspetorResponse<T> response;
		try
		{
			response = InspetorConnectionStream.<T>doRequest(url, headers, null, HubClientRequest.Methods.GET, charset);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, SandboxSecurityPolicy.decodeText(""),
					new MGEModelException(e));
		}
		return response;
	}

	public static <T> InspetorResponse<T> doPost(String url, Base base, List<? extends InspetorModel> list, String charset) throws MGEModelException
	{
		Header[] headers = InspetorUtils.getBaseHeader(base);
		return InspetorConnectionStream.<T>requestInPages(url, headers, list, charset);
	}

	/**
	 * A Base body is not a List, so it goes out as a single POST with headers from the same base.
	 */
	public static InspetorResponse<Base> doPost(String url, Base base) throws MGEModelException 
	{
		Header[] headers = InspetorUtils.getBaseHeader(base);
		return InspetorConnectionStream.<Base>requestInPages(url, headers, base, null);
	}

	/**
	 * Sends one model object as a single POST, with headers from base.
	 */
	public static <T> InspetorResponse<T> doObjectPost(String url, Base base, InspetorModel object) throws MGEModelException 
	{
		Header[] headers = InspetorUtils.getBaseHeader(base);
		return InspetorConnectionStream.<T>requestInPages(url, headers, object, null);
	}

	/**
	 * Sends base as the body without any caller headers.
	 */
	public static InspetorResponse<Base> doPost(String url, Base base, String charset) throws MGEModelException 
	{
		return InspetorConnectionStream.<Base>requestInPages(url, null, base, charset);
	}

	/**
	 * POST counterpart of doGetRequest: delegates to doRequest and turns any exception into a
	 * registered MGEModelException.
	 */
	private static <T> InspetorResponse<T> doPostRequest(String url, Header[] headers, Object body, String charset) throws MGEModelException
	{
		InspetorResponse<T> response;
		try
		{
			response = InspetorConnectionStream.<T>doRequest(url, headers, body, HubClientRequest.Methods.POST, charset);
		}
		catch (Exception e)
		{
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, BaseAgentClassLoader.decodeString(""),
					new MGEModelException(e));
		}
		return response;
	}
}
