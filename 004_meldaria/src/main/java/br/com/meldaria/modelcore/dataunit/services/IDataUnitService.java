/*
 * Declares the DataUnit operations: resolving a DataUnit from a URI, loading records with limit,
 * offset, filters and sort, and saving, creating, deleting or loading a single record by a map of
 * key field values. It also declares a batch of changes; get is the factory for implementations.
 */
package br.com.meldaria.modelcore.dataunit.services;

import br.com.meldaria.modelcore.dataunit.DataUnit;
import br.com.meldaria.modelcore.dataunit.DataUnitChange;
import br.com.meldaria.modelcore.dataunit.DataUnitFieldValue;
import br.com.meldaria.modelcore.dataunit.DataUnitFilter;
import br.com.meldaria.modelcore.dataunit.DataUnitRecord;
import br.com.meldaria.modelcore.dataunit.DataUnitResult;
import br.com.meldaria.modelcore.dataunit.DataUnitSort;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

import java.util.List;
import java.util.Map;

public interface IDataUnitService {
	
	DataUnit resolveDataUnit(ResourceURI uri) throws Exception;

	DataUnitResult loadRecords(ResourceURI uri, int limit, int offset, List<DataUnitFilter> filters, List<DataUnitSort> sort, String parentRecordId)
			throws Exception;

	DataUnitRecord saveRecord(ResourceURI uri, DataUnitRecord record) throws Exception;

	DataUnitRecord createRecord(ResourceURI uri, DataUnitRecord record) throws Exception;
	
	DataUnitRecord deleteRecord(ResourceURI uri, DataUnitRecord record) throws Exception;
	
	List<DataUnitRecord> batchOperation(List<DataUnitChange> changes) throws Exception;

	DataUnitRecord loadRecord(ResourceURI uri, Map<String, DataUnitFieldValue> pk) throws Exception;
	
	/**
	 * Each call builds a new DataUnitService, but since it keeps its delegates in static fields,
	 * all returned instances share state.
	 */
	static IDataUnitService get() {
		return new DataUnitService();
	}
	
}
