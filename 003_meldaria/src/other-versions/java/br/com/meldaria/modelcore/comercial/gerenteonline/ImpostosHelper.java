/*
 * Builds period tax summaries: ICMS and IPI totals from fiscal-book queries, and PIS and COFINS
 * totals either from the consolidated TGFMGC table or from per-document queries. getLivrosFiscais
 * runs six SQL resources, each prepared by prepareQueryLivros, and reads one row from each into
 * DadosLivrosFiscais before deriving credit, debit and balance. getPISCOFINS picks its path from
 * the shared filtersGOL object and fills DadosPISCOFINS the same way. Both paths change flags and
 * aliases on filtersGOL, and prepareQueryLivros turns the consolidated flag off, so calling
 * getLivrosFiscais first makes a later getPISCOFINS take the per-document path.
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
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only the connection, the user configuration, optional filters and one parameter flag, so
 * one instance can serve several periods; every public call opens fresh queries.
 */
public class ImpostosHelper {
	// indica o valor para a data das Compras
	private static final String DATA_COMPRA = "nullValue(DTENTSAI,DTNEG)";

	// indica o valor para a data das Devolucoes de Venda
	private static final String DATA_DEV_VENDA = "nullValue(DTENTSAI,DTNEG)";

	// indica o valor para a data das Vendas
	private static final String DATA_VENDA = "DTNEG";

	// indica o valor para a data das Devolucoes de Compra
	private static final String DATA_DEV_COMPRA = "DTNEG";

	/**
	 * Bound as RECDESP by getReceitasDespesasConsolidacao; the consolidated compra/venda query
	 * instead fixes RECDESP = 0.
	 */
	private static final int GOL_RECEITA = 1;

	/**
	 * The despesa counterpart of GOL_RECEITA, bound as RECDESP = -1.
	 */
	private static final int GOL_DESPESA = -1;

	/**
	 * Every NativeSql in this class is built on this wrapper.
	 */
	private JdbcWrapper jdbc;
	/**
	 * Supplies the user ID for the certification rules and the saved "_filtro.*" criteria that are
	 * appended to each query.
	 */
	private GerenteOnLineConfig config;
	/**
	 * Null when the two-argument constructor is used; every use is either guarded or reachable
	 * only after a non-null check in getPISCOFINS.
	 */
	private FiltersGOL filtersGOL;
	/**
	 * "S" or "N", read once at construction and bound as COMTGFDIN in every per-document
	 * PIS/COFINS query, so parameter changes after construction are not seen by this instance.
	 */
	private String paramComPisCofins;
	
	/**
	 * Reads the boolean parameter here, so a failure to read it surfaces as a constructor
	 * exception.
	 */
	public ImpostosHelper(JdbcWrapper jdbc, GerenteOnLineConfig config) throws Exception {
		this.jdbc = jdbc;
		this.config = config;
		paramComPisCofins = (MGECoreParameter.getParameterAsBoolean("com.gol.debito.impostos.mc") ? "S" : "N"); 
	}
	
	/**
	 * Delegates first so paramComPisCofins is set before the filters are attached.
	 */
	public ImpostosHelper(JdbcWrapper jdbc, GerenteOnLineConfig config, FiltersGOL filtersGOL) throws Exception {
		this(jdbc, config);
		this.filtersGOL = filtersGOL;
	}

