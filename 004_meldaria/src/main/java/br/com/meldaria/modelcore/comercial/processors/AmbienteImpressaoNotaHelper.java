/*
 * Builds the variable environment used to print one invoice through a plain-text layout. build()
 * loads the header row (CabecalhoNota) and its operation type, then reads item SQL templates from
 * classpath resources and rewrites them for the chosen ordering, grouping, kit and raw-material
 * settings. It fills header, partner, financial, tax and per-item variables into env, with item
 * rows kept as lists of maps under the ITENS, SERVICOS and MP macro names. All three item passes
 * share one TotalItem and one ten-slot Aliquota array, which are later reconciled against the
 * header totals. After loading, it registers listeners that re-query product, IPI and row data for
 * each item the processor iterates, and that decide whether group header and footer sub-macros
 * print. Call order matters: templates are rewritten in place, so they must be loaded before
 * ordering and grouping edit them, and placeholders are cleared only just before each query runs.
 */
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
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.processors.resources.LoaderSql;
import java.io.InputStream;
import java.sql.ResultSet;
import javax.jms.MessageFormatException;
import java.sql.Timestamp;
import javax.ejb.FinderException;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import java.text.SimpleDateFormat;
import java.util.Date;
import br.com.meldaria.jape.util.FinderWrapper;
import com.meldaria.util.JdbcUtils;
import static com.meldaria.util.BigDecimalUtil.ZERO_VALUE;
import static com.meldaria.util.BigDecimalUtil.getRounded;
import static com.meldaria.util.BigDecimalUtil.getValueOrZero;
import static com.meldaria.util.BigDecimalUtil.valueOf;
import static com.meldaria.util.StringUtils.formatNumeric;
import static com.meldaria.util.StringUtils.getNullAsEmpty;
import static com.meldaria.util.StringUtils.stringZero;
import static java.math.BigDecimal.ZERO;
import java.util.List;
import com.meldaria.util.StringFormat;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.modelcore.util.OrdemCargaUtils;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;

/**
 * Print-environment helper for one invoice, built only through build(). It uses members inherited
 * from AmbienteImpressaoHelper: env, putVariable targets, taxaPerm, percMulta, formataEndereco,
 * formataDadosEndereco, variaveisParceiro, variaveisEmpresa, addFinanceiro, addFinanceiroLimpo and
 * getTamanhoCidade. Most of its state is filled once during build() and then read by the listeners
 * registered at the end of carregaNota. One instance therefore serves exactly one invoice.
 */
public class AmbienteImpressaoNotaHelper extends AmbienteImpressaoHelper {

    /**
     * One slot of the ICMS summary table. variaveisItem matches a slot by its (aliquota, temSubst)
     * pair and adds the item's base and value to it. variaveisImpostosTotais then rescales the
     * slots to the header totals and prints them as vali, vapr, vbas and vvic with indexes 0 to 9.
     */
    private static class Aliquota {
        BigDecimal aliquota = BigDecimalUtil.ZERO_VALUE;
        BigDecimal baseICMS = BigDecimalUtil.ZERO_VALUE;
        BigDecimal vlrICMS = BigDecimalUtil.ZERO_VALUE;
        /**
         * Part of the slot key together with aliquota, so the same rate with and without tax
         * substitution is summed separately and printed with a "*" marker in vapr.
         */
        boolean temSubst = false;
    }

    /* Classe de definicao de totais do item
     *--------------------------------------*/
    private class TotalItem {
        /**
         * Running totals for the whole invoice. The same TotalItem instance is passed through the
         * ITENS, SERVICOS and MP passes, so every value adds up across all three queries. acuqtd
         * sums quantities after alternate-volume conversion in variaveisVolAlternativo.
         */
        BigDecimal acuqtd = BigDecimalUtil.ZERO_VALUE;
        /**
         * Net value of service items (USOPROD S): each item's VLRTOT minus VLRDESC, rounded to 2
         * places before it is added.
         */
        BigDecimal liqser = BigDecimalUtil.ZERO_VALUE;
        BigDecimal pesbru = BigDecimalUtil.ZERO_VALUE;
        BigDecimal pesliq = BigDecimalUtil.ZERO_VALUE;
        /**
         * Net value of non-service items. variaveisImpostosTotais also subtracts the header
         * VLRDESCTOT from it to print totite and to work out the freight percentage.
         */
        BigDecimal subliq = BigDecimalUtil.ZERO_VALUE;
        BigDecimal subtot = BigDecimalUtil.ZERO_VALUE;
        /**
         * Sum over items of (unit price minus unit discount minus unit substitution value) times
         * quantity. Each step is rounded to 2 places, and the total is printed as totits.
         */
        BigDecimal totSub = BigDecimalUtil.ZERO_VALUE;
        /**
         * Sum of managerial cost times quantity, taken from variaveisCustoGerencial. Only items of
         * TIPMOV C or O reach that method, so for other movements this stays zero.
         */
        BigDecimal totcus = BigDecimalUtil.ZERO_VALUE;
        BigDecimal totser = BigDecimalUtil.ZERO_VALUE;
        /**
         * Set when the company-product tax record has TIPSUBST "C". variaveisObsIsentoReducao
         * reads it to decide whether the obsis observation lines are filled.
         */
        boolean temIse = false;
        /**
         * Set when an item's CODTRIB is one of four specific codes checked in variaveisItem. It
         * controls whether the obsre observation lines are filled.
         */
        boolean temRed = false;
    }

    /**
     * Names of the seller variables. When the first item row is copied into env, these names are
     * skipped unless the layout asks for the executor. This keeps the header seller values written
     * by variaveisVendedor() from being overwritten with item data.
     */
    private static final Set<String> variaveisVendedor;
    /**
     * Numeric values of ordem; they match the cases of the switch in ordemItens, for example 9
     * orders by product group and then description. Only ORDEM_GRUPOPROD_DESCRPROD is referenced
     * by name; other checks compare literals.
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
	 * Context with 64 digits and HALF_UP, used for BigDecimal divisions. Without it a quotient
	 * such as 1/3 has no exact decimal form and BigDecimal.divide would throw ArithmeticException.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	/**
	 * Blank strings of fixed width. They are put in place of missing data so that columns in
	 * fixed-width layouts stay aligned; the number in each name is its length.
	 */
	private static final String VAZIO_02 = StringUtils.padr("",2);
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
     * Suffixes that separate group-header keys from group-footer keys. buildChaveItemGrupo writes
     * the same literal text, so the two must stay in step.
     */
    private static final String ADD_RODAPE_ANTES_ITEM = "_BEFORE";
    private static final String ADD_RODAPE_DEPOIS_ITEM = "_AFTER";

    /**
     * Blank address of width tamDescricaoEndereco, set in inicializaVariaveis. Because the field
     * is static, each build() overwrites the value that every instance sees.
     */
    private static String ENDERECO_VAZIO = "";

    private BigDecimal nuNota;
	/**
	 * Fixed-cost percentage. It is zero unless variaveisCabecalhoNota loads it from a parameter
	 * for TIPMOV C or O; it is printed per item as cusfix and used in the suggested-price formula.
	 */
	private BigDecimal percCusFixo = BigDecimalUtil.ZERO_VALUE;
    /**
     * Financial rate and interest rate. They are loaded only for TIPMOV C or O in
     * variaveisCabecalhoNota, and are read only by variaveisCustoCompra, which runs only for the
     * same movement types.
     */
    private BigDecimal taxaFinCpa;
    private BigDecimal taxaJuro;

    /**
     * Header row of the invoice, with relations such as Empresa, Parceiro and TipoOperacao reached
     * through dotted paths. Nearly every method reads it, so it must be loaded first in
     * carregaNota.
     */
    private DynamicVO cabVO;
    private DynamicVO topVO;

    private EntityFacade dwfEntityFacade;

    /**
     * SQL templates, edited in place by StringUtils.replaceString. tgfiteOrigem is the item
     * template after the kit and raw-material substitutions. tgfite is the working copy that
     * ordemItens and agrupaItens rewrite, or replace with the Local, Controle or AgrupaProd
     * variants. tgfser and tgfmp are the service and raw-material queries.
     */
    private StringBuffer tgfser;
    private StringBuffer tgfite;
    private StringBuffer tgfiteOrigem;
    private StringBuffer tgfmp;
    private StringBuffer tgfiteAgrupaProd;
    private StringBuffer tgfiteLocal;
    private StringBuffer tgfiteControle;

    /**
     * Layout settings. They decide which optional blocks are loaded (costs, stock, CFOP, IPI
     * classes and so on), the item order, the grouping type and an optional custom filter.
     */
    private TextPlainProcessor.PreparedTextPlain pTextPlain;

    /**
     * Macro and sub-macro names the processor reports in iteration events. The listeners compare
     * against these names, so they must match the names used in the layout text.
     */
    private final String MACRO_COTACAO = "COTACAO";
    private final String MACRO_ITENS = "ITENS";
    private final String SUB_MACRO_TOT_GRUPO = "TOT GRUPO";
    private final String SUB_MACRO_CAB_GRUPO = "CAB GRUPO";

    private final String MACRO_MATERIA_PRIMA = "MP";
    private final String MACRO_SERVICOS = "SERVICOS";

    /**
     * Standard box weight from a parameter. variaveisImpostosTotais multiplies it by the header
     * QTDVOL and adds the result to the net weight to print peslcx.
     */
    private BigDecimal pesoPadraoCaixa = BigDecimalUtil.ZERO_VALUE;

    /**
     * Listeners created in carregaNota. They are handed out through the getters so the text
     * processor can call them while it iterates macros.
     */
    private Collection<TextPlainProcessor.MacroIterateEventListener> macroEventListeners;

    private Collection<TextPlainProcessor.SubMacroIterateEventListener> subMacroEventListeners;

    /**
     * Display masks from parameters: _mQTD for quantities and _mVEN for sale values.
     */
    private String _mQTD;
    private String _mVEN;
    private String mascCenCus;
    private String mascNatureza;
    private String mascProjeto;

    /**
     * True when the layout's grouping type is not "N", or when the product-grouping parameter is
     * on. It selects the grouped template in agrupaItens, enables variaveisControle and suppresses
     * per-item observations.
     */
    private boolean agrupaProduto;

    /**
     * Decide which TGFCUS key columns are taken from the item and which are fixed defaults. The
     * defaults are company 1, location 0 and control " ".
     */
    private boolean ehCustoPorEmpresa;
    private boolean empProdImposto;

    private boolean icmsPanasMps;

    private boolean usaControleCusto;
    private boolean usaLocalCusto;

    /**
     * Becomes true once any of the ITENS, SERVICOS or MP passes returns at least one row, and is
     * exposed through getRetornouItens.
     */
    private boolean retornouItens = false;

    private int nuConf = -1;
	/**
	 * Widths for city names, addresses and observation lines. The observation width also sets how
	 * addObservacao wraps text.
	 */
	private int tamDescricaoCidade = 0;
    private int tamDescricaoEndereco = 0;
    private int tamLinhaObsImpressao = 0;
    /**
     * Operation type that marks fiscal-coupon printing. It is compared with the header CODTIPOPER
     * in variaveisFinanceiro.
     */
    private int topImpressaoCupomFiscal = 0;
    /**
     * Item ordering code. It comes from the layout, or from a parameter when the layout gives -1.
     * getValorCampoQuebra also reads it to pick the group-break column.
     */
    private int ordem;

    /**
     * When true, per-item tax burden is worked out from the percentage tables in
     * resolveCargaMediaTributaria. carregaNota then rewrites the header tottributos through
     * variaveisImpCabecalho, and variaveisCabecalhoNota skips its own tottributos sum.
     */
    private boolean incluirFonte = MGECoreParameter.getParameter("nome.fonte.responsavel.calculo.carga.media") != "";

    /**
     * Sum of the per-item tax burden added by resolveCargaMediaTributaria. variaveisImpCabecalho
     * reads it after all item passes have finished.
     */
    private double vlrTotTribCab = 0.0;

    /**
     * Running totals for the current item group. variaveisItem adds to them, and
     * addVariaveisRodapeGrupo copies them into the last item of the group and resets them to zero.
     */
    private BigDecimal gruQtdNeg;
    private BigDecimal gruQtdEnt;
    private BigDecimal gruVlrTot;
    private BigDecimal gruVlrTotMenosDesc;
    private BigDecimal gruVlrLiq;
    private BigDecimal gruVlrIPI;
    private BigDecimal gruQtdItensAgrup;

    /**
     * Keys of the form "nunota_sequencia_AFTER" or "_BEFORE" for items that close or open a group.
     * The sub-macro listener checks these maps to decide whether a footer or header prints.
     */
    private Map<String, Object> infoRodapeGrupo;
    private Map<String, Object> infoCabecalhoGrupo;

    /**
     * When true, freight is added to the base used for the tax-burden percentage and to each
     * item's tax value.
     */
    private boolean paramAddFreteAoTotTribNaLeiTransparencia;

    static {
        // Filled once per class load; the set is only read afterwards.
        variaveisVendedor = new HashSet<String>();
        variaveisVendedor.add("codven");
        variaveisVendedor.add("apelid");
        variaveisVendedor.add("nomven");
        variaveisVendedor.add("emailven");
        variaveisVendedor.add("cgccpfven");
        variaveisVendedor.add("telvenven");
    }

    /**
     * Private so that instances come only from build(), which sets the facade, environment and
     * layout before loading data.
     */
    private AmbienteImpressaoNotaHelper() throws Exception {
        super();
        macroEventListeners = new ArrayList<TextPlainProcessor.MacroIterateEventListener>();
        subMacroEventListeners = new ArrayList<TextPlainProcessor.SubMacroIterateEventListener>();
        infoRodapeGrupo = new HashMap<String, Object>();
        infoCabecalhoGrupo = new HashMap<String, Object>();
    }

    /**
     * Creates and fully loads the helper. pTextPlain is assigned before inicializaVariaveis
     * because that method reads the grouping type. All parameters and templates must be in place
     * before carregaNota starts reading the invoice.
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

    /**
     * Returns the environment that every variable of this invoice has been written into.
     */
    public EnvironmentProcessor getEnvironment() {
        return this.env;
    }

    /**
     * Return the live listener collections, not copies, so the processor sees the listeners added
     * in carregaNota.
     */
    public Collection<TextPlainProcessor.MacroIterateEventListener> getMacroEventLisneters() {
        return this.macroEventListeners;
    }

    public Collection<TextPlainProcessor.SubMacroIterateEventListener> getSubMacroEventLisneters() {
        return this.subMacroEventListeners;
    }

    /**
     * Writes into env through the three-argument version; passing a null map selects env.
     */
    private void addObservacao(final String observacao, final String variavel) throws Exception {
        addObservacao(observacao, variavel, null);
    }

    @SuppressWarnings("unchecked")
    private void addObservacao(final String observacao, final String variavel, final Map localEnv) throws Exception {
        String sLimpa = StringUtils.padr("", tamLinhaObsImpressao);
        // Blanks all twelve slots first, so a previous longer text cannot leave stray lines behind
        // and an empty observation still prints blank lines.
        for (int i = 1; i <= 12; i++) {
            if (localEnv == null) {
                env.putVariable(variavel + i, sLimpa);
            } else {
                localEnv.put(variavel + i, sLimpa);
            }
        }
        // Null or empty text stops here, leaving only the blanked slots.
        String sObservacao = StringUtils.getEmptyAsNull(observacao);
        if (sObservacao == null)
            return;
        // Removes carriage returns so that CRLF text is split only on line feeds and no stray
        // character is left at line ends.
        sObservacao = sObservacao.replaceAll("\r", "");
        StringBuffer buf = new StringBuffer(sObservacao);
        StringUtils.wrapLines(buf, tamLinhaObsImpressao);
        Collection linhas = StringUtils.getLines(buf.toString());
        Iterator ite = linhas.iterator();
        // Stops at twelve lines; any wrapped text beyond the twelfth line is dropped.
        for (int linha = 1; (linha <= 12) && (ite.hasNext()); linha++) {
            String textoLinha = StringUtils.padr(((String) ite.next()).trim(), tamLinhaObsImpressao);
            if (localEnv == null)
                env.putVariable(variavel + linha, textoLinha);
            else {
                localEnv.put(variavel + linha, textoLinha);
            }
        }
    }

    /**
     * Chooses which template becomes tgfite, and sometimes tgfser, from the layout grouping type:
     * L by location, V and C by control, otherwise the product-grouped template when agrupaProduto
     * is set. It runs after ordemItens, so the copies it takes already carry the ordering edits.
     */
    private void agrupaItens() throws Exception {
        String tipoAgrupamento = pTextPlain.getTipoAgrupamento();
        // Only the item query changes for location grouping; tgfser keeps the service template.
        if ("L".equals(tipoAgrupamento)) {
            tgfite = new StringBuffer(tgfiteLocal);
        } else if ("V".equals(tipoAgrupamento)) {
            tgfite = new StringBuffer(tgfiteControle);
            // Replaces the unit-price column with a weighted average over the grouped rows. For
            // example, 2 units totalling 20 and 3 units totalling 45 give 65 / 5 = 13. Columns
            // marked "alt.fonte 2" are then removed so they do not appear twice.
            StringUtils.replaceString("I.VLRUNIT, /* alt.fonte 1 */", "SUM(VLRTOT) / SUM(QTDNEG) AS VLRUNIT,", tgfite, true);
            StringUtils.replaceString("I.CODVEND, /* alt.fonte 1 */", "I.CODVEND, /* alt.fonte 1 */", tgfite, true);
            StringUtils.replaceString("I.CODEXEC, /* alt.fonte 1 */", "MIN(CODEXEC) AS CODEXEC,", tgfite, true);
            StringUtils.replaceString("I.VLRUNIT, /* alt.fonte 2 */", "", tgfite, true);
            StringUtils.replaceString("I.CODVEND, /* alt.fonte 2 */", "", tgfite, true);
            StringUtils.replaceString("I.CODEXEC, /* alt.fonte 2 */", "", tgfite, true);
            // The service query is built from the same control template by turning the USOPROD
            // filter around, so it returns only service rows.
            tgfser = new StringBuffer(tgfiteControle);
            StringUtils.replaceString("USOPROD <> 'S'", "USOPROD ='S'", tgfser, true);
        } else if ("C".equals(tipoAgrupamento)) {
            tgfite = new StringBuffer(tgfiteControle);
            tgfser = new StringBuffer(tgfiteControle);
            StringUtils.replaceString("USOPROD <> 'S'", "USOPROD ='S'", tgfser, true);
        } else if (agrupaProduto) {
            // Product grouping cannot be combined with ordem 5; an error is registered and thrown,
            // asking the user to pick L grouping or another order.
            if (pTextPlain.getOrdem() == 5)
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04124", new Exception("Use AGRUPA=L no seu txt ou outra ordem."));
            tgfite = new StringBuffer(tgfiteAgrupaProd);
            tgfser = new StringBuffer(tgfiteAgrupaProd);
            StringUtils.replaceString("USOPROD <> 'S'", "USOPROD ='S'", tgfser, true);
        }

        // When the layout has group-header macros, adds DESCMAX, LOCALIZACAO and CODGRUPOPROD to
        // the select and joins TGFPRO. getValorCampoQuebra reads these columns to detect group
        // breaks. The rewritten "FROM TGFITE  I" has two spaces, so it does not match the pattern
        // again.
        if (pTextPlain.getTemMacroAgrupCab()) {
            StringUtils.replaceString("SELECT I.*", "SELECT I.*, P.DESCMAX, P.LOCALIZACAO, P.CODGRUPOPROD ", tgfite, true);
            StringUtils.replaceString("FROM TGFITE I", "FROM TGFITE  I, TGFPRO P", tgfite, true);

            // For grouping type N with order 9, the ORDER BY keyword is removed from both the item
            // and the service query.
            if (("N".equals(tipoAgrupamento)) && (ordem == ORDEM_GRUPOPROD_DESCRPROD)) {
                StringUtils.replaceString("ORDER BY", "", tgfite, true);
                StringUtils.replaceString("ORDER BY", "", tgfser, true);
            }
        }
    }

    /**
     * Fills all header-level variables. The steps write different variable names, but
     * variaveisCabecalhoNota runs variaveisPedido, which can overwrite the datfat value it set
     * earlier. variaveisVendedor runs last to write the header seller variables.
     */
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

    /**
     * Item pass. ordemItens runs before agrupaItens because grouping copies templates that
     * ordering has already edited. The ITENS, SERVICOS and MP passes share totItem and the ten tax
     * slots. The totals and the exempt or reduction observations come last because they read what
     * the passes accumulated.
     */
    private void carregaItemNota() throws Exception {
        ordemItens();
        agrupaItens();
        TotalItem totItem = new TotalItem();

        // Ten slots match the vali0 to vali9 variables written in variaveisImpostosTotais; each
        // slot starts at rate zero without substitution.
        Aliquota[] aliquotaItem = new Aliquota[10];
        for (int i = 0; i < aliquotaItem.length; i++) {
            aliquotaItem[i] = new Aliquota();
        }

        variaveisItens(totItem, aliquotaItem);
        variaveisItemServico(totItem, aliquotaItem);
        variaveisItemMateriaPrima(totItem, aliquotaItem);
        variaveisImpostosTotais(aliquotaItem, totItem);
        variaveisObsIsentoReducao(totItem);
    }

    /**
     * Puts the layout's custom filter in place of the ${itens.filtro.personalizado} placeholder.
     * It must run before clearPlaceHolders, which would otherwise remove the placeholder. The
     * leading space keeps the filter from joining onto the previous SQL token.
     */
    private void appendFiltroPersonalizado(StringBuffer sqlBuf) {
        if (StringUtils.isNotEmpty(pTextPlain.getFiltro())) {
            String filtro = " " + pTextPlain.getFiltro();
            StringUtils.replaceString("${itens.filtro.personalizado}", filtro, sqlBuf);
        }
    }

