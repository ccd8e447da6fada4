package br.com.meldaria.modelcore.comercial.nfse.superNova;

/**
 * Declares no members; GeradorXmlNfseSuperNova hands out its Class through
 * getClassResourceLoarder.
 */
public interface NFSeSuperNovaResourceLoarder {
}
