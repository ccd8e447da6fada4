package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import com.meldaria.util.BigDecimalUtil;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import org.springframework.jdbc.support.JdbcUtils;

public class ArmazensGeraisHelper {

	/**
	 * Returns the summed pending quantity for note nuNota. It adds three parts: its links to
	 * released origin notes (TIPMOV 'N', STATUSNOTA 'L') of contract numContrato, return notes
	 * whose origin is nuNota, and nuNota itself when it is a stock-entry romaneio. If nothing
	 * matches, it returns zero.
	 */
	public static BigDecimal ValidarEstoqueNotas(EntityFacade dwfFacade, BigDecimal numContrato, BigDecimal nuNota,
			BigDecimal seq, boolean isPedido) throws Exception, SQLException {

		ResultSet resultado = null;
		NativeSql nativeSql = new NativeSql(dwfFacade.getJdbcWrapper());
		ResultSet resultadoItens = null;
		ResultSet resultadoTotal = null;
		BigDecimal totais = BigDecimalUtil.ZERO_VALUE;

		try {
			// Buscar a sequencia - quantidade relacionada a nota que está sendo depositada
			nativeSql.appendSql(" SELECT                                                                     ");
			nativeSql.appendSql(" 	(                                                                        ");
			nativeSql.appendSql(" 		SELECT                                                               ");
			nativeSql.appendSql(" 			COUNT(*)                                                         ");
			nativeSql.appendSql(" 		FROM                                                                 ");
			nativeSql.appendSql(" 			TGFVAR V                                                         ");
			nativeSql.appendSql(" 		WHERE                                                                ");
			nativeSql.appendSql(" 			V.NUNOTA = VAR.NUNOTA                                            ");
			nativeSql.appendSql(" 	) AS QTDDEP,                                                             ");
			// The romaneio total takes QTDNEG from the origin item but QTDENTREGUE from the
			// deposit item.
			nativeSql.appendSql(" 	SUM( ITE.QTDNEG - ITEA.QTDENTREGUE ) AS TOTALROMANEIO,                   ");
			nativeSql.appendSql(" 	SUM( ITEA.QTDNEG - ITEA.QTDENTREGUE ) AS TOTALDEPOSITO,                  ");
			nativeSql.appendSql(" 	SUM( ITEA.QTDNEG) AS DEPOSITO,                                           ");
			nativeSql.appendSql(" 	SUM(ITE.QTDNEG) as ROMANEIO,                                             ");
			nativeSql.appendSql(" 	ITEA.SEQUENCIA                                                           ");
			nativeSql.appendSql(" FROM                                                                       ");
			nativeSql.appendSql(" 	TGFVAR VAR                                                               ");
			// Both joins are LEFT JOINs, so the sums can come back null when no item matches. That
			// is why the null checks below exist.
			nativeSql.appendSql(" LEFT JOIN TGFITE ITE ON                                                    ");
			nativeSql.appendSql(" 	(                                                                        ");
			nativeSql.appendSql(" 		ITE.NUNOTA = VAR.NUNOTAORIG                                          ");
			nativeSql.appendSql(" 		AND ITE.SEQUENCIA = VAR.SEQUENCIAORIG                                ");
			nativeSql.appendSql(" 	)                                                                        ");
			nativeSql.appendSql(" LEFT JOIN TGFITE ITEA ON                                                   ");
			nativeSql.appendSql(" 	(                                                                        ");
			nativeSql.appendSql(" 		ITEA.NUNOTA = VAR.NUNOTA                                             ");
			nativeSql.appendSql(" 		AND ITEA.SEQUENCIA = VAR.SEQUENCIA                                   ");
			nativeSql.appendSql(" 	)                                                                        ");
			nativeSql.appendSql(" WHERE                                                                      ");
			// The sequence filter goes first and ends with AND, so the WHERE clause stays valid
			// with or without it. SEQUENCIA is bound only when this text is appended.
			if (seq != null) {
				nativeSql.appendSql(" 		VAR.SEQUENCIA = :SEQUENCIA AND                                       ");
			}
			nativeSql.appendSql(" 	VAR.NUNOTAORIG IN(                                                       ");
			nativeSql.appendSql(" 		SELECT                                                               ");
			nativeSql.appendSql(" 			I.NUNOTA                                                         ");
			nativeSql.appendSql(" 		FROM                                                                 ");
			nativeSql.appendSql(" 			TGFITE I,                                                        ");
			nativeSql.appendSql(" 			TGFCAB C                                                         ");
			nativeSql.appendSql(" 		WHERE                                                                ");
			nativeSql.appendSql(" 			I.NUNOTA = C.NUNOTA                                              ");
			nativeSql.appendSql(" 			AND C.TIPMOV = 'N'                                               ");
			nativeSql.appendSql(" 			AND C.STATUSNOTA = 'L'                                           ");
			nativeSql.appendSql(" 			AND C.NUMCONTRATO =:NUMCONTRATO                                  ");
			nativeSql.appendSql(" 	)                                                                        ");
			nativeSql.appendSql(" 	AND VAR.NUNOTA =:NUNOTA                                                  ");
			// Grouping also by origin product and unit price gives one row per deposit sequence,
			// product and price, not one per note.
			nativeSql.appendSql(" GROUP BY                                                                   ");
			nativeSql.appendSql(" 	VAR.NUNOTA,                                                              ");
			nativeSql.appendSql(" 	ITEA.SEQUENCIA,                                                          ");
			nativeSql.appendSql(" 	ITE.CODPROD,                                                             ");
			nativeSql.appendSql(" 	ITE.VLRUNIT,                                                             ");
			nativeSql.appendSql(" 	VAR.NUNOTAORIG                                                           ");
			nativeSql.appendSql(" ORDER BY                                                                   ");
			nativeSql.appendSql(" 	VAR.NUNOTA                                                               ");
			nativeSql.setNamedParameter("NUMCONTRATO", numContrato);
			nativeSql.setNamedParameter("NUNOTA", nuNota);
			if (seq != null) {
				nativeSql.setNamedParameter("SEQUENCIA", seq);
			}
			resultado = nativeSql.executeQuery();

			// Conferir se a origem possui mais de 1 destino.
			Collection<BigDecimal> notasFaturar = new ArrayList<>();
			while (resultado.next()) {
				// QTDDEP counts every link row of the deposit note. With exactly one link, each
				// row adds its own pending amount. With more than one, the pending amount of the
				// whole note is added instead.
				if (resultado.getBigDecimal("QTDDEP").intValue() == 1) {
					// Verificar se o depósito é maior que o romaneio
					if (resultado.getBigDecimal("DEPOSITO").compareTo(resultado.getBigDecimal("ROMANEIO")) > 0) {
						totais = totais.add(resultado.getBigDecimal("TOTALROMANEIO") != null
								? resultado.getBigDecimal("TOTALROMANEIO")
								: BigDecimalUtil.ZERO_VALUE);
					} else {
						totais = totais.add(resultado.getBigDecimal("TOTALDEPOSITO") != null
								? resultado.getBigDecimal("TOTALDEPOSITO")
								: BigDecimalUtil.ZERO_VALUE);
					}
				} else if (!notasFaturar.contains(nuNota)) {
					NativeSql sqlTotal = new NativeSql(dwfFacade.getJdbcWrapper());
					sqlTotal.appendSql(" 	SELECT                                               ");
					sqlTotal.appendSql(" 		SUM( QTDNEG - QTDENTREGUE ) AS TOTAL             ");
					sqlTotal.appendSql(" 	FROM                                                 ");
					sqlTotal.appendSql(" 		TGFITE                                           ");
					sqlTotal.appendSql(" 	WHERE                                                ");
					sqlTotal.appendSql(" 	NUNOTA = :NUNOTA                                     ");
					sqlTotal.setNamedParameter("NUNOTA", nuNota);
					resultadoTotal = sqlTotal.executeQuery();
					while (resultadoTotal.next()) {
						totais = totais.add(resultadoTotal.getBigDecimal("TOTAL") != null
								? resultadoTotal.getBigDecimal("TOTAL")
								: BigDecimalUtil.ZERO_VALUE);
					}
					// Recorded after the sum so that later rows with several links skip this
					// branch.
					notasFaturar.add(nuNota);
				}
			}

			// Notas de devolução de deposito

			nativeSql = new NativeSql(dwfFacade.getJdbcWrapper());
			nativeSql.appendSql(" SELECT                                                         ");
			nativeSql.appendSql(" V.QTDATENDIDA AS TOTAL");
			nativeSql.appendSql(" FROM");
			nativeSql.appendSql(" TGFVAR V,");
			nativeSql.appendSql(" 	TGFCAB CAB,");
			nativeSql.appendSql(" 	TGFTOP TOOP");
			nativeSql.appendSql(" WHERE");
			nativeSql.appendSql(" 	CAB.NUNOTA = V.NUNOTA");
			nativeSql.appendSql(" 	AND CAB.CODTIPOPER = TOOP.CODTIPOPER");
			// Matching DHTIPOPER to DHALTER picks the operation type version the note was issued
			// under.
			nativeSql.appendSql(" 	AND CAB.DHTIPOPER = TOOP.DHALTER");
			// Return notes (TIPMOV '3') whose operation type does not move stock add their
			// attended quantity.
			nativeSql.appendSql("   AND V.NUNOTAORIG = :NUNOTA");
			nativeSql.appendSql(" 	AND CAB.TIPMOV = '3'");
			nativeSql.appendSql(" 	AND TOOP.ATUALEST = 'N'");
			nativeSql.setNamedParameter("NUNOTA", nuNota);
			resultadoItens = nativeSql.executeQuery();

			while (resultadoItens.next()) {
				totais = totais.add(resultadoItens.getBigDecimal("TOTAL"));
			}

			// Romaneio de entrada de estoque
			nativeSql = new NativeSql(dwfFacade.getJdbcWrapper());
			// Adds nuNota's own pending quantity only when it is an entry (TIPMOV '1') whose
			// operation type posts stock in ('E'). SUM returns a single row, null when nothing
			// matches.
			nativeSql.appendSql(" SELECT  ");
			nativeSql.appendSql(" 	SUM(ITE.QTDNEG - ITE.QTDENTREGUE) AS TOTAL ");
			nativeSql.appendSql(" FROM  ");
			nativeSql.appendSql(" 	TGFITE ITE, ");
			nativeSql.appendSql(" 	TGFCAB CAB, ");
			nativeSql.appendSql(" 	TGFTOP TOOP ");
			nativeSql.appendSql(" WHERE ");
			nativeSql.appendSql(" 	CAB.NUNOTA = ITE.NUNOTA ");
			nativeSql.appendSql(" 	AND CAB.CODTIPOPER = TOOP.CODTIPOPER ");
			nativeSql.appendSql(" 	AND CAB.DHTIPOPER = TOOP.DHALTER");
			nativeSql.appendSql(" 	AND CAB.NUNOTA = :NUNOTA");
			nativeSql.appendSql(" 	AND CAB.TIPMOV = '1'");
			nativeSql.appendSql(" 	AND TOOP.ATUALEST = 'E' ");
			nativeSql.setNamedParameter("NUNOTA", nuNota);
			resultadoItens = nativeSql.executeQuery();
			while (resultadoItens.next()) {
				totais = totais.add(
						resultadoItens.getBigDecimal("TOTAL") != null ? resultadoItens.getBigDecimal("TOTAL")
								: BigDecimalUtil.ZERO_VALUE);
			}
		} finally {
			NativeSql.releaseResources(nativeSql);
			JdbcUtils.closeResultSet(resultadoItens);
			JdbcUtils.closeResultSet(resultadoTotal);
			JdbcUtils.closeResultSet(resultado);
		}
		return totais;
	}

}
