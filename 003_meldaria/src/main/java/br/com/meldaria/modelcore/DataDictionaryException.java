/*
 * Checked exception for the data dictionary layer; throwMe turns any throwable into one of these.
 */
package br.com.meldaria.modelcore;

import java.io.Serializable;

public class DataDictionaryException extends Exception implements Serializable {

	/**
	 * Cria um DataDictionaryException com a mensagem de erro especificada.
	 * 
	 * @param message Mensagem da exceção.
	 */
	public DataDictionaryException(String message) {
		super(message);
	}

	/**
	 * @see Exception#Exception(Throwable)
	 */
	public DataDictionaryException(Throwable cause) {
		super(cause);
	}

	/**
	 * Always throws. A DataDictionaryException is rethrown unchanged, and anything else is wrapped
	 * with its cause kept. A NullPointerException with no message gets "Erro interno (NPE)", and
	 * any other throwable with no message gets a placeholder text.
	 */
	public static void throwMe(Throwable err) throws DataDictionaryException {
		if (err instanceof DataDictionaryException) {
			throw (DataDictionaryException) err;
		}
		String msg = err.getMessage();
		if (msg == null) {
			if (err instanceof NullPointerException) {
				msg = "Erro interno (NPE)";
			} else {
				msg = "<sem mensagem de erro>";
			}
		}
		DataDictionaryException ex = new DataDictionaryException(msg);
		ex.initCause(err);
		throw ex;
	}
}
