package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Collection;
import java.util.Iterator;

public class CentralItemNota {
	public static class CalculoDescontoInfo {
		public BigDecimal curDesc = BigDecimal.ZERO;
		public BigDecimal curDescDistribuido = BigDecimal.ZERO;
		public BigDecimal curDescMax = BigDecimal.ZERO;
		public BigDecimal curDif = BigDecimal.ZERO;
		public BigDecimal curTotTab = BigDecimal.ZERO;
	}

	public static class VariaveisDesconto {
		public double CPROG = 0;
		public double CPROV = 0;
		public double CTIP = 0;
		public double CVGP = 0;
		public double LIQ = 0;
		public double MIN = 0;
		public double TAB = 0;
	}
	/**
	 * Divisions use 64 digits with HALF_UP so that results like 1/3 are rounded instead of
	 * throwing ArithmeticException.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	private static final BigDecimal BIGD_100 = BigDecimalUtil.valueOf(100L);

	private AvaliadorFormula avaliador;
	private BigDecimal nunotaCargaAvaliador;
	
	private BigDecimal codProdPaiMP;

	private Boolean ehCFOForaEstado;
	private DynamicVO cabVO;
	private DynamicVO parcVO;
	private DynamicVO prodVO;
	private DynamicVO topVO;
	private DynamicVO tpvVO;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	private ImpostosHelpper impostosHelpper;

	private ProcessorUtils.RegistryInfo regInfoCab;
	private ProcessorUtils.RegistryInfo regInfoItens;
	private ProcessorUtils.RegistryInfo regInfoProd;

	private StringBuffer sbCid;
	private StringBuffer sbEmp;
	private StringBuffer sbGrupo;
	private StringBuffer sbNota;
	private StringBuffer sbParcDM;
	private StringBuffer sbProd;
	private StringBuffer sbRegiao;
	private StringBuffer sbTipNeg;
	private StringBuffer sbUsuario;
	private StringBuffer sbVendDM;

	private boolean descFOB;
	private boolean ehCompra;
	private boolean ehVenda;
	private boolean paramCalcPercDescSemImpostos;
	private boolean paramDistribuiDescontoConfirmacao;
	private boolean paramEditMPSomaApenasKit;
	private boolean usaDescontoPromocional;

	private int paramTipoTabela;
	private int paramValidaDescMaximo;

	private boolean paramConfKitInd;
	
	private void adicionaQueryAvaliador(String nomeTipo, AvaliadorFormula avaliador, NativeSql sql) throws Exception {
		adicionaQueryAvaliador(nomeTipo, avaliador, sql, null);
	}

	// Runs the query built in sql, registers its first row as a type in the evaluator and resets sql for reuse
	private void adicionaQueryAvaliador(String nomeTipo, AvaliadorFormula avaliador, NativeSql sql, ProcessorUtils.RegistryInfo regInfo) throws Exception {
		sql.removeSQLBlock("AVALFORM_SQL");
		sql.removeSQLBlock("AVALFORM_ORACLE");
		sql.removeSQLComment("NORMAL");
		ResultSet rset = sql.executeQuery();
		// If there is no row, this type is not instantiated on this call.
		if (rset.next()) {
			ResultSetMetaData rsmd = rset.getMetaData();
			avaliador.instantiateType(nomeTipo, rsmd, rset, regInfo);
		}
		// The statement is cleared after each query so the same NativeSql can take the next query
		// and its parameters.
		sql.cleanParameters();
		sql.resetSqlBuf();
		NativeSql.releaseResources(sql);
	}

	private BigDecimal avaliaFormulaDescontoMaximoItens(DynamicVO itemNotaVO) throws Exception {
		// The evaluator is built on first use and kept for later items, along with its context and
		// static functions.
		if (avaliador == null) {
			avaliador = new AvaliadorFormula();
			inicializaContextoFormula();
			avaliador.registryAllStaticFunctions();
		}
		BigDecimal nuNota = itemNotaVO.asBigDecimal("NUNOTA");
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbcWrapper);

			EntityDAO daoItemNota = dwfEntityFacade.getDAOInstance("ItemNota");
			avaliador.instantiateType("queItens", daoItemNota, itemNotaVO, regInfoItens);

			// Header-related types are only reloaded when the note differs from the one last loaded
			boolean notaMudou = (BigDecimalUtil.getValueOrZero(nuNota).longValue() != BigDecimalUtil.getValueOrZero(nunotaCargaAvaliador).longValue());
			if (notaMudou) {

				sql.appendSql(sbNota.toString());
				sql.addParameter(nuNota);
				adicionaQueryAvaliador("queCab", avaliador, sql, regInfoCab);

				sql.appendSql(sbRegiao.toString());
				sql.addParameter(parcVO.asBigDecimal("CODREG"));
				adicionaQueryAvaliador("queRegiao", avaliador, sql);

				sql.appendSql(sbCid.toString());
				sql.addParameter(parcVO.asBigDecimal("CODCID"));
				adicionaQueryAvaliador("queCidade", avaliador, sql);

				sql.appendSql(sbVendDM.toString());
				sql.addParameter(cabVO.asBigDecimal("CODVEND"));
				adicionaQueryAvaliador("queVendDM", avaliador, sql);

				sql.appendSql(sbParcDM.toString());
				sql.addParameter(cabVO.asBigDecimal("CODPARC"));
				adicionaQueryAvaliador("queParcDM", avaliador, sql);

				// The cache key is set only after all five header queries succeed, so a failure
				// there makes the next call reload them.
				nunotaCargaAvaliador = nuNota;
			}

			sql.appendSql(sbProd.toString());
			sql.addParameter(itemNotaVO.asBigDecimal("CODPROD"));
			adicionaQueryAvaliador("queProd", avaliador, sql, regInfoProd);

			sql.appendSql(sbGrupo.toString());
			// This uses the prodVO field, not the row just loaded, so prodVO must already hold
			// this item's product.
			sql.addParameter(prodVO.asBigDecimal("CODGRUPOPROD"));
			adicionaQueryAvaliador("queGrupo", avaliador, sql);

			if (notaMudou) {
				sql.appendSql(sbTipNeg.toString());
				sql.addParameter(cabVO.asBigDecimal("CODTIPVENDA"));
				sql.addParameter(cabVO.asTimestamp("DHTIPVENDA"));
				adicionaQueryAvaliador("queTipNeg", avaliador, sql);

				sql.appendSql(sbUsuario.toString());
				sql.addParameter(cabVO.asBigDecimal("CODUSU"));
				adicionaQueryAvaliador("queUsuario", avaliador, sql);

				sql.appendSql(sbEmp.toString());
				sql.addParameter(cabVO.asBigDecimal("CODEMP"));
				adicionaQueryAvaliador("queEmp", avaliador, sql);
			}

			VariaveisDesconto variaveisDesconto = new VariaveisDesconto();
			variaveisDesconto.CPROV = prodVO.asDouble("COMVEND");
			variaveisDesconto.CPROG = prodVO.asDouble("COMGER");

			DynamicVO regVO = parcVO.asDymamicVO("Regiao");

			// -1 means there is no minimum-price table. It stays -1 when the region has no
			// CODTABMIN, when no version is in force at DTNEG, or when NUTAB is null. In those
			// cases MIN ends up 0.
			BigDecimal nuTab = BigDecimal.valueOf(-1L);
			if (regVO.asBigDecimal("CODTABMIN") != null) {
				sql.appendSql("SELECT T.NUTAB ");
				sql.appendSql("FROM TGFTAB T ");
				sql.appendSql("WHERE T.CODTAB = :CODTAB ");
				// This picks the version of the table with the latest DTVIGOR that is not after
				// the negotiation date.
				sql.appendSql("  AND T.DTVIGOR = (SELECT MAX(M.DTVIGOR) ");
				sql.appendSql("                   FROM TGFTAB M ");
				sql.appendSql("                   WHERE T.CODTAB = M.CODTAB ");
				sql.appendSql("                   AND M.DTVIGOR <= :DTNEG) ");
				sql.setNamedParameter("CODTAB", regVO.asBigDecimal("CODTABMIN"));
				sql.setNamedParameter("DTNEG", cabVO.asTimestamp("DTNEG"));
				ResultSet rset = sql.executeQuery();
				if (rset.next()) {
					nuTab = (rset.getBigDecimal("NUTAB") == null ? nuTab : rset.getBigDecimal("NUTAB"));
				}
			}

			BigDecimal precoMin = BigDecimal.ZERO;
			if (BigDecimal.valueOf(-1L).compareTo(nuTab) != 0) {
				precoMin = ComercialUtils.obtemPreco3(nuTab, itemNotaVO.asBigDecimal("CODPROD"), itemNotaVO.asBigDecimal("CODLOCALORIG"), cabVO.asTimestamp("DTNEG"), itemNotaVO.asString("CONTROLE"));
			}

			variaveisDesconto.MIN = BigDecimalUtil.getValueOrZero(precoMin).doubleValue();
			variaveisDesconto.TAB = itemNotaVO.asDouble("VLRCUS");
			// LIQ is the item total plus IPI and ST minus the item discount, scaled by the share
			// of the header discount. With VLRNOTA 900 and VLRDESCTOT 100 the factor is 1 -
			// 100/1000 = 0.9, so an item base of 200 becomes 180.
			BigDecimal liq = itemNotaVO.asBigDecimalOrZero("VLRTOT").add(itemNotaVO.asBigDecimalOrZero("VLRIPI")).add(itemNotaVO.asBigDecimalOrZero("VLRSUBST")).subtract(itemNotaVO.asBigDecimalOrZero("VLRDESC"));
			// The sum is checked first so that the division never has a zero divisor.
			if ((cabVO.asDouble("VLRNOTA") + cabVO.asDouble("VLRDESCTOT")) > 0) {
				liq = liq.multiply(BigDecimal.ONE.subtract(cabVO.asBigDecimalOrZero("VLRDESCTOT").divide(cabVO.asBigDecimalOrZero("VLRNOTA").add(cabVO.asBigDecimalOrZero("VLRDESCTOT")), mathCtx)));
			}
			variaveisDesconto.LIQ = liq.doubleValue();

			avaliador.setPlainFields(variaveisDesconto, VariaveisDesconto.class);

			avaliador.registryAllInstanceFunctions();
			DynamicVO formulaVO = tpvVO.asDymamicVO("FormulaCalcDescMaxItens");
			Object descontoMaxItens = avaliador.avalia(formulaVO.asString("FORMULA"));
			// The formula result is read back through its text form, so it must print as a plain
			// number.
			return BigDecimalUtil.valueOf(descontoMaxItens.toString());
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	private CalculoDescontoInfo calculaDescontoItensNota(Collection itens, boolean validar, boolean somarPrecoDigitado) throws Exception {
		CalculoDescontoInfo result = new CalculoDescontoInfo();
		Iterator ite = itens.iterator();
		while (ite.hasNext()) {
			DynamicVO itemNotaVO = (DynamicVO) ite.next();
			CalculoDescontoInfo descItem = calculaDesconto(itemNotaVO, somarPrecoDigitado);
			if (validar) {
				validaDescontoMensagens(descItem, itemNotaVO);
			}
			// When discounts are distributed on confirmation, an item with no allowed maximum adds
			// nothing to the table total.
			if (paramDistribuiDescontoConfirmacao && descItem.curDescMax.doubleValue() == 0) {
				descItem.curTotTab = BigDecimal.ZERO;
				result.curDescDistribuido = descItem.curDescDistribuido.add(descItem.curDesc);
			}
			result.curTotTab = result.curTotTab.add(descItem.curTotTab);
			result.curDescMax = result.curDescMax.add(descItem.curDescMax);
			result.curDesc = result.curDesc.add(descItem.curDesc);
			result.curDif = result.curDif.add(descItem.curDif);
		}
		return result;
	}

	private void calcularValorTotal(boolean recalculaDesconto, DynamicVO itemVO) throws Exception {
		calcularValorTotal(recalculaDesconto, itemVO, false);
	}

	private void calcularValorTotal(boolean recalculaDesconto, DynamicVO itemVO, boolean alterandoPercentual) throws Exception {
		calcularValorTotal(recalculaDesconto, itemVO, alterandoPercentual, false);
	}

	private void calcularValorTotal(boolean recalculaDesconto, DynamicVO itemVO, boolean alterandoPercentual, boolean volumeAlternativo) throws Exception {
		// When VLRTOT_XML is present, the existing VLRTOT is kept and not recomputed.
		if (!itemVO.containsProperty("VLRTOT_XML")) {
			int decVlr = getCasasDecimais(volumeAlternativo);
			// The unit price is rounded to the configured decimals before it is multiplied, so
			// VLRTOT matches the shown unit price.
			itemVO.setProperty("VLRTOT", getVlrTotal(itemVO.asBigDecimalOrZero("QTDNEG"), BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT"), decVlr)));
		}
		limpaImpostos(itemVO);
		// The promotional or typed discount is recalculated before the regular discount, and only
		// when one of those fields is non-zero.
		if (recalculaDesconto) {
			if (itemVO.asDouble("PERCDESCTGFDES") != 0 || itemVO.asDouble("PERCDESCDIGITADO") != 0 || itemVO.asDouble("VLRDESCDIGITADO") != 0) {
				recalculaValorDescontoPromocional(itemVO, alterandoPercentual, volumeAlternativo);
			}
			recalculaValorDesconto(itemVO, volumeAlternativo);
		}
	}

	private boolean ehCFOForaEstado() throws Exception {
		// The flag is computed once per instance and then reused.
		if (ehCFOForaEstado == null) {
			ehCFOForaEstado = getImpostosHelpper().getCFOForaEstado();
		}
		return ehCFOForaEstado;
	}

	private String getDescricaoLiberacaoProduto(DynamicVO itemNotaVO) throws Exception {
		StringBuffer buf = new StringBuffer();
		buf.append("Emp.: ").append(itemNotaVO.asInt("CODEMP")).append(" Prod.: ").append(prodVO.asString("DESCRPROD"));
		if (itemNotaVO.asInt("CODLOCALORIG") != 0) {
			buf.append(" Local: ").append(itemNotaVO.asInt("CODLOCALORIG"));
		}
		if (StringUtils.getEmptyAsNull(itemNotaVO.asString("CONTROLE")) != null) {
			buf.append(" Controle: ").append(itemNotaVO.asString("CONTROLE"));
		}
		return buf.toString();

	}

	private ImpostosHelpper getImpostosHelpper() throws Exception {
		if (impostosHelpper == null) {
			impostosHelpper = new ImpostosHelpper();
		}
		// The helper object is reused, but the note is reloaded on every access so it follows the
		// current cabVO.
		impostosHelpper.carregarNota(cabVO);
		return impostosHelpper;
	}

	/**
	 * The return value is a fraction, so a DESCMAX of 15 becomes 0.15. A promotional product with
	 * paramValidaDescMaximo 3 gets 1, which allows the full value.
	 */
	private BigDecimal getMultDescMax(DynamicVO itemNotaVO) throws Exception {
		BigDecimal result = null;
		if ("S".equals(prodVO.asString("PROMOCAO")) && paramValidaDescMaximo == 3) {
			result = BigDecimal.ONE;
		} else {

			if (ehCompra) {
				result = prodVO.asBigDecimalOrZero("DESCMAX").divide(BIGD_100, mathCtx);
			} else {
				BigDecimal taxa = BigDecimal.ZERO;
				if (!"I".equals(tpvVO.asString("TIPJURO"))) {
					taxa = ComercialUtils.getTaxaEspecialTipoNegociacao(prodVO.asBigDecimal("CODPROD"), tpvVO.asBigDecimal("CODTIPVENDA"));
				}
				result = BigDecimal.ZERO;
				// For sales the order is the special negotiation rate, then the product DESCMAX,
				// then the group maximum (only when descFOB is set). If none applies the result is
				// zero.
				if (taxa.doubleValue() != 0) {
					result = taxa;
				} else if (prodVO.asDouble("DESCMAX") > 0) {
					result = prodVO.asBigDecimal("DESCMAX").divide(BIGD_100, mathCtx);
				} else if (descFOB) {
					result = ComercialUtils.getDescontoMaximoGrupoProduto(cabVO.asBigDecimal("CODEMP"), prodVO.asBigDecimal("CODGRUPOPROD"), cabVO.asTimestamp("DTNEG"),
							itemNotaVO.asBigDecimalOrZero("NUTAB")).divide(BIGD_100, mathCtx);
				}
				if (!"N".equals(tpvVO.asString("DESCPROM")) && ehVenda && usaDescontoPromocional) {
					if ("D".equals(tpvVO.asString("DESCPROM")) && prodVO.asInt("DESCMAX") == 0) {
						result = BigDecimalUtil.getValueOrZero(tpvVO.asBigDecimal("DESCMAX"));
					}
					ComercialUtils.ParametrosPercentualPromocao params = new ComercialUtils.ParametrosPercentualPromocao();
					params.data = cabVO.asTimestamp("DTNEG");
					params.codParc = cabVO.asBigDecimal("CODPARC");
					params.codProd = prodVO.asBigDecimal("CODPROD");
					params.codEmp = cabVO.asBigDecimal("CODEMP");
					params.codLocal = itemNotaVO.asBigDecimalOrZero("CODLOCALORIG");
					params.finalidade = 0;
					params.tpvVO = tpvVO;
					params.nutab = BigDecimalUtil.getValueOrZero(itemNotaVO.asBigDecimal("NUTAB"));
					params.qtdNeg = itemNotaVO.asBigDecimal("QTDNEG");
					params.codVend = cabVO.asBigDecimal("CODVEND");
					ComercialUtils.DescontoPromocao dp = ComercialUtils.getPercentualPromocao(params);
					BigDecimal taxaPromo = BigDecimal.ZERO;
					// Type 0 gives a price compared with cost. With VLRCUS 50 and valor 40 the
					// rate is (1 - 40/50) * 100 = 20.00, rounded to 2 places.
					if (dp.tipo == 0) {
						if (itemNotaVO.asDouble("VLRCUS") != 0) {
							taxaPromo = BigDecimalUtil.getRounded(BigDecimal.ONE.subtract(dp.valor.divide(itemNotaVO.asBigDecimalOrZero("VLRCUS"), mathCtx)).multiply(BIGD_100), 2);
						}
					} else if (dp.getTipo() == 2) {
						// Type 2 gives a sale price. With VLRUNIT 10 and valorVenda 9 the rate is
						// (10 - 9)/10 * 100 = 10, rounded to 6 places. A sale price above VLRUNIT
						// gives a negative rate, which is flagged in the session below.
						if (itemNotaVO.asDouble("VLRUNIT") != 0) {
							taxaPromo = BigDecimalUtil.getRounded(itemNotaVO.asBigDecimalOrZero("VLRUNIT").subtract(dp.valorVenda).divide(itemNotaVO.asBigDecimalOrZero("VLRUNIT"), mathCtx).multiply(BigDecimal.valueOf(100L)), 6);
						}
						if (BigDecimalUtil.getValueOrZero(taxaPromo).compareTo(BigDecimal.ZERO) < 0) {
							JapeSession.putProperty("permite.desconto.negativo.desconto.promocional.valor.venda", Boolean.TRUE);
						}
					} else {
						taxaPromo = dp.valor;
					}
					// Every branch above yields a percentage, and this converts it to the fraction
					// that result holds.
					taxaPromo = taxaPromo.divide(BIGD_100, mathCtx);
					if (taxaPromo.doubleValue() != 0) {
						// With DESCPROM O the promotion adds to the base maximum, with M the
						// larger of the two wins, and any other value replaces the base.
						if ("O".equals(tpvVO.asString("DESCPROM"))) {
							result = result.add(taxaPromo);
						} else if ("M".equals(tpvVO.asString("DESCPROM"))) {
							if (taxaPromo.doubleValue() > result.doubleValue()) {
								result = taxaPromo;
							}
						} else {
							result = taxaPromo;
						}
					}
				}
			}

		}
		return result;
	}

