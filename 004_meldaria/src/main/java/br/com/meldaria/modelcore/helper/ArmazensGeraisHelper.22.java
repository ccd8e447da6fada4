package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.springframework.jdbc.support.JdbcUtils;

public class ArmazensGeraisHelper {

	/**
	 * Messages are resolved once when the class loads.
	 */
	private static final String DATA_DA_NOTA_SAIDA_DEVE_SER_MAIOR_OU_IGUAL_A_DATA_DO_CONTRATO = I18nServerSideBundle.getString("msgDataSaidaMaiorIgualDtContrato", ArmazensGeraisHelper.class);
	private static final String EXISTE_DIFERENCA_DE_BALANCA_NESTE_CONTRATO = I18nServerSideBundle.getString("msgDifBalancaCont", ArmazensGeraisHelper.class);
	private static final String QUANTIDADE_SOLICITADA_MAIOR_QUE_O_SALDO = I18nServerSideBundle.getString("msgQtdMaiorSaldo", ArmazensGeraisHelper.class);

	/**
	 * Division needs a context: 64 significant digits, rounded half-up, so quotients that never
	 * end, like 1000/60, round instead of throwing.
	 */
	private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

	public static class ValidFinaceira {
		BigDecimal saldoDisp;
		BigDecimal vlrMovFin;
		BigDecimal saldo;

		public BigDecimal getSaldoDisp() {
			return saldoDisp;
		}

		public void setSaldoDisp(BigDecimal saldoDisp) {
			this.saldoDisp = saldoDisp;
		}

		public BigDecimal getVlrMovFin() {
			return vlrMovFin;
		}

		public void setVlrMovFin(BigDecimal vlrMovFin) {
			this.vlrMovFin = vlrMovFin;
		}
		
		public BigDecimal getSaldo() {
			return saldo;
		}

		public void setSaldo(BigDecimal saldo) {
			this.saldo = saldo;
		}

	}

