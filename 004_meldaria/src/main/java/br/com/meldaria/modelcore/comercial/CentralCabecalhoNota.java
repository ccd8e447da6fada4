package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.ContaCorrenteFlexHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Pattern;

public class CentralCabecalhoNota {

	private static final int RATEADO = 1;
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	private static final BigDecimal BIGD_100 = BigDecimalUtil.valueOf(100L);
	private static final int SEMPRE = 1;
	
	private Collection liberacoesSolicitadas;
	private Collection mensagens;
	private DynamicVO cabVO;
	private PersistentLocalEntity cabEntity;
	private DynamicVO parcVO;
	private DynamicVO topVO;
	private DynamicVO tpvVO;
	
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private ImpostosHelpper impostosHelpper;
	private boolean ehVenda;

	private boolean paramAceitaDescontoEmProduto;
	private boolean paramAceitarDescontoNotaTroca;
	private boolean paramArredondaDesconto2CasasDecimais;
	private boolean paramDistDescNFE;
	private boolean paramDistribuiDescontoConfNota;
	private boolean paramDistribuiJuros;
	private boolean paramDistribuiPercDescontoMax;
	private boolean paramDistribuiPercDescontoMaxPromo;
	private boolean paramEditMPSomaApenasKit;
	private boolean paramUsaDescontoBonificacao;
	private boolean paramUsaLiberacaoLimites;
	private boolean usaDescontoBonificacao;
	private int paramAliqDesc;
	private int paramNatDespISSRetido;
	private int paramNatRecISSRetido;
	private int paramNatDevolucao;
	private int paramRecalculaPrecoAlteraTipNeg;
	private int paramValidaDescMaximo;
	private int paramCodTopPreVenda;
	private boolean paramValidaDescontoMaximoTipoNegociacao;
	private boolean ignorarKit;
	private boolean paramAceitarRateioUnico;
	private boolean paramRateioPorVeiculo;
	private boolean paramManterJurosNota;
	private boolean paramDistribuirDescontoAutomaticoSemImpostos;
	private boolean paramDistribuirDescontoAutomaticoComImpostosEmbutidos;
	private boolean paramBaseIPISemDescontoSaidas;
	private boolean paramBaseIPISemDescontoEntradas;
	private boolean paramDistribuirDescontoMaxProdSemMax;
	private boolean paramNaoValidarDescMaxDistJd;
	private boolean paramInibirEventosSubtracaoStIpi;
	private boolean paramDistribuirDescontoEmbutidoDescontoItem;
	private boolean paramPropDescDesoImp;

	
	
	public CentralCabecalhoNota() throws Exception {	
		mensagens = new ArrayList();
		liberacoesSolicitadas = new ArrayList();

		inicializaParametros();
	}

	public void alteraTipoNegociacao(DynamicVO newCabVO, DynamicVO oldCabVO, boolean inserindo) throws Exception {
		alteraTipoNegociacao(newCabVO, oldCabVO, inserindo, false);
	}
	
