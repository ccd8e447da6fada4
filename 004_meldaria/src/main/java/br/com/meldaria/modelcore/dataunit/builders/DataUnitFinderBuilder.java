/*
 * Turns an entity name plus optional filters, sorts, limit and offset into a configured
 * FinderWrapper. build first merges the filters into one CRUDUtils criteria, falling back to the
 * expression 1 = 1. It then sets paging and an order string. Sorting and quick filters both go
 * through canResolveField, which keeps out record-archive, unknown and calculated fields. A filter
 * whose expression is the quick-filter marker becomes a LIKE over the joined fields; any other
 * filter is delegated to DataUnitFinderUtils.
 */
package br.com.meldaria.modelcore.dataunit.builders;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.dataunit.DataUnitFilter;
import br.com.meldaria.modelcore.dataunit.DataUnitFilterParam;
import br.com.meldaria.modelcore.dataunit.DataUnitSort;
import br.com.meldaria.modelcore.dataunit.utils.DataUnitFinderUtils;
import br.com.meldaria.modelcore.filerepo.utils.FileRepoUtils;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.CRUDUtils;

import com.meldaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class DataUnitFinderBuilder {

    private static final Logger log = Logger.getLogger(DataUnitFinderBuilder.class);

    /**
     * Applied when limit is left at 0; it serves both as max results and as page size.
     */
    private static final int DEFAULT_LIMIT = 150;

    private String entityName;

    private int limit;

    private int offset;

    private List<DataUnitFilter> filters;

    private List<DataUnitSort> sorts;

    private DataUnitFinderBuilder(String entityName) {
        this.entityName = entityName;
    }

    public static DataUnitFinderBuilder newFinder(String entityName) {
        return new DataUnitFinderBuilder(entityName);
    }

    public DataUnitFinderBuilder limit(int limit) {
        this.limit = limit;
        return this;
    }

    public DataUnitFinderBuilder offset(int offset) {
        this.offset = offset;
        return this;
    }

    public DataUnitFinderBuilder filters(List<DataUnitFilter> filters) {
        this.filters = filters;
        return this;
    }

    public DataUnitFinderBuilder sorts(List<DataUnitSort> sorts) {
        this.sorts = sorts;
        return this;
    }

    public FinderWrapper build() throws Exception {
        // build writes the default back into the field, so later builds on the same instance keep
        // 150.
        if (limit == 0) {
            limit = DEFAULT_LIMIT;
        }

        CRUDUtils.Criteria criteria = buildCriteria(filters);
        String expressao = StringUtils.getValueOrDefault(criteria.getExpression(), "1 = 1");
        FinderWrapper finder = new FinderWrapper(entityName, expressao, criteria.getConvertedParameters());

        finder.setFowardOnly(false);
        finder.setUseNoLock(true);
        finder.setMaxResults(limit);
        finder.setPagination(buildPagination(limit, offset));
        finder.setOrderBy(buildSort(sorts));
        return finder;
    }

    private FinderWrapper.Pagination buildPagination(int limit, int offset) {
        FinderWrapper.Pagination pagination = new FinderWrapper.Pagination();
        pagination.setPageSize(limit);
        // The page is offset / limit with integer division: offset 300 and limit 150 give page 2,
        // and offset 160 gives page 1 because the remainder is dropped. Zero or negative offsets
        // give page 0.
        pagination.setPage(offset > 0 ? (offset / limit) : 0);
        return pagination;
    }

    /*
     * Construtor da expressão da ordenacao
     */
    private String buildSort(List<DataUnitSort> sort) throws Exception {
        if (sorts == null) {
            return null;
        }

        List<String> ordem = new ArrayList<String>();
        for (DataUnitSort e : sort) {
            String fieldName = e.getField();
            // Fields that cannot be resolved are dropped silently instead of failing the query.
            if (canResolveField(fieldName)) {
                ordem.add(fieldName + " " + resolveSortMode(e.getMode()));
            }
        }
        return StringUtils.getEmptyAsNull(StringUtils.getCollectionCommaSeparated(ordem));
    }

    /*
     * Direcao da ordenacao: DESC ou ASC
     */
    private String resolveSortMode(Object mode) {
        // Any mode other than DESC, ignoring case and surrounding spaces, sorts ascending. A null
        // mode becomes the string "null" and so sorts ASC.
        return "DESC".equalsIgnoreCase(String.valueOf(mode).trim()) ? "DESC" : "ASC";
    }

    /*
     * Verifica se pode considerar o campo para compor a query
     */
    private boolean canResolveField(String fieldName) throws Exception {
        // Campo RecordArchive fica fora da consulta.
        if (FileRepoUtils.isRecordArchive(fieldName)) {
            return false;
        }

        // A lookup exception is logged and treated like an unknown field, so one bad name does not
        // abort building the query.
        FieldMetadata fmd = null;
        try {
            fmd = DataDictionaryUtils.getFieldMetadata(entityName, fieldName);
        } catch (Exception e) {
            log.error("[DataUnit] - Erro ao verificar se pode ser considerado na query", e);
        }

        if (fmd == null) {
            return false;
        }

        // Calculated fields are excluded from both the sort and the quick-filter concatenation.
        if (fmd.isCalculado()) {
            return false;
        }

        return true;
    }

    /*
     * Instancia e seta parametros do criteria
     */
    private CRUDUtils.Criteria buildCriteria(List<DataUnitFilter> filters) throws Exception {
        CRUDUtils.Criteria criteria = new CRUDUtils.Criteria();
        if (filters == null || filters.isEmpty()) {
            return criteria;
        }

        for (DataUnitFilter filter : filters) {

            String expression = StringUtils.getEmptyAsNull(filter.getExpression());
            if (expression == null) {
                continue;
            }

            // "__QUICK_FILTER__" is a marker, not an expression: the real condition is built from
            // the filter's params.
            if ("__QUICK_FILTER__".equals(expression)) {
                fillCriteriaByQuickFilter(criteria, filter);
                continue;
            }

            DataUnitFinderUtils.fillCriteriaByEntityFilter(criteria, filter);
        }

        return criteria;
    }

    /*
     * Preenche criteria a partir de um quickFilter
     */
    private void fillCriteriaByQuickFilter(CRUDUtils.Criteria criteria, DataUnitFilter filter) throws Exception {
        // Params are positional: index 0 holds the search text and index 1 the field list. A list
        // with fewer than two params throws IndexOutOfBoundsException.
        List<DataUnitFilterParam> parms = filter.getParams();

        // CONSTROI CONCAT
        List<String> camposConcat = new ArrayList<String>();

        // 0-searchText, 1-filterFields
        DataUnitFilterParam filterFields = parms.get(1);
        String values = StringUtils.getNullAsEmpty(filterFields.getValue());
        // Brackets are stripped before the comma list is split, so "[NAME,CODE]" yields NAME and
        // CODE.
        Collection<String> campos = StringUtils.commaSeparetedToCollection(values.replace("[", "").replace("]", ""));

        for (String fieldName : campos) {
            if (canResolveField(fieldName)) {
                camposConcat.add("convertToVarchar(this." + fieldName + ")");
            }
        }

        // With no usable field, neither the expression nor the parameter is appended, which keeps
        // placeholders and parameters in step.
        if (camposConcat.isEmpty()) {
            return;
        }

        // CONSTROI PARAMETROS
        StringBuffer where = new StringBuffer();
        where.append(" ignorecase(concatstr(");
        where.append(StringUtils.getCollectionCommaSeparated(camposConcat));
        where.append(" )) LIKE ignorecase(concatstr(concatstr('%', ?),'%')) ");

        // Each field passes through convertToVarchar, the results are joined with concatstr, and
        // the joined text is compared under ignorecase with LIKE against '%' + search text + '%'.
        // A match anywhere in the joined text therefore counts.
        criteria.appendExpression(where.toString());

        // 0-searchText, 1-filterFields
        DataUnitFilterParam filterParam = parms.get(0);
        // The single ? placeholder is bound to the search text with type "S".
        criteria.addParameter(new CRUDUtils.CriteriaParameter("S", filterParam.getValue()));
    }

}
