package br.com.meldaria.modelcore.comercial.gerenteonline;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class GerenteOnLineHelper {
	
	public static BigDecimal RECEITA = BigDecimal.ONE;
	
	private JdbcWrapper jdbc;
	
	private GerenteOnLineConfig config;
	
	private String cidades;
	
	private String estados;
	
	private String regioesVenda;
	
	private boolean isConsiderarProvisoes;

	public class ResultadoPrazo {
		public double vlrAntecip;
		public double vlrAvista;
		public double vlr7dias;
		public double vlr15dias;
		public double vlr30dias;
		public double vlr45dias;
		public double vlr60dias;
		public double vlr90dias;
		public double vlrRestante;
		public double vlrTotal;
	}
	
	/**
	 * Builds a CASE mapping days until DTVENC to a bucket. It yields the first periodo at or
	 * beyond the day count, negated when overdue, and 0 when due today. Past the last periodo it
	 * yields last+1, and once overdue beyond getDiasInadimplencia it yields -(last+2). periodos
	 * must be non-empty and ascending, since the first matching WHEN wins. Example with {7, 15,
	 * 30} and 90 days: due in 20 gives 30, due in 45 gives 31, 10 days late gives -15, 40 late
	 * gives -31, 100 late gives -32.
	 */
	private String getCaseReceitas(BigDecimal[] periodos) throws Exception {
		StringBuffer sqlCase = new StringBuffer();
		String strDia = "";
		sqlCase.append(" CASE ");
		// This WHEN precedes the loop so long-overdue titles are not taken by the generic overdue
		// branches.
		if (config.getDiasInadimplencia() > 0)
			sqlCase
					.append(" WHEN (DTVENC - onlydate(dbdate())) < 0 AND (DTVENC - onlydate(dbdate())) < ")
					.append("-").append(config.getDiasInadimplencia())
					.append(" THEN ")
					.append("-")
					.append(
							(periodos[periodos.length - 1]
									.add(BigDecimal.valueOf(2))));
		for (int i = 0; i < periodos.length; i++) {
			strDia = periodos[i].toString();
			sqlCase
					.append(
							" WHEN (DTVENC - onlydate(dbdate())) > 0 AND (DTVENC - onlydate(dbdate())) <= ")
					.append(strDia).append(" THEN ").append(strDia);
			sqlCase
					.append(
							" WHEN (DTVENC - onlydate(dbdate())) < 0 AND (DTVENC - onlydate(dbdate())) >= ")
					.append("-").append(strDia).append(" THEN ").append("-")
					.append(strDia);
		}
		// strDia holds the last periodo here, so these two WHENs catch everything beyond the last
		// bucket.
		sqlCase.append(
				" WHEN (DTVENC - onlydate(dbdate())) > 0 AND (DTVENC - onlydate(dbdate())) > ")
				.append(strDia).append(" THEN ").append(
						periodos[periodos.length - 1].add(BigDecimal.ONE));
		sqlCase.append(
				" WHEN (DTVENC - onlydate(dbdate())) < 0 AND (DTVENC - onlydate(dbdate())) < ")
				.append("-").append(strDia).append(" THEN ").append("-")
				.append(
						periodos[periodos.length - 1].add(BigDecimal.ONE));
		sqlCase.append(" WHEN (DTVENC - onlydate(dbdate())) = 0 ").append(" THEN ").append("0");
		sqlCase.append(" END ");
		return sqlCase.toString();
	}

	public Collection<Object[]> getTitulosComPontualidadeNoRecebimentoPagamento(BigDecimal recDesp, BigDecimal prazoIni, BigDecimal prazoFin, String mesAtual) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(" SELECT ");
		sql.appendSql("    TGFFIN.NUFIN, ");
		sql.appendSql("    TGFFIN.DTVENC, ");
		sql.appendSql("    TGFFIN.VLRDESDOB, ");
		sql.appendSql("    TGFFIN.CODPARC, ");
		sql.appendSql("    TGFPAR.NOMEPARC, ");
		sql.appendSql("    TGFPAR.RAZAOSOCIAL, ");
		sql.appendSql("    TGFFIN.DTNEG, ");
		sql.appendSql("    TGFFIN.CODNAT, ");
		sql.appendSql("    TGFNAT.DESCRNAT, ");
		sql.appendSql("    TGFFIN.DHBAIXA, ");
		sql.appendSql("    TGFFIN.VLRBAIXA ");
		sql.appendSql(" FROM TGFFIN, TGFPAR, TGFNAT");
		if (estados != null)
			sql.appendSql(", TSICID ");
		sql.appendSql(" WHERE TGFFIN.CODPARC = TGFPAR.CODPARC");
		sql.appendSql("    AND TGFFIN.CODNAT = TGFNAT.CODNAT");
		sql.appendSql("    AND RECDESP = :RECDESP");
		if (isConsiderarProvisoes)
			sql.appendSql("    AND NOT (PROVISAO = 'S' AND DHBAIXA IS NOT NULL AND ORIGEM = 'E')");
		else
			sql.appendSql(" AND PROVISAO = 'N' ");
		sql.appendSql("    AND DHBAIXA >= :PERIODOINI");
		sql.appendSql("    AND DHBAIXA <= :PERIODOFIN");
		
		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("Financeiro", "TGFFIN");
		manualAlias.put("Parceiro", "TGFPAR");
		manualAlias.put("Natureza", "TGFNAT");
		
		// Compared as int, so any recDesp whose int value is not 1 loads the expense filter.
		if (recDesp.intValue() == RECEITA.intValue())
			GerenteOnLineHelper.adicionarFiltroPersonalizado(sql,
					config.loadFilter("_filtro.receitas", manualAlias));
		else
			GerenteOnLineHelper.adicionarFiltroPersonalizado(sql,
					config.loadFilter("_filtro.despesas", manualAlias));
		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFFIN", config.getUserID());
		adicionarFiltroRapidoGOL(sql, true);
		adicionarJoinConditionsFiltroRapidoGOL(sql, false, true);
		// Filters by days between DTVENC and the payment date. A negative prazoFin means paid
		// before due (below PRAZOINI), and 0/0 means paid on the due date. A prazoFin of 61 is
		// open-ended above PRAZOINI; otherwise the range is (PRAZOINI, PRAZOFIN].
		if (prazoFin.intValue() < 0) {
			sql.appendSql(" AND (onlydate(DHBAIXA) - DTVENC)  < :PRAZOINI ");
		}
		else if (prazoIni.intValue() == 0 && prazoFin.intValue() == 0)
			sql.appendSql(" AND (onlydate(DHBAIXA) - DTVENC)  = 0 ");
		else if (prazoFin.intValue() == 61) {
			sql.appendSql(" AND (onlydate(DHBAIXA) - DTVENC)  > :PRAZOINI ");
		} else {
			sql.appendSql(" AND (onlydate(DHBAIXA) - DTVENC)  > :PRAZOINI ");
			sql.appendSql(" AND (onlydate(DHBAIXA) - DTVENC)  <= :PRAZOFIN  ");
		}
		// Only "S" selects the current month; any other value, null included, selects the previous
		// one.
		if ("S".equals(mesAtual)) {
			sql.setNamedParameter("PERIODOINI", new Timestamp(TimeUtils
					.getMonthStart(System.currentTimeMillis())));
			sql.setNamedParameter("PERIODOFIN", new Timestamp(TimeUtils
					.getMonthEnd(System.currentTimeMillis())));
		} else {
			// mes anterior
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(new java.util.Date(System.currentTimeMillis()));
			cal.add(GregorianCalendar.MONTH, -1);
			sql.setNamedParameter("PERIODOINI", new Timestamp(
					TimeUtils.getMonthStart(cal.getTimeInMillis())));
			sql.setNamedParameter("PERIODOFIN", new Timestamp(TimeUtils
					.getMonthEnd(cal.getTimeInMillis())));
		}
		sql.setNamedParameter("RECDESP", recDesp);
		sql.setNamedParameter("PRAZOINI", prazoIni);
		sql.setNamedParameter("PRAZOFIN", prazoFin);
		ResultSet rs = sql.executeQuery();
		Collection<Object[]> result = new ArrayList<Object[]>();
		BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
		String parceiroNormalized = null;
		while (rs.next()) {
			// A parameter of 0 shows NOMEPARC; null or any other value shows RAZAOSOCIAL. A null
			// name becomes empty, and angle brackets are replaced by &lsaquo; and &rsaquo; so the
			// name is not read as markup.
			if (nomeRazaoParc != null && BigDecimal.ZERO.compareTo(nomeRazaoParc) == 0 ) {
				parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("NOMEPARC")).replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
			} else {
				parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("RAZAOSOCIAL")).replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
			}
			result.add(new Object[] { rs.getBigDecimal("NUFIN"),// 0
					rs.getTimestamp("DTVENC"),// 1
					rs.getBigDecimal("VLRDESDOB"),// 2
					rs.getBigDecimal("CODPARC"),// 3
					parceiroNormalized,// 4
					rs.getTimestamp("DTNEG"),// 5
					rs.getBigDecimal("CODNAT"),// 6
					rs.getString("DESCRNAT"),// 7
					rs.getTimestamp("DHBAIXA"),// 8
					rs.getBigDecimal("VLRBAIXA")// 9
					});
		}
		return result;
	}
	
	public ResultadoPrazo getPontualidadeNoRecebimentoPagamento(
			BigDecimal recDesp, boolean mesAtual) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(" SELECT ");
		sql.appendSql(getCasePontualidade());
		sql.appendSql(", SUM(VLRBAIXA) ");
		sql.appendSql(" FROM TGFFIN ");
		// TGFPAR is joined only when a city, state or sales-region filter is set; TSICID only for
		// states.
		if (cidades != null
				|| estados != null
				|| regioesVenda != null)
			sql.appendSql(", TGFPAR ");
		if (estados != null)
			sql.appendSql(", TSICID ");
		sql.appendSql(" /* ${tabelas} */ ");
		sql.appendSql(" WHERE RECDESP = :RECDESP");
		if (isConsiderarProvisoes)
			sql.appendSql("   AND NOT (PROVISAO = 'S' AND DHBAIXA IS NOT NULL AND ORIGEM = 'E')");
		else
			sql.appendSql(" AND PROVISAO = 'N' ");
		sql.appendSql("   AND DHBAIXA >= :PERIODOINI");
		sql.appendSql("   AND DHBAIXA <= :PERIODOFIN");
		
		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("Financeiro", "TGFFIN");
		if (recDesp.intValue() == RECEITA.intValue())
			GerenteOnLineHelper.adicionarFiltroPersonalizado(sql,
					config.loadFilter("_filtro.receitas", manualAlias));
		else
			GerenteOnLineHelper.adicionarFiltroPersonalizado(sql,
					config.loadFilter("_filtro.despesas", manualAlias));
		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFFIN", config.getUserID());
		adicionarFiltroRapidoGOL(sql, true);
		adicionarJoinConditionsFiltroRapidoGOL(sql, true, true);
		sql.appendSql(" GROUP BY ");
		// GROUP BY repeats the SELECT expression, so the two must stay identical for the sums to
		// be per bucket.
		sql.appendSql(getCasePontualidade());

		if (mesAtual) {
			sql.setNamedParameter("PERIODOINI", new Timestamp(TimeUtils
					.getMonthStart(System.currentTimeMillis())));
			sql.setNamedParameter("PERIODOFIN", new Timestamp(TimeUtils
					.getMonthEnd(System.currentTimeMillis())));
		} else {
			// mes anterior
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(new java.util.Date(System.currentTimeMillis()));
			cal.add(GregorianCalendar.MONTH, -1);
			sql.setNamedParameter("PERIODOINI", new Timestamp(
					TimeUtils.getMonthStart(cal.getTimeInMillis())));
			sql.setNamedParameter("PERIODOFIN", new Timestamp(TimeUtils
					.getMonthEnd(cal.getTimeInMillis())));
		}
		sql.setNamedParameter("RECDESP", recDesp);
		ResultSet rs = sql.executeQuery();
		ResultadoPrazo pontualidade = new ResultadoPrazo();
		// Bucket keys other than -1, 0, 7, 15, 30 and 60 are added into vlrRestante; a null SUM
		// reads as 0 through getDouble.
		while (rs.next())
			switch (rs.getInt(1)) {
			case -1: // Antecipadas
				pontualidade.vlrAntecip += rs.getDouble(2);
				break;
			case 0: // A vista
				pontualidade.vlrAvista += rs.getDouble(2);
				break;
			case 7: // 7 dias
				pontualidade.vlr7dias += rs.getDouble(2);
				break;
			case 15: // 15 dias
				pontualidade.vlr15dias += rs.getDouble(2);
				break;
			case 30: // 30 dias
				pontualidade.vlr30dias += rs.getDouble(2);
				break;
			case 60: // 60 dias
				pontualidade.vlr60dias += rs.getDouble(2);
				break;
			default: // Restante
				pontualidade.vlrRestante += rs.getDouble(2);
				break;
			}

		return pontualidade;
	}

	/**
	 * Expects columns in the order date, value, value, the row shape read by montaDadosAcumulados
	 * and adicionaDadosNaoAcumulados.
	 */
	public static Collection<Object[]> getCollectionFromResultSet(ResultSet rs)
			throws Exception {
		Collection<Object[]> result = new ArrayList<Object[]>();
		while (rs.next())
			result.add(new Object[] { rs.getTimestamp(1), rs.getBigDecimal(2),
					rs.getBigDecimal(3) });
		return result;
	}

	/**
	 * Turns date-sorted rows (date, value, value) into one running-total entry per bucket from
	 * periodoInicial to periodoFinal. Rows must be in ascending date order. Example, daily
	 * grouping over the 1st to the 5th with 10 on the 2nd and 5 on the 4th: 1st=0, 2nd=10, 3rd=10,
	 * 4th=15, 5th=15.
	 */
	public static Map<String, Object[]> montaDadosAcumulados(Collection<Object[]> colecaoOriginal,
			Timestamp periodoInicial, Timestamp periodoFinal,
			String agrupamento) throws Exception {

		Map<String, Object[]> mapComprasVendas = new LinkedHashMap<String, Object[]>();
		SimpleDateFormat sdfddMMyy = new SimpleDateFormat("dd/MM/yy");

		// variaveis
		BigDecimal vlrCompraOrValorAcum = BigDecimal.ZERO;
		BigDecimal vlrVendaOrDevolucaoAcum = BigDecimal.ZERO;
		String strData = sdfddMMyy.format(periodoInicial);
		Calendar dtCur = (Calendar)new GregorianCalendar();
		dtCur.setFirstDayOfWeek(GregorianCalendar.SUNDAY);
		dtCur.setTimeInMillis(periodoInicial.getTime());
		Calendar dataBD =  (Calendar)new GregorianCalendar();
		dataBD.setFirstDayOfWeek(GregorianCalendar.SUNDAY);
		dataBD.setTimeInMillis(periodoFinal.getTime());

		
		for (Object[] record : colecaoOriginal) {
			dataBD.setTimeInMillis(((Timestamp) record[0]).getTime());//data atual do objeto
			
			//preenche as datas intermediarias com os valores acumulados ate aqui
			mapComprasVendas.putAll(getValues(dtCur, dataBD, agrupamento, strData, vlrVendaOrDevolucaoAcum, vlrCompraOrValorAcum));
						
			vlrVendaOrDevolucaoAcum = vlrVendaOrDevolucaoAcum.add((BigDecimal)record[1]);
			
			vlrCompraOrValorAcum = vlrCompraOrValorAcum.add((BigDecimal)record[2]);
			
			// Restarting from this row's own date makes the next fill rewrite its key with totals
			// that now include it. getValues leaves the calendar one day past the end, so without
			// this reset that date would keep the old totals.
			dtCur.setTimeInMillis(dataBD.getTimeInMillis());
		}
		dataBD.setTimeInMillis(periodoFinal.getTime());
		mapComprasVendas.putAll(getValues(dtCur, dataBD, agrupamento, strData, vlrVendaOrDevolucaoAcum, vlrCompraOrValorAcum));
		return mapComprasVendas;
	}

	/**
	 * Puts one entry per day from calCurrent through calBancoDados inclusive, and leaves
	 * calCurrent one day past it. Days in the same month, fortnight or week share a key, so the
	 * last put wins while the key keeps its first position in the LinkedHashMap. An unknown
	 * agrupamento keeps every day under strDataPadrao.
	 */
	private static Map<String, Object[]> getValues(Calendar calCurrent, Calendar calBancoDados, String agrupamento,
													String strDataPadrao, BigDecimal vlrVendaOrDevolucaoAcum, BigDecimal vlrCompraOrValorAcum) {

		String strData = strDataPadrao;
		SimpleDateFormat sdfMMMyy = new SimpleDateFormat("MMM/yy");
		SimpleDateFormat sdfddMMyy = new SimpleDateFormat("dd/MM/yy");
		SimpleDateFormat sdfyyyy = new SimpleDateFormat("yyyy");
		
		Map<String, Object[]> mapComprasVendas = new LinkedHashMap<String, Object[]>();

		while (calCurrent.getTime().compareTo(calBancoDados.getTime()) <= 0) {

			if ("M".equals(agrupamento)) // Mensal
				strData = sdfMMMyy.format(calCurrent.getTime());
			else if ("Q".equals(agrupamento)) // Quinzenal
			{
				if (calCurrent.get(GregorianCalendar.DATE) <= 15)
					strData = "1Âª Q. " + sdfMMMyy.format(calCurrent.getTime());
				else
					strData = "2Âª Q. " + sdfMMMyy.format(calCurrent.getTime());
			} else if ("S".equals(agrupamento)) // Semanal
				strData = (calCurrent.get(GregorianCalendar.WEEK_OF_YEAR))
						+ "Âª Sem " + sdfyyyy.format(calCurrent.getTime());
			else if ("D".equals(agrupamento)) // Diario
				strData = sdfddMMyy.format(calCurrent.getTime());

			// Slots 3 and 4 stay zero here and slots 5 and 6 null; adicionaDadosNaoAcumulados
			// fills them.
			mapComprasVendas.put(strData,
					new Object[] { strData,
							vlrVendaOrDevolucaoAcum,
							vlrCompraOrValorAcum,
							BigDecimal.ZERO,
							BigDecimal.ZERO, null, null });

			calCurrent.add(GregorianCalendar.DATE, 1);
		}

		return mapComprasVendas;
	}

	/**
	 * Adds each row's own values into slots 3 and 4 of its bucket, and the bucket bounds into
	 * slots 5 and 6. result must come from montaDadosAcumulados with the same period and
	 * agrupamento; a row whose key is missing throws NullPointerException when the entry is
	 * rebuilt.
	 */
	public static Collection<Object[]> adicionaDadosNaoAcumulados(Collection<Object[]> colecaoOriginal,
															Map<String, Object[]> result,
															Timestamp periodoInicial, Timestamp periodoFinal,
															String agrupamento) throws Exception {

		Calendar dataIni, dataFin, dataBD;
		String strData;
		SimpleDateFormat sdfMMMyy = new SimpleDateFormat("MMM/yy");
		SimpleDateFormat sdfddMMyy = new SimpleDateFormat("dd/MM/yy");
		SimpleDateFormat sdfyyyy = new SimpleDateFormat("yyyy");
		BigDecimal vlrVenda = BigDecimal.ZERO;
		BigDecimal vlrCompra = BigDecimal.ZERO;
		strData = sdfddMMyy.format(periodoInicial);
		// variaveis
		dataIni = new GregorianCalendar();
		dataIni.setFirstDayOfWeek(GregorianCalendar.SUNDAY);
		dataFin = new GregorianCalendar();
		dataFin.setFirstDayOfWeek(GregorianCalendar.SUNDAY);
		Calendar periodoI = new GregorianCalendar();
		periodoI.setTimeInMillis(periodoInicial.getTime());
		Calendar periodoF = new GregorianCalendar();
		periodoF.setTimeInMillis(periodoFinal.getTime());
		dataBD = new GregorianCalendar();
		dataBD.setFirstDayOfWeek(GregorianCalendar.SUNDAY);
		
		for (Object[] record : colecaoOriginal) {
			dataBD.setTimeInMillis(((Timestamp) record[0]).getTime());
			dataIni.setTimeInMillis(dataBD.getTimeInMillis());
			dataFin.setTimeInMillis(dataBD.getTimeInMillis());
			vlrVenda = (BigDecimal) record[1];
			vlrCompra = (BigDecimal) record[2];
			if ("M".equals(agrupamento)) // Mensal
			{
				strData = sdfMMMyy.format(dataBD.getTime());
				// Bounds are clipped to the period. Example: with a period from 10/01 to 20/03, a
				// February row gives 01/02 to the month's last day, and a January row starts at
				// 10/01.
				if (dataBD.get(GregorianCalendar.MONTH) == periodoI
						.get(GregorianCalendar.MONTH))
					dataIni
							.set(GregorianCalendar.DATE, periodoI
									.get(GregorianCalendar.DATE));
				else
					dataIni.set(GregorianCalendar.DATE, 1);

				if (dataBD.get(GregorianCalendar.MONTH) == periodoF
						.get(GregorianCalendar.MONTH))
					dataFin.set(GregorianCalendar.DATE, periodoF
							.get(GregorianCalendar.DATE));
				else
					dataFin.set(GregorianCalendar.DATE, dataBD
							.getActualMaximum(GregorianCalendar.DATE));
			} else if ("Q".equals(agrupamento)) // Quinzenal
			{
				if (dataBD.get(GregorianCalendar.DATE) <= 15) {
					strData = "1Âª Q. " + sdfMMMyy.format(dataBD.getTime());
					if ((dataBD.get(GregorianCalendar.MONTH) == periodoI
							.get(GregorianCalendar.MONTH))
							&& (periodoI.get(GregorianCalendar.DATE) <= 15))
						dataIni.set(GregorianCalendar.DATE, periodoI
								.get(GregorianCalendar.DATE));
					else
						dataIni.set(GregorianCalendar.DATE, 1);

					if ((dataBD.get(GregorianCalendar.MONTH) == periodoF
							.get(GregorianCalendar.MONTH))
							&& (periodoF.get(GregorianCalendar.DATE) <= 15))
						dataFin.set(GregorianCalendar.DATE, periodoF
								.get(GregorianCalendar.DATE));
					else
						dataFin.set(GregorianCalendar.DATE, 15);
				} else {
					strData = "2Âª Q. " + sdfMMMyy.format(dataBD.getTime());
					if ((dataBD.get(GregorianCalendar.MONTH) == periodoI
							.get(GregorianCalendar.MONTH))
							&& (periodoI.get(GregorianCalendar.DATE) > 15))
						dataIni.set(GregorianCalendar.DATE, periodoI
								.get(GregorianCalendar.DATE));
					else
						dataIni.set(GregorianCalendar.DATE, 16);
					if ((dataBD.get(GregorianCalendar.MONTH) == periodoF
							.get(GregorianCalendar.MONTH))
							&& (periodoF.get(GregorianCalendar.DATE) > 15))
						dataFin.set(GregorianCalendar.DATE, periodoF
								.get(GregorianCalendar.DATE));
					else
						dataFin.set(GregorianCalendar.DATE, dataBD
								.getActualMaximum(GregorianCalendar.DATE));

				}
			} else if ("S".equals(agrupamento)) // Semanal
			{
				strData = (dataBD.get(GregorianCalendar.WEEK_OF_YEAR))
						+ "Âª Sem " + sdfyyyy.format(dataBD.getTime());
				// DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so a Wednesday (4) moves back 3
				// days and forward 3, giving Sunday to Saturday. Weekly bounds are not clipped to
				// the period.
				dataIni.add(GregorianCalendar.DATE,
						((dataBD.get(GregorianCalendar.DAY_OF_WEEK) - 1) * -1));
				dataFin.add(GregorianCalendar.DATE, (7 - dataBD
						.get(GregorianCalendar.DAY_OF_WEEK)));
			} else if ("D".equals(agrupamento)) // Diario
			{
				strData = sdfddMMyy.format(dataBD.getTime());
			}

			// Rows that fall in the same bucket are summed.
			if (result.containsKey(strData)) {
				vlrVenda = vlrVenda.add((BigDecimal) result.get(strData)[3]);
				vlrCompra = vlrCompra.add((BigDecimal) result.get(strData)[4]);
			}

			result
					.put(
							strData,
							new Object[] {
									strData,
									(BigDecimal) result.get(strData)[1],
									(BigDecimal) result.get(strData)[2],
									vlrVenda, vlrCompra,
									new Timestamp(dataIni.getTimeInMillis()),
									new Timestamp(dataFin.getTimeInMillis()) });

		}
		return result.values();
	}

}
