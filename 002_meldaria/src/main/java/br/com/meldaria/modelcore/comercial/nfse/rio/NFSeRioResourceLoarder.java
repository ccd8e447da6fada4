package br.com.meldaria.modelcore.comercial.nfse.rio;

/**
 * Interface vinculada a classe GeradorXmlNfseRio usada para utilizar o metodo getResourceAsStream 
 * (devido ao uso de classes comuns para geracao do xml).
 */
public interface NFSeRioResourceLoarder {

}
