/*
 * Holds the raw HTTP status and body of a remote parameter call and answers status checks by exact
 * comparison with a single code.
 */
package br.com.meldaria.modelcore.evo.remoteparamcontrol;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;

final class RemoteParamControlHttpResponse {

	private int status;
	private String responseBody;

	/**
	 * statusCode is unboxed into the int field, so it must not be null.
	 */
	public RemoteParamControlHttpResponse(final String responseBody, final Integer statusCode) throws IOException {
		this.responseBody = responseBody;
		this.status = statusCode;
	}

	public void setStatus(final int status) {
		this.status = status;
	}

	public int getStatus() {
		return this.status;
	}

	public void setResponseBody(final String responseBody) {
		this.responseBody = responseBody;
	}

	public String getResponseBody() {
		return this.responseBody;
	}

	/**
	 * Parses the stored body with Gson, returning null for an empty body instead of parsing it.
	 */
	public JsonElement getJsonBody() {
		final JsonParser parser = new JsonParser();

		final String responseBody = this.responseBody;
		if (responseBody.isEmpty()) {
			return null;
		}
		final JsonElement json = parser.parse(responseBody);
		return json;
	}

	/**
	 * True only for exactly 200; 201, 202 and 204 all count as not ok, and the helper treats them
	 * as failures.
	 */
	public Boolean isOk() {
		return this.status == 200;
	}

	public Boolean isForbidden() {
		return this.status == 403;
	}

	public Boolean isCreated() {
		return this.status == 201;
	}

	public Boolean isAccepted() {
		return this.status == 202;
	}

	public Boolean isNoContent() {
		return this.status == 204;
	}

	public Boolean isNotFound() {
		return this.status == 404;
	}

	public Boolean isConflict() {
		return this.status == 409;
	}

	public Boolean isBadRequest() {
		return this.status == 400;
	}

	public Boolean isInternalServerError() {
		return this.status == 500;
	}
}
