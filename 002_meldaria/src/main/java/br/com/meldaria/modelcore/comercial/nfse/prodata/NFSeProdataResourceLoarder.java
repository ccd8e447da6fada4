/*
 * Empty marker interface whose Class object both Prodata generators return as their resource
 * loader class.
 */
package br.com.meldaria.modelcore.comercial.nfse.prodata;

public interface NFSeProdataResourceLoarder {}
