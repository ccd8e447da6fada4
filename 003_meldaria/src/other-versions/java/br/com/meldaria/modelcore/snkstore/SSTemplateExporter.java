/*
 * Registry that maps one-letter item types to a shared exporter instance. Callers look up
 * EXPORTERS by type and call export. Each instance serves every export of its type. The base
 * export returns null, so a type whose exporter does not override it yields no content.
 */
package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.jape.vo.DynamicVO;

import java.util.HashMap;
import java.util.Map;

public abstract class SSTemplateExporter
{
	public static Map<String, SSTemplateExporter> EXPORTERS = new HashMap<String, SSTemplateExporter>();
	
	static {
		EXPORTERS.put("A", new SSModuloExporter());
		EXPORTERS.put("D", new SSDashboardExporter());
		EXPORTERS.put("E", new SSEDIRemessaExporter());
		EXPORTERS.put("O", new SSEDIRetornoExporter());
		EXPORTERS.put("T", new SSTelaAdicionalExporter());
		EXPORTERS.put("N", new SSNaturezasExporter());
		EXPORTERS.put("I", new SSIReportExporter());
		EXPORTERS.put("C", new SSCadastrosModeloExporter());
		EXPORTERS.put("S", new SSScriptBDExporter());
	}
	
	public byte[] export (DynamicVO itemVO) throws Exception {
		return null;
	}

}
