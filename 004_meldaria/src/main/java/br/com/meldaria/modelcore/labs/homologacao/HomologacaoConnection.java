/*
 * Sends JSON requests to a remote service and wraps each reply's body and status code in an
 * InspetorResponse, which parses that body lazily with Gson. Every doPost and doPostEncoding
 * overload ends in buildPostRequest. buildPostRequest sends a non-list body in one request. It
 * splits a List body into batches sized by the list's first element, pausing a second before each
 * batch and merging the resources of successful batches into one response. The hub-client helpers
 * build requests from decoded credentials, while executeFormPost and executeGetWithHeaders use
 * commons-httpclient against baseUrl. Every failure inside a request becomes an MGEModelException
 * registered through SKError at ERROR level.
 */
package br.com.meldaria.modelcore.labs.homologacao;

import br.com.meldaria.agent.RuntimeServices;
import br.com.meldaria.hubclient.HubClient;
import br.com.meldaria.hubclient.HubClientRequest;
import br.com.meldaria.hubclient.HubClientResponse;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationServiceContext;
import br.com.meldaria.modelcore.homologacao.InspetorModel;
import br.com.meldaria.modelcore.homologacao.ListResponse;
import br.com.meldaria.modelcore.homologacao.PageResponse;
import br.com.meldaria.modelcore.homologacao.model.Base;
import br.com.meldaria.modelcore.homologacao.portal.model.Projeto;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class HomologacaoConnection {


    /**
     * Decoded once when the class loads; getGson decodes its own date pattern and does not read
     * this field.
     */
    public static final String DATE_FORMAT = AuthenticationServiceContext.decodeWithCallerClass("");

    /**
     * Prefix joined to the resource path only by executeFormPost and executeGetWithHeaders; the
     * hub-client helpers pass a decoded value to the HubClientRequest constructor instead.
     */
    private static final String baseUrl = RuntimeServices.decodeText("");
    private static final String appSecret = AuthenticationServiceContext.decodeWithCallerClass("");
    private static final String appKey = RuntimeServices.decodeText("");

    private static final boolean verbose = true;
    /**
     * Header name paired with appKey on the commons-httpclient paths; the hub-client paths set
     * their fixed header from separately decoded strings.
     */
    private static final String headerName = AuthenticationServiceContext.decodeWithCallerClass("");

    /**
     * A hand-built ParameterizedType for an ArrayList of one element type, so Gson can turn a JSON
     * array into a list of a class known only at runtime, as both getResources overloads and
     * getListedResources need. The owner type is null because ArrayList is not a nested class.
     */
    public static class ListParameterizedType implements ParameterizedType {
        private Type elementType;

        public ListParameterizedType(Type elementType) {
            this.elementType = elementType;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return new Type[]{this.elementType};
        }

        @Override
        public Type getOwnerType() {
            return null;
        }

        @Override
        public Type getRawType() {
            return ArrayList.class;
        }
    }

    /**
     * Goes through doPostEncoding to buildPostRequest with no extra headers or query parameters,
     * so a List body is still sent in batches.
     */
    public static <T> InspetorResponse<T> doPost(String resource, Object
            body) throws MGEModelException {
        return HomologacaoConnection.doPostEncoding(resource, body);
    }

    /**
     * For a List body, only the first batch's response can become the result: when it is 200, its
     * resources are replaced by the parsed items of every 200 batch in order. When the first batch
     * is not 200, a final POST with no body is sent and its reply returned, dropping later
     * batches' items. Batches are subList views of the caller's list, so that list must not change
     * size while this runs.
     */
    public static <T> InspetorResponse<T> buildPostRequest(String resource, Header[] headers, Map<String, String> params, Object
            body) throws MGEModelException {
        InspetorResponse<T> inspetorResponse = null;

        if (body instanceof List) {
            List bodyList = (List) body;
            List resources = new ArrayList();

            // The first element's getSize sets the batch size, so elements must be InspetorModel
            // instances; a null first element falls back to DEFAULT_SIZE. With size 50 and 120
            // elements, the batches cover indices 0 to 50, 50 to 100 and 100 to 120.
            int inspetorPartitionSize = InspetorModel.DEFAULT_SIZE;
            if (bodyList.get(0) != null)
                inspetorPartitionSize = ((InspetorModel) bodyList.get(0)).getSize();

            int fromIndex = 0;
            int toIndex = inspetorPartitionSize;
            int partition = 0;

            // sends the list in partitions of the model's size, pausing between requests
            while (fromIndex < bodyList.size()) {
                // The min clips only the last batch to the list's end; toIndex is exclusive, as
                // subList expects.
                toIndex = Math.min(fromIndex + inspetorPartitionSize, bodyList.size());
                List partitionBodyList = bodyList.subList(fromIndex, toIndex);

                try {
                    // The pause comes before every batch, the first included, so n batches add
                    // about n seconds; an interrupt is only printed and the batch is still sent.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                InspetorResponse partitionResponse = null;
                partitionResponse = executePost(resource, headers, params, partitionBodyList, RuntimeServices.decodeText(""));
                // A batch that is not 200 is skipped without an error, so its items are simply
                // missing from the merged list.
                if (partitionResponse.isOk()) {
                    if (partition == 0 && inspetorResponse == null)
                        inspetorResponse = partitionResponse;

                    // Parsed with Object as the element type, so items arrive as Gson's generic
                    // maps, lists and primitives, not model instances. For batch 0 this call also
                    // fills the container's own cache, which is why setPartitionsResources clears
                    // before copying.
                    resources.addAll(partitionResponse.getResources(Object.class));
                }

                // Stepping by the batch size matches stepping to toIndex, because toIndex falls
                // short only on the last batch, which ends the loop.
                fromIndex += inspetorPartitionSize;
                partition++;
            }

            if (inspetorResponse == null) {
                inspetorResponse = executePost(resource, headers, params, null, AuthenticationServiceContext.decodeWithCallerClass(""));
            } else {
                inspetorResponse.setPartitionsResources(resources);
            }
        } else {
            inspetorResponse = executePost(resource, headers, params, body, RuntimeServices.decodeText(""));
        }
        return inspetorResponse;
    }

    /**
     * Sets up a hub-client POST with JSON content type and decoded key and secret, then copies
     * caller headers and adds the query parameters. The body is serialized with InspetorUtils'
     * Gson and streamed in the given encoding. A null body sends no payload, which
     * buildPostRequest relies on for its fallback request.
     */
    private static <T> InspetorResponse<T> executePost(String resource, Header[] headers, Map<String, String> params, Object
            body, String encode) throws MGEModelException {
        InspetorResponse<T> inspetorResponse;

        HubClientRequest hubClientRequest = new HubClientRequest(AuthenticationServiceContext.decodeWithCallerClass(""), resource);
        hubClientRequest.setAppKey(RuntimeServices.decodeText(""));
        hubClientRequest.setAppSecret(AuthenticationServiceContext.decodeWithCallerClass(""));
        hubClientRequest.setMethod(HubClientRequest.Methods.POST);
        hubClientRequest.setContentType(HubClientRequest.ContentType.JSON);

        HubClient hubClient = new HubClient();

        try {
            if (headers != null) {
                for (Header header : headers) {
                    hubClientRequest.getHeaders().put(header.getName(), header.getValue());
                }
            }

            if (params != null && !params.isEmpty()) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    hubClientRequest.addQueryParameter(entry.getKey(), entry.getValue());
                }
            }


            // Put after the caller headers, so it replaces any caller header with the same name.
            hubClientRequest.getHeaders().put(RuntimeServices.decodeText(""), AuthenticationServiceContext.decodeWithCallerClass(""));

            if (body != null) {
                String json = InspetorUtils.getGson().toJson(body);
                hubClientRequest.setInputStreamBody(InspetorUtils.encodeToStream(json, encode));
            }


            HubClientResponse hubClientResponse = hubClient.execute(hubClientRequest);


            Integer responseCode = hubClientResponse.getResponseCode();
            String responseBody = new String(hubClientResponse.getStringBody().getBytes(), RuntimeServices.decodeText(""));
            inspetorResponse = new InspetorResponse<T>(responseBody, responseCode);

        } catch (Exception e) {
            // The cast relies on SKError.registry returning the MGEModelException it was given;
            // serialization and network errors alike end up here.
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, AuthenticationServiceContext.decodeWithCallerClass(""), new MGEModelException(e));
        }
        return inspetorResponse;
    }

    /**
     * Same flow as executePost, but through a commons-httpclient PostMethod on baseUrl plus
     * resource. Here params become form parameters through addParameter, not query parameters, and
     * the key travels under headerName.
     */
    private static <T> InspetorResponse<T> executeFormPost(String resource, Header[] headers, Map<String, String> params, Object
            body, String encode) throws MGEModelException {
        InspetorResponse<T> inspetorResponse;
        HttpClient httpClient = new HttpClient();
        PostMethod post = new PostMethod(baseUrl + resource);

        try {
            if (headers != null) {
                for (Header header : headers) {
                    post.addRequestHeader(header);
                }
            }

            if (params != null && !params.isEmpty()) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    post.addParameter(entry.getKey(), entry.getValue());
                }
            }


            // addRequestHeader appends rather than replaces, so a caller header with this name
            // would be sent twice.
            post.addRequestHeader(new Header(headerName, appKey));

            if (body != null) {
                String json = InspetorUtils.getGson().toJson(body);
                InputStream inputStream = InspetorUtils.encodeToStream(json, encode);
                post.addRequestHeader(new Header(AuthenticationServiceContext.decodeWithCallerClass(""), RuntimeServices.decodeText("")));
                post.setRequestBody(inputStream);
            }


            Integer responseCode = httpClient.executeMethod(post);
            String responseBody = post.getResponseBodyAsString();
            inspetorResponse = new InspetorResponse<T>(responseBody, responseCode);

        } catch (Exception e) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, AuthenticationServiceContext.decodeWithCallerClass(""), new MGEModelException(e));
        }
        return inspetorResponse;
    }

    /**
     * GET counterpart of executePost through the hub client: no content type and no body. Caller
     * headers go in first, then one decoded header that overwrites a same-named caller header.
     */
    private static <T> InspetorResponse<T> executeGet(String resource, Header[] headers) throws MGEModelException {
        InspetorResponse<T> inspetorResponse;

        HubClientRequest hubClientRequest = new HubClientRequest(RuntimeServices.decodeText(""), resource);
        hubClientRequest.setAppKey(AuthenticationServiceContext.decodeWithCallerClass(""));
        hubClientRequest.setAppSecret(RuntimeServices.decodeText(""));
        hubClientRequest.setMethod(HubClientRequest.Methods.GET);

        HubClient hubClient = new HubClient();

        try {
            if (headers != null) {
                for (Header header : headers) {
                    hubClientRequest.getHeaders().put(header.getName(), header.getValue());
                }
            }


            hubClientRequest.getHeaders().put(AuthenticationServiceContext.decodeWithCallerClass(""), RuntimeServices.decodeText(""));

            HubClientResponse hubClientResponse = hubClient.execute(hubClientRequest);


            Integer responseCode = hubClientResponse.getResponseCode();
            String responseBody = new String(hubClientResponse.getStringBody().getBytes(), AuthenticationServiceContext.decodeWithCallerClass(""));
            inspetorResponse = new InspetorResponse<T>(responseBody, responseCode);

        } catch (Exception e) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, RuntimeServices.decodeText(""), new MGEModelException(e));
        }
        return inspetorResponse;
    }

    /**
     * commons-httpclient GET on baseUrl plus resource. One decoded header is added before the
     * caller headers and the key header after them; since headers are appended, repeated names are
     * all sent.
     */
    private static <T> InspetorResponse<T> executeGetWithHeaders(String resource, Header[] headers) throws MGEModelException {
        InspetorResponse<T> inspetorResponse;

        HttpClient httpClient = new HttpClient();
        GetMethod httpMethod = new GetMethod(baseUrl + resource);


        httpMethod.addRequestHeader(new Header(AuthenticationServiceContext.decodeWithCallerClass(""), RuntimeServices.decodeText("")));

        try {
            if (headers != null) {
                for (Header header : headers) {
                    httpMethod.addRequestHeader(header);
                }
            }

            httpMethod.addRequestHeader(new Header(headerName, appKey));
            Integer responseCode = httpClient.executeMethod(httpMethod);
            String responseBody = httpMethod.getResponseBodyAsString();
            inspetorResponse = new InspetorResponse<T>(responseBody, responseCode);

        } catch (Exception e) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, AuthenticationServiceContext.decodeWithCallerClass(""), new MGEModelException(e));
        }
        return inspetorResponse;
    }

    /**
     * Builds a new Gson on every call, with a decoded date pattern and pretty printing. HTML
     * escaping is off, so characters such as < and & stay literal. InspetorResponse uses it for
     * error objects and JSON trees, while resource parsing uses InspetorUtils.getGson.
     */
    public static Gson getGson() {
        return new GsonBuilder()
                .setDateFormat(AuthenticationServiceContext.decodeWithCallerClass(""))
                .disableHtmlEscaping()
                .setPrettyPrinting()
                .create();
    }

    /**
     * A Base is not a List, so it goes out as one request body with no headers. In the
     * three-argument overloads, base supplies headers and is not the body.
     */
    public static InspetorResponse<Base> doPost(String resource, Base base) throws MGEModelException {
        return buildPostRequest(resource, null, null, base);
    }

    public static <T> InspetorResponse<T> doPostEncoding(String resource, Object
            body) throws MGEModelException {
        return buildPostRequest(resource, null, null, body);
    }

    /**
     * base only becomes headers through InspetorUtils.getBaseHeader; the list is the body and is
     * sent in batches.
     */
    public static <T> InspetorResponse<T> doPostEncoding(String resource, Base base, List<? extends InspetorModel> body) throws MGEModelException {
        Header[] headers = InspetorUtils.getBaseHeader(base);
        return buildPostRequest(resource, headers, null, body);
    }

    /**
     * Behaves like doPost(resource, params, body): params become query parameters on every batch
     * request.
     */
    public static <T> InspetorResponse<T> doPostEncoding(String resource, Map<String, String> params, Object
            body) throws MGEModelException {
        return buildPostRequest(resource, null, params, body);
    }

    public static <T> InspetorResponse<T> doPost(String resource, Base base, List<? extends InspetorModel> body) throws MGEModelException {
        return doPostEncoding(resource, base, body);
    }

    public static <T> InspetorResponse<T> doPost(String resource, Map<String, String> params, Object
            body) throws MGEModelException {
        return buildPostRequest(resource, null, params, body);
    }

    public static <T> InspetorResponse<T> doGet(String resource) throws MGEModelException {
        return executeGet(resource, null);
    }

    /**
     * Protected, so only this package and subclasses can send a GET that carries base headers.
     */
    protected static <T> InspetorResponse<T> doGet(String resource, Base base) throws MGEModelException {
        Header[] headers = InspetorUtils.getBaseHeader(base);
        return executeGet(resource, headers);
    }

    /**
     * Error payload shape that Gson fills by field name in getDetalhesErro. buildReponseError sets
     * only mensagem and status; since this Gson does not serialize nulls, timestamp and titulo are
     * left out of that JSON.
     */
    public static class DetalhesErro {
        private Long timestamp;
        private Integer status;
        private String titulo;
        private String mensagem;

        public void setMensagem(String mensagem) {
            this.mensagem = mensagem;
        }

        public void setTimestamp(Long timestamp) {
            this.timestamp = timestamp;
        }

        public Long getTimestamp() {
            return this.timestamp;
        }

        public void setStatus(Integer status) {
            this.status = status;
        }

        public Integer getStatus() {
            return this.status;
        }

        public void setTitulo(String titulo) {
            this.titulo = titulo;
        }

        public String getTitulo() {
            return this.titulo;
        }

        public String getMensagem() {
            return this.mensagem;
        }
    }

    /**
     * Holds one reply's raw body and status and parses the body on demand. The resources list
     * caches the first list parsed, and later list calls return that same list whatever type they
     * pass.
     */
    public static class InspetorResponse<T> {
        private String responseBody;
        private ArrayList<T> resources;
        private int status;

        /**
         * The clear is needed because the cache may already hold the first batch's items from
         * getResources; without it those items would appear twice.
         */
        protected void setPartitionsResources(List<T> resources) {
            this.resources.clear();
            this.resources.addAll(resources);
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getResponseBody() {
            return responseBody;
        }

        /**
         * Produces a JSON object carrying mensagem and status, for callers that need an error body
         * without any server reply.
         */
        public static JsonObject buildReponseError(String mensagem, Integer status) {
            DetalhesErro de = new DetalhesErro();
            de.setMensagem(mensagem);
            de.setStatus(status);
            return getGson().toJsonTree(de).getAsJsonObject();
        }

        public void setResponseBody(String responseBody) {
            this.responseBody = responseBody;
        }

        /**
         * The method's own T shadows the class's T. Items come from the shared cache, so after an
         * earlier parse genericType has no effect and the cached items are wrapped as they are.
         */
        public <T> ListResponse<T> getListedResources(Class<T> genericType) {
            ListParameterizedType type = new ListParameterizedType(genericType);
            ListResponse response = new ListResponse();
            response.setContent(getResources(type));
            return response;
        }

        public static JsonObject buildReponse(Object object) {
            return getGson().toJsonTree(object).getAsJsonObject();
        }

        /**
         * Parses the whole body as an error object on every call; nothing is cached here.
         */
        public DetalhesErro getDetalhesErro() {
            return getGson().fromJson(getResponseBody(), DetalhesErro.class);
        }

        /**
         * Parses the body as a JSON array only while the cache is empty, so the first type used
         * wins. For example, after getResources(Object.class), a later call with a model class
         * still returns generic maps.
         */
        public ArrayList<T> getResources(Class<T> genericType) {
            if (this.resources.isEmpty())
                this.resources = (ArrayList) InspetorUtils.getGson().fromJson(responseBody, new ListParameterizedType(genericType));
            return resources;
        }

        public JsonObject getDetalheErroAsJsonObject() {
            return getGson().toJsonTree(getDetalhesErro()).getAsJsonObject();
        }

        /**
         * Exact match on 200, so a batch answered 201 or 204 is not merged by buildPostRequest.
         */
        public Boolean isOk() {
            return this.status == 200;
        }

        public Boolean isNoContent() {
            return this.status == 204;
        }

        public Boolean isCreated() {
            return this.status == 201;
        }

        /**
         * Reads the body as a page wrapper built from a fixed PageResponse<Projeto> type token,
         * whatever T is, and leaves the resources cache untouched.
         */
        public PageResponse<T> getPaginatedResources() {
            Type type = new TypeToken<PageResponse<Projeto>>() {
            }.getType();

            PageResponse<T> object = InspetorUtils.getGson().fromJson(this.responseBody, type);
            return object;
        }

        public Boolean isBadRequest() {
            return this.status == 400;
        }

        public Boolean isInternalServerError() {
            return this.status == 500;
        }

        /**
         * Shares the cache with getResources(Class): an empty cache means the body has not been
         * parsed yet.
         */
        public ArrayList<T> getResources(ListParameterizedType listParameterizedType) {
            if (this.resources.isEmpty()) {
                this.resources = InspetorUtils.getGson().fromJson(this.responseBody, listParameterizedType);
            }

            return this.resources;
        }

        /**
         * Parses the whole body as a single object on each call, with no caching, unlike the list
         * methods.
         */
        public T getResource(Class<T> genericType) {
            return (T) InspetorUtils.getGson().fromJson(responseBody, genericType);
        }

        public JsonObject getResourceAsJsonObject(Class<T> genericType) {
            return getGson().toJsonTree(this.getResource(genericType)).getAsJsonObject();
        }

        /**
         * The cache starts as an empty list, which the lazy parsers read as not yet parsed; status
         * unboxes from Integer here, so a null code would throw.
         */
        public InspetorResponse(String responseBody, Integer status) {
            setResponseBody(responseBody);
            setStatus(status);
            resources = new ArrayList<>();
        }
    }
}
