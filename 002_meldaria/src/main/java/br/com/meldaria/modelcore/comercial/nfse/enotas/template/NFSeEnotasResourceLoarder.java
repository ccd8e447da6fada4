package br.com.meldaria.modelcore.comercial.nfse.enotas.template;

/**
 * Referência para carregar os templates deste pacote
 */
public interface NFSeEnotasResourceLoarder {

}