    /**
     * Main loading sequence for build(). It reads the header, prepares the templates, fills header
     * and item variables, and loads whole-row namespaces. It then turns the templates into per-row
     * lookups and registers the listeners and function classes the text processor uses.
     */
    private void carregaNota() throws Exception {
        cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
        topVO = cabVO.asDymamicVO("TipoOperacao");

        // Templates must be loaded before carregaItemNota, because ordering and grouping edit
        // these buffers in place.
        carregaQuerysOriginais();

        carregaCabecalhoNota();

        carregaItemNota();

        // Runs after the item passes because it reads vlrTotTribCab, which
        // resolveCargaMediaTributaria has only just finished adding up.
        if (this.incluirFonte) {
            variaveisImpCabecalho();
        }

        carregaVariaveisComNameSpace();

        // The item queries have already run with :NUNOTA. Here the same templates become
        // single-row lookups with positional parameters for note and sequence, which the macro
        // listener binds for each iterated item.
        StringUtils.replaceString("WHERE I.NUNOTA = :NUNOTA", "WHERE I.NUNOTA = ? AND I.SEQUENCIA = ?", tgfite, true);
        StringUtils.replaceString("WHERE I.NUNOTA = :NUNOTA", "WHERE I.NUNOTA = ? AND I.SEQUENCIA = ?", tgfser, true);
        StringUtils.replaceString("WHERE I.NUNOTA = :NUNOTA", "WHERE I.NUNOTA = ? AND I.SEQUENCIA = ?", tgfmp, true);

        // For each iterated ITENS, MP or SERVICOS row, this listener loads TGFPRO and TGFIPI into
        // namespaces and then reruns the matching template for that one row. The item maps store
        // nunota as a String and sequencia as a padded String, so both are trimmed and parsed back
        // into BigDecimal.
        macroEventListeners.add(new TextPlainProcessor.MacroIterateEventListener() {
            @Override
            public void execute(final TextPlainProcessor.MacroIterateEvent event) throws Exception {
                BigDecimal codProd = BigDecimalUtil.ZERO_VALUE;
                BigDecimal nuNota = BigDecimalUtil.ZERO_VALUE;
                BigDecimal sequencia = BigDecimalUtil.ZERO_VALUE;
                // Events without an item, such as macro start or end, get no extra data.
                if (event.getItem() == null)
                    return;
                if ((event.getMacroName().equalsIgnoreCase("ITENS")) || (event.getMacroName().equalsIgnoreCase("MP"))
                        || (event.getMacroName().equalsIgnoreCase("SERVICOS"))) {
                    if (event.getItem().get("codProd") == null)
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04125",
                                new Exception("codprod is null " + event.getMacroName()));
                    codProd = (BigDecimal) event.getItem().get("codProd");
                    if (event.getItem().get("nunota") == null)
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04126",
                                new Exception("nunota is null " + event.getMacroName()));
                    nuNota = BigDecimalUtil.valueOf(((String) event.getItem().get("nunota")).trim());
                    if (event.getItem().get("sequencia") == null)
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04127",
                                new Exception("sequencia is null " + event.getMacroName()));
                    sequencia = BigDecimalUtil.valueOf(((String) event.getItem().get("sequencia")).trim());

                    variaveisComNameSpace("SELECT * FROM TGFPRO WHERE CODPROD = ?", new Object[]{codProd}, "TGFPRO",
                            event);
                    // This call uses the overload without the event, so TGFIPI is written into env
                    // directly rather than through the processor's updateEnviromentVar.
                    variaveisComNameSpace("SELECT * FROM TGFIPI WHERE CODIPI = ?", new Object[]{getCodIpi(nuNota,
                            sequencia, codProd)}, "TGFIPI");
                }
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

        // Group sub-macro control. "CAB GRUPO" prints before an item only if variaveisItem stored
        // its _BEFORE key, and "TOT GRUPO" prints after an item only if its _AFTER key was stored.
        // Both sides build the key from the same nunota and sequencia strings of the item map, so
        // the keys match.
        subMacroEventListeners.add(new TextPlainProcessor.SubMacroIterateEventListener() {
            @Override
            public boolean executeBefore(final TextPlainProcessor.SubMacroIterateEvent event) throws Exception {
                if (event.getMacroName().equalsIgnoreCase(MACRO_ITENS)) {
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

        // Exposes static helpers and the instance functions to layout expressions;
        // ModelInstanceFunctions receives the current variable map.
        env.addStaticFunctions(StringUtils.class);
        env.addStaticFunctions(PrintModelFunctions.class);
        env.addStaticFunctions(TimeUtils.class);
        env.addInstanceFunctions(new ModelInstanceFunctions(env.getVariables()));
    }

	/**
	 * Result of getAliquota: the ICMS rate and the base-reduction percentage of the best-priority
	 * matching rule, both zero when no rule matches.
	 */
	private class DadosAliquota {
		BigDecimal aliq;

		BigDecimal redBase;

	}

	/**
	 * Returns the value whose change starts a new item group; which column is read depends on
	 * ordem. A null value becomes "" so that equals() still works. For example, two items in a row
	 * without LOCALIZACAO both give "" and stay in one group. Orders without a break column (0, 1,
	 * 3, 9, 10, 11) raise an error.
	 */
	private Object getValorCampoQuebra(ResultSet rs) throws Exception {
		Object obj = null;
		switch (ordem) {
		case 2:
			obj = rs.getObject("LOCALIZACAO");
			break;
		case 4:
			// With resale kits, the break is by whether the item is a kit component
			if (temKitRevenda()) {
				// Gives a Boolean, true for non-component rows, so groups follow kit structure
				// instead of product group.
				obj = !"D".equals(rs.getString("USOPROD"));
				break;
			}
			obj = rs.getObject("CODGRUPOPROD");
			break;
		case 5:
		case 7:
			obj = rs.getObject("CODLOCALORIG");
			break;
		case 6:
			obj = rs.getObject("CODEXEC");
			break;
		case 8:
			obj = rs.getObject("DESCMAX");
			break;
		default:
			throw (MessageFormatException) SKError.registry(TSLevel.ERROR, "CORE_E05663",
					new MessageFormatException(
							"Para quebrar por grupo é necessário que a ordem escolhida seja 2, 4, 5, 6, 7 ou 8!"));
		}
		// Replaces null so the caller's valorCampoQuebra.equals() never gets a null receiver.
		if (obj == null)
			obj = "";
		return obj;
	}

	/**
	 * Reads a whole SQL resource into a String, next to the given class. It reads 1024-byte chunks
	 * and decodes each as ISO-8859-1; because that charset is single-byte, a chunk boundary can
	 * never split a character. A missing resource registers and throws IllegalArgumentException
	 * with the class and path.
	 */
	private String loadSql(Class baseClass, String resourcePath) throws Exception {
		InputStream inStream = baseClass.getResourceAsStream(resourcePath);
		StringBuffer sqlBuf = new StringBuffer();
		if (inStream == null)
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04128",
					new IllegalArgumentException("Arquivo de SQL não encontrado: " + baseClass.getName() + " -> "
							+ resourcePath));
		byte[] buf = new byte[1024];
		while (true) {
			int readen = inStream.read(buf);
			if (readen <= 0)
				break;
			sqlBuf.append(new String(buf, 0, readen, "ISO-8859-1"));
		}
		return sqlBuf.toString();
	}

	/**
	 * Loads the six templates and fills the kit and raw-material placeholders according to
	 * TIPOIMPKIT and the layout. K drops rows with USOPROD D. C drops items that are the origin of
	 * a TGFVAR link inside the same note. For other values the placeholder stays, and
	 * clearPlaceHolders removes it later. tgfser is not given these substitutions here.
	 */
	private void carregaQuerysOriginais() throws Exception {
		this.tgfiteOrigem = new StringBuffer(loadSql(LoaderSql.class, "tgfiteOrigem.sql"));
		this.tgfser = new StringBuffer(loadSql(LoaderSql.class, "tgfser.sql"));
		this.tgfmp = new StringBuffer(loadSql(LoaderSql.class, "tgfmp.sql"));
		this.tgfiteAgrupaProd = new StringBuffer(loadSql(LoaderSql.class, "tgfiteAgrupaProd.sql"));
		this.tgfiteLocal = new StringBuffer(loadSql(LoaderSql.class, "tgfiteLocal.sql"));
		this.tgfiteControle = new StringBuffer(loadSql(LoaderSql.class, "tgfiteControle.sql"));
		String tipImpKit = this.topVO.asString("TIPOIMPKIT");
		if (!StringUtils.isEmpty(tipImpKit) && !"P".equals(tipImpKit)) {
			if ("K".equals(tipImpKit)) {
				StringUtils.replaceString("${campo.usoprod.kit}", " AND I.USOPROD <> 'D'", this.tgfiteOrigem, true);
				StringUtils.replaceString("${campo.usoprod.kit}", " AND I.USOPROD <> 'D'", this.tgfiteAgrupaProd, true);
				StringUtils.replaceString("${campo.usoprod.kit}", " AND I.USOPROD <> 'D'", this.tgfiteLocal, true);
				StringUtils.replaceString("${campo.usoprod.kit}", " AND I.USOPROD <> 'D'", this.tgfiteControle, true);
				StringUtils.replaceString("${campo.usoprod.kit}", " AND I.USOPROD <> 'D'", this.tgfmp, true);
			} else if ("C".equals(tipImpKit)) {
				// Excludes item rows referenced as origin by a variation link that points back to
				// the same note.
				StringBuffer strIsKit = new StringBuffer();
				strIsKit.append("AND NOT EXISTS( SELECT 1");
				strIsKit.append(" FROM TGFVAR VAR");
				strIsKit.append(" WHERE VAR.NUNOTA = I.NUNOTA");
				strIsKit.append(" AND VAR.NUNOTAORIG = VAR.NUNOTA");
				strIsKit.append(" AND VAR.SEQUENCIAORIG = I.SEQUENCIA)");
				StringUtils.replaceString("${campo.usoprod.kit}", strIsKit.toString(), this.tgfiteOrigem, true);
				StringUtils.replaceString("${campo.usoprod.kit}", strIsKit.toString(), this.tgfiteAgrupaProd, true);
				StringUtils.replaceString("${campo.usoprod.kit}", strIsKit.toString(), this.tgfiteLocal, true);
				StringUtils.replaceString("${campo.usoprod.kit}", strIsKit.toString(), this.tgfiteControle, true);
				StringUtils.replaceString("${campo.usoprod.kit}", strIsKit.toString(), this.tgfmp, true);
			} else if ("T".equals(tipImpKit)) {
			}
		}
		// When raw materials print in their own block, rows with USOPROD M are filtered out of the
		// item templates and out of tgfmp itself.
		if (this.pTextPlain.getImprimeMP()) {
			StringUtils.replaceString("${campo.usoprod.mp}", " AND I.USOPROD <> 'M'", this.tgfiteOrigem, true);
			StringUtils.replaceString("${campo.usoprod.mp}", " AND I.USOPROD <> 'M'", this.tgfiteAgrupaProd, true);
			StringUtils.replaceString("${campo.usoprod.mp}", " AND I.USOPROD <> 'M'", this.tgfiteLocal, true);
			StringUtils.replaceString("${campo.usoprod.mp}", " AND I.USOPROD <> 'M'", this.tgfiteControle, true);
			StringUtils.replaceString("${campo.usoprod.mp}", " AND I.USOPROD <> 'M'", this.tgfmp, true);
		}
		// tgfite starts as a copy of the prepared origin template; ordemItens and agrupaItens then
		// edit or replace this copy.
		this.tgfite = new StringBuffer(this.tgfiteOrigem);
	}

	/**
	 * Loads whole rows of related tables as namespaces that layouts can reference field by field.
	 * Only the first row of each query is used; when no row exists the namespace is not written.
	 * Null header keys become 0 because of asBigDecimalOrZero. QUETRANSP reuses TGFPAR with the
	 * carrier code, and TGFTOP and TGFTPV also match the version timestamp.
	 */
	private void carregaVariaveisComNameSpace() throws Exception {
		variaveisComNameSpace("SELECT * FROM TGFCAB WHERE NUNOTA = ?",
				new Object[] { this.cabVO.asBigDecimalOrZero("NUNOTA") }, "TGFCAB");
		variaveisComNameSpace("SELECT * FROM TCSCON WHERE NUMCONTRATO = ?",
				new Object[] { this.cabVO.asBigDecimalOrZero("NUMCONTRATO") }, "TCSCON");
		variaveisComNameSpace("SELECT * FROM TSIEMP WHERE CODEMP = ?",
				new Object[] { this.cabVO.asBigDecimalOrZero("CODEMP") }, "TSIEMP");
		variaveisComNameSpace("SELECT * FROM TGFFIN WHERE NUNOTA = ?",
				new Object[] { this.cabVO.asBigDecimalOrZero("NUNOTA") }, "TGFFIN");
		variaveisComNameSpace("SELECT * FROM TGFPAR WHERE CODPARC = ?",
				new Object[] { this.cabVO.asBigDecimalOrZero("CODPARC") }, "TGFPAR");
		variaveisComNameSpace("SELECT * FROM TGFCPL WHERE CODPARC = ?",
				new Object[] { this.cabVO.asBigDecimalOrZero("CODPARC") }, "TGFCPL");
		variaveisComNameSpace("SELECT * FROM TGFCTT WHERE CODPARC = ? AND CODCONTATO = ?",
				new Object[] { this.cabVO.asBigDecimalOrZero("CODPARC"), this.cabVO.asBigDecimalOrZero("CODCONTATO") },
				"TGFCTT");
		variaveisComNameSpace("SELECT * FROM TGFNCT WHERE NUNOTA = ?",
				new Object[] { this.cabVO.asBigDecimalOrZero("NUNOTA") }, "TGFNCT");
		variaveisComNameSpace("SELECT * FROM TGFOBS WHERE CODOBSPADRAO = ?",
				new Object[] { this.cabVO.asBigDecimalOrZero("CODOBSPADRAO") }, "TGFOBS");
		variaveisComNameSpace("SELECT * FROM TSICUS WHERE CODCENCUS = ?",
				new Object[] { this.cabVO.asBigDecimalOrZero("CODCENCUS") }, "TSICUS");
		variaveisComNameSpace("SELECT * FROM TCSPRJ WHERE CODPROJ = ?",
				new Object[] { this.cabVO.asBigDecimalOrZero("CODPROJ") }, "TCSPRJ");
		variaveisComNameSpace("SELECT * FROM TGFTOP WHERE CODTIPOPER = ? AND DHALTER = ?",
				new Object[] { this.cabVO.asBigDecimalOrZero("CODTIPOPER"), this.cabVO.asTimestamp("DHTIPOPER") },
				"TGFTOP");
		variaveisComNameSpace("SELECT * FROM TGFTPV WHERE CODTIPVENDA = ? AND DHALTER = ?",
				new Object[] { this.cabVO.asBigDecimalOrZero("CODTIPVENDA"), this.cabVO.asTimestamp("DHTIPVENDA") },
				"TGFTPV");
		variaveisComNameSpace("SELECT * FROM TGFVEN WHERE CODVEND = ?",
				new Object[] { this.cabVO.asBigDecimalOrZero("CODVEND") }, "TGFVEN");
		variaveisComNameSpace("SELECT * FROM TGFPAR WHERE CODPARC = ?",
				new Object[] { this.cabVO.asBigDecimalOrZero("CODPARCTRANSP") }, "QUETRANSP");
	}

	/**
	 * Writes blank lines of the observation width to slots 1 to 12, just like the first step of
	 * addObservacao.
	 */
	private void clearObservacao(String varObservacao) throws Exception {
		String s = StringUtils.padr("", this.tamLinhaObsImpressao);
		for (int i = 1; i <= 12; i++)
			this.env.putVariable(varObservacao + i, s);
	}

	/**
	 * Finds the ICMS rule for one item. TGFICM rows are joined to TGFPRI on their two restriction
	 * types, each restriction must match one of the listed kinds, and rows are sorted by priority
	 * so the first row wins. A new JDBC session is opened and always closed in finally. No
	 * matching row gives rate and reduction of zero.
	 */
	private DadosAliquota getAliquota(ResultSet rsItem) throws Exception {
		DadosAliquota dadosAliquota = new DadosAliquota();
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			DynamicVO produtoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto",
					new Object[] { BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")) });
			DynamicVO empresaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa",
					new Object[] { BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODEMP")) });
			NativeSql sql = new NativeSql(jdbc);
			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT");
			buf.append(" I.CODTRIB,");
			buf.append(" I.ALIQUOTA AS ALIQ,");
			buf.append(" I.REDBASE,");
			buf.append(" I.ALIQFRETE,");
			buf.append(" I.REDBASEFRETE,");
			buf.append(" I.MARGLUCRO,");
			buf.append(" I.ALIQSUBTRIB,");
			buf.append(" P.PRIORIDADE,");
			buf.append("  I.CODOBSPADRAO AS CODOBS,");
			buf.append(" I.REPREDBASE");
			buf.append(" FROM TGFICM I, TGFPRI P");
			buf.append(" WHERE I.UFORIG = :CODUFORIG");
			buf.append("  AND I.UFDEST = :CODUFDEST");
			buf.append(" AND I.TIPRESTRICAO = P.TIPRESTRICAO1");
			buf.append(" AND I.TIPRESTRICAO2 = P.TIPRESTRICAO2");
			buf.append(" AND ( (I.TIPRESTRICAO = 'P' AND I.CODRESTRICAO = :CODPROD) OR");
			buf.append(" (I.TIPRESTRICAO = 'G' AND I.CODRESTRICAO = :CODGRUPOPROD) OR");
			buf.append(" (I.TIPRESTRICAO = 'T' AND I.CODRESTRICAO = :CODTIPPARC) OR");
			buf.append(" (I.TIPRESTRICAO = 'O' AND I.CODRESTRICAO = :CODTIPOPER) OR");
			buf.append(" (I.TIPRESTRICAO = 'C' AND I.CODRESTRICAO = :CIDORIGEM) OR");
			buf.append(" (I.TIPRESTRICAO = 'D' AND I.CODRESTRICAO = :CIDDESTINO) OR");
			buf.append(" (I.TIPRESTRICAO = 'E' AND I.CODRESTRICAO = :GIPARC) OR");
			buf.append(" (I.TIPRESTRICAO = 'I' AND I.CODRESTRICAO = :GIPROD) OR");
			buf.append(" (I.TIPRESTRICAO = 'K' AND I.CODRESTRICAO = :GIPROD2) OR");
			buf.append(" (I.TIPRESTRICAO = 'M' AND I.CODRESTRICAO = :CODEMP) OR");
			buf.append(" (I.TIPRESTRICAO = 'J' AND I.CODRESTRICAO = :GIGRUPOPROD) OR");
			buf.append(" (I.TIPRESTRICAO = 'R' AND I.CODRESTRICAO = :TARENRO) OR");
			buf.append(" (I.TIPRESTRICAO = 'U' AND I.CODRESTRICAO = :CODCFO) OR");
			buf.append(" (I.TIPRESTRICAO = 'Q' AND I.CODRESTRICAO = :NUFOP) OR");
			buf.append(" (I.TIPRESTRICAO = 'S') )");
			buf.append(" AND ( (I.TIPRESTRICAO2 = 'P' AND I.CODRESTRICAO2 = :CODPROD) OR");
			buf.append(" (I.TIPRESTRICAO2 = 'G' AND I.CODRESTRICAO2 = :CODGRUPOPROD) OR");
			buf.append(" (I.TIPRESTRICAO2 = 'T' AND I.CODRESTRICAO2 = :CODTIPPARC) OR");
			buf.append(" (I.TIPRESTRICAO2 = 'O' AND I.CODRESTRICAO2 = :CODTIPOPER) OR");
			buf.append(" (I.TIPRESTRICAO2 = 'C' AND I.CODRESTRICAO2 = :CIDORIGEM) OR");
			buf.append(" (I.TIPRESTRICAO2 = 'D' AND I.CODRESTRICAO2 = :CIDDESTINO) OR");
			buf.append(" (I.TIPRESTRICAO2 = 'E' AND I.CODRESTRICAO2 = :GIPARC) OR");
			buf.append(" (I.TIPRESTRICAO2 = 'I' AND I.CODRESTRICAO2 = :GIPROD) OR");
			buf.append(" (I.TIPRESTRICAO2 = 'K' AND I.CODRESTRICAO2 = :GIPROD2) OR");
			buf.append(" (I.TIPRESTRICAO2 = 'M' AND I.CODRESTRICAO2 = :CODEMP) OR");
			buf.append(" (I.TIPRESTRICAO2 = 'J' AND I.CODRESTRICAO2 = :GIGRUPOPROD) OR");
			buf.append(" (I.TIPRESTRICAO2 = 'R' AND I.CODRESTRICAO2 = :TARENRO) OR");
			buf.append(" (I.TIPRESTRICAO2 = 'U' AND I.CODRESTRICAO2 = :CODCFO) OR");
			buf.append(" (I.TIPRESTRICAO2 = 'Q' AND I.CODRESTRICAO2 = :NUFOP) OR");
			buf.append(" (I.TIPRESTRICAO2 = 'S') )");
			buf.append(" ORDER BY P.PRIORIDADE");
			// Origin and destination UF both come from the company's state, and both city
			// parameters from the company's city, so the rule is looked up as an operation inside
			// the company's own state.
			sql.setNamedParameter("CODUFORIG", this.cabVO.asBigDecimalOrZero("Empresa.Cidade.UF"));
			sql.setNamedParameter("CODUFDEST", this.cabVO.asBigDecimalOrZero("Empresa.Cidade.UF"));
			sql.setNamedParameter("CODPROD", produtoVO.asBigDecimalOrZero("CODPROD"));
			sql.setNamedParameter("CODGRUPOPROD", produtoVO.asBigDecimalOrZero("CODGRUPOPROD"));
			sql.setNamedParameter("GIPROD", produtoVO.asBigDecimalOrZero("GRUPOICMS"));
			sql.setNamedParameter("GIGRUPOPROD", produtoVO.asBigDecimalOrZero("GrupoProduto.GRUPOICMS"));
			// Partner type, operation type and region are bound as zero, and partner ICMS group as
			// -1. These restriction kinds can therefore only match rules stored with exactly those
			// codes.
			sql.setNamedParameter("CODTIPPARC", BigDecimalUtil.ZERO_VALUE);
			sql.setNamedParameter("CODTIPOPER", BigDecimalUtil.ZERO_VALUE);
			sql.setNamedParameter("TARENRO", BigDecimalUtil.ZERO_VALUE);
			sql.setNamedParameter("CIDORIGEM", empresaVO.asBigDecimalOrZero("Cidade.CODCID"));
			sql.setNamedParameter("CIDDESTINO", empresaVO.asBigDecimalOrZero("Cidade.CODCID"));
			sql.setNamedParameter("GIPARC", Integer.valueOf(-1));
			sql.setNamedParameter("GIPROD2", produtoVO.asBigDecimalOrZero("GRUPOICMS2"));
			sql.setNamedParameter("CODEMP", this.cabVO.asBigDecimalOrZero("CODEMP"));
			sql.setNamedParameter("CODCFO", (rsItem.getBigDecimal("CODCFO") != null) ? rsItem.getBigDecimal("CODCFO")
					: Integer.valueOf(0));
			// The item's fiscal operation takes precedence over the header's
			BigDecimal nufop = BigDecimal.ZERO;
	        // NUFOP is read only if the item query selected it, because findColum checks the
	        // labels first; getBigDecimal on a missing column would throw.
	        if ((findColum(rsItem, "NUFOP")) && (rsItem.getBigDecimal("NUFOP") != null) && (rsItem.getBigDecimal("NUFOP").intValue() != 0))
	          nufop = rsItem.getBigDecimal("NUFOP");
	        else if (this.cabVO.asBigDecimalOrZero("NUFOP").intValue() != 0) {
	          nufop = this.cabVO.asBigDecimalOrZero("NUFOP");
	        }
	        sql.setNamedParameter("NUFOP", nufop);
			ResultSet rset = sql.executeQuery(buf);
			if (rset.next()) {
				dadosAliquota.aliq = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("ALIQ"));
				dadosAliquota.redBase = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("REDBASE"));
			} else {
				dadosAliquota.aliq = BigDecimal.ZERO;
				dadosAliquota.redBase = BigDecimal.ZERO;
			}
		} finally {
			if (jdbc != null)
				jdbc.closeSession();
		}
		return dadosAliquota;
	}

	/**
	 * Returns the product's CODIPI. When icmsPanasMps is on, it is replaced by the CODIPI of the
	 * product on the origin item linked to this item by a TGFVAR row inside the same note, if such
	 * a link exists.
	 */
	private BigDecimal getCodIpi(BigDecimal nuNota, BigDecimal sequencia, BigDecimal codProd) throws Exception {
		JdbcWrapper jdbc = null;
		
		DynamicVO produtoVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
		BigDecimal codIpi = BigDecimalUtil.getValueOrZero(produtoVO.asBigDecimalOrZero("CODIPI"));
		
		if (icmsPanasMps) {
			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				NativeSql sql = new NativeSql(jdbc);
				
				StringBuffer buf = new StringBuffer();
				buf.append(" SELECT PRO.CODIPI");
				buf.append(" FROM TGFVAR VAR");
				buf.append(" , TGFITE ITE");
				buf.append(" , TGFPRO PRO");
				buf.append(" WHERE VAR.NUNOTA = :NUNOTA");
				buf.append(" AND VAR.NUNOTAORIG = :NUNOTA");
				buf.append(" AND VAR.SEQUENCIA = :SEQUENCIA");
				buf.append(" AND VAR.SEQUENCIAORIG = ITE.SEQUENCIA");
				buf.append(" AND ITE.NUNOTA = :NUNOTA");
				buf.append(" AND ITE.CODPROD = PRO.CODPROD");
				
				sql.setNamedParameter("NUNOTA", nuNota);
				sql.setNamedParameter("SEQUENCIA", sequencia);

				ResultSet rset = sql.executeQuery(buf);
				if (rset.next()) {
					codIpi = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODIPI"));
				}
			} finally {
				if (jdbc != null) {
					jdbc.closeSession();
				}
			}
		}
		
		return codIpi;
	}

	/**
	 * Builds the textile composition text from TGFPCO in sequence order. Each entry is the
	 * formatted percentage, only when greater than zero, followed by the composition siglum and a
	 * space. The final trailing space is trimmed.
	 */
	private String getComposicaoTextil(ResultSet rsItem) throws Exception {
		JdbcWrapper jdbc = null;
		StringBuffer compTextil = new StringBuffer(); 
		
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			
			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT");
			buf.append(" CPD.SIGLACOMPOSICAO");
			buf.append(" ,PCO.PERCCOMPOSICAO");
			buf.append(" FROM");
			buf.append(" TGFPCO PCO");
			buf.append(" ,TGFCPD CPD");
			buf.append(" WHERE PCO.CODPROD = :CODPROD");
			buf.append(" AND PCO.CODCOMPOSICAO = CPD.CODCOMPOSICAO");
			buf.append(" ORDER BY PCO.SEQUENCIA");
					
			sql.setNamedParameter("CODPROD", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")));

			ResultSet rset = sql.executeQuery(buf);
			while (rset.next()) {
				compTextil.append((rset.getDouble("PERCCOMPOSICAO") > 0 ? 
						StringUtils.formatNumeric("#0%", Double.valueOf(rset.getDouble("PERCCOMPOSICAO"))) : "")
						+ rset.getString("SIGLACOMPOSICAO") + " ");
			}
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
		return compTextil.toString().trim();
	}

	/**
	 * Picks which header date caps the cost lookup, using a numeric parameter (null counts as 0).
	 * Values outside 0 to 3 fall back to DTMOV, the same as 2.
	 */
	private Timestamp getDataAtualizacaoCusto() throws Exception {
		int dtAtualizaCusto = (BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.data.para.atualizar.custo"))).intValue();
		Timestamp dataCusto;
		
		switch (dtAtualizaCusto) {
		case 0:
			dataCusto = cabVO.asTimestamp("DTNEG"); // Data de Negociacao
			break;
		case 1:
			dataCusto = cabVO.asTimestamp("DTENTSAI"); // Data de Entrada/Saida
			break;
		case 2:
			dataCusto = cabVO.asTimestamp("DTMOV"); // Data de Movimento
			break;
		case 3:
			dataCusto = cabVO.asTimestamp("DTFATUR");
			break;
		default:
			dataCusto = cabVO.asTimestamp("DTMOV");
			break;
		}

		return dataCusto;
	}

	/**
	 * Reads INDITENS for the note from the VGFCAB view; a missing row or a null value gives zero.
	 */
	private BigDecimal getINDITENS() throws Exception {
		JdbcWrapper jdbc = null;

		BigDecimal indItens = BigDecimalUtil.ZERO_VALUE;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			
			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT INDITENS FROM VGFCAB WHERE NUNOTA = :NUNOTA");
					
			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));

			ResultSet rset = sql.executeQuery(buf);
			
			if (rset.next()) { indItens = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("INDITENS")); }
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}

