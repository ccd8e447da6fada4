package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

public class CentralItemNota {
	/**
	 * 64 significant digits with HALF_UP, used for the header discount ratio.
	 */
	private static final MathContext mathCtx = new MathContext(64,
			RoundingMode.HALF_UP);

	private FormulaInfo formulaInfo;
	private Boolean ehCFOForaEstado;
	private DynamicVO cabVO;
	private DynamicVO parcVO;
	private DynamicVO prodVO;
	private DynamicVO tpvVO;
	private EntityFacade dwfEntityFacade;
	private ImpostosHelpper impostosHelpper;
	private boolean paramDistribuiDescontoConfirmacao;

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

	private static class FormulaInfo {
		AvaliadorFormula avaliador;
		long nuNotaSetup;
		ProcessorUtils.RegistryInfo regInfoCab;
		ProcessorUtils.RegistryInfo regInfoItens;
		ProcessorUtils.RegistryInfo regInfoProd;
		String sbCid;
		String sbEmp;
		String sbGrupo;
		String sbNota;
		String sbParcDM;
		String sbProd;
		String sbRegiao;
		String sbTipNeg;
		String sbUsuario;
		String sbVendDM;
	}

	private BigDecimal avaliaFormulaDescontoMaximoItens(DynamicVO itemNotaVO)
			throws Exception {
		initFormulaInfo();

		BigDecimal nuNota = itemNotaVO.asBigDecimal("NUNOTA");
		BigDecimal descontoMaximo = null;
		JdbcWrapper jdbcWrapper = null;
		NativeSql sql = null;
		NativeSql sqlProd = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

			sql = new NativeSql(jdbcWrapper);

			EntityDAO daoItemNota = dwfEntityFacade
					.getDAOInstance("ItemNota");
			formulaInfo.avaliador.instantiateType("queItens", daoItemNota,
					itemNotaVO, formulaInfo.regInfoItens);
			// Header-level queries are re-registered only when the note differs from the one last
			// set up. The product and group queries below run for every item. A null NUNOTA counts
			// as 0, which matches the initial nuNotaSetup, so no header setup happens for it.
			boolean notaMudou = BigDecimalUtil.getValueOrZero(nuNota)
					.longValue() != formulaInfo.nuNotaSetup;

			if (notaMudou) {
				sql.appendSql(formulaInfo.sbNota);
				sql.addParameter(nuNota);
				adicionaQueryAvaliador("queCab", formulaInfo.avaliador, sql,
						formulaInfo.regInfoCab);

				sql.appendSql(formulaInfo.sbRegiao);
				sql.addParameter(parcVO.asBigDecimal("CODREG"));
				adicionaQueryAvaliador("queRegiao", formulaInfo.avaliador, sql);

				sql.appendSql(formulaInfo.sbCid);
				sql.addParameter(parcVO.asBigDecimal("CODCID"));
				adicionaQueryAvaliador("queCidade", formulaInfo.avaliador, sql);

				sql.appendSql(formulaInfo.sbVendDM);
				sql.addParameter(cabVO.asBigDecimal("CODVEND"));
				adicionaQueryAvaliador("queVendDM", formulaInfo.avaliador, sql);

				sql.appendSql(formulaInfo.sbParcDM);
				sql.addParameter(cabVO.asBigDecimal("CODPARC"));
				adicionaQueryAvaliador("queParcDM", formulaInfo.avaliador, sql);

				formulaInfo.nuNotaSetup = nuNota.longValue();
			}

			sqlProd = new NativeSql(jdbcWrapper);
			sqlProd.setReuseStatements(true);
			sqlProd.setIdStatementFromCache("Item.avaliaFormulaDescontoMaximoItens.prod");
			sqlProd.appendSql(formulaInfo.sbProd);
			sqlProd.addParameter(itemNotaVO.asBigDecimal("CODPROD"));
			adicionaQueryAvaliador("queProd", formulaInfo.avaliador, sqlProd,
					formulaInfo.regInfoProd);

			NativeSql sqlGrupo = new NativeSql(jdbcWrapper);
			sqlGrupo.setReuseStatements(true);
			sqlGrupo.setIdStatementFromCache("Item.avaliaFormulaDescontoMaximoItens.grupo_prod");
			sqlGrupo.appendSql(formulaInfo.sbGrupo);
			sqlGrupo.addParameter(prodVO.asBigDecimal("CODGRUPOPROD"));
			adicionaQueryAvaliador("queGrupo", formulaInfo.avaliador, sqlGrupo);

			if (notaMudou) {
				sql.appendSql(formulaInfo.sbTipNeg);
				sql.addParameter(cabVO.asBigDecimal("CODTIPVENDA"));
				sql.addParameter(cabVO.asTimestamp("DHTIPVENDA"));
				adicionaQueryAvaliador("queTipNeg", formulaInfo.avaliador, sql);

				sql.appendSql(formulaInfo.sbUsuario);
				sql.addParameter(cabVO.asBigDecimal("CODUSU"));
				adicionaQueryAvaliador("queUsuario", formulaInfo.avaliador, sql);

				sql.appendSql(formulaInfo.sbEmp);
				sql.addParameter(cabVO.asBigDecimal("CODEMP"));
				adicionaQueryAvaliador("queEmp", formulaInfo.avaliador, sql);
			}

			VariaveisDesconto vars = new VariaveisDesconto();

			vars.CPROV = prodVO.asDouble("COMVEND");
			vars.CPROG = prodVO.asDouble("COMGER");

			// MIN, TAB
			DynamicVO regVO = parcVO.asDymamicVO("Regiao");

			// -1 means no minimum table was found. In that case precoMin stays zero and MIN is 0.
			BigDecimal nuTab = BigDecimal.valueOf(-1);
			if (regVO.asBigDecimal("CODTABMIN") != null) {
				sql.appendSql("SELECT T.NUTAB ");
				sql.appendSql("FROM TGFTAB T ");
				sql.appendSql("WHERE T.CODTAB = :CODTAB ");
				// Picks the table version in force at DTNEG, that is, the latest DTVIGOR not after
				// the negotiation date.
				sql.appendSql("  AND T.DTVIGOR = (SELECT MAX(M.DTVIGOR) ");
				sql.appendSql("                   FROM TGFTAB M ");
				sql.appendSql("                   WHERE T.CODTAB = M.CODTAB ");
				sql.appendSql("                   AND M.DTVIGOR <= :DTNEG) ");

				sql.setNamedParameter("CODTAB", regVO.asBigDecimal("CODTABMIN"));
				sql.setNamedParameter("DTNEG", cabVO.asTimestamp("DTNEG"));

				ResultSet rset = sql.executeQuery();

				if (rset.next()) {
					nuTab = rset.getBigDecimal("NUTAB") == null ? nuTab : rset
							.getBigDecimal("NUTAB");
				}

			}
			BigDecimal precoMin = BigDecimal.ZERO;
			if (BigDecimal.valueOf(-1).compareTo(nuTab) != 0) {
				precoMin = ComercialUtils.obtemPreco3(nuTab, itemNotaVO.asBigDecimal("CODPROD"),
						itemNotaVO.asBigDecimal("CODLOCALORIG"), cabVO.asTimestamp("DTNEG"),
						itemNotaVO.asString("CONTROLE"));
			}
			vars.MIN = BigDecimalUtil.getValueOrZero(precoMin).doubleValue();

			vars.TAB = itemNotaVO.asDouble("VLRCUS");

			// LIQ
			BigDecimal liq = itemNotaVO.asBigDecimalOrZero("VLRTOT")
					.add(itemNotaVO.asBigDecimalOrZero("VLRIPI"))
					.add(itemNotaVO.asBigDecimalOrZero("VLRSUBST"))
					.subtract(itemNotaVO.asBigDecimalOrZero("VLRDESC"));

			// The guard avoids dividing by zero. Example: item VLRTOT 100 + IPI 10 + SUBST 0 -
			// VLRDESC 5 = 105. With VLRNOTA 900 and VLRDESCTOT 100 the factor is 1 - 100/1000 =
			// 0.9, so LIQ = 94.5.
			if (cabVO.asDouble("VLRNOTA") + cabVO.asDouble("VLRDESCTOT") > 0) {
				liq = liq
						.multiply(BigDecimal.ONE.subtract(cabVO
								.asBigDecimalOrZero("VLRDESCTOT")
								.divide(cabVO.asBigDecimalOrZero("VLRNOTA")
										.add(cabVO
												.asBigDecimalOrZero("VLRDESCTOT")),
										mathCtx)));
			}

			vars.LIQ = liq.doubleValue();

			formulaInfo.avaliador.setPlainFields(vars, VariaveisDesconto.class);
			// Instance functions are registered on every evaluation. Static ones are registered
			// only once, when the FormulaInfo is created.
			formulaInfo.avaliador.registryAllInstanceFunctions();

			DynamicVO formulaVO = tpvVO.asDymamicVO("FormulaCalcDescMaxItens");
			Object resultadoFormula = null;
			try {
				resultadoFormula = formulaInfo.avaliador.avalia(formulaVO.asString("FORMULA"));
				descontoMaximo = BigDecimalUtil.valueOf(resultadoFormula.toString());
			} catch (NumberFormatException e) {
				Exception err = (Exception) SKError
						.registry(
								TSLevel.ERROR,
								"CORE_E06783",
								new Exception("A fórmula \""
										+ formulaVO.asString("FORMULA")
										+ "\" não retornou um número válido. Retornou \""
										+ resultadoFormula + "\"."));
				err.initCause(e);
				throw err;
			} catch (Exception e) {
				Exception err = (Exception) SKError
						.registry(
								TSLevel.ERROR,
								"CORE_E06784",
								new Exception("Não foi possível resolver a fórmula: \""
										+ formulaVO.asString("FORMULA") + "\"."));
				err.initCause(e);
				throw err;
			}
		} finally {
			// The JDBC session is closed on every path, including formula errors.
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return descontoMaximo;
	}

