package br.com.meldaria.modelcore.labs.bia.engines.dashboard.model;

public enum ChoiceType {
	/**
	 * The lowercase strings are what toString returns and what goes into the JSON. name() still
	 * returns the uppercase constant.
	 */
	CONFIRMATION("confirmation"), SINGLE("single"), MULTIPLE("multiple");

	private String	value;

	/**
	 * Construtor.
	 * 
	 * @param value
	 *          Representação do tipo de escolha
	 */
	private ChoiceType(String value) {
		this.value = value;
	}

	/**
	 * Retorna a string que representa o tipo de escolha.
	 * 
	 * @return Representação do tipo de escolha
	 */
	@Override
	public String toString() {
		return this.value;
	}
}
