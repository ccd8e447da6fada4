// Replacement for br.com.meldaria.extensions.regrasnegocio.ContextoRegra (outside platform code), written from its callers.
package br.com.meldaria.extensions.regrasnegocio;

import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.jape.dao.JdbcWrapper;

/** What a business rule written in Java receives: the database access of the running transaction. */
public interface ContextoRegra {

    JdbcWrapper getJdbcWrapper();

    QueryExecutor getQuery();
}
