package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.BigDecimalUtil;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import org.springframework.jdbc.support.JdbcUtils;

public class ArmazensGeraisHelper {	
	
	/**
	 * Lists the open balance per item of a contract's released notes. It first takes items of
	 * movement-type '1' notes linked through TGFVAR to movement-type 'N' notes. It then takes
	 * items of movement-type '1' notes whose operation type passes the stock filter. Finally it
	 * adds the quantities served by movement-type '3' notes. The result is sorted by note number.
	 */
	public static List<NotaDifBal> ValidarEstoqueNota(final EntityFacade dwfFacade, BigDecimal numContrato, BigDecimal peso, boolean isPedido) throws Exception, SQLException{
		
		List<NotaDifBal> listNota = new ArrayList<NotaDifBal>();
		ResultSet rsNotas = null;
		ResultSet rsItens = null;
		ResultSet rsTransProp = null;
		NativeSql nativeSql = new NativeSql(dwfFacade.getJdbcWrapper());
		// This is read once, so both stock queries below apply the same filter.
		boolean armControlaEstTerc = MGECoreParameter.getParameterAsBoolean("mgearmazem.controla.estoque.terceiro");
		
		try {
			
			nativeSql.appendSql(" SELECT ");
			nativeSql.appendSql(" 	(SELECT COUNT(*) FROM TGFVAR V WHERE V.NUNOTA = DEP.NUNOTA) AS QTDDEP,");
			nativeSql.appendSql(" 	DEP.NUNOTA, ");
			nativeSql.appendSql(" 	DEP.SEQUENCIA, ");
			nativeSql.appendSql(" 	DEP.CODPROD, ");
			nativeSql.appendSql(" 	DEP.VLRUNIT, ");
			// SINAL is negative when the origin item holds less than the destination item, and
			// then the origin quantity caps the balance. For example, with origin 80, destination
			// 100 and delivered 30, SINAL is -20 and the total is 80 - 30 = 50. With origin 120,
			// SINAL is 20 and the total is 100 - 30 = 70.
			nativeSql.appendSql(" 	SUM(ROM.QTDNEG - DEP.QTDNEG)  AS SINAL ,");
			nativeSql.appendSql(" 	SUM( ROM.QTDNEG - DEP.QTDENTREGUE ) AS CASOMENOR,");
			nativeSql.appendSql(" 	SUM( DEP.QTDNEG - DEP.QTDENTREGUE ) AS CASOMAOIR");
			nativeSql.appendSql(" FROM ");
			nativeSql.appendSql(" 	TGFVAR VAR ");
			nativeSql.appendSql(" LEFT JOIN TGFITE DEP ON ");
			nativeSql.appendSql(" 	DEP.NUNOTA = VAR.NUNOTA   AND DEP.SEQUENCIA = VAR.SEQUENCIA");
			nativeSql.appendSql(" LEFT JOIN TGFITE ROM ON ");
			nativeSql.appendSql(" 	ROM.NUNOTA = VAR.NUNOTAORIG  AND ROM.SEQUENCIA = VAR.SEQUENCIA");
			nativeSql.appendSql(" WHERE ");
			nativeSql.appendSql(" 	VAR.NUNOTAORIG IN( ");
			nativeSql.appendSql(" 		SELECT ");
			nativeSql.appendSql(" 			C.NUNOTA ");
			nativeSql.appendSql(" 		FROM ");
			nativeSql.appendSql(" 			TGFCAB C ");
			nativeSql.appendSql(" 		WHERE ");
			nativeSql.appendSql(" 			C.TIPMOV = 'N' ");
			nativeSql.appendSql(" 			AND C.STATUSNOTA = 'L' ");
			nativeSql.appendSql(" 			AND C.NUMCONTRATO = :NUMCONTRATO ");
			nativeSql.appendSql(" 	) ");
			nativeSql.appendSql(" 	AND VAR.NUNOTA IN( ");
			nativeSql.appendSql(" 		SELECT ");
			nativeSql.appendSql(" 			C.NUNOTA ");
			nativeSql.appendSql(" 		FROM ");
			nativeSql.appendSql(" 			TGFCAB C ");
			nativeSql.appendSql(" 		WHERE ");
			nativeSql.appendSql(" 			C.TIPMOV = '1' ");
			nativeSql.appendSql(" 			AND C.STATUSNOTA = 'L' ");
			nativeSql.appendSql(" 			AND C.NUMCONTRATO = :NUMCONTRATO ");
			nativeSql.appendSql(" 	) ");
			nativeSql.appendSql(" GROUP BY ");
			nativeSql.appendSql(" 	DEP.NUNOTA, ");
			nativeSql.appendSql(" 	DEP.SEQUENCIA, ");
			nativeSql.appendSql(" 	DEP.CODPROD, ");
			nativeSql.appendSql(" 	DEP.VLRUNIT ");
			nativeSql.appendSql(" 	ORDER BY DEP.NUNOTA ");
			nativeSql.setNamedParameter("NUMCONTRATO" , numContrato);
    			
    			Collection<BigDecimal> notasFaturar = new ArrayList<BigDecimal>();
    			rsNotas = nativeSql.executeQuery();
    			BigDecimal totais = BigDecimalUtil.ZERO_VALUE;
    			while (rsNotas.next()){
    				NotaDifBal nota = new NotaDifBal();
    				//nota com um único vínculo em TGFVAR: usa o saldo do próprio item
    				if (new BigDecimal(1).compareTo(rsNotas.getBigDecimal("QTDDEP")) == 0 ) {
    					nota.setCodProd(rsNotas.getBigDecimal("CODPROD"));
    					nota.setNuNota(rsNotas.getBigDecimal("NUNOTA"));
    					nota.setSequencia(rsNotas.getBigDecimal("SEQUENCIA"));
					// A null SINAL, as when the LEFT JOIN finds no origin item, falls through to
					// the destination-based balance.
					if(rsNotas.getBigDecimal("SINAL") != null && BigDecimalUtil.ZERO_VALUE.compareTo(rsNotas.getBigDecimal("SINAL")) > 0 ) {
						nota.setTotal(rsNotas.getBigDecimal("CASOMENOR"));
						// A null balance counts as zero in the running total, while the entry
						// itself keeps the null.
						totais = totais.add((rsNotas.getBigDecimal("CASOMENOR") != null) ? rsNotas.getBigDecimal("CASOMENOR") : BigDecimalUtil.ZERO_VALUE);
					}else {
						nota.setTotal(rsNotas.getBigDecimal("CASOMAOIR"));
						totais = totais.add((rsNotas.getBigDecimal("CASOMAOIR") != null) ? rsNotas.getBigDecimal("CASOMAOIR") : BigDecimalUtil.ZERO_VALUE);
					}
    					nota.setVlrUnit(rsNotas.getBigDecimal("VLRUNIT"));
    					listNota.add(nota);
    				}else {
    					// A note with several TGFVAR links appears on several grouped rows. The
    					// collection makes each such note expand only once, reading all of its
    					// sequences.
    					if (!notasFaturar.contains(rsNotas.getBigDecimal("NUNOTA"))) {
			    			NativeSql sqlItens = new NativeSql(dwfFacade.getJdbcWrapper());
			    			sqlItens.appendSql(" 	SELECT ");
			    			sqlItens.appendSql(" 		SUM( QTDNEG - QTDENTREGUE ) AS TOTAL, ");
			    			sqlItens.appendSql(" 		SEQUENCIA ");
			    			sqlItens.appendSql(" 	FROM ");
			    			sqlItens.appendSql(" 		TGFITE ");
			    			sqlItens.appendSql(" 	WHERE ");
			    			sqlItens.appendSql(" 	NUNOTA = :NUNOTA ");
			    			sqlItens.appendSql(" 	GROUP BY ");
			    			sqlItens.appendSql(" 		SEQUENCIA ");
			    			sqlItens.setNamedParameter("NUNOTA", rsNotas.getBigDecimal("NUNOTA"));
			    			rsItens = sqlItens.executeQuery();
			    			while (rsItens.next()) {
			    				nota = new NotaDifBal();
			    				// Product and unit price come from the first grouped row seen for
			    				// the note and are repeated for every sequence.
			    				nota.setCodProd(rsNotas.getBigDecimal("CODPROD"));
			    				nota.setNuNota(rsNotas.getBigDecimal("NUNOTA"));
			    				nota.setSequencia(rsItens.getBigDecimal("SEQUENCIA"));
			    				nota.setTotal(rsItens.getBigDecimal("TOTAL"));
			    				totais = totais.add(rsItens.getBigDecimal("TOTAL"));
			    				nota.setVlrUnit(rsNotas.getBigDecimal("VLRUNIT"));
			    				listNota.add(nota);
			    			}
			    			notasFaturar.add(rsNotas.getBigDecimal("NUNOTA"));
    					}
    				}	 
    			}
    			NativeSql sqlTotal = new NativeSql(dwfFacade.getJdbcWrapper());
				sqlTotal.appendSql(" SELECT ");
				sqlTotal.appendSql(" 	SUM(ITE.QTDNEG - ITE.QTDENTREGUE) AS TOTAL ");
				sqlTotal.appendSql(" FROM ");
				sqlTotal.appendSql(" 	TGFCAB CAB, ");
				sqlTotal.appendSql(" 	TGFITE ITE, ");
				sqlTotal.appendSql(" 	TGFTOP TT ");
				sqlTotal.appendSql(" WHERE ");
				sqlTotal.appendSql(" 	CAB.NUNOTA = ITE.NUNOTA ");
				sqlTotal.appendSql(" 	AND CAB.CODTIPOPER = TT.CODTIPOPER ");
				sqlTotal.appendSql(" 	AND CAB.DHTIPOPER = TT.DHALTER ");
                // With the third-party stock parameter on, operation types with ATUSALDOCONT 'E'
                // count as well as those with ATUALEST 'E'.
                if(armControlaEstTerc){
                	sqlTotal.appendSql(" 	AND (TT.ATUALEST = 'E' OR TT.ATUSALDOCONT = 'E')");
                }else{
					sqlTotal.appendSql(" 	AND TT.ATUALEST = 'E' ");
                }
				sqlTotal.appendSql(" 	AND CAB.TIPMOV = :TIPMOV ");
				sqlTotal.appendSql(" 	AND CAB.STATUSNOTA = 'L' ");
				sqlTotal.appendSql(" 	AND CAB.NUMCONTRATO = :NUMCONTRATO ");
				sqlTotal.setNamedParameter("NUMCONTRATO" , numContrato);
				// isPedido only changes the movement type of this total. The listing below always
				// uses movement type '1'.
				if (isPedido) {
					sqlTotal.setNamedParameter("TIPMOV", "2");
				}else {
					sqlTotal.setNamedParameter("TIPMOV", "1");
				}
				rsTransProp = sqlTotal.executeQuery();
    			boolean isTransProp = false;
    			// A SUM without GROUP BY returns one row even when no note matches, with TOTAL
    			// null, so this flag is set whenever the query runs and the listing below always
    			// follows.
    			if(rsTransProp.next()) {
    				// A null sum counts as zero.
    				totais = totais.add((rsTransProp.getBigDecimal("TOTAL") != null) ? rsTransProp.getBigDecimal("TOTAL") : BigDecimalUtil.ZERO_VALUE);
    				isTransProp = true;
    			}
    			
				if (isTransProp) {
					nativeSql = new NativeSql(dwfFacade.getJdbcWrapper());
					nativeSql.appendSql(" SELECT ");
					nativeSql.appendSql(" 	CAB.NUNOTA, ");
					nativeSql.appendSql(" 	ITE.SEQUENCIA, ");
					nativeSql.appendSql(" 	ITE.CODPROD, ");
					nativeSql.appendSql(" 	ITE.VLRUNIT, ");
					nativeSql.appendSql(" 	SUM( ITE.QTDNEG - ITE.QTDENTREGUE ) AS TOTAL ");
					nativeSql.appendSql(" FROM ");
					nativeSql.appendSql(" 	TGFCAB CAB, ");
					nativeSql.appendSql(" 	TGFITE ITE, ");
					nativeSql.appendSql(" 	TGFTOP TT ");
					nativeSql.appendSql(" WHERE ");
					nativeSql.appendSql(" 	CAB.NUNOTA = ITE.NUNOTA ");
					nativeSql.appendSql(" 	AND CAB.CODTIPOPER = TT.CODTIPOPER ");
					nativeSql.appendSql(" 	AND CAB.DHTIPOPER = TT.DHALTER ");
					if(armControlaEstTerc){
						nativeSql.appendSql(" 	AND (TT.ATUALEST = 'E' OR TT.ATUSALDOCONT = 'E')");
					}else{
						nativeSql.appendSql(" 	AND TT.ATUALEST = 'E' ");
					}
					nativeSql.appendSql(" 	AND CAB.TIPMOV = '1' ");
					nativeSql.appendSql(" 	AND CAB.STATUSNOTA = 'L' ");
					nativeSql.appendSql(" 	AND CAB.NUMCONTRATO = :NUMCONTRATO");
					nativeSql.appendSql(" GROUP BY  ");
					nativeSql.appendSql(" CAB.NUNOTA, ");
					nativeSql.appendSql(" 	ITE.SEQUENCIA, ");
					nativeSql.appendSql(" 	ITE.CODPROD, ");
					nativeSql.appendSql(" 	ITE.VLRUNIT ");
					nativeSql.appendSql(" ORDER BY CAB.NUNOTA ");
	    			nativeSql.setNamedParameter("NUMCONTRATO" , numContrato);
	    			rsNotas = nativeSql.executeQuery();
	    			while (rsNotas.next()){
	    				NotaDifBal nota = new NotaDifBal();
    					nota.setCodProd(rsNotas.getBigDecimal("CODPROD"));
	    				nota.setNuNota(rsNotas.getBigDecimal("NUNOTA"));
	    				nota.setSequencia(rsNotas.getBigDecimal("SEQUENCIA"));
	    				nota.setTotal(rsNotas.getBigDecimal("TOTAL"));
	    				nota.setVlrUnit(rsNotas.getBigDecimal("VLRUNIT"));
	    				listNota.add(nota);
	    				
	    			}
				}
    			// Entries are sorted by note number. Collections.sort is stable, so entries of one
    			// note keep the order in which they were added.
    			Collections.sort(listNota, new Comparator<NotaDifBal>() {
    				@Override
    				public int compare(NotaDifBal o1, NotaDifBal o2) {
    					if(o1.getNuNota()!= null && o2.getNuNota() != null)
    						return o1.getNuNota().compareTo(o2.getNuNota());		
    					return 0;
    				}
    			});
    			
    			// Each entry gets the quantity already served by movement-type '3' notes whose
    			// operation type has ATUALEST 'N'.
    			for(NotaDifBal nota1 : listNota) {
    				nativeSql = new NativeSql(dwfFacade.getJdbcWrapper());
    				nativeSql.appendSql(" SELECT ");
    				nativeSql.appendSql(" V.QTDATENDIDA AS TOTAL");
    				nativeSql.appendSql(" FROM");
    				nativeSql.appendSql(" TGFVAR V,");
    				nativeSql.appendSql(" 	TGFCAB CAB,");
    				nativeSql.appendSql(" 	TGFTOP TOOP");
    				nativeSql.appendSql(" WHERE");
    				nativeSql.appendSql(" 	CAB.NUNOTA = V.NUNOTA");
    				nativeSql.appendSql(" 	AND CAB.CODTIPOPER = TOOP.CODTIPOPER");
    				nativeSql.appendSql(" 	AND CAB.DHTIPOPER = TOOP.DHALTER");
    				nativeSql.appendSql("   AND V.NUNOTAORIG = :NUNOTAORIG");
    				nativeSql.appendSql(" 	AND CAB.TIPMOV = '3'");
    				nativeSql.appendSql(" 	AND TOOP.ATUALEST = 'N'");
    				// The lookup is by note only, not by sequence, so every entry of the same note
    				// gets the full sum of that note's matching TGFVAR rows added.
    				nativeSql.setNamedParameter("NUNOTAORIG", nota1.nuNota);
    				rsNotas = nativeSql.executeQuery();
    				while(rsNotas.next()) {   					
    					nota1.total = nota1.total.add(rsNotas.getBigDecimal("TOTAL"));
    				}
    			}
    			return listNota;
		}finally {
			NativeSql.releaseResources(nativeSql);
			// JdbcUtils.closeResultSet ignores null, so result sets that were never opened are
			// skipped.
			JdbcUtils.closeResultSet(rsNotas);
			JdbcUtils.closeResultSet(rsItens);
			JdbcUtils.closeResultSet(rsTransProp);
		}
	}
	
