package br.com.meldaria.modelcore.comercial.nfse.recife;

/**
 * Interface vinculada a classe GeradorXmlNfseRecife usada para utilizar o metodo getResourceAsStream 
 * (devido ao uso de classes comuns para geracao do xml).
 */
public interface NFSeRecifeResourceLoarder {
	
}
