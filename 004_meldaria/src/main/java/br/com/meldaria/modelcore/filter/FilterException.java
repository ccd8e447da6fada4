package br.com.meldaria.modelcore.filter;

/**
 * Falha na definição ou na avaliação de um filtro de tela.
 */
public class FilterException extends Exception {

	private static final long serialVersionUID = 1L;

	public FilterException(String message) {
		super(message);
	}

	public FilterException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Nunca retorna normalmente: um FilterException é relançado como está; qualquer outra exceção é
	 * encapsulada com a sua mensagem e anexada como causa.
	 */
	public static void throwMe(Throwable err) throws FilterException {
		if (err instanceof FilterException) {
			throw (FilterException) err;
		}
		String msg = err.getMessage();
		if (msg == null) {
			if (err instanceof NullPointerException) {
				msg = "Erro interno (NPE)";
			} else {
				msg = "<sem mensagem de erro>";
			}
		}
		throw new FilterException(msg, err);
	}
}
