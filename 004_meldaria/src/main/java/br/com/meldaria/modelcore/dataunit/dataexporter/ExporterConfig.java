/*
 * Holds every setting an export strategy needs: resource, entity, grid title, user name and code,
 * a design stream, user agent, columns, filters, sort, paging, Base64 flag and file name. Fluent
 * methods set each field and return the same instance so calls chain, while Lombok @Data also
 * supplies plain getters and setters. Only the columns method does more than assign.
 */
package br.com.meldaria.modelcore.dataunit.dataexporter;

import br.com.meldaria.modelcore.dataunit.DataUnitFilter;
import br.com.meldaria.modelcore.dataunit.DataUnitSort;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class ExporterConfig {

	private String resourceURI;
	private String entityName;
	private String titleGrid;
	private String nomeUsu;
	private BigDecimal codUsu;
	private InputStream designInputStream;
	private String userAgent;
	private List<ExporterColumMetadata> columns;
	private List<DataUnitFilter> filters;
	private List<DataUnitSort> sort;
	private int limit;
	private int offset;
	private boolean useBase64;
	private String fileName;
	
	public ExporterConfig resourceURI(String resourceURI) {
		this.resourceURI = resourceURI;
		return this;
	}
	
	public ExporterConfig entityName(String entityName) {
		this.entityName = entityName;
		return this;
	}
	
	public ExporterConfig titleGrid(String titleGrid) {
		this.titleGrid = titleGrid;
		return this;
	}
	
	public ExporterConfig nomeUsu(String nomeUsu) {
		this.nomeUsu = nomeUsu;
		return this;
	}
	
	public ExporterConfig codUsu(BigDecimal codUsu) {
		this.codUsu = codUsu;
		return this;
	}
	
	public ExporterConfig designInputStream(InputStream designInputStream) {
		this.designInputStream = designInputStream;
		return this;
	}
	
	public ExporterConfig userAgent(String userAgent) {
		this.userAgent = userAgent;
		return this;
	}
	
	/**
	 * Rebuilds the list from scratch, keeping the first column for each id in input order; ids A,
	 * B, A give A, B. The input list must not be null, and the Lombok setColumns stores a list
	 * without this filtering.
	 */
	public ExporterConfig columns(List<ExporterColumMetadata> columns) {
		this.columns = new ArrayList<>();
		for (ExporterColumMetadata column : columns) {
			boolean added = false;
			for (ExporterColumMetadata addedColumn : this.columns) {
				// The scan goes on after a match, so each new column is compared against every
				// kept column.
				if (addedColumn.getId().equals(column.getId())) added = true;
			}
			
			if (!added) this.columns.add(column);
		}
		
		return this;
	}
	
	public ExporterConfig filters(List<DataUnitFilter> filters) {
		this.filters = filters;
		return this;
	}
	
	public ExporterConfig sort(List<DataUnitSort> sort) {
		this.sort = sort;
		return this;
	}
	
	public ExporterConfig limit(int limit) {
		this.limit = limit;
		return this;
	}
	
	public ExporterConfig offset(int offset) {
		this.offset = offset;
		return this;
	}
	
	public ExporterConfig useBase64(boolean useBase64) {
		this.useBase64 = useBase64;
		return this;
	}
	
	public ExporterConfig fileName(String fileName) {
		this.fileName = fileName;
		return this;
	}
	
}
