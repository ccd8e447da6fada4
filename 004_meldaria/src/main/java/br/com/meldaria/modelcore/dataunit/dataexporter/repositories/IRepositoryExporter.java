/*
 * Declares the contract for fetching export data and saved report definitions. get builds a new
 * EntityRepositoryExporter on every call, so each caller gets its own session field.
 * closeConnection must follow reading of any result from getData.
 */
package br.com.meldaria.modelcore.dataunit.dataexporter.repositories;

import br.com.meldaria.modelcore.dataunit.DataUnitFilter;
import br.com.meldaria.modelcore.dataunit.DataUnitSort;
import br.com.meldaria.modelcore.dataunit.dataexporter.ExporterColumMetadata;
import br.com.meldaria.modelcore.dataunit.dataexporter.PersonalizedReport;

import java.util.List;

public interface IRepositoryExporter {
	
	/**
	 * start is used as the query offset; pagination applies only when limit is positive.
	 */
	EntityRepositoryExporterResult getData(String resourceURI, List<ExporterColumMetadata> columns, List<DataUnitFilter> filters,
			List<DataUnitSort> sort, int limit, int start) throws Exception;
	
	EntityRepositoryExporterResult getData(String resourceURI, List<ExporterColumMetadata> columns, List<DataUnitFilter> filters,
			List<DataUnitSort> sort) throws Exception;
	
	List<PersonalizedReport> getPersonalizedReports(String entityName, String resourceID) throws Exception;
	
	static IRepositoryExporter get() {return new EntityRepositoryExporter();}

	/**
	 * Fecha a conexão do Repositório
	 */
    void closeConnection();
}