	/**
	 * Each of the six queries contributes only its first row; if a query returns no row, its
	 * fields stay null. Totals treat null as zero, e.g. ICMS entradas 100, outras entradas 20 and
	 * financ null give credit 120, and with debit 150 the saldo is -30. Only the vlr* ICMS and IPI
	 * values enter the totals; bases, ST, isentas and outras are reported as read.
	 */
	public DadosLivrosFiscais getLivrosFiscais(Timestamp dtInicial, Timestamp dtFinal) throws Exception {
		DadosLivrosFiscais livrosFiscais = new DadosLivrosFiscais();

		NativeSql sqlLivEnt = new NativeSql(jdbc);
		sqlLivEnt.loadSql(this.getClass(), "ImpostosHelper_queTGFLIVENT.sql");

		// true applies the central certification rule on TGFCAB to the entry book query.
		prepareQueryLivros(sqlLivEnt, true, dtInicial, dtFinal);

		ResultSet rsetLivEnt = sqlLivEnt.executeQuery();

		if (rsetLivEnt.next()) {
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

		NativeSql sqlLivOutEnt = new NativeSql(jdbc);
		sqlLivOutEnt.loadSql(this.getClass(), "ImpostosHelper_queLivOutEnt.sql");

		prepareQueryLivros(sqlLivOutEnt, true, dtInicial, dtFinal);

		ResultSet rsetLivOutEnt = sqlLivOutEnt.executeQuery();

		if (rsetLivOutEnt.next()) {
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

		NativeSql sqlLivEntFin = new NativeSql(jdbc);
		sqlLivEntFin.loadSql(this.getClass(), "ImpostosHelper_queLivEntFin.sql");

		// false skips the certification rule for the financial-entry query, which only feeds the
		// four ICMS Financ fields.
		prepareQueryLivros(sqlLivEntFin, false, dtInicial, dtFinal);

		ResultSet rsetLivEntFin = sqlLivEntFin.executeQuery();

		if (rsetLivEntFin.next()) {
			livrosFiscais.baseICMSOutrasFinanc = rsetLivEntFin.getBigDecimal("BASEICMS");
			livrosFiscais.vlrICMSOutrasFinanc = rsetLivEntFin.getBigDecimal("VLRICMS");
			livrosFiscais.isentasICMSOutrasFinanc = rsetLivEntFin.getBigDecimal("ISENTASICMS");
			livrosFiscais.outrasICMSOutrasFinanc = rsetLivEntFin.getBigDecimal("OUTRASICMS");
		}

		NativeSql sqlLivSai = new NativeSql(jdbc);
		sqlLivSai.loadSql(this.getClass(), "ImpostosHelper_queTGFLIVSAI.sql");

		prepareQueryLivros(sqlLivSai, true, dtInicial, dtFinal);

		ResultSet rsetLivSai = sqlLivSai.executeQuery();

		if (rsetLivSai.next()) {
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

		NativeSql sqlLivOutSai = new NativeSql(jdbc);
		sqlLivOutSai.loadSql(this.getClass(), "ImpostosHelper_queLivOutSai.sql");

		prepareQueryLivros(sqlLivOutSai, true, dtInicial, dtFinal);

		ResultSet rsetLivOutSai = sqlLivOutSai.executeQuery();

		if (rsetLivOutSai.next()) {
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

		NativeSql sqlLivSaiRedZ = new NativeSql(jdbc);
		sqlLivSaiRedZ.loadSql(this.getClass(), "ImpostosHelper_queLivSaiRedZ.sql");

		// As with the financial query, no certification rule is applied to the reduction-Z query.
		prepareQueryLivros(sqlLivSaiRedZ, false, dtInicial, dtFinal);

		ResultSet rsetLivSaiRedZ = sqlLivSaiRedZ.executeQuery();

		if (rsetLivSaiRedZ.next()) {
			livrosFiscais.baseICMSOutrasECF = rsetLivSaiRedZ.getBigDecimal("BASEICMS");
			livrosFiscais.vlrICMSOutrasECF = rsetLivSaiRedZ.getBigDecimal("VLRICMS");
			livrosFiscais.isentasICMSOutrasECF = rsetLivSaiRedZ.getBigDecimal("ISENTASICMS");
			livrosFiscais.outrasICMSOutrasECF = rsetLivSaiRedZ.getBigDecimal("OUTRASICMS");
		}

		// Credit adds the three entry sources; getValueOrZero keeps a missing row from causing a
		// NullPointerException.
		livrosFiscais.totalCreditoICMS = BigDecimalUtil.getValueOrZero(livrosFiscais.vlrICMSEntradas).add(BigDecimalUtil.getValueOrZero(livrosFiscais.vlrICMSOutrasEntradas))
				.add(BigDecimalUtil.getValueOrZero(livrosFiscais.vlrICMSOutrasFinanc));

		livrosFiscais.totalDebitoICMS = BigDecimalUtil.getValueOrZero(livrosFiscais.vlrICMSSaidas).add(BigDecimalUtil.getValueOrZero(livrosFiscais.vlrICMSOutrasSaidas))
				.add(BigDecimalUtil.getValueOrZero(livrosFiscais.vlrICMSOutrasECF));

		livrosFiscais.saldoICMS = livrosFiscais.totalCreditoICMS.subtract(livrosFiscais.totalDebitoICMS);

		// IPI has no financial or ECF source, so credit and debit each add just two values.
		livrosFiscais.totalCreditoIPI = BigDecimalUtil.getValueOrZero(livrosFiscais.vlrIPIEntradas).add(BigDecimalUtil.getValueOrZero(livrosFiscais.vlrIPIOutrasEntradas));

		livrosFiscais.totalDebitoIPI = BigDecimalUtil.getValueOrZero(livrosFiscais.vlrIPISaidas).add(BigDecimalUtil.getValueOrZero(livrosFiscais.vlrIPIOutrasSaidas));

		livrosFiscais.saldoIPI = livrosFiscais.totalCreditoIPI.subtract(livrosFiscais.totalDebitoIPI);

		return livrosFiscais;
	}

	/**
	 * Credit is compras + devVendas + despesas and debit is vendas + devCompras + receitas; e.g.
	 * 10 + 2 + 3 = 15 against 20 + 1 + 4 = 25 gives saldoPIS -10. Both paths leave every component
	 * non-null: the consolidated helpers fall back to zeros and the query helper starts from zero.
	 */
	public DadosPISCOFINS getPISCOFINS(Timestamp dtInicial, Timestamp dtFinal) throws Exception {
		DadosPISCOFINS dadosImpostos = new DadosPISCOFINS();

		// The setter call that follows reasserts the flag, which the filter helpers read while
		// building joins and conditions.
		if (filtersGOL != null && filtersGOL.isUsaTabelaConsolidada()) {
			filtersGOL.setUsaTabelaConsolidada(true);
			// TIPMOV groups are passed as quoted SQL literals; index 0 of each result is PIS and
			// index 1 is COFINS.
			BigDecimal[] comprasPisCofins = getPisCofinsConsolidacao(filtersGOL.getCodConfigConsolidacao(), "'O','C'", dtInicial, dtFinal);
			BigDecimal[] vendasPisCofins = getPisCofinsConsolidacao(filtersGOL.getCodConfigConsolidacao(), "'V','P'", dtInicial, dtFinal);
			BigDecimal[] devComprasPisCofins = getPisCofinsConsolidacao(filtersGOL.getCodConfigConsolidacao(), "'E'", dtInicial, dtFinal);
			BigDecimal[] devVendasPisCofins = getPisCofinsConsolidacao(filtersGOL.getCodConfigConsolidacao(), "'D'", dtInicial, dtFinal);
										
			dadosImpostos.comprasPIS = comprasPisCofins[0];
			dadosImpostos.vendasPIS = vendasPisCofins[0];
			dadosImpostos.devComprasPIS = devComprasPisCofins[0];
			dadosImpostos.devVendasPIS = devVendasPisCofins[0];
			dadosImpostos.comprasCOFINS = comprasPisCofins[1];
			dadosImpostos.vendasCOFINS = vendasPisCofins[1];
			dadosImpostos.devComprasCOFINS = devComprasPisCofins[1];
			dadosImpostos.devVendasCOFINS = devVendasPisCofins[1];
			
			BigDecimal[] receitasPisCofins = getReceitasDespesasConsolidacao(filtersGOL.getCodConfigConsolidacao(), GOL_RECEITA, dtInicial, dtFinal);
			BigDecimal[] despesasPisCofins = getReceitasDespesasConsolidacao(filtersGOL.getCodConfigConsolidacao(), GOL_DESPESA, dtInicial, dtFinal);
			
			dadosImpostos.receitasPIS = receitasPisCofins[0];
			dadosImpostos.despesasPIS = despesasPisCofins[0];
			dadosImpostos.receitasCOFINS = receitasPisCofins[1];
			dadosImpostos.despesasCOFINS = despesasPisCofins[1];
		} else {
			// The join with TGFITE stays on for the eight compra, venda and devolução queries and
			// is switched off before the four receita/despesa queries.
			if (filtersGOL != null) {
				filtersGOL.setFazJoinComTGFITE(true);
			}
			
			dadosImpostos.comprasPIS = executeQueryPISCONFINS("ImpostosHelper_quePISC.sql", DATA_COMPRA, dtInicial, dtFinal, false);
			dadosImpostos.vendasPIS = executeQueryPISCONFINS("ImpostosHelper_quePISV.sql", DATA_VENDA, dtInicial, dtFinal, false);
	
			// The ITE alias applies only to the PIS devolução-de-venda query and is removed right
			// after it, so later queries build their filters against TGFITE again.
			if (filtersGOL != null) {
				filtersGOL.addTableAlias("TGFITE", "ITE");
			}
			dadosImpostos.devVendasPIS = executeQueryPISCONFINS("ImpostosHelper_quePISD.sql", DATA_DEV_VENDA, dtInicial, dtFinal, false, false);
			if (filtersGOL != null) {
				filtersGOL.removeTableAlias("TGFITE");
			}
			
			dadosImpostos.devComprasPIS = executeQueryPISCONFINS("ImpostosHelper_quePISE.sql", DATA_DEV_COMPRA, dtInicial, dtFinal, false);
	
			dadosImpostos.comprasCOFINS = executeQueryPISCONFINS("ImpostosHelper_queCOFINSC.sql", DATA_COMPRA, dtInicial, dtFinal, false);
			dadosImpostos.devVendasCOFINS = executeQueryPISCONFINS("ImpostosHelper_queCOFINSD.sql", DATA_DEV_VENDA, dtInicial, dtFinal, false);
			dadosImpostos.vendasCOFINS = executeQueryPISCONFINS("ImpostosHelper_queCOFINSV.sql", DATA_VENDA, dtInicial, dtFinal, false);
			dadosImpostos.devComprasCOFINS = executeQueryPISCONFINS("ImpostosHelper_queCOFINSE.sql", DATA_DEV_COMPRA, dtInicial, dtFinal, false);
			
			if (filtersGOL != null) {
				filtersGOL.setFazJoinComTGFITE(false);
			}
			
			// isRecDesp true moves the certification rule to TGFFIN and skips the notas and
			// compra/venda guards; ehFinanceiro true is passed to filtersGOL.addWhere.
			dadosImpostos.despesasPIS = executeQueryPISCONFINS("ImpostosHelper_quePISDesp.sql", DATA_VENDA, dtInicial, dtFinal, true, true);
			dadosImpostos.receitasPIS = executeQueryPISCONFINS("ImpostosHelper_quePISRec.sql", DATA_VENDA, dtInicial, dtFinal, true, true);
			dadosImpostos.despesasCOFINS = executeQueryPISCONFINS("ImpostosHelper_queCOFINSDesp.sql", DATA_VENDA, dtInicial, dtFinal, true, true);
			dadosImpostos.receitasCOFINS = executeQueryPISCONFINS("ImpostosHelper_queCOFINSRec.sql", DATA_VENDA, dtInicial, dtFinal, true, true);
		}
		
		// Credits and debits are added in the same way for the consolidated and the per-document
		// values.
		dadosImpostos.totalCreditoPIS = BigDecimalUtil.getValueOrZero(dadosImpostos.comprasPIS).add(BigDecimalUtil.getValueOrZero(dadosImpostos.devVendasPIS))
				.add(BigDecimalUtil.getValueOrZero(dadosImpostos.despesasPIS));

		dadosImpostos.totalDebitoPIS = BigDecimalUtil.getValueOrZero(dadosImpostos.vendasPIS).add(BigDecimalUtil.getValueOrZero(dadosImpostos.devComprasPIS))
				.add(BigDecimalUtil.getValueOrZero(dadosImpostos.receitasPIS));

		dadosImpostos.saldoPIS = dadosImpostos.totalCreditoPIS.subtract(dadosImpostos.totalDebitoPIS);

		dadosImpostos.totalCreditoCOFINS = BigDecimalUtil.getValueOrZero(dadosImpostos.comprasCOFINS).add(BigDecimalUtil.getValueOrZero(dadosImpostos.devVendasCOFINS))
				.add(BigDecimalUtil.getValueOrZero(dadosImpostos.despesasCOFINS));

		dadosImpostos.totalDebitoCOFINS = BigDecimalUtil.getValueOrZero(dadosImpostos.vendasCOFINS).add(BigDecimalUtil.getValueOrZero(dadosImpostos.devComprasCOFINS))
				.add(BigDecimalUtil.getValueOrZero(dadosImpostos.receitasCOFINS));

		dadosImpostos.saldoCOFINS = dadosImpostos.totalCreditoCOFINS.subtract(dadosImpostos.totalDebitoCOFINS);

		return dadosImpostos;
	}

	/**
	 * Sums PIS and COFINS from TGFMGC for one consolidation config, joined to the latest TGFTOP
	 * version of each operation type (its highest DHALTER), with REFERENCIA between the two dates
	 * inclusive. nullValue turns an empty SUM into 0, and both sums are rounded to two places. The
	 * zero pair at the end is returned only if the aggregate yields no row. This method is reached
	 * only when filtersGOL is non-null.
	 */
	private BigDecimal[] getPisCofinsConsolidacao(BigDecimal codConfigConsolidacao, String tipMov, Timestamp dtInicial, Timestamp dtFinal) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		try {
									
			// RECDESP = 0 keeps receita and despesa rows, which getReceitasDespesasConsolidacao
			// reads, out of these sums.
			sql.appendSql("SELECT nullValue(SUM(PIS),0) PIS, nullValue(SUM(COFINS),0) COFINS FROM TGFMGC, TGFTOP /* ${tabelas} */ "
						+ "WHERE  TGFMGC.CODTIPOPER = TGFTOP.CODTIPOPER AND "
						+ "TGFTOP.DHALTER = (SELECT MAX(DHALTER) FROM TGFTOP TGFTOP2 WHERE TGFTOP2.CODTIPOPER = TGFMGC.CODTIPOPER) AND "
						+ "RECDESP = 0 AND CODCONFIG = :CODCONFIG /* ${where} */");
			
			sql.appendSql(" AND TGFMGC.REFERENCIA >= :DTINI");
			sql.appendSql(" AND TGFMGC.REFERENCIA <= :DTFIN");
												
			// tipMov is concatenated, not bound, so callers must pass already quoted literals such
			// as "'O','C'".
			sql.appendSql(" AND TGFTOP.TIPMOV IN ( "+ tipMov + " ) ");
			
			sql.setNamedParameter("CODCONFIG", codConfigConsolidacao);
			sql.setNamedParameter("DTINI", dtInicial);
			sql.setNamedParameter("DTFIN", dtFinal);
			
			
			// Joins go in before the where conditions, and both go in after the parameters are
			// bound.
			filtersGOL.addJoins(sql);
			filtersGOL.addWhere(sql);			
			
			ResultSet rs = sql.executeQuery();
			
			if (rs.next()) {
				return new BigDecimal[] {BigDecimalUtil.getRounded(rs.getBigDecimal("PIS"), 2), BigDecimalUtil.getRounded(rs.getBigDecimal("COFINS"), 2) };
			}
			
		} finally {
			NativeSql.releaseResources(sql);
		}

		return new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO };
	}

	/**
	 * Sums the receita (1) or despesa (-1) rows of TGFMGC for one config and date range, without
	 * joining TGFTOP, so no TIPMOV restriction applies. It returns [PIS, COFINS] rounded to two
	 * places, with a zero pair as fallback.
	 */
	private BigDecimal[] getReceitasDespesasConsolidacao(BigDecimal codConfigConsolidacao, int recDesp, Timestamp dtInicial, Timestamp dtFinal) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		try {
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

			if (rs.next()) {
				return new BigDecimal[] { BigDecimalUtil.getRounded(rs.getBigDecimal("PIS"), 2), BigDecimalUtil.getRounded(rs.getBigDecimal("COFINS"), 2) };
			}
		} finally {
			NativeSql.releaseResources(sql);
		}

		return new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO };
	}

