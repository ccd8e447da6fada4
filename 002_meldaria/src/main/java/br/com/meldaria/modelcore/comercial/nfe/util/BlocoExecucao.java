/*
 * Callback whose single method runs a block of work and may throw any exception.
 */
package br.com.meldaria.modelcore.comercial.nfe.util;

public interface BlocoExecucao {

	public void executa() throws Exception;

}