	public static ValidFinaceira validaPendenciaFinanceiraEstoqueDisponivel(DynamicVO cabVO, JdbcWrapper jdbc, EntityFacade dwfEntityFacade) throws Exception {
		ValidFinaceira validFinanceira = new ValidFinaceira();
		NativeSql sql = new NativeSql(jdbc);
		NativeSql sql1 = new NativeSql(jdbc);
		ResultSet rset2 = null;
		ResultSet rset3 = null;
		try {
			
			sql1.appendSql(" SELECT ");
			sql1.appendSql(" 	COT.COTACAO, ");
			sql1.appendSql(" 	CON.UNICONVSC ");
			sql1.appendSql(" FROM ");
			sql1.appendSql(" 	TSICOT COT, ");
			sql1.appendSql(" 	TCSCON CON ");
			sql1.appendSql(" WHERE ");
			sql1.appendSql(" 	CON.CODMOEDA = COT.CODMOEDA ");
			sql1.appendSql(" 	AND COT.DTMOV =( ");
			sql1.appendSql(" 		SELECT ");
			sql1.appendSql(" 			MAX( DTMOV ) ");
			sql1.appendSql(" 		FROM ");
			sql1.appendSql(" 			TSICOT ");
			sql1.appendSql(" 		WHERE ");
			sql1.appendSql(" 			CODMOEDA = CON.CODMOEDA ");
			sql1.appendSql(" 			AND DTMOV <= dbDate() ");
			sql1.appendSql(" 	) ");
			sql1.appendSql(" 	AND CON.NUMCONTRATO =:NUMCONTRATO ");

			sql1.setNamedParameter("NUMCONTRATO", cabVO.asBigDecimalOrZero("NUMCONTRATO"));

			rset2 = sql1.executeQuery();

			BigDecimal unidConversao = BigDecimalUtil.ZERO_VALUE;
			BigDecimal vlrCotacao = BigDecimalUtil.ZERO_VALUE;
		
			if (rset2.next()) {
				unidConversao = rset2.getBigDecimal("UNICONVSC") != null ? rset2.getBigDecimal("UNICONVSC") : BigDecimalUtil.ZERO_VALUE;
				vlrCotacao = rset2.getBigDecimal("COTACAO") != null ? rset2.getBigDecimal("COTACAO") : BigDecimalUtil.ZERO_VALUE;
			}
			
			Timestamp dtContrato = NativeSql.getTimestamp("DTCONTRATO", "TCSCON", "NUMCONTRATO = ?", cabVO.asBigDecimalOrZero("NUMCONTRATO"));
			
			// A note dated before the contract is rejected. A contract without DTCONTRATO skips
			// this check.
			if(dtContrato != null && cabVO.asTimestamp("DTMOV").compareTo(dtContrato) < 0 ){
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07043", new Exception(DATA_DA_NOTA_SAIDA_DEVE_SER_MAIOR_OU_IGUAL_A_DATA_DO_CONTRATO));
			}
			
			JsonObject armazenagem = null;
			JsonObject servico = null;
			BigDecimal vlrSaldoDisp = BigDecimalUtil.ZERO_VALUE;
			BigDecimal estoque = BigDecimalUtil.ZERO_VALUE;
			// Reads ATUALEST from the latest version of the operation type, the row with the
			// highest DHALTER.
			String atuaEst = NativeSql.getString("TGFTOP.ATUALEST ", "TGFTOP", " TGFTOP.DHALTER = ( SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE TGFTOP.CODTIPOPER = T2.CODTIPOPER ) AND TGFTOP.CODTIPOPER = ?",cabVO.asBigDecimalOrZero("CODTIPOPER"));

			BigDecimal vlrTotalArm = BigDecimalUtil.ZERO_VALUE;
			BigDecimal vlrTotalServs = BigDecimalUtil.ZERO_VALUE;
			
			// Available value is computed only for operations whose ATUALEST is 'B'.
			if("B".equals(atuaEst)){
				if((Boolean)MGECoreParameter.getParameter("mgearmazem.fat.contr.agreg.valAnte")) {
					// Storage charges are taken up to the start of today and summed from each
					// entry's VLRLIQFAT.
					armazenagem = ArmazensGeraisHelper.getInfoFatCont(cabVO.asBigDecimalOrZero("NUMCONTRATO"),BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE,BigDecimalUtil.ZERO_VALUE, null, null, convertDataTimeStamp(new Date(), true), null);
					JsonArray listArmazenagem = armazenagem.getAsJsonArray("contrato");
					if (!listArmazenagem.isJsonNull()) {
						for (JsonElement jsonElement : listArmazenagem) {
							JsonObject ultDifBal = jsonElement.getAsJsonObject();
							vlrTotalArm = vlrTotalArm.add(ultDifBal.get("VLRLIQFAT").getAsBigDecimal());
						}
					}
					
					servico = ArmazensGeraisHelper.getInfoFatContArmazenagem(
							cabVO.asBigDecimalOrZero("NUMCONTRATO"),
							BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, null, null,
							convertDataTimeStamp(new Date(), true), null);
					JsonArray listServicos = servico.getAsJsonArray("contrato");
					if (!listServicos.isJsonNull()) {
						for (JsonElement jsonElements : listServicos) {
							JsonObject ultDifBals = jsonElements.getAsJsonObject();
							vlrTotalServs = vlrTotalServs.add(ultDifBals.get("VLRLIQFAT").getAsBigDecimal());
						}
					}
				}
				
				estoque = ArmazensGeraisHelper.getSaldoEstoquePorContrato(jdbc, dwfEntityFacade, cabVO.asBigDecimalOrZero("NUMCONTRATO"),(Boolean)MGECoreParameter.getParameter("mgearmazem.fat.contr.agreg.valAnte"));
				JsonObject difBalan = getDetailFatContDiferencaBalanca(cabVO.asBigDecimalOrZero("NUMCONTRATO"),BigDecimalUtil.ZERO_VALUE,BigDecimalUtil.ZERO_VALUE);
				// A result whose "contrato" member is JSON null aborts with CORE_E07044. A null
				// result passes.
				if (difBalan != null && !difBalan.isJsonNull()) {
					
					if(difBalan.get("contrato").isJsonNull()) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07044", new Exception(EXISTE_DIFERENCA_DE_BALANCA_NESTE_CONTRATO));
					}
				}
				
				// Converts stock into money. Example: stock 1000, conversion unit 60, quote 50
				// gives 1000/60 = 16.666… then × 50 = 833.33…. With no quote row or a null
				// UNICONVSC the divisor is zero and this throws ArithmeticException.
				vlrSaldoDisp = estoque.divide(unidConversao, MATH_CTX).multiply(vlrCotacao);
				
				// A negative available value means the request exceeds the balance.
				if (vlrSaldoDisp.compareTo(BigDecimalUtil.ZERO_VALUE) < 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07045", new Exception(QUANTIDADE_SOLICITADA_MAIOR_QUE_O_SALDO));
				}
			}

			// Sums unpaid receivables (no DHBAIXA, RECDESP = 1) for the contract, rounded to 2
			// decimals. With no rows SUM gives null, which becomes zero.
			BigDecimal vlrDebitosFin = BigDecimalUtil.ZERO_VALUE;
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql(" 	SUM( VLRDESDOB ) AS TOTAL ");
			sql.appendSql(" FROM ");
			sql.appendSql(" 	TGFFIN ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" 	DHBAIXA IS NULL ");
			sql.appendSql(" 	AND RECDESP = 1 ");
			sql.appendSql(" 	AND NUMCONTRATO = :NUMCONTRATO ");

			sql.setNamedParameter("NUMCONTRATO", cabVO.asBigDecimalOrZero("NUMCONTRATO"));
			rset3 = sql.executeQuery();

			if (rset3.next()) {
				vlrDebitosFin = BigDecimalUtil
						.getRounded(rset3.getBigDecimal("TOTAL") == null ? BigDecimalUtil.ZERO_VALUE : rset3.getBigDecimal("TOTAL"), 2);
			}
			//incluir servico e armazenagem no valor
			validFinanceira.setVlrMovFin(vlrDebitosFin.add(vlrTotalArm).add(vlrTotalServs));
			validFinanceira.setSaldoDisp(vlrSaldoDisp);
			// Balance is available value minus all charges. Example: 833.33 − (200 + 100 + 50) =
			// 483.33. When ATUALEST is not 'B', the available value stays zero and the balance is
			// the negated charges.
			validFinanceira.setSaldo(vlrSaldoDisp.subtract(vlrDebitosFin.add(vlrTotalArm).add(vlrTotalServs)));

		} finally {
			NativeSql.releaseResources(sql);
			NativeSql.releaseResources(sql1);
			JdbcUtils.closeResultSet(rset3);
			JdbcUtils.closeResultSet(rset2);
		}
		return validFinanceira;
	}

