package br.com.meldaria.modelcore.helper;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.springframework.jdbc.support.JdbcUtils;

public class ArmazensGeraisHelper {
	/**
	 * These labels are resolved once when the class loads. Labels read inside the methods are
	 * resolved on every call.
	 */
	private static final String PERCENTUAL = I18nServerSideBundle.getString("msgPercentual", ArmazensGeraisHelper.class);
	private static final String FINAL_DO_CONTRATO = I18nServerSideBundle.getString("msgFinalContrato", ArmazensGeraisHelper.class);
	private static final String QUINZENAL = I18nServerSideBundle.getString("msgQuinzenal",ArmazensGeraisHelper.class);
	private static final String MENSAL = I18nServerSideBundle.getString("msgMensal",ArmazensGeraisHelper.class);
	public static BigDecimal totalTransferencia(BigDecimal nuTrans, JdbcWrapper jdbc) throws Exception {
		BigDecimal total = BigDecimalUtil.ZERO_VALUE;

		NativeSql sql1 = new NativeSql(jdbc);
		ResultSet rset = null;

		try {
			sql1.appendSql(" SELECT ");
			// Sums the quantity served on the variations of the history entry's outgoing note.
			// Each variation must also have a matching source item in TGFITE.
			sql1.appendSql(" 	SUM( VAR.QTDATENDIDA ) AS QUANT ");
			sql1.appendSql(" FROM ");
			sql1.appendSql(" 	TGAHTP HTP, ");
			sql1.appendSql(" 	TGFVAR VAR, ");
			sql1.appendSql(" 	TGFITE ITE ");
			sql1.appendSql(" WHERE ");
			sql1.appendSql(" 	VAR.NUNOTA = HTP.NUNOTASAI ");
			sql1.appendSql(" 	AND ITE.NUNOTA = VAR.NUNOTAORIG ");
			sql1.appendSql(" 	AND ITE.SEQUENCIA = VAR.SEQUENCIAORIG ");
			sql1.appendSql(" 	AND HTP.CODHIST =:CODHIST ");

			sql1.setNamedParameter("CODHIST", nuTrans);
			// Executa a Query

			rset = sql1.executeQuery();

			// SUM returns a single row, and it is null when nothing matches. That case yields
			// zero.
			while (rset.next()) {
				total = total.add((rset.getBigDecimal("QUANT") != null) ? rset.getBigDecimal("QUANT")
						: BigDecimalUtil.ZERO_VALUE);
			}
		} finally {
			// Fecho todos os objetos abertos
			NativeSql.releaseResources(sql1);
			JdbcUtils.closeResultSet(rset);
		}

		return total;
	}

