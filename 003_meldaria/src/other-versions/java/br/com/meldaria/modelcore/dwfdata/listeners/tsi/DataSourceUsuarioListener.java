/*
 * Keeps each user's data source rows in TSIDSU unique: at most one default row, with NUGDG null,
 * and at most one row per BI component. It queries for a clashing row before insert, and before
 * any update that changes CODUSU or NUGDG.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class DataSourceUsuarioListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		BigDecimal codUsu = vo.asBigDecimal("CODUSU");
		BigDecimal nuGdg = vo.asBigDecimal("NUGDG");

		// A null sequence on insert means no row is excluded from the search.
		validaRegraExclusiva(null, codUsu, nuGdg);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifingFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();

		if (modifingFields.isModifingAny("CODUSU,NUGDG")) {
			BigDecimal sequencia = vo.asBigDecimal("SEQUENCIA");
			BigDecimal codUsu = vo.asBigDecimal("CODUSU");
			BigDecimal nuGdg = vo.asBigDecimal("NUGDG");
			validaRegraExclusiva(sequencia, codUsu, nuGdg);
		}

	}

	private void validaRegraExclusiva(BigDecimal sequencia, BigDecimal codUsu, BigDecimal nuGdg) throws Exception {

		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql query = new NativeSql(jdbc);
			query.appendSql(" SELECT ");
			query.appendSql(" \t\t1 ");
			query.appendSql(" FROM ");
			query.appendSql(" \t\tTSIDSU ");
			query.appendSql(" WHERE ");
			query.appendSql(" \t\tCODUSU = :CODUSU ");
			query.setNamedParameter("CODUSU", codUsu);

			// On update, the row's own SEQUENCIA is excluded so it can't clash with itself.
			if (sequencia != null) {
				query.appendSql("\tAND SEQUENCIA <> :SEQUENCIA ");
				query.setNamedParameter("SEQUENCIA", sequencia);
			}

			// SQL "= NULL" never matches, so the default-source case needs IS NULL.
			if (nuGdg == null) {
				query.appendSql(" \t\tAND NUGDG IS NULL ");
			} else {
				query.appendSql(" \t\tAND NUGDG = :NUGDG ");
				query.setNamedParameter("NUGDG", nuGdg);
			}

			ResultSet rs = query.executeQuery();

			// Any row found is a clash; the message depends on whether the default or a
			// component-specific source is clashing.
			if (rs.next()) {
				String msg;
				if (nuGdg == null) {
					msg = "Já existe uma fonte de dados padrão para este usuário. Se for necessário, podem ser cadastradas fontes de dados específicas por componente de BI.";
				} else {
					msg = "Para o componente de BI selecionado já foi definida uma fonte de dados específica.";
				}

				throw new javax.resource.spi.IllegalStateException(msg);
			}
		} finally {
			// Runs in finally so the session is closed when the query fails or the clash exception
			// is thrown.
			JdbcWrapper.closeSession(jdbc);
		}

	}

}
