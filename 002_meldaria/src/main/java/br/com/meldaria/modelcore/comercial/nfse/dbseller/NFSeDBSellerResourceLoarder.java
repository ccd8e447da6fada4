package br.com.meldaria.modelcore.comercial.nfse.dbseller;

/**
 * Declares no members; only its Class object is used, returned by getClassResourceLoarder.
 */
public interface NFSeDBSellerResourceLoarder {

	
	
	
}
