/*
 * Totals ICMS and IPI fiscal-book figures and PIS and COFINS credits and debits over a date range,
 * running SQL loaded from class resources or built inline through NativeSql on the given
 * JdbcWrapper. getLivrosFiscais and getPISCOFINS each run a series of queries and copy the sums
 * into a public holder class. They then derive credit, debit and balance totals, passing each
 * component through BigDecimalUtil.getValueOrZero before adding it. Each query is narrowed by
 * certification rules and saved filters from GerenteOnLineConfig and, when present, by the shared
 * FiltersGOL object. That object's flags and aliases are switched between queries, so the order of
 * the steps matters, and getLivrosFiscais sets the consolidated-table flag to false, which
 * getPISCOFINS tests to choose between TGFMGC sums and per-note queries.
 */
package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class ImpostosHelper {
	/**
	 * Date expressions spliced into the PIS/COFINS note queries as the left side of the range
	 * test: compras and devoluções de venda use the expression over DTENTSAI and DTNEG, while
	 * vendas and devoluções de compra use DTNEG alone.
	 */
	private static final String DATA_COMPRA = "nullValue(DTENTSAI,DTNEG)";
	private static final String DATA_DEV_VENDA = "nullValue(DTENTSAI,DTNEG)";
	private static final String DATA_VENDA = "DTNEG";
	private static final String DATA_DEV_COMPRA = "DTNEG";
	
	/**
	 * Bound as RECDESP in getReceitasDespesasConsolidacao to pick receita (1) or despesa (-1) rows
	 * of TGFMGC; note movements are the rows with RECDESP = 0, which getPisCofinsConsolidacao
	 * reads.
	 */
	private static final int GOL_RECEITA = 1;
	private static final int GOL_DESPESA = -1;
	
	private JdbcWrapper jdbc;
	private GerenteOnLineConfig config;
	
	/**
	 * Optional: it stays null with the two-argument constructor, and then every FiltersGOL step is
	 * skipped and getPISCOFINS always takes the per-note branch.
	 */
	private FiltersGOL filtersGOL;
	
	/**
	 * Holds "S" or "N" and is bound as :COMTGFDIN in every executeQueryPISCONFINS call.
	 */
	private String paramComPisCofins;
	
	public ImpostosHelper(JdbcWrapper jdbc, GerenteOnLineConfig config) throws Exception{
		this.jdbc = jdbc;
		this.config = config;
		
		// Read once here, so a later change to the parameter only reaches helpers built
		// afterwards.
		paramComPisCofins = MGECoreParameter.getParameterAsBoolean("com.gol.debito.impostos.mc") ? "S" : "N";
	}
	
	public ImpostosHelper(JdbcWrapper jdbc, GerenteOnLineConfig config, FiltersGOL filtersGOL) throws Exception{
		this(jdbc, config);
		
		this.filtersGOL = filtersGOL;
	}
	
	/**
	 * Runs six book queries in turn (entradas, outras entradas, outras entradas do financeiro,
	 * saídas, outras saídas, saídas ECF), reading only the first row of each; a query that returns
	 * no row leaves its fields null, and only the totals and balances computed at the end are
	 * always set.
	 */
	public DadosLivrosFiscais getLivrosFiscais(Timestamp dtInicial, Timestamp dtFinal) throws Exception{
		DadosLivrosFiscais livrosFiscais = new DadosLivrosFiscais();
		
		//Entradas
		NativeSql sqlLivEnt = new NativeSql(jdbc);
		sqlLivEnt.loadSql(getClass(), "ImpostosHelper_queTGFLIVENT.sql");
		
		// true applies the certification rules on TGFCAB at the marker inside the loaded SQL, in
		// addition to the FiltersGOL joins and conditions.
		prepareQueryLivros(sqlLivEnt, true, dtInicial, dtFinal);
		
		ResultSet rsetLivEnt = sqlLivEnt.executeQuery();
		if(rsetLivEnt.next()){
			livrosFiscais.baseICMSEntradas = rsetLivEnt.getBigDecimal("BASEICMS");
			livrosFiscais.vlrICMSEntradas = rsetLivEnt.getBigDecimal("VLRICMS");
			livrosFiscais.baseSTEntradas = rsetLivEnt.getBigDecimal("BASERETENCAO");
			livrosFiscais.vlrSTEntradas = rsetLivEnt.getBigDecimal("ICMSRETENCAO");
			livrosFiscais.isentasICMSEntradas = rsetLivEnt.getBigDecimal("ISENTASICMS");
			livrosFiscais.outrasICMSEntradas = rsetLivEnt.getBigDecimal("OUTRASICMS");
			livrosFiscais.baseIPIEntradas = rsetLivEnt.getBigDecimal("BASEIPI");
			livrosFiscais.vlrIPIEntradas = rsetLivEnt.getBigDecimal("VLRIPI");
			livrosFiscais.isentasIPIEntradas = rsetLivEnt.getBigDecimal("ISENTASIPI");
			livrosFiscais.outrasIPIEntradas = rsetLivEnt.getBigDecimal("OUTRASIPI");
		}
		
		//Outras Entradas
		NativeSql sqlLivOutEnt = new NativeSql(jdbc);
		sqlLivOutEnt.loadSql(getClass(), "ImpostosHelper_queLivOutEnt.sql");
		
		prepareQueryLivros(sqlLivOutEnt, true, dtInicial, dtFinal);
		ResultSet rsetLivOutEnt = sqlLivOutEnt.executeQuery();
		if(rsetLivOutEnt.next()){
			livrosFiscais.baseICMSOutrasEntradas = rsetLivOutEnt.getBigDecimal("BASEICMS");
			livrosFiscais.vlrICMSOutrasEntradas = rsetLivOutEnt.getBigDecimal("VLRICMS");
			livrosFiscais.baseSTOutrasEntradas = rsetLivOutEnt.getBigDecimal("BASERETENCAO");
			livrosFiscais.vlrSTOutrasEntradas = rsetLivOutEnt.getBigDecimal("ICMSRETENCAO");
			livrosFiscais.isentasICMSOutrasEntradas = rsetLivOutEnt.getBigDecimal("ISENTASICMS");
			livrosFiscais.outrasICMSOutrasEntradas = rsetLivOutEnt.getBigDecimal("OUTRASICMS");
			livrosFiscais.baseIPIOutrasEntradas = rsetLivOutEnt.getBigDecimal("BASEIPI");
			livrosFiscais.vlrIPIOutrasEntradas = rsetLivOutEnt.getBigDecimal("VLRIPI");
			livrosFiscais.isentasIPIOutrasEntradas = rsetLivOutEnt.getBigDecimal("ISENTASIPI");
			livrosFiscais.outrasIPIOutrasEntradas = rsetLivOutEnt.getBigDecimal("OUTRASIPI");
		}
		
		//Outras Entradas - Financeiro
		NativeSql sqlLivEntFin = new NativeSql(jdbc);
		sqlLivEntFin.loadSql(getClass(), "ImpostosHelper_queLivEntFin.sql");
		// The financial variant takes only the company list from FiltersGOL, skipping
		// certification and the other FiltersGOL joins and conditions, and it reads only four ICMS
		// columns, with no ST or IPI.
		prepareQueryLivros(sqlLivEntFin, true, true, dtInicial, dtFinal);
		
		ResultSet rsetLivEntFin = sqlLivEntFin.executeQuery();
		if(rsetLivEntFin.next()){
			livrosFiscais.baseICMSOutrasFinanc = rsetLivEntFin.getBigDecimal("BASEICMS");
			livrosFiscais.vlrICMSOutrasFinanc = rsetLivEntFin.getBigDecimal("VLRICMS");
			livrosFiscais.isentasICMSOutrasFinanc = rsetLivEntFin.getBigDecimal("ISENTASICMS");
			livrosFiscais.outrasICMSOutrasFinanc = rsetLivEntFin.getBigDecimal("OUTRASICMS");
		}
		
		//Saídas
		NativeSql sqlLivSai = new NativeSql(jdbc);
		sqlLivSai.loadSql(getClass(), "ImpostosHelper_queTGFLIVSAI.sql");
		prepareQueryLivros(sqlLivSai, true, dtInicial, dtFinal);
		
		ResultSet rsetLivSai = sqlLivSai.executeQuery();
		if(rsetLivSai.next()){
			livrosFiscais.baseICMSSaidas = rsetLivSai.getBigDecimal("BASEICMS");
			livrosFiscais.vlrICMSSaidas = rsetLivSai.getBigDecimal("VLRICMS");
			livrosFiscais.baseSTSaidas = rsetLivSai.getBigDecimal("BASERETENCAO");
			livrosFiscais.vlrSTSaidas = rsetLivSai.getBigDecimal("ICMSRETENCAO");
			livrosFiscais.isentasICMSSaidas = rsetLivSai.getBigDecimal("ISENTASICMS");
			livrosFiscais.outrasICMSSaidas = rsetLivSai.getBigDecimal("OUTRASICMS");
			livrosFiscais.baseIPISaidas = rsetLivSai.getBigDecimal("BASEIPI");
			livrosFiscais.vlrIPISaidas = rsetLivSai.getBigDecimal("VLRIPI");
			livrosFiscais.isentasIPISaidas = rsetLivSai.getBigDecimal("ISENTASIPI");
			livrosFiscais.outrasIPISaidas = rsetLivSai.getBigDecimal("OUTRASIPI");
		}
		
		//Outras Saídas
		NativeSql sqlLivOutSai = new NativeSql(jdbc);
		sqlLivOutSai.loadSql(getClass(), "ImpostosHelper_queLivOutSai.sql");
		
		prepareQueryLivros(sqlLivOutSai, true, dtInicial, dtFinal);
		
		ResultSet rsetLivOutSai = sqlLivOutSai.executeQuery();
		if(rsetLivOutSai.next()){
			livrosFiscais.baseICMSOutrasSaidas = rsetLivOutSai.getBigDecimal("BASEICMS");
			livrosFiscais.vlrICMSOutrasSaidas = rsetLivOutSai.getBigDecimal("VLRICMS");
			livrosFiscais.baseSTOutrasSaidas = rsetLivOutSai.getBigDecimal("BASERETENCAO");
			livrosFiscais.vlrSTOutrasSaidas = rsetLivOutSai.getBigDecimal("ICMSRETENCAO");
			livrosFiscais.isentasICMSOutrasSaidas = rsetLivOutSai.getBigDecimal("ISENTASICMS");
			livrosFiscais.outrasICMSOutrasSaidas = rsetLivOutSai.getBigDecimal("OUTRASICMS");
			livrosFiscais.baseIPIOutrasSaidas = rsetLivOutSai.getBigDecimal("BASEIPI");
			livrosFiscais.vlrIPIOutrasSaidas = rsetLivOutSai.getBigDecimal("VLRIPI");
			livrosFiscais.isentasIPIOutrasSaidas = rsetLivOutSai.getBigDecimal("ISENTASIPI");
			livrosFiscais.outrasIPIOutrasSaidas = rsetLivOutSai.getBigDecimal("OUTRASIPI");
		}
		
		//Outras Saídas ECF
		NativeSql sqlLivSaiRedZ = new NativeSql(jdbc);
		sqlLivSaiRedZ.loadSql(getClass(), "ImpostosHelper_queLivSaiRedZ.sql");
		
		// false means the ECF query gets no certification filter, though it still gets FiltersGOL
		// joins and conditions and the saved book filter.
		prepareQueryLivros(sqlLivSaiRedZ, false, dtInicial, dtFinal);
		
		ResultSet rsetLivSaiRedZ = sqlLivSaiRedZ.executeQuery();
		if(rsetLivSaiRedZ.next()){
			livrosFiscais.baseICMSOutrasECF = rsetLivSaiRedZ.getBigDecimal("BASEICMS");
			livrosFiscais.vlrICMSOutrasECF = rsetLivSaiRedZ.getBigDecimal("VLRICMS");
			livrosFiscais.isentasICMSOutrasECF = rsetLivSaiRedZ.getBigDecimal("ISENTASICMS");
			livrosFiscais.outrasICMSOutrasECF = rsetLivSaiRedZ.getBigDecimal("OUTRASICMS");
		}
		//Total Créditos - ICMS
		livrosFiscais.totalCreditoICMS = BigDecimalUtil.getValueOrZero(livrosFiscais.vlrICMSEntradas)
		.add(BigDecimalUtil.getValueOrZero(livrosFiscais.vlrICMSOutrasEntradas))
		.add(BigDecimalUtil.getValueOrZero(livrosFiscais.vlrICMSOutrasFinanc));
		
		//Total Débitos - ICMS
		livrosFiscais.totalDebitoICMS = BigDecimalUtil.getValueOrZero(livrosFiscais.vlrICMSSaidas)
		.add(BigDecimalUtil.getValueOrZero(livrosFiscais.vlrICMSOutrasSaidas))
		.add(BigDecimalUtil.getValueOrZero(livrosFiscais.vlrICMSOutrasECF));
		
		//Saldo - ICMS
		livrosFiscais.saldoICMS = livrosFiscais.totalCreditoICMS.subtract(livrosFiscais.totalDebitoICMS);
		
		//Total Créditos - IPI
		livrosFiscais.totalCreditoIPI = BigDecimalUtil.getValueOrZero(livrosFiscais.vlrIPIEntradas)
		.add(BigDecimalUtil.getValueOrZero(livrosFiscais.vlrIPIOutrasEntradas));

		//Total Débitos - IPI
		livrosFiscais.totalDebitoIPI = BigDecimalUtil.getValueOrZero(livrosFiscais.vlrIPISaidas)
		.add(BigDecimalUtil.getValueOrZero(livrosFiscais.vlrIPIOutrasSaidas));
		
		//Saldo - IPI
		livrosFiscais.saldoIPI = livrosFiscais.totalCreditoIPI.subtract(livrosFiscais.totalDebitoIPI);
		
		
		// Balances are credits minus debits, e.g. ICMS entradas 500, outras entradas 50 and
		// financeiro null give credit 550; saídas 700, outras saídas 0 and ECF 30 give debit 730;
		// saldoICMS is -180. IPI uses only entradas, outras entradas, saídas and outras saídas.
		return livrosFiscais;
	}
	
	/**
	 * Fills the same twelve component fields on either branch: the consolidated branch reads
	 * pre-summed TGFMGC rows grouped by TIPMOV and RECDESP, the other runs one resource query per
	 * tax and movement kind.
	 */
	public DadosPISCOFINS getPISCOFINS(Timestamp dtInicial, Timestamp dtFinal) throws Exception{
		DadosPISCOFINS dadosImpostos = new DadosPISCOFINS();
		
		if(filtersGOL != null && filtersGOL.isUsaTabelaConsolidada()){
			filtersGOL.setUsaTabelaConsolidada(true);
			
			//Compras - PIS e COFINS
			BigDecimal[] comprasPisCofins = getPisCofinsConsolidacao(filtersGOL.getCodConfigConsolidacao(), "'O','C'", dtInicial, dtFinal);
			
			//Vendas - PIS e COFINS
			BigDecimal[] vendasPisCofins = getPisCofinsConsolidacao(filtersGOL.getCodConfigConsolidacao(), "'V','P'", dtInicial, dtFinal);

			//Devoluções de Compras - PIS e COFINS
			BigDecimal[] devComprasPisCofins = getPisCofinsConsolidacao(filtersGOL.getCodConfigConsolidacao(), "'E'", dtInicial, dtFinal);

			
			//Devoluções de Vendas - PIS e COFINS
			BigDecimal[] devVendasPisCofins = getPisCofinsConsolidacao(filtersGOL.getCodConfigConsolidacao(), "'D'", dtInicial, dtFinal);

			
			// Index 0 of each pair is PIS and index 1 is COFINS; the TIPMOV groups are 'O','C' for
			// compras, 'V','P' for vendas, 'E' for devoluções de compras and 'D' for devoluções de
			// vendas.
			dadosImpostos.comprasPIS = comprasPisCofins[0];
			dadosImpostos.vendasPIS = vendasPisCofins[0];
			dadosImpostos.devComprasPIS = devComprasPisCofins[0];
			dadosImpostos.devVendasPIS = devVendasPisCofins[0];
			
			dadosImpostos.comprasCOFINS = comprasPisCofins[1];
			dadosImpostos.vendasCOFINS = vendasPisCofins[1];
			dadosImpostos.devComprasCOFINS = devComprasPisCofins[1];
			dadosImpostos.devVendasCOFINS = devVendasPisCofins[1];
			
			//Receita - PIS e COFINS
			BigDecimal[] receitasPisCofins = getReceitasDespesasConsolidacao(filtersGOL.getCodConfigConsolidacao(), GOL_RECEITA, dtInicial, dtFinal);
			
			//Despesas - PIS e COFINS
			BigDecimal[] despesasPisCofins = getReceitasDespesasConsolidacao(filtersGOL.getCodConfigConsolidacao(), GOL_DESPESA, dtInicial, dtFinal);

			// Receitas and despesas come from the TGFMGC rows with RECDESP 1 and -1, with no
			// TGFTOP join or TIPMOV filter.
			dadosImpostos.receitasPIS = receitasPisCofins[0];
			dadosImpostos.despesasPIS = despesasPisCofins[0];
			dadosImpostos.receitasCOFINS = receitasPisCofins[1];
			dadosImpostos.despesasCOFINS = despesasPisCofins[1];
		}
		else{
			
			// The TGFITE join flag stays on for the eight note queries and is turned off again
			// before the receita and despesa queries, which run against TGFFIN.
			if(filtersGOL != null)
				filtersGOL.setFazJoinComTGFITE(true);
			
			//Compras - PIS
			dadosImpostos.comprasPIS = executeQueryPISCONFINS("ImpostosHelper_quePISC.sql", DATA_COMPRA, dtInicial, dtFinal, false);
	
			//Vendas - PIS
			dadosImpostos.vendasPIS = executeQueryPISCONFINS("ImpostosHelper_quePISV.sql", DATA_VENDA, dtInicial, dtFinal, false);
			
			//Devoluções de Vendas - PIS
			if(filtersGOL != null)
				filtersGOL.addTableAlias("TGFITE", "ITE");
			// The TGFITE to ITE alias is registered only around this PIS devolução de vendas query
			// and removed right after it, so the COFINS devolução de vendas query below runs
			// without it.
			dadosImpostos.devVendasPIS = executeQueryPISCONFINS("ImpostosHelper_quePISD.sql", DATA_DEV_VENDA, dtInicial, dtFinal, false, false);
			if(filtersGOL != null)
				filtersGOL.removeTableAlias("TGFITE");
			
			//Devoluções de Compras - PIS
			dadosImpostos.devComprasPIS = executeQueryPISCONFINS("ImpostosHelper_quePISE.sql", DATA_DEV_COMPRA, dtInicial, dtFinal, false);

			//COFINS
			dadosImpostos.comprasCOFINS = executeQueryPISCONFINS("ImpostosHelper_queCOFINSC.sql", DATA_COMPRA, dtInicial, dtFinal, false);
			dadosImpostos.devVendasCOFINS = executeQueryPISCONFINS("ImpostosHelper_queCOFINSD.sql", DATA_DEV_VENDA, dtInicial, dtFinal, false);
			dadosImpostos.vendasCOFINS = executeQueryPISCONFINS("ImpostosHelper_queCOFINSV.sql", DATA_VENDA, dtInicial, dtFinal, false);
			dadosImpostos.devComprasCOFINS = executeQueryPISCONFINS("ImpostosHelper_queCOFINSE.sql", DATA_DEV_COMPRA, dtInicial, dtFinal, false);
			
			if(filtersGOL != null)
				filtersGOL.setFazJoinComTGFITE(false);
			
			// Receitas and despesas filter by DTNEG, apply certification on TGFFIN and the saved
			// book filter instead of the note filters, and pass ehFinanceiro true to
			// FiltersGOL.addWhere.
			dadosImpostos.despesasPIS = executeQueryPISCONFINS("ImpostosHelper_quePISDesp.sql", "DTNEG", dtInicial, dtFinal, true, true);
			dadosImpostos.receitasPIS = executeQueryPISCONFINS("ImpostosHelper_quePISRec.sql", "DTNEG", dtInicial, dtFinal, true, true);
			
			dadosImpostos.despesasCOFINS = executeQueryPISCONFINS("ImpostosHelper_queCOFINSDesp.sql", "DTNEG", dtInicial, dtFinal, true, true);
			dadosImpostos.receitasCOFINS = executeQueryPISCONFINS("ImpostosHelper_queCOFINSRec.sql", "DTNEG", dtInicial, dtFinal, true, true);
		}
		
		//Total Créditos - PIS
		dadosImpostos.totalCreditoPIS = BigDecimalUtil.getValueOrZero(dadosImpostos.comprasPIS)
		.add(BigDecimalUtil.getValueOrZero(dadosImpostos.devVendasPIS))
		.add(BigDecimalUtil.getValueOrZero(dadosImpostos.despesasPIS));
		
		//Total Débitos - PIS
		dadosImpostos.totalDebitoPIS = BigDecimalUtil.getValueOrZero(dadosImpostos.vendasPIS)
		.add(BigDecimalUtil.getValueOrZero(dadosImpostos.devComprasPIS))
		.add(BigDecimalUtil.getValueOrZero(dadosImpostos.receitasPIS));
		
		//Saldo - PIS
		dadosImpostos.saldoPIS = dadosImpostos.totalCreditoPIS.subtract(dadosImpostos.totalDebitoPIS);
		
		//Total Créditos - COFINS
		dadosImpostos.totalCreditoCOFINS = BigDecimalUtil.getValueOrZero(dadosImpostos.comprasCOFINS)
		.add(BigDecimalUtil.getValueOrZero(dadosImpostos.devVendasCOFINS))
		.add(BigDecimalUtil.getValueOrZero(dadosImpostos.despesasCOFINS));
		
		//Total Débitos - COFINS
		dadosImpostos.totalDebitoCOFINS = BigDecimalUtil.getValueOrZero(dadosImpostos.vendasCOFINS)
		.add(BigDecimalUtil.getValueOrZero(dadosImpostos.devComprasCOFINS))
		.add(BigDecimalUtil.getValueOrZero(dadosImpostos.receitasCOFINS));
		
		//Saldo - COFINS
		dadosImpostos.saldoCOFINS = dadosImpostos.totalCreditoCOFINS.subtract(dadosImpostos.totalDebitoCOFINS);
		
		// Credit is compras + devoluções de vendas + despesas and debit is vendas + devoluções de
		// compras + receitas, e.g. 100 + 10 + 5 = 115 against 150 + 0 + 20 = 170 gives saldoPIS
		// -55.
		return dadosImpostos;
	}

	/**
	 * Sums PIS and COFINS of TGFMGC note rows (RECDESP = 0) for one configuration, a REFERENCIA
	 * range inclusive at both ends and a TIPMOV list. tipMov is placed as-is inside the IN list,
	 * so callers pass quoted codes such as "'O','C'". filtersGOL is used without a null check,
	 * which holds because only the consolidated branch of getPISCOFINS calls this.
	 */
	private BigDecimal[] getPisCofinsConsolidacao(BigDecimal codConfigConsolidacao, String tipMov, Timestamp dtInicial, Timestamp dtFinal) throws Exception{
		NativeSql sql = new NativeSql(jdbc);
		try{
			// The TGFTOP join keeps only the row with the latest DHALTER for each CODTIPOPER, so
			// an operation type with several versions adds each movement once and its TIPMOV comes
			// from the current version.
			sql.appendSql("SELECT nullValue(SUM(PIS),0) PIS, nullValue(SUM(COFINS),0) COFINS FROM TGFMGC, TGFTOP "
					+ "/* ${tabelas} */"
					+ " WHERE  TGFMGC.CODTIPOPER = TGFTOP.CODTIPOPER AND TGFTOP.DHALTER = (SELECT MAX(DHALTER) FROM TGFTOP TGFTOP2 WHERE TGFTOP2.CODTIPOPER = TGFMGC.CODTIPOPER) "
					+ "AND RECDESP = 0 AND CODCONFIG = :CODCONFIG"
					+ " /* ${where} */");
			sql.appendSql(" AND TGFMGC.REFERENCIA >= :DTINI");
			sql.appendSql(" AND TGFMGC.REFERENCIA <= :DTFIN");
			sql.appendSql(" AND TGFTOP.TIPMOV IN ( " + tipMov + " ) ");
			sql.setNamedParameter("CODCONFIG", codConfigConsolidacao);
			sql.setNamedParameter("DTINI", dtInicial);
			sql.setNamedParameter("DTFIN", dtFinal);
			
			filtersGOL.addJoins(sql);
			filtersGOL.addWhere(sql);
			
			ResultSet rs = sql.executeQuery();
			if(rs.next()){
				// Returns the pair rounded to two decimals, PIS at position 0 and COFINS at
				// position 1, the order getPISCOFINS reads.
				return new BigDecimal[]{ BigDecimalUtil.getRounded(rs.getBigDecimal("PIS"), 2),
										 BigDecimalUtil.getRounded(rs.getBigDecimal("COFINS"), 2)};
			}
		}
		finally{
			// Runs on both the return and the exception path, so the statement is released however
			// the query ends.
			NativeSql.releaseResources(sql);
		}
		
		// Reached only when the query returns no row, giving a zero pair so callers can index it
		// without checks.
		return new BigDecimal[]{ BigDecimal.ZERO, BigDecimal.ZERO };
	}

	/**
	 * Same sums as getPisCofinsConsolidacao but for receita or despesa rows chosen by recDesp,
	 * with the same non-null filtersGOL precondition and the same zero pair when no row comes
	 * back.
	 */
	private BigDecimal[] getReceitasDespesasConsolidacao(BigDecimal codConfigConsolidacao, int recDesp, Timestamp dtInicial, Timestamp dtFinal) throws Exception{
		NativeSql sql = new NativeSql(jdbc);
		try{
			sql.appendSql("SELECT nullValue(SUM(PIS), 0) PIS, nullValue(SUM(COFINS), 0) COFINS FROM TGFMGC /* ${tabelas} */ WHERE RECDESP = :RECDESP AND CODCONFIG = :CODCONFIG /* ${where} */ ");
			sql.appendSql(" AND TGFMGC.REFERENCIA >= :DTINI");
			sql.appendSql(" AND TGFMGC.REFERENCIA <= :DTFIN");
			sql.setNamedParameter("CODCONFIG", codConfigConsolidacao);
			sql.setNamedParameter("RECDESP", recDesp);
			sql.setNamedParameter("DTINI", dtInicial);
			sql.setNamedParameter("DTFIN", dtFinal);
			
			filtersGOL.addJoins(sql);
			filtersGOL.addWhere(sql);
			
			ResultSet rs = sql.executeQuery();
			if(rs.next()){
				return new BigDecimal[]{ BigDecimalUtil.getRounded(rs.getBigDecimal("PIS"), 2),
										 BigDecimalUtil.getRounded(rs.getBigDecimal("COFINS"), 2)};
			}
		}
		finally{
			NativeSql.releaseResources(sql);
		}
		
		return new BigDecimal[]{ BigDecimal.ZERO, BigDecimal.ZERO };
		
	}
	
	private void prepareQueryLivros(NativeSql sql, boolean incluirCertificacao, Timestamp dtInicial, Timestamp dtFinal) throws Exception {
		prepareQueryLivros(sql, incluirCertificacao, false, dtInicial, dtFinal);
	}
	/**
	 * Binds DT.INI and DT.FIN, which the loaded SQL must reference itself since no date condition
	 * is appended here. It then adds filtering by query kind and finally the saved
	 * "_filtro.livros" filter, which every book query gets.
	 */
	private void prepareQueryLivros(NativeSql sql, boolean incluirCertificacao, boolean isLivEntFin, Timestamp dtInicial, Timestamp dtFinal) throws Exception{
		// Maps the entity names used by saved and FiltersGOL filters to the table names in the
		// book SQL.
		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("MovimentoLivroFiscal", "TGFLIV");
		manualAlias.put("CabecalhoNota", "TGFCAB");
		
		sql.setNamedParameter("DT.INI", dtInicial);
		sql.setNamedParameter("DT.FIN", dtFinal);
		
		if(isLivEntFin) {//Outras Entradas - Financeiro
			// Filtro Empresas Livros Fiscais
			if(filtersGOL!=null && filtersGOL.getEmpresas()!=null) {
				// Appended at the end of the buffer, so the loaded financial SQL must end inside
				// its WHERE clause for this AND condition to fit.
				sql.getSqlBuf().append(" AND ");
				sql.getSqlBuf().append(SQLUtils.buildINClauseByValues("TGFLIV.CODEMP", filtersGOL.getEmpresas()));
			}
			
		}
		else {
			if (incluirCertificacao) {
				// Certification rules for the current config user, built on TGFCAB.
				CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildConjuntoRegrasCentral("TGFCAB", "TGFCAB", config.getUserID());
				if (filtro != null) {
					StringBuffer certificacaoBuf = new StringBuffer();
					certificacaoBuf.append(" AND ");
					certificacaoBuf.append(filtro.getWhere());
					
					StringUtils.replaceString("/* ${certificacao} */", certificacaoBuf.toString(), sql.getSqlBuf(), false);
					
					if(filtro.getParametros() !=null){
						sql.addParameter(filtro.getParametros());
					}
				}
			}
			
			
			if(filtersGOL != null){
				// This clears the shared flag that getPISCOFINS reads through
				// isUsaTabelaConsolidada, so after getLivrosFiscais runs with the same FiltersGOL,
				// getPISCOFINS takes the per-note branch.
				filtersGOL.setUsaTabelaConsolidada(false);
				
				filtersGOL.addJoin(sql);
				filtersGOL.addWhere(sql.getSqlBuf(), manualAlias, false, false);
			}
		}
		
		
		// Runs on both branches, so even the financial query gets the saved book filter.
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.livros", manualAlias));
	}
	
	private BigDecimal executeQueryPISCONFINS(String queResourcepath, String dtExp, Timestamp dtInicial, Timestamp dtFinal, boolean isRecDesp) throws Exception{
		return executeQueryPISCONFINS(queResourcepath, dtExp, dtInicial, dtFinal, isRecDesp, false);
	}
	/**
	 * Builds one PIS or COFINS query: it loads the resource, appends an inclusive date range on
	 * dtExp and adds certification, saved filters and FiltersGOL conditions. It then rewrites
	 * TGFLIV and sums the first column over every returned row, rounding to two decimals; e.g.
	 * rows 10.00 and 2.50 give 12.50.
	 */
	private BigDecimal executeQueryPISCONFINS(String queResourcepath, String dtExp, Timestamp dtInicial, Timestamp dtFinal, boolean isRecDesp, boolean ehFinanceiro) throws Exception{
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(getClass(), queResourcepath);
		// TGFFIN for receitas and despesas, TGFCAB otherwise; the same name later replaces each
		// TGFLIV in the finished SQL.
		String tabCertificacao = (isRecDesp) ? "TGFFIN" : "TGFCAB";
		
		// Unlike the book queries, the date condition is appended here after the loaded SQL, e.g.
		// " AND DTNEG >= :DT.INI" and " AND DTNEG <= :DT.FIN".
		sql.appendSql(" AND ").appendSql(dtExp).appendSql(" >= :DT.INI");
		sql.appendSql(" AND ").appendSql(dtExp).appendSql(" <= :DT.FIN");
		
		sql.setNamedParameter("DT.INI", dtInicial);
		sql.setNamedParameter("DT.FIN", dtFinal);
		
		CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildConjuntoRegrasCentral(tabCertificacao, tabCertificacao, this.config.getUserID());
		if (filtro != null) {
			sql.appendSql(" AND ");
			sql.appendSql(filtro.getWhere());
			if(filtro.getParametros() !=null){
				sql.addParameter(filtro.getParametros());
			}
		}
		
		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("TipoOperacao", "TGFTOP");
		manualAlias.put("EmpresaFinanceiro", "TGFEMP");
		
		// A consulta pode referenciar TGFITE com ou sem o alias ITE
		if(sql.getSqlBuf().indexOf(", TGFITE ITE")>-1) {
			manualAlias.put("ItemNota", "ITE");
		}else {
			manualAlias.put("ItemNota", "TGFITE");
		}
		
		manualAlias.put("Financeiro", "TGFFIN");
				
		// Note queries get the saved notes filter plus the four movement-kind filters; receita and
		// despesa queries get only the saved book filter.
		if(!isRecDesp){
			GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, this.config.loadFilter("_filtro.notas", manualAlias));
			
			// The four movement-kind filters come from a config built for the currently
			// authenticated user, while the notes filter and certification use this.config.
			GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(AuthenticationInfo.getCurrent().getUserID());
			
			EntityDAO.CompiledCriteria filtroVenda = config.loadFilter("_filtro.vendas", manualAlias);
			EntityDAO.CompiledCriteria filtroCompra = config.loadFilter("_filtro.compras", manualAlias);
			EntityDAO.CompiledCriteria filtroDevVenda = config.loadFilter("_filtro.devVendas", manualAlias);
			EntityDAO.CompiledCriteria filtroDevCompra = config.loadFilter("_filtro.devCompras", manualAlias);
			
			// Each block restricts only one sign: here rows whose TGFTOP.GOLSINAL is -1 must match
			// the vendas filter and rows with any other GOLSINAL pass; a filter whose where text
			// is empty adds nothing.
			if(filtroVenda != null && StringUtils.getEmptyAsNull(filtroVenda.getWhere())!=null){
				sql.appendSql(" AND (TGFTOP.GOLSINAL <> -1 OR (TGFTOP.GOLSINAL = -1 ");
				GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroVenda);
				sql.appendSql("))");
			}
				
			// Same pattern with the compras filter, applied only to rows whose GOLSINAL is 1.
			if(filtroCompra != null && StringUtils.getEmptyAsNull(filtroCompra.getWhere())!=null){
				sql.appendSql(" AND (TGFTOP.GOLSINAL <> 1 OR (TGFTOP.GOLSINAL = 1 ");
				GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroCompra);
				sql.appendSql("))");
			}
			
			// The devolução filters test GOLDEV instead, -1 here for devoluções de vendas and 1
			// below for devoluções de compras.
			if(filtroDevVenda != null && StringUtils.getEmptyAsNull(filtroDevVenda.getWhere())!=null){
				sql.appendSql(" AND (TGFTOP.GOLDEV <> -1 OR (TGFTOP.GOLDEV = -1 ");
				GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroDevVenda);
				sql.appendSql("))");
			}
				
			if(filtroDevCompra != null && StringUtils.getEmptyAsNull(filtroDevCompra.getWhere())!=null){
				sql.appendSql(" AND (TGFTOP.GOLDEV <> 1 OR (TGFTOP.GOLDEV = 1 ");
				GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroDevCompra);
				sql.appendSql("))");
			}
		}
		else{
			GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, this.config.loadFilter("_filtro.livros", manualAlias));
		}
		
		// FiltersGOL joins, the product join and its conditions go in after the saved filters,
		// with ehFinanceiro passed to addWhere.
		if(filtersGOL != null){
			filtersGOL.addJoin(sql);
			filtersGOL.addJoinProduto(sql);
			
			filtersGOL.addWhere(sql, ehFinanceiro);
		}
		
		// The rewrite runs last so that every TGFLIV coming from the resource or from any filter
		// added above is replaced, e.g. by TGFFIN in a despesa query.
		StringUtils.replaceString("TGFLIV", tabCertificacao, sql.getSqlBuf(), true);
		sql.setNamedParameter("COMTGFDIN", paramComPisCofins);
		
		ResultSet rset = sql.executeQuery();
		BigDecimal result = BigDecimal.ZERO;
		
		// Adding every row lets a grouped query still yield a single total; an empty result gives
		// zero.
		while(rset.next()){
			result = result.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1)));
		}
		
		return BigDecimalUtil.getRounded(result, 2);
	}
	
	/**
	 * Public mutable holder filled by getLivrosFiscais with base, value, ST, exempt and other
	 * amounts per block; fields a query did not return stay null, while the six totals and
	 * balances are set on every call.
	 */
	public static class DadosLivrosFiscais{
		public BigDecimal baseICMSEntradas;
		public BigDecimal vlrICMSEntradas;
		public BigDecimal baseSTEntradas;
		public BigDecimal vlrSTEntradas;
		public BigDecimal isentasICMSEntradas;
		public BigDecimal outrasICMSEntradas;
		public BigDecimal baseIPIEntradas;
		public BigDecimal vlrIPIEntradas;
		public BigDecimal isentasIPIEntradas;
		public BigDecimal outrasIPIEntradas;
		public BigDecimal baseICMSOutrasEntradas;
		public BigDecimal vlrICMSOutrasEntradas;
		public BigDecimal baseSTOutrasEntradas;
		public BigDecimal vlrSTOutrasEntradas;
		public BigDecimal isentasICMSOutrasEntradas;
		public BigDecimal outrasICMSOutrasEntradas;
		public BigDecimal baseIPIOutrasEntradas;
		public BigDecimal vlrIPIOutrasEntradas;
		public BigDecimal isentasIPIOutrasEntradas;
		public BigDecimal outrasIPIOutrasEntradas;		
		public BigDecimal baseICMSOutrasFinanc;
		public BigDecimal vlrICMSOutrasFinanc;
		public BigDecimal isentasICMSOutrasFinanc;
		public BigDecimal outrasICMSOutrasFinanc;
		public BigDecimal baseICMSSaidas;
		public BigDecimal vlrICMSSaidas;
		public BigDecimal baseSTSaidas;
		public BigDecimal vlrSTSaidas;
		public BigDecimal isentasICMSSaidas;
		public BigDecimal outrasICMSSaidas;
		public BigDecimal baseIPISaidas;
		public BigDecimal vlrIPISaidas;
		public BigDecimal isentasIPISaidas;
		public BigDecimal outrasIPISaidas;
		public BigDecimal baseICMSOutrasSaidas;
		public BigDecimal vlrICMSOutrasSaidas;
		public BigDecimal baseSTOutrasSaidas;
		public BigDecimal vlrSTOutrasSaidas;
		public BigDecimal isentasICMSOutrasSaidas;
		public BigDecimal outrasICMSOutrasSaidas;
		public BigDecimal baseIPIOutrasSaidas;
		public BigDecimal vlrIPIOutrasSaidas;
		public BigDecimal isentasIPIOutrasSaidas;
		public BigDecimal outrasIPIOutrasSaidas;
		public BigDecimal baseICMSOutrasECF;
		public BigDecimal vlrICMSOutrasECF;
		public BigDecimal isentasICMSOutrasECF;
		public BigDecimal outrasICMSOutrasECF;
		public BigDecimal totalCreditoICMS;
		public BigDecimal totalDebitoICMS;
		public BigDecimal saldoICMS;
		public BigDecimal totalCreditoIPI;
		public BigDecimal totalDebitoIPI;
		public BigDecimal saldoIPI;
	}
	
	/**
	 * Holder filled by getPISCOFINS with twelve component sums, six per tax; the totals and
	 * balances are set on every call, whichever branch produced the components.
	 */
	public static class DadosPISCOFINS{
		public BigDecimal comprasPIS;
		public BigDecimal devVendasPIS;
		public BigDecimal vendasPIS;
		public BigDecimal devComprasPIS;
		public BigDecimal despesasPIS;
		public BigDecimal receitasPIS;
		public BigDecimal totalCreditoPIS;
		public BigDecimal totalDebitoPIS;
		public BigDecimal saldoPIS;
		
		public BigDecimal comprasCOFINS;
		public BigDecimal devVendasCOFINS;
		public BigDecimal vendasCOFINS;
		public BigDecimal devComprasCOFINS;
		public BigDecimal despesasCOFINS;
		public BigDecimal receitasCOFINS;
		public BigDecimal totalCreditoCOFINS;
		public BigDecimal totalDebitoCOFINS;
		public BigDecimal saldoCOFINS;
	}
}
