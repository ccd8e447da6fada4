package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.BigDecimalUtil;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import org.springframework.jdbc.support.JdbcUtils;

public class ArmazensGeraisHelper {
	private static final String SOBRE_A_ENTRADA = I18nServerSideBundle.getString("msgSobreEntrada", ArmazensGeraisHelper.class);
	private static final String SOBRE_O_SALDO = I18nServerSideBundle.getString("msgSobreSaldo", ArmazensGeraisHelper.class);
	private static final String FINAL_DO_CONTRATO = I18nServerSideBundle.getString("msgFinalContrato", ArmazensGeraisHelper.class);
	private static final String QUINZENAL = I18nServerSideBundle.getString("msgQuinzenal", ArmazensGeraisHelper.class);
	private static final String MENSAL = I18nServerSideBundle.getString("msgMensal", ArmazensGeraisHelper.class);
	
	/**
	 * Builds the price periods of a contract between dtReferencia and dtFinals, each with service,
	 * start, end and unit value.
	 */
	public static List<Referencia> apurarReferenciasArmazenagens(JdbcWrapper jdbc, BigDecimal numContrato, Date dtReferencia, SimpleDateFormat formatador, Date dtFinals) throws SQLException, Exception {
        NativeSql sql2 = null;
        ResultSet rset2 = null;
        List<Referencia> referencias = new ArrayList<Referencia>();

        try {
        	// Obtendo contexto para query
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            // The jdbc argument is replaced by the facade's wrapper and a session is opened on it.
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            sql2 = new NativeSql(jdbc);

            // Monta a query
			sql2.appendSql(" SELECT ");
			sql2.appendSql(" 	PRE.REFERENCIA, ");
			sql2.appendSql(" 	PRE.VALOR, ");
			sql2.appendSql(" 	PRE.CODSERV ");
			sql2.appendSql(" FROM ");
			sql2.appendSql(" 	TCSPRE PRE ");
			sql2.appendSql(" WHERE ");
			sql2.appendSql(" 	PRE.NUMCONTRATO = :NUMCONTRATO ");
			// Prices come only from the highest CODPROD among the contract's TCSPSC rows.
			sql2.appendSql(" 	AND CODPROD = ( ");
			sql2.appendSql(" 		SELECT ");
			sql2.appendSql(" 			MAX(CODPROD) ");
			sql2.appendSql(" 		FROM ");
			sql2.appendSql(" 			TCSPSC ");
			sql2.appendSql(" 		WHERE ");
			sql2.appendSql(" 			NUMCONTRATO = :NUMCONTRATO ");
			// Price references after dtFinals are left out, so a price starting later never
			// applies.
			sql2.appendSql(" 	) AND PRE.REFERENCIA  <= :DATE1");

            // Setando os parametros da query
            sql2.setNamedParameter("NUMCONTRATO", numContrato);
            sql2.setNamedParameter("DATE1", convertDataTimeStamp(dtFinals, false));
            
            rset2 = sql2.executeQuery();

            boolean isDate = true;
			BigDecimal codServ = BigDecimalUtil.ZERO_VALUE;
			BigDecimal valor = BigDecimalUtil.ZERO_VALUE;
			Calendar dtIniciosss = new GregorianCalendar();
			while (rset2.next()) {
				Calendar dtInicios = new GregorianCalendar();
				
				// Only the first row keeps its own REFERENCIA as start; every later row starts at
				// dtReferencia.
				if (isDate) {
					dtInicios.setTimeInMillis(rset2.getDate("REFERENCIA").getTime());
					isDate = false;
				} else {
					dtInicios.setTimeInMillis(dtReferencia.getTime());
				}

				codServ = rset2.getBigDecimal("CODSERV") != null ? rset2.getBigDecimal("CODSERV") : BigDecimalUtil.ZERO_VALUE;
				valor = rset2.getBigDecimal("VALOR");
				referencias.add(new Referencia(codServ,  dtInicios.getTime(), dtFinals, valor));
				
				dtIniciosss.setTimeInMillis(rset2.getDate("REFERENCIA").getTime());
			}
			
			int count = 1;
			List<Referencia> referenciasAux = new ArrayList<Referencia>(); 
			if (referencias.size() > 1) {
				for (int i = 0; i < referencias.size(); i++) {
					if (referencias.size() > count) {
						// Each reference ends where the next one starts, and the last ends at
						// dtFinals. Starts 01/01 and 10/01 with dtFinals 31/01 give 01/01–10/01
						// and 10/01–31/01.
						referenciasAux.add(new Referencia(referencias.get(i).getCodServ(), referencias.get(i).getDtReferenciaInicio(), referencias.get(i + 1).getDtReferenciaInicio(), referencias.get(i).getValorServ()));
					} else {
						referenciasAux.add(new Referencia(referencias.get(i).getCodServ(), referencias.get(i).getDtReferenciaInicio(), dtFinals, referencias.get(i).getValorServ()));
					}
					
					count++;
				}
				
			} else {
				// With one row this uses that row's service and value; with no rows both stay zero
				// and the single reference spans dtReferencia to dtFinals.
				referenciasAux.add(new Referencia(codServ, dtReferencia, dtFinals, valor));
			}
			
			referencias = new ArrayList<Referencia>();
			for (Referencia referencia : referenciasAux) {
				// Keeps only references starting on or after dtReferencia whose end is on or after
				// dtFinals.
				if (referencia.getDtReferenciaInicio().compareTo(dtReferencia) >= 0) {
					if (referencia.getDtReferenciaFinal().compareTo(dtFinals) >= 0) {
						referencias.add(referencia);
					}
				}
			}
        } finally {
            NativeSql.releaseResources(sql2);
            JdbcUtils.closeResultSet(rset2);
        }
 
		return referencias;
	}