	private void initFormulaInfo() throws Exception {
		if (formulaInfo != null) {
			return;
		}
		// The FormulaInfo is shared through the transaction cache, so nuNotaSetup and the
		// registered queries persist across CentralItemNota instances in the same transaction.
		JapeSession.TXCacheEntry ce = JapeSession
				.getFromTXCache("CentralItemNota.avaliador_formula_desconto");
		if (ce == null) {
			formulaInfo = new FormulaInfo();
			formulaInfo.avaliador = new AvaliadorFormula();
			inicializaContextoFormula();
			formulaInfo.avaliador.registryAllStaticFunctions();
			JapeSession.putOnTXCache(
					"CentralItemNota.avaliador_formula_desconto",
					formulaInfo);
		} else {
			formulaInfo = (FormulaInfo) ce.get();
		}

	}

	private CalculoDescontoInfo calculaDescontoItensNota(Collection itens,
			boolean validar, boolean somarPrecoDigitado) throws Exception {
		CalculoDescontoInfo result = new CalculoDescontoInfo();
		for (Iterator ite = itens.iterator(); ite.hasNext();) {
			DynamicVO itemNotaVO = (DynamicVO) ite.next();

			// The flag is cleared before each item is calculated, so a true value set earlier does
			// not carry into calculaDesconto.
			if (JapeSession.getPropertyAsBoolean(
					"ignora.validacao.desconto.maximo", Boolean.FALSE)) {
				JapeSession.putProperty("ignora.validacao.desconto.maximo",
						Boolean.FALSE);
			}

			CalculoDescontoInfo descItem = calculaDesconto(itemNotaVO,
					somarPrecoDigitado);

			if (validar) {

				// Stays zero when no release record exists for the item.
				BigDecimal liberador = BigDecimal.ZERO;
				PersistentLocalEntity liberacaoEntity = LiberacaoAlcadaHelper
						.buscaTSILIB(cabVO.asBigDecimal("NUNOTA"), "TGFITE",
								25, itemNotaVO.asBigDecimal("SEQUENCIA"));
				if (liberacaoEntity != null) {
					DynamicVO liberacaoVO = (DynamicVO) liberacaoEntity
							.getValueObject();
					liberador = liberacaoVO.asBigDecimalOrZero("CODUSULIB");
				}

				validaDescontoMensagens(descItem, itemNotaVO, validar,
						liberador);
			}

			boolean totalReal = JapeSession.getPropertyAsBoolean(
					"curTotTab.com.total.real", false);

			// When the discount is distributed at confirmation and the item has no maximum
			// discount, its table total is zeroed so it does not enter the summed curTotTab.
			if ((!totalReal) && (this.paramDistribuiDescontoConfirmacao)
					&& (descItem.curDescMax.doubleValue() == 0.0D)) {
				descItem.curTotTab = BigDecimal.ZERO;
				result.curDescDistribuido = descItem.curDescDistribuido
						.add(descItem.curDesc);
			}

			result.curTotTab = result.curTotTab.add(descItem.curTotTab);
			result.curDescMax = result.curDescMax.add(descItem.curDescMax);
			result.curDesc = result.curDesc.add(descItem.curDesc);
			result.curDif = result.curDif.add(descItem.curDif);
		}
		return result;
	}