	/**
	 * Returns an open ResultSet, and the caller must close it. There is one row per note, ordered
	 * by date and then note, so later processing sees movements in sequence.
	 */
	private static ResultSet getResultIsentoQuebra(BigDecimal numContrato, JdbcWrapper jdbc) throws Exception {
		boolean armControlaEstTerc = MGECoreParameter.getParameterAsBoolean("mgearmazem.controla.estoque.terceiro");
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(" SELECT ");
		sql.appendSql(" 	C.NUNOTA, ");
		sql.appendSql(" 	C.NUMNOTA, ");
		sql.appendSql(" 	C.DTMOV, ");
		sql.appendSql(" 	C.TIPMOV, ");
		sql.appendSql(" 	CON.TIPISENCAO, ");
		sql.appendSql(" 	SUM( I.QTDNEG ) AS QUANTIDADE ");
		sql.appendSql(" FROM ");
		sql.appendSql(" 	TGFITE I, ");
		sql.appendSql(" 	TGFCAB C, ");
		sql.appendSql(" 	TGFTOP TIO, ");
		sql.appendSql(" 	TCSCON CON ");
		sql.appendSql(" WHERE ");
		sql.appendSql(" 	I.NUNOTA = C.NUNOTA ");
		sql.appendSql(" 	AND CON.NUMCONTRATO = :NUMCONTRATO ");
		sql.appendSql(" 	AND C.NUMCONTRATO = CON.NUMCONTRATO ");
		sql.appendSql(" 	AND C.TIPMOV IN('N','1', '3') ");
		sql.appendSql(" 	AND C.CODTIPOPER = TIO.CODTIPOPER ");
		sql.appendSql(" 	AND C.DHTIPOPER = TIO.DHALTER ");
		
		// With third-party stock control on, operations that only move the contract balance also
		// count.
		if(armControlaEstTerc){
			sql.appendSql(" 	AND (TIO.ATUALEST IN('E','B') OR TIO.ATUSALDOCONT IN('E','B'))");
		} else {
			sql.appendSql(" 	AND TIO.ATUALEST IN('E','B') ");
		}
		
		sql.appendSql(" 	AND C.CODTIPOPER IN ");
		sql.appendSql(" 	 	(SELECT CODTIPOPER");
		sql.appendSql(" 	 	 FROM TGFTOP");
		// NULL must be listed explicitly because ARMTIPAPU <> '3' is not true for NULL.
		sql.appendSql(" 	 	 WHERE ARMTIPAPU <> '3'");
		sql.appendSql(" 	 		OR ARMTIPAPU IS NULL)");
		
		
		sql.appendSql(" GROUP BY ");
		sql.appendSql(" 	C.NUNOTA, ");
		sql.appendSql(" 	C.NUMNOTA, ");
		sql.appendSql(" 	C.DTMOV, ");
		sql.appendSql(" 	C.TIPMOV, ");
		sql.appendSql(" 	CON.TIPISENCAO ");
		sql.appendSql(" ORDER BY ");
		sql.appendSql(" 	C.DTMOV,");
		sql.appendSql(" 	C.NUNOTA ");
		sql.setNamedParameter("NUMCONTRATO", numContrato);
		return sql.executeQuery();
	}

