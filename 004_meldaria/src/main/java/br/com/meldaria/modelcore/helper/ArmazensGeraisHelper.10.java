package br.com.meldaria.modelcore.helper;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.springframework.jdbc.support.JdbcUtils;

public class ArmazensGeraisHelper {

	/**
	 * This method returns at most one JSON entry for the contract, with the mass break computed
	 * from moisture-weighted entries and exits.
	 */
	public static JsonArray resultadoQuebraMassa(BigDecimal numContrato, JdbcWrapper jdbc,
			SimpleDateFormat formatador, BigDecimal umidPad, Boolean isInibirQuebrasZeradas)
			throws Exception, SQLException {
		NativeSql sql = null;
		JsonArray listTaskArray = new JsonArray();
		ResultSet rset = null;
		ResultSet rset3 = null;
		ResultSet rset4 = null;
		boolean armControlaEstTerc = MGECoreParameter.getParameterAsBoolean("mgearmazem.controla.estoque.terceiro");

		try {
			// VERIFICANDO O ÚLTIMO FATURAMENTO DA NOTA
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql(" MAX(CAB.DTNEG) as DATAS");
			sql.appendSql(" FROM ");
			sql.appendSql(" TGFCAB CAB, ");
			sql.appendSql(" TGFTOP TOO ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" CAB.CODTIPOPER = TOO.CODTIPOPER ");
			sql.appendSql(" AND CAB.DHTIPOPER = TOO.DHALTER ");
			sql.appendSql(" AND CAB.NUMCONTRATO = :NUMCONTRATO ");
			sql.appendSql(" AND CAB.TIPMOV = '3' ");
			sql.appendSql(" AND TOO.ARMTIPAPU = '5'  ");
			sql.setNamedParameter("NUMCONTRATO", numContrato);
			Date ultiFatu = null;
			// MAX without GROUP BY always returns one row. DATAS is null when the contract has no
			// billing note.
			rset4 = sql.executeQuery();
			if (rset4.next()) {
				ultiFatu = rset4.getDate("DATAS");
			}
			// FIM VERIFICANDO O ÚLTIMO FATURAMENTO DA NOTA

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT SUM(X.ENTRADAS) AS ENTRADAS,");
			sql.appendSql("       SUM(X.SAIDAS) AS SAIDAS,");
			sql.appendSql("       SUM(X.TOTALE) AS TOTALENT,");
			sql.appendSql("       SUM(X.TOTALS) AS TOTALSAI ");
			sql.appendSql("FROM");
			sql.appendSql("  (SELECT");
			sql.appendSql("     CASE");
			// The inner query groups by TIPMOV, so each inner row fills only one of ENTRADAS or
			// SAIDAS. The outer SUMs then merge them into a single row.
			sql.appendSql("         WHEN CAB.TIPMOV IN('1','N') THEN SUM(ITE.QTDNEG) ELSE 0 END AS ENTRADAS,");
			sql.appendSql("     CASE");
			sql.appendSql("         WHEN CAB.TIPMOV IN('3') THEN SUM(ITE.QTDNEG) ELSE 0 END AS SAIDAS,");

			sql.appendSql("     CASE");
			sql.appendSql("         WHEN CAB.TIPMOV IN('1','N') THEN SUM(ITE.QTDNEG *(CASE");
			// Each moisture reading is capped at :UMIDPAD before weighting. Example with UMIDPAD
			// 14: 10000 at 12 plus 20000 at 16 gives TOTALE 120000 + 280000 = 400000.
			sql.appendSql("                 WHEN CLR.RESULTADO <= :UMIDPAD THEN CLR.RESULTADO");
			sql.appendSql("                 ELSE :UMIDPAD END))");
			sql.appendSql("         ELSE 0 END AS TOTALE,");

			sql.appendSql("     CASE");
			sql.appendSql("         WHEN CAB.TIPMOV IN('3') THEN SUM(ITE.QTDNEG *(CASE");
			sql.appendSql("                 WHEN CLR.RESULTADO <= :UMIDPAD THEN CLR.RESULTADO");
			sql.appendSql("                 ELSE :UMIDPAD END))");
			sql.appendSql("         ELSE 0 END AS TOTALS");

			sql.appendSql("   FROM TGFCAB CAB");
			sql.appendSql("   LEFT JOIN TGFITE ITE ON (CAB.NUNOTA = ITE.NUNOTA)");
			sql.appendSql("   LEFT JOIN TCSCON CON ON (CAB.NUMCONTRATO = CON.NUMCONTRATO)");
			sql.appendSql("   LEFT JOIN TGACLL CLL ON (CAB.NUNOTA = CLL.NUNOTA)");
			sql.appendSql("   LEFT JOIN TGACLR CLR ON (CLR.NUCLL = CLL.NUCLL AND CLR.CODCLC = CON.CODCLC)");
			sql.appendSql("   INNER JOIN TGFTOP TIO ON (CAB.CODTIPOPER = TIO.CODTIPOPER");
			sql.appendSql("        AND CAB.DHTIPOPER = TIO.DHALTER");

			// Both branches must end with ")" because they close the ON clause opened for TGFTOP.
			// The parameter only widens the filter to ATUSALDOCONT.
			if (armControlaEstTerc) {
				sql.appendSql("        AND (TIO.ATUALEST IN('E','B') OR TIO.ATUSALDOCONT IN('E','B')))");
			} else {
				sql.appendSql("        AND TIO.ATUALEST IN('E','B'))");
			}

			sql.appendSql("   WHERE CAB.NUMCONTRATO = :NUMCONTRATO");
			sql.appendSql("     AND CAB.TIPMOV IN('1','N','3')");
			sql.appendSql("     AND ((CLR.CODCLC IS NOT NULL)");
			sql.appendSql("          OR ((CAB.TIPMOV = '1'");

			// The closing parentheses here and in the TIPMOV '3' branch balance the OR groups that
			// the WHERE clause opens.
			if (armControlaEstTerc) {
				sql.appendSql("               AND (TIO.ATUALEST = 'E' OR TIO.ATUSALDOCONT = 'E'))");
			} else {
				sql.appendSql("               AND TIO.ATUALEST = 'E')");
			}

			// An unclassified note has a null CLR.RESULTADO. In the CASE above, "NULL <= :UMIDPAD"
			// is not true, so the ELSE branch applies and its whole quantity counts at the full
			// :UMIDPAD.
			sql.appendSql("              AND CLR.RESULTADO IS NULL)");
			sql.appendSql("          OR ((CAB.TIPMOV = '3'");

			if (armControlaEstTerc) {
				sql.appendSql("               AND (TIO.ATUALEST = 'B' OR TIO.ATUSALDOCONT = 'B'))");
			} else {
				sql.appendSql("               AND TIO.ATUALEST = 'B')");
			}

			sql.appendSql("              AND CLR.RESULTADO IS NULL))");
			sql.appendSql("   GROUP BY CAB.TIPMOV) X");
			sql.setNamedParameter("NUMCONTRATO", numContrato);
			sql.setNamedParameter("UMIDPAD", umidPad);
			rset = sql.executeQuery();
			BigDecimal mediaEntradas = BigDecimalUtil.ZERO_VALUE;
			BigDecimal mediaSaidas = BigDecimalUtil.ZERO_VALUE;
			if (rset.next()) {

				if (rset.getBigDecimal("TOTALENT") != null
						&& rset.getBigDecimal("TOTALENT").compareTo(BigDecimalUtil.ZERO_VALUE) > 0
						&& rset.getBigDecimal("ENTRADAS") != null) {
					// This is the quantity-weighted average moisture. In the example, 400000 /
					// 30000 = 13.33. When there are no entries, or the total is not positive, it
					// stays zero.
					mediaEntradas = rset.getBigDecimal("TOTALENT").divide(rset.getBigDecimal("ENTRADAS"),
							BigDecimalUtil.MATH_CTX);
				}

				if (rset.getBigDecimal("TOTALSAI") != null
						&& rset.getBigDecimal("TOTALSAI").compareTo(BigDecimalUtil.ZERO_VALUE) > 0
						&& rset.getBigDecimal("SAIDAS") != null) {
					mediaSaidas = rset.getBigDecimal("TOTALSAI").divide(rset.getBigDecimal("SAIDAS"),
							BigDecimalUtil.MATH_CTX);
				}

			}

			// retorna as informações que iremos utilizar para a montagem do objeto JSON
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql(" 	CON.NUMCONTRATO, ");
			sql.appendSql(" 	CON.CODPARC, ");
			sql.appendSql(" 	CON.TIPQUEBRA, ");
			sql.appendSql(" 	CON.PERDESC, ");
			sql.appendSql(" 	CON.DTCONTRATO, ");
			sql.appendSql(" 	CON.DTTERMINO, ");
			sql.appendSql(" 	CON.GRUPO, ");
			sql.appendSql(" 	(SELECT NOMEPARC FROM TGFPAR WHERE CODPARC = CON.CODPARC) AS NOME, ");
			sql.appendSql(" 	PSC.CODPROD, ");
			sql.appendSql(" 	PRO.DESCRPROD ");
			sql.appendSql(" FROM ");
			sql.appendSql(" 	TCSCON CON ");
			sql.appendSql(" INNER JOIN TCSPSC PSC ON CON.NUMCONTRATO = PSC.NUMCONTRATO ");
			sql.appendSql(" INNER JOIN TGFPRO PRO ON PSC.CODPROD = PRO.CODPROD ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" 	CON.NUMCONTRATO = :NUMCONTRATO ");

			sql.setNamedParameter("NUMCONTRATO", numContrato);

			rset3 = sql.executeQuery();
			// mediaPonderada = (mediaEntradas - mediaSaidas) / (CEM_VALUE - mediaSaidas) *
			// CEM_VALUE. If mediaSaidas equals CEM_VALUE, the divisor is zero and
			// BigDecimal.divide throws ArithmeticException.
			BigDecimal mediaPonderada = mediaEntradas.subtract(mediaSaidas)
					.divide(BigDecimalUtil.CEM_VALUE.subtract(mediaSaidas), BigDecimalUtil.MATH_CTX)
					.multiply(BigDecimalUtil.CEM_VALUE);
			// Only the first contract/product row is used. A contract without a TCSPSC or TGFPRO
			// match returns an empty array.
			if (rset3.next()) {
				JsonObject listTask = new JsonObject();
				// A contract with no DTTERMINO is treated as ending today.
				listTask = popularJsonQuebras(rset3.getDate("DTTERMINO") == null ? new Date() : rset3.getDate("DTTERMINO"),
						rset3.getDate("DTCONTRATO"), formatador, rset3);

				// Once any billing note exists (TIPMOV '3' with ARMTIPAPU '5'), every figure is
				// reported as zero. With isInibirQuebrasZeradas, the contract is then left out
				// entirely.
				listTask.addProperty("UNIMEDENTRA",
						BigDecimalUtil.getRounded(ultiFatu == null ? mediaEntradas : BigDecimalUtil.ZERO_VALUE, 2));
				listTask.addProperty("UNIMEDSAIDA",
						BigDecimalUtil.getRounded(ultiFatu == null ? mediaSaidas : BigDecimalUtil.ZERO_VALUE, 2));
				listTask.addProperty("MEDIAPONDER",
						BigDecimalUtil.getRounded(ultiFatu == null ? mediaPonderada : BigDecimalUtil.ZERO_VALUE, 2));
				// This reads rset after rset3 was opened. That works because rset stays open until
				// the finally block. The outer SUM has no GROUP BY, so rset always has exactly one
				// row, with null columns when nothing matched.
				BigDecimal totalQuebra = BigDecimalUtil.getRounded(ultiFatu == null
						? getTruncarValores(
								(rset.getBigDecimal("ENTRADAS") != null ? rset.getBigDecimal("ENTRADAS")
										: BigDecimalUtil.ZERO_VALUE).multiply(mediaPonderada, BigDecimalUtil.MATH_CTX)
										.divide(BigDecimalUtil.CEM_VALUE),
								0)
						: BigDecimalUtil.ZERO_VALUE, 2);

				listTask.addProperty("TOTALQUEBRA", totalQuebra);

				listTask.addProperty("GRUPO", rset3.getString("GRUPO"));
				// The empty branch drops zero-break entries only when inhibition is requested. A
				// null Boolean here throws NullPointerException on unboxing.
				if (isInibirQuebrasZeradas && totalQuebra.compareTo(BigDecimalUtil.ZERO_VALUE) == 0) {
				} else {
					listTaskArray.add(listTask);
				}
			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
			JdbcUtils.closeResultSet(rset3);
			JdbcUtils.closeResultSet(rset4);
		}
		return listTaskArray;
	}

	public static JsonArray resultadoQuebraTransbordo(BigDecimal numContrato, JdbcWrapper jdbc,
			SimpleDateFormat formatador, Boolean isInibirQuebrasZeradas)
			throws Exception, SQLException {
		NativeSql sql = null;
		ResultSet rset1 = null;
		JsonArray listTaskArray = new JsonArray();

		// Resgatando o parâmetro
		// mgearmazem.controla.estoque.terceiro
		boolean armControlaEstTerc = MGECoreParameter.getParameterAsBoolean("mgearmazem.controla.estoque.terceiro");

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql(" 	CON.NUMCONTRATO, ");
			sql.appendSql(" 	CON.DTCONTRATO, ");
			sql.appendSql(" 	CON.DTTERMINO, ");
			sql.appendSql(" 	( ");
			sql.appendSql(" 		SELECT ");
			sql.appendSql(" 			NOMEPARC ");
			sql.appendSql(" 		FROM ");
			sql.appendSql(" 			TGFPAR ");
			sql.appendSql(" 		WHERE ");
			sql.appendSql(" 			CODPARC = CAB.CODPARC ");
			sql.appendSql(" 	) AS NOME, ");
			sql.appendSql(" 	CAB.CODPARC, ");
			sql.appendSql(" 	CON.TIPQUEBRA, ");
			sql.appendSql(" 	CON.PERDESC, ");
			sql.appendSql(
					" 	SUM(CASE WHEN (CAB.TIPMOV in ('N', '1')) THEN ITE.QTDNEG ELSE 0 END) AS ENTRADAS, ");
			sql.appendSql(" 	SUM(CASE WHEN (CAB.TIPMOV in ('3')) THEN ITE.QTDNEG ELSE 0 END) AS QUEBFAT, ");
			sql.appendSql(" 	CON.VALQUEBTRANS, ");
			sql.appendSql(" 	ITE.CODPROD, ");
			sql.appendSql(" 	PRO.DESCRPROD, ");
			sql.appendSql(" 	CON.GRUPO ");
			sql.appendSql(" FROM ");
			sql.appendSql(" 	TGFCAB CAB ");
			sql.appendSql(" 	INNER JOIN TGFITE ITE ON ITE.NUNOTA = CAB.NUNOTA ");
			sql.appendSql(" 	INNER JOIN TCSCON CON ON CON.NUMCONTRATO = CAB.NUMCONTRATO ");
			sql.appendSql(
					" 	INNER JOIN TGFTOP TIO ON CAB.CODTIPOPER = TIO.CODTIPOPER AND CAB.DHTIPOPER = TIO.DHALTER ");
			sql.appendSql(" 	INNER JOIN TGFPRO PRO ON ITE.CODPROD = PRO.CODPROD ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" 	CAB.NUMCONTRATO = :NUMCONTRATO ");
			sql.appendSql(
					" 	AND ((CAB.TIPMOV in ('N', '1') AND (TIO.ATUALEST IN ('E') OR TIO.ATUSALDOCONT IN ('E'))) OR (CAB.TIPMOV = '3' AND TIO.ARMTIPAPU = '5')) ");
			// This filter is ANDed with the one above. Without the parameter, the stricter
			// ATUALEST-only condition is the one that decides.
			if (armControlaEstTerc) {
				sql.appendSql(
						" 	AND ((CAB.TIPMOV in ('N', '1') AND (TIO.ATUALEST IN ('E') OR TIO.ATUSALDOCONT IN ('E'))) OR (CAB.TIPMOV = '3' AND TIO.ARMTIPAPU = '5')) ");
			} else {
				sql.appendSql(
						" 	AND ((CAB.TIPMOV in ('N', '1') AND TIO.ATUALEST IN ('E')) OR (CAB.TIPMOV = '3' AND TIO.ARMTIPAPU = '5')) ");
			}
			sql.appendSql(" GROUP BY ");
			sql.appendSql(" 	CON.NUMCONTRATO, ");
			sql.appendSql(" 	CON.DTCONTRATO, ");
			sql.appendSql(" 	CON.DTTERMINO, ");
			sql.appendSql(" 	CAB.CODPARC, ");
			sql.appendSql(" 	CON.TIPQUEBRA, ");
			sql.appendSql(" 	CON.PERDESC, ");
			sql.appendSql(" 	CON.VALQUEBTRANS, ");
			sql.appendSql(" 	ITE.CODPROD, ");
			sql.appendSql(" 	PRO.DESCRPROD, ");
			sql.appendSql(" 	CON.GRUPO ");
			sql.setNamedParameter("NUMCONTRATO", numContrato);

			rset1 = sql.executeQuery();
			listTaskArray = popularResponseFaturamentoQuebraTransbordo(formatador, rset1, isInibirQuebrasZeradas);
		}

		finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset1);
		}
		return listTaskArray;
	}

	/**
	 * The caller owns the returned ResultSet and must close it. rsContratos must already be
	 * positioned on a row that has DATEREF, DTTERMINO and NUMCONTRATO.
	 */
	public static ResultSet resulSetQuebraTecnica(ResultSet rsContratos, JdbcWrapper jdbc,
			SimpleDateFormat formatador) throws Exception {
		// Resgatando o parâmetro
		// mgearmazem.controla.estoque.terceiro
		boolean armControlaEstTerc = MGECoreParameter.getParameterAsBoolean("mgearmazem.controla.estoque.terceiro");

		NativeSql sql = new NativeSql(jdbc);

		sql.appendSql(" SELECT ");
		sql.appendSql(" 	CON.NUMCONTRATO, ");
		sql.appendSql(" 	CON.CODPARC, ");
		sql.appendSql(" 	( ");
		sql.appendSql(" 		SELECT ");
		sql.appendSql(" 			NOMEPARC ");
		sql.appendSql(" 		FROM ");
		sql.appendSql(" 			TGFPAR ");
		sql.appendSql(" 		WHERE ");
		sql.appendSql(" 			CODPARC = CON.CODPARC ");
		sql.appendSql(" 	) AS NOME, ");
		sql.appendSql(" 	CON.PERDESC, ");
		sql.appendSql(" 	CON.QUEBRATEC, ");
		sql.appendSql(" 	CON.DIACARENC, ");
		sql.appendSql(" 	CON.FORMFATEXPREC, ");
		sql.appendSql(" 	TIO.ATUALEST, ");
		sql.appendSql(" 	CON.UMIDPADRA, ");
		sql.appendSql(" 	CON.TIPQUEBRA, ");
		sql.appendSql(" 	CON.COBPROQUE, ");
		sql.appendSql(" 	CAB.DTMOV, ");
		sql.appendSql(" 	CON.PERDESC, CON.TIPISENCAO,");
		sql.appendSql(" 	TIO.ARMTIPAPU,");
		sql.appendSql(" 	ITE.QTDNEG AS PESOTOTAL, ITE.CODPROD, PRO.DESCRPROD ");
		sql.appendSql(" FROM ");
		sql.appendSql(" 	TGFCAB CAB ");
		sql.appendSql(" 	INNER JOIN TGFITE ITE ON CAB.NUNOTA = ITE.NUNOTA ");
		sql.appendSql(
				" 	INNER JOIN TGFTOP TIO ON CAB.CODTIPOPER = TIO.CODTIPOPER AND CAB.DHTIPOPER = TIO.DHALTER ");
		sql.appendSql(" 	INNER JOIN TCSCON CON ON CON.NUMCONTRATO = CAB.NUMCONTRATO ");
		sql.appendSql(" 	INNER JOIN TGFPRO PRO ON ITE.CODPROD = PRO.CODPROD ");
		sql.appendSql(" WHERE ");
		sql.appendSql(" 	CAB.STATUSNOTA = 'L' ");
		sql.appendSql(" 	AND CAB.DTMOV >= :DATE1 AND CAB.DTMOV <= :DATE2 ");
		sql.appendSql(" 	AND CON.NUMCONTRATO = :NUMCONTRATO ");
		sql.appendSql(
				" 	AND CAB.CODTIPOPER IN (SELECT CODTIPOPER FROM TGFTOP WHERE ARMTIPAPU <> '3' OR ARMTIPAPU IS NULL) ");
		if (armControlaEstTerc) {
			sql.appendSql(" 	AND (TIO.ATUALEST IN('E','B') OR TIO.ATUSALDOCONT IN('E','B')) ");
		} else {
			sql.appendSql(" 	AND TIO.ATUALEST IN('E','B') ");
		}
		sql.appendSql(" 	AND CAB.TIPMOV IN ('N', '1', '2', '3') ");
		sql.appendSql(" GROUP BY ");
		sql.appendSql(" 	CON.NUMCONTRATO, ");
		sql.appendSql(" 	CON.CODPARC, ");
		sql.appendSql(" 	CON.PERDESC, ");
		sql.appendSql(" 	CON.DIACARENC, ");
		sql.appendSql(" 	CON.FORMFATEXPREC, ");
		sql.appendSql(" 	TIO.ATUALEST, ");
		sql.appendSql(" 	CON.QUEBRATEC, ");
		sql.appendSql(" 	CON.UMIDPADRA, ");
		sql.appendSql(" 	CON.TIPQUEBRA, ");
		sql.appendSql(" 	CON.COBPROQUE, ");
		sql.appendSql(" 	CAB.DTMOV, ");
		sql.appendSql(" 	CON.PERDESC, ");
		sql.appendSql(" 	CON.TIPISENCAO, ");
		// ITE.QTDNEG is grouped, not summed. Two items with the same quantity, date, product and
		// operation attributes collapse into one row, so that weight is counted only once.
		sql.appendSql(" 	ITE.QTDNEG, ");
		sql.appendSql(" 	TIO.ARMTIPAPU, ");
		sql.appendSql(" 	ITE.CODPROD, PRO.DESCRPROD ");

		// Rows come oldest first by DTMOV.
		sql.appendSql(" ORDER BY CAB.DTMOV ");

		sql.setNamedParameter("DATE1", convertDataTimeStamp(rsContratos.getDate("DATEREF"), true));
		sql.setNamedParameter("DATE2", convertDataTimeStamp(rsContratos.getDate("DTTERMINO"), false));
		sql.setNamedParameter("NUMCONTRATO", rsContratos.getBigDecimal("NUMCONTRATO"));
		return sql.executeQuery();
	}

	public static JsonArray resultadoQuebraTecnica(ResultSet rsContratos, JdbcWrapper jdbc,
			SimpleDateFormat formatador, Boolean isInibirQuebrasZeradas) throws Exception, SQLException {
		// This overload calls the full version with no projection and a null projected date.
		return resultadoQuebraTecnica(rsContratos, jdbc, formatador, isInibirQuebrasZeradas, false, null);
	}

	public static JsonArray resultadoQuebraTecnica(ResultSet rsContratos, JdbcWrapper jdbc,
			SimpleDateFormat formatador, Boolean isInibirQuebrasZeradas, Boolean projetarQuebraTecnica,
			Timestamp dataProjetada) throws Exception, SQLException {
		return popularResponseFaturamentoQuebra(rsContratos, formatador,
				resulSetQuebraTecnica(rsContratos, jdbc, formatador), jdbc, isInibirQuebrasZeradas,
				projetarQuebraTecnica, dataProjetada);
	}

}
