package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Iterator;

public class CentralItemNota {
	public static class CalculoDescontoInfo {
		// Valor do desconto real do(s) item(ns)
		public BigDecimal curDesc = BigDecimal.ZERO;
		// Valor do % de desconto real distribuido do(s) item(ns)
		public BigDecimal curDescDistribuido = BigDecimal.ZERO;
		// Valor do desconto máximo do(s) item(ns)
		public BigDecimal curDescMax = BigDecimal.ZERO;
		// Valor da reposição dos aumentos de aliquota
		public BigDecimal curDif = BigDecimal.ZERO;
		// Valor total da tabela do(s) item(ns)
		public BigDecimal curTotTab = BigDecimal.ZERO;
	}

	public static class CentralItemNotaInfo {
		public String labelControleEstoque; // Label do tipo de controle que o utilizador insere na Nota
		public String listaOpcoesControleEstoque; // Lista de opções do controle de estoque do produto
		public String tipControleEstoque; // P=Parceiro, L=Lote, V=Validade, I/S=título do produto
		public String tipLancNota; // Tipo de lançamento do produto na Nota
	}

	public CalculoDescontoInfo calculaDesconto(DynamicVO itemNotaVO, boolean somarPrecoDigitado) throws Exception {
		BigDecimal curTotTab = BigDecimal.ZERO;

		CalculoDescontoInfo result = new CalculoDescontoInfo();

		if (paramValidaDescMaximo == 0) {
			// Caso parâmetro de desconto máximo inativo, não recalcula.
			return result;
		}
		// Substring test against "P-V-L", so any one of P, V or L passes.
		if ("P-V-L".indexOf(cabVO.asString("TIPMOV")) < 0) {
			// Caso o tipo de movimento não seja P, V ou L, não recalcula
			return result;
		}

		posicionaProduto(itemNotaVO.asBigDecimal("CODPROD"));

		BigDecimal curTabela = BigDecimal.ZERO;
		boolean usaTabela = false;

		// VLRCUS is used as the list price only when it is nonzero and there is no embedded IPI;
		// otherwise the table price is fetched and usaTabela records that.
		if (itemNotaVO.asBigDecimal("NUTAB") != null) {
			if ((itemNotaVO.asDouble("VLRCUS") != 0.0) && (!(itemNotaVO.asDouble("VLRIPI") > 0.0)
					|| !ImpostosHelpper.temIpiEmbutido(this.topVO, this.cabVO, this.prodVO))) {
				curTabela = itemNotaVO.asBigDecimal("VLRCUS");
			} else {
				ComercialUtils.PrecoTabela precoTabela = ComercialUtils.obtemPreco(cabVO.asBigDecimal("CODEMP"),
						cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODVEND"),
						tpvVO.asBigDecimal("CODTIPVENDA"), prodVO.asBigDecimal("CODPROD"),
						(itemNotaVO.asBigDecimal("CODLOCALORIG")), cabVO.asTimestamp("DTNEG"),
						itemNotaVO.asString("CONTROLE"), topVO.asString("TIPMOV"), cabVO.asString("CIF_FOB"));

				curTabela = precoTabela.getValorVenda();
				usaTabela = true;
			}
		} else if (calcPrecoICMS || "S".equals(this.prodVO.asString("DIMENSOES"))) {
			curTabela = itemNotaVO.asBigDecimalOrZero("VLRCUS");
		}

		DynamicVO unAltVO = null;
		// Alternative unit is looked up only when the item unit differs from the product base
		// unit.
		if (!prodVO.asString("CODVOL").equals(itemNotaVO.asString("CODVOL"))) {
			unAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemNotaVO.asBigDecimal("CODPROD"),
					itemNotaVO.asString("CODVOL"), (itemNotaVO.asString("CONTROLE")), false, cabVO.asString("TIPMOV"));
		}

		// With no list price the item total itself is the reference, so the computed discount
		// comes from VLRDESC alone.
		if (curTabela.doubleValue() == 0.0) {
			curTotTab = itemNotaVO.asBigDecimalOrZero("VLRTOT").abs();
		} else if (unAltVO != null) {
			curTotTab = getVlrTotal(
					BigDecimalUtil.getRounded(itemNotaVO.asBigDecimalOrZero("QTDNEG"), paramDecVlrVolAlt),
					BigDecimalUtil.getRounded(curTabela, paramDecVlrVolAlt));
			// MULTIPVLR is applied only when the price came from the table or differs from VLRCUS
			// at 4 decimals; otherwise VLRCUS is taken as already priced for the alternative unit.
			if (unAltVO.asDouble("MULTIPVLR") != 1.0 && (usaTabela ||
					(BigDecimalUtil.getRounded(curTabela, 4).doubleValue() != (BigDecimalUtil
							.getRounded(itemNotaVO.asBigDecimalOrZero("VLRCUS"), 4)).doubleValue()))) {
				curTotTab = BigDecimalUtil.getRounded(curTotTab.multiply(unAltVO.asBigDecimal("MULTIPVLR")),
						paramDecVlrVolAlt);
			}
		} else {
			curTotTab = getVlrTotal(itemNotaVO.asBigDecimalOrZero("QTDNEG"), curTabela);
		}

