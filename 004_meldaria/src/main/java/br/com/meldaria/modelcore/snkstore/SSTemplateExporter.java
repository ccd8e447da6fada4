/*
 * Maps one-letter template type codes to exporter instances in a static map filled when the class
 * loads; callers look up an exporter by code and call export on it.
 */
package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.jape.vo.DynamicVO;

import java.util.HashMap;
import java.util.Map;

public abstract class SSTemplateExporter {
	
	public static Map<String,SSTemplateExporter> EXPORTERS;
	
	static
	{
		EXPORTERS = new HashMap<String,SSTemplateExporter>();
		EXPORTERS.put("A", new SSModuloExporter());
		EXPORTERS.put("D", new SSDashboardExporter());
		EXPORTERS.put("E", new SSEDIRemessaExporter());
		EXPORTERS.put("O", new SSEDIRetornoExporter());
		EXPORTERS.put("T", new SSTelaAdicionalExporter()); //$NON-NLS-1$
		EXPORTERS.put("N", new SSNaturezasExporter()); //$NON-NLS-1$
		EXPORTERS.put("I", new SSIReportExporter()); //$NON-NLS-1$
		EXPORTERS.put("C", new SSCadastrosModeloExporter()); //$NON-NLS-1$
		EXPORTERS.put("S", new SSScriptBDExporter()); //$NON-NLS-1$
		// "X" gets its own SSModuloExporter instance, of the same type as the one under "A".
		EXPORTERS.put("X", new SSModuloExporter());
	}
	
	/**
	 * Returns null unless a subclass overrides it.
	 */
	public byte[] export(DynamicVO vo) throws Exception {
		return null;
	}
	
}
