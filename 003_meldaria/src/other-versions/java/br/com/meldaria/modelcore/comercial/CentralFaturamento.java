package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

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
import java.util.Map.Entry;
import br.com.meldaria.modelcore.MGEModelException;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import com.meldaria.util.JdbcUtils;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import br.com.meldaria.modelcore.comercial.centrais.HistoricoPedidoHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.SQLUtils;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.comercial.centrais.ContaCorrenteFlexHelper;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import br.com.meldaria.modelcore.util.ProcedureCaller;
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
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import com.meldaria.util.ResultSetDecorator;
import java.util.LinkedHashMap;
import br.com.meldaria.modelcore.comercial.centrais.KitIndependenteHelper;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.ws.BusinessException;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.UIDGenerator;
import java.text.SimpleDateFormat;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import java.sql.CallableStatement;

public class CentralFaturamento {
    /**
     * Divisions of item totals use this context because a plain BigDecimal.divide throws on
     * non-terminating quotients such as 1/3. Sixty-four digits with HALF_UP keeps the ratio
     * precise until it is rounded to 2 places.
     */
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	/**
	 * Fields copied from the grouping query into a grouped item (see 380).
	 */
	private static final String[] CAMPOS_TOTAL_ITEM = {"VLRDESC", "BASEIPI", "VLRIPI", "BASEICMS", "VLRICMS", "BASESUBSTIT", "VLRSUBST", "VLRDESCBONIF", "VLRREPRED", "VLRACRESCDESC", "VLRRETENCAO", "BASEISS", "VLRISS"};

    /**
     * Maps the origin TIPMOV to the TIPMOV of the invoice it produces. Codes 3 through 6 map to
     * themselves. D and V form a loop back to V, and E and C back to C.
     */
    private static final Map<String,String> tipMovDestinoPorTipMovOrigem;

    static {
        tipMovDestinoPorTipMovOrigem = new HashMap<String,String>();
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

    private BigDecimal codTpv;
    private BigDecimal seq;

    private Collection<ImpressaoSolicitada> impressoesSolicitadas;
    private Collection<LiberacaoSolicitada> liberacoesSolicitadas;
    private Collection<String> mensagens;
    private Collection<String> produtosContagem;
    private Collection<String> servicosContagem;
    private Collection<BigDecimal> notasFaturadas;
    private Collection<BigDecimal> notasImpressaoOpcional;
    private DynamicVO contatoFaturamentoParceiroVO;
    private DynamicVO parceiroFaturamentoVO;
    // Cabecalhos.
    private DynamicVO cabFaturamentoParceiroVO;
    /** Cabecalho de origem sendo faturado. */
    private DynamicVO cabOrigemVO;
    private DynamicVO topFaturaVO;
	/**
	 * This facade is used only for the direct ParametroSistema lookups that the MGECoreParameter
	 * keys do not cover.
	 */
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    private JdbcWrapper jdbcWrapper;
	// SERVFATPARCMAT
	private List<BigDecimal> paramTopsPedidoParcMatriz;
    private Map<BigDecimal, DynamicVO> topsPorCodTipOper;
    private Map<BigDecimal, DynamicVO> tpvsPorCodTipVenda;
    private Map<BigDecimal, BigDecimal> topConsignacaoPorEmpresa;
    private Map<BigDecimal, Boolean> temRestricaoPorTop;
    private Map<BigDecimal, Boolean> temRestricaoProdutoPorTop;
    private Map<BigDecimal, BigDecimal> naturezaPPGPorCodTipVenda;
    private Map<BigDecimal, BigDecimal> cenCusVendPorCodParc;
    private Map<String, Object> valoresMandatoriosFaturamento;
	// com.codvol.proibido.pedidos.notas
	private String paramCodVolProibido;

	// TOP's para realizar consignação
	private String paramTopsConsignacaoCompra;
	/**
	 * This holds the raw string read from tops.consignacao.venda. It is not parsed into a list
	 * here.
	 */
	private String paramTopsConsignacaoVenda;
    private String reservaAnterior;
    private String statusNota;
	/**
	 * Flag se deve agrupar os tipos de negociacao
	 */
	private boolean agrupaTipNegoc;
	// com.aceita.produto.repetido
	private boolean paramAceitaProdRepetido;
	// AGRUPACONTROLE
	private boolean paramAgruparControle;
	// Agrupar faturamento na compra
	private boolean paramAgruparFatCompra;
	// Agrupar produtos comuns no mesmo item
	private boolean paramAgruparProdComum;
	// Agrupar sempre o faturamento
	private boolean paramAgruparSempre;
	// Aprovar cupom no faturamento
	private boolean paramAprovarCupomFat;
	// Imprimir nota de cupom ao confirmar
	private boolean paramImpCupomConf;
	// com.arredonda.vlr.desc.uni.item
	private boolean paramArredondaPercDesc;
	// com.bloqueia.venda.prazo.parc.matriz
	private boolean paramBloqMatriz;
	// Agrupa por tipo de negociação na venda
	private boolean paramCACAgrupaTipNegoc;
	// Agrupa por tipo de negociação na compra
	private boolean paramCAFAgrupaTipNegoc;
	// Contrato para software
	private boolean paramContratoSoftware;
	// Copia rateio ao fazer devolução via faturamento
	private boolean paramCopiaRatCen;
	// Calcular desconto de indenização
	private boolean paramDescIndenizacao;
	// Tipo de negociação na devolução
	private boolean paramDevQTipVenda;
	// Considera a validade no recálculo do preço
	private boolean paramDtValRecalcPreco;
	// Edit-Mp soma apenas itens de Kit
	private boolean paramEditMPSomaApenasKit;
	// Configuração de kit independente
	private boolean paramConfKitInd;
	// Edit-Mp soma o preço dos extras
	private boolean paramEditMPSomaExt;
	// Usa o estoque menos a reserva no faturamento de estoque
	private boolean paramEstoqueMenosReserva;
	/**
	 * Parâmetros Gerais
	 */
	private boolean paramExigeConfCpa;
	/**
	 * This is read from com.exige.conferencia.transferencia.
	 */
	private boolean paramExigeConfTra;
	/**
	 * This is read from com.exige.conferencia.entrada.
	 */
	private boolean paramExigeConfVda;
	/**
	 * This is read from mge.exige.conferencia.pedido.venda.antes.faturamento.
	 */
	private boolean paramExigeConfVendaAntesFat;
	// Faturamento de estoque pendente (confirmação / direto)
	private boolean paramFatEstPendConf;
	/**
	 * This is read from com.faturar.estoque.pendente.direto. Its counterpart for confirmation is
	 * paramFatEstPendConf.
	 */
	private boolean paramFatEstPendDir;
	// Gerar pedido de cortes
	private boolean paramGerarPdCortes;
	// com.impfiscal.trunca.vlrtot
	private boolean paramImpFiscalTrunca;
	// Controle de validade de lote
	private boolean paramLoteAutomatico;
	// Ordena produtos pelo desconto total
	private boolean paramOrdenaProdDescTotal;
	// com.preserva.quantidade.volume.pedido
	private boolean paramPreservaQtdVol;
	// com.fat.somar.peso.metro.pedido
	private boolean paramSomaPesoMetroCubico;
	// Utiliza quebra técnica anual?
	private boolean paramQuebraTecAnual;
	// Indica se o ST está embutido no preço
	private boolean paramSTEmbut;
	// Taxa de boleto somente no tipo de negociação da confirmação
	private boolean paramTaxaBolTpv;
	// Taxa de boleto no valor total da nota
	private boolean paramTaxaNaNota;
	/**
	 * Flag se extencao de garantia estah instalada
	 */
	private boolean paramTemExtensaoGarantia;
	// Usa liberação limites?
	private boolean paramUsaLibLim;
	// Utiliza Local
	private boolean paramUtilizaLocal;
	// Validar notas cortadas (somente com liberação de limites)
	private boolean paramValidarCortadas;
	// Zerar corte no faturamento
	private boolean paramZeraQtdConf;
	// Recalcula o codtrib ao faturar (calcula/digita)
	private boolean paramRecalcCodTribTopCalcDigita;
	// Devolução de compra completa: valida, mas aceita
	private boolean paramDevolverCompraCompleta;
	// Indica se tipo altera dt venc será habilitado ou não.
	private boolean paramHabilitaTipAltDtVenc;
	/**
	 * Utilizado para a producao de otica
	 */
	private boolean producaoOtica = false;
	/**
	 * Flag se o parametro diz pra enviar somente as quantidades do WMS ou nao
	 */
	private boolean faturaPeloEstWMS;
    private boolean recalculaFin;
    private boolean recalculaDtVenc;
    private boolean temItensAProcessar;
    private boolean transfVendaCompra;
    private boolean validouDtFaturamento;
	// Calcular impostos via procedure
	private boolean paramCalcularImpostosViaProcedure;
	// Indica o percentual que a venda intercompany deve ser ajustada.
	private double paramPercAjusteVendaIntercompany;
	// Valor mínimo para retenção do IRRF
	private double paramVlrCalcIRRF;
	/**
	 * Reset at the start of each doIncluirItens call.
	 */
	private double totalDescIndenizacao;
	// Tipo de título para compensação de compra (débito)
	private int paramCodTipoTituloCompCpa;
	// Tipo de título para compensação de venda (crédito)
	private int paramCodTipoTituloCompVda;
	// Casas decimais para o cálculo do volume alternativo
	private int paramDecVlrVolAlt;
	// Natureza de devolução
	private int paramNatDevolucao;
	// Ordem dos itens na nota
	private int paramOrdemItens;
	// Qtde de itens de nota de compra
	private int paramQtdeItensNotaCompra;
	// TOP de brinde
	private int paramTopBrinde;
	// TOP de brinde na nota
	private int paramTopBrindeNF;
	// TOP de fatura de tabaco
	private int paramTopFaturaTabaco;
	// TOP de finalização da produção
	private int paramTopFechaLote;
	// TOP de remessa da conferência local
	private int paramTopRemConfLocal;
	// TOP da nota de transferência do ICMS
	private int paramTopTransfICMS;
	// Decimais do custo
	private int paramDecimaisCusto;
    private Timestamp ultimaDtValidade;
	// Local que sera faturado se utilizar FIFO
	private BigDecimal paramCodLocalFatFIFO;
	// Qtd. de dias de validade do laudo pai
	private BigDecimal paramQtdDiasValidadeLaudoPai;
	// Utiliza Status de Lote
	private boolean paramUtilizaStatusLote;
	// Valor Total É Prioridade?
	private boolean paramVlrTotalEhPrioridade;
	// Usa o desconto especial parceiro?
	private boolean paramUsaDescontoEspecialParceiro;
	// Inibe exibição de matéria-prima nas vendas
	private boolean paramInibeValidacaoMP;
	// Ignora a validação de estoque quando o produto está com o tipo de controle de lotes definido como automático
	private boolean paramIgnorarValidacaoEstoqueLoteAutomatico;
	// Local curinga
	private BigDecimal paramCodLocalCuringa;
    private BigDecimal vlrOutrosDescontosEspeciais;

    private String serieEspecifica;
	/**
	 * Must be created before doIncluirItens runs. It is keyed by getKeySequenciaFaturada.
	 */
	private Map<String, ResumoItemFaturado> resumoOrigemRemessa;
    // Estoque por local.
    private Map<BigDecimal, BigDecimal> mapLocaisComEstoque;
    /**
     * Lotes conferidos disponíveis na nota de origem, agrupados por produto.
     */
    private Map<BigDecimal, Collection<ConferenciaHelper.LoteConferencia>> lotesConferencia;
	/**
	 * These counters are never reset in doIncluirItens, so they accumulate across calls.
	 */
	private int qtdItensIgnoradosFaltaEstoque;
    private int qtdItensParciaisFaltaEstoque;
    /**
     * VLRDESTAQUE is never overwritten for NUNOTAs in this set.
     */
    private Set<BigDecimal> cabComVlrDestaqueDeCupom;
	// Separação por área de conferência (WMS)
	private boolean paramSeparacaoPorAreaConferencia;
	/**
	 * When set, stock validation is bypassed (see 506).
	 */
	private boolean faturarPelaConferencia;
	// Usar smartcard com série
	private boolean paramUtilSmartCard;
    private CalculoPrecoDinamico calculoPrecoDinamico;
	//Faturar agrupando por contato
	private boolean paramFaturamentoPorContato;
	//Faturar agrupando por enderecoentrega
	private boolean paramFaturamentoPorEnderecoEntrega;
	// Atualiza a finalidade da operação no faturamento
	private boolean paramAtualFinalidadeOperacao;
	//Parametro cortar itens do pedido não selecionados na tela do faturamento
	private boolean paramCortarItensNaoSeleconados;

    public static class ResumoItemFaturado {
        private BigDecimal qtdNotaOrigem = BigDecimal.ZERO;
        private BigDecimal qtdFaturada = BigDecimal.ZERO;

        /**
         * True while the origin quantity still exceeds what was invoiced. Once equal or exceeded,
         * nothing more may be tried. The comparison is done on double values.
         */
        public boolean podeTentarFaturar() {
            if (qtdNotaOrigem.doubleValue() > qtdFaturada.doubleValue()) {
                return true;
            }
            return false;
        }

		/**
		 * qtd must not be null. The sum uses mathCtx, so rounding only happens past 64 significant
		 * digits.
		 */
		public void addQtdFaturada(BigDecimal qtd)
		{
			this.qtdFaturada = this.qtdFaturada.add(qtd, mathCtx);
		}
    }

    private static final int LIMITE_ITENS_ARM = 8;

	/**
	 * Shared by every instance and keyed by session id. Access in registration is guarded by
	 * locking on this map.
	 */
	private static final Map faturamentosEmAndamento = new HashMap();

    private static final String NAO_VALIDAR_ALCADA_USUARIO = "nao.validar.alcada.liberacao.limite.usuario";
    private static final String RECALCULAR = "R";
    private static final String MANTER = "M";
    private static final String PERGUNTAR = "P";
    private static final String STP_LIGA_FATURARESTWMS = "STP_LIGA_FATURARESTWMS";
    private static final String STP_DESLIGA_FATURARESTWMS = "STP_DESLIGA_FATURARESTWMS";

    private ConfiguracaoFaturamento cfg;

    /**
     * The cast selects the copying constructor. A null source builds a fresh configuration.
     */
    public CentralFaturamento() throws Exception {
        this((CentralFaturamento)null);
    }

    /**
     * Collections and caches are always new per instance. Only cfg is shared with cfCache, as the
     * same object, so changes to it are seen by both.
     */
    public CentralFaturamento(final CentralFaturamento cfCache) throws Exception {
        this.servicosContagem = new HashSet<String>();
        this.produtosContagem = new HashSet<String>();
        this.notasFaturadas = new LinkedHashSet<BigDecimal>();
        this.notasImpressaoOpcional = new ArrayList<BigDecimal>();
        this.mensagens = new ArrayList<String>();
        this.liberacoesSolicitadas = new ArrayList<LiberacaoSolicitada>();
        this.impressoesSolicitadas = new ArrayList<ImpressaoSolicitada>();

        this.topsPorCodTipOper = new HashMap<BigDecimal, DynamicVO>();
        this.tpvsPorCodTipVenda = new HashMap<BigDecimal, DynamicVO>();
        this.topConsignacaoPorEmpresa = new HashMap<BigDecimal, BigDecimal>();
        this.temRestricaoPorTop = new HashMap<BigDecimal, Boolean>();
        this.temRestricaoProdutoPorTop = new HashMap<BigDecimal, Boolean>();
        this.naturezaPPGPorCodTipVenda = new HashMap<BigDecimal, BigDecimal>();
        this.cenCusVendPorCodParc = new HashMap<BigDecimal, BigDecimal>();
        this.valoresMandatoriosFaturamento = new HashMap<String, Object>();
        this.resumoOrigemRemessa = new HashMap<String, ResumoItemFaturado>();

        this.seq = BigDecimal.ZERO;
        this.totalDescIndenizacao = 0.0;
        this.validouDtFaturamento = false;
        cabComVlrDestaqueDeCupom = new HashSet<>();

        if (cfCache != null) {
            this.cfg = cfCache.cfg;
        } else {
            this.cfg = new ConfiguracaoFaturamento();
        }

        // Runs after cfg is set, and receives the same cfCache.
        this.inicializaParametros(cfCache);
    }

    /**
     * Abre o cabecalho da nota de origem e define a TOP de faturamento.
     *
     * @param nuNota NUNOTA da nota origem
     * @param copia  true para "copiar"
     * @throws Exception
     */
    public void abreCabecalhoNotaOrigem(final BigDecimal nuNota, final boolean copia) throws Exception {
        abreCabecalhoNotaOrigem(nuNota, copia, false);
    }

    /**
     * Abre o cabecalho da nota de origem e define a TOP de faturamento.
     *
     * @param nuNota NUNOTA da nota origem
     * @param copia  true para "copiar"
     * @param isAcompanhamentoCupom se é acompanhamento de cupom
     * @throws Exception
     */
    public void abreCabecalhoNotaOrigem(final BigDecimal nuNota, final boolean copia, final boolean isAcompanhamentoCupom) throws Exception {
        try {
            // Only FinderException becomes the friendly message. Other lookup errors propagate
            // unchanged.
            this.cabOrigemVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
        } catch (FinderException e) {
            throw new Exception("N\u00e3o encontramos a nota.");
        }

        this.codTpv = this.cabOrigemVO.asBigDecimal("CODTIPVENDA");

        final DynamicVO topOrigemVO = this.cabOrigemVO.asDymamicVO("TipoOperacao");

        final String tipMov = cabOrigemVO.asString("TIPMOV");
        // PENDENTE is checked only for TIPMOV P, O or J (matched as a substring of "P-O-J"), only
        // when not copying, and only when the session property
        // br.com.meldaria.mgeos.FaturamentoContratosServicos is absent or false.
        if (!copia && !(Boolean)JapeSessionContext.getProperty("br.com.meldaria.mgeos.FaturamentoContratosServicos",false) && "P-O-J".indexOf(tipMov) > -1 && !this.cabOrigemVO.asBoolean("PENDENTE")) {
            throw new Exception("O pedido " + this.cabOrigemVO.asInt("NUMNOTA") + " n\u00e3o esta pendente.");
        }

        // The origin must be confirmed (STATUSNOTA L), except when invoicing a planning shipment.
        if (!cfg.isFaturamentoRemessaPlanejamento() && !"L".equals(this.cabOrigemVO.asString("STATUSNOTA"))) {
            throw new Exception("O documento de Nro. \u00danico " + this.cabOrigemVO.getProperty("NUNOTA") + " deve ser confirmado primeiro.");
        }

        int codTop;
        // For receipt follow-up, the company's fiscal-print TOP is used. The CUPOMFISCAL
        // validation and the usaTopDestino choice are skipped on this path.
        if (isAcompanhamentoCupom) {
            topFaturaVO = ComercialUtils.getTopImpFiscal(cabOrigemVO.asBigDecimal("CODEMP"));
            codTop = topFaturaVO.asInt("CODTIPOPER");
        } else {
            // The origin's destination TOP wins only when cfg allows it and the code is nonzero.
            // Otherwise cfg must supply one, or the method throws.
            if (cfg.usaTopDestino && topOrigemVO.asInt("CODTIPOPERDESTINO") != 0) {
                codTop = topOrigemVO.asInt("CODTIPOPERDESTINO");
            } else {
                if (cfg.getCodTipOper() == null) {
                    throw new Exception("Erro interno: o Tipo de Opera\u00e7\u00e3o n\u00e3o foi informado.");
                }
                codTop = cfg.getCodTipOper().intValue();
            }


            topFaturaVO = (DynamicVO) this.getTipoOperacao(BigDecimal.valueOf(codTop));

            if ("S".equals(topFaturaVO.asString("CUPOMFISCAL"))) {
                CACHelper.validarTopCupomFiscal(topFaturaVO);
            }
        }

        // Inclusion access is checked only in the wizard flow.
        if (cfg.ehWizardFaturamento) {
            validaTpMovTOPDestino();
        }

        // reservaAnterior is set only here. When copying, invoicing the recipient, or using
        // paramTopRemConfLocal, the financial and stock checks are skipped and the field keeps its
        // earlier value.
        if (!copia && !cfg.isFaturarDestinatario() && codTop != this.paramTopRemConfLocal) {
            reservaAnterior = this.validarAtualizacaoFinanceira(topFaturaVO, topOrigemVO, tipMov);
        }
    }

    private void validaTpMovTOPDestino() throws Exception {
        BigDecimal usuarioLogado = AuthenticationInfo.getCurrent().getUserID();
        ComercialUtils.TipoMovimentoAccess tipMovAcess = ComercialUtils.getTipoMovimentoWithAccess(topFaturaVO.asString("TIPMOV"), usuarioLogado);
        MGEAuthorizationManager.MGEResourceAuthorization autho = tipMovAcess != null ? tipMovAcess.getAuthorization() : null;
        // No access entry or no authorization object means the check passes. Only an explicit lack
        // of "I" is rejected.
        if(tipMovAcess != null && autho != null) {
            if(!autho.hasAuthorization("I")){
                throw new Exception(String.format("Usu\u00e1rio n\u00e3o tem acesso para inclus\u00e3o no Tipo de Movimento %s",tipMovAcess.getTipoMovimento().getDescricao()));
            }
        }
    }

    /**
     * Returns "S" only when the origin reserved stock with VALEST S, and "N" otherwise. Every
     * other outcome is an exception.
     */
    public String validarAtualizacaoFinanceira(DynamicVO topFaturaVO, DynamicVO topOrigemVO, final String tipMovCabOrigem) throws Exception {
        String reservaAnterior = "N";
        int fAtualEst;
        int fAtualEstAnt = 0;
        // Destination ATUALEST B maps to -1, R or E to +1, and anything else to 0. R counts as a
        // stock move on the destination side but not on the origin side.
        if ("B".equals(topFaturaVO.asString("ATUALEST"))) {
            fAtualEst = -1;
        } else if ("R".equals(topFaturaVO.asString("ATUALEST")) || "E".equals(topFaturaVO.asString("ATUALEST"))) {
            fAtualEst = +1;
        } else {
            fAtualEst = 0;
        }


        // A reservation counts as earlier only if the origin also has VALEST S. In that case
        // fAtualEstAnt stays 0. An origin R without VALEST S counts as neither a reservation nor a
        // stock move.
        if ("B".equals(topOrigemVO.asString("ATUALEST"))) {
            fAtualEstAnt = -1;
        } else if ("R".equals(topOrigemVO.asString("ATUALEST")) && "S".equals(topOrigemVO.asString("VALEST"))) {
            reservaAnterior = "S";
        } else if ("E".equals(topOrigemVO.asString("ATUALEST"))) {
            fAtualEstAnt = 1;
        }


        String provisaoAnt = "N";
        // The origin provisioned only if it updates financeiro (ATUALFIN nonzero) with TIPATUALFIN
        // P.
        if (topOrigemVO.asInt("ATUALFIN") != 0 && "P".equals(topOrigemVO.asString("TIPATUALFIN"))) {
            provisaoAnt = "S";
        }
        boolean temArmGerais = false;
        // When the destination does not inherit the origin's financeiro (TEMFINORIGEM), a
        // provisioned origin leaves two rules. The destination may itself provision only if its
        // TIPMOV is P. It must update financeiro unless its TIPMOV is D.
        if ("S".equals(provisaoAnt) && !"S".equals(topFaturaVO.asString("TEMFINORIGEM"))) {
            if (isValidarAtualizacaoFinanceiro(topOrigemVO, topFaturaVO)) {
                if ("P".equals(topFaturaVO.asString("TIPATUALFIN")) && !"P".equals(topFaturaVO.asString("TIPMOV"))) {
                    throw new Exception("O Pedido/Nota de origem provisionou financeiro, a TOP de destino n\u00e3o pode provisionar.");
                } else if (topFaturaVO.asInt("ATUALFIN") == 0 && !"D".equals(topFaturaVO.asString("TIPMOV"))) {
                    throw new Exception("O Pedido/Nota de origem provisionou financeiro, a TOP de destino tem que atualizar o financeiro.");
                }
            }
        }
        // A P origin that entered stock (+1) and a destination that removes it (-1) lands here, so
        // the P-O stock and WMS checks below never run for that pair.
        if ("P".equals(tipMovCabOrigem) && fAtualEstAnt == 1 && fAtualEst == -1) {
            if (!"S".equals(topFaturaVO.asString("TEMFINORIGEM")) && topOrigemVO.asInt("ATUALFIN") != 0 && "N".equals(provisaoAnt)
                    && topFaturaVO.asInt("ATUALFIN") != 0) {
                throw new Exception("A TOP de origem atualizou o financeiro, a TOP de destino n\u00e3o pode atualizar.");
            }
        } else if ("P-O".indexOf(tipMovCabOrigem) > -1) {
            // ATUALEST values are only -1, 0 or +1 here, so with both sides nonzero this throws
            // exactly when origin and destination share a sign. Origin E (+1) with destination R
            // (+1) fails; origin E (+1) with destination B (-1) passes. An origin reservation
            // skips this check.
            if ("N".equals(reservaAnterior) && fAtualEstAnt != 0 && fAtualEst != 0 && fAtualEstAnt != fAtualEst * -1) {
                throw new Exception("A TOP de origem j\u00e1 atualizou estoque, a TOP de destino n\u00e3o pode atualizar.");
            } else if (!"S".equals(topFaturaVO.asString("TEMFINORIGEM")) && topOrigemVO.asInt("ATUALFIN") != 0 && "N".equals(provisaoAnt)
                    && topFaturaVO.asInt("ATUALFIN") != 0 && topOrigemVO.asInt("ATUALFIN") == topFaturaVO.asInt("ATUALFIN")) {
                throw new Exception("A TOP de origem atualizou o financeiro, a TOP de destino n\u00e3o pode atualizar.");
            }
            if (!"N".equals(topFaturaVO.asString("UTILIZAWMS")) && !"N".equals(topOrigemVO.asString("UTILIZAWMS"))) {
                throw new Exception("A TOP de origem utiliza WMS, a TOP de destino n\u00e3o pode utilizar.");
            }
        } else if ("V".equals(topFaturaVO.asString("TIPMOV")) && "V".equals(topOrigemVO.asString("TIPMOV"))) {
            if (fAtualEstAnt == fAtualEst && fAtualEstAnt != 0 && "N".equals(topFaturaVO.asString("COMPLEMENTO"))) {
                throw new Exception("A atualiza\u00e7\u00e3o de estoque deve ser diferente entre a TOP de origem e a TOP de destino.");
            }
            if ("S".equals(provisaoAnt) && topFaturaVO.asInt("ATUALFIN") == 0) {
                throw new Exception("A Nota de origem provisionou financeiro, a TOP de destino tem que atualizar o financeiro.");
            }
            if (!"S".equals(topFaturaVO.asString("TEMFINORIGEM")) && topOrigemVO.asInt("ATUALFIN") != 0 && "N".equals(provisaoAnt) &&
                    topFaturaVO.asInt("ATUALFIN") != 0) {
                throw new Exception("A TOP de origem atualizou o financeiro, a TOP de destino n\u00e3o pode atualizar.");
            }
        } else if (!temArmGerais) {
            if (fAtualEstAnt == fAtualEst && fAtualEstAnt != 0 && "N".equals(topFaturaVO.asString("COMPLEMENTO"))) {
                throw new Exception("A atualiza\u00e7\u00e3o de estoque deve ser diferente entre a TOP de origem e a TOP de destino.");
            }
            // Financeiro is rejected only when both sides update it with the same nonzero ATUALFIN
            // value.
            if (!"S".equals(topFaturaVO.asString("TEMFINORIGEM")) && topOrigemVO.asInt("ATUALFIN") == topFaturaVO.asInt("ATUALFIN") && topOrigemVO.asInt("ATUALFIN") != 0 &&
                    "N".equals(topFaturaVO.asString("COMPLEMENTO"))) {
                throw new Exception("A atualiza\u00e7\u00e3o do financeiro deve ser diferente entre a TOP de origem e a TOP de destino.");
            }
        }
        return reservaAnterior;
    }

    /**
     * A later call with the same field name replaces the earlier value.
     */
    public void addValorMandatorioFaturamento(String campo, Object valor) {
        this.valoresMandatoriosFaturamento.put(campo, valor);
    }


    /**
     * Abre o cabeçalho da nota de origem e fatura essa única nota.
     * 
     * @param nuNota
     *            nota a ser faturada.
     * @param jdbcWrapper
     *            conexão c/banco usada no faturamento.
     * @return os NUNOTA das notas geradas/atualizadas.
     * @throws Exception
     */
    public Set<BigDecimal> fatura1(BigDecimal nuNota, JdbcWrapper jdbcWrapper) throws Exception {
        abreCabecalhoNotaOrigem(nuNota, !cfg.isUmaNotaPorPedido());
        return fatura2(Arrays.asList(new BigDecimal[] {nuNota}), null, jdbcWrapper);
    }

    /**
     * Fatura as notas selecionadas, por parceiro ou de forma normal conforme a configuração, e ajusta os itens das
     * notas selecionadas ao final.
     * 
     * @param notasSelecao
     *            Coleção de <code>NUNOTA</code> que serão faturadas.
     * @param nuNotaOrigem
     *            nota de origem repassada ao faturamento normal.
     * @param jdbcWrapper
     *            conexão c/banco usada no faturamento; obrigatória.
     * @return os NUNOTA das notas geradas/atualizadas.
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Set<BigDecimal> fatura2(Collection<BigDecimal> notasSelecao, BigDecimal nuNotaOrigem, JdbcWrapper jdbcWrapper)
        throws Exception {

        // Results from a previous call are discarded, so notasFaturadas only reflects the current
        // invoicing run.
        this.notasFaturadas.clear();
        
        Set<BigDecimal> setNunota = new LinkedHashSet<BigDecimal>();
        
        for (BigDecimal nuNota : notasSelecao) {
            // Pending approvals are checked for every selected note before the connection is
            // validated or its session opened; one pending note aborts the whole selection.
            LiberacaoAlcadaHelper.validarLiberacoesPendentes(nuNota);
        }

        if (jdbcWrapper == null) {
            throw new java.lang.IllegalArgumentException(
                "Erro interno " + CentralFaturamento.class.getName() + ": JdbcWrapper não informado.");
        }

        this.jdbcWrapper = jdbcWrapper;
        this.jdbcWrapper.openSession();

        if (cfg.isFaturarDestinatario() && paramDescIndenizacao) {
            throw new Exception("Faturamento p/Destinatário não pode ser usado com Desconto por Indenização.");
        }

        if (cfg.isFaturarDestinatario() && paramSTEmbut) {
            throw new Exception("Faturamento p/Destinatário não pode ser usado com S.T.Embutida.");
        }

        // This overwrites the flag from isUmaNota(), so fatura1 opens the origin header with the
        // value held before this line.
        cfg.setUmaNotaPorPedido(cfg.isUmaNota());

        faturaPeloEstWMS = false;
        // Reads cabOrigemVO, so the origin header must already be loaded before fatura2 is called
        // directly. WMS checks are skipped for WMS-driven return receipts and when the origin
        // operation type disables WMS.
        if (!(Boolean) JapeSessionContext.getProperty("br.com.meldaria.mgewms.faturamento.devolucao.recebimento", Boolean.FALSE) &&
            !"N".equals(cabOrigemVO.asString("TipoOperacao.UTILIZAWMS"))) {

            try {
                WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
                WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbcWrapper);

                Iterator<BigDecimal> ite = notasSelecao.iterator();
                while (ite.hasNext()) {
                    BigDecimal nuNota = (BigDecimal) ite.next();

                    DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

                    if (WmsHelper.notaUsaWMS(cabVO)) {
                        WmsHelper.validaSituacaoWMS(nuNota, cfg.getTipMov(), cabVO.asString("TipoOperacao.TIPATUALWMS"),
                            jdbcWrapper);
                    }

                    if ("S".equals(cabVO.asString("Empresa.EmpresaFinanceiro.UTILIZAWMS")) &&
                        "B".equals(cabVO.asString("TipoOperacao.TIPATUALWMS"))) {

                        WmsHelper.validarFaturamentoWMS(nuNota, jdbcWrapper);
                    }

                    // Set for every note once this block runs, whether or not that note uses WMS;
                    // an empty selection leaves it false.
                    faturaPeloEstWMS = true;
                }

            } finally {
                // Runs even when a validation throws, so the cache never keeps this connection
                // after the loop.
                WmsHelper.CacheCenter.unregistry();
            }

        }

        // FATURAR PARCEIROS
        configurarFaturamentoPelaConferencia(notasSelecao);
        // Per-partner invoicing applies only when neither transshipment nor one note per order is
        // requested.
        if (!cfg.isFaturarTransbordo() && !cfg.isUmaNotaPorPedido()) {
            cfg.setFaturarPorParceiro(true);

            NativeSql queParceiros = new NativeSql(jdbcWrapper);
            queParceiros.loadSql(CentralFaturamento.class, "queParceiros.sql");
            inserirFrom(queParceiros);

            StringBuffer where = new StringBuffer();
            where.append("WHERE CAB.NUNOTA IN( ");
            Iterator<BigDecimal> ite = notasSelecao.iterator();
            while (ite.hasNext()) {
                BigDecimal nuNotaParam = (BigDecimal) ite.next();
                where.append('?');
                queParceiros.addParameter(nuNotaParam);
                if (ite.hasNext()) {
                    where.append(',');
                }
            }
            where.append(" )");

            // The loaded SQL must contain this marker, or the filter is not applied.
            StringUtils.replaceString("/*WHERE INCLUIDO NO FONTE*/", where.toString(), queParceiros.getSqlBuf(), false);

            // Agrupa também os tipos de negociação conforme os parâmetros e o tipo de movimento da nota destino.
            if ((paramDevQTipVenda && ("D".equals(cfg.getTipMovDest()) || "E".equals(cfg.getTipMovDest())))
                || (paramCACAgrupaTipNegoc && ("P".equals(cfg.getTipMovDest()) || "V".equals(cfg.getTipMovDest())))
                || (paramCAFAgrupaTipNegoc && ("O".equals(cfg.getTipMovDest()) || "C".equals(cfg.getTipMovDest())))
            ) {
                this.agrupaTipNegoc = true;
                // Wrapping CODTIPVENDA in MIN keeps the select list valid once CODTIPVENDA leaves
                // the GROUP BY; each partner then gets one note carrying the smallest payment
                // type.
                StringUtils.replaceString(", CAB.CODTIPVENDA", ", MIN(CAB.CODTIPVENDA) AS CODTIPVENDA ", queParceiros.getSqlBuf(), true);

                // Agrupa apenas por parceiro, juntando os tipos de venda.
                queParceiros.getSqlBuf().append("GROUP BY CAB.CODPARC");
            } else {
                this.agrupaTipNegoc = false;
                queParceiros.getSqlBuf().append("GROUP BY CAB.CODPARC, CAB.CODTIPVENDA");
            }

            // Runs after the base GROUP BY is appended, so any extra columns follow CODPARC (and
            // CODTIPVENDA).
            inserirGroupBy(queParceiros);

            ResultSet cliParceiros = queParceiros.executeQuery();

            while (cliParceiros.next()) {
                BigDecimal nuNotaParc = cliParceiros.getBigDecimal("NUNOTA");

                // Each grouped row yields one note number whose header drives that partner's
                // invoice.
                cabFaturamentoParceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {nuNotaParc});
                carregarDadosFaturamentoEnderecoEntrega();

                abreCabecalhoNotaOrigem(nuNotaParc, !cfg.isUmaNotaPorPedido());
                                
                // The full selection is passed for each partner row, with no origin note; the set
                // drops note numbers returned twice.
                setNunota.addAll(faturaNormal(notasSelecao,null));
            	
            }
        } else {
        	
        	// Only this path forwards the caller's origin note.
        	setNunota.addAll(faturaNormal(notasSelecao,nuNotaOrigem));
        	
        }

        // Ajustes nos itens das notas selecionadas.
        for (BigDecimal nuNotaSelecao : notasSelecao) {
            Collection<?> itensNota = dwfEntityFacade.findByDynamicFinder(
                new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] {nuNotaSelecao}));

            Iterator<?> ite = itensNota.iterator();
            while (ite.hasNext()) {
                PersistentLocalEntity itemNotaEntity = (PersistentLocalEntity) ite.next();

                DynamicVO itemVO = (DynamicVO) itemNotaEntity.getValueObject();
                boolean alterou = false;

                // indexOf matches any substring of "N-E", so FATURAR "N" or "E" qualifies. This
                // reads QTDCONFERIDA before the next step can zero it.
                if (cfg.isUmaNota() && !cfg.isConfirmarNota() && "S".equals(itemVO.asString("PENDENTE")) && itemVO.asInt("QTDCONFERIDA") > 0 && "N-E".indexOf(itemVO.asString("FATURAR")) > -1) {
                        itemVO.setProperty("PENDENTE", "N");
                        alterou = true;
                }

                if (paramZeraQtdConf
                        && itemVO.asDouble("QTDCONFERIDA") != 0d) {
                    itemVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
                    alterou = true;
                }

                // Uses the origin header as it stands after invoicing; this can clear PENDENTE
                // even when the earlier rule did not.
                if (!cfg.isDeixarItemPendente() &&
                        "S".equals(cabOrigemVO.asString("TipoOperacao.MARCARNAOPENDENTE"))) {
                    itemVO.setProperty("PENDENTE", "N");
                    alterou = true;
                }

                // Items are written back only when a rule changed them.
                if (alterou) {
                    itemNotaEntity.setValueObject((EntityVO) itemVO);
                }

            }

        }
    	  
      
        // Insertion order is kept, so numbers come back in the order they were first produced.
        return setNunota;
        
    }

    /**
     * Fatura as notas selecionadas sem nota de origem.
     * @param notasSelecao
     * @param jdbcWrapper
     */
    public Collection<BigDecimal> faturar(Collection<BigDecimal> notasSelecao, JdbcWrapper jdbcWrapper) throws Exception{
    		
    	return faturar(notasSelecao,null,jdbcWrapper);
    	
    }

    public Collection<BigDecimal> faturar(Collection<BigDecimal> notasSelecao, BigDecimal nuNotaOrigem, JdbcWrapper jdbcWrapper)  throws Exception{
    	
    	return faturar(notasSelecao,null,nuNotaOrigem,jdbcWrapper);
    }

	public boolean hasMensagens() {
		return !mensagens.isEmpty();
	}

	public boolean isTopPedidoParceiroMatriz(BigDecimal codTipOper) {
		return paramTopsPedidoParcMatriz.contains(codTipOper);
	}

	public void setConfiguracaoFaturamento(ConfiguracaoFaturamento cfg) {
		this.cfg = cfg;

		validaParamFatEstPendConf();
	}

	private void validarTop(Collection<DynamicVO> notasSelecao) throws Exception {
		if (notasSelecao.size() > 1) {
			for (DynamicVO notaVO : notasSelecao) {
				DynamicVO topOrigemVO = notaVO.asDymamicVO("TipoOperacao");
				BigDecimal codTop;
				if (cfg.usaTopDestino && topOrigemVO.asInt("CODTIPOPERDESTINO") != 0)
					codTop = topOrigemVO.asBigDecimal("CODTIPOPERDESTINO");
				else if (cfg.getCodTipOper() != null)
					codTop = cfg.getCodTipOper();
				else
					throw new Exception("Erro interno: o Tipo de Operação não foi informado.");

				DynamicVO topDestinoVO = getTipoOperacao(codTop);

				if ("S".equals(topDestinoVO.asString("VALTBCOMPCR")) && "N".equals(topOrigemVO.asString("VALTBCOMPCR"))) {
					throw new Exception("Conflito de configurações:\n Para faturamento da nota "
							+ notaVO.asBigDecimal("NUNOTA") + " com a TOP " + topDestinoVO.asBigDecimal("CODTIPOPER")
							+ "-" + topDestinoVO.asString("DESCROPER")
							+ ", deve ser utilizada a marcação 'Validar Tabela de compra por CR' na TOP de origem.");
				}
			}
		} else {
			Collection<DynamicVO> topsDestinoVO = dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[]{cfg.getCodTipOper()}));
			if (!topsDestinoVO.isEmpty()) {
				DynamicVO topDestinoVO = topsDestinoVO.iterator().next();

				if ("S".equals(topDestinoVO.asString("VALTBCOMPCR"))) {
					for (DynamicVO notaVO : notasSelecao) {
						DynamicVO topOrigemVO = notaVO.asDymamicVO("TipoOperacao");
						if (topOrigemVO != null && "N".equals(topOrigemVO.asString("VALTBCOMPCR"))) {
							throw new Exception("Conflito de configurações:\n Para faturamento da nota "
									+ notaVO.asBigDecimal("NUNOTA") + " com a TOP "
									+ topDestinoVO.asBigDecimal("CODTIPOPER") + "-"
									+ topDestinoVO.asString("DESCROPER")
									+ ", deve ser utilizada a marcação 'Validar Tabela de compra por CR' na TOP de origem.");
						}
					}
				}
			}
		}
	}

	private NativeSql abreIte(Collection<BigDecimal> notas, String usoProd) throws Exception {
		if (notas == null || notas.size() == 0) {
			throw new IllegalArgumentException("Nenhuma nota informada para faturamento.");
		}
		if (cfg.isFaturarPorParceiro() && cabFaturamentoParceiroVO == null) {
			throw new IllegalStateException(
					"Erro interno: o faturamento por parceiro foi ativado mas nenhum cabeçalho de nota foi informado.");
		}

		boolean unica = !cfg.isFaturarPorParceiro() || ((notas.size() == 1) && (cfg.getNuConferencia() == null));

		if (cfg.isFaturarTransbordo()) {
			// precisa somar os itens mesmo que seja uma única nota
			unica = false;
		}

		StringBuffer queSomaIte = new StringBuffer();
		Map<String, Object> paramsByName = new HashMap<String, Object>();

		if (!unica) {
			queSomaIte.append("SELECT ");
			queSomaIte.append("  CASE WHEN TGFITE.USOPROD = 'D' THEN ( SELECT ");
			if(dwfEntityFacade.getJdbcWrapper().getDialect() == 0)
				queSomaIte.append(" TO_CHAR(PAI.CODPROD) || '-' || TO_CHAR(PAI.CODLOCALORIG) || '-' || PAI.CONTROLE");
			else
				queSomaIte.append(" CAST(PAI.CODPROD AS VARCHAR) + '-' + CAST(PAI.CODLOCALORIG AS VARCHAR) + '-' + PAI.CONTROLE ");
			queSomaIte.append(" FROM TGFVAR VAR ");
			queSomaIte.append(", TGFITE PAI ");
			queSomaIte.append("WHERE VAR.NUNOTA = TGFITE.NUNOTA ");
			queSomaIte.append("AND VAR.SEQUENCIA = TGFITE.SEQUENCIA ");
			queSomaIte.append("AND VAR.NUNOTAORIG = TGFITE.NUNOTA ");
			queSomaIte.append("AND PAI.NUNOTA = VAR.NUNOTAORIG ");
			queSomaIte.append("AND PAI.SEQUENCIA = VAR.SEQUENCIAORIG ) ");
			queSomaIte.append(" ELSE  ");
			if(dwfEntityFacade.getJdbcWrapper().getDialect() == 0)
				queSomaIte.append(" TO_CHAR(TGFITE.CODPROD) ");
			else
				queSomaIte.append(" CAST(TGFITE.CODPROD AS VARCHAR) ");
			queSomaIte.append(" END AS PRODUTO_PAI ");


			queSomaIte.append(" , TGFITE.* ");

			if (cfg.getNuConferencia() != null) {
				queSomaIte.append(",(SELECT SUM(TGFCOI.QTD) FROM TGFCOI");
				queSomaIte.append(" WHERE TGFCOI.NUCONF = :TGFCOI_NUCONF");
				queSomaIte.append(" AND TGFCOI.NUNOTAORIG = TGFITE.NUNOTA");
				queSomaIte.append(" AND TGFCOI.SEQUENCIAORIG = TGFITE.SEQUENCIA) AS QTDTGFCOI");
				queSomaIte.append(" FROM TGFITE WHERE ");
				paramsByName.put("TGFCOI_NUCONF", cfg.getNuConferencia());
			}
			else if ("1".equals(cfg.getTipMov())) {
				queSomaIte.append(" FROM TGFITE, TGFCAB WHERE TGFCAB.NUNOTA = TGFITE.NUNOTA AND ");
			} else if (faturaPeloEstWMS) {
				queSomaIte.append(", /*QTDWMS*/ FROM TGFITE WHERE ");
			} else if (faturarPelaConferencia) {
				queSomaIte.append(", /*QTDESTCONF*/ FROM TGFITE /*START_MAIN_WHERE*/ WHERE ");
			} else {
				queSomaIte.append(" FROM TGFITE WHERE ");
			}

			queSomaIte.append(" NUNOTA IN ( ");
			Iterator<BigDecimal> ite = notas.iterator();
			while (ite.hasNext()) {
				BigDecimal nuNotaOrigem = ite.next();
				queSomaIte.append(nuNotaOrigem);
				if (ite.hasNext()) {
					queSomaIte.append(",");
				}
			}
			queSomaIte.append(" ) ");

		} else {
			BigDecimal nuNota = notas.iterator().next();
			if ("1".equals(cfg.getTipMov())) {
				queSomaIte.append(
						"SELECT TGFITE.* FROM TGFITE, TGFCAB WHERE TGFCAB.NUNOTA = TGFITE.NUNOTA AND TGFITE.NUNOTA = :NUNOTA ");
			} else if (faturaPeloEstWMS) {
				queSomaIte.append("SELECT /*QTDWMS*/, TGFITE.* FROM TGFITE WHERE NUNOTA = :NUNOTA ");
			} else if (faturarPelaConferencia) {
				queSomaIte.append("SELECT /*QTDESTCONF*/, TGFITE.* FROM TGFITE /*START_MAIN_WHERE*/ WHERE NUNOTA = :NUNOTA ");
			} else {
				queSomaIte.append("SELECT TGFITE.* FROM TGFITE WHERE NUNOTA = :NUNOTA ");
			}
			paramsByName.put("NUNOTA", nuNota);
		}

		if ("P".equals(cfg.getTipMov()) || "O".equals(cfg.getTipMov())) {
			if (paramTemExtensaoGarantia) {
				queSomaIte.append(" AND NOT EXISTS( SELECT 1 FROM TGFGAR WHERE CODGAR = TGFITE.CODPROD ) ");
			}
			if (!producaoOtica) {
				queSomaIte.append(" AND PENDENTE = 'S' ");
			}
			if (paramInibeValidacaoMP) {
				queSomaIte.append(" AND USOPROD <> 'D' ");
			}
		} else if ("V".equals(cfg.getTipMov())) {
			queSomaIte.append(" AND (USOPROD <> 'D' OR QTDNEG <> 0) ");
		}

		if (cabOrigemVO.asInt("CODTIPOPER") == paramTopFechaLote) {
			queSomaIte.append(" AND (USOPROD <> 'M') ");
		}

		if (!faturaPeloEstWMS && !producaoOtica && !faturarPelaConferencia) {
			queSomaIte.append(" AND (ABS(QTDNEG) - ABS(QTDENTREGUE) - QTDCONFERIDA) > 0 ");
		}
		

		if (StringUtils.getEmptyAsNull(usoProd) != null) {
			queSomaIte.append(" AND (").append(usoProd).append(")");
		}

		if (!cfg.isFaturarMarcadoSolCompra()) {
			queSomaIte.append(" AND (TGFITE.SOLCOMPRA IS NULL OR TGFITE.SOLCOMPRA = 'N') ");
		}

		if (!cfg.isFaturarTransbordo() && !unica) {
			if (!agrupaTipNegoc) {
				queSomaIte.append(" AND EXISTS ( SELECT 1 FROM TGFCAB CAB WHERE CAB.NUNOTA = TGFITE.NUNOTA ");
				queSomaIte.append(" AND CAB.CODPARC = ").append(cabFaturamentoParceiroVO.asInt("CODPARC"));
				inserirFiltroPorContato(queSomaIte);
				queSomaIte.append(" AND CAB.CODTIPVENDA = ").append(cabFaturamentoParceiroVO.asInt("CODTIPVENDA"))
						.append(" )");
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
			Iterator<BigDecimal> iteNota = notas.iterator();
			while (iteNota.hasNext()) {
				BigDecimal nuNota = iteNota.next();
				Map<BigDecimal, BigDecimal> itens = cfg.getItensQtdFaturar().get(nuNota);
				queSomaIte.append(" (NUNOTA = ").append(nuNota).append(" AND SEQUENCIA IN( ");

				Iterator<Entry<BigDecimal, BigDecimal>> ite = itens.entrySet().iterator();
				while (ite.hasNext()) {
					Entry<BigDecimal, BigDecimal> entry = ite.next();
					BigDecimal sequencia = entry.getKey();
					queSomaIte.append(sequencia);
					if (ite.hasNext()) {
						queSomaIte.append(" , ");
					}
				}
				queSomaIte.append(" ))");
				if (iteNota.hasNext()) {
					queSomaIte.append(" OR ");
				}
			}
			queSomaIte.append(" )");
		}
		
		queSomaIte.append("/*END_MAIN_WHERE*/");
		queSomaIte.append("/*START_ORDER_BY*/");
		queSomaIte.append(" ORDER BY ");

		if ("1".equals(cfg.getTipMov())) {
			queSomaIte.append(" TGFCAB.DTNEG, TGFCAB.NUNOTA, ");
		}

		if (paramOrdenaProdDescTotal) {
			queSomaIte.append(" CASE WHEN (VLRTOT - VLRDESC - VLRREPRED) = 0 THEN 0 ELSE 1 END, ");
		}

		if (!(unica || paramAceitaProdRepetido) || paramAgruparFatCompra || paramAgruparSempre || paramAgruparProdComum) {
			queSomaIte.append(" CODPROD, CODLOCALORIG, CONTROLE ");
		} else if (paramOrdemItens == 0) {
			queSomaIte.append(" SEQUENCIA ");
		} else {
			queSomaIte.append(" CODPROD, CODLOCALORIG, CONTROLE ");
		}

		if (!unica) {
			queSomaIte.append(", 1");
		}
		
		queSomaIte.append("/*END_ORDER_BY*/");
		
		if (faturaPeloEstWMS) {
			StringUtils.replaceString("/*QTDWMS*/",
					"(SELECT nullValue(SUM(WITE.QTDWMS),0) FROM TGWITE WITE WHERE TGFITE.NUNOTA = WITE.NUNOTA AND TGFITE.SEQUENCIA = WITE.SEQNOTA) AS QTDSEPWMS",
					queSomaIte, true);
		} else if (faturarPelaConferencia) {
			StringBuffer qtdEstConf = new StringBuffer();
			qtdEstConf.append(" (SELECT SUM(nullValue(COI2.QTDCONFVOLPAD,0)) FROM TGFCOI2 COI2 ");
			qtdEstConf.append(" INNER JOIN TGFCON2 CON2 ON(CON2.NUCONF = COI2.NUCONF) ");
			qtdEstConf.append(" INNER JOIN TGFCAB CABCONF ON(CABCONF.NUCONFATUAL = CON2.NUCONF) ");
			qtdEstConf.append(" WHERE CABCONF.NUNOTA = TGFITE.NUNOTA AND ");
			qtdEstConf.append("  \t  COI2.CODPROD = TGFITE.CODPROD AND ");
			qtdEstConf.append(" \t  COI2.CONTROLE = TGFITE.CONTROLE AND");
			qtdEstConf.append("       NOT EXISTS (SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = TGFITE.CODPROD AND PRO.TIPCONTEST = 'L') AND ");
			qtdEstConf.append("       NOT EXISTS (SELECT 1 FROM TGFCCO C INNER JOIN TGFTOP T ON (C.NUCCO = T.NUCCO) WHERE T.CODTIPOPER = CABCONF.CODTIPOPER AND T.DHALTER = CABCONF.DHTIPOPER AND C.EXPLODIRLOTE = 'S'))");
			qtdEstConf.append(" * ((TGFITE.QTDNEG - TGFITE.QTDCONFERIDA - TGFITE.QTDENTREGUE) ");
			qtdEstConf.append(" / (SELECT SUM(I.QTDNEG - I.QTDCONFERIDA - I.QTDENTREGUE) FROM TGFITE I ");
			if(queSomaIte.indexOf("/*START_MAIN_WHERE*/") != -1 && queSomaIte.indexOf("/*END_MAIN_WHERE*/") != -1) {
				qtdEstConf.append(queSomaIte.substring(queSomaIte.indexOf("/*START_MAIN_WHERE*/") + 20, queSomaIte.indexOf("/*END_MAIN_WHERE*/")));
			}else {
				throw new Exception("Erro Interno: Não foi possível montar a consulta que faz o faturamento via Quantidade Conferida.");
			}
			qtdEstConf.append("  AND I.CODPROD = TGFITE.CODPROD AND I.CONTROLE = TGFITE.CONTROLE ");
			qtdEstConf.append(" )) ");
			qtdEstConf.append(" AS QTDESTCONF ");
			StringUtils.replaceString("/*QTDESTCONF*/",qtdEstConf.toString(),queSomaIte, true);
		}
		
		if(faturarPelaConferencia) {
			String orderBy = queSomaIte.substring(queSomaIte.indexOf("/*START_ORDER_BY*/") + 18, queSomaIte.indexOf("/*END_ORDER_BY*/"));
			
			queSomaIte.replace(queSomaIte.indexOf("/*START_ORDER_BY*/"), queSomaIte.indexOf("/*END_ORDER_BY*/"), "");
			
			queSomaIte.insert(0,"SELECT X.* FROM( ");
			queSomaIte.append(") X WHERE X.QTDESTCONF > 0 OR (X.QTDESTCONF IS NULL AND (X.QTDNEG - X.QTDCONFERIDA - X.QTDENTREGUE) > 0) ");
			queSomaIte.append(orderBy);
		}
		
		NativeSql sql = new NativeSql(jdbcWrapper);
		sql.setReuseStatements(true);

		sql.appendSql(queSomaIte.toString());
		for (Entry<String, Object> parameter : paramsByName.entrySet()) {
			sql.setNamedParameter(parameter.getKey(), parameter.getValue());
		}
		
		return sql;

	}

	/**
	 * Monta a consulta dos itens agrupados das notas de origem
	 */
	
	private NativeSql abreIteAgrupada(Collection<BigDecimal> notas, String usoProd) throws Exception {
		// Callers bind :CODPROD, plus :CODLOCAL and :CONTROLE outside transbordo, and :VLRUNIT
		// when tipMov is "2".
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
		sql.appendSql(" , SUM(TGFITE.VLRSUBST) as VLRSUBST ");
		sql.appendSql(" , SUM(TGFITE.VLRDESCBONIF) as VLRDESCBONIF ");
		sql.appendSql(" , SUM(TGFITE.VLRREPRED) AS VLRREPRED ");
		sql.appendSql(" , SUM(TGFITE.BASEISS) AS BASEISS ");
		sql.appendSql(" , SUM(TGFITE.VLRISS) AS VLRISS ");
		sql.appendSql(" , SUM(TGFITE.VLRACRESCDESC) as VLRACRESCDESC ");
		sql.appendSql(" , SUM(TGFITE.VLRRETENCAO) AS VLRRETENCAO ");


		
		// This is the average unit value of the group, for example VLRTOT 100 over QTDNEG 4 gives
		// 25.
		sql.appendSql(" , (SUM(TGFITE.VLRTOT) /  SUM(TGFITE.QTDNEG)) AS VLRUNIT ");

		if ("1".equals(cfg.getTipMov())) {
			sql.appendSql(",TGFCAB.DTNEG ,TGFCAB.NUNOTA ");
		}

		if (cfg.isFaturarTransbordo()) {
			sql.appendSql(" , TGFPRO.CODVOL");
			sql.appendSql(" FROM TGFITE /*FATWMS_QTDWMS*/ /*FATESTCONF_QTDESTCONF*/, TGFPRO ");
		} else {		
			// This counts the distinct units rather than returning a unit. Transbordo instead
			// groups by the real TGFPRO.CODVOL.
			sql.appendSql(" , COUNT(DISTINCT TGFITE.CODVOL) as CODVOL ");
			sql.appendSql(" FROM TGFITE /*FATWMS_QTDWMS*/ /*FATESTCONF_QTDESTCONF*/ ");
		}

		// envia a qtd. confirmada do wms
		if (faturaPeloEstWMS) {
			// This replacement must come after the FROM clause is appended, because the
			// placeholder only exists from then on. It also supplies the WITE alias that the
			// QTDSEPWMS column above depends on. If the placeholder is not replaced, it stays an
			// SQL comment.
			StringUtils.replaceString("/*FATWMS_QTDWMS*/",
					"LEFT JOIN (SELECT NUNOTA, SEQNOTA, QTDWMS FROM TGWITE ) WITE ON(WITE.NUNOTA = TGFITE.NUNOTA AND WITE.SEQNOTA = TGFITE.SEQUENCIA)",
					sql.getSqlBuf());
		} else if (faturarPelaConferencia) {
			// The conference join leaves out products with TIPCONTEST 'L' and operation types
			// whose CCO explodes lots, so those items get QTDESTCONF 0 through nullValue.
			StringUtils.replaceString("/*FATESTCONF_QTDESTCONF*/",
					"LEFT JOIN (SELECT CABCONF.NUNOTA, COI2.CODPROD, COI2.CODVOL, COI2.CONTROLE, SUM(COI2.QTDCONFVOLPAD) AS QTDESTCONF"
							+ " FROM TGFCOI2 COI2"
							+ " INNER JOIN TGFCON2 CON2 ON(CON2.NUCONF = COI2.NUCONF)"
							+ " INNER JOIN TGFCAB CABCONF ON(CABCONF.NUCONFATUAL = CON2.NUCONF)"
							+ " WHERE NOT EXISTS (SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = COI2.CODPROD AND PRO.TIPCONTEST = 'L')"
							+ " AND NOT EXISTS (SELECT 1 FROM TGFCCO C INNER JOIN TGFTOP T ON (C.NUCCO = T.NUCCO) WHERE T.CODTIPOPER = CABCONF.CODTIPOPER AND T.DHALTER = CABCONF.DHTIPOPER AND C.EXPLODIRLOTE = 'S')"
							+ " GROUP BY CABCONF.NUNOTA,COI2.CODPROD, COI2.CODVOL, COI2.CONTROLE) CONF ON (CONF.NUNOTA = TGFITE.NUNOTA AND CONF.CODPROD = TGFITE.CODPROD AND CONF.CONTROLE = TGFITE.CONTROLE)",
					sql.getSqlBuf());
		}

		if ("1".equals(cfg.getTipMov())) {
			sql.appendSql(",TGFCAB ");
		}

		// define se a consulta filtra por uma unica nota ou pela lista de notas
		boolean unica = !cfg.isFaturarPorParceiro() || (notas.size() == 1 && cfg.getNuConferencia() == null);
		// Transbordo always takes the list path, whatever the size of notas.
		if (cfg.isFaturarTransbordo()) {
			unica = false;
		}

		if (!unica) {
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

			if (StringUtils.isEmpty(usoProd)) {
				// When usoProd is empty, the caller must bind :USOPROD and :PRODUTO_PAI.
				buf.append("AND ((:USOPROD <> 'D' AND TGFITE.USOPROD <> 'D') OR (:USOPROD = 'D' AND TGFITE.USOPROD = 'D' AND ");
				// Dialect 0 builds the key with TO_CHAR and ||, and other dialects use CAST and +.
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
				// The parent item key is CODPROD-CODLOCALORIG-CONTROLE, so product 10, location 2
				// and control A compare as '10-2-A'.
				buf.append(" = :PRODUTO_PAI)) ");
			}

			if (cfg.isFaturarTransbordo()) {
				sql.appendSql(buf.toString());
			} else if (!agrupaTipNegoc) {
				sql.appendSql(buf.toString());
				sql.appendSql(" AND EXISTS ( SELECT 1 FROM TGFCAB CAB WHERE CAB.NUNOTA = TGFITE.NUNOTA ");
				sql.appendSql(" AND CAB.CODPARC = ").appendSql(String.valueOf(cabFaturamentoParceiroVO.asInt("CODPARC")));
				// The contact filter is inserted while the EXISTS subquery is still open, so it
				// applies to the CAB rows. The subquery is closed only after it.
				inserirFiltroPorContato(sql.getSqlBuf());
				sql.appendSql(" AND CAB.CODTIPVENDA = ").appendSql(String.valueOf(cabFaturamentoParceiroVO.asInt("CODTIPVENDA")));
				sql.appendSql(")");
				inserirFiltroEnderecoEntrega(sql.getSqlBuf());
			} else {
				sql.appendSql(buf.toString());
				if (!cfg.isFaturarTransbordo()) {
					sql.appendSql(" AND EXISTS ( SELECT 1 FROM TGFCAB CAB WHERE CAB.NUNOTA = TGFITE.NUNOTA");
					sql.appendSql(" AND CAB.CODPARC = ").appendSql(String.valueOf(cabFaturamentoParceiroVO.asInt("CODPARC")));
					inserirFiltroPorContato(sql.getSqlBuf());
					sql.appendSql(")");
					inserirFiltroEnderecoEntrega(sql.getSqlBuf());
				}
			}
		} else {
			BigDecimal nuNota = notas.iterator().next();
			sql.appendSql(" WHERE TGFITE.NUNOTA = :NUNOTA ");
			sql.setNamedParameter("NUNOTA", nuNota);
		}

		sql.appendSql(" AND TGFITE.CODPROD = :CODPROD ");
		if (!cfg.isFaturarTransbordo()) {
			sql.appendSql(" AND TGFITE.CODLOCALORIG = :CODLOCAL ");
			sql.appendSql(" AND TGFITE.CONTROLE = :CONTROLE ");
		}

		// This is a substring test on "P-O", so it matches "P" and "O" but also "-" or "P-". A
		// null TIPMOV throws NullPointerException here.
		boolean ehPedido = "P-O".indexOf(cfg.getTipMov()) > -1;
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
		} else if ("V".equals(cfg.getTipMov())) {// Inibe os itens com valores zerados, quando apenas gerarem var!
			sql.appendSql(" AND (TGFITE.USOPROD <> 'D' OR TGFITE.QTDNEG <> 0) ");
		}

		if (!faturaPeloEstWMS && !producaoOtica && !faturarPelaConferencia) {
			// Keeps only items with quantity still to invoice. For example, 10 negotiated, 4
			// delivered and 3 conferred leaves 3, so the item is kept; with 7 delivered it leaves
			// 0 and is dropped. ABS lets items with negative quantities count the same way.
			sql.appendSql(" AND (ABS(TGFITE.QTDNEG) - ABS(TGFITE.QTDENTREGUE) - TGFITE.QTDCONFERIDA) > 0 ");
		}

		if (StringUtils.getEmptyAsNull(usoProd) != null) {
			sql.appendSql(" AND (").appendSql(usoProd).appendSql(")");
		}

		if (!cfg.isFaturarMarcadoSolCompra()) {
			sql.appendSql(" AND (TGFITE.SOLCOMPRA IS NULL OR TGFITE.SOLCOMPRA = 'N') ");
		}

		// se houver itens especificos para faturar
		if (cfg.getItensQtdFaturar() != null) {
			sql.appendSql(" AND (");
			Iterator<BigDecimal> iteNota = notas.iterator();
			while (iteNota.hasNext()) {
				BigDecimal nuNota = iteNota.next();

				@SuppressWarnings("unchecked")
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

			sql.setNamedParameter("CODTIPOPER", topFaturaVO.asBigDecimal("CODTIPOPER"));
			sql.setNamedParameter("ORDEMCARGA", cfg.getOrdemCarga());
		}

		// Agrupa e ordena por data de negociacao e nota
		if ("1".equals(cfg.getTipMov())) {
			sql.appendSql(" AND TGFCAB.NUNOTA = TGFITE.NUNOTA ");
			sql.appendSql(" GROUP BY TGFCAB.DTNEG, TGFCAB.NUNOTA ");
			sql.appendSql(" ORDER BY TGFCAB.DTNEG, TGFCAB.NUNOTA ");
		}

		// Filtra pelo valor unitario
		if ("2".equals(cfg.getTipMov())) {
			sql.appendSql(" AND TGFITE.VLRUNIT = :VLRUNIT ");
		}

		sql.setNamedParameter("SEQUENCIA", null);

		return sql;
	}

	private boolean isFaturamentoPorEnderecoEntrega() throws Exception {
		// This applies only when the parameter is on and the origin header is an order with TIPMOV
		// 'P'. A null cabOrigemVO gives false.
		if (paramFaturamentoPorEnderecoEntrega && (cabOrigemVO != null) && "P".equals(cabOrigemVO.asString("TIPMOV"))) {
			return true;
		} 

		return false;
	}

	private boolean isFaturamentoPorContato() throws Exception {
		if (paramFaturamentoPorContato && (cabOrigemVO != null) && "P".equals(cabOrigemVO.asString("TIPMOV"))) {
			return true;
		} 

		return false;
	}

	private void carregarDadosFaturamentoEnderecoEntrega() throws Exception{
    	if (isFaturamentoPorEnderecoEntrega()) {    		
    		try {
    			parceiroFaturamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", 
    					new Object[] { cabFaturamentoParceiroVO.asBigDecimal("CODPARC") });
    			// The contact is loaded only when the partner delivers to the contact address and
    			// the header has a nonzero CODCONTATO.
    			if (parceiroFaturamentoVO.asBoolean("ENTREGAENDCONTATO") && 
    					(cabFaturamentoParceiroVO.asBigDecimalOrZero("CODCONTATO").intValue() != 0)) {
    				contatoFaturamentoParceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contato", 
    						new Object[] { cabFaturamentoParceiroVO.asBigDecimal("CODPARC"), 
			        				cabFaturamentoParceiroVO.asBigDecimal("CODCONTATO") });
    			}    			
    		} catch (Exception ex) {
    			// Any failure in this block, including the partner lookup, is reported as a
    			// missing contact for the header's NUNOTA.
    			throw new Exception("Ocorreu um erro no agrupamento por endere\u00e7o de entrega. Erro: " +
    					"N\u00e3o foi poss\u00edvel encontrar o contato do pedido de Nro. \u00fanico " + 
    					cabFaturamentoParceiroVO.asBigDecimal("NUNOTA") + ".");
    		}
    	}
	}

	private void inserirFrom(NativeSql query) throws Exception {
    	if (isFaturamentoPorEnderecoEntrega()) {
        	StringBuffer sbFrom = new StringBuffer();
			sbFrom.append(" INNER JOIN TGFPAR PAR ON(PAR.CODPARC = CAB.CODPARC) ");
			sbFrom.append(" LEFT JOIN TGFCTT CTT ON(CTT.CODPARC = PAR.CODPARC AND CTT.CODCONTATO = CAB.CODCONTATO) ");			
			// The query must carry this placeholder. The PAR and CTT aliases it adds are what the
			// CASE built in inserirGroupBy reads, so both methods must run on the same query.
			StringUtils.replaceString("/* ${FROM_ENDERECO_ENTREGA} */", sbFrom.toString(), query.getSqlBuf(), false);
    	} else {
    		StringUtils.replaceString("/* ${FROM_ENDERECO_ENTREGA} */", "", query.getSqlBuf(), false);
    	}
    }

	private void inserirGroupBy(NativeSql query) throws Exception {
		if (isFaturamentoPorEnderecoEntrega()) {
			StringBuffer sbGroupBy = new StringBuffer();
			
    		if (dwfEntityFacade.getJdbcWrapper().getDialect() == 0) {
    			// The address key comes from the contact when the partner's ENTREGAENDCONTATO is
    			// 'S', and from the partner otherwise. It starts with a comma, so the query must
    			// already end in a GROUP BY list.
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
    		// Grouping by contact applies only when grouping by delivery address is off.
    		query.getSqlBuf().append(", CAB.CODCONTATO ");
    	}
	}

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
	 * Appends an EXISTS clause correlated on TGFITE.NUNOTA, so the outer query must expose TGFITE
	 * under that name. The partner address is matched when ENTREGAENDCONTATO is N or null, and the
	 * contact address when it is S. Nulls become 0 or '0' on both sides, so absent values match
	 * each other.
	 */
	private void inserirFiltroEnderecoEntrega(StringBuffer sb) throws Exception {
		if (isFaturamentoPorEnderecoEntrega()) {
			// Without a contact, the address is compared as 0, 0 and '0', which matches only
			// contacts whose address fields are empty.
			BigDecimal codEnd = contatoFaturamentoParceiroVO != null ? contatoFaturamentoParceiroVO.asBigDecimalOrZero("CODEND"): BigDecimal.ZERO;
			BigDecimal codBai = contatoFaturamentoParceiroVO != null ? contatoFaturamentoParceiroVO.asBigDecimalOrZero("CODBAI"): BigDecimal.ZERO;
			String numEnd = contatoFaturamentoParceiroVO != null && contatoFaturamentoParceiroVO.asString("NUMEND") != null ? contatoFaturamentoParceiroVO.asString("NUMEND") : "0";

			StringBuffer sbWhere = new StringBuffer();

			sbWhere.append(" AND EXISTS (");
			sbWhere.append("    SELECT 1");
			sbWhere.append("    FROM TGFCAB CAB");
			sbWhere.append("      INNER JOIN TGFPAR PAR ON(PAR.CODPARC = CAB.CODPARC)");
			sbWhere.append("      LEFT JOIN TGFCTT CTT ON(CTT.CODPARC = PAR.CODPARC AND CTT.CODCONTATO = CAB.CODCONTATO)");
			sbWhere.append("    WHERE");
			sbWhere.append("      CAB.NUNOTA = TGFITE.NUNOTA");
			// cabFaturamentoParceiroVO and parceiroFaturamentoVO must be non-null. Their numbers
			// are written straight into the SQL text.
			sbWhere.append("      AND CAB.CODPARC = ").append(String.valueOf(cabFaturamentoParceiroVO.asInt("CODPARC")));
			sbWhere.append(" \t  AND ((nullValue(PAR.ENTREGAENDCONTATO,'N') = 'N'");
			sbWhere.append(" \t        AND nullValue(PAR.CODEND,0) = ").append(parceiroFaturamentoVO.asBigDecimalOrZero("CODEND"));
			sbWhere.append("            AND nullValue(PAR.CODBAI,0) = ").append(parceiroFaturamentoVO.asBigDecimalOrZero("CODBAI"));
			sbWhere.append("            AND nullValue(PAR.NUMEND,'0') = '").append(textoLiteralSql(parceiroFaturamentoVO.asString("NUMEND") != null ? parceiroFaturamentoVO.asString("NUMEND") : "0")).append("'");
			sbWhere.append("           )");
			sbWhere.append("\t\t  OR (nullValue(PAR.ENTREGAENDCONTATO,'N') = 'S'");
			sbWhere.append("            AND nullValue(CTT.CODEND,0) = ").append(codEnd);
			sbWhere.append("\t\t\tAND nullValue(CTT.CODBAI,0) = ").append(codBai);
			sbWhere.append("\t\t\tAND nullValue(CTT.NUMEND,'0') = '").append(textoLiteralSql(numEnd)).append("'");
			sbWhere.append("\t\t  ))) ");

			sb.append(sbWhere.toString());
		}
	}

	/**
	 * Doubles single quotes so the value stays inside its SQL literal; for example, O'BRIEN
	 * becomes O''BRIEN. The value must be non-null, and the callers substitute "0".
	 */
	private static String textoLiteralSql(String valor) {
		return valor.replace("'", "''");
	}

	/**
	 * Applies only when billing is by partner, the by-contact parameter is on, the contact code is
	 * nonzero and the origin TIPMOV is "P". The outer query must have the alias CAB.
	 */
	private void inserirFiltroPorContato(StringBuffer sb) throws Exception {

		if (cfg.isFaturarPorParceiro() && paramFaturamentoPorContato && cabFaturamentoParceiroVO.asBigDecimalOrZero("CODCONTATO").intValue() != 0) {

			if (cabOrigemVO != null && "P".equals(cabOrigemVO.asString("TIPMOV"))) {
				sb.append(" AND CAB.CODCONTATO = ").append(String.valueOf(cabFaturamentoParceiroVO.asBigDecimal("CODCONTATO"))).append(" ");
			}
		}
	}

	private void ajustarSegundaFase(DynamicVO cabVO) {
		// 2ª fase: soma 500 ao CODEMP
		cabVO.setProperty("CODEMP", cabVO.asBigDecimalOrZero("CODEMP").add(BigDecimal.valueOf(500)));

	}

	/**
	 * Financial rows are split by company code. CODEMP 1 to 500 take conta1 and 501 to 999 take
	 * conta2, both bounds inclusive. ajustarSegundaFase adds 500, so company 3 becomes 503 and
	 * falls in the conta2 range. A zero or null account leaves its range untouched.
	 */
	private void alterarContas(BigDecimal nuNota) throws Exception {
		if (BigDecimalUtil.getValueOrZero(cfg.getConta1()).intValue() != 0) {
			DynamicVO contaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { cfg.getConta1() });
			validarContaEmpresa(nuNota, contaVO, true);

			Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("Financeiro", "this.NUNOTA = ? and this.CODEMP >= ? and this.CODEMP <= ?", new Object[] { nuNota, BigDecimal.ONE, BigDecimal.valueOf(500) }));

			Iterator<?> ite = financeiros.iterator();
			while (ite.hasNext()) {
				PersistentLocalEntity financeiroEntity = (PersistentLocalEntity) ite.next();
				DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();
				finVO.setProperty("CODCTABCOINT", cfg.getConta1());
				finVO.setProperty("CODBCO", contaVO.asBigDecimal("CODBCO"));
				financeiroEntity.setValueObject((EntityVO) finVO);
			}
		}

		if (BigDecimalUtil.getValueOrZero(cfg.getConta2()).intValue() != 0) {
			DynamicVO contaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { cfg.getConta2() });
			validarContaEmpresa(nuNota, contaVO, false);

			Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ? and this.CODEMP >= ? and this.CODEMP <= ?",
					new Object[] { nuNota, BigDecimal.valueOf(501), BigDecimal.valueOf(999) }));

			Iterator<?> ite = financeiros.iterator();
			while (ite.hasNext()) {
				PersistentLocalEntity financeiroEntity = (PersistentLocalEntity) ite.next();
				DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();
				finVO.setProperty("CODCTABCOINT", cfg.getConta2());
				finVO.setProperty("CODBCO", contaVO.asBigDecimal("CODBCO"));
				financeiroEntity.setValueObject((EntityVO) finVO);
			}
		}
	}

	/**
	 * Copies the current row's CODCTABCOINT and CODBCO onto every financial row of the note,
	 * whatever its CODEMP. rset must be positioned on a row that has both columns.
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
	 * Removes only open requests: value released 0, not reproved, keyed by either TGFCAB or
	 * TGFITE.
	 */
	private void apagaSolicitacoEvento(BigDecimal nuNota, int evento) throws Exception {
		dwfEntityFacade.removeByCriteria(new FinderWrapper("LiberacaoLimite",
				"this.NUCHAVE = ? and this.TABELA IN ('TGFCAB','TGFITE') and this.VLRLIBERADO = 0 and this.EVENTO = ? and this.REPROVADO = 'N'",
				new Object[] { nuNota, BigDecimal.valueOf(evento) }));
	}

	private void validarLoteVencido(DynamicVO itemVO) throws Exception {
		// Verificar flag de validar vencimento do produto.

		if (topFaturaVO.asBoolean("BLOQESTVENC")) {
			BigDecimal codLocal = itemVO.asBigDecimalOrZero("CODLOCALORIG");

			// The FIFO local is sent to the lookup as 0. The comparison uses intValue, so any
			// fractional part is ignored, and paramCodLocalFatFIFO must be non-null.
			if (codLocal.intValue() == paramCodLocalFatFIFO.intValue()) {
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

			// A null map means no lot was found, and that raises no error. Dates are compared
			// without time, so a lot expiring today still passes.
			if (mapResultado != null && TimeUtils.compareOnlyDates((Timestamp) mapResultado.get("DTVAL"), TimeUtils.getNow()) < 0) {
				throw new Exception(String.format("Produto %s com data de validade vencida para o Lote/Controle [%s].", itemVO.asBigDecimal("CODPROD"),
						(String) mapResultado.get("CONTROLE")));
			}
		}
	}

	private boolean isLoteDaConferencia() throws Exception {
		ConferenciaHelper confHelper = new ConferenciaHelper(cabOrigemVO.asBigDecimal("NUNOTA"));
		return confHelper.getConfiguracaoConferencia() == null ? false : confHelper.getConfiguracaoConferencia().asBoolean("EXPLODIRLOTE");
	}

	/**
	 * Returns false when stock covers only part of QTDNEG. The item keeps the available quantity,
	 * and the rest goes back into queSomaIte, which must be an updatable ResultSet positioned on
	 * this item's row. With QTDNEG 10 and stock 4, the item gets 4, campoQtd gets 6, and VLRTOT is
	 * computed from 6 and VLRUNIT.
	 */
	private boolean atualizaControle(String campoQtd, DynamicVO itemVO, ResultSet queSomaIte, DynamicVO cabVO) throws Exception {
		BigDecimal estoque = BigDecimal.ZERO;

		boolean result = true;
		BigDecimal codLocal = itemVO.asBigDecimalOrZero("CODLOCALORIG");

		if (codLocal.intValue() == paramCodLocalFatFIFO.intValue()) {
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

		Map<String, Object> mapResultado = null;
		ConferenciaHelper confHelper = new ConferenciaHelper(cabOrigemVO.asBigDecimal("NUNOTA"));
		boolean considerarLoteDaConferencia = confHelper.getConfiguracaoConferencia() == null ? false : confHelper.getConfiguracaoConferencia().asBoolean("EXPLODIRLOTE");

		// Se o LOTE da CONFERENCIA deve prevalecer sobre o do item do Pedido.
		if (considerarLoteDaConferencia) {
			// Prevalecer o LOTE da Conferencia do DynamicVO do Pedido.
			mapResultado = getLoteConferencia(jdbcWrapper, itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("QTDNEG"), params);

			if (mapResultado == null) {
				String msg = "A Configuração de Conferência do <b>Pedido Nro Único %s</b> está marcada para 'Detalhar lote pela conferência' e o <b>Produto %s</b> foi conferido com <b>Lote %s</b>, mas não encontramos estoque desse lote no <b>Local %s</b> que foi informado no pedido.";
				throw new MGEModelException(String.format(msg, cabOrigemVO.asBigDecimal("NUNOTA"), params.codProd, params.controle, params.codLocal));
			}
		}

		// Se não encontrou o LOTE no item da Conferencia.
		if (mapResultado == null) {

			// Lots are tried in this order: the conference lot, then the production lots of the
			// order item, then any lot with no control filter.
			params.controle = null;

			// processo de fabricacao propria
			params.multiControles = getLotesProducaoPedido(jdbcWrapper, queSomaIte.getBigDecimal("NUNOTA"), params.codProd, params.controle, queSomaIte.getBigDecimal("SEQUENCIA"));

			if ((params.multiControles != null) && (!params.multiControles.isEmpty())) {
				mapResultado = getEstControle(jdbcWrapper, params);
			}

			if (mapResultado == null) {
				params.controle = null;
				mapResultado = getEstControle(jdbcWrapper, params);
			}
		}

		if (mapResultado != null) {
			// This is reset on every call so it never keeps the previous item's date.
			ultimaDtValidade = (Timestamp) mapResultado.get("ultimaDtValidade");
		} else {
			ultimaDtValidade = null;
		}

		// Se não encontrou estoque suficiente.
		if ((mapResultado == null || BigDecimalUtil.getValueOrZero((BigDecimal) mapResultado.get("ESTOQUE")).doubleValue() <= 0.0)) {
			// When billing without stock is allowed, or the lot-stock check is ignored, the item
			// is zeroed instead of failing, and the result stays true.
			if (!cfg.isFaturaEmEstoque() && (!paramIgnorarValidacaoEstoqueLoteAutomatico)) {
				throw new Exception("Não é possível buscar lote automático, pois não há estoque suficiente para o produto: " + itemVO.asBigDecimalOrZero("CODPROD"));
			} else {
				itemVO.setProperty("QTDNEG", BigDecimal.ZERO);
			}
		} else {
			// Verificar flag de validar vencimento do produto.
			if (topFaturaVO.asBoolean("BLOQESTVENC") && TimeUtils.compareOnlyDates((Timestamp) mapResultado.get("DTVAL"), TimeUtils.getNow()) < 0) {
				throw new Exception(String.format("Produto %s com data de validade vencida para o Lote/Controle [%s].", itemVO.asBigDecimal("CODPROD"),
						(String) mapResultado.get("CONTROLE")));
			}

			// Validar a data de validade do laudo vinculado ao controle do item antes de inclui-lo
			if (topFaturaVO.asBoolean("VALVCTLAUDOEST")) {
				validaValidadeLaudo(itemVO.asBigDecimal("CODPROD"), (String) mapResultado.get("CONTROLE"));
			}

			estoque = BigDecimalUtil.getValueOrZero((BigDecimal) mapResultado.get("ESTOQUE"));
			itemVO.setProperty("CONTROLE", mapResultado.get("CONTROLE"));

			// The FIFO local only stands in for a location. It is replaced by the CODLOCAL where
			// the lot was found.
			if (itemVO.asBigDecimalOrZero("CODLOCALORIG").intValue() == paramCodLocalFatFIFO.intValue()) {
				itemVO.setProperty("CODLOCALORIG", mapResultado.get("CODLOCAL"));
			}

			// compara estoque disponivel com o necessario
			if (itemVO.asDouble("QTDNEG") > estoque.doubleValue()) {
				result = false;
				BigDecimal resto = itemVO.asBigDecimalOrZero("QTDNEG").subtract(estoque);

				BigDecimal vlrUnitario = BigDecimalUtil.getValueOrZero(queSomaIte.getBigDecimal("VLRUNIT"));

				itemVO.setProperty("QTDNEG", estoque);
				queSomaIte.updateBigDecimal(campoQtd, resto);
				queSomaIte.updateBigDecimal("VLRTOT", getVlrTotal(cabVO, resto, vlrUnitario));
			}
		}

		return result;
	}

	/**
	 * Returns the finished-product lot numbers from production processes of this order item,
	 * excluding status C and C2. The list is never null, and it is empty when nothing is found.
	 */
	private List<String> getLotesProducaoPedido(JdbcWrapper jdbc, BigDecimal nuPedidoOrigem, BigDecimal codProdPA, String controle, BigDecimal seqnota) throws Exception {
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
	 * Raises an error when the laudo row has LAUDOVENCIDO = 'S'. With the status-lot parameter on,
	 * it also raises one when DTVALIDADE is null and the second lookup finds no row. When the
	 * first query returns no row, there is no error.
	 */
	private void validaValidadeLaudo(BigDecimal codProd, String controle) throws Exception {
		// The time is cleared so the query compares by date only.
		Timestamp today = TimeUtils.clearTime(TimeUtils.getNow());

		// Validar a data de validade do laudo vinculado ao controle do item antes de inclui-lo
		NativeSql sqlDtLaudo = new NativeSql(jdbcWrapper);
		sqlDtLaudo.loadSql(this.getClass(), "CentralFaturamento_queDtValidLaudo.sql");
		sqlDtLaudo.setNamedParameter("TODAY", today);
		sqlDtLaudo.setNamedParameter("CODPROD", codProd);
		sqlDtLaudo.setNamedParameter("CONTROLE", controle);

		ResultSet rsLaudo = sqlDtLaudo.executeQuery();
		boolean possuiErro = false;
		if (rsLaudo.next()) {
			if (paramUtilizaStatusLote) {
				if (rsLaudo.getTimestamp("DTVALIDADE") == null) {
					NativeSql sqlTGAASL = new NativeSql(jdbcWrapper);
					sqlTGAASL.appendSql("");
					sqlTGAASL.setNamedParameter("CODPROD", codProd);
					sqlTGAASL.setNamedParameter("CONTROLE", controle);

					ResultSet rs = sqlTGAASL.executeQuery();

					possuiErro = !rs.next() ? true : false;
				}
			}

			if (!possuiErro) {
				possuiErro = "S".equals(rsLaudo.getString("LAUDOVENCIDO")) ? true : false;
			}
		}

		if (possuiErro) {
			throw new Exception(String.format("Produto %s com laudo vencido para o Lote/Controle [%s].", codProd, controle));
		}
	}

    /**
     * Runs one of three lot queries, chosen by the product group's VALEST, and maps only the first
     * row. It returns null when there are no rows or VALEST matches no branch. params.statusLote
     * is overwritten with the normalized status.
     */
    public static Map<String, Object> getEstControle(JdbcWrapper jdbc, ParamsEstControle params) throws Exception {
        ResultSet resultSet = null;
        Map<String, Object> mapResultado = null;

        params.statusLote = EstoqueHelpper.getStatusLote(params.statusLote);

        NativeSql sqlControle = new NativeSql(jdbc);
        sqlControle.loadSql(CentralFaturamento.class, "CentralFaturamento_queEstControle.sql");
        NativeSql sqlControleS = new NativeSql(jdbc);
        sqlControleS.loadSql(CentralFaturamento.class, "CentralFaturamento_queEstControleS.sql");
        NativeSql sqlControleG = new NativeSql(jdbc);
        sqlControleG.loadSql(CentralFaturamento.class, "CentralFaturamento_queEstControleG.sql");

        // With no lot given, any non-blank CONTROLE qualifies and DTVAL is today. With a lot or
        // list given, DTVAL is the zero date instead.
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

            // A non-null multiControles takes precedence over controle, even when the list is
            // empty. CONTROLE is still bound below, whether or not the IN form uses it.
            if (params.multiControles != null) {
                StringBuffer buf = new StringBuffer();
                for (String c : params.multiControles) {
                    if (buf.length() > 0)
                        buf.append(",");
                    // Aspas simples duplicadas para manter o literal SQL válido
                    buf.append("'").append(String.valueOf(c).replace("'", "''")).append("'");
                }
                strControle = (new StringBuilder()).append("E.CONTROLE IN(").append(buf.toString()).append(")").toString();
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

        // Dropping "- E.RESERVADO" makes the available quantity ignore reservations.
        if (!params.paramEstoqueMenosReserva) {
            StringUtils.replaceString("- E.RESERVADO", "", sqlControle.getSqlBuf(), true);
            StringUtils.replaceString("- E.RESERVADO", "", sqlControleS.getSqlBuf(), true);
            StringUtils.replaceString("- E.RESERVADO", "", sqlControleG.getSqlBuf(), true);
        }

        // paramCodLocalFatFIFO must be non-null. A fractional value below 1 truncates to 0 and
        // leaves the FIFO block commented.
        if (params.paramCodLocalFatFIFO.intValue() != 0) {
            StringUtils.replaceString("/*FATLOCFIFO", "", sqlControle.getSqlBuf(), true);
            StringUtils.replaceString("FATLOCFIFO*/", "", sqlControle.getSqlBuf(), true);
            StringUtils.replaceString("/*FATLOCFIFO", "", sqlControleS.getSqlBuf(), true);
            StringUtils.replaceString("FATLOCFIFO*/", "", sqlControleS.getSqlBuf(), true);
            StringUtils.replaceString("/*FATLOCFIFO", "", sqlControleG.getSqlBuf(), true);
            StringUtils.replaceString("FATLOCFIFO*/", "", sqlControleG.getSqlBuf(), true);
        }

        DynamicVO prodVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", params.codProd);
        DynamicVO grupoProdVO = prodVO.asDymamicVO("GrupoProduto");
        String strValidaEstoque = grupoProdVO.asString("VALEST");

        // The "G" query is not filtered by company, so CODEMP is bound only for "S" and A/L/E.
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

        if (resultSet != null && resultSet.next()) {
            mapResultado = new HashMap<String, Object>();
            mapResultado.put("ultimaDtValidade", resultSet.getTimestamp("DTVAL"));
            mapResultado.put("CONTROLE", StringUtils.getEmptyAsNull(resultSet.getString(1)));
            mapResultado.put("ESTOQUE", resultSet.getBigDecimal(2));
            mapResultado.put("DTVAL", resultSet.getTimestamp(3));
            mapResultado.put("CODLOCAL", resultSet.getBigDecimal(4));
            mapResultado.put("DTFABRICACAO", resultSet.getTimestamp(5));
        }

        return mapResultado;
    }

    private void calcTotalNota(DynamicVO cabVO) throws Exception {
        if (paramCalcularImpostosViaProcedure) {
            PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", cabVO.asBigDecimal("NUNOTA"));
            cabEntity.setValueObject((EntityVO) cabVO);

            ImpostosHelpper impostosHelpper = new ImpostosHelpper();

            impostosHelpper.referenciarNota(cabVO, cabEntity);

            impostosHelpper.calcularTotalNota(cabVO.asBigDecimal("NUNOTA"), BigDecimal.ZERO);
        } else {
            // A CALCICMS of "D" is never "G", so the first test always holds. The branch therefore
            // depends only on CALCICMS and TIPMOV both being "D".
            if (((cfg.isConfirmarNota()) || (!"G".equals(topFaturaVO.asString("CALCICMS"))))
                    && ("D".equals(topFaturaVO.asString("CALCICMS")))
                    && ("D".equals(cabVO.asString("TIPMOV")))) {
                BigDecimal totalNota = BigDecimalUtil.ZERO_VALUE;

                ImpostosHelpper impostosHelpper = new ImpostosHelpper();

                impostosHelpper.carregarNota(cabVO);

                ImpostosHelpper.ResultadoTotalItens resultadoTotalItens = impostosHelpper.calcularTotalItens(cabVO.asBigDecimal("NUNOTA"), false);

                totalNota = impostosHelpper.calcularTotalNota(cabVO.asBigDecimal("NUNOTA"), resultadoTotalItens);

                cabVO.setProperty("VLRNOTA", totalNota);

                DynamicVO notaVO = impostosHelpper.getNotaVO();

                if (notaVO != null) {
                    cabVO.setProperty("VLRDESCTOTITEMMOE", notaVO.asBigDecimalOrZero("VLRDESCTOTITEMMOE"));
                    cabVO.setProperty("VLRTOTLIQITEMMOE", notaVO.asBigDecimalOrZero("VLRTOTLIQITEMMOE"));
                }
            } else {
                ImpostosHelpper impostosHelper = new ImpostosHelpper();
                impostosHelper.carregarNota(cabVO);

                BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");

                impostosHelper.calcularISS(nuNota);
                impostosHelper.calcularINSS(nuNota);
                impostosHelper.calcularIRF(nuNota);

                BigDecimal totalNota = impostosHelper.calcularTotalNota(nuNota, impostosHelper.calcularTotalItens(nuNota, false));
                cabVO.setProperty("VLRNOTA", totalNota);
            }
        }
    }

    /**
     * Rebuilds header-level values by prorating each origin note's header by this note's share of
     * its items. Example: origin items 1000 and items here 250 give a ratio of 0.25. An origin
     * VLRFRETE of 40 then adds 10.
     */
    private void calcularDescPeDaNota(DynamicVO cabVO, double total, double baseICMS, double vlrICMS, double transfICMS, BigDecimal reducaoDevidoIpiStEmbutido)
            throws Exception {
        Map<String, BigDecimal> valoresPorCampo = new HashMap<>();
        valoresPorCampo.put("VLRDESCTOT", BigDecimal.ZERO);
        valoresPorCampo.put("VLRJURO", BigDecimal.ZERO);
        valoresPorCampo.put("VLRFRETE", BigDecimal.ZERO);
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
            // One statement is reused for every origin note, so each result set is closed inside
            // the loop.
            queTotITE.setReuseStatements(true);

            while (rsetIte.next()) {
                queTotITE.setNamedParameter("NUNOTAORIG", rsetIte.getBigDecimal("NUNOTAORIG"));
                ResultSet totIteRset = queTotITE.executeQuery();
                if (totIteRset.next()) {
                    DynamicVO descCabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{rsetIte.getBigDecimal("NUNOTAORIG")});

                    // When this note's total plus reducaoDevidoIpiStEmbutido reaches the origin
                    // total, the origin values are added whole, without prorating.
                    if (rsetIte.getBigDecimal("VLRTOT").add(reducaoDevidoIpiStEmbutido).doubleValue() < totIteRset.getDouble("VLRTOT")) {
                        BigDecimal indDesc = BigDecimalUtil.getValueOrZero(rsetIte.getBigDecimal("VLRTOT")).divide(totIteRset.getBigDecimal("VLRTOT"), mathCtx);

                        for (Map.Entry<String, BigDecimal> entry : valoresPorCampo.entrySet()) {
                            // With the partner special discount, the freight ratio adds
                            // vlrOutrosDescontosEspeciais to this note's total before dividing.
                            if (this.paramUsaDescontoEspecialParceiro && "VLRFRETE".equals(entry.getKey())) {
                                BigDecimal vlrTotalSemDescontoParceiro = BigDecimalUtil.getValueOrZero(rsetIte.getBigDecimal("VLRTOT")).add(BigDecimalUtil.getValueOrZero(this.vlrOutrosDescontosEspeciais));
                                indDesc = vlrTotalSemDescontoParceiro.divide(totIteRset.getBigDecimal("VLRTOT"), mathCtx);
                            }
                            BigDecimal valorComDesconto = indDesc.multiply(descCabVO.asBigDecimalOrZero(entry.getKey()));
                            entry.setValue(entry.getValue().add(valorComDesconto));
                        }
                    } else {
                        for (Map.Entry<String, BigDecimal> entry : valoresPorCampo.entrySet())
                            entry.setValue(entry.getValue().add(descCabVO.asBigDecimalOrZero(entry.getKey())));
                    }
                }
                JdbcUtils.closeResultSet(totIteRset);
            }
        } finally {
            JdbcUtils.closeResultSet(rsetIte);
            NativeSql.releaseResources(queTotITE);
            NativeSql.releaseResources(queAgruITE);
        }

        boolean alterado = false;
        for (Map.Entry<String, BigDecimal> entry : valoresPorCampo.entrySet()) {
            // Sums are rounded to 2 places before comparing with the header. totalDescIndenizacao
            // is added to VLRDESCTOT only after rounding.
            entry.setValue(BigDecimalUtil.getRounded(entry.getValue(), 2));

            if ("VLRDESCTOT".equals(entry.getKey()))
                entry.setValue(BigDecimalUtil.getRounded(entry.getValue().doubleValue() + this.totalDescIndenizacao, 2));

            boolean podeAlterar = true;

            if (("VLRDESTAQUE".equals(entry.getKey())) && (this.cabComVlrDestaqueDeCupom != null)) {
                podeAlterar = !this.cabComVlrDestaqueDeCupom.contains(cabVO.asBigDecimal("NUNOTA"));
            }

            // Only fields that actually differ are written, and any change forces a financial
            // recalculation.
            if ((podeAlterar) && (cabVO.asDouble(entry.getKey()) != entry.getValue().doubleValue())) {
                alterado = true;
                cabVO.setProperty(entry.getKey(), entry.getValue());
            }
        }

        // Tolerates a 0.01 gap between discount plus note value and total plus embedded IPI/ST.
        // Example: 5 + 95 - (100 + 0) = 0 passes.
        boolean notaComDescontoEStIpiEmbutido = valoresPorCampo.get("VLRDESCTOT").add(cabVO.asBigDecimal("VLRNOTA")).subtract(BigDecimal.valueOf(total).add(reducaoDevidoIpiStEmbutido)).doubleValue() <= 0.01D;

        // A change in total, ICMS base, ICMS value or any header field flags the financial data
        // for recalculation. Notes with STATUSNOTA "L" keep their totals.
        if (((Math.abs(cabVO.asDouble("VLRNOTA") - total) > 0.01D) && (!notaComDescontoEStIpiEmbutido)) || (Math.abs(cabVO.asDouble("BASEICMS") - baseICMS) > 0.01D) || (Math.abs(cabVO.asDouble("VLRICMS") - vlrICMS) > 0.01D) || (alterado)) {
            this.recalculaFin = true;

            if (!"L".equals(cabVO.asString("STATUSNOTA")))
                calcTotalNota(cabVO);
        } else if (this.temItensAProcessar) {
            this.recalculaFin = true;
        } else {
            this.recalculaFin = false;
        }
    }

    /**
     * Serves lots from the origin note's conference, built once per instance and then consumed
     * across calls. Each call takes only the first lot of the product. Example: lot 10 with 4
     * needed leaves 6 and returns 4. Lot 3 with 4 needed removes the lot and returns 3.
     */
    private Map<String, Object> getLoteConferencia(JdbcWrapper jdbc, BigDecimal codProd, BigDecimal qtdNecessaria, ParamsEstControle params) throws Exception {
        if (this.lotesConferencia == null) {
            this.lotesConferencia = new HashMap<>();
            ConferenciaHelper confHelper = new ConferenciaHelper(this.cabOrigemVO.asBigDecimal("NUNOTA"));
            Collection<ConferenciaHelper.LoteConferencia> source = confHelper.getLotesDisponiveis(jdbc);
            for (ConferenciaHelper.LoteConferencia l : source) {
                Collection<ConferenciaHelper.LoteConferencia> lotes = this.lotesConferencia.get(l.getCodProd());
                if (lotes == null) {
                    lotes = new ArrayList<>();
                    this.lotesConferencia.put(l.getCodProd(), lotes);
                }

                lotes.add(l);
            }
        }

        Map<String, Object> mapResultado = null;
        Collection<ConferenciaHelper.LoteConferencia> lotes = this.lotesConferencia.get(codProd);
        if ((lotes != null) && (!lotes.isEmpty())) {
            Iterator<ConferenciaHelper.LoteConferencia> iterator = lotes.iterator();
            ConferenciaHelper.LoteConferencia l = iterator.next();

            BigDecimal disponivel;
            if (l.getQtd().compareTo(qtdNecessaria) > 0) {
                l.setQtd(l.getQtd().subtract(qtdNecessaria));
                disponivel = qtdNecessaria;
            } else {
                iterator.remove();
                disponivel = l.getQtd();
            }
            // params.multiControles must be null, otherwise it overrides this lot in
            // getEstControle.
            params.controle = l.getLote();

            mapResultado = getEstControle(jdbc, params);
            if (mapResultado != null) {
                // ESTOQUE reports the quantity taken from the lot, not the stock row. The lot
                // stays consumed even when the query returns null.
                mapResultado.put("ESTOQUE", disponivel);
            }
        }

        return mapResultado;
    }

    /**
     * Financial provisioning stays in batch mode while items are copied. The batch is processed in
     * finally, so it runs even when copying fails.
     */
    private void copiaItens(ResultSet queSomaItens, DynamicVO cabVO, int totalServicosNota, int totalItensNota, boolean isECF) throws Exception {
        try {
            ComercialUtils.ligaProvisaoFinBatch(jdbcWrapper);

            doCopiaItens(queSomaItens, cabVO, totalServicosNota, totalItensNota, isECF);
        } finally {
            ComercialUtils.processaProvisaoFinBatch(jdbcWrapper);
        }
    }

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
	 * Copies every remaining row of queSomaItens into new ItemNota rows of cabVO. The do-while
	 * reads the current row before advancing, so the caller must already have moved the cursor
	 * onto the first row.
	 */
	private void doCopiaItens(final ResultSet queSomaItens, final DynamicVO cabVO, final int totalServicosNota,
			final int totalItensNota, boolean isECF)
			throws SQLException, Exception, PersistenceException {
		// The sequence counter restarts for each destination note.
		seq = BigDecimal.ZERO;
		// Verifica se tem servico
		NativeSql queTemSer = new NativeSql(jdbcWrapper);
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
		DynamicVO topVO = cabOrigemVO.asDymamicVO("TipoOperacao");
		DynamicVO itemVO = null;
		do {

			// The limit is checked before each item is created, so a note over the limit fails
			// without creating that item.
			Pair<Boolean, String> podeIncluirPair = podeIncluir(queSomaItens, totalServicosNota, totalItensNota);
			if (!podeIncluirPair.getFirst().booleanValue()) {
				String mensagem = null;
				if ((paramQtdeItensNotaCompra != 0) && (ComercialUtils.ehCompra(cabVO.asString("TIPMOV")))) {
					mensagem = "Número máximo de Produtos permitidos pelo parâmetro 'QTDITENSCPA' atingido.";
				} else {
					mensagem = "Número máximo de itens permitidos pela TOP atingido.";
				}
				throw new Exception(mensagem);
			}

			itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
			inicializaItemNota(queSomaItens, itemVO, cabVO);
			// For ECF the source SEQUENCIA is not kept, and the new item's sequence comes from the
			// default value object.
			if (!isECF) {
				itemVO.setProperty("SEQUENCIA", queSomaItens.getBigDecimal("SEQUENCIA"));
			}
			itemVO.setProperty("CODCFO", queSomaItens.getBigDecimal("CODCFO"));
			itemVO.setProperty("CODTRIB", queSomaItens.getBigDecimal("CODTRIB"));
			// When the source TOP and the billing TOP have different TIPMOV, the CFOP and the
			// ICMS/IPI bases and values are zeroed instead of being carried over from the source.
			if (!topVO.asString("TIPMOV").equals(topFaturaVO.asString("TIPMOV"))) {
				itemVO.setProperty("CODCFO", BigDecimal.ZERO);
				itemVO.setProperty("BASEICMS", BigDecimal.ZERO);
				itemVO.setProperty("VLRICMS", BigDecimal.ZERO);
				itemVO.setProperty("BASEIPI", BigDecimal.ZERO);
				itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
			}
			// Stock is validated before the entity is created, so a failure here leaves no new
			// item behind.
			validaEstoque(itemVO, cabVO);
			PersistentLocalEntity itemEntity = dwfEntityFacade.createEntity("ItemNota", (EntityVO) itemVO);

			// For TIPMOV 'T', each item has a counterpart row whose SEQUENCIA is negated, for
			// example 3 and -3. The new note's counterpart takes CODLOCALORIG and CONTROLE from
			// the source counterpart. A blank CONTROLE is stored as a single space. If either
			// counterpart is missing, the FinderException skips this step.
			if ("T".equals(cabOrigemVO.asString("TIPMOV"))) {
				try {
					DynamicVO itemDestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota",
							new Object[] { queSomaItens.getBigDecimal("NUNOTA"), queSomaItens.getBigDecimal("SEQUENCIA")
									.multiply(BigDecimal.valueOf(-1)) });
					PersistentLocalEntity itemUpdEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
							new Object[] { itemVO.asBigDecimal("NUNOTA"),
									itemVO.asBigDecimal("SEQUENCIA").multiply(BigDecimal.valueOf(-1)) });
					DynamicVO itemUpdVO = (DynamicVO) itemUpdEntity.getValueObject();
					itemUpdVO.setProperty("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
					itemUpdVO.setProperty("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA").multiply(BigDecimal.valueOf(-1)));
					itemUpdVO.setProperty("CODLOCALORIG", itemDestVO.asBigDecimal("CODLOCALORIG"));
					if (StringUtils.getEmptyAsNull(itemDestVO.asString("CONTROLE")) == null) {
						itemUpdVO.setProperty("CONTROLE", " ");
					} else {
						itemUpdVO.setProperty("CONTROLE", itemDestVO.asString("CONTROLE"));
					}
					itemUpdEntity.setValueObject((EntityVO) itemUpdVO);
					itemUpdVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] {
							itemUpdVO.asBigDecimal("NUNOTA"), itemUpdVO.asBigDecimal("SEQUENCIA") });
				} catch (FinderException e) {
				}

			}
			if (temServico) {
				incluirSerie(cabOrigemVO.asString("TIPMOV"), itemVO.asBigDecimal("NUNOTA"),
						itemVO.asBigDecimal("SEQUENCIA"), cabOrigemVO.asBigDecimal("NUNOTA"),
						queSomaItens.getBigDecimal("SEQUENCIA"));
			}
			if (isECF) {
				incluiVarSer(cabVO, itemVO, queSomaItens.getBigDecimal("NUNOTA"),
						queSomaItens.getBigDecimal("SEQUENCIA"), BigDecimal.ZERO, true, false);
			}
			// The value object is written back and then reloaded, so itemVO holds the persisted
			// state. After the loop it is the last item, and its NUNOTA identifies the new note.
			itemEntity.setValueObject((EntityVO) itemVO);
			itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota",
					new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });

		} while (queSomaItens.next());

		// For ECF, each self-referencing variation (NUNOTA = NUNOTAORIG) yields a link between the
		// new note's child and parent sequences. Otherwise only the first such link found is
		// copied.
		if (isECF && itemVO != null) {
			NativeSql sql5 = new NativeSql(jdbcWrapper);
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
				DynamicVO compraVendavariosPedidoVO = (DynamicVO) dwfEntityFacade
						.getDefaultValueObjectInstance("CompraVendavariosPedido");
				compraVendavariosPedidoVO.setProperty("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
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
			Collection<?> comprasVendavariosPedidos = dwfEntityFacade
					.findByDynamicFinder(new FinderWrapper("CompraVendavariosPedido",
							"this.NUNOTA = ? and this.NUNOTA = this.NUNOTAORIG", new Object[] { itemVO.asBigDecimal("NUNOTA") }));
			if (!comprasVendavariosPedidos.isEmpty()) {
				DynamicVO sourceVO = (DynamicVO) comprasVendavariosPedidos.iterator().next();
				DynamicVO compraVendavariosPedidoVO = (DynamicVO) dwfEntityFacade
						.getDefaultValueObjectInstance("CompraVendavariosPedido");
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

		// Reset after every copy, so later steps start with this flag off.
		recalculaFin = false;
	}

	private void desaprovarPedido(final BigDecimal nuNota) throws Exception {
		PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
				new Object[] { nuNota });
		DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
		// Only a pending order that is already approved is changed. Any other state is left
		// untouched.
		if ("S".equals(cabVO.asString("PENDENTE")) && "S".equals(cabVO.asString("APROVADO"))) {
			cabVO.setProperty("APROVADO", "N");
			cabEntity.setValueObject((EntityVO) cabVO);
		}
	}

	/**
	 * Null or empty names are ignored. USOPROD "S" counts against services, and anything else
	 * counts against products.
	 */
	private void descontarContado(final String nomeContagem, final String usoProd) {
		if (StringUtils.getEmptyAsNull(nomeContagem) != null) {
			if ("S".equals(usoProd)) {
				servicosContagem.remove(nomeContagem);
			} else {
				produtosContagem.remove(nomeContagem);
			}
		}
	}

	private void duplicaLib(BigDecimal nuNotaOrig, BigDecimal nuNotaDest, DynamicVO topVO) throws Exception {
		if (paramUsaLibLim) {
			// NAO COPIA O LIBLIMITE SE COPIARLIBER == NAO E A TOP NAO TEM LIBERACOES
			if (("N".equals(topVO.asString("COPIARLIBER")))//
					&& ((topVO.asCollection("LiberacaoPorTipoOperacao").isEmpty()))) {
				return;
			}

			// Stays set in the session after this method returns, so later operations in the same
			// session also skip that check.
			JapeSession.putProperty("nao.validar.alcada.liberacao.limite.usuario", Boolean.TRUE);

			NativeSql queTSILIB = new NativeSql(jdbcWrapper);
			queTSILIB.loadSql(CentralFaturamento.class, "queTSILIB.sql");
			queTSILIB.setNamedParameter("NUNOTA", nuNotaOrig);
			queTSILIB.setNamedParameter("NUNOTADEST", nuNotaDest);
			queTSILIB.setNamedParameter("CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));

			// Se a flag estiver ligada, so copia as liberacoes geradas no cabecalho
			if (JapeSession.getPropertyAsBoolean("forcar.copia.de.liberacoes.de.limite.tgfcab", false)) {
				queTSILIB.replaceSQLComment("TABELAS1", "AND L1.TABELA = 'TGFCAB'");
				queTSILIB.replaceSQLComment("TABELAS2", "AND 1=0");
			} else {
				queTSILIB.replaceSQLComment("TABELAS1", "AND L1.TABELA IN ('TGFCAB', 'TGFITE')");
				queTSILIB.replaceSQLComment("TABELAS2", "AND L1.TABELA = 'TGFITE'");
			}

			ResultSet rset = queTSILIB.executeQuery();
			while (rset.next()) {
				DynamicVO libVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LiberacaoLimite");
				ResultSetMetaData rsetmd = rset.getMetaData();
				// Column labels must match LiberacaoLimite property names. Numbers are read as
				// BigDecimal, and java.sql.Date values are read as timestamps.
				for (int i = 1; i <= rsetmd.getColumnCount(); i++) {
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
				dwfEntityFacade.createEntity("LiberacaoLimite", (EntityVO) libVO);
			}

		} else {
			if ("S".equals(topVO.asString("COPIARLIBER"))) {
				Collection<?> liberacoes = dwfEntityFacade
						.findByDynamicFinderAsVO(new FinderWrapper("LiberacaoBloqueio", "this.NUNOTA = ?", new Object[] { nuNotaOrig }));
				Iterator<?> ite = liberacoes.iterator();
				while (ite.hasNext()) {
					DynamicVO libVO = (DynamicVO) ite.next();
					// The found value object is reused with only NUNOTA changed, so every other
					// field is copied unchanged. The same applies in the two methods below.
					libVO.setProperty("NUNOTA", nuNotaDest);
					dwfEntityFacade.createEntity("LiberacaoBloqueio", (EntityVO) libVO);
				}
			}
		}
	}

	private void duplicarColetaEntrega(BigDecimal nuNotaOrigem, BigDecimal nuNotaDest) throws Exception {
		Collection<?> coletasEntrega = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("ColetaEntregaPorNota", "this.NUNOTA = ?", new Object[] { nuNotaOrigem }));

		Iterator<?> ite = coletasEntrega.iterator();
		while (ite.hasNext()) {
			DynamicVO coletaEntregaVO = (DynamicVO) ite.next();
			coletaEntregaVO.setProperty("NUNOTA", nuNotaDest);
			dwfEntityFacade.createEntity("ColetaEntregaPorNota", (EntityVO) coletaEntregaVO);
		}

	}

	private void duplicarLancComissao(BigDecimal nuNotaOrig, BigDecimal nuNotaDest) throws Exception {
		Collection<?> lancamentosComissao = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("ComissaoMultipla", "this.NUNOTA = ?", new Object[] { nuNotaOrig }));
		Iterator<?> ite = lancamentosComissao.iterator();
		while (ite.hasNext()) {
			DynamicVO lancamentoComissaoVO = (DynamicVO) ite.next();
			lancamentoComissaoVO.setProperty("NUNOTA", nuNotaDest);
			dwfEntityFacade.createEntity("ComissaoMultipla", (EntityVO) lancamentoComissaoVO);
		}
	}

	private boolean ehCupomFiscal(DynamicVO cabVO) {
		// True when the series is "CF" or the billing TOP marks CUPOMFISCAL. With no billing TOP,
		// only the series counts.
		if ((!"CF".equals(cabVO.asString("SERIENOTA")))
				&& ((topFaturaVO == null) || (!"S".equals(topFaturaVO.asString("CUPOMFISCAL"))))) {
			return false;
		}

		return true;
	}

	private boolean ehTopBaixa(DynamicVO itemVO) {
		boolean ehTopBaixa = false;

		// Matches USOPROD "D" or "M", and also any substring of "D-M", including an empty string.
		// A null USOPROD would throw.
		boolean ehMateriaPrima = (itemVO != null) && ("D-M".indexOf(itemVO.asString("USOPROD")) > -1);
		if (ehMateriaPrima) {
			ehTopBaixa = (topFaturaVO != null) && (topFaturaVO.asInt("ATUALESTMP") == -1);
		} else {
			ehTopBaixa = (topFaturaVO != null) && ("B".equals(topFaturaVO.asString("ATUALEST")));
		}

		return ehTopBaixa;
	}

	private boolean ehDevolucaoDeCompra(DynamicVO notaVO) {
		// True when the billing TOP's TIPMOV is 'E', or when the note's TIPMOV maps to destination
		// 'E'.
		if (((topFaturaVO != null) && ("E".equals(topFaturaVO.asString("TIPMOV"))))
				|| ((notaVO != null) && ("E".equals(tipMovDestinoPorTipMovOrigem.get(notaVO.asString("TIPMOV")))))) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the smaller of available stock and QTDNEG, never below zero. Only the first active
	 * match is used. Example: ESTOQUE 10, RESERVADO 4 and QTDNEG 8 return 6, while QTDNEG 5
	 * returns 5.
	 */
	private BigDecimal estoqueEmpresaOuQtdNeg(DynamicVO itemVO) throws Exception {
		String controle = null;
		// A blank CONTROLE is searched as a single space, the same form used when storing it.
		if (StringUtils.getEmptyAsNull(itemVO.asString("CONTROLE")) == null) {
			controle = " ";
		} else {
			controle = itemVO.asString("CONTROLE");
		}
		Collection<?> estoques = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Estoque",
				"this.CODEMP = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.CODLOCAL = ? AND this.ATIVO = 'S'",
				new Object[] { cabOrigemVO.asBigDecimal("CODEMP"), itemVO.asBigDecimal("CODPROD"), controle,
						itemVO.asBigDecimal("CODLOCALORIG") }));
		if (estoques.isEmpty()) {
			return BigDecimal.ZERO;
		}
		DynamicVO estoqueVO = (DynamicVO) estoques.iterator().next();
		BigDecimal valor = estoqueVO.asBigDecimalOrZero("ESTOQUE")
				.subtract(estoqueVO.asBigDecimalOrZero("RESERVADO"));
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
		boolean antUsaTOPDest = cfg.usaTopDestino;
		BigDecimal antCodTOP = cfg.getCodTipOper();
		String usoProd = "";
		// The origin header is loaded only once. The second argument is true when several orders
		// may be merged into one note.
		if (nuNotaOrigem != null && cabOrigemVO == null)
			abreCabecalhoNotaOrigem(nuNotaOrigem, (!cfg.isUmaNotaPorPedido()));
		alterarDtVenc();
		// This fails before any note is created, so enabling GERARPDCORTE blocks all normal
		// invoicing.
		if (paramGerarPdCortes)
			throw new UnsupportedOperationException("A geração de pedidos de corte ainda não é suportada no sistema e o parâmetro GERARPDCORTE está habilitado.");
		BigDecimal nuNotaNova = null;
		try {
			DynamicVO topOrigemVO = (DynamicVO) cabOrigemVO.asDymamicVO("TipoOperacao");
			// Series 'CF' is accepted only when the origin TOP's BASENUMERACAO is 'A'.
			if (("CF".equals(cfg.getSerie())) && (!"A".equals(topOrigemVO.asString("BASENUMERACAO"))))
				throw new Exception("Faturamento de série 'CF' deve ser feito com TOP 'DAV'.");
			DynamicVO configConferenciaVO = (DynamicVO) topOrigemVO.asDymamicVO("ConfiguracaoConferencia");
			// The check runs only when conference is required at invoicing time ('F') and the
			// order's items take part in it. A null status means no conference yet, and any status
			// other than 'F' blocks invoicing.
			if ((configConferenciaVO != null) && ("F".equals(configConferenciaVO.asString("MOMENTOCONFERENCIA"))) && (ConferenciaHelper.itensParticipamConferencia(cabOrigemVO.asBigDecimal("NUNOTA")))) {
				ConferenciaHelper confHelper = new ConferenciaHelper(this.cabOrigemVO);
				String status = confHelper.getStatusConferenciaAtual();
				if (status == null)
					throw new Exception(String.format("Conferência exigida pela TOP %s ainda não realizada. (Nro. único = %s)", new Object[] { topOrigemVO.asBigDecimal("CODTIPOPER"), this.cabOrigemVO.asBigDecimal("NUNOTA") }));
				if (!("F".equals(status))) {
					throw new Exception(String.format("O status atual da conferência ainda não permite o faturamento (Nro único = %s)", new Object[] { this.cabOrigemVO.asBigDecimal("NUNOTA") }));
				} else if (confHelper.existeProdutosSujeitosAConferencia(this.jdbcWrapper, this.cabOrigemVO.asBigDecimal("NUNOTA"))) {
					String statusConf = confHelper.verificarConferenciaFinalizada();
					if (!"F".equals(statusConf))
						throw new Exception(String.format("Conferência está finalizada, mas não confere com os itens do pedido ou nota %s.", new Object[] { this.cabOrigemVO.asBigDecimal("NUNOTA") }));
				}
			}
			// For movement types 'D' and 'E', only separation items are split into a second note.
			// Gift, consignment and tobacco splitting does not apply.
			if (("D".equals(cfg.getTipMovDest())) || ("E".equals(cfg.getTipMovDest()))) {
				if (topOrigemVO.asInt("CODTIPOPERSEPARACAO") != 0) {
					usoProd = usoProd + " USOPROD <> '" + topOrigemVO.asString("USOPRODSEPARACAO") + "'";
				}
				nuNotaNova = processaFaturamento(notasSelecao, usoProd);
				if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0) {
					setNotasGeradas.add(nuNotaNova);
				}
				if (topOrigemVO.asInt("CODTIPOPERSEPARACAO") != 0) {
					// The second pass is invoiced with the separation TOP, so the destination
					// movement type is validated again in the wizard.
					topFaturaVO = getTipoOperacao(topOrigemVO.asBigDecimal("CODTIPOPERSEPARACAO"));
					if (cfg.ehWizardFaturamento) {
						validaTpMovTOPDestino();
					}
					nuNotaNova = processaFaturamento(notasSelecao, usoProd);
					if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0) {
						setNotasGeradas.add(nuNotaNova);
					}
				}
			} else {
				// The first pass below excludes each special item group (gift 'F'/'B', CFOP 9999,
				// separation USOPROD, GRUPOICMS 1). Every exclusion added here needs a matching
				// inclusion pass further down, or those items are never invoiced.
				int topConsignacao = getTopConsignacao();
				if ((paramTopBrindeNF != 0) && (!("C".equals(cfg.getTipMovDest())))) {
					usoProd = "USOPROD <> 'F'";
				}
				if ((paramTopBrinde != 0) && (!("C".equals(cfg.getTipMovDest())))) {
					// " AND " is added only when a condition already exists. With TOPBRINDENF and
					// TOPBRINDE both set, the result is "USOPROD <> 'F' AND USOPROD <> 'B'".
					usoProd = StringUtils.getEmptyAsNull(usoProd) != null ? usoProd + " AND " : usoProd;
					usoProd = usoProd + "USOPROD <> 'B'";
				}
				if (topConsignacao != 0) {
					usoProd = StringUtils.getEmptyAsNull(usoProd) != null ? usoProd + " AND " : usoProd;
					usoProd = usoProd + "CODCFO <> 9999";
				}
				if (topOrigemVO.asInt("CODTIPOPERSEPARACAO") != 0) {
					usoProd = StringUtils.getEmptyAsNull(usoProd) != null ? usoProd + " AND " : usoProd;
					usoProd = usoProd + "USOPROD <> '" + topOrigemVO.asString("USOPRODSEPARACAO") + "'";
				}
				if ((paramTopFaturaTabaco != 0) && (!("C".equals(cfg.getTipMovDest())))) {
					usoProd = StringUtils.getEmptyAsNull(usoProd) != null ? usoProd + " AND " : usoProd;
					usoProd = usoProd + " EXISTS (SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = TGFITE.CODPROD AND (PRO.GRUPOICMS <> 1 OR PRO.GRUPOICMS IS NULL))";
				}

				// NFSe por CNAE
				if (("N".equals(topFaturaVO.asString("NFSE"))) && (!topFaturaVO.asBoolean("NFSEPORNAT"))) {
					processaFaturamentoAgrupandoCNAE(notasSelecao, setNotasGeradas, usoProd);
				} else {
					nuNotaNova = processaFaturamento(notasSelecao, usoProd);
					// A null or zero number means the pass found no items and produced no note.
					// The LinkedHashSet keeps generation order and ignores repeats.
					if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0)
						setNotasGeradas.add(nuNotaNova);
				}
				// Notes after the main one must not use the destination TOP. The saved value is
				// put back in the finally block.
				cfg.usaTopDestino = false;
				if ((paramTopBrindeNF != 0) && (paramTopBrinde != 0) && (!("C".equals(cfg.getTipMovDest())))) {
					int codEmp = cabOrigemVO.asInt("CODEMP");
					// The gift company is the origin company shifted by 500: 120 gives 620, and
					// 620 gives 120. Company 500 has no counterpart, so it is rejected.
					if (codEmp < 500) {
						cfg.setCodEmpBrinde(BigDecimal.valueOf(codEmp + 500));
					} else if (codEmp > 500)
						cfg.setCodEmpBrinde(BigDecimal.valueOf(codEmp - 500));
					else {
						throw new Exception("Empresa 500 não pode ser usada com os parâmetros TOPBRINDENF e TOPBRINDE");
					}
					if (cfg.getCodEmpBrinde().intValue() < 500) {
						nuNotaNova = processaFaturamento(notasSelecao, "USOPROD = 'F'");
						if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0) {
							setNotasGeradas.add(nuNotaNova);
						}
						nuNotaNova = processaFaturamento(notasSelecao, "USOPROD = 'B'");
						if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0) {
							setNotasGeradas.add(nuNotaNova);
						}
					} else {
						nuNotaNova = processaFaturamento(notasSelecao, "USOPROD = 'F'");
						if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0) {
							setNotasGeradas.add(nuNotaNova);
						}
						nuNotaNova = processaFaturamento(notasSelecao, "USOPROD = 'B'");
						if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0) {
							setNotasGeradas.add(nuNotaNova);
						}
					}
				}
				if (topConsignacao != 0) {
					nuNotaNova = processaFaturamento(notasSelecao, "CODCFO = 9999");
					if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0) {
						setNotasGeradas.add(nuNotaNova);
					}
				}

				if (topOrigemVO.asInt("CODTIPOPERSEPARACAO") != 0) {
					topFaturaVO = getTipoOperacao(topOrigemVO.asBigDecimal("CODTIPOPERSEPARACAO"));
					if (cfg.ehWizardFaturamento) {
						validaTpMovTOPDestino();
					}
					nuNotaNova = processaFaturamento(notasSelecao, "USOPROD = '" + topOrigemVO.asString("USOPRODSEPARACAO") + "'");
					if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0) {
						setNotasGeradas.add(nuNotaNova);
					}
				}

				if ((paramTopFaturaTabaco != 0) && (!("C".equals(cfg.getTipMovDest())))) {
					nuNotaNova = processaFaturamento(notasSelecao, "exists (SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = TGFITE.CODPROD AND PRO.GRUPOICMS = 1)");
					if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0)
						setNotasGeradas.add(nuNotaNova);
				}
			}
		} finally {
			// Restores the TOP settings saved on entry, which the passes below change
			// (usaTopDestino, topFaturaVO). The faturar/validar flags are cleared even when a pass
			// throws, so they never carry over to the next invoicing on the same cfg.
			cfg.usaTopDestino = antUsaTOPDest;
			cfg.setCodTipOper(antCodTOP);
			cfg.setFaturarDestinatario(false);
			cfg.setFaturarTransbordo(false);
			cfg.setValidarEstoqueAntes(false);
		}

		// History is recorded only after every pass has succeeded. If any pass throws, no
		// generated note is recorded.
		for (BigDecimal nuNota : setNotasGeradas)
			HistoricoPedidoHelper.registraHistoricoConfirmacao(nuNota);
		return setNotasGeradas;
	}

	// NFSe por CNAE
	private void processaFaturamentoAgrupandoCNAE(Collection<BigDecimal> notasSelecao, Set<BigDecimal> notasGeradas, String usoProd) throws Exception, SQLException {
		String filtroPorCNAE = StringUtils.getResourceAsString(getClass(), "filtroAgrupamentoPorCNAE.sql");

		NativeSql itensPorCNAE = new NativeSql(jdbcWrapper, getClass(), "queAgrupaItensServicoPorCNAE.sql");
		StringUtils.replaceString("${NOTAS_SELECAO}", SQLUtils.buildINClauseByValues("I.NUNOTA", notasSelecao), itensPorCNAE.getSqlBuf());

		ResultSet itensPorCNAERset = itensPorCNAE.executeQuery();

		while (itensPorCNAERset.next()) {
			StringBuffer filtroBuf = new StringBuffer(filtroPorCNAE);

			// A null value becomes "IS NULL", so items lacking that attribute form their own
			// group. CODTRIBMUNISS is quoted as text; the numeric codes are not.
			StringUtils.replaceString("&{CODLST}", (itensPorCNAERset.getBigDecimal("CODLST") != null ? " = " + itensPorCNAERset.getBigDecimal("CODLST") : " IS NULL "), filtroBuf);
			StringUtils.replaceString("${CNAE}", (itensPorCNAERset.getBigDecimal("CNAE") != null ? " = " + itensPorCNAERset.getBigDecimal("CNAE") : " IS NULL "), filtroBuf);
			StringUtils.replaceString("${CODTRIBMUNISS}", (itensPorCNAERset.getString("CODTRIBMUNISS") != null ? " = '" + itensPorCNAERset.getString("CODTRIBMUNISS") + "'" : " IS NULL "), filtroBuf);

			// The exclusions built by the caller still apply inside each CNAE group.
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
		// The map is static and shared by all instances, so every access must lock on it.
		synchronized (faturamentosEmAndamento) {
			faturamentosEmAndamento.remove(id);
		}
	}

	private void calcularICMS(DynamicVO cabVO, boolean forcarRecalculo, boolean forcarRecalculoIcmsZero, boolean forcarRecalculoIpiZero, boolean forcarRecalculoIssZero) throws Exception {
		ImpostosHelpper impostosHelpper = new ImpostosHelpper();
		PersistentLocalEntity cabEntity;
		// The procedure path works on the persistent entity, which must first receive the
		// in-memory header values.
		if (paramCalcularImpostosViaProcedure) {
			cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", cabVO.asBigDecimal("NUNOTA"));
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
		int recDesp = topFaturaVO.asInt("ATUALFIN");
		// A configured due date overrides the one passed in.
		if (cfg.getDtVencimentoFinanceiro() != null) {
			dtVencto = cfg.getDtVencimentoFinanceiro();
		}
		CentralFinanceiro centralFinanceiro = new CentralFinanceiro();

		centralFinanceiro.inicializaNota(cabVO, cabOrigemVO);
		DynamicVO tpvVO = (DynamicVO) cabVO.asDymamicVO("TipoNegociacao");

		// Financial records are generated when there are financial entries or the negotiation has
		// zero installments.
		if ((!(financeiros.isEmpty())) || (tpvVO.asInt("NROPARCELAS") == 0)) {
			centralFinanceiro.setUmaNotaPorPedido(umaNotaPorPedido);
			centralFinanceiro.gerarFinanceiroComPPG(null, provisao, recDesp);
			if ((BigDecimalUtil.getValueOrZero(cfg.getConta1()).intValue() == 0) && (BigDecimalUtil.getValueOrZero(cfg.getConta2()).intValue() == 0)) {
				if (MGECoreParameter.getParameterAsBoolean("mgecom.usa.conta.pedido")) {
					NativeSql queContaFinOrig = new NativeSql(this.jdbcWrapper);
					queContaFinOrig.loadSql(CentralFaturamento.class, "queContaFinOrig.sql");
					queContaFinOrig.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
					ResultSet rset = queContaFinOrig.executeQuery();
					// Order accounts are copied only when the query's first row has CONT equal to
					// 1.
					if ((rset.next()) && (rset.getInt("CONT") == 1)) {
						atualizaComContaPedido(rset, cabVO.asBigDecimal("NUNOTA"));
					}
					JdbcUtils.closeResultSet(rset);
				}
			} else {
				alterarContas(cabVO.asBigDecimal("NUNOTA"));
			}
		}
		if (cfg.isSincronizarSimulacaoFormaPagamento()) {
			BigDecimal nuNotaOrig = this.cabOrigemVO.asBigDecimal("NUNOTA");
			BigDecimal nuNotaDest = cabVO.asBigDecimal("NUNOTA");

			copiarSimulacoesFormaPgto(nuNotaOrig, nuNotaDest);
			centralFinanceiro.sincronizaSimulacao(null);
		}
	}

	private void copiarSimulacoesFormaPgto(BigDecimal nuNotaOrig, BigDecimal nuNotaDest) throws Exception {
		FinderWrapper finderSim = new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ?", new Object[] { nuNotaOrig });
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		Collection<DynamicVO> simulacoes = dwfFacade.findByDynamicFinderAsVO(finderSim);
		Iterator ite = simulacoes.iterator();
		while (ite.hasNext()) {
			DynamicVO vo = (DynamicVO) ite.next();
			vo.setProperty("NUNOTA", nuNotaDest);
			// The primary key is cleared so each copy is created as a new record tied to the
			// destination note.
			vo.setPrimaryKey(null);
			dwfFacade.createEntity("SimulacaoFormaPagamento", (EntityVO) vo);
		}
	}

	private void gerarPedidoCortes(BigDecimal nuNota, boolean usaTopCorte) throws Exception {
		Collection<?> itensPedidoCorte = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.QTDCONFERIDA > 0 AND this.FATURAR = 'N'", new Object[] { nuNota }));

		// Nothing is done unless some item has QTDCONFERIDA > 0 and FATURAR = 'N'.
		if (itensPedidoCorte.isEmpty()) return;

		DynamicVO cabPedidoCorteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });

		DynamicVO topOrigemVO = cabPedidoCorteVO.asDymamicVO("TipoOperacao");
		DynamicVO topCorteVO = null;
		if (usaTopCorte) {
			//Verifica se tem TOP associada a TOP origem para efetuar o corte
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
			where.append("	                      CODTIPOPER = ? AND ");
			where.append("                        TIPREST = 'D' AND ");
			where.append("                        CODTIPOPER <> 0 AND ");
			where.append("                        RESTRICAO = 'S' ");
			where.append("                   ) ");

			// Only active order-type TOPs without stock update, in their latest version, linked to
			// the origin TOP through TGFREP, qualify.
			FinderWrapper finder = new FinderWrapper("TipoOperacao", where.toString(), new Object[] { cabPedidoCorteVO.asBigDecimal("CODTIPOPER") });
			finder.setOrderBy("this.CODTIPOPER");

			Collection<?> topsCorte = dwfEntityFacade.findByDynamicFinderAsVO(finder);

			if (!topsCorte.isEmpty()) {
				// Ordering by CODTIPOPER means the lowest matching code is used.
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

		if (tpvVO == null) {
			StringBuffer where = new StringBuffer();
			where.append("this.CODTIPVENDA = ? AND this.DHALTER = (");
			where.append(" SELECT MAX(TPV.DHALTER) AS DHALTER ");
			where.append(" FROM TGFTPV TPV ");
			where.append(" WHERE TPV.CODTIPVENDA = this.CODTIPVENDA ");
			where.append(" AND TPV.DHALTER <= dbDate() )");

			// The latest version with DHALTER not after the current database date is used.
			Collection<?> tpvs = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoNegociacao", where.toString(), new Object[] { codTipVenda }));

			if (tpvs.isEmpty()) {
				throw new Exception("Tipo de negociação não encontrada: " + codTipVenda);
			}

			tpvVO = (DynamicVO) tpvs.iterator().next();

			// Cached for this instance's lifetime, so newer versions are not seen afterwards.
			tpvsPorCodTipVenda.put(codTipVenda, tpvVO);
		}

		return tpvVO.asTimestamp("DHALTER");
	}

	private int getDecVlrUnit(DynamicVO itemVO, DynamicVO prodVO) throws Exception {
		// An item sold in a unit other than the product's own uses the configured decimals.
		if (!itemVO.asString("CODVOL").equals(prodVO.asString("CODVOL")))
			return paramDecVlrVolAlt;
		else
			return prodVO.asInt("DECVLR");
	}

	private BigDecimal getPrecoMedioVenda(BigDecimal codProd, Collection<BigDecimal> notasSelecao) throws Exception {
		// The selection cannot be empty, since an empty IN list would not be valid SQL.
		if (notasSelecao.isEmpty())
			throw new Exception("Ao menos uma nota deve ser selecionada para realizar esta operação.");

		NativeSql sql = new NativeSql(jdbcWrapper);
		StringBuffer queItensInterCompany = new StringBuffer();

		queItensInterCompany.append("SELECT ");
		queItensInterCompany.append("  CODPROD, ");
		queItensInterCompany.append("  AVG(VLRTOT - VLRDESC)  AS MEDIA ");
		queItensInterCompany.append("FROM TGFITE ");
		queItensInterCompany.append("WHERE ");

		// A single note binds with "=", while several notes get one "?" per note inside IN.
		if (notasSelecao.size() != 1) {
			queItensInterCompany.append("NUNOTA in ( ");
			Iterator<BigDecimal> ite = notasSelecao.iterator();
			while (ite.hasNext()) {
				BigDecimal nuNota = ite.next();
				queItensInterCompany.append("?");
				if (ite.hasNext())
					queItensInterCompany.append(",");
			}
			queItensInterCompany.append(") ");
		} else
			queItensInterCompany.append("NUNOTA = ? ");

		sql.addParameter(notasSelecao);
		queItensInterCompany.append(" AND CODPROD = ? ");
		sql.addParameter(codProd);

		queItensInterCompany.append("GROUP BY CODPROD ");

		sql.appendSql(queItensInterCompany.toString());

		ResultSet rset = sql.executeQuery();

		if (rset.next()) {
			// The average is raised by a percentage, e.g. MEDIA 200 with 5 gives 200 + 10 = 210.
			// It is computed in double, so binary rounding can show up in the result.
			return BigDecimal.valueOf(rset.getDouble("MEDIA") + ((rset.getDouble("MEDIA") * paramPercAjusteVendaIntercompany) / 100));
		}

		// This is zero when the product has no items in the selected notes.
		return BigDecimal.ZERO;
	}

	private BigDecimal getPrecoTabelaIntercompany(BigDecimal codProd, BigDecimal codLocal, String controle, Timestamp data) throws Exception {
		// The table version in force today is chosen, while the price itself is fetched for the
		// given data.
		Collection<?> tabsInterCompany = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TabelaPreco", "this.DTVIGOR = (SELECT MAX(TAB.DTVIGOR) FROM TGFTAB TAB WHERE TAB.CODTAB = this.CODTAB AND TAB.DTVIGOR <= ?) AND this.CODTAB = ?", new Object[] { new Timestamp(TimeUtils.getToday()), cfg.getCodTabPrecoInterCompany() }));
		if (tabsInterCompany.isEmpty())
			return BigDecimal.ZERO;

		DynamicVO tabInterCompanyVO = (DynamicVO) tabsInterCompany.iterator().next();

		return ComercialUtils.obtemPreco3(jdbcWrapper, tabInterCompanyVO.asBigDecimal("NUTAB"), codProd, codLocal, data, controle);
	}

	/**
	 * The order of checks matters. TIPATUALFIN 'P' forces "S" even for copies, copies otherwise
	 * get "N", and V or C movements not in status 'L' get "S".
	 */
	private String getProvisao(boolean copia, String tipMov, String statusNota) {
		if ("P".equals(topFaturaVO.asString("TIPATUALFIN"))) return "S";
		if (copia) return "N";
		if ("V".equals(tipMov) || "C".equals(tipMov)) {
			if (!"L".equals(statusNota)) return "S";
		}
		return "N";
	}

	private double getTaxaBoleta(BigDecimal nuNota) throws Exception {
		NativeSql queTaxaBoleta = new NativeSql(jdbcWrapper);
		queTaxaBoleta.loadSql(CentralFaturamento.class, "queTaxaBoleta.sql");
		// Removing the TAX_BOL comment marker enables that part of the query.
		if (paramTaxaBolTpv) queTaxaBoleta.removeSQLComment("TAX_BOL");
		queTaxaBoleta.setNamedParameter("NUNOTA", nuNota);
		ResultSet rset = queTaxaBoleta.executeQuery();
		// The result is rounded to 2 decimals, and it is 0 when no row comes back.
		if (rset.next()) return BigDecimalUtil.getRoundedDouble(rset.getDouble(1), 2);
		return 0;
	}

	private DynamicVO getTipoOperacao(BigDecimal codTipOper) throws Exception {
		DynamicVO topVO = topsPorCodTipOper.get(codTipOper);

		if (topVO == null) {
			// A null result is not distinguishable in the cache and is looked up again on every
			// call.
			topVO = ComercialUtils.getTipoOperacao(codTipOper);
			topsPorCodTipOper.put(codTipOper, topVO);
		}

		return topVO;
	}

	private int getTopConsignacao() throws Exception {
		String tops;
		if ("V".equals(cfg.getTipMovDest()))
			tops = paramTopsConsignacaoVenda;
		else if ("C".equals(cfg.getTipMovDest()))
			tops = paramTopsConsignacaoCompra;
		else
			return 0;

		// An empty or null parameter means no consignment TOP, and no query runs.
		if (StringUtils.getEmptyAsNull(tops) == null) return 0;

		BigDecimal codEmp = cabOrigemVO.asBigDecimal("CODEMP");
		BigDecimal codTop = topConsignacaoPorEmpresa.get(codEmp);

		if (codTop == null) {
			// tops is spliced into the SQL text, so it must be a comma-separated list of operation
			// codes.
			Collection<?> restricoesTops = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RestricaoTop", "this.TIPREST = ? and this.CODCOLREST = ? and this.CODTIPOPER IN (" + tops + ")", new Object[] { "E", codEmp }));
			if (restricoesTops.isEmpty()) {
				// Zero is cached so that companies without a consignment TOP are not queried
				// again, and later calls return 0.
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
			// The settled counterpart is stored under the negated NUFIN, e.g. 1500 is looked up as
			// -1500. When it is missing, the settled amount is zero.
			DynamicVO finBaixadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { finVO.asBigDecimalOrZero("NUFIN").multiply(BigDecimal.valueOf(-1L)) });
			return finBaixadoVO.asBigDecimalOrZero("VLRDESDOB");
		} catch (FinderException e) {
			return BigDecimal.ZERO;
		} catch (PersistenceException e) {
			return BigDecimal.ZERO;
		}
	}

	private BigDecimal getVlrTotal(DynamicVO cabVO, BigDecimal qtdNeg, BigDecimal vlrUnit) throws Exception {
		// Fiscal coupons truncate when paramImpFiscalTrunca is set; everything else rounds.
		// Example: 3 × 0.3333 = 0.9999 becomes 0.99 truncated but 1.00 rounded.
		if (paramImpFiscalTrunca && (ehCupomFiscal(cabVO) || ComercialUtils.ehCupomFiscalPreVendaDAV(cabVO, cabVO.asDymamicVO("TipoOperacao")))) {
			return BigDecimalUtil.truncateMGE(qtdNeg.multiply(vlrUnit, mathCtx), 2);
		}
		return BigDecimalUtil.getRounded(qtdNeg.multiply(vlrUnit, mathCtx), 2);
	}

	private void gravaNaTGFNum(BigDecimal nroLote, String arquivo) throws Exception {
		// Numbering is always kept under CODEMP 1.
		Collection<?> numeros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ControleNumeracao", "this.CODEMP = ? and this.ARQUIVO = ?", new Object[] { BigDecimal.ONE, arquivo }));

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
			// ULTCOD is overwritten with nroLote without comparing it to the stored value.
			numeroVO.setProperty("ULTCOD", nroLote);
			numeroEntity.setValueObject((EntityVO) numeroVO);
		}
	}

    /**
     * Builds the items, taxes and financial of one billed note. Returns its NUNOTA, or zero when
     * the note was removed.
     */
    private BigDecimal inclui(DynamicVO cabVO, ResultSet queSomaItens, NativeSql queSomaItensGrupo, boolean copia, boolean isECF, Collection<BigDecimal> notasSelecao) throws Exception {
        this.temItensAProcessar = false;
        boolean umaNotaPorPedido = this.cfg.isUmaNotaPorPedido();
        boolean forcarRecalculoFinanceiro = false;
        Timestamp dtAux = cabVO.asTimestamp("DTNEG");
        // Due dates are generated from this date, so copies always keep the header's negotiation
        // date.
        if (!copia && this.cfg.dtFaturamento != null) {
            dtAux = this.cfg.dtFaturamento;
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
        DynamicVO numeracaoVO = nnh.buscaTGFNUM(paramNota, cabVO.asBigDecimal("CODUSU"), this.jdbcWrapper, false);
        int totalItensNota;
        // For non-copy purchases a nonzero parameter replaces the per-note item limit from the
        // numbering record.
        if (!copia && this.paramQtdeItensNotaCompra != 0 && ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))) {
            totalItensNota = this.paramQtdeItensNotaCompra;
        } else {
            totalItensNota = numeracaoVO.asInt("TOTITENSNOTA");
        }
        this.alterarDtVenc();
        int totalServicosNota = numeracaoVO.asInt("TOTSERVNOTA");
        validarRestricaoExcecao(cabVO);
        PersistentLocalEntity cabEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{cabVO.getProperty("NUNOTA")});
        cabEntity.setValueObject((EntityVO) cabVO);
        // Captured before the items are included, because the removal test after inclusion
        // compares against the total the header had on entry.
        BigDecimal vlrNotaAnt = cabVO.asBigDecimalOrZero("VLRNOTA");
        cabVO.asBigDecimalOrZero("VLRIRF");
        if (copia) {
            copiaItens(queSomaItens, cabVO, totalServicosNota, totalItensNota, isECF);
        } else {
            // The flag is forced on for TIPMOV "E" only while the items are included. The finally
            // restores it and turns WMS stock billing off again, even when inclusion throws, so
            // the next note starts from the configured state.
            boolean faturaEmEstoque = this.cfg.isFaturaEmEstoque();
            if ("E".equals(cabVO.asString("TIPMOV"))) {
                this.cfg.setFaturaEmEstoque(true);
            }
            try {
                ligaFaturarEstWms();
                this.incluiItens(cabVO, queSomaItens, queSomaItensGrupo, totalServicosNota, totalItensNota, notasSelecao);
            } finally {
                this.cfg.setFaturaEmEstoque(faturaEmEstoque);
                desligaFaturarEstWms();
            }
        }
        DynamicVO topOrigemVO = this.cabOrigemVO.asDymamicVO("TipoOperacao");
        // The note is discarded only when its total is not positive, it had a nonzero integer part
        // before the items were added, its TOP is neither a gift nor a consignment TOP, and the
        // origin TOP has no separation TOP. Since intValue truncates, a prior total of 0.99 counts
        // as zero and the note is kept.
        if (!(cabVO.asDouble("VLRNOTA") > 0.0D) && vlrNotaAnt.intValue() != 0 && cabVO.asInt("CODTIPOPER") != this.paramTopBrinde && cabVO.asInt("CODTIPOPER") != this.paramTopBrindeNF && cabVO.asInt("CODTIPOPER") != getTopConsignacao() && topOrigemVO.asInt("CODTIPOPERSEPARACAO") == 0) {
            cabEntity.remove();
            // The header is removed before these checks. The exceptions are raised only when stock
            // is not validated beforehand in either phase and the run does not bill from stock;
            // otherwise the method returns zero silently.
            if (!this.cfg.isValidarEstoqueAntes() && !this.cfg.isValidarAntesSegundaFase() && !this.cfg.isFaturaEmEstoque()) {
                if (cabVO.asDouble("VLRNOTA") == 0.0D) {
                    throw new Exception("Nota com valor igual a zero. Cancelando operação.");
                }
                if (cabVO.asDouble("VLRNOTA") < 0.0D) {
                    throw new Exception("Nota com valor menor que zero. Cancelando operação.");
                }
            }
            if (!this.cfg.isDeixarItemPendente() && cabVO.asDouble("VLRNOTA") > 0.0D) {
                Collection<?> itensPendentes = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? and this.PENDENTE = 'S'", new Object[]{cabVO.asBigDecimal("NUNOTA")}));
                Iterator<?> ite = itensPendentes.iterator();

                while(ite.hasNext()) {
                    PersistentLocalEntity itemUpdEntity = (PersistentLocalEntity)ite.next();
                    DynamicVO itemUpdVO = (DynamicVO)itemUpdEntity.getValueObject();
                    itemUpdVO.setProperty("PENDENTE", "N");
                    itemUpdEntity.setValueObject((EntityVO) itemUpdVO);
                }
            }
            if (this.cfg.isDeixarItemPendente()) {
                this.mensagens.add("Há pedido(s) não faturado(s), verifique estoque do(s) produto(s).");
            }
            // Zero tells the caller that no note was produced.
            return BigDecimal.ZERO;
        } else {
            if (BigDecimalUtil.getValueOrZero(vlrOutrosDescontosEspeciais).doubleValue() != 0.0D) {
                cabVO.setProperty("VLROUTROS", BigDecimalUtil.getRounded(vlrOutrosDescontosEspeciais, 2));
            }
            cabEntity.setValueObject((EntityVO) cabVO);
            if (!this.cfg.isConfirmarNota() && "G".equals(this.topFaturaVO.asString("CALCICMS"))) {
                if (!"N".equals(this.topFaturaVO.asString("ATUALLIVFIS"))) {
                    ImpostosHelpper impostosHelpper = new ImpostosHelpper();
                    impostosHelpper.carregarNota(cabVO);
                    impostosHelpper.atualizaCFO(cabVO.asBigDecimal("NUNOTA"));
                }
            } else if (this.precisaCopiarImpostos()) {
                if (copiarProporcionalizarImpostosDevolucao(cabVO)) {
                    ImpostosHelpper impostosHelpper = new ImpostosHelpper();
                    // The Java path saves the header after the proportional calculation. The
                    // procedure path saves it first, because the procedure reads the persisted
                    // header.
                    if (!this.paramCalcularImpostosViaProcedure) {
                        impostosHelpper.referenciarNota(cabVO, cabEntity);
                        impostosHelpper.calcularTotalItens(cabVO.asBigDecimal("NUNOTA"), true);
                        impostosHelpper.calcularImpostosProporcional();
                        cabEntity.setValueObject((EntityVO) cabVO);
                    } else {
                        cabEntity.setValueObject((EntityVO) cabVO);
                        impostosHelpper.referenciarNota(cabVO, cabEntity);
                        impostosHelpper.calcularTotalNota(cabVO.asBigDecimal("NUNOTA"), BigDecimal.ZERO);
                    }
                } else {
                    // A return made by selecting items needs its ICMS recalculated over the
                    // selected quantities.
                    boolean devolveuSelecionandoItens = this.cfg.getQtdItensFaturamento() != null && this.cfg.getQtdItensFaturamento().size() > 0;
                    if (this.paramCalcularImpostosViaProcedure || devolveuSelecionandoItens) {
                        cabEntity.setValueObject((EntityVO) cabVO);
                        ImpostosHelpper impostosHelpper = new ImpostosHelpper();
                        impostosHelpper.referenciarNota(cabVO, cabEntity);
                        if (devolveuSelecionandoItens) {
                            impostosHelpper.calculaICMS(true);
                        }
                        if (this.paramCalcularImpostosViaProcedure) {
                            impostosHelpper.calcularTotalNota(cabVO.asBigDecimal("NUNOTA"), BigDecimal.ZERO);
                        } else {
                            impostosHelpper.calcularTotalNota(cabVO.asBigDecimal("NUNOTA"), impostosHelpper.calcularTotalItens(cabVO.asBigDecimal("NUNOTA"), true));
                        }
                    }
                }
            } else {
                // Totals from "D" or "B" TOPs are kept by default. A "D" TOP still recalculates
                // every tax when the parameter or session property is set, and otherwise
                // recalculates only the taxes the billing TOP has and the origin TOP lacked.
                boolean recalcularImpostos = !"D".equals(this.topFaturaVO.asString("CALCICMS")) && !"B".equals(this.topFaturaVO.asString("CALCICMS"));
                double tempVlrNota = cabVO.asDouble("VLRNOTA");
                boolean recalcularIPI = false;
                boolean recalcularISS = false;
                boolean recalcularICMS = false;
                if ("D".equals(this.topFaturaVO.asString("CALCICMS")) && !topOrigemVO.asBoolean("TEMIPI") && this.topFaturaVO.asBoolean("TEMIPI")) {
                    recalcularIPI = true;
                }
                if ("D".equals(this.topFaturaVO.asString("CALCICMS")) && !topOrigemVO.asBoolean("TEMISS") && this.topFaturaVO.asBoolean("TEMISS")) {
                    recalcularISS = true;
                }
                if ("D".equals(this.topFaturaVO.asString("CALCICMS")) && !topOrigemVO.asBoolean("TEMICMS") && this.topFaturaVO.asBoolean("TEMICMS")) {
                    recalcularICMS = true;
                }
                if ((this.paramRecalcCodTribTopCalcDigita || JapeSession.getPropertyAsBoolean("mge.recalc.imposto.para.vlr.moeda.alterado", false)) && "D".equals(this.topFaturaVO.asString("CALCICMS"))) {
                    recalcularImpostos = true;
                }

                this.calcularICMS(cabVO, recalcularImpostos, recalcularICMS, recalcularIPI, recalcularISS);
                cabEntity.setValueObject((EntityVO) cabVO);
                // A changed total invalidates the titles, so the financial must be regenerated
                // even when the totals would otherwise match.
                if (tempVlrNota != cabVO.asDouble("VLRNOTA")) {
                    this.recalculaFin = true;
                    forcarRecalculoFinanceiro = true;
                }
            }

            ContaCorrenteFlexHelper ccFlexHelp = new ContaCorrenteFlexHelper();
            ccFlexHelp.setCabecalhoNota(cabVO);
            DynamicVO topOrigem = this.cabOrigemVO.asDymamicVO("TipoOperacao");
            boolean temFlexOrigem = ccFlexHelp.temFlex(topOrigem, null);
            boolean temFlexDestino = ccFlexHelp.temFlex(null, null);
            // Flex values are computed only when the note enters flex with this TOP. Each flex
            // product's base price is recalculated, and a promotional discount replaces the item's
            // discount and defines PRECOBASE.
            if (!temFlexOrigem && temFlexDestino) {
                FinderWrapper finder = new FinderWrapper("ItemNota", " this.NUNOTA = ? AND EXISTS(SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = this.CODPROD AND PRO.FLEX IS NOT NULL AND PRO.FLEX = 'S')", cabVO.asBigDecimal("NUNOTA"));
                Collection<PersistentLocalEntity> itensNota = this.dwfEntityFacade.findByDynamicFinder(finder);
                ccFlexHelp.setDescontoFob(MGECoreParameter.getParameterAsBoolean("com.usa.desconto.fob"));
                for ( PersistentLocalEntity item : itensNota) {
                    DynamicVO itemVO = (DynamicVO)item.getValueObject();
                    ccFlexHelp.setCodProduto(itemVO.asBigDecimal("CODPROD"));
                    ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(itemVO.asBigDecimal("CODPROD"));
                    pui.setVlrUnit(itemVO.asBigDecimal("VLRUNIT"));
                    pui.setPercDesc(itemVO.asBigDecimal("PERCDESC"));
                    boolean temDescontoPromocional = itemVO.asBigDecimal("NUPROMOCAO") != null && itemVO.asDouble("PERCDESCTGFDES") != 0.0D && itemVO.asBigDecimal("NUTAB") != null;
                    if (temDescontoPromocional) {
                        pui.setPercDesc(itemVO.asBigDecimalOrZero("PERCDESCTGFDES"));
                        pui.setNuTab(itemVO.asBigDecimal("NUTAB"));
                    }
                    ccFlexHelp.setPrecoUnitarioInfo(pui);
                    ccFlexHelp.calculaPrecoBaseFlex();
                    if (temDescontoPromocional) {
                        itemVO.setProperty("PRECOBASE", pui.getPrecoBase());
                    }

                    ccFlexHelp.calculaVlrAcresDesconto(itemVO, 0.0D);
                    item.setValueObject((EntityVO) itemVO);
                }
            }

            // A purchase whose total is covered by third-party items is treated as an
            // industrialization return and generates no financial.
            boolean retornoIndustrializacao = "C".equals(cabVO.asString("TIPMOV")) && cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO) <= 0.0D;
            if (this.topFaturaVO.asInt("ATUALFIN") != 0 && cabVO.asDouble("VLRNOTA") != 0.0D && !retornoIndustrializacao) {
                if ("C".equals(cabVO.asString("APROVADO"))) {
                    this.recalculaFin = true;
                    forcarRecalculoFinanceiro = true;
                }
                // These are the titles of the origin note, ordered by due date so that reuse
                // follows the installment sequence.
                FinderWrapper pesqFinFinder = new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.NUFIN > 0 AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL NOT IN ('M', 'V', 'F', 'K','T'))", new Object[]{this.cabOrigemVO.asBigDecimal("NUNOTA")});
                pesqFinFinder.setOrderBy("this.DTVENC, this.DESDOBRAMENTO, this.SEQUENCIA");
                Collection<?> financeiros = this.dwfEntityFacade.findByDynamicFinder(pesqFinFinder);
                if (this.paramContratoSoftware && umaNotaPorPedido && !financeiros.isEmpty()) {
                    Collection<?> parcelas = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ? AND this.DIGVENDA IN (1, 2, 3, 4, 5)", new Object[]{cabVO.asBigDecimal("CODTIPVENDA")}));
                    if (!parcelas.isEmpty()) {
                        this.recalculaFin = false;
                    }
                }
                // This runs after the software-contract check, so a payment type that differs from
                // codTpv turns recalculation back on even when installments were found. Equal
                // origin and new totals turn it off unless a recalculation was forced above.
                if (cabVO.asInt("CODTIPVENDA") != 0 && cabVO.asInt("CODTIPVENDA") != BigDecimalUtil.getValueOrZero(this.codTpv).intValue()) {
                    this.recalculaFin = true;
                } else if (!forcarRecalculoFinanceiro && (this.cabOrigemVO.asBigDecimalOrZero("VLRNOTA")).compareTo(cabVO.asBigDecimalOrZero("VLRNOTA")) == 0) {
                    this.recalculaFin = false;
                }
                // Copies that use a compensation title type for their movement side always
                // regenerate the financial. The existing titles of the origin are reused only with
                // one note per order, no recalculation of values or due dates, and at least one
                // title found.
                if (copia && (this.paramCodTipoTituloCompCpa != 0 && ComercialUtils.ehCompra(cabVO.asString("TIPMOV")) || this.paramCodTipoTituloCompVda != 0 && !ComercialUtils.ehCompra(cabVO.asString("TIPMOV")))) {
                    this.geraFinanceiro(cabVO, dtAux, this.getProvisao(copia, cabVO.asString("TIPMOV"), cabVO.asString("STATUSNOTA")), financeiros, umaNotaPorPedido);
                } else if (umaNotaPorPedido && !this.recalculaFin && !this.recalculaDtVenc && !financeiros.isEmpty()) {
                    incluiFinanceiro(this.getProvisao(copia, cabVO.asString("TIPMOV"), cabVO.asString("STATUSNOTA")), cabVO, financeiros);
                } else {
                    this.geraFinanceiro(cabVO, dtAux, this.getProvisao(copia, cabVO.asString("TIPMOV"), cabVO.asString("STATUSNOTA")), financeiros, umaNotaPorPedido);
                }
            }

            if (!copia && this.cfg.isConfirmarNota() && this.paramTaxaNaNota && "V".equals(cabVO.asString("TIPMOV"))) {
                DynamicVO complParcVO = null;

                try {
                	complParcVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[]{cabVO.asBigDecimal("CODPARC")});
                } catch (FinderException e) {}

				double taxaBoleta;
				if (complParcVO != null && "S".equals(complParcVO.asString("ISENTOTAXAMINBOLETA"))) {
					taxaBoleta = 0;
				} else {
					taxaBoleta = this.getTaxaBoleta(cabVO.asBigDecimal("NUNOTA"));
				}

                // A changed fee alters the note total, so the total is recomputed and the titles
                // are regenerated.
                if (taxaBoleta != cabVO.asDouble("VLRJURO")) {
                    cabVO.setProperty("VLRJURO", BigDecimal.valueOf(taxaBoleta));
                    this.calcTotalNota(cabVO);
                    cabEntity.setValueObject((EntityVO) cabVO);
                    Collection<?> financeiros = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.NUFIN > 0 AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL NOT IN ('M', 'V', 'F', 'K', 'T'))", new Object[]{this.cabOrigemVO.asBigDecimal("NUNOTA")}));
                    this.geraFinanceiro(cabVO, dtAux, this.getProvisao(copia, cabVO.asString("TIPMOV"), cabVO.asString("STATUSNOTA")), financeiros, umaNotaPorPedido);
                }
            }

            Iterator ite;
            // The titles are repointed to the new note's numbers.
            if (this.cfg.isFaturarDestinatario()) {
            	Collection<?> financeiros = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")}));
            	ite = financeiros.iterator();

            	while(ite.hasNext()) {
            		PersistentLocalEntity finEntity = (PersistentLocalEntity)ite.next();
            		DynamicVO finVO = (DynamicVO)finEntity.getValueObject();
            		finVO.setProperty("NUMNOTA", cabVO.asBigDecimal("NUMNOTA"));
            		finVO.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            		finEntity.setValueObject((EntityVO) finVO);
            	}
            }

            DynamicVO empresaVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", cabVO.asBigDecimal("CODEMP"));
            if ("S".equals(empresaVO.asString("UTILIZAWMS"))) {
            	if(this.paramSeparacaoPorAreaConferencia && empresaVO.asBoolean("WMSUSAREGVOLFAT")) {
            		this.atualizarQtdVolume(cabVO.asBigDecimal("NUNOTA"));
            	}

            	if(this.paramSomaPesoMetroCubico) {
            		this.atualizarPesoM3(cabVO.asBigDecimal("NUNOTA"));
            	}
            }

            DynamicVO newFinVO;
            DynamicVO finVO;
            // For each title of a sale with special partner discount, a companion title of type
            // "T" is created in the company numbered CODEMP + 500.
            if ("V".equals(cabVO.asString("TIPMOV")) && cabVO.asDouble("VLROUTROS") != 0 && this.paramUsaDescontoEspecialParceiro) {
            	Collection<?> financeiros = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")}));

            	PersistentLocalEntity persistentFinanceiro;
            	ite = financeiros.iterator();

            	while(ite.hasNext()) {
            		persistentFinanceiro = (PersistentLocalEntity)ite.next();
            		finVO = (DynamicVO)persistentFinanceiro.getValueObject();
            		newFinVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
            		ValueObjectManager.getSingleton().copyValueObject(finVO, newFinVO);
            		// Clearing the key makes createEntity insert a new row instead of touching the
            		// copied title.
            		newFinVO.setPrimaryKey(null);
            		newFinVO.setProperty("NUFIN", null);
            		BigDecimal newCodEmp = finVO.asBigDecimal("CODEMP").add(BigDecimal.valueOf(500L));

            		// A missing target company aborts the whole billing with a message naming it.
            		try {
            			this.dwfEntityFacade.findEntityByPrimaryKey("Empresa", newCodEmp);
            		} catch (FinderException e) {
            			throw new Exception(String.format("Empresa %s usada no desconto especial do parceiro não encontrada.", newCodEmp));
            		}

            		newFinVO.setProperty("CODEMP", newCodEmp);
            		// The new title gets VLROUTROS in proportion to this title's share of the
            		// note, e.g. VLROUTROS 30, VLRNOTA 300, VLRDESDOB 100 gives 300/100 = 3, then
            		// 30/3 = 10.00. A zero VLRDESDOB or zero VLRNOTA makes divide throw
            		// ArithmeticException.
            		newFinVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded((cabVO.asBigDecimal("VLROUTROS")).divide(cabVO.asBigDecimalOrZero("VLRNOTA").divide(finVO.asBigDecimalOrZero("VLRDESDOB"), mathCtx), mathCtx), 2));
            		newFinVO.setProperty("DESDOBDUPL", "T");
            		this.dwfEntityFacade.createEntity("Financeiro", (EntityVO) newFinVO);
            	}
            }

            Collection itensNotaFaturada = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? ", new Object[]{cabVO.asBigDecimal("NUNOTA")}));
            // A non-copy note left without items had no stock for any of them. It is removed and
            // reported, and zero is returned.
            if (!copia && itensNotaFaturada.isEmpty()) {
                cabEntity.remove();
                this.mensagens.add((new StringBuilder()).append("Nota de Nro Único ").append(this.cabOrigemVO.asBigDecimal("NUNOTA")).append(" não foi faturada por não possuír itens com estoque suficiente").toString());
                return BigDecimal.ZERO;
            } else {
                // Order items reached through TGFVAR links stay pending unless their own TOP asks
                // to mark them as not pending.
                if (!this.cfg.isDeixarItemPendente() && !"S".equals(this.topFaturaVO.asString("TRAVAFIMIMP")) && !this.cfg.isFaturaEmEstoque()) {
                	Collection<PersistentLocalEntity> itemPedidos = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.PENDENTE = 'S' AND this.NUNOTA IN (SELECT VAR.NUNOTAORIG FROM TGFVAR VAR WHERE VAR.NUNOTA = ?) ", new Object[]{cabVO.asBigDecimal("NUNOTA")}));

                	for ( PersistentLocalEntity itemPedido : itemPedidos) {
                		DynamicVO itemVO = (DynamicVO)itemPedido.getValueObject();
                		DynamicVO topVO = itemVO.asDymamicVO("CabecalhoNota.TipoOperacao");
                		if ("S".equals(topVO.asString("MARCARNAOPENDENTE"))) {
                			itemVO.setProperty("PENDENTE", "N");
                			itemPedido.setValueObject((EntityVO) itemVO);
                		}
                	}
                }

                return cabVO.asBigDecimal("NUNOTA");
            }
        }
    }

    private void ligaFaturarEstWms() throws Exception {
        ProcedureCaller procCaller = new ProcedureCaller("STP_LIGA_FATURARESTWMS");
        try {
            procCaller.execute(jdbcWrapper.getConnection());
        } catch (Exception e) {
            // The error is wrapped so the message names the procedure that failed.
            throw new Exception("Verifique a Procedure STP_LIGA_FATURARESTWMS.", e);
        }
    }

    private void desligaFaturarEstWms() throws Exception {
        ProcedureCaller procCaller = new ProcedureCaller("STP_DESLIGA_FATURARESTWMS");
        try {
            procCaller.execute(jdbcWrapper.getConnection());
        } catch (Exception e) {
            throw new Exception("Verifique a Procedure STP_DESLIGA_FATURARESTWMS.", e);
        }
    }

    /**
     * Verifica se deve copiar os impostos conforme o calculo de ICMS e o tipo de movimento da TOP de faturamento
     */
    private boolean precisaCopiarImpostos() throws Exception {
        // With CALCICMS "D", the parameter selects the TIPMOV: 0 none, 1 "D", 2 "E", 3 both. Any
        // other value copies nothing. With "B", only TIPMOV "D" copies, and any other CALCICMS
        // never copies.
        if ("D".equals(topFaturaVO.asString("CALCICMS"))) {
            int movimentoCopiarImpostos = MGECoreParameter.getParameterAsInt("com.copia.impostos.top.calcula.digita");
            switch (movimentoCopiarImpostos) {
                case 0:
                    return false;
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
                default:
                    break;
            }
        } else if ("B".equals(topFaturaVO.asString("CALCICMS"))) {
            if ("D".equals(topFaturaVO.asString("TIPMOV"))) {
                return true;
            }
        }
        return false;
    }

    private boolean copiarProporcionalizarImpostosDevolucao(DynamicVO cabVO) throws Exception {
        boolean teveProporcionalizacao = false;

        // Only items linked to another note are handled; rows where NUNOTA equals NUNOTAORIG are
        // excluded.
        FinderWrapper finder = new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ? AND this.NUNOTA <> this.NUNOTAORIG", new Object[]{cabVO.asBigDecimal("NUNOTA")});
        Collection<?> buscaTgfVar = dwfEntityFacade.findByDynamicFinderAsVO(finder);

        if (!buscaTgfVar.isEmpty()) {
            // Selects the origin item's tax rows that have no row with the same CODIMP and CODINC
            // on the destination item yet, so running this again does not duplicate taxes.
            // Argument order: origin note, origin sequence, destination note, destination
            // sequence.
            StringBuffer where = new StringBuffer();
            where.append("this.NUNOTA = ? ");
            where.append("AND this.SEQUENCIA = ? ");
            where.append("AND NOT EXISTS (SELECT D2.NUNOTA FROM TGFDIN D2 WHERE D2.NUNOTA = ? ");
            where.append("                AND D2.SEQUENCIA = ? ");
            where.append("                AND D2.CODIMP = this.CODIMP ");
            where.append("                AND D2.CODINC = this.CODINC) ");

            FinderWrapper finderDinOrigem = new FinderWrapper("ImpostoItemNota", where.toString());
            finderDinOrigem.setMaxResults(-1);

            // The user is read once, so every copied row gets the same CODUSU.
            BigDecimal usuarioLogado = AuthenticationInfo.getCurrent().getUserID();

            Iterator<?> iteratorVar = buscaTgfVar.iterator();
            while (iteratorVar.hasNext()) {
                DynamicVO variosPedidosVO = (DynamicVO) iteratorVar.next();

                Object[] params = {variosPedidosVO.asBigDecimal("NUNOTAORIG"), variosPedidosVO.asBigDecimal("SEQUENCIAORIG"), variosPedidosVO.asBigDecimal("NUNOTA"), variosPedidosVO.asBigDecimal("SEQUENCIA")};
                finderDinOrigem.setFinderArguments(params);
                Collection<?> impostosItemNota = dwfEntityFacade.findByDynamicFinderAsVO(finderDinOrigem);

                DynamicVO itemOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{variosPedidosVO.asBigDecimal("NUNOTAORIG"), variosPedidosVO.asBigDecimal("SEQUENCIAORIG")});

                DynamicVO itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{variosPedidosVO.asBigDecimal("NUNOTA"), variosPedidosVO.asBigDecimal("SEQUENCIA")});

                BigDecimal qtdNeg = itemOrigemVO.asBigDecimalOrZero("QTDNEG");
                BigDecimal qtdDevolvida = itemVO.asBigDecimalOrZero("QTDNEG");
                BigDecimal percDevolvido = BigDecimal.ZERO;

                //Fazendo a proporcao do percentual devolvido
                if (qtdDevolvida.compareTo(qtdNeg) < 0) {
                    if (qtdNeg.doubleValue() > 0) {
                        teveProporcionalizacao = true;
                        // For example, 3 returned of 10 sold gives 0.3.
                        percDevolvido = qtdDevolvida.divide(qtdNeg, BigDecimalUtil.MATH_CTX);
                    }
                }

                Iterator<?> iteratorDin = impostosItemNota.iterator();
                while (iteratorDin.hasNext()) {
                    DynamicVO dinOrigVO = (DynamicVO) iteratorDin.next();

                    DynamicVO dinDestVO = dinOrigVO.buildClone();

                    // The primary key and references are cleared so createEntity inserts a new row
                    // for the destination item instead of pointing at the origin row.
                    dinDestVO.setPrimaryKey(null);
                    dinDestVO.clearReferences();
                    dinDestVO.setProperty("NUNOTA", variosPedidosVO.asBigDecimal("NUNOTA"));
                    dinDestVO.setProperty("SEQUENCIA", variosPedidosVO.asBigDecimal("SEQUENCIA"));
                    dinDestVO.setProperty("CODUSU", usuarioLogado);
                    dinDestVO.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));

                    // With a factor of 0.3, a BASE of 150.00 becomes 45.00. Each value is rounded
                    // to 2 decimals on its own, so rounded parts may not add up to the origin
                    // totals.
                    if (percDevolvido.doubleValue() > 0) {
                        // No caso onde nao devolvesse integralmente o item,
                        // deve-se fazer a proporcao para os impostos ir na mesma proporcao.
                        dinDestVO.setProperty("BASE", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("BASE").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
                        dinDestVO.setProperty("BASERED", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("BASERED").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
                        dinDestVO.setProperty("VLRREPRED", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRREPRED").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
                        dinDestVO.setProperty("VALOR", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VALOR").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
                        dinDestVO.setProperty("VLRDIFALDEST", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRDIFALDEST").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
                        dinDestVO.setProperty("VLRDIFALREM", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRDIFALREM").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
                        dinDestVO.setProperty("VLRFCP", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRFCP").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
                    }

                    dwfEntityFacade.createEntity("ImpostoItemNota", (EntityVO) dinDestVO);
                }
            }
        }

        // True if at least one item was scaled, false when every item was copied unchanged or
        // nothing was found.
        return teveProporcionalizacao;
    }

    private PersistentLocalEntity incluiCab() throws Exception {
        return incluiCab(false);
    }

	private PersistentLocalEntity incluiCab(boolean isCopia)
			throws Exception {

		if ((cfg.getTipMovDest().equals("V")) && (!"S".equals(topFaturaVO.asString("CUPOMFISCAL")))) {
			"CF".equals(cfg.getSerie());
		}

		DynamicVO cabVO = (DynamicVO) dwfEntityFacade
				.getDefaultValueObjectInstance("CabecalhoNota");
		EntityDAO cabDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");

		Map<?, ?> fieldsByName = cabDAO.getSQLProvider().getAllFieldsByName();

		boolean ehComplemento = "S".equals(topFaturaVO
				.asString("COMPLEMENTO"));
		for (Iterator<?> localIterator = cabOrigemVO.iterator(); localIterator
				.hasNext();) {
			VOProperty property = (VOProperty) localIterator.next();
			String fieldName = property.getName();

			EntityPropertyDescriptor epd = (EntityPropertyDescriptor) fieldsByName
					.get(fieldName);

			// Origin properties with no CabecalhoNota column are skipped.
			if (epd == null) {
				continue;
			}
			DBColumnMetadata cmd = epd.getColumnMetadata();
			boolean ehFloat = false;

			// These are the java.sql.Types codes FLOAT, REAL and DOUBLE.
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
			if ((ehComplemento) && (ehFloat)) {
				continue;
			}

			cabVO.setProperty(fieldName, property.getValue());
		}

		// The new note must not inherit the origin's key, NF-e identity, protocol or contingency
		// data.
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

		String indPresNfce = cabOrigemVO.asString("INDPRESNFCE");
		// This is a substring test on "P-V-D", so a null TIPMOV throws NullPointerException.
		boolean ehVenda = "P-V-D".indexOf(topFaturaVO.asString("TIPMOV")) > -1;
		if(paramAtualFinalidadeOperacao) {
			BigDecimal nufop = topFaturaVO.asBigDecimalOrZero("NUFOP");
			if(nufop.intValue()>0) {
				cabVO.setProperty("NUFOP", nufop);
			}
		}

		if ((indPresNfce == null)
				|| (("0".equals(indPresNfce)) && (ehVenda))) {
			cabVO.setProperty("INDPRESNFCE", topFaturaVO.asString("INDPRESNFCE"));
		}

		boolean ehDocFiscal = (topFaturaVO.asInt("CODMODDOC") == 55)
				|| (topFaturaVO.asInt("CODMODDOC") == 65);

		// This runs after the copy above and can overwrite it. Origin null with TIPMOV "C" ends as
		// "0". Origin "0" on a sale keeps the TOP value. Origin "1" on a sale with CODMODDOC 55
		// keeps "1".
		if ((!"0".equals(indPresNfce)) && ((!ehVenda) || (!ehDocFiscal))) {
			cabVO.setProperty("INDPRESNFCE", "0");
		}

		if (("D".equals(cfg.getTipMovDest())) && (paramNatDevolucao != 0)) {
			cabVO.setProperty("CODNAT", BigDecimal.valueOf(paramNatDevolucao));
		}

		DynamicVO topOrigemVO = cabOrigemVO.asDymamicVO("TipoOperacao");

		// The remittance branch is skipped during delivery planning, which sets CODPARC and
		// CODCONTATO further down instead.
		if ((cfg.getCodParcRemessa() != null) && (!cfg.isPlanejamentoEntrega())) {
			cabVO.setProperty("CODPARC", cfg.getCodParcRemessa());

			if (cfg.getNuNotaModelo() != null) {
				// Only non-zero values from the model note override what was copied from the
				// origin.
				DynamicVO notaModeloVO = (DynamicVO) dwfEntityFacade
						.findEntityByPrimaryKeyAsVO("CabecalhoNota",
								cfg.getNuNotaModelo());

				if (notaModeloVO.getProperty("CODCONTATO") != null) {
					cabVO.setProperty("CODCONTATO",
							notaModeloVO.getProperty("CODCONTATO"));
				}

				BigDecimal codEmp = notaModeloVO.asBigDecimalOrZero("CODEMP");
				if ((codEmp.intValue() != 0) && ((!cfg.isUsarEmpresaOrigemParaRemessa()))) {

					// ORDEMCARGA is reset only when the model note moves the note to another
					// company.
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
					cfg.setCodTipVendaNovo(codTipoVenda);
				}
			}

			// A remittance points NUREM at the origin and carries no destination partner or
			// header-level charges.
			cabVO.setProperty("CODPARCDEST", BigDecimal.ZERO);
			cabVO.setProperty("NUREM", cabOrigemVO.asBigDecimal("NUNOTA"));
			zerarAcrescimoDescontoPeNota(cabVO);
		} else {
			swapCodEmp(cabVO);

			if (cfg.isUsaEmpresaBrinde()) {
				cabVO.setProperty("CODEMP", cfg.getCodEmpBrinde());
			}

			if ((!paramConfKitInd)
					&& (paramEditMPSomaApenasKit)
					&& (topOrigemVO.asInt("CODTIPOPERSEPARACAO") == topFaturaVO
							.asInt("CODTIPOPER"))
							&& ("D".equals(topFaturaVO.asString("TIPMOV")))
							&& ("S".equals(topOrigemVO
									.asString("USOPRODSEPARACAO")))
									&& (cabVO.asInt("CODEMP") < 500)) {
				// The 500 offset applies only below 500, so it is never added twice. For example,
				// 3 becomes 503, and 503 is left as is. CODEMPNEGOC follows the new value.
				cabVO.setProperty("CODEMP",
						cabVO.asBigDecimalOrZero("CODEMP").add(BigDecimal.valueOf(500L)));
				cabVO.setProperty("CODEMPNEGOC", cabVO.getProperty("CODEMP"));
			}

			if (cfg.isTrocaDadosNotex()) {
				// This runs last in the branch and overrides the gift company and the 500 offset.
				cabVO.setProperty("CODEMP", BigDecimal.valueOf(501L));
				cabVO.setProperty("CODEMPNEGOC", BigDecimal.valueOf(501L));
			}

		}

		// A forecast delivery date already in the past is dropped.
		if ((cabVO.asTimestamp("DTPREVENT") != null)
				&& (cabVO.asTimestamp("DTPREVENT").getTime() < TimeUtils
						.getToday())) {
			cabVO.setProperty("DTPREVENT", null);
		}

		cabVO.setProperty("APROVADO", "N");

		// NUMNOTA carries over from the origin only for a remittance partner on a TOP with
		// BASENUMERACAO "S". A conference number set further down overrides it in every case.
		if ((cfg.codParcRemessa == null)
				|| (!"S".equals(topFaturaVO.asString("BASENUMERACAO")))) {
			cabVO.setProperty("NUMNOTA", BigDecimal.ZERO);
		}

		if (cfg.getDtNeg() != null) {
			cabVO.setProperty("DTNEG", cfg.getDtNeg());
		} else {
			cabVO.setProperty("DTNEG", new Timestamp(TimeUtils.getToday()));
		}

		cabVO.setProperty("DTMOV", cabVO.asTimestamp("DTNEG"));
		// A copy always gets the current time. Otherwise the configured billing date wins when
		// present.
		if (!isCopia) {
			if (cfg.dtFaturamento == null) {
				cabVO.setProperty("DTFATUR", new Timestamp(System
						.currentTimeMillis()));
			} else {
				cabVO.setProperty("DTFATUR", cfg.dtFaturamento);
			}
		} else {
			cabVO.setProperty("DTFATUR", new Timestamp(System
					.currentTimeMillis()));
		}
		if (cfg.getDtEntSai() != null) {
			cabVO.setProperty("DTENTSAI", cfg.getDtEntSai());
		}

		// DTENTSAI is never earlier than DTNEG. For example, DTNEG 10:00 with DTENTSAI 09:00
		// yields 10:00.
		if ((cabVO.asTimestamp("DTENTSAI") == null)
				|| (cabVO.asTimestamp("DTENTSAI").getTime() < cabVO
						.asTimestamp("DTNEG").getTime())) {
			cabVO.setProperty("DTENTSAI", cabVO.getProperty("DTNEG"));
		}

		// The configured hour applies only when it is not before DTENTSAI.
		if ((cfg.getHrEntSai() != null)
				&& (cfg.getHrEntSai().getTime() >= cabVO
						.asTimestamp("DTENTSAI").getTime())) {
			cabVO.setProperty("HRENTSAI", cfg.getHrEntSai());
		}

		cabVO.setProperty("HRMOV",
				TimeUtils.timestamp2BigDecimal(new Timestamp(System
						.currentTimeMillis())));
		cabVO.setProperty("CODTIPOPER", topFaturaVO.getProperty("CODTIPOPER"));
		cabVO.setProperty("DHTIPOPER", topFaturaVO.getProperty("DHALTER"));
		// If neither branch applies, codTpv keeps whatever the field already held. The Notex rule
		// below overrides both, including the zero set for "T".
		if ("T".equals(cfg.getTipMovDest())) {
			codTpv = BigDecimal.ZERO;
		} else if (BigDecimalUtil.getValueOrZero(cfg.getCodTipVendaNovo())
				.intValue() != 0) {
			codTpv = cfg.getCodTipVendaNovo();
		}

		if (cfg.isTrocaDadosNotex()) {
			codTpv = cabVO.asBigDecimal("AD_TIPNEGNOTEX");
		}

		cabVO.setProperty("CODTIPVENDA", codTpv);
		cabVO.setProperty("DHTIPVENDA", getDataTpv(codTpv));
		cabVO.setProperty("NUNOTA", null);

		// The separation series is used only when the origin TOP names a separation TOP equal to
		// the billing TOP. Cupom fiscal forces "CF" in every case.
		if ((topOrigemVO.asInt("CODTIPOPERSEPARACAO") != 0)
				&& (topOrigemVO.asInt("CODTIPOPERSEPARACAO") == topFaturaVO
						.asInt("CODTIPOPER"))) {
			cabVO.setProperty("SERIENOTA", cfg.getSerieSeparacao());
		} else {
			cabVO.setProperty("SERIENOTA", cfg.getSerie());
		}

		if (topFaturaVO.asBoolean("CUPOMFISCAL")) {
			cabVO.setProperty("SERIENOTA", "CF");
		}

		cabVO.setProperty("PENDENTE", topFaturaVO.asString("PENDENTE"));

		statusNota = null;
		if ((!cfg.isIncluirNotaPendente())
				&& (!"S".equals(topFaturaVO.asString("NAOINCCONF")))
				&& (!" ".equals(cfg.getTipMovDest()))
				&& (!"D".equals(cfg.getTipMovDest()))
				&& (cfg.confirmarNota)
				&& ((!paramUsaLibLim) || (!"S".equals(topFaturaVO.asString("EXIGELIB"))))
				&& (!paramValidarCortadas) && (podeConfirmar())) {
			// This is checked only once every other confirmation condition holds. A note with
			// manual numbering may still be created when its status is "A".
			if ("S".equals(topFaturaVO.asString("BASENUMERACAO"))) {
				throw new Exception(
						"Pedido número único: "
								+ cabOrigemVO.asBigDecimal("NUNOTA")
								+ ". Nota de numeração manual não pode ser incluída confirmada.");
			}

			statusNota = "L";
		} else {
			statusNota = "A";
		}

		cabVO.setProperty("STATUSNOTA", statusNota);

		validaEstorno(topFaturaVO, cabOrigemVO, cabVO);

		if (!" ".equals(cfg.getTipMovDest())) {
			cabVO.setProperty("TIPMOV", cfg.getTipMovDest());
			// Only the field changes here. The STATUSNOTA already written to cabVO at the step
			// above keeps "L" or "A".
			if ("S".equals(reservaAnterior))
				statusNota = "X";
		}

		cabVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		// When CALCICMS is "A", ICMS base and value start at zero.
		if ("A".equals(topFaturaVO.asString("CALCICMS"))) {
			cabVO.setProperty("BASEICMS", BigDecimal.ZERO);
			cabVO.setProperty("VLRICMS", BigDecimal.ZERO);
		}

		if (cfg.isFaturarDestinatario()) {
			processaCabFaturaDestinatario(cabVO);
		}

		if (cfg.isFaturarTransbordo()) {
			processaCabFaturaTransbordo(cabVO);
		}

		if (paramTopsPedidoParcMatriz.contains(cabOrigemVO.asBigDecimal("CODTIPOPER"))) {
			processaCabFaturaParcMatriz(cabVO);
		}

		if (cfg.getNuConferencia() != null) {
			cabVO.setProperty("NUMNOTA", cfg.getNuConferencia());
		}
		cabVO.setProperty("NROREDZ", BigDecimal.ZERO);

		if (cfg.isPlanejamentoEntrega()) {
			cabVO.setProperty("CODPARC", cfg.getCodParcDestino());
			cabVO.setProperty("CODCONTATO",
					cfg.getCodContatoRemessaPlanejamento());
		}

		if (("S".equals(topOrigemVO.asString("OBTERVLRMOEDAFAT")))
				&& (cabVO.asInt("CODMOEDA") != 0)) {
			cabVO.setProperty("VLRMOEDA", cfg.getVlrMoeda());
		}

		validarRestricaoExcecao(cabVO);

		if ((cfg.isUmaNotaPorPedido()) || (cfg.isUmaNota())) {
			RestricaoTopUtil.validarRestricaoExcecaoTOPDestino(topOrigemVO
					.asBigDecimal("CODTIPOPER"), topFaturaVO
					.asBigDecimal("CODTIPOPER"));
		}

		if (cfg.getNumPedido2() != null) {
			cabVO.setProperty("NUMPEDIDO2", cfg.getNumPedido2());
		}

		cabVO.setProperty("NUNOTA", null);

		// The key is cleared after every step above that touches NUNOTA. The session property is
		// set before creation and is not cleared here.
		cabVO.setPrimaryKey(null);
		JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.NotaFaturamento", Boolean.TRUE);
		PersistentLocalEntity cabEntity = dwfEntityFacade.createEntity(
				"CabecalhoNota", (EntityVO) cabVO);

		return cabEntity;
	}

	/**
	 * This only acts on reversal NF-e. It throws unless the company's UF allows reversal, the
	 * origin STATUSNFE is "A", and the origin is past its cancellation window. On success it
	 * appends a reference to the origin number and series to OBSERVACAO, after any existing text.
	 */
	private void validaEstorno(DynamicVO topFaturaVO, DynamicVO cabOrigemVO,
			DynamicVO cabDestinoVO) throws Exception {
		if (NFeUtils.ehNFeDeEstorno(cabOrigemVO, topFaturaVO)) {
			StringBuilder msgException = new StringBuilder();

			DynamicVO empresaVO = cabOrigemVO.asDymamicVO("Empresa");

			if (ufPermiteEstorno(empresaVO)) {
				if ("A".equals(cabOrigemVO.asString("STATUSNFE"))) {
					if (isUFDentroPrazoCancelamento(cabOrigemVO)) {
						msgException
								.append("NF-e de estorno não pode ser criada porque a nota de origem (Nro. Único: ");
						msgException.append(cabOrigemVO.asBigDecimal("NUNOTA"));
						msgException
								.append(") ainda está dentro do prazo para o cancelamento.");
					}
				} else
					msgException
							.append("NF-e de estorno não pode ser criada porque a nota de origem (Nro. Único: ")
							.append(cabOrigemVO.asBigDecimal("NUNOTA"))
							.append(") não está aprovada.");
			} else {
				msgException
						.append("NF-e de estorno não é permitida para a UF da empresa ")
						.append(cabOrigemVO.asString("Empresa.NOMEFANTASIA"))
						.append(". Verifique a configuração do cadastro de Estados (UF)");
			}

			if (msgException.length() > 0) {
				throw new Exception(msgException.toString());
			}
			String observacaoCab = cabOrigemVO.asString("OBSERVACAO");
			String msgObservacao = new StringBuilder()
					.append("NF-e de Estorno ref. a Nota ")
					.append(cabOrigemVO.asBigDecimal("NUMNOTA")).append(" Série ")
					.append(cabOrigemVO.asString("SERIENOTA")).append(".")
					.toString();
			if (!StringUtils.isEmpty(observacaoCab))
				observacaoCab = new StringBuilder().append(observacaoCab).append(" ").append(msgObservacao).toString();
			else {
				observacaoCab = msgObservacao;
			}

			cabDestinoVO.setProperty("OBSERVACAO", observacaoCab);
		}
	}

	/**
	 * The deadline is the larger of the regular and tolerance values. For example, with 24 and 168
	 * and 100 hours since DHPROTOC (or DTNEG when there is no protocol), the note is inside the
	 * window. With both at zero, only an elapsed value of zero or less counts as inside.
	 */
	private boolean isUFDentroPrazoCancelamento(DynamicVO cabOrigemVO) {
		boolean dentroPrazo = false;

		BigDecimal prazoRegCancelNota = cabOrigemVO
				.asBigDecimalOrZero("Empresa.EmpresaFinanceiro.PRZREGCANNOTA");
		BigDecimal prazoComTolCancelNota = cabOrigemVO
				.asBigDecimalOrZero("Empresa.EmpresaFinanceiro.PRZTOLCANNOTA");
		BigDecimal qtdHorasPosAprovacao = new BigDecimal(TimeUtils
				.getDifferenceInHour(new Timestamp(System.currentTimeMillis()),
						cabOrigemVO.asTimestamp("DHPROTOC") == null ? cabOrigemVO
								.asTimestamp("DTNEG") : cabOrigemVO
								.asTimestamp("DHPROTOC")));
		Double prazoHorasCancelarNota = prazoRegCancelNota.doubleValue() >= prazoComTolCancelNota
				.doubleValue() ? prazoRegCancelNota.doubleValue()
						: prazoComTolCancelNota.doubleValue();

		if (prazoHorasCancelarNota.doubleValue() >= qtdHorasPosAprovacao
				.doubleValue()) {
			dentroPrazo = true;
		}

		return dentroPrazo;
	}

	/**
	 * A null company means reversal is not allowed.
	 */
	private boolean ufPermiteEstorno(DynamicVO empresaVO) {
		boolean ufPermiteEstorno = false;

		if (empresaVO != null) {
			ufPermiteEstorno = empresaVO
					.asBoolean("Cidade.UnidadeFederativa.ESTORNONFE");
		}

		return ufPermiteEstorno;
	}

	/**
	 * Every header-level discount and surcharge is zeroed so the remittance carries none of the
	 * origin's amounts.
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
	 * True when the sale type has no installments or any installment lacks DTFIX; only then are
	 * due dates shifted.
	 */
	private boolean dtFixIsEmpty(DynamicVO cabVO) throws Exception {
		FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[] { cabVO.asBigDecimal("CODTIPVENDA") });
		finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
		@SuppressWarnings("unchecked")
		Collection<DynamicVO> parcelasPagamentos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		if ((parcelasPagamentos == null) || parcelasPagamentos.isEmpty()) {
			return true;
		}
		Iterator<DynamicVO> iterator = parcelasPagamentos.iterator();
		DynamicVO ppgVO;
		while (iterator.hasNext()) {
			ppgVO = iterator.next();
			if (ppgVO.getProperty("DTFIX") == null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if any installment of the sale type settles on confirmation; no installments gives
	 * false.
	 */
	private boolean baixaNaConfirmacao(DynamicVO cabVO) throws Exception {
		FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[] { cabVO.asBigDecimal("CODTIPVENDA") });
		finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
		@SuppressWarnings("unchecked")
		Collection<DynamicVO> parcelasPagamentos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		if ((parcelasPagamentos == null) || parcelasPagamentos.isEmpty()) {
			return false;
		}
		Iterator<DynamicVO> iterator = parcelasPagamentos.iterator();
		DynamicVO ppgVO;
		while (iterator.hasNext()) {
			ppgVO = iterator.next();
			if ("S".equals(ppgVO.asString("BAIXA"))) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private void incluiFinanceiro(String provisao, DynamicVO cabVO, Collection<? extends Object> financeiros) throws Exception {
		// Nro dias que tem que aumentar o vencimento
		int dias = 0;
		
		// Indica se alguma parcela do tipo de venda não tem data fixa
		// (ou se o tipo de venda não tem parcelas)
		boolean dtFixParcelasVazia = dtFixIsEmpty(cabVO);
		dtFixIsEmpty(cabVO);
		if (dtFixParcelasVazia) {
			dias = ComercialUtils.diffDataBaseVencimento(cabVO, cabOrigemVO);
		}
		
		DynamicVO topOrigemVO = (DynamicVO) cabOrigemVO.asDymamicVO("TipoOperacao");
		// Remessa, serviço e conhecimento: Jamais tem diferença dos vencimentos dos novos
		// títulos para os vencimentos dos títulos antigos
		if ("P-S-U".indexOf(topOrigemVO.asString("TIPFATSERV")) > -1) {
			dias = 0;
		}

		double notaNovaDivAntiga;
		// Ratio of new to original note value, used to scale every copied title. Equal values give
		// exactly 1 so the amounts are not touched by floating division; e.g. new 500 over
		// original 1000 gives 0.5.
		if (cabVO.asDouble("VLRNOTA") == cabOrigemVO.asDouble("VLRNOTA")) {
			notaNovaDivAntiga = 1D;
		} else {
			notaNovaDivAntiga = cabVO.asDouble("VLRNOTA") / cabOrigemVO.asDouble("VLRNOTA");
		}
		BigDecimal total = BigDecimal.ZERO;
		BigDecimal vendor = BigDecimal.ZERO;

		// verifica se a soma dos valores dos financeiros iguais ao da nota
		// original. Se for, podemos corrigir a diferença que surge do
		// arredondamento da parte.
		Iterator<?> ite = financeiros.iterator();
		PersistentLocalEntity finEntity;
		DynamicVO finVO;
		while (ite.hasNext()) {
			finEntity = (PersistentLocalEntity)ite.next();
			finVO = (DynamicVO) finEntity.getValueObject();
			total = total.add(finVO.asBigDecimalOrZero("VLRDESDOB").add(getVlrBaixado(finVO)));
			vendor = vendor.add(finVO.asBigDecimalOrZero("VLRVENDOR"));
		}
		
		// Both sides are rounded to 2 decimals. Only when the original titles (including what was
		// already paid) add up to the original note may the last new title absorb the rounding
		// difference.
		boolean ehFinIgualNota = BigDecimalUtil.getRoundedDouble(total.doubleValue(), 2) == BigDecimalUtil.getRoundedDouble(cabOrigemVO.asDouble("VLRNOTA"), 2);
		boolean ehVendorIgualNota = BigDecimalUtil.getRoundedDouble(vendor.doubleValue(), 2) == BigDecimalUtil.getRoundedDouble(cabOrigemVO.asDouble("VLRVENDOR"), 2);
		// From here on these sums hold the values of the new titles.
		total = BigDecimal.ZERO;
		vendor = BigDecimal.ZERO;

		
		Iterator<?> pesqFin = financeiros.iterator();
		// With no titles, finEntity stays null, no CentralFinanceiro is created and the loop below
		// never runs.
		finEntity = pesqFin.hasNext() ? (PersistentLocalEntity)pesqFin.next() : null;
		finVO = finEntity != null ? (DynamicVO) finEntity.getValueObject() : null;

		// Em remessa, pula os financeiros de origem já baixados
		if ("P".equals(topOrigemVO.asString("TIPFATSERV"))) {
			while ((finVO != null) && (finVO.asTimestamp("DHBAIXA") != null)) {
				finEntity = pesqFin.hasNext() ? (PersistentLocalEntity)pesqFin.next() : null;
				finVO = finEntity != null ? (DynamicVO) finEntity.getValueObject() : null;
			}
		}

		CentralFinanceiro centralFinanceiro = null;
		if (finEntity != null) {
			centralFinanceiro = new CentralFinanceiro();
			centralFinanceiro.inicializaNota(cabVO, null);
		}
		while (finEntity != null) {
			DynamicVO novoFinVO;
			finVO = (DynamicVO) finEntity.getValueObject();
			novoFinVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
			novoFinVO = finVO.buildClone();
			// Clearing the key makes the clone a new record; NUFIN is generated further down.
			novoFinVO.setPrimaryKey(null);
			novoFinVO.clearReferences();
			
			// Read before CODPARC may be replaced by the recipient, so the GNRE check compares
			// against the original partner.
			BigDecimal codParcAnterior = novoFinVO.asBigDecimalOrZero("CODPARC");
			if (cfg.isFaturarDestinatario()) {
				novoFinVO.setProperty("CODPARC", cabVO.asInt("CODPARC"));
			}

			double vlrBaixado = getVlrBaixado(finVO).doubleValue();
			// Already paid amounts count toward the base; e.g. 300 open plus 100 paid at ratio 0.5
			// gives 200.
			novoFinVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded((finVO.asDouble("VLRDESDOB") + vlrBaixado) * notaNovaDivAntiga, 2));
			novoFinVO.setProperty("VLRVENDOR", BigDecimalUtil.getRounded(finVO.asDouble("VLRVENDOR") * notaNovaDivAntiga, 2));
			// Remessa, serviço and conhecimento undo the ratio and keep only the open part: 200 /
			// 0.5 - 100 gives 300. Because the scaled value was rounded first, the result is
			// rounded again.
			if ("P-S-U".indexOf(topOrigemVO.asString("TIPFATSERV")) > -1) {
				double vlrDesdob = novoFinVO.asBigDecimalOrZero("VLRDESDOB").doubleValue();
				if (vlrBaixado > 0) {
					vlrDesdob /= notaNovaDivAntiga;
					vlrDesdob -= vlrBaixado;
				}
				// Redondar o valor da parcela 
				vlrDesdob = BigDecimalUtil.getRoundedDouble(vlrDesdob, 2);
				novoFinVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrDesdob));
			}

			total = total.add(novoFinVO.asBigDecimalOrZero("VLRDESDOB"));
			vendor = vendor.add(novoFinVO.asBigDecimalOrZero("VLRVENDOR"));

			novoFinVO.setProperty("NUMNOTA", BigDecimal.ZERO);
			novoFinVO.setProperty("DTNEG", cabVO.asTimestamp("DTNEG"));
			novoFinVO.setProperty("DTENTSAI", cabVO.asTimestamp("DTENTSAI"));
			novoFinVO.setProperty("SERIENOTA", cabVO.asString("SERIENOTA"));

			// Fills DTVENCINIC from DTVENC on the source title so the shift and the copy below
			// always have a start date.
			if (finVO.getProperty("DTVENC") != null) {
				if (finVO.asTimestamp("DTVENCINIC") == null) {
					finVO.setProperty("DTVENCINIC", finVO.asTimestamp("DTVENC"));
				}
				// Desloca os vencimentos, exceto em venda à vista com baixa na confirmação
				// (a menos que o parâmetro mande manter a regra também para títulos à vista)
				if (dtFixParcelasVazia
						&& (MGECoreParameter.getParameterAsBoolean("com.manter.util.data.vencimento.titulo.avista")
						|| !ComercialUtils.isVendaAvista(cabVO) || !baixaNaConfirmacao(cabVO))) {
					Calendar cal = new GregorianCalendar();
					cal.setTimeInMillis(finVO.asTimestamp("DTVENCINIC").getTime());
					//Aumenta as datas com base na data de movimentação
					cal.add(Calendar.DATE, dias);
					Timestamp dtVencInic = new Timestamp(TimeUtils.clearTime(cal.getTimeInMillis()));
					dtVencInic = FeriadoUtil.vencimentoParaSegunda(dtVencInic, (BigDecimal) finVO.asBigDecimal("CODPARC"), false);
					cal.setTimeInMillis(finVO.asTimestamp("DTVENC").getTime());
					cal.add(Calendar.DATE, dias);
					Timestamp dtVenc = new Timestamp(TimeUtils.clearTime(cal.getTimeInMillis()));
					//Ajustar o vencimento para segunda-feira, se necessário
					dtVenc = FeriadoUtil.vencimentoParaSegunda(dtVenc, (BigDecimal) finVO.asBigDecimal("CODPARC"), false);
					novoFinVO.setProperty("DTVENCINIC", dtVencInic);
					novoFinVO.setProperty("DTVENC", dtVenc);
				} else {
					// Mantém os vencimentos do título original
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
			// Every new title gets the same fixed DHTIPOPERBAIXA with cleared time, paired with
			// CODTIPOPERBAIXA zero.
			Calendar cal = new GregorianCalendar();
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.MONTH, 0);
			cal.set(Calendar.YEAR, 1998);
			novoFinVO.setProperty("DHTIPOPERBAIXA", new Timestamp(TimeUtils.clearTime(cal.getTimeInMillis())));
			novoFinVO.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			novoFinVO.setProperty("NUBCO", null);
			novoFinVO.setProperty("NURENEG", null);
			novoFinVO.setProperty("NUDEV", null);
			novoFinVO.setProperty("NOSSONUM", null);
			FinanceiroKeyGen finKeyGen = new FinanceiroKeyGen();
			// The key generator receives this wrapper in its event, so the session is opened
			// first.
			jdbcWrapper.openSession();
			BigDecimal nuFin = (BigDecimal) finKeyGen.generateKey(new KeyGenerateEvent(dwfEntityFacade.getDAOInstance("Financeiro"), jdbcWrapper, null));
			novoFinVO.setProperty("NUFIN", nuFin);
			novoFinVO.setProperty("PROVISAO", provisao);

// Se a nota não está liberada e o título não é provisão ...
			if (!"L".equals(cabVO.asString("STATUSNOTA")) && ("N".equals(novoFinVO.asString("PROVISAO")))) {
				novoFinVO.setProperty("RECDESP", BigDecimal.ZERO);
			} else {
				int tipTitGNREST = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st")).intValue();

				DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] { cabVO.asBigDecimal("CODEMP") });

				// A zero parameter turns off GNRE handling.
				boolean ehCodTipTitGNRE = (tipTitGNREST != 0) && (novoFinVO.asInt("CODTIPTIT") == tipTitGNREST);
				boolean ehNotaGnre = topFaturaVO.asBoolean("GERAGNRE") && empVO.asBoolean("GERAGNRE")
						&& ((cabVO.asDouble("VLRSUBST") != 0) || (cabVO.asDouble("VLRSTEXTRANOTATOT") != 0));
				boolean ehParceiroGnre = (BigDecimalUtil.getValueOrZero(ComercialUtils.getParceiroGNRE(cabVO)).intValue() == codParcAnterior.intValue()) && (codParcAnterior.intValue() != 0);
				// All three conditions must hold; otherwise RECDESP follows ATUALFIN of the
				// invoicing operation type.
				if (ehCodTipTitGNRE && ehNotaGnre && ehParceiroGnre) {
					// O parceiro para os titulos de tipo de titulo GNRE
					// devem ser iguais aos da nota original, diferente dos demais que podem ser alterados
					// de acordo com a regra do uniao nota.
					finVO.setProperty("CODPARC", codParcAnterior);
					finVO.setProperty("RECDESP", BigDecimal.valueOf(-1));
					finVO.setProperty("CODTIPTIT", BigDecimal.valueOf(tipTitGNREST));
					finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
				} else {
					novoFinVO.setProperty("RECDESP", (BigDecimal) topFaturaVO.asBigDecimal("ATUALFIN"));
				}
			}
			if ("D".equals(cabVO.asString("TIPMOV")) && (paramNatDevolucao != 0)) {
				novoFinVO.setProperty("CODNAT", new BigDecimal(paramNatDevolucao));
			}
			novoFinVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			novoFinVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
			novoFinVO.setProperty("NUMCONTRATO", finVO.asBigDecimal("NUMCONTRATO"));
			novoFinVO.setProperty("ORDEMCARGA", finVO.asBigDecimal("ORDEMCARGA"));
			if ("D".equals(cabVO.asString("TIPMOV"))) {
				novoFinVO.setProperty("TIPMARCCHEQ", "I");
			}
			// Advancing before the adjustment lets a null finVO mark the current title as the last
			// one.
			finEntity = pesqFin.hasNext() ? (PersistentLocalEntity)pesqFin.next() : null;
			finVO = finEntity != null ? (DynamicVO) finEntity.getValueObject() : null;

			// Ajusta diferenca de arredondamento aplicado se for o último
			// financeiro sobre a soma da parte, caso ele exista
			if ((finVO == null)) {
				if (ehFinIgualNota && (total.doubleValue() != cabVO.asDouble("VLRNOTA"))) {
					novoFinVO.setProperty("VLRDESDOB", novoFinVO.asBigDecimalOrZero("VLRDESDOB").add(cabVO.asBigDecimalOrZero("VLRNOTA")).subtract(total));
				}
				if (ehVendorIgualNota && (vendor.doubleValue() != cabVO.asDouble("VLRVENDOR"))) {
					novoFinVO.setProperty("VLRVENDOR", novoFinVO.asBigDecimalOrZero("VLRVENDOR").add(cabVO.asBigDecimalOrZero("VLRVENDOR")).subtract(vendor));
				}
			}

			// The currency value is copied only when the note carries a positive one.
			if (cabVO.asBigDecimalOrZero("VLRMOEDA").floatValue() > 0) {
				novoFinVO.setProperty("VLRMOEDA", cabVO.asBigDecimal("VLRMOEDA"));
			}

			// Fees and taxes are set on the VO before it is written, so they are saved with it.
			centralFinanceiro.calcularTaxaBoleta(novoFinVO, topFaturaVO.asInt("ATUALFIN"));
			centralFinanceiro.gerarImpostosNoFinanceiro(novoFinVO);
			
			// NUFIN was just generated, so the lookup normally fails and the title is created. If
			// a record with that key exists, it is overwritten.
			try {
				PersistentLocalEntity novoFinEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { novoFinVO.asBigDecimal("NUFIN") });
				novoFinEntity.setValueObject((EntityVO) novoFinVO);
			} catch (FinderException e) {
				dwfEntityFacade.createEntity("Financeiro", (EntityVO) novoFinVO);
			}

			// gerou um só
			if ("P".equals(topOrigemVO.asString("TIPFATSERV"))) {
				break;
			}
		}
		
		// Accounts are changed only if at least one of the two is configured as nonzero.
		if(BigDecimalUtil.getValueOrZero(cfg.getConta1()).doubleValue() != 0 || BigDecimalUtil.getValueOrZero(cfg.getConta2()).doubleValue() != 0) {
			this.alterarContas(cabVO.asBigDecimal("NUNOTA"));
		}
	}

	/**
	 * Provisional financial batching is switched on for the item inclusion and always processed,
	 * even if the inclusion throws.
	 */
	private void incluiItens(DynamicVO cabVO, ResultSet queSomaIte, NativeSql queSomaIteGrupo, int totalServicosNota,
			int totalItensNota, Collection<BigDecimal> notasSelecao) throws Exception {
		try {
			ComercialUtils.ligaProvisaoFinBatch(jdbcWrapper);
			doIncluirItens(cabVO, queSomaIte, queSomaIteGrupo, totalServicosNota, totalItensNota, notasSelecao);
		} finally {
			ComercialUtils.processaProvisaoFinBatch(jdbcWrapper);
		}
	}

	/**
	 * Builds the invoice items from the source rows, one row or a group of rows per item, and
	 * stores them. It then adds kit links, volume, M3 and weight, and applies the note-level
	 * discount to the accumulated totals.
	 */
	private void doIncluirItens(DynamicVO cabVO, ResultSet queSomaIte, NativeSql queSomaIteGrupo, int totalServicosNota, int totalItensNota, Collection<BigDecimal> notasSelecao) throws Exception, SQLException, PersistenceException {
		final String tipMov = cabOrigemVO.asString("TIPMOV");
		DynamicVO topOrigemVO = cabOrigemVO.asDymamicVO("TipoOperacao");
		DynamicVO itemVO;
		DynamicVO prodVO;
		DynamicVO ipiVO;
		boolean ehTransfICMS = paramTopTransfICMS == cabVO.asInt("CODTIPOPER");
		recalculaFin = false;
		servicosContagem = new HashSet<>();
		produtosContagem = new HashSet<>();
		double total = 0;
		double baseICMS = 0;
		double vlrICMS = 0;
		int antNuNota = 0;
		int antSequencia = 0;
		BigDecimal qtdOri = BigDecimal.ZERO;
		BigDecimal qtdEnt = BigDecimal.ZERO;
		double transfICMS = 0;
		double totTransfICMS = 0;
		String campoQtd = "QTDNEG";
		BigDecimal nuTab = null;
		String nomeContagem = null;
		String keySequenciaFaturada;
		boolean refazerDesconto = false;
		boolean hasControle;
		BigDecimal reducaoDevidoIpiStEmbutido = BigDecimal.ZERO;

		seq = BigDecimal.ZERO;
		totalDescIndenizacao = 0;
		// Per-order mode applies unless transshipping, or always-grouping outside remessa, is in
		// effect; a fiscal coupon always uses it. Invoicing to the recipient forces it on.
		// Otherwise an existing flag is kept, or for TIPMOV C it follows !paramAgruparFatCompra,
		// else paramAceitaProdRepetido.
		if (!((cfg.isFaturarTransbordo()) || ((paramAgruparSempre) && !(cfg.isFaturamentoRemessa()))) || ehCupomFiscal(cabVO)) {
			if (cfg.isFaturarDestinatario()) {
				cfg.setUmaNotaPorPedido(true);
			} else {
				cfg.setUmaNotaPorPedido(cfg.isUmaNotaPorPedido() || ("C".equals(cabVO.asString("TIPMOV")) ? !paramAgruparFatCompra : paramAceitaProdRepetido));
			}
		} else {
			// This property is set before the flag is cleared, because it reads the per-order flag
			// as it was before.
			JapeSession.putProperty("forcar.copia.de.liberacoes.de.limite.tgfcab", paramAgruparSempre && cfg.isUmaNotaPorPedido());
			cfg.setUmaNotaPorPedido(false);
		}
		ResultSet queSomaIteGrupoRset = null;
		boolean isQueSomaIteGrupoAtiva = false;
		boolean queSomaIteEOF = false;
		ResultSetDecorator decorator = new ResultSetDecorator(queSomaIte);
		boolean isExplodindoLote = false;
		
		try {
			// Origin TOPs that reserve stock, with invoicing from stock and no stock-minus-reserve
			// rule, validate against physical stock only. A transfer in company 1 does too. The
			// finally block resets both settings even on failure.
			if (("R".equals(topOrigemVO.asString("ATUALEST")) && (!(paramEstoqueMenosReserva)) && (cfg.isFaturaEmEstoque()))) {
				JapeSession.getCurrentSession().addTxProperty("SOESTOQUE", "S");
				ComercialUtils.setTipoValidacaoEstoque(BigDecimal.ZERO, BigDecimal.ONE);
			} else if (("T".equals(cabVO.asString("TIPMOV")) && cabVO.asInt("CODEMP") == 1)) {
				JapeSession.getCurrentSession().addTxProperty("SOESTOQUE", "S");
				ComercialUtils.setTipoValidacaoEstoque(BigDecimal.ZERO, BigDecimal.ONE);
			} else {
				// Reserving origin plus invoicing from stock plus FATEST-RESERV is rejected as a
				// combination.
				if (("R".equals(topOrigemVO.asString("ATUALEST")) && (paramEstoqueMenosReserva) && (cfg.isFaturaEmEstoque()))) {
					throw new Exception("Quando faturando pelo estoque não é permitido a TOP de origem reservar e o parâmetro FATEST-RESERV estar ligado.");
				}

				ComercialUtils.setTipoValidacaoEstoque(BigDecimal.ZERO, BigDecimal.ZERO);
				
			}
			// The decorator is advanced only inside the loop body: on a podeIncluir rejection, on
			// zero quantity, or inside the merge loop. A pass that does not advance (avanca false)
			// repeats the current row.
			while (!queSomaIteEOF) {
				Pair<Boolean, String> podeIncluir = podeIncluir(decorator, totalServicosNota, totalItensNota);
				nomeContagem = podeIncluir.getSecond();
				if (!podeIncluir.getFirst()) {				
					queSomaIteEOF = !decorator.next();
					continue;
				}
				itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
				inicializaItemNota(decorator, itemVO, cabVO);
				keySequenciaFaturada = getKeySequenciaFaturada(decorator);
				// The pending quantity of an origin sequence is recorded only the first time its
				// key is seen. Example: QTDNEG 10, QTDENTREGUE 3 and QTDCONFERIDA 2 give 5. Later
				// passes only add to the invoiced quantity (see 577).
				if (!resumoOrigemRemessa.containsKey(keySequenciaFaturada)) {
					ResumoItemFaturado resumoItem = new ResumoItemFaturado();
					resumoItem.qtdNotaOrigem = decorator.getBigDecimal("QTDNEG").subtract(decorator.getBigDecimal("QTDENTREGUE"), mathCtx).subtract(decorator.getBigDecimal("QTDCONFERIDA"),mathCtx);
					resumoOrigemRemessa.put(keySequenciaFaturada, resumoItem);
				}
				prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemVO.getProperty("CODPROD") });

				if ("A".equals(topFaturaVO.asString("CALCICMS")) || "G".equals(topFaturaVO.asString("CALCICMS"))) {
					zerarIPI(itemVO);
					zeraICMS(itemVO);
				}

				BigDecimal qtdNeg = BigDecimal.ZERO;
				
				boolean temQTDTGFCOI = false; 
				boolean temQTDSEPWMS = false; 
				boolean temQTDESTCONF = false;
				boolean calculouDescontoST = false;
				
				// Optional columns are detected by probing. A SQLException from findColumn just
				// means the column is absent from this query.
				try {
					decorator.findColumn("QTDTGFCOI");
					temQTDTGFCOI = true;
				} catch (SQLException e) {

				}	
				
				try {
					decorator.findColumn("QTDSEPWMS");
					temQTDSEPWMS = true;
				} catch (SQLException e2) { 
					
				}
				
				try {
					decorator.findColumn("QTDESTCONF");
					temQTDESTCONF = true;
				} catch (SQLException e2) { 
					
				}
				
				boolean desembutirIpi = !topOrigemVO.asString("IPIEMBUT").equals(topFaturaVO.asString("IPIEMBUT")) && ImpostosHelpper.temIpiEmbutido(topFaturaVO, cabVO, prodVO);
				
				if (cfg.isUmaNotaPorPedido()) {
					if (cfg.getItensQtdFaturar() != null) {
						// itensQtdFaturar maps NUNOTA to a map of SEQUENCIA to quantity. Every
						// source row's NUNOTA must be present, or the chained get fails.
						qtdNeg = ((Map<BigDecimal, BigDecimal>) cfg.getItensQtdFaturar().get(decorator.getBigDecimal("NUNOTA"))).get(decorator.getBigDecimal("SEQUENCIA"));
					} else {
						qtdNeg = BigDecimalUtil.getValueOrZero(decorator.getBigDecimal(campoQtd));
					}
					// qtdOri is taken only when a new NUNOTA/SEQUENCIA starts. Repeated passes
					// over the same row keep the first value, so proporcional later scales against
					// the original quantity.
					if ((decorator.getInt("NUNOTA") != antNuNota) || (decorator.getInt("SEQUENCIA") != antSequencia)) {
						if (cfg.getItensQtdFaturar() != null) {
							qtdOri = BigDecimalUtil.getValueOrZero(decorator.getBigDecimal(campoQtd));
						} else {
							qtdOri = qtdNeg;
						}
					}
					antNuNota = decorator.getInt("NUNOTA");
					antSequencia = decorator.getInt("SEQUENCIA");
					
					// When any of QTDTGFCOI, QTDSEPWMS or QTDESTCONF is in the query, that column
					// gives the quantity to invoice directly. Nothing already delivered is
					// subtracted.
					if (temQTDTGFCOI) {
						qtdEnt = BigDecimal.ZERO;
					} else if (temQTDSEPWMS) {
						qtdEnt = BigDecimal.ZERO;						
					} else if (temQTDESTCONF) {
						qtdEnt = BigDecimal.ZERO;					
					} else {
						qtdEnt = BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDENTREGUE")).add(decorator.getBigDecimal("QTDCONFERIDA"));
					}

					// With a remessa partner and cost mode "Q", ST, IPI, discount and repred are
					// folded into VLRTOT and scaled by INDITENS. All tax and discount fields are
					// then zeroed so nothing is counted twice. Example: 100 + 10 + 5 - 2 - 0 =
					// 113, times INDITENS 1. If VGFCAB has no row, INDITENS stays 0 and VLRTOT
					// becomes 0.
					if (cfg.getCodParcRemessa() != null && ("Q".equals(topFaturaVO.asString("USARPRECOCUSTO")))) {
						
						NativeSql sqlCab = new NativeSql(jdbcWrapper);
						sqlCab.appendSql(" SELECT ");
						sqlCab.appendSql(" INDITENS ");
						sqlCab.appendSql(" FROM VGFCAB ");
						sqlCab.appendSql(" WHERE NUNOTA = :NUNOTA ");
						sqlCab.setNamedParameter("NUNOTA", decorator.getBigDecimal("NUNOTA"));
						ResultSet rs = sqlCab.executeQuery();
						double indItens = 0;
						if (rs.next()) {
							indItens = rs.getDouble("INDITENS");
						}
						JdbcUtils.closeResultSet(rs);
						if ((decorator.getDouble("VLRSUBST") != 0) || (decorator.getDouble("VLRIPI") != 0) || itemVO.asDouble("VLRDESC") != 0 || (decorator.getDouble("VLRREPRED") != 0) || (indItens != 1)) {
							itemVO.setProperty("VLRTOT", BigDecimalUtil.getRounded((itemVO.asDouble("VLRTOT") + decorator.getDouble("VLRSUBST") + decorator.getDouble("VLRIPI") - itemVO.asDouble("VLRDESC") - decorator.getDouble("VLRREPRED")) * indItens, 2));
							// VLRUNIT is recomputed to 4 decimals only when it no longer matches
							// the total. A zero quantity is skipped to avoid dividing by zero.
							if ((qtdNeg.doubleValue() != 0.0D) && (itemVO.asDouble("VLRTOT") != (itemVO.asDouble("VLRUNIT") * qtdNeg.doubleValue()))) {
								itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asDouble("VLRTOT") / qtdNeg.doubleValue(), 4));
							}
						}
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
						if (("O".equals(topFaturaVO.asString("USARPRECOCUSTO"))) && (!(topFaturaVO.asString("USARPRECOCUSTO").equals(topOrigemVO.asString("USARPRECOCUSTO"))))) {
							throw new Exception("Ainda não há suporte no MeldariaW para buscar preço médio da top de origem.");
						} else if (paramSTEmbut && !ComercialUtils.ehCompra(cabVO.asString("TIPMOV")) && decorator.getDouble("VLRSUBST") != 0 && qtdNeg.doubleValue() != 0) {
							itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded((decorator.getDouble("VLRTOT") + decorator.getDouble("VLRSUBST")) / qtdNeg.doubleValue(), getDecVlrUnit(itemVO, prodVO)));
						} else if (ComercialUtils.ehVenda(cabVO.asString("TIPMOV")) && cabVO.asDymamicVO("Parceiro").asBoolean("RETSTVENDA") && !topOrigemVO.asBoolean("TEMICMS") && ImpostosHelpper.temICMS(cabVO, itemVO.asBigDecimalOrZero("CODPROD"))) {
							ImpostosHelpper impostosHelpper = new ImpostosHelpper();
							impostosHelpper.setAtualizaImpostos(false);
							impostosHelpper.setCalcularTudo(false);
							BigDecimal vlrTotAnterior = itemVO.asBigDecimalOrZero("VLRTOT");
							final ImpostosHelpper.ValoresSt valoresSt = impostosHelpper.calculaDescontoSTEmbutido((ItemNotaVO) itemVO.buildClone().wrapInterface(ItemNotaVO.class), desembutirIpi);
							if (valoresSt != null) {
								itemVO.setProperty("VLRUNIT", valoresSt.vlrUnitCalc);
								itemVO.setProperty("VLRTOT", valoresSt.vlrTot);
								itemVO.setProperty("VLRDESC", valoresSt.vlrDesc);
								reducaoDevidoIpiStEmbutido = reducaoDevidoIpiStEmbutido.add(vlrTotAnterior.subtract(valoresSt.vlrTot));
							}
						} else if (desembutirIpi) {
							ipiVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("AliquotaIPI", new Object[] { prodVO.getProperty("CODIPI") });
							// Removes embedded IPI from the unit price. Example: 110 with
							// PERCENTUAL 10 gives 110 / 1.1 = 100. VLRTOT is then rebuilt from the
							// new unit price.
							itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asDouble("VLRUNIT") / (1 + (ipiVO.asDouble("PERCENTUAL") / 100)), getDecVlrUnit(itemVO, prodVO)));
							itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, qtdNeg, itemVO.asBigDecimalOrZero("VLRUNIT")));
						} else if (ehCupomFiscal(cabVO)) {
							itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, qtdNeg, itemVO.asBigDecimalOrZero("VLRUNIT")));
						} else {
							// VLRTOT is kept at 2 decimals, and VLRUNIT is derived from it when
							// they disagree. Example: total 10.00 for quantity 3 with unit 3.33
							// gives 9.99, so the unit becomes 10 / 3 at the product's decimals.
							itemVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(decorator.getBigDecimal("VLRTOT"), 2));
							// Corrigir dízimas no valor unitário
							if (BigDecimalUtil.getValueOrZero(qtdNeg).doubleValue() != 0) {
								if (BigDecimalUtil.getRoundedDouble(itemVO.asDouble("VLRTOT"), 2) != BigDecimalUtil.getRoundedDouble(itemVO.asDouble("VLRUNIT") * BigDecimalUtil.getValueOrZero(qtdNeg).doubleValue(), 2)) {
									itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asDouble("VLRTOT") / BigDecimalUtil.getValueOrZero(qtdNeg).doubleValue(), getDecVlrUnit(itemVO, prodVO)));
								}
							}
						}
					}

					// An explicit quantity to invoice overrides the prices computed above. The
					// unit price comes from the source row and the total is unit times quantity.
					if (cfg.getItensQtdFaturar() != null) {
						itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(decorator.getDouble("VLRUNIT"), getDecVlrUnit(itemVO, prodVO)));
						itemVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(itemVO.asDouble("VLRUNIT") * qtdNeg.doubleValue(), 2));
					}
				} else {
					// For TIPMOV 1 without the annual break, the group result set from the
					// previous query stays open and is just advanced to its next row instead of
					// being queried again.
					if (!paramQuebraTecAnual && "1".equals(tipMov) && isQueSomaIteGrupoAtiva) {
						isQueSomaIteGrupoAtiva = queSomaIteGrupoRset.next();
					} else {
						queSomaIteGrupo.setNamedParameter("CODPROD", decorator.getBigDecimal("CODPROD"));
						if (!cfg.isFaturarTransbordo()) {
							queSomaIteGrupo.setNamedParameter("CODLOCAL", itemVO.asBigDecimal("CODLOCALORIG"));
							// A blank CONTROLE is bound as a single space, the same form
							// trimControleEstoque yields for no control (compare 469).
							if (StringUtils.getEmptyAsNull(itemVO.asString("CONTROLE")) == null) {
								queSomaIteGrupo.setNamedParameter("CONTROLE", " ");
							} else {
								queSomaIteGrupo.setNamedParameter("CONTROLE", itemVO.asString("CONTROLE"));
							}
						}
						if (("1-2".indexOf(cfg.getTipMov()) > -1)) {
							if (paramQuebraTecAnual) {
								queSomaIteGrupo.setNamedParameter("VLRUNIT", itemVO.asBigDecimal("VLRUNIT"));
								queSomaIteGrupo.setNamedParameter("CONTROLE", itemVO.asBigDecimal("CONTROLE"));
							} else if (("2".equals(cfg.getTipMov()))) {
								queSomaIteGrupo.setNamedParameter("VLRUNIT", itemVO.asBigDecimal("VLRUNIT"));
							}
						}
						// PRODUTO_PAI and USOPROD are bound only when both columns exist. If the
						// first probe fails, neither is bound.
						try {
							decorator.findColumn("PRODUTO_PAI");
							decorator.findColumn("USOPROD");
							queSomaIteGrupo.setNamedParameter("PRODUTO_PAI", decorator.getString("PRODUTO_PAI"));
							queSomaIteGrupo.setNamedParameter("USOPROD", decorator.getString("USOPROD"));
						} catch (SQLException e) {
						}
						queSomaIteGrupoRset = queSomaIteGrupo.executeQuery();
						// Counts the deposit rows of the group and aborts above 8. The query is
						// run again because the counting loop consumed the result set.
						if (("1-2".indexOf(cfg.getTipMov()) > -1)) {
							// No máximo 8 linhas de depósito podem ser agrupadas
							int itensArmazem = 0;
							while (queSomaIteGrupoRset.next()) {
								if (++itensArmazem > 8) {
									throw new Exception("Limite de itens ( 8 ) atingido. Escolha um número menor de notas de depósito.");
								}
							}
							queSomaIteGrupoRset = queSomaIteGrupo.executeQuery();
						}
						isQueSomaIteGrupoAtiva = queSomaIteGrupoRset.next();
					}
					if (!cfg.isFaturarTransbordo() && queSomaIteGrupoRset.getInt("CODVOL") > 1) {
						throw new Exception("Não podemos agrupar produtos com unidades diferentes.");
					}
					if (cfg.getItensQtdFaturar() != null) {
						qtdNeg = ((Map<BigDecimal, BigDecimal>) cfg.getItensQtdFaturar().get(decorator.getBigDecimal("NUNOTA"))).get(decorator.getBigDecimal("SEQUENCIA"));
					} else if (temQTDSEPWMS && isQueSomaIteGrupoAtiva) {
						// A mismatch between the pending and the separated quantity only adds a
						// message. The grouped QTDNEG is still used.
						BigDecimal qtdeFaturar = BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDNEG")).subtract(BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDENTREGUE")).add(BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDCONFERIDA"))));
						if (qtdeFaturar.doubleValue() != queSomaIteGrupoRset.getDouble("QTDSEPWMS")) {
							String msg = new StringBuilder("Erro no processo de faturamento com WMS. Produto: ").append(itemVO.asBigDecimal("CODPROD")).append(" Qtde pendente de faturamento: ").append(qtdeFaturar).append(" Qtde separada no WMS: ").append(queSomaIteGrupoRset.getDouble("QTDSEPWMS")).append(". Faturamento ajustado para qtde separada no WMS.").toString();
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
						// Makes QTDNEG - qtdEnt equal the separated quantity. Example: QTDNEG 10
						// and QTDSEPWMS 7 give qtdEnt 3, so 7 is invoiced.
						qtdEnt = isQueSomaIteGrupoAtiva ? BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDNEG")).subtract(BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDSEPWMS"))) : BigDecimal.ZERO;	
					} else if (temQTDESTCONF) {
						qtdEnt = isQueSomaIteGrupoAtiva ? BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDNEG")).subtract(BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDESTCONF"))) : BigDecimal.ZERO;			
					} else {
						qtdEnt = isQueSomaIteGrupoAtiva ? BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDENTREGUE")).add(BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDCONFERIDA"))) : BigDecimal.ZERO;
					}

					if (isQueSomaIteGrupoAtiva && paramSTEmbut && !ComercialUtils.ehCompra(cabVO.asString("TIPMOV")) && queSomaIteGrupoRset.getDouble("VLRSUBST") != 0 && qtdNeg.doubleValue() != 0) {
						itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded((queSomaIteGrupoRset.getDouble("VLRTOT") + queSomaIteGrupoRset.getDouble("VLRSUBST")) / qtdNeg.doubleValue(), getDecVlrUnit(itemVO, prodVO)));
					} else if (ComercialUtils.ehVenda(cabVO.asString("TIPMOV")) && cabVO.asDymamicVO("Parceiro").asBoolean("RETSTVENDA") && !topOrigemVO.asBoolean("TEMICMS") && ImpostosHelpper.temICMS(cabVO, itemVO.asBigDecimalOrZero("CODPROD"))) {
						ImpostosHelpper impostosHelpper = new ImpostosHelpper();
						impostosHelpper.setAtualizaImpostos(false);
						impostosHelpper.setCalcularTudo(false);
						final ImpostosHelpper.ValoresSt valoresSt = impostosHelpper.calculaDescontoSTEmbutido((ItemNotaVO) itemVO.buildClone().wrapInterface(ItemNotaVO.class), desembutirIpi);
						if (valoresSt != null) {
							itemVO.setProperty("VLRUNIT", valoresSt.vlrUnitCalc);
							itemVO.setProperty("VLRTOT", valoresSt.vlrTot);
							itemVO.setProperty("VLRDESC", valoresSt.vlrDesc);
							calculouDescontoST = true;
						}
					} else if (desembutirIpi) {
						try {
							ipiVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("AliquotaIPI", new Object[] { prodVO.getProperty("CODIPI") });
							double vlrUnitSomaIte = (isQueSomaIteGrupoAtiva ? queSomaIteGrupoRset.getDouble("VLRUNIT") : 0D);
							itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrUnitSomaIte / (1 + (ipiVO.asDouble("PERCENTUAL") / 100)), getDecVlrUnit(itemVO, prodVO)));
						} catch (FinderException e) {
						}
						itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, qtdNeg, itemVO.asBigDecimalOrZero("VLRUNIT")));
					} else {
						// The total comes from the group rounded to 2 decimals, and the unit price
						// is derived when unit times quantity disagrees. Unless
						// paramVlrTotalEhPrioridade is set, the total is then rebuilt from that
						// unit price and may move by cents.
						BigDecimal vlrTotal = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("VLRTOT")), 2);
						BigDecimal vlrUnitario = itemVO.asBigDecimalOrZero("VLRUNIT");
						if (qtdNeg.doubleValue() != 0.0D) {
							if (vlrTotal.compareTo(BigDecimalUtil.getRounded(vlrUnitario.multiply(qtdNeg, mathCtx), 2)) != 0) {
								vlrUnitario = BigDecimalUtil.getRounded(vlrTotal.divide(qtdNeg, mathCtx), getDecVlrUnit(itemVO, prodVO));
							}
						}
						if (!paramVlrTotalEhPrioridade) {
							vlrTotal = getVlrTotal(cabVO, qtdNeg, vlrUnitario);
						}
						itemVO.setProperty("VLRUNIT", vlrUnitario);
						itemVO.setProperty("VLRTOT", vlrTotal);
					}
					
					// The tax and discount totals of the group are copied field by field. This is
					// skipped when the ST discount was just computed, so its VLRDESC is not
					// overwritten.
					if (!calculouDescontoST) {
						for (int i = 0; i < CAMPOS_TOTAL_ITEM.length; i++) {
							itemVO.setProperty(CAMPOS_TOTAL_ITEM[i], (isQueSomaIteGrupoAtiva ? BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal(CAMPOS_TOTAL_ITEM[i])) : BigDecimal.ZERO));
						}
					}
				}
				
				// The final QTDNEG for per-order WMS: Notex notes take the pending quantity.
				// Otherwise the separated quantity is used when the product, and its location if
				// locations are in use, uses WMS and something was separated.
				if (temQTDSEPWMS && cfg.isUmaNotaPorPedido()) {
					BigDecimal qtdeFaturar = BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDNEG")).subtract(BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDENTREGUE")).add(BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDCONFERIDA"))));
					//Validação das notas para não obter a qtd fisc do WMS
					if (NotexUtils.temNotex(cabVO)) {
						itemVO.setProperty("QTDNEG", qtdeFaturar);
					}else {
						boolean validarQtdWMS = prodVO.asBoolean("UTILIZAWMS");
						if (paramUtilizaLocal && (itemVO.asInt("CODLOCALORIG") > 0) && validarQtdWMS) {
							DynamicVO localVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("LocalFinanceiro", itemVO.asBigDecimal("CODLOCALORIG"));
							validarQtdWMS = localVO.asBoolean("UTILIZAWMS");
						}
						BigDecimal qtdSepWMS = BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDSEPWMS"));
						if (validarQtdWMS && qtdSepWMS.doubleValue() > 0) {
							if (qtdeFaturar.doubleValue() != decorator.getDouble("QTDSEPWMS")) {
								String msg = new StringBuilder("Erro no processo de faturamento com WMS. Produto: ").append(decorator.getLong("CODPROD")).append(" Qtde pendente de faturamento: ").append(qtdeFaturar).append(" Qtde separada no WMS: ").append(decorator.getDouble("QTDSEPWMS")).append(". Faturamento ajustado para qtde separada no WMS.").toString();
								mensagens.add(msg);
							}
							itemVO.setProperty("QTDNEG", qtdSepWMS);
						}else {
							itemVO.setProperty("QTDNEG", qtdeFaturar);
						}
					}	
				} else if (temQTDESTCONF && cfg.isUmaNotaPorPedido()) {
					BigDecimal qtdEstConf = BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDESTCONF"));
					// A zero QTDESTCONF leaves the quantity set earlier unchanged.
					if(qtdEstConf.compareTo(BigDecimal.ZERO) != 0) {
							itemVO.setProperty("QTDNEG", qtdEstConf);
					}
				}else if (temQTDTGFCOI) {
					itemVO.setProperty("QTDNEG", BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDTGFCOI")));
				} else if (cfg.getItensQtdFaturar() != null) {
					itemVO.setProperty("QTDNEG", qtdNeg);
				} else {
					// During lot explosion qtdNeg already holds the remainder for the row, so
					// qtdEnt is not subtracted a second time.
					itemVO.setProperty("QTDNEG", isExplodindoLote ? qtdNeg : qtdNeg.subtract(qtdEnt));
				}
				// Reset right after use, so the flag only affects the single repeat pass over the
				// same row.
				isExplodindoLote = false;
				// Price recalculation is skipped for transshipping, for the two gift TOPs with
				// ATUALPRECOFAT, and for cost-price handling. Those cases take an intercompany,
				// table or cost price instead.
				if (!cfg.isFaturarTransbordo() && !(((topFaturaVO.asInt("CODTIPOPER") == paramTopBrinde) && ("S".equals(topFaturaVO.asString("ATUALPRECOFAT"))))) && !(((topFaturaVO.asInt("CODTIPOPER") == paramTopBrindeNF) && ("S".equals(topFaturaVO.asString("ATUALPRECOFAT"))))) && (!tratarPrecoCusto(topOrigemVO))) {
					// Recalculates when the validity parameter is off, when the origin has no
					// DTVAL, or when DTVAL is before the new DTNEG.
					if (("S".equals(topFaturaVO.asString("ATUALPRECOFAT"))) && ((!(paramDtValRecalcPreco)) || (cabOrigemVO.getProperty("DTVAL") == null) || (cabOrigemVO.asTimestamp("DTVAL").getTime() < cabVO.asTimestamp("DTNEG").getTime()))) {
						refazerDesconto = recalcularPreco(cabVO, itemVO, cabOrigemVO, topFaturaVO);
					} else if (("D".equals(topOrigemVO.asString("USARPRECOCUSTO"))) && ("P".equals(topFaturaVO.asString("USARPRECOCUSTO")))) {
						refazerDesconto = recalcularPreco(cabVO, itemVO, cabOrigemVO, topFaturaVO);
					}
				} else {
					BigDecimal antVlrUnit = itemVO.asBigDecimalOrZero("VLRUNIT");
					BigDecimal vlrUnit;
					if (cfg.isInterCompany()) {
						if (BigDecimalUtil.getValueOrZero(cfg.getCodTabPrecoInterCompany()).intValue() != 0) {
							vlrUnit = getPrecoTabelaIntercompany(itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"), cabVO.asTimestamp("DTNEG"));
						} else {
							vlrUnit = getPrecoMedioVenda(itemVO.asBigDecimal("CODPROD"), notasSelecao);
						}
					} else {
						if ("P".equals(topFaturaVO.asString("USARPRECOCUSTO"))) {
							nuTab = ComercialUtils.getNumeroUnicoTabela(cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODVEND"), cabVO.asBigDecimal("CODTIPVENDA"), itemVO.asBigDecimal("CODLOCALORIG"), cabVO.asTimestamp("DTNEG"));
							if (nuTab == null) {
								vlrUnit = BigDecimal.ZERO;
							} else {
								vlrUnit = BigDecimalUtil.getValueOrZero(ComercialUtils.obtemPreco3(nuTab, itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), cabVO.asTimestamp("DTNEG"), itemVO.asString("CONTROLE")));
							}
						} else {
							vlrUnit = BigDecimalUtil.getValueOrZero(ComercialUtils.obtemPrecoCusto(topFaturaVO.asString("USARPRECOCUSTO"), itemVO.asString("CONTROLE"), cabVO.asBigDecimal("CODEMP"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asBigDecimal("CODPROD")));
						}
					}
					// A zero price aborts unless the header accepts a zero unit value. A price
					// change with a nonzero PERCDESC makes the discount be redone later.
					if ((vlrUnit.doubleValue() == 0.0D) && !(ComercialUtils.aceitaVlrUnitZero(cabVO))) {
						throw new Exception(new StringBuilder("Preço de venda não pode ser zero. Produto: ").append(itemVO.asBigDecimal("CODPROD")).toString());
					}
					if (antVlrUnit.doubleValue() != vlrUnit.doubleValue()) {
						itemVO.setProperty("VLRUNIT", vlrUnit);
						itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, qtdNeg, itemVO.asBigDecimalOrZero("VLRUNIT")));
						itemVO.setProperty("VLRCUS", vlrUnit);
						if (itemVO.asDouble("PERCDESC") != 0.0D) {
							refazerDesconto = true;
						}
					}
				}
				if ("S".equals(topFaturaVO.asString("SOLCOMPRA"))) {
					itemVO.setProperty("SOLCOMPRA", "S");
				}
				boolean avanca = true;
				ultimaDtValidade = null;
				boolean alterouStatusLote = EstoqueHelpper.isDifferentStatusLote(topOrigemVO.asString("STATUSBAIXAEST"), topFaturaVO.asString("STATUSBAIXAEST"));
				String novoStatusLote = alterouStatusLote ? EstoqueHelpper.getStatusLote(topFaturaVO.asString("STATUSBAIXAEST")) : null;
				// Automatic lots are validated only for lot-controlled products that leave stock,
				// or that leave reserved stock under the stock-minus-reserve rule.
				boolean validarLote = paramLoteAutomatico && (itemVO.asInt("ATUALESTOQUE") == -1 || (paramEstoqueMenosReserva && "S".equals(itemVO.asString("RESERVA")) && !("N".equals(topFaturaVO.asString("VALEST"))) && itemVO.asInt("ATUALESTOQUE") == 1)) && "L".equals(prodVO.asString("TIPCONTEST"));
				hasControle = !(" ".equals(ComercialUtils.trimControleEstoque(itemVO.asString("CONTROLE"))));
				if (validarLote && (hasControle)) {
					validarLoteVencido(itemVO);
				}
				boolean adiarAtualEstoque = itemVO.asInt("ATUALESTOQUE") == 0 && "S".equals(topFaturaVO.asString("ADIARATUALEST"));
				boolean controlePorLote = "L".equals(prodVO.asString("TIPCONTEST"));
				// Conference lots cannot feed a TOP that delays the stock update when the item has
				// no control yet.
				if (controlePorLote && (!hasControle) && isLoteDaConferencia() && adiarAtualEstoque) {
					DynamicVO configConferenciaVO = topOrigemVO.asDymamicVO("ConfiguracaoConferencia");
					throw new Exception(new StringBuilder().append("Não é posível faturar para uma TOP que adia atualização do estoque quando a Conferência aponta os lotes. \n").append("[Top: ").append(topFaturaVO.asBigDecimal("CODTIPOPER").toString()).append(" - ").append(topFaturaVO.asString("DESCROPER").toString()).append(", ").append("Configuração da conferência: ").append(configConferenciaVO.asBigDecimal("NUCCO").toString()).append(" - ").append(configConferenciaVO.asString("DESCRICAO")).append("].").toString());
				}
				// A false return from atualizaControle means the row was only partly used by one
				// lot. The decorator is then not advanced, so the outer loop visits the same row
				// again for the next lot, with isExplodindoLote set.
				if (validarLote && (!hasControle)) {
					avanca = atualizaControle(campoQtd, itemVO, decorator, cabVO);
					isExplodindoLote = !avanca;
				} else if (("S".equals(decorator.getString("RESERVA"))) && (!("N".equals(topOrigemVO.asString("VALEST"))))) {
					if (cfg.isValidarEstoqueAntes() && "V".equals(cabVO.asString("TIPMOV"))) {
						itemVO.setProperty("QTDNEG", estoqueEmpresaOuQtdNeg(itemVO));
					} else if (!(paramEstoqueMenosReserva) && (cfg.isFaturaEmEstoque())) {
						ComercialUtils.ResultadoValidaEstoque rve = ComercialUtils.validaEstoque(itemVO.asBigDecimal("CODEMP"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asBigDecimal("CODPROD"), itemVO.asString("CONTROLE"), itemVO.asString("STATUSLOTE"));
						if (!("N".equals(rve.valEst))) {
							// No stock sets the quantity to 0 and counts the item as ignored. Less
							// stock than needed lowers the quantity and counts it as partial.
							if (rve.qtdEst.doubleValue() <= 0.0D) {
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
				} else if (cfg.isValidarEstoqueAntes() && "V".equals(cabVO.asString("TIPMOV"))) {
					itemVO.setProperty("QTDNEG", estoqueEmpresaOuQtdNeg(itemVO));
				} else {
					String valEst = null;
					BigDecimal qtdEst = BigDecimal.ZERO;
					// Invoicing by WMS stock, by conference, or with validation off bypasses stock
					// checks through valEst "N".
					if (faturaPeloEstWMS || faturarPelaConferencia || cfg.isIgnorarValidacaoEstoque()) {
						valEst = "N";
					} else {
						avanca = tratarLocalCuringa(prodVO, itemVO, cabVO, decorator, avanca);
						ComercialUtils.ResultadoValidaEstoque rve = validaEstoque(itemVO, cabVO);
						valEst = rve.valEst;
						qtdEst = rve.qtdEst;
					}
					// For a full purchase return (TIPMOV E), validation "A" is not applied.
					if ("A".equals(valEst) && paramDevolverCompraCompleta && "E".equals(cabVO.asString("TIPMOV"))) {
						valEst = "N";
					}
					if (!("N".equals(valEst)) && cfg.isFaturaEmEstoque() && qtdEst.doubleValue() < itemVO.asDouble("QTDNEG")) {
						if (qtdEst.doubleValue() <= 0.0D) {
							itemVO.setProperty("QTDNEG", BigDecimal.ZERO);
							qtdItensIgnoradosFaltaEstoque++;
						} else {
							itemVO.setProperty("QTDNEG", qtdEst);
							qtdItensParciaisFaltaEstoque++;
						}

						if ("E".equals(cabVO.asString("TIPMOV"))) {
							mensagens.add(new StringBuilder("Estamos ajustando a qtd da devolução para a qtd em estoque. Cód.Produto: ").append(itemVO.asBigDecimal("CODPROD")).toString());
						}
					}
				}
				avanca = tratarLocalCuringa(prodVO, itemVO, cabVO, decorator, avanca);
				// An indemnity item whose discount equals its whole total moves that discount into
				// totalDescIndenizacao. Line 556 then keeps it even with no quantity.
				if (paramDescIndenizacao && "D".equals(itemVO.asString("USOPROD")) && itemVO.asDouble("VLRTOT") == itemVO.asDouble("VLRDESC") && itemVO.asDouble("VLRDESC") != 0) {
					totalDescIndenizacao += Math.abs(itemVO.asDouble("VLRDESC"));
					itemVO.setProperty("VLRDESC", BigDecimal.ZERO);
				} else {
					// When the quantity changed, VLRTOT is rebuilt. USOPROD D items keep their
					// total unless paramConfKitInd is set.
					if (("D".equals(itemVO.asString("USOPROD"))) || !(itemVO.asDouble("QTDNEG") != qtdOri.doubleValue())) {
						if (paramConfKitInd && "D".equals(itemVO.asString("USOPROD")) && itemVO.asDouble("QTDNEG") != qtdOri.doubleValue()) {
							itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), itemVO.asBigDecimalOrZero("VLRUNIT")));
						}
					} else {
						itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), itemVO.asBigDecimalOrZero("VLRUNIT")));
					}
				}

				if (ComercialUtils.ehCupomFiscalPreVendaDAV(cabVO, topFaturaVO)) {
					ComercialUtils.validarCasasDecimaisPreVendaDAV(itemVO);

					if (!(isVolumeAlternativo(itemVO, prodVO))) {
						itemVO.setProperty("QTDNEG", BigDecimalUtil.getRounded(itemVO.asDouble("QTDNEG"), prodVO.asInt("DECQTD")));
						itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asDouble("VLRUNIT"), getDecVlrUnit(itemVO, prodVO)));
						itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), itemVO.asBigDecimal("VLRUNIT")));
					}
				}

				qtdNeg = itemVO.asBigDecimalOrZero("QTDNEG");
				// A zero or negative quantity drops the item. It leaves the count, the origin item
				// is marked not pending when items should not stay pending, and the row is
				// advanced.
				if ((qtdNeg.doubleValue() <= 0) && !(paramDescIndenizacao && ("D".equals(itemVO.asString("USOPROD"))))) {
					descontarContado(nomeContagem, decorator.getString("USOPROD"));
					if (!(cfg.isDeixarItemPendente()) && (cfg.isFaturaEmEstoque())) {
						PersistentLocalEntity itemEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { decorator.getBigDecimal("NUNOTA"), decorator.getBigDecimal("SEQUENCIA") });
						DynamicVO itemUpdVO = (DynamicVO) itemEntity.getValueObject();
						itemUpdVO.setProperty("PENDENTE", "N");
						recalcularValoresEmMoeda(itemUpdVO);
						itemEntity.setValueObject((EntityVO) itemUpdVO);
						itemUpdVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { itemUpdVO.asBigDecimal("NUNOTA"), itemUpdVO.asBigDecimal("SEQUENCIA") });
					}
					queSomaIteEOF = !decorator.next();
				} else {
					// Values are scaled from the original to the invoiced quantity.
					if (qtdNeg.doubleValue() != qtdOri.doubleValue()) {
						proporcional(itemVO, qtdOri, qtdNeg);
					}
					if (refazerDesconto) {
						refazVlrDesc(itemVO, prodVO);
					}

					arrumarCSTIPI(cabVO.asString("TIPMOV"), itemVO, cabVO);
					// Present for every key, because it is put at 136 before any row reaches here.
					ResumoItemFaturado resumoItem = resumoOrigemRemessa.get(keySequenciaFaturada);
					resumoItem.addQtdFaturada(qtdNeg);

					PersistentLocalEntity itemEntity = null;
					if (itemVO.asString("CODVOL").equals(prodVO.asString("CODVOL"))) {
						itemVO.setProperty("M3", itemVO.asBigDecimal("QTDNEG").multiply(prodVO.asBigDecimalOrZero("M3")));
						if (transfVendaCompra && paramUtilizaLocal) {
							itemVO.setProperty("CODLOCALORIG", cfg.getCodLocalDestino());
						}
					} else {
						DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"));
						if (volAltVO != null) {
							BigDecimal vlrDigitado = BigDecimalUtil.getRounded(UnidadeProdutoUtils.getQuantidadeVolumeAlternativo(itemVO.asBigDecimal("QTDNEG"), volAltVO), UnidadeProdutoUtils.getDecimaisVOA());
							itemVO.setProperty("M3", vlrDigitado.multiply(volAltVO.asBigDecimalOrZero("M3")));
						}
						if (cfg.isFaturarTransbordo()) {
							itemVO.setProperty("CODLOCALORIG", cfg.getCodLocalItem());
						} else {
							if (transfVendaCompra && paramUtilizaLocal) {
								itemVO.setProperty("CODLOCALORIG", cfg.getCodLocalDestino());
							}
						}
						if (StringUtils.getEmptyAsNull(paramCodVolProibido) != null) {
							try {
								DynamicVO cplParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[] { cabVO.asBigDecimal("CODPARC") });
								if (StringUtils.getEmptyAsNull(cplParcVO.asString("CODVOLFAT")) != null) {
									DynamicVO volFatVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), cplParcVO.asString("CODVOLFAT"), itemVO.asString("CONTROLE"));
									if ((volFatVO != null) && !(cplParcVO.asString("CODVOLFAT").equals(itemVO.asString("CODVOL")))) {
										itemVO.setProperty("CODVOL", cplParcVO.asString("CODVOLFAT"));
									}
								}
							} catch (FinderException e) {
								//Nao tem tratamento.
							}
						}
						itemVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
						itemVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
					}
					// Any existing item with the same key is removed before creation. A
					// FinderException only means there was none.
					try {
						itemEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });
						itemEntity.remove();
					} catch (FinderException e3) {
					}
					recalcularValoresEmMoeda(itemVO);

					itemEntity = dwfEntityFacade.createEntity("ItemNota", (EntityVO) itemVO);
					// Reloaded so the totals below use the stored values.
					itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });
					if (ehTransfICMS) {
						// campoQtd is QTDNEG here, so each term equals VLRICMS. QTDNEG is positive
						// on this path.
						transfICMS += itemVO.asDouble("QTDNEG") * itemVO.asDouble("VLRICMS") / itemVO.asDouble(campoQtd);
						totTransfICMS += itemVO.asDouble("VLRICMS");
					}
					// USOPROD D items stay out of the note totals.
					if (!("D".equals(itemVO.asString("USOPROD")))) {
						total += itemVO.asDouble("VLRTOT") + itemVO.asDouble("VLRIPI") - itemVO.asDouble("VLRDESC") - itemVO.asDouble("VLRREPRED");
						if (topFaturaVO.asBoolean("SOMASUBST")) {
							total += itemVO.asDouble("VLRSUBST");
						}
						baseICMS += itemVO.asDouble("BASEICMS");
						vlrICMS += itemVO.asDouble("VLRICMS");
					}
					long codProd = decorator.getLong("CODPROD");
					int codLocal = decorator.getInt("CODLOCALORIG");
					String controle = ComercialUtils.trimControleEstoque(decorator.getString("CONTROLE"));
					boolean temProdutoPai = false;
					try {
						decorator.findColumn("PRODUTO_PAI");
						temProdutoPai = true;
					} catch (SQLException e) {

					}
					// "*" means no parent product, so the parent does not limit merging.
					String chaveProdutoPai;
					if (temProdutoPai) {
						chaveProdutoPai = decorator.getString("PRODUTO_PAI");
						if (StringUtils.isEmpty(chaveProdutoPai)) {
							chaveProdutoPai = "*";
						}
					} else {
						chaveProdutoPai = "*";
					}
					// Merges every following source row that belongs to the same invoice item:
					// same parent product (or any, when the key is "*"), same product, same origin
					// location unless transshipping, and same control. For TIPMOV 1 or 2 it also
					// needs the same control and the same unit price after rounding. Each merged
					// row is linked to the new item through incluiVarSer with its own qtdEnt.
					while ((!queSomaIteEOF) && ("*".equals(chaveProdutoPai) || (StringUtils.getNullAsEmpty(chaveProdutoPai).equals(decorator.getString("PRODUTO_PAI")))) && (codProd == decorator.getLong("CODPROD")) && ((cfg.isFaturarTransbordo()) || (codLocal == decorator.getInt("CODLOCALORIG"))) && ((controle.equals(ComercialUtils.trimControleEstoque(decorator.getString("CONTROLE")))) || !(itemVO.asLong("CODPROD") == decorator.getLong("CODPROD"))) && (("1-2".indexOf(tipMov)) < 0 || (("1-2".indexOf(tipMov) >= 0) && (ComercialUtils.trimControleEstoque(itemVO.asString("CONTROLE")).equals(ComercialUtils.trimControleEstoque(decorator.getString("CONTROLE")))) && (BigDecimalUtil.getRoundedDouble(itemVO.asDouble("VLRUNIT"), getDecVlrUnit(itemVO, prodVO)) == BigDecimalUtil.getRoundedDouble(decorator.getDouble("VLRUNIT"), getDecVlrUnit(itemVO, prodVO)))))) {						
						// qtdEnt is the share of the item quantity taken from this source row. In
						// per-order mode it is the whole item quantity. Otherwise it is the row's
						// pending quantity, capped at what is still left. Example: qtdNeg 12 and a
						// row pending 8 give qtdEnt 8, leaving 4; a next row pending 6 under a
						// stock cap gets 4.
						if (cfg.isUmaNotaPorPedido()) {
							if (!temQTDTGFCOI && !producaoOtica) {
								qtdEnt = itemVO.asBigDecimalOrZero("QTDNEG");
							} else {
								qtdEnt = BigDecimal.ZERO;
							}
						} else if (producaoOtica) {
							qtdEnt = BigDecimal.ZERO;				
						} else {
							qtdEnt = BigDecimalUtil.getValueOrZero(decorator.getBigDecimal(campoQtd)).subtract(BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDENTREGUE"))).subtract(BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDCONFERIDA")));
							if (Math.abs(decorator.getDouble("QTDENTREGUE")) > Math.abs(BigDecimalUtil.getValueOrZero(decorator.getBigDecimal(campoQtd)).doubleValue())) {
								qtdEnt = qtdNeg;
							}
							if (((cfg.isFaturaEmEstoque() || temQTDSEPWMS  || temQTDESTCONF)) && (qtdEnt.doubleValue() > qtdNeg.doubleValue())) {													
								qtdEnt = qtdNeg;
							}

						}
						// What remains of qtdNeg is what later merged rows can still take.
						qtdNeg = qtdNeg.subtract(qtdEnt);
						incluiVarSer(cabVO, itemVO, decorator.getBigDecimal("NUNOTA"), decorator.getBigDecimal("SEQUENCIA"), qtdEnt, !("N".equals(decorator.getString("FATURAR"))), false);
						if (!"T".equals(topOrigemVO.asString("TIPMOV")) && "E".equals(prodVO.asString("TIPCONTEST"))) {
							if (NumeroSerieGlobalHelper.usaSerieGlobal()) {
								DynamicVO newTopVO = cabVO.asDymamicVO("TipoOperacao");
								if (("D-E".indexOf(cabVO.asString("TIPMOV")) == -1) && (("E-B".indexOf(newTopVO.asString("ATUALEST"))) > -1)) {
									int qtdSerInc = incluirSerie(cabVO.asString("TIPMOV"), itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), decorator.getBigDecimal("NUNOTA"), decorator.getBigDecimal("SEQUENCIA"));
									if (qtdSerInc == 0) {
										dwfEntityFacade.getDAOInstance("ItemNota").populateDeattachedValueObject(itemVO, null, true, false, false);
										NumeroSerieGlobalHelper.ajustarSeries(itemVO, serieEspecifica);
									}
								}
							} else {
								incluirSerie(cabVO.asString("TIPMOV"), itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), decorator.getBigDecimal("NUNOTA"), decorator.getBigDecimal("SEQUENCIA"));
							}
						}
						// For TIPMOV 1 each item takes exactly one source row.
						if ("1".equals(tipMov)) {
							queSomaIteEOF = !decorator.next();
							break;
						}
						if (avanca) {
							queSomaIteEOF = !decorator.next();
						}
						if (cfg.isUmaNotaPorPedido() && paramLoteAutomatico && (ultimaDtValidade != null)) {
							atualizaDtValidade(itemVO);
						}
						// Per-order mode, or a row not yet finished, also ends merging after one
						// row.
						if (cfg.isUmaNotaPorPedido() || !(avanca)) {
							break;
						}
					}
					boolean atualizouItem = false;
					// When the status is X, the pending item at sequence seq takes the header
					// status. Its ATUALESTOQUE follows ATUALEST: B gives -1, R or E gives 1,
					// otherwise 0.
					if ("X".equals(statusNota)) {
						Collection<?> itensPendentes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? and this.SEQUENCIA = ? and this.STATUSNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA"), seq, "P" }));
						if (!(itensPendentes.isEmpty())) {
							PersistentLocalEntity itemUpdEntity = (PersistentLocalEntity) itensPendentes.iterator().next();
							DynamicVO itemUpdVO = (DynamicVO) itemUpdEntity.getValueObject();
							itemUpdVO.setProperty("STATUSNOTA", cabVO.asString("STATUSNOTA"));
							if (ComercialUtils.usaAutalestMP(itemVO.asString("USOPROD"), itemVO.asString("RESERVA"))) {
								itemUpdVO.setProperty("ATUALESTOQUE", topFaturaVO.getProperty("ATUALESTMP"));
							} else if ("B".equals(topFaturaVO.asString("ATUALEST"))) {
								itemUpdVO.setProperty("ATUALESTOQUE", BigDecimal.valueOf(-1L));
							} else if (("R".equals(topFaturaVO.asString("ATUALEST"))) || ("E".equals(topFaturaVO.asString("ATUALEST")))) {
								itemUpdVO.setProperty("ATUALESTOQUE", BigDecimal.ONE);
							} else {
								itemUpdVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
							}
							recalcularValoresEmMoeda(itemUpdVO);
							itemUpdEntity.setValueObject((EntityVO) itemUpdVO);
							atualizouItem = true;
						}
					}
					if (!(atualizouItem)) {						
						itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });
					}
				}
				if ((("V".equals(cabVO.asString("TIPMOV"))) && paramUsaDescontoEspecialParceiro)) {
					DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
					BigDecimal percDescEspecial = parceiroVO.asBigDecimalOrZero("PERCDESCESPECIAL");
					if (percDescEspecial.doubleValue() != 0) {
						PersistentLocalEntity persistentItemNota = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });
						itemVO = (DynamicVO) persistentItemNota.getValueObject();
						BigDecimal vlrUnit = itemVO.asBigDecimalOrZero("VLRUNIT");
						BigDecimal oldVlrTotLiq = CamposCalculadosItemNota.calculaValorTotalLiquido(itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("VLRTOT"), itemVO.asBigDecimal("VLRDESC"), itemVO.asBigDecimal("VLRREPRED"), itemVO.asBigDecimal("VLRSUBST"), itemVO.asBigDecimal("VLRIPI"));
						// The percentage becomes a fraction rounded to 2 decimals. Example: 5
						// gives 0.05, so a unit price of 20.00 is lowered by 1.00 to 19.00; 12.5
						// gives 0.125, which rounds to 0.13.
						percDescEspecial = BigDecimalUtil.getRounded(percDescEspecial.divide(BigDecimalUtil.CEM_VALUE, mathCtx), 2);
						BigDecimal vlrDescEspecial = BigDecimalUtil.getRounded(vlrUnit.multiply(percDescEspecial, mathCtx), 2);
						itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrUnit.subtract(vlrDescEspecial), getDecVlrUnit(itemVO, prodVO)));
						itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), itemVO.asBigDecimalOrZero("VLRUNIT")));
						refazVlrDesc(itemVO, prodVO);
						BigDecimal newVlrTotLiq = CamposCalculadosItemNota.calculaValorTotalLiquido(itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("VLRTOT"), itemVO.asBigDecimal("VLRDESC"), itemVO.asBigDecimal("VLRREPRED"), itemVO.asBigDecimal("VLRSUBST"), itemVO.asBigDecimal("VLRIPI"));
						recalcularValoresEmMoeda(itemVO);
						persistentItemNota.setValueObject((EntityVO) itemVO);
						if (vlrOutrosDescontosEspeciais == null) {
							vlrOutrosDescontosEspeciais = BigDecimal.ZERO;
						}
						// Collects the net total lost to the partner discount. The field stays
						// null until the first such discount.
						vlrOutrosDescontosEspeciais = vlrOutrosDescontosEspeciais.add(oldVlrTotLiq.subtract(newVlrTotLiq));
					}
				}

				distribuiValorSTAoFaturar(topOrigemVO, cabVO, prodVO, itemVO);
			}
			lotesConferencia = null;
			NativeSql sql = new NativeSql(jdbcWrapper);
			// Creates the link rows returned by queInsVARKit.sql for this note.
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
				// QTDVOL is rounded to a whole number, with Math.round rounding halves up: 2.5
				// becomes 3.
				cabVO.setProperty("QTDVOL", BigDecimal.valueOf(Math.round(qtdVol.doubleValue())));
			}
			if (paramSomaPesoMetroCubico) {
				NativeSql sqlVol = new NativeSql(jdbcWrapper);
				sqlVol.appendSql(" SELECT ");
				sqlVol.appendSql(" SUM(C.M3) AS SOMAM3, ");
				sqlVol.appendSql(" SUM(C.PESOBRUTO) AS SOMAPESO ");
				sqlVol.appendSql(" FROM TGFCAB C ");
				sqlVol.appendSql(" WHERE ");
				// M3 and gross weight are summed over the origin headers linked to this note
				// through TGFVAR.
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

	/**
	 * Applies only when an order (origin TIPMOV "P") is invoiced as a sale ("V") under a TOP with
	 * DISTSTVLRUNITFAT = "S". The item's ST is folded into its unit price and the ST fields are
	 * cleared.
	 */
	private void distribuiValorSTAoFaturar(DynamicVO topOrigemVO, DynamicVO cabVO, DynamicVO prodVO,
			DynamicVO itemVO) throws Exception {
		// Se a TOP possui a opção "Distribuir valor do ST ao faturar", e estiver faturando um pedido.
		if (("S").equals(topOrigemVO.asString("DISTSTVLRUNITFAT")) && ("P").equals(topOrigemVO.asString("TIPMOV"))
				&& ("V").equals(cabVO.asString("TIPMOV"))) {

			try {
				PersistentLocalEntity persistentItemNota = dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
						new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });

				itemVO = (DynamicVO) persistentItemNota.getValueObject();

				// Se existe ST.
				if (itemVO.asBigDecimalOrZero("VLRSUBST").compareTo(BigDecimal.ZERO) > 0) {
					int decimaisParaValor = prodVO.asInt("DECVLR");

					// QTDNEG must be non-zero here, or the divide throws. Example: BASESUBSTIT
					// 300, VLRSUBST 30, QTDNEG 10, VLRUNIT 20 gives unit base 30, unit ST 3 and a
					// new VLRUNIT of 23.
					BigDecimal baseSTUnitPedOrig = itemVO.asBigDecimalOrZero("BASESUBSTIT")
							.divide(itemVO.asBigDecimalOrZero("QTDNEG"), BigDecimalUtil.MATH_CTX);
					BigDecimal vlrSTUnitPedOrig = itemVO.asBigDecimalOrZero("VLRSUBST").divide(
							itemVO.asBigDecimalOrZero("QTDNEG"), BigDecimalUtil.MATH_CTX);
					BigDecimal vlrUnitRecalculado = itemVO.asBigDecimalOrZero("VLRUNIT").add(vlrSTUnitPedOrig);

					itemVO.setProperty("BASESUBSTITUNITORIG",
							BigDecimalUtil.getRounded(baseSTUnitPedOrig, decimaisParaValor));
					itemVO.setProperty("VLRSUBSTUNITORIG",
							BigDecimalUtil.getRounded(vlrSTUnitPedOrig, decimaisParaValor));
					itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrUnitRecalculado, decimaisParaValor));
					// ST now lives inside VLRUNIT, so it is zeroed to avoid charging it twice, and
					// VLRTOT is rebuilt from the new unit price.
					itemVO.setProperty("BASESUBSTIT", BigDecimal.ZERO);
					itemVO.setProperty("VLRSUBST", BigDecimal.ZERO);

					itemVO.setProperty(
							"VLRTOT",
							getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"),
									itemVO.asBigDecimalOrZero("VLRUNIT")));

					persistentItemNota.setValueObject((EntityVO) itemVO);
				}
			} catch (FinderException e) {
			}
		}
	}

	private void recalcularValoresEmMoeda(DynamicVO itemVO) throws Exception {
		DynamicVO cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
				new Object[] { itemVO.asBigDecimalOrZero("NUNOTA") });

		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

		if (topVO == null) {
			return;
		}

		CACHelper helper = new CACHelper();

		helper.validarTabelaDePrecoEmMoeda(this.dwfEntityFacade, itemVO.asBigDecimalOrZero("NUNOTA"), topVO,
				itemVO.asBigDecimalOrZero("CODPROD"), itemVO.asBigDecimalOrZero("NUTAB"));

		CACHelper.DecimaisGerais decimaisGerais = null;
		// Currency values are recalculated only when a currency rate is set. Impostos are flagged
		// for recalculation only for a positive rate.
		if (this.cfg.getVlrMoeda().compareTo(BigDecimal.ZERO) != 0) {
			decimaisGerais = CACHelper.DecimaisGerais.build(cabVO, itemVO);

			// Copiando percentual de desconto maxima precisao para o item.
			BigDecimal percDescMaxPrecisaoMoe = null;
			// Example: VLRDESCMOE 5 over VLRTOTMOE 200 gives 2.5 percent. The value is taken
			// before the currency recalculation below runs.
			if (itemVO.asDouble("VLRTOTMOE") > 0 && itemVO.asDouble("VLRDESCMOE") > 0) {
				percDescMaxPrecisaoMoe = itemVO.asBigDecimal("VLRDESCMOE").divide(itemVO.asBigDecimal("VLRTOTMOE"),
						mathCtx);
				percDescMaxPrecisaoMoe = percDescMaxPrecisaoMoe.multiply(BigDecimalUtil.valueOf(100L), mathCtx);
				itemVO.setAceptTransientProperties(true);
				itemVO.setProperty("__PERCDESCMOE_MAX_PRECISAO", percDescMaxPrecisaoMoe);
			}

			BigDecimal percDescMaxPrecisao = null;
			if (itemVO.asDouble("VLRTOT") > 0 && itemVO.asDouble("VLRDESC") > 0) {
				percDescMaxPrecisao = itemVO.asBigDecimal("VLRDESC").divide(itemVO.asBigDecimal("VLRTOT"), mathCtx);
				percDescMaxPrecisao = percDescMaxPrecisao.multiply(BigDecimalUtil.valueOf(100L), mathCtx);
				itemVO.setAceptTransientProperties(true);
				itemVO.setProperty("__PERCDESC_MAX_PRECISAO", percDescMaxPrecisao);
			}

			CACHelper.recalcularValoresMoeda(cabVO, itemVO, "VLRUNITMOE", this.cfg.getVlrMoeda(), decimaisGerais);
			CACHelper.recalcularValoresMoeda(cabVO, itemVO, "VLRDESCMOE", this.cfg.getVlrMoeda(), decimaisGerais);
			CACHelper.recalcularValoresMoeda(cabVO, itemVO, "VLRTOTMOE", this.cfg.getVlrMoeda(), decimaisGerais);
			CACHelper.recalcularValoresMoeda(cabVO, itemVO, "PERCDESC", this.cfg.getVlrMoeda(), decimaisGerais);

			if (this.cfg.getVlrMoeda().doubleValue() > 0.0D) {
				JapeSession.putProperty("mge.recalc.imposto.para.vlr.moeda.alterado", true);
			}
		}
	}

	/**
	 * Builds a key such as "123:2" from NUNOTA and SEQUENCIA.
	 */
	private String getKeySequenciaFaturada(ResultSet queSomaIte) throws SQLException {
		return new StringBuffer().append(queSomaIte.getBigDecimal("NUNOTA")).append(":")
				.append(queSomaIte.getBigDecimal("SEQUENCIA")).toString();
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
		itemVO.setProperty("BASICMMOD", null);
		itemVO.setProperty("BASICMSTMOD", null);
	}

	/**
	 * Applies only on dialect 0, when the origin TOP uses "P" and the invoicing TOP has a
	 * different setting other than "N".
	 */
	private boolean tratarPrecoCusto(DynamicVO topOrigemVO) throws Exception {
		return (this.dwfEntityFacade.getJdbcWrapper().getDialect() == 0)
				&& (!"N".equals(this.topFaturaVO.asString("USARPRECOCUSTO")))
				&& ("P".equals(topOrigemVO.asString("USARPRECOCUSTO")))
				&& (!this.topFaturaVO.asString("USARPRECOCUSTO").equals(topOrigemVO.asString("USARPRECOCUSTO")));
	}

	/**
	 * Runs only for a stock-lowering item whose origin local is the configured wildcard, on a
	 * sale. The item gets a real local and as much quantity as that local covers. Whatever is left
	 * is written back to the source row. Returns true only once nothing remains.
	 */
	private boolean tratarLocalCuringa(DynamicVO prodVO, DynamicVO itemVO, DynamicVO cabVO, ResultSet queSomaIte,
			boolean avanca) throws Exception {
		if (this.ehTopBaixa(itemVO) && this.paramUtilizaLocal
				&& itemVO.asInt("CODLOCALORIG") != 0
				&& this.paramCodLocalCuringa != null
				&& this.paramCodLocalCuringa.intValue() == itemVO.asInt("CODLOCALORIG")) {
			String tipoMovDest = cabVO.asString("TIPMOV");
			if ("V".equals(tipoMovDest)) {
				DynamicVO newTopVO = cabVO.asDymamicVO("TipoOperacao");
				boolean isSerieGlobal = NumeroSerieGlobalHelper.usaSerieGlobal()
						&& NumeroSerieGlobalHelper.produtoUsaSerieGlobal(prodVO)
						&& NumeroSerieGlobalHelper.ehNotaVenda(tipoMovDest, newTopVO);
				BigDecimal codLocal = null;
				BigDecimal newQtdNeg = null;
				BigDecimal qtdNegTotal = itemVO.asBigDecimal("QTDNEG");

				if (isSerieGlobal) {
					Map<BigDecimal, Map<String, String>> locais = NumeroSerieGlobalHelper.getSeriesPorLocal(
							this.jdbcWrapper, itemVO, qtdNegTotal.intValue());
					if (locais.isEmpty()) {
						throw new Exception(String.format(
								"Não foram encontradas séries disponíveis para o produto %s",
								itemVO.asBigDecimal("CODPROD")));
					}
					Map.Entry<BigDecimal, Map<String, String>> entryLocais = locais.entrySet().iterator().next();
					codLocal = entryLocais.getKey();
					// The quantity taken is the number of serials found in the first local.
					newQtdNeg = BigDecimal.valueOf(entryLocais.getValue().size());
					// Serial-controlled products may not sit in the wildcard local, so finding it
					// there is an error.
					if (codLocal.intValue() == this.paramCodLocalCuringa.intValue()) {
						throw new Exception(
								String.format(
										"As séries encontradas estão cadastradas com o local %s que está configurado como curinga.\nNão é possível utilizar este local como curinga, pois o local curinga não pode ser utilizado para armazenar produtos controlados por série."
											,this.paramCodLocalCuringa));
					}

				}
				else {
					// Groups that do not validate stock (VALEST "N") keep the wildcard local
					// untouched.
					if ("N".equals(prodVO.asString("GrupoProduto.VALEST"))) {
						return true;
					}
					// The map is cached across passes over the same row and emptied one local at a
					// time. It is reset only when the row's quantity is fully placed.
					if (mapLocaisComEstoque == null) {
						mapLocaisComEstoque = getLocaisComEstoque(itemVO, qtdNegTotal, cabVO.asBigDecimal("CODEMP"),
								prodVO.asBigDecimal("CODGRUPOPROD"));
					}
					if (mapLocaisComEstoque.isEmpty()) {
						throw new Exception(
								String.format("Não foi encontrado local com estoque disponível para o produto %s."
										,itemVO.asBigDecimal("CODPROD")));
					}
					Map.Entry<BigDecimal, BigDecimal> entryLocais = mapLocaisComEstoque.entrySet().iterator().next();
					codLocal = entryLocais.getKey();
					newQtdNeg = entryLocais.getValue();
					if (newQtdNeg.compareTo(qtdNegTotal) > 0) {
						newQtdNeg = qtdNegTotal;
					}
					// Removing the used local makes the next pass take the next local in query
					// order.
					mapLocaisComEstoque.remove(codLocal);
					if (codLocal.intValue() == this.paramCodLocalCuringa.intValue()) {
						throw new Exception(
								String.format(
										"O local encontrado está configurado como curinga.\nNão é possível utilizar este local como curinga, pois o local curinga não pode ser utilizado para armazenar produtos."
											,this.paramCodLocalCuringa));
					}
				}

				itemVO.setProperty("CODLOCALORIG", codLocal);
				itemVO.setProperty("QTDNEG", newQtdNeg);
				itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, newQtdNeg, itemVO.asBigDecimalOrZero("VLRUNIT")));

				// Example: QTDNEG 10 and the first local has 6. The item gets 6, and the row keeps
				// 4 with its VLRTOT reduced by the item's total. The method then returns false.
				qtdNegTotal = qtdNegTotal.subtract(newQtdNeg);
				if (qtdNegTotal.doubleValue() != 0) {
					queSomaIte.updateBigDecimal("QTDNEG", qtdNegTotal);
					queSomaIte.updateBigDecimal("VLRTOT",
							BigDecimalUtil.getValueOrZero(queSomaIte.getBigDecimal("VLRTOT")).subtract(
									itemVO.asBigDecimalOrZero("VLRTOT")));
				}
				avanca = qtdNegTotal.intValue() == 0;
				if (avanca) {
					mapLocaisComEstoque = null;
				}
			}
		}
		return avanca;
	}

	/**
	 * Returns locals in query order. If a single local covers the whole quantity, only that local
	 * is returned, with the full quantity. Otherwise the query reruns with QTDNEG 0 and lists
	 * every local with its own stock.
	 */
	private Map<BigDecimal, BigDecimal> getLocaisComEstoque(DynamicVO itemVO, BigDecimal qtdNegTotal, BigDecimal codEmp,
			BigDecimal codGrupoProd) throws Exception {
		Map<BigDecimal, BigDecimal> locais = new LinkedHashMap<BigDecimal, BigDecimal>();
		NativeSql sql = new NativeSql(this.jdbcWrapper);
		sql.loadSql(CentralFaturamento.class, "CentralFaturamento_queLocaisComEstoque.sql");
		sql.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
		sql.setNamedParameter("CONTROLE", itemVO.asString("CONTROLE"));
		sql.setNamedParameter("QTDNEG", qtdNegTotal);
		DynamicVO grupoProdutoVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("GrupoProduto",
				new Object[] { codGrupoProd });
		// VALEST "E" or "L" restricts stock to the note's company; otherwise CODEMP 0 is passed.
		if ("E-L".indexOf(grupoProdutoVO.asString("VALEST")) > -1) {
			sql.setNamedParameter("CODEMP", codEmp);
		}
		else {
			sql.setNamedParameter("CODEMP", BigDecimal.ZERO);
		}
		ResultSet rs = sql.executeQuery();
		if (!rs.next()) {
			rs.close();
			sql.setNamedParameter("QTDNEG", BigDecimal.ZERO);
			rs = sql.executeQuery();
			while (rs.next()) {
				BigDecimal codLocal = rs.getBigDecimal("CODLOCAL");
				BigDecimal qtdNeg = rs.getBigDecimal("ESTOQUE");
				locais.put(codLocal, qtdNeg);
			}
		}
		else {
			BigDecimal codLocal = rs.getBigDecimal("CODLOCAL");
			locais.put(codLocal, qtdNegTotal);
		}
		rs.close();
		return locais;
	}

	private void incluiVarSer(DynamicVO cabVO, DynamicVO itemVO, BigDecimal nuNotaOrig, BigDecimal sequenciaOrig,
			BigDecimal qtd, boolean pendente, boolean cancelou) throws Exception {
		if (!cancelou) {
			DynamicVO varVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
			varVO.setProperty("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
			varVO.setProperty("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
			varVO.setProperty("NUNOTAORIG", nuNotaOrig);
			varVO.setProperty("SEQUENCIAORIG", sequenciaOrig);
			// Attended quantity stays zero when invoicing the recipient or when the setup does not
			// update attended quantity.
			if ((this.cfg.isFaturarDestinatario()) || (!this.cfg.isAtualizarQtdAtendida())) {
				varVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);
			}
			else {
				varVO.setProperty("QTDATENDIDA", qtd);
			}
			varVO.setProperty("CUSATEND", null);
			varVO.setProperty("ORDEMPROD", null);
			varVO.setProperty("STATUSNOTA", cabVO.getProperty("STATUSNOTA"));
			this.dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) varVO);
		}
		// The origin item leaves pending status even when the link is skipped for a cancellation.
		// This happens unless the setup keeps items pending, or the item is still pending and
		// stock invoicing is off.
		if ((!this.cfg.isDeixarItemPendente() && (!pendente || this.cfg.isFaturaEmEstoque()))) {
			try {
				PersistentLocalEntity itemOrigEntity = this.dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
						new Object[] { nuNotaOrig, sequenciaOrig });
				DynamicVO itemOrigVO = (DynamicVO) itemOrigEntity.getValueObject();
				if ("S".equals(itemOrigVO.asString("PENDENTE"))) {
					itemOrigVO.setProperty("PENDENTE", "N");
					itemOrigEntity.setValueObject((EntityVO) itemOrigVO);
				}
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Copies every serial of the origin item onto the new item without moving stock. Returns the
	 * number of origin serials, not records written.
	 */
	private int incluirSerie(String tipMov, BigDecimal nuNota, BigDecimal sequencia, BigDecimal nuNotaOrig,
			BigDecimal sequenciaOrig) throws Exception {
		Collection<?> seriesOrigem = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("SerieProduto",
				"this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[] { nuNotaOrig, sequenciaOrig }));
		int qtdSeries = 0;

		for (Iterator<?> iterator = seriesOrigem.iterator(); iterator.hasNext();) {
			DynamicVO serVO = (DynamicVO) iterator.next();

			DynamicVO newSerVO = (DynamicVO) this.dwfEntityFacade
					.getDefaultValueObjectInstance("SerieProduto");

			newSerVO.setProperty("NUNOTA", nuNota);
			newSerVO.setProperty("CODPROD", serVO.getProperty("CODPROD"));
			newSerVO.setProperty("SEQUENCIA", sequencia);

			newSerVO.setProperty("SERIE", serVO.getProperty("SERIE"));
			newSerVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);

			// The smart card is copied only for products that use one and have TIPCONTEST "E".
			if ((this.paramUtilSmartCard)) {
				DynamicVO prodVO = (DynamicVO) this.dwfEntityFacade
						.findEntityByPrimaryKeyAsVO("Produto", new Object[] { serVO.getProperty("CODPROD") });
				if (("S".equals(prodVO.asString("UTILSMARTCARD")))
						&& ("E".equals(prodVO.asString("TIPCONTEST")))) {
					newSerVO.setProperty("SMARTCARD", serVO.getProperty("SMARTCARD"));
				}
			}

			this.dwfEntityFacade.createEntity("SerieProduto", (EntityVO) newSerVO);

			// For TIPMOV "T" the same serial is recorded a second time with the sequence negated,
			// e.g. 3 becomes -3.
			if ("T".equals(tipMov)) {
				newSerVO.setProperty("SEQUENCIA", sequencia.multiply(BigDecimal.valueOf(-1L)));
				this.dwfEntityFacade.createEntity("SerieProduto", (EntityVO) newSerVO);
			}
			qtdSeries++;
		}
		return qtdSeries;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void inicializaItemNota(ResultSet queSomaIte, DynamicVO itemVO, DynamicVO cabVO) throws Exception {
		seq = seq.add(BigDecimal.ONE);

		EntityDAO finDAO = dwfEntityFacade.getDAOInstance("ItemNota");
		Map fieldsDescriptors = finDAO.getSQLProvider().getPersistentFieldsByName();
		Iterator iterator = fieldsDescriptors.entrySet().iterator();

		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			String fieldName = (String) entry.getKey();

			Object value;
			// A key "Item.<field>" in valoresMandatoriosFaturamento always wins over the result
			// set, even when the mapped value is null.
			if (valoresMandatoriosFaturamento.containsKey("Item." + fieldName)) {
				value = valoresMandatoriosFaturamento.get("Item." + fieldName);
			} else {
				EntityPropertyDescriptor epd = (EntityPropertyDescriptor) entry.getValue();
				value = finDAO.getColumnFromResultSet(queSomaIte, epd, fieldName);
			}

			itemVO.setProperty(fieldName, value);
		}

		DynamicVO prodVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
				new Object[] { itemVO.getProperty("CODPROD") });

		// Validation is skipped only when paramInibeValidacaoMP is on and USOPROD is "D".
		if ((!paramInibeValidacaoMP) || (!"D".equals(itemVO.asString("USOPROD")))) {
			validarProduto(cabVO.asBigDecimal("CODTIPOPER"), itemVO.asBigDecimal("CODPROD"),
					prodVO.asBigDecimal("CODGRUPOPROD"), itemVO.asBigDecimal("CODLOCALORIG"));
		}

		tratarDescontoNegativoComoDestaqueDeNota(cabVO, itemVO);

		if ("D".equals(cabVO.asString("TIPMOV"))) {
			itemVO.setProperty("NUTAB", null);
		}

		if (topFaturaVO.asInt("ATUALTRANSG") == 0) {
			itemVO.setProperty("GRUPOTRANSG", null);
		} else if (itemVO.getProperty("GRUPOTRANSG") == null) {
			itemVO.setProperty("GRUPOTRANSG", prodVO.getProperty("GRUPOTRANSG"));
		}

		itemVO.setProperty("NUNOTA", cabVO.getProperty("NUNOTA"));
		itemVO.setProperty("SEQUENCIA", seq);

		// CODTRIB is forced to zero unless CALCICMS is "D" or "B". With those, a zero CODTRIB
		// becomes null unless taxes are copied.
		if ((!"D".equals(topFaturaVO.asString("CALCICMS"))) && (!"B".equals(topFaturaVO.asString("CALCICMS")))) {
			itemVO.setProperty("CODTRIB", BigDecimal.ZERO);
		} else if ((itemVO.asInt("CODTRIB") == 0) && (!precisaCopiarImpostos())) {
			itemVO.setProperty("CODTRIB", null);
		}
		itemVO.setProperty("CODCFO", BigDecimal.ZERO);

		itemVO.setProperty("ORIGPROD", null);

		if ((!cfg.isInterCompany())
				|| ((!"D".equals(cabVO.asString("TIPMOV")) || (!"V".equals(topFaturaVO.asString("TIPMOV"))))
						&& ((!"V".equals(cabVO.asString("TIPMOV")))
								|| (!"P".equals(topFaturaVO.asString("TipMov")))))
				&& (cabOrigemVO.asInt("CODEMP") != cabVO.asInt("CODEMP"))) {
			itemVO.setProperty("CODEMP", cabVO.getProperty("CODEMP"));
		}

		if ("X".equals(this.statusNota)) {
			itemVO.setProperty("STATUSNOTA", "P");
		} else {
			itemVO.setProperty("STATUSNOTA", cabVO.asString("STATUSNOTA"));
		}

		if ("R".equals(topFaturaVO.asString("ATUALEST"))) {
			itemVO.setProperty("RESERVA", "S");
		} else {
			itemVO.setProperty("RESERVA", "N");
		}

		boolean isSomaPrecoKit = false;

		if (this.paramConfKitInd) {
			KitIndependenteHelper kitInd = new KitIndependenteHelper(itemVO.asBigDecimal("Produto.CODCONFKIT"));
			isSomaPrecoKit = kitInd.isSomaPrecoCompAoKit();
		}

		if ((this.paramEditMPSomaApenasKit) || (isSomaPrecoKit)) {
			if (("D".equals(cabVO.asString("TIPMOV"))) && ("D".equals(itemVO.asString("USOPROD")))) {
				itemVO.setProperty("USOPROD", "M");
			}
		}

		if ((!this.paramConfKitInd) && (this.paramEditMPSomaExt)) {
			if (("P".equals(cabVO.asString("TIPMOV"))) && ("D".equals(itemVO.asString("USOPROD")))) {
				itemVO.setProperty("USOPROD", "R");
			}
		}

		// This replaces any USOPROD change made by the two kit rules above.
		if (this.transfVendaCompra) {
			itemVO.setProperty("USOPROD", ComercialUtils.getUsoProd(prodVO.asBigDecimal("CODPROD"),
					cabVO.asBigDecimal("CODEMP"), cabVO.asString("TIPMOV")));
		}

		// With status "X" the stock factor is zero. Otherwise ATUALEST "B" gives -1, "R" or "E"
		// gives 1, and anything else gives 0.
		if ("X".equals(this.statusNota)) {
			itemVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
		} else if (ComercialUtils.usaAutalestMP(itemVO.asString("USOPROD"), itemVO.asString("RESERVA"))) {
			itemVO.setProperty("ATUALESTOQUE", topFaturaVO.getProperty("ATUALESTMP"));
		} else {

			BigDecimal atualEst = null;

			if ("B".equals(topFaturaVO.asString("ATUALEST")))
				atualEst = BigDecimal.valueOf(-1L);
			else if (("R".equals(topFaturaVO.asString("ATUALEST")))
					|| ("E".equals(topFaturaVO.asString("ATUALEST")))) {
				atualEst = BigDecimal.ONE;
			} else {
				atualEst = BigDecimal.ZERO;
			}

			itemVO.setProperty("ATUALESTOQUE", atualEst);
		}

		// This must run after ATUALESTOQUE is set, since it reads that value. Deferred items
		// become pending ("P") with no stock movement, which adiarAtualizacaoEstoque later sees.
		if ((("S".equals(topFaturaVO.asString("ADIARATUALEST")))) && (!"L".equals(itemVO.asString("STATUSNOTA")))
				&& (itemVO.asInt("ATUALESTOQUE") != 0) && ("N".equals(itemVO.asString("RESERVA")))) {
			itemVO.setProperty("STATUSNOTA", "P");
			itemVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
		}

		// Third-party stock is kept only when ATUALESTTERC is not "N", USOPROD is not "S" and the
		// operation is not a complement. Deferred items always end with TERCEIROS "N".
		if ((!"N".equals(topFaturaVO.asString("ATUALESTTERC")))
				&& (!"S".equals(itemVO.asString("USOPROD")))
				&& (!("S".equals(topFaturaVO.asString("COMPLEMENTO"))))) {
			if (("P".equals(topFaturaVO.asString("ATUALESTTERC")))
					|| ("T".equals(topFaturaVO.asString("ATUALESTTERC")))) {
				if (adiarAtualizacaoEstoque(itemVO)) {
					itemVO.setProperty("TERCEIROS", "N");
					itemVO.setProperty("ATUALESTTERC", "N");
				} else {
					itemVO.setProperty("TERCEIROS", "S");
					itemVO.setProperty("ATUALESTTERC", topFaturaVO.asString("ATUALESTTERC"));
				}

			} else if (adiarAtualizacaoEstoque(itemVO)) {
				itemVO.setProperty("TERCEIROS", "N");
				itemVO.setProperty("ATUALESTTERC", "N");
			} else {

				ComercialUtils.preparaAtualizaoEstoqueTerceirosItemNota(itemVO, cabVO.asBigDecimal("CODPARC"),
						topFaturaVO.asString("ATUALESTTERC"), dwfEntityFacade);
			}

		} else {

			itemVO.setProperty("TERCEIROS", "N");
			itemVO.setProperty("ATUALESTTERC", "N");
		}

		/*
		 * Numeracao automatica de lote para materia-prima controlada por lote
		 */
		if (("S".equals(topFaturaVO.asString("MPNUMAUTLOTE"))) && ("L".equals(prodVO.asString("TIPCONTEST")))
				&& ("M".equals(prodVO.asString("USOPROD")))) {
			// When the stock update is deferred, or ADIARATUALEST is anything but "N", CONTROLE
			// gets a single space instead of a generated lot number.
			if (("N".equals(topFaturaVO.asString("ADIARATUALEST")))) {
				itemVO.setProperty("CONTROLE", NumeracaoNotaHelper.buscarNroLoteMPAutom());
			} else {
				itemVO.setProperty("CONTROLE", " ");
			}
		}

		if (("L".equals(prodVO.asString("TIPCONTEST"))) && ("S".equals(prodVO.asString("USASTATUSLOTE")))) {
			if (!(StringUtils.isEmpty(topFaturaVO.asString("STATUSBAIXAEST")))) {
				itemVO.setProperty("STATUSLOTE", topFaturaVO.asString("STATUSBAIXAEST"));
			} else {
				itemVO.setProperty("STATUSLOTE", "N");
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

		// CSOSN 400 is applied only when none is set, on an entry ("E") from a Simples-opting
		// company with a non-Simples partner.
		if ((itemVO.asInt("CSOSN") == 0) && ("E".equals(cabVO.asString("TIPMOV")))
				&& (NFeUtils.ehEmpresaOptantePeloSimples(empresaVO)) && ("N".equals(parceiroVO.asString("SIMPLES")))) {
			itemVO.setProperty("CSOSN", new BigDecimal(400));
		}

		// The item's reserved series moves to serieEspecifica and is cleared on the item. Each
		// call overwrites it, so only the last item's value remains.
		this.serieEspecifica = itemVO.asString("NRSERIERESERVA");
		itemVO.setProperty("NRSERIERESERVA", null);
	}

	// True only when the operation defers stock, the item is pending and it is not a reservation.
	private boolean adiarAtualizacaoEstoque(DynamicVO itemVO) {
		return ("S".equals(topFaturaVO.asString("ADIARATUALEST"))) && ("P".equals(itemVO.asString("STATUSNOTA")))
				&& ("N".equals(itemVO.asString("RESERVA")));
	}

	// Carrega os parâmetros do faturamento, reaproveitando os valores de uma instância em cache quando informada.
	private void inicializaParametros(CentralFaturamento cfCached) throws Exception {

		// Each parameter is either copied from cfCached or read from MGECoreParameter, never mixed
		// per instance. The (Boolean) and (BigDecimal) casts are unboxed or dereferenced, so a
		// null parameter value throws NullPointerException here.
		paramSTEmbut = cfCached != null ? cfCached.paramSTEmbut
				: (Boolean) MGECoreParameter.getParameter("com.usa.st.embutido.no.preco");

		// intValue drops any fractional part of the stored TOP, so 12.7 becomes 12.
		paramTopRemConfLocal = cfCached != null ? cfCached.paramTopRemConfLocal
				: ((BigDecimal) MGECoreParameter.getParameter("com.top.remessa.conferencia.local")).intValue();

		paramTopFechaLote = cfCached != null ? cfCached.paramTopFechaLote
				: ((BigDecimal) MGECoreParameter.getParameter("com.top.finaliza.producao")).intValue();

		paramDescIndenizacao = cfCached != null ? cfCached.paramDescIndenizacao
				: (Boolean) MGECoreParameter.getParameter("com.calcular.desconto.indenizacao");

		paramGerarPdCortes = cfCached != null ? cfCached.paramGerarPdCortes
				: (Boolean) MGECoreParameter.getParameter("com.gerar.pedido.corte");

		paramTemExtensaoGarantia = cfCached != null ? cfCached.paramTemExtensaoGarantia
				: (Boolean) MGECoreParameter.getParameter("com.tem.extensao.garantia");

		paramOrdenaProdDescTotal = cfCached != null ? cfCached.paramOrdenaProdDescTotal
				: (Boolean) MGECoreParameter.getParameter("com.ordena.prod.desconto.total");

		paramAceitaProdRepetido = cfCached != null ? cfCached.paramAceitaProdRepetido
				: (Boolean) MGECoreParameter.getParameter("com.aceita.produto.repetido");

		paramAgruparFatCompra = cfCached != null ? cfCached.paramAgruparFatCompra
				: (Boolean) MGECoreParameter.getParameter("com.agrupar.faturamento.compra");

		paramAgruparSempre = cfCached != null ? cfCached.paramAgruparSempre
				: (Boolean) MGECoreParameter.getParameter("com.agrupar.faturamento.sempre");

		paramAgruparProdComum = cfCached != null ? cfCached.paramAgruparProdComum
				: (Boolean) MGECoreParameter.getParameter("com.agrupar.produtos.comum.item");

		paramTopFaturaTabaco = cfCached != null ? cfCached.paramTopFaturaTabaco
				: ((BigDecimal) MGECoreParameter.getParameter("com.top.produtos.tabaco")).intValue();

		paramTopBrinde = cfCached != null ? cfCached.paramTopBrinde
				: ((BigDecimal) MGECoreParameter.getParameter("com.top.brinde")).intValue();

		paramTopBrindeNF = cfCached != null ? cfCached.paramTopBrindeNF
				: ((BigDecimal) MGECoreParameter.getParameter("com.top.brinde.nf")).intValue();

		paramTopsConsignacaoVenda = cfCached != null ? cfCached.paramTopsConsignacaoVenda
				: (String) MGECoreParameter.getParameter("tops.consignacao.venda");

		paramTopsConsignacaoCompra = cfCached != null ? cfCached.paramTopsConsignacaoCompra
				: (String) MGECoreParameter.getParameter("tops.consignacao.compra");

		paramUsaLibLim = cfCached != null ? cfCached.paramUsaLibLim
				: (Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite");

		// The && binds tighter than the ternary, so on a fresh read this flag is true only when
		// paramUsaLibLim is true. The second parameter is never read while liberação de limites is
		// off. paramUsaLibLim must therefore stay assigned above this line.
		paramValidarCortadas = cfCached != null ? cfCached.paramValidarCortadas : paramUsaLibLim
				&& (Boolean) MGECoreParameter.getParameter("com.validar.notas.cortadas");

		paramQtdeItensNotaCompra = cfCached != null ? cfCached.paramQtdeItensNotaCompra
				: ((BigDecimal) MGECoreParameter.getParameter("com.qtde.itens.nota.compra")).intValue();

		paramTopTransfICMS = cfCached != null ? cfCached.paramTopTransfICMS
				: ((BigDecimal) MGECoreParameter.getParameter("com.top.transf.receber.icms.compra")).intValue();

		paramEditMPSomaExt = cfCached != null ? cfCached.paramEditMPSomaExt
				: (Boolean) MGECoreParameter.getParameter("com.soma.preco.mp.extras");

		paramImpFiscalTrunca = cfCached != null ? cfCached.paramImpFiscalTrunca
				: (Boolean) MGECoreParameter.getParameter("com.impfiscal.trunca.vlrtot");

		paramVlrTotalEhPrioridade = cfCached != null ? cfCached.paramVlrTotalEhPrioridade : (Boolean) MGECoreParameter
				.getParameter("com.considera.valor.total.prioridade.faturamento");

		paramDtValRecalcPreco = cfCached != null ? cfCached.paramDtValRecalcPreco
				: (Boolean) MGECoreParameter.getParameter("com.considera.validade.recalc.preco");

		paramLoteAutomatico = cfCached != null ? cfCached.paramLoteAutomatico
				: (Boolean) MGECoreParameter.getParameter("com.controle.validade.lote");

		paramArredondaPercDesc = cfCached != null ? cfCached.paramArredondaPercDesc
				: (Boolean) MGECoreParameter.getParameter("com.arredonda.vlr.desc.uni.item");

		paramPreservaQtdVol = cfCached != null ? cfCached.paramPreservaQtdVol
				: (Boolean) MGECoreParameter.getParameter("com.preserva.quantidade.volume.pedido");

		paramSomaPesoMetroCubico = cfCached != null ? cfCached.paramSomaPesoMetroCubico
				: (Boolean) MGECoreParameter.getParameter("com.fat.somar.peso.metro.pedido");

		// The minimum IRRF value is kept as a double, so a BigDecimal amount with many decimal
		// places may not convert exactly.
		paramVlrCalcIRRF = cfCached != null ? cfCached.paramVlrCalcIRRF
				: ((BigDecimal) MGECoreParameter.getParameter("com.valor.minimo.retencao.irf")).doubleValue();

		paramContratoSoftware = cfCached != null ? cfCached.paramContratoSoftware
				: (Boolean) MGECoreParameter.getParameter("com.contrato.para.software");

		paramCodTipoTituloCompCpa = cfCached != null ? cfCached.paramCodTipoTituloCompCpa
				: ((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.comp.debito")).intValue();

		paramCodTipoTituloCompVda = cfCached != null ? cfCached.paramCodTipoTituloCompVda
				: ((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.comp.credito")).intValue();

		paramNatDevolucao = cfCached != null ? cfCached.paramNatDevolucao
				: ((BigDecimal) MGECoreParameter.getParameter("com.natureza.padrao.devvendas")).intValue();

		paramTaxaNaNota = cfCached != null ? cfCached.paramTaxaNaNota
				: (Boolean) MGECoreParameter.getParameter("com.taxa.boleta.total.nota");

		paramTaxaBolTpv = cfCached != null ? cfCached.paramTaxaBolTpv
				: (Boolean) MGECoreParameter.getParameter("com.taxa.boleta.somente.tpneg.confirmacao");

		paramCopiaRatCen = cfCached != null ? cfCached.paramCopiaRatCen
				: (Boolean) MGECoreParameter.getParameter("com.copia.rateio.faturamento.devolucao");

		paramBloqMatriz = cfCached != null ? cfCached.paramBloqMatriz
				: (Boolean) MGECoreParameter.getParameter("com.bloqueia.venda.prazo.parc.matriz");

		paramAprovarCupomFat = cfCached != null ? cfCached.paramAprovarCupomFat
				: (Boolean) MGECoreParameter.getParameter("com.aprovar.cupom.faturamento");

		paramImpCupomConf = cfCached != null ? cfCached.paramImpCupomConf
				: (Boolean) MGECoreParameter.getParameter("com.imprimir.cupom.conf");

		paramZeraQtdConf = cfCached != null ? cfCached.paramZeraQtdConf
				: (Boolean) MGECoreParameter.getParameter("com.zerar.corte.faturamento");

		paramDevQTipVenda = cfCached != null ? cfCached.paramDevQTipVenda
				: (Boolean) MGECoreParameter.getParameter("com.tipo.negociacao.devolucao");

		paramCACAgrupaTipNegoc = cfCached != null ? cfCached.paramCACAgrupaTipNegoc
				: (Boolean) MGECoreParameter.getParameter("com.agrupa.tipo.negociacao.venda");

		paramCAFAgrupaTipNegoc = cfCached != null ? cfCached.paramCAFAgrupaTipNegoc
				: (Boolean) MGECoreParameter.getParameter("com.agrupa.tipo.negociacao.compra");

		paramUtilizaLocal = cfCached != null ? cfCached.paramUtilizaLocal
				: (Boolean) MGECoreParameter.getParameter("com.utiliza.local");

		paramCodVolProibido = cfCached != null ? cfCached.paramCodVolProibido
				: (String) MGECoreParameter.getParameter("com.codvol.proibido.pedidos.notas");

		// The intercompany adjustment percentage is converted to double. For example, a stored 2.5
		// becomes 2.5, but arbitrary-precision values are rounded.
		paramPercAjusteVendaIntercompany = cfCached != null ? cfCached.paramPercAjusteVendaIntercompany : ((BigDecimal) MGECoreParameter
				.getParameter("com.perc.venda.intercompany")).doubleValue();

		paramQuebraTecAnual = cfCached != null ? cfCached.paramQuebraTecAnual
				: (Boolean) MGECoreParameter.getParameter("com.utiliza.quebra.tecnica.anual");

		// This is the raw stored value. The fallback to 9 when it is 0 is applied further down.
		paramDecVlrVolAlt = cfCached != null ? cfCached.paramDecVlrVolAlt : ((BigDecimal) MGECoreParameter
				.getParameter("com.decimais.calc.volume.alternativo")).intValue();

		paramFatEstPendDir = cfCached != null ? cfCached.paramFatEstPendDir
				: (Boolean) MGECoreParameter.getParameter("com.faturar.estoque.pendente.direto");

		paramFatEstPendConf = cfCached != null ? cfCached.paramFatEstPendConf
				: (Boolean) MGECoreParameter.getParameter("com.confirma.fat.est.deixando.pendente");

		paramExigeConfVda = cfCached != null ? cfCached.paramExigeConfVda
				: (Boolean) MGECoreParameter.getParameter("com.exige.conferencia.entrada");

		paramExigeConfCpa = cfCached != null ? cfCached.paramExigeConfCpa
				: (Boolean) MGECoreParameter.getParameter("com.exige.conferencia.compra");

		paramExigeConfTra = cfCached != null ? cfCached.paramExigeConfTra
				: (Boolean) MGECoreParameter.getParameter("com.exige.conferencia.transferencia");

		paramExigeConfVendaAntesFat = cfCached != null ? cfCached.paramExigeConfVendaAntesFat : (Boolean) MGECoreParameter
				.getParameter("mge.exige.conferencia.pedido.venda.antes.faturamento");

		paramUtilizaStatusLote = cfCached != null ? cfCached.paramUtilizaStatusLote
				: (Boolean) MGECoreParameter.getParameter("com.usa.status.lote");

		// Kept as BigDecimal without conversion, so a null parameter value stays null here instead
		// of failing.
		paramQtdDiasValidadeLaudoPai = cfCached != null ? cfCached.paramQtdDiasValidadeLaudoPai
				: ((BigDecimal) MGECoreParameter.getParameter("com.qtd.dias.validade.laudo.pai"));

		// Kept as BigDecimal without conversion. A null value is stored as null.
		paramCodLocalFatFIFO = cfCached != null ? cfCached.paramCodLocalFatFIFO
				: (BigDecimal) MGECoreParameter.getParameter("com.local.faturamento.com.fifo");

		paramEstoqueMenosReserva = cfCached != null ? cfCached.paramEstoqueMenosReserva
				: (Boolean) MGECoreParameter.getParameter("com.usar.estoque.menos.reserva.fat.estoque");

		paramUsaDescontoEspecialParceiro = cfCached != null ? cfCached.paramUsaDescontoEspecialParceiro
				: MGECoreParameter.getParameterAsBoolean("mge.com.usa.desconto.especial.parceiro");

		paramInibeValidacaoMP = cfCached != null ? cfCached.paramInibeValidacaoMP
				: MGECoreParameter.getParameterAsBoolean("inibe.exibicao.materia.prima.vendas");

		paramConfKitInd = cfCached != null ? cfCached.paramConfKitInd
				: MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");
		
		paramIgnorarValidacaoEstoqueLoteAutomatico = cfCached != null ? cfCached.paramIgnorarValidacaoEstoqueLoteAutomatico
				: MGECoreParameter.getParameterAsBoolean("mgecom.ignorar.validacao.estoque.quando.lote.automatico");		

		paramRecalcCodTribTopCalcDigita = cfCached != null ? cfCached.paramRecalcCodTribTopCalcDigita
				: MGECoreParameter.getParameterAsBoolean("com.recalcular.codtrib.faturar.calcula.digita");
		
		paramDevolverCompraCompleta = cfCached != null ? cfCached.paramDevolverCompraCompleta
				: MGECoreParameter.getParameterAsBoolean("com.devolver.compra.completa.valida.mas.aceita");
		
		paramCalcularImpostosViaProcedure = cfCached != null ? cfCached.paramCalcularImpostosViaProcedure
				: MGECoreParameter.getParameterAsBoolean("mge.calcular.impostos.via.procedure");

		paramHabilitaTipAltDtVenc = cfCached != null ? cfCached.paramHabilitaTipAltDtVenc
				: MGECoreParameter.getParameterAsBoolean("com.habilita.tipo.alteracao.data.vencimento");

		paramFaturamentoPorContato = cfCached != null ? cfCached.paramFaturamentoPorContato
				: MGECoreParameter.getParameterAsBoolean("mgecom.quebra.por.contato.no.faturamento.agrupado");
		
		paramFaturamentoPorEnderecoEntrega = cfCached != null ? cfCached.paramFaturamentoPorEnderecoEntrega
				: MGECoreParameter.getParameterAsBoolean("mgecom.quebra.por.endereco.entrega.no.faturamento.agrupado");
		
		paramCortarItensNaoSeleconados = cfCached != null ? cfCached.paramCortarItensNaoSeleconados
				: MGECoreParameter.getParameterAsBoolean("mgecom.faturamento.cortar.itens.nao.selecionados");
		
		// This check runs after both grouping flags are set, whether they were copied or read. It
		// throws before the local curinga, ORDITENS, AGRUPACONTROLE, EDITMPSOMPRECO,
		// SERVFATPARCMAT and later fields are assigned, so a failed instance keeps their defaults.
		if(paramFaturamentoPorContato && paramFaturamentoPorEnderecoEntrega) {
			throw new Exception("Os parâmetros QBRCONTFATAGP e QBRENDENTFATAGP são incompatíveis. Para continuar o faturamento deslisgue pelo menos um deles.");
		}
		// With no cached instance and com.utiliza.local off, the local curinga is never read and
		// stays null.
		if (cfCached != null) {
			paramCodLocalCuringa = cfCached.paramCodLocalCuringa;
		} else if (paramUtilizaLocal) {
			// This is read only when com.utiliza.local is on; otherwise the field keeps its
			// previous value.
			paramCodLocalCuringa = (BigDecimal) MGECoreParameter.getParameter("com.produto.local.curinga.para.lancamento.pedido");
		}

		// A fresh read of 0 is replaced by 9 decimals, so a value of 0 can never take effect. A
		// cached instance has already been through this replacement, so its value is copied as is.
		if (cfCached != null) {
			paramDecVlrVolAlt = cfCached.paramDecVlrVolAlt;
		} else if (paramDecVlrVolAlt == 0) {
			paramDecVlrVolAlt = 9;
		}

		if (cfCached != null) {
			paramOrdemItens = cfCached.paramOrdemItens;
		} else {
			// A missing ORDITENS row gives ordering 0. Only FinderException is caught; any other
			// failure from the facade propagates out of the initialisation.
			try {
				// The system parameter is looked up by its name together with BigDecimal.ZERO as
				// the primary key.
				DynamicVO parVO = (DynamicVO) dwfEntityFacade
						.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] { "ORDITENS", BigDecimal.ZERO });
				paramOrdemItens = parVO.asInt("INTEIRO");
			} catch (FinderException e) {
				paramOrdemItens = 0;
			}
		}

		if (cfCached != null) {
			paramAgruparControle = cfCached.paramAgruparControle;
		} else {
			try {
				DynamicVO parVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
						"ParametroSistema", new Object[] { "AGRUPACONTROLE", BigDecimal.ZERO });
				paramAgruparControle = parVO.asBoolean("LOGICO");
			} catch (FinderException e) {
				// A missing AGRUPACONTROLE row defaults to true. The other ParametroSistema
				// lookups here default to 0 or false.
				paramAgruparControle = true;
			}
		}

		if (cfCached != null) {
			paramEditMPSomaApenasKit = cfCached.paramEditMPSomaApenasKit;
		} else {
			try {
				DynamicVO parVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
						"ParametroSistema", new Object[] { "EDITMPSOMPRECO", BigDecimal.ZERO });
				// Only an INTEIRO of exactly 1 turns this on. Any other stored number, 2 included,
				// leaves it false.
				paramEditMPSomaApenasKit = parVO.asInt("INTEIRO") == 1;
			} catch (FinderException e) {
				paramEditMPSomaApenasKit = false;
			}
		}

		if (cfCached != null) {
			// A new list is built instead of sharing the cached instance's list, so adding to or
			// removing from this one leaves the cached instance untouched.
			paramTopsPedidoParcMatriz = new ArrayList<BigDecimal>();
			// The BigDecimal elements themselves are shared, which is harmless since BigDecimal is
			// immutable.
			paramTopsPedidoParcMatriz.addAll(cfCached.paramTopsPedidoParcMatriz);
		} else {
			try {
				DynamicVO parVO = (DynamicVO) dwfEntityFacade
						.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] { "SERVFATPARCMAT", BigDecimal.ZERO });
				// INTEIRO and TEXTO are merged into one comma list, with the INTEIRO TOP first.
				// For example, INTEIRO 500 with TEXTO "600,700" gives "500,600,700". INTEIRO 500
				// with no TEXTO gives "500". INTEIRO 0 passes TEXTO unchanged, absent included.
				int topPedidoParcMatriz = parVO.asInt("INTEIRO");
				String topsPedidoParcMatriz = StringUtils.getEmptyAsNull(parVO.asString("TEXTO"));
				// junta a TOP do campo inteiro com a lista do campo texto
				if (topPedidoParcMatriz != 0 && topsPedidoParcMatriz != null) {
					topsPedidoParcMatriz = topPedidoParcMatriz + "," + topsPedidoParcMatriz;
				} else if (topPedidoParcMatriz != 0) {
					topsPedidoParcMatriz = String.valueOf(topPedidoParcMatriz);
				}
				paramTopsPedidoParcMatriz = ListBuilder.buildNumericListFromParameter(topsPedidoParcMatriz);
			} catch (FinderException e) {
				// A missing SERVFATPARCMAT row gives an empty list, so a missing row leaves this
				// field non-null.
				paramTopsPedidoParcMatriz = new ArrayList<BigDecimal>();
			}
		}

		// This is read with intValue, so a fractional stored value is truncated.
		paramDecimaisCusto = cfCached != null ? cfCached.paramDecimaisCusto
				: ((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue();
		paramSeparacaoPorAreaConferencia = cfCached != null ? cfCached.paramSeparacaoPorAreaConferencia : (Boolean) MGECoreParameter
				.getParameter("wms.separacao.area.conferencia");

		paramUtilSmartCard = cfCached != null ? cfCached.paramUtilSmartCard
				: MGECoreParameter.getParameterAsBoolean("mge.core.usar.smartcard.com.serie");

		paramAtualFinalidadeOperacao = cfCached != null ? cfCached.paramAtualFinalidadeOperacao
				: MGECoreParameter.getParameterAsBoolean("com.atualiza.finalidade.faturamento");
	}

	/**
	 * Verifica se o item pode ser incluído na nota, respeitando a quantidade máxima de produtos e serviços por nota.
	 */
	private Pair<Boolean, String> podeIncluir(ResultSet queSomaITE, int totalServicosNota, int totalItensNota) throws Exception {
		// The second value of the returned Pair is the key that was counted. It stays empty when
		// no key applies.
		String nomeContagem = "";
		boolean result = true;

		/* Componente com desconto igual ao valor total (indenização): é incluído sem entrar na contagem. */
		if (this.paramDescIndenizacao && "D".equals(queSomaITE.getString("USOPROD"))
				&& (queSomaITE.getDouble("VLRTOT") == queSomaITE.getDouble("VLRDESC") && queSomaITE.getDouble("VLRDESC") != 0d)) {
			return new Pair<>(result, nomeContagem);
		}

		/*Quando nota estiver com a Top de Brinde Faturamento, o item de Uso "D" deve ser ignorado justamente para não
		contar ele no total dos produtos a serem faturados */
		if (paramTopBrinde == 0 || !"D".equals(queSomaITE.getString("USOPROD")) || temItensAProcessar) {
			// This runs before any counting, so a remessa sequence with nothing left to bill is
			// refused without taking a slot. It applies only when a product or service limit is
			// set.
			if ((totalItensNota > 0 || totalServicosNota > 0)
					/* Em faturamento de remessa, não inclui sequências que não têm saldo a faturar. */
					&& !cfg.isAtualizarQtdAtendida() && cfg.isFaturamentoRemessa()) {

				String keySequenciaFaturada = this.getKeySequenciaFaturada(queSomaITE);

				if (this.resumoOrigemRemessa.containsKey(keySequenciaFaturada) && !this.resumoOrigemRemessa.get(keySequenciaFaturada).podeTentarFaturar()) {
					return new Pair<>(false, "");
				}
			}

			if ("S".equals(queSomaITE.getString("USOPROD"))) {
				if (totalServicosNota > 0) {
					nomeContagem = String.valueOf(queSomaITE.getLong("CODPROD"));
					if (!this.servicosContagem.contains(nomeContagem)) {
						this.servicosContagem.add(nomeContagem);
					}
					// The rejected code stays in the set. With a limit of 3, the fourth distinct
					// CODPROD makes the size 4 > 3, so the item is refused and temItensAProcessar
					// tells the caller another note is needed.
					if (totalServicosNota < this.servicosContagem.size()) {
						this.temItensAProcessar = true;
						result = false;
					}
				}
			} else if (totalItensNota > 0) {
				if (this.paramAgruparControle && !cfg.isFaturarDestinatario()) {
					// When grouping by control, lines with the same product and unit price share
					// one key and take one slot. Otherwise each NUNOTA plus SEQUENCIA pair is its
					// own key.
					nomeContagem = StringUtils.stringZero(queSomaITE.getBigDecimal("CODPROD"), 9) + queSomaITE.getDouble("VLRUNIT");
				} else {
					nomeContagem = StringUtils.stringZero(queSomaITE.getBigDecimal("NUNOTA"), 9) + StringUtils.stringZero(queSomaITE.getBigDecimal("SEQUENCIA"), 9);
				}

				int tipoImpKit = ComercialUtils.getTipoImpressaoItensNota(topFaturaVO.asString("TIPOIMPKIT"), cfg.getSerie());
				boolean ehComponente = "D".equals(queSomaITE.getString("USOPROD"));
				// Which lines take a slot depends on TIPOIMPKIT. With 0, only non-component lines
				// count. With 2, every line counts. With 1, components and lines that are not kits
				// count. ehKit runs its query only under mode 1, for a non-component whose key is
				// not already counted.
				if (!produtosContagem.contains(nomeContagem) && (((tipoImpKit == 0 && !ehComponente)
						|| (tipoImpKit == 2))
						|| (tipoImpKit == 1 && (ehComponente || !ehKit(queSomaITE))))) {
					produtosContagem.add(nomeContagem);
				}
				// The limit counts distinct keys, not lines. Repeated keys never push the count
				// past totalItensNota.
				if (totalItensNota < this.produtosContagem.size()) {
					this.temItensAProcessar = true;
					result = false;
				}
			}
		}

		return new Pair<>(result, nomeContagem);
	}

	/**
	 * The line counts as a kit when TGFVAR links it to itself within the same note (NUNOTA equal
	 * to NUNOTAORIG).
	 */
	private boolean ehKit(ResultSet queSomaITE) throws SQLException, Exception {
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
		queryVar.setNamedParameter("CODPROD", queSomaITE.getBigDecimal("CODPROD"));
		queryVar.setNamedParameter("NUNOTA", queSomaITE.getBigDecimal("NUNOTA"));
		queryVar.setNamedParameter("SEQUENCIA", queSomaITE.getBigDecimal("SEQUENCIA"));

		ResultSet rset = null;
		boolean ehKit = false;
		try {
			rset = queryVar.executeQuery();
			if (rset.next()) {
				ehKit = (rset.getInt(1) > 0);
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queryVar);
		}
		return ehKit;

	}

	private void processaCabFaturaDestinatario(DynamicVO cabVO) throws Exception {
		cabVO.setProperty("NUMNOTA", cabOrigemVO.getProperty("NUMNOTA"));
		cabVO.setProperty("DTENTSAI", cfg.getDtEntSai());
		cabVO.setProperty("DTNEG", cfg.getDtEntSai());
		// DTFATUR copies the DTMOV already on the new header, so DTMOV must be set before this
		// call.
		cabVO.setProperty("DTFATUR", cabVO.asTimestamp("DTMOV"));

		// Usa o parceiro destinatário da origem como parceiro da nota.
		if ((cabOrigemVO.asInt("CODPARC") != cabOrigemVO.asInt("CODPARCDEST")) && (cabOrigemVO.asInt("CODPARCDEST") != 0)) {
			cabVO.setProperty("CODPARC", cabOrigemVO.getProperty("CODPARCDEST"));
			cabVO.setProperty("CODPARCDEST", BigDecimal.ZERO);
		}

		// Atualiza tipo de negociação de acordo com a sugestão de tipo de negociação cadastrada no parceiro.
		BigDecimal codTpv = BigDecimal.ZERO;
		try {
			DynamicVO complementoParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[]{cabVO.getProperty("CODPARC")});
			// TIPMOV P, D or V takes the outgoing suggestion and O, C or E the incoming one. Any
			// other type keeps zero.
			if ("P-D-V".indexOf(cabVO.asString("TIPMOV")) > -1) {
				if (complementoParcVO.asInt("SUGTIPNEGSAID") != 0) {
					codTpv = complementoParcVO.asBigDecimalOrZero("SUGTIPNEGSAID");
				}
			} else if ("O-C-E".indexOf(cabVO.asString("TIPMOV")) > -1) {
				if (complementoParcVO.asInt("SUGTIPNEGENTR") != 0) {
					codTpv = complementoParcVO.asBigDecimalOrZero("SUGTIPNEGENTR");
				}
			}
		} catch (FinderException e) {
		}

		if (cabVO.asInt("CODTIPVENDA") != codTpv.intValue()) {
			cabVO.setProperty("CODTIPVENDA", codTpv);
			cabVO.setProperty("DHTIPVENDA", getDataTpv(codTpv));
		}

		// Define a natureza associada a parcela de pagamento de acordo com o tipo de negociação.
		if (this.naturezaPPGPorCodTipVenda.containsKey(codTpv)) {
			cabVO.setProperty("CODNAT", this.naturezaPPGPorCodTipVenda.get(codTpv));
		} else {
			FinderWrapper ppgsFinder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ? AND this.CODNATPAD <> 0", new Object[]{codTpv});
			// Only the first row is used, so the shortest PRAZO wins, with ties broken by the
			// remaining columns.
			ppgsFinder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
			Collection<?> ppgs = dwfEntityFacade.findByDynamicFinderAsVO(ppgsFinder);
			BigDecimal codNatPad = null;
			if (!ppgs.isEmpty()) {
				DynamicVO ppgVO = ((DynamicVO) ppgs.iterator().next());
				codNatPad = ppgVO.asBigDecimal("CODNATPAD");
				cabVO.setProperty("CODNAT", codNatPad);
			}
			this.naturezaPPGPorCodTipVenda.put(codTpv, codNatPad);
		}

		// Se for faturamento para destinatário não devemos trazer estes valores do cabeçalho de origem
		cabVO.setProperty("CODVEND", cfg.vendedor);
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
		// A null or zero destination partner leaves CODPARC as it came from the origin.
		if (BigDecimalUtil.getValueOrZero(cfg.getCodParcDestino()).intValue() != 0) {
			cabVO.setProperty("CODPARC", cfg.getCodParcDestino());
		}
	}

	private void processaCabFaturaTransbordo(DynamicVO cabVO) throws Exception {
		BigDecimal codTipVenda = null;

		DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{cfg.getCodParcDestino()});

		// Intercompany keeps the origin negotiation type. Otherwise the route destination and its
		// SUGTIPNEGSAID are required, and their absence aborts the header.
		if (cfg.isInterCompany()) {
			codTipVenda = cabOrigemVO.asBigDecimal("CODTIPVENDA");
			cabVO.setProperty("NUTRANSF", cfg.getNuTransf());
		} else {
			cabVO.setProperty("ORDEMCARGA", cfg.getOrdemCarga());
			if (cfg.getCodParcDestino() == null) {
				throw new Exception("Parceiro de destino da rota não informado.");
			}

			DynamicVO cplParcVO = null;
			try {
				cplParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[]{cfg.getCodParcDestino()});
			} catch (FinderException e) {
				// Dados não encontrados
			}

			if ((cplParcVO == null) || (cplParcVO.getProperty("SUGTIPNEGSAID") == null)) {
				throw new Exception("Tipo de negociação não informado no parceiro para destino da rota.");
			} else {
				codTipVenda = cplParcVO.asBigDecimal("SUGTIPNEGSAID");
			}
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

		// This caches the default cost center of the destination's first active seller, storing
		// null when there is none.
		if (this.cenCusVendPorCodParc.containsKey(cfg.codParcDestino)) {
			cabVO.setProperty("CODCENCUS", this.cenCusVendPorCodParc.get(cfg.codParcDestino));
		} else {
			Collection<?> vendedores = dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("Vendedor", "this.CODVEND <> 0 and this.CODPARC = ? and this.ATIVO = 'S'", new Object[]{cfg.codParcDestino}));
			BigDecimal codCenCusPad = null;
			if (!vendedores.isEmpty()) {
				DynamicVO vendVO = ((DynamicVO) vendedores.iterator().next());
				codCenCusPad = vendVO.asBigDecimal("CODCENCUSPAD");
				cabVO.setProperty("CODCENCUS", codCenCusPad);
			}
			this.cenCusVendPorCodParc.put(cfg.codParcDestino, codCenCusPad);
		}
	}

	/**
	 * Copia a previsão de entrega (TGFDTP) do pedido de origem para a nota gerada, localizando a sequência da nota pela ligação TGFVAR.
	 */
	private void incluiPrevisaoEntrega(DynamicVO cabVO) throws Exception {
		// Each delivery forecast of the order is recreated on the new note under the note sequence
		// that TGFVAR links to the order sequence.
		Collection<DynamicVO> previsaoEntregaVOs = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("PrevisaoEntrega",
				"this.NUNOTA = ?", new Object[]{cabOrigemVO.asBigDecimal("NUNOTA")}));
		DynamicVO previsaoVONova = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("PrevisaoEntrega");

		NativeSql query = new NativeSql(jdbcWrapper);
		query.appendSql(" SELECT ");
		query.appendSql("    SEQUENCIA ");
		query.appendSql(" FROM ");
		query.appendSql("    TGFVAR ");
		query.appendSql(" WHERE ");
		query.appendSql("    NUNOTA = :NOTA ");
		query.appendSql("    AND NUNOTAORIG = :PEDIDO ");
		query.appendSql("    AND SEQUENCIAORIG = :SEQUENCIAPEDIDO ");
		query.setNamedParameter("NOTA", cabVO.asBigDecimal("NUNOTA"));
		// One statement serves every forecast, with only PEDIDO and SEQUENCIAPEDIDO rebound. It is
		// released after the loop.
		query.setReuseStatements(true);

		for (DynamicVO previsaoEntregaVO : previsaoEntregaVOs) {
			query.setNamedParameter("PEDIDO", previsaoEntregaVO.asBigDecimal("NUNOTA"));
			query.setNamedParameter("SEQUENCIAPEDIDO", previsaoEntregaVO.asBigDecimal("SEQUENCIA"));
			ResultSet rs = query.executeQuery();
			if (!rs.next()) {
				throw new IllegalStateException("Erro interno: Não é possível copiar a previsão de entrega (TGFDTP). A ligação (TGFVAR) entre Pedido e Nota de entrega futura não foi localizada.");
			}
			previsaoVONova.setProperty("SEQUENCIA", rs.getBigDecimal("SEQUENCIA"));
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

	private BigDecimal processaFaturamento(final Collection<BigDecimal> notasSelecao, String usoProd)
			throws Exception {
		BigDecimal result = BigDecimal.ZERO;

		resumoOrigemRemessa.clear();

		// Each pass of the loop below re-runs queSomaIte and turns the rows it returns into one
		// new destination note. The loop ends on the first pass that finds no rows, unless the
		// stock-validation round at the end of the loop starts another pass.
		validaDAV(cabOrigemVO.asBigDecimal("NUNOTA"));
		final NativeSql queSomaIte = this.abreIte(notasSelecao, usoProd);
		NativeSql queSomaIteGrupo = this.abreIteAgrupada(notasSelecao, usoProd);

		temItensAProcessar = true;
		while (temItensAProcessar) {
			temItensAProcessar = true;
			final ResultSet rset = queSomaIte.executeQuery();
			if (!rset.next()) {
				temItensAProcessar = false;
				// This throws on any pass that finds no rows while all of these hold, even after
				// earlier passes have already created notes.
				if (!temItensAProcessar && (paramTopBrinde == 0) && (paramTopFaturaTabaco == 0)
						&& (this.getTopConsignacao() == 0)
						&& (cabOrigemVO.asInt("TipoOperacao.CODTIPOPERSEPARACAO") == 0)
						&& cfg.isFaturarMarcadoSolCompra()
						&& !cfg.isValidarAntesSegundaFase()) {
					throw new BusinessException("Não existem produtos/quantidades disponíveis para essa operação.");
				}
			} else {
				DynamicVO cabVO = null;
				PersistentLocalEntity cabEntity = null;

				if ("T".equals(this.topFaturaVO.asString("TIPMOV"))) {
					cfg.setTipMovDest("T");
				}
				
				if ("C".equals(this.topFaturaVO.asString("TIPMOV"))) {
					cfg.setTipMovDest("C");
				}
												
				cabEntity = this.incluiCab();
				cabVO = (DynamicVO) cabEntity.getValueObject();

				if (cfg.isValidarEstoqueAntes()) {
					// Advance stock validation stays on only for sale notes ("V") of companies
					// numbered up to 500. In any other case it is off for the rest of this run.
					if ((cabVO.asInt("CODEMP") > 500) || !"V".equals(cabVO.asString("TIPMOV"))) {
						cfg.setValidarEstoqueAntes(false);
					}
				}

				if (cfg.isValidarAntesSegundaFase()) {
					this.ajustarSegundaFase(cabVO);
				}
				if (cfg.isUmaNotaPorPedido() && cfg.isUmaNota()) {
					BigDecimal nuNotaOrig = cabOrigemVO.asBigDecimal("NUNOTA");
					BigDecimal nuNotaDest = cabVO.asBigDecimal("NUNOTA");
					// This is a substring test, so it is true for "P", "O" or "J", and also for
					// any other substring of "P-O-J".
					if ("P-O-J".indexOf(cfg.getTipMov()) > -1) {
						this.duplicarColetaEntrega(nuNotaOrig, nuNotaDest);
					}
				}

				result = this.inclui(cabVO, rset, queSomaIteGrupo, false, false, notasSelecao);

				// A non-zero result is the NUNOTA of the note that inclui created. Zero means this
				// pass produced no note.
				if (result.intValue() != 0) {
					ImpostosHelpper impostosHelpper = new ImpostosHelpper();
					impostosHelpper.carregarNota(cabVO);
					impostosHelpper.atualizaCFO(cabVO.asBigDecimal("NUNOTA"));
				}

				if (cfg.isValidarEstoqueAntes() && (BigDecimalUtil.getValueOrZero(result).intValue() == 0)) {
					final NativeSql queContBoleto = new NativeSql(this.jdbcWrapper);
					queContBoleto.loadSql(CentralFaturamento.class, "queContBoleto.sql");
					queContBoleto.setNamedParameter("CODTIPVENDA", this.codTpv);
					final ResultSet queContBoletoRset = queContBoleto.executeQuery();
					if (queContBoletoRset.getInt(1) == 0) {
						cfg.setValidarAntesSegundaFase(true);
					}
				}

				if (BigDecimalUtil.getValueOrZero(result).intValue() != 0) {

					// The header is read again because inclui has changed the stored note since
					// cabVO was built.
					cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
							new Object[] { result });

					if (cabVO.asBoolean("TipoOperacao.COPIADTPREVORIG")) {
						this.incluiPrevisaoEntrega(cabVO);
					}

					boolean ehRateioCopiado = false;

					boolean forcarCopiaLiberacoesCab = JapeSession.getPropertyAsBoolean(
							"forcar.copia.de.liberacoes.de.limite.tgfcab", false);

					if (cfg.isUmaNotaPorPedido() && cfg.isUmaNota()) {
						BigDecimal nuNotaOrig = cabOrigemVO.asBigDecimal("NUNOTA");
						BigDecimal nuNotaDest = result;

						this.duplicarLancComissao(nuNotaOrig, nuNotaDest);

						this.duplicaLib(nuNotaOrig, nuNotaDest, cabVO.asDymamicVO("TipoOperacao"));

						if (paramCopiaRatCen) {
							ComercialUtils.duplicarRateio(nuNotaOrig, nuNotaDest, this.dwfEntityFacade);
							ehRateioCopiado = true;
						}

					} else if (forcarCopiaLiberacoesCab && cfg.isUmaNota() && this.paramUsaLibLim) {

						BigDecimal nuNotaOrig = cabOrigemVO.asBigDecimal("NUNOTA");
						BigDecimal nuNotaDest = result;

						this.duplicaLib(nuNotaOrig, nuNotaDest, cabVO.asDymamicVO("TipoOperacao"));
					}

					// When the TOP has NAOINCCONF = "S", the note is confirmed only if pending
					// notes may be included. Otherwise confirmarNota alone decides.
					if (cfg.isConfirmarNota() && ("S".equals(this.topFaturaVO.asString("NAOINCCONF"))
							? cfg.isIncluirNotaPendente() : true)) {

						if (paramSTEmbut && "P".equals(cfg.getTipMov())) {
							ImpostosHelpper impostosHelpper = new ImpostosHelpper();
							impostosHelpper.recalculaPrecosSubst(result);
						}

						if (!"S".equals(this.topFaturaVO.asString("BASENUMERACAO")) && podeConfirmar()) {
							boolean confirmarMesmoComAvisos = !this.paramValidarCortadas;
							BarramentoRegra barramento = BarramentoRegra.build(CentralFaturamento.class,
									"regrasConfirmacaoSilenciosa.xml", AuthenticationInfo.getCurrent());

							// The previous value, which may be null, is put back in finally. This
							// keeps the bypass of authority-level approval limited to this one
							// confirmation within the session.
							Boolean oldValue = (Boolean) JapeSession.getProperty("ignorar.liberacao.alcada");
							try {
								if (confirmarMesmoComAvisos) {
									JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.TRUE);
								}

								ConfirmacaoNotaHelper.confirmarNota(cabVO.asBigDecimal("NUNOTA"), barramento,
										confirmarMesmoComAvisos);
							} finally {
								if (confirmarMesmoComAvisos) {
									JapeSession.putProperty("ignorar.liberacao.alcada", oldValue);
								}
							}

							// The note is reloaded because confirmation changes it. cabEntity is
							// also the entity written back at the end of the pass.
							cabEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
									new Object[] { cabVO.asBigDecimal("NUNOTA") });
							cabVO = (DynamicVO) cabEntity.getValueObject();

							if (!barramento.getLiberacoesSolicitadas().isEmpty() || !barramento.getMensagens().isEmpty())
							{
								mensagens.add("Nro Único: " + cabVO.asBigDecimal("NUNOTA") + ". ");
								mensagens.addAll(barramento.getMensagens());
							}

							// If the attribute is missing, printing counts as not optional.
							boolean ehImpressaoOpcional = barramento
									.getAttribute(
											"br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper.Impressao.Opcional") != null
									&& ((Boolean) barramento.getAttribute(
											"br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper.Impressao.Opcional"))
											.booleanValue();

							if (ehImpressaoOpcional) {
								this.notasImpressaoOpcional.add(cabVO.asBigDecimal("NUNOTA"));
							}

							this.impressoesSolicitadas.addAll(barramento.getImpressoesSolicitadas());
						}
					}

					// Rateio is built here only when it was not already copied from the origin
					// note.
					if (!ehRateioCopiado) {

						CentralCabecalhoNota ccn = new CentralCabecalhoNota();
						ccn.inicializaNota(cabVO);
						if ("S".equals(topFaturaVO.asString("RATAUTPROD"))
								&& possuiRateioNaOrigem(cabVO.asBigDecimal("NUNOTA"))) {
							ccn.criarRateioParaNota(false);
						} else {

							if (!ccn.processaRateio()) {
								ccn.criarRateioParaNota();
							}
						}
					}

					cabEntity.setValueObject((EntityVO) cabVO);
					this.notasFaturadas.add(cabVO.asBigDecimal("NUNOTA"));
				}
			}

			// Once items run out with advance stock validation on, that validation is switched off
			// for good. One more pass runs only when queContBoleto counts zero, and that pass runs
			// with second-phase validation on. Otherwise the loop stops.
			if (cfg.isValidarEstoqueAntes() && !temItensAProcessar) {
				temItensAProcessar = true;
				cfg.setValidarEstoqueAntes(false);
				final NativeSql queContBoleto = new NativeSql(this.jdbcWrapper);
				queContBoleto.loadSql(CentralFaturamento.class, "queContBoleto.sql");
				queContBoleto.setNamedParameter("CODTIPVENDA", this.codTpv);
				final ResultSet queContBoletoRset = queContBoleto.executeQuery();
				if (queContBoletoRset.getInt(1) == 0) {
					cfg.setValidarAntesSegundaFase(true);
				} else {
					temItensAProcessar = false;
				}
			}

		} // fim while

		// result holds only the value from the last inclui call, so only that note is approved and
		// confirmed here. Any exception in this block is discarded and the method still returns
		// result.
		if (this.paramAprovarCupomFat && ("S".equals(this.topFaturaVO.asString("CUPOMFISCAL")) || ComercialUtils.ehCFSAT(topFaturaVO))) {
			try {
				final PersistentLocalEntity cabEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
						new Object[] { result });
				final DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();

				if (!cabVO.asBoolean("APROVADO")) {
					cabVO.setProperty("APROVADO", "S");
					cabEntity.setValueObject((EntityVO) cabVO);
				}

				if (this.paramImpCupomConf && podeConfirmar()) {
					boolean confirmarMesmoComAvisos = !this.paramValidarCortadas;
					BarramentoRegra barramento = BarramentoRegra.build(CentralFaturamento.class,
							"regrasConfirmacaoSilenciosa.xml", AuthenticationInfo.getCurrent());
					ConfirmacaoNotaHelper.confirmarNota(cabVO.asBigDecimal("NUNOTA"), barramento,
							confirmarMesmoComAvisos);

					if (!barramento.getLiberacoesSolicitadas().isEmpty() || !barramento.getMensagens().isEmpty()) {
						mensagens.add("Nro Único: " + cabVO.asBigDecimal("NUNOTA") + ". ");
						mensagens.addAll(barramento.getMensagens());
					}

				}

			} catch (final Exception e) {
			}
		}
		// Items of the origin that are still pending are marked as not pending, unless the
		// configuration keeps them pending.
		if ((!cfg.isDeixarItemPendente()) && "S".equals(cabOrigemVO.asString("TipoOperacao.MARCARNAOPENDENTE"))) {
			final Collection<?> itensPendentes = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
					"this.NUNOTA = ? and this.PENDENTE = 'S'", new Object[] { cabOrigemVO.asBigDecimal("NUNOTA") }));
			final Iterator<?> ite = itensPendentes.iterator();

			while (ite.hasNext()) {
				final PersistentLocalEntity iteEntity = (PersistentLocalEntity) ite.next();
				final DynamicVO iteVO = (DynamicVO) iteEntity.getValueObject();
				iteVO.setProperty("PENDENTE", "N");

				iteEntity.setValueObject((EntityVO) iteVO);
			}
		}

		return result;
	}

	/**
	 * Confirmation is blocked only when the TOP's conference happens at moment "C". A TOP with no
	 * conference configuration may confirm.
	 */
	private boolean podeConfirmar() {
		boolean result = true;
		DynamicVO configConferenciaVO = this.topFaturaVO.asDymamicVO("ConfiguracaoConferencia");

		if ((configConferenciaVO != null) && "C".equals(configConferenciaVO.asString("MOMENTOCONFERENCIA"))) {
			result = false;
		}

		return result;
	}

	private void validaDAV(BigDecimal nuNota) throws Exception {
		NativeSql queValidaDAV = new NativeSql(this.jdbcWrapper);
		queValidaDAV.appendSql("SELECT TPO.BASENUMERACAO ");
		queValidaDAV.appendSql("FROM TGFCAB CAB ");
		queValidaDAV.appendSql(" , TGFTOP TPO ");
		queValidaDAV.appendSql("WHERE CAB.NUNOTA = :NUNOTA ");
		queValidaDAV.appendSql("AND TPO.CODTIPOPER = CAB.CODTIPOPER ");
		// Joining on DHALTER = DHTIPOPER picks the TOP version in force when the note was
		// recorded.
		queValidaDAV.appendSql("AND TPO.DHALTER = CAB.DHTIPOPER ");
		queValidaDAV.setNamedParameter("NUNOTA", nuNota);

		ResultSet rset = queValidaDAV.executeQuery();
		// When no row matches, the empty string fails the "A" test. A fiscal coupon TOP then
		// rejects the note.
		String baseNumeracao = rset.next() ? rset.getString("BASENUMERACAO") : "";
		rset.close();

		if (!"A".equals(baseNumeracao) && "S".equals(this.topFaturaVO.asString("CUPOMFISCAL")))
			throw new Exception("Só é permitido faturar para cupom fiscal pedido 'DAV'.");
	}

	public BigDecimal gerarNotaComplementoCupomFiscal(Collection<BigDecimal> notasSelecao, String nuCupons,
			JdbcWrapper jdbc) throws Exception {
		this.jdbcWrapper = jdbc;
		BigDecimal nuNota = null;
		// Only the first selected note becomes the header origin. An empty selection fails here,
		// because next() has no element to return.
		this.abreCabecalhoNotaOrigem(notasSelecao.iterator().next(), true, true);

		topFaturaVO = ComercialUtils.getTopImpFiscal(cabOrigemVO.asBigDecimal("CODEMP"));
		cfg.setSerie(ComercialUtils.getSerieImpFiscal(cabOrigemVO.asBigDecimal("CODEMP")));
		cfg.setTipMov(cabOrigemVO.asString("TIPMOV"));
		cfg.setDtEntSai(TimeUtils.getNow());
		cfg.setAjustarDescontoNegativo(true);

		NativeSql queSomaIte = new NativeSql(this.jdbcWrapper);
		queSomaIte.appendSql(" SELECT * FROM TGFITE WHERE (SEQUENCIA > 0) AND ").appendSql(SQLUtils.buildINClauseByValues("NUNOTA", notasSelecao));

		// For the lot-closing TOP, items with USOPROD 'M' are left out of the complement.
		if (cabOrigemVO.asInt("CODTIPOPER") == this.paramTopFechaLote) {
			queSomaIte.appendSql(" AND (USOPROD <> 'M') ");
		}

		ResultSet rset = queSomaIte.executeQuery();

		if (!rset.next()) {
			throw new Exception("Não encontramos produtos. Cancelando a operação.");
		}

		DynamicVO cabVO = (DynamicVO) this.incluiCab(true).getValueObject();

		// When several notes are merged, the header discounts are the sums over all of them. A
		// null sum is stored as zero.
		if (notasSelecao.size() > 1) {
			NativeSql queSumDescCab = new NativeSql(this.jdbcWrapper);
			queSumDescCab.appendSql(" SELECT SUM(CAB.VLRDESCTOTITEM) AS VLRDESCTOTITEM ");
			queSumDescCab.appendSql(" , SUM(CAB.VLRDESCTOT) AS VLRDESCTOT ");
			queSumDescCab.appendSql(" , SUM(CAB.VLRDESCSERV) AS VLRDESCSERV ");
			queSumDescCab.appendSql(" FROM TGFCAB CAB ");
			queSumDescCab.appendSql(" WHERE CAB.NUNOTA <> 0 ");
			queSumDescCab.appendSql(" AND ").appendSql(SQLUtils.buildINClauseByValues("CAB.NUNOTA", notasSelecao));

			ResultSet rsetQueSumDescCab = queSumDescCab.executeQuery();

			if (rsetQueSumDescCab.next()) {
				cabVO.setProperty("VLRDESCTOTITEM", BigDecimalUtil.getValueOrZero(rsetQueSumDescCab.getBigDecimal("VLRDESCTOTITEM")));
				cabVO.setProperty("VLRDESCTOT", BigDecimalUtil.getValueOrZero(rsetQueSumDescCab.getBigDecimal("VLRDESCTOT")));
				cabVO.setProperty("VLRDESCSERV", BigDecimalUtil.getValueOrZero(rsetQueSumDescCab.getBigDecimal("VLRDESCSERV")));
			}
		}

		cabVO.setProperty("NUMCOTACAO", null);
		cabVO.setProperty("CODFUNC", null);
		// The NFC-e reference takes precedence. A blank nuCupons leaves OBSERVACAO unchanged.
		if (ComercialUtils.ehModeloDocumentoFiscalNFCE(cabOrigemVO)) {
			cabVO.setProperty("OBSERVACAO", "Baseado em NFC-e: " + cabOrigemVO.asBigDecimal("NUNOTA"));
		} else if (StringUtils.getEmptyAsNull(nuCupons) != null) {
			cabVO.setProperty("OBSERVACAO", "CUPOM FISCAL: " + nuCupons);
		}

		nuNota = this.inclui(cabVO, rset, null, true, true, notasSelecao);

		if (nuNota.intValue() != 0) {
			ImpostosHelpper impostosHelpper = new ImpostosHelpper();
			impostosHelpper.carregarNota(cabVO);
			impostosHelpper.atualizaCFO(cabVO.asBigDecimal("NUNOTA"));
		}

		BigDecimal nuNotaOrig = cabOrigemVO.asBigDecimal("NUNOTA");
		this.duplicarLancComissao(nuNotaOrig, nuNota);
		this.duplicarColetaEntrega(nuNotaOrig, nuNota);

		cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		this.duplicaLib(nuNotaOrig, nuNota, cabVO.asDymamicVO("TipoOperacao"));
		if (this.paramCopiaRatCen) {
			ComercialUtils.duplicarRateio(nuNotaOrig, nuNota, this.dwfEntityFacade);
		}
		return nuNota;
	}

	/**
	 * Scales the item totals listed in CAMPOS_TOTAL_ITEM from the original quantity to the
	 * delivered one, rounded to 2 decimals. Example: VLRIPI 30.00 with qtdOri 3 and qtdEnt 1
	 * becomes 10.00.
	 */
	private void proporcional(final DynamicVO itemVO, final BigDecimal qtdOri, final BigDecimal qtdEnt) {

		// A zero or null quantity on either side leaves the item unchanged. This also avoids
		// dividing by zero.
		if ((BigDecimalUtil.getValueOrZero(qtdOri).doubleValue()
				* BigDecimalUtil.getValueOrZero(qtdEnt).doubleValue()) == 0) {
			return;
		}

		for (int i = 0; i < CAMPOS_TOTAL_ITEM.length; i++) {
			final double valor = itemVO.asDouble(CAMPOS_TOTAL_ITEM[i]);
			// With paramDescIndenizacao on, only positive values are scaled. Zero and negative
			// values are kept as they are.
			if ((valor > 0) || !this.paramDescIndenizacao) {
				itemVO.setProperty(CAMPOS_TOTAL_ITEM[i],
						BigDecimalUtil.getRounded(((valor / qtdOri.doubleValue()) * qtdEnt.doubleValue()), 2));
			}
		}
	}

	private static class SessaoFaturamento {
		AuthenticationInfo authInfo;
		/**
		 * Each session gets its own identifier when the object is created.
		 */
		String id = UIDGenerator.getNextID();
		Collection pedidos;

		SessaoFaturamento() {
			id = UIDGenerator.getNextID();
		}
	}

	public boolean recalcularPreco(DynamicVO cabVO, DynamicVO itemVO, DynamicVO cabOrigemVO, DynamicVO topDestinoVO)
			throws Exception {
		boolean refazerDesconto = false;

		// Indemnity discount items whose VLRDESC is nonzero and equals VLRTOT keep their price
		// untouched, and no discount redo is requested.
		if (paramDescIndenizacao && "D".equals(itemVO.asString("USOPROD")) && itemVO.asDouble("VLRTOT") == itemVO.asDouble("VLRDESC")
				&& itemVO.asDouble("VLRDESC") != 0d) {
			return refazerDesconto;
		}

		BigDecimal antVlrUnit = itemVO.asBigDecimalOrZero("VLRUNIT");
		BigDecimal vlrUnit = BigDecimal.ZERO;
		DynamicVO topOrigemVO = cabOrigemVO.asDymamicVO("TipoOperacao");
		DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemVO
				.asBigDecimal("CODPROD") });

		// Any of the cost modes listed here takes the unit price from the product's cost instead
		// of from a price table.
		if (StringUtils.getEmptyAsNull(topDestinoVO.asString("USARPRECOCUSTO")) != null
				&& "R-E-G-M-V-L-Z-S".indexOf(topDestinoVO.asString("USARPRECOCUSTO")) > -1) {
			vlrUnit = ComercialUtils.obtemPrecoCusto(topDestinoVO.asString("USARPRECOCUSTO"), ComercialUtils
					.trimControleEstoque(itemVO.asString("CONTROLE")), ComercialUtils.getEmpresaParaCusto(cabVO
					.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODEMPNEGOC"), cabVO.asString("TIPMOV")), itemVO
					.asBigDecimal("CODLOCALORIG"), itemVO.asBigDecimal("CODPROD"));
		} else if ("D".equals(topOrigemVO.asString("USARPRECOCUSTO")) && "P".equals(topDestinoVO.asString("USARPRECOCUSTO"))) {
			vlrUnit = ComercialUtils.getCotacaoMoeda(cabOrigemVO.asBigDecimal("CODMOEDA"), cabVO.asTimestamp("DTNEG"),
					antVlrUnit);
		} else if ("D".equals(topDestinoVO.asString("USARPRECOCUSTO"))) {
			vlrUnit = ComercialUtils.atualizarValorMoeda(antVlrUnit, cabOrigemVO.asBigDecimal("CODMOEDA"), cabOrigemVO
					.asTimestamp("DTNEG"), cabVO.asTimestamp("DTNEG"));
		} else {
			Timestamp datRecalFat = null;

			// The price table is looked up by billing date, falling back to the movement date when
			// the header has not been billed yet.
			if (cabVO.asTimestamp("DTFATUR") == null) {
				datRecalFat = cabVO.asTimestamp("DTMOV");
			} else {
				datRecalFat = cabVO.asTimestamp("DTFATUR");
			}

			BigDecimal nuTab = ComercialUtils.getNumeroUnicoTabela(cabVO.asBigDecimal("CODEMP"), cabVO
					.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODVEND"), cabVO.asBigDecimal("CODTIPVENDA"), itemVO
					.asBigDecimal("CODLOCALORIG"), datRecalFat);

			vlrUnit = ComercialUtils.obtemPreco3(nuTab, itemVO.asBigDecimal("CODPROD"), itemVO
					.asBigDecimal("CODLOCALORIG"), datRecalFat, itemVO.asString("CONTROLE"));

			vlrUnit = aplicarReducaoFOB(cabVO, prodVO, vlrUnit);

			if (ComercialUtils.ehVenda(cabVO.asString("TIPMOV"))&& CalculoPrecoDinamico.isCalcularPrecoDinamico()) {
				if (calculoPrecoDinamico == null) {
					calculoPrecoDinamico = new CalculoPrecoDinamico();
				}

				CalculoPrecoDinamico.CalculoPrecoDinamicoParam param = new CalculoPrecoDinamico.CalculoPrecoDinamicoParam();
				param.setCabVO(cabVO);
				param.setCodProd(itemVO.asBigDecimalOrZero("CODPROD"));
				// Quantity and total go in as one unit at the unit price so the dynamic result is
				// a unit price; the real quantity only travels as the dynamic quantity.
				param.setQtdNeg(BigDecimal.ONE);
				param.setQtdDinamica(itemVO.asBigDecimalOrZero("QTDNEG"));
				param.setVlrTot(vlrUnit);
				param.setVlrUnit(vlrUnit);

				CalculoPrecoDinamico.CalculoPrecoDinamicoResult result = calculoPrecoDinamico.calcularPreco(param);

				vlrUnit = result.getPrecoDinamico();
			}

			if (prodVO.asInt("CODMOEDA") != 0) {
				vlrUnit = ComercialUtils.getCotacaoMoeda(prodVO.asBigDecimal("CODMOEDA"), cabVO.asTimestamp("DTNEG"),
						vlrUnit);
			}

			// Only a positive price gets the negotiation type's interest or discount.
			if (BigDecimalUtil.getValueOrZero(vlrUnit).doubleValue() > 0d) {
				// aplica juros/desconto do tipo de negociação ao valor unitário
				BigDecimal antPercDesc = itemVO.asBigDecimalOrZero("PERCDESC");
				ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(itemVO
						.asBigDecimal("CODPROD"));
				pui.setVlrUnit(vlrUnit);
				pui.setPercDesc(itemVO.asBigDecimal("PERCDESC"));
				ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, cabVO.asDymamicVO("TipoNegociacao"));
				itemVO.setProperty("VLRUNIT", pui.getVlrUnit());
				itemVO.setProperty("PERCDESC", antPercDesc);//seta o percentual anterior.pois este não deve ser alterado nessa rotina.  
				vlrUnit = itemVO.asBigDecimal("VLRUNIT");
			}

		}

		// The item is rewritten only when the new price is nonzero and differs from the old one;
		// otherwise VLRUNIT, VLRCUS and VLRTOT stay as they were.
		if (BigDecimalUtil.getValueOrZero(vlrUnit).doubleValue() != 0d
				&& BigDecimalUtil.getValueOrZero(antVlrUnit).doubleValue() != BigDecimalUtil.getValueOrZero(vlrUnit)
						.doubleValue()) {
			boolean volumeIgual = prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));
			DynamicVO volAltVO = (!volumeIgual ? UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"),
					itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"), cabVO.asString("TIPMOV")) : null);

			boolean volumeAlternativo = !volumeIgual && volAltVO != null;

			if (volumeAlternativo) {
				// MULTIPVLR turns the standard unit price into the alternative volume's price,
				// e.g. 2.50 with MULTIPVLR 12 gives 30.00.
				vlrUnit = BigDecimalUtil.getRounded(vlrUnit.multiply(volAltVO.asBigDecimal("MULTIPVLR"), mathCtx),
						getDecVlrUnit(itemVO, prodVO));

				itemVO.setProperty("VLRUNIT", vlrUnit);
				itemVO.setProperty("VLRUNIDPAD", itemVO.asBigDecimalOrZero("VLRUNIT"));
				itemVO.setProperty("VLRCUS", itemVO.asBigDecimalOrZero("VLRUNIT"));
			} else {
				itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrUnit, getDecVlrUnit(itemVO, prodVO)));
				itemVO.setProperty("VLRUNIDPAD", itemVO.asBigDecimal("VLRUNIT"));
				// o custo só é arredondado com as casas de custo em compras
				itemVO.setProperty("VLRCUS", ComercialUtils.ehCompra(cabVO.asString("TIPMOV")) ?
				BigDecimalUtil.getRounded(vlrUnit, paramDecimaisCusto) : itemVO.asBigDecimalOrZero("VLRUNIT"));

			}

			// VLRTOT changes below, so a nonzero percentage means the stored VLRDESC no longer
			// matches and the caller is told to redo it.
			if (itemVO.asDouble("PERCDESC") != 0d) {
				refazerDesconto = true;
			}

			itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimal("QTDNEG"), itemVO
					.asBigDecimal("VLRUNIT")));
		}

		return refazerDesconto;
	}

    /**
     * Subtracts the header's FOB discount percentage from sale prices, e.g. 100.00 at 5% loses
     * 5.00 (rounded to DECVLR) and becomes 95.00. A null price comes back as zero.
     */
    private BigDecimal aplicarReducaoFOB(DynamicVO cabVO, DynamicVO prodVO, BigDecimal vlrUnit) throws Exception {
        boolean paramUsaPercDescFobVenda = MGECoreParameter.getParameterAsBoolean("mgecom.usa.perc.desconto.fob.cabecalho.nota.venda");
        boolean ehVenda = ComercialUtils.ehVenda(cabVO.asString("TIPMOV"));

        vlrUnit = BigDecimalUtil.getValueOrZero(vlrUnit);

        if (paramUsaPercDescFobVenda && ehVenda && (cabVO.asDouble("PERCDESCFOB") > 0) && (vlrUnit.doubleValue() != 0d)) {
            BigDecimal percDescFOB = cabVO.asBigDecimalOrZero("PERCDESCFOB");
            BigDecimal reducaoFOB = BigDecimalUtil.getRounded(vlrUnit.multiply(percDescFOB).divide(BigDecimal.valueOf(100L), mathCtx), prodVO.asInt("DECVLR"));
            vlrUnit = vlrUnit.subtract(reducaoFOB, mathCtx);
        }

        return vlrUnit;
    }

    public void refazVlrDesc(DynamicVO itemVO, DynamicVO prodVO) {
		// For example, VLRTOT 100.00 at PERCDESC 3.33 gives 3.33.
		BigDecimal vlrDesc = BigDecimalUtil.getRounded(itemVO.asDouble("VLRTOT") * itemVO.asDouble("PERCDESC") / 100d, 2);
		BigDecimal qtdNeg = itemVO.asBigDecimalOrZero("QTDNEG");

		// The per-unit discount is rounded to the product's decimals and multiplied back, e.g.
		// 10.00 over 3 units gives 3.33 each, so 9.99.
		if (paramArredondaPercDesc) {
			vlrDesc = BigDecimalUtil.getRounded((BigDecimalUtil.getRounded(vlrDesc.doubleValue() / qtdNeg.doubleValue(),
					prodVO.asInt("DECVLR")).doubleValue() * qtdNeg.doubleValue()), 2);
		}

		itemVO.setProperty("VLRDESC", vlrDesc);
	}

	/**
	 * Rejects the whole batch if any order already belongs to another open session. The check and
	 * the insert share one lock, so two users cannot claim the same order. Returns the key of the
	 * new session.
	 */
	private String registrarSessaoFaturamento(Collection pedidos) throws Exception {

		synchronized (faturamentosEmAndamento) {
			ServiceContext ctx = ServiceContext.getCurrent();

			if (ctx == null) {
				throw new Exception("Erro interno. Não existe um ServiceContext disponível.");
			}

			Map.Entry mapEntry;
			SessaoFaturamento sf;
			Iterator ite, ite2;
			BigDecimal nuNota;

			for (ite = faturamentosEmAndamento.entrySet().iterator(); ite.hasNext();) {
				mapEntry = (Map.Entry) ite.next();
				sf = (SessaoFaturamento) mapEntry.getValue();

				for (ite2 = sf.pedidos.iterator(); ite2.hasNext();) {
					nuNota = (BigDecimal) ite2.next();

					if (pedidos.contains(nuNota)) {
						throw new Exception("O pedido " + nuNota + " já está sendo faturado neste momento pelo usuário "
								+ sf.authInfo.getName() + ".\n Verifique seu filtro e tente novamente.");
					}
				}
			}

			SessaoFaturamento novaSessao = new SessaoFaturamento();
			novaSessao.authInfo = (AuthenticationInfo) ctx.getAutentication();
			// Copied so later changes to the caller's collection do not alter the registered set.
			novaSessao.pedidos = new ArrayList(pedidos);
			faturamentosEmAndamento.put(novaSessao.id, novaSessao);

			return novaSessao.id;
		}
	}

	/**
	 * Without an entry for this origin note, cfg keeps whatever currency value it already had.
	 */
	private void setVlrMoeda(Map<BigDecimal, BigDecimal> vlrMoedaPorNota, BigDecimal nunotaOrigem) throws Exception {
		if (vlrMoedaPorNota != null && !vlrMoedaPorNota.isEmpty() && vlrMoedaPorNota.containsKey(nunotaOrigem)) {
			cfg.setVlrMoeda(vlrMoedaPorNota.get(nunotaOrigem));
		}
	}

	/**
	 * Copies the summed values onto the destination item whose SEQUENCIA equals the row's
	 * SEQUENCIAORIG, skipping items whose VLRTOT already matches. VLRUNIT is recomputed from the
	 * total, e.g. 120.00 over 8 units gives 15.0000.
	 */
	private void somarPrecoMP(BigDecimal nuNota) throws Exception {
		NativeSql queSomaMP = new NativeSql(jdbcWrapper);
		queSomaMP.loadSql(CentralFaturamento.class, "queSomaMP.sql");
		queSomaMP.setNamedParameter("NUNOTA", nuNota);
		ResultSet rset = queSomaMP.executeQuery();

		Collection itens;
		DynamicVO itemVO;
		PersistentLocalEntity itemEntity;
		BigDecimal vlrTot;

		while (rset.next()) {
			vlrTot = BigDecimalUtil.getRounded(rset.getDouble("VLRTOT"), 2);
			itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
					"this.NUNOTA = ? and this.SEQUENCIA = ? and this.VLRTOT <> ?", new Object[] { nuNota,
							rset.getBigDecimal("SEQUENCIAORIG"), vlrTot }));

			if (!itens.isEmpty()) {
				itemEntity = (PersistentLocalEntity) itens.iterator().next();
				itemVO = (DynamicVO) itemEntity.getValueObject();
				itemVO.setProperty("VLRTOT", vlrTot);
				itemVO.setProperty("VLRCUS", rset.getBigDecimal("VLRCUS"));
				itemVO.setProperty("VLRDESC", rset.getBigDecimal("VLRDESC"));
				itemVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(
						rset.getDouble("VLRDESC") / rset.getDouble("TOTSEMSERVICO") * 100d, 2));

				itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrTot.doubleValue() / itemVO.asDouble("QTDNEG"), 4));
				itemEntity.setValueObject((EntityVO) itemVO);
			}
		}

		// remove os itens pai que ficaram sem filho na nota
		StringBuffer delPaiSemFilho = new StringBuffer();
		delPaiSemFilho.append("this.NUNOTA = ? ");
		delPaiSemFilho.append("AND this.USOPROD <> 'S' ");
		delPaiSemFilho.append("AND this.USOPROD <> 'D' ");
		delPaiSemFilho.append("AND this.SEQUENCIA NOT IN (SELECT DISTINCT SEQUENCIAORIG FROM TGFVAR V2 WHERE V2.NUNOTA = ? AND V2.NUNOTAORIG = ?) ");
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

		// The four binds fill the four placeholders in order, all with the same note.
		dwfEntityFacade
				.removeByCriteria(new FinderWrapper("ItemNota", delPaiSemFilho.toString(), new Object[] { nuNota,
						nuNota, nuNota, nuNota }));
	}

	/**
	 * A sale billed into a purchase, one note per order, between two different companies becomes a
	 * transfer: the companies swap places and the load order is cleared. The flag is reset
	 * otherwise, so it never carries over from an earlier note.
	 */
	private void swapCodEmp(DynamicVO cabVO) {
		if (cfg.umaNotaPorPedido && "C".equals(cfg.getTipMovDest()) && "V".equals(cabOrigemVO.asString("TIPMOV"))
				&& cabVO.asInt("CODEMP") != cabVO.asInt("CODEMPNEGOC")) {
			BigDecimal swap = cabVO.asBigDecimal("CODEMP");
			cabVO.setProperty("CODEMP", cabVO.getProperty("CODEMPNEGOC"));
			cabVO.setProperty("CODEMPNEGOC", swap);
			cabVO.setProperty("ORDEMCARGA", null);
			transfVendaCompra = true;
		} else {
			transfVendaCompra = false;
		}
	}

	/**
	 * Runs once per instance. The flag is also set when the destination is not a sale, and it
	 * stays false only if the check throws.
	 */
	private void validaDtFaturamento() throws Exception {
		if (!validouDtFaturamento && "V".equals(cfg.getTipMovDest())) {
			NativeSql queMaxDT = new NativeSql(jdbcWrapper);
			queMaxDT.appendSql("SELECT MAX(DTFATUR) ");
			queMaxDT.appendSql("FROM TGFCAB CAB ");
			queMaxDT.appendSql("WHERE CAB.DTFATUR > :DTFAT ");
			queMaxDT.appendSql("AND CAB.TIPMOV IN ('V','D') ");
			// Compares against the very end of the billing day, so notes billed later that same
			// day do not block it.
			Calendar cal = new GregorianCalendar();
			cal.setTimeInMillis(cfg.getDtFaturamento().getTime());
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			cal.set(Calendar.MILLISECOND, 999);
			queMaxDT.setNamedParameter("DTFAT", new Timestamp(cal.getTimeInMillis()));
			ResultSet rset = queMaxDT.executeQuery();
			if (rset.next() && rset.getTimestamp(1) != null
					&& rset.getTimestamp(1).getTime() > cfg.getDtFaturamento().getTime()) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				throw new Exception("Existe faturamento posterior a esta data: " + sdf.format(cfg.getDtFaturamento()));
			}
		}
		validouDtFaturamento = true;
	}

	private ComercialUtils.ResultadoValidaEstoque validaEstoque(DynamicVO itemVO, DynamicVO cabVO) throws Exception {
		ComercialUtils.ResultadoValidaEstoque rve = null;

		// When this parameter equals 1 the method throws before any stock check, so every later
		// use of editMPSomaApenasKit sees false.
		final boolean editMPSomaApenasKit = ((BigDecimal) MGECoreParameter.getParameter("com.soma.preco.mp.apenas.kit")).intValue() == 1 ? true
				: false;

		if (editMPSomaApenasKit) {
			throw new IllegalArgumentException(
					"Tipo de configuração no parâmetro 'EDITMPSOMPRECO' com valor inteiro não suportado");
		}

		// Verifica se o item reserva estoque e se a top valida estoque
		boolean isItemReservando = "S".equals(itemVO.asString("RESERVA"));

		boolean topValidaEstoque = isItemReservando && "S".equals(topFaturaVO.asString("VALEST"));

		boolean usaLocalCuringa = paramUtilizaLocal && (itemVO.asInt("CODLOCALORIG") != 0)
				&& ((paramCodLocalCuringa != null) && (paramCodLocalCuringa.intValue() == itemVO.asInt("CODLOCALORIG")));

		// A negative product means the item takes stock out. For example, ATUALESTOQUE -1 with
		// QTDNEG 5 gives -5, and ATUALESTOQUE 1 with QTDNEG -5 also gives -5.
		boolean isItemBaixando = itemVO.asInt("ATUALESTOQUE") * itemVO.asDouble("QTDNEG") < 0;
		// Items flagged for production use skip stock validation unless the service stock-update
		// parameter is on.
		boolean ignoraValidacao = "S".equals(itemVO.asString("USOPROD")) && !MGECoreParameter.getParameterAsBoolean("com.atualiza.estoque.servico");

		/*
		 * Só validar quando a top valida estoque ou quando o item baixa estoque numa top de baixa
		 */
		if (!ignoraValidacao && ((!usaLocalCuringa && topValidaEstoque) || (ehTopBaixa(itemVO) && isItemBaixando) || topValidaEstoque)) {

			/* Verifica a top usada para reservar para liberar a reserva sem informar qual o lote */
			DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

			// A missing TOP counts as not a reserve TOP, and the short-circuit below then keeps
			// topVO.asBoolean from running on null.
			boolean ehTopReserva = topVO != null ? "R".equals(topVO.getProperty("ATUALEST")) : false;

			String controle = itemVO.asString("CONTROLE");
			if (ehTopReserva && topVO.asBoolean("RESERVASEMLOTE") && StringUtils.isEmpty(controle)) {
				// A reserve TOP that allows reserving without a lot validates against every lot
				// when the item has no lot.
				controle = "[TODOS]";
			}

			rve = ComercialUtils.validaEstoque(itemVO.asBigDecimal("CODEMP"), itemVO.asBigDecimal("CODLOCALORIG"),
					itemVO.asBigDecimal("CODPROD"), controle, itemVO.asString("STATUSLOTE"), isItemReservando);

			if ("I".equals(rve.getValEst())) {
				throw new Exception(new StringBuilder().append("Produto ").append(itemVO.asBigDecimalOrZero("CODPROD"))
						.append(" inativo ou inexistente na tabela de Estoque.").toString());
			}

			// A shortage needs all of these: billing may not go into stock, the stock quantity
			// (null counts as zero) is below the absolute negotiated quantity, and valEst is set
			// and not "N". For example, qtdEst 3 with QTDNEG -5 compares 3 < 5 and is a shortage.
			if (!cfg.isFaturaEmEstoque() && (BigDecimalUtil.getValueOrZero(rve.getQtdEst()).doubleValue() < Math.abs(itemVO.asDouble("QTDNEG")))
					&& StringUtils.getEmptyAsNull(rve.getValEst()) != null && !"N".equals(rve.getValEst())) {

				DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
						new Object[] { itemVO.asBigDecimal("CODPROD") });

				StringBuffer msg = new StringBuffer().append("Estoque insuficiente para: ").append(itemVO.asBigDecimalOrZero("CODPROD")).append(" - ")
						.append(prodVO.asString("DESCRPROD"));

				// With "A" the shortage does not throw here; it goes to the release-request and
				// message collections.
				if ("A".equals(rve.getValEst())) {
					EstoqueHelpper.validarLiberacaoEstoque(cabVO, itemVO, rve.getQtdEst().doubleValue(), liberacoesSolicitadas, mensagens);
				} else {
					// Only transfers whose stock check returned "S" or "G" get the extra company
					// and location checks; every other case ends in the IllegalStateException
					// below.
					if ("T".equals(cabVO.asString("TIPMOV")) && !editMPSomaApenasKit
							&& ("S".equals(rve.getValEst()) || "G".equals(rve.getValEst()))) {
						NativeSql queCountEmpSoma = new NativeSql(jdbcWrapper);
						queCountEmpSoma.loadSql(this.getClass(), "queCountEmpSoma.sql");
						queCountEmpSoma.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
						ResultSet rsetCountEmpSoma = queCountEmpSoma.executeQuery();

						if (rsetCountEmpSoma.next()) {
							if ("S".equals(rve.getValEst())) {
								// With "S", a note spanning more than one company blocks the item.
								if (rsetCountEmpSoma.getBigDecimal("COUNTEMP").intValue() > 1) {
									throw new Exception(new StringBuilder(msg.toString()).append(". Este item não será efetivado.").toString());
								}
							}
							if ("G".equals(rve.getValEst())) {
								if (itemVO.asBigDecimalOrZero("CODLOCALORIG").intValue() != 0) {
									DynamicVO localFinanceiroVo = (DynamicVO) dwfEntityFacade
											.findEntityByPrimaryKeyAsVO("LocalFinanceiro", itemVO.asBigDecimalOrZero("CODLOCALORIG"));
									// With "G", a source location that validates stock on its own
									// blocks the item.
									if (localFinanceiroVo.asBoolean("VALESTINDEP")) {
										throw new Exception(new StringBuilder(msg.toString()).append(". Este item não será efetivado.").toString());
									}
								}
							}
							if ("S".equals(rve.getValEst())) {
								if (itemVO.asBigDecimalOrZero("CODLOCALORIG").intValue() != 0) {
									NativeSql queContLoc = new NativeSql(jdbcWrapper);
									queContLoc.loadSql(this.getClass(), "queContLoc.sql");
									queContLoc.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
									queContLoc.setNamedParameter("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
									ResultSet rsetContLoc = queContLoc.executeQuery();

									// With "S", more than one location entry for this item blocks
									// it.
									if (rsetContLoc.next() && (rsetContLoc.getBigDecimal("QTD").intValue() > 1)) {
										throw new Exception(new StringBuilder(msg.toString()).append(". Este item não será efetivado.").toString());
									}
								}
							}
						}
					} else {
						StringBuffer exc = new StringBuffer();
						exc.append(new StringBuilder().append("Pedido número único: <b>").append(cabOrigemVO.asBigDecimalOrZero("NUNOTA")).append("</b>.")
								.toString()).append("\n");
						exc.append(new StringBuilder().append("Estoque insuficiente para ").append(itemVO.asBigDecimal("CODPROD")).append(" - ")
								.append(prodVO.asString("DESCRPROD")).toString());

						if (StringUtils.getEmptyAsNull(itemVO.asString("CONTROLE")) != null) {
							exc.append(new StringBuilder().append(" Lote: ").append(itemVO.asString("CONTROLE")).toString());
						}

						exc.append("\n<b>Este item não será efetivado.</b>");
						// This path throws IllegalStateException with an HTML-marked message,
						// unlike the plain Exception used by the transfer checks.
						throw new IllegalStateException(exc.toString());
					}
				}
			}
		} else {
			// When no validation applies the result reports zero stock and "N", so callers can
			// tell that nothing was checked.
			rve = new ComercialUtils.ResultadoValidaEstoque();
			rve.qtdEst = BigDecimal.ZERO;
			rve.valEst = "N"; // Não valida estoque
		}

		return rve;
	}

	private void validaExigenciaConf(Collection<BigDecimal> notasSelecao) throws Exception {
		boolean paramExigeConf = false;
		// TIPMOV picks the sale, purchase or transfer confirmation parameter; any other type
		// leaves the flag false.
		if ("P-V-D".indexOf(cfg.getTipMov()) > -1) {
			paramExigeConf = paramExigeConfVda;
		} else if ("O-C-E".indexOf(cfg.getTipMov()) > -1) {
			paramExigeConf = paramExigeConfCpa;
		} else if ("T".equals(cfg.getTipMov())) {
			paramExigeConf = paramExigeConfTra;
		}

		// A finalidade dessa primeira consulta é verificarmos se a Top vai fazer conferência.
		if (notasSelecao.size() > 0) {
			DynamicVO cabVO;
			DynamicVO topOrigemVO;
			DynamicVO topFaturamentoVO;
			BigDecimal codTop;
			for (BigDecimal nuNota : notasSelecao) {
				try {
					cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
					topOrigemVO = cabVO.asDymamicVO("TipoOperacao");
				} catch (FinderException e) {
					throw new Exception("Não encontramos a nota.");
				}

				// The origin TOP's destination is used only when the configuration allows it and
				// the destination is nonzero; otherwise the configured TOP is required.
				if (cfg.usaTopDestino && (topOrigemVO.asInt("CODTIPOPERDESTINO") != 0)) {
					codTop = topOrigemVO.asBigDecimal("CODTIPOPERDESTINO");
				} else {
					if (cfg.getCodTipOper() == null) {
						throw new Exception("Erro interno: o Tipo de Operação não foi informado.");
					}
					codTop = cfg.getCodTipOper();
				}

				topFaturamentoVO = getTipoOperacao(codTop);
				// A TOP that demands conference blocks billing unless items are left pending or
				// the movement type is "O".
				if (topFaturamentoVO.asBoolean("EXIGECONF") && !cfg.isDeixarItemPendente() && !"O".equals(cfg.tipMov)) {
					throw new Exception("Top exige conferência");
				}

			}
		} else {
			// With no notes selected only the configured TOP is checked.
			DynamicVO topFaturamentoVO = getTipoOperacao(cfg.getCodTipOper());
			if (topFaturamentoVO.asBoolean("EXIGECONF") && !cfg.isDeixarItemPendente() && !"O".equals(cfg.tipMov)) {
				throw new Exception("Top exige conferência");
			}
		}

		// Verificar se a conferência é obrigatória
		if ((paramExigeConf && "P-O-V-C-D-E".indexOf(cfg.getTipMov()) > -1)
				|| (paramExigeConfVendaAntesFat && "P".equals(cfg.getTipMov()))) {
			// Na opção 'Deixar itens pendentes' não validar se está aprovado
			if (cfg.isDeixarItemPendente() && "O".equals(cfg.tipMov)) {
				NativeSql sql = new NativeSql(jdbcWrapper);

				sql.appendSql(" SELECT COUNT(1) FROM TGFCOI WHERE ");

				sql.appendSql(SQLUtils.buildINClauseByValues("NUNOTAORIG", notasSelecao));

				ResultSet rset = sql.executeQuery();

				if (rset.next() && rset.getInt(1) == 0) {
					throw new Exception("Pedido sem nenhuma conferência.");
				}
			} else {
				NativeSql sql = new NativeSql(jdbcWrapper);

				sql.appendSql(" SELECT COUNT(1) FROM TGFCAB WHERE APROVADO = 'N' AND ");

				sql.appendSql(SQLUtils.buildINClauseByValues("NUNOTA", notasSelecao));

				ResultSet rset = sql.executeQuery();

				if (rset.next() && rset.getInt(1) > 0) {
					// A single unapproved note fails the whole selection; the message names it an
					// order for P, O or J.
					if ("P-O-J".indexOf(cfg.tipMov) > -1) {
						throw new Exception("Pedido não aprovado por conferência.");
					} else {
						throw new Exception("Nota não aprovada por conferência.");
					}
				}
			}
		}
	}

	/**
	 * Em pedidos, quando o parâmetro de faturamento direto de estoque pendente está ligado, desliga o
	 * faturamento de estoques com conferência pendente.
	 */
	private void validaParamFatEstPendConf() {
		if ("P".equals(cfg.getTipMov())) {
			if (paramFatEstPendDir) {
				paramFatEstPendConf = false;
			}
		}
	}

	private void validarContaEmpresa(BigDecimal nuNota, DynamicVO contaVO, boolean contab) throws Exception {
		NativeSql queEmpresas = new NativeSql(jdbcWrapper);

		StringBuffer sql = new StringBuffer();
		sql.append("SELECT DISTINCT CODEMP ");
		sql.append("FROM  TGFFIN ");
		sql.append("WHERE NUNOTA =  :NUNOTA AND ");
		sql.append("      CODEMP >= :EMPINI AND ");
		sql.append("      CODEMP <= :EMPFIM ");

		queEmpresas.setNamedParameter("NUNOTA", nuNota);

		// Accounting runs look at companies 1 to 500 and other runs at 501 to 999, both ends
		// inclusive.
		if (contab) {
			queEmpresas.setNamedParameter("EMPINI", BigDecimal.ONE);
			queEmpresas.setNamedParameter("EMPFIM", BigDecimal.valueOf(500));
		} else {
			queEmpresas.setNamedParameter("EMPINI", BigDecimal.valueOf(501));
			queEmpresas.setNamedParameter("EMPFIM", BigDecimal.valueOf(999));
		}

		ResultSet rset = queEmpresas.executeQuery(sql);

		// Only exclusive accounts are checked; they pass if any financial company in the range
		// matches the account's company.
		if ("S".equals(contaVO.asString("EXCLUSIVA"))) {
			while (rset.next()) {
				if (contaVO.asInt("CODEMP") == rset.getInt("CODEMP")) {
					return;
				}
			}

			throw new Exception("Conta exclusiva de outra empresa.");
		}
	}

	private void validarContrato(Collection<DynamicVO> notasSelecao) throws Exception {
		int numContrato = 0;
		for (DynamicVO notaSelecionadaVO : notasSelecao) {
			// Zero counts as unset, so notes without a contract at the head of the list are
			// accepted; once a number is taken, every later note must carry it.
			if (numContrato == 0) {
				numContrato = notaSelecionadaVO.asInt("NUMCONTRATO");
			} else if (numContrato != notaSelecionadaVO.asInt("NUMCONTRATO")) {
				throw new Exception("Não é permitido juntar notas de contratos diferentes.");
			}
		}
	}

	private void validarProduto(BigDecimal codTipOper, BigDecimal codProd, BigDecimal codGrupoProd, BigDecimal codLocal) throws Exception {
		// The result is cached per TOP, so the restriction lookup runs once per TOP for this
		// instance.
		Boolean temRestricao = temRestricaoProdutoPorTop.get(codTipOper);

		if (temRestricao == null) {
			Collection<?> restricoesTop = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("RestricaoTop",
					"this.CODTIPOPER = ? and this.RESTRICAO in ('S', 'N') and this.TIPREST in ('P', 'G', 'B')", new Object[] { codTipOper }));
			temRestricao = !restricoesTop.isEmpty();
			temRestricaoProdutoPorTop.put(codTipOper, temRestricao);
		}

		if (temRestricao) {
			RestricaoTopUtil.validarProduto(codTipOper, codProd, codGrupoProd, codLocal);
		}
	}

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

		if (rset.next()) {
			String uf = rset.getString(1);
			// A company in MG always raises the Z-reduction error, other states pass, and a
			// company whose state cannot be resolved also raises.
			if ("MG".equalsIgnoreCase(uf)) {
				throw new Exception(
						"Só será permitido gerar nota de venda como CUPOM FISCAL amanhã.\nMOTIVO: Já houve redução Z hoje.");
			}
			return;
		}
		throw new Exception(
				new StringBuilder().append("Não foi possível obter a UF da empresa ").append(codEmp).append(". Verifique as configurações da empresa.\n")
						.toString());
	}

	private void validarRestricaoExcecao(DynamicVO cabVO) throws Exception {
		BigDecimal codTipOper = cabVO.asBigDecimalOrZero("CODTIPOPER");

		// This cache is separate from the product cache because its finder has no TIPREST filter.
		Boolean temRestricao = temRestricaoPorTop.get(codTipOper);
		if (temRestricao == null) {
			Collection<?> restricoesTop = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("RestricaoTop",
					"this.CODTIPOPER = ? and this.RESTRICAO in ('S', 'N')", new Object[] { codTipOper }));
			temRestricao = !restricoesTop.isEmpty();

			temRestricaoPorTop.put(codTipOper, temRestricao);
		}

		if (temRestricao) {
			RestricaoTopUtil.validarRestricaoExcecaoFaturamento(cabVO, AuthenticationInfo.getCurrent().getUserID(), cabOrigemVO);
		}
	}

	/**
	 * Collects warnings, errors and pending approval requests during a validation that does not
	 * throw. Each list starts empty and only grows.
	 */
	public static class ResultadoValidacaoSilenciosa {
		private Collection<String> avisos;
		private Collection<String> erros;
		private Collection<LiberacaoSolicitada> liberacoesSolicitadas;

		public ResultadoValidacaoSilenciosa() {
			this.avisos = new ArrayList<String>();
			this.erros = new ArrayList<String>();
			this.liberacoesSolicitadas = new ArrayList<LiberacaoSolicitada>();
		}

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

	private boolean validarSilencioso(DynamicVO cabVO) throws Exception {
		ResultadoValidacaoSilenciosa rvs = new ResultadoValidacaoSilenciosa();

		// Se nao for de venda entao nao precisa validar nada...
		if ("V-P-L".indexOf(cabVO.asString("TIPMOV")) < 0)
			return true;

		// Se nao for informado parceiro entao nao tem nada para ser feito aqui
		if (cabVO.asInt("CODPARC") == 0)
			return true;

		DynamicVO parcVO = (DynamicVO) cabVO.asDymamicVO("Parceiro");

		// Se nao estiver bloqueado e houver uma observacao, entao apresentar um alerta ao usuario
		if ((!"S".equals(parcVO.asString("BLOQUEAR"))) && StringUtils.getEmptyAsNull(parcVO.asString("MOTBLOQ")) != null)
			rvs.addAviso("  Aviso: " + parcVO.asString("MOTBLOQ"));
		if (ComercialUtils.consumidorOuAVista(cabVO)) {
			// Parceiro bloqueado com motivo informado gera erro
			if ("S".equals(parcVO.asString("BLOQUEAR")) && StringUtils.getEmptyAsNull(parcVO.asString("MOTBLOQ")) != null)
				rvs.addErro("  Erro: " + parcVO.asString("MOTBLOQ"));
		}
		DynamicVO tpvVO = (DynamicVO) cabVO.asDymamicVO("TipoNegociacao");
		// The term check applies only when the negotiation type asks for it and the partner has
		// PRAZOPAG filled in. A null PRAZOPAG skips it, and 0 means credit terms are blocked.
		if ("S".equals(tpvVO.asString("VALPRAZOCLIENTE")) && (parcVO.getProperty("PRAZOPAG") != null)) {
			if (parcVO.asInt("PRAZOPAG") == 0)
				rvs.addErro("  Erro: Prazo bloqueado no cadastro de Parceiros.");
		}
		// A blocked partner always gives an error here. The parent company (matriz) is looked up
		// only when the partner itself is not blocked, the flag is on, and CODPARCMATRIZ points to
		// a different partner.
		if ("S".equals(parcVO.asString("BLOQUEAR"))) {
			rvs.addErro("  Erro: Venda \u00e0 prazo bloqueada. Motivo: " + parcVO.asString("MOTBLOQ"));
		} else if (paramBloqMatriz && (parcVO.asInt("CODPARCMATRIZ") != 0) && (parcVO.asInt("CODPARCMATRIZ") != parcVO.asInt("CODPARC"))) {
			DynamicVO parcMatrizVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { parcVO.asBigDecimal("CODPARCMATRIZ") });
			if ("S".equals(parcMatrizVO.asString("BLOQUEAR"))) {
				rvs.addErro("  Erro: Venda \u00e0 prazo bloqueada pela Matriz. Motivo: " + parcMatrizVO.asString("MOTBLOQ"));
			}
		}

		// When no limit is set, any existing approval request for event 5 on this note is removed.
		// When a limit applies, the request is sent to LiberacaoAlcadaHelper instead.
		boolean apagar = true;

		if (cabVO.asInt("PRAZOMEDMAX") != 0) {
			int limite = tpvVO.asInt("PRAZOMEDMAX");
			int total = ComercialUtils.prazoMedio(cabVO, dwfEntityFacade);
			apagar = false;
			BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
			// AD_REQUISIT is read only if that column exists in TGFCAB and is filled in. Otherwise
			// the requester is the logged-in user.
			if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && (!BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))))
				codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
			LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 5,
					BigDecimalUtil.ZERO_VALUE, "", BigDecimal.valueOf(limite), BigDecimal.valueOf(total), BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, codRequisit);
			liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
			liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
			LiberacaoAlcadaHelper.processarLiberacao(liberacao);

			if (liberacao.isPendente()) {
				rvs.addLiberacaoSolicitada(liberacao);
				rvs.addAviso("  Aguardando Libera\u00e7\u00e3o: Prazo m\u00e9dio de vencimento maior que o permitido no Tipo de Negocia\u00e7\u00e3o.");
			}
		}

		if (apagar)
			apagaSolicitacoEvento(cabVO.asBigDecimal("NUNOTA"), 5);
		// Reset so that the event 6 check below decides its own cleanup independently of event 5.
		apagar = true;

		if (cabVO.asInt("PRAZOMAX") != 0) {
			int limite = cabVO.asInt("PRAZOMAX");
			int total = ComercialUtils.prazoMaxMin(cabVO, dwfEntityFacade, 0);
			apagar = false;
			BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
			if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && (!BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))))
				codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
			LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 6, BigDecimalUtil.ZERO_VALUE, "",
					BigDecimal.valueOf(limite), BigDecimal.valueOf(total), BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, codRequisit);
			liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
			liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));

			LiberacaoAlcadaHelper.processarLiberacao(liberacao);

			if (liberacao.isPendente()) {
				rvs.addLiberacaoSolicitada(liberacao);
				rvs.addAviso("  Aguardando Libera\u00e7\u00e3o: Prazo de vencimento maior que o m\u00e1ximo permitido no Tipo de Negocia\u00e7\u00e3o.");
			}
		}

		if (apagar)
			apagaSolicitacoEvento(cabVO.asBigDecimal("NUNOTA"), 6);

		return mensagens.isEmpty();
	}

	private void atualizaDtValidade(DynamicVO itemVO) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		// CODPARC = 0 limits the search to stock rows not tied to a partner. The location is the
		// item's origin location.
		String where = "this.CODPROD = ? AND this.CODLOCAL = ? AND this.CONTROLE = ? AND this.CODEMP = ? AND this.CODPARC = 0";
		Object[] args = new Object[] { itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"), itemVO.asBigDecimal("CODEMP") };
		FinderWrapper estoqueFinder = new FinderWrapper("Estoque", where, args);
		Collection<PersistentLocalEntity> estoqueEntities = dwfFacade.findByDynamicFinder(estoqueFinder);
		if (!estoqueEntities.isEmpty()) {
			for (PersistentLocalEntity estoqueEntity : estoqueEntities) {
				DynamicVO estoqueVO = (DynamicVO) estoqueEntity.getValueObject();
				estoqueVO.setProperty("DTVAL", this.ultimaDtValidade);
				estoqueEntity.setValueObject(estoqueVO);
			}
		} else {
			// No stock row at the origin location. Rows anywhere with the same product, lot and
			// expiry date supply the manufacture date and barcode. One zero-quantity row is
			// created for each match, at the item's CODLOCAL. If nothing matches, nothing is
			// created.
			String whereDtFab = "this.CODPROD = ? AND this.CONTROLE = ? AND onlydate(this.DTVAL) = onlydate(?) AND CODPARC = 0";

			Object[] argsDtFab = new Object[] { itemVO.asBigDecimal("CODPROD"), itemVO.asString("CONTROLE"),
					this.ultimaDtValidade };

			FinderWrapper finderDtFab = new FinderWrapper("Estoque", whereDtFab, argsDtFab);
			Collection<DynamicVO> estoquesDtFab = dwfFacade.findByDynamicFinderAsVO(finderDtFab);
			for (Iterator<DynamicVO> itEst = estoquesDtFab.iterator(); itEst.hasNext();) {
				DynamicVO estoqueDtFabVO = itEst.next();
				DynamicVO estoqueVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Estoque");
				estoqueVO.setProperty("CODPROD", itemVO.asBigDecimal("CODPROD"));
				estoqueVO.setProperty("CODLOCAL", itemVO.asBigDecimal("CODLOCAL"));
				estoqueVO.setProperty("CODEMP", itemVO.asBigDecimal("CODEMP"));
				estoqueVO.setProperty("CONTROLE", itemVO.asString("CONTROLE"));
				estoqueVO.setProperty("ESTOQUE", BigDecimal.ZERO);
				estoqueVO.setProperty("DTVAL", this.ultimaDtValidade);
				estoqueVO.setProperty("DTFABRICACAO", estoqueDtFabVO.asTimestamp("DTFABRICACAO"));
				estoqueVO.setProperty("CODBARRA", estoqueDtFabVO.asString("CODBARRA"));
				dwfFacade.createEntity("Estoque", estoqueVO);
			}
		}

	}

	private void arrumarCSTIPI(String tipMov, DynamicVO itemVO, DynamicVO cabVO) {
		BigDecimal cstIpi = itemVO.asBigDecimalOrZero("CSTIPI");
		String calcIcms = this.topFaturaVO.asString("CALCICMS");

		boolean topNaoCalculaDigita = "B".equals(calcIcms);
		// Rewrites CST IPI only when CALCICMS is D or B. Codes 0-49 are for entries and 50-99 for
		// exits. Types D and C move an exit code to its entry pair (50 -> 0, 99 -> 49), and type E
		// moves an entry code to its exit pair (3 -> 53).
		if ("D".equals(calcIcms) || topNaoCalculaDigita) {
			if ("D".equals(tipMov)) {
				if ((cstIpi.intValue() >= 50) && (cstIpi.intValue() <= 99)) {
					itemVO.setProperty("CSTIPI", cstIpi.subtract(BigDecimal.valueOf(50)));
				}
			} else if ("E".equals(tipMov)) {
				if ((cstIpi.intValue() >= 0) && (cstIpi.intValue() <= 49)) {
					// The -1 code for E applies only when CALCICMS is B. For C the same item test
					// applies whatever CALCICMS is.
					if (topNaoCalculaDigita && itemVO.asDouble("QTDNEG") > 0 && itemVO.asDouble("VLRIPI") > 0 && !cabVO.asBoolean("Empresa.EmpresaFinanceiro.TRABCOMIPI")) {
						// Item com IPI em empresa que nao trabalha com IPI: CST IPI fica como -1
						itemVO.setProperty("CSTIPI", BigDecimal.ONE.negate());
					} else {
						itemVO.setProperty("CSTIPI", cstIpi.add(BigDecimal.valueOf(50)));
					}
				}
			} else if ("C".equals(tipMov)) {
				if ((cstIpi.intValue() >= 50) && (cstIpi.intValue() <= 99)) {
					boolean sujeitoAoIpi = true;
					if (itemVO.asDouble("QTDNEG") > 0 && itemVO.asDouble("VLRIPI") > 0 && !cabVO.asBoolean("Empresa.EmpresaFinanceiro.TRABCOMIPI")) {
						// Item com IPI em empresa que nao trabalha com IPI: CST IPI fica como -1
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

	private boolean isVolumeAlternativo(DynamicVO itemVO, DynamicVO produtoVO) throws Exception {
		boolean volumeAlternativo = false;
		// Returns false when either VO is null. Returns true only when the item's unit differs
		// from the product's unit and an alternative unit exists for that product and lot.
		if ((itemVO != null) && (produtoVO != null)) {
			boolean volumeIgual = produtoVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));
			if (!volumeIgual) {
				DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"));
				volumeAlternativo = (volAltVO != null);
			}
		}
		return volumeAlternativo;
	}

	private boolean isValidarAtualizacaoFinanceiro(DynamicVO topOrigemVO, DynamicVO topFaturaVO) throws Exception {
		boolean isValidar = true;
		// Nao valida quando a nota de remessa gera uma compra a partir de uma venda
		boolean ehNotaDeRemessa = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.NotaRemessaHelper.gerarNotaRemessa", false);
		if (ehNotaDeRemessa && (topOrigemVO != null) && (topFaturaVO != null)) {
			// Skips validation only for a remittance note that turns a sale (P or V) into a
			// purchase (O or C). Every other case is validated.
			boolean origemEhVenda = ("P-V".indexOf(topOrigemVO.asString("TIPMOV")) > -1);
			boolean destinoEhCompra = ("O-C".indexOf(topFaturaVO.asString("TIPMOV")) > -1);
			isValidar = !(origemEhVenda && destinoEhCompra);
		}
		return isValidar;
	}

	private void tratarDescontoNegativoComoDestaqueDeNota(DynamicVO cabVO, DynamicVO itemVO) throws Exception {
		// A negative item discount is moved to the note's VLRDESTAQUE. This happens only for a
		// cupom fiscal source invoiced into an NF-e operation of an NF-e company, and only when
		// the item has a positive quantity. Example: VLRDESC -5.00 adds 5.00 to VLRDESTAQUE and
		// zeroes the discount fields.
		if (itemVO.asDouble("VLRDESC") < 0 && (cfg.isAjustarDescontoNegativo() || "D".equals(tipMovDestinoPorTipMovOrigem.get(cabOrigemVO.asString("TIPMOV"))))) {
			DynamicVO topOrigemVO = cabOrigemVO.asDymamicVO("TipoOperacao");
			boolean cabOrigemEhCupomFiscal = "CF".equals(cabOrigemVO.asString("SERIENOTA")) || "S".equals(topOrigemVO.asString("CUPOMFISCAL"));
			boolean temQtdNeg = itemVO.asBigDecimalOrZero("QTDNEG").compareTo(BigDecimal.ZERO) > 0;
			boolean ehTopNFe = ComercialUtils.ehTopNFE(topFaturaVO.asString("NFE"));
			boolean ehEmpresaNFe = ComercialUtils.ehEmpNFE(cabVO);

			if (cabOrigemEhCupomFiscal && temQtdNeg && ehTopNFe && ehEmpresaNFe) {
				cabVO.setProperty("VLRDESTAQUE", cabVO.asBigDecimalOrZero("VLRDESTAQUE").add(itemVO.asBigDecimalOrZero("VLRDESC").abs()));
				cabVO.setProperty("VLRDESCTOTITEM", BigDecimal.ZERO);
				itemVO.setProperty("VLRDESC", BigDecimal.ZERO);
				itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
				// Records the note number so notes whose VLRDESTAQUE came from a cupom can be
				// recognized later.
				cabComVlrDestaqueDeCupom.add(cabVO.asBigDecimal("NUNOTA"));
			}
		}
	}

	private void atualizarQtdVolume(BigDecimal nuNota) throws Exception {
		ResultSet rsCalcularQtdVol = null;
		ResultSet rsPedidos = null;
		try {

			NativeSql queCalcularQtdVol = new NativeSql(this.jdbcWrapper);
			queCalcularQtdVol.loadSql(CentralFaturamento.class, "CentralFaturamento_queCalcularQtdVol.sql");

			String funcaoCeil = " CEIL ";
			if (this.jdbcWrapper.getDialect() == 1)
				funcaoCeil = " CEILING ";
			StringUtils.replaceString("/*FUNCAO_CEIL*/", funcaoCeil, queCalcularQtdVol.getSqlBuf(), false);

			queCalcularQtdVol.setNamedParameter("NUNOTA", nuNota);

			rsCalcularQtdVol = queCalcularQtdVol.executeQuery();

			while (rsCalcularQtdVol.next()) {

				BigDecimal nuPedido, codProd;
				String codVolume;

				nuPedido = rsCalcularQtdVol.getBigDecimal("NUNOTAORIG");
				codProd = rsCalcularQtdVol.getBigDecimal("CODPROD");
				// An empty CODVOLRES is stored as volume code "0". The delete below and the new
				// record then agree on the same key.
				codVolume = "0";
				if (StringUtils.isNotEmpty(rsCalcularQtdVol.getString("CODVOLRES")))
					codVolume = rsCalcularQtdVol.getString("CODVOLRES");

				// Only records with DIGITADO = 'N' are removed before they are recreated. Manually
				// entered volumes stay, and rerunning does not duplicate the generated ones.
				this.dwfEntityFacade.removeByCriteria(
						new FinderWrapper("RegistroVolume", " this.DIGITADO = 'N' AND this.NUNOTA = ? AND this.CODPROD = ? AND this.CODVOL = ?", new Object[] { nuPedido, codProd, codVolume }));

				DynamicVO regVolumeVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("RegistroVolume");

				regVolumeVO.setProperty("NUNOTA", nuPedido);
				regVolumeVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
				regVolumeVO.setProperty("CODPROD", codProd);
				regVolumeVO.setProperty("CODVOL", codVolume);
				regVolumeVO.setProperty("QTDVOL", rsCalcularQtdVol.getBigDecimal("QTDVOL"));
				regVolumeVO.setProperty("DIGITADO", "N");
				this.dwfEntityFacade.createEntity("RegistroVolume", regVolumeVO);
			}

			NativeSql quePedidos = new NativeSql(this.jdbcWrapper);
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
				// getInt truncates, so an order whose summed QTDVOL is below 1 (for example 0.4)
				// is skipped. Such an order is neither updated nor counted in the total.
				if (rsPedidos.getInt("QTDVOL") != 0) {
					PersistentLocalEntity cabEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
							new Object[] { rsPedidos.getBigDecimal("NUPEDIDO") });
					DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
					cabVO.setProperty("QTDVOL", rsPedidos.getBigDecimal("QTDVOL"));
					cabEntity.setValueObject(cabVO);
					qtdTotalVolume = qtdTotalVolume.add(rsPedidos.getBigDecimal("QTDVOL"));
				}
			}
			// The invoiced note gets the total of its source orders only when the total is
			// nonzero. longValue drops fractions, so a total of 0.5 is not written.
			if (qtdTotalVolume.longValue() != 0) {
				PersistentLocalEntity cabEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
				DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
				cabVO.setProperty("QTDVOL", qtdTotalVolume);
				cabEntity.setValueObject(cabVO);
			}

		} finally {
			// Both result sets are closed even when a query fails or was never run.
			JdbcUtils.closeResultSet(rsCalcularQtdVol);
			JdbcUtils.closeResultSet(rsPedidos);
		}

	}

  /**
   * Atualiza, no cabeçalho da nota atual, as informações de peso bruto e cubagem. Estes campos são
   * definidos conforme a soma destas informações na ou nas notas de origem do armazenamento ou da
   * entrega (ocorre armazenamento —> entrega, quando existe um contrato a partir da nota de origem
   * do armazenamento).
   * 
   * @param nuNota A nota destino onde as informações serão atualizadas.
   */
  private void atualizarPesoM3(BigDecimal nuNota) throws Exception {
    ResultSet rsPedidoOrigem = null;

    try {
      NativeSql quePedidoOrigem = new NativeSql(jdbcWrapper);
      quePedidoOrigem.setReuseStatements(true);
      quePedidoOrigem.appendSql(" SELECT SUM(PESOBRUTO) AS PESOBRUTO ");
      quePedidoOrigem.appendSql(" \t , SUM(M3) AS M3 ");
      quePedidoOrigem.appendSql(" FROM TGFCAB CAB ");
      // DISTINCT stops an origin note linked by several TGFVAR rows from being summed more than
      // once.
      quePedidoOrigem.appendSql(
          " WHERE CAB.NUNOTA IN (SELECT DISTINCT NUNOTAORIG FROM TGFVAR WHERE NUNOTA = :NUNOTA) ");
      quePedidoOrigem.setNamedParameter("NUNOTA", nuNota);

      rsPedidoOrigem = quePedidoOrigem.executeQuery();

      // SUM without GROUP BY always returns one row. With no origin notes both sums are null, and
      // null is written into the header fields.
      if (rsPedidoOrigem.next()) {
        PersistentLocalEntity cabEntity =
            dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
                new Object[] {nuNota});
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
    // The flag must be set before the procedure call, which receives it as "S" or "N".
    faturarPelaConferencia = isFaturarPelaConferencia(notasSelecao);

    atualizarPkgEstoqueConferido();
  }

  /**
   * Retorna true quando todas as notas selecionadas para o faturamento possuem conferência e quando
   * seus TOPs tem a definição de confererir estoque nas CCOs.
   * 
   * @return boolean
   */
  private boolean isFaturarPelaConferencia(Collection notasSelecao) throws Exception {
    boolean todosPossuemConferencia = false;

    NativeSql queFatEstConf = null;
    ResultSet rsFatEstConf = null;

    try {
      queFatEstConf = new NativeSql(jdbcWrapper);
      queFatEstConf.appendSql("SELECT COUNT(*) AS QTDCONFERIDO ");
      queFatEstConf.appendSql("FROM TGFCAB CAB ");
      // Inner joins drop notes with no current conference, or whose operation type at its recorded
      // version has no CCO marked 'S', so those notes are not counted.
      queFatEstConf.appendSql("INNER JOIN TGFCON2 CON2 ON(CON2.NUCONF = CAB.NUCONFATUAL) ");
      queFatEstConf
          .appendSql("INNER JOIN TGFTOP TPO ON (CAB.CODTIPOPER = TPO.CODTIPOPER AND CAB.DHTIPOPER = TPO.DHALTER) ");
      queFatEstConf.appendSql("INNER JOIN TGFCCO CCO ON(TPO.NUCCO = CCO.NUCCO) ");
      queFatEstConf
          .appendSql("WHERE CCO.CONSIDERAESTCONF = 'S' ");
      queFatEstConf
          .appendSql("AND ${inClause}");
      String inNuMet =
          SQLUtils.buildINClauseByValues("CAB.NUNOTA", notasSelecao, 1000, false);

      // The IN clause is spliced in as text through the placeholder, since its length depends on
      // the selection.
      StringUtils.replaceString("${inClause}", String.format(" %s ", inNuMet),
          queFatEstConf.getSqlBuf(), false);
      rsFatEstConf = queFatEstConf.executeQuery();

      if (rsFatEstConf.next()) {
        int qtdConferido = rsFatEstConf.getInt("QTDCONFERIDO");
        int qtdNotas = notasSelecao.size();
        // An empty selection gives false because the count must be positive. A count equal to the
        // selection size means every selected note passed all the joins and the CONSIDERAESTCONF
        // filter.
        todosPossuemConferencia = ((qtdConferido > 0) && (qtdConferido == qtdNotas)) ? true : false;
      }
    } finally {
      JdbcUtils.closeResultSet(rsFatEstConf);
      NativeSql.releaseResources(queFatEstConf);
    }

    return todosPossuemConferencia;
  }

  private void atualizarPkgEstoqueConferido() throws Exception {
    CallableStatement cstm = null;

    cstm = jdbcWrapper.getConnection().prepareCall("{call Stp_FaturarEstoqueConferido(?)}");
    cstm.setString(1, (faturarPelaConferencia) ? "S" : "N");
    cstm.execute();

    JdbcUtils.closeStatement(cstm);
  }

  private void tratarVencimentoPrefixadoNoPedido(DynamicVO cabOrigemVO,
      BigDecimal nuNotaDestino) throws Exception {
    DynamicVO cabDestinoVO =
        (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
            new Object[] {nuNotaDestino});
    // The due date is fixed only for order-to-sale (P to V) and purchase order-to-purchase (O to
    // C) pairs; every other pair is left untouched.
    boolean faturamentoPedidoNotaVenda = "P".equals(cabOrigemVO.asString("TIPMOV"))
        && "V".equals(cabDestinoVO.asString("TIPMOV"));
    boolean faturamentoPedidoNotaCompra = "O".equals(cabOrigemVO.asString("TIPMOV"))
        && "C".equals(cabDestinoVO.asString("TIPMOV"));

    if (faturamentoPedidoNotaVenda || faturamentoPedidoNotaCompra) {
      DynamicVO tpvVO = cabDestinoVO.asDymamicVO("TipoNegociacao");

      if (tpvVO.asBoolean("VENCPREFIXPED")) {
        // Reuses one CentralFinanceiro per session
        String cacheKey = new StringBuilder(String.valueOf(getClass().getName()))
            .append(":tratarVencimentoPrefixadoNoPedido_cache@CentralFinanceiro").toString();
        // The key carries the class name so it does not clash with other session properties. The
        // cached instance lives for the whole session.
        CentralFinanceiro centralFinanceiro = (CentralFinanceiro) JapeSession.getProperty(cacheKey);
        if (centralFinanceiro == null) {
          centralFinanceiro = new CentralFinanceiro();
          JapeSession.putProperty(cacheKey, centralFinanceiro);
        }
        // This runs on every call, before fixarVencimentoConformePedido, because the cached
        // instance is reused across notes.
        centralFinanceiro.inicializaNota(cabDestinoVO, cabOrigemVO);
        centralFinanceiro.fixarVencimentoConformePedido();
      }
    }
  }

	public static final class ConfiguracaoFaturamento
	{
		private boolean atualizarQtdAtendida = true;

		private BigDecimal codEmpBrinde;

		private BigDecimal codEmpOrdemCarga;

		private BigDecimal codLocalDestino;

		private BigDecimal codLocalItem;

		private BigDecimal codParcDestino;

		private BigDecimal codParcRemessa;

		private BigDecimal codParcTransportadora;

		private BigDecimal codTabPrecoInterCompany;

		private BigDecimal codTipOper;

		private BigDecimal codTipVendaNovo;

		private BigDecimal codVeiculo;

		private BigDecimal conta1;

		private BigDecimal conta2;

		private boolean confirmarNota;

		private BigDecimal nuConferencia;

		private boolean deixarItemPendente;

		private BigDecimal nuTransf;

		private BigDecimal ordemCarga;

		private BigDecimal seqCarga;

		private String serie;

		private String serieSeparacao;

		private boolean faturaEmEstoque;

		private boolean faturarDestinatario;

		private boolean faturarMarcadoSolCompra;

		private boolean faturarPorParceiro;

		private boolean faturarTransbordo;

		private boolean incluirNotaPendente;

		private boolean interCompany;

		private String tipMov;

		private String tipMovDest;

		private boolean paramDeixarCompraPend;

		private Timestamp hrEntSai;

		private boolean sincronizarSimulacaoFormaPagamento;

		private boolean umaNotaPorPedido;

		private boolean usaEmpresaBrinde;

		// Indica se deve usar, ou não, a TOP de Destino dos itens.
		private boolean usaTopDestino;

		private boolean validarAntesSegundaFase;

		private boolean validarData;

		private boolean validarEstoqueAntes;

		private boolean ignorarValidacaoEstoque;

		private BigDecimal vendedor;

		private BigDecimal vlrMoeda;

		private Timestamp dtVencimentoFinanceiro;

		private Map<BigDecimal, Map<BigDecimal, BigDecimal>>itensQtdFaturar;

		private boolean faturamentoNormal;

		private Timestamp dtFaturamento;

		private Timestamp dtNeg;

		private BigDecimal nuNotaModelo;

		private Timestamp dtEntSai;

		private String numPedido2;

		private boolean faturamentoRemessa;

		private boolean ajustarDescontoNegativo;

		private boolean faturamentoRemessaPlanejamento;

		private boolean planejamentoEntrega;

		private boolean ehWizardFaturamento;

		private boolean usarEmpresaOrigemParaRemessa;

		private boolean trocaDadosNotex;

		private BigDecimal codContatoRemessaPlanejamento;

		private boolean umaNota;

		private Map<String, BigDecimal> qtdItensFaturamento;

		/**
		 * The type-of-sale and operation codes, the currency value and both accounts start at zero
		 * rather than null. nuConferencia and the other BigDecimal fields stay null.
		 * atualizarQtdAtendida and faturarMarcadoSolCompra start true, and every other flag starts
		 * false.
		 */
		public ConfiguracaoFaturamento() {
			nuConferencia = null;

			codTipVendaNovo = BigDecimal.ZERO;
			codTipOper = BigDecimal.ZERO;
			vlrMoeda = BigDecimal.ZERO;
			conta1 = BigDecimal.ZERO;
			conta2 = BigDecimal.ZERO;

			faturarMarcadoSolCompra = true;

			// Taken once, when the configuration is built, and passed through TimeUtils.clearTime.
			// A configuration kept across days keeps the old date until setDtFaturamento is
			// called.
			dtFaturamento = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));

			String param;
			// Any failure reading the parameter falls back to false, so construction never fails
			// here. This includes a null value failing to unbox and a non-Boolean failing the
			// cast.
			try {
				param = "com.deixar.ped.compra.pendente";
				paramDeixarCompraPend = (Boolean) MGECoreParameter.getParameter(param);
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

		public BigDecimal getCodLocalItem() {
			return codLocalItem;
		}

		public BigDecimal getCodParcDestino() {
			return codParcDestino;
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
		 * Derives the destination movement type on first use and caches it in tipMovDest. After a
		 * mapping is found, a later setTipMov no longer changes the result. A value set through
		 * setTipMovDest always wins. Without one, tipMov must be set or this throws
		 * IllegalStateException.
		 */
		public String getTipMovDest() {
			if (tipMovDest != null) {
				return tipMovDest;
			}

			if (tipMov == null) {
				throw new IllegalStateException("Erro interno: tipo de movimento da origem não informado!");
			}

			tipMovDest = tipMovDestinoPorTipMovOrigem.get(tipMov);
			// When tipMov has no mapping, a single space is returned but nothing is cached, so
			// every call repeats the lookup.
			if (tipMovDest == null) {
				return " ";
			}

			return tipMovDest;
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

		/**
		 * validarEstoqueAntes alone is enough to leave items pending, whatever deixarItemPendente
		 * holds. The parameter check runs only when both flags are false. Its indexOf test is a
		 * substring match, so the single codes O, C and E each count. tipMov is read only when the
		 * parameter is on, and a null tipMov then throws NullPointerException.
		 */
		public boolean isDeixarItemPendente() {
			if (deixarItemPendente || validarEstoqueAntes) {
				return true;
			}

			// com o parâmetro de deixar compra pendente, o item fica pendente
			// quando o tipo de movimento está em "O-C-E"
			return (paramDeixarCompraPend && "O-C-E".indexOf(tipMov) > -1);
		}

		/**
		 * validarAntesSegundaFase forces this to true even when faturaEmEstoque was set to false.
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

		public boolean isUsaEmpresaBrinde() {
			return usaEmpresaBrinde;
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

		public void setUsaEmpresaBrinde(boolean usaEmpresaBrinde) {
			this.usaEmpresaBrinde = usaEmpresaBrinde;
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

		/**
		 * Stores the caller's map itself, so later changes made by the caller are seen here.
		 */
		public void setItensQtdFaturar(Map<BigDecimal, Map<BigDecimal, BigDecimal>> itensAfaturar)
		{
			this.itensQtdFaturar = itensAfaturar;
		}

		public Map<BigDecimal, Map<BigDecimal, BigDecimal>> getItensQtdFaturar()
		{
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

		/**
		 * Stores the caller's map itself, not a copy.
		 */
		public void setQtdItensFaturamento(Map<String, BigDecimal> qtdItensFaturamento) {
			this.qtdItensFaturamento = qtdItensFaturamento;
		}

		public boolean isAjustarDescontoNegativo()
		{
			return ajustarDescontoNegativo;
		}

		public void setAjustarDescontoNegativo(boolean ajustarDescontoNegativo)
		{
			this.ajustarDescontoNegativo = ajustarDescontoNegativo;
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

		public boolean isTrocaDadosNotex()
		{
			return trocaDadosNotex;
		}

		public void setTrocaDadosNotex( boolean trocaDadosNotex )
		{
			this.trocaDadosNotex = trocaDadosNotex;
		}

	}

	/**
	 * Returns true only when the first column of the first row is greater than 1. A value of
	 * exactly 1, or no row at all, gives false. The query is released in finally even when
	 * execution throws.
	 */
	private boolean possuiRateioNaOrigem(BigDecimal nuNotaDest) throws Exception
	{
		NativeSql queRateiosOrigem = null;
		try
		{
			queRateiosOrigem = new NativeSql(jdbcWrapper, getClass(), "CentralFaturamento_quePossuiRateioNaOrigem.sql");
			queRateiosOrigem.setNamedParameter("NUNOTA", nuNotaDest);

			ResultSet rset = queRateiosOrigem.executeQuery();
			if (!rset.next())
			{
				return false;
			}

			return rset.getInt(1) > 1;
		}
		finally
		{
			NativeSql.releaseResources(queRateiosOrigem);
		}
	}

	/**
	 * Sets recalculaDtVenc from the TIPALTDTVENC field of topFaturaVO, which must be non-null
	 * whenever paramHabilitaTipAltDtVenc is true. R turns recalculation on, M turns it off, and P
	 * throws IllegalStateException. Any other value, including null, leaves recalculaDtVenc as it
	 * was.
	 */
	private void alterarDtVenc() throws Exception
	{
		if (paramHabilitaTipAltDtVenc)
		{
			if ("R".equals(topFaturaVO.asString("TIPALTDTVENC")))
			{
				recalculaDtVenc = true;
			}
			else if ("M".equals(topFaturaVO.asString("TIPALTDTVENC")))
			{
				recalculaDtVenc = false;
			}
			else if ("P".equals(topFaturaVO.asString("TIPALTDTVENC")))
			{
				throw new IllegalStateException(
						"A TOP de faturamento está com o campo 'Tipo de Alteração da Data de Vencimento' marcada para 'Perguntar', mas essa funcionalidade ainda não foi implementada no Meldaria-W.");
			}
		}
		else
		{
			// With the parameter off the TOP field is never read and recalculation is always off.
			recalculaDtVenc = false;
		}

	}
}
