package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.ProcedureCaller;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.centrais.ContaCorrenteFlexHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;
import java.util.Map;

import javax.ejb.FinderException;

public class CentralItemNota {
	/**
	 * Sixty-four digits with HALF_UP lets the division by 100 below end without a non-terminating
	 * decimal error.
	 */
	private static final java.math.MathContext mathCtx = new java.math.MathContext(64, RoundingMode.HALF_UP);
	private static final BigDecimal BIGD_100 = BigDecimalUtil.valueOf(100L);
	private DynamicVO cabVO;
	private DynamicVO prodVO;

	private DynamicVO topVO;
	private DynamicVO tpvVO;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	private boolean descFOB;

	private boolean ehCompra;
	private boolean ehVenda;

	private boolean paramPrecoUnidAlt;
	private boolean paramRepeteUltimoControle;
	private boolean paramUtilizaControle;

	private boolean usaDescontoBonificacao;

	private CalculoPrecoDinamico calculoPrecoDinamico;

	public static class ParamsInicializacaoProduto {
		public BigDecimal codProd;
		public String codVol;
		public BigDecimal codLocal;
		public String controle;
		public BigDecimal nuNota;
		public BigDecimal seqNota;
		public BigDecimal codTab;
		public BigDecimal codVend;
		public BigDecimal precoAbaComponentes;
		public boolean chamadoPelaTela = false;
		public boolean fMP = false;
		public boolean forcarCalcPreco = false;
		public String nrSerieReserva;
		public boolean zerarDesconto = false;
		public boolean ignorarValidacaoPrecoZero;
		public boolean buscarApenasPreco;
		public BigDecimal qtdDinamica;
		public BigDecimal qtdNeg;
		public Map<String, Object> camposDinamicos;
		public String tipoSeparacao;
	}

