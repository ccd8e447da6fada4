/*
 * Reads, rebuilds and persists the mge.ultimo.carimbo.enviado parameter, a JSON object with a lote
 * number and an itens array of tipo and ultimoEnviado pairs. getNuchaveFromParam collects the item
 * values that do not parse as timestamps, and shouldInitializeParameter uses them to decide on a
 * rebuild. initializeParameter then queries the database for fresh timestamps and saves the
 * result. After each post, updateParameter writes back the map that incrementParameterValue
 * advanced row by row.
 */
package br.com.meldaria.modelcore.gateway.sincronizador.controller;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.gateway.sincronizador.error.ColetorSQLException;
import br.com.meldaria.modelcore.gateway.sincronizador.helper.ColetorHelper;
import br.com.meldaria.modelcore.labs.homologacao.InspetorUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class StamperParameterHelper {
	private static final String PARAMETER_ULTIMO_CARIMBO_ENVIADO = "mge.ultimo.carimbo.enviado";
	private static final String ITENS = "itens";
	private static final String LAST_SENT = "ultimoEnviado";

	public String getParameter() throws Exception {
		return MGECoreParameter.getParameterAsString(PARAMETER_ULTIMO_CARIMBO_ENVIADO);
	}

	public Map<String, String> getNuchaveFromParam(String param) throws Exception {
		Map<String, String> nuchaves = new HashMap<>();
		// A blank parameter yields an empty map.
		if (!"".equals(param) && !param.isEmpty()) {
			JsonObject paramJson = JsonUtils.convertStringToJsonObject(param);
			JsonArray itens = JsonUtils.getJsonArray(paramJson, ITENS);
			for (JsonObject json : JsonUtils.getJsonObjectList(itens)) {
				String ultenv = JsonUtils.getString(json, LAST_SENT);
				try {
					// Timestamp.valueOf accepts the yyyy-mm-dd hh:mm:ss[.f] form. Values it
					// rejects are kept under their tipo as key numbers for the rebuild query, so
					// an item with tipo CAB and value 1500 gives CAB mapped to 1500.
					Timestamp.valueOf(ultenv);
				} catch (Exception ex) {
					nuchaves.put(JsonUtils.getString(json, "tipo"), ultenv);
				}
			}

			// lote is added whenever the parameter is non-blank, so the map is never empty at this
			// point; isNuchavesEmpty discounts it.
			nuchaves.put("lote", paramJson.get("lote").getAsString());

			return nuchaves;
		}

		return nuchaves;
	}

	public boolean isNuchavesEmpty(Map<String, String> nuchaves) {
		if (nuchaves == null || nuchaves.isEmpty()) {
			return true;
		}
		// The map counts as empty when lote is its only key.
		return nuchaves.keySet().stream().filter(key -> !"lote".equals(key)).count() == 0;
	}

	public boolean shouldInitializeParameter(String param, Map<String, String> nuchaves) {
		// A rebuild happens when the parameter is blank or when any item held a non-timestamp
		// value.
		return "".equals(param) || param.isEmpty() || !isNuchavesEmpty(nuchaves);
	}

	public JsonObject initializeParameter(JdbcWrapper jdbc, Map<String, String> nuchaves) throws Exception {
		JsonObject param = new JsonObject();
		// Keeps the previous batch number when one was found, otherwise starts at 0.
		param.addProperty("lote", (nuchaves.get("lote") != null ? Long.parseLong(nuchaves.get("lote")) : 0));
		param.add(ITENS, queryLastStampsSent(jdbc, nuchaves));
		saveParameter(param);
		return param;
	}

	public JsonArray queryLastStampsSent(JdbcWrapper jdbc, Map<String, String> nuchaves) throws ColetorSQLException {
		ResultSet rs = null;
		JsonArray jsonArray = null;
		try {
			StringBuffer sql = new StringBuffer(ColetorHelper.loadSql("sql/consultaUltimosRegistros.sql"));
			MacroTranslator.translate(InspetorUtils.isOracleDb() ? 0 : 1, sql);
			NativeSql nativeSql = new NativeSql(jdbc);
			nativeSql.appendSql(sql.toString());
			// The CAB and FIN entries bind NUCAB and NUFIN; a missing entry binds null.
			nativeSql.setNamedParameter("NUCAB", nuchaves.get("CAB"));
			nativeSql.setNamedParameter("NUFIN", nuchaves.get("FIN"));
			rs = nativeSql.executeQuery();

			jsonArray = new JsonArray();
			while (rs.next()) {
				JsonObject jsonObject = new JsonObject();
				jsonObject.addProperty("tipo", rs.getString("tipo"));
				// Timestamp.toString produces the same format Timestamp.valueOf parses, so a
				// rebuilt parameter is not rebuilt again on the next run.
				jsonObject.addProperty(LAST_SENT, rs.getTimestamp(LAST_SENT).toString());
				jsonArray.add(jsonObject);
			}
		} catch (Exception e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E06659", new ColetorSQLException(e));
		} finally {
			JdbcUtils.closeResultSet(rs);
		}

		return jsonArray;
	}

	public void saveParameter(final JsonObject param) throws Exception {
		// Save failures are printed and swallowed, so callers carry on as though the parameter had
		// been saved.
		try {
			MGECoreParameter.saveParameter(PARAMETER_ULTIMO_CARIMBO_ENVIADO, param.toString());
		} catch (Exception e) {
			System.err.println("[RemoteParamControlJob] Erro ao atualizar o parametro "
					+ PARAMETER_ULTIMO_CARIMBO_ENVIADO);
			e.printStackTrace();
		}
	}

	public void updateParameter(JsonObject param, Integer lote, HashMap<String, Timestamp> lastStampsSent)
			throws Exception {
		// Replaces both itens and lote on the given object before saving it.
		param.add(ITENS, ColetorHelper.convertHashMapToJsonArray(lastStampsSent));
		param.addProperty("lote", lote);
		saveParameter(param);
	}

	public void incrementParameterValue(Map<String, Timestamp> lastStampsSent, ResultSet rs) throws SQLException {
		// Keeps the later of the stored and the row timestamp: a stored 10:00 with a row at 10:05
		// becomes 10:05, while a row at 09:59 leaves it unchanged.
		if (rs.getTimestamp("ULTIMA_DATA").compareTo(lastStampsSent.get(rs.getString("TIPO"))) > 0) {
			lastStampsSent.put(rs.getString("TIPO"), rs.getTimestamp("ULTIMA_DATA"));
		}
	}
}