	public static BigDecimal totalFaturados(BigDecimal nuContrato, JdbcWrapper jdbc, String tipFat) throws Exception {
		BigDecimal total = BigDecimalUtil.ZERO_VALUE;

		NativeSql sql1 = new NativeSql(jdbc);
		ResultSet rset = null;

		try {
			// Type "1" takes the lowest price in the table that the contract's TABPRECUMI points
			// to. Any other type takes the installment value of the latest TCSPRE reference before
			// today.
			if ("1".equals(tipFat)) {
				sql1.appendSql(" SELECT ");
				sql1.appendSql(" 	MIN( I.PRECO ) AS TOTAL ");
				sql1.appendSql(" FROM ");
				sql1.appendSql(" 	TGARDC I ");
				sql1.appendSql(" WHERE ");
				sql1.appendSql(" 	I.CODTDC IN( ");
				sql1.appendSql(" 		SELECT ");
				sql1.appendSql(" 			T.CODTDC ");
				sql1.appendSql(" 		FROM ");
				sql1.appendSql(" 			TGATDC T ");
				sql1.appendSql(" 		WHERE ");
				sql1.appendSql(" 			T.CODTDC =( ");
				sql1.appendSql(" 				SELECT ");
				sql1.appendSql(" 					C.TABPRECUMI ");
				sql1.appendSql(" 				FROM ");
				sql1.appendSql(" 					TCSCON C ");
				sql1.appendSql(" 				WHERE ");
				sql1.appendSql(" 					C.NUMCONTRATO = :NUMCONTRATO ");
				sql1.appendSql(" 			) ");
				sql1.appendSql(" 	) ");

				sql1.setNamedParameter("NUMCONTRATO", nuContrato);
			} else {
				sql1.appendSql(" SELECT ");
				sql1.appendSql(" 	P.VALOR  AS TOTAL ");
				sql1.appendSql(" FROM ");
				sql1.appendSql(" 	TCSPRE P ");
				sql1.appendSql(" WHERE ");
				sql1.appendSql(" 	NUMCONTRATO = :NUMCONTRATO ");
				sql1.appendSql(" 	AND REFERENCIA =( ");
				sql1.appendSql(" 		SELECT ");
				sql1.appendSql(" 			MAX( REFERENCIA ) ");
				sql1.appendSql(" 		FROM ");
				sql1.appendSql(" 			TCSPRE ");
				sql1.appendSql(" 		WHERE ");
				sql1.appendSql(" 			NUMCONTRATO = :NUMCONTRATO ");
				sql1.appendSql(" 			AND REFERENCIA < :REFERENCIA ");
				sql1.appendSql(" 	) ");

				sql1.setNamedParameter("NUMCONTRATO", nuContrato);
				sql1.setNamedParameter("REFERENCIA", convertDataTimeStamp(new Date(), true));
			}
			// Executa a Query

			rset = sql1.executeQuery();

			// MIN and the single-value subquery give at most one row here, and a null value counts
			// as zero. If several TCSPRE rows share the latest reference, their values are summed.
			while (rset.next()) {
				total = total.add((rset.getBigDecimal("TOTAL") != null) ? rset.getBigDecimal("TOTAL")
						: BigDecimalUtil.ZERO_VALUE);
			}
		} finally {
			// Fecho todos os objetos abertos
			NativeSql.releaseResources(sql1);
			JdbcUtils.closeResultSet(rset);
		}

		return total;
	}

	/**
	 * Método que retorna o total de descontos lançados na armazenagem
	 */
	public static BigDecimal totalDescArmazenagensFaturados(BigDecimal nuContrato, Date dtInicio, Date dtFinal,
			JdbcWrapper jdbc, String tipFat, String perCobra) throws Exception {
		// Passing null for codTra means the discounts are not filtered by CODTRA.
		return totalDescArmazenagensFaturados(nuContrato, dtInicio, dtFinal, jdbc, tipFat, perCobra, null);
	}

	/**
	 * Método que retorna o total de descontos lançados na armazenagem
	 */
	public static BigDecimal totalDescArmazenagensFaturados(BigDecimal nuContrato, Date dtInicio, Date dtFinal,
			JdbcWrapper jdbc, String tipFat, String perCobra, BigDecimal codTra) throws Exception {
		BigDecimal total = BigDecimalUtil.ZERO_VALUE;

		NativeSql sql1 = new NativeSql(jdbc);
		ResultSet rset = null;

		try {
			sql1.appendSql(" SELECT SUM(VLRDES) AS TOTAL ");
			sql1.appendSql(" FROM ");
			sql1.appendSql(" 	TGADES");
			sql1.appendSql(" WHERE ");
			sql1.appendSql(" 	NUMCONTRATO = :NUMCONTRATO");
			// DATAINICIO must match exactly in both period modes. Only the end date is relaxed for
			// 'F'.
			sql1.appendSql(" 	AND DATAINICIO = :DATAINICIO ");

			if (perCobra != null && perCobra.equals("F")) {
				// Quando o período de cobrança é 'Final', o desconto não precisa ter exatamente
				// a mesma data final
				sql1.appendSql(" 	AND DATAFINAL >= :DATAINICIO AND DATAFINAL <= :DATAFINAL ");
			} else {
				// Quando a cobrança não é 'Final':
				// o desconto (TGADES) não pode pertencer a outro período de cobrança (TGAAPC)
				sql1.appendSql(" 	AND DATAFINAL = :DATAFINAL ");
			}

			// A null or zero codTra adds no CODTRA filter. Otherwise the filter keeps discounts
			// for that CODTRA and also those without one. The same condition guards the parameter
			// binding below, so the two must change together.
			if (codTra != null && BigDecimal.ZERO.compareTo(codTra) != 0) {
				sql1.appendSql(" 	AND (CODTRA = :CODTRA OR CODTRA IS NULL)");
			}
			// LIKE is used, so a tipFat value containing wildcards matches several types.
			sql1.appendSql(" 	AND TIPO LIKE :TIPO ");

			sql1.setNamedParameter("NUMCONTRATO", nuContrato);
			sql1.setNamedParameter("DATAINICIO", convertDataTimeStamp(dtInicio, true));
			sql1.setNamedParameter("DATAFINAL", convertDataTimeStamp(dtFinal, true));
			sql1.setNamedParameter("TIPO", tipFat);
			if (codTra != null && BigDecimal.ZERO.compareTo(codTra) != 0) {
				sql1.setNamedParameter("CODTRA", codTra);
			}

			// Executa a Query

			rset = sql1.executeQuery();

			while (rset.next()) {
				total = total.add((rset.getBigDecimal("TOTAL") != null) ? rset.getBigDecimal("TOTAL")
						: BigDecimalUtil.ZERO_VALUE);
			}
		} finally {
			// Fecho todos os objetos abertos
			NativeSql.releaseResources(sql1);
			JdbcUtils.closeResultSet(rset);
		}

		return total;
	}

