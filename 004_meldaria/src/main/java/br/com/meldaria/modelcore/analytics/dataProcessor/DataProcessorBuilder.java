/*
 * Chooses a processor from the component's type and chart type, then runs it. buildProcessor must
 * be called before processar, which fails when no processor was chosen.
 */
package br.com.meldaria.modelcore.analytics.dataProcessor;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.analytics.dto.Component;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;

public class DataProcessorBuilder {

	private DataProcessor processor;
	private Component component;
	private JdbcWrapper jdbc;

	public DataProcessorBuilder(Component component, JdbcWrapper jdbc) {
		this.component = component;
		this.jdbc = jdbc;
	}

	public DataProcessorBuilder buildProcessor() {

		String componentType = this.component.getType();
		String componentChartType = this.component.getChartType();

		if ("chart".equals(componentType)) {
			// Any chart type that is a substring of "column-bar-line-area" (such as "bar",
			// "line-area" or an empty string) gets bars, "funnel" gets funnel, and every other
			// chart type gets pie. A null chart type throws here.
			if ("column-bar-line-area".indexOf(componentChartType) > -1) {
				this.processor = new BarsProcessor(this.jdbc, this.component);
			} else if ("funnel".equals(componentChartType)) {
				this.processor = new FunnelProcessor(this.jdbc, this.component);
			} else {
				this.processor = new PieProcessor(this.jdbc, this.component);
			}
		} else if ("AgGrid".equals(componentType)) {
			this.processor = new GridProcessor(this.jdbc, this.component);
		} else if ("HtmlText".equals(componentType)) {
			this.processor = new GridProcessor(this.jdbc, this.component);
		}

		return this;
	}

	public JsonObject processar() throws Exception {
		// Reached when no branch matched or buildProcessor was never called; the error is
		// registered as CORE_E06080 and thrown.
		if (this.processor == null)
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06080", new Exception("Tipo de componenete nao encontrado"));
		return this.processor.process();
	}
}
