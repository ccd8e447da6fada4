package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.ArrayList;
import java.util.List;
import org.springframework.jdbc.support.JdbcUtils;

public class ArmazensGeraisHelper {
	
	public static BigDecimal getValorRetencao(JdbcWrapper jdbc, EntityFacade dwfFacade, BigDecimal numContrato, boolean isEstoque) throws Exception {
		BigDecimal vlrRetencao = BigDecimalUtil.ZERO_VALUE;
		BigDecimal qtdAtendida = BigDecimalUtil.ZERO_VALUE;
		ResultSet rset1 = null;
		NativeSql sql1 = null;
		NativeSql sql2 = null;
		ResultSet rset = null;
		try {			
			Timestamp dtInicis = TimeUtils.getNow();
			String perCob = "";
			// Without a contract, or when none is found, the start is now and the billing period
			// is empty.
			if(numContrato != null) {
				DynamicVO contVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral", new Object[] {numContrato});
				if(contVO != null) {
					dtInicis = contVO.asTimestamp("DTCONTRATO");
					perCob = contVO.asString("PERCOBRA");
				}
			}
			Calendar dtInicio = new GregorianCalendar();
			dtInicio.setTimeInMillis(dtInicis.getTime());
			Calendar dtFinal = new GregorianCalendar();
			dtFinal.setTime(dtInicio.getTime());
			Calendar dtHoje = new GregorianCalendar();
			dtHoje.setTimeInMillis(TimeUtils.getToday());
			Calendar dtFinals = new GregorianCalendar();
			
			// Each pass covers one billing window, from dtInicio up to dtFinal. If the start date
			// is not before today, no pass runs and the result is zero.
			while(dtHoje.compareTo(dtFinal) > 0) {
				
				if("Q".equals(perCob)){
					// Day/16 is 0 for days 1 to 15 and 1 for days 16 to 31. The loop below steps a
					// day at a time until that value changes, so a start on the 10th ends on the
					// 16th, and a start on the 20th ends on the 1st of the next month.
					int quinzena = dtFinal.get(Calendar.DAY_OF_MONTH) / 16;
					while (quinzena == dtFinal.get(Calendar.DAY_OF_MONTH) / 16) {
						dtFinal.add(Calendar.DATE, 1);
					}
					dtFinals.setTime(dtFinal.getTime());
					dtFinals.add(Calendar.DAY_OF_MONTH, -1);
					// A half-month window that starts on the 15th is moved to start on the 16th
					// before its movements are queried.
					if(dtInicio.get(Calendar.DAY_OF_MONTH) == 15) {
						dtInicio.add(Calendar.DAY_OF_MONTH, 1);
					}
				} else if("M".equals(perCob)){
					// The month end plus one day makes dtFinal the first day of the next month.
					dtFinal.setTimeInMillis(TimeUtils.getMonthEnd(dtFinal.getTimeInMillis()));
					dtFinal.add(Calendar.DAY_OF_MONTH, 1);
					dtFinals.setTime(dtFinal.getTime());
					dtFinals.add(Calendar.DAY_OF_MONTH, -1);
				} else {
					// Any other billing period is handled as a single window that ends today, so
					// the loop makes only one pass.
					dtFinal.setTime(dtHoje.getTime());
					dtFinals.setTime(dtFinal.getTime());
				}
				
				sql2 = getResultSetExpRecp(jdbc, dtInicio, dtFinal, numContrato);
				rset1 = sql2.executeQuery();
				BigDecimal total = BigDecimalUtil.ZERO_VALUE;
				sql1 = new NativeSql(jdbc);
				sql1.appendSql(" SELECT ");
				sql1.appendSql(" 	SUM( ITE.QTDNEG ) AS TOTAL ");
				sql1.appendSql(" FROM ");
				sql1.appendSql(" 	TGFCAB CAB, ");
				sql1.appendSql(" 	TGFITE ITE, ");
				sql1.appendSql(" 	TGFTOP TIP ");
				sql1.appendSql(" WHERE ");
				sql1.appendSql(" 	CAB.NUNOTA = ITE.NUNOTA ");
				sql1.appendSql(" 	AND CAB.CODTIPOPER = TIP.CODTIPOPER ");
				sql1.appendSql(" 	AND TIP.TIPMOV = :TIPMOV ");
				sql1.appendSql(" 	AND CAB.NUMCONTRATO = :CONTRATO ");
				sql1.appendSql(" 	AND TIP.ARMTIPAPU = '6' ");
				// Both bounds are inclusive and are bound as dd/MM/yyyy strings.
				sql1.appendSql(" 	AND CAB.DTMOV >= :DATE1 AND  CAB.DTMOV <= :DATE2 ");
				SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");
				sql1.setNamedParameter("DATE1", formatador.format(dtInicio.getTime()));
				sql1.setNamedParameter("DATE2", formatador.format(dtFinal.getTime()));
				sql1.setNamedParameter("CONTRATO", numContrato);
				
				if(isEstoque){
					sql1.setNamedParameter("TIPMOV", new BigDecimal(3));
				} else {
					sql1.setNamedParameter("TIPMOV", new BigDecimal(4));
				}
				
				rset = sql1.executeQuery();
				
				if(rset.next()) {
					if(rset.getBigDecimal("TOTAL") != null) {
						qtdAtendida = qtdAtendida.add(rset.getBigDecimal("TOTAL"));
					}
				}
				
				while (rset1.next()) {
					BigDecimal vlrNeg = rset1.getBigDecimal("QTDNEG");
					// When FORMFATEXPREC is 'S', the note's quantity is replaced by its weighed
					// net weight.
					if("S".equals(rset1.getString("FORMFATEXPREC"))) {
						if(rset1.getBigDecimal("QTDPESAGEM").compareTo(new BigDecimal(1)) > 0) {
							vlrNeg = calcularPesoLiquidoPara2Pesagens(jdbc, rset1.getBigDecimal("NUNOTA"), true);
						} else {
							vlrNeg = calcularPesoLiquidoPara2Pesagens(jdbc, rset1.getBigDecimal("NUNOTA"), false);
						}
					}
					
					total = total.add(BigDecimalUtil.getRounded(vlrNeg, 2));
									
					// Only rows with TIPCOBR 'P' add to the retention.
					if("P".equals(rset1.getString("TIPCOBR"))) {
						if(rset1.getBigDecimal("DIACARENCEX").compareTo(BigDecimalUtil.ZERO_VALUE) == 0) {
							// With no grace days the retention is quantity × contract value / 100,
							// rounded to 2 places. Example: 1000 × 2.5 / 100 = 25.00.
							vlrRetencao = vlrRetencao.add(BigDecimalUtil.getRounded(vlrNeg.multiply(getValorTotalContrato(jdbc, rset1.getBigDecimal("NUCLL"), rset1.getBigDecimal("TABPRECUMI"), rset1.getString("TIPCOBR")), BigDecimalUtil.MATH_CTX).divide(BigDecimalUtil.CEM_VALUE), 2));
						} else { 
							// When there are grace days, the stored RETENCAO is used instead, and
							// null counts as zero.
							vlrRetencao = vlrRetencao.add(rset1.getBigDecimal("RETENCAO") == null ? BigDecimalUtil.ZERO_VALUE : rset1.getBigDecimal("RETENCAO"));
						}
					}
				}
				
				// The next window starts where this one ended.
				dtInicio.setTime(dtFinal.getTime());
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			NativeSql.releaseResources(sql1);
			NativeSql.releaseResources(sql2);
			JdbcUtils.closeResultSet(rset1);
			JdbcUtils.closeResultSet(rset);
		}
		
		// The result is the accumulated retention minus the quantity already attended in every
		// window.
		return vlrRetencao.subtract(qtdAtendida);
	}
	
	/**
	 * Reads only the first weighing row of the note. When no weighing is found, it returns zero.
	 */
	public static BigDecimal calcularPesoLiquidoPara2Pesagens(JdbcWrapper jdbc, BigDecimal nuNota, boolean isMultiPes) throws Exception{
		ResultSet rset = null;
		NativeSql sql1 = null;
		BigDecimal vlrTotal = BigDecimalUtil.ZERO_VALUE;
		try {
			sql1 = new NativeSql(jdbc);
			sql1.appendSql(" SELECT ");
			sql1.appendSql(" 	PES.PESOLIQ, ");
			sql1.appendSql(" 	PES.PESOCORRIGIDO, ");
			sql1.appendSql(" 	ITE.PESOROMANEIO, ");
			sql1.appendSql(" 	ITE.NUNOTA ");
			sql1.appendSql(" FROM ");
			sql1.appendSql(" 	TGAPES PES, ");
			sql1.appendSql(" 	TGAPESI ITE ");
			sql1.appendSql(" WHERE ");
			sql1.appendSql(" 	PES.NUMPESAGEM = ITE.NUMPESAGEM ");
			sql1.appendSql(" 	AND ITE.NUNOTA = :NUNOTA ");
			sql1.setNamedParameter("NUNOTA", nuNota);
			rset = sql1.executeQuery();
			if(rset.next()){
				if(isMultiPes) {
					// With several weighings the romaneio weight is scaled by the
					// liquid-to-corrected ratio. Example: PESOLIQ 1100, PESOCORRIGIDO 1000 and
					// PESOROMANEIO 500 give 500 + 500 × 0.1 = 550.
					BigDecimal media = rset.getBigDecimal("PESOLIQ").subtract(rset.getBigDecimal("PESOCORRIGIDO")).divide(rset.getBigDecimal("PESOCORRIGIDO"), BigDecimalUtil.MATH_CTX);
					vlrTotal = rset.getBigDecimal("PESOROMANEIO").add(rset.getBigDecimal("PESOROMANEIO").multiply(media));
				} else {
					vlrTotal = rset.getBigDecimal("PESOLIQ");
				}
			}
			
		} finally {
			NativeSql.releaseResources(sql1);
			JdbcUtils.closeResultSet(rset);
		}
		
		return vlrTotal;
	}
	
	/**
	 * TOTAL counts how many items share the note's weighing, and it decides whether the weights
	 * are split by romaneio.
	 */
	public static Pesagem calcularPesoLiquidoPara2Pesagens2(JdbcWrapper jdbc, EntityFacade dwfFacade, BigDecimal nuNota) throws Exception{
		NativeSql sql = null;
		ResultSet rset = null;
		Pesagem pesagem = new Pesagem();
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql(" 	PES.NUMPESAGEM, ");
			sql.appendSql(" 	PES.PESOLIQ, ");
			sql.appendSql(" 	PES.PESODESCONTO, ");
			sql.appendSql(" 	PES.PESOCORRIGIDO, ");
			sql.appendSql(" 	LAU.TRANSGENIA, ITE.PESOROMANEIO, ");
			sql.appendSql(" 	(SELECT COUNT(*) FROM TGAPESI WHERE NUMPESAGEM = PES.NUMPESAGEM) AS TOTAL ");
			sql.appendSql(" FROM ");
			sql.appendSql(" 	TGAPES PES ");
			sql.appendSql(" LEFT JOIN TGAPESI ITE ON ");
			sql.appendSql(" 	( ");
			sql.appendSql(" 		PES.NUMPESAGEM = ITE.NUMPESAGEM ");
			sql.appendSql(" 	) ");
			sql.appendSql(" LEFT JOIN TGACLL LAU ON ");
			sql.appendSql(" 	( ");
			sql.appendSql(" 		LAU.NUNOTA = ITE.NUNOTA ");		
			sql.appendSql(" 	) ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" 	ITE.NUNOTA = :NUNOTA ");
			sql.appendSql(" GROUP BY ");
			sql.appendSql(" 	PES.NUMPESAGEM, ");
			sql.appendSql(" 	PES.PESOLIQ, ");
			sql.appendSql(" 	PES.PESODESCONTO, ");
			sql.appendSql(" 	PES.PESOCORRIGIDO, ");
			sql.appendSql(" 	LAU.TRANSGENIA, ");
			sql.appendSql(" 	ITE.PESOROMANEIO ");
			sql.setNamedParameter("NUNOTA", nuNota);
			rset = sql.executeQuery();
			if(rset.next()){
				// compareTo returns only -1, 0 or 1, so this branch runs only when more than one
				// item shares the weighing. Example: PESOLIQ 1000, PESOCORRIGIDO 900 and
				// PESOROMANEIO 450 give a net weight of 1000 × 450 / 900 = 500.
				if(rset.getBigDecimal("TOTAL").compareTo(new BigDecimal(1)) >= 1) {
					BigDecimal mediaPeso = rset.getBigDecimal("PESOLIQ").subtract(rset.getBigDecimal("PESOCORRIGIDO")).divide(rset.getBigDecimal("PESOLIQ"), BigDecimalUtil.MATH_CTX);
					BigDecimal mediaPesow = rset.getBigDecimal("PESOLIQ").multiply(rset.getBigDecimal("PESOROMANEIO")).divide(rset.getBigDecimal("PESOCORRIGIDO"), BigDecimalUtil.MATH_CTX);
					BigDecimal mediaPesoww = rset.getBigDecimal("PESODESCONTO").multiply(rset.getBigDecimal("PESOROMANEIO")).divide(rset.getBigDecimal("PESOCORRIGIDO"), BigDecimalUtil.MATH_CTX);

					pesagem.setPesoLiq(mediaPesow);
					pesagem.setPesoCorr(rset.getBigDecimal("PESOCORRIGIDO").add(rset.getBigDecimal("PESOCORRIGIDO").multiply(mediaPeso)));
					pesagem.setPesoDesc(mediaPesoww);
				} else {
					// With a single item the weights are taken as stored, and nulls become zero.
					pesagem.setPesoLiq(rset.getBigDecimal("PESOLIQ") == null ? BigDecimalUtil.ZERO_VALUE : rset.getBigDecimal("PESOLIQ"));
					pesagem.setPesoCorr(rset.getBigDecimal("PESOCORRIGIDO") == null ? BigDecimalUtil.ZERO_VALUE : rset.getBigDecimal("PESOCORRIGIDO"));
					pesagem.setPesoDesc(rset.getBigDecimal("PESODESCONTO") == null ? BigDecimalUtil.ZERO_VALUE : rset.getBigDecimal("PESODESCONTO"));
				}
				pesagem.setTrangenia(rset.getString("TRANSGENIA") == null ? "" : rset.getString("TRANSGENIA"));
			} 
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
		}
		return pesagem;
	}
	
	public static JsonObject getInfoFatContArmazenagem(BigDecimal nuContrato, BigDecimal codParc, BigDecimal codEmpr, BigDecimal codSaf, String status, Timestamp dataInic, Timestamp dataFin, String optionsListGrupo) throws Exception {
		// A product code of zero means no product filter.
		return getInfoFatContArmazenagem(nuContrato, codParc, codEmpr, BigDecimal.ZERO, codSaf, status, dataInic, dataFin, optionsListGrupo);
	}

	public static JsonObject getInfoFatContArmazenagem(BigDecimal nuContrato, BigDecimal codParc, BigDecimal codEmpr, BigDecimal codProd,
			BigDecimal codSaf, String status, Timestamp dataInic, Timestamp dataFin,
			String optionsListGrupo) throws Exception {

		JdbcWrapper jdbc = null;
		NativeSql sql1 = null;
		ResultSet rset = null;
		JsonArray listTaskArray = new JsonArray();
		
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			// Without a start date, the contract date is used as the lower bound of the filter
			// below.
			if(dataInic == null) {
				dataInic = NativeSql.getTimestamp("DTCONTRATO", "TCSCON", "NUMCONTRATO = :NUMCONTRATO", nuContrato);
			}
			
			sql1 = new NativeSql(jdbc);
			sql1.appendSql(" SELECT ");
			sql1.appendSql(" 	CON.NUMCONTRATO, ");
			sql1.appendSql(" 	NULLVALUE(CON.DTREFARMAZE, CON.DTCONTRATO) AS DATEREF, ");
			sql1.appendSql(" 	CON.CODPARC, CON.DIACARECAR, CON.COBPROPORCAR, ");
			sql1.appendSql(" 	( ");
			sql1.appendSql(" 		SELECT ");
			sql1.appendSql(" 			NOMEPARC ");
			sql1.appendSql(" 		FROM ");
			sql1.appendSql(" 			TGFPAR ");
			sql1.appendSql(" 		WHERE ");
			sql1.appendSql(" 			CODPARC = CON.CODPARC ");
			sql1.appendSql(" 	) AS NOME, ");
			sql1.appendSql(" 	CON.PERCOBRAAR, CON.FORMFATARMAZE, CON.COBPROPORCAR, CON.PERCOBRAAR, CON.GRUPO ");
			sql1.appendSql(" FROM TCSCON CON ");
			// The PSC alias exists only when a product code is given. validaCodigoProduto uses it
			// under the same condition, so both checks must stay in step.
			if(BigDecimal.ZERO.compareTo(codProd) < 0) {
				sql1.appendSql(" JOIN TCSPSC PSC ON CON.NUMCONTRATO = PSC.NUMCONTRATO ");
			}
			sql1.appendSql(" WHERE CON.TIPOARM = 'A' AND CON.NUMCONTRATO IS NOT NULL ");
			// Each filter applies only to a positive value, and zero means no filter. A null value
			// throws NullPointerException in compareTo.
			if(BigDecimal.ZERO.compareTo(nuContrato) < 0) {
				sql1.appendSql(" AND CON.NUMCONTRATO =:NUMCONTRATO ");
				sql1.setNamedParameter("NUMCONTRATO", nuContrato);
			}
			if(BigDecimal.ZERO.compareTo(codParc) < 0) {
				sql1.appendSql(" AND CON.CODPARC =:CODPARC ");
				sql1.setNamedParameter("CODPARC", codParc);
			}
			if(BigDecimal.ZERO.compareTo(codEmpr) < 0) {
				sql1.appendSql(" AND CON.CODEMP =:CODEMP ");
				sql1.setNamedParameter("CODEMP", codEmpr);
			}
			if(BigDecimal.ZERO.compareTo(codSaf) < 0) {
				sql1.appendSql(" AND CON.CODSAF =:CODSAF ");
				sql1.setNamedParameter("CODSAF", codSaf);
			}
			if(optionsListGrupo != null && !optionsListGrupo.isEmpty()) {
				List<String> grupos = separarListaGrupos(optionsListGrupo);
				StringBuilder inGrupos = new StringBuilder();
				for (int i = 0; i < grupos.size(); i++) {
					if (i > 0) {
						inGrupos.append(", ");
					}
					inGrupos.append(":GRUPOCON").append(i);
					// Each group is bound as its own parameter, GRUPOCON0, GRUPOCON1 and so on.
					sql1.setNamedParameter("GRUPOCON" + i, grupos.get(i));
				}
				sql1.appendSql(" AND (CON.GRUPO IN ( " + inGrupos.toString() + " ) ");
				// The ${NULL} token also passes through separarListaGrupos as an ordinary value.
				// It additionally lets contracts with no group match. The parenthesis opened above
				// is closed in either branch.
				if(optionsListGrupo.contains("${NULL}")) {
					sql1.appendSql(" OR CON.GRUPO IS NULL )");
				} else {
					sql1.appendSql(")");
				}
			}
			
			validaCodigoProduto(codProd, sql1);
			
			// Restricts companies according to the logged-in user's rule.
			CentralCertificacaoUtils.FiltroCentral filtroCentral = CentralCertificacaoUtils.buildRegraCentral((BigDecimal)JapeSessionContext.getProperty("usuario_logado"), "Empresa", "CON", "CODEMP");
			if (filtroCentral.getWhere() != null) {
				sql1.appendSql(" AND ").appendSql(filtroCentral.getWhere());
			}
			
			// Collapses the duplicate rows the product join produces for contracts with several
			// products.
			sql1.appendSql(" GROUP BY ");
			sql1.appendSql(" 	CON.NUMCONTRATO, CON.CODPARC, CON.DIACARECAR, CON.COBPROPORCAR, ");
			sql1.appendSql(" 	CON.PERCOBRAAR, CON.DTREFARMAZE, ");
			sql1.appendSql(" 	CON.DTCONTRATO ,CON.FORMFATARMAZE,CON.COBPROPORCAR, CON.PERCOBRAAR, CON.GRUPO");
			sql1.appendSql(" ORDER BY ");
			sql1.appendSql(" 	CON.NUMCONTRATO ");
			
			// Invoiced entries are added before the apurations computed from the query.
			listTaskArray.addAll(addContratosArmazenagensFaturados(codParc, codEmpr, nuContrato, codProd, jdbc, "A", codSaf, dataInic, dataFin, status, optionsListGrupo));
			rset = sql1.executeQuery();
			while(rset.next()) {
				// Contracts with COBPROPORCAR 'I' are not apurated, and 'S' means proportional
				// charging.
				if(!"I".equals(rset.getString("COBPROPORCAR"))) {				
					apurarArmazenagemPorEntrada(jdbc, listTaskArray, rset,  "S".equals(rset.getString("COBPROPORCAR")), dataInic, dataFin, status);
				}
			}
		} finally {
			NativeSql.releaseResources(sql1);
			JdbcUtils.closeResultSet(rset);
			// The session is closed here, so the filtering below works only on the JSON already
			// gathered.
			JdbcWrapper.closeSession(jdbc);
		}
					
		//FILTRO PARA TRAZER NO OBJETO QUE SERA ENVIADO PARA CLIENTE SOMENTE O QUE SERA NECESSÁRIO
		
		JsonArray listTaskArrayAux = new JsonArray();
		for (JsonElement quebra : listTaskArray) {
			JsonObject ultQuebra = quebra.getAsJsonObject();
			
			// With no status given, every entry is returned without any date filtering.
			if(status != null){
				// A status list such as "'F', 'P'" becomes "F-P". Each row's status is then
				// reduced to one letter: Fechado is F, Parcial is P and anything else is A. The
				// row is kept if that letter occurs in the list.
				String statusAux = status.replace("'", "").replace(" ", "").replace(",", "-");
				if(statusAux.indexOf("Fechado".equals(ultQuebra.get("STATUS").getAsString()) ? "F" : "Parcial".equals(ultQuebra.get("STATUS").getAsString()) ? "P" : "A") >= 0) {
					if(dataInic==null && dataFin==null) {
						listTaskArrayAux.add(ultQuebra);
					} else {
						Date dtIni = dataInic != null ? new Date(dataInic.getTime()) : null;
						Date dtFin = dataFin != null ? new Date(dataFin.getTime()) : null;
						// DATAINICIO and DATAFINAL must be dd/MM/yyyy, or parsing throws
						// ParseException.
						Date dtIniApur = new SimpleDateFormat("dd/MM/yyyy").parse(ultQuebra.get("DATAINICIO").getAsString());
						Date dtFinApur = new SimpleDateFormat("dd/MM/yyyy").parse(ultQuebra.get("DATAFINAL").getAsString());
						// With both dates given, the whole period must fall inside them. With only
						// one, just that bound is checked.
						if(dataInic != null &&  dataFin != null) {
							if(dtIniApur.compareTo(dtIni) >= 0 && dtFinApur.compareTo(dtFin) <= 0) {
								listTaskArrayAux.add(ultQuebra);
							}
						} else if (dataInic != null && dataFin == null) {
							if(dtIniApur.compareTo(dtIni) >= 0) {
								listTaskArrayAux.add(ultQuebra);
							}
						} else if(dataInic == null && dataFin != null) {
							if(dtFinApur.compareTo(dtFin) <= 0) {
								listTaskArrayAux.add(ultQuebra);
							}
						}
					}
				}
			} else {
				listTaskArrayAux.add(ultQuebra);
			}
		}
		
		JsonObject list = new JsonObject();
		list.add("contrato", listTaskArrayAux);
		return list;
	}

