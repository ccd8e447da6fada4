/*
 * Runs the fiscal-book check queries for a dashboard and turns each result row into a positional
 * Object[] for a grid. gerarConferenciaLivroFiscal picks an SQL resource file from the grid name,
 * binds the filter values as named parameters, then edits the loaded SQL text in place, executes
 * it and maps the rows with the reader for that grid. gerarInfoTop follows the same load, bind,
 * execute and map sequence for a single note. Nothing is shared between calls: each builds its own
 * NativeSql and releases it in a finally block.
 */
package br.com.meldaria.modelcore.dashboard;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

public class ConferenciaLivroFiscalHelper {

	/**
	 * Grid names double as the middle part of the SQL resource file name and as the switch keys
	 * for editing the query and mapping the rows.
	 */
	private static final String GRID_AGRUPADO = "grid_agrupado";
	private static final String GRID_DETALHADO = "grid_detalhado";
	private static final String SEGUNDO_GRID_DETALHADO = "segundo_grid_detalhado";
	private static final String PREFIXO_QUERY = "queConferenciaLivroFiscal_";
	private static final String SUFIXO_QUERY = ".sql";

	/**
	 * Private so the class is used only through its static methods.
	 */
	private ConferenciaLivroFiscalHelper() {
	}

	/*
	 * APLICA OS PARAMETROS E GERA A QUERY A SER EXECUTADA
	 * DE ACORDO COM QUAL GRID QUE A ACTION ESTA SENDO CHAMADA
	 * */
	public static Collection<Object[]> gerarConferenciaLivroFiscal(JdbcWrapper jdbc, String tipoData, Timestamp dtIni,
			Timestamp dtFin, String tipoAgrup, String origem, String imposto, String entradaSaida, BigDecimal codCfop,
			String codTrib, String nuNota, String codEmpMatriz, BigDecimal codEmp, BigDecimal codProd,
			BigDecimal codTipOper, String chaveNfe, String chaveCte, BigDecimal ufOrigem, BigDecimal ufDestino,
			String digitado, BigDecimal vlrContabil, String empParc, String codModeloDoc, String agrupamento,
			String nomeGrade) throws Exception {

		Collection<Object[]> retorno = new ArrayList<>();
		// Each call gets its own NativeSql on the caller's JdbcWrapper, so no query state survives
		// between calls.
		NativeSql sql = new NativeSql(jdbc);
		ResultSet rs = null;

		try {
			// The SQL text must be loaded before montarQuery runs, because montarQuery rewrites
			// the loaded buffer.
			sql.loadSql(ConferenciaLivroFiscalHelper.class, gerarNomeQuery(nomeGrade));

			aplicaParametros(sql, tipoData, dtIni, dtFin, tipoAgrup, origem, imposto, entradaSaida, codCfop, codTrib,
					nuNota, codEmpMatriz, codEmp, codProd, codTipOper, chaveNfe, chaveCte, ufOrigem, ufDestino, digitado,
					vlrContabil, empParc, codModeloDoc, agrupamento, nomeGrade);

			montarQuery(sql, tipoAgrup, nomeGrade);

			rs = sql.executeQuery();

			// Both detailed grids share one row mapping, since they load the same SQL file.
			switch (nomeGrade) {

			case GRID_AGRUPADO:
				retorno = montaGridAgrupado(rs);
				break;

			case GRID_DETALHADO:
				retorno = montaGridDetalhado(rs);
				break;

			case SEGUNDO_GRID_DETALHADO:
				retorno = montaGridDetalhado(rs);
				break;

			// For any other grid name the query still runs, but the method returns the empty list
			// created above.
			default:
				break;

			}
		} finally {
			// Runs whether or not the query or the mapping throws, so the statement and result set
			// are released on every path.
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rs);
		}