	/**
	 * Returns entry notes only ('E', TIPMOV N or 1) within the day-inclusive range, ordered by
	 * date. The caller closes the ResultSet.
	 */
	private static ResultSet getResultTransbordo(Date dataInicio, Date dataFinal, BigDecimal numContrato, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		boolean armControlaEstTerc = MGECoreParameter.getParameterAsBoolean("mgearmazem.controla.estoque.terceiro");
		
		sql.appendSql(" SELECT ");
		sql.appendSql(" 	CAB.NUNOTA, ");
		sql.appendSql(" 	CAB.NUMNOTA, ");
		sql.appendSql(" 	CAB.DTMOV, ");
		sql.appendSql(" 	CAB.TIPMOV, ");
		sql.appendSql(" 	CON.VALQUEBTRANS, ");
		sql.appendSql(" 	TIO.ARMTIPAPU, ");
		sql.appendSql(" 	SUM( ITE.QTDNEG ) AS ENTRADAS ");
		sql.appendSql(" FROM ");
		sql.appendSql(" 	TGFCAB CAB, ");
		sql.appendSql(" 	TGFITE ITE, ");
		sql.appendSql(" 	TCSCON CON, ");
		sql.appendSql(" 	TGFTOP TIO ");
		sql.appendSql(" WHERE ");
		sql.appendSql(" 	CON.NUMCONTRATO = CAB.NUMCONTRATO ");
		sql.appendSql(" 	AND ITE.NUNOTA = CAB.NUNOTA ");
		sql.appendSql(" 	AND CAB.TIPMOV IN('N','1')");
		sql.appendSql(" 	AND CAB.CODTIPOPER = TIO.CODTIPOPER ");
		sql.appendSql(" 	AND CAB.DHTIPOPER = TIO.DHALTER ");
		
		if(armControlaEstTerc) {
			sql.appendSql(" 	AND (TIO.ATUALEST = 'E' OR TIO.ATUSALDOCONT = 'E') ");
		} else {
			sql.appendSql(" 	AND TIO.ATUALEST = 'E' ");
		}
		
		
		sql.appendSql(" 	AND CAB.NUMCONTRATO = :NUMCONTRATO ");
		sql.appendSql(" 	AND CAB.DTMOV >= :DATE1 AND CAB.DTMOV <= :DATE2 ");
		sql.appendSql(" GROUP BY ");
		sql.appendSql(" 	CAB.NUNOTA, ");
		sql.appendSql(" 	CAB.NUMNOTA, ");
		sql.appendSql(" 	CAB.DTMOV, ");
		sql.appendSql(" 	CAB.TIPMOV, ");
		sql.appendSql(" 	CON.VALQUEBTRANS, ");
		sql.appendSql(" 	TIO.ARMTIPAPU ");
		sql.appendSql(" 	ORDER BY CAB.DTMOV ");
		
		sql.setNamedParameter("NUMCONTRATO", numContrato);
		sql.setNamedParameter("DATE1", convertDataTimeStamp(dataInicio, true));
		sql.setNamedParameter("DATE2", convertDataTimeStamp(dataFinal, false));
		return sql.executeQuery();
	}