	/**
	 * Adds up weight, bags and value over every price period, using the balance query when isSaldo
	 * is set and the entry query otherwise.
	 */
	private static Armazenagem getTotalArmazenagem(BigDecimal numContrato, JdbcWrapper jdbc, Date dataFim, Date dataInicio, boolean isSaldo, Timestamp dataInic, Timestamp dataFin) throws SQLException, Exception {
		SimpleDateFormat formatadors = new SimpleDateFormat("dd/MM/yyyy");
		List<Referencia> referenciasAux = apurarReferenciasArmazenagens(jdbc, numContrato, dataInicio, formatadors, dataFim);
		BigDecimal peso = BigDecimalUtil.ZERO_VALUE;
		BigDecimal sacosTotal = BigDecimalUtil.ZERO_VALUE;
		BigDecimal total = BigDecimalUtil.ZERO_VALUE;
		BigDecimal unitConv = new BigDecimal(1);
		BigDecimal pesoTotal = BigDecimalUtil.ZERO_VALUE;
		Armazenagem arm = new Armazenagem();
		
		for (Referencia referencia : referenciasAux) {
		    ResultSet rset1 = null;
		    NativeSql sql = null;
		    try {
				if (isSaldo) {
					sql = getResultApuracaoArmazenagemSaldo(numContrato, jdbc, referencia.getDtReferenciaFinal(), referencia.getCodServ(), dataInic, dataFin);
					rset1 = sql.executeQuery();
				} else {
					sql = getResultApuracaoArmazenagem(numContrato, jdbc, referencia.getDtReferenciaFinal(), referencia.getDtReferenciaInicio(), referencia.getCodServ(), dataInic, dataFin);
					rset1 = sql.executeQuery();
				}
				
			    while (rset1.next()) {
			    	// When dataFim precedes dataInicio no row is counted, peso stays zero and an
			    	// empty Armazenagem is returned.
			    	if (dataFim.compareTo(dataInicio) >= 0)  {
						arm.setNumContrato(rset1.getBigDecimal("NUMCONTRATO"));
						arm.setCodParc(rset1.getBigDecimal("CODPARC"));
						arm.setNome(rset1.getString("NOME"));
						arm.setCodProd(rset1.getBigDecimal("CODPROD"));
						arm.setDescrProd(rset1.getString("DESCRPROD"));
						arm.setCodServ(referencia.getCodServ());
						arm.setGrupo(rset1.getString("GRUPO"));
							
						
						pesoTotal = rset1.getBigDecimal("PESOTOTAL");
						
						if (rset1.getString("FORMFATARMAZE") != null && "S".equals(rset1.getString("FORMFATARMAZE"))) {
							// QTDPESAGEM counts the TGAPESI rows sharing this note's weighing
							// number. More than one selects the two-weighing calculation with
							// true, zero keeps the item quantity, and one calls it with false.
							if (rset1.getBigDecimal("QTDPESAGEM").compareTo(new BigDecimal(1)) > 0) {
								pesoTotal = calcularPesoLiquidoPara2Pesagens(jdbc, rset1.getBigDecimal("NUNOTA"), true);
							} else if (rset1.getBigDecimal("QTDPESAGEM").compareTo(BigDecimalUtil.ZERO_VALUE) == 0) {
								pesoTotal = rset1.getBigDecimal("PESOTOTAL");
							
							} else {
								pesoTotal = calcularPesoLiquidoPara2Pesagens(jdbc, rset1.getBigDecimal("NUNOTA"), false);
							}
						} 
		
						// unitConv starts at 1 and is replaced only by a non-null, non-negative
						// UNICONVSC, so a row without one reuses the previous row's factor.
						if (rset1.getBigDecimal("UNICONVSC") != null && BigDecimalUtil.ZERO_VALUE.compareTo(rset1.getBigDecimal("UNICONVSC")) <= 0) {
							unitConv = rset1.getBigDecimal("UNICONVSC");
						}
		
						// Tratar tipo de cobrança (correspondentes a combos em tcscon)
						if ("F".equals(rset1.getString("PERCOBRAAR"))) {
							arm.setPerCobra(FINAL_DO_CONTRATO);
						} else if ("M".equals(rset1.getString("PERCOBRAAR"))) {
							arm.setPerCobra(MENSAL);
						} else {
							arm.setPerCobra(QUINZENAL);
						}
						
						// Tratar tipo de armazenagem (correspondentes a combos em tcscon)
						if ("S".equals(rset1.getString("COBPROPORCAR"))) {
							arm.setTipCob(SOBRE_O_SALDO);
						} else {
							arm.setTipCob(SOBRE_A_ENTRADA);
						}
		
						
						arm.setDataInicio(dataInicio);
						arm.setDataFinal(dataFim);
		
						// A null PESOTOTAL counts as zero in the weight sum.
						peso = peso.add(pesoTotal != null ? pesoTotal : BigDecimalUtil.ZERO_VALUE);

						if (!isSaldo) {
							sacosTotal = sacosTotal.add(pesoTotal.divide(unitConv, BigDecimalUtil.MATH_CTX));
							// Value is weight over the conversion unit times the service price:
							// 6000 / 60 = 100 bags, times 2.50 gives 250.00.
							total = total.add(pesoTotal.divide(unitConv, BigDecimalUtil.MATH_CTX).multiply(referencia.getValorServ(), BigDecimalUtil.MATH_CTX));
						}
			    	} 
				}

				// In balance mode bags and value are added once per reference, not per row, using
				// pesoTotal as it stands after the loop, which is the last row read.
				if (isSaldo && pesoTotal.compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
					sacosTotal = sacosTotal.add(pesoTotal.divide(unitConv, BigDecimalUtil.MATH_CTX));
					total = total.add(pesoTotal.divide(unitConv, BigDecimalUtil.MATH_CTX).multiply(referencia.getValorServ(), BigDecimalUtil.MATH_CTX));
				}
		    } finally {
				NativeSql.releaseResources(sql);
			    JdbcUtils.closeResultSet(rset1);
		    }
		}
		
		// Only a positive accumulated weight returns the populated object; otherwise the header
		// fields set in the loop are discarded.
		if (peso.compareTo(BigDecimalUtil.ZERO_VALUE)  > 0) {
			// Rounding to two places happens once on the sums, not per row.
			arm.setPesoTotal(BigDecimalUtil.getRounded(peso, 2));
			arm.setSacosTotal(BigDecimalUtil.getRounded(sacosTotal, 2));
			arm.setTotal(BigDecimalUtil.getRounded(total, 2));
	
			return arm;
		} else {
			return new Armazenagem();
		}
	}

