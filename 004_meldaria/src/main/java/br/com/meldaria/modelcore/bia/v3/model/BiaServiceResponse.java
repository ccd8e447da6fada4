package br.com.meldaria.modelcore.bia.v3.model;

/**
 * Status code and body of an answer of the BIA service.
 */
public class BiaServiceResponse {
    private final int status;
    private final String body;

    public BiaServiceResponse(int status, String body) {
        this.status = status;
        this.body = body;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Any status outside 200-299 is an error.
     */
    public boolean hasError() {
        return status < 200 || status > 299;
    }
}