	private void prepareQueryLivros(NativeSql sql, boolean incluirCertificacao, Timestamp dtInicial, Timestamp dtFinal)
			throws Exception {
		sql.setNamedParameter("DT.INI", dtInicial);
		sql.setNamedParameter("DT.FIN", dtFinal);

		if (incluirCertificacao) {
			CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils
					.buildConjuntoRegrasCentral("TGFCAB", "TGFCAB", this.config.getUserID());
			if (filtro != null) {
				StringBuffer certificacaoBuf = new StringBuffer();
				certificacaoBuf.append(" AND ");
				certificacaoBuf.append(filtro.getWhere());
				StringUtils.replaceString("/* ${certificacao} */", certificacaoBuf.toString(), sql.getSqlBuf(), false);
				if (filtro.getParametros() != null) {
					sql.addParameter(filtro.getParametros());
				}
			}
		}

		// Maps entity names used in saved filters to the table names that appear in the book SQL.
		Map<String, String> manualAlias = new HashMap<>();
		manualAlias.put("MovimentoLivroFiscal", "TGFLIV");
		manualAlias.put("CabecalhoNota", "TGFCAB");

		if (filtersGOL != null) {
			// This flag persists on the shared filters after the call returns, which affects the
			// branch a later getPISCOFINS takes.
			filtersGOL.setUsaTabelaConsolidada(false);
			filtersGOL.addJoin(sql);
			filtersGOL.addWhere(sql.getSqlBuf(), manualAlias, false, false);
		}

		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.livros", manualAlias));
	}

