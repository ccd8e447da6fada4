/*
 * String identifiers for the system modules.
 */
package br.com.meldaria.modelcore.process.telemetry;

public interface Modulo {

	String MODELCORE = "core";
	String FINANCEIRO = "financeiro";
	String COMERCIAL = "comercial";
	String FISCAL = "fiscal";
	String CONTABILIZACAO = "contabilizacao";
	
}
