// Stand-in for br.com.meldaria.hubclient.HubClientRequest, a request to the maker's hub (see HubClient).
package br.com.meldaria.hubclient;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class HubClientRequest {

    public static final class ContentType {
        public static final String JSON = "application/json";

        private ContentType() {
        }
    }

    public static final class Methods {
        public static final String GET = "GET";
        public static final String POST = "POST";
        public static final String PUT = "PUT";
        public static final String PATCH = "PATCH";
        public static final String DELETE = "DELETE";

        private Methods() {
        }
    }

    private String app;
    private String service;
    private String appKey;
    private String appSecret;
    private String method = Methods.GET;
    private String contentType;
    private String stringBody;
    private InputStream inputStreamBody;
    private final Map<String, String> queryParameters = new LinkedHashMap<String, String>();
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    public HubClientRequest() {
    }

    public HubClientRequest(String app, String service) {
        this.app = app;
        this.service = service;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getStringBody() {
        return stringBody;
    }

    public void setStringBody(String stringBody) {
        this.stringBody = stringBody;
    }

    public InputStream getInputStreamBody() {
        return inputStreamBody;
    }

    public void setInputStreamBody(InputStream inputStreamBody) {
        this.inputStreamBody = inputStreamBody;
    }

    public void addQueryParameter(String name, String value) {
        queryParameters.put(name, value);
    }

    public void addQueryParameters(Map<String, String> parameters) {
        queryParameters.putAll(parameters);
    }

    public Map<String, String> getQueryParameters() {
        return queryParameters;
    }

    /** The request headers (change them in place). */
    public Map<String, String> getHeaders() {
        return headers;
    }
}
