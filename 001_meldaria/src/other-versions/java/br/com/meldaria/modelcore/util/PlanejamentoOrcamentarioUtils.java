/*
 * Builds the JSON for a budget-planning grid in two separate paths. buildRowData loads per-month
 * planned and realized values keyed by code, then walks the TGFNAT hierarchy depth-first from a
 * synthetic root id -999999999, merging those values into one row per node. buscarMetas picks the
 * pivot field from a configuration VO and adds period columns plus a pivot column, serialized from
 * ColumnDefs through Gson. Row keys such as PREVISTO3 line up with the upper-cased column fields,
 * which is how values land in their columns.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.cfg.metas.util.ConfiguracaoMetasUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.HtmlParser;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlanejamentoOrcamentarioUtils {
	
	/**
	 * Key prefixes: a month number is appended in getDadosTGMMET (e.g. PREVISTO3) and in
	 * buildListPeriodColumn, so row keys and column fields must use the same strings.
	 */
	private static final String PREVISTO = "PREVISTO";
	private static final String REALIZADO = "REALIZADO";
	private static final String DIFERENCA = "DIFERENCA";

	/**
	 * Maps a pivot field name from the configuration VO to its column; the first argument is a
	 * bundle key for the header and the second becomes the upper-cased field, e.g. "Empresa"
	 * becomes EMPRESA.
	 */
	private static final Map<String, ColumnDefs> pivotsAvailableList = new HashMap<String, ColumnDefs>();
	static {
		pivotsAvailableList.put("EMPRESA", new ColumnDefs("empresa", "Empresa"));
		pivotsAvailableList.put("CODPARC", new ColumnDefs("parceiro", "Parceiro"));
		pivotsAvailableList.put("PROJETO", new ColumnDefs("projeto", "Projeto"));
		pivotsAvailableList.put("NATUREZA", new ColumnDefs("natureza", "Natureza"));
		pivotsAvailableList.put("CENTRORESULTADO", new ColumnDefs("centroresultado", "CentroResultado"));
		pivotsAvailableList.put("UF", new ColumnDefs("unidadefederativa", "UnidadeFederativa"));
		pivotsAvailableList.put("CIDADE", new ColumnDefs("cidade", "Cidade"));
		pivotsAvailableList.put("PAIS", new ColumnDefs("pais", "Pais"));
		pivotsAvailableList.put("PERFIL", new ColumnDefs("perfil", "MSDPerfil"));
		pivotsAvailableList.put("GRUPONAT", new ColumnDefs("gruponat", "GrupoNaturezas"));
	}

	/**
	 * Loads values keyed by CODNAT, then emits the root row before its descendants; top-level
	 * natures are those whose CODNATPAI equals -999999999, the root id.
	 */
	public static JsonObject buildRowData(JdbcWrapper jdbc, BigDecimal codMeta) throws Exception {

		Map<BigDecimal, Map<String, BigDecimal>> dadosTGMMET = getDadosTGMMET(codMeta, jdbc, "CODNAT");

		JsonArray jsonArray = new JsonArray();

		/*
		 * Criar elemento codigo pai Natureza
		 */
		JsonObject js = new JsonObject();
		js.addProperty("analitico", "N");
		js.addProperty("path", "Natureza");
		// The root id is a string here while children carry codPai as a number; the root row has
		// no codPai.
		js.addProperty("id", "-999999999");
		jsonArray.add(js);

		// The "Natureza#" prefix makes every path start at the root, e.g.
		// "Natureza#Receitas#Vendas".
		buildChildren(getQueryField("Natureza", jdbc), new BigDecimal("-999999999"), "Natureza#", jsonArray,
				dadosTGMMET);

		JsonObject retorno = new JsonObject();
		retorno.add("rowData", jsonArray);

		return retorno;
	}

	/**
	 * Returns code -> (PREVISTO<month> / REALIZADO<month> -> value); fieldNamePivotMet is
	 * concatenated into the SQL as a column name, and rows where it is 0 are excluded.
	 * JdbcWrapper.closeSession runs in finally, even when the query fails.
	 */
	public static Map<BigDecimal, Map<String, BigDecimal>> getDadosTGMMET(BigDecimal codMeta, JdbcWrapper jdbc,
			String fieldNamePivotMet) throws Exception {
		Map<BigDecimal, Map<String, BigDecimal>> map = new HashMap<BigDecimal, Map<String, BigDecimal>>();

		try {
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT");
			sql.appendSql("	MET." + fieldNamePivotMet + ", ");
			sql.appendSql("	MET.REALDESP, ");
			sql.appendSql("	MET.REALREC, ");
			sql.appendSql("	MET.PREVDESP, ");
			sql.appendSql("	MET.PREVREC, ");
			sql.appendSql("	MET.DTREF ");
			sql.appendSql(" FROM  ");
			sql.appendSql("	TGMMET MET ");
			sql.appendSql(" WHERE ");
			sql.appendSql("		CODMETA = :CODMETA");
			sql.appendSql("		AND " + fieldNamePivotMet + " <> 0");

			sql.setNamedParameter("CODMETA", codMeta);

			ResultSet rs = sql.executeQuery();

			while (rs.next()) {
				Map<String, BigDecimal> realizadoPrevistoMap = null;
				// Several TGMMET rows for one code share one inner map, so each month of that code
				// adds its own keys.
				if (map.containsKey(rs.getBigDecimal(fieldNamePivotMet))) {
					realizadoPrevistoMap = map.get(rs.getBigDecimal(fieldNamePivotMet));
				} else {
					realizadoPrevistoMap = new HashMap<String, BigDecimal>();
				}

				// Formats DTREF as "MM" and parses it, e.g. "03" becomes 3, so keys carry no
				// leading zero and match columns PREVISTO1..PREVISTO12. A null DTREF throws here.
				int mes = Integer.parseInt(TimeUtils.buildPrintableTimestamp(rs.getTimestamp("DTREF").getTime(), "MM").toString());

				// A later row for the same code and month overwrites the earlier value rather than
				// adding to it.
				realizadoPrevistoMap.put(PREVISTO + mes, BigDecimalUtil.getValueOrZero(rs.getBigDecimal("PREVDESP")));
				realizadoPrevistoMap.put(REALIZADO + mes, BigDecimalUtil.getValueOrZero(rs.getBigDecimal("REALDESP")));

				// Needed for a newly created inner map; for an existing one it stores the same
				// object again.
				map.put(rs.getBigDecimal(fieldNamePivotMet), realizadoPrevistoMap);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return map;
	}

	/**
	 * Runs the shared query once per parent with only CODPAI changed and recurses on each child
	 * right after emitting it, so the array is in pre-order with every kept parent ahead of its
	 * descendants.
	 */
	private static void buildChildren(NativeSql sql, BigDecimal codPai, String path, JsonArray jsonArray,
			Map<BigDecimal, Map<String, BigDecimal>> dadosTGMMET) throws Exception {

		sql.setNamedParameter("CODPAI", codPai);

		ResultSet rs = sql.executeQuery();

		while (rs.next()) {
			// Descr = Path
			String descricao = path + HtmlParser.replaceNonHtmlTags(rs.getString("DESCRICAO"));

			// Only rows with a nature type or marked non-analytic ("N") become grid rows; the
			// recursion below still runs for every row, so children of a skipped row are emitted
			// with codPai pointing at an id that is not in the array.
			if (rs.getString("TIPONATUREZA") != null || "N".equals(rs.getString("ANALITICO"))) {
				JsonObject js = new JsonObject();

				// Codes without TGMMET data get a row with no value keys.
				if (dadosTGMMET.containsKey(rs.getBigDecimal("CODIGO"))) {
					Map<String, BigDecimal> map = dadosTGMMET.get(rs.getBigDecimal("CODIGO"));

					for (String property : map.keySet()) {
						js.addProperty(property, map.get(property));
					}
				}

				if (rs.getString("TIPONATUREZA") != null) {
					js.addProperty("recDesp", rs.getString("TIPONATUREZA"));
				}

				js.addProperty("analitico", rs.getString("ANALITICO"));
				js.addProperty("path", descricao);
				js.addProperty("id", rs.getBigDecimal("CODIGO"));
				js.addProperty("codPai", codPai);
				jsonArray.add(js);
			}

			// Recurses with this row's code as the next CODPAI and its path plus "#" as the
			// prefix.
			buildChildren(sql, rs.getBigDecimal("CODIGO"), descricao + "#", jsonArray, dadosTGMMET);
		}
		rs.close();
	}

	public static JsonObject buscarMetas(DynamicVO vo) throws Exception {
		return buildColumnsGrid(vo);
	}

	/**
	 * Chooses as pivot the non-DATA field whose VO value is largest and positive; ties keep the
	 * first one iterated. Example: EMPRESA=1, NATUREZA=2 gives NATUREZA. If no field is positive,
	 * the exception below is thrown.
	 */
	private static JsonObject buildColumnsGrid(DynamicVO vo) throws Exception {
		Integer max = Integer.MIN_VALUE;
		String pivot = null;
		for (String field : ConfiguracaoMetasUtils.camposDisponiveis) {
			if (!"DATA".equals(field)) {
				if (vo.asInt(field) > 0) {
					if (vo.asInt(field) > max) {
						max = vo.asInt(field);
						pivot = field;
					}
				}
			}
		}

		if (pivot == null) {
			throw new Exception("Não foi defino com pivô na configuração de Metas e Orçamento para a Meta " + vo.asString("DESCRICAO"));
		}

		List<ColumnDefs> columnDefList = new ArrayList<ColumnDefs>();
		// Period columns come first, so the pivot column is always last in columnDefs.
		buildListPeriodColumn(vo, columnDefList);

		// A pivot with no entry in pivotsAvailableList yields null here, and the next line then
		// throws.
		ColumnDefs c = pivotsAvailableList.get(pivot);
		// These flags are set on the instance held in the static map, so they stay set on later
		// calls as well.
		c.editable = true;
		c.hide = true;
		columnDefList.add(c);

		// Each ColumnDefs is serialized to a string by Gson and parsed back into a JsonObject;
		// Gson skips null fields by default, so type and children appear only when set.
		Gson gson = new Gson();
		JsonArray jsArray = new JsonArray();
		for (ColumnDefs columnDefs : columnDefList) {
			jsArray.add(JsonUtils.convertStringToJsonObject(gson.toJson(columnDefs)));
		}

		JsonObject js = new JsonObject();
		js.add("columnDefs", jsArray);

		return js;
	}

	/**
	 * Builds a TOTAL group with the same three children as a month group, but with unsuffixed
	 * TOTAL* fields.
	 */
	private static ColumnDefs getTotalColumn(int periodo) {
		ColumnDefs previsto = new ColumnDefs("previsto", "TOTALPREVISTO");
		previsto.editable = true;
		previsto.type = "typeNumber";

		ColumnDefs realizado = new ColumnDefs("realizado", "TOTALREALIZADO");
		realizado.type = "typeNumber";
		realizado.hide = true;

		ColumnDefs diferenca = new ColumnDefs("diferenca", "TOTALDIFERENCA");
		diferenca.type = "typeNumber";
		diferenca.hide = true;

		List<ColumnDefs> children = new ArrayList<ColumnDefs>();
		children.add(previsto);
		children.add(realizado);
		children.add(diferenca);

		ColumnDefs total = new ColumnDefs("total", "TOTAL");
		total.children = children;

		return total;
	}

	/**
	 * PERIODO 4 adds twelve month groups and a total group; PERIODO 9 adds three flat unsuffixed
	 * columns; any other value adds no period columns, leaving the grid with only the pivot
	 * column.
	 */
	private static void buildListPeriodColumn(DynamicVO vo, List<ColumnDefs> columnDefList) {
		switch (vo.asInt("PERIODO")) {
		case 4:
			String[] meses = new String[] { "janeiro", "fevereiro", "marco", "abril", "maio", "junho", "julho", "agosto",
					"setembro", "outubro", "novembro", "dezembro" };

			// Counting from 1 gives fields PREVISTO1..PREVISTO12, matching the month keys built
			// from DTREF.
			for (int i = 1; i <= meses.length; i++) {
				ColumnDefs previsto = new ColumnDefs("previsto", PREVISTO + i);
				previsto.editable = true;
				previsto.type = "typeNumber";

				ColumnDefs realizado = new ColumnDefs("realizado", REALIZADO + i);
				realizado.type = "typeNumber";
				realizado.hide = true;

				ColumnDefs diferenca = new ColumnDefs("diferenca", DIFERENCA + i);
				diferenca.type = "typeNumber";
				diferenca.hide = true;

				List<ColumnDefs> children = new ArrayList<ColumnDefs>();
				children.add(previsto);
				children.add(realizado);
				children.add(diferenca);

				// The month name is both the header key and the field, e.g. "janeiro" with field
				// JANEIRO.
				ColumnDefs mes = new ColumnDefs(meses[i - 1], meses[i - 1]);
				mes.children = children;

				columnDefList.add(mes);
			}

			// Coluna "Total".
			columnDefList.add(getTotalColumn(12));

			break;

		case 9:
			ColumnDefs previsto = new ColumnDefs("previsto", PREVISTO);
			previsto.editable = true;
			previsto.type = "typeNumber";

			ColumnDefs realizado = new ColumnDefs("realizado", REALIZADO);
			realizado.type = "typeNumber";
			realizado.hide = true;

			ColumnDefs diferenca = new ColumnDefs("diferenca", DIFERENCA);
			diferenca.type = "typeNumber";
			diferenca.hide = true;

			columnDefList.add(previsto);
			columnDefList.add(realizado);
			columnDefList.add(diferenca);
			break;
		}
	}

	/**
	 * Returns an unexecuted query per dimension, with CODIGO, CODPAI and DESCRICAO aliases.
	 * Hierarchical dimensions filter on :CODPAI and sort by code; flat ones return the constant
	 * root id as CODPAI and sort by description. An unknown field name leaves the SQL empty.
	 */
	private static NativeSql getQueryField(String field, JdbcWrapper jdbc){
		NativeSql sql = new NativeSql(jdbc);
		sql.setMaxRows(-1);

		if ("Natureza".equals(field)) {
			sql.appendSql("	SELECT ");
			sql.appendSql("		CODNAT AS CODIGO, ");
			sql.appendSql("		CODNATPAI AS CODPAI, ");
			sql.appendSql("		DESCRNAT AS DESCRICAO, ");
			sql.appendSql("		TIPNAT AS TIPONATUREZA,");
			sql.appendSql("		ANALITICA AS ANALITICO");
			sql.appendSql("	FROM ");
			sql.appendSql("		TGFNAT");
			sql.appendSql("	WHERE ");
			sql.appendSql("		CODNAT <> 0");
			sql.appendSql("		AND CODNATPAI = :CODPAI");
			sql.appendSql("	ORDER BY CODIGO");
		} else if ("CentroResultado".equals(field)) {
			sql.appendSql("	SELECT ");
			sql.appendSql("		CODCENCUS AS CODIGO, ");
			sql.appendSql("		CODCENCUSPAI AS CODPAI, ");
			sql.appendSql("		DESCRCENCUS AS DESCRICAO,  ");
			sql.appendSql("		ANALITICO");
			sql.appendSql("	FROM ");
			sql.appendSql("		TSICUS");
			sql.appendSql("	WHERE ");
			sql.appendSql("		CODCENCUS <> 0");
			sql.appendSql("		AND CODCENCUSPAI = :CODPAI");
			sql.appendSql("	ORDER BY CODIGO");
		} else if ("Perfil".equals(field)) {
			sql.appendSql("	SELECT ");
			sql.appendSql("		CODTIPPARC AS CODIGO, ");
			sql.appendSql("		CODTIPPARCPAI AS CODPAI, ");
			sql.appendSql("		DESCRTIPPARC AS DESCRICAO,  ");
			sql.appendSql("		ANALITICO");
			sql.appendSql("	FROM ");
			sql.appendSql("		TGFTPP");
			sql.appendSql("	WHERE ");
			sql.appendSql("		CODTIPPARC <> 0");
			sql.appendSql("		AND CODTIPPARCPAI = :CODPAI");
			sql.appendSql("	ORDER BY CODIGO");
		} else if ("GrupoNaturezas".equals(field)) {
			sql.appendSql("	SELECT ");
			sql.appendSql("		CODGRUPONAT AS CODIGO, ");
			sql.appendSql("		CODGRUPONATPAI AS CODPAI, ");
			sql.appendSql("		DESCRGRUPONAT AS DESCRICAO,  ");
			sql.appendSql("		TIPNAT AS TIPONATUREZA, ");
			sql.appendSql("		ANALITICO");
			sql.appendSql("	FROM ");
			sql.appendSql("		TGFGNT");
			sql.appendSql("	WHERE ");
			sql.appendSql("		CODGRUPONAT <> 0");
			sql.appendSql("		AND CODGRUPONATPAI = :CODPAI");
			sql.appendSql("	ORDER BY CODIGO");
		} else if ("Empresa".equals(field)) {
			sql.appendSql("	SELECT ");
			sql.appendSql("		CODEMP AS CODIGO, ");
			sql.appendSql("		-999999999 AS CODPAI, ");
			sql.appendSql("		NOMEFANTASIA AS DESCRICAO  ");
			sql.appendSql("	FROM ");
			sql.appendSql("		TSIEMP");
			sql.appendSql("	WHERE ");
			sql.appendSql("		CODEMP <> 0");
			sql.appendSql("	ORDER BY DESCRICAO");
		} else if ("Parceiro".equals(field)) {
			sql.appendSql("	SELECT ");
			sql.appendSql("		CODPARC AS CODIGO, ");
			sql.appendSql("		-999999999 AS CODPAI, ");
			sql.appendSql("		NOMEPARC AS DESCRICAO  ");
			sql.appendSql("	FROM ");
			sql.appendSql("		TGFPAR");
			sql.appendSql("	WHERE ");
			sql.appendSql("		CODPARC <> 0");
			sql.appendSql("	ORDER BY DESCRICAO");
		} else if ("Projeto".equals(field)) {
			sql.appendSql("	SELECT ");
			sql.appendSql("		CODPROJ AS CODIGO, ");
			sql.appendSql("		CODPROJPAI AS CODPAI, ");
			sql.appendSql("		IDENTIFICACAO AS DESCRICAO,  ");
			sql.appendSql("		ANALITICO");
			sql.appendSql("	FROM ");
			sql.appendSql("		TCSPRJ");
			sql.appendSql("	WHERE ");
			sql.appendSql("		CODPROJ <> 0");
			sql.appendSql("		AND CODPROJPAI = :CODPAI");
			sql.appendSql("	ORDER BY CODIGO");
		} else if ("UnidadeFederativa".equals(field)) {
			sql.appendSql("	SELECT ");
			sql.appendSql("		CODUF AS CODIGO, ");
			sql.appendSql("		-999999999 AS CODPAI, ");
			sql.appendSql("		DESCRICAO AS DESCRICAO  ");
			sql.appendSql("	FROM ");
			sql.appendSql("		TSIUFS");
			sql.appendSql("	WHERE ");
			sql.appendSql("		CODUF <> 0");
			sql.appendSql("	ORDER BY DESCRICAO");
		} else if ("Cidade".equals(field)) {
			sql.appendSql("	SELECT ");
			sql.appendSql("		CODCID AS CODIGO, ");
			sql.appendSql("		-999999999 AS CODPAI, ");
			sql.appendSql("		NOMECID AS DESCRICAO  ");
			sql.appendSql("	FROM ");
			sql.appendSql("		TSICID");
			sql.appendSql("	WHERE ");
			sql.appendSql("		CODCID <> 0");
			sql.appendSql("	ORDER BY DESCRICAO");
		} else if ("Pais".equals(field)) {
			sql.appendSql("	SELECT ");
			sql.appendSql("		CODPAIS AS CODIGO, ");
			sql.appendSql("		-999999999 AS CODPAI, ");
			sql.appendSql("		DESCRICAO AS DESCRICAO  ");
			sql.appendSql("	FROM ");
			sql.appendSql("		TSIPAI");
			sql.appendSql("	WHERE ");
			sql.appendSql("		CODPAIS <> 0");
			sql.appendSql("	ORDER BY DESCRICAO");
		}

		return sql;
	}

	/**
	 * Column definition serialized field by field through Gson; editable and hide default to
	 * false, and children turns the column into a group.
	 */
	private static class ColumnDefs {
		String headerName;
		String field;
		String type;
		boolean editable;
		boolean hide;
		List<ColumnDefs> children;

		/**
		 * The header text comes from the bundle lookup keyed by headerName; the field is
		 * upper-cased, so it must match the upper-case row keys.
		 */
		public ColumnDefs(String headerName, String field) {
			this.headerName = I18nServerSideBundle.getString(headerName, PlanejamentoOrcamentarioUtils.class);
			this.field = field.toUpperCase();
		}
	}
}
