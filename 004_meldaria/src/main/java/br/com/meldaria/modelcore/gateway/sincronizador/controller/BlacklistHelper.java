/*
 * Queries the movement records to block since an implantation timestamp, loads them into BMVCache
 * as type and note-number pairs, and then tells the console service whether any were found.
 * validate runs the query inside a JapeSession transaction with its own JDBC session. The post
 * runs afterwards, outside that transaction, and reads the cache the query just filled. Failures
 * in the query stage are printed rather than thrown, so the post still happens.
 */
package br.com.meldaria.modelcore.gateway.sincronizador.controller;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.gateway.sincronizador.bmv.BMVCache;
import br.com.meldaria.modelcore.gateway.sincronizador.bmv.BaseHelper;
import br.com.meldaria.modelcore.gateway.sincronizador.error.HttpConectionException;
import br.com.meldaria.modelcore.gateway.sincronizador.service.ConsoleConnection;
import br.com.meldaria.modelcore.labs.homologacao.InspetorUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class BlacklistHelper {

	public static void validate(final Timestamp dtImplantacao) {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			hnd.setFindersMaxRows(-1);
			hnd.setCanTimeout(false);
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					JdbcWrapper jdbc = null;
					try {
						EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
						jdbc = dwfFacade.getJdbcWrapper();
						jdbc.openSession();
						// getClass() here returns the anonymous TXBlock class, not
						// BlacklistHelper, and that class is the anchor used to load the SQL
						// resource.
						doValidation(jdbc, getClass(), dtImplantacao);
					} finally {
						// The JDBC session is released in finally, so it is closed even when the
						// query throws.
						JdbcWrapper.closeSession(jdbc);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}

		// The post runs after the session is closed, whether or not validation succeeded, and its
		// failures are only printed.
		try {
			postSincronizador();
		} catch (MGEModelException e) {
			e.printStackTrace();
		}
	}

	private static void doValidation(JdbcWrapper jdbc, Class clazz, Timestamp dtImplantacao) {
		NativeSql nativeSql = new NativeSql(jdbc);
		ResultSet result = null;
		try {
			StringBuffer sql = new StringBuffer(NativeSql.loadSQLFromResource(clazz, "consultaRegistrosBlacklist.sql"));
			// The dialect argument is 0 for an Oracle database and 1 for any other.
			MacroTranslator.translate(InspetorUtils.isOracleDb() ? 0 : 1, sql);
			nativeSql.appendSql(sql.toString());
			nativeSql.setNamedParameter("DTIMPLANTACAO", dtImplantacao);
			result = nativeSql.executeQuery();
			// The cache is cleared only after executeQuery returns, so a failing query leaves the
			// previous run's entries in place for the post.
			BMVCache.clear();
			while (result.next()) {
				BMVCache.add(result.getString("TIPO"), result.getBigDecimal("NUNOTA"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JdbcUtils.closeResultSet(result);
			NativeSql.releaseResources(nativeSql);
		}
	}

	private static void postSincronizador() throws MGEModelException {
		String uuidDB = BaseHelper.getUuidDB();
		String codparc = BaseHelper.getCodParc();
		String ambiente = BaseHelper.getTipoAplicacao();
		doPost(uuidDB, codparc, ambiente);

	}

	private static void doPost(String uuidDB, String codparc, String ambiente) throws MGEModelException {
		try {
			String url = "/bloqueio-movimentos/codparc/" + codparc + "/ambiente/" + ambiente + "/uuid/" + uuidDB;

			JsonObject obj = new JsonObject();
			// The flag is true when at least one row was cached.
			obj.addProperty("blacklist", !BMVCache.isEmpty());
			ConsoleConnection.HttpResponse response = ConsoleConnection.doPost(url, obj.toString(), 1);
			// Only statuses 201 to 204 count as success, so a 200 reply is treated as a failure
			// and throws.
			if (response.getStatus() < 201 || response.getStatus() > 204) {
				System.out.println("URL utilizada: " + url);
				// The registered exception carries the response body as its message and propagates
				// to validate, which prints it.
				throw SKError.registry(TSLevel.ERROR, "CORE_E07392", new MGEModelException(response.getResponseBody()));
			}
		} catch (HttpConectionException e) {
			// Connection failures end the post silently apart from the printed trace.
			e.printStackTrace();
		}
	}

	/**
	 * TEST and TRAINING both map to TESTE and PROD maps to PRODUCAO; any other input returns null.
	 */
	private static String getTipoAplicacao(String tipo) {
		Map<String, String> tipos = new HashMap<>();
		tipos.put("TEST", "TESTE");
		tipos.put("PROD", "PRODUCAO");
		tipos.put("TRAINING", "TESTE");
		return tipos.get(tipo);
	}

}
