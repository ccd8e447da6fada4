/*
 * Keeps scenario names unique and removes dependent rows for TGMFCT records. Inserts, and updates
 * that change the name, go through valida, which looks in TGMFCT for a row with the same CODMETA,
 * CODUSU and NOMECENARIO and aborts the save with CORE_E03400 if it finds one. After a TGMFCT row
 * is deleted, the TGMDFM rows sharing its CODUSU, CODMETA and CODCENARIO are deleted too. Each
 * query opens its own JdbcWrapper from the DWF facade and releases it in a finally block.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgm;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.sql.ResultSet;

/**
 * Esse listener valida o nome do cenario na TGMFCT e remove os registros
 * relacionados da TGMDFM.
 */
public class ForecastMetaListener extends PersistenceEventAdapter {

	/**
	 * Valida o nome do cenario antes do insert na TGMFCT
	 */
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		valida(vo);
	}


	/**
	 * Valida o nome do cenario quando ele for alterado
	 */
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO newVO = (DynamicVO) event.getVo();
		DynamicVO OldVO = (DynamicVO) event.getOldVO();
		// Updates that keep the same name skip the check: with CODMETA and CODUSU also unchanged,
		// the query would find the row being updated and reject it. The test is an exact
		// String.equals, so a change of letter case alone still triggers validation.
		if (!OldVO.asString("NOMECENARIO").equals(newVO.asString("NOMECENARIO"))) {
			valida(newVO);
		}

	}


	/**
	 * Uniqueness applies per goal and user. With "Base" stored for CODMETA 10 and CODUSU 5,
	 * another "Base" for that pair is rejected, but CODUSU 6 may reuse the name.
	 */
	private void valida(DynamicVO vo) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		JdbcWrapper jdbc = null;
		NativeSql query = null;

		try {

			jdbc = dwfFacade.getJdbcWrapper();
			query = new NativeSql(jdbc);
			query.appendSql(" SELECT ");
			query.appendSql("     1 ");
			query.appendSql(" FROM ");
			query.appendSql("     TGMFCT ");
			query.appendSql(" WHERE ");
			query.appendSql("     CODMETA = :CODMETA ");
			query.appendSql("     AND CODUSU = :CODUSU ");
			query.appendSql("     AND NOMECENARIO = :NOMECENARIO ");

			query.setNamedParameter("CODMETA", vo.asBigDecimal("CODMETA"));
			query.setNamedParameter("CODUSU", vo.asBigDecimal("CODUSU"));
			String nomeCenario = vo.asString("NOMECENARIO");
			query.setNamedParameter("NOMECENARIO", nomeCenario);

			ResultSet rs = query.executeQuery();

			if (rs.next()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03400", new PersistenceException("Informe outro nome de cenário, o nome \"" + nomeCenario + "\" já esta sendo utilizado."));
			}
		} finally {
			// Runs on both the normal path and the duplicate-error path, so the session taken at
			// the top of valida never outlives the call.
			NativeSql.releaseResources(query);
			JdbcWrapper.closeSession(jdbc);
		}

	}


	/**
	 * Realiza delete na TGMDFM
	 */
	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql deleteTGMDFM = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			deleteTGMDFM = new NativeSql(jdbc);
			deleteTGMDFM.appendSql(" DELETE ");
			deleteTGMDFM.appendSql("     TGMDFM ");
			deleteTGMDFM.appendSql(" WHERE ");
			deleteTGMDFM.appendSql("     CODUSU = :CODUSU ");
			deleteTGMDFM.appendSql("     AND CODMETA = :CODMETA ");
			deleteTGMDFM.appendSql("     AND CODCENARIO = :CODCENARIO ");

			// The key values come from the deleted TGMFCT row carried by the event. Only TGMDFM
			// rows that match all three columns are removed.
			DynamicVO vo = (DynamicVO) event.getVo();
			deleteTGMDFM.setNamedParameter("CODMETA", vo.asBigDecimal("CODMETA"));
			deleteTGMDFM.setNamedParameter("CODUSU", vo.asBigDecimal("CODUSU"));
			deleteTGMDFM.setNamedParameter("CODCENARIO", vo.asBigDecimal("CODCENARIO"));

			deleteTGMDFM.executeUpdate();
		} finally {
			NativeSql.releaseResources(deleteTGMDFM);
			JdbcWrapper.closeSession(jdbc);
		}
	}

}
