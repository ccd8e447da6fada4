package br.com.meldaria.modelcore.comercial.nfse.publica;

/**
 * @category NFS@Publica
 */
public interface NFSePublicaResourceLoarder {}
