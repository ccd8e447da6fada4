// Stand-in for br.com.meldaria.hubclient.HubClient, the client of the maker's hub. No outside host is called:
// requests go to the hub URL set in meldaria.hub.url (meant to point at this machine); with no URL set there is
// no hub, and a request fails (or, with CONFIG_CONTINUE_WHEN_ERROR, answers 503).
package br.com.meldaria.hubclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HubClient {

    public static final String HUB_URL_PROPERTY = "meldaria.hub.url";
    /** Answer HTTP errors with the response instead of an exception. */
    public static final int CONFIG_CONTINUE_WHEN_ERROR = 1;

    private final int config;

    public HubClient() {
        this(0);
    }

    public HubClient(int config) {
        this.config = config;
    }

    /** Host of the hub (from meldaria.hub.url); null when there is no hub. */
    public static String getHost() {
        String url = System.getProperty(HUB_URL_PROPERTY);
        if (url == null || url.trim().length() == 0) {
            return null;
        }
        try {
            return new URL(url.trim()).getHost();
        } catch (IOException e) {
            throw new IllegalStateException("URL do hub inválida em " + HUB_URL_PROPERTY + ": " + url, e);
        }
    }

    public HubClientResponse execute(HubClientRequest request) throws IOException {
        String base = System.getProperty(HUB_URL_PROPERTY);
        boolean continueWhenError = (config & CONFIG_CONTINUE_WHEN_ERROR) != 0;
        if (base == null || base.trim().length() == 0) {
            if (continueWhenError) {
                return new HubClientResponse(503, "{\"error\":\"hub indisponível\"}".getBytes(StandardCharsets.UTF_8));
            }
            throw new IOException("Hub indisponível: " + HUB_URL_PROPERTY + " não configurado.");
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(buildUrl(base.trim(), request)).openConnection();
        try {
            conn.setRequestMethod(request.getMethod());
            if (request.getContentType() != null) {
                conn.setRequestProperty("Content-Type", request.getContentType());
            }
            if (request.getAppKey() != null) {
                conn.setRequestProperty("appkey", request.getAppKey());
            }
            if (request.getAppSecret() != null) {
                conn.setRequestProperty("appsecret", request.getAppSecret());
            }
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            InputStream body = request.getInputStreamBody();
            if (body == null && request.getStringBody() != null) {
                body = new java.io.ByteArrayInputStream(request.getStringBody().getBytes(StandardCharsets.UTF_8));
            }
            if (body != null) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                try {
                    copy(body, out);
                } finally {
                    out.close();
                }
            }
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            if (in != null) {
                try {
                    copy(in, answer);
                } finally {
                    in.close();
                }
            }
            if (code >= 400 && !continueWhenError) {
                throw new IOException("Hub respondeu " + code + ": " + new String(answer.toByteArray(), StandardCharsets.UTF_8));
            }
            return new HubClientResponse(code, answer.toByteArray());
        } finally {
            conn.disconnect();
        }
    }

    private static String buildUrl(String base, HubClientRequest request) throws IOException {
        StringBuilder url = new StringBuilder(base.endsWith("/") ? base.substring(0, base.length() - 1) : base);
        if (request.getApp() != null) {
            url.append('/').append(request.getApp());
        }
        if (request.getService() != null) {
            if (!request.getService().startsWith("/")) {
                url.append('/');
            }
            url.append(request.getService());
        }
        char sep = url.indexOf("?") < 0 ? '?' : '&';
        for (Map.Entry<String, String> param : request.getQueryParameters().entrySet()) {
            url.append(sep).append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
            sep = '&';
        }
        return url.toString();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }
}
