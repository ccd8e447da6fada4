package br.com.meldaria.modelcore.comercial.nfse.deiss;

/**
 * Declares no members; only its Class object is used, returned by getClassResourceLoarder.
 */
public interface NFSeDeissResourceLoarder {

	
	
	
}
