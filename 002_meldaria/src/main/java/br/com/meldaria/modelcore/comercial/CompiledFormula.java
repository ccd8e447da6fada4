package br.com.meldaria.modelcore.comercial;

/**
 * Fórmula implementada diretamente em Java.
 */
public interface CompiledFormula {
	/**
	 * Executa a avaliação da fórmula.
	 * 
	 * @return O resultado da avaliação.
	 */
	public Object evaluate();
}
