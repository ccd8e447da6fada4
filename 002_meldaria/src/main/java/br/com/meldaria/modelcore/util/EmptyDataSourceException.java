package br.com.meldaria.modelcore.util;

/**
 * O relatório não gerou nenhuma página (fonte de dados vazia). Quem envia o relatório por
 * e-mail ou o exibe procura esta exceção na cadeia de causas para tratar o caso à parte.
 */
public class EmptyDataSourceException extends Exception {

	private static final long serialVersionUID = 1L;

	public EmptyDataSourceException(String message) {
		super(message);
	}
}
