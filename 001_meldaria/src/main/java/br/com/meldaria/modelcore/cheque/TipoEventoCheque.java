package br.com.meldaria.modelcore.cheque;

/**
 * Enum com os tipos de eventos que podem ser aplicados em um cheque
 */
public enum TipoEventoCheque {

	/**
	 * One-letter codes returned by each event subclass's getTipo. ESTORNO_RENEGOCIACAO uses Z, a
	 * letter not taken from its name.
	 */
	ANTECIPACAO("A"),
	BAIXA("B"),
	CONCILIACAO("C"),
	DEVOLUCAO("D"),
	ESTORNO("E"),
	ESTORNO_RENEGOCIACAO("Z"),
	EXCLUSAO("X"),
	PAGAMENTO_DESPESAS("P"),
	RECEBIMENTO_EMISSAO("R"),
	RENEGOCIACAO("N"),
	TRANSFERENCIA("T");

	private String value;

	private TipoEventoCheque(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

}
