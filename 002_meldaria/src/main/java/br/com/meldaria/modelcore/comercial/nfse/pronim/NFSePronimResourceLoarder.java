package br.com.meldaria.modelcore.comercial.nfse.pronim;

/**
 * Para localizar o schema para validação de xml da NFSe no padrão Pronim.
 *
 */
public interface NFSePronimResourceLoarder {}
