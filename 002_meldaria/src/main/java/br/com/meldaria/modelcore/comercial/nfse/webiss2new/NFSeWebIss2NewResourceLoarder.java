package br.com.meldaria.modelcore.comercial.nfse.webiss2new;

/**
 * Esta interface deve ser utilizada ao utilizar getResource nos Geradores
 * XML NFSe.
 */
public interface NFSeWebIss2NewResourceLoarder {
	
}