	/**
	 * Overload for the nota-based queries; ehFinanceiro defaults to false.
	 */
	private BigDecimal executeQueryPISCONFINS(String queResourcepath, String dtExp, Timestamp dtInicial,
			Timestamp dtFinal, boolean isRecDesp) throws Exception {
		return executeQueryPISCONFINS(queResourcepath, dtExp, dtInicial, dtFinal, isRecDesp, false);
	}

	/**
	 * Loads a SQL resource and appends the date range on dtExp, the certification rule, the saved
	 * filters, the operation-sign guards and the filtersGOL joins. It then renames TGFLIV, binds
	 * COMTGFDIN, and adds the first column over all rows, counting null as zero. No rows gives
	 * zero, and the sum is rounded to two places.
	 */
	private BigDecimal executeQueryPISCONFINS(String queResourcepath, String dtExp, Timestamp dtInicial,
			Timestamp dtFinal, boolean isRecDesp, boolean ehFinanceiro) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(this.getClass(), queResourcepath);

		String tabCertificacao = (isRecDesp ? "TGFFIN" : "TGFCAB");

		// The text is appended after the loaded SQL, so each resource must end where a trailing "
		// AND ..." condition is valid; dtExp is inserted as an expression, e.g.
		// "nullValue(DTENTSAI,DTNEG) >= :DT.INI".
		sql.appendSql(" AND ").appendSql(dtExp).appendSql(" >= :DT.INI");
		sql.appendSql(" AND ").appendSql(dtExp).appendSql(" <= :DT.FIN");

