/*
 * Loads one page of an entity's records together with paging data. Callers set limit, offset,
 * filters, sorts, a parent record id and a data unit name through chained setters, then call
 * build. build turns those settings into a finder and stores the finder in the session. It runs
 * the query, converts each value object into a record, and counts every matching row with a
 * separate COUNT query that uses the same where clause. When a parent record id is set, a
 * master-detail filter is added so that only that parent's children are returned. Registered
 * listeners receive the finder before the query and the raw value objects after the result is
 * assembled.
 */
package br.com.meldaria.modelcore.dataunit.builders;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dataunit.DataUnitFieldValue;
import br.com.meldaria.modelcore.dataunit.DataUnitFilter;
import br.com.meldaria.modelcore.dataunit.DataUnitRecord;
import br.com.meldaria.modelcore.dataunit.DataUnitResult;
import br.com.meldaria.modelcore.dataunit.DataUnitSort;
import br.com.meldaria.modelcore.dataunit.listener.IDataUnitCrudListener;
import br.com.meldaria.modelcore.dataunit.utils.DataUnitIDUtils;
import br.com.meldaria.modelcore.filerepo.service.FileEntityService;
import br.com.meldaria.modelcore.filerepo.utils.FileRepoUtils;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class DataUnitResultBuilder {
    private int limit;
    private int offset;
    private String entityName;
    private List<DataUnitFilter> filters;
    private List<DataUnitSort> sorts;
    private EntityFacade entityFacade;
    private FileEntityService fileService;
    private EntityDAO dao;
    private List<IDataUnitCrudListener> dataUnitCrudListeners;
    private String parentRecordId;
    private String dataUnitName;

    /**
     * Resolves the facade, the entity DAO and the file service once. Every later step reuses them,
     * so the entity name is fixed for the builder's lifetime.
     */
    private DataUnitResultBuilder(String entityName) throws Exception {
        this.entityName = entityName;
        this.entityFacade = EntityFacadeFactory.getDWFFacade();
        this.dao = DataDictionaryUtils.getDao(entityName, entityFacade);
        this.fileService = FileEntityService.of(entityName);
        this.dataUnitCrudListeners = new ArrayList<>();
    }

    public static DataUnitResultBuilder newResult(String entityName) throws Exception {
        return new DataUnitResultBuilder(entityName);
    }

    /**
     * Limit and offset stay 0 unless set. They go to the finder and are also copied unchanged onto
     * the result.
     */
    public DataUnitResultBuilder limit(int limit) {
        this.limit = limit;
        return this;
    }

    public DataUnitResultBuilder offset(int offset) {
        this.offset = offset;
        return this;
    }

    public DataUnitResultBuilder filters(List<DataUnitFilter> filters) {
        this.filters = filters;
        return this;
    }

    public DataUnitResultBuilder sorts(List<DataUnitSort> sorts) {
        this.sorts = sorts;
        return this;
    }


    public DataUnitResultBuilder parentRecordId(String parentRecordId) {
        this.parentRecordId = parentRecordId;
        return this;
    }

    public DataUnitResultBuilder dataUnitName(String dataUnitName) {
        this.dataUnitName = dataUnitName;
        return this;
    }


    public DataUnitResult build() throws Exception {
        FinderWrapper finder = buildFinder();
        // Puts the finder into the session under this key before the query runs, so that other
        // code in the same session can read it.
        JapeSession.putProperty("doLoadRecords.mainFinder", finder);
        return fetchResult(finder);
    }

    /**
     * Null listeners are ignored. The others are called in the order they were added.
     */
    public DataUnitResultBuilder addDataUnitCrudListener(IDataUnitCrudListener dataUnitCrudListener) {
        if (dataUnitCrudListener != null) {
            this.dataUnitCrudListeners.add(dataUnitCrudListener);
        }
        return this;
    }

    private DataUnitResult fetchResult(FinderWrapper finder) throws Exception {
        // The count further down reuses this same finder, so any change a listener makes here
        // affects both the page and the total.
        for (IDataUnitCrudListener dataUnitCrudListener : this.dataUnitCrudListeners) {
            dataUnitCrudListener.beforeFind(finder);
        }

        Collection<DynamicVO> vos = entityFacade.findByDynamicFinderAsVO(finder);
        DataUnitResult dataUnitResult = new DataUnitResult();
        dataUnitResult.setRecords(buildRecords(vos));
        dataUnitResult.setOffset(offset);
        dataUnitResult.setLimit(limit);
        dataUnitResult.setTotal(countTotal(finder));
        // Worked example: with offset 20, 10 rows returned and a total of 35, 30 < 35 gives true.
        // With a total of 30 it gives false.
        dataUnitResult.setHasMore((offset + vos.size()) < dataUnitResult.getTotal().intValue());

        for (IDataUnitCrudListener dataUnitCrudListener : this.dataUnitCrudListeners) {
            dataUnitCrudListener.afterResult(vos);
        }


        return dataUnitResult;
    }

    private FinderWrapper buildFinder() throws Exception {
        return DataUnitFinderBuilder
                .newFinder(entityName)
                .limit(limit)
                .offset(offset)
                .filters(addMasterFilter(filters))
                .sorts(sorts)
                .build();
    }

    /**
     * Without a parent id, the caller's list is returned as is, possibly null. Otherwise the
     * filters are copied into a new list, so the caller's list is never modified.
     */
    private List<DataUnitFilter> addMasterFilter(List<DataUnitFilter> filters) throws Exception {
        if (parentRecordId == null) {
            return filters;
        }

        List<DataUnitFilter> newFilters = new ArrayList<>();
        if (filters != null) {
            newFilters.addAll(filters);
        }
        // The decoded id maps field names to values, and its __DATA_UNIT_NAME__ entry holds a
        // resource URI. The authority of that URI is used as the master entity name.
        Map<String, DataUnitFieldValue> parentInfo = DataUnitIDUtils.decodeRawId(parentRecordId);
        DataUnitFieldValue masterName = parentInfo.get("__DATA_UNIT_NAME__");
        ResourceURI masterUri = ResourceURI.of((String) masterName.getValue());
        String masterEntityName = masterUri.getAuthority();
        EntityDAO masterEntityDAO = entityFacade.getDAOInstance(masterEntityName);
        newFilters.add(new MasterDetailFilterBuilder()
                .entityFacade(entityFacade)
                .recordIdInfo(parentInfo)
                .masterEntityDAO(masterEntityDAO)
                .masterName(masterEntityName)
                .detailEntityDAO(dao)
                .detailName(entityName)
                .build()
        );

        return newFilters;
    }

    private List<DataUnitRecord> buildRecords(Collection<DynamicVO> vos) throws Exception {
        List<DataUnitRecord> records = new ArrayList<>();

        // An empty page returns right away, so no file lookups are made.
        if (vos.isEmpty()) {
            return records;
        }

        // Files and archives are loaded into the value objects in bulk before the records are
        // built, so each record sees its attachments.
        resolveRecordFiles(vos);
        resolveRecordArchives(vos);

        for (DynamicVO vo : vos) {
            records.add(buildRecord(vo));
        }

        return records;
    }

    private void resolveRecordFiles(Collection<DynamicVO> vos) throws Exception {
        List<String> fileFields = FileRepoUtils.fetchFieldFilesFromEntity(entityName);
        // Entities without file fields skip the file service call.
        if (fileFields.isEmpty()) {
            return;
        }

        fileService.fillDynamicVOWithFiles(vos, fileFields);
    }

    private void resolveRecordArchives(Collection<DynamicVO> vos) throws Exception {
        fileService.fillDynamicVOWithArchives(vos);
    }

    private DataUnitRecord buildRecord(DynamicVO vo) throws Exception {
        return DataUnitRecordBuilder
                .newRecord()
                .entityDAO(dao)
                .dynamicVO(vo)
                .dataUnitName(dataUnitName)
                .build();
    }

    /**
     * Counts across all pages: the finder's where clause and values are compiled by the DAO, and
     * no limit or offset is applied. The FROM list is the entity table followed by each additional
     * table as "value key". For example, the entry A→T gives "TABLE, T A".
     */
    private BigDecimal countTotal(FinderWrapper finder) throws Exception {
        EntityDAO dao = DataDictionaryUtils.getDao(entityName, entityFacade);
        EntityDAO.CompiledCriteria criteria = dao.buildCompiledCriteria(finder.getWhere(), finder.getValues());
        StringBuilder from = new StringBuilder();
        from.append(dao.getTableName());
        Map<String, String> aditionalTables = finder.getAdditionalTables();
        if (aditionalTables != null) {
            for (Map.Entry<String, String> entry : aditionalTables.entrySet()) {
                from.append(", ").append(entry.getValue()).append(" ").append(entry.getKey());
            }
        }

        return NativeSql.getBigDecimal("COUNT(1)", from.toString(), criteria.getWhere(), criteria.getParams().toArray());
    }

    /**
     * Looks up a single record by primary key values. A null map returns null.
     */
    public DataUnitRecord buildRecord(Map<String, DataUnitFieldValue> pk) throws Exception {
        return fetchRecord(pk);
    }

    private DataUnitRecord fetchRecord(Map<String, DataUnitFieldValue> pk) throws Exception {

        if (pk == null) {
            return null;
        }

        // Arranges the key values in the DAO's primary key order. Names missing from the map are
        // skipped, so a partial key gives a shorter array.
        Collection<String> pkNames = dao.getPrimaryKeyByName();
        List<Object> pkOrdered = new ArrayList<>();
        for (String pkName : pkNames) {
            DataUnitFieldValue dataUnitFieldValue = pk.get(pkName);
            if (dataUnitFieldValue != null) {
                pkOrdered.add(pk.get(pkName).getValue());
            }
        }

        DynamicVO vo = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO(entityName, pkOrdered.toArray());
        // This resolves to the private DynamicVO overload, not to this public map overload.
        return buildRecord(vo);
    }
}