	private DynamicVO getProdutoDoItem(DynamicVO itemNotaVO) throws Exception {
		// The already loaded Produto reference is used when present, and otherwise the product is
		// fetched by CODPROD.
		if (itemNotaVO.asDymamicVO("Produto") == null) {
			return (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemNotaVO.asBigDecimal("CODPROD") });
		}
		return itemNotaVO.asDymamicVO("Produto");
	}
	
	private DynamicVO getProdutoPaiMP() throws Exception {
		// This returns null when no parent product has been set.
		if(codProdPaiMP == null) {
			return null;
		}
		return (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] {codProdPaiMP});
	}

	private BigDecimal getValorTotalParaDesconto(DynamicVO itemVO) throws Exception {
		BigDecimal curTotServ = BigDecimal.ZERO;
		// The sum of service items is taken only for kits whose USOPROD is not M, D or S, and only
		// when company info 3 is D. That sum is subtracted from the base.
		if (!paramConfKitInd && paramEditMPSomaApenasKit && "M-D-S".indexOf(prodVO.asString("USOPROD")) < 0 && "D".equals(ComercialUtils.getInfoProdutoEmpresa(3, cabVO.asInt("CODEMP"), prodVO.asBigDecimalOrZero("CODPROD")))) {
			JdbcWrapper jdbc = null;
			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				NativeSql queSoma = new NativeSql(jdbc);
				queSoma.loadSql(this.getClass(), "queSoma.sql");
				queSoma.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
				queSoma.setNamedParameter("SEQUENCIA", itemVO.asBigDecimalOrZero("SEQUENCIA"));
				ResultSet queSomaRset = queSoma.executeQuery();
				if (queSomaRset.next()) {
					curTotServ = BigDecimalUtil.getValueOrZero(queSomaRset.getBigDecimal("TOTSERVICO"));
				}
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}
		BigDecimal result = null;
		// IPI is part of the base unless the operation type has SOMARIPI set to N.
		BigDecimal vlrIPI = (!"N".equals(topVO.asString("SOMARIPI")) ? itemVO.asBigDecimalOrZero("VLRIPI") : BigDecimal.ZERO);
		if (paramCalcPercDescSemImpostos) {
			result = itemVO.asBigDecimalOrZero("VLRTOT").subtract(curTotServ);
		} else {
			// For sales with table type 9 the base also subtracts VLRREPRED.
			if (paramTipoTabela == 9 && !ehCompra) {
				result = itemVO.asBigDecimalOrZero("VLRTOT").add(vlrIPI).add(itemVO.asBigDecimalOrZero("VLRSUBST")).subtract(curTotServ).subtract(itemVO.asBigDecimalOrZero("VLRREPRED"));
			} else {
				if (!"N".equals(topVO.asString("SOMASUBST"))) {
					result = itemVO.asBigDecimalOrZero("VLRTOT").add(vlrIPI).add(itemVO.asBigDecimalOrZero("VLRSUBST")).subtract(curTotServ);
				} else {
					result = itemVO.asBigDecimalOrZero("VLRTOT").add(vlrIPI).subtract(curTotServ);
				}
			}
		}
		// A zero base, for example before VLRTOT is filled, falls back to QTDNEG * VLRUNIT.
		if (result.doubleValue() == 0) {
			result = (itemVO.asBigDecimalOrZero("QTDNEG")).multiply(itemVO.asBigDecimalOrZero("VLRUNIT"), BigDecimalUtil.MATH_CTX);
		}
		return result;
	}
}
