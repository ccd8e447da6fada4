/*
 * Serves data units whose URI schema is dd, case-insensitively, taking the entity name from the
 * URI authority and a resource id from the first path segment. Each public operation opens a
 * JapeSession and closes it in finally. Writes run inside a transaction block and pass their
 * result out through a FinalWrapper, because the anonymous block cannot return a value. A CRUD
 * listener resolved from entity and resource id goes to the result builder or the persistence.
 * Copies reuse the save path, signalled through session properties that batches reset before each
 * change.
 */
package br.com.meldaria.modelcore.dataunit.repositories;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.dataunit.DataUnitChange;
import br.com.meldaria.modelcore.dataunit.DataUnitFieldValue;
import br.com.meldaria.modelcore.dataunit.DataUnitFilter;
import br.com.meldaria.modelcore.dataunit.DataUnitRecord;
import br.com.meldaria.modelcore.dataunit.DataUnitResult;
import br.com.meldaria.modelcore.dataunit.DataUnitSort;
import br.com.meldaria.modelcore.dataunit.annotations.manager.DataUnitCrudListenerManager;
import br.com.meldaria.modelcore.dataunit.builders.DataUnitPersistence;
import br.com.meldaria.modelcore.dataunit.builders.DataUnitResultBuilder;
import br.com.meldaria.modelcore.dataunit.listener.IDataUnitCrudListener;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EntityRepository implements IDURepository {

	private static final String DD_SCHEMA = "dd";
	private static final Integer RESOURCE_ID_INDEX = 0;

	@Override
	public boolean canResolve(ResourceURI uri) {
		return DD_SCHEMA.equalsIgnoreCase(uri.getSchema());
	}

	/**
	 * Builds the result with paging, filters, sorts, parent record id and listener, naming it with
	 * the full URI text; the session is open only during the build.
	 */
	@Override
	public DataUnitResult load(ResourceURI uri, int limit, int offset, List<DataUnitFilter> filters, List<DataUnitSort> sort, String parentRecordId) throws Exception {
		validateURI(uri);

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			String entityName = uri.getAuthority();
			String resourceId = uri.getPath(RESOURCE_ID_INDEX);
			IDataUnitCrudListener crudListener = resolveDataUnitCrudListener(entityName, resourceId);

			return DataUnitResultBuilder
					.newResult(entityName)
					.limit(limit)
					.offset(offset)
					.filters(filters)
					.sorts(sort)
					.parentRecordId(parentRecordId)
					.addDataUnitCrudListener(crudListener)
					.dataUnitName(uri.toString())
					.build();
		}
		finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Runs doDeleteDataUnit inside one transaction and returns whatever the block stored in the
	 * wrapper.
	 */
	@Override
	public DataUnitRecord delete(ResourceURI uri, DataUnitRecord record) throws Exception {
		final FinalWrapper<DataUnitRecord> result = new FinalWrapper<>();

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					result.setWrapperReference(doDeleteDataUnit(uri, record));
				}
			});
		}
		finally {
			JapeSession.close(hnd);
		}

		return result.getWrapperReference();
	}

	/**
	 * Shared by delete and batchOperation, so it opens no session of its own and relies on the
	 * caller's transaction.
	 */
	private DataUnitRecord doDeleteDataUnit(ResourceURI uri, DataUnitRecord record) throws Exception {
		validateURI(uri);

		String entityName = uri.getAuthority();
		String resourceId = uri.getPath(RESOURCE_ID_INDEX);
		IDataUnitCrudListener crudListener = resolveDataUnitCrudListener(entityName, resourceId);

		DataUnitRecord deletedRecord = DataUnitPersistence
				.newPersistence(entityName, uri.toString())
				.record(record)
				.crudListerner(crudListener)
				.delete();

		return deletedRecord;
	}

	@Override
	public DataUnitRecord save(ResourceURI uri, DataUnitRecord record) throws Exception {
		return saveDataUnitWithTX(uri, record);
	}

	/**
	 * Same path as save; whether the record is inserted or updated is left to
	 * DataUnitPersistence.save.
	 */
	@Override
	public DataUnitRecord create(ResourceURI uri, DataUnitRecord record) throws Exception {
		return saveDataUnitWithTX(uri, record);
	}

	private DataUnitRecord saveDataUnitWithTX(ResourceURI uri, DataUnitRecord record) throws Exception {
		final FinalWrapper<DataUnitRecord> result = new FinalWrapper<>();

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					result.setWrapperReference(doSaveDataUnit(uri, record));
				}
			});
		}
		finally {
			JapeSession.close(hnd);
		}

		return result.getWrapperReference();
	}

	/**
	 * Shared by save, create, batch inserts and updates, and copies; it needs the session and
	 * transaction opened by its caller.
	 */
	private DataUnitRecord doSaveDataUnit(ResourceURI uri, DataUnitRecord record) throws Exception {
		validateURI(uri);

		String entityName = uri.getAuthority();
		String resourceId = uri.getPath(RESOURCE_ID_INDEX);
		IDataUnitCrudListener crudListener = resolveDataUnitCrudListener(entityName, resourceId);

		DataUnitRecord savedRecord = DataUnitPersistence
				.newPersistence(entityName, uri.toString())
				.record(record)
				.crudListerner(crudListener)
				.save();

		return savedRecord;
	}

	/**
	 * All changes run in one transaction, in list order, and the returned list holds one record
	 * per change in that same order. Each change's own URI picks the entity and listener.
	 */
	@Override
	public List<DataUnitRecord> batchOperation(List<DataUnitChange> changes) throws Exception {
		final FinalWrapper<List<DataUnitRecord>> result = new FinalWrapper<>();

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					List<DataUnitRecord> records = new ArrayList<>();
					for (DataUnitChange change : changes) {
						// Resets the copy flags before each change so a COPY's source-key
						// properties do not carry over into later saves in the same session.
						clearPropertiesJapeSession();

						ResourceURI uri = change.getUri();
						DataUnitRecord record = change.getRecord();
						switch (change.getOperation()) {
							case INSERT:
							case UPDATE:
								records.add(doSaveDataUnit(uri, record));
								break;
							case DELETE:
								records.add(doDeleteDataUnit(uri, record));
								break;
							case COPY:
								records.add(copyDataUnit(uri, record));
								break;
							// Any operation other than INSERT, UPDATE, DELETE or COPY stops the
							// batch with IllegalArgumentException.
							default:
								throw new IllegalArgumentException(String.format("Operacão para batchOperation não permitida: [%s]", change.getOperation()));
						}
					}
					result.setWrapperReference(records);
				}
			});
		}
		finally {
			JapeSession.close(hnd);
		}

		return result.getWrapperReference();
	}

	/**
	 * Marks the session as copying and stores each source key field under
	 * copied.record.pk.field:<name>, then saves the record as usual; e.g. source id {ID=7} sets
	 * copied.record.pk.field:ID to 7. A null source id is rejected before any property is set.
	 */
	private DataUnitRecord copyDataUnit(ResourceURI uri, DataUnitRecord record) throws Exception {
		validateURI(uri);

		if (record.getSourceId() == null) {
			throw new IllegalArgumentException("Não é possivel copiar registro, não foi informado Id de origem.");
		}

		for (Map.Entry<String, DataUnitFieldValue> entry : record.getSourceId().entrySet()) {
			JapeSession.putProperty("copied.record.pk.field:" + entry.getKey(), entry.getValue().getValue());
		}

		JapeSession.putProperty("is.copying.record", true);
		return doSaveDataUnit(uri, record);
	}

	/**
	 * Sets is.copying.record to false rather than removing it, and drops every
	 * copied.record.pk.field: entry.
	 */
	private void clearPropertiesJapeSession() {
		JapeSession.putProperty("is.copying.record", false);
		JapeSession.getProperties().keySet().forEach(name -> {
			if (name.startsWith("copied.record.pk.field:")) {
				JapeSession.removeProperty(name);
			}
		});
	}

	/**
	 * Only the authority, the entity name, is required; the resource id segment is not checked
	 * here.
	 */
	private void validateURI(ResourceURI uri) throws MalformedURLException {
		if (StringUtils.isEmpty(uri.getAuthority())) {
			throw new MalformedURLException(String.format("Não é possível processar o DataUnit sem o \"Nome da instancia\" (dd://entity/resourceId): %s", uri.getFormatedURI()));
		}
	}

	private IDataUnitCrudListener resolveDataUnitCrudListener(String entityName, String resourceId) throws InstantiationException, IllegalAccessException, Exception {
		return DataUnitCrudListenerManager.newInstance(entityName, resourceId);
	}

    /**
     * Fetches one record by primary-key values from the entity named in the authority; no CRUD
     * listener is resolved on this path.
     */
    @Override
    public DataUnitRecord loadRecord(ResourceURI uri, Map<String, DataUnitFieldValue> pk) throws Exception {
        validateURI(uri);

        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            String entityName = uri.getAuthority();

            return DataUnitResultBuilder
                    .newResult(entityName)
                    .buildRecord(pk);
        }
        finally {
            JapeSession.close(hnd);
        }
    }

}