		BigDecimal curTotUni = itemNotaVO.asBigDecimalOrZero("VLRTOT")
				.subtract(itemNotaVO.asBigDecimalOrZero("VLRDESC"));
		// Embedded IPI goes into the net item total always, but into the list total only when the
		// price did not come from the table.
		if ((itemNotaVO.asDouble("VLRIPI") > 0.0) && (ImpostosHelpper.temIpiEmbutido(this.topVO, this.cabVO, this.prodVO))) {
			if (!usaTabela) {
				curTotTab = curTotTab.add(itemNotaVO.asBigDecimalOrZero("VLRIPI"));
			}

			curTotUni = curTotUni.add(itemNotaVO.asBigDecimalOrZero("VLRIPI"));
		}

		BigDecimal dobPerc = getMultDescMax(itemNotaVO);
		BigDecimal dobAliq = BigDecimal.ZERO;
		BigDecimal curDif;
		if (!"C".equals(
				ImpostosHelpper.getClassifICMSEmp(this.cabVO.asBigDecimal("CODEMP"), this.topVO, this.parcVO))
				&& paramAliqDesc != 0 && ehCFOForaEstado()) {
			ImpostosHelpper.ContextoAliquotaICMS ctxAliq = new ImpostosHelpper.ContextoAliquotaICMS();
			ctxAliq.setCodProd(prodVO.asBigDecimal("CODPROD"));
			ctxAliq.setCodGrupoProd(prodVO.asBigDecimal("CODGRUPOPROD"));
			ctxAliq.setCodEmp(cabVO.asBigDecimal("CODEMP"));
			ctxAliq.setCodEmpNeg(cabVO.asBigDecimal("CODEMP"));
			ctxAliq.setCodContatoEntrega(cabVO.asBigDecimal("CODCONTATOENTREGA"));
			ctxAliq.setCodFinalidadeOperacao(itemNotaVO.asBigDecimal("NUFOP"));
			ctxAliq.setCodCidIniCTe(cabVO.asBigDecimal("CODCIDINICTE"));
			ctxAliq.setCodCidFimCTe(cabVO.asBigDecimal("CODCIDFIMCTE"));

			ImpostosHelpper ih = getImpostosHelpper();
			if (ih.abreAliquota(ctxAliq)) {
				ImpostosHelpper.InfoAliquota infoAliq = ih.getInfoAliquota();

				dobAliq = infoAliq.aliquota;
			}

			BigDecimal curMinimoTabela = curTotTab
					.multiply(BigDecimal.ONE.subtract(tpvVO.asBigDecimalOrZero("DESCMAX").divide(BIGD_100, mathCtx)))
					.multiply(BigDecimal.ONE.subtract(dobAliq.divide(BIGD_100, mathCtx)));
			// Replacement value for the ICMS rate. Example: total 1000, DESCMAX 10, rate 12,
			// ALIQICMS 7 gives minimum 1000*0.9*0.88 = 792, then 1000 - 792/0.93 - 100 = 48.39.
			curDif = BigDecimalUtil
					.getRounded(curTotTab.subtract(curMinimoTabela.divide(
							BigDecimal.ONE.subtract(itemNotaVO.asBigDecimalOrZero("ALIQICMS").divide(BIGD_100, mathCtx)), mathCtx))
							.subtract(curTotTab.multiply(tpvVO.asBigDecimalOrZero("DESCMAX").divide(BIGD_100, mathCtx))),
					2);
		} else {
			// Sem reposição de alíquota
			curDif = BigDecimal.ZERO;
		}

		BigDecimal curDescMax = BigDecimalUtil.getRounded(curTotTab.multiply(dobPerc), 2);
		BigDecimal curDesc = BigDecimalUtil.getRounded(curTotTab.subtract(curTotUni), 2);
		if (this.usaDescontoBonificacao && (itemNotaVO.asDouble("VLRDESCBONIF") > 0.0)) {
			curDesc = BigDecimalUtil.getRounded(
					curTotTab.subtract(curTotUni).subtract(itemNotaVO.asBigDecimal("VLRDESCBONIF")), 2);
		}
		// Replaced after curDesc and curDescMax are computed, so those still use the list total.
		if (somarPrecoDigitado) {
			curTotTab = curTotUni;
		}

		result.curDesc = curDesc;
		result.curDif = curDif;
		result.curTotTab = curTotTab;
		result.curDescMax = curDescMax;