	/**
	 * Returns an unexecuted query over every movement of the contract up to dataFim, ordered by
	 * date and note; the caller runs and releases it.
	 */
	public static NativeSql getResultApuracaoArmazenagemSaldo(BigDecimal numContrato, JdbcWrapper jdbc, Date dataFim, BigDecimal codServ, Date dataInicial, Date dataFinal) throws Exception {
		boolean armControlaEstTerc = MGECoreParameter.getParameterAsBoolean("mgearmazem.controla.estoque.terceiro");
        NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(" SELECT ");
		sql.appendSql(" 	CAB.NUNOTA, ");
		sql.appendSql(" 	CAB.CODTIPOPER, ");
		sql.appendSql(" 	CAB.NUMNOTA, ");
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
		sql.appendSql(" 	ITE.SEQUENCIA, ");
		sql.appendSql(" 	ITE.QTDNEG, ");
		sql.appendSql(" 	CAB.DTMOV, ");
		sql.appendSql(" 	CON.TIPCOBR, ");
		sql.appendSql(" 	CON.PERCOBRAAR, ");
		sql.appendSql(" 	CON.UNICONVSC, ");
		sql.appendSql(" 	CON.FORMFATEXPREC, ");
		sql.appendSql(" 	ITE.QTDNEG AS PESOTOTAL, ");
		sql.appendSql(" 	CON.FORMFATARMAZE, CON.TIPQUEBRA, CAB.TIPMOV,CON.DTCONTRATO, CON.DIACARECAR, CON.COBPROPORCAR, ");
		sql.appendSql(" 	(SELECT COUNT(*) FROM TGAPESI I WHERE I.NUMPESAGEM = (SELECT NUMPESAGEM FROM TGAPESI WHERE NUNOTA = CAB.NUNOTA)) AS QTDPESAGEM, ");
		sql.appendSql(" 	ITE.CODPROD, PRO.DESCRPROD, CON.GRUPO ");
		sql.appendSql(" FROM ");
		sql.appendSql(" 	TGFCAB CAB ");
		sql.appendSql(" 	INNER JOIN TGFITE ITE ON CAB.NUNOTA = ITE.NUNOTA ");
		sql.appendSql(" 	INNER JOIN TCSCON CON ON CON.NUMCONTRATO = CAB.NUMCONTRATO ");
		sql.appendSql(" 	INNER JOIN TCSPSC PSC ON PSC.NUMCONTRATO = CAB.NUMCONTRATO ");
		sql.appendSql(" 	INNER JOIN TGFPRO PRO ON ITE.CODPROD = PRO.CODPROD ");
		// The DHTIPOPER = DHALTER match ties each note to the operation-type version recorded on
		// it.
		sql.appendSql(" 	INNER JOIN TGFTOP TIO ON CAB.CODTIPOPER = TIO.CODTIPOPER AND CAB.DHTIPOPER = TIO.DHALTER ");
		// The parameter widens the filter so operations that only move third-party balance also
		// count.
		if (armControlaEstTerc) {
			sql.appendSql(" 	AND (TIO.ATUALEST IN ('E','B') OR TIO.ATUSALDOCONT IN ('E','B')) ");
		} else {
			sql.appendSql(" 	AND TIO.ATUALEST IN ('E','B') ");
		}
		
		sql.appendSql(" WHERE ");
		// Balance takes every movement up to the end date, including type '3' and 'B' operations.
		// The entry query only takes entries inside the period.
		sql.appendSql(" 	CAB.TIPMOV IN ('N','1','3') ");
		sql.appendSql(" 	AND CAB.DTMOV <= :DATE2 ");
		sql.appendSql(" 	AND CON.NUMCONTRATO =:NUMCONTRATO ");
		// The IS NULL branch is needed because <> '3' alone drops operation types whose ARMTIPAPU
		// is null.
		sql.appendSql(" 	AND CAB.CODTIPOPER IN (SELECT CODTIPOPER FROM TGFTOP WHERE ARMTIPAPU <> '3' OR ARMTIPAPU IS NULL) ");
		sql.appendSql(" GROUP BY ");
		sql.appendSql(" 	CAB.NUNOTA, ");
		sql.appendSql(" 	CAB.CODTIPOPER, ");
		sql.appendSql(" 	CAB.NUMNOTA, ");
		sql.appendSql(" 	CON.NUMCONTRATO, ");
		sql.appendSql(" 	CON.CODPARC, ");
		sql.appendSql(" 	ITE.SEQUENCIA, ");
		sql.appendSql(" 	CAB.DTMOV, ");
		sql.appendSql(" 	CON.TIPCOBR, ");
		sql.appendSql(" 	CON.PERCOBRAAR, ");
		sql.appendSql(" 	CON.UNICONVSC, ");
		sql.appendSql(" 	CON.FORMFATEXPREC, ");
		sql.appendSql(" 	ITE.QTDNEG, ");
		sql.appendSql(" 	CON.FORMFATARMAZE, CON.TIPQUEBRA, CAB.TIPMOV,CON.DTCONTRATO,CON.DIACARECAR,CON.COBPROPORCAR, ");
		sql.appendSql(" 	ITE.CODPROD, PRO.DESCRPROD, CON.GRUPO ");
		sql.appendSql(" ORDER BY ");
		sql.appendSql(" 	CAB.DTMOV, CAB.NUNOTA ");

		// Setando os parametros da query
		sql.setNamedParameter("DATE2", convertDataTimeStamp(dataFim, false));
		sql.setNamedParameter("CODSERV", codServ);
		sql.setNamedParameter("NUMCONTRATO", numContrato);

		return sql;
		
	}
	
