/*
 * Request-side counterpart of ExporterConfig carrying columns, filters, sort, paging, file name
 * and grid title, plus a grid printer callback class name.
 */
package br.com.meldaria.modelcore.dataunit.dataexporter;

import br.com.meldaria.modelcore.dataunit.DataUnitFilter;
import br.com.meldaria.modelcore.dataunit.DataUnitSort;

import java.util.List;

import lombok.Data;

@Data
public class ExporterRequest {

	private List<ExporterColumMetadata> columns;
	private List<DataUnitFilter> filters; 
	private List<DataUnitSort> sort;
	private String resourceURI;
	private String gridPrinterCallBackClassName;
	private int offset;
	private int limit;
	private String fileName;
	private String titleGrid;
	
}