		sql.setNamedParameter("DT.INI", dtInicial);
		sql.setNamedParameter("DT.FIN", dtFinal);

		CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils
				.buildConjuntoRegrasCentral(tabCertificacao, tabCertificacao, this.config.getUserID());

		if (filtro != null) {
			sql.appendSql(" AND ");
			sql.appendSql(filtro.getWhere());
			if (filtro.getParametros() != null) {
				sql.addParameter(filtro.getParametros());
			}
		}

		Map<String, String> manualAlias = new HashMap<>();
		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("TipoOperacao", "TGFTOP");
		manualAlias.put("EmpresaFinanceiro", "TGFEMP");

		// Resources that already join TGFITE under the alias ITE get ItemNota mapped to ITE;
		// otherwise saved filters refer to TGFITE by table name.
		if (sql.getSqlBuf().indexOf(", TGFITE ITE") > -1) {
			manualAlias.put("ItemNota", "ITE");
		} else {
			manualAlias.put("ItemNota", "TGFITE");
		}

		manualAlias.put("Financeiro", "TGFFIN");

		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.livros", manualAlias));
		// The notas filter applies only to nota-based queries, not to receita/despesa ones.
		if (!isRecDesp) {		
			GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.notas", manualAlias));
		}

		if (!isRecDesp) {		
			// This local config is built for the currently authenticated user and shadows the
			// field, so the four filters below come from that user, while the certification rule
			// above used the field's user ID.
			GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(AuthenticationInfo.getCurrent().getUserID());
			EntityDAO.CompiledCriteria filtroVenda = config.loadFilter("_filtro.vendas", manualAlias);
			EntityDAO.CompiledCriteria filtroCompra = config.loadFilter("_filtro.compras", manualAlias);
			EntityDAO.CompiledCriteria filtroDevVenda = config.loadFilter("_filtro.devVendas", manualAlias);
			EntityDAO.CompiledCriteria filtroDevCompra = config.loadFilter("_filtro.devCompras", manualAlias);

			// Each guard limits a saved filter to one operation sign: GOLSINAL -1 for vendas, 1
			// for compras, GOLDEV -1 for devoluções de venda, 1 for devoluções de compra. Rows
			// with any other value pass unchanged, and an empty or blank filter adds no guard.
			if (filtroVenda != null && StringUtils.getEmptyAsNull(filtroVenda.getWhere()) != null) {
				sql.appendSql(" AND (TGFTOP.GOLSINAL <> -1 OR (TGFTOP.GOLSINAL = -1 ");
				GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroVenda);
				sql.appendSql("))");
			}

