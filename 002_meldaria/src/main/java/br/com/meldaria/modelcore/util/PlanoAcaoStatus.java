/*
 * One-letter status codes for an action plan, from planning through execution to finished,
 * finished late or cancelled.
 */
package br.com.meldaria.modelcore.util;

public interface PlanoAcaoStatus {
	
	String EM_PLANEJAMENTO = "P";	
	String PLANEJADO = "I";
	String EXECUCAO = "E";
	String FINALIZADO = "F";
	String FINALIZADO_ATRAZO = "A";	
	String CANCELADO = "C";
	
}
