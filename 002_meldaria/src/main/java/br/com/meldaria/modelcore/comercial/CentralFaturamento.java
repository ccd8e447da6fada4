package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.FinderException;

public class CentralFaturamento {

	/**
	 * Tracks, per origin item, the origin quantity against the quantity already invoiced. Both
	 * start at zero.
	 */
	public static class ResumoItemFaturado {
		private BigDecimal qtdNotaOrigem = BigDecimal.ZERO;
		private BigDecimal qtdFaturada = BigDecimal.ZERO;

		public boolean podeTentarFaturar() {
			// Compares as double, so two quantities that differ only beyond double precision count
			// as equal. It returns true only while the origin quantity strictly exceeds what was
			// invoiced. With both at their initial zero it is false.
			return qtdNotaOrigem.doubleValue() > qtdFaturada.doubleValue();
		}

		public void addQtdFaturada(BigDecimal qtd) {
			// Sums with mathCtx (64 digits, HALF_UP), so quantities up to 64 significant digits
			// add without rounding.
			this.qtdFaturada = this.qtdFaturada.add(qtd, mathCtx);
		}
	}
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	private static final String[] CAMPOS_TOTAL_ITEM = { "VLRDESC", "BASEIPI", "VLRIPI", "BASEICMS", "VLRICMS",
			"BASESUBSTIT", "BASESUBSTSEMRED", "VLRSUBST", "VLRDESCBONIF", "VLRREPRED", "VLRACRESCDESC", "VLRRETENCAO",
			"BASEISS", "VLRISS", "VLRICMSANT", "BASESUBSTITANT", "VLRSUBSTANT", "BASESTFCPINTANT", "VLRSTFCPINTANT" };
	private static final Map<String, String> tipMovDestinoPorTipMovOrigem;
	private static final int LIMITE_ITENS_ARM = 80;
	private static final Map faturamentosEmAndamento = new HashMap<>();
	private static final String FORCAR_COPIA_DE_LIGACOES_TGFCAB = "forcar.copia.de.ligacoes.tgfcab";
	private static final String RECALCULAR = "R";
	private static final String MANTER = "M";
	private static final String PERGUNTAR = "P";
	private static final String STP_LIGA_FATURARESTWMS = "STP_LIGA_FATURARESTWMS";
	private static final String STP_DESLIGA_FATURARESTWMS = "STP_DESLIGA_FATURARESTWMS";
	private static final Map<String, String> tipMov;
	private static final String ATUALIZAR_SE_NAO_INFORMADO = "1";

	private BigDecimal codTpv;
	private BigDecimal seq;
	private Collection<ImpressaoSolicitada> impressoesSolicitadas;
	private Collection<LiberacaoSolicitada> liberacoesSolicitadas;
	private Collection<String> mensagens;
	private Collection<String> msgItensAtualizadosFaltaEstoque;
	private Collection<BigDecimal> notasFaturadas;
	private Collection<BigDecimal> notasImpressaoOpcional;
	private Collection<String> produtosContagem;
	private Collection<String> servicosContagem;
	private ConfiguracaoFaturamento cfg;
	private DynamicVO contatoFaturamentoParceiroVO;
	private DynamicVO parceiroFaturamentoVO;
	private DynamicVO cabFaturamentoParceiroVO;
	private DynamicVO cabOrigemVO;
	private DynamicVO topFaturaVO;
	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbcWrapper;

	private List<BigDecimal> paramTopsPedidoParcMatriz;
	private Map<BigDecimal, BigDecimal> cenCusVendPorCodParc;
	private Map<BigDecimal, BigDecimal> naturezaPPGPorCodTipVenda;
	private Map<BigDecimal, Boolean> temRestricaoPorTop;
	private Map<BigDecimal, Boolean> temRestricaoProdutoPorTop;
	private Map<BigDecimal, BigDecimal> topConsignacaoPorEmpresa;
	private Map<BigDecimal, DynamicVO> topsPorCodTipOper;
	private Map<BigDecimal, DynamicVO> tpvsPorCodTipVenda;
	private Map<BigDecimal, BigDecimal> notasPorParceiro;