			if (filtroCompra != null && StringUtils.getEmptyAsNull(filtroCompra.getWhere()) != null) {
				sql.appendSql(" AND (TGFTOP.GOLSINAL <> 1 OR (TGFTOP.GOLSINAL = 1 ");
				GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroCompra);
				sql.appendSql("))");
			}

			if (filtroDevVenda != null && StringUtils.getEmptyAsNull(filtroDevVenda.getWhere()) != null) {
				sql.appendSql(" AND (TGFTOP.GOLDEV <> -1 OR (TGFTOP.GOLDEV = -1 ");
				GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroDevVenda);
				sql.appendSql("))");
			}

			if (filtroDevCompra != null && StringUtils.getEmptyAsNull(filtroDevCompra.getWhere()) != null) {
				sql.appendSql(" AND (TGFTOP.GOLDEV <> 1 OR (TGFTOP.GOLDEV = 1 ");
				GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroDevCompra);
				sql.appendSql("))");
			}

		}

		// Joins go in before the where conditions, and for financial queries ehFinanceiro is
		// passed through.
		if (filtersGOL != null) {
			filtersGOL.addJoin(sql);
			filtersGOL.addJoinProduto(sql);
			filtersGOL.addWhere(sql, ehFinanceiro);
		}

		// Runs after all text has been appended, so TGFLIV references added by the certification
		// rule and the filters are renamed to TGFFIN or TGFCAB as well.
		StringUtils.replaceString("TGFLIV", tabCertificacao, sql.getSqlBuf(), true);
		
		// Bound last, once the SQL text is complete.
		sql.setNamedParameter("COMTGFDIN",paramComPisCofins);

		ResultSet rset = sql.executeQuery();

		BigDecimal result = BigDecimal.ZERO;
		// Adds every row rather than only the first, so resources that group their results still
		// give one total.
		while (rset.next()) {
			result = result.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1)));
		}

		return BigDecimalUtil.getRounded(result, 2);
	}

	/**
	 * 
	 * Dados dos Livros Fiscais referentes a um período, separados por entrada e
	 * saída
	 *
	 */

	public static class DadosLivrosFiscais {
		/**
		 * Filled from the first row of the TGFLIVENT query; these stay null if that query returns
		 * no row.
		 */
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

		/**
		 * Filled from the queLivOutEnt query and left null if it has no row.
		 */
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

		/**
		 * Filled from the financial-entry query; it has only four ICMS values, and
		 * vlrICMSOutrasFinanc enters totalCreditoICMS.
		 */
		public BigDecimal baseICMSOutrasFinanc;
		public BigDecimal vlrICMSOutrasFinanc;
		public BigDecimal isentasICMSOutrasFinanc;
		public BigDecimal outrasICMSOutrasFinanc;

		/**
		 * Filled from the TGFLIVSAI query and left null if it has no row.
		 */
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

		/**
		 * Filled from the queLivOutSai query; vlrICMSOutrasSaidas and vlrIPIOutrasSaidas enter the
		 * debit totals.
		 */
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

		/**
		 * Filled from the reduction-Z query; vlrICMSOutrasECF enters totalDebitoICMS.
		 */
		public BigDecimal baseICMSOutrasECF;
		public BigDecimal vlrICMSOutrasECF;
		public BigDecimal isentasICMSOutrasECF;
		public BigDecimal outrasICMSOutrasECF;

		/**
		 * Derived by getLivrosFiscais and never null after it returns; saldo is credit minus
		 * debit.
		 */
		public BigDecimal totalCreditoICMS;
		public BigDecimal totalDebitoICMS;
		public BigDecimal saldoICMS;

		/**
		 * Derived in the same way from only the IPI entrada and saída values.
		 */
		public BigDecimal totalCreditoIPI;
		public BigDecimal totalDebitoIPI;
		public BigDecimal saldoIPI;
	}

	/**
	 * 
	 * Dados de PIS/COFINS referentes a um período, separados por compras, vendas,
	 * devoluções e saldo
	 *
	 */

	public static class DadosPISCOFINS {
		/**
		 * Set by either branch of getPISCOFINS; devVendas and despesas count as credit, while
		 * vendas, devCompras and receitas count as debit.
		 */
		public BigDecimal comprasPIS;
		public BigDecimal devVendasPIS;
		public BigDecimal vendasPIS;
		public BigDecimal devComprasPIS;
		public BigDecimal despesasPIS;
		public BigDecimal receitasPIS;
		/**
		 * Derived after both branches; saldo is credit minus debit, so a negative value means
		 * debit exceeds credit.
		 */
		public BigDecimal totalCreditoPIS;
		public BigDecimal totalDebitoPIS;
		public BigDecimal saldoPIS;

		/**
		 * COFINS counterparts, filled and combined in the same way as the PIS fields.
		 */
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
