/*
 * Names the warehouse picking rules by a one-letter option code and turns a stored code back into
 * a rule.
 */
package br.com.meldaria.modelcore.util.enuns;

public enum RegraWMS {
	FEFO("E"),
	FIFO("F"),
	ORDEM("O");

	RegraWMS(final String option) {
		this.option = option;
	}

	private final String option;

	public String getOption() {
		return option;
	}

	/**
	 * Unknown codes fall back to FEFO, and so does null, since equals with a null argument returns
	 * false.
	 */
	public static RegraWMS findByOption(String option) {

		for (RegraWMS regra : RegraWMS.values()) {
			if (regra.getOption().equals(option)) {
				return regra;
			}
		}

		return FEFO;
	}

	public boolean isFIFO() {
		return FIFO.getOption().equals(option);
	}

}