	/**
	 * Método que retorna a lista de contratos cadastrados no sistema na tela
	 * faturamento
	 */
	public static JsonArray addContratosArmazenagensFaturados(BigDecimal codParc, BigDecimal codEmp,
			BigDecimal nuContrato, JdbcWrapper jdbc, String tipFat, BigDecimal codSaf, Timestamp dataInicial,
			Timestamp dataFinal, String status, String optionsListGrupo) throws Exception, SQLException {

		// A codProd of zero is passed on, meaning no product was chosen.
		return addContratosArmazenagensFaturados(codParc, codEmp, nuContrato, BigDecimal.ZERO, jdbc, tipFat, codSaf, dataInicial, dataFinal, status, optionsListGrupo);
	}

	/**
	 * Método que retorna a lista de contratos cadastrados no sistema na tela
	 * faturamento
	 */
	public static JsonArray addContratosArmazenagensFaturados(BigDecimal codParc, BigDecimal codEmp,
			BigDecimal nuContrato, BigDecimal codProd, JdbcWrapper jdbc, String tipFat, BigDecimal codSaf, Timestamp dataInicial,
			Timestamp dataFinal, String status, String optionsListGrupo) throws Exception, SQLException {

		JsonArray listTaskArray = new JsonArray();
		NativeSql sql1 = new NativeSql(jdbc);
		ResultSet rset = null;

		try {

			sql1.appendSql(" SELECT ");
			sql1.appendSql(" 	APC.CONTRATO,");
			sql1.appendSql(" 	APC.CODPARC, ");
			sql1.appendSql(" 	APC.NOME, ");
			sql1.appendSql(" 	APC.TIPCOBR, ");
			sql1.appendSql(" 	APC.PERCOBRA, ");
			sql1.appendSql(" 	APC.DIACARENCEX, ");
			sql1.appendSql(" 	APC.DATAINICIO, ");
			sql1.appendSql(" 	APC.DATAFINAL, ");
			sql1.appendSql(" 	APC.PESOTOTAL, ");
			sql1.appendSql(" 	APC.TOTALSACAS, ");
			sql1.appendSql(" 	APC.VALORSERVICO, ");
			sql1.appendSql(" 	APC.TOTALRETENCAO, ");
			sql1.appendSql(" 	APC.STATUS, ");
			sql1.appendSql(" 	APC.TIPO, ");
			sql1.appendSql(" 	APC.CODFATCONT,");
			// CODTRA is null unless TIPCOBR is 'T'. Only those rows narrow the discount lookup by
			// CODTRA.
			sql1.appendSql(" 	CASE WHEN APC.TIPCOBR <> 'T' THEN null ELSE APC.VLRTRANSORIG END AS CODTRA,");
			sql1.appendSql(" 	APC.PERCOBRA,");
			sql1.appendSql(" 	APC.VLRFATURADO,");
			sql1.appendSql(" 	APC.VLRDESC,");
			sql1.appendSql(" 	APC.VLRTRANS,");
			sql1.appendSql(" 	APC.VLRLIQ,");
			sql1.appendSql(" 	APC.VLRLIQFAT,");
			sql1.appendSql(" 	APC.CODSERV,");
			sql1.appendSql(" 	PSC.CODPROD,PRO.DESCRPROD, ");
			sql1.appendSql(" 	CON.GRUPO ");
			sql1.appendSql(" FROM ");
			sql1.appendSql(" 	TGAAPC APC ");
			// A contract with several TCSPSC rows appears once per product.
			sql1.appendSql(" LEFT JOIN ");
			sql1.appendSql(" 	TCSPSC PSC ");
			sql1.appendSql(" ON ");
			sql1.appendSql(" 	APC.CONTRATO = PSC.NUMCONTRATO ");
			sql1.appendSql(" LEFT JOIN ");
			sql1.appendSql(" 	TGFPRO PRO ");
			sql1.appendSql(" ON ");
			sql1.appendSql(" 	PSC.CODPROD = PRO.CODPROD ");
			sql1.appendSql(" LEFT JOIN TCSCON CON ON APC.CONTRATO = CON.NUMCONTRATO");
			sql1.appendSql(" WHERE ");
			sql1.appendSql(" 	APC.CONTRATO IS NOT NULL AND ");
			sql1.appendSql(" 	APC.TIPO = :TIPO ");

			// A zero or negative filter value means no filter. These comparisons throw on null, so
			// callers must pass zero rather than null.
			if (BigDecimalUtil.ZERO_VALUE.compareTo(nuContrato) < 0) {
				sql1.appendSql(" AND APC.CONTRATO = :NUMCONTRATO ");
				sql1.setNamedParameter("NUMCONTRATO", nuContrato);
			}

			if (BigDecimalUtil.ZERO_VALUE.compareTo(codParc) < 0) {
				sql1.appendSql(" AND APC.CODPARC = :CODPARC ");
				sql1.setNamedParameter("CODPARC", codParc);
			}

			if (BigDecimalUtil.ZERO_VALUE.compareTo(codEmp) < 0) {
				sql1.appendSql(" AND APC.CODEMP = :CODEMP ");
				sql1.setNamedParameter("CODEMP", codEmp);
			}

			if (BigDecimalUtil.ZERO_VALUE.compareTo(codSaf) < 0) {
				sql1.appendSql(
						" AND EXISTS (SELECT 1 FROM TCSCON I WHERE I.NUMCONTRATO = APC.CONTRATO AND I.CODSAF = :CODSAF)");
				sql1.setNamedParameter("CODSAF", codSaf);
			}

			// Each group gets its own named parameter (GRUPO0, GRUPO1, ...), so the values are
			// bound rather than pasted into the SQL. A "${NULL}" entry is also bound as a value,
			// and it additionally adds the IS NULL branch.
			if (optionsListGrupo != null && !optionsListGrupo.isEmpty()) {
				List<String> grupos = parseListaGrupos(optionsListGrupo);
				StringBuilder marcadores = new StringBuilder();
				for (int i = 0; i < grupos.size(); i++) {
					if (i > 0) {
						marcadores.append(", ");
					}
					marcadores.append(":GRUPO").append(i);
				}
				// This opens a parenthesis that only the branch below closes. Both branches must
				// keep closing it, or the OR would escape the AND chain.
				sql1.appendSql(" AND (CON.GRUPO IN ( " + marcadores + " ) ");
				for (int i = 0; i < grupos.size(); i++) {
					sql1.setNamedParameter("GRUPO" + i, grupos.get(i));
				}
				if (optionsListGrupo.contains("${NULL}")) {
					sql1.appendSql(" OR CON.GRUPO IS NULL )");
				} else {
					sql1.appendSql(")");
				}
			}

			validaCodigoProduto(codProd, sql1);

			// ORDER BY must stay after every filter, including the one validaCodigoProduto may
			// append.
			sql1.appendSql(" ORDER BY ");
			sql1.appendSql(" 	APC.DATAINICIO ");

			sql1.setNamedParameter("TIPO", tipFat);

			rset = sql1.executeQuery();

			SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");

			while (rset.next()) {

				JsonObject listTask = new JsonObject();
				listTask.addProperty("CODFATCONT", rset.getBigDecimal("CODFATCONT"));
				listTask.addProperty("NUMCONTRATO", rset.getString("CONTRATO"));
				listTask.addProperty("CODPARC", rset.getString("CODPARC"));
				listTask.addProperty("NOME", rset.getString("NOME"));
				listTask.addProperty("CODPROD", rset.getString("CODPROD"));
				listTask.addProperty("DESCRPROD", rset.getString("DESCRPROD"));
				listTask.addProperty("TIPCOBR", getValorTipCobranca(rset.getString("TIPCOBR")));
				listTask.addProperty("DIACARENCEX", rset.getBigDecimal("DIACARENCEX"));
				listTask.addProperty("CODTRA", rset.getBigDecimal("CODTRA"));
				listTask.addProperty("GRUPO", rset.getString("GRUPO"));

				// Any PERCOBRA other than F or M, including null, is shown as quinzenal.
				if ("F".equals(rset.getString("PERCOBRA"))) {
					listTask.addProperty("PERCOBRA", FINAL_DO_CONTRATO);
				} else if ("M".equals(rset.getString("PERCOBRA"))) {
					listTask.addProperty("PERCOBRA", MENSAL);
				} else {
					listTask.addProperty("PERCOBRA", QUINZENAL);
				}

				BigDecimal valorServ = rset.getBigDecimal("VALORSERVICO") != null ? rset.getBigDecimal("VALORSERVICO")
						: BigDecimalUtil.ZERO_VALUE;
				BigDecimal valorDesconto = BigDecimal.ZERO;

				// With a final-of-contract period, the discount window ends at the contract's
				// DTTERMINO, or now if that is empty, instead of the row's DATAFINAL.
				if ("F".equals(rset.getString("PERCOBRA"))) {
					Timestamp dataFinalCont = NativeSql.getTimestamp("DTTERMINO", "TCSCON",
							"NUMCONTRATO = :NUMCONTRATO", rset.getString("CONTRATO"));
					if (null == dataFinalCont) {
						dataFinalCont = TimeUtils.getNow();
					}
					// The discount is recomputed from TGADES for every row, with one extra query
					// per row. APC.VLRDESC is selected but not used for it.
					valorDesconto = totalDescArmazenagensFaturados(rset.getBigDecimal("CONTRATO"),
							rset.getTimestamp("DATAINICIO"), dataFinalCont, jdbc, tipFat, rset.getString("PERCOBRA"),
							rset.getBigDecimal("CODTRA"));
				} else {
					valorDesconto = totalDescArmazenagensFaturados(rset.getBigDecimal("CONTRATO"),
							rset.getTimestamp("DATAINICIO"), rset.getTimestamp("DATAFINAL"), jdbc, tipFat,
							rset.getString("PERCOBRA"), rset.getBigDecimal("CODTRA"));
				}

				BigDecimal valorFatura = (rset.getBigDecimal("VLRFATURADO") != null) ? rset.getBigDecimal("VLRFATURADO")
						: BigDecimalUtil.ZERO_VALUE;

				BigDecimal valorTrans = rset.getBigDecimal("VLRTRANS") != null ? rset.getBigDecimal("VLRTRANS")
						: BigDecimalUtil.ZERO_VALUE;

				// Net value still to bill. Example: service 1000, billed 300, discount 50,
				// transfer 20 gives 630. It can go negative.
				BigDecimal valorLiq = valorServ.subtract(valorFatura).subtract(valorDesconto).subtract(valorTrans);
				BigDecimal valorLiqAFat = valorLiq;

				// The DATAINICIO and DATAFINAL columns must be non-null, since formatting null
				// throws.
				listTask.addProperty("DATAINICIO", formatador.format(rset.getTimestamp("DATAINICIO")));
				listTask.addProperty("DATAFINAL", formatador.format(rset.getTimestamp("DATAFINAL")));
				listTask.addProperty("CODSERV", rset.getBigDecimal("CODSERV"));
				listTask.addProperty("PESOTOTAL",
						BigDecimalUtil.getRounded(rset.getBigDecimal("PESOTOTAL") != null
								? rset.getBigDecimal("PESOTOTAL")
								: BigDecimalUtil.ZERO_VALUE, 2));
				listTask.addProperty("SACOSTOTAL",
						BigDecimalUtil.getRounded(rset.getBigDecimal("TOTALSACAS") != null
								? rset.getBigDecimal("TOTALSACAS")
								: BigDecimalUtil.ZERO_VALUE, 2));
				listTask.addProperty("TOTAL",
						BigDecimalUtil.getRounded(
								rset.getBigDecimal("VALORSERVICO") != null ? rset.getBigDecimal("VALORSERVICO")
										: BigDecimalUtil.ZERO_VALUE,
								2));
				listTask.addProperty("RETENCOES",
						BigDecimalUtil.getRounded(rset.getBigDecimal("TOTALRETENCAO") != null
								? rset.getBigDecimal("TOTALRETENCAO")
								: BigDecimalUtil.ZERO_VALUE, 2));
				listTask.addProperty("VLRFATURADO", BigDecimalUtil.getRounded(valorFatura, 2));
				listTask.addProperty("VLRDESC", BigDecimalUtil.getRounded(valorDesconto, 2));
				listTask.addProperty("VLRTRANS", BigDecimalUtil.getRounded(valorTrans, 2));
				listTask.addProperty("VLRLIQ", BigDecimalUtil.getRounded(valorLiq, 2));
				listTask.addProperty("VLRLIQFAT", BigDecimalUtil.getRounded(valorLiqAFat, 2));
				listTask.addProperty("TIPCOBR", getValorTipCobranca(rset.getString("TIPCOBR")));
				// The net value goes in as the first argument and the service value as the second.
				// Both are rounded to 2 places before comparison, so differences below a cent
				// count as equal.
				listTask.addProperty("STATUS",
						ArmazensGeraisHelper.getStatusTransferencia(BigDecimalUtil.getRounded(valorLiqAFat, 2),
								BigDecimalUtil.getRounded(valorServ, 2)));

				listTaskArray.add(listTask);
			}

		} finally {
			// Resources are released even when the query or a per-row discount lookup throws.
			NativeSql.releaseResources(sql1);
			JdbcUtils.closeResultSet(rset);
		}
		return listTaskArray;
	}

