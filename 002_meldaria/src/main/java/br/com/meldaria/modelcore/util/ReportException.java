package br.com.meldaria.modelcore.util;

/**
 * Falha ao carregar, preencher ou exportar um relatório.
 */
public class ReportException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReportException(String message) {
		super(message);
	}

	public ReportException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Nunca retorna normalmente: um ReportException é relançado como está; qualquer outra exceção é
	 * encapsulada com a sua mensagem e anexada como causa.
	 */
	public static void throwMe(Throwable err) throws ReportException {
		if (err instanceof ReportException) {
			throw (ReportException) err;
		}
		String msg = err.getMessage();
		if (msg == null) {
			if (err instanceof NullPointerException) {
				msg = "Erro interno (NPE)";
			} else {
				msg = "<sem mensagem de erro>";
			}
		}
		throw new ReportException(msg, err);
	}
}
