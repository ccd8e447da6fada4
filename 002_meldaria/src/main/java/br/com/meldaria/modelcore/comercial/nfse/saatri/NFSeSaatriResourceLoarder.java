package br.com.meldaria.modelcore.comercial.nfse.saatri;

/**
 * Interface vinculada a classe GeradorXmlNfseSaatri usada para utilizar o metodo getResourceAsStream 
 * (devido ao uso de classes comuns para geracao do xml).
 */
public interface NFSeSaatriResourceLoarder {

}
