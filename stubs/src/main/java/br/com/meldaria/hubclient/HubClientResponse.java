// Stand-in for br.com.meldaria.hubclient.HubClientResponse, an answer of the maker's hub (see HubClient).
package br.com.meldaria.hubclient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class HubClientResponse {

    private final int responseCode;
    private final byte[] body;

    public HubClientResponse(int responseCode, byte[] body) {
        this.responseCode = responseCode;
        this.body = body == null ? new byte[0] : body;
    }

    public Integer getResponseCode() {
        return responseCode;
    }

    public String getStringBody() {
        return new String(body, StandardCharsets.UTF_8);
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(body);
    }
}
