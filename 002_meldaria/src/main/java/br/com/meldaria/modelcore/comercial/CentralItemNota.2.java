package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class CentralItemNota
{

	/**
	 * Every field starts at zero, so an early return from calculaDesconto yields an all-zero
	 * result. calculaDesconto never sets curDescDistribuido.
	 */
	public static class CalculoDescontoInfo{
		public BigDecimal curDesc = BigDecimal.ZERO;
		public BigDecimal curDescDistribuido = BigDecimal.ZERO;
		public BigDecimal curDescMax = BigDecimal.ZERO;
		public BigDecimal curDif = BigDecimal.ZERO;
		public BigDecimal curTotTab = BigDecimal.ZERO;
	}
	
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
		public boolean carrinho = false;
		public boolean fMP = false;
		public boolean forcarCalcPreco = false;
		public String nrSerieReserva;
		public boolean zerarDesconto = false;
		public boolean ignorarValidacaoPrecoZero;
		public boolean buscarApenasPreco;
		public BigDecimal qtdDinamica;
		public BigDecimal qtdNeg;
		public Map<String,Object> camposDinamicos;
		public String tipoSeparacao;
                public BigDecimal vlrUnit;
	}

	/**
	 * Intermediate divisions keep 64 digits with HALF_UP. The results are rounded separately
	 * afterwards.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	private static final BigDecimal BIGD_100 = BigDecimalUtil.valueOf(100L);

	private FormulaInfo formulaInfo;
	private Boolean ehCFOForaEstado;

	private Collection liberacoesSolicitadas;
	private Collection mensagens;

	private DynamicVO cabVO;
	private DynamicVO parcVO;
	private DynamicVO prodVO;
	private DynamicVO topVO;
	private DynamicVO tpvVO;
	private EntityFacade dwfEntityFacade;

	private boolean calcPrecoICMS;
	private boolean ehCompra;
	private boolean ehCupomFiscal;
	private boolean paramArredondaVlrDesc;
	private boolean paramCalcPercDescSemImpostos;
	private boolean paramIcmsProdutoAcabadoMPs;
	private boolean paramTruncaVlrTotal;
	private boolean usaDescontoBonificacao;
	private int paramAliqDesc;
	private int paramDecVlrVolAlt;
	private int paramRecalculaPrecoAlteraTipNeg;
	private int paramValidaDescMaximo; // 0=Nao valida

	private CalculoPrecoDinamico calculoPrecoDinamico;
	
	private boolean paramUsaPercDescFobVenda;	
	
	private boolean disDesAutImpEmb;
	
	private boolean paramRemoveSTEmbutidoDesconto;
	
	/**
	 * Compares the item's table total with its net total (VLRTOT minus VLRDESC) and returns the
	 * discount given, the allowed maximum and the ICMS difference.
	 */
	public CalculoDescontoInfo calculaDesconto(DynamicVO itemNotaVO, boolean somarPrecoDigitado) throws Exception {
		BigDecimal curTotTab=BigDecimal.ZERO;
		CalculoDescontoInfo result = new CalculoDescontoInfo();
		
		// A zero parameter means the maximum discount is not validated, so every field of the
		// result stays zero.
		if (paramValidaDescMaximo == 0)
			return result;

		// Only movement types P, V or L go on; any other type returns the all-zero result.
		if ("P-V-L".indexOf(cabVO.asString("TIPMOV")) < 0)
			return result;

		posicionaProduto(itemNotaVO.asBigDecimal("CODPROD"));

		BigDecimal curTabela = BigDecimal.ZERO;
		boolean usaTabela = false;
		boolean temSTEmbutido = false;

		if (paramRemoveSTEmbutidoDesconto) {
			boolean retirarSTVenda = "S".equals(parcVO.asString("RETSTVENDA")) || "A".equals(parcVO.asString("RETSTVENDA"));
			temSTEmbutido = (ComercialUtils.ehVenda(cabVO.asString("TIPMOV")) && retirarSTVenda) || 
					(retirarSTVenda && ImpostosHelpper.temICMS(cabVO, itemNotaVO.asBigDecimal("CODPROD")));
		}

		if (itemNotaVO.asBigDecimal("NUTAB") != null) {
			// The table price is fetched again when there is no stored cost, when IPI is embedded
			// and positive, or when ST is embedded and positive. Otherwise VLRCUS is used as the
			// table price.
			if(itemNotaVO.asDouble("VLRCUS") == 0 || ((itemNotaVO.asDouble("VLRIPI") > 0) && ImpostosHelpper.temIpiEmbutido(topVO, cabVO, prodVO)) || 
					(paramRemoveSTEmbutidoDesconto && (itemNotaVO.asDouble("VLRSUBST") > 0) && temSTEmbutido)) {

				boolean paramConsIPISTEmbutido = MGECoreParameter.getParameterAsBoolean("mge.considera.tx.neg.quando.st.ipi.embutido");

				ParamsInicializacaoProduto params = new ParamsInicializacaoProduto();
				params.codProd = itemNotaVO.asBigDecimal("CODPROD");
				params.codVol = itemNotaVO.asString("CODVOL");
				params.codLocal = itemNotaVO.asBigDecimal("CODLOCALORIG");
				params.controle = itemNotaVO.asString("CONTROLE");
				params.nuNota = cabVO.asBigDecimal("NUNOTA");
				params.tipoSeparacao = itemNotaVO.asString("TIPOSEPARACAO");

				params.buscarApenasPreco = !paramConsIPISTEmbutido;

				if(CalculoPrecoDinamico.isCalcularPrecoDinamico(cabVO)){
					if(calculoPrecoDinamico == null){
						calculoPrecoDinamico = new CalculoPrecoDinamico();
					}
					ComercialUtils.PrecoUnitarioInfo pui =  inicializaProduto(params);
					CalculoPrecoDinamico.CalculoPrecoDinamicoParam param = new CalculoPrecoDinamico.CalculoPrecoDinamicoParam();
					param.setCabVO(cabVO);
					param.setCodProd(itemNotaVO.asBigDecimalOrZero("CODPROD"));
					// The dynamic price is asked for a quantity of one, so total and unit price
					// are equal. QTDNEG goes in only as the dynamic quantity, and the result is a
					// unit price.
					param.setQtdNeg(BigDecimal.ONE);
					param.setQtdDinamica(itemNotaVO.asBigDecimalOrZero("QTDNEG"));
					param.setVlrTot(pui.getVlrUnit());
					param.setVlrUnit(pui.getVlrUnit());
					param.setVlrUnitMoe(pui.getVlrUnitMoeda());
					param.setVlrTotMoe(pui.getVlrUnitMoeda());
					param.setSequencia(itemNotaVO.asBigDecimalOrZero("SEQUENCIA"));
					param.setControle(itemNotaVO.asString("CONTROLE"));
					param.setCodVol(itemNotaVO.asString("CODVOL"));
					param.setCodLocalOrig(itemNotaVO.asBigDecimalOrZero("CODLOCALORIG"));
					CalculoPrecoDinamico.CalculoPrecoDinamicoResult precoDinamico = calculoPrecoDinamico.calcularPreco(param);
					curTabela = precoDinamico.getPrecoDinamico();
				}else if(paramConsIPISTEmbutido){
					ComercialUtils.PrecoUnitarioInfo pui = inicializaProduto(params);
					curTabela = pui.getVlrUnit();
				} else {
					ComercialUtils.PrecoTabela precoTabela = ComercialUtils.obtemPreco(
							cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODPARC"), cabVO
							.asBigDecimal("CODVEND"), tpvVO.asBigDecimal("CODTIPVENDA"), prodVO
							.asBigDecimal("CODPROD"), itemNotaVO.asBigDecimal("CODLOCALORIG"), cabVO.asTimestamp("DTNEG"), itemNotaVO
							.asString("CONTROLE"), topVO.asString("TIPMOV"), cabVO.asString("CIF_FOB"));

					curTabela = precoTabela.getValorVenda();
				}

				// With a fetched table price, IPI and ST are later added only to the net total and
				// never to curTotTab.
				usaTabela = true;
			}
			else {
				curTabela = itemNotaVO.asBigDecimal("VLRCUS");
			}
		}
		else if (calcPrecoICMS || "S".equals(prodVO.asString("DIMENSOES"))) {
			curTabela = itemNotaVO.asBigDecimalOrZero("VLRCUS");
		}

		DynamicVO unAltVO = null;

		if (!prodVO.asString("CODVOL").equals(itemNotaVO.asString("CODVOL")))
		{
			unAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemNotaVO
				.asBigDecimal("CODPROD"), itemNotaVO.asString("CODVOL"), itemNotaVO
				.asString("CONTROLE"), false, cabVO.asString("TIPMOV"));
		}

		// A zero table price falls back to the item's own total, taken as an absolute value.
		if (curTabela.doubleValue() == 0.0)
		{
			curTotTab = itemNotaVO.asBigDecimalOrZero("VLRTOT").abs();
		}
		else if (unAltVO != null)
		{
			// Quantity and price are rounded to the alternate volume's decimals before
			// multiplying. MULTIPVLR applies only when it is not 1 and the price came from the
			// table or differs from VLRCUS at 4 decimals.
			curTotTab = getVlrTotal(BigDecimalUtil.getRounded(itemNotaVO.asBigDecimalOrZero("QTDNEG"), paramDecVlrVolAlt),BigDecimalUtil.getRounded(curTabela, paramDecVlrVolAlt));
			if (unAltVO.asDouble("MULTIPVLR") != 1 && (usaTabela || (BigDecimalUtil.getRounded(curTabela,4).doubleValue() != BigDecimalUtil.getRounded(itemNotaVO.asBigDecimalOrZero("VLRCUS"), 4).doubleValue()))){
				curTotTab = BigDecimalUtil.getRounded(curTotTab.multiply(unAltVO.asBigDecimal("MULTIPVLR")), paramDecVlrVolAlt);
			}
		}
		else
		{
			curTotTab = getVlrTotal(itemNotaVO.asBigDecimalOrZero("QTDNEG"),curTabela);
		}
				
		BigDecimal curTotUni = itemNotaVO.asBigDecimalOrZero("VLRTOT").subtract(itemNotaVO.asBigDecimalOrZero("VLRDESC"));

		if (itemNotaVO.asDouble("VLRIPI") > 0 && ImpostosHelpper.temIpiEmbutido(topVO, cabVO, prodVO))	{
			if (!usaTabela) {
				curTotTab = curTotTab.add(itemNotaVO.asBigDecimalOrZero("VLRIPI"));				
			}
			curTotUni = curTotUni.add(itemNotaVO.asBigDecimalOrZero("VLRIPI"));
		}

		if (paramRemoveSTEmbutidoDesconto && temSTEmbutido) {
			if (!usaTabela) {
				curTotTab = curTotTab.add(itemNotaVO.asBigDecimalOrZero("VLRSUBST"));
			}
			curTotUni = curTotUni.add(itemNotaVO.asBigDecimalOrZero("VLRSUBST"));
		}

        BigDecimal dobPerc = getMultDescMax(itemNotaVO);

		BigDecimal dobAliq = BigDecimal.ZERO;
		BigDecimal curDif;

		// The ICMS difference applies only when the company's ICMS class is not "C", paramAliqDesc
		// is nonzero and the CFOP is out of state.
		if (!"C".equals(ImpostosHelpper.getClassifICMSEmp(cabVO.asBigDecimal("CODEMP"), topVO, parcVO)) && paramAliqDesc != 0 && ehCFOForaEstado())
		{

			ImpostosHelpper.ContextoAliquotaICMS ctxAliq = new ImpostosHelpper.ContextoAliquotaICMS();

			ctxAliq.setCodProd(prodVO.asBigDecimal("CODPROD"));
			ctxAliq.setCodGrupoProd(prodVO.asBigDecimal("CODGRUPOPROD"));
			ctxAliq.setCodEmp(cabVO.asBigDecimal("CODEMP"));
			ctxAliq.setCodEmpNeg(cabVO.asBigDecimal("CODEMP"));
			ctxAliq.setCodContatoEntrega(cabVO.asBigDecimal("CODCONTATOENTREGA"));
			ctxAliq.setCodFinalidadeOperacao(itemNotaVO.asBigDecimal("NUFOP"));
			ctxAliq.setCodCidIniCTe(cabVO.asBigDecimal("CODCIDINICTE"));
			ctxAliq.setCodCidFimCTe(cabVO.asBigDecimal("CODCIDFIMCTE"));
			ctxAliq.setItemNotaVO(itemNotaVO);

			ImpostosHelpper ih = getImpostosHelpper();
			if (ih.abreAliquota(ctxAliq))
			{
				ImpostosHelpper.InfoAliquota infoAliq = ih.getInfoAliquota();
				dobAliq = infoAliq.aliquota;
			}

			// Example: curTotTab 100, DESCMAX 10, rate 12, ALIQICMS 7. The minimum is 100 × 0.9 ×
			// 0.88 = 79.2 and grosses up to 79.2 / 0.93 = 85.16. curDif = 100 − 85.16 − 10 = 4.84.
			// An ALIQICMS of 100 makes the divisor zero, and divide throws ArithmeticException.
			final BigDecimal curMinimoTabela = curTotTab
					.multiply(BigDecimal.ONE.subtract(tpvVO.asBigDecimalOrZero("DESCMAX").divide(BIGD_100, mathCtx)))
					.multiply(BigDecimal.ONE.subtract(dobAliq.divide(BIGD_100, mathCtx)));

			curDif = BigDecimalUtil.getRounded(curTotTab
					.subtract(curMinimoTabela.divide(BigDecimal.ONE.subtract(itemNotaVO.asBigDecimalOrZero("ALIQICMS").divide(BIGD_100, mathCtx)), mathCtx))
					.subtract(curTotTab.multiply(tpvVO.asBigDecimalOrZero("DESCMAX").divide(BIGD_100, mathCtx))), 2);
		}
		else
		{
			curDif = BigDecimal.ZERO;
		}

		// dobPerc is used as a direct multiplier and is not divided by 100 here.
		BigDecimal curDescMax = BigDecimalUtil.getRounded(curTotTab.multiply(dobPerc),2);

		// The nonzero QTDNEG check protects the division below. Example: max 10.00 over 3 units at
		// 2 decimals gives 3.33 per unit, so the max becomes 9.99.
		if (this.paramArredondaVlrDesc && itemNotaVO.asDouble("QTDNEG") != 0) 
		{
			boolean volumeIgual = prodVO.asString("CODVOL").equals(itemNotaVO.asString("CODVOL"));

			DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemNotaVO.asBigDecimal("CODPROD"), 
				itemNotaVO.asString("CODVOL"), 
				itemNotaVO.asString("CONTROLE"), 
				cabVO.asString("TIPMOV"));

			// The alternate volume's decimals are used only when the item's unit differs and an
			// alternate volume record exists.
			boolean volumeAlternativo = !volumeIgual && volAltVO != null;

			// arredonda o desconto maximo por unidade nas casas decimais do volume e volta ao total
			curDescMax = BigDecimalUtil.getRounded(BigDecimalUtil.getRounded(
                curDescMax.divide(itemNotaVO.asBigDecimal("QTDNEG"),mathCtx),
				getCasasDecimais(volumeAlternativo)).multiply(itemNotaVO.asBigDecimal("QTDNEG")), 2);
		}
		
		// This is negative when the item is priced above the table.
		BigDecimal curDesc = BigDecimalUtil.getRounded(curTotTab.subtract(curTotUni),2);
		
		// A bonus discount is not counted as discount given.
		if (usaDescontoBonificacao && itemNotaVO.asDouble("VLRDESCBONIF") > 0) {
			
			curDesc = BigDecimalUtil.getRounded(curTotTab.subtract(curTotUni).subtract(itemNotaVO.asBigDecimal("VLRDESCBONIF")),2);
			
		}

		// This runs after curDesc and curDescMax, so those stay based on the table total.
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
	 * Multiplies at full precision and then applies one 2-decimal step. A fiscal coupon with
	 * truncation on turns 4.005 into 4.00.
	 */
	private BigDecimal getVlrTotal(BigDecimal qtd,BigDecimal vlrUnit) {
		BigDecimal result = qtd.multiply(vlrUnit, mathCtx);
		
		if (ehCupomFiscal && paramTruncaVlrTotal) {
			result = BigDecimalUtil.truncateMGE(result, 2);
		} else {
			result = BigDecimalUtil.getRounded(result, 2);
		}
		
		return result;
	}
	
	public CalculoDescontoInfo calculaDescontoProdutos(boolean validar, boolean somarPrecoDigitado) throws Exception {
		StringBuffer sql = new StringBuffer();

		// Lines with sequence 0 or less are excluded, as are uses S and D. Use M is excluded too
		// when the parameter is set and the note is not a purchase. Services are handled by
		// calculaDescontoServicos.
		sql.append("this.NUNOTA = ? AND this.SEQUENCIA > 0 AND this.USOPROD NOT IN ('S','D'");

		if (this.paramIcmsProdutoAcabadoMPs && !ehCompra) {
			sql.append(",'M'");
		}

		sql.append(")");

		FinderWrapper finderItens = new FinderWrapper("ItemNota", sql.toString(), new Object[] {cabVO.asBigDecimal("NUNOTA")});
		EntityFacade dwfFacade = dwfEntityFacade;

		return calculaDescontoItensNota(dwfFacade.findByDynamicFinderAsVO(finderItens),validar,somarPrecoDigitado);
	}

	public CalculoDescontoInfo calculaDescontoServicos(boolean validar, boolean somarPrecoDigitado) throws Exception {
		FinderWrapper finderItens = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0 AND this.USOPROD = 'S'", new Object[] {cabVO.asBigDecimal("NUNOTA")});
		return calculaDescontoItensNota(dwfEntityFacade.findByDynamicFinderAsVO(finderItens),validar,somarPrecoDigitado);
	}


	public void changeVlrIPI(DynamicVO itemVO, BigDecimal newVlrIPI) throws Exception {
		BigDecimal oldVlrIPI = itemVO.asBigDecimalOrZero("VLRIPI");
		newVlrIPI = BigDecimalUtil.getValueOrZero(newVlrIPI);

		// Values are compared as doubles, so 1.0 and 1.00 count as equal and trigger nothing.
		if (oldVlrIPI.doubleValue() != newVlrIPI.doubleValue()) {

			itemVO.setProperty("VLRIPI",newVlrIPI);
			
			limpaICMS(itemVO);

			// A positive VLRTOTLIQREF holds a desired net value, so the discount is then left
			// untouched.
			boolean notHaveDesiredValue = itemVO.asBigDecimalOrZero("VLRTOTLIQREF").doubleValue() <= 0;			
			if (!paramCalcPercDescSemImpostos && notHaveDesiredValue && (!this.disDesAutImpEmb)) {
				recalculaValorDesconto(itemVO);
			}
		}
	}

	public void changeVlrSubST(DynamicVO itemVO, BigDecimal newVlrSubST) throws Exception {
		BigDecimal oldVlrSubST = itemVO.asBigDecimalOrZero("VLRSUBST");
		newVlrSubST = BigDecimalUtil.getValueOrZero(newVlrSubST);

		if (oldVlrSubST.doubleValue() != newVlrSubST.doubleValue()) {

			itemVO.setProperty("VLRSUBST",newVlrSubST);

			// When the operation type does not add ST to the total (SOMASUBST N), the discount is
			// not recalculated.
			if (!paramCalcPercDescSemImpostos && !"N".equals(topVO.asString("SOMASUBST")) && (!this.disDesAutImpEmb)) {
				recalculaValorDesconto(itemVO);
			}
		}
	}

	public void distribuirDescontoAteMax(boolean promocao) throws Exception {
		Collection<?> itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

		// Parameter value 2 disables distribution entirely.
		if (itens.isEmpty() || paramRecalculaPrecoAlteraTipNeg == 2)
			return;

		for (Iterator<?> ite = itens.iterator(); ite.hasNext();) {

			PersistentLocalEntity itemEntity = (PersistentLocalEntity) ite.next();
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
			DynamicVO produtoVO = itemVO.asDymamicVO("Produto");

			// Se PERCDESC+percdesccab for maior que o desconto maximo do
			// produto
			if ((!promocao || (promocao && "S".equals(produtoVO.asString("PROMOCAO")))) && ((itemVO.asDouble("PERCDESC") + cabVO.asDouble("PERCDESC")) > produtoVO.asDouble("DESCMAX")))

				itemVO.setProperty("PERCDESC",produtoVO.asBigDecimal("DESCMAX"));
			else {
				// Outside promotion mode, promotional products are skipped without recalculation
				// or saving.
				if (!promocao && "S".equals(produtoVO.asString("PROMOCAO")))
					continue;

                itemVO.setProperty("PERCDESC",itemVO.asBigDecimal("PERCDESC").add(cabVO.asBigDecimal("PERCDESC")));
			}

			// In promotion mode the summed percentage is capped at 100.
			if (promocao && itemVO.asDouble("PERCDESC") > 100) {
				itemVO.setProperty("PERCDESC",BIGD_100);
			}

			// The discount is recalculated before taxes are cleared and ICMS is zeroed, and only
			// then is the VO written back. ICMS is recalculated once for the whole note after the
			// loop.
			recalculaValorDesconto(itemVO);
			limpaImpostos(itemVO);
			getImpostosHelpper().zerarICMS(itemVO);
			itemEntity.setValueObject((EntityVO) itemVO);
		}

		getImpostosHelpper().calculaICMS(true);
	}
	
    private void aplicarReducaoPrecoFOB(ComercialUtils.PrecoUnitarioInfo pui) throws Exception{
    	// A null header counts as not a sale.
    	boolean ehVenda = cabVO != null ? ComercialUtils.ehVenda(cabVO.asString("TIPMOV")) : false;
    	if (this.paramUsaPercDescFobVenda && ehVenda) {
    		BigDecimal percDescFob = cabVO.asBigDecimalOrZero("PERCDESCFOB");
    		BigDecimal vlrUnit = BigDecimalUtil.getValueOrZero(pui.getVlrUnit());
    		if (percDescFob.doubleValue() > 0 && vlrUnit.doubleValue() != 0) {
    			// Example: unit 10.00, PERCDESCFOB 5, DECVLR 2 gives a reduction of 0.50 and a new
    			// unit price of 9.50.
    			BigDecimal reducaoFOB = BigDecimalUtil.getRounded(vlrUnit.multiply(percDescFob).divide(BigDecimal.valueOf(100), mathCtx),prodVO.asInt("DECVLR"));
    			vlrUnit = vlrUnit.subtract(reducaoFOB, mathCtx);
    			pui.setVlrUnit(BigDecimalUtil.getRounded(vlrUnit,prodVO.asInt("DECVLR")));
    		}
    	}
    }
    
    public AvaliadorFormula getAvaliador() {
		return formulaInfo.avaliador;
	}

	public Collection getLiberacoesSolicitadas()
	{
		return liberacoesSolicitadas;
	}

	public Collection getMensagens()
	{
		return mensagens;
	}
}
