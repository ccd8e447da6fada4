/*
 * Contract for turning an ExporterConfig into the bytes of an exported file.
 */
package br.com.meldaria.modelcore.dataunit.dataexporter;

public interface ExportFileStrategy {
 
	byte[] buildFile(ExporterConfig exporterConfig) throws Exception;
	
}
