/*
 * Turns the free-text search that arrives as the first finder value into a generated where clause
 * before the find runs, then appends the caller's own where clause and its remaining values so
 * both filters apply together. A session and a JDBC wrapper are opened only to build the query and
 * are closed in the finally block, even when parsing fails.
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

	// filtro original (vindo do front)
	// [0] - texto de busca
	// [1...] - parametros do where original

	// filtro modificado (para backend)
	// where - query gerada, unida ao where original
	// argumentos - parametros da query gerada seguidos dos parametros do where original

	@Override
	public void beforeFind(FinderWrapper finder) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			CartaoVisitaHelper dynaformHelper = new CartaoVisitaHelper(jdbc);

			// The metadata is passed to the parser below, so it has to be fetched first, with the
			// same JDBC wrapper.
			List<CartaoVisitaHelper.SearchFieldMetadata> fieldMetadataList = dynaformHelper.getFieldsMetadata(finder.getEntity(), false, 0);

			CartaoVisitaHelper.Criteria criteria = new CartaoVisitaHelper.Criteria(finder.getEntity(), (String) finder.getValues()[0]);

			CartaoVisitaHelper.ParsedQuery parsedQuery = dynaformHelper.parseQueryAndParameters(finder.getEntity(), criteria, fieldMetadataList);

			if( StringUtils.isNotEmpty(finder.getWhere()) ) {
				// The AND is added only when the generated query is non-empty, so a blank search
				// leaves just the original where clause.
				if( StringUtils.isNotEmpty(parsedQuery.query) )	parsedQuery.query.append(" AND ");

				parsedQuery.query.append(finder.getWhere());

				// Starts at 1 because index 0 held the search text, which the parser has already
				// consumed.
				for (int i = 1; i < finder.getValues().length; i++) {
					parsedQuery.params.add(finder.getValues()[i]);
				}					
			}

			finder.setWhere(parsedQuery.query.toString());
			finder.setFinderArguments(parsedQuery.params.toArray());
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

}
