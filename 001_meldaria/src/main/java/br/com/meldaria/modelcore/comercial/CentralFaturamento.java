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
	 * Per-item tally of the source document's quantity against what has already been billed from
	 * it.
	 */
	public static class ResumoItemFaturado {

		private BigDecimal qtdNotaOrigem = BigDecimal.ZERO;
		private BigDecimal qtdFaturada = BigDecimal.ZERO;

		/**
		 * True only while the source quantity is above the billed quantity. Both start at zero, so
		 * a new summary returns false until the source quantity is set. The comparison uses double
		 * values, not BigDecimal.compareTo.
		 */
		public boolean podeTentarFaturar() {
			return this.qtdNotaOrigem.doubleValue() > this.qtdFaturada.doubleValue();
		}

		/**
		 * Adds with mathCtx (64 digits, HALF_UP), so long runs of partial billings keep their
		 * scale. A null qtd throws NullPointerException.
		 */
		public void addQtdFaturada(BigDecimal qtd) {
			this.qtdFaturada = this.qtdFaturada.add(qtd, mathCtx);
		}
	}

	/**
	 * Shared by every instance. 64 significant digits is far beyond the scale of quantities, so
	 * rounding only applies to extreme values.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	private static final String[] CAMPOS_TOTAL_ITEM = { "VLRDESC", "BASEIPI", "VLRIPI", "BASEICMS", "VLRICMS",
			"BASESUBSTIT", "BASESUBSTSEMRED", "VLRSUBST", "VLRDESCBONIF", "VLRREPRED", "VLRACRESCDESC", "VLRRETENCAO",
			"BASEISS", "VLRISS" };

	/* Tipo de movimento de destino para cada tipo de movimento de origem */
	private static final Map<String, String> tipMovDestinoPorTipMovOrigem;

	static {
		// Maps a source TIPMOV to the TIPMOV its billing produces. Some types map to themselves,
		// for example "3" to "3" and "4" to "4". Some pairs map to each other, such as "D" and "V"
		// or "E" and "C". A type that is not listed returns null from get.
		tipMovDestinoPorTipMovOrigem = new HashMap();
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
	}

	private static final int LIMITE_ITENS_ARM = 8;

	/**
	 * Static, so every CentralFaturamento in the JVM shares this one map.
	 */
	private static final Map faturamentosEmAndamento = new HashMap();

	private static final String NAO_VALIDAR_ALCADA_USUARIO = "nao.validar.alcada.liberacao.limite.usuario";

	private static final String FORCAR_COPIA_DE_LIGACOES_TGFCAB = "forcar.copia.de.ligacoes.tgfcab";

	private static final String RECALCULAR = "R";

	private static final String MANTER = "M";

	private static final String PERGUNTAR = "P";

	private static final String STP_LIGA_FATURARESTWMS = "STP_LIGA_FATURARESTWMS";

	private static final String STP_DESLIGA_FATURARESTWMS = "STP_DESLIGA_FATURARESTWMS";

	private static final Map<String, String> tipMov;
	static {
		tipMov = new HashMap<>();
		tipMov.put("DEVOLUCAO_VENDA", "D");
		tipMov.put("DEVOLUCAO_COMPRA", "E");
	}

	private static final String ATUALIZAR_SE_NAO_INFORMADO = "1";

	private BigDecimal codTpv;

	private BigDecimal seq;

	private Collection<ImpressaoSolicitada> impressoesSolicitadas;

	private Collection<LiberacaoSolicitada> liberacoesSolicitadas;

	private Collection<String> mensagens;

	private Collection<BigDecimal> notasFaturadas;

	private Collection<BigDecimal> notasImpressaoOpcional;

	private Collection<String> produtosContagem;

	private Collection<String> servicosContagem;

	private CentralFaturamento.ConfiguracaoFaturamento cfg;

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

	private Map<String, CentralFaturamento.ResumoItemFaturado> resumoOrigemRemessa;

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

	private boolean paramFaturamentoCnae;

	private boolean paramPermiteDevolProdSemEstoque;

	public CentralFaturamento() throws Exception {
		this(null);
	}

	public CentralFaturamento(CentralFaturamento cfCache) throws Exception {
		this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		this.producaoOtica = false;
		this.servicosContagem = new HashSet();
		this.produtosContagem = new HashSet();
		// LinkedHashSet keeps notes in the order they were billed and drops a note added twice.
		this.notasFaturadas = new LinkedHashSet();
		this.notasImpressaoOpcional = new ArrayList();
		this.mensagens = new ArrayList();
		this.liberacoesSolicitadas = new ArrayList();
		this.impressoesSolicitadas = new ArrayList();
		this.topsPorCodTipOper = new HashMap();
		this.tpvsPorCodTipVenda = new HashMap();
		this.topConsignacaoPorEmpresa = new HashMap();
		this.temRestricaoPorTop = new HashMap();
		this.temRestricaoProdutoPorTop = new HashMap();
		this.naturezaPPGPorCodTipVenda = new HashMap();
		this.cenCusVendPorCodParc = new HashMap();
		this.valoresMandatoriosFaturamento = new HashMap();
		resumoOrigemRemessa = new HashMap<>();
		this.seq = BigDecimal.ZERO;
		this.totalDescIndenizacao = 0.0D;
		this.validouDtFaturamento = false;
		this.cabComVlrDestaqueDeCupom = new HashSet();
		maxItensNotaVenda = 0;

		// Passing a cache shares the same ConfiguracaoFaturamento object rather than a copy, so
		// changes made through either instance are seen by both.
		if (cfCache != null) {
			this.cfg = cfCache.cfg;
		} else {
			this.cfg = new CentralFaturamento.ConfiguracaoFaturamento();
		}
		// Runs after cfg is assigned, so parameter loading can read the shared or new
		// configuration.
		this.inicializaParametros(cfCache);
	}

	public void abreCabecalhoNotaOrigem(BigDecimal nuNota, boolean copia) throws Exception {
		this.abreCabecalhoNotaOrigem(nuNota, copia, false);
	}

	/**
	 * Loads the source header, checks that it can be billed, and sets topFaturaVO. It also sets
	 * reservaAnterior when the financial update is validated. Call this before any billing step
	 * that reads cabOrigemVO or topFaturaVO.
	 */
	public void abreCabecalhoNotaOrigem(BigDecimal nuNota, boolean copia, boolean isAcompanhamentoCupom) throws Exception {
		try {
			// Only a FinderException becomes the "note not found" error. Any other failure
			// propagates as it is.
			this.cabOrigemVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		} catch (FinderException e) {
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04603", new Exception("Não encontramos a nota."));
		}

		this.codTpv = this.cabOrigemVO.asBigDecimal("CODTIPVENDA");
		DynamicVO topOrigemVO = this.cabOrigemVO.asDymamicVO("TipoOperacao");
		String tipMov = this.cabOrigemVO.asString("TIPMOV");
		// Only orders of type P, O or J must still be pending. The check is skipped for copies and
		// when the session marks contract/service billing, which defaults to false. A null TIPMOV
		// throws inside indexOf before PENDENTE is read.
		if (!copia && !((Boolean) JapeSessionContext.getProperty("br.com.meldaria.mgeos.FaturamentoContratosServicos", Boolean.valueOf(false))).booleanValue()
				&& "P-O-J".indexOf(tipMov) > -1 && !this.cabOrigemVO.asBoolean("PENDENTE")) {
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04604", new Exception("O pedido " + this.cabOrigemVO.asInt("NUMNOTA") + " não esta pendente."));
		}
		// The source must be confirmed ("L") unless this is a planned-remittance billing.
		if (!this.cfg.isFaturamentoRemessaPlanejamento() && !"L".equals(this.cabOrigemVO.asString("STATUSNOTA"))) {
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04605", new Exception("O documento de Nro. Único " + this.cabOrigemVO.getProperty("NUNOTA") + " deve ser confirmado primeiro."));
		}

		int codTop;

		// A coupon follow-up always uses the company's fiscal-printer TOP. It skips
		// getTipoOperacao and the coupon-TOP validation below.
		if (isAcompanhamentoCupom) {
			topFaturaVO = ComercialUtils.getTopImpFiscal(this.cabOrigemVO.asBigDecimal("CODEMP"));
			codTop = topFaturaVO.asInt("CODTIPOPER");
		} else {
			// Order of choice: the origin TOP's destination TOP when enabled and nonzero, then the
			// TOP given by product separation, then the configured TOP.
			if (this.cfg.usaTopDestino && topOrigemVO.asInt("CODTIPOPERDESTINO") != 0) {
				codTop = topOrigemVO.asInt("CODTIPOPERDESTINO");
			} else if (ComercialUtils.isUsaSeparacaPorTopEmpresa(topOrigemVO, this.cabOrigemVO)) {
				DynamicVO usoSeparacaoVO = ComercialUtils.getUsoSeparacaoVO(this.cabOrigemVO.asBigDecimalOrZero("CODTIPOPER"), this.cabOrigemVO.asBigDecimalOrZero("CODEMP"));
				Map<String, Object> topSerie = ComercialUtils.getTOPSeriePorSeparacaoProdutos(usoSeparacaoVO, this.cabOrigemVO.asBigDecimal("NUNOTA"));
				// A separation result of zero means no TOP was found for it, so the configured TOP
				// is used instead.
				if (((BigDecimal) topSerie.get("CODTIPOPER")).compareTo(BigDecimal.ZERO) != 0) {
					codTop = ((BigDecimal) topSerie.get("CODTIPOPER")).intValue();
				} else {
					codTop = this.cfg.getCodTipOper().intValue();
				}
			} else {
				// Only this branch reports a missing configured TOP as an explicit error.
				if (this.cfg.getCodTipOper() == null) {
					throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04606", new Exception("Erro interno: o Tipo de Operação não foi informado."));
				}

				codTop = this.cfg.getCodTipOper().intValue();
			}

			this.topFaturaVO = this.getTipoOperacao(BigDecimal.valueOf(codTop));
			if ("S".equals(this.topFaturaVO.asString("CUPOMFISCAL"))) {
				CACHelper.validarTopCupomFiscal(this.topFaturaVO);
			}
		}

		// The user must be allowed to insert documents of the destination TOP's movement type.
		// This is checked only from the billing wizard.
		if (this.cfg.ehWizardFaturamento) {
			this.validaTpMovTOPDestino();
		}

		// Skipped for copies, for billing to the recipient, and when the destination TOP is the
		// local-conference remittance TOP. In those cases reservaAnterior keeps whatever value it
		// had before.
		if (!copia && !this.cfg.isFaturarDestinatario() && codTop != this.paramTopRemConfLocal) {
			this.reservaAnterior = this.validarAtualizacaoFinanceira(this.topFaturaVO, topOrigemVO, tipMov);
		}

	}

	/**
	 * Throws if the logged-in user lacks insert ("I") permission on the destination TOP's movement
	 * type. Web orders are checked against the web access list. If no access entry or no
	 * authorization object is found, the call passes without error.
	 */
	private void validaTpMovTOPDestino() throws Exception {
		boolean ehPedidoWeb = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmacao.ehPedido.Web", false);
		final BigDecimal usuarioLogado = AuthenticationInfo.getCurrent().getUserID();
		ComercialUtils.TipoMovimentoAccess tipMovAcess = null;
		if (ehPedidoWeb) {
			tipMovAcess = ComercialUtils.getTipoMovimentoWebWithAccess(this.topFaturaVO.asString("TIPMOV"), usuarioLogado);
		} else {
			tipMovAcess = ComercialUtils.getTipoMovimentoWithAccess(this.topFaturaVO.asString("TIPMOV"), usuarioLogado);
		}

		if (tipMovAcess != null) {
			MGEAuthorizationManager.MGEResourceAuthorization autho = tipMovAcess.getAuthorization();
			if (autho != null && !autho.hasAuthorization("I")) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04607",
						new Exception(String.format("Usuário não tem acesso para inclusão no Tipo de Movimento %s", tipMovAcess.getTipoMovimento().getDescricao())));
			}
		}
	}

}