		return result;
	}


	/**
	 * 64 significant digits keep the chained percentage divisions exact enough before the final
	 * 2-decimal rounding.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	private static final BigDecimal BIGD_100 = BigDecimalUtil.valueOf(100L);

	private AvaliadorFormula avaliador;
	private Boolean ehCFOForaEstado;
	private Collection liberacoesSolicitadas;
	private Collection mensagens;
	private DynamicVO cabVO;
	private DynamicVO parcVO;
	private DynamicVO prodVO;
	private DynamicVO topVO;
	private DynamicVO tpvVO;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	private boolean calcPrecoICMS;
	private boolean ehCompra;
	private boolean ehCupomFiscal;
	private boolean paramCalcPercDescSemImpostos;
	private boolean paramIcmsProdutoAcabadoMPs;
	private boolean paramTruncaVlrTotal;
	private boolean usaDescontoBonificacao;
	private int paramAliqDesc;
	private int paramDecVlrVolAlt;
	private int paramRecalculaPrecoAlteraTipNeg;
	private int paramValidaDescMaximo;
	private boolean paramUsaPercDescFobVenda;

	public CalculoDescontoInfo calculaDescontoProdutos(boolean validar, boolean somarPrecoDigitado)
			throws Exception {
		StringBuffer sql = new StringBuffer();
		// Service and 'D' items are left out; 'M' items are also left out when the parameter is
		// set and the note is not a purchase.
		sql.append("this.NUNOTA = ? AND this.SEQUENCIA > 0 AND this.USOPROD NOT IN ('S','D'");
		if (paramIcmsProdutoAcabadoMPs && !ehCompra) {
			sql.append(",'M'");
		}
		sql.append(")");
		FinderWrapper finderItens = new FinderWrapper("ItemNota", sql.toString(),
				new Object[]{this.cabVO.asBigDecimal("NUNOTA")});

		return calculaDescontoItensNota(this.dwfEntityFacade.findByDynamicFinderAsVO(finderItens), validar, somarPrecoDigitado);
	}

	public CalculoDescontoInfo calculaDescontoServicos(boolean validar, boolean somarPrecoDigitado)
			throws Exception {
		FinderWrapper finderItens = new FinderWrapper("ItemNota",
				"this.NUNOTA = ? AND this.SEQUENCIA > 0 AND this.USOPROD = 'S'", new Object[]{this.cabVO.asBigDecimal("NUNOTA")});

		return calculaDescontoItensNota(this.dwfEntityFacade.findByDynamicFinderAsVO(finderItens), validar, somarPrecoDigitado);
	}
	
	public void changeVlrIPI(DynamicVO itemVO, BigDecimal newVlrIPI)
			throws Exception {
		BigDecimal oldVlrIPI = itemVO.asBigDecimalOrZero("VLRIPI");
		newVlrIPI = BigDecimalUtil.getValueOrZero(newVlrIPI);

		// Compared as double so a change of scale alone (1.0 vs 1.00) is not treated as a new
		// value.
		if (oldVlrIPI.doubleValue() != newVlrIPI.doubleValue()) {
			itemVO.setProperty("VLRIPI", newVlrIPI);

			// ICMS is cleared after the new IPI is stored so it is recomputed from it.
			limpaICMS(itemVO);

			if (!this.paramCalcPercDescSemImpostos) {
				recalculaValorDesconto(itemVO);
			}
		}
	}

	public void changeVlrSubST(DynamicVO itemVO, BigDecimal newVlrSubST)
			throws Exception {
		BigDecimal oldVlrSubST = itemVO.asBigDecimalOrZero("VLRSUBST");
		newVlrSubST = BigDecimalUtil.getValueOrZero(newVlrSubST);

		if (oldVlrSubST.doubleValue() != newVlrSubST.doubleValue()) {
			itemVO.setProperty("VLRSUBST", newVlrSubST);

			// Substitution value only affects the discount when the operation adds it to the note
			// (SOMASUBST not "N").
			if ((!this.paramCalcPercDescSemImpostos) && (!"N".equals(this.topVO.asString("SOMASUBST")))) {
				recalculaValorDesconto(itemVO);
			}
		}
	}

	public void distribuirDescontoAteMax(boolean promocao)
			throws Exception {
		Collection<?> itens = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?",
				new Object[]{this.cabVO.asBigDecimal("NUNOTA")}));
		// Parameter value 2 disables the distribution.
		if (itens.isEmpty() || this.paramRecalculaPrecoAlteraTipNeg == 2) {
			return;
		}

		Iterator<?> ite = itens.iterator();
		while (ite.hasNext()) {
			PersistentLocalEntity itemEntity = (PersistentLocalEntity) ite.next();
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
			DynamicVO produtoVO = itemVO.asDymamicVO("Produto");

			// Adds the header percentage when the sum stays within the product DESCMAX, or in a
			// promotion run for a product not on promotion; otherwise the item is capped at
			// DESCMAX.
			if ((promocao && (!promocao || !"S".equals(produtoVO.asString("PROMOCAO")))) || !((itemVO.asDouble("PERCDESC")
					+ this.cabVO.asDouble("PERCDESC")) > produtoVO.asDouble("DESCMAX"))) {
				// Produtos em promoção ficam de fora quando a distribuição não é de promoção
				if (!promocao && "S".equals(produtoVO.asString("PROMOCAO"))) {
					continue;
				}
				itemVO.setProperty("PERCDESC", itemVO.asBigDecimal("PERCDESC").add(this.cabVO.asBigDecimal("PERCDESC")));
			} else {
				itemVO.setProperty("PERCDESC", produtoVO.asBigDecimal("DESCMAX"));
			}

			// The 100% cap applies only in promotion runs.
			if (promocao && (itemVO.asDouble("PERCDESC") > 100.0)) {
				itemVO.setProperty("PERCDESC", BIGD_100);
			}

			recalculaValorDesconto(itemVO);

			limpaImpostos(itemVO);

			getImpostosHelpper().zerarICMS(itemVO);

			itemEntity.setValueObject((EntityVO) itemVO);
		}

		// ICMS is zeroed per item and recalculated once for the whole note after every item is
		// written back.
		getImpostosHelpper().calculaICMS(true);
	}
	
	private BigDecimal getVlrTotal(BigDecimal qtd, BigDecimal vlrUnit) {
		BigDecimal result = qtd.multiply(vlrUnit, mathCtx);

		// Truncation instead of rounding only for fiscal coupons with the parameter on; 3 x 0.335
		// = 1.005 truncates to 1.00.
		if (this.ehCupomFiscal && this.paramTruncaVlrTotal) {
			result = BigDecimalUtil.truncateMGE(result, 2);
		} else {
			result = BigDecimalUtil.getRounded(result, 2);
		}
		return result;
	}
	
	private void aplicarReducaoPrecoFOB(ComercialUtils.PrecoUnitarioInfo pui) throws Exception{
		
		// A null header counts as not a sale, so no FOB reduction applies.
		boolean ehVenda = cabVO != null ? ComercialUtils.ehVenda(cabVO.asString("TIPMOV"))  : false;
			if (this.paramUsaPercDescFobVenda && ehVenda) {
			
				BigDecimal percDescFob = cabVO.asBigDecimalOrZero("PERCDESCFOB");
				BigDecimal vlrUnit = BigDecimalUtil.getValueOrZero(pui.getVlrUnit());
				
				if(percDescFob.doubleValue() > 0  && vlrUnit.doubleValue() != 0) {
					// Example: unit 50.00, PERCDESCFOB 10, DECVLR 2 gives discount 5.00 and unit
					// 45.00.
					BigDecimal vlrDescFob = BigDecimalUtil.getRounded(vlrUnit.multiply(percDescFob).divide(BigDecimal.valueOf(100), mathCtx), prodVO.asInt("DECVLR"));
					vlrUnit = vlrUnit.subtract(vlrDescFob, mathCtx);
					pui.setVlrUnit(BigDecimalUtil.getRounded(vlrUnit, prodVO.asInt("DECVLR")));
				}	
			}
	}

	public AvaliadorFormula getAvaliador() {
		return this.avaliador;
	}

	public Collection getLiberacoesSolicitadas() {
		return this.liberacoesSolicitadas;
	}

	public Collection getMensagens() {
		return this.mensagens;
	}
	
	public CentralItemNotaInfo getProdInfo()
			throws Exception {
		CentralItemNotaInfo info = new CentralItemNotaInfo();
		info.tipControleEstoque = ComercialUtils.getTipoControleEstoque(this.cabVO.asBigDecimal("CODEMP"),
				this.prodVO.asBigDecimal("CODPROD"));
		info.listaOpcoesControleEstoque = this.prodVO.asString("LISCONTEST");
		info.tipLancNota = StringUtils.getNullAsEmpty(this.prodVO.asString("TIPLANCNOTA"));
		if ("P".equals(info.tipControleEstoque)) {
			info.labelControleEstoque = "Parceiro";
		} else if ("L".equals(info.tipControleEstoque)) {
			info.labelControleEstoque = "Lote";
		} else if ("V".equals(info.tipControleEstoque)) {
			info.labelControleEstoque = "Data de Validade";
		} else if ((info.tipControleEstoque != null) && ("I-S".indexOf(info.tipControleEstoque) > -1)) {
			info.labelControleEstoque = this.prodVO.asString("TITCONTEST");
		}

		return info;
	}

}
