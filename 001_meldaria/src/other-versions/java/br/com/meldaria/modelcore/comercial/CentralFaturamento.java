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
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.helper.WmsHelper;
import com.meldaria.util.StringUtils;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Iterator;
import com.meldaria.util.TimeUtils;
import java.text.SimpleDateFormat;
import br.com.meldaria.modelcore.MGEModelException;
import com.meldaria.util.BigDecimalUtil;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.JdbcUtils;
import java.sql.SQLException;
import br.com.meldaria.jape.PersistenceException;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import br.com.meldaria.modelcore.comercial.centrais.HistoricoPedidoHelper;
import com.meldaria.util.SQLUtils;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.comercial.centrais.ContaCorrenteFlexHelper;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import br.com.meldaria.modelcore.util.ProcedureCaller;
import java.sql.CallableStatement;
import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.modelcore.dwfdata.keygen.tgf.FinanceiroKeyGen;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import java.util.Calendar;
import java.util.GregorianCalendar;
import br.com.meldaria.modelcore.RegraDinamicaHelper;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.comercial.util.LoteAutomaticoHelper;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import com.meldaria.util.ResultSetDecorator;
import java.util.LinkedHashMap;
import br.com.meldaria.modelcore.comercial.centrais.KitIndependenteHelper;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.UIDGenerator;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;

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

    public ResumoItemFaturado() {
      qtdNotaOrigem = BigDecimal.ZERO;
      qtdFaturada = BigDecimal.ZERO;
    }
	}

	/**
	 * Sixty-four digits with HALF_UP, used for the intermediate divisions, where a quotient such
	 * as 100 / 1.1 does not terminate and a plain BigDecimal.divide would throw
	 * ArithmeticException.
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

    /**
     * Distinct counting keys already charged against totalItensNota.
     */
    private Collection<String> produtosContagem;

    /**
     * Distinct CODPROD values already charged against totalServicosNota.
     */
    private Collection<String> servicosContagem;

    /**
     * Representa as informações sobre o faturamento que está sendo executado.
     */
    private ConfiguracaoFaturamento cfg;

	private DynamicVO contatoFaturamentoParceiroVO;

	private DynamicVO parceiroFaturamentoVO;

    /**
     * VO que corresponde ao parceiro usado no faturamento por parceiro.
     */
    private DynamicVO cabFaturamentoParceiroVO;

    /**
     * VO da nota de origem.
     */
    private DynamicVO cabOrigemVO;

	// TOP DE FATURAMENTO
	private DynamicVO topFaturaVO;

	private EntityFacade dwfEntityFacade;

	private JdbcWrapper jdbcWrapper;

	/**
	 * Filled from the SERVFATPARCMAT row as INTEIRO followed by the codes in TEXTO. It is an empty
	 * list when the row is missing.
	 */
	private List<BigDecimal> paramTopsPedidoParcMatriz;

	private Map<BigDecimal, BigDecimal> cenCusVendPorCodParc;

	private Map<BigDecimal, BigDecimal> naturezaPPGPorCodTipVenda;

	/**
	 * Mapas para cache de 'RestricaoTOP'.<br/>
	 * KEY -> CodigoTop<br/>
	 * VALUE: Possui restricao.
	 */
	private Map<BigDecimal, Boolean> temRestricaoPorTop;

	/**
	 * Mapas para cache de RestricaoTop do tipo produto.<br/>
	 * KEY -> CodigoTop<br/>
	 * VALUE: Possui restricao de produto.
	 */	
	private Map<BigDecimal, Boolean> temRestricaoProdutoPorTop;

	private Map<BigDecimal, BigDecimal> topConsignacaoPorEmpresa;

	// MAPA DE TOPS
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

	// parametros da central de faturamento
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

	/**
	 * Must be set before alterarDtVenc runs. It decides whether the TOP field is consulted at all.
	 */
	private boolean paramHabilitaTipAltDtVenc;

	private boolean producaoOtica;

	private boolean recalculaFin;

	private boolean recalculaDtVenc;

    /**
     * Set once a per-note limit is exceeded. Components then enter the counting in podeIncluir.
     */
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

  /**
   * Must be non-null before doIncluirItens, which reads and fills it.
   */
  private Map<String, ResumoItemFaturado> resumoOrigemRemessa;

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
	 * These counters start at 1 and are never reset, so repeated copies through the same instance
	 * keep numbering upward instead of restarting.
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

	// parametro que forca gerar financeiro nota gnre
	private boolean paramForcaGerFinApenasNotaGNRE;

	private int maxItensNotaVenda;

	// parametro que habilita a opção cnae nos itens de faturamento.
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


    /**
     * Checks that the origin header and the destination TOP are compatible in how they move stock
     * and finance, and throws a registered error on the first conflict. Returns "S" only when the
     * origin reserved stock (ATUALEST "R" with VALEST "S"), otherwise "N".
     */
    public String validarAtualizacaoFinanceira(DynamicVO tipMovFaturaVO, DynamicVO cabOrigemVO, String tipMovCabOrigem) throws Exception {
        String estoqueReservado = "N";
        int estoqueOrigem = 0;
        int estoqueFatura;
        // Destination stock direction: "B" is -1, "R" or "E" is +1, anything else is 0.
        if ("B".equals(tipMovFaturaVO.asString("ATUALEST")))
            estoqueFatura = -1;
        else if ("R".equals(tipMovFaturaVO.asString("ATUALEST")) || "E".equals(tipMovFaturaVO.asString("ATUALEST")))
            estoqueFatura = 1;
        else
            estoqueFatura = 0;
        // For the origin, "R" never sets a direction; it only marks the reservation, so a
        // reserving origin keeps estoqueOrigem at 0.
        if ("B".equals(cabOrigemVO.asString("ATUALEST"))) {
            estoqueOrigem = -1;
        } else if ("R".equals(cabOrigemVO.asString("ATUALEST")) && "S".equals(cabOrigemVO.asString("VALEST"))) {
            estoqueReservado = "S";
        } else if ("E".equals(cabOrigemVO.asString("ATUALEST"))) {
            estoqueOrigem = 1;
        }
        String finAtuOrigem;
        // The origin counts as having provisioned finance only when ATUALFIN is non-zero and
        // TIPATUALFIN is "P".
        if (cabOrigemVO.asInt("ATUALFIN") == 0 || !"P".equals(cabOrigemVO.asString("TIPATUALFIN")))
            finAtuOrigem = "N";
        else
            finAtuOrigem = "S";
        boolean validarArmGerais = false;
        // When the origin provisioned, the destination may neither provision itself (unless it is
        // a "P" movement) nor skip finance (unless it is a "D" movement).
        if ("S".equals(finAtuOrigem) && !"S".equals(tipMovFaturaVO.asString("TEMFINORIGEM")) && isValidarAtualizacaoFinanceiro(cabOrigemVO, tipMovFaturaVO))
            if ("P".equals(tipMovFaturaVO.asString("TIPATUALFIN")) && !"P".equals(tipMovFaturaVO.asString("TIPMOV"))) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04609", new Exception("O Pedido/Nota de origem provisionou financeiro, a TOP de destino não pode provisionar."));
            } else if (tipMovFaturaVO.asInt("ATUALFIN") == 0 && !"D".equals(tipMovFaturaVO.asString("TIPMOV"))) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04608", new Exception("O Pedido/Nota de origem provisionou financeiro, a TOP de destino tem que atualizar o financeiro."));
            }
        if ("P".equals(tipMovCabOrigem) && estoqueOrigem == 1 && estoqueFatura == -1) {
            if (!"S".equals(tipMovFaturaVO.asString("TEMFINORIGEM")) && tipMovFaturaVO.asInt("ATUALFIN") != 0 && "N".equals(finAtuOrigem) && tipMovFaturaVO.asInt("ATUALFIN") != 0)
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04613", new Exception("A TOP de origem atualizou o financeiro, a TOP de destino não pode atualizar."));
        } else if ("P-O".indexOf(tipMovCabOrigem) > -1) {
            // Both sides moving stock must move it in opposite directions: origin +1 with
            // destination -1 passes, while +1 with +1 fails.
            if ("N".equals(estoqueReservado) && estoqueOrigem != 0 && estoqueFatura != 0 && estoqueOrigem != estoqueFatura * -1)
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04614", new Exception("A TOP de origem já atualizou estoque, a TOP de destino não pode atualizar."));
            if (!"S".equals(tipMovFaturaVO.asString("TEMFINORIGEM")) && cabOrigemVO.asInt("ATUALFIN") != 0 && "N".equals(finAtuOrigem) && tipMovFaturaVO.asInt("ATUALFIN") != 0 && cabOrigemVO.asInt("ATUALFIN") == tipMovFaturaVO.asInt("ATUALFIN"))
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04613", new Exception("A TOP de origem atualizou o financeiro, a TOP de destino não pode atualizar."));
            if (!"N".equals(tipMovFaturaVO.asString("UTILIZAWMS")) && !"N".equals(cabOrigemVO.asString("UTILIZAWMS")))
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04615", new Exception("A TOP de origem utiliza WMS, a TOP de destino não pode utilizar."));
        } else if ("V".equals(tipMovFaturaVO.asString("TIPMOV")) && "V".equals(cabOrigemVO.asString("TIPMOV"))) {
            // Same non-zero stock direction on both sides is allowed only for a complement TOP.
            if (estoqueOrigem == estoqueFatura && estoqueOrigem != 0 && "N".equals(tipMovFaturaVO.asString("COMPLEMENTO")))
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04610", new Exception("A atualização de estoque deve ser diferente entre a TOP de origem e a TOP de destino."));
            if ("S".equals(finAtuOrigem) && tipMovFaturaVO.asInt("ATUALFIN") == 0)
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04612", new Exception("A Nota de origem provisionou financeiro, a TOP de destino tem que atualizar o financeiro."));
            if (!"S".equals(tipMovFaturaVO.asString("TEMFINORIGEM")) && cabOrigemVO.asInt("ATUALFIN") != 0 && "N".equals(finAtuOrigem) && tipMovFaturaVO.asInt("ATUALFIN") != 0)
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04613", new Exception("A TOP de origem atualizou o financeiro, a TOP de destino não pode atualizar."));
        } else if (!validarArmGerais) {
            if (estoqueOrigem == estoqueFatura && estoqueOrigem != 0 && "N".equals(tipMovFaturaVO.asString("COMPLEMENTO")))
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04610", new Exception("A atualização de estoque deve ser diferente entre a TOP de origem e a TOP de destino."));
            if (!"S".equals(tipMovFaturaVO.asString("TEMFINORIGEM")) && cabOrigemVO.asInt("ATUALFIN") == tipMovFaturaVO.asInt("ATUALFIN") && cabOrigemVO.asInt("ATUALFIN") != 0 && "N".equals(tipMovFaturaVO.asString("COMPLEMENTO")))
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04611", new Exception("A atualização do financeiro deve ser diferente entre a TOP de origem e a TOP de destino."));
        }
        return estoqueReservado;
    }

    /**
     * A later call with the same field name replaces the earlier value.
     */
    public void addValorMandatorioFaturamento(String nomeCampo, Object valorCampo) {
        this.valoresMandatoriosFaturamento.put(nomeCampo, valorCampo);
    }

    public Set<BigDecimal> fatura1(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {
        // The origin header must be open before fatura2, which reads cabOrigemVO for the WMS
        // check.
        abreCabecalhoNotaOrigem(nuNota, !cfg.isUmaNotaPorPedido());
        return fatura2(Arrays.asList(new BigDecimal[]{nuNota}), null, jdbc);
    }

    public Set<BigDecimal> fatura2(Collection<BigDecimal> nota, BigDecimal nuNotaOrig, JdbcWrapper wrapper) throws Exception {
        // Only the field is emptied here; the set declared below shadows it, and that local set is
        // the one filled and returned.
        notasFaturadas.clear();

        Set<BigDecimal> notasFaturadas = new LinkedHashSet<BigDecimal>();

        // Pending approvals are checked for every note before the wrapper is checked or a session
        // is opened.
        for (BigDecimal nuNota : nota) {
            // --------------- VALIDAR LIBERAÇÕES
            LiberacaoAlcadaHelper.validarLiberacoesPendentes(nuNota);
        }

        if (wrapper == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04616", new IllegalArgumentException("Erro interno " + CentralFaturamento.class.getName() + ": JdbcWrapper não informado."));
        }
        this.jdbcWrapper = wrapper;
        jdbcWrapper.openSession();
        if (cfg.isFaturarDestinatario() && this.paramDescIndenizacao)
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04617", new Exception("Faturamento p/Destinatário não pode ser usado com Desconto por Indenização."));
        if (cfg.isFaturarDestinatario() && this.paramSTEmbut)
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04618", new Exception("Faturamento p/Destinatário não pode ser usado com S.T.Embutida."));

        // Overwrites the flag, so abreCabecalhoNotaOrigem in fatura1 saw the value from before
        // this line.
        cfg.setUmaNotaPorPedido(cfg.isUmaNota());
        this.faturaPeloEstWMS = false;
        // The WMS checks are skipped when the session marks a receipt return (absent property
        // counts as false) or the origin TOP has UTILIZAWMS "N".
        if (!((Boolean) JapeSessionContext.getProperty("br.com.meldaria.mgewms.faturamento.devolucao.recebimento", Boolean.valueOf(false))).booleanValue() &&
                !"N".equals(this.cabOrigemVO.asString("TipoOperacao.UTILIZAWMS"))) {
            try {
                WmsHelper.CacheCenter.registryInstance(this.dwfEntityFacade);
                WmsHelper.CacheCenter.getInstance().putJdbcOnCache(wrapper);

                for (Iterator<?> ite = nota.iterator(); ite.hasNext(); ) {
                    BigDecimal nuNotaWms = (BigDecimal) ite.next();
                    DynamicVO cabWmsVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNotaWms);

                    if (WmsHelper.notaUsaWMS(cabWmsVO)) {
                        WmsHelper.validaSituacaoWMS(nuNotaWms, cfg.getTipMov(), cabWmsVO.asString("TipoOperacao.TIPATUALWMS"), wrapper);
                    }
                    if ("S".equals(cabWmsVO.asString("Empresa.EmpresaFinanceiro.UTILIZAWMS")) && "B".equals(cabWmsVO.asString("TipoOperacao.TIPATUALWMS"))) {
                        WmsHelper.validarFaturamentoWMS(nuNotaWms, wrapper);
                    }
                    // Becomes true as soon as at least one note is visited, whether or not that
                    // note uses WMS.
                    this.faturaPeloEstWMS = true;
                }
            } finally {
                // Runs even when a validation throws, so the cache does not keep this wrapper
                // registered.
                WmsHelper.CacheCenter.unregistry();
            }
        }
        configurarFaturamentoPelaConferencia(nota);

        if (cfg.isFaturarTransbordo() || cfg.isUmaNotaPorPedido()) {
            Set<BigDecimal> set = new LinkedHashSet<BigDecimal>(faturaNormal(nota, nuNotaOrig));
            notasFaturadas.addAll(set);

        } else {
            // One invoice run per partner row returned by the grouped query below.
            cfg.setFaturarPorParceiro(true);

            NativeSql queParceiros = new NativeSql(wrapper);
            queParceiros.loadSql(CentralFaturamento.class, "queParceiros.sql");
            inserirFrom(queParceiros);

            // One placeholder per note, bound in iteration order; three notes give "WHERE
            // CAB.NUNOTA IN( ?,?,? )".
            StringBuffer where = new StringBuffer();
            where.append("WHERE CAB.NUNOTA IN( ");

            for(Iterator<?> ite = nota.iterator(); ite.hasNext();) {
                BigDecimal nuNotaParam = (BigDecimal)ite.next();
                where.append('?');
                queParceiros.addParameter(nuNotaParam);

                if(ite.hasNext()) where.append(',');
            }

            where.append(" )");
            // The loaded SQL carries this marker comment where the filter goes.
            StringUtils.replaceString("/*WHERE INCLUIDO NO FONTE*/", where.toString(), queParceiros.getSqlBuf(), false);

            // Whether the sale type is grouped depends on the parameter matching the destination
            // movement type.
            if ((this.paramDevQTipVenda && ("D".equals(cfg.getTipMovDest()) || "E".equals(cfg.getTipMovDest())))
                || (this.paramCACAgrupaTipNegoc && ("P".equals(cfg.getTipMovDest()) || "V".equals(cfg.getTipMovDest())))
                || (this.paramCAFAgrupaTipNegoc && ("O".equals(cfg.getTipMovDest()) || "C".equals(cfg.getTipMovDest())))) {
                this.agrupaTipNegoc = true;
                // With CODTIPVENDA out of the GROUP BY, it must be aggregated, and partner notes
                // with different sale types fall into one row.
                StringUtils.replaceString(", CAB.CODTIPVENDA", ", MIN(CAB.CODTIPVENDA) AS CODTIPVENDA ", queParceiros.getSqlBuf(), true);
                queParceiros.getSqlBuf().append("GROUP BY CAB.CODPARC");
            } else {
                this.agrupaTipNegoc = false;
                queParceiros.getSqlBuf().append("GROUP BY CAB.CODPARC, CAB.CODTIPVENDA");
            }
            // Runs after the base GROUP BY is appended, so any extra columns follow CAB.CODPARC.
            inserirGroupBy(queParceiros);
            ResultSet cliParceiros = queParceiros.executeQuery();
            while(cliParceiros.next()) {
                BigDecimal nuNotaParc = cliParceiros.getBigDecimal("NUNOTA");
                // Assigned before the calls below run for this row.
                this.cabFaturamentoParceiroVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNotaParc });

                carregarDadosFaturamentoEnderecoEntrega();
                // Reopens the origin header per row, so cabOrigemVO ends as the last partner's
                // header.
                abreCabecalhoNotaOrigem(nuNotaParc, !cfg.isUmaNotaPorPedido());
                // Every row passes the whole note collection, and the original note number is not
                // forwarded here.
                Set<BigDecimal> set = new LinkedHashSet<BigDecimal>(faturaNormal(nota, null));
                notasFaturadas.addAll(set);
            }
        }

        // After invoicing, the source items are adjusted; only items with a change are written
        // back.
        for (Object el : nota) {
            BigDecimal nuNotaSelecao = (BigDecimal) el;
            Collection<?> itensNota =
                    this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{nuNotaSelecao}));

            for (Iterator<?> ite = itensNota.iterator(); ite.hasNext(); ) {
                PersistentLocalEntity itemNotaEntity = (PersistentLocalEntity) ite.next();
                DynamicVO itemVO = (DynamicVO) itemNotaEntity.getValueObject();
                boolean changed = false;

                // "N-E" is a substring test, so FATURAR "N" or "E" matches.
                if (cfg.isUmaNota() && !cfg.isConfirmarNota() &&
                        "S".equals(itemVO.asString("PENDENTE")) && itemVO.asInt("QTDCONFERIDA") > 0 && "N-E".indexOf(itemVO.asString("FATURAR")) > -1) {
                    itemVO.setProperty("PENDENTE", "N");
                    changed = true;
                }
                if (this.paramZeraQtdConf && itemVO.asDouble("QTDCONFERIDA") != 0.0D) {
                    itemVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
                    changed = true;
                }
                // cabOrigemVO here is the header opened last, which on the per-partner path is the
                // last partner's.
                if (!cfg.isDeixarItemPendente() && "S".equals(this.cabOrigemVO.asString("TipoOperacao.MARCARNAOPENDENTE"))) {
                    itemVO.setProperty("PENDENTE", "N");
                    changed = true;
                }
                if (changed) {
                    EntityVO itemeEntityVO = (EntityVO) itemVO;
                    itemNotaEntity.setValueObject(itemeEntityVO);
                }
            }
        }
        return notasFaturadas;
    }

    public Collection<BigDecimal> faturar(Collection<BigDecimal> nota, JdbcWrapper wrapper) throws Exception {
        return faturar(nota, null, wrapper);
    }

    public Collection<BigDecimal> faturar(Collection<BigDecimal> nota, BigDecimal nuNotaOrig, JdbcWrapper wrapper) throws Exception {
        return faturar(nota, null, nuNotaOrig, wrapper);
    }

	public ConfiguracaoFaturamento getConfiguracaoFaturamento() {
		return cfg;
	}

	public Collection<ImpressaoSolicitada> getImpressoesSolicitadas() {
		return impressoesSolicitadas;
	}

	public Collection<String> getMensagens() {
		return mensagens;
	}

	public Collection<BigDecimal> getNotasFaturadas() {
		return notasFaturadas;
	}

	public Collection<BigDecimal> getNotasImpressaoOpcional() {
		return notasImpressaoOpcional;
	}

    public boolean hasMensagens() {
        return !mensagens.isEmpty();
    }

    public boolean isTopPedidoParceiroMatriz(BigDecimal codTipOper) {
    	return paramTopsPedidoParcMatriz.contains(codTipOper);
    }

	// Swapping the configuration runs the parameter check again.
	public void setConfiguracaoFaturamento(ConfiguracaoFaturamento cfg) {
		this.cfg = cfg;
		validaParamFatEstPendConf();
	}

	// Bills the selected notes and returns the numbers of the notes created. All selection-wide
	// validations run before any note is billed.
	public Collection<BigDecimal> faturar(Collection<BigDecimal> notasSelecao, final Map<BigDecimal, BigDecimal> vlrMoedaPorNota, final BigDecimal nuNotaOrigem, JdbcWrapper jdbcWrapper) throws Exception {
		String idSessaoFaturamento = null;

		try {

			// The session is registered before the empty check. The finally block closes it
			// whenever registration returned an id, including on failure.
			idSessaoFaturamento = registrarSessaoFaturamento(notasSelecao);

			notasImpressaoOpcional.clear();

			this.jdbcWrapper = jdbcWrapper;
			if (notasSelecao.isEmpty()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04619", new Exception("Nenhuma nota selecionada para faturamento!"));
			}

			// The stock-shortage counters start at zero on every call and only produce messages
			// when positive.
			qtdItensIgnoradosFaltaEstoque = 0;
			qtdItensParciaisFaltaEstoque = 0;

			boolean selecaoMultipla = notasSelecao.size() > 1;
			
			Collection<BigDecimal> notasFaturadas = new LinkedHashSet<BigDecimal>();

			// Only the first note in iteration order supplies TIPMOV when the configuration has
			// none. The parameter check is then run again with that value.
			DynamicVO cabSelecionadaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { notasSelecao.iterator().next() });
			if (cfg.getTipMov() == null) {
				cfg.setTipMov( cabSelecionadaVO.asString("TIPMOV") );
				
				validaParamFatEstPendConf();
			}

			validaExigenciaConf(notasSelecao);
			validouDtFaturamento = false;
			if (cfg.isValidarData()) {
				validaDtFaturamento();
			}

			// Compares dates only, so today is accepted and any earlier day is rejected.
			if (cfg.getDtEntSai() != null && TimeUtils.clearTime(cfg.getDtEntSai().getTime()) < TimeUtils.getToday()) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04620", new Exception("Data deve ser maior ou igual a " + sdf.format(new Timestamp(TimeUtils.getToday())) + " ou vazia."));
			}

			if (notasSelecao.size() == 1) {
				cfg.setUmaNotaPorPedido(false);
			}
			
			// TIPMOV 8 allows one origin only, and that origin must still be pending.
			if ("8".equals(cfg.getTipMov())) {
				
				if (selecaoMultipla) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04621", new Exception("Não é permitido gerar nota com origem de mais de um RD-8."));
				}
				
				if (!"S".equals(cabSelecionadaVO.asString("PENDENTE"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04622", new Exception("RD-8 origem já está fechado."));	
				}
				
			}
			
			Collection<DynamicVO> notasSelecaoVOs = new ArrayList<DynamicVO>();
			
			boolean ignorarValidacaoPermiteCompra = JapeSession.getPropertyAsBoolean("ignorar.validacao.permite.compra", false);
			
			boolean explodirLoteConferencia = false;
			for (BigDecimal nuNota : notasSelecao) {
				DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });

				try {
					// The flag latches. Once any note's TOP asks for lot detail from the
					// conference, later notes are not read again.
					if (!explodirLoteConferencia) {
						explodirLoteConferencia = notaVO.asBoolean("TipoOperacao.ConfiguracaoConferencia.EXPLODIRLOTE");
					}
				} catch (Exception e) {
					// TOP sem configuração de conferência: mantém o valor atual
				}
				
				// TIPMOV is a single letter and is looked up in the hyphen-separated list. NF-e
				// and NFS-e must be approved unless this is delivery planning.
				if ("P-V-C".indexOf(notaVO.asString("TIPMOV")) > -1) {
					if ("V-C".indexOf(notaVO.asString("TIPMOV")) > -1) {
						if (!((Boolean)JapeSession.getProperty("permite.faturar.plano.producao", false)) && notaVO.asDymamicVO("TipoOperacao").asBoolean("GERAPLANPROD")) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04623", new Exception("Notas/Pedidos cuja TOP gera plano de produção não podem ser faturadas aqui. Use a tela \"Montagem de romaneio\" para faturar corretamente."));
						}
					}
					if (cfg.isPlanejamentoEntrega() == false) {
						if (!"A".equals(notaVO.asString("STATUSNFE")) && ComercialUtils.ehNFE(notaVO)) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04624", new Exception("Número Único: " + nuNota + ". Nota NF-e tem que estar \"APROVADA\" para dar origem a outra nota."));
						}
						if (!"A".equals(notaVO.asString("STATUSNFSE")) && ComercialUtils.ehNFSE(notaVO)) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04625", new Exception("Número Único: " + nuNota + ". Nota NFS-e tem que estar \"APROVADA\" para dar origem a outra nota."));
						}
					}
				}
				
				// A product that does not allow purchase blocks TIPMOV O and C notes. Purchase
				// returns are exempt, and so is the case where the session property turns the
				// check off.
				if ("O-C".indexOf(notaVO.asString("TIPMOV")) > -1 && !ignorarValidacaoPermiteCompra && !ehDevolucaoDeCompra(notaVO)) {
					Collection<DynamicVO> itens = notaVO.asCollection("ItemNota");
					for (DynamicVO ite : itens) {
						DynamicVO prodVO = ite.asDymamicVO("Produto");
						if (!prodVO.asBoolean("PERMCOMPPROD")) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04626", new Exception("Produto " + prodVO.asBigDecimal("CODPROD") + " não permite compra."));
						}
					}
				}
				
				if (cfg.isDeixarItemPendente() && "S".equals(notaVO.asString("TipoOperacao.MARCARNAOPENDENTE"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04627", new Exception("Pedido número único: " + nuNota + ". Top marcada para \"Deixar pedido como NÃO pendente quando faturar com corte\". Com esta configuração não é permitido faturar pela opção: \"Faturar pelo Estoque deixando pendente...\"."));
				}
				
				notasSelecaoVOs.add(notaVO);
			}
			
			// Lot detail from the conference cannot be combined with "always group". With several
			// notes it also needs one invoice per order.
			if (explodirLoteConferencia) {
				if (paramAgruparSempre) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04628", new Exception("O parâmetro AGRUPFATSEMP está ligado e ele não é compatível com faturamento de pedidos que usam conferência marcada com 'Detalhar lote pela conferencia'."));
				}
				
				if (notasSelecao.size() > 1 && !cfg.isUmaNotaPorPedido()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04629", new Exception("Para faturar vários pedidos em que algum dos pedidos usa conferência marcada com 'Detalhar lote pela conferencia' é obrigatório marcar a opção 'Uma nota para cada'."));
				}
				
			}
			
			Map<String, BigDecimal> qtdItensOriginal = new HashMap();
			if (cfg.getQtdItensFaturamento() != null) {
				for (DynamicVO notaVO : notasSelecaoVOs) {
					Collection<PersistentLocalEntity> itensEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.USOPROD <> 'D'", new Object[] { notaVO.asBigDecimal("NUNOTA") }));
					for (PersistentLocalEntity itemEntity : itensEntity) {
						DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
						BigDecimal qtdFaturar = BigDecimal.ZERO;
						String key = "";
						if (cfg.isPlanejamentoEntrega()) {
							// Under delivery planning the key also carries the destination
							// partner. The restore loop builds the key the same way, and the two
							// must stay identical or the saved values are never found.
							key = itemVO.asBigDecimal("NUNOTA") + "-" + cfg.getCodParcDestino() + "-" + itemVO.asBigDecimal("SEQUENCIA");
						} else {
							key = itemVO.asBigDecimal("NUNOTA") + "-" + itemVO.asBigDecimal("SEQUENCIA");
						}
						if (cfg.getQtdItensFaturamento().containsKey(key)) {
							qtdFaturar = (BigDecimal) cfg.getQtdItensFaturamento().get(key);
						} else {
							if (!paramCortarItensNaoSeleconados) {
								// The original QTDCONFERIDA is kept only for items left out of the
								// quantity map, and only when unselected items are not to be cut.
								// The loop near the end writes it back after billing.
								qtdItensOriginal.put(key, itemVO.asBigDecimal("QTDCONFERIDA"));
							}
						}
						// Worked example: QTDPENDENTE 10, QTDCONFERIDA 2 and 6 to bill give
						// qtdCortar 2, so QTDCONFERIDA becomes 4, which is 10 minus 6. An item
						// with no entry bills 0, so its QTDCONFERIDA becomes the whole pending
						// quantity.
						BigDecimal qtdCortar = itemVO.asBigDecimal("QTDPENDENTE").subtract(itemVO.asBigDecimalOrZero("QTDCONFERIDA")).subtract(qtdFaturar);
						itemVO.setProperty("QTDCONFERIDA", itemVO.asBigDecimalOrZero("QTDCONFERIDA").add(qtdCortar));
						
						if ("S".equals(itemVO.asDymamicVO("CabecalhoNota.TipoOperacao").asString("VALIDAAGRUPMIN"))) {
							ComercialUtils.validaAlteracaoCorte(itemVO, itemVO.asDymamicVO("Produto"));
						}
						
						itemEntity.setValueObject((EntityVO) itemVO);
					}
				}
			}
			
			if ("8-N-1-2-3-4".indexOf(cfg.getTipMov()) > -1) {
				validarContrato(notasSelecaoVOs);
			}

			if ("O-E".indexOf(cfg.getTipMov()) > -1) {				
				validarTop(notasSelecaoVOs);
			}

			// Reads as size == 1 OR (size > 1 AND umaNotaPorPedido). Either way each note is
			// billed on its own by fatura1.
			if (notasSelecaoVOs.size() == 1 || notasSelecaoVOs.size() > 1 && cfg.umaNotaPorPedido) {

				cfg.setUmaNotaPorPedido(true);
				cfg.setUmaNota(true);

				for (DynamicVO notaSelecaoVO : notasSelecaoVOs) {
					
					setVlrMoeda(vlrMoedaPorNota, notaSelecaoVO.asBigDecimal("NUNOTA"));
					
					// A given nuNotaOrigem replaces every selected note as the origin passed to
					// fatura1.
					Set<BigDecimal> setNunota = fatura1(nuNotaOrigem == null ? notaSelecaoVO.asBigDecimal("NUNOTA") : nuNotaOrigem, jdbcWrapper);
					if (setNunota != null && setNunota.size() > 0) {
						Iterator<BigDecimal> ite = setNunota.iterator();
						while (ite.hasNext()) {
							BigDecimal nuNota = ite.next();
							desaprovarPedido(nuNota);
							tratarVencimentoPrefixadoNoPedido(notaSelecaoVO, nuNota);
							notasFaturadas.add(nuNota);
						}
					}
				}
			} else {
				Iterator<?> notasSelecaoIterator = notasSelecaoVOs.iterator();
				DynamicVO notaVO = (DynamicVO) notasSelecaoIterator.next();
				int codTop = notaVO.asInt("TipoOperacao.CODTIPOPERDESTINO");
				int codEmp = notaVO.asInt("CODEMP");
				String antAtualEst = StringUtils.getNullAsEmpty(notaVO.asString("TipoOperacao.ATUALEST"));
				// Provision is "S" only when ATUALFIN is nonzero and TIPATUALFIN is "P". Any other
				// pair gives "N".
				String antProvisaoFin = notaVO.asInt("TipoOperacao.ATUALFIN") != 0 && "P".equals(notaVO.asString("TipoOperacao.TIPATUALFIN")) ? "S" : "N";

				cabOrigemVO = null;

				for (Iterator<?> ite = notasSelecaoVOs.iterator(); ite.hasNext();) {
					DynamicVO notaSelecaoVO = (DynamicVO) ite.next();
					
					setVlrMoeda(vlrMoedaPorNota, notaSelecaoVO.asBigDecimal("NUNOTA"));
					
					// The first note is the reference. Every note, including the first, must match
					// its destination TOP, stock update, financial provision and, when stock is
					// validated first, its company.
					if (codTop != notaSelecaoVO.asInt("TipoOperacao.CODTIPOPERDESTINO")) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04630", new Exception("Programa não está preparado para juntar TOP Destino diferentes."));
					}
					
					if (cfg.isValidarEstoqueAntes() && codEmp != notaSelecaoVO.asInt("CODEMP")) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04631", new Exception("Programa não está preparado para juntar Empresas diferentes."));
					}
					
					if (!antAtualEst.equals(notaSelecaoVO.asString("TipoOperacao.ATUALEST"))) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04632", new Exception("Programa não está preparado para juntar Atualizações de Estoque diferentes."));
					}
					
					String provisaoFin = notaSelecaoVO.asInt("TipoOperacao.ATUALFIN") != 0 && "P".equals(notaSelecaoVO.asString("TipoOperacao.TIPATUALFIN")) ? "S" : "N";
					if (!antProvisaoFin.equals(provisaoFin)) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04633", new Exception("Programa não está preparado para juntar com Provisão Financeira diferentes."));
					}

					// With an explicit origin the header is opened once. Without one it is
					// reopened for every note, so cabOrigemVO ends up holding the last note of the
					// selection.
					if (cabOrigemVO == null && nuNotaOrigem != null) {
						abreCabecalhoNotaOrigem(nuNotaOrigem, false);
					} else if (nuNotaOrigem == null) {
						abreCabecalhoNotaOrigem(notaSelecaoVO.asBigDecimal("NUNOTA"), false);
					}

					if (notaSelecaoVO != null) {
						DynamicVO topOrigemVO = notaSelecaoVO.asDymamicVO("TipoOperacao");

						// When topFaturaVO is null the restriction check is skipped.
						if ((topOrigemVO != null) && (topFaturaVO != null)) {
							RestricaoTopUtil.validarRestricaoExcecaoTOPDestino(topOrigemVO.asBigDecimal("CODTIPOPER"), topFaturaVO.asBigDecimal("CODTIPOPER"));
						}
					}
				}

				notasFaturadas.addAll(fatura2(notasSelecao, nuNotaOrigem, jdbcWrapper));
			}

			// The message wording is singular for 1 and plural above 1.
			if (qtdItensIgnoradosFaltaEstoque > 0) {
				String mensagem = " item não foi faturado por falta de estoque.";
				if (qtdItensIgnoradosFaltaEstoque > 1) {
					mensagem = " itens não foram faturados por falta de estoque.";
				}
				mensagens.add(qtdItensIgnoradosFaltaEstoque + mensagem);
			}
			
			if (qtdItensParciaisFaltaEstoque > 0) {
				String mensagem = " item foi faturado parcialmente por falta de estoque.";
				if (qtdItensParciaisFaltaEstoque > 1) {
					mensagem = " itens foram faturados parcialmente por falta de estoque.";
				}
				mensagens.add(qtdItensParciaisFaltaEstoque + mensagem);
			}
			
			// Puts back the saved QTDCONFERIDA of items that were left out of the selection. It
			// runs only on the normal path; an exception thrown earlier leaves the adjusted values
			// in place.
			if (!paramCortarItensNaoSeleconados && !qtdItensOriginal.isEmpty()) {
				for (DynamicVO notaVO : notasSelecaoVOs) {
					Collection<PersistentLocalEntity> itensEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.USOPROD <> 'D'", new Object[] { notaVO.asBigDecimal("NUNOTA") }));
					
					for (PersistentLocalEntity itemEntity : itensEntity) {
						DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
						String key = "";
						if (cfg.isPlanejamentoEntrega()) {
							key = itemVO.asBigDecimal("NUNOTA") + "-" + cfg.getCodParcDestino() + "-" + itemVO.asBigDecimal("SEQUENCIA");
						} else {
							key = itemVO.asBigDecimal("NUNOTA") + "-" + itemVO.asBigDecimal("SEQUENCIA");
						}
						if (qtdItensOriginal.containsKey(key)) {
							itemVO.setProperty("QTDCONFERIDA", qtdItensOriginal.get(key));
							itemEntity.setValueObject((EntityVO) itemVO);
						}
					}
				}
			}
			
			// Returns the local set, which keeps billing order and drops duplicate note numbers.
			return notasFaturadas;
		} finally {
			if (idSessaoFaturamento != null) {
				finalizaSessaoFaturamento(idSessaoFaturamento);
			}
		}
	}

	// Rejects billing when the destination TOP validates the purchase table by CR but the origin
	// TOP has it set to "N".
	private void validarTop(Collection<DynamicVO> notasSelecao) throws Exception {
		if (notasSelecao.size() > 1 ) {
		
			for (DynamicVO notaVO : notasSelecao) {
				DynamicVO topDestinoVO;
				DynamicVO topOrigemVO = notaVO.asDymamicVO("TipoOperacao");
				BigDecimal codTop;			
				
				// With several notes, each note's destination TOP comes from its origin TOP when
				// usaTopDestino is set and the code is nonzero. Otherwise it falls back to the
				// configured TOP and fails if neither exists.
				if (cfg.usaTopDestino && topOrigemVO.asInt("CODTIPOPERDESTINO") != 0) {
					codTop = topOrigemVO.asBigDecimal("CODTIPOPERDESTINO"); 
				} else if (cfg.getCodTipOper() != null) {
					codTop = cfg.getCodTipOper();					
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04635", new Exception("Erro interno: o Tipo de Operação não foi informado."));									
				}
				
				topDestinoVO = getTipoOperacao(codTop);
				
				if ("S".equals(topDestinoVO.asString("VALTBCOMPCR")) && "N".equals(topOrigemVO.asString("VALTBCOMPCR"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04634", new Exception("Conflito de configurações:\n Para faturamento da nota " + notaVO.asBigDecimal("NUNOTA") + " com a TOP " + topDestinoVO.asBigDecimal("CODTIPOPER") + "-" + topDestinoVO.asString("DESCROPER") + ", deve ser utilizada a marcação 'Validar Tabela de compra por CR' na TOP de origem."));
				}								
			}
			
		} else {
			// For a single note only the configured TOP is used. If no record is found, the check
			// is skipped.
			Collection<DynamicVO> topsDestinoVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[]{cfg.getCodTipOper()}));			
			
			if (!topsDestinoVO.isEmpty()) {
				DynamicVO topDestinoVO = topsDestinoVO.iterator().next();
				if ("S".equals(topDestinoVO.asString("VALTBCOMPCR"))) {
					for(DynamicVO notaVO : notasSelecao) {
						DynamicVO topOrigemVO = notaVO.asDymamicVO("TipoOperacao");
						if (topOrigemVO != null && "N".equals(topOrigemVO.asString("VALTBCOMPCR"))) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04634", new Exception("Conflito de configurações:\n Para faturamento da nota " + notaVO.asBigDecimal("NUNOTA") + " com a TOP " + topDestinoVO.asBigDecimal("CODTIPOPER") + "-" + topDestinoVO.asString("DESCROPER") + ", deve ser utilizada a marcação 'Validar Tabela de compra por CR' na TOP de origem."));							
						}						
					}
				}							
			}
			
		}
		
	}

    private NativeSql abreIte(Collection<BigDecimal> notas, String usoProd) throws Exception {
        if (notas == null || notas.size() == 0) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04636", new IllegalArgumentException("Nenhuma nota informada para faturamento."));
        }

        // The partner filter below reads CODPARC and CODTIPVENDA from this VO.
        if (cfg.isFaturarPorParceiro() && cabFaturamentoParceiroVO == null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04637", new IllegalStateException("Erro interno: o faturamento por parceiro foi ativado mas nenhum cabeçalho de nota foi informado."));
        }

        // A single-note query is used when not billing by partner, or when billing one note with
        // no conference number. Transfer billing below always forces the multi-note form.
        boolean unica = !cfg.isFaturarPorParceiro() || (notas.size() == 1 && cfg.getNuConferencia() == null);

        if (cfg.isFaturarTransbordo()) {
            unica = false;
        }


        StringBuffer queSomaIte = new StringBuffer();
        Map<String, Object> paramsByName = new HashMap<String, Object>();

        // montando a query que vai buscar os itens que serão agrupados
        if (unica) {
            // Only the first note number is bound here. In this form any further notes in the
            // collection do not enter the SELECT.
            BigDecimal nuNota = notas.iterator().next();
            if ("1".equals(this.cfg.getTipMov())) {
                queSomaIte.append("SELECT TGFITE.* FROM TGFITE, TGFCAB WHERE TGFCAB.NUNOTA = TGFITE.NUNOTA AND TGFITE.NUNOTA = :NUNOTA ");
            } else if (faturaPeloEstWMS) {
                queSomaIte.append("SELECT /*QTDWMS*/, TGFITE.* FROM TGFITE WHERE NUNOTA = :NUNOTA ");
            } else if (faturarPelaConferencia) {
                queSomaIte.append("SELECT /*QTDESTCONF*/, TGFITE.* FROM TGFITE /*START_MAIN_WHERE*/ WHERE NUNOTA = :NUNOTA ");
            } else {
                queSomaIte.append("SELECT TGFITE.* FROM TGFITE WHERE NUNOTA = :NUNOTA ");
            }

            paramsByName.put("NUNOTA", nuNota);
        } else {
            queSomaIte.append("SELECT ");

            // Adiciona os produtos pai
            queSomaIte.append("  CASE WHEN TGFITE.USOPROD = 'D' THEN ( SELECT ");
            // Both branches build the same text key, product-location-control, for components
            // (USOPROD 'D') through TGFVAR. Other items get their own product code as text.
            // Dialect 0 takes the TO_CHAR and || form, the others CAST and +.
            if (dwfEntityFacade.getJdbcWrapper().getDialect() == 0) {
                queSomaIte.append(" TO_CHAR(PAI.CODPROD) || '-' || TO_CHAR(PAI.CODLOCALORIG) || '-' || PAI.CONTROLE");
            } else {
                queSomaIte.append(" CAST(PAI.CODPROD AS VARCHAR) + '-' + CAST(PAI.CODLOCALORIG AS VARCHAR) + '-' + PAI.CONTROLE ");
            }
            queSomaIte.append(" FROM TGFVAR VAR ");
            queSomaIte.append(", TGFITE PAI ");
            queSomaIte.append("WHERE VAR.NUNOTA = TGFITE.NUNOTA ");
            queSomaIte.append("AND VAR.SEQUENCIA = TGFITE.SEQUENCIA ");
            queSomaIte.append("AND VAR.NUNOTAORIG = TGFITE.NUNOTA ");
            queSomaIte.append("AND PAI.NUNOTA = VAR.NUNOTAORIG ");
            queSomaIte.append("AND PAI.SEQUENCIA = VAR.SEQUENCIAORIG ) ");
            queSomaIte.append(" ELSE  ");
            if (dwfEntityFacade.getJdbcWrapper().getDialect() == 0) {
                queSomaIte.append(" TO_CHAR(TGFITE.CODPROD) ");
            } else {
                queSomaIte.append(" CAST(TGFITE.CODPROD AS VARCHAR) ");
            }
            queSomaIte.append(" END AS PRODUTO_PAI ");

            queSomaIte.append(" , TGFITE.* ");

            if (this.cfg.getNuConferencia() != null) {
                queSomaIte.append(",(SELECT SUM(TGFCOI.QTD) FROM TGFCOI");
                queSomaIte.append(" WHERE TGFCOI.NUCONF = :TGFCOI_NUCONF");
                queSomaIte.append(" AND TGFCOI.NUNOTAORIG = TGFITE.NUNOTA");
                queSomaIte.append(" AND TGFCOI.SEQUENCIAORIG = TGFITE.SEQUENCIA)");
                queSomaIte.append(" AS QTDTGFCOI");
                queSomaIte.append(" FROM TGFITE WHERE ");
                paramsByName.put("TGFCOI_NUCONF", this.cfg.getNuConferencia());
            } else if ("1".equals(this.cfg.getTipMov())) {
                queSomaIte.append(" FROM TGFITE, TGFCAB WHERE TGFCAB.NUNOTA = TGFITE.NUNOTA AND ");
            } else if (faturaPeloEstWMS) {
                queSomaIte.append(", /*QTDWMS*/ FROM TGFITE WHERE ");
            } else if (faturarPelaConferencia) {
                queSomaIte.append(", /*QTDESTCONF*/ FROM TGFITE /*START_MAIN_WHERE*/ WHERE ");
            } else {
                queSomaIte.append(" FROM TGFITE WHERE ");
            }

            // adicionando as notas
            queSomaIte.append(" NUNOTA IN ( ");
            for (Iterator<BigDecimal> ite = notas.iterator(); ite.hasNext(); ) {
                BigDecimal nuNotaOrigem = ite.next();
                // Note numbers are written as literals. For notes 10 and 12 this yields "NUNOTA IN
                // ( 10,12 )".
                queSomaIte.append(nuNotaOrigem);
                if (ite.hasNext()) {
                    queSomaIte.append(",");
                }
            }
            queSomaIte.append(" ) ");
        }

        if ("O".equals(this.cfg.getTipMov()) || "P".equals(this.cfg.getTipMov()))
        {

            if (paramTemExtensaoGarantia)
                queSomaIte.append(" AND NOT EXISTS( SELECT 1 FROM TGFGAR WHERE CODGAR = TGFITE.CODPROD ) ");

            if (!producaoOtica) {
                queSomaIte.append(" AND PENDENTE = 'S' ");
            }
            if (paramInibeValidacaoMP) {
                queSomaIte.append(" AND USOPROD <> 'D' ");
            }
        } else if ("V".equals(this.cfg.getTipMov())) // ignora os itens do tipo D com QTDNEG=0
        {
            queSomaIte.append(" AND (USOPROD <> 'D' OR QTDNEG <> 0) ");
        }


        //  testa os itens do top de fechamento de lote
        if (cabOrigemVO.asInt("CODTIPOPER") == paramTopFechaLote) {
            queSomaIte.append(" AND (USOPROD <> 'M') ");
        }


        if (!faturaPeloEstWMS && !producaoOtica && !faturarPelaConferencia) {

            // ABS lets negative quantities count as pending. Example: QTDNEG -5, QTDENTREGUE 2,
            // QTDCONFERIDA 1 gives 5 - 2 - 1 = 2, so the item is kept.
            queSomaIte.append(" AND (ABS(QTDNEG) - ABS(QTDENTREGUE) - QTDCONFERIDA) > 0 ");
        }


        if (StringUtils.getEmptyAsNull(usoProd) != null) {
            queSomaIte.append(" AND (").append(usoProd).append(")");
        }

        if (!cfg.isFaturarMarcadoSolCompra()) {
            queSomaIte.append(" AND (TGFITE.SOLCOMPRA IS NULL OR TGFITE.SOLCOMPRA = 'N') ");
        }

        // fora da entrega com transbordo, filtra as notas pelo parceiro selecionado
        if (!cfg.isFaturarTransbordo() && !unica) {
            if (!agrupaTipNegoc) {
                queSomaIte.append(" AND EXISTS ( SELECT 1 FROM TGFCAB CAB WHERE CAB.NUNOTA = TGFITE.NUNOTA ");
                // Partner and sale type are written as integer literals. Without agrupaTipNegoc
                // the sale type must also match.
                queSomaIte.append(" AND CAB.CODPARC = ").append(cabFaturamentoParceiroVO.asInt("CODPARC"));
                inserirFiltroPorContato(queSomaIte);
                queSomaIte.append(" AND CAB.CODTIPVENDA = ").append(cabFaturamentoParceiroVO.asInt("CODTIPVENDA")).append(" )");
            } else {
                queSomaIte.append(" AND EXISTS ( SELECT 1 FROM TGFCAB CAB WHERE CAB.NUNOTA = TGFITE.NUNOTA ");
                queSomaIte.append(" AND CAB.CODPARC = ").append(cabFaturamentoParceiroVO.asInt("CODPARC"));
                inserirFiltroPorContato(queSomaIte);
                queSomaIte.append(" )");
            }

            inserirFiltroEnderecoEntrega(queSomaIte);
        }


        // restringe às sequências informadas para cada nota nos itens a faturar
        if (cfg.getItensQtdFaturar() != null) {
            queSomaIte.append(" AND (");
            for (Iterator<BigDecimal> iteNota = notas.iterator(); iteNota.hasNext(); ) {
                BigDecimal nuNota = iteNota.next();

                Map<BigDecimal, BigDecimal> itens = cfg.getItensQtdFaturar().get(nuNota);
                queSomaIte.append(" (NUNOTA = ").append(nuNota).append(" AND SEQUENCIA IN( ");

                // Only the sequence keys are used here. The mapped quantities do not enter the
                // query.
                for (Iterator<Map.Entry<BigDecimal, BigDecimal>> ite = itens.entrySet().iterator(); ite.hasNext(); ) {
                    Map.Entry<BigDecimal, BigDecimal> entry = ite.next();
                    BigDecimal sequencia = entry.getKey();
                    queSomaIte.append(sequencia);

                    if (ite.hasNext())
                        queSomaIte.append(" , ");
                }
                queSomaIte.append(" ))");

                if (iteNota.hasNext())
                    queSomaIte.append(" OR ");
            }
            queSomaIte.append(" )");
        }

        // Marks the end of the filter block reused by the QTDESTCONF subquery. New filters must be
        // appended before this line to reach that subquery.
        queSomaIte.append("/*END_MAIN_WHERE*/");

        // These markers let the ORDER BY be moved out when the query is wrapped.
        queSomaIte.append("/*START_ORDER_BY*/");

        queSomaIte.append(" ORDER BY ");
        if ("1".equals(cfg.getTipMov()))
            queSomaIte.append(" TGFCAB.DTNEG, TGFCAB.NUNOTA, ");

        if (paramOrdenaProdDescTotal) {
            // Items whose net value (total minus discount minus VLRREPRED) is zero sort before the
            // others.
            queSomaIte.append(" CASE WHEN (VLRTOT - VLRDESC - VLRREPRED) = 0 THEN 0 ELSE 1 END, ");
        }

        // Grouping modes order by product, location and control, so items to be merged come out
        // adjacent.
        if ((!unica && !paramAceitaProdRepetido) || paramAgruparFatCompra || paramAgruparSempre || paramAgruparProdComum)
        {
            queSomaIte.append(" CODPROD, CODLOCALORIG, CONTROLE ");
        } else if (paramOrdemItens == 0) {
            queSomaIte.append(" SEQUENCIA ");
        } else {
            queSomaIte.append(" CODPROD, CODLOCALORIG, CONTROLE ");
        }

        if (!unica) {
            // Orders by the first select column, which in the multi-note form is PRODUTO_PAI, also
            // inside the outer X.* wrapper.
            queSomaIte.append(", 1");
        }

        queSomaIte.append("/*END_ORDER_BY*/");


        if (faturaPeloEstWMS) {
            // Fills the placeholder left in the SELECT with the quantity separated in WMS, taken
            // as 0 when there is none.
            StringUtils.replaceString("/*QTDWMS*/", "(SELECT nullValue(SUM(WITE.QTDWMS),0) FROM TGWITE WITE WHERE TGFITE.NUNOTA = WITE.NUNOTA AND TGFITE.SEQUENCIA = WITE.SEQNOTA) AS QTDSEPWMS", queSomaIte, true);
        } else if (faturarPelaConferencia) {
            StringBuffer qtdEstConf = new StringBuffer();
            qtdEstConf.append(" (SELECT SUM(nullValue(COI2.QTDCONFVOLPAD,0)) FROM TGFCOI2 COI2 ");
            qtdEstConf.append(" INNER JOIN TGFCON2 CON2 ON(CON2.NUCONF = COI2.NUCONF) ");
            qtdEstConf.append(" INNER JOIN TGFCAB CABCONF ON(CABCONF.NUCONFATUAL = CON2.NUCONF) ");
            qtdEstConf.append(" WHERE CABCONF.NUNOTA = TGFITE.NUNOTA AND ");
            qtdEstConf.append("  \t  COI2.CODPROD = TGFITE.CODPROD AND ");
            qtdEstConf.append(" \t  ( COI2.CONTROLE = TGFITE.CONTROLE ");
            qtdEstConf.append("         OR ( EXISTS (SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = TGFITE.CODPROD AND PRO.TIPCONTEST = 'L')");
            qtdEstConf.append("              AND (COI2.CONTROLE = TGFITE.CONTROLE OR TGFITE.CONTROLE = ' ')");
            qtdEstConf.append("              AND (NOT EXISTS (SELECT 1 FROM TGFCCO C INNER JOIN TGFTOP T ON (C.NUCCO = T.NUCCO) WHERE T.CODTIPOPER = CABCONF.CODTIPOPER AND T.DHALTER = CABCONF.DHTIPOPER AND nullValue(C.EXPLODIRLOTE,'N') = 'S')");
            qtdEstConf.append("                   OR EXISTS (SELECT 1 FROM TGFCCO C INNER JOIN TGFTOP T ON (C.NUCCO = T.NUCCO) WHERE T.CODTIPOPER = CABCONF.CODTIPOPER AND T.DHALTER = CABCONF.DHTIPOPER AND nullValue(C.IGNORACONTROLELOTE,'N') = 'S')");
            qtdEstConf.append("                  )");
            qtdEstConf.append("             )");
            qtdEstConf.append("       )");
            qtdEstConf.append(" )");

            qtdEstConf.append(" * ((TGFITE.QTDNEG - TGFITE.QTDCONFERIDA - TGFITE.QTDENTREGUE) ");
            // Spreads the conferred quantity over items of the same note, product and control in
            // proportion to their pending quantity. Example: 10 conferred, this item pending 4 of
            // 8 gives 10 * 4 / 8 = 5. A zero sum divides by 1 instead.
            qtdEstConf.append(" / (SELECT CASE WHEN SUM(I.QTDNEG - I.QTDCONFERIDA - I.QTDENTREGUE) = 0 THEN 1 ELSE SUM(I.QTDNEG - I.QTDCONFERIDA - I.QTDENTREGUE) END FROM TGFITE I ");
            // The markers exist only if the faturarPelaConferencia branch built the SELECT. In the
            // multi-note form a non-null conference number takes the TGFCOI branch first, so the
            // markers are missing and this throws.
            if (queSomaIte.indexOf("/*START_MAIN_WHERE*/") == -1 || queSomaIte.indexOf("/*END_MAIN_WHERE*/") == -1) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E04638", new Exception("Erro Interno: Não foi possível montar a consulta que faz o faturamento via Quantidade Conferida."));
            }
            // reaproveita o filtro principal da consulta na subconsulta de proporção
            qtdEstConf.append(queSomaIte.substring(queSomaIte.indexOf("/*START_MAIN_WHERE*/") + "/*START_MAIN_WHERE*/".length(), queSomaIte.indexOf("/*END_MAIN_WHERE*/")));
            qtdEstConf.append("  AND I.NUNOTA = TGFITE.NUNOTA ");

            if (cabOrigemVO != null) {
                // Reads the conference configuration through the operation type of the source
                // note. When it is "S", kit components are left out of the denominator.
                String ignoraComponentKit = cabOrigemVO.asDymamicVO("TipoOperacao").asDymamicVO("ConfiguracaoConferencia").asString("IGNORACOMPONENTKIT");
                if ("S".equals(ignoraComponentKit)) {
                    qtdEstConf.append(" AND I.USOPROD <> 'D' ");
                }
            }

            qtdEstConf.append("  AND I.CODPROD = TGFITE.CODPROD AND I.CONTROLE = TGFITE.CONTROLE ");
            qtdEstConf.append(" )) ");
            qtdEstConf.append(" AS QTDESTCONF ");


            StringUtils.replaceString("/*QTDESTCONF*/", qtdEstConf.toString(), queSomaIte, true);
        }

        // envolve a consulta para filtrar pela quantidade conferida, movendo o ORDER BY para fora
        if (faturarPelaConferencia && !faturaPeloEstWMS) {
            // Extracts the ORDER BY text first, then deletes it together with the start marker, so
            // it can be re-appended after the wrapping SELECT closes.
            String orderBy = queSomaIte.substring(queSomaIte.indexOf("/*START_ORDER_BY*/") + "/*START_ORDER_BY*/".length(), queSomaIte.indexOf("/*END_ORDER_BY*/"));
            queSomaIte.replace(queSomaIte.indexOf("/*START_ORDER_BY*/"), queSomaIte.indexOf("/*END_ORDER_BY*/"), "");
            queSomaIte.insert(0, "SELECT X.* FROM( ");
            // Keeps items with a positive conferred share. Items with no conference data are kept
            // when their remaining quantity (QTDNEG - QTDCONFERIDA - QTDENTREGUE) is positive.
            queSomaIte.append(") X WHERE X.QTDESTCONF > 0 OR (X.QTDESTCONF IS NULL AND (X.QTDNEG - X.QTDCONFERIDA - X.QTDENTREGUE) > 0) ");
            queSomaIte.append(orderBy);
        }


        NativeSql sql = new NativeSql(jdbcWrapper);
        // Named parameters are bound only after the final SQL text is set, because the text is
        // still rewritten up to this point.
        sql.setReuseStatements(true);
        sql.appendSql(queSomaIte.toString());

        for (Map.Entry<String, Object> parameter : paramsByName.entrySet())
            sql.setNamedParameter(parameter.getKey(), parameter.getValue());

        return sql;
    }

  /**
     * Este método é utilizado na parte de pegar os dados dos itens para serem faturados
	 * @param notas lista de notas de origem
	 * @param usoProd filtro adicional aplicado aos itens, padrão = null
	 * @throws Exception
	 */
	private NativeSql abreIteAgrupada(Collection<BigDecimal> notas, String usoProd) throws Exception {
	    // The query sums the items of the origin notes for a single product. It leaves :CODPROD
	    // unbound for the caller to set. The same is true of :CODLOCAL and :CONTROLE outside
	    // transbordo, :VLRUNIT when tipMov is "2", and :USOPROD and :PRODUTO_PAI when the
	    // multi-note filter at the IN list is built.
	    NativeSql sql = new NativeSql(jdbcWrapper);
        sql.setReuseStatements(true);
        sql.appendSql("SELECT SUM(TGFITE.QTDNEG) AS QTDNEG, SUM(TGFITE.QTDENTREGUE) AS QTDENTREGUE ");
        sql.appendSql(" , SUM(TGFITE.QTDCONFERIDA) AS QTDCONFERIDA ");

	    if (faturaPeloEstWMS) {
			sql.appendSql(" , SUM(nullValue(WITE.QTDWMS,0)) AS QTDSEPWMS ");
		} else if (faturarPelaConferencia) {
            sql.appendSql(" , SUM(nullValue(CONF.QTDESTCONF,0)) AS QTDESTCONF ");
	    }

	    sql.appendSql(" , SUM(TGFITE.VLRDESC) AS VLRDESC");
	    sql.appendSql(" , SUM(TGFITE.VLRTOT) AS VLRTOT ");
	    sql.appendSql(" , SUM(TGFITE.BASEIPI) as BASEIPI ");
	    sql.appendSql(" , SUM(TGFITE.VLRIPI) as VLRIPI ");
	    sql.appendSql(" , SUM(TGFITE.BASEICMS) as BASEICMS ");
	    sql.appendSql(" , SUM(TGFITE.VLRICMS) as VLRICMS ");
	    sql.appendSql(" , SUM(TGFITE.BASESUBSTIT) as BASESUBSTIT ");
	    sql.appendSql(" , SUM(TGFITE.BASESUBSTSEMRED) as BASESUBSTSEMRED ");
	    sql.appendSql(" , SUM(TGFITE.VLRSUBST) as VLRSUBST ");
		sql.appendSql(" , SUM(TGFITE.VLRDESCBONIF) as VLRDESCBONIF ");
	    sql.appendSql(" , SUM(TGFITE.VLRREPRED) AS VLRREPRED ");
	    sql.appendSql(" , SUM(TGFITE.BASEISS) AS BASEISS ");
	    sql.appendSql(" , SUM(TGFITE.VLRISS) AS VLRISS ");
	    sql.appendSql(" , SUM(TGFITE.VLRACRESCDESC) as VLRACRESCDESC ");
	    sql.appendSql(" , SUM(TGFITE.VLRRETENCAO) AS VLRRETENCAO ");
	    sql.appendSql(" , (SUM(TGFITE.VLRTOT) /  SUM(TGFITE.QTDNEG)) AS VLRUNIT ");

	    if ("1".equals(cfg.getTipMov())) {
		    sql.appendSql(",TGFCAB.DTNEG ,TGFCAB.NUNOTA ");
	    }

	    if (cfg.isFaturarTransbordo()) {
		    sql.appendSql(" , TGFPRO.CODVOL");
	        sql.appendSql(" FROM TGFITE /*FATWMS_QTDWMS*/ /*FATESTCONF_QTDESTCONF*/, TGFPRO ");
		} else {
		    // Outside transbordo the unit is not grouped. The count of distinct units lets a
		    // result above 1 reveal mixed units among the summed items.
		    sql.appendSql(" , COUNT(DISTINCT TGFITE.CODVOL) as CODVOL ");
	        sql.appendSql(" FROM TGFITE /*FATWMS_QTDWMS*/ /*FATESTCONF_QTDESTCONF*/ ");
	    }

	    if (faturaPeloEstWMS) {
			// The markers in the FROM text must stay in sync with these replacements. Only one of
			// them is replaced, and the other remains as an inert SQL comment.
			StringUtils.replaceString("/*FATWMS_QTDWMS*/", "LEFT JOIN (SELECT NUNOTA, SEQNOTA, QTDWMS FROM TGWITE ) WITE ON(WITE.NUNOTA = TGFITE.NUNOTA AND WITE.SEQNOTA = TGFITE.SEQUENCIA)", sql.getSqlBuf());
		} else if (faturarPelaConferencia) {
			StringUtils.replaceString("/*FATESTCONF_QTDESTCONF*/", "LEFT JOIN (SELECT CABCONF.NUNOTA, COI2.CODPROD, COI2.CODVOL, COI2.CONTROLE, SUM(COI2.QTDCONFVOLPAD) AS QTDESTCONF FROM TGFCOI2 COI2 INNER JOIN TGFCON2 CON2 ON(CON2.NUCONF = COI2.NUCONF) INNER JOIN TGFCAB CABCONF ON(CABCONF.NUCONFATUAL = CON2.NUCONF) WHERE NOT EXISTS (SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = COI2.CODPROD AND PRO.TIPCONTEST = 'L') AND NOT EXISTS (SELECT 1 FROM TGFCCO C INNER JOIN TGFTOP T ON (C.NUCCO = T.NUCCO) WHERE T.CODTIPOPER = CABCONF.CODTIPOPER AND T.DHALTER = CABCONF.DHTIPOPER AND C.EXPLODIRLOTE = 'S') GROUP BY CABCONF.NUNOTA,COI2.CODPROD, COI2.CODVOL, COI2.CONTROLE) CONF ON (CONF.NUNOTA = TGFITE.NUNOTA AND CONF.CODPROD = TGFITE.CODPROD AND CONF.CONTROLE = TGFITE.CONTROLE)", sql.getSqlBuf());
	    }

		if ("1".equals(cfg.getTipMov())) {
			sql.appendSql(",TGFCAB ");
		}

		// Precedence makes this "not by partner, OR (one note AND no conferência)". When not
		// invoicing by partner, only the first note is queried and the rest of the collection is
		// not read. notas must not be empty here.
		boolean unica = (!cfg.isFaturarPorParceiro() || notas.size() == 1 && (cfg.getNuConferencia() == null ));

		if (cfg.isFaturarTransbordo()) {
			unica = false;
		}

		if (unica) {
			BigDecimal nuNota = notas.iterator().next();

			sql.appendSql(" WHERE TGFITE.NUNOTA = :NUNOTA ");
			sql.setNamedParameter("NUNOTA", nuNota);
		} else {
			StringBuffer buf = new StringBuffer();
			buf.append(" WHERE TGFITE.NUNOTA IN ( ");
			Iterator<BigDecimal> ite = notas.iterator();

			while (ite.hasNext()) {
				BigDecimal nuNotaOrigem = ite.next();
				buf.append(nuNotaOrigem);

				if (ite.hasNext()) {
					buf.append(",");
				}
			}

			buf.append(" ) ");

			// Use-and-consumption items coming from a variation are matched by the parent item's
			// product, local and control. They are joined as "CODPROD-CODLOCALORIG-CONTROLE", so
			// 10, 100 and 'A' give '10-100-A', compared with :PRODUTO_PAI.
			if (StringUtils.isEmpty(usoProd)){
				/*
				 * Itens de uso e consumo que vieram de variação são filtrados pelo produto, local e controle
				 * do item originário da variação
				 */
				buf.append("AND ((:USOPROD <> 'D' AND TGFITE.USOPROD <> 'D') OR (:USOPROD = 'D' AND TGFITE.USOPROD = 'D' AND ");

				// Dialect 0 concatenates with TO_CHAR and ||, and the other dialect uses CAST and
				// +. Both must produce the same text for :PRODUTO_PAI.
				if (dwfEntityFacade.getJdbcWrapper().getDialect() == 0) {
					buf.append("(SELECT TO_CHAR(PAI.CODPROD) || '-' || TO_CHAR(PAI.CODLOCALORIG) || '-' || PAI.CONTROLE");
				} else {
					buf.append("(SELECT CAST(PAI.CODPROD AS VARCHAR) + '-' + CAST(PAI.CODLOCALORIG AS VARCHAR) + '-' + PAI.CONTROLE ");
				}

				buf.append(" FROM TGFVAR VAR ");
				buf.append(", TGFITE PAI ");
				buf.append(" WHERE VAR.NUNOTA = TGFITE.NUNOTA ");
				buf.append(" AND VAR.SEQUENCIA = TGFITE.SEQUENCIA ");
				buf.append(" AND VAR.NUNOTAORIG = TGFITE.NUNOTA ");
				buf.append(" AND PAI.NUNOTA = VAR.NUNOTAORIG ");
				buf.append(" AND PAI.SEQUENCIA = VAR.SEQUENCIAORIG ) ");
				buf.append(" = :PRODUTO_PAI)) ");
			}

			if (cfg.isFaturarTransbordo()) {
	            sql.appendSql(buf.toString());
	        } else if (agrupaTipNegoc == false) {
				sql.appendSql(buf.toString());
				sql.appendSql(" AND EXISTS ( SELECT 1 FROM TGFCAB CAB WHERE CAB.NUNOTA = TGFITE.NUNOTA ");
				sql.appendSql(" AND CAB.CODPARC = ").appendSql(String.valueOf(cabFaturamentoParceiroVO.asInt("CODPARC")));
				inserirFiltroPorContato(sql.getSqlBuf());
				sql.appendSql(" AND CAB.CODTIPVENDA = ").appendSql(String.valueOf(cabFaturamentoParceiroVO.asInt("CODTIPVENDA"))).appendSql(")");
				inserirFiltroEnderecoEntrega(sql.getSqlBuf());

			} else {
				sql.appendSql(buf.toString());

				// Transbordo is already handled at the first branch, so this condition always
				// holds here.
				if (!cfg.isFaturarTransbordo()) {
					sql.appendSql(" AND EXISTS ( SELECT 1 FROM TGFCAB CAB WHERE CAB.NUNOTA = TGFITE.NUNOTA");
					sql.appendSql(" AND CAB.CODPARC = ").appendSql(String.valueOf(cabFaturamentoParceiroVO.asInt("CODPARC")));
					inserirFiltroPorContato(sql.getSqlBuf());
					sql.appendSql(")");
					inserirFiltroEnderecoEntrega(sql.getSqlBuf());
				}
		    }
		}

		// condiciona pelo código do produto e pelo código do controle
		sql.appendSql(" AND TGFITE.CODPROD = :CODPROD ");

	    if (!cfg.isFaturarTransbordo()) {
		    sql.appendSql(" AND TGFITE.CODLOCALORIG = :CODLOCAL ");
		    sql.appendSql(" AND TGFITE.CONTROLE = :CONTROLE ");
	    }

	    // tipMov must not be null here, because indexOf rejects null. Both "P" and "O" count as
	    // orders.
	    boolean ehPedido = (("P-O").indexOf(cfg.getTipMov())) > -1;

	    if (ehPedido) {

	        if (paramTemExtensaoGarantia) {
	            sql.appendSql(" AND NOT EXISTS( SELECT 1 FROM TGFGAR WHERE CODGAR = TGFITE.CODPROD )");
	        }
	        if (!producaoOtica) {
	            sql.appendSql(" AND TGFITE.PENDENTE = 'S' ");
	        }
	        if (paramInibeValidacaoMP) {
	            sql.appendSql(" AND TGFITE.USOPROD <> 'D' ");
	        }
	    } else if ("V".equals(cfg.getTipMov())) {
	    	//Nao considerar itens de uso e consumo com a quantidade igual a 0
	        sql.appendSql(" AND (TGFITE.USOPROD <> 'D' OR TGFITE.QTDNEG <> 0) ");
	    }

	    // The pending balance is required only when quantities do not come from WMS, optical
	    // production or conferência. For example QTDNEG 10, QTDENTREGUE 4 and QTDCONFERIDA 6 give
	    // 0, so the item is excluded, while QTDCONFERIDA 3 gives 3 and keeps it.
	    if (!faturaPeloEstWMS && !producaoOtica && !faturarPelaConferencia) {
			sql.appendSql(" AND (ABS(TGFITE.QTDNEG) - ABS(TGFITE.QTDENTREGUE) - TGFITE.QTDCONFERIDA) > 0 ");
	    }
	    //inclui o filtro informado
	    if (StringUtils.getEmptyAsNull(usoProd) != null) {
			// usoProd is appended as written and must be a complete SQL boolean expression.
			sql.appendSql(" AND (").appendSql(usoProd).appendSql(")");
		}
	   
	    if (cfg.isFaturarMarcadoSolCompra() == false) {
			sql.appendSql(" AND (TGFITE.SOLCOMPRA IS NULL OR TGFITE.SOLCOMPRA = 'N') ");
	    }

        // Verifica se deve faturar parcialmente os itens
    	if (cfg.getItensQtdFaturar() != null) {
    		sql.appendSql(" AND (");
        	Iterator<BigDecimal> iteNota = notas.iterator();
        	while (iteNota.hasNext()) {
            	BigDecimal nuNota = iteNota.next();
				Map<BigDecimal, BigDecimal> itens = (Map) cfg.getItensQtdFaturar().get(nuNota);
				sql.appendSql(" (NUNOTA = ").appendSql(nuNota.toString()).appendSql(" AND SEQUENCIA IN( ");
				Iterator<Map.Entry<BigDecimal, BigDecimal>> ite = itens.entrySet().iterator();

            	while (ite.hasNext()) {
                	Map.Entry<BigDecimal, BigDecimal> entry = ite.next();
                	BigDecimal sequencia = entry.getKey();

                	sql.appendSql(sequencia.toString());

                	if (ite.hasNext()) {
                    	sql.appendSql(" , ");
                	}
				}

            	sql.appendSql(" ))");

            	if (iteNota.hasNext()) {
                	sql.appendSql(" OR ");
            	}
			}
			sql.appendSql(" )");
    	}

	    // All WHERE conditions must be appended before this GROUP BY.
	    if (cfg.isFaturarTransbordo()) {
		    sql.appendSql(" AND TGFPRO.CODPROD = TGFITE.CODPROD ");
		    sql.appendSql(" AND NOT EXISTS( ");
		    sql.appendSql(" SELECT 1 FROM TGFVAR, TGFCAB ");
		    sql.appendSql(" WHERE TGFVAR.NUNOTAORIG = TGFITE.NUNOTA ");
	        sql.appendSql(" AND TGFVAR.SEQUENCIAORIG = TGFITE.SEQUENCIA ");
			sql.appendSql(" AND TGFCAB.NUNOTA = TGFVAR.NUNOTA ");
			sql.appendSql(" AND TGFCAB.CODTIPOPER = :CODTIPOPER ");
	        sql.appendSql(" AND TGFCAB.ORDEMCARGA = :ORDEMCARGA) ");
	        sql.appendSql(" GROUP BY TGFPRO.CODVOL ");
	        // topFaturaVO must be loaded whenever transbordo is on.
	        sql.setNamedParameter("CODTIPOPER", topFaturaVO.asBigDecimal("CODTIPOPER"));
	        sql.setNamedParameter("ORDEMCARGA", cfg.getOrdemCarga());
	   }

	    if ("1".equals(cfg.getTipMov())) {
	        sql.appendSql(" AND TGFCAB.NUNOTA = TGFITE.NUNOTA ");
	        sql.appendSql(" GROUP BY TGFCAB.DTNEG, TGFCAB.NUNOTA ");
	        sql.appendSql(" ORDER BY TGFCAB.DTNEG, TGFCAB.NUNOTA ");
	    }

	    if ("2".equals(cfg.getTipMov())) {
            sql.appendSql(" AND TGFITE.VLRUNIT = :VLRUNIT ");
        }
	    //chave nula para ser preenchida com a sequência a ser faturada se for o caso
	    sql.setNamedParameter("SEQUENCIA", null);

	    return sql;
	}

	/**
	 * Verifica se o parâmetro está ativo e se o pedido correspondente está configurado para faturar por endereço de entrega
	 * @return boolean
	 */
	private boolean isFaturamentoPorEnderecoEntrega() throws Exception{
		// Both checks require a loaded origin note whose TIPMOV is "P".
		return (paramFaturamentoPorEnderecoEntrega && cabOrigemVO != null && "P".equals(cabOrigemVO.asString("TIPMOV")));
	}

	/**
	 * Verifica se o parâmetro está ativo e se o pedido correspondente está configurado para faturar por contato
	 * @return boolean
	 */
	private boolean isFaturamentoPorContato() throws Exception{
		return (paramFaturamentoPorContato && cabOrigemVO != null && "P".equals(cabOrigemVO.asString("TIPMOV")));
	}

	/**
	 * Busca o parceiro e, quando for o caso, o contato do pedido para o endereço de entrega
	 * @throws Exception Erro ao buscar a entidade de endereço de entrega
	 */
	private void carregarDadosFaturamentoEnderecoEntrega() throws Exception {
		if (isFaturamentoPorEnderecoEntrega()) {
			try {
				parceiroFaturamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{cabFaturamentoParceiroVO.asBigDecimal("CODPARC")});

				// The contact is loaded only when the partner delivers to the contact's address
				// and the order has a non-zero contact. Otherwise the filter compares the contact
				// address with 0 and '0'.
				if (parceiroFaturamentoVO.asBoolean("ENTREGAENDCONTATO")
						&& (cabFaturamentoParceiroVO.asBigDecimalOrZero("CODCONTATO").intValue() != 0)) {
					contatoFaturamentoParceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contato", new Object[]{cabFaturamentoParceiroVO.asBigDecimal("CODPARC"), cabFaturamentoParceiroVO.asBigDecimal("CODCONTATO")});
				}
			} catch (Exception ex) {
				// A failure in either lookup is rethrown as this registered error.
				throw (Exception) SKError.registry(TSLevel.ERROR,"CORE_E04639", new Exception("Ocorreu um erro no agrupamento por endereço de entrega. Erro: Não foi possível encontrar o contato do pedido de Nro. único "+cabFaturamentoParceiroVO.asBigDecimal("NUNOTA")+"."));
			}
		}
	}

	/**
	 * Inclui a clausula FROM caso flag de agrupamento por endereço de entrega esteja marcada
	 * @param query Query a ser incluída da clausula FROM
	 * @throws Exception Erro ao inserir FROM
	 */
	private void inserirFrom(NativeSql query) throws Exception {
		if (isFaturamentoPorEnderecoEntrega()) {
			StringBuffer sbFrom = new StringBuffer();
			sbFrom.append(" INNER JOIN TGFPAR PAR ON(PAR.CODPARC = CAB.CODPARC) ");
			sbFrom.append(" LEFT JOIN TGFCTT CTT ON(CTT.CODPARC = PAR.CODPARC AND CTT.CODCONTATO = CAB.CODCONTATO) ");
			// The marker is replaced in both branches, so the final text never depends on it.
			StringUtils.replaceString("/* ${FROM_ENDERECO_ENTREGA} */",sbFrom.toString(), query.getSqlBuf(), false);
		} else {
			StringUtils.replaceString("/* ${FROM_ENDERECO_ENTREGA} */","", query.getSqlBuf(), false);
		}
	}

	/**
	 * Inclui o tipo de agrupamento de faturamento no Group By, quando necessário
	 * @param query Query a ser incluída na clausula Group by
	 * @throws Exception Erro ao inserir Group By
	 */
	private void inserirGroupBy(NativeSql query) throws Exception{
		if (isFaturamentoPorEnderecoEntrega()) {
			StringBuffer sbGroupBy = new StringBuffer();

			// The address key is CODEND, CODBAI and NUMEND concatenated, so 12, 3 and '45' give
			// '12345'. Dialect 0 uses ||, and the other dialect uses +.
			if(dwfEntityFacade.getJdbcWrapper().getDialect() == 0) {
				sbGroupBy.append(", CASE");
				sbGroupBy.append("    WHEN nullValue(PAR.ENTREGAENDCONTATO,'N') = 'S' THEN nullValue(CTT.CODEND,0) || nullValue(CTT.CODBAI,0) || nullValue(CTT.NUMEND,'0')");
				sbGroupBy.append("    ELSE nullValue(PAR.CODEND,0) || nullValue(PAR.CODBAI,0) || nullValue(PAR.NUMEND,'0')");
				sbGroupBy.append("  END");
			} else {
				sbGroupBy.append(", CASE");
				sbGroupBy.append("    WHEN nullValue(PAR.ENTREGAENDCONTATO,'N') = 'S' THEN nullValue(CTT.CODEND,0) + nullValue(CTT.CODBAI,0) + nullValue(CTT.NUMEND,'0')");
				sbGroupBy.append("    ELSE nullValue(PAR.CODEND,0) + nullValue(PAR.CODBAI,0) + nullValue(PAR.NUMEND,'0')");
				sbGroupBy.append("  END");
			}

			query.appendSql(sbGroupBy.toString());
		} else if (isFaturamentoPorContato()) {
			// Grouping by contact applies only when delivery address grouping is off.
			query.getSqlBuf().append(", CAB.CODCONTATO ");
		}
	}

	/**
	 * Inclui clausula WHERE com o trecho de endereço de entrega a ser utilizado.
	 * @param sb Query a ser incluída da clausula WHERE
	 * @throws Exception Erro ao inserir WHERE
	 */
	private void inserirFiltroEnderecoEntrega(StringBuffer sb) throws Exception{
		if (isFaturamentoPorEnderecoEntrega()) {
			// The defaults 0 and '0' mirror the nullValue defaults in the SQL, so a missing value
			// matches a null column.
			BigDecimal codEnd = contatoFaturamentoParceiroVO != null ? contatoFaturamentoParceiroVO.asBigDecimalOrZero("CODEND") : BigDecimal.ZERO;
			BigDecimal codBai = contatoFaturamentoParceiroVO != null ? contatoFaturamentoParceiroVO.asBigDecimalOrZero("CODBAI") : BigDecimal.ZERO;
			String numEnd = contatoFaturamentoParceiroVO != null && contatoFaturamentoParceiroVO.asString("NUMEND") != null ? contatoFaturamentoParceiroVO.asString("NUMEND") : "0";

			StringBuffer sbWhere = new StringBuffer();
			sbWhere.append(" AND EXISTS (");
			sbWhere.append("    SELECT 1");
			sbWhere.append("    FROM TGFCAB CAB");
			sbWhere.append("      INNER JOIN TGFPAR PAR ON(PAR.CODPARC = CAB.CODPARC)");
			sbWhere.append("      LEFT JOIN TGFCTT CTT ON(CTT.CODPARC = PAR.CODPARC AND CTT.CODCONTATO = CAB.CODCONTATO)");
			sbWhere.append("    WHERE");
			sbWhere.append("      CAB.NUNOTA = TGFITE.NUNOTA");
			sbWhere.append("      AND CAB.CODPARC = ").append(String.valueOf(cabFaturamentoParceiroVO.asInt("CODPARC")));
			sbWhere.append(" \t  AND ((nullValue(PAR.ENTREGAENDCONTATO,'N') = 'N'");
			// parceiroFaturamentoVO must already be loaded by
			// carregarDadosFaturamentoEnderecoEntrega.
			sbWhere.append(" \t        AND nullValue(PAR.CODEND,0) = ").append(parceiroFaturamentoVO.asBigDecimalOrZero("CODEND"));
			sbWhere.append("            AND nullValue(PAR.CODBAI,0) = ").append(parceiroFaturamentoVO.asBigDecimalOrZero("CODBAI"));
			// NUMEND is text inside quotes, so quotes are doubled and O'Neil becomes 'O''Neil'.
			sbWhere.append("            AND nullValue(PAR.NUMEND,'0') = '").append(escaparLiteral(parceiroFaturamentoVO.asString("NUMEND") != null ? parceiroFaturamentoVO.asString("NUMEND") : "0")).append("'");
			sbWhere.append("           )");
			sbWhere.append("\t\t  OR (nullValue(PAR.ENTREGAENDCONTATO,'N') = 'S'");
			sbWhere.append("            AND nullValue(CTT.CODEND,0) = ").append(codEnd);
			sbWhere.append("\t\t\tAND nullValue(CTT.CODBAI,0) = ").append(codBai);
			sbWhere.append("\t\t\tAND nullValue(CTT.NUMEND,'0') = '").append(escaparLiteral(numEnd)).append("'");
			sbWhere.append("\t\t  ))) ");

			sb.append(sbWhere.toString());
		}
	}

	/**
	 * Duplica as aspas simples para uso do valor dentro de um literal SQL
	 * @param valor texto a ser incluído entre aspas simples
	 * @return texto com as aspas simples duplicadas
	 */
	private static String escaparLiteral(String valor) {
		// null stays null.
		return valor == null ? null : valor.replace("'", "''");
	}

	private void inserirFiltroPorContato(StringBuffer sb) throws Exception {
		// A zero or absent CODCONTATO means the order has no contact, and no filter is added.
		if (cfg.isFaturarPorParceiro()
				&& paramFaturamentoPorContato
				&& (cabFaturamentoParceiroVO.asBigDecimalOrZero("CODCONTATO").intValue() != 0)
				&& cabOrigemVO != null
				&& "P".equals(cabOrigemVO.asString("TIPMOV"))) {

			sb.append(" AND CAB.CODCONTATO = ").append(String.valueOf(cabFaturamentoParceiroVO.asBigDecimal("CODCONTATO"))).append(" ");
		}
	}

    private void ajustarSegundaFase(DynamicVO cabVO) {
        // Always throws the registered CORE_E04640 error.
        throw (IllegalStateException) SKError.registry(TSLevel.ERROR,"CORE_E04640", new IllegalStateException("Erro SNK9898: Favor entrar em contato com nosso suporte"));
    }

    /**
     * Filter set passed to the stock-by-control lookup. Either controle or multiControles narrows
     * the lots, and a null controle leaves the lot open.
     */
    public static class ParamsEstControle {
        public String statusLote;
        public boolean validaVencimentoLaudoEst;
        public BigDecimal codEmp;
        public BigDecimal codLocal;
        public BigDecimal codProd;
        public BigDecimal paramQtdDiasValidadeLaudoPai;
        public boolean paramEstoqueMenosReserva;
        public BigDecimal paramCodLocalFatFIFO;
        public String controle;
        public List<String> multiControles;
    }

    /**
     * Points every financial record of the note to the first configured account and its bank. An
     * account of zero means none is configured.
     */
    private void alterarContas(BigDecimal nuNota) throws Exception {

        int c1 = BigDecimalUtil.getValueOrZero(cfg.getConta1()).intValue();
        int c2 = BigDecimalUtil.getValueOrZero(cfg.getConta2()).intValue();

        if (c1 != 0) {
            DynamicVO contaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { cfg.getConta1() });
            Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { nuNota }));

            Iterator<?> ite = financeiros.iterator();

            while (ite.hasNext()) {
                PersistentLocalEntity financeiroEntity = (PersistentLocalEntity) ite.next();
                DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();

                // An exclusive account may only be used by financial records of the same company
                // as the account.
                if ("S".equals(contaVO.asString("EXCLUSIVA"))) {
                    if (finVO.asInt("CODEMP") != contaVO.asInt("CODEMP")) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04641", new Exception("Conta exclusiva de outra empresa"));
                    }
                }

                finVO.setProperty("CODCTABCOINT", cfg.getConta1());
                finVO.setProperty("CODBCO", contaVO.asBigDecimal("CODBCO"));

                financeiroEntity.setValueObject((EntityVO) finVO);
            }
        }
        // A second account is accepted only when it is zero or equals the first. This check runs
        // after the first account has already been applied.
        if ((c2 != 0) && (c2 != c1)) {
            // Contas diferentes entre as configurações não são suportadas
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04642", new Exception("Erro SNK9898: Contas diferentes n\u00e3o suportado. Entre em contato com nosso suporte"));
        }
    }

    /**
     * Copies account and bank from the current row of rset to every financial record of the note,
     * so rset must already be positioned on a row.
     */
    private void atualizaComContaPedido(ResultSet rset, BigDecimal nuNota) throws Exception {
        Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { nuNota }));
        Iterator<?> ite = financeiros.iterator();

        while (ite.hasNext()) {
            PersistentLocalEntity financeiroEntity = (PersistentLocalEntity) ite.next();
            DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();
            finVO.setProperty("CODCTABCOINT", rset.getBigDecimal("CODCTABCOINT"));
            finVO.setProperty("CODBCO", rset.getBigDecimal("CODBCO"));
            financeiroEntity.setValueObject((EntityVO) finVO);
        }
    }

    /**
     * Removes only pending requests for this event on the note header or items: nothing released
     * yet and not reproved.
     */
    private void apagaSolicitacoEvento(BigDecimal nuNota, int evento) throws Exception {
        dwfEntityFacade.removeByCriteria(new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? and this.TABELA IN ('TGFCAB','TGFITE') and this.VLRLIBERADO = 0 and this.EVENTO = ? and this.REPROVADO = 'N'", new Object[] { nuNota, BigDecimal.valueOf(evento) }));
    }

    /**
     * Checks only the lot already set on the item, and only when the operation type blocks expired
     * stock. If the lookup finds nothing, no check is made.
     */
    private void validarLoteVencido(DynamicVO itemVO) throws Exception {
        if (topFaturaVO.asBoolean("BLOQESTVENC")) {
            BigDecimal codLocal = itemVO.asBigDecimalOrZero("CODLOCALORIG");
            if (codLocal.intValue() == this.paramCodLocalFatFIFO.intValue())
                codLocal = BigDecimal.ZERO;

            ParamsEstControle params = new ParamsEstControle();
            params.paramCodLocalFatFIFO = this.paramCodLocalFatFIFO;
            params.paramEstoqueMenosReserva = this.paramEstoqueMenosReserva;
            params.paramQtdDiasValidadeLaudoPai = this.paramQtdDiasValidadeLaudoPai;
            params.codProd = itemVO.asBigDecimal("CODPROD");
            params.codLocal = codLocal;
            params.codEmp = itemVO.asBigDecimal("CODEMP");
            params.validaVencimentoLaudoEst = topFaturaVO.asBoolean("VALVCTLAUDOEST");
            params.statusLote = EstoqueHelpper.getStatusLote(itemVO.asString("STATUSLOTE"));
            params.controle = itemVO.asString("CONTROLE");

            Map<String, Object> mapResultado = getEstControle(jdbcWrapper, params);

            // Only a validity date earlier than the current date fails.
            if ((mapResultado != null) && (TimeUtils.compareOnlyDates((Timestamp) mapResultado.get("DTVAL"), TimeUtils.getNow()) < 0)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04643", new Exception(String.format("Produto %s com data de validade vencida para o Lote/Controle [%s].", itemVO.asBigDecimal("CODPROD"), (String) mapResultado.get("CONTROLE"))));
            }
        }
    }

    /**
     * Without a conference configuration the conference lot is never used.
     */
    private boolean isLoteDaConferencia() throws Exception {
        ConferenciaHelper confHelper = new ConferenciaHelper(cabOrigemVO.asBigDecimal("NUNOTA"));
        return confHelper.getConfiguracaoConferencia() == null ? false : confHelper.getConfiguracaoConferencia().asBoolean("EXPLODIRLOTE");
    }

    private boolean atualizaControle(String campoQtd, DynamicVO itemVO, ResultSet queSomaIte, DynamicVO cabVO) throws Exception {
        BigDecimal estoque = BigDecimal.ZERO;
        boolean result = true;

        // A local equal to the FIFO parameter is sent to the lookup as zero, and the local
        // actually found is written back to the item further down.
        BigDecimal codLocal = itemVO.asBigDecimalOrZero("CODLOCALORIG");
        if (codLocal.intValue() == this.paramCodLocalFatFIFO.intValue())
            codLocal = BigDecimal.ZERO;

        ParamsEstControle params = new ParamsEstControle();
        params.paramCodLocalFatFIFO = this.paramCodLocalFatFIFO;
        params.paramEstoqueMenosReserva = this.paramEstoqueMenosReserva;
        params.paramQtdDiasValidadeLaudoPai = this.paramQtdDiasValidadeLaudoPai;
        params.codProd = itemVO.asBigDecimal("CODPROD");
        params.codLocal = codLocal;
        params.codEmp = itemVO.asBigDecimal("CODEMP");
        params.validaVencimentoLaudoEst = topFaturaVO.asBoolean("VALVCTLAUDOEST");
        params.statusLote = EstoqueHelpper.getStatusLote(itemVO.asString("STATUSLOTE"));

        Map<String, Object> mapResultado = null;

        ConferenciaHelper confHelper = new ConferenciaHelper(cabOrigemVO.asBigDecimal("NUNOTA"));
        boolean considerarLoteDaConferencia = confHelper.getConfiguracaoConferencia() == null ? false : confHelper.getConfiguracaoConferencia().asBoolean("EXPLODIRLOTE");
        if (considerarLoteDaConferencia) {
            mapResultado = getLoteConferencia(jdbcWrapper, itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("QTDNEG"), params);

            // Lançar erro em caso de lote da conferência sem estoque
            if (mapResultado == null)
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E04644", new MGEModelException(String.format("A Configura\u00e7\u00e3o de Confer\u00eancia do <b>Pedido Nro \u00danico %s</b> est\u00e1 marcada para 'Detalhar lote pela confer\u00eancia' e o <b>Produto %s</b> foi conferido com <b>Lote %s</b>, mas n\u00e3o encontramos estoque desse lote no <b>Local %s</b> que foi informado no pedido.", cabOrigemVO.asBigDecimal("NUNOTA"), params.codProd, params.controle, params.codLocal)));
        }

        // Lookup order is the conference lot, then the lots from the production of this order
        // item, and finally any lot with no controle filter.
        if (mapResultado == null) {
            params.controle = null;
            params.multiControles = getLotesProducaoPedido(this.jdbcWrapper, queSomaIte.getBigDecimal("NUNOTA"), params.codProd, params.controle, queSomaIte.getBigDecimal("SEQUENCIA"));
            if (params.multiControles != null && !params.multiControles.isEmpty()) {
                mapResultado = getEstControle(jdbcWrapper, params);
            }
            // Caso o número do lote não exista no estoque
            if (mapResultado == null) {
                params.controle = null;
                mapResultado = getEstControle(jdbcWrapper, params);
            }
        }

        if (mapResultado != null) {
            // The date is reset to null when nothing is found, so a value from a previous item
            // does not carry over.
            ultimaDtValidade = (Timestamp) mapResultado.get("ultimaDtValidade");
        } else {
            ultimaDtValidade = null;
        }

        // With no lot or no positive stock, the item is zeroed only when billing of items in stock
        // or the ignore-validation parameter allows it. Otherwise billing stops.
        if ((mapResultado == null) || (BigDecimalUtil.getValueOrZero((BigDecimal) mapResultado.get("ESTOQUE")).doubleValue() <= 0)) {
            if (cfg.isFaturaEmEstoque() || this.paramIgnorarValidacaoEstoqueLoteAutomatico) {
                itemVO.setProperty("QTDNEG", BigDecimal.ZERO);
            } else {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04646", new Exception("N\u00e3o \u00e9 poss\u00edvel buscar lote autom\u00e1tico, pois n\u00e3o h\u00e1 estoque suficiente para o produto: " + itemVO.asBigDecimalOrZero("CODPROD")));
            }
        } else {
            if (topFaturaVO.asBoolean("BLOQESTVENC") && (TimeUtils.compareOnlyDates((Timestamp) mapResultado.get("DTVAL"), TimeUtils.getNow()) < 0)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04645", new Exception(String.format("Produto %s com data de validade vencida para o Lote/Controle [%s].", itemVO.asBigDecimal("CODPROD"), (String) mapResultado.get("CONTROLE"))));
            }

            if (topFaturaVO.asBoolean("VALVCTLAUDOEST")) {
                validaValidadeLaudo(itemVO.asBigDecimal("CODPROD"), (String) mapResultado.get("CONTROLE"));
            }

            estoque = BigDecimalUtil.getValueOrZero((BigDecimal) mapResultado.get("ESTOQUE"));
            itemVO.setProperty("CONTROLE", mapResultado.get("CONTROLE"));

            CentralItemNota cin = new CentralItemNota();
            // Values are recalculated after CONTROLE changes so the item stays consistent with the
            // chosen lot.
            cin.recalcularValores("CONTROLE", " ", itemVO, cabVO.asBigDecimal("NUNOTA"));

            // This compares the item's original local, not the zeroed one passed to the lookup.
            if (itemVO.asBigDecimalOrZero("CODLOCALORIG").intValue() == this.paramCodLocalFatFIFO.intValue()) {
                itemVO.setProperty("CODLOCALORIG", mapResultado.get("CODLOCAL"));
            }

            // When the lot holds less than the item asks for, the item is cut down to the stock
            // and the rest goes back into the summed row. For example, QTDNEG 10 and stock 4 leave
            // the item at 4, while campoQtd becomes 6 and VLRTOT is recomputed for those 6 at
            // VLRUNIT. A false result tells the caller that a remainder was written.
            if (itemVO.asDouble("QTDNEG") > estoque.doubleValue()) {
                result = false;

                BigDecimal resto = itemVO.asBigDecimalOrZero("QTDNEG").subtract(estoque);
                BigDecimal vlrUnitario = BigDecimalUtil.getValueOrZero(queSomaIte.getBigDecimal("VLRUNIT"));

                itemVO.setProperty("QTDNEG", estoque);

                // These updates change only the current row of the queSomaIte cursor, so the
                // result set must be updatable.
                queSomaIte.updateBigDecimal(campoQtd, resto);
                queSomaIte.updateBigDecimal("VLRTOT", getVlrTotal(cabVO, resto, vlrUnitario));
            }

        }
        return result;

    }

    /**
     * Lists the lot numbers produced for this order item and finished product, leaving out
     * processes with status C or C2. Resources are released even when the query fails.
     */
    private List<String> getLotesProducaoPedido(final JdbcWrapper jdbc, BigDecimal nuPedidoOrigem, BigDecimal codProdPA, String controle, BigDecimal seqnota) throws Exception {
        NativeSql sql = null;
        try {
            List<String> result = new ArrayList<>();
            sql = new NativeSql(jdbc);

            sql.appendSql(" SELECT ");
            sql.appendSql(" IPA.NROLOTE ");
            sql.appendSql(" FROM TPRIPA IPA ");
            sql.appendSql(" INNER JOIN TPRIPROC IPROC ON(IPROC.IDIPROC = IPA.IDIPROC) ");
            sql.appendSql(" WHERE ");
            sql.appendSql(" IPROC.NUNOTA = :NUNOTA ");
            sql.appendSql(" AND IPROC.SEQNOTA = :SEQUENCIA ");
            sql.appendSql(" AND IPA.CODPRODPA = :CODPRODPA ");
            sql.appendSql(" AND IPA.CONTROLEPA = :CONTROLEPA\t ");
            sql.appendSql(" AND IPROC.STATUSPROC NOT IN ('C', 'C2') ");
            sql.setNamedParameter("NUNOTA", nuPedidoOrigem);
            sql.setNamedParameter("CODPRODPA", codProdPA);
            sql.setNamedParameter("CONTROLEPA", ComercialUtils.trimControleEstoque(controle));
            sql.setNamedParameter("SEQUENCIA", seqnota);
            ResultSet rset = sql.executeQuery();
            while (rset.next()) {
                result.add(rset.getString("NROLOTE"));
            }
            return result;

        } finally {
            NativeSql.releaseResources(sql);
        }
    }

    /**
     * A product or lot with no row from the report query passes without error.
     */
    private void validaValidadeLaudo(BigDecimal codProd, String controle) throws Exception {
        Timestamp today = TimeUtils.clearTime(TimeUtils.getNow());
        NativeSql sqlDtLaudo = new NativeSql(jdbcWrapper);
        sqlDtLaudo.loadSql(this.getClass(), "CentralFaturamento_queDtValidLaudo.sql");
        sqlDtLaudo.setNamedParameter("TODAY", today);
        sqlDtLaudo.setNamedParameter("CODPROD", codProd);
        sqlDtLaudo.setNamedParameter("CONTROLE", controle);

        ResultSet rsLaudo = sqlDtLaudo.executeQuery();

        boolean possuiErro = false;
        if (rsLaudo.next()) {
            // When lot status is in use and the report has no validity date, the lot is rejected
            // if the second query returns no row.
            if (paramUtilizaStatusLote && rsLaudo.getTimestamp("DTVALIDADE") == null) {
                NativeSql sqlTGAASL = new NativeSql(jdbcWrapper);
                sqlTGAASL.appendSql("");

                sqlTGAASL.setNamedParameter("CODPROD", codProd);
                sqlTGAASL.setNamedParameter("CONTROLE", controle);

                ResultSet rs = sqlTGAASL.executeQuery();
                possuiErro = !rs.next();
            }

            // The expired-report flag is read only when the status check has not already failed.
            if (!possuiErro) {
                possuiErro = "S".equals(rsLaudo.getString("LAUDOVENCIDO"));
            }
        }

        if (possuiErro) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04647", new Exception(String.format("Produto %s com laudo vencido para o Lote/Controle [%s].", codProd, controle)));
        }
    }

    /**
     * Consumes lots from the conference, one lot per call, taking the first lot listed for the
     * product. If the lot has 10 and 4 are needed, 6 stay in it and 4 are reported. If the lot has
     * 3 and 4 are needed, the lot is dropped and only 3 are reported, so the caller splits the
     * item.
     */
    private Map<String, Object> getLoteConferencia(final JdbcWrapper jdbc, BigDecimal codProd, BigDecimal qtdNecessaria, ParamsEstControle params) throws Exception {
        // The per-product lot cache is built once per instance and then drained across calls. A
        // product with no lots yields null.
        if (lotesConferencia == null) {
            lotesConferencia = new HashMap<>();
            ConferenciaHelper confHelper = new ConferenciaHelper(cabOrigemVO.asBigDecimal("NUNOTA"));
            Collection<ConferenciaHelper.LoteConferencia> source = confHelper.getLotesDisponiveis(jdbc);
            for (ConferenciaHelper.LoteConferencia l : source) {
                Collection<ConferenciaHelper.LoteConferencia> lotes = lotesConferencia.get(l.getCodProd());
                if (lotes == null) {
                    lotes = new ArrayList<>();
                    lotesConferencia.put(l.getCodProd(), lotes);
                }
                lotes.add(l);
            }
        }

        Map<String, Object> mapResultado = null;

        Collection<ConferenciaHelper.LoteConferencia> lotes = lotesConferencia.get(codProd);
        if (lotes != null && !lotes.isEmpty()) {
            Iterator<ConferenciaHelper.LoteConferencia> iterator = lotes.iterator();
            ConferenciaHelper.LoteConferencia l = iterator.next();

            BigDecimal disponivel;
            if (l.getQtd().compareTo(qtdNecessaria) > 0) {
                // tirar os necessários
                l.setQtd(l.getQtd().subtract(qtdNecessaria));
                disponivel = qtdNecessaria;
            } else {
                // Remover o lote (pois acabou)
                iterator.remove();
                disponivel = l.getQtd();
            }

            // This overwrites controle on the caller's params, so the lot chosen here is what the
            // stock lookup and later error messages see.
            params.controle = l.getLote();
            mapResultado = getEstControle(jdbc, params);
            if (mapResultado != null)
                mapResultado.put("ESTOQUE", disponivel);
        }

        return mapResultado;
    }

    /**
     * Picks one of three queries by the product group's VALEST. It returns the first row's values,
     * or null when the query finds no row or VALEST is not G, S, A, L or E.
     */
    public static Map<String, Object> getEstControle(JdbcWrapper jdbc, CentralFaturamento.ParamsEstControle params) throws Exception {
        ResultSet resultSet = null;
        Map<String, Object> mapResultado = null;
        // This overwrites statusLote on the caller's params object, so the normalized value stays
        // there after the call.
        params.statusLote = EstoqueHelpper.getStatusLote(params.statusLote);
        NativeSql sqlControle = new NativeSql(jdbc);
        sqlControle.loadSql(CentralFaturamento.class, "CentralFaturamento_queEstControle.sql");
        NativeSql sqlControleS = new NativeSql(jdbc);
        sqlControleS.loadSql(CentralFaturamento.class, "CentralFaturamento_queEstControleS.sql");
        NativeSql sqlControleG = new NativeSql(jdbc);
        sqlControleG.loadSql(CentralFaturamento.class, "CentralFaturamento_queEstControleG.sql");
        // With no lot given, any lot with a non-blank CONTROLE qualifies and DTVAL is bound to
        // today at midnight. Otherwise DTVAL gets the zero date.
        if (StringUtils.getEmptyAsNull(params.controle) == null && (params.multiControles == null || params.multiControles.isEmpty())) {
            String strControle = "E.CONTROLE <> ' '";
            StringUtils.replaceString("$CONTROLE$", strControle, sqlControle.getSqlBuf(), true);
            StringUtils.replaceString("$CONTROLE$", strControle, sqlControleS.getSqlBuf(), true);
            StringUtils.replaceString("$CONTROLE$", strControle, sqlControleG.getSqlBuf(), true);
            Timestamp today = TimeUtils.clearTime(TimeUtils.getNow());
            sqlControle.setNamedParameter("DTVAL", today);
            sqlControleS.setNamedParameter("DTVAL", today);
            sqlControleG.setNamedParameter("DTVAL", today);
        } else {
            String strControle = null;
            // When multiControles is non-null, the IN list is used and takes precedence over
            // controle.
            if (params.multiControles != null) {
                StringBuffer buf = new StringBuffer();

                for (String c : params.multiControles) {
                    if (buf.length() > 0) {
                        buf.append(",");
                    }
                    // quotes inside the value are doubled so it stays a single SQL literal
                    buf.append("'").append(String.valueOf(c).replace("'", "''")).append("'");
                }

                strControle = "E.CONTROLE IN(" + buf.toString() + ")";
            } else {
                strControle = "E.CONTROLE = :CONTROLE";
            }

            StringUtils.replaceString("$CONTROLE$", strControle, sqlControle.getSqlBuf(), true);
            StringUtils.replaceString("$CONTROLE$", strControle, sqlControleS.getSqlBuf(), true);
            StringUtils.replaceString("$CONTROLE$", strControle, sqlControleG.getSqlBuf(), true);
            sqlControle.setNamedParameter("CONTROLE", params.controle);
            sqlControleS.setNamedParameter("CONTROLE", params.controle);
            sqlControleG.setNamedParameter("CONTROLE", params.controle);
            Timestamp zeroDate = new Timestamp(TimeUtils.getZeroDate());
            sqlControle.setNamedParameter("DTVAL", zeroDate);
            sqlControleS.setNamedParameter("DTVAL", zeroDate);
            sqlControleG.setNamedParameter("DTVAL", zeroDate);
        }

        // removing the markers enables the optional report-validity filter in the queries
        if (params.validaVencimentoLaudoEst) {
            StringUtils.replaceString("/*$", "", sqlControle.getSqlBuf(), true);
            StringUtils.replaceString("$/*", "", sqlControle.getSqlBuf(), true);
            sqlControle.setNamedParameter("DIASDTVALALTSLT", params.paramQtdDiasValidadeLaudoPai);
            StringUtils.replaceString("/*$", "", sqlControleS.getSqlBuf(), true);
            StringUtils.replaceString("$/*", "", sqlControleS.getSqlBuf(), true);
            sqlControleS.setNamedParameter("DIASDTVALALTSLT", params.paramQtdDiasValidadeLaudoPai);
            StringUtils.replaceString("/*$", "", sqlControleG.getSqlBuf(), true);
            StringUtils.replaceString("$/*", "", sqlControleG.getSqlBuf(), true);
            sqlControleG.setNamedParameter("DIASDTVALALTSLT", params.paramQtdDiasValidadeLaudoPai);
        }

        // The replaced text must match the query exactly. Removing it makes stock ignore the
        // reserved quantity.
        if (!params.paramEstoqueMenosReserva) {
            StringUtils.replaceString("- E.RESERVADO", "", sqlControle.getSqlBuf(), true);
            StringUtils.replaceString("- E.RESERVADO", "", sqlControleS.getSqlBuf(), true);
            StringUtils.replaceString("- E.RESERVADO", "", sqlControleG.getSqlBuf(), true);
        }

        // paramCodLocalFatFIFO must not be null. Zero leaves the FIFO blocks commented out in all
        // three queries.
        if (params.paramCodLocalFatFIFO.intValue() != 0) {
            StringUtils.replaceString("/*FATLOCFIFO", "", sqlControle.getSqlBuf(), true);
            StringUtils.replaceString("FATLOCFIFO*/", "", sqlControle.getSqlBuf(), true);
            StringUtils.replaceString("/*FATLOCFIFO", "", sqlControleS.getSqlBuf(), true);
            StringUtils.replaceString("FATLOCFIFO*/", "", sqlControleS.getSqlBuf(), true);
            StringUtils.replaceString("/*FATLOCFIFO", "", sqlControleG.getSqlBuf(), true);
            StringUtils.replaceString("FATLOCFIFO*/", "", sqlControleG.getSqlBuf(), true);
        }

        DynamicVO prodVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", params.codProd);
        DynamicVO grupoProdVO = prodVO.asDymamicVO("GrupoProduto");
        String strValidaEstoque = grupoProdVO.asString("VALEST");
        // Only the S and A/L/E queries bind CODEMP. The G query is not filtered by company.
        if ("G".equals(strValidaEstoque)) {
            sqlControleG.setNamedParameter("CODPROD", params.codProd);
            sqlControleG.setNamedParameter("CODLOCAL", params.codLocal);
            sqlControleG.setNamedParameter("STATUSLOTE", params.statusLote);
            resultSet = sqlControleG.executeQuery();
        } else if ("S".equals(strValidaEstoque)) {
            sqlControleS.setNamedParameter("CODPROD", params.codProd);
            sqlControleS.setNamedParameter("CODLOCAL", params.codLocal);
            sqlControleS.setNamedParameter("CODEMP", params.codEmp);
            sqlControleS.setNamedParameter("STATUSLOTE", params.statusLote);
            resultSet = sqlControleS.executeQuery();
        } else if ("A-L-E".indexOf(strValidaEstoque) > -1) {
            sqlControle.setNamedParameter("CODPROD", params.codProd);
            sqlControle.setNamedParameter("CODLOCAL", params.codLocal);
            sqlControle.setNamedParameter("CODEMP", params.codEmp);
            sqlControle.setNamedParameter("STATUSLOTE", params.statusLote);
            resultSet = sqlControle.executeQuery();
        }

        // Only the first row is read, so the queries' ordering decides which lot is returned.
        // Columns 1 to 5 are read by position.
        if (resultSet != null && resultSet.next()) {
            mapResultado = new HashMap();
            mapResultado.put("ultimaDtValidade", resultSet.getTimestamp("DTVAL"));
            mapResultado.put("CONTROLE", StringUtils.getEmptyAsNull(resultSet.getString(1)));
            mapResultado.put("ESTOQUE", resultSet.getBigDecimal(2));
            mapResultado.put("DTVAL", resultSet.getTimestamp(3));
            mapResultado.put("CODLOCAL", resultSet.getBigDecimal(4));
            mapResultado.put("DTFABRICACAO", resultSet.getTimestamp(5));
        }

        return mapResultado;
    }

    /**
     * When the procedure path runs, VLRNOTA is not written back into cabVO. The other two paths
     * set it from the computed total.
     */
    private void calcTotalNota(DynamicVO cabVO) throws Exception {
        ImpostosHelpper impostosHelpper;
        if (this.paramCalcularImpostosViaProcedure) {
            PersistentLocalEntity cabEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", cabVO.asBigDecimal("NUNOTA"));
            // The entity gets cabVO's current values before the helper references the note.
            cabEntity.setValueObject((EntityVO)cabVO);
            impostosHelpper = new ImpostosHelpper();
            impostosHelpper.referenciarNota(cabVO, cabEntity);
            impostosHelpper.calcularTotalNota(cabVO.asBigDecimal("NUNOTA"), BigDecimal.ZERO);
        } else if (!this.cfg.isConfirmarNota() && "G".equals(this.topFaturaVO.asString("CALCICMS")) || !"D".equals(this.topFaturaVO.asString("CALCICMS")) || !"D".equals(cabVO.asString("TIPMOV"))) {
            impostosHelpper = new ImpostosHelpper();
            impostosHelpper.carregarNota(cabVO);
            BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
            impostosHelpper.calcularISS(nuNota);
            impostosHelpper.calcularINSS(nuNota);
            impostosHelpper.calcularIRF(nuNota);
            BigDecimal totalNota = impostosHelpper.calcularTotalNota(nuNota, impostosHelpper.calcularTotalItens(nuNota, false));
            cabVO.setProperty("VLRNOTA", totalNota);
        } else {
            BigDecimal totalNota = BigDecimalUtil.ZERO_VALUE;
            impostosHelpper = new ImpostosHelpper();
            impostosHelpper.carregarNota(cabVO);
            ImpostosHelpper.ResultadoTotalItens resultadoTotalItens = impostosHelpper.calcularTotalItens(cabVO.asBigDecimal("NUNOTA"), false);
            totalNota = impostosHelpper.calcularTotalNota(cabVO.asBigDecimal("NUNOTA"), resultadoTotalItens);
            cabVO.setProperty("VLRNOTA", totalNota);
            DynamicVO notaVO = impostosHelpper.getNotaVO();
            // The foreign-currency totals are copied only when the helper has loaded a note VO.
            if (notaVO != null) {
                cabVO.setProperty("VLRDESCTOTITEMMOE", notaVO.asBigDecimalOrZero("VLRDESCTOTITEMMOE"));
                cabVO.setProperty("VLRTOTLIQITEMMOE", notaVO.asBigDecimalOrZero("VLRTOTLIQITEMMOE"));
            }
        }

    }

    /**
     * Rebuilds the header's footer values from its origin notes and writes back only those that
     * changed. It then sets recalculaFin and may recompute the total. Every map key must be a
     * CabecalhoNota field, because it is read by that name from both the origin note and cabVO.
     */
    private void calcularDescPeDaNota(DynamicVO cabVO, double total, double baseICMS, double vlrICMS, double transfICMS, BigDecimal reducaoDevidoIpiStEmbutido) throws Exception {
        Map<String, BigDecimal> valoresPorCampo = new HashMap();
        valoresPorCampo.put("VLRDESCTOT", BigDecimal.ZERO);
        valoresPorCampo.put("VLRJURO", BigDecimal.ZERO);
        valoresPorCampo.put("VLRFRETE", BigDecimal.ZERO);
        valoresPorCampo.put("VLRFRETECALC", BigDecimal.ZERO);
        valoresPorCampo.put("VLRVENDOR", BigDecimal.ZERO);
        valoresPorCampo.put("VLRDESTAQUE", BigDecimal.ZERO);
        valoresPorCampo.put("VLRSEG", BigDecimal.ZERO);
        valoresPorCampo.put("VLRICMSSEG", BigDecimal.ZERO);
        valoresPorCampo.put("VLREMB", BigDecimal.ZERO);
        valoresPorCampo.put("VLRICMSEMB", BigDecimal.ZERO);
        valoresPorCampo.put("IPIEMB", BigDecimal.ZERO);
        valoresPorCampo.put("BASEICMSFRETE", BigDecimal.ZERO);
        valoresPorCampo.put("ICMSFRETE", BigDecimal.ZERO);
        valoresPorCampo.put("VLROUTROS", BigDecimal.ZERO);
        valoresPorCampo.put("VLRDESCSERV", BigDecimal.ZERO);
        this.buildDescPeNota(cabVO, reducaoDevidoIpiStEmbutido, valoresPorCampo);
        boolean alterado = false;

        for (Map.Entry<String, BigDecimal> entry : valoresPorCampo.entrySet()) {
            // Values are rounded to cents before they are compared, so sub-cent differences from
            // apportioning do not count as a change. VLRDESCTOT also gets totalDescIndenizacao,
            // and the sum is rounded again.
            entry.setValue(BigDecimalUtil.getRounded((BigDecimal)entry.getValue(), 2));
            if ("VLRDESCTOT".equals(entry.getKey())) {
                entry.setValue(BigDecimalUtil.getRounded(((BigDecimal)entry.getValue()).doubleValue() + this.totalDescIndenizacao, 2));
            }

            boolean podeAlterar = true;
            // For notes in cabComVlrDestaqueDeCupom, VLRDESTAQUE is left as it is. A null set lets
            // every note be updated.
            if ("VLRDESTAQUE".equals(entry.getKey()) && this.cabComVlrDestaqueDeCupom != null) {
                podeAlterar = !this.cabComVlrDestaqueDeCupom.contains(cabVO.asBigDecimal("NUNOTA"));
            }

            if (podeAlterar && cabVO.asDouble((String)entry.getKey()) != ((BigDecimal)entry.getValue()).doubleValue()) {
                alterado = true;
                cabVO.setProperty(entry.getKey(), entry.getValue());
            }
        }

        // The check is one-sided, so any result up to 0.01 passes, including negatives. Example:
        // discount 10 plus note 90 minus (total 100 plus reduction 0) gives 0, so it passes.
        boolean notaComDescontoEStIpiEmbutido = ((BigDecimal)valoresPorCampo.get("VLRDESCTOT")).add(cabVO.asBigDecimal("VLRNOTA")).subtract(BigDecimal.valueOf(total).add(reducaoDevidoIpiStEmbutido)).doubleValue() <= 0.01D;
        // If everything is within 0.01 and no field changed, recalculaFin follows
        // temItensAProcessar. Otherwise it is forced true and the total is recomputed.
        if ((!(Math.abs(cabVO.asDouble("VLRNOTA") - total) > 0.01D) || notaComDescontoEStIpiEmbutido) && !(Math.abs(cabVO.asDouble("BASEICMS") - baseICMS) > 0.01D) && !(Math.abs(cabVO.asDouble("VLRICMS") - vlrICMS) > 0.01D) && !alterado) {
            if (this.temItensAProcessar) {
                this.recalculaFin = true;
            } else {
                this.recalculaFin = false;
            }
        } else {
            this.recalculaFin = true;
            // A note with STATUSNOTA "L" keeps its total even when values changed.
            if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
                this.calcTotalNota(cabVO);
            }
        }

    }

    /**
     * For each origin note, adds its header values into valoresPorCampo. The values are
     * apportioned when the note was only partly billed. The values are not rounded here; the
     * caller rounds them.
     */
    private void buildDescPeNota(DynamicVO cabVO, BigDecimal reducaoDevidoIpiStEmbutido, Map<String, BigDecimal> valoresPorCampo) throws Exception, SQLException {
        NativeSql queAgruITE = null;
        NativeSql queTotITE = null;
        ResultSet rsetIte = null;

        try {
            queAgruITE = new NativeSql(this.jdbcWrapper);
            queAgruITE.loadSql(CentralFaturamento.class, "queAgruITE.sql");
            queAgruITE.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            rsetIte = queAgruITE.executeQuery();
            queTotITE = new NativeSql(this.jdbcWrapper);
            queTotITE.loadSql(CentralFaturamento.class, "queTotITE.sql");
            // The statement is reused because it runs once per origin note.
            queTotITE.setReuseStatements(true);
            List<String> fieldsCalcIndiceComServico = Arrays.asList("VLRDESCTOT", "VLRJURO", "VLRDESTAQUE", "VLROUTROS", "VLRDESCSERV");
            boolean proporcionalizarFatProdServico = MGECoreParameter.getParameterAsBoolean("mgecom.calc.desc.pedanota.fat.proporcional.prod.servico");

            while(rsetIte.next()) {
                queTotITE.setNamedParameter("NUNOTAORIG", rsetIte.getBigDecimal("NUNOTAORIG"));
                ResultSet totIteRset = queTotITE.executeQuery();
                if (totIteRset.next()) {
                    DynamicVO descCabVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{rsetIte.getBigDecimal("NUNOTAORIG")});
                    // partial billing of the origin note: header values are apportioned by the billed share
                    if (rsetIte.getBigDecimal("VLRTOT_COM_SERV").add(reducaoDevidoIpiStEmbutido).doubleValue() < totIteRset.getDouble("VLRTOT_COM_SERV") && BigDecimalUtil.getValueOrZero(totIteRset.getBigDecimal("VLRTOT_COM_SERV")).subtract(rsetIte.getBigDecimal("VLRTOT_COM_SERV").add(reducaoDevidoIpiStEmbutido)).doubleValue() > 0.01D) {
                        BigDecimal indDesc = BigDecimal.ZERO;

                        for (Map.Entry<String, BigDecimal> entry : valoresPorCampo.entrySet()) {
                            boolean calcIndiceComServico = fieldsCalcIndiceComServico.contains(entry.getKey());
                            String fieldTot = "VLRTOT_COM_SERV";
                            // The index is billed total divided by origin total. Example: 50
                            // billed of 200 gives 0.25, so an origin VLRFRETE of 40 adds 10.
                            indDesc = BigDecimalUtil.getValueOrZero(rsetIte.getBigDecimal(fieldTot)).divide(totIteRset.getBigDecimal(fieldTot), mathCtx);
                            // With the parameter on, fields outside the list (freight, insurance,
                            // packaging and others) use totals without services. Fields in the
                            // list keep totals with services.
                            if (proporcionalizarFatProdServico && !calcIndiceComServico) {
                                fieldTot = "VLRTOT_SEM_SERV";
                                indDesc = BigDecimalUtil.getValueOrZero(rsetIte.getBigDecimal(fieldTot)).divide(totIteRset.getBigDecimal(fieldTot), mathCtx);
                            }

                            // For freight, the partner's other discounts are added back to the
                            // billed total before dividing.
                            if (this.paramUsaDescontoEspecialParceiro && "VLRFRETE".equals(entry.getKey())) {
                                BigDecimal vlrTotalSemDescontoParceiro = BigDecimalUtil.getValueOrZero(rsetIte.getBigDecimal(fieldTot)).add(BigDecimalUtil.getValueOrZero(this.vlrOutrosDescontosParceiro));
                                indDesc = vlrTotalSemDescontoParceiro.divide(totIteRset.getBigDecimal(fieldTot), mathCtx);
                            }

                            BigDecimal valorComDesconto = indDesc.multiply(descCabVO.asBigDecimalOrZero((String)entry.getKey()));
                            entry.setValue(((BigDecimal)entry.getValue()).add(valorComDesconto));
                        }
                    } else {
                        // For a fully billed origin note, the header values are added whole.
                        for (Map.Entry<String, BigDecimal> entry : valoresPorCampo.entrySet()) {
                            entry.setValue(((BigDecimal)entry.getValue()).add(descCabVO.asBigDecimalOrZero((String)entry.getKey())));
                        }
                    }
                }

                // Each origin's result set is closed even when it returned no row.
                JdbcUtils.closeResultSet(totIteRset);
            }
        } finally {
            JdbcUtils.closeResultSet(rsetIte);
            NativeSql.releaseResources(queTotITE);
            NativeSql.releaseResources(queAgruITE);
        }

    }

    /**
     * Batch provisioning is switched on before copying. The finally block processes the batch even
     * when the copy throws.
     */
    private void copiaItens(ResultSet queSomaItens, DynamicVO cabVO, int totalServicosNota, int totalItensNota, boolean isECF) throws Exception {
        try {
            ComercialUtils.ligaProvisaoFinBatch(this.jdbcWrapper);
            this.doCopiaItens(queSomaItens, cabVO, totalServicosNota, totalItensNota, isECF);
        } finally {
            ComercialUtils.processaProvisaoFinBatch(this.jdbcWrapper);
        }

    }

    /**
     * Generic two-value holder. podeIncluir returns one, with the inclusion decision in first.
     */
    public static class Pair<F, S> {
        private F first;
        private S second;

        public Pair(F first, S second) {
            this.first = first;
            this.second = second;
        }

        public F getFirst() {
            return first;
        }

        public S getSecond() {
            return second;
        }
    }

    /**
     * Requires queSomaItens to be already positioned on a row, because the do-while handles the
     * current row before calling next(). Each origin row becomes one ItemNota on cabVO, and the
     * cursor is left exhausted.
     */
    private void doCopiaItens(ResultSet queSomaItens, DynamicVO cabVO, int totalServicosNota, int totalItensNota, boolean isECF) throws SQLException, Exception, PersistenceException {
        this.seq = BigDecimal.ZERO;
        NativeSql queTemSer = new NativeSql(this.jdbcWrapper);
        queTemSer.appendSql("SELECT COUNT(1) ");
        queTemSer.appendSql("FROM TGFITE ITE, TGFPRO PRO ");
        queTemSer.appendSql("WHERE ITE.NUNOTA = :NUNOTA ");
        queTemSer.appendSql("AND ITE.CODPROD = PRO.CODPROD ");
        queTemSer.appendSql("AND PRO.TIPCONTEST = 'E'  ");
        queTemSer.setNamedParameter("NUNOTA", queSomaItens.getBigDecimal("NUNOTA"));
        boolean temServico = false;
        ResultSet rset = queTemSer.executeQuery();
        if (rset.next()) {
            temServico = rset.getInt(1) > 0;
        }

        DynamicVO topVO = this.cabOrigemVO.asDymamicVO("TipoOperacao");
        DynamicVO itemVO = null;

        // The limit check runs before the item is built. Hitting the limit aborts the whole copy
        // with CORE_E04648, including items already created in this call.
        do {
            Pair<Boolean, String> podeIncluir = this.podeIncluir(queSomaItens, totalServicosNota, totalItensNota);
            if (!(Boolean) podeIncluir.getFirst()) {
                String mensagem = null;
                if (this.paramQtdeItensNotaCompra != 0 && ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))) {
                    mensagem = "N\u00famero m\u00e1ximo de Produtos permitidos pelo par\u00e2metro 'QTDITENSCPA' atingido.";
                } else {
                    mensagem = "N\u00famero m\u00e1ximo de itens permitidos pela TOP atingido.";
                }

                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04648", new Exception(mensagem));
            }

            itemVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
            this.inicializaItemNota(queSomaItens, itemVO, cabVO);
            if (!isECF) {
                itemVO.setProperty("SEQUENCIA", queSomaItens.getBigDecimal("SEQUENCIA"));
            }

            itemVO.setProperty("CODCFO", queSomaItens.getBigDecimal("CODCFO"));
            itemVO.setProperty("CODTRIB", queSomaItens.getBigDecimal("CODTRIB"));
            // When the origin TOP and the invoicing TOP have different TIPMOV, the copied CFOP and
            // the ICMS/IPI bases and values are zeroed.
            if (!topVO.asString("TIPMOV").equals(this.topFaturaVO.asString("TIPMOV"))) {
                itemVO.setProperty("CODCFO", BigDecimal.ZERO);
                itemVO.setProperty("BASEICMS", BigDecimal.ZERO);
                itemVO.setProperty("VLRICMS", BigDecimal.ZERO);
                itemVO.setProperty("BASEIPI", BigDecimal.ZERO);
                itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
            }

            // Lets NUNOTAORIG be set on the value object.
            itemVO.setAceptTransientProperties(true);
            itemVO.setProperty("NUNOTAORIG", queSomaItens.getBigDecimal("NUNOTA"));
            // Stock is validated before the entity exists, so a failure here creates no item.
            this.validaEstoque(itemVO, cabVO);
            PersistentLocalEntity itemEntity = this.dwfEntityFacade.createEntity("ItemNota", (EntityVO) itemVO);
            // For TIPMOV "T" each item has a counterpart stored under the negated sequence
            // (SEQUENCIA 3 is paired with -3). The new note's counterpart takes the origin
            // counterpart's CODLOCALORIG and CONTROLE. A FinderException means either counterpart
            // is missing, and the item is then kept without this step.
            if ("T".equals(this.cabOrigemVO.asString("TIPMOV"))) {
                try {
                    DynamicVO itemDestVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{queSomaItens.getBigDecimal("NUNOTA"), queSomaItens.getBigDecimal("SEQUENCIA").multiply(BigDecimal.valueOf(-1L))});
                    PersistentLocalEntity itemUpdEntity = this.dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[]{itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA").multiply(BigDecimal.valueOf(-1L))});
                    DynamicVO itemUpdVO = (DynamicVO) itemUpdEntity.getValueObject();
                    itemUpdVO.setProperty("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
                    itemUpdVO.setProperty("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA").multiply(BigDecimal.valueOf(-1L)));
                    itemUpdVO.setProperty("CODLOCALORIG", itemDestVO.asBigDecimal("CODLOCALORIG"));
                    // An empty CONTROLE is stored as a single space. estoqueEmpresaOuQtdNeg
                    // follows the same rule.
                    if (StringUtils.getEmptyAsNull(itemDestVO.asString("CONTROLE")) == null) {
                        itemUpdVO.setProperty("CONTROLE", " ");
                    } else {
                        itemUpdVO.setProperty("CONTROLE", itemDestVO.asString("CONTROLE"));
                    }

                    itemUpdEntity.setValueObject((EntityVO) itemUpdVO);
                    itemUpdVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{itemUpdVO.asBigDecimal("NUNOTA"), itemUpdVO.asBigDecimal("SEQUENCIA")});
                } catch (FinderException ignored) {
                }
            }

            if (temServico) {
                this.incluirSerie(this.cabOrigemVO.asString("TIPMOV"), itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), this.cabOrigemVO.asBigDecimal("NUNOTA"), queSomaItens.getBigDecimal("SEQUENCIA"));
            }

            if (isECF) {
                this.incluiVarSer(cabVO, itemVO, queSomaItens.getBigDecimal("NUNOTA"), queSomaItens.getBigDecimal("SEQUENCIA"), BigDecimal.ZERO, true, false);
            }

            // Saves the item again after the series and variation rows, then reloads it so the
            // next iteration and the code after the loop see the stored values.
            itemEntity.setValueObject((EntityVO) itemVO);
            itemVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA")});
        } while (queSomaItens.next());

        // In the ECF path the TGFVAR self-links of the new note (NUNOTA = NUNOTAORIG) are joined
        // to its parent and child rows. One self-link is then created per pair, ordered by parent
        // then child sequence.
        if (isECF && itemVO != null) {
            NativeSql sql5 = new NativeSql(this.jdbcWrapper);
            sql5.appendSql(" SELECT FILHO.SEQUENCIA AS SEQUENCIA, PAI.SEQUENCIA AS SEQUENCIAORIG ");
            sql5.appendSql(" FROM TGFVAR VN ");
            sql5.appendSql("   , TGFVAR PAI ");
            sql5.appendSql("   , TGFVAR FILHO ");
            sql5.appendSql(" WHERE VN.NUNOTA = VN.NUNOTAORIG ");
            sql5.appendSql("  AND PAI.NUNOTA = :NUNOTA ");
            sql5.appendSql("  AND PAI.NUNOTAORIG = VN.NUNOTA ");
            sql5.appendSql("  AND PAI.SEQUENCIAORIG = VN.SEQUENCIAORIG ");
            sql5.appendSql("   AND FILHO.NUNOTA = :NUNOTA ");
            sql5.appendSql("   AND FILHO.NUNOTAORIG = VN.NUNOTA ");
            sql5.appendSql("   AND FILHO.SEQUENCIAORIG = VN.SEQUENCIA ");
            sql5.appendSql(" ORDER BY PAI.SEQUENCIA, FILHO.SEQUENCIA ");
            sql5.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
            ResultSet rs = sql5.executeQuery();

            while (rs.next()) {
                DynamicVO compraVendavariosPedidoVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
                compraVendavariosPedidoVO.setProperty("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
                compraVendavariosPedidoVO.setProperty("NUNOTAORIG", itemVO.asBigDecimal("NUNOTA"));
                compraVendavariosPedidoVO.setProperty("SEQUENCIA", rs.getBigDecimal("SEQUENCIA"));
                compraVendavariosPedidoVO.setProperty("SEQUENCIAORIG", rs.getBigDecimal("SEQUENCIAORIG"));
                compraVendavariosPedidoVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);
                compraVendavariosPedidoVO.setProperty("CUSATEND", BigDecimal.ZERO);
                compraVendavariosPedidoVO.setProperty("ORDEMPROD", BigDecimal.ZERO);
                compraVendavariosPedidoVO.setProperty("STATUSNOTA", cabVO.asString("STATUSNOTA"));
                this.dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) compraVendavariosPedidoVO);
            }
        } else if (itemVO != null) {
            // Without ECF, only the first existing self-link of the note is copied into a new
            // CompraVendavariosPedido row. Nothing is created when there is none.
            Collection<?> comprasVendavariosPedidos = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ? and this.NUNOTA = this.NUNOTAORIG", new Object[]{itemVO.asBigDecimal("NUNOTA")}));
            if (!comprasVendavariosPedidos.isEmpty()) {
                DynamicVO sourceVO = (DynamicVO) comprasVendavariosPedidos.iterator().next();
                DynamicVO compraVendavariosPedidoVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
                compraVendavariosPedidoVO.setProperty("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
                compraVendavariosPedidoVO.setProperty("NUNOTAORIG", itemVO.asBigDecimal("NUNOTA"));
                compraVendavariosPedidoVO.setProperty("SEQUENCIA", sourceVO.asBigDecimal("SEQUENCIA"));
                compraVendavariosPedidoVO.setProperty("SEQUENCIAORIG", sourceVO.asBigDecimal("SEQUENCIAORIG"));
                compraVendavariosPedidoVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);
                compraVendavariosPedidoVO.setProperty("CUSATEND", BigDecimal.ZERO);
                compraVendavariosPedidoVO.setProperty("ORDEMPROD", BigDecimal.ZERO);
                compraVendavariosPedidoVO.setProperty("STATUSNOTA", cabVO.asString("STATUSNOTA"));
                this.dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) compraVendavariosPedidoVO);
            }
        }

        // Cleared after the copy.
        this.recalculaFin = false;
    }

    /**
     * Does nothing when cabVO is null. A null topVO falls back to the header's TOP.
     */
    private void preencherBeneficioItem(DynamicVO cabVO, DynamicVO topVO, PersistentLocalEntity itemEntity) throws Exception {
        DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
        if (cabVO != null) {
            DynamicVO empVO = cabVO.asDymamicVO("Empresa.EmpresaFinanceiro");
            if (topVO == null) {
                topVO = cabVO.asDymamicVO("TipoOperacao");
            }

            //Preenche o benefício quando o item ainda não tem um, ou sempre que a empresa manda atualizar (ATUALCBENEFFAT informado e diferente de "1").
            if (empVO != null && empVO.asBoolean("CONSIDBENEF") && ComercialUtils.ehVenda(topVO.asString("TIPMOV")) && ComercialUtils.ehNFE(cabVO)) {
                String atualizaBeneficio = empVO.asString("ATUALCBENEFFAT");
                // An empty value or "1" means the company does not force an update. Any other
                // value refills the benefit even when the item already has one.
                boolean isEmpresaMandaAtualizar = StringUtils.isNotEmpty(atualizaBeneficio) && !atualizaBeneficio.contentEquals("1");
                if (StringUtils.isEmpty(itemVO.asString("CODBENEFNAUF")) || isEmpresaMandaAtualizar) {
                    CACHelper.preencheBeneficioItem(this.dwfEntityFacade, itemVO, cabVO);
                    itemEntity.setValueObject((EntityVO) itemVO);
                }
            }
        }

    }

    /**
     * Only an order that is both pending and approved is set back to not approved. Any other state
     * is left unchanged.
     */
    private void desaprovarPedido(BigDecimal nuNota) throws Exception {
        PersistentLocalEntity cabEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
        DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
        if ("S".equals(cabVO.asString("PENDENTE")) && "S".equals(cabVO.asString("APROVADO"))) {
            cabVO.setProperty("APROVADO", "N");
            cabEntity.setValueObject((EntityVO) cabVO);
        }

    }

    /**
     * USOPROD "S" counts against services, anything else against products. Empty names are
     * ignored. remove() drops a single occurrence.
     */
    private void descontarContado(String nomeContagem, String usoProd) {
        if (StringUtils.getEmptyAsNull(nomeContagem) != null) {
            if ("S".equals(usoProd)) {
                this.servicosContagem.remove(nomeContagem);
            } else {
                this.produtosContagem.remove(nomeContagem);
            }
        }

    }

    private void duplicaLib(BigDecimal nuNotaOrig, BigDecimal nuNotaDest, DynamicVO topVO) throws Exception {
        // With the limit-release parameter on, copying is skipped only when COPIARLIBER is "N" and
        // the TOP has no release rules of its own.
        if (this.paramUsaLibLim) {
            if ("N".equals(topVO.asString("COPIARLIBER")) && topVO.asCollection("LiberacaoPorTipoOperacao").isEmpty()) {
                return;
            }

            // Session flag that skips the user approval-limit check for the LiberacaoLimite rows
            // created below.
            JapeSession.putProperty("nao.validar.alcada.liberacao.limite.usuario", Boolean.TRUE);
            NativeSql queTSILIB = new NativeSql(this.jdbcWrapper);
            queTSILIB.loadSql(CentralFaturamento.class, "queTSILIB.sql");
            queTSILIB.setNamedParameter("NUNOTA", nuNotaOrig);
            queTSILIB.setNamedParameter("NUNOTADEST", nuNotaDest);
            queTSILIB.setNamedParameter("CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));
            // Forcing header-only copies restricts the first block to TGFCAB. The item block is
            // disabled with 1=0.
            if (JapeSession.getPropertyAsBoolean("forcar.copia.de.ligacoes.tgfcab", false)) {
                queTSILIB.replaceSQLComment("TABELAS1", "AND L1.TABELA = 'TGFCAB'");
                queTSILIB.replaceSQLComment("TABELAS2", "AND 1=0");
            } else {
                queTSILIB.replaceSQLComment("TABELAS1", "AND L1.TABELA IN ('TGFCAB', 'TGFITE')");
                queTSILIB.replaceSQLComment("TABELAS2", "AND L1.TABELA = 'TGFITE'");
            }

            ResultSet rset = queTSILIB.executeQuery();

            while (rset.next()) {
                DynamicVO libVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("LiberacaoLimite");
                ResultSetMetaData rsetmd = rset.getMetaData();

                // Each column label becomes a property name. Numbers are read as BigDecimal and
                // java.sql.Date as Timestamp so they match the entity's types. Null values are set
                // as null.
                for (int i = 1; i <= rsetmd.getColumnCount(); ++i) {
                    String property = rsetmd.getColumnLabel(i);
                    Object value = rset.getObject(property);
                    if (value != null) {
                        if (Number.class.isAssignableFrom(value.getClass())) {
                            value = rset.getBigDecimal(property);
                        }

                        if (Date.class.isAssignableFrom(value.getClass())) {
                            value = rset.getTimestamp(property);
                        }
                    }

                    libVO.setProperty(property, value);
                }

                this.dwfEntityFacade.createEntity("LiberacaoLimite", (EntityVO) libVO);
            }
        } else if ("S".equals(topVO.asString("COPIARLIBER"))) {
            Collection<?> liberacoes = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("LiberacaoBloqueio", "this.NUNOTA = ?", new Object[]{nuNotaOrig}));
            Iterator<?> ite = liberacoes.iterator();

            while (ite.hasNext()) {
                DynamicVO libVO = (DynamicVO) ite.next();
                libVO.setProperty("NUNOTA", nuNotaDest);
                this.dwfEntityFacade.createEntity("LiberacaoBloqueio", (EntityVO) libVO);
            }
        }

    }

    /**
     * Copies every collection/delivery row of the origin note under the destination note. An empty
     * result copies nothing.
     */
    private void duplicarColetaEntrega(BigDecimal nuNotaOrigem, BigDecimal nuNotaDest) throws Exception {
        Collection<?> coletasEntrega = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ColetaEntregaPorNota", "this.NUNOTA = ?", new Object[]{nuNotaOrigem}));
        Iterator<?> ite = coletasEntrega.iterator();

        while (ite.hasNext()) {
            DynamicVO coletaEntregaVO = (DynamicVO) ite.next();
            coletaEntregaVO.setProperty("NUNOTA", nuNotaDest);
            this.dwfEntityFacade.createEntity("ColetaEntregaPorNota", (EntityVO) coletaEntregaVO);
        }

    }

    /**
     * Copies every commission entry of the origin note under the destination note. An empty result
     * copies nothing.
     */
    private void duplicarLancComissao(BigDecimal nuNotaOrig, BigDecimal nuNotaDest) throws Exception {
        Collection<?> lancamentosComissao = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ComissaoMultipla", "this.NUNOTA = ?", new Object[]{nuNotaOrig}));
        Iterator<?> ite = lancamentosComissao.iterator();

        while (ite.hasNext()) {
            DynamicVO lancamentoComissaoVO = (DynamicVO) ite.next();
            lancamentoComissaoVO.setProperty("NUNOTA", nuNotaDest);
            this.dwfEntityFacade.createEntity("ComissaoMultipla", (EntityVO) lancamentoComissaoVO);
        }

    }

    private boolean ehCupomFiscal(DynamicVO cabVO) {
        // The note is a fiscal coupon when its series is "CF", or when the invoicing TOP is set
        // and flags CUPOMFISCAL "S".
        return "CF".equals(cabVO.asString("SERIENOTA")) || this.topFaturaVO != null && "S".equals(this.topFaturaVO.asString("CUPOMFISCAL"));
    }

    private boolean ehTopBaixa(DynamicVO itemVO) {
        boolean ehTopBaixa = false;
        // USOPROD "D" or "M" takes the raw-material stock rule.
        boolean ehMateriaPrima = itemVO != null && "D-M".indexOf(itemVO.asString("USOPROD")) > -1;
        if (ehMateriaPrima) {
            // For raw material, stock is lowered when ATUALESTMP is -1. Otherwise ATUALEST "B" is
            // required. A null invoicing TOP always gives false.
            ehTopBaixa = this.topFaturaVO != null && this.topFaturaVO.asInt("ATUALESTMP") == -1;
        } else {
            ehTopBaixa = this.topFaturaVO != null && "B".equals(this.topFaturaVO.asString("ATUALEST"));
        }

        return ehTopBaixa;
    }

    private boolean ehDevolucaoDeCompra(DynamicVO notaVO) {
        // True when the invoicing TOP moves as "E", or when the note's TIPMOV maps to "E" in
        // tipMovDestinoPorTipMovOrigem.
        return this.topFaturaVO != null && "E".equals(this.topFaturaVO.asString("TIPMOV")) || notaVO != null && "E".equals(tipMovDestinoPorTipMovOrigem.get(notaVO.asString("TIPMOV")));
    }

    private BigDecimal estoqueEmpresaOuQtdNeg(DynamicVO itemVO) throws Exception {
        String controle = null;
        if (StringUtils.getEmptyAsNull(itemVO.asString("CONTROLE")) == null) {
            controle = " ";
        } else {
            controle = itemVO.asString("CONTROLE");
        }

        // Looks up active stock for the origin company, the product, the lot and CODLOCALORIG.
        // Only the first match is used.
        Collection<?> estoques = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Estoque", "this.CODEMP = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.CODLOCAL = ? AND this.ATIVO = 'S'", new Object[]{this.cabOrigemVO.asBigDecimal("CODEMP"), itemVO.asBigDecimal("CODPROD"), controle, itemVO.asBigDecimal("CODLOCALORIG")}));
        if (estoques.isEmpty()) {
            return BigDecimal.ZERO;
        } else {
            DynamicVO estoqueVO = (DynamicVO) estoques.iterator().next();
            // Returns the available quantity capped at QTDNEG and floored at zero. For example,
            // ESTOQUE 10 and RESERVADO 4 give 6: QTDNEG 8 returns 6, QTDNEG 5 returns 5, and a
            // reserve of 12 returns 0.
            BigDecimal valor = estoqueVO.asBigDecimalOrZero("ESTOQUE").subtract(estoqueVO.asBigDecimalOrZero("RESERVADO"));
            if (valor.doubleValue() <= 0.0) {
                return BigDecimal.ZERO;
            } else {
                return valor.doubleValue() < itemVO.asDouble("QTDNEG") ? valor : itemVO.asBigDecimalOrZero("QTDNEG");
            }
        }
    }

	/**
	 * Processa portanto as situações normais, de produto normal. Ou seja,
	 * portanto, não produtos de brinde, os quais são processados
	 * depois se for o caso;
	 * 
	 * @param notasSelecao
	 * @return
	 * @throws Exception
	 */
	private Set<BigDecimal> faturaNormal(Collection<BigDecimal> notasSelecao, BigDecimal nuNotaOrigem) throws Exception {
		// Insertion order keeps the notes in generation order for the history step, and a repeated
		// number is stored once.
		Set<BigDecimal> setNotasGeradas = new LinkedHashSet<BigDecimal>();
		BigDecimal nuNotaNova;

		boolean antUsaTOPDest = cfg.usaTopDestino;
		BigDecimal antCodTOP = cfg.getCodTipOper();

		String usoProd = "";

		if ( nuNotaOrigem != null && this.cabOrigemVO == null ) {
			// se nao fiz e nao chegou
			abreCabecalhoNotaOrigem(nuNotaOrigem, !this.cfg.isUmaNotaPorPedido());
		}

		alterarDtVenc();

		try {
			// cabOrigemVO must already be set here, by the caller or by the block above; a null
			// origin number with no loaded header cannot proceed.
			DynamicVO topOrigemVO = this.cabOrigemVO.asDymamicVO("TipoOperacao");

			// Series CF is accepted only when the origin TOP numbers with BASENUMERACAO 'A'.
			if ( "CF".equals(this.cfg.getSerie()) && !("A".equals(topOrigemVO.asString("BASENUMERACAO"))) ) {
				throw (Exception) SKError.registry(
						TSLevel.ERROR, 
						"CORE_E04650",
						new Exception("Faturamento de série 'CF' deve ser feito com TOP 'DAV'."));
			}

			// Verifica se a TOP da origem pode ser faturada na TOP destino
			ComercialUtils.validaConfTopNotaOrigParaTopDest(this.cabOrigemVO, this.topFaturaVO);

			DynamicVO configConferenciaVO = topOrigemVO.asDymamicVO("ConfiguracaoConferencia");
			if ( configConferenciaVO != null ) {
				// Conference is enforced only when it happens at billing time ('F') and some item
				// takes part in it.
				if ( "F".equals(configConferenciaVO.asString("MOMENTOCONFERENCIA")) ) {
					if ( ConferenciaHelper.itensParticipamConferencia(this.cabOrigemVO.asBigDecimal("NUNOTA")) ) {
						ConferenciaHelper confHelper = new ConferenciaHelper(this.cabOrigemVO);

						String status = confHelper.getStatusConferenciaAtual();

						// A null status means no conference exists yet; any status other than 'F'
						// blocks billing.
						if ( status == null ) {
							throw (Exception) SKError.registry(
									TSLevel.ERROR, 
									"CORE_E04652",
									new Exception(
											String.format(
													"Conferência exigida pela TOP %s ainda não realizada. (Nro. único = %s)",
													topOrigemVO.asBigDecimal("CODTIPOPER"),
													this.cabOrigemVO.asBigDecimal("NUNOTA"))));
						} else if ( !"F".equals(status) ) {
							throw (Exception) SKError.registry(
									TSLevel.ERROR, 
									"CORE_E04651",
									new Exception(
											String.format(
													"O status atual da conferência ainda não permite o faturamento (Nro único = %s)",
													this.cabOrigemVO.asBigDecimal("NUNOTA"))));

						} else if ( confHelper.existeProdutosSujeitosAConferencia(this.jdbcWrapper, this.cabOrigemVO.asBigDecimal("NUNOTA")) ) {
							// Caso existam produtos de conferência na nota, verificar se as conferências
							// estão finalizadas (independente do status da conferência)
							String statusConf = confHelper.verificarConferenciaFinalizada();
							// Even with status 'F', items subject to conference must match the
							// finished conference.
							if ( !"F".equals(statusConf) ) {
								throw (Exception) SKError.registry(
										TSLevel.ERROR, 
										"CORE_E04653",
										new Exception(
												String.format(
														"Conferência está finalizada, mas não confere com os itens do pedido ou nota %s.",
														this.cabOrigemVO.asBigDecimal("NUNOTA"))));
							}
						}
					}
				}
			}

			// For destination types D and E only the separation split applies; gift, consignment
			// and tobacco splits are used in the other branch.
			if ( "D".equals(this.cfg.getTipMovDest()) || "E".equals(this.cfg.getTipMovDest()) ) {
				if ( ComercialUtils.temSeparacao(topOrigemVO, this.cabOrigemVO) ) {
					usoProd += " USOPROD <> '" + ComercialUtils.getUsoSeparacao(topOrigemVO, this.cabOrigemVO) + "'";
				}
				nuNotaNova = processaFaturamento(notasSelecao, usoProd);
				// A null or zero number means the filter matched no item and no note was created,
				// so nothing is recorded.
				if ( BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0 ) {
					setNotasGeradas.add(nuNotaNova);
				}
				if ( ComercialUtils.temSeparacao(topOrigemVO, this.cabOrigemVO) ) {
					// From here on topFaturaVO holds the separation TOP, and every later run in
					// this call bills with it.
					this.topFaturaVO = ComercialUtils.getTopSeparacaoVO(topOrigemVO, this.cabOrigemVO);
					if ( this.cfg.ehWizardFaturamento ) {
						validaTpMovTOPDestino();
					}
					nuNotaNova = processaFaturamento(notasSelecao, usoProd);
					if ( BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0 ) {
						setNotasGeradas.add(nuNotaNova);
					}
				}

			} else {
				int topConsignacao = getTopConsignacao();

				// Each exclusion added to usoProd here has a matching inclusion run after the main
				// run, so every item lands in exactly one generated note: gifts F and B,
				// consignment CFOP 9999, the separation usage, and GRUPOICMS 1.
				if ( this.paramTopBrindeNF != 0 && !"C".equals(this.cfg.getTipMovDest()) ) {
					usoProd += "USOPROD <> 'F'";
				}

				if ( this.paramTopBrinde != 0 && !"C".equals(this.cfg.getTipMovDest()) ) {
					// Clauses are joined with AND only after the first, so a filter reads, for
					// example, "USOPROD <> 'F' AND USOPROD <> 'B' AND CODCFO <> 9999".
					if ( StringUtils.getEmptyAsNull(usoProd) != null ) {
						usoProd += " AND ";
					}
					usoProd += "USOPROD <> 'B'";
				}

				if ( topConsignacao != 0 ) {
					if ( StringUtils.getEmptyAsNull(usoProd) != null ) {
						usoProd += " AND ";
					}
					usoProd += "CODCFO <> 9999";
				}

				if ( ComercialUtils.temSeparacao(topOrigemVO, this.cabOrigemVO) ) {
					if ( StringUtils.getEmptyAsNull(usoProd) != null ) {
						usoProd += " AND ";
					}
					usoProd += "USOPROD <> '" + ComercialUtils.getUsoSeparacao(topOrigemVO, this.cabOrigemVO) + "'";
				}
				if ( this.paramTopFaturaTabaco != 0 && !"C".equals(this.cfg.getTipMovDest()) ) {
					if ( StringUtils.getEmptyAsNull(usoProd) != null ) {
						usoProd += " AND ";
					}

					usoProd += " EXISTS (SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = TGFITE.CODPROD AND (PRO.GRUPOICMS <> 1 OR PRO.GRUPOICMS IS NULL))";
				}

				// Se NFSE não estiver ligado e NFSE por natureza estiver desligado, agrupa por CNAE
				if ( "N".equals(this.topFaturaVO.asString("NFSE")) && !this.topFaturaVO.asBoolean("NFSEPORNAT") ) {
					processaFaturamentoAgrupandoCNAE(notasSelecao, setNotasGeradas, usoProd);
				} else {
					nuNotaNova = processaFaturamento(notasSelecao, usoProd);
					if ( BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0 ) {
						setNotasGeradas.add(nuNotaNova);
					}
				}

				// Para que não tente novamente usar TOP Destino
				this.cfg.usaTopDestino = false;

				// The gift runs happen only when both gift TOP parameters are set, and after
				// usaTopDestino was cleared, so they never use the destination TOP.
				if ( this.paramTopBrindeNF != 0 && this.paramTopBrinde != 0 && !"C".equals(this.cfg.getTipMovDest()) ) {
					nuNotaNova = processaFaturamento(notasSelecao, "USOPROD = 'F'");
					if ( BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0 ) {
						setNotasGeradas.add(nuNotaNova);
					}
					nuNotaNova = processaFaturamento(notasSelecao, "USOPROD = 'B'");
					if ( BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0 ) {
						setNotasGeradas.add(nuNotaNova);
					}
				}

				if ( topConsignacao != 0 ) {
					nuNotaNova = processaFaturamento(notasSelecao, "CODCFO = 9999");
					if ( BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0 ) {
						setNotasGeradas.add(nuNotaNova);
					}
				}
				if ( ComercialUtils.temSeparacao(topOrigemVO, this.cabOrigemVO) ) {
					this.topFaturaVO = ComercialUtils.getTopSeparacaoVO(topOrigemVO, this.cabOrigemVO);
					if ( this.cfg.ehWizardFaturamento ) {
						validaTpMovTOPDestino();
					}
					nuNotaNova = processaFaturamento(notasSelecao, "USOPROD = '" + ComercialUtils.getUsoSeparacao(topOrigemVO, this.cabOrigemVO) + "'");
					if ( BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0 ) {
						setNotasGeradas.add(nuNotaNova);
					}
				}
				if ( this.paramTopFaturaTabaco != 0 && !"C".equals(this.cfg.getTipMovDest()) ) {
					nuNotaNova = processaFaturamento(notasSelecao,
							"exists (SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = TGFITE.CODPROD AND PRO.GRUPOICMS = 1)");
					if ( BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0 ) {
						setNotasGeradas.add(nuNotaNova);
					}
				}
			}
		} finally {
			// Restored even when a run throws, so the caller's TOP choice survives; only cfg is
			// restored here, and topFaturaVO keeps any separation TOP set in the loop below.
			this.cfg.usaTopDestino = antUsaTOPDest;
			this.cfg.setCodTipOper(antCodTOP);

			// Esses valores são desligados ao fim de cada execução do processo
			this.cfg.setFaturarDestinatario(false);
			this.cfg.setFaturarTransbordo(false);
			this.cfg.setValidarEstoqueAntes(false);
		}

		for ( BigDecimal nuNota : setNotasGeradas ) {
			HistoricoPedidoHelper.registraHistoricoConfirmacao(nuNota);
		}

		return setNotasGeradas;
	}

	/**
	 * Faz o agrupamento pelo CNAE do serviço.
	 * 
	 * @param notasSelecao
	 * @param notasGeradas
	 * @param usoProd
	 * @throws Exception
	 * @throws SQLException
	 */
	private void processaFaturamentoAgrupandoCNAE(Collection<BigDecimal> notasSelecao, Set<BigDecimal> notasGeradas, String usoProd) throws Exception, SQLException {
		// The template is read once; each group works on its own copy because replaceString edits
		// the buffer in place.
		StringBuffer filtroPorCNAE = new StringBuffer(StringUtils.getResourceAsString(getClass(), "filtroAgrupamentoPorCNAE.sql"));

		// Se o parâmetro estiver desligado, retira os marcadores de comentário do trecho do CNAE
		if ( !this.paramFaturamentoCnae ) {
			// Stripping the comment markers turns on the SQL they enclose.
			StringUtils.replaceString("/*CNAEPOREMPSERV_DESLIGADO", "", filtroPorCNAE);
			StringUtils.replaceString("CNAEPOREMPSERV_DESLIGADO*/", "", filtroPorCNAE);
		}

		NativeSql itensPorCNAE = new NativeSql(this.jdbcWrapper, getClass(), "queAgrupaItensServicoPorCNAE.sql");

		// Obtém os códigos existentes nos itens de serviço
		StringUtils.replaceString("${NOTAS_SELECAO}", SQLUtils.buildINClauseByValues("I.NUNOTA", notasSelecao), itensPorCNAE.getSqlBuf());

		ResultSet itensPorCNAERset = itensPorCNAE.executeQuery();
		while ( itensPorCNAERset.next() ) {
			StringBuffer filtroBuf = new StringBuffer(filtroPorCNAE.toString());

			// Substitui os filtros de acordo com os códigos existentes nos itens
			StringUtils.replaceString("&{CODLST}",
				(itensPorCNAERset.getBigDecimal("CODLST") != null ? " = " + itensPorCNAERset.getBigDecimal("CODLST") : " IS NULL "), filtroBuf);

			StringUtils.replaceString("${CNAE}",
				(itensPorCNAERset.getBigDecimal("CNAE") != null ? " = " + itensPorCNAERset.getBigDecimal("CNAE") : " IS NULL "), filtroBuf);

			StringUtils.replaceString("${CODTRIBMUNISS}",
				(itensPorCNAERset.getString("CODTRIBMUNISS") != null ? " = '" + itensPorCNAERset.getString("CODTRIBMUNISS") + "'" : " IS NULL "), filtroBuf);

			// The caller's usage exclusions still apply inside each CNAE group.
			if ( StringUtils.getEmptyAsNull(usoProd) != null ) {
				filtroBuf.append(" AND ").append(usoProd);
			}

			// One billing run per distinct group row.
			BigDecimal nuNotaNova = processaFaturamento(notasSelecao, filtroBuf.toString());

			if ( BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0 ) {
				notasGeradas.add(nuNotaNova);
			}
		}
	}

	private void finalizaSessaoFaturamento(String id) throws Exception {
		// The map is static and shared by every instance, so removal is guarded by its own
		// monitor.
		synchronized ( faturamentosEmAndamento ) {
			faturamentosEmAndamento.remove(id);
		}
	}

	private void calcularICMS(DynamicVO cabVO, boolean forcarRecalculo, boolean forcarRecalculoIcmsZero, boolean forcarRecalculoIpiZero,
			boolean forcarRecalculoIssZero) throws Exception {

		// Quando são grandes notas, usar o referenciarNota() em vez de carregarNota().
		// Caso contrário, ele carrega todo o cabeçalho na memória.

		ImpostosHelpper impostosHelpper = new ImpostosHelpper();
		// With the procedure flag on, the note is referenced through its entity rather than fully
		// loaded; cabVO is pushed into the entity first so the entity carries the current values.
		if ( this.paramCalcularImpostosViaProcedure ) {
			PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", cabVO.asBigDecimal("NUNOTA"));
			cabEntity.setValueObject((EntityVO) cabVO);
			// usado quando o cálculo de impostos via procedure está ligado
			impostosHelpper.referenciarNota(cabVO, cabEntity);
		} else {
			impostosHelpper.carregarNota(cabVO);
		}
		impostosHelpper.setForcarRecalculo(forcarRecalculo);
		impostosHelpper.setForcarRecalculoIpiZero(forcarRecalculoIpiZero);
		impostosHelpper.setForcarRecalculoIcmsZero(forcarRecalculoIcmsZero);
		// The ISS flag is passed to the base recalculation, not to a zero-value setter like IPI
		// and ICMS.
		impostosHelpper.forcaRecalculoBaseISS(forcarRecalculoIssZero);
		impostosHelpper.calculaICMS(true);
	}

	private void geraFinanceiro(DynamicVO cabVO, Timestamp dtVencto, String provisao, Collection<?> financeiros, boolean umaNotaPorPedido) throws Exception {

		int recDesp = this.topFaturaVO.asInt("ATUALFIN");

		// A due date set in the configuration overrides the one passed in.
		if ( this.cfg.getDtVencimentoFinanceiro() != null ) {
			dtVencto = this.cfg.getDtVencimentoFinanceiro();
		}

		CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
		centralFinanceiro.inicializaNota(cabVO, this.cabOrigemVO);

		DynamicVO tpvVO = cabVO.asDymamicVO("TipoNegociacao");

		// Financial entries are generated when there are entries to carry or the negotiation type
		// has zero installments.
		if ( !financeiros.isEmpty() || tpvVO.asInt("NROPARCELAS") == 0 ) {
			centralFinanceiro.setUmaNotaPorPedido(umaNotaPorPedido);
			centralFinanceiro.gerarFinanceiroComPPG(null, provisao, recDesp);

			// Accounts are rewritten only when the configuration names one; otherwise, with the
			// parameter on, the order's account is copied when the query returns CONT = 1.
			if ( BigDecimalUtil.getValueOrZero(this.cfg.getConta1()).intValue() == 0 && BigDecimalUtil.getValueOrZero(this.cfg.getConta2()).intValue() == 0 ) {

				if ( MGECoreParameter.getParameterAsBoolean("mgecom.usa.conta.pedido") ) {
					NativeSql queContaFinOrig = new NativeSql(this.jdbcWrapper);
					queContaFinOrig.loadSql(CentralFaturamento.class, "queContaFinOrig.sql");
					queContaFinOrig.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
					ResultSet rset = queContaFinOrig.executeQuery();
					if ( rset.next() && rset.getInt("CONT") == 1 ) {
						atualizaComContaPedido(rset, cabVO.asBigDecimal("NUNOTA"));
					}
					JdbcUtils.closeResultSet(rset);
				}
			} else {
				alterarContas(cabVO.asBigDecimal("NUNOTA"));
			}
		}

		// Simulations are copied to the new note before synchronizing, so the sync sees them.
		if ( this.cfg.isSincronizarSimulacaoFormaPagamento() ) {
			copiarSimulacoesFormaPgto(this.cabOrigemVO.asBigDecimal("NUNOTA"), cabVO.asBigDecimal("NUNOTA"));
			centralFinanceiro.sincronizaSimulacao(null);
		}

	}

	private void copiarSimulacoesFormaPgto(BigDecimal nuNotaOrig, BigDecimal nuNotaDest) throws Exception {
		FinderWrapper finderSim = new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ?", new Object[] { nuNotaOrig });
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		for ( Iterator ite = dwfFacade.findByDynamicFinderAsVO(finderSim).iterator(); ite.hasNext(); ) {
			DynamicVO vo = (DynamicVO) ite.next();
			vo.setProperty("NUNOTA", nuNotaDest);
			// Clearing the key makes createEntity insert a new row for the destination note
			// instead of clashing with the origin's row.
			vo.setPrimaryKey(null);
			dwfFacade.createEntity("SimulacaoFormaPagamento", (EntityVO) vo);
		}
	}

	/**
	 * Verifica se o faturamento deixou itens de corte e, caso haja, busca a TOP de corte.
	 * 
	 * @param nuNota
	 * @param usaTopCorte
	 * @throws Exception
	 */
	private void gerarPedidoCortes(BigDecimal nuNota, boolean usaTopCorte) throws Exception {
		// Cut items are those conferred with a positive quantity but marked not to be billed.
		Collection<?> itensPedidoCorte = this.dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.QTDCONFERIDA > 0 AND this.FATURAR = 'N'", new Object[] { nuNota }));

		// No cut items means no cut TOP lookup.
		if ( itensPedidoCorte.isEmpty() ) {
			return;
		}

		DynamicVO cabPedidoCorteVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		DynamicVO topOrigemVO = cabPedidoCorteVO.asDymamicVO("TipoOperacao");

		DynamicVO topCorteVO = null;

		if ( usaTopCorte ) {
			StringBuffer where = new StringBuffer();

			where.append("this.ATIVO = 'S' AND ");
			where.append("this.TIPMOV = 'P' AND ");
			where.append("this.ATUALEST = 'N' AND ");
			where.append("this.DHALTER = ( SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE T2.CODTIPOPER = this.CODTIPOPER ) AND ");
			where.append("this.CODTIPOPER IN ( ");
			where.append("                      SELECT ");
			where.append("                        CODCOLREST ");
			where.append("                      FROM ");
			where.append("                        TGFREP ");
			where.append("                      WHERE ");
			where.append("\t                      CODTIPOPER = ? AND ");
			where.append("                        TIPREST = 'D' AND ");
			where.append("                        CODTIPOPER <> 0 AND ");
			where.append("                        RESTRICAO = 'S' ");
			where.append("                   ) ");

			// Only active order TOPs without stock update, at their latest DHALTER version, that
			// are listed as 'D' restrictions of the origin TOP; the lowest CODTIPOPER wins.
			FinderWrapper finder = new FinderWrapper("TipoOperacao", where.toString(), new Object[] { cabPedidoCorteVO.asBigDecimal("CODTIPOPER") });
			finder.setOrderBy("this.CODTIPOPER");

			Collection<?> topsCorte = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);

			if ( !topsCorte.isEmpty() ) {
				topCorteVO = (DynamicVO) topsCorte.iterator().next();
			}
		}

		if ( topCorteVO != null ) {
			topCorteVO.asInt("CODTIPOPER");
			topCorteVO.asTimestamp("DHALTER");
			topCorteVO.asString("ATUALEST");
			topCorteVO.asInt("ATUALFIN");
			topCorteVO.asString("TIPATUALFIN");
		} else {
			topOrigemVO.asInt("CODTIPOPER");
			topOrigemVO.asTimestamp("DHALTER");
			topOrigemVO.asString("ATUALEST");
			topOrigemVO.asInt("ATUALFIN");
			topOrigemVO.asString("TIPATUALFIN");
		}
	}

	private Timestamp getDataTpv(BigDecimal codTipVenda) throws Exception {
		// TPVs are cached per code for the life of this instance, so the map must exist before the
		// first call.
		DynamicVO tpvVO = this.tpvsPorCodTipVenda.get(codTipVenda);

		if ( tpvVO == null ) {
			StringBuffer where = new StringBuffer();
			where.append("this.CODTIPVENDA = ? AND this.DHALTER = (");
			where.append(" SELECT MAX(TPV.DHALTER) AS DHALTER ");
			where.append(" FROM TGFTPV TPV ");
			where.append(" WHERE TPV.CODTIPVENDA = this.CODTIPVENDA ");
			where.append(" AND TPV.DHALTER <= dbDate() )");

			// Picks the latest version whose DHALTER is not after the database date; future
			// versions are ignored.
			final Collection<?> tpvs = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoNegociacao", where.toString(), new Object[] { codTipVenda }));

			// An unknown or not-yet-valid negotiation type stops billing with CORE_E04654.
			if ( tpvs.isEmpty() ) {
				throw (Exception) SKError.registry(
						TSLevel.ERROR, 
						"CORE_E04654", 
						new Exception("Tipo de negociação não encontrada: " + codTipVenda));
			}
			tpvVO = (DynamicVO) tpvs.iterator().next();
			this.tpvsPorCodTipVenda.put(codTipVenda, tpvVO);
		}
		return tpvVO.asTimestamp("DHALTER");

	}

	private int getDecVlrUnit(DynamicVO itemVO, DynamicVO prodVO) throws Exception {
		// When the item uses an alternate volume the unit value uses the parameter's decimals,
		// else the product's DECVLR; the item's CODVOL must not be null.
		if ( !itemVO.asString("CODVOL").equals(prodVO.asString("CODVOL")) ) {
			return this.paramDecVlrVolAlt;
		} else {
			return prodVO.asInt("DECVLR");
		}
	}

	/**
	 * Throws when no note is selected, so the query below always has at least one NUNOTA
	 * placeholder. Returns zero when no item of the product is found in the notes.
	 */
	private BigDecimal getPrecoMedioVenda(BigDecimal codProd, Collection<BigDecimal> notasSelecao) throws Exception {
		if (notasSelecao.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04655", new Exception("Ao menos uma nota deve ser selecionada para realizar esta operação."));
		}
		NativeSql sql = new NativeSql(jdbcWrapper);
		StringBuffer queItensInterCompany = new StringBuffer();
		queItensInterCompany.append("SELECT ");
		queItensInterCompany.append("  CODPROD, ");
		queItensInterCompany.append("  AVG(VLRTOT - VLRDESC)  AS MEDIA ");
		queItensInterCompany.append("FROM TGFITE ");
		queItensInterCompany.append("WHERE ");

		if (notasSelecao.size() == 1) {
			queItensInterCompany.append("NUNOTA = ? ");
		} else {
			queItensInterCompany.append("NUNOTA in ( ");
			Iterator<BigDecimal> ite = notasSelecao.iterator();
			while (ite.hasNext()) {
				BigDecimal nuNota = ite.next();
				queItensInterCompany.append("?");
				if (ite.hasNext()) {
					queItensInterCompany.append(",");
				}
			}
			queItensInterCompany.append(") ");
		}

		sql.addParameter(notasSelecao);
		queItensInterCompany.append(" AND CODPROD = ? ");
		sql.addParameter(codProd);

		queItensInterCompany.append("GROUP BY CODPROD ");
		sql.appendSql(queItensInterCompany.toString());

		ResultSet rset = sql.executeQuery();
		if (rset.next()) {
			// %DE AJUSTE DE VENDA INTER COMPANY ENTRE EMPRESAS DO GRUPO
			return BigDecimal.valueOf(rset.getDouble("MEDIA") + rset.getDouble("MEDIA") * paramPercAjusteVendaIntercompany / 100);
		}
		return BigDecimal.ZERO;
	}

	// OBTÉM A TABELA DE PREÇO INTERCOMPANY INFORMADA NA CONFIGURAÇÃO
	private BigDecimal getPrecoTabelaIntercompany(BigDecimal codProd, BigDecimal codLocal, String controle, Timestamp data) throws Exception {
		// Uses the table version in force today: the latest DTVIGOR not after today. The date
		// passed in only reaches the price lookup.
		Collection<?> tabsInterCompany = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TabelaPreco",
				"this.DTVIGOR = (SELECT MAX(TAB.DTVIGOR) FROM TGFTAB TAB WHERE TAB.CODTAB = this.CODTAB AND TAB.DTVIGOR <= ?) AND this.CODTAB = ?", new Object[] { new Timestamp(TimeUtils.getToday()), cfg.getCodTabPrecoInterCompany() }));
		if (tabsInterCompany.isEmpty()) {
			return BigDecimal.ZERO;
		}

		DynamicVO tabInterCompanyVO = (DynamicVO) tabsInterCompany.iterator().next();

		return ComercialUtils.obtemPreco3(jdbcWrapper, tabInterCompanyVO.asBigDecimal("NUTAB"), codProd, codLocal, data, controle);
	}

	private String getProvisao(boolean copia, String tipMov, String statusNota) {
		if ("P".equals(topFaturaVO.asString("TIPATUALFIN"))) {
			return "S";
		}

		// A "P" in TIPATUALFIN forces provision. Otherwise provision holds only for a non-copy
		// sale or purchase whose status is not "L".
		return (!copia && ("V".equals(tipMov) || "C".equals(tipMov)) && !"L".equals(statusNota)) ? "S" : "N";
	}

	private double getTaxaBoleta(BigDecimal nuNota) throws Exception {
		NativeSql queTaxaBoleta = new NativeSql(jdbcWrapper);
		queTaxaBoleta.loadSql(CentralFaturamento.class, "queTaxaBoleta.sql");

		// With the parameter on, the TAX_BOL block of the SQL is enabled. The result is rounded to
		// two decimals.
		if (paramTaxaBolTpv) {
			queTaxaBoleta.removeSQLComment("TAX_BOL");
		}
		queTaxaBoleta.setNamedParameter("NUNOTA", nuNota);

		ResultSet rset = queTaxaBoleta.executeQuery();

		if (rset.next()) {
			return BigDecimalUtil.getRoundedDouble(rset.getDouble(1), 2);
		}

		return 0.0;
	}

	private int getTopSeparacaoAsInt(DynamicVO topOrigemVO, DynamicVO cabOrigemVO) throws Exception {
		DynamicVO topSeparacaoVO = ComercialUtils.getTopSeparacaoVO(topOrigemVO, cabOrigemVO);
		// Zero stands for "no separation operation type".
		return topSeparacaoVO != null ? topSeparacaoVO.asInt("CODTIPOPER") : 0;
	}

	/**
	 * Getter de atributo em cache
	 */
	private DynamicVO getTipoOperacao(BigDecimal codTipOper) throws Exception {
		DynamicVO topVO = topsPorCodTipOper.get(codTipOper);

		// A lookup that returns null is stored, but it is fetched again on the next call because
		// get still returns null.
		if (topVO == null) {
			topVO = ComercialUtils.getTipoOperacao(codTipOper);
			topsPorCodTipOper.put(codTipOper, topVO);
		}

		return topVO;
	}

	private int getTopConsignacao() throws Exception {
		String tops;
		if ("V".equals(cfg.getTipMovDest())) {
			tops = paramTopsConsignacaoVenda;
		} else if ("C".equals(cfg.getTipMovDest())) {
			tops = paramTopsConsignacaoCompra;
		} else {
			return 0;
		}

		// Zero means no consignment operation type. It is also what a matching row with a null
		// CODTIPOPER yields.
		if (StringUtils.getEmptyAsNull(tops) == null) {
			return 0;
		}

		BigDecimal codEmp = cabOrigemVO.asBigDecimal("CODEMP");

		BigDecimal codTop = topConsignacaoPorEmpresa.get(codEmp);

		if (codTop == null) {
			// Only the first matching restriction is used.
			Collection<?> restricoesTops = dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("RestricaoTop", "this.TIPREST = ? and this.CODCOLREST = ? and this.CODTIPOPER IN (" + tops + ")", new Object[] { "E", codEmp }));

			if (restricoesTops.isEmpty()) {
				// A miss is cached as zero, so the same company is not queried again.
				topConsignacaoPorEmpresa.put(codEmp, BigDecimal.ZERO);
				return 0;
			}

			DynamicVO topVO = (DynamicVO) restricoesTops.iterator().next();
			codTop = topVO.asBigDecimalOrZero("CODTIPOPER");
			topConsignacaoPorEmpresa.put(codEmp, codTop);
		}

		return codTop.intValue();
	}

	private BigDecimal getVlrBaixado(DynamicVO finVO) throws Exception {
		try {
			// Reads the row whose NUFIN is the negative of this one. Any failure gives zero
			// instead of an error.
			return BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("VLRDESDOB", "TGFFIN", "NUFIN = ?", finVO.asBigDecimalOrZero("NUFIN").multiply(BigDecimal.valueOf(-1))));
		} catch (Exception e) {
		}
		return BigDecimal.ZERO;
	}

	private BigDecimal getVlrTotal(DynamicVO cabVO, BigDecimal qtdNeg, BigDecimal vlrUnit) throws Exception {
		// Fiscal coupons may cut to two places instead of rounding. For example, 3 x 1.555 = 4.665
		// before that step.
		if (paramImpFiscalTrunca && (ehCupomFiscal(cabVO) || ComercialUtils.ehCupomFiscalPreVendaDAV(cabVO, cabVO.asDymamicVO("TipoOperacao")))) {
			return BigDecimalUtil.truncateMGE(qtdNeg.multiply(vlrUnit, mathCtx), 2);
		}

		return BigDecimalUtil.getRounded(qtdNeg.multiply(vlrUnit, mathCtx), 2);
	}

	private void gravaNaTGFNum(BigDecimal nroLote, String arquivo) throws Exception {
		// Numbering is always kept under company 1. The row is created on first use, and after
		// that only ULTCOD is overwritten.
		Collection<?> numeros = dwfEntityFacade.findByDynamicFinder(
				new FinderWrapper("ControleNumeracao", "this.CODEMP = ? and this.ARQUIVO = ?", new Object[] { BigDecimal.ONE, arquivo }));

		if (numeros.isEmpty()) {
			DynamicVO numeroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ControleNumeracao");
			numeroVO.setProperty("ARQUIVO", arquivo);
			numeroVO.setProperty("CODEMP", BigDecimal.ONE);
			numeroVO.setProperty("NOMEARQ", "Nro Lote MP Autom.");
			numeroVO.setProperty("ULTCOD", nroLote);

			dwfEntityFacade.createEntity("ControleNumeracao", (EntityVO) numeroVO);
		} else {
			PersistentLocalEntity numeroEntity = (PersistentLocalEntity) numeros.iterator().next();

			DynamicVO numeroVO = (DynamicVO) numeroEntity.getValueObject();
			numeroVO.setProperty("ULTCOD", nroLote);

			numeroEntity.setValueObject((EntityVO) numeroVO);
		}
	}

	/**
	 * Finishes a billed note: adds its items, handles a zero total, recalculates taxes and titles,
	 * then clears pending flags on the source orders. Returns the note's NUNOTA, or ZERO when the
	 * note was removed and nothing was billed.
	 */
	private BigDecimal inclui(DynamicVO cabVO, ResultSet queSomaItens, NativeSql queSomaItensGrupo, boolean copia, boolean isECF, Collection<BigDecimal> notasSelecao) throws Exception {
		this.temItensAProcessar = false;
		final boolean umaNotaPorPedido = cfg.isUmaNotaPorPedido();
		boolean forcarRecalculoFinanceiro = false;
		Timestamp dtAux = cabVO.asTimestamp("DTNEG");
		// Copies keep the negotiation date. Otherwise a configured billing date drives the
		// financial titles.
		if ((!copia) && (this.cfg.dtFaturamento != null)) {
			dtAux = this.cfg.dtFaturamento;
		}
		final NumeracaoNotaHelper nnh = new NumeracaoNotaHelper();
		final NumeracaoNotaHelper.ParamNota paramNota = new NumeracaoNotaHelper.ParamNota();
		paramNota.setBase(this.topFaturaVO.asString("BASENUMERACAO"));
		paramNota.setTipoNumeracao(this.topFaturaVO.asString("TIPONUMERACAO"));
		paramNota.setCodTop(cabVO.asBigDecimal("CODTIPOPER"));
		paramNota.setSerie(cabVO.asString("SERIENOTA"));
		paramNota.setCodEmp(cabVO.asBigDecimal("CODEMP"));
		paramNota.setCodModNF(this.topFaturaVO.asBigDecimal("CODMODNF"));
		paramNota.setCodModDoc(this.topFaturaVO.asBigDecimal("CODMODDOC"));
		
		final DynamicVO numeracaoVO = nnh.buscaTGFNUM(paramNota, cabVO.asBigDecimal("CODUSU"), this.jdbcWrapper, false);
		this.maxItensNotaVenda = 0;
		int itensNota;
		// Copies, purchases without a limit parameter and non-purchases use the numbering's item
		// limit. Only this path sets maxItensNotaVenda, which later keeps order items pending.
		if (copia || paramQtdeItensNotaCompra == 0 || !ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))) {
			itensNota = numeracaoVO.asInt("TOTITENSNOTA");
			this.maxItensNotaVenda = itensNota;
		} else {
			itensNota = paramQtdeItensNotaCompra;
		}
		alterarDtVenc();

		int servPorNota = numeracaoVO.asInt("TOTSERVNOTA");
		validarRestricaoExcecao(cabVO);

		final PersistentLocalEntity cabEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { cabVO.getProperty("NUNOTA") });
		cabEntity.setValueObject((EntityVO) cabVO);

		// Taken before the items are added, so the zero-total check can tell a note that lost its
		// value from one that never had one.
		final BigDecimal vlrNotaAnt = cabVO.asBigDecimalOrZero("VLRNOTA");
		cabVO.asBigDecimalOrZero("VLRIRF");

		if (copia) {
			this.copiaItens(queSomaItens, cabVO, servPorNota, itensNota, isECF);
		} else {
			final boolean faturaEmEstoque = this.cfg.isFaturaEmEstoque();

			// Returns ("E") may not go below stock unless the parameter allows it, so billing from
			// stock is forced just for the item insertion.
			if (!this.paramPermiteDevolProdSemEstoque && "E".equals(cabVO.asString("TIPMOV"))) {
				this.cfg.setFaturaEmEstoque(true);
			}
			try {
				ligaFaturarEstWms();
				this.incluiItens(cabVO, queSomaItens, queSomaItensGrupo, servPorNota, itensNota, notasSelecao);
			} finally {
				this.cfg.setFaturaEmEstoque(faturaEmEstoque);
				desligaFaturarEstWms();
			}
		}

		final DynamicVO topOrigemVO = this.cabOrigemVO.asDymamicVO("TipoOperacao");
		// A note is dropped only if it had a value before the items were added and now has none.
		// Gift TOPs, the consignment TOP and origins with separation keep their zero-value note.
		if ((cabVO.asDouble("VLRNOTA") <= 0.0D) && (vlrNotaAnt.intValue() != 0) && (cabVO.asInt("CODTIPOPER") != this.paramTopBrinde) && (cabVO.asInt("CODTIPOPER") != this.paramTopBrindeNF)
				&& (cabVO.asInt("CODTIPOPER") != getTopConsignacao())
				&& (!ComercialUtils.temSeparacao(topOrigemVO, this.cabOrigemVO))) {
			cabEntity.remove();
			// With stock validated beforehand or billed from stock, the removal is silent and ZERO
			// is returned. Otherwise it ends in an error.
			if ((!this.cfg.isValidarEstoqueAntes()) && (!this.cfg.isValidarAntesSegundaFase()) && (!this.cfg.isFaturaEmEstoque())) {
				// Up to five messages are joined by newlines. With seven, the text is the first
				// five plus a trailing newline, because the iterator still has more.
				if (cabVO.asDouble("VLRNOTA") == 0.0D && mensagens != null && !mensagens.isEmpty()) {
					int count = 0;
					final StringBuilder msg = new StringBuilder();
					final Iterator<String> it = mensagens.iterator();
					while (it.hasNext()) {
						count++;
						final String s = (String) it.next();
						msg.append(s);
						if (it.hasNext()) {
							msg.append("\n");
						}
						// Exibe no máximo as cinco primeiras mensagens
						if(count >= 5) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04656", new Exception(msg.toString()));
						}
					}
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04656", new Exception(msg.toString()));
				}
				// Reached when there were no messages or the total is negative.
				if (cabVO.asDouble("VLRNOTA") <= 0.0D) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04657", new Exception("Nota com valor menor que zero. Cancelando operação."));
				}
			}
			if ((!this.cfg.isDeixarItemPendente()) && (cabVO.asDouble("VLRNOTA") > 0.0D)) {
				Collection<?> itensPendentes = this.dwfEntityFacade.findByDynamicFinder(
						new FinderWrapper("ItemNota", "this.NUNOTA = ? and this.PENDENTE = 'S'", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

				Iterator<?> ite = itensPendentes.iterator();
				while (ite.hasNext()) {
					final PersistentLocalEntity itemUpdEntity = (PersistentLocalEntity) ite.next();
					final DynamicVO itemUpdVO = (DynamicVO) itemUpdEntity.getValueObject();
					itemUpdVO.setProperty("PENDENTE", (Object) "N");
					itemUpdEntity.setValueObject((EntityVO) itemUpdVO);
				}
			}
			if (this.cfg.isDeixarItemPendente()) {
				this.mensagens.add("Há pedido(s) não faturado(s), verifique estoque do(s) produto(s).");
			}
			return BigDecimal.ZERO;
		}
		if (BigDecimalUtil.getValueOrZero(this.vlrOutrosDescontosParceiro).doubleValue() != 0.0D) {
			cabVO.setProperty("VLROUTROS", BigDecimalUtil.getRounded(this.vlrOutrosDescontosParceiro, 2));
		}
		// Discount total is the compensation discount plus the summed discounts of every origin
		// note linked through TGFVAR.
		if (this.cfg.isCalcDescSomaOrigem()) {
			cabVO.setProperty("VLRDESCTOT",
					BigDecimalUtil.valueOf(this.totalDescIndenizacao).add(BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(nullValue(VLRDESCTOT,0))", "TGFCAB",
							"NUNOTA IN (SELECT NUNOTAORIG FROM TGFVAR WHERE NUNOTA=?)", cabVO.asBigDecimal("NUNOTA")))));
		}
		// Saved before tax calculation because the tax helpers work from the stored note.
		cabEntity.setValueObject((EntityVO) cabVO);

		// With CALCICMS "G" and no confirmation, only the CFOP is refreshed, and not at all when
		// ATUALLIVFIS is "N".
		if (!this.cfg.isConfirmarNota() && "G".equals(this.topFaturaVO.asString("CALCICMS"))) {
			if (!"N".equals(this.topFaturaVO.asString("ATUALLIVFIS"))) {
				final ImpostosHelpper impostosHelpper = new ImpostosHelpper();
				impostosHelpper.carregarNota(cabVO);
				impostosHelpper.atualizaCFO(cabVO.asBigDecimal("NUNOTA"));
			}
		} else if (precisaCopiarImpostos()) {
			if (copiarProporcionalizarImpostosDevolucao(cabVO)) {
				final ImpostosHelpper impostosHelpper = new ImpostosHelpper();
				if(paramCalcularImpostosViaProcedure) {
					cabEntity.setValueObject((EntityVO) cabVO);
					impostosHelpper.referenciarNota(cabVO, cabEntity);
					impostosHelpper.calcularTotalNota(cabVO.asBigDecimal("NUNOTA"), BigDecimal.ZERO);
				} else {
					impostosHelpper.referenciarNota(cabVO, cabEntity);
					ImpostosHelpper.ResultadoTotalItens resultadoTotalItens = impostosHelpper.calcularTotalItens(cabVO.asBigDecimal("NUNOTA"), true);
					BigDecimal vlrNota = impostosHelpper.calcularTotalNota(cabVO.asBigDecimal("NUNOTA"), resultadoTotalItens);
					// VLRNOTA is stored before the proportional tax step so it sees the new total.
					cabVO.setProperty("VLRNOTA", vlrNota);
					cabEntity.setValueObject((EntityVO) cabVO);
					impostosHelpper.setForcarAjusteTgfDinDespesasAcessorias(true);
					impostosHelpper.calcularImpostosProporcional();
				}
			} else {

				// Quando a devolução selecionou itens, os totais da nota são recalculados
				boolean devolveuSelecionandoItens = cfg.getQtdItensFaturamento() != null && cfg.getQtdItensFaturamento().size() > 0;
				if(paramCalcularImpostosViaProcedure || devolveuSelecionandoItens) {
					cabEntity.setValueObject((EntityVO) cabVO);
					ImpostosHelpper impostosHelpper = new ImpostosHelpper();
					impostosHelpper.referenciarNota(cabVO, cabEntity);
					// The transient flag is only accepted after transient properties are enabled.
					cabVO.setAceptTransientProperties(true);
					cabVO.setProperty("COPIANDO_IMPOSTOS_DEVOLUCAO", "S");
					if(paramCalcularImpostosViaProcedure) {
						impostosHelpper.calcularTotalNota(cabVO.asBigDecimal("NUNOTA"), BigDecimal.ZERO);
					} else {
						impostosHelpper.calcularTotalNota(cabVO.asBigDecimal("NUNOTA"),
								impostosHelpper.calcularTotalItens(cabVO.asBigDecimal("NUNOTA"), true));
					}
				}
			}
		} else {
			// CALCICMS "D" or "B" keeps the typed taxes. Each single tax is still recalculated
			// when the origin TOP lacks it and the billing TOP has it.
			boolean recalcularImpostos = (!"D".equals(this.topFaturaVO.asString("CALCICMS"))) && (!"B".equals(this.topFaturaVO.asString("CALCICMS")));
			
			final double tempVlrNota = cabVO.asDouble("VLRNOTA");

			boolean recalcularIPI = false;
			boolean recalcularISS = false;
			boolean recalcularICMS = false;
			
			if (("D".equals(this.topFaturaVO.asString("CALCICMS"))) && (!topOrigemVO.asBoolean("TEMIPI")) && (this.topFaturaVO.asBoolean("TEMIPI"))) {
				recalcularIPI = true;
			}
			if (("D".equals(this.topFaturaVO.asString("CALCICMS"))) && (!topOrigemVO.asBoolean("TEMISS")) && (this.topFaturaVO.asBoolean("TEMISS"))) {
				recalcularISS = true;
			}
			if (("D".equals(this.topFaturaVO.asString("CALCICMS"))) && (!topOrigemVO.asBoolean("TEMICMS")) && (this.topFaturaVO.asBoolean("TEMICMS"))) {
				recalcularICMS = true;
			}

			if (((this.paramRecalcCodTribTopCalcDigita) || (JapeSession.getPropertyAsBoolean("mge.recalc.imposto.para.vlr.moeda.alterado", false))) && (("D".equals(this.topFaturaVO.asString("CALCICMS"))))) {
				recalcularImpostos = true;
			}
			
			calcularICMS(cabVO, recalcularImpostos, recalcularICMS, recalcularIPI, recalcularISS);
			cabEntity.setValueObject((EntityVO) cabVO);
			// A changed total makes the existing titles outdated, so financial is regenerated.
			if (tempVlrNota != cabVO.asDouble("VLRNOTA")) {
				recalculaFin = true;
				forcarRecalculoFinanceiro = true;
			}
		}

		
		ContaCorrenteFlexHelper ccFlexHelp = new ContaCorrenteFlexHelper();
		ccFlexHelp.setCabecalhoNota(cabVO);
		
		DynamicVO topOrigem = this.cabOrigemVO.asDymamicVO("TipoOperacao");
		
		boolean temFlexOrigem = ccFlexHelp.temFlex(topOrigem, null);
		boolean temFlexDestino = ccFlexHelp.temFlex(null, null);
		
		// Flex values are rebuilt only when moving from a TOP without flex to one with flex, and
		// only for products marked FLEX 'S'.
		if (!temFlexOrigem && temFlexDestino) {
			FinderWrapper finder = new FinderWrapper("ItemNota", " this.NUNOTA = ? AND EXISTS(SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = this.CODPROD AND PRO.FLEX IS NOT NULL AND PRO.FLEX = 'S')", cabVO.asBigDecimal("NUNOTA"));
			Collection<PersistentLocalEntity> itensNotaFlex = dwfEntityFacade.findByDynamicFinder(finder);
			
			ccFlexHelp.setDescontoFob(MGECoreParameter.getParameterAsBoolean("com.usa.desconto.fob"));

			for (PersistentLocalEntity item : itensNotaFlex) {
				DynamicVO itemVO = (DynamicVO) item.getValueObject();
				ccFlexHelp.setCodProduto(itemVO.asBigDecimal("CODPROD"));
				
				ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(itemVO.asBigDecimal("CODPROD"));
				pui.setVlrUnit(itemVO.asBigDecimal("VLRUNIT"));
				pui.setPercDesc(itemVO.asBigDecimal("PERCDESC"));
				pui.setControle(itemVO.asString("CONTROLE"));
				pui.setCodLocalOrig(itemVO.asBigDecimal("CODLOCALORIG"));
				
				// A promotion needs NUPROMOCAO, a nonzero PERCDESCTGFDES and a price table. Its
				// percentage then replaces the item discount.
				boolean temDescontoPromocional = itemVO.asBigDecimal("NUPROMOCAO") != null && itemVO.asDouble("PERCDESCTGFDES") != 0D && itemVO.asBigDecimal("NUTAB") != null;
				if(temDescontoPromocional) {
					pui.setPercDesc(itemVO.asBigDecimalOrZero("PERCDESCTGFDES"));	
				}
				pui.setNuTab(itemVO.asBigDecimal("NUTAB"));

				ccFlexHelp.setTemDescontoPromocional(temDescontoPromocional);
				ccFlexHelp.setPrecoUnitarioInfo(pui);
				ccFlexHelp.calculaPrecoBaseFlex();
				
				if(temDescontoPromocional || ccFlexHelp.getUsaTabelaFlexDifCodTab()) {
					itemVO.setProperty("PRECOBASE", pui.getPrecoBase());
				}
				
				ccFlexHelp.calculaVlrAcresDesconto(itemVO, 0D);
				
				item.setValueObject((EntityVO) itemVO);
			}
		}

		// A purchase whose total does not exceed its third-party items is an industrialization
		// return and gets no financial.
		final boolean retornoIndustrializacao = ("C".equals(cabVO.asString("TIPMOV")))
				&& (cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO) <= 0.0D);

		if ((this.topFaturaVO.asInt("ATUALFIN") != 0) && (cabVO.asDouble("VLRNOTA") != 0.0D) && (!retornoIndustrializacao)) {
			if ("C".equals(cabVO.asString("APROVADO"))) {
				recalculaFin = true;
				forcarRecalculoFinanceiro = true;
			}

			// Origin titles, ordered by due date then installment, excluding the listed DESDOBDUPL
			// kinds.
			FinderWrapper pesqFinFinder = new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.NUFIN > 0 AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL NOT IN ('M', 'V', 'F', 'K','T'))", new Object[] { this.cabOrigemVO.asBigDecimal("NUNOTA") });
			pesqFinFinder.setOrderBy("this.DTVENC, this.DESDOBRAMENTO, this.SEQUENCIA");
			Collection<?> financeiros = this.dwfEntityFacade.findByDynamicFinder(pesqFinFinder);
			// Payment types with installments numbered 1 to 5 keep the contract's existing titles.
			if (this.paramContratoSoftware && umaNotaPorPedido && !financeiros.isEmpty()) {
				Collection<?> tmpParceiros = dwfEntityFacade.findByDynamicFinder(
						new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ? AND this.DIGVENDA IN (1, 2, 3, 4, 5)", new Object[] { cabVO.asBigDecimal("CODTIPVENDA") }));

				if (!tmpParceiros.isEmpty()) {
					this.recalculaFin = false;
				}
			}
			// Recalculation is forced whenever the note's sale type differs from 0 and from
			// codTpv. This also overrides the software-contract reset above.
			if ((cabVO.asInt("CODTIPVENDA") == 0) || (cabVO.asInt("CODTIPVENDA") == BigDecimalUtil.getValueOrZero(this.codTpv).intValue())) {
				if (!forcarRecalculoFinanceiro) {
					// Without a forced recalculation, an unchanged total lets the origin's titles
					// be reused.
					if (this.cabOrigemVO.asBigDecimalOrZero("VLRNOTA").compareTo(cabVO.asBigDecimalOrZero("VLRNOTA")) == 0) {
						this.recalculaFin = false;
					}
				}
			} else {
				this.recalculaFin = true;
			}
			// Copies with a complementary title type always get new titles.
			if ((copia) && (((this.paramCodTipoTituloCompCpa != 0) && (ComercialUtils.ehCompra(cabVO.asString("TIPMOV")))) || ((this.paramCodTipoTituloCompVda != 0) && (!ComercialUtils.ehCompra(cabVO.asString("TIPMOV")))))) {
				this.geraFinanceiro(cabVO, dtAux, getProvisao(copia, cabVO.asString("TIPMOV"), cabVO.asString("STATUSNOTA")), financeiros, umaNotaPorPedido);
			} else if ((umaNotaPorPedido) && (!this.recalculaFin) && (!this.recalculaDtVenc) && (!financeiros.isEmpty()) && (!this.paramForcaGerFinApenasNotaGNRE || !ComercialUtils.apenasNotaComGNRE(this.cabOrigemVO, cabVO))) { // Com o parâmetro ativo, considera também se a nota é apenas de GNRE
				this.incluiFinanceiro(getProvisao(copia, cabVO.asString("TIPMOV"), cabVO.asString("STATUSNOTA")), cabVO, financeiros);
			} else {
				this.geraFinanceiro(cabVO, dtAux, getProvisao(copia, cabVO.asString("TIPMOV"), cabVO.asString("STATUSNOTA")), financeiros, umaNotaPorPedido);				
			}
		}
		// TIPMOV is matched as a substring of the parameter text.
		if ((!copia) && (this.cfg.isConfirmarNota()) && (this.paramTaxaNaNota) && (this.paramTipMovCalculaTaxaBoleto.indexOf(cabVO.asString("TIPMOV")) > -1)) {
			double taxaBoleta = 0.0D;
			DynamicVO complParcVO = null;
			try {
				// A partner without a complement record is charged the fee.
				complParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[] { cabVO.asBigDecimal("CODPARC") });
			} catch (FinderException ignored) {
			}
			if ((complParcVO != null) && ("S".equals(complParcVO.asString("ISENTOTAXAMINBOLETA")))) {
				taxaBoleta = 0.0D;
			} else {
				taxaBoleta = getTaxaBoleta(cabVO.asBigDecimal("NUNOTA"));
			}
			// Only a changed fee rewrites interest, the total and the titles.
			if (taxaBoleta != cabVO.asDouble("VLRJURO")) {
				cabVO.setProperty("VLRJURO", BigDecimal.valueOf(taxaBoleta));
				calcTotalNota(cabVO);
				cabEntity.setValueObject((EntityVO) cabVO);
				Collection<?> financeiros = this.dwfEntityFacade.findByDynamicFinder(
						new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.NUFIN > 0 AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL NOT IN ('M', 'V', 'F', 'K', 'T'))", new Object[] { this.cabOrigemVO
								.asBigDecimal("NUNOTA") }));

				geraFinanceiro(cabVO, dtAux, getProvisao(copia, cabVO.asString("TIPMOV"), cabVO.asString("STATUSNOTA")), financeiros, umaNotaPorPedido);
			}
		}
		if (this.cfg.isFaturarDestinatario()) {
			// Titles are found by this NUNOTA and get it back, so only NUMNOTA actually changes.
			Collection<?> financeiros = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
			Iterator<?> ite = financeiros.iterator();
			while (ite.hasNext()) {
				final PersistentLocalEntity finEntity = (PersistentLocalEntity) ite.next();
				final DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
				finVO.setProperty("NUMNOTA", (Object) cabVO.asBigDecimal("NUMNOTA"));
				finVO.setProperty("NUNOTA", (Object) cabVO.asBigDecimal("NUNOTA"));
				finEntity.setValueObject((EntityVO) finVO);
			}

		}

		final DynamicVO empresaVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", (BigDecimal) cabVO.asBigDecimal("CODEMP"));

		if ("S".equals(empresaVO.asString("UTILIZAWMS"))) {
			if ((this.paramSeparacaoPorAreaConferencia) && (empresaVO.asBoolean("WMSUSAREGVOLFAT")))
				atualizarQtdVolume(cabVO.asBigDecimal("NUNOTA"));
			if (this.paramSomaPesoMetroCubico) {
				atualizarPesoM3(cabVO.asBigDecimal("NUNOTA"));
			}
		}


		 /* Nota de venda com valor de outros e desconto especial de parceiro habilitado:
		 cada título ganha uma cópia de desconto (DESDOBDUPL 'T'). */
		if (("V".equals(cabVO.asString("TIPMOV"))) && (0 != cabVO.asDouble("VLROUTROS") && this.paramUsaDescontoEspecialParceiro))
		{
			 // Fetched before the copies are inserted, so the new 'T' titles are not copied again.
			 Collection<?> financeiros = this.dwfEntityFacade.findByDynamicFinder(
	                new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

			 Iterator ite = financeiros.iterator();

	         while (ite.hasNext()) {
	            final PersistentLocalEntity persistentFinanceiro = (PersistentLocalEntity) ite.next();
	            final DynamicVO finVO = (DynamicVO) persistentFinanceiro.getValueObject();
	            DynamicVO newFinVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
	            ValueObjectManager.getSingleton().copyValueObject(finVO, newFinVO);
	            // Clearing the key and NUFIN makes createEntity insert a new title instead of
	            // overwriting the source.
	            newFinVO.setPrimaryKey(null);
	            newFinVO.setProperty("NUFIN", null);
	            newFinVO.setProperty("DESDOBDUPL", "T");
	            this.dwfEntityFacade.createEntity("Financeiro", (EntityVO) newFinVO);
	            this.procDescParc(newFinVO);
	         }
		}

		Collection<PersistentLocalEntity> itensNotaFaturada = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? ", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
		for (PersistentLocalEntity itemEntity : itensNotaFaturada) {
			preencherBeneficioItem(cabVO, null, itemEntity);
		}

		// Items may all be dropped for lack of stock. An empty billed note is removed and
		// reported.
		if ((!copia) && (itensNotaFaturada.isEmpty())) {
			cabEntity.remove();
			this.mensagens.add("Nota de Nro Único " + this.cabOrigemVO.asBigDecimal("NUNOTA") + " não foi faturada por não possuir itens com estoque suficiente");
			return BigDecimal.ZERO;
		}

		// Order items are released only when the order's TOP asks for it and billing neither
		// leaves items pending nor bills from stock.
		if ((!this.cfg.isDeixarItemPendente()) && (!"S".equals(this.topFaturaVO.asString("TRAVAFIMIMP"))) && !this.cfg.isFaturaEmEstoque()) {
			final Collection<PersistentLocalEntity> itemPedidos = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
					"this.PENDENTE = 'S' AND this.NUNOTA IN (SELECT VAR.NUNOTAORIG FROM TGFVAR VAR WHERE VAR.NUNOTA = ?) ", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
			for (PersistentLocalEntity itemPedido : itemPedidos) {
				final DynamicVO itemVO = (DynamicVO) itemPedido.getValueObject();
				final DynamicVO topVO = itemVO.asDymamicVO("CabecalhoNota.TipoOperacao");
				if ("S".equals(topVO.asString("MARCARNAOPENDENTE"))) {
					// Quantity still open on the order item, e.g. QTDNEG 10, QTDENTREGUE 6,
					// QTDCONFERIDA 1 gives 3.
					BigDecimal qtdNeg = itemVO.asBigDecimalOrZero("QTDNEG").subtract(itemVO.asBigDecimalOrZero("QTDENTREGUE"), mathCtx).subtract(itemVO.asBigDecimalOrZero("QTDCONFERIDA"), mathCtx);
					int qtdItensNota = produtosContagem != null ? produtosContagem.size() : 0;
					// A sales item with quantity left stays pending while the note's product count
					// exceeds its item limit, e.g. limit 30 and 35 products. maxItensNotaVenda is
					// 0 on the purchase-limit path, so the item is never skipped there.
					if (temItensAProcessar && qtdNeg.compareTo(BigDecimal.ZERO) > 0 && maxItensNotaVenda > 0 && qtdItensNota > 0 && maxItensNotaVenda < qtdItensNota && ComercialUtils.ehVenda(topVO.asString("TIPMOV"))) {
						continue;
					}
					itemVO.setProperty("PENDENTE", "N");
					itemPedido.setValueObject((EntityVO) itemVO);
				}
			}

		}

		return cabVO.asBigDecimal("NUNOTA");
	}

	// Chama a procedure AD_STP_CALCULADESPARC para o financeiro informado
	private void procDescParc(DynamicVO newFinVO) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			CallableStatement cstmt = jdbc.getConnection().prepareCall("{call AD_STP_CALCULADESPARC(?)}");
			// The call is cut off after 60 seconds. The session is closed in finally whether or
			// not the call fails.
			cstmt.setQueryTimeout(60);
			cstmt.setBigDecimal(1, newFinVO.asBigDecimal("NUFIN"));
			cstmt.execute();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private void ligaFaturarEstWms() throws Exception {
		ProcedureCaller procCaller = new ProcedureCaller("STP_LIGA_FATURARESTWMS");
		try {
			procCaller.execute(jdbcWrapper.getConnection());
		} catch (Exception e) {
			// The original failure is kept as the cause under a registered error code. The same is
			// done in the "desliga" counterpart.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04658",
					new Exception("Verifique a Procedure STP_LIGA_FATURARESTWMS.", e));
		}
	}

	private void desligaFaturarEstWms() throws Exception {
		ProcedureCaller procCaller = new ProcedureCaller("STP_DESLIGA_FATURARESTWMS");
		try {
			procCaller.execute(jdbcWrapper.getConnection());
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04659",
					new Exception("Verifique a Procedure STP_DESLIGA_FATURARESTWMS.", e));
		}
	}

	private boolean precisaCopiarImpostos() throws Exception {

		boolean result = false;

		// With CALCICMS "D", the parameter chooses the movements: 0 none, 1 only D, 2 only E, 3
		// both. Any other parameter value also gives false. With "B", only TIPMOV D copies, and
		// every other CALCICMS value never copies.
		if ("D".equals(topFaturaVO.asString("CALCICMS"))) {
			int movimentoCopiarImpostos = MGECoreParameter.getParameterAsInt("com.copia.impostos.top.calcula.digita");

			// o parâmetro define para quais tipos de movimento (D, E ou ambos) os impostos são copiados
			switch (movimentoCopiarImpostos) {
			case 0:
				result = false;
				break;
			case 1:
				if ("D".equals(topFaturaVO.asString("TIPMOV"))) {
					result = true;
				}
				break;
			case 2:
				if ("E".equals(topFaturaVO.asString("TIPMOV"))) {
					result = true;
				}
				break;
			case 3:
				if ("D".equals(topFaturaVO.asString("TIPMOV")) || "E".equals(topFaturaVO.asString("TIPMOV"))) {
					result = true;
				}
				break;
			}
		} else if ("B".equals(topFaturaVO.asString("CALCICMS"))) {
			if ("D".equals(topFaturaVO.asString("TIPMOV"))) {
				result = true;
			}
		}

		return result;
	}

	// Copia os impostos dos itens de origem para os itens da nota, proporcionalizando
	// pela quantidade devolvida quando ela difere da quantidade original
	private boolean copiarProporcionalizarImpostosDevolucao(DynamicVO cabVO) throws Exception {

		boolean teveProporcionalizacao = false;
		// Only links to a different note are read. A row pointing back to the same NUNOTA would
		// copy an item's taxes onto itself.
		FinderWrapper finder = new FinderWrapper("CompraVendavariosPedido",
				"this.NUNOTA = ? AND this.NUNOTA <> this.NUNOTAORIG", new Object[] { cabVO.asBigDecimal("NUNOTA") });
		Collection<?> buscaTgfVar = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		if (!buscaTgfVar.isEmpty()) {
			StringBuffer where = new StringBuffer();
			where.append("this.NUNOTA = ? ");
			where.append("AND this.SEQUENCIA = ? ");
			where.append("AND NOT EXISTS (SELECT D2.NUNOTA FROM TGFDIN D2 WHERE D2.NUNOTA = ? ");
			where.append("                AND D2.SEQUENCIA = ? ");
			where.append("                AND D2.CODIMP = this.CODIMP ");
			where.append("                AND D2.CODINC = this.CODINC) ");
			FinderWrapper finderDinOrigem = new FinderWrapper("ImpostoItemNota", where.toString());
			finderDinOrigem.setMaxResults(-1);

			// The user is read once, so every copied row gets the same CODUSU. DHALTER is still
			// taken per row.
			BigDecimal usuarioLogado = AuthenticationInfo.getCurrent().getUserID();

			Iterator<?> iteratorVar = buscaTgfVar.iterator();
			while (iteratorVar.hasNext()) {
				DynamicVO variosPedidosVO = (DynamicVO) iteratorVar.next();
				Object[] params = { variosPedidosVO.asBigDecimal("NUNOTAORIG"),
						variosPedidosVO.asBigDecimal("SEQUENCIAORIG"), variosPedidosVO.asBigDecimal("NUNOTA"),
						variosPedidosVO.asBigDecimal("SEQUENCIA") };
				finderDinOrigem.setFinderArguments(params);
				Collection<?> impostosItemNota = dwfEntityFacade.findByDynamicFinderAsVO(finderDinOrigem);

				DynamicVO itemOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] {
						variosPedidosVO.asBigDecimal("NUNOTAORIG"), variosPedidosVO.asBigDecimal("SEQUENCIAORIG") });
				DynamicVO itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota",
						new Object[] { variosPedidosVO.asBigDecimal("NUNOTA"), variosPedidosVO.asBigDecimal("SEQUENCIA") });
				// Missing quantities count as zero, which avoids a null in the comparison and the
				// division below.
				BigDecimal qtdNeg = itemOrigemVO.asBigDecimalOrZero("QTDNEG");
				BigDecimal qtdDevolvida = itemVO.asBigDecimalOrZero("QTDNEG");

				BigDecimal percDevolvido = BigDecimal.ZERO;

				// Values are scaled only when the returned quantity differs from the original and
				// the original is positive. A zero original skips the division, and the rows are
				// then copied at full value. Example: original 10, returned 4 gives a ratio of
				// 0.4, so a BASE of 250.00 becomes 100.00.
				if (qtdDevolvida.compareTo(qtdNeg) != 0 && qtdNeg.doubleValue() > 0) {
					teveProporcionalizacao = true;
					percDevolvido = qtdDevolvida.divide(qtdNeg, BigDecimalUtil.MATH_CTX);
				}

				Iterator<?> iteratorDin = impostosItemNota.iterator();
				while (iteratorDin.hasNext()) {
					DynamicVO dinOrigVO = (DynamicVO) iteratorDin.next();

					// The clone loses its key and references so createEntity inserts a new row for
					// the destination item instead of addressing the origin row.
					DynamicVO dinDestVO = dinOrigVO.buildClone();
					dinDestVO.setPrimaryKey(null);
					dinDestVO.clearReferences();
					dinDestVO.setProperty("NUNOTA", variosPedidosVO.asBigDecimal("NUNOTA"));
					dinDestVO.setProperty("SEQUENCIA", variosPedidosVO.asBigDecimal("SEQUENCIA"));
					dinDestVO.setProperty("CODUSU", usuarioLogado);
					dinDestVO.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));

					// The ratio stays zero when quantities match, and then the copied values are
					// kept unchanged. A returned quantity of zero against a positive original also
					// gives a zero ratio, so those rows are copied unscaled even though the flag
					// was set.
					if (percDevolvido.doubleValue() > 0) {

						// Each field is multiplied and rounded to 2 decimals on its own. Totals
						// rebuilt from these fields can therefore be off by a cent from the scaled
						// total.
						dinDestVO.setProperty("BASE",
								BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("BASE")
										.multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));

						dinDestVO.setProperty("BASERED",
								BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("BASERED")
										.multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
						dinDestVO.setProperty("VLRREPRED",
								BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRREPRED")
										.multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
						dinDestVO.setProperty("VALOR", BigDecimalUtil.getRounded(
								dinDestVO.asBigDecimalOrZero("VALOR").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));

						dinDestVO.setProperty("VLRDIFALDEST",
								BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRDIFALDEST")
										.multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
						dinDestVO.setProperty("VLRDIFALREM",
								BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRDIFALREM")
										.multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
						dinDestVO.setProperty("VLRFCP", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRFCP")
								.multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));

						dinDestVO.setProperty("VLRICMSPARADIFAL",
								BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRICMSPARADIFAL")
										.multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
						dinDestVO.setProperty("VLRREPDIFALFCP",
								BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRREPDIFALFCP")
										.multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
						dinDestVO.setProperty("VALORDIFERENCIAL",
								BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VALORDIFERENCIAL")
										.multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));

						dinDestVO.setProperty("BASEFCPINT",
								BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("BASEFCPINT")
										.multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
						dinDestVO.setProperty("VLRFCPINT",
								BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRFCPINT")
										.multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));

						dinDestVO.setProperty("VLRREPREDSEMDESC",
								BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRREPREDSEMDESC")
										.multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
						dinDestVO.setProperty("VLRCRED", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRCRED")
								.multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));

						dinDestVO.setProperty("BASEDIFAL",
								BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("BASEDIFAL")
										.multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
						dinDestVO.setProperty("BASEFCP", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("BASEFCP")
								.multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
						dinDestVO.setProperty("BASEREDEFET",
								BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("BASEREDEFET")
										.multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
						dinDestVO.setProperty("VALOREFET",
								BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VALOREFET")
										.multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
					}

					dwfEntityFacade.createEntity("ImpostoItemNota", (EntityVO) dinDestVO);
				}
			}
		}

		// True if at least one item had its taxes scaled, even when the ratio came out zero.
		return teveProporcionalizacao;
	}

	private PersistentLocalEntity incluiCab() throws Exception {
		return incluiCab(false);
	}

  /**
   * Builds the destination header from the origin note and the destination TOP, then creates it.
   * The copia flag only changes DTFATUR: when true, the current time is used and cfg.dtFaturamento
   * is ignored.
   */
  private PersistentLocalEntity incluiCab(boolean copia) throws Exception
  {
      DynamicVO cabFaturaVO = topFaturaVO;
      if (cfg.getTipMovDest().equals("V") && !"S".equals(cabFaturaVO.asString("CUPOMFISCAL")) && "CF".equals(cfg.getSerie()))
      {
      }
      DynamicVO cabVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoNota");                       // VO da Nota de Destino
      EntityDAO cabDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");                                                 // Estrutura da Nota
      Map<?, ?> fieldsByName = cabDAO.getSQLProvider().getAllFieldsByName();
      boolean ehComplemento = "S".equals(topFaturaVO.asString("COMPLEMENTO"));
      for (Iterator<?> iterator = cabOrigemVO.iterator(); iterator.hasNext();)
      {
          VOProperty property = (VOProperty) iterator.next();
          String fieldName = property.getName();
          // Only origin properties that map to a CabecalhoNota column are copied. Other origin
          // properties have no descriptor and are skipped.
          EntityPropertyDescriptor epd = (EntityPropertyDescriptor) fieldsByName.get(fieldName);
          if (epd != null)
          {
              DBColumnMetadata cmd = epd.getColumnMetadata();
              boolean isFloat = false;
              // A field counts as floating point only when its Jape type is 2 and its
              // java.sql.Types code is FLOAT (6), REAL (7) or DOUBLE (8). Other numeric columns
              // are still copied into a complement note.
              if (cmd.getJapeType() == 2)
              {
                  switch (cmd.getSqlDataType())
                  {
                  case 6:
                  case 7:
                  case 8:
                      isFloat = true;
                      break;
                  default:
                      isFloat = false;
                      break;
                  }
              }
              // Em nota de complemento, os campos de ponto flutuante não são copiados
              if (!(ehComplemento && isFloat))
              {
                  cabVO.setProperty(fieldName, property.getValue());
              }
          }
      }
      // The key is cleared here, again after the sales type is set, and again just before
      // creation, so no intermediate step leaves the origin key in place.
      cabVO.setProperty("NUNOTA", null);
      //Setando nulo os campos para evitar que os valores do P/E sejam copiados para a nota de destino
      cabVO.setProperty("DANFE", null);
      cabVO.setProperty("CHAVENFE", null);
      cabVO.setProperty("NUMALEATORIO", null);
      cabVO.setProperty("NUMPROTOC", null);
      cabVO.setProperty("DHPROTOC", null);
      cabVO.setProperty("NULOTENFE", null);
      cabVO.setProperty("STATUSNFE", null);
      cabVO.setProperty("TPEMISNFE", null);
      cabVO.setProperty("NUMREGDPEC", null);
      cabVO.setProperty("DHREGDPEC", null);
      cabVO.setProperty("CODMAQ", null);
      cabVO.setProperty("NUNOTAPEDFRET", null);
      cabVO.setProperty("NUREM", null);
      cabVO.setProperty("CODMODDOCNOTA", null);

      //Limpa informações da Ordem Carga no faturamento de nota de devolução
      if ("D".equals(cabFaturaVO.asString("TIPMOV")) && !MGECoreParameter.getParameterAsBoolean("mgecom.central.faturamento.limpa.ordem.carga"))
        cabVO.setProperty("ORDEMCARGA", BigDecimal.ZERO);

      //Zera o desconto de acordo com o Parametro  
      if (cfg.isCalcDescSomaOrigem())
        cabVO.setProperty("PERCDESC", null);

      String indPresNfce = cabOrigemVO.asString("INDPRESNFCE");
      // TIPMOV must not be null here. Any of "P", "V" or "D" counts as a sale for the INDPRESNFCE
      // rules below.
      boolean ehVenda = "P-V-D".indexOf(cabFaturaVO.asString("TIPMOV")) > -1;
      if (paramAtualFinalidadeOperacao)
      {
          //A nota de destino recebe a finalidade de operação informada no tipo da operação de destino.
          BigDecimal nufop = cabFaturaVO.asBigDecimalOrZero("NUFOP");
          if (nufop.intValue() > 0)
            cabVO.setProperty("NUFOP",nufop);
      }
      
      // Both checks read the origin value, not the one just set. For example, if the origin value
      // is null and TIPMOV is "C", the value is first taken from the TOP and then forced to "0"
      // below.
      if (indPresNfce == null || ("0".equals(indPresNfce) && ehVenda))
      {
        cabVO.setProperty("INDPRESNFCE", cabFaturaVO.asString("INDPRESNFCE"));
      }

      boolean vendaDocFiscal = cabFaturaVO.asInt("CODMODDOC") == 55 || cabFaturaVO.asInt("CODMODDOC") == 65;
      // Any destination that is not a sale with CODMODDOC 55 or 65 gets "0", unless the origin
      // already had "0".
      if (!"0".equals(indPresNfce) && (!ehVenda || !vendaDocFiscal))
      {
        cabVO.setProperty("INDPRESNFCE", "0");
      }
      
      //Caso seja faturamento de pedido de Devolução, usa a natureza de devolução informada no parâmetro
      if ("D".equals(cfg.getTipMovDest()) && paramNatDevolucao != 0)
      {
          // Zero means no return nature is configured. In the remessa branch, a model note's
          // CODNAT can still override this.
          cabVO.setProperty("CODNAT", BigDecimal.valueOf(paramNatDevolucao));      
      }

      DynamicVO topOrigemVO = cabOrigemVO.asDymamicVO("TipoOperacao");
      // Computed once from the origin TOP and used both in the unsupported-configuration check and
      // in choosing SERIENOTA.
      int codTopSeparacao = getTopSeparacaoAsInt(topOrigemVO, cabOrigemVO);
      
       // Quando parceiro tem filial definida ou está utilizando a codParcDestino para gerar a remessa
      if ((cfg.getCodParcRemessa() != null) && !cfg.isPlanejamentoEntrega()) 
      {
        //Nro. único da nota de origem no campo NUREM iremos identificar que a nota de destino foi gerada a partir de qual nota
        cabVO.setProperty("CODPARC", cfg.getCodParcRemessa());
        if(cfg.getNuNotaModelo() != null)
        {
          // Model fields replace the copied ones only when they are nonzero. CODCONTATO is always
          // replaced, with null when the model has none.
          DynamicVO notaModeloVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",cfg.getNuNotaModelo());
          if(notaModeloVO.getProperty("CODCONTATO") != null)
            cabVO.setProperty("CODCONTATO", notaModeloVO.getProperty("CODCONTATO"));
            else
              cabVO.setProperty("CODCONTATO", null);
          BigDecimal codEmp = notaModeloVO.asBigDecimalOrZero("CODEMP");
          if (codEmp.intValue() != 0 && !cfg.isUsarEmpresaOrigemParaRemessa())
          {
            // A change of company invalidates the copied load order, so ORDEMCARGA is zeroed.
            if (cabVO.asBigDecimal("CODEMP").compareTo(codEmp) != 0)
            {
              cabVO.setProperty("ORDEMCARGA", BigDecimal.ZERO);
            }
            cabVO.setProperty("CODEMP", codEmp);
            cabVO.setProperty("CODEMPNEGOC", codEmp);
          }
          BigDecimal codNatureza = notaModeloVO.asBigDecimalOrZero("CODNAT");
          if (codNatureza.intValue() != 0)
          {
            cabVO.setProperty("CODNAT", codNatureza);
          }
          BigDecimal codCentroCusto = notaModeloVO.asBigDecimalOrZero("CODCENCUS");
          if (codCentroCusto.intValue() != 0)
          {
            cabVO.setProperty("CODCENCUS", codCentroCusto);
          }
          BigDecimal codProjeto = notaModeloVO.asBigDecimalOrZero("CODPROJ");
          if (codProjeto.intValue() != 0)
          {
            cabVO.setProperty("CODPROJ", codProjeto);
          }
          BigDecimal codTipoVenda = notaModeloVO.asBigDecimalOrZero("CODTIPVENDA");
          if (codTipoVenda.intValue() != 0)
          {
            // This goes into cfg rather than cabVO. It takes effect where CODTIPVENDA is resolved
            // below, unless the destination is a transfer.
            cfg.setCodTipVendaNovo(codTipoVenda);
          }
        }
        else
        {
          cabVO.setProperty("CODCONTATO", null);
        }
        cabVO.setProperty("CODPARCDEST", BigDecimal.ZERO);
        // NUREM was cleared above and is set only in the remessa branch. This links the generated
        // note to its origin.
        cabVO.setProperty("NUREM", cabOrigemVO.asBigDecimal("NUNOTA"));
        //Na nota gerada, após o recálculo dos itens, não deve haver qualquer alteração no valor do rodapé.
        zerarAcrescimoDescontoPeNota(cabVO);
      }
      else
      {
        // The destination company is swapped only outside remessa.
        swapCodEmp(cabVO);// obtem empresa destino
        
        if (cfg.temBrinde())
        {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04660", new Exception("Erro SNK9898: Configuração não suportada. Entre em contato com nosso suporte"));
        }
        //Se for pedido para uma outra filial, tratar o faturamento de acordo com a existência da TOP de Separação no destino e as configurações do parâmetro "Permitir editar projeto, centro de custo ou natureza da matriz"
        else if ( !paramConfKitInd && paramEditMPSomaApenasKit && codTopSeparacao == topFaturaVO.asInt("CODTIPOPER") && "D".equals(cabFaturaVO.asString("TIPMOV")) && "S".equals(ComercialUtils.getUsoSeparacao(topOrigemVO,cabOrigemVO)))
        {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04660", new Exception("Erro SNK9898: Configuração não suportada. Entre em contato com nosso suporte"));
        }
      }

      // Descarta previsão de entrega já vencida
      if (cabVO.asTimestamp("DTPREVENT") != null && cabVO.asTimestamp("DTPREVENT").getTime() < TimeUtils.getToday())
      {
        cabVO.setProperty("DTPREVENT", null);
      }
      cabVO.setProperty("APROVADO", "N");

      //Zera a numeração, exceto em remessa com numeração manual
      if (cfg.codParcRemessa == null || !"S".equals(cabFaturaVO.asString("BASENUMERACAO")))
      {
        cabVO.setProperty("NUMNOTA", BigDecimal.ZERO);
      }

      if (cfg.getDtNeg() != null)
      {
        cabVO.setProperty("DTNEG", cfg.getDtNeg());
      }
      else
      {
        cabVO.setProperty("DTNEG", new Timestamp(TimeUtils.getToday()));
      }

      // Must follow the DTNEG assignment, because DTMOV copies its final value.
      cabVO.setProperty("DTMOV", cabVO.asTimestamp("DTNEG"));
      
      if (!copia)
      {
        if (cfg.dtFaturamento == null)
          cabVO.setProperty("DTFATUR", new Timestamp(System.currentTimeMillis()));
        else
          cabVO.setProperty("DTFATUR", cfg.dtFaturamento);
      }
      else
      {
        cabVO.setProperty("DTFATUR", new Timestamp(System.currentTimeMillis()));
      }
      
  
      if (cfg.getDtEntSai() != null)
      {
        cabVO.setProperty("DTENTSAI", cfg.getDtEntSai());
      }
  
      // DTENTSAI is never earlier than DTNEG. For example, if DTNEG is today and cfg gives
      // yesterday, DTNEG is used.
      if ((cabVO.asTimestamp("DTENTSAI") == null) || (cabVO.asTimestamp("DTENTSAI").getTime() < cabVO.asTimestamp("DTNEG").getTime()))
      {
        cabVO.setProperty("DTENTSAI", cabVO.getProperty("DTNEG"));
      }
  
      // Relies on DTENTSAI being non-null, which the step above guarantees. An hour earlier than
      // DTENTSAI is ignored.
      if ((cfg.getHrEntSai() != null) && (cfg.getHrEntSai().getTime() >= cabVO.asTimestamp("DTENTSAI").getTime()))
      {
        cabVO.setProperty("HRENTSAI", cfg.getHrEntSai());
      }
      cabVO.setProperty("HRMOV", TimeUtils.timestamp2BigDecimal(new Timestamp(System.currentTimeMillis())));
      cabVO.setProperty("CODTIPOPER", cabFaturaVO.getProperty("CODTIPOPER"));
      cabVO.setProperty("DHTIPOPER", cabFaturaVO.getProperty("DHALTER"));

      if (cfg.isNfeDevolucaoViaRecusa())
      {
        cabVO.setProperty("NFEDEVRECUSA", "S");
        // NFEDEVRECUSA must be set first, because the method returns without changes unless the
        // flag is "S".
        configuracoesNotaRecusada(cabVO, cabFaturaVO);
      }

      // When neither branch applies, codTpv keeps the value already held in the field.
      if ("T".equals(cfg.getTipMovDest())) // Se a TOP de destino for transferencia, zera o tipo de venda
      {
          codTpv = BigDecimal.ZERO;
      }
      else if (BigDecimalUtil.getValueOrZero(cfg.getCodTipVendaNovo()).intValue() != 0) // Se estiver fazendo alteração de tipo de venda via faturar pedidos
      {
          codTpv = cfg.getCodTipVendaNovo();
      }
      cabVO.setProperty("CODTIPVENDA", codTpv);
      cabVO.setProperty("DHTIPVENDA", getDataTpv(codTpv));

      cabVO.setProperty("NUNOTA", null);

      // Informações de separação
      ComercialUtils.configurarSeparacaoNota(topOrigemVO, cabOrigemVO, cabVO);

      // Vê SERIENOTA
      if (codTopSeparacao != 0 && codTopSeparacao == topFaturaVO.asInt("CODTIPOPER"))
      {
        String serieSeparacao = ComercialUtils.getSerieSeparacao(topOrigemVO, cabOrigemVO, cfg.getSerieSeparacao());
        cabVO.setProperty("SERIENOTA", serieSeparacao);
      }
      else
      {
        cabVO.setProperty("SERIENOTA", cfg.getSerie());
      }
      if (cabFaturaVO.asBoolean("CUPOMFISCAL"))
      {
        cabVO.setProperty("SERIENOTA", "CF");
      }
      // NOTASCF keeps the origin number only for a TOP with BASENUMERACAO "A" and a positive
      // NUMNOTA.
      if ("A".equals(cabOrigemVO.asString("TipoOperacao.BASENUMERACAO"))) // Caso a base de numeração da top seja manual/ativo
      {
        if (cabOrigemVO.asBigDecimalOrZero("NUMNOTA").intValue() > 0)
        {
          cabVO.setProperty("NOTASCF", cabOrigemVO.asBigDecimal("NUMNOTA").toString());
        }
      }

      cabVO.setProperty("PENDENTE", cabFaturaVO.asString("PENDENTE"));
      // The field is reset so no value from a previous header carries over.
      statusNota = null;

      // A nota fica em aberto quando não pode ser incluída confirmada
      if (cfg.isIncluirNotaPendente() || "S".equals(cabFaturaVO.asString("NAOINCCONF")) || " ".equals(cfg.getTipMovDest()) || "D".equals(cfg.getTipMovDest()) || !cfg.confirmarNota || (paramUsaLibLim && "S".equals(cabFaturaVO.asString("EXIGELIB"))) || paramValidarCortadas || !podeConfirmar())
      {
        statusNota = "A";
      }
      else
      {
        // Manual numbering ("S") cannot be included confirmed. Creation aborts with CORE_E04661
        // instead of falling back to pending.
        if ("S".equals(cabFaturaVO.asString("BASENUMERACAO")))
        {
          throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04661", new Exception("Pedido número único: " + cabOrigemVO.asBigDecimal("NUNOTA") + ". Nota de numeração manual não pode ser incluída confirmada."));
        }
        statusNota = "L";
      }
      cabVO.setProperty("STATUSNOTA", statusNota);
      // Runs after STATUSNOTA is set. It may throw, or replace OBSERVACAO for a reversal note.
      validaEstorno(cabFaturaVO, cabOrigemVO, cabVO);
      // A blank destination TIPMOV keeps the origin's TIPMOV. "X" changes only the field; the
      // header keeps the status already written.
      if (!" ".equals(cfg.getTipMovDest()))
      {
        cabVO.setProperty("TIPMOV", cfg.getTipMovDest());
        if ("S".equals(reservaAnterior))
        {
          statusNota = "X";
        }
      }
      cabVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
      // Quando o calculo do ICMS for escolhido por nota nas configurações do emissor (Acréscimo ou dedução manual de impostos),
      // o valor do ICMS e base de cálculo deve ser zerado
      if ("A".equals(cabFaturaVO.asString("CALCICMS")))
      {  
          cabVO.setProperty("BASEICMS",BigDecimal.ZERO);
          cabVO.setProperty("VLRICMS",BigDecimal.ZERO);
      }
      if (cfg.isFaturarDestinatario())
          processaCabFaturaDestinatario(cabVO);

      if (cfg.isFaturarTransbordo())
          processaCabFaturaTransbordo(cabVO);

      if (paramTopsPedidoParcMatriz.contains(cabOrigemVO.asBigDecimal("CODTIPOPER")))
          processaCabFaturaParcMatriz(cabVO);

      if (cfg.getNuConferencia() != null)
      {
          // Overrides the zeroed or kept NUMNOTA set above.
          cabVO.setProperty("NUMNOTA", cfg.getNuConferencia());
      }

      cabVO.setProperty("NROREDZ", BigDecimal.ZERO);

      //No planejamento de entrega, usa o parceiro e o contato de destino
      if (cfg.isPlanejamentoEntrega())
      {
        // Overrides both the remessa partner and the contact chosen above.
        cabVO.setProperty("CODPARC", cfg.getCodParcDestino());
        cabVO.setProperty("CODCONTATO", cfg.getCodContatoRemessaPlanejamento());
      }
      
      // The currency value is replaced only when the origin TOP asks for it and the note has a
      // currency.
      if ("S".equals(topOrigemVO.asString("OBTERVLRMOEDAFAT")) && cabVO.asInt("CODMOEDA") != 0)
      {
          cabVO.setProperty("VLRMOEDA", cfg.getVlrMoeda());
      }

      validarRestricaoExcecao(cabVO);
      
      if (cfg.isUmaNotaPorPedido() || cfg.isUmaNota())
      {
          RestricaoTopUtil.validarRestricaoExcecaoTOPDestino(topOrigemVO.asBigDecimal("CODTIPOPER"), cabFaturaVO.asBigDecimal("CODTIPOPER"));
      }
      
      if (cfg.getNumPedido2() != null)
          cabVO.setProperty("NUMPEDIDO2", cfg.getNumPedido2());
      
      //Setar a chave da nota original na devolução
      if (cfg.isUmaNotaPorPedido() && Arrays.asList(tipMov.get("DEVOLUCAO_VENDA"), tipMov.get("DEVOLUCAO_COMPRA")).contains((cabFaturaVO.asString("TIPMOV"))))
          cabVO.setProperty("CHAVENFEREF", cabOrigemVO.asString("CHAVENFE"));

      // A nota tem de ser incluída sempre sem chave primária.
      cabVO.setProperty("NUNOTA", null);
      cabVO.setPrimaryKey(null);
      // Set on the session before createEntity and not cleared in this method.
      JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.NotaFaturamento", Boolean.TRUE);

      PersistentLocalEntity cabEntity = this.dwfEntityFacade.createEntity("CabecalhoNota", (EntityVO) cabVO);
      return cabEntity;
  }

  /**
   * For a refused-return note with CALCICMS "A" or "B", the partner becomes the company's own
   * partner.
   */
  private void configuracoesNotaRecusada(DynamicVO cabVO, DynamicVO cabFaturaVO) throws Exception
  {
    if (!"S".equals(cabVO.asString("NFEDEVRECUSA")))
    {
      return;
    }
    if (Arrays.asList("A","B").contains(cabFaturaVO.asString("CALCICMS")))
    {
      DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{cabVO.asBigDecimal("CODEMP")});
      cabVO.setProperty("CODPARC", empVO.asBigDecimal("CODPARC"));
    }
  }

  /**
   * Applies only to a reversal NF-e. The UF must allow reversal, and the origin must be approved
   * (STATUSNFE "A") and past its cancellation window. Each failing path appends one message, and
   * any message aborts with CORE_E04662.
   */
  private void validaEstorno(DynamicVO cabFaturaVO, DynamicVO cabOrigemVO, DynamicVO cabVO) throws Exception
  {
      if (NFeUtils.ehNFeDeEstorno(cabOrigemVO, cabFaturaVO))
      {

          StringBuilder msgException = new StringBuilder();
          DynamicVO empresaVO = (DynamicVO) cabOrigemVO.asDymamicVO("Empresa");
          if (ufPermiteEstorno(empresaVO))
          {

              if ("A".equals(cabOrigemVO.asString("STATUSNFE")))
              {
                  //Rejeita nota de estorno
                  if (isUFDentroPrazoCancelamento(cabOrigemVO))
                  {
                      msgException.append("NF-e de estorno não pode ser criada porque a nota de origem (Nro. Único: ");
                      msgException.append(cabOrigemVO.asBigDecimal("NUNOTA"));
                      msgException.append(") ainda está dentro do prazo para o cancelamento.");
                  }
              }
              else
              {
                  msgException.append("NF-e de estorno não pode ser criada porque a nota de origem (Nro. Único: ");
                  msgException.append(cabOrigemVO.asBigDecimal("NUNOTA"));
                  msgException.append(") não está aprovada.");
              }
              
          }
          else
          {
              msgException.append("NF-e de estorno não é permitida para a UF da empresa ");
              msgException.append(cabOrigemVO.asString("Empresa.NOMEFANTASIA"));
              msgException.append(". Verifique a configuração do cadastro de Estados (UF)");
          }

          if (msgException.length() > 0)
          {
              throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04662", new Exception(msgException.toString()));
          }
          
          
          //Adicionar na observação a referência da nota
          String observacaoCab = cabOrigemVO.asString("OBSERVACAO");
          // For example, origin note 123 with series 1 adds "NF-e de Estorno ref. a Nota 123 Série
          // 1.", preceded by a space when an observation already exists.
          String msgObservacao = "NF-e de Estorno ref. a Nota "+cabOrigemVO.asBigDecimal("NUMNOTA")+" Série "+cabOrigemVO.asString("SERIENOTA")+".";
          if (!StringUtils.isEmpty(observacaoCab))
            observacaoCab += " " +msgObservacao;
          else
            observacaoCab = msgObservacao;
          
          cabVO.setProperty("OBSERVACAO", observacaoCab);
      }
      
  }

  /**
   * Deve validar se esta dentro do prazo para cancelamento de notas
   * @param cabOrigemVO
   */
  private boolean isUFDentroPrazoCancelamento(DynamicVO cabOrigemVO)
  {
      boolean dentroPrazo = false;
      // The larger of the regular and tolerance deadlines is used. For example, 24 and 168 give
      // 168 hours.
      BigDecimal prazoRegCancelNota  = cabOrigemVO.asBigDecimalOrZero("Empresa.EmpresaFinanceiro.PRZREGCANNOTA");
      BigDecimal prazoComTolCancelNota = cabOrigemVO.asBigDecimalOrZero("Empresa.EmpresaFinanceiro.PRZTOLCANNOTA");
      // Hours are counted from DHPROTOC, or from DTNEG when there is no protocol time.
      BigDecimal qtdHorasPosAprovacao = new BigDecimal(TimeUtils.getDifferenceInHour(new Timestamp(System.currentTimeMillis())
              , cabOrigemVO.asTimestamp("DHPROTOC") == null ? cabOrigemVO.asTimestamp("DTNEG") : cabOrigemVO.asTimestamp("DHPROTOC")));

      Double prazoHorasCancelarNota = prazoRegCancelNota.doubleValue() >= prazoComTolCancelNota.doubleValue() ? prazoRegCancelNota.doubleValue() : prazoComTolCancelNota.doubleValue();
      // An elapsed time equal to the deadline still counts as within the window.
      if (prazoHorasCancelarNota >= qtdHorasPosAprovacao.doubleValue())
      {
          dentroPrazo = true;
      }
      return dentroPrazo;
  }

  /**
   * Deve validar se UF permite o estorno de notas
   * @param empresaVO
   */
  private boolean ufPermiteEstorno(DynamicVO empresaVO)
  {
      boolean ufPermiteEstorno = false;
      // A missing company means reversal is not allowed.
      if (empresaVO != null)
      {
          ufPermiteEstorno = empresaVO.asBoolean("Cidade.UnidadeFederativa.ESTORNONFE");
      }
      return ufPermiteEstorno;
  }

    private void zerarAcrescimoDescontoPeNota(DynamicVO cabVO) {
        cabVO.setProperty("VLRDESCSERV", BigDecimal.ZERO);
        cabVO.setProperty("VLRDESCTOT", BigDecimal.ZERO);
        cabVO.setProperty("VLRDESCTOTITEM", BigDecimal.ZERO);
        cabVO.setProperty("PERCDESC", BigDecimal.ZERO);
        cabVO.setProperty("VLRDESCTOT", BigDecimal.ZERO);
        cabVO.setProperty("VLRJURO", BigDecimal.ZERO);
        cabVO.setProperty("VLRFRETE", BigDecimal.ZERO);
        cabVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
        cabVO.setProperty("VLRDESTAQUE", BigDecimal.ZERO);
        cabVO.setProperty("VLRSEG", BigDecimal.ZERO);
        cabVO.setProperty("VLRICMSSEG", BigDecimal.ZERO);
        cabVO.setProperty("VLREMB", BigDecimal.ZERO);
        cabVO.setProperty("VLRICMSEMB", BigDecimal.ZERO);
        cabVO.setProperty("IPIEMB", BigDecimal.ZERO);
        cabVO.setProperty("BASEICMSFRETE", BigDecimal.ZERO);
        cabVO.setProperty("ICMSFRETE", BigDecimal.ZERO);
    }

    /**
     * True when the sale type has no installments or any installment lacks DTFIX. That enables the
     * due-date shift.
     */
    private boolean dtFixIsEmpty(DynamicVO cabVO) throws Exception {
        FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[]{cabVO.asBigDecimal("CODTIPVENDA")});
        finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");

        Collection<DynamicVO> parcelasPagamentos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
        if (parcelasPagamentos == null || parcelasPagamentos.isEmpty()) {
            return true;
        }

        for (DynamicVO ppgVO : parcelasPagamentos) {
            if (ppgVO.getProperty("DTFIX") == null) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only if some installment of the sale type has BAIXA "S". No installments gives false.
     */
    private boolean baixaNaConfirmacao(DynamicVO cabVO) throws Exception {
        FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[]{cabVO.asBigDecimal("CODTIPVENDA")});
        finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
        Collection<DynamicVO> parcelasPagamentos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
        if (parcelasPagamentos == null || parcelasPagamentos.isEmpty()) {
            return false;
        }

        for (DynamicVO ppgVO : parcelasPagamentos) {
            if ("S".equals(ppgVO.asString("BAIXA"))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Copies the origin note's financial titles onto cabVO, scaled to its VLRNOTA, with fresh
     * keys, no settlement data and recalculated due dates.
     */
    private void incluiFinanceiro(String provisao, DynamicVO cabVO, Collection<?> financeiros) throws Exception {
        int dias = 0;

        boolean temDtFixEmpty = dtFixIsEmpty(cabVO);
        dtFixIsEmpty(cabVO);
        if (temDtFixEmpty) {
            dias = ComercialUtils.diffDataBaseVencimento(cabVO, cabOrigemVO);
        }

        DynamicVO topOrigemVO = cabOrigemVO.asDymamicVO("TipoOperacao");

        // These billing types never shift due dates.
        if ("P-S-U".indexOf(topOrigemVO.asString("TIPFATSERV")) > -1) {
            dias = 0;
        }

        // fator de correcao, quando nota nova != nota antiga
        double notaNovaDivAntiga;
        if (cabVO.asDouble("VLRNOTA") == cabOrigemVO.asDouble("VLRNOTA")) {
            notaNovaDivAntiga = 1;
        } else {
            // Ratio that scales every copied title to the new note. Example: new 500 over old 1000
            // gives 0.5, so a 300 title (open plus paid) becomes 150.
            notaNovaDivAntiga = cabVO.asDouble("VLRNOTA") / cabOrigemVO.asDouble("VLRNOTA");
        }

        BigDecimal total = BigDecimal.ZERO;
        BigDecimal vendor = BigDecimal.ZERO;

        Iterator<?> ite = financeiros.iterator();
        while (ite.hasNext()) {
            PersistentLocalEntity finEntity = (PersistentLocalEntity) ite.next();
            DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
            total = total.add(finVO.asBigDecimalOrZero("VLRDESDOB").add(getVlrBaixado(finVO)));
            vendor = vendor.add(finVO.asBigDecimalOrZero("VLRVENDOR"));
        }

        // Compared after rounding to 2 places, so float noise does not hide an exact match. Totals
        // include paid amounts, the same base the scaling uses.
        boolean ehFinIgualNota = BigDecimalUtil.getRoundedDouble(total.doubleValue(), 2) == BigDecimalUtil.getRoundedDouble(cabOrigemVO.asDouble("VLRNOTA"), 2);
        boolean ehVendorIgualNota = BigDecimalUtil.getRoundedDouble(vendor.doubleValue(), 2) == BigDecimalUtil.getRoundedDouble(cabOrigemVO.asDouble("VLRVENDOR"), 2);
        // Reused below to sum the new titles for the last-title adjustment.
        total = BigDecimal.ZERO;
        vendor = BigDecimal.ZERO;

        Iterator<?> pesqFin = financeiros.iterator();
        PersistentLocalEntity finEntity = pesqFin.hasNext() ? (PersistentLocalEntity) pesqFin.next() : null;
        DynamicVO finVO = finEntity != null ? (DynamicVO) finEntity.getValueObject() : null;

        // Pula os titulos ja baixados
        if ("P".equals(topOrigemVO.asString("TIPFATSERV"))) {
            // Settled titles are never copied for P. Together with the break at the loop end, at
            // most the first unsettled title is copied.
            while ((finVO != null) && (finVO.asTimestamp("DHBAIXA") != null)) {
                finEntity = pesqFin.hasNext() ? (PersistentLocalEntity) pesqFin.next() : null;
                finVO = finEntity != null ? (DynamicVO) finEntity.getValueObject() : null;
            }

        }


        CentralFinanceiro centralFinanceiro = null;

        // Created only when a title will be copied. The loop below runs only then, so it is never
        // used while null.
        if (finEntity != null) {
            // Cria e inicializa o objeto CentralFinanceiro
            centralFinanceiro = new CentralFinanceiro();
            centralFinanceiro.inicializaNota(cabVO, null);
        }

        while (finEntity != null) {
            finVO = (DynamicVO) finEntity.getValueObject();
            DynamicVO novoFinVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
            novoFinVO = finVO.buildClone();
            // Cleared key and references make the clone persist as a new record under the NUFIN
            // generated below.
            novoFinVO.setPrimaryKey(null);
            novoFinVO.clearReferences();

            // Taken before CODPARC may be replaced by the destination partner. The GNRE check
            // needs the partner of the source title.
            BigDecimal codParcAnterior = novoFinVO.asBigDecimalOrZero("CODPARC");

            if (cfg.isFaturarDestinatario()) {
                novoFinVO.setProperty("CODPARC", cabVO.asInt("CODPARC"));
            }

            double vlrBaixado = getVlrBaixado(finVO).doubleValue();

            novoFinVO.setProperty("VLRDESDOB",
                    BigDecimalUtil.getRounded((finVO.asDouble("VLRDESDOB") + vlrBaixado) * notaNovaDivAntiga, 2));
            novoFinVO.setProperty("VLRVENDOR",
                    BigDecimalUtil.getRounded(finVO.asDouble("VLRVENDOR") * notaNovaDivAntiga, 2));

            // For TIPFATSERV P, S or U with a paid amount, the scaling is undone and the paid part
            // taken back out, leaving the open balance unscaled. Example: open 70, paid 30, ratio
            // 0.5 gives (70+30)*0.5 = 50, then 50/0.5 = 100, minus 30 = 70. With nothing paid, the
            // scaled value stays.
            if ("P-S-U".indexOf(topOrigemVO.asString("TIPFATSERV")) > -1) {
                double vlrDesdob = novoFinVO.asBigDecimalOrZero("VLRDESDOB").doubleValue();

                if (vlrBaixado > 0) {
                    vlrDesdob = vlrDesdob / notaNovaDivAntiga;
                    vlrDesdob -= vlrBaixado;
                }
                vlrDesdob = BigDecimalUtil.getRoundedDouble(vlrDesdob, 2);

                novoFinVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrDesdob));
            }

            total = total.add(novoFinVO.asBigDecimalOrZero("VLRDESDOB"));
            vendor = vendor.add(novoFinVO.asBigDecimalOrZero("VLRVENDOR"));

            novoFinVO.setProperty("NUMNOTA", BigDecimal.ZERO);

            novoFinVO.setProperty("DTNEG", cabVO.asTimestamp("DTNEG"));
            novoFinVO.setProperty("DTENTSAI", cabVO.asTimestamp("DTENTSAI"));
            novoFinVO.setProperty("SERIENOTA", cabVO.asString("SERIENOTA"));

            if (finVO.getProperty("DTVENC") != null) {

                // Written on the source title, so the shift below always has an initial due date
                // to start from.
                if (finVO.asTimestamp("DTVENCINIC") == null) {
                    finVO.setProperty("DTVENCINIC", finVO.asTimestamp("DTVENC"));
                }

                // Due dates move by the base-date difference only when some installment has no
                // fixed date. It also needs the parameter, a sale that is not cash, or no
                // installment settled on confirmation. Otherwise the source dates are kept.
                if (temDtFixEmpty && (MGECoreParameter.getParameterAsBoolean("com.manter.util.data.vencimento.titulo.avista") || !ComercialUtils.isVendaAvista(cabVO) || !baixaNaConfirmacao(cabVO))) {
                    Calendar cal = new GregorianCalendar();

                    cal.setTimeInMillis(finVO.asTimestamp("DTVENCINIC").getTime());
                    cal.add(Calendar.DAY_OF_MONTH, dias);
                    Timestamp dtVencInic = new Timestamp(TimeUtils.clearTime(cal.getTimeInMillis()));
                    dtVencInic = FeriadoUtil.vencimentoParaSegunda(dtVencInic, finVO.asBigDecimal("CODPARC"), false);

                    cal.setTimeInMillis(finVO.asTimestamp("DTVENC").getTime());
                    cal.add(Calendar.DAY_OF_MONTH, dias);
                    Timestamp dtVenc = new Timestamp(TimeUtils.clearTime(cal.getTimeInMillis()));
                    dtVenc = FeriadoUtil.vencimentoParaSegunda(dtVenc, finVO.asBigDecimal("CODPARC"), false);

                    novoFinVO.setProperty("DTVENCINIC", dtVencInic);
                    novoFinVO.setProperty("DTVENC", dtVenc);
                } else {
                    novoFinVO.setProperty("DTVENCINIC", finVO.asTimestamp("DTVENCINIC"));
                    novoFinVO.setProperty("DTVENC", finVO.asTimestamp("DTVENC"));
                }
            }

            novoFinVO.setProperty("DHMOV", new Timestamp(System.currentTimeMillis()));
            novoFinVO.setProperty("DHBAIXA", null);
            novoFinVO.setProperty("VLRBAIXA", null);
            novoFinVO.setProperty("CODTIPOPER", cabVO.getProperty("CODTIPOPER"));
            novoFinVO.setProperty("DHTIPOPER", cabVO.getProperty("DHTIPOPER"));
            novoFinVO.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
            Calendar cal = new GregorianCalendar();
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.MONTH, Calendar.JANUARY);
            cal.set(Calendar.YEAR, 1998);
            novoFinVO.setProperty("DHTIPOPERBAIXA", new Timestamp(TimeUtils.clearTime(cal.getTimeInMillis())));
            novoFinVO.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

            novoFinVO.setProperty("NUBCO", null);
            novoFinVO.setProperty("NURENEG", null);
            novoFinVO.setProperty("NUDEV", null);
            novoFinVO.setProperty("NOSSONUM", null);
            novoFinVO.setProperty("RECEBCARTAO", null);

            FinanceiroKeyGen finKeyGen = new FinanceiroKeyGen();
            // The key generator reads through this wrapper, so its session is opened first.
            jdbcWrapper.openSession();
            BigDecimal nuFin = (BigDecimal) finKeyGen.generateKey(new KeyGenerateEvent(dwfEntityFacade.getDAOInstance("Financeiro"), jdbcWrapper, null));
            novoFinVO.setProperty("NUFIN", nuFin);
            novoFinVO.setProperty("PROVISAO", provisao);

            // An unconfirmed note with a non-provisional title gets RECDESP 0. Otherwise the GNRE
            // rule or the fatura TOP decides.
            if (!"L".equals(cabVO.asString("STATUSNOTA")) && "N".equals(novoFinVO.asString("PROVISAO"))) {
                novoFinVO.setProperty("RECDESP", BigDecimal.ZERO);
            } else {
                int tipTitGNREST = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st")).intValue();
                DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[]{cabVO.asBigDecimal("CODEMP")});

                // A parameter of 0 turns the GNRE title rule off.
                boolean ehCodTipTitGNRE = (tipTitGNREST != 0) && (novoFinVO.asInt("CODTIPTIT") == tipTitGNREST);
                boolean ehNotaGnre = topFaturaVO.asBoolean("GERAGNRE") && empVO.asBoolean("GERAGNRE") && ((cabVO.asDouble("VLRSUBST") != 0) || (cabVO.asDouble("VLRSTEXTRANOTATOT") != 0));
                boolean ehParceiroGnre = BigDecimalUtil.getValueOrZero(ComercialUtils.getParceiroGNRE(cabVO)).intValue() == codParcAnterior.intValue() && codParcAnterior.intValue() != 0;

                // A GNRE ST title keeps the original partner, becomes RECDESP -1 and carries no
                // vendor amount.
                if (ehCodTipTitGNRE && ehNotaGnre && ehParceiroGnre) {
                    novoFinVO.setProperty("CODPARC", codParcAnterior);
                    novoFinVO.setProperty("RECDESP", BigDecimal.valueOf(-1));
                    novoFinVO.setProperty("CODTIPTIT", BigDecimal.valueOf(tipTitGNREST));
                    novoFinVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
                } else {
                    novoFinVO.setProperty("RECDESP", topFaturaVO.asBigDecimal("ATUALFIN"));
                }
            }

            // A return uses the configured nature only when that parameter is nonzero.
            if (("D".equals(cabVO.asString("TIPMOV"))) && (paramNatDevolucao != 0)) { // se devolucao coloca a natureza parametrizada
                novoFinVO.setProperty("CODNAT", BigDecimal.valueOf(paramNatDevolucao));
            }

            novoFinVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
            novoFinVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
            novoFinVO.setProperty("NUMCONTRATO", finVO.asBigDecimal("NUMCONTRATO"));
            novoFinVO.setProperty("ORDEMCARGA", finVO.asBigDecimal("ORDEMCARGA"));

            if ("D".equals(cabVO.asString("TIPMOV"))) {
                novoFinVO.setProperty("TIPMARCCHEQ", "I");
            }
            // Advanced here, before the adjustment, so a null next title marks the current one as
            // the last.
            finEntity = pesqFin.hasNext() ? (PersistentLocalEntity) pesqFin.next() : null;
            finVO = finEntity != null ? (DynamicVO) finEntity.getValueObject() : null;

            // Ultimo titulo: ajusta a diferenca de arredondamento
            if (finVO == null) {
                // Only when the origin titles summed to the origin note does the last title absorb
                // the rounding gap. Example: old note 300 in three titles of 100, new note 100:
                // each becomes 33.33, total 99.99, so the last gets 33.34.
                if (ehFinIgualNota && (total.doubleValue() != cabVO.asDouble("VLRNOTA"))) {
                    novoFinVO.setProperty("VLRDESDOB",
                            novoFinVO.asBigDecimalOrZero("VLRDESDOB").add(cabVO.asBigDecimalOrZero("VLRNOTA")).subtract(total));
                }

                if (ehVendorIgualNota && (vendor.doubleValue() != cabVO.asDouble("VLRVENDOR"))) {
                    novoFinVO.setProperty("VLRVENDOR",
                            novoFinVO.asBigDecimalOrZero("VLRVENDOR").add(cabVO.asBigDecimalOrZero("VLRVENDOR")).subtract(
                                    vendor));
                }
            }

            // Without a positive currency value on the note, the value cloned from the source
            // title stays.
            if (cabVO.asBigDecimalOrZero("VLRMOEDA").floatValue() > 0.0F) {
                novoFinVO.setProperty("VLRMOEDA", cabVO.asBigDecimal("VLRMOEDA"));
            }

            // Calcula a taxa de boleto
            centralFinanceiro.calcularTaxaBoleta(novoFinVO, topFaturaVO.asInt("ATUALFIN"));

            // Gera os impostos no financeiro
            centralFinanceiro.gerarImpostosNoFinanceiro(novoFinVO);

            // The freshly generated NUFIN normally has no record, so the finder fails and the
            // entity is created. An existing record is overwritten instead.
            try {
                PersistentLocalEntity novoFinEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{novoFinVO.asBigDecimal("NUFIN")});

                novoFinEntity.setValueObject((EntityVO) novoFinVO);

            } catch (FinderException e) {
                dwfEntityFacade.createEntity("Financeiro", (EntityVO) novoFinVO);
            }

            // P copies one title per call. Other types copy every remaining title.
            if (!"P".equals(topOrigemVO.asString("TIPFATSERV"))) {
                continue;
            }
            break;
        }

        // Accounts are changed only when at least one configured account is nonzero.
        if ((BigDecimalUtil.getValueOrZero(cfg.getConta1()).doubleValue() != 0.0D) || (BigDecimalUtil.getValueOrZero(cfg.getConta2()).doubleValue() != 0.0D)) {
            alterarContas(cabVO.asBigDecimal("NUNOTA"));
        }
    }

    /**
     * The batch provision is processed in finally, so it runs even when item inclusion throws.
     */
    private void incluiItens(DynamicVO cabVO, ResultSet queSomaIte, NativeSql queSomaIteGrupo, int totalServicosNota, int totalItensNota, Collection<BigDecimal> notasSelecao) throws Exception {
        try {
            ComercialUtils.ligaProvisaoFinBatch(jdbcWrapper);
            doIncluirItens(cabVO, queSomaIte, queSomaIteGrupo, totalServicosNota, totalItensNota, notasSelecao);
        } finally {
            ComercialUtils.processaProvisaoFinBatch(jdbcWrapper);
        }
    }

  /**
   * Creates the billing note's items from the origin rows in queSomaIte, which must be ordered so
   * that rows merged into one item are adjacent. It then adds kit links, volume and weight, and
   * the footer discount.
   */
  private void doIncluirItens (DynamicVO cabVO, ResultSet queSomaIte, NativeSql queSomaIteGrupo, int totalServicosNota, int totalItensNota, Collection<BigDecimal> notasSelecao) throws Exception, SQLException, PersistenceException {
    String tipMov = cabOrigemVO.asString("TIPMOV");
    DynamicVO topOrigemVO = cabOrigemVO.asDymamicVO("TipoOperacao");

    boolean ehTransfICMS = (paramTopTransfICMS == cabVO.asInt("CODTIPOPER"));
    Pair<Boolean, String> podeIncluir;
    boolean avanca;
    recalculaFin = false;
    servicosContagem = new HashSet<String>();
    produtosContagem = new HashSet<String>();
    ItemNotaVO itemParaCalculoStIpiEmbutidoVO = null;
    ResultSet queSomaIteGrupoRset = null;
    boolean isQueSomaIteGrupoAtiva = false;
    boolean queSomaIteEOF = false;
    ResultSetDecorator decorator = new ResultSetDecorator(queSomaIte);
    boolean isExplodindoLote = false;

    try {

    double total = 0, baseICMS = 0, vlrICMS = 0;
    int antNuNota = 0;
    int antSequencia = 0;
    boolean alterouItemOrigem = false;
    BigDecimal qtdOri = BigDecimal.ZERO;
    BigDecimal qtdEnt = BigDecimal.ZERO;
    double transfICMS = 0, totTransfICMS = 0;

    String campoQtd = "QTDNEG";
    BigDecimal nuTab = null;
    String nomeContagem = null;

    boolean refazerDesconto = false;
    BigDecimal reducaoDevidoIpiStEmbutido = BigDecimal.ZERO;
    BigDecimal parcelaReducaoDevidoIpiStEmbutido = BigDecimal.ZERO;
    DynamicVO itemVO;
    // Reset on every call, so totals never carry over from a previous note.
    seq = BigDecimal.ZERO;
    totalDescIndenizacao = 0.0;
    // This must be decided before the loop, because every row branches on isUmaNotaPorPedido.
    // Billing to the recipient forces one note per order. Otherwise purchases ("C") split when
    // grouping of purchase billing is off, and other movements split when repeated products are
    // accepted.
    if ((!cfg.isFaturarTransbordo() && (!paramAgruparSempre || cfg.isFaturamentoRemessa())) || ehCupomFiscal(cabVO)) {
      if (cfg.isFaturarDestinatario()) {
        cfg.setUmaNotaPorPedido(true);
      } else {
        cfg.setUmaNotaPorPedido(cfg.isUmaNotaPorPedido() || ("C".equals(cabVO.asString("TIPMOV")) ? !paramAgruparFatCompra : paramAceitaProdRepetido));
      }
    } else {
      // Grouping overrides a one-note-per-order request here. The session property tells the note
      // copy to keep the header links when grouping always applies and one note per order was
      // requested.
      JapeSession.putProperty("forcar.copia.de.ligacoes.tgfcab", paramAgruparSempre && cfg.isUmaNotaPorPedido());
      cfg.setUmaNotaPorPedido(false);
    }

    // With an origin TOP that reserves ("R") and the reserve-deducting parameter off, billing from
    // stock validates against stock only. Transfers ("T") for CODEMP 1 get the same setting. The
    // reserve-deducting parameter on together with stock billing is rejected.
    if (("R".equals(topOrigemVO.asString("ATUALEST")) && !paramEstoqueMenosReserva) && cfg.isFaturaEmEstoque()) {
      JapeSession.getCurrentSession().addTxProperty("SOESTOQUE", "S");
      ComercialUtils.setTipoValidacaoEstoque(BigDecimal.ZERO, BigDecimal.ONE);
    } else if ("T".equals(cabVO.asString("TIPMOV")) && cabVO.asInt("CODEMP")==1) {
      JapeSession.getCurrentSession().addTxProperty("SOESTOQUE", "S");
      ComercialUtils.setTipoValidacaoEstoque(BigDecimal.ZERO, BigDecimal.ONE);
    } else {
      if (("R".equals(topOrigemVO.asString("ATUALEST")) && paramEstoqueMenosReserva) && cfg.isFaturaEmEstoque()) {
        throw SKError.registry(TSLevel.ERROR, "CORE_E04663", new Exception("Quando faturando pelo estoque não é permitido a TOP de origem reservar e o parâmetro FATEST-RESERV estar ligado."));
      }
      ComercialUtils.setTipoValidacaoEstoque(BigDecimal.ZERO, BigDecimal.ZERO);
    }
    // The cursor is advanced only at lines 194, 826, 1001 and 1006. When atualizaControle returns
    // false, avanca stays false and the row is not advanced, so the next pass handles the same
    // source row again with isExplodindoLote set and takes QTDNEG straight from campoQtd.
    while (!queSomaIteEOF) {
      podeIncluir = podeIncluir((ResultSet) decorator, totalServicosNota, totalItensNota);

      nomeContagem = podeIncluir.getSecond();

      if (!podeIncluir.getFirst()) {
        queSomaIteEOF = !((ResultSet) decorator).next();
        continue;
      }
      itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
      inicializaItemNota((ResultSet) decorator, itemVO, cabVO);

      String keySequenciaFaturada = getKeySequenciaFaturada((ResultSet) decorator);
      if (!resumoOrigemRemessa.containsKey(keySequenciaFaturada)) {
        ResumoItemFaturado resumoItem = new ResumoItemFaturado();
        // Only the first row seen for a key sets the pending origin quantity, as QTDNEG -
        // QTDENTREGUE - QTDCONFERIDA: 10 - 3 - 2 = 5. Later rows with the same key keep this
        // value, and line 839 adds each billed quantity against it.
        resumoItem.qtdNotaOrigem = ((ResultSet) decorator).getBigDecimal("QTDNEG").subtract(((ResultSet) decorator).getBigDecimal("QTDENTREGUE"),
            mathCtx).subtract(((ResultSet) decorator).getBigDecimal("QTDCONFERIDA"), mathCtx);

        resumoOrigemRemessa.put(keySequenciaFaturada, resumoItem);
      }

      DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemVO.getProperty("CODPROD") });

      if ("A".equals(topFaturaVO.asString("CALCICMS")) || "G".equals(topFaturaVO.asString("CALCICMS"))) {
        this.zerarIPI(itemVO);
        this.zeraICMS(itemVO);
      }

      BigDecimal qtdNeg = BigDecimal.ZERO;

      // As colunas abaixo só existem em algumas variações da consulta
      boolean temQTDTGFCOI = false;
      boolean temQTDSEPWMS = false;
      boolean temQTDESTCONF = false;
      boolean calculouDescontoST = false;
      try {
        ((ResultSet) decorator).findColumn("QTDTGFCOI");
        temQTDTGFCOI = true;
      } catch (SQLException ex) {
        //não faz nada
      }
      try {
        ((ResultSet) decorator).findColumn("QTDSEPWMS");
        temQTDSEPWMS = true;
      } catch (SQLException ex) {
        //não faz nada
      }
      try {
        ((ResultSet) decorator).findColumn("QTDESTCONF");
        temQTDESTCONF = true;
      } catch (SQLException ex) {
        //não faz nada
      }

      //As TOPs de origem e de faturamento tratam IPI embutido de forma diferente e há IPI embutido no faturamento
      boolean desembutirIpi = (!topOrigemVO.asString("IPIEMBUT").equals(topFaturaVO.asString("IPIEMBUT")) && ImpostosHelpper.temIpiEmbutido(topFaturaVO, cabVO, prodVO));

      if (cfg.getCodLocalDestTransf() != null) {
        itemVO.setProperty("CODLOCALDEST", cfg.getCodLocalDestTransf());
      }

      if (cfg.isUmaNotaPorPedido()) {
        if (cfg.getItensQtdFaturar() != null) {
          // The map is indexed by NUNOTA, then SEQUENCIA, and must hold the current row's NUNOTA.
          qtdNeg = cfg.getItensQtdFaturar().get(((ResultSet) decorator).getBigDecimal("NUNOTA")).get(((ResultSet) decorator).getBigDecimal("SEQUENCIA"));
        } else {
          qtdNeg = BigDecimalUtil.getValueOrZero(((ResultSet) decorator).getBigDecimal(campoQtd));
        }

        // A new NUNOTA/SEQUENCIA pair marks a new origin item. qtdOri then holds that item's full
        // quantity, and line 343 rebuilds the ST calculation clone from it.
        if ((((ResultSet) decorator).getInt("NUNOTA") == antNuNota && ((ResultSet) decorator).getInt("SEQUENCIA") == antSequencia)) {
          alterouItemOrigem = false;
        } else {
          if (cfg.getItensQtdFaturar() != null) {
            qtdOri = BigDecimalUtil.getValueOrZero(((ResultSet) decorator).getBigDecimal(campoQtd));
          } else {
            qtdOri = qtdNeg;
          }
          alterouItemOrigem = true;
        }
        antNuNota = ((ResultSet) decorator).getInt("NUNOTA");
        antSequencia = ((ResultSet) decorator).getInt("SEQUENCIA");

        // When any of the alternative quantity columns is present, the delivered quantity is zero,
        // because QTDNEG is then set from that column at lines 572-607. Otherwise delivered plus
        // checked is subtracted at line 611: 10 - (2 + 1) = 7.
        if (temQTDTGFCOI) {
          qtdEnt = BigDecimal.ZERO;
        } else if (temQTDSEPWMS) {
          qtdEnt = BigDecimal.ZERO;
        } else if (temQTDESTCONF) {
          qtdEnt = BigDecimal.ZERO;
        } else {
          qtdEnt = BigDecimalUtil.getValueOrZero(((ResultSet) decorator).getBigDecimal("QTDENTREGUE")).add(((ResultSet) decorator).getBigDecimal("QTDCONFERIDA"));
        }

        boolean retirarSTVenda =
            "S".equals(cabVO.asDymamicVO("Parceiro").asString("RETSTVENDA")) || "A".equals(cabVO.asDymamicVO("Parceiro").asString("RETSTVENDA"));
        // For a remittance partner billed with USARPRECOCUSTO "Q", ST and IPI are added into the
        // total, discount and the VLRREPRED reduction are subtracted, and the result is multiplied
        // by INDITENS. Example: (100 + 10 + 5 - 2 - 3) × 0.5 = 55.00. With quantity 4, VLRUNIT
        // becomes 13.7500. The tax and discount fields are then zeroed so they are not counted
        // twice.
        if (cfg.getCodParcRemessa() != null && "Q".equals(topFaturaVO.asString("USARPRECOCUSTO"))) {
          //Busca o índice de itens da nota de origem
          NativeSql sqlCab = new NativeSql(jdbcWrapper);

          sqlCab.appendSql(" SELECT ");
          sqlCab.appendSql(" INDITENS ");
          sqlCab.appendSql(" FROM VGFCAB ");
          sqlCab.appendSql(" WHERE NUNOTA = :NUNOTA ");

          sqlCab.setNamedParameter("NUNOTA", ((ResultSet) decorator).getBigDecimal("NUNOTA"));

          ResultSet rs = sqlCab.executeQuery();
          double indItens = 0.0;
          if (rs.next()) {
            indItens = rs.getDouble("INDITENS");
          }
          JdbcUtils.closeResultSet(rs);

          if (((ResultSet) decorator).getDouble("VLRSUBST") != 0 || ((ResultSet) decorator).getDouble("VLRIPI") != 0 || itemVO.asDouble("VLRDESC") != 0
              || ((ResultSet) decorator).getDouble("VLRREPRED") != 0 || indItens != 1) {
            itemVO.setProperty("VLRTOT", BigDecimalUtil.getRounded((itemVO.asDouble("VLRTOT") + ((ResultSet) decorator).getDouble("VLRSUBST")
                + ((ResultSet) decorator).getDouble("VLRIPI") - (itemVO.asDouble("VLRDESC")) - (((ResultSet) decorator).getDouble("VLRREPRED")))
                * indItens, 2));
            if (qtdNeg.doubleValue() != 0 && itemVO.asDouble("VLRTOT") != itemVO.asDouble("VLRUNIT") * qtdNeg.doubleValue()) {
              itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asDouble("VLRTOT") / qtdNeg.doubleValue(), 4));
            }
          }
          //Os impostos e descontos já estão incluídos no valor total
          itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
          itemVO.setProperty("VLRDESC", BigDecimal.ZERO);
          itemVO.setProperty("VLRREPRED", BigDecimal.ZERO);
          itemVO.setProperty("BASESUBSTIT", BigDecimal.ZERO);
          itemVO.setProperty("VLRSUBST", BigDecimal.ZERO);
          itemVO.setProperty("ALIQICMS", BigDecimal.ZERO);
          itemVO.setProperty("ALIQICMSRED", BigDecimal.ZERO);
          itemVO.setProperty("BASEICMS", BigDecimal.ZERO);
          itemVO.setProperty("VLRICMS", BigDecimal.ZERO);
          itemVO.setProperty("ALIQIPI", BigDecimal.ZERO);
          itemVO.setProperty("BASEIPI", BigDecimal.ZERO);
          itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
        } else {
          //Ainda não há suporte para buscar o preço médio pela TOP de origem
          if ("O".equals(topFaturaVO.asString("USARPRECOCUSTO")) && !topFaturaVO.asString("USARPRECOCUSTO").equals(topOrigemVO.asString("USARPRECOCUSTO"))) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04666",
                new Exception("Ainda não há suporte no SistemaW para buscar preço médio da top de origem."));
          }

          // VLRUNIT absorbs the ST: (100 + 18) / 4 = 29.50, rounded to the product's unit-price
          // decimals.
          if (paramSTEmbut && !(ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))) && ((ResultSet) decorator).getDouble("VLRSUBST") != 0 && qtdNeg.doubleValue() != 0) {
            itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded((((ResultSet) decorator).getDouble("VLRTOT") + ((ResultSet) decorator).getDouble("VLRSUBST"))
                / qtdNeg.doubleValue(), getDecVlrUnit(itemVO, prodVO)));
          } else if (ComercialUtils.ehVenda(cabVO.asString("TIPMOV"))
              && retirarSTVenda
              && !topOrigemVO.asBoolean("TEMICMS")
              && ImpostosHelpper.temICMS(cabVO, itemVO.asBigDecimalOrZero("CODPROD"))
              && !paramStIpiEmbutidoComoDescontoItem) {

            ImpostosHelpper impostosHelpper = new ImpostosHelpper();
            impostosHelpper.setAtualizaImpostos(false);
            impostosHelpper.setCalcularTudo(false);
            // Taken before the ST values overwrite VLRUNIT and VLRTOT, so the difference stored at
            // line 353 is the reduction caused by embedded ST/IPI.
            BigDecimal vlrTotAnterior = itemVO.asBigDecimalOrZero("VLRUNIT").multiply(qtdOri);

            //O cálculo do ST embutido usa a quantidade total do item de origem
            if (itemParaCalculoStIpiEmbutidoVO == null || alterouItemOrigem) {
              itemParaCalculoStIpiEmbutidoVO = (ItemNotaVO) itemVO.buildClone().wrapInterface(ItemNotaVO.class);
              itemParaCalculoStIpiEmbutidoVO.setQTDNEG(qtdOri);
            }
            ImpostosHelpper.ValoresSt valoresSt = impostosHelpper.calculaDescontoSTEmbutido(itemParaCalculoStIpiEmbutidoVO, desembutirIpi);
            if (valoresSt != null) {
              itemVO.setProperty("VLRUNIT", valoresSt.vlrUnitCalc);
              itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), valoresSt.vlrUnit));
              itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(valoresSt.vlrDesc, 2));

              parcelaReducaoDevidoIpiStEmbutido = vlrTotAnterior.subtract(itemVO.asBigDecimal("VLRTOT"));
              if (itemVO.asDouble("VLRUNITMOE") > 0) {
                itemVO.setProperty("VLRUNITMOE", valoresSt.vlrUnitCalcMoeda);
                itemVO.setProperty("VLRTOTMOE", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), valoresSt.vlrUnitMoeda));
                itemVO.setProperty("VLRDESCMOE", BigDecimalUtil.getRounded(valoresSt.vlrDescMoeda, 2));
              }
            } else {
              if (desembutirIpi) {
                try {
                  desembutirIpi(qtdNeg, cabVO, itemVO, prodVO);
                  parcelaReducaoDevidoIpiStEmbutido = vlrTotAnterior.subtract(itemVO.asBigDecimalOrZero("VLRTOT"));
                } catch (FinderException ex) {
                  ex.printStackTrace();
                }
              }
            }
          } else if (desembutirIpi && !paramStIpiEmbutidoComoDescontoItem) {
            BigDecimal vlrTotAnterior = itemVO.asBigDecimalOrZero("VLRTOT");

            desembutirIpi(qtdNeg, cabVO, itemVO, prodVO);
            parcelaReducaoDevidoIpiStEmbutido = vlrTotAnterior.subtract(itemVO.asBigDecimalOrZero("VLRTOT"));

          } else if (ehCupomFiscal(cabVO)) {
            itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, qtdNeg, itemVO.asBigDecimalOrZero("VLRUNIT")));
          } else {
            // VLRTOT is the origin total rounded to 2 places. VLRUNIT is changed only when unit ×
            // quantity misses it: 3.33 × 3 = 9.99 ≠ 10.00, so the unit becomes 10 / 3 at the
            // product's decimals.
            itemVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(((ResultSet) decorator).getBigDecimal("VLRTOT")), 2));

            //Ajusta o valor unitário quando não bate com o valor total
            if (BigDecimalUtil.getValueOrZero(qtdNeg).doubleValue() != 0) {
              if (BigDecimalUtil.getRoundedDouble(itemVO.asDouble("VLRTOT"), 2) != BigDecimalUtil
                  .getRoundedDouble(itemVO.asDouble("VLRUNIT") * BigDecimalUtil.getValueOrZero(qtdNeg).doubleValue(), 2)) {
                itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asDouble("VLRTOT") / BigDecimalUtil.getValueOrZero(qtdNeg).doubleValue(),
                    getDecVlrUnit(itemVO, prodVO)));
              }
            }
          }
        }
        // Runs after every price branch above and overrides it. With explicit quantities, the unit
        // price is the origin's, and the total is unit × qtdNeg at 2 places.
        if (cfg.getItensQtdFaturar() != null) {
          itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(((ResultSet) decorator).getDouble("VLRUNIT"), getDecVlrUnit(itemVO, prodVO)));
          itemVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(itemVO.asDouble("VLRUNIT") * qtdNeg.doubleValue(), 2));
        }
      } else {
        //Itens agrupados: a consulta de grupo é refeita para cada produto
        if (paramQuebraTecAnual || !("1".equals(tipMov)) || !isQueSomaIteGrupoAtiva) {
          queSomaIteGrupo.setNamedParameter("CODPROD", ((ResultSet) decorator).getBigDecimal("CODPROD"));
          if (!cfg.isFaturarTransbordo()) {
            queSomaIteGrupo.setNamedParameter("CODLOCAL", itemVO.asBigDecimal("CODLOCALORIG"));
            // A blank or empty CONTROLE is bound as a single space.
            if (StringUtils.getEmptyAsNull(itemVO.asString("CONTROLE")) == null) {
              queSomaIteGrupo.setNamedParameter("CONTROLE", " ");
            } else {
              queSomaIteGrupo.setNamedParameter("CONTROLE", itemVO.asString("CONTROLE"));
            }
          }
          // This is a substring test. "1", "2", "-", "1-", "-2" and "1-2" all match, and so does
          // an empty tipMov, since indexOf("") is 0. A null tipMov throws.
          if ("1-2".indexOf(cfg.getTipMov()) > -1) {
            if (paramQuebraTecAnual) {
              queSomaIteGrupo.setNamedParameter("VLRUNIT", itemVO.asBigDecimal("VLRUNIT"));
              queSomaIteGrupo.setNamedParameter("CONTROLE", itemVO.asBigDecimal("CONTROLE"));
            } else if ("2".equals(cfg.getTipMov())) {
              queSomaIteGrupo.setNamedParameter("VLRUNIT", itemVO.asBigDecimal("VLRUNIT"));
            }
          }
          // PRODUTO_PAI and USOPROD are bound only when the source row has both columns. If the
          // first findColumn throws, neither is bound.
          try {
            ((ResultSet) decorator).findColumn("PRODUTO_PAI");
            ((ResultSet) decorator).findColumn("USOPROD");
            queSomaIteGrupo.setNamedParameter("PRODUTO_PAI", ((ResultSet) decorator).getString("PRODUTO_PAI"));
            queSomaIteGrupo.setNamedParameter("USOPROD", ((ResultSet) decorator).getString("USOPROD"));
          } catch (SQLException ex) {
            //coluna não existe... não faz nada.
          }

          queSomaIteGrupoRset = queSomaIteGrupo.executeQuery();

          //Limita a quantidade de itens e reabre a consulta após a contagem
          if ("1-2".indexOf(cfg.getTipMov()) > -1) {
            int itensArmazem = 0;
            while (queSomaIteGrupoRset.next()) {
              itensArmazem++;
              if (itensArmazem > 8) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E04664", new Exception("Limite de itens ( 8 ) atingido. Escolha um número menor de notas de depósito."));
              }
            }
            queSomaIteGrupoRset = queSomaIteGrupo.executeQuery();
          }

          // With no grouped row, the quantities and totals below fall back to zero.
          isQueSomaIteGrupoAtiva = queSomaIteGrupoRset.next();
        } else {
          isQueSomaIteGrupoAtiva = queSomaIteGrupoRset.next();
        }

        if (!cfg.isFaturarTransbordo()) {
          // Any CODVOL value above 1 in the grouped row aborts grouping.
          if (queSomaIteGrupoRset.getInt("CODVOL") > 1) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04665", new Exception("Não podemos agrupar produtos com unidades diferentes."));
          }
        }

        if (cfg.getItensQtdFaturar() != null) {
          qtdNeg = cfg.getItensQtdFaturar().get(((ResultSet) decorator).getBigDecimal("NUNOTA")).get(((ResultSet) decorator).getBigDecimal("SEQUENCIA"));
        } else if (temQTDSEPWMS && isQueSomaIteGrupoAtiva) {
          //Desconta o que já foi entregue e conferido
          BigDecimal qtdeFaturar = BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDNEG"))
              .subtract(BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDENTREGUE"))
                  .add(BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDCONFERIDA"))));
          // The mismatch is only reported through mensagens, and billing goes on.
          if (qtdeFaturar.doubleValue() != queSomaIteGrupoRset.getDouble("QTDSEPWMS")) {
            String msg = "Erro no processo de faturamento com WMS. Produto: " + itemVO.asBigDecimal("CODPROD") + " Qtde pendente de faturamento: " + qtdeFaturar +
                " Qtde separada no WMS: " + queSomaIteGrupoRset.getDouble("QTDSEPWMS") + ". Faturamento ajustado para qtde separada no WMS.";
            mensagens.add(msg);
          }
          qtdNeg = BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDNEG"));
        } else if (temQTDESTCONF && isQueSomaIteGrupoAtiva) {
          qtdNeg = BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDNEG"));
        } else {
          qtdNeg = isQueSomaIteGrupoAtiva ? BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDNEG")) : BigDecimal.ZERO;
        }

        qtdOri = qtdNeg;

        if (producaoOtica) {
          qtdEnt = BigDecimal.ZERO;
        } else if (temQTDSEPWMS) {
          // With QTDSEPWMS, qtdEnt is what was not separated, so line 611 leaves exactly the
          // separated quantity: 10 - (10 - 8) = 8. The QTDESTCONF branch below works the same way
          // with the checked stock quantity.
          qtdEnt = isQueSomaIteGrupoAtiva
              ? BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDNEG"))
                  .subtract(BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDSEPWMS"))) : BigDecimal.ZERO;
        } else if (temQTDESTCONF) {
          qtdEnt = isQueSomaIteGrupoAtiva
              ? BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDNEG"))
                  .subtract(BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDESTCONF"))) : BigDecimal.ZERO;
        } else {
          qtdEnt = isQueSomaIteGrupoAtiva
              ? BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDENTREGUE")).add(BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset
                  .getBigDecimal("QTDCONFERIDA")))
              : BigDecimal.ZERO;
        }

        boolean retirarSTVenda =
            "S".equals(cabVO.asDymamicVO("Parceiro").asString("RETSTVENDA")) || "A".equals(cabVO.asDymamicVO("Parceiro").asString("RETSTVENDA"));

        //Substituição tributária
        if (isQueSomaIteGrupoAtiva && paramSTEmbut && !(ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))) && queSomaIteGrupoRset.getDouble("VLRSUBST") != 0 && qtdNeg.doubleValue() != 0) {
          itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded((queSomaIteGrupoRset.getDouble("VLRTOT") + queSomaIteGrupoRset.getDouble("VLRSUBST"))
              / qtdNeg.doubleValue(), getDecVlrUnit(itemVO, prodVO)));
        } else if (ComercialUtils.ehVenda(cabVO.asString("TIPMOV")) && retirarSTVenda
            && !topOrigemVO.asBoolean("TEMICMS")
            && ImpostosHelpper.temICMS(cabVO, itemVO.asBigDecimalOrZero("CODPROD"))) {
          ImpostosHelpper impostosHelpper = new ImpostosHelpper();
          impostosHelpper.setAtualizaImpostos(false);
          impostosHelpper.setCalcularTudo(false);
          // Unlike the per-order path, the grouped ST calculation uses a fresh clone carrying the
          // item's current quantity.
          ImpostosHelpper.ValoresSt valoresSt = impostosHelpper.calculaDescontoSTEmbutido((ItemNotaVO) itemVO.buildClone().wrapInterface(ItemNotaVO.class), desembutirIpi);

          BigDecimal vlrTotAnterior = itemVO.asBigDecimalOrZero("VLRUNIT").multiply(qtdOri);
          if (valoresSt != null) {
            itemVO.setProperty("VLRUNIT", valoresSt.vlrUnitCalc);
            itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), valoresSt.vlrUnit));
            itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(valoresSt.vlrDesc, 2));

            // Keeps the loop at line 562 from overwriting the ST-adjusted totals with the grouped
            // sums.
            calculouDescontoST = true;

            if (itemVO.asDouble("VLRUNITMOE") > 0) {
              itemVO.setProperty("VLRUNITMOE", valoresSt.vlrUnitCalcMoeda);
              itemVO.setProperty("VLRTOTMOE", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), valoresSt.vlrUnitMoeda));
              itemVO.setProperty("VLRDESCMOE", BigDecimalUtil.getRounded(valoresSt.vlrDescMoeda, 2));
            }

          } else {
            if (desembutirIpi) {
              try {
                desembutirIpi(qtdNeg, cabVO, itemVO, prodVO);
                parcelaReducaoDevidoIpiStEmbutido = vlrTotAnterior.subtract(itemVO.asBigDecimalOrZero("VLRTOT"));
              } catch (FinderException ex) {
                ex.printStackTrace();
              }
            }
          }
        } else if (desembutirIpi && !paramStIpiEmbutidoComoDescontoItem) {
          BigDecimal vlrTotAnterior = itemVO.asBigDecimalOrZero("VLRTOT");
          try {
            DynamicVO aliqIpiVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("AliquotaIPI", new Object[] { prodVO.getProperty("CODIPI") });
            double vlrUnitSomaIte = isQueSomaIteGrupoAtiva ? queSomaIteGrupoRset.getDouble("VLRUNIT") : 0;
            // Removes IPI from the grouped unit price: 110 / (1 + 10 / 100) = 100. If no
            // AliquotaIPI is found, VLRUNIT stays as it was, but VLRTOT is still recomputed at
            // line 539.
            itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded((vlrUnitSomaIte) / (1 + aliqIpiVO.asDouble("PERCENTUAL") / 100), getDecVlrUnit(
                itemVO, prodVO)));
            if (itemVO.asDouble("VLRUNITMOE") > 0) {
              itemVO.setProperty("VLRUNITMOE", BigDecimalUtil.getRounded((vlrUnitSomaIte) / (1 + aliqIpiVO.asDouble("PERCENTUAL") / 100), getDecVlrUnit(
                  itemVO, prodVO)));
            }
          } catch (FinderException ex) {
          }

          itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, qtdNeg, itemVO.asBigDecimalOrZero("VLRUNIT")));
          parcelaReducaoDevidoIpiStEmbutido = vlrTotAnterior.subtract(itemVO.asBigDecimalOrZero("VLRTOT"));
          if (itemVO.asDouble("VLRUNITMOE") > 0) {
            itemVO.setProperty("VLRTOTMOE", getVlrTotal(cabVO, qtdNeg, itemVO.asBigDecimalOrZero("VLRUNITMOE")));
          }
        } else {
          BigDecimal vlrTotal = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("VLRTOT")), 2);
          BigDecimal vlrUnitario = itemVO.asBigDecimalOrZero("VLRUNIT");

          //Preço e quantidade podem variar; ajusta o preço para ficar proporcional à quantidade total do item.
          if ((qtdNeg.doubleValue() != 0)
              && (vlrTotal.compareTo(BigDecimalUtil.getRounded(vlrUnitario.multiply(qtdNeg, mathCtx), 2)) != 0)) {
            vlrUnitario = BigDecimalUtil.getRounded(vlrTotal.divide(qtdNeg, mathCtx), getDecVlrUnit(itemVO, prodVO));
          }

          if (!paramVlrTotalEhPrioridade) {
            vlrTotal = getVlrTotal(cabVO, qtdNeg, vlrUnitario);
          }

          itemVO.setProperty("VLRUNIT", vlrUnitario);
          itemVO.setProperty("VLRTOT", vlrTotal);
        }

        // The total fields come from the grouped sums, or are zero when no grouped row is active.
        if (!calculouDescontoST) {
          for (int i = 0; i < CAMPOS_TOTAL_ITEM.length; i++) {
            itemVO.setProperty(CAMPOS_TOTAL_ITEM[i],
                (isQueSomaIteGrupoAtiva
                    ? BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal(CAMPOS_TOTAL_ITEM[i]))
                    : BigDecimal.ZERO));
          }
        }
      }

      // Pending = QTDNEG - (delivered + checked), for example 10 - (2 + 1) = 7. When the product
      // is WMS-managed, and so is the origin location if locations are in use, and both the
      // separated and pending quantities are positive, the separated quantity (for example 6)
      // becomes QTDNEG. Otherwise the pending quantity does.
      if (temQTDSEPWMS && cfg.isUmaNotaPorPedido()) {
        BigDecimal qtdeFaturar = BigDecimalUtil.getValueOrZero(((ResultSet) decorator).getBigDecimal("QTDNEG"))
            .subtract(BigDecimalUtil.getValueOrZero(((ResultSet) decorator).getBigDecimal("QTDENTREGUE")).add(BigDecimalUtil.getValueOrZero(((ResultSet) decorator)
                .getBigDecimal("QTDCONFERIDA"))));

        boolean validarQtdWMS = prodVO.asBoolean("UTILIZAWMS");
        //Devemos validar no local (se o parâmetro de local estiver ativo)
        if (paramUtilizaLocal && itemVO.asInt("CODLOCALORIG") > 0 && validarQtdWMS) {
          DynamicVO localVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("LocalFinanceiro", itemVO.asBigDecimal("CODLOCALORIG"));
          validarQtdWMS = localVO.asBoolean("UTILIZAWMS");
        }
        BigDecimal qtdSepWMS = BigDecimalUtil.getValueOrZero(((ResultSet) decorator).getBigDecimal("QTDSEPWMS"));
        if (validarQtdWMS && qtdSepWMS.doubleValue() > 0 && qtdeFaturar.doubleValue() > 0) {
          if (qtdeFaturar.doubleValue() != ((ResultSet) decorator).getDouble("QTDSEPWMS")) {
            String msg =
                "Erro no processo de faturamento com WMS. Produto: " + ((ResultSet) decorator).getLong("CODPROD") + " Qtde pendente de faturamento: "
                    + qtdeFaturar +
                    " Qtde separada no WMS: " + ((ResultSet) decorator).getDouble("QTDSEPWMS") + ". Faturamento ajustado para qtde separada no WMS.";
            mensagens.add(msg);
          }

          itemVO.setProperty("QTDNEG", qtdSepWMS);
        } else {
          itemVO.setProperty("QTDNEG", qtdeFaturar);
        }
      }
      //Atualiza o QTDNEG do item pela quantidade em QTDESTCONF
      else if (temQTDESTCONF && cfg.isUmaNotaPorPedido()) {
        BigDecimal qtdEstConf = BigDecimalUtil.getValueOrZero(((ResultSet) decorator).getBigDecimal("QTDESTCONF"));

        // A zero QTDESTCONF leaves QTDNEG as inicializaItemNota set it.
        if (qtdEstConf.compareTo(BigDecimal.ZERO) != 0) {
          itemVO.setProperty("QTDNEG", isExplodindoLote ? ((ResultSet) decorator).getBigDecimal(campoQtd) : qtdEstConf);
        }

      } else if (temQTDTGFCOI) {
        itemVO.setProperty("QTDNEG", BigDecimalUtil.getValueOrZero(((ResultSet) decorator).getBigDecimal("QTDTGFCOI")));
      } else if (cfg.getItensQtdFaturar() != null) {
        itemVO.setProperty("QTDNEG", qtdNeg);
      } else {
        itemVO.setProperty("QTDNEG", (isExplodindoLote ? ((ResultSet) decorator).getBigDecimal(campoQtd) : qtdNeg.subtract(qtdEnt)));
      }
      // Cleared right after QTDNEG is set, so only the single pass that follows an
      // atualizaControle returning false reads the row's quantity as is.
      isExplodindoLote = false;
      //Atualização dos preços
      if (cfg.isFaturarTransbordo() || (topFaturaVO.asInt("CODTIPOPER") == paramTopBrinde && "S".equals(topFaturaVO.asString("ATUALPRECOFAT")))
          || (topFaturaVO.asInt("CODTIPOPER") == paramTopBrindeNF && "S".equals(topFaturaVO.asString("ATUALPRECOFAT"))) || this.tratarPrecoCusto(topOrigemVO)) {
        BigDecimal antVlrUnit = itemVO.asBigDecimalOrZero("VLRUNIT");
        BigDecimal vlrUnit;
        if (cfg.isInterCompany()) {
          if (BigDecimalUtil.getValueOrZero(cfg.getCodTabPrecoInterCompany()).intValue() != 0) {
            vlrUnit =
                getPrecoTabelaIntercompany(itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"), cabVO
                    .asTimestamp("DTNEG"));
          } else {
            vlrUnit = getPrecoMedioVenda(itemVO.asBigDecimal("CODPROD"), notasSelecao);
          }
        } else if ("P".equals(topFaturaVO.asString("USARPRECOCUSTO"))) {
          //Preço pela tabela de preços
          nuTab = ComercialUtils.getNumeroUnicoTabela(cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODVEND"), cabVO
              .asBigDecimal("CODTIPVENDA"), itemVO.asBigDecimal("CODLOCALORIG"), cabVO.asTimestamp("DTNEG"));
          if (nuTab == null) {
            vlrUnit = BigDecimal.ZERO;
          } else {
            vlrUnit =
                BigDecimalUtil.getValueOrZero(ComercialUtils.obtemPreco3(nuTab, itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), cabVO
                    .asTimestamp("DTNEG"), itemVO.asString("CONTROLE")));
          }
        } else {
          vlrUnit =
              BigDecimalUtil.getValueOrZero(ComercialUtils.obtemPrecoCusto(topFaturaVO.asString("USARPRECOCUSTO"), itemVO.asString("CONTROLE"), cabVO
                  .asBigDecimal("CODEMP"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asBigDecimal("CODPROD")));
        }

        // A zero price is refused unless the note accepts a zero unit value.
        if (vlrUnit.doubleValue() == 0 && !ComercialUtils.aceitaVlrUnitZero(cabVO)) {
          throw SKError.registry(TSLevel.ERROR, "CORE_E04667", new Exception("Preço de venda não pode ser zero. Produto: " + itemVO.asBigDecimal("CODPROD")));
        }

        // Price fields change only when the price did. A percentage discount is then flagged to be
        // recomputed at line 834, after any proportional adjustment.
        if (antVlrUnit.doubleValue() != vlrUnit.doubleValue()) {
          itemVO.setProperty("VLRUNIT", vlrUnit);
          itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, qtdNeg, itemVO.asBigDecimalOrZero("VLRUNIT")));
          itemVO.setProperty("VLRCUS", vlrUnit);
          if (itemVO.asDouble("PERCDESC") != 0) {
            refazerDesconto = true;
          }
        }

      } else if ("S".equals(topFaturaVO.asString("ATUALPRECOFAT")) && (!paramDtValRecalcPreco || this.cabOrigemVO.getProperty("DTVAL") == null || this.cabOrigemVO
          .asTimestamp("DTVAL").getTime() < cabVO.asTimestamp("DTNEG").getTime())) {
        refazerDesconto = recalcularPreco(cabVO, itemVO, this.cabOrigemVO, topFaturaVO);
      } else if (("D".equals(topOrigemVO.asString("USARPRECOCUSTO"))) && ("P".equals(topFaturaVO.asString("USARPRECOCUSTO")))) {
        refazerDesconto = recalcularPreco(cabVO, itemVO, this.cabOrigemVO, topFaturaVO);
      }

      if ("S".equals(topFaturaVO.asString("SOLCOMPRA"))) {
        itemVO.setProperty("SOLCOMPRA", "S");
      }

      avanca = true;
      ultimaDtValidade = null;

      boolean alterouStatusLote = EstoqueHelpper.isDifferentStatusLote(topOrigemVO.asString("STATUSBAIXAEST"), topFaturaVO.asString("STATUSBAIXAEST"));
      String novoStatusLote = alterouStatusLote ? EstoqueHelpper.getStatusLote(topFaturaVO.asString("STATUSBAIXAEST")) : null;

      // && binds tighter than ||. Lots are validated when the company uses automatic lots, the
      // product is lot-controlled ("L"), and either ATUALESTOQUE is -1 or all of the reserve
      // parameter, RESERVA = "S", VALEST not "N" and ATUALESTOQUE = 1 hold.
      boolean validarLote = LoteAutomaticoHelper.empUsaLoteAutomatico(cabVO) && (itemVO.asInt("ATUALESTOQUE") == -1 || (paramEstoqueMenosReserva && "S"
          .equals(itemVO.asString("RESERVA"))) && !"N".equals(topFaturaVO.asString("VALEST")) && itemVO.asInt("ATUALESTOQUE") == 1)
          && "L".equals(prodVO.asString("TIPCONTEST"));
      // hasControle is false only when the trimmed control equals a single space.
      boolean hasControle = !" ".equals(ComercialUtils.trimControleEstoque(itemVO.asString("CONTROLE")));

      if ("D".equals(topFaturaVO.asString("TIPMOV")) && "L".equals(prodVO.asString("TIPCONTEST")) && "S".equals(prodVO.asString("USASTATUSLOTE"))) {
        String statusLoteAtual =
            NativeSql.getString("STATUSLOTE", "TGFEST", "CODPROD = ? AND CODEMP = ? AND CONTROLE = ? AND STATUSLOTE IS NOT NULL", new Object[] {
                (itemVO.asBigDecimal("CODPROD")), (itemVO.asBigDecimal("CODEMP")), (itemVO.asString("CONTROLE")) });
        if (statusLoteAtual != null) {
          itemVO.setProperty("STATUSLOTE", statusLoteAtual);
        }
      }

      if (validarLote && hasControle) {
        validarLoteVencido(itemVO);
      }

      boolean adiarAtualEstoque = (itemVO.asInt("ATUALESTOQUE") == 0 && "S".equals(topFaturaVO.asString("ADIARATUALEST")));

      boolean controlePorLote = "L".equals(prodVO.asString("TIPCONTEST"));
      // Rejected because the TOP defers the stock update while the lots would come from the
      // conferência.
      if (controlePorLote && !hasControle && isLoteDaConferencia() && adiarAtualEstoque) {
        DynamicVO configConferenciaVO = topOrigemVO.asDymamicVO("ConfiguracaoConferencia");
        throw SKError.registry(TSLevel.ERROR, "CORE_E04668", new Exception(
            "Não é posível faturar para uma TOP que adia atualização do estoque quando a Conferência aponta os lotes. \n[Top: " +
                topFaturaVO.asBigDecimal("CODTIPOPER").toString() + " - " + topFaturaVO.asString("DESCROPER").toString() + ", " +
                "Configuração da conferência: " + configConferenciaVO.asBigDecimal("NUCCO").toString() + " - " + configConferenciaVO.asString("DESCRICAO") +
                "]."));
      }

      // Lot-validated items with no control take the else branch, where atualizaControle picks the
      // lot.
      if (!validarLote || hasControle) {
        if ("S".equals(((ResultSet) decorator).getString("RESERVA")) && !"N".equals(topOrigemVO.asString("VALEST"))) {
          //Checagem de estoque antes do faturamento, somente para venda
          if (cfg.isValidarEstoqueAntes() && "V".equals(cabVO.asString("TIPMOV"))) {
            itemVO.setProperty("QTDNEG", estoqueEmpresaOuQtdNeg(itemVO));
          } else if (!paramEstoqueMenosReserva && cfg.isFaturaEmEstoque()) {
            ComercialUtils.ResultadoValidaEstoque rve =
                ComercialUtils.validaEstoque(itemVO.asBigDecimal("CODEMP"), itemVO
                    .asBigDecimal("CODLOCALORIG"), itemVO.asBigDecimal("CODPROD"), itemVO.asString("CONTROLE"), itemVO.asString("STATUSLOTE"));
            if (!"N".equals(rve.valEst)) {
              if (rve.qtdEst.doubleValue() <= 0) {
                itemVO.setProperty("QTDNEG", BigDecimal.ZERO);
                qtdItensIgnoradosFaltaEstoque++;
              } else if (rve.qtdEst.doubleValue() < itemVO.asDouble("QTDNEG")) {
                itemVO.setProperty("QTDNEG", rve.qtdEst);
                qtdItensParciaisFaltaEstoque++;
              }
            }
          } else {
            if (alterouStatusLote) {
              EstoqueHelpper.validarStatusLote(itemVO, novoStatusLote);
            }
          }
        } else {
          if (cfg.isValidarEstoqueAntes() && "V".equals(cabVO.asString("TIPMOV"))) {
            itemVO.setProperty("QTDNEG", estoqueEmpresaOuQtdNeg(itemVO));
          } else {
            String valEst = null;
            BigDecimal qtdEst = BigDecimal.ZERO;

            // WMS-driven billing, billing by conferência, and configurations that ignore
            // validation skip the stock check.
            if (faturaPeloEstWMS || faturarPelaConferencia || cfg.isIgnorarValidacaoEstoque()) {
              valEst = "N";
            } else {
              avanca = tratarLocalCuringa(prodVO, itemVO, cabVO, (ResultSet) decorator, avanca);

              itemVO.setAceptTransientProperties(true);
              itemVO.setProperty("NUNOTAORIG", ((ResultSet) decorator).getBigDecimal("NUNOTA"));

              ComercialUtils.ResultadoValidaEstoque rve = validaEstoque(itemVO, cabVO);
              valEst = rve.valEst;
              qtdEst = rve.qtdEst;
            }

            // A full purchase return ("E") skips the check when validation returns "A".
            if ("A".equals(valEst) && paramDevolverCompraCompleta && "E".equals(cabVO.asString("TIPMOV"))) {
              valEst = "N";
            }

            if (!"N".equals(valEst) && cfg.isFaturaEmEstoque() && qtdEst.doubleValue() < itemVO.asDouble("QTDNEG")) {
              if (qtdEst.doubleValue() <= 0) {
                itemVO.setProperty("QTDNEG", BigDecimal.ZERO);
                qtdItensIgnoradosFaltaEstoque++;
              } else {
                if ("S".equals(topFaturaVO.asString("VALIDAAGRUPMIN"))) {
                  double agrupMin = prodVO.asDouble("AGRUPMIN");
                  if (!ComercialUtils.agrupamentoMinimoValido(agrupMin, qtdEst.doubleValue())) {
                    //Fatura somente múltiplos do agrupamento mínimo
                    qtdEst = BigDecimalUtil.valueOf(BigDecimalUtil.truncate(qtdEst.doubleValue() / agrupMin, 0).intValue() * agrupMin);
                    mensagens.add(String.format("O estoque disponível do produto %s não é compatível com seu agrupamento mínimo, foi faturado somente o suficiente para respeitá-lo.",
                        itemVO.asBigDecimal("CODPROD").toString()));
                  }
                }

                itemVO.setProperty("QTDNEG", qtdEst);
                qtdItensParciaisFaltaEstoque++;
              }

              if ("E".equals(cabVO.asString("TIPMOV"))) {
                mensagens.add("Estamos ajustando a qtd da devolução para a qtd em estoque. Cód.Produto: " + itemVO.asBigDecimal("CODPROD"));
              }
            }
          }
        }
      } else {
        //Lote automático: o controle é definido ao atualizar o estoque
        avanca = atualizaControle(campoQtd, itemVO, (ResultSet) decorator, cabVO);
        isExplodindoLote = !avanca;
      }

      avanca = tratarLocalCuringa(prodVO, itemVO, cabVO, (ResultSet) decorator, avanca);


      // An indemnity kit item whose whole total is discount moves that discount into
      // totalDescIndenizacao. Line 813 keeps such items even at zero quantity.
      if (paramDescIndenizacao && "D".equals(itemVO.asString("USOPROD")) && itemVO.asDouble("VLRTOT") == itemVO.asDouble("VLRDESC")
          && itemVO.asDouble("VLRDESC") != 0) {
        totalDescIndenizacao += Math.abs(itemVO.asDouble("VLRDESC"));
        itemVO.setProperty("VLRDESC", BigDecimal.ZERO);
        //Se a quantidade ou o total mudaram, refaz o total do item.
      } else if (!"D".equals(itemVO.asString("USOPROD")) &&
          (itemVO.asDouble("QTDNEG") != qtdOri.doubleValue() || (isQueSomaIteGrupoAtiva && queSomaIteGrupoRset != null
              && BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("VLRTOT")).compareTo(itemVO.asBigDecimalOrZero("VLRTOT")) != 0))) {
        itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), itemVO.asBigDecimalOrZero("VLRUNIT")));
      } else if ((paramConfKitInd && "D".equals(itemVO.asString("USOPROD")) && itemVO.asDouble("QTDNEG") != qtdOri.doubleValue())) {
        //Kits com quantidade alterada também têm o total refeito.
        itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), itemVO.asBigDecimalOrZero("VLRUNIT")));
      }

      //Venda cupom fiscal (pré venda)
      if (ComercialUtils.ehCupomFiscalPreVendaDAV(cabVO, this.topFaturaVO)) {
        ComercialUtils.validarCasasDecimaisPreVendaDAV(itemVO);

        if (!isVolumeAlternativo(itemVO, prodVO)) {
          itemVO.setProperty("QTDNEG", BigDecimalUtil.getRounded(itemVO.asDouble("QTDNEG"), prodVO.asInt("DECQTD")));
          itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asDouble("VLRUNIT"), getDecVlrUnit(itemVO, prodVO)));
          itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), itemVO.asBigDecimal("VLRUNIT")));
        }
      }


      //Quantidades zeradas ou negativas
      qtdNeg = itemVO.asBigDecimalOrZero("QTDNEG");
      // A zero or negative quantity creates no item. It removes the item from the counts and, when
      // billing from stock without leaving items pending, marks the origin item PENDENTE = "N".
      if (qtdNeg.doubleValue() <= 0
          && !(paramDescIndenizacao && "D".equals(itemVO.asString("USOPROD")))) {
        descontarContado(nomeContagem, ((ResultSet) decorator).getString("USOPROD"));
        if (!cfg.isDeixarItemPendente() && cfg.isFaturaEmEstoque()) {
          PersistentLocalEntity itemEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
              new Object[] { ((ResultSet) decorator).getBigDecimal("NUNOTA"), ((ResultSet) decorator).getBigDecimal("SEQUENCIA") });
          DynamicVO itemUpdVO = (DynamicVO) itemEntity.getValueObject();
          itemUpdVO.setProperty("PENDENTE", "N");
          recalcularValoresEmMoeda(itemUpdVO);
          itemEntity.setValueObject((EntityVO) itemUpdVO);
          itemUpdVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { itemUpdVO.asBigDecimal("NUNOTA"), itemUpdVO.asBigDecimal("SEQUENCIA") });
        }

        queSomaIteEOF = !((ResultSet) decorator).next();
      } else {
        if (qtdNeg.doubleValue() != qtdOri.doubleValue()) {
          proporcional(itemVO, qtdOri, qtdNeg);
          // The reduction is scaled to the quantity actually billed: 12.00 / 10 × 7 = 8.40.
          parcelaReducaoDevidoIpiStEmbutido =
              BigDecimalUtil.getRounded(parcelaReducaoDevidoIpiStEmbutido.doubleValue() / qtdOri.doubleValue() * qtdNeg.doubleValue(), 2);
        }
        if (refazerDesconto) {
          refazVlrDesc(itemVO, prodVO);
        }

        arrumarCSTIPI(cabVO.asString("TIPMOV"), itemVO, cabVO);
        // Never null here, because line 206 has already stored this key in the same pass.
        ResumoItemFaturado resumoItem = resumoOrigemRemessa.get(keySequenciaFaturada);
        resumoItem.addQtdFaturada(qtdNeg);

        PersistentLocalEntity itemEntity;

        if (itemVO.asString("CODVOL").equals(prodVO.asString("CODVOL"))) {
          itemVO.setProperty("M3", itemVO.asBigDecimal("QTDNEG").multiply(prodVO.asBigDecimalOrZero("M3")));
          if (transfVendaCompra && paramUtilizaLocal) {
            itemVO.setProperty("CODLOCALORIG", cfg.getCodLocalDestino());
          }
        } else {
          //Unidades de venda alternativas
          DynamicVO volAltVO =
              UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"));
          if (volAltVO != null) {
            BigDecimal vlrDigitado =
                BigDecimalUtil.getRounded(UnidadeProdutoUtils.getQuantidadeVolumeAlternativo(itemVO.asBigDecimal("QTDNEG"), volAltVO),
                    UnidadeProdutoUtils.getDecimaisVOA());
            itemVO.setProperty("M3", vlrDigitado.multiply(volAltVO.asBigDecimalOrZero("M3")));
          }
          if (cfg.isFaturarTransbordo()) {
            itemVO.setProperty("CODLOCALORIG", cfg.getCodLocalItem());
          } else if (transfVendaCompra && paramUtilizaLocal) {
            itemVO.setProperty("CODLOCALORIG", cfg.getCodLocalDestino());
          }

          //Tratamento para não utilizar o volume proibido
          if ((StringUtils.getEmptyAsNull(paramCodVolProibido)) != null) {
            try {
              DynamicVO cplParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[] { cabVO.asBigDecimal("CODPARC") });
              if (StringUtils.getEmptyAsNull(cplParcVO.asString("CODVOLFAT")) != null) {
                DynamicVO volFatVO =
                    UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), cplParcVO.asString("CODVOLFAT"), itemVO.asString("CONTROLE"));
                if (volFatVO != null && !cplParcVO.asString("CODVOLFAT").equals(itemVO.asString("CODVOL"))) {
                  itemVO.setProperty("CODVOL", cplParcVO.asString("CODVOLFAT"));
                }
              }
            } catch (FinderException ex) {
            }
          }
          itemVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
          itemVO.setProperty("CODUSU", (AuthenticationInfo.getCurrent().getUserID()));
        }

        // Any item already stored under this key is removed first, so createEntity replaces it
        // instead of colliding with it.
        try {
          itemEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
              new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });
          itemEntity.remove();
        } catch (FinderException ex) {
          // Não há item de nota a ser removido
        }
        recalcularValoresEmMoeda(itemVO);

        itemEntity = dwfEntityFacade.createEntity("ItemNota", (EntityVO) itemVO);

        if ((Boolean) MGECoreParameter.getParameter("br.com.meldaria.validar.regra.negocio.faturamento")) {
          RegraDinamicaHelper regrasDinamicas = new RegraDinamicaHelper("TGFITE", RegraDinamicaHelper.PORTAIS, RegraDinamicaHelper.SALVAR_ITEM);
          regrasDinamicas.setPk1(itemVO.asBigDecimal("NUNOTA"));
          regrasDinamicas.setPk2(itemVO.asBigDecimal("SEQUENCIA"));
          regrasDinamicas.executarRegrasDaTop(cabVO.asBigDecimal("CODTIPOPER"), itemVO.asBigDecimalOrZero("VLRTOT"));
        }

        // Reloaded so the totals below use the values as persisted after creation.
        itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });

        if (ehTransfICMS) {
          transfICMS += itemVO.asDouble("QTDNEG") * itemVO.asDouble("VLRICMS") / itemVO.asDouble(campoQtd);
          totTransfICMS += itemVO.asDouble("VLRICMS");
        }

        // Kit components (USOPROD "D") stay out of the note totals. Example: 100 + 5 - 2 - 3 =
        // 100, plus 10 when the TOP adds ST.
        if (!"D".equals(itemVO.asString("USOPROD"))) {
          total += (itemVO.asDouble("VLRTOT") +  itemVO.asDouble("VLRIPI")) - (itemVO.asDouble("VLRDESC")) - (itemVO.asDouble("VLRREPRED"));

          if (topFaturaVO.asBoolean("SOMASUBST")) {
            total += itemVO.asDouble("VLRSUBST");
          }

          baseICMS += itemVO.asDouble("BASEICMS");
          vlrICMS += itemVO.asDouble("VLRICMS");
        }

        //Chave do item atual, considerando produtos com kits
        long codProd = ((ResultSet) decorator).getLong("CODPROD");
        int codLocal = ((ResultSet) decorator).getInt("CODLOCALORIG");
        String controle = ComercialUtils.trimControleEstoque(((ResultSet) decorator).getString("CONTROLE"));
        String chaveProdutoPai;
        boolean temProdutoPai = false;
        try {
          ((ResultSet) decorator).findColumn("PRODUTO_PAI");
          temProdutoPai = true;
        } catch (SQLException ex) {
          //não é kit... não faz nada
        }
        if (temProdutoPai) {
          chaveProdutoPai = ((ResultSet) decorator).getString("PRODUTO_PAI");
          if (StringUtils.isEmpty(chaveProdutoPai)) {
            chaveProdutoPai = "*";
          }
        } else {
          chaveProdutoPai = "*";
        }

        while (!queSomaIteEOF &&
            (("*".equals(chaveProdutoPai)) || (StringUtils.getNullAsEmpty(chaveProdutoPai).equals(((ResultSet) decorator).getString("PRODUTO_PAI")))) &&
            (codProd == ((ResultSet) decorator).getLong("CODPROD")) &&
            (cfg.isFaturarTransbordo() || (codLocal == ((ResultSet) decorator).getInt("CODLOCALORIG"))) &&
            (controle.equals(ComercialUtils.trimControleEstoque(((ResultSet) decorator).getString("CONTROLE"))) ||
                ((itemVO.asLong("CODPROD")) != (((ResultSet) decorator).getLong("CODPROD")))) &&
            ((
                ("1-2".indexOf(tipMov) < 0) ||
                    ("1-2".indexOf(tipMov) >= 0) &&
                        ComercialUtils.trimControleEstoque(itemVO.asString("CONTROLE")).equals(ComercialUtils.trimControleEstoque(((ResultSet) decorator)
                            .getString("CONTROLE"))) &&
                        BigDecimalUtil.getRoundedDouble(itemVO.asDouble("VLRUNIT"), getDecVlrUnit(itemVO, prodVO)) == BigDecimalUtil.getRoundedDouble(((ResultSet) decorator)
                            .getDouble("VLRUNIT"), getDecVlrUnit(itemVO, prodVO)))
            )
            ) {
          // In grouped billing, each origin row is linked with its own pending quantity: campoQtd
          // - QTDENTREGUE - QTDCONFERIDA. The whole remainder is taken when the delivered quantity
          // exceeds the negotiated one. The remainder also caps the row when billing from stock or
          // with WMS/checked quantities.
          if (!cfg.isUmaNotaPorPedido() && !isExplodindoLote) {
            if (producaoOtica) {
              qtdEnt = BigDecimal.ZERO;
            } else {
              qtdEnt = BigDecimalUtil.getValueOrZero(((ResultSet) decorator).getBigDecimal(campoQtd))
                  .subtract(BigDecimalUtil.getValueOrZero(((ResultSet) decorator).getBigDecimal("QTDENTREGUE")))
                  .subtract(BigDecimalUtil.getValueOrZero(((ResultSet) decorator).getBigDecimal("QTDCONFERIDA")));

              if (Math.abs(((ResultSet) decorator).getDouble("QTDENTREGUE")) > Math.abs(BigDecimalUtil.getValueOrZero(((ResultSet) decorator)
                  .getBigDecimal(campoQtd)).doubleValue())) {
                qtdEnt = qtdNeg;
              }

              if ((cfg.isFaturaEmEstoque() || temQTDSEPWMS || temQTDESTCONF) && qtdEnt.doubleValue() > qtdNeg.doubleValue()) {
                qtdEnt = qtdNeg;
              }
            }
          } else if (temQTDTGFCOI || producaoOtica) {
            qtdEnt = BigDecimal.ZERO;
          } else {
            // With one note per order, the origin row is linked with the item's full quantity.
            qtdEnt = itemVO.asBigDecimalOrZero("QTDNEG");
          }

          // qtdNeg becomes what is still unassigned to origin rows.
          qtdNeg = qtdNeg.subtract(qtdEnt);

          incluiVarSer(cabVO, itemVO, ((ResultSet) decorator).getBigDecimal("NUNOTA"),
              ((ResultSet) decorator).getBigDecimal("SEQUENCIA"),
              qtdEnt, !"N".equals(((ResultSet) decorator).getString("FATURAR")), false);

          if (!"T".equals(topOrigemVO.asString("TIPMOV")) && "E".equals(prodVO.asString("TIPCONTEST"))) {
            if (NumeroSerieGlobalHelper.usaSerieGlobal()) {
              DynamicVO newTopVO = cabVO.asDymamicVO("TipoOperacao");
              if (("D-E".indexOf(cabVO.asString("TIPMOV")) == -1) && "E-B".indexOf(newTopVO.asString("ATUALEST")) > -1) {
                int qtdSerInc = incluirSerie(cabVO.asString("TIPMOV"), itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"),
                    ((ResultSet) decorator).getBigDecimal("NUNOTA"), ((ResultSet) decorator).getBigDecimal("SEQUENCIA"));
                if (qtdSerInc == 0) {
                  dwfEntityFacade.getDAOInstance("ItemNota").populateDeattachedValueObject(itemVO, null, true, false, false);
                  NumeroSerieGlobalHelper.ajustarSeries(itemVO, serieEspecifica);
                }
              }
            } else {
              incluirSerie(cabVO.asString("TIPMOV"), itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"),
                  ((ResultSet) decorator).getBigDecimal("NUNOTA"), ((ResultSet) decorator).getBigDecimal("SEQUENCIA"));
            }
          }

          // For tipMov "1", exactly one origin row is merged per item.
          if ("1".equals(tipMov)) {
            queSomaIteEOF = !((ResultSet) decorator).next();
            break;
          }

          // When avanca is false, the row is not advanced, so it is handled again on the next
          // pass.
          if (avanca) {
            queSomaIteEOF = !((ResultSet) decorator).next();
          }

          if (cfg.isUmaNotaPorPedido() && LoteAutomaticoHelper.empUsaLoteAutomatico(cabVO) && ultimaDtValidade != null) {
            atualizaDtValidade(itemVO);
          }

          // One note per order, or a row that is not advanced, ends the merge after a single row.
          if (cfg.isUmaNotaPorPedido() || !avanca) {
            break;
          }
        }

        boolean atualizouItem = false;
        if ("X".equals(statusNota)) {
          Collection<?> itensPendentes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
              "this.NUNOTA = ? and this.SEQUENCIA = ? and this.STATUSNOTA = ?",
              new Object[] { cabVO.asBigDecimal("NUNOTA"), seq, "P" }));
          if (!itensPendentes.isEmpty()) {
            PersistentLocalEntity itemUpdEntity = (PersistentLocalEntity) itensPendentes.iterator().next();
            DynamicVO itemUpdVO = (DynamicVO) itemUpdEntity.getValueObject();


            itemUpdVO.setProperty("STATUSNOTA", cabVO.asString("STATUSNOTA"));

            // Stock effect for the item: ATUALESTMP for raw material, -1 for "B", 1 for "R" or
            // "E", otherwise 0.
            if (ComercialUtils.usaAutalestMP(itemVO.asString("USOPROD"), itemVO.asString("RESERVA"))) {
              itemUpdVO.setProperty("ATUALESTOQUE", (topFaturaVO.getProperty("ATUALESTMP")));
            } else if ("B".equals(topFaturaVO.asString("ATUALEST"))) {
              itemUpdVO.setProperty("ATUALESTOQUE", BigDecimal.valueOf(-1L));
            } else if ("R".equals(topFaturaVO.asString("ATUALEST")) || ("E".equals(topFaturaVO.asString("ATUALEST")))) {
              itemUpdVO.setProperty("ATUALESTOQUE", BigDecimal.valueOf(1L));
            } else {
              itemUpdVO.setProperty("ATUALESTOQUE", (BigDecimal.ZERO));
            }
            if ("N".equals(topFaturaVO.asString("ATUALESTTERC")) | "S".equals(itemVO.asString("USOPROD")) | "S".equals(topFaturaVO.asString(
                "COMPLEMENTO"))) {
              // não atualiza estoque de terceiros
            } else if ("P".equals(topFaturaVO.asString("ATUALESTTERC")) || "T".equals(topFaturaVO.asString("ATUALESTTERC"))) {
              itemUpdVO.setProperty("TERCEIROS", "S");
              itemUpdVO.setProperty("ATUALESTTERC", topFaturaVO.asString("ATUALESTTERC"));
            } else {
              ComercialUtils.preparaAtualizaoEstoqueTerceirosItemNota(itemUpdVO, cabVO.asBigDecimal("CODPARC"), topFaturaVO.asString(
                  "ATUALESTTERC"), dwfEntityFacade);
            }
            recalcularValoresEmMoeda(itemUpdVO);
            itemUpdEntity.setValueObject((EntityVO) itemUpdVO);
            atualizouItem = true;
          }
        }

        if (!atualizouItem) {
          itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });
        }
      }

      // Each item's share of the ST/IPI reduction adds up here, and the sum is passed to
      // calcularDescPeDaNota at the end.
      reducaoDevidoIpiStEmbutido = reducaoDevidoIpiStEmbutido.add(parcelaReducaoDevidoIpiStEmbutido);

      //Desconto especial do parceiro
      if ("V".equals(cabVO.asString("TIPMOV")) && paramUsaDescontoEspecialParceiro) {
        DynamicVO parceiroVO = (DynamicVO) cabVO.asDymamicVO("Parceiro");
        BigDecimal percDescEspecial = parceiroVO.asBigDecimalOrZero("PERCDESCESPECIAL");
        if (percDescEspecial.doubleValue() != 0) {
          PersistentLocalEntity persistentItemNota = dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
              new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });
          itemVO = (DynamicVO) persistentItemNota.getValueObject();

          BigDecimal vlrUnit = itemVO.asBigDecimalOrZero("VLRUNIT");

          BigDecimal oldVlrTotLiq = CamposCalculadosItemNota.calculaValorTotalLiquido(itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("VLRTOT"), itemVO.asBigDecimal("VLRDESC"), itemVO.asBigDecimal("VLRREPRED"), itemVO.asBigDecimal("VLRSUBST"), itemVO.asBigDecimal("VLRIPI"));

          // The percentage becomes a fraction rounded to 2 places: 5 gives 0.05. A unit of 20.00
          // then loses 1.00 and becomes 19.00.
          percDescEspecial = BigDecimalUtil.getRounded(percDescEspecial.divide(BigDecimalUtil.CEM_VALUE, mathCtx), 2);
          BigDecimal vlrDescEspecial = BigDecimalUtil.getRounded(vlrUnit.multiply(percDescEspecial, mathCtx), 2);

          itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrUnit.subtract(vlrDescEspecial), getDecVlrUnit(itemVO, prodVO)));
          itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), itemVO.asBigDecimalOrZero("VLRUNIT")));
          this.refazVlrDesc(itemVO, prodVO);
          BigDecimal newVlrTotLiq = CamposCalculadosItemNota.calculaValorTotalLiquido(itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("VLRTOT"), itemVO.asBigDecimal("VLRDESC"), itemVO.asBigDecimal("VLRREPRED"), itemVO.asBigDecimal("VLRSUBST"), itemVO.asBigDecimal("VLRIPI"));

          recalcularValoresEmMoeda(itemVO);
          persistentItemNota.setValueObject((EntityVO) itemVO);

          if (vlrOutrosDescontosParceiro == null) {
            vlrOutrosDescontosParceiro = BigDecimal.ZERO;
          }
          // Accumulates the drop in net item value caused by the partner discount. It starts from
          // zero when unset.
          vlrOutrosDescontosParceiro = vlrOutrosDescontosParceiro.add(oldVlrTotLiq.subtract(newVlrTotLiq));

        }
      }

      distribuiValorSTAoFaturar(topOrigemVO, cabVO, prodVO, itemVO);
    }

    // Conferência lots apply only to this call.
    lotesConferencia = null;

    //Inclui as ligações dos itens de kit
    NativeSql sql = new NativeSql(jdbcWrapper);
    // Kit links are inserted after every item exists, so the query sees all of them.
    sql.loadSql(CentralFaturamento.class, "queInsVARKit.sql");
    sql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
    ResultSet varRset = sql.executeQuery();
    while (varRset.next()) {
      DynamicVO varVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
      varVO.setProperty("NUNOTA", varRset.getBigDecimal("NUNOTA"));
      varVO.setProperty("SEQUENCIA", varRset.getBigDecimal("SEQUENCIA"));
      varVO.setProperty("NUNOTAORIG", varRset.getBigDecimal("NUNOTAORIG"));
      varVO.setProperty("SEQUENCIAORIG", varRset.getBigDecimal("SEQUENCIAORIG"));
      varVO.setProperty("QTDATENDIDA", varRset.getBigDecimal("QTDATENDIDA"));
      varVO.setProperty("CUSATEND", varRset.getBigDecimal("CUSATEND"));
      varVO.setProperty("ORDEMPROD", varRset.getBigDecimal("ORDEMPROD"));
      dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) varVO);
    }

    if (paramEditMPSomaApenasKit && !paramConfKitInd) {
      somarPrecoMP(cabVO.asBigDecimal("NUNOTA"));
    }

    if (!paramPreservaQtdVol) {
      BigDecimal qtdVol = ComercialUtils.getQtdVol(cabVO.asBigDecimal("NUNOTA"), dwfEntityFacade, jdbcWrapper);
      // The volume count is rounded to the nearest whole number: 2.5 gives 3 and 2.4 gives 2.
      cabVO.setProperty("QTDVOL", BigDecimal.valueOf(Math.round(qtdVol.doubleValue())));
    }

    if (paramSomaPesoMetroCubico) {
      NativeSql sqlVol = new NativeSql(jdbcWrapper);

      sqlVol.appendSql(" SELECT ");
      sqlVol.appendSql(" SUM(C.M3) AS SOMAM3, ");
      sqlVol.appendSql(" SUM(C.PESOBRUTO) AS SOMAPESO ");
      sqlVol.appendSql(" FROM TGFCAB C ");
      sqlVol.appendSql(" WHERE ");
      // Adds up M3 and gross weight of the origin headers linked to this note. It must run after
      // the links are created.
      sqlVol.appendSql(" EXISTS(SELECT 1 FROM TGFVAR V WHERE V.NUNOTA = :NUNOTA AND V.NUNOTAORIG = C.NUNOTA) ");

      sqlVol.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
      ResultSet rs = sqlVol.executeQuery();
      if (rs.next()) {
        cabVO.setProperty("M3", rs.getBigDecimal("SOMAM3"));
        cabVO.setProperty("PESOBRUTO", rs.getBigDecimal("SOMAPESO"));
      }
    }

    calcularDescPeDaNota(cabVO, total, baseICMS, vlrICMS, transfICMS, reducaoDevidoIpiStEmbutido);

  } finally {
    JapeSession.getCurrentSession().addTxProperty("SOESTOQUE", "N");
    ComercialUtils.setTipoValidacaoEstoque(BigDecimal.ZERO, BigDecimal.ZERO);
  }

}

    private void desembutirIpi(BigDecimal qtdNeg, DynamicVO cabVO, DynamicVO itemVO, DynamicVO prodVO) throws Exception {
        // Para desmembutir o último IPI, vou ratear o mesmo do jeito que os Impostos calculam o mesmo
        // Calcula apenas o IPI
        ImpostosHelpper impostosHelpper = new ImpostosHelpper();
        impostosHelpper.setAtualizaImpostos(false);
        impostosHelpper.setCalcularTudo(false);
        // The tax calculation runs on a default ItemNota instance, so the real item is changed
        // only by the setProperty calls below.
        ItemNotaVO itemFakeVO = (ItemNotaVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota")).wrapInterface(ItemNotaVO.class);

        itemFakeVO.setNUNOTA(itemVO.asBigDecimal("NUNOTA"));
        itemFakeVO.setCODEMP(cabVO.asBigDecimal("CODEMP"));
        itemFakeVO.setCODPROD(itemVO.asBigDecimal("CODPROD"));
        itemFakeVO.setVLRUNIT(itemVO.asBigDecimal("VLRUNIT"));
        itemFakeVO.setQTDNEG(itemVO.asBigDecimal("QTDNEG"));
        itemFakeVO.setVLRDESC(itemVO.asBigDecimal("VLRDESC"));
        // The total is unit times quantity rounded to 2 places, with no discount taken off, and
        // serves only as the tax base for this calculation.
        itemFakeVO.setVLRTOT(BigDecimalUtil.getRounded(itemFakeVO.getVLRUNIT().multiply(itemFakeVO.getQTDNEG()), 2));
        impostosHelpper.calcularImpostosItem(itemFakeVO, BigDecimal.ZERO);

        if (itemFakeVO.asDouble("VLRIPI") > 0)
        {
            // Compara em VLRUNIT, que é preservado independentemente da quantidade faturada
            BigDecimal vlrIpiUnit = itemFakeVO.asBigDecimal("VLRIPI").divide(itemFakeVO.asBigDecimal("QTDNEG"), mathCtx);
            // IPI per unit from the throwaway item. A zero QTDNEG makes this divide throw
            // ArithmeticException.
            BigDecimal vlrUnitComIpi = itemFakeVO.getVLRUNIT().add(vlrIpiUnit);
            
            BigDecimal vlrUnitOriginal = itemVO.asBigDecimalOrZero("VLRUNIT");

            // Fazer regra de 3 para rateio do IPI
            itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asDouble("VLRUNIT") * itemVO.asDouble("VLRUNIT") / vlrUnitComIpi.doubleValue(), getDecVlrUnit(itemVO, prodVO)));
            // vlrUnitOriginal was read before VLRUNIT was overwritten; reading VLRUNIT again here
            // gives the reduced value.
            itemVO.setProperty("VLRIPI", vlrUnitOriginal.subtract(itemVO.asBigDecimalOrZero("VLRUNIT")));
            itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, qtdNeg, itemVO.asBigDecimalOrZero("VLRUNIT")));
            if (itemVO.asDouble("VLRUNITMOE") > 0)
            {
            	// The currency unit value is divided by the same ratio 1 + ipiUnit/unit. With the
            	// ratio 1.1, 55 becomes 50.
            	itemVO.setProperty("VLRUNITMOE", BigDecimalUtil.getRounded(itemVO.asDouble("VLRUNITMOE") / (1 + vlrIpiUnit.doubleValue() / itemFakeVO.asDouble("VLRUNIT")), getDecVlrUnit(itemVO, prodVO)));
            	itemVO.setProperty("VLRDESCMOE", BigDecimalUtil.getRounded(itemVO.asDouble("VLRDESCMOE") / (1 + vlrIpiUnit.doubleValue() / itemFakeVO.asDouble("VLRUNIT")), getDecVlrUnit(itemVO, prodVO)));
            	itemVO.setProperty("VLRTOTMOE", getVlrTotal(cabVO, qtdNeg, itemVO.asBigDecimalOrZero("VLRTOTMOE")));
            }
        }
    }

    // Se necessário distribuir o VLRST em VLRUNIT ao faturar
	private void distribuiValorSTAoFaturar(DynamicVO topOrigemVO, DynamicVO cabVO, DynamicVO prodVO, DynamicVO itemVO) throws Exception {
		// Runs only when the source TOP has DISTSTVLRUNITFAT "S" and is a pedido ("P") billed into
		// a venda ("V").
		if ("S".equals(topOrigemVO.asString("DISTSTVLRUNITFAT")) && "P".equals(topOrigemVO.asString("TIPMOV")) && "V".equals(cabVO.asString("TIPMOV")))
		{
			// Se não encontrar o item não distribui
			try
			{
				// itemVO pode ser transiente, por isto recarreguei a entidade 
				PersistentLocalEntity persistentItemNota = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] {itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA")});
				// The entity is reloaded so setValueObject below persists the change. Only the
				// local reference is replaced; the caller's VO is left untouched.
				itemVO = (DynamicVO) persistentItemNota.getValueObject();
				
				// Não tratar itens sem VLRST
				if (itemVO.asBigDecimalOrZero("VLRSUBST").compareTo(BigDecimal.ZERO) > 0)
				{
					// Usar decimais de valor do produto
					int decimaisParaValor = prodVO.asInt("DECVLR");

					// Fazer o rateio do VLRST na unidade de medida do pedido de origem
					BigDecimal baseSTUnitPedOrig = itemVO.asBigDecimalOrZero("BASESUBSTIT").divide(itemVO.asBigDecimalOrZero("QTDNEG"), BigDecimalUtil.MATH_CTX);
					// A zero QTDNEG throws ArithmeticException here, which the FinderException
					// catch does not absorb.
					BigDecimal vlrSTUnitPedOrig = itemVO.asBigDecimalOrZero("VLRSUBST").divide(itemVO.asBigDecimalOrZero("QTDNEG"), BigDecimalUtil.MATH_CTX);
					
					BigDecimal vlrUnitRecalculado = itemVO.asBigDecimalOrZero("VLRUNIT").add(vlrSTUnitPedOrig);
					
					// The per-unit base and ST value are saved before they are zeroed below.
					itemVO.setProperty("BASESUBSTITUNITORIG", BigDecimalUtil.getRounded(baseSTUnitPedOrig, decimaisParaValor));
					itemVO.setProperty("VLRSUBSTUNITORIG", BigDecimalUtil.getRounded(vlrSTUnitPedOrig, decimaisParaValor));

					// Example: VLRUNIT 10 and VLRSUBST 6 over 3 units gives 2 per unit, so VLRUNIT
					// becomes 12 and ST becomes zero.
					itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrUnitRecalculado, decimaisParaValor));			
					itemVO.setProperty("BASESUBSTIT", BigDecimal.ZERO);
					itemVO.setProperty("VLRSUBST", BigDecimal.ZERO);			
					
					itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), itemVO.asBigDecimalOrZero("VLRUNIT")));
					
					persistentItemNota.setValueObject((EntityVO) itemVO);
				}
			}
			catch (FinderException fe) {}			
		}
	}

    private void recalcularValoresEmMoeda(DynamicVO itemVO) throws Exception {
        DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { itemVO.asBigDecimalOrZero("NUNOTA") });
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        if (topVO == null) {
            return;
        }
        CACHelper helper = new CACHelper();
        helper.validarTabelaDePrecoEmMoeda(dwfEntityFacade, itemVO.asBigDecimalOrZero("NUNOTA"), topVO, itemVO.asBigDecimalOrZero("CODPROD"), itemVO.asBigDecimalOrZero("NUTAB"));
        
        CACHelper.DecimaisGerais decimaisGerais = null;

        // Nothing is recalculated when the configured currency value is zero.
        if (cfg.getVlrMoeda().compareTo(BigDecimal.ZERO) != 0)
        {
            // Obter os decimais configurados
            decimaisGerais = CACHelper.DecimaisGerais.build(cabVO, itemVO);
            
            // Vamos atualizar apenas quando temos o par VLRxxxMOE e VLRxxx preenchido obrigatóriamente
            if (itemVO.asDouble("VLRTOTMOE") > 0 && itemVO.asDouble("VLRDESCMOE") > 0)
            {
                // Both values are checked as positive, so the divide cannot hit zero. For example,
                // 3/30*100 = 10, kept at 64 digits before the recalculation rounds.
                BigDecimal percDescMaxPrecisaoMoe = itemVO.asBigDecimal("VLRDESCMOE").divide(itemVO.asBigDecimal("VLRTOTMOE"), mathCtx);
                percDescMaxPrecisaoMoe = percDescMaxPrecisaoMoe.multiply(BigDecimalUtil.valueOf(100L), mathCtx);
                
                // Guarda o percentual com precisão máxima como propriedade transiente
                itemVO.setAceptTransientProperties(true);
                // Setting this property requires setAceptTransientProperties(true) on the line
                // before.
                itemVO.setProperty("__PERCDESCMOE_MAX_PRECISAO", percDescMaxPrecisaoMoe);
            }
            if (itemVO.asDouble("VLRTOT") > 0 && itemVO.asDouble("VLRDESC") > 0)
            {
                BigDecimal percDescMaxPrecisao = itemVO.asBigDecimal("VLRDESC").divide(itemVO.asBigDecimal("VLRTOT"), mathCtx);
                percDescMaxPrecisao = percDescMaxPrecisao.multiply(BigDecimalUtil.valueOf(100L), mathCtx);
                
                // Guarda o percentual com precisão máxima como propriedade transiente
                itemVO.setAceptTransientProperties(true);
                itemVO.setProperty("__PERCDESC_MAX_PRECISAO", percDescMaxPrecisao);
            }
            
            CACHelper.recalcularValoresMoeda(cabVO, itemVO, "VLRUNITMOE", cfg.getVlrMoeda(), decimaisGerais);
            CACHelper.recalcularValoresMoeda(cabVO, itemVO, "VLRDESCMOE", cfg.getVlrMoeda(), decimaisGerais);
            CACHelper.recalcularValoresMoeda(cabVO, itemVO, "VLRTOTMOE", cfg.getVlrMoeda(), decimaisGerais);
            CACHelper.recalcularValoresMoeda(cabVO, itemVO, "PERCDESC", cfg.getVlrMoeda(), decimaisGerais);

            // A negative currency value still recalculates above but does not set the session
            // flag.
            if (cfg.getVlrMoeda().doubleValue() > 0)
            {
                // Sinaliza na sessão que o valor em moeda foi alterado, para o recálculo de impostos
                JapeSession.putProperty("mge.recalc.imposto.para.vlr.moeda.alterado", Boolean.TRUE);
            }
        }
    }

	private String getKeySequenciaFaturada(ResultSet queSomaIte) throws SQLException {
		// The key is "NUNOTA:SEQUENCIA", such as "123:4". A null column appends the text "null".
		return new StringBuffer().append(queSomaIte.getBigDecimal("NUNOTA")).append(":").append(queSomaIte.getBigDecimal("SEQUENCIA")).toString();
	}

	// Zerar impostos de IPI
    private void zerarIPI(DynamicVO itemVO) {
    	itemVO.setProperty("ALIQIPI", BigDecimal.ZERO);
    	itemVO.setProperty("BASEIPI", BigDecimal.ZERO);
    	itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
     }

    // Zerar impostos de ICMS
    private void zeraICMS(DynamicVO itemVO) {
    	itemVO.setProperty("ALIQICMS", BigDecimal.ZERO);
    	itemVO.setProperty("ALIQICMSRED", BigDecimal.ZERO);
    	itemVO.setProperty("BASEICMS", BigDecimal.ZERO);
    	itemVO.setProperty("VLRICMS", BigDecimal.ZERO);
    	itemVO.setProperty("BASESUBSTIT", BigDecimal.ZERO);
    	itemVO.setProperty("VLRSUBST", BigDecimal.ZERO);
    	// The modality fields are cleared to null instead of zero.
    	itemVO.setProperty("BASICMMOD", null);
    	itemVO.setProperty("BASICMSTMOD", null);
     }

    private boolean tratarPrecoCusto(DynamicVO topOrigemVO) throws Exception {
        if ((dwfEntityFacade.getJdbcWrapper().getDialect() == 0) && (!"N".equals(topFaturaVO.asString("USARPRECOCUSTO"))) && ("P".equals(topOrigemVO.asString("USARPRECOCUSTO"))) && (!topFaturaVO.asString("USARPRECOCUSTO").equals(topOrigemVO.asString("USARPRECOCUSTO")))) {
             return true;
        }
         return false;
    }

    private boolean tratarLocalCuringa(DynamicVO prodVO, DynamicVO itemVO, DynamicVO cabVO, ResultSet queSomaIte, boolean avanca) throws Exception {
    	// Applies only to a baixa TOP, with the local parameter on, when the item's origin local
    	// is the non-zero wildcard local.
    	if (ehTopBaixa(itemVO) && paramUtilizaLocal && (itemVO.asInt("CODLOCALORIG") != 0) && (paramCodLocalCuringa != null) && (paramCodLocalCuringa.intValue() == itemVO.asInt("CODLOCALORIG"))) {
    		String tipoMovDest = cabVO.asString("TIPMOV");

            if ("V".equals(tipoMovDest)) {
                DynamicVO newTopVO = cabVO.asDymamicVO("TipoOperacao");
                boolean isSerieGlobal = NumeroSerieGlobalHelper.usaSerieGlobal() && NumeroSerieGlobalHelper.produtoUsaSerieGlobal(prodVO) && NumeroSerieGlobalHelper.ehNotaVenda(tipoMovDest, newTopVO);

                BigDecimal codLocal = null;
                BigDecimal newQtdNeg = null;
                BigDecimal qtdNegTotal = itemVO.asBigDecimal("QTDNEG");

                if (isSerieGlobal) {
                 	Map<BigDecimal, Map<String, String>> locais = NumeroSerieGlobalHelper.getSeriesPorLocal(jdbcWrapper, itemVO, qtdNegTotal.intValue());
                    if (locais.isEmpty()) {
                        throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04671", new Exception(String.format("Não foram encontradas séries disponíveis para o produto %s", itemVO.asBigDecimal("CODPROD"))));
                    }

                    // Only the first local is used, and its quantity is the number of series found
                    // there.
                    Map.Entry<BigDecimal, Map<String, String>> entryLocais = locais.entrySet().iterator().next();
                    codLocal = entryLocais.getKey();
                    newQtdNeg = BigDecimal.valueOf(entryLocais.getValue().size());

                    if (codLocal.intValue() == paramCodLocalCuringa.intValue()) {
                        throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04672", new Exception(String.format("As séries encontradas estão cadastradas com o local %s que está configurado como curinga.\nNão é possível utilizar este local como curinga, pois o local curinga não pode ser utilizado para armazenar produtos controlados por série.", paramCodLocalCuringa)));
                    }
                }
                else {
                     // Groups with VALEST "N" skip the local lookup. The item keeps the wildcard
                     // local and the caller advances.
                     if ("N".equals(prodVO.asString("GrupoProduto.VALEST"))) {
                         return true;
                     }
                     
                     // The map is built once per source row and reused across passes until the
                     // quantity is used up, when it is reset to null.
                     if (mapLocaisComEstoque == null) {
                     	mapLocaisComEstoque = getLocaisComEstoque(itemVO, qtdNegTotal, cabVO.asBigDecimal("CODEMP"), prodVO.asBigDecimal("CODGRUPOPROD"));
                     }
                     
                     if (mapLocaisComEstoque.isEmpty()) {
                         throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04669", new Exception(String.format("Não foi encontrado local com estoque disponível para o produto %s.", itemVO.asBigDecimal("CODPROD"))));
                     }

                     Map.Entry<BigDecimal, BigDecimal> entryLocais = mapLocaisComEstoque.entrySet().iterator().next();
                     codLocal = entryLocais.getKey();
                     newQtdNeg = entryLocais.getValue();
                     // The quantity is capped at what is still needed. With stock 8 and need 5, it
                     // uses 5.
                     if (newQtdNeg.compareTo(qtdNegTotal) > 0) {
                         newQtdNeg = qtdNegTotal;
                     }
                     
                     // The used local is removed so the next pass over the same row takes the next
                     // one.
                     mapLocaisComEstoque.remove(codLocal);

                     if (codLocal.intValue() == paramCodLocalCuringa.intValue()) {
                         throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04670", new Exception(String.format("O local encontrado está configurado como curinga.\nNão é possível utilizar este local como curinga, pois o local curinga não pode ser utilizado para armazenar produtos.", paramCodLocalCuringa)));
                     }
                }

                itemVO.setProperty("CODLOCALORIG", codLocal);
                itemVO.setProperty("QTDNEG", newQtdNeg);
                itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, newQtdNeg, itemVO.asBigDecimalOrZero("VLRUNIT")));
                // Example: QTDNEG 10 and a local with 6. The item gets 6, the result row keeps 4,
                // and avanca stays false, so the caller processes the same row again for the
                // remainder.
                qtdNegTotal = qtdNegTotal.subtract(newQtdNeg);

                if (qtdNegTotal.doubleValue() != 0) {
                	queSomaIte.updateBigDecimal("QTDNEG", qtdNegTotal);
                	// The row total loses the value just moved to this item, so the two totals add
                	// up to the original.
                	queSomaIte.updateBigDecimal("VLRTOT", BigDecimalUtil.getValueOrZero(queSomaIte.getBigDecimal("VLRTOT")).subtract(itemVO.asBigDecimalOrZero("VLRTOT")));
                }

                // intValue truncates, so a remaining quantity below 1, such as 0.5, also counts as
                // done.
                avanca = (qtdNegTotal.intValue() == 0);

                if (avanca) {
                 	mapLocaisComEstoque = null;
                }
            }
        }
        
    	// When the conditions above do not hold, avanca is returned exactly as received.
    	return avanca;
    }

	private Map<BigDecimal, BigDecimal> getLocaisComEstoque(DynamicVO itemVO, BigDecimal qtdNegTotal, BigDecimal codEmp, BigDecimal codGrupoProd) throws Exception {
		// LinkedHashMap keeps the query's row order, which decides the first entry taken by
		// tratarLocalCuringa.
		Map<BigDecimal, BigDecimal> locais = new LinkedHashMap<BigDecimal, BigDecimal>();
		
		NativeSql sql = new NativeSql(jdbcWrapper);
		sql.loadSql(CentralFaturamento.class, "CentralFaturamento_queLocaisComEstoque.sql");
		sql.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
		sql.setNamedParameter("CONTROLE", itemVO.asString("CONTROLE"));
		sql.setNamedParameter("QTDNEG", qtdNegTotal);

		// Filtra pela empresa apenas quando o VALEST do grupo do produto é E ou L
		DynamicVO grupoProdutoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("GrupoProduto", new Object[] { codGrupoProd });
		// VALEST "E" or "L" passes the company, and any other value passes zero.
		if ("E-L".indexOf(grupoProdutoVO.asString("VALEST")) > -1) {
		    sql.setNamedParameter("CODEMP", codEmp); 
    	}
		else {
		    sql.setNamedParameter("CODEMP", BigDecimal.ZERO); 
    	}
		
		ResultSet rs;

		// Um local com estoque para atender toda a quantidade
		rs = sql.executeQuery();
		// The first query, with the full quantity, yields one local able to cover it all. If none
		// is found, it is rerun with QTDNEG 0 to list every local with its ESTOQUE.
		if (rs.next()) {
			BigDecimal codLocal = rs.getBigDecimal("CODLOCAL"); 
	    	locais.put(codLocal, qtdNegTotal);
		}
		else {
			// The first result set is closed before the statement is executed again.
			rs.close();

			// Senão, todos os locais com estoque e a quantidade de cada um
			sql.setNamedParameter("QTDNEG", BigDecimal.ZERO);

			rs = sql.executeQuery();
			while (rs.next()) {
				BigDecimal codLocal = rs.getBigDecimal("CODLOCAL");
				BigDecimal qtdNeg = rs.getBigDecimal("ESTOQUE");
		    	locais.put(codLocal, qtdNeg);
			}
		}
		
		rs.close();
		
		return locais;
	}

	private void incluiVarSer(DynamicVO cabVO, DynamicVO itemVO, BigDecimal nuNotaOrig, BigDecimal sequenciaOrig, BigDecimal qtd, boolean pendente, boolean cancelou) throws Exception {
		// A cancelled item creates no link record but can still clear the origin's PENDENTE flag
		// below.
		if (!cancelou) {
		    DynamicVO varVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
		    varVO.setProperty("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
		    varVO.setProperty("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
		    varVO.setProperty("NUNOTAORIG", nuNotaOrig);
		    varVO.setProperty("SEQUENCIAORIG", sequenciaOrig);
		    
		    // The attended quantity is recorded only when not billing the recipient and the
		    // attended-quantity option is on; otherwise it is zero.
		    if (!cfg.isFaturarDestinatario() && cfg.isAtualizarQtdAtendida()) { 
		    	varVO.setProperty("QTDATENDIDA", qtd); 
	    	}
		    else {
		    	varVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);
	    	}
		    
		    varVO.setProperty("CUSATEND", null);
		    varVO.setProperty("ORDEMPROD", null);
		    varVO.setProperty("STATUSNOTA", cabVO.getProperty("STATUSNOTA"));
		    dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO)varVO);
		}

		// The origin stays pending when configured so, or when this item is pending and billing is
		// not in stock.
		if (!cfg.isDeixarItemPendente() && (!pendente || cfg.isFaturaEmEstoque())) {
			// Failures while finding or updating the origin item are ignored, so billing
			// continues.
			try {
				PersistentLocalEntity itemOrigEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota",	new Object[] {nuNotaOrig, sequenciaOrig});
				DynamicVO itemOrigVO = (DynamicVO) itemOrigEntity.getValueObject();
				// The entity is written only when the flag is actually "S".
				if ("S".equals(itemOrigVO.asString("PENDENTE"))) {
					itemOrigVO.setProperty("PENDENTE", "N");
					itemOrigEntity.setValueObject((EntityVO) itemOrigVO);
				}
			}
			catch (Exception e) {}
		}
	}

    // ====================================================================================================
    // Cópia de Séries
    // ====================================================================================================

    private int incluirSerie(String tipMov,
                             BigDecimal nuNota,
                             BigDecimal sequencia,
                             BigDecimal nuNotaOrig,
                             BigDecimal sequenciaOrig) throws Exception {

        // Obtém as séries para cópia
        Collection<?> seriesOrigem = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("SerieProduto", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[]{nuNotaOrig, sequenciaOrig}));

        // Counts source serials, not rows written; a transfer writes two rows per serial but still
        // counts one.
        int qtdSeries = 0;

        Iterator<?> iterator = seriesOrigem.iterator();

        while (iterator.hasNext()) {
            DynamicVO serVO = (DynamicVO) iterator.next();

            // The reservation moves to the new note before its serial row is created, and only
            // when the parameter is on and ATUALEST is "B".
            if (MGECoreParameter.getParameterAsBoolean("reservar.nro.serie.em.pedido.venda") && "B".equals(topFaturaVO.asString("ATUALEST"))) {
                ControleSerieHelper.atualizarReservaPedidoFaturado(nuNotaOrig, sequenciaOrig, nuNota, sequencia, serVO.asString("SERIE"));
            }

            DynamicVO newSerVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("SerieProduto");

            newSerVO.setProperty("NUNOTA", nuNota);
            newSerVO.setProperty("CODPROD", serVO.getProperty("CODPROD"));
            newSerVO.setProperty("SEQUENCIA", sequencia);
            newSerVO.setProperty("SERIE", serVO.getProperty("SERIE"));
            // Copied serials never move stock themselves.
            newSerVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);

            // Utiliza smartcard
            if (paramUtilSmartCard) {
                // Copia o SmartCard apenas se o produto utiliza SmartCard e tem TIPCONTEST "E"
                DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{serVO.getProperty("CODPROD")});
                // SMARTCARD is copied only when both product flags match; otherwise the default
                // value stays.
                if ("S".equals(prodVO.asString("UTILSMARTCARD")) && "E".equals(prodVO.asString("TIPCONTEST"))) {
                    newSerVO.setProperty("SMARTCARD", serVO.getProperty("SMARTCARD"));
                }
            }

            dwfEntityFacade.createEntity("SerieProduto", (EntityVO) newSerVO);

            // Caso for transferência, inclui também a série com sequência negativa
            if ("T".equals(tipMov)) {

                // The same VO is reused after its first insert, so only SEQUENCIA differs between
                // the two rows, e.g. sequence 3 also gets a row with -3.
                newSerVO.setProperty("SEQUENCIA", sequencia.multiply(BigDecimal.valueOf(-1)));
                dwfEntityFacade.createEntity("SerieProduto", (EntityVO) newSerVO);
            }

            qtdSeries++;
        }

        return qtdSeries;
    }

    // ====================================================================================================
    // Itens da Nota
    // ====================================================================================================

    private void inicializaItemNota(ResultSet queSomaIte, DynamicVO itemVO, DynamicVO cabVO) throws Exception {
        BigDecimal _0 = BigDecimal.ZERO;
        BigDecimal _1 = BigDecimal.ONE;

        // seq holds the last sequence used, so it is incremented before being assigned below;
        // starting from 0, the first item gets 1.
        seq = seq.add(_1);

        // Cria o item

        EntityDAO finDAO = dwfEntityFacade.getDAOInstance("ItemNota");

        Map<?, ?> fieldsDescriptors = finDAO.getSQLProvider().getPersistentFieldsByName();

        Iterator<?> iterator = fieldsDescriptors.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();

            String fieldName = (String) entry.getKey();

            Object value;

            // Mandatory billing values, keyed as "Item.<field>", take precedence over the summed
            // result set column.
            if (valoresMandatoriosFaturamento.containsKey("Item." + fieldName)) {

                value = valoresMandatoriosFaturamento.get("Item." + fieldName);

            } else {

                EntityPropertyDescriptor epd = (EntityPropertyDescriptor) entry.getValue();

                value = finDAO.getColumnFromResultSet(queSomaIte, epd, fieldName);
            }

            itemVO.setProperty(fieldName, value);
        }

        itemVO.setProperty("SOLCOMPRA", "N");

        DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemVO.getProperty("CODPROD")});

        // Validation is skipped only when the parameter is on and the item is a component ("D").
        if (!paramInibeValidacaoMP || !"D".equals(itemVO.asString("USOPROD"))) {

            validarProduto(cabVO.asBigDecimal("CODTIPOPER"), itemVO.asBigDecimal("CODPROD"), prodVO.asBigDecimal("CODGRUPOPROD"), itemVO.asBigDecimal("CODLOCALORIG"));
        }

        tratarDescontoNegativoComoDestaqueDeNota(cabVO, itemVO);

        if ("D".equals(cabVO.asString("TIPMOV")))
            itemVO.setProperty("NUTAB", null);

        // With ATUALTRANSG 0 the group is cleared; otherwise an existing group is kept and only a
        // missing one comes from the product.
        if (topFaturaVO.asInt("ATUALTRANSG") == 0) {

            itemVO.setProperty("GRUPOTRANSG", null);

        } else {

            if (itemVO.getProperty("GRUPOTRANSG") == null)
                itemVO.setProperty("GRUPOTRANSG", prodVO.getProperty("GRUPOTRANSG"));
        }

        itemVO.setProperty("NUNOTA", cabVO.getProperty("NUNOTA"));
        itemVO.setProperty("SEQUENCIA", seq);

        // For CALCICMS "D" or "B", CODTRIB is kept unless it is 0 and taxes are not copied.
        // Otherwise it is reset to 0, except for components when kit printing type is 0, or for
        // non-component kits when it is 1.
        if ("D".equals(topFaturaVO.asString("CALCICMS")) || "B".equals(topFaturaVO.asString("CALCICMS"))) {
        	if(itemVO.asInt("CODTRIB") == 0 && !precisaCopiarImpostos())
        		itemVO.setProperty("CODTRIB", null);
        } else {
            int tipoImpKitDestino = ComercialUtils.getTipoImpressaoItensNota(topFaturaVO.asString("TIPOIMPKIT"), cfg.getSerie());
            boolean ehComponente = "D".equals(itemVO.asString("USOPROD"));

            boolean ignoraAtualizacaoImpostos = false;

            if (tipoImpKitDestino == 0) {
                if (ehComponente) {
                    ignoraAtualizacaoImpostos = true;
                }
            } else if (tipoImpKitDestino == 1) {
                if (!ehComponente && ehKit(queSomaIte)) {
                    ignoraAtualizacaoImpostos = true;
                }
            }

            if (!ignoraAtualizacaoImpostos) {
                itemVO.setProperty("CODTRIB", _0);
            }
        }

        itemVO.setProperty("CODCFO", _0);

        boolean manterOrigProdDev = MGECoreParameter.getParameterAsBoolean("mge.com.manter.origem.prod.nota.origem.na.devolucao");
        // ORIGPROD is kept only when the parameter is on and the target TIPMOV is one of the
        // return types in tipMov.
        if (!manterOrigProdDev || !Arrays.asList(tipMov.get("DEVOLUCAO_VENDA"), tipMov.get("DEVOLUCAO_COMPRA")).contains(topFaturaVO.asString("TIPMOV"))) {
            itemVO.setProperty("ORIGPROD", null);
        }

        // && binds tighter than ||, so this reads as: not intercompany, or (neither TIPMOV pair
        // applies and the source and target companies differ).
        if (!cfg.isInterCompany()
                || (!"D".equals(cabVO.asString("TIPMOV")) || !"V".equals(topFaturaVO.asString("TIPMOV")))
                && (!"V".equals(cabVO.asString("TIPMOV")) || !"P".equals(topFaturaVO.asString("TipMov")))
                && cabOrigemVO.asInt("CODEMP") != cabVO.asInt("CODEMP")) {
            itemVO.setProperty("CODEMP", cabVO.getProperty("CODEMP"));
        }

        if ("X".equals(statusNota)) {

            itemVO.setProperty("STATUSNOTA", "P");

        } else {

            // Manter o mesmo status do cabecalho
            itemVO.setProperty("STATUSNOTA", cabVO.asString("STATUSNOTA"));
        }

        if ("R".equals(topFaturaVO.asString("ATUALEST"))) {

            itemVO.setProperty("RESERVA", "S");

        } else {

            itemVO.setProperty("RESERVA", "N");
        }

        boolean isSomaPrecoKit = false;

        if (paramConfKitInd) {
            KitIndependenteHelper kitInd = new KitIndependenteHelper(itemVO.asBigDecimal("Produto.CODCONFKIT"));
            isSomaPrecoKit = kitInd.isSomaPrecoCompAoKit();
        }

        // The USOPROD rewrites run in this order and transfVendaCompra overrides both; the stock
        // flags below read the final USOPROD.
        if ((paramEditMPSomaApenasKit || isSomaPrecoKit) && "D".equals(cabVO.asString("TIPMOV")) && "D".equals(itemVO.asString("USOPROD"))) {

            itemVO.setProperty("USOPROD", "M");
        }

        if ((!paramConfKitInd) && paramEditMPSomaExt && "P".equals(cabVO.asString("TIPMOV")) && "D".equals(itemVO.asString("USOPROD"))) {

            itemVO.setProperty("USOPROD", "R");
        }

        if (this.transfVendaCompra) {
            itemVO.setProperty("USOPROD", ComercialUtils.getUsoProd(prodVO.asBigDecimal("CODPROD"), cabVO.asBigDecimal("CODEMP"), cabVO.asString("TIPMOV")));
        }

        if ("X".equals(statusNota)) {

            itemVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);

        } else {

            if (ComercialUtils.usaAutalestMP(itemVO.asString("USOPROD"), itemVO.asString("RESERVA"))) {

                itemVO.setProperty("ATUALESTOQUE", topFaturaVO.getProperty("ATUALESTMP"));

            } else {

                // ATUALEST maps to ATUALESTOQUE as "B" gives -1, "R" or "E" give 1, anything else
                // 0.
                BigDecimal atualEst = null;

                if ("B".equals(topFaturaVO.asString("ATUALEST"))) {

                    atualEst = BigDecimal.valueOf(-1L);

                } else if ("R".equals(topFaturaVO.asString("ATUALEST")) || "E".equals(topFaturaVO.asString("ATUALEST"))) {

                    atualEst = BigDecimal.ONE;

                } else {

                    atualEst = BigDecimal.ZERO;
                }

                itemVO.setProperty("ATUALESTOQUE", atualEst);
            }
        }

        // Must run after ATUALESTOQUE and STATUSNOTA are set: a deferred, non-reserved item that
        // would move stock becomes pending with no stock effect, which adiarAtualizacaoEstoque
        // then detects.
        if ("S".equals(topFaturaVO.asString("ADIARATUALEST")) && !"L".equals(itemVO.asString("STATUSNOTA")) && itemVO.asInt("ATUALESTOQUE") != 0 && "N".equals(itemVO.asString("RESERVA"))) {
            itemVO.setProperty("STATUSNOTA", "P");
            itemVO.setProperty("ATUALESTOQUE", _0);
        }

        if ("N".equals(topFaturaVO.asString("ATUALESTTERC")) || "S".equals(itemVO.asString("USOPROD")) || "S".equals(topFaturaVO.asString("COMPLEMENTO"))) {

            itemVO.setProperty("TERCEIROS", "N");
            itemVO.setProperty("ATUALESTTERC", "N");

        } else {

            if ("P".equals(topFaturaVO.asString("ATUALESTTERC")) || "T".equals(topFaturaVO.asString("ATUALESTTERC"))) {

                if (adiarAtualizacaoEstoque(itemVO)) {
                    itemVO.setProperty("TERCEIROS", "N");
                    itemVO.setProperty("ATUALESTTERC", "N");
                } else {
                    itemVO.setProperty("TERCEIROS", "S");
                    itemVO.setProperty("ATUALESTTERC", topFaturaVO.asString("ATUALESTTERC"));
                }

            } else {

                if (adiarAtualizacaoEstoque(itemVO)) {
                    itemVO.setProperty("TERCEIROS", "N");
                    itemVO.setProperty("ATUALESTTERC", "N");
                } else {
                    ComercialUtils.preparaAtualizaoEstoqueTerceirosItemNota(itemVO, cabVO.asBigDecimal("CODPARC"), topFaturaVO.asString("ATUALESTTERC"), this.dwfEntityFacade);
                }
            }
        }

        if ("L".equals(prodVO.asString("TIPCONTEST"))) {

            // && binds before ||; each test is true when MPNUMAUTLOTE occurs inside the given
            // string, e.g. "S" or "A" for "S-A".
            if ("M".equals(prodVO.asString("USOPROD")) && "S-A".indexOf(topFaturaVO.asString("MPNUMAUTLOTE")) > -1 ||
                    "E".equals(prodVO.asString("USOPROD")) && "E-A".indexOf(topFaturaVO.asString("MPNUMAUTLOTE")) > -1) {

                if ("N".equals(topFaturaVO.asString("ADIARATUALEST"))) {
                    // The lot number is taken now only without deferral; a deferred item gets a
                    // single space as its CONTROLE.
                    itemVO.setProperty("CONTROLE", NumeracaoNotaHelper.buscarNroLoteMPAutom());
                } else {
                    itemVO.setProperty("CONTROLE", " ");
                }
            }
        }

        if (paramUtilizaStatusLote && prodVO.asBoolean("USASTATUSLOTE") && "L".equals(prodVO.asString("TIPCONTEST"))) {

            // This local shadows the static tipMov map.
            String tipMov = cabVO.asString("TIPMOV");

            // For TIPMOV "D" the STATUSLOTE copied from the source is left unchanged.
            if (!tipMov.equals("D")) {

                // True when TIPMOV does not occur inside "O-C".
                if ("O-C".indexOf(tipMov) <= -1 &&
                        (itemVO.asBoolean("RESERVA") || itemVO.asInt("ATUALESTOQUE") != 1) &&
                        !"E".equals(topFaturaVO.asString("ATUALEST"))) {

                    if (!StringUtils.isEmpty(topFaturaVO.asString("STATUSBAIXAEST"))) {
                        itemVO.setProperty("STATUSLOTE", topFaturaVO.asString("STATUSBAIXAEST"));
                    }

                } else {

                    itemVO.setProperty("STATUSLOTE", "Q");
                }
            }

        } else {

            itemVO.setProperty("STATUSLOTE", "N");
        }

        itemVO.setProperty("PENDENTE", cabVO.asString("PENDENTE"));

        itemVO.setProperty("FATURAR", "S");

        itemVO.setProperty("QTDCONFERIDA", _0);

        itemVO.setProperty("QTDENTREGUE", _0);

        itemVO.setProperty("QTDWMS", _0);

        itemVO.setProperty("QTDFIXADA", _0);
        itemVO.setProperty("VLRTROCA", _0);

        itemVO.setProperty("SEQUENCIAFISCAL", null);

        DynamicVO empresaVO = cabVO.asDymamicVO("Empresa");
        DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");

        // CSOSN is filled only when it is zero (not yet set) on an "E" note from a Simples company
        // to a non-Simples partner.
        if (itemVO.asInt("CSOSN") == 0 &&
                "E".equals(cabVO.asString("TIPMOV")) &&
                NFeUtils.ehEmpresaOptantePeloSimples(empresaVO) &&
                "N".equals(parceiroVO.asString("SIMPLES"))) {
            itemVO.setProperty("CSOSN", new BigDecimal(400));
        }

        // Read before it is cleared; each call overwrites it, so it holds the last item's value.
        serieEspecifica = itemVO.asString("NRSERIERESERVA");
        itemVO.setProperty("NRSERIERESERVA", null);
    }

    /**
     * True for a deferred, pending, non-reserved item; it relies on the STATUSNOTA and RESERVA
     * values already set on the item.
     */
    private boolean adiarAtualizacaoEstoque(DynamicVO itemVO) {
        return "S".equals(topFaturaVO.asString("ADIARATUALEST")) && "P".equals(itemVO.asString("STATUSNOTA")) && "N".equals(itemVO.asString("RESERVA"));
    }

	/**
	 * Fills every parameter field. With cfCached not null each value is copied from it and, except
	 * for one flag, no parameter is read. With null each value comes from MGECoreParameter or from
	 * a ParametroSistema row. The casts are followed by unboxing, intValue() or doubleValue(), so
	 * on the read path each of those parameters must yield a non-null value of the cast type.
	 * Otherwise a NullPointerException or ClassCastException escapes the method.
	 */
	private void inicializaParametros(CentralFaturamento cfCached) throws Exception {

		this.paramSTEmbut = (cfCached != null) ? cfCached.paramSTEmbut : (Boolean)MGECoreParameter.getParameter("com.usa.st.embutido.no.preco");

		this.paramTopRemConfLocal = (cfCached != null) ? cfCached.paramTopRemConfLocal : ((BigDecimal)MGECoreParameter.getParameter("com.top.remessa.conferencia.local")).intValue();

		this.paramTopFechaLote = (cfCached != null) ? cfCached.paramTopFechaLote : ((BigDecimal)MGECoreParameter.getParameter("com.top.finaliza.producao")).intValue();

		this.paramDescIndenizacao = (cfCached != null) ? cfCached.paramDescIndenizacao : (Boolean)MGECoreParameter.getParameter("com.calcular.desconto.indenizacao");

		this.paramGerarPdCortes = (cfCached != null) ? cfCached.paramGerarPdCortes : (Boolean)MGECoreParameter.getParameter("com.gerar.pedido.corte");

		this.paramTemExtensaoGarantia = (cfCached != null) ? cfCached.paramTemExtensaoGarantia : (Boolean)MGECoreParameter.getParameter("com.tem.extensao.garantia");

		this.paramOrdenaProdDescTotal = (cfCached != null) ? cfCached.paramOrdenaProdDescTotal : (Boolean)MGECoreParameter.getParameter("com.ordena.prod.desconto.total");

		this.paramAceitaProdRepetido = (cfCached != null) ? cfCached.paramAceitaProdRepetido : (Boolean)MGECoreParameter.getParameter("com.aceita.produto.repetido");

		this.paramAgruparFatCompra = (cfCached != null) ? cfCached.paramAgruparFatCompra : (Boolean)MGECoreParameter.getParameter("com.agrupar.faturamento.compra");

		this.paramAgruparSempre = (cfCached != null) ? cfCached.paramAgruparSempre : (Boolean)MGECoreParameter.getParameter("com.agrupar.faturamento.sempre");

		this.paramAgruparProdComum = (cfCached != null) ? cfCached.paramAgruparProdComum : (Boolean)MGECoreParameter.getParameter("com.agrupar.produtos.comum.item");

		this.paramTopFaturaTabaco = (cfCached != null) ? cfCached.paramTopFaturaTabaco : ((BigDecimal)MGECoreParameter.getParameter("com.top.produtos.tabaco")).intValue();

		this.paramTopBrinde = (cfCached != null) ? cfCached.paramTopBrinde : ((BigDecimal)MGECoreParameter.getParameter("com.top.brinde")).intValue();

		this.paramTopBrindeNF = (cfCached != null) ? cfCached.paramTopBrindeNF : ((BigDecimal)MGECoreParameter.getParameter("com.top.brinde.nf")).intValue();

		this.paramTopsConsignacaoVenda = (cfCached != null) ? cfCached.paramTopsConsignacaoVenda : (String)MGECoreParameter.getParameter("tops.consignacao.venda");

		this.paramTopsConsignacaoCompra = (cfCached != null) ? cfCached.paramTopsConsignacaoCompra : (String)MGECoreParameter.getParameter("tops.consignacao.compra");

		this.paramUsaLibLim = (cfCached != null) ? cfCached.paramUsaLibLim : (Boolean)MGECoreParameter.getParameter("com.usa.liberacao.limite");

		// This must stay after the paramUsaLibLim assignment. The && short-circuits, so when limit
		// release is off the validar.notas.cortadas parameter is never read and the flag is false.
		// Placed earlier, it would always see false.
		this.paramValidarCortadas = (cfCached != null) ? cfCached.paramValidarCortadas : (this.paramUsaLibLim && (Boolean)MGECoreParameter.getParameter("com.validar.notas.cortadas"));

		this.paramQtdeItensNotaCompra = (cfCached != null) ? cfCached.paramQtdeItensNotaCompra : ((BigDecimal)MGECoreParameter.getParameter("com.qtde.itens.nota.compra")).intValue();

		this.paramTopTransfICMS = (cfCached != null) ? cfCached.paramTopTransfICMS : ((BigDecimal)MGECoreParameter.getParameter("com.top.transf.receber.icms.compra")).intValue();

		this.paramEditMPSomaExt = (cfCached != null) ? cfCached.paramEditMPSomaExt : (Boolean)MGECoreParameter.getParameter("com.soma.preco.mp.extras");

		this.paramImpFiscalTrunca = (cfCached != null) ? cfCached.paramImpFiscalTrunca : (Boolean)MGECoreParameter.getParameter("com.impfiscal.trunca.vlrtot");

		this.paramVlrTotalEhPrioridade = (cfCached != null) ? cfCached.paramVlrTotalEhPrioridade : (Boolean)MGECoreParameter.getParameter("com.considera.valor.total.prioridade.faturamento");

		this.paramDtValRecalcPreco = (cfCached != null) ? cfCached.paramDtValRecalcPreco : (Boolean)MGECoreParameter.getParameter("com.considera.validade.recalc.preco");

		this.paramArredondaPercDesc = (cfCached != null) ? cfCached.paramArredondaPercDesc : (Boolean)MGECoreParameter.getParameter("com.arredonda.vlr.desc.uni.item");

		this.paramPreservaQtdVol = (cfCached != null) ? cfCached.paramPreservaQtdVol : (Boolean)MGECoreParameter.getParameter("com.preserva.quantidade.volume.pedido");

		this.paramSomaPesoMetroCubico = (cfCached != null) ? cfCached.paramSomaPesoMetroCubico : (Boolean)MGECoreParameter.getParameter("com.fat.somar.peso.metro.pedido");

		// This is converted to double, so the exact decimal value of the BigDecimal may be rounded
		// to the nearest double. The same applies to the intercompany percentage.
		this.paramVlrCalcIRRF = (cfCached != null) ? cfCached.paramVlrCalcIRRF : ((BigDecimal)MGECoreParameter.getParameter("com.valor.minimo.retencao.irf")).doubleValue();

		this.paramContratoSoftware = (cfCached != null) ? cfCached.paramContratoSoftware : (Boolean)MGECoreParameter.getParameter("com.contrato.para.software");

		this.paramCodTipoTituloCompCpa = (cfCached != null) ? cfCached.paramCodTipoTituloCompCpa : ((BigDecimal)MGECoreParameter.getParameter("com.tipo.titulo.comp.debito")).intValue();

		this.paramCodTipoTituloCompVda = (cfCached != null) ? cfCached.paramCodTipoTituloCompVda : ((BigDecimal)MGECoreParameter.getParameter("com.tipo.titulo.comp.credito")).intValue();

		this.paramNatDevolucao = (cfCached != null) ? cfCached.paramNatDevolucao : ((BigDecimal)MGECoreParameter.getParameter("com.natureza.padrao.devvendas")).intValue();

		this.paramTaxaNaNota = (cfCached != null) ? cfCached.paramTaxaNaNota : (Boolean)MGECoreParameter.getParameter("com.taxa.boleta.total.nota");

		this.paramTaxaBolTpv = (cfCached != null) ? cfCached.paramTaxaBolTpv : (Boolean)MGECoreParameter.getParameter("com.taxa.boleta.somente.tpneg.confirmacao");

		this.paramCopiaRatCen = (cfCached != null) ? cfCached.paramCopiaRatCen : (Boolean)MGECoreParameter.getParameter("com.copia.rateio.faturamento.devolucao");

		this.paramBloqMatriz = (cfCached != null) ? cfCached.paramBloqMatriz : (Boolean)MGECoreParameter.getParameter("com.bloqueia.venda.prazo.parc.matriz");

		this.paramAprovarCupomFat = (cfCached != null) ? cfCached.paramAprovarCupomFat : (Boolean)MGECoreParameter.getParameter("com.aprovar.cupom.faturamento");

		this.paramImpCupomConf = (cfCached != null) ? cfCached.paramImpCupomConf : (Boolean)MGECoreParameter.getParameter("com.imprimir.cupom.conf");

		this.paramZeraQtdConf = (cfCached != null) ? cfCached.paramZeraQtdConf : (Boolean)MGECoreParameter.getParameter("com.zerar.corte.faturamento");

		this.paramDevQTipVenda = (cfCached != null) ? cfCached.paramDevQTipVenda : (Boolean)MGECoreParameter.getParameter("com.tipo.negociacao.devolucao");

		this.paramCACAgrupaTipNegoc = (cfCached != null) ? cfCached.paramCACAgrupaTipNegoc : (Boolean)MGECoreParameter.getParameter("com.agrupa.tipo.negociacao.venda");

		this.paramCAFAgrupaTipNegoc = (cfCached != null) ? cfCached.paramCAFAgrupaTipNegoc : (Boolean)MGECoreParameter.getParameter("com.agrupa.tipo.negociacao.compra");

		this.paramUtilizaLocal = (cfCached != null) ? cfCached.paramUtilizaLocal : (Boolean)MGECoreParameter.getParameter("com.utiliza.local");

		this.paramCodVolProibido = (cfCached != null) ? cfCached.paramCodVolProibido : (String)MGECoreParameter.getParameter("com.codvol.proibido.pedidos.notas");

		this.paramPercAjusteVendaIntercompany = (cfCached != null) ? cfCached.paramPercAjusteVendaIntercompany : ((BigDecimal)MGECoreParameter.getParameter("com.perc.venda.intercompany")).doubleValue();

		this.paramQuebraTecAnual = (cfCached != null) ? cfCached.paramQuebraTecAnual : (Boolean)MGECoreParameter.getParameter("com.utiliza.quebra.tecnica.anual");

		// A 0 read here is replaced by 9 further down.
		this.paramDecVlrVolAlt = (cfCached != null) ? cfCached.paramDecVlrVolAlt : ((BigDecimal)MGECoreParameter.getParameter("com.decimais.calc.volume.alternativo")).intValue();

		this.paramFatEstPendDir = (cfCached != null) ? cfCached.paramFatEstPendDir : (Boolean)MGECoreParameter.getParameter("com.faturar.estoque.pendente.direto");

		this.paramFatEstPendConf = (cfCached != null) ? cfCached.paramFatEstPendConf : (Boolean)MGECoreParameter.getParameter("com.confirma.fat.est.deixando.pendente");

		this.paramExigeConfVda = (cfCached != null) ? cfCached.paramExigeConfVda : (Boolean)MGECoreParameter.getParameter("com.exige.conferencia.entrada");

		this.paramExigeConfCpa = (cfCached != null) ? cfCached.paramExigeConfCpa : (Boolean)MGECoreParameter.getParameter("com.exige.conferencia.compra");

		this.paramExigeConfTra = (cfCached != null) ? cfCached.paramExigeConfTra : (Boolean)MGECoreParameter.getParameter("com.exige.conferencia.transferencia");

		this.paramExigeConfVendaAntesFat = (cfCached != null) ? cfCached.paramExigeConfVendaAntesFat : (Boolean)MGECoreParameter.getParameter("mge.exige.conferencia.pedido.venda.antes.faturamento");

		this.paramUtilizaStatusLote = (cfCached != null) ? cfCached.paramUtilizaStatusLote : (Boolean)MGECoreParameter.getParameter("com.usa.status.lote");

		// No unboxing happens here, so a null parameter value is stored as null.
		this.paramQtdDiasValidadeLaudoPai = (cfCached != null) ? cfCached.paramQtdDiasValidadeLaudoPai : (BigDecimal)MGECoreParameter.getParameter("com.qtd.dias.validade.laudo.pai");

		// Stored as read, and may be null.
		this.paramCodLocalFatFIFO = (cfCached != null) ? cfCached.paramCodLocalFatFIFO : (BigDecimal)MGECoreParameter.getParameter("com.local.faturamento.com.fifo");

		this.paramEstoqueMenosReserva = (cfCached != null) ? cfCached.paramEstoqueMenosReserva : (Boolean)MGECoreParameter.getParameter("com.usar.estoque.menos.reserva.fat.estoque");

		this.paramUsaDescontoEspecialParceiro = (cfCached != null) ? cfCached.paramUsaDescontoEspecialParceiro : MGECoreParameter.getParameterAsBoolean("mge.com.usa.desconto.especial.parceiro");

		this.paramInibeValidacaoMP = (cfCached != null) ? cfCached.paramInibeValidacaoMP : MGECoreParameter.getParameterAsBoolean("inibe.exibicao.materia.prima.vendas");

		this.paramConfKitInd = (cfCached != null) ? cfCached.paramConfKitInd : MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");

		this.paramIgnorarValidacaoEstoqueLoteAutomatico = (cfCached != null) ? cfCached.paramIgnorarValidacaoEstoqueLoteAutomatico : MGECoreParameter.getParameterAsBoolean("mgecom.ignorar.validacao.estoque.quando.lote.automatico");

		this.paramRecalcCodTribTopCalcDigita = (cfCached != null) ? cfCached.paramRecalcCodTribTopCalcDigita : MGECoreParameter.getParameterAsBoolean("com.recalcular.codtrib.faturar.calcula.digita");

		this.paramDevolverCompraCompleta = (cfCached != null) ? cfCached.paramDevolverCompraCompleta : MGECoreParameter.getParameterAsBoolean("com.devolver.compra.completa.valida.mas.aceita");

		this.paramCalcularImpostosViaProcedure = (cfCached != null) ? cfCached.paramCalcularImpostosViaProcedure : MGECoreParameter.getParameterAsBoolean("mge.calcular.impostos.via.procedure");

		this.paramHabilitaTipAltDtVenc = (cfCached != null) ? cfCached.paramHabilitaTipAltDtVenc : MGECoreParameter.getParameterAsBoolean("com.habilita.tipo.alteracao.data.vencimento");

		this.paramFaturamentoPorContato = (cfCached != null) ? cfCached.paramFaturamentoPorContato : MGECoreParameter.getParameterAsBoolean("mgecom.quebra.por.contato.no.faturamento.agrupado");

		this.paramFaturamentoPorEnderecoEntrega = (cfCached != null) ? cfCached.paramFaturamentoPorEnderecoEntrega : MGECoreParameter.getParameterAsBoolean("mgecom.quebra.por.endereco.entrega.no.faturamento.agrupado");

		this.paramCortarItensNaoSeleconados = (cfCached != null) ? cfCached.paramCortarItensNaoSeleconados : MGECoreParameter.getParameterAsBoolean("mgecom.faturamento.cortar.itens.nao.selecionados");

		// This is read with a Boolean cast and unboxed, unlike the neighbouring
		// getParameterAsBoolean reads, so the parameter must be non-null.
		this.paramFaturamentoCnae = (cfCached != null) ? cfCached.paramFaturamentoCnae : (Boolean)MGECoreParameter.getParameter("mge.serv.utiliza.cnae.faturamento.servico");

		this.paramPermiteDevolProdSemEstoque = (cfCached != null) ? cfCached.paramPermiteDevolProdSemEstoque : MGECoreParameter.getParameterAsBoolean("mgecom.permite.devolucao.compra.valida.e.aceita.sem.estoque");

		if (cfCached != null) {
			this.paramTipMovCalculaTaxaBoleto = cfCached.paramTipMovCalculaTaxaBoleto;
		} else {
			// An empty string counts as unset, and both fall back to "V".
			this.paramTipMovCalculaTaxaBoleto = StringUtils.getEmptyAsNull(MGECoreParameter.getParameterAsString("mge.calc.taxa.boleto.tipo.mov"));
			if (this.paramTipMovCalculaTaxaBoleto == null) {
				this.paramTipMovCalculaTaxaBoleto = "V";
			}
		}

		// This runs on both paths, so values copied from a cached instance are checked again.
		// Splitting grouped billing by contact and by delivery address cannot both be on. The
		// error is registered as CORE_E04673 and propagates, leaving the fields assigned so far
		// already set.
		if (this.paramFaturamentoPorContato && this.paramFaturamentoPorEnderecoEntrega) {
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04673", new Exception("Os parâmetros QBRCONTFATAGP e QBRENDENTFATAGP são incompatíveis. Para continuar o faturamento deslisgue pelo " + "menos um deles."));
		}

		// The wildcard local is read only when paramUtilizaLocal, assigned earlier, is true.
		// Otherwise the field keeps its current value, which is null on a new instance.
		if (cfCached != null) {
			this.paramCodLocalCuringa = cfCached.paramCodLocalCuringa;
		} else if (this.paramUtilizaLocal) {
			this.paramCodLocalCuringa = (BigDecimal)MGECoreParameter.getParameter("com.produto.local.curinga.para.lancamento.pedido");
		}

		// A configured value of 0 decimals is replaced by 9. The cached branch copies the value
		// the cached instance holds again, overriding nothing new.
		if (cfCached != null) {
			this.paramDecVlrVolAlt = cfCached.paramDecVlrVolAlt;
		} else if (this.paramDecVlrVolAlt == 0) {
			this.paramDecVlrVolAlt = 9;
		}

		// ORDITENS is looked up in ParametroSistema under the key (name, 0). A missing row means
		// item order 0. This path and the lookups below need dwfEntityFacade to be set before the
		// call.
		if (cfCached != null) {
			this.paramOrdemItens = cfCached.paramOrdemItens;
		} else {
			try {
				// A missing row lands in the catch. Any other exception from the lookup propagates
				// out of this method.
				DynamicVO parVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[]{"ORDITENS", BigDecimal.ZERO});
				this.paramOrdemItens = parVO.asInt("INTEIRO");
			} catch (FinderException ex) {
				this.paramOrdemItens = 0;
			}
		}

		// A missing AGRUPACONTROLE row defaults to true, unlike the other row lookups here, which
		// default to 0 or off.
		if (cfCached != null) {
			this.paramAgruparControle = cfCached.paramAgruparControle;
		} else {
			try {
				DynamicVO parVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[]{"AGRUPACONTROLE", BigDecimal.ZERO});
				this.paramAgruparControle = parVO.asBoolean("LOGICO");
			} catch (FinderException ex) {
				this.paramAgruparControle = true;
			}
		}
		// Only INTEIRO exactly 1 enables the flag. Any other number, or no row, leaves it false.
		if (cfCached != null) {
			this.paramEditMPSomaApenasKit = cfCached.paramEditMPSomaApenasKit;
		} else {
			try {
				DynamicVO parVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[]{"EDITMPSOMPRECO", BigDecimal.ZERO});
				this.paramEditMPSomaApenasKit = (parVO.asInt("INTEIRO") == 1);
			} catch (FinderException ex) {
				this.paramEditMPSomaApenasKit = false;
			}
		}

		// The copy goes into a new list, so changes to this instance's TOP list never alter the
		// cached instance's list. The cached list must be non-null or addAll throws.
		if (cfCached != null) {
			this.paramTopsPedidoParcMatriz = new ArrayList<BigDecimal>();
			this.paramTopsPedidoParcMatriz.addAll(cfCached.paramTopsPedidoParcMatriz);
		} else {
			// A missing SERVFATPARCMAT row leaves an empty, non-null list.
			try {
				DynamicVO parVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[]{"SERVFATPARCMAT", BigDecimal.ZERO});
				int topPedidoParcMatriz = parVO.asInt("INTEIRO");
				String topsPedidoParcMatriz = StringUtils.getEmptyAsNull(parVO.asString("TEXTO"));

				// Merges the single TOP in INTEIRO with the list in TEXTO, with INTEIRO first.
				// Example: INTEIRO 1100 and TEXTO "1101,1102" give "1100,1101,1102". INTEIRO 1100
				// with an empty TEXTO gives "1100". INTEIRO 0 passes TEXTO through unchanged, and
				// with both unset, null is handed to the list builder.
				if (topPedidoParcMatriz != 0 && topsPedidoParcMatriz != null) {
					topsPedidoParcMatriz = topPedidoParcMatriz + "," + topsPedidoParcMatriz;
				} else if (topPedidoParcMatriz != 0) {
					topsPedidoParcMatriz = String.valueOf(topPedidoParcMatriz);
				}

				this.paramTopsPedidoParcMatriz = ListBuilder.buildNumericListFromParameter(topsPedidoParcMatriz);
			} catch (FinderException ex) {
				this.paramTopsPedidoParcMatriz = new ArrayList<BigDecimal>();
			}
		}

		this.paramDecimaisCusto = (cfCached != null) ? cfCached.paramDecimaisCusto : ((BigDecimal)MGECoreParameter.getParameter("com.decimais.custo")).intValue();

		this.paramSeparacaoPorAreaConferencia = (cfCached != null) ? cfCached.paramSeparacaoPorAreaConferencia : (Boolean)MGECoreParameter.getParameter("wms.separacao.area.conferencia");

		this.paramUtilSmartCard = (cfCached != null) ? cfCached.paramUtilSmartCard : MGECoreParameter.getParameterAsBoolean("mge.core.usar.smartcard.com.serie");

		this.paramAtualFinalidadeOperacao = (cfCached != null) ? cfCached.paramAtualFinalidadeOperacao : MGECoreParameter.getParameterAsBoolean("com.atualiza.finalidade.faturamento");

		// Unlike every other field, this one is always read from the parameter, even when a cached
		// instance is given.
		this.paramStIpiEmbutidoComoDescontoItem = MGECoreParameter.getParameterAsBoolean("st.ipi.embutido.desconto.item");

		this.paramTransfDescDest = (cfCached != null) ? cfCached.paramTransfDescDest : MGECoreParameter.getParameterAsBoolean("mgecom.transferir.desconto.para.destaque");

		this.paramForcaGerFinApenasNotaGNRE = (cfCached != null) ? cfCached.paramForcaGerFinApenasNotaGNRE : MGECoreParameter.getParameterAsBoolean("mgecom.forca.gerar.fin.apenas.nota.gnre");

	}

    /**
     * Verifica se um determinado item deve ser incluído na nota desta iteração
     *
     * @param queSomaITE contendo informações do item
     * @return true se deve incluir, false do contrário
     */
    private Pair<Boolean, String> podeIncluir(ResultSet queSomaITE, int totalServicosNota, int totalItensNota) throws Exception {
        String nomeContagem = "";
        boolean result = true;
        // Componente totalmente descontado com indenização: é incluído sem entrar na contagem
        if (paramDescIndenizacao && ("D".equals(queSomaITE.getString("USOPROD"))) && queSomaITE.getDouble("VLRTOT") == queSomaITE.getDouble("VLRDESC") && queSomaITE.getDouble("VLRDESC") != 0) {
            return new Pair<>(result, nomeContagem);
        }

        // With a brinde TOP set (paramTopBrinde not 0), a component (USOPROD "D") skips the limit
        // checks below and is included while temItensAProcessar is still false. Once a limit has
        // overflowed, components are counted like any other item.
        if (paramTopBrinde == 0 || (!"D".equals(queSomaITE.getString("USOPROD")) || temItensAProcessar)) {

            // Em faturamento de remessa, descarta itens que não podem mais ser faturados
            if ((totalItensNota > 0 || totalServicosNota > 0) && !cfg.isAtualizarQtdAtendida() && cfg.isFaturamentoRemessa()) {
                String keySequenciaFaturada = getKeySequenciaFaturada(queSomaITE);
                if (resumoOrigemRemessa.containsKey(keySequenciaFaturada) && !resumoOrigemRemessa.get(keySequenciaFaturada).podeTentarFaturar()) {
                    return new Pair<>(false, "");
                }
            }
            // -->> Processo de contagem dos itens e Serviços que serão faturados na nota
            if ("S".equals(queSomaITE.getString("USOPROD"))) { // Serviço
                if (totalServicosNota > 0) {
                    nomeContagem = String.valueOf(queSomaITE.getLong("CODPROD"));
                    if (!servicosContagem.contains(nomeContagem)) {
                        servicosContagem.add(nomeContagem);
                    }
                    // Limits are on distinct keys. With a limit of 2, the third distinct service
                    // makes the size 3, so the item is rejected and temItensAProcessar flags that
                    // another note is needed.
                    if (totalServicosNota < servicosContagem.size()) {
                        temItensAProcessar = true;
                        result = false;
                    }
                }
            } else { // Item Normal
                if (totalItensNota > 0) {
                    // When grouping by control, lines with the same CODPROD and VLRUNIT share one
                    // key and take one slot. Otherwise every origin line (NUNOTA plus SEQUENCIA)
                    // takes its own slot.
                    if (paramAgruparControle && !cfg.isFaturarDestinatario()) {
                        nomeContagem = StringUtils.stringZero(queSomaITE.getBigDecimal("CODPROD"), 9) + queSomaITE.getDouble("VLRUNIT");
                    } else {
                        nomeContagem = StringUtils.stringZero(queSomaITE.getBigDecimal("NUNOTA"), 9) + StringUtils.stringZero(queSomaITE.getBigDecimal("SEQUENCIA"), 9);
                    }
                    // verifica de acordo com o TIPIMPKIT se adiciona o item na contagem
                    int tipoImpKit = ComercialUtils.getTipoImpressaoItensNota(topFaturaVO.asString("TIPOIMPKIT"), cfg.getSerie());
                    boolean ehComponente = "D".equals(queSomaITE.getString("USOPROD"));
                    if (!produtosContagem.contains(nomeContagem)) {
                        // TIPOIMPKIT decides what counts toward the item limit. 0 counts only
                        // non-components, 2 counts everything, and 1 counts components and lines
                        // that are not kit headers. Other values count nothing. ehKit runs its
                        // query only in the last case and only for keys not yet counted.
                        if ((tipoImpKit == 0 && !ehComponente) || tipoImpKit == 2 || (tipoImpKit == 1 && (ehComponente || !ehKit(queSomaITE)))) {
                            produtosContagem.add(nomeContagem);
                        }
                    }
                    // The size check runs even when this item's key was not added, so once a limit
                    // has been exceeded, every later item is rejected, including ones whose key is
                    // already counted.
                    if (totalItensNota < produtosContagem.size()) {
                        temItensAProcessar = true;
                        result = false;
                    }
                }
            }
        }

        // nomeContagem stays empty when no limit applied to this item.
        return new Pair<>(result, nomeContagem);
    }

    private boolean ehKit(ResultSet queSomaITE) throws SQLException, Exception {

        return ehKit(queSomaITE.getBigDecimal("CODPROD"), queSomaITE.getBigDecimal("NUNOTA"), queSomaITE.getBigDecimal("SEQUENCIA"));
    }

    private boolean ehKit(BigDecimal codProd, BigDecimal nuNota, BigDecimal sequencia) throws SQLException, Exception {

        // True when the note line is referenced as origin (NUNOTAORIG = NUNOTA, SEQUENCIAORIG =
        // SEQUENCIA) by TGFVAR rows of the same note, which is how a kit header is recognised
        // here.
        NativeSql queryVar = new NativeSql(jdbcWrapper);
        queryVar.appendSql(" SELECT COUNT( 1 ) ");
        queryVar.appendSql(" FROM   TGFITE ");
        queryVar.appendSql(" WHERE  TGFITE.NUNOTA = :NUNOTA AND ");
        queryVar.appendSql("        TGFITE.CODPROD = :CODPROD AND ");
        queryVar.appendSql("        TGFITE.SEQUENCIA = :SEQUENCIA AND ");
        queryVar.appendSql("        EXISTS ");
        queryVar.appendSql("        ( SELECT VAR.SEQUENCIAORIG ");
        queryVar.appendSql("          FROM   TGFVAR VAR ");
        queryVar.appendSql("          WHERE  VAR.NUNOTA = :NUNOTA AND ");
        queryVar.appendSql("                 VAR.NUNOTAORIG = :NUNOTA AND ");
        queryVar.appendSql("                 VAR.SEQUENCIAORIG = :SEQUENCIA ) ");

        queryVar.setReuseStatements(true);
        queryVar.setNamedParameter("CODPROD", codProd);
        queryVar.setNamedParameter("NUNOTA", nuNota);
        queryVar.setNamedParameter("SEQUENCIA", sequencia);

        ResultSet rset = null;
        boolean ehKit = false;

        try {
            rset = queryVar.executeQuery();
            if (rset.next()) {
                ehKit = rset.getInt(1) > 0;
            }
        } finally {
            // Result set and statement are released even when the query fails.
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(queryVar);
        }

        return ehKit;
    }

    /**
     * Processa o cabeçalho em casos de "FaturaDestinatario".
     *
     * @param cabVO VO do cabeçalho.
     * @throws Exception Erro de processamento.
     */
    private void processaCabFaturaDestinatario(DynamicVO cabVO) throws Exception {
        cabVO.setProperty("NUMNOTA", cabOrigemVO.getProperty("NUMNOTA"));
        cabVO.setProperty("DTENTSAI", cfg.getDtEntSai());
        cabVO.setProperty("DTNEG", cfg.getDtEntSai());
        cabVO.setProperty("DTFATUR", cabVO.asTimestamp("DTMOV"));

        // CODPARCDEST replaces the partner only when it is non-zero and differs from CODPARC. It
        // is then zeroed on the new header.
        if (cabOrigemVO.asInt("CODPARC") != cabOrigemVO.asInt("CODPARCDEST") && cabOrigemVO.asInt("CODPARCDEST") != 0) {
            cabVO.setProperty("CODPARC", cabOrigemVO.getProperty("CODPARCDEST"));
            cabVO.setProperty("CODPARCDEST", BigDecimal.ZERO);
        }

        // Seta as informações referentes a venda 
        BigDecimal codTpv = BigDecimal.ZERO;

        try {
            DynamicVO complementoParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[]{cabVO.getProperty("CODPARC")});
            // Define o TPV da nota
            if ("P-D-V".indexOf(cabVO.asString("TIPMOV")) > -1) {
                if (complementoParcVO.asInt("SUGTIPNEGSAID") != 0) {
                    codTpv = complementoParcVO.asBigDecimalOrZero("SUGTIPNEGSAID");
                }
            } else if ("O-C-E".indexOf(cabVO.asString("TIPMOV")) > -1) {
                if (complementoParcVO.asInt("SUGTIPNEGENTR") != 0) {
                    codTpv = complementoParcVO.asBigDecimalOrZero("SUGTIPNEGENTR");
                }
            }
        } catch (FinderException ex) {
            // não possui dados no complemento do parceiro
        }

        // Se as informações do TPV são distintas das atuais, pega as novas informações.
        if (cabVO.asInt("CODTIPVENDA") != codTpv.intValue()) {
            cabVO.setProperty("CODTIPVENDA", codTpv);
            cabVO.setProperty("DHTIPVENDA", getDataTpv(codTpv));
        }

        // Seta as informacoes referentes a natureza
        if (naturezaPPGPorCodTipVenda.containsKey(codTpv)) {
            cabVO.setProperty("CODNAT", naturezaPPGPorCodTipVenda.get(codTpv));
        } else {
            // Recupera a parcela de pagamento que contém uma natureza no TPV informado
            FinderWrapper ppgsFinder = new FinderWrapper("ParcelaPagamento",
                    "this.CODTIPVENDA = ? AND this.CODNATPAD <> 0",
                    new Object[]{codTpv}
            );
            // This ordering decides which parcel's CODNATPAD is used: the shortest PRAZO comes
            // first.
            ppgsFinder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
            Collection<?> ppgs = dwfEntityFacade.findByDynamicFinderAsVO(ppgsFinder);
            BigDecimal codNatPad = null;
            // Se localizou alguma parcela de pagamento, pega a primeira da lista para ajustar a natureza no cabeçalho
            if (!ppgs.isEmpty()) {
                DynamicVO ppgVO = (DynamicVO) ppgs.iterator().next();
                codNatPad = ppgVO.asBigDecimal("CODNATPAD");
                cabVO.setProperty("CODNAT", codNatPad);
            }
            naturezaPPGPorCodTipVenda.put(codTpv, codNatPad);
        }

        cabVO.setProperty("CODVEND", cfg.vendedor);

        // Zera valores para nota ser recalculada
        cabVO.setProperty("VLRDESCTOT", BigDecimal.ZERO);
        cabVO.setProperty("VLRJURO", BigDecimal.ZERO);
        cabVO.setProperty("VLRFRETE", BigDecimal.ZERO);
        cabVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
        cabVO.setProperty("VLRDESTAQUE", BigDecimal.ZERO);
        cabVO.setProperty("VLRSEG", BigDecimal.ZERO);
        cabVO.setProperty("VLRICMSSEG", BigDecimal.ZERO);
        cabVO.setProperty("VLREMB", BigDecimal.ZERO);
        cabVO.setProperty("VLRICMSEMB", BigDecimal.ZERO);
        cabVO.setProperty("IPIEMB", BigDecimal.ZERO);
        cabVO.setProperty("BASEICMSFRETE", BigDecimal.ZERO);
        cabVO.setProperty("ICMSFRETE", BigDecimal.ZERO);
    }

    /**
     * Substitui o parceiro do cabeçalho pelo parceiro de destino, quando informado.
     *
     * @param cabVO VO do cabeçalho.
     * @throws Exception Erro de processamento.
     */
    private void processaCabFaturaParcMatriz(DynamicVO cabVO) throws Exception {
        // A null or zero destination keeps the partner copied from the origin.
        if (BigDecimalUtil.getValueOrZero(cfg.getCodParcDestino()).intValue() != 0) {
            cabVO.setProperty("CODPARC", cfg.getCodParcDestino());
        }
    }

    /**
     * Processa o cabeçalho em casos de "Transbordo".
     *
     * @param cabVO VO do cabeçalho.
     * @throws Exception Erro de processamento.
     */
    private void processaCabFaturaTransbordo(DynamicVO cabVO) throws Exception {
        // Tipo de negociação
        BigDecimal codTipVenda = null;

        // Recupera as informações do parceiro de destino
        DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{cfg.getCodParcDestino()});

        // Preenchendo as informações de acordo com o tipo de nota (Inter ou Intra)
        if (cfg.isInterCompany()) {
            // Inter-company notes keep the origin's sale type and carry the transfer number.
            // Intra-company notes require the destination partner and its outgoing sale-type
            // suggestion, and fail with CORE_E04674 or CORE_E04675 otherwise.
            codTipVenda = cabOrigemVO.asBigDecimal("CODTIPVENDA");
            cabVO.setProperty("NUTRANSF", cfg.getNuTransf());
        } else {
            cabVO.setProperty("ORDEMCARGA", cfg.getOrdemCarga());
            if (cfg.getCodParcDestino() == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR,
                        "CORE_E04674",
                        new Exception("Parceiro de destino da rota não informado.")
                );
            }
            DynamicVO cplParcVO = null;
            try {
                cplParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[]{cfg.getCodParcDestino()});
            } catch (FinderException ex) {
                // não há o complemento do parceiro
            }
            if (cplParcVO == null || cplParcVO.getProperty("SUGTIPNEGSAID") == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR,
                        "CORE_E04675",
                        new Exception("Tipo de negociação não informado no parceiro para destino da rota.")
                );
            }
            codTipVenda = cplParcVO.asBigDecimal("SUGTIPNEGSAID");
        }

        cabVO.setProperty("CODPARC", cfg.getCodParcDestino());
        cabVO.setProperty("CODEMP", cfg.getCodEmpOrdemCarga());
        cabVO.setProperty("CODEMPNEGOC", cfg.getCodEmpOrdemCarga());
        cabVO.setProperty("SEQCARGA", cfg.getSeqCarga());
        cabVO.setProperty("CODPARCTRANSP", cfg.getCodParcTransportadora());
        cabVO.setProperty("CODVEND", parcVO.getProperty("CODVEND"));
        cabVO.setProperty("CODTIPVENDA", codTipVenda);
        cabVO.setProperty("DHTIPVENDA", getDataTpv(codTipVenda));
        cabVO.setProperty("CODVEICULO", cfg.getCodVeiculo());

        // Recupera o centro de custo padrão do vendedor
        if (cenCusVendPorCodParc.containsKey(cfg.codParcDestino)) {
            cabVO.setProperty("CODCENCUS", cenCusVendPorCodParc.get(cfg.codParcDestino));
        } else {
            Collection<?> vendedores = dwfEntityFacade.findByDynamicFinderAsVO(
                    new FinderWrapper("Vendedor", "this.CODVEND <> 0" + " and this.CODPARC = ?" + " and this.ATIVO = 'S'", new Object[]{cfg.codParcDestino}));
            BigDecimal codCenCusPad = null;
            if (!vendedores.isEmpty()) {
                DynamicVO vendVO = (DynamicVO) vendedores.iterator().next();
                codCenCusPad = vendVO.asBigDecimal("CODCENCUSPAD");
                cabVO.setProperty("CODCENCUS", codCenCusPad);
            }
            cenCusVendPorCodParc.put(cfg.codParcDestino, codCenCusPad);
        }
    }

    /**
     * Copia as previsões de entrega do pedido de origem para a nota gerada.
     *
     * @param cabVO VO com dados para cabeçalho.
     * @throws Exception Erro de processamento.
     */
    private void incluiPrevisaoEntrega(DynamicVO cabVO) throws Exception {

        Collection<DynamicVO> previsaoEntregaVOs = dwfEntityFacade.findByDynamicFinderAsVO(
                new FinderWrapper("PrevisaoEntrega", "this.NUNOTA = ?",
                        new Object[]{cabOrigemVO.asBigDecimal("NUNOTA")}
                )
        );

        // One VO instance is reused for every forecast. Each iteration sets all copied fields
        // before createEntity.
        DynamicVO previsaoVONova = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("PrevisaoEntrega");
        NativeSql query = new NativeSql(jdbcWrapper);
        query.appendSql(
                " SELECT " +
                        "    SEQUENCIA " +
                        " FROM " +
                        "    TGFVAR " +
                        " WHERE " +
                        "    NUNOTA = :NOTA " +
                        "    AND NUNOTAORIG = :PEDIDO " +
                        "    AND SEQUENCIAORIG = :SEQUENCIAPEDIDO "
        );

        // NOTA is the same for all forecasts. Only PEDIDO and SEQUENCIAPEDIDO change per
        // iteration.
        query.setNamedParameter("NOTA", cabVO.asBigDecimal("NUNOTA"));
        query.setReuseStatements(true);
        ResultSet rs;

        for (DynamicVO previsaoEntregaVO : previsaoEntregaVOs) {
            query.setNamedParameter("PEDIDO", previsaoEntregaVO.asBigDecimal("NUNOTA"));
            query.setNamedParameter("SEQUENCIAPEDIDO", previsaoEntregaVO.asBigDecimal("SEQUENCIA"));
            rs = query.executeQuery();
            // Maps the order line to the line of the new note through TGFVAR. Only the first match
            // is used.
            if (rs.next()) {
                previsaoVONova.setProperty("SEQUENCIA", rs.getBigDecimal("SEQUENCIA"));
            } else {
                // A forecast without a link aborts the copy. Forecasts created in earlier
                // iterations are not removed here.
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
                        "CORE_E04676",
                        new IllegalStateException("Erro interno: Não é possível copiar a previsão de entrega (TGFDTP). A ligação (TGFVAR) entre Pedido e Nota de entrega futura não foi localizada.")
                );
            }
            rs.close();
            previsaoVONova.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            previsaoVONova.setProperty("SEQPREV", previsaoEntregaVO.asBigDecimal("SEQPREV"));
            previsaoVONova.setProperty("DTPREV", previsaoEntregaVO.asTimestamp("DTPREV"));
            previsaoVONova.setProperty("QTD", previsaoEntregaVO.asBigDecimal("QTD"));
            previsaoVONova.setProperty("QTDENTREGUE", previsaoEntregaVO.asBigDecimal("QTDENTREGUE"));
            dwfEntityFacade.createEntity("PrevisaoEntrega", (EntityVO) previsaoVONova);
        }

        NativeSql.releaseResources(query);
    }

	/**
	 * Bills the selected notes, creating one destination header per pass while the item query
	 * still returns rows. It returns the key of the last note generated, or zero when the last
	 * pass included nothing. The later cupom, pending-flag and ST steps act only on that returned
	 * note.
	 */
	private BigDecimal processaFaturamento(Collection<BigDecimal> notasSelecao, String usoProd) throws Exception {
		
		BigDecimal result = BigDecimal.ZERO;

		// Cleared so summaries from an earlier call on this instance do not leak into this run.
		resumoOrigemRemessa.clear();
		validaDAV(cabOrigemVO.asBigDecimal("NUNOTA"));

		NativeSql queSomaIte = abreIte(notasSelecao, usoProd);
		NativeSql queSomaItensGrupo = abreIteAgrupada(notasSelecao, usoProd);

		temItensAProcessar = true;
		// Each pass re-runs queSomaIte. The loop ends when it returns no rows, unless the
		// stock-validation-first branch at the bottom restarts it.
		while (temItensAProcessar) {
			temItensAProcessar = true;
			
			ResultSet rset = queSomaIte.executeQuery();
			
			if (!rset.next()) {
				temItensAProcessar = false;
				
				// An empty item query is an error only when no gift, tobacco, consignment or
				// separation TOP applies, the config says to bill items marked as purchase
				// requests, and the second validation phase is not active.
				if (!temItensAProcessar && paramTopBrinde == 0 && paramTopFaturaTabaco == 0 && getTopConsignacao() == 0 && getTopSeparacaoAsInt(cabOrigemVO.asDymamicVO("TipoOperacao"), cabOrigemVO) == 0 && cfg.isFaturarMarcadoSolCompra() && !cfg.isValidarAntesSegundaFase()) {
					
					int qtdItensNota = this.produtosContagem != null ? this.produtosContagem.size() : 0;

					// The item limit takes precedence over the generic error, but only for sales
					// TOPs with a positive limit. For example, a limit of 50 with 60 counted
					// products raises CORE_E04677.
					if (this.maxItensNotaVenda > 0 && qtdItensNota > 0 && this.maxItensNotaVenda < qtdItensNota && ComercialUtils.ehVenda(this.topFaturaVO.asString("TIPMOV"))) {
						StringBuilder sb = new StringBuilder();						
						sb.append("Número máximo de itens permitidos pela TOP ").append(this.topFaturaVO.asBigDecimal("CODTIPOPER")).append(" atingido.");
						sb.append("\nQuantidade máxima de itens na nota: ").append(this.maxItensNotaVenda);  
						sb.append("\nQuantidade de itens na nota: ").append(qtdItensNota);

						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04677", new Exception(sb.toString()));
					}
					throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E04678", new EstoqueBusinessException(
							"Não existem produtos/quantidades disponíveis para essa operação.", "WEST000036"));
				}

			}
			else {
				DynamicVO cabVO = null;
				PersistentLocalEntity cabEntity = null; 
				
				// Transfer and purchase TOPs carry their movement type into the configuration
				// before the header is created.
				if ("T".equals(topFaturaVO.asString("TIPMOV")))
					cfg.setTipMovDest("T");

				if ("C".equals(topFaturaVO.asString("TIPMOV")))
					cfg.setTipMovDest("C");

				cabEntity = incluiCab();
				cabVO = (DynamicVO) cabEntity.getValueObject();
				
				// Checking stock first applies only to sales headers. For any other type it is
				// turned off for the rest of the run.
				if (cfg.isValidarEstoqueAntes() && !"V".equals(cabVO.asString("TIPMOV")))
					cfg.setValidarEstoqueAntes(false);
				
				if (cfg.isValidarAntesSegundaFase()) {
					ajustarSegundaFase(cabVO);
				}
				
				if (cfg.isUmaNotaPorPedido() && cfg.isUmaNota()) {
					BigDecimal nuNotaOrig = cabOrigemVO.asBigDecimal("NUNOTA");
					BigDecimal nuNotaDest = cabVO.asBigDecimal("NUNOTA");
					
					// Matches the one-letter movement types P, O or J.
					if ("P-O-J".indexOf(cfg.getTipMov()) > -1) { 
						duplicarColetaEntrega(nuNotaOrig, nuNotaDest);
						if(ComercialUtils.ehCTE(cabVO)) {
							/*
							 * The CTe relationship tables of each selected note
							 * are replicated into the generated note.
							*/
							for (BigDecimal nuNotaOrigSelecao : notasSelecao) {
								duplicaRelacionamentoCab("SeguroTransporte", nuNotaOrigSelecao, nuNotaDest);
								duplicaRelacionamentoCab("MotoristaCTe", nuNotaOrigSelecao, nuNotaDest);
								duplicaRelacionamentoCab("UnidadeMedida", nuNotaOrigSelecao, nuNotaDest);
								duplicaRelacionamentoCab("DocumentoAnterior", nuNotaOrigSelecao, nuNotaDest);
								duplicaRelacionamentoCab("NotaConhecimentoTransporte", nuNotaOrigSelecao, nuNotaDest);
								duplicaRelacionamentoCab("ValePedagio", nuNotaOrigSelecao, nuNotaDest);
								duplicaRelacionamentoCab("LacreCTe", nuNotaOrigSelecao, nuNotaDest);
								
							}
						}
					}
				} else if ("P".indexOf(cfg.getTipMov()) > -1 && ComercialUtils.ehCTE(cabVO)) {
					/*
					 * The CTe relationship tables of each selected note
					 * are replicated into the generated note.
					 */
					BigDecimal nuNotaOrig = cabOrigemVO.asBigDecimal("NUNOTA");
					BigDecimal nuNotaDest = cabVO.asBigDecimal("NUNOTA");

					for (BigDecimal nuNotaOrigSelecao : notasSelecao) {

						duplicaRelacionamentoCab("ColetaEntregaPorNota", nuNotaOrig, nuNotaDest);
						duplicaRelacionamentoCab("SeguroTransporte", nuNotaOrigSelecao, nuNotaDest);
						duplicaRelacionamentoCab("MotoristaCTe", nuNotaOrigSelecao, nuNotaDest);
						duplicaRelacionamentoCab("UnidadeMedida", nuNotaOrigSelecao, nuNotaDest);
						duplicaRelacionamentoCab("DocumentoAnterior", nuNotaOrigSelecao, nuNotaDest);
						duplicaRelacionamentoCab("NotaConhecimentoTransporte", nuNotaOrigSelecao, nuNotaDest);
						duplicaRelacionamentoCab("ValePedagio", nuNotaOrigSelecao, nuNotaDest);
						duplicaRelacionamentoCab("LacreCTe", nuNotaOrigSelecao, nuNotaDest);
					}

				}
				
				// The returned value is used below as the CabecalhoNota key of the generated note.
				// Zero means no item was included in this pass.
				result = inclui(cabVO, rset, queSomaItensGrupo, false, false, notasSelecao);
				
				if (result.intValue() != 0) {
					ImpostosHelpper impostosHelpper = new ImpostosHelpper();
					impostosHelpper.carregarNota(cabVO);
					impostosHelpper.atualizaCFO(cabVO.asBigDecimal("NUNOTA"));
				}

				// If a stock-first pass included nothing, a zero result from the boleto count
				// switches the run to second-phase validation.
				if (cfg.isValidarEstoqueAntes() && BigDecimalUtil.getValueOrZero(result).intValue() == 0) {
					NativeSql queContBoleto = new NativeSql(jdbcWrapper);
					queContBoleto.loadSql(CentralFaturamento.class, "queContBoleto.sql");
					queContBoleto.setNamedParameter("CODTIPVENDA", codTpv);	
					ResultSet queContBoletoRset = queContBoleto.executeQuery();
					
					if (queContBoletoRset.getInt(1) == 0)
						cfg.setValidarAntesSegundaFase(true);
				}
				
				if (BigDecimalUtil.getValueOrZero(result).intValue() != 0) {
					// Re-read by key so the following steps work on the header as stored after the
					// items were included.
					cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {result});
					
					if (cabVO.asBoolean("TipoOperacao.COPIADTPREVORIG"))
						incluiPrevisaoEntrega(cabVO);
					
					boolean ehRateioCopiado = false;
					boolean forcarCopiaLigacoesCab = JapeSession.getPropertyAsBoolean("forcar.copia.de.ligacoes.tgfcab", false);
					
					BigDecimal nuNotaOrig = cabOrigemVO.asBigDecimal("NUNOTA");
					BigDecimal nuNotaDest = result;

					// With one note per order, commissions, liberations and, when configured, the
					// cost-centre split are copied from the origin. When the split is not copied,
					// the note is marked not split and rebuilt below.
					if (cfg.isUmaNotaPorPedido() && cfg.isUmaNota()) {
						duplicarLancComissao(nuNotaOrig, nuNotaDest);
						duplicaLib(nuNotaOrig, nuNotaDest, cabVO.asDymamicVO("TipoOperacao"));
						
						if (paramCopiaRatCen) {
							ComercialUtils.duplicarRateio(nuNotaOrig, nuNotaDest, dwfEntityFacade);
							ehRateioCopiado = true;
						} else {
							cabVO.setProperty("RATEADO", "N");
						}
						
					} else if (forcarCopiaLigacoesCab && cfg.isUmaNota()) {
						if (paramUsaLibLim) {
							duplicaLib(nuNotaOrig, nuNotaDest, cabVO.asDymamicVO("TipoOperacao"));
						}

						duplicarLancComissao(nuNotaOrig, nuNotaDest);
					}

					// Notes are confirmed unless the TOP sets NAOINCCONF to S. Allowing pending
					// notes overrides that setting.
					if (cfg.isConfirmarNota()
							&& (!"S".equals(topFaturaVO.asString("NAOINCCONF")) || cfg
									.isIncluirNotaPendente())) {
						if (paramSTEmbut && "P".equals(cfg.getTipMov())) {
							ImpostosHelpper impostosHelpper = new ImpostosHelpper();
							impostosHelpper.recalculaPrecosSubst(result);
						}
						
						if (!"S".equals(topFaturaVO.asString("BASENUMERACAO")) && podeConfirmar()) {

							// When cut items are not validated, confirmation proceeds despite
							// warnings and also skips the approval-level liberation. The session
							// flag is restored in finally so a failed confirmation does not leave
							// it set for later work in the session.
							boolean confirmarMesmoComAvisos = !paramValidarCortadas;
							
							BarramentoRegra barramento = BarramentoRegra.build(CentralFaturamento.class, "regrasConfirmacaoSilenciosa.xml", AuthenticationInfo.getCurrent());
							
							Boolean oldValue = (Boolean) JapeSession.getProperty("ignorar.liberacao.alcada");
							try {
								if (confirmarMesmoComAvisos)
									JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.TRUE);
								ConfirmacaoNotaHelper.confirmarNota(cabVO.asBigDecimal("NUNOTA"), barramento, confirmarMesmoComAvisos);
							} finally {
								if (confirmarMesmoComAvisos)
									JapeSession.putProperty("ignorar.liberacao.alcada", oldValue);
							}
							
							// Reloaded because confirmation changes the header. The reassigned
							// entity is the one written back below.
							cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { cabVO.asBigDecimal("NUNOTA") });
							cabVO = (DynamicVO) cabEntity.getValueObject();
							
							if (!barramento.getLiberacoesSolicitadas().isEmpty() || !barramento.getMensagens().isEmpty()) {
								mensagens.add("Nro Único: " + cabVO.asBigDecimal("NUNOTA") + ". ");
								mensagens.addAll(barramento.getMensagens());
							}

							boolean ehImpressaoOpcional = (barramento.getAttribute("br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper.Impressao.Opcional") != null) &&
									((Boolean)barramento.getAttribute("br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper.Impressao.Opcional")).booleanValue();
							if (ehImpressaoOpcional) {
								notasImpressaoOpcional.add(cabVO.asBigDecimal("NUNOTA"));
							}
							
							impressoesSolicitadas.addAll(barramento.getImpressoesSolicitadas());
						}
					}
					
					// The split is only recalculated when it was not already copied from the
					// origin.
					if (!ehRateioCopiado) {
						CentralCabecalhoNota ccn = new CentralCabecalhoNota();
						ccn.inicializaNota(cabVO);
						
						if ("S".equals(topFaturaVO.asString("RATAUTPROD")) && possuiRateioNaOrigem(cabVO.asBigDecimal("NUNOTA"))) {
							ccn.criarRateioParaNota(false);
						} else if (!ccn.processaRateio()) {
							ccn.criarRateioParaNota();
						}
					}
					
					cabEntity.setValueObject((EntityVO)cabVO);
					notasFaturadas.add(cabVO.asBigDecimal("NUNOTA"));
				}
			}
			
			// After the stock-first pass drains the query, the loop restarts once with that check
			// off. The boleto count then chooses between the second phase and stopping.
			if (cfg.isValidarEstoqueAntes() && !temItensAProcessar) {
				temItensAProcessar = true;
				cfg.setValidarEstoqueAntes(false);

				NativeSql queContBoleto = new NativeSql(jdbcWrapper);
				queContBoleto.loadSql(CentralFaturamento.class, "queContBoleto.sql");
				queContBoleto.setNamedParameter("CODTIPVENDA", codTpv);	
				ResultSet queContBoletoRset = queContBoleto.executeQuery();
				
				if (queContBoletoRset.getInt(1) == 0) {
					cfg.setValidarAntesSegundaFase(true);
				} else {
					temItensAProcessar = false;
				}
			}
		}
		
		// Applies only to the last note generated.
		if (paramAprovarCupomFat && ("S".equals(topFaturaVO.asString("CUPOMFISCAL")) || ComercialUtils.ehCFSAT(topFaturaVO))) {
			try {
				PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { result });
				DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
				if (!cabVO.asBoolean("APROVADO")) {
					cabVO.setProperty("APROVADO", "S");
					cabEntity.setValueObject((EntityVO)cabVO);
				}
				
				if (paramImpCupomConf && podeConfirmar()) {
					boolean confirmarMesmoComAvisos = !paramValidarCortadas;
					
					BarramentoRegra barramento = BarramentoRegra.build(CentralFaturamento.class, "regrasConfirmacaoSilenciosa.xml", AuthenticationInfo.getCurrent());
					
					ConfirmacaoNotaHelper.confirmarNota(cabVO.asBigDecimal("NUNOTA"), barramento, confirmarMesmoComAvisos);
					
					if (!barramento.getLiberacoesSolicitadas().isEmpty() || !barramento.getMensagens().isEmpty()) {
						mensagens.add("Nro Único: " + cabVO.asBigDecimal("NUNOTA") + ". ");
						mensagens.addAll(barramento.getMensagens());
					}
				}
			} catch (Exception e) {
				//Falhas ao aprovar ou confirmar o cupom são ignoradas.
			}
		}

		// Clears the pending flag on all of the origin's items, not just the billed ones, when the
		// origin TOP asks for it.
		if (!cfg.isDeixarItemPendente() && "S".equals(cabOrigemVO.asString("TipoOperacao.MARCARNAOPENDENTE"))) {
			//Desmarcar pendência dos itens da nota de origem
			Collection<?> itensPendentes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? and this.PENDENTE = 'S'", new Object[] { cabOrigemVO.asBigDecimal("NUNOTA")}) );
			Iterator<?> ite = itensPendentes.iterator();
			while (ite.hasNext()) {
				PersistentLocalEntity iteEntity = (PersistentLocalEntity)ite.next();
				DynamicVO iteVO = (DynamicVO) iteEntity.getValueObject();
				iteVO.setProperty("PENDENTE", "N");
				iteEntity.setValueObject((EntityVO)iteVO);
			}
		}
		
		if (result.intValue() != 0) {
			PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { result });
			DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
			
			boolean retirarSTDasDespesasAcessorias = "A".equals(cabVO.asString("Parceiro.RETSTVENDA"));
			boolean temDespesasAcessorias = 
					cabVO.asDouble("VLRFRETE") > 0 ||
					cabVO.asDouble("VLREMB") > 0 ||
					cabVO.asDouble("VLRSEG") > 0 ||
					cabVO.asDouble("VLRJURO") > 0 ||
					cabVO.asDouble("VLRDESTAQUE") > 0;
			boolean temStOuIpi = 
					cabVO.asDouble("VLRSUBST") > 0 ||
					cabVO.asDouble("VLRIPI") > 0;
					
			// ST is taken out of accessory expenses only when the partner is set to A, some
			// expense is positive and ST or IPI is positive. For example, freight 10 with VLRSUBST
			// 5 qualifies, but freight 10 with no ST and no IPI does not.
			if (retirarSTDasDespesasAcessorias && temDespesasAcessorias && temStOuIpi) {
				desembutirSTdasDespesasAcessorias(cabEntity);
			}
		}
		
		return result;
	}

	private void desembutirSTdasDespesasAcessorias(PersistentLocalEntity cabEntity) throws Exception {
		DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
		ImpostosHelpper impostosHelpper = new ImpostosHelpper();
		impostosHelpper.carregarNota(cabVO);
		impostosHelpper.calcularImpostosProporcional();
		
		boolean desembutirIPI = cabVO.asBoolean("TipoOperacao.IPIEMBUT");
		
		ResultSet rset = null;
		NativeSql queTotaisDespAcessorias = null;
		try {
			queTotaisDespAcessorias = new NativeSql(jdbcWrapper);
			queTotaisDespAcessorias.appendSql("SELECT RESUMO.*");
			queTotaisDespAcessorias.appendSql("		, (ST_FRETE + IPI_FRETE + ST_SEGURO + IPI_SEGURO + ST_DESTAQUE + IPI_DESTAQUE + ST_EMBALAGEM + IPI_EMBALAGEM + ST_JURO + IPI_JURO) AS TOTAL_IMP");
			queTotaisDespAcessorias.appendSql("			FROM (SELECT");
			queTotaisDespAcessorias.appendSql("        			SUM (CASE WHEN CODINC = 3 AND CODIMP = 2 THEN VALOR ELSE 0 END) AS ST_FRETE");
			queTotaisDespAcessorias.appendSql("        			, SUM (CASE WHEN CODINC = 3 AND CODIMP = 3 THEN VALOR ELSE 0 END) AS IPI_FRETE");
			queTotaisDespAcessorias.appendSql("        			, SUM (CASE WHEN CODINC = 4 AND CODIMP = 2 THEN VALOR ELSE 0 END) AS ST_SEGURO");
			queTotaisDespAcessorias.appendSql("        			, SUM (CASE WHEN CODINC = 4 AND CODIMP = 3 THEN VALOR ELSE 0 END) AS IPI_SEGURO");
			queTotaisDespAcessorias.appendSql("        			, SUM (CASE WHEN CODINC = 5 AND CODIMP = 2 THEN VALOR ELSE 0 END) AS ST_DESTAQUE");
			queTotaisDespAcessorias.appendSql("        			, SUM (CASE WHEN CODINC = 5 AND CODIMP = 3 THEN VALOR ELSE 0 END) AS IPI_DESTAQUE");
			queTotaisDespAcessorias.appendSql("        			, SUM (CASE WHEN CODINC = 6 AND CODIMP = 2 THEN VALOR ELSE 0 END) AS ST_EMBALAGEM");
			queTotaisDespAcessorias.appendSql("        			, SUM (CASE WHEN CODINC = 6 AND CODIMP = 3 THEN VALOR ELSE 0 END) AS IPI_EMBALAGEM");
			queTotaisDespAcessorias.appendSql("        			, SUM (CASE WHEN CODINC = 7 AND CODIMP = 2 THEN VALOR ELSE 0 END) AS ST_JURO");
			queTotaisDespAcessorias.appendSql("        			, SUM (CASE WHEN CODINC = 7 AND CODIMP = 3 THEN VALOR ELSE 0 END) AS IPI_JURO");
			queTotaisDespAcessorias.appendSql("						FROM TGFDIN");
			queTotaisDespAcessorias.appendSql("            				WHERE CODINC IN (3, 4, 5, 6, 7)");
			queTotaisDespAcessorias.appendSql("                 			AND CODIMP IN (2, 3)");
			queTotaisDespAcessorias.appendSql("                 			AND NUNOTA = :NUNOTA) RESUMO");
			queTotaisDespAcessorias.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			rset = queTotaisDespAcessorias.executeQuery();
			
			// SUM over no matching rows still returns one row with NULL totals, and getDouble
			// reads NULL as 0, so a note without ST or IPI on accessory expenses skips the
			// adjustment.
			if (rset.next() && rset.getDouble("TOTAL_IMP") > 0) {
				//Ajustar campos de despesas acessórias na nota destino.
				if (cabVO.asDouble("VLRFRETE") > 0) {
					// Each expense is adjusted only when it is positive, which also keeps zero out
					// of the divisor in ajustaVlrDespAcessoriaSTEmbutido.
					cabVO.setProperty("VLRFRETE", ajustaVlrDespAcessoriaSTEmbutido(desembutirIPI, cabVO.asBigDecimalOrZero("VLRFRETE"), rset.getBigDecimal("ST_FRETE"), rset.getBigDecimal("IPI_FRETE")));
				}
				if (cabVO.asDouble("VLRSEG") > 0) {
					cabVO.setProperty("VLRSEG", ajustaVlrDespAcessoriaSTEmbutido(desembutirIPI, cabVO.asBigDecimalOrZero("VLRSEG"), rset.getBigDecimal("ST_SEGURO"), rset.getBigDecimal("IPI_SEGURO")));
				}
				if (cabVO.asDouble("VLRDESTAQUE") > 0) {
					cabVO.setProperty("VLRDESTAQUE", ajustaVlrDespAcessoriaSTEmbutido(desembutirIPI, cabVO.asBigDecimalOrZero("VLRDESTAQUE"), rset.getBigDecimal("ST_DESTAQUE"), rset.getBigDecimal("IPI_DESTAQUE")));
				}
				if (cabVO.asDouble("VLREMB") > 0) {
					cabVO.setProperty("VLREMB", ajustaVlrDespAcessoriaSTEmbutido(desembutirIPI, cabVO.asBigDecimalOrZero("VLREMB"), rset.getBigDecimal("ST_EMBALAGEM"), rset.getBigDecimal("IPI_EMBALAGEM")));
				}
				if (cabVO.asDouble("VLRJURO") > 0) {
					cabVO.setProperty("VLRJURO", ajustaVlrDespAcessoriaSTEmbutido(desembutirIPI, cabVO.asBigDecimalOrZero("VLRJURO"), rset.getBigDecimal("ST_JURO"), rset.getBigDecimal("IPI_JURO")));
				}
				
				// The adjusted expenses go back to the entity before the helper reloads the note,
				// so the ICMS recalculation starts from the reduced values.
				cabEntity.setValueObject((EntityVO) cabVO);
				
				//Atualiza impostos gravados na nota após atualizar as despesas acessórias.
				impostosHelpper = new ImpostosHelpper();
				impostosHelpper.carregarNota(cabVO);
				impostosHelpper.recalculaICMSCab();
				
				//Atualiza o valor total da nota, já que a ST foi desmembrada
				ImpostosHelpper.ResultadoTotalItens resultadoTotalItens = impostosHelpper.calcularTotalItens(cabVO.asBigDecimalOrZero("NUNOTA"), true);
				cabVO.setProperty("VLRNOTA", impostosHelpper.calcularTotalNota(cabVO.asBigDecimalOrZero("NUNOTA"), resultadoTotalItens));
				cabEntity.setValueObject((EntityVO) cabVO);
				
				//Atualiza financeiro
				CentralFinanceiro financeiro = new CentralFinanceiro();
				financeiro.inicializaNota(cabVO.asBigDecimalOrZero("NUNOTA"));
				// The installments are rebuilt last, after VLRNOTA holds the new total.
				financeiro.refazerFinanceiro();
			}
			
			//Remove o histórico de cálculo de impostos não digitado desta nota.
			FinderWrapper delFinder = null;
			// This runs whether or not any value was adjusted, and it covers a wider set of taxes
			// and incidences than the query above reads.
			delFinder = new FinderWrapper("ImpostoItemNota", "this.NUNOTA = ? and this.DIGITADO <> 'S' and this.CODIMP IN (1,2,3,6,7) and this.CODINC IN (3,4,5,6,7,8)", new Object[] {cabVO.asBigDecimalOrZero("NUNOTA")});
			dwfEntityFacade.removeByCriteria(delFinder);
		} finally {
			// Both resources are released even when the adjustment or the removal throws.
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queTotaisDespAcessorias);
		}
	}

	//Retira do valor a ST (e o IPI, se configurado) embutida nele.
	private BigDecimal ajustaVlrDespAcessoriaSTEmbutido(boolean desembutirIPI, BigDecimal valor, BigDecimal vlrST, BigDecimal vlrIPI) {
		// With no positive tax total the value is returned unchanged. The caller must pass a
		// nonzero valor, because it is the divisor.
		BigDecimal novoValor = valor;
		BigDecimal vlrTotalImpostos = BigDecimalUtil.getValueOrZero(vlrST);
		if (desembutirIPI) {
			vlrTotalImpostos = vlrTotalImpostos.add(BigDecimalUtil.getValueOrZero(vlrIPI));
		}
				
		if (vlrTotalImpostos.doubleValue() > 0.0) {
			BigDecimal valorComImpostos = valor.add(vlrTotalImpostos);
			novoValor = BigDecimalUtil.getRounded(valor.divide(valorComImpostos.divide(valor, mathCtx), mathCtx), 2);
		}
		
		return novoValor;
	}

	/**
	 * The origin header is read again on every call, and each related row is recreated under
	 * nuNotaDest, taking the next value of the counter that matches its entity.
	 */
	private void duplicaRelacionamentoCab(String entityName, BigDecimal nuNotaOrig, BigDecimal nuNotaDest) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {nuNotaOrig});
		Collection<DynamicVO> destino = cabVO.asCollection(entityName);
		for (DynamicVO destinoVO : destino) {
			destinoVO.clearReferences();
			destinoVO.setProperty("NUNOTA", nuNotaDest);
			if ("MotoristaCTe".equals(entityName)) {
				destinoVO.setProperty("SEQMOT", BigDecimal.valueOf(sequenciaMot++));
			}
			if ("SeguroTransporte".equals(entityName)) {
				destinoVO.setProperty("SEQSEG", BigDecimal.valueOf(sequenciaST++));
			}
			if ("UnidadeMedida".equals(entityName)) {
				destinoVO.setProperty("SEQMED", BigDecimal.valueOf(sequenciaUM++));
			}
			if ("DocumentoAnterior".equals(entityName)) {
				destinoVO.setProperty("SEQDANT", BigDecimal.valueOf(sequenciaDA++));
			}
			if ("NotaConhecimentoTransporte".equals(entityName)) {
				destinoVO.setProperty("SEQUENCIA", BigDecimal.valueOf(sequenciaNT++));
			}
			if ("ValePedagio".equals(entityName)) {
				destinoVO.setProperty("SEQUENCIA", BigDecimal.valueOf(sequenciaVP++));
			}
			if ("ComissaoMultipla".equals(entityName)) {
				destinoVO.setProperty("CODVEND", BigDecimal.valueOf(sequenciaCM++));
			}
			if ("ColetaEntregaPorNota".equals(entityName)) {
				destinoVO.setProperty("SEQUENCIA", BigDecimal.valueOf(sequenciaCEN++));
			}
			dwfFacade.createEntity(entityName, (EntityVO) destinoVO);
		}
	}

	private boolean podeConfirmar() {
		boolean result = true;
		DynamicVO configConferenciaVO = topFaturaVO.asDymamicVO("ConfiguracaoConferencia");
		// Confirmation is blocked only when a conference configuration exists and its moment is
		// "C". Without a configuration the answer is true.
		if ((configConferenciaVO != null) && ("C".equals(configConferenciaVO.asString("MOMENTOCONFERENCIA")))) {
			result = false;
		}
		return result;
	}

	private void validaDAV(BigDecimal nuNota) throws Exception {
		NativeSql queValidaDAV = new NativeSql(jdbcWrapper);
		queValidaDAV.appendSql("SELECT TPO.BASENUMERACAO ");
		queValidaDAV.appendSql("FROM TGFCAB CAB ");
		queValidaDAV.appendSql(" , TGFTOP TPO ");
		queValidaDAV.appendSql("WHERE CAB.NUNOTA = :NUNOTA ");
		queValidaDAV.appendSql("AND TPO.CODTIPOPER = CAB.CODTIPOPER ");
		// Matching DHALTER with DHTIPOPER takes the version of the operation type that the note
		// was recorded with.
		queValidaDAV.appendSql("AND TPO.DHALTER = CAB.DHTIPOPER ");
		queValidaDAV.setNamedParameter("NUNOTA", nuNota);
		ResultSet rset = queValidaDAV.executeQuery();
		// When no row is found the base is empty, so the check below rejects it whenever the
		// target type is a fiscal coupon.
		String baseNumeracao = rset.next() ? rset.getString("BASENUMERACAO") : "";
		rset.close();
		if (!"A".equals(baseNumeracao) && "S".equals(topFaturaVO.asString("CUPOMFISCAL"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04679",
					new Exception("Só é permitido faturar para cupom fiscal pedido 'DAV'."));
		}
	}

	public BigDecimal gerarNotaComplementoCupomFiscal(Collection<BigDecimal> notasSelecao, String nuCupons, JdbcWrapper jdbc) throws Exception {
		jdbcWrapper = jdbc;
		// The first selected note serves as the origin header. An empty selection makes next()
		// throw NoSuchElementException.
		abreCabecalhoNotaOrigem(notasSelecao.iterator().next(), true, true);
		topFaturaVO = ComercialUtils.getTopImpFiscal(cabOrigemVO.asBigDecimal("CODEMP"));
		cfg.setSerie(ComercialUtils.getSerieImpFiscal(cabOrigemVO.asBigDecimal("CODEMP")));
		cfg.setTipMov(cabOrigemVO.asString("TIPMOV"));
		cfg.setDtEntSai(TimeUtils.getNow());
		NativeSql queSomaIte = new NativeSql(jdbcWrapper);
		queSomaIte.appendSql(" SELECT * FROM TGFITE WHERE (SEQUENCIA > 0) AND ")
			.appendSql(SQLUtils.buildINClauseByValues("NUNOTA", notasSelecao));
		if (cabOrigemVO.asInt("CODTIPOPER") == paramTopFechaLote) {
			queSomaIte.appendSql(" AND (USOPROD <> 'M') ");
		}
		ResultSet rset = queSomaIte.executeQuery();
		// The cursor stays on the first item row, and it is handed to inclui in that position.
		if (!rset.next()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04680",
					new Exception("Não encontramos produtos. Cancelando a operação."));
		}
		DynamicVO cabVO = (DynamicVO) incluiCab(true).getValueObject();
		// Discounts are summed across the headers only when more than one note is selected.
		if (notasSelecao.size() > 1) {
			NativeSql queSumDescCab = new NativeSql(jdbcWrapper);
			queSumDescCab.appendSql(" SELECT SUM(CAB.VLRDESCTOTITEM) AS VLRDESCTOTITEM ");
			queSumDescCab.appendSql(" , SUM(CAB.VLRDESCTOT) AS VLRDESCTOT ");
			queSumDescCab.appendSql(" , SUM(CAB.VLRDESCSERV) AS VLRDESCSERV ");
			queSumDescCab.appendSql(" FROM TGFCAB CAB ");
			queSumDescCab.appendSql(" WHERE CAB.NUNOTA <> 0 ");
			queSumDescCab.appendSql(" AND ").appendSql(SQLUtils.buildINClauseByValues("CAB.NUNOTA", notasSelecao));

			ResultSet rsetQueSumDescCab = queSumDescCab.executeQuery();
			if (rsetQueSumDescCab.next()) {
				cabVO.setProperty("VLRDESCTOTITEM",
						BigDecimalUtil.getValueOrZero(rsetQueSumDescCab.getBigDecimal("VLRDESCTOTITEM")));
				cabVO.setProperty("VLRDESCTOT",
						BigDecimalUtil.getValueOrZero(rsetQueSumDescCab.getBigDecimal("VLRDESCTOT")));
				cabVO.setProperty("VLRDESCSERV",
						BigDecimalUtil.getValueOrZero(rsetQueSumDescCab.getBigDecimal("VLRDESCSERV")));
			}
		}
		cabVO.setProperty("NUMCOTACAO", null);
		cabVO.setProperty("CODFUNC", null);
		if (ComercialUtils.ehModeloDocumentoFiscalNFCE(cabOrigemVO)) {
			cabVO.setProperty("OBSERVACAO", "Baseado em NFC-e: " + cabOrigemVO.asBigDecimal("NUMNOTA"));
		} else if (StringUtils.getEmptyAsNull(nuCupons) != null) {
			cabVO.setProperty("OBSERVACAO", "CUPOM FISCAL: " + nuCupons);
		}
		BigDecimal result = inclui(cabVO, rset, null, true, true, notasSelecao);
		// CFOP is refreshed only when the new note number is nonzero.
		if (result.intValue() != 0) {
			ImpostosHelpper impostosHelpper = new ImpostosHelpper();
			impostosHelpper.carregarNota(cabVO);
			impostosHelpper.atualizaCFO(cabVO.asBigDecimal("NUNOTA"));
		}
		BigDecimal nuNotaOrig = cabOrigemVO.asBigDecimal("NUNOTA");
		duplicarLancComissao(nuNotaOrig, result);
		duplicarColetaEntrega(nuNotaOrig, result);
		// The new header is reloaded by its number so that duplicaLib receives its operation type.
		cabVO = (DynamicVO) (this.dwfEntityFacade
				.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { result }));
		duplicaLib(nuNotaOrig, result, cabVO.asDymamicVO("TipoOperacao"));
		if (paramCopiaRatCen) {
			ComercialUtils.duplicarRateio(nuNotaOrig, result, this.dwfEntityFacade);
		}
		
		return result;
	}

	private void proporcional(DynamicVO itemVO, BigDecimal qtdOri, BigDecimal qtdEnt) {
		// The loop is skipped when either quantity is zero or null, since their product is then 0.
		// Example: a field of 50 with qtdOri 10 and qtdEnt 4 becomes 20.00.
		if (BigDecimalUtil.getValueOrZero(qtdOri).doubleValue() * BigDecimalUtil.getValueOrZero(qtdEnt).doubleValue() != 0) {			
			for (int i = 0; i < CAMPOS_TOTAL_ITEM.length; i++) {
				double valor = itemVO.asDouble(CAMPOS_TOTAL_ITEM[i]);
				// When paramDescIndenizacao is on, zero and negative fields are left as they are.
				if (valor > 0 || !paramDescIndenizacao) {
					itemVO.setProperty(CAMPOS_TOTAL_ITEM[i],
						BigDecimalUtil.getRounded(valor / qtdOri.doubleValue() * qtdEnt.doubleValue(), 2));
				}
			}
		}
	}

	private static class SessaoFaturamento {
		AuthenticationInfo authInfo;
		Collection pedidos;
		/**
		 * Each session gets its own identifier from UIDGenerator when the instance is created.
		 */
		String id = UIDGenerator.getNextID();
	}

	/**
	 * @param cabVO
	 * @param itemVO
	 * @return true se faz-se necessário ratear desconto.
	 */
	public boolean recalcularPreco(DynamicVO cabVO, DynamicVO itemVO, DynamicVO cabOrigemVO, DynamicVO topDestinoVO)
			throws Exception {
		boolean refazerDesconto = false;
		// With this parameter set, USOPROD 'D' items whose nonzero discount equals their total
		// keep their values.
		if (paramDescIndenizacao) {
			if ("D".equals(itemVO.asString("USOPROD")) && itemVO.asDouble("VLRTOT") == itemVO.asDouble("VLRDESC")
					&& itemVO.asDouble("VLRDESC") != 0) {
				return refazerDesconto; // não recalcula itens com Uso = D.
			}
		}

		BigDecimal antVlrUnit = itemVO.asBigDecimalOrZero("VLRUNIT");
		BigDecimal vlrUnit = BigDecimal.ZERO;

		DynamicVO topOrigemVO = cabOrigemVO.asDymamicVO("TipoOperacao");
		DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
				new Object[] { itemVO.asBigDecimal("CODPROD") });

		// The destination cost-price code is looked up as a substring of this list. An empty code
		// falls through to the later branches.
		if (StringUtils.getEmptyAsNull(topDestinoVO.asString("USARPRECOCUSTO")) != null && "R-E-G-M-V-L-Z-S"
				.indexOf(topDestinoVO.asString("USARPRECOCUSTO")) > -1) {
			vlrUnit = ComercialUtils.obtemPrecoCusto(topDestinoVO.asString("USARPRECOCUSTO"),
					ComercialUtils.trimControleEstoque(itemVO.asString("CONTROLE")), ComercialUtils
							.getEmpresaParaCusto(cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODEMPNEGOC"),
									cabVO.asString("TIPMOV")),
					itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asBigDecimal("CODPROD"));
		} else if ("D".equals(topOrigemVO.asString("USARPRECOCUSTO"))
				&& "P".equals(topDestinoVO.asString("USARPRECOCUSTO"))) {
			vlrUnit = ComercialUtils.getCotacaoMoeda(cabOrigemVO.asBigDecimal("CODMOEDA"), cabVO.asTimestamp("DTNEG"),
					antVlrUnit);
		} else if ("D".equals(topDestinoVO.asString("USARPRECOCUSTO"))) {
			vlrUnit = ComercialUtils.atualizarValorMoeda(antVlrUnit, cabOrigemVO.asBigDecimal("CODMOEDA"),
					cabOrigemVO.asTimestamp("DTNEG"), cabVO.asTimestamp("DTNEG"));
		} else {
			Timestamp datRecalFat = null;

			// DTFATUR is preferred. DTMOV is used while the note has no invoicing date.
			if (cabVO.asTimestamp("DTFATUR") == null) {
				datRecalFat = cabVO.asTimestamp("DTMOV");
			} else {
				datRecalFat = cabVO.asTimestamp("DTFATUR");
			}

			BigDecimal nuTab = ComercialUtils.getNumeroUnicoTabela(cabVO.asBigDecimal("CODEMP"),
					cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODVEND"), cabVO.asBigDecimal("CODTIPVENDA"),
					itemVO.asBigDecimal("CODLOCALORIG"), datRecalFat);
			vlrUnit = ComercialUtils.obtemPreco3(nuTab, itemVO.asBigDecimal("CODPROD"),
					itemVO.asBigDecimal("CODLOCALORIG"), datRecalFat, itemVO.asString("CONTROLE"));

			vlrUnit = aplicarReducaoFOB(cabVO, prodVO, vlrUnit);

			if (CalculoPrecoDinamico.isCalcularPrecoDinamico(cabVO)) {
				if (calculoPrecoDinamico == null) {
					calculoPrecoDinamico = new CalculoPrecoDinamico();
				}

				CalculoPrecoDinamico.CalculoPrecoDinamicoParam param = new CalculoPrecoDinamico.CalculoPrecoDinamicoParam();
				param.setCabVO(cabVO);
				param.setCodProd(itemVO.asBigDecimalOrZero("CODPROD"));
				// A quantity of one with VLRTOT equal to the unit price asks for a per-unit price.
				// The item's real quantity goes in as the dynamic quantity.
				param.setQtdNeg(BigDecimal.ONE);
				param.setQtdDinamica(itemVO.asBigDecimalOrZero("QTDNEG"));
				param.setVlrTot(vlrUnit);
				param.setVlrUnit(vlrUnit);

				CalculoPrecoDinamico.CalculoPrecoDinamicoResult result = calculoPrecoDinamico.calcularPreco(param);

				vlrUnit = result.getPrecoDinamico();
			}

			// A product priced in another currency is converted using the quote on the negotiation
			// date.
			if (prodVO.asInt("CODMOEDA") != 0) {
				vlrUnit = ComercialUtils.getCotacaoMoeda(prodVO.asBigDecimal("CODMOEDA"), cabVO.asTimestamp("DTNEG"),
						vlrUnit);
			}

			// Caso exista algum preço para o item (i.e. VLRUNIT != 0 ), ajusta o
			// valor unitário conforme a forma de negociação
			if (BigDecimalUtil.getValueOrZero(vlrUnit).doubleValue() > 0) {
				BigDecimal antPercDesc = itemVO.asBigDecimalOrZero("PERCDESC");
				ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(
						itemVO.asBigDecimal("CODPROD"));
				pui.setVlrUnit(vlrUnit);
				pui.setPercDesc(itemVO.asBigDecimal("PERCDESC"));
				ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, cabVO.asDymamicVO("TipoNegociacao"));
				itemVO.setProperty("VLRUNIT", pui.getVlrUnit());
				// From the negotiation adjustment only the unit price is kept. The previous
				// discount percent is written back, and a null becomes zero.
				itemVO.setProperty("PERCDESC", antPercDesc);
				vlrUnit = itemVO.asBigDecimal("VLRUNIT");
			}
		}

		// The item is left unchanged, and false is returned, when the new price is zero or equals
		// the old one.
		if (BigDecimalUtil.getValueOrZero(vlrUnit).doubleValue() != 0
				&& BigDecimalUtil.getValueOrZero(antVlrUnit).doubleValue() != BigDecimalUtil.getValueOrZero(vlrUnit)
						.doubleValue()) {
			boolean volumeIgual = prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));
			DynamicVO volAltVO = !volumeIgual
					? UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"),
							itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"), cabVO.asString("TIPMOV"))
					: null;

			boolean volumeAlternativo = !volumeIgual && volAltVO != null;

			// A price in an alternative unit is scaled by MULTIPVLR. For example, 10.00 × 12 =
			// 120.00 before rounding to the item's decimals.
			if (volumeAlternativo) {
				vlrUnit = BigDecimalUtil.getRounded(vlrUnit.multiply(volAltVO.asBigDecimal("MULTIPVLR"), mathCtx),
						getDecVlrUnit(itemVO, prodVO));
				itemVO.setProperty("VLRUNIT", vlrUnit);
				itemVO.setProperty("VLRUNIDPAD", itemVO.asBigDecimalOrZero("VLRUNIT"));
				itemVO.setProperty("VLRCUS", itemVO.asBigDecimalOrZero("VLRUNIT"));
			} else {
				itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrUnit, getDecVlrUnit(itemVO, prodVO)));
				itemVO.setProperty("VLRUNIDPAD", itemVO.asBigDecimal("VLRUNIT"));
				// Purchases round cost to the cost-decimals setting. Other movements use the
				// rounded unit price.
				itemVO.setProperty("VLRCUS",
						ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))
								? BigDecimalUtil.getRounded(vlrUnit, paramDecimaisCusto)
								: itemVO.asBigDecimalOrZero("VLRUNIT"));
			}

			// A nonzero discount percent makes the method return true, because VLRDESC no longer
			// matches the new total.
			if (itemVO.asDouble("PERCDESC") != 0) {
				refazerDesconto = true;
			}

			itemVO.setProperty("VLRTOT",
					getVlrTotal(cabVO, itemVO.asBigDecimal("QTDNEG"), itemVO.asBigDecimal("VLRUNIT")));
		}

		return refazerDesconto;
	}

	private BigDecimal aplicarReducaoFOB(DynamicVO cabVO, DynamicVO prodVO, BigDecimal vlrUnit) throws Exception {
		boolean paramUsaPercDescFobVenda = MGECoreParameter
				.getParameterAsBoolean("mgecom.usa.perc.desconto.fob.cabecalho.nota.venda");
		boolean ehVenda = ComercialUtils.ehVenda(cabVO.asString("TIPMOV"));
		vlrUnit = BigDecimalUtil.getValueOrZero(vlrUnit);
		BigDecimal reducaoFOB;

		if (paramUsaPercDescFobVenda && ehVenda && cabVO.asDouble("PERCDESCFOB") > 0
				&& vlrUnit.doubleValue() != 0) {
			BigDecimal percDescFOB = cabVO.asBigDecimalOrZero("PERCDESCFOB");
			// Worked example: with 200.00 and PERCDESCFOB 5, the reduction is 10.00, rounded to
			// the product's DECVLR, which leaves 190.00.
			reducaoFOB = BigDecimalUtil.getRounded(
					vlrUnit.multiply(percDescFOB).divide(BigDecimal.valueOf(100), mathCtx), prodVO.asInt("DECVLR"));
			vlrUnit = vlrUnit.subtract(reducaoFOB, mathCtx);
		}

		return vlrUnit;
	}

	public void refazVlrDesc(DynamicVO itemVO, DynamicVO prodVO) {
		// Worked example: VLRTOT 100 and PERCDESC 10 give 10.00. With rounding per unit, QTDNEG 3
		// and DECVLR 2, this becomes 3.33 × 3 = 9.99.
		BigDecimal vlrDesc = BigDecimalUtil.getRounded((itemVO.asDouble("VLRTOT") * itemVO.asDouble("PERCDESC")) / 100,
				2);
		BigDecimal qtdNeg = itemVO.asBigDecimalOrZero("QTDNEG");
		if (paramArredondaPercDesc) {
			vlrDesc = BigDecimalUtil.getRounded(
					BigDecimalUtil.getRounded(vlrDesc.doubleValue() / qtdNeg.doubleValue(), prodVO.asInt("DECVLR"))
							.doubleValue() * qtdNeg.doubleValue(),
					2);
		}
		itemVO.setProperty("VLRDESC", vlrDesc);
	}

	/**
	 * Registra que será efetuado faturamento com os pedidos informados.
	 */
	private String registrarSessaoFaturamento(Collection pedidos) throws Exception {
		// The conflict search and the registration happen under one lock on the shared static map.
		// Two users therefore cannot both register the same order.
		synchronized (faturamentosEmAndamento) {
			ServiceContext ctx = ServiceContext.getCurrent();
			if (ctx == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04681",
						new Exception("Erro interno. Não existe um ServiceContext disponível."));
			}
			Iterator ite = faturamentosEmAndamento.entrySet().iterator();
			while (ite.hasNext()) {
				SessaoFaturamento sf = (SessaoFaturamento) ((Map.Entry) ite.next()).getValue();
				Iterator ite2 = sf.pedidos.iterator();
				while (ite2.hasNext()) {
					BigDecimal nuNota = (BigDecimal) ite2.next();
					if (pedidos.contains(nuNota)) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04682",
								new Exception("O pedido " + nuNota
										+ " já está sendo faturado neste momento pelo usuário " + sf.authInfo.getName()
										+ ".\n Verifique seu filtro e tente novamente."));
					}
				}
			}
			SessaoFaturamento novaSessao = new SessaoFaturamento();
			novaSessao.authInfo = (AuthenticationInfo) ctx.getAutentication();
			// The orders are stored as a copy, so later changes to the caller's collection do not
			// change the registered set.
			novaSessao.pedidos = new ArrayList(pedidos);
			faturamentosEmAndamento.put(novaSessao.id, novaSessao);
			return novaSessao.id;
		}
	}

	private void setVlrMoeda(Map<BigDecimal, BigDecimal> vlrMoedaPorNota, BigDecimal nunotaOrigem) throws Exception {
		// A null or empty map, or a note with no entry, leaves the currency value in cfg
		// unchanged.
		if (vlrMoedaPorNota == null || vlrMoedaPorNota.isEmpty()) {
			return;
		}
		if (vlrMoedaPorNota.containsKey(nunotaOrigem)) {
			cfg.setVlrMoeda(vlrMoedaPorNota.get(nunotaOrigem));
		}
	}

	private void somarPrecoMP(BigDecimal nuNota) throws Exception {
		// Tratar somente MP

		NativeSql queSomaMP = new NativeSql(jdbcWrapper);
		queSomaMP.loadSql(CentralFaturamento.class, "queSomaMP.sql");
		queSomaMP.setNamedParameter("NUNOTA", nuNota);
		ResultSet rset = queSomaMP.executeQuery();

		while (rset.next()) {
			BigDecimal vlrTot = BigDecimalUtil.getRounded(rset.getDouble("VLRTOT"), 2);
			// Items already at the summed total are skipped by the VLRTOT filter. Only the first
			// match is updated.
			Collection<?> itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
					"this.NUNOTA = ? and this.SEQUENCIA = ? and this.VLRTOT <> ?",
					new Object[] { nuNota, rset.getBigDecimal("SEQUENCIAORIG"), vlrTot }));
			if (!itens.isEmpty()) {
				PersistentLocalEntity itemEntity = (PersistentLocalEntity) itens.iterator().next();
				DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
				itemVO.setProperty("VLRTOT", vlrTot);
				itemVO.setProperty("VLRCUS", rset.getBigDecimal("VLRCUS"));
				itemVO.setProperty("VLRDESC", rset.getBigDecimal("VLRDESC"));
				// PERCDESC is the discount over the total without services. For example, 5 / 50 ×
				// 100 = 10.00.
				itemVO.setProperty("PERCDESC",
						BigDecimalUtil.getRounded(
								rset.getDouble("VLRDESC") / rset.getDouble("TOTSEMSERVICO") * 100, 2));
				// The unit price is recomputed from the new total and QTDNEG, with 4 decimals.
				itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrTot.doubleValue() / itemVO.asDouble("QTDNEG"), 4));
				itemEntity.setValueObject((EntityVO) itemVO);
			}
		}

		// Excluir os PAI s/ os filhos.
		StringBuffer delPaiSemFilho = new StringBuffer();
		// This removes items of the note that are not 'S' or 'D', are not used as SEQUENCIAORIG by
		// variations of this same note, and came from another note that is its own origin.
		delPaiSemFilho.append("this.NUNOTA = ? ");
		delPaiSemFilho.append("AND this.USOPROD <> 'S' ");
		delPaiSemFilho.append("AND this.USOPROD <> 'D' ");
		delPaiSemFilho.append(
				"AND this.SEQUENCIA NOT IN (SELECT DISTINCT SEQUENCIAORIG FROM TGFVAR V2 WHERE V2.NUNOTA = ? AND V2.NUNOTAORIG = ?) ");
		delPaiSemFilho.append("AND EXISTS ");
		delPaiSemFilho.append("(SELECT 1 ");
		delPaiSemFilho.append(" FROM TGFVAR V ");
		delPaiSemFilho.append(" , TGFVAR ORI ");
		delPaiSemFilho.append(" WHERE V.NUNOTA= ? ");
		delPaiSemFilho.append(" AND V.SEQUENCIA = this.SEQUENCIA ");
		delPaiSemFilho.append(" AND V.NUNOTA <> V.NUNOTAORIG ");
		delPaiSemFilho.append(" AND V.NUNOTAORIG = ORI.NUNOTA ");
		delPaiSemFilho.append(" AND V.SEQUENCIAORIG = ORI.SEQUENCIAORIG ");
		delPaiSemFilho.append(" AND ORI.NUNOTA = ORI.NUNOTAORIG) ");

		// All four placeholders take the same note number, in the order they appear.
		dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNota", delPaiSemFilho.toString(),
				new Object[] { nuNota, nuNota, nuNota, nuNota }));
	}

	private void swapCodEmp(DynamicVO cabVO) {
		// Company codes are swapped only for a one-note-per-order purchase made from a sale
		// between different companies. The load order is cleared, and transfVendaCompra records
		// that the swap happened.
		if (cfg.umaNotaPorPedido && "C".equals(cfg.getTipMovDest()) && "V".equals(cabOrigemVO.asString("TIPMOV"))
				&& cabVO.asInt("CODEMP") != cabVO.asInt("CODEMPNEGOC")) {
			BigDecimal swap = cabVO.asBigDecimal("CODEMP");
			cabVO.setProperty("CODEMP", cabVO.getProperty("CODEMPNEGOC"));
			cabVO.setProperty("CODEMPNEGOC", swap);
			cabVO.setProperty("ORDEMCARGA", null);
			transfVendaCompra = true;
		} else {
			transfVendaCompra = false;
			// For transfers, the negotiating company becomes the configured destination only when
			// that code is greater than CODEMP.
			if ("T".equals(cfg.getTipMovDest()) && cfg.getCodEmpDestTransf() != null
					&& cabVO.asBigDecimal("CODEMP").compareTo(cfg.getCodEmpDestTransf()) < 0) {
				cabVO.setProperty("CODEMPNEGOC", cfg.getCodEmpDestTransf());
			}
		}
	}

	/**
	 * Nao permite faturar notas anteriores à data informada.
	 *
	 * @throws Exception
	 */
	private void validaDtFaturamento() throws Exception {
		// Verifica se a data de faturamento é válida
		if (!validouDtFaturamento && "V".equals(cfg.getTipMovDest())) {
			NativeSql queMaxDT = new NativeSql(jdbcWrapper);
			// verificar se existem pedidos já faturados com data superior a do
			// faturamento
			queMaxDT.appendSql("SELECT MAX(DTFATUR) ");
			queMaxDT.appendSql("FROM TGFCAB CAB ");
			queMaxDT.appendSql("WHERE CAB.DTFATUR > :DTFAT ");
			queMaxDT.appendSql("AND CAB.TIPMOV IN ('V','D') ");

			Calendar cal = new GregorianCalendar();
			cal.setTimeInMillis(cfg.getDtFaturamento().getTime());
			// Necessário configurar manualmente o horário, de forma a não incluir no
			// resultado da query nenhuma nota
			// cadastrada com data/hora com valores superiores a 00:00:00
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			cal.set(Calendar.MILLISECOND, 999);

			queMaxDT.setNamedParameter("DTFAT", new Timestamp(cal.getTimeInMillis()));
			ResultSet rset = queMaxDT.executeQuery();
			// MAX(DTFATUR) returns one row even when nothing matches, with a null value, so the
			// null test is needed. Any value found is already past the end of the day, so it is
			// also later than the invoicing date.
			if (rset.next() && (rset.getTimestamp(1) != null)
					&& rset.getTimestamp(1).getTime() > cfg.getDtFaturamento().getTime()) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04683",
						new Exception("Existe faturamento posterior a esta data: " + sdf.format(cfg.getDtFaturamento())));
			}

		}
		// The flag is set even when the destination movement is not 'V'. This makes the check run
		// at most once for each instance of this class.
		validouDtFaturamento = true;
	}

	//
	// Validacoes
	//
	
	private ComercialUtils.ResultadoValidaEstoque validaEstoque(DynamicVO itemVO, DynamicVO cabVO) throws Exception {
		ComercialUtils.ResultadoValidaEstoque rve = null;
		boolean editMPSomaApenasKit = ((BigDecimal) MGECoreParameter.getParameter("com.soma.preco.mp.apenas.kit")).intValue() == 1;
		if (editMPSomaApenasKit) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E04684", new IllegalArgumentException("Tipo de configuração no parâmetro 'EDITMPSOMPRECO' com valor inteiro não suportado"));
		}
		
		boolean isItemReservando = "S".equals(itemVO.asString("RESERVA"));
		boolean topValidaEstoque = isItemReservando && "S".equals(topFaturaVO.asString("VALEST"));
		
		boolean usaLocalCuringa = paramUtilizaLocal 
								&& itemVO.asInt("CODLOCALORIG") != 0
								&& paramCodLocalCuringa != null
								&& paramCodLocalCuringa.intValue() == itemVO.asInt("CODLOCALORIG");
		
		// The sign of the product marks a stock decrease. For example, ATUALESTOQUE -1 with QTDNEG
		// 5 gives -5, so the item lowers stock; QTDNEG -5 with ATUALESTOQUE -1 gives 5, so it does
		// not.
		boolean isItemBaixando = (itemVO.asInt("ATUALESTOQUE") * itemVO.asDouble("QTDNEG")) < 0;
		boolean ignoraValidacao = ("S".equals(itemVO.asString("USOPROD")) && !MGECoreParameter.getParameterAsBoolean("com.atualiza.estoque.servico"));
				
		// Stock is checked when the billing TOP validates stock for a reserving item, or when a
		// stock-lowering TOP lowers this item. A USOPROD 'S' item is skipped unless the
		// 'com.atualiza.estoque.servico' parameter is on.
		if ((!ignoraValidacao) && (!usaLocalCuringa 
			   && topValidaEstoque 
			   || ehTopBaixa(itemVO) 
			   		&& isItemBaixando 
			   || topValidaEstoque)) {

			DynamicVO topVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");
			boolean ehTopReserva = (topVO != null) ? "R".equals(topVO.getProperty("ATUALEST")) : false;
			
			String controle = itemVO.asString("CONTROLE");
			if ((ehTopReserva) && (topVO.asBoolean("RESERVASEMLOTE")) && StringUtils.isEmpty(controle)) {
				controle = "[TODOS]";
			}	
			
			rve = ComercialUtils.validaEstoque(itemVO.asBigDecimal("CODEMP"), 
						itemVO.asBigDecimal("CODLOCALORIG"), 
						itemVO.asBigDecimal("CODPROD"), 
						controle, 
						itemVO.asString("STATUSLOTE"), 
						isItemReservando);
			
		
			if ("I".equals(rve.getValEst())) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E04685", new Exception("Produto " + itemVO.asBigDecimalOrZero("CODPROD") + " inativo ou inexistente na tabela de Estoque."));
			}
			
			// Shortage means stock (null read as zero) is below the absolute quantity. For
			// example, stock 4 against QTDNEG -10 compares 4 < 10. An empty or 'N' VALEST never
			// counts as short.
			if (!cfg.isFaturaEmEstoque()
				&& BigDecimalUtil.getValueOrZero(rve.getQtdEst()).doubleValue() < Math.abs(itemVO.asDouble("QTDNEG")) 
				&& StringUtils.getEmptyAsNull(rve.getValEst()) != null 
				&& !"N".equals(rve.getValEst())) {

				DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] {itemVO.asBigDecimal("CODPROD")});
				
				StringBuffer msg = new StringBuffer("Estoque insuficiente para: ").append(itemVO.asBigDecimalOrZero("CODPROD")).append(" - ").append(prodVO.asString("DESCRPROD"));
				// With 'A', a shortage does not abort. The release request and its message are
				// added to the collections shared by the whole run.
				if ("A".equals(rve.getValEst())) {
					EstoqueHelpper.validarLiberacaoEstoque(cabVO, itemVO, rve.getQtdEst().doubleValue(), liberacoesSolicitadas, mensagens);
				} else {
					if (("T".equals(cabVO.asString("TIPMOV")) && !editMPSomaApenasKit)
					        && ("S".equals(rve.getValEst()) || "G".equals(rve.getValEst()))) { // Transferência

						// Verificar quantas empresas existem a soma dos itens.
						NativeSql queCountEmpSoma = new NativeSql(jdbcWrapper);
						queCountEmpSoma.loadSql(this.getClass(), "queCountEmpSoma.sql");
						queCountEmpSoma.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));

						ResultSet rsetCountEmpSoma = queCountEmpSoma.executeQuery();
						if (rsetCountEmpSoma.next()) {
							
							// With 'S', a transfer whose summed items span more than one company
							// is rejected.
							if (("S".equals(rve.getValEst())) && (rsetCountEmpSoma.getBigDecimal("COUNTEMP").intValue() > 1)) {
								throw SKError.registry(TSLevel.ERROR, "CORE_E04687", new Exception(msg.toString() + ". Este item não será efetivado."));
							}

							// Verificar se valida estoque independente está ligado no local:
							// se estiver, o item não será efetivado

							if (("G".equals(rve.getValEst())) && (itemVO.asBigDecimalOrZero("CODLOCALORIG").intValue() != 0)) {
								DynamicVO localFinanceiroVo = (DynamicVO) dwfEntityFacade
										.findEntityByPrimaryKeyAsVO("LocalFinanceiro",
												(BigDecimal) itemVO.asBigDecimalOrZero("CODLOCALORIG"));
								if (localFinanceiroVo.asBoolean("VALESTINDEP")) {
									throw SKError.registry(TSLevel.ERROR, "CORE_E04687", new Exception(msg.toString() + ". Este item não será efetivado."));
								}

							}

							if (("S".equals(rve.getValEst())) && (itemVO.asBigDecimalOrZero("CODLOCALORIG").intValue() != 0)) {
								
								NativeSql queContLoc = new NativeSql(jdbcWrapper);
								queContLoc.loadSql(this.getClass(), "queContLoc.sql");
								queContLoc.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
								queContLoc.setNamedParameter("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));

								ResultSet rsetContLoc = queContLoc.executeQuery();
								
								if (rsetContLoc.next()) {
									// More than one matching row for this note and sequence
									// rejects the item.
									if (rsetContLoc.getBigDecimal("QTD").intValue() > 1) {
										throw SKError.registry(TSLevel.ERROR, "CORE_E04687", new Exception(msg.toString() + ". Este item não será efetivado."));	
									 }
								 }

							}
							
						}

					} else {
						StringBuffer exc = new StringBuffer();
						// NUNOTAORIG is only read when the item carries that property; otherwise
						// the note of the current origin header is reported.
						BigDecimal nuNotaOrig = itemVO.containsProperty("NUNOTAORIG") ? itemVO.asBigDecimalOrZero("NUNOTAORIG") : cabOrigemVO.asBigDecimalOrZero("NUNOTA");

						exc.append("Pedido número único: <b>" + nuNotaOrig + "</b>.").append("\n");
						exc.append("Estoque insuficiente para " + itemVO.asBigDecimal("CODPROD") + " - " + prodVO.asString("DESCRPROD"));

						if (StringUtils.getEmptyAsNull(itemVO.asString("CONTROLE")) != null) {
							exc.append(" Lote: " + itemVO.asString("CONTROLE"));
						}
						
						exc.append("\n<b>Este item não será efetivado.</b>");
						throw SKError.registry(TSLevel.ERROR, "CORE_E04686", new IllegalStateException(exc.toString()));
					}	
				}
			}
		} else {
			// When stock is not validated, callers still get a non-null result, with zero quantity
			// and 'N'.
			rve = new ComercialUtils.ResultadoValidaEstoque();
			rve.qtdEst = BigDecimal.ZERO;
			rve.valEst = "N";
		}
		
		return rve;
	}

	/**
	 * Verifica se os itens estão atendendo as configurações 
	 * de exigência de conferência.
	 * @throws Exception
	 */
	private void validaExigenciaConf(Collection<BigDecimal> notasSelecao) throws Exception {
		boolean paramExigeConf = false;

		// Substring match on the movement type: P, V or D use the sales parameter, O, C or E the
		// purchase one, and T the transfer one. Any other type leaves conference not required.
		if ("P-V-D".indexOf(cfg.getTipMov()) > -1) {
			paramExigeConf = paramExigeConfVda;
		} else if ("O-C-E".indexOf(cfg.getTipMov()) > -1) {
			paramExigeConf = paramExigeConfCpa;
		} else if ("T".equals(cfg.getTipMov())) {
			paramExigeConf = paramExigeConfTra;
		}
		
		// Reset first so that a value left from an earlier run never survives. It is only set
		// again after every note has passed.
		cfg.setCalcDescSomaOrigem(false);
		
		if (notasSelecao.size() > 0) {
			Set<BigDecimal> percDesc = new HashSet<BigDecimal>();
			
			for (BigDecimal nuNota : notasSelecao) {
				DynamicVO cabVO;
				DynamicVO topOrigemVO;
				try {
					cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",	new Object[] { nuNota });
					// Discounts are collected only when several notes are selected, so a single
					// note never turns on the origin discount sum.
					if (notasSelecao.size() > 1) {
						percDesc.add(cabVO.asBigDecimalOrZero("PERCDESC"));
					}
					
					topOrigemVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");
				} catch (FinderException e) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E04689", new Exception("Não encontramos a nota."));
				}
				
				BigDecimal codTop;
				// A destination TOP on the origin TOP wins only when the configuration allows it.
				// Otherwise the configured TOP is used, and without one the run fails.
				if (cfg.usaTopDestino && topOrigemVO.asInt("CODTIPOPERDESTINO") != 0) {
					// TOP de destino definida na TOP de origem.
					codTop = topOrigemVO.asBigDecimal("CODTIPOPERDESTINO");
				} else {
					if (cfg.getCodTipOper() != null) {
						// Sem TOP de destino, usa a default da configuração.
						codTop = cfg.getCodTipOper();
					} else {
						throw SKError.registry(TSLevel.ERROR, "CORE_E04690", new Exception("Erro interno: o Tipo de Operação não foi informado."));									
					}														
				}

				DynamicVO topFaturamentoVO = getTipoOperacao(codTop);	
				
				// A TOP that demands conference only blocks when items are not left pending and
				// the movement is not 'O'.
				if (topFaturamentoVO.asBoolean("EXIGECONF") 
						&& !cfg.isDeixarItemPendente()
						&& !"O".equals(cfg.tipMov)) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E04688", new Exception("Top exige conferência"));
				}
			}
			
			// HashSet compares BigDecimal with equals, so 5 and 5.00 count as two different
			// discounts.
			cfg.setCalcDescSomaOrigem(percDesc.size() > 1);					
		} else {
			DynamicVO topFaturamentoVO = getTipoOperacao(cfg.getCodTipOper());
			if (topFaturamentoVO.asBoolean("EXIGECONF") 
					&& !cfg.isDeixarItemPendente()
					&& !"O".equals(cfg.tipMov)) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E04688", new Exception("Top exige conferência"));
			}
		}
		
		if ((paramExigeConf && "P-O-V-C-D-E".indexOf(cfg.getTipMov()) > -1) || (paramExigeConfVendaAntesFat && "P".equals(cfg.getTipMov()))) {
						
			// Leaving items pending on an 'O' movement still needs at least one conference row for
			// the selected origins.
			if ((cfg.isDeixarItemPendente()) && (("O".equals(cfg.tipMov)))) {
				NativeSql sql = new NativeSql(jdbcWrapper);
				sql.appendSql(" SELECT COUNT(1) FROM TGFCOI WHERE ");
				sql.appendSql(SQLUtils.buildINClauseByValues("NUNOTAORIG", notasSelecao));
				
				ResultSet rset = sql.executeQuery();
				if (rset.next() && rset.getInt(1) == 0) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E04693", new Exception("Pedido sem nenhuma conferência."));
				}
			} else {
				NativeSql sql = new NativeSql(jdbcWrapper);
				sql.appendSql(" SELECT COUNT(1) FROM TGFCAB WHERE APROVADO = 'N' AND ");
				sql.appendSql(SQLUtils.buildINClauseByValues("NUNOTA", notasSelecao));
		
				ResultSet rset = sql.executeQuery();
				if (rset.next() && rset.getInt(1) > 0) {
					// The message depends on whether the movement is an order type (P, O or J) or
					// a note.
					if ("P-O-J".indexOf(cfg.tipMov) > -1) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E04692", new Exception("Pedido não aprovado por conferência."));
					} else {
						throw SKError.registry(TSLevel.ERROR, "CORE_E04691", new Exception("Nota não aprovada por conferência."));
						}
					}
				}
			}
		}

	/**
	 * Verifica se o parametro esta configurado de forma a negar
	 * um faturamento estoque pendente.
	 */
	private void validaParamFatEstPendConf() {
		// This overwrites the field, so it must run after the parameters are loaded and before
		// paramFatEstPendConf is read.
		if (("P".equals(cfg.getTipMov())) && paramFatEstPendDir) {
			paramFatEstPendConf = false;
		}
	}

	/**
	 * Verifica se todas as notas foram geradas a partir do mesmo contrato.
	 * @throws Exception
	 */
	private void validarContrato(Collection<DynamicVO> notasSelecao) throws Exception {		
		int numContrato = 0;
		
		for(DynamicVO notaSelecionadaVO: notasSelecao) {
			// Zero means no contract yet. For example, contracts 0, 5, 5 pass, while 5, 0 fails.
			if(numContrato == 0) {
				numContrato = notaSelecionadaVO.asInt("NUMCONTRATO");
			} else {
				if(numContrato != notaSelecionadaVO.asInt("NUMCONTRATO")) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E04694", new Exception("Não é permitido juntar notas de contratos diferentes."));
				}
			}
		}
	}

	/**
	 * @param codProd      Código do produto.
	 * @param codGrupoProd Código do grupo de produto.
	 * @param codTipOper   Código do tipo de Operação.
	 * @param codLocal     Código do local de origem.
	 * @throws Exception
	 */
	private void validarProduto(final BigDecimal codTipOper, BigDecimal codProd, BigDecimal codGrupoProd, BigDecimal codLocal) throws Exception {
		// Cache
		Boolean temRestricao = temRestricaoProdutoPorTop.get(codTipOper);
		if (temRestricao == null) {
			// Only product, group and 'B' restrictions matter here. The cache keeps false too, so
			// a TOP with no restriction is queried once.
			Collection<?> restricoesTop = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("RestricaoTop", "this.CODTIPOPER = ? and this.RESTRICAO in ('S', 'N') and this.TIPREST in ('P', 'G', 'B')", new Object[] { codTipOper }));
			temRestricao = !(restricoesTop.isEmpty());
			
			// Cache
			temRestricaoProdutoPorTop.put(codTipOper, temRestricao);
		}
		
		if (temRestricao) {
			RestricaoTopUtil.validarProduto(codTipOper, codProd, codGrupoProd, codLocal);
		}
	}

	/**
	 * Faz a validacao da redução Z conforme a UF da empresa.
	 * @throws Exception 
	 */
	private void validarReducaoZ(BigDecimal codEmp) throws Exception {
		StringBuffer queUFEmpresa = new StringBuffer();
		queUFEmpresa.append("SELECT UFS.UF ");
		queUFEmpresa.append("FROM TSIUFS UFS, TSICID CID, TSIEMP EMP ");
		queUFEmpresa.append("WHERE EMP.CODEMP = :CODEMP ");
		queUFEmpresa.append("  AND CID.CODCID = EMP.CODCID ");
		queUFEmpresa.append("  AND UFS.CODUF = CID.UF ");
		
		NativeSql sql = new NativeSql(jdbcWrapper);
		sql.appendSql(queUFEmpresa.toString());
		sql.setNamedParameter("CODEMP", codEmp);
		ResultSet rset = sql.executeQuery();
		// Only the first row is read. An empresa in MG always fails, any other UF passes, and a
		// missing UF fails with its own error.
		if (rset.next()) {
			String uf = rset.getString(1);
			if ("MG".equalsIgnoreCase(uf)) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E04696", new Exception("Só será permitido gerar nota de venda como CUPOM FISCAL amanhã.\n" + "MOTIVO: Já houve redução Z hoje."));
			}
		} else {
			throw SKError.registry(TSLevel.ERROR, "CORE_E04695", new Exception("Não foi possível obter a UF da empresa " + codEmp
	                                                                + ". Verifique as configurações da empresa.\n"));
		}
	}

	/**
	 * Validar a restrição de exceção.
	 *
	 * @param cabVO cabecalho da nota.
	 * @throws Exception
	 */
	private void validarRestricaoExcecao(DynamicVO cabVO) throws Exception {
		BigDecimal codTipOper = cabVO.asBigDecimalOrZero("CODTIPOPER");
		Boolean temRestricao = temRestricaoPorTop.get(codTipOper);
		
		// A missing CODTIPOPER is cached under zero. The result is stored even when false, to
		// avoid repeating the lookup.
		if (temRestricao == null) {
			Collection<?> restricoesTop = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("RestricaoTop", "this.CODTIPOPER = ? and this.RESTRICAO in ('S', 'N')", new Object[] { codTipOper }));
			temRestricao = !(restricoesTop.isEmpty());
			
			// Cache
			temRestricaoPorTop.put(codTipOper, temRestricao);
		}
		
		if (temRestricao) {
			RestricaoTopUtil.validarRestricaoExcecaoFaturamento(cabVO, AuthenticationInfo.getCurrent().getUserID(), cabOrigemVO);
		}
	}

	/**
	 * Only TIPMOV V, P or L are checked, and only when the note has a partner; any other case
	 * passes at once. Warnings, errors and pending releases collect in rvs, while the returned
	 * flag comes from the mensagens field.
	 */
	private boolean validarSilencioso(DynamicVO cabVO) throws Exception {
		ResultadoValidacaoSilenciosa rvs = new ResultadoValidacaoSilenciosa();
		// as validacoes a seguir so fazem sentido para essas 3 opcoes
		if ("V-P-L".indexOf(cabVO.asString("TIPMOV")) < 0) {
			return true;
		}

		// so tem sentido verificar se tiver parceiro informado
		if (cabVO.asInt("CODPARC") == 0) {
			return true;
		}

		DynamicVO parcVO = cabVO.asDymamicVO("Parceiro");

		if (!"S".equals(parcVO.asString("BLOQUEAR"))
				&& StringUtils.getEmptyAsNull(parcVO.asString("MOTBLOQ")) != null) {
			rvs.addAviso("  Aviso: " + parcVO.asString("MOTBLOQ"));
		}

		// A cash or consumer sale to a blocked partner with a reason gets this error and the one
		// below, so two errors for the same block.
		if (ComercialUtils.consumidorOuAVista(cabVO) && "S".equals(parcVO.asString("BLOQUEAR"))
				&& StringUtils.getEmptyAsNull(parcVO.asString("MOTBLOQ")) != null) {
			rvs.addErro("  Erro: " + parcVO.asString("MOTBLOQ"));
		}

		DynamicVO tpvVO = cabVO.asDymamicVO("TipoNegociacao");

		// A null PRAZOPAG means no term is set; only an explicit zero blocks term sales.
		if ("S".equals(tpvVO.asString("VALPRAZOCLIENTE")) && parcVO.getProperty("PRAZOPAG") != null
				&& parcVO.asInt("PRAZOPAG") == 0) {
			rvs.addErro("  Erro: Prazo bloqueado no cadastro de Parceiros.");
		}

		if ("S".equals(parcVO.asString("BLOQUEAR"))) {
			rvs.addErro("  Erro: Venda à prazo bloqueada. Motivo: " + parcVO.asString("MOTBLOQ"));
		} else if (paramBloqMatriz && parcVO.asInt("CODPARCMATRIZ") != 0
				&& parcVO.asInt("CODPARCMATRIZ") != parcVO.asInt("CODPARC")) {
			// The parent is looked up only when the partner is not blocked itself, the parameter
			// is on and the parent differs from the partner, which avoids reading the same record
			// twice.
			DynamicVO parcMatrizVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
					new Object[] { parcVO.asBigDecimal("CODPARCMATRIZ") });
			if ("S".equals(parcMatrizVO.asString("BLOQUEAR"))) {
				rvs.addErro("  Erro: Venda à prazo bloqueada pela Matriz. Motivo: "
						+ parcMatrizVO.asString("MOTBLOQ"));
			}
		}

		// apagar stays true when the note has no limit, so any earlier release request for event 5
		// on this note is removed.
		boolean apagar = true;
		if (cabVO.asInt("PRAZOMEDMAX") != 0) {
			// The note's PRAZOMEDMAX only switches the check on; the limit compared comes from the
			// negotiation type.
			int limite = tpvVO.asInt("PRAZOMEDMAX");
			int total = ComercialUtils.prazoMedio(cabVO, dwfEntityFacade);
			apagar = false;
			// Caso tenha requisitante (AD_REQUISIT) informado na nota, usa-o na liberacao,
			// caso contrario usa o usuario logado
			BigDecimal codRequisit = ((AuthenticationInfo.getCurrent()).getUserID());
			// AD_REQUISIT is read only when the data dictionary shows the field in TGFCAB.
			if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
				codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
			}
			LiberacaoSolicitada liberacao = new LiberacaoSolicitada(
					cabVO.asBigDecimal("NUNOTA"),
					"TGFCAB", 5, BigDecimalUtil.ZERO_VALUE, "", java.math.BigDecimal.valueOf(limite),
					java.math.BigDecimal.valueOf(total), BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, codRequisit);
			liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
			liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
			LiberacaoAlcadaHelper.processarLiberacao(liberacao);
			// A release that is still pending means the total is above the limit and awaits
			// approval; otherwise nothing is reported.
			if (liberacao.isPendente()) {
				rvs.addLiberacaoSolicitada(liberacao);
				rvs.addAviso(
						"  Aguardando Liberação: Prazo médio de vencimento maior que o permitido no Tipo de Negociação.");
			}
		}

		if (apagar) {
			apagaSolicitacoEvento(cabVO.asBigDecimal("NUNOTA"), 5);
		}

		apagar = true;
		if (cabVO.asInt("PRAZOMAX") != 0) {
			// Unlike the average-term check, this limit comes from the note itself.
			int limite = cabVO.asInt("PRAZOMAX");
			int total = ComercialUtils.prazoMaxMin(cabVO, dwfEntityFacade, 0);
			apagar = false;
			// Caso tenha requisitante (AD_REQUISIT) informado na nota, usa-o na liberacao,
			// caso contrario usa o usuario logado
			BigDecimal codRequisit = ((AuthenticationInfo.getCurrent()).getUserID());
			if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
				codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
			}
			LiberacaoSolicitada liberacao = new LiberacaoSolicitada(
					cabVO.asBigDecimal("NUNOTA"),
					"TGFCAB", 6, BigDecimalUtil.ZERO_VALUE, "", java.math.BigDecimal.valueOf(limite),
					java.math.BigDecimal.valueOf(total), BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, codRequisit);
			liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
			liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
			LiberacaoAlcadaHelper.processarLiberacao(liberacao);
			if (liberacao.isPendente()) {
				rvs.addLiberacaoSolicitada(liberacao);
				rvs.addAviso(
						"  Aguardando Liberação: Prazo de vencimento maior que o máximo permitido no Tipo de Negociação.");
			}
		}

		if (apagar) {
			apagaSolicitacoEvento(cabVO.asBigDecimal("NUNOTA"), 6);
		}

		return mensagens.isEmpty();
	}

	/**
	 * Sets DTVAL on every own-stock row (CODPARC = 0) for this product, origin location, lot and
	 * company. If there is none, it adds zero-quantity rows that copy DTFABRICACAO and CODBARRA
	 * from rows of the same product and lot with the same date, one new row for each match.
	 */
	private void atualizaDtValidade(DynamicVO itemVO) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		String where = "this.CODPROD = ? AND this.CODLOCAL = ? AND this.CONTROLE = ? AND this.CODEMP = ? AND this.CODPARC = 0";
		Object[] args = { itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"),
				itemVO.asString("CONTROLE"), itemVO.asBigDecimal("CODEMP") };
		FinderWrapper estoqueFinder = new FinderWrapper("Estoque", where, args);
		Collection<PersistentLocalEntity> estoqueEntities = dwfFacade.findByDynamicFinder(estoqueFinder);
		if (!estoqueEntities.isEmpty()) {
			for (PersistentLocalEntity estoqueEntity : estoqueEntities) {
				DynamicVO estoqueVO = (DynamicVO) estoqueEntity.getValueObject();
				estoqueVO.setProperty("DTVAL", ultimaDtValidade);
				estoqueEntity.setValueObject((EntityVO) estoqueVO);
			}
		} else {
			// onlydate compares only the day, so rows whose DTVAL differs only in time still
			// match.
			String whereDtFab = "this.CODPROD = ? AND this.CONTROLE = ? AND onlydate(this.DTVAL) = onlydate(?) AND CODPARC = 0";
			Object[] argsDtFab = { itemVO.asBigDecimal("CODPROD"), itemVO.asString("CONTROLE"), ultimaDtValidade };
			FinderWrapper finderDtFab = new FinderWrapper("Estoque", whereDtFab, argsDtFab);
			Collection<DynamicVO> estoquesDtFab = dwfFacade.findByDynamicFinderAsVO(finderDtFab);
			for (DynamicVO estoqueDtFabVO : estoquesDtFab) {
				DynamicVO estoqueVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Estoque");
				estoqueVO.setProperty("CODPROD", itemVO.asBigDecimal("CODPROD"));
				estoqueVO.setProperty("CODLOCAL", itemVO.asBigDecimal("CODLOCAL"));
				estoqueVO.setProperty("CODEMP", itemVO.asBigDecimal("CODEMP"));
				estoqueVO.setProperty("CONTROLE", itemVO.asString("CONTROLE"));
				estoqueVO.setProperty("ESTOQUE", BigDecimal.ZERO);
				estoqueVO.setProperty("DTVAL", ultimaDtValidade);
				estoqueVO.setProperty("DTFABRICACAO", estoqueDtFabVO.asTimestamp("DTFABRICACAO"));
				estoqueVO.setProperty("CODBARRA", estoqueDtFabVO.asString("CODBARRA"));
				dwfFacade.createEntity("Estoque", (EntityVO) estoqueVO);
			}
		}
	}

	/**
	 * Works only when the TOP's CALCICMS is D or B. D moves CST 50..99 down by 50 (52 becomes 2).
	 * E moves 0..49 up by 50 (3 becomes 53). C moves 50..99 down by 50. Values outside these
	 * ranges are left as they are.
	 */
	private void arrumarCSTIPI(String tipMov, DynamicVO itemVO, DynamicVO cabVO) {
		BigDecimal cstIpi = itemVO.asBigDecimalOrZero("CSTIPI");
		String calcIcms = topFaturaVO.asString("CALCICMS");
		boolean topNaoCalculaDigita = "B".equals(calcIcms);

		boolean temIpi = topFaturaVO.asBoolean("TEMIPI");

		if ("D".equals(calcIcms) || topNaoCalculaDigita) {
			if ("D".equals(tipMov)) {
				if (cstIpi.intValue() >= 50 && cstIpi.intValue() <= 99)
					itemVO.setProperty("CSTIPI", cstIpi.subtract(BigDecimal.valueOf(50L)));
			} else if ("E".equals(tipMov)) {
				if (cstIpi.intValue() >= 0 && cstIpi.intValue() <= 49) {
					// For a B TOP with positive quantity and IPI value, when the company does not
					// work with IPI or the TOP has none, the CST becomes -1 instead of moving up.
					if (topNaoCalculaDigita
							&& itemVO.asDouble("QTDNEG") > 0.0D
							&& itemVO.asDouble("VLRIPI") > 0.0D
							&& ((!cabVO.asBoolean("Empresa.EmpresaFinanceiro.TRABCOMIPI") || !temIpi))) {
						itemVO.setProperty("CSTIPI", (BigDecimal.ONE).negate());
					} else {
						itemVO.setProperty("CSTIPI", cstIpi.add(BigDecimal.valueOf(50L)));
					}
				}
			} else if ("C".equals(tipMov) &&
					cstIpi.intValue() >= 50 && cstIpi.intValue() <= 99) {
				boolean sujeitoAoIpi = true;
				// Here temIpi is not checked; only the company flag decides whether the CST
				// becomes -1.
				if (itemVO.asDouble("QTDNEG") > 0.0D && itemVO.asDouble("VLRIPI") > 0.0D
						&& !cabVO.asBoolean("Empresa.EmpresaFinanceiro.TRABCOMIPI")) {
					sujeitoAoIpi = false;
				}
				if (sujeitoAoIpi) {
					itemVO.setProperty("CSTIPI", cstIpi.subtract(BigDecimal.valueOf(50L)));
				} else {
					itemVO.setProperty("CSTIPI", (BigDecimal.ONE).negate());
				}
			}
		}
	}

	/**
	 * False when either VO is null or the item's unit equals the product's own unit; true only
	 * when an alternative unit is registered for the product, unit and lot.
	 */
	private boolean isVolumeAlternativo(DynamicVO itemVO, DynamicVO produtoVO) throws Exception {
		boolean volumeAlternativo = false;

		if ((itemVO != null) && (produtoVO != null)) {
			boolean volumeIgual = produtoVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));

			if (!volumeIgual) {
				DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"),
						itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"));

				volumeAlternativo = (volAltVO != null);
			}
		}

		return volumeAlternativo;
	}

	private boolean isValidarAtualizacaoFinanceiro(DynamicVO topOrigemVO, DynamicVO topFaturaVO) throws Exception {
		boolean isValidar = true;

		boolean ehNotaDeRemessa = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.NotaRemessaHelper.gerarNotaRemessa", false);

		// Validation is skipped only for a remittance note from a sale (P or V) to a purchase (O
		// or C); a missing TOP keeps it on.
		if (ehNotaDeRemessa && (topOrigemVO != null) && (topFaturaVO != null)) {
			boolean origemEhVenda = "P-V".indexOf(topOrigemVO.asString("TIPMOV")) > -1;
			boolean destinoEhCompra = "O-C".indexOf(topFaturaVO.asString("TIPMOV")) > -1;

			// Na nota de remessa de venda para compra nao eh necessario validar
			isValidar = !origemEhVenda || !destinoEhCompra;
		}
		return isValidar;
	}

	/**
	 * Deve somar o valor do desconto negativo na nota destino com o valor do DESTAQUE, além de zerar o PERCDESC
	 * e zerar o VLRDESC
	 */
	private void tratarDescontoNegativoComoDestaqueDeNota(DynamicVO cabVO, DynamicVO itemVO) throws Exception
	{
		// se esta transferencia re-ajustar o desconto
		if(itemVO.asDouble("VLRDESC") < 0 && (paramTransfDescDest || "D".equals(tipMovDestinoPorTipMovOrigem.get(cabOrigemVO.asString("TIPMOV")))))
		{
			DynamicVO topOrigemVO = this.cabOrigemVO.asDymamicVO("TipoOperacao");

			 //verifica o cabecalho de origem é de cupom fiscal
			boolean cabOrigemEhCupomFiscal = "CF".equals(cabOrigemVO.asString("SERIENOTA")) || "S".equals(topOrigemVO.asString("CUPOMFISCAL"));

			//verifica se no item tem quantidade a ser atendida
			boolean temQtdNeg = itemVO.asBigDecimalOrZero("QTDNEG").compareTo(BigDecimal.ZERO) > 0;

			//verifica empresa e TOP destinos atendem à regra
			boolean ehTopNFe = ComercialUtils.ehTopNFE(this.topFaturaVO.asString("NFE"));
			boolean ehEmpresaNFe = ComercialUtils.ehEmpNFE(cabVO);

			// Applies only to a coupon origin, an item with quantity and an NF-e company and TOP.
			if(cabOrigemEhCupomFiscal && temQtdNeg && ehTopNFe && ehEmpresaNFe)
			{
			    int tipoImpKitOrigem = ComercialUtils.getTipoImpressaoItensNota(topOrigemVO.asString("TIPOIMPKIT"), cabOrigemVO.asString("SERIENOTA"));
				int tipoImpKitDestino = ComercialUtils.getTipoImpressaoItensNota(this.topFaturaVO.asString("TIPOIMPKIT"), cfg.getSerie());

				//tratando o campo kit/componente-impressao falta em cima da TOP de origem (do cupom)
				if(tipoImpKitOrigem != tipoImpKitDestino){
					// The rule below depends on the print type, so origin and destination must
					// agree or the adjustment is refused.
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04697", new Exception("A TOP de Cupom Fiscal está com o campo 'Kit/Componentes - Impressão e Livro Fiscal' configurado diferente da TOP de Destino, dessa forma não é possível realizar o ajuste levando o desconto negativo para o Vlr. Destaque."));
				}
				boolean ehComponente = "D".equals(itemVO.asString("USOPROD"));

				//logica para validar se deve passar de VLRDESC para o destaque.
				if( (tipoImpKitDestino == 0 && !ehComponente) //ou o pedido é pra não imprimir kit/componente
						|| (tipoImpKitDestino == 1 && (ehComponente || !ehKit(itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA")))) ) //ou é um item que não deve ser mostrado
				{
					// VLRDESTAQUE 10.00 with VLRDESC -3.50 becomes 13.50. The item discount and
					// the header's total item discount are then zeroed.
					cabVO.setProperty("VLRDESTAQUE", cabVO.asBigDecimalOrZero("VLRDESTAQUE").add(itemVO.asBigDecimalOrZero("VLRDESC").abs()));
					cabVO.setProperty("VLRDESCTOTITEM", BigDecimal.ZERO);
					itemVO.setProperty("VLRDESC", BigDecimal.ZERO);
					itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
					// A set, so several items moved on one note leave a single entry.
					cabComVlrDestaqueDeCupom.add(cabVO.asBigDecimal("NUNOTA"));
				}
			}
		}
	}

	/**
	 * Rebuilds the automatic volume records of every order linked to the note. It then writes each
	 * order's total to that order and the sum of the orders to the note.
	 */
	private void atualizarQtdVolume(BigDecimal nuNota) throws Exception {
		ResultSet rsCalcularQtdVol = null;
		ResultSet rsPedidos = null;
		try {
			// Atualizando os registros de volume com a qtd de volumes relacionados ao pedido
			NativeSql queCalcularQtdVol = new NativeSql(jdbcWrapper);
			queCalcularQtdVol.loadSql(CentralFaturamento.class, "CentralFaturamento_queCalcularQtdVol.sql");
			String funcaoCeil = " CEIL ";

			// No dialeto 1 a funcao CEIL se chama CEILING
			if (jdbcWrapper.getDialect() == 1) {
				funcaoCeil = " CEILING ";
			}

			StringUtils.replaceString("/*FUNCAO_CEIL*/", funcaoCeil, queCalcularQtdVol.getSqlBuf(), false);
			queCalcularQtdVol.setNamedParameter("NUNOTA", nuNota);

			rsCalcularQtdVol = queCalcularQtdVol.executeQuery();

			while (rsCalcularQtdVol.next()) {
				BigDecimal nuPedido = rsCalcularQtdVol.getBigDecimal("NUNOTAORIG");
				BigDecimal codProd = rsCalcularQtdVol.getBigDecimal("CODPROD");
				//@formatter:off
				String codVolume = "0";

				if (StringUtils.isNotEmpty(rsCalcularQtdVol.getString("CODVOLRES"))) {
                    codVolume = rsCalcularQtdVol.getString("CODVOLRES");
                }
				//@formatter:on

				// Removo os registros de volumes, caso já exista
				dwfEntityFacade.removeByCriteria(new FinderWrapper("RegistroVolume",
						" this.DIGITADO = 'N' AND this.NUNOTA = ? AND this.CODPROD = ? AND this.CODVOL = ?",
						new Object[] { nuPedido, codProd, codVolume }));

				DynamicVO regVolumeVO = (DynamicVO) dwfEntityFacade
						.getDefaultValueObjectInstance("RegistroVolume");
				regVolumeVO.setProperty("NUNOTA", nuPedido);
				regVolumeVO.setProperty("CODUSU",
						AuthenticationInfo.getCurrent().getUserID());
				regVolumeVO.setProperty("CODPROD", codProd);
				regVolumeVO.setProperty("CODVOL", codVolume);
				regVolumeVO.setProperty("QTDVOL", rsCalcularQtdVol.getBigDecimal("QTDVOL"));
				regVolumeVO.setProperty("DIGITADO", "N");

				dwfEntityFacade.createEntity("RegistroVolume", (EntityVO) regVolumeVO);
			}

			NativeSql quePedidos = new NativeSql(jdbcWrapper);
			quePedidos.appendSql(" SELECT NUNOTA AS NUPEDIDO ");
			quePedidos.appendSql(" 	, SUM( QTDVOL ) AS QTDVOL ");
			quePedidos.appendSql(" 	FROM TGFVOR VOR ");
			quePedidos.appendSql(" WHERE VOR.NUNOTA IN (SELECT DISTINCT NUNOTAORIG ");
			quePedidos.appendSql(" 						 FROM TGFVAR ");
			quePedidos.appendSql(" 						WHERE NUNOTA = :NUNOTA) ");
			quePedidos.appendSql(" GROUP BY NUNOTA ");
			quePedidos.setNamedParameter("NUNOTA", nuNota);
			rsPedidos = quePedidos.executeQuery();

			BigDecimal qtdTotalVolume = BigDecimal.ZERO;

			// Atualiza o campo QTDVOL do pedido com a qtd de volumes relacionados ao pedido
			while (rsPedidos.next()) {
				// getInt truncates, so an order totalling 0.5 is skipped and its header is left
				// unchanged.
				if (rsPedidos.getInt("QTDVOL") != 0) {
					PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
							new Object[] { rsPedidos.getBigDecimal("NUPEDIDO") });

					DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
					cabVO.setProperty("QTDVOL", rsPedidos.getBigDecimal("QTDVOL"));
					cabEntity.setValueObject((EntityVO) cabVO);

					qtdTotalVolume = qtdTotalVolume.add(rsPedidos.getBigDecimal("QTDVOL"));
				}
			}

			// grava o total de volumes dos pedidos no campo QTDVOL da nota
			if (qtdTotalVolume.longValue() != 0) {
				PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
						new Object[] { nuNota });

				DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
				cabVO.setProperty("QTDVOL", qtdTotalVolume);
				cabEntity.setValueObject((EntityVO) cabVO);
			}
		} finally {
			// Both result sets are closed even when a query or an entity call throws.
			JdbcUtils.closeResultSet(rsCalcularQtdVol);
			JdbcUtils.closeResultSet(rsPedidos);
		}
	}

	/**
	 * Holds warnings, errors and pending release requests in insertion order; duplicates are kept.
	 */
	public static class ResultadoValidacaoSilenciosa {
		private Collection<String> avisos = new ArrayList<String>();
		private Collection<String> erros = new ArrayList<String>();
		private Collection<LiberacaoSolicitada> liberacoesSolicitadas = new ArrayList<LiberacaoSolicitada>();

		public void addAviso(String aviso) {
			avisos.add(aviso);
		}

		public void addErro(String erro) {
			erros.add(erro);
		}

		public void addLiberacaoSolicitada(LiberacaoSolicitada solicitacao) {
			liberacoesSolicitadas.add(solicitacao);
		}
	}

	/**
	 * Copies onto the note the summed gross weight and volume of its origin notes. Example: two
	 * origins of 10 and 5 give PESOBRUTO 15.
	 */
	private void atualizarPesoM3(BigDecimal nuNota) throws Exception {
		ResultSet rsPedidoOrigem = null;
		try {
			NativeSql quePedidoOrigem = new NativeSql(jdbcWrapper);
			quePedidoOrigem.setReuseStatements(true);
			quePedidoOrigem.appendSql(" SELECT SUM(PESOBRUTO) AS PESOBRUTO ");
			quePedidoOrigem.appendSql(" \t , SUM(M3) AS M3 ");
			quePedidoOrigem.appendSql(" FROM TGFCAB CAB ");
			// DISTINCT counts each origin note once, even when several TGFVAR rows link the same
			// pair.
			quePedidoOrigem.appendSql(" WHERE CAB.NUNOTA IN (SELECT DISTINCT NUNOTAORIG FROM TGFVAR WHERE NUNOTA = :NUNOTA) ");
			quePedidoOrigem.setNamedParameter("NUNOTA", nuNota);
			rsPedidoOrigem = quePedidoOrigem.executeQuery();
			// An aggregate without GROUP BY returns one row. With no origins, SUM yields NULL, so
			// both fields are set to null.
			if (rsPedidoOrigem.next()) {
				@SuppressWarnings("rawtypes")
				PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
						new Object[] { nuNota });
				DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
				cabVO.setProperty("PESOBRUTO", rsPedidoOrigem.getBigDecimal("PESOBRUTO"));
				cabVO.setProperty("M3", rsPedidoOrigem.getBigDecimal("M3"));
				cabEntity.setValueObject((EntityVO) cabVO);
			}
		} finally {
			JdbcUtils.closeResultSet(rsPedidoOrigem);
		}
	}

	private void configurarFaturamentoPelaConferencia(Collection notasSelecao) throws Exception {
		// The flag must be computed before the procedure call, which receives it as its argument.
		faturarPelaConferencia = isFaturarPelaConferencia(notasSelecao);
		atualizarPkgEstoqueConferido();
	}

	/**
	 * Returns true only when every selected note has a current conference under a CCO with
	 * CONSIDERAESTCONF = 'S'. Example: 3 selected and 2 counted gives false. An empty selection
	 * gives false.
	 */
	private boolean isFaturarPelaConferencia(Collection notasSelecao) throws Exception {
		boolean todosPossuemConferencia = false;
		NativeSql queFatEstConf = null;
		ResultSet rsFatEstConf = null;
		try {
			queFatEstConf = new NativeSql(jdbcWrapper);
			queFatEstConf.appendSql("SELECT COUNT(*) AS QTDCONFERIDO ");
			queFatEstConf.appendSql("FROM TGFCAB CAB ");
			queFatEstConf.appendSql("INNER JOIN TGFCON2 CON2 ON(CON2.NUCONF = CAB.NUCONFATUAL) ");
			queFatEstConf.appendSql(
					"INNER JOIN TGFTOP TPO ON (CAB.CODTIPOPER = TPO.CODTIPOPER AND CAB.DHTIPOPER = TPO.DHALTER) ");
			queFatEstConf.appendSql("INNER JOIN TGFCCO CCO ON(TPO.NUCCO = CCO.NUCCO) ");
			queFatEstConf.appendSql("WHERE CCO.CONSIDERAESTCONF = 'S' ");
			queFatEstConf.appendSql("AND ${inClause}");
			String inNuMet = SQLUtils.buildINClauseByValues("CAB.NUNOTA", notasSelecao, 1000, false);
			// The ${inClause} placeholder is replaced in the SQL buffer before the query runs.
			StringUtils.replaceString("${inClause}", String.format(" %s ", inNuMet), queFatEstConf.getSqlBuf(), false);
			rsFatEstConf = queFatEstConf.executeQuery();
			if (rsFatEstConf.next()) {
				int qtdConferido = rsFatEstConf.getInt("QTDCONFERIDO");
				int qtdNotas = notasSelecao.size();
				todosPossuemConferencia = qtdConferido > 0 && qtdConferido == qtdNotas;
			}
		} finally {
			JdbcUtils.closeResultSet(rsFatEstConf);
			NativeSql.releaseResources(queFatEstConf);
		}
		return todosPossuemConferencia;
	}

	private void atualizarPkgEstoqueConferido() throws Exception {
		CallableStatement cstm = null;
		try {
			cstm = this.jdbcWrapper.getConnection().prepareCall("{call Stp_FaturarEstoqueConferido(?)}");
			// The procedure takes "S" or "N", not a boolean.
			cstm.setString(1, faturarPelaConferencia ? "S" : "N");
			cstm.execute();
			JdbcUtils.closeStatement(cstm);
		} catch (Throwable e) {
			throw e;
		}
	}

	private void tratarVencimentoPrefixadoNoPedido(DynamicVO cabOrigemVO, BigDecimal nuNotaDestino) throws Exception {
		DynamicVO cabDestinoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
				new Object[] { nuNotaDestino });

		// Prefixed due dates apply only to sales orders becoming sales (P to V) and purchase
		// orders becoming purchases (O to C).
		boolean faturamentoPedidoNotaVenda = "P".equals(cabOrigemVO.asString("TIPMOV"))
				&& "V".equals(cabDestinoVO.asString("TIPMOV"));
		boolean faturamentoPedidoNotaCompra = "O".equals(cabOrigemVO.asString("TIPMOV"))
				&& "C".equals(cabDestinoVO.asString("TIPMOV"));
		if (faturamentoPedidoNotaVenda || faturamentoPedidoNotaCompra) {
			DynamicVO tpvVO = cabDestinoVO.asDymamicVO("TipoNegociacao");
			if (tpvVO.asBoolean("VENCPREFIXPED")) {
				// the CentralFinanceiro instance is reused through the session
				String cacheKey = this.getClass().getName() + ":" + "tratarVencimentoPrefixadoNoPedido_cache@"
						+ CentralFinanceiro.class.getSimpleName();
				// The key joins this class name and CentralFinanceiro's name, so one instance is
				// kept per session.
				CentralFinanceiro centralFinanceiro = (CentralFinanceiro) JapeSession.getProperty(cacheKey);
				if (centralFinanceiro == null) {
					centralFinanceiro = new CentralFinanceiro();
					JapeSession.putProperty(cacheKey, centralFinanceiro);
				}
				centralFinanceiro.inicializaNota(cabDestinoVO, cabOrigemVO);
				centralFinanceiro.fixarVencimentoConformePedido();
			}
		}
	}

	/**
	 * Mutable set of billing options. Three getters derive their result from other fields:
	 * getTipMovDest, isDeixarItemPendente and isFaturaEmEstoque. Set tipMov and the flags before
	 * calling them.
	 */
	public static final class ConfiguracaoFaturamento {
		private BigDecimal codEmpBrinde;
		private BigDecimal codEmpOrdemCarga;
		private BigDecimal codLocalDestino;
		private BigDecimal codLocalDestTransf;
		private BigDecimal codEmpDestTransf;
		private BigDecimal codLocalItem;
		private BigDecimal codParcDestino;
		private BigDecimal codParcTransportadora;
		private BigDecimal codTabPrecoInterCompany;
		private BigDecimal codTipOper;
		private BigDecimal codTipVendaNovo;
		private BigDecimal codParcRemessa;
		private BigDecimal codContatoRemessaPlanejamento;

		private BigDecimal codVeiculo;
		private BigDecimal conta1;
		private BigDecimal conta2;
		private BigDecimal nuConferencia;
		private BigDecimal nuTransf;
		private BigDecimal ordemCarga;
		private BigDecimal seqCarga;
		private BigDecimal vendedor;
		private BigDecimal vlrMoeda;
		private BigDecimal nuNotaModelo;

		private String serie;
		private String serieSeparacao;
		private String tipMov;
		private String tipMovDest;

		private Timestamp dtEntSai;
		private Timestamp dtFaturamento;
		private Timestamp dtVencimentoFinanceiro;
		private Timestamp hrEntSai;

		private boolean confirmarNota;
		private boolean deixarItemPendente;
		private boolean faturaEmEstoque;
		private boolean faturarDestinatario;
		private boolean faturarMarcadoSolCompra;
		private boolean faturarPorParceiro;
		private boolean faturarTransbordo;
		private boolean interCompany;
		private boolean paramDeixarCompraPend;
		private boolean sincronizarSimulacaoFormaPagamento;
		private boolean umaNotaPorPedido;
		private boolean umaNota;
		private boolean temBrinde;
		private boolean usaTopDestino;
		private boolean validarAntesSegundaFase;
		private boolean validarData;
		private boolean validarEstoqueAntes;
		/**
		 * Defaults to true, so callers must opt out explicitly to skip updating the served
		 * quantity.
		 */
		private boolean atualizarQtdAtendida = true;
		private boolean ignorarValidacaoEstoque;
		private boolean incluirNotaPendente;

		private boolean faturamentoNormal;

		private Map<BigDecimal, Map<BigDecimal, BigDecimal>> itensQtdFaturar;

		private Timestamp dtNeg;
		private String numPedido2;
		private boolean faturamentoRemessa;
		private boolean ajustarDescontoNegativo;
		private boolean faturamentoRemessaPlanejamento;
		private boolean planejamentoEntrega;

		private boolean ehWizardFaturamento;

		private boolean usarEmpresaOrigemParaRemessa;
		
		private boolean nfeDevolucaoViaRecusa;
		
		private boolean calcDescSomaOrigem;

		private boolean faturandoServico = false;
		
		private String tipoFaturamento;

		
		private Map<String, BigDecimal> qtdItensFaturamento;
		
		

		/**
		 * Defaults are zero for the codes, accounts and currency value, null for nuConferencia,
		 * and true for faturarMarcadoSolCompra. Callers that test these codes see zero, not null,
		 * until they set them.
		 */
		public ConfiguracaoFaturamento() {
			nuConferencia = null;
			codTipVendaNovo = BigDecimal.ZERO;
			codTipOper = BigDecimal.ZERO;
			vlrMoeda = BigDecimal.ZERO;
			conta1 = BigDecimal.ZERO;
			conta2 = BigDecimal.ZERO;
			faturarMarcadoSolCompra = true;

			// Billing date defaults to the current time passed through TimeUtils.clearTime. It is
			// fixed when the object is built, not when it is used.
			dtFaturamento = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));

			try {
				// The parameter is read once, when the object is built. A null value fails on
				// unboxing and a non-Boolean value fails on the cast. Both are caught along with
				// any other exception, so the flag falls back to false.
				paramDeixarCompraPend = (Boolean) MGECoreParameter.getParameter("com.deixar.ped.compra.pendente");
			} catch (Exception e) {
				paramDeixarCompraPend = false;
			}
		}

		public boolean isIgnorarValidacaoEstoque() {
			return ignorarValidacaoEstoque;
		}

		public void setIgnorarValidacaoEstoque(boolean ignorarValidacaoEstoque) {
			this.ignorarValidacaoEstoque = ignorarValidacaoEstoque;
		}

		public boolean isIncluirNotaPendente() {
			return incluirNotaPendente;
		}

		public void setIncluirNotaPendente(boolean incluirNotaPendente) {
			this.incluirNotaPendente = incluirNotaPendente;
		}

		public void setAtualizarQtdAtendida(boolean atualizarQtdAtendida) {
			this.atualizarQtdAtendida = atualizarQtdAtendida;
		}

		public boolean isAtualizarQtdAtendida() {
			return atualizarQtdAtendida;
		}

		public BigDecimal getCodParcRemessa() {
			return codParcRemessa;
		}

		public void setCodParcRemessa(BigDecimal codParcRemessa) {
			this.codParcRemessa = codParcRemessa;
		}

		public BigDecimal getCodContatoRemessaPlanejamento() {
			return codContatoRemessaPlanejamento;
		}

		public void setCodContatoRemessaPlanejamento(BigDecimal codContatoRemessaPlanejamento) {
			this.codContatoRemessaPlanejamento = codContatoRemessaPlanejamento;
		}

		public BigDecimal getNuNotaModelo() {
			return nuNotaModelo;
		}

		public void setNuNotaModelo(BigDecimal nuNotaModelo) {
			this.nuNotaModelo = nuNotaModelo;
		}

		public BigDecimal getCodEmpBrinde() {
			return codEmpBrinde;
		}

		public BigDecimal getCodEmpOrdemCarga() {
			return codEmpOrdemCarga;
		}

		public BigDecimal getCodLocalDestino() {
			return codLocalDestino;
		}

		public BigDecimal getCodLocalDestTransf() {
			return codLocalDestTransf;
		}

		public void setCodLocalDestTransf(BigDecimal codLocalDestTransf) {
			this.codLocalDestTransf = codLocalDestTransf;
		}

		public BigDecimal getCodLocalItem() {
			return codLocalItem;
		}

		public BigDecimal getCodParcDestino() {
			return codParcDestino;
		}

		public BigDecimal getCodEmpDestTransf() {
			return codEmpDestTransf;
		}

		public void setCodEmpDestTransf(BigDecimal codEmpDestTransf) {
			this.codEmpDestTransf = codEmpDestTransf;
		}

		public BigDecimal getCodParcTransportadora() {
			return codParcTransportadora;
		}

		public BigDecimal getCodTabPrecoInterCompany() {
			return codTabPrecoInterCompany;
		}

		public boolean isUmaNota() {
			return umaNota;
		}

		public void setUmaNota(boolean umaNota) {
			this.umaNota = umaNota;
		}

		public BigDecimal getCodTipOper() {
			return codTipOper;
		}

		public BigDecimal getCodTipVendaNovo() {
			return codTipVendaNovo;
		}

		public BigDecimal getCodVeiculo() {
			return codVeiculo;
		}

		public BigDecimal getConta1() {
			return conta1;
		}

		public BigDecimal getConta2() {
			return conta2;
		}

		public Timestamp getDtEntSai() {
			return dtEntSai;
		}

		public Timestamp getDtFaturamento() {
			return dtFaturamento;
		}

		public Timestamp getHrEntSai() {
			return hrEntSai;
		}

		public BigDecimal getNuConferencia() {
			return nuConferencia;
		}

		public BigDecimal getNuTransf() {
			return nuTransf;
		}

		public BigDecimal getOrdemCarga() {
			return ordemCarga;
		}

		public BigDecimal getSeqCarga() {
			return seqCarga;
		}

		public String getSerie() {
			return serie;
		}

		public String getSerieSeparacao() {
			return serieSeparacao;
		}

		public String getTipMov() {
			return tipMov;
		}

		/**
		 * An explicit setTipMovDest value always wins. Otherwise the value comes from tipMov
		 * through the static origin-to-destination map, and tipMov must be set by then or the
		 * registered CORE_E04698 error is thrown.
		 */
		public String getTipMovDest() {
			if (tipMovDest != null) {
				return tipMovDest;
			} else {
				if (tipMov == null) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04698", new IllegalStateException("Erro interno: tipo de movimento da origem não informado!"));
				}

				// A found value is cached in the field. A later setTipMov therefore no longer
				// changes the destination unless setTipMovDest(null) is called first.
				tipMovDest = tipMovDestinoPorTipMovOrigem.get(tipMov);

				// With no mapping, a single blank is returned and nothing is cached. Each call
				// repeats the lookup, and a tipMov set later can still resolve.
				if (tipMovDest == null) {
					return " ";
				}

				return tipMovDest;
			}
		}

		public BigDecimal getVendedor() {
			return vendedor;
		}

		public BigDecimal getVlrMoeda() {
			return vlrMoeda;
		}

		public boolean isConfirmarNota() {
			return confirmarNota;
		}

		public boolean isDeixarItemPendente() {
			// Because && binds tighter than ||, the parameter applies only together with the
			// tipMov test. tipMov is read only when both flags are false and the parameter is on.
			// It is matched as a substring of "O-C-E", so "O", "C" and "E" each return true. In
			// that case tipMov must not be null, since indexOf(null) throws NullPointerException.
			return deixarItemPendente || validarEstoqueAntes || paramDeixarCompraPend && "O-C-E".indexOf(tipMov) > -1;
		}

		/**
		 * Asking to validate before the second phase also turns this on, even if
		 * setFaturaEmEstoque(false) was called.
		 */
		public boolean isFaturaEmEstoque() {
			return faturaEmEstoque || validarAntesSegundaFase;
		}

		public boolean isFaturarDestinatario() {
			return faturarDestinatario;
		}

		public boolean isFaturarMarcadoSolCompra() {
			return faturarMarcadoSolCompra;
		}

		public boolean isFaturarPorParceiro() {
			return faturarPorParceiro;
		}

		public boolean isFaturarTransbordo() {
			return faturarTransbordo;
		}

		public boolean isInterCompany() {
			return interCompany;
		}

		public boolean isSincronizarSimulacaoFormaPagamento() {
			return sincronizarSimulacaoFormaPagamento;
		}

		public boolean isUmaNotaPorPedido() {
			return umaNotaPorPedido;
		}

		public boolean temBrinde() {
			return temBrinde;
		}

		public boolean isUsaTopDestino() {
			return usaTopDestino;
		}

		public boolean isValidarAntesSegundaFase() {
			return validarAntesSegundaFase;
		}

		public boolean isValidarData() {
			return validarData;
		}

		public boolean isValidarEstoqueAntes() {
			return validarEstoqueAntes;
		}

		public void setCodEmpBrinde(BigDecimal codEmpBrinde) {
			this.codEmpBrinde = codEmpBrinde;
		}

		public void setCodEmpOrdemCarga(BigDecimal codEmpOrdemCarga) {
			this.codEmpOrdemCarga = codEmpOrdemCarga;
		}

		public void setCodLocalDestino(BigDecimal codLocalDestino) {
			this.codLocalDestino = codLocalDestino;
		}

		public void setCodLocalItem(BigDecimal codLocalItem) {
			this.codLocalItem = codLocalItem;
		}

		public void setCodParcDestino(BigDecimal codParcDestino) {
			this.codParcDestino = codParcDestino;
		}

		public void setCodParcTransportadora(BigDecimal codParcTransportadora) {
			this.codParcTransportadora = codParcTransportadora;
		}

		public void setCodTabPrecoInterCompany(BigDecimal codTabPrecoInterCompany) {
			this.codTabPrecoInterCompany = codTabPrecoInterCompany;
		}

		public void setCodTipOper(BigDecimal codTipOper) {
			this.codTipOper = codTipOper;
		}

		public void setCodTipVendaNovo(BigDecimal codTipVendaNovo) {
			this.codTipVendaNovo = codTipVendaNovo;
		}

		public void setCodVeiculo(BigDecimal codVeiculo) {
			this.codVeiculo = codVeiculo;
		}

		public void setConfirmarNota(boolean confirmarNota) {
			this.confirmarNota = confirmarNota;
		}

		public void setConta1(BigDecimal conta1) {
			this.conta1 = conta1;
		}

		public void setConta2(BigDecimal conta2) {
			this.conta2 = conta2;
		}

		public void setDeixarItemPendente(boolean deixarItemPendente) {
			this.deixarItemPendente = deixarItemPendente;
		}

		public void setDtEntSai(Timestamp dtEntSai) {
			this.dtEntSai = dtEntSai;
		}

		public void setDtFaturamento(Timestamp dtFaturamento) {
			this.dtFaturamento = dtFaturamento;
		}

		public void setFaturaEmEstoque(boolean faturaEmEstoque) {
			this.faturaEmEstoque = faturaEmEstoque;
		}

		public void setFaturarDestinatario(boolean faturarDestinatario) {
			this.faturarDestinatario = faturarDestinatario;
		}

		public void setFaturarMarcadoSolCompra(boolean faturarMarcadoSolCompra) {
			this.faturarMarcadoSolCompra = faturarMarcadoSolCompra;
		}

		public void setFaturarPorParceiro(boolean faturarPorParceiro) {
			this.faturarPorParceiro = faturarPorParceiro;
		}

		public void setFaturarTransbordo(boolean faturarTransbordo) {
			this.faturarTransbordo = faturarTransbordo;
		}

		public void setHrEntSai(Timestamp hrEntSai) {
			this.hrEntSai = hrEntSai;
		}

		public void setInterCompany(boolean interCompany) {
			this.interCompany = interCompany;
		}

		public void setNuConferencia(BigDecimal nuConferencia) {
			this.nuConferencia = nuConferencia;
		}

		public void setNuTransf(BigDecimal nuTransf) {
			this.nuTransf = nuTransf;
		}

		public void setOrdemCarga(BigDecimal ordemCarga) {
			this.ordemCarga = ordemCarga;
		}

		public void setSeqCarga(BigDecimal seqCarga) {
			this.seqCarga = seqCarga;
		}

		public void setSerie(String serie) {
			this.serie = serie;
		}

		public void setSerieSeparacao(String serie) {
			this.serieSeparacao = serie;
		}

		public void setSincronizarSimulacaoFormaPagamento(boolean sincronizarSimulacaoFormaPagamento) {
			this.sincronizarSimulacaoFormaPagamento = sincronizarSimulacaoFormaPagamento;
		}

		public void setTipMov(String tipMov) {
			this.tipMov = tipMov;
		}

		public void setTipMovDest(String tipMovDest) {
			this.tipMovDest = tipMovDest;
		}

		public void setUmaNotaPorPedido(boolean umaNotaPorPedido) {
			this.umaNotaPorPedido = umaNotaPorPedido;
		}

		public void setTemBrinde(boolean b) {
			this.temBrinde = b;
		}

		public void setUsaTopDestino(boolean usaTopDestino) {
			this.usaTopDestino = usaTopDestino;
		}

		public void setValidarAntesSegundaFase(boolean validarAntesSegundaFase) {
			this.validarAntesSegundaFase = validarAntesSegundaFase;
		}

		public void setValidarData(boolean validarData) {
			this.validarData = validarData;
		}

		public void setValidarEstoqueAntes(boolean validarEstoqueAntes) {
			this.validarEstoqueAntes = validarEstoqueAntes;
		}

		public void setVendedor(BigDecimal vendedor) {
			this.vendedor = vendedor;
		}

		public void setVlrMoeda(BigDecimal vlrMoeda) {
			this.vlrMoeda = vlrMoeda;
		}

		public Timestamp getDtVencimentoFinanceiro() {
			return dtVencimentoFinanceiro;
		}

		public void setDtVencimentoFinanceiro(Timestamp dtVencimentoFinanceiro) {
			this.dtVencimentoFinanceiro = dtVencimentoFinanceiro;
		}

		public void setItensQtdFaturar(Map<BigDecimal, Map<BigDecimal, BigDecimal>> itensAfaturar) {
			itensQtdFaturar = itensAfaturar;
		}

		public Map<BigDecimal, Map<BigDecimal, BigDecimal>> getItensQtdFaturar() {
			return itensQtdFaturar;
		}

		public boolean isFaturamentoNormal() {
			return faturamentoNormal;
		}

		public void setFaturamentoNormal(boolean faturamentoNormal) {
			this.faturamentoNormal = faturamentoNormal;
		}

		public Timestamp getDtNeg() {
			return dtNeg;
		}

		public void setDtNeg(Timestamp dtNeg) {
			this.dtNeg = dtNeg;
		}

		public String getNumPedido2() {
			return numPedido2;
		}

		public void setNumPedido2(String numPedido2) {
			this.numPedido2 = numPedido2;
		}

		public void setFaturamentoRemessa(boolean faturamentoRemessa) {
			this.faturamentoRemessa = faturamentoRemessa;
		}

		public boolean isFaturamentoRemessa() {
			return faturamentoRemessa;
		}

		public boolean isFaturamentoRemessaPlanejamento() {
			return faturamentoRemessaPlanejamento;
		}

		public void setFaturamentoRemessaPlanejamento(boolean faturamentoRemessaPlanejamento) {
			this.faturamentoRemessaPlanejamento = faturamentoRemessaPlanejamento;
		}

		public Map<String, BigDecimal> getQtdItensFaturamento() {
			return qtdItensFaturamento;
		}

		public void setQtdItensFaturamento(
				Map<String, BigDecimal> qtdItensFaturamento) {
			this.qtdItensFaturamento = qtdItensFaturamento;
		}

		public boolean isPlanejamentoEntrega() {
			return planejamentoEntrega;
		}

		public void setPlanejamentoEntrega(boolean planejamentoEntrega) {
			this.planejamentoEntrega = planejamentoEntrega;
		}

		public void setEhWizardFaturamento(boolean ehWizardFaturamento) {
			this.ehWizardFaturamento = ehWizardFaturamento;
		}

		public boolean isUsarEmpresaOrigemParaRemessa() {
			return usarEmpresaOrigemParaRemessa;
		}
		
		public void setUsarEmpresaOrigemParaRemessa(
				boolean usarEmpresaOrigemParaRemessa) {
			this.usarEmpresaOrigemParaRemessa = usarEmpresaOrigemParaRemessa;
		}

		public boolean isNfeDevolucaoViaRecusa() {
			return nfeDevolucaoViaRecusa;
		}

		public void setNfeDevolucaoViaRecusa(boolean nfeDevolucaoViaRecusa) {
			this.nfeDevolucaoViaRecusa = nfeDevolucaoViaRecusa;
		}
		
		public boolean isCalcDescSomaOrigem() {
			return calcDescSomaOrigem;
		}

		public void setCalcDescSomaOrigem(boolean calcDescSomaOrigem) {
			this.calcDescSomaOrigem = calcDescSomaOrigem;
		}
		
		public boolean isFaturandoServico() {
			return faturandoServico;
		}

		public void setFaturandoServico(boolean faturandoServico) {
			this.faturandoServico = faturandoServico;
		}

		public String getTipoFaturamento() {
			return tipoFaturamento;
		}

		public void setTipoFaturamento(String tipoFaturamento) {
			this.tipoFaturamento = tipoFaturamento;
		}


	}

	/**
	 * Descobre se na origem eh proveniente de uma consolidacao entre varios
	 * rateios
	 * 
	 * @param nuNotaDest
	 */
	private boolean possuiRateioNaOrigem(BigDecimal nuNotaDest) throws Exception {
		// Declared outside the try so the finally block can reach it, whether the query succeeds,
		// returns early or throws.
		NativeSql queRateiosOrigem = null;
		try {
			queRateiosOrigem = new NativeSql(jdbcWrapper, getClass(), "CentralFaturamento_quePossuiRateioNaOrigem.sql");
			queRateiosOrigem.setNamedParameter("NUNOTA", nuNotaDest);
			ResultSet rset = queRateiosOrigem.executeQuery();

			// An empty result means no origin was found and is treated as false.
			if (!rset.next()) {
				return false;
			}

			// Only the first column of the first row counts, and it must exceed 1. A value of 1
			// gives false, and so does 2 or more only when it is greater than 1, so 2 gives true.
			return rset.getInt(1) > 1;
		} finally {
			NativeSql.releaseResources(queRateiosOrigem);
		}
	}

	/**
	 * This runs only with the parameter enabled, and then topFaturaVO must be set. TIPALTDTVENC
	 * "R" turns recalculation on, "M" turns it off, and "P" throws the registered CORE_E04699
	 * error. Any other value, null included, leaves recalculaDtVenc as it was.
	 */
	private void alterarDtVenc() throws Exception {
		if (paramHabilitaTipAltDtVenc) {
			if ("R".equals(topFaturaVO.asString("TIPALTDTVENC"))) {
				recalculaDtVenc = true;
			} else if ("M".equals(topFaturaVO.asString("TIPALTDTVENC"))) {
				recalculaDtVenc = false;
			} else if ("P".equals(topFaturaVO.asString("TIPALTDTVENC"))) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04699", new IllegalStateException("A TOP de faturamento está com o campo 'Tipo de Alteração da Data de Vencimento' marcada para 'Perguntar', mas essa funcionalidade ainda não foi implementada no Meldaria-W."));
			}
		} else {
			// With the parameter off, the TOP field is never read and recalculation is always off.
			recalculaDtVenc = false;
		}
	}
}
