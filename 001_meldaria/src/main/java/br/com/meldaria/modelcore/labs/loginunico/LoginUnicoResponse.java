/*
 * Wraps a response body and HTTP status from LoginUnicoConnection; each is-method tests one exact
 * status code, and toString feeds the helper's log lines.
 */
package br.com.meldaria.modelcore.labs.loginunico;

public class LoginUnicoResponse {

	private String responseBody;
	private int status;

	/**
	 * The Integer is unboxed into the int field, so a null statusCode throws NullPointerException.
	 */
	public LoginUnicoResponse(String responseBody, Integer statusCode) {
		super();
		setResponseBody(responseBody);
		setStatus(statusCode);
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getResponseBody() {
		return responseBody;
	}

	public void setResponseBody(String responseBody) {
		this.responseBody = responseBody;
	}

	/**
	 * Statuses such as 202 or 404 match none of these predicates and fall to the callers' generic
	 * failure branches.
	 */
	public Boolean isOk() {
		return status == 200;
	}

	public Boolean isCreated() {
		return status == 201;
	}

	public Boolean isNoContent() {
		return status == 204;
	}

	public Boolean isPartialContent() {
		return status == 206;
	}

	public Boolean isBadRequest() {
		return status == 400;
	}
	
	public Boolean isInternalServerError() {
		return status == 500;
	}

	@Override
	public String toString() {
		return "LoginUnicoResponse [responseBody=" + responseBody + ", statusCode=" + status + "]";
	}

}
