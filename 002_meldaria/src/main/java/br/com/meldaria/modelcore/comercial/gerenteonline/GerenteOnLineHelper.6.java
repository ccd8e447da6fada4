package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class GerenteOnLineHelper {
	public static Map<TipoData, String> TIPO_DATA_QUERY;

	private JdbcWrapper jdbc;

	private GerenteOnLineConfig config;

	private boolean paramJuros;

	private boolean paramMulta;

	private boolean paramVendor;

	private boolean paramDespCart;

	private boolean paramDesconto;

	private boolean paramISS;

	private boolean paramIRF;

	private boolean paramINSS;

	private boolean paramVlrLiquido;
	
	private BigDecimal paramDiasInadimpl;

	private Timestamp dtInicioDia;

	private Timestamp dtFimDia;

	private Timestamp dtInicioMes;

	private String cidades;


	private String estados;

	private String regioesVenda;
	
	private boolean isConsiderarProvisoes;

	public static enum SubTipoNegociacao {
		A_VISTA("1"), A_PRAZO("2"), PARCELADO("3"), CHEQUE_PRE_DATADO("4"), CREDIARIO("5"), FINANCEIRA("6"), CARTAO_CREDITO("7"), CARTAO_DEBITO("8"), VOUCHER("9");
		private final String valor;

		SubTipoNegociacao(String valor) {
			this.valor = valor;
		};

		public String valor() {
			return valor;
		}
	}

	public class Resultado {
		public double vista;
		public double prazo;
		public double parcelado;
		public double chequePreDatado;
		public double crediario;
		public double financeira;
		public double cartao;
		public double cartaoDebito;
		public double voucher;
		public double totalDia;
		public double totalDevDia;
		public double totalMes;
		public double totalDevMes;
	}

	public class ResultadoRecDesp {
		public double dia;
		public double acumuladoMes;
		public double vencDia;
		public double acumuladoVencMes;
		public double totalDia;
		public double totalTitulosPerdidos;
		public double totalGeral;
	}

	/**
	 * Buckets days from due date to settlement. An early payment gives -1 and same day gives 0.
	 * Payment 10 days late falls in 15, and over 60 days late gives 61.
	 */
	private String getCasePontualidade() throws Exception {
		StringBuffer sqlCase = new StringBuffer();
		sqlCase.append(" CASE WHEN (onlydate(DHBAIXA) - DTVENC)  <  0 THEN -1 ");
		sqlCase.append("      WHEN (onlydate(DHBAIXA) - DTVENC)  =  0 THEN  0 ");
		sqlCase.append("      WHEN (onlydate(DHBAIXA) - DTVENC) <=  7 THEN  7 ");
		sqlCase.append("      WHEN (onlydate(DHBAIXA) - DTVENC) <= 15 THEN 15 ");
		sqlCase.append("      WHEN (onlydate(DHBAIXA) - DTVENC) <= 30 THEN 30 ");
		sqlCase.append("      WHEN (onlydate(DHBAIXA) - DTVENC) <= 60 THEN 60 ELSE 61 END ");
		return sqlCase.toString();
	}

	private void inicializarParametros() throws Exception {
		int user = config.getUserID().intValue();

		// Each flag is true only when the parameter is exactly 1.
		paramJuros = ((BigDecimal) MGECoreParameter
				.getParameter("fin.valor.liquido.cvl-juro-incluso", user))
				.intValue() == 1;

		paramMulta = ((BigDecimal) MGECoreParameter
				.getParameter("fin.valor.liquido.cvl-multa-inclusa", user))
				.intValue() == 1;

		paramVendor = ((BigDecimal) MGECoreParameter
				.getParameter("fin.valor.liquido.cvl-vendor", user)).intValue()
				== 1;

		paramDespCart = ((BigDecimal) MGECoreParameter.getParameter(
				"fin.valor.liquido.cvl-despesas-cartorio", user)).intValue()
						== 1;

		paramDesconto = ((BigDecimal) MGECoreParameter
				.getParameter("fin.valor.liquido.cvl-desconto", user))
				.intValue() == 1;

		paramISS = ((BigDecimal) MGECoreParameter.getParameter(
				"fin.valor.liquido.cvl-iss", user)).intValue() == 1;

		paramIRF = ((BigDecimal) MGECoreParameter.getParameter(
				"fin.valor.liquido.cvl-irf", user)).intValue() == 1;

		paramINSS = ((BigDecimal) MGECoreParameter.getParameter(
				"fin.valor.liquido.cvl-inss", user)).intValue() == 1;
		
		// Capped at 3650 days. This value has no user argument, unlike the flags above.
		paramDiasInadimpl = ((BigDecimal) MGECoreParameter.getParameter(
				"com.gol.dias.inadimplencia")).min(BigDecimalUtil.valueOf(3650L));

		paramVlrLiquido = ((BigDecimal) MGECoreParameter.getParameter(
				"com.gol.receitas.vlrliquido")).intValue() == 1 ? true : false;

	}

	private void atualizaValorSubTipoResultado(Resultado resultado,
			String subTipoNeg, double valor) {
		if (SubTipoNegociacao.A_VISTA.valor.equals(subTipoNeg)) {
			resultado.vista += valor;
		} else if (SubTipoNegociacao.A_PRAZO.valor.equals(subTipoNeg)) {
			resultado.prazo += valor;
		} else if (SubTipoNegociacao.PARCELADO.valor.equals(subTipoNeg)) {
			resultado.parcelado += valor;
		} else if (SubTipoNegociacao.CHEQUE_PRE_DATADO.valor.equals(subTipoNeg)) {
			resultado.chequePreDatado += valor;
		} else if (SubTipoNegociacao.CREDIARIO.valor.equals(subTipoNeg)) {
			resultado.crediario += valor;
		} else if (SubTipoNegociacao.FINANCEIRA.valor.equals(subTipoNeg)) {
			resultado.financeira += valor;
		} else if (SubTipoNegociacao.CARTAO_CREDITO.valor.equals(subTipoNeg)) {
			resultado.cartao += valor;
		} else if (SubTipoNegociacao.CARTAO_DEBITO.valor.equals(subTipoNeg)) {
			resultado.cartaoDebito += valor;
		} else if (SubTipoNegociacao.VOUCHER.valor.equals(subTipoNeg)) {
			resultado.voucher += valor;
		}
		// totalMes grows even when the code matches no bucket, so the buckets can sum to less than
		// totalMes.
		resultado.totalMes += valor;
	}

	private void inserirComentarios(StringBuffer sqlBuf) {
		StringUtils.replaceString("/* $[ */", "/*", sqlBuf, true);
		StringUtils.replaceString("/* ]$ */", "*/", sqlBuf, true);
	}

	private void atualizarDatas(Timestamp dtRef) {
		this.dtInicioDia = new Timestamp(TimeUtils.clearTime(dtRef.getTime()));
		this.dtFimDia =  getDayEnd(dtRef);
		this.dtInicioMes = new Timestamp(
				TimeUtils.getMonthStart(dtRef.getTime()));
	}

	/**
	 * Returns the last whole second of dtRef's day, e.g. 14:20 on a date becomes 23:59:59.000 of
	 * that date. HOUR and AM_PM are set to their maximums too, 11 and PM, so they agree with
	 * HOUR_OF_DAY 23 whichever field the calendar uses.
	 */
	public static Timestamp getDayEnd(Timestamp dtRef)  {
		Calendar c = new GregorianCalendar();
		c.setTimeInMillis(dtRef.getTime());
		c.set(Calendar.HOUR_OF_DAY, c.getActualMaximum(Calendar.HOUR_OF_DAY));
		c.set(Calendar.HOUR, c.getActualMaximum(Calendar.HOUR));
		c.set(Calendar.MINUTE, c.getActualMaximum(Calendar.MINUTE));
		c.set(Calendar.SECOND, c.getActualMaximum(Calendar.SECOND));
		c.set(Calendar.AM_PM, c.getActualMaximum(Calendar.AM_PM));
		c.clear(Calendar.MILLISECOND);
		
		return new Timestamp(c.getTimeInMillis());
	}

	private ResultadoRecDesp calcularRecDesp(int tipo) throws Exception {
		ResultadoRecDesp recDesp = new ResultadoRecDesp();

		// tipo is bound as RECDESP. atualizarDatas must run first, because every subtype binds the
		// day and month fields it sets.
		recDesp.dia = executaQueryReceitasDespesas(filtrarReceitasDespesas(
				loadQueRecDesp1(" AND DHBAIXA >= :DATINI AND DHBAIXA <= :DATFIM"),
				tipo, "D"));

		recDesp.acumuladoMes = executaQueryReceitasDespesas(
				filtrarReceitasDespesas(
						loadQueRecDesp1(" AND DHBAIXA >= :DATINI AND DHBAIXA <= :DATFIM AND DHBAIXA <= :DATAHOJE"),
						tipo, "F"));

		recDesp.vencDia = executaQueryReceitasDespesas(
				filtrarReceitasDespesas(
						loadQueRecDesp(" AND DHBAIXA IS NULL AND DTVENC >= :DATINI AND DTVENC <= :DATFIM"),
						tipo, "D"));

		// Due this month and still open, or settled after today ends.
		recDesp.acumuladoVencMes = executaQueryReceitasDespesas(
				filtrarReceitasDespesas(
						loadQueRecDesp(" AND (DHBAIXA IS NULL OR DHBAIXA > :DATAHOJE) AND DTVENC >= :DATINI AND DTVENC <= :DATFIM"),
						tipo, "F"));

		recDesp.totalDia = executaQueryReceitasDespesas(
				filtrarReceitasDespesas(
						loadQueRecDesp(
								" AND DHBAIXA IS NULL AND DTVENC <= :DIA"),
						tipo, "0"));

		recDesp.totalTitulosPerdidos = executaQueryReceitasDespesas(
				filtrarReceitasDespesas(
						loadQueRecDesp(
								" AND DHBAIXA IS NULL AND DTVENC <= :DIA"),
						tipo, "2"));

		// Every open title, with no date bound.
		recDesp.totalGeral = executaQueryReceitasDespesas(
				filtrarReceitasDespesas(
						loadQueRecDesp(" AND (DHBAIXA IS NULL)"), tipo, "1"));

		return recDesp;
	}

	private double executaQueryReceitasDespesas(NativeSql sql) throws Exception {
		ResultSet rset = sql.executeQuery();

		// Only the first row's TOTAL is read, rounded to 2 places. No row gives 0.
		return rset.next() ? BigDecimalUtil
				.getRoundedDouble(rset.getDouble("TOTAL"), 2) : 0d;
	}

	private NativeSql filtrarReceitasDespesas(NativeSql sql, int tipo,
			String SubTipo) throws Exception {
		sql.setNamedParameter("RECDESP", BigDecimal.valueOf(tipo));
		// "0" compares due dates with the start of the day, so totalDia counts open titles due up
		// to today at 00:00.
		if ("0".equals(SubTipo)) {
			sql.setNamedParameter("DIA", dtInicioDia);
		} else if ("D".equals(SubTipo)) {
			sql.setNamedParameter("DATINI", dtInicioDia);
			sql.setNamedParameter("DATFIM", dtFimDia);
		} else if ("F".equals(SubTipo)) {
			sql.setNamedParameter("DATINI", dtInicioMes);
			sql.setNamedParameter("DATFIM", dtFimDia);
		} else if ("2".equals(SubTipo)) {
			Calendar calendar = new GregorianCalendar();
			calendar.setTimeInMillis(dtInicioDia.getTime());
			calendar.add(Calendar.DATE, -config.getDiasInadimplencia());
			sql.setNamedParameter("DIA", new Timestamp(
					calendar.getTimeInMillis()));
		} else if("A_VENCER".equals(SubTipo)) {
			Calendar calendar = new GregorianCalendar();
			calendar.setTimeInMillis(dtInicioDia.getTime());
			calendar.add(Calendar.DATE, -config.getDiasInadimplencia());
			sql.setNamedParameter("DATINI", new Timestamp(
					calendar.getTimeInMillis()));
			sql.setNamedParameter("DATFIM", dtInicioDia);
		}
		// Always the end of the reference day, so acumuladoMes and acumuladoVencMes split settled
		// titles at today's last second.
		sql.setNamedParameter("DATAHOJE", dtFimDia);
		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("Financeiro", "TGFFIN");
		adicionarFiltroPersonalizado(sql, config.loadFilter(
				tipo == 1 ? "_filtro.receitas"
						: "_filtro.despesas",
						manualAlias));
		return sql;
	}

	private NativeSql loadQueComprasVendas() throws Exception {

		NativeSql sqlComprasVendas = new NativeSql(jdbc);
		sqlComprasVendas.loadSql(getClass(), "queComprasVendas.sql");

		if (config.isSomaOutros()) {
			// Only occurrences ending in ")" are replaced. If the text in the SQL file differs,
			// the query is left unchanged with no error.
			StringUtils.replaceString("TGFCAB.VLRNOTA)",
					"TGFCAB.VLRNOTA + TGFCAB.VLROUTROS)",
					sqlComprasVendas.getSqlBuf(), false);
		}

		return sqlComprasVendas;

	}

	private NativeSql loadQueVendas() throws Exception {
		NativeSql sqlVendas = new NativeSql(jdbc);
		sqlVendas.loadSql(getClass(), "queVendas.sql");

		if (config.isSomaOutros()) {
			StringUtils.replaceString("SUM(VLRNOTA-TOTITENS)",
					"SUM(VLRNOTA-TOTITENS + VLROUTROS)", sqlVendas.getSqlBuf(),
					false);
		}
		// The VLRRETIDO fragment is enabled only when retained tax counts and the title-type
		// setting is off.
		if (config.isConsideraImpostoRetidoNota() && !config.isTipoTituloVendas()) {
			sqlVendas.removeSQLComment("VLRRETIDO");
		}

		return sqlVendas;
	}

	private NativeSql loadQueCompras() throws Exception {

		NativeSql sqlCompras = new NativeSql(jdbc);
		sqlCompras.loadSql(getClass(), "queVendas.sql");

		if (config.isSomaOutros()) {
			StringUtils.replaceString("TGFCAB.VLRNOTA)",
					"TGFCAB.VLRNOTA + TGFCAB.VLROUTROS)",
					sqlCompras.getSqlBuf(), false);
		}

		return sqlCompras;

	}

	private NativeSql loadQueRecDesp1(String criterio) throws Exception {

		NativeSql sqlRecDesp1 = new NativeSql(jdbc);
		sqlRecDesp1.loadSql(getClass(), "queRecDesp1.sql");

		if (cidades != null || estados != null || regioesVenda != null) {
			sqlRecDesp1.removeSQLComment("JOIN_PARCEIRO");
		}
		
		if (isConsiderarProvisoes) {
			sqlRecDesp1.removeSQLComment("JOIN_PROVISOES");
		}
		
		if(estados !=null) {
				sqlRecDesp1.removeSQLComment("JOIN_CIDADE");
		}

		if (criterio != null) {
			sqlRecDesp1.appendSql(criterio);
		}

		CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils
				.buildConjuntoRegrasCentral("TGFFIN", "TGFFIN",
						config.getUserID());
		if (filtro != null) {
			sqlRecDesp1.appendSql(" AND ");
			sqlRecDesp1.appendSql(filtro.getWhere());

			if (filtro.getParametros() != null)
				sqlRecDesp1.addParameter(filtro.getParametros());
		}
		adicionarFiltroRapidoGOL(sqlRecDesp1, true);

		return sqlRecDesp1;
	}

	private NativeSql loadQueRecDesp(String criterio) throws Exception {
		return loadQueRecDesp(criterio, true);
	}
	
	private NativeSql loadQueRecDesp(String criterio, boolean fazJoinTGFPAR) throws Exception {

		NativeSql sqlRecDesp = new NativeSql(jdbc);
		sqlRecDesp.loadSql(getClass(), "queRecDesp.sql");

		// The partner join is enabled when any location filter is set, unless fazJoinTGFPAR is
		// false. The city join depends on estados alone.
		if ((cidades != null || estados != null || regioesVenda != null) && fazJoinTGFPAR) {
			sqlRecDesp.removeSQLComment("JOIN_PARCEIRO");
		}
		
		if (isConsiderarProvisoes) {
			sqlRecDesp.removeSQLComment("JOIN_PROVISOES");
		}
		
		if(estados !=null) {
				sqlRecDesp.removeSQLComment("JOIN_CIDADE");
		}

		if (config.isReceitasValorLiquido()) {
			StringBuffer camposBuff = new StringBuffer();
			if (paramJuros)
				camposBuff.append(" + VLRJURO");
			if (paramMulta)
				camposBuff.append(" + VLRMULTA");
			if (paramVendor)
				camposBuff.append(" + VLRVENDOR");
			if (paramDespCart)
				camposBuff.append(" + DESPCART");
			if (paramDesconto)
				camposBuff.append(" - VLRDESC");
			if (paramISS)
				camposBuff.append(" + VLRISS");
			if (paramIRF)
				camposBuff.append(" + VLRIRF");
			if (paramINSS)
				camposBuff.append(" + VLRINSS");
			// With juros and desconto on, the placeholder becomes " + VLRJURO - VLRDESC". With no
			// flags it becomes empty. If valor liquido is off, the placeholder stays a comment.
			StringUtils.replaceString("/* ${campos} */",
					camposBuff.toString(),
					sqlRecDesp.getSqlBuf(), false);
		}

		if (criterio != null) {
			sqlRecDesp.appendSql(criterio);
		}

		// Appended after criterio and joined by " AND ", so the loaded SQL must end inside a WHERE
		// clause.
		CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils
				.buildConjuntoRegrasCentral("TGFFIN", "TGFFIN",
						config.getUserID());
		if (filtro != null) {
			sqlRecDesp.appendSql(" AND ");
			sqlRecDesp.appendSql(filtro.getWhere());

			if (filtro.getParametros() != null)
				sqlRecDesp.addParameter(filtro.getParametros());
		}
		adicionarFiltroRapidoGOL(sqlRecDesp, true);

		return sqlRecDesp;
	}

	private NativeSql montaSqlCompras() throws Exception {
		NativeSql sqlCompras = loadQueCompras();

		// TIPO_DATA_QUERY is static and must map the configured purchase date type to a column
		// before this runs.
		sqlCompras.appendSql(" AND ")
		.appendSql(TIPO_DATA_QUERY.get(config.getTipoDataCompra()))
		.appendSql(" >= :DataTelaI");
		sqlCompras.appendSql(" AND ")
		.appendSql(TIPO_DATA_QUERY.get(config.getTipoDataCompra()))
		.appendSql(" <= :DataTelaF");
		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("TipoNegociacao", "TGFTPV");
		manualAlias.put("TipoOperacao", "TGFTOP");
		adicionarFiltroPersonalizado(sqlCompras, config.loadFilter("_filtro.compras", manualAlias));

		adicionarFiltroRapidoGOL(sqlCompras, false);

		adicionarFiltroCentalCertificacao(sqlCompras, "TGFCAB", config.getUserID());

		// The purchase query is bound with a sign of 1 and limited to the reference day.
		sqlCompras.setNamedParameter("GOLSINAL", BigDecimal.valueOf(1));
		sqlCompras.setNamedParameter("DataTelaI", dtInicioDia);
		sqlCompras.setNamedParameter("DataTelaF", dtFimDia);
		// Closes a derived table that the loaded SQL leaves open, so the appended date and filter
		// conditions stay inside it.
		sqlCompras.appendSql(" ) PARCIAL");
		sqlCompras.appendSql(" /* $[ */GROUP BY SUBTIPOVENDA/* ]$ */");

		return sqlCompras;
	}

}
