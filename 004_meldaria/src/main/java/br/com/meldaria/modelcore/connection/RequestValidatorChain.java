/*
 * Chains request validators: canHandler passes the request along nextValidator until it finds one
 * whose URI list the request URI ends with, then that validator's validateRequest decides; it
 * returns false if none match.
 */
package br.com.meldaria.modelcore.connection;

import com.google.gson.JsonObject;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class RequestValidatorChain {
	protected RequestValidatorChain nextValidator;

	public RequestValidatorChain(RequestValidatorChain nextValidator) {
		this.nextValidator = nextValidator;
	} 

	public boolean canHandler(String uri, JsonObject bodyParams, Response response) throws Exception {

		// Matching is by suffix, so a uri "/api/users" matches a listed "users"; a null URI list
		// or an empty uri skips to the next validator.
		if(getUris() == null || StringUtils.isEmpty(uri) || !getUris().stream().anyMatch((uri)::endsWith)) {
			if (nextValidator != null) {
				return nextValidator.canHandler(uri, bodyParams, response);
			} else {
				return false;
			}
		}else {
			return validateRequest(bodyParams, response);
		}
	}

	protected abstract List<String> getUris();
	
	protected abstract boolean validateRequest(JsonObject bodyParams, Response response) throws Exception;
}
