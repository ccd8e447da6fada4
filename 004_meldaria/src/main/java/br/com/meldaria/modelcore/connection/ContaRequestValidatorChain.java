package br.com.meldaria.modelcore.connection;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;

/**
 * Validator of the account requests of ConnectionUtilsSP. The callers show no uri or rule of it, so
 * it names no uri: every request is passed on.
 */
public class ContaRequestValidatorChain extends RequestValidatorChain {

	public ContaRequestValidatorChain(RequestValidatorChain nextValidator) {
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