	/**
	 * Detail rows per note, including return type '3' and 'B' operations, over a day-inclusive
	 * range. dataInicio must not be null.
	 */
	private static ResultSet getResultDetalheQuebraTec(Date dataInicio, Date dataFinal, BigDecimal numContrato, JdbcWrapper jdbc) throws Exception {
		boolean armControlaEstTerc = MGECoreParameter.getParameterAsBoolean("mgearmazem.controla.estoque.terceiro");
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(" SELECT ");
		sql.appendSql(" 	CAB.NUNOTA, ");
		sql.appendSql(" 	CAB.NUMNOTA, ");
		sql.appendSql(" 	onlydate(CAB.DTMOV) AS DTMOV, ");
		sql.appendSql(" 	CON.VALQUEBTRANS, ");
		sql.appendSql(" 	CON.QUEBRATEC, ");
		sql.appendSql(" 	CAB.TIPMOV, ");
		sql.appendSql(" 	CON.COBPROQUE, ");
		sql.appendSql(" 	CON.PERDESCON, ");
		sql.appendSql(" 	CON.DIACARENC, ");
		sql.appendSql(" 	CON.DTCONTRATO, ");
		sql.appendSql(" 	CON.TIPISENCAO, ");
		sql.appendSql(" 	CON.PERCOBRA, ");
		sql.appendSql(" 	TIO.CODTIPOPER, ");
		sql.appendSql(" 	CON.NUMCONTRATO, ");
		sql.appendSql(" 	TIO.ARMTIPAPU, ");
		sql.appendSql(" 	SUM( ITE.QTDNEG ) AS TOTAL ");
		sql.appendSql(" FROM ");
		sql.appendSql(" 	TGFCAB CAB, ");
		sql.appendSql(" 	TGFITE ITE, ");
		sql.appendSql(" 	TGFTOP TIO, ");
		sql.appendSql(" 	TCSCON CON ");
		sql.appendSql(" WHERE ");
		sql.appendSql(" 	CON.NUMCONTRATO = CAB.NUMCONTRATO ");
		sql.appendSql(" 	AND ITE.NUNOTA = CAB.NUNOTA ");
		sql.appendSql(" 	AND CAB.TIPMOV IN('N','1','3')");
		sql.appendSql(" 	AND CAB.CODTIPOPER = TIO.CODTIPOPER ");
		sql.appendSql(" 	AND CAB.DHTIPOPER = TIO.DHALTER ");
		
		if(armControlaEstTerc) {
			sql.appendSql(" 	AND (TIO.ATUALEST IN('E', 'B') OR TIO.ATUSALDOCONT IN('E', 'B'))");
			
		}else {
			sql.appendSql(" 	AND TIO.ATUALEST IN('E', 'B')");
		}
		sql.appendSql(" 	AND CAB.NUMCONTRATO = :NUMCONTRATO ");
		sql.appendSql(" 	AND CAB.DTMOV >= :DATE1 ");
		sql.appendSql(" 	AND CAB.DTMOV <= :DATE2 ");
		sql.appendSql("     AND CAB.CODTIPOPER IN (SELECT CODTIPOPER FROM TGFTOP WHERE ARMTIPAPU <> '3' OR ARMTIPAPU IS NULL)");
		sql.appendSql(" GROUP BY ");
		sql.appendSql(" 	CAB.NUNOTA, ");
		sql.appendSql(" 	CAB.NUMNOTA, ");
		sql.appendSql(" 	CAB.DTMOV, ");
		sql.appendSql(" 	CON.VALQUEBTRANS, ");
		sql.appendSql(" 	CON.QUEBRATEC, ");
		sql.appendSql(" 	CAB.TIPMOV, ");
		sql.appendSql(" 	CON.COBPROQUE, ");
		sql.appendSql(" 	CON.PERDESCON, ");
		sql.appendSql(" 	CON.DIACARENC, ");
		sql.appendSql(" 	CON.DTCONTRATO, ");
		sql.appendSql(" 	CON.TIPISENCAO, ");
		sql.appendSql(" 	CON.PERDESC, ");
		sql.appendSql(" 	CON.PERCOBRA, ");
		sql.appendSql(" 	TIO.CODTIPOPER, ");
		sql.appendSql(" 	CON.NUMCONTRATO, ");
		sql.appendSql(" 	TIO.ARMTIPAPU ");
		sql.appendSql(" ORDER BY ");
		sql.appendSql(" 	onlydate(CAB.DTMOV), CAB.NUNOTA, CAB.TIPMOV ASC");
		
		// A missing end date means up to the end of today.
		if(dataFinal == null) {
			dataFinal = new Date();
		}

		sql.setNamedParameter("NUMCONTRATO", numContrato);
		sql.setNamedParameter("DATE1", convertDataTimeStamp(dataInicio, true));
		sql.setNamedParameter("DATE2", convertDataTimeStamp(dataFinal, false));
		// Scrollable so the caller can move back over rows already read.
		sql.setScrollableResult(true);
		ResultSet rset = sql.executeQuery();
		return rset;
	}
	
	/**
	 * Pins a date to 00:00:00 (inicio) or 23:59:59 so range queries cover whole days. Milliseconds
	 * are left as they were: 10:15:30.250 becomes 00:00:00.250. A null date makes the setters
	 * throw, which is swallowed, and getTime then throws NullPointerException.
	 */
	public static Timestamp convertDataTimeStamp(Date date, boolean inicio) {
		Date targetTime = date;
		if (inicio) {
			try {
				targetTime = DateUtils.setMinutes(targetTime, 0);
				targetTime = DateUtils.setHours(targetTime, 0);
				targetTime = DateUtils.setSeconds(targetTime, 0);
			} catch (Exception e) {
				// Ignore
			}
		} else {
			try {
				targetTime = DateUtils.setHours(targetTime, 23);
				targetTime = DateUtils.setMinutes(targetTime, 59);
				targetTime = DateUtils.setSeconds(targetTime, 59);
			} catch (Exception e) {
				// Ignore
			}
		}
		return new Timestamp(targetTime.getTime());
	}
	
	
}
