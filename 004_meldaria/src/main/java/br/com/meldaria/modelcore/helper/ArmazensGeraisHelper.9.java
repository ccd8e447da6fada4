package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.springframework.jdbc.support.JdbcUtils;

public class ArmazensGeraisHelper {

	private static final String A_UMIDADE_PADRAO_QUEBRA_DE_MASSA_TEM_QUE_SER_MAIOR_0 = I18nServerSideBundle.getString(
			"msgUmidMaior",
			ArmazensGeraisHelper.class);

	/**
	 * Lists the contract's released notes (TIPMOV 3, operation type with ARMTIPAPU 5) oldest
	 * first, then appends one last object holding only TOTALQUEBRASTEC.
	 */
	public static JsonArray getMovimentacaoQuebraTecnica(final BigDecimal numContrato, final String tiposQuebra,
			final Boolean projetarQuebraTecnica, final Timestamp dataProjetada) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rset = null;
		JsonArray listTaskArray = new JsonArray();
		try {
			// criei uma conexão para acessar o banco ou para você não utilizar uma conexão já aberta.
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql("   CAB.NUMNOTA, ");
			sql.appendSql("   CAB.DTNEG, ");
			sql.appendSql("   ITE.QTDNEG  ");
			sql.appendSql(" FROM  ");
			sql.appendSql("   TGFCAB CAB, ");
			sql.appendSql("   TGFITE ITE  ");
			sql.appendSql(" WHERE ");
			sql.appendSql("   CAB.NUNOTA = ITE.NUNOTA ");
			sql.appendSql("   AND CAB.STATUSNOTA = 'L' ");
			sql.appendSql("   AND CAB.TIPMOV = '3' ");
			sql.appendSql(
					"   AND CAB.CODTIPOPER IN  (SELECT CODTIPOPER FROM TGFTOP WHERE ARMTIPAPU = '5' AND TIPMOV = '3' AND CODTIPOPER IS NOT NULL GROUP BY CODTIPOPER) ");
			sql.appendSql("   AND CAB.NUMCONTRATO = :NUMCONTRATO ");
			sql.appendSql(" ORDER BY CAB.DTNEG ");
			sql.setNamedParameter("NUMCONTRATO", numContrato);
			rset = sql.executeQuery();
			SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");
			while (rset.next()) {
				JsonObject listTask = new JsonObject();
				listTask.addProperty("NUMNOTA", rset.getString("NUMNOTA"));
				// DTNEG must be non-null, because SimpleDateFormat cannot format null.
				listTask.addProperty("DTNEG", formatador.format(rset.getDate("DTNEG")));
				listTask.addProperty("QTDNEG", rset.getString("QTDNEG"));
				listTaskArray.add(listTask);
			}
			String tipoQuebra = ArmazensGeraisHelper.getTipoQuebra(numContrato, jdbc);
			// Zero partner and company codes mean no filter on them, so only numContrato selects
			// the contract.
			JsonObject quebras = ArmazensGeraisHelper.getInfoFatContQuebraTec(numContrato, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE,
					tiposQuebra, projetarQuebraTecnica, dataProjetada);
			JsonArray listQuebras = quebras.getAsJsonArray("contrato");
			BigDecimal qtd = BigDecimalUtil.ZERO_VALUE;
			// With no break entries the total stays zero.
			if (!listQuebras.isJsonNull() && listQuebras.size() > 0) {
				// Only the first contract entry is read, and the field depends on the contract's
				// break type. Example: type B reads TOTALQUEBRATRANS, and an unrecognized type
				// falls back to TOTALQUEBRA.
				JsonObject ultQuebra = listQuebras.get(0).getAsJsonObject();
				if ("R".equals(tipoQuebra)) {
					qtd = ultQuebra.get("SALDO").getAsBigDecimal();
				} else if ("T".equals(tipoQuebra)) {
					qtd = ultQuebra.get("VALORQUEBRA").getAsBigDecimal();
				} else if ("B".equals(tipoQuebra)) {
					qtd = ultQuebra.get("TOTALQUEBRATRANS").getAsBigDecimal();
				} else {
					qtd = ultQuebra.get("TOTALQUEBRA").getAsBigDecimal();
				}
			}
			JsonObject total = new JsonObject();

			// The total is rounded to two decimal places.
			total.addProperty("TOTALQUEBRASTEC", BigDecimalUtil.getRounded(qtd, 2));

			listTaskArray.add(total);

		} finally {
			// Resources are released in the finally block, so the session is closed even when a
			// query or break calculation throws.
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);

		}
		return listTaskArray;
	}

	public static JsonObject getInfoFatContQuebraTec(final BigDecimal numContrato, final BigDecimal codParc,
			final BigDecimal codEmpr)
			throws Exception {
		// Defaults to no break-type filter, no batch processing and no projection.
		return ArmazensGeraisHelper.getInfoFatContQuebraTec(numContrato, codParc, codEmpr, false, Boolean.valueOf(false), null);
	}

	public static JsonObject getInfoFatContQuebraTec(final BigDecimal numContrato, final BigDecimal codParc,
			final BigDecimal codEmpr, final String tiposQuebra, final Boolean projetarQuebraTecnica, final Timestamp dataProjetada)
			throws Exception {
		return ArmazensGeraisHelper.getInfoFatContQuebraTec(numContrato, codParc, codEmpr, tiposQuebra, false, projetarQuebraTecnica, dataProjetada);
	}

	public static JsonObject getInfoFatContQuebraTec(final BigDecimal numContrato, final BigDecimal codParc, final BigDecimal codEmpr,
			final boolean isProcessamentoQuebras)
			throws Exception {
		return ArmazensGeraisHelper.getInfoFatContQuebraTec(numContrato, codParc, codEmpr, null, null, null, Boolean.valueOf(false),
				Boolean.valueOf(isProcessamentoQuebras), Boolean.valueOf(false), null);
	}

	public static JsonObject getInfoFatContQuebraTec(final BigDecimal numContrato, final BigDecimal codParc, final BigDecimal codEmpr,
			final String tiposQuebra, final boolean isProcessamentoQuebras, final Boolean projetarQuebraTecnica, final Timestamp dataProjetada)
			throws Exception {
		return ArmazensGeraisHelper.getInfoFatContQuebraTec(numContrato, codParc, codEmpr, null, null, tiposQuebra,
				Boolean.valueOf(false), Boolean.valueOf(isProcessamentoQuebras),
				projetarQuebraTecnica, dataProjetada);
	}

	public static JsonObject getInfoFatContQuebraTec(final BigDecimal numContrato, final BigDecimal codParc, final BigDecimal codEmpr,
			final boolean isProcessamentoQuebras, final Boolean projetarQuebraTecnica, final Timestamp dataProjetada)
			throws Exception {
		return ArmazensGeraisHelper.getInfoFatContQuebraTec(numContrato, codParc, codEmpr, null, null, null, Boolean.valueOf(false),
				Boolean.valueOf(isProcessamentoQuebras),
				projetarQuebraTecnica, dataProjetada);
	}

	public static JsonObject getInfoFatContQuebraTecProcessamento()
			throws Exception {
		// All-zero codes disable the contract, partner and company filters, so every contract
		// matching the batch conditions is returned.
		return ArmazensGeraisHelper.getInfoFatContQuebraTec(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, true);
	}

	public static JsonObject getInfoFatContQuebraTec(final BigDecimal numContrato, final BigDecimal codParc, final BigDecimal codEmpr,
			final Date dtInicio, final Date dtFinal, final String tiposQuebra, final Boolean isInibirQuebrasZeradas,
			final Boolean isProcessamentoQuebras)
			throws Exception {
		// A zero product skips the TCSPSC join, and a zero safra skips the CODSAF filter.
		return ArmazensGeraisHelper.getInfoFatContQuebraTec(numContrato, codParc, codEmpr, BigDecimal.ZERO, dtInicio, dtFinal, tiposQuebra,
				isInibirQuebrasZeradas, isProcessamentoQuebras, BigDecimal.ZERO, Boolean.valueOf(false), null, null);
	}

	public static JsonObject getInfoFatContQuebraTec(final BigDecimal numContrato, final BigDecimal codParc, final BigDecimal codEmpr,
			final Date dtInicio, final Date dtFinal, final String tiposQuebra, final Boolean isInibirQuebrasZeradas,
			final Boolean isProcessamentoQuebras, final Boolean projetarQuebraTecnica, final Timestamp dataProjetada)
			throws Exception {
		return ArmazensGeraisHelper.getInfoFatContQuebraTec(numContrato, codParc, codEmpr, BigDecimal.ZERO, dtInicio, dtFinal, tiposQuebra,
				isInibirQuebrasZeradas, isProcessamentoQuebras, BigDecimal.ZERO,
				projetarQuebraTecnica, dataProjetada, null);
	}

	public static JsonObject getInfoFatContQuebraTec(final BigDecimal numContrato, final BigDecimal codParc, final BigDecimal codEmpr,
			final BigDecimal codProd, final Date dtInicio, final Date dtFinal, final String tiposQuebra,
			final Boolean isInibirQuebrasZeradas, final Boolean isProcessamentoQuebras, final BigDecimal codSaf)
			throws Exception {
		return ArmazensGeraisHelper.getInfoFatContQuebraTec(numContrato, codParc, codEmpr, codProd, dtInicio, dtFinal, tiposQuebra,
				isInibirQuebrasZeradas, isProcessamentoQuebras, codSaf, Boolean.valueOf(false), null, null);
	}

	public static JsonObject getInfoFatContQuebraTec(final BigDecimal numContrato, final BigDecimal codParc, final BigDecimal codEmpr,
			final BigDecimal codProd, final Date dtInicio, final Date dtFinal, final String tiposQuebra,
			final Boolean isInibirQuebrasZeradas, final Boolean isProcessamentoQuebras, final BigDecimal codSaf, final String optionsListGrupo)
			throws Exception {
		return ArmazensGeraisHelper.getInfoFatContQuebraTec(numContrato, codParc, codEmpr, codProd, dtInicio, dtFinal, tiposQuebra,
				isInibirQuebrasZeradas, isProcessamentoQuebras, codSaf, Boolean.valueOf(false), null, optionsListGrupo);
	}

	public static JsonObject getInfoFatContQuebraTec(final BigDecimal numContrato, final BigDecimal codParc, final BigDecimal codEmpr,
			final BigDecimal codProd, final Date dtInicio, final Date dtFinal, final String tiposQuebra,
			final Boolean isInibirQuebrasZeradas, final Boolean isProcessamentoQuebras, final BigDecimal codSaf, final Boolean projetarQuebraTecnica, final Timestamp dataProjetada, final String optionsListGrupo)
			throws Exception {
		JdbcWrapper jdbc = null;
		JsonArray listTaskArray = new JsonArray();
		NativeSql sql1 = null;
		ResultSet rset = null;
		try {
			/*
			 * Criei uma conexão para acessar o banco e assim você não utiliza uma conexão já aberta.
			 */
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			sql1 = new NativeSql(jdbc);

			sql1.appendSql(" SELECT ");
			sql1.appendSql(" 	CON.NUMCONTRATO, ");
			sql1.appendSql(" 	NULLVALUE(CON.DTREFQUEBRA, CON.DTCONTRATO) AS DATEREF, ");
			sql1.appendSql(" 	CON.PERCOBRAAR, CON.QUEBRATEC, ");
			sql1.appendSql(" 	NULLVALUE(CON.DTTERMINO, dbdate()) AS DTTERMINO, ");
			sql1.appendSql(" 	CON.TIPQUEBRA, CON.PERDESC, CON.UMIDPADRA, CON.TIPISENCAO, CON.COBPROQUE, CON.PERDESC, CON.DIACARENC, CON.GRUPO ");
			sql1.appendSql(" FROM TCSCON CON ");
			// A code of zero or below means no product filter. A null codProd, numContrato,
			// codParc, codEmpr or codSaf throws on compareTo.
			if (BigDecimal.ZERO.compareTo(codProd) < 0) {
				sql1.appendSql("JOIN TCSPSC PSC ON CON.NUMCONTRATO = PSC.NUMCONTRATO ");
			}

			sql1.appendSql(" WHERE CON.NUMCONTRATO IS NOT NULL ");

			if (BigDecimal.ZERO.compareTo(numContrato) < 0) {
				sql1.appendSql(" AND CON.NUMCONTRATO =:NUMCONTRATO ");
				sql1.setNamedParameter("NUMCONTRATO", numContrato);
			}

			if (BigDecimal.ZERO.compareTo(codParc) < 0) {
				sql1.appendSql(" AND CON.CODPARC =:CODPARC ");
				sql1.setNamedParameter("CODPARC", codParc);
			}

			if (BigDecimal.ZERO.compareTo(codEmpr) < 0) {
				sql1.appendSql(" AND CON.CODEMP =:CODEMP ");
				sql1.setNamedParameter("CODEMP", codEmpr);
			}
			if (tiposQuebra != null && !tiposQuebra.isEmpty()) {
				sql1.appendSql(" AND CON.TIPQUEBRA IN ( " + bindInList(sql1, "TIPQUEBRA", tiposQuebra) + " ) ");
			}

			// Unlike the other codes, any non-zero safra is filtered, including negatives.
			if (BigDecimal.ZERO.compareTo(codSaf) != 0) {
				sql1.appendSql(" AND CON.CODSAF = :CODSAF ");
				sql1.setNamedParameter("CODSAF", codSaf);
			}

			if (optionsListGrupo != null && !optionsListGrupo.isEmpty()) {
				// The parenthesis opened here is closed in both branches below. Keep them
				// balanced, or the OR would escape the other AND filters.
				sql1.appendSql(" AND (CON.GRUPO IN ( " + bindInList(sql1, "GRUPO", optionsListGrupo) + " ) ");

				// The "${NULL}" token is also bound as a literal value by bindInList. Only this
				// contains check turns it into the IS NULL condition.
				if (optionsListGrupo.contains("${NULL}")) {
					sql1.appendSql(" OR CON.GRUPO IS NULL )");
				} else {
					sql1.appendSql(")");
				}
			}
			ArmazensGeraisHelper.validaCodigoProduto(codProd, sql1);
			// Restricts CON.CODEMP to the companies the logged user's certification rule allows.
			// No clause is added when the rule returns no WHERE.
			CentralCertificacaoUtils.FiltroCentral filtroCentral = CentralCertificacaoUtils
					.buildRegraCentral(((BigDecimal) JapeSessionContext.getProperty("usuario_logado")), "Empresa", "CON", "CODEMP");
			if (filtroCentral.getWhere() != null) {
				sql1.appendSql(" AND ").appendSql(filtroCentral.getWhere());
			}

			// Batch processing only takes contracts with TIPOARM A, SITCONT A and TIPQUEBRA T.
			if (isProcessamentoQuebras) {
				sql1.appendSql(" AND CON.TIPOARM  = 'A' ");
				sql1.appendSql(" AND CON.SITCONT = 'A' ");
				sql1.appendSql(" AND CON.TIPQUEBRA = 'T' ");

			}
			// Every selected column is grouped, which collapses the duplicate contract rows the
			// TCSPSC join produces when codProd is positive.
			sql1.appendSql(" GROUP BY ");
			sql1.appendSql(" 	CON.NUMCONTRATO, ");
			sql1.appendSql(" 	CON.PERCOBRAAR, ");
			sql1.appendSql(" 	CON.QUEBRATEC, ");
			sql1.appendSql(" 	CON.TIPQUEBRA, ");
			sql1.appendSql(" 	CON.PERDESC, ");
			sql1.appendSql(" 	CON.DTREFQUEBRA, ");
			sql1.appendSql(" 	CON.DTCONTRATO ,CON.DTTERMINO ,CON.UMIDPADRA, CON.TIPISENCAO, CON.COBPROQUE ,CON.PERDESC, CON.DIACARENC, CON.GRUPO ");
			sql1.appendSql(" ORDER BY ");
			sql1.appendSql(" 	CON.NUMCONTRATO ");

			/*
			 * Executo minha query.
			 */
			rset = sql1.executeQuery();
			SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");
			while (rset.next()) {

				String tipoQuebra = rset.getString("TIPQUEBRA");
				// Only contracts with a positive number produce rows. Break types other than T, B
				// and M add nothing.
				if (rset.getBigDecimal("NUMCONTRATO").compareTo(BigDecimal.ZERO) > 0) {

					if ("T".equals(tipoQuebra)) {
						listTaskArray.addAll(resultadoQuebraTecnica(
								rset, jdbc, formatador,
								isInibirQuebrasZeradas,
								projetarQuebraTecnica,
								dataProjetada));
					} else if ("B".equals(tipoQuebra)) {
						listTaskArray.addAll(resultadoQuebraTransbordo(rset.getBigDecimal("NUMCONTRATO"), jdbc, formatador, isInibirQuebrasZeradas));
					} else if ("M".equals(tipoQuebra)) {
						// A mass-break contract without a positive UMIDPADRA aborts the whole
						// listing with CORE_E07041, discarding rows already collected.
						if ((rset.getBigDecimal("UMIDPADRA") != null) && rset.getBigDecimal("UMIDPADRA").compareTo(BigDecimal.ZERO) > 0) {
							listTaskArray.addAll(resultadoQuebraMassa(
									rset.getBigDecimal("NUMCONTRATO"), jdbc,
									formatador, rset.getBigDecimal("UMIDPADRA"),
									isInibirQuebrasZeradas));
						} else {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07041",
									new Exception(A_UMIDADE_PADRAO_QUEBRA_DE_MASSA_TEM_QUE_SER_MAIOR_0));
						}
					}

				}
			}

		} finally {
			NativeSql.releaseResources(sql1);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
		JsonObject agent = new JsonObject();
		JsonObject list = new JsonObject();
		agent.addProperty("tipo", getTipoQuebra(numContrato, jdbc));

		list.add("contrato", listTaskArray);
		list.add("TIPOQUEBRA", agent);

		return list;

	}

	/**
	 * Splits a comma-separated list into bind parameters named P_<prefix>0, P_<prefix>1, … and
	 * returns their placeholders. Example: "'T', 'B'" gives ":P_TIPQUEBRA0, :P_TIPQUEBRA1", bound
	 * to T and B. A doubled quote inside quotes becomes one quote, so 'a''b' binds a'b.
	 */
	private static String bindInList(final NativeSql sql, final String prefix, final String list) {
		StringBuilder placeholders = new StringBuilder();
		int index = 0;
		int pos = 0;
		int len = list.length();
		while (pos < len) {
			while (pos < len && Character.isWhitespace(list.charAt(pos))) {
				pos++;
			}
			StringBuilder value = new StringBuilder();
			// For a quoted value, anything after the closing quote up to the next comma is
			// skipped.
			if (pos < len && list.charAt(pos) == '\'') {
				pos++;
				while (pos < len) {
					char c = list.charAt(pos++);
					if (c == '\'') {
						if (pos < len && list.charAt(pos) == '\'') {
							value.append('\'');
							pos++;
						} else {
							break;
						}
					} else {
						value.append(c);
					}
				}
				while (pos < len && list.charAt(pos) != ',') {
					pos++;
				}
			} else {
				while (pos < len && list.charAt(pos) != ',') {
					value.append(list.charAt(pos++));
				}
			}
			// Steps past the comma, so a trailing comma adds no empty parameter. A leading or
			// doubled comma does bind an empty string.
			pos++;
			String name = "P_" + prefix + index;
			if (index > 0) {
				placeholders.append(", ");
			}
			placeholders.append(':').append(name);
			// Quoted values are trimmed as well, so surrounding spaces inside the quotes are lost.
			sql.setNamedParameter(name, value.toString().trim());
			index++;
		}
		return placeholders.toString();
	}

}