	/**
	 * Lists the open balance per note, sequence, product and unit price for the contract's
	 * released notes of the operation type set in "mgearmazem.gerar.nf.impureza.codTipOper",
	 * ordered by note number.
	 */
	public static List<NotaDifBal> getNotasImpurezaEntrada(final EntityFacade dwfFacade, BigDecimal numContrato, BigDecimal peso) throws Exception, SQLException{
		List<NotaDifBal> listNota = new ArrayList<NotaDifBal>();
		NativeSql nativeSql = new NativeSql(dwfFacade.getJdbcWrapper());

		nativeSql.appendSql(" SELECT ");
		nativeSql.appendSql(" 	CAB.NUNOTA, ");
		nativeSql.appendSql(" 	ITE.SEQUENCIA, ");
		nativeSql.appendSql(" 	ITE.CODPROD, ");
		nativeSql.appendSql(" 	ITE.VLRUNIT, ");
		// The open balance is QTDNEG minus QTDENTREGUE, for example 100 - 40 = 60.
		nativeSql.appendSql(" 	SUM( ITE.QTDNEG - ITE.QTDENTREGUE ) AS TOTAL ");
		nativeSql.appendSql(" FROM ");
		nativeSql.appendSql(" 	TGFCAB CAB, ");
		nativeSql.appendSql(" 	TGFITE ITE, ");
		nativeSql.appendSql(" 	TGFTOP TT ");
		nativeSql.appendSql(" WHERE ");
		nativeSql.appendSql(" 	CAB.NUNOTA = ITE.NUNOTA ");
		nativeSql.appendSql(" 	AND CAB.CODTIPOPER = TT.CODTIPOPER ");
		nativeSql.appendSql(" 	AND CAB.DHTIPOPER = TT.DHALTER ");
		nativeSql.appendSql(" 	AND CAB.CODTIPOPER = :CODTIPOPER ");
		nativeSql.appendSql(" 	AND CAB.STATUSNOTA = 'L' ");
		nativeSql.appendSql(" 	AND CAB.NUMCONTRATO = :NUMCONTRATO");
		nativeSql.appendSql(" GROUP BY  ");
		nativeSql.appendSql(" CAB.NUNOTA, ");
		nativeSql.appendSql(" 	ITE.SEQUENCIA, ");
		nativeSql.appendSql(" 	ITE.CODPROD, ");
		nativeSql.appendSql(" 	ITE.VLRUNIT ");
		nativeSql.appendSql(" ORDER BY CAB.NUNOTA ");
		nativeSql.setNamedParameter("CODTIPOPER", MGECoreParameter.getParameterAsInt("mgearmazem.gerar.nf.impureza.codTipOper"));
		nativeSql.setNamedParameter("NUMCONTRATO" , numContrato);
		
		Collection<BigDecimal> notasFaturar = new ArrayList<BigDecimal>();
		ResultSet rsets = nativeSql.executeQuery();
		BigDecimal totais = BigDecimalUtil.ZERO_VALUE;
		NotaDifBal nota = new NotaDifBal();
		while (rsets.next()){
			nota = new NotaDifBal();
			nota = new NotaDifBal();
			nota.setCodProd(rsets.getBigDecimal("CODPROD"));
			nota.setNuNota(rsets.getBigDecimal("NUNOTA"));
			nota.setSequencia(rsets.getBigDecimal("SEQUENCIA"));
			nota.setTotal(rsets.getBigDecimal("TOTAL"));
			totais = totais.add(rsets.getBigDecimal("TOTAL"));
			nota.setVlrUnit(rsets.getBigDecimal("VLRUNIT"));
			listNota.add(nota);
		}
		return listNota;
	}
	
}
