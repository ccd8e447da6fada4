/*
 * Dispatches data-unit loads, saves, creates, deletes, single-record lookups and batches to the
 * first registered repository whose canResolve accepts the URI. Repositories are searched in
 * registration order, so an earlier one wins when several accept the same URI. Each operation
 * first checks that a URI is given and that at least one repository is registered, then delegates
 * with the arguments unchanged. A batch must resolve every change to one and the same repository
 * instance.
 */
package br.com.meldaria.modelcore.dataunit.repositories;

import br.com.meldaria.modelcore.dataunit.DataUnitChange;
import br.com.meldaria.modelcore.dataunit.DataUnitFieldValue;
import br.com.meldaria.modelcore.dataunit.DataUnitFilter;
import br.com.meldaria.modelcore.dataunit.DataUnitRecord;
import br.com.meldaria.modelcore.dataunit.DataUnitResult;
import br.com.meldaria.modelcore.dataunit.DataUnitSort;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.resource.NotSupportedException;

public class DataUnitRepository {

	/**
	 * Searched in insertion order by getRepository; while it is empty every operation fails in
	 * checkRequirements.
	 */
	private List<IDURepository> repositories;

	/**
	 * Private so instances come only from newRepository.
	 */
	private DataUnitRepository() {
		repositories = new ArrayList<>();
	}

	public static DataUnitRepository newRepository() {
		return new DataUnitRepository();
	}

	public DataUnitRepository register(IDURepository repository) {
		repositories.add(repository);
		return this;
	}

	/**
	 * Appends the whole list in its order; a null list throws NullPointerException from addAll.
	 */
	public DataUnitRepository resgister(List<IDURepository> respositories) {
		this.repositories.addAll(respositories);
		return this;
	}

	public DataUnitResult load(ResourceURI uri, int limit, int offset, List<DataUnitFilter> filters, List<DataUnitSort> sort, String parentRecordId) throws Exception {
		checkRequirements(uri);
		IDURepository repository = getRepository(uri);
		return repository.load(uri, limit, offset, filters, sort, parentRecordId);
	}

	public DataUnitRecord save(ResourceURI uri, DataUnitRecord record) throws Exception {
		checkRequirements(uri);
		IDURepository repository = getRepository(uri);
		return repository.save(uri, record);
	}

	public DataUnitRecord create(ResourceURI uri, DataUnitRecord record) throws Exception {
		checkRequirements(uri);
		IDURepository repository = getRepository(uri);
		return repository.create(uri, record);
	}

	public DataUnitRecord delete(ResourceURI uri, DataUnitRecord record) throws Exception {
		checkRequirements(uri);
		IDURepository repository = getRepository(uri);
		return repository.delete(uri, record);
	}

	/**
	 * Every change is checked and resolved before any is run, so a mix of repositories fails with
	 * NotSupportedException before any data is touched; the batch is then passed whole to the
	 * single repository found.
	 */
	public List<DataUnitRecord> batchOperation(List<DataUnitChange> changes) throws Exception {
		IDURepository repository = null;
		for (DataUnitChange change : changes) {
			checkRequirements(change.getUri());

			IDURepository repo = getRepository(change.getUri());

			if (repository == null) {
				repository = repo;
			}
			else if (repository != repo) {
				StringBuffer msg = new StringBuffer();
				msg.append("Operação em batch não suportado, existem mudanças em repositórios diferentes, ");
				msg.append("[").append(repository.getClass().getTypeName()).append("]");
				msg.append("~");
				msg.append("[").append(repo.getClass().getTypeName()).append("].");
				throw new NotSupportedException(msg.toString());
			}
		}

		return repository.batchOperation(changes);
	}

	private IDURepository getRepository(ResourceURI uri) throws Exception {
		IDURepository repository = null;
		for (IDURepository repo : repositories) {
			if (repo.canResolve(uri)) {
				repository = repo;
				break;
			}
		}

		// Reached when no registered repository accepts the URI, for example when its schema is
		// unknown to all of them.
		if (Objects.isNull(repository))
			throw new NotSupportedException(String.format("Schema [%s] de %s não suportado: %s", uri.getSchema(), getClass().getTypeName(), uri));
		return repository;
	}

	private void checkRequirements(ResourceURI uri) {
		if (uri == null) {
			throw new IllegalStateException("URI do DataUnit não foi informada");
		}
		if (this.repositories.isEmpty()) {
			throw new IllegalStateException("Nenhum repositório de DataUnit foi informado");
		}
	}

    public DataUnitRecord loadRecord(ResourceURI uri, Map<String, DataUnitFieldValue> pk) throws Exception {
        checkRequirements(uri);

        IDURepository repository = getRepository(uri);
        DataUnitRecord dataUnitRecord = repository.loadRecord(uri, pk);
        return dataUnitRecord;
    }
}