	private String paramCodVolProibido;
	private String paramTopsConsignacaoCompra;
	private String paramTopsConsignacaoVenda;
	private String reservaAnterior;
	private String statusNota;
	private String paramTipMovCalculaTaxaBoleto;
	private boolean agrupaTipNegoc;
	private boolean faturaPeloEstWMS;
	private boolean paramAceitaProdRepetido;
	private boolean paramAgruparControle;
	private boolean paramAgruparFatCompra;
	private boolean paramAgruparProdComum;
	private boolean paramAgruparSempre;
	private boolean paramAprovarCupomFat;
	private boolean paramImpCupomConf;
	private boolean paramArredondaPercDesc;
	private boolean paramBloqMatriz;
	private boolean paramCACAgrupaTipNegoc;
	private boolean paramCAFAgrupaTipNegoc;
	private boolean paramContratoSoftware;
	private boolean paramCopiaRatCen;
	private boolean paramDescIndenizacao;
	private boolean paramDevQTipVenda;
	private boolean paramDtValRecalcPreco;
	private boolean paramEditMPSomaApenasKit;
	private boolean paramConfKitInd;
	private boolean paramEditMPSomaExt;
	private boolean paramEstoqueMenosReserva;
	private boolean paramExigeConfCpa;
	private boolean paramExigeConfTra;
	private boolean paramExigeConfVda;
	private boolean paramExigeConfVendaAntesFat;
	private boolean paramFatEstPendConf;
	private boolean paramFatEstPendDir;
	private boolean paramGerarPdCortes;
	private boolean paramImpFiscalTrunca;
	private boolean paramOrdenaProdDescTotal;
	private boolean paramPreservaQtdVol;
	private boolean paramSomaPesoMetroCubico;
	private boolean paramQuebraTecAnual;
	private boolean paramSTEmbut;
	private boolean paramTaxaBolTpv;
	private boolean paramTaxaNaNota;
	private boolean paramTemExtensaoGarantia;
	private boolean paramUsaLibLim;
	private boolean paramUtilizaLocal;
	private boolean paramValidarCortadas;
	private boolean paramZeraQtdConf;
	private boolean paramZeraQtdConfDev;
	private boolean paramRecalcCodTribTopCalcDigita;
	private boolean paramDevolverCompraCompleta;
	private boolean paramHabilitaTipAltDtVenc;
	private boolean producaoOtica;
	private boolean recalculaFin;
	private boolean recalculaDtVenc;
	private boolean temItensAProcessar;
	private boolean transfVendaCompra;
	private boolean validouDtFaturamento;
	private boolean paramCalcularImpostosViaProcedure;
	private double paramPercAjusteVendaIntercompany;
	private double paramVlrCalcIRRF;
	private double totalDescIndenizacao;
	private int paramCodTipoTituloCompCpa;
	private int paramCodTipoTituloCompVda;
	private int paramDecVlrVolAlt;
	private int paramNatDevolucao;
	private int paramOrdemItens;
	private int paramQtdeItensNotaCompra;
	private int paramTopBrinde;
	private int paramTopBrindeNF;
	private int paramTopFaturaTabaco;
	private int paramTopFechaLote;
	private int paramTopRemConfLocal;
	private int paramTopTransfICMS;
	private int paramDecimaisCusto;
	private int paramDecParaDesimbutImp;
	private Timestamp ultimaDtValidade;
	private BigDecimal paramCodLocalFatFIFO;
	private BigDecimal paramQtdDiasValidadeLaudoPai;
	private boolean paramUtilizaStatusLote;
	private boolean paramVlrTotalEhPrioridade;
	private boolean paramUsaDescontoEspecialParceiro;
	private boolean paramInibeValidacaoMP;
	private boolean paramIgnorarValidacaoEstoqueLoteAutomatico;
	private BigDecimal paramCodLocalCuringa;
	private BigDecimal vlrOutrosDescontosParceiro;
	private String serieEspecifica;
	private Map<String, Object> valoresMandatoriosFaturamento;
	private Map<BigDecimal, BigDecimal> mapLocaisComEstoque;
	private Map<String, ResumoItemFaturado> resumoOrigemRemessa;
	private Map<BigDecimal, Collection<BigDecimal>> itensExcluidosFaturamento;
	private Map<BigDecimal, Collection<ConferenciaHelper.LoteConferencia>> lotesConferencia;
	private int qtdItensIgnoradosFaltaEstoque;
	private int qtdItensParciaisFaltaEstoque;

	private Set<BigDecimal> cabComVlrDestaqueDeCupom;

