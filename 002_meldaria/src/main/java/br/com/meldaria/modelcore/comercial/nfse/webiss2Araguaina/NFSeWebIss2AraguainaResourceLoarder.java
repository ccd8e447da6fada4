package br.com.meldaria.modelcore.comercial.nfse.webiss2Araguaina;

/**
 * Esta interface deve ser utilizada ao utilizar getResource nos Geradores
 * XML NFSe.
 */
public interface NFSeWebIss2AraguainaResourceLoarder {
	
}