	// Separa a lista de grupos (valores entre aspas simples, separados por vírgula).
	private static List<String> separarListaGrupos(String lista) {
		List<String> valores = new ArrayList<String>();
		StringBuilder atual = new StringBuilder();
		boolean emAspas = false;
		// Inside quotes, a doubled quote yields one literal quote and commas are kept. Outside
		// quotes, whitespace is dropped. Example: "'A', 'B''C'" gives [A, B'C]. A trailing comma
		// adds an empty value.
		for (int i = 0; i < lista.length(); i++) {
			char c = lista.charAt(i);
			if (emAspas) {
				if (c == '\'') {
					if (i + 1 < lista.length() && lista.charAt(i + 1) == '\'') {
						atual.append('\'');
						i++;
					} else {
						emAspas = false;
					}
				} else {
					atual.append(c);
				}
			} else if (c == '\'') {
				emAspas = true;
			} else if (c == ',') {
				valores.add(atual.toString());
				atual.setLength(0);
			} else if (!Character.isWhitespace(c)) {
				atual.append(c);
			}
		}
		valores.add(atual.toString());
		return valores;
	}

	// Filtra pelo produto do contrato quando um código de produto é informado.
	private static void validaCodigoProduto(BigDecimal codProd, NativeSql sql1) {
		if(BigDecimal.ZERO.compareTo(codProd) < 0) {
			// This relies on the PSC join added under the same condition.
			sql1.appendSql(" AND PSC.CODPROD = :CODPROD ");
			sql1.setNamedParameter("CODPROD", codProd);
		}
	}
}
