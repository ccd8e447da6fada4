package br.com.meldaria.modelcore.comercial.nfse.salvador;

/**
 * Interface vinculada a classe GeradorXmlNfseSalvador usada para utilizar o metodo getResourceAsStream 
 * (devido ao uso de classes comuns para geracao do xml).
 */
public interface NFSeSalvadorResourceLoarder {

}
