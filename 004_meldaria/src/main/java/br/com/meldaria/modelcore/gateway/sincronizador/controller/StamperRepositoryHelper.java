/*
 * Database access for stamp synchronization. It writes the last stamp time sent for each type,
 * queries the stamps sent since those times, turns a result row into a CarimboDto and counts
 * stamps for a fixed appkey after a given time. Keys of the lastStampsSent map pick the SQL script
 * and are also used as named parameter names, so the scripts must use those same names. The first
 * two methods work on a JdbcWrapper supplied by the caller, while verifyAppkeyBancoDados opens and
 * closes its own.
 */
package br.com.meldaria.modelcore.gateway.sincronizador.controller;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.gateway.sincronizador.dto.CarimboDto;
import br.com.meldaria.modelcore.gateway.sincronizador.error.ColetorSQLException;
import br.com.meldaria.modelcore.gateway.sincronizador.helper.ColetorHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class StamperRepositoryHelper {

	public void saveAppkeyBancoDeDados(Map<String, Timestamp> lastStampsSent, JdbcWrapper jdbc) throws Exception {
		// Each entry runs in its own NativeSql, released before the next one. The first failure is
		// registered under CORE_E06659 and rethrown as ColetorSQLException, which ends the loop
		// after the earlier updates have already run.
		for (Map.Entry<String, Timestamp> keySet : lastStampsSent.entrySet()) {
			NativeSql nativeSql = null;
			try {
				nativeSql = new NativeSql(jdbc);
				nativeSql.appendSql(ColetorHelper.loadSql(getSqlQueryByType(keySet.getKey())));
				nativeSql.setNamedParameter(keySet.getKey(), keySet.getValue());
				nativeSql.executeUpdate();
			} catch (Exception e) {
				throw (ColetorSQLException) SKError.registry(TSLevel.ERROR, "CORE_E06659", new ColetorSQLException(e));
			} finally {
				if (nativeSql != null) {
					NativeSql.releaseResources(nativeSql);
					nativeSql = null;
				}
			}
		}
	}

	/**
	 * Only CAB and FIN map to a script; any other key yields null.
	 */
	private static String getSqlQueryByType(final String tipo) {
		Map<String, String> sqls = new HashMap<>();
		sqls.put("CAB", "sql/salvarAppKeyBancoDadosCAB.sql");
		sqls.put("FIN", "sql/salvarAppKeyBancoDadosFIN.sql");
		return sqls.get(tipo);
	}

	/**
	 * Reads the row the ResultSet currently points at, so the caller must call next() first.
	 */
	public CarimboDto buildCarimboDto(ResultSet rs) throws SQLException {
		CarimboDto carimbo = new CarimboDto();
		carimbo.setAplicacao(rs.getString("APPKEY"));
		carimbo.setDataCarimbo(rs.getDate("DATA_CARIMBO"));
		carimbo.setQuantidade(rs.getInt("QUANTIDADE"));
		carimbo.setTipo(rs.getString("TIPO"));
		return carimbo;
	}

	public ResultSet queryStampsFromTheLastSent(JdbcWrapper jdbc, Map<String, Timestamp> lastStampsSent)
			throws Exception {
		// This NativeSql is not released here, so the returned ResultSet is still open for the
		// caller to read.
		NativeSql nativeSql = new NativeSql(jdbc);
		nativeSql.appendSql(ColetorHelper.loadSql("sql/consultaCarimbos.sql"));
		for (Map.Entry<String, Timestamp> param : lastStampsSent.entrySet()) {
			nativeSql.setNamedParameter(param.getKey(), param.getValue());
		}
		return nativeSql.executeQuery();
	}

	public boolean verifyAppkeyBancoDados(Timestamp date) {
		EntityFacade dwfEntityFacade = null;
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;
		try {
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			nativeSql = new NativeSql(jdbc);

			nativeSql.resetSqlBuf();
			// Loaded relative to this class, unlike the other scripts, which go through
			// ColetorHelper.loadSql.
			nativeSql.appendSql(NativeSql.loadSQLFromResource(getClass(), "countStamps.sql"));
			nativeSql.setNamedParameter("appkey", "app.key.banco.dados");
			nativeSql.setNamedParameter("DHALTER", date);

			ResultSet result = nativeSql.executeQuery();
			int total = 0;
			// No row leaves total at 0, so the method returns false.
			if (result.next())
				total = result.getInt("CONTADOR");

			return total > 0;
		} catch (Exception e) {
			// Any failure also returns false, so false cannot tell "no stamps" apart from an
			// error.
			e.printStackTrace();
			return false;
		} finally {
			if (nativeSql != null)
				NativeSql.releaseResources(nativeSql);
			if (jdbc != null)
				JdbcWrapper.closeSession(jdbc);
		}
	}
}
