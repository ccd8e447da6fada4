/*
 * Holds an HTTP-style result: body text, a numeric status and an optional error message, with
 * boolean helpers that test the status against common HTTP codes.
 */
package br.com.meldaria.modelcore.connection;

import org.apache.commons.lang.StringUtils;

public class Response {
	
	private String response;
	private int status;
	private String errorMessage;
	
	public Response() {
		
	}
	
	/**
	 * The Integer code is unboxed into the int status, so a null code throws NullPointerException.
	 */
	public Response(final String response, final Integer code) {
		setResponse(response);
		setStatus(code);
	}
	
	public Response(final String response, final Integer code, final String errorMessage) {
		setResponse(response);
		setStatus(code);
		setErrorMessage(errorMessage);
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public void setResponse(String response) {
		this.response = response;
	}
	
	public String getResponse() {
		return response;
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
	 * Only exactly 200 counts as ok; 201 or 204 give false here, and isCreated and isNoContent
	 * cover those.
	 */
	public Boolean isOk() {
		return this.status == 200;
	}
	
	/**
	 * A null or empty error message gives false.
	 */
	public Boolean hasErrorMessage() {
		return StringUtils.isNotEmpty(this.errorMessage);
	}
	
	public Boolean isCreated() {
		return this.status == 201;
	}
	
	public Boolean isNoContent() {
		return this.status == 204;
	}
	
	public Boolean isBadRequest() {
		return this.status == 400;
	}
	
	public Boolean isInternalServerError() {
		return this.status == 500;
	}
}
