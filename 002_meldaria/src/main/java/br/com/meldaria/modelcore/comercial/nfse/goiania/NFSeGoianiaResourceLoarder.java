package br.com.meldaria.modelcore.comercial.nfse.goiania;

/**
 * Escopo de acesso de resources do gerador de NFS-e de Goiania.
 */
public interface NFSeGoianiaResourceLoarder {}
