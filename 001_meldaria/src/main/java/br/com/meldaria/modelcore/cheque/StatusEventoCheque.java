package br.com.meldaria.modelcore.cheque;

/**
 * Enum com os tipos (status) de eventos aplicados em um cheque
 */
public enum StatusEventoCheque {

	/**
	 * getValue returns the one-letter code; keep the codes distinct so each one maps back to a
	 * single status.
	 */
	AGUARDANDO_DEPOSITO("G"),
	ANTECIPADO("A"),
	CONCILIADO("C"),
	DEVOLVIDO("D"),
	EXCLUIDO("X"),
	EM_DEPOSITO("E"),
	PAGO_TERCEIROS("T"),
	REGISTRADO("R"),
	RENEGOCIADO("N");

	private String value;

	private StatusEventoCheque(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