	private void calcularValorTotal(boolean recalculaDesconto,
			DynamicVO itemVO) throws Exception {
		calcularValorTotal(recalculaDesconto, itemVO, false);
	}

	private void calcularValorTotal(boolean recalculaDesconto,
			DynamicVO itemVO, boolean alterandoPercentual) throws Exception {
		calcularValorTotal(recalculaDesconto, itemVO, alterandoPercentual, false);
	}

	private void calcularValorTotal(boolean recalculaDesconto, DynamicVO itemVO,
			boolean alterandoPercentual, boolean volumeAlternativo)
			throws Exception {
		// VLRTOT is recomputed only when neither VLRTOT_XML nor VLRUNIT_DEC is present. The unit
		// price is rounded to the configured decimals before multiplying.
		if ((!itemVO.containsProperty("VLRTOT_XML"))
				&& (!itemVO.containsProperty("VLRUNIT_DEC"))) {
			int decVlr = getCasasDecimais(volumeAlternativo);
			itemVO.setProperty(
					"VLRTOT",
					getVlrTotal(itemVO.asBigDecimalOrZero("QTDNEG"),
							BigDecimalUtil.getRounded(
									itemVO.asBigDecimalOrZero("VLRUNIT"), decVlr)));
		}
		// Taxes are cleared unless EXPLODIRLOTE is present.
		if (!itemVO.containsProperty("EXPLODIRLOTE")) {
			limpaImpostos(itemVO);
		}

		boolean ignorarRecalculoDesconto = (itemVO
				.containsProperty("IGNORARRECALCDESC") && itemVO
				.asBoolean("IGNORARRECALCDESC"));
		// For a cart price table with the edited unit price carried over and cart discount
		// disabled, an item flagged not to calculate a discount has both percentages zeroed.
		if ((itemVO.containsProperty("NUTABCARRINHO"))
				&& (itemVO.asBigDecimalOrZero("NUTABCARRINHO").intValue() > 0)
				&& (MGECoreParameter
						.getParameterAsBoolean("com.cons.produto.levar.vlrunit.edit.central"))
				&& (!MGECoreParameter
						.getParameterAsBoolean("mgecom.habilita.desconto.carrinho.produtos"))) {
			if ((itemVO.containsProperty("CALCULARDESCONTO"))
					&& (!itemVO.asBoolean("CALCULARDESCONTO"))) {
				itemVO.setProperty("PERCDESCTGFDES", BigDecimal.ZERO);
				itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
			}
		}
		boolean paramIgnoraDesc = MGECoreParameter
				.getParameterAsBoolean("mgecom.ignora.desc.carrinho");
		if ((paramIgnoraDesc)
				&& ((itemVO.containsProperty("IGNORARRECALCDESC")) && (itemVO
						.asBoolean("IGNORARRECALCDESC")))) {
			itemVO.setProperty("PERCDESCTGFDES", BigDecimal.ZERO);
			itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
		}

		// The promotional recalculation runs only if some discount percentage or value is nonzero.
		// The plain discount recalculation always runs here.
		if ((recalculaDesconto) && (!ignorarRecalculoDesconto)) {
			if ((itemVO.asDouble("PERCDESCTGFDES") != 0.0)
					|| (itemVO.asDouble("PERCDESCDIGITADO") != 0.0)
					|| (itemVO.asDouble("VLRDESCDIGITADO") != 0.0)) {
				recalculaValorDescontoPromocional(itemVO, alterandoPercentual, volumeAlternativo);
			}
			recalculaValorDesconto(itemVO, volumeAlternativo);
		}
	}

