package br.com.meldaria.modelcore.comercial.nfse.govdigital;

/**
 * Escopo de acesso de resources para a classe {@link GeradorXMLNfseGovDigital} e suas filhas
 */
public interface NFSeGovDigitalResourceLoarder {}