		return indItens;
	}

	/**
	 * Returns the company-product TIPSUBST, or "" when per-company taxes are off or no record
	 * exists (FinderException). Any other field name also returns "".
	 */
	private String getImpostoEmpresa(ResultSet rsItem, String campo) throws Exception {
		String tipSubst = "";

		if (!empProdImposto){
			return tipSubst;
		}

		try {
			DynamicVO empImpVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaProdutoImpostos", 
																		new Object[] { BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODEMP")),
																		BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")) });
				if ("TIPSUBST".equals(campo)) {
					tipSubst = empImpVO.asString("TIPSUBST");
				} 
				
		} catch (FinderException ignored) {
		}

		return StringUtils.getNullAsEmpty(tipSubst);
	}

	/**
	 * Returns the first NUNOTAORIG linked to this note in TGFVAR, or -1 when there is none; the
	 * query has no ORDER BY, so with several links which one comes first is not fixed.
	 */
	private int getNotaOrigem() throws Exception {
		JdbcWrapper jdbc = null;

		int notaOrigem = -1;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			
			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT NUNOTAORIG ");
			buf.append(" FROM TGFVAR");
			buf.append(" WHERE NUNOTA = :NUNOTA");
					
			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));

			ResultSet rset = sql.executeQuery(buf);
			
			if (rset.next()) { notaOrigem = rset.getInt("NUNOTAORIG"); }
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}

		return notaOrigem;
	}

	/**
	 * Sums QTDNEG per CONTROLE over items with the same note, product, company, location and unit
	 * price, then returns the sum for the control Contest. For example, with groups A=2 and B=5,
	 * asking for "B" returns 5. The loop stops at the first nonzero match, and an unmatched
	 * control returns zero.
	 */
	private BigDecimal getQuantidadeControle(ResultSet rsItem, String Contest) throws Exception {
		JdbcWrapper jdbc = null;
		BigDecimal qtdNeg = BigDecimalUtil.ZERO_VALUE;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			
			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT I.CONTROLE, SUM(I.QTDNEG) as QTDNEG");
			buf.append(" FROM TGFITE I");
			buf.append(" WHERE I.NUNOTA = :NUNOTA");
			buf.append(" AND I.CODPROD= :CODPROD");
			buf.append(" AND I.CODEMP = :CODEMP");
			buf.append(" AND I.CODLOCALORIG = :CODLOCALORIG");
			buf.append(" AND I.VLRUNIT = :VLRUNIT");
			buf.append(" GROUP BY I.CONTROLE");
			
			sql.setNamedParameter("NUNOTA", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("NUNOTA")));
			sql.setNamedParameter("CODPROD", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")));
			sql.setNamedParameter("CODEMP", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODEMP")));
			sql.setNamedParameter("CODLOCALORIG", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODLOCALORIG")));
			sql.setNamedParameter("VLRUNIT", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRUNIT")));

			ResultSet rset = sql.executeQuery(buf);
			
			while (rset.next() && (qtdNeg.doubleValue() == 0)) {
				if (Contest.equals(rset.getString("CONTROLE"))) {
					qtdNeg = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("QTDNEG"));
				}
			}
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}

		return qtdNeg;
	}

	/**
	 * Joins the item's TGFSER serial numbers with commas, in no fixed order, and drops the
	 * trailing comma. Text longer than 160 characters is cut to 157 characters plus "...", so a
	 * 200-character list prints as exactly 160 characters.
	 */
	private String getSeries(BigDecimal sequencia) throws Exception {
		JdbcWrapper jdbc = null;

		String series = "";

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			
			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT SERIE");
			buf.append(" FROM TGFSER");
			buf.append(" \tWHERE NUNOTA = :NUNOTA AND");
			buf.append(" \tSEQUENCIA = :SEQUENCIA");
					
			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
			sql.setNamedParameter("SEQUENCIA", sequencia);

			ResultSet rset = sql.executeQuery(buf);
			StringBuffer bufSerie = new StringBuffer();
			while (rset.next()) {
				bufSerie.append(rset.getString(1) + ",");
			}
			
			if(bufSerie.length() > 0){
				bufSerie.setLength(bufSerie.length() - 1);
			}
			
			// limita o texto das series a 160 caracteres
			series = bufSerie.toString();
			if(series.length() > 160){
				series = series.substring(0, 157) + "...";
			}
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}			
		}

		return series;
	}

	/**
	 * Builds the textile care-symbol text from the product's images, ordered by image group.
	 * append(double) writes the group code with a decimal point, so group 1 and reference "X" give
	 * "1.0X ".
	 */
	private String getSimbologiaTextil(ResultSet rsItem) throws Exception {
		JdbcWrapper jdbc = null;
		StringBuffer simbTextil = new StringBuffer(); 

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			
			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT");
			buf.append(" IMG.CODGRUPOIMAGEM");
			buf.append(" ,IMG.REFERENCIAGRUPO");
			buf.append(" FROM");
			buf.append(" TGFPIM PIM");
			buf.append(" ,TGFIMG IMG");
			buf.append(" WHERE PIM.CODPROD = :CODPROD");
			buf.append("  AND IMG.CODIMAGEM = PIM.CODIMAGEM");
			buf.append(" ORDER BY IMG.CODGRUPOIMAGEM");
						
			sql.setNamedParameter("CODPROD", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")));

			ResultSet rset = sql.executeQuery(buf);
			while (rset.next()) {
				simbTextil.append(rset.getDouble("CODGRUPOIMAGEM")).append(
						rset.getString("REFERENCIAGRUPO") + " ");
			}
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
		return simbTextil.toString().trim();
	}

	/**
	 * Sums the quantities checked in TGFCOI for this item as origin. With no rows, SUM returns
	 * null, which becomes zero.
	 */
	private BigDecimal getSomaQtdeConferenciaItem(ResultSet rsItem) throws Exception {
		JdbcWrapper jdbc = null;
		BigDecimal somaQtdeConfItem = BigDecimalUtil.ZERO_VALUE;

		try{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			
			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT SUM(QTD) as SOMAQTD");
			buf.append(" FROM TGFCOI");
			buf.append(" WHERE NUNOTAORIG = :NUNOTA");
			buf.append(" AND SEQUENCIAORIG = :SEQUENCIA");

			sql.setNamedParameter("NUNOTA", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("NUNOTA")));
			sql.setNamedParameter("SEQUENCIA", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("SEQUENCIA")));
			ResultSet rset = sql.executeQuery(buf);
			
			if(rset.next()){
				somaQtdeConfItem = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SOMAQTD"));
			}
		}finally{
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
		
		return somaQtdeConfItem;
	}

	/**
	 * Reads every parameter this helper depends on once, at build time. The casts assume each
	 * parameter has the given type; a parameter returned with another type would fail here.
	 */
	private void inicializaVariaveis() throws Exception {
		
		// getTamanhoCidade is inherited; its value sets the padding for every city name printed by
		// this helper.
		tamDescricaoCidade = getTamanhoCidade();
		
		// sem parametro preenchido usa o tamanho padrao de 36
		tamDescricaoEndereco = ((BigDecimal) MGECoreParameter
				.getParameter("com.tam.endereco.parceiro")).intValue();
		if(tamDescricaoEndereco <= 0){
			tamDescricaoEndereco = 36;
		}

		// Rebuilds the shared blank address after the width is known, so partner and carrier
		// blanks match the configured address width.
		ENDERECO_VAZIO = StringUtils.padr("", tamDescricaoEndereco);
		
		tamLinhaObsImpressao = ((BigDecimal) MGECoreParameter
				.getParameter("com.tam.linha.obs.impressao.nota")).intValue();
		// A parameter value of 0 means no width was set, and 78 is used instead.
		tamLinhaObsImpressao = (tamLinhaObsImpressao == 0 ? 78 : tamLinhaObsImpressao);
		
		topImpressaoCupomFiscal = ((BigDecimal) MGECoreParameter
				.getParameter("com.top.impressao.cupomfiscal")).intValue();		
		
		// Percent parameters are stored as fractions for the inherited financial code; for
		// example, 2 becomes 0.02.
		taxaPerm = ((BigDecimal) MGECoreParameter
				.getParameter("fin.taxa.diaria.permanencia.titulo")).divide(BigDecimal.valueOf(100),mathCtx);
		
		percMulta = ((BigDecimal) MGECoreParameter
				.getParameter("fin.percentual.multa")).divide(BigDecimal.valueOf(100),mathCtx);
		
		mascCenCus = (String) MGECoreParameter.getParameter("mge.mascara.centro.resultado");
		mascNatureza = (String) MGECoreParameter.getParameter("mge.mascara.natureza");
		mascProjeto = (String) MGECoreParameter.getParameter("mge.mascara.projeto");
		
		_mQTD = (String) MGECoreParameter.getParameter("com.mascara.quantidade");  

		_mVEN = (String) MGECoreParameter.getParameter("com.mascara.valor.venda");
		
		icmsPanasMps = (Boolean) MGECoreParameter.getParameter("icms.panas.mps");
		
		empProdImposto = (Boolean) MGECoreParameter.getParameter("com.impostos.por.empresa");
		
		// Any grouping type except "N" turns product grouping on, including a null type, because
		// "N".equals(null) is false. Only for "N" does the parameter decide.
		agrupaProduto = !"N".equals(pTextPlain.getTipoAgrupamento());
		if (!agrupaProduto) {
			agrupaProduto = (Boolean) MGECoreParameter.getParameter("com.agrupar.produtos.comum.item");
		}	

		ehCustoPorEmpresa = (Boolean) MGECoreParameter.getParameter("controla.custo.empresa");
		usaLocalCusto = (Boolean) MGECoreParameter.getParameter("controla.custo.local");
		usaControleCusto = (Boolean) MGECoreParameter.getParameter("controla.custo.controle");
		
		pesoPadraoCaixa = (BigDecimal) MGECoreParameter.getParameter("peso.padrao.caixa.cn48");
		
		paramAddFreteAoTotTribNaLeiTransparencia = MGECoreParameter.getParameterAsBoolean("mgecom.add.frete.ao.tot.tributado.lei.transparencia"); 
	}

	/**
	 * Builds the ORDER BY field list and fills the ordering placeholders in every template:
	 * ${campos.ordem}, ${campos.novos.selecao}, ${campos.grupo} and ${campos.ordem.selecao}.
	 * Layout special fields come first, then the fields for ordem. It must run before agrupaItens,
	 * which copies the Local, Controle and AgrupaProd templates after they have been edited here.
	 */
	private void ordemItens() throws Exception {
		StringBuffer camposOrdem = new StringBuffer();
		String camposSelect = "";
		StringBuffer buf;
		boolean temCamposProduto = false;
		// verifica se a ordenacao dos itens eh por campos da tgfpro. pode ser
		// combinacao entre campos.
		Iterator<?> ite = pTextPlain.getCamposOrdemEspecial().iterator();
		// Builds a comma-separated list from the layout's special order fields; the branch below
		// tests for product fields.
		while (ite.hasNext()) {
			String campo = (String) ite.next();
			camposOrdem.append(camposOrdem.length() > 0 ? ", " : "");
			camposOrdem.append(campo);

			if ("P.".indexOf(campo) > -1) {
				temCamposProduto = true;
				break;
			}
		}

		// -1 means the layout did not choose an order, so the ordering parameter is used.
		this.ordem = pTextPlain.getOrdem();
		if (this.ordem == -1) {
			this.ordem = ((BigDecimal) MGECoreParameter.getParameter("com.ordena.itens.impressao.nfe")).intValue();
		}

		switch (this.ordem) {
		case 0: // ORDER BY I.SEQUENCIA
			camposOrdem.append(camposOrdem.length() > 0 ? ", " : "");
			camposOrdem.append("I.SEQUENCIA");
			break;
		case 1: // ORDER BY P.DESCRPROD
			camposOrdem.append(camposOrdem.length() > 0 ? ", " : "");
			camposOrdem.append("P.DESCRPROD");
			break;
		case 2: // ORDER BY P.LOCALIZACAO, P.DESCRPROD
			camposOrdem.append(camposOrdem.length() > 0 ? ", " : "");
			camposOrdem.append("P.LOCALIZACAO, P.DESCRPROD");
			break;
		case 3: // ORDEM BY CODPROD
			camposOrdem.append(camposOrdem.length() > 0 ? ", " : "");
			camposOrdem.append("I.CODPROD");
			break;
		case 4: // CODGRUPOPROD, I.CODPROD
			camposOrdem.append(camposOrdem.length() > 0 ? ", " : "");
			camposOrdem.append("P.CODGRUPOPROD, I.CODPROD");
			camposSelect = "P.CODGRUPOPROD";
			break;
		case 5: // CODLOCORIG,CODPROD
			camposOrdem.append(camposOrdem.length() > 0 ? ", " : "");
			camposOrdem.append("I.CODLOCALORIG, I.CODPROD");
			break;
		case 6: // EXECUCAO, SEQ. DO ITEM NA NOTA
			camposOrdem.append(camposOrdem.length() > 0 ? ", " : "");
			camposOrdem.append("I.CODEXEC, I.SEQUENCIA");
			break;
		case 7: // LOCALORIG, I.SEQUENCIA
			camposOrdem.append(camposOrdem.length() > 0 ? ", " : "");
			camposOrdem.append("I.CODLOCALORIG, I.SEQUENCIA");
			break;
		case 8: // DESCONTO MAXIMO, DESCRICAO DO PRODUTO
			camposOrdem.append(camposOrdem.length() > 0 ? ", " : "");
			// The CASE gives promotion items a break value of 100 instead of DESCMAX. The alias is
			// valid in a select list, so it is removed wherever the text is used inside ORDER BY.
			camposOrdem.append("CASE WHEN I.CODPROMO <> 0 THEN 100 ELSE P.DESCMAX END AS DESCMAXQUEBRA, P.DESCRPROD");
			break;
		case 9: // GRUPO + DESCRICAO DO PRODUTO
			camposOrdem.append(camposOrdem.length() > 0 ? ", " : "");
			camposOrdem.append("P.CODGRUPOPROD, P.DESCRPROD");
			camposSelect = "P.CODGRUPOPROD, P.DESCRPROD";
			break;
		case 10: // REFERENCIA
			camposOrdem.append(camposOrdem.length() > 0 ? ", " : "");
			camposOrdem.append("P.REFERENCIA");
			break;
		case 11: // CODCFO
			camposOrdem.append(camposOrdem.length() > 0 ? ", " : "");
			camposOrdem.append("I.CODCFO");
			break;
		default:
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05664",
					new IllegalStateException(
							"Ordem de impressão (ORDITENS) '" + this.ordem + "' ainda não implementada."));
		}

		// Orders that sort by product columns need TGFPRO, so each template's FROM clause and its
		// "SEQUENCIA > 0" predicate are rewritten to add the join. The replacements contain two
		// spaces ("TGFITE  I", ">  0"), so a later rewrite looking for the single-space text does
		// not add a second join.
		if ((ordem == 1) || (ordem == 2) || (ordem == 4) || (ordem == 8) || (ordem == 9) || (ordem == 10)
				|| (temCamposProduto)) {
			StringUtils.replaceString("FROM TGFITE I", "FROM TGFITE  I, TGFPRO P", tgfite, true);
			StringUtils.replaceString("SEQUENCIA > 0", "SEQUENCIA >  0 AND I.CODPROD = P.CODPROD", tgfite, true);

			StringUtils.replaceString("FROM TGFITE I", "FROM TGFITE  I, TGFPRO P", tgfiteAgrupaProd, true);
			StringUtils.replaceString("SEQUENCIA > 0", "SEQUENCIA >  0 AND I.CODPROD = P.CODPROD", tgfiteAgrupaProd,
					true);

			StringUtils.replaceString("FROM TGFITE I", "FROM TGFITE  I, TGFPRO P", tgfiteLocal, true);
			StringUtils.replaceString("SEQUENCIA > 0", "SEQUENCIA >  0 AND I.CODPROD = P.CODPROD", tgfiteLocal, true);

			StringUtils.replaceString("FROM TGFITE I", "FROM TGFITE  I, TGFPRO P", tgfiteControle, true);
			StringUtils.replaceString("SEQUENCIA > 0", "SEQUENCIA >  0 AND I.CODPROD = P.CODPROD", tgfiteControle,
					true);

			StringUtils.replaceString("FROM TGFITE I", "FROM TGFITE  I, TGFPRO P", tgfser, true);
			StringUtils.replaceString("SEQUENCIA > 0", "SEQUENCIA >  0 AND I.CODPROD = P.CODPROD", tgfser, true);
		}

		// Product-based orders also put their columns into the select, so grouped templates can
		// order by them.
		if ((this.ordem == 1) || (this.ordem == 2) || (this.ordem == 4) || (this.ordem == 8) || (this.ordem == 9)) {
			// acrescenta campo adicional
			if (StringUtils.isNotEmpty(camposSelect)) {
				StringUtils.replaceString("${campos.novos.selecao}", ", " + camposSelect, tgfite, true);
				StringUtils.replaceString("${campos.novos.selecao}", ", " + camposSelect, tgfser, true);
			}
			// Order 4 adds only CODGRUPOPROD to the select and group columns of the grouped
			// templates.
			if (this.ordem == 4) {
				StringUtils.replaceString("${campos.novos.selecao}", ",P.CODGRUPOPROD", tgfiteAgrupaProd, true);
				StringUtils.replaceString("${campos.novos.selecao}", ",P.CODGRUPOPROD", tgfiteLocal, true);
				StringUtils.replaceString("${campos.ordem}", ",P.CODGRUPOPROD", tgfiteLocal, true);
				StringUtils.replaceString("${campos.novos.selecao}", ",P.CODGRUPOPROD", tgfiteControle, true);
				StringUtils.replaceString("${campos.ordem}", ",P.CODGRUPOPROD", tgfiteControle, true);
			} else {
				StringUtils.replaceString("${campos.novos.selecao}", "," + camposOrdem, tgfiteAgrupaProd, true);
				// remove o ALIAS gerado pelo CASE na condicao do ORDER BY
				buf = new StringBuffer(camposOrdem);
				// A copy of the field list without the CASE alias; the alias-free form is what may
				// go after ORDER BY and GROUP BY.
				StringUtils.replaceString("AS DESCMAXQUEBRA", "", buf, true);
				StringUtils.replaceString("${campos.novos.selecao}", "," + camposOrdem, tgfiteLocal, true);
				StringUtils.replaceString("${campos.ordem}", "," + buf.toString(), tgfiteLocal, true);
				StringUtils.replaceString("${campos.novos.selecao}", "," + camposOrdem, tgfiteControle, true);
				StringUtils.replaceString("${campos.ordem}", "," + buf.toString(), tgfiteControle, true);
			}
		} else {
			// Location orders need the real CODLOCALORIG instead of MIN(), so grouped rows are
			// split per location and can be sorted by it.
			if ((this.ordem == 5) || (this.ordem == 7)) {
				StringUtils.replaceString("MIN(I.CODLOCALORIG) AS CODLOCALORIG", "I.CODLOCALORIG", tgfiteAgrupaProd,
						true);
				StringUtils.replaceString("MIN(I.CODLOCALORIG) AS CODLOCALORIG", "I.CODLOCALORIG", tgfiteControle,
						true);
				StringUtils.replaceString("${campos.ordem}", ",I.CODLOCALORIG", tgfiteControle, true);
			}
			// Sequence-based orders need the real SEQUENCIA instead of MIN(), so grouped templates
			// keep one row per sequence.
			if ((this.ordem == 0) || (this.ordem == 6) || (this.ordem == 7)) {
				StringUtils.replaceString("MIN(I.SEQUENCIA) AS SEQUENCIA", "I.SEQUENCIA", tgfiteAgrupaProd, true);
				StringUtils.replaceString("MIN(I.SEQUENCIA) AS SEQUENCIA", "I.SEQUENCIA", tgfiteLocal, true);
				StringUtils.replaceString("${campos.ordem}", ",I.SEQUENCIA", tgfiteLocal, true);
				StringUtils.replaceString("MIN(I.SEQUENCIA) AS SEQUENCIA", "I.SEQUENCIA", tgfiteControle, true);
				StringUtils.replaceString("${campos.ordem}", ",I.SEQUENCIA", tgfiteControle, true);
			}
			if (this.ordem == 6) {
				StringUtils.replaceString("MAX(I.CODEXEC) AS CODEXEC", "I.CODEXEC", tgfiteAgrupaProd, true);
			}
		}

		if (this.ordem == 4) {
			// com kit de revenda ordena pela sequencia do item, quando nao ha agrupamento
			if (temKitRevenda()) {
				// With resale kits and no GROUP BY, items stay in note sequence so each kit stays
				// next to its components.
				if (tgfite.toString().indexOf("GROUP BY") == -1) {
					StringUtils.replaceString("${campos.ordem}", " ORDER BY I.SEQUENCIA", tgfite, true);
				}
			} else {
				StringUtils.replaceString("${campos.ordem}", " ORDER BY P.CODGRUPOPROD, I.CODPROD", tgfite, true);
			}
		}

		if (temCamposProduto) // verifica se as ordens adcionadas sao de campos da tgfpro. mais de um campo.
		{
			StringBuffer camposProduto = new StringBuffer("");
			ite = pTextPlain.getCamposOrdemEspecial().iterator();
			while (ite.hasNext()) {
				camposProduto.append((String) ite.next() + ", ");
			}
			if (!camposProduto.toString().trim().equals("")) {
				camposProduto.toString().substring(0, (camposProduto.length() - 1));
			}

			if (camposProduto.length() > 0) {
				camposProduto.setLength(camposProduto.length() - 2);
			}
			// Tratamento para criterio de ordenacao por N campos com suporte ao
			// critério DESC no final: DESCRPROD DESC
			StringUtils.replaceString(" DESC", "", camposProduto, true);

			// Layout special fields drive the selected, grouped and ordered columns in every
			// template.
			StringUtils.replaceString("${campos.ordem.selecao}", ", " + camposOrdem, tgfite, true);
			StringUtils.replaceString("${campos.ordem.selecao}", ", " + camposOrdem, tgfser, true);
			StringUtils.replaceString("${campos.ordem.selecao}", ", " + camposOrdem, tgfiteAgrupaProd, true);
			StringUtils.replaceString("${campos.grupo}", ", " + camposOrdem, tgfiteAgrupaProd, true);
			StringUtils.replaceString("${campos.ordem.selecao}", ", " + camposOrdem, tgfiteLocal, true);
			StringUtils.replaceString("${campos.grupo}", ", " + camposOrdem, tgfiteLocal, true);
			StringUtils.replaceString("${campos.ordem.selecao}", ", " + camposOrdem, tgfiteControle, true);
			StringUtils.replaceString("${campos.grupo}", ", " + camposOrdem, tgfiteControle, true);

			StringUtils.replaceString(" AS DESCMAXQUEBRA", "", camposProduto, true);
			StringUtils.replaceString("${campos.ordem}", " ORDER BY " + camposOrdem, tgfser, true);
			StringUtils.replaceString("${campos.ordem}", " ORDER BY " + camposOrdem, tgfite, true);
			StringUtils.replaceString("${campos.ordem}", " ORDER BY " + camposOrdem, tgfiteAgrupaProd, true);
			StringUtils.replaceString("${campos.ordem}", " ORDER BY " + camposOrdem, tgfiteControle, true);
			StringUtils.replaceString("${campos.ordem}", " ORDER BY " + camposOrdem, tgfiteLocal, true);
		} else {
			// Here only the ordem fields are used, with the CASE alias removed before they go into
			// ORDER BY.
			StringUtils.replaceString("AS DESCMAXQUEBRA", "", camposOrdem, true);
			StringUtils.replaceString("${campos.ordem}", " ORDER BY " + camposOrdem, tgfite, true);

			if (agrupaProduto) {
				StringUtils.replaceString("${campos.grupo}", ", " + camposOrdem, tgfiteAgrupaProd, true);
			}

			// Order 0 uses fixed sorts: the product-grouped template by sequence, the location
			// template by product and location, the control template by product and control.
			if (ordem == 0) // I.SEQUENCIA
			{
				StringUtils.replaceString("${campos.ordem}", " ORDER BY I.SEQUENCIA", tgfiteAgrupaProd, true);
				StringUtils.replaceString("${campos.ordem}", " ORDER BY I.CODPROD, I.CODLOCALORIG", tgfiteLocal, true);
				StringUtils.replaceString("${campos.ordem}", " ORDER BY I.CODPROD, I.CONTROLE", tgfiteControle, true);
			} else {
				String camposOrdemCorrente = StringUtils.getEmptyAsNull(camposOrdem);
				if (camposOrdemCorrente.startsWith(",")) {
					camposOrdemCorrente = camposOrdemCorrente.substring(1);
				}
				if (StringUtils.isEmpty(camposOrdemCorrente)) {
					StringUtils.replaceString("${campos.ordem}", "", tgfiteAgrupaProd, true);
				} else {
					StringUtils.replaceString("${campos.ordem}", "ORDER BY " + camposOrdemCorrente, tgfiteAgrupaProd,
							true);
				}

				// The location template always ends with CODLOCALORIG unless it is already in the
				// list, so rows stay in a stable order within each key. Order 1, for example,
				// gives "ORDER BY P.DESCRPROD, I.CODLOCALORIG". The control template likewise ends
				// with I.CONTROLE.
				if (camposOrdem.indexOf("CODLOCAL") == -1) {
					StringUtils.replaceString("${campos.ordem}", " ORDER BY " + camposOrdem + ", I.CODLOCALORIG",
							tgfiteLocal, true);
				} else {
					StringUtils.replaceString("${campos.ordem}", " ORDER BY " + camposOrdem, tgfiteLocal, true);
				}

				if (camposOrdem.indexOf("CONTROLE") == -1) {
					StringUtils.replaceString("${campos.ordem}", " ORDER BY " + camposOrdem + ", I.CONTROLE",
							tgfiteControle, true);
				} else {
					StringUtils.replaceString("${campos.ordem}", " ORDER BY " + camposOrdem, tgfiteControle, true);
				}
				StringUtils.replaceString("${campos.ordem}", "ORDER BY " + camposOrdem, tgfser, true);
			}
		}
	}

	private void setVariaveisParceiroVazio(String sufixo) throws Exception {
		/* Cliente (destinatario) */
		env.putVariable("codcli" + sufixo, StringUtils.padr("", 7));
		// Writes blank, fixed-width values for one partner role (suffix _r, _d, _c, _p or _v), so
		// layouts that use an absent role still print aligned spaces. locent is 24 characters
		// wider than the address, for example 36 + 24 = 60.
		env.putVariable("nomcli" + sufixo, VAZIO_36);
		env.putVariable("razcli" + sufixo, VAZIO_36);
		env.putVariable("razcli4" + sufixo, VAZIO_40);
		env.putVariable("emailc" + sufixo, VAZIO_40);
		env.putVariable("loctra" + sufixo, VAZIO_36);
		env.putVariable("cgccpf" + sufixo, StringUtils.padr("", 18));
		env.putVariable("identi" + sufixo, VAZIO_16);
		env.putVariable("insjur" + sufixo, VAZIO_16);
		env.putVariable("insest" + sufixo, VAZIO_16);
		env.putVariable("imucli" + sufixo, VAZIO_16);
		env.putVariable("telcli" + sufixo, VAZIO_14);
		env.putVariable("numfax" + sufixo, VAZIO_14);
		env.putVariable("codsuf" + sufixo, VAZIO_11);

		/* Endereco cliente (destinatario) */
		env.putVariable("endcli" + sufixo, ENDERECO_VAZIO);
		env.putVariable("cidcli" + sufixo, VAZIO_20);
		env.putVariable("estcli" + sufixo, VAZIO_02);
		env.putVariable("baicli" + sufixo, VAZIO_20);
		env.putVariable("cepcli" + sufixo, VAZIO_10);

		/* Endereco cobranca */
		env.putVariable("endrec" + sufixo, ENDERECO_VAZIO);
		env.putVariable("cidrec" + sufixo, VAZIO_20);
		env.putVariable("estrec" + sufixo, VAZIO_02);
		env.putVariable("bairec" + sufixo, VAZIO_20);
		env.putVariable("ceprec" + sufixo, VAZIO_10);

		/* Endereco entrega */
		env.putVariable("endent" + sufixo, ENDERECO_VAZIO);
		env.putVariable("cident" + sufixo, VAZIO_20);
		env.putVariable("estent" + sufixo, VAZIO_02);
		env.putVariable("baient" + sufixo, VAZIO_20);
		env.putVariable("cepent" + sufixo, VAZIO_10);
		env.putVariable("locent" + sufixo, StringUtils.padr("", tamDescricaoEndereco + 24));

		env.putVariable("perfil" + sufixo, StringUtils.padr("", 60));
		env.putVariable("ctaemp" + sufixo, VAZIO_14);
	}

	/**
	 * Verifica se a nota possui itens de kit de revenda (USOPROD = 'D') com
	 * quantidade negociada.
	 * 
	 * @return <code>true</code> se possui ou <code>false</code> caso contrario
	 */
	private boolean temKitRevenda() throws Exception {
		// Runs a COUNT query on every call. variaveisItem calls it at every group break and
		// ordemItens once, so each call costs a database round trip.
		JdbcWrapper jdbc = null;
		boolean temKitRevenda = false;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			StringBuffer buf = new StringBuffer();

			buf.append(" SELECT COUNT(1) AS CONT");
			buf.append(" FROM TGFITE");
			buf.append(" WHERE NUNOTA = :NUNOTA");
			buf.append(" AND USOPROD = 'D'");
			buf.append(" AND QTDNEG <> 0");

			sql.setNamedParameter("NUNOTA", this.cabVO.asBigDecimalOrZero("NUNOTA"));
			ResultSet rset = sql.executeQuery(buf);

			if (rset.next()) {
				temKitRevenda = rset.getBigDecimal("CONT").intValue() > 0;
			}
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}

		return temKitRevenda;
	}

    // -------------------------------------------------------------------------
    // Variáveis de CFOP
    // -------------------------------------------------------------------------

    /**
     * Diversas variáveis de CFOP
     */
    private void variaveisCFOP() throws Exception
    {
        // Starts with blank single CFOP values and "00000" in the ten vcfo_c slots. When the
        // layout asks for CFOP code or description, complement notes take the single CFOP worked
        // out by ImpostosHelpper; other notes read the distinct item CFOPs. Codes from 1000 up use
        // mask "#-###", smaller codes "##-##".
        env.putVariable("ecodcfo", StringUtils.padr("", 5));              //CFOP
        env.putVariable("codcfo", StringUtils.padr("", 5));               //CFOP
        env.putVariable("descfo", StringUtils.padr("", 30));              //Descrição CFOP

        for (int i = 1; i <= 10; i++)
        {
            String indice = StringUtils.stringZero(i, 2);
            env.putVariable("vcfo_c" + indice, StringUtils.stringZero("0", 5));     //CFOP
            env.putVariable("vdcf_c" + indice, StringUtils.padr("", 30));                     //Descrição CFOP
        }

        if ( pTextPlain.getCarregaCodCFOP() || pTextPlain.getCarregaDescCFOP() )
        {
            if ( "S".equals( cabVO.asString("TipoOperacao.COMPLEMENTO") ) )
            {
                ImpostosHelpper impostoHelper = new ImpostosHelpper();
                impostoHelper.carregarNota( cabVO );
                int codCFO = impostoHelper.getCFONota();

                if (codCFO >= 1000)
                {
                    env.putVariable("ecodcfo", StringUtils.formataCfop("#-###", codCFO)); //CFOP
                    env.putVariable("codcfo", StringUtils.formataCfop("#-###", codCFO));  //CFOP
                }
                else
                {
                    env.putVariable("ecodcfo", StringUtils.formataCfop("##-##", codCFO)); //CFOP
                    env.putVariable("codcfo", StringUtils.formataCfop("##-##", codCFO));  //CFOP
                }


                if (pTextPlain.getCarregaDescCFOP())
                {
                    // Looks up the CFOP entity only when its description is requested.
                    DynamicVO CFOPVO = (DynamicVO)  EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ClassificacaoFiscalOperacao", new Object[]{BigDecimalUtil.valueOf(codCFO)});
                    env.putVariable("descfo", StringUtils.padr(CFOPVO.asString("DESCRCFO"), 30));          //Descrição CFOP
                }
            }
            // caso contrario deve-se carregar os codcfo que estão na nota.
            else
            {
                JdbcWrapper jdbc = null;
                try
                {
                    jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                    NativeSql sql = new NativeSql(jdbc);
                    StringBuffer buf = new StringBuffer();
                    buf.append(" SELECT DISTINCT");
                    buf.append(" ITE.CODCFO");
                    buf.append(" /*inicio*/ ,CFO.DESCRCFO /*fim*/");
                    buf.append(" FROM");
                    buf.append(" TGFITE ITE");
                    buf.append(" /*inicio*/ ,TGFCFO CFO /*fim*/");
                    buf.append(" WHERE ITE.NUNOTA = :NUNOTA");
                    buf.append(" AND ITE.SEQUENCIA > 0");
                    buf.append(" AND ITE.CODCFO <> 0");
                    buf.append(" /*inicio*/ AND CFO.CODCFO = ITE.CODCFO /*fim*/");
                    buf.append(" ORDER BY 1");
                    if(pTextPlain.getCarregaDescCFOP())
                    {
                        StringUtils.replaceString(" /* ", "/*inicio*/", buf, true);
                        StringUtils.replaceString(" */ ", "/*fim*/", buf, true);
                    }
                    else
                    {
                        StringUtils.replaceString("/*inicio*/", " /* ", buf, true);
                        StringUtils.replaceString("/*fim*/", " */ ", buf, true);
                    }

                    sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
                    ResultSet rset = sql.executeQuery(buf);
                    // The outer loop writes the current row to ecodcfo, codcfo and descfo, then
                    // the inner loop fills vcfo_c01 to vcfo_c10 while moving through rows. With 12
                    // CFOPs, slots 01 to 10 get rows 1 to 10; the outer loop then restarts at row
                    // 11 and overwrites slots 01 and 02 with rows 11 and 12.
                    boolean hasRegister = rset.next();
                    while (hasRegister)
                    {
                        if (rset.getInt("CODCFO") >= 1000)
                        {
                            env.putVariable("ecodcfo", StringUtils.formataCfop("#-###", rset.getInt("CODCFO"))); //CFOP
                            env.putVariable("codcfo", StringUtils.formataCfop("#-###", rset.getInt("CODCFO")));  //CFOP
                        }
                        else
                        {
                            env.putVariable("ecodcfo", StringUtils.formataCfop("##-##", rset.getInt("CODCFO"))); //CFOP
                            env.putVariable("codcfo", StringUtils.formataCfop("##-##", rset.getInt("CODCFO")));  //CFOP
                        }

                        if (pTextPlain.getCarregaDescCFOP())
                        {
                            env.putVariable("descfo", StringUtils.padr(rset.getString("DESCRCFO"), 30));         //Descrição CFOP
                        }

                        for (int i = 1; i <= 10; i++)
                        {
                            String indice = StringUtils.stringZero(i, 2);

                            if (rset.getInt("CODCFO") >= 1000)
                            {
                                env.putVariable("vcfo_c" + indice, StringUtils.formataCfop("#-###", rset.getInt("CODCFO"))); //CFOP
                            }
                            else
                            {
                                env.putVariable("vcfo_c" + indice, StringUtils.formataCfop("##-##", rset.getInt("CODCFO"))); //CFOP
                            }
                            if (pTextPlain.getCarregaDescCFOP())
                            {
                                env.putVariable("vdcf_c" + indice, StringUtils.padr(rset.getString("DESCRCFO"), 30));   //Descrição CFOP
                            }

                            hasRegister = rset.next();
                            if (hasRegister == false) break;
                        }
                    }
                }
                finally
                {
                    if (jdbc != null) jdbc.closeSession();
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Variáveis de ISS
    // -------------------------------------------------------------------------

    /**
     * Soma dos itens de serviço da nota (quantidade * valor unitário - desconto)
     *
     * @return BigDecimal totServico
     */
    private BigDecimal getTotServico() throws Exception
    {
        // Sums quantity times unit price minus discount over service items; SUM over no rows gives
        // null, which becomes zero.
        JdbcWrapper jdbc = null;
        try
        {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);
            StringBuffer buf = new StringBuffer();
            buf.append(" SELECT SUM((QTDNEG * VLRUNIT) - VLRDESC) as TOTSERV");
            buf.append(" FROM TGFITE ITE");
            buf.append(" WHERE ITE.NUNOTA = :NUNOTA");
            buf.append(" AND ITE.SEQUENCIA > 0");
            buf.append(" AND ITE.USOPROD = 'S'");

            sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
            ResultSet rset = sql.executeQuery(buf);
            if (rset.next())
            {
                return BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TOTSERV"));
            }
        }
        finally
        {
            if (jdbc != null) jdbc.closeSession();
        }
        return BigDecimal.ZERO;
    }

    /**
     * Métodos de Variáveis do ISS
     *
     * @param cidOrigem
     * @param dobDescServ
     */
    private void variaveisIss(int cidOrigem, double dobDescServ) throws Exception
    {
        // Lists the ISS base per rate for service items in the given city. The first part of the
        // UNION covers products with their own TGFISS row. The second covers products flagged
        // TEMISS that have no own row, using the city default (CODPROD 0). Results are sorted by
        // rate and fill at most slots 1 to 9.
        JdbcWrapper jdbc = null;
        try
        {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);
            StringBuffer buf = new StringBuffer();
            buf.append(" SELECT ISS.PERCINSS");
            buf.append(" , SUM((QTDNEG * VLRUNIT) - VLRDESC) as BASEISS");
            buf.append(" FROM TGFITE ITE");
            buf.append(" , TGFISS ISS");
            buf.append(" WHERE ITE.NUNOTA = :NUNOTA");
            buf.append(" AND ITE.SEQUENCIA > 0");
            buf.append(" AND ITE.USOPROD = 'S'");
            buf.append(" AND ITE.CODPROD = ISS.CODPROD");
            buf.append(" AND ISS.CODCID = :CODCID");
            buf.append(" GROUP BY ISS.PERCINSS");
            buf.append(" union all");
            buf.append(" SELECT ISS.PERCINSS");
            buf.append(" , SUM((QTDNEG * VLRUNIT) - VLRDESC) as BASEISS");
            buf.append(" FROM TGFITE ITE");
            buf.append(" , TGFISS ISS");
            buf.append(" , TGFPRO PRO");
            buf.append(" WHERE ITE.NUNOTA = :NUNOTA");
            buf.append(" AND ITE.SEQUENCIA > 0");
            buf.append(" AND ITE.USOPROD = 'S'");
            buf.append(" AND ISS.CODCID = :CODCID");
            buf.append(" AND ISS.CODPROD = 0");
            buf.append(" AND ITE.CODPROD = PRO.CODPROD");
            buf.append(" AND PRO.TEMISS = 'S'");
            buf.append(" AND NOT EXISTS");
            buf.append(" (SELECT 1 FROM TGFISS IS0");
            buf.append(" WHERE IS0.CODCID = :CODCID");
            buf.append(" AND IS0.CODPROD = ITE.CODPROD)");
            buf.append(" GROUP BY ISS.PERCINSS");
            buf.append(" order by 1");

            sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
            sql.setNamedParameter("CODCID", BigDecimal.valueOf(cidOrigem));
            ResultSet rset = sql.executeQuery(buf);
            for (int i = 1; (rset.next() && (i < 10)); i++)
            {
                // The base is scaled by the service discount factor and rounded to 2 places, and
                // the value is that rounded base times the rate / 100. For example, base 1000,
                // factor 0.9 and rate 5 give vbiss 900.00 and vviss 45.00.
                env.putVariable("vbiss" + i, StringUtils.formatNumeric("###,###,##0.00", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("BASEISS")).multiply(BigDecimal.valueOf(dobDescServ)), 2))); //Valor da Base do ISS
                env.putVariable("vviss" + i, StringUtils.formatNumeric("###,###,##0.00", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("BASEISS")).multiply(BigDecimal.valueOf(dobDescServ)), 2).multiply(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("PERCINSS"))).divide(BigDecimal.valueOf(100), mathCtx))); //Valor do ISS
                env.putVariable("vpiss" + i, StringUtils.formatNumeric("#0.0", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("PERCINSS"))));
            }
        }
        finally
        {
            if (jdbc != null) jdbc.closeSession();
        }
    }

    /**
     * Variáveis da aliquota do Iss
     */
    private void variaveisAliquotaIss() throws Exception
    {
        //Distribuindo o iss nas variaveis (vbiss, vviss, vpiss)
        for (int n = 1; n <= 9; n++)
        {
            // Sets zero defaults for all nine slots, so layouts print zeros when there is no ISS
            // or fewer rates than slots.
            env.putVariable("vbiss" + n, StringUtils.formatNumeric("###,###,##0.00", 0)); //Valor da Base do ISS
            env.putVariable("vviss" + n, StringUtils.formatNumeric("###,###,##0.00", 0)); //Valor do ISS
            env.putVariable("vpiss" + n, " 0.0"); //Aliquota do ISS
        }

        if (cabVO.asDouble("BASEISS") > 0)
        {
            if (cabVO.asInt("NUMCONTRATO") != 0)
            {
                // For contract notes, the rate is worked out back from ISS / base times 100 and
                // rounded to 1 place. A rate of exactly 2.4 is printed as two slots: 60% of the
                // base at 2% and the rest at 3%. For example, base 1000 and ISS 24 give 600 / 12
                // at 2% and 400 / 12 at 3%.
                BigDecimal curAliq = BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("VLRISS").divide(cabVO.asBigDecimalOrZero("BASEISS"), mathCtx).multiply(BigDecimal.valueOf(100)), 1);
                if (curAliq.doubleValue() == 2.4d)
                {
                    BigDecimal curBase = BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("BASEISS").multiply(BigDecimal.valueOf(.6d)), 2);
                    BigDecimal curValor = BigDecimalUtil.getRounded(curBase.multiply(BigDecimal.valueOf(0.02d)), 2);

                    env.putVariable("vbiss1", StringUtils.formatNumeric("###,###,##0.00", curBase.doubleValue())); //Valor da Base do ISS
                    env.putVariable("vviss1", StringUtils.formatNumeric("###,###,##0.00", curValor.doubleValue())); //Valor do ISS
                    env.putVariable("vpiss1", " 2.0"); //Aliquota do ISS

                    env.putVariable("vbiss2", StringUtils.formatNumeric("###,###,##0.00", cabVO.asDouble("BASEISS") - curBase.doubleValue())); //Valor da Base do ISS
                    env.putVariable("vviss2", StringUtils.formatNumeric("###,###,##0.00", cabVO.asDouble("VLRISS") - curValor.doubleValue())); //Valor do ISS
                    env.putVariable("vpiss2", " 3.0"); //Aliquota do ISS
                }
                else
                {
                    env.putVariable("vbiss1", StringUtils.formatNumeric("###,###,##0.00", cabVO.asDouble("BASEISS"))); //Valor da Base do ISS
                    env.putVariable("vviss1", StringUtils.formatNumeric("###,###,##0.00", cabVO.asDouble("VLRISS"))); //Valor do ISS
                    env.putVariable("vpiss1", StringUtils.formatNumeric("#0.0", curAliq)); //Aliquota do ISS
                }
            }
            else
            {
                //Pega a Porcentagem do Desconto cedido no Servico
                double dobDescServ = 1.0d; 	// Percentual
                // The factor is 1 minus the service discount share, rounded to 2 places. For
                // example, discount 50 over services worth 500 gives 0.10, so the factor is 0.90.
                if (cabVO.asDouble("VLRDESCSERV") > 0.0d)
                {
                    dobDescServ = 1.0d - (BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("VLRDESCSERV").divide(this.getTotServico(), mathCtx), 2).doubleValue()); 	// Percentual
                }

                int cidOrigem = 0;
                // ISS is placed in the partner's city when the partner retains ISS, otherwise in
                // the company's city.
                if ("S".equals(cabVO.asString("Parceiro.RETEMISS")))
                {
                    cidOrigem = cabVO.asInt("Parceiro.CODCID");
                }
                else
                {
                    cidOrigem = cabVO.asInt("Empresa.CODCID");
                }
                this.variaveisIss(cidOrigem, dobDescServ);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Variáveis de Centro de Resultado
    // -------------------------------------------------------------------------

    private void variaveisCResultado() throws Exception
    {
        // A header without a cost center prints blanks; otherwise the code is formatted with the
        // hierarchy mask from the parameter.
        env.putVariable("descre",this.cabVO.asLong("CODCENCUS")== 0 ? VAZIO_50 : StringUtils.padr(this.cabVO.asString("CentroResultado.DESCRCENCUS"), 50));
        env.putVariable("cenres", this.cabVO.asLong("CODCENCUS") == 0 ? VAZIO_15 :  MGEUtils.applyMask(BuilderHierarqUtil.buildMascara(mascCenCus), cabVO.asBigDecimalOrZero("CODCENCUS")));
    }

	// Fills the print-environment variables taken from the invoice header (values, dates, taxes,
	// discounts, ISS/ICMS percentages and NFS-e data).
	private void variaveisCabecalhoNota() throws Exception {
		// Writes the service city and state from the header's own city relation, padded to the
		// configured city width and to 2 characters.
		env.putVariable("munserv", StringUtils.padr(cabVO.asString("Cidade.NOMECID"), tamDescricaoCidade));
		env.putVariable("estserv", StringUtils.padr(cabVO.asString("Cidade.UnidadeFederativa.UF"), 2));

		variaveisCResultado();
		variaveisParcDestinatario();
		variaveisTransportadora();

		int prazoMedio = ComercialUtils.prazoMedio(cabVO, this.dwfEntityFacade);

		// A zero average term prints as five blanks instead of "0".
		if (prazoMedio == 0) {
			env.putVariable("przmed", StringUtils.padr("", 5));
		} else {
			env.putVariable("przmed", StringUtils.padr(Integer.valueOf(prazoMedio), 5));
		}

		variavelNomeUsuLogado();

		env.putVariable("qtdvol", StringUtils.formatNumeric("#####", Double.valueOf(cabVO.asDouble("QTDVOL"))));

		variaveisPlacaVeiculo();

		env.putVariable("codparc", String.valueOf(cabVO.asInt("CODPARC")));
		env.putVariable("codcontato", String.valueOf(cabVO.asInt("CODCONTATO")));
		env.putVariable("dataval", TimeUtils.formataDDMMYYYY(cabVO.asTimestamp("DTVAL")));
		env.putVariable("dataneg", TimeUtils.formataDDMMYYYY(cabVO.asTimestamp("DTNEG")));
		env.putVariable("dataes", TimeUtils.formataDDMMYYYY(cabVO.asTimestamp("DTENTSAI")));
		env.putVariable("datamov", TimeUtils.formataDDMMYYYY(cabVO.asTimestamp("DTMOV")));
		env.putVariable("datafat", TimeUtils.formataDDMMYYYY(cabVO.asTimestamp("DTFATUR")));
		env.putVariable("datasis", TimeUtils.formataDDMMYYYY(new Timestamp(System.currentTimeMillis())));
		env.putVariable("datval", TimeUtils.formataDDMMYY(cabVO.asTimestamp("DTVAL")));
		env.putVariable("datneg", TimeUtils.formataDDMMYY(cabVO.asTimestamp("DTNEG")));
		env.putVariable("dates", TimeUtils.formataDDMMYY(cabVO.asTimestamp("DTENTSAI")));
		env.putVariable("datmov", TimeUtils.formataDDMMYY(cabVO.asTimestamp("DTMOV")));
		env.putVariable("datfat", TimeUtils.formataDDMMYY(cabVO.asTimestamp("DTFATUR")));
		env.putVariable("datsis", TimeUtils.formataDDMMYY(new Timestamp(System.currentTimeMillis())));
		env.putVariable("datnegx", TimeUtils.dataPorExtenso(cabVO.asTimestamp("DTNEG")));
		// datfatx is written twice; the later put wins, so it ends up holding the DTFATUR date in
		// words.
		env.putVariable("datfatx", TimeUtils.dataPorExtenso(cabVO.asTimestamp("DTMOV")));
		env.putVariable("datfatx", TimeUtils.dataPorExtenso(cabVO.asTimestamp("DTFATUR")));
		env.putVariable("datsisx", TimeUtils.dataPorExtenso(new Timestamp(System.currentTimeMillis())));
		env.putVariable("horasis", new SimpleDateFormat("HH:mm:ss").format(new Date()));
		env.putVariable("nunota", StringUtils.padl(cabVO.asBigDecimalOrZero("NUNOTA"), 9));
		env.putVariable("numnot", StringUtils.padl(cabVO.asBigDecimalOrZero("NUMNOTA"), 6));
		env.putVariable("sernot", StringUtils.padr(cabVO.asString("SERIENOTA"), 2));
		env.putVariable("sernot3", StringUtils.padr(cabVO.asString("SERIENOTA"), 3));
		// The load order number is left-padded to 4 characters, or to 9 when it is above 9999; for
		// example, 12345 is printed 9 wide.
		env.putVariable("ordcar", StringUtils.padl(Integer.valueOf(cabVO.asInt("ORDEMCARGA")), (cabVO.asInt("ORDEMCARGA") > 9999 ? 9 : 4)));

		// Any exception while reading these freight fields is ignored, so those variables may stay
		// unset and the rest of the header still loads.
		try {
			env.putVariable("frepeso", StringUtils.formatNumeric("###,##0.00", Double.valueOf(cabVO.asDouble("PESO"))));
			env.putVariable("frevlrm", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(cabVO.asDouble("VLRMERCADORIA"))));
			env.putVariable("frenfs", StringUtils.padr(cabVO.asString("NOTASCF"), 35));
			env.putVariable("loccole", StringUtils.padr(cabVO.asString("LOCALCOLETA"), 40));
			env.putVariable("locentr", StringUtils.padr(cabVO.asString("LOCALENTREGA"), 40));

		} catch (Exception ex) {
		}

		env.putVariable("tipmov", cabVO.asString("TIPMOV"));
		env.putVariable("totnot", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(cabVO.asDouble("VLRNOTA"))));

		BigDecimal subtoi;
		// Note value without insurance, freight and packaging. For example, 1000 − 20 − 50 − 10 =
		// 920.
		subtoi = cabVO.asBigDecimalOrZero("VLRNOTA").subtract(cabVO.asBigDecimalOrZero("VLRSEG")).subtract(cabVO.asBigDecimalOrZero("VLRFRETE"))
				.subtract(cabVO.asBigDecimalOrZero("VLREMB"));

		env.putVariable("subtoi", StringUtils.formatNumeric("###,###,##0.00", subtoi));
		env.putVariable("tipfre", cabVO.asString("TIPFRETE"));
		env.putVariable("totfre", StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("VLRFRETE"))));
		env.putVariable("totseg", StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("VLRSEG"))));
		env.putVariable("ipiemb", StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("IPIEMB"))));
		env.putVariable("tipiemb", cabVO.asString("TIPIPIEMB"));
		env.putVariable("eipiemb", StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("IPIEMB"))));
		env.putVariable("ipiemb", StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("IPIEMB"))));
		env.putVariable("evlremb", StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("VLREMB"))));
		env.putVariable("vlremb", StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("VLREMB"))));
		env.putVariable("eoutros", StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("VLROUTROS"))));
		env.putVariable("outros", StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("VLROUTROS"))));
		env.putVariable("destaq", StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("VLRDESTAQUE"))));
		env.putVariable("vendor", StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("VLRVENDOR"))));
		env.putVariable("vlrjur", StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("VLRJURO"))));
		env.putVariable("irfret", cabVO.asString("IRFRETIDO"));
		env.putVariable(
				"segfre",
				StringUtils.formatNumeric("#####,##0.00",
						Double.valueOf(cabVO.asDouble("VLRFRETE") + cabVO.asDouble("VLRSEG"))));
		env.putVariable("descon", cabVO.asDouble("VLRDESCTOT") != 0.0 ? "Desconto: "
				+ StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("VLRDESCTOT"))) : StringUtils.padr("", 22));

		// Header discount as a percentage of the gross value (note value plus discount). For
		// example, note 900 with discount 100 gives 100 / 1000 = 10.00%.
		BigDecimal perdes = (cabVO.asDouble("VLRDESCTOT") > 0.0
				? BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("VLRDESCTOT")
						.divide(cabVO.asBigDecimalOrZero("VLRNOTA").add(cabVO.asBigDecimalOrZero("VLRDESCTOT")), mathCtx)
						.multiply(BigDecimal.valueOf(100L)), 2)
				: BigDecimalUtil.valueOf(0L));
		env.putVariable("perdes", StringUtils.formatNumeric("#####,##0.00", perdes) + "%");
		env.putVariable("destot", cabVO.asDouble("VLRDESCTOT") != 0.0 ? StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("VLRDESCTOT"))) : VAZIO_12);
		env.putVariable("desite", cabVO.asDouble("VLRDESCTOTITEM") != 0.0 ? StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("VLRDESCTOTITEM"))) : VAZIO_12);
		env.putVariable("desser", cabVO.asDouble("VLRDESCSERV") != 0.0 ? StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("VLRDESCSERV"))) : VAZIO_12);

		BigDecimal totDesc = cabVO.asBigDecimalOrZero("VLRDESCTOT").add(cabVO.asBigDecimalOrZero("VLRDESCTOTITEM")).add(cabVO.asBigDecimalOrZero("VLRDESCSERV"));
		env.putVariable("desito", totDesc.doubleValue() != 0.0 ? StringUtils.formatNumeric("#####,##0.00", totDesc) : VAZIO_12);
		env.putVariable("basipi", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(cabVO.asDouble("BASEIPI"))));
		env.putVariable("evlripi", StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("VLRIPI"))));
		env.putVariable("vlripi", StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("VLRIPI"))));
		env.putVariable("basiss", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(cabVO.asDouble("BASEISS"))));
		env.putVariable("baseiss", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(cabVO.asDouble("BASEISS"))));
		env.putVariable("evlrirf", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(cabVO.asDouble("VLRIRF"))));
		env.putVariable("vlrirf", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(cabVO.asDouble("VLRIRF"))));
		env.putVariable("evlriss", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(cabVO.asDouble("VLRISS"))));
		env.putVariable("vlriss", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(cabVO.asDouble("VLRISS"))));
		env.putVariable("ebaseinss", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(cabVO.asDouble("BASEINSS"))));
		env.putVariable("baseinss", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(cabVO.asDouble("BASEINSS"))));
		env.putVariable("evlrinss", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(cabVO.asDouble("VLRINSS"))));
		env.putVariable("vlrinss", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(cabVO.asDouble("VLRINSS"))));
		env.putVariable("desred", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(cabVO.asDouble("VLRREPREDTOT"))));

		BigDecimal perIss = BigDecimalUtil.valueOf(0L);

		// The ISS rate is worked out back from value / base and stays zero when the base is zero,
		// which avoids division by zero.
		if (cabVO.asDouble("BASEISS") != 0.0) {
			perIss = BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("VLRISS").divide(cabVO.asBigDecimalOrZero("BASEISS"), mathCtx)
					.multiply(BigDecimal.valueOf(100L)), 2);
		}

		env.putVariable("periss", StringUtils.formatNumeric("#0.0", perIss));

		this.variaveisAliquotaIss();

		BigDecimal aliquo = BigDecimalUtil.valueOf(0L);

		// Same back-calculation for the ICMS rate; a header with zero ICMS base prints 0.00.
		if (cabVO.asDouble("BASEICMS") != 0.0) {
			aliquo = BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("VLRICMS").divide(cabVO.asBigDecimalOrZero("BASEICMS"), mathCtx)
					.multiply(BigDecimal.valueOf(100L)), 2);
		}

		env.putVariable("aliquo", StringUtils.formatNumeric("#0.00", aliquo));
		env.putVariable("vlricm", StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("VLRICMS"))));
		env.putVariable("basicm", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(cabVO.asDouble("BASEICMS"))));

		BigDecimal wicmfre = BigDecimalUtil.valueOf(0L);

		if (cabVO.asDouble("BASEICMSFRETE") != 0.0) {
			wicmfre = BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("ICMSFRETE").divide(cabVO.asBigDecimalOrZero("BASEICMSFRETE"), mathCtx)
					.multiply(BigDecimal.valueOf(100L)), 2);
		}
		env.putVariable("picmfr", StringUtils.formatNumeric("#0.00", wicmfre));
		env.putVariable("icmfre", StringUtils.formatNumeric("#,###,##0.00", Double.valueOf(cabVO.asDouble("ICMSFRETE"))));

		// Converts the discount and note totals from the note currency, from the negotiation date
		// to the current time, with the shared currency helper.
		env.putVariable(
				"mdestot",
				StringUtils.formatNumeric("#####,##0.00",
						ComercialUtils.atualizarValorMoeda(cabVO.asBigDecimalOrZero("VLRDESCTOT"), cabVO.asBigDecimalOrZero("CODMOEDA"), cabVO.asTimestamp("DTNEG"),
								new Timestamp(System.currentTimeMillis()))));
		env.putVariable("mtotnot",
				StringUtils.formatNumeric("#####,##0.00",
						ComercialUtils.atualizarValorMoeda(cabVO.asBigDecimalOrZero("VLRNOTA"), cabVO.asBigDecimalOrZero("CODMOEDA"), cabVO.asTimestamp("DTNEG"),
								new Timestamp(System.currentTimeMillis()))));
		env.putVariable(
				"vlrmoeda",
				StringUtils.formatNumeric("#####,##0.00",
						BigDecimalUtil.getValueOrZero(ComercialUtils.getCotacaoMoeda(cabVO.asBigDecimalOrZero("CODMOEDA"), cabVO.asTimestamp("DTNEG")))));
		env.putVariable("ciffob", ComercialUtils.isFreteCIF(cabVO.asString("CIF_FOB")) ? "1" : "2");
		env.putVariable("subtri", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(cabVO.asDouble("BASESUBSTIT"))));
		env.putVariable("vlrsub", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(cabVO.asDouble("VLRSUBST"))));

		this.variaveisPedido();

		env.putVariable("numnfse", cabVO.asString("NUMNFSE"));
		env.putVariable("statusnfse", cabVO.asString("STATUSNFSE"));
		env.putVariable("tpemisnfse", cabVO.asBigDecimal("TPEMISNFSE") != null ? cabVO.asBigDecimal("TPEMISNFSE").toString() : "");
		env.putVariable(
				"dhemissnfse",
				cabVO.asTimestamp("ArquivoNFSe.DHEMISSNFSE") == null ? "" : TimeUtils.formataDDMMYYYY(cabVO.asTimestamp("ArquivoNFSe.DHEMISSNFSE")));
		env.putVariable("codverifnfse", StringUtils.getNullAsEmpty(cabVO.asString("ArquivoNFSe.CODVERIFNFSE")));

		env.putVariable("nrovol", "");

		// Without the tax-burden source, tottributos is the sum of the header IPI, ICMS,
		// substitution and ISS values plus two TGFDIN totals for the note. With the source on,
		// variaveisImpCabecalho writes it after the items instead.
		if (!incluirFonte) {
			double totTributos = cabVO.asBigDecimalOrZero("VLRIPI").doubleValue() + cabVO.asBigDecimalOrZero("VLRICMS").doubleValue()
					+ cabVO.asBigDecimalOrZero("VLRSUBST").doubleValue() + cabVO.asBigDecimalOrZero("VLRISS").doubleValue()
					+ ComercialUtils.getTGFDINValor(this.cabVO.asBigDecimal("NUNOTA"), BigDecimalUtil.ZERO_VALUE, 6)
					+ ComercialUtils.getTGFDINValor(this.cabVO.asBigDecimal("NUNOTA"), BigDecimalUtil.ZERO_VALUE, 7);

			env.putVariable("tottributos", StringUtils.formatNumeric("#####,##0.00", Double.valueOf(totTributos)));
		}

		// Only purchase-side movements (TIPMOV C or O) load the rates used by
		// variaveisCustoCompra; for other movements they stay null.
		if ("C-O".indexOf(cabVO.asString("TIPMOV")) > -1) {
			taxaFinCpa = (BigDecimal) MGECoreParameter.getParameter("taxa.fin.calculo.preco.venda");
			taxaJuro = (BigDecimal) MGECoreParameter.getParameter("taxa.juro.deflacao");
			percCusFixo = (BigDecimal) MGECoreParameter.getParameter("com.custo.fixo");
		}
	}

	/**
	 * Rewrites tottributos as "value (percent% )" from the per-item tax burden. Goods value is the
	 * item total minus discounts minus VLRREPRED, or the note value when that is zero; freight is
	 * added if the parameter says so. For example, items 1000 with discount 100 give 900, and
	 * burden 180 gives 20 percent.
	 */
	private void variaveisImpCabecalho() throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rset = null;
		BigDecimal vlrProdutos = BigDecimal.ZERO;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql queTotIte = new NativeSql(jdbc);
			queTotIte.appendSql("SELECT SUM(VLRTOT) AS TOTALITE, SUM(VLRDESC) AS TOTALDESC, SUM(VLRREPRED) AS TOTALREPRED"
					+ " FROM TGFITE WHERE NUNOTA = :NUNOTA AND SEQUENCIA > 0");
			queTotIte.setNamedParameter("NUNOTA", this.cabVO.asBigDecimalOrZero("NUNOTA"));
			rset = queTotIte.executeQuery();
			if (rset.next()) {
				vlrProdutos = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TOTALITE"))
						.subtract(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TOTALDESC")))
						.subtract(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TOTALREPRED")));
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}

		double totTributos = this.vlrTotTribCab;
		double percTotalTrib = 0d;
		double total = 0.0d;

		if (vlrProdutos.compareTo(BigDecimal.ZERO) == 0) {
			total = cabVO.asDouble("VLRNOTA");
		} else {
			total = vlrProdutos.doubleValue();
			
			if (paramAddFreteAoTotTribNaLeiTransparencia) {
				total += cabVO.asDouble("VLRFRETE");
			}
		}

		// The percentage stays 0 for a zero-value note; note that the division itself uses total,
		// not VLRNOTA.
		if (cabVO.asDouble("VLRNOTA") != 0.0d) {
			percTotalTrib = (totTributos / total) * 100d;
		}

		this.env.putVariable("tottributos", StringUtils.formatNumeric("#####,##0.00", totTributos) + " ("
				+ StringUtils.formatNumeric("#####,##0.00", percTotalTrib) + "% )");
	}

	private void variaveisClasseIpi() throws Exception {
		
		// Two sets of class variables: vclas1 to vclas4, each with four classes in 60 characters,
		// and vclas<width>1 to vclas<width>9 with the width taken from a parameter. With width 30,
		// for example, the names are vclas301 to vclas309. All are blanked first so unused slots
		// print spaces.
		int tamVclas = ((BigDecimal) MGECoreParameter.getParameter("tamanho.variavel.vclas")).intValue();
		for (int n = 1; n <= 4; ++n) {
			this.env.putVariable("vclas" + n, StringUtils.padr("", 60));
		}

		for (int n = 1; n <= 9; ++n) {
			this.env.putVariable(("vclas" + tamVclas) + n, StringUtils.padr("", tamVclas));
		}

		if (this.pTextPlain.getCarregaClasseIpi()) {

			JdbcWrapper jdbc = null;
			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				NativeSql sql = new NativeSql(jdbc);
				StringBuffer buf = new StringBuffer();

				buf.append(" SELECT DISTINCT I.CODIPI, I.CODFISIPI");
				buf.append(" FROM TGFITE ITE, TGFIPI I, TGFPRO P");
				buf.append(" WHERE ITE.NUNOTA     =   :NUNOTA");
				buf.append(" AND ITE.CODPROD      =   P.CODPROD");
				buf.append(" AND P.CODIPI         =   I.CODIPI");
				buf.append(" AND P.CODIPI         >   0");
				sql.setNamedParameter("NUNOTA", this.cabVO.asBigDecimalOrZero("NUNOTA"));
				ResultSet rset = sql.executeQuery(buf);
				StringBuffer bufClass = new StringBuffer();
				StringBuffer bufClass4 = new StringBuffer();

				int k = 1;
				int j = 1;
				int i = 0;

				boolean hasRegister = rset.next();
				
				while (hasRegister) {
					
					String codFisIpi = rset.getString("CODFISIPI");
					// Each entry is "CODIPI-" followed by the NCM code with the fixed hierarchy
					// mask and a space.
					bufClass4.append(rset.getString("CODIPI") + "-").append(MGEUtils.applyMask(BuilderHierarqUtil.buildMascara("   aa\\.aa\\.aa\\.aaa;0;"), 
							BigDecimalUtil.valueOf(codFisIpi))).append(" ");
					bufClass.append(rset.getString("CODIPI") + "-").append(MGEUtils.applyMask(BuilderHierarqUtil.buildMascara("   aa\\.aa\\.aa\\.aaa;0;"), 
							BigDecimalUtil.valueOf(codFisIpi))).append(" ");

					hasRegister = rset.next();
					
					// groups of four classes per "vclasN" line
					++i;
					// vclasN is written every four classes and after the last row; with 10
					// classes, vclas1 and vclas2 get four each and vclas3 gets two.
					if (i == 4 || !hasRegister) {
						this.env.putVariable("vclas" + j, StringUtils.padr(bufClass4.toString(), 60));
						++j;
						bufClass4 = new StringBuffer();
						i = 0;
					}

					// For widths of 14 or more, a slot is written as soon as its text is longer
					// than the width, or at the end. Smaller widths collect every class into one
					// slot, written only after the last row.
					if (tamVclas >= 14) {
						if (bufClass.toString().length() > tamVclas || !hasRegister) {
							this.env.putVariable(("vclas" + tamVclas) + k, StringUtils.padr(bufClass.toString(), tamVclas));
							++k;
							bufClass = new StringBuffer();
						}
					} else if (!hasRegister) {
						this.env.putVariable(("vclas" + tamVclas) + k, StringUtils.padr(bufClass.toString(), tamVclas));
						++k;
					}
				}		

			} finally {
				if (jdbc != null) {
					jdbc.closeSession();
				}
			}

		}

	}

	/**
	 * Runs a query with positional parameters and gives its first row to the processor under the
	 * namespace through updateEnviromentVar. Used from the macro listener, so the values are
	 * scoped to the item being printed. With no row, nothing is written.
	 */
	private void variaveisComNameSpace(final String query, final Object[] codigo, final String nameSpace, final TextPlainProcessor.MacroIterateEvent event)
			throws Exception {

		JdbcWrapper jdbcWrapper = null;
		try {
			
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql natSql = new NativeSql(jdbcWrapper);
			
			natSql.appendSql(query);
			
			for (int i = 0; i < codigo.length; i++) {
				natSql.addParameter(codigo[i]);
			}

			ResultSet rset = natSql.executeQuery();
			
			if (rset.next()) {
				event.getProcessor().updateEnviromentVar(nameSpace, rset);
			}
			if (rset != null) {
				rset.close();
			}
		
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}

	/**
	 * Same as the event version, but writes the first row into env with putVariable. The result
	 * set is closed right after that call, so whatever env keeps of the row has to be taken during
	 * putVariable.
	 */
	private void variaveisComNameSpace(final String query, final Object[] codigo, final String nameSpace) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();

			NativeSql natSql = new NativeSql(jdbcWrapper);
			natSql.appendSql(query);

			for (int i = 0; i < codigo.length; i++) {
				natSql.addParameter(codigo[i]);
			}

			ResultSet rset = natSql.executeQuery();

			if (rset.next()) {
				env.putVariable(nameSpace, rset);
			}

			if (rset != null) {
				rset.close();
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	private void variaveisConhecimentoFrete()
			throws Exception {
		
		// The first twelve CTe slots are always blanked, so layouts print aligned spaces for
		// missing documents.
		for (int i = 1; i <= 12; i++) {
			addVariaveisConhecimentoFreteEmBranco(i);
		}
		
		FinderWrapper finder = new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?", new Object[] { this.cabVO.asBigDecimalOrZero("NUNOTA") });
		Collection<?> ncfretes = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);

		int pos = 0;
		String sufixo = "";
		Iterator<?> ite = ncfretes.iterator();
		while (ite.hasNext()) {
			
			++pos;
			// Suffixes are two-digit and zero-padded, for example "03" for the third document.
			sufixo = StringUtils.stringZero(Integer.valueOf(pos), 2);
			
			// The 13th document triggers blanking of slots 13 to 24 before it is written;
			// documents past the 24th are written without blanks set up beforehand.
			if (pos == 13) {
				for (int i = pos; i <= 24; i++) {
					addVariaveisConhecimentoFreteEmBranco(i);
				}
			}
			
			DynamicVO ncfretesVO = (DynamicVO) ite.next();
			env.putVariable("ctnum" + sufixo, StringUtils.stringZero(ncfretesVO.asString("NUMERO"), 6));
			env.putVariable("ctdat" + sufixo, TimeUtils.formataDDMMYYYY(ncfretesVO.asTimestamp("DTEMISSAO")));
			env.putVariable("ctser" + sufixo, ncfretesVO.asString("SERIE"));
			env.putVariable("ctvlr" + sufixo, StringUtils.formatNumeric("###,###,##0.00", ncfretesVO.asDouble("VLRNOTA")));
		}
	}

	/**
	 * Blank values for one CTe slot, widths matching the formatted number, date and value.
	 */
	private void addVariaveisConhecimentoFreteEmBranco(int index) throws Exception {
		
		String sufixo = StringUtils.stringZero(Integer.valueOf(index), 2);
		
		env.putVariable("ctnum" + sufixo, StringUtils.padr("", 6));
		env.putVariable("ctdat" + sufixo, VAZIO_10);
		env.putVariable("ctser" + sufixo, "");
		env.putVariable("ctvlr" + sufixo, VAZIO_14);
	}

	private void variaveisContato() throws Exception {
		// Fills the header contact variables from the Contato relation; it is called only when
		// CODCONTATO is not zero.
		DynamicVO contatoVO = cabVO.asDymamicVO("Contato");

		env.putVariable("codcontat", StringUtils.padr(cabVO.asBigDecimalOrZero("CODCONTATO"), 20));
		env.putVariable("contat", StringUtils.padr(contatoVO.asString("NOMECONTATO"), 40));
		env.putVariable("nomcont", StringUtils.padr(contatoVO.asString("NOMECONTATO"), 40));
		env.putVariable("apecont", StringUtils.padr(contatoVO.asString("APELIDO"), 15));
		env.putVariable("telcont", StringUtils.formataTelefone(contatoVO.asString("TELEFONE")));
		env.putVariable("faxcont", StringUtils.formataTelefone(contatoVO.asString("FAX")));
		env.putVariable("cargo", StringUtils.padr(contatoVO.asString("CARGO"), 20));
		env.putVariable("emailcont", StringUtils.padr(contatoVO.asString("EMAIL"), 20));
		env.putVariable("enderecont", formataEndereco(contatoVO.asString("Endereco.TIPO"),
				contatoVO.asString("Endereco.NOMEEND"), contatoVO.asString("NUMEND"), contatoVO.asString("COMPLEMENTO")));
		env.putVariable("baicont", StringUtils.padr(contatoVO.asString("Bairro.NOMEBAI"), 20));
		env.putVariable("cidadecont", StringUtils.padr(contatoVO.asString("Cidade.NOMECID"), tamDescricaoCidade));
		env.putVariable("estadocont",
				StringUtils.padr(contatoVO.asString("Cidade.UnidadeFederativa.UF"), 2));
		env.putVariable("cepcont", StringUtils.formataCep(contatoVO.asString("CEP")));
	}

	private void variaveisContrato() throws Exception {
		// Months from contract date to negotiation date, or two blanks when there is no contract
		// or no contract date.
		if (cabVO.asInt("NUMCONTRATO") != 0 && cabVO.asTimestamp("Contrato.DTCONTRATO") != null) {
			env.putVariable("ctrmeses", TimeUtils.getDifferenceInMonths(cabVO.asTimestamp("Contrato.DTCONTRATO"),
							cabVO.asTimestamp("DTNEG")));
		} else {
			env.putVariable("ctrmeses", "  ");
		}

		// The clauses are blanked first so a contract without clauses prints empty lines.
		clearObservacao("ctrclaus");
		if (cabVO.asInt("NUMCONTRATO") != 0 && cabVO.asString("Contrato.CLAUSCONTRATO") != null) {
			addObservacao(cabVO.asString("Contrato.CLAUSCONTRATO"), "ctrclaus");
		}
	}

	private void variaveisControle(ResultSet rsItem, Map<String, Object> campoItem) throws Exception {
		
		// The item's company can be null in some templates, so the header company is used instead.
		BigDecimal codEmp = rsItem.getBigDecimal("CODEMP");
		if (codEmp == null) {
			codEmp = cabVO.asBigDecimal("CODEMP");
		}
		
		BigDecimal codProd = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD"));

		// Control breakdown prints only for grouped products whose stock control type is "S" and
		// that list their controls in LISCONTEST, one per CRLF-separated line. Otherwise the
		// variables stay unset.
		if (agrupaProduto) {
			if ("S".equals(ComercialUtils.getTipoControleEstoque(codEmp, codProd))) {

				DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
				if (produtoVO.asString("LISCONTEST") == null) {
					return;
				}

				String[] lisContest = produtoVO.asString("LISCONTEST").split("\r\n");

				StringBuffer bufTitControle = new StringBuffer();
				StringBuffer bufQtdControle = new StringBuffer();

				for (int i = 0 ; i < lisContest.length; i++) {
					// Each title is at most three characters, left-padded; for example "P", "M",
					// "GG" give "  P   M  GG ". Each quantity comes from getQuantidadeControle for
					// that control.
					int tamContest = lisContest[i].length() >= 3 ? 3 : lisContest[i].length();
					bufTitControle.append(StringUtils.padl(lisContest[i].substring(0, tamContest), 3)).append(" ");
					bufQtdControle.append(StringUtils.formatNumeric("###", getQuantidadeControle(rsItem, lisContest[i]))).append(" ");
				}

				// padr then substring forces exactly 40 or 44 characters, so a long control list
				// is cut instead of pushing later columns.
				campoItem.put("vtitcont01", StringUtils.padr(bufTitControle.toString(), 40).substring(0, 40));
				campoItem.put("vtitcont44", StringUtils.padr(bufTitControle.toString(), 44).substring(0, 44));

				campoItem.put("vqtdcont01", StringUtils.padr(bufQtdControle.toString(), 40).substring(0, 40));
				campoItem.put("vqtdcont44", StringUtils.padr(bufQtdControle.toString(), 44).substring(0, 44));

			}
		}
	}

    private void variaveisCustoCompra(Map<String, Object> campoItem, ResultSet rsItem, TotalItem totalItem) throws Exception {
        BigDecimal precoTabela;
        BigDecimal vlrSug;
        BigDecimal vlrLur;
        BigDecimal taxaDef;

        DynamicVO produtoVO;

        BigDecimal cusGerencial;
        DadosAliquota dadosAliquota;
        BigDecimal icmsSaida;
        BigDecimal prazoMedio;

        // Looks up the price table for company, partner, seller, negotiation type and location on
        // the negotiation date. No table gives a table price of zero.
        BigDecimal nuTab = ComercialUtils.getNumeroUnicoTabela(cabVO.asBigDecimalOrZero("CODEMP"),
                cabVO.asBigDecimalOrZero("CODPARC"), cabVO.asBigDecimalOrZero("CODVEND"),
                cabVO.asBigDecimalOrZero("CODTIPVENDA"), getValueOrZero(rsItem.getBigDecimal("CODLOCALORIG")),
                cabVO.asTimestamp("DTNEG"));

        if (nuTab == null) {
            precoTabela = ZERO;
        } else {
            precoTabela = getValueOrZero(ComercialUtils.obtemPreco3(
                    nuTab, getValueOrZero(rsItem.getBigDecimal("CODPROD")),
                    getValueOrZero(rsItem.getBigDecimal("CODLOCALORIG")),
                    cabVO.asTimestamp("DTNEG"),
                    rsItem.getString("CONTROLE")));
        }

        cusGerencial = variaveisCustoGerencial(campoItem, rsItem, totalItem);

        dadosAliquota = getAliquota(rsItem);

        // Effective output ICMS = rate × (1 − reduction/100). For example, 18 with 20% reduction
        // gives 14.4.
        icmsSaida = dadosAliquota.aliq.multiply(valueOf(1L).subtract(dadosAliquota.redBase.divide(valueOf(100L), mathCtx)));

        prazoMedio = valueOf(ComercialUtils.prazoMedio(cabVO, EntityFacadeFactory.getDWFFacade()));

        // Deflation rate for the average term, taken per 30 days; for example, rate 2 over 60 days
        // gives 4.
        taxaDef = taxaJuro.multiply(prazoMedio.divide(valueOf(30L), mathCtx));

        vlrSug = ZERO_VALUE;

        produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
                new Object[]{getValueOrZero(rsItem.getBigDecimal("CODPROD"))});

        // Com valor de substituição no item, o ICMS de saída fica fora do cálculo do valor sugerido.
        try {
            // Suggested price = cost / (1 − (fixed + ICMS + margin)/100) × (1 + financial
            // rate/100), rounded. For example, cost 100, fixed 10, ICMS 14.4, margin 25.6 and rate
            // 5 give 100 / 0.5 × 1.05 = 210.00. Any exception, such as a zero denominator when the
            // percentages add up to 100, leaves the suggestion at zero.
            if (rsItem.getDouble("VLRSUBST") > 0) {
                vlrSug = getRounded(cusGerencial.divide(BigDecimal.ONE.subtract(
                                percCusFixo.add(produtoVO.asBigDecimalOrZero("MARGLUCRO"))
                                        .divide(BigDecimal.valueOf(100), mathCtx)), 2, RoundingMode.HALF_UP)
                                .multiply(BigDecimal.ONE.add(taxaFinCpa.divide(BigDecimal.valueOf(100), mathCtx))),
                        2);
            } else {
                vlrSug = getRounded(cusGerencial.divide(BigDecimal.ONE.subtract(
                                percCusFixo.add(icmsSaida.add(produtoVO.asBigDecimalOrZero("MARGLUCRO")))
                                        .divide(BigDecimal.valueOf(100), mathCtx))
                                , 2, RoundingMode.HALF_UP)
                                .multiply(BigDecimal.ONE.add(taxaFinCpa.divide(BigDecimal.valueOf(100), mathCtx))),
                        2);
            }
        } catch (Exception e) {
        }

        vlrLur = ZERO_VALUE;

        // Margin is computed only when a table price exists: 1 minus cost over the price without
        // the financial rate, minus fixed cost plus ICMS.
        if (precoTabela.doubleValue() != 0) {
            vlrLur = getRounded(BigDecimal.valueOf(1)
                            .subtract(cusGerencial.divide(
                                    precoTabela.divide(
                                            BigDecimal.valueOf(1).add(taxaFinCpa.divide(BigDecimal.valueOf(100))), mathCtx), mathCtx))
                            .subtract(percCusFixo.add(icmsSaida)),
                    2);
        }

        campoItem.put("vtab01", formatNumeric("#####,##0.00", precoTabela));
        campoItem.put("vsug01", formatNumeric("#####,##0.00", vlrSug));
        campoItem.put("vlur01", formatNumeric("#####,##0.00", vlrLur));
        campoItem.put("taxfin", formatNumeric("##0.00", taxaDef));
        campoItem.put("icmsai", formatNumeric("##0.00", icmsSaida));

        // vtas01 is (1 − table price / suggested) × 100, shown only when a suggestion exists;
        // otherwise a single space.
        if (vlrSug.doubleValue() > 0) {
            campoItem.put("vtas01", formatNumeric("##0.00", getRounded(
                    BigDecimal.valueOf(1)
                            .subtract(precoTabela.divide(vlrSug, mathCtx))
                            .multiply(BigDecimal.valueOf(100)),
                    2)));
        } else {
            campoItem.put("vtas01", " ");
        }
    }

    /**
     * Reads the latest TGFCUS row dated on or before the cost date and returns its CUSGER. When
     * costs are not split by company, location or control, the key uses company 1, location 0 and
     * control " ". Printing depends on TIPMOV C or O and the cost flag, but totcus always adds
     * cost times quantity.
     */
    private BigDecimal variaveisCustoGerencial(Map<String, Object> campoItem, ResultSet rsItem, TotalItem totItem) throws Exception {
        BigDecimal codEmpresaCusto;
        String controle;
        JdbcWrapper jdbc = null;
        BigDecimal codLocal;
        BigDecimal custoGerencial = ZERO_VALUE;
        int decCusto;
        String mascDecCusto;
        BigDecimal custoGerProduto;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);

            StringBuffer buf = new StringBuffer();
            buf.append(" SELECT *");
            buf.append(" FROM TGFCUS CUS");
            buf.append(" WHERE CUS.CODPROD = :CODPROD");
            buf.append(" AND CUS.CODEMP = :CODEMP");
            buf.append(" AND CUS.CODLOCAL = :CODLOCAL");
            buf.append(" AND CUS.CONTROLE = :CONTROLE");
            buf.append(" AND CUS.DTATUAL <= :DTATUAL");
            //Buscando a última atualização do custo.
            buf.append(" AND CUS.DTATUAL = (SELECT MAX(CN.DTATUAL)");
            // The MAX subquery picks the newest update at or before the cost date for the same
            // key, so only one row matches.
            buf.append(" FROM TGFCUS CN");
            buf.append(" WHERE CN.CODPROD = :CODPROD");
            buf.append(" AND CN.CODEMP = :CODEMP");
            buf.append(" AND CN.CODLOCAL = :CODLOCAL");
            buf.append(" AND CN.CONTROLE = :CONTROLE");
            buf.append(" AND CN.DTATUAL <= :DTATUAL)");

            codEmpresaCusto = valueOf(1L);

            if (ehCustoPorEmpresa) {
                codEmpresaCusto = cabVO.asBigDecimalOrZero("CODEMP");
            }

            sql.setNamedParameter("CODEMP", codEmpresaCusto);
            sql.setNamedParameter("CODPROD", getValueOrZero(rsItem.getBigDecimal("CODPROD")));
            codLocal = ZERO_VALUE;
            if (usaLocalCusto) {
                codLocal = getValueOrZero(rsItem.getBigDecimal("CODLOCALORIG"));
            }
            sql.setNamedParameter("CODLOCAL", codLocal);
            controle = " ";
            if ((usaControleCusto) && (!getNullAsEmpty(rsItem.getString("CONTROLE")).equals(""))) {
                controle = rsItem.getString("CONTROLE");
            }
            sql.setNamedParameter("CONTROLE", controle);
            sql.setNamedParameter("DTATUAL", getDataAtualizacaoCusto());

            ResultSet rset = sql.executeQuery(buf);

            if (rset.next()) {
                custoGerencial = getValueOrZero(rset.getBigDecimal("CUSGER"));
            }

            decCusto = ((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue();
            // Decimal places for cost from a parameter; for example, 3 gives mask "#####,##0.000"
            // and 0 drops the decimal part.
            mascDecCusto = decCusto == 0 ? "" : "." + stringZero("0", decCusto);
            custoGerProduto = custoGerencial.multiply(getValueOrZero(rsItem.getBigDecimal("QTDNEG")));

            if ("C,O".indexOf(cabVO.asString("TIPMOV")) > -1 && pTextPlain.getCarregaCusto()) {
                campoItem.put("tcus01", formatNumeric("#####,##0" + mascDecCusto, custoGerProduto));
                campoItem.put("vcus01", formatNumeric("#####,##0" + mascDecCusto, custoGerencial));
            } else {
                campoItem.put("tcus01", formatNumeric("#####,##0" + mascDecCusto, "0"));
                campoItem.put("vcus01", formatNumeric("#####,##0" + mascDecCusto, "0"));
            }

            totItem.totcus = totItem.totcus.add(custoGerProduto);
        } finally {
            if (jdbc != null) jdbc.closeSession();
        }
        return custoGerencial;
    }

    private void variaveisDescontoItem() throws Exception {
        JdbcWrapper jdbc = null;
        BigDecimal descServico = ZERO_VALUE;
        BigDecimal descProduto = ZERO_VALUE;
        // Quando não é solicitado pelo pTextplain, tem de passar zeros pras variaveis do layout
        if (pTextPlain.getCarregaDescontoItem()) {
            // Sums item discounts by USOPROD, excluding kit rows (D): services (S) go to
            // desiteserv and every other use to desiteprod.
            try {
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                NativeSql sql = new NativeSql(jdbc);

                //Montando buffer Sql
                StringBuffer buf = new StringBuffer();
                buf.append(" SELECT USOPROD, SUM(VLRDESC) AS VLRDESC");
                buf.append(" FROM TGFITE");
                buf.append(" WHERE NUNOTA = :NUNOTA");
                buf.append(" AND SEQUENCIA > 0");
                buf.append(" AND USOPROD <> 'D'");
                buf.append(" GROUP BY USOPROD");

                sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));

                ResultSet rset = sql.executeQuery(buf);

                while (rset.next()) {

                    if ("S".equals(rset.getString("USOPROD"))) {
                        descServico = descServico.add(getValueOrZero(rset.getBigDecimal("VLRDESC")));
                    } else {
                        descProduto = descProduto.add(getValueOrZero(rset.getBigDecimal("VLRDESC")));
                    }
                }

                env.putVariable("desiteprod", formatNumeric("#####,##0.00", descProduto));
                env.putVariable("desiteserv", formatNumeric("#####,##0.00", descServico));
            } finally {
                if (jdbc != null) jdbc.closeSession();
            }
        } else {
            // Without the layout flag, both variables still exist and print zero.
            env.putVariable("desiteprod", formatNumeric("#####,##0.00", descProduto));
            env.putVariable("desiteserv", formatNumeric("#####,##0.00", descServico));
        }
    }

    private void variaveisDistancia() throws Exception {
        JdbcWrapper jdbc = null;
        double distancia = 0;
        try {
            // Distance from the company's own partner to the note partner, from TSIDIS; no row
            // prints 0.00.
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);

            //Montando buffer Sql
            StringBuffer buf = new StringBuffer();
            buf.append(" SELECT DISTANCIA");
            buf.append(" FROM TSIDIS DIS");
            buf.append(" , TSIEMP EMP");
            buf.append(" WHERE DIS.CODPARCORIG = EMP.CODPARC");
            buf.append(" AND DIS.CODPARCDEST = :CODPARC");
            buf.append(" AND EMP.CODEMP = :CODEMP");

            sql.setNamedParameter("CODPARC", cabVO.asBigDecimalOrZero("CODPARC"));
            sql.setNamedParameter("CODEMP", cabVO.asBigDecimalOrZero("CODEMP"));
            ResultSet rset = sql.executeQuery(buf);

            if (rset.next()) {
                distancia = rset.getDouble("DISTANCIA");
            }
            env.putVariable("distancia", formatNumeric("###0.00", Double.valueOf(distancia)));
        } finally {
            if (jdbc != null) jdbc.closeSession();
        }
    }

    private void variaveisEmpresaDestino(int codEmp, String sufixo) throws Exception {
        DynamicVO empVO;

        // Fills the client-role variables for the given suffix with the company's data. It is used
        // for T and Q movements and for vehicles owned by the company. Contact and identity
        // fields, which a company has no value for, get blanks of matching width.
        empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", BigDecimal.valueOf(codEmp));

        env.putVariable("codcli" + sufixo, StringUtils.padr(String.valueOf(codEmp), 6));
        env.putVariable("nomcli" + sufixo, StringUtils.padr(empVO.asString("NOMEFANTASIA"), 36));
        env.putVariable("razcli" + sufixo, StringUtils.padr(empVO.asString("RAZAOSOCIAL"), 36));
        env.putVariable("razcli4" + sufixo, StringUtils.padr(empVO.asString("RAZAOSOCIAL"), 40));
        env.putVariable("emailc" + sufixo, StringUtils.padr(empVO.asString("EMAIL"), 40));

        env.putVariable("loctra" + sufixo, StringUtils.padr(empVO.asString("RAZAOSOCIAL"), 36));
        env.putVariable("contat" + sufixo, VAZIO_20);

        env.putVariable("cgccpf" + sufixo, StringUtils.formataCgcCpf(empVO.asString("CGC")));
        env.putVariable("insest" + sufixo, StringUtils.padr(empVO.asString("INSCESTAD"), 16));
        env.putVariable("insjur" + sufixo, StringUtils.padr(empVO.asString("INSCESTAD"), 16));

        env.putVariable("identi" + sufixo, VAZIO_16);

        env.putVariable("telcli" + sufixo, StringUtils.formataTelefone(empVO.asString("TELEFONE")));
        env.putVariable("numfax" + sufixo, StringUtils.formataTelefone(empVO.asString("FAX")));
        env.putVariable("codsuf" + sufixo, VAZIO_11);

        env.putVariable("endcli" + sufixo, formataEndereco(empVO.asString("Endereco.TIPO"),
                empVO.asString("Endereco.NOMEEND"), empVO.asString("NUMEND"), empVO.asString("COMPLEMENTO")));
        env.putVariable("cidcli" + sufixo, StringUtils.padr(empVO.asString("Cidade.NOMECID"), tamDescricaoCidade));
        env.putVariable("estcli" + sufixo, StringUtils.padr(empVO.asString("Cidade.UnidadeFederativa.UF"), 2));
        env.putVariable("baicli" + sufixo, StringUtils.padr(empVO.asString("Bairro.NOMEBAI"), 20));
        env.putVariable("cepcli" + sufixo, StringUtils.formataCep(empVO.asString("CEP")));

        // Endereços de recebimento e entrega com valores padrão
        env.putVariable("endrec" + sufixo, formataDadosEndereco("endrec" + sufixo, ENDERECO_VAZIO));
        env.putVariable("cidrec" + sufixo, formataDadosEndereco("cidrec" + sufixo, VAZIO_20));
        env.putVariable("estrec" + sufixo, formataDadosEndereco("estrec" + sufixo, VAZIO_02));
        env.putVariable("bairec" + sufixo, formataDadosEndereco("bairec" + sufixo, VAZIO_20));
        env.putVariable("ceprec" + sufixo, formataDadosEndereco("ceprec" + sufixo, VAZIO_10));

        env.putVariable("endent" + sufixo, formataDadosEndereco("endent" + sufixo, ENDERECO_VAZIO));
        env.putVariable("cident" + sufixo, formataDadosEndereco("cident" + sufixo, VAZIO_20));
        env.putVariable("estent" + sufixo, formataDadosEndereco("estent" + sufixo, VAZIO_02));
        env.putVariable("baient" + sufixo, formataDadosEndereco("baient" + sufixo, VAZIO_20));
        env.putVariable("cepent" + sufixo, formataDadosEndereco("cepent" + sufixo, VAZIO_10));
        env.putVariable("locent" + sufixo, StringUtils.padr("", tamDescricaoEndereco + 24));
    }

	private void variaveisEstoque(Map<String,Object> campoItem, ResultSet rsItem) throws Exception {
		// Reads barcode and expiry from TGFEST for the item's company, product, location and
		// control. When the flag is on but no row exists, the two variables stay unset in the item
		// map.
		if(pTextPlain.getCarregaEstoque()){
			JdbcWrapper jdbc = null;
			try{
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				NativeSql sql = new NativeSql(jdbc);
				StringBuffer buf = new StringBuffer();
				buf.append(" SELECT CODBARRA, DTVAL");
				buf.append(" FROM TGFEST");
				buf.append(" WHERE CODEMP = :CODEMP");
				buf.append(" AND CODPROD = :CODPROD");
				buf.append(" AND CODLOCAL = :CODLOCAL");
				buf.append(" AND CONTROLE = :CONTROLE");
								
				sql.setNamedParameter("CODEMP", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODEMP")));
				sql.setNamedParameter("CODPROD", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")));
				sql.setNamedParameter("CODLOCAL", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODLOCALORIG")));
				sql.setNamedParameter("CONTROLE", rsItem.getString("CONTROLE"));
				
				ResultSet rset = sql.executeQuery(buf);
				if (rset.next()){					
					campoItem.put("vbar01", StringUtils.padr(rset.getString("CODBARRA"), 25));				
					campoItem.put("vdvl01", TimeUtils.formataDDMMYYYY(rset.getString("DTVAL")));
				}
			}finally{
				if(jdbc != null){
					jdbc.closeSession();
				}
			}			
		}else{
			// Without the stock flag, fixed blanks and an empty date mask keep the columns
			// aligned.
			campoItem.put("vbar01", StringUtils.padr("",25));
			campoItem.put("vdvl01", "  /  /    ");
		}
	}

	private void variaveisExecutanteItens(Map<String,Object> campoItem, ResultSet rsItem) throws Exception{
		//Executante
		int codVendItem = rsItem.getInt("CODVEND");
		// Seller and executor columns exist only when the layout asks for the executor; otherwise
		// nothing is put, and the first-item copy keeps the header seller.
		int codExecItem = rsItem.getInt("CODEXEC");
		boolean vendedorVazio = true; 
		boolean executanteVazio = true; 
		if(pTextPlain.getExecutante()){		
								
			if(codVendItem > 0){
				vendedorVazio = false; 
				DynamicVO vendVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Vendedor", new Object[] { rsItem.getBigDecimal("CODVEND") });
				campoItem.put("codven", StringUtils.padl(vendVO.asInt("CODVEND"),3));
				campoItem.put("apelid", StringUtils.padr(vendVO.asString("APELIDO"),15));
				String sufixo = "ven";
				campoItem.put("nom" + sufixo, StringUtils.padr(vendVO.asString("Parceiro.NOMEPARC"),36));
				campoItem.put("email" + sufixo, StringUtils.padr(vendVO.asString("Parceiro.EMAIL"),40));
				campoItem.put("cgccpf" + sufixo, StringUtils.formataCgcCpf(vendVO.asString("Parceiro.CGC_CPF")));
				campoItem.put("telven" + sufixo, StringUtils.formataTelefone(vendVO.asString("Parceiro.TELEFONE")));
			}
			
			if(codExecItem > 0){
				executanteVazio = false;
				campoItem.put("codexe", StringUtils.padl(rsItem.getInt("CODEXEC"),3));
				// The executor is read through the Vendedor entity with the item's CODEXEC.
				DynamicVO execVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Vendedor", new Object[] { rsItem.getBigDecimal("CODEXEC") });			
				campoItem.put("execut", StringUtils.padr(execVO.asString("APELIDO"),15));							
			}		
						
			// Items without a seller or executor get blanks of the same widths as the filled
			// values.
			if(vendedorVazio){
				campoItem.put("codven", StringUtils.padl("",3));
				campoItem.put("apelid", VAZIO_15);
				String sufixo = "ven";
				campoItem.put("nom" + sufixo, VAZIO_36);
				campoItem.put("email" + sufixo, VAZIO_40);
				campoItem.put("cgccpf" + sufixo, VAZIO_14);
				campoItem.put("telven" + sufixo, VAZIO_12);					
			}
			
			if(executanteVazio){
				campoItem.put("codexe", StringUtils.padl("",3));
				campoItem.put("execut", VAZIO_15);
			}
				
		}		
	}

	private void variaveisFinanceiro() throws Exception{
		// The finder below always uses the header NUNOTA.
		int nuNotaFin = cabVO.asInt("NUNOTA");
		if(topImpressaoCupomFiscal == cabVO.asInt("CODTIPOPER")){
			nuNotaFin = getNotaOrigem();
			if(nuNotaFin == -1){
				nuNotaFin = cabVO.asInt("NUNOTA");
			}
		}
		
		StringBuffer buf = new StringBuffer();
		// Installments split off by desdobramento (DESDOBDUPL set) are left out, and when only
		// pending titles are wanted, rows without NUFIN are dropped.
		buf.append(" this.NUNOTA = ?");
		buf.append(" AND (this.DESDOBDUPL IS NULL)");

		if(pTextPlain.getFinanceiroPendente()){
			buf.append(" AND this.NUFIN > 0");
		}

		// Blank installment slots are prepared first; a layout count of 0 means 24 slots.
		int qtdParcFin = pTextPlain.getQtdParcFin() == 0 ? 24 : pTextPlain.getQtdParcFin();

		for (int i=1; i<=qtdParcFin; i++){			
			addFinanceiroLimpo(i);
		}

		FinderWrapper finder = new FinderWrapper("Financeiro", buf.toString() , new Object[] { cabVO.asBigDecimalOrZero("NUNOTA") });
		finder.setOrderBy("this.CODEMP, this.DTVENC");

		int pos = 1;
		double encinc = 0.0;
		double encext = 0.0;
		double encfin = 0.0;
		
		StringBuffer bufPrazos = new StringBuffer();

		Collection<?> financeiros = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		Iterator<?> ite = financeiros.iterator();
		while (ite.hasNext()){
			DynamicVO finVO = (DynamicVO)ite.next();
			addFinanceiro(pos, finVO);
			// TIPJURO "1" adds the interest to encinc; any other type adds it to encext and
			// records the days between due date and negotiation.
			if ("1".equals(finVO.asString("TIPJURO"))){
				encinc += finVO.asDouble("VLRJURO");
			} else{
				encext += finVO.asDouble("VLRJURO");
				bufPrazos.append(TimeUtils.getDifference(finVO.asTimestamp("DTVENC"), cabVO.asTimestamp("DTNEG")) + "\\");
			}
			pos++;
		}

		if(bufPrazos.length() > 0){
			// Each term is stored with a trailing backslash, so the last one is trimmed: "30\60\"
			// becomes "30\60".
			env.putVariable("qtddia", bufPrazos.toString().lastIndexOf("\\") == bufPrazos.toString().length() -1 ? bufPrazos.toString().substring(0,bufPrazos.toString().length()-1) : bufPrazos.toString());	
		}else{
			env.putVariable("qtddia","");
		}
		
		// encfin is never increased above zero, so encfre prints the header freight.
		env.putVariable("encfre", StringUtils.formatNumeric("###,###,##0.00", encfin + cabVO.asDouble("VLRFRETE")));
		env.putVariable("encinc", StringUtils.formatNumeric("###,###,##0.00", encinc));
		env.putVariable("encext", StringUtils.formatNumeric("###,###,##0.00", encext));
		env.putVariable("encfin", StringUtils.formatNumeric("###,###,##0.00", encfin));
		
		// The amount in words is padded to 250 characters with "#", and extensoL1 takes the first
		// 65 of them.
		String valorNotaEx = StringUtils.padr(PrintModelFunctions.extenso(cabVO.asBigDecimalOrZero("VLRNOTA")), 250, "#");
		env.putVariable("extenso", valorNotaEx);
		env.putVariable("extensoL1",valorNotaEx.substring(0, 65));
		env.putVariable("extensoL2",valorNotaEx.substring(66, 70));
	}

	private void variaveisIPI(Map<String,Object> campoItem, ResultSet rsItem) throws Exception {
		// IPI percentage = value / base × 100, rounded to 2 places; for example, 15 over 150 gives
		// 10.00, and vpii01 prints "10%". A zero base leaves it at zero and vpii01 blank.
		BigDecimal perIpi = BigDecimalUtil.ZERO_VALUE;
		if (rsItem.getDouble("BASEIPI") != 0){
			perIpi = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero((rsItem.getBigDecimal("VLRIPI"))).divide(BigDecimalUtil.getValueOrZero((rsItem.getBigDecimal("BASEIPI"))), mathCtx).multiply(BigDecimalUtil.valueOf(100L)), 2);
		}
		campoItem.put("vpip01", StringUtils.formatNumeric("#0.00", perIpi));
		if(perIpi.doubleValue() != 0){
			campoItem.put("vpii01", StringUtils.formatNumeric("##", perIpi) + "%");
		}else{
			campoItem.put("vpii01", "   ");
		}
		campoItem.put("vipi01", StringUtils.formatNumeric("#####,##0.00", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRIPI"))));

		try{
			// Uses getCodIpi, so with the raw-material ICMS parameter the IPI class may come from
			// the linked origin item.
			BigDecimal codIpi = getCodIpi(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("NUNOTA")),BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("SEQUENCIA")), BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")));
			DynamicVO ipiVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("AliquotaIPI", new Object[] { codIpi });

			campoItem.put("vcip01",StringUtils.padl(codIpi,3));
			campoItem.put("vcfi01",MGEUtils.applyMask(BuilderHierarqUtil.buildMascara("   aa\\.aa\\.aa\\.aaa;0;"),StringUtils.getEmptyAsNull(ipiVO.asString("CODFISIPI")) == null ? "0" : ipiVO.asString("CODFISIPI")));
			campoItem.put("vcf201",StringUtils.getNullAsEmpty(ipiVO.asString("CODFISIPI")));
			campoItem.put("vpif01",StringUtils.stringZero(ipiVO.asBigDecimalOrZero("PERCENTUAL"), 2) + "%");

			variaveisNCM(campoItem, StringUtils.getNullAsEmpty(ipiVO.asString("CODFISIPI")));

		}catch (FinderException e){
			//Sem aliquota de IPI cadastrada: as variaveis do IPI ficam sem valor
		}
	}

	private void variaveisImpostosTotais(Aliquota[] aliquotaItem, TotalItem totalItem) throws Exception {
//		Ajusta total de impostos para bater com o cabecalho
		if(aliquotaItem[1].aliquota.doubleValue() == 0){
			// When slot 1 still has rate zero, slot 0 simply receives the header ICMS base and
			// value. Otherwise each slot is rescaled in proportion to the header, and any rounding
			// difference goes to slot 0. For example, header base 100 spread over three equal
			// slots gives 33.33 each (99.99), so slot 0 becomes 33.34.
			aliquotaItem[0].baseICMS = cabVO.asBigDecimalOrZero("BASEICMS");
			aliquotaItem[0].vlrICMS = cabVO.asBigDecimalOrZero("VLRICMS");
		}else{
			BigDecimal baseICMS = BigDecimalUtil.ZERO_VALUE;
			BigDecimal vlrICMS = BigDecimalUtil.ZERO_VALUE;
			for(int i = 0; i < 10; i++){
				baseICMS = baseICMS.add(aliquotaItem[i].baseICMS);
				vlrICMS = vlrICMS.add(aliquotaItem[i].vlrICMS);
			}		
			
			BigDecimal baseICMSDif = BigDecimalUtil.ZERO_VALUE;
			if(baseICMS.doubleValue() != cabVO.asBigDecimalOrZero("BASEICMS").doubleValue()){
				for(int i = 0; i < 10; i++){
					aliquotaItem[i].baseICMS = BigDecimalUtil.getRounded(aliquotaItem[i].baseICMS.divide(baseICMS,mathCtx).multiply(cabVO.asBigDecimalOrZero("BASEICMS")),2);
					baseICMSDif = baseICMSDif.add(aliquotaItem[i].baseICMS);					
				}	
				if(baseICMSDif.doubleValue() != cabVO.asBigDecimalOrZero("BASEICMS").doubleValue()){
					aliquotaItem[0].baseICMS = aliquotaItem[0].baseICMS.subtract(baseICMSDif).add(cabVO.asBigDecimalOrZero("BASEICMS"));
				}
			}
			
			BigDecimal vlrICMSDif = BigDecimalUtil.ZERO_VALUE;
			if(vlrICMS.doubleValue() != cabVO.asBigDecimalOrZero("VLRICMS").doubleValue()){
				for(int i = 0; i < 10; i++){
					aliquotaItem[i].vlrICMS = BigDecimalUtil.getRounded(aliquotaItem[i].vlrICMS.divide(vlrICMS,mathCtx).multiply(cabVO.asBigDecimalOrZero("VLRICMS")),2);
					vlrICMSDif = vlrICMSDif.add(aliquotaItem[i].vlrICMS);
				}
				if(vlrICMSDif.doubleValue() != cabVO.asBigDecimalOrZero("VLRICMS").doubleValue()){
					aliquotaItem[0].vlrICMS = aliquotaItem[0].vlrICMS.subtract(vlrICMSDif).add(cabVO.asBigDecimalOrZero("VLRICMS"));
				}
			}		
		}
		
		//Adiciona variaveis de impostos
		for(int i = 0; i < 10; i++){
			// All ten slots are printed, including empty ones, as rate, substitution marker, base
			// and value.
			env.putVariable("vali"+i, StringUtils.formatNumeric("#0", aliquotaItem[i].aliquota));
			env.putVariable("vapr"+i, aliquotaItem[i].temSubst ? "*" : "");
			env.putVariable("vbas"+i, StringUtils.formatNumeric("###,###,##0.00", aliquotaItem[i].baseICMS));
			env.putVariable("vvic"+i, StringUtils.formatNumeric("#####,##0.00", aliquotaItem[i].vlrICMS ));
		}
				
		//Variaveis com totais
		BigDecimal pesbou = totalItem.pesbru.add(cabVO.asBigDecimalOrZero("VLROUTROS"));
		env.putVariable("pesbou", StringUtils.formatNumeric("###,##0.00", pesbou)); //Caso tenha outras despesas ja adiciona no peso

		//Rateio do peso liquido proporcional ao peso bruto com outras despesas
		if(pesbou.doubleValue() > 0 && BigDecimalUtil.getValueOrZero(totalItem.pesliq).intValue() > 0 && BigDecimalUtil.getValueOrZero(totalItem.pesbru).intValue() > 0){
			// The net weight is scaled by the same factor as gross weight plus other expenses; for
			// example, net 80 over gross 100 with pesbou 110 gives 88. It is computed only when
			// both weights' integer parts are positive, so weights below 1 print zero.
			env.putVariable("peslou", StringUtils.formatNumeric("###,##0.00",totalItem.pesliq.divide(totalItem.pesbru,mathCtx).multiply(pesbou)));
		}else{
			env.putVariable("peslou", StringUtils.formatNumeric("###,##0.00", BigDecimalUtil.ZERO_VALUE));			
		}
		
		// Net weight plus standard box weight per volume; for example, 80 + 0.5 × 4 volumes = 82.
		BigDecimal peslcx = totalItem.pesliq.add((pesoPadraoCaixa.multiply(cabVO.asBigDecimalOrZero("QTDVOL"))));
		env.putVariable("peslcx", StringUtils.formatNumeric("###,##0.00", BigDecimalUtil.getRounded(peslcx,2)));
		
		env.putVariable("pesbru", StringUtils.formatNumeric("###,##0.00", totalItem.pesbru));
		env.putVariable("pesliq", StringUtils.formatNumeric("###,##0.00", totalItem.pesliq));	
		// acuqtm is the converted quantity rounded to a whole number, acuqtd the exact sum.
		env.putVariable("acuqtm", StringUtils.formatNumeric("###,##0.00", BigDecimalUtil.getRounded(totalItem.acuqtd,0)));
		env.putVariable("acuqtd", StringUtils.formatNumeric("###,##0.00", totalItem.acuqtd));	
		env.putVariable("subtot", StringUtils.formatNumeric("#####,###,##0.00", totalItem.subtot));
		
		// Gross subtotal before discounts: note value plus header and item discounts.
		BigDecimal subto2 = cabVO.asBigDecimalOrZero("VLRNOTA").add(cabVO.asBigDecimalOrZero("VLRDESCTOT")).add(cabVO.asBigDecimalOrZero("VLRDESCTOTITEM"));		
		env.putVariable("subto2", StringUtils.formatNumeric("#####,###,##0.00", subto2));
		env.putVariable("subliq", StringUtils.formatNumeric("#####,###,##0.00", totalItem.subliq));
		env.putVariable("totite", StringUtils.formatNumeric("#####,###,##0.00", totalItem.subliq.subtract(cabVO.asBigDecimalOrZero("VLRDESCTOT"))));
		env.putVariable("totits", StringUtils.formatNumeric("#####,###,##0.00", totalItem.totSub));
		env.putVariable("totser", StringUtils.formatNumeric("#####,###,##0.00", totalItem.totser));
		env.putVariable("liqser", StringUtils.formatNumeric("#####,###,##0.00", totalItem.liqser));

		try{
			// Freight as a share of net goods after the header discount; a zero denominator or any
			// other exception prints 0.
			BigDecimal perfre = cabVO.asBigDecimalOrZero("VLRFRETE").divide(totalItem.subliq.subtract(cabVO.asBigDecimalOrZero("VLRDESCTOT")),mathCtx);
			env.putVariable("perfre", StringUtils.formatNumeric("#0.00%", perfre));
		}catch(Exception e){
			env.putVariable("perfre", StringUtils.formatNumeric("#0.00%", "0"));
		}

		// totcus uses a percent pattern.
		env.putVariable("totcus", StringUtils.formatNumeric("#0.00%", totalItem.totcus));				
	}

    private void variaveisItem(ResultSet rsItem, String MACRO, TotalItem totItem, Aliquota[] aliquotaItem) throws Exception {
        // Turns one item result set into a list of variable maps stored under MACRO, and adds to
        // the shared totals and tax slots along the way. The first row's values are also copied
        // into env as plain variables. For ITENS with group macros, it records group header and
        // footer keys and puts group totals into the last item of each group.
        int qtdIte = 0;
        Object valorCampoQuebraAnterior = null;

        if ((MACRO.equals("ITENS")) && (pTextPlain.getTemMacroAgrupCab())) {
            // Group totals are reset at the start of each ITENS pass, so they never carry over
            // from another pass.
            this.gruQtdNeg = BigDecimal.ZERO;
            this.gruQtdEnt = BigDecimal.ZERO;
            this.gruVlrTot = BigDecimal.ZERO;
            this.gruVlrTotMenosDesc = BigDecimal.ZERO;
            this.gruVlrLiq = BigDecimal.ZERO;
            this.gruVlrIPI = BigDecimal.ZERO;
            this.gruQtdItensAgrup = BigDecimal.ZERO;
        }

        List<Map<String, Object>> linhasItens = new ArrayList<Map<String, Object>>();

        while (rsItem.next()) {
            Map<String, Object> linhaItem = new HashMap<String, Object>();

            DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
                    "Produto", new Object[]{BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD"))});

            // Stored as Strings: the macro listener parses nunota back with trim, and
            // buildChaveItemGrupo uses both values to build group keys.
            linhaItem.put("nunota", String.valueOf(rsItem.getBigDecimal("NUNOTA")));
            linhaItem.put("sequencia", StringUtils.padl(rsItem.getBigDecimal("SEQUENCIA"), 6));

            variaveisExecutanteItens(linhaItem, rsItem);

            // Substituicao tributaria
            boolean temSubst = (rsItem.getDouble("BASESUBSTIT") != 0);
            // Any substitution base marks the item, which later adds "*" to its descriptions and
            // separates its ICMS slot.
            if (temSubst) {
                linhaItem.put("obssub", "* Produtos com SUBSTITUIÇÃO TRIBUTÁRIA");
            } else {
                linhaItem.put("obssub", "");
            }

            if (rsItem.getInt("CODTRIB") == 20 || rsItem.getInt("CODTRIB") == 70 ||
                    rsItem.getInt("CODTRIB") == 2 || rsItem.getInt("CODTRIB") == 7) {

                totItem.temRed = true;
            }

            if (getImpostoEmpresa(rsItem, "TIPSUBST").equals("C")) {
                totItem.temIse = true;
            }

            BigDecimal aliquota = BigDecimalUtil.ZERO_VALUE;

            // The ICMS rate comes from the item's ALIQICMS column.
            if (rsItem.getDouble("ALIQICMS") != 0) {
                aliquota = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("ALIQICMS"));

            } else if (rsItem.getDouble("BASEICMS") != 0) {
                aliquota = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("ALIQICMS"))
                        .divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("BASEICMS")), mathCtx), 2);
            }

            linhaItem.put("vicm01", StringUtils.formatNumeric("#0", aliquota) + "%");
            linhaItem.put("vicm11", StringUtils.formatNumeric("#0.0", aliquota) + "%");
            linhaItem.put("vicm21", StringUtils.formatNumeric("#0.00", aliquota) + "%");

            boolean achou = false;

            // Operation types with CALCICMS "A" do not add to the tax slots.
            if (!"A".equals(this.cabVO.asString("TipoOperacao.CALCICMS"))) {
                // Adds the item's ICMS base and value to the slot whose rate and substitution flag
                // equal the item's.
                for (int i = 0; i < aliquotaItem.length; i++) {
                    if ((aliquota.doubleValue() == aliquotaItem[i].aliquota.doubleValue()) && (temSubst == aliquotaItem[i].temSubst)) {

                        achou = true;
                        aliquotaItem[i].baseICMS = aliquotaItem[i].baseICMS.add(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("BASEICMS")));
                        aliquotaItem[i].vlrICMS = aliquotaItem[i].vlrICMS.add(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRICMS")));
                        break;
                    }
                }

                if (!achou) {
                    for (int i = 0; i < aliquotaItem.length; i++) {
                        if ((aliquota.doubleValue() == aliquotaItem[i].aliquota.doubleValue()) && (temSubst == aliquotaItem[i].temSubst)) {

                            achou = true;
                            aliquotaItem[i].aliquota = aliquota;
                            aliquotaItem[i].temSubst = temSubst;
                            aliquotaItem[i].baseICMS = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("BASEICMS"));
                            aliquotaItem[i].vlrICMS = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRICMS"));
                            break;
                        }
                    }
                }
            }

            // Item share of the note: (total + IPI + substitution − discount) / (note value +
            // header discount); for example, 250 over 1000 gives 0.25. A zero denominator or null
            // columns throw, and the column then prints a blank percent placeholder.
            try {
                BigDecimal vpno01 = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRTOT"))
                        .add(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRIPI")))
                        .add(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRSUBST")))
                        .subtract(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC")))
                        .divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRNOTA"))
                                .add(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESCTOT"))), mathCtx);

                linhaItem.put("vpno01", StringUtils.formatNumeric("##.##", BigDecimalUtil.getRounded(vpno01, 2)));

            } catch (Exception igException) {
                linhaItem.put("vpno01", "      %");
            }

            variveisDescontoGeral(linhaItem, rsItem);
            variaveisProduto(linhaItem, rsItem);
            variaveisEstoque(linhaItem, rsItem);

            linhaItem.put("vcod01", StringUtils.formatNumeric("####-#",
                    BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD"))));

            linhaItem.put("vcpr01", StringUtils.formatNumeric("#####",
                    BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD"))));

            linhaItem.put("vcd001", StringUtils.padl(rsItem.getBigDecimal("CODPROD"), 5));
            linhaItem.put("vcd501", StringUtils.padl(rsItem.getBigDecimal("CODPROD"), 5));
            linhaItem.put("vcd601", StringUtils.padl(rsItem.getBigDecimal("CODPROD"), 6));
            linhaItem.put("vcd701", StringUtils.padl(rsItem.getBigDecimal("CODPROD"), 7));
            linhaItem.put("vcon01", StringUtils.padr(rsItem.getString("CONTROLE"), 11));
            linhaItem.put("varc01", StringUtils.padr(rsItem.getBigDecimal("CODLOCALORIG"), 3));

            linhaItem.put("codProd", rsItem.getBigDecimal("CODPROD"));

            // Location zero has no LocalFinanceiro record, so blanks are printed instead of
            // looking it up.
            if (rsItem.getBigDecimal("CODLOCALORIG").compareTo(BigDecimal.ZERO) == 0) {
                linhaItem.put("vard01", VAZIO_36);
            } else {
                DynamicVO localFinanceiroVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("LocalFinanceiro",
                        new Object[]{BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODLOCALORIG"))});
                linhaItem.put("vard01", StringUtils.padr(localFinanceiroVo.asString("DESCRLOCAL"), 36));
            }

            variaveisLocais(linhaItem, rsItem);
            variaveisVolAlternativo(linhaItem, rsItem, totItem);

            linhaItem.put("vvlr01", StringUtils.formatNumeric(_mVEN,
                    BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRUNIT"))));

            // Net unit price (total − discount) / quantity, for example (100 − 10) / 3 = 30. Zero
            // or negative quantities leave it blank so there is no division by zero.
            if (rsItem.getDouble("QTDNEG") > 0) {
                linhaItem.put("vvld01", StringUtils.formatNumeric("###,###,##0.00", BigDecimalUtil
                        .getValueOrZero(rsItem.getBigDecimal("VLRTOT"))
                        .subtract(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC")))
                        .divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")), mathCtx)));

                linhaItem.put("vvl301", StringUtils.formatNumeric("###,###,##0.000", BigDecimalUtil
                        .getValueOrZero(rsItem.getBigDecimal("VLRTOT"))
                        .subtract(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC")))
                        .divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")), mathCtx)));
            } else {
                linhaItem.put("vvld01", "");
                linhaItem.put("vvl301", "");
            }

            linhaItem.put("vtot01", StringUtils.formatNumeric(_mVEN,
                    BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRTOT")), 16));

            linhaItem.put("vtod01", StringUtils.formatNumeric("#####,###,##0.00", BigDecimalUtil
                    .getValueOrZero(rsItem.getBigDecimal("VLRTOT"))
                    .subtract(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC")))));

            linhaItem.put("vvde01", StringUtils.formatNumeric("#####,###,##0.00",
                    BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC"))));

            variaveisIPI(linhaItem, rsItem);

            linhaItem.put("vcti01", produtoVO.asString("ORIGPROD") + "."
                    + StringUtils.stringZero(Integer.valueOf(rsItem.getInt("CODTRIB")), 2));

            linhaItem.put("vct201", produtoVO.asString("ORIGPROD")
                    + StringUtils.stringZero(Integer.valueOf(rsItem.getInt("CODTRIB")), 2));

            linhaItem.put("vqte01", StringUtils.formatNumeric("#####0.000",
                    BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDENTREGUE"))));

            if (pTextPlain.getCarregaQTC()) {
                linhaItem.put("vqtc01", StringUtils.formatNumeric("#####0.000", getSomaQtdeConferenciaItem(rsItem)));
            } else {
                linhaItem.put("vqtc01", StringUtils.formatNumeric("#####0.000", "0"));
            }

            linhaItem.put("cusfix", StringUtils.formatNumeric("##0.00", this.percCusFixo));
            linhaItem.put("vluc01", StringUtils.formatNumeric("##0.00", produtoVO.asBigDecimalOrZero("MARGLUCRO")));

            if (rsItem.getInt("CODCFO") >= 1000) {
                linhaItem.put("vcfo01", StringUtils.formataCfop("#-###", rsItem.getInt("CODCFO")));
            } else {
                linhaItem.put("vcfo01", StringUtils.formataCfop("##-##", rsItem.getInt("CODCFO")));
            }

            linhaItem.put("vpes01", StringUtils.formatNumeric("###,##0.00",
                    produtoVO.asBigDecimalOrZero("PESOLIQ").multiply(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")))));

            linhaItem.put("vpl401", StringUtils.formatNumeric("#####0.0000",
                    produtoVO.asBigDecimalOrZero("PESOLIQ").multiply(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")))));

            linhaItem.put("vpb401", StringUtils.formatNumeric("#####0.0000",
                    produtoVO.asBigDecimalOrZero("PESOBRUTO").multiply(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")))));

            linhaItem.put("vpl501", StringUtils.formatNumeric("###0.0", produtoVO.asBigDecimalOrZero("PESOLIQ")));
            linhaItem.put("vpb501", StringUtils.formatNumeric("###0.0", produtoVO.asBigDecimalOrZero("PESOBRUTO")));
            linhaItem.put("vemb01", StringUtils.padl(produtoVO.asBigDecimalOrZero("QTDEMB"), 3));

            // Item observations print only for rows that are not grouped and only if the template
            // selected the OBSERVACAO column.
            String obs = StringUtils.getNullAsEmpty(!agrupaProduto && findColum(rsItem, "OBSERVACAO") ?
                    rsItem.getString("OBSERVACAO") : null);

            addObservacao(obs, "obs", linhaItem);
            addObservacao(obs, "obshtm", linhaItem);

            // Cost, suggested price and margin columns exist only for TIPMOV C or O.
            if ("C,O".indexOf(cabVO.asString("TIPMOV")) > -1) {
                variaveisCustoCompra(linhaItem, rsItem, totItem);
            }

            variaveisPedidoItem(linhaItem, rsItem);

            linhaItem.put("vvbo01", StringUtils.formatNumeric("#####,##0.00",
                    BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESCBONIF"))));

            linhaItem.put("vdbo01", StringUtils.formatNumeric("#####,##0.00", BigDecimalUtil
                    .getValueOrZero(rsItem.getBigDecimal("VLRDESC"))
                    .add(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESCBONIF")))));

            // QTD__CONF is optional; findColumn throws when the column is missing, and the blank
            // placeholder is printed instead.
            try {
                rsItem.findColumn("QTD__CONF");
                linhaItem.put("vqtdconf01", StringUtils.formatNumeric(_mQTD, rsItem.getObject("QTD__CONF"), 10));
            } catch (Exception e) {
                linhaItem.put("vqtdconf01", VAZIO_10);
            }

            BigDecimal vlrSub = BigDecimalUtil.ZERO_VALUE;

            // Unit value without discount and substitution, for example 10 − 6/3 − 3/3 = 7.00; a
            // zero quantity throws and leaves it at zero. It is multiplied by the quantity below
            // and added to totSub.
            try {
                BigDecimal descUnit = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC"))
                        .divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")), mathCtx);
                BigDecimal vlrSubUnit = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRSUBST"))
                        .divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")), mathCtx);
                vlrSub = BigDecimalUtil.getRounded(rsItem.getBigDecimal("VLRUNIT").subtract(descUnit)
                        .subtract(vlrSubUnit), 2);
            } catch (Exception e) {
                // Em caso de erro nos dados do item, o valor fica zerado e o processo continua
            }

            // The partner's own code and description for the product print only when the
            // partner-product relation exists with a zero third key.
            try {
                DynamicVO relParcProdVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
                        "RelacionamentoParceiroProduto",
                        new Object[]{
                                BigDecimalUtil.getValueOrZero(this.cabVO.asBigDecimalOrZero("CODPARC")),
                                BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")),
                                BigDecimal.ZERO
                        });
                linhaItem.put("codproparc", StringUtils.padr(relParcProdVO.asString("CODPROPARC"), 40));
                linhaItem.put("descrpropar", StringUtils.padr(relParcProdVO.asString("DESCRPROPARC"), 80));
            } catch (FinderException e) {
                // nao encontrou o registro
            }

            linhaItem.put("vncp01", StringUtils.padc(getComposicaoTextil(rsItem), 50));
            linhaItem.put("vnsb01", StringUtils.padc(getSimbologiaTextil(rsItem), 15));
            linhaItem.put("codtribmuniss01", produtoVO.asString("CODTRIBMUNISS"));
            linhaItem.put("codlst", produtoVO.asBigDecimalOrZero("CODLST"));

            vlrSub = BigDecimalUtil.getRounded(vlrSub.multiply(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG"))), 2);
            totItem.totSub = totItem.totSub.add(vlrSub);

            totItem.pesliq = totItem.pesliq.add(produtoVO.asBigDecimalOrZero("PESOLIQ")
                    .multiply(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG"))));

            totItem.pesbru = totItem.pesbru.add(produtoVO.asBigDecimalOrZero("PESOBRUTO")
                    .multiply(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG"))));

            // Service items (S) add to the service totals; every other use adds to the goods
            // subtotal and net value.
            if ("S".equals(rsItem.getString("USOPROD"))) {
                totItem.totser = totItem.totser.add(BigDecimalUtil.getRounded(BigDecimalUtil
                        .getValueOrZero(rsItem.getBigDecimal("VLRTOT")), 2));

                totItem.liqser = totItem.liqser.add(BigDecimalUtil.getRounded(BigDecimalUtil
                        .getValueOrZero(rsItem.getBigDecimal("VLRTOT"))
                        .subtract(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC"))), 2));

            } else {
                totItem.subtot = totItem.subtot.add(BigDecimalUtil.getRounded(rsItem.getBigDecimal("VLRTOT"), 2));

                totItem.subliq = totItem.subliq.add(BigDecimalUtil.getRounded(BigDecimalUtil
                        .getValueOrZero(rsItem.getBigDecimal("VLRTOT"))
                        .subtract(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC"))), 2));
            }

            if (pTextPlain.getCarregaControle()) {
                variaveisControle(rsItem, linhaItem);
            }

            // Running count of rows within this pass, printed in each row as qtdite.
            qtdIte++;
            linhaItem.put("qtdite", StringUtils.formatNumeric("###", Integer.valueOf(qtdIte)));

            if (qtdIte == 1) {
                // Flag para indicar, se as variaveis relacionadas ao vendedor, que esta no cabecalho, devem ser mantidas
                boolean vendedorDoCabecalho = !pTextPlain.getExecutante();
                // The first row of each pass is copied into env as plain variables, so fields
                // outside the item loop can show first-item data. Seller names are skipped unless
                // the layout shows the executor.
                Iterator<?> ite = linhaItem.entrySet().iterator();
                while (ite.hasNext()) {
                    Map.Entry<?, ?> entry = (Map.Entry<?, ?>) ite.next();
                    String varName = (String) entry.getKey();
                    if (vendedorDoCabecalho && variaveisVendedor.contains(varName)) continue;

                    env.putVariable(varName, entry.getValue());
                }
            }

            resolveCargaMediaTributaria(rsItem, produtoVO, linhaItem);
            // At each break, the current item's _BEFORE key is stored. The previous group's last
            // item gets its _AFTER key and totals, and the accumulators still hold only that
            // group, because this row is added afterwards.
            if ((MACRO.equals("ITENS")) && (pTextPlain.getTemMacroAgrupCab())) {
                Object valorCampoQuebra = getValorCampoQuebra(rsItem);
                if (!valorCampoQuebra.equals(valorCampoQuebraAnterior)) { // Compara o valor anterior com o atual

                    String chaveItem = buildChaveItemGrupo(linhaItem, false);
                    infoCabecalhoGrupo.put(chaveItem, Boolean.TRUE);
                    if ((valorCampoQuebraAnterior != null) && (!linhasItens.isEmpty())) { // Preenche var do rodape, caso o anterior tenha sido definido
                        chaveItem = buildChaveItemGrupo(linhasItens.get(linhasItens.size() - 1), true);
                        addVariaveisRodapeGrupo(chaveItem, linhasItens.get(linhasItens.size() - 1));
                    }

                    if (temKitRevenda()) { // Variavel de controle, para nao comparar a proxima linha
                        // With kits, the previous value is set to Boolean false. Kit component
                        // rows (also false) then stay in the current group, and each non-component
                        // row (true) opens a new one.
                        valorCampoQuebraAnterior = false;
                    } else {
                        valorCampoQuebraAnterior = valorCampoQuebra;
                    }
                }

                // Group accumulators: quantity, delivered quantity, total, total less discount,
                // total with IPI and substitution less discount, IPI, and row count.
                this.gruQtdNeg = this.gruQtdNeg.add(rsItem.getBigDecimal("QTDNEG"));
                this.gruQtdEnt = this.gruQtdEnt.add(rsItem.getBigDecimal("QTDENTREGUE"));
                this.gruVlrTot = this.gruVlrTot.add(rsItem.getBigDecimal("VLRTOT"));
                this.gruVlrTotMenosDesc = this.gruVlrTotMenosDesc.add(rsItem.getBigDecimal("VLRTOT").subtract(rsItem.getBigDecimal("VLRDESC")));
                this.gruVlrLiq = this.gruVlrLiq.add(rsItem.getBigDecimal("VLRTOT")
                        .add(rsItem.getBigDecimal("VLRIPI").add(rsItem.getBigDecimal("VLRSUBST").subtract(rsItem.getBigDecimal("VLRDESC")))));
                this.gruVlrIPI = this.gruVlrIPI.add(rsItem.getBigDecimal("VLRIPI"));
                this.gruQtdItensAgrup = this.gruQtdItensAgrup.add(BigDecimal.ONE);
            }

            linhasItens.add(linhaItem);
        }

        // Set in any of the three passes; never reset to false.
        if (!linhasItens.isEmpty()) {
            this.retornouItens = true;
        }

        if ((MACRO.equals("ITENS")) && (pTextPlain.getTemMacroAgrupCab())) {
            if (!linhasItens.isEmpty()) {
                // Vai preencher o restante dos campos do rodape, referente as variaveis do ultimo item
                // do grupo, se existir
                Map<String, Object> linhaItem = linhasItens.get(linhasItens.size() - 1);
                // Closes the last group, which no later break can close.
                String chaveItem = buildChaveItemGrupo(linhaItem, true);
                addVariaveisRodapeGrupo(chaveItem, linhaItem);
            }
        }

        // The whole list goes under the macro name so the layout can iterate it; SERVICOS and MP
        // replace their earlier variables on every build.
        env.putVariable(MACRO, linhasItens);
    }

	private String buildChaveItemGrupo(Map<String, Object> linhaItem, boolean after){
		// Key "nunota_sequencia_BEFORE" or "_AFTER" with padding removed; for example, note 123
		// and sequence "     5" give "123_5_AFTER".
		StringBuffer chaveItem = new StringBuffer();
		chaveItem.append(String.valueOf(linhaItem.get("nunota")).trim()).append("_")
				 .append(String.valueOf(linhaItem.get("sequencia")).trim());
		
		if (after) {
			chaveItem.append("_AFTER");
		}
		else {
			chaveItem.append("_BEFORE");
		}
		
		return chaveItem.toString().trim();
	}

	private void addVariaveisRodapeGrupo(String chaveItem, Map<String, Object> linhaItem) {
		// Marks the item as a group footer, copies the group totals into its map (gqtd repeats
		// gqtdneg) and zeroes the accumulators for the next group.
		infoRodapeGrupo.put(chaveItem.toString(), Boolean.TRUE);
		
		linhaItem.put("gqtdneg",   gruQtdNeg);
		linhaItem.put("gqtdent",   gruQtdEnt);
		linhaItem.put("gqtd",      gruQtdNeg);
		linhaItem.put("gvlrtot",   gruVlrTot);
		linhaItem.put("gvlrtotdesc", gruVlrTotMenosDesc);
		linhaItem.put("gvlrliq",   gruVlrLiq);
		linhaItem.put("gvlripi",   gruVlrIPI);
		linhaItem.put("gcontad",   gruQtdItensAgrup);
		
		gruQtdNeg   = BigDecimal.ZERO;
		gruQtdEnt   = BigDecimal.ZERO;
		gruVlrTot   = BigDecimal.ZERO;
		gruVlrTotMenosDesc = BigDecimal.ZERO;
		gruVlrLiq       = BigDecimal.ZERO;
		gruVlrIPI       = BigDecimal.ZERO;
		gruQtdItensAgrup  = BigDecimal.ZERO;
	}

	private boolean findColum(ResultSet rset, String nomeColuna) throws Exception
	{
		// Column labels are compared exactly and case-sensitively, so the label must match as the
		// template spells it.
		int numColumns = rset.getMetaData().getColumnCount();
		for (int j = 0; j < numColumns; j++)
		{
			String coluna = rset.getMetaData().getColumnLabel(j + 1);
			if (coluna.equals(nomeColuna))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Recupera e modifica os dados recuperados nos select de matéria prima, antes de utilizar nos place holders.
	 */
	private void variaveisItemMateriaPrima(TotalItem totalItem,	Aliquota[] aliquotaItem) throws Exception
	{
		JdbcWrapper jdbc = null;
		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
			// clearPlaceHolders edits tgfmp in place, so the version carregaNota later turns into
			// a per-row lookup has no placeholders left.
			ResultSet rset = sql.executeQuery(clearPlaceHolders(tgfmp)); // Obtém o resultado da consulta para construir o relatório.
			variaveisItem(rset,"MP", totalItem, aliquotaItem);
		}
		finally
		{
			if (jdbc != null)
				jdbc.closeSession();
		}
	}

	/**
	 * Removes every ordering, grouping, kit, raw-material and filter placeholder still in the
	 * buffer. The buffer is changed in place as well as returned, so placeholders filled earlier
	 * are unaffected and the SQL text is complete.
	 */
	private String clearPlaceHolders(StringBuffer sBuf) {
		StringUtils.replaceString("${campos.novos.selecao}", "", sBuf, true);
		StringUtils.replaceString("${campos.ordem.selecao}", "", sBuf, true);
		StringUtils.replaceString("${campos.grupo}", "", sBuf, true);
		StringUtils.replaceString("${campos.ordem}", "", sBuf, true);
		
		StringUtils.replaceString("${campo.usoprod.mp}", "", sBuf, true);
		StringUtils.replaceString("${campo.usoprod.kit}", "", sBuf, true);
		
		StringUtils.replaceString("${itens.filtro.personalizado}", "", sBuf, true);
		
		return sBuf.toString();
	}

	/**
	 * Recupera e modifica os dados recuperados nos select de serviços, antes de utilizar nos place holders.
	 */
	private void variaveisItemServico(TotalItem totalItem, Aliquota[] aliquotaItem) throws Exception
	{
		JdbcWrapper jdbc = null;
		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
			// The service query shares the :NUNOTA binding and passes its rows as SERVICOS.
			ResultSet rset = sql.executeQuery(clearPlaceHolders(tgfser)); // Obtém o resultado da consulta para construir o relatório.
			variaveisItem(rset, "SERVICOS", totalItem, aliquotaItem);
		}
		finally
		{
			if (jdbc != null)
				jdbc.closeSession();
		}
	}

	/**
	 * Recupera e modifica os dados recuperados nos select de itens, antes de utilizar nos place holders.
	 */
	private void variaveisItens(TotalItem totalItem, Aliquota[] aliquotaItem) throws Exception
	{
		JdbcWrapper jdbc = null;
		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
			
			// The custom filter must be inserted before clearPlaceHolders runs, or its placeholder
			// would already be gone.
			appendFiltroPersonalizado(tgfite); //Configura o filtro para o select caso necessário.
			String sqlTgfite = clearPlaceHolders(tgfite);
			
			ResultSet rset = sql.executeQuery(sqlTgfite); // Obtém o resultado da consulta para construir o relatório.
			variaveisItem(rset, "ITENS", totalItem, aliquotaItem);
		}
		finally
		{
			if (jdbc != null)
				jdbc.closeSession();
		}
	}

	private void variaveisLocais(Map<String, Object> campoItem, ResultSet rsItem) throws Exception
	{
		// Only TIPMOV T shows the item's location code and description; other movements print
		// "000" and blanks.
		if ("T".indexOf(cabVO.asString("TIPMOV")) > -1)
		{
			campoItem.put("vldc01", StringUtils.padl(rsItem.getBigDecimal("CODLOCALORIG"), 3));			
			if (rsItem.getBigDecimal("CODLOCALORIG").compareTo(BigDecimal.ZERO) == 0)
			{
				campoItem.put("vldd01", VAZIO_36);
			}
			else
			{
				DynamicVO localFinanceiroVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("LocalFinanceiro", new Object[] { BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODLOCALORIG")) });
				campoItem.put("vldd01", StringUtils.padr(localFinanceiroVo.asString("DESCRLOCAL"), 36));
			}
		}
		else
		{
			campoItem.put("vldc01", "000");
			campoItem.put("vldd01", VAZIO_36);
		}
	}

	private void variaveisNCM(Map<String, Object> campoItem, String codFisIpi)
	{
		// Removes the IPI class letters A to F from the NCM code and stores the masked code under
		// "CFI" plus the letter. If several letters appear, the last one checked wins. A code with
		// no letter uses the key "CFI", and a code made only of letters prints 15 blanks.
		if ("".equals(codFisIpi))
		{
			return;
		}
		
		StringBuffer bufNcm = new StringBuffer(codFisIpi);
		String classe = "";
		
		if (bufNcm.toString().indexOf("A") >-1)
		{
			StringUtils.replaceString("A"," ", bufNcm, true);
			classe = "A";
		}
		if (bufNcm.toString().indexOf("B") >-1)
		{
			StringUtils.replaceString("B"," ", bufNcm, true);
			classe = "B";
		}
		if (bufNcm.toString().indexOf("C") >-1)
		{
			StringUtils.replaceString("C"," ", bufNcm, true);
			classe = "C";
		}
		if (bufNcm.toString().indexOf("D") >-1)
		{
			StringUtils.replaceString("D"," ", bufNcm, true);
			classe = "D";
		}
		if (bufNcm.toString().indexOf("E") >-1	)
		{
			StringUtils.replaceString("E"," ", bufNcm, true);
			classe = "E";
		}
		if (bufNcm.toString().indexOf("F") >-1)
		{
			StringUtils.replaceString("F"," ", bufNcm, true);
			classe = "F";
		}
		if (bufNcm.toString().trim().equals(""))
		{
			campoItem.put("CFI" + classe, VAZIO_15);
		}
		else
		{
			String classeIpi = MGEUtils.applyMask(BuilderHierarqUtil
					.buildMascara("   aa\\.aa\\.aa\\.aaa;0;"), bufNcm
					.toString().trim());
			campoItem.put("CFI" + classe, classeIpi);
		}
	}

	/**
	 * Método responsável pela inserção da variáveis, obsis e obsre.
	 */
	private void variaveisObsIsentoReducao(TotalItem totalItem) throws Exception
	{
		// Exemption and reduction observation codes come from parameters. Lines are filled only
		// when some item set the matching flag and the code is configured; otherwise the twelve
		// lines are blanked.
		DynamicVO observacaoNotaVO;
		
		BigDecimal codObsIse = (BigDecimal) MGECoreParameter.getParameter("obs.padrao.isento.icms");
		BigDecimal codObsRed = (BigDecimal) MGECoreParameter.getParameter("obs.padrao.reducao.icms");
		
		if(totalItem.temIse && codObsIse != null)
		{
			observacaoNotaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais",new Object[] { codObsIse });
			addObservacao(observacaoNotaVO.asString("OBSERVACAO"), "obsis");
		}
		else
			clearObservacao("obsis");
		
		if(totalItem.temRed && codObsRed != null)
		{
			observacaoNotaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais",new Object[] { codObsRed });
			addObservacao(observacaoNotaVO.asString("OBSERVACAO"), "obsre");
		}
		else
			clearObservacao("obsre");

	}

	private void variaveisObservArmazem()
	{
	}

	/**
	 * Método responsável pela inserção das observações do cabeçalho da nota.
	 * @throws Exception 
	 */
	private void variaveisObservCabecalhoNota() throws Exception
	{
			// Standard observation and free-text observation of the header, each spread over
			// twelve lines or blanked when absent.
			if(cabVO.asInt("CODOBSPADRAO") != 0 && cabVO.asString("ObservacaoNotasFiscais.OBSERVACAO") != null)
				addObservacao(cabVO.asString("ObservacaoNotasFiscais.OBSERVACAO"), "obser");
			else 
				clearObservacao("obser");
			
			if(cabVO.asString("OBSERVACAO") != null)
				addObservacao(cabVO.asString("OBSERVACAO"), "obsno");
			else
				clearObservacao("obsno");
	}

	private void variaveisObservItemNota() throws Exception
	{
		// Concatenates the distinct standard observations of the items, with no separator, into
		// the obsit lines.
		JdbcWrapper jdbc = null;
		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT DISTINCT ITE.CODOBSPADRAO, OBS.OBSERVACAO");
			buf.append(" FROM TGFITE ITE, TGFOBS OBS");	
			buf.append(" WHERE ITE.CODOBSPADRAO=OBS.CODOBSPADRAO AND ITE.NUNOTA = :NUNOTA");

			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
			ResultSet rset = sql.executeQuery(buf); // Obtém o resultado da consulta para construir o relatório.
			StringBuffer obsIte = new StringBuffer();
			while (rset.next())
			{
				if(rset.getInt("CODOBSPADRAO") != 0 && rset.getString("OBSERVACAO") != null)
					obsIte.append(rset.getString("OBSERVACAO"));
			}
			if(obsIte.length() > 0)
				addObservacao(obsIte.toString(), "obsit");
			else
				clearObservacao("obsit");
		}
		finally
		{
			if (jdbc != null)
				jdbc.closeSession();
		}
	}

	/**
	 * Método responsável pela inserção das variáveis de observações.
	 * @throws Exception 
	 */
	private void variaveisObservacoes() throws Exception
	{
		// Cabeçalho da nota
		variaveisObservCabecalhoNota();

		// Observações dos itens
		variaveisObservItemNota();

		// Observação dos armazéns
		variaveisObservArmazem();
	}

	/**
	 * Método responsável pela inserção do parceiro destinatário logo abaixo dos
	 * itens.
	 */
	private void variaveisParcDestinatario() throws Exception
	{
		// quando não houver parceiro destinatário, preenche as variáveis com vazio.
		if (cabVO.asInt("CODPARCDEST") == 0)
		{
			// Without a destination partner, every destination variable is blank at its printed
			// width.
			env.putVariable("coddes", StringUtils.padr("", 7));
			env.putVariable("destin", VAZIO_40);
			env.putVariable("razdes", VAZIO_40);
			env.putVariable("cgcdes", StringUtils.padr("", 18));
			env.putVariable("insdes", VAZIO_16);
			env.putVariable("teldes", VAZIO_14);
			env.putVariable("enddes", VAZIO_20);
			env.putVariable("mundes", VAZIO_20);
			env.putVariable("estdest",VAZIO_02);
			env.putVariable("baides", VAZIO_20);
			env.putVariable("cepdes", StringUtils.padr("", 9));
			env.putVariable("endedes", VAZIO_20);
			env.putVariable("munedes", VAZIO_20);
			env.putVariable("estedest",VAZIO_02);
			env.putVariable("baiedes", VAZIO_20);
			env.putVariable("cepedes", StringUtils.padr("", 9));
		}
		else
		{
			// The partner code is formatted with the "#######" pattern before it is stored as
			// coddes.
			String codParcDest = new StringFormat().format(String.valueOf(cabVO.asInt("CODPARCDEST")),"#######");
			env.putVariable("coddes", codParcDest);
			env.putVariable("destin",StringUtils.padr(cabVO.asString("ParceiroDestino.NOMEPARC"), 40));
			env.putVariable("razdes",StringUtils.padr(cabVO.asString("ParceiroDestino.RAZAOSOCIAL"),40));
			env.putVariable("cgcdes",StringUtils.formataCgcCpf(cabVO.asString("ParceiroDestino.CGC_CPF")));
			env.putVariable("insdes",StringUtils.padr(cabVO.asString("ParceiroDestino.IDENTINSCESTAD"), 16));
			env.putVariable("teldes",StringUtils.formataTelefone(cabVO.asString("ParceiroDestino.TELEFONE")));
			env.putVariable("enddes",
							formataEndereco(cabVO.asString("ParceiroDestino.Endereco.TIPO"),
											cabVO.asString("ParceiroDestino.Endereco.NOMEEND"),
											cabVO.asString("ParceiroDestino.NUMEND"),
											cabVO.asString("ParceiroDestino.COMPLEMENTO")));
			env.putVariable("mundes",StringUtils.padr(cabVO.asString("ParceiroDestino.Cidade.NOMECID"),tamDescricaoCidade));
			env.putVariable("estdest",StringUtils.padr(cabVO.asString("ParceiroDestino.Cidade.UnidadeFederativa.UF"), 2));
			env.putVariable("baides",StringUtils.padr(cabVO.asString("ParceiroDestino.Bairro.NOMEBAI"), 20));
			env.putVariable("cepdes",StringUtils.formataCep(cabVO.asString("ParceiroDestino.CEP")));
			env.putVariable("endedes",
							formataEndereco(cabVO.asString("ParceiroDestino.ComplementoParc.Endereco.TIPO"),
											cabVO.asString("ParceiroDestino.ComplementoParc.Endereco.NOMEEND"),
											cabVO.asString("ParceiroDestino.ComplementoParc.NUMENTREGA"),
											cabVO.asString("ParceiroDestino.ComplementoParc.COMPLENTREGA")));
			env.putVariable("munedes",StringUtils.padr(cabVO.asString("ParceiroDestino.ComplementoParc.Cidade.NOMECID"),tamDescricaoCidade));
			env.putVariable("estedest",StringUtils.padr(cabVO.asString("ParceiroDestino.ComplementoParc.Cidade.UnidadeFederativa.UF"), 2));
			env.putVariable("baiedes",StringUtils.padr(cabVO.asString("ParceiroDestino.ComplementoParc.Bairro.NOMEBAI"),20));
			env.putVariable("cepedes",StringUtils.formataCep(cabVO.asString("ParceiroDestino.ComplementoParc.CEPENTREGA")));
		}
	}

	private void variaveisParceiroContato() throws Exception {
		// TIPMOV T and Q print the negotiating company as the main client and the note partner
		// with suffix _t. Other movements print each partner role (_r, _d, _c, _p), using blanks
		// when a role is absent, and then the note partner.
		if ("T,Q".indexOf(cabVO.asString("TIPMOV")) > -1) {
			variaveisEmpresaDestino(cabVO.asInt("CODEMPNEGOC"), "");
			variaveisParceiro(cabVO.asDymamicVO("Parceiro"), "_t");
		} else {
			if (cabVO.asInt("CODPARCREMETENTE") != 0 && cabVO.asDymamicVO("ParceiroRemetente") != null) {
				variaveisParceiro(cabVO.asDymamicVO("ParceiroRemetente"), "_r");
			} else {
				// Se não achou o codparc do remetente, passa vazio.
				setVariaveisParceiroVazio("_r");
			}
			if (cabVO.asInt("CODPARCDEST") != 0 && cabVO.asDymamicVO("ParceiroDestino") != null) {
				variaveisParceiro(cabVO.asDymamicVO("ParceiroDestino"), "_d");
			} else {
				// Se não achou o codparc do destinatário, passa vazio.
				setVariaveisParceiroVazio("_d");
			}
			if (cabVO.asInt("CODPARCCONSIGNATARIO") != 0 && cabVO.asDymamicVO("ParceiroConsignatario") != null) {
				variaveisParceiro(cabVO.asDymamicVO("ParceiroConsignatario"), "_c");
			} else {
				setVariaveisParceiroVazio("_c");
			}
			if (cabVO.asInt("CODPARCREDESPACHO") != 0 && cabVO.asDymamicVO("ParceiroRedespacho") != null) {
				variaveisParceiro(cabVO.asDymamicVO("ParceiroRedespacho"), "_p");
			} else {
				setVariaveisParceiroVazio("_p");
			}

			variaveisParceiro(cabVO.asDymamicVO("Parceiro"), "");
		}
		if (cabVO.asInt("CODCONTATO") != 0) {
			variaveisContato();
		} else {
			variaveisContatoDefault();
		}

		// Copies the company and client state variables under the names estori and estdes, using
		// "" when they were not set.
		env.putVariable("estori", env.getVariableValue("estemp") == null ? "" : env.getVariableValue("estemp"));
		env.putVariable("estdes", env.getVariableValue("estcli") == null ? "" : env.getVariableValue("estcli"));
	}

	private void variaveisContatoDefault() throws Exception {
		// Blank contact variables for notes without a contact, at the same widths the filled
		// variables use.
		env.putVariable("codcontat", VAZIO_20);

		env.putVariable("contat", VAZIO_40);
		env.putVariable("nomcont", VAZIO_40);
		env.putVariable("apecont", VAZIO_15);
		env.putVariable("telcont", VAZIO_13);
		env.putVariable("faxcont", VAZIO_13);
		env.putVariable("cargo", VAZIO_20);
		env.putVariable("emailcont", VAZIO_20);
		env.putVariable("enderecont", ENDERECO_VAZIO);
		env.putVariable("baicont", VAZIO_20);
		env.putVariable("cidadecont", VAZIO_50);
		env.putVariable("estadocont", VAZIO_02);
		env.putVariable("cepcont", VAZIO_08);
	}

	private void variaveisPedido() throws Exception {

		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			StringBuffer buf = new StringBuffer();
			// Origin orders are the notes linked to this one through TGFVAR, with self-links
			// excluded. Each is grouped by number and dates, with the quantity served summed.
			buf.append(" SELECT C.NUMNOTA, C.DTNEG, C.DTFATUR, SUM(V.QTDATENDIDA) AS QTD");
			buf.append(" FROM TGFVAR V");
			buf.append("  , TGFITE I");
			buf.append(" , TGFCAB C");
			buf.append(" WHERE V.NUNOTA = :NUNOTA");
			buf.append(" AND V.NUNOTAORIG = I.NUNOTA");
			buf.append(" AND V.SEQUENCIAORIG = I.SEQUENCIA");
			buf.append(" AND V.NUNOTA <> V.NUNOTAORIG");
			buf.append(" AND I.NUNOTA = C.NUNOTA");
			buf.append(" GROUP BY C.NUMNOTA, C.DTNEG, C.DTFATUR");

			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
			sql.setNamedParameter("NUNOTAORIG", cabVO.asBigDecimalOrZero("NUNOTA"));
			ResultSet rset = sql.executeQuery(buf);

			double qtde = 0;
			StringBuffer bufNumPed = new StringBuffer();
			StringBuffer bufNumPed80 = new StringBuffer();
			StringBuffer bufDatPed = new StringBuffer();
			StringBuffer bufDatFat = new StringBuffer();
			String nunota = "";
			String datPed = "";
			String datFatur = "";
			while (rset.next()) {
				nunota = ((bufNumPed.toString().trim().equals("")) ? "" : ",") + rset.getLong("NUMNOTA");
				// Numbers are joined with commas only while the text stays under 20 (numped) or 80
				// (numped80) characters. A number that would overflow is skipped, and a later
				// shorter one may still fit.
				if ((bufNumPed.toString() + nunota).length() < 20) {
					bufNumPed.append(nunota);
				}

				if ((bufNumPed80.toString() + nunota).length() < 80) {
					bufNumPed80.append(nunota);
				}

				datPed = ((bufDatPed.toString().trim().equals("")) ? "" : ",")
						+ TimeUtils.formataDDMMYYYY(rset.getTimestamp("DTNEG"));
				if ((bufDatPed.toString() + datPed).length() < 50) {
					bufDatPed.append(datPed);
				}

				datFatur = ((datFatur.toString().trim().equals("")) ? "" : ",")
						+ TimeUtils.formataDDMMYYYY(rset.getTimestamp("DTFATUR"));
				if ((bufDatFat.toString() + datFatur).length() < 50) {
					bufDatFat.append(datFatur);
				}

				qtde += rset.getDouble("QTD");
			}

			env.putVariable("numped", StringUtils.padr(bufNumPed.toString(), 20));
			env.putVariable("numped80", StringUtils.padr(bufNumPed80.toString(), 80));
			// The order dates replace datped, and datfat from the header, only when at least one
			// origin order was found.
			if (bufDatPed.toString().trim().length() > 0) {
				env.putVariable("datped", StringUtils.padr(bufDatPed.toString(), 50));
			}
			if (bufDatFat.toString().trim().length() > 0) {
				env.putVariable("datfat", StringUtils.padr(bufDatFat.toString(), 50));
			}
			env.putVariable("qtdped", StringUtils.formatNumeric("##0", Double.valueOf(qtde)));
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}

	}

	private void variaveisPedidoItem(Map<String, Object> campoItem, ResultSet rsItem) throws Exception {

		// The item order number is printed only when the layout asks for it and TIPMOV is V or C;
		// otherwise six blanks.
		if (!pTextPlain.getCarregaPedidoItem() || !("V,C".indexOf(cabVO.asString("TIPMOV")) > -1)) {
			campoItem.put("vped01", StringUtils.padr("", 6));
			return;
		}

		JdbcWrapper jdbc = null;
		BigDecimal numPedido = BigDecimalUtil.ZERO_VALUE;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT DISTINCT C.NUMNOTA");
			buf.append(" FROM TGFVAR V");
			buf.append(" , TGFITE I");
			buf.append(" , TGFCAB C");
			buf.append(" WHERE V.NUNOTA = :NUNOTA");
			buf.append(" AND V.SEQUENCIA = :SEQUENCIA");
			buf.append(" AND V.NUNOTAORIG = I.NUNOTA");
			buf.append(" AND V.SEQUENCIAORIG = I.SEQUENCIA");
			buf.append(" AND V.NUNOTA <> V.NUNOTAORIG");
			buf.append(" AND I.USOPROD <> 'S'");
			buf.append(" AND I.NUNOTA = C.NUNOTA");

			sql.setNamedParameter("NUNOTA", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("NUNOTA")));
			sql.setNamedParameter("SEQUENCIA", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("SEQUENCIA")));
			ResultSet rset = sql.executeQuery(buf);

			if (rset.next()) {
				numPedido = rset.getBigDecimal("NUMNOTA");
			}

			// The first origin order number, zero-padded to six digits; zero or no link prints
			// blanks.
			if (numPedido.intValue() != 0) {
				campoItem.put("vped01", StringUtils.stringZero(numPedido, 6));
			} else {
				campoItem.put("vped01", StringUtils.padr("", 6));
			}
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}

	}

	private void variaveisPlacaVeiculo() throws Exception {
		int codVeiculo = cabVO.asInt("CODVEICULO");

		// When the note is on a load order, that order's vehicle replaces the vehicle set on the
		// header.
		if (codVeiculo != 0 && cabVO.asInt("ORDEMCARGA") != 0) {
			DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga",
					new Object[] { OrdemCargaUtils.getEmpresaOC(cabVO.asBigDecimalOrZero("CODEMP"), dwfEntityFacade),
							cabVO.asBigDecimalOrZero("ORDEMCARGA") });
			codVeiculo = ordemCargaVO.asInt("CODVEICULO");
		}

		if (codVeiculo == 0) {
			env.putVariable("plavei", StringUtils.padr("", 8));
			env.putVariable("modvei", StringUtils.padr("", 30));
			setVariaveisParceiroVazio("_v");
		} else {
			DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo",
					new Object[] { BigDecimalUtil.valueOf(codVeiculo) });
			env.putVariable("plavei", StringUtils.padr(veiculoVO.asString("PLACA"), 8));
			env.putVariable("modvei", StringUtils.padr(veiculoVO.asString("MARCAMODELO"), 30));
			// The owner variables (_v) are blank when there is no owner, use the company's data
			// for the company's own vehicle, and otherwise use the owner partner.
			if (veiculoVO.asInt("CODPARC") == 0) {
				setVariaveisParceiroVazio("_v");
			} else if ("S".equals(veiculoVO.asString("PROPRIO"))) {// Quando o Veiculo for Proprio
																	// procura pelos dados da
																	// empresa
				variaveisEmpresaDestino(cabVO.asInt("CODEMP"), "_v");
			} else {
				DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
						new Object[] { veiculoVO.asBigDecimal("CODPARC") });
				variaveisParceiro(parceiroVO, "_v");
			}
		}
	}

	private void variaveisProduto(Map<String, Object> campoItem, ResultSet rsItem) throws Exception {

		BigDecimal codProd = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD"));

		DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
				new Object[] { codProd });

		boolean temSubst = (rsItem.getDouble("BASESUBSTIT") != 0);

		// vnol01 joins description and shelf location in 50 characters, with "*" in front for
		// substitution items.
		campoItem.put("vnol01",
				StringUtils.padr(((temSubst) ? "*" : "") + produtoVO.asString("DESCRPROD").trim() + " "
						+ StringUtils.getNullAsEmpty(produtoVO.asString("LOCALIZACAO")).trim(), 50));
		// "*" marks substitution and DEVOLUÇÃO marks a negative quantity; for example, "*DEVOLUÇÃO
		// Parafuso". Without either, the leading space is trimmed away.
		String descrProd = ((temSubst) ? "*" : "") + (rsItem.getDouble("QTDNEG") < 0 ? "DEVOLUÇÃO" : "") + " "
				+ produtoVO.asString("DESCRPROD").trim();
		descrProd = descrProd.trim();
		campoItem.put("vnom01", StringUtils.padr(descrProd, 36));
		campoItem.put("vnoc01", StringUtils.padr(descrProd, 30));
		campoItem.put("vgru01", StringUtils.padr(produtoVO.asString("GrupoProduto.DESCRGRUPOPROD"), 30));
		campoItem.put("vmar01", StringUtils.padr(produtoVO.asString("MARCA"), 10));
		campoItem.put("vcpl01", StringUtils.padr(produtoVO.asString("COMPLDESC"), 40));
		campoItem.put("vref01", StringUtils.padr(produtoVO.asString("REFERENCIA"), 15));
		campoItem.put("vloc01", StringUtils.padr(produtoVO.asString("LOCALIZACAO"), 15));

		BigDecimal codEmp = rsItem.getBigDecimal("CODEMP");
		if (codEmp == null)
			codEmp = cabVO.asBigDecimal("CODEMP");

		// Serial numbers are listed only for products whose stock control type is "E".
		if ("E".equals(ComercialUtils.getTipoControleEstoque(codEmp, codProd))) {
			campoItem.put("vser01", StringUtils
					.padr(getSeries(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("SEQUENCIA"))), 84));
		} else {
			campoItem.put("vser01", StringUtils.padr("", 84));
		}
	}

	private void variaveisProjeto() throws Exception {

		// A project code of zero prints blanks; otherwise the code uses the project hierarchy
		// mask.
		env.putVariable("codprj",
				(cabVO.asInt("CODPROJ") == 0) ? VAZIO_15 : MGEUtils.applyMask(
						BuilderHierarqUtil.buildMascara(mascProjeto), cabVO.asBigDecimalOrZero("CODPROJ")));
		env.putVariable("desprj",
				(cabVO.asInt("CODPROJ") == 0) ? VAZIO_40 : StringUtils.padr(cabVO.asString("Projeto.IDENTIFICACAO"), 40));

	}

	private void variaveisRateio() throws Exception {

		// Lists the cost-allocation rows of the note as the COTACAO macro, one map per row.
		FinderWrapper finder = new FinderWrapper("RateioRecDesp", "this.NUFIN = ? AND this.ORIGEM='E'",
				new Object[] { cabVO.asBigDecimalOrZero("NUNOTA"), "E" });

		Collection<?> rateios = dwfEntityFacade.findByDynamicFinder(finder);
		Collection<Map<String, Object>> camposItensRateio = new ArrayList<Map<String, Object>>();
		Iterator<?> ite = rateios.iterator();
		while (ite.hasNext()) {
			PersistentLocalEntity entityRateioVO = (PersistentLocalEntity) ite.next();
			DynamicVO rateioVO = (DynamicVO) entityRateioVO.getValueObject();

			Map<String, Object> campoItemRateio = new HashMap<String, Object>();

			campoItemRateio.put("ratcodcr", MGEUtils.applyMask(BuilderHierarqUtil.buildMascara(mascCenCus),
					rateioVO.asBigDecimalOrZero("CODCENCUS")));
			campoItemRateio.put("ratdescr", rateioVO.asString("CentroResultado.DESCRCENCUS"));
			campoItemRateio.put("ratcodnat", MGEUtils.applyMask(BuilderHierarqUtil.buildMascara(mascNatureza),
					rateioVO.asBigDecimalOrZero("CODNAT")));
			campoItemRateio.put("ratdesnat", rateioVO.asString("Natureza.DESCRNAT"));
			campoItemRateio.put("ratcodproj", MGEUtils.applyMask(BuilderHierarqUtil.buildMascara(mascProjeto),
					rateioVO.asBigDecimalOrZero("CODPROJ")));
			campoItemRateio.put("ratdesproj", rateioVO.asString("Projeto.IDENTIFICACAO"));
			campoItemRateio.put("ratperc",
					StringUtils.formatNumeric("###,##0.00", rateioVO.asBigDecimalOrZero("PERCRATEIO")));
			// Allocated value = note value × percentage / 100, rounded to 2 places; for example,
			// 1000 at 25% gives 250.00.
			campoItemRateio.put("ratvlrnota",
					StringUtils.formatNumeric("###,##0.00", BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("VLRNOTA")
							.multiply(rateioVO.asBigDecimalOrZero("PERCRATEIO").divide(BigDecimal.valueOf(100L), mathCtx)),
							2)));

			DynamicVO siteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Site",
					new Object[] { rateioVO.asBigDecimalOrZero("CODSITE") });

			campoItemRateio.put("ratsite", StringUtils.stringZero(siteVO.asBigDecimalOrZero("CODSITE"), 6));
			campoItemRateio.put("ratsiteabrev",
					StringUtils.padr(StringUtils.getNullAsEmpty(siteVO.asString("ABREVIATURA")), 40));
			campoItemRateio.put("ratsitenome",
					StringUtils.padr(StringUtils.getNullAsEmpty(siteVO.asString("NOMESITE")), 40));

			camposItensRateio.add(campoItemRateio);
		}

		env.putVariable("COTACAO", camposItensRateio);
	}

	private void variaveisTipoNegociacao() throws Exception {
		// The negotiation type's standard observation fills obstn; without one, the lines are
		// blanked.
		if (cabVO.asInt("TipoNegociacao.CODOBSPADRAO") != 0
				&& cabVO.asString("TipoNegociacao.ObservacaoNotasFiscais.OBSERVACAO") != null) {
			this.addObservacao(cabVO.asString("TipoNegociacao.ObservacaoNotasFiscais.OBSERVACAO"), "obstn");
		} else {
			this.clearObservacao("obstn");
		}
		env.putVariable("codtip", StringUtils.padl(Integer.valueOf(cabVO.asInt("CODTIPVENDA")), 2));
		env.putVariable("tipven", StringUtils.padr(cabVO.asString("TipoNegociacao.DESCRTIPVENDA"), 20));
		env.putVariable("tven36", StringUtils.padr(cabVO.asString("TipoNegociacao.DESCRTIPVENDA"), 36));
	}

    private void variaveisTipoOperacao() throws Exception {
        this.env.putVariable("codtpo", StringUtils.padl(this.cabVO.asInt("CODTIPOPER"), 3));
        this.env.putVariable("destpo", StringUtils.padl(this.cabVO.asString("TipoOperacao.DESCROPER"), 20));
        // Stock effect is printed as a letter: B becomes D, E becomes C, R stays R, anything else
        // is empty.
        if ("B".equals(this.cabVO.asString("TipoOperacao.ATUALEST"))) {
            this.env.putVariable("atuest", "D");
        } else if ("E".equals(this.cabVO.asString("TipoOperacao.ATUALEST"))) {
            this.env.putVariable("atuest", "C");
        } else if ("R".equals(this.cabVO.asString("TipoOperacao.ATUALEST"))) {
            this.env.putVariable("atuest", "R");
        } else {
            this.env.putVariable("atuest", "");
        }

    }

    private void variaveisTransportadora() throws Exception {
        // An empty volume species prints the word VOLUME padded to nine characters; the brand is
        // always "S/M  ".
        this.env.putVariable("espvol", StringUtils.getNullAsEmpty(this.cabVO.asString("VOLUME")).equals("") ? "VOLUME   " : StringUtils.padr(this.cabVO.asString("VOLUME"), 9));
        this.env.putVariable("marvol", "S/M  ");
        // Without a carrier, every carrier variable is blank at its printed width.
        if (this.cabVO.asInt("CODPARCTRANSP") == 0) {
            this.env.putVariable("transp", VAZIO_40);
            this.env.putVariable("cgctra", StringUtils.padr("", 18));
            this.env.putVariable("endtra", ENDERECO_VAZIO);
            this.env.putVariable("munici", VAZIO_20);
            this.env.putVariable("esttra", VAZIO_02);
            this.env.putVariable("instra", VAZIO_16);
            this.env.putVariable("teltra", StringUtils.padr("", 9));
        } else {
            this.env.putVariable("transp", StringUtils.padr(this.cabVO.asString("Transportadora.NOMEPARC"), 40));
            this.env.putVariable("cgctra", StringUtils.formataCgcCpf(this.cabVO.asString("Transportadora.CGC_CPF")));
            this.env.putVariable("endtra", this.formataEndereco(this.cabVO.asString("Transportadora.Endereco.TIPO"), this.cabVO.asString("Transportadora.Endereco.NOMEEND"), this.cabVO.asString("Transportadora.NUMEND"), this.cabVO.asString("Transportadora.COMPLEMENTO")));
            this.env.putVariable("munici", StringUtils.padr(this.cabVO.asString("Transportadora.Cidade.NOMECID"), this.tamDescricaoCidade));
            this.env.putVariable("esttra", StringUtils.padr(this.cabVO.asString("Transportadora.Cidade.UnidadeFederativa.UF"), 2));
            this.env.putVariable("instra", StringUtils.padr(this.cabVO.asString("Transportadora.IDENTINSCESTAD"), 16));
            this.env.putVariable("teltra", StringUtils.formataTelefone(this.cabVO.asString("Transportadora.TELEFONE")));
        }

    }

    @Override
    public void variaveisVendedor(DynamicVO vendedorVO) throws Exception {
        // The inherited entry point always fails, so seller variables are written only by the
        // private variaveisVendedor() during header loading.
        throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04129", new Exception("Vendedor da nota somente pode ser inicializado ao carregar as variáveis do cabeçalho."));
    }

    private void variaveisVendedor() throws Exception {
        // Header seller, written last in carregaCabecalhoNota; the first-item copy in
        // variaveisItem leaves these names alone unless the executor is shown.
        this.env.putVariable("codven", StringUtils.padl(this.cabVO.asInt("CODVEND"), 3));
        if (this.cabVO.asInt("CODVEND") != 0) {
            this.env.putVariable("apelid", StringUtils.padr(this.cabVO.asString("Vendedor.APELIDO"), 15));
        } else {
            this.env.putVariable("apelid", VAZIO_15);
        }

        String sufixo = "ven";
        this.env.putVariable("nom" + sufixo, StringUtils.padr(this.cabVO.asString("Vendedor.Parceiro.NOMEPARC"), 36));
        this.env.putVariable("email" + sufixo, StringUtils.padr(this.cabVO.asString("Vendedor.Parceiro.EMAIL"), 40));
        this.env.putVariable("cgccpf" + sufixo, StringUtils.formataCgcCpf(this.cabVO.asString("Vendedor.Parceiro.CGC_CPF")));
        this.env.putVariable("telven" + sufixo, StringUtils.formataTelefone(this.cabVO.asString("Vendedor.Parceiro.TELEFONE")));
    }

    private void variaveisVolAlternativo(Map<String, Object> campoItem, ResultSet rsItem, TotalItem totItem) throws Exception {
        // Converts quantity and unit price to the product's alternate volume. With
        // DIVIDEMULTIPLICA "D", quantity is multiplied by QUANTIDADE and price divided; for
        // example, 2 units at 120 with factor 12 give 24 at 10. Other modes do the opposite. A
        // missing alternate or factor 1 leaves both values unchanged.
        DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")), rsItem.getString("CODVOL"), rsItem.getString("CONTROLE"));
        // A local context with the same settings as the class-level mathCtx, which it hides inside
        // this method.
        MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
        BigDecimal qtdNeg = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG"));
        BigDecimal vlrUnit = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRUNIT"));
        DynamicVO produtVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD"))});
        DynamicVO volumeVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Volume", new Object[]{rsItem.getString("CODVOL")});
        boolean temSubst = rsItem.getDouble("BASESUBSTIT") != (double)0.0F;
        String descrProd = "" + (temSubst ? "*" : "") + (rsItem.getDouble("QTDNEG") < (double)0.0F ? "DEVOLUÇÃO" : "") + " " + produtVO.asString("DESCRPROD");
        if (volAltVO != null && volAltVO.asInt("QUANTIDADE") != 1) {
            if ("D".equals(volAltVO.asString("DIVIDEMULTIPLICA"))) {
                qtdNeg = qtdNeg.multiply(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimalOrZero("QUANTIDADE")));
            } else {
                qtdNeg = qtdNeg.divide(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimalOrZero("QUANTIDADE")), mathCtx);
            }

            if ("D".equals(volAltVO.asString("DIVIDEMULTIPLICA"))) {
                vlrUnit = vlrUnit.divide(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimalOrZero("QUANTIDADE")), mathCtx);
            } else {
                vlrUnit = vlrUnit.multiply(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimalOrZero("QUANTIDADE")));
            }

            if ("D".equals(volAltVO.asString("DIVIDEMULTIPLICA"))) {
                campoItem.put("vnov01", StringUtils.padr(descrProd + " / " + volAltVO.asBigDecimalOrZero("QUANTIDADE"), 45));
            } else {
                campoItem.put("vnov01", StringUtils.padr(descrProd + " X " + volAltVO.asBigDecimalOrZero("QUANTIDADE"), 45));
            }
        } else {
            campoItem.put("vnov01", StringUtils.padr(descrProd + " X " + qtdNeg, 45));
        }

        campoItem.put("vvod01", StringUtils.padr(volumeVO.asString("DESCRVOL"), 15));
        campoItem.put("vvol01", StringUtils.padr(rsItem.getString("CODVOL"), 2));
        campoItem.put("vvoa01", StringUtils.padr(produtVO.asString("CODVOL"), 2));
        campoItem.put("vqta01", StringUtils.formatNumeric(this._mQTD, qtdNeg, 10));
        campoItem.put("vqt601", StringUtils.formatNumeric("###,##0.000000", qtdNeg));
        campoItem.put("vvla01", StringUtils.formatNumeric("###,##0.00", vlrUnit));

        try {
            // Quantity per header volume; a zero or missing volume count throws, and the plain
            // quantity is printed instead.
            campoItem.put("vqtdd01", StringUtils.formatNumeric(this._mQTD, BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")).divide(this.cabVO.asBigDecimalOrZero("QTDVOL"), mathCtx), 10));
        } catch (Exception igException) {
            // Without a usable volume count, the plain quantity is printed
            campoItem.put("vqtdd01", StringUtils.formatNumeric(this._mQTD, BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")), 10));
        }

        campoItem.put("vqtd01", StringUtils.formatNumeric(this._mQTD, BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")), 10));
        campoItem.put("vqtEx01", PrintModelFunctions.extenso(qtdNeg));
        campoItem.put("vqtm01", StringUtils.formatNumeric(this._mQTD, BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")), 6));
        // Products with their own number of price decimals print the price with that many places,
        // padded to 10 characters.
        if (produtVO.asDouble("DECVLR") > (double)0.0F) {
            campoItem.put("vvlx01", StringUtils.padr(StringUtils.formatNumeric("###,##0." + StringUtils.stringZero("0", produtVO.asInt("DECVLR")), vlrUnit), 10));
        } else {
            campoItem.put("vvlx01", StringUtils.formatNumeric("###,##0.00", vlrUnit));
        }

        BigDecimal desIte = BigDecimalUtil.ZERO_VALUE;
        if (rsItem.getDouble("VLRDESC") == (double)0.0F) {
            campoItem.put("vdes01", " 0.00");
            campoItem.put("vpde01", " %");
        } else {
            // vdes01 and vpde01 hold discount / total as a fraction rounded to 2 places, not
            // multiplied by 100. desIte is the discount per converted unit, which is subtracted
            // for the net unit columns.
            campoItem.put("vdes01", StringUtils.formatNumeric("#0.00", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC")).divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRTOT")), mathCtx), 2)));
            campoItem.put("vpde01", StringUtils.formatNumeric("##.##", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC")).divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRTOT")), mathCtx), 2)) + "%");
            desIte = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC")).divide(qtdNeg, mathCtx), 2);
        }

        campoItem.put("vvlda01", StringUtils.formatNumeric("###,###,##0.00", vlrUnit.subtract(desIte)));
        campoItem.put("vvl3a01", StringUtils.formatNumeric("###,###,##0.000", vlrUnit.subtract(desIte)));
        // acuqtd adds the converted quantity, so totals follow the alternate volume when one
        // applies.
        totItem.acuqtd = totItem.acuqtd.add(qtdNeg);
    }

    private void variavelNomeUsuLogado() throws Exception {
        // The logged user is a required session property, and its code and name print as codusu
        // and nomusu.
        BigDecimal codUsuLogado = (BigDecimal)JapeSessionContext.getRequiredProperty("usuario_logado");
        this.env.putVariable("codusu", StringUtils.padl(codUsuLogado.intValue(), 3));
        DynamicVO usuarioVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codUsuLogado});
        this.env.putVariable("nomusu", usuarioVO.asString("NOMEUSU"));
    }

    private void variveisDescontoGeral(Map<String, Object> campoItem, ResultSet rsItem) {
        // With the layout flag on, vpdg01 = (VLRCUS − item value × INDITENS / QTDNEG) / (VLRCUS ×
        // 100). Any error, such as a zero cost or zero quantity, prints " 0.00 ". getINDITENS runs
        // a query for each item.
        if (this.pTextPlain.getCalculaPercDescGeral()) {
            try {
                BigDecimal somaVlrTotal = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRTOT")).add(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRIPI")).add(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRSUBST")).subtract(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC")))));
                BigDecimal vpdg01 = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRCUS")).subtract(somaVlrTotal.multiply(this.getINDITENS()).divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")), mathCtx)).divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRCUS")).multiply(BigDecimalUtil.valueOf(100L)), mathCtx);
                String formatVpdg01 = StringUtils.formatNumeric("#0.00", BigDecimalUtil.getRounded(vpdg01, 2));
                if (vpdg01.doubleValue() == (double)0.0F) {
                    campoItem.put("vpdg01", formatVpdg01 + " ");
                } else {
                    campoItem.put("vpdg01", formatVpdg01 + "%");
                }
            } catch (Exception e) {
                campoItem.put("vpdg01", " 0.00 ");
            }
        } else {
            campoItem.put("vpdg01", " 0.00 ");
        }

    }

    public boolean getRetornouItens() {
        // Tells the caller whether any item query returned rows.
        return this.retornouItens;
    }

    private boolean temLeiTrasparencia() throws Exception {
        // The transparency rule applies only to sale movements (TIPMOV V) whose operation type
        // does not disable it. "P" defers to the partner, who needs the flag S or an ICMS class
        // among C, P and X. Any other operation value applies only when it is "S".
        boolean result = false;
        DynamicVO parceiroVO = this.cabVO.asDymamicVO("Parceiro");
        String tipoAplicLeiTranspNaTop = this.topVO.asString("APLICLEITRANSP");
        if ("V".equals(this.cabVO.asString("TIPMOV")) && !"N".equals(tipoAplicLeiTranspNaTop)) {
            if ("P".equals(tipoAplicLeiTranspNaTop)) {
                String classifIcms = parceiroVO.asString("CLASSIFICMS");
                result = "S".equals(parceiroVO.asString("APLICLEITRANSP")) || !StringUtils.isEmpty(classifIcms) && "C-P-X".indexOf(classifIcms) > -1;
            } else {
                result = "S".equals(tipoAplicLeiTranspNaTop);
            }
        }

        return result;
    }

    private void resolveCargaMediaTributaria(ResultSet rsItem, DynamicVO produtoVO, Map<String, Object> linhaItem) throws Exception {
        // Without the tax-burden source, or when the transparency rule does not apply,
        // vlrtributos01 is the item IPI plus five TGFDIN totals. Otherwise percentages are looked
        // up from most to least specific record, and the result is added to vlrTotTribCab.
        DynamicVO empProdImpVO = null;
        DynamicVO grupoProdIcmsEmpVO = null;
        DynamicVO grupoProdVO = null;
        if (!this.incluirFonte || !this.temLeiTrasparencia())
        {
            /* Monta o texto a ser impresso como valor de tributos */
            double totTributos = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRIPI")).doubleValue()
                    + ComercialUtils.getTGFDINValor(rsItem.getBigDecimal("NUNOTA"), rsItem.getBigDecimal("SEQUENCIA"), 1) + ComercialUtils.getTGFDINValor(rsItem.getBigDecimal("NUNOTA"), rsItem.getBigDecimal("SEQUENCIA"), 2)
                    + ComercialUtils.getTGFDINValor(rsItem.getBigDecimal("NUNOTA"), rsItem.getBigDecimal("SEQUENCIA"), 4) + ComercialUtils.getTGFDINValor(rsItem.getBigDecimal("NUNOTA"), rsItem.getBigDecimal("SEQUENCIA"), 6)
                    + ComercialUtils.getTGFDINValor(rsItem.getBigDecimal("NUNOTA"), rsItem.getBigDecimal("SEQUENCIA"), 7);
            linhaItem.put("vlrtributos01", StringUtils.formatNumeric("#####,##0.00", Double.valueOf(totTributos)));
        } else {
            grupoProdVO = produtoVO.asDymamicVO("GrupoProduto");
            try {
                empProdImpVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaProdutoImpostos",
                        new Object[]{this.cabVO.asBigDecimal("CODEMP"), produtoVO.asBigDecimal("CODPROD")});
            } catch (FinderException e) {
            }
            try {
                grupoProdIcmsEmpVO = (DynamicVO) this.dwfEntityFacade
                        .findEntityByPrimaryKeyAsVO("GrupoProdutoIcmsEmpresa", new Object[]{this.cabVO.asBigDecimal("CODEMP"), grupoProdVO.asBigDecimal("CODGRUPOPROD")});
            } catch (FinderException e) {
            }

            TotaisItem totaisItem = this.new TotaisItem();
            /* Origem fora de 0, 3, 4, 5 e 8: produto importado */
            if ((StringUtils.getEmptyAsNull(produtoVO.asString("ORIGPROD")) != null) && ("0-3-4-5-8".indexOf(produtoVO.asString("ORIGPROD")) <= -1)) {
                // For imported origin, the import percentage is taken from the first source that
                // has one: company-product (non-service items only), then product, then group by
                // company, then group.
                if ((!"S".equals(produtoVO.asString("USOPROD"))) && (empProdImpVO != null) && (empProdImpVO.asDouble("PERCCMTIMP") > 0.0)) {
                    totaisItem.percValorImpTrib = empProdImpVO.asDouble("PERCCMTIMP");
                    totaisItem.valorTotalImpTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorImpTrib);
                } else if (produtoVO.asDouble("PERCCMTIMP") > 0.0) {
                    totaisItem.percValorImpTrib = produtoVO.asDouble("PERCCMTIMP");
                    totaisItem.valorTotalImpTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorImpTrib);
                } else if ((grupoProdIcmsEmpVO != null) && (grupoProdIcmsEmpVO.asDouble("PERCCMTIMP") > 0.0)) {
                    totaisItem.percValorImpTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTIMP");
                    totaisItem.valorTotalImpTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorImpTrib);
                } else if (grupoProdVO.asDouble("PERCCMTIMP") > 0.0) {
                    totaisItem.percValorImpTrib = grupoProdVO.asDouble("PERCCMTIMP");
                    totaisItem.valorTotalImpTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorImpTrib);
                }
            } else if ((!"S".equals(produtoVO.asString("USOPROD"))) && (empProdImpVO != null) && ((empProdImpVO.asDouble("PERCCMTNAC") > 0.0) || (empProdImpVO
                    .asDouble("PERCCMTFED") > 0.0) || (empProdImpVO.asDouble("PERCCMTEST") > 0.0))) {
                // National origin takes the national percentage alone when present; otherwise
                // federal and state, plus municipal from the product and group sources. Sources
                // are checked in the same order as for imports.
                if (empProdImpVO.asDouble("PERCCMTNAC") > 0.0) {
                    totaisItem.percValorNacTrib = empProdImpVO.asDouble("PERCCMTNAC");
                    totaisItem.valorTotalNacTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorNacTrib);
                } else {
                    totaisItem.percValorFedTrib = empProdImpVO.asDouble("PERCCMTFED");
                    totaisItem.valorTotalFedTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorFedTrib);
                    totaisItem.percValorEstTrib = empProdImpVO.asDouble("PERCCMTEST");
                    totaisItem.valorTotalEstTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorEstTrib);
                }
            } else if ((produtoVO.asDouble("PERCCMTNAC") > 0.0) || (produtoVO.asDouble("PERCCMTFED") > 0.0) || (produtoVO.asDouble("PERCCMTEST") > 0.0) || (produtoVO
                    .asDouble("PERCCMTMUN") > 0.0)) {
                if (produtoVO.asDouble("PERCCMTNAC") > 0.0) {
                    totaisItem.percValorNacTrib = produtoVO.asDouble("PERCCMTNAC");
                    totaisItem.valorTotalNacTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorNacTrib);
                } else {
                    totaisItem.percValorFedTrib = produtoVO.asDouble("PERCCMTFED");
                    totaisItem.valorTotalFedTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorFedTrib);
                    totaisItem.percValorEstTrib = produtoVO.asDouble("PERCCMTEST");
                    totaisItem.valorTotalEstTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorEstTrib);
                    totaisItem.percValorMunTrib = produtoVO.asDouble("PERCCMTMUN");
                    totaisItem.valorTotalMunTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorMunTrib);
                }
            } else if ((grupoProdIcmsEmpVO != null) && ((grupoProdIcmsEmpVO.asDouble("PERCCMTNAC") > 0.0) || (grupoProdIcmsEmpVO.asDouble("PERCCMTFED") > 0.0) || (grupoProdIcmsEmpVO
                    .asDouble("PERCCMTEST") > 0.0) || (grupoProdIcmsEmpVO.asDouble("PERCCMTMUN") > 0.0))) {
                if (grupoProdIcmsEmpVO.asDouble("PERCCMTNAC") > 0.0) {
                    totaisItem.percValorNacTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTNAC");
                    totaisItem.valorTotalNacTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorNacTrib);
                } else {
                    totaisItem.percValorFedTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTFED");
                    totaisItem.valorTotalFedTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorFedTrib);
                    totaisItem.percValorEstTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTEST");
                    totaisItem.valorTotalEstTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorEstTrib);
                    totaisItem.percValorMunTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTMUN");
                    totaisItem.valorTotalMunTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorMunTrib);
                }
            } else if ((grupoProdVO.asDouble("PERCCMTNAC") > 0.0) || (grupoProdVO.asDouble("PERCCMTFED") > 0.0) || (grupoProdVO.asDouble("PERCCMTEST") > 0.0) || (grupoProdVO
                    .asDouble("PERCCMTMUN") > 0.0)) {
                if (grupoProdVO.asDouble("PERCCMTNAC") > 0.0) {
                    totaisItem.percValorNacTrib = grupoProdVO.asDouble("PERCCMTNAC");
                    totaisItem.valorTotalNacTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorNacTrib);
                } else {
                    totaisItem.percValorFedTrib = grupoProdVO.asDouble("PERCCMTFED");
                    totaisItem.valorTotalFedTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorFedTrib);
                    totaisItem.percValorEstTrib = grupoProdVO.asDouble("PERCCMTEST");
                    totaisItem.valorTotalEstTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorEstTrib);
                    totaisItem.percValorMunTrib = grupoProdVO.asDouble("PERCCMTMUN");
                    totaisItem.valorTotalMunTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorMunTrib);
                }
            }

            double somaValorTotal = totaisItem.valorTotalNacTrib + totaisItem.valorTotalFedTrib + totaisItem.valorTotalEstTrib + totaisItem.valorTotalMunTrib + totaisItem.valorTotalImpTrib;

            vlrTotTribCab += somaValorTotal;
            // Text is written only when some percentage produced a positive value; otherwise the
            // item keeps no vlrtributos01 entry.
            if (somaValorTotal > 0.0) {
                /* Monta o texto a ser impresso como valor de tributos */
                linhaItem.put("vlrtributos01", montaTextoCargaMediaTributaria(totaisItem));
            }
        }
    }

    private double calculaValorTotalTrib(ResultSet rsetItem, double percValorTrib) throws Exception {
        // Tax value = (unit price × quantity + freight − discount − VLRREPRED) × percentage / 100.
        // For example, 10 × 5 − 5 at 30% gives 13.5. Freight is the TGFDIN base for the given tax
        // and incidence codes, used only when the parameter is on, with negative values set to
        // zero.
        double vFrete = 0.0;
        if (this.paramAddFreteAoTotTribNaLeiTransparencia) {
            BigDecimal frete = NativeSql.getBigDecimal("BASE", "TGFDIN", "NUNOTA= ? AND SEQUENCIA = ? AND CODIMP = ?  AND CODINC = ?",
                    new Object[]{rsetItem.getBigDecimal("NUNOTA"), rsetItem.getBigDecimal("SEQUENCIA"), Integer.valueOf(6), Integer.valueOf(3)});

            if (frete != null) {
                vFrete = frete.doubleValue();
                if (vFrete < 0.0) {
                    vFrete = 0.0;
                }
            }
        }
        return (rsetItem.getDouble("VLRUNIT") * rsetItem.getDouble("QTDNEG") + vFrete - rsetItem.getDouble("VLRDESC") - rsetItem
                .getDouble("VLRREPRED")) * percValorTrib / 100.0;
    }

    private String montaTextoCargaMediaTributaria(TotaisItem totaisItem) throws Exception {
        // National value, or else import value, is printed alone with its percentage; otherwise
        // federal, state and municipal parts are listed together. Each part looks like "value
        // (percent% Fed) ".
        StringBuffer buf = new StringBuffer();
        if (totaisItem.valorTotalNacTrib > 0.0) {
            buf.append(StringUtils.formatNumeric("#####,##0.00", Double.valueOf(totaisItem.valorTotalNacTrib)));
            buf.append(" (" + StringUtils.formatNumeric("#####,##0.00", Double.valueOf(totaisItem.percValorNacTrib)) + "% Nac) ");
        } else if (totaisItem.valorTotalImpTrib > 0.0) {
            buf.append(StringUtils.formatNumeric("#####,##0.00", Double.valueOf(totaisItem.valorTotalImpTrib)));
            buf.append(" (" + StringUtils.formatNumeric("#####,##0.00", Double.valueOf(totaisItem.percValorImpTrib)) + "% Imp) ");
        } else {
            if (totaisItem.valorTotalFedTrib > 0.0) {
                buf.append(StringUtils.formatNumeric("#####,##0.00", Double.valueOf(totaisItem.valorTotalFedTrib)));
                buf.append(" (" + StringUtils.formatNumeric("#####,##0.00", Double.valueOf(totaisItem.percValorFedTrib)) + "% Fed) ");
            }
            if (totaisItem.valorTotalEstTrib > 0.0) {
                buf.append(StringUtils.formatNumeric("#####,##0.00", Double.valueOf(totaisItem.valorTotalEstTrib)));
                buf.append(" (" + StringUtils.formatNumeric("#####,##0.00", Double.valueOf(totaisItem.percValorEstTrib)) + "% Est) ");
            }
            if (totaisItem.valorTotalMunTrib > 0.0) {
                buf.append(StringUtils.formatNumeric("#####,##0.00", Double.valueOf(totaisItem.valorTotalMunTrib)));
                buf.append(" (" + StringUtils.formatNumeric("#####,##0.00", Double.valueOf(totaisItem.percValorMunTrib)) + "% Mun) ");
            }
        }
        return buf.toString();
    }

    private class TotaisItem {
        /**
         * Per-item tax-burden values and their percentages; each is zero unless
         * resolveCargaMediaTributaria finds a source for it.
         */
        private double valorTotalNacTrib = 0.0;
        private double valorTotalFedTrib = 0.0;
        private double valorTotalEstTrib = 0.0;
        private double valorTotalMunTrib = 0.0;
        private double valorTotalImpTrib = 0.0;
        private double percValorNacTrib = 0.0;
        private double percValorFedTrib = 0.0;
        private double percValorEstTrib = 0.0;
        private double percValorMunTrib = 0.0;
        private double percValorImpTrib = 0.0;
    }
}
