package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.AmbienteImpressaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AmbienteImpressaoNotaHelper extends AmbienteImpressaoHelper {

    /**
     * This holds the running base and value for one tax rate, plus whether any item had
     * substitution.
     */
    private static class Aliquota {
        BigDecimal aliquota = BigDecimalUtil.ZERO_VALUE;
        BigDecimal baseICMS = BigDecimalUtil.ZERO_VALUE;
        BigDecimal vlrICMS = BigDecimalUtil.ZERO_VALUE;
        boolean temSubst = false;
    }

    /* Classe de definicao de totais do item
     *--------------------------------------*/
    private class TotalItem {
        BigDecimal acuqtd = BigDecimalUtil.ZERO_VALUE;
        BigDecimal liqser = BigDecimalUtil.ZERO_VALUE;
        BigDecimal pesbru = BigDecimalUtil.ZERO_VALUE;
        BigDecimal pesliq = BigDecimalUtil.ZERO_VALUE;
        BigDecimal subliq = BigDecimalUtil.ZERO_VALUE;
        BigDecimal subtot = BigDecimalUtil.ZERO_VALUE;
        BigDecimal totSub = BigDecimalUtil.ZERO_VALUE;
        BigDecimal totcus = BigDecimalUtil.ZERO_VALUE;
        BigDecimal totser = BigDecimalUtil.ZERO_VALUE;
        boolean temIse = false;
        boolean temRed = false;
    }

    /**
     * Names of the variables that belong to the seller.
     */
    private static final Set<String> variaveisVendedor;
    /**
     * These are order codes compared with the print order. Code 9 changes the query text in
     * agrupaItens.
     */
    private static final int ORDEM_ITENS_SEQUENCIA = 0;
    private static final int ORDEM_ITENS_DESCRICAO = 1;
    private static final int ORDEM_ITENS_LOCALIZACAO = 2;
    private static final int ORDEM_ITENS_CODIGO = 3;
    private static final int ORDEM_ITENS_GRUPO = 4;
    private static final int ORDEM_ITENS_LOCAL = 5;
    private static final int ORDEM_ITENS_EXECUTANTE = 6;
    private static final int ORDEM_ITENS_LOCAL_SEQ = 7;
    private static final int ORDEM_ITENS_DESCMAX = 8;
    private static final int ORDEM_GRUPOPROD_DESCRPROD = 9;
    private static final int ORDEM_REFERENCIA_PROD = 10;
    private static final int ORDEM_ITENS_CFOP = 11;
    /**
     * This context uses 64 significant digits with HALF_UP rounding.
     */
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
    /**
     * VAZIO_nn is a string of nn blanks, used to fill fixed-width fields.
     */
    private static final String VAZIO_02 = StringUtils.padr("", 2);
    private static final String VAZIO_08 = StringUtils.padr("", 8);
    private static final String VAZIO_10 = StringUtils.padr("", 10);
    private static final String VAZIO_11 = StringUtils.padr("", 11);
    private static final String VAZIO_12 = StringUtils.padr("", 12);
    private static final String VAZIO_13 = StringUtils.padr("", 13);
    private static final String VAZIO_20 = StringUtils.padr("", 20);
    private static final String VAZIO_14 = StringUtils.padr("", 14);
    private static final String VAZIO_16 = StringUtils.padr("", 16);
    private static final String VAZIO_15 = StringUtils.padr("", 15);
    private static final String VAZIO_36 = StringUtils.padr("", 36);
    private static final String VAZIO_40 = StringUtils.padr("", 40);
    private static final String VAZIO_50 = StringUtils.padr("", 50);
    /**
     * Suffixes that mark footer data placed before or after an item.
     */
    private static final String ADD_RODAPE_ANTES_ITEM = "_BEFORE";
    private static final String ADD_RODAPE_DEPOIS_ITEM = "_AFTER";

    private static String ENDERECO_VAZIO = "";

    private BigDecimal nuNota;
    private BigDecimal percCusFixo = BigDecimalUtil.ZERO_VALUE;
    private BigDecimal taxaFinCpa;
    private BigDecimal taxaJuro;

    private DynamicVO cabVO;
    private DynamicVO topVO;

    private EntityFacade dwfEntityFacade;

    private StringBuffer tgfser;
    private StringBuffer tgfite;
    private StringBuffer tgfiteOrigem;
    private StringBuffer tgfmp;
    private StringBuffer tgfiteAgrupaProd;
    private StringBuffer tgfiteLocal;
    private StringBuffer tgfiteControle;

    private TextPlainProcessor.PreparedTextPlain pTextPlain;

    private final String MACRO_COTACAO = "COTACAO";
    private final String MACRO_ITENS = "ITENS";
    private final String SUB_MACRO_TOT_GRUPO = "TOT GRUPO";
    private final String SUB_MACRO_CAB_GRUPO = "CAB GRUPO";

    private final String MACRO_MATERIA_PRIMA = "MP";
    private final String MACRO_SERVICOS = "SERVICOS";

    private BigDecimal pesoPadraoCaixa = BigDecimalUtil.ZERO_VALUE;

    private Collection<TextPlainProcessor.MacroIterateEventListener> macroEventListeners;

    private Collection<TextPlainProcessor.SubMacroIterateEventListener> subMacroEventListeners;

    private String _mQTD;
    private String _mVEN;
    private String mascCenCus;
    private String mascNatureza;
    private String mascProjeto;

    private boolean agrupaProduto;

    private boolean ehCustoPorEmpresa;
    private boolean empProdImposto;

    private boolean icmsPanasMps;

    private boolean usaControleCusto;
    private boolean usaLocalCusto;

    private boolean retornouItens = false;

    private int nuConf = -1;
    private int tamDescricaoCidade = 0;
    private int tamDescricaoEndereco = 0;
    private int tamLinhaObsImpressao = 0;
    private int topImpressaoCupomFiscal = 0;
    private int ordem;

    private boolean incluirFonte = MGECoreParameter.getParameter("nome.fonte.responsavel.calculo.carga.media") != "";

    private double vlrTotTribCab = 0.0;

    private BigDecimal gruQtdNeg;
    private BigDecimal gruQtdEnt;
    private BigDecimal gruVlrTot;
    private BigDecimal gruVlrTotMenosDesc;
    private BigDecimal gruVlrLiq;
    private BigDecimal gruVlrIPI;
    private BigDecimal gruQtdItensAgrup;

    private Map<String, Object> infoRodapeGrupo;
    private Map<String, Object> infoCabecalhoGrupo;

    private boolean paramAddFreteAoTotTribNaLeiTransparencia;

    static {
        variaveisVendedor = new HashSet<String>();
        variaveisVendedor.add("codven");
        variaveisVendedor.add("apelid");
        variaveisVendedor.add("nomven");
        variaveisVendedor.add("emailven");
        variaveisVendedor.add("cgccpfven");
        variaveisVendedor.add("telvenven");
    }

    private AmbienteImpressaoNotaHelper() throws Exception {
        super();
        macroEventListeners = new ArrayList<TextPlainProcessor.MacroIterateEventListener>();
        subMacroEventListeners = new ArrayList<TextPlainProcessor.SubMacroIterateEventListener>();
        infoRodapeGrupo = new HashMap<String, Object>();
        infoCabecalhoGrupo = new HashMap<String, Object>();
    }

    /**
     * This is the only way to create an instance. The facade, nuNota, env and pTextPlain must be
     * set before inicializaVariaveis and carregaNota run.
     */
    public static AmbienteImpressaoNotaHelper build(final BigDecimal nuNota, final TextPlainProcessor.PreparedTextPlain pTextPlain)
            throws Exception {
        AmbienteImpressaoNotaHelper ambImprNotaHelper = new AmbienteImpressaoNotaHelper();
        ambImprNotaHelper.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        ambImprNotaHelper.nuNota = nuNota;
        ambImprNotaHelper.setEnv(new EnvironmentProcessor());
        ambImprNotaHelper.pTextPlain = pTextPlain;
        ambImprNotaHelper.inicializaVariaveis();
        ambImprNotaHelper.carregaNota();
        return ambImprNotaHelper;
    }

    public EnvironmentProcessor getEnvironment() {
        return this.env;
    }

    /**
     * These return the listener collections held by this instance, to which carregaNota adds its
     * listeners.
     */
    public Collection<TextPlainProcessor.MacroIterateEventListener> getMacroEventLisneters() {
        return this.macroEventListeners;
    }

    public Collection<TextPlainProcessor.SubMacroIterateEventListener> getSubMacroEventLisneters() {
        return this.subMacroEventListeners;
    }

    private void addObservacao(final String observacao, final String variavel) throws Exception {
        addObservacao(observacao, variavel, null);
    }

    @SuppressWarnings("unchecked")
    private void addObservacao(final String observacao, final String variavel, final Map localEnv) throws Exception {
        // All 12 slots are blanked first, so a shorter or empty observation never leaves text from
        // a previous value.
        String sLimpa = StringUtils.padr("", tamLinhaObsImpressao);
        for (int i = 1; i <= 12; i++) {
            if (localEnv == null) {
                env.putVariable(variavel + i, sLimpa);
            } else {
                localEnv.put(variavel + i, sLimpa);
            }
        }
        String sObservacao = StringUtils.getEmptyAsNull(observacao);
        if (sObservacao == null)
            return;
        // Carriage returns are removed so CRLF text wraps on line feeds alone.
        sObservacao = sObservacao.replaceAll("\r", "");
        StringBuffer buf = new StringBuffer(sObservacao);
        StringUtils.wrapLines(buf, tamLinhaObsImpressao);
        Collection linhas = StringUtils.getLines(buf.toString());
        Iterator ite = linhas.iterator();
        // At most 12 lines are kept and the rest is dropped. For example, with a width of 40, a
        // 100-character text fills slots 1 to 3 and slots 4 to 12 stay as 40 blanks.
        for (int linha = 1; (linha <= 12) && (ite.hasNext()); linha++) {
            String textoLinha = StringUtils.padr(((String) ite.next()).trim(), tamLinhaObsImpressao);
            if (localEnv == null)
                env.putVariable(variavel + linha, textoLinha);
            else {
                localEnv.put(variavel + linha, textoLinha);
            }
        }
    }

    private void agrupaItens() throws Exception {
        String tipoAgrupamento = pTextPlain.getTipoAgrupamento();
        if ("L".equals(tipoAgrupamento)) {
            // Grouping L replaces only the item query; tgfser keeps its earlier text.
            tgfite = new StringBuffer(tgfiteLocal);
        } else if ("V".equals(tipoAgrupamento)) {
            tgfite = new StringBuffer(tgfiteControle);
            // Grouping V turns the marked fragments into aggregates. For example, rows of 10 units
            // for 100.00 and 5 units for 40.00 give a VLRUNIT of 140.00 / 15 = 9.33. The
            // "alt.fonte 2" copies are dropped so each column appears once.
            StringUtils.replaceString("I.VLRUNIT, /* alt.fonte 1 */", "SUM(VLRTOT) / SUM(QTDNEG) AS VLRUNIT,", tgfite, true);
            StringUtils.replaceString("I.CODVEND, /* alt.fonte 1 */", "I.CODVEND, /* alt.fonte 1 */", tgfite, true);
            StringUtils.replaceString("I.CODEXEC, /* alt.fonte 1 */", "MIN(CODEXEC) AS CODEXEC,", tgfite, true);
            StringUtils.replaceString("I.VLRUNIT, /* alt.fonte 2 */", "", tgfite, true);
            StringUtils.replaceString("I.CODVEND, /* alt.fonte 2 */", "", tgfite, true);
            StringUtils.replaceString("I.CODEXEC, /* alt.fonte 2 */", "", tgfite, true);
            // Services reuse the same grouped query with the USOPROD filter inverted. Items keep
            // USOPROD <> 'S' and services get only USOPROD = 'S'.
            tgfser = new StringBuffer(tgfiteControle);
            StringUtils.replaceString("USOPROD <> 'S'", "USOPROD ='S'", tgfser, true);
        } else if ("C".equals(tipoAgrupamento)) {
            tgfite = new StringBuffer(tgfiteControle);
            tgfser = new StringBuffer(tgfiteControle);
            StringUtils.replaceString("USOPROD <> 'S'", "USOPROD ='S'", tgfser, true);
        } else if (agrupaProduto) {
            // Order code 5 (ORDEM_ITENS_LOCAL) cannot be combined with product grouping, so it is
            // rejected here rather than producing a wrong listing.
            if (pTextPlain.getOrdem() == 5)
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04124", new Exception("Use AGRUPA=L no seu txt ou outra ordem."));
            tgfite = new StringBuffer(tgfiteAgrupaProd);
            tgfser = new StringBuffer(tgfiteAgrupaProd);
            StringUtils.replaceString("USOPROD <> 'S'", "USOPROD ='S'", tgfser, true);
        }

        if (pTextPlain.getTemMacroAgrupCab()) {
            // Group header macros need product columns, so TGFPRO is joined in. This depends on
            // the query containing exactly "SELECT I.*" and "FROM TGFITE I".
            StringUtils.replaceString("SELECT I.*", "SELECT I.*, P.DESCMAX, P.LOCALIZACAO, P.CODGRUPOPROD ", tgfite, true);
            StringUtils.replaceString("FROM TGFITE I", "FROM TGFITE  I, TGFPRO P", tgfite, true);

            // With no grouping and group/description order, the ORDER BY text is stripped from
            // both item and service queries.
            if (("N".equals(tipoAgrupamento)) && (ordem == ORDEM_GRUPOPROD_DESCRPROD)) {
                StringUtils.replaceString("ORDER BY", "", tgfite, true);
                StringUtils.replaceString("ORDER BY", "", tgfser, true);
            }
        }
    }

    private void carregaCabecalhoNota() throws Exception {
        variaveisContrato();
        variaveisEmpresa(cabVO.asDymamicVO("Empresa"));

        variaveisFinanceiro();
        variaveisConhecimentoFrete();
        variaveisObservacoes();
        variaveisParceiroContato();
        variaveisCabecalhoNota();
        variaveisTipoOperacao();
        variaveisTipoNegociacao();
        variaveisProjeto();
        variaveisDistancia();
        variaveisDescontoItem();
        variaveisCFOP();
        variaveisClasseIpi();
        variaveisRateio();
        variaveisVendedor();
    }

    private void carregaItemNota() throws Exception {
        ordemItens();
        agrupaItens();
        TotalItem totItem = new TotalItem();

        // There are ten rate slots, all created up front. Items, services and raw materials
        // accumulate into the same array before totals read it.
        Aliquota[] aliquotaItem = new Aliquota[10];
        for (int i = 0; i < aliquotaItem.length; i++) {
            aliquotaItem[i] = new Aliquota();
        }

        // The order matters: the three item passes fill totItem and aliquotaItem before the totals
        // and the exempt/reduction observations use them.
        variaveisItens(totItem, aliquotaItem);
        variaveisItemServico(totItem, aliquotaItem);
        variaveisItemMateriaPrima(totItem, aliquotaItem);
        variaveisImpostosTotais(aliquotaItem, totItem);
        variaveisObsIsentoReducao(totItem);
    }

    private void appendFiltroPersonalizado(StringBuffer sqlBuf) {
        if (StringUtils.isNotEmpty(pTextPlain.getFiltro())) {
            String filtro = " " + pTextPlain.getFiltro();
            StringUtils.replaceString("${itens.filtro.personalizado}", filtro, sqlBuf);
        }
    }

    private void carregaNota() throws Exception {
        // The header VO is loaded first because topVO and every header variable method read from
        // it.
        cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
        topVO = cabVO.asDymamicVO("TipoOperacao");

        // The original queries must be loaded before carregaItemNota, which copies and rewrites
        // them.
        carregaQuerysOriginais();

        carregaCabecalhoNota();

        carregaItemNota();

        if (this.incluirFonte) {
            variaveisImpCabecalho();
        }

        carregaVariaveisComNameSpace();

        // The item-stage queries are rewritten only after items and namespaced variables are
        // loaded, so those steps still see the :NUNOTA form. From here on each query takes two
        // positional parameters, bound per printed row as {nuNota, sequencia} in that order.
        StringUtils.replaceString("WHERE I.NUNOTA = :NUNOTA", "WHERE I.NUNOTA = ? AND I.SEQUENCIA = ?", tgfite, true);
        StringUtils.replaceString("WHERE I.NUNOTA = :NUNOTA", "WHERE I.NUNOTA = ? AND I.SEQUENCIA = ?", tgfser, true);
        StringUtils.replaceString("WHERE I.NUNOTA = :NUNOTA", "WHERE I.NUNOTA = ? AND I.SEQUENCIA = ?", tgfmp, true);

        macroEventListeners.add(new TextPlainProcessor.MacroIterateEventListener() {
            @Override
            public void execute(final TextPlainProcessor.MacroIterateEvent event) throws Exception {
                BigDecimal codProd = BigDecimalUtil.ZERO_VALUE;
                BigDecimal nuNota = BigDecimalUtil.ZERO_VALUE;
                BigDecimal sequencia = BigDecimalUtil.ZERO_VALUE;
                // Events without an item carry nothing to bind, so they are ignored.
                if (event.getItem() == null)
                    return;
                if ((event.getMacroName().equalsIgnoreCase("ITENS")) || (event.getMacroName().equalsIgnoreCase("MP"))
                        || (event.getMacroName().equalsIgnoreCase("SERVICOS"))) {
                    // Item, raw-material and service rows must provide codProd, nunota and
                    // sequencia, otherwise the per-row queries cannot be bound.
                    if (event.getItem().get("codProd") == null)
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04125",
                                new Exception("codprod is null " + event.getMacroName()));
                    codProd = (BigDecimal) event.getItem().get("codProd");
                    if (event.getItem().get("nunota") == null)
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04126",
                                new Exception("nunota is null " + event.getMacroName()));
                    // nunota and sequencia arrive as text and are trimmed before conversion, since
                    // padded values would not parse.
                    nuNota = BigDecimalUtil.valueOf(((String) event.getItem().get("nunota")).trim());
                    if (event.getItem().get("sequencia") == null)
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04127",
                                new Exception("sequencia is null " + event.getMacroName()));
                    sequencia = BigDecimalUtil.valueOf(((String) event.getItem().get("sequencia")).trim());

                    variaveisComNameSpace("SELECT * FROM TGFPRO WHERE CODPROD = ?", new Object[]{codProd}, "TGFPRO",
                            event);
                    variaveisComNameSpace("SELECT * FROM TGFIPI WHERE CODIPI = ?", new Object[]{getCodIpi(nuNota,
                            sequencia, codProd)}, "TGFIPI");
                }
                // Each macro uses its own rewritten query, under its own namespace.
                if (event.getMacroName().equalsIgnoreCase("ITENS")) {
                    variaveisComNameSpace(tgfite.toString(), new Object[]{nuNota, sequencia}, "TGFITE", event);
                }
                if (event.getMacroName().equalsIgnoreCase("SERVICOS")) {
                    variaveisComNameSpace(tgfser.toString(), new Object[]{nuNota, sequencia}, "TGFSER", event);
                }
                if (event.getMacroName().equalsIgnoreCase("MP")) {
                    variaveisComNameSpace(tgfmp.toString(), new Object[]{nuNota, sequencia}, "TGFMP", event);
                }
            }
        });

        subMacroEventListeners.add(new TextPlainProcessor.SubMacroIterateEventListener() {
            @Override
            public boolean executeBefore(final TextPlainProcessor.SubMacroIterateEvent event) throws Exception {
                if (event.getMacroName().equalsIgnoreCase(MACRO_ITENS)) {
                    // Header and footer keys are built with different flags. The header is tested
                    // against infoCabecalhoGrupo and the footer against infoRodapeGrupo.
                    String chaveItem = buildChaveItemGrupo(event.getItem(), false);

                    if (event.getSubMacroName().equals(SUB_MACRO_CAB_GRUPO)) {
                        return infoCabecalhoGrupo.containsKey(chaveItem);
                    }
                }
                return false;
            }

            @Override
            public boolean executeAfter(final TextPlainProcessor.SubMacroIterateEvent event) throws Exception {
                if (event.getMacroName().equalsIgnoreCase(MACRO_ITENS)) {
                    String chaveItem = buildChaveItemGrupo(event.getItem(), true);

                    if (event.getSubMacroName().equals(SUB_MACRO_TOT_GRUPO)) {
                        return infoRodapeGrupo.containsKey(chaveItem);
                    }
                }

                return false;
            }
        });

        // Functions are registered last, after all variables are loaded. ModelInstanceFunctions is
        // given the env variable map.
        env.addStaticFunctions(StringUtils.class);
        env.addStaticFunctions(PrintModelFunctions.class);
        env.addStaticFunctions(TimeUtils.class);
        env.addInstanceFunctions(new ModelInstanceFunctions(env.getVariables()));
    }
}
