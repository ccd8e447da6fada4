/*
 * Rejects commission percentages that reach 100, checked the same way on insert and update. A
 * single row of 100 or more is rejected at once. Otherwise the database sums COMISSAO over the
 * other TCSCNV rows with the same NUMOS and nature, and the row is rejected when that sum plus its
 * own value reaches 100.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import java.sql.ResultSet;

public class ComissaoNegociacaoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validarLimiteComissao(event);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		validarLimiteComissao(event);
	}

	private void validarLimiteComissao(PersistenceEvent event) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			DynamicVO vo = (DynamicVO) event.getVo();

			// A null COMISSAO counts as zero here, so it passes this first check.
			if (vo.asBigDecimalOrZero("COMISSAO").floatValue() >= 100) {
				throw new MGEModelException(I18nServerSideBundle.getString("msgPercentualComissaoExcedido",
						ComissaoNegociacaoListener.class));
			} else {

				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				NativeSql query = new NativeSql(jdbc);

				query.appendSql(" SELECT SUM(COMISSAO) AS TOTPERC ");
				query.appendSql(" FROM TCSCNV ");
				query.appendSql(" WHERE NUMOS = :NUMOS ");
				query.appendSql("       AND nullValue(CODNAT, 0) = :CODNAT");
				// Leaving out the row's own NUCOMISSAO keeps an update from counting its old
				// value; on insert the key reads as zero.
				query.appendSql("       AND (NUCOMISSAO IS NULL OR NUCOMISSAO <> :NUCOMISSAO)");

				query.setNamedParameter("NUMOS", vo.asBigDecimalOrZero("NUMOS"));
				query.setNamedParameter("CODNAT", vo.asBigDecimalOrZero("CODNAT"));
				query.setNamedParameter("NUCOMISSAO", vo.asBigDecimalOrZero("NUCOMISSAO"));

				ResultSet rsTotalComissao = query.executeQuery();
				// Example: other rows total 60, so 40 is rejected (100) while 39.5 passes (99.5);
				// a SUM that is SQL NULL reads as 0 from getFloat.
				if (rsTotalComissao.next()
						&& ((rsTotalComissao.getFloat("TOTPERC") + vo.asDouble("COMISSAO") >= 100))) {
					throw new MGEModelException(I18nServerSideBundle.getString("msgPercentualComissaoExcedido",
							ComissaoNegociacaoListener.class));
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
