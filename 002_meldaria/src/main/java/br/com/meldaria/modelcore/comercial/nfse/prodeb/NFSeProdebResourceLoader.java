package br.com.meldaria.modelcore.comercial.nfse.prodeb;

/**
 * Para localizar o schema para validação de xml da NFSe no padrão Prodeb.
 *
 */
public interface NFSeProdebResourceLoader {}