	private void inicializaCodVol(ComercialUtils.PrecoUnitarioInfo pui, ParamsInicializacaoProduto params)
			throws Exception {

		// ->Busca vol. Alternativo de compras
		DynamicVO uniAltCompraVO = null;
		if (this.ehCompra) {
			if (StringUtils.getEmptyAsNull(this.prodVO.asString("CODVOLCOMPRA")) != null) {
				uniAltCompraVO = UnidadeProdutoUtils.getVolumeAlternativo(this.prodVO.asBigDecimal("CODPROD"),
						this.prodVO.asString("CODVOLCOMPRA"), params.controle, false);
			}
		}

		// ->Se existe vol. alternativo de compras, utiliza esta informação para
		// inicialização da variável.
		if ((this.ehCompra) && (uniAltCompraVO != null)) {
			// The purchase unit is used only when it has a registered alternative volume;
			// otherwise the product's base unit applies.
			pui.setCodVol(this.prodVO.asString("CODVOLCOMPRA"));
		} else {
			pui.setCodVol(this.prodVO.asString("CODVOL"));
		}

		// The unit procedure runs only for sales. An empty parameter counts as not configured.
		String nomeProcedure = (this.ehVenda) ? (String) StringUtils
				.getEmptyAsNull((String) MGECoreParameter.getParameter("mgecom.nome.procedure.para.definicao.unidade"))
				: null;

		if (nomeProcedure != null) {
			JdbcWrapper jdbc = null;
			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();

				String controle = params.controle;
				String tipoControleEstoque = ComercialUtils.getTipoControleEstoque(this.cabVO.asBigDecimal("CODEMP"),
						this.prodVO.asBigDecimal("CODPROD"));

				// Products with control type "N" send a single space as CONTROLE. The note's last
				// control is reused only when the price info has none and both control parameters
				// and getExcLoteContPreco allow it.
				if ("N".equals(tipoControleEstoque)) {
					controle = " ";
				} else if (pui.getControle() == null) {
					if ((this.paramUtilizaControle) && (this.paramRepeteUltimoControle)
							&& (getExcLoteContPreco(tipoControleEstoque))) {
						controle = ComercialUtils.getUltimoControleNota(params.nuNota);
					}
				}

				ProcedureCaller caller = new ProcedureCaller(nomeProcedure);
				caller.setBatchUpdateSize(100);

				caller.addDBInputParameter("I", "NUNOTA", this.cabVO.asBigDecimalOrZero("NUNOTA"));
				caller.addDBInputParameter("I", "CODEMP", this.cabVO.asBigDecimalOrZero("CODEMP"));
				caller.addDBInputParameter("I", "CODPARC", this.cabVO.asBigDecimalOrZero("CODPARC"));
				caller.addDBInputParameter("I", "CODVEND", this.cabVO.asBigDecimalOrZero("CODVEND"));
				caller.addDBInputParameter("I", "CODTIPVENDA", this.cabVO.asBigDecimalOrZero("CODTIPVENDA"));
				caller.addDBInputParameter("I", "CODTIPOPER", this.cabVO.asBigDecimalOrZero("CODTIPOPER"));
				caller.addDBInputParameter("S", "TIPMOV", this.cabVO.asString("TIPMOV"));
				caller.addDBInputParameter("I", "CODPROD", this.prodVO.asBigDecimalOrZero("CODPROD"));
				caller.addDBInputParameter("S", "CODVOL", pui.getCodVol());

				caller.addDBInputParameter("S", "CONTROLE", controle);
				caller.addDBInputParameter("S", "CENTRAL", params.chamadoPelaTela ? "S" : "N");

				caller.addInputParameter(caller.getExecutionID());

				caller.addOutputParameter(Types.VARCHAR, "result");

				caller.execute(jdbc.getConnection());

				String codVol = caller.resultAsString("result");
				// A null result keeps the default unit. Any other unit is validated against the
				// product, and that validation runs inside the same error wrapping.
				if (codVol != null) {
					pui.setCodVol(codVol);
					ComercialUtils.validarVolumeProduto(jdbc, this.prodVO.asBigDecimalOrZero("CODPROD"), codVol,
							controle);
				}
			} catch (Exception ex) {
				StringBuilder msg = new StringBuilder();
				msg.append("Falha na inicialização da 'Unidade' pela procedure: ").append(nomeProcedure);
				if (ex.getMessage() != null) {
					msg.append(" Erro: ").append(ex.getMessage());
				}
				// Every failure, including validation, is raised as CORE_E02014 naming the
				// procedure. Only the cause's message is carried.
				throw ((Exception) SKError.registry(TSLevel.ERROR, "CORE_E02014", new Exception(msg.toString())));
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}

	/**
	 * Null codes are looked up as zero. A missing row yields zero rather than an error.
	 */
	private static BigDecimal getLocalPadraoProdutoEmpresa(BigDecimal codEmp, BigDecimal codProd) throws Exception {
		BigDecimal codLocalPad = BigDecimal.ZERO;
		try {
			DynamicVO pemVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
					"EmpresaProdutoImpostos", new Object[] { BigDecimalUtil.getValueOrZero(codEmp),
							BigDecimalUtil.getValueOrZero(codProd) });

			codLocalPad = pemVO.asBigDecimalOrZero("CODLOCALPAD");
		} catch (FinderException ignored) {
		}
		return codLocalPad;
	}

