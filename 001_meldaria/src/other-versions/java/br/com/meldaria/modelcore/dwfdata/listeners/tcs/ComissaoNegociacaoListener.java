/*
 * Keeps a negotiation's commission percentages below 100 on both insert and update. A single row
 * of 100 or more is rejected at once. Otherwise a NativeSql query sums COMISSAO over the other
 * TCSCNV rows with the same NUMOS and CODNAT, and the row is rejected if that sum plus its own
 * value reaches 100. The JDBC wrapper taken from the DWF facade is closed in the finally block,
 * whether the checks pass or throw.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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

			// This check runs before any connection is taken; a null COMISSAO counts as zero.
			if (vo.asBigDecimalOrZero("COMISSAO").floatValue() >= 100) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E05146", new MGEModelException(
						I18nServerSideBundle.getString("msgPercentualComissaoExcedido", ComissaoNegociacaoListener.class)));
			}

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql query = new NativeSql(jdbc);

			query.appendSql(" SELECT SUM(COMISSAO) AS TOTPERC ");
			query.appendSql(" FROM TCSCNV ");
			query.appendSql(" WHERE NUMOS = :NUMOS ");
			// A null CODNAT in the table is compared as 0, matching asBigDecimalOrZero on the VO
			// side.
			query.appendSql("       AND nullValue(CODNAT, 0) = :CODNAT");
			// Leaves out the row being saved, matched by NUCOMISSAO, so its stored value is not
			// added to the new one.
			query.appendSql("       AND (NUCOMISSAO IS NULL OR NUCOMISSAO <> :NUCOMISSAO)");

			query.setNamedParameter("NUMOS", vo.asBigDecimalOrZero("NUMOS"));
			query.setNamedParameter("CODNAT", vo.asBigDecimalOrZero("CODNAT"));
			query.setNamedParameter("NUCOMISSAO", vo.asBigDecimalOrZero("NUCOMISSAO"));

			ResultSet rsTotalComissao = query.executeQuery();

			// Other rows summing 60 plus a new 40 give 100 and are rejected, while 39.5 gives 99.5
			// and passes. SUM over no rows is SQL NULL, which getFloat reads as 0.
			if (rsTotalComissao.next() && (rsTotalComissao.getFloat("TOTPERC") + vo.asDouble("COMISSAO") >= 100)) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E05146", new MGEModelException(
						I18nServerSideBundle.getString("msgPercentualComissaoExcedido", ComissaoNegociacaoListener.class)));
			}

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

}
