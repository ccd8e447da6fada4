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
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.centrais.KitIndependenteHelper;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.CollectionUtils;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Iterator;
import br.com.meldaria.jape.PersistenceException;
import com.meldaria.util.BigDecimalUtil;
import javax.ejb.RemoveException;
import br.com.meldaria.modelcore.call.service.CallServiceExecutor;
import br.com.meldaria.modelcore.util.ProcessLogger;
import br.com.meldaria.modelcore.util.ProcessLoggerHelper;
import br.com.meldaria.parameter.client.ListBuilder;
import com.meldaria.util.TimeUtils;
import java.text.SimpleDateFormat;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageBroadcaster;
import java.sql.SQLException;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.centrais.HistoricoPedidoHelper;
import br.com.meldaria.modelcore.helper.ArmazensGeraisHelper;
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
import br.com.meldaria.modelcore.RegraDinamicaHelper;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.modelcore.dwfdata.keygen.tgf.FinanceiroKeyGen;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import java.util.Calendar;
import java.util.GregorianCalendar;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.comercial.util.LoteAutomaticoHelper;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import com.meldaria.util.ResultSetDecorator;
import java.text.DecimalFormat;
import org.apache.commons.lang.ArrayUtils;
import java.util.LinkedHashMap;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.UIDGenerator;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;

public class CentralFaturamento {

	/**
	 * Tracks, per origin item, the origin quantity against the quantity already invoiced. Both
	 * start at zero.
	 */
	public static class ResumoItemFaturado {
		private BigDecimal qtdNotaOrigem = BigDecimal.ZERO;
		private BigDecimal qtdFaturada = BigDecimal.ZERO;

		/**
		 * True only while billed stays below open. Equal amounts return false. Comparison goes
		 * through double.
		 */
		public boolean podeTentarFaturar() {
			return qtdNotaOrigem.doubleValue() > qtdFaturada.doubleValue();
		}

		public void addQtdFaturada(BigDecimal qtd) {
			// Sums with mathCtx (64 digits, HALF_UP), so quantities up to 64 significant digits
			// add without rounding.
			this.qtdFaturada = this.qtdFaturada.add(qtd, mathCtx);
		}

		public ResumoItemFaturado() {
			qtdNotaOrigem = BigDecimal.ZERO;
			qtdFaturada = BigDecimal.ZERO;
		}
	}
	/**
	 * Divisions pass this context because BigDecimal.divide without one throws on non-terminating
	 * quotients such as 1/3.
	 */
	private final static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	private static final String[] CAMPOS_TOTAL_ITEM = { "VLRDESC", "BASEIPI", "VLRIPI", "BASEICMS", "VLRICMS",
			"BASESUBSTIT", "BASESUBSTSEMRED", "VLRSUBST", "VLRDESCBONIF", "VLRREPRED", "VLRACRESCDESC", "VLRRETENCAO",
			"BASEISS", "VLRISS", "VLRICMSANT", "BASESUBSTITANT", "VLRSUBSTANT", "BASESTFCPINTANT", "VLRSTFCPINTANT" };
    /**
     * Maps an origin TIPMOV to the destination TIPMOV. getTipMovDest uses it when no destination
     * was set explicitly.
     */
    private static final Map<String, String> tipMovDestinoPorTipMovOrigem;
	private static final int LIMITE_ITENS_ARM = 80;
	/**
	 * Shared by every instance, so it is only touched while synchronized on the map itself.
	 */
	private static final Map faturamentosEmAndamento = new HashMap();
	private static final String FORCAR_COPIA_DE_LIGACOES_TGFCAB = "forcar.copia.de.ligacoes.tgfcab";
	private static final String RECALCULAR = "R";
	private static final String MANTER = "M";
	private static final String PERGUNTAR = "P";
	private static final String STP_LIGA_FATURARESTWMS = "STP_LIGA_FATURARESTWMS";
	private static final String STP_DESLIGA_FATURARESTWMS = "STP_DESLIGA_FATURARESTWMS";
	//Tipos de notas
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
	//Produtos das notas faturadas
	private Collection<String> produtosContagem;
	private Collection<String> servicosContagem;
	//Configuracao do faturamento
	private ConfiguracaoFaturamento cfg;
	private DynamicVO contatoFaturamentoParceiroVO;
	private DynamicVO parceiroFaturamentoVO;
	private DynamicVO cabFaturamentoParceiroVO;
    //Cabecalho da nota de origem
	private DynamicVO cabOrigemVO;
    //Top de faturamento
	private DynamicVO topFaturaVO;
	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbcWrapper;

    /**
     * On the cached path this is a separate list, so changing it leaves the cached instance's list
     * untouched.
     */
    private List<BigDecimal> paramTopsPedidoParcMatriz;
	private Map<BigDecimal, BigDecimal> cenCusVendPorCodParc;
	private Map<BigDecimal, BigDecimal> naturezaPPGPorCodTipVenda;
	/**
	 * Per-TOP caches of whether any RestricaoTop rows exist. A missing key means the TOP has not
	 * been queried yet, so each TOP hits the database at most once per instance.
	 */
	private Map<BigDecimal, Boolean> temRestricaoPorTop;
	private Map<BigDecimal, Boolean> temRestricaoProdutoPorTop;
	/**
	 * The map key is the codigo empresa and the properties are codigo top
	 */
	private Map<BigDecimal, BigDecimal> topConsignacaoPorEmpresa;
	private Map<BigDecimal, DynamicVO> topsPorCodTipOper;
	private Map<BigDecimal, DynamicVO> tpvsPorCodTipVenda;
	private Map<BigDecimal, BigDecimal> notasPorParceiro;

	private String paramCodVolProibido;
	private String paramTopsConsignacaoCompra;
	private String paramTopsConsignacaoVenda;
	private String reservaAnterior;
	private String statusNota;
    /**
     * Falls back to "V" when the parameter is null or empty.
     */
    private String paramTipMovCalculaTaxaBoleto;
	private boolean agrupaTipNegoc;
	private boolean faturaPeloEstWMS;
	private boolean paramAceitaProdRepetido;
	private boolean paramAgruparControle;
	private boolean paramAgruparFatCompra;
	private boolean paramAgruparProdComum;
	private boolean paramAgruparSempre;
	//Controla se deve aprovar o cupom ao faturar
    private boolean paramAprovarCupomFat;
	//Controla se deve confirmar o cupom apos aprova-lo
	private boolean paramImpCupomConf;
	private boolean paramArredondaPercDesc;
	private boolean paramBloqMatriz;
	private boolean paramCACAgrupaTipNegoc;
	private boolean paramCAFAgrupaTipNegoc;
	private boolean paramContratoSoftware;
	//Controla se copia o rateio ao unir pedidos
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
	//Indica se o substituto tributario deve ser embutido no processo de faturamento 
	private boolean paramSTEmbut;
	private boolean paramTaxaBolTpv;
	private boolean paramTaxaNaNota;
	private boolean paramTemExtensaoGarantia;
	//Indica se deve duplicar a liberação de limite ao faturar
	private boolean paramUsaLibLim;
	private boolean paramUtilizaLocal;
	//Controla se a confirmação automática deve parar nos avisos
	private boolean paramValidarCortadas;
	private boolean paramZeraQtdConf;
	private boolean paramZeraQtdConfDev;
	private boolean paramRecalcCodTribTopCalcDigita;
	private boolean paramDevolverCompraCompleta;
	private boolean paramHabilitaTipAltDtVenc;
	private boolean producaoOtica;
	private boolean recalculaFin;
	private boolean recalculaDtVenc;
	//Indica se ainda ha itens a processar
	private boolean temItensAProcessar;
	private boolean transfVendaCompra;
	private boolean validouDtFaturamento;
	//Parâmetro para validar se o cálculo de impostos deve ser feito pela procedure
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
	//TOP de brinde
	private int paramTopBrinde;
	private int paramTopBrindeNF;
	//Parametro para top de faturamento de tabaco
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
    /**
     * Only read when paramUtilizaLocal is on and there is no cached instance.
     */
    private BigDecimal paramCodLocalCuringa;
	private BigDecimal vlrOutrosDescontosParceiro;
	private String serieEspecifica;
	private Map<String, Object> valoresMandatoriosFaturamento;
	private Map<BigDecimal, BigDecimal> mapLocaisComEstoque;
	// Resumo dos itens faturados a partir da nota de remessa atual
	private Map<String, ResumoItemFaturado> resumoOrigemRemessa;
	private Map<BigDecimal, Collection<BigDecimal>> itensExcluidosFaturamento;
	private Map<BigDecimal, Collection<ConferenciaHelper.LoteConferencia>> lotesConferencia;
	private int qtdItensIgnoradosFaltaEstoque;
	private int qtdItensParciaisFaltaEstoque;

	private Set<BigDecimal> cabComVlrDestaqueDeCupom;

	private boolean paramSeparacaoPorAreaConferencia;
    /**
     * Set only by configurarFaturamentoPelaConferencia. It defaults to false until that runs.
     */
    private boolean faturarPelaConferencia;
	private boolean paramUtilSmartCard;
	private CalculoPrecoDinamico calculoPrecoDinamico;
	private boolean paramFaturamentoPorContato;
	private boolean paramFaturamentoPorEnderecoEntrega;
	private boolean paramAtualFinalidadeOperacao;
	private boolean paramCortarItensNaoSeleconados;

    /**
     * These counters belong to the instance and are never reset. Copying the same entity again
     * continues the numbering instead of restarting at 1.
     */
    private int sequenciaMot = 1;
	private int sequenciaST = 1;
	private int sequenciaUM = 1;
	private int sequenciaDA = 1;
	private int sequenciaNT = 1;
	private int sequenciaVP = 1;
	private int sequenciaCM = 1;
	private int sequenciaCEN = 1;

    /**
     * Always read from the parameter store, even when a cached instance is given.
     */
    private boolean paramStIpiEmbutidoComoDescontoItem;
	private boolean paramTransfDescDest;
	private boolean paramForcaGerFinApenasNotaGNRE;
	//Controle para a quantidade máxima de itens de uma nota de venda
	private int maxItensNotaVenda;
	private boolean paramPermiteDevolProdSemEstoque;
	private boolean paramCalculaQtdeMinimaLoteFaturamento;
	private BigDecimal ordemCargaFat;
	// Indica separacao por criterio dos itens
	private boolean separacaoPorCriterioItens;
	private boolean paramForcarBaseVlrISSNuloFaturQuandoZerado;
    /**
     * Valida numero de casas decimais ao realizar o faturamento
     */
    private boolean paramValidarCasasDecimaisFaturamentoNota;
    /**
     * Controla o agrupamento dos kit distintos no faturamento
     */
    private boolean paramBloqAgrupamentoKitDistintoFaturamento;
	private boolean paramMantemFinanceiroSeparacaoProdutoServico;
	private boolean paramValidaSaldoFlexTardioFaturamento;
	private String paramMascarapercdesc;
    /**
     * Always read from the parameter store, even when a cached instance is given.
     */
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

    /**
     * Checks that the source and target TOPs do not update stock or financials twice for the same
     * movement, throwing a registered error when they would. Returns "S" when the origin TOP
     * reserved stock with VALEST on, and "N" otherwise.
     */
    public String validarAtualizacaoFinanceira(DynamicVO topFaturaVO, DynamicVO topOrigemVO, String tipMovCabOrigem) throws Exception {

		String reservaAnterior = "N";


		int fAtualEstAnt = 0;
		boolean fatDevArm = false;


		int fAtualEst;
		if ("B".equals(topFaturaVO.asString("ATUALEST"))) {
			fAtualEst = -1;
		} else if ("R".equals(topFaturaVO.asString("ATUALEST"))
				|| "E".equals(topFaturaVO.asString("ATUALEST"))) {
			fAtualEst = 1;
		} else {
			fAtualEst = 0;
		}

		// Origin stock flag: B gives -1 and E gives 1. R counts as a reservation only when VALEST
		// is S; that case, and R without VALEST, leave the flag at 0.
		if ("B".equals(topOrigemVO.asString("ATUALEST"))) {
			fAtualEstAnt = -1;
		} else if ("R".equals(topOrigemVO.asString("ATUALEST"))
				&& "S".equals(topOrigemVO.asString("VALEST"))) {
			reservaAnterior = "S";
		} else if ("E".equals(topOrigemVO.asString("ATUALEST"))) {
			fAtualEstAnt = 1;
		}

		String provisaoAnt;
		if (topOrigemVO.asInt("ATUALFIN") != 0 && "P".equals(topOrigemVO.asString("TIPATUALFIN"))) {
			provisaoAnt = "S";
		} else {
			provisaoAnt = "N";
		}

		boolean temArmGerais = false;

		// An origin TIPMOV 1 that enters stock, billed by a TIPMOV 2 that reserves, is the
		// general-warehouse return. Only that case may repeat the stock update below.
		if ("1".equals(topOrigemVO.asString("TIPMOV")) && "E".equals(topOrigemVO.asString("ATUALEST")) && "2".equals(topFaturaVO.asString("TIPMOV")) && "R".equals(topFaturaVO.asString("ATUALEST"))) {
			fatDevArm = true;
		}

		if ("S".equals(provisaoAnt) && !"S".equals(topFaturaVO.asString("TEMFINORIGEM")) && isValidarAtualizacaoFinanceiro(topOrigemVO, topFaturaVO)) {
			if ("P".equals(topFaturaVO.asString("TIPATUALFIN")) && !"P".equals(topFaturaVO.asString("TIPMOV"))) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04609", new Exception("O Pedido/Nota de origem provisionou financeiro, a TOP de destino não pode provisionar."));
			} else if (topFaturaVO.asInt("ATUALFIN") == 0 && !"D".equals(topFaturaVO.asString("TIPMOV"))) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04608", new Exception("O Pedido/Nota de origem provisionou financeiro, a TOP de destino tem que atualizar o financeiro."));
			}
		}

		if ("P".equals(tipMovCabOrigem) && fAtualEstAnt == 1 && fAtualEst == -1) {
			if (!"S".equals(topFaturaVO.asString("TEMFINORIGEM")) && topFaturaVO.asInt("ATUALFIN") != 0 && "N".equals(provisaoAnt)) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04613", new Exception("A TOP de origem atualizou o financeiro, a TOP de destino não pode atualizar."));
			}
		} else if ("P-O".indexOf(tipMovCabOrigem) > -1) {
			// Both sides move stock and not in opposite directions, so the stock would be moved
			// twice. For example, origin E (1) with destination B (-1) passes, since 1 equals -1 *
			// -1, but origin E with destination R (1 and 1) is rejected.
			if ("N".equals(reservaAnterior) && fAtualEstAnt != 0 && fAtualEst != 0 && fAtualEstAnt != fAtualEst * -1) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04614", new Exception("A TOP de origem já atualizou estoque, a TOP de destino não pode atualizar."));
			}

			if (!"S".equals(topFaturaVO.asString("TEMFINORIGEM")) && topOrigemVO.asInt("ATUALFIN") != 0 && "N".equals(provisaoAnt)
					&& topFaturaVO.asInt("ATUALFIN") != 0 && topOrigemVO.asInt("ATUALFIN") == topFaturaVO.asInt("ATUALFIN")) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04613", new Exception("A TOP de origem atualizou o financeiro, a TOP de destino não pode atualizar."));
			}
			if (!"N".equals(topFaturaVO.asString("UTILIZAWMS")) && !"N".equals(topOrigemVO.asString("UTILIZAWMS"))) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04615", new Exception("A TOP de origem utiliza WMS, a TOP de destino não pode utilizar."));
			}
		} else if ("V".equals(topFaturaVO.asString("TIPMOV")) && "V".equals(topOrigemVO.asString("TIPMOV"))) {
			if (fAtualEstAnt == fAtualEst && fAtualEstAnt != 0 && "N".equals(topFaturaVO.asString("COMPLEMENTO"))) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04610", new Exception("A atualização de estoque deve ser diferente entre a TOP de origem e a TOP de destino."));
			}
			if ("S".equals(provisaoAnt)) {
				if (topFaturaVO.asInt("ATUALFIN") == 0) {
					throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04612", new Exception("A Nota de origem provisionou financeiro, a TOP de destino tem que atualizar o financeiro."));
				}
			}
			if (!"S".equals(topFaturaVO.asString("TEMFINORIGEM")) && topOrigemVO.asInt("ATUALFIN") != 0 && "N".equals(provisaoAnt) && topFaturaVO.asInt("ATUALFIN") != 0) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04613", new Exception("A TOP de origem atualizou o financeiro, a TOP de destino não pode atualizar."));
			}
		} else if (!temArmGerais) {
			// a devolucao de armazem geral pode repetir a atualizacao de estoque
			if (fAtualEstAnt == fAtualEst && fAtualEstAnt != 0 && "N".equals(topFaturaVO.asString("COMPLEMENTO")) && !fatDevArm) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04610", new Exception("A atualização de estoque deve ser diferente entre a TOP de origem e a TOP de destino."));
			}

			if (!"S".equals(topFaturaVO.asString("TEMFINORIGEM")) && topOrigemVO.asInt("ATUALFIN") == topFaturaVO.asInt("ATUALFIN") && topOrigemVO.asInt("ATUALFIN")!=0 && "N".equals(topFaturaVO.asString("COMPLEMENTO"))) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04611", new Exception("A atualização do financeiro deve ser diferente entre a TOP de origem e a TOP de destino."));
			}
		}
		return reservaAnterior;
    }

    public void addValorMandatorioFaturamento(String campo, Object valor) {
        // Setting the same field again replaces the earlier value.
        valoresMandatoriosFaturamento.put(campo, valor);
    }

	@SuppressWarnings("unchecked")
	public Set<BigDecimal> fatura1(BigDecimal nuNota, JdbcWrapper jdbcWrapper) throws Exception {
		abreCabecalhoNotaOrigem(nuNota, !cfg.isUmaNotaPorPedido());

		return fatura2(Arrays.asList(nuNota), null, jdbcWrapper);
	}

	public Set<BigDecimal> fatura2(Collection<BigDecimal> notasSelecao, BigDecimal nuNotaOrigem, JdbcWrapper jdbcWrapper) throws Exception {
		// The set is reset on every call, so it holds only the notes from the current billing.
		notasFaturadas.clear();

		DynamicVO cabVO;

		Set<BigDecimal> setNunota = new LinkedHashSet<BigDecimal>();

		// Pending approvals are checked for every selected note before any session is opened or
		// data is changed.
		for (BigDecimal nuNota : notasSelecao) {
			LiberacaoAlcadaHelper.validarLiberacoesPendentes(nuNota);
		}

		if (jdbcWrapper == null) {
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E04616", new IllegalArgumentException("Erro interno " + CentralFaturamento.class.getName() + ": JdbcWrapper não informado."));
		}
		this.jdbcWrapper = jdbcWrapper;
		this.jdbcWrapper.openSession();


		// Validação do faturamento p/destinatário com opções de desconto de indenização e de
		// ST embutida
		if (cfg.isFaturarDestinatario() && paramDescIndenizacao) {
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04617", new Exception("Faturamento p/Destinatário não pode ser usado com Desconto por Indenização."));
		}
		if (cfg.isFaturarDestinatario() && paramSTEmbut) {
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04618", new Exception("Faturamento p/Destinatário não pode ser usado com S.T.Embutida."));
		}

		// A single selected note is always billed one note per order. Several notes keep that mode
		// only when it was already set; otherwise the "uma nota" option decides.
		if (notasSelecao.size() == 1 || (notasSelecao.size() > 1 && cfg.umaNotaPorPedido)) {
			cfg.setUmaNotaPorPedido(true);
		} else {
			cfg.setUmaNotaPorPedido(cfg.isUmaNota());
		}

		this.faturaPeloEstWMS = false;
		// The WMS validations are skipped entirely when the session is running a return from WMS
		// receiving.
		if (!((Boolean)JapeSessionContext.getProperty("br.com.meldaria.mgewms.faturamento.devolucao.recebimento", Boolean.FALSE)).booleanValue()) {
			if (!"N".equals(cabOrigemVO.asString("TipoOperacao.UTILIZAWMS"))) {
				try {
					WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
					WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbcWrapper);
					Iterator<?> ite = notasSelecao.iterator();
					while (ite.hasNext()) {
						BigDecimal nuNota = (BigDecimal)ite.next();
						cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

						if (WmsHelper.notaUsaWMS(cabVO)) {
							WmsHelper.validaSituacaoWMS(nuNota, cfg.getTipMov(), cabVO.asString("TipoOperacao.TIPATUALWMS"), jdbcWrapper);
						}
						if ("S".equals(cabVO.asString("Empresa.EmpresaFinanceiro.UTILIZAWMS"))
							&& "B".equals(cabVO.asString("TipoOperacao.TIPATUALWMS")))
						{
							WmsHelper.validarFaturamentoWMS(nuNota, jdbcWrapper);
						}

						// The flag does not depend on the note, so every pass through the loop
						// gives it the same value.
						if(!MGECoreParameter.getParameterAsBoolean("wms.validar.estoque.faturamento")) {
							faturaPeloEstWMS = true;
						}
					}
				} finally {
					// The WMS cache is unregistered even when a validation throws, so it is not
					// left holding this facade and connection.
					WmsHelper.CacheCenter.unregistry();
				}
			}
		}

		configurarFaturamentoPelaConferencia(notasSelecao);

		if (!cfg.isFaturarTransbordo() && !cfg.isUmaNotaPorPedido()) {
			// Faturamento agrupado por parceiro das notas selecionadas
			cfg.setFaturarPorParceiro(true);

			NativeSql queParceiros = new NativeSql(jdbcWrapper);
			queParceiros.loadSql(CentralFaturamento.class, "queParceiros.sql");

			inserirFrom(queParceiros);

			// One placeholder per selected note, added in the same order as the parameters. Three
			// notes give "WHERE CAB.NUNOTA IN( ?,?,? )".
			StringBuffer where = new StringBuffer();
			where.append("WHERE CAB.NUNOTA IN( ");
			Iterator<?> ite = notasSelecao.iterator();
			while (ite.hasNext()) {
				BigDecimal nuNotaParam = (BigDecimal)ite.next();
				where.append('?');
				queParceiros.addParameter(nuNotaParam);
				if (ite.hasNext()) {
					where.append(',');
				}
			}
			where.append(" )");
			// The clause replaces the marker comment inside the loaded SQL file, so the file must
			// keep that marker text.
			StringUtils.replaceString("/*WHERE INCLUIDO NO FONTE*/", where.toString(), queParceiros.getSqlBuf(), false);

			// Because && binds tighter than ||, this reads as three alternatives, one per
			// parameter and its group of destination movement types. When any one holds, sale
			// types are collapsed with MIN so each partner yields a single row.
			if (paramDevQTipVenda && ("D".equals(cfg.getTipMovDest()) || "E".equals(cfg.getTipMovDest()))
					|| (paramCACAgrupaTipNegoc && ("P".equals(cfg.getTipMovDest()) || "V".equals(cfg.getTipMovDest())))
					|| (paramCAFAgrupaTipNegoc && ("O".equals(cfg.getTipMovDest()) || "C".equals(cfg.getTipMovDest())))) {
				agrupaTipNegoc = true;
				StringUtils.replaceString(", CAB.CODTIPVENDA", ", MIN(CAB.CODTIPVENDA) AS CODTIPVENDA ", queParceiros.getSqlBuf(), true);
                queParceiros.getSqlBuf().append("GROUP BY CAB.CODPARC");
				
			} else {
				agrupaTipNegoc = false;
				// Without collapsing, one row is produced per partner and sale type, so one
				// partner can be billed more than once.
				queParceiros.getSqlBuf().append("GROUP BY CAB.CODPARC, CAB.CODTIPVENDA");
			}

			inserirGroupBy(queParceiros);
			ResultSet cliParceiros = queParceiros.executeQuery();
			// Each row is billed separately, with its representative note loaded as the partner
			// header and as the origin header before faturaNormal runs.
			while(cliParceiros.next()){
				BigDecimal nuNotaParc = cliParceiros.getBigDecimal("NUNOTA");
				cabFaturamentoParceiroVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNotaParc });
				carregarDadosFaturamentoEnderecoEntrega();
				abreCabecalhoNotaOrigem(nuNotaParc, !cfg.isUmaNotaPorPedido());
				setNunota.addAll(faturaNormal(notasSelecao, null));
			}
		} else {
			setNunota.addAll(faturaNormal(notasSelecao, nuNotaOrigem));
		}

		// This can delete billed notes that ended up without items, and throws when that happens.
		ajustarComposicaoKitIndependente(setNunota);

		for (BigDecimal nuNotaSelecao : notasSelecao) {
			Collection<?> itensNota = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNotaSelecao }));
			Iterator<?> ite = itensNota.iterator();
			while (ite.hasNext()) {
				PersistentLocalEntity itemNotaEntity = (PersistentLocalEntity)ite.next();
				DynamicVO itemVO = (DynamicVO)itemNotaEntity.getValueObject();
				boolean alterou = false;
				// Pending is cleared only in single-note billing without confirmation, for items
				// that have a checked quantity above zero and FATURAR N or E.
				if (cfg.isUmaNota() && !cfg.isConfirmarNota() && "S".equals(itemVO.asString("PENDENTE"))
						&& itemVO.asBigDecimal("QTDCONFERIDA").compareTo(BigDecimal.ZERO) > 0 && "N-E".indexOf(StringUtils.getNullAsEmpty(itemVO.asString("FATURAR"))) > -1) {
					itemVO.setProperty("PENDENTE", "N");
					alterou = true;
				}
				// The checked quantity is zeroed either by the parameter, when it is nonzero, or,
				// with the parameter off, for the listed destination movement types.
				if ((paramZeraQtdConf && itemVO.asDouble("QTDCONFERIDA") != 0D)
						|| (!paramZeraQtdConf && "8-N-1-2-3-4".indexOf(cfg.getTipMovDest()) > -1)) {
					itemVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
					alterou = true;
				}
				if (paramZeraQtdConfDev
						&& (ehDevolucaoDeCompra(itemVO.asDymamicVO("CabecalhoNota"))|| ehDevolucaoDeVenda(itemVO.asDymamicVO("CabecalhoNota"))) 
						&& itemVO.asDouble("QTDCONFERIDA") != 0D) {
					itemVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
					alterou = true;
				}
				// Marca o item como não pendente conforme a TOP de origem
				if (!cfg.isDeixarItemPendente() && "S".equals(cabOrigemVO.asString("TipoOperacao.MARCARNAOPENDENTE"))) {
					itemVO.setProperty("PENDENTE", "N");
					alterou = true;
				}
				// The item is written back only when a field was changed.
				if (alterou) {
					itemNotaEntity.setValueObject((EntityVO)itemVO);
				}
			}
		}

		return setNunota;
	}

	private void ajustarComposicaoKitIndependente(Set<BigDecimal> notasFaturadas) throws Exception {

		if ((cfg.isFaturaEmEstoque() || cfg.isFaturamentoRemessaPlanejamento()) && KitIndependenteHelper.isKitIndependente()) {
			Collection<BigDecimal> notasRemovidas = new LinkedHashSet<BigDecimal>();
			for (BigDecimal nuNotaFat : notasFaturadas) {
				boolean alterouNota = false;
				StringBuffer whereKits = new StringBuffer();
				whereKits.append("this.NUNOTA = ? AND this.SEQUENCIA IN(SELECT SEQUENCIA FROM TGFITE");
				whereKits.append(" WHERE ");
				whereKits.append("  NUNOTA = ?");
				whereKits.append("  AND CODPROD IN(");

				// Produtos que são kit na nota de origem
				whereKits.append("\tSELECT");
				whereKits.append("\t\tI.CODPROD");
				whereKits.append("\tFROM ");
				whereKits.append("\t   TGFVAR V ");
				whereKits.append("\t\t  INNER JOIN TGFITE I ON (I.NUNOTA = V.NUNOTAORIG AND I.SEQUENCIA = V.SEQUENCIAORIG)");
				whereKits.append("\tWHERE ");
				whereKits.append("\t   V.NUNOTA = V.NUNOTAORIG ");
				whereKits.append("\t   AND V.NUNOTA = ?");
				whereKits.append("\t   AND I.USOPROD <> 'D'))");

				// The same billed note is bound to all three placeholders. Kit products are found
				// through TGFVAR rows that point back to the note itself, excluding items with
				// USOPROD D.
				Collection<PersistentLocalEntity> itensNotaKit = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", whereKits.toString(), new Object[] { nuNotaFat, nuNotaFat, nuNotaFat }));
				for (PersistentLocalEntity itemEntity : itensNotaKit) {
					KitIndependenteHelper kitIndependente = new KitIndependenteHelper((DynamicVO)itemEntity.getValueObject());
					if (kitIndependente.possuiConfiguracaoKit() && cfg.isFaturamentoRemessaPlanejamento()) {
						DynamicVO itemVO = (DynamicVO)itemEntity.getValueObject();
						kitIndependente = new KitIndependenteHelper(itemVO);
						kitIndependente.somarPrecoCompAoKit();
						kitIndependente.somarCustoCompAoKit();
						kitIndependente.distribuirKitAosComp();
						kitIndependente.calculaImpostosComponente();
						alterouNota = true;
					} else if (kitIndependente.possuiConfiguracaoKit() && kitIndependente.isFatKitEstCompleto()) {
						alterouNota = validaKitCompleto(itemEntity, alterouNota);
					}
				}
				verificaRestouItemNaNota(notasRemovidas, nuNotaFat);
				// The note total is recalculated only when a kit item changed its prices or
				// composition.
				if (alterouNota) {
					DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNotaFat });
					calcTotalNota(cabVO);
				}
			}
			// Removal happens after the loop, because removing from the set while iterating over
			// it would raise ConcurrentModificationException.
			notasFaturadas.removeAll(notasRemovidas);
		}
	}

    private void verificaRestouItemNaNota(Collection<BigDecimal> notasRemovidas, BigDecimal nuNotaFat) throws Exception {
		Collection<DynamicVO> itensNotaFaturada = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ? ", new Object[] { nuNotaFat }));
		if (CollectionUtils.isEmpty(itensNotaFaturada)) {
			// The session flag is set before the deletion so that the deletion runs with it in
			// place.
			JapeSession.putProperty("br.com.meldaria.mgecore.delecao.nota.sem.itens.faturados", true);
			CACHelper cacHelper = new CACHelper();
			cacHelper.excluirNota(nuNotaFat);
			notasRemovidas.add(nuNotaFat);
			StringBuilder sb = new StringBuilder();
			sb.append("Nota de Nro Único " + nuNotaFat + " não foi faturada por não possuir itens com estoque suficiente.<br/><br/>");
			// mensagens is read after processaMensagemFaltaEstoque, and each message is appended
			// on its own line after the note number.
			processaMensagemFaltaEstoque();
			for (String msg : mensagens) {
				sb.append(msg).append("\n");
			}
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06008", new Exception(sb.toString()));
		}
    }

	private boolean validaKitCompleto(PersistentLocalEntity itemEntity, boolean alterouNota) throws Exception {
		DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
		Collection<DynamicVO> itensComposicao = KitIndependenteHelper.buscaItensComposicao(itemVO.asBigDecimal("CODPROD"));
		BigDecimal qtdNeg = itemVO.asBigDecimalOrZero("QTDNEG");

		// A product with no composition is not an independent kit, and the flag is returned
		// unchanged.
		if (!CollectionUtils.isNotEmpty(itensComposicao)) {
			return alterouNota;
		}
		
		Map<BigDecimal, ComponenteLigacao> ligacoesPorComponente = new HashMap<BigDecimal, ComponenteLigacao>();
		
		boolean temEstoque = true;
		for (DynamicVO itemComposicaoVO : itensComposicao) {
			// Once any component lacks stock the kit is removed anyway, so the remaining
			// components are not checked.
			if (!temEstoque) {
				break;
			}
			
			StringBuffer whereComponentes = new StringBuffer();
			whereComponentes.append(" this.NUNOTA = ?");
			whereComponentes.append(" AND this.SEQUENCIA IN (SELECT V.SEQUENCIA");
			whereComponentes.append("\t\t\t\t\t\tFROM TGFVAR V");
			whereComponentes.append("\t\t\t\t\t\t  INNER JOIN TGFITE I ON (I.NUNOTA = V.NUNOTA AND I.SEQUENCIA = V.SEQUENCIA)");
			whereComponentes.append("\t\t\t\t\t\tWHERE V.NUNOTA = V.NUNOTAORIG");
			whereComponentes.append("\t\t\t\t\t\t  AND V.NUNOTA = ?");
			whereComponentes.append("\t\t\t\t\t\t  AND V.SEQUENCIAORIG = ?");
			whereComponentes.append("\t\t\t\t\t\t  AND I.CODPROD = ?)");

			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemComposicaoVO.asBigDecimal("CODPROD") });
			
			Collection<PersistentLocalEntity> componenteEntities = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", whereComponentes.toString(),
					new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), itemComposicaoVO.asBigDecimal("CODMATPRIMA") }));
			
			// No linked component line on this note means the component has no stock, so the kit
			// cannot be kept.
			if (CollectionUtils.isEmpty(componenteEntities)) {
				qtdNeg = BigDecimal.ZERO;
				temEstoque = false;
			}

			for (PersistentLocalEntity componenteEntity : componenteEntities) {
				DynamicVO componenteVO = (DynamicVO) componenteEntity.getValueObject();
				BigDecimal qtdAntendida = componenteVO.asBigDecimalOrZero("QTDNEG");
				BigDecimal qtdMistura = itemComposicaoVO.asBigDecimalOrZero("QTDMISTURA");
				BigDecimal qtdComponente = itemVO.asBigDecimalOrZero("QTDNEG").multiply(qtdMistura, BigDecimalUtil.MATH_CTX);
				
				// The expected component quantity is kit QTDNEG times QTDMISTURA, so 5 kits at
				// mixture 2 expect 10. Any other delivered quantity changes the kit.
				if (qtdAntendida.compareTo(qtdComponente) != 0) {
					if (qtdMistura.doubleValue() == qtdAntendida.doubleValue()) {
						qtdNeg = BigDecimal.ONE;
					} else if (qtdMistura.doubleValue() < qtdAntendida.doubleValue()) {
						// Shrinks the kit to what the delivered component quantity supports,
						// truncated to the product's DECQTD decimals. With QTDMISTURA 2 and 7
						// delivered, 7/2 = 3.5 becomes 3 when DECQTD is 0. The result is kept only
						// if it is below the current quantity.
						BigDecimal newQtdNeg = BigDecimalUtil.truncate(qtdAntendida.divide(qtdMistura, BigDecimalUtil.MATH_CTX), prodVO.asInt("DECQTD"));
						if (newQtdNeg.compareTo(qtdNeg) < 0) {
							qtdNeg = newQtdNeg;
						}
					} else if (qtdMistura.doubleValue() > qtdAntendida.doubleValue()) {
						// Less than one kit's worth of this component is available, so the whole
						// kit line is dropped below.
						qtdNeg = BigDecimal.ZERO;
						temEstoque = false;
					}
				}
				
				// Keyed by CODMATPRIMA. If several lines match one component, the last one is
				// kept.
				ComponenteLigacao componenteLigacao = ligacoesPorComponente.get(itemComposicaoVO.asBigDecimalOrZero("CODMATPRIMA"));
				if (componenteLigacao == null) {
					componenteLigacao = new ComponenteLigacao();
					ligacoesPorComponente.put(itemComposicaoVO.asBigDecimalOrZero("CODMATPRIMA"), componenteLigacao);
				}
				componenteLigacao.itemComposicaoVO = itemComposicaoVO;
				componenteLigacao.componenteEntity = componenteEntity;
			}
		}
		
		if (!temEstoque) {
			alterouNota = removeKitIncompleto(itemEntity);
			
			return alterouNota;
		}
		
		// The kit line and its links are rewritten only when the quantity actually changed.
		if (qtdNeg.compareTo(itemVO.asBigDecimalOrZero("QTDNEG")) != 0) {
			alterouNota = ajustaQtdKitCompleto(itemEntity, qtdNeg, ligacoesPorComponente);
		}
		
		return alterouNota;
	}

	private boolean removeKitIncompleto(PersistentLocalEntity itemEntity) throws Exception, RemoveException {
		DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
		
		KitIndependenteHelper kitIndependenteHelper = new KitIndependenteHelper(itemVO);
		// The components are removed before the kit line itself. The method always reports the
		// note as altered.
		kitIndependenteHelper.excluirComponentesAntigo(itemVO);
		itemEntity.remove();
		
		boolean alterouNota = true;
		return alterouNota;
	}

	private boolean ajustaQtdKitCompleto(PersistentLocalEntity itemEntity, BigDecimal qtdNeg, Map<BigDecimal, ComponenteLigacao> ligacoesPorComponente) throws Exception, PersistenceException {
		DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
		
		CentralItemNota centralItemNota = new CentralItemNota();
		itemVO.setProperty("QTDNEG", qtdNeg);
		centralItemNota.recalcularValores("QTDNEG", itemVO.asBigDecimalOrZero("QTDNEG").toString(), itemVO, itemVO.asBigDecimalOrZero("NUNOTA"));
		
		itemEntity.setValueObject((EntityVO) itemVO);
		
		StringBuffer whereVar = new StringBuffer();
		// Only links whose note differs from NUNOTAORIG are selected, that is, links back to the
		// originating order line.
		whereVar.append("this.NUNOTA = ? AND SEQUENCIA = ? AND this.NUNOTA <> this.NUNOTAORIG");
		
		//atualiza pendente do produto pai
		Collection<PersistentLocalEntity> itensLigacaoEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CompraVendavariosPedido", whereVar.toString(), new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") }));
		
		for (PersistentLocalEntity itemLigacaoEntity : itensLigacaoEntity) {
			DynamicVO itemLigacaoVO = (DynamicVO) itemLigacaoEntity.getValueObject();
			
			itemLigacaoVO.setProperty("QTDATENDIDA", qtdNeg);
			
			itemLigacaoEntity.setValueObject((EntityVO) itemLigacaoVO);
			
			atualizaPendenteITEByTGFVAR(itemLigacaoVO);
		}
		
		//Atualiza pendente do filho
		for (ComponenteLigacao componenteLigacao : ligacoesPorComponente.values()) {
			DynamicVO itemComposicaoVO = componenteLigacao.itemComposicaoVO;
			PersistentLocalEntity componenteEntity = componenteLigacao.componenteEntity;
			DynamicVO componeneteVO = (DynamicVO) componenteEntity.getValueObject();
			
			// Each component line gets the new kit quantity times its mixture, so 3 kits at
			// mixture 2 gives 6.
			componeneteVO.setProperty("QTDNEG", qtdNeg.multiply(itemComposicaoVO.asBigDecimalOrZero("QTDMISTURA"), BigDecimalUtil.MATH_CTX));
			
			centralItemNota.recalcularValores("QTDNEG", itemVO.asBigDecimalOrZero("QTDNEG").toString(), itemVO, itemVO.asBigDecimalOrZero("NUNOTA"));
			
			componenteEntity.setValueObject((EntityVO) componeneteVO);
			
			Collection<PersistentLocalEntity> varEntities = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CompraVendavariosPedido", whereVar.toString(), new Object[] { componeneteVO.asBigDecimal("NUNOTA"), componeneteVO.asBigDecimal("SEQUENCIA") }));
			
			for (PersistentLocalEntity varEntity : varEntities) {
				DynamicVO itemLigacaoComponenteVO = (DynamicVO) varEntity.getValueObject();
				
				itemLigacaoComponenteVO.setProperty("QTDATENDIDA", qtdNeg.multiply(itemComposicaoVO.asBigDecimalOrZero("QTDMISTURA"), BigDecimalUtil.MATH_CTX));
				
				varEntity.setValueObject((EntityVO) itemLigacaoComponenteVO);
				
				atualizaPendenteITEByTGFVAR(itemLigacaoComponenteVO);
			}
		}
		
		// Component prices and costs are summed into the kit before the kit is distributed back to
		// them and their taxes are recalculated.
		KitIndependenteHelper kitIndependente = new KitIndependenteHelper(itemVO);
		kitIndependente.somarPrecoCompAoKit();
		kitIndependente.somarCustoCompAoKit();
		kitIndependente.distribuirKitAosComp();
		kitIndependente.calculaImpostosComponente();
		
		// Counted once per kit whose quantity was partially reduced.
		qtdItensParciaisFaltaEstoque++;
		
		boolean alterouNota = true;
		return alterouNota;
	}

	/**
	 * Quando atualiza TGFVAR, atualiza valor pendente na TGFITE
	 */
	private void atualizaPendenteITEByTGFVAR(DynamicVO itemLigacaoVO) throws Exception, PersistenceException {
		Collection<PersistentLocalEntity> itensPedido = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[] { itemLigacaoVO.asBigDecimal("NUNOTAORIG"), itemLigacaoVO.asBigDecimal("SEQUENCIAORIG") }));
		for (PersistentLocalEntity itemPedidoEntityVO : itensPedido) {
			DynamicVO itemPedidoVO = (DynamicVO) itemPedidoEntityVO.getValueObject();
			
			if (cfg.isDeixarItemPendente()) {
				// Pending quantity is the order quantity minus the quantity delivered. With 10
				// ordered and 6 delivered it is 4 and PENDENTE is "S"; zero or below gives "N".
				itemPedidoVO.setProperty("QTDPENDENTE", itemPedidoVO.asBigDecimal("QTDNEG").subtract(itemLigacaoVO.asBigDecimal("QTDATENDIDA")));
				itemPedidoVO.setProperty("PENDENTE", itemPedidoVO.asBigDecimal("QTDPENDENTE").doubleValue() > 0 ? "S" : "N");
			} else {
				itemPedidoVO.setProperty("QTDPENDENTE", BigDecimal.ZERO);
				itemPedidoVO.setProperty("PENDENTE", "N");
			}
			itemPedidoEntityVO.setValueObject((EntityVO) itemPedidoVO);
		}
	}

	/**
	 * Pairs a composition row with the component line on the note that was found for it.
	 */
	private static class ComponenteLigacao {
		DynamicVO itemComposicaoVO;
		PersistentLocalEntity componenteEntity;
	}

	public Collection<BigDecimal> faturar(Collection<BigDecimal> notasSelecao, JdbcWrapper jdbcWrapper) throws Exception {
		return faturar(notasSelecao, null, jdbcWrapper);
	}

	public Collection<BigDecimal> faturar(Collection<BigDecimal> notasSelecao, BigDecimal nuNotaOrigem, JdbcWrapper jdbcWrapper) throws Exception {
		return faturar(notasSelecao, null, nuNotaOrigem, jdbcWrapper);
	}

	/**
	 * Validates the selection, sets confirmed quantities for partial invoicing, then runs fatura1
	 * once per note or fatura2 once for the whole group. Returns generated note numbers in
	 * creation order, without duplicates.
	 */
	public Collection<BigDecimal> faturar(Collection<BigDecimal> notasSelecao, Map<BigDecimal, BigDecimal> vlrMoedaPorNota, BigDecimal nuNotaOrigem, JdbcWrapper jdbcWrapper) throws Exception {
		String idSessaoFaturamento = null;
		try {
			// Registered before the inner try so the outer finally always closes the session. If
			// registration itself throws, the id stays null and nothing is finalized.
			idSessaoFaturamento = registrarSessaoFaturamento(notasSelecao);
			try {
				// The post-invoicing block in the inner finally logs due-date differences under
				// this key, so the logger must exist before any step can fail.
				ProcessLoggerHelper.createLoggerOnSession("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO");
				this.notasImpressaoOpcional.clear();
				this.jdbcWrapper = jdbcWrapper;

				if (notasSelecao.isEmpty()) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E04619", new Exception("Nenhuma nota selecionada para faturamento!"));
				}

				this.qtdItensIgnoradosFaltaEstoque = 0;
				this.qtdItensParciaisFaltaEstoque = 0;

				boolean selecaoMultipla = notasSelecao.size() > 1;
				Collection<BigDecimal> notasFaturadas = new LinkedHashSet<>();
				// The first selected note supplies TIPMOV and TOP when the configuration leaves
				// them unset.
				DynamicVO cabSelecionadaVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{notasSelecao.iterator().next()});
				if (this.cfg.getTipMov() == null) {
					this.cfg.setTipMov(cabSelecionadaVO.asString("TIPMOV"));
					validaParamFatEstPendConf();
				}

				this.validaExigenciaConf(notasSelecao);

				this.validouDtFaturamento = false;
				if (cfg.isValidarData()) {
					validaDtFaturamento();
				}

				if (cfg.getCodTipOper() == null) {
					DynamicVO topVO = cabSelecionadaVO.asDymamicVO("TipoOperacao");
					cfg.setCodTipOper(topVO.asBigDecimal("CODTIPOPER"));
				}
				DynamicVO topVO = ComercialUtils.getTipoOperacao(cfg.getCodTipOper());
				// Entry movements whose TOP has DATARETROFAT take the entry/exit date as
				// negotiation date, so past dates are allowed. Otherwise a date before today is
				// rejected, and an empty date passes; for example, yesterday fails and today
				// passes.
				if (ComercialUtils.ehEntrada(topVO.asString("TIPMOV")) && topVO.asBoolean("DATARETROFAT")) {
					cfg.setDtNeg(cfg.getDtEntSai());
				} else if (cfg.getDtEntSai() != null && TimeUtils.clearTime(cfg.getDtEntSai().getTime()) < TimeUtils.getToday()) {
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
					throw SKError.registry(TSLevel.ERROR, "CORE_E04620", new Exception("Data deve ser maior ou igual a " + sdf.format(new Timestamp(TimeUtils.getToday())) + " ou vazia."));
				}

				// Reset for a single note; the single-note branch below sets it back to true
				// before invoicing.
				if (notasSelecao.size() == 1) {
					cfg.setUmaNotaPorPedido(false);
				}

				if ("8".equals(cfg.getTipMov())) {

					if (selecaoMultipla) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E04621", new Exception("Não é permitido gerar nota com origem de mais de um RD-8."));
					}

					if (!("S".equals(cabSelecionadaVO.asString("PENDENTE")))) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E04622", new Exception("RD-8 origem já está fechado."));
					}
				}


				Collection<DynamicVO> notasSelecaoVOs = new ArrayList<>();
				boolean ignorarValidacaoPermiteCompra = JapeSession.getPropertyAsBoolean("ignorar.validacao.permite.compra", Boolean.FALSE);
				boolean explodirLoteConferencia = false;
				boolean ehNotaDeRemessa = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.NotaRemessaHelper.gerarNotaRemessa", false);
				for (BigDecimal nuNota : notasSelecao) {
					DynamicVO notaVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});

					DynamicVO topOrigemVO = notaVO.asDymamicVO("TipoOperacao");
					DynamicVO configConferenciaVO = topOrigemVO.asDymamicVO("ConfiguracaoConferencia");
					// Applies only when the origin TOP requires conference at invoicing ("F") and
					// this is not a shipment note. Both the conference status and the conferred
					// items must be final.
					if (!ehNotaDeRemessa && configConferenciaVO != null && "F".equals(configConferenciaVO.asString("MOMENTOCONFERENCIA")) &&
							ConferenciaHelper.itensParticipamConferencia(notaVO.asBigDecimal("NUNOTA"))) {
						ConferenciaHelper confHelper = new ConferenciaHelper(notaVO);
						String status = confHelper.getStatusConferenciaAtual();
						if (status == null) {
							throw SKError.registry(TSLevel.ERROR, "CORE_E04652", new Exception(String.format("Conferência exigida pela TOP %s ainda não realizada. (Nro. único = %s)", topOrigemVO.asBigDecimal("CODTIPOPER"), notaVO.asBigDecimal("NUNOTA"))));
						} else if (!"F".equals(status)) {
							throw SKError.registry(TSLevel.ERROR, "CORE_E04651", new Exception(String.format("O status atual da conferência ainda não permite o faturamento (Nro único = %s)", notaVO.asBigDecimal("NUNOTA"))));
						}

						if (confHelper.existeProdutosSujeitosAConferencia(jdbcWrapper, notaVO.asBigDecimal("NUNOTA"))) {
							String statusConf = confHelper.verificarConferenciaFinalizada();
							if (!"F".equals(statusConf)) {
								throw SKError.registry(TSLevel.ERROR, "CORE_E04653", new Exception(String.format("Conferência está finalizada, mas não confere com os itens do pedido ou nota %s.", notaVO.asBigDecimal("NUNOTA"))));
							}
						}

					}

					// Once any note asks for lot detail by conference the flag stays true. Notes
					// whose conference configuration can't be read simply don't change it.
					try {
						if (!explodirLoteConferencia) {
							explodirLoteConferencia = notaVO.asBoolean("TipoOperacao.ConfiguracaoConferencia.EXPLODIRLOTE");
						}
					} catch (Exception e) {
						// ignora quando a configuração de conferência não pode ser lida
					}

					// Membership is tested by substring of "P-V-C", so TIPMOV must not be null
					// here.
					if ("P-V-C".indexOf(notaVO.asString("TIPMOV")) > -1) {

						if ("V-C".indexOf(notaVO.asString("TIPMOV")) > -1 && !((Boolean) JapeSession.getProperty("permite.faturar.plano.producao", Boolean.FALSE)).booleanValue()
								&& notaVO.asDymamicVO("TipoOperacao").asBoolean("GERAPLANPROD")) {
							throw SKError.registry(TSLevel.ERROR, "CORE_E04623", new Exception("Notas/Pedidos cuja TOP gera plano de produção não podem ser faturadas aqui. Use a tela \"Montagem de romaneio\" para faturar corretamente."));
						}

						if (!cfg.isPlanejamentoEntrega()) {

							// An NF-e origin must be approved, unless it has a DPEC registration
							// number or TPEMISNFE is 2.
							if (!"A".equals(notaVO.asString("STATUSNFE")) && !StringUtils.isNotEmpty(notaVO.asString("NUMREGDPEC")) && notaVO.asInt("TPEMISNFE") != 2 && ComercialUtils.ehNFE(notaVO)) {
								throw SKError.registry(TSLevel.ERROR, "CORE_E04624", new Exception("Número Único: " + nuNota + ". Nota NF-e tem que estar \"APROVADA\" para dar origem a outra nota."));
							}

							if (!"A".equals(notaVO.asString("STATUSNFSE")) && ComercialUtils.ehNFSE(notaVO)) {
								throw SKError.registry(TSLevel.ERROR, "CORE_E04625", new Exception("Número Único: " + nuNota + ". Nota NFS-e tem que estar \"APROVADA\" para dar origem a outra nota."));
							}

						}

					}

					// Purchase origins need every product to allow purchase. Purchase returns and
					// the session override skip this check.
					if ("O-C".indexOf(notaVO.asString("TIPMOV")) > -1 && !ignorarValidacaoPermiteCompra && !ehDevolucaoDeCompra(notaVO)) {
						Collection<DynamicVO> itens = notaVO.asCollection("ItemNota");
						for (DynamicVO ite : itens) {
							DynamicVO prodVO = ite.asDymamicVO("Produto");
							if (!prodVO.asBoolean("PERMCOMPPROD")) {
								throw SKError.registry(TSLevel.ERROR, "CORE_E04626", new Exception("Produto " + prodVO.asBigDecimal("CODPROD") + " não permite compra."));
							}
						}
					}

					if (this.cfg.isDeixarItemPendente() && "S".equals(notaVO.asString("TipoOperacao.MARCARNAOPENDENTE"))) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E04627", new Exception("Pedido número único: " + nuNota + ". Top marcada para \"Deixar pedido como NÃO pendente quando faturar com corte\". Com esta configuração não é permitido faturar pela opção: \"Faturar pelo Estoque deixando pendente...\"."));
					}
					notasSelecaoVOs.add(notaVO);
				}

				// Lot detail by conference can't be combined with AGRUPFATSEMP or with grouping
				// several orders into one note.
				if (explodirLoteConferencia) {
					if (paramAgruparSempre) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E04628", new Exception("O parâmetro AGRUPFATSEMP está ligado e ele não é compatível com faturamento de pedidos que usam conferência marcada com 'Detalhar lote pela conferencia'."));
					}

					if (notasSelecao.size() > 1 && !cfg.isUmaNotaPorPedido()) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E04629", new Exception("Para faturar vários pedidos em que algum dos pedidos usa conferência marcada com 'Detalhar lote pela conferencia' é obrigatório marcar a opção 'Uma nota para cada'."));
					}
				}

				Map<String, BigDecimal> qtdItensOriginal = new HashMap<>();
				this.itensExcluidosFaturamento.clear();

				// One reusable statement serves the component lookup for every excluded item and
				// is released after the loop.
				NativeSql sqlKit = new NativeSql(jdbcWrapper);
				sqlKit.setReuseStatements(true);
				sqlKit.appendSql("SELECT SEQUENCIA FROM TGFVAR");
				sqlKit.appendSql(" WHERE TGFVAR.NUNOTAORIG = :NUNOTA");
				sqlKit.appendSql(" AND TGFVAR.NUNOTA = TGFVAR.NUNOTAORIG");
				sqlKit.appendSql(" AND TGFVAR.SEQUENCIAORIG = :SEQUENCIAORIG ");

				// For each item, QTDCONFERIDA ends as QTDPENDENTE minus the quantity to invoice.
				// Example: pending 10, conferred 2, invoice 6 gives a cut of 2 and a new conferred
				// value of 4. Items absent from the map invoice 0.
				if (this.cfg.getQtdItensFaturamento() != null) {

					for (DynamicVO notaVO : notasSelecaoVOs) {
						Collection<PersistentLocalEntity> itensEntity = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
								"this.NUNOTA = ? AND this.USOPROD <> 'D'", new Object[]{notaVO.asBigDecimal("NUNOTA")}));

						for (PersistentLocalEntity itemEntity : itensEntity) {
							DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

							BigDecimal qtdFaturar = BigDecimal.ZERO;

							// Keys must match those in getQtdItensFaturamento: "NUNOTA-SEQUENCIA",
							// or "NUNOTA-CODPARCDESTINO-SEQUENCIA" under delivery planning. The
							// same format is rebuilt in the restore loop below.
							String key;
							if (this.cfg.isPlanejamentoEntrega()) {
								key = itemVO.asBigDecimal("NUNOTA") + "-" + this.cfg.getCodParcDestino() + "-" + itemVO.asBigDecimal("SEQUENCIA");
							} else {
								key = itemVO.asBigDecimal("NUNOTA") + "-" + itemVO.asBigDecimal("SEQUENCIA");
							}

							if (this.cfg.getQtdItensFaturamento().containsKey(key)) {
								qtdFaturar = (BigDecimal) this.cfg.getQtdItensFaturamento().get(key);
							} else if (!paramCortarItensNaoSeleconados) {
								// Remembers the original conferred quantity of unselected items so
								// it can be put back after invoicing when unselected items must
								// not be cut.
								qtdItensOriginal.put(key, itemVO.asBigDecimal("QTDCONFERIDA"));
							}

							BigDecimal qtdCortar = itemVO.asBigDecimal("QTDPENDENTE").subtract(itemVO.asBigDecimalOrZero("QTDCONFERIDA")).subtract(qtdFaturar);
							itemVO.setProperty("QTDCONFERIDA", itemVO.asBigDecimalOrZero("QTDCONFERIDA").add(qtdCortar));

							if ("S".equals(itemVO.asDymamicVO("CabecalhoNota.TipoOperacao").asString("VALIDAAGRUPMIN"))) {
								ComercialUtils.validaAlteracaoCorte(itemVO, itemVO.asDymamicVO("Produto"));
							}

							// Needed so the transient ITEM_EXCLUIDO_FATURAMENTO flag can be set on
							// the value object.
							itemVO.setAceptTransientProperties(true);

							if (qtdFaturar.compareTo(BigDecimal.ZERO) == 0) {
								itemVO.setProperty("ITEM_EXCLUIDO_FATURAMENTO", "S");

								// Com o parâmetro desabilitado, os itens excluídos do faturamento são registrados aqui
								if (!MGECoreParameter.getParameterAsBoolean("wms.validar.estoque.faturamento")) {
									Collection<BigDecimal> sequencias = new ArrayList<>();
									sequencias.add(itemVO.asBigDecimal("SEQUENCIA"));

									// Adds the component sequences of this item to the same list,
									// so the whole set is excluded per note.
									adicionaComponentesItemExcluidoFaturamento(sqlKit, itemVO, sequencias);

									if (!this.itensExcluidosFaturamento.containsKey(itemVO.asBigDecimal("NUNOTA"))) {
										this.itensExcluidosFaturamento.put(itemVO.asBigDecimal("NUNOTA"), sequencias);
									} else {
										this.itensExcluidosFaturamento.get(itemVO.asBigDecimal("NUNOTA")).addAll(sequencias);
									}
								}
							}
							itemEntity.setValueObject((EntityVO) itemVO);
						}
					}
				}

				NativeSql.releaseResources(sqlKit);

				// All notes go to one call. PRE_DEVOLUCAO is used if any note is a purchase or
				// sales return, otherwise PRE_FATURAMENTO.
				if (CallServiceExecutor.isCallServices()) {
					int i = 0;
					boolean ehDevolucao = false;
					CallServiceExecutor executor = new CallServiceExecutor();

					for (DynamicVO notaVO : notasSelecaoVOs) {
						executor.addParam("I", i++, "NUNOTA", notaVO.asBigDecimal("NUNOTA"));
						if (!ehDevolucao) {
							ehDevolucao = this.ehDevolucaoDeCompra(notaVO) || this.ehDevolucaoDeVenda(notaVO);
						}
					}

					if (ehDevolucao) {
						executor.call("PRE_DEVOLUCAO");
					} else {
						executor.call("PRE_FATURAMENTO");
					}
				}

				if ("8-N-1-2-3-4".indexOf(cfg.getTipMov()) > -1) {
					validarContrato(notasSelecaoVOs);
				}

				if ("O-E".indexOf(cfg.getTipMov()) > -1) {
					validarTop(notasSelecaoVOs);
				}

				// Covers a single note, or several notes with "one note per order".
				if (notasSelecaoVOs.size() == 1 || (notasSelecaoVOs.size() > 1 && this.cfg.umaNotaPorPedido)) {

					this.cfg.setUmaNotaPorPedido(true);
					this.cfg.setUmaNota(true);
					for (DynamicVO notaSelecaoVO : notasSelecaoVOs) {
						setVlrMoeda(vlrMoedaPorNota, notaSelecaoVO.asBigDecimal("NUNOTA"));
						// When the currency value from the map is zero, the note's own non-zero
						// VLRMOEDA is used.
						if (BigDecimal.ZERO.compareTo(this.cfg.getVlrMoeda()) == 0 && BigDecimal.ZERO.compareTo(notaSelecaoVO.asBigDecimalOrZero("VLRMOEDA")) != 0) {
							this.cfg.setVlrMoeda(notaSelecaoVO.asBigDecimal("VLRMOEDA"));
						}

						// The WMS receipt flag is set per note and removed in finally, so it never
						// carries over to the next note.
						try {
							if ("C".equals(notaSelecaoVO.asString("TIPMOV"))) {
								if (WmsHelper.notaUsaWMS(notaSelecaoVO)) {
									JapeSessionContext.putProperty("br.com.meldaria.mgewms.faturamento.devolucao.recebimento", Boolean.TRUE);
								}
							}
							// A given nuNotaOrigem replaces each note's own number as the
							// invoicing origin.
							Set<BigDecimal> setNunota = fatura1(nuNotaOrigem == null ? notaSelecaoVO.asBigDecimal("NUNOTA") : nuNotaOrigem, jdbcWrapper);
							if (setNunota != null && setNunota.size() > 0) {
								for (Iterator<BigDecimal> ite = setNunota.iterator(); ite.hasNext(); ) {
									BigDecimal nuNota = ite.next();
									desaprovarPedido(nuNota);
									tratarVencimentoPrefixadoNoPedido(notaSelecaoVO, nuNota);
									notasFaturadas.add(nuNota);
								}
							}
						} finally {
							JapeSessionContext.removeProperty("br.com.meldaria.mgewms.faturamento.devolucao.recebimento");
						}
					}
				} else if (notasSelecaoVOs.size() > 1) {
					try {
						Iterator<?> notasSelecaoIterator = notasSelecaoVOs.iterator();
						DynamicVO notaVO = (DynamicVO) notasSelecaoIterator.next();
						int codTop = notaVO.asInt("TipoOperacao.CODTIPOPERDESTINO");
						int codEmp = notaVO.asInt("CODEMP");
						String antAtualEst = StringUtils.getNullAsEmpty(notaVO.asString("TipoOperacao.ATUALEST"));
						String antProvisaoFin = (notaVO.asInt("TipoOperacao.ATUALFIN") != 0 && "P".equals(notaVO.asString("TipoOperacao.TIPATUALFIN"))) ? "S" : "N";

						this.cabOrigemVO = null;
						this.notasPorParceiro.clear();
						for (Iterator<?> ite = notasSelecaoVOs.iterator(); ite.hasNext(); ) {
							DynamicVO notaSelecaoVO = (DynamicVO) ite.next();

							// Counts the selected notes per partner.
							if (notasPorParceiro.containsKey(notaSelecaoVO.asBigDecimal("CODPARC"))) {
								notasPorParceiro.put(notaSelecaoVO.asBigDecimal("CODPARC"), notasPorParceiro.get(notaSelecaoVO.asBigDecimal("CODPARC")).add(BigDecimal.ONE));
							} else {
								notasPorParceiro.put(notaSelecaoVO.asBigDecimal("CODPARC"), BigDecimal.ONE);
							}

							setVlrMoeda(vlrMoedaPorNota, notaSelecaoVO.asBigDecimal("NUNOTA"));
							if (codTop != notaSelecaoVO.asInt("TipoOperacao.CODTIPOPERDESTINO")) {
								throw SKError.registry(TSLevel.ERROR, "CORE_E04630", new Exception("Programa não está preparado para juntar TOP Destino diferentes."));
							}
							if (this.cfg.isValidarEstoqueAntes() && codEmp != notaSelecaoVO.asInt("CODEMP")) {
								throw SKError.registry(TSLevel.ERROR, "CORE_E04631", new Exception("Programa não está preparado para juntar Empresas diferentes."));
							}
							if ("1-2-3".indexOf(notaSelecaoVO.asString("TIPMOV")) == -1 && !antAtualEst.equals(notaSelecaoVO.asString("TipoOperacao.ATUALEST"))) {
								throw SKError.registry(TSLevel.ERROR, "CORE_E04632", new Exception("Programa não está preparado para juntar Atualizações de Estoque diferentes."));
							}
							String provisaoFin = (notaSelecaoVO.asInt("TipoOperacao.ATUALFIN") != 0 && "P".equals(notaSelecaoVO.asString("TipoOperacao.TIPATUALFIN"))) ? "S" : "N";
							if (!antProvisaoFin.equals(provisaoFin)) {
								throw SKError.registry(TSLevel.ERROR, "CORE_E04633", new Exception("Programa não está preparado para juntar com Provisão Financeira diferentes."));
							}

							// With a given origin the header is opened only once. Without one it
							// is reopened for every note, so the last note remains as origin.
							if ((this.cabOrigemVO == null) && (nuNotaOrigem != null)) {
								abreCabecalhoNotaOrigem(nuNotaOrigem, false);
							} else if (nuNotaOrigem == null) {
								abreCabecalhoNotaOrigem(notaSelecaoVO.asBigDecimal("NUNOTA"), false);
							}

							if (notaSelecaoVO != null) {
								DynamicVO topOrigemVO = notaSelecaoVO.asDymamicVO("TipoOperacao");
								if (topOrigemVO != null && topFaturaVO != null) {
									RestricaoTopUtil.validarRestricaoExcecaoTOPDestino(topOrigemVO.asBigDecimal("CODTIPOPER"), topFaturaVO.asBigDecimal("CODTIPOPER"));
								}
							}

							// The flag is set if any note needs it and stays on for the single
							// fatura2 call.
							if ("C".equals(notaSelecaoVO.asString("TIPMOV"))) {
								if (WmsHelper.notaUsaWMS(notaSelecaoVO)) {
									JapeSessionContext.putProperty("br.com.meldaria.mgewms.faturamento.devolucao.recebimento", Boolean.TRUE);
								}
							}
						}
						notasFaturadas.addAll(fatura2(notasSelecao, nuNotaOrigem, jdbcWrapper));
					} finally {
						JapeSessionContext.removeProperty("br.com.meldaria.mgewms.faturamento.devolucao.recebimento");
					}
				}

				processaMensagemFaltaEstoque();
				processaMensagemEstoqueInsuficiente();

				// Puts back the conferred quantities saved before invoicing.
				if (!paramCortarItensNaoSeleconados && !qtdItensOriginal.isEmpty()) {
					for (DynamicVO notaVO : notasSelecaoVOs) {
						Collection<PersistentLocalEntity> itensEntity = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
								"this.NUNOTA = ? AND this.USOPROD <> 'D'", new Object[]{notaVO.asBigDecimal("NUNOTA")}));

						for (PersistentLocalEntity itemEntity : itensEntity) {
							DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

							String key;
							if (this.cfg.isPlanejamentoEntrega()) {
								key = itemVO.asBigDecimal("NUNOTA") + "-" + this.cfg.getCodParcDestino() + "-" + itemVO.asBigDecimal("SEQUENCIA");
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

				// An empty result is an error only under separation by item criteria; otherwise
				// the empty set is returned.
				if (CollectionUtils.isEmpty(notasFaturadas) && separacaoPorCriterioItens) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E06692", new EstoqueBusinessException(
							"Não existem produtos/quantidades disponíveis para essa operação ou não atendem ao critério de separação.",
							"WEST000036"));
				}

				HashMap<String, Object> dadosMessage = new HashMap<String, Object>();
				dadosMessage.put("NUNOTAS", notasFaturadas);
				this.sendMessageToBroadcaster(dadosMessage);

				return notasFaturadas;
			} finally {
				// Runs even when invoicing fails. For each invoiced note whose TOP is listed in
				// com.tops.recalc.fin.fatur, the financial records are rebuilt and the due dates
				// compared.
				if (!this.notasFaturadas.isEmpty()) {

					for (BigDecimal nunotaFaturada : this.notasFaturadas) {
						DynamicVO cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nunotaFaturada});

						// The parameter is read again for every note.
						List topsRecalcFinanFaturamento = ListBuilder.buildNumericListFromParameter((String) MGECoreParameter.getParameter("com.tops.recalc.fin.fatur"));
						if (topsRecalcFinanFaturamento.contains(cabVO.asBigDecimal("CODTIPOPER"))) {
							CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
							centralFinanceiro.inicializaNota(nunotaFaturada);
							Collection<DynamicVO> oldFin = CentralFinanceiro.getFinanceirosNotaVO(cabVO);
							centralFinanceiro.refazerFinanceiro();
							Collection<DynamicVO> newFin = CentralFinanceiro.getFinanceirosNotaVO(cabVO);

							boolean vctosDiferentes = false;
							// A different count of installments counts as changed but is not
							// logged. Otherwise installments are compared in order, and a null due
							// date on either side also counts as changed.
							if (oldFin.size() != newFin.size()) {
								vctosDiferentes = true;
							} else {
								Iterator<DynamicVO> iteOld = oldFin.iterator();
								Iterator<DynamicVO> iteNew = newFin.iterator();

								while (iteOld.hasNext() && iteNew.hasNext()) {
									DynamicVO oldFinVO = iteOld.next();
									DynamicVO newFinVO = iteNew.next();
									if (oldFinVO.asTimestamp("DTVENC") == null || newFinVO.asTimestamp("DTVENC") == null
											|| oldFinVO.asTimestamp("DTVENC").compareTo(newFinVO.asTimestamp("DTVENC")) != 0) {
										vctosDiferentes = true;

										ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", cabVO.getProperty("NUNOTA") == null ? "0" : cabVO.getProperty("NUNOTA").toString());
										ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFaturamento novo: " +
												newFinVO.asTimestamp("DTVENC") + " CentralFaturamento antigo: " +
												oldFinVO.asTimestamp("DTVENC"));
									}
								}
							}
							if (vctosDiferentes) {
								ProcessLoggerHelper.save("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", new ProcessLoggerHelper.LoggerSaver() {
									@Override
									public void save(final Collection<ProcessLogger> loggers) {
										for (ProcessLogger processLogger : loggers) {
											System.out.println("[LOGGER_DATA_VENCIMENTO_FATURAMENTO] NUNOTA: " + processLogger.getSubID() + ": " + processLogger.getLog());
										}
									}
								});
							}
						}

						// Called for every invoiced note, whether or not its financial records
						// were rebuilt.
						FaturamentoVendaMais.depoisDeFaturarNota(nunotaFaturada, cabVO);
					}
				}
			}
		} finally {
			// Closes the session opened at the start, whether invoicing succeeded or not.
			if (idSessaoFaturamento != null) {
				finalizaSessaoFaturamento(idSessaoFaturamento);
			}
		}
	}

	/**
	 * Envia mensagem via MessageBroadcaster em caso de faturamento de notas.
	 */
	private void sendMessageToBroadcaster(HashMap<String, Object> dadosMessage) {
		// A failure here never reaches the caller.
		try {
			MessageBroadcaster.getSingleton().sendMessage(
					new Message("faturamento", "notas.faturadas", dadosMessage, null));
		} catch (Exception e) {
			// ignore error
		}
	}

	/**
	 * The caller must have loaded sqlKit with a query using NUNOTA and SEQUENCIAORIG and keeps
	 * ownership of it. Rows are appended to the caller's collection, and the result set is closed
	 * even when the query fails.
	 */
	private void adicionaComponentesItemExcluidoFaturamento(NativeSql sqlKit, DynamicVO itemVO,
			Collection<BigDecimal> sequencias) throws Exception, SQLException {
		ResultSet rset = null;
		try {
			sqlKit.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
			sqlKit.setNamedParameter("SEQUENCIAORIG", itemVO.asBigDecimal("SEQUENCIA"));
			rset = sqlKit.executeQuery();
			while (rset.next())
				sequencias.add(rset.getBigDecimal("SEQUENCIA"));
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * Zero adds no message; one gives the singular form, and three gives "3 itens não foram
	 * faturados por falta de estoque.".
	 */
	private void processaMensagemFaltaEstoque() {
		if (this.qtdItensIgnoradosFaltaEstoque > 0) {
			String mensagem = " item não foi faturado por falta de estoque.";
			if (this.qtdItensIgnoradosFaltaEstoque > 1)
				mensagem = " itens não foram faturados por falta de estoque.";
			this.mensagens.add(String.valueOf(this.qtdItensIgnoradosFaltaEstoque) + mensagem);
		}
	}

	private void processaMensagemEstoqueInsuficiente() {
		if (this.qtdItensParciaisFaltaEstoque > 0) {
			String mensagem = " item foi faturado parcialmente por falta de estoque.";
			if (this.qtdItensParciaisFaltaEstoque > 1)
				mensagem = " itens foram faturados parcialmente por falta de estoque.";
			this.mensagens.add(String.valueOf(this.qtdItensParciaisFaltaEstoque) + mensagem);
		}
	}

	public ConfiguracaoFaturamento getConfiguracaoFaturamento() {
		return this.cfg;
	}

	public Collection<ImpressaoSolicitada> getImpressoesSolicitadas() {
		return this.impressoesSolicitadas;
	}

	public Collection<String> getMensagens() {
		return this.mensagens;
	}

	/**
	 * Returns the same collection that hasMsgItensAtualizados checks.
	 */
	public Collection<String> getMsgItensIgnorados() {
		return this.msgItensAtualizadosFaltaEstoque;
	}

	public Collection<BigDecimal> getNotasFaturadas() {
		return this.notasFaturadas;
	}

	public Collection<BigDecimal> getNotasImpressaoOpcional() {
		return this.notasImpressaoOpcional;
	}

	public boolean hasMensagens() {
		return !this.mensagens.isEmpty();
	}

	public boolean hasMsgItensAtualizados() {
		return !this.msgItensAtualizadosFaltaEstoque.isEmpty();
	}

	/**
	 * BigDecimal.equals compares scale, so a code of 1 does not match 1.0.
	 */
	public boolean isTopPedidoParceiroMatriz(BigDecimal codTipOper) {
		return this.paramTopsPedidoParcMatriz.contains(codTipOper);
	}

	public void setConfiguracaoFaturamento(ConfiguracaoFaturamento cfg) {
		this.cfg = cfg;

		validaParamFatEstPendConf();
	}

	/**
	 * With more than one note, each note gets its own destination TOP: the origin TOP's
	 * CODTIPOPERDESTINO when usaTopDestino is on and that code is nonzero, else the configured
	 * TOP; with neither, CORE_E04635 is raised.
	 */
	private void validarTop(Collection<DynamicVO> notasSelecao) throws Exception {
		if (notasSelecao.size() > 1) {
			for (DynamicVO notaVO : notasSelecao) {
				BigDecimal codTop;
				DynamicVO topOrigemVO = notaVO.asDymamicVO("TipoOperacao");
				if (this.cfg.usaTopDestino && topOrigemVO.asInt("CODTIPOPERDESTINO") != 0) {
					codTop = topOrigemVO.asBigDecimal("CODTIPOPERDESTINO");
				} else if (this.cfg.getCodTipOper() != null) {
					codTop = this.cfg.getCodTipOper();
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04635",
							new Exception("Erro interno: o Tipo de Operação não foi informado."));
				}
				DynamicVO topDestinoVO = getTipoOperacao(codTop);
				// Only destination "S" with origin "N" is rejected; any other pair, including null
				// values, passes.
				if ("S".equals(topDestinoVO.asString("VALTBCOMPCR")) && "N".equals(topOrigemVO.asString("VALTBCOMPCR")))
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04634",
							new Exception("Conflito de configurações:\n Para faturamento da nota " +
									notaVO.asBigDecimal("NUNOTA") + " com a TOP " +
									topDestinoVO.asBigDecimal("CODTIPOPER") + "-" + topDestinoVO
									.asString("DESCROPER") +
									", deve ser utilizada a marcação 'Validar Tabela de compra por CR' na TOP de origem."));
			}
		} else {
			// With one note or none, only the configured TOP is used and usaTopDestino is ignored;
			// if no TOP has that code, nothing is checked.
			Collection<DynamicVO> topsDestinoVO = this.dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?",
							new Object[]{this.cfg.getCodTipOper()}));
			if (!topsDestinoVO.isEmpty()) {
				DynamicVO topDestinoVO = topsDestinoVO.iterator().next();
				if ("S".equals(topDestinoVO.asString("VALTBCOMPCR")))
					for (DynamicVO notaVO : notasSelecao) {
						DynamicVO topOrigemVO = notaVO.asDymamicVO("TipoOperacao");
						// A note without an origin TOP is not checked here.
						if (topOrigemVO != null &&
								"N".equals(topOrigemVO.asString("VALTBCOMPCR")))
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04634",
									new Exception("Conflito de configurações:\n Para faturamento da nota " +
											notaVO.asBigDecimal("NUNOTA") + " com a TOP " +
											topDestinoVO.asBigDecimal("CODTIPOPER") + "-" + topDestinoVO
											.asString("DESCROPER") +
											", deve ser utilizada a marcação 'Validar Tabela de compra por CR' na TOP de origem."));
					}
			}
		}
	}

	private NativeSql abreIte(Collection<BigDecimal> notas, String usoProd) throws Exception {
		if (notas == null || notas.size() == 0) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04636",
					new IllegalArgumentException("Nenhuma nota informada para faturamento."));
		}

		if (cfg.isFaturarPorParceiro() && cabFaturamentoParceiroVO == null)
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04637",
					new IllegalStateException("Erro interno: o faturamento por parceiro foi ativado mas nenhum cabeçalho de nota foi informado."));

		// A single note is read directly unless partner billing groups several notes or a
		// conference is given. Transshipment always takes the multi-note path.
		boolean unica = !cfg.isFaturarPorParceiro() || (notas.size() == 1 && cfg.getNuConferencia() == null);
		if (cfg.isFaturarTransbordo())
			unica = false;

		StringBuffer queSomaIte = new StringBuffer();

		Map<String, Object> paramsByName = new HashMap<>();

		if (unica) {
			BigDecimal nuNota = notas.iterator().next();
			// Types "1" and "N" join TGFCAB, which the ORDER BY for type "1" needs for
			// TGFCAB.DTNEG.
			if ("1".equals(cfg.getTipMov()) || "N".equals(cfg.getTipMov())) {
				queSomaIte.append("SELECT TGFITE.* FROM TGFITE, TGFCAB TGFCAB WHERE TGFCAB.NUNOTA = TGFITE.NUNOTA AND TGFITE.NUNOTA = :NUNOTA ");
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
			// For items with USOPROD 'D', PRODUTO_PAI is the parent item's product-location-lot;
			// otherwise it is the product code.
			queSomaIte.append("  CASE WHEN TGFITE.USOPROD = 'D' THEN ( SELECT ");
			// Dialect 0 builds the key with TO_CHAR and ||, other dialects with CAST and +. The
			// key must match across both forms.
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

			if (cfg.getNuConferencia() != null) {
				// Sums the quantity conferred in this conference for each origin item.
				queSomaIte.append(",(SELECT SUM(TGFCOI.QTD) FROM TGFCOI");
				queSomaIte.append(" WHERE TGFCOI.NUCONF = :TGFCOI_NUCONF");
				queSomaIte.append(" AND TGFCOI.NUNOTAORIG = TGFITE.NUNOTA");
				queSomaIte.append(" AND TGFCOI.SEQUENCIAORIG = TGFITE.SEQUENCIA) AS QTDTGFCOI");

				queSomaIte.append(" FROM TGFITE WHERE ");

				paramsByName.put("TGFCOI_NUCONF", cfg.getNuConferencia());
			} else if (!"1".equals(cfg.getTipMov()) && !"N".equals(cfg.getTipMov())) {
				if (faturaPeloEstWMS) {
					queSomaIte.append(", /*QTDWMS*/ FROM TGFITE WHERE ");
				} else if (faturarPelaConferencia) {
					queSomaIte.append(", /*QTDESTCONF*/ FROM TGFITE /*START_MAIN_WHERE*/ WHERE ");
				} else {
					queSomaIte.append(" FROM TGFITE WHERE ");
				}
			} else {
				queSomaIte.append(" FROM TGFITE TGFITE, TGFCAB TGFCAB WHERE TGFCAB.NUNOTA = TGFITE.NUNOTA AND ");
			}

			// When TGFCAB is joined, NUNOTA must be qualified, since both tables have that column.
			if (!"1".equals(cfg.getTipMov()) && !"N".equals(cfg.getTipMov()))
				queSomaIte.append(" NUNOTA IN ( ");
			else
				queSomaIte.append("TGFCAB.NUNOTA IN ( ");

			
			// Note numbers are written as literals; only NUNOTA and TGFCOI_NUCONF are bound as
			// parameters.
			for (Iterator<BigDecimal> ite = notas.iterator(); ite.hasNext();) {
			  BigDecimal nuNotaOrigem = ite.next();
				queSomaIte.append(nuNotaOrigem);
				if (ite.hasNext())
					queSomaIte.append(",");
			}
			queSomaIte.append(" ) ");
		}
		if ("P".equals(cfg.getTipMov()) || "O".equals(cfg.getTipMov())) {
			if (paramTemExtensaoGarantia)
				queSomaIte.append(" AND NOT EXISTS( SELECT 1 FROM TGFGAR WHERE CODGAR = TGFITE.CODPROD ) ");

			if (!producaoOtica)
				queSomaIte.append(" AND PENDENTE = 'S' ");

			if (paramInibeValidacaoMP)
				queSomaIte.append(" AND USOPROD <> 'D' ");
		} else if ("V".equals(cfg.getTipMov()))
			queSomaIte.append(" AND (USOPROD <> 'D' OR QTDNEG <> 0) ");

		if (cabOrigemVO.asInt("CODTIPOPER") == paramTopFechaLote)
			queSomaIte.append(" AND (USOPROD <> 'M') ");

		// Only items with quantity still open pass. ABS lets negative quantities count, e.g.
		// QTDNEG -10, QTDENTREGUE 4, QTDCONFERIDA 0 leaves 6.
		if (!faturaPeloEstWMS && !producaoOtica && !faturarPelaConferencia && !permiteDevolverNotaDeComplementoComQtdZerada()) {
			queSomaIte.append(" AND (ABS(QTDNEG) - ABS(QTDENTREGUE) - QTDCONFERIDA) > 0 ");
		}

		// usoProd is inserted verbatim as an SQL condition inside parentheses.
		if (StringUtils.getEmptyAsNull(usoProd) != null)
			queSomaIte.append(" AND (").append(usoProd).append(")");
		if (!cfg.isFaturarMarcadoSolCompra())
			queSomaIte.append(" AND (TGFITE.SOLCOMPRA IS NULL OR TGFITE.SOLCOMPRA = 'N') ");

		// Partner, contact, sale type and delivery address filters apply only when several notes
		// are grouped.
		if (!cfg.isFaturarTransbordo() && !unica) {
			if (!agrupaTipNegoc) {
				queSomaIte.append(" AND EXISTS ( SELECT 1 FROM TGFCAB CAB WHERE CAB.NUNOTA = TGFITE.NUNOTA ");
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

		if (cfg.getItensQtdFaturar() != null) {
			queSomaIte.append(" AND (");

			for (Iterator<BigDecimal> iteNota = notas.iterator(); iteNota.hasNext(); ) {
				BigDecimal nuNota = iteNota.next();

				// Every note in notas must have an entry with at least one sequence, or the IN
				// list cannot be built.
				Map<BigDecimal, BigDecimal> itens = cfg.getItensQtdFaturar().get(nuNota);

				queSomaIte.append(" (NUNOTA = ").append(nuNota).append(" AND SEQUENCIA IN( ");
				for (Iterator<Map.Entry<BigDecimal, BigDecimal>> ite = itens.entrySet().iterator(); ite.hasNext();) {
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
		} else if (itensExcluidosFaturamento != null && itensExcluidosFaturamento.size() > 0) {
			
			// Each excluded note yields its own AND NOT (...) term.
			queSomaIte.append(" AND NOT ");
			
			for (Iterator<Map.Entry<BigDecimal, Collection<BigDecimal>>> ite = itensExcluidosFaturamento.entrySet().iterator(); ite.hasNext();) {
				Map.Entry<BigDecimal, Collection<BigDecimal>> entry = ite.next();

				BigDecimal nuNota = entry.getKey();
				
				queSomaIte.append(" (TGFITE.NUNOTA = ").append(nuNota).append(" AND SEQUENCIA IN( ");
				Collection<BigDecimal> sequencias = entry.getValue();

				// The counter places separators, because a for-each loop over a Collection has no
				// hasNext.
				int x = 1;
				for (BigDecimal sequencia : sequencias) {
					queSomaIte.append(sequencia);

					if (x != sequencias.size()) {
						queSomaIte.append(" , ");
					}
					x++;
				}
				queSomaIte.append(" ))");
				
				if (ite.hasNext())
					queSomaIte.append(" AND NOT ");
			}
		}

		// Markers used below to copy the main filter and to move the ORDER BY clause
		queSomaIte.append("/*END_MAIN_WHERE*/");

		queSomaIte.append("/*START_ORDER_BY*/");
		queSomaIte.append(" ORDER BY ");

		if ("1".equals(cfg.getTipMov())) {
			queSomaIte.append(" TGFCAB.DTNEG, TGFCAB.NUNOTA, ");
		}

		if (paramOrdenaProdDescTotal) {
			queSomaIte.append(" CASE WHEN (VLRTOT - VLRDESC - VLRREPRED) = 0 THEN 0 ELSE 1 END, ");
		}

		// Billing that groups by product needs lines of the same product, location and lot next to
		// each other. Sequence order is kept only when no grouping applies.
		if ((unica || paramAceitaProdRepetido)
				&& (!paramAgruparFatCompra || !"O".equals(cfg.getTipMov())) && !paramAgruparSempre && !paramAgruparProdComum) {
			if (paramOrdemItens == 0) {
				queSomaIte.append(" SEQUENCIA ");
			} else {
				queSomaIte.append(" CODPROD, CODLOCALORIG, CONTROLE ");
			}
		} else {
			queSomaIte.append(" CODPROD, CODLOCALORIG, CONTROLE ");
		}
		if (!unica) {
			queSomaIte.append(", 1");
		}

		queSomaIte.append("/*END_ORDER_BY*/");

		if (faturaPeloEstWMS) {
			StringBuffer qtdWmsBuf = new StringBuffer();

			// WMS separated quantity, less the delivered quantity unless the backorder cut
			// parameter is on.
			qtdWmsBuf.append(" (SELECT nullValue(SUM(WITE.QTDWMS),0) ");
			if (!MGECoreParameter.getParameterAsBoolean("wms.utilizar.qtdentregue.corte.backorder"))
				qtdWmsBuf.append(" - nullValue(TGFITE.QTDENTREGUE,0) ");
			qtdWmsBuf.append(" FROM TGWITE WITE WHERE TGFITE.NUNOTA = WITE.NUNOTA AND TGFITE.SEQUENCIA = WITE.SEQNOTA) AS QTDSEPWMS");

			// Replaces the marker in whichever SELECT form was written above.
			StringUtils.replaceString("/*QTDWMS*/", qtdWmsBuf.toString(), queSomaIte, true);
		} else if (faturarPelaConferencia) {
			StringBuffer qtdEstConf = new StringBuffer();

			qtdEstConf.append(" (SELECT SUM(nullValue(COI2.QTDCONFVOLPAD,0)) FROM TGFCOI2 COI2 ");
			qtdEstConf.append(" INNER JOIN TGFCON2 CON2 ON(CON2.NUCONF = COI2.NUCONF) ");
			qtdEstConf.append(" INNER JOIN TGFCAB CABCONF ON(CABCONF.NUCONFATUAL = CON2.NUCONF) ");
			qtdEstConf.append(" WHERE CABCONF.NUNOTA = TGFITE.NUNOTA AND ");
			qtdEstConf.append("  \t  COI2.CODPROD = TGFITE.CODPROD AND ");
			qtdEstConf.append(" \t  ( COI2.CONTROLE = TGFITE.CONTROLE ");

			if (ComercialUtils.usaControleAdicionalEstoquePorEmpresa()) {
				qtdEstConf.append("         OR ( EXISTS (SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = TGFITE.CODPROD AND nullValue((SELECT PEM.TIPCONTEST FROM TGFPEM PEM WHERE PEM.CODEMP = TGFITE.CODEMP AND PEM.CODPROD = TGFITE.CODPROD), PRO.TIPCONTEST) = 'L')");
			} else {
				qtdEstConf.append("         OR ( EXISTS (SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = TGFITE.CODPROD AND PRO.TIPCONTEST = 'L')");
			}

			qtdEstConf.append("              AND (COI2.CONTROLE = TGFITE.CONTROLE OR TGFITE.CONTROLE = ' ')");
			qtdEstConf.append("              AND (NOT EXISTS (SELECT 1 FROM TGFCCO C INNER JOIN TGFTOP T ON (C.NUCCO = T.NUCCO) WHERE T.CODTIPOPER = CABCONF.CODTIPOPER AND T.DHALTER = CABCONF.DHTIPOPER AND nullValue(C.EXPLODIRLOTE,'N') = 'S')");
			qtdEstConf.append("                   OR EXISTS (SELECT 1 FROM TGFCCO C INNER JOIN TGFTOP T ON (C.NUCCO = T.NUCCO) WHERE T.CODTIPOPER = CABCONF.CODTIPOPER AND T.DHALTER = CABCONF.DHTIPOPER AND nullValue(C.IGNORACONTROLELOTE,'N') = 'S')");
			qtdEstConf.append("                  )");
			qtdEstConf.append("             )");
			qtdEstConf.append("       )");
			qtdEstConf.append(" )");
			// Spreads the conferred quantity over the note's items for the same product and lot,
			// in proportion to what each still has pending. For example, 10 conferred with this
			// item pending 3 out of 5 gives 6.
			qtdEstConf.append(" * ((TGFITE.QTDNEG - TGFITE.QTDCONFERIDA - TGFITE.QTDENTREGUE) ");
			// When the pending sum is zero, dividing by 1 avoids division by zero.
			qtdEstConf.append(" / (SELECT CASE WHEN SUM(I.QTDNEG - I.QTDCONFERIDA - I.QTDENTREGUE) = 0 THEN 1 ELSE SUM(I.QTDNEG - I.QTDCONFERIDA - I.QTDENTREGUE) END FROM TGFITE I ");

			// Both markers are present only when the conference template was chosen. When
			// nuConferencia is set on a multi-note query, START_MAIN_WHERE is never written and
			// this throws.
			if (queSomaIte.indexOf("/*START_MAIN_WHERE*/") == -1 || queSomaIte.indexOf("/*END_MAIN_WHERE*/") == -1)
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04638",
						new Exception("Erro Interno: Não foi possível montar a consulta que faz o faturamento via Quantidade Conferida."));

			qtdEstConf.append(queSomaIte.substring(queSomaIte.indexOf("/*START_MAIN_WHERE*/") + 20, queSomaIte.indexOf("/*END_MAIN_WHERE*/")));
			qtdEstConf.append("  AND I.NUNOTA = TGFITE.NUNOTA ");

			if (cabOrigemVO != null) {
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

		if (faturarPelaConferencia && !faturaPeloEstWMS) {
			String orderBy = queSomaIte.substring(queSomaIte.indexOf("/*START_ORDER_BY*/") + 18, queSomaIte.indexOf("/*END_ORDER_BY*/"));

			queSomaIte.replace(queSomaIte.indexOf("/*START_ORDER_BY*/"), queSomaIte.indexOf("/*END_ORDER_BY*/"), "");

			queSomaIte.insert(0, "SELECT X.* FROM( ");
			// Keeps rows whose conferred share is positive. Rows with no conference data are kept
			// only if they still have a pending quantity.
			queSomaIte.append(") X WHERE X.QTDESTCONF > 0 OR (X.QTDESTCONF IS NULL AND (X.QTDNEG - X.QTDCONFERIDA - X.QTDENTREGUE) > 0) ");
			queSomaIte.append(orderBy);
		}

		NativeSql sql = new NativeSql(jdbcWrapper);
		// Values are bound by name from paramsByName.
		sql.setReuseStatements(true);
		sql.appendSql(queSomaIte.toString());
		
		for (Map.Entry<String, Object> parameter : paramsByName.entrySet()) {
		  sql.setNamedParameter(parameter.getKey(), parameter.getValue());
		}

		return sql;
	}

	private NativeSql abreIteAgrupada( Collection<BigDecimal> notas, String usoProd ) throws Exception
	{
		NativeSql sql = new NativeSql(jdbcWrapper);
		// CODPROD, CODLOCAL and CONTROLE are left open and bound on each execution, so the
		// prepared statement can be reused.
		sql.setReuseStatements( true );
		sql.appendSql( "SELECT SUM(TGFITE.QTDNEG) AS QTDNEG, SUM(TGFITE.QTDENTREGUE) AS QTDENTREGUE " );
		sql.appendSql( " , SUM(TGFITE.QTDCONFERIDA) AS QTDCONFERIDA " );
		if ( faturaPeloEstWMS )
		{
			// QTDSEPWMS is the WMS-separated quantity minus what was already delivered. For
			// example, QTDWMS 10 and QTDENTREGUE 3 give 7. When the backorder-cut parameter is on,
			// the result stays 10.
			sql.appendSql( " , SUM(nullValue(WITE.QTDWMS,0) " );
			if (!MGECoreParameter.getParameterAsBoolean( "wms.utilizar.qtdentregue.corte.backorder" )) {
				sql.appendSql( "         - nullValue(TGFITE.QTDENTREGUE,0) " );
			}
			sql.appendSql("      ) AS QTDSEPWMS ");
		}
		else if ( faturarPelaConferencia )
		{
			sql.appendSql( " , SUM(nullValue(CONF.QTDESTCONF,0)) AS QTDESTCONF " );
		}
		sql.appendSql(" , SUM(TGFITE.VLRDESC) AS VLRDESC");		
		sql.appendSql( " , SUM(TGFITE.VLRTOT) AS VLRTOT " );
		sql.appendSql( " , SUM(TGFITE.BASEIPI) as BASEIPI " );
		sql.appendSql( " , SUM(TGFITE.VLRIPI) as VLRIPI " );
		sql.appendSql( " , SUM(TGFITE.BASEICMS) as BASEICMS " );
		sql.appendSql( " , SUM(TGFITE.VLRICMS) as VLRICMS " );
		sql.appendSql( " , SUM(TGFITE.BASESUBSTIT) as BASESUBSTIT " );
		sql.appendSql( " , SUM(TGFITE.BASESUBSTSEMRED) as BASESUBSTSEMRED " );
		sql.appendSql( " , SUM(TGFITE.VLRSUBST) as VLRSUBST " );
		sql.appendSql( " , SUM(TGFITE.VLRDESCBONIF) as VLRDESCBONIF " );
		sql.appendSql( " , SUM(TGFITE.VLRREPRED) AS VLRREPRED " );
		sql.appendSql( " , SUM(TGFITE.BASEISS) AS BASEISS " );
		sql.appendSql( " , SUM(TGFITE.VLRISS) AS VLRISS " );
		sql.appendSql( " , SUM(TGFITE.VLRACRESCDESC) as VLRACRESCDESC " );
		sql.appendSql( " , SUM(TGFITE.VLRRETENCAO) AS VLRRETENCAO " );
		// This is a weighted average: items with VLRTOT 100 and 50 and QTDNEG 4 and 2 give 150 / 6
		// = 25.
		sql.appendSql( " , (SUM(TGFITE.VLRTOT) /  SUM(TGFITE.QTDNEG)) AS VLRUNIT " );				
		sql.appendSql( " , SUM(TGFITE.VLRICMSANT) as VLRICMSANT " );
		sql.appendSql( " , SUM(TGFITE.BASESUBSTITANT) AS BASESUBSTITANT "); 
		sql.appendSql( " , SUM(TGFITE.VLRSUBSTANT) AS VLRSUBSTANT ");
		sql.appendSql( " , SUM(TGFITE.BASESTFCPINTANT) AS BASESTFCPINTANT ");
		sql.appendSql( " , SUM(TGFITE.VLRSTFCPINTANT) AS VLRSTFCPINTANT " );
		if (cfg.isFaturarTransbordo()) {
			sql.appendSql( " , TGFPRO.CODVOL" );
			// The two markers must already be in the buffer before the replacements below. If
			// neither mode applies, they stay behind as plain SQL comments.
			sql.appendSql( " FROM TGFITE /*FATWMS_QTDWMS*/ /*FATESTCONF_QTDESTCONF*/, TGFPRO " );
		} else {
			// A value above 1 means the grouped items use more than one unit of volume.
			sql.appendSql( " , COUNT(DISTINCT TGFITE.CODVOL) as CODVOL " );
			sql.appendSql(" FROM TGFITE /*FATWMS_QTDWMS*/ /*FATESTCONF_QTDESTCONF*/ " );
		}

		if ( faturaPeloEstWMS )
		{
			StringUtils.replaceString(  "/*FATWMS_QTDWMS*/", "LEFT JOIN " +
					"(SELECT NUNOTA, SEQNOTA, SUM(QTDWMS) AS QTDWMS FROM TGWITE " +
					"GROUP BY NUNOTA, SEQNOTA) WITE " +
					"ON(WITE.NUNOTA = TGFITE.NUNOTA AND WITE.SEQNOTA = TGFITE.SEQUENCIA)", sql.getSqlBuf() );
		}
		else if ( faturarPelaConferencia )
		{
			String joinStr = null;
			// With per-company stock control, TGFPEM.TIPCONTEST overrides the product's
			// TIPCONTEST. Lot-controlled products ('L') and operations whose type explodes lots
			// are left out of the conference sum.
			if(ComercialUtils.usaControleAdicionalEstoquePorEmpresa()){
				joinStr = "LEFT JOIN "
							+ "(SELECT CABCONF.NUNOTA, COI2.CODPROD, COI2.CODVOL, COI2.CONTROLE, SUM(COI2.QTDCONFVOLPAD) AS QTDESTCONF"
							+ " FROM TGFCOI2 COI2"
							+ " INNER JOIN TGFCON2 CON2 ON(CON2.NUCONF = COI2.NUCONF)"
							+ " INNER JOIN TGFCAB CABCONF ON(CABCONF.NUCONFATUAL = CON2.NUCONF)"
							+ " WHERE NOT EXISTS (SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = COI2.CODPROD"
							+ " AND nullValue((SELECT PEM.TIPCONTEST FROM TGFPEM PEM WHERE PEM.CODEMP = TGFITE.CODEMP AND PEM.CODPROD = TGFITE.CODPROD), PRO.TIPCONTEST) = 'L')"
							+ " AND NOT EXISTS (SELECT 1 FROM TGFCCO C INNER JOIN TGFTOP T ON (C.NUCCO = T.NUCCO)"
							+ " WHERE T.CODTIPOPER = CABCONF.CODTIPOPER AND T.DHALTER = CABCONF.DHTIPOPER AND C.EXPLODIRLOTE = 'S')"
							+ " GROUP BY CABCONF.NUNOTA,COI2.CODPROD, COI2.CODVOL, COI2.CONTROLE) CONF"
							+ " ON (CONF.NUNOTA = TGFITE.NUNOTA AND CONF.CODPROD = TGFITE.CODPROD AND CONF.CONTROLE = TGFITE.CONTROLE)";
			}
			else {
				joinStr = "LEFT JOIN "
							+ "(SELECT CABCONF.NUNOTA, COI2.CODPROD, COI2.CODVOL, COI2.CONTROLE, SUM(COI2.QTDCONFVOLPAD) AS QTDESTCONF"
							+ " FROM TGFCOI2 COI2"
							+ " INNER JOIN TGFCON2 CON2 ON(CON2.NUCONF = COI2.NUCONF)"
							+ " INNER JOIN TGFCAB CABCONF ON(CABCONF.NUCONFATUAL = CON2.NUCONF)"
							+ " WHERE NOT EXISTS (SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = COI2.CODPROD AND PRO.TIPCONTEST = 'L')"
							+ " AND NOT EXISTS (SELECT 1 FROM TGFCCO C INNER JOIN TGFTOP T ON (C.NUCCO = T.NUCCO)"
							+ " WHERE T.CODTIPOPER = CABCONF.CODTIPOPER AND T.DHALTER = CABCONF.DHTIPOPER AND C.EXPLODIRLOTE = 'S')"
							+ " GROUP BY CABCONF.NUNOTA,COI2.CODPROD, COI2.CODVOL, COI2.CONTROLE) CONF"
							+ " ON (CONF.NUNOTA = TGFITE.NUNOTA AND CONF.CODPROD = TGFITE.CODPROD AND CONF.CONTROLE = TGFITE.CONTROLE)";
			}
			StringUtils.replaceString(  "/*FATESTCONF_QTDESTCONF*/", joinStr, sql.getSqlBuf() );
		}

		// A single note with no conference is filtered with a bound :NUNOTA; otherwise the notes
		// go into an IN list. In both cases notas must hold at least one note, since the first
		// element is read here.
		boolean unica = (!cfg.isFaturarPorParceiro() ) || ( (notas.size() == 1) && (cfg.getNuConferencia() == null) );
		
		if (cfg.isFaturarTransbordo()) {
			unica = false; /* No transbordo a consulta agrupada é feita produto a produto, obtendo a quantidade total
			do produto; o where fica sempre no formato IN. */
		}
			
		if ( unica )
		{
			BigDecimal nuNota = notas.iterator().next();
			sql.appendSql( " WHERE TGFITE.NUNOTA = :NUNOTA ");
			sql.setNamedParameter("NUNOTA", nuNota);
		}
		else
		{
			StringBuffer buf = new StringBuffer();
			buf.append( " WHERE TGFITE.NUNOTA IN ( " );
			Iterator<BigDecimal> ite = notas.iterator();
			while ( ite.hasNext() )
			{
				BigDecimal nuNotaOrigem = ite.next();
				buf.append( nuNotaOrigem );
				if ( ite.hasNext() )
				{
					buf.append( "," );
				}
			}
			buf.append( " ) " );
			
			// With no usoProd, the caller must bind :USOPROD and :PRODUTO_PAI. Items of use 'D'
			// match only when their parent item's key (CODPROD-CODLOCALORIG-CONTROLE, via TGFVAR)
			// equals :PRODUTO_PAI.
			if ( StringUtils.isEmpty( usoProd ) )
			{
				buf.append( "AND ((:USOPROD <> 'D' AND TGFITE.USOPROD <> 'D') OR (:USOPROD = 'D' AND TGFITE.USOPROD = 'D' AND " );
				
				// dialeto 0: Oracle
				if (dwfEntityFacade.getJdbcWrapper().getDialect() == 0) {
					buf.append( "(SELECT TO_CHAR(PAI.CODPROD) || '-' || TO_CHAR(PAI.CODLOCALORIG) || '-' || PAI.CONTROLE");
				} else {
					buf.append( "(SELECT CAST(PAI.CODPROD AS VARCHAR) + '-' + CAST(PAI.CODLOCALORIG AS VARCHAR) + '-' + PAI.CONTROLE ");
				}
				
				buf.append( " FROM TGFVAR VAR " );
				buf.append(", TGFITE PAI ");
				buf.append(" WHERE VAR.NUNOTA = TGFITE.NUNOTA ");
				buf.append(" AND VAR.SEQUENCIA = TGFITE.SEQUENCIA ");
				buf.append(" AND VAR.NUNOTAORIG = TGFITE.NUNOTA ");
				buf.append(" AND PAI.NUNOTA = VAR.NUNOTAORIG ");
				buf.append(" AND PAI.SEQUENCIA = VAR.SEQUENCIAORIG ) ");
				buf.append(" = :PRODUTO_PAI)) ");
			}
			
			// In transbordo only the note list filters; there is no partner or sale-type check.
			if(cfg.isFaturarTransbordo()){
				sql.appendSql(buf.toString());
			}
			else if ( !agrupaTipNegoc )
			{
				sql.appendSql( buf.toString() );
				sql.appendSql( " AND EXISTS ( SELECT 1 FROM TGFCAB CAB WHERE CAB.NUNOTA = TGFITE.NUNOTA " );
				sql.appendSql( " AND CAB.CODPARC = " ).appendSql(String.valueOf(cabFaturamentoParceiroVO.asInt( "CODPARC" )));
				// The contact filter goes inside the EXISTS, before it is closed. The
				// delivery-address filter goes after it.
				inserirFiltroPorContato(sql.getSqlBuf());
				sql.appendSql( " AND CAB.CODTIPVENDA = " ).appendSql(String.valueOf(cabFaturamentoParceiroVO.asInt( "CODTIPVENDA" )));
				sql.appendSql(")");
				inserirFiltroEnderecoEntrega(sql.getSqlBuf());
			}
			else
			{
				sql.appendSql( buf.toString() );
				if(!cfg.isFaturarTransbordo()){
					sql.appendSql( " AND EXISTS ( SELECT 1 FROM TGFCAB CAB WHERE CAB.NUNOTA = TGFITE.NUNOTA" );
					sql.appendSql( " AND CAB.CODPARC = " ).appendSql(String.valueOf(cabFaturamentoParceiroVO.asInt( "CODPARC" )));
					inserirFiltroPorContato(sql.getSqlBuf());
					sql.appendSql(")");
					inserirFiltroEnderecoEntrega(sql.getSqlBuf());
				}
			}
		}

		
		sql.appendSql( " AND TGFITE.CODPROD = :CODPROD " );
		if(!cfg.isFaturarTransbordo()){
			sql.appendSql( " AND TGFITE.CODLOCALORIG = :CODLOCAL " );
			sql.appendSql( " AND TGFITE.CONTROLE = :CONTROLE " );			
		}
		
		// indexOf matches "P", "O", "-" and also the empty string, which returns 0 and is treated
		// as an order.
		boolean ehPedido = "P-O".indexOf( cfg.getTipMov() ) > -1;
		if ( ehPedido )
		{
			if ( paramTemExtensaoGarantia )
			{
				sql.appendSql( " AND NOT EXISTS( SELECT 1 FROM TGFGAR WHERE CODGAR = TGFITE.CODPROD )" );
			}

			if (!producaoOtica)
			{
				sql.appendSql( " AND TGFITE.PENDENTE = 'S' " );
			}
						
			if ( paramInibeValidacaoMP )
			{
				sql.appendSql( " AND TGFITE.USOPROD <> 'D' " );
			}
		}
		else if ( "V".equals( cfg.getTipMov() ) || "1".equals( cfg.getTipMov() ) )
		{
			// em vendas, itens de uso 'D' não podem ir com quantidade zerada
			sql.appendSql( " AND (TGFITE.USOPROD <> 'D' OR TGFITE.QTDNEG <> 0) " );
		}

		if ( !(faturaPeloEstWMS || producaoOtica || faturarPelaConferencia) )
		{
			// produção ótica, WMS e conferência faturam sem exigir quantidade pendente
			sql.appendSql(" AND (ABS(TGFITE.QTDNEG) - ABS(TGFITE.QTDENTREGUE) - TGFITE.QTDCONFERIDA) > 0 ");
		}
		
		if (StringUtils.getEmptyAsNull(usoProd) != null)
		{
			// usoProd is raw SQL. The parentheses keep any OR inside it from escaping the AND
			// chain.
			sql.appendSql( " AND (").appendSql( usoProd ).appendSql(")" );
		}
		
		if (!cfg.isFaturarMarcadoSolCompra())
		{
			// adiciona a cláusula com itens que NÃO foram marcados como "Solicitação de Compra"
			sql.appendSql(" AND (TGFITE.SOLCOMPRA IS NULL OR TGFITE.SOLCOMPRA = 'N') ");
		}
		
		//  Somente os itens selecionados para faturar.
		if ( cfg.getItensQtdFaturar() != null )
		{
			// Only the sequence keys of each note's map are used here. Every note in notas needs
			// an entry in getItensQtdFaturar.
			sql.appendSql( " AND (" );
			Iterator<BigDecimal> iteNota = notas.iterator();
			while( iteNota.hasNext() )
			{
				BigDecimal nuNota = iteNota.next();
				Map<BigDecimal, BigDecimal> itens = (Map<BigDecimal, BigDecimal>) cfg.getItensQtdFaturar().get( nuNota );
				sql.appendSql(" (NUNOTA = ").appendSql( nuNota.toString() ).appendSql( " AND SEQUENCIA IN( " );
				Iterator<Map.Entry<BigDecimal, BigDecimal>> ite = itens.entrySet().iterator();
				while ( ite.hasNext() )
				{
					Map.Entry<BigDecimal, BigDecimal> entry = ite.next();
					BigDecimal sequencia = entry.getKey();
					sql.appendSql( sequencia.toString() );
					if ( ite.hasNext() )
					{
						sql.appendSql( " , " );
					}
				}
				sql.appendSql(" ))");
				
				if(iteNota.hasNext()){
					sql.appendSql(" OR ");
				}
			}
			sql.appendSql( " )" );
		}
		else if ( itensExcluidosFaturamento != null && itensExcluidosFaturamento.size() > 0 )
		{
			// Desconsidera os itens excluídos do faturamento.
			sql.appendSql( " AND NOT " );
			Iterator<Map.Entry<BigDecimal, Collection<BigDecimal>>> ite = itensExcluidosFaturamento.entrySet().iterator();
			while( ite.hasNext() )
			{
				Map.Entry<BigDecimal, Collection<BigDecimal>> entry = ite.next();
				BigDecimal nuNota = entry.getKey();
				sql.appendSql(" (TGFITE.NUNOTA = ").appendSql( nuNota.toString() ).appendSql( " AND TGFITE.SEQUENCIA IN( " );
				Collection<BigDecimal> sequencias = entry.getValue();
				int x = 1;
				for ( BigDecimal sequencia : sequencias )
				{
					sql.appendSql( sequencia.toString() );
					if ( x != sequencias.size() )
					{
						sql.appendSql( " , " );
					}
					x++;
				}
				sql.appendSql(" ))");
				
				if(ite.hasNext()){
					sql.appendSql(" AND NOT ");
				}
			}
		}
		
		// Items already copied by TGFVAR into a note of the billing TOP on the same load order are
		// skipped. Grouping by CODVOL yields one row per unit.
		if(cfg.isFaturarTransbordo()){
			sql.appendSql(" AND TGFPRO.CODPROD = TGFITE.CODPROD ");
			sql.appendSql(" AND NOT EXISTS( ");
			sql.appendSql(" SELECT 1 FROM TGFVAR, TGFCAB ");
			sql.appendSql(" WHERE TGFVAR.NUNOTAORIG = TGFITE.NUNOTA ");
			sql.appendSql(" AND TGFVAR.SEQUENCIAORIG = TGFITE.SEQUENCIA ");
			sql.appendSql(" AND TGFCAB.NUNOTA = TGFVAR.NUNOTA ");
			sql.appendSql(" AND TGFCAB.CODTIPOPER = :CODTIPOPER ");	
			sql.appendSql(" AND TGFCAB.ORDEMCARGA = :ORDEMCARGA) ");
			
			sql.appendSql(" GROUP BY TGFPRO.CODVOL ");
			
			sql.setNamedParameter("CODTIPOPER", topFaturaVO.asBigDecimal("CODTIPOPER"));
			sql.setNamedParameter("ORDEMCARGA", cfg.getOrdemCarga());
		}
		
		sql.setNamedParameter("SEQUENCIA", null);
		
		return sql;
	}

	private boolean isFaturamentoPorEnderecoEntrega() throws Exception {
		// This applies only when the parameter is on and the origin header is an order (TIPMOV
		// 'P').
		return paramFaturamentoPorEnderecoEntrega && cabOrigemVO != null && "P".equals(cabOrigemVO.asString("TIPMOV"));
	}

	private boolean isFaturamentoPorContato() throws Exception {
		return paramFaturamentoPorContato && cabOrigemVO != null && "P".equals(cabOrigemVO.asString("TIPMOV"));
	}

	/**
	 * The contact is loaded only when the partner delivers to the contact's address and the header
	 * has a non-zero CODCONTATO. Any lookup failure is rethrown as CORE_E04639 with the note
	 * number.
	 */
	private void carregarDadosFaturamentoEnderecoEntrega() throws Exception {
		if(isFaturamentoPorEnderecoEntrega()) {
			try{
				parceiroFaturamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] {cabFaturamentoParceiroVO.asBigDecimal("CODPARC")});
				if(parceiroFaturamentoVO.asBoolean("ENTREGAENDCONTATO") && (cabFaturamentoParceiroVO.asBigDecimalOrZero("CODCONTATO").intValue() != 0)) {	
					contatoFaturamentoParceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contato", new Object[] {cabFaturamentoParceiroVO.asBigDecimal("CODPARC"), cabFaturamentoParceiroVO.asBigDecimal("CODCONTATO")});
				}
			}catch(Exception ex) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04639", new Exception("Ocorreu um erro no agrupamento por endereço de entrega. Erro: Não foi possível encontrar o contato do pedido de Nro. único " + cabFaturamentoParceiroVO.asBigDecimal("NUNOTA") + "."));
			}
		}
	}

	/**
	 * Substitui o marcador do FROM pelos joins de parceiro e contato quando o faturamento
	 * agrupa por endereço de entrega; caso contrário, remove o marcador.
	 * @param query
	 * @throws Exception
	 */
	private void inserirFrom(NativeSql query) throws Exception {
		
		if(isFaturamentoPorEnderecoEntrega()) {
			StringBuffer sbFrom = new StringBuffer();
			sbFrom.append(" INNER JOIN TGFPAR PAR ON(PAR.CODPARC = CAB.CODPARC) ");
			sbFrom.append(" LEFT JOIN TGFCTT CTT ON(CTT.CODPARC = PAR.CODPARC AND CTT.CODCONTATO = CAB.CODCONTATO) ");
			
			// The caller's query must contain this marker. Without delivery-address grouping it is
			// replaced by nothing.
			StringUtils.replaceString("/* ${FROM_ENDERECO_ENTREGA} */", sbFrom.toString(), query.getSqlBuf(), false);
		} else {
			StringUtils.replaceString("/* ${FROM_ENDERECO_ENTREGA} */", "", query.getSqlBuf(), false);
		}
	}

	/**
	 * The CASE must match the SELECT's CASE exactly, or the grouping breaks. The text starts with
	 * a comma, so the caller's GROUP BY must already list a column. For example, CODEND 12, CODBAI
	 * 5 and NUMEND '100' give the key '125100'.
	 */
	private void inserirGroupBy(NativeSql query) throws Exception {

		if(isFaturamentoPorEnderecoEntrega()) {
			StringBuffer sbGroupBy = new StringBuffer();

			// Os comandos a seguir adicionam os campos iguais ao CASE do SELECT para agrupar.
			if(dwfEntityFacade.getJdbcWrapper().getDialect() == 0) {
				sbGroupBy.append(", CASE");
				sbGroupBy.append("    WHEN nullValue(PAR.ENTREGAENDCONTATO,'N') = 'S' THEN nullValue(CTT.CODEND,0) || nullValue(CTT.CODBAI,0) || nullValue(CTT.NUMEND,'0')");
				sbGroupBy.append("    ELSE nullValue(PAR.CODEND,0) || nullValue(PAR.CODBAI,0) || nullValue(PAR.NUMEND,'0')");
				sbGroupBy.append("  END");
			} else {
				sbGroupBy.append(", CASE");
				sbGroupBy.append("    WHEN nullValue(PAR.ENTREGAENDCONTATO,'N') = 'S' THEN CONCAT(nullValue(CTT.CODEND,0), nullValue(CTT.CODBAI,0), nullValue(CTT.NUMEND,'0'))");
				sbGroupBy.append("    ELSE CONCAT(nullValue(PAR.CODEND,0), nullValue(PAR.CODBAI,0), nullValue(PAR.NUMEND,'0'))");
				sbGroupBy.append("  END");
			}

			query.appendSql(sbGroupBy.toString());
		} else if(isFaturamentoPorContato()) {
			query.getSqlBuf().append(", CAB.CODCONTATO ");
		}
	}

	/**
	 * Filters for the lot stock lookups. codLocal zero stands for the FIFO billing local;
	 * multiControles, when filled, lists the candidate lots.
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
		public BigDecimal quantidadeUnidadeAlt;
		public String divideMultiplica;
		public String codVolAlt;
		public boolean calculaQtdeMinimaLoteAutomatico;
	}

	/**
	 * Restricts TGFITE rows to notes of the billed partner whose delivery address matches. If
	 * ENTREGAENDCONTATO is 'N' or null, the partner's own address is used; if 'S', the note
	 * contact's address is used. TGFITE must appear unaliased in the outer query.
	 * cabFaturamentoParceiroVO and parceiroFaturamentoVO must be set.
	 */
	private void inserirFiltroEnderecoEntrega(StringBuffer sb) throws Exception {
		if (isFaturamentoPorEnderecoEntrega()) {
			// Without a contact, zero and "0" equal the nullValue defaults below, so only contacts
			// with no address match.
			BigDecimal codEnd = contatoFaturamentoParceiroVO != null ? contatoFaturamentoParceiroVO.asBigDecimalOrZero("CODEND") : BigDecimal.ZERO;
			BigDecimal codBai = contatoFaturamentoParceiroVO != null ? contatoFaturamentoParceiroVO.asBigDecimalOrZero("CODBAI") : BigDecimal.ZERO;
			String numEnd = (contatoFaturamentoParceiroVO != null && contatoFaturamentoParceiroVO.asString("NUMEND") != null) ? contatoFaturamentoParceiroVO.asString("NUMEND") : "0";
			
			StringBuffer sbWhere = new StringBuffer();
			sbWhere.append(" AND EXISTS (");
			sbWhere.append("    SELECT 1");
			sbWhere.append("    FROM TGFCAB CAB");
			sbWhere.append("      INNER JOIN TGFPAR PAR ON(PAR.CODPARC = CAB.CODPARC)");
			sbWhere.append("      LEFT JOIN TGFCTT CTT ON(CTT.CODPARC = PAR.CODPARC AND CTT.CODCONTATO = CAB.CODCONTATO)");
			sbWhere.append("    WHERE");
			sbWhere.append("      CAB.NUNOTA = TGFITE.NUNOTA");
			sbWhere.append("      AND CAB.CODPARC = ").append(String.valueOf(cabFaturamentoParceiroVO.asInt("CODPARC")));
			sbWhere.append( " \t  AND ((nullValue(PAR.ENTREGAENDCONTATO,'N') = 'N'");
			sbWhere.append( " \t        AND nullValue(PAR.CODEND,0) = ").append(parceiroFaturamentoVO.asBigDecimalOrZero("CODEND"));
			sbWhere.append("            AND nullValue(PAR.CODBAI,0) = ").append(parceiroFaturamentoVO.asBigDecimalOrZero("CODBAI"));
			// aspas simples duplicadas para o numero do endereco entrar como literal SQL
			sbWhere.append("            AND nullValue(PAR.NUMEND,'0') = '").append(parceiroFaturamentoVO.asString("NUMEND")!=null?parceiroFaturamentoVO.asString("NUMEND").replace("'", "''"):"0").append("'");
			sbWhere.append("           )");
			sbWhere.append("\t\t  OR (nullValue(PAR.ENTREGAENDCONTATO,'N') = 'S'");
			sbWhere.append("            AND nullValue(CTT.CODEND,0) = ").append(codEnd);
			sbWhere.append("\t\t\tAND nullValue(CTT.CODBAI,0) = ").append(codBai);
			sbWhere.append("\t\t\tAND nullValue(CTT.NUMEND,'0') = '").append(numEnd.replace("'", "''")).append("'");
			sbWhere.append("\t\t  ))) ");
			
			sb.append(sbWhere.toString());
		}
	}

	/**
	 * Applies only when billing per partner, the per-contact parameter is on, the header has a
	 * nonzero contact and the origin TIPMOV is 'P'. The outer query must alias TGFCAB as CAB.
	 */
	private void inserirFiltroPorContato(StringBuffer sb) throws Exception {
		if(cfg.isFaturarPorParceiro() && paramFaturamentoPorContato && cabFaturamentoParceiroVO.asBigDecimalOrZero("CODCONTATO").intValue() != 0
				&& cabOrigemVO!=null && "P".equals(cabOrigemVO.asString("TIPMOV"))) {
			sb.append(" AND CAB.CODCONTATO = ").append(String.valueOf(cabFaturamentoParceiroVO.asBigDecimal("CODCONTATO"))).append(" ");
		}
	}

	//FIXME: refatorar esse metodo
	private void ajustarSegundaFase(DynamicVO cabVO) {
	    Exception updateException=new IllegalStateException("Erro SNK9898: Favor entrar em contato com nosso suporte");
		throw (IllegalStateException) SKError.registry(TSLevel.ERROR , "CORE_E04640", updateException);
	}

	/**
	 * A zero or null conta1 leaves the financial rows untouched. The conta2 check runs only after
	 * conta1 has been written to every row.
	 */
	private void alterarContas(BigDecimal nuNota) throws Exception {
		int c1 = BigDecimalUtil.getValueOrZero(cfg.getConta1()).intValue();
		int c2 = BigDecimalUtil.getValueOrZero(cfg.getConta2()).intValue();
		
		if (c1 != 0) {
			DynamicVO contaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { cfg.getConta1() });
			
			Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("Financeiro",	"this.NUNOTA = ?", new Object[] { nuNota }));
			
			Iterator<?> ite = financeiros.iterator();
			while(ite.hasNext()) {
				PersistentLocalEntity financeiroEntity = (PersistentLocalEntity) ite.next();
				DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();
				// Accounts not marked EXCLUSIVA 'S' may be used by any company.
				if ("S".equals(contaVO.asString("EXCLUSIVA")) && finVO.asInt("CODEMP") != contaVO.asInt("CODEMP")) {
					Exception domainException=new Exception("Conta exclusiva de outra empresa");
					throw (Exception) SKError.registry(TSLevel.ERROR , "CORE_E04641", domainException);
				}
				finVO.setProperty("CODCTABCOINT", cfg.getConta1());
				finVO.setProperty("CODBCO", contaVO.asBigDecimal("CODBCO"));
				financeiroEntity.setValueObject((EntityVO) finVO);
			}
		}
		
		if (c2 != 0 && c2 != c1) {
		    Exception domainException=new Exception("Erro SNK9898: Contas diferentes não suportado. Entre em contato com nosso suporte");
			throw (Exception) SKError.registry(TSLevel.ERROR , "CORE_E04642", domainException);
		}
	}

	/**
	 * Copies the bank account in the current rset row onto the note's financial rows. GNRE ST and
	 * FCP ST title types, and any type listed in TGFFPI for the partner's UF, are skipped.
	 */
	private void atualizaComContaPedido(ResultSet rset, DynamicVO cabVO)
			throws Exception {
		// A null parameter becomes 0, so type 0 is then excluded.
		int tipTitGNREST = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st")).intValue();
		int tipTitGnreFcpSt = cabVO.asInt("Parceiro.Cidade.UnidadeFederativa.TIPTITGNREFCPST");

		Collection<?> financeiros = dwfEntityFacade
				.findByDynamicFinder(new FinderWrapper("Financeiro",
						"this.NUNOTA = ? AND this.CODTIPTIT NOT IN (?, ?)"
								+ "\t\t\t\tAND NOT EXISTS (SELECT 1 "
								+ "\t\t\t\t\t\t\t\tFROM TGFFPI FPI "
								+ "\t\t\t\t\t\t\t\tWHERE FPI.CODTIPTIT = this.CODTIPTIT"
								+ "\t\t\t\t\t\t\t\tAND FPI.CODUF = ?) ",
						new Object[] { cabVO.asBigDecimal("NUNOTA"),
								tipTitGNREST, tipTitGnreFcpSt, cabVO.asInt("Parceiro.Cidade.UnidadeFederativa.CODUF")}));
		Iterator<?> ite = financeiros.iterator();
		while(ite.hasNext())
		{
			PersistentLocalEntity financeiroEntity = (PersistentLocalEntity) ite
					.next();
			DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();

			finVO.setProperty("CODCTABCOINT", rset.getBigDecimal("CODCTABCOINT"));
			finVO.setProperty("CODBCO", rset.getBigDecimal("CODBCO"));
			financeiroEntity.setValueObject((EntityVO) finVO);
		}
	}

	/**
	 * Removes only pending requests for this event: nothing released yet, not rejected, raised on
	 * the header or item table.
	 */
	private void apagaSolicitacoEvento(BigDecimal nuNota, int evento)
			throws Exception {
		dwfEntityFacade
				.removeByCriteria(new FinderWrapper(
						"LiberacaoLimite",
						"this.NUCHAVE = ? and this.TABELA IN ('TGFCAB','TGFITE') and this.VLRLIBERADO = 0 and this.EVENTO = ? and this.REPROVADO = 'N'",
						new Object[] { nuNota, BigDecimal.valueOf(evento) }));
	}

	/**
	 * Runs only when the TOP blocks expired stock. The FIFO billing local is sent as zero, so any
	 * local is searched. No lot found means no error.
	 */
	private void validarLoteVencido(DynamicVO itemVO) throws Exception {
		if(topFaturaVO.asBoolean("BLOQESTVENC")) {
			BigDecimal codLocal = itemVO.asBigDecimalOrZero("CODLOCALORIG");
			if(codLocal.intValue() == paramCodLocalFatFIFO.intValue()) {
				codLocal = BigDecimal.ZERO;
			}
			ParamsEstControle params = new ParamsEstControle();
			params.paramCodLocalFatFIFO = paramCodLocalFatFIFO;
			params.paramEstoqueMenosReserva = paramEstoqueMenosReserva;
			params.paramQtdDiasValidadeLaudoPai = paramQtdDiasValidadeLaudoPai;
			params.codProd = itemVO.asBigDecimal("CODPROD");
			params.codLocal = codLocal;
			params.codEmp = itemVO.asBigDecimal("CODEMP");
			params.validaVencimentoLaudoEst = topFaturaVO.asBoolean("VALVCTLAUDOEST");
			params.statusLote = EstoqueHelpper.getStatusLote(itemVO.asString("STATUSLOTE"));
			params.controle = itemVO.asString("CONTROLE");
			
			Map<String, Object> mapResultado = getEstControle(jdbcWrapper, params);
			
			// compareOnlyDates ignores the time, so a lot expiring today is still accepted.
			if ((mapResultado != null) && (TimeUtils.compareOnlyDates((Timestamp) mapResultado.get("DTVAL"), TimeUtils.getNow()) < 0)) {
					Exception erro = new Exception(String.format("Produto %s com data de validade vencida para o Lote/Controle [%s].", itemVO.asBigDecimal("CODPROD"), (String) mapResultado.get("CONTROLE")));
					throw (Exception) SKError.registry(TSLevel.ERROR , "CORE_E04643", erro);
			}
		}
	}

	// Indica se deve considerar incluir os lotes lidos pela conferência.
	private boolean isLoteDaConferencia() throws Exception {
		
		// No conference configuration means conference lots are not used.
		ConferenciaHelper confHelper = new ConferenciaHelper(cabOrigemVO.asBigDecimal("NUNOTA"));
		return (confHelper.getConfiguracaoConferencia() == null ? false : confHelper.getConfiguracaoConferencia().asBoolean("EXPLODIRLOTE"));
	}

//FIXME: refatorar esse metodo
	private boolean atualizaControle(
			String campoQtd,
			DynamicVO itemVO,
			DynamicVO prodVO,
			ResultSet queSomaIte,
			DynamicVO cabVO) throws Exception {
		// Picks a stock lot for the item and writes its CONTROLE onto itemVO. Returns false only
		// when the lot covers part of QTDNEG. In that case the item keeps the covered quantity,
		// and the remainder goes back into queSomaIte's campoQtd and VLRTOT columns so the caller
		// can bill it in another pass.
		BigDecimal estoque = BigDecimal.ZERO;
		boolean result = true;
		
		// O local FIFO de faturamento nao restringe o local na busca do estoque dos lotes
		BigDecimal codLocal = itemVO.asBigDecimalOrZero("CODLOCALORIG");
		if(codLocal.intValue() == paramCodLocalFatFIFO.intValue()) {
			codLocal = BigDecimal.ZERO;
		}
		ParamsEstControle params = new ParamsEstControle();
		params.paramCodLocalFatFIFO = paramCodLocalFatFIFO;
		params.paramEstoqueMenosReserva = paramEstoqueMenosReserva;
		params.paramQtdDiasValidadeLaudoPai = paramQtdDiasValidadeLaudoPai;
		params.codProd =  itemVO.asBigDecimal("CODPROD");
		params.codLocal = codLocal;
		params.codEmp = itemVO.asBigDecimal("CODEMP");
		params.validaVencimentoLaudoEst = topFaturaVO.asBoolean("VALVCTLAUDOEST");
		params.statusLote = EstoqueHelpper.getStatusLote(itemVO.asString("STATUSLOTE"));
		
		params.calculaQtdeMinimaLoteAutomatico = paramCalculaQtdeMinimaLoteFaturamento;
	
		// With an alternative volume, the conversion factor and divide/multiply rule go to the
		// stock query so stock is measured in the item's unit.
		if (isVolumeAlternativo(itemVO, prodVO)) {
			DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(
					itemVO.asBigDecimal("CODPROD"),
					itemVO.asString("CODVOL"),
					itemVO.asString("CONTROLE"));

			params.codVolAlt = itemVO.asString("CODVOL");
			params.divideMultiplica = volAltVO.asString("DIVIDEMULTIPLICA");
			params.quantidadeUnidadeAlt = volAltVO.asBigDecimalOrZero("QUANTIDADE");
		}


		Map<String, Object> mapResultado = null;

		
		ConferenciaHelper confHelper = new ConferenciaHelper(cabOrigemVO.asBigDecimal("NUNOTA"));
		boolean considerarLoteDaConferencia = (confHelper.getConfiguracaoConferencia() == null ? false : confHelper.getConfiguracaoConferencia().asBoolean("EXPLODIRLOTE"));

		
		
		// When the conference explodes lots, a lot missing from stock is an error and does not
		// fall back to the other lookups.
		if (considerarLoteDaConferencia) {
			mapResultado = getLoteConferencia(jdbcWrapper, itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("QTDNEG"), params);
			if (mapResultado == null) {
				Exception domainException=new MGEModelException(String.format("A Configuração de Conferência do <b>Pedido Nro Único %s</b> está marcada para 'Detalhar lote pela conferência' e o <b>Produto %s</b> foi conferido com <b>Lote %s</b>, mas não encontramos estoque desse lote no <b>Local %s</b> que foi informado no pedido. Verifique se o Produto e/ou Grupo de Produtos está configurado para validar estoque.", cabOrigemVO.asBigDecimal("NUNOTA"), params.codProd, params.controle, params.codLocal));
				throw (MGEModelException) SKError.registry(TSLevel.ERROR , "CORE_E04644", domainException);
			}
		}

		// Fallback order: first the production lots tied to this order item, then any lot of the
		// product with no controle filter.
		if (mapResultado == null) {
			params.controle = null;
			params.multiControles = getLotesProducaoPedido(jdbcWrapper, queSomaIte.getBigDecimal("NUNOTA"), params.codProd, params.controle, queSomaIte.getBigDecimal("SEQUENCIA"));
			if (params.multiControles != null && !params.multiControles.isEmpty()) {
				mapResultado = getEstControle(jdbcWrapper, params);
			}
			if (mapResultado == null) {
				params.controle = null;
				mapResultado = getEstControle(jdbcWrapper, params);
			}
		}
		
		if(mapResultado != null) {
			// Reset to null when nothing is found, so the previous item's validity date is not
			// carried over.
			ultimaDtValidade = (Timestamp) mapResultado.get("ultimaDtValidade");
		} else {
			ultimaDtValidade = null;
		}

		//estoque positivo encontrado
		if ((mapResultado != null) && (!(BigDecimalUtil.getValueOrZero((BigDecimal) mapResultado.get("ESTOQUE")).doubleValue() <= 0.0D))) {
			//Valida estoque vencido
			if(topFaturaVO.asBoolean("BLOQESTVENC")) {
				//bloquear se vencidas
				if(TimeUtils.compareOnlyDates((Timestamp) mapResultado.get("DTVAL"), TimeUtils.getNow()) < 0) {
					Exception erro = new Exception(String.format("Produto %s com data de validade vencida para o Lote/Controle [%s].", itemVO.asBigDecimal("CODPROD"), (String) mapResultado.get("CONTROLE")));
					throw (Exception) SKError.registry(TSLevel.ERROR , "CORE_E04645", erro);
				}
			}
			if(topFaturaVO.asBoolean("VALVCTLAUDOEST")) {
				// Validar validade do laudo
				validaValidadeLaudo(itemVO.asBigDecimal("CODPROD"), (String)mapResultado.get("CONTROLE"));
			}
			
			estoque = BigDecimalUtil.getValueOrZero((BigDecimal) mapResultado.get("ESTOQUE"));
			
			// seta o controle no item
			itemVO.setProperty("CONTROLE", mapResultado.get("CONTROLE"));

			// recalcula os valores do item apos a troca do controle
			CentralItemNota cin = new CentralItemNota();
			cin.recalcularValores("CONTROLE", " ", itemVO, cabVO.asBigDecimal("NUNOTA"));

			
			// An item on the FIFO billing local takes the local where the chosen lot was actually
			// found.
			if(itemVO.asBigDecimalOrZero("CODLOCALORIG").intValue() == paramCodLocalFatFIFO.intValue()) {
				itemVO.setProperty("CODLOCALORIG", mapResultado.get("CODLOCAL"));
			}
			
			// Revalida as restricoes da TOP para o local de origem do item
			boolean revalidaLocalOrig = MGECoreParameter.getParameterAsBoolean("com.revalida.restricao.excessao.top.local");
			// For USOPROD 'D' with paramInibeValidacaoMP set, the TOP restriction check is
			// skipped.
			if(revalidaLocalOrig && !(paramInibeValidacaoMP && "D".equals(itemVO.asString("USOPROD")))) {
				validarProduto(cabVO.asBigDecimal("CODTIPOPER"), itemVO.asBigDecimal("CODPROD"), prodVO.asBigDecimal("CODGRUPOPROD"), itemVO.asBigDecimal("CODLOCALORIG"));
			}
			// Worked split: QTDNEG 10 and estoque 6 leave the item with 6, write 4 into campoQtd,
			// and set VLRTOT to getVlrTotal for 4 units at vlrUnitario.
			if (itemVO.asDouble("QTDNEG") > estoque.doubleValue()) {
				result = false;
				BigDecimal resto = itemVO.asBigDecimalOrZero("QTDNEG").subtract(estoque);
				BigDecimal vlrUnitario = BigDecimal.ZERO;
				
				// With the parameter on, the unit value comes from the row's VLRTOT/QTDNEG (100 /
				// 10 = 10), and the item's VLRUNIT is overwritten with it. The QTDNEG > 0 check
				// keeps the division away from zero.
				if(MGECoreParameter.getParameterAsBoolean("br.com.meldaria.decvlr.desmembrar.lote.fatur") 
								&& BigDecimalUtil.getValueOrZero(queSomaIte.getBigDecimal("QTDNEG")).compareTo(BigDecimal.ZERO) > 0) {
					// MATH_CTX makes non-terminating quotients such as 100 / 3 round instead of
					// throwing ArithmeticException.
					vlrUnitario = BigDecimalUtil.getValueOrZero(queSomaIte.getBigDecimal("VLRTOT")).divide(queSomaIte.getBigDecimal("QTDNEG"), BigDecimalUtil.MATH_CTX);
					itemVO.setProperty("VLRUNIT", vlrUnitario);
				} else {
					vlrUnitario = BigDecimalUtil.getValueOrZero(queSomaIte.getBigDecimal("VLRUNIT"));
				}
				
				itemVO.setProperty("QTDNEG", estoque);
				
				queSomaIte.updateBigDecimal(campoQtd, resto);
				queSomaIte.updateBigDecimal("VLRTOT", getVlrTotal(cabVO, resto, vlrUnitario));
			}
		} else if (BigDecimal.ZERO.compareTo(itemVO.asBigDecimal("QTDNEG")) != 0 ) {
			if(!cfg.isFaturaEmEstoque() && !paramIgnorarValidacaoEstoqueLoteAutomatico) {
				Exception erro = new Exception("Não é possível buscar lote automático, pois não há estoque suficiente para o produto: "+itemVO.asBigDecimalOrZero("CODPROD"));
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04646", erro);
			}
			itemVO.setProperty("QTDNEG", BigDecimal.ZERO);
		}
		return result;
	}

	/**
	 * Returns the NROLOTE values of production items linked to the order item, excluding processes
	 * with status C or C2. Returns an empty list when none match. The statement is released in
	 * finally, also when the query throws.
	 */
	private List<String> getLotesProducaoPedido(JdbcWrapper jdbc, BigDecimal nuPedidoOrigem,
			BigDecimal codProdPA, String controle, BigDecimal seqnota) throws Exception {

		NativeSql sql = null;
		try {
			List<String> result = new ArrayList<String>();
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
	 * Verifica se produto possui laudo vencido
	 */
	private void validaValidadeLaudo(BigDecimal codProd, String controle) throws Exception {
		// Time is cleared so the comparison is by day.
		Timestamp today = TimeUtils.clearTime(TimeUtils.getNow());
		NativeSql sqlDtLaudo = new NativeSql(jdbcWrapper);
		sqlDtLaudo.loadSql(getClass(), "CentralFaturamento_queDtValidLaudo.sql");
		sqlDtLaudo.setNamedParameter("TODAY", today);
		sqlDtLaudo.setNamedParameter("CODPROD", codProd);
		sqlDtLaudo.setNamedParameter("CONTROLE", controle);
		ResultSet rsLaudo = sqlDtLaudo.executeQuery();
		boolean possuiErro = false;
		// No row from the laudo query means no error.
		if (rsLaudo.next()) {
			// Com status de lote: se o laudo nao tem validade, consulta o CONTROLE do produto
			if (paramUtilizaStatusLote && rsLaudo.getTimestamp("DTVALIDADE") == null) {
				NativeSql sqlTGAASL = new NativeSql(jdbcWrapper);
				sqlTGAASL.appendSql(
						"");
				sqlTGAASL.setNamedParameter("CODPROD", codProd);
				sqlTGAASL.setNamedParameter("CONTROLE", controle);
				ResultSet rs = sqlTGAASL.executeQuery();
				possuiErro = !rs.next();
			}
			// The expired flag is checked only when the status-lot check found no error.
			if (!possuiErro) {
				possuiErro = "S".equals(rsLaudo.getString("LAUDOVENCIDO"));
			}
		}

		if (possuiErro) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04647",
					new Exception(String.format("Produto %s com laudo vencido para o Lote/Controle [%s].", codProd, controle)));
		}
	}

	/**
	 * Takes stock for a product from the conference lots of the source note, one lot per call. A
	 * lot above the need is reduced: lot 10, need 4 leaves 6 and reports 4. Otherwise the lot is
	 * removed and its whole quantity is reported: lot 3, need 4 reports 3. Returns null when the
	 * product has no lots left.
	 */
	private Map<String, Object> getLoteConferencia(JdbcWrapper jdbc, BigDecimal codProd, BigDecimal qtdNecessaria, CentralFaturamento.ParamsEstControle params)
			throws Exception {
		// The lot map is built once per instance from NUNOTA of cabOrigemVO. Later calls consume
		// from the same map, so quantities taken earlier stay taken.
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
				l.setQtd(l.getQtd().subtract(qtdNecessaria));
				disponivel = qtdNecessaria;
			} else {
				// The lot is removed before getEstControle runs. If that query returns null, the
				// quantity is still gone from the map.
				iterator.remove();
				disponivel = l.getQtd();
			}

			// This overwrites the caller's params.controle with the chosen lot.
			params.controle = l.getLote();
			mapResultado = getEstControle(jdbc, params);
			if(mapResultado != null) {
				mapResultado.put("ESTOQUE", disponivel);
			}
		}

		return mapResultado;
	}

	/**
	 * Builds four variants of the stock query and runs the one chosen by the product group's
	 * VALEST. Returns null when no row comes back or VALEST matches no branch.
	 */
	public static Map<String, Object> getEstControle(JdbcWrapper jdbc, ParamsEstControle params) throws Exception {
		ResultSet resultSet = null;
		Map<String, Object> mapResultado = null;

		// The result replaces params.statusLote, so the caller's object changes too.
		params.statusLote = EstoqueHelpper.getStatusLote(params.statusLote);

		NativeSql sqlControle = new NativeSql(jdbc);
		sqlControle.loadSql(CentralFaturamento.class, "CentralFaturamento_queEstControle.sql");

		NativeSql sqlControleS = new NativeSql(jdbc);
		sqlControleS.loadSql(CentralFaturamento.class, "CentralFaturamento_queEstControleS.sql");

		NativeSql sqlControleG = new NativeSql(jdbc);
		sqlControleG.loadSql(CentralFaturamento.class, "CentralFaturamento_queEstControleG.sql");

		NativeSql sqlControleN = new NativeSql(jdbc);
		sqlControleN.loadSql(CentralFaturamento.class, "CentralFaturamento_queEstControleN.sql");

		DynamicVO prodVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto",
				params.codProd);

		BigDecimal qtdMinLote = BigDecimal.ZERO;

		if (MGECoreParameter.getParameterAsBoolean("com.considera.lote.ativo")) {
			sqlControle.removeSQLComment("$CONS_LOTE_ATIVO$");
			sqlControleS.removeSQLComment("$CONS_LOTE_ATIVO$");
			sqlControleG.removeSQLComment("$CONS_LOTE_ATIVO$");
			sqlControleN.removeSQLComment("$CONS_LOTE_ATIVO$");
		}

		if (params.calculaQtdeMinimaLoteAutomatico) {
			// The smallest step allowed by the product's decimals. DECQTD 3 gives 1/10^3 = 0.001.
			qtdMinLote = BigDecimal.ONE.divide(BigDecimal.TEN.pow(prodVO.asInt("DECQTD")), BigDecimalUtil.MATH_CTX);

			if ("D".equals(params.divideMultiplica)) {
				// With divide mode the minimum is taken per alternate unit. 0.001 / 12 is then
				// rounded to getDecimaisVOA() places.
				qtdMinLote = BigDecimalUtil.getRounded(qtdMinLote.divide(params.quantidadeUnidadeAlt, BigDecimalUtil.MATH_CTX), UnidadeProdutoUtils.getDecimaisVOA());
			}

			// The N variant never gets QTDMIN or these markers.
			sqlControle.removeSQLComment("$VAL_QTDMIN$");
			sqlControle.removeSQLBlock("$SEM_VAL_QTDMIN$");
			sqlControle.setNamedParameter("QTDMIN", qtdMinLote);

			sqlControleS.removeSQLComment("$VAL_QTDMIN$");
			sqlControleS.removeSQLBlock("$SEM_VAL_QTDMIN$");
			sqlControleS.setNamedParameter("QTDMIN", qtdMinLote);

			sqlControleG.removeSQLComment("$VAL_QTDMIN$");
			sqlControleG.removeSQLBlock("$SEM_VAL_QTDMIN$");
			sqlControleG.setNamedParameter("QTDMIN", qtdMinLote);
		} else {
			sqlControle.removeSQLBlock("$VAL_QTDMIN$");
			sqlControle.removeSQLComment("$SEM_VAL_QTDMIN$");

			sqlControleS.removeSQLBlock("$VAL_QTDMIN$");
			sqlControleS.removeSQLComment("$SEM_VAL_QTDMIN$");

			sqlControleG.removeSQLBlock("$VAL_QTDMIN$");
			sqlControleG.removeSQLComment("$SEM_VAL_QTDMIN$");
		}

		// Without a control or a control list, any non-blank CONTROLE matches and DTVAL is today.
		// With a specific control, DTVAL is the zero date.
		if (StringUtils.getEmptyAsNull(params.controle) == null
				&& (params.multiControles == null || params.multiControles.isEmpty())) {
			String strControle = "E.CONTROLE <> ' '";
			StringUtils.replaceString("$CONTROLE$", strControle, sqlControle.getSqlBuf(), true);
			StringUtils.replaceString("$CONTROLE$", strControle, sqlControleS.getSqlBuf(), true);
			StringUtils.replaceString("$CONTROLE$", strControle, sqlControleG.getSqlBuf(), true);
			StringUtils.replaceString("$CONTROLE$", strControle, sqlControleN.getSqlBuf(), true);
			Timestamp today = TimeUtils.clearTime(TimeUtils.getNow());
			sqlControle.setNamedParameter("DTVAL", today);
			sqlControleS.setNamedParameter("DTVAL", today);
			sqlControleG.setNamedParameter("DTVAL", today);
			sqlControleN.setNamedParameter("DTVAL", today);
		} else {
			String strControle = null;
			// A non-null control list takes precedence over params.controle.
			if (params.multiControles != null) {
				StringBuffer buf = new StringBuffer();
				for (String c : params.multiControles) {
					if (buf.length() > 0) {
						buf.append(",");
					}
					// Aspas simples duplicadas para o literal SQL
					buf.append("'").append(String.valueOf(c).replace("'", "''")).append("'");
				}
				strControle = ("E.CONTROLE IN(" + buf.toString() + ")");
			} else {
				strControle = "E.CONTROLE = :CONTROLE";
			}
			StringUtils.replaceString("$CONTROLE$", strControle, sqlControle.getSqlBuf(), true);
			StringUtils.replaceString("$CONTROLE$", strControle, sqlControleS.getSqlBuf(), true);
			StringUtils.replaceString("$CONTROLE$", strControle, sqlControleG.getSqlBuf(), true);
			StringUtils.replaceString("$CONTROLE$", strControle, sqlControleN.getSqlBuf(), true);
			// CONTROLE is bound even when the IN list is used.
			sqlControle.setNamedParameter("CONTROLE", params.controle);
			sqlControleS.setNamedParameter("CONTROLE", params.controle);
			sqlControleG.setNamedParameter("CONTROLE", params.controle);
			sqlControleN.setNamedParameter("CONTROLE", params.controle);
			Timestamp zeroDate = new Timestamp(TimeUtils.getZeroDate());
			sqlControle.setNamedParameter("DTVAL", zeroDate);
			sqlControleS.setNamedParameter("DTVAL", zeroDate);
			sqlControleG.setNamedParameter("DTVAL", zeroDate);
			sqlControleN.setNamedParameter("DTVAL", zeroDate);
		}

		if (params.validaVencimentoLaudoEst) {
			Timestamp today = TimeUtils.clearTime(TimeUtils.getNow());
			StringUtils.replaceString("/*$", "", sqlControle.getSqlBuf(), true);
			StringUtils.replaceString("$/*", "", sqlControle.getSqlBuf(), true);
			sqlControle.setNamedParameter("DIASDTVALALTSLT", params.paramQtdDiasValidadeLaudoPai);
			sqlControle.setNamedParameter("TODAY", today);
			StringUtils.replaceString("/*$", "", sqlControleS.getSqlBuf(), true);
			StringUtils.replaceString("$/*", "", sqlControleS.getSqlBuf(), true);
			sqlControleS.setNamedParameter("DIASDTVALALTSLT", params.paramQtdDiasValidadeLaudoPai);
			sqlControleS.setNamedParameter("TODAY", today);
			StringUtils.replaceString("/*$", "", sqlControleG.getSqlBuf(), true);
			StringUtils.replaceString("$/*", "", sqlControleG.getSqlBuf(), true);
			sqlControleG.setNamedParameter("DIASDTVALALTSLT", params.paramQtdDiasValidadeLaudoPai);
			sqlControleG.setNamedParameter("TODAY", today);
			StringUtils.replaceString("/*$", "", sqlControleN.getSqlBuf(), true);
			StringUtils.replaceString("$/*", "", sqlControleN.getSqlBuf(), true);
			sqlControleN.setNamedParameter("DIASDTVALALTSLT", params.paramQtdDiasValidadeLaudoPai);
			sqlControleN.setNamedParameter("TODAY", today);

		}

		if (!params.paramEstoqueMenosReserva) {
			// The replaced text must match the .sql files exactly. Otherwise reserved stock is
			// still subtracted.
			StringUtils.replaceString("- E.RESERVADO", "", sqlControle.getSqlBuf(), true);
			StringUtils.replaceString("- E.RESERVADO", "", sqlControleS.getSqlBuf(), true);
			StringUtils.replaceString("- E.RESERVADO", "", sqlControleG.getSqlBuf(), true);
			StringUtils.replaceString("- E.RESERVADO", "", sqlControleN.getSqlBuf(), true);
		}

		// Any value whose intValue() is non-zero turns on the FIFO local sections.
		if (params.paramCodLocalFatFIFO.intValue() != 0) {
			StringUtils.replaceString("/*FATLOCFIFO", "", sqlControle.getSqlBuf(), true);
			StringUtils.replaceString("FATLOCFIFO*/", "", sqlControle.getSqlBuf(), true);
			StringUtils.replaceString("/*FATLOCFIFO", "", sqlControleS.getSqlBuf(), true);
			StringUtils.replaceString("FATLOCFIFO*/", "", sqlControleS.getSqlBuf(), true);
			StringUtils.replaceString("/*FATLOCFIFO", "", sqlControleG.getSqlBuf(), true);
			StringUtils.replaceString("FATLOCFIFO*/", "", sqlControleG.getSqlBuf(), true);
			StringUtils.replaceString("/*FATLOCFIFO", "", sqlControleN.getSqlBuf(), true);
			StringUtils.replaceString("FATLOCFIFO*/", "", sqlControleN.getSqlBuf(), true);
		}

		DynamicVO grupoProdVO = prodVO.asDymamicVO("GrupoProduto");
		String strValidaEstoque = grupoProdVO.asString("VALEST");
		// VALEST picks the query. "G" binds no CODEMP, "S" uses its own query, and A, L or E share
		// the base query.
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
		} else if ("N".indexOf(strValidaEstoque) > -1) {
			sqlControleN.setNamedParameter("CODPROD", params.codProd);
			sqlControleN.setNamedParameter("CODLOCAL", params.codLocal);
			sqlControleN.setNamedParameter("CODEMP", params.codEmp);
			sqlControleN.setNamedParameter("STATUSLOTE", params.statusLote);
			resultSet = sqlControleN.executeQuery();
		}

		// Only the first row is read. Columns 1 to 5 are read by position, so the SELECT order in
		// every .sql variant must stay CONTROLE, stock, DTVAL, CODLOCAL, DTFABRICACAO.
		if (resultSet != null && resultSet.next()) {
			mapResultado = new HashMap<String, Object>();
			mapResultado.put("ultimaDtValidade", resultSet.getTimestamp("DTVAL"));
			// A blank control comes back as null.
			mapResultado.put("CONTROLE", StringUtils.getEmptyAsNull(resultSet.getString(1)));
			mapResultado.put("ESTOQUE", resultSet.getBigDecimal(2));
			mapResultado.put("DTVAL", resultSet.getTimestamp(3));
			mapResultado.put("CODLOCAL", resultSet.getBigDecimal(4));
			mapResultado.put("DTFABRICACAO", resultSet.getTimestamp(5));
		}
		return mapResultado;
	}

	/**
	 * Recomputes the note total on one of three paths. In the procedure path VLRNOTA is not set on
	 * cabVO here.
	 */
	private void calcTotalNota(DynamicVO cabVO) throws Exception {
		if (paramCalcularImpostosViaProcedure) {
			PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
					cabVO.asBigDecimal("NUNOTA"));
			// The entity receives cabVO before the helper references the note, so the calculation
			// sees the in-memory values.
			cabEntity.setValueObject((EntityVO) cabVO);
			ImpostosHelpper impostosHelpper = new ImpostosHelpper();
			impostosHelpper.referenciarNota(cabVO, cabEntity);
			impostosHelpper.calcularTotalNota(cabVO.asBigDecimal("NUNOTA"), BigDecimal.ZERO);
		} else if (!this.cfg.isConfirmarNota() && "G".equals(this.topFaturaVO.asString("CALCICMS"))
				|| !"D".equals(this.topFaturaVO.asString("CALCICMS")) || !"D".equals(cabVO.asString("TIPMOV"))) {
			ImpostosHelpper impostosHelper = new ImpostosHelpper();
			impostosHelper.carregarNota(cabVO);
			BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
			// ISS, INSS and IRF are calculated before the total, which is built from them and the
			// item totals.
			impostosHelper.calcularISS(nuNota);
			impostosHelper.calcularINSS(nuNota);
			impostosHelper.calcularIRF(nuNota);
			BigDecimal totalNota = impostosHelper.calcularTotalNota(nuNota,
					impostosHelper.calcularTotalItens(nuNota, false));
			cabVO.setProperty("VLRNOTA", totalNota);
		} else {
			BigDecimal totalNota = BigDecimalUtil.ZERO_VALUE;
			ImpostosHelpper impostosHelpper = new ImpostosHelpper();
			impostosHelpper.carregarNota(cabVO);
			ImpostosHelpper.ResultadoTotalItens resultadoTotalItens = impostosHelpper
					.calcularTotalItens(cabVO.asBigDecimal("NUNOTA"), false);
			totalNota = impostosHelpper.calcularTotalNota(cabVO.asBigDecimal("NUNOTA"), resultadoTotalItens);
			cabVO.setProperty("VLRNOTA", totalNota);
			DynamicVO notaVO = impostosHelpper.getNotaVO();
			// The currency item totals are copied only when the helper kept a note VO. Missing
			// values become zero.
			if (notaVO != null) {
				cabVO.setProperty("VLRDESCTOTITEMMOE",
						notaVO.asBigDecimalOrZero("VLRDESCTOTITEMMOE"));
				cabVO.setProperty("VLRTOTLIQITEMMOE", notaVO.asBigDecimalOrZero("VLRTOTLIQITEMMOE"));
			}
		}
	}

	/**
	 * Holds two values, as podeIncluir returns a permission flag with a text.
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
	 * Rebuilds the header-level values from the origin notes, applies the indemnity discount and
	 * PERCDESC, and decides recalculaFin.
	 */
	private void calcularDescPeDaNota(DynamicVO cabVO, double total, double baseICMS, double vlrICMS,
			double transfICMS, BigDecimal reducaoDevidoIpiStEmbutido) throws Exception {
		Map<String, BigDecimal> valoresPorCampo = new HashMap<String, BigDecimal>();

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

		buildDescPeNota(cabVO, reducaoDevidoIpiStEmbutido, valoresPorCampo);

		boolean alterado = false;

		// Values are rounded to 2 decimals before comparing with the header, so sub-cent
		// differences never mark the note as changed.
		for (Map.Entry<String, BigDecimal> entry : valoresPorCampo.entrySet()) {
			entry.setValue(BigDecimalUtil.getRounded(entry.getValue(), 2));

			if ("VLRDESCTOT".equals(entry.getKey())) {
				if (total != 0.0) {
					entry.setValue(BigDecimalUtil.getRounded((double) entry.getValue().doubleValue() + this.totalDescIndenizacao, 2));
					cabVO.setAceptTransientProperties(true);
					// Only computed when total is non-zero. Example: VLRDESCTOT 25.00 on total 500
					// gives PERCDESC 5.00 and the transient full-precision value 5.000000000.
					cabVO.setProperty("__MAX_PRECISAO_PERCDESC", BigDecimalUtil.getRounded(entry.getValue().divide(BigDecimalUtil.getValueOrZero(BigDecimal.valueOf(total)), mathCtx).multiply(BigDecimal.valueOf(100L)), 9));
					cabVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(entry.getValue().divide(BigDecimalUtil.getValueOrZero(BigDecimal.valueOf(total)), mathCtx).multiply(BigDecimal.valueOf(100L)), 2));
				}
			}

			boolean podeAlterar = true;

			// VLRDESTAQUE is never overwritten on notes listed in cabComVlrDestaqueDeCupom.
			if ("VLRDESTAQUE".equals(entry.getKey()) && this.cabComVlrDestaqueDeCupom != null) {
				podeAlterar = !this.cabComVlrDestaqueDeCupom.contains(cabVO.asBigDecimal("NUNOTA"));
			}

			if (podeAlterar && cabVO.asDouble(entry.getKey()) != entry.getValue().doubleValue()) {
				alterado = true;
				cabVO.setProperty(entry.getKey(), entry.getValue());
			}
		}

		// True when VLRDESCTOT + VLRNOTA does not exceed total + reducaoDevidoIpiStEmbutido by
		// more than 0.01. Example: discount 10, VLRNOTA 90, total 95, reduction 5 gives 100 - 100
		// = 0, so true.
		boolean notaComDescontoEStIpiEmbutido = ((valoresPorCampo.get("VLRDESCTOT").add(cabVO.asBigDecimalOrZero("VLRNOTA"))).subtract((BigDecimalUtil.getValueOrZero(BigDecimal.valueOf(total)).add(BigDecimalUtil.getValueOrZero(reducaoDevidoIpiStEmbutido))))).doubleValue() <= 0.01;
		// && binds tighter than ||, so the discount/embedded IPI-ST exemption covers only the
		// VLRNOTA difference. A BASEICMS or VLRICMS gap, or any changed field, still forces
		// recalculation.
		if (Math.abs(cabVO.asDouble("VLRNOTA") - total) > 0.01 && !notaComDescontoEStIpiEmbutido || Math.abs(cabVO.asDouble("BASEICMS") - baseICMS) > 0.01 || Math.abs(cabVO.asDouble("VLRICMS") - vlrICMS) > 0.01 || alterado) {
			recalculaFin = true;

			// Notes with status "L" keep their totals, but recalculaFin is still set.
			if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
				calcTotalNota(cabVO);
			}
		} else if (temItensAProcessar) {
			recalculaFin = true;
		} else {
			recalculaFin = false;

			// With nothing changed, the financial part is recalculated only when a
			// base-date-by-period record exists for the sale type.
			if (MGECoreParameter.getParameterAsBoolean("com.utiliza.base.vencimento.faturamento")) {
				Timestamp datBase = ComercialUtils.dataBaseVencimento(cabVO);
				DynamicVO baseVO = ComercialUtils.getDataBasePorPeriodoVO(dwfEntityFacade, cabVO.asBigDecimal("CODTIPVENDA"), datBase);

				if (baseVO != null) {
					recalculaFin = true;
				}
			}
		}
	}

	/**
	 * Adds each origin note's header values (discounts, freight, insurance and so on) into
	 * outValores, one row per origin note linked to cabVO. Keys must already be present in
	 * outValores.
	 */
	private void buildDescPeNota(DynamicVO cabVO, BigDecimal reducaoDevidoIpiStEmbutido, Map<String, BigDecimal> outValores)
			throws Exception, SQLException {

		NativeSql queAgruITE = null;
		NativeSql queTotITE = null;
		ResultSet rsetIte = null;

		try {
			queAgruITE = new NativeSql(jdbcWrapper);
			queAgruITE.loadSql(CentralFaturamento.class, "queAgruITE.sql");
			queAgruITE.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

			rsetIte = queAgruITE.executeQuery();
			queTotITE = new NativeSql(jdbcWrapper);
			queTotITE.loadSql(CentralFaturamento.class, "queTotITE.sql");
			// Statement reuse matters because this query runs once per origin row. Its result set
			// is closed at the end of every pass.
			queTotITE.setReuseStatements(true);

			List fieldsCalcIndiceComServico = Arrays.asList("VLRDESCTOT","VLRJURO","VLRDESTAQUE", "VLROUTROS", "VLRDESCSERV");

			boolean proporcionalizarFatProdServico = MGECoreParameter.getParameterAsBoolean("mgecom.calc.desc.pedanota.fat.proporcional.prod.servico");

			while (rsetIte.next()) {

				queTotITE.setNamedParameter("NUNOTAORIG", rsetIte.getBigDecimal("NUNOTAORIG"));
				ResultSet totIteRset = queTotITE.executeQuery();

				if (totIteRset.next()) {
					DynamicVO descCabVO = ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
							new Object[]{rsetIte.getBigDecimal("NUNOTAORIG")}));
					// Partial billing: the billed value plus the embedded IPI-ST reduction is
					// below the origin total by more than 0.01. Each header value is then
					// prorated. Otherwise the origin header values are added in full.
					if (((rsetIte.getBigDecimal("VLRTOT_COM_SERV").add(reducaoDevidoIpiStEmbutido)).doubleValue() < totIteRset
							.getDouble("VLRTOT_COM_SERV"))
							&& (BigDecimalUtil.getValueOrZero(totIteRset.getBigDecimal("VLRTOT_COM_SERV")).subtract((rsetIte
									.getBigDecimal("VLRTOT_COM_SERV").add(reducaoDevidoIpiStEmbutido)))).doubleValue() > 0.01) {

						BigDecimal indDesc = BigDecimal.ZERO;
						for (Map.Entry<String, BigDecimal> entry : outValores.entrySet()) {
							boolean calcIndiceComServico = fieldsCalcIndiceComServico.contains(entry.getKey());
							String fieldTot = "VLRTOT_COM_SERV";

							indDesc = BigDecimalUtil.getValueOrZero(rsetIte.getBigDecimal(fieldTot)).divide(
									totIteRset.getBigDecimal(fieldTot), mathCtx);

							// With the parameter on, fields outside fieldsCalcIndiceComServico are
							// prorated by product value only. The listed fields keep the ratio
							// that includes services.
							if (proporcionalizarFatProdServico && !calcIndiceComServico) {
								fieldTot = "VLRTOT_SEM_SERV";

								indDesc = BigDecimalUtil.getValueOrZero(rsetIte.getBigDecimal(fieldTot)).divide(
										totIteRset.getBigDecimal(fieldTot), mathCtx);
							}

							// With the partner special discount, freight is prorated on the billed
							// value plus vlrOutrosDescontosParceiro. Example: 300 + 20 over 1000
							// gives 0.32. fieldTot may already be VLRTOT_SEM_SERV here.
							if (paramUsaDescontoEspecialParceiro && "VLRFRETE".equals(entry.getKey())) {
								BigDecimal vlrTotalSemDescontoParceiro = BigDecimalUtil.getValueOrZero(rsetIte.getBigDecimal(fieldTot)).add(BigDecimalUtil.getValueOrZero(this.vlrOutrosDescontosParceiro));

								indDesc = vlrTotalSemDescontoParceiro.divide(totIteRset.getBigDecimal(fieldTot), mathCtx);
							}

							// Example: 300 billed of a 1000 origin gives indDesc 0.3, so an origin
							// VLRFRETE of 50 adds 15.
							BigDecimal valorComDesconto = indDesc.multiply(descCabVO.asBigDecimalOrZero(entry.getKey()));

							entry.setValue(entry.getValue().add(valorComDesconto));
						}
					} else {
						for (Map.Entry<String, BigDecimal> entry : outValores.entrySet()) {
							entry.setValue(entry.getValue().add(descCabVO.asBigDecimalOrZero(entry.getKey())));
						}
					}
				}

				JdbcUtils.closeResultSet(totIteRset);
			}
		} finally {
			JdbcUtils.closeResultSet(rsetIte);
			NativeSql.releaseResources(queTotITE);
			NativeSql.releaseResources(queAgruITE);
		}
	}

	/**
	 * The financial provision batch is processed in the finally block, so it runs even when
	 * copying fails.
	 */
	private void copiaItens(ResultSet queSomaItens, DynamicVO cabVO, int totalServicosNota, int totalItensNota, boolean isECF)
			throws Exception {
		try {
			ComercialUtils.ligaProvisaoFinBatch(jdbcWrapper);
			doCopiaItens(queSomaItens, cabVO, totalServicosNota, totalItensNota, isECF);
		} finally {
			ComercialUtils.processaProvisaoFinBatch(jdbcWrapper);
		}
	}

	/**
	 * Precondition: queSomaItens is already on its first row, because the do-while reads before
	 * calling next(). Resets seq and ends with recalculaFin false.
	 */
	private void doCopiaItens(ResultSet queSomaItens, DynamicVO cabVO, int totalServicosNota, int totalItensNota, boolean isECF)
			throws SQLException, Exception, PersistenceException {
		seq = BigDecimal.ZERO;
		PersistentLocalEntity itemEntity = null;
		DynamicVO itemVO = null;
		boolean temServico = false;

		/*
		 * Verifica se a nota de origem tem itens com TIPCONTEST = 'E',
		 * para os quais sera gerada uma serie.
		 */
		NativeSql queTemSer = new NativeSql(jdbcWrapper);
		queTemSer.appendSql("SELECT COUNT(1) ");
		queTemSer.appendSql("FROM TGFITE ITE, TGFPRO PRO ");
		queTemSer.appendSql("WHERE ITE.NUNOTA = :NUNOTA ");
		queTemSer.appendSql("AND ITE.CODPROD = PRO.CODPROD ");

		/*
		 * Considerar o Controle Adicional de Estoque por Empresa na validacao dos servicos
		 */
		if (ComercialUtils.usaControleAdicionalEstoquePorEmpresa()) {
			// The per-company TIPCONTEST wins when present and falls back to the product's own
			// value.
			queTemSer.appendSql("AND nullValue((SELECT PEM.TIPCONTEST FROM TGFPEM PEM WHERE PEM.CODEMP = ITE.CODEMP AND PEM.CODPROD = ITE.CODPROD), PRO.TIPCONTEST) = 'E'  ");
		} else {
			queTemSer.appendSql("AND PRO.TIPCONTEST = 'E'  ");
		}
		queTemSer.setNamedParameter("NUNOTA", queSomaItens.getBigDecimal("NUNOTA"));

		ResultSet rset = queTemSer.executeQuery();
		if (rset.next()) {
			temServico = (rset.getInt(1) > 0);
		}

		DynamicVO topVO = cabOrigemVO.asDymamicVO("TipoOperacao");

		do {
			// Se atingir o numero maximo de itens, emita uma excecao.
			Pair<Boolean, String> podeIncluir = podeIncluir(queSomaItens, totalServicosNota, totalItensNota);
			if (!podeIncluir.getFirst()) {
				String mensagem = null;
				// The purchase message is used only when QTDITENSCPA is non-zero and the movement
				// is a purchase.
				if (paramQtdeItensNotaCompra != 0 && ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))) {
					mensagem = "Número máximo de Produtos permitidos pelo parâmetro 'QTDITENSCPA' atingido.";
				} else {
					mensagem = "Número máximo de itens permitidos pela TOP atingido.";
				}
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04648", new Exception(mensagem));
			}

			itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
			inicializaItemNota(queSomaItens, itemVO, cabVO);

			// The origin SEQUENCIA is copied only outside ECF.
			if (!isECF) {
				itemVO.setProperty("SEQUENCIA", queSomaItens.getBigDecimal("SEQUENCIA"));
			}

			itemVO.setProperty("CODCFO", queSomaItens.getBigDecimal("CODCFO"));
			itemVO.setProperty("CODTRIB", queSomaItens.getBigDecimal("CODTRIB"));

			// When the origin TOP and the billing TOP differ in TIPMOV, CFOP and the ICMS/IPI
			// bases and values are zeroed instead of copied.
			if (!topVO.asString("TIPMOV").equals(topFaturaVO.asString("TIPMOV"))) {
				itemVO.setProperty("CODCFO", BigDecimal.ZERO);
				itemVO.setProperty("BASEICMS", BigDecimal.ZERO);
				itemVO.setProperty("VLRICMS", BigDecimal.ZERO);
				itemVO.setProperty("BASEIPI", BigDecimal.ZERO);
				itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
			}

			// Must precede NUNOTAORIG, which is a transient property.
			itemVO.setAceptTransientProperties(true);
			itemVO.setProperty("NUNOTAORIG", queSomaItens.getBigDecimal("NUNOTA"));

			validaEstoque(itemVO, cabVO);

			itemEntity = dwfEntityFacade.createEntity("ItemNota", (EntityVO) itemVO);

			// Em nota de origem com TIPMOV 'T', o item de sequencia negativa da fatura recebe
			// o local de origem e o controle do item de sequencia negativa da nota original.
			if ("T".equals(cabOrigemVO.asString("TIPMOV"))) {
				// If either negative-sequence item is not found, the FinderException leaves the
				// new item unchanged and copying continues.
				try {
					DynamicVO itemDestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota",
							new Object[]{queSomaItens.getBigDecimal("NUNOTA"),
									queSomaItens.getBigDecimal("SEQUENCIA").multiply(BigDecimal.valueOf(-1L))});

					PersistentLocalEntity itemUpdEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
							new Object[]{itemVO.asBigDecimal("NUNOTA"),
									itemVO.asBigDecimal("SEQUENCIA").multiply(BigDecimal.valueOf(-1L))});

					DynamicVO itemUpdVO = (DynamicVO) itemUpdEntity.getValueObject();
					itemUpdVO.setProperty("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
					itemUpdVO.setProperty("SEQUENCIA",
							itemVO.asBigDecimal("SEQUENCIA").multiply(BigDecimal.valueOf(-1L)));
					itemUpdVO.setProperty("CODLOCALORIG", itemDestVO.asBigDecimal("CODLOCALORIG"));

					// An empty or blank CONTROLE is stored as a single space.
					if (StringUtils.getEmptyAsNull(itemDestVO.asString("CONTROLE")) == null) {
						itemUpdVO.setProperty("CONTROLE", " ");
					} else {
						itemUpdVO.setProperty("CONTROLE", itemDestVO.asString("CONTROLE"));
					}

					itemUpdEntity.setValueObject((EntityVO) itemUpdVO);

					itemUpdVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota",
							new Object[]{itemUpdVO.asBigDecimal("NUNOTA"), itemUpdVO.asBigDecimal("SEQUENCIA")});
				} catch (FinderException e) {

				}
			}

			// Itens de servico devem ter uma serie gerada.
			if (temServico) {
				incluirSerie(cabOrigemVO.asString("TIPMOV"), itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"),
						cabOrigemVO.asBigDecimal("NUNOTA"), queSomaItens.getBigDecimal("SEQUENCIA"), cabOrigemVO.asBigDecimal("CODEMP"));
			}

			// Em ECF, registra a ligacao do item com a nota e sequencia de origem.
			if (isECF) {
				incluiVarSer(cabVO, itemVO, queSomaItens.getBigDecimal("NUNOTA"), queSomaItens.getBigDecimal("SEQUENCIA"),
						BigDecimal.ZERO, true, false);
			}

			itemEntity.setValueObject((EntityVO) itemVO);
			// Re-read after saving so itemVO holds persisted values, which the code after the loop
			// relies on.
			itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota",
					new Object[]{itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA")});
		} while (queSomaItens.next());

		// Atualiza a tabela de compra x venda da fatura.
		if (isECF && (itemVO != null)) {
			// fazer um relacionamento um /varios para filho
			NativeSql sql4 = new NativeSql(jdbcWrapper);
			sql4.appendSql(" SELECT FILHO.SEQUENCIA AS SEQUENCIA, PAI.SEQUENCIA AS SEQUENCIAORIG ");
			sql4.appendSql(" FROM TGFVAR VN ");
			sql4.appendSql("   , TGFVAR PAI ");
			sql4.appendSql("   , TGFVAR FILHO ");
			// VN rows link a note to itself. PAI and FILHO are the new note's rows that point to
			// them.
			sql4.appendSql(" WHERE VN.NUNOTA = VN.NUNOTAORIG ");
			sql4.appendSql("  AND PAI.NUNOTA = :NUNOTA ");
			sql4.appendSql("  AND PAI.NUNOTAORIG = VN.NUNOTA ");
			sql4.appendSql("  AND PAI.SEQUENCIAORIG = VN.SEQUENCIAORIG ");
			sql4.appendSql("   AND FILHO.NUNOTA = :NUNOTA ");
			sql4.appendSql("   AND FILHO.NUNOTAORIG = VN.NUNOTA ");
			sql4.appendSql("   AND FILHO.SEQUENCIAORIG = VN.SEQUENCIA ");
			sql4.appendSql(" ORDER BY PAI.SEQUENCIA, FILHO.SEQUENCIA ");
			sql4.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
			ResultSet rs = sql4.executeQuery();
			while (rs.next()) {
				DynamicVO compraVendavariosPedidoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
				compraVendavariosPedidoVO.setProperty("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
				// NUNOTAORIG equals NUNOTA, keeping the self-link form the queries above match.
				compraVendavariosPedidoVO.setProperty("NUNOTAORIG", itemVO.asBigDecimal("NUNOTA"));
				compraVendavariosPedidoVO.setProperty("SEQUENCIA", rs.getBigDecimal("SEQUENCIA"));
				compraVendavariosPedidoVO.setProperty("SEQUENCIAORIG", rs.getBigDecimal("SEQUENCIAORIG"));
				compraVendavariosPedidoVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);
				compraVendavariosPedidoVO.setProperty("CUSATEND", BigDecimal.ZERO);
				compraVendavariosPedidoVO.setProperty("ORDEMPROD", BigDecimal.ZERO);
				compraVendavariosPedidoVO.setProperty("STATUSNOTA", cabVO.asString("STATUSNOTA"));

				dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) compraVendavariosPedidoVO);
			}
		} else if (itemVO != null) {
			// Outside ECF only the first self-link row found is copied.
			Collection<?> comprasVendavariosPedidos = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("CompraVendavariosPedido",
							"this.NUNOTA = ? and this.NUNOTA = this.NUNOTAORIG",
							new Object[]{itemVO.asBigDecimal("NUNOTA")}));
			if (!comprasVendavariosPedidos.isEmpty())  {
				DynamicVO sourceVO = (DynamicVO) comprasVendavariosPedidos.iterator().next();
				DynamicVO compraVendavariosPedidoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
				compraVendavariosPedidoVO.setProperty("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
				compraVendavariosPedidoVO.setProperty("NUNOTAORIG", itemVO.asBigDecimal("NUNOTA"));
				compraVendavariosPedidoVO.setProperty("SEQUENCIA", sourceVO.asBigDecimal("SEQUENCIA"));
				compraVendavariosPedidoVO.setProperty("SEQUENCIAORIG", sourceVO.asBigDecimal("SEQUENCIAORIG"));
				compraVendavariosPedidoVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);
				compraVendavariosPedidoVO.setProperty("CUSATEND", BigDecimal.ZERO);
				compraVendavariosPedidoVO.setProperty("ORDEMPROD", BigDecimal.ZERO);
				compraVendavariosPedidoVO.setProperty("STATUSNOTA", cabVO.asString("STATUSNOTA"));

				dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) compraVendavariosPedidoVO);
			}
		}

		recalculaFin = false;
	}

	/**
	 * This does nothing when cabVO is null. A null topVO falls back to the header's TOP. The
	 * benefit is refilled when the item has no CODBENEFNAUF, or when the company's ATUALCBENEFFAT
	 * is set to anything other than "1".
	 */
	private void preencherBeneficioItem(DynamicVO cabVO, DynamicVO topVO, PersistentLocalEntity itemEntity) throws Exception {
		DynamicVO itemVO = (DynamicVO)itemEntity.getValueObject();

		if (cabVO != null) {
			DynamicVO empVO = cabVO.asDymamicVO("Empresa.EmpresaFinanceiro");
			if (topVO == null) {
				topVO = cabVO.asDymamicVO("TipoOperacao");
			}

			String tipMov = cabVO.asString("TIPMOV");
			if (empVO != null && empVO.asBoolean("CONSIDBENEF") && (ComercialUtils.ehNFE(cabVO) || ComercialUtils.ehPedidoOuVenda(tipMov) || ComercialUtils.ehEmissaoPropia(topVO))) {
				String atualizaBeneficio = empVO.asString("ATUALCBENEFFAT");
				boolean isEmpresaMandaAtualizar = (StringUtils.isNotEmpty(atualizaBeneficio) && !atualizaBeneficio.contentEquals("1")) ? true : false;
				if (StringUtils.isEmpty(itemVO.asString("CODBENEFNAUF")) || isEmpresaMandaAtualizar) {
					CACHelper.preencheBeneficioItem(this.dwfEntityFacade, itemVO, cabVO);
					itemEntity.setValueObject((EntityVO)itemVO);
				}
			}
		}

	}

	/**
	 * Only an order that is both pending and approved is switched to not approved. Any other state
	 * is left untouched.
	 */
	private void desaprovarPedido(BigDecimal nuNota) throws Exception {
		PersistentLocalEntity cabEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
		DynamicVO cabVO = ((DynamicVO)cabEntity.getValueObject());
		if ("S".equals(cabVO.asString("PENDENTE")) && "S".equals(cabVO.asString("APROVADO"))) {
			cabVO.setProperty("APROVADO", "N");
			cabEntity.setValueObject((EntityVO)cabVO);
		}
	}

	/**
	 * A blank name is ignored. USOPROD "S" counts as a service; any other value counts as a
	 * product.
	 */
	private void descontarContado(String nomeContagem, String usoProd) {
		if (StringUtils.getEmptyAsNull(nomeContagem) == null)
			return;
		
		if ("S".equals(usoProd))
			servicosContagem.remove(nomeContagem);
		else
			produtosContagem.remove(nomeContagem);
	}

	/**
	 * Each row of the origin note is recreated under the destination note. The origin rows are not
	 * changed.
	 */
	private void duplicarColetaEntrega(BigDecimal nuNotaOrigem, BigDecimal nuNotaDest) throws Exception {
		Collection<?> coletasEntrega = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ColetaEntregaPorNota","this.NUNOTA = ?",new Object[] { nuNotaOrigem}));
		Iterator<?> ite = coletasEntrega.iterator();
		while (ite.hasNext()) {
			DynamicVO coletaEntregaVO = (DynamicVO) ite.next();
			coletaEntregaVO.setProperty("NUNOTA", nuNotaDest);
			this.dwfEntityFacade.createEntity("ColetaEntregaPorNota", (EntityVO)coletaEntregaVO);
		}
	}

	private void duplicarLancComissao(BigDecimal nuNotaOrig,BigDecimal nuNotaDest) throws Exception {
		Collection<?> lancamentosComissao = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ComissaoMultipla","this.NUNOTA = ?",new Object[] { nuNotaOrig}));
		Iterator<?> ite = lancamentosComissao.iterator();
		while (ite.hasNext()) {
			DynamicVO lancamentoComissaoVO = (DynamicVO) ite.next();
			lancamentoComissaoVO.setProperty("NUNOTA", nuNotaDest);
			this.dwfEntityFacade.createEntity("ComissaoMultipla", (EntityVO)lancamentoComissaoVO);
		}
	}

	/**
	 * A note counts as a cupom fiscal by series CF alone, even without a billing TOP.
	 */
	private boolean ehCupomFiscal(DynamicVO cabVO) {
		return "CF".equals(cabVO.asString("SERIENOTA")) || ((this.topFaturaVO != null) && ("S".equals(this.topFaturaVO.asString("CUPOMFISCAL"))));
	}

	private boolean ehTopBaixa(DynamicVO itemVO) {
		boolean ehTopBaixa = false;
		// USOPROD D or M uses the raw-material stock flag (ATUALESTMP -1). Other uses require
		// ATUALEST "B".
		boolean ehMateriaPrima = (itemVO != null) && (("D-M".indexOf(itemVO.asString("USOPROD")) > -1));

		if (ehMateriaPrima) {
			ehTopBaixa = (this.topFaturaVO != null) && (this.topFaturaVO.asInt("ATUALESTMP") == -1);
		} else {
			ehTopBaixa = ((this.topFaturaVO != null) && ("B".equals(this.topFaturaVO.asString("ATUALEST"))));
		}
		return ehTopBaixa;
	}

	/**
	 * True when the billing TOP is TIPMOV E, or when the origin's TIPMOV maps to E as destination.
	 */
	private boolean ehDevolucaoDeCompra(DynamicVO notaVO) {
		return ((this.topFaturaVO != null) && ("E".equals(this.topFaturaVO.asString("TIPMOV")))) || ((notaVO != null) && ("E".equals(tipMovDestinoPorTipMovOrigem.get(notaVO.asString("TIPMOV")))));
	}

	/**
	 * True when the billing TOP is TIPMOV D, or when the origin's TIPMOV maps to D as destination.
	 */
	private boolean ehDevolucaoDeVenda(DynamicVO notaVO) {
		return ((this.topFaturaVO != null) && ("D".equals(this.topFaturaVO.asString("TIPMOV")))) || ((notaVO != null) && ("D".equals(tipMovDestinoPorTipMovOrigem.get(notaVO.asString("TIPMOV")))));
	}

	/**
	 * Returns the free stock (ESTOQUE - RESERVADO) capped at QTDNEG and floored at zero. For
	 * example, 10 - 4 = 6 gives 6 for QTDNEG 8, 5 for QTDNEG 5, and 0 when RESERVADO is 12. Only
	 * the first active stock row found is used.
	 */
	private BigDecimal estoqueEmpresaOuQtdNeg(DynamicVO itemVO) throws Exception {
		String controle = null;
		// A blank CONTROLE is searched as a single space.
		if (StringUtils.getEmptyAsNull(itemVO.asString("CONTROLE")) == null) {
			controle = " ";
		} else {
			controle = itemVO.asString("CONTROLE");
		}

		Collection<?> estoques = this.dwfEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("Estoque","this.CODEMP = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.CODLOCAL = ? AND this.ATIVO = 'S'", 
						new Object[] { this.cabOrigemVO.asBigDecimal("CODEMP"),
										itemVO.asBigDecimal("CODPROD"),
										controle,
										itemVO.asBigDecimal("CODLOCALORIG") }));
		
		if (estoques.isEmpty()) {
			return BigDecimal.ZERO;
		}
		
		DynamicVO estoqueVO = (DynamicVO) estoques.iterator().next();
		
		BigDecimal valor = estoqueVO.asBigDecimalOrZero("ESTOQUE").subtract(estoqueVO.asBigDecimalOrZero("RESERVADO"));
		if (valor.doubleValue() <= 0.0D) {
			return BigDecimal.ZERO;
		}

		if (valor.doubleValue() < itemVO.asDouble("QTDNEG")) {
			return valor;
		}
		return itemVO.asBigDecimalOrZero("QTDNEG");
	}

	private Set<BigDecimal> faturaNormal(Collection<BigDecimal> notasSelecao, BigDecimal nuNotaOrigem) throws Exception {
		Set<BigDecimal> setNotasGeradas = new LinkedHashSet<BigDecimal>();
		// These two settings are changed by the passes below and put back in the finally block,
		// even when a pass throws. FaturarDestinatario, FaturarTransbordo and ValidarEstoqueAntes
		// are not saved here; they are always reset to false when this method ends.
		boolean antUsaTOPDest = this.cfg.usaTopDestino;
		BigDecimal antCodTOP = this.cfg.getCodTipOper();

		String usoProd = "";

		// The origin header is opened only if none is loaded yet. The second argument is false
		// only when one note per order is configured.
		if ((nuNotaOrigem != null) && (this.cabOrigemVO == null)) {
			abreCabecalhoNotaOrigem(nuNotaOrigem, !this.cfg.isUmaNotaPorPedido());
		}

		alterarDtVenc();
		BigDecimal nuNotaNova = null;
		try {
			DynamicVO topOrigemVO = this.cabOrigemVO.asDymamicVO("TipoOperacao");

			// Series CF is accepted only when the origin TOP has BASENUMERACAO "A".
			if (("CF".equals(this.cfg.getSerie())) && (!"A".equals(topOrigemVO.asString("BASENUMERACAO")))) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E04650",new Exception("Faturamento de série 'CF' deve ser feito com TOP 'DAV'."));
			}

			ComercialUtils.validaConfTopNotaOrigParaTopDest(this.cabOrigemVO, this.topFaturaVO);
			
			DynamicVO configConferenciaVO = topOrigemVO.asDymamicVO("ConfiguracaoConferencia");
			boolean ehNotaDeRemessa = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.NotaRemessaHelper.gerarNotaRemessa", false);

			// Conference is skipped while a remessa note is being generated (session property).
			// Otherwise it is required only when the origin TOP sets MOMENTOCONFERENCIA "F" and
			// some item takes part. A null status means conference never happened; any status
			// other than "F" blocks billing.
			if (!ehNotaDeRemessa && configConferenciaVO != null && "F".equals(configConferenciaVO.asString("MOMENTOCONFERENCIA"))
					&& ConferenciaHelper.itensParticipamConferencia(cabOrigemVO.asBigDecimal("NUNOTA"))) {
				ConferenciaHelper confHelper = new ConferenciaHelper(this.cabOrigemVO);
				String status = confHelper.getStatusConferenciaAtual();				
				if (status == null) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E04652",new Exception(String.format("Conferência exigida pela TOP %s ainda não realizada. (Nro. único = %s)", topOrigemVO.asBigDecimal("CODTIPOPER"), cabOrigemVO.asBigDecimal("NUNOTA"))));
				}
				if (!"F".equals(status)) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E04651", new Exception(String.format("O status atual da conferência ainda não permite o faturamento (Nro único = %s)", this.cabOrigemVO.asBigDecimal("NUNOTA"))));
				}
				if (confHelper.existeProdutosSujeitosAConferencia(jdbcWrapper, this.cabOrigemVO.asBigDecimal("NUNOTA"))) {
					String statusConf = confHelper.verificarConferenciaFinalizada();
					if (!"F".equals(statusConf)) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E04653", new Exception(String.format("Conferência está finalizada, mas não confere com os itens do pedido ou nota %s.", cabOrigemVO.asBigDecimal("NUNOTA"))));
					}
				}
			}
			
			if (("D".equals(this.cfg.getTipMovDest())) || ("E".equals(this.cfg.getTipMovDest()))) {
				if (ComercialUtils.temSeparacao(topOrigemVO, this.cabOrigemVO)) {	
					if (ComercialUtils.isSeparacaoPorUsoProd(topOrigemVO))
						usoProd = usoProd + " USOPROD <> '"+ ComercialUtils.getUsoSeparacao(topOrigemVO, this.cabOrigemVO) +"'";
					else {
						separacaoPorCriterioItens = true;
						usoProd = usoProd + ComercialUtils.getWhereSeparacaoCriterioPorItens(topOrigemVO, this.cabOrigemVO);	
					}
				}
			
				nuNotaNova = processaFaturamento(notasSelecao, usoProd);
				// getValueOrZero maps a null result to zero, so null and 0 both mean no note was
				// generated.
				if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0){
					setNotasGeradas.add(nuNotaNova);
				}
				
				if (ComercialUtils.temSeparacao(topOrigemVO, this.cabOrigemVO)) {
					if (ComercialUtils.isSeparacaoPorUsoProd(topOrigemVO)) {
						// This overwrites the object's topFaturaVO and it is never restored.
						// Anything that later reads it, such as ehCupomFiscal or ehTopBaixa, sees
						// the separation TOP.
						topFaturaVO = ComercialUtils.getTopSeparacaoVO(topOrigemVO, this.cabOrigemVO);
						processarFaturamentoComSeparacao(setNotasGeradas, notasSelecao, "USOPROD = '"+ ComercialUtils.getUsoSeparacao(topOrigemVO, this.cabOrigemVO) +"'");
					}
					else {
						Map<String, DynamicVO> separacoes = ComercialUtils.getSeparacaoFaturamentoVO(topOrigemVO.asBigDecimalOrZero("CODTIPOPER"), this.cabOrigemVO.asBigDecimalOrZero("CODEMP"));
						Iterator<Map.Entry<String, DynamicVO>> it = separacoes.entrySet().iterator();
						while(it.hasNext()){
					        Map.Entry<String, DynamicVO> entry = (Map.Entry<String, DynamicVO>)it.next();
					        DynamicVO vo = entry.getValue();
					        // Each separation criterion replaces topFaturaVO before its own pass.
					        // After the loop the field holds the TOP of the last entry.
					        topFaturaVO = vo.asDymamicVO("TopSeparacao");
					        processarFaturamentoComSeparacao(setNotasGeradas, notasSelecao, vo.asString("CRITERIOSEP"));
					    }
					}
				}
							
			} else {
				
				int topConsignacao = getTopConsignacao();
				
				//Separa produtos de brinde se nota posterior
				if ((paramTopBrindeNF != 0) && (!"C".equals(this.cfg.getTipMovDest()))) {
					// Assigned rather than appended because it is the first possible clause. Later
					// clauses add " AND " only when something is already present.
					usoProd = "USOPROD <> 'F'";
				}
				
				//Separa produtos de brinde pedido
				if ((paramTopBrinde != 0) && (!"C".equals(this.cfg.getTipMovDest()))) {
					if (StringUtils.getEmptyAsNull(usoProd) != null)
						usoProd = usoProd + " AND ";
					usoProd = usoProd + "USOPROD <> 'B'";
				}
				
				if (topConsignacao != 0) {
					if (StringUtils.getEmptyAsNull(usoProd) != null)
						usoProd = usoProd + " AND ";
					usoProd = usoProd + "CODCFO <> 9999";
				}
				
				if (ComercialUtils.temSeparacao(topOrigemVO, this.cabOrigemVO)) {
					if (StringUtils.getEmptyAsNull(usoProd) != null)
						usoProd = usoProd + " AND ";
					if (ComercialUtils.isSeparacaoPorUsoProd(topOrigemVO))
						usoProd = usoProd + "USOPROD <> '"+ ComercialUtils.getUsoSeparacao(topOrigemVO, this.cabOrigemVO) +"'";
					else {
						separacaoPorCriterioItens = true;
						usoProd = usoProd + ComercialUtils.getWhereSeparacaoCriterioPorItens(topOrigemVO, this.cabOrigemVO);	
					}
				}
				
				//Separa os produtos de tabaco (GRUPOICMS = 1)
				if ((paramTopFaturaTabaco != 0) && (!"C".equals(this.cfg.getTipMovDest()))) {
					if (StringUtils.getEmptyAsNull(usoProd) != null)
						usoProd = usoProd + " AND ";
					// Products with a null GRUPOICMS stay in the main note.
					usoProd = usoProd + " EXISTS (SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = TGFITE.CODPROD AND (PRO.GRUPOICMS <> 1 OR PRO.GRUPOICMS IS NULL))";
				}
								
				//Se a TOP destino nao deve ser gerado NFSE por natureza e não permite emissão de NFSE por CNAE o faturamento é realizado agrupando por CNAE
				if ("N".equals(topFaturaVO.asString("NFSE")) && !topFaturaVO.asBoolean("NFSEPORNAT") && !topFaturaVO.asBoolean("PERMITECNAEDIFNOTA")) {
					processaFaturamentoAgrupandoCNAE(notasSelecao, setNotasGeradas, usoProd);
				}else{
					//Está dando nota de deposito a partir de nota de deposito - validar qtd disponível x saldo.
					BigDecimal qtdDisp = BigDecimalUtil.ZERO_VALUE;
					if (("3".equals(topFaturaVO.asString("TIPMOV"))) && ("1".equals(topOrigemVO.asString("TIPMOV")))) {
						String acessos = NativeSql.getString("CONTACESSO", "TSIUSU", "CODUSU = :CODUSU", new Object[] { AuthenticationInfo.getCurrent().getUserID() });
						// A user whose CONTACESSO contains "6" is refused.
						if ((acessos != null) && (acessos.indexOf("6") > -1)) {
							throw SKError.registry(TSLevel.ERROR, "CORE_E06693",new Exception("Usuário não tem permissão para gerar saídas a partir de NF de Depósito. Verifique no cadastro de usuários!"));
						}
					}

					// qtdDisp stays zero unless the destination TIPMOV is 3 or 2.
					if (("3".equals(topFaturaVO.asString("TIPMOV"))) || ("2".equals(topFaturaVO.asString("TIPMOV")))) {
						qtdDisp = ArmazensGeraisHelper.validarDiferencaBalancaPortal(this.dwfEntityFacade, notasSelecao, qtdDisp, this.cabOrigemVO.asBigDecimal("NUMCONTRATO"));
					}

					nuNotaNova = processaFaturamento(notasSelecao, usoProd);
					// This applies only to destination TIPMOV 3 or 2 from origin TIPMOV 1. Here
					// the pending quantity of the new note (QTDNEG - QTDENTREGUE summed) must not
					// exceed qtdDisp. For example, qtdDisp 100 with a pending total of 120 throws
					// CORE_E06694.
					if (((("3".equals(topFaturaVO.asString("TIPMOV"))) && ("1".equals(topOrigemVO.asString("TIPMOV"))))) || ((("2".equals(topFaturaVO.asString("TIPMOV"))) && ("1".equals(topOrigemVO.asString("TIPMOV")))))) {
						BigDecimal qtdEstoque = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(QTDNEG - QTDENTREGUE)", "TGFITE", "NUNOTA = ?", new Object[] { nuNotaNova }));

						// When no note was generated, the first collected message is raised
						// instead of the generic stock error.
						if (nuNotaNova.compareTo(BigDecimal.ZERO) == 0) {
							if (this.mensagens.size() > 0)
								throw SKError.registry(TSLevel.ERROR, "CORE_E07767",new Exception((String) this.mensagens.iterator().next()));
						}

						if (qtdDisp.compareTo(qtdEstoque) < 0) {
							throw SKError.registry(TSLevel.ERROR, "CORE_E06694",new Exception("Não existe produto suficiente para essa operação."));
						}
					}

					if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0) {
						setNotasGeradas.add(nuNotaNova);
						if ("1".equals(topFaturaVO.asString("TIPMOV"))) {
							ArmazensGeraisHelper.atualizarPesagemNotaDeposito(nuNotaNova);
							if ((notasSelecao != null) && (notasSelecao.size() > 0)) {
								ArmazensGeraisHelper.atualizarPesagem(notasSelecao);
							}
						}
					}
				}
				// Every pass after the main one (brinde, consignação, separação, tabaco) runs with
				// usaTopDestino off. The finally block restores the caller's value.
				this.cfg.usaTopDestino = false;
				// Both brinde parameters must be nonzero here, while each exclusion above needs
				// only its own parameter.
				if ((paramTopBrindeNF != 0) && (paramTopBrinde != 0) && (!"C".equals(this.cfg.getTipMovDest()))) {
					nuNotaNova = processaFaturamento(notasSelecao, "USOPROD = 'F'");
					if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0) {
						setNotasGeradas.add(nuNotaNova);
					}
				
					nuNotaNova = processaFaturamento(notasSelecao, "USOPROD = 'B'");
					if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0) {
						setNotasGeradas.add(nuNotaNova);
					}
				}

				if (topConsignacao != 0) {
					nuNotaNova = processaFaturamento(notasSelecao, "CODCFO = 9999");
					if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0) {
						setNotasGeradas.add(nuNotaNova);
					}
				}
				
				if (ComercialUtils.temSeparacao(topOrigemVO, this.cabOrigemVO)) {
					if (ComercialUtils.isSeparacaoPorUsoProd(topOrigemVO)) {
						// This overwrites topFaturaVO for the rest of this object's life, as in
						// the devolução branch.
						topFaturaVO = ComercialUtils.getTopSeparacaoVO(topOrigemVO, cabOrigemVO);
						processarFaturamentoComSeparacao(setNotasGeradas, notasSelecao, "USOPROD = '"+ ComercialUtils.getUsoSeparacao(topOrigemVO, this.cabOrigemVO) +"'");
					}
					else {
						Map<String, DynamicVO> separacoes = ComercialUtils.getSeparacaoFaturamentoVO(topOrigemVO.asBigDecimalOrZero("CODTIPOPER"), this.cabOrigemVO.asBigDecimalOrZero("CODEMP"));
						Iterator<Map.Entry<String, DynamicVO>> it = separacoes.entrySet().iterator();
						while(it.hasNext()){
					        Map.Entry<String, DynamicVO> entry = (Map.Entry<String, DynamicVO>)it.next();
					        DynamicVO vo = entry.getValue();
					        topFaturaVO = vo.asDymamicVO("TopSeparacao");
					        processarFaturamentoComSeparacao(setNotasGeradas, notasSelecao, vo.asString("CRITERIOSEP"));
					    }
					}
				}
				
				if ((paramTopFaturaTabaco != 0) && (!"C".equals(this.cfg.getTipMovDest()))) {
					nuNotaNova = processaFaturamento(notasSelecao, "exists (SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = TGFITE.CODPROD AND PRO.GRUPOICMS = 1)");
					if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0) {
						setNotasGeradas.add(nuNotaNova);
					}
				}
				
				// The post-billing service receives every note generated in this call, but only
				// outside the devolução branch.
				if (CallServiceExecutor.isCallServices()) {
					int i = 0;
					CallServiceExecutor executor = new CallServiceExecutor();
					executor.addParam("S", i++, "LISNUNOTAS", setNotasGeradas);
					executor.call("POS_FATURAMENTO");
				}
			}			
		} finally{
			this.cfg.usaTopDestino = antUsaTOPDest;
			this.cfg.setCodTipOper(antCodTOP);
			this.cfg.setFaturarDestinatario(false);
			this.cfg.setFaturarTransbordo(false);
			this.cfg.setValidarEstoqueAntes(false);
		}

		// History is written only when no exception escaped the finally block. It follows
		// generation order because the set is a LinkedHashSet. A note number returned twice is
		// recorded once.
		for (BigDecimal nuNota : setNotasGeradas) {
			HistoricoPedidoHelper.registraHistoricoConfirmacao(nuNota);
		}
		return setNotasGeradas;
	}

	private void processarFaturamentoComSeparacao(final Set<BigDecimal> setNotasGeradas, final Collection<BigDecimal> notasSelecao, String criterio) throws Exception {
		if (cfg.ehWizardFaturamento) {
			validaTpMovTOPDestino();
		}
		BigDecimal nuNotaNova = processaFaturamento(notasSelecao, criterio);
		// A null or zero number means no note was generated, and it must not enter the result set.
		if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0) {
			setNotasGeradas.add(nuNotaNova);
		}
	}

	private void processaFaturamentoAgrupandoCNAE(Collection<BigDecimal> notasSelecao, Set<BigDecimal> notasGeradas, String usoProd) throws Exception, SQLException {
		// This template is kept unchanged and copied for each row, because replaceString edits the
		// buffer in place.
		StringBuffer filtroPorCNAE = new StringBuffer(StringUtils.getResourceAsString(getClass(), "filtroAgrupamentoPorCNAE.sql"));
		NativeSql itensPorCNAE = new NativeSql(jdbcWrapper, getClass(), "queAgrupaItensServicoPorCNAE.sql");
		StringUtils.replaceString("${NOTAS_SELECAO}", SQLUtils.buildINClauseByValues("I.NUNOTA", notasSelecao), itensPorCNAE.getSqlBuf());
		ResultSet itensPorCNAERset = itensPorCNAE.executeQuery();
		// Each distinct combination of CODLST, CNAE and CODTRIBMUNISS produces its own billing
		// run, and so possibly its own note.
		while (itensPorCNAERset.next()) {
			StringBuffer filtroBuf = new StringBuffer(filtroPorCNAE.toString());
			// Null values become IS NULL, because "= NULL" would never match in SQL.
			StringUtils.replaceString("&{CODLST}", (itensPorCNAERset.getBigDecimal("CODLST") != null ? " = " + itensPorCNAERset.getBigDecimal("CODLST") : " IS NULL "), filtroBuf);
			StringUtils.replaceString("${CNAE}", (itensPorCNAERset.getBigDecimal("CNAE") != null ? " = " + itensPorCNAERset.getBigDecimal("CNAE") : " IS NULL "), filtroBuf);
			StringUtils.replaceString("${CODTRIBMUNISS}", (itensPorCNAERset.getString("CODTRIBMUNISS") != null ? " = '" + itensPorCNAERset.getString("CODTRIBMUNISS") + "'" : " IS NULL "), filtroBuf);
			// A blank usoProd adds no condition; otherwise it must be a complete SQL predicate,
			// since it is joined with AND.
			if (StringUtils.getEmptyAsNull(usoProd) != null) {
				filtroBuf.append(" AND ").append(usoProd);
			}
			BigDecimal nuNotaNova = processaFaturamento(notasSelecao, filtroBuf.toString());
			if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0) {
				notasGeradas.add(nuNotaNova);
			}
		}
	}

	private void finalizaSessaoFaturamento(String id) throws Exception {
		synchronized (faturamentosEmAndamento) {
			faturamentosEmAndamento.remove(id);
		}
	}

	private void calcularICMS(DynamicVO cabVO, boolean forcarRecalculo, boolean forcarRecalculoIcmsZero, boolean forcarRecalculoIpiZero, boolean forcarRecalculoIssZero) throws Exception {
		ImpostosHelpper impostosHelpper = new ImpostosHelpper();
		if (paramCalcularImpostosViaProcedure) {
			// With the procedure path the persisted entity gets the in-memory values first, so the
			// tax calculation sees this VO's current state.
			PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", cabVO.asBigDecimal("NUNOTA"));
			cabEntity.setValueObject((EntityVO) cabVO);
			impostosHelpper.referenciarNota(cabVO, cabEntity);
		} else {
			impostosHelpper.carregarNota(cabVO);
		}
		impostosHelpper.setForcarRecalculo(forcarRecalculo);
		impostosHelpper.setForcarRecalculoIpiZero(forcarRecalculoIpiZero);
		impostosHelpper.setForcarRecalculoIcmsZero(forcarRecalculoIcmsZero);
		impostosHelpper.forcaRecalculoBaseISS(forcarRecalculoIssZero);
		impostosHelpper.calculaICMS(true);
	}

	private void geraFinanceiro(DynamicVO cabVO, Timestamp dtVencto, String provisao, Collection<?> financeiros, boolean umaNotaPorPedido) throws Exception {
		ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", cabVO.asBigDecimalOrZero("NUNOTA").toString());
		ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO",
				"CentralFaturamento.geraFinanceiro.dtVencto1: " + dtVencto);

		int recDesp = topFaturaVO.asInt("ATUALFIN");

		// A due date set in the configuration always replaces the one passed in.
		if (cfg.getDtVencimentoFinanceiro() != null) {
			dtVencto = cfg.getDtVencimentoFinanceiro();
			ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", cabVO.asBigDecimalOrZero("NUNOTA").toString());
			ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO",
					"CentralFaturamento.geraFinanceiro.dtVencto2: " + dtVencto);
		}

		CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
		centralFinanceiro.inicializaNota(cabVO, cabOrigemVO);

		DynamicVO tpvVO = cabVO.asDymamicVO("TipoNegociacao");
		// Financial entries are generated only when there are financial records or the negotiation
		// type has zero installments.
		if (!financeiros.isEmpty() || tpvVO.asInt("NROPARCELAS") == 0) {
			// Origin financial data is kept when the notes span more than one partner and the
			// origin partner is among them; otherwise the caller's umaNotaPorPedido decides.
			boolean manterDadosFinPedido = notasPorParceiro.size() > 1 && notasPorParceiro.containsKey(cabOrigemVO.asBigDecimalOrZero("CODPARC")) ? true : umaNotaPorPedido;
			centralFinanceiro.setUmaNotaPorPedido(manterDadosFinPedido);
			// Either configured account being non-zero counts as billing account information.
			boolean contaInfoFaturamento = BigDecimalUtil.getValueOrZero(cfg.getConta1()).intValue() != 0 || BigDecimalUtil.getValueOrZero(cfg.getConta2()).intValue() != 0;
			if (contaInfoFaturamento && MGECoreParameter.getParameterAsBoolean("mgecom.prioriza.conta.faturamento")) {
				centralFinanceiro.gerarFinanceiroComPPG(null, provisao, recDesp, cfg.getConta1());
			} else {
				centralFinanceiro.gerarFinanceiroComPPG(null, provisao, recDesp);
			}
			if (contaInfoFaturamento) {
				alterarContas(cabVO.asBigDecimal("NUNOTA"));
			} else if (MGECoreParameter.getParameterAsBoolean("mgecom.usa.conta.pedido")) {
				NativeSql queContaFinOrig = new NativeSql(jdbcWrapper);
				queContaFinOrig.loadSql(CentralFaturamento.class, "queContaFinOrig.sql");
				queContaFinOrig.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
				ResultSet rset = queContaFinOrig.executeQuery();

				// Only an origin with exactly one financial entry takes the order's account; with
				// none or several nothing is changed.
				if (rset.next() && rset.getInt("CONT") == 1) {
					//Nota origem possui apenas um financeiro, atualizar esse financeiro com a contafin do pedido.
					atualizaComContaPedido(rset, cabVO);
				}
				JdbcUtils.closeResultSet(rset);
			}
		}

		// The simulations are copied before syncing, so the sync runs over the destination note's
		// own rows.
		if (cfg.isSincronizarSimulacaoFormaPagamento()) {
			copiarSimulacoesFormaPgto(this.cabOrigemVO.asBigDecimal("NUNOTA"), cabVO.asBigDecimal("NUNOTA"));
			centralFinanceiro.sincronizaSimulacao(null);
		}
	}

	private void copiarSimulacoesFormaPgto(BigDecimal nuNotaOrig, BigDecimal nuNotaDest) throws Exception {
		FinderWrapper finderSim = new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ?", new Object[] { nuNotaOrig });
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		Iterator ite = dwfFacade.findByDynamicFinderAsVO(finderSim).iterator();
		while (ite.hasNext()) {
			DynamicVO vo = (DynamicVO) ite.next();
			vo.setProperty("NUNOTA", nuNotaDest);
			// Clearing the key makes createEntity insert a new row instead of reusing the origin's
			// key.
			vo.setPrimaryKey(null);
			dwfFacade.createEntity("SimulacaoFormaPagamento", (EntityVO) vo);
		}
	}

	private void gerarPedidoCortes(BigDecimal nuNota, boolean usaTopCorte) throws Exception {
		//Computa a quantidade conferida, e não faturada.
		Collection<?> itensPedidoCorte = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.QTDCONFERIDA > 0 AND this.FATURAR = 'N'", new Object[] { nuNota }));
		// Only items that were checked (QTDCONFERIDA > 0) but are marked not to bill lead to a cut
		// order; with none, nothing is done.
		if (itensPedidoCorte.isEmpty()) {
			return;
		}
		DynamicVO cabPedidoCorteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		DynamicVO topOrigemVO = cabPedidoCorteVO.asDymamicVO("TipoOperacao");

		DynamicVO topCorteVO = null;
		// The cut TOP must be active, an order type (P), not update stock, be in its latest
		// version, and be linked to the origin TOP through a 'D' restriction.
		if (usaTopCorte) {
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
			FinderWrapper finder = new FinderWrapper("TipoOperacao", where.toString(), new Object[] { cabPedidoCorteVO.asBigDecimal("CODTIPOPER") });
			// When several TOPs qualify, the lowest code is used.
			finder.setOrderBy("this.CODTIPOPER");
			Collection<?> topsCorte = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			if (!topsCorte.isEmpty()) {
				topCorteVO = (DynamicVO) topsCorte.iterator().next();
			}
		}

		if (topCorteVO != null) {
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
		DynamicVO tpvVO = tpvsPorCodTipVenda.get(codTipVenda);
		// Looked up once per code. Only the latest version not later than the database date is
		// taken, and a missing one is an error.
		if (tpvVO == null) {
			StringBuffer where = new StringBuffer();
			where.append("this.CODTIPVENDA = ? AND this.DHALTER = (");
			where.append(" SELECT MAX(TPV.DHALTER) AS DHALTER ");
			where.append(" FROM TGFTPV TPV ");
			where.append(" WHERE TPV.CODTIPVENDA = this.CODTIPVENDA ");
			where.append(" AND TPV.DHALTER <= dbDate() )");
			Collection<?> tpvs = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoNegociacao", where.toString(), new Object[] { codTipVenda }));
			if (tpvs.isEmpty()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04654", new Exception("Tipo de negociação não encontrada: " + codTipVenda));
			}
			tpvVO = (DynamicVO) tpvs.iterator().next();
			tpvsPorCodTipVenda.put(codTipVenda, tpvVO);
		}
		return tpvVO.asTimestamp("DHALTER");
	}

	private int getDecVlrUnit(DynamicVO itemVO, DynamicVO prodVO) throws Exception {
		// An item sold in a volume other than the product's base volume uses the parameter's
		// decimal places instead of the product's.
		if (!itemVO.asString("CODVOL").equals(prodVO.asString("CODVOL"))) {
			return paramDecVlrVolAlt;
		}
		return prodVO.asInt("DECVLR");
	}

	/**
	 * Obtém o preço médio de venda de uma lista de notas selecionadas através do seu número único,
	 * acrescido do percentual de ajuste de venda intercompany.
	 * 
	 * @param codProd O código do produto a ter o preço médio obtido.
	 * @param notasSelecao Lista com o número único das notas a serem consideradas para o preço médio.
	 * @return Preço médio que o produto foi vendido nas notas selecionadas.
	 * @throws Exception
	 */
	private BigDecimal getPrecoMedioVenda(BigDecimal codProd, Collection<BigDecimal> notasSelecao) throws Exception {
		// An empty selection would produce an invalid IN clause, so it is rejected.
		if (notasSelecao.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04655",
					new Exception("Ao menos uma nota deve ser selecionada para realizar esta operação."));
		}
		NativeSql sql = new NativeSql(jdbcWrapper);
		StringBuffer queItensInterCompany = new StringBuffer();
		queItensInterCompany.append("SELECT ");
		queItensInterCompany.append("  CODPROD, ");
		// This averages each item row's net total, not a unit price.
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
		// The whole collection is passed as one parameter, whether the placeholder is a single "?"
		// or a list.
		sql.addParameter(notasSelecao);
		queItensInterCompany.append(" AND CODPROD = ? ");
		sql.addParameter(codProd);
		queItensInterCompany.append("GROUP BY CODPROD ");
		sql.appendSql(queItensInterCompany.toString());
		ResultSet rset = sql.executeQuery();

		if (rset.next()) {
			// The ajuste percentage is added on top of the mean. For example, a mean of 200.00
			// with 5 percent gives 210.00.
			return BigDecimal.valueOf(rset.getDouble("MEDIA") + rset.getDouble("MEDIA") * this.paramPercAjusteVendaIntercompany / 100.0D);
		}
		return BigDecimal.ZERO;
	}

	private BigDecimal getPrecoTabelaIntercompany(BigDecimal codProd, BigDecimal codLocal, String controle, Timestamp data) throws Exception {
		// The table version is the one in force today, even though the price lookup below uses the
		// given date.
		Collection<?> tabsInterCompany = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TabelaPreco",
				"this.DTVIGOR = (SELECT MAX(TAB.DTVIGOR) FROM TGFTAB TAB WHERE TAB.CODTAB = this.CODTAB AND TAB.DTVIGOR <= ?) AND this.CODTAB = ?",
				new Object[] { new Timestamp(TimeUtils.getToday()), this.cfg.getCodTabPrecoInterCompany() }));
		// A missing intercompany table gives a zero price, not an error.
		if (tabsInterCompany.isEmpty()) {
			return BigDecimal.ZERO;
		}
		DynamicVO tabInterCompanyVO = (DynamicVO) tabsInterCompany.iterator().next();
		return ComercialUtils.obtemPreco3(this.jdbcWrapper, tabInterCompanyVO.asBigDecimal("NUTAB"), codProd, codLocal, data, controle);
	}

	private String getProvisao(boolean copia, String tipMov, String statusNota) {
		Boolean isFromPDVWeb = JapeSession.getPropertyAsBoolean("mgecom.cac.origem.pdv.web", false);

		// Sales from PDV web depend only on whether the TOP's financial update type is provisional
		// (P).
		if (isFromPDVWeb) {
			if ("P".equals(this.topFaturaVO.asString("TIPATUALFIN")))
				return "S";
			else
				return "N";
		}
		if ("P".equals(this.topFaturaVO.asString("TIPATUALFIN")))
			return "S";
		// A copy, a movement other than sale or purchase, or status L gives no provision; every
		// other case gives one.
		if (copia || (!"V".equals(tipMov) && !"C".equals(tipMov)) || "L".equals(statusNota))
			return "N";
		return "S";
	}

	private double getTaxaBoleta(BigDecimal nuNota) throws Exception {
		NativeSql queTaxaBoleta = new NativeSql(jdbcWrapper);
		queTaxaBoleta.loadSql(CentralFaturamento.class, "queTaxaBoleta.sql");
		if (this.paramTaxaBolTpv) {
			// Removing the TAX_BOL comment turns on the part of the query that uses the TPV's
			// boleta rate.
			queTaxaBoleta.removeSQLComment("TAX_BOL");
		}
		queTaxaBoleta.setNamedParameter("NUNOTA", nuNota);

		ResultSet rset = queTaxaBoleta.executeQuery();

		if (rset.next()) {
			// Rounded to 2 decimals; with no row the rate is 0.
			return BigDecimalUtil.getRoundedDouble(rset.getDouble(1), 2);
		}
		return 0.0D;
	}

	private int getTopSeparacaoAsInt(DynamicVO topOrigemVO, DynamicVO cabOrigemVO, String criterio) throws Exception {
		if (ComercialUtils.isSeparacaoPorUsoProd(topOrigemVO)) {
			DynamicVO topSeparacaoVO = ComercialUtils.getTopSeparacaoVO(topOrigemVO, cabOrigemVO);
			// 0 means no separation TOP exists.
			return (topSeparacaoVO != null) ? topSeparacaoVO.asInt("CODTIPOPER") : 0;
		}

		DynamicVO separacaoVO = ComercialUtils.getSeparacaoFaturamentoVO(topOrigemVO.asBigDecimalOrZero("CODTIPOPER"), cabOrigemVO.asBigDecimalOrZero("CODEMP"), criterio);
		return (separacaoVO != null) ? separacaoVO.asInt("TopSeparacao.CODTIPOPER") : 0;
	}

	private String getSerieSeparacao(DynamicVO topOrigemVO, DynamicVO cabOrigemVO, String criterio) throws Exception {
		if (ComercialUtils.isSeparacaoPorUsoProd(topOrigemVO)) {
			return ComercialUtils.getSerieSeparacao(topOrigemVO, cabOrigemVO, this.cfg.getSerieSeparacao());
		} else {
			DynamicVO separacaoVO = ComercialUtils.getSeparacaoFaturamentoVO(topOrigemVO.asBigDecimalOrZero("CODTIPOPER"), cabOrigemVO.asBigDecimalOrZero("CODEMP"), criterio);
			// Without a separation rule, the configured separation series is used.
			return (separacaoVO != null) ? separacaoVO.asString("SERIEDEST") : this.cfg.getSerieSeparacao();
		}
	}

	private DynamicVO getTipoOperacao(BigDecimal codTipOper) throws Exception {
		DynamicVO topVO = topsPorCodTipOper.get(codTipOper);
		if (topVO == null) {
			topVO = ComercialUtils.getTipoOperacao(codTipOper);
			topsPorCodTipOper.put(codTipOper, topVO);
		}
		return topVO;
	}

	private int getTopConsignacao() throws Exception {
		String tops;
		// Only sale (V) and purchase (C) destinations have consignment TOPs; any other
		// destination, or an empty parameter, gives 0.
		if ("V".equals(cfg.getTipMovDest())) {
			tops = paramTopsConsignacaoVenda;
		} else if ("C".equals(cfg.getTipMovDest())) {
			tops = paramTopsConsignacaoCompra;
		} else {
			return 0;
		}

		if (StringUtils.getEmptyAsNull(tops) == null) {
			return 0;
		}

		BigDecimal codEmp = cabOrigemVO.asBigDecimal("CODEMP");
		BigDecimal codTop = topConsignacaoPorEmpresa.get(codEmp);
		if (codTop == null) {
			Collection<?> restricoesTops = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RestricaoTop",
					"this.TIPREST = ? and this.CODCOLREST = ? and this.CODTIPOPER IN (" + tops + ")", new Object[] { "E", codEmp }));
			if (restricoesTops.isEmpty()) {
				// Zero is cached as well, so a company with no consignment TOP is not queried
				// again.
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
			// Looks up the TGFFIN row whose NUFIN is the negative of this title's NUFIN. For
			// example, NUFIN 1234 reads the row with NUFIN -1234. Any failure, or no value, yields
			// zero instead of an exception.
			return BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("VLRDESDOB", "TGFFIN", "NUFIN = ?", finVO
					.asBigDecimalOrZero("NUFIN").multiply(BigDecimal.valueOf(-1L))));
		} catch (Exception e) {
			return BigDecimal.ZERO;
		}
	}

	/**
	 * Item total is quantity times unit price at two decimals. For example, 3 x 0.335 = 1.005,
	 * which truncation turns into 1.00.
	 */
	private BigDecimal getVlrTotal(DynamicVO cabVO, BigDecimal qtdNeg, BigDecimal vlrUnit) throws Exception {

		if (paramImpFiscalTrunca
				&& (ehCupomFiscal(cabVO) || ComercialUtils.ehCupomFiscalPreVendaDAV(cabVO, cabVO.asDymamicVO("TipoOperacao")))) {
			// Cupom fiscal com impressora que trunca: o total do item é truncado em vez de arredondado
			return BigDecimalUtil.truncateMGE(qtdNeg.multiply(vlrUnit, mathCtx), 2);
		}

		return BigDecimalUtil.getRounded(qtdNeg.multiply(vlrUnit, mathCtx), 2);
	}

	/**
	 * Always works on company 1 and the given ARQUIVO. It creates the numbering row when none
	 * exists; otherwise it overwrites ULTCOD on the first row found.
	 */
	private void gravaNaTGFNum(BigDecimal nroLote, String arquivo) throws Exception {
		Collection<?> numeros = dwfEntityFacade.findByDynamicFinder(
				new FinderWrapper("ControleNumeracao", "this.CODEMP = ? and this.ARQUIVO = ?",
						new Object[] { BigDecimal.ONE, arquivo }));
		if (numeros.isEmpty()) {
			DynamicVO numeroVO = (DynamicVO) dwfEntityFacade
					.getDefaultValueObjectInstance("ControleNumeracao");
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
	 * Bills one note and returns its NUNOTA. It returns zero when the note was removed for having
	 * no value or no items. It resets temItensAProcessar and maxItensNotaVenda on every call.
	 */
	private BigDecimal inclui(DynamicVO cabVO, ResultSet queSomaItens, NativeSql queSomaItensGrupo, boolean copia,
			boolean isECF, Collection<BigDecimal> notasSelecao) throws Exception {

		temItensAProcessar = false;

		boolean umaNotaPorPedido = cfg.isUmaNotaPorPedido();
		boolean forcarRecalculoFinanceiro = false;

		Timestamp dtAux = cabVO.asTimestamp("DTNEG");

		// The billing date from the configuration replaces DTNEG only when items are not being
		// copied.
		if (!copia && cfg.dtFaturamento != null) {
			dtAux = cfg.dtFaturamento;
		}

		NumeracaoNotaHelper nnh = new NumeracaoNotaHelper();
		NumeracaoNotaHelper.ParamNota paramNota = new NumeracaoNotaHelper.ParamNota();
		paramNota.setBase(topFaturaVO.asString("BASENUMERACAO"));
		paramNota.setTipoNumeracao(topFaturaVO.asString("TIPONUMERACAO"));
		paramNota.setCodTop(cabVO.asBigDecimal("CODTIPOPER"));
		paramNota.setSerie(cabVO.asString("SERIENOTA"));
		paramNota.setCodEmp(cabVO.asBigDecimal("CODEMP"));
		paramNota.setCodModNF(topFaturaVO.asBigDecimal("CODMODNF"));
		paramNota.setCodModDoc(topFaturaVO.asBigDecimal("CODMODDOC"));
		DynamicVO numeracaoVO = nnh.buscaTGFNUM(paramNota, cabVO.asBigDecimal("CODUSU"), jdbcWrapper, false);

		maxItensNotaVenda = 0;

		int totalItensNota;

		// For purchases, the parameter limit replaces the numbering limit and leaves
		// maxItensNotaVenda at 0. That disables the item-limit check that keeps order items
		// pending further down.
		if (!copia && paramQtdeItensNotaCompra != 0 && ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))) {
			totalItensNota = paramQtdeItensNotaCompra;
		} else {
			totalItensNota = numeracaoVO.asInt("TOTITENSNOTA");
			maxItensNotaVenda = totalItensNota;
		}

		alterarDtVenc();

		int totalServicosNota = numeracaoVO.asInt("TOTSERVNOTA");
		validarRestricaoExcecao(cabVO);

		PersistentLocalEntity cabEntity = (PersistentLocalEntity) dwfEntityFacade
				.findEntityByPrimaryKey("CabecalhoNota", new Object[] { cabVO.getProperty("NUNOTA") });

		cabEntity.setValueObject((EntityVO) cabVO);
		BigDecimal vlrNotaAnt = cabVO.asBigDecimalOrZero("VLRNOTA");
		cabVO.asBigDecimalOrZero("VLRIRF");
		if (copia) {
			copiaItens(queSomaItens, cabVO, totalServicosNota, totalItensNota, isECF);
		} else {
			boolean faturaEmEstoque = cfg.isFaturaEmEstoque();
			// Returns that do not allow products without stock are forced to bill only what is in
			// stock. The finally block restores the previous setting and turns the WMS mode off,
			// on success and on failure.
			if (!paramPermiteDevolProdSemEstoque && "E".equals(cabVO.asString("TIPMOV"))) {
				cfg.setFaturaEmEstoque(true);
			}

			try {
				ligaFaturarEstWms();
				incluiItens(cabVO, queSomaItens, queSomaItensGrupo, totalServicosNota, totalItensNota, notasSelecao);
			} catch (Exception e) {
				// In remessa billing a failed item load removes the header before rethrowing. A
				// failure during removal is ignored so the original exception is the one that
				// propagates.
				if (cfg.isFaturamentoRemessa() && cabEntity != null) {
					try {
						cabEntity.remove();
					} catch (Exception ignored) {
					}
				}

				throw e;
			} finally {
				cfg.setFaturaEmEstoque(faturaEmEstoque);
				desligaFaturarEstWms();
			}
		}

		// The load order is used by this note only and then cleared, so the next note billed by
		// this instance does not inherit it.
		if (ordemCargaFat != null && ordemCargaFat.doubleValue() > 0) {
			cabVO.setProperty("ORDEMCARGA", ordemCargaFat);
			ordemCargaFat = null;
		}

		DynamicVO topOrigemVO = ((DynamicVO) cabOrigemVO.asDymamicVO("TipoOperacao"));

		// The note is discarded when its value is not positive and the value before the items were
		// added was nonzero. The intValue check means a previous value of 0.75 counts as zero, and
		// then the note is kept. Gift and consignment TOPs, and origins with separation, are never
		// discarded here.
		if (!(cabVO.asDouble("VLRNOTA") > 0.0D)
				&& vlrNotaAnt.intValue() != 0
				&& cabVO.asInt("CODTIPOPER") != paramTopBrinde 
				&& cabVO.asInt("CODTIPOPER") != paramTopBrindeNF
				&& cabVO.asInt("CODTIPOPER") != getTopConsignacao()
				&& !ComercialUtils.temSeparacao(topOrigemVO, cabOrigemVO)) {
			cabEntity.remove();

			if (!(cfg.isValidarEstoqueAntes() || cfg.isValidarAntesSegundaFase() || cfg.isFaturaEmEstoque())) {

				// Joins at most five messages into one error. With seven messages, only the first
				// five are shown.
				if (cabVO.asDouble("VLRNOTA") == 0.0D && mensagens != null && mensagens.isEmpty() == false) {
					int count = 0;
					StringBuilder msg = new StringBuilder();
					Iterator<String> it = mensagens.iterator();

					while (it.hasNext()) {
						count++;
						String s = it.next();
						msg.append(s);
						if (it.hasNext()) {
							msg.append("\n");
						}
						// The error is thrown on the fifth message, so any messages after it are
						// left out.
						if (count >= 5) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04656", new Exception(msg.toString()));
						}
					}
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04656", new Exception(msg.toString()));
				} else if (cabVO.asDouble("VLRNOTA") <= 0.0D) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04657",
							new Exception("Nota com valor igual ou menor que zero. Cancelando operação."));
				}
			}

			if (!cfg.isDeixarItemPendente() && cabVO.asDouble("VLRNOTA") > 0.0D) {
				Collection<?> itensPendentes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
						"this.NUNOTA = ? and this.PENDENTE = 'S'", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

				Iterator<?> ite = itensPendentes.iterator();

				while (ite.hasNext()) {
					PersistentLocalEntity itemUpdEntity = (PersistentLocalEntity) ite.next();
					DynamicVO itemUpdVO = (DynamicVO) itemUpdEntity.getValueObject();
					itemUpdVO.setProperty("PENDENTE", "N");
					itemUpdEntity.setValueObject((EntityVO) itemUpdVO);
				}
			}

			if (cfg.isDeixarItemPendente()) {
				mensagens.add("Há pedido(s) não faturado(s), verifique estoque do(s) produto(s).");
			}
			// Zero tells the caller that no note was produced.
			return BigDecimal.ZERO;
		}

		// The partner's other discounts go into VLROUTROS, rounded to two decimals, only when they
		// are nonzero.
		if (BigDecimalUtil.getValueOrZero(vlrOutrosDescontosParceiro).doubleValue() != 0.0D) {
			cabVO.setProperty("VLROUTROS", BigDecimalUtil.getRounded(vlrOutrosDescontosParceiro, 2));
		}

		// The total discount is the indemnity discount plus the discounts of the origin notes
		// linked in TGFVAR, excluding the note itself. For example, 10.00 + 5.00 + 2.50 = 17.50.
		if (cfg.isCalcDescSomaOrigem()) {
			cabVO.setProperty("VLRDESCTOT",
					BigDecimalUtil.valueOf(totalDescIndenizacao).add(
							BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(nullValue(VLRDESCTOT,0))", "TGFCAB",
									"NUNOTA IN (SELECT NUNOTAORIG FROM TGFVAR WHERE NUNOTA=? AND NUNOTAORIG != NUNOTA)",
									cabVO.asBigDecimal("NUNOTA")))));
		}

		cabEntity.setValueObject((EntityVO) cabVO);

		// With CALCICMS "G" and no confirmation, taxes are not recalculated. Only the CFOP is
		// updated, and only when ATUALLIVFIS is not "N".
		if (!cfg.isConfirmarNota() && "G".equals(topFaturaVO.asString("CALCICMS"))) {
			if (!"N".equals(topFaturaVO.asString("ATUALLIVFIS"))) {
				ImpostosHelpper impostosHelpper = new ImpostosHelpper();
				impostosHelpper.carregarNota(cabVO);
				impostosHelpper.atualizaCFO(cabVO.asBigDecimal("NUNOTA"));
			}
		} else if (precisaCopiarImpostos()) {

			if (copiarProporcionalizarImpostosDevolucao(cabVO)) {
				ImpostosHelpper impostosHelpper = new ImpostosHelpper();

				if (paramCalcularImpostosViaProcedure) {
					cabEntity.setValueObject((EntityVO) cabVO);
					impostosHelpper.referenciarNota(cabVO, cabEntity);
					impostosHelpper.calcularTotalNota(cabVO.asBigDecimal("NUNOTA"), BigDecimal.ZERO);
				} else {
					impostosHelpper.referenciarNota(cabVO, cabEntity);

					// The transient flag is set on the VO before the totals are computed, so it is
					// present while the item and note totals are calculated.
					cabVO.setAceptTransientProperties(true);
					cabVO.setProperty("COPIANDO_IMPOSTOS_DEVOLUCAO_PARCIAL", "S");
					final ImpostosHelpper.ResultadoTotalItens resultadoTotalItens = impostosHelpper.calcularTotalItens(cabVO.asBigDecimal("NUNOTA"), true);

					final BigDecimal vlrNota = impostosHelpper.calcularTotalNota(cabVO.asBigDecimal("NUNOTA"), resultadoTotalItens);
					cabVO.setProperty("VLRNOTA", vlrNota);
					cabEntity.setValueObject((EntityVO) cabVO);

					impostosHelpper.setForcarAjusteTgfDinDespesasAcessorias(true);
					impostosHelpper.calcularImpostosProporcional();
				}
			} else {
				// A return where the user picked specific items recalculates the note total even
				// without the procedure parameter.
				boolean devolveuSelecionandoItens = ((cfg.getQtdItensFaturamento() != null)
						&& (cfg.getQtdItensFaturamento().size() > 0));

				if (paramCalcularImpostosViaProcedure || devolveuSelecionandoItens) {
					cabEntity.setValueObject((EntityVO) cabVO);

					ImpostosHelpper impostosHelpper = new ImpostosHelpper();
					impostosHelpper.referenciarNota(cabVO, cabEntity);

					cabVO.setAceptTransientProperties(true);
					cabVO.setProperty("COPIANDO_IMPOSTOS_DEVOLUCAO", "S");

					if (paramCalcularImpostosViaProcedure) {
						impostosHelpper.calcularTotalNota(cabVO.asBigDecimal("NUNOTA"), BigDecimal.ZERO);
					} else {
						impostosHelpper.calcularTotalNota(cabVO.asBigDecimal("NUNOTA"),
								impostosHelpper.calcularTotalItens(cabVO.asBigDecimal("NUNOTA"), true));
					}
				}
			}
		} else {

			// Taxes are recalculated unless CALCICMS is "D" or "B". For "D" this can be turned
			// back on below.
			boolean recalcularImpostos = ((!"D".equals(topFaturaVO.asString("CALCICMS")))
					&& (!"B".equals(topFaturaVO.asString("CALCICMS"))));
			double tempVlrNota = cabVO.asDouble("VLRNOTA");

			boolean recalcularIPI = false;
			boolean recalcularISS = false;
			boolean recalcularICMS = false;

			// With CALCICMS "D", a tax is recalculated when the destination TOP has it and the
			// origin TOP did not, or when the parameter forces it and the destination TOP has it.
			// The same rule applies to IPI, ISS and ICMS.
			if ("D".equals(topFaturaVO.asString("CALCICMS"))
					&& ((((!topOrigemVO.asBoolean("TEMIPI")) && (topFaturaVO.asBoolean("TEMIPI"))))
							|| ((paramRecalcCodTribTopCalcDigita) && (topFaturaVO.asBoolean("TEMIPI"))))) {
				recalcularIPI = true;
			}

			if ("D".equals(topFaturaVO.asString("CALCICMS"))
					&& ((((!topOrigemVO.asBoolean("TEMISS"))) && (topFaturaVO.asBoolean("TEMISS")))
							|| ((paramRecalcCodTribTopCalcDigita) && (topFaturaVO.asBoolean("TEMISS"))))) {
				recalcularISS = true;
			}

			if ("D".equals(topFaturaVO.asString("CALCICMS"))
					&& ((((!topOrigemVO.asBoolean("TEMICMS"))) && (topFaturaVO.asBoolean("TEMICMS")))
							|| ((paramRecalcCodTribTopCalcDigita) && (topFaturaVO.asBoolean("TEMICMS"))))) {
				recalcularICMS = true;
			}

			if ((paramRecalcCodTribTopCalcDigita || JapeSession.getPropertyAsBoolean("mge.recalc.imposto.para.vlr.moeda.alterado", false))
					&& "D".equals(topFaturaVO.asString("CALCICMS"))) {
				recalcularImpostos = true;
			}

			calcularICMS(cabVO, recalcularImpostos, recalcularICMS, recalcularIPI, recalcularISS);

			cabEntity.setValueObject((EntityVO) cabVO);

			// A change in the note value forces the financial records to be regenerated.
			if (tempVlrNota != cabVO.asDouble("VLRNOTA")) {
				recalculaFin = true;
				forcarRecalculoFinanceiro = true;
			}
		}

		///// FAZENDO O AJUSTE DO FLEX----
		ContaCorrenteFlexHelper ccFlexHelp = new ContaCorrenteFlexHelper();
		ccFlexHelp.setCabecalhoNota(cabVO);

		DynamicVO topOrigem = ((DynamicVO) cabOrigemVO.asDymamicVO("TipoOperacao"));

		boolean temFlexOrigem = ccFlexHelp.temFlex(topOrigem, null);
		boolean temFlexDestino = ccFlexHelp.temFlex(null, null);

		// Flex is adjusted only when the destination TOP uses flex and the origin TOP does not.
		// Only items whose product has FLEX = 'S' are adjusted.
		if (!temFlexOrigem && temFlexDestino) {
			FinderWrapper finderItemnota = new FinderWrapper("ItemNota",
					" this.NUNOTA = ? AND EXISTS(SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = this.CODPROD AND PRO.FLEX IS NOT NULL AND PRO.FLEX = 'S')",
					cabVO.asBigDecimal("NUNOTA"));
			
			Collection<PersistentLocalEntity> itensNota = dwfEntityFacade.findByDynamicFinder(finderItemnota);
			ccFlexHelp.setDescontoFob(MGECoreParameter.getParameterAsBoolean("com.usa.desconto.fob"));
			
			for (PersistentLocalEntity item : itensNota) {
				DynamicVO itemVO = (DynamicVO) item.getValueObject();
				ccFlexHelp.setCodProduto(itemVO.asBigDecimal("CODPROD"));
				ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(itemVO.asBigDecimal("CODPROD"));
				pui.setVlrUnit(itemVO.asBigDecimal("VLRUNIT"));
				pui.setPercDesc(itemVO.asBigDecimal("PERCDESC"));
				pui.setControle(itemVO.asString("CONTROLE"));
				pui.setCodLocalOrig(itemVO.asBigDecimal("CODLOCALORIG"));
				// Item com promoção e desconto no TGFDES: o percentual de desconto precisa ser o do TGFDES
				boolean temDescontoPromocional = itemVO.asBigDecimal("NUPROMOCAO") != null && itemVO.asDouble("PERCDESCTGFDES") != 0 && itemVO.asBigDecimal("NUTAB") != null;
				if (temDescontoPromocional) {
					pui.setPercDesc(itemVO.asBigDecimalOrZero("PERCDESCTGFDES"));
				}
				pui.setNuTab(itemVO.asBigDecimal("NUTAB"));
				ccFlexHelp.setTemDescontoPromocional(temDescontoPromocional);
				
				ccFlexHelp.setPrecoUnitarioInfo(pui);
				ccFlexHelp.calculaPrecoBaseFlex();
				
				// O preço base do item é atualizado quando há desconto promocional
				// ou quando o helper usa tabela flex diferente da tabela do item
				if (temDescontoPromocional || ccFlexHelp.getUsaTabelaFlexDifCodTab()) {
					itemVO.setProperty("PRECOBASE", pui.getPrecoBase());
				}

				// With late validation, balance checking is skipped per item and done once after
				// the loop.
				ccFlexHelp.calculaVlrAcresDesconto(itemVO, 0.0, !paramValidaSaldoFlexTardioFaturamento);
				item.setValueObject((EntityVO) itemVO);
			}
			
			if (paramValidaSaldoFlexTardioFaturamento) {
				ccFlexHelp.validaDescontoAcrescimoTardio();
			}
		}

		// An industrialization return is a purchase whose value minus third-party items is zero or
		// less. For example, 100.00 - 100.00 = 0, so no financial records are generated.
		boolean retornoIndustrializacao = "C".equals(cabVO.asString("TIPMOV")) && (cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO)) <= 0;
		
		if (topFaturaVO.asInt("ATUALFIN") != 0 && cabVO.asDouble("VLRNOTA") != 0.0 && !retornoIndustrializacao) { // Não gerar financeiro em nota de retorno de industrialização

			// A note with APROVADO "C" always has its financial records recalculated.
			if ("C".equals(cabVO.asString("APROVADO"))) {
				recalculaFin = true;
				forcarRecalculoFinanceiro = true;
			}

			// Titles are taken from the origin note, ordered by due date. Only positive NUFIN
			// values are read, and the DESDOBDUPL types M, V, F, K and T are excluded, including
			// the T copies created further down.
			FinderWrapper pesqFinFinder = new FinderWrapper("Financeiro",
					"this.NUNOTA = ? AND this.NUFIN > 0 AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL NOT IN ('M', 'V', 'F', 'K','T'))",
					new Object[] { cabOrigemVO.asBigDecimal("NUNOTA") });
			pesqFinFinder.setOrderBy("this.DTVENC, this.DESDOBRAMENTO, this.SEQUENCIA");

			Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(pesqFinFinder);

			// A software contract billed one note per order keeps the existing titles when the
			// payment type has installments 1 to 5. The checks that follow can still switch
			// recalculation back on.
			if (paramContratoSoftware && umaNotaPorPedido && !financeiros.isEmpty()) {

				Collection<?> parcelas = dwfEntityFacade.findByDynamicFinder(
						new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ? AND this.DIGVENDA IN (1, 2, 3, 4, 5)",
								new Object[] { cabVO.asBigDecimal("CODTIPVENDA") }));

				if (!parcelas.isEmpty()) {
					recalculaFin = false;
				}

			}

			// The order of these checks matters. A changed payment type forces recalculation. An
			// unchanged value clears it unless something forced it earlier. forcaRefazerFinanceiro
			// overrides both.
			if (cabVO.asInt("CODTIPVENDA") != 0 && (cabVO.asInt("CODTIPVENDA") != BigDecimalUtil.getValueOrZero(codTpv).intValue())) {
				recalculaFin = true;
			} else if (!forcarRecalculoFinanceiro
					&& cabOrigemVO.asBigDecimalOrZero("VLRNOTA").compareTo(cabVO.asBigDecimalOrZero("VLRNOTA")) == 0
					&& !MGECoreParameter.getParameterAsBoolean("com.utiliza.base.vencimento.faturamento")) {
				recalculaFin = false;
			}

			if (cfg.forcaRefazerFinanceiro) {
				recalculaFin = true;
			}

			if (copia && (((paramCodTipoTituloCompCpa != 0) && (ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))))
					|| ((paramCodTipoTituloCompVda != 0) && (!ComercialUtils.ehCompra(cabVO.asString("TIPMOV")))))) {
				geraFinanceiro(cabVO, dtAux,
						getProvisao(copia, cabVO.asString("TIPMOV"), cabVO.asString("STATUSNOTA")), financeiros,
						umaNotaPorPedido);
			} else if ((paramMantemFinanceiroSeparacaoProdutoServico && !financeiros.isEmpty()
					&& ComercialUtils.isUsaSeparacaPorTopEmpresa(topOrigemVO, cabOrigemVO))) {
				// With product/service separation, the existing titles are carried over instead of
				// being regenerated.
				incluiFinanceiro(getProvisao(copia, cabVO.asString("TIPMOV"), cabVO.asString("STATUSNOTA")), cabVO,
						financeiros);
			} else if (umaNotaPorPedido && !recalculaFin && !recalculaDtVenc && !financeiros.isEmpty()
					&& (!paramForcaGerFinApenasNotaGNRE || !ComercialUtils.apenasNotaComGNRE(cabOrigemVO, cabVO))
					&& (paramForcaGerFinApenasNotaGNRE || !podeReprocessarFinanceiroSeExisteFormulaParcelaIndependente(cabVO))) {
				// The existing titles are reused only for one note per order with nothing forcing
				// recalculation and with the GNRE and independent-installment conditions met.
				incluiFinanceiro(getProvisao(copia, cabVO.asString("TIPMOV"), cabVO.asString("STATUSNOTA")), cabVO,
						financeiros);
			} else {
				geraFinanceiro(cabVO, dtAux,
						getProvisao(copia, cabVO.asString("TIPMOV"), cabVO.asString("STATUSNOTA")), financeiros,
						umaNotaPorPedido);
			}
		}

		///// GERANDO A TAXA DA NOTA----

		if (!copia && cfg.isConfirmarNota() && paramTaxaNaNota
				&& (paramTipMovCalculaTaxaBoleto.indexOf(cabVO.asString("TIPMOV")) > -1)) {
			// This block is reached only when TIPMOV occurs as a substring of the TIPMOV parameter
			// list. For example, "VD" matches both "V" and "D".
			DynamicVO complParcVO = null;
			try {
				complParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc",
						new Object[] { cabVO.asBigDecimal("CODPARC") });
			} catch (FinderException ignore) {
			}

			double taxaBoleta;

			// A partner marked exempt from the minimum boleto fee gets a zero fee. A missing
			// partner complement row is treated as not exempt.
			if (complParcVO != null && "S".equals(complParcVO.asString("ISENTOTAXAMINBOLETA"))) {
				taxaBoleta = 0;
			} else {
				taxaBoleta = getTaxaBoleta(cabVO.asBigDecimal("NUNOTA"));
			}

			// The note total and its titles are redone only when the fee differs from the current
			// VLRJURO.
			if (taxaBoleta != cabVO.asDouble("VLRJURO")) {
				cabVO.setProperty("VLRJURO", BigDecimal.valueOf(taxaBoleta));
				calcTotalNota(cabVO);
				cabEntity.setValueObject((EntityVO) cabVO);

				Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper(
						"Financeiro",
						"this.NUNOTA = ? AND this.NUFIN > 0 AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL NOT IN ('M', 'V', 'F', 'K', 'T'))",
						new Object[] { cabOrigemVO.asBigDecimal("NUNOTA") }));

				geraFinanceiro(cabVO, dtAux, getProvisao(copia, cabVO.asString("TIPMOV"), cabVO.asString("STATUSNOTA")),
						financeiros, umaNotaPorPedido);
			}

		}

		///// FATURAR COM O DESTINATARIO----

		if (cfg.isFaturarDestinatario()) {

			// Stamps the billed note's number on every title of this note.
			Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

			Iterator<?> ite = financeiros.iterator();

			while (ite.hasNext()) {
				PersistentLocalEntity finEntity = (PersistentLocalEntity) ite.next();
				DynamicVO finVO = (DynamicVO) finEntity.getValueObject();

				// Voltar o NÚMERO DA NOTA
				finVO.setProperty("NUMNOTA", cabVO.asBigDecimal("NUMNOTA"));

				// Alterar o NUNOTA
				finVO.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

				finEntity.setValueObject((EntityVO) finVO);
			}
		}
		DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", cabVO.asBigDecimal("CODEMP"));
		if ("S".equals(empresaVO.asString("UTILIZAWMS"))) {
			if (paramSeparacaoPorAreaConferencia) {
				if (empresaVO.asBoolean("WMSUSAREGVOLFAT")) {
					atualizarQtdVolume(cabVO.asBigDecimal("NUNOTA"));
				}
			}

			if (paramSomaPesoMetroCubico) {
				atualizarPesoM3(cabVO);
			}
		}

		// Aplica desconto especial do parceiro
		if ("V".equals(cabVO.asString("TIPMOV")) && cabVO.asDouble("VLROUTROS") != 0.00 && paramUsaDescontoEspecialParceiro) {

			// Each title of the note is duplicated as a DESDOBDUPL "T" copy, and the partner
			// discount is then processed on that copy.
			Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

			Iterator ite = financeiros.iterator();

			while (ite.hasNext()) {
				PersistentLocalEntity persistentFinanceiro = (PersistentLocalEntity) ite.next();
				DynamicVO finVO = (DynamicVO) persistentFinanceiro.getValueObject();

				DynamicVO newFinVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");

				ValueObjectManager.getSingleton().copyValueObject(finVO, newFinVO);

				// The key and NUFIN are cleared so the copy is created as a new title instead of
				// replacing the original.
				newFinVO.setPrimaryKey(null);
				newFinVO.setProperty("NUFIN", null);
				newFinVO.setProperty("DESDOBDUPL", "T");

				dwfEntityFacade.createEntity("Financeiro", (EntityVO) newFinVO);
				procDescParc(newFinVO);
			}
		}

		Collection<PersistentLocalEntity> itensNotaFaturada = dwfEntityFacade.findByDynamicFinder(
				new FinderWrapper("ItemNota", "this.NUNOTA = ? ", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
		for (PersistentLocalEntity itemEntity : itensNotaFaturada) {
			preencherBeneficioItem(cabVO, null, itemEntity);
		}

		if (!copia) {
			// Outside copying, a note left with no items is removed and reported, and zero is
			// returned.
			if (itensNotaFaturada.isEmpty()) {
				cabEntity.remove();

				mensagens.add("Nota de Nro Único " + cabOrigemVO.asBigDecimal("NUNOTA")
						+ " não foi faturada por não possuir itens com estoque suficiente");
				return BigDecimal.ZERO;
			}
		}

		// Clears PENDENTE on the origin order items whose TOP has MARCARNAOPENDENTE "S".
		if (!cfg.isDeixarItemPendente() && !"S".equals(topFaturaVO.asString("TRAVAFIMIMP")) && !cfg.isFaturaEmEstoque()) {
			Collection<PersistentLocalEntity> itemPedidos = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("ItemNota", "this.PENDENTE = 'S' AND this.NUNOTA IN (SELECT VAR.NUNOTAORIG FROM TGFVAR VAR WHERE VAR.NUNOTA = ? AND VAR.NUNOTA  <> VAR.NUNOTAORIG ) ", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

			for (PersistentLocalEntity itemPedido : itemPedidos) {
				DynamicVO itemVO = (DynamicVO) itemPedido.getValueObject();
				DynamicVO topVO = itemVO.asDymamicVO("CabecalhoNota.TipoOperacao");

				if ("S".equals(topVO.asString("MARCARNAOPENDENTE"))) {
					// Remaining quantity is QTDNEG minus QTDENTREGUE minus QTDCONFERIDA.
					BigDecimal qtdNeg = itemVO.asBigDecimalOrZero("QTDNEG").subtract(itemVO.asBigDecimalOrZero("QTDENTREGUE"), mathCtx)
							.subtract(itemVO.asBigDecimalOrZero("QTDCONFERIDA"), mathCtx);
					// With no product count, qtdItensNota is 0 and the limit check below never
					// keeps an item pending.
					int qtdItensNota = produtosContagem != null ? produtosContagem.size() : 0;
					if (!ComercialUtils.temSeparacao(topOrigemVO, cabOrigemVO)) {
						// A sale item with remaining quantity stays pending when the note hit its
						// item limit. For example, a limit of 50 with 60 products counted and 3
						// units left keeps the item pending.
						if (!(temItensAProcessar && qtdNeg.compareTo(BigDecimal.ZERO) > 0 && maxItensNotaVenda > 0 && qtdItensNota > 0
								&& maxItensNotaVenda < qtdItensNota && ComercialUtils.ehVenda(topVO.asString("TIPMOV")))) {
							itemVO.setProperty("PENDENTE", "N");
							itemPedido.setValueObject((EntityVO) itemVO);
						}
					}
				}
			}
		}

		return cabVO.asBigDecimal("NUNOTA");
	}

    /**
     * Opens its own session for the procedure call and closes it in finally, even when the call
     * fails. The call stops after 60 seconds.
     */
    private void procDescParc(DynamicVO newFinVO) throws Exception {
    	JdbcWrapper jdbc = null;
    	try {
    		jdbc = dwfEntityFacade.getJdbcWrapper();
    		jdbc.openSession();
    		
    		CallableStatement cstmt = jdbc.getConnection().prepareCall("{call AD_STP_CALCULADESPARC(?)}");
    		cstmt.setQueryTimeout(60);

    		cstmt.setBigDecimal(1, newFinVO.asBigDecimal("NUFIN"));  
    		cstmt.execute();
    	} 
    	finally {
    		JdbcWrapper.closeSession(jdbc);
    	}
    }

    /**
     * Runs only when WMS stock validation on billing is off. It uses the class's shared
     * connection, not a separate session. A failure is registered as CORE_E04658 with the cause
     * kept.
     */
    private void ligaFaturarEstWms() throws Exception {
    	Boolean validarEstoqueWms = MGECoreParameter.getParameterAsBoolean("wms.validar.estoque.faturamento");
    	//verifica a procedure se o parametro nao está ativo.
    	if(!validarEstoqueWms) {

    		ProcedureCaller procCaller = new ProcedureCaller("STP_LIGA_FATURARESTWMS");
    		try {
    			procCaller.execute(jdbcWrapper.getConnection());
    		}
    		catch (Exception e) {
    			throw(Exception)SKError.registry(TSLevel.ERROR,
    					"CORE_E04658", new Exception("Verifique a Procedure STP_LIGA_FATURARESTWMS.",e));
    		}    		
    	}	
    }

    /**
     * Same condition and connection as ligaFaturarEstWms. A failure is registered as CORE_E04659.
     */
    private void desligaFaturarEstWms() throws Exception {
    	Boolean validarEstoqueWms = MGECoreParameter.getParameterAsBoolean("wms.validar.estoque.faturamento");
    	//verifica a procedure se o parametro nao está ativo.
    	if(!validarEstoqueWms) {

    		ProcedureCaller procCaller = new ProcedureCaller("STP_DESLIGA_FATURARESTWMS");
    		try {
    			procCaller.execute(jdbcWrapper.getConnection());
    		}
    		catch (Exception e) {
    			throw(Exception)SKError.registry(TSLevel.ERROR,
    					"CORE_E04659", new Exception("Verifique a Procedure STP_DESLIGA_FATURARESTWMS.",e));
    		}    		
    	}	
    }

    /**
     * Delegates with false as the first flag.
     */
    private PersistentLocalEntity incluiCab(String criterio) throws Exception {
    	return incluiCab(false, criterio);
    }

	/**
	 * With CALCICMS "D", the parameter picks the movement types: 0 none, 1 TIPMOV "D", 2 TIPMOV
	 * "E", 3 both. Any other value gives false. With CALCICMS "B", only TIPMOV "D" counts,
	 * whatever the parameter.
	 */
	private boolean precisaCopiarImpostos() throws Exception {
		if ("D".equals(topFaturaVO.asString("CALCICMS"))) {
	        int movimentoCopiarImpostos = MGECoreParameter.getParameterAsInt("com.copia.impostos.top.calcula.digita");
			switch (movimentoCopiarImpostos) {
	            case 0:
	            	break;
	            case 1:
	                if ("D".equals(topFaturaVO.asString("TIPMOV"))) {
	                	return true;
	                }
	                break;
	            case 2:
	                if ("E".equals(topFaturaVO.asString("TIPMOV"))) {
	                	return true;
	                }
	                break;
	            case 3:
	                if ("D".equals(topFaturaVO.asString("TIPMOV")) || "E".equals(topFaturaVO.asString("TIPMOV"))) {
	                	return true;
	                }
	                break;
	        }
		} else if ("B".equals(topFaturaVO.asString("CALCICMS")) && "D".equals(topFaturaVO.asString("TIPMOV"))) {
			return true;
		}
		return false;
	}

	/**
	 * Copies the origin item taxes onto each returned item, scaling them by the returned share.
	 * Returns true if any item was scaled, meaning some amounts are no longer plain copies of the
	 * origin.
	 */
	private boolean copiarProporcionalizarImpostosDevolucao(DynamicVO cabVO) throws Exception {
		
		boolean teveProporcionalizacao = false;
		
		// Only links whose destination note differs from the origin note are handled, so a row
		// pointing back at its own note never copies taxes onto itself. No links means nothing is
		// copied and false is returned.
		FinderWrapper finder = new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ? AND this.NUNOTA <> this.NUNOTAORIG", new Object[] { cabVO.asBigDecimal("NUNOTA") });
		Collection<?> buscaTgfVar = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		if (!buscaTgfVar.isEmpty()) {
			// The NOT EXISTS clause skips origin taxes whose CODIMP and CODINC pair already exists
			// on the destination item, so running this again does not duplicate rows.
			StringBuffer where = new StringBuffer();
	        where.append("this.NUNOTA = ? ");
	        where.append("AND this.SEQUENCIA = ? ");
	        where.append("AND NOT EXISTS (SELECT D2.NUNOTA FROM TGFDIN D2 WHERE D2.NUNOTA = ? ");
	        where.append("                AND D2.SEQUENCIA = ? ");
	        where.append("                AND D2.CODIMP = this.CODIMP ");
	        where.append("                AND D2.CODINC = this.CODINC) ");
	        FinderWrapper finderDinOrigem = new FinderWrapper("ImpostoItemNota", where.toString());
	        finderDinOrigem.setMaxResults(-1);
	        StringBuffer whereImn = new StringBuffer();
	        whereImn.append("this.NUNOTA = ? ");
	        whereImn.append("AND this.SEQUENCIA = ? ");
	        // This check uses only note and sequence, so if the destination already has any row
	        // for that sequence, nothing is copied for it.
	        whereImn.append("AND NOT EXISTS (SELECT D2.NUNOTA FROM TGFIMN D2 WHERE D2.NUNOTA = ? ");
	        whereImn.append("                AND D2.SEQUENCIA = ? )");
	        FinderWrapper finderImnOrigem = new FinderWrapper("ImpostoNota", whereImn.toString());
	        finderImnOrigem.setMaxResults(-1);
	        
	        BigDecimal usuarioLogado = AuthenticationInfo.getCurrent().getUserID();
	        
	        Iterator<?> iteratorVar = buscaTgfVar.iterator();
	        while (iteratorVar.hasNext()) {
	        	DynamicVO variosPedidosVO = (DynamicVO) iteratorVar.next();
	        	
	        	Object[] params = { variosPedidosVO.asBigDecimal("NUNOTAORIG"),
	        						variosPedidosVO.asBigDecimal("SEQUENCIAORIG"),
	        						variosPedidosVO.asBigDecimal("NUNOTA"),
	        						variosPedidosVO.asBigDecimal("SEQUENCIA") };
	        	finderDinOrigem.setFinderArguments(params);
	        	Collection<?> impostosItemNota = dwfEntityFacade.findByDynamicFinderAsVO(finderDinOrigem);
	        	
	        	DynamicVO itemOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { variosPedidosVO.asBigDecimal("NUNOTAORIG"), variosPedidosVO.asBigDecimal("SEQUENCIAORIG") });
	        	DynamicVO itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { variosPedidosVO.asBigDecimal("NUNOTA"), variosPedidosVO.asBigDecimal("SEQUENCIA") });
	        	BigDecimal qtdNeg = (BigDecimal) itemOrigemVO.asBigDecimalOrZero("QTDNEG");
	        	BigDecimal qtdDevolvida = (BigDecimal) itemVO.asBigDecimalOrZero("QTDNEG");
	        	BigDecimal percDevolvido = BigDecimal.ZERO;
	        	// The ratio is set only when the returned quantity differs from the origin
	        	// quantity and the origin quantity is positive. For example, 4 returned out of 10
	        	// gives 0.4, so a BASE of 250.00 becomes 100.00. In every other case it stays
	        	// zero, and the copied values keep the origin amounts.
	        	if ((qtdDevolvida.compareTo(qtdNeg) != 0) && (qtdNeg.doubleValue() > 0D)) {
	        		teveProporcionalizacao = true;
	        		percDevolvido = qtdDevolvida.divide(qtdNeg, BigDecimalUtil.MATH_CTX);
	        	}
	        	
	        	Iterator<?> iteratorDin = impostosItemNota.iterator();
		        while (iteratorDin.hasNext()) {
		        	DynamicVO dinOrigVO = (DynamicVO) iteratorDin.next();
		        	DynamicVO dinDestVO = dinOrigVO.buildClone();
		        	// Clearing the key and references lets createEntity insert a new row instead
		        	// of touching the origin one.
		        	dinDestVO.setPrimaryKey(null);
		        	dinDestVO.clearReferences();
	        		dinDestVO.setProperty("NUNOTA", variosPedidosVO.asBigDecimal("NUNOTA"));
	        		dinDestVO.setProperty("SEQUENCIA", variosPedidosVO.asBigDecimal("SEQUENCIA"));
	        		dinDestVO.setProperty("CODUSU", usuarioLogado);
	        		dinDestVO.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
		        	// Each value is multiplied at full context precision and rounded to 2 places
		        	// only at the end. Amounts are not adjusted, so rounded shares can fall a cent
		        	// away from the origin total.
		        	if (percDevolvido.doubleValue() > 0D) {
		        		dinDestVO.setProperty("BASE", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("BASE").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        		dinDestVO.setProperty("BASERED", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("BASERED").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        		dinDestVO.setProperty("VLRREPRED", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRREPRED").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        		dinDestVO.setProperty("VALOR", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VALOR").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        		dinDestVO.setProperty("VLRDIFALDEST", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRDIFALDEST").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        		dinDestVO.setProperty("VLRDIFALREM", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRDIFALREM").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        		dinDestVO.setProperty("VLRFCP", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRFCP").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        		dinDestVO.setProperty("VLRICMSPARADIFAL", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRICMSPARADIFAL").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        		dinDestVO.setProperty("VLRREPDIFALFCP", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRREPDIFALFCP").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        		dinDestVO.setProperty("VALORDIFERENCIAL", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VALORDIFERENCIAL").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        		dinDestVO.setProperty("BASEFCPINT", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("BASEFCPINT").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        		dinDestVO.setProperty("VLRFCPINT", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRFCPINT").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        		dinDestVO.setProperty("VLRREPREDSEMDESC", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRREPREDSEMDESC").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        		dinDestVO.setProperty("VLRCRED", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRCRED").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        		dinDestVO.setProperty("BASEDIFAL", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("BASEDIFAL").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        		dinDestVO.setProperty("BASEFCP", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("BASEFCP").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        		dinDestVO.setProperty("BASEREDEFET", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("BASEREDEFET").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        		dinDestVO.setProperty("VALOREFET", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VALOREFET").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        	}
		        	dwfEntityFacade.createEntity("ImpostoItemNota", (EntityVO) dinDestVO);
		        }
	        	
	        	copiarOutrosImpostosDevolucao(finderImnOrigem, variosPedidosVO, percDevolvido);
	        }
		}
		return teveProporcionalizacao;
	}

	/**
	 * Copies note-level rows, then item-level rows, and only when com.copia.impostos.devolucao is
	 * on. The same ratio and rounding rules apply as for item taxes.
	 */
	private void copiarOutrosImpostosDevolucao(FinderWrapper finderImnOrigem, DynamicVO variosPedidosVO, BigDecimal percDevolvido)  throws Exception {
		if (MGECoreParameter.getParameterAsBoolean("com.copia.outros.impostos.devolucao")) {
	    	// Sequence 0 selects the note-level rows. Because this runs once per link, only the
	    	// first link finds rows to copy, and the NOT EXISTS check finds the destination filled
	    	// after that. Those rows are therefore scaled by the first link's ratio.
	    	Object[] paramsImnNota = { variosPedidosVO.asBigDecimal("NUNOTAORIG"),
	        						   new BigDecimal(0),
	        						   variosPedidosVO.asBigDecimal("NUNOTA"),
	        						   new BigDecimal(0) };
	    	finderImnOrigem.setFinderArguments(paramsImnNota);
	    	Collection<?> outrosImpostosNota = dwfEntityFacade.findByDynamicFinderAsVO(finderImnOrigem);

	    	Iterator<?> iteratorOutrosImp = outrosImpostosNota.iterator();
	        while (iteratorOutrosImp.hasNext()) {
	        	DynamicVO outrosImpOrigVO = (DynamicVO) iteratorOutrosImp.next();
	        	DynamicVO outrosImpDestVO = outrosImpOrigVO.buildClone();
	        	// SEQUENCIA is not set here, so it stays 0 from the source row and the copy
	        	// remains note-level.
	        	outrosImpDestVO.setPrimaryKey(null);
	        	outrosImpDestVO.clearReferences();
	        	outrosImpDestVO.setProperty("NUNOTA", variosPedidosVO.asBigDecimal("NUNOTA"));
	        	if (percDevolvido.doubleValue() > 0D) {
	        		outrosImpDestVO.setProperty("BASE", BigDecimalUtil.getRounded(outrosImpDestVO.asBigDecimalOrZero("BASE").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
	        		outrosImpDestVO.setProperty("VALOR", BigDecimalUtil.getRounded(outrosImpDestVO.asBigDecimalOrZero("VALOR").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
	        		outrosImpDestVO.setProperty("VLRINSSESPECIAL", BigDecimalUtil.getRounded(outrosImpDestVO.asBigDecimalOrZero("VLRINSSESPECIAL").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
	        	}
	        	dwfEntityFacade.createEntity("ImpostoNota", (EntityVO) outrosImpDestVO);
	        }

	    	Object[] paramsImnItemNota = { variosPedidosVO.asBigDecimal("NUNOTAORIG"),
	        						   		   variosPedidosVO.asBigDecimal("SEQUENCIAORIG"),
	        						   		   variosPedidosVO.asBigDecimal("NUNOTA"),
	        						   		   variosPedidosVO.asBigDecimal("SEQUENCIA") };
	    	// The same finder is reused for item-level rows, so its arguments must be reset before
	    	// each query.
	    	finderImnOrigem.setFinderArguments(paramsImnItemNota);
	    	Collection<?> outrosImpostosItemNota = dwfEntityFacade.findByDynamicFinderAsVO(finderImnOrigem);

	    	Iterator<?> iteratorOutrosImpItems = outrosImpostosItemNota.iterator();
	        while (iteratorOutrosImpItems.hasNext()) {
	        	DynamicVO outrosImpOrigVO = (DynamicVO) iteratorOutrosImpItems.next();
	        	DynamicVO outrosImpDestVO = outrosImpOrigVO.buildClone();
	        	outrosImpDestVO.setPrimaryKey(null);
	        	outrosImpDestVO.clearReferences();
	        	outrosImpDestVO.setProperty("NUNOTA", variosPedidosVO.asBigDecimal("NUNOTA"));
	        	outrosImpDestVO.setProperty("SEQUENCIA", variosPedidosVO.asBigDecimal("SEQUENCIA"));
	        	if (percDevolvido.doubleValue() > 0D) {
	        		outrosImpDestVO.setProperty("BASE", BigDecimalUtil.getRounded(outrosImpDestVO.asBigDecimalOrZero("BASE").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
	        		outrosImpDestVO.setProperty("VALOR", BigDecimalUtil.getRounded(outrosImpDestVO.asBigDecimalOrZero("VALOR").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
	        		outrosImpDestVO.setProperty("VLRINSSESPECIAL", BigDecimalUtil.getRounded(outrosImpDestVO.asBigDecimalOrZero("VLRINSSESPECIAL").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
	        	}
	        	dwfEntityFacade.createEntity("ImpostoNota", (EntityVO) outrosImpDestVO);
	        }
		}
	}

	/**
	 * Builds and persists a new invoice header from the origin header, applying
	 * the billing configuration, separation rules and status/confirmation logic.
	 */
	private PersistentLocalEntity incluiCab(boolean isCopia, String criterio) throws Exception {
		if (this.cfg.getTipMovDest().equals("V") && !"S".equals(this.topFaturaVO.asString("CUPOMFISCAL"))
				&& "CF".equals(this.cfg.getSerie())) {
		}

		// The new header starts from entity defaults, then takes every origin field that maps to a
		// CabecalhoNota column.
		DynamicVO cabVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoNota");
		EntityDAO cabDAO = this.dwfEntityFacade.getDAOInstance("CabecalhoNota");
		Map<?, ?> fieldsByName = cabDAO.getSQLProvider().getAllFieldsByName();
		boolean ehComplemento = "S".equals(this.topFaturaVO.asString("COMPLEMENTO"));
		Iterator<?> iterator = this.cabOrigemVO.iterator();

		while (iterator.hasNext()) {
			VOProperty property = (VOProperty) iterator.next();
			String fieldName = property.getName();
			EntityPropertyDescriptor epd = (EntityPropertyDescriptor) fieldsByName.get(fieldName);
			if (epd != null) {
				DBColumnMetadata cmd = epd.getColumnMetadata();
				boolean ehFloat = false;
				if (cmd.getJapeType() == 2) {
					switch (cmd.getSqlDataType()) {
						case 6:
						case 7:
						case 8:
							ehFloat = true;
							break;
						default:
							ehFloat = false;
					}
				}

				// complement notes do not copy floating-point values from the origin
				if (!ehComplemento || !ehFloat) {
					cabVO.setProperty(fieldName, property.getValue());
				}
			}
		}

		// Identity, NF-e protocol and link fields of the origin must not carry over to the new
		// header.
		cabVO.setProperty("NUNOTA", null);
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
		cabVO.setProperty("PERMALTERCENTRAL", null);
		// The origin ORDEMCARGA must be captured here, before the clearing step below. Returns
		// (TIPMOV D) get zero unless the clearing parameter is on, and a sale billed into a
		// purchase carries none.
		if (!"D".equals(this.topFaturaVO.asString("TIPMOV")) || MGECoreParameter
				.getParameterAsBoolean("mgecom.central.faturamento.limpa.ordem.carga")) {
			if ("V".equals(this.cabOrigemVO.asString("TIPMOV")) && "C".equals(this.topFaturaVO.asString("TIPMOV"))) {
				this.ordemCargaFat = null;
			} else {
				this.ordemCargaFat = cabVO.asBigDecimal("ORDEMCARGA");
			}
		} else {
			this.ordemCargaFat = BigDecimal.ZERO;
		}

		if (JapeSession.getPropertyAsBoolean(
				"br.com.meldaria.mgecom.NotaRemessaHelper.ignoraObservacaoOrigem", false)) {
			cabVO.setProperty("OBSERVACAO", null);
		}

		// Keep this after ORDEMCARGA has been read into ordemCargaFat above.
		cabVO.setProperty("ORDEMCARGA", null);
		if (this.cfg.isCalcDescSomaOrigem()) {
			cabVO.setProperty("PERCDESC", null);
		}

		// The session property discards the origin indicator, which forces the target TOP value
		// below.
		String indPresNfce =
				JapeSession.getPropertyAsBoolean("mgecom.cac.origem.nota.acompanhamento.cupom.fiscal",
						Boolean.valueOf(false)).booleanValue() ? null :
						this.cabOrigemVO.asString("INDPRESNFCE");
		// pedido, venda or devolucao
		boolean ehVenda = "P-V-D".indexOf(this.topFaturaVO.asString("TIPMOV")) > -1;
		if (this.paramAtualFinalidadeOperacao) {
			BigDecimal nufop = this.topFaturaVO.asBigDecimalOrZero("NUFOP");
			if (nufop.intValue() > 0) {
				cabVO.setProperty("NUFOP", nufop);
			}
		}

		// The target TOP indicator is used in three cases: the origin has none, the origin says
		// not applicable on a pedido, venda or devolução, or an NFC-e with home delivery (origin
		// model 65) is returned.
		if (indPresNfce == null ||
				IndicadorDePresencaEnum.NAO_SE_APLICA.getValue().equals(indPresNfce) && ehVenda ||
				IndicadorDePresencaEnum.NFCE_COM_ENTREGA_A_DOMICILIO.getValue().equals(indPresNfce) &&
						this.cabOrigemVO.asDymamicVO("TipoOperacao").asInt("CODMODDOC") == 65 &&
						"D".equals(this.topFaturaVO.asString("TIPMOV"))) {
			cabVO.setProperty("INDPRESNFCE", this.topFaturaVO.asString("INDPRESNFCE"));
		}

		boolean ehDocFiscal = this.topFaturaVO.asInt("CODMODDOC") == 55 ||
				this.topFaturaVO.asInt("CODMODDOC") == 65;
		// This tests the origin indicator captured above, not a value just copied from the target
		// TOP. Unless the origin had "0", the header gets "0" whenever the target is not pedido,
		// venda or devolução, or its model is neither 55 nor 65.
		if (!"0".equals(indPresNfce) && (!ehVenda || !ehDocFiscal)) {
			cabVO.setProperty("INDPRESNFCE", "0");
		}

		// The per-company flag in TGFEMP runs after the indicator rules. It overrides INDPRESNFCE
		// with the target TOP value, together with the intermediary fields.
		boolean usaIndPrestOpFat = "S".equals(NativeSql
				.getString("USAINDPRESTOPFAT", "TGFEMP",
						"CODEMP = ? ", new Object[]{cabVO.asBigDecimal("CODEMP")}));
		if (usaIndPrestOpFat) {
			cabVO.setProperty("INTERMED", this.topFaturaVO.asString("INTERMED"));
			cabVO.setProperty("CODINTERM", this.topFaturaVO.asBigDecimalOrZero("CODINTERM"));
			cabVO.setProperty("INDPRESNFCE", this.topFaturaVO.asString("INDPRESNFCE"));
		}

		if ("D".equals(this.topFaturaVO.asString("TIPMOV")) && this.paramNatDevolucao != 0) {
			cabVO.setProperty("CODNAT", BigDecimal.valueOf((long) this.paramNatDevolucao));
		}

		DynamicVO topOrigemVO = this.cabOrigemVO.asDymamicVO("TipoOperacao");
		int codTopSeparacao = this.getTopSeparacaoAsInt(topOrigemVO, this.cabOrigemVO, criterio);
		if (this.cfg.getCodParcRemessa() != null && !this.cfg.isPlanejamentoEntrega()) {
			boolean mesmoCodParc = cabVO.asBigDecimalOrZero("CODPARC")
					.compareTo(this.cfg.getCodParcRemessa()) == 0;
			cabVO.setProperty("CODPARC", this.cfg.getCodParcRemessa());
			if (this.cfg.getNuNotaModelo() != null) {
				DynamicVO notaModeloVO = (DynamicVO) this.dwfEntityFacade
						.findEntityByPrimaryKeyAsVO("CabecalhoNota", this.cfg.getNuNotaModelo());
				// The contact is kept only when the model has one or the partner is unchanged.
				if (notaModeloVO.getProperty("CODCONTATO") != null) {
					cabVO.setProperty("CODCONTATO", notaModeloVO.getProperty("CODCONTATO"));
				} else if (!mesmoCodParc) {
					cabVO.setProperty("CODCONTATO", null);
				}

				BigDecimal codEmp = notaModeloVO.asBigDecimalOrZero("CODEMP");
				if (codEmp.intValue() != 0 && !this.cfg.isUsarEmpresaOrigemParaRemessa()) {
					// A model from another company sets ORDEMCARGA to zero instead of the null
					// left above.
					if (cabVO.asBigDecimal("CODEMP").compareTo(codEmp) != 0) {
						cabVO.setProperty("ORDEMCARGA", BigDecimal.ZERO);
					}

					cabVO.setProperty("CODEMP", codEmp);
					cabVO.setProperty("CODEMPNEGOC", codEmp);
				}

				BigDecimal codNatureza = notaModeloVO.asBigDecimalOrZero("CODNAT");
				if (codNatureza.intValue() != 0) {
					cabVO.setProperty("CODNAT", codNatureza);
				}

				BigDecimal codCentroCusto = notaModeloVO.asBigDecimalOrZero("CODCENCUS");
				if (codCentroCusto.intValue() != 0) {
					cabVO.setProperty("CODCENCUS", codCentroCusto);
				}

				BigDecimal codProjeto = notaModeloVO.asBigDecimalOrZero("CODPROJ");
				if (codProjeto.intValue() != 0) {
					cabVO.setProperty("CODPROJ", codProjeto);
				}

				BigDecimal codTipoVenda = notaModeloVO.asBigDecimalOrZero("CODTIPVENDA");
				if (codTipoVenda.intValue() != 0) {
					// Stored in the configuration so the CODTIPVENDA step below picks it up.
					this.cfg.setCodTipVendaNovo(codTipoVenda);
				}
			} else if (!mesmoCodParc) {
				cabVO.setProperty("CODCONTATO", null);
			}

			cabVO.setProperty("CODPARCDEST", BigDecimal.ZERO);
			cabVO.setProperty("NUREM", this.cabOrigemVO.asBigDecimal("NUNOTA"));
			this.zerarAcrescimoDescontoPeNota(cabVO);
		} else {
			this.swapCodEmp(cabVO);
			if (this.cfg.temBrinde()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04660",
						new Exception("Erro SNK9898: Configuração não suportada. Entre em contato com nosso suporte"));
			}

			// Brinde, and this kit-separation return combination, are rejected outright.
			if (!this.paramConfKitInd && this.paramEditMPSomaApenasKit &&
					codTopSeparacao == this.topFaturaVO.asInt("CODTIPOPER") &&
					"D".equals(this.topFaturaVO.asString("TIPMOV")) &&
					"S".equals(ComercialUtils.getUsoSeparacao(topOrigemVO, this.cabOrigemVO))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04660",
						new Exception("Erro SNK9898: Configuração não suportada. Entre em contato com nosso suporte"));
			}
		}

		// An expected delivery date already in the past is dropped.
		if (cabVO.asTimestamp("DTPREVENT") != null &&
				cabVO.asTimestamp("DTPREVENT").getTime() < TimeUtils.getToday()) {
			cabVO.setProperty("DTPREVENT", null);
		}

		cabVO.setProperty("APROVADO", "N");
		// NUMNOTA is zeroed unless this is a remessa to a TOP with manual numbering. A configured
		// non-zero number or a conference number set later replaces it.
		if (this.cfg.codParcRemessa == null ||
				!"S".equals(this.topFaturaVO.asString("BASENUMERACAO"))) {
			cabVO.setProperty("NUMNOTA", BigDecimal.ZERO);
		}

		if (this.cfg.getDtNeg() != null) {
			cabVO.setProperty("DTNEG", this.cfg.getDtNeg());
		} else {
			cabVO.setProperty("DTNEG", new Timestamp(TimeUtils.getToday()));
		}

		cabVO.setProperty("DTMOV", cabVO.asTimestamp("DTNEG"));
		// A copy always uses the current moment. Otherwise the configured billing date is combined
		// with the current time.
		if (!isCopia) {
			if (this.cfg.dtFaturamento == null) {
				cabVO.setProperty("DTFATUR", new Timestamp(System.currentTimeMillis()));
			} else {
				cabVO.setProperty("DTFATUR", TimeUtils
						.concatDateAndTime(this.cfg.dtFaturamento, new Timestamp(System.currentTimeMillis())));
			}
		} else {
			cabVO.setProperty("DTFATUR", new Timestamp(System.currentTimeMillis()));
		}

		if (this.cfg.getDtEntSai() != null) {
			cabVO.setProperty("DTENTSAI", this.cfg.getDtEntSai());
		}

		if (this.cfg.getChaveAcessoNFE() != null) {
			cabVO.setProperty("CHAVENFE", this.cfg.getChaveAcessoNFE());
		}

		if (this.cfg.getNumNota() != null &&
				BigDecimalUtil.ZERO_VALUE.compareTo(this.cfg.getNumNota()) != 0) {
			cabVO.setProperty("NUMNOTA", this.cfg.getNumNota());
		}

		if (this.cfg.getCodObsPadrao() != null &&
				BigDecimalUtil.ZERO_VALUE.compareTo(this.cfg.getCodObsPadrao()) != 0) {
			cabVO.setProperty("CODOBSPADRAO", this.cfg.getCodObsPadrao());
		}

		if (this.cfg.getCodMotorista() != null &&
				BigDecimalUtil.ZERO_VALUE.compareTo(this.cfg.getCodMotorista()) != 0) {
			cabVO.setProperty("CODMOTORISTA", this.cfg.getCodMotorista());
		}

		if (this.cfg.getCodVeiculo() != null &&
				BigDecimalUtil.ZERO_VALUE.compareTo(this.cfg.getCodVeiculo()) != 0) {
			cabVO.setProperty("CODVEICULO", this.cfg.getCodVeiculo());
		}

		// DTENTSAI is never left null or earlier than DTNEG, so this must run after DTNEG and the
		// configured DTENTSAI are set. For example, DTNEG on day 10 with a configured DTENTSAI of
		// day 8 gives day 10.
		if (cabVO.asTimestamp("DTENTSAI") == null ||
				cabVO.asTimestamp("DTENTSAI").getTime() < cabVO.asTimestamp("DTNEG").getTime()) {
			cabVO.setProperty("DTENTSAI", cabVO.getProperty("DTNEG"));
		}

		// The configured time is applied only when it is not earlier than DTENTSAI, which the step
		// above guarantees is non-null.
		if (this.cfg.getHrEntSai() != null && this.cfg
				.getHrEntSai().getTime() >= cabVO.asTimestamp("DTENTSAI").getTime()) {
			cabVO.setProperty("HRENTSAI", this.cfg.getHrEntSai());
		}

		cabVO.setProperty("HRMOV", TimeUtils.timestamp2BigDecimal(new Timestamp(System.currentTimeMillis())));
		cabVO.setProperty("CODTIPOPER", this.topFaturaVO.getProperty("CODTIPOPER"));
		cabVO.setProperty("DHTIPOPER", this.topFaturaVO.getProperty("DHALTER"));
		if (this.cfg.isNfeDevolucaoViaRecusa()) {
			cabVO.setProperty("NFEDEVRECUSA", "S");
			this.configuracoesNotaRecusada(cabVO, this.topFaturaVO);
		}

		// When neither branch applies, codTpv keeps the value the instance already holds.
		if ("T".equals(this.cfg.getTipMovDest())) {
			this.codTpv = BigDecimal.ZERO;
		} else if (BigDecimalUtil.getValueOrZero(this.cfg.getCodTipVendaNovo()).intValue() != 0) {
			this.codTpv = this.cfg.getCodTipVendaNovo();
		}

		cabVO.setProperty("CODTIPVENDA", this.codTpv);
		cabVO.setProperty("DHTIPVENDA", this.getDataTpv(this.codTpv));
		cabVO.setProperty("NUNOTA", null);
		ComercialUtils.configurarSeparacaoNota(topOrigemVO, this.cabOrigemVO, cabVO, criterio);
		// The configured series applies unless the origin separation TOP is the target TOP. A
		// cupom fiscal TOP then forces "CF".
		if (codTopSeparacao == 0 || codTopSeparacao != this.topFaturaVO.asInt("CODTIPOPER")) {
			cabVO.setProperty("SERIENOTA", this.cfg.getSerie());
		} else {
			cabVO.setProperty("SERIENOTA", this.getSerieSeparacao(topOrigemVO, this.cabOrigemVO, criterio));
		}

		if (this.topFaturaVO.asBoolean("CUPOMFISCAL")) {
			cabVO.setProperty("SERIENOTA", "CF");
		}

		if ("A".equals(this.cabOrigemVO.asString("TipoOperacao.BASENUMERACAO")) &&
				this.cabOrigemVO.asBigDecimalOrZero("NUMNOTA").intValue() > 0) {
			cabVO.setProperty("NOTASCF", this.cabOrigemVO.asBigDecimal("NUMNOTA").toString());
		}

		cabVO.setProperty("PENDENTE", this.topFaturaVO.asString("PENDENTE"));
		this.statusNota = null;
		// On the "1" path, a TOP with manual numbering and no number cannot be included confirmed.
		// "L" confirms the note and "A" leaves it pending.
		if ("1".equals(this.cfg.getTipMovDest()) && !this.cfg.ehWizardFaturamento) {
			if ("S".equals(this.topFaturaVO.asString("BASENUMERACAO")) &&
					BigDecimalUtil.isNullOrZero(cabVO.asBigDecimal("NUMNOTA")) &&
					"N".equals(this.topFaturaVO.asString("NAOINCCONF"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04661",
						new Exception("Pedido número único: " + this.cabOrigemVO.asBigDecimal("NUNOTA") +
								". Nota de numeração manual não pode ser incluída confirmada."));
			}

			this.statusNota = !this.cfg.isIncluirNotaPendente() &&
					!"S".equals(this.topFaturaVO.asString("NAOINCCONF")) ? "L" : "A";
		} else if (!this.cfg.isIncluirNotaPendente() &&
				!"S".equals(this.topFaturaVO.asString("NAOINCCONF")) &&
				!" ".equals(this.cfg.getTipMovDest()) &&
				!"D".equals(this.cfg.getTipMovDest()) &&
				!"D".equals(this.topFaturaVO.asString("TIPMOV")) &&
				this.cfg.confirmarNota &&
				(!this.paramUsaLibLim || !"S".equals(this.topFaturaVO.asString("EXIGELIB"))) &&
				!this.paramValidarCortadas &&
				this.podeConfirmar()) {
			// Manual numbering is rejected whenever every condition for confirmation holds.
			if ("S".equals(this.topFaturaVO.asString("BASENUMERACAO"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04661",
						new Exception("Pedido número único: " + this.cabOrigemVO.asBigDecimal("NUNOTA") +
								". Nota de numeração manual não pode ser incluída confirmada."));
			}

			this.statusNota = "L";
		} else {
			this.statusNota = "A";
		}

		if ("2".equals(this.cfg.getTipMovDest()) &&
				this.cfg.getCodParcDestino() != null &&
				this.cfg.getCodParcDestino().compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
			cabVO.setProperty("CODPARCDEST", this.cfg.getCodParcDestino());
		}

		// STATUSNOTA is written here, so the later switch to "X" changes only the field and not
		// the header.
		cabVO.setProperty("STATUSNOTA", this.statusNota);
		this.validaEstorno(this.topFaturaVO, this.cabOrigemVO, cabVO);
		// A blank target type keeps the origin TIPMOV.
		if (!" ".equals(this.cfg.getTipMovDest())) {
			cabVO.setProperty("TIPMOV", this.cfg.getTipMovDest());
			if ("S".equals(this.reservaAnterior)) {
				this.statusNota = "X";
			}
		}

		if (JapeSession.getPropertyAsBoolean("arm.transf.propriedade", Boolean.FALSE)) {
			cabVO.setProperty("CODVEICULO", BigDecimal.ZERO);
			cabVO.setProperty("CODMOTORISTA", BigDecimal.ZERO);
		}

		cabVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		if ("A".equals(this.topFaturaVO.asString("CALCICMS"))) {
			cabVO.setProperty("BASEICMS", BigDecimal.ZERO);
			cabVO.setProperty("VLRICMS", BigDecimal.ZERO);
		}

		if (this.cfg.isFaturarDestinatario()) {
			this.processaCabFaturaDestinatario(cabVO);
		}

		if (this.cfg.isFaturarTransbordo()) {
			this.processaCabFaturaTransbordo(cabVO);
		}

		// paramTopsPedidoParcMatriz must be non-null here.
		if (this.paramTopsPedidoParcMatriz.contains(this.cabOrigemVO.asBigDecimal("CODTIPOPER"))) {
			this.processaCabFaturaParcMatriz(cabVO);
		}

		if (this.cfg.getNuConferencia() != null) {
			cabVO.setProperty("NUMNOTA", this.cfg.getNuConferencia());
		}

		cabVO.setProperty("NROREDZ", BigDecimal.ZERO);
		// Applied after destination, transbordo and matrix handling, so the planning partner and
		// contact win.
		if (this.cfg.isPlanejamentoEntrega()) {
			cabVO.setProperty("CODPARC", this.cfg.getCodParcDestino());
			cabVO.setProperty("CODCONTATO", this.cfg.getCodContatoRemessaPlanejamento());
		}

		if ("S".equals(topOrigemVO.asString("OBTERVLRMOEDAFAT")) &&
				cabVO.asInt("CODMOEDA") != 0) {
			cabVO.setProperty("VLRMOEDA", this.cfg.getVlrMoeda());
		}

		this.validarRestricaoExcecao(cabVO);
		if (this.cfg.isUmaNotaPorPedido() || this.cfg.isUmaNota()) {
			RestricaoTopUtil.validarRestricaoExcecaoTOPDestino(topOrigemVO.asBigDecimal("CODTIPOPER"),this.topFaturaVO.asBigDecimal("CODTIPOPER"));
		}

		if (this.cfg.getNumPedido2() != null) {
			cabVO.setProperty("NUMPEDIDO2", this.cfg.getNumPedido2());
		}

		if (this.cfg.isUmaNotaPorPedido() &&
				Arrays.asList(new String[]{tipMov.get("DEVOLUCAO_VENDA"), tipMov.get("DEVOLUCAO_COMPRA")}).contains(this.topFaturaVO.asString("TIPMOV"))) {
			cabVO.setProperty("CHAVENFEREF", this.cabOrigemVO.asString("CHAVENFE"));
		}

		// NUNOTA and the primary key are cleared so createEntity assigns a new key. The rules and
		// the lookup below read that new NUNOTA back from cabVO.
		cabVO.setProperty("NUNOTA", null);
		cabVO.setPrimaryKey(null);
		JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.NotaFaturamento", Boolean.TRUE);
		PersistentLocalEntity cabEntity = this.dwfEntityFacade.createEntity("CabecalhoNota", (EntityVO) cabVO);
		// Business rules can run only after creation, because they use the new NUNOTA as key.
		if ((Boolean) MGECoreParameter.getParameter("br.com.meldaria.validar.regra.negocio.faturamento.cabecalho")) {
			RegraDinamicaHelper regrasDinamicas = new RegraDinamicaHelper("TGFCAB", RegraDinamicaHelper.PORTAIS,
					RegraDinamicaHelper.SALVAR_CABECALHO);
			regrasDinamicas.setPk1(cabVO.asBigDecimal("NUNOTA"));
			regrasDinamicas
					.executarRegrasDaTop(cabVO.asBigDecimal("CODTIPOPER"), cabVO.asBigDecimalOrZero("VLRNOTA"));
		}

		cabEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
				cabVO.asBigDecimal("NUNOTA"));
		return cabEntity;
	}

	private void configuracoesNotaRecusada(DynamicVO cabVO, DynamicVO top) throws Exception {
		// Applies only to refused returns whose operation type has CALCICMS A or B. The note
		// partner is replaced by the company's own partner.
		if ("S".equals(cabVO.asString("NFEDEVRECUSA"))
				&& Arrays.asList(new String[]{"A", "B"}).contains(top.asString("CALCICMS"))) {
			DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa",
					new Object[]{cabVO.asBigDecimal("CODEMP")});

			cabVO.setProperty("CODPARC", empVO.asBigDecimal("CODPARC"));

		}
	}

	private void validaEstorno(DynamicVO topFaturaVO, DynamicVO cabOrigemVO, DynamicVO cabDestinoVO) throws Exception {
		// Only reversal NF-e are checked. UF permission comes first, then approval status, then
		// the cancellation deadline. At most one message is built, and it is thrown as a single
		// error.
		if (NFeUtils.ehNFeDeEstorno(cabOrigemVO, topFaturaVO)) {
			StringBuilder msgException = new StringBuilder();

//Regra 01: Verificar se a UF da Empresa permite estorno
			DynamicVO empresaVO = cabOrigemVO.asDymamicVO("Empresa");
			if (ufPermiteEstorno(empresaVO)) {

//Regra 02: Verifica se possui uma NFe comum APROVADA a ser estornada
				if ("A".equals(cabOrigemVO.asString("STATUSNFE"))) {
					if (isUFDentroPrazoCancelamento(cabOrigemVO)) {
						msgException.append(
								"NF-e de estorno não pode ser criada porque a nota de origem (Nro. Único: ");
						msgException.append(cabOrigemVO.asBigDecimal("NUNOTA"));
						msgException.append(") ainda está dentro do prazo para o cancelamento.");
					}
				} else {
					msgException.append("NF-e de estorno não pode ser criada porque a nota de origem (Nro. Único: ");
					msgException.append(cabOrigemVO.asBigDecimal("NUNOTA"));
					msgException.append(") não está aprovada.");
				}

			} else {
				msgException.append("NF-e de estorno não é permitida para a UF da empresa ");
				msgException.append(cabOrigemVO.asString("Empresa.NOMEFANTASIA"));
				msgException.append(". Verifique a configuração do cadastro de Estados (UF)");
			}

			if (msgException.length() > 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04662", new Exception(msgException.toString()));
			}

			// The reference to the origin note is appended after any existing observation,
			// separated by a space. For example, "Obs" becomes "Obs NF-e de Estorno ref. a Nota
			// 123 Série 1.".
			String observacaoCab = cabOrigemVO.asString("OBSERVACAO");

			String msgObservacao = "NF-e de Estorno ref. a Nota " + cabOrigemVO.asBigDecimal("NUMNOTA") + " Série "
					+ cabOrigemVO.asString("SERIENOTA") + ".";

			if (!StringUtils.isEmpty(observacaoCab)) {
				observacaoCab = observacaoCab + " " + msgObservacao;
			} else {
				observacaoCab = msgObservacao;
			}

			cabDestinoVO.setProperty("OBSERVACAO", observacaoCab);
		}
	}

	private boolean isUFDentroPrazoCancelamento(DynamicVO cabOrigemVO) {
		boolean dentroPrazo = false;
		BigDecimal prazoRegCancelNota = cabOrigemVO.asBigDecimalOrZero("Empresa.EmpresaFinanceiro.PRZREGCANNOTA");
		BigDecimal prazoComTolCancelNota = cabOrigemVO.asBigDecimalOrZero("Empresa.EmpresaFinanceiro.PRZTOLCANNOTA");

		// Hours between now and the protocol timestamp, falling back to DTNEG when DHPROTOC is
		// null.
		BigDecimal qtdHorasPosAprovacao = new BigDecimal(TimeUtils.getDifferenceInHour(
				new Timestamp(System.currentTimeMillis()),
				cabOrigemVO.asTimestamp("DHPROTOC") == null ? cabOrigemVO.asTimestamp("DTNEG")
						: cabOrigemVO.asTimestamp("DHPROTOC")));

		// The limit is the larger of the regular and the tolerance deadline, and a missing value
		// counts as zero. With 24 and 168, the limit is 168, so a difference of 100 hours is
		// inside it. A difference equal to the limit also counts as inside.
		Double prazoHorasCancelarNota = (prazoRegCancelNota.doubleValue() >= prazoComTolCancelNota.doubleValue()
				? prazoRegCancelNota.doubleValue()
				: prazoComTolCancelNota.doubleValue());

		if (prazoHorasCancelarNota >= qtdHorasPosAprovacao.doubleValue()) {
			dentroPrazo = true;
		}

		return dentroPrazo;
	}

	/**
	 * A null company gives false, which leads to the UF rejection message.
	 */
	private boolean ufPermiteEstorno(DynamicVO empresaVO) {
		boolean ufPermiteEstorno = false;

		if (empresaVO != null) {
			ufPermiteEstorno = empresaVO.asBoolean("Cidade.UnidadeFederativa.ESTORNONFE");
		}

		return ufPermiteEstorno;
	}

	/**
	 * Clears header discount, interest, freight, insurance and packaging values, including their
	 * ICMS and IPI amounts.
	 */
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
	 * True when the sale type has no installments, or when any installment has no DTFIX.
	 */
	private boolean dtFixIsEmpty(DynamicVO cabVO) throws Exception {
		FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?",
				new Object[]{cabVO.asBigDecimal("CODTIPVENDA")});

		finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");

		final Collection<DynamicVO> parcelasPagamentos = this.dwfEntityFacade
				.findByDynamicFinderAsVO(finder);
		if (parcelasPagamentos == null || parcelasPagamentos.isEmpty())
			return true;

		for (DynamicVO ppgVO : parcelasPagamentos) {
			if (ppgVO.getProperty("DTFIX") == null) {
				return true;
			}
		}

		return false;

	}

	/**
	 * True only if some installment of the sale type has BAIXA = S. No installments gives false.
	 */
	private boolean baixaNaConfirmacao(DynamicVO cabVO) throws Exception {

		FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?",
				new Object[]{cabVO.asBigDecimal("CODTIPVENDA")});

		finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");

		final Collection<DynamicVO> parcelasPagamentos = this.dwfEntityFacade
				.findByDynamicFinderAsVO(finder);
		if (parcelasPagamentos == null || parcelasPagamentos.isEmpty())
			return false;

		for (DynamicVO ppgVO : parcelasPagamentos) {
			if ("S".equals(ppgVO.asString("BAIXA")))
				return true;
		}

		return false;
	}

	/**
	 * Inclui os financeiros da nota faturada a partir dos financeiros da nota de origem.
	 * 
	 * @param provisao
	 *            O valor do campo PROVISAO, podendo ser 'S' ou 'N'.
	 * @param cabVO
	 *            O value object da nota utilizada.
	 * @param financeiros
	 *            A coleÃ§Ã£o contendo os objetos financeiros.
	 * @throws Exception
	 *             Caso ocorra algum erro de banco de dados
	 */
	private void incluiFinanceiro(final String provisao, final DynamicVO cabVO, Collection<?> financeiros)
			throws Exception {
		// verifica a origem do faturamento
		Boolean isFromPDVWeb = JapeSession.getPropertyAsBoolean("mgecom.cac.origem.pdv.web", false);

		// Pega a diferenÃ§a em dias da data dos financeiros originais e
		// comparando com a data da nota original
		// Adicionando a diferenÃ§a na data da nota nova
		Iterator<?> ite;
		PersistentLocalEntity finEntity;
		DynamicVO finVO;
		int dias = 0;
		boolean temDtFixEmpty = dtFixIsEmpty(cabVO);
		dtFixIsEmpty(cabVO);
		if (temDtFixEmpty) {
			dias = ComercialUtils.diffDataBaseVencimento(cabVO, cabOrigemVO);
		}
		DynamicVO topOrigemVO = cabOrigemVO.asDymamicVO("TipoOperacao");
		if ("P-S-U".indexOf(topOrigemVO.asString("TIPFATSERV")) > -1) {
			// Os serviÃ§os sempre vÃ£o vencer na data prevista
			dias = 0;
		}

		// Ratio of the new note value to the origin note value, used to scale every copied title.
		// Equal values give exactly 1.0 so no floating error creeps in; e.g. new 500.00 over
		// origin 1000.00 gives 0.5.
		double notaNovaDivAntiga;
		if (cabVO.asDouble("VLRNOTA") == cabOrigemVO.asDouble("VLRNOTA")) {
			notaNovaDivAntiga = 1.0;
		} else {
			notaNovaDivAntiga = cabVO.asDouble("VLRNOTA") / cabOrigemVO.asDouble("VLRNOTA");
		}

		BigDecimal total = BigDecimal.ZERO;
		BigDecimal vendor = BigDecimal.ZERO;

		ite = financeiros.iterator();
		while (ite.hasNext()) {
			finEntity = (PersistentLocalEntity) ite.next();
			finVO = (DynamicVO) finEntity.getValueObject();
			// Antes de somar, insere o valor baixado ao valor desdobrado do
			// financeiro original
			total = total.add(finVO.asBigDecimalOrZero("VLRDESDOB").add(getVlrBaixado(finVO)));
			vendor = vendor.add(finVO.asBigDecimalOrZero("VLRVENDOR"));
			ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO",
					cabVO.asBigDecimalOrZero("NUNOTA").toString());
			ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO",
					"CentralFaturamento.incluiFinanceiro.finVO1: " + TimeUtils.formataDDMMYYYY(finVO.asTimestamp("DTVENC")));
		}

		// Computed before the second pass. Only when the original titles matched the origin note
		// to 2 decimals will the last new title absorb the rounding remainder.
		boolean ehFinIgualNota = BigDecimalUtil.getRoundedDouble(total.doubleValue(), 2)
				== BigDecimalUtil.getRoundedDouble(cabOrigemVO.asDouble("VLRNOTA"), 2);
		boolean ehVendorIgualNota = BigDecimalUtil.getRoundedDouble(vendor.doubleValue(), 2)
				== BigDecimalUtil.getRoundedDouble(cabOrigemVO.asDouble("VLRVENDOR"), 2);

		// Reset so the second pass sums the new, scaled titles instead of the originals.
		total = BigDecimal.ZERO;
		vendor = BigDecimal.ZERO;

		Iterator<?> pesqFin = financeiros.iterator();
		// An empty collection leaves finEntity null, so no CentralFinanceiro is created and the
		// copy loop never runs.
		finEntity = (pesqFin.hasNext() ? (PersistentLocalEntity) pesqFin.next() : null);
		finVO = (finEntity != null ? (DynamicVO) finEntity.getValueObject() : null);

		// For P, titles that already have DHBAIXA are skipped and only the first open one is
		// copied; the loop breaks after it.
		if ("P".equals(topOrigemVO.asString("TIPFATSERV"))) {
			// Se for para faturar em um sÃ³ pode faturar apenas o primeiro
			// financeiro
			while (finVO != null) {
				if (finVO.asTimestamp("DHBAIXA") == null) {
					break;
				}
				finEntity = (pesqFin.hasNext() ? (PersistentLocalEntity) pesqFin.next() : null);
				finVO = (finEntity != null ? (DynamicVO) finEntity.getValueObject() : null);
			}
		}
		CentralFinanceiro centralFinanceiro = null;
		if (finEntity != null) {
			centralFinanceiro = new CentralFinanceiro();
			centralFinanceiro.inicializaNota(cabVO, null);
		}

		// Buscar caracteristicas Tipo de Negociação
		DynamicVO tpvVO = ComercialUtils
				.getTipoNegociacao(BigDecimal.valueOf(cabVO.asInt("CODTIPVENDA")));

		boolean contaInfoFaturamento = BigDecimalUtil.getValueOrZero(cfg.getConta1()).intValue() != 0
				|| BigDecimalUtil.getValueOrZero(cfg.getConta2()).intValue() != 0;

		while (finEntity != null) {
			finVO = (DynamicVO) finEntity.getValueObject();
			DynamicVO novoFinVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
			// The clone replaces the default instance, so every field of the source title is
			// carried over unless overwritten below.
			novoFinVO = finVO.buildClone();

			// Clearing the key makes the clone a new record; NUFIN is assigned from the key
			// generator further down.
			novoFinVO.setPrimaryKey(null);
			novoFinVO.clearReferences();

			// Captured before CODPARC can be overwritten by the destination or NUREM rules,
			// because the GNRE partner check needs the original partner.
			BigDecimal codParcAnterior = novoFinVO.asBigDecimalOrZero("CODPARC");

			if (cfg.isFaturarDestinatario()) {
				novoFinVO.setProperty("CODPARC", cabVO.asInt("CODPARC"));
			}

			// Antes de calcular o valor desdobrado do financeiro novo acumula o
			// valor baixado ao do financeiro original
			// Isto faz com que o novo valor desdobrado seja a soma das baixas
			// + o desdobramento atual
			double vlrBaixado = getVlrBaixado(finVO).doubleValue();
			novoFinVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(
					(finVO.asDouble("VLRDESDOB") + vlrBaixado) * notaNovaDivAntiga,
					2));
			novoFinVO.setProperty("VLRVENDOR",
					BigDecimalUtil.getRounded(finVO.asDouble("VLRVENDOR") * notaNovaDivAntiga, 2));

			if ("P-S-U".indexOf(topOrigemVO.asString("TIPFATSERV")) > -1) {
				// Se for um agendamento de serviÃ§os subtrai o valor baixado do
				// valor desdobrado
				// TambÃ©m faz a diferenÃ§a na nota para manter propocional
				double vlrDesdob = novoFinVO.asBigDecimalOrZero("VLRDESDOB").doubleValue();

				// For services with payments, the ratio is undone and the paid part removed. E.g.
				// desdob 300, paid 100, ratio 0.5: (400*0.5)=200, 200/0.5=400, 400-100=300.
				if (vlrBaixado > 0) {
					vlrDesdob = vlrDesdob / notaNovaDivAntiga;
					vlrDesdob = vlrDesdob - vlrBaixado;
				}

				vlrDesdob = BigDecimalUtil.getRoundedDouble(vlrDesdob, 2);
				novoFinVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrDesdob));
			}

			total = total.add(novoFinVO.asBigDecimalOrZero("VLRDESDOB"));
			vendor = vendor.add(novoFinVO.asBigDecimalOrZero("VLRVENDOR"));

			// Mantem a diferenca em dias entre o DTPRAZO e a DTNEG do financeiro
			// caso tenha alterado a data de vencimento
			int diasPrazo = 0;
			// Must run before DTNEG is replaced with the new note date, since it measures DTPRAZO
			// against the title's own DTNEG.
			if (dias > 0) {
				if (novoFinVO.asTimestamp("DTPRAZO") != null) {
					diasPrazo = TimeUtils.getDifference(novoFinVO.asTimestamp("DTPRAZO"), novoFinVO.asTimestamp("DTNEG"));
				}
			}

			novoFinVO.setProperty("NUMNOTA", BigDecimal.ZERO);
			//Parâmetro para manter as datas do financeiro de origem no faturamento.
			final boolean manterDtVencFaturamento = MGECoreParameter.getParameterAsBoolean("com.manter.data.vencimento.copia.financeiros.faturamento")
					&& ComercialUtils.ehVenda(cabVO.asString("TIPMOV"));

			//Quando setada mantém a data de vencimento da nota de origem no financeiro da nota de faturamento.
			if(!manterDtVencFaturamento)
				novoFinVO.setProperty("DTNEG", cabVO.asTimestamp("DTNEG"));

			if (novoFinVO.asTimestamp("DTPRAZO") != null) {

				Timestamp dtPrazo = cabVO.asTimestamp("DTNEG");

				// A zero gap leaves DTPRAZO as cloned; otherwise it is rebuilt from the new note
				// DTNEG plus the same gap.
				if (diasPrazo > 0) {
					dtPrazo = new Timestamp(TimeUtils.add(dtPrazo.getTime(), diasPrazo, Calendar.DAY_OF_MONTH));
					novoFinVO.setProperty("DTPRAZO", dtPrazo);
				}
			}

			novoFinVO.setProperty("DTENTSAI", cabVO.asTimestamp("DTENTSAI"));
			novoFinVO.setProperty("SERIENOTA", cabVO.asString("SERIENOTA"));

			if (cabVO.asBigDecimalOrZero("NUREM").compareTo(BigDecimal.ZERO) != 0) {
				novoFinVO.setProperty("CODEMP", cabVO.asBigDecimal("CODEMP"));
				novoFinVO.setProperty("CODPARC", cabVO.asBigDecimal("CODPARC"));
			}

			if (finVO.getProperty("DTVENC") != null) {

				ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO",
						cabVO.asBigDecimalOrZero("NUNOTA").toString());
				ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO",
						"CentralFaturamento.incluiFinanceiro.finVO2: " + finVO.asTimestamp("DTVENC"));

				DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
				boolean vencido = TimeUtils.compareOnlyDates(finVO.asTimestamp("DTVENC"),
						cabVO.asTimestamp("DTNEG")) < 0;
				boolean ehDevolucaoDeVenda = "D".indexOf(topVO.asString("TIPMOV")) > -1;
				boolean ehComplemento = "S".equals(topVO.asString("COMPLEMENTO"));

				// When this holds, dias is recomputed and stays changed for every later title in
				// the loop.
				boolean forcaCalculoDtvencDtFix = !temDtFixEmpty
						&& vencido && (ehDevolucaoDeVenda || ehComplemento);

				if (forcaCalculoDtvencDtFix) {
					dias = ComercialUtils.diffDataBaseVencimento(cabVO, cabOrigemVO);
				}

				// Fills DTVENCINIC on the source VO because both branches below read it, and the
				// calendar shift would fail on a null.
				if (finVO.asTimestamp("DTVENCINIC") == null) {
					finVO.setProperty("DTVENCINIC", finVO.asTimestamp("DTVENC"));
				}

				/*
				 * NÃ£o faz o ajuste da 'Data de Vencimento' pela regra do DT FIX do parceiro
				 * quando o parÃ¢metro com.manter.util.data.vencimento.titulo.avista estiver
				 * desmarcado e a nota for uma venda Ã  vista com a baixa na confirmaÃ§Ã£o
				 */
				boolean manterDiaUtilVendaAVista = !MGECoreParameter.getParameterAsBoolean("com.manter.util.data.vencimento.titulo.avista")
						&& ComercialUtils.isVendaAvista(cabVO)
						&& baixaNaConfirmacao(cabVO);

				// Keeps the source due dates when the partner fixed-date rule applies and no
				// recalculation is forced, for cash sales settled on confirmation, or when the
				// keep-dates parameter is on.
				if ((!temDtFixEmpty && !forcaCalculoDtvencDtFix)
						|| manterDiaUtilVendaAVista || manterDtVencFaturamento) {
					novoFinVO.setProperty("DTVENCINIC", finVO.asTimestamp("DTVENCINIC") );
					novoFinVO.setProperty("DTVENC", finVO.asTimestamp("DTVENC"));
				} else {

					// Read before DTVENC is replaced, and after DTNEG became the new note date.
					int diasAteVenc = TimeUtils.getDifference(novoFinVO.asTimestamp("DTVENC"),
							novoFinVO.asTimestamp("DTNEG"));

					Timestamp dtVencInic;
					Timestamp dtVenc;

					// Both dates are shifted by dias, time-cleared and passed through
					// FeriadoUtil.vencimentoParaSegunda for the source partner.
					Calendar cal = new GregorianCalendar();
					cal.setTimeInMillis(finVO.asTimestamp("DTVENCINIC").getTime());
					cal.add(Calendar.DAY_OF_MONTH, dias);

					dtVencInic = new Timestamp(TimeUtils.clearTime(cal.getTimeInMillis()));
					dtVencInic = FeriadoUtil.vencimentoParaSegunda(dtVencInic, finVO.asBigDecimal("CODPARC"), false);


					cal.setTimeInMillis(finVO.asTimestamp("DTVENC").getTime());
					cal.add(Calendar.DAY_OF_MONTH, dias);

					dtVenc = new Timestamp(TimeUtils.clearTime(cal.getTimeInMillis()));
					dtVenc = FeriadoUtil.vencimentoParaSegunda(dtVenc, finVO.asBigDecimal("CODPARC"), false);

					if ((MGECoreParameter.getParameterAsBoolean("mgecom.utiliza.regra.vencimento.dias.fixos"))
							&& ("1".equals(tpvVO.asString("SUBTIPOVENDA")) == false || MGECoreParameter
									.getParameterAsBoolean("mgecom.usa.venc.dias.fixos.pgto.avista"))) {

						Calendar calOriginal = new GregorianCalendar();
						calOriginal.setTimeInMillis(dtVenc.getTime());
						// E.g. diasAteVenc 45 gives 15; with dias 20 the payment day may move to
						// the next month, with dias 10 it may not.
						int maximoDifParaDiaPag = diasAteVenc % 30;
						boolean podeAvancarMesDiaPagamento = diasAteVenc > 30 && dias > maximoDifParaDiaPag;

						ComercialUtils.ajustaDiaPagamentoParceiro(cabVO.asDymamicVO("Parceiro"), calOriginal, podeAvancarMesDiaPagamento);
						dtVenc = new Timestamp(TimeUtils.clearTime(calOriginal.getTimeInMillis()));
						// The partner payment-day adjustment sets both dates to the same day,
						// dropping the separately shifted DTVENCINIC.
						dtVencInic = new Timestamp(TimeUtils.clearTime(calOriginal.getTimeInMillis()));
					}

					novoFinVO.setProperty("DTVENCINIC", dtVencInic);
					novoFinVO.setProperty("DTVENC", dtVenc);
				}

			}

			ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO",
					cabVO.asBigDecimalOrZero("NUNOTA").toString());
			ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO",
					"CentralFaturamento.incluiFinanceiro.novoFinVO1: " + novoFinVO.asTimestamp("DTVENC"));

			novoFinVO.setProperty("DHMOV", new Timestamp(System.currentTimeMillis()));
			novoFinVO.setProperty("DHBAIXA", null);
			novoFinVO.setProperty("VLRBAIXA", null);
			novoFinVO.setProperty("CODTIPOPER", cabVO.getProperty("CODTIPOPER"));
			novoFinVO.setProperty("DHTIPOPER", cabVO.getProperty("DHTIPOPER"));
			novoFinVO.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
			// The calendar keeps the current time of day until clearTime removes it.
			Calendar cal = new GregorianCalendar();
			cal.set(Calendar.DATE, 1);
			cal.set(Calendar.MONTH, 0);
			cal.set(Calendar.YEAR, 1998);
			novoFinVO.setProperty("DHTIPOPERBAIXA", new Timestamp(TimeUtils.clearTime(cal.getTimeInMillis())));
			novoFinVO.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			novoFinVO.setProperty("NUBCO", null);

			// limpa as baixas automaticas

			novoFinVO.setProperty("NURENEG", null);
			novoFinVO.setProperty("NUDEV", null);
			novoFinVO.setProperty("NOSSONUM", null);
			novoFinVO.setProperty("RECEBCARTAO", null);
			novoFinVO.setProperty("NUANTBANC", null);

			novoFinVO.setProperty("PIXTEF", null);

			FinanceiroKeyGen finKeyGen = new FinanceiroKeyGen();
			// The key generator reads through jdbcWrapper, so the session is opened first.
			jdbcWrapper.openSession();
			BigDecimal nuFin = (BigDecimal) finKeyGen
					.generateKey(new KeyGenerateEvent(dwfEntityFacade.getDAOInstance("Financeiro"), jdbcWrapper, null));
			novoFinVO.setProperty("NUFIN", nuFin);

			novoFinVO.setProperty("PROVISAO", provisao);

			// O RECDESP so e ativado para nota liberada, financeiro nao provisionado
			// ou faturamento originado no PDV Web
			if ("L".equals(cabVO.asString("STATUSNOTA")) || !"N".equals(novoFinVO.asString("PROVISAO")) || isFromPDVWeb) {

				int tipTitGNREST = BigDecimalUtil
						.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st")).intValue();
				int tipTitGNRECte = BigDecimalUtil
						.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.cte")).intValue();
				DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro",
						new Object[] { cabVO.asBigDecimal("CODEMP") });

				boolean ehCodTipTitGNRE = tipTitGNREST != 0 && novoFinVO.asInt("CODTIPTIT") == tipTitGNREST;
				boolean ehCodTipTitGNRECte = tipTitGNRECte != 0 && novoFinVO.asInt("CODTIPTIT") == tipTitGNRECte;
				boolean ehNotaGnre = topFaturaVO.asBoolean("GERAGNRE") && empVO.asBoolean("GERAGNRE")
						&& (cabVO.asDouble("VLRSUBST") != 0 || cabVO.asDouble("VLRSTEXTRANOTATOT") != 0);
				boolean ehNotaGnreCte = topFaturaVO.asBoolean("GERAGNRE") && empVO.asBoolean("GERAGNRE");

				// A zero partner never counts as the GNRE partner.
				boolean ehParceiroGnre = BigDecimalUtil.getValueOrZero(ComercialUtils.getParceiroGNRE(cabVO))
						.intValue() == codParcAnterior.intValue() && codParcAnterior.intValue() != 0;

				if (ehCodTipTitGNRE && ehNotaGnre && ehParceiroGnre) {
					finVO.setProperty("CODPARC", codParcAnterior);
					finVO.setProperty("RECDESP", BigDecimal.valueOf(-1));
					finVO.setProperty("CODTIPTIT", BigDecimal.valueOf(tipTitGNREST));
					finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
				} else if (ehCodTipTitGNRECte && ehNotaGnreCte && ehParceiroGnre) {
					finVO.setProperty("CODPARC", codParcAnterior);
					finVO.setProperty("RECDESP", BigDecimal.valueOf(-1));
					finVO.setProperty("CODTIPTIT", BigDecimal.valueOf(tipTitGNRECte));
					finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
				} else if (!existeFormulaParcelaIndependente(cabVO.asBigDecimalOrZero("CODPARC"),
						novoFinVO.asBigDecimalOrZero("CODTIPTIT"))
						&& !existeConfTipoFinPpg(cabVO.asBigDecimalOrZero("CODTIPVENDA"))) {
					novoFinVO.setProperty("RECDESP", topFaturaVO.asBigDecimal("ATUALFIN"));
				}
			} else {
				novoFinVO.setProperty("RECDESP", BigDecimal.ZERO);
			}

			if ("D".equals(cabVO.asString("TIPMOV")) && paramNatDevolucao != 0) {
				novoFinVO.setProperty("CODNAT", BigDecimal.valueOf(paramNatDevolucao));
			}

			novoFinVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			novoFinVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
			novoFinVO.setProperty("NUMCONTRATO", finVO.asBigDecimal("NUMCONTRATO"));
			novoFinVO.setProperty("ORDEMCARGA", finVO.asBigDecimal("ORDEMCARGA"));

			// Muda o marcador do cheque para Impresso no caso de devoluÃ§Ã£o
			if ("D".equals(cabVO.asString("TIPMOV"))) {
				novoFinVO.setProperty("TIPMARCCHEQ", "I");
			}

			boolean removeFinGnreDev = MGECoreParameter.getParameterAsInt("com.tipo.titulo.gnre.st") == finVO.asInt("CODTIPTIT")
					&& MGECoreParameter.getParameterAsBoolean("com.remove.gnre.dev") && "D".equals(cabVO.asString("TIPMOV"));
			if (removeFinGnreDev) {
				// Removes the current source title from the collection; it must come before the
				// iterator advances, and the collection has to support removal.
				pesqFin.remove();
			}

			// Advancing here lets a null finVO mark the current new title as the last one.
			finEntity = (pesqFin.hasNext() ? (PersistentLocalEntity) pesqFin.next() : null);
			finVO = (finEntity != null ? (DynamicVO) finEntity.getValueObject() : null);

			// A removed GNRE title on a return is neither saved nor checked as last.
			if (removeFinGnreDev) {
				continue;
			}

			if (finVO == null) {
				// The last title takes the rounding remainder. E.g. note 100.00 in three titles of
				// 33.33 totals 99.99, so the last becomes 33.34.
				if (ehFinIgualNota && total.doubleValue() != cabVO.asDouble("VLRNOTA")) {
					novoFinVO.setProperty("VLRDESDOB", novoFinVO.asBigDecimalOrZero("VLRDESDOB")
							.add(cabVO.asBigDecimalOrZero("VLRNOTA")).subtract(total));
				}

				if (ehVendorIgualNota && vendor.doubleValue() != cabVO.asDouble("VLRVENDOR")) {
					novoFinVO.setProperty("VLRVENDOR", novoFinVO.asBigDecimalOrZero("VLRVENDOR")
							.add(cabVO.asBigDecimalOrZero("VLRVENDOR")).subtract(vendor));
				}
			}

			if (cabVO.asBigDecimalOrZero("VLRMOEDA").floatValue() > 0) {
				novoFinVO.setProperty("VLRMOEDA", cabVO.asBigDecimal("VLRMOEDA"));
			}

			if (contaInfoFaturamento && MGECoreParameter.getParameterAsBoolean("mgecom.prioriza.conta.faturamento")) {
				novoFinVO.setProperty("CODCTABCOINT", cfg.getConta1());
			}
			// centralFinanceiro is never null here, since the loop runs only when finEntity was
			// non-null at creation time.
			centralFinanceiro.calcularTaxaBoleta(novoFinVO, topFaturaVO.asInt("ATUALFIN"));

			// CÃ¡lculo dos impostos no financeiro
			centralFinanceiro.gerarImpostosNoFinanceiro(novoFinVO);

			// Updates a Financeiro already stored under this NUFIN, or creates it when the lookup
			// throws FinderException.
			try {
				PersistentLocalEntity novoFinEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro",
						new Object[] { novoFinVO.asBigDecimal("NUFIN") });
				novoFinEntity.setValueObject((EntityVO) novoFinVO);
			} catch (FinderException e) {
				dwfEntityFacade.createEntity("Financeiro", (EntityVO) novoFinVO);
			}

			if ("P".equals(topOrigemVO.asString("TIPFATSERV"))) {
				break;
			}
		}

		// Account changes are applied once for the whole note, after all titles exist.
		if (contaInfoFaturamento) {
			alterarContas(cabVO.asBigDecimal("NUNOTA"));
		}
	}

	/**
	 * Inclui os itens da nota a ser gerada com a provisao financeira em lote.
	 * @param cabVO O value object da nota utilizada.
	 * @param queSomaIte O statement que devera ser criado antes de chamar este metodo.
	 * @param queSomaIteGrupo O statement correspondente ao groupos de produtos que deveram ser
	 *            considerados.
	 * @param totalServicosNota Total de servicos da nota
	 * @param totalItensNota Total de itens da nota
	 * @param notasSelecao As notas selecionadas para o faturamento
	 * @throws Exception Caso ocorra algum erro durante a execucao geral deste metodo.
	 */
	private void incluiItens(final DynamicVO cabVO, final ResultSet queSomaIte,
			final NativeSql queSomaIteGrupo, final int totalServicosNota, final int totalItensNota,
			final Collection<BigDecimal> notasSelecao) throws Exception {

		try {
			// Batch provisioning is switched on before the items are written.
			ComercialUtils.ligaProvisaoFinBatch(jdbcWrapper);
			doIncluirItens(cabVO, queSomaIte, queSomaIteGrupo, totalServicosNota,	totalItensNota, notasSelecao);
		} finally {
			// In finally, so the pending batch is processed even when item inclusion throws.
			ComercialUtils.processaProvisaoFinBatch(jdbcWrapper);
		}
	}

	/**
	 * Walks the source rows and creates the ItemNota entities for cabVO, grouping rows unless one
	 * note per order applies. It then links kits, updates header volume and weight, and applies
	 * the note-level discount.
	 */
	private void doIncluirItens(DynamicVO cabVO, ResultSet queSomaIte, NativeSql queSomaIteGrupo,
			int totalServicosNota, int totalItensNota, Collection<BigDecimal> notasSelecao)
			throws Exception, SQLException, PersistenceException {
		String tipMov = cabOrigemVO.asString("TIPMOV");
		DynamicVO topOrigemVO = cabOrigemVO.asDymamicVO("TipoOperacao");

		boolean ehTransfICMS = paramTopTransfICMS == cabVO.asInt("CODTIPOPER");
				

		// Per-call state. The counting sets start empty on every call.
		recalculaFin = false;
		servicosContagem = new HashSet<String>();
		produtosContagem = new HashSet<String>();
		double total = 0;
		double baseICMS = 0;
		double vlrICMS = 0;
		int antNuNota = 0;
		int antSequencia = 0;
		boolean alterouItemOrigem = false;

		BigDecimal qtdOri = BigDecimal.ZERO;
		BigDecimal qtdEnt = BigDecimal.ZERO;

		double transfICMS = 0;
		double totTransfICMS = 0;

		String campoQtd = "QTDNEG";

		BigDecimal nuTab = null;

		String nomeContagem = null;

		boolean refazerDesconto = false;

		boolean addMsgRecalculoPrecoKitComponente = true;
		//
		// Para quando calcular base ST enquanto estiver faturando, o valor base do IPI será reduzido
		// que depois será somado ao montante total da nota para gerar o desconto do ICMS ST embutido da nota
		//
		BigDecimal reducaoDevidoIpiStEmbutido = BigDecimal.ZERO;
		BigDecimal parcelaReducaoDevidoIpiStEmbutido = BigDecimal.ZERO;
		//
		// Para facilitar o calculo do item e recuperar quando o item for desmembrado
		//
		ItemNotaVO itemParaCalculoStIpiEmbutidoVO = null;

		this.seq = BigDecimal.ZERO;

		totalDescIndenizacao = 0;

		// Forces grouping, so umaNotaPorPedido ends false, for non-coupon notes that are either
		// transbordo or "always group" without tax copying, remittance or ungroupable kits.
		// Grouping is also forced when cfg tipMov is one of the characters of "N-8". The session
		// flag is computed from the umaNotaPorPedido value before it is overwritten, so these two
		// statements must stay in this order.
		if (((!ehCupomFiscal(cabVO) ) && ((cfg.isFaturarTransbordo())
				|| ((paramAgruparSempre) && (!precisaCopiarImpostos()) && (validarAgrupamentoComponentesKit(cabOrigemVO.asBigDecimal("NUNOTA"))) && (!cfg.isFaturamentoRemessa())))) || ("N-8".indexOf(cfg.getTipMov()) > -1)) {
			boolean faturamentoPorCNAE = ("N".equals(topFaturaVO.asString("NFSE")) && (!topFaturaVO.asBoolean("NFSEPORNAT")) && (!topFaturaVO.asBoolean("PERMITECNAEDIFNOTA")));
			
			boolean forcarCopiaLigacoesCab = JapeSession.getPropertyAsBoolean("forcar.copia.de.ligacoes.tgfcab", false);
			
			JapeSession.putProperty("forcar.copia.de.ligacoes.tgfcab", forcarCopiaLigacoesCab || (paramAgruparSempre && (cfg.isUmaNotaPorPedido() || faturamentoPorCNAE)));
			
			cfg.setUmaNotaPorPedido(false);
		} else if (cfg.isFaturarDestinatario()) {
			cfg.setUmaNotaPorPedido(true);
		} else {
			// Otherwise an existing true is kept. For purchases ("C") the value follows
			// !paramAgruparFatCompra; for every other type it follows paramAceitaProdRepetido.
			cfg.setUmaNotaPorPedido(cfg.isUmaNotaPorPedido() || (("C".equals(cabVO.asString("TIPMOV"))) ? (!paramAgruparFatCompra) : (paramAceitaProdRepetido)));
		}

		ResultSet queSomaIteGrupoRset = null;
		boolean isQueSomaIteGrupoAtiva = false;
		boolean queSomaIteEOF = false;

		ResultSetDecorator decorator = new ResultSetDecorator(queSomaIte);
		boolean isExplodindoLote = false;
		boolean houveExplosaoLote = false;
		try {

			// Both branches that set SOESTOQUE and the validation type depend on the finally block
			// below. That block always restores "N" and zero, even when this method throws.
			if (("R".equals(topOrigemVO.asString("ATUALEST"))) && (!paramEstoqueMenosReserva) && (cfg.isFaturaEmEstoque())) {
				JapeSession.getCurrentSession().addTxProperty("SOESTOQUE", "S");
				ComercialUtils.setTipoValidacaoEstoque(BigDecimal.ZERO, BigDecimal.ONE);
			} else if (("T".equals(cabVO.asString("TIPMOV"))) && (cabVO.asInt("CODEMP") == 1)) {
				JapeSession.getCurrentSession().addTxProperty("SOESTOQUE", "S");
				ComercialUtils.setTipoValidacaoEstoque(BigDecimal.ZERO, BigDecimal.ONE);
			} else {
				if (("R".equals(topOrigemVO.asString("ATUALEST"))) && (paramEstoqueMenosReserva) && (cfg.isFaturaEmEstoque()))
					throw ((Exception) SKError.registry(TSLevel.ERROR, "CORE_E04663",
							new Exception(
									"Quando faturando pelo estoque não é permitido a TOP de origem reservar e o parâmetro FATEST-RESERV estar ligado.")));
				ComercialUtils.setTipoValidacaoEstoque(BigDecimal.ZERO, BigDecimal.ZERO);
			}
			BigDecimal saldoCorteInicial = BigDecimal.valueOf(-999);
			BigDecimal saldoQtdCorte = saldoCorteInicial;

			// The first pass reads the current row before any next(), so the caller must already
			// have moved queSomaIte onto its first row. Every path that finishes a source row
			// advances the cursor and resets saldoQtdCorte to the sentinel.
			while (!queSomaIteEOF) {
				// When inclusion is refused, the row is skipped and the cursor advances.
				Pair<Boolean, String> podeIncluir = podeIncluir(decorator, totalServicosNota, totalItensNota);
				nomeContagem = (String) podeIncluir.getSecond();
				if (!podeIncluir.getFirst().booleanValue()) {
					queSomaIteEOF = (!decorator.next());
					saldoQtdCorte = saldoCorteInicial;
				} else {
					DynamicVO itemVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");

					inicializaItemNota(decorator, itemVO, cabVO);

					// saldoQtdCorte is loaded from QTDCONFERIDA only while it still holds the -999
					// sentinel, i.e. once per source row. It is then consumed across the repeated
					// passes over that row, e.g. during lot explosion. A null QTDCONFERIDA loads
					// as zero.
					saldoQtdCorte = saldoQtdCorte.compareTo(saldoCorteInicial) == 0 ? BigDecimalUtil
							.getValueOrZero(decorator.getBigDecimal("QTDCONFERIDA")) : saldoQtdCorte;

					String keySequenciaFaturada = getKeySequenciaFaturada(decorator);
					// The open quantity is recorded only the first time a key appears, so later
					// rows of the same source item do not overwrite it. Example: QTDNEG 10,
					// QTDENTREGUE 3, QTDCONFERIDA 2 gives 5 open.
					if (!resumoOrigemRemessa.containsKey(keySequenciaFaturada)) {
						ResumoItemFaturado resumoItem = new ResumoItemFaturado();
						resumoItem.qtdNotaOrigem = decorator.getBigDecimal("QTDNEG")
								.subtract(decorator.getBigDecimal("QTDENTREGUE"), mathCtx)
								.subtract(decorator.getBigDecimal("QTDCONFERIDA"), mathCtx);
						resumoOrigemRemessa.put(keySequenciaFaturada, resumoItem);
					}

					DynamicVO prodVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
							new Object[] { itemVO.getProperty("CODPROD") });

					// CALCICMS "A" or "G" clears IPI and ICMS before any price work.
					if ((("A".equals(topFaturaVO.asString("CALCICMS"))) || ("G".equals(topFaturaVO.asString("CALCICMS"))) )) {
						zerarIPI(itemVO);
						zeraICMS(itemVO);
					}

					BigDecimal qtdNeg = BigDecimal.ZERO;
					BigDecimal qtdCorte = BigDecimal.ZERO;
					boolean temQTDTGFCOI = false;
					boolean temQTDSEPWMS = false;
					boolean temQTDESTCONF = false;

					boolean calculouDescontoST = false;

					// Optional columns are detected by findColumn throwing SQLException.
					// QTDESTCONF counts as present only when the product is not excluded from
					// conference.
					try {
						decorator.findColumn("QTDTGFCOI");
						temQTDTGFCOI = true;
					} catch (SQLException localSQLException) {
					}
					try {
						decorator.findColumn("QTDSEPWMS");
						temQTDSEPWMS = true;
					} catch (SQLException localSQLException) {
					}
					try {
						decorator.findColumn("QTDESTCONF");
						temQTDESTCONF = (!"S".equals(prodVO.asString("EXCLUIRCONF")));
					} catch (SQLException localSQLException) {
					}

					// IPI is backed out only when the origin and target TOPs differ in embedded
					// IPI and the target embeds it for this product.
					boolean desembutirIpi = (!topOrigemVO.asString("IPIEMBUT").equals(topFaturaVO.asString("IPIEMBUT"))
							&& (ImpostosHelpper.temIpiEmbutido(topFaturaVO, cabVO, prodVO)));

					if (cfg.getCodLocalDestTransf() != null)
						itemVO.setProperty("CODLOCALDEST", cfg.getCodLocalDestTransf());
					if (cfg.isUmaNotaPorPedido()) {
						if (cfg.getItensQtdFaturar() != null) {
							// Nested map keyed by NUNOTA, then SEQUENCIA. Each row's NUNOTA must
							// be a key, otherwise the inner get throws NullPointerException.
							qtdNeg = (BigDecimal) ((Map) cfg.getItensQtdFaturar().get(decorator.getBigDecimal("NUNOTA")))
									.get(decorator.getBigDecimal("SEQUENCIA"));
						} else {
							qtdNeg = BigDecimalUtil.getValueOrZero(decorator.getBigDecimal(campoQtd));
						}
						// qtdOri is captured only on the first row of a new source item. Repeated
						// passes over the same item keep the original quantity for the
						// proportional scaling further down.
						if ((decorator.getInt("NUNOTA") == antNuNota) && (decorator.getInt("SEQUENCIA") == antSequencia)) {
							alterouItemOrigem = false;
						} else {
							if (cfg.getItensQtdFaturar() != null) {
								qtdOri = BigDecimalUtil.getValueOrZero(decorator.getBigDecimal(campoQtd));
							} else {
								qtdOri = qtdNeg;
							}
							alterouItemOrigem = true;
						}
						antNuNota = decorator.getInt("NUNOTA");
						antSequencia = decorator.getInt("SEQUENCIA");

						// When any of these columns exists, the billed quantity is taken from that
						// column further down, so nothing is subtracted here.
						if (temQTDTGFCOI) {
							qtdEnt = BigDecimal.ZERO;
						} else if (temQTDSEPWMS) {
							qtdEnt = BigDecimal.ZERO;
						} else if (temQTDESTCONF) {
							qtdEnt = BigDecimal.ZERO;
						} else {
							qtdEnt = BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDENTREGUE"))
									.add(decorator.getBigDecimal("QTDCONFERIDA"));
						}
						boolean retirarSTVenda = ("S"
								.equals(cabVO.asDymamicVO("Parceiro").asString("RETSTVENDA")))
								|| ("A".equals(cabVO.asDymamicVO("Parceiro")
										.asString("RETSTVENDA")));
						// Remittance priced with "Q": ST, IPI, discount and VLRREPRED are folded
						// into the total and scaled by INDITENS. Example: (100 + 10 + 5 - 3 - 2) *
						// 0.5 = 55.00. With no VGFCAB row, INDITENS stays 0 and the total becomes
						// 0.
						if ((cfg.getCodParcRemessa() != null) && ("Q".equals(topFaturaVO.asString("USARPRECOCUSTO")))) {
							NativeSql sqlCab = new NativeSql(jdbcWrapper);
							sqlCab.appendSql(" SELECT ");
							sqlCab.appendSql(" INDITENS ");
							sqlCab.appendSql(" FROM VGFCAB ");
							sqlCab.appendSql(" WHERE NUNOTA = :NUNOTA ");
							sqlCab.setNamedParameter("NUNOTA", decorator.getBigDecimal("NUNOTA"));
							ResultSet rs = sqlCab.executeQuery();
							double indItens = 0.0D;
							if (rs.next()) {
								indItens = rs.getDouble("INDITENS");
							}
							JdbcUtils.closeResultSet(rs);

							if ((decorator.getDouble("VLRSUBST") != 0.0D) || (decorator.getDouble("VLRIPI") != 0.0D)
									|| (itemVO.asDouble("VLRDESC") != 0.0D) || (decorator.getDouble("VLRREPRED") != 0.0D)
									|| (indItens != 1.0D)) {
								itemVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(
										(itemVO.asDouble("VLRTOT") + decorator.getDouble("VLRSUBST")
												+ decorator.getDouble("VLRIPI") - itemVO.asDouble("VLRDESC")
												- decorator.getDouble("VLRREPRED")) * indItens,
										2));

								// The zero-quantity check avoids dividing by zero. The unit price
								// is rewritten to 4 decimals only when it no longer matches total
								// / quantity.
								if ((qtdNeg.doubleValue() != 0.0D)
										&& (itemVO.asDouble("VLRTOT") != itemVO.asDouble("VLRUNIT") * qtdNeg.doubleValue())) {
									itemVO.setProperty("VLRUNIT", BigDecimalUtil
											.getRounded(itemVO.asDouble("VLRTOT") / qtdNeg.doubleValue(), 4));
								}
							}
							// All tax and discount fields are cleared because their values are now
							// inside VLRTOT.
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
							if (("O".equals(topFaturaVO.asString("USARPRECOCUSTO")))
									&& (!topFaturaVO.asString("USARPRECOCUSTO")
											.equals(topOrigemVO.asString("USARPRECOCUSTO")))) {
								throw ((Exception) SKError.registry(TSLevel.ERROR, "CORE_E04666",
										new Exception(
												"Ainda não há suporte no MeldariaW para buscar preço médio da top de origem.")));
							}
							// ST is embedded in the unit price for non-purchases. Example: (100.00
							// + 18.00) / 10 = 11.80.
							if ((paramSTEmbut) && (!ComercialUtils.ehCompra(cabVO.asString("TIPMOV")))
									&& (decorator.getDouble("VLRSUBST") != 0.0D)
									&& (qtdNeg.doubleValue() != 0.0D)) {
								itemVO.setProperty("VLRUNIT", BigDecimalUtil
										.getRounded((decorator.getDouble("VLRTOT") + decorator.getDouble("VLRSUBST"))
												/ qtdNeg.doubleValue(), getDecVlrUnit(itemVO, prodVO)));
							} else if ((ComercialUtils.ehVenda(cabVO.asString("TIPMOV"))) && (retirarSTVenda)
									&& (!topOrigemVO.asBoolean("TEMICMS"))
									&& (ImpostosHelpper.temICMS(cabVO, itemVO.asBigDecimalOrZero("CODPROD")))
									&& (!paramStIpiEmbutidoComoDescontoItem)) {
								ImpostosHelpper impostosHelpper = new ImpostosHelpper();
								impostosHelpper.setAtualizaImpostos(false);
								impostosHelpper.setCalcularTudo(false);
								
								// Uses qtdOri, not qtdNeg. The clone is rebuilt only for a new
								// source item and carries the full original quantity. The
								// difference is scaled to the billed quantity further down.
								final BigDecimal vlrTotAnterior = itemVO.asBigDecimalOrZero("VLRUNIT").multiply(qtdOri);
								if (itemParaCalculoStIpiEmbutidoVO == null || alterouItemOrigem) {
									itemParaCalculoStIpiEmbutidoVO = (ItemNotaVO) itemVO.buildClone().wrapInterface(ItemNotaVO.class);
									itemParaCalculoStIpiEmbutidoVO.setQTDNEG(qtdOri);
								}
								
								ImpostosHelpper.ValoresSt valoresSt = impostosHelpper.calculaDescontoSTEmbutido(itemParaCalculoStIpiEmbutidoVO, desembutirIpi);
								if (valoresSt != null) {
									itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(valoresSt.vlrUnitCalc, getDecVlrUnit(itemVO, prodVO)));
									itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), valoresSt.vlrUnit));
									itemVO.setProperty("PERCDESC", itemParaCalculoStIpiEmbutidoVO.getProperty("PERCDESC"));
									itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(valoresSt.vlrDesc, 2));
									
									//
									// Depois será usado na inclusão do item
									//
									parcelaReducaoDevidoIpiStEmbutido = vlrTotAnterior.subtract(itemVO.asBigDecimal("VLRTOT"));
									
									if (itemVO.asDouble("VLRUNITMOE") > 0.0D) {
										itemVO.setProperty("VLRUNITMOE", valoresSt.vlrUnitCalcMoeda);
										itemVO.setProperty("VLRTOTMOE", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), valoresSt.vlrUnitMoeda));
										itemVO.setProperty("VLRDESCMOE", BigDecimalUtil.getRounded(valoresSt.vlrDescMoeda, 2));
									}
								} else {
									if (desembutirIpi){
										try {
											desembutirIpi(qtdNeg, cabVO, itemVO, prodVO);
											//
											// Depois será usado na inclusão do item
											//
											parcelaReducaoDevidoIpiStEmbutido = vlrTotAnterior.subtract(itemVO.asBigDecimalOrZero("VLRTOT"));
										} catch (FinderException e) {
											e.printStackTrace();
										}
									}
								}
							} else if ((desembutirIpi) && (!paramStIpiEmbutidoComoDescontoItem)) {
								BigDecimal vlrTotAnterior = itemVO.asBigDecimalOrZero("VLRTOT");
								desembutirIpi(qtdNeg, cabVO, itemVO, prodVO);
								parcelaReducaoDevidoIpiStEmbutido = vlrTotAnterior.subtract(itemVO.asBigDecimalOrZero("VLRTOT"));
							} else if (ehCupomFiscal(cabVO)) {
								itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, qtdNeg, itemVO.asBigDecimalOrZero("VLRUNIT")));
							} else {
								itemVO.setProperty("VLRTOT", BigDecimalUtil
										.getRounded(BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("VLRTOT")), 2));
								// Example: total 100.00, quantity 3, unit 33.33 gives 99.99, which
								// differs from 100.00. The unit then becomes 33.3333 at the
								// product's unit decimals.
								if ((BigDecimalUtil.getValueOrZero(qtdNeg).doubleValue() != 0.0D) && (0 != BigDecimalUtil
										.getRounded(itemVO.asBigDecimalOrZero("VLRTOT"), 2).compareTo(BigDecimalUtil
												.getRounded(qtdNeg.multiply(itemVO.asBigDecimalOrZero("VLRUNIT"), mathCtx), 2))))
								{
									itemVO.setProperty("VLRUNIT",
											BigDecimalUtil.getRounded(
													itemVO.asDouble("VLRTOT") / BigDecimalUtil.getValueOrZero(qtdNeg)
															.doubleValue(),
													getDecVlrUnit(itemVO, prodVO)));
								}
							}
						}
						// This runs after all branches above and replaces their VLRUNIT and VLRTOT
						// with the source unit times the partial quantity.
						if (cfg.getItensQtdFaturar() != null) {
							itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(decorator.getDouble("VLRUNIT"),
									getDecVlrUnit(itemVO, prodVO)));
							itemVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(
									itemVO.asDouble("VLRUNIT") * qtdNeg.doubleValue(), 2));
						}
					} else {
						// For source tipMov "1" without the annual break, later passes step
						// through the already open group result set instead of running the query
						// again.
						if ((!paramQuebraTecAnual) && ("1".equals(tipMov)) && (isQueSomaIteGrupoAtiva)) {
							isQueSomaIteGrupoAtiva = queSomaIteGrupoRset.next();
						} else {
							queSomaIteGrupo.setNamedParameter("CODPROD", decorator.getBigDecimal("CODPROD"));
							if (!cfg.isFaturarTransbordo()) {
								queSomaIteGrupo.setNamedParameter("CODLOCAL", itemVO.asBigDecimal("CODLOCALORIG"));
								queSomaIteGrupo.setNamedParameter("CONTROLE", decorator.getString("CONTROLE"));
							}
							if ("1-2".indexOf(cfg.getTipMov()) > -1) {
								if (this.paramQuebraTecAnual) {
									queSomaIteGrupo.setNamedParameter("VLRUNIT", itemVO.asBigDecimal("VLRUNIT"));
									queSomaIteGrupo.setNamedParameter("CONTROLE", itemVO.asBigDecimal("CONTROLE"));
								} else if ("2".equals(cfg.getTipMov())) {
									queSomaIteGrupo.setNamedParameter("VLRUNIT", itemVO.asBigDecimal("VLRUNIT"));
								}
							}
							try {
								decorator.findColumn("PRODUTO_PAI");
								decorator.findColumn("USOPROD");
								queSomaIteGrupo.setNamedParameter("PRODUTO_PAI", decorator.getString("PRODUTO_PAI"));
								queSomaIteGrupo.setNamedParameter("USOPROD", decorator.getString("USOPROD"));
							} catch (SQLException localSQLException1) {
							}

							// During lot explosion the group result set stays on its current row
							// and is not re-queried.
							if (!isExplodindoLote) {
								queSomaIteGrupoRset = queSomaIteGrupo.executeQuery();
								// The count walks the whole cursor, which caps the result at 80
								// rows, so the query is executed again before use.
								if ("1-2".indexOf(cfg.getTipMov()) > -1) {
									int itensArmazem = 0;
									while (queSomaIteGrupoRset.next()) {
										itensArmazem++;
										if (itensArmazem > 80) {
											throw ((Exception) SKError.registry(TSLevel.ERROR, "CORE_E04664",
													new Exception(
															"Limite de itens ( 80 ) atingido. Escolha um número menor de notas de depósito.")));
										}
									}
									queSomaIteGrupoRset = queSomaIteGrupo.executeQuery();
								}
								isQueSomaIteGrupoAtiva = queSomaIteGrupoRset.next();
							}
						}

						// A CODVOL above 1 in the group result is treated as mixed units and
						// aborts, unless the set is exhausted or this is transbordo.
						if ((!isQueSomaIteGrupoAtiva) || (cfg.isFaturarTransbordo())
								|| (queSomaIteGrupoRset.getInt("CODVOL") <= 1)) {
						} else {
							throw ((Exception) SKError.registry(TSLevel.ERROR, "CORE_E04665",
									new Exception("Não podemos agrupar produtos com unidades diferentes.")));
						}

						if (cfg.getItensQtdFaturar() != null)
							qtdNeg = (BigDecimal) ((Map) cfg.getItensQtdFaturar().get(decorator.getBigDecimal("NUNOTA")))
									.get(decorator.getBigDecimal("SEQUENCIA"));
						else if ((temQTDSEPWMS) && (isQueSomaIteGrupoAtiva)) {
							BigDecimal qtdeFaturar = BigDecimalUtil
									.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDNEG"))
									.subtract(BigDecimalUtil
											.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDENTREGUE"))
											.add(BigDecimalUtil.getValueOrZero(
													queSomaIteGrupoRset.getBigDecimal("QTDCONFERIDA"))));
							// A mismatch only adds a warning. The later quantity arithmetic still
							// ends on the WMS separated quantity.
							if (qtdeFaturar.doubleValue() != queSomaIteGrupoRset.getDouble("QTDSEPWMS")) {
								String msg = "";
								msg = msg.concat("Erro no processo de faturamento com WMS.");
								msg = msg.concat(" Produto: ");
								msg = msg.concat(String.valueOf(itemVO.asBigDecimal("CODPROD")));
								msg = msg.concat(" Qtde pendente de faturamento: ");
								msg = msg.concat(qtdeFaturar.toString());
								msg = msg.concat(" Qtde separada no WMS: ");
								msg = msg.concat(String.valueOf(queSomaIteGrupoRset.getDouble("QTDSEPWMS")));
								msg = msg.concat(". Faturamento ajustado para qtde separada no WMS.");
								this.mensagens.add(msg);
							}

							qtdNeg = BigDecimalUtil
									.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDNEG"));
						} else if ((temQTDESTCONF) && (isQueSomaIteGrupoAtiva)) {
							qtdNeg = BigDecimalUtil
									.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDNEG"));
						} else {
							qtdNeg = isQueSomaIteGrupoAtiva
									? BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDNEG"))
									: BigDecimal.ZERO;
						}
						qtdOri = qtdNeg;

						if (this.producaoOtica) {
							qtdEnt = BigDecimal.ZERO;
						} else if (temQTDSEPWMS) {
							if (MGECoreParameter.getParameterAsBoolean("mge.fatura.kit.sem.conf.wms")) {
								// With "mge.fatura.kit.sem.conf.wms" on, kits fall back to
								// delivered plus conferred instead of the WMS separated quantity.
								if (ehKit(decorator)) {
									qtdEnt = isQueSomaIteGrupoAtiva
											? BigDecimalUtil
													.getValueOrZero(
															queSomaIteGrupoRset.getBigDecimal("QTDENTREGUE"))
													.add(BigDecimalUtil.getValueOrZero(
															queSomaIteGrupoRset.getBigDecimal("QTDCONFERIDA")))
											: BigDecimal.ZERO;
								} else {
									// Example: QTDNEG 10, QTDSEPWMS 7 gives qtdEnt 3, so the item
									// is billed 10 - 3 = 7.
									qtdEnt = isQueSomaIteGrupoAtiva
											? BigDecimalUtil
													.getValueOrZero(
															queSomaIteGrupoRset.getBigDecimal("QTDNEG"))
													.subtract(BigDecimalUtil.getValueOrZero(
															queSomaIteGrupoRset.getBigDecimal("QTDSEPWMS")))
											: BigDecimal.ZERO;
								}

							} else {
								qtdEnt = isQueSomaIteGrupoAtiva
										? BigDecimalUtil
												.getValueOrZero(
														queSomaIteGrupoRset.getBigDecimal("QTDNEG"))
												.subtract(BigDecimalUtil.getValueOrZero(
														queSomaIteGrupoRset.getBigDecimal("QTDSEPWMS")))
										: BigDecimal.ZERO;
							}

						} else if (temQTDESTCONF) {
							// QTDNEG - QTDESTCONF, so the final subtraction leaves exactly the
							// quantity in conference stock.
							qtdEnt = isQueSomaIteGrupoAtiva
									? BigDecimalUtil
											.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDNEG"))
											.subtract(BigDecimalUtil
													.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDESTCONF")))
									: BigDecimal.ZERO;
						} else {
							qtdEnt = isQueSomaIteGrupoAtiva ? BigDecimalUtil
									.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDENTREGUE"))
									.add(BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDCONFERIDA")))
									: BigDecimal.ZERO;

							// Kept so it can be added back on the last row of a lot explosion.
							qtdCorte = BigDecimalUtil
									.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDCONFERIDA"));
						}

						boolean retirarSTVenda = ("S".equals(cabVO.asDymamicVO("Parceiro").asString("RETSTVENDA")))
								|| ("A".equals(cabVO.asDymamicVO("Parceiro").asString("RETSTVENDA")));
						
						if ((isQueSomaIteGrupoAtiva) && (paramSTEmbut) && (!ComercialUtils.ehCompra(cabVO.asString("TIPMOV")))
								&& (queSomaIteGrupoRset.getDouble("VLRSUBST") != 0.0D)
								&& (qtdNeg.doubleValue() != 0.0D)) {
							itemVO.setProperty("VLRUNIT",
									BigDecimalUtil.getRounded((queSomaIteGrupoRset.getDouble("VLRTOT")
											+ queSomaIteGrupoRset.getDouble("VLRSUBST")) / qtdNeg.doubleValue(),
											getDecVlrUnit(itemVO, prodVO)));
						} else if ((ComercialUtils.ehVenda(cabVO.asString("TIPMOV"))) && (retirarSTVenda)
								&& (!topOrigemVO.asBoolean("TEMICMS"))
								&& (ImpostosHelpper.temICMS(cabVO, itemVO.asBigDecimalOrZero("CODPROD")))) {
							ImpostosHelpper impostosHelpper = new ImpostosHelpper();
							impostosHelpper.setAtualizaImpostos(false);
							impostosHelpper.setCalcularTudo(false);
							final ItemNotaVO itemParaCalculoStIpiEmbutidoVOLocal = (ItemNotaVO) itemVO.buildClone().wrapInterface(ItemNotaVO.class);
							ImpostosHelpper.ValoresSt valoresSt = impostosHelpper.calculaDescontoSTEmbutido(itemParaCalculoStIpiEmbutidoVOLocal, desembutirIpi);
							final BigDecimal vlrTotAnterior = itemVO.asBigDecimalOrZero("VLRUNIT").multiply(qtdOri);
							if (valoresSt != null) {
								itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(valoresSt.vlrUnitCalc, getDecVlrUnit(itemVO, prodVO)));
								itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), valoresSt.vlrUnit));
								itemVO.setProperty("PERCDESC", itemParaCalculoStIpiEmbutidoVOLocal.getProperty("PERCDESC"));
								itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(valoresSt.vlrDesc, 2));
								
								// Stops the group totals loop below from overwriting the values
								// the ST calculation just produced.
								calculouDescontoST = true;

								if (itemVO.asDouble("VLRUNITMOE") > 0.0D) {
									itemVO.setProperty("VLRUNITMOE", valoresSt.vlrUnitCalcMoeda);
									itemVO.setProperty("VLRTOTMOE", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), valoresSt.vlrUnitMoeda));
									itemVO.setProperty("VLRDESCMOE", BigDecimalUtil.getRounded(valoresSt.vlrDescMoeda, 2));
								}
							} else {
								if (desembutirIpi) {
									try {
										desembutirIpi(qtdNeg, cabVO, itemVO, prodVO);
										//
										// Depois será usado na inclusão do item
										//
										parcelaReducaoDevidoIpiStEmbutido = vlrTotAnterior.subtract(itemVO.asBigDecimalOrZero("VLRTOT"));
									} catch (FinderException e) {
										e.printStackTrace();
									}
								}
							}
						} else if ((desembutirIpi) && (!paramStIpiEmbutidoComoDescontoItem)) {
							BigDecimal vlrTotAnterior = itemVO.asBigDecimalOrZero("VLRTOT");
							try {
								DynamicVO aliqIpiVO = (DynamicVO) this.dwfEntityFacade
										.findEntityByPrimaryKeyAsVO("AliquotaIPI", new Object[] { prodVO.getProperty("CODIPI") });
								double vlrUnitSomaIte = isQueSomaIteGrupoAtiva
										? queSomaIteGrupoRset.getDouble("VLRUNIT") : 0;
								// IPI backed out of the group unit price. Example: 110.00 / (1 +
								// 10 / 100) = 100.00. If the rate is not found the unit is left
								// unchanged, but the total is still recomputed.
								itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(
										vlrUnitSomaIte / (1 + aliqIpiVO.asDouble("PERCENTUAL") / 100),
										getDecVlrUnit(itemVO, prodVO)));
								if (itemVO.asDouble("VLRUNITMOE") > 0.0D) {
									itemVO.setProperty("VLRUNITMOE", BigDecimalUtil.getRounded(
											vlrUnitSomaIte / (1 + aliqIpiVO.asDouble("PERCENTUAL") / 100),
											getDecVlrUnit(itemVO, prodVO)));
								}
							} catch (FinderException localFinderException1) {
							}
							itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, qtdNeg, itemVO.asBigDecimalOrZero("VLRUNIT")));
							//
							// Depois será usado na inclusão do item
							//
							parcelaReducaoDevidoIpiStEmbutido = vlrTotAnterior.subtract(itemVO.asBigDecimalOrZero("VLRTOT"));
							if (itemVO.asDouble("VLRUNITMOE") > 0.0D) {
								itemVO.setProperty("VLRTOTMOE", getVlrTotal(cabVO, qtdNeg, itemVO.asBigDecimalOrZero("VLRUNITMOE")));
							}

						} else {
							BigDecimal vlrTotal = isQueSomaIteGrupoAtiva ? BigDecimalUtil
									.getRounded(
											BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("VLRTOT")),
											2)
									: BigDecimalUtil.ZERO_VALUE;

							BigDecimal vlrUnitario = itemVO.asBigDecimalOrZero("VLRUNIT");

							if ((qtdNeg.doubleValue() != 0.0D)
									&& (0 != vlrTotal.compareTo(
											BigDecimalUtil.getRounded(vlrUnitario.multiply(qtdNeg, mathCtx), 2)))) {
								// Example: total 100.00 over 3 gives 33.3333. Unless the total has
								// priority, it is then rebuilt from unit × quantity and can drift
								// from 100.00.
								vlrUnitario = BigDecimalUtil.getRounded(vlrTotal.divide(qtdNeg, mathCtx),
										getDecVlrUnit(itemVO, prodVO));
							}

							if (!paramVlrTotalEhPrioridade) {
								vlrTotal = getVlrTotal(cabVO, qtdNeg, vlrUnitario);
							}

							itemVO.setProperty("VLRUNIT", vlrUnitario);
							itemVO.setProperty("VLRTOT", vlrTotal);

						}
						if (!calculouDescontoST) {
							for (int i = 0; i < CAMPOS_TOTAL_ITEM.length; i++) {
								itemVO.setProperty(CAMPOS_TOTAL_ITEM[i],
										isQueSomaIteGrupoAtiva
												? BigDecimalUtil.getValueOrZero(
														queSomaIteGrupoRset.getBigDecimal(CAMPOS_TOTAL_ITEM[i]))
												: BigDecimal.ZERO);
							}
							// PERCDESC = VLRDESC / VLRTOT × 100, e.g. 5 / 200 gives 2.50. A mask
							// is applied by formatting and parsing with the default locale, so the
							// mask's decimals decide the rounding. A zero total skips this.
							if ((ArrayUtils.indexOf(CAMPOS_TOTAL_ITEM, "VLRDESC") >= 0)
									&& (itemVO.asBigDecimal("VLRTOT").compareTo(BigDecimal.ZERO) != 0)) {
								BigDecimal percDesc = itemVO.asBigDecimal("VLRDESC")
										.divide(itemVO.asBigDecimal("VLRTOT"), mathCtx);
								percDesc = percDesc.multiply(BigDecimal.valueOf(100));

								if (StringUtils.getEmptyAsNull(this.paramMascarapercdesc) != null) {
									DecimalFormat dfFormat = new DecimalFormat(this.paramMascarapercdesc);
									String valorPerDesc = dfFormat.format(percDesc);
									percDesc = BigDecimal.valueOf(dfFormat.parse(valorPerDesc).doubleValue());
								} else {
									percDesc = BigDecimalUtil.getRounded(percDesc, 2);
								}
								itemVO.setProperty("PERCDESC", percDesc);
							}
						}
					}

					if ((temQTDSEPWMS) && (cfg.isUmaNotaPorPedido())) {
						boolean usaNovaEstFat = MGECoreParameter
								.getParameterAsBoolean("mge.usa.nova.estrat.corte.faturamento");

						BigDecimal qtdeFaturar = BigDecimal.ZERO;

						// New strategy: pending = QTDNEG - QTDENTREGUE, then the cut balance is
						// consumed across passes. Example: pending 10 with cut 4 gives 6 and cut
						// 0. Pending 3 with cut 4 gives 0 and leaves cut 1.
						if (usaNovaEstFat) {
							qtdeFaturar = BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDNEG")).subtract(
									BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDENTREGUE")));

							if (saldoQtdCorte.doubleValue() > 0) {
								if (qtdeFaturar.doubleValue() >= saldoQtdCorte.doubleValue()) {
									qtdeFaturar = qtdeFaturar.subtract(saldoQtdCorte);
									saldoQtdCorte = BigDecimal.ZERO;
								} else {
									saldoQtdCorte = saldoQtdCorte.subtract(qtdeFaturar);
									qtdeFaturar = BigDecimal.ZERO;
								}
							}
						} else {
							qtdeFaturar = BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDNEG")).subtract(
									BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDENTREGUE")).add(
											BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDCONFERIDA"))));
						}

						// Apenas itens que utilizam o wms serão considerados.
						boolean validarQtdWMS = prodVO.asBoolean("UTILIZAWMS");
						if (paramUtilizaLocal && itemVO.asBigDecimal("CODLOCALORIG").compareTo(BigDecimal.ZERO) > 0
								&& validarQtdWMS) {
							DynamicVO localVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO(
									"LocalFinanceiro", itemVO.asBigDecimal("CODLOCALORIG"));
							validarQtdWMS = localVO.asBoolean("UTILIZAWMS");
						}

						BigDecimal qtdSepWMS = BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDSEPWMS"));
						if (validarQtdWMS && qtdSepWMS.doubleValue() > 0 && qtdeFaturar.doubleValue() > 0
								&& !"Q".equals(tipMov)) {
							if (qtdeFaturar.doubleValue() != decorator.getDouble("QTDSEPWMS")) {
								String msg = "";
								msg = msg.concat("Erro no processo de faturamento com WMS.");
								msg = msg.concat(" Produto: ");
								msg = msg.concat(String.valueOf(decorator.getLong("CODPROD")));
								msg = msg.concat(" Qtde pendente de faturamento: ");
								msg = msg.concat(qtdeFaturar.toString());
								msg = msg.concat(" Qtde separada no WMS: ");
								msg = msg.concat(String.valueOf(decorator.getDouble("QTDSEPWMS")));
								msg = msg.concat(". Faturamento ajustado para qtde separada no WMS.");
								this.mensagens.add(msg);
							}

							itemVO.setProperty("QTDNEG", qtdSepWMS);
						} else {
							itemVO.setProperty("QTDNEG", qtdeFaturar);
						}
					} else if ((temQTDESTCONF) && (cfg.isUmaNotaPorPedido())) {
						BigDecimal qtdEstConf = BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDESTCONF"));
						// A zero conference quantity leaves QTDNEG as inicializaItemNota set it.
						if (qtdEstConf.compareTo(BigDecimal.ZERO) != 0) {
							itemVO.setProperty("QTDNEG", isExplodindoLote ? decorator.getBigDecimal(campoQtd)
									: qtdEstConf);
						}
					} else if (temQTDTGFCOI) {
						itemVO.setProperty("QTDNEG",
								BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDTGFCOI")));
					} else if (cfg.getItensQtdFaturar() != null) {
						itemVO.setProperty("QTDNEG", qtdNeg);
					} else {
						// Default: remaining = qtdNeg - qtdEnt, e.g. 10 - 4 = 6. During lot
						// explosion the current row's QTDNEG is used.
						itemVO.setProperty("QTDNEG",
								isExplodindoLote ? decorator.getBigDecimal(campoQtd) : qtdNeg.subtract(qtdEnt));
					}

					// Set again only by atualizaControle below, which controls whether the next
					// pass re-reads this same row.
					isExplodindoLote = false;
					
					boolean ehKitOuComponente = ehKit(itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA")) || "D".equals(itemVO.asString("USOPROD"));
					if ((cfg.isFaturarTransbordo()) || ((topFaturaVO.asInt("CODTIPOPER") == paramTopBrinde) && ("S".equals(topFaturaVO.asString("ATUALPRECOFAT"))))
							|| ((topFaturaVO.asInt("CODTIPOPER") == paramTopBrindeNF) && ("S".equals(topFaturaVO.asString("ATUALPRECOFAT"))))
							|| (tratarPrecoCusto(topOrigemVO))) {

						BigDecimal antVlrUnit = itemVO.asBigDecimalOrZero("VLRUNIT");
						BigDecimal vlrUnit;
						if (cfg.isInterCompany()) {
							// Intercompany uses the table price when a table code is set,
							// otherwise the average sale price over notasSelecao.
							if (BigDecimalUtil.getValueOrZero(cfg.getCodTabPrecoInterCompany()).intValue() != 0)
								vlrUnit = getPrecoTabelaIntercompany(itemVO.asBigDecimal("CODPROD"),
										itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"),
										cabVO.asTimestamp("DTNEG"));
							else
								vlrUnit = getPrecoMedioVenda(itemVO.asBigDecimal("CODPROD"), notasSelecao);
						} else {
							if ("P".equals(topFaturaVO.asString("USARPRECOCUSTO"))) {
								nuTab = ComercialUtils.getNumeroUnicoTabela(cabVO.asBigDecimal("CODEMP"),
										cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODVEND"),
										cabVO.asBigDecimal("CODTIPVENDA"), itemVO.asBigDecimal("CODLOCALORIG"),
										cabVO.asTimestamp("DTNEG"));
								if (nuTab == null) {
									vlrUnit = BigDecimal.ZERO;
								} else
									vlrUnit = BigDecimalUtil
											.getValueOrZero(ComercialUtils.obtemPreco3(nuTab,
													itemVO.asBigDecimal("CODPROD"),
													itemVO.asBigDecimal("CODLOCALORIG"), cabVO.asTimestamp("DTNEG"),
													itemVO.asString("CONTROLE")));
							} else {
								vlrUnit = BigDecimalUtil
										.getValueOrZero(ComercialUtils.obtemPrecoCusto(
												topFaturaVO.asString("USARPRECOCUSTO"),
												itemVO.asString("CONTROLE"), cabVO.asBigDecimal("CODEMP"),
												itemVO.asBigDecimal("CODLOCALORIG"),itemVO.asBigDecimal("CODPROD")));
							}
						}

						// A missing price table gives zero, which aborts unless the header accepts
						// a zero unit price.
						if ((vlrUnit.doubleValue() == 0.0D) && (!ComercialUtils.aceitaVlrUnitZero(cabVO))) {
							throw ((Exception) SKError.registry(TSLevel.ERROR, "CORE_E04667",
									new Exception("Preço de venda não pode ser zero. Produto: "
											+ itemVO.asBigDecimal("CODPROD"))));
						}
						// Unit, total and cost change only when the price actually changed. An
						// existing discount percent is then re-applied through refazVlrDesc.
						if (antVlrUnit.doubleValue() != vlrUnit.doubleValue()) {
							itemVO.setProperty("VLRUNIT", vlrUnit);
							itemVO.setProperty("VLRTOT",
									getVlrTotal(cabVO, qtdNeg, itemVO.asBigDecimalOrZero("VLRUNIT")));
							itemVO.setProperty("VLRCUS", vlrUnit);

							if (itemVO.asDouble("PERCDESC") != 0.0D)
								refazerDesconto = true;
						}
					} else if (("S".equals(topFaturaVO.asString("ATUALPRECOFAT"))) && (ehKitOuComponente)) {
						// Kit prices are never recalculated. The warning is added once per call.
						if (addMsgRecalculoPrecoKitComponente) {
							mensagens.add("A TOP está com a opção 'Recalcular preço prod. ao faturar' marcada porém o preço dos KITs não serão recalculados.");
							addMsgRecalculoPrecoKitComponente = false;
						}
					} else if ((!"S".equals(topFaturaVO.asString("ATUALPRECOFAT")))
							|| ((paramDtValRecalcPreco) && (cabOrigemVO.getProperty("DTVAL") != null)
									&& (cabOrigemVO.asTimestamp("DTVAL").getTime() >= cabVO.asTimestamp("DTNEG")
											.getTime()))) {
						if (("D".equals(topOrigemVO.asString("USARPRECOCUSTO")))
								&& ("P".equals(topFaturaVO.asString("USARPRECOCUSTO")))) {
							refazerDesconto = recalcularPreco(cabVO, itemVO, cabOrigemVO, topFaturaVO);
						}
					} else {
						refazerDesconto = recalcularPreco(cabVO, itemVO, cabOrigemVO, topFaturaVO);
					}
					

					if ("S".equals(topFaturaVO.asString("SOLCOMPRA")))
						itemVO.setProperty("SOLCOMPRA", "S");

					boolean avanca = true;
					this.ultimaDtValidade = null;

					boolean alterouStatusLote = EstoqueHelpper.isDifferentStatusLote(topOrigemVO.asString("STATUSBAIXAEST"), topFaturaVO.asString("STATUSBAIXAEST"));
					String novoStatusLote = alterouStatusLote ? EstoqueHelpper.getStatusLote(topFaturaVO.asString("STATUSBAIXAEST")) : null;
					
					String tipoControleEstoque = ComercialUtils.getTipoControleEstoque(itemVO.asBigDecimal("CODEMP"), prodVO.asBigDecimal("CODPROD"));
					// Operator precedence matters here: && binds tighter than ||, so the third
					// alternative is the whole chain of paramEstoqueMenosReserva, RESERVA = "S",
					// VALEST not "N" and ATUALESTOQUE = 1. The outer "L" control-type test applies
					// to all three alternatives.
					boolean validarLote = (LoteAutomaticoHelper.empUsaLoteAutomatico(cabVO))
							&& (("B".equals(topFaturaVO.asString("ATUALEST")) && ("X".equals(this.statusNota))) 
									|| (itemVO.asInt("ATUALESTOQUE") == -1)
									|| (paramEstoqueMenosReserva) && ("S".equals(itemVO.asString("RESERVA")))
										&& (!"N".equals(topFaturaVO.asString("VALEST")))
										&& (itemVO.asInt("ATUALESTOQUE") == 1))
							&& ("L".equals(tipoControleEstoque));
					
					// trimControleEstoque returning a single space means the item carries no lot.
					boolean hasControle = !" ".equals(ComercialUtils.trimControleEstoque(itemVO.asString("CONTROLE")));
					
					// Returns of lot-controlled products with lot status copy the lot's current
					// status from stock.
					if ("D".equals(topFaturaVO.asString("TIPMOV")) 
							&& "L".equals(tipoControleEstoque)
								&& "S".equals(prodVO.asString("USASTATUSLOTE"))) {
						
						String statusLoteAtual = NativeSql.getString("STATUSLOTE", "TGFEST"
								, "CODPROD = ? AND CODEMP = ? AND CONTROLE = ? AND STATUSLOTE IS NOT NULL"
								, new Object[] { itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODEMP"), itemVO.asString("CONTROLE") });
						
						if (statusLoteAtual != null) {
							itemVO.setProperty("STATUSLOTE", statusLoteAtual);
						}
					}
					
					if (validarLote && hasControle) {
						validarLoteVencido(itemVO);
					}

					boolean adiarAtualEstoque = (itemVO.asInt("ATUALESTOQUE") == 0) && ("S".equals(topFaturaVO.asString("ADIARATUALEST")));
					boolean controlePorLote = "L".equals(tipoControleEstoque);
					if ((controlePorLote) && (!hasControle) && (isLoteDaConferencia()) && (adiarAtualEstoque)) {
						DynamicVO configConferenciaVO = topOrigemVO.asDymamicVO("ConfiguracaoConferencia");
						throw ((Exception) SKError.registry(TSLevel.ERROR, "CORE_E04668",
								new Exception("Não é posível faturar para uma TOP que adia atualização do estoque quando a Conferência aponta os lotes. \n[Top: "
										+ topFaturaVO.asBigDecimal("CODTIPOPER").toString() + " - "
										+ topFaturaVO.asString("DESCROPER").toString() + ", "
										+ "Configuração da conferência: " + configConferenciaVO.asBigDecimal("NUCCO").toString() + " - "
										+ configConferenciaVO.asString("DESCRICAO") + "].")));
					}

					itemVO.asBigDecimal("QTDNEG");
					ConferenciaHelper confHelper = new ConferenciaHelper(cabOrigemVO.asBigDecimal("NUNOTA"));
					boolean considerarLoteDaConferencia = (controlePorLote) && (confHelper.getConfiguracaoConferencia() != null)
							&& (confHelper.getConfiguracaoConferencia().asBoolean("EXPLODIRLOTE"));
					

					// Precedence again: this reads (!validarLote && !considerarLoteDaConferencia)
					// || hasControle. An item that already carries a lot always takes the
					// stock-validation path. Otherwise the else branch splits the quantity into
					// lots through atualizaControle.
					if ((!validarLote) && (!considerarLoteDaConferencia) || (hasControle)) {
						// Reserved origin items are checked against stock without subtracting
						// reserves. No stock zeroes the quantity and counts the item as ignored;
						// less stock caps it and counts it as partial.
						if (("S".equals(decorator.getString("RESERVA")))
								&& (!"N".equals(topOrigemVO.asString("VALEST")))) {
							if ((!cfg.isValidarEstoqueAntes()) || (!"V".equals(cabVO.asString("TIPMOV")))) {
								if ((!paramEstoqueMenosReserva) && (cfg.isFaturaEmEstoque())) {
									ComercialUtils.ResultadoValidaEstoque rve = ComercialUtils.validaEstoque(
											itemVO.asBigDecimal("CODEMP"), itemVO.asBigDecimal("CODLOCALORIG"),
											itemVO.asBigDecimal("CODPROD"), itemVO.asString("CONTROLE"),
											itemVO.asString("STATUSLOTE"));
									if (!"N".equals(rve.valEst)) {
										if (rve.qtdEst.doubleValue() <= 0.0D) {
											itemVO.setProperty("QTDNEG", BigDecimal.ZERO);
											qtdItensIgnoradosFaltaEstoque++;
										} else if (rve.qtdEst.doubleValue() < itemVO.asDouble("QTDNEG")) {
											itemVO.setProperty("QTDNEG", rve.qtdEst);
											qtdItensParciaisFaltaEstoque++;
										}
									}
								} else if (alterouStatusLote) {
									EstoqueHelpper.validarStatusLote(itemVO, novoStatusLote);
								}
							} else {
								itemVO.setProperty("QTDNEG", estoqueEmpresaOuQtdNeg(itemVO));
							}
						} else {
							String valEst = null;
							BigDecimal qtdEst = BigDecimal.ZERO;

							if ((cfg.isValidarEstoqueAntes()) && ("V".equals(cabVO.asString("TIPMOV")))) {
								
								itemVO.setProperty("QTDNEG", estoqueEmpresaOuQtdNeg(itemVO));
					            
							} else {
								// Billing from WMS, from conference, or with validation disabled
								// skips the stock check entirely.
								if ((faturaPeloEstWMS) || (faturarPelaConferencia) || (cfg.isIgnorarValidacaoEstoque())) {
									valEst = "N";
								} else {
									avanca = tratarLocalCuringa(prodVO, itemVO, cabVO, decorator, avanca);

									itemVO.setAceptTransientProperties(true);
									// Transient property so validaEstoque can see the source note.
									itemVO.setProperty("NUNOTAORIG", decorator.getBigDecimal("NUNOTA"));
									ComercialUtils.ResultadoValidaEstoque rve = validaEstoque(itemVO, cabVO);
									valEst = rve.valEst;
									qtdEst = rve.qtdEst;
								}
								// With the full-return parameter on, purchase returns ("E") are
								// not limited by stock.
								if (("A".equals(valEst)) && (this.paramDevolverCompraCompleta) && ("E".equals(cabVO.asString("TIPMOV"))))
									valEst = "N";
								if ((!"N".equals(valEst)) && (cfg.isFaturaEmEstoque())
										&& (qtdEst.doubleValue() < itemVO.asDouble("QTDNEG"))) {
									if (qtdEst.doubleValue() <= 0.0D) {
										itemVO.setProperty("QTDNEG", BigDecimal.ZERO);
										qtdItensIgnoradosFaltaEstoque++;
										if ("E".equals(cabVO.asString("TIPMOV")))
											this.msgItensAtualizadosFaltaEstoque
													.add("Ajustado a Qtd. da Devolução para a Qtd. em estoque! Produto "
															+ itemVO.asBigDecimal("CODPROD").toString());
									} else {
										if ("S".equals(topFaturaVO.asString("VALIDAAGRUPMIN"))) {
											double agrupMin = prodVO.asDouble("AGRUPMIN");

											// Rounds down to a whole multiple. Example: stock 17,
											// minimum group 5 gives trunc(3.4) × 5 = 15.
											if (!ComercialUtils.agrupamentoMinimoValido(agrupMin, qtdEst.doubleValue())) {
												qtdEst = BigDecimalUtil.valueOf(BigDecimalUtil
														.truncate(qtdEst.doubleValue() / agrupMin, 0).intValue()
														* agrupMin);
												mensagens.add(String.format(
														"O estoque disponível do produto %s não é compatível com seu agrupamento mínimo, foi faturado somente o suficiente para respeitá-lo.",
														itemVO.asBigDecimal("CODPROD").toString()));
											}
										}

										itemVO.setProperty("QTDNEG", qtdEst);
										qtdItensParciaisFaltaEstoque++;
									}
									if ("E".equals(cabVO.asString("TIPMOV"))) {
										this.mensagens
												.add("Estamos ajustando a qtd da devolução para a qtd em estoque. Cód.Produto: "
														+ itemVO.asBigDecimal("CODPROD"));
										this.msgItensAtualizadosFaltaEstoque
												.add("Ajustado a Qtd. da Devolução para a Qtd. em estoque! Produto "
														+ itemVO.asBigDecimal("CODPROD").toString());
									}
								}
							}
						}
					} else {
						if ((houveExplosaoLote)
								&& (BigDecimal.ZERO.compareTo(itemVO.asBigDecimalOrZero("VLRDESC")) != 0)) {
							// The flag is visible only during atualizaControle. The finally block
							// always clears it.
							JapeSession.putProperty("desconsidera.recalculo.desc.explosao", Boolean.valueOf(true));
						}

						try {
							avanca = atualizaControle(campoQtd, itemVO, prodVO, decorator, cabVO);

							isExplodindoLote = (!avanca);
						} finally {
							JapeSession.putProperty("desconsidera.recalculo.desc.explosao", Boolean.valueOf(false));
						}
					}

					// The location check runs again after lot handling. Its result decides whether
					// the cursor advances.
					avanca = tratarLocalCuringa(prodVO, itemVO, cabVO, decorator, avanca);

					// A component discounted in full moves its discount into the note-level
					// indemnity total, and the item discount is cleared.
					if ((this.paramDescIndenizacao) && ("D".equals(itemVO.asString("USOPROD")))
							&& (itemVO.asDouble("VLRTOT") == itemVO.asDouble("VLRDESC"))
							&& (itemVO.asDouble("VLRDESC") != 0.0D)) {
						this.totalDescIndenizacao += Math.abs(itemVO.asDouble("VLRDESC"));
						itemVO.setProperty("VLRDESC", BigDecimal.ZERO);
					}
					else if (!"D".equals(itemVO.asString("USOPROD")) && (itemVO.asDouble("QTDNEG") != qtdOri.doubleValue()
							|| ((isQueSomaIteGrupoAtiva && queSomaIteGrupoRset != null))
									&& (BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("VLRTOT"))
											.compareTo(itemVO.asBigDecimalOrZero("VLRTOT")) != 0)))
						itemVO.setProperty("VLRTOT",
								getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), itemVO.asBigDecimalOrZero("VLRUNIT")));
					else if ((paramConfKitInd) && ("D".equals(itemVO.asString("USOPROD")))
							&& itemVO.asDouble("QTDNEG") != qtdOri.doubleValue()) {
						itemVO.setProperty("VLRTOT",
								getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), itemVO.asBigDecimalOrZero("VLRUNIT")));
					}
					
					
					if (ComercialUtils.ehCupomFiscalPreVendaDAV(cabVO, topFaturaVO)) {
						
						if (paramValidarCasasDecimaisFaturamentoNota) {
							ComercialUtils.validarCasasDecimaisPreVendaDAV(itemVO);
						}
						
						if (!isVolumeAlternativo(itemVO, prodVO)) {
							itemVO.setProperty("QTDNEG", BigDecimalUtil.getRounded(itemVO.asDouble("QTDNEG"), prodVO.asInt("DECQTD")));
							itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asDouble("VLRUNIT"), getDecVlrUnit(itemVO, prodVO)));
							itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), itemVO.asBigDecimal("VLRUNIT")));
						} 

					}

					qtdNeg = itemVO.asBigDecimalOrZero("QTDNEG");

					// The item is created only for a positive quantity, an indemnity component, or
					// a complement return that allows zero. Otherwise the source row is treated as
					// skipped.
					if ((!(qtdNeg.doubleValue() <= 0.0D) || ((this.paramDescIndenizacao)
							&& ("D".equals(itemVO.asString("USOPROD")))))
							|| (permiteDevolverNotaDeComplementoComQtdZerada())) {

						if (qtdNeg.doubleValue() != qtdOri.doubleValue()) {
							// The embedded ST/IPI reduction is scaled the same way. Example: 12.00
							// over qtdOri 10 billed at 4 gives 4.80.
							proporcional(itemVO, qtdOri, qtdNeg);
							parcelaReducaoDevidoIpiStEmbutido = BigDecimalUtil.getRounded(
									parcelaReducaoDevidoIpiStEmbutido.divide(qtdOri, BigDecimalUtil.MATH_CTX)
									.multiply(qtdNeg, BigDecimalUtil.MATH_CTX), 2);
						}

						if (refazerDesconto) {
							refazVlrDesc(itemVO, prodVO);
						}

						arrumarCSTIPI(cabVO.asString("TIPMOV"), itemVO, cabVO);

						ResumoItemFaturado resumoItem = (ResumoItemFaturado) this.resumoOrigemRemessa
								.get(keySequenciaFaturada);
						// The key was registered earlier in this pass, so the lookup always finds
						// an entry.
						resumoItem.addQtdFaturada(qtdNeg);

						PersistentLocalEntity itemEntity = null;

						// M3 comes from the product when the unit is the product's own unit,
						// otherwise from the alternate unit's factor.
						if (itemVO.asString("CODVOL").equals(prodVO.asString("CODVOL"))) {
							itemVO.setProperty("M3",
									itemVO.asBigDecimal("QTDNEG").multiply(prodVO.asBigDecimalOrZero("M3")));
							if ((this.transfVendaCompra) && (this.paramUtilizaLocal))
								itemVO.setProperty("CODLOCALORIG", cfg.getCodLocalDestino());
						} else {
							DynamicVO volAltVO = UnidadeProdutoUtils
									.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"),itemVO.asString("CONTROLE"));

							if (volAltVO != null) {
								BigDecimal vlrDigitado = BigDecimalUtil
										.getRounded(UnidadeProdutoUtils.getQuantidadeVolumeAlternativo(
												itemVO.asBigDecimal("QTDNEG"), volAltVO),
												UnidadeProdutoUtils.getDecimaisVOA());
								itemVO.setProperty("M3",
										vlrDigitado.multiply(volAltVO.asBigDecimalOrZero("M3")));
							}

							if (cfg.isFaturarTransbordo())
								itemVO.setProperty("CODLOCALORIG", cfg.getCodLocalItem());
							else if ((this.transfVendaCompra) && (this.paramUtilizaLocal)) {
								itemVO.setProperty("CODLOCALORIG", cfg.getCodLocalDestino());
							}
							
							if (StringUtils.getEmptyAsNull(this.paramCodVolProibido) != null) {
								try {
									DynamicVO cplParcVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO(
											"ComplementoParc", new Object[] { cabVO.asBigDecimal("CODPARC") });

									// The partner's billing unit replaces the item unit only if
									// the product has that alternate unit and it differs from the
									// current one.
									if (StringUtils.getEmptyAsNull(cplParcVO.asString("CODVOLFAT")) != null) {
										DynamicVO volFatVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"),cplParcVO.asString("CODVOLFAT"),itemVO.asString("CONTROLE"));
										if ((volFatVO != null)
												&& (!cplParcVO.asString("CODVOLFAT").equals(itemVO.asString("CODVOL")))) {
											itemVO.setProperty("CODVOL", cplParcVO.asString("CODVOLFAT"));
										}
									}
								} catch (FinderException localFinderException2) {
								}

							}
							itemVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
							itemVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
						}
						// Any existing item with the same key is removed first, so createEntity
						// does not collide.
						try {
							itemEntity = this.dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
									new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });
							itemEntity.remove();

						} catch (FinderException localFinderException3) {
						}
						
						recalcularValoresEmMoeda(itemVO);
						
						ContaCorrenteFlexHelper ccFlexHelp = new ContaCorrenteFlexHelper();
				        ccFlexHelp.setCabecalhoNota(cabVO);
				        boolean temFlexDestino = ccFlexHelp.temFlex(null, null);
				        // Without flex for the destination, flex adjustment and retention values
				        // are cleared.
				        if (!temFlexDestino) {
				          itemVO.setProperty("VLRACRESCDESC", BigDecimal.ZERO);
				          itemVO.setProperty("VLRRETENCAO", BigDecimal.ZERO);
				        }
				        
						itemEntity = this.dwfEntityFacade.createEntity("ItemNota", (EntityVO) itemVO);
						
						// Executa regras dinâmicas
						if ((Boolean) MGECoreParameter.getParameter("br.com.meldaria.validar.regra.negocio.faturamento")) {
							RegraDinamicaHelper regrasDinamicas = new RegraDinamicaHelper("TGFITE",
									RegraDinamicaHelper.PORTAIS,
									RegraDinamicaHelper.SALVAR_ITEM);
							regrasDinamicas.setPk1(itemVO.asBigDecimal("NUNOTA"));
							regrasDinamicas.setPk2(itemVO.asBigDecimal("SEQUENCIA"));
							regrasDinamicas.executarRegrasDaTop(cabVO.asBigDecimal("CODTIPOPER"), itemVO.asBigDecimalOrZero("VLRTOT"));
						}

						// Reloaded so the totals below use the values computed on save, such as
						// ICMS.
						itemVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota",
								new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });

						if (ehTransfICMS) {
							transfICMS += itemVO.asDouble("QTDNEG") * itemVO.asDouble("VLRICMS")
									/ itemVO.asDouble(campoQtd);
							totTransfICMS += itemVO.asDouble("VLRICMS");
						}
						// Components (USOPROD "D") never enter the note totals.
						if (!"D".equals(itemVO.asString("USOPROD"))) {
							total += itemVO.asDouble("VLRTOT") + itemVO.asDouble("VLRIPI") - itemVO.asDouble("VLRDESC")
									- itemVO.asDouble("VLRREPRED");

							if (topFaturaVO.asBoolean("SOMASUBST")) {
								total += itemVO.asDouble("VLRSUBST");
							}
							baseICMS += itemVO.asDouble("BASEICMS");
							vlrICMS += itemVO.asDouble("VLRICMS");
						}
						long codProd = decorator.getLong("CODPROD");
						long codLocal = decorator.getLong("CODLOCALORIG");
						String controle = ComercialUtils
								.trimControleEstoque(decorator.getString("CONTROLE"));

						boolean temProdutoPai = false;
						try {
							decorator.findColumn("PRODUTO_PAI");
							temProdutoPai = true;
						} catch (SQLException localSQLException2) {
						}
						String chaveProdutoPai;
						if (temProdutoPai) {
							chaveProdutoPai = decorator.getString("PRODUTO_PAI");
							if (StringUtils.isEmpty(chaveProdutoPai)) {
								chaveProdutoPai = "*";
							}
						} else {
							chaveProdutoPai = "*";
						}

						// Consumes the following source rows that fold into the item just created.
						// They must share the parent product ("*" matches any), the product, the
						// location (unless transbordo) and the control. For tipMov 1 or 2 the
						// control must also equal the new item's. Each row gets its TGFVAR link
						// through incluiVarSer. With one note per order, or when the cursor must
						// not advance, only one row is linked.
						while ((!queSomaIteEOF) && ((("*".equals(chaveProdutoPai)
								|| (StringUtils.getNullAsEmpty(chaveProdutoPai).equals(decorator.getString("PRODUTO_PAI")))))
								&& (codProd == decorator.getLong("CODPROD"))
								&& ((cfg.isFaturarTransbordo()) || (codLocal == decorator.getLong("CODLOCALORIG")))
								&& ((controle.equals(ComercialUtils
										.trimControleEstoque(decorator.getString("CONTROLE"))))
										|| (itemVO.asLong("CODPROD") != decorator.getLong("CODPROD")))
								&& (("1-2".indexOf(tipMov) < 0) || (("1-2".indexOf(tipMov) >= 0) && (ComercialUtils
										.trimControleEstoque(itemVO.asString("CONTROLE")).equals(ComercialUtils
												.trimControleEstoque(decorator.getString("CONTROLE"))))))))

						{
							if ((!houveExplosaoLote) && (isExplodindoLote)) {
								houveExplosaoLote = true;
							}
							boolean ultimoItemExplosaoLote = false;
							// qtdEnt is the share of the new item credited to this source row.
							// Grouped example: the item holds 8 and two rows have 5 and 6 open.
							// The first row takes 5, leaving 3. The second takes 6, but when
							// billing from stock, WMS or conference it is capped at the remaining
							// 3.
							if ((cfg.isUmaNotaPorPedido()) || (isExplodindoLote)) {
								if ((temQTDTGFCOI) || (this.producaoOtica)) {
									qtdEnt = BigDecimal.ZERO;
								} else {
									qtdEnt = itemVO.asBigDecimalOrZero("QTDNEG");
								}
							} else {
								if (this.producaoOtica) {
									qtdEnt = BigDecimal.ZERO;
								} else {
									qtdEnt = BigDecimalUtil.getValueOrZero(decorator.getBigDecimal(campoQtd))
											.subtract(BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDENTREGUE")))
											.subtract(BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDCONFERIDA")));

									if (houveExplosaoLote) {
										ultimoItemExplosaoLote = true;
										qtdEnt = itemVO.asBigDecimalOrZero("QTDNEG");
									}
									// When delivered already exceeds negotiated in absolute value,
									// the row takes whatever is left of the item, and the lot-cut
									// add-back is cancelled.
									if (Math.abs(decorator.getDouble("QTDENTREGUE")) > Math.abs(BigDecimalUtil.getValueOrZero(decorator.getBigDecimal(campoQtd)).doubleValue())) {
										qtdEnt = qtdNeg;
										ultimoItemExplosaoLote = false;
									}

									if (((cfg.isFaturaEmEstoque()) || (temQTDSEPWMS) || (temQTDESTCONF)) && (qtdEnt.doubleValue() > qtdNeg.doubleValue())) {
										qtdEnt = qtdNeg;

										ultimoItemExplosaoLote = false;
									}
								}
							}
							qtdNeg = qtdNeg.subtract(qtdEnt);

							// On the row that closes a lot explosion, the conferred quantity held
							// in qtdCorte is added back to the linked quantity.
							if (ultimoItemExplosaoLote) {
								qtdEnt = qtdEnt.add(qtdCorte);
							}

							incluiVarSer(cabVO, itemVO, decorator.getBigDecimal("NUNOTA"),
									decorator.getBigDecimal("SEQUENCIA"), qtdEnt,
									!"N".equals(decorator.getString("FATURAR")), false);
							boolean wmsrastmedser = (Boolean) MGECoreParameter.getParameter("mgewms.rastreabilidade.medicamentos.por.serie");

							if ((((!"T".equals(topOrigemVO.asString("TIPMOV"))) && ("E".equals(tipoControleEstoque))) || (("S"
									.equals(prodVO.asString("WMSPRODRASTSERMED"))) && ("L".equals(tipoControleEstoque)) && (wmsrastmedser)))) {

								if (NumeroSerieGlobalHelper.usaSerieGlobal()) {
									DynamicVO newTopVO = cabVO.asDymamicVO("TipoOperacao");
									// Global serials apply only when the note type is not D or E
									// and the new TOP's stock update is E or B.
									if ((("D-E".indexOf(cabVO.asString("TIPMOV")) == -1) && (("E-B".indexOf(newTopVO.asString("ATUALEST")) > -1)))) {
										int qtdSerInc = incluirSerie(cabVO.asString("TIPMOV"), itemVO.asBigDecimal("NUNOTA"),
												itemVO.asBigDecimal("SEQUENCIA"), decorator.getBigDecimal("NUNOTA"),
												decorator.getBigDecimal("SEQUENCIA"), cabOrigemVO.asBigDecimal("CODEMP"));
										// When no serial was copied from the source, the item is
										// reloaded and its serials are adjusted.
										if (qtdSerInc == 0) {
											this.dwfEntityFacade.getDAOInstance("ItemNota")
											.populateDeattachedValueObject(itemVO, null, true, false, false);
											NumeroSerieGlobalHelper.ajustarSeries(itemVO, serieEspecifica);
										}
									}
								} else {
									incluirSerie(cabVO.asString("TIPMOV"), itemVO.asBigDecimal("NUNOTA"),
											itemVO.asBigDecimal("SEQUENCIA"), decorator.getBigDecimal("NUNOTA"),
											decorator.getBigDecimal("SEQUENCIA"), cabOrigemVO.asBigDecimal("CODEMP"));
								}

							}

							// avanca is false when the same source row must produce another item,
							// e.g. the next lot. The cursor then stays put, and the cut sentinel
							// and explosion flag are kept.
							if (avanca) {
								queSomaIteEOF = (!decorator.next());
								saldoQtdCorte = saldoCorteInicial;
								houveExplosaoLote = false;
							}

							if ((cfg.isUmaNotaPorPedido()) && (LoteAutomaticoHelper.empUsaLoteAutomatico(cabVO)) && (this.ultimaDtValidade != null)) {
								atualizaDtValidade(itemVO);
							}

							if ((cfg.isUmaNotaPorPedido()) || (!avanca))
								break;
						}

						boolean atualizouItem = false;
						if ("X".equals(this.statusNota)) {
							Collection<?> itensPendentes = this.dwfEntityFacade.findByDynamicFinder(
									new FinderWrapper("ItemNota",
											"this.NUNOTA = ? and this.SEQUENCIA = ? and this.STATUSNOTA = ?",
											new Object[] { cabVO.asBigDecimal("NUNOTA"), this.seq, "P" }));
							if (!itensPendentes.isEmpty()) {
								PersistentLocalEntity itemUpdEntity = (PersistentLocalEntity) itensPendentes.iterator().next();
								DynamicVO itemUpdVO = (DynamicVO) itemUpdEntity.getValueObject();
								itemUpdVO.setProperty("STATUSNOTA", cabVO.asString("STATUSNOTA"));

								if (ComercialUtils.usaAutalestMP(itemVO.asString("USOPROD"),
										itemVO.asString("RESERVA"))) {
									// ATUALESTMP 2 is stored as 1. Other values are copied as they
									// are.
									itemUpdVO.setProperty("ATUALESTOQUE",
											topFaturaVO.asBigDecimalOrZero("ATUALESTMP")
											.compareTo(BigDecimal.valueOf(2L)) == 0 ? BigDecimal.ONE : topFaturaVO.asBigDecimalOrZero("ATUALESTMP"));
								} else if ("B".equals(topFaturaVO.asString("ATUALEST"))) {
									itemUpdVO.setProperty("ATUALESTOQUE", BigDecimal.valueOf(-1L));
								} else if (("R".equals(topFaturaVO.asString("ATUALEST")))
										|| ("E".equals(topFaturaVO.asString("ATUALEST")))) {
									itemUpdVO.setProperty("ATUALESTOQUE", BigDecimal.ONE);
								} else {
									itemUpdVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
								}

								// "^ true" negates each test. The condition reads: ATUALESTTERC is
								// not "N", the item is not USOPROD "S", and the TOP is not a
								// complement.
								if (("N".equals(topFaturaVO.asString("ATUALESTTERC")) ^ true)
										& ("S".equals(itemVO.asString("USOPROD")) ^ true)
										&& ("S".equals(topFaturaVO.asString("COMPLEMENTO")) ^ true)) {
									if (("P".equals(topFaturaVO.asString("ATUALESTTERC"))
											|| ("T".equals(topFaturaVO.asString("ATUALESTTERC"))))) {
										itemUpdVO.setProperty("TERCEIROS", "S");
										itemUpdVO.setProperty("ATUALESTTERC", topFaturaVO.asString("ATUALESTTERC"));
									} else {
										ComercialUtils.preparaAtualizaoEstoqueTerceirosItemNota(itemUpdVO,
												cabVO.asBigDecimal("CODPARC"),
												topFaturaVO.asString("ATUALESTTERC"), this.dwfEntityFacade);
									}
								}
								recalcularValoresEmMoeda(itemUpdVO);
								itemUpdEntity.setValueObject((EntityVO) itemUpdVO);
								atualizouItem = true;
							}
						}

						if (!atualizouItem) {
							itemVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota",
									new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });
						}
					} else {
						descontarContado(nomeContagem, decorator.getString("USOPROD"));

						// A skipped row releases its counting slot. When billing from stock
						// without leaving items pending, the source item is marked as no longer
						// pending.
						if ((!cfg.isDeixarItemPendente()) && (cfg.isFaturaEmEstoque())) {
							PersistentLocalEntity itemEntity = this.dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
									new Object[] { decorator.getBigDecimal("NUNOTA"),
											decorator.getBigDecimal("SEQUENCIA") });

							DynamicVO itemUpdVO = (DynamicVO) itemEntity.getValueObject();
							itemUpdVO.setProperty("PENDENTE", "N");
							recalcularValoresEmMoeda(itemUpdVO);
							itemEntity.setValueObject((EntityVO) itemUpdVO);
							itemUpdVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota",
									new Object[] { itemUpdVO.asBigDecimal("NUNOTA"),
											itemUpdVO.asBigDecimal("SEQUENCIA") });
						}

						queSomaIteEOF = (!decorator.next());
						saldoQtdCorte = saldoCorteInicial;
					}
					// Collected once per pass and passed to calcularDescPeDaNota at the end.
					reducaoDevidoIpiStEmbutido = reducaoDevidoIpiStEmbutido.add(parcelaReducaoDevidoIpiStEmbutido);
					if (("V".equals(cabVO.asString("TIPMOV"))) && (this.paramUsaDescontoEspecialParceiro)) {
						DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
						BigDecimal percDescEspecial = parceiroVO.asBigDecimalOrZero("PERCDESCESPECIAL");
						if (percDescEspecial.doubleValue() != 0.0D) {
							PersistentLocalEntity persistentItemNota = this.dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] {
									itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });
							itemVO = (DynamicVO) persistentItemNota.getValueObject();
							BigDecimal vlrUnit = itemVO.asBigDecimalOrZero("VLRUNIT");
							BigDecimal oldVlrTotLiq = CamposCalculadosItemNota.calculaValorTotalLiquido(itemVO.asBigDecimal("NUNOTA"), 
									itemVO.asBigDecimal("VLRTOT"), itemVO.asBigDecimal("VLRDESC"), itemVO.asBigDecimal("VLRREPRED"), 
									itemVO.asBigDecimal("VLRSUBST"), itemVO.asBigDecimal("VLRIPI"));

							int decimais = 2;
							if (prodVO.asInt("DECVLR") != 0)
								decimais = prodVO.asInt("DECVLR");
							// The percent is rounded to two decimals after dividing by 100.
							// Example: 3.5% gives 0.035, rounded HALF_UP to 0.04. A unit of 50.00
							// then loses 2.00 and becomes 48.00.
							percDescEspecial = BigDecimalUtil.getRounded(percDescEspecial.divide(BigDecimalUtil.CEM_VALUE, mathCtx), 2);
							BigDecimal vlrDescEspecial = BigDecimalUtil.getRounded(vlrUnit.multiply(percDescEspecial, mathCtx), decimais);
							itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrUnit.subtract(vlrDescEspecial), getDecVlrUnit(itemVO, prodVO)));
							itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), itemVO.asBigDecimalOrZero("VLRUNIT")));
						
							refazVlrDesc(itemVO, prodVO);
							BigDecimal newVlrTotLiq = CamposCalculadosItemNota.calculaValorTotalLiquido(itemVO.asBigDecimal("NUNOTA"), 
									itemVO.asBigDecimal("VLRTOT"), itemVO.asBigDecimal("VLRDESC"), itemVO.asBigDecimal("VLRREPRED"), 
									itemVO.asBigDecimal("VLRSUBST"), itemVO.asBigDecimal("VLRIPI"));
							recalcularValoresEmMoeda(itemVO);
							persistentItemNota.setValueObject((EntityVO) itemVO);
							if (vlrOutrosDescontosParceiro == null) {
								vlrOutrosDescontosParceiro = BigDecimal.ZERO;
							}
							// The drop in net item value is accumulated as the partner's other
							// discounts.
							vlrOutrosDescontosParceiro = vlrOutrosDescontosParceiro.add(oldVlrTotLiq.subtract(newVlrTotLiq));
						}
					}

					distribuiValorSTAoFaturar(topOrigemVO, cabVO, prodVO, itemVO);
				}
			}
			// Conference lots are valid only for this run.
			this.lotesConferencia = null;
			NativeSql sql = new NativeSql(this.jdbcWrapper);
			sql.loadSql(CentralFaturamento.class, "queInsVARKit.sql");
			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			ResultSet varRset = sql.executeQuery();
			while (varRset.next()) {
				DynamicVO varVO = (DynamicVO) this.dwfEntityFacade
						.getDefaultValueObjectInstance("CompraVendavariosPedido");
				varVO.setProperty("NUNOTA", varRset.getBigDecimal("NUNOTA"));
				varVO.setProperty("SEQUENCIA", varRset.getBigDecimal("SEQUENCIA"));

				varVO.setProperty("NUNOTAORIG", varRset.getBigDecimal("NUNOTAORIG"));
				varVO.setProperty("SEQUENCIAORIG", varRset.getBigDecimal("SEQUENCIAORIG"));
				varVO.setProperty("QTDATENDIDA", varRset.getBigDecimal("QTDATENDIDA"));
				varVO.setProperty("CUSATEND", varRset.getBigDecimal("CUSATEND"));
				varVO.setProperty("ORDEMPROD", varRset.getBigDecimal("ORDEMPROD"));

				this.dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) varVO);
			}
			if ((this.paramEditMPSomaApenasKit) && (!this.paramConfKitInd)) {
				somarPrecoMP(cabVO.asBigDecimal("NUNOTA"));
			}
			if (!this.paramPreservaQtdVol) {
				BigDecimal qtdVol = ComercialUtils.getQtdVol(cabVO.asBigDecimal("NUNOTA"), this.dwfEntityFacade, this.jdbcWrapper);

				// Math.round rounds half up to a whole number of volumes, e.g. 2.5 gives 3.
				cabVO.setProperty("QTDVOL", BigDecimal.valueOf(Math.round(qtdVol.doubleValue())));
			}

			if (this.paramSomaPesoMetroCubico) {
				NativeSql sqlVol = new NativeSql(this.jdbcWrapper);
				sqlVol.appendSql(" SELECT ");
				sqlVol.appendSql(" SUM(C.M3) AS SOMAM3, ");
				sqlVol.appendSql(" SUM(C.PESOBRUTO) AS SOMAPESOBRUTO, ");
				sqlVol.appendSql(" SUM(C.PESO) AS SOMAPESO, ");
				sqlVol.appendSql(" MAX(PESOBRUTOMANUAL) AS PESOBRUTOMANUAL,");
				sqlVol.appendSql(" MAX(PESOLIQUIMANUAL) AS PESOLIQUIMANUAL ");
				sqlVol.appendSql(" FROM TGFCAB C ");
				sqlVol.appendSql(" WHERE ");
				// Sums measures from every source header linked to the new note through TGFVAR.
				// The manual-weight flags take the maximum.
				sqlVol.appendSql(
						" EXISTS(SELECT 1 FROM TGFVAR V WHERE V.NUNOTA = :NUNOTA AND V.NUNOTAORIG = C.NUNOTA) ");
				sqlVol.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
				ResultSet rs = sqlVol.executeQuery();
				if (rs.next()) {
					cabVO.setProperty("M3", rs.getBigDecimal("SOMAM3"));
					cabVO.setProperty("PESOBRUTO", rs.getBigDecimal("SOMAPESOBRUTO"));
					cabVO.setProperty("PESO", rs.getBigDecimal("SOMAPESO"));
					
					cabVO.setProperty("PESOLIQUIMANUAL", rs.getString("PESOLIQUIMANUAL"));
					cabVO.setProperty("PESOBRUTOMANUAL", rs.getString("PESOBRUTOMANUAL"));
				}
			}

			// Note-level discount and totals from the sums accumulated over the created items.
			calcularDescPeDaNota(cabVO, total, baseICMS, vlrICMS, transfICMS, reducaoDevidoIpiStEmbutido);
		} finally {
			// Always restores the stock-only flag and the validation type, even on failure.
			JapeSession.getCurrentSession().addTxProperty("SOESTOQUE", "N");
			ComercialUtils.setTipoValidacaoEstoque(BigDecimal.ZERO, BigDecimal.ZERO);
		}
	}

	private boolean validarAgrupamentoComponentesKit(BigDecimal nuNota) throws Exception {
		
		// With the parameter off, any grouping is accepted.
		if (!paramBloqAgrupamentoKitDistintoFaturamento)
			return true;
		
		NativeSql sql = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT CODPROD_COMP, COUNT(CODPROD_KIT) AS NRO_KITS ");
			sql.appendSql(" FROM ( ");
			sql.appendSql("   SELECT DISTINCT ITECOMP.CODPROD as CODPROD_COMP, ITEKIT.CODPROD as CODPROD_KIT ");
			sql.appendSql("   FROM TGFITE ITECOMP ");
			sql.appendSql("   INNER JOIN TGFVAR VAR ON VAR.NUNOTA = ITECOMP.NUNOTA AND VAR.NUNOTAORIG = ITECOMP.NUNOTA AND VAR.SEQUENCIA = ITECOMP.SEQUENCIA ");
			sql.appendSql("   INNER JOIN TGFITE ITEKIT ON ITEKIT.NUNOTA = VAR.NUNOTA AND ITEKIT.SEQUENCIA = VAR.SEQUENCIAORIG ");
			sql.appendSql("   WHERE ");
			sql.appendSql("   ITECOMP.NUNOTA = :NUNOTA ");
			sql.appendSql(" ) X ");
			sql.appendSql(" GROUP BY CODPROD_COMP ");
			sql.appendSql(" HAVING COUNT(CODPROD_KIT) > 1 ");
			sql.setNamedParameter("NUNOTA", nuNota);

			rs = sql.executeQuery();
			// HAVING already keeps only components linked to more than one kit, so any row makes
			// the check fail.
			if (rs.next()) {
				if (rs.getInt("NRO_KITS") > 1)
					return false;
			}
		}

		finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
		return true;
	}

	private void desembutirIpi(BigDecimal qtdNeg, DynamicVO cabVO, DynamicVO itemVO, DynamicVO prodVO) throws Exception {
		ImpostosHelpper impostosHelpper = new ImpostosHelpper();
		impostosHelpper.setAtualizaImpostos(false);
		impostosHelpper.setCalcularTudo(false);
		// A separate item receives the tax calculation, so the real item changes only through the
		// properties copied back below.
		ItemNotaVO itemFakeVO = (ItemNotaVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota")).wrapInterface(ItemNotaVO.class);
		itemFakeVO.setNUNOTA(itemVO.asBigDecimal("NUNOTA"));
		itemFakeVO.setCODEMP(cabVO.asBigDecimal("CODEMP"));
		itemFakeVO.setCODPROD(itemVO.asBigDecimal("CODPROD"));
		itemFakeVO.setVLRUNIT(itemVO.asBigDecimal("VLRUNIT"));
		itemFakeVO.setQTDNEG(itemVO.asBigDecimal("QTDNEG"));
		itemFakeVO.setALIQIPI(itemVO.asBigDecimal("ALIQIPI"));
		itemFakeVO.setVLRDESC(BigDecimalUtil.getValueOrZero(itemVO.asBigDecimal("VLRDESC")));
		itemFakeVO.setVLRTOT(BigDecimalUtil.getRounded(itemFakeVO.getVLRUNIT().multiply(itemFakeVO.getQTDNEG()), 2));
		itemFakeVO.setProperty("Produto", itemVO.asDymamicVO("Produto"));
		
		// Calcula o IPI do item auxiliar com a flag de desembutimento ativa
		JapeSession.putProperty("item.desembutir.ipi", true);
		// The desembutir flag is on only around this call, so later tax calculations in the same
		// session run with it false.
		impostosHelpper.calcularImpostosItem(itemFakeVO, BigDecimal.ZERO);
		JapeSession.putProperty("item.desembutir.ipi", false);

		if (itemFakeVO.asDouble("VLRIPI") > 0) {
			// QTDNEG must be non-zero here, because BigDecimal.divide throws ArithmeticException
			// on zero.
			BigDecimal vlrIpiUnit = itemFakeVO.asBigDecimal("VLRIPI").divide(itemFakeVO.asBigDecimal("QTDNEG"), mathCtx);
			BigDecimal vlrDescUnit = itemFakeVO.asBigDecimal("VLRDESC").divide(itemFakeVO.asBigDecimal("QTDNEG"), mathCtx);

			// Em alguns casos o desconto pode nao entrar na base de calculo
			if (impostosHelpper.ehIpiSemDescontoNaBase()) 
				vlrDescUnit = BigDecimal.ZERO;
			
			BigDecimal vlrUnitSemDesc = itemFakeVO.getVLRUNIT().subtract(vlrDescUnit);

			// The unit value without IPI is vlrUnitSemDesc squared divided by vlrUnitComIpi,
			// worked in double. For example, 100 with 10 of IPI per unit gives 100 * 100 / 110 =
			// 90.909...; the base then uses 90.91 per unit and VLRIPI is that base times ALIQIPI /
			// 100.
			BigDecimal vlrUnitComIpi = vlrUnitSemDesc.add(vlrIpiUnit);
			// Read before VLRUNIT is overwritten below, because the VLRUNITMOE ratio needs the
			// value from before the split.
			BigDecimal vlrUnitOriginal = itemVO.asBigDecimalOrZero("VLRUNIT"); // Para o proporcional do VLRUNITMOE
			
			// Obtem o valor sem IPI proporcional
			BigDecimal vlrUnitProporcionalAoIpi = 
				BigDecimalUtil.getValueOrZero(BigDecimalUtil.getBigDecimal((vlrUnitSemDesc.doubleValue() * vlrUnitSemDesc.doubleValue()) / vlrUnitComIpi.doubleValue()));
			BigDecimal vlrBaseIPIprop = BigDecimalUtil.getRounded(BigDecimalUtil.getRounded(vlrUnitProporcionalAoIpi, 2).multiply(itemFakeVO.asBigDecimalOrZero("QTDNEG"), mathCtx), 2);

			itemVO.setProperty("BASEIPI", vlrBaseIPIprop);
			itemVO.setProperty("VLRIPI", BigDecimalUtil.getRounded(vlrBaseIPIprop.multiply(itemFakeVO.asBigDecimalOrZero("ALIQIPI").divide(BigDecimalUtil.CEM_VALUE, mathCtx), mathCtx), 2));
			
			if (paramGeraPercALIQIPI)
				itemVO.setProperty("ALIQIPI", itemFakeVO.getALIQIPI());

			// A positive parameter sets the decimals for the unit value; otherwise the item's own
			// unit decimals apply.
			if (paramDecParaDesimbutImp > 0)
				vlrUnitProporcionalAoIpi = BigDecimalUtil.getRounded(vlrUnitProporcionalAoIpi, paramDecParaDesimbutImp);
			else
				vlrUnitProporcionalAoIpi = BigDecimalUtil.getRounded(vlrUnitProporcionalAoIpi, getDecVlrUnit(itemVO, prodVO));

			// The unit discount is added back, so VLRUNIT stays gross of discount, as on the
			// source item.
			itemVO.setProperty("VLRUNIT", vlrUnitProporcionalAoIpi.add(vlrDescUnit));
			itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, qtdNeg, itemVO.asBigDecimalOrZero("VLRUNIT")));
			
			if (itemVO.asDouble("VLRUNITMOE") > 0) {
				// The ratio of the new VLRUNIT to the original one scales the currency values by
				// the same amount. An original VLRUNIT of zero makes this divide throw.
				BigDecimal indicePropVlrUnit = itemVO.asBigDecimal("VLRUNIT").divide(vlrUnitOriginal, mathCtx);
				itemVO.setProperty("VLRUNITMOE", BigDecimalUtil.getRounded(itemVO.asDouble("VLRUNITMOE") * indicePropVlrUnit.doubleValue(), getDecVlrUnit(itemVO, prodVO)));
				itemVO.setProperty("VLRDESCMOE", BigDecimalUtil.getRounded(itemVO.asDouble("VLRDESCMOE") * indicePropVlrUnit.doubleValue(), getDecVlrUnit(itemVO, prodVO)));
				itemVO.setProperty("VLRTOTMOE", getVlrTotal(cabVO, qtdNeg, itemVO.asBigDecimalOrZero("VLRUNITMOE")));
			}
		}

	}

	private void distribuiValorSTAoFaturar(DynamicVO topOrigemVO, DynamicVO cabVO, DynamicVO prodVO, DynamicVO itemVO) throws Exception {

		// Só deve funcionar quando indicado na TOP de origem, se for pedido e a TOP de destino for nota de venda
		if ("S".equals(topOrigemVO.asString("DISTSTVLRUNITFAT")) && "P".equals(topOrigemVO.asString("TIPMOV")) && "V".equals(cabVO.asString("TIPMOV"))) {
			try {
				// Obtém o itemVO do pedido original
				PersistentLocalEntity persistentItemNota = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });
				// The parameter is replaced by the persisted item, so changes are saved through
				// the entity at the end.
				itemVO = (DynamicVO) persistentItemNota.getValueObject();
				// The unit ST value is moved into VLRUNIT and the ST fields are zeroed. For
				// example, VLRUNIT 10 with VLRSUBST 6 on QTDNEG 3 gives 2 per unit and a VLRUNIT
				// of 12.
				if (itemVO.asBigDecimalOrZero("VLRSUBST").compareTo(BigDecimal.ZERO) > 0) { //Distribui se tiver ST
					int decimaisParaValor = prodVO.asInt("DECVLR");
					BigDecimal baseSTUnitPedOrig = itemVO.asBigDecimalOrZero("BASESUBSTIT").divide(itemVO.asBigDecimalOrZero("QTDNEG"), BigDecimalUtil.MATH_CTX);
					BigDecimal vlrSTUnitPedOrig = itemVO.asBigDecimalOrZero("VLRSUBST").divide(itemVO.asBigDecimalOrZero("QTDNEG"), BigDecimalUtil.MATH_CTX);
					BigDecimal vlrUnitRecalculado = itemVO.asBigDecimalOrZero("VLRUNIT").add(vlrSTUnitPedOrig);
					itemVO.setProperty("BASESUBSTITUNITORIG", BigDecimalUtil.getRounded(baseSTUnitPedOrig, decimaisParaValor));
					itemVO.setProperty("VLRSUBSTUNITORIG", BigDecimalUtil.getRounded(vlrSTUnitPedOrig, decimaisParaValor));
					itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrUnitRecalculado, decimaisParaValor));
					itemVO.setProperty("BASESUBSTIT", BigDecimal.ZERO);
					itemVO.setProperty("VLRSUBST", BigDecimal.ZERO);
					itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), itemVO.asBigDecimalOrZero("VLRUNIT")));
					
					persistentItemNota.setValueObject((EntityVO) itemVO);
				}
			}
			catch (FinderException e) {
				// Nao encontrou o item original
			}
		}

	}

	private void recalcularValoresEmMoeda(DynamicVO itemVO) throws Exception {
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { itemVO.asBigDecimalOrZero("NUNOTA") });
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		if (topVO == null) {
			return;
		}

		CACHelper helper = new CACHelper();
		helper.validarTabelaDePrecoEmMoeda(dwfEntityFacade, itemVO.asBigDecimalOrZero("NUNOTA"), topVO, itemVO.asBigDecimalOrZero("CODPROD"), itemVO.asBigDecimalOrZero("NUTAB"));

		CACHelper.DecimaisGerais decimaisGerais = null;

		// Nothing is recalculated when the exchange value is zero.
		if (cfg.getVlrMoeda().compareTo(BigDecimal.ZERO) != 0) {
			decimaisGerais = CACHelper.DecimaisGerais.build(cabVO, itemVO);

			if (itemVO.asDouble("VLRTOTMOE") > 0 && itemVO.asDouble("VLRDESCMOE") > 0) {
				// The discount percentage is kept at full precision before recalculating. For
				// example, 5 of discount on 40 gives 12.5.
				BigDecimal percDescMaxPrecisaoMoe = itemVO.asBigDecimal("VLRDESCMOE").divide(itemVO.asBigDecimal("VLRTOTMOE"), mathCtx);
				percDescMaxPrecisaoMoe = percDescMaxPrecisaoMoe.multiply(BigDecimalUtil.valueOf(100L), mathCtx);
				itemVO.setAceptTransientProperties(true);
				itemVO.setProperty("__PERCDESCMOE_MAX_PRECISAO", percDescMaxPrecisaoMoe);
			}

			if (itemVO.asDouble("VLRTOT") > 0 && itemVO.asDouble("VLRDESC") != 0) {
				BigDecimal percDescMaxPrecisao = itemVO.asBigDecimal("VLRDESC").divide(itemVO.asBigDecimal("VLRTOT"), mathCtx);
				percDescMaxPrecisao = percDescMaxPrecisao.multiply(BigDecimalUtil.valueOf(100L), mathCtx);
				itemVO.setAceptTransientProperties(true);
				itemVO.setProperty("__PERCDESC_MAX_PRECISAO", percDescMaxPrecisao);
			}

			///recalcula com o máximo de decimais primeiro para preservar o percentual p/ os próximos cálculo
			CACHelper.DecimaisGerais decimaisAux = new CACHelper.DecimaisGerais();
			// Intermediate values use 9 decimals, so the percentage survives; totals and PERCDESC
			// then use the note's decimals.
			decimaisAux.decimaisQtdNegociada = 9;
			decimaisAux.decimaisVlrDesconto = 9;
			decimaisAux.decimaisVlrUnitario = 9;

			// VLRUNIT is rebuilt from the currency value only when the unit value in currency is
			// zero or the TOP does not operate in currency.
			if (itemVO.asBigDecimalOrZero("VLRUNITMOE").compareTo(BigDecimal.ZERO) == 0 || !"S".equals(topVO.asString("OPERCOMMOEDA"))) {
				CACHelper.recalcularValoresMoeda(cabVO, itemVO, "VLRUNIT", cfg.getVlrMoeda(), decimaisAux);
			}

			CACHelper.recalcularValoresMoeda(cabVO, itemVO, "VLRUNITMOE", cfg.getVlrMoeda(), decimaisAux);
			CACHelper.recalcularValoresMoeda(cabVO, itemVO, "VLRDESCMOE", cfg.getVlrMoeda(), decimaisAux);
			CACHelper.recalcularValoresMoeda(cabVO, itemVO, "VLRTOTMOE", cfg.getVlrMoeda(), decimaisGerais);
			CACHelper.recalcularValoresMoeda(cabVO, itemVO, "PERCDESC", cfg.getVlrMoeda(), decimaisGerais);

			if (cfg.getVlrMoeda().doubleValue() > 0) {
				JapeSession.putProperty("mge.recalc.imposto.para.vlr.moeda.alterado", true);
			}
		}
	}

	private String getKeySequenciaFaturada(ResultSet queSomaIte) throws SQLException {
		// The key has the form "NUNOTA:SEQUENCIA", for example "150:2".
		return new StringBuffer().append(queSomaIte.getBigDecimal("NUNOTA")).append(":").append(queSomaIte.getBigDecimal("SEQUENCIA")).toString();
	}

	private void zerarIPI(DynamicVO itemVO) {
		itemVO.setProperty("ALIQIPI", BigDecimal.ZERO);
		itemVO.setProperty("BASEIPI", BigDecimal.ZERO);
		itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
	}

	private void zeraICMS(DynamicVO itemVO) {
		itemVO.setProperty("ALIQICMS", BigDecimal.ZERO);
		itemVO.setProperty("ALIQICMSRED", BigDecimal.ZERO);
		itemVO.setProperty("BASEICMS", BigDecimal.ZERO);
		itemVO.setProperty("VLRICMS", BigDecimal.ZERO);
		itemVO.setProperty("BASESUBSTIT", BigDecimal.ZERO);
		itemVO.setProperty("VLRSUBST", BigDecimal.ZERO);
		// The modality fields are cleared to null rather than set to zero.
		itemVO.setProperty("BASICMMOD", null);
		itemVO.setProperty("BASICMSTMOD", null);
	}

	private boolean tratarPrecoCusto(DynamicVO topOrigemVO) throws Exception {

		// Cost price handling applies only when the dialect is 0. It returns true only when the
		// origin TOP is "P" and the invoicing TOP is neither "N" nor "P".
		if (dwfEntityFacade.getJdbcWrapper().getDialect() != 0) {
			return false;
		}

		if ("N".equals(topFaturaVO.asString("USARPRECOCUSTO"))) {
			return false;
		}

		if (!"P".equals(topOrigemVO.asString("USARPRECOCUSTO"))) {
			return false;
		}

		// A null value on the invoicing TOP counts as empty, so it differs from "P".
		if (StringUtils.getNullAsEmpty(topFaturaVO.asString("USARPRECOCUSTO")).equals(topOrigemVO.asString("USARPRECOCUSTO"))) {
			return false;
		}

		return true;
	}

	private boolean tratarLocalCuringa(DynamicVO prodVO, DynamicVO itemVO, DynamicVO cabVO, ResultSet queSomaIte, boolean avanca) throws Exception {
		
		if (ehTopBaixa(itemVO)) {

			if (paramUtilizaLocal && itemVO.asBigDecimal("CODLOCALORIG").compareTo(BigDecimal.ZERO) != 0 && (paramCodLocalCuringa != null) && (paramCodLocalCuringa.compareTo(itemVO.asBigDecimal("CODLOCALORIG")) == 0)) {

				String tipoMovDest = cabVO.asString("TIPMOV");
				if ("V".equals(tipoMovDest)) {
					
					DynamicVO newTopVO = cabVO.asDymamicVO("TipoOperacao");
					boolean isSerieGlobal = NumeroSerieGlobalHelper.usaSerieGlobal() && NumeroSerieGlobalHelper.produtoUsaSerieGlobal(prodVO) && NumeroSerieGlobalHelper.ehNotaVenda(tipoMovDest, newTopVO);
					BigDecimal codLocal = null;
					BigDecimal newQtdNeg = null;
					BigDecimal qtdNegTotal = itemVO.asBigDecimal("QTDNEG");
					if(isSerieGlobal) {
						Map<BigDecimal, Map<String, String>> locais = NumeroSerieGlobalHelper.getSeriesPorLocal(jdbcWrapper, itemVO, qtdNegTotal.intValue());
						if(locais.isEmpty()) 
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04671",new Exception(String.format("Não foram encontradas séries disponíveis para o produto %s", itemVO.asBigDecimal("CODPROD"))));
						Map.Entry<BigDecimal, Map<String, String>> entryLocais = locais.entrySet().iterator().next();
						codLocal = entryLocais.getKey();
						newQtdNeg = BigDecimal.valueOf(entryLocais.getValue().size()); 
						if (codLocal.intValue() == paramCodLocalCuringa.intValue()) throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04672", new Exception(String.format("As séries encontradas estão cadastradas com o local %s que está configurado como curinga.\nNão é possível utilizar este local como curinga, pois o local curinga não pode ser utilizado para armazenar produtos controlados por série.", paramCodLocalCuringa)));
					}
					else {
						// Products whose group does not validate stock keep their local and
						// advance unchanged.
						if ("N".equals(prodVO.asString("GrupoProduto.VALEST"))) return true;
						// Loaded once per row and reused until the quantity is fully placed; it is
						// reset to null when advancing.
						if(mapLocaisComEstoque==null) mapLocaisComEstoque = getLocaisComEstoque(itemVO, qtdNegTotal, cabVO.asBigDecimal("CODEMP"), prodVO.asBigDecimal("CODGRUPOPROD"));
						if(mapLocaisComEstoque.isEmpty()) throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04669",new Exception(String.format("Não foi encontrado local com estoque disponível para o produto %s.", itemVO.asBigDecimal("CODPROD"))));
						Map.Entry<BigDecimal, BigDecimal> entryLocais = mapLocaisComEstoque.entrySet().iterator().next();
						
						codLocal = entryLocais.getKey();
						//A Qtd disponivel pode ser maior que qtndNegotiada
						newQtdNeg = entryLocais.getValue();
						// The available stock may exceed what is still needed, so the quantity is
						// capped at the remainder.
						if(newQtdNeg.compareTo(qtdNegTotal) > 0) newQtdNeg = qtdNegTotal;
						// The used local is removed, so the next pass over the same row takes a
						// different one.
						mapLocaisComEstoque.remove(codLocal);
						if (codLocal.intValue() == paramCodLocalCuringa.intValue())	throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04670",new Exception(String.format("O local encontrado está configurado como curinga.\nNão é possível utilizar este local como curinga, pois o local curinga não pode ser utilizado para armazenar produtos.", paramCodLocalCuringa)));
					}
					
					itemVO.setProperty("CODLOCALORIG", codLocal);
					itemVO.setProperty("QTDNEG", newQtdNeg);
					itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, newQtdNeg, itemVO.asBigDecimalOrZero("VLRUNIT")));
					qtdNegTotal = qtdNegTotal.subtract(newQtdNeg);
					
					// The remaining quantity and value are written back to the row so the next
					// pass places them in another local.
					if(qtdNegTotal.doubleValue() != 0) { //Adiciona a diferenca de qtd para ser avaliada
						queSomaIte.updateBigDecimal("QTDNEG", qtdNegTotal);
						queSomaIte.updateBigDecimal("VLRTOT", BigDecimalUtil.getValueOrZero(queSomaIte.getBigDecimal("VLRTOT")).subtract(itemVO.asBigDecimalOrZero("VLRTOT")));
					}
				
					// Advances only when the whole quantity has been placed. Otherwise the same
					// result-set row is processed again with the remainder. For example, QTDNEG 10
					// with 6 in the first local gives this item 6 and leaves 4 on the row.
					avanca = qtdNegTotal.intValue() == 0;
					if (avanca) mapLocaisComEstoque = null;  
				}
			}
		}
		// When no rule applies, the caller's avanca value is returned as given.
		return avanca;
	}

	/**
	 * Recupera as informações atuais de estoque de um item para um ou mais locais.
	 */
	private Map<BigDecimal, BigDecimal> getLocaisComEstoque(DynamicVO itemVO, BigDecimal qtdNegTotal, BigDecimal codEmp,
			BigDecimal codGrupoProd) throws Exception {
		// Insertion order follows the query rows; the map is empty when no local has stock.
		Map<BigDecimal, BigDecimal> locais = new LinkedHashMap<BigDecimal, BigDecimal>();
		NativeSql sql = new NativeSql(jdbcWrapper);
		sql.loadSql(CentralFaturamento.class, "CentralFaturamento_queLocaisComEstoque.sql");
		sql.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
		sql.setNamedParameter("CONTROLE", itemVO.asString("CONTROLE"));
		sql.setNamedParameter("QTDNEG", qtdNegTotal);
		// Se o grupo de produtos do item valida estoque com 'E' ou 'L', filtra pela
		// empresa informada; caso contrário usa a empresa 0.
		DynamicVO grupoProdutoVO = ((DynamicVO) (dwfEntityFacade.findEntityByPrimaryKeyAsVO("GrupoProduto",
				new Object[] { codGrupoProd })));
		// The test is a substring match on "E-L", so it accepts each of E and L. Any other value
		// sends CODEMP 0 instead of the given company.
		if ("E-L".indexOf(grupoProdutoVO.asString("VALEST")) > -1) {
			sql.setNamedParameter("CODEMP", codEmp);
		} else {
			sql.setNamedParameter("CODEMP", BigDecimal.ZERO);
		}
		ResultSet rs = sql.executeQuery();
		if (rs.next()) {
			// Há um estoque totalmente disponível.
			BigDecimal codLocal = rs.getBigDecimal("CODLOCAL");
			// Only the first row is used; the whole quantity is assigned to that single local.
			locais.put(codLocal, qtdNegTotal);
		} else {
			// Não há estoque total. Vamos procurar a quantidade máxima de cada estoque.
			rs.close();
			// Same statement rerun with QTDNEG 0, so every local holding stock is listed with its
			// own ESTOQUE instead of one local covering the total.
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

	/**
	 * Adiciona uma ligação para qualquer tipo de produto apenas para marcar que o
	 * item já foi atendido.
	 */
	private void incluiVarSer(DynamicVO cabVO, DynamicVO itemVO, BigDecimal nuNotaOrig, BigDecimal sequenciaOrig,
			BigDecimal qtd, boolean pendente, boolean cancelou) throws Exception {
		if (!cancelou) {
			DynamicVO varVO = ((DynamicVO) (dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido")));

			varVO.setProperty("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
			varVO.setProperty("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
			varVO.setProperty("NUNOTAORIG", nuNotaOrig);
			varVO.setProperty("SEQUENCIAORIG", sequenciaOrig);
			if (!cfg.isFaturarDestinatario() && cfg.isAtualizarQtdAtendida()) {
				varVO.setProperty("QTDATENDIDA", qtd);
			} else {
				varVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);
			}
			varVO.setProperty("CUSATEND", null);
			varVO.setProperty("ORDEMPROD", null);
			varVO.setProperty("STATUSNOTA", cabVO.getProperty("STATUSNOTA"));
			dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) varVO);

			AdiarAtualizacaoEstoqueFaturametnoConcorrente adiarAtualEst = AdiarAtualizacaoEstoqueFaturametnoConcorrente
					.getInstance();

			// Deferral needs both the singleton and the database function returning "S". The
			// origin item is queued with qtd as the fourth argument, the new item with qtd as the
			// third. A refused entry is already queued and is only logged.
			if (adiarAtualEst != null && "S".equals(NativeSql
					.getString("${user.name}.GET_ADIARATUALIZACAOESTOQUE()", "DUAL", null))) {
				StringBuilder msg = null;
				boolean incluiu = adiarAtualEst.incluirAtualEstoque(nuNotaOrig, sequenciaOrig, null, qtd);
				if (!incluiu) {
					msg = new StringBuilder("[AdiarAtualizacaoEstoqueFaturametnoConcorrente] ");
					msg.append(
							"Nota " + nuNotaOrig + " sequência " + sequenciaOrig + " NÃO registrada para processamento. Já existe na fila.");
					System.out.println(msg.toString());
				}

				incluiu = adiarAtualEst.incluirAtualEstoque(itemVO.asBigDecimal("NUNOTA"),
						itemVO.asBigDecimal("SEQUENCIA"), qtd, null);

				if (!incluiu) {
					msg = new StringBuilder("[AdiarAtualizacaoEstoqueFaturametnoConcorrente] ");
					msg.append("Nota " + itemVO.asBigDecimal("NUNOTA") + " sequência "
							+ itemVO.asBigDecimal("SEQUENCIA")
							+ " NÃO registrada para processamento. Já existe na fila.");
					System.out.println(msg.toString());
				}
			}

			// Atualiza informações de transferência.
			if ("L".equals(cabVO.asString("STATUSNOTA")) && "L".equals(itemVO.asString("STATUSNOTA"))) {
				if (cfg.isFaturaEmEstoque()) {
					Collection<PersistentLocalEntity> transferenciasOrigEntity = ((Collection) dwfEntityFacade
							.findByDynamicFinder(
									new FinderWrapper("Transferencia", "NUNOTA = ? AND SEQUENCIAITE = ? AND TIPO = 'C'",
											new Object[] { cabVO.asBigDecimalOrZero("NUNOTA"),
													itemVO.asBigDecimalOrZero("SEQUENCIA") })));
					if (!transferenciasOrigEntity.isEmpty()) {
						for (PersistentLocalEntity transferenciaOrigEntity : transferenciasOrigEntity) {
							DynamicVO transfOrigVO = ((DynamicVO) (transferenciaOrigEntity.getValueObject()));
							// Treated as fully served when the item is not pending, delivered
							// quantity reaches QTDNEG, or it updates stock (1) without a
							// reservation.
							if ("N".equals(itemVO.asString("PENDENTE"))
									|| itemVO.asBigDecimalOrZero("QTDENTREGUE").compareTo(
											itemVO.asBigDecimalOrZero("QTDNEG")) >= 0
									|| (BigDecimal.ONE.compareTo(itemVO.asBigDecimalOrZero("ATUALESTOQUE")) == 0
											&& "N".equals(itemVO.asString("RESERVA")))) {
								// This key is spelled differently from the one set in the other
								// branch, so they are separate session properties.
								JapeSession.putProperty("fatura_estoque_atualiza_meta", true);
								// Item cancelado ou foi atendido em sua totalidade. Marca o item da
								// TGFTCS como 'Atendido'.
								transfOrigVO.setProperty("VALOR", BigDecimal.ZERO);
								transfOrigVO.setProperty("STATUS", "A");
								transferenciaOrigEntity.setValueObject((EntityVO) transfOrigVO);
							} else {
								// With QTDNEG zero the transfer row is left unchanged.
								if (BigDecimal.ZERO.compareTo(itemVO.asBigDecimalOrZero("QTDNEG")) != 0) {
									JapeSession.putProperty("faturaEstoque_atualizaMeta", true);
									// A VALOR already at or below zero closes the row; a positive
									// VALOR is only zeroed.
									if (BigDecimal.ZERO
											.compareTo(transfOrigVO.asBigDecimalOrZero("VALOR")) >= 0) {
										transfOrigVO.setProperty("STATUS", "A");
										transferenciaOrigEntity.setValueObject((EntityVO) transfOrigVO);
									} else {
										// Item não foi atendido em sua totalidade. Zera o valor sem
										// alterar o status do item da TGFTCS.
										transfOrigVO.setProperty("VALOR", BigDecimal.ZERO);
										transferenciaOrigEntity.setValueObject((EntityVO) transfOrigVO);
									}
								}
							}
						}
					}
				}
			}
		}

		// Atualiza informações dos itens de origem.
		if (!cfg.isDeixarItemPendente() && (!pendente || cfg.isFaturaEmEstoque())) {
			// Any failure, including a missing origin item, is swallowed and leaves the origin
			// item as it was.
			try {
				PersistentLocalEntity itemOrigEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
						new Object[] { nuNotaOrig, sequenciaOrig });
				DynamicVO itemOrigVO = (DynamicVO) itemOrigEntity.getValueObject();
				if ("S".equals(itemOrigVO.asString("PENDENTE"))) {
					itemOrigVO.setProperty("PENDENTE", "N");
					itemOrigEntity.setValueObject((EntityVO) itemOrigVO);
				}
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Inclui as séries da nota/item de origem na nova nota/item.
	 */
	private int incluirSerie(String tipMov, BigDecimal nuNota, BigDecimal sequencia, BigDecimal nuNotaOrig,
			BigDecimal sequenciaOrig, BigDecimal codEmp) throws Exception {
		Collection<?> seriesOrigem = dwfEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("SerieProduto", "this.NUNOTA = ? AND this.SEQUENCIA = ?",
						new Object[] { nuNotaOrig, sequenciaOrig }));
		int qtdSeries = 0;
		for (Iterator<?> iterator = seriesOrigem.iterator(); iterator.hasNext();) {
			DynamicVO serVO = (DynamicVO) iterator.next();

			if (MGECoreParameter.getParameterAsBoolean("reservar.nro.serie.em.pedido.venda")
					&& "B".equals(topFaturaVO.asString("ATUALEST"))) {
				ControleSerieHelper.atualizarReservaPedidoFaturado(nuNotaOrig, sequenciaOrig, nuNota, sequencia,
						serVO.asString("SERIE"));
			}

			DynamicVO newSerVO = ((DynamicVO) (dwfEntityFacade.getDefaultValueObjectInstance("SerieProduto")));
			newSerVO.setProperty("NUNOTA", nuNota);
			newSerVO.setProperty("CODPROD", serVO.getProperty("CODPROD"));
			newSerVO.setProperty("SEQUENCIA", sequencia);
			newSerVO.setProperty("SERIE", serVO.getProperty("SERIE"));
			// Copied series never update stock by themselves.
			newSerVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);

			if (paramUtilSmartCard) {
				DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
						new Object[] { serVO.getProperty("CODPROD") });
				// SMARTCARD is copied only for smart-card products whose company stock control
				// type is "E".
				if ("S".equals(prodVO.asString("UTILSMARTCARD")) && "E"
						.equals(ComercialUtils.getTipoControleEstoque(codEmp, prodVO.asBigDecimal("CODPROD")))) {
					newSerVO.setProperty("SMARTCARD", serVO.getProperty("SMARTCARD"));
				}
			}

			dwfEntityFacade.createEntity("SerieProduto", (EntityVO) newSerVO);
			if ("T".equals(tipMov)) {
				// Em transferência, a série é gravada também na sequência negativa.
				newSerVO.setProperty("SEQUENCIA", sequencia.multiply(BigDecimal.valueOf(-1L)));
				dwfEntityFacade.createEntity("SerieProduto", (EntityVO) newSerVO);
			}
			// The return value counts origin series copied, not rows created.
			++qtdSeries;
		}
		return qtdSeries;
	}

    /**
     * Fills a new invoice item from its source row, applying the product, tax,
     * stock and lot rules of the billing operation.
     */
    private void inicializaItemNota(ResultSet queSomaIte, DynamicVO itemVO, DynamicVO cabVO) throws Exception {
        // The counter is bumped before use, so a run starting at 0 numbers its items 1, 2, 3 in
        // SEQUENCIA.
        seq = seq.add(BigDecimal.ONE);
        EntityDAO finDAO = dwfEntityFacade.getDAOInstance("ItemNota");
        Map<?, ?> fieldsDescriptors = finDAO.getSQLProvider().getPersistentFieldsByName();
        Iterator<?> iterator = fieldsDescriptors.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();
            String fieldName = (String) entry.getKey();
            Object value;
            // Mandatory billing values, keyed "Item." plus the field name, always win over the
            // column read from the source row.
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
        // Validation is skipped only when the parameter is on and the item is a "D" usage
        // component.
        if (!paramInibeValidacaoMP || !"D".equals(itemVO.asString("USOPROD"))) {
            validarProduto(cabVO.asBigDecimal("CODTIPOPER"), itemVO.asBigDecimal("CODPROD"), prodVO.asBigDecimal("CODGRUPOPROD"), itemVO.asBigDecimal("CODLOCALORIG"));
        }

        // Lot-controlled products cannot be billed through conference while grouping is forced.
        if (faturarPelaConferencia && paramAgruparSempre && "L".equals(prodVO.asString("TIPCONTEST"))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07879", new Exception("Encontramos um problema ao processar o seu pedido.\r\nO sistema identificou uma incompatibilidade com o parâmetro AGRUPFATSEMP durante a fase de faturamento. \r\nIsso ocorre especialmente quando os produtos necessitam de conferência e têm controle adicional de estoque por número do lote. \r\nEntre em contato com o administrador do sistema para verificação das configurações."));
        }

        tratarDescontoNegativoComoDestaqueDeNota(cabVO, itemVO);
        if ("D".equals(cabVO.asString("TIPMOV"))) {
            itemVO.setProperty("NUTAB", null);
        }

        // With ATUALTRANSG 0 the group is cleared. Otherwise an item value is kept and only a
        // missing one falls back to the product's.
        if (topFaturaVO.asInt("ATUALTRANSG") == 0) {
            itemVO.setProperty("GRUPOTRANSG", null);
        } else if (itemVO.getProperty("GRUPOTRANSG") == null) {
            itemVO.setProperty("GRUPOTRANSG", prodVO.getProperty("GRUPOTRANSG"));
        }

        itemVO.setProperty("NUNOTA", cabVO.getProperty("NUNOTA"));
        itemVO.setProperty("SEQUENCIA", seq);
        if (!"D".equals(topFaturaVO.asString("CALCICMS")) && !"B".equals(topFaturaVO.asString("CALCICMS"))) {
            int tipoImpKitDestino = ComercialUtils.getTipoImpressaoItensNota(topFaturaVO.asString("TIPOIMPKIT"), cfg.getSerie());
            boolean ehComponente = "D".equals(itemVO.asString("USOPROD"));
            boolean ignoraAtualizacaoImpostos = false;
            // Taxes keep their source CODTRIB for a component when the print type is 0, and for a
            // kit parent when it is 1. Otherwise CODTRIB is zeroed.
            if (tipoImpKitDestino == 0) {
                if (ehComponente) {
                    ignoraAtualizacaoImpostos = true;
                }
            } else if (tipoImpKitDestino == 1 && !ehComponente && ehKit(queSomaIte)) {
                ignoraAtualizacaoImpostos = true;
            }

            if (!ignoraAtualizacaoImpostos) {
                itemVO.setProperty("CODTRIB", BigDecimal.ZERO);
            }
        } else if (itemVO.asInt("CODTRIB") == 0 && !precisaCopiarImpostos()) {
            itemVO.setProperty("CODTRIB", null);
        }

        itemVO.setProperty("CODCFO", BigDecimal.ZERO);
        boolean manterOrigProdDev = MGECoreParameter.getParameterAsBoolean("mge.com.manter.origem.prod.nota.origem.na.devolucao");
        // Origin is kept only when the parameter is on and the billing type is a sale or purchase
        // return.
        if (!manterOrigProdDev || !Arrays.asList(new String[]{tipMov.get("DEVOLUCAO_VENDA"), tipMov.get("DEVOLUCAO_COMPRA")}).contains(topFaturaVO.asString("TIPMOV"))) {
            itemVO.setProperty("ORIGPROD", null);
        }

        // Outside intercompany billing, the item always takes the header's company.
        if (!cfg.isInterCompany() || (!"D".equals(cabVO.asString("TIPMOV")) || !"V".equals(topFaturaVO.asString("TIPMOV"))) && (!"V".equals(cabVO.asString("TIPMOV")) || !"P".equals(topFaturaVO.asString("TipMov"))) && cabOrigemVO.asInt("CODEMP") != cabVO.asInt("CODEMP")) {
            itemVO.setProperty("CODEMP", cabVO.getProperty("CODEMP"));
        }

        // A status of "X", or deferred third-party stock, leaves the item pending.
        if (!"X".equals(statusNota) && !adiarAtualizacaoEstoqueTerceiros()) {
            itemVO.setProperty("STATUSNOTA", cabVO.asString("STATUSNOTA"));
        } else {
            itemVO.setProperty("STATUSNOTA", "P");
        }

        if ("R".equals(topFaturaVO.asString("ATUALEST"))) {
            itemVO.setProperty("RESERVA", "S");
        } else {
            itemVO.setProperty("RESERVA", "N");
        }

        boolean isSomaPrecoKit = false;
        KitIndependenteHelper kitInd;
        if (paramConfKitInd) {
            kitInd = new KitIndependenteHelper(itemVO.asBigDecimal("Produto.CODCONFKIT"));
            isSomaPrecoKit = kitInd.isSomaPrecoCompAoKit();
        }

        if ((paramEditMPSomaApenasKit || isSomaPrecoKit) && "D".equals(cabVO.asString("TIPMOV")) && "D".equals(itemVO.asString("USOPROD"))) {
            itemVO.setProperty("USOPROD", "M");
        }

        // This runs after the kit rule, so on a transfer it overrides any USOPROD set above.
        if (transfVendaCompra) {
            itemVO.setProperty("USOPROD", ComercialUtils.getUsoProd(prodVO.asBigDecimal("CODPROD"), cabVO.asBigDecimal("CODEMP"), cabVO.asString("TIPMOV")));
        }

        // Under status "X" the item never moves stock.
        if ("X".equals(statusNota)) {
            itemVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
        } else if (ComercialUtils.usaAutalestMP(itemVO.asString("USOPROD"), itemVO.asString("RESERVA"))) {
            // An ATUALESTMP of 2 is stored as 1. Any other value, or 0 when absent, is copied as
            // is.
            itemVO.setProperty("ATUALESTOQUE", topFaturaVO.asBigDecimalOrZero("ATUALESTMP").compareTo(BigDecimal.valueOf(2L)) == 0 ? BigDecimal.ONE : topFaturaVO.asBigDecimalOrZero("ATUALESTMP"));
        } else {
            BigDecimal atualEst = null;
            // ATUALEST "B" gives -1, "R" or "E" gives 1, and anything else, including null, gives
            // 0.
            if ("B".equals(topFaturaVO.asString("ATUALEST"))) {
                atualEst = BigDecimal.valueOf(-1L);
            } else if (!"R".equals(topFaturaVO.asString("ATUALEST")) && !"E".equals(topFaturaVO.asString("ATUALEST"))) {
                atualEst = BigDecimal.ZERO;
            } else {
                atualEst = BigDecimal.ONE;
            }

            itemVO.setProperty("ATUALESTOQUE", atualEst);
        }

        // Deferred stock leaves the item pending with no movement. This must run before the
        // third-party block, because adiarAtualizacaoEstoque then reads the STATUSNOTA "P" and
        // RESERVA "N" set here.
        if ("S".equals(topFaturaVO.asString("ADIARATUALEST")) && !"L".equals(itemVO.asString("STATUSNOTA")) && itemVO.asInt("ATUALESTOQUE") != 0 && "N".equals(itemVO.asString("RESERVA"))) {
            itemVO.setProperty("STATUSNOTA", "P");
            itemVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
        }

        if (!"N".equals(topFaturaVO.asString("ATUALESTTERC")) && !"S".equals(itemVO.asString("USOPROD")) && !"S".equals(topFaturaVO.asString("COMPLEMENTO"))) {
            if (!"P".equals(topFaturaVO.asString("ATUALESTTERC")) && !"T".equals(topFaturaVO.asString("ATUALESTTERC"))) {
                if (adiarAtualizacaoEstoque(itemVO)) {
                    itemVO.setProperty("TERCEIROS", "N");
                    itemVO.setProperty("ATUALESTTERC", "N");
                } else {
                    ComercialUtils.preparaAtualizaoEstoqueTerceirosItemNota(itemVO, cabVO.asBigDecimal("CODPARC"), topFaturaVO.asString("ATUALESTTERC"), dwfEntityFacade);
                }
            } else if (adiarAtualizacaoEstoque(itemVO)) {
                itemVO.setProperty("TERCEIROS", "N");
                itemVO.setProperty("ATUALESTTERC", "N");
            } else {
                itemVO.setProperty("TERCEIROS", "S");
                itemVO.setProperty("ATUALESTTERC", topFaturaVO.asString("ATUALESTTERC"));
            }
        } else {
            itemVO.setProperty("TERCEIROS", "N");
            itemVO.setProperty("ATUALESTTERC", "N");
        }

        String tipoControleEstoque = ComercialUtils.getTipoControleEstoque(itemVO.asBigDecimal("CODEMP"), prodVO.asBigDecimal("CODPROD"));
        // Automatic lot numbering applies to lot-controlled products: usage "M" needs MPNUMAUTLOTE
        // within "S-A", and usage "E" needs it within "E-A".
        if ("L".equals(tipoControleEstoque) && ("M".equals(prodVO.asString("USOPROD")) && "S-A".indexOf(topFaturaVO.asString("MPNUMAUTLOTE")) > -1 || "E".equals(prodVO.asString("USOPROD")) && "E-A".indexOf(topFaturaVO.asString("MPNUMAUTLOTE")) > -1)) {
            // The number is drawn only when stock is not deferred. Otherwise a blank placeholder
            // is kept.
            if ("N".equals(topFaturaVO.asString("ADIARATUALEST"))) {
                itemVO.setProperty("CONTROLE", NumeracaoNotaHelper.buscarNroLoteMPAutom());
            } else {
                itemVO.setProperty("CONTROLE", " ");
            }
        }

        if (paramUtilizaStatusLote && prodVO.asBoolean("USASTATUSLOTE") && "L".equals(tipoControleEstoque)) {
            String tipMov = cabVO.asString("TIPMOV");
            if (!tipMov.equals("D")) {
                // Type "O" or "C", or an item that neither reserves nor enters stock with
                // ATUALESTOQUE 1 while ATUALEST is not "E", gets "Q". Otherwise STATUSBAIXAEST is
                // used only when it is not empty. TIPMOV "D" leaves STATUSLOTE as read.
                if ("O-C".indexOf(tipMov) <= -1 && (itemVO.asBoolean("RESERVA") || itemVO.asInt("ATUALESTOQUE") != 1) && !"E".equals(topFaturaVO.asString("ATUALEST"))) {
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
        itemVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
        itemVO.setProperty("QTDENTREGUE", BigDecimal.ZERO);
        itemVO.setProperty("QTDWMS", BigDecimal.ZERO);
        itemVO.setProperty("QTDFIXADA", BigDecimal.ZERO);
        itemVO.setProperty("VLRTROCA", BigDecimal.ZERO);
        itemVO.setProperty("SEQUENCIAFISCAL", null);
        DynamicVO empresaVO = cabVO.asDymamicVO("Empresa");
        DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
        // An entry with no CSOSN, from a partner outside Simples into a Simples company, gets 400.
        if (itemVO.asInt("CSOSN") == 0 && "E".equals(cabVO.asString("TIPMOV")) && NFeUtils.ehEmpresaOptantePeloSimples(empresaVO) && "N".equals(parceiroVO.asString("SIMPLES"))) {
            itemVO.setProperty("CSOSN", new BigDecimal(400));
        }
        // The reserved series is taken from the item and then cleared, so across several items the
        // last one processed sets serieEspecifica.
        this.serieEspecifica = itemVO.asString("NRSERIERESERVA");
        itemVO.setProperty("NRSERIERESERVA", null);
    }

    /**
     * Holds only when the operation defers stock and the item is pending and not a reservation.
     */
    private boolean adiarAtualizacaoEstoque(DynamicVO itemVO) {
        return "S".equals(topFaturaVO.asString("ADIARATUALEST")) && "P".equals(itemVO.asString("STATUSNOTA")) && "N".equals(itemVO.asString("RESERVA"));
    }

    /**
     * Depends only on the operation: deferral combined with third-party mode "P" or "T".
     */
    private boolean adiarAtualizacaoEstoqueTerceiros() {
        return "S".equals(topFaturaVO.asString("ADIARATUALEST")) && ("P".equals(topFaturaVO.asString("ATUALESTTERC")) || "T".equals(topFaturaVO.asString("ATUALESTTERC")));
    }

    /**
     * Fills every parameter field. With a cfCached instance, values are copied from it and not
     * read again. Without one, each value is read from MGECoreParameter or from a ParametroSistema
     * row. Boolean and BigDecimal results are unboxed or converted at once, so a parameter that
     * comes back null throws NullPointerException here. Throws when contact grouping and delivery
     * address grouping are both on.
     */
    private void inicializaParametros(CentralFaturamento cfCached) throws Exception {

        paramSTEmbut = cfCached != null 
            ? cfCached.paramSTEmbut 
            : (Boolean) MGECoreParameter.getParameter("com.usa.st.embutido.no.preco");

        paramTopRemConfLocal = cfCached != null 
            ? cfCached.paramTopRemConfLocal 
            : ((BigDecimal) MGECoreParameter.getParameter("com.top.remessa.conferencia.local")).intValue();

        paramTopFechaLote = cfCached != null 
            ? cfCached.paramTopFechaLote 
            : ((BigDecimal) MGECoreParameter.getParameter("com.top.finaliza.producao")).intValue();

        paramDescIndenizacao = cfCached != null 
            ? cfCached.paramDescIndenizacao 
            : (Boolean) MGECoreParameter.getParameter("com.calcular.desconto.indenizacao");

        paramGerarPdCortes = cfCached != null 
            ? cfCached.paramGerarPdCortes 
            : ((Boolean) MGECoreParameter.getParameter("com.gerar.pedido.corte")).booleanValue();

        paramTemExtensaoGarantia = cfCached != null 
            ? cfCached.paramTemExtensaoGarantia 
            : ((Boolean) MGECoreParameter.getParameter("com.tem.extensao.garantia")).booleanValue();

        paramOrdenaProdDescTotal = cfCached != null 
            ? cfCached.paramOrdenaProdDescTotal 
            : ((Boolean) MGECoreParameter.getParameter("com.ordena.prod.desconto.total")).booleanValue();

        paramAceitaProdRepetido = cfCached != null 
            ? cfCached.paramAceitaProdRepetido 
            : ((Boolean) MGECoreParameter.getParameter("com.aceita.produto.repetido")).booleanValue();

        paramAgruparFatCompra = cfCached != null 
            ? cfCached.paramAgruparFatCompra 
            : ((Boolean) MGECoreParameter.getParameter("com.agrupar.faturamento.compra")).booleanValue();

        paramAgruparSempre = cfCached != null 
            ? cfCached.paramAgruparSempre 
            : ((Boolean) MGECoreParameter.getParameter("com.agrupar.faturamento.sempre")).booleanValue();

        paramAgruparProdComum = cfCached != null 
            ? cfCached.paramAgruparProdComum 
            : ((Boolean) MGECoreParameter.getParameter("com.agrupar.produtos.comum.item")).booleanValue();

        paramTopFaturaTabaco = cfCached != null 
            ? cfCached.paramTopFaturaTabaco 
            : ((BigDecimal) MGECoreParameter.getParameter("com.top.produtos.tabaco")).intValue();

        paramTopBrinde = cfCached != null 
            ? cfCached.paramTopBrinde 
            : ((BigDecimal) MGECoreParameter.getParameter("com.top.brinde")).intValue();

        paramTopBrindeNF = cfCached != null 
            ? cfCached.paramTopBrindeNF 
            : ((BigDecimal) MGECoreParameter.getParameter("com.top.brinde.nf")).intValue();

        paramTopsConsignacaoVenda = cfCached != null 
            ? cfCached.paramTopsConsignacaoVenda 
            : (String) MGECoreParameter.getParameter("tops.consignacao.venda");

        paramTopsConsignacaoCompra = cfCached != null 
            ? cfCached.paramTopsConsignacaoCompra 
            : (String) MGECoreParameter.getParameter("tops.consignacao.compra");

        paramUsaLibLim = cfCached != null 
            ? cfCached.paramUsaLibLim 
            : ((Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite")).booleanValue();

        // Must come after paramUsaLibLim is set. When that flag is false, the && short-circuits,
        // so the second parameter is never read and the flag stays false.
        paramValidarCortadas = cfCached != null 
            ? cfCached.paramValidarCortadas 
            : paramUsaLibLim && ((Boolean) MGECoreParameter.getParameter("com.validar.notas.cortadas")).booleanValue();

        paramQtdeItensNotaCompra = cfCached != null 
            ? cfCached.paramQtdeItensNotaCompra 
            : ((BigDecimal) MGECoreParameter.getParameter("com.qtde.itens.nota.compra")).intValue();

        paramTopTransfICMS = cfCached != null 
            ? cfCached.paramTopTransfICMS 
            : ((BigDecimal) MGECoreParameter.getParameter("com.top.transf.receber.icms.compra")).intValue();

        paramEditMPSomaExt = cfCached != null 
            ? cfCached.paramEditMPSomaExt 
            : ((Boolean) MGECoreParameter.getParameter("com.soma.preco.mp.extras")).booleanValue();
        paramImpFiscalTrunca = cfCached != null 
            ? cfCached.paramImpFiscalTrunca 
            : ((Boolean) MGECoreParameter.getParameter("com.impfiscal.trunca.vlrtot")).booleanValue();

        paramVlrTotalEhPrioridade = cfCached != null 
            ? cfCached.paramVlrTotalEhPrioridade 
            : ((Boolean) MGECoreParameter.getParameter("com.considera.valor.total.prioridade.faturamento")).booleanValue();

        paramDtValRecalcPreco = cfCached != null 
            ? cfCached.paramDtValRecalcPreco 
            : ((Boolean) MGECoreParameter.getParameter("com.considera.validade.recalc.preco")).booleanValue();

        paramArredondaPercDesc = cfCached != null 
            ? cfCached.paramArredondaPercDesc 
            : ((Boolean) MGECoreParameter.getParameter("com.arredonda.vlr.desc.uni.item")).booleanValue();

        paramPreservaQtdVol = cfCached != null 
            ? cfCached.paramPreservaQtdVol 
            : ((Boolean) MGECoreParameter.getParameter("com.preserva.quantidade.volume.pedido")).booleanValue();
                
        paramSomaPesoMetroCubico = cfCached != null 
            ? cfCached.paramSomaPesoMetroCubico 
            : ((Boolean) MGECoreParameter.getParameter("com.fat.somar.peso.metro.pedido")).booleanValue();

        paramVlrCalcIRRF = cfCached != null 
            ? cfCached.paramVlrCalcIRRF 
            : ((BigDecimal) MGECoreParameter.getParameter("com.valor.minimo.retencao.irf")).doubleValue();

        paramContratoSoftware = cfCached != null 
            ? cfCached.paramContratoSoftware 
            : ((Boolean) MGECoreParameter.getParameter("com.contrato.para.software")).booleanValue();

        paramCodTipoTituloCompCpa = cfCached != null 
            ? cfCached.paramCodTipoTituloCompCpa 
            : ((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.comp.debito")).intValue();

        paramCodTipoTituloCompVda = cfCached != null 
            ? cfCached.paramCodTipoTituloCompVda 
            : ((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.comp.credito")).intValue();

        paramNatDevolucao = cfCached != null 
            ? cfCached.paramNatDevolucao 
            : ((BigDecimal) MGECoreParameter.getParameter("com.natureza.padrao.devvendas")).intValue();

        paramTaxaNaNota = cfCached != null 
            ? cfCached.paramTaxaNaNota 
            : ((Boolean) MGECoreParameter.getParameter("com.taxa.boleta.total.nota")).booleanValue();

        paramTaxaBolTpv = cfCached != null 
            ? cfCached.paramTaxaBolTpv 
            : ((Boolean) MGECoreParameter.getParameter("com.taxa.boleta.somente.tpneg.confirmacao")).booleanValue();

        paramCopiaRatCen = cfCached != null 
            ? cfCached.paramCopiaRatCen 
            : ((Boolean) MGECoreParameter.getParameter("com.copia.rateio.faturamento.devolucao")).booleanValue();

        paramBloqMatriz = cfCached != null 
            ? cfCached.paramBloqMatriz 
            : ((Boolean) MGECoreParameter.getParameter("com.bloqueia.venda.prazo.parc.matriz")).booleanValue();

        paramAprovarCupomFat = cfCached != null 
            ? cfCached.paramAprovarCupomFat 
            : ((Boolean) MGECoreParameter.getParameter("com.aprovar.cupom.faturamento")).booleanValue();

        paramImpCupomConf = cfCached != null 
            ? cfCached.paramImpCupomConf 
            : ((Boolean) MGECoreParameter.getParameter("com.imprimir.cupom.conf")).booleanValue();
                        
        paramZeraQtdConf = cfCached != null 
            ? cfCached.paramZeraQtdConf 
            : ((Boolean) MGECoreParameter.getParameter("com.zerar.corte.faturamento")).booleanValue();

        paramZeraQtdConfDev = cfCached != null 
            ? cfCached.paramZeraQtdConfDev 
            : ((Boolean) MGECoreParameter.getParameter("com.zerar.corte.devolucao")).booleanValue();

        paramDevQTipVenda = cfCached != null 
            ? cfCached.paramDevQTipVenda 
            : ((Boolean) MGECoreParameter.getParameter("com.tipo.negociacao.devolucao")).booleanValue();

        paramCACAgrupaTipNegoc = cfCached != null 
            ? cfCached.paramCACAgrupaTipNegoc 
            : ((Boolean) MGECoreParameter.getParameter("com.agrupa.tipo.negociacao.venda")).booleanValue();

        paramCAFAgrupaTipNegoc = cfCached != null 
            ? cfCached.paramCAFAgrupaTipNegoc 
            : ((Boolean) MGECoreParameter.getParameter("com.agrupa.tipo.negociacao.compra")).booleanValue();

        paramUtilizaLocal = cfCached != null 
            ? cfCached.paramUtilizaLocal 
            : ((Boolean) MGECoreParameter.getParameter("com.utiliza.local")).booleanValue();

        paramCodVolProibido = cfCached != null 
            ? cfCached.paramCodVolProibido 
            : (String) MGECoreParameter.getParameter("com.codvol.proibido.pedidos.notas");

        paramPercAjusteVendaIntercompany = cfCached != null 
            ? cfCached.paramPercAjusteVendaIntercompany 
            : ((BigDecimal) MGECoreParameter.getParameter("com.perc.venda.intercompany")).doubleValue();

        paramQuebraTecAnual = cfCached != null 
            ? cfCached.paramQuebraTecAnual 
            : ((Boolean) MGECoreParameter.getParameter("com.utiliza.quebra.tecnica.anual")).booleanValue();

        paramDecVlrVolAlt = cfCached != null 
            ? cfCached.paramDecVlrVolAlt 
            : ((BigDecimal) MGECoreParameter.getParameter("com.decimais.calc.volume.alternativo")).intValue();

        paramFatEstPendDir = cfCached != null 
            ? cfCached.paramFatEstPendDir 
            : ((Boolean) MGECoreParameter.getParameter("com.faturar.estoque.pendente.direto")).booleanValue();

        paramFatEstPendConf = cfCached != null 
            ? cfCached.paramFatEstPendConf 
            : ((Boolean) MGECoreParameter.getParameter("com.confirma.fat.est.deixando.pendente")).booleanValue();

        paramExigeConfVda = cfCached != null 
            ? cfCached.paramExigeConfVda 
            : ((Boolean) MGECoreParameter.getParameter("com.exige.conferencia.entrada")).booleanValue();

        paramExigeConfCpa = cfCached != null 
            ? cfCached.paramExigeConfCpa 
            : ((Boolean) MGECoreParameter.getParameter("com.exige.conferencia.compra")).booleanValue();

        paramExigeConfTra = cfCached != null 
            ? cfCached.paramExigeConfTra 
            : ((Boolean) MGECoreParameter.getParameter("com.exige.conferencia.transferencia")).booleanValue();

        paramExigeConfVendaAntesFat = cfCached != null 
            ? cfCached.paramExigeConfVendaAntesFat 
            : ((Boolean) MGECoreParameter.getParameter("mge.exige.conferencia.pedido.venda.antes.faturamento")).booleanValue();

        
        paramUtilizaStatusLote = cfCached != null 
            ? cfCached.paramUtilizaStatusLote 
            : ((Boolean) MGECoreParameter.getParameter("com.usa.status.lote")).booleanValue();

        paramQtdDiasValidadeLaudoPai = cfCached != null 
            ? cfCached.paramQtdDiasValidadeLaudoPai 
            : (BigDecimal) MGECoreParameter.getParameter("com.qtd.dias.validade.laudo.pai");

        paramCodLocalFatFIFO = cfCached != null 
            ? cfCached.paramCodLocalFatFIFO 
            : (BigDecimal) MGECoreParameter.getParameter("com.local.faturamento.com.fifo");

        paramEstoqueMenosReserva = cfCached != null 
            ? cfCached.paramEstoqueMenosReserva 
            : ((Boolean) MGECoreParameter.getParameter("com.usar.estoque.menos.reserva.fat.estoque")).booleanValue();
        
        paramUsaDescontoEspecialParceiro = cfCached != null 
            ? cfCached.paramUsaDescontoEspecialParceiro
            : MGECoreParameter.getParameterAsBoolean("mge.com.usa.desconto.especial.parceiro");
        
        paramInibeValidacaoMP = cfCached != null
            ? cfCached.paramInibeValidacaoMP
            : MGECoreParameter.getParameterAsBoolean("inibe.exibicao.materia.prima.vendas");
        
       
        paramConfKitInd = cfCached != null
            ? cfCached.paramConfKitInd
            : MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");

        
        paramIgnorarValidacaoEstoqueLoteAutomatico = cfCached != null
                ? cfCached.paramIgnorarValidacaoEstoqueLoteAutomatico
                : MGECoreParameter.getParameterAsBoolean("mgecom.ignorar.validacao.estoque.quando.lote.automatico");

        paramRecalcCodTribTopCalcDigita = cfCached != null
            ? cfCached.paramRecalcCodTribTopCalcDigita
            : MGECoreParameter.getParameterAsBoolean("com.recalcular.codtrib.faturar.calcula.digita");
        
        paramDevolverCompraCompleta = cfCached != null
            ? cfCached.paramDevolverCompraCompleta
            : MGECoreParameter.getParameterAsBoolean("com.devolver.compra.completa.valida.mas.aceita");

        paramCalcularImpostosViaProcedure = cfCached != null
            ? cfCached.paramCalcularImpostosViaProcedure
            : MGECoreParameter.getParameterAsBoolean("mge.calcular.impostos.via.procedure");
        
        paramHabilitaTipAltDtVenc = cfCached != null
            ? cfCached.paramHabilitaTipAltDtVenc
            : MGECoreParameter.getParameterAsBoolean("com.habilita.tipo.alteracao.data.vencimento");    
        
        paramFaturamentoPorContato = cfCached != null
            ? cfCached.paramFaturamentoPorContato
            : MGECoreParameter.getParameterAsBoolean("mgecom.quebra.por.contato.no.faturamento.agrupado");  
        
        paramFaturamentoPorEnderecoEntrega = cfCached != null
            ? cfCached.paramFaturamentoPorEnderecoEntrega
            : MGECoreParameter.getParameterAsBoolean("mgecom.quebra.por.endereco.entrega.no.faturamento.agrupado");      
        
        paramCortarItensNaoSeleconados = cfCached != null
            ? cfCached.paramCortarItensNaoSeleconados
            : MGECoreParameter.getParameterAsBoolean("mgecom.faturamento.cortar.itens.nao.selecionados");  

        paramPermiteDevolProdSemEstoque = cfCached != null
            ? cfCached.paramPermiteDevolProdSemEstoque
            : MGECoreParameter.getParameterAsBoolean("mgecom.permite.devolucao.compra.valida.e.aceita.sem.estoque");
        
        paramCalculaQtdeMinimaLoteFaturamento = cfCached != null
            ? cfCached.paramCalculaQtdeMinimaLoteFaturamento
            : MGECoreParameter.getParameterAsBoolean("mgecom.calcula.qtd.minima.lote.automatico.faturamento");
  
        paramBloqAgrupamentoKitDistintoFaturamento = cfCached != null
            ? cfCached.paramBloqAgrupamentoKitDistintoFaturamento
            : MGECoreParameter.getParameterAsBoolean("com.bloq.agrupa.kit.em.faturamento");  
        
        paramDecParaDesimbutImp  = cfCached != null
            ? cfCached.paramDecParaDesimbutImp
            : ((BigDecimal) MGECoreParameter.getParameter("com.decimais.arred.desimbut.imp")).intValue();
        
        paramMantemFinanceiroSeparacaoProdutoServico = cfCached != null
            ? cfCached.paramMantemFinanceiroSeparacaoProdutoServico
            : MGECoreParameter.getParameterAsBoolean("com.manter.conf.fin.separ.prod.serv");
        
        paramValidaSaldoFlexTardioFaturamento = cfCached != null
                ? cfCached.paramValidaSaldoFlexTardioFaturamento
                : MGECoreParameter.getParameterAsBoolean("com.valida.saldo.flex.tardio.faturamento");
        
        // toString is called on the raw value. Unlike the String casts above, a null parameter
        // throws here instead of storing null.
        paramMascarapercdesc = cfCached != null 
            ? cfCached.paramMascarapercdesc
            : MGECoreParameter.getParameter("com.mascara.perc.desc").toString();
        
        // Read on every call, even when cfCached is given, so this flag is never copied from the
        // cached instance.
        paramGeraPercALIQIPI = MGECoreParameter.getParameterAsBoolean("mgecom.nfe.gera.perc.tag.aliq.ipi");

        // Only the uncached path applies the default. A null or empty value becomes "V"; the
        // cached path copies whatever the cached instance holds.
        if (cfCached != null) {
            paramTipMovCalculaTaxaBoleto = cfCached.paramTipMovCalculaTaxaBoleto;
        } else {
            paramTipMovCalculaTaxaBoleto = StringUtils.getEmptyAsNull(MGECoreParameter.getParameterAsString("mge.calc.taxa.boleto.tipo.mov"));
            if (paramTipMovCalculaTaxaBoleto == null) {
                paramTipMovCalculaTaxaBoleto = "V";
            }
        }
        
        // Runs after both flags are set and on both paths, so a cached instance with both flags on
        // also throws. Grouped faturamento cannot break by contact and by delivery address at
        // once. The message names the two parameters QBRCONTFATAGP and QBRENDENTFATAGP.
        if (paramFaturamentoPorContato && paramFaturamentoPorEnderecoEntrega) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04673", new Exception("Os parâmetros QBRCONTFATAGP e QBRENDENTFATAGP são incompatíveis. Para continuar o faturamento deslisgue pelo menos um deles."));
        }
        
        // With no cache and paramUtilizaLocal off, this field is not assigned and keeps its
        // current value, which is null on a new instance.
        if (cfCached != null) {
            paramCodLocalCuringa = cfCached.paramCodLocalCuringa;
        } else if (paramUtilizaLocal) {
            paramCodLocalCuringa = (BigDecimal) MGECoreParameter.getParameter("com.produto.local.curinga.para.lancamento.pedido");
        }

        // A configured 0 is replaced by 9. For example, 0 gives 9 and 4 stays 4. A cached value is
        // taken as it is.
        if (cfCached != null) {
            paramDecVlrVolAlt = cfCached.paramDecVlrVolAlt;
        } else if (paramDecVlrVolAlt == 0){
            paramDecVlrVolAlt = 9;
        }
        
        // On the uncached path dwfEntityFacade is dereferenced here, so it must be set before this
        // method runs. A missing ORDITENS row gives order 0.
        if (cfCached != null) {
            this.paramOrdemItens = cfCached.paramOrdemItens;
        } else {
            try {
                DynamicVO parVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] {"ORDITENS", BigDecimal.ZERO});
                this.paramOrdemItens = parVO.asInt("INTEIRO");
            } catch (FinderException e) {
                this.paramOrdemItens = 0;
            }
        }

        // A missing AGRUPACONTROLE row turns grouping by control on. The other rows read here
        // default to off or 0.
        if (cfCached != null) {
            this.paramAgruparControle = cfCached.paramAgruparControle;
        } else {
            try {
                DynamicVO parVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] {"AGRUPACONTROLE", BigDecimal.ZERO});
                this.paramAgruparControle = parVO.asBoolean("LOGICO");
            } catch (FinderException e) {
                this.paramAgruparControle = true;
            }
        }

        // Only INTEIRO exactly 1 turns this on. Any other value, or a missing row, leaves it
        // false.
        if (cfCached != null) {
            this.paramEditMPSomaApenasKit = cfCached.paramEditMPSomaApenasKit;
        } else {
            try {
                DynamicVO parVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] {"EDITMPSOMPRECO", BigDecimal.ZERO});
                this.paramEditMPSomaApenasKit = parVO.asInt("INTEIRO") == 1;
            } catch (FinderException e) {
                this.paramEditMPSomaApenasKit = false;
            }
        }

        // Copied into a new list instead of sharing the reference, so the two instances never
        // alias the same list.
        if (cfCached != null) {
            this.paramTopsPedidoParcMatriz = new ArrayList<>();
            this.paramTopsPedidoParcMatriz.addAll(cfCached.paramTopsPedidoParcMatriz);
        } else {
            // The single TOP in INTEIRO is placed in front of the list in TEXTO. For example,
            // INTEIRO 5 with TEXTO "7,9" gives "5,7,9". INTEIRO 0 with the same TEXTO gives "7,9".
            // INTEIRO 5 with empty TEXTO gives "5". When both are unset, null is passed to
            // ListBuilder.
            try {
                DynamicVO parVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] {"SERVFATPARCMAT", BigDecimal.ZERO});
                int topPedidoParcMatriz = parVO.asInt("INTEIRO");
                String topsPedidoParcMatriz =  StringUtils.getEmptyAsNull(parVO.asString("TEXTO"));
                // INTEIRO 0 means no single TOP; it is not treated as TOP code 0.
                if (topPedidoParcMatriz != 0 && topsPedidoParcMatriz != null) {
                    topsPedidoParcMatriz = topPedidoParcMatriz + "," + topsPedidoParcMatriz;
                } else if (topPedidoParcMatriz != 0) {
                    topsPedidoParcMatriz = String.valueOf(topPedidoParcMatriz);
                }

                paramTopsPedidoParcMatriz = ListBuilder.buildNumericListFromParameter(topsPedidoParcMatriz);            
            } catch (FinderException e) {
                // A missing SERVFATPARCMAT row gives an empty list.
                paramTopsPedidoParcMatriz = new ArrayList<>();
            }
        }
        
        this.paramDecimaisCusto = cfCached != null
            ? cfCached.paramDecimaisCusto
            : ((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue();

        this.paramSeparacaoPorAreaConferencia = cfCached != null
            ? cfCached.paramSeparacaoPorAreaConferencia
            : ((Boolean) MGECoreParameter.getParameter("wms.separacao.area.conferencia")).booleanValue();

        this.paramUtilSmartCard = cfCached != null 
            ? cfCached.paramUtilSmartCard
            : Boolean.valueOf(MGECoreParameter.getParameterAsBoolean("mge.core.usar.smartcard.com.serie")).booleanValue();
        
        this.paramAtualFinalidadeOperacao = cfCached != null
            ? cfCached.paramAtualFinalidadeOperacao
            : Boolean.valueOf(MGECoreParameter.getParameterAsBoolean("com.atualiza.finalidade.faturamento")).booleanValue();
        
        // Read on every call, even when cfCached is given, so this flag is never copied from the
        // cached instance.
        this.paramStIpiEmbutidoComoDescontoItem = MGECoreParameter.getParameterAsBoolean("st.ipi.embutido.desconto.item");
        
        this.paramTransfDescDest = cfCached != null
                ? cfCached.paramTransfDescDest
                : MGECoreParameter.getParameterAsBoolean("mgecom.transferir.desconto.para.destaque");
        
        this.paramForcaGerFinApenasNotaGNRE = cfCached != null
                ? cfCached.paramForcaGerFinApenasNotaGNRE
                : MGECoreParameter.getParameterAsBoolean("mgecom.forca.gerar.fin.apenas.nota.gnre");
        
        this.paramForcarBaseVlrISSNuloFaturQuandoZerado = cfCached != null
                ? cfCached.paramForcarBaseVlrISSNuloFaturQuandoZerado
                : MGECoreParameter.getParameterAsBoolean("mgecom.forca.base.vlr.iss.nulo.faturamento.quando.zerado");
        
        this.paramValidarCasasDecimaisFaturamentoNota = cfCached != null
                ? cfCached.paramValidarCasasDecimaisFaturamentoNota
                : MGECoreParameter.getParameterAsBoolean("mgecom.valida.casas.decimais.dav");
        
    }

	/**
	 * Returns whether the item may enter the current note and the key it was counted under (empty
	 * when not counted). Updates produtosContagem, servicosContagem and temItensAProcessar as a
	 * side effect.
	 */
	private Pair<Boolean, String> podeIncluir(ResultSet queSomaITE, int totalServicosNota, int totalItensNota) throws Exception {
		String nomeContagem = "";
		boolean result = true;

		//Item de indenização (USOPROD = 'D') com desconto igual ao valor total é incluído sem entrar na contagem.
		if (paramDescIndenizacao && "D".equals(queSomaITE.getString("USOPROD")) && queSomaITE.getDouble("VLRTOT") == queSomaITE.getDouble("VLRDESC") && queSomaITE.getDouble("VLRDESC") != 0) {
			return new Pair(result, nomeContagem);
		}

		/* Se gerou brinde, não atualiza as informações dele na TGFITE.
		 * Primeiro processa os produtos, para depois gerar o brinde */
		if (paramTopBrinde == 0 || !"D".equals(queSomaITE.getString("USOPROD")) || temItensAProcessar) {
			/* O item não pode ser faturado se:
			 * - Estiver no grupo de itens faturados da remessa que não pode mais ser faturado. */
			if ((totalItensNota > 0 || totalServicosNota > 0) && !cfg.isAtualizarQtdAtendida() && cfg.isFaturamentoRemessa()) {
				// Only checked when a limit is set and quantities are not updated during
				// remittance billing; a group marked as no longer billable refuses the item with
				// an empty counting name.
				String keySequenciaFaturada = getKeySequenciaFaturada(queSomaITE);
				if (resumoOrigemRemessa.containsKey(keySequenciaFaturada) && !resumoOrigemRemessa.get(keySequenciaFaturada).podeTentarFaturar()) {
					return new Pair(false, "");
				}
			}

			/* INICIO - RESTRIÇÃO PARA SERVIÇOS */
			if ("S".equals(queSomaITE.getString("USOPROD"))) {
				/* Controla a quantidade de serviços faturados por nota. */
				if (totalServicosNota > 0) {
					nomeContagem = String.valueOf(queSomaITE.getLong("CODPROD"));
					if (!servicosContagem.contains(nomeContagem)) {
						servicosContagem.add(nomeContagem);
					}
					// A limit of zero means no limit. The key is added before the check, so the
					// item that pushes the count past the limit is refused and temItensAProcessar
					// marks that items remain for another note.
					if (totalServicosNota < servicosContagem.size()) {
						this.temItensAProcessar = true;
						result = false;
					}
				}
			} else {
				/* FIM - RESTRIÇÃO PARA SERVIÇOS */

				/* Controla a quantidade de itens por nota; ao agrupar controles, conta por produto/valor unitário. */
				if (totalItensNota > 0) {
					if (paramAgruparControle && !cfg.isFaturarDestinatario()) {
						// Grouping counts by CODPROD followed by VLRUNIT, so the same product at
						// two unit prices takes two slots; without grouping each NUNOTA and
						// SEQUENCIA pair is its own slot.
						nomeContagem = StringUtils.stringZero(queSomaITE.getBigDecimal("CODPROD"), 9) + queSomaITE.getDouble("VLRUNIT");
					} else {
						nomeContagem = StringUtils.stringZero(queSomaITE.getBigDecimal("NUNOTA"), 9)
								+ StringUtils.stringZero(queSomaITE.getBigDecimal("SEQUENCIA"), 9);
					}
					int tipoImpKit = ComercialUtils.getTipoImpressaoItensNota(topFaturaVO.asString("TIPOIMPKIT"), cfg.getSerie());
					boolean ehComponente = "D".equals(queSomaITE.getString("USOPROD"));
					// Counted items by TIPOIMPKIT: 0 counts only non-components, 2 counts every
					// item, 1 counts components and items that are not kits, so a kit parent is
					// left out of the count.
					if (!produtosContagem.contains(nomeContagem) && (((tipoImpKit == 0) && !ehComponente) || (tipoImpKit == 2) || ((tipoImpKit == 1) && (ehComponente || !ehKit(queSomaITE))))) {
						produtosContagem.add(nomeContagem);
					}
					// Keys already in produtosContagem are not counted again, so repeated lines of
					// the same key never push the count past the limit.
					if (totalItensNota < produtosContagem.size()) {
						this.temItensAProcessar = true;
						result = false;
					}
				}
			}

		}

		return new Pair(result, nomeContagem);
	}

	private boolean ehKit(ResultSet queSomaITE) throws SQLException, Exception {
		return ehKit(queSomaITE.getBigDecimal("CODPROD"), queSomaITE.getBigDecimal("NUNOTA"), queSomaITE.getBigDecimal("SEQUENCIA"));
	}

	/**
	 * An item is a kit when TGFVAR links another sequence of the same note back to it. Returns
	 * false when the query yields no row.
	 */
	private boolean ehKit(BigDecimal codProd, BigDecimal nuNota, BigDecimal sequencia) throws SQLException, Exception {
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
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queryVar);
		}
		return ehKit;
	}

	private void processaCabFaturaDestinatario(DynamicVO cabVO) throws Exception {
		cabVO.setProperty("NUMNOTA", this.cabOrigemVO.getProperty("NUMNOTA"));
		cabVO.setProperty("DTENTSAI", cfg.getDtEntSai());
		cabVO.setProperty("DTNEG", cfg.getDtEntSai());
		cabVO.setProperty("DTFATUR", cabVO.asTimestamp("DTMOV"));

		// The recipient becomes the partner only when it differs from the origin partner and is
		// nonzero; CODPARCDEST is cleared so it does not point to itself.
		if ((this.cabOrigemVO.asInt("CODPARC") != this.cabOrigemVO.asInt("CODPARCDEST")) && (this.cabOrigemVO.asInt("CODPARCDEST") != 0)) {
			cabVO.setProperty("CODPARC", this.cabOrigemVO.getProperty("CODPARCDEST"));
			cabVO.setProperty("CODPARCDEST", BigDecimal.ZERO);
		}

		//Atualiza o tipo de negociação conforme o complemento do parceiro e o tipo de movimento.
		BigDecimal codTpv = BigDecimal.ZERO;
		try {
			DynamicVO complementoParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[]{cabVO.getProperty("CODPARC")});
			if ("P-D-V".indexOf(cabVO.asString("TIPMOV")) > -1) {
				if (complementoParcVO.asInt("SUGTIPNEGSAID") != 0) {
					codTpv = complementoParcVO.asBigDecimalOrZero("SUGTIPNEGSAID");
				}
			} else if (("O-C-E".indexOf(cabVO.asString("TIPMOV")) > -1) && (complementoParcVO.asInt("SUGTIPNEGENTR") != 0)) {
				codTpv = complementoParcVO.asBigDecimalOrZero("SUGTIPNEGENTR");
			}
		} catch (FinderException e) {
			//sem complemento do parceiro, codTpv fica zero.
		}

		// DHTIPVENDA is refreshed only when the negotiation type actually changes.
		if (cabVO.asInt("CODTIPVENDA") != codTpv.intValue()) {
			cabVO.setProperty("CODTIPVENDA", codTpv);
			cabVO.setProperty("DHTIPVENDA", getDataTpv(codTpv));
		}

		// codTpv stays zero when TIPMOV matches neither group or the suggested type is zero, and
		// zero is cached like any other key.
		if (naturezaPPGPorCodTipVenda.containsKey(codTpv)) { //Se tiver, obtem a natureza já registrada para o tipo de negociação.
			cabVO.setProperty("CODNAT", naturezaPPGPorCodTipVenda.get(codTpv));
		} else { //Se não tiver, busca a natureza padrão nas parcelas de pagamento.
			FinderWrapper ppgsFinder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ? AND this.CODNATPAD <> 0", new Object[]{codTpv});
			// Ordered by PRAZO first, so the nature comes from the shortest-term installment rule
			// found.
			ppgsFinder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
			Collection<?> ppgs = dwfEntityFacade.findByDynamicFinderAsVO(ppgsFinder);
			BigDecimal codNatPad = null;
			if (!ppgs.isEmpty()) { //Se tiver alguma ParcelaPagamento com alguma Natureza, então obtem alguma.
				DynamicVO ppgVO = (DynamicVO) ppgs.iterator().next();
				codNatPad = ppgVO.asBigDecimal("CODNATPAD");
				cabVO.setProperty("CODNAT", codNatPad);
			}
			// A null is stored when no default nature exists, so later notes with the same codTpv
			// skip the lookup and leave CODNAT as it was.
			naturezaPPGPorCodTipVenda.put(codTpv, codNatPad); //Independente se achou ou não, então registra esse codTpv.
		}
		//FIM BLOCO

		cabVO.setProperty("CODVEND", cfg.vendedor);

		//Sempre zera os totais do cabeçalho.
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

	private void processaCabFaturaParcMatriz(DynamicVO cabVO) throws Exception {
		// A null or zero destination partner keeps the CODPARC already on the header.
		if (BigDecimalUtil.getValueOrZero(cfg.getCodParcDestino()).intValue() != 0) {
			cabVO.setProperty("CODPARC", cfg.getCodParcDestino());
		}
	}

	private void processaCabFaturaTransbordo(DynamicVO cabVO) throws Exception {
		BigDecimal codTipVenda = null;
		DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{cfg.getCodParcDestino()});

		// Intercompany transfers keep the origin negotiation type; other routes require a
		// destination partner with a suggested outgoing type, or an error is raised.
		if (cfg.isInterCompany()) {
			codTipVenda = cabOrigemVO.asBigDecimal("CODTIPVENDA");
			cabVO.setProperty("NUTRANSF", cfg.getNuTransf());
		} else {
			cabVO.setProperty("ORDEMCARGA", cfg.getOrdemCarga());

			//Verifica se o codParcDestino é nulo, caso seja, retorna msg de erro.
			if (cfg.getCodParcDestino() == null) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E04674", new Exception("Parceiro de destino da rota n\u00e3o informado."));
			}

			//Complemento do parceiro de destino; fica nulo se não for encontrado.
			DynamicVO cplParcVO = null;
			try{
				cplParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[]{cfg.getCodParcDestino()});
			}catch(FinderException e){
			}

			//Se cplParcVO for nulo ou SUGTIPNEGSAID não foi informado, retorna mensagem de erro.
			if(cplParcVO == null || cplParcVO.getProperty("SUGTIPNEGSAID") == null){
				throw SKError.registry(TSLevel.ERROR, "CORE_E04675", new Exception("Tipo de negocia\u00e7\u00e3o n\u00e3o informado no parceiro para destino da rota."));
			}

			//Vincula o SUGTIPNEGSAID à variável codTipVenda
			BigDecimal sugTipNegSaid = cplParcVO.asBigDecimal("SUGTIPNEGSAID");
			codTipVenda = sugTipNegSaid;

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

		/* Centro de custo do vendedor guardado por parceiro de destino, para evitar buscas repetidas. */
		if (cenCusVendPorCodParc.containsKey(cfg.codParcDestino)) { //Se tiver, obtem o centro de custo já registrado para o parceiro.
			cabVO.setProperty("CODCENCUS", cenCusVendPorCodParc.get(cfg.codParcDestino));
		} else { //Se não tiver, busca o centro de custo padrão de um vendedor ativo do parceiro.
			Collection<?> vendedores = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Vendedor", "this.CODVEND <> 0 and this.CODPARC = ? and this.ATIVO = 'S'", new Object[]{cfg.codParcDestino}));
			BigDecimal codCenCusPad = null;
			if (!vendedores.isEmpty()) { //Se tiver algum vendedor com esse parceiro, então obtem o centro de custo dele.
				DynamicVO vendVO = (DynamicVO) vendedores.iterator().next();
				codCenCusPad = vendVO.asBigDecimal("CODCENCUSPAD");
				cabVO.setProperty("CODCENCUS", codCenCusPad);
			}
			// A null cost center is cached too, so partners without an active salesperson are not
			// queried again and CODCENCUS stays untouched.
			cenCusVendPorCodParc.put(cfg.codParcDestino, codCenCusPad); //Independente se achou ou não, então registra esse codParcDestino.
		}
	}

	private void incluiPrevisaoEntrega(DynamicVO cabVO) throws Exception {
		Collection<DynamicVO> previsaoEntregaVOs = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("PrevisaoEntrega", "this.NUNOTA = ? AND SEQUENCIA IN (SELECT SEQUENCIAORIG FROM TGFVAR VAR WHERE VAR.NUNOTAORIG = this.NUNOTA AND VAR.NUNOTA = ?)", new Object[]{cabOrigemVO.asBigDecimal("NUNOTA"), cabVO.asBigDecimal("NUNOTA")}));
		// One value object is reused for every copy; each pass overwrites every field it sets
		// before createEntity, so a field set in one pass must be set in all.
		DynamicVO previsaoVONova = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("PrevisaoEntrega");

		NativeSql query = new NativeSql(jdbcWrapper);
		query.appendSql(" SELECT ");
		query.appendSql("    SEQUENCIA ");
		query.appendSql(" FROM ");
		query.appendSql("    TGFVAR ");
		query.appendSql(" WHERE ");
		// NOTA is fixed for the whole loop; only the order and its sequence change per forecast.
		query.appendSql("    NUNOTA = :NOTA ");
		query.appendSql("    AND NUNOTAORIG = :PEDIDO ");
		query.appendSql("    AND SEQUENCIAORIG = :SEQUENCIAPEDIDO ");
		query.setNamedParameter("NOTA", cabVO.asBigDecimal("NUNOTA"));
		query.setReuseStatements(true);

		for (DynamicVO previsaoEntregaVO : previsaoEntregaVOs) {
			query.setNamedParameter("PEDIDO", previsaoEntregaVO.asBigDecimal("NUNOTA"));
			query.setNamedParameter("SEQUENCIAPEDIDO", previsaoEntregaVO.asBigDecimal("SEQUENCIA"));

			ResultSet rs = query.executeQuery();
			// Each delivery forecast of the order must map through TGFVAR to a sequence of the new
			// note, otherwise copying stops with an error.
			if (!rs.next()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E04676", new IllegalStateException(
						"Erro interno: N\u00e3o \u00e9 poss\u00edvel copiar a previs\u00e3o de entrega (TGFDTP). A liga\u00e7\u00e3o (TGFVAR) entre Pedido e Nota de entrega futura n\u00e3o foi localizada."));
			}
			previsaoVONova.setProperty("SEQUENCIA", rs.getBigDecimal("SEQUENCIA"));
			// Closed before the next executeQuery because the statement is reused across
			// iterations.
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
     * Bills the selected origin notes into destination notes and returns the NUNOTA of the last
     * one created, or zero if none. Each pass re-runs queSomaIte. A pass that returns rows creates
     * a note and leaves the flag true, so the loop runs again. The loop stops only when the query
     * returns no rows and the prior stock validation check does not re-arm the flag.
     */
    private BigDecimal processaFaturamento(Collection<BigDecimal> notasSelecao, String usoProd) throws Exception {

    	BigDecimal result = BigDecimal.ZERO;
		// Cleared at the start of every call so totals from an earlier billing do not leak into
		// this one.
		resumoOrigemRemessa.clear();
		
		// Valida se a nota de faturamento possui DAV
		validaDAV(cabOrigemVO.asBigDecimal("NUNOTA"));
		
		// Both queries are built once and executed again on every pass of the loop.
		NativeSql queSomaIte = abreIte(notasSelecao, usoProd);
		NativeSql queSomaIteGrupo = abreIteAgrupada(notasSelecao, usoProd);
		
	    temItensAProcessar = true;

		while (temItensAProcessar) {
            temItensAProcessar = true;
		
		ResultSet rset = queSomaIte.executeQuery();
		
		if (!rset.next()) {
		    temItensAProcessar = false;
		    
			// An empty result raises an error only when no special TOP applies (gift, tobacco,
			// consignment, separation), there is no separation by item criteria, and this is not
			// the second validation phase. In every other case the pass just ends.
			if (!temItensAProcessar && paramTopBrinde == 0 && paramTopFaturaTabaco == 0 && getTopConsignacao() == 0
				&& getTopSeparacaoAsInt(cabOrigemVO.asDymamicVO("TipoOperacao"), cabOrigemVO, usoProd) == 0
				&& !separacaoPorCriterioItens
				&& cfg.isFaturarMarcadoSolCompra() && !cfg.isValidarAntesSegundaFase()) {

				// A null product list counts as zero items, which skips the item limit check.
				int qtdItensNota = produtosContagem != null ? produtosContagem.size() : 0;
				// The limit applies only when it is positive and the TOP is a sale. For example, a
				// maximum of 50 with 51 billed products raises CORE_E04677.
				if (maxItensNotaVenda > 0 && qtdItensNota > 0 && maxItensNotaVenda < qtdItensNota && ComercialUtils.ehVenda(topFaturaVO.asString("TIPMOV"))) {
					StringBuilder sb = new StringBuilder();
					sb.append("Número máximo de itens permitidos pela TOP ").append(topFaturaVO.asBigDecimal("CODTIPOPER")).append(" atingido.");
					sb.append("\nQuantidade máxima de itens na nota: ").append(maxItensNotaVenda);
					sb.append("\nQuantidade de itens na nota: ").append(qtdItensNota);
					throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04677", new Exception(sb.toString()));
				}

				//CORE_E06695:Não possui quantidade de itens pendentes para devolução!
				String tipMov = topFaturaVO.asString("TIPMOV");
				// For D or E, the more specific CORE_E06695 can be raised before the generic error
				// below.
				if( "D".equals(tipMov) || "E".equals(tipMov) ){
					verificaExisteOutraNotaDevolucao(cabOrigemVO, tipMov);
				}
				
				throw (EstoqueBusinessException)SKError.registry(TSLevel.ERROR,"CORE_E04678",new EstoqueBusinessException("Não existem produtos/quantidades disponíveis para essa operação.","WEST000036"));
			}
		} else {
			DynamicVO cabVO = null;
			PersistentLocalEntity cabEntity = null;
		
			// Mantem o tipo de movimento de destino quando a TOP de faturamento for T ou C
			if ("T".equals(topFaturaVO.asString("TIPMOV"))) {
				cfg.setTipMovDest("T");
			}

			if ("C".equals(topFaturaVO.asString("TIPMOV"))) {
				cfg.setTipMovDest("C");
			}
			
			// The destination header must exist first, because every copy below needs its NUNOTA.
			cabEntity = incluiCab(usoProd);

			cabVO = (DynamicVO) cabEntity.getValueObject();

			/*
			 * Ajusta o valor da moeda para o calculo quando o parametro
			 * com.ajusta.dec.calc.moeda estiver ativo e a nota tiver valor de moeda
			 */
			boolean ajustaMoeda = MGECoreParameter.getParameterAsBoolean("com.ajusta.dec.calc.moeda");
			// compareTo is used instead of equals so that a scaled zero such as 0.00 also counts
			// as no currency value.
			if (ajustaMoeda && BigDecimal.ZERO.compareTo(cabVO.asBigDecimalOrZero("VLRMOEDA")) != 0) {
				cfg.setVlrMoeda(cabVO.asBigDecimal("VLRMOEDA"));
			}
			
			/*
			 * A validacao previa de estoque so se aplica a notas de venda
			 */
			if(cfg.isValidarEstoqueAntes() && !"V".equals(cabVO.asString("TIPMOV"))) {
				// Prior stock validation only applies to sales, so it is switched off for any
				// other destination TIPMOV.
				cfg.setValidarEstoqueAntes(false);
			}

			if (cfg.isValidarAntesSegundaFase()) {
				ajustarSegundaFase(cabVO);
			}

			if (cfg.isUmaNotaPorPedido() && cfg.isUmaNota()) {
				BigDecimal nuNotaOrig = cabOrigemVO.asBigDecimal("NUNOTA");
				BigDecimal nuNotaDest = cabVO.asBigDecimal("NUNOTA");

				// Verificamos se o padrão possui tipo de movimento P, O ou J
				if ("P-O-J".indexOf(cfg.getTipMov()) > -1) {
					// Duplica o relacionamento entre Coleta/Entrega com a Nota
					duplicarColetaEntrega(nuNotaOrig, nuNotaDest);
					// Duplicando informações no cte
					if (ComercialUtils.ehCTE(cabVO)) {
						// CTe data belongs to each selected origin note, so it is copied once per
						// selection into the same destination.
						for (BigDecimal nuNotaOrigSelecao : notasSelecao) {
							duplicaRelacionamentoCab("SeguroTransporte", nuNotaOrigSelecao, nuNotaDest);
							duplicaRelacionamentoCab("MotoristaCTe", nuNotaOrigSelecao, nuNotaDest);
							duplicaRelacionamentoCab("UnidadeMedida", nuNotaOrigSelecao, nuNotaDest);
							duplicaRelacionamentoCab("DocumentoAnterior", nuNotaOrigSelecao, nuNotaDest);
							duplicaRelacionamentoCab("NotaConhecimentoTransporte", nuNotaOrigSelecao, nuNotaDest);
							duplicaRelacionamentoCab("ValePedagio", nuNotaOrigSelecao, nuNotaDest);
							duplicaRelacionamentoCab("LacreCTe", nuNotaOrigSelecao, nuNotaDest);
							duplicaRelacionamentoCab("ControleMultimodal", nuNotaOrigSelecao, nuNotaDest);
							duplicaRelacionamentoCab("UnidadeTransporte", nuNotaOrigSelecao, nuNotaDest);
							// Duplicando as informações de GTVE com a nova nota-cte.
							duplicaRelacionamentoCab("InformacoesGTVE", nuNotaOrigSelecao, nuNotaDest);
							duplicaRelacionamentoCab("ComplementosGTVE", nuNotaOrigSelecao, nuNotaDest);
							// Copia as unidades de carga para a nota destino
							Collection<DynamicVO> unidadesCarga = dwfEntityFacade.findByDynamicFinderAsVO(
									new FinderWrapper("UnidadeCarga", "this.NUNOTA = ?", new Object[] { nuNotaOrigSelecao }));
							for (DynamicVO unVO : unidadesCarga) {
								// The clone is detached from its references and pointed at the
								// destination NUNOTA, so it creates a new row instead of touching
								// the origin's.
								DynamicVO unidadeDestinoVO = unVO.buildClone();
								unidadeDestinoVO.clearReferences();
								unidadeDestinoVO.setProperty("NUNOTA", nuNotaDest);
								dwfEntityFacade.createEntity("UnidadeCarga", (EntityVO) unidadeDestinoVO);
							}
						}
					}
				}
			} else if ("P".indexOf(cfg.getTipMov()) > -1) {
				if (ComercialUtils.ehCTE(cabVO)) {
					BigDecimal nuNotaOrig = cabOrigemVO.asBigDecimal("NUNOTA");
					BigDecimal nuNotaDest = cabVO.asBigDecimal("NUNOTA");
					for (BigDecimal nuNotaOrigSelecao : notasSelecao) {
						// Duplica o relacionamento entre Coleta/Entrega com a Nota
						duplicaRelacionamentoCab("ColetaEntregaPorNota", nuNotaOrig, nuNotaDest);
						duplicaRelacionamentoCab("SeguroTransporte", nuNotaOrigSelecao, nuNotaDest);
						duplicaRelacionamentoCab("MotoristaCTe", nuNotaOrigSelecao, nuNotaDest);
						duplicaRelacionamentoCab("UnidadeMedida", nuNotaOrigSelecao, nuNotaDest);
						duplicaRelacionamentoCab("DocumentoAnterior", nuNotaOrigSelecao, nuNotaDest);
						duplicaRelacionamentoCab("NotaConhecimentoTransporte", nuNotaOrigSelecao, nuNotaDest);
						duplicaRelacionamentoCab("ValePedagio", nuNotaOrigSelecao, nuNotaDest);
						duplicaRelacionamentoCab("LacreCTe", nuNotaOrigSelecao, nuNotaDest);
						duplicaRelacionamentoCab("ControleMultimodal", nuNotaOrigSelecao, nuNotaDest);
						duplicaRelacionamentoCab("UnidadeTransporte", nuNotaOrigSelecao, nuNotaDest);
						duplicaRelacionamentoCab("InformacoesGTVE", nuNotaOrigSelecao, nuNotaDest);
						duplicaRelacionamentoCab("ComplementosGTVE", nuNotaOrigSelecao, nuNotaDest);

						// Copia as unidades de carga para a nota destino
						Collection<DynamicVO> unidadesCarga = dwfEntityFacade.findByDynamicFinderAsVO(
								new FinderWrapper("UnidadeCarga", "this.NUNOTA = ?", new Object[] { nuNotaOrigSelecao }));
						for (DynamicVO unVO : unidadesCarga) {
							DynamicVO unidadeDestinoVO = unVO.buildClone();
							unidadeDestinoVO.clearReferences();
							unidadeDestinoVO.setProperty("NUNOTA", nuNotaDest);
							dwfEntityFacade.createEntity("UnidadeCarga", (EntityVO) unidadeDestinoVO);
						}
					}
				}
			}

			// Returns the destination NUNOTA, or zero when no item was included.
			result = inclui(cabVO, rset, queSomaIteGrupo, false, false, notasSelecao);

			// The CFO is updated only when a note was actually generated.
			if (result.intValue() != 0 ) {
				ImpostosHelpper impostosHelpper = new ImpostosHelpper();
				impostosHelpper.carregarNota(cabVO);

				impostosHelpper.atualizaCFO(cabVO.asBigDecimal("NUNOTA"));
			}

			/*
			 * Sem nota gerada na validacao previa de estoque, consulta queContBoleto.sql
			 * para decidir se passa para a segunda fase de validacao.
			 */
			if (cfg.isValidarEstoqueAntes() && BigDecimalUtil.getValueOrZero(result).intValue() == 0) {
				NativeSql queContBoleto = new NativeSql(jdbcWrapper);
				queContBoleto.loadSql(CentralFaturamento.class, "queContBoleto.sql");
				queContBoleto.setNamedParameter("CODTIPVENDA", this.codTpv);
				ResultSet queContBoletoRset = queContBoleto.executeQuery();
				if (queContBoletoRset.getInt(1) == 0) {
                    cfg.setValidarAntesSegundaFase(true);
				}
			}

			if (!(BigDecimalUtil.getValueOrZero(result).intValue() == 0)) {
				// The cached header is kept only when it carries COPIANDO_IMPOSTOS_DEVOLUCAO and
				// taxes are not calculated by procedure. Otherwise it is reloaded from the
				// database.
				if ((cabVO == null) || (paramCalcularImpostosViaProcedure) || 
						!(cabVO.containsProperty("COPIANDO_IMPOSTOS_DEVOLUCAO")))
					cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { result });
				
				//Incluir previsao de entrega automatica para destino
				if(cabVO.asBoolean("TipoOperacao.COPIADTPREVORIG")) {
					incluiPrevisaoEntrega(cabVO);
				}
				
				boolean ehRateioCopiado = false;
				boolean forcarCopiaLigacoesCab = JapeSession.getPropertyAsBoolean("forcar.copia.de.ligacoes.tgfcab", false);
				
				BigDecimal nuNotaOrig = cabOrigemVO.asBigDecimal("NUNOTA");
				BigDecimal nuNotaDest = result;
				
				// In single-note-per-order mode, commissions, approval releases and the
				// apportionment are carried over. When the apportionment is not copied, RATEADO=N
				// lets it be rebuilt further down.
				if (cfg.isUmaNotaPorPedido() && cfg.isUmaNota()) {					
					duplicarLancComissao(nuNotaOrig, nuNotaDest);	
					
					LiberacaoAlcadaHelper.duplicaLib(jdbcWrapper, nuNotaOrig, nuNotaDest, cabVO.asDymamicVO("TipoOperacao"));
					if (paramCopiaRatCen) {
						ComercialUtils.duplicarRateio(nuNotaOrig, nuNotaDest, dwfEntityFacade);
						ehRateioCopiado = true;
					} else {
						cabVO.setProperty("RATEADO", "N");
					}
                } else if (forcarCopiaLigacoesCab && cfg.isUmaNota()) {
					if (paramUsaLibLim)
						LiberacaoAlcadaHelper.duplicaLib(jdbcWrapper, nuNotaOrig, nuNotaDest, cabVO.asDymamicVO("TipoOperacao"));
					duplicarLancComissao(nuNotaOrig, nuNotaDest);
				}

				//Se NAOINCCONF = S não confirmar, a menos que inclua a nota pendente
				if (cfg.isConfirmarNota() && (!"S".equals(topFaturaVO.asString("NAOINCCONF")) || cfg.isIncluirNotaPendente())) {
					// Substitution prices are recalculated before confirmation, and only for
					// TIPMOV P.
					if (paramSTEmbut && "P".equals(cfg.getTipMov())) {
						ImpostosHelpper impostosHelpper = new ImpostosHelpper();
						impostosHelpper.recalculaPrecosSubst(result);
					}

					// BASENUMERACAO=S leaves the note unconfirmed.
					if ("S".equals(topFaturaVO.asString("BASENUMERACAO"))) {
						//Sinaliza apenas pre-nota
					} else {
						if (podeConfirmar()) {
							// When cut items are not validated, confirmation proceeds despite
							// warnings and the approval release is ignored for this session.
							boolean confirmarMesmoComAvisos = !paramValidarCortadas;
							BarramentoRegra barramento = BarramentoRegra.build(CentralFaturamento.class, "regrasConfirmacaoSilenciosa.xml", AuthenticationInfo.getCurrent());
							// The previous session value is restored in finally, so it does not
							// leak past this confirmation even if it throws.
							Boolean oldValue = (Boolean)JapeSession.getProperty("ignorar.liberacao.alcada");
							try {
								if (confirmarMesmoComAvisos) {
									JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.TRUE);
								}
								ConfirmacaoNotaHelper.confirmarNota(cabVO.asBigDecimal("NUNOTA"), barramento, confirmarMesmoComAvisos);
							} finally {
								if (confirmarMesmoComAvisos) {
									JapeSession.putProperty("ignorar.liberacao.alcada", oldValue);
								}
							}
							// The header is reloaded because confirmation changes it in the
							// database. Line 343 writes back this reloaded version.
							cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { cabVO.asBigDecimal("NUNOTA") });
							cabVO = (DynamicVO) cabEntity.getValueObject();

							if (!(barramento.getLiberacoesSolicitadas().isEmpty()) || !(barramento.getMensagens().isEmpty())) {
								mensagens.add("Nro \u00danico: " + cabVO.asBigDecimal("NUNOTA") + ". ");
								mensagens.addAll(barramento.getMensagens());
							}

							// A missing attribute counts as non-optional printing.
							boolean ehImpressaoOpcional = barramento.getAttribute("br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper.Impressao.Opcional") != null && ((Boolean) barramento.getAttribute("br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper.Impressao.Opcional")).booleanValue();
							if (ehImpressaoOpcional) {
								notasImpressaoOpcional.add(cabVO.asBigDecimal("NUNOTA"));
							}
							impressoesSolicitadas.addAll(barramento.getImpressoesSolicitadas());
						}
					}
				}

				// The apportionment is built here only when it was not copied from the origin.
				if (!ehRateioCopiado) {
					CentralCabecalhoNota ccn = new CentralCabecalhoNota();
					
					ccn.inicializaNota(cabVO);

					// With RATAUTPROD=S and an apportionment at the origin, one is created
					// directly. Otherwise processaRateio runs first, and creation is the fallback.
					if ("S".equals(topFaturaVO.asString("RATAUTPROD")) && possuiRateioNaOrigem(cabVO.asBigDecimal("NUNOTA"))) {
						ccn.criarRateioParaNota(false);
					} else if (!ccn.processaRateio()) {
						ccn.criarRateioParaNota();
					}
					
				}

				cabEntity.setValueObject((EntityVO)cabVO);
				// Financial totals are validated only after the header has been written.
				CentralFinanceiro.validarTotalFinanceiro(nuNotaDest, true);

				notasFaturadas.add(cabVO.asBigDecimal("NUNOTA"));
			}
		}

		// Com validacao previa de estoque e sem itens, consulta queContBoleto.sql para decidir se repete o processamento na segunda fase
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

		//Aprova o cupom faturado
		if (paramAprovarCupomFat && ("S".equals(topFaturaVO.asString("CUPOMFISCAL")) || ComercialUtils.ehCFSAT(topFaturaVO))) {
			try {
				PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { result });
				DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
				// Writes only when the coupon is not yet approved.
				if (!cabVO.asBoolean("APROVADO")) {
					cabVO.setProperty("APROVADO", "S");
					cabEntity.setValueObject((EntityVO)cabVO);
				}
				//Confirma o cupom, condicionado a aprovação do cupom.
				if (paramImpCupomConf && podeConfirmar()) {
					boolean confirmarMesmoComAvisos = !paramValidarCortadas;
					BarramentoRegra barramento = BarramentoRegra.build(CentralFaturamento.class, "regrasConfirmacaoSilenciosa.xml", AuthenticationInfo.getCurrent());
					ConfirmacaoNotaHelper.confirmarNota(cabVO.asBigDecimal("NUNOTA"), barramento, confirmarMesmoComAvisos);

					if (!(barramento.getLiberacoesSolicitadas().isEmpty()) || !(barramento.getMensagens().isEmpty())) {
						mensagens.add("Nro \u00danico: " + cabVO.asBigDecimal("NUNOTA") + ". ");
						mensagens.addAll(barramento.getMensagens());
					}
				}
			} catch (Exception e) {
			}
		}

		// Se a TOP de origem nao gera controle de separacao e marca como nao pendente,
		// os itens pendentes da nota de origem passam a nao pendentes
        if (!ComercialUtils.temSeparacao(cabOrigemVO.asDymamicVO("TipoOperacao"), cabOrigemVO)
                && !cfg.isDeixarItemPendente() && "S".equals(cabOrigemVO.asString("TipoOperacao.MARCARNAOPENDENTE"))) {
			// Runs only when the origin TOP has no separation control, items are not kept pending,
			// and MARCARNAOPENDENTE=S.
			Collection<?> itensPendentes = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("ItemNota", "this.NUNOTA = ? and this.PENDENTE = 'S'",
									   new Object[] { cabOrigemVO.asBigDecimal("NUNOTA") }));
			Iterator<?> ite = itensPendentes.iterator();
			while (ite.hasNext()) {
				PersistentLocalEntity iteEntity = (PersistentLocalEntity) ite.next();
				DynamicVO iteVO = (DynamicVO) iteEntity.getValueObject();
				iteVO.setProperty("PENDENTE", "N");
				iteEntity.setValueObject((EntityVO)iteVO);
			}
		}
		
		// Desembute a ST das despesas acessorias quando o parceiro exigir
		if(result.intValue() != 0) {
			PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{result});
			DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
			// ST is removed only when the partner's RETSTVENDA is A, at least one accessory
			// expense is positive, and ST or IPI is positive.
			boolean retirarSTDasDespesasAcessorias = "A".equals(cabVO.asString("Parceiro.RETSTVENDA"));
			boolean temDespesasAcessorias = (cabVO.asDouble("VLRFRETE") > 0 || cabVO.asDouble("VLREMB") > 0 || cabVO.asDouble("VLRSEG") > 0 || cabVO.asDouble("VLRJURO") > 0 || cabVO.asDouble("VLRDESTAQUE") > 0);
			boolean temStOuIpi = (cabVO.asDouble("VLRSUBST") > 0 || cabVO.asDouble("VLRIPI") > 0);
			
			if(retirarSTDasDespesasAcessorias && temDespesasAcessorias && temStOuIpi) {
				desembutirSTdasDespesasAcessorias(cabEntity);
			}
		}
		
        return result;
    }

	/**
	 * Raises CORE_E06695 if another note of the same TIPMOV already references this origin in
	 * TGFVAR. Otherwise it returns normally. The result set is closed on both paths, before the
	 * throw on the error path.
	 */
	private void verificaExisteOutraNotaDevolucao(DynamicVO cabOrigemVO, String tipMov) throws Exception {

		BigDecimal NuNota = cabOrigemVO.asBigDecimal("NUNOTA");

		NativeSql existeOutraNotaDevolucao = null;

			existeOutraNotaDevolucao = new NativeSql(jdbcWrapper);
		existeOutraNotaDevolucao.appendSql("SELECT DISTINCT 1");
		existeOutraNotaDevolucao.appendSql(" FROM TGFVAR V");
		existeOutraNotaDevolucao.appendSql(" JOIN TGFCAB C ON C.NUNOTA = V.NUNOTA");
		existeOutraNotaDevolucao.appendSql(" WHERE V.NUNOTAORIG = :NUNOTA");
		existeOutraNotaDevolucao.appendSql(" AND C.TIPMOV = :TIPMOV");

		existeOutraNotaDevolucao.setNamedParameter("NUNOTA", NuNota);
		existeOutraNotaDevolucao.setNamedParameter("TIPMOV", tipMov);

		ResultSet rset = existeOutraNotaDevolucao.executeQuery();
		if (rset.next()) {
			rset.close();
			throw (EstoqueBusinessException)SKError.registry(TSLevel.ERROR,"CORE_E06695",new EstoqueBusinessException("Não possui quantidade de itens pendentes para devolução, " +
					"verifique em 'Outras Opções' no menu 'Documentos Relacionados'.","WEST000039"));
		} else {
			rset.close();
		}
	}

    //Retirar o ST de fretes, seguros, despesas acessorias et caetera
    private void desembutirSTdasDespesasAcessorias(PersistentLocalEntity cabEntity) throws Exception {
    	DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
    	
    	// Precisamos atualizar os valores de despesas acessórias e frete
    	ImpostosHelpper impostosHelpper = new ImpostosHelpper();
    	// The proportional calculation runs before the TGFDIN sums are read below.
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
            
            // The aggregate query always returns one row. When the note has no matching TGFDIN
            // rows the SUMs are NULL, getDouble reads 0, and nothing is adjusted.
            if (rset.next() && rset.getDouble("TOTAL_IMP") > 0) {
            	
            	// Each expense is adjusted only when it is positive. This also keeps the divisor
            	// in ajustaVlrDespAcessoriaSTEmbutido non-zero.
            	if (cabVO.asDouble("VLRFRETE") > 0) {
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
            		            	
            	// The adjusted expenses are stored before a fresh ImpostosHelpper loads the
            	// header. The first helper was loaded with the old values.
            	cabEntity.setValueObject((EntityVO) cabVO);
            	
            	// Atualizar as alíquotas como base nos novos valores do cabeçalho 
            	impostosHelpper = new ImpostosHelpper();
            	impostosHelpper.carregarNota(cabVO);
            	impostosHelpper.recalculaICMSCab();
            	
            	ImpostosHelpper.ResultadoTotalItens resultadoTotalItens = impostosHelpper.calcularTotalItens(cabVO.asBigDecimalOrZero("NUNOTA"), true);
            	
            	cabVO.setProperty("VLRNOTA", impostosHelpper.calcularTotalNota(cabVO.asBigDecimalOrZero("NUNOTA"), resultadoTotalItens));
            	
            	cabEntity.setValueObject((EntityVO) cabVO);
            	
            	//Refazer o financeiro obrigatoriamente;
        		CentralFinanceiro financeiro = new CentralFinanceiro();
        		// The financial is rebuilt after VLRNOTA is recalculated and stored.
        		financeiro.inicializaNota(cabVO.asBigDecimalOrZero("NUNOTA"));
        		financeiro.refazerFinanceiro();
            }
            
            // apagamos os impostos e as bases calculadas (não digitados) das despesas acessórias
    		FinderWrapper delFinder = null;
    		
    		// This runs whether or not any expense was adjusted. It keeps typed rows (DIGITADO =
    		// 'S') and covers more codes than the query above: CODIMP 1, 6, 7 and CODINC 8 as
    		// well.
    		delFinder = new FinderWrapper("ImpostoItemNota", "this.NUNOTA = ? and this.DIGITADO <> 'S' and this.CODIMP IN (1,2,3,6,7) and this.CODINC IN (3,4,5,6,7,8)", new Object[] {cabVO.asBigDecimalOrZero("NUNOTA")});
    		dwfEntityFacade.removeByCriteria(delFinder);
            
        } finally {
        	JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(queTotaisDespAcessorias);
        }
    }

    private BigDecimal ajustaVlrDespAcessoriaSTEmbutido(boolean desembutirIPI, BigDecimal valor, BigDecimal vlrST, BigDecimal vlrIPI) {
    	BigDecimal novoValor = valor;
    	BigDecimal vlrTotalImpostos = BigDecimalUtil.getValueOrZero(vlrST);
    	
    	if (desembutirIPI) {
    		vlrTotalImpostos = vlrTotalImpostos.add(BigDecimalUtil.getValueOrZero(vlrIPI));
    	}
    	
    	// With no positive tax total the value comes back unchanged. IPI only counts when the TOP
    	// embeds it (IPIEMBUT).
    	if (vlrTotalImpostos.doubleValue() > 0) {
    		// Antes de alterar o valor do frete removemos os impostos que foram cobrados se há ST ou IPIEMBUT na TOP de faturamento
    		BigDecimal valorComImpostos = valor.add(vlrTotalImpostos);
    		
    		// Treats valor as already holding the taxes and takes them out proportionally: valor /
    		// ((valor + taxes) / valor). With a freight of 100.00 and 10.00 of ST it gives 100 /
    		// 1.1 = 90.909..., rounded to 90.91. It divides by valor, so callers must pass a
    		// non-zero value.
    		novoValor = BigDecimalUtil.getRounded(valor.divide(valorComImpostos.divide(valor, mathCtx), mathCtx), 2);
    	}
    	
    	return novoValor;
    }

    private void duplicaRelacionamentoCab(String entityName,
    		BigDecimal nuNotaOrig, BigDecimal nuNotaDest) throws Exception {
    	EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
    	DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {nuNotaOrig});
    	// The rows come from the original header's relation and are re-created under nuNotaDest.
    	Collection<DynamicVO> destino = cabVO.asCollection(entityName);
    	for (DynamicVO destinoVO : destino) {
    		// References are cleared so the copy is created as a new row under the new NUNOTA.
    		destinoVO.clearReferences();
    		destinoVO.setProperty("NUNOTA", nuNotaDest);

    		// Atribui nova sequência às entidades que a têm na chave
    		if ("MotoristaCTe".equals(entityName)) {
    			destinoVO.setProperty("SEQMOT", BigDecimal.valueOf(this.sequenciaMot++));
    		}

    		if ("SeguroTransporte".equals(entityName)) {
    			destinoVO.setProperty("SEQSEG", BigDecimal.valueOf(this.sequenciaST++));
    		}

    		if ("UnidadeMedida".equals(entityName)) {
    			destinoVO.setProperty("SEQMED", BigDecimal.valueOf(this.sequenciaUM++));
    		}
    		if ("DocumentoAnterior".equals(entityName)) {
    			destinoVO.setProperty("SEQDANT", BigDecimal.valueOf(this.sequenciaDA++));
    		}
    		if ("NotaConhecimentoTransporte".equals(entityName)) {
    			destinoVO.setProperty("SEQUENCIA", BigDecimal.valueOf(this.sequenciaNT++));
    		}
    		if ("ValePedagio".equals(entityName)) {
    			destinoVO.setProperty("SEQUENCIA", BigDecimal.valueOf(this.sequenciaVP++));
    		}
    		if ("ComissaoMultipla".equals(entityName)) {
    			destinoVO.setProperty("CODVEND", BigDecimal.valueOf(this.sequenciaCM++));
    		}
    		if ("ColetaEntregaPorNota".equals(entityName)) {
    			destinoVO.setProperty("SEQUENCIA", BigDecimal.valueOf(this.sequenciaCEN++));
    		}

    		dwfFacade.createEntity(entityName, (EntityVO) destinoVO);
    	}
    }

    /**
     * Returns false only when the TOP has a conferencia configuration whose MOMENTOCONFERENCIA is
     * "C". Without a configuration it returns true.
     */
    private boolean podeConfirmar() {
        boolean result = true;
        DynamicVO configConferenciaVO = topFaturaVO
                .asDymamicVO("ConfiguracaoConferencia");
        if ((configConferenciaVO != null)
                && ("C".equals(configConferenciaVO
                .asString("MOMENTOCONFERENCIA")))) {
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
        // Joining on DHALTER = DHTIPOPER picks the TOP version recorded on the note.
        queValidaDAV.appendSql("AND TPO.DHALTER = CAB.DHTIPOPER ");

        queValidaDAV.setNamedParameter("NUNOTA", nuNota);
        ResultSet rset = queValidaDAV.executeQuery();
        // With no row, baseNumeracao is "", so a cupom fiscal TOP rejects the note.
        String baseNumeracao = rset.next() ? rset.getString("BASENUMERACAO")
                : "";
        rset.close();

        if ((!"A".equals(baseNumeracao))
                && ("S".equals(topFaturaVO.asString("CUPOMFISCAL"))))
            throw (Exception) SKError.registry(
                    TSLevel.ERROR,
                    "CORE_E04679",
                    new Exception(
                            "Só é permitido faturar para cupom fiscal pedido 'DAV'."));
    }

    public BigDecimal gerarNotaComplementoCupomFiscal(
            Collection<BigDecimal> notasSelecao, String nuCupons,
            JdbcWrapper jdbc) throws Exception {
        this.jdbcWrapper = jdbc;
        // The first note of the selection is the origin. An empty selection fails here, because
        // iterator().next() throws.
        abreCabecalhoNotaOrigem((BigDecimal) notasSelecao.iterator().next(),
                true, true);

        this.topFaturaVO = ComercialUtils.getTopImpFiscal(cabOrigemVO
                .asBigDecimal("CODEMP"));
        this.cfg.setSerie(ComercialUtils.getSerieImpFiscal(cabOrigemVO
                .asBigDecimal("CODEMP")));
        this.cfg.setTipMov(cabOrigemVO.asString("TIPMOV"));
        this.cfg.setDtEntSai(TimeUtils.getNow());

        NativeSql queSomaIte = new NativeSql(this.jdbcWrapper);
        queSomaIte
                .appendSql(" SELECT * FROM TGFITE WHERE (SEQUENCIA > 0) AND ")
                .appendSql(
                        SQLUtils.buildINClauseByValues("NUNOTA", notasSelecao));
        // For the lot-closing TOP, items with USOPROD 'M' are left out.
        if (this.cabOrigemVO.asInt("CODTIPOPER") == this.paramTopFechaLote) {
            queSomaIte.appendSql(" AND (USOPROD <> 'M') ");
        }

        ResultSet rset = queSomaIte.executeQuery();
        // The cursor stays on the first item row when it is handed to inclui below.
        if (!rset.next()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04680",
                    new Exception("Não encontramos produtos. Cancelando a operação."));
        }

        DynamicVO cabVO = (DynamicVO) incluiCab(true, null).getValueObject();

        // Discounts are summed only when several notes are merged. With one note, the values
        // incluiCab set are kept. Null sums become zero.
        if (notasSelecao.size() > 1) {
            NativeSql queSumDescCab = new NativeSql(this.jdbcWrapper);
            queSumDescCab
                    .appendSql(" SELECT SUM(CAB.VLRDESCTOTITEM) AS VLRDESCTOTITEM ");
            queSumDescCab.appendSql(" , SUM(CAB.VLRDESCTOT) AS VLRDESCTOT ");
            queSumDescCab
                    .appendSql(" , SUM(CAB.VLRDESCSERV) AS VLRDESCSERV ");

            queSumDescCab.appendSql(" FROM TGFCAB CAB ");
            queSumDescCab.appendSql(" WHERE CAB.NUNOTA <> 0 ");
            queSumDescCab
                    .appendSql(" AND ")
                    .appendSql(
                            SQLUtils.buildINClauseByValues("CAB.NUNOTA",
                                    notasSelecao));

            ResultSet rsetQueSumDescCab = queSumDescCab.executeQuery();

            if (rsetQueSumDescCab.next()) {
                cabVO.setProperty("VLRDESCTOTITEM", BigDecimalUtil
                        .getValueOrZero(rsetQueSumDescCab
                                .getBigDecimal("VLRDESCTOTITEM")));
                cabVO.setProperty("VLRDESCTOT", BigDecimalUtil
                        .getValueOrZero(rsetQueSumDescCab
                                .getBigDecimal("VLRDESCTOT")));
                cabVO.setProperty("VLRDESCSERV", BigDecimalUtil
                        .getValueOrZero(rsetQueSumDescCab
                                .getBigDecimal("VLRDESCSERV")));
            }
        }

        cabVO.setProperty("NUMCOTACAO", null);
        cabVO.setProperty("CODFUNC", null);
        
        // For NFC-e the observation is always written. Otherwise it is written only when nuCupons
        // is non-empty.
        if (ComercialUtils.ehModeloDocumentoFiscalNFCE(this.cabOrigemVO)) {
        	cabVO.setProperty("OBSERVACAO", "Baseado em NFC-e(s): " + nuCupons);
        } else if(StringUtils.getEmptyAsNull(nuCupons) != null) {
        	cabVO.setProperty("OBSERVACAO", "CUPOM FISCAL: " + nuCupons);
        }

        BigDecimal result = inclui(cabVO, rset, null, true, true, notasSelecao);
        // The CFO is updated only when inclui returned a non-zero note number.
        if (result.intValue() != 0) {
            ImpostosHelpper impostosHelpper = new ImpostosHelpper();
            impostosHelpper.carregarNota(cabVO);

            impostosHelpper.atualizaCFO(cabVO.asBigDecimal("NUNOTA"));
        }
        BigDecimal nuNotaOrig = this.cabOrigemVO.asBigDecimal("NUNOTA");
        duplicarLancComissao(nuNotaOrig, result);
        duplicarColetaEntrega(nuNotaOrig, result);

        // The header is re-read so the liberação copy sees the persisted TipoOperacao.
        cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO(
                "CabecalhoNota", new Object[]{result});
        LiberacaoAlcadaHelper
                .duplicaLib(this.jdbcWrapper, nuNotaOrig, result, cabVO
                        .asDymamicVO("TipoOperacao"));
        if (this.paramCopiaRatCen) {
            ComercialUtils.duplicarRateio(nuNotaOrig, result,
                    this.dwfEntityFacade);
        }

        return result;
    }

    private void proporcional(DynamicVO itemVO, BigDecimal qtdOri,
                              BigDecimal qtdEnt) {
        // If either quantity is null or zero, the product is 0 and no field is rescaled. This also
        // keeps qtdOri from being a zero divisor.
        if ((BigDecimalUtil.getValueOrZero(qtdOri).doubleValue() * BigDecimalUtil
                .getValueOrZero(qtdEnt).doubleValue()) != 0.0) {
            for (int i = 0; i < CAMPOS_TOTAL_ITEM.length; i++) {
                double valor = itemVO.asDouble(CAMPOS_TOTAL_ITEM[i]);
                // This reads as valor > 0 || (!paramDescIndenizacao && !isSetNull...). With
                // paramDescIndenizacao on, only positive values are rescaled. With it off, zero
                // BASEISS/VLRISS under the ISS parameter are left untouched.
                if ((valor > 0.0)
                        || (!this.paramDescIndenizacao)
                        && (!isSetNullBaseVlrISSQuandoZerado(CAMPOS_TOTAL_ITEM[i],
                        valor)))
                    itemVO.setProperty(
                            CAMPOS_TOTAL_ITEM[i],
                            BigDecimalUtil.getRounded(valor
                                    / qtdOri.doubleValue()
                                    * qtdEnt.doubleValue(), 2));
            }
        }
    }

    /**
     * True only when the parameter is on, the field is BASEISS or VLRISS, and the value is exactly
     * zero.
     */
    public boolean isSetNullBaseVlrISSQuandoZerado(String fieldName, double valor) {
        return (this.paramForcarBaseVlrISSNuloFaturQuandoZerado)
                && (Arrays.asList(new String[]{"BASEISS", "VLRISS"})
                .contains(fieldName)) && (valor == 0.0D);
    }

	private static class SessaoFaturamento {
		AuthenticationInfo authInfo;
		Collection pedidos;
		String id = UIDGenerator.getNextID();

		public SessaoFaturamento() {
			this.id = UIDGenerator.getNextID();
		}
	}

	public boolean recalcularPreco(DynamicVO cabVO, DynamicVO itemVO, DynamicVO cabOrigemVO, DynamicVO topDestinoVO) throws Exception {
		boolean refazerDesconto = false;

		// An item that is fully discounted (VLRDESC equals VLRTOT and is not zero) keeps its
		// price, and no discount recalculation is requested.
		if (paramDescIndenizacao && "D".equals(itemVO.asString("USOPROD")) && itemVO.asDouble("VLRTOT") == itemVO.asDouble("VLRDESC") && itemVO.asDouble("VLRDESC") != 0) {
			return refazerDesconto;
		}

		BigDecimal vlrUnit;
		BigDecimal antVlrUnit = itemVO.asBigDecimalOrZero("VLRUNIT");
		vlrUnit = BigDecimal.ZERO;

		DynamicVO topOrigemVO = cabOrigemVO.asDymamicVO("TipoOperacao");
		DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemVO.asBigDecimal("CODPROD") });
		// A code found in this list selects cost price. Such a code takes precedence over every
		// currency and price-table rule below.
		if (StringUtils.getEmptyAsNull(topDestinoVO.asString("USARPRECOCUSTO")) != null && "R-E-G-M-V-L-Z-S".indexOf(topDestinoVO.asString("USARPRECOCUSTO")) > -1) {

			vlrUnit = ComercialUtils.obtemPrecoCusto(topDestinoVO.asString("USARPRECOCUSTO"), ComercialUtils.trimControleEstoque(itemVO.asString("CONTROLE")),
					ComercialUtils.getEmpresaParaCusto(cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODEMPNEGOC"), cabVO.asString("TIPMOV")),
					itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asBigDecimal("CODPROD"));
		} else if ("D".equals(topOrigemVO.asString("USARPRECOCUSTO")) && "P".equals(topDestinoVO.asString("USARPRECOCUSTO"))) {
			Boolean usaCotOrig = MGECoreParameter.getParameterAsBoolean("com.atualiza.vlrunit.cotacao.nota.origem");
			if (usaCotOrig) {
				// A stored rate on the origin note is applied directly. Otherwise the currency
				// quote at the origin negotiation date is used.
				if (cabOrigemVO.asBigDecimalOrZero("VLRMOEDA").compareTo(BigDecimal.ZERO) > 0) {
					vlrUnit = BigDecimalUtil.getRounded(cabOrigemVO.asBigDecimalOrZero("VLRMOEDA").multiply(antVlrUnit), getDecVlrUnit(itemVO, prodVO));
				} else {
					vlrUnit = ComercialUtils.getCotacaoMoeda(cabOrigemVO.asBigDecimal("CODMOEDA"), cabOrigemVO.asTimestamp("DTNEG"), antVlrUnit);
				}
			} else {
				// The quote is taken at the destination note's negotiation date.
				vlrUnit = ComercialUtils.getCotacaoMoeda(cabOrigemVO.asBigDecimal("CODMOEDA"), cabVO.asTimestamp("DTNEG"), antVlrUnit);
			}
		} else if ("D".equals(topDestinoVO.asString("USARPRECOCUSTO"))) {
			// The value is brought from the origin negotiation date to the destination negotiation
			// date.
			vlrUnit = ComercialUtils.atualizarValorMoeda(antVlrUnit, cabOrigemVO.asBigDecimal("CODMOEDA"), cabOrigemVO.asTimestamp("DTNEG"), cabVO.asTimestamp("DTNEG"));
		} else {
			Timestamp datRecalFat = null;
			// Without a billing date, the movement date is used for the price table lookup.
			if (cabVO.asTimestamp("DTFATUR") == null) {

				datRecalFat = cabVO.asTimestamp("DTMOV");
			} else
				datRecalFat = cabVO.asTimestamp("DTFATUR");

			// When a note is being duplicated, a currency operation converts with the origin
			// note's rate below.
			boolean ehDuplicacaoNota = JapeSession.getProperty("Cabecalho.nunota.duplicando") != null;

			BigDecimal nuTab = ComercialUtils.getNumeroUnicoTabela(cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODVEND"),
					cabVO.asBigDecimal("CODTIPVENDA"), itemVO.asBigDecimal("CODLOCALORIG"), datRecalFat);
			
			vlrUnit = ComercialUtils.obtemPreco3(nuTab, itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), datRecalFat, itemVO.asString("CONTROLE"));

			vlrUnit = aplicarReducaoFOB(cabVO, prodVO, vlrUnit);

			if (CalculoPrecoDinamico.isCalcularPrecoDinamico(cabVO)) {
				if (calculoPrecoDinamico == null) {
					calculoPrecoDinamico = new CalculoPrecoDinamico();
				}
				CalculoPrecoDinamico.CalculoPrecoDinamicoParam param = new CalculoPrecoDinamico.CalculoPrecoDinamicoParam();
				param.setCabVO(cabVO);
				param.setCodProd(itemVO.asBigDecimalOrZero("CODPROD"));
				// Dynamic pricing is asked for one unit, with the total equal to the unit price.
				// The item quantity goes only as the dynamic quantity, so the result stays a unit
				// price.
				param.setQtdNeg(BigDecimal.ONE);
				param.setQtdDinamica(itemVO.asBigDecimalOrZero("QTDNEG"));
				param.setVlrTot(vlrUnit);
				param.setVlrUnit(vlrUnit);
				param.setCodLocalOrig(itemVO.asBigDecimalOrZero("CODLOCALORIG"));
				CalculoPrecoDinamico.CalculoPrecoDinamicoResult result = calculoPrecoDinamico.calcularPreco(param);
				vlrUnit = result.getPrecoDinamico();
			}

			if ("P".equals(topDestinoVO.asString("USARPRECOCUSTO")) && "S".equals(topDestinoVO.asString("OPERCOMMOEDA")) && cabOrigemVO.asBigDecimal("CODMOEDA") != null && ehDuplicacaoNota) {
				if (cabOrigemVO.asBigDecimalOrZero("VLRMOEDA").compareTo(BigDecimal.ZERO) > 0) {
					vlrUnit = BigDecimalUtil.getRounded(cabOrigemVO.asBigDecimalOrZero("VLRMOEDA").multiply(vlrUnit), getDecVlrUnit(itemVO, prodVO));
				} else {
					vlrUnit = ComercialUtils.getCotacaoMoeda(cabOrigemVO.asBigDecimal("CODMOEDA"), cabVO.asTimestamp("DTNEG"), vlrUnit);
				}
			} else if (prodVO.asInt("CODMOEDA") != 0) {
				vlrUnit = ComercialUtils.getCotacaoMoeda(prodVO.asBigDecimal("CODMOEDA"), cabVO.asTimestamp("DTNEG"), vlrUnit);
			}

			if (BigDecimalUtil.getValueOrZero(vlrUnit).doubleValue() > 0) {
				BigDecimal antPercDesc = itemVO.asBigDecimalOrZero("PERCDESC");

				ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(itemVO.asBigDecimal("CODPROD"));
				pui.setVlrUnit(vlrUnit);
				pui.setPercDesc(itemVO.asBigDecimal("PERCDESC"));
				ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, cabVO.asDymamicVO("TipoNegociacao"));

				itemVO.setProperty("VLRUNIT", pui.getVlrUnit());
				// PERCDESC is put back to its earlier value. Only the unit price adjusted by the
				// negotiation type is kept.
				itemVO.setProperty("PERCDESC", antPercDesc);
				vlrUnit = itemVO.asBigDecimal("VLRUNIT");
			}
		}

		// A zero result or an unchanged price leaves the item untouched, including VLRTOT and the
		// discount flag.
		if (BigDecimalUtil.getValueOrZero(vlrUnit).doubleValue() != 0.0 && BigDecimalUtil.getValueOrZero(antVlrUnit).doubleValue() != BigDecimalUtil.getValueOrZero(vlrUnit).doubleValue()) {

			boolean volumeIgual = prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));
			DynamicVO volAltVO = !volumeIgual ? UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"), cabVO.asString("TIPMOV")) : null;
			boolean volumeAlternativo = !volumeIgual && volAltVO != null;

			if (volumeAlternativo) {
				// For an alternate unit the standard price is scaled by MULTIPVLR. For example,
				// 10.00 times 12 gives 120.00 per box.
				vlrUnit = BigDecimalUtil.getRounded(vlrUnit.multiply(volAltVO.asBigDecimal("MULTIPVLR"), mathCtx), getDecVlrUnit(itemVO, prodVO));
				itemVO.setProperty("VLRUNIT", vlrUnit);
				itemVO.setProperty("VLRUNIDPAD", itemVO.asBigDecimalOrZero("VLRUNIT"));
				itemVO.setProperty("VLRCUS", itemVO.asBigDecimalOrZero("VLRUNIT"));
			} else {
				itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrUnit, getDecVlrUnit(itemVO, prodVO)));
				itemVO.setProperty("VLRUNIDPAD", itemVO.asBigDecimal("VLRUNIT"));
				// Purchases round cost to the configured cost decimals. Other movements copy the
				// rounded unit price.
				itemVO.setProperty("VLRCUS", ComercialUtils.ehCompra(cabVO.asString("TIPMOV")) ? BigDecimalUtil.getRounded(vlrUnit, paramDecimaisCusto) : itemVO.asBigDecimalOrZero("VLRUNIT"));
			}

			// VLRTOT changes below, so a nonzero percentage tells the caller that VLRDESC must be
			// recomputed.
			if (itemVO.asDouble("PERCDESC") != 0.0) {
				refazerDesconto = true;
			}

			itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimal("QTDNEG"), itemVO.asBigDecimal("VLRUNIT")));
		}

		return refazerDesconto;
	}

	private BigDecimal aplicarReducaoFOB(DynamicVO cabVO, DynamicVO prodVO, BigDecimal vlrUnit) throws Exception {
		boolean paramUsaPercDescFobVenda = MGECoreParameter.getParameterAsBoolean("mgecom.usa.perc.desconto.fob.cabecalho.nota.venda");
		boolean ehVenda = ComercialUtils.ehVenda(cabVO.asString("TIPMOV"));

		vlrUnit = BigDecimalUtil.getValueOrZero(vlrUnit);

		if (paramUsaPercDescFobVenda && ehVenda && cabVO.asDouble("PERCDESCFOB") > 0 && vlrUnit.doubleValue() != 0) {
			BigDecimal percDescFOB = cabVO.asBigDecimalOrZero("PERCDESCFOB");
			// The reduction is rounded to the product's DECVLR before it is subtracted. For
			// example, 200.00 at 5% gives 10.00, so the price becomes 190.00.
			BigDecimal reducaoFOB = BigDecimalUtil.getRounded(vlrUnit.multiply(percDescFOB).divide(BigDecimal.valueOf(100), mathCtx), prodVO.asInt("DECVLR"));
			vlrUnit = vlrUnit.subtract(reducaoFOB, mathCtx);
		}

		return vlrUnit;
	}

	public void refazVlrDesc(DynamicVO itemVO, DynamicVO prodVO) {
		// VLRDESC is VLRTOT * PERCDESC / 100 rounded to 2 places. With rounding enabled, the value
		// per unit is rounded to DECVLR first. For example, 100.00 at 10% over 3 units gives 3.33
		// * 3 = 9.99.
		BigDecimal vlrDesc = BigDecimalUtil.getRounded(itemVO.asDouble("VLRTOT") * itemVO.asDouble("PERCDESC") / 100.0D, 2);
		BigDecimal qtdNeg = itemVO.asBigDecimalOrZero("QTDNEG");
		if (paramArredondaPercDesc) {
			vlrDesc = BigDecimalUtil.getRounded(BigDecimalUtil.getRounded(vlrDesc.doubleValue() / qtdNeg.doubleValue(), prodVO.asInt("DECVLR")).doubleValue() * qtdNeg.doubleValue(), 2);
		}
		itemVO.setProperty("VLRDESC", vlrDesc);
	}

	private String registrarSessaoFaturamento(Collection pedidos) throws Exception {
		// The check and the insert share one lock, so two sessions cannot both claim the same
		// order.
		synchronized (faturamentosEmAndamento) {
			ServiceContext ctx = ServiceContext.getCurrent();
			if (ctx == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04681", new Exception("Erro interno. Não existe um ServiceContext disponível."));
			}
			Iterator ite = faturamentosEmAndamento.entrySet().iterator();
			while (ite.hasNext()) {
				SessaoFaturamento sf = (SessaoFaturamento) ((Map.Entry) ite.next()).getValue();
				Iterator ite2 = sf.pedidos.iterator();
				while (ite2.hasNext()) {
					BigDecimal nuNota = (BigDecimal) ite2.next();
					// A session is rejected if any of its orders is already held by another
					// session. The message names that session's user.
					if (pedidos.contains(nuNota)) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04682", new Exception("O pedido " + nuNota + " já está sendo faturado neste momento pelo usuário " + sf.authInfo.getName() + ".\n Verifique seu filtro e tente novamente."));
					}
				}
			}
			SessaoFaturamento novaSessao = new SessaoFaturamento();
			novaSessao.authInfo = (AuthenticationInfo) ctx.getAutentication();
			// A copy of the list is stored, so the session keeps its own collection.
			novaSessao.pedidos = new ArrayList(pedidos);
			faturamentosEmAndamento.put(novaSessao.id, novaSessao);
			return novaSessao.id;
		}
	}

	private void setVlrMoeda(Map<BigDecimal, BigDecimal> vlrMoedaPorNota, BigDecimal nunotaOrigem) throws Exception {
		// With no entry for this origin note, cfg keeps whatever currency value it already had.
		if (vlrMoedaPorNota != null && !vlrMoedaPorNota.isEmpty() && vlrMoedaPorNota.containsKey(nunotaOrigem)) {
			cfg.setVlrMoeda(vlrMoedaPorNota.get(nunotaOrigem));
		}
	}

	private void somarPrecoMP(BigDecimal nuNota) throws Exception {
		NativeSql queSomaMP = new NativeSql(jdbcWrapper);
		queSomaMP.loadSql(CentralFaturamento.class, "queSomaMP.sql");
		queSomaMP.setNamedParameter("NUNOTA", nuNota);
		ResultSet rset = queSomaMP.executeQuery();

		while (rset.next()) {
			BigDecimal vlrTot = BigDecimalUtil.getRounded(rset.getDouble("VLRTOT"), 2);
			Collection itens = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("ItemNota", "this.NUNOTA = ? and this.SEQUENCIA = ? and this.VLRTOT <> ?", new Object[] { nuNota, rset.getBigDecimal("SEQUENCIAORIG"), vlrTot }));
			if (!itens.isEmpty()) {
				PersistentLocalEntity itemEntity = (PersistentLocalEntity) itens.iterator().next();
				DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
				itemVO.setProperty("VLRTOT", vlrTot);
				itemVO.setProperty("VLRCUS", rset.getBigDecimal("VLRCUS"));
				itemVO.setProperty("VLRDESC", rset.getBigDecimal("VLRDESC"));
				// The percentage is taken against the total without services, not against VLRTOT.
				// The unit price below is total divided by quantity, rounded to 4 places.
				itemVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(rset.getDouble("VLRDESC") / rset.getDouble("TOTSEMSERVICO") * 100.0D, 2));
				itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrTot.doubleValue() / itemVO.asDouble("QTDNEG"), 4));
				itemEntity.setValueObject((EntityVO) itemVO);
			}
		}

		// This removes items of the note that have usage other than S or D and that no item of the
		// same note names as origin. It applies only when the item came from another note whose
		// line is itself an original. All four placeholders receive the same note number.
		StringBuffer delPaiSemFilho = new StringBuffer();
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
		dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNota", delPaiSemFilho.toString(), new Object[] { nuNota, nuNota, nuNota, nuNota }));
	}

	private void swapCodEmp(DynamicVO cabVO) {
		// The companies are swapped only for one note per order when a sale becomes a purchase
		// between different companies. In that case the load order is cleared.
		if (cfg.umaNotaPorPedido && "C".equals(cfg.getTipMovDest()) && "V".equals(cabOrigemVO.asString("TIPMOV")) && cabVO.asInt("CODEMP") != cabVO.asInt("CODEMPNEGOC")) {
			BigDecimal swap = cabVO.asBigDecimal("CODEMP");
			cabVO.setProperty("CODEMP", cabVO.getProperty("CODEMPNEGOC"));
			cabVO.setProperty("CODEMPNEGOC", swap);
			cabVO.setProperty("ORDEMCARGA", null);
			transfVendaCompra = true;
		} else {
			transfVendaCompra = false;
			// For transfers, CODEMPNEGOC is set only when CODEMP is lower than the destination
			// company.
			if ("T".equals(cfg.getTipMovDest()) && cfg.getCodEmpDestTransf() != null && cabVO.asBigDecimal("CODEMP").compareTo(cfg.getCodEmpDestTransf()) < 0) {
				cabVO.setProperty("CODEMPNEGOC", cfg.getCodEmpDestTransf());
			}
		}
	}

	private void validaDtFaturamento() throws Exception {
		if (!validouDtFaturamento && "V".equals(cfg.getTipMovDest())) {
			NativeSql queMaxDT = new NativeSql(jdbcWrapper);
			queMaxDT.appendSql("SELECT MAX(DTFATUR) ");
			queMaxDT.appendSql("FROM TGFCAB CAB ");
			queMaxDT.appendSql("WHERE CAB.DTFATUR > :DTFAT ");
			queMaxDT.appendSql("AND CAB.TIPMOV IN ('V','D') ");
			Calendar cal = new GregorianCalendar();
			cal.setTimeInMillis(cfg.getDtFaturamento().getTime());
			// The calendar fields set here are hour of day, minute, second and millisecond, so the
			// bound becomes 23:59:59.999 of the billing date. Only billings on a later day are
			// found, and billings later on the same day do not block.
			cal.set(11, 23);
			cal.set(12, 59);
			cal.set(13, 59);
			cal.set(14, 999);
			queMaxDT.setNamedParameter("DTFAT", new Timestamp(cal.getTimeInMillis()));
			ResultSet rset = queMaxDT.executeQuery();
			if (rset.next() && rset.getTimestamp(1) != null && rset.getTimestamp(1).getTime() > cfg.getDtFaturamento().getTime()) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04683", new Exception("Existe faturamento posterior a esta data: " + sdf.format(cfg.getDtFaturamento())));
			}
		}
		// This is set even when the destination type is not V, so each instance runs the date
		// check at most once.
		validouDtFaturamento = true;
	}

	private ComercialUtils.ResultadoValidaEstoque validaEstoque(DynamicVO itemVO, DynamicVO cabVO) throws Exception {
		ComercialUtils.ResultadoValidaEstoque rve = null;
		boolean editMPSomaApenasKit = (((BigDecimal) MGECoreParameter.getParameter("com.soma.preco.mp.apenas.kit"))
				.intValue() == 1);
		if (editMPSomaApenasKit) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04684",
					new IllegalArgumentException(
							"Tipo de configuração no parâmetro 'EDITMPSOMPRECO' com valor inteiro não suportado"));
		}
		boolean isItemReservando = "S".equals(itemVO.asString("RESERVA"));
		boolean topValidaEstoque = (isItemReservando && "S".equals(this.topFaturaVO.asString("VALEST")));
		boolean usaLocalCuringa = (this.paramUtilizaLocal
				&& itemVO.asBigDecimal("CODLOCALORIG").compareTo(BigDecimal.ZERO) != 0
				&& this.paramCodLocalCuringa != null
				&& this.paramCodLocalCuringa.compareTo(itemVO.asBigDecimal("CODLOCALORIG")) == 0);

		// The item lowers stock when the stock sign and the quantity have opposite signs. For
		// example, ATUALESTOQUE -1 and QTDNEG 5 gives -5.
		boolean isItemBaixando = ((itemVO.asInt("ATUALESTOQUE") * itemVO.asDouble("QTDNEG")) < 0.0D);
		boolean ignoraValidacao = ("S".equals(itemVO.asString("USOPROD"))
				&& !MGECoreParameter.getParameterAsBoolean("com.atualiza.estoque.servico"));
		// Stock is checked only when service-use items are not excluded. The TOP must also
		// validate reserved stock, or the item must be lowering stock on a TOP that ehTopBaixa
		// accepts.
		if (!ignoraValidacao && ((!usaLocalCuringa && topValidaEstoque) || (ehTopBaixa(itemVO) && isItemBaixando)
				|| topValidaEstoque)) {
			DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
			boolean ehTopReserva = ((topVO != null) ? "R".equals(topVO.getProperty("ATUALEST")) : false);
			String controle = itemVO.asString("CONTROLE");
			if (ehTopReserva && topVO.asBoolean("RESERVASEMLOTE") && StringUtils.isEmpty(controle)) {
				controle = "[TODOS]";
			}
			rve = ComercialUtils.validaEstoque(itemVO.asBigDecimal("CODEMP"), itemVO.asBigDecimal("CODLOCALORIG"),
					itemVO.asBigDecimal("CODPROD"), controle, itemVO.asString("STATUSLOTE"), isItemReservando);
			if ("I".equals(rve.getValEst())) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04685",
						new Exception("Produto " + itemVO.asBigDecimalOrZero("CODPROD")
								+ " inativo ou inexistente na tabela de Estoque."));
			}

			if ("E".equals(topVO.asString("TIPMOV"))
					&& MGECoreParameter.getParameterAsBoolean("wms.subtrair.wmsbloqueado.do.estoque.disponivel")) {
				boolean emp_usawms = "S".equals(NativeSql.getString("UTILIZAWMS", "TGFEMP", "CODEMP = ? ",
						new Object[] { itemVO.asBigDecimal("CODEMP") }));
				// WMS guarantee-address stock counts as available only when both the company and
				// the TOP use WMS. A missing address or stock row adds zero.
				if (!"N".equals(topVO.asString("UTILIZAWMS")) && emp_usawms) {
					BigDecimal codEndGarantia = NativeSql.getBigDecimal("WMSCODENDGAR", "TGFEMP", "CODEMP = ? ",
							new Object[] { itemVO.asBigDecimal("CODEMP") });
					BigDecimal estoqueGarantia = NativeSql.getBigDecimal("ESTOQUEVOLPAD", "TGWEST",
							"CODEMP = ? AND CODPROD = ? AND CONTROLE = ? AND CODEND = ? ",
							new Object[] { itemVO.asBigDecimal("CODEMP"), itemVO.asBigDecimal("CODPROD"),
									ComercialUtils.trimControleEstoque(itemVO.asString("CONTROLE")),
									BigDecimalUtil.getValueOrZero(codEndGarantia) });
					rve.qtdEst = rve.qtdEst.add(BigDecimalUtil.getValueOrZero(estoqueGarantia));
				}
			}

			// The quantity is compared by absolute value because outgoing quantities may be
			// negative. For example, stock 3 with QTDNEG -5 gives 3 < 5, which is insufficient. An
			// empty valEst or "N" never blocks.
			if (!this.cfg.isFaturaEmEstoque()
					&& BigDecimalUtil.getValueOrZero(rve.getQtdEst()).doubleValue() < Math
							.abs(itemVO.asDouble("QTDNEG"))
					&& StringUtils.getEmptyAsNull(rve.getValEst()) != null
					&& !"N".equals(rve.getValEst())) {
				DynamicVO prodVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
						new Object[] { itemVO.asBigDecimal("CODPROD") });
				StringBuffer msg = (new StringBuffer("Estoque insuficiente para: "))
						.append(itemVO.asBigDecimalOrZero("CODPROD")).append(" - ")
						.append(prodVO.asString("DESCRPROD"));
				// For "A", the shortage becomes a release request, and this path does not throw.
				if ("A".equals(rve.getValEst())) {
					EstoqueHelpper.validarLiberacaoEstoque(cabVO, itemVO, rve.getQtdEst().doubleValue(),
							this.liberacoesSolicitadas, this.mensagens);
				} else if (!"T".equals(cabVO.asString("TIPMOV")) || editMPSomaApenasKit
						|| (!"S".equals(rve.getValEst()) && !"G".equals(rve.getValEst()))) {
					StringBuffer exc = new StringBuffer();
					// NUNOTAORIG identifies the order when the item carries it; otherwise the
					// origin header's NUNOTA is used.
					BigDecimal nuNotaOrig = itemVO.containsProperty("NUNOTAORIG")
							? itemVO.asBigDecimalOrZero("NUNOTAORIG")
							: this.cabOrigemVO.asBigDecimalOrZero("NUNOTA");

					exc.append("Pedido número único: <b>" + nuNotaOrig + "</b>.").append("\n");
					exc.append("Estoque insuficiente para " + itemVO.asBigDecimal("CODPROD") + " - "
							+ prodVO.asString("DESCRPROD"));
					if (StringUtils.getEmptyAsNull(itemVO.asString("CONTROLE")) != null) {
						exc.append(" Lote: " + itemVO.asString("CONTROLE"));
					}

					exc.append("\n<b>Este item não será efetivado.</b>");
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04686",
							new IllegalStateException(exc.toString()));
				} else {
					// This branch handles transfers (TIPMOV "T") whose valEst is "S" or "G". They
					// fail only under the extra conditions below.
					NativeSql queCountEmpSoma = new NativeSql(this.jdbcWrapper);
					queCountEmpSoma.loadSql(getClass(), "queCountEmpSoma.sql");
					queCountEmpSoma.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
					ResultSet rsetCountEmpSoma = queCountEmpSoma.executeQuery();
					if (rsetCountEmpSoma.next()) {
						// With "S", the shortage blocks when the note spans more than one company,
						// as counted by queCountEmpSoma.sql.
						if ("S".equals(rve.getValEst()) && rsetCountEmpSoma.getBigDecimal("COUNTEMP").intValue() > 1) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04687",
									new Exception(msg.toString() + ". Este item não será efetivado."));
						}
						// With "G" and a local set, the shortage blocks when that local validates
						// stock independently.
						if ("G".equals(rve.getValEst()) && itemVO.asBigDecimalOrZero("CODLOCALORIG").intValue() != 0) {
							DynamicVO localFinanceiroVo = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO(
									"LocalFinanceiro", itemVO.asBigDecimalOrZero("CODLOCALORIG"));
							if (localFinanceiroVo.asBoolean("VALESTINDEP")) {
								throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04687",
										new Exception(msg.toString() + ". Este item não será efetivado."));
							}
						}
						if ("S".equals(rve.getValEst())
								&& itemVO.asBigDecimalOrZero("CODLOCALORIG").intValue() != 0) {
							NativeSql queContLoc = new NativeSql(this.jdbcWrapper);
							queContLoc.loadSql(getClass(), "queContLoc.sql");
							queContLoc.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
							queContLoc.setNamedParameter("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
							ResultSet rsetContLoc = queContLoc.executeQuery();
							// With "S" and a local set, the shortage blocks when queContLoc.sql
							// returns QTD above 1 for this item.
							if (rsetContLoc.next() && rsetContLoc.getBigDecimal("QTD").intValue() > 1) {
								throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04687",
										new Exception(msg.toString() + ". Este item não será efetivado."));
							}
						}
					}
				}
			}
		} else {
			// When no validation applies, the result reports zero stock with valEst "N", so the
			// result is never null.
			rve = new ComercialUtils.ResultadoValidaEstoque();
			rve.qtdEst = BigDecimal.ZERO;
			rve.valEst = "N";
		}
		return rve;
	}

	/**
	 * Rejects billing when the target TOP requires conference or the selected notes lack approval.
	 * Also sets whether discounts are summed from the origins.
	 */
	private void validaExigenciaConf(Collection<BigDecimal> notasSelecao) throws Exception {
		boolean paramExigeConf = false;
		// The type is located inside a dash-separated list. For example, "V" is found at index 2
		// of "P-V-D".
		if ("P-V-D".indexOf(this.cfg.getTipMov()) > -1) {
			paramExigeConf = this.paramExigeConfVda;
		} else if ("O-C-E".indexOf(this.cfg.getTipMov()) > -1) {
			paramExigeConf = this.paramExigeConfCpa;
		} else if ("T".equals(this.cfg.getTipMov())) {
			paramExigeConf = this.paramExigeConfTra;
		}

		// The flag is reset first so that an empty selection leaves it false.
		this.cfg.setCalcDescSomaOrigem(false);
		if (notasSelecao.size() > 0) {
			Set<BigDecimal> percDesc = new HashSet<>();
			for (BigDecimal nuNota : notasSelecao) {
				DynamicVO cabVO, topOrigemVO;
				try {
					cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
							new Object[] { nuNota });
					// Non-zero header discounts are collected only when several notes are billed
					// together.
					if (notasSelecao.size() > 1 && BigDecimal.ZERO.compareTo(cabVO.asBigDecimalOrZero("PERCDESC")) != 0) {
						percDesc.add(cabVO.asBigDecimalOrZero("PERCDESC"));
					}

					topOrigemVO = cabVO.asDymamicVO("TipoOperacao");
				} catch (FinderException e) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04689",
							new Exception("Não encontramos a nota."));
				}
				BigDecimal codTop;
				// The origin TOP's destination TOP wins when enabled and non-zero. Otherwise a
				// configured TOP is mandatory.
				if (this.cfg.usaTopDestino && topOrigemVO.asInt("CODTIPOPERDESTINO") != 0) {
					codTop = topOrigemVO.asBigDecimal("CODTIPOPERDESTINO");
				} else {
					if (this.cfg.getCodTipOper() == null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04690",
								new Exception("Erro interno: o Tipo de Operação não foi informado."));
					}
					codTop = this.cfg.getCodTipOper();
				}
				DynamicVO topFaturamentoVO = getTipoOperacao(codTop);
				// Leaving items pending or billing type "O" bypasses the EXIGECONF check.
				if (topFaturamentoVO.asBoolean("EXIGECONF") && !this.cfg.isDeixarItemPendente()
						&& !"O".equals(this.cfg.tipMov)) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04688",
							new Exception("Top exige conferência"));
				}
			}

			// The flag is true only with at least two distinct discounts. For example, 5 and 10
			// gives true, but 5 and 5 gives false. BigDecimal equality includes scale, so 5.0 and
			// 5.00 count as two values.
			this.cfg.setCalcDescSomaOrigem((percDesc.size() > 1));
		} else {
			DynamicVO topFaturamentoVO = getTipoOperacao(this.cfg.getCodTipOper());
			if (topFaturamentoVO.asBoolean("EXIGECONF") && !this.cfg.isDeixarItemPendente()
					&& !"O".equals(this.cfg.tipMov)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04688",
						new Exception("Top exige conferência"));
			}
		}

		if ((paramExigeConf && "P-O-V-C-D-E".indexOf(this.cfg.getTipMov()) > -1)
				|| (this.paramExigeConfVendaAntesFat && "P".equals(this.cfg.getTipMov()))) {
			// For type "O" with pending items, at least one conference row must point to the
			// selection. Otherwise, any selected header with APROVADO 'N' blocks.
			if (this.cfg.isDeixarItemPendente() && "O".equals(this.cfg.tipMov)) {
				NativeSql sql = new NativeSql(this.jdbcWrapper);
				sql.appendSql(" SELECT COUNT(1) FROM TGFCOI WHERE ");
				sql.appendSql(SQLUtils.buildINClauseByValues("NUNOTAORIG", notasSelecao));
				ResultSet rset = sql.executeQuery();
				if (rset.next() && rset.getInt(1) == 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04693",
							new Exception("Pedido sem nenhuma conferência."));
				}
			} else {
				NativeSql sql = new NativeSql(this.jdbcWrapper);
				sql.appendSql(" SELECT COUNT(1) FROM TGFCAB WHERE APROVADO = 'N' AND ");
				sql.appendSql(SQLUtils.buildINClauseByValues("NUNOTA", notasSelecao));
				ResultSet rset = sql.executeQuery();
				if (rset.next() && rset.getInt(1) > 0) {
					// Orders of type P, O or J get the order message; other types get the note
					// message.
					if ("P-O-J".indexOf(this.cfg.tipMov) > -1) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04692",
								new Exception("Pedido não aprovado por conferência."));
					}
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04691",
							new Exception("Nota não aprovada por conferência."));
				}
			}
		}
	}

	/**
	 * For type "P", the direct pending-stock parameter switches off the conference one.
	 */
	private void validaParamFatEstPendConf() {
		if ("P".equals(this.cfg.getTipMov()) && this.paramFatEstPendDir)
			this.paramFatEstPendConf = false;
	}

	/**
	 * The first non-zero NUMCONTRATO fixes the contract. Zeros before it are skipped, but any
	 * later different value, zero included, throws. For example, 0,7,7 passes and 7,0 fails.
	 */
	private void validarContrato(Collection<DynamicVO> notasSelecao) throws Exception {
		int numContrato = 0;
		for (DynamicVO notaSelecionadaVO : notasSelecao) {
			if (numContrato == 0) {
				numContrato = notaSelecionadaVO.asInt("NUMCONTRATO");
			} else if (numContrato != notaSelecionadaVO.asInt("NUMCONTRATO")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04694",
						new Exception("Não é permitido juntar notas de contratos diferentes."));
			}
		}
	}

	private void validarProduto(BigDecimal codTipOper, BigDecimal codProd, BigDecimal codGrupoProd,
			BigDecimal codLocal) throws Exception {
		Boolean temRestricao = this.temRestricaoProdutoPorTop.get(codTipOper);
		if (temRestricao == null) {
			// Only product, group and "B" restriction types count for this cache, unlike the one
			// in validarRestricaoExcecao.
			Collection<?> restricoesTop = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
					new FinderWrapper("RestricaoTop",
							"this.CODTIPOPER = ? and this.RESTRICAO in ('S', 'N') and this.TIPREST in ('P', 'G', 'B')",
							new Object[] { codTipOper }));
			temRestricao = Boolean.valueOf(!restricoesTop.isEmpty());
			this.temRestricaoProdutoPorTop.put(codTipOper, temRestricao);
		}
		if (temRestricao)
			RestricaoTopUtil.validarProduto(codTipOper, codProd, codGrupoProd, codLocal);
	}

	/**
	 * The company's UF is resolved through its city. UF MG is rejected, and having no UF row also
	 * throws.
	 */
	private void validarReducaoZ(BigDecimal codEmp) throws Exception {
		StringBuffer queUFEmpresa = new StringBuffer();
		queUFEmpresa.append("SELECT UFS.UF ");
		queUFEmpresa.append("FROM TSIUFS UFS, TSICID CID, TSIEMP EMP ");
		queUFEmpresa.append("WHERE EMP.CODEMP = :CODEMP ");
		queUFEmpresa.append("  AND CID.CODCID = EMP.CODCID ");
		queUFEmpresa.append("  AND UFS.CODUF = CID.UF ");

		NativeSql sql = new NativeSql(this.jdbcWrapper);
		sql.appendSql(queUFEmpresa.toString());
		sql.setNamedParameter("CODEMP", codEmp);
		ResultSet rset = sql.executeQuery();

		if (rset.next()) {
			String uf = rset.getString(1);
			if ("MG".equalsIgnoreCase(uf)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04696",
						new Exception(
								"Só será permitido gerar nota de venda como CUPOM FISCAL amanhã.\nMOTIVO: Já houve redução Z hoje."));
			}
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04695",
					new Exception("Não foi possível obter a UF da empresa " + codEmp
							+ ". Verifique as configurações da empresa.\n"));
		}
	}

	private void validarRestricaoExcecao(DynamicVO cabVO) throws Exception {
		// A header without CODTIPOPER is looked up and cached under zero.
		BigDecimal codTipOper = cabVO.asBigDecimalOrZero("CODTIPOPER");
		Boolean temRestricao = this.temRestricaoPorTop.get(codTipOper);
		if (temRestricao == null) {
			Collection<?> restricoesTop = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("RestricaoTop",
					"this.CODTIPOPER = ? and this.RESTRICAO in ('S', 'N')", new Object[] { codTipOper }));
			temRestricao = Boolean.valueOf(!restricoesTop.isEmpty());
			this.temRestricaoPorTop.put(codTipOper, temRestricao);
		}
		if (temRestricao.booleanValue())
			RestricaoTopUtil.validarRestricaoExcecaoFaturamento(cabVO,
					AuthenticationInfo.getCurrent().getUserID(), this.cabOrigemVO);
	}

	public static class ResultadoValidacaoSilenciosa {
		private Collection<String> avisos = new ArrayList<>();
		private Collection<String> erros = new ArrayList<>();
		private Collection<LiberacaoSolicitada> liberacoesSolicitadas = new ArrayList<>();

		public void addAviso(String aviso) {
			avisos.add(aviso);
		}

		public void addErro(String erro) {
			erros.add(erro);
		}

		public void addLiberacaoSolicitada(LiberacaoSolicitada solicitacao) {
			liberacoesSolicitadas.add(solicitacao);
		}

		public ResultadoValidacaoSilenciosa() {
			this.avisos = new ArrayList<String>();
			this.erros = new ArrayList<String>();
			this.liberacoesSolicitadas = new ArrayList<LiberacaoSolicitada>();
		}
	}

	private boolean validarSilencioso(DynamicVO cabVO) throws Exception {
		ResultadoValidacaoSilenciosa rvs = new ResultadoValidacaoSilenciosa();

		// Only movement types V, P and L are validated; any other type passes with no partner or
		// term check.
		if ("V-P-L".indexOf(cabVO.asString("TIPMOV")) < 0) {
			return true;
		}

		// A partner code of zero skips every check below and counts as valid.
		if (cabVO.asInt("CODPARC") == 0) {
			return true;
		}

		DynamicVO parcVO = cabVO.asDymamicVO("Parceiro");
		// An unblocked partner with a block reason only produces a warning, so the reason is still
		// shown to the user.
		if (!"S".equals(parcVO.asString("BLOQUEAR")) && StringUtils.getEmptyAsNull(parcVO.asString("MOTBLOQ")) != null) {
			rvs.addAviso("  Aviso: " + parcVO.asString("MOTBLOQ"));
		}
		// For consumer or cash sales a blocked partner gets this error in addition to the general
		// block error added further down.
		if (ComercialUtils.consumidorOuAVista(cabVO) && "S".equals(parcVO.asString("BLOQUEAR")) && StringUtils.getEmptyAsNull(parcVO.asString("MOTBLOQ")) != null) {
			rvs.addErro("  Erro: " + parcVO.asString("MOTBLOQ"));
		}

		DynamicVO tpvVO = cabVO.asDymamicVO("TipoNegociacao");

		if ("S".equals(tpvVO.asString("VALPRAZOCLIENTE"))) {
			// A null PRAZOPAG imposes no restriction; only an explicit zero blocks credit terms.
			if (parcVO.getProperty("PRAZOPAG") != null) {
				if (parcVO.asInt("PRAZOPAG") == 0) {
					rvs.addErro("  Erro: Prazo bloqueado no cadastro de Parceiros.");
				}
			}
		}

		if ("S".equals(parcVO.asString("BLOQUEAR"))) {
			rvs.addErro("  Erro: Venda à prazo bloqueada. Motivo: " + parcVO.asString("MOTBLOQ"));

		} else if (paramBloqMatriz && parcVO.asInt("CODPARCMATRIZ") != 0 && parcVO.asInt("CODPARCMATRIZ") != parcVO.asInt("CODPARC")) {
			DynamicVO parcMatrizVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
					new Object[] { parcVO.asBigDecimal("CODPARCMATRIZ") });

			if ("S".equals(parcMatrizVO.asString("BLOQUEAR"))) {
				rvs.addErro("  Erro: Venda à prazo bloqueada pela Matriz. Motivo: " + parcMatrizVO.asString("MOTBLOQ"));
			}
		}

		// Starts true so that a request left pending by an earlier run for event 5 is removed when
		// this rule does not apply now.
		boolean apagar = true;

		// Validação de prazo vencimento que apenas libera se o prazo médio
		// superar o definido no tipo de negociação
		if (cabVO.asInt("PRAZOMEDMAX") != 0) {
			int limite = tpvVO.asInt("PRAZOMEDMAX");
			int total = ComercialUtils.prazoMedio(cabVO, dwfEntityFacade);

			// verificação de aguardo de liberação por alçada.
			apagar = false;

			// The requester defaults to the logged user. AD_REQUISIT replaces it only if the data
			// dictionary has that column in TGFCAB and the note fills it.
			BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();

			if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && (!BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")))) {
				codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
			}

			// Event 5 carries the type's limit and the computed average term, so the approval flow
			// can compare the two.
			LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 5, BigDecimalUtil.ZERO_VALUE, "",
					BigDecimal.valueOf(limite), BigDecimal.valueOf(total), BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, codRequisit);
			liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
			liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
			LiberacaoAlcadaHelper.processarLiberacao(liberacao);

			// Only requests still pending are collected and reported; approved ones add no
			// message.
			if (liberacao.isPendente()) {
				rvs.addLiberacaoSolicitada(liberacao);
				rvs.addAviso("  Aguardando Liberação: Prazo médio de vencimento maior que o permitido no Tipo de Negociação.");
			}
		}

		if (apagar) {
			apagaSolicitacoEvento(cabVO.asBigDecimal("NUNOTA"), 5);
		}

		// Resets the flag so the event 6 request is handled on its own, whatever happened with
		// event 5.
		apagar = true;

		// Validação de prazo vencimento que apenas libera se o prazo do item de
		// cobrança superar o definido no tipo de negociação
		if ((cabVO.asInt("PRAZOMAX") != 0)) {
			int limite = cabVO.asInt("PRAZOMAX");
			int total = ComercialUtils.prazoMaxMin(cabVO, dwfEntityFacade, 0);

			// verificação de aguardo de liberação por alçada.
			apagar = false;

			BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();

			if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && (!BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")))) {
				codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
			}

			// Event 6 uses the note's PRAZOMAX as limit and the longest installment term as the
			// value.
			LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 6, BigDecimalUtil.ZERO_VALUE, "",
					BigDecimal.valueOf(limite), BigDecimal.valueOf(total), BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, codRequisit);
			liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
			liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));

			LiberacaoAlcadaHelper.processarLiberacao(liberacao);

			if (liberacao.isPendente()) {
				rvs.addLiberacaoSolicitada(liberacao);
				rvs.addAviso("  Aguardando Liberação: Prazo de vencimento maior que o máximo permitido no Tipo de Negociação.");
			}
		}

		if (apagar) {
			apagaSolicitacoEvento(cabVO.asBigDecimal("NUNOTA"), 6);
		}

		return mensagens.isEmpty();
	}

	/**
	 * Requires ultimaDtValidade to be set; it is written as DTVAL on every own-stock row (CODPARC
	 * = 0) of the item's product, origin location, lot and company.
	 */
	private void atualizaDtValidade(DynamicVO itemVO) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		FinderWrapper estoqueFinder = null;
		String where = null;
		Object[] args = null;
		where = "this.CODPROD = ? AND this.CODLOCAL = ? AND this.CONTROLE = ? AND this.CODEMP = ? AND this.CODPARC = 0";
		args = new Object[] { itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"),
				itemVO.asBigDecimal("CODEMP") };

		estoqueFinder = new FinderWrapper("Estoque", where, args);
		Collection<PersistentLocalEntity> estoqueEntities = dwfFacade.findByDynamicFinder(estoqueFinder);

		// pesquisa os registros de estoque do produto, local, controle e empresa do item
		if (!estoqueEntities.isEmpty()) {
			for (PersistentLocalEntity estoqueEntity : estoqueEntities) {
				DynamicVO estoqueVO = (DynamicVO) estoqueEntity.getValueObject();
				estoqueVO.setProperty("DTVAL", ultimaDtValidade);
				estoqueEntity.setValueObject((EntityVO) estoqueVO);
			}
		} else {
			// verifica se existe estoque do produto com a data de validade
			// informada, se sim, insere o registro de estoque com a data de validade
			// e o controle ja existente, no entanto sem movimentar as
			// quantidades para não afetar os estoques reais.
			String whereDtFab = null;
			Object[] argsDtFab = null;
			// This search ignores location and company, so a lot with the same validity date
			// anywhere acts as the model for the new rows.
			whereDtFab = "this.CODPROD = ? AND this.CONTROLE = ? AND onlydate(this.DTVAL) = onlydate(?) AND CODPARC = 0";
			argsDtFab = new Object[] { itemVO.asBigDecimal("CODPROD"), itemVO.asString("CONTROLE"), ultimaDtValidade };

			FinderWrapper finderDtFab = new FinderWrapper("Estoque", whereDtFab, argsDtFab);
			Collection<DynamicVO> estoquesDtFab = dwfFacade.findByDynamicFinderAsVO(finderDtFab);

			// One zero-quantity row is created per matching row, copying its manufacture date and
			// barcode so balances stay unchanged.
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
	 * Acts only when the billing TOP's CALCICMS is D or B. IPI CST codes 0-49 are entry codes and
	 * 50-99 exit codes, so adding or subtracting 50 switches direction, e.g. 52 becomes 2 and 3
	 * becomes 53.
	 */
	private void arrumarCSTIPI(String tipMov, DynamicVO itemVO, DynamicVO cabVO) {
		BigDecimal cstIpi = itemVO.asBigDecimalOrZero("CSTIPI");
		String calcIcms = topFaturaVO.asString("CALCICMS");
		boolean topNaoCalculaDigita = "B".equals(calcIcms);
		boolean temIpi = topFaturaVO.asBoolean("TEMIPI");

		if ("D".equals(calcIcms) || topNaoCalculaDigita) {

			if ("D".equals(tipMov)) {
				if ((topNaoCalculaDigita && "N".equals(cabVO.asString("Parceiro.TEMIPI"))) || ((("S".equals(cabVO.asString("Parceiro.TEMIPI")))
						&& (BigDecimal.valueOf(-1).compareTo(cabVO.asBigDecimalOrZero("Parceiro.CSTIPIENT")) == 0)) && (itemVO.asDouble("QTDNEG") > 0)
						&& (itemVO.asDouble("VLRIPI") > 0))) {
					itemVO.setProperty("CSTIPI", BigDecimal.ONE.negate());
				} else if ((cstIpi.intValue() >= 50 && cstIpi.intValue() <= 99)) {
					itemVO.setProperty("CSTIPI", cstIpi.subtract(BigDecimal.valueOf(50)));
				}
			} else if ("E".equals(tipMov)) {
				// Only entry codes are shifted; the value -1 replaces the code when the TOP has B,
				// there is quantity and IPI, and either the company does not work with IPI or the
				// TOP has no IPI.
				if (cstIpi.intValue() >= 0 && cstIpi.intValue() <= 49) {
					if ((topNaoCalculaDigita && (itemVO.asDouble("QTDNEG") > 0) && (itemVO.asDouble("VLRIPI") > 0)
							&& ((!cabVO.asBoolean("Empresa.EmpresaFinanceiro.TRABCOMIPI")) || (!temIpi)))) {
						itemVO.setProperty("CSTIPI", BigDecimal.ONE.negate());
					} else {
						itemVO.setProperty("CSTIPI", cstIpi.add(BigDecimal.valueOf(50)));
					}
				}
			} else if ("C".equals(tipMov)) {
				// A code of 50-99 stays subject and is shifted down unless the item has quantity
				// and IPI value and the company does not work with IPI, in which case -1 is
				// written.
				if (cstIpi.intValue() >= 50 && cstIpi.intValue() <= 99) {
					boolean sujeitoAoIpi = true;
					if ((itemVO.asDouble("QTDNEG") > 0) && (itemVO.asDouble("VLRIPI") > 0) && ((!cabVO.asBoolean("Empresa.EmpresaFinanceiro.TRABCOMIPI")))) {
						sujeitoAoIpi = false;
					}
					if (sujeitoAoIpi) {
						itemVO.setProperty("CSTIPI", cstIpi.subtract(BigDecimal.valueOf(50)));
					} else {
						itemVO.setProperty("CSTIPI", BigDecimal.ONE.negate());
					}
				}
			}
		}
	}

	/**
	 * Null inputs or the product's own unit give false; a different unit counts only if it is
	 * registered as an alternative for the product and lot.
	 */
	private boolean isVolumeAlternativo(DynamicVO itemVO, DynamicVO produtoVO) throws Exception {
		boolean volumeAlternativo = false;
		if ((itemVO != null) && (produtoVO != null)) {
			boolean volumeIgual = produtoVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));
			if (!volumeIgual) {
				DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"));
				volumeAlternativo = volAltVO != null;
			}
		}
		return volumeAlternativo;
	}

	/**
	 * Validation is skipped only when the session is generating a remittance note from a P or V
	 * origin into an O or C destination; missing TOPs keep validation on.
	 */
	private boolean isValidarAtualizacaoFinanceiro(DynamicVO topOrigemVO, DynamicVO topFaturaVO) throws Exception {
		boolean isValidar = true;
		boolean ehNotaDeRemessa = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.NotaRemessaHelper.gerarNotaRemessa", false);
		if (ehNotaDeRemessa && (topOrigemVO != null) && (topFaturaVO != null)) {
			boolean origemEhVenda = "P-V".indexOf(topOrigemVO.asString("TIPMOV")) > -1;
			boolean destinoEhCompra = "O-C".indexOf(topFaturaVO.asString("TIPMOV")) > -1;
			isValidar = !origemEhVenda || !destinoEhCompra;
		}

		return isValidar;
	}

	/**
	 * Needs cabOrigemVO, topFaturaVO and cfg to be set. A negative discount moves to the header's
	 * VLRDESTAQUE as an absolute value, e.g. VLRDESC -3.50 with VLRDESTAQUE 10 leaves 13.50 and
	 * the item discount at zero.
	 */
	private void tratarDescontoNegativoComoDestaqueDeNota(DynamicVO cabVO, DynamicVO itemVO) throws Exception {

		if ((itemVO.asDouble("VLRDESC") < 0)
				&& (paramTransfDescDest || "D".equals(tipMovDestinoPorTipMovOrigem.get(cabOrigemVO.asString("TIPMOV"))))) {
			DynamicVO topOrigemVO = cabOrigemVO.asDymamicVO("TipoOperacao");

			boolean cabOrigemEhCupomFiscal = "CF".equals(cabOrigemVO.asString("SERIENOTA")) || ("S".equals(topOrigemVO.asString("CUPOMFISCAL")));
			boolean temQtdNeg = itemVO.asBigDecimalOrZero("QTDNEG").compareTo(BigDecimal.ZERO) > 0;
			boolean ehTopNFe = ComercialUtils.ehTopNFE(topFaturaVO.asString("NFE"));
			boolean ehEmpresaNFe = ComercialUtils.ehEmpNFE(cabVO);

			if ((cabOrigemEhCupomFiscal && temQtdNeg && ehTopNFe && ehEmpresaNFe)) {
				int tipoImpKitOrigem = ComercialUtils.getTipoImpressaoItensNota(topOrigemVO.asString("TIPOIMPKIT"), cabOrigemVO.asString("SERIENOTA"));

				int tipoImpKitDestino = ComercialUtils.getTipoImpressaoItensNota(topFaturaVO.asString("TIPOIMPKIT"), cfg.getSerie());

				// Origin and destination must print kits the same way, otherwise the moved amount
				// would not match the items on the destination note.
				if (tipoImpKitOrigem != tipoImpKitDestino) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04697", new Exception(
							"A TOP de Cupom Fiscal está com o campo 'Kit/Componentes - Impressão e Livro Fiscal' configurado diferente da TOP de Destino, dessa forma não é possível realizar o ajuste levando o desconto negativo para o Vlr. Destaque."));
				}

				boolean ehComponente = "D".equals(itemVO.asString("USOPROD"));

				// Print type 0 moves the discount only for non-component items; type 1 moves it
				// for components or for items that are not kits.
				if (((tipoImpKitDestino == 0) && (!ehComponente))
						|| ((tipoImpKitDestino == 1)
								&& (ehComponente
										|| (!ehKit(itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA")))))) {
					cabVO.setProperty("VLRDESTAQUE", cabVO.asBigDecimalOrZero("VLRDESTAQUE").add(itemVO.asBigDecimalOrZero("VLRDESC").abs()));
					cabVO.setProperty("VLRDESCTOTITEM", BigDecimal.ZERO);

					itemVO.setProperty("VLRDESC", BigDecimal.ZERO);
					itemVO.setProperty("PERCDESC", BigDecimal.ZERO);

					// Records the note so later steps know its destaque came from a fiscal coupon.
					cabComVlrDestaqueDeCupom.add(cabVO.asBigDecimal("NUNOTA"));
				}
			}
		}

	}

	private void atualizarQtdVolume(BigDecimal nuNota) throws Exception {
		ResultSet rsCalcularQtdVol = null;
		ResultSet rsPedidos = null;

		try {

			NativeSql queCalcularQtdVol = new NativeSql(jdbcWrapper);
			queCalcularQtdVol.loadSql(CentralFaturamento.class, "CentralFaturamento_queCalcularQtdVol.sql");
			String funcaoCeil = " CEIL ";
			// dialeto 1 usa CEILING no lugar de CEIL
			if (jdbcWrapper.getDialect() == 1) {
				funcaoCeil = " CEILING ";
			}
			StringUtils.replaceString("/*FUNCAO_CEIL*/", funcaoCeil, queCalcularQtdVol.getSqlBuf(), false);

			queCalcularQtdVol.setNamedParameter("NUNOTA", nuNota);
			rsCalcularQtdVol = queCalcularQtdVol.executeQuery();

			while (rsCalcularQtdVol.next()) {
				BigDecimal nuPedido = rsCalcularQtdVol.getBigDecimal("NUNOTAORIG");
				BigDecimal codProd = rsCalcularQtdVol.getBigDecimal("CODPROD");
				String codVolume = "0";

				// An empty result unit is stored as "0", and the delete below uses the same key so
				// it finds rows written by earlier runs.
				if (StringUtils.isNotEmpty(rsCalcularQtdVol.getString("CODVOLRES"))) {
					codVolume = rsCalcularQtdVol.getString("CODVOLRES");
				}

				// Remove os registros de volume não digitados do item no pedido
				dwfEntityFacade.removeByCriteria(new FinderWrapper("RegistroVolume",
						" this.DIGITADO = 'N' AND this.NUNOTA = ? AND this.CODPROD = ? AND this.CODVOL = ?", new Object[] { nuPedido, codProd, codVolume }));

				// Criar um registro de volume para cada item e pedido relevante
				DynamicVO regVolumeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RegistroVolume");
				regVolumeVO.setProperty("NUNOTA", nuPedido);
				regVolumeVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
				regVolumeVO.setProperty("CODPROD", codProd);
				regVolumeVO.setProperty("CODVOL", codVolume);
				regVolumeVO.setProperty("QTDVOL", rsCalcularQtdVol.getBigDecimal("QTDVOL"));
				regVolumeVO.setProperty("DIGITADO", "N");

				dwfEntityFacade.createEntity("RegistroVolume", (EntityVO) regVolumeVO);
			}

			// Soma os volumes registrados por pedido de origem da nota
			// para atualizar o TGFCAB.QTDVOL
			NativeSql quePedidos = new NativeSql(jdbcWrapper);
			// Totals are summed per origin order of this note; orders whose sum is zero keep their
			// QTDVOL.
			quePedidos.appendSql(" SELECT NUNOTA AS NUPEDIDO ");
			quePedidos.appendSql(" \t , SUM( QTDVOL ) AS QTDVOL ");
			quePedidos.appendSql(" \tFROM TGFVOR VOR ");
			quePedidos.appendSql(" WHERE VOR.NUNOTA IN (SELECT DISTINCT NUNOTAORIG ");
			quePedidos.appendSql(" \t\t\t\t\t\t FROM TGFVAR ");
			quePedidos.appendSql(" \t\t\t\t\t\tWHERE NUNOTA = :NUNOTA) ");
			quePedidos.appendSql(" GROUP BY NUNOTA ");

			quePedidos.setNamedParameter("NUNOTA", nuNota);
			rsPedidos = quePedidos.executeQuery();
			BigDecimal qtdTotalVolume = BigDecimal.ZERO;

			while (rsPedidos.next()) {
				if (rsPedidos.getInt("QTDVOL") != 0) {
					// Buscar o pedido e atualizar o TGFCAB.QTDVOL
					PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
							new Object[] { rsPedidos.getBigDecimal("NUPEDIDO") });
					DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
					cabVO.setProperty("QTDVOL", rsPedidos.getBigDecimal("QTDVOL"));
					cabEntity.setValueObject((EntityVO) cabVO);

					qtdTotalVolume = qtdTotalVolume.add(rsPedidos.getBigDecimal("QTDVOL"));
				}
			}

			// Atualizar o TGFCAB dados da nota.
			if (qtdTotalVolume.longValue() != 0) {
				PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
				DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
				cabVO.setProperty("QTDVOL", qtdTotalVolume);
				cabEntity.setValueObject((EntityVO) cabVO);
			}
		}

		finally {
			JdbcUtils.closeResultSet(rsCalcularQtdVol);
			JdbcUtils.closeResultSet(rsPedidos);
		}
	}

    /**
     * Replaces the note's gross weight and volume with the sums over its origin notes, which are
     * found through TGFVAR. DISTINCT makes an origin linked by several TGFVAR rows count once. For
     * example, origins weighing 10 and 15 give PESOBRUTO 25.
     */
    private void atualizarPesoM3(DynamicVO cabVO) throws Exception {
        ResultSet rsPedidoOrigem = null;

        try {
            NativeSql quePedidoOrigem = new NativeSql(this.jdbcWrapper);
            quePedidoOrigem.setReuseStatements(true);
            quePedidoOrigem.appendSql(" SELECT SUM(PESOBRUTO) AS PESOBRUTO ");
            quePedidoOrigem.appendSql(" \t , SUM(M3) AS M3 ");
            quePedidoOrigem.appendSql(" FROM TGFCAB CAB ");
            quePedidoOrigem.appendSql(" WHERE CAB.NUNOTA IN (SELECT DISTINCT NUNOTAORIG FROM TGFVAR WHERE NUNOTA = :NUNOTA) ");
            quePedidoOrigem.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            rsPedidoOrigem = quePedidoOrigem.executeQuery();

            // An aggregate without GROUP BY always returns one row. When there are no origins, SUM
            // yields NULL, so both properties are set to null rather than left unchanged.
            if (rsPedidoOrigem.next()) {
                cabVO.setProperty("PESOBRUTO", rsPedidoOrigem.getBigDecimal("PESOBRUTO"));
                cabVO.setProperty("M3", rsPedidoOrigem.getBigDecimal("M3"));
            }
        } finally {
            JdbcUtils.closeResultSet(rsPedidoOrigem);
        }
    }

    /**
     * The flag must be computed before the procedure call, because the call reads it to choose "S"
     * or "N".
     */
    private void configurarFaturamentoPelaConferencia(Collection notasSelecao) throws Exception {
        this.faturarPelaConferencia = this.isFaturarPelaConferencia(notasSelecao);
        this.atualizarPkgEstoqueConferido();
    }

    /**
     * Returns true only when every selected note counts as conferred and at least one does. For
     * example, 3 selected notes with 2 qualifying give false, and an empty selection gives false.
     * The SQL counts distinct CAB rows while size() counts list entries, so a duplicate NUNOTA in
     * the selection always gives false.
     */
    private boolean isFaturarPelaConferencia(Collection notasSelecao) throws Exception {
        // Both return checks receive null here. When either holds, the conference query is skipped
        // and the result is false.
        if (!this.ehDevolucaoDeCompra(null) && !this.ehDevolucaoDeVenda(null)) {
            boolean todosPossuemConferencia = false;
            NativeSql queFatEstConf = null;
            ResultSet rsFatEstConf = null;

            try {
                queFatEstConf = new NativeSql(this.jdbcWrapper);
                queFatEstConf.appendSql("SELECT COUNT(*) AS QTDCONFERIDO ");
                queFatEstConf.appendSql("FROM TGFCAB CAB ");
                queFatEstConf.appendSql("INNER JOIN TGFCON2 CON2 ON(CON2.NUCONF = CAB.NUCONFATUAL) ");
                queFatEstConf.appendSql("INNER JOIN TGFTOP TPO ON (CAB.CODTIPOPER = TPO.CODTIPOPER AND CAB.DHTIPOPER = TPO.DHALTER) ");
                queFatEstConf.appendSql("INNER JOIN TGFCCO CCO ON(TPO.NUCCO = CCO.NUCCO) ");
                queFatEstConf.appendSql("WHERE CCO.CONSIDERAESTCONF = 'S' ");
                queFatEstConf.appendSql("AND ${inClause}");
                // The placeholder is replaced by an IN clause built in blocks of up to 1000 values
                String inNuMet = SQLUtils.buildINClauseByValues("CAB.NUNOTA", notasSelecao, 1000, false);
                // The placeholder is replaced in place in the query's own buffer, so this must
                // happen before executeQuery.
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
        } else {
            return false;
        }
    }

    /**
     * Hands the current faturarPelaConferencia value to the stored procedure as "S" or "N" through
     * the JDBC call escape syntax, on the wrapper's own connection.
     */
    private void atualizarPkgEstoqueConferido() throws Exception {
        CallableStatement cstm = null;
        cstm = this.jdbcWrapper.getConnection().prepareCall("{call Stp_FaturarEstoqueConferido(?)}");
        cstm.setString(1, this.faturarPelaConferencia ? "S" : "N");
        cstm.execute();
        JdbcUtils.closeStatement(cstm);
    }

    /**
     * Only order-to-invoice flows get here: P to V (sales) or O to C (purchases). Due dates are
     * fixed from the order only when the destination's negotiation type has VENCPREFIXPED set.
     */
    private void tratarVencimentoPrefixadoNoPedido(DynamicVO cabOrigemVO, BigDecimal nuNotaDestino) throws Exception {
        DynamicVO cabDestinoVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNotaDestino});
        boolean faturamentoPedidoNotaVenda = "P".equals(cabOrigemVO.asString("TIPMOV")) && "V".equals(cabDestinoVO.asString("TIPMOV"));
        boolean faturamentoPedidoNotaCompra = "O".equals(cabOrigemVO.asString("TIPMOV")) && "C".equals(cabDestinoVO.asString("TIPMOV"));
        if (faturamentoPedidoNotaVenda || faturamentoPedidoNotaCompra) {
            DynamicVO tpvVO = cabDestinoVO.asDymamicVO("TipoNegociacao");
            if (tpvVO.asBoolean("VENCPREFIXPED")) {
                // The key uses the runtime class name, so a subclass gets its own cached
                // CentralFinanceiro. One instance is reused across notes within the same
                // JapeSession.
                String cacheKey = this.getClass().getName() + ":tratarVencimentoPrefixadoNoPedido_cache@CentralFinanceiro";
                CentralFinanceiro centralFinanceiro = (CentralFinanceiro) JapeSession.getProperty(cacheKey);
                if (centralFinanceiro == null) {
                    centralFinanceiro = new CentralFinanceiro();
                    JapeSession.putProperty(cacheKey, centralFinanceiro);
                }

                // inicializaNota must run before fixarVencimentoConformePedido on every call,
                // because the cached instance still holds the previous note's state.
                centralFinanceiro.inicializaNota(cabDestinoVO, cabOrigemVO);
                centralFinanceiro.fixarVencimentoConformePedido();
            }
        }
    }

    /**
     * Holds the options for one billing run. Most codes and flags are plain fields; a few getters
     * derive their result from several fields.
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
         * This is the only flag that defaults to true. The caller must clear it to skip updating
         * attended quantities.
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
        private boolean forcaRefazerFinanceiro;
        private String chaveAcessoNFE;
        private BigDecimal numNota;
        private BigDecimal codObsPadrao;
        private BigDecimal codMotorista;
        private boolean isFatDanfeSeguranca = false;
        private Map<String, BigDecimal> qtdItensFaturamento;

        /**
         * Numeric codes default to zero rather than null, while nuConferencia stays null.
         */
        public ConfiguracaoFaturamento() {
            this.nuConferencia = null;
            this.codTipVendaNovo = BigDecimal.ZERO;
            this.codTipOper = BigDecimal.ZERO;
            this.vlrMoeda = BigDecimal.ZERO;
            this.conta1 = BigDecimal.ZERO;
            this.conta2 = BigDecimal.ZERO;
            // Defaults to true, unlike the other boolean options.
            this.faturarMarcadoSolCompra = true;
            // The billing date defaults to today with its time part cleared.
            this.dtFaturamento = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));

            // The parameter is read once, when the object is built. Any failure falls back to
            // false, including a null value, which throws on unboxing inside this try.
            try {
                this.paramDeixarCompraPend = (Boolean) MGECoreParameter.getParameter("com.deixar.ped.compra.pendente");
            } catch (Exception e) {
                this.paramDeixarCompraPend = false;
            }

        }

        public boolean isIgnorarValidacaoEstoque() {
            return this.ignorarValidacaoEstoque;
        }

        public void setIgnorarValidacaoEstoque(boolean ignorarValidacaoEstoque) {
            this.ignorarValidacaoEstoque = ignorarValidacaoEstoque;
        }

        public boolean isIncluirNotaPendente() {
            return this.incluirNotaPendente;
        }

        public void setIncluirNotaPendente(boolean incluirNotaPendente) {
            this.incluirNotaPendente = incluirNotaPendente;
        }

        public void setAtualizarQtdAtendida(boolean atualizarQtdAtendida) {
            this.atualizarQtdAtendida = atualizarQtdAtendida;
        }

        public boolean isAtualizarQtdAtendida() {
            return this.atualizarQtdAtendida;
        }

        public BigDecimal getCodParcRemessa() {
            return this.codParcRemessa;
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
            return this.nuNotaModelo;
        }

        public void setNuNotaModelo(BigDecimal nuNotaModelo) {
            this.nuNotaModelo = nuNotaModelo;
        }

        public BigDecimal getCodEmpBrinde() {
            return this.codEmpBrinde;
        }

        public BigDecimal getCodEmpOrdemCarga() {
            return this.codEmpOrdemCarga;
        }

        public BigDecimal getCodLocalDestino() {
            return this.codLocalDestino;
        }

        public BigDecimal getCodLocalDestTransf() {
            return this.codLocalDestTransf;
        }

        public void setCodLocalDestTransf(BigDecimal codLocalDestTransf) {
            this.codLocalDestTransf = codLocalDestTransf;
        }

        public BigDecimal getCodLocalItem() {
            return this.codLocalItem;
        }

        public BigDecimal getCodParcDestino() {
            return this.codParcDestino;
        }

        public BigDecimal getCodEmpDestTransf() {
            return this.codEmpDestTransf;
        }

        public void setCodEmpDestTransf(BigDecimal codEmpDestTransf) {
            this.codEmpDestTransf = codEmpDestTransf;
        }

        public BigDecimal getCodParcTransportadora() {
            return this.codParcTransportadora;
        }

        public BigDecimal getCodTabPrecoInterCompany() {
            return this.codTabPrecoInterCompany;
        }

        public boolean isUmaNota() {
            return this.umaNota;
        }

        public void setUmaNota(boolean umaNota) {
            this.umaNota = umaNota;
        }

        public BigDecimal getCodTipOper() {
            return this.codTipOper;
        }

        public BigDecimal getCodTipVendaNovo() {
            return this.codTipVendaNovo;
        }

        public BigDecimal getCodVeiculo() {
            return this.codVeiculo;
        }

        public BigDecimal getConta1() {
            return this.conta1;
        }

        public BigDecimal getConta2() {
            return this.conta2;
        }

        public Timestamp getDtEntSai() {
            return this.dtEntSai;
        }

        public Timestamp getDtFaturamento() {
            return this.dtFaturamento;
        }

        public Timestamp getHrEntSai() {
            return this.hrEntSai;
        }

        public BigDecimal getNuConferencia() {
            return this.nuConferencia;
        }

        public BigDecimal getNuTransf() {
            return this.nuTransf;
        }

        public BigDecimal getOrdemCarga() {
            return this.ordemCarga;
        }

        public BigDecimal getSeqCarga() {
            return this.seqCarga;
        }

        public String getSerie() {
            return this.serie;
        }

        public String getSerieSeparacao() {
            return this.serieSeparacao;
        }

        public String getTipMov() {
            return this.tipMov;
        }

        /**
         * The destination movement type resolves in this order: an explicit value wins, a missing
         * origin type is an error, and otherwise the origin type is looked up in the static map. A
         * successful lookup is cached in tipMovDest. An unmapped origin returns a single space
         * instead of null and caches nothing, so the next call looks it up again.
         */
        public String getTipMovDest() {
            if (this.tipMovDest != null) {
                return this.tipMovDest;
            } else if (this.tipMov == null) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04698", new IllegalStateException("Erro interno: tipo de movimento da origem não informado!"));
            } else {
                this.tipMovDest = (String) CentralFaturamento.tipMovDestinoPorTipMovOrigem.get(this.tipMov);
                if (this.tipMovDest == null) {
                    return " ";
                } else {
                    return this.tipMovDest;
                }
            }
        }

        public BigDecimal getVendedor() {
            return this.vendedor;
        }

        public BigDecimal getVlrMoeda() {
            return this.vlrMoeda;
        }

        public boolean isConfirmarNota() {
            return this.confirmarNota;
        }

        /**
         * Because && binds tighter than ||, the parameter only matters for origin types found in
         * "O-C-E". With the parameter on, tipMov must not be null, since String.indexOf throws on
         * a null argument. Setting validarEstoqueAntes alone also makes items stay pending.
         */
        public boolean isDeixarItemPendente() {
            return this.deixarItemPendente || this.validarEstoqueAntes || this.paramDeixarCompraPend && "O-C-E".indexOf(this.tipMov) > -1;
        }

        /**
         * Validating before the second phase turns on billing from stock even when faturaEmEstoque
         * was never set.
         */
        public boolean isFaturaEmEstoque() {
            return this.faturaEmEstoque || this.validarAntesSegundaFase;
        }

        public boolean isFaturarDestinatario() {
            return this.faturarDestinatario;
        }

        public boolean isFaturarMarcadoSolCompra() {
            return this.faturarMarcadoSolCompra;
        }

        public boolean isFaturarPorParceiro() {
            return this.faturarPorParceiro;
        }

        public boolean isFaturarTransbordo() {
            return this.faturarTransbordo;
        }

        public boolean isInterCompany() {
            return this.interCompany;
        }

        public boolean isSincronizarSimulacaoFormaPagamento() {
            return this.sincronizarSimulacaoFormaPagamento;
        }

        public boolean isUmaNotaPorPedido() {
            return this.umaNotaPorPedido;
        }

        public boolean temBrinde() {
            return this.temBrinde;
        }

        public boolean isUsaTopDestino() {
            return this.usaTopDestino;
        }

        public boolean isValidarAntesSegundaFase() {
            return this.validarAntesSegundaFase;
        }

        public boolean isValidarData() {
            return this.validarData;
        }

        public boolean isValidarEstoqueAntes() {
            return this.validarEstoqueAntes;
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

        /**
         * getTipMovDest caches its resolved value, so changing tipMov after that call does not
         * change the destination type unless setTipMovDest(null) is called as well.
         */
        public void setTipMov(String tipMov) {
            this.tipMov = tipMov;
        }

        /**
         * A non-null value here overrides the map lookup in getTipMovDest. Passing null makes the
         * next call derive the value from tipMov again.
         */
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
            return this.dtVencimentoFinanceiro;
        }

        public void setDtVencimentoFinanceiro(Timestamp dtVencimentoFinanceiro) {
            this.dtVencimentoFinanceiro = dtVencimentoFinanceiro;
        }

        /**
         * The map is stored as given, so later changes the caller makes to it remain visible here.
         */
        public void setItensQtdFaturar(Map<BigDecimal, Map<BigDecimal, BigDecimal>> itensAfaturar) {
            this.itensQtdFaturar = itensAfaturar;
        }

        public Map<BigDecimal, Map<BigDecimal, BigDecimal>> getItensQtdFaturar() {
            return this.itensQtdFaturar;
        }

        public boolean isFaturamentoNormal() {
            return this.faturamentoNormal;
        }

        public void setFaturamentoNormal(boolean faturamentoNormal) {
            this.faturamentoNormal = faturamentoNormal;
        }

        public Timestamp getDtNeg() {
            return this.dtNeg;
        }

        public void setDtNeg(Timestamp dtNeg) {
            this.dtNeg = dtNeg;
        }

        public String getNumPedido2() {
            return this.numPedido2;
        }

        public void setNumPedido2(String numPedido2) {
            this.numPedido2 = numPedido2;
        }

        public void setFaturamentoRemessa(boolean faturamentoRemessa) {
            this.faturamentoRemessa = faturamentoRemessa;
        }

        public boolean isFaturamentoRemessa() {
            return this.faturamentoRemessa;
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

		public void setQtdItensFaturamento(Map<String, BigDecimal> qtdItensFaturamento) {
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

		public void setUsarEmpresaOrigemParaRemessa(boolean usarEmpresaOrigemParaRemessa) {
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

		/**
		 * Returns the same value it stores.
		 */
		public boolean setForcaRefazerFinacneiro(boolean forcaRefazerFinanceiro) {
			this.forcaRefazerFinanceiro = forcaRefazerFinanceiro;
			return forcaRefazerFinanceiro;
		}

		public String getChaveAcessoNFE() {
			return chaveAcessoNFE;
		}

		public void setChaveAcessoNFE(String chaveAcessoNFE) {
			this.chaveAcessoNFE = chaveAcessoNFE;
		}

		public BigDecimal getNumNota() {
			return numNota;
		}

		public void setNumNota(BigDecimal numNota) {
			this.numNota = numNota;
		}

		public BigDecimal getCodObsPadrao() {
			return codObsPadrao;
		}

		public void setCodObsPadrao(BigDecimal codObsPadrao) {
			this.codObsPadrao = codObsPadrao;
		}

		public BigDecimal getCodMotorista() {
			return codMotorista;
		}

		public void setCodMotorista(BigDecimal codMotorista) {
			this.codMotorista = codMotorista;
		}

		public boolean isFatDanfeSeguranca() {
			return isFatDanfeSeguranca;
		}

		public void setFatDanfeSeguranca(boolean isFatDanfeSeguranca) {
			this.isFatDanfeSeguranca = isFatDanfeSeguranca;
		}
    }

	/**
	 * Verifica se a nota de destino possui mais de uma ocorrência de rateio na
	 * origem.
	 */
	private boolean possuiRateioNaOrigem(BigDecimal nuNotaDest) throws Exception {
		NativeSql queRateiosOrigem = null;

		try {
			queRateiosOrigem = new NativeSql(jdbcWrapper, this.getClass(),
					"CentralFaturamento_quePossuiRateioNaOrigem.sql");
			// The value bound to NUNOTA is the destination note number, not the origin one.
			queRateiosOrigem.setNamedParameter("NUNOTA", nuNotaDest);

			ResultSet rset = queRateiosOrigem.executeQuery();

			if (!rset.next()) {
				return false;
			}

			// The count must exceed one. A destination note with a single apportionment on the
			// origin gives false, as does a query that returns no row.
			return rset.getInt(1) > 1;
		} finally {
			NativeSql.releaseResources(queRateiosOrigem);
		}
	}

	/**
	 * Sets recalculaDtVenc from the billing TOP only when the parameter is enabled. R sets it to
	 * true, M sets it to false, and P always throws. Any other value, null included, leaves the
	 * current flag unchanged.
	 */
	private void alterarDtVenc() throws Exception {
		if (paramHabilitaTipAltDtVenc) {
			// TIPALTDTVENC=R (Recalcular)
			if ("R".equals(topFaturaVO.asString("TIPALTDTVENC"))) {
				recalculaDtVenc = true;
			} else if ("M".equals(topFaturaVO.asString("TIPALTDTVENC"))) {
				// TIPALTDTVENC=M: não recalcula
				recalculaDtVenc = false;
			} else if ("P".equals(topFaturaVO.asString("TIPALTDTVENC"))) {
				// TIPALTDTVENC=P (Perguntar)
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04699",
						new IllegalStateException(
								"A TOP de faturamento está com o campo 'Tipo de Alteração da Data de Vencimento' marcada para 'Perguntar', mas essa funcionalidade ainda não foi implementada no Meldaria-W."));
			}
		} else {
			recalculaDtVenc = false;
		}
	}

	/**
	 * Verifica se existe uma fórmula de parcela independente, para o tipo de
	 * título informado, que possua uma UF em comum com o parceiro informado.
	 */
	private boolean existeFormulaParcelaIndependente(BigDecimal codigoParceiro, BigDecimal codigoTipoTitulo)
			throws Exception {
		boolean existeFormulaParcelaIndependente = false;
		NativeSql sqlExisteFormula = null;
		ResultSet rsetExisteFormula = null;

		try {
			sqlExisteFormula = new NativeSql(this.jdbcWrapper);
			sqlExisteFormula.appendSql("SELECT COUNT(1) ");
			sqlExisteFormula.appendSql("FROM TGFFPI FPI ");
			sqlExisteFormula.appendSql("WHERE CODTIPTIT = :CODTIPTIT ");
			sqlExisteFormula.appendSql("\tAND EXISTS (SELECT 1 ");
			sqlExisteFormula.appendSql("\t\t\t\tFROM TGFPAR PAR ");
			sqlExisteFormula.appendSql("\t\t\t\t\tINNER JOIN TSICID CID ON CID.CODCID = PAR.CODCID ");
			sqlExisteFormula.appendSql("\t\t\t\t\tINNER JOIN TSIUFS UFS ON UFS.CODUF = CID.UF ");
			sqlExisteFormula.appendSql("\t\t\t\tWHERE PAR.CODPARC = :CODPARC ");
			sqlExisteFormula.appendSql("\t\t\t\t\tAND UFS.CODUF = FPI.CODUF) ");
			sqlExisteFormula.setNamedParameter("CODTIPTIT", codigoTipoTitulo);
			sqlExisteFormula.setNamedParameter("CODPARC", codigoParceiro);

			rsetExisteFormula = sqlExisteFormula.executeQuery();

			// A missing row or a zero count both give false. COUNT always returns a number, so
			// getBigDecimal does not yield null here.
			existeFormulaParcelaIndependente = rsetExisteFormula.next()
					&& rsetExisteFormula.getBigDecimal(1).compareTo(BigDecimal.ZERO) > 0;
		} finally {
			NativeSql.releaseResources(sqlExisteFormula);
			JdbcUtils.closeResultSet(rsetExisteFormula);
		}

		return existeFormulaParcelaIndependente;
	}

	/**
	 * Verifica se existe configuração em TGFPPG com TIPOFIN='N' para o tipo de
	 * negociação informado.
	 */
	private boolean existeConfTipoFinPpg(BigDecimal codTipVenda) throws Exception {
		boolean existeConfTipoFinPpg = false;
		// True only when at least one TGFPPG row with TIPOFIN='N' exists for the given sale type.
		existeConfTipoFinPpg = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal(
			"COUNT(1)", "TGFPPG", 
			"CODTIPVENDA=? AND TIPOFIN='N'", 
			new Object[]{codTipVenda})).intValue() > 0;
		return existeConfTipoFinPpg;
	}

	/**
	 * Com o parâmetro habilitado, verifica se existe fórmula de parcela
	 * independente com UF em comum com o parceiro da nota.
	 */
	private boolean podeReprocessarFinanceiroSeExisteFormulaParcelaIndependente(DynamicVO cabVO) throws Exception {
		// With the parameter disabled this returns false without querying. Unlike
		// existeFormulaParcelaIndependente, the query has no CODTIPTIT filter, so a formula of any
		// title type in the partner's UF counts.
		if (!MGECoreParameter.getParameterAsBoolean("mgecom.permite.reprocessar.financeiro.de.parcela.independente")) {
			return false;
		}

		boolean existeFormulaParcelaIndependente = false;
		NativeSql sqlExisteFormula = null;
		ResultSet rsetExisteFormula = null;

		try {
			sqlExisteFormula = new NativeSql(this.jdbcWrapper);
			sqlExisteFormula.appendSql("SELECT COUNT(1) ");
			sqlExisteFormula.appendSql("FROM TGFFPI FPI ");
			sqlExisteFormula.appendSql("WHERE EXISTS (SELECT 1 ");
			sqlExisteFormula.appendSql("\t\t\t\tFROM TGFPAR PAR ");
			sqlExisteFormula.appendSql("\t\t\t\t\tINNER JOIN TSICID CID ON CID.CODCID = PAR.CODCID ");
			sqlExisteFormula.appendSql("\t\t\t\t\tINNER JOIN TSIUFS UFS ON UFS.CODUF = CID.UF ");
			sqlExisteFormula.appendSql("\t\t\t\tWHERE PAR.CODPARC = :CODPARC ");
			sqlExisteFormula.appendSql("\t\t\t\t\tAND UFS.CODUF = FPI.CODUF) ");
			sqlExisteFormula.setNamedParameter("CODPARC", cabVO.asBigDecimal("CODPARC"));

			rsetExisteFormula = sqlExisteFormula.executeQuery();

			existeFormulaParcelaIndependente = rsetExisteFormula.next()
					&& rsetExisteFormula.getBigDecimal(1).compareTo(BigDecimal.ZERO) > 0;
		} finally {
			NativeSql.releaseResources(sqlExisteFormula);
			JdbcUtils.closeResultSet(rsetExisteFormula);
		}

		return existeFormulaParcelaIndependente;
	}

	private boolean permiteDevolverNotaDeComplementoComQtdZerada() throws Exception {
		// The checks short-circuit in this order, so cabOrigemVO and its TipoOperacao are tested
		// for null before they are dereferenced. A null NFE value gives false because the literal
		// is the receiver of equals.
		return MGECoreParameter.getParameterAsBoolean("mgecom.permite.devolver.nota.complemento.qtd.zerada")
				&& cabOrigemVO != null
				&& cabOrigemVO.asDymamicVO("TipoOperacao") != null
				&& "C".equals(cabOrigemVO.asDymamicVO("TipoOperacao").asString("NFE"));
	}
}
