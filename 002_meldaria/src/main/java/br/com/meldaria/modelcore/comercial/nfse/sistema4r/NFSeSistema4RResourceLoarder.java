/*
 * Empty marker interface; the generator returns its class from getClassResourceLoarder.
 */
package br.com.meldaria.modelcore.comercial.nfse.sistema4r;

public interface NFSeSistema4RResourceLoarder
{
}