	/**
	 * Splits the group list on commas outside single quotes. Inside quotes a doubled quote becomes
	 * one literal quote, and whitespace outside quotes is dropped. Example: "'A', 'B''C',X" gives
	 * [A, B'C, X]. A trailing comma adds an empty entry.
	 */
	private static List<String> parseListaGrupos(String lista) {
		List<String> valores = new ArrayList<String>();
		StringBuilder atual = new StringBuilder();
		boolean emAspas = false;
		for (int i = 0; i < lista.length(); i++) {
			char c = lista.charAt(i);
			if (c == '\'') {
				// Only a quote that is already inside quotes and followed by another quote is an
				// escape. Any other quote opens or closes a quoted part.
				if (emAspas && i + 1 < lista.length() && lista.charAt(i + 1) == '\'') {
					atual.append('\'');
					i++;
				} else {
					emAspas = !emAspas;
				}
			} else if (c == ',' && !emAspas) {
				valores.add(atual.toString());
				atual.setLength(0);
			} else if (emAspas || !Character.isWhitespace(c)) {
				atual.append(c);
			}
		}
		// The last value has no comma after it, so it is added here. The result always has at
		// least one entry.
		valores.add(atual.toString());
		return valores;
	}

	/**
	 * Método que define o status
	 */
	public static String getStatusTransferencia(BigDecimal tipoCobr, BigDecimal vlrTotal) {
		// Equality is tested first, so a row whose service value and net value are both zero is
		// "Aberto", not "Fechado". Example: service 100 with net 100 is Aberto, net 0 is Fechado,
		// net 40 or -10 is Parcial.
		if (vlrTotal.compareTo(tipoCobr) == 0) {// aberto
			return "Aberto";
		} else if (BigDecimalUtil.ZERO_VALUE.compareTo(tipoCobr) == 0) {// fechado
			return "Fechado";
		} else if (vlrTotal.compareTo(tipoCobr) != 0) {// parcial
			return "Parcial";
		}

		return "";
	}

	/**
	 * Método que nomeia o tipo de cobrança
	 */
	public static String getValorTipCobranca(String tipoCobr) {
		if ("P".equals(tipoCobr)) {// percentual
			return PERCENTUAL;
		} else if ("V".equals(tipoCobr)) {// fixo
			return "Valor";
		} else if ("E".equals(tipoCobr)) {// sobre entrada
			return  I18nServerSideBundle.getString("msgSobreEntrada", ArmazensGeraisHelper.class);
		} else if ("S".equals(tipoCobr)) {// sobre saldo
			return  I18nServerSideBundle.getString("msgSobreSaldo", ArmazensGeraisHelper.class);
		}
		// Any other code, including null, is labelled as transfer of ownership. "Valor" is
		// returned as a literal and is not translated.
		return  I18nServerSideBundle.getString("msgTransfPropriedade", ArmazensGeraisHelper.class);
	}
}