		return retorno;
	}

	/*
	 * GERA AS INFORMAÇÕES DA TOP DA NOTA
	 * */
	public static Collection<Object[]> gerarInfoTop(JdbcWrapper jdbc, String nuNota) throws Exception {

		Collection<Object[]> retorno = new ArrayList<>();
		ResultSet rs = null;
		NativeSql sql = new NativeSql(jdbc);

		try {
			// Loads queConferenciaLivroFiscal_info_top.sql, whose only bound parameter is
			// A_NUNOTA.
			sql.loadSql(ConferenciaLivroFiscalHelper.class, PREFIXO_QUERY + "info_top" + SUFIXO_QUERY);
			sql.setNamedParameter("A_NUNOTA", nuNota);
			rs = sql.executeQuery();

			retorno = montaGridInfoTop(rs);

		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rs);
		}

		return retorno;
	}

	/**
	 * Builds PREFIXO_QUERY + grid + SUFIXO_QUERY. For example, "grid_agrupado" gives
	 * "queConferenciaLivroFiscal_grid_agrupado.sql". A null nomeGrade throws here, before any SQL
	 * is loaded.
	 */
	private static String gerarNomeQuery(String nomeGrade) {

		StringBuffer nomeQuery = new StringBuffer();

		// "segundo_grid_detalhado" is mapped to the detailed file,
		// queConferenciaLivroFiscal_grid_detalhado.sql, so both detailed grids run the same SQL.
		if (nomeGrade.equals(SEGUNDO_GRID_DETALHADO)) {
			nomeQuery.append(PREFIXO_QUERY).append(GRID_DETALHADO).append(SUFIXO_QUERY);
		} else {
			nomeQuery.append(PREFIXO_QUERY).append(nomeGrade).append(SUFIXO_QUERY);
		}

		return nomeQuery.toString();
	}

	private static void aplicaParametros(NativeSql sql, String tipoData, Timestamp dtIni, Timestamp dtFin,
			String tipoAgrup, String origem, String imposto, String entradaSaida, BigDecimal codCfop, String codTrib,
			String nuNota, String codEmpMatriz, BigDecimal codEmp, BigDecimal codProd, BigDecimal codTipOper,
			String chaveNfe, String chaveCte, BigDecimal ufOrigem, BigDecimal ufDestino, String digitado,
			BigDecimal vlrContabil, String empParc, String codModeloDoc, String agrupamento, String nomeGrade) {

		// A_AGRUP and P_AGRUP are bound only for the first detailed grid, because only that grid
		// gets the clause from montarQuery that refers to them. The second detailed grid runs the
		// same file without that filter.
		if (nomeGrade.equals(GRID_DETALHADO)) {
			sql.setNamedParameter("A_AGRUP", agrupamento);
			sql.setNamedParameter("P_AGRUP", tipoAgrup);

		}

		// Every other filter is bound for all grids, whether or not it is set. The period bounds
		// go to the dotted names P_PERIODO.INI and P_PERIODO.FIN.
		sql.setNamedParameter("P_TIPDATA", tipoData);
		sql.setNamedParameter("P_PERIODO.INI", dtIni);
		sql.setNamedParameter("P_PERIODO.FIN", dtFin);
		sql.setNamedParameter("P_ORIGEM", origem);
		sql.setNamedParameter("P_LCTSCOMIMPOSTO", imposto);
		sql.setNamedParameter("P_ENTSAI", entradaSaida);
		sql.setNamedParameter("P_CODCFO", codCfop);
		sql.setNamedParameter("P_CODTRIB", codTrib);
		sql.setNamedParameter("P_NUNOTA", nuNota);
		sql.setNamedParameter("P_CODEMPMATRIZ", codEmpMatriz);
		sql.setNamedParameter("P_CODEMP", codEmp);
		sql.setNamedParameter("P_CODPROD", codProd);
		sql.setNamedParameter("P_CODTIPOPER", codTipOper);
		sql.setNamedParameter("P_CHAVENFE", chaveNfe);
		sql.setNamedParameter("P_CHAVECTE", chaveCte);
		sql.setNamedParameter("P_UFORIGEM", ufOrigem);
		sql.setNamedParameter("P_UFDESTINO", ufDestino);
		sql.setNamedParameter("P_DIGITADO", digitado);
		sql.setNamedParameter("P_VLRCTB", vlrContabil);
		sql.setNamedParameter("P_EMPPARC", empParc);
		sql.setNamedParameter("P_CODMODDOC", codModeloDoc);
	}

	// LOGICA PARA MONTAR A QUERY ALTERANDO NA MÃO AS STRINGS A SEREM AGRUPADAS
	private static void montarQuery(NativeSql sql, String tipoAgrup, String nomeGrid) {

		if (nomeGrid.equals(GRID_AGRUPADO)) {
			switch (tipoAgrup) {
			case "O":
				// For origin grouping, AGRUP is the option label looked up from TDDOPC for
				// TGFLIV.ORIGEM, while A_AGRUP keeps the raw LIV.ORIGEM value.
				StringUtils.replaceString("/*CAMPOS*/",
						"(SELECT OPCAO FROM TDDOPC WHERE NUCAMPO = (SELECT NUCAMPO FROM TDDCAM WHERE NOMETAB = 'TGFLIV' AND NOMECAMPO = 'ORIGEM') AND VALOR = LIV.ORIGEM) AGRUP, \r\n"
								+ "LIV.ORIGEM A_AGRUP,",
						sql.getSqlBuf(), true);

				StringUtils.replaceString("/*AGRUPAMENTO*/", "GROUP BY LIV.ORIGEM\r\n" + "ORDER BY 2", sql.getSqlBuf(),
						true);

			case "C":
				// For CFOP grouping, the CFOP code cast to VARCHAR(4) serves as both the label and
				// the key.
				StringUtils.replaceString("/*CAMPOS*/",
						"CAST(LIV.CODCFO AS VARCHAR(4)) AGRUP,\r\n" + "CAST(LIV.CODCFO AS VARCHAR(4)) A_AGRUP,",
						sql.getSqlBuf(), true);

				StringUtils.replaceString("/*AGRUPAMENTO*/", "GROUP BY LIV.CODCFO", sql.getSqlBuf(), true);

				break;
			// "E" adds nothing inside the switch and relies on the ENTSAI replacements that follow
			// it.
			case "E":
				break;

			default:
				return;
			}

			StringUtils.replaceString("/*CAMPOS*/",
					"(SELECT OPCAO FROM TDDOPC WHERE NUCAMPO = (SELECT NUCAMPO FROM TDDCAM WHERE NOMETAB = 'TGFLIV' AND NOMECAMPO = 'ENTSAI') AND VALOR = LIV.ENTSAI) AGRUP,\r\n"
							+ "LIV.ENTSAI A_AGRUP,",
					sql.getSqlBuf(), true);

			StringUtils.replaceString("/*AGRUPAMENTO*/", "GROUP BY LIV.ENTSAI", sql.getSqlBuf(), true);

		} else if (nomeGrid.equals(GRID_DETALHADO)) {
			// Restricts the detailed rows to one group. It compares :A_AGRUP with the same
			// expression the grouped query outputs as A_AGRUP for the letter in :P_AGRUP. For
			// example, with P_AGRUP = 'C' and A_AGRUP = '5102', only rows with CAST(LIV.CODCFO AS
			// VARCHAR(4)) = '5102' remain.
			StringUtils.replaceString("/*Agrup*/", "  AND (CASE \r\n" + "WHEN :P_AGRUP = 'C' THEN CAST(LIV.CODCFO AS VARCHAR(4)) \r\n"
					+ "WHEN :P_AGRUP = 'E' THEN LIV.ENTSAI \r\n" + "WHEN :P_AGRUP = 'O' THEN LIV.ORIGEM\r\n"
					+ "END) = :A_AGRUP", sql.getSqlBuf(), true);

		}
	}

	// MONTA A GRADE DO GRID DE DADOS AGRUPADOS DE ACORDO COM A CONFIGURAÇÃO
	private static Collection<Object[]> montaGridAgrupado(ResultSet rs) throws Exception {
		// Each row becomes a 21-element array: label, key, record count and then the totals, in a
		// fixed order. Consumers read the values by index, so this order must stay aligned with
		// the grid definition.
		Collection<Object[]> retorno = new ArrayList<>();

		while (rs.next()) {
			retorno.add(
					new Object[] { rs.getString("AGRUP"), rs.getString("A_AGRUP"), rs.getBigDecimal("QTDREGISTROS"),
							rs.getBigDecimal("VLRCONTABIL"), rs.getBigDecimal("BASEICMS"), rs.getBigDecimal("VLRICMS"),
							rs.getBigDecimal("VLRICMSISENTAS"), rs.getBigDecimal("VLROUTRASICMS"),
							rs.getBigDecimal("BASEST"), rs.getBigDecimal("VLRICMSST"),
							rs.getBigDecimal("VLRICMSCOMPLEMENTAR"), rs.getBigDecimal("VLRDIFICMS"),
							rs.getBigDecimal("BASEIPI"), rs.getBigDecimal("VLRIPI"), rs.getBigDecimal("VLROUTRASIPI"),
							rs.getBigDecimal("VLRISENTASIPI"), rs.getBigDecimal("VLRICMSDIFALDEST"),
							rs.getBigDecimal("VLRICMSDIFALREM"), rs.getBigDecimal("VLRICMSFCP"),
							rs.getBigDecimal("VLRICMSFCPINT"), rs.getBigDecimal("VLRICMSSTFCP") });

		}

		return retorno;
	}

	// MONTA A GRADE DO GRID COM DADOS DETALHADOS DE ACORDO COM A CONFIGURAÇÃO
	private static Collection<Object[]> montaGridDetalhado(ResultSet rs) throws Exception {
		// The array order is positional and mirrors the detailed grid columns. Adding or moving a
		// column here shifts every later index for the consumer.
		Collection<Object[]> retorno = new ArrayList<>();

		while (rs.next()) {
			retorno.add(new Object[] { rs.getString("ORIGEM"), rs.getString("ENTSAI"), rs.getString("MODDOC"),
					rs.getBigDecimal("NUNOTA"), rs.getBigDecimal("SEQUENCIA"), rs.getBigDecimal("NUMNOTA"),
					rs.getString("SERIENOTA"), rs.getTimestamp("DHMOV"), rs.getTimestamp("DTDOC"),
					rs.getBigDecimal("VLRCTB"), rs.getString("DIGITADO"), rs.getBigDecimal("CFOP"),
					rs.getBigDecimal("CODPROD"), rs.getString("DESCRPROD"), rs.getBigDecimal("CODEMP"),
					rs.getString("EMPRAZAOSOCIAL"), rs.getBigDecimal("CODPARC"), rs.getString("NOMEPARC"),
					rs.getString("CODTRIB"), rs.getString("TIPICMS"), rs.getBigDecimal("BASEICMS"),
					rs.getBigDecimal("ALIQICMS"), rs.getBigDecimal("VLRICMS"), rs.getBigDecimal("ISENTASICMS"),
					rs.getString("CODANTECIPST"), rs.getBigDecimal("BASERETENCAO"), rs.getBigDecimal("ICMSRETENCAO"),
					rs.getBigDecimal("VLRICMSCOMPL"), rs.getBigDecimal("VLRICMSDIFALDEST"),
					rs.getBigDecimal("VLRICMSDIFALREM"), rs.getBigDecimal("VLRICMSFCP"),
					rs.getBigDecimal("VLRICMSFCPINT"), rs.getBigDecimal("OUTRASICMS"), rs.getBigDecimal("DIFICMS"),
					rs.getBigDecimal("VLRSTFCPINT"), rs.getBigDecimal("BASEICMSTARE"), rs.getString("TIPIPI"),
					rs.getBigDecimal("BASEIPI"), rs.getBigDecimal("ALIQIPI"), rs.getBigDecimal("VLRIPI"),
					rs.getBigDecimal("OUTRASIPI"), rs.getBigDecimal("ISENTASIPI"), rs.getBigDecimal("VLRICMSTARE"),
					rs.getBigDecimal("VLRTARE"), rs.getBigDecimal("BASERETENCAOSEMRED"), rs.getString("CHAVECTE"),
					rs.getString("CHAVECTEREF"), rs.getString("CHAVENFE"), rs.getBigDecimal("CODCIDFIMCTE"),
					rs.getBigDecimal("CODCIDINICTE"), rs.getBigDecimal("CODCONTATOENTREGA"), rs.getBigDecimal("CODCTACTB"),
					rs.getBigDecimal("CODEMPORIG"), rs.getBigDecimal("CODMODDOC"), rs.getTimestamp("DTENTSAIINFO"),
					rs.getTimestamp("DTFILT"), rs.getString("EMPPARC"), rs.getString("ESPDOC"),
					rs.getBigDecimal("GTOTECF"), rs.getBigDecimal("NUMLANC"), rs.getBigDecimal("NUMNOTA2"),
					rs.getString("OBSERVACAO"), rs.getString("UFDESTINO"), rs.getString("UFENTREGA"),
					rs.getString("UFORIGEM"), rs.getBigDecimal("VLRCTBTARE"), rs.getBigDecimal("CODTIPOPER"),
					rs.getTimestamp("DTCANC"), });

		}

		return retorno;
	}

	/**
	 * Reads every row of the info_top query into one array per row, in the fixed column order
	 * below.
	 */
	private static Collection<Object[]> montaGridInfoTop(ResultSet result) throws Exception {
		Collection<Object[]> retorno = new ArrayList<>();

		while (result.next()) {
			retorno.add(new Object[] { result.getBigDecimal("CODTIPOPER"), result.getString("DESCROPER"),
					result.getTimestamp("DHALTER"), result.getString("GRUPO"), result.getString("CLASSIFICMS"),
					result.getString("TEMICMS"), result.getString("SOMASUBST"), result.getString("CALCDIFICMS"),
					result.getString("CALCFCPINT"), result.getString("ATUALFIN"), result.getString("ATUALEST"),
					result.getString("ATUALLIVFIS"), result.getString("TIPIPI"), result.getString("TEMIPI"),
					result.getString("SOMARIPI"), result.getString("IPIEMBUT"), result.getString("TIPICMS"),
					result.getString("IPIINCICMS"), result.getBigDecimal("CODCFPS"), result.getString("GERAR1400SPED"),
					result.getString("VALTOTNOTAGERLIV"), result.getString("CAT1799SPCCO"),
					result.getString("SEMCREDIPIST"), result.getString("DESCONSLCDPR"),
					result.getBigDecimal("CODCTACTBEFD"), result.getString("NATOPERSPED"),
					result.getString("TIPMOVBEMSPED") });
		}

		return retorno;
	}

}