	private boolean paramSeparacaoPorAreaConferencia;
	private boolean faturarPelaConferencia;
	private boolean paramUtilSmartCard;
	private CalculoPrecoDinamico calculoPrecoDinamico;
	private boolean paramFaturamentoPorContato;
	private boolean paramFaturamentoPorEnderecoEntrega;
	private boolean paramAtualFinalidadeOperacao;
	private boolean paramCortarItensNaoSeleconados;

	/**
	 * Sequence counters start at 1, so the first generated record in each group gets sequence 1.
	 */
	private int sequenciaMot = 1;
	private int sequenciaST = 1;
	private int sequenciaUM = 1;
	private int sequenciaDA = 1;
	private int sequenciaNT = 1;
	private int sequenciaVP = 1;
	private int sequenciaCM = 1;
	private int sequenciaCEN = 1;

	private boolean paramStIpiEmbutidoComoDescontoItem;
	private boolean paramTransfDescDest;
	private boolean paramForcaGerFinApenasNotaGNRE;
	private int maxItensNotaVenda;
	private boolean paramPermiteDevolProdSemEstoque;
	private boolean paramCalculaQtdeMinimaLoteFaturamento;
	private BigDecimal ordemCargaFat;
	private boolean separacaoPorCriterioItens;
	private boolean paramForcarBaseVlrISSNuloFaturQuandoZerado;
	private boolean paramValidarCasasDecimaisFaturamentoNota;
	private boolean paramBloqAgrupamentoKitDistintoFaturamento;
	private boolean paramMantemFinanceiroSeparacaoProdutoServico;
	private boolean paramValidaSaldoFlexTardioFaturamento;
	private String paramMascarapercdesc;
	private boolean paramGeraPercALIQIPI;

	static {
		// Destination TIPMOV for each origin TIPMOV, e.g. "P" gives "V" and "D" gives "V". "3"
		// through "6" map to themselves, so invoicing those keeps the movement type.
		tipMovDestinoPorTipMovOrigem = new HashMap<>();
		tipMovDestinoPorTipMovOrigem.put("P", "V");
		tipMovDestinoPorTipMovOrigem.put("V", "D");
		tipMovDestinoPorTipMovOrigem.put("O", "C");
		tipMovDestinoPorTipMovOrigem.put("C", "E");
		tipMovDestinoPorTipMovOrigem.put("D", "V");
		tipMovDestinoPorTipMovOrigem.put("E", "C");
		tipMovDestinoPorTipMovOrigem.put("8", "N");
		tipMovDestinoPorTipMovOrigem.put("N", "1");
		tipMovDestinoPorTipMovOrigem.put("1", "2");
		tipMovDestinoPorTipMovOrigem.put("2", "3");
		tipMovDestinoPorTipMovOrigem.put("3", "3");
		tipMovDestinoPorTipMovOrigem.put("4", "4");
		tipMovDestinoPorTipMovOrigem.put("5", "5");
		tipMovDestinoPorTipMovOrigem.put("6", "6");
		tipMovDestinoPorTipMovOrigem.put("J", "Q");
		tipMovDestinoPorTipMovOrigem.put("Q", "L");
		tipMovDestinoPorTipMovOrigem.put("K", "T");
		tipMovDestinoPorTipMovOrigem.put("T", "M");
		// Names return movement kinds by their TIPMOV code: "D" for sales returns and "E" for
		// purchase returns.
		tipMov = new HashMap<>();
		tipMov.put("DEVOLUCAO_VENDA", "D");
		tipMov.put("DEVOLUCAO_COMPRA", "E");
	}

	public CentralFaturamento() throws Exception {
		this(null);
	}

