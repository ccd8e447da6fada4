/*
 * Holds the result of an HTTP-style call: the response body text, an integer status code and an
 * optional error message. Boolean predicates test the status against 200, 201, 204, 400 and 500 by
 * exact equality.
 */
package br.com.meldaria.modelcore.helper;

public class InspetorResponse {

    private String responseBody;

    private int status;

    private String errorMessage;


    public InspetorResponse() {
    }

    /**
     * The Integer status is unboxed when passed to setStatus, so a null status code throws
     * NullPointerException.
     */
    public InspetorResponse(final String responseBody,final Integer statusCode) {
        setResponseBody(responseBody);
        setStatus(statusCode);
    }

    public InspetorResponse(final String responseBody,final Integer statusCode, final String errorMessage) {
        setResponseBody(responseBody);
        setStatus(statusCode);
        setErrorMessage(errorMessage);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Each predicate is an exact match, so a status such as 202 is neither ok nor created.
     */
    public Boolean isOk() { return this.status == 200; }

    /**
     * An empty string counts the same as no error message.
     */
    public Boolean hasErrorMessage() { return this.errorMessage != null && !this.errorMessage.isEmpty(); }

    public Boolean isCreated() { return this.status == 201; }

    public Boolean isNoContent() { return this.status == 204; }

    public Boolean isBadRequest() { return this.status == 400; }

    public Boolean isInternalServerError() { return this.status == 500; }

}
