/*
 * Before a dataset find runs, replaces the finder's where clause with one built from a search
 * text. The first finder value is taken as that text, and CartaoVisitaHelper turns it into a query
 * fragment plus parameters using the entity's field metadata. Any where clause already on the
 * finder is ANDed after the fragment, and the finder's arguments are replaced with the generated
 * parameters.
 */
package br.com.meldaria.modelcore.helper.dynaform;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.helper.cartaovisita.CartaoVisitaHelper;
import br.com.meldaria.modelcore.util.DatasetFinderInterceptorAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.util.List;

public class DynaformEntityStartPageFinderInterceptor extends DatasetFinderInterceptorAdapter {
    public DynaformEntityStartPageFinderInterceptor() {
    }

    @Override
    public void beforeFind(FinderWrapper finder) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        // A session and a JDBC wrapper are opened just for the metadata lookup and closed in
        // finally, even when building the query throws.
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            CartaoVisitaHelper cartaoVisitaHelper = new CartaoVisitaHelper(jdbc);
            List<CartaoVisitaHelper.SearchFieldMetadata> fieldMetadataList = cartaoVisitaHelper.getFieldsMetadata(finder.getEntity(), false, 0);
            // finder.getValues()[0] must be a String, or the cast throws before any query is
            // built.
            CartaoVisitaHelper.Criteria criteria = new CartaoVisitaHelper.Criteria(finder.getEntity(), (String)finder.getValues()[0]);
            CartaoVisitaHelper.ParsedQuery parsedQuery = cartaoVisitaHelper.parseQueryAndParameters(finder.getEntity(), criteria, fieldMetadataList);
            // The existing clause goes after the generated fragment, so the generated conditions
            // come first in the combined where.
            if (StringUtils.isNotEmpty(finder.getWhere())) {
                parsedQuery.query.append(" AND ").append(finder.getWhere());
            }

            finder.setWhere(parsedQuery.query.toString());
            finder.setFinderArguments(parsedQuery.params.toArray());
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

    }
}
