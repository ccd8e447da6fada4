package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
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
		public BigDecimal curDesc = BigDecimal.ZERO;
		public BigDecimal curDescDistribuido = BigDecimal.ZERO;
		public BigDecimal curDescMax = BigDecimal.ZERO;
		public BigDecimal curDif = BigDecimal.ZERO;// Diferença refere-se ao ganho ou perda ao se levar em consideração o valor minimo da tabela
		public BigDecimal curTotTab = BigDecimal.ZERO;
	}
	
	public static class CentralItemNotaInfo {
		public String labelControleEstoque;
		public String listaOpcoesControleEstoque;
		public String tipControleEstoque;
		public String tipLancNota;
		
	}
	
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
	private boolean ehTransf;
	private boolean ehComplemento;
	private boolean ehVenda;
	private boolean paramAceitaDescontoEmProduto;
	private boolean paramCalcPercDescSemImpostos;
	private boolean paramDigitarQtdXValorTranf;
	private boolean paramIcmsProdutoAcabadoMPs;
	private boolean paramPodeAlterarVlrLiq;
	private boolean paramTruncaVlrTotal;
	private boolean paramUtilizaControle;
	private boolean paramUtilizaLocal;
	private boolean usaDescontoBonificacao;
	private int paramAliqDesc;
	private int paramDecVlrVolAlt;
	private int paramRecalculaPrecoAlteraTipNeg;
	private int paramValidaDescMaximo;
	private boolean usaTabelaPorFornecedorCR;
	private boolean paramConfKitInd;
	private boolean kitPadrao;
	private boolean paramUsaPercDescFobVenda;
	
	public CalculoDescontoInfo calculaDesconto(DynamicVO itemNotaVO, boolean somarPrecoDigitado) throws Exception {
		BigDecimal curTotTab = BigDecimal.ZERO;
		CalculoDescontoInfo result = new CalculoDescontoInfo();
		
		
		// A zero parameter turns discount validation off, and every field of the result stays
		// zero.
		if(paramValidaDescMaximo == 0){
			return result;
		}
		
		// Substring test: only a one-letter TIPMOV of P, V or L goes on. Any other returns the
		// all-zero result.
		if ("P-V-L".indexOf(cabVO.asString("TIPMOV")) < 0){
			return result;
		}
		
		this.posicionaProduto(itemNotaVO.asBigDecimal("CODPROD"));
		
		BigDecimal curTabela = BigDecimal.ZERO;
		boolean usaTabela = false;
		if (itemNotaVO.asBigDecimal("NUTAB") != null) {
			if (itemNotaVO.asDouble("VLRCUS") == 0){
				// Obtem o preco da tabela
				ComercialUtils.PrecoTabela precoTabela = ComercialUtils.obtemPreco(cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODVEND"),
						tpvVO.asBigDecimal("CODTIPVENDA"), prodVO.asBigDecimal("CODPROD"), itemNotaVO.asBigDecimal("CODLOCALORIG"), cabVO.asTimestamp("DTNEG"),
						itemNotaVO.asString("CONTROLE"), topVO.asString("TIPMOV"),cabVO.asString("CIF_FOB"));
				
				curTabela = precoTabela.getValorVenda();
				usaTabela = true;
			} else {
				curTabela = itemNotaVO.asBigDecimal("VLRCUS");
			}
		}else if (calcPrecoICMS || "S".equals(this.prodVO.asString("DIMENSOES"))){// Tratamento dos casos em que e necessario o uso do custo como base de calculo
			curTabela = itemNotaVO.asBigDecimalOrZero("VLRCUS");
		}
		// Variavel indica que existe um volume alternativo
		DynamicVO unAltVO = null;
		// An alternate unit is looked up only when the item's unit differs from the product's base
		// unit.
		if (!prodVO.asString("CODVOL").equals(itemNotaVO.asString("CODVOL"))) {
			unAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemNotaVO.asBigDecimal("CODPROD"), itemNotaVO.asString("CODVOL"), itemNotaVO.asString("CONTROLE"), false, cabVO.asString("TIPMOV"));
		}
		
		// With no reference price, the item's own total is the reference, so curDesc comes only
		// from VLRDESC (less any embedded IPI).
		if (curTabela.doubleValue() == 0){
			curTotTab = itemNotaVO.asBigDecimalOrZero("VLRTOT").abs();
		} else if (unAltVO != null) {
			// Quantity and price are rounded to the alternate-unit decimals before multiplying.
			curTotTab = getVlrTotal(BigDecimalUtil.getRounded(itemNotaVO.asBigDecimalOrZero("QTDNEG"), paramDecVlrVolAlt), BigDecimalUtil.getRounded(curTabela, paramDecVlrVolAlt));

			// MULTIPVLR scales only a price from the table, or one that differs from VLRCUS at 4
			// places. A VLRCUS taken as is is not multiplied again. Example: qty 10 x 2.50 =
			// 25.00, then x 12 = 300.00.
			if (unAltVO.asDouble("MULTIPVLR") != 1 && (usaTabela || (BigDecimalUtil.getRounded(curTabela, 4).doubleValue() != BigDecimalUtil.getRounded(itemNotaVO.asBigDecimalOrZero("VLRCUS"), 4).doubleValue())))
				curTotTab = BigDecimalUtil.getRounded(curTotTab.multiply(unAltVO.asBigDecimal("MULTIPVLR")), paramDecVlrVolAlt);
		} else {
			curTotTab = getVlrTotal(itemNotaVO.asBigDecimalOrZero("QTDNEG"), curTabela);
		}
		// Net charged value; embedded IPI is added back so it is not counted as discount.
		BigDecimal curTotUni = itemNotaVO.asBigDecimalOrZero("VLRTOT").subtract(itemNotaVO.asBigDecimalOrZero("VLRDESC"));
		if (itemNotaVO.asDouble("VLRIPI") > 0 && ImpostosHelpper.temIpiEmbutido(topVO, cabVO, prodVO)) {
			curTotUni = curTotUni.add(itemNotaVO.asBigDecimalOrZero("VLRIPI"));
		}
		
		BigDecimal dobPerc = getMultDescMax(itemNotaVO);
		BigDecimal dobAliq = BigDecimal.ZERO;
		
		
		BigDecimal curDif;
		// Refere-se a aliquota de desconto devido ao repasse de icms
		if (!"C".equals(ImpostosHelpper.getClassifICMSEmp(cabVO.asBigDecimal("CODEMP"), topVO, parcVO)) && paramAliqDesc != 0 && ehCFOForaEstado()) {
		
			ImpostosHelpper.ContextoAliquotaICMS ctxAliq = new ImpostosHelpper.ContextoAliquotaICMS();
			ctxAliq.setCodProd(this.prodVO.asBigDecimal("CODPROD"));
			ctxAliq.setCodGrupoProd(this.prodVO.asBigDecimal("CODGRUPOPROD"));
			ctxAliq.setCodEmp(cabVO.asBigDecimal("CODEMP"));
			ctxAliq.setCodEmpNeg(cabVO.asBigDecimal("CODEMP"));
			ctxAliq.setCodContatoEntrega(cabVO.asBigDecimal("CODCONTATOENTREGA"));
			ctxAliq.setCodFinalidadeOperacao(itemNotaVO.asBigDecimal("NUFOP"));
			ImpostosHelpper ih = this.getImpostosHelpper();
			
			if (ih.abreAliquota(ctxAliq)) {
				final ImpostosHelpper.InfoAliquota infoAliq = ih.getInfoAliquota();
				dobAliq = infoAliq.aliquota;
			}
			
			// Minimum total allowed by the sale type and the ICMS rate: curTotTab x (1 -
			// DESCMAX/100) x (1 - aliquota/100). For example, 1000 x 0.90 x 0.88 = 792 with
			// DESCMAX 10 and a rate of 12.
			final BigDecimal curMinimoTabela =  curTotTab
								.multiply(BigDecimal.ONE.subtract(tpvVO.asBigDecimalOrZero("DESCMAX").divide(BIGD_100, mathCtx)))
								.multiply((BigDecimal.ONE.subtract(dobAliq.divide(BIGD_100, mathCtx))));
			
			// Compares with the minimum as if ICMS were charged at the item's ALIQICMS. With the
			// figures above and ALIQICMS 18: 1000 - 792/0.82 - 100 = -65.85 after rounding to 2
			// places. An ALIQICMS of 100 makes the divisor zero, and divide throws
			// ArithmeticException.
			curDif = BigDecimalUtil.getRounded(curTotTab.subtract(curMinimoTabela.divide(BigDecimal.ONE.subtract(itemNotaVO.asBigDecimalOrZero("ALIQICMS").divide(BIGD_100, mathCtx)) , mathCtx)).subtract(curTotTab.multiply(tpvVO.asBigDecimalOrZero("DESCMAX").divide(BIGD_100,  mathCtx))), 2);
			
		}else{
			curDif =  BigDecimal.ZERO;
		}
		
		// dobPerc is applied as a factor, unlike DESCMAX, which is divided by 100.
		final BigDecimal curDescMax = BigDecimalUtil.getRounded(curTotTab.multiply(dobPerc), 2);
		BigDecimal curDesc = BigDecimalUtil.getRounded(curTotTab.subtract(curTotUni), 2);
		// The bonus discount is taken out so that it does not count toward the discount checked
		// against the max.
		if (usaDescontoBonificacao && itemNotaVO.asDouble("VLRDESCBONIF") > 0) {
			curDesc = BigDecimalUtil.getRounded(curTotTab.subtract(curTotUni).subtract(itemNotaVO.asBigDecimal("VLRDESCBONIF")), 2);
		}
		// Runs after curDesc and curDescMax, so only the returned total takes the typed net value.
		if (somarPrecoDigitado){
			curTotTab = curTotUni;
		}
		
		result.curDesc =  curDesc;
		result.curDif =  curDif;
		result.curTotTab =  curTotTab;
		result.curDescMax =  curDescMax;
		return result;
	}
	
	private BigDecimal getVlrTotal(BigDecimal qtd, BigDecimal vlrUnit) {
		BigDecimal result = qtd.multiply(vlrUnit, mathCtx);
		// Cupom fiscal may truncate: 3 x 0.333 = 0.999 gives 0.99 truncated, against 1.00 rounded.
		if (ehCupomFiscal && paramTruncaVlrTotal) {
			result = BigDecimalUtil.truncateMGE(result, 2);
		} else {
			result = BigDecimalUtil.getRounded(result, 2);
		}
		return result;
	}
	
	
	public CalculoDescontoInfo calculaDescontoProdutos(boolean validar, boolean somarPrecoDigitado) throws Exception {
		StringBuffer sql = new StringBuffer();
		// S (services) and D are always left out. M is also left out outside purchases when that
		// parameter is on.
		sql.append("this.NUNOTA = ? AND this.SEQUENCIA > 0 AND this.USOPROD NOT IN ('S','D'");
		if (paramIcmsProdutoAcabadoMPs && !ehCompra) {
			sql.append(",'M'");
		}
		sql.append(")");
		FinderWrapper finderItens = new FinderWrapper("ItemNota", sql.toString(), new Object[] { cabVO.asBigDecimal("NUNOTA") });
		
		return calculaDescontoItensNota(dwfEntityFacade.findByDynamicFinderAsVO(finderItens), validar, somarPrecoDigitado);
	}

	
	public CalculoDescontoInfo calculaDescontoServicos(boolean validar, boolean somarPrecoDigitado) throws Exception {
		FinderWrapper finderItens = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0 AND this.USOPROD = 'S'", new Object[] { cabVO.asBigDecimal("NUNOTA") });
		
		return calculaDescontoItensNota(dwfEntityFacade.findByDynamicFinderAsVO(finderItens), validar, somarPrecoDigitado);
	}
	
	
	public void changeVlrIPI(DynamicVO itemVO, BigDecimal newVlrIPI) throws Exception {
		BigDecimal oldVlrIPI = itemVO.asBigDecimalOrZero("VLRIPI");
		newVlrIPI = BigDecimalUtil.getValueOrZero(newVlrIPI);
		
		// Compared by doubleValue so that a change of scale alone (1.0 vs 1.00) is not treated as
		// a new value.
		if (oldVlrIPI.doubleValue() != newVlrIPI.doubleValue()) {
			itemVO.setProperty("VLRIPI", newVlrIPI);
			limpaICMS(itemVO);
			
			// The discount is recalculated only when the discount percentage is taken over a value
			// that includes taxes.
			if (!paramCalcPercDescSemImpostos) {
				recalculaValorDesconto(itemVO);
			}
		}
	}
	
	
	public void changeVlrSubST(DynamicVO itemVO, BigDecimal newVlrSubST) throws Exception {
		BigDecimal oldVlrSubST = itemVO.asBigDecimalOrZero("VLRSUBST");
		newVlrSubST = BigDecimalUtil.getValueOrZero(newVlrSubST);
		
		if (oldVlrSubST.doubleValue() != newVlrSubST.doubleValue()) {
			itemVO.setProperty("VLRSUBST", newVlrSubST);
			
			// ST feeds the discount unless the TOP sets SOMASUBST to N; a null value still
			// recalculates.
			if (!paramCalcPercDescSemImpostos && !"N".equals(topVO.asString("SOMASUBST"))) {
				recalculaValorDesconto(itemVO);
			}
		}
	}
	
	
	public void distribuirDescontoAteMax(boolean promocao) throws Exception {
		Collection<?> itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
		
		// Parameter value 2 turns the distribution off entirely.
		if (itens.isEmpty() || paramRecalculaPrecoAlteraTipNeg == 2) {
			return;
		}
		
		Iterator<?> ite = itens.iterator();
		DynamicVO itemVO;
		DynamicVO produtoVO;
		PersistentLocalEntity itemEntity;
		while (ite.hasNext()) {
			itemEntity = (PersistentLocalEntity) ite.next();
			itemVO = (DynamicVO) itemEntity.getValueObject();
			produtoVO = itemVO.asDymamicVO("Produto");
			
			// The cap replaces the item's percentage instead of adding to it. Example: item 5 +
			// header 8 over a max of 10 gives 10; 2 + 3 under the max gives 5. In promo mode
			// non-promo products take the uncapped sum.
			if ((!promocao || (promocao && "S".equals(produtoVO.asString("PROMOCAO")))) && itemVO.asDouble("PERCDESC") + cabVO.asDouble("PERCDESC") > produtoVO.asDouble("DESCMAX")) {
				itemVO.setProperty("PERCDESC", produtoVO.asBigDecimal("DESCMAX"));
			} else if (!promocao && "S".equals(produtoVO.asString("PROMOCAO"))) {
				continue;
			} else {
				itemVO.setProperty("PERCDESC", itemVO.asBigDecimal("PERCDESC").add(cabVO.asBigDecimal("PERCDESC")));
			}

			if(promocao) {
				// Only promo mode bounds the summed percentage at 100.
				if (itemVO.asDouble("PERCDESC") > 100) {
					itemVO.setProperty("PERCDESC", BIGD_100);
				}
			}
			
			recalculaValorDesconto(itemVO);
			
			limpaImpostos(itemVO);
			// Per-item taxes are cleared inside the loop; ICMS is recalculated once for the whole
			// note after it.
			getImpostosHelpper().zerarICMS(itemVO);
			itemEntity.setValueObject((EntityVO) itemVO);
		}
		
		getImpostosHelpper().calculaICMS(true);
	}
	
	private void aplicarReducaoPrecoFOB(ComercialUtils.PrecoUnitarioInfo pui) throws Exception {
		boolean ehVenda = cabVO != null ? ComercialUtils.ehVenda(cabVO.asString("TIPMOV")) : false;
		
		if (paramUsaPercDescFobVenda && ehVenda) {
			BigDecimal percDescFob = cabVO.asBigDecimalOrZero("PERCDESCFOB");
			BigDecimal vlrUnit = BigDecimalUtil.getValueOrZero(pui.getVlrUnit());
			
			// Example: 200.00 with PERCDESCFOB 5 loses 10.00 and becomes 190.00, rounded to the
			// product's DECVLR.
			if (percDescFob.doubleValue() > 0.0D && vlrUnit.doubleValue() != 0.0D) {
				BigDecimal reducaoFOB = BigDecimalUtil.getRounded(vlrUnit.multiply(percDescFob).divide(BigDecimal.valueOf(100L), mathCtx), prodVO.asInt("DECVLR"));
				vlrUnit = vlrUnit.subtract(reducaoFOB, mathCtx);
				pui.setVlrUnit(BigDecimalUtil.getRounded(vlrUnit, prodVO.asInt("DECVLR")));
			}
		}
	}
	
	public AvaliadorFormula getAvaliador() {
		return avaliador;
	}
	
	public Collection getLiberacoesSolicitadas() {
		return liberacoesSolicitadas;
	}
	
	public Collection getMensagens() {
		return mensagens;
	}
	
	
	public CentralItemNotaInfo getProdInfo() {
	    final CentralItemNotaInfo info = new 	CentralItemNotaInfo();

		info.tipControleEstoque = this.prodVO.asString("TIPCONTEST");
		info.listaOpcoesControleEstoque = this.prodVO.asString("LISCONTEST");
		info.tipLancNota = StringUtils.getNullAsEmpty(this.prodVO.asString("TIPLANCNOTA"));

		if ("P".equals(info.tipControleEstoque)) {
			info.labelControleEstoque = "Parceiro";
		} else if ("L".equals(info.tipControleEstoque)) {
			info.labelControleEstoque = "Lote";
        } else if ("V".equals(info.tipControleEstoque)) {
            info.labelControleEstoque = "Data de Validade";
		} else if (info.tipControleEstoque != null && "I-S".indexOf(info.tipControleEstoque) > -1) {
			info.labelControleEstoque = this.prodVO.asString("TITCONTEST");
		}
		
		return info;
	}
	
	
	public void inicializaCamposSomenteLeitura(ComercialUtils.PrecoUnitarioInfo pui) throws Exception {
		if (this.prodVO == null) {
			throw new Exception("O produto deve ser informado.");
		}
		
		// A blank type becomes a space, which matches none of the lists below, so no field is
		// opened by it.
		String tipLancNotaProd = StringUtils.getEmptyAsNull(this.prodVO.asString("TIPLANCNOTA"));
		if (tipLancNotaProd == null) {
			tipLancNotaProd = " ";
		}
		pui.setQtdEntregueReadOnly(true);
		
		pui.setQtdNegReadOnly(
				("Q-A-V".indexOf(tipLancNotaProd) < 0) && 
				!ehCompra && 
				(!ehTransf || (ehTransf && !paramDigitarQtdXValorTranf)));
		
		pui.setVlrUnitReadOnly(
				("U-A".indexOf(tipLancNotaProd) < 0) && 
				!ehCompra && 
				!ehTransf && 
				!ehComplemento);
		
		pui.setVlrLiqReadOnly(!paramPodeAlterarVlrLiq);
		
		pui.setVlrTotReadOnly(
				("T-V".indexOf(tipLancNotaProd) < 0) && 
				!ehCompra && 
				(!ehTransf || (ehTransf && !paramDigitarQtdXValorTranf)));
		
		// Cupom fiscal with type T or V overrides the rules above: the unit price is open and the
		// total is locked.
		if (ehCupomFiscal && "T-V".indexOf(tipLancNotaProd) >= 0) {
			pui.setVlrUnitReadOnly(false);
			pui.setVlrTotReadOnly(true);
		}
		
		pui.setPercDescDigitadoReadOnly(true);
		pui.setVlrDescDigitadoReadOnly(true);
		
		pui.setPercDescReadOnly(!paramAceitaDescontoEmProduto);
		pui.setVlrDescReadOnly(!paramAceitaDescontoEmProduto);
		
		pui.setCodLocalOrigReadOnly(!(paramUtilizaLocal && this.prodVO.asBoolean("USALOCAL")));
		pui.setCodLocalDestReadOnly(pui.isCodLocalOrigReadOnly());
		
		String topCALCICMS = topVO.asString("CALCICMS");
		
		DynamicVO produtoVO = getProdutoPaiMP();
		// With kit conference on, quantity is locked and the item's own product drives the
		// IPI/ICMS checks. Otherwise the parent product does.
		if (produtoVO != null && paramConfKitInd) {
			kitPadrao = "D".equals(produtoVO.asString("TIPOKIT"));
			if (kitPadrao) {
				pui.setQtdConferidaReadOnly(true);
				pui.setCodProdReadOnly(true);
			}
			pui.setQtdNegReadOnly(true);
			produtoVO = null;
		}
		if (produtoVO == null) {
			produtoVO = this.prodVO;
		}
		
		if ("D".equals(topCALCICMS) || "B".equals(topCALCICMS)) {
			pui.setCodTribReadOnly(false);
		} else {
			pui.setCodTribReadOnly(true);
		}
		
		
		// A true value makes the fields read-only. CST/IPI is editable only on a purchase or sale
		// whose TOP CALCICMS is B or D.
		boolean isEditaCstIpi = ((!ehCompra && !ehVenda) || (!"B".equals(topCALCICMS) && !"D".equals(topCALCICMS)));
		
		pui.setCstIpiReadOnly(isEditaCstIpi);
		pui.setCodEnqIpiReadOnly(isEditaCstIpi);
		
		
		
		boolean ipiReadOnly = ipiReadOnly(produtoVO);
		pui.setBaseIPIReadOnly(ipiReadOnly);
		pui.setVlrIPIReadOnly(ipiReadOnly);

		// se o campo do produto na empresa for N deve inativar
		boolean icmsReadOnly =
				("A".equals(topCALCICMS) || "C".equals(topCALCICMS) || "G".equals(topCALCICMS) ||
						"N".equals(ComercialUtils.getInfoProdutoEmpresa(1, cabVO.asInt("CODEMP"),
								produtoVO.asBigDecimalOrZero("CODPROD"))));
		
		boolean controleReadOnly = true;
		if (paramUtilizaControle) {
			controleReadOnly = false;
			//inativar o campo controle se o tipo de controle for N
			if("N".equals(this.prodVO.asString("TIPCONTEST"))) {
				controleReadOnly = true;
			}
		}
		pui.setControleReadOnly(controleReadOnly);
		pui.setControleDestReadOnly(controleReadOnly);
		pui.setBaseIcmsReadOnly(icmsReadOnly);
		pui.setVlrIcmsReadOnly(icmsReadOnly);
		pui.setBaseSubSTITReadOnly(icmsReadOnly);
		pui.setVlrSubSTReadOnly(icmsReadOnly);
		pui.setBaseSTUfDestReadOnly(icmsReadOnly);
		pui.setVlrIcmsUFDestReadOnly(icmsReadOnly);
		pui.setBaseSTANTReadOnly(icmsReadOnly);
		pui.setAliqICMSReadOnly(icmsReadOnly);
		
		// Overrides any earlier opening of the unit price.
		if (usaTabelaPorFornecedorCR) {
			pui.setVlrUnitReadOnly(true);
		}
		
		// A logged-in contact locks price, discount, control and location fields. This runs after
		// the earlier rules, so it overrides them.
		boolean b2bMode = (AuthenticationInfo.getCurrent().getCodContato() != null);
		if (b2bMode) {
			pui.setControleReadOnly(true);
			pui.setControleDestReadOnly(true);
			pui.setPercDescReadOnly(true);
			pui.setVlrUnitReadOnly(true);
			pui.setVlrTotReadOnly(true);
			pui.setVlrLiqReadOnly(true);
			pui.setCodLocalOrigReadOnly(true);
			pui.setCodLocalDestReadOnly(true);
		}
		pui.setQtdPendenteReadOnly(true);
		
		// Substring test on the single-letter TIPMOV.
		if ("P-O-V-C-J-Q".indexOf(cabVO.asString("TIPMOV")) > -1) {
			pui.setQtdConferidaReadOnly(false);
			pui.setFaturarReadOnly(false);
		} else {
			pui.setQtdConferidaReadOnly(true);
			pui.setFaturarReadOnly(true);
		}
		
		// The reserve serial is locked unless all three hold. Otherwise its current state is kept.
		if (!NumeroSerieGlobalHelper.usaSerieGlobal()
				|| !NumeroSerieGlobalHelper.produtoUsaSerieGlobal(prodVO)
				|| !ComercialUtils.ehVenda(cabVO.asString("TIPMOV"))) {
			pui.setNrSerieReservaReadOnly(true);
		}
	}
}
