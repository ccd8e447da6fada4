package br.com.meldaria.modelcore.comercial.nfse.publicanew;

/**
 * @category NFS@Publica
 */
public interface NFSePublicaNewResourceLoader {}
