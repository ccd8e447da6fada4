package br.com.meldaria.modelcore.comercial.nfse.vitoria;

/**
 * Esta interface deve ser utilizada ao utilizar getResource nos Geradores
 * XML NFSe.
 */
public interface NFSeVitoriaResourceLoarder {
	
}
