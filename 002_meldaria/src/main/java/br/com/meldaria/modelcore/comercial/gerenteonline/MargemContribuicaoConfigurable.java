/*
 * Contract for the report classes used with MargemContribuicaoHelper: editQueryMC shapes the SQL,
 * getConfigJoinsMC returns join settings, buildResult folds a ResultSet into a map keyed by
 * entity, and buildJsonObject turns that map into JSON. In the implementation shown,
 * buildJsonObject needs the map filled by buildResult.
 */
package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.facades.VendasGOLSPBean;

import com.google.gson.JsonObject;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;

public interface MargemContribuicaoConfigurable {

	public abstract void editQueryMC(NativeSql sql, GerenteOnLineConfig config,
			Timestamp dtInicial, Timestamp dtFinal, VendasGOLSPBean.TipoAnalise tipoAnalise,
			String fieldsMarcaFornecedor) throws Exception;

	public abstract Map<String, Boolean> getConfigJoinsMC(
			VendasGOLSPBean.TipoAnalise tipoAnalise) throws Exception;

	@SuppressWarnings("rawtypes")
	public abstract void buildResult(Map<String, Map> result, ResultSet rset,
			Timestamp dtInicial, Timestamp dtFinal, GerenteOnLineConfig config,
			VendasGOLSPBean.TipoAnalise tipoAnalise, String fieldsMarcaFornecedor)
			throws Exception;

	public abstract JsonObject buildJsonObject(
			@SuppressWarnings("rawtypes") Map<String, Map> mc,
			VendasGOLSPBean.TipoAnalise tipoAnalise) throws Exception;

}
