package br.com.meldaria.modelcore.comercial;

/**
 * Error body of the Venda Mais API, read with Gson: the message and, when given, the numeric code
 * (4003 = insufficient balance).
 */
public class ResponseErrorVendaMais {
	private String error;
	private Integer errorCode;

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public Integer getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(Integer errorCode) {
		this.errorCode = errorCode;
	}
}
