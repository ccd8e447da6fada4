package br.com.meldaria.modelcore.comercial.nfse.ginfes;

/**
 * Escopo de acesso de resources para a classe {@link GeradorXMLNFSeGinfes} e suas filhas
 */
public interface NFSeGinfesResourceLoarder {}
