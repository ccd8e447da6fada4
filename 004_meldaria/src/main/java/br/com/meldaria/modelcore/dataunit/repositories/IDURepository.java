/*
 * Contract for a data-unit storage backend: canResolve tells DataUnitRepository whether the
 * backend handles a URI, and the other methods load, save, create, delete, batch and look up
 * single records for such URIs.
 */
package br.com.meldaria.modelcore.dataunit.repositories;

import br.com.meldaria.modelcore.dataunit.DataUnitChange;
import br.com.meldaria.modelcore.dataunit.DataUnitFieldValue;
import br.com.meldaria.modelcore.dataunit.DataUnitFilter;
import br.com.meldaria.modelcore.dataunit.DataUnitRecord;
import br.com.meldaria.modelcore.dataunit.DataUnitResult;
import br.com.meldaria.modelcore.dataunit.DataUnitSort;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

import java.util.List;
import java.util.Map;

public interface IDURepository {

	boolean canResolve(ResourceURI uri);

	DataUnitResult load(ResourceURI uri, int limit, int offset, List<DataUnitFilter> filters, List<DataUnitSort> sort, String parentRecordId) throws Exception;

	DataUnitRecord save(ResourceURI uri, DataUnitRecord record) throws Exception;

	DataUnitRecord create(ResourceURI uri, DataUnitRecord record) throws Exception;

	DataUnitRecord delete(ResourceURI uri, DataUnitRecord record) throws Exception;

	/**
	 * Receives the whole batch; DataUnitRepository calls it only after every change has resolved
	 * to this same instance.
	 */
	List<DataUnitRecord> batchOperation(List<DataUnitChange> changes) throws Exception;

    DataUnitRecord loadRecord(ResourceURI uri, Map<String, DataUnitFieldValue> pk) throws Exception;

}
