package br.com.meldaria.modelcore.connection;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;

/**
 * First link of the request validators of ConnectionUtilsSP. It names no uri of its own, so every
 * request is passed on to the next validator.
 */
public class DefaultRequestValidatorChain extends RequestValidatorChain {

	public DefaultRequestValidatorChain(RequestValidatorChain nextValidator) {
		super(nextValidator);
	}

	@Override
	protected List<String> getUris() {
		return Collections.emptyList();
	}

	@Override
	protected boolean validateRequest(JsonObject bodyParams, Response response) throws Exception {
		return true;
	}
}
