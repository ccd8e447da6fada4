/*
 * Contract for checking a keyed change from oldValue to newValue; implementations reject it by
 * throwing.
 */
package br.com.meldaria.modelcore.validator;

public interface ParamValidator {

	public void validate(String key, Object oldValue, Object newValue) throws Exception;
	
}
