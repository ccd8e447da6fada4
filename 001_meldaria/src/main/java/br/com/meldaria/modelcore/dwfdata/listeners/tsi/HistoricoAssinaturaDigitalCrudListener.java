/*
 * After a dataset query returns, fills each returned record with the NUMOS of its signed document,
 * looked up in TCSITE_DAS by the record's NUDOC. One JDBC session and one prepared query serve
 * every record, and the finally block closes the session even when the loop throws.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.DatasetCRUDListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

/**
 * Busca o NUMOS do documento assinado.
 */
public class HistoricoAssinaturaDigitalCrudListener extends DatasetCRUDListenerAdapter {

	@Override
	public void afterResult(Collection result) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			// With an empty result no session is opened and no query is built.
			if (!result.isEmpty()) {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();

				NativeSql docsAssinados = new NativeSql(jdbc);
				docsAssinados.appendSql("SELECT ITE.NUMOS ");
				docsAssinados.appendSql(" FROM TCSITE_DAS ITE");
				docsAssinados.appendSql(" WHERE ITE.NUDOC = ?");

				for (Iterator ite = result.iterator(); ite.hasNext();) {
					DynamicVO vo = (DynamicVO) ite.next();
					// Parameters are cleared for each record so that each execution binds only the
					// current NUDOC.
					docsAssinados.cleanParameters();
					docsAssinados.addParameter(vo.getProperty("NUDOC"));
					ResultSet rsDocsAssinados = docsAssinados.executeQuery();

					while (rsDocsAssinados.next()) {
						// Transient properties are enabled so the record can carry NUMOS, a value
						// taken from another table.
						vo.setAceptTransientProperties(true);
						vo.setProperty("NUMOS", rsDocsAssinados.getBigDecimal("NUMOS"));
						// Only the first matching row is used, and records with no match keep
						// NUMOS unset.
						break;
					}
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
