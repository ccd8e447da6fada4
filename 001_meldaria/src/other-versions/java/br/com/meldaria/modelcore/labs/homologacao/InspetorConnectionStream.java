/*
 * Sends models serialized by Gson to a remote hub service and wraps each reply in
 * InspetorResponse. Every doPost overload passes through sendPartitioned, which posts a List in
 * consecutive slices and anything else as one request. Every doGet overload passes through
 * executeGet. Both paths end in executeHubRequest, which reports failures inside the returned
 * response instead of throwing. Callers then read the reply through InspetorResponse, which parses
 * the body lazily into objects, lists, pages or error details.
 */
package br.com.meldaria.modelcore.labs.homologacao;

import br.com.meldaria.agent.Agent;
import br.com.meldaria.agent.AgentResultSetProxy;
import br.com.meldaria.hubclient.HubClient;
import br.com.meldaria.hubclient.HubClientRequest;
import br.com.meldaria.hubclient.HubClientResponse;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.labs.homologacao.model.Base;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

import sun.reflect.generics.reflectiveObjects.ParameterizedTypeImpl;

public class InspetorConnectionStream {

	private static final String apiBaseUrl = AgentResultSetProxy.decodeString("");
	
	private static final String urlPrefix = AgentResultSetProxy.decodeString("");
	
	private static final String apiKeyName = Agent.decryptString("");
	
	private static final String apiKeyValue = Agent.decryptString("");
	
	private static final boolean flag = true;
	
	/**
	 * Posts a list of models with headers built from base; the list goes out in slices sized by
	 * its first element's getSize.
	 */
	protected static <T> InspetorResponse<T> doPost(String service, Base base, List<? extends InspetorModel> data, String encoding) throws MGEModelException {
		return sendPartitioned(service, InspetorUtils.getBaseHeader(base), data, encoding);
	}
	
