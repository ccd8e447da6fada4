package br.com.meldaria.modelcore.comercial.nfse.publicsoft;

/**
 * Interface vinculada a classe GeradorXMLNFSePublicSoft usada para utilizar o metodo getResourceAsStream 
 * (devido ao uso de classes comuns para geracao do xml).
 */
public interface NFSePublicSoftResourceLoarder {

}
