/*
 * Builds the row data and column layout of a budget-planning grid from the meta records in TGMMET.
 * buildRowData loads planned and realized values per pivot code and month through getDadosTGMMET.
 * It then walks the natureza tree in TGFNAT depth-first with buildChildren, merging those values
 * into one flat JSON row per node, with a path string that spells out its ancestry.
 * buildColumnsGrid picks the pivot from the configuration VO, adds month or single-period column
 * groups, then appends the pivot column and serialises the ColumnDefs through Gson. The remaining
 * helpers write per-week or per-day SUM(CASE ...) column fragments into a caller's NativeSql at
 * the SEMANAS or DIAS comment marker, or count weeks; montaSemanas, montaDias, getDay and
 * getNumWeek treat the month as zero-based, as in Calendar.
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
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlanejamentoOrcamentarioUtils {

	/**
	 * Key prefixes; with a number appended (PREVISTO3) they must match the column field names made
	 * by buildListPeriodColumn, montaSemanas and montaDias.
	 */
	private static final String PREVISTO = "PREVISTO";
	private static final String REALIZADO = "REALIZADO";
	private static final String DIFERENCA = "DIFERENCA";

	/**
	 * Per-date SQL column template: ${DAY} becomes a dd/MM/yyyy date compared with DTREF, and
	 * ${PREVISTO} becomes an alias such as PREVISTO1. The THEN branch holds only the RECEITA,
	 * DESPESA, NATUREZA and QTD marker comments, which this class passes on untouched. Because of
	 * ELSE NULL, a date with no matching rows sums to NULL, not zero.
	 */
	private static final String PREVISTO_SEMANA = ", SUM(CASE WHEN DTREF = '${DAY}' THEN /*RECEITA PREVREC RECEITA*/ "
			+ "/*DESPESA PREVDESP DESPESA*/ /*NATUREZA PREVREC + PREVDESP NATUREZA*/ /*QTD QTDPREV QTD*/ ELSE NULL END) ${PREVISTO}";

	/**
	 * Realized counterpart: sums REALREC minus REALDESP for the rows on the date, and leaves the
	 * QTD marker comment in place.
	 */
	private static final String REALIZADO_SEMANA = ", SUM(CASE WHEN DTREF = '${DAY}' THEN REALREC - REALDESP /*QTD QTDREAL QTD*/ ELSE NULL END) ${REALIZADO}";

	/**
	 * Maps each configuration field that can serve as pivot to its grid column. The ColumnDefs
	 * instances are shared across calls, so the flags buildColumnsGrid sets on them persist.
	 * Headers are translated once, when the class is initialised.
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
	 * Builds only the natureza hierarchy, with values keyed by CODNAT whatever the meta's
	 * configured pivot. A synthetic root with id -999999999 comes first. buildChildren filters
	 * children by CODNATPAI, so the top-level naturezas are those whose parent code is -999999999.
	 * The result is {rowData: [root, child, grandchild, ...]} in depth-first order.
	 */
	public static JsonObject buildRowData(JdbcWrapper jdbc, BigDecimal codMeta) throws Exception {
		// Busca Previsto e Realizados da chave para montar nas colunas
		Map<BigDecimal, Map<String, BigDecimal>> dadosTGMMET = getDadosTGMMET(codMeta, jdbc, "CODNAT");

		// Monta estrutura de Natureza a partir do id -999999999
		JsonArray jsonArray = new JsonArray();
		JsonObject js = new JsonObject();
		js.addProperty("analitico", "N");
		js.addProperty("path", "Natureza");
		js.addProperty("id", "-999999999");
		jsonArray.add(js);

		// With the prefix 'Natureza#', a second-level node's path reads
		// Natureza#ParentDesc#ChildDesc.
		buildChildren(getQueryField("Natureza", jdbc), new BigDecimal("-999999999"), "Natureza#", jsonArray, dadosTGMMET);

		JsonObject retorno = new JsonObject();
		retorno.add("rowData", jsonArray);

		return retorno;
	}

	/**
	 * Carrega o Previsto e Realizado de acordo com a chave de agrupamento escolhida, 
	 * separados por cada um dos meses.
	 * 
	 * @param codMeta,  Código da Meta escolhida 
	 * @param jdbc, JdbcWrapper
	 * @param fieldNamePivotMet, Campo escolhida como chave de agrupamento
	 * @return Map<BigDecimal, Map<String, BigDecimal>>, chave / PREVISTO e REALIZADO de cada um dos mêses
	 * @throws Exception
	 */
	public static Map<BigDecimal, Map<String, BigDecimal>> getDadosTGMMET(
			BigDecimal codMeta, JdbcWrapper jdbc, String fieldNamePivotMet) throws Exception {
		// Result: pivot code -> {PREVISTOm, REALIZADOm} for each month m found in DTREF.
		Map<BigDecimal, Map<String, BigDecimal>> map = new HashMap<BigDecimal, Map<String, BigDecimal>>();
		try {
			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql(" SELECT");
			// The pivot column name is concatenated into the SQL, so it must be an actual TGMMET
			// column; rows where it is 0 are left out.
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
				// Reuses the inner map when the code was seen before, so months from several rows
				// collect under one code.
				if (map.containsKey(rs.getBigDecimal(fieldNamePivotMet))) {
					realizadoPrevistoMap = map.get(rs.getBigDecimal(fieldNamePivotMet));
				} else {
					realizadoPrevistoMap = new HashMap<String, BigDecimal>();
				}

				// The month number is parsed from the two-digit MM text; for example '03' gives 3
				// and the keys PREVISTO3 and REALIZADO3.
				int mes = Integer
						.parseInt(TimeUtils.buildPrintableTimestamp(rs.getTimestamp("DTREF").getTime(), "MM").toString());

				// Only PREVDESP and REALDESP are stored, each passed through
				// BigDecimalUtil.getValueOrZero. Two rows with the same code and month overwrite
				// each other, so the later row read wins instead of being added.
				realizadoPrevistoMap.put(PREVISTO + mes, BigDecimalUtil.getValueOrZero(rs.getBigDecimal("PREVDESP")));
				realizadoPrevistoMap.put(REALIZADO + mes, BigDecimalUtil.getValueOrZero(rs.getBigDecimal("REALDESP")));

				// For a code already present, this put just stores the same inner map again.
				map.put(rs.getBigDecimal(fieldNamePivotMet), realizadoPrevistoMap);
			}
		} finally {
			// The session is closed in finally, whether the query succeeds or throws.
			JdbcWrapper.closeSession(jdbc);
		}

		return map;
	}

	/**
	 * Metodo para montar a estrutura das naturezas
	 * 
	 * @param sql,        Objeto NativeSql da Query das Naturezas
	 * @param codPai,     Código do Pai
	 * @param path,       Caminho das naturezas
	 * @param jsonArray,  Array que será retorno ao front End
	 * @param dadosTGMMET
	 * @throws Exception
	 */
	private static void buildChildren(NativeSql sql, BigDecimal codPai,
			String path, JsonArray jsonArray, Map<BigDecimal, Map<String, BigDecimal>> dadosTGMMET) throws Exception {

		// Depth-first, pre-order walk: the same NativeSql is rebound to each parent code and run
		// again for every row, so a node is appended before its descendants. The outer ResultSet
		// stays open while the nested calls run their own queries. Recursion stops at nodes whose
		// query returns no children.
		sql.setNamedParameter("CODPAI", codPai);
		ResultSet rs = sql.executeQuery();

		while (rs.next()) {
			// For example, path 'Natureza#' and DESCRICAO 'Vendas' give 'Natureza#Vendas', after
			// the description passes through HtmlParser.replaceNonHtmlTags.
			String descricao = path + HtmlParser.replaceNonHtmlTags(rs.getString("DESCRICAO"));

			// A row is added only if it has a TIPONATUREZA or is marked non-analytic (ANALITICO
			// 'N'). Rows that fail this test are skipped, but their children are still visited
			// below.
			if (rs.getString("TIPONATUREZA") != null || "N".equals(rs.getString("ANALITICO"))) {
				JsonObject js = new JsonObject();

				// Copies every month key for this code (PREVISTO3, REALIZADO3, ...) directly into
				// the row; codes without TGMMET data get no value properties.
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
				// codPai links the row to its parent; top-level rows carry -999999999.
				js.addProperty("codPai", codPai);

				jsonArray.add(js);
			}
			// Recurses for every row, whether added or not, and extends the path with '#'.
			buildChildren(sql, rs.getBigDecimal("CODIGO"), descricao + "#", jsonArray, dadosTGMMET);
		}

		rs.close();
	}

	/**
	 * Metodo que retorna a grid após calculo das colunas
	 * 
	 * @param vo
	 * @return JsonObject
	 * @throws Exception
	 */
	public static JsonObject buscarMetas(DynamicVO vo) throws Exception {
		return buildColumnsGrid(vo);
	}

	private static JsonObject buildColumnsGrid(DynamicVO vo) throws Exception {

		// The pivot is the available field, other than DATA, whose integer value on the VO is
		// largest and positive; with EMPRESA=1 and NATUREZA=2 the pivot is NATUREZA. On a tie, the
		// first field in camposDisponiveis wins, because the comparison is strict.
		Integer max = Integer.MIN_VALUE;
		String pivot = null;
		for (String field : ConfiguracaoMetasUtils.camposDisponiveis) {
			if (!"DATA".equals(field) && vo.asInt(field) > 0 && vo.asInt(field) > max) {
				max = vo.asInt(field);
				pivot = field;
			}
		}

		// If no field has a positive value, there is no pivot and the grid cannot be built.
		if (pivot == null) {
			throw new Exception("Não foi definido com pivô na configuração de Metas e Orçamento para a Meta "
					+ vo.asString("DESCRICAO"));
		}

		List<ColumnDefs> columnDefList = new ArrayList<PlanejamentoOrcamentarioUtils.ColumnDefs>();

		// Period columns come first and the pivot column last.
		buildListPeriodColumn(vo, columnDefList);

		// The pivot must be one of the keys registered in the static block. Otherwise c is null
		// and the next line throws NullPointerException. The flags are set on the shared map
		// instance.
		ColumnDefs c = pivotsAvailableList.get(pivot);

		c.editable = true;
		c.hide = true;

		columnDefList.add(c);

		// Each ColumnDefs goes through a Gson JSON string and back into a JsonObject; by default
		// Gson omits null fields such as type or children.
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
	 * Builds the TOTAL group with the same three children a month has; only the planned child is
	 * editable.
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

	private static void buildListPeriodColumn(DynamicVO vo, List<ColumnDefs> columnDefList) {
		// PERIODO 4 gives twelve month groups plus a total, and 9 gives one flat
		// planned/realized/difference trio; any other value adds no period columns.
		switch (vo.asInt("PERIODO")) {
			case 4:
				String[] meses = { "janeiro", "fevereiro", "marco", "abril", "maio", "junho", "julho", "agosto",
						"setembro", "outubro", "novembro", "dezembro" };

				// i runs from 1 to 12, so the fields PREVISTO1..PREVISTO12 line up with the month
				// numbers getDadosTGMMET uses as keys. The month name serves as both the header
				// key and the field, which is uppercased (e.g. MARCO).
				for (int i = 1; i <= meses.length; i++) {
					ColumnDefs previsto = new ColumnDefs("previsto", PREVISTO + i);
					previsto.editable = true;
					previsto.type = "typeNumber";

					ColumnDefs realizado = new ColumnDefs("realizado", REALIZADO + i);
					realizado.type = "typeNumber";
					// Realized and difference columns start hidden; only the planned column is
					// editable.
					realizado.hide = true;

					ColumnDefs diferenca = new ColumnDefs("diferenca", DIFERENCA + i);
					diferenca.type = "typeNumber";
					diferenca.hide = true;

					List<ColumnDefs> children = new ArrayList<ColumnDefs>();
					children.add(previsto);
					children.add(realizado);
					children.add(diferenca);

					ColumnDefs mes = new ColumnDefs(meses[i - 1], meses[i - 1]);
					mes.children = children;

					columnDefList.add(mes);
				}

				columnDefList.add(getTotalColumn(12));
				break;

			case 9:
				// Field names here carry no number, so rows for this layout need plain PREVISTO,
				// REALIZADO and DIFERENCA keys.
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
	 * Retorna a query referente ao tipo de agrupamento escolhido
	 * 
	 * @param field,      Campo escolhida a chave de agrupamento
	 * @param jdbc,       JdbcWrapper
	 * @return NativeSql
	 */
	private static NativeSql getQueryField(String field, JdbcWrapper jdbc) {
		// Returns an unexecuted query that selects CODIGO, CODPAI and DESCRICAO, plus ANALITICO
		// and TIPONATUREZA for some sources. Hierarchical sources bind :CODPAI and order by
		// CODIGO; flat sources output the constant -999999999 as parent and order by DESCRICAO. A
		// field that matches no branch yields a NativeSql with no SQL text.
		NativeSql sql = new NativeSql(jdbc);
		sql.setMaxRows(-1);

		// Natureza and GrupoNaturezas select both TIPONATUREZA and ANALITICO, the columns
		// buildChildren tests; the other sources select at most ANALITICO.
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
			// Flat source: every row gets the root code -999999999 as parent, and the SQL has no
			// :CODPAI placeholder.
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
	 * mesSelecionado is a zero-based Calendar month. For each week 1..n of the month, where n
	 * comes from getActualMaximum(WEEK_OF_MONTH), the method returns that week's Sunday as
	 * dd/MM/yyyy. Depending on the default locale's first day of the week, the Sunday of week 1
	 * can fall in the previous month, because the lenient calendar resolves it outside the month.
	 */
	public static List<String> getFirstDaysWeekFromMonth(Integer ano, int mesSelecionado) {
		List<String> listSemanas = new ArrayList<String>();

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		Calendar cal = new GregorianCalendar();
		cal.set(Calendar.YEAR, ano);
		cal.set(Calendar.MONTH, mesSelecionado);
		int semanas = cal.getActualMaximum(Calendar.WEEK_OF_MONTH);

		for (int semana = 1; semana < semanas + 1; semana++) {
			// A fresh calendar each week keeps the previous iteration's resolved date from
			// carrying over; the other fields still start from the current time.
			cal = new GregorianCalendar();
			cal.set(Calendar.YEAR, ano);
			cal.set(Calendar.MONTH, mesSelecionado);
			cal.set(Calendar.WEEK_OF_MONTH, semana);
			cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
			listSemanas.add(sdf.format(cal.getTime()));
		}

		return listSemanas;
	}

	/**
	 * Adds one PREVISTOi/REALIZADOi column pair per Sunday of the zero-based month, with i
	 * counting from 1, at the SEMANAS comment in queTGFMET. For example, a five-week month adds
	 * ten SUM columns, PREVISTO1..PREVISTO5 and REALIZADO1..REALIZADO5, each filtered on its own
	 * Sunday.
	 */
	public static void montaSemanas(String ano, int mes, NativeSql queTGFMET) {
		List<String> listFistDayOfWeek = getFirstDaysWeekFromMonth(Integer.valueOf(ano), mes);

		StringBuffer strBuff = new StringBuffer();
		int i = 1;
		for (String day : listFistDayOfWeek) {

			String previsto = PREVISTO_SEMANA;
			String realizado = REALIZADO_SEMANA;

			previsto = StringUtils.replaceString(previsto, "${DAY}", day);
			previsto = StringUtils.replaceString(previsto, "${PREVISTO}", PREVISTO + (i));

			strBuff.append("\n");
			strBuff.append(previsto);

			realizado = StringUtils.replaceString(realizado, "${DAY}", day);
			realizado = StringUtils.replaceString(realizado, "${REALIZADO}", REALIZADO + (i));

			strBuff.append("\n");
			strBuff.append(realizado);

			i = i + 1;

		}

		queTGFMET.replaceSQLComment("SEMANAS", strBuff.toString());
	}

	/**
	 * With a null param, this overload reaches Integer.valueOf(null), which throws
	 * NumberFormatException.
	 */
	public static int getWeeks(JsonObject param) {
		return getWeeks(param, null, null);
	}

	/**
	 * Reads the year and month from the JSON param when it is present, and otherwise from the
	 * arguments, where a null mes counts as 0. TimeUtils.getWeeksOfMonth gives the week count.
	 */
	public static int getWeeks(JsonObject param, String ano, BigDecimal mes) {
		int anoAtual = 0;
		int mesSelecionado = 0;

		if (param != null) {
			anoAtual = JsonUtils.getInt(param, "ano");
			mesSelecionado = JsonUtils.getInt(param, "mes");

		} else {
			anoAtual = Integer.valueOf(ano);
			mesSelecionado = Integer.valueOf(mes != null ? mes.toString() : "0");
		}

		int semanas = TimeUtils.getWeeksOfMonth(anoAtual, mesSelecionado);

		return semanas;
	}

	/**
	 * A null param here gives year 0 and month 0.
	 */
	public static List<Integer> getNumWeek(JsonObject param) {
		return getNumWeek(param, 0, 0);
	}

	/**
	 * Counts the weeks in anoAtual's week-year, then tries week numbers 0..count-1 on a calendar
	 * that starts from the current date with only WEEK_OF_YEAR changed. It keeps the weeks whose
	 * resolved month equals the zero-based mesSelecionado. For month 0, week 1 is also kept, even
	 * when its resolved date lies in another month.
	 */
	public static List<Integer> getNumWeek(JsonObject param, int ano, int mes) {
		List<Integer> listNumWeek = new ArrayList<Integer>();

		int anoAtual = 0;
		int mesSelecionado = 0;

		if (param != null) {
			anoAtual = JsonUtils.getInt(param, "ano");
			mesSelecionado = JsonUtils.getInt(param, "mes");
		} else {
			anoAtual = Integer.valueOf(ano);
			mesSelecionado = mes;
		}

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, anoAtual);
		int semanas = cal.getWeeksInWeekYear();

		for (int semana = 0; semana < semanas; semana++) {
			cal = Calendar.getInstance();
			cal.set(Calendar.WEEK_OF_YEAR, semana);
			if (cal.get(Calendar.MONTH) == mesSelecionado || (mesSelecionado == 0 && semana == 1)) {
				listNumWeek.add(semana);
			}
		}

		return listNumWeek;
	}

	/**
	 * Like montaSemanas, but with one pair per calendar day: mes is zero-based, so mes + 1 goes to
	 * TimeUtils.diasPorMes. When that returns 30, PREVISTO1..PREVISTO30 and
	 * REALIZADO1..REALIZADO30 are placed at the DIAS marker. It reuses the weekly templates, each
	 * SUM filtered on a single date.
	 */
	public static void montaDias(String ano, int mes, NativeSql queTGFMET) {
		int days = TimeUtils.diasPorMes(Integer.valueOf(ano), mes + 1);
		StringBuffer strBuff = new StringBuffer();

		String previsto = "";
		String realizado = "";

		for (int i = 0; i < days; i++) {
			previsto = PREVISTO_SEMANA;
			realizado = REALIZADO_SEMANA;

			// getDay receives the zero-based month and the 1-based day.
			previsto = StringUtils.replaceString(previsto, "${DAY}", getDay(Integer.valueOf(ano), mes, (i + 1)));
			previsto = StringUtils.replaceString(previsto, "${PREVISTO}", PREVISTO + (i + 1));
			strBuff.append("\n");
			strBuff.append(previsto);

			realizado = StringUtils.replaceString(realizado, "${DAY}", getDay(Integer.valueOf(ano), mes, (i + 1)));
			realizado = StringUtils.replaceString(realizado, "${REALIZADO}", REALIZADO + (i + 1));
			strBuff.append("\n");
			strBuff.append(realizado);
		}

		queTGFMET.replaceSQLComment("DIAS", strBuff.toString());

	}

	/**
	 * Formats a date as dd/MM/yyyy from a zero-based month and a 1-based day. The default calendar
	 * is lenient, so a day past the month's end rolls over into the following month.
	 */
	public static String getDay(Integer ano, int mes, int dia) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, ano);
		cal.set(Calendar.MONTH, mes);
		cal.set(Calendar.DAY_OF_MONTH, dia);

		return sdf.format(cal.getTime());
	}

	/**
	 * Column definition that Gson serialises as it is, so its field names become the JSON property
	 * names. The constructor translates headerName as a bundle key for this class and uppercases
	 * field, so 'marco' becomes MARCO and 'Natureza' becomes NATUREZA.
	 */
	private static class ColumnDefs {
		String headerName;
		String field;
		String type;
		boolean editable;
		boolean hide;
		List<ColumnDefs> children;

		public ColumnDefs(String headerName, String field) {
			this.headerName = I18nServerSideBundle.getString(headerName, PlanejamentoOrcamentarioUtils.class);
			this.field = field.toUpperCase();
		}
	}
}
