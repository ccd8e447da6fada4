/*
 * Implements IDataUnitService as a thin facade. DataUnit resolution goes to a Resolver, and every
 * record operation is forwarded with its arguments unchanged to a DataUnitRepository. Both
 * delegates are static fields, so every service instance shares the same two objects, which are
 * created once when the class loads.
 */
package br.com.meldaria.modelcore.dataunit.services;

import br.com.meldaria.modelcore.dataunit.DataUnit;
import br.com.meldaria.modelcore.dataunit.DataUnitChange;
import br.com.meldaria.modelcore.dataunit.DataUnitFieldValue;
import br.com.meldaria.modelcore.dataunit.DataUnitFilter;
import br.com.meldaria.modelcore.dataunit.DataUnitRecord;
import br.com.meldaria.modelcore.dataunit.DataUnitResult;
import br.com.meldaria.modelcore.dataunit.DataUnitSort;
import br.com.meldaria.modelcore.dataunit.repositories.DataUnitRepository;
import br.com.meldaria.modelcore.dataunit.repositories.EntityRepository;
import br.com.meldaria.modelcore.dataunit.resolvers.DataDictionaryResolver;
import br.com.meldaria.modelcore.resource.resolvers.Resolver;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

import java.util.List;
import java.util.Map;

public class DataUnitService implements IDataUnitService {
	
	/**
	 * The only resolver registered here is DataDictionaryResolver, which accepts URIs with the dd
	 * schema.
	 */
	private static Resolver<DataUnit> resolver = new Resolver<DataUnit>().register(new DataDictionaryResolver());
	/**
	 * EntityRepository is the only repository registered; every load, save, create, delete and
	 * batch call below goes through it.
	 */
	private static DataUnitRepository respository = DataUnitRepository.newRepository().register(new EntityRepository());
	
	@Override
	public DataUnit resolveDataUnit(ResourceURI uri) throws Exception {
		return resolver.resolve(uri);
	}

	@Override
	public DataUnitResult loadRecords(ResourceURI uri, int limit, int offset, List<DataUnitFilter> filters, List<DataUnitSort> sort, String parentRecordId) throws Exception {
		return respository.load(uri, limit, offset, filters, sort, parentRecordId);
	}

	@Override
	public DataUnitRecord saveRecord(ResourceURI uri, DataUnitRecord record) throws Exception {
		return respository.save(uri, record);
	}

	@Override
	public DataUnitRecord createRecord(ResourceURI uri, DataUnitRecord record) throws Exception {
		return respository.create(uri, record);	
	}

	@Override
	public DataUnitRecord deleteRecord(ResourceURI uri, DataUnitRecord record) throws Exception {
		return respository.delete(uri, record);	
	}

	@Override
	public List<DataUnitRecord> batchOperation(List<DataUnitChange> changes) throws Exception { 
		return respository.batchOperation(changes);
	}
	
	@Override
	public DataUnitRecord loadRecord(ResourceURI uri, Map<String, DataUnitFieldValue> pk) throws Exception { 
		return respository.loadRecord(uri, pk);
	}

	
}
