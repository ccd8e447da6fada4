/*
 * Computes totals for a resource by choosing an ITotalsResolver from the first URI path segment
 * and passing it the caller's filters along with a SQL fragment built from them. buildFilter opens
 * a JapeSession and a JDBC session on the DWF facade and lets the entity's crud listener add its
 * own where clause. It then compiles each non-empty filter through the entity DAO and joins the
 * pieces into one WHERE ... AND ... clause, keeping the parameters in the same order. Both
 * sessions are closed in finally, on success and on failure.
 */
package br.com.meldaria.modelcore.dataunit.totals.resolvers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.dataunit.DataUnitFilter;
import br.com.meldaria.modelcore.dataunit.annotations.manager.DataUnitCrudListenerManager;
import br.com.meldaria.modelcore.dataunit.annotations.manager.DataUnitTotalsResolverManager;
import br.com.meldaria.modelcore.dataunit.listener.IDataUnitCrudListener;
import br.com.meldaria.modelcore.dataunit.totals.TotalsResult;
import br.com.meldaria.modelcore.dataunit.utils.DataUnitFinderUtils;
import br.com.meldaria.modelcore.util.CRUDUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

import com.meldaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.resource.NotSupportedException;

public final class TotalsResolver {
    /**
     * Position in the URI path that holds the resource id; it is used both to pick the totals
     * resolver and to look up the crud listener.
     */
    private static final Integer RESOURCE_ID_INDEX = 0;

    public List<TotalsResult> resolve(ResourceURI uri, List<DataUnitFilter> filter) throws Exception {
        return resolveTotals(uri, filter);
    }

    private List<TotalsResult> resolveTotals(ResourceURI uri, List<DataUnitFilter> filters) throws Exception {
        String resourceID = uri.getPath(RESOURCE_ID_INDEX);
        // Only the resource id selects the totals implementation; the authority does not take part
        // here.
        ITotalsResolver resolver = DataUnitTotalsResolverManager.newInstance(resourceID);

        TotalsResolverSqlContext sqlContext = buildFilter(filters, uri);
        // The same filters list is passed on, so it also contains any listener filter that
        // buildFilter appended to it.
        List<TotalsResult> totalsResult = resolver.resolve(filters, sqlContext);

        // A null result from the chosen resolver is reported as an unsupported schema, naming this
        // class and the URI.
        if( Objects.isNull(totalsResult) ) {
            throw new NotSupportedException(String.format("Schema [%s] de %s não suportado: %s",
                uri.getSchema(), this.getClass().getTypeName(), uri));
        }

        return totalsResult;
    }

    private TotalsResolverSqlContext buildFilter(List<DataUnitFilter> filters, ResourceURI uri) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            StringBuffer whereExpression = new StringBuffer();
            Collection paramsExpression = new ArrayList<>();

            String authorityName = uri.getAuthority();
            String resourceID = uri.getPath(RESOURCE_ID_INDEX);
            IDataUnitCrudListener crudListener = resolveCrudListerner(authorityName, resourceID);

            // beforeFind fills a FinderWrapper created with an empty where. The resulting where
            // becomes an extra filter with no parameters, added to the caller's list, which must
            // therefore be modifiable when a listener exists.
            if( crudListener != null ) {
                FinderWrapper finder = new FinderWrapper(authorityName, "");
                crudListener.beforeFind(finder);
                DataUnitFilter crudListenerFilter = new DataUnitFilter("", finder.getWhere(), Collections.emptyList());
                filters.add(crudListenerFilter);
            }

            // Filters with an empty expression are skipped, so a listener that leaves the where
            // empty adds nothing to the clause.
            for(DataUnitFilter filter : filters) {
                if (StringUtils.isEmpty(filter.getExpression())) {
                    continue;
                }

                // Each filter is compiled on its own against the authority's DAO. The criteria
                // parameter values go in their listed order, and the fragment's compiled
                // parameters are appended in the same order the fragment joins the clause.
                EntityDAO dao = dwfFacade.getDAOInstance(authorityName);
                CRUDUtils.Criteria criteria = new CRUDUtils.Criteria();
                DataUnitFinderUtils.fillCriteriaByEntityFilter(criteria, filter);

                List<Object> params = buildParamsFromCriteria(criteria);
                EntityDAO.CompiledCriteria compiledCritiria = dao.buildCompiledCriteria(criteria.getExpression(), params.toArray());
                appendWhereExpression(whereExpression, compiledCritiria);
                Collection compiledParams = getCompiledParams(compiledCritiria);
                paramsExpression.addAll(compiledParams);
            }

            // Example: filters compiling to A and B give " WHERE A AND B" with A's parameters
            // followed by B's; with no usable filters the buffer stays empty.
            return new TotalsResolverSqlContext(StringUtils.getNullAsEmpty(whereExpression), new ArrayList<>(paramsExpression));
        } catch (Exception e) {
            // The message is printed to standard output and the same exception is rethrown, so
            // callers still receive it.
            System.out.println("[TotalsResolver] Erro ao criar query dos filtros: " + e.getMessage());
            throw e;
        } finally {
            // Both close calls run whether the context was built or an exception left the try
            // block.
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Keeps only the parameter values, in order, for buildCompiledCriteria; a null parameter list
     * gives an empty list.
     */
    private List<Object> buildParamsFromCriteria(CRUDUtils.Criteria criteria) {
        List<Object> params = new ArrayList<>();
        if (criteria.getParameters() != null) {
            for(CRUDUtils.CriteriaParameter criteriaParameter : criteria.getParameters()) {
                params.add(criteriaParameter.getValue());
            }
        }
        return params;
    }

    /**
     * The first non-empty fragment opens with " WHERE " and each later one with " AND ". Empty
     * fragments leave the buffer untouched, so no stray AND is produced.
     */
    private void appendWhereExpression(StringBuffer whereExpression, EntityDAO.CompiledCriteria compiledCritiria) {
        if( StringUtils.isNotEmpty(compiledCritiria.getWhere()) ) {
            String clause = StringUtils.isEmpty(whereExpression) ? " WHERE " : " AND ";
            whereExpression.append(clause).append(compiledCritiria.getWhere());
        }
    }

    /**
     * Returns an empty list instead of null, so the addAll in buildFilter always receives a
     * collection.
     */
    private Collection getCompiledParams(EntityDAO.CompiledCriteria compiledCritiria) {
        if( compiledCritiria.getParams() != null ) {
            return compiledCritiria.getParams();
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * The authority is passed as the entity name; a null result means buildFilter adds no listener
     * filter.
     */
    private IDataUnitCrudListener resolveCrudListerner(String entityName, String resourceID) throws InstantiationException, IllegalAccessException, Exception {
        return DataUnitCrudListenerManager.newInstance(entityName, resourceID);
    }

}
