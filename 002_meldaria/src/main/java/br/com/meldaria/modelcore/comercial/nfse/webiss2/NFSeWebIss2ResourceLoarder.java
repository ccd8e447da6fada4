package br.com.meldaria.modelcore.comercial.nfse.webiss2;

/**
 * Esta interface deve ser utilizada ao utilizar getResource nos Geradores
 * XML NFSe.
 */
public interface NFSeWebIss2ResourceLoarder {
	
}