	/**
	 * Passing another instance reuses its configuration. Passing null builds a fresh one.
	 */
	public CentralFaturamento(CentralFaturamento cfCache) throws Exception {
		dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		producaoOtica = false;

		servicosContagem = new HashSet<>();
		produtosContagem = new HashSet<>();
		// Insertion-ordered and duplicate-free, so each invoiced note appears once, in the order
		// produced.
		notasFaturadas = new LinkedHashSet<>();
		notasImpressaoOpcional = new ArrayList<>();
		mensagens = new ArrayList<>();
		msgItensAtualizadosFaltaEstoque = new ArrayList<>();
		liberacoesSolicitadas = new ArrayList<>();
		impressoesSolicitadas = new ArrayList<>();
		topsPorCodTipOper = new HashMap<>();
		tpvsPorCodTipVenda = new HashMap<>();
		topConsignacaoPorEmpresa = new HashMap<>();
		temRestricaoPorTop = new HashMap<>();
		temRestricaoProdutoPorTop = new HashMap<>();
		naturezaPPGPorCodTipVenda = new HashMap<>();
		notasPorParceiro = new HashMap<>();
		cenCusVendPorCodParc = new HashMap<>();
		valoresMandatoriosFaturamento = new HashMap<>();
		resumoOrigemRemessa = new HashMap<>();
		itensExcluidosFaturamento = new HashMap<>();

		seq = BigDecimal.ZERO;
		totalDescIndenizacao = 0.0;
		validouDtFaturamento = false;

		cabComVlrDestaqueDeCupom = new HashSet<>();

		maxItensNotaVenda = 0;
		separacaoPorCriterioItens = false;

		// The cached instance's cfg is the same object, not a copy, so configuration changes made
		// through either instance are seen by both. All collections and caches below are still new
		// per instance.
		if (cfCache != null) {
			cfg = cfCache.cfg;
		} else {
			cfg = new ConfiguracaoFaturamento();
		}

		inicializaParametros(cfCache);
	}

	/**
	 * Defaults to neither coupon follow-up nor receiving divergence.
	 */
	public void abreCabecalhoNotaOrigem(BigDecimal nuNota, boolean copia) throws Exception {
		abreCabecalhoNotaOrigem(nuNota, copia, false);
	}

	public void abreCabecalhoNotaOrigem(BigDecimal nuNota, boolean copia, boolean isAcompanhamentoCupom)
			throws Exception {
		abreCabecalhoNotaOrigem(nuNota, copia, isAcompanhamentoCupom, false);
	}

