package br.com.meldaria.modelcore.labs.bia.engines.dashboard.model;

public enum ChartType {
	/**
	 * The string is what toString returns and what goes into the JSON of the chart.
	 */
	HORIZONTAL_BAR("horizontalBar");

	private String	value;

	private ChartType(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return this.value;
	}
}
