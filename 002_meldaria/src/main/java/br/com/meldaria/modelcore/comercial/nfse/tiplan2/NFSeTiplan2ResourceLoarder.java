package br.com.meldaria.modelcore.comercial.nfse.tiplan2;

/**
 * This empty type is used only through its Class object, returned by getClassResourceLoarder.
 */
public interface NFSeTiplan2ResourceLoarder {

}
