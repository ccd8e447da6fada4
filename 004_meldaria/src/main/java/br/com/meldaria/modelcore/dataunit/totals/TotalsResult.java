package br.com.meldaria.modelcore.dataunit.totals;

/**
 * One total of a data unit, as a totals resolver (ITotalsResolver) computes it: the name of the
 * total (usually the field it sums) and its value.
 */
public class TotalsResult {
	private final String name;
	private final Object value;

	public TotalsResult(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
