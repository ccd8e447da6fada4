/*
 * Declares no members; sibling generators return interfaces like this from
 * getClassResourceLoarder.
 */
package br.com.meldaria.modelcore.comercial.nfse.curitiba;

public interface NFSeCuritibaResourceLoarder {
	
	
	
	
}
