/*
 * Empty interface; its class is used to locate the rejection JSON resource.
 */
package br.com.meldaria.modelcore.comercial.nfe.template;

public interface RejeicoesLoarder {

}
