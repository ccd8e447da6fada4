package br.com.meldaria.modelcore.util;

/**
 * Dados inválidos no envio de um questionário (e-mail repetido ou mal formado).
 */
public class EnvioQuestionarioException extends Exception {

	private static final long serialVersionUID = 1L;

	public EnvioQuestionarioException(String message) {
		super(message);
	}
}
