package br.com.meldaria.modelcore.comercial.nfse.dsf;

/**
 * Declares no members, so only the type itself can be referenced.
 */
public interface NFSeDSFResourceLoarder {

	
	
	
}