	public void abreCabecalhoNotaOrigem(BigDecimal nuNota, boolean copia, boolean isAcompanhamentoCupom,
			boolean divergenciaRecebimento) throws Exception {

		Boolean isFromPDVWeb = JapeSession.getPropertyAsBoolean("mgecom.cac.origem.pdv.web", false);

		try {
			// Only FinderException becomes CORE_E04603. Any other failure of the lookup propagates
			// unchanged.
			cabOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
					new Object[] { nuNota });
		} catch (FinderException e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04603",
					new Exception("Não encontramos a nota."));
		}

		codTpv = cabOrigemVO.asBigDecimal("CODTIPVENDA");

		DynamicVO topOrigemVO = cabOrigemVO.asDymamicVO("TipoOperacao");
		// This local hides the static tipMov map for the rest of the method.
		String tipMov = cabOrigemVO.asString("TIPMOV");

		// Copies and contract-service invoicing skip the pending check. Otherwise an origin with
		// TIPMOV P, O or J must still be PENDENTE.
		if (!copia && !((Boolean) JapeSessionContext.getProperty("br.com.meldaria.mgeos.FaturamentoContratosServicos",
				Boolean.valueOf(false)))) {

			if (("P-O-J".indexOf(tipMov) > -1) && (!cabOrigemVO.asBoolean("PENDENTE"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04604", new Exception(
						"O pedido " + cabOrigemVO.asInt("NUMNOTA") + " não esta pendente."));
			}

		}

		// Series "PV", trimmed and in any case, marks a pre-sale and exempts it from the
		// confirmation rule below.
		Boolean ehPreVenda = (StringUtils.trim(cabOrigemVO.asString("SERIENOTA")).equalsIgnoreCase("PV"));

		// The origin must be confirmed (STATUSNOTA "L") unless any exemption holds: PDV web
		// origin, pre-sale series, receiving divergence, or remessa planning. Transbordo exempts
		// only when destinatario invoicing is also on, because the clause is (!transbordo ||
		// !destinatario).
		if (!isFromPDVWeb && !ehPreVenda && !divergenciaRecebimento && !cfg.isFaturamentoRemessaPlanejamento()
				&& ((!cfg.isFaturarTransbordo()) || (!cfg.isFaturarDestinatario()))
				&& (!"L".equals(cabOrigemVO.asString("STATUSNOTA")))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04605", new Exception(
					"O documento de Nro. Único " + cabOrigemVO.getProperty("NUNOTA") + " deve ser confirmado primeiro."));
		}

		int codTop;
		// Coupon follow-up takes the company's fiscal-printer TOP. It bypasses the TOP selection
		// and the CUPOMFISCAL validation of the other branch.
		if (isAcompanhamentoCupom) {
			topFaturaVO = ComercialUtils.getTopImpFiscal(cabOrigemVO.asBigDecimal("CODEMP"));
			codTop = topFaturaVO.asInt("CODTIPOPER");
		} else {
			// TOP precedence: the origin TOP's CODTIPOPERDESTINO when usaTopDestino is set and
			// that field is nonzero. Otherwise the separation rule for the origin TOP and company.
			// Otherwise the configured TOP. A separation result of zero falls back to the
			// configured TOP.
			if ((cfg.usaTopDestino) && (topOrigemVO.asInt("CODTIPOPERDESTINO") != 0)) {
				codTop = topOrigemVO.asInt("CODTIPOPERDESTINO");
			} else if (ComercialUtils.isUsaSeparacaPorTopEmpresa(topOrigemVO, cabOrigemVO)) {
				DynamicVO usoSeparacaoVO = ComercialUtils.getUsoSeparacaoVO(cabOrigemVO.asBigDecimalOrZero("CODTIPOPER"),
						cabOrigemVO.asBigDecimalOrZero("CODEMP"));
				Map<String, Object> topSerie = ComercialUtils.getTOPSeriePorSeparacaoProdutos(usoSeparacaoVO,
						cabOrigemVO.asBigDecimal("NUNOTA"));
				codTop = ((BigDecimal) topSerie.get("CODTIPOPER")).compareTo(BigDecimal.ZERO) != 0
						? ((BigDecimal) topSerie.get("CODTIPOPER")).intValue()
						: cfg.getCodTipOper().intValue();
			} else {
				if (cfg.getCodTipOper() == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04606",
							new Exception("Erro interno: o Tipo de Operação não foi informado."));
				}

				codTop = cfg.getCodTipOper().intValue();
			}

			// A PDV web origin always ends with the configured TOP, overriding the choice above.
			if (Boolean.TRUE.equals(isFromPDVWeb)) {
				codTop = cfg.getCodTipOper().intValue();
			}

			topFaturaVO = getTipoOperacao(BigDecimal.valueOf(codTop));

			// Only TOPs flagged CUPOMFISCAL = "S" get the coupon-specific validation.
			if ("S".equals(topFaturaVO.asString("CUPOMFISCAL"))) {
				CACHelper.validarTopCupomFiscal(topFaturaVO);
			}
		}

		// Runs after topFaturaVO is set, because the check reads its TIPMOV.
		if (cfg.ehWizardFaturamento) {
			validaTpMovTOPDestino();
		}

		// Financial validation is skipped for copies, for destinatario invoicing and when the TOP
		// is paramTopRemConfLocal. In those cases reservaAnterior keeps whatever an earlier call
		// left there.
		if ((!copia) && (!cfg.isFaturarDestinatario()) && (codTop != paramTopRemConfLocal)) {
			reservaAnterior = validarAtualizacaoFinanceira(topFaturaVO, topOrigemVO, tipMov);
		}
	}

	/**
	 * Requires insert ("I") permission on the destination TOP's movement type. The web variant is
	 * used when the confirmation comes from a web order. No access record, or no authorization on
	 * it, lets the call pass. Only an explicit lack of "I" throws CORE_E04607.
	 */
	private void validaTpMovTOPDestino() throws Exception {

		boolean ehPedidoWeb = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmacao.ehPedido.Web", false);
		BigDecimal usuarioLogado = AuthenticationInfo.getCurrent().getUserID();
		ComercialUtils.TipoMovimentoAccess tipMovAcess = null;
			if (ehPedidoWeb) {
				tipMovAcess = ComercialUtils.getTipoMovimentoWebWithAccess(topFaturaVO.asString("TIPMOV"), usuarioLogado);
			} else {
				tipMovAcess = ComercialUtils.getTipoMovimentoWithAccess(topFaturaVO.asString("TIPMOV"), usuarioLogado);
			}
		if (tipMovAcess != null) {
			MGEAuthorizationManager.MGEResourceAuthorization autho = tipMovAcess.getAuthorization();
			if ((autho != null) && (!autho.hasAuthorization("I"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04607", new Exception(
						String.format("Usuário não tem acesso para inclusão no Tipo de Movimento %s",
								tipMovAcess.getTipoMovimento().getDescricao())));
			}
		}
	}
}