	/**
	 * Returns an unexecuted query over the contract's entry notes dated from dataInicio to
	 * dataFim; the caller runs and releases it.
	 */
	public static NativeSql getResultApuracaoArmazenagem(BigDecimal numContrato, JdbcWrapper jdbc, Date dataFim, Date dataInicio, BigDecimal codServ, Date dataInicial, Date dataFinal) throws Exception {
		boolean armControlaEstTerc = MGECoreParameter.getParameterAsBoolean("mgearmazem.controla.estoque.terceiro");
        NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(" SELECT ");
		sql.appendSql(" 	CAB.NUNOTA, ");
		sql.appendSql(" 	CAB.NUMNOTA, ");
		sql.appendSql(" 	CON.NUMCONTRATO, ");
		sql.appendSql(" 	CON.TIPQUEBRA, ");
		sql.appendSql(" 	CON.CODPARC, ");
		sql.appendSql(" 	( ");
		sql.appendSql(" 		SELECT ");
		sql.appendSql(" 			NOMEPARC ");
		sql.appendSql(" 		FROM ");
		sql.appendSql(" 			TGFPAR ");
		sql.appendSql(" 		WHERE ");
		sql.appendSql(" 			CODPARC = CON.CODPARC ");
		sql.appendSql(" 	) AS NOME, ");
		sql.appendSql(" 	ITE.QTDNEG, ");
		sql.appendSql(" 	CAB.DTMOV, ");
		sql.appendSql(" 	CON.TIPCOBR, ");
		sql.appendSql(" 	CON.PERCOBRAAR, ");
		sql.appendSql(" 	CON.UNICONVSC, ");
		sql.appendSql(" 	CON.FORMFATEXPREC, ");
		sql.appendSql(" 	ITE.QTDNEG AS PESOTOTAL, ");
		sql.appendSql(" 	CON.FORMFATARMAZE, CAB.TIPMOV, CON.DIACARECAR, CON.COBPROPORCAR, CON.DTCONTRATO, ");
		sql.appendSql(" 	(SELECT COUNT(*) FROM TGAPESI I WHERE I.NUMPESAGEM = (SELECT NUMPESAGEM FROM TGAPESI WHERE NUNOTA = CAB.NUNOTA)) AS QTDPESAGEM, ");
		sql.appendSql(" 	ITE.CODPROD, PRO.DESCRPROD, CON.GRUPO ");
		sql.appendSql(" FROM ");
		sql.appendSql(" 	TGFCAB CAB ");
		sql.appendSql(" 	INNER JOIN TGFITE ITE ON CAB.NUNOTA = ITE.NUNOTA ");
		sql.appendSql(" 	INNER JOIN TCSCON CON ON CON.NUMCONTRATO = CAB.NUMCONTRATO ");
		sql.appendSql(" 	INNER JOIN TCSPSC PSC ON PSC.NUMCONTRATO = CAB.NUMCONTRATO ");
		sql.appendSql(" 	INNER JOIN TGFPRO PRO ON ITE.CODPROD = PRO.CODPROD ");
		sql.appendSql(" 	INNER JOIN TGFTOP TIO ON CAB.CODTIPOPER = TIO.CODTIPOPER AND CAB.DHTIPOPER = TIO.DHALTER ");
		if (armControlaEstTerc) {
			sql.appendSql(" 	AND (TIO.ATUALEST = 'E' OR TIO.ATUSALDOCONT = 'E')");
		} else {
			sql.appendSql(" 	AND TIO.ATUALEST = 'E' ");
		}
		sql.appendSql(" WHERE ");
		sql.appendSql(" 	CAB.TIPMOV IN ('N', '1') ");
		sql.appendSql(" 	AND PSC.NUMCONTRATO = CAB.NUMCONTRATO ");
		sql.appendSql(" 	AND CAB.DTMOV >= :DATE1 AND  CAB.DTMOV <= :DATE2 ");
		sql.appendSql(" 	AND CON.NUMCONTRATO =:NUMCONTRATO ");
		sql.appendSql(" 	AND CAB.CODTIPOPER IN (SELECT CODTIPOPER FROM TGFTOP WHERE ARMTIPAPU <> '3' OR ARMTIPAPU IS NULL) ");
		sql.appendSql(" GROUP BY ");
		sql.appendSql(" 	CAB.NUNOTA, ");
		sql.appendSql(" 	CAB.NUMNOTA, ");
		sql.appendSql(" 	CON.NUMCONTRATO, ");
		sql.appendSql(" 	CON.TIPQUEBRA, ");
		sql.appendSql(" 	CON.CODPARC, ");
		sql.appendSql(" 	ITE.QTDNEG, ");
		sql.appendSql(" 	CAB.DTMOV, ");
		sql.appendSql(" 	CON.TIPCOBR, ");
		sql.appendSql(" 	CON.PERCOBRAAR, ");
		sql.appendSql(" 	CON.UNICONVSC, ");
		sql.appendSql(" 	CON.FORMFATEXPREC, ");
		sql.appendSql(" 	ITE.QTDNEG, ");
		sql.appendSql(" 	CON.FORMFATARMAZE, CAB.TIPMOV, CON.DIACARECAR, CON.COBPROPORCAR, CON.DTCONTRATO, ");
		sql.appendSql(" 	ITE.CODPROD, PRO.DESCRPROD, CON.GRUPO ");
		sql.appendSql(" ORDER BY ");
		sql.appendSql(" 	CAB.DTMOV ");

		SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");
		
		// Setando os parametros da query
		sql.setNamedParameter("DATE1", formatador.format(dataInicio));
		sql.setNamedParameter("DATE2", formatador.format(dataFim));
		sql.setNamedParameter("CODSERV", codServ);
		sql.setNamedParameter("NUMCONTRATO", numContrato);

		return sql;
	}
}
