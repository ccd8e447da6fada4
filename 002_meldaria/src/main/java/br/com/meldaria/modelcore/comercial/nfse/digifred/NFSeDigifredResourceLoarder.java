package br.com.meldaria.modelcore.comercial.nfse.digifred;

/**
 * Declares no members; only its Class object is used, returned by getClassResourceLoarder.
 */
public interface NFSeDigifredResourceLoarder {

	

	
	
}