	public void alteraTipoNegociacao(DynamicVO newCabVO, DynamicVO oldCabVO, boolean inserindo, boolean isSimulacao) throws Exception {
		BigDecimal newCodTipVenda = newCabVO.asBigDecimal("CODTIPVENDA");
		BigDecimal oldCodTipVenda = oldCabVO == null ? null : oldCabVO.asBigDecimal("CODTIPVENDA");

		if (newCodTipVenda == null) return;			

		DynamicVO newTipNegVO = newCabVO.asDymamicVO("TipoNegociacao");
		DynamicVO oldTipNegVO = oldCabVO == null ? null : oldCabVO.asDymamicVO("TipoNegociacao");
		
		// Stored before the check on the new type below, so later steps in the same session see
		// the previous negotiation type even when this method returns early.
		JapeSession.putProperty("CabecalhoNota.old.tipneg", oldTipNegVO);

		// A parameter value of 1, a simulation, or a rate on either the old or the new code forces
		// the recalculation.
		boolean recalcular = (paramRecalculaPrecoAlteraTipNeg == RATEADO)
								|| isSimulacao
								|| ComercialUtils.temTaxa(newCodTipVenda)
								|| ComercialUtils.temTaxa(oldCodTipVenda);

		// The payment term is validated only for confirmed ("L") notes, and on update only once
		// the session flag says financial entries exist.
		if (("L".equals(newCabVO.asString("STATUSNOTA")) && (inserindo || JapeSession.getPropertyAsBoolean("financeiros.ja.foram.criados", false)))) {
			boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", Boolean.FALSE);
			ComercialUtils.validarPrazo(newCabVO, ehNotaComplemento, liberacoesSolicitadas, mensagens, AuthenticationInfo.getCurrent().getUserID());
		}
		
		BigDecimal taxaJuro = JapeSession.getPropertyAsBigDecimal("Taxa.juro.varios.tipos.negociacao");
		if (newTipNegVO == null) return;

		// A nonzero session rate takes precedence over the type's own TAXAJURO. For example,
		// session 2.5 and TAXAJURO 1.0 give 2.5, while a session value of 0 or none gives 1.0.
		taxaJuro = (BigDecimalUtil.getValueOrZero(taxaJuro).doubleValue() != 0) ? taxaJuro : newTipNegVO.asBigDecimalOrZero("TAXAJURO");
		// The rate becomes the header discount only for TIPJURO "O" with TIPTAXA "E" and a nonzero
		// rate, and only when product discounts are not accepted. This also runs on insert.
		if ("O".equals(newTipNegVO.asString("TIPJURO")) && taxaJuro.doubleValue() != 0 && "E".equals(newTipNegVO.asString("TIPTAXA")) && !paramAceitaDescontoEmProduto) {
			newCabVO.setProperty("PERCDESC", taxaJuro);
		}

		if (!inserindo) {							
			int tipTabPreco = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue();
			// Each of these flags is true when either the new or the old type matches, so
			// switching away from such a type also triggers the unit price reset.
			boolean ehTipTaxaDesconto = "E".equals(StringUtils.getNullAsEmpty(newTipNegVO.asString("TIPTAXA"))) || 
										(oldTipNegVO != null && "E".equals(StringUtils.getNullAsEmpty(oldTipNegVO.asString("TIPTAXA"))));
			boolean ehTipTaxaJuroTaxaUnica = "U".equals(StringUtils.getNullAsEmpty(newTipNegVO.asString("TIPTAXA"))) || 
					(oldTipNegVO != null && "U".equals(StringUtils.getNullAsEmpty(oldTipNegVO.asString("TIPTAXA"))));
			
			boolean ehTipJuroIncluirPrecoProduto = "I".equals(StringUtils.getNullAsEmpty(newTipNegVO.asString("TIPJURO"))) || 
										(oldTipNegVO != null && "I".equals(StringUtils.getNullAsEmpty(oldTipNegVO.asString("TIPJURO"))));
			
			boolean ehTipJuroDestacarNotaFiscal = "O".equals(StringUtils.getNullAsEmpty(newTipNegVO.asString("TIPJURO"))) ||
											(oldTipNegVO != null && "O".equals(StringUtils.getNullAsEmpty(oldTipNegVO.asString("TIPJURO"))));
			
			// Price table types 5 and 7 always reset unit prices, whatever the rate or the
			// simulation flag.
			boolean reinicializarPeloTipTabPreco = tipTabPreco == 5 || tipTabPreco == 7;
			boolean ehSelecaoSimulacaoPgtoPDVWeb = JapeSession.getPropertyAsBoolean("recalculo.itens.simulacao.pgto", false);

			if (reinicializarPeloTipTabPreco) {
				ComercialUtils.renicializaVlrUnit(newCabVO);
			} else if ((ehTipTaxaDesconto || (ehTipTaxaJuroTaxaUnica && ehTipJuroIncluirPrecoProduto)) && (recalcular || taxaJuro.doubleValue() != 0 || 
					ComercialUtils.temTaxa(newCodTipVenda) || ComercialUtils.temTaxa(oldCodTipVenda)) && !ehSelecaoSimulacaoPgtoPDVWeb) {
			
				ComercialUtils.renicializaVlrUnit(newCabVO);
			}

			ImpostosHelpper.ParamTotalizarNota paramTotalizarNota = new ImpostosHelpper.ParamTotalizarNota(newCabVO.asBigDecimal("NUNOTA"));
			paramTotalizarNota.setRefazerBaseJuro(true);
			
			// The previous rate is passed only when the old type was "O"/"U" with a positive rate;
			// otherwise none is set.
			if (oldTipNegVO != null && "O".equals(oldTipNegVO.asString("TIPJURO")) && oldTipNegVO.asDouble("TAXAJURO") > 0 && "U".equals(oldTipNegVO.asString("TIPTAXA"))) {				
				paramTotalizarNota.setTaxaJurosAnterior(oldTipNegVO.asDouble("TAXAJURO"));
			}
			
			ImpostosHelpper ih = new ImpostosHelpper();
   			ih.carregarNota(cabVO);
   			ih.totalizarNota(paramTotalizarNota);
		}
	}
	
