package br.com.meldaria.modelcore;

import java.io.Serializable;

/**
 * Exceção de negócio do modelo: a que os serviços, listeners e helpers lançam para o usuário.
 * Qualquer outra exceção passa por throwMe, que a repassa como MGEModelException com a causa
 * original anexada.
 */
public class MGEModelException extends Exception implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Prefixo das mensagens já formatadas para exibição (ver prettyMsg).
	 */
	private static final String PRETTY_MSG = "__PRETTY_MSG__";

	/**
	 * Cria um MGEModelException com a mensagem de erro especificada.
	 * 
	 * @param message Mensagem da exceção.
	 */
	public MGEModelException(String message) {
		super(message);
	}

	/**
	 * @see Exception#Exception(Throwable)
	 */
	public MGEModelException(Throwable cause) {
		super(cause);
	}

	/**
	 * @see Exception#Exception(String, Throwable)
	 */
	public MGEModelException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Nunca retorna normalmente: um MGEModelException é relançado como está; qualquer outra
	 * exceção é encapsulada (ver parse).
	 */
	public static void throwMe(Throwable err) throws MGEModelException {
		throw parse(err);
	}

	/**
	 * Um MGEModelException é devolvido sem alteração. Qualquer outra exceção é encapsulada com a
	 * sua mensagem, ou com um texto padrão quando ela não tem mensagem.
	 */
	public static MGEModelException parse(Throwable err) {
		if (err instanceof MGEModelException) {
			return (MGEModelException) err;
		}

		String msg = err.getMessage();
		if (msg == null) {
			if (err instanceof NullPointerException) {
				msg = "Erro interno (NPE)";
			} else {
				msg = "<sem mensagem de erro>";
			}
		}

		return new MGEModelException(msg, err);
	}

	/**
	 * A mensagem, já pronta para o usuário, sempre começa com "__PRETTY_MSG__"; a causa fica
	 * anexada.
	 */
	public static MGEModelException prettyMsg(String message, Throwable cause) {
		return new MGEModelException(PRETTY_MSG + message, cause);
	}
}