	/**
	 * Sends a POST through the hub client. Failures inside executeHubRequest come back as
	 * responses, so this catch covers only exceptions that escape it; it logs them at ERROR level
	 * and rethrows them as MGEModelException.
	 */
	private static <T> InspetorResponse<T> executePost(String service, Header[] headers, Object data, String encoding) throws MGEModelException {
		try {
			return executeHubRequest(service, headers, data, HubClientRequest.Methods.POST, encoding);
		} catch (Exception e) {
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, Agent.decryptString(""), new MGEModelException(e));
		}
	}
	
	/**
	 * Posts base itself as the JSON body, with headers built from the same base and no explicit
	 * encoding.
	 */
	protected static InspetorResponse<Base> doPost(String service, Base base) throws MGEModelException {
		return sendPartitioned(service, InspetorUtils.getBaseHeader(base), base, null);
	}
	
    /**
     * A second transport that calls commons HttpClient directly against a fixed base URL plus
     * service; it handles only POST and GET.
     */
    private static <T> InspetorResponse<T> executeHttp(String service, Header[] headers, Object data, String method, String encoding) {
        Integer status = null;
        String body = null;
        try {
            HttpClient client = new HttpClient();
            
            if (HubClientRequest.Methods.POST.equals(method)) {
                PostMethod post = new PostMethod(AgentResultSetProxy.decodeString("") + service);
                post.addRequestHeader(new Header(Agent.decryptString(""), HubClientRequest.ContentType.JSON));
                if (headers != null) {
                    for (Header h : headers) {
                        post.addRequestHeader(h);
                    }
                }
                if (data != null) {
                    // The body is the Gson JSON of data in the requested encoding; when data is
                    // null no body is sent.
                    String jsonData = InspetorUtils.getGson().toJson(data);
                    post.setRequestBody(InspetorUtils.encodeToStream(jsonData, encoding));
                }
                
    			post.addRequestHeader(new Header(AgentResultSetProxy.decodeString(""), Agent.decryptString("")));
    			
                status = client.executeMethod(post);
                
                StringBuffer responseBody = new StringBuffer();
                // The body is read only when the status text differs from a fixed value; a fixed
                // separator is appended after each line in place of the original line breaks.
                if (!AgentResultSetProxy.decodeString("").equals(status.toString())) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(post.getResponseBodyAsStream()));
                    String readLine;
                    while ((readLine = br.readLine()) != null) {
                        responseBody.append(readLine).append(Agent.decryptString(""));
                    }
                }
                body = responseBody.toString();
                
            } else if (HubClientRequest.Methods.GET.equals(method)) {
                GetMethod get = new GetMethod(AgentResultSetProxy.decodeString("") + service);
                get.addRequestHeader(new Header(Agent.decryptString(""), HubClientRequest.ContentType.JSON));
                if (headers != null) {
                    for (Header h : headers) {
                        get.addRequestHeader(h);
                    }
                }
                
    			get.addRequestHeader(new Header(AgentResultSetProxy.decodeString(""), Agent.decryptString("")));

                status = client.executeMethod(get);
                StringBuffer responseBody = new StringBuffer();
                if (!AgentResultSetProxy.decodeString("").equals(status.toString())) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(get.getResponseBodyAsStream()));
                    String readLine;
                    while ((readLine = br.readLine()) != null) {
                        responseBody.append(readLine).append(Agent.decryptString(""));
                    }
                }
                body = responseBody.toString();
                
            }
            return new InspetorResponse<T>(body, status, "");
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including connection errors, comes back as a 400 response that carries
            // the exception message.
            return new InspetorResponse<T>(null, 400, e.getMessage());
        }
    }
	
	public static <T> InspetorResponse<T> doPost(String service, Object data, String encoding) throws MGEModelException {
        return sendPartitioned(service, null, data, encoding);
    }
	
	/**
	 * Splits List data into slices and posts each one; any other data, including null, goes out in
	 * one request.
	 */
	private static <T> InspetorResponse<T> sendPartitioned(String service, Header[] headers, Object data, String encoding) throws MGEModelException {
		if (data instanceof List) {
			List<T> partitionsList = new ArrayList<>();
			InspetorResponse inspetorResponse = null;
			
			List<T> cloneList = (List)data;

			Integer partitionSize = InspetorModel.DEFAULT_SIZE;
			// The first element alone sets the slice size for the whole list, and it must be an
			// InspetorModel; for an empty list or a null first element the default of 2 applies.
			if (!cloneList.isEmpty() && cloneList.get(0) != null)partitionSize = ((InspetorModel) cloneList.get(0)).getSize();
						
			// Example: 5 items with size 2 give slices [0,2), [2,4) and [4,5), so three posts are
			// sent; subList returns views of the list, so the list must not change while posting.
			for(int i = 0; i < cloneList.size(); i += partitionSize) {
				List<T> partition;
				InspetorResponse partitionResponse;
				
				partition = cloneList.subList(i, Math.min(i + partitionSize, cloneList.size()));
				
				try {
					// Waits one second before every slice, including the first, so n slices take
					// at least n seconds.
					Thread.sleep(1000);
				} catch(Exception e) {
					e.printStackTrace();
				}
				
				partitionResponse = executePost(service, headers, partition, encoding);
				// Slices that fail are skipped: their results are not collected and they are not
				// retried.
				if (partitionResponse.isOk()) {
					
					// Only the response for the slice at index 0 becomes the returned carrier, so
					// the caller sees its status and body.
					if (i == 0 && inspetorResponse == null)inspetorResponse = partitionResponse;
					
					// Each successful slice's body is parsed as a list of Object, so entries keep
					// Gson's generic form.
					partitionsList.addAll(partitionResponse.getResources(Object.class));
				}

			}
			// If the first slice failed or the list was empty, a POST with no body is sent and its
			// response is returned, and results from any later successful slices are dropped.
			if (inspetorResponse == null) return executePost(service, headers, null, encoding);
			// Puts the merged results into the carrier so that getResources returns them without
			// parsing the body again.
			inspetorResponse.setPartitionsResources(partitionsList);
			return inspetorResponse;
		}
		
		return executePost(service, headers, data, encoding);
	}
	
    /**
     * Shared transport for GET and POST. The hub request carries fixed app credentials, a JSON
     * content type, the caller's headers and one more fixed header.
     */
    private static <T> InspetorResponse<T> executeHubRequest(String service, Header[] headers, Object data, String method, String encoding) {
        Integer status = null;
        try {
            HubClientRequest request = new HubClientRequest(AgentResultSetProxy.decodeString(""), service);
            request.setAppKey(Agent.decryptString(""));
    	    request.setAppSecret(AgentResultSetProxy.decodeString(""));
            request.setMethod(method);
            request.setContentType(HubClientRequest.ContentType.JSON);
            HubClient client = new HubClient();
            if (headers != null) {
                for (Header header : headers) {
                    request.getHeaders().put(header.getName(), header.getValue());
                }
            }
			request.getHeaders().put(Agent.decryptString(""), AgentResultSetProxy.decodeString(""));
            
            if (HubClientRequest.Methods.POST.equals(method) && data != null) {
                String jsonData = InspetorUtils.getGson().toJson(data);
                request.setInputStreamBody(InspetorUtils.encodeToStream(jsonData, encoding));
            }
            HubClientResponse response = client.execute(request);
            status = response.getResponseCode();
            String content = response.getStringBody();
            
            // The body text is turned into bytes with the platform default charset and then
            // decoded again with a fixed charset.
            return new InspetorResponse<T>(new String(content.getBytes(), Agent.decryptString("")), status, "");
        } catch (Exception e) {
            e.printStackTrace();
            // If the failure came before a response code was read, status is still null and 400 is
            // reported; otherwise the received code is kept together with the exception message.
            return new InspetorResponse<T>(null, status != null ? status : 400, e.getMessage());
        }
    }
	
	protected static <T> InspetorResponse<T> doPost(String service, Base base, List<? extends InspetorModel> data) throws MGEModelException {
		return sendPartitioned(service, InspetorUtils.getBaseHeader(base), data, null);
	}
	
	/**
	 * Posts base as the body with no headers at all, unlike the two-argument overload.
	 */
	protected static InspetorResponse<Base> doPost(String service, Base base, String encoding) throws MGEModelException {
		return sendPartitioned(service, null, base, encoding);
	}
	
	/**
	 * Posts a single model in one request with headers from base; a single model is not a List, so
	 * it is not split.
	 */
	protected static <T> InspetorResponse<T> doObjectPost(String service, Base base, InspetorModel data) throws MGEModelException {
		return sendPartitioned(service, InspetorUtils.getBaseHeader(base), data, null);
	}
	
	/**
	 * GET counterpart of executePost; the doGet overloads differ only in whether they pass base
	 * headers and an encoding.
	 */
	private static <T> InspetorResponse<T> executeGet(String service, Header[] headers, String encoding) throws MGEModelException {

	    try {
	        return executeHubRequest(service, headers, null, HubClientRequest.Methods.GET, encoding);
	    } catch (Exception e) {
	        e.printStackTrace();
	        throw (MGEModelException)SKError.registry(TSLevel.ERROR, AgentResultSetProxy.decodeString(""), new MGEModelException(e));
	    }
			
	}
	
	protected static <T> InspetorResponse<T> doGet(String service, Base base, String encoding) throws MGEModelException {
		return executeGet(service, InspetorUtils.getBaseHeader(base), encoding);
	}
	
	protected static <T> InspetorResponse<T> doGet(String service, Base base) throws MGEModelException {
		return executeGet(service, InspetorUtils.getBaseHeader(base), null);
	}
	
	public static <T> InspetorResponse<T> doGet(String service) throws MGEModelException {
		return executeGet(service, null, null);
	}
	
	protected static <T> InspetorResponse<T> doGet(String service, String encoding) throws MGEModelException {
		return executeGet(service, null, encoding);
	}
	
	/**
	 * Result of one request: status, raw body and error text, plus a cache of parsed resources
	 * that getResources fills on first use or that sendPartitioned fills in advance with merged
	 * slice results.
	 */
	public static class InspetorResponse<T> {
		
		private String responseBody;
		
		private int status;
		
		private ArrayList<T> resources;
		
		private String errorMessage;

		public Boolean isOk() {
			return status == 200;
		}
		
		public Boolean isCreated() {
			return status == 201;
		}
		
		public Boolean isNoContent() {
			return status == 204;
		}
		
		public Boolean isBadRequest() {
			return status == 400;
		}
		
		public Boolean isInternalServerError() {
			return status == 500;
		}
		
		/**
		 * True when the error text is not empty; successful calls in this class build their
		 * responses with an empty message.
		 */
		public Boolean hasErrorMessage() {
			return !errorMessage.isEmpty();
		}
		
		public InspetorResponse(String responseBody, Integer status, String errorMessage) {
			setResponseBody(responseBody);
			setStatus(status);
			setErrorMessage(errorMessage);
			this.resources = new ArrayList<T>();
		}
		
		public T getResource(Class<T> clazz) {
			return InspetorUtils.getGson().fromJson(responseBody, clazz);
		}
		
		protected void setPartitionsResources(List<T> partitionsList) {
			resources.clear();
			resources.addAll(partitionsList);
		}
		
		/**
		 * Declares its own T, separate from the response's T, and wraps the parsed list in a
		 * ListResponse; it shares the resources cache with getResources.
		 */
		public <T> ListResponse<T> getListedResources(Class<T> clazz) {
			ListResponse listResponse = new ListResponse<T>();
			listResponse.setContent(getResources(new InspetorUtils.ListParameterizedType(clazz)));
			return listResponse;
		}
		
		/**
		 * Parses the whole body as a PageResponse whose element type is clazz, with the type built
		 * at run time so Gson sees the generic argument; the result is not cached.
		 */
		public PageResponse<T> getPaginatedResources(Class<T> clazz) {
            ParameterizedTypeImpl parameterizedType = ParameterizedTypeImpl.make(PageResponse.class, new Type[] { clazz }, null);
            return (PageResponse) InspetorUtils.getGson().fromJson(getResponseBody(), parameterizedType);
		}
		
		/**
		 * Parses only on first use. The body is read as a JSON list of clazz, and if that fails it
		 * is read as a single object and wrapped in a one-element list. A parsed list that is
		 * empty leaves the cache empty, so the next call parses again.
		 */
		public ArrayList<T> getResources(Class<T> clazz) {
			if (resources.isEmpty()) {
				try {
					InspetorUtils.ListParameterizedType parameterizedType = new InspetorUtils.ListParameterizedType(clazz);
					resources = InspetorUtils.getGson().fromJson(responseBody, parameterizedType);
				} catch (Exception e) {
					T resource = getResource(clazz);
					resources = new ArrayList<T>();
					resources.add(resource);
				}
			}
			
			return resources;
		}

		public ArrayList<T> getResources(InspetorUtils.ListParameterizedType type) {
			if (resources.isEmpty())resources = InspetorUtils.getGson().fromJson(responseBody, type);
			return resources;
		}
		
		public String getResponseBody() {
			return responseBody;
		}

		public void setResponseBody(String responseBody) {
			this.responseBody = responseBody;
		}

		public int getStatus() {
			return status;
		}
		
		/**
		 * Reads the body as error details with the portal Gson settings, whatever the status is.
		 */
		public DetalhesErro getDetalhesErro() {
			return InspetorUtils.getGsonPortal().fromJson(getResponseBody(), DetalhesErro.class);
		}
		
		public JsonObject getDetalheErroAsJsonObject() {
			return InspetorUtils.getGsonPortal().toJsonTree(getDetalhesErro()).getAsJsonObject();
		}

		public void setStatus(int status) {
			this.status = status;
		}
		
		/**
		 * Builds a JSON error object from a message and a status without making any request;
		 * timestamp and title stay unset.
		 */
		public static JsonObject buildReponseError(String mensagem, Integer status) {
			DetalhesErro erro = new DetalhesErro();
			erro.setMensagem(mensagem);
			erro.setStatus(status);
			return InspetorUtils.getGsonPortal().toJsonTree(erro).getAsJsonObject();
		}
		
		public static JsonObject buildReponse(Object obj) {
			return InspetorUtils.getGsonPortal().toJsonTree(obj).getAsJsonObject();
		}
		
		public JsonObject getResourceAsJsonObject(Class<T> clazz) {
			return InspetorUtils.getGsonPortal().toJsonTree(getResource(clazz)).getAsJsonObject();
		}
		
		public String getErrorMessage() {
			return errorMessage;
		}

		public void setErrorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
		}
		
	}
	
	/**
	 * Shape of the error payload, read from response bodies and also built by buildReponseError.
	 */
	public static class DetalhesErro {
		
		private Long timestamp;
		private Integer status;
		private String mensagem;
		private String titulo;
		
		public void setTimestamp(Long timestamp) {
			this.timestamp = timestamp;
		}
		public String getTitulo() {
			return titulo;
		}
		public void setMensagem(String mensagem) {
			this.mensagem = mensagem;
		}
		public void setStatus(Integer status) {
			this.status = status;
		}
		public String getMensagem() {
			return mensagem;
		}
		public Long getTimestamp() {
			return timestamp;
		}
		public Integer getStatus() {
			return status;
		}
		public void setTitulo(String titulo) {
			this.titulo = titulo;
		}
	}

}
