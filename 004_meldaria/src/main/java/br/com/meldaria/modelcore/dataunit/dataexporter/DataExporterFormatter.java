/*
 * Delegates file building to a swappable ExportFileStrategy, which must be set before buildFile is
 * called.
 */
package br.com.meldaria.modelcore.dataunit.dataexporter;

public class DataExporterFormatter {

	private ExportFileStrategy strategy;
	
	public void setStrategy(ExportFileStrategy strategy) {
		this.strategy = strategy;
	}
	
	public byte[] buildFile(ExporterConfig exporterConfig) throws Exception {
		return strategy.buildFile(exporterConfig);
	}
	
}
