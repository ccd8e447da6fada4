package br.com.meldaria.modelcore.comercial.nfse.webissnew;

/**
 * Esta interface deve ser utilizada ao utilizar getResource nos Geradores
 * XML NFSe.
 */
public interface NFSeWebIssNewResourceLoarder {
	
}
