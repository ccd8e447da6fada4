/*
 * Checked exception for search failures that can carry an integer status beside its message. parse
 * turns any throwable into one, and prettyMsg marks a message by putting __PRETTY_MSG__ in front
 * of it.
 */
package br.com.meldaria.modelcore.pesquisainteligente;

import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.StringUtils;

public class PesquisaInteligenteException extends Exception {

	private static final long serialVersionUID = -444431107173934552L;

	/**
	 * Stays 0 unless a status constructor sets it.
	 */
	private int status;

	public PesquisaInteligenteException() {
		super();
	}

	public PesquisaInteligenteException(String message) {
		super(message);
	}

	public PesquisaInteligenteException(Throwable cause) {
		super(cause);
	}

	public PesquisaInteligenteException(String message, Throwable cause) {
		super(message, cause);
	}

	public PesquisaInteligenteException(int status) {
		super();
		this.status = status;
	}

	public PesquisaInteligenteException(String message, int status) {
		super(message);
		this.status = status;
	}

	public PesquisaInteligenteException(String message, int status, Throwable cause) {
		super(message, cause);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public static PesquisaInteligenteException parse(Throwable e) {
		// An instance of this class is returned as is, keeping its message and status.
		if (e instanceof PesquisaInteligenteException) {
			return (PesquisaInteligenteException) e;
		}

		// Otherwise the text is whatever ExceptionNavigator.getFirstNotEmptyMessage finds, with
		// null turned empty by getNullAsEmpty; the status stays 0.
		String erro = ExceptionNavigator.getFirstNotEmptyMessage(e);
		erro = StringUtils.getNullAsEmpty(erro);
		return new PesquisaInteligenteException(erro, e);
	}

	public static PesquisaInteligenteException prettyMsg(String message, Throwable cause) {
		int status = 0;
		// The status is copied only when the cause is of this type; an HttpException cause, as in
		// ElasticSearchHelper, gives 0.
		if (cause instanceof PesquisaInteligenteException) {
			status = ((PesquisaInteligenteException) cause).status;
		}

		return new PesquisaInteligenteException("__PRETTY_MSG__" + message, status, cause);
	}

}