	private static BigDecimal getLocalPadraoEmpresa(DynamicVO cabVO, BigDecimal sequencia) throws Exception {
		BigDecimal codLocalPad = BigDecimal.ZERO;
		BigDecimal codEmp = BigDecimal.ZERO;
		if (sequencia != null) {
			try {
				DynamicVO itemVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
						"ItemNota", new Object[] { cabVO.asBigDecimal("NUNOTA"), sequencia });

				// If the item is not found, codEmp stays zero and company zero is looked up.
				codEmp = itemVO.asBigDecimalOrZero("CODEMP");
			} catch (FinderException e) {
			}
		} else {
			codEmp = cabVO.asBigDecimalOrZero("CODEMP");
		}
		try {
			DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
					.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] { codEmp });

			// A missing company record leaves the default local as zero.
			codLocalPad = empVO.asBigDecimalOrZero("LOCALPAD");
		} catch (FinderException e) {
		}
		return codLocalPad;
	}

	public void calularBonificacao(DynamicVO itemVO) throws Exception {
		if ((this.usaDescontoBonificacao) && ("F-B".indexOf(itemVO.asString("USOPROD")) == -1)) {
			// Unit price becomes cost minus the per-unit bonus discount rounded to the product's
			// DECVLR. For example, cost 10, bonus 5, quantity 3 and DECVLR 2 give 5/3 = 1.67 and a
			// unit price of 8.33. USOPROD must be non-null, and values that are a substring of
			// "F-B", including "F" and "B", are skipped.
			itemVO.setProperty("VLRUNIT", BigDecimal.valueOf(
					itemVO.asDouble("VLRCUS") - BigDecimalUtil.getRoundedDouble(itemVO.asDouble("VLRDESCBONIF")
							/ itemVO.asDouble("QTDNEG"), ((DynamicVO) itemVO.asDymamicVO("Produto")).asInt("DECVLR"))));

			calcularValorTotal(false, itemVO);
		}
	}

	private boolean informarDimensoes() {
		return (this.prodVO != null) ? this.prodVO.asBoolean("DIMENSOES") : false;
	}

	private void calcularPrecoDinamico(ComercialUtils.PrecoUnitarioInfo pui, ParamsInicializacaoProduto params)
			throws Exception {
		if (CalculoPrecoDinamico.isCalcularPrecoDinamico(this.cabVO)) {
			// Created on first use and reused by later calls on this instance.
			if (this.calculoPrecoDinamico == null) {
				this.calculoPrecoDinamico = new CalculoPrecoDinamico();
			}

			CalculoPrecoDinamico.CalculoPrecoDinamicoParam param = new CalculoPrecoDinamico.CalculoPrecoDinamicoParam();
			param.setCabVO(this.cabVO);
			param.setCodProd(pui.getCodProd());
			// Price is computed for one unit, so the total equals the unit price. The dynamic
			// fields come back through params.camposDinamicos.
			param.setQtdNeg(BigDecimal.ONE);
			param.setVlrTot(pui.getVlrUnit());
			param.setVlrUnit(pui.getVlrUnit());
			param.setVlrUnitMoe(pui.getVlrUnitMoeda());
			param.setVlrTotMoe(pui.getVlrUnitMoeda());
			param.setSequencia(params.seqNota);
			param.setQtdDinamica(BigDecimalUtil.getValueOrZero(params.qtdDinamica));

			CalculoPrecoDinamico.CalculoPrecoDinamicoResult result = this.calculoPrecoDinamico.calcularPreco(param);
			pui.setVlrUnit(result.getPrecoDinamico());
			params.camposDinamicos = result.getCamposPorValor();
		}
	}

	private void recalcularPrecoDinamico(DynamicVO itemVO, DynamicVO volAltVO, boolean volumeAlternativo)
			throws Exception {
		String topUSARPRECOCUSTO = this.topVO.asString("USARPRECOCUSTO");
		// Returns early, without touching the item, when the TOP takes cost as price outside a
		// special table, or when the contract currency value is the unit price.
		boolean buscarCusto = (topUSARPRECOCUSTO != null) && ("R-E-G-M-V-L-Z-S".indexOf(topUSARPRECOCUSTO) > -1);
		if (((!usaTabelaEspecial()) && (buscarCusto))
				|| (usaVlrMoedaContratoComoValorUnitario())) {
			return;
		}

		if (CalculoPrecoDinamico.isCalcularPrecoDinamico(this.cabVO)) {
			if (this.calculoPrecoDinamico == null) {
				this.calculoPrecoDinamico = new CalculoPrecoDinamico();
			}

			CentralItemNota.ParamsInicializacaoProduto params = new CentralItemNota.ParamsInicializacaoProduto();
			params.codProd = itemVO.asBigDecimal("CODPROD");
			params.codVol = itemVO.asString("CODVOL");
			params.codLocal = itemVO.asBigDecimal("CODLOCALORIG");
			params.controle = itemVO.asString("CONTROLE");
			params.nuNota = this.cabVO.asBigDecimal("NUNOTA");
			params.tipoSeparacao = itemVO.asString("TIPOSEPARACAO");

			params.buscarApenasPreco = true;

			ComercialUtils.PrecoUnitarioInfo pui = inicializaProduto(params);

			CalculoPrecoDinamico.CalculoPrecoDinamicoParam param = new CalculoPrecoDinamico.CalculoPrecoDinamicoParam();
			param.setCabVO(this.cabVO);
			param.setCodProd(itemVO.asBigDecimalOrZero("CODPROD"));
			param.setQtdNeg(BigDecimal.ONE);
			// Quantity is fixed at one so the result stays a unit price; the item's QTDNEG enters
			// only as the dynamic quantity.
			param.setQtdDinamica(itemVO.asBigDecimalOrZero("QTDNEG"));
			param.setVlrTot(pui.getVlrUnit());
			param.setVlrUnit(pui.getVlrUnit());
			param.setVlrUnitMoe(pui.getVlrUnitMoeda());
			param.setVlrTotMoe(pui.getVlrUnitMoeda());
			param.setSequencia(itemVO.asBigDecimalOrZero("SEQUENCIA"));
			param.setControle(itemVO.asString("CONTROLE"));
			param.setCodVol(itemVO.asString("CODVOL"));

			CalculoPrecoDinamico.CalculoPrecoDinamicoResult result = this.calculoPrecoDinamico.calcularPreco(param);
			pui.setVlrUnit(BigDecimalUtil.getRounded(result.getPrecoDinamico(), this.prodVO.asInt("DECVLR")));

			// A zero or null cost falls back to the recalculated unit price.
			pui.setVlrCus(BigDecimal.ZERO.compareTo(BigDecimalUtil.getValueOrZero(pui.getVlrCus())) == 0
					? pui.getVlrUnit()
					: pui.getVlrCus());

			// Discount is cleared before the negotiation type adds its own, so no earlier value
			// carries over.
			pui.setPercDesc(BigDecimal.ZERO);
			ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, this.tpvVO);

			itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(pui.getVlrUnit(), this.prodVO.asInt("DECVLR")));
			// PERCDESC is written only when nonzero, leaving the item's own value otherwise.
			if (BigDecimalUtil.getValueOrZero(pui.getPercDesc()).doubleValue() != 0.0) {
				itemVO.setProperty("PERCDESC", pui.getPercDesc());
			}

			ContaCorrenteFlexHelper contaFlex = new ContaCorrenteFlexHelper();
			contaFlex.setCabecalhoNota(this.cabVO);
			contaFlex.setPrecoUnitarioInfo(pui);
			contaFlex.setCodProduto(itemVO.asBigDecimal("CODPROD"));
			contaFlex.setDescontoFob(this.descFOB);
			// Fills PRECOBASE and PERCDESCBASE in pui, which are copied to the item next.
			contaFlex.calculaPrecoBaseFlex();

			itemVO.setProperty("PRECOBASE", pui.getPrecoBase());
			itemVO.setProperty("PERCDESCBASE", pui.getPercDescBase());

			boolean refazerVlrUnit = false;
			// With the unit-price parameter, only the alternative-unit multiplier is applied, and
			// the full redo below is skipped.
			if (this.paramPrecoUnidAlt) {
				refazerVlrUnit = false;
				// A multiplier of 1 would change nothing. For example, 2.50 times 12 gives 30.00.
				if ((volumeAlternativo) && (volAltVO.asDouble("MULTIPVLR") != 1.0)) {
					itemVO.setProperty("VLRUNIT",
							BigDecimalUtil.getRounded(
									itemVO.asBigDecimal("VLRUNIT").multiply(volAltVO.asBigDecimal("MULTIPVLR")),
									getCasasDecimais(volumeAlternativo)));
					itemVO.setProperty("VLRCUS", itemVO.getProperty("VLRUNIT"));
					calcularValorTotal(true, itemVO, false, volumeAlternativo);
				}
			} else if (!informarDimensoes()) {
				refazerVlrUnit = true;
			}

			// A zero price is left as is.
			if ((refazerVlrUnit) && (itemVO.asDouble("VLRUNIT") != 0.0)) {
				if (volumeAlternativo) {
					if (volAltVO.asDouble("MULTIPVLR") != 1.0) {
						itemVO.setProperty("VLRUNIT",
								BigDecimalUtil.getRounded(
										itemVO.asBigDecimal("VLRUNIT").multiply(volAltVO.asBigDecimal("MULTIPVLR")),
										getCasasDecimais(volumeAlternativo)));
						itemVO.setProperty("VLRCUS", itemVO.asBigDecimal("VLRUNIT"));
						// Only this path scales PRECOBASE by the multiplier as well.
						itemVO.setProperty("PRECOBASE",
								BigDecimalUtil.getRounded(
										itemVO.asBigDecimal("PRECOBASE").multiply(volAltVO.asBigDecimal("MULTIPVLR")),
										getCasasDecimais(volumeAlternativo)));
						calcularValorTotal(true, itemVO, false, volumeAlternativo);
					}
				} else if (itemVO.asDouble("VLRUNIT") != itemVO.asDouble("VLRCUS")) {
					itemVO.setProperty("VLRCUS", itemVO.getProperty("VLRUNIT"));
					calcularValorTotal(true, itemVO, false, volumeAlternativo);
					if (itemVO.asBigDecimalOrZero("PERCDESCBASE").doubleValue() > 0.0) {
						// Base price is the unit price minus its PERCDESCBASE share, always
						// rounded to 2 places rather than DECVLR. For example, 50.00 at 10% gives
						// 5.00 off and a base of 45.00.
						BigDecimal precoBase = itemVO.asBigDecimal("VLRUNIT").subtract(BigDecimalUtil.getRounded(
								itemVO.asBigDecimal("VLRUNIT").multiply(itemVO.asBigDecimal("PERCDESCBASE"))
										.divide(BIGD_100, mathCtx),
								2));

						itemVO.setProperty("PRECOBASE", precoBase);
					} else {
						itemVO.setProperty("PRECOBASE", itemVO.asBigDecimal("VLRUNIT"));
					}
				}
			}

			// containsProperty is checked first, so items without CALCULAVALORESCENTRAL take the
			// else path. Otherwise the price is converted back to the product's base unit.
			if ((volumeAlternativo)
					&& (itemVO.containsProperty("CALCULAVALORESCENTRAL") && (itemVO.asBoolean("CALCULAVALORESCENTRAL")))) {
				BigDecimal vlrUnit = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(this.prodVO,
						itemVO.asBigDecimalOrZero("VLRUNIT"), itemVO.asString("CONTROLE"),
						itemVO.asString("CODVOL"), this.prodVO.asString("CODVOL"));
				itemVO.setProperty("VLRUNIT", vlrUnit);

				itemVO.setProperty("VLRUNIDPAD",
						UnidadeProdutoUtils.getValorVolumeCadastro(itemVO.asBigDecimal("VLRUNIT"), volAltVO));
			} else {
				itemVO.setProperty("VLRUNIDPAD", itemVO.asBigDecimal("VLRUNIT"));
			}
		}
	}
}
