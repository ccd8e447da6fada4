/*
 * Contract for a login call that returns a BigDecimal.
 */
package br.com.meldaria.modelcore.call.service;

import java.math.BigDecimal;

public interface ServiceCallLogin {

	public BigDecimal execute();
	
}