	/**
	 * Computed once and kept for this instance, even if cabVO later changes.
	 */
	private boolean ehCFOForaEstado() throws Exception {
		if (ehCFOForaEstado == null) {
			ehCFOForaEstado = getImpostosHelpper().getCFOForaEstado();
		}
		return ehCFOForaEstado.booleanValue();
	}

	private String getDescricaoLiberacaoProduto(DynamicVO itemNotaVO)
			throws Exception {
		StringBuffer buf = new StringBuffer();
		buf.append("Emp.: ").append(itemNotaVO.asInt("CODEMP"))
				.append(" Prod.: ").append(prodVO.asString("DESCRPROD"));
		// The local is shown only when nonzero, and the controle only when non-empty.
		if (itemNotaVO.asInt("CODLOCALORIG") != 0) {
			buf.append(" Local: ").append(itemNotaVO.asInt("CODLOCALORIG"));
		}
		if (StringUtils.getEmptyAsNull(itemNotaVO.asString("CONTROLE")) != null) {
			buf.append(" Controle: ").append(itemNotaVO.asString("CONTROLE"));
		}
		return buf.toString();
	}

	/**
	 * The note is reloaded into the helper on every call, while the helper instance itself is
	 * reused.
	 */
	private ImpostosHelpper getImpostosHelpper() throws Exception {
		if (impostosHelpper == null) {
			impostosHelpper = new ImpostosHelpper();
		}
		impostosHelpper.carregarNota(cabVO);
		return impostosHelpper;
	}

}
