/*
 * Runs an export query for the entity named by a resource URI and returns the open JDBC result
 * wrapped with the finder and DAO that produced it. buildData takes the entity name from the URI
 * authority and the resource id from its first path segment. It builds a finder from the filters,
 * sorts and optional paging, registers a join for each relation column, and then calls fetchData.
 * fetchData lets an optional CRUD listener adjust the finder, builds executable SQL and runs it on
 * a JDBC session kept in a field. That session stays open after getData returns until
 * closeConnection is called, and each fetch replaces it.
 */
package br.com.meldaria.modelcore.dataunit.dataexporter.repositories;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dataunit.DataUnitFilter;
import br.com.meldaria.modelcore.dataunit.DataUnitSort;
import br.com.meldaria.modelcore.dataunit.annotations.manager.DataUnitCrudListenerManager;
import br.com.meldaria.modelcore.dataunit.builders.DataUnitFinderBuilder;
import br.com.meldaria.modelcore.dataunit.dataexporter.ExporterColumMetadata;
import br.com.meldaria.modelcore.dataunit.dataexporter.PersonalizedReport;
import br.com.meldaria.modelcore.dataunit.listener.IDataUnitCrudListener;
import br.com.meldaria.modelcore.dataunit.utils.DataUnitDDUtils;
import br.com.meldaria.modelcore.dataunit.utils.ExternalField;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EntityRepositoryExporter implements IRepositoryExporter {

	/**
	 * Index of the URI path segment that holds the resource id; 0 is the first segment.
	 */
	private final static Integer RESOURCE_ID_INDEX = 0;

	/**
	 * Session opened by the latest fetchData; it must outlive getData because the returned
	 * ResultSet is read through it, and only closeConnection releases it.
	 */
	private JdbcWrapper jdbc = null;

	/**
	 * Paged variant: limit and offset reach the builder even when 0, but fetchData only injects
	 * pagination when limit is above 0.
	 */
	@Override
	public EntityRepositoryExporterResult getData(String resourceURI, List<ExporterColumMetadata> columns, List<DataUnitFilter> filters,
			List<DataUnitSort> sort, int limit, int offset) throws Exception {
		return buildData(resourceURI, columns, filters, sort, limit, offset);
	}
	
	/**
	 * Unpaged variant: null limit and offset leave the builder without them and make fetchData
	 * skip pagination.
	 */
	@Override
	public EntityRepositoryExporterResult getData(String resourceURI, List<ExporterColumMetadata> columns, List<DataUnitFilter> filters,
			List<DataUnitSort> sort) throws Exception {
		return buildData(resourceURI, columns, filters, sort, null, null);
	}
	
	private EntityRepositoryExporterResult buildData(String resourceURI, List<ExporterColumMetadata> columns, List<DataUnitFilter> filters,
			List<DataUnitSort> sort, Integer limit, Integer offset) throws Exception {
		ResourceURI uri = ResourceURI.of(resourceURI);
		String entityName = uri.getAuthority();
		String resourceID = uri.getPath(RESOURCE_ID_INDEX);

		FinderWrapper finder = createDataUnitFinderBuilder(entityName, filters, sort, limit, offset).build();
		// Joins must be registered before fetchData builds the SQL; the result later reads them
		// back through the finder's joined-column metadata.
		proccessJoinedColumns(columns, finder);
		return fetchData(entityName, resourceID, finder, limit);
	}
	
	private DataUnitFinderBuilder createDataUnitFinderBuilder(String entityName, List<DataUnitFilter> filters,
			List<DataUnitSort> sort, Integer limit, Integer offset) throws Exception {
		DataUnitFinderBuilder dataUnitFinderBuilder = DataUnitFinderBuilder.newFinder(entityName)
				.filters(filters).sorts(sort);
		// Only values that were supplied are set, so a null leaves the builder's own default in
		// place.
		if (limit != null) {
			dataUnitFinderBuilder.limit(limit);
		}
		if (offset != null) {
			dataUnitFinderBuilder.offset(offset);
		}
		return dataUnitFinderBuilder;
	}

	private void proccessJoinedColumns(List<ExporterColumMetadata> columns, FinderWrapper finderWrapper) throws Exception {
		for (ExporterColumMetadata column : columns) {
			// Ids that do not resolve to a relation field are plain entity columns and need no
			// join.
			ExternalField externalField = DataUnitDDUtils.resolveReleationField(column.getId());
			if (externalField == null) {
				continue;
			}
			finderWrapper.addJoinedColumn(externalField.getEntityPath(), externalField.getFieldName());
		}
	}

	private EntityRepositoryExporterResult fetchData(String entityName, String resourceID, 
			FinderWrapper finderWrapper, Integer limit) throws Exception {
		try {
			// The listener is looked up per entity and resource id; when one exists it may change
			// the finder before any SQL is built.
			IDataUnitCrudListener dataUnitCrudListener = DataUnitCrudListenerManager.newInstance(entityName, resourceID);
			if (dataUnitCrudListener != null) {
				dataUnitCrudListener.beforeFind(finderWrapper);
			}
	
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			// With this flag set, findByDynamicFinder leaves an executable SQL command in the
			// finder, which is then run on a separate JDBC session.
			finderWrapper.setBuildExecutableSql(true);
			dwfFacade.findByDynamicFinder(finderWrapper);

			EntityDAO.ExecutableSQLCommand command = finderWrapper.getExecutableSqlCommand();
			EntityDAO dao = DataDictionaryUtils.getDao(finderWrapper.getEntity(), dwfFacade);
			jdbc = dao.buildJdbcWrapper(true);
			// -1 is the unpaged setting; with a positive limit it is replaced below by the
			// finder's page size.
			jdbc.setMaxRows(-1);
			jdbc.openSession();

			// A null, zero or negative limit runs the full query; otherwise both the row cap and
			// the injected SQL come from the finder's pagination, not from limit directly.
			if (limit != null && limit > 0) {
				jdbc.setMaxRows(finderWrapper.getPagination().getPageSize());

				command.setSqlCommand(dao.injectPagination(jdbc, command.getSqlCommand(), "",
						finderWrapper.getPagination()));
			}
			// The ResultSet is returned still open; the caller closes it and then calls
			// closeConnection.
			return new EntityRepositoryExporterResult(finderWrapper, dao, command.exec(jdbc));
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Reads rows of the "Relatorio" entity for one instance name and screen id and turns each into
	 * a PersonalizedReport; returns an empty list when none match.
	 */
	@Override
	public List<PersonalizedReport> getPersonalizedReports(String entityName, String resourceID) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		List<PersonalizedReport> personalizedReports = new ArrayList<>();
		// The placeholders bind in order: entityName to the NOMEINSTANCIA subquery, resourceID to
		// IDTELA.
		String whereSQL = "this.NUINSTANCIA = (SELECT NUINSTANCIA FROM TDDINS WHERE NOMEINSTANCIA = ?) AND this.IDTELA = ?";

		FinderWrapper finder = new FinderWrapper("Relatorio", whereSQL, new Object[]{entityName, resourceID});
		for (DynamicVO vo : (Collection<DynamicVO>) dwfFacade.findByDynamicFinderAsVO(finder)) {
			PersonalizedReport personalizedReport = PersonalizedReport.createFromVO(vo);
			personalizedReports.add(personalizedReport);
		}
		return personalizedReports;
	}

	/**
	 * Releases the session kept from the latest fetchData.
	 */
	@Override
	public void closeConnection() {
		JdbcWrapper.closeSession(jdbc);
	}
}
