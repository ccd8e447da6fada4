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

public class CentralFaturamento {
    /**
     * Used for quantity sums. 64 digits with HALF_UP keeps additions exact for any realistic
     * quantity.
     */
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

    private static final String[] CAMPOS_TOTAL_ITEM = new String[]{"VLRDESC", "BASEIPI", "VLRIPI", "BASEICMS",
            "VLRICMS", "BASESUBSTIT", "VLRSUBST", "VLRDESCBONIF", "VLRREPRED", "VLRACRESCDESC", "VLRRETENCAO",
            "BASEISS", "VLRISS"};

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
    private DynamicVO cabOrigemVO;
    private DynamicVO topFaturaVO;
    // Auxiliares.
    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    private JdbcWrapper jdbcWrapper;
    private List<BigDecimal> paramTopsPedidoParcMatriz;
    private Map<BigDecimal, DynamicVO> topsPorCodTipOper;
    private Map<BigDecimal, DynamicVO> tpvsPorCodTipVenda;
    private Map<BigDecimal, BigDecimal> topConsignacaoPorEmpresa;
    private Map<BigDecimal, Boolean> temRestricaoPorTop;
    private Map<BigDecimal, Boolean> temRestricaoProdutoPorTop;
    private Map<BigDecimal, BigDecimal> naturezaPPGPorCodTipVenda;
    private Map<BigDecimal, BigDecimal> cenCusVendPorCodParc;
    private Map<String, Object> valoresMandatoriosFaturamento;
    private String paramCodVolProibido;

    private String paramTopsConsignacaoCompra;
    private String paramTopsConsignacaoVenda;
    private String reservaAnterior;
    private String statusNota;
    private boolean agrupaTipNegoc;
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
    private boolean paramLoteAutomatico;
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
    private boolean producaoOtica = false;
    private boolean faturaPeloEstWMS;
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
    private BigDecimal vlrOutrosDescontosEspeciais;

    private String serieEspecifica;
    private Map<String, ResumoItemFaturado> resumoOrigemRemessa;
    // Estoque por local.
    private Map<BigDecimal, BigDecimal> mapLocaisComEstoque;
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

        public void addQtdFaturada(BigDecimal qtd) {
            // Each call accumulates, so the same quantity added twice is counted twice.
            qtdFaturada = qtdFaturada.add(qtd, mathCtx);
        }
    }

    private static final int LIMITE_ITENS_ARM = 8;

    /**
     * Static, so shared by every instance in the JVM.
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

}
