/*
 * Rechecks the stored row hashes in TC_TGFCAB and TC_TGFFIN and re-stamps every row whose hash
 * does not match. validate opens a session and a transaction, then calls doValidation once per
 * table, CAB first. doValidation loads that table's query script, adapts its macros to the
 * database dialect, binds the deployment timestamp and passes the rows to validateHashs.
 * validateHashs compares each row's hash and batches an UPDATE that sets APPKEY to a fixed value
 * for each mismatch. Errors are printed and swallowed at each level, so a failure in CAB still
 * lets FIN run and the caller never sees an exception.
 */
package br.com.meldaria.modelcore.gateway.sincronizador.controller;

import br.com.meldaria.gha.helper.GatewayHshHelper;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.labs.homologacao.InspetorUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class ValidateStamperHelper {

	public static void validate(Timestamp dtImplantacao) {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			// A row limit of -1 and no timeout let the scan run over all matching rows without
			// being cut short.
			hnd.setFindersMaxRows(-1);
			hnd.setCanTimeout(false);
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					JdbcWrapper jdbc = null;
					try {
						EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
						jdbc = dwfFacade.getJdbcWrapper();
						jdbc.openSession();

						int dialect = InspetorUtils.isOracleDb() ? 0 : 1;

						doValidation(jdbc, getClass(), dialect, "consultaRegistrosValidacaoHashTC_TGFCAB.sql",
								"TC_TGFCAB", dtImplantacao);

						doValidation(jdbc, getClass(), dialect, "consultaRegistrosValidacaoHashTC_TGFFIN.sql",
								"TC_TGFFIN", dtImplantacao);

					} finally {
						// Closes the session opened above even when a validation throws.
						JdbcWrapper.closeSession(jdbc);
					}
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}
	}

	private static void doValidation(JdbcWrapper jdbc, Class aClass, int dialect, String script, String tableName,
			Timestamp dtImplantacao) {
		NativeSql nativeSql = new NativeSql(jdbc);
		ResultSet result = null;
		try {
			StringBuffer sql = new StringBuffer(NativeSql.loadSQLFromResource(aClass, script));

			// Macros in the script are translated for Oracle (0) or the other dialect (1) before
			// the SQL is appended.
			MacroTranslator.translate(InspetorUtils.isOracleDb() ? 0 : 1, sql);

			nativeSql.appendSql(sql.toString());
			nativeSql.setNamedParameter("DTIMPLANTACAO", dtImplantacao);

			result = nativeSql.executeQuery();

			validateHashs(result, jdbc, tableName);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Result set and statement are closed here on both the success and the error path.
			JdbcUtils.closeResultSet(result);
			NativeSql.releaseResources(nativeSql);
		}
	}

	private static void validateHashs(ResultSet result, JdbcWrapper jdbc, String table) {

		StringBuilder queryUpdate = new StringBuilder();

		// The table name is concatenated, not bound; it only comes from the two constants that
		// validate passes.
		queryUpdate.append(" UPDATE " + table);
		queryUpdate.append(" SET APPKEY = 'app.key.banco.dados' ");
		// Matching on NUCHAVE, the old APPKEY and DHALTER updates only the exact row version that
		// was read, so a row changed after the query no longer matches.
		queryUpdate.append(" WHERE NUCHAVE = :NUCHAVE AND APPKEY = :APPKEY AND DHALTER = :DHALTER");

		NativeSql updateTc = new NativeSql(jdbc);
		try {
			updateTc.resetSqlBuf();
			updateTc.appendSql(queryUpdate.toString());

			// One prepared statement is reused for every mismatch, with the batch size set to
			// 1000.
			updateTc.setReuseStatements(true);
			updateTc.setBatchUpdateSize(1000);

			while (result.next()) {
				BigDecimal nuchave = result.getBigDecimal("NUCHAVE");
				String hashLinha = result.getString("HASHLINHA");
				String appkey = result.getString("APPKEY");
				Timestamp dhAlter = result.getTimestamp("DHALTER");

				// compare gets the stored hash plus the fields it is checked against; a false
				// result marks the row for re-stamping.
				boolean isOk = GatewayHshHelper.compare(hashLinha, nuchave, appkey, dhAlter);

				if (!isOk) {
					updateTc.setNamedParameter("NUCHAVE", nuchave);
					updateTc.setNamedParameter("APPKEY", appkey);
					updateTc.setNamedParameter("DHALTER", dhAlter);
					// The update is queued here, not run yet; rows whose hash matches add nothing
					// to the batch.
					updateTc.addBatch();
				}
			}

			// Sends the mismatches still queued after the loop. For example, with 2500 mismatches
			// and a batch size of 1000, this covers the last 500.
			updateTc.flushBatchTail();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			NativeSql.releaseResources(updateTc);
		}

	}

}
