/*
 * Declares no members; GeradorXmlNfseDSFAbrasf203.getClassResourceLoarder returns this interface's
 * Class object.
 */
package br.com.meldaria.modelcore.comercial.nfse.dsfabrasf203;

public interface NFSeDSFAbrasf203ResourceLoader {

	
	
}