	public void calculaDescontoAcrescimoFlex(DynamicVO newCabVO) throws Exception{
		// TIPMOV is found by substring in "P-V-D", so P, V and D count as sales. Other types leave
		// the items untouched.
		boolean ehVenda = "P-V-D".indexOf(newCabVO.asString("TIPMOV")) > -1;
		boolean alterandoTipNegDeDevolucao = (cabVO.containsProperty("#ALTERANDO#CODTIPVENDA#DEVOLUCAO#") && (Boolean)cabVO.getProperty("#ALTERANDO#CODTIPVENDA#DEVOLUCAO#"));
		
		if (!ehVenda) {
			return;
		}
		
		FinderWrapper finder = new FinderWrapper("ItemNota", 
				" this.NUNOTA = ? AND EXISTS(SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = this.CODPROD AND PRO.FLEX IS NOT NULL AND PRO.FLEX = 'S')", 
				newCabVO.asBigDecimal("NUNOTA"));
		
		Collection<PersistentLocalEntity> itensNota = dwfEntityFacade.findByDynamicFinder(finder);

		ContaCorrenteFlexHelper ccFlexHelp = new ContaCorrenteFlexHelper();
		ccFlexHelp.setCabecalhoNota(newCabVO);
		boolean isNotaConfirmada = "L".equals(newCabVO.asString("STATUSNOTA"));
		
		for (PersistentLocalEntity item : itensNota) {
			DynamicVO itemVO = (DynamicVO) item.getValueObject();
			ccFlexHelp.setCodProduto(itemVO.asBigDecimal("CODPROD"));
			
			ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(itemVO.asBigDecimal("CODPROD"));
			pui.setVlrCus(itemVO.asBigDecimal("VLRCUS"));
			pui.setVlrUnit(itemVO.asBigDecimal("VLRUNIT"));
			pui.setNuTab(itemVO.asBigDecimal("NUTAB"));
			// The discount starts at zero and is replaced only by a promotional discount that has
			// a promotion, a nonzero percentage and a price table.
			pui.setPercDesc(BigDecimal.ZERO);
			pui.setControle(itemVO.asString("CONTROLE"));
			pui.setCodLocalOrig(itemVO.asBigDecimal("CODLOCALORIG"));
			
			boolean temDescontoPromocional = itemVO.asBigDecimal("NUPROMOCAO") != null && itemVO.asDouble("PERCDESCTGFDES") != 0 && itemVO.asBigDecimal("NUTAB") != null;
			if (temDescontoPromocional) {
				pui.setPercDesc(itemVO.asBigDecimalOrZero("PERCDESCTGFDES"));
			}
			
			ccFlexHelp.setPrecoUnitarioInfo(pui);
			
			// When switching the negotiation type of a return, items without a price table keep
			// their stored nonzero PRECOBASE instead of recalculating it.
			if (alterandoTipNegDeDevolucao && (itemVO.asBigDecimal("NUTAB") == null) && itemVO.asBigDecimalOrZero("PRECOBASE").compareTo(BigDecimal.ZERO) != 0) {
				pui.setPrecoBase(itemVO.asBigDecimal("PRECOBASE"));
			} else {
				ccFlexHelp.calculaPrecoBaseFlex();
			}
			
			// A null result keeps the stored PRECOBASE.
			if (pui.getPrecoBase() != null) {
				itemVO.setProperty("PRECOBASE", pui.getPrecoBase());
			}
			
            double vlrAcresDescAnt = 0.0f;
            
            // The previous increment or discount is passed only for confirmed notes, negative
            // values or dynamic flex; otherwise the calculation starts from zero.
            if (isNotaConfirmada || itemVO.asDouble("VLRACRESCDESC") < 0.0D || CalculoFlexDinamico.isCalcularFlexDinamico()) {
                vlrAcresDescAnt = itemVO.asDouble("VLRACRESCDESC");
            }
			
			ccFlexHelp.calculaVlrAcresDesconto(itemVO, vlrAcresDescAnt);
			// The changed value object is written back to the entity.
			item.setValueObject((EntityVO) itemVO);
		}
	} 
	
	private static Integer maxAutoRetry = new Integer(System.getProperty("skw.cancel.nota.auto.retry.max", "3"));

	private static Long autoRetryWait = new Long(System.getProperty("skw.cancel.nota.auto.retry.wait", "1000"));

	private static Pattern autoRetryWhenPattern = null;
	static {
		// The default matches any message containing "deadlock", in any case and across lines. A
		// non-numeric max or wait property makes class initialization fail.
		String autoRetryRegex = System.getProperty("skw.cancelar.nota.auto.retry.error.regex", ".*deadlock.*"); // $NON-NLS-1$
		autoRetryWhenPattern = Pattern.compile(autoRetryRegex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
	}
}
