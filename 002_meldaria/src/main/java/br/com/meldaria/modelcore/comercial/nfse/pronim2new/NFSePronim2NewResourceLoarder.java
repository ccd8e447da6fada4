package br.com.meldaria.modelcore.comercial.nfse.pronim2new;

/**
 * @category NFS@Pronim
 */
public interface NFSePronim2NewResourceLoarder {}
