package br.com.meldaria.modelcore.comercial.nfse.pronim2;

/**
 * @category NFS@Pronim
 */
public interface NFSePronim2ResourceLoarder {}
