/*
 * Computes per-item unit costs for fiscal note items (managerial, replacement, variable, with and
 * without ICMS), saves them to the item-cost and cost tables, and writes sale prices into price
 * tables. Header ratios from inicializaIndices and per-item tax rows fetched with NativeSql feed a
 * formula evaluator, together with the shared VariaveisCusto object. That object is re-pushed with
 * setPlainFields after every change, so later formulas see earlier results. calcularCustoItem
 * applies note-type rules before saving, or in memory-calculation mode only fills a JSON
 * description. System parameters are read once into a map several instances can share.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.comissao.AvaliadorFormulaComissao;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;
import br.com.meldaria.modelcore.comercial.util.JsonConversorUtil;
import br.com.meldaria.modelcore.construtor.expressoes.ConstrutorExpressoesHelper;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.ParametroSistemaVO;
import br.com.meldaria.modelcore.helper.MemoriaCalculoCustoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ProcessLoggerHelper;
import br.com.meldaria.modelcore.util.ThreadProperties;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

import org.jetbrains.annotations.Nullable;

/**
 * Expected order of use: construct, then for each note call reset and inicializaIndices with the
 * header VO, then calcularCustoItem for each item. calcularCustoItem reads topVO and cabVO set by
 * inicializaIndices, so calling it first fails on a null header. Warnings from cost checks and
 * price updates pile up in msgAvisos across calls until reset or cleanMsgAvisos.
 */
public class AvaliadorPrecoCusto {

    /**
     * Formula engine shared by every calculation of this instance. Types such as queItens or
     * queCab are registered once in inicializaContextoFormula, then filled with the current note's
     * rows before each formula is evaluated.
     */
    private AvaliadorFormula avaliador;

    /**
     * Note header set by inicializaIndices; every index calculation and calcularCustoItem read
     * header totals from it.
     */
    private DynamicVO cabVO;
    /**
     * Operation type of the header, taken from cabVO; its TIPMOV, COMPLEMENTO, BONIFICACAO and
     * related flags decide each item's TipoNota.
     */
    private DynamicVO topVO;
    /**
     * Flags loaded by inicializaParams from system parameters or from cacheAvaliador; nothing
     * after construction changes them.
     */
    private boolean booAtualCustoRep;
    private boolean booCustoComHora;
    private boolean booUsaAntCus;
    private boolean booUsaFormEmp;
    private boolean fCustoPorEmpresa;
    private boolean fDiminuiPreco;
    private boolean fSegICMS;
    private boolean fUsaControlePreco;
    private boolean fUsaControleCusto;
    private boolean fUsaLocalCusto;
    private boolean fUsaLocalPreco;
    /**
     * Extra-cost ratios over VLRNOTA, written by calcIndiceExtras.
     */
    private double indExtraComICM;
    private double indExtraSemICM;
    /**
     * Header ratios computed in inicializaIndices and copied into variaveisCusto; indiceTot and
     * indiceICMS also drive the default costs in calcularCustoItem.
     */
    private double indiceFrete;
    private double indiceICMS;
    private double indiceTot;
    /**
     * Numeric parameters from inicializaParams. taxaJuros enters the default managerial cost
     * together with prazoMedio; percCustoFixo only reaches formulas as custoFixo.
     */
    private double percCustoFixo;
    private double prazoMedio;
    private double taxaJuros;
    /**
     * Running sums that calcIndiceExtras adds the header's freight and packaging amounts to before
     * dividing by VLRNOTA.
     */
    private double valorExtra = 0.0D;
    private double vlrICMSExtra = 0.0D;
    /**
     * Decimal places for costs. validaCasasDecimais checks it against the Custo columns, and it is
     * used for every cost rounding and passed as CUSDEC to the insert SQL.
     */
    private int fCustoDecimal;
    /**
     * Selects the base date of the average-term query: 0 uses DTNEG, 1 uses DTENTSAI falling back
     * to DTNEG, and any other value uses DHMOV.
     */
    private int fDtPAtuCust;
    /**
     * Registry descriptors passed both when a type is registered and when it is instantiated, so
     * aliases, reference fields and calculated fields match between the two calls.
     */
    private ProcessorUtils.RegistryInfo regInfoCab;
    private ProcessorUtils.RegistryInfo regInfoItens;
    private ProcessorUtils.RegistryInfo regInfoProd;
    private ProcessorUtils.RegistryInfo regInfoVend;
    private ProcessorUtils.RegistryInfo regInfoGer;
    /**
     * queGer SQL with the extra seller columns appended. getSqlGer rebuilds its statement from
     * this text, so the field is null until the cost context has been initialized.
     */
    private StringBuffer queGerComAdicionais;
    /**
     * Mutable set of numeric variables handed to the evaluator. reset replaces it, so anything set
     * before a reset is lost, including the indices written by inicializaIndices.
     */
    private VariaveisCusto variaveisCusto;
    /**
     * Readable warnings from verificarCustoAnterior and atualizarPreco; callers read them through
     * getMsgAvisos.
     */
    private Collection<String> msgAvisos;
    /**
     * Parameter cache keyed by field name. inicializaParams fills it on first use, and a map
     * shared between instances avoids reading the same parameters again. Values must have the
     * boxed types inicializaParams stores, or the casts there fail.
     */
    private Map<String, Object> cacheAvaliador;
    /**
     * Makes inicializaContextoFormula register types only once per instance.
     */
    private boolean contextInitialized;
    /**
     * True when at least one FamiliaProduto row exists; it enables atualizarCustosFamilia after
     * each cost update.
     */
    private boolean booTemFamilia;
    /**
     * JSON section shared by all items of this instance. On every memory-calculation call,
     * addFormulaCustoToJson and addIndicesTotaisToJson overwrite its keys before it is attached to
     * the item's JSON.
     */
    private JsonObject jsonIndicesFuncoesTotaisCalculoCusto = new JsonObject();

    /**
     * Notice attached to each JSON section built from note data in memory-calculation mode.
     */
    private static final String MSG_NOTA = "As informações dessa seção foram obtidas no momento da confirmação da nota.";
    public static final String MSG_APURACAO_CUSTO = "As informações dessa seção foram obtidas no momento da geração da memória de cálculo e podem não corresponder à situação do sistema no momento da apuração do custo do produto.";

    public AvaliadorPrecoCusto() throws Exception {
        this(null);
    }

    /**
     * A null argument is replaced by a private map. The cache must be assigned before
     * inicializaParams, which reads and fills it. Only after that is the evaluator built and given
     * the static functions of AvaliadorPrecoCustoUtil plus its own static and instance functions.
     */
    public AvaliadorPrecoCusto(Map<String, Object> cacheAvaliador) throws Exception {

        if (cacheAvaliador == null) {
            cacheAvaliador = new HashMap();
        }
        this.cacheAvaliador = cacheAvaliador;

        inicializaParams();

        this.avaliador = new AvaliadorFormula();

        this.avaliador.registryStaticFunctions(AvaliadorPrecoCustoUtil.class);
        this.avaliador.registryAllStaticFunctions();
        this.avaliador.registryAllInstanceFunctions();

        this.variaveisCusto = new VariaveisCusto();
        this.msgAvisos = new ArrayList();
    }

    /**
     * Starts a fresh variable set and empties the warning list in place. It keeps the registered
     * formula types, the header indices held in fields and the contextInitialized flag.
     * inicializaIndices must therefore run again afterwards to repopulate variaveisCusto.
     */
    public void reset() {
        this.variaveisCusto = new VariaveisCusto();
        this.msgAvisos.clear();
    }

    /**
     * Returns the live list, so later calculations keep adding to the list the caller holds until
     * reset clears it.
     */
    public Collection<String> getMsgAvisos() {
        return this.msgAvisos;
    }

    /**
     * Replaces the list instead of clearing it, so a collection obtained earlier from getMsgAvisos
     * keeps its old messages; reset clears in place instead.
     */
    public void cleanMsgAvisos() {
        this.msgAvisos = new ArrayList();
    }

    private void inicializaContextoFormula() throws Exception {
        inicializaContextoFormula(TipoContexto.TODOS);
    }

    public void inicializaContextoFormula(TipoContexto tipoContexto) throws Exception {
        if (this.contextInitialized) {
            return;
        }

        EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();

        this.regInfoProd = new ProcessorUtils.RegistryInfo();

        EntityDAO produtoDAO = dwfEntity.getDAOInstance("Produto");
        this.avaliador.registryType("queProd", produtoDAO, this.regInfoProd);

        EntityDAO empresaDAO = dwfEntity.getDAOInstance("EmpresaFinanceiro");
        this.avaliador.registryType("queEmp", empresaDAO);

        if ((tipoContexto == TipoContexto.CUSTOS) || (tipoContexto == TipoContexto.TODOS)) {
            this.regInfoCab = new ProcessorUtils.RegistryInfo();
            // Note header rows expose fields of related entities under short aliases: the partner
            // type and the operation's PIS and COFINS flags become CODTIPPARC, TEMPIS and
            // TEMCOFINS for formulas.
            this.regInfoCab.addFieldAlias("Parceiro.CODTIPPARC", "CODTIPPARC");
            this.regInfoCab.addReferenceField("Parceiro.CODTIPPARC");
            this.regInfoCab.addFieldAlias("TipoOperacao.TEMPIS", "TEMPIS");
            this.regInfoCab.addReferenceField("TipoOperacao.TEMPIS");
            this.regInfoCab.addFieldAlias("TipoOperacao.TEMCOFINS", "TEMCOFINS");
            this.regInfoCab.addReferenceField("TipoOperacao.TEMCOFINS");

            EntityDAO cabDAO = dwfEntity.getDAOInstance("CabecalhoNota");
            this.avaliador.registryType("queCab", cabDAO, this.regInfoCab);

            this.regInfoItens = new ProcessorUtils.RegistryInfo();

            // Items get a calculated VLRLIQ column whose resolver returns 0.0 for every item, so
            // formulas reading it always see zero.
            this.regInfoItens.addCalculatedField(new ProcessorUtils.CalculatedField("VLRLIQ", "Double", new ProcessorUtils.CalculatedField.Resolver() {
                public Object resolve(DynamicVO vo) {
                    return 0.0D;
                }
            }));
            EntityDAO itemDAO = dwfEntity.getDAOInstance("ItemNota");
            this.avaliador.registryType("queItens", itemDAO, this.regInfoItens);

            EntityDAO grupoProdutoDAO = dwfEntity.getDAOInstance("GrupoProduto");
            this.avaliador.registryType("queGrupo", grupoProdutoDAO);

            this.regInfoVend = new ProcessorUtils.RegistryInfo();
            // Seller rows expose the commission formula's VENDAREGPROP under its own name.
            this.regInfoVend.addFieldAlias("FormulasComissao.VENDAREGPROP", "VENDAREGPROP");
            this.regInfoVend.addReferenceField("FormulasComissao.VENDAREGPROP");

            EntityDAO vendedorDAO = dwfEntity.getDAOInstance("Vendedor");
            this.avaliador.registryType("queVend", vendedorDAO, this.regInfoVend);

            ConstrutorExpressoesHelper.registryTypeSql(this.avaliador, "quePesoNota", ConstrutorExpressoesHelper.loadQueryFile(getClass(), "quePesos.sql"));

            this.regInfoGer = new ProcessorUtils.RegistryInfo();

            // addCamposAdicionais adds extra columns for table TGFVEN, alias V, to queGer.sql. The
            // same text is registered here and reused by getSqlGer when the query runs.
            this.queGerComAdicionais = ConstrutorExpressoesHelper.addCamposAdicionais(AvaliadorFormulaComissao.class, "queGer.sql", "TGFVEN", "V");
            ConstrutorExpressoesHelper.registryTypeSql(this.avaliador, "queGer", this.queGerComAdicionais.toString(), this.regInfoGer);

            EntityDAO topDAO = dwfEntity.getDAOInstance("TipoOperacao");
            this.avaliador.registryType("queTOP", topDAO);

            // Origin and return cost types are registered from the same SQL files that
            // getSqlCustoOrigem and getSqlCustoDev later run, so the columns formulas see match
            // the rows instantiated.
            ConstrutorExpressoesHelper.registryTypeSql(this.avaliador, "queCustoOrigem",
                    ConstrutorExpressoesHelper.loadQueryFile(getClass(), "queCustoOrigem.sql"));

            ConstrutorExpressoesHelper.registryTypeSql(this.avaliador, "queCustoDev",
                    ConstrutorExpressoesHelper.loadQueryFile(getClass(), "queCustoDev.sql"));


            // The TGFDIN query runs with -1 for every key, and only its ResultSetMetaData is used.
            // That one column layout is registered under nine tax-specific names;
            // calcularCustoItem later fills each with the rows for one tax code.
            JdbcWrapper jdbcWrapper = null;
            try {
                jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                NativeSql sql = new NativeSql(jdbcWrapper);

                sql.loadSql(getClass(), "AvaliadorPrecoCusto_queTGFDIN.sql");
                sql.setNamedParameter("NUNOTA", BigDecimal.valueOf(-1L));
                sql.setNamedParameter("SEQUENCIA", BigDecimal.valueOf(-1L));
                sql.setNamedParameter("CODIMP", BigDecimal.valueOf(-1L));
                ResultSet rset = sql.executeQuery();
                ResultSetMetaData rsmdDIN = rset.getMetaData();
                this.avaliador.registryType("queTGFDINICMS", rsmdDIN);
                this.avaliador.registryType("queTGFDINST", rsmdDIN);
                this.avaliador.registryType("queTGFDINIPI", rsmdDIN);
                this.avaliador.registryType("queTGFDINISS", rsmdDIN);
                this.avaliador.registryType("queTGFDININSS", rsmdDIN);
                this.avaliador.registryType("queTGFDINPIS", rsmdDIN);
                this.avaliador.registryType("queTGFDINCOFINS", rsmdDIN);
                this.avaliador.registryType("queTGFDINIRF", rsmdDIN);
                this.avaliador.registryType("queTGFDINCSSL", rsmdDIN);

                NativeSql.releaseResources(sql);
            } finally {
                // The session is closed in finally even if loading or running the metadata query
                // throws.
                JdbcWrapper.closeSession(jdbcWrapper);
            }


        }

        this.contextInitialized = true;
    }

    public AvaliadorFormula getAvaliador() {
        return this.avaliador;
    }

    /**
     * Each getSql builder creates a statement with its own cache id and statement reuse enabled,
     * then strips optional blocks and comments through ConstrutorExpressoesHelper. The caller
     * binds the named parameters and runs it.
     */
    private NativeSql getSqlCustoOrigem(JdbcWrapper jdbc) throws Exception {
        NativeSql queCustoOrigem = new NativeSql(jdbc);
        queCustoOrigem.setIdStatementFromCache(getClass().getName() + "@" + "queCustoOrigem");
        queCustoOrigem.loadSql(getClass(), "queCustoOrigem.sql");
        queCustoOrigem.setReuseStatements(true);
        ConstrutorExpressoesHelper.removeBlockAndComments(queCustoOrigem);

        return queCustoOrigem;
    }

    private NativeSql getSqlPesoNota(JdbcWrapper jdbc) throws Exception {
        NativeSql quePesoNota = new NativeSql(jdbc);
        quePesoNota.setIdStatementFromCache(getClass().getName() + "@" + "quePesoNota");
        quePesoNota.loadSql(getClass(), "quePesos.sql");
        quePesoNota.setReuseStatements(true);
        ConstrutorExpressoesHelper.removeBlockAndComments(quePesoNota);

        return quePesoNota;
    }

    private NativeSql getSqlCustoDev(JdbcWrapper jdbc) throws Exception {
        NativeSql queCustoDev = new NativeSql(jdbc);
        queCustoDev.setIdStatementFromCache(getClass().getName() + "@" + "queCustoDev");
        queCustoDev.loadSql(getClass(), "queCustoDev.sql");
        queCustoDev.setReuseStatements(true);
        ConstrutorExpressoesHelper.removeBlockAndComments(queCustoDev);

        return queCustoDev;
    }

    /**
     * Variant of the return-cost query used when the operation type has LIGORIGORIG set;
     * calcularCustoItem picks between this and getSqlCustoDev.
     */
    private NativeSql getSqlCustoDevLigOrigOrig(JdbcWrapper jdbc) throws Exception {
        NativeSql queCustoDevLigOrigOrig = new NativeSql(jdbc);
        queCustoDevLigOrigOrig.setIdStatementFromCache(getClass().getName() + "@" + "queCustoDev");
        queCustoDevLigOrigOrig.loadSql(getClass(), "queCustoDevLigOrigOrig.sql");
        queCustoDevLigOrigOrig.setReuseStatements(true);
        ConstrutorExpressoesHelper.removeBlockAndComments(queCustoDevLigOrigOrig);

        return queCustoDevLigOrigOrig;
    }

    /**
     * Unlike the other builders, this one calls removeSQLBlock for COM_KIT_IND and
     * removeSQLComment for SEM_KIT_IND instead of removeBlockAndComments. calcIndiceICMS reads
     * SOMAVLRICMS from it.
     */
    private NativeSql getSqlSomaIte(JdbcWrapper jdbc) throws Exception {
        NativeSql queSomaIte = new NativeSql(jdbc);
        queSomaIte.setIdStatementFromCache(getClass().getName() + "@" + "queSomaIte");
        queSomaIte.loadSql(getClass(), "impostos/queSomaIte.sql");
        queSomaIte.setReuseStatements(true);
        queSomaIte.removeSQLBlock("COM_KIT_IND");
        queSomaIte.removeSQLComment("SEM_KIT_IND");

        return queSomaIte;
    }

    private NativeSql getSqlGer(JdbcWrapper jdbc) throws Exception {
        NativeSql queGer = new NativeSql(jdbc);
        queGer.setIdStatementFromCache(getClass().getName() + "@" + "queGer");
        queGer.appendSql(this.queGerComAdicionais.toString());
        queGer.setReuseStatements(true);
        ConstrutorExpressoesHelper.removeBlockAndComments(queGer);

        return queGer;
    }

    /**
     * Value-weighted average of the days between a base date and DTVENC over the note's financial
     * installments. It skips installments with DESDOBDUPL K or F and those of zero value. Example:
     * 100 due in 30 days and 300 due in 60 give (100*30 + 300*60) / 400 = 52.5.
     */
    private NativeSql getSqlPrazoMedio(JdbcWrapper jdbc) throws Exception {
        NativeSql quePrazoMedio = new NativeSql(jdbc);
        quePrazoMedio.setIdStatementFromCache(getClass().getName() + "@" + "quePrazoMedio");
        quePrazoMedio.appendSql(" SELECT ");
        quePrazoMedio.appendSql("\tSUM(VLRDESDOB * ${EXPR_DT_CUSTO}) / SUM(VLRDESDOB) AS PRZMED");
        quePrazoMedio.appendSql(" FROM TGFFIN");
        quePrazoMedio.appendSql(" WHERE");
        quePrazoMedio.appendSql("\tNUNOTA = :NUNOTA");
        quePrazoMedio.appendSql("\tAND (DESDOBDUPL IS NULL OR DESDOBDUPL NOT IN ('K', 'F'))");
        quePrazoMedio.appendSql("\tAND VLRDESDOB <> 0");
        quePrazoMedio.setReuseStatements(true);

        // The ${EXPR_DT_CUSTO} placeholder is replaced by a day-difference expression: dialect
        // code 1 gets DATEDIFF(DAY, ...), any other dialect gets plain date subtraction.
        if (this.fDtPAtuCust == 0) {
            if (jdbc.getDialect() == 1) {
                StringUtils.replaceString("${EXPR_DT_CUSTO}", "DATEDIFF(DAY, DTNEG, DTVENC)", quePrazoMedio.getSqlBuf(), false);
            } else {
                StringUtils.replaceString("${EXPR_DT_CUSTO}", "(DTVENC - DTNEG)", quePrazoMedio.getSqlBuf(), false);
            }
        } else if (this.fDtPAtuCust == 1) {
            if (jdbc.getDialect() == 1) {
                StringUtils.replaceString("${EXPR_DT_CUSTO}", "DATEDIFF(DAY, nullValue(DTENTSAI, DTNEG), DTVENC)", quePrazoMedio.getSqlBuf(), false);
            } else {
                StringUtils.replaceString("${EXPR_DT_CUSTO}", "(DTVENC - nullValue(DTENTSAI, DTNEG))", quePrazoMedio.getSqlBuf(), false);
            }
        } else if (jdbc.getDialect() == 1) {
            StringUtils.replaceString("${EXPR_DT_CUSTO}", "DATEDIFF(DAY, DHMOV, DTVENC)", quePrazoMedio.getSqlBuf(), false);
        } else {
            StringUtils.replaceString("${EXPR_DT_CUSTO}", "(DTVENC - DHMOV)", quePrazoMedio.getSqlBuf(), false);
        }

        return quePrazoMedio;
    }

    /**
     * ICMS rows come from their own SQL file and take only NUNOTA and SEQUENCIA; the other taxes
     * share getSqlTgfDin and are told apart by CODIMP.
     */
    private NativeSql getSqlTgfDinIcms(JdbcWrapper jdbc) throws Exception {
        NativeSql queTGFDINICMS = new NativeSql(jdbc);
        queTGFDINICMS.setIdStatementFromCache(getClass().getName() + "@" + "queTGFDINICMS");
        queTGFDINICMS.loadSql(getClass(), "AvaliadorPrecoCusto_queTGFDINICMS.sql");
        queTGFDINICMS.setReuseStatements(true);
        ConstrutorExpressoesHelper.removeBlockAndComments(queTGFDINICMS);

        return queTGFDINICMS;
    }

    private NativeSql getSqlTgfDin(JdbcWrapper jdbc) throws Exception {
        NativeSql queTGFDIN = new NativeSql(jdbc);
        queTGFDIN.setIdStatementFromCache(getClass().getName() + "@" + "queTGFDIN");
        queTGFDIN.loadSql(getClass(), "AvaliadorPrecoCusto_queTGFDIN.sql");
        queTGFDIN.setReuseStatements(true);
        ConstrutorExpressoesHelper.removeBlockAndComments(queTGFDIN);

        return queTGFDIN;
    }

    /**
     * Computes one note item's costs into info and saves them unless memory-calculation mode is on
     * or atualizarCustos is off. inicializaIndices must have run for the item's header. With
     * isMemoriaCalculo true, the caller must have set info's JSON object, which receives note,
     * product, operation, tax and formula sections in place of any database write. It returns
     * without saving for a sale or requisition return linked only to same-day origins, or a
     * purchase return with no origin cost.
     */
    public void calcularCustoItem(InfoAvaliadorPrecoCusto info, JdbcWrapper jdbc, boolean isMemoriaCalculo) throws Exception {
        EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();

        BigDecimal nuNota = info.getItemNotaVO().asBigDecimal("NUNOTA");
        BigDecimal sequencia = info.getItemNotaVO().asBigDecimal("SEQUENCIA");

        // NUNOTA is published as a thread property under NUNOTA_PARA_IMPOSTO, so code called later
        // on this thread can read it.
        ThreadProperties.setThreadProperty("NUNOTA_PARA_IMPOSTO", nuNota);

        DynamicVO produtoVO = info.getItemNotaVO().asDymamicVO("Produto");

        // Products with TIPSUBST C have ICMS and the sale rate forced to zero below.
        boolean booRevendaCSubst = "C".equals(produtoVO.asString("TIPSUBST"));
        boolean isRebaixaCusto = false;
        double vlrICM = 0.0D;
        double aliquota = 0.0D;

        String tipMov = this.topVO.asString("TIPMOV");

        if (isMemoriaCalculo) {
            JsonObject jsonNota = new JsonObject();

            jsonNota.addProperty("INFORMACAO", MSG_NOTA);

            jsonNota.addProperty("VLRNOTA", BigDecimalUtil.getValueOrZero(this.cabVO.asBigDecimal("VLRNOTA")));
            jsonNota.addProperty("VLRFRETE", BigDecimalUtil.getValueOrZero(this.cabVO.asBigDecimal("VLRFRETE")));

            info.getJsonMemoriaCalculoCusto().add("InformacoesDaNota", jsonNota);

            info.getJsonMemoriaCalculoCusto().add("InformacoesDoProduto", JsonConversorUtil.convertDynamicVOToJson(info.getItemNotaVO(), MSG_NOTA));
            info.getJsonMemoriaCalculoCusto().add("InformacoesDaTOP", JsonConversorUtil.convertDynamicVOToJson(this.topVO, MSG_NOTA));

        }

        JsonObject jsonAliquotasImpostos = new JsonObject();

        // Classification runs in this order and later rules win: TIPMOV E, D or L sets a return
        // type, COMPLEMENTO S then overrides with a value or quantity complement, and BONIFICACAO
        // S overrides everything. Example: a TIPMOV D operation with BONIFICACAO S ends as
        // bonificacao, takes none of the return branches below and is saved with TIPONOTA B.
        if ("E".equals(tipMov)) {
            info.tipoNota = TipoNota.devolucaoCompra;
        } else if ("D".equals(tipMov)) {
            info.tipoNota = TipoNota.devolucaoVenda;
        } else if ("L".equals(tipMov)) {
            info.tipoNota = TipoNota.devolucaoRequisicao;
        }

        if ("S".equals(this.topVO.asString("COMPLEMENTO"))) {
            // A complement that moves no stock (ATUALESTOQUE 0) is a value complement.
            // complementoIcms marks the case of zero item value with non-zero ICMS, which
            // gravarCustoItem saves with SINAL -1.
            if (info.getItemNotaVO().asInt("ATUALESTOQUE") == 0) {
                info.tipoNota = TipoNota.complementoVlr;

                if ((info.getItemNotaVO().asDouble("VLRTOT") == 0.0D) && (info.getItemNotaVO().asDouble("VLRICMS") != 0.0D)) {
                    info.complementoIcms = true;
                } else {
                    info.complementoIcms = false;
                }
            } else {
                info.tipoNota = TipoNota.complementoQtd;
            }
        }

        // complCust keeps info's previous value when TIPCOMPLCUST is null.
        if (this.topVO.asBigDecimal("TIPCOMPLCUST") != null) {
            info.complCust = this.topVO.asBigDecimalOrZero("TIPCOMPLCUST");
        }

        if ("S".equals(this.topVO.asString("BONIFICACAO"))) {
            info.tipoNota = TipoNota.bonificacao;
        }

        // PERMDESTVBATPREBCUS S makes the saved costs be replaced later by the previous costs read
        // from the last cost row.
        if ("S".equals(this.topVO.asString("PERMDESTVBATPREBCUS"))) {
            isRebaixaCusto = true;
        }

        // Types must be registered before the instantiateType calls below; after the first call
        // this does nothing.
        inicializaContextoFormula();

        NativeSql queCustoOrigem = getSqlCustoOrigem(jdbc);
        queCustoOrigem.setNamedParameter("NUNOTA", nuNota);
        queCustoOrigem.setNamedParameter("SEQUENCIA", sequencia);
        queCustoOrigem.setNamedParameter("CODPROD", info.getItemNotaVO().asBigDecimal("CODPROD"));
        queCustoOrigem.setNamedParameter("CODEMP", info.getCodEmp());
        queCustoOrigem.setNamedParameter("CODLOCAL", info.getCodLocal());
        queCustoOrigem.setNamedParameter("CONTROLE", info.getControle());
        ResultSet rsQueCustoOrigem = queCustoOrigem.executeQuery();

        // The origin cost row, when present, becomes the queCustoOrigem instance and is copied
        // into the tax JSON; an empty result records the shared empty JSON object.
        addInstanciaTypeAndFillJson(info, jsonAliquotasImpostos, rsQueCustoOrigem);
        JdbcUtils.closeResultSet(rsQueCustoOrigem);

        NativeSql queCustoDev = null;
        // LIGORIGORIG selects which return-cost SQL runs; both take the same six parameters.
        if (this.topVO.asBoolean("LIGORIGORIG")) {
            queCustoDev = getSqlCustoDevLigOrigOrig(jdbc);
        } else {
            queCustoDev = getSqlCustoDev(jdbc);
        }
        queCustoDev.setNamedParameter("NUNOTA", nuNota);
        queCustoDev.setNamedParameter("SEQUENCIA", sequencia);
        queCustoDev.setNamedParameter("CODPROD", info.getItemNotaVO().asBigDecimal("CODPROD"));
        queCustoDev.setNamedParameter("CODEMP", info.getCodEmp());
        queCustoDev.setNamedParameter("CODLOCAL", info.getCodLocal());
        queCustoDev.setNamedParameter("CONTROLE", info.getControle());

        ResultSet rsQueCustoDev = queCustoDev.executeQuery();
        // Only a found row fills queCustoDev.
        boolean hasCustoDev = rsQueCustoDev.next();
        if (hasCustoDev) {
            this.avaliador.instantiateType("queCustoDev", rsQueCustoDev.getMetaData(), rsQueCustoDev);
        }
        JdbcUtils.closeResultSet(rsQueCustoDev);

        // Nine tax queries follow, one for each type registered in inicializaContextoFormula. ICMS
        // uses its own SQL; the others run getSqlTgfDin with CODIMP 2 to 9, and each result goes
        // to the type of the same name. Each helper call moves to the first row and returns null
        // when there is none.
        NativeSql sqlICMS = getSqlTgfDinIcms(jdbc);
        sqlICMS.setNamedParameter("NUNOTA", nuNota);
        sqlICMS.setNamedParameter("SEQUENCIA", sequencia);
        ResultSet rsICMS = sqlICMS.executeQuery();
        ResultSetMetaData rsmdICMS = rsICMS.getMetaData();
        rsICMS = addInstanceTypeAndFillJson(rsICMS, jsonAliquotasImpostos, "queTGFDINICMS", info, rsmdICMS);
        JdbcUtils.closeResultSet(rsICMS);

        NativeSql sqlST = getSqlTgfDin(jdbc);
        sqlST.setNamedParameter("NUNOTA", nuNota);
        sqlST.setNamedParameter("SEQUENCIA", sequencia);
        sqlST.setNamedParameter("CODIMP", BigDecimal.valueOf(2L));
        ResultSet rsST = sqlST.executeQuery();
        ResultSetMetaData rsmdST = rsST.getMetaData();
        rsST = addInstanceTypeAndFillJson(rsST, jsonAliquotasImpostos, "queTGFDINST", info, rsmdST);
        JdbcUtils.closeResultSet(rsST);

        NativeSql sqlIPI = getSqlTgfDin(jdbc);
        sqlIPI.setNamedParameter("NUNOTA", nuNota);
        sqlIPI.setNamedParameter("SEQUENCIA", sequencia);
        sqlIPI.setNamedParameter("CODIMP", BigDecimal.valueOf(3L));
        ResultSet rsIPI = sqlIPI.executeQuery();
        ResultSetMetaData rsmdIPI = rsIPI.getMetaData();
        rsIPI = addInstanceTypeAndFillJson(rsIPI, jsonAliquotasImpostos, "queTGFDINIPI", info, rsmdIPI);
        JdbcUtils.closeResultSet(rsIPI);

        NativeSql sqlISS = getSqlTgfDin(jdbc);
        sqlISS.setNamedParameter("NUNOTA", nuNota);
        sqlISS.setNamedParameter("SEQUENCIA", sequencia);
        sqlISS.setNamedParameter("CODIMP", BigDecimal.valueOf(4L));
        ResultSet rsISS = sqlISS.executeQuery();
        ResultSetMetaData rsmdISS = rsISS.getMetaData();
        rsISS = addInstanceTypeAndFillJson(rsISS, jsonAliquotasImpostos, "queTGFDINISS", info, rsmdISS);
        JdbcUtils.closeResultSet(rsISS);

        NativeSql sqlINSS = getSqlTgfDin(jdbc);
        sqlINSS.setNamedParameter("NUNOTA", nuNota);
        sqlINSS.setNamedParameter("SEQUENCIA", sequencia);
        sqlINSS.setNamedParameter("CODIMP", BigDecimal.valueOf(5L));
        ResultSet rsINSS = sqlINSS.executeQuery();
        ResultSetMetaData rsmdINSS = rsINSS.getMetaData();
        rsINSS = addInstanceTypeAndFillJson(rsINSS, jsonAliquotasImpostos, "queTGFDININSS", info, rsmdINSS);
        JdbcUtils.closeResultSet(rsINSS);

        NativeSql sqlPIS = getSqlTgfDin(jdbc);
        sqlPIS.setNamedParameter("NUNOTA", nuNota);
        sqlPIS.setNamedParameter("SEQUENCIA", sequencia);
        sqlPIS.setNamedParameter("CODIMP", BigDecimal.valueOf(6L));
        ResultSet rsPIS = sqlPIS.executeQuery();
        ResultSetMetaData rsmdPIS = rsPIS.getMetaData();
        rsPIS = addInstanceTypeAndFillJson(rsPIS, jsonAliquotasImpostos, "queTGFDINPIS", info, rsmdPIS);
        JdbcUtils.closeResultSet(rsPIS);

        NativeSql sqlCOFINS = getSqlTgfDin(jdbc);
        sqlCOFINS.setNamedParameter("NUNOTA", nuNota);
        sqlCOFINS.setNamedParameter("SEQUENCIA", sequencia);
        sqlCOFINS.setNamedParameter("CODIMP", BigDecimal.valueOf(7L));
        ResultSet rsCOFINS = sqlCOFINS.executeQuery();
        ResultSetMetaData rsmdCOFINS = rsCOFINS.getMetaData();
        rsCOFINS = addInstanceTypeAndFillJson(rsCOFINS, jsonAliquotasImpostos, "queTGFDINCOFINS", info, rsmdCOFINS);
        JdbcUtils.closeResultSet(rsCOFINS);

        NativeSql sqlIRF = getSqlTgfDin(jdbc);
        sqlIRF.setNamedParameter("NUNOTA", nuNota);
        sqlIRF.setNamedParameter("SEQUENCIA", sequencia);
        sqlIRF.setNamedParameter("CODIMP", BigDecimal.valueOf(8L));
        ResultSet rsIRF = sqlIRF.executeQuery();
        ResultSetMetaData rsmdIRF = rsIRF.getMetaData();
        rsIRF = addInstanceTypeAndFillJson(rsIRF, jsonAliquotasImpostos, "queTGFDINIRF", info, rsmdIRF);
        JdbcUtils.closeResultSet(rsIRF);

        NativeSql sqlCSSL = getSqlTgfDin(jdbc);
        sqlCSSL.setNamedParameter("NUNOTA", nuNota);
        sqlCSSL.setNamedParameter("SEQUENCIA", sequencia);
        sqlCSSL.setNamedParameter("CODIMP", BigDecimal.valueOf(9L));
        ResultSet rsCSSL = sqlCSSL.executeQuery();
        ResultSetMetaData rsmdCSSL = rsCSSL.getMetaData();
        rsCSSL = addInstanceTypeAndFillJson(rsCSSL, jsonAliquotasImpostos, "queTGFDINCSSL", info, rsmdCSSL);
        JdbcUtils.closeResultSet(rsCSSL);

        if (isMemoriaCalculo) {
            info.getJsonMemoriaCalculoCusto().add("ValoresAliquotasImpostos", jsonAliquotasImpostos);
        }


        // Raw item values are copied into variaveisCusto before any index is applied, so formulas
        // can use the original unit price, quantity, total, ST, IPI and discount.
        this.variaveisCusto.vlrIte = info.getItemNotaVO().asDouble("VLRUNIT");

        this.variaveisCusto.qtdIte = info.getItemNotaVO().asDouble("QTDNEG");
        this.variaveisCusto.vlrXQtd = info.getItemNotaVO().asDouble("VLRTOT");
        this.variaveisCusto.vlrSub = info.getItemNotaVO().asDouble("VLRSUBST");
        this.variaveisCusto.vlrIPI = info.getItemNotaVO().asDouble("VLRIPI");
        this.variaveisCusto.vlrDesc = info.getItemNotaVO().asDouble("VLRDESC");
        this.variaveisCusto.casasDecimais = this.fCustoDecimal;

        double totalDiaComICM = 0.0D;
        double totalDiaSemICM = 0.0D;
        double vlrPro = 0.0D;

        // Zero quantity keeps the item total and unit price unchanged, which avoids a division by
        // zero. Otherwise the total adds IPI except for CFO 111, 211, 1101 and 2101, adds ST,
        // subtracts the discount and is divided by the quantity. Example: VLRTOT 1000, VLRIPI 100,
        // VLRSUBST 50, VLRDESC 30 and QTDNEG 10 with another CFO give a total of 1120 and a unit
        // value of 112.
        if (info.getItemNotaVO().asDouble("QTDNEG") == 0.0D) {
            totalDiaComICM = info.getItemNotaVO().asDouble("VLRTOT");
            vlrPro = info.getItemNotaVO().asDouble("VLRUNIT");
        } else {
            int codCFO = info.getItemNotaVO().asInt("CODCFO");
            if ((codCFO == 111) || (codCFO == 211) || (codCFO == 1101) || (codCFO == 2101)) {
                totalDiaComICM = info.getItemNotaVO().asDouble("VLRTOT");
            } else {
                totalDiaComICM = info.getItemNotaVO().asDouble("VLRTOT") + info.getItemNotaVO().asDouble("VLRIPI");
            }
            totalDiaComICM = totalDiaComICM + info.getItemNotaVO().asDouble("VLRSUBST") - info.getItemNotaVO().asDouble("VLRDESC");
            vlrPro = BigDecimalUtil.getRoundedDouble(totalDiaComICM / info.getItemNotaVO().asDouble("QTDNEG"), this.fCustoDecimal);
        }

        this.variaveisCusto.vlrPro = vlrPro;

        // Totals are scaled by the header ratios and rounded to 2 places. Example: total 1120 with
        // indiceTot 1.05 gives 1176; with VLRICMS 180 and indiceICMS 1.0 the ICMS-free total is
        // 996.
        this.variaveisCusto.totalComICM = BigDecimalUtil.getRoundedDouble(totalDiaComICM * this.indiceTot, 2);
        this.variaveisCusto.totalSemICM = BigDecimalUtil.getRoundedDouble(totalDiaComICM * this.indiceTot - info.getItemNotaVO().asDouble("VLRICMS") * this.indiceICMS, 2);
        // The product's pricing formula is used unless costs are kept per company and the
        // company-formula parameter is on; in that case a non-null CODFORMPREC on the company
        // wins.
        BigDecimal codForm = produtoVO.asBigDecimalOrZero("CODFORMPREC");

        if ((this.fCustoPorEmpresa) && (this.booUsaFormEmp)) {
            DynamicVO empresaVO = (DynamicVO) dwfEntity.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", info.getCodEmp());
            if (empresaVO.asBigDecimal("CODFORMPREC") != null) {
                codForm = empresaVO.asBigDecimalOrZero("CODFORMPREC");
            }
        }

        DynamicVO formulaPrecVO = null;

        // A formula code of zero leaves formulaPrecVO null, so only the default costs computed
        // below apply.
        if (codForm.intValue() != 0) {
            formulaPrecVO = (DynamicVO) dwfEntity.findEntityByPrimaryKeyAsVO("FormulaPrecificacao", codForm);
        }

        if (booRevendaCSubst) {
            vlrICM = 0.0D;
            aliquota = 0.0D;
            this.variaveisCusto.aliqVenda = 0.0D;
        } else {
            // Per-unit ICMS is VLRICMS divided by the quantity, and zero for zero quantity.
            if (info.getItemNotaVO().asDouble("QTDNEG") == 0.0D) {
                vlrICM = 0.0D;
            } else {
                vlrICM = info.getItemNotaVO().asDouble("VLRICMS") / info.getItemNotaVO().asDouble("QTDNEG");
            }

            aliquota = info.getItemNotaVO().asDouble("ALIQICMS");
            this.variaveisCusto.aliqVenda = 0.0D;

            // The sale ICMS rate is fetched only when one of the five formula columns mentions
            // ALIQVENDA, compared in upper case; otherwise aliqVenda stays zero.
            if (formulaPrecVO != null) {
                String strFormula = StringUtils.getNullAsEmpty(formulaPrecVO.asString("FORMULA")).toUpperCase();
                String strForCusRep = StringUtils.getNullAsEmpty(formulaPrecVO.asString("FORCUSREP")).toUpperCase();
                String strForCusComICMS = StringUtils.getNullAsEmpty(formulaPrecVO.asString("FORCUSCOMICMS")).toUpperCase();
                String strForCusSemICMS = StringUtils.getNullAsEmpty(formulaPrecVO.asString("FORCUSSEMICMS")).toUpperCase();
                String strForCusVariavel = StringUtils.getNullAsEmpty(formulaPrecVO.asString("FORCUSVARIAVEL")).toUpperCase();
                if ((strFormula.indexOf("ALIQVENDA") > -1) || (strForCusRep.indexOf("ALIQVENDA") > -1)
                        || (strForCusComICMS.indexOf("ALIQVENDA") > -1) ||
                        (strForCusSemICMS.indexOf("ALIQVENDA") > -1) ||
                        (strForCusVariavel.indexOf("ALIQVENDA") > -1)) {
                    ImpostosHelpper imp = new ImpostosHelpper();
                    this.variaveisCusto.aliqVenda = imp.getVlrAliqVenda(this.cabVO.asBigDecimal("CODEMP"), info.getItemNotaVO().asBigDecimal("CODPROD")).doubleValue();
                }
            }


        }

        this.variaveisCusto.vlrICM = vlrICM;
        this.variaveisCusto.aliqICM = aliquota;
        // Default costs before any formula: with ICMS is the unit value times indiceTot, and
        // without ICMS also subtracts per-unit ICMS times indiceICMS. Variable cost is zero and
        // replacement cost is the raw VLRUNIT. The setters clamp negatives to zero and round.
        // Example: vlrPro 112, indiceTot 1.05, vlrICM 18 and indiceICMS 1.0 give 117.6 and 99.6.
        info.setCusSemCal(vlrPro * this.indiceTot - vlrICM * this.indiceICMS);

        info.setCusComCal(vlrPro * this.indiceTot);

        info.setCusVarCal(0.0D);

        info.setCusRepCal(info.getItemNotaVO().asDouble("VLRUNIT"));
        // Managerial cost subtracts VLRUNIT * taxaJuros * prazoMedio / 3000 from the ICMS-free
        // cost. Example: VLRUNIT 100, taxaJuros 3 and prazoMedio 30 subtract 3, turning 99.6 into
        // 96.6.
        info.setCusGerCal(info.getCusSemCal() - info.getItemNotaVO().asDouble("VLRUNIT") * this.taxaJuros * this.prazoMedio / 3000.0D);

        // Average and previous-cost variables are zeroed for each item, so values from the
        // previous item never carry into this one; setCustoMedio and the block below refill them.
        this.variaveisCusto.cusMed = 0.0D;
        this.variaveisCusto.cusMedComIcm = 0.0D;
        this.variaveisCusto.cusMedSemIcm = 0.0D;
        this.variaveisCusto.antCusComICM = 0.0D;
        this.variaveisCusto.antCusSemICM = 0.0D;
        this.variaveisCusto.antCusVar = 0.0D;
        this.variaveisCusto.antCusRep = 0.0D;
        this.variaveisCusto.antCusGer = 0.0D;
        this.variaveisCusto.antCusMed = 0.0D;
        this.variaveisCusto.antCusMedComIcm = 0.0D;
        this.variaveisCusto.antCusMedSemIcm = 0.0D;

        // Previous costs are read when the parameter asks for them or when the quantity is zero.
        // They come from the first row getUltimoCusto finds with diaAnterior true; with no row the
        // zeros stay.
        if ((this.booUsaAntCus) || (info.getItemNotaVO().asDouble("QTDNEG") == 0.0D)) {
            Collection<DynamicVO> custos = getUltimoCusto(info, true);
            if (!custos.isEmpty()) {
                DynamicVO custoVO = (DynamicVO) custos.iterator().next();

                this.variaveisCusto.antCusComICM = custoVO.asDouble("ENTRADACOMICMS");
                this.variaveisCusto.antCusSemICM = custoVO.asDouble("ENTRADASEMICMS");
                this.variaveisCusto.antCusVar = custoVO.asDouble("CUSVARIAVEL");
                this.variaveisCusto.antCusRep = custoVO.asDouble("CUSREP");
                this.variaveisCusto.antCusGer = custoVO.asDouble("CUSGER");
                this.variaveisCusto.antCusMed = custoVO.asDouble("CUSMED");
                this.variaveisCusto.antCusMedComIcm = custoVO.asDouble("CUSMEDICM");
                this.variaveisCusto.antCusMedSemIcm = custoVO.asDouble("CUSSEMICM");
            }
        }

        // Variables are pushed before the types below are filled, so every later formula sees this
        // item's values.
        this.avaliador.setPlainFields(this.variaveisCusto, VariaveisCusto.class);


        EntityDAO itemDAO = dwfEntity.getDAOInstance("ItemNota");
        this.avaliador.instantiateType("queItens", itemDAO, info.getItemNotaVO(), this.regInfoItens);

        EntityDAO cabDAO = dwfEntity.getDAOInstance("CabecalhoNota");
        this.avaliador.instantiateType("queCab", cabDAO, this.cabVO, this.regInfoCab);

        EntityDAO produtoDAO = dwfEntity.getDAOInstance("Produto");
        this.avaliador.instantiateType("queProd", produtoDAO, info.getItemNotaVO().asDymamicVO("Produto"), this.regInfoProd);

        EntityDAO grupoProdutoDAO = dwfEntity.getDAOInstance("GrupoProduto");
        this.avaliador.instantiateType("queGrupo", grupoProdutoDAO, info.getItemNotaVO().asDymamicVO("Produto.GrupoProduto"));

        EntityDAO vendedorDAO = dwfEntity.getDAOInstance("Vendedor");
        this.avaliador.instantiateType("queVend", vendedorDAO, this.cabVO.asDymamicVO("Vendedor"), this.regInfoVend);

        // carregarDadosTGFCGM overwrites the company's percentage fields for the cost date before
        // the company VO becomes queEmp, so formulas see the dated values.
        DynamicVO empresaVO = this.cabVO.asDymamicVO("Empresa.EmpresaFinanceiro");
        carregarDadosTGFCGM(jdbc, empresaVO, info.getDtCusto());

        EntityDAO empresaDAO = dwfEntity.getDAOInstance("EmpresaFinanceiro");
        this.avaliador.instantiateType("queEmp", empresaDAO, empresaVO);

        EntityDAO topDAO = dwfEntity.getDAOInstance("TipoOperacao");
        this.avaliador.instantiateType("queTOP", topDAO, this.cabVO.asDymamicVO("TipoOperacao"));

        // The weight and manager queries fill their types only when a row exists; queGer is looked
        // up by the seller's CODGER.
        NativeSql quePesoNota = getSqlPesoNota(jdbc);
        quePesoNota.setNamedParameter("NUNOTA", this.cabVO.asBigDecimal("NUNOTA"));
        ResultSet rsQuePesoNota = quePesoNota.executeQuery();
        if (rsQuePesoNota.next()) {
            this.avaliador.instantiateType("quePesoNota", rsQuePesoNota.getMetaData(), rsQuePesoNota);
        }
        JdbcUtils.closeResultSet(rsQuePesoNota);

        NativeSql queGer = getSqlGer(jdbc);
        queGer.setNamedParameter("CODGER", this.cabVO.asDymamicVO("Vendedor").asBigDecimal("CODGER"));
        ResultSet rsQueGer = queGer.executeQuery();
        if (rsQueGer.next()) {
            this.avaliador.instantiateType("queGer", rsQueGer.getMetaData(), rsQueGer, this.regInfoGer);
        }
        JdbcUtils.closeResultSet(rsQueGer);

        // The five formulas run in a fixed order: managerial, replacement, with ICMS, without
        // ICMS, variable. Each result is pushed back into variaveisCusto before the next runs, so
        // a later formula can use an earlier one's value. An empty formula keeps the default cost.
        if (formulaPrecVO != null) {
            this.variaveisCusto.cusComICM = info.getCusComCal();
            this.variaveisCusto.cusSemICM = info.getCusSemCal();
            this.variaveisCusto.cusVar = info.getCusVarCal();
            this.variaveisCusto.cusRep = info.getCusRepCal();
            this.variaveisCusto.cusGer = info.getCusGerCal();
            this.avaliador.setPlainFields(this.variaveisCusto, VariaveisCusto.class);

            // Decides what a non-numeric formula result does: the cost is set to zero when this
            // parameter is on, otherwise a formatted error is raised.
            boolean avaliarFormulaErradaComoZero = MGECoreParameter.getParameterAsBoolean("mgecom.avalia.formula.custo.errada.como.zero");

            if (!StringUtils.isEmpty(formulaPrecVO.asString("FORMULA"))) {
                String cusGerCal = null;
                try {
                    // The result is converted through its string form. A NumberFormatException
                    // from BigDecimalUtil.valueOf is the only exception handled;
                    // lancaErroAvaliacaoFormula words the message for an Infinity result.
                    cusGerCal = avaliarFormula(formulaPrecVO.asString("FORMULA")).toString();
                    info.setCusGerCal(BigDecimalUtil.valueOf(cusGerCal).doubleValue());
                } catch (NumberFormatException e) {
                    if (avaliarFormulaErradaComoZero) {
                        info.setCusGerCal(0.0D);
                    } else {
                        lancaErroAvaliacaoFormula(cusGerCal, "Fórmula Custo Gerencial", codForm, formulaPrecVO.asString("DESCRFORM"));
                    }
                }

                this.variaveisCusto.cusGer = info.getCusGerCal();
                this.avaliador.setPlainFields(this.variaveisCusto, VariaveisCusto.class);
            }

            if (!StringUtils.isEmpty(formulaPrecVO.asString("FORCUSREP"))) {
                String cusRepCal = null;
                try {
                    cusRepCal = avaliarFormula(formulaPrecVO.asString("FORCUSREP")).toString();
                    info.setCusRepCal(BigDecimalUtil.valueOf(cusRepCal).doubleValue());
                } catch (NumberFormatException e) {
                    if (avaliarFormulaErradaComoZero) {
                        info.setCusRepCal(0.0D);
                    } else {
                        lancaErroAvaliacaoFormula(cusRepCal, "Fórmula para Custo Reposição", codForm, formulaPrecVO.asString("DESCRFORM"));
                    }
                }

                this.variaveisCusto.cusRep = info.getCusRepCal();
                this.avaliador.setPlainFields(this.variaveisCusto, VariaveisCusto.class);
            }

            if (!StringUtils.isEmpty(formulaPrecVO.asString("FORCUSCOMICMS"))) {
                String cusComCal = null;
                try {
                    cusComCal = avaliarFormula(formulaPrecVO.asString("FORCUSCOMICMS")).toString();
                    info.setCusComCal(BigDecimalUtil.valueOf(cusComCal).doubleValue());
                } catch (NumberFormatException e) {
                    if (avaliarFormulaErradaComoZero) {
                        info.setCusComCal(0.0D);
                    } else {
                        lancaErroAvaliacaoFormula(cusComCal, "Fórmula Custo Com ICMS", codForm, formulaPrecVO.asString("DESCRFORM"));
                    }
                }
                this.variaveisCusto.cusComICM = info.getCusComCal();
                // After the with-ICMS formula the total is recomputed from the new unit cost: cost
                // 2.5 and quantity 4 give 10.00. This local total is the one later handed to
                // InfoAtualizacaoCusto.
                totalDiaComICM = BigDecimalUtil.getRoundedDouble(info.getCusComCal() * info.getItemNotaVO().asDouble("QTDNEG"), 2);
                this.variaveisCusto.totalComICM = totalDiaComICM;
                this.avaliador.setPlainFields(this.variaveisCusto, VariaveisCusto.class);
            }

            if (!StringUtils.isEmpty(formulaPrecVO.asString("FORCUSSEMICMS"))) {
                String cusSemCal = null;
                try {
                    cusSemCal = avaliarFormula(formulaPrecVO.asString("FORCUSSEMICMS")).toString();
                    info.setCusSemCal(BigDecimalUtil.valueOf(cusSemCal).doubleValue());
                } catch (NumberFormatException e) {
                    if (avaliarFormulaErradaComoZero) {
                        info.setCusSemCal(0.0D);
                    } else {
                        lancaErroAvaliacaoFormula(cusSemCal, "Fórmula Custo Sem ICMS", codForm, formulaPrecVO.asString("DESCRFORM"));
                    }
                }

                this.variaveisCusto.cusSemICM = info.getCusSemCal();
                // totalDiaSemICM is assigned only here; without this formula it is still 0 when
                // handed to InfoAtualizacaoCusto.
                totalDiaSemICM = BigDecimalUtil.getRoundedDouble(info.getCusSemCal() * info.getItemNotaVO().asDouble("QTDNEG"), 2);
                this.variaveisCusto.totalSemICM = totalDiaSemICM;
                this.avaliador.setPlainFields(this.variaveisCusto, VariaveisCusto.class);
            }

            if (!StringUtils.isEmpty(formulaPrecVO.asString("FORCUSVARIAVEL"))) {
                String cusVarCal = null;
                try {
                    cusVarCal = avaliarFormula(formulaPrecVO.asString("FORCUSVARIAVEL")).toString();
                    info.setCusVarCal(BigDecimalUtil.valueOf(cusVarCal).doubleValue());
                } catch (NumberFormatException e) {
                    if (avaliarFormulaErradaComoZero) {
                        info.setCusVarCal(0.0D);
                    } else {
                        lancaErroAvaliacaoFormula(cusVarCal, "Fórmula Custo Variável", codForm, formulaPrecVO.asString("DESCRFORM"));
                    }
                }

                this.variaveisCusto.cusVar = info.getCusVarCal();
                this.avaliador.setPlainFields(this.variaveisCusto, VariaveisCusto.class);
            }
            // The formula JSON is built at this point, so its totals show formula results before
            // the complement multiplication and return adjustments below.
            if (isMemoriaCalculo) {
                addFormulaCustoToJson(info, formulaPrecVO);

            }

        } else {
            // With no formula, memory mode still describes the default formula from
            // MemoriaCalculoCustoHelper, and the missing formula is logged under the WMS price
            // logger key.
            if (isMemoriaCalculo) {
                DynamicVO formulaPrecificacaoDefault = MemoriaCalculoCustoHelper.getFormulaPrecificacaoDefault();
                addFormulaCustoToJson(info, formulaPrecificacaoDefault);
            }

            ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS",
                    "[AvaliadorPrecoCusto] Não há formula para o produto " + produtoVO.asBigDecimal("CODPROD"));
        }

        // Value complements carry totals rather than unit costs, so each cost is multiplied by the
        // quantity. Example: unit cost 2.5 and QTDNEG 4 store 10.
        if (info.tipoNota == TipoNota.complementoVlr) {
            double qtdNeg = info.getItemNotaVO().asDouble("QTDNEG");
            info.setCusComCal(info.getCusComCal() * qtdNeg);
            info.setCusSemCal(info.getCusSemCal() * qtdNeg);
            info.setCusVarCal(info.getCusVarCal() * qtdNeg);
            info.setCusRepCal(info.getCusRepCal() * qtdNeg);
            info.setCusGerCal(info.getCusGerCal() * qtdNeg);
        } else if ((info.tipoNota == TipoNota.devolucaoVenda) || (info.tipoNota == TipoNota.devolucaoRequisicao)) {
            boolean isMesmoDiaOrigem = !getCustoDevolucaoVenda(info, jdbc);

            if (isMesmoDiaOrigem)
                return;
        } else if (info.tipoNota == TipoNota.devolucaoCompra) {
            boolean encontrouCusto = getCustoDevolucaoCompra(info, jdbc);

            if (!encontrouCusto) {
                return;
            }
        }

        this.variaveisCusto.cusComICM = info.getCusComCal();
        this.variaveisCusto.cusSemICM = info.getCusSemCal();
        this.variaveisCusto.cusVar = info.getCusVarCal();
        this.variaveisCusto.cusRep = info.getCusRepCal();
        this.variaveisCusto.cusGer = info.getCusGerCal();

        // The stock factor ATUALESTOQUE scales the saved quantity. Complements use it as it is, so
        // a value complement (ATUALESTOQUE 0) saves 0; other types treat 0 as 1. Example: QTDNEG 5
        // with ATUALESTOQUE -1 saves -5, and with 0 saves 5.
        if (info.isAtualizarCustos()) {
            InfoAtualizacaoCusto infoAtualizacaoCusto = new InfoAtualizacaoCusto();
            if ((info.tipoNota == TipoNota.complementoVlr) || (info.tipoNota == TipoNota.complementoQtd)) {
                infoAtualizacaoCusto.qtdNeg = (info.getItemNotaVO().asDouble("QTDNEG") * info.getItemNotaVO().asInt("ATUALESTOQUE"));
            } else {
                infoAtualizacaoCusto.qtdNeg = (info.getItemNotaVO().asDouble("QTDNEG") * (info.getItemNotaVO().asInt("ATUALESTOQUE") == 0 ? 1 : info.getItemNotaVO().asInt("ATUALESTOQUE")));
            }
            infoAtualizacaoCusto.itemNotaVO = info.getItemNotaVO();
            infoAtualizacaoCusto.codEmp = info.getCodEmp();
            infoAtualizacaoCusto.codLocal = info.getCodLocal();
            infoAtualizacaoCusto.cusSem = info.getCusSemCal();
            infoAtualizacaoCusto.cusCom = info.getCusComCal();
            infoAtualizacaoCusto.cusGer = info.getCusGerCal();
            infoAtualizacaoCusto.cusVar = info.getCusVarCal();
            infoAtualizacaoCusto.cusRep = info.getCusRepCal();
            infoAtualizacaoCusto.dtCusto = info.getDtCusto();
            infoAtualizacaoCusto.dtCustoAnt = info.getDtCustoAnt();
            infoAtualizacaoCusto.controle = info.getControle();
            infoAtualizacaoCusto.compararCustoAntigo = true;
            infoAtualizacaoCusto.recalcular = info.isRecalcularCustos();
            infoAtualizacaoCusto.totalDiaComICM = totalDiaComICM;
            infoAtualizacaoCusto.totalDiaSemICM = totalDiaSemICM;
            infoAtualizacaoCusto.codProd = info.getItemNotaVO().asBigDecimal("CODPROD");
            infoAtualizacaoCusto.altPreco = info.getItemNotaVO().asString("ALTPRECO");
            infoAtualizacaoCusto.tipoNota = info.tipoNota;
            infoAtualizacaoCusto.complementoIcms = info.complementoIcms;
            infoAtualizacaoCusto.complCust = info.complCust;

            // A cost reduction saves the previous-cost values for four costs in place of the
            // calculated ones; the managerial cost is not replaced. These previous values are zero
            // unless they were read earlier in this call.
            if ((isRebaixaCusto)) {

                infoAtualizacaoCusto.cusSem = this.variaveisCusto.antCusSemICM;
                infoAtualizacaoCusto.cusCom = this.variaveisCusto.antCusComICM;
                infoAtualizacaoCusto.cusVar = this.variaveisCusto.antCusVar;
                infoAtualizacaoCusto.cusRep = this.variaveisCusto.antCusRep;
            }

            // The item cost row is written before the cost table is rebuilt, and family products
            // repeat both steps; memory mode skips every write.
            if (!isMemoriaCalculo) {
                gravarCustoItem(infoAtualizacaoCusto);
                atualizarCustos(infoAtualizacaoCusto, jdbc);
                if (this.booTemFamilia) {
                    atualizarCustosFamilia(infoAtualizacaoCusto, jdbc);
                }
            }
        }

        // A final push makes the evaluator hold the adjusted costs for anything evaluated after
        // this call.
        this.avaliador.setPlainFields(this.variaveisCusto, VariaveisCusto.class);

        if (isMemoriaCalculo) {
            addIndicesTotaisToJson(info, this.variaveisCusto);
        }
    }

    /**
     * Moves to the first row. With none, the section gets the shared empty JSON, and null is both
     * passed to instantiateType and returned.
     */
    @Nullable
    private ResultSet addInstanceTypeAndFillJson(ResultSet resultSet, JsonObject jsonBody, String queryName, InfoAvaliadorPrecoCusto info, ResultSetMetaData resultSetMetaData) throws Exception {
        if (!resultSet.next()) {
            resultSet = null;

            jsonBody.add(queryName, info.getJsonEmpty());
        } else {
            JsonObject jsonICMS = JsonConversorUtil.convertResultSetToJson(resultSet, resultSetMetaData, MSG_NOTA);
            jsonBody.add(queryName, jsonICMS);
        }
        this.avaliador.instantiateType(queryName, resultSetMetaData, resultSet);
        return resultSet;
    }

    /**
     * Origin-cost counterpart of addInstanceTypeAndFillJson: it fills queCustoOrigem only when a
     * row exists and leaves the result set for the caller to close.
     */
    private void addInstanciaTypeAndFillJson(InfoAvaliadorPrecoCusto info, JsonObject jsonBody, ResultSet resultSet) throws Exception {
        if (resultSet.next()) {
            JsonObject jsonCustoOrigem = JsonConversorUtil.convertResultSetToJson(resultSet, resultSet.getMetaData(), MSG_NOTA);

            jsonBody.add("queCustoOrigem", jsonCustoOrigem);
            this.avaliador.instantiateType("queCustoOrigem", resultSet.getMetaData(), resultSet);
        } else {
            jsonBody.add("queCustoOrigem", info.getJsonEmpty());
        }
    }

    /**
     * Copies the indices from inicializaIndices and the two totals into the shared JSON section
     * and attaches it to the item. Because the section is a field, each item overwrites its keys.
     */
    private void addIndicesTotaisToJson(InfoAvaliadorPrecoCusto info, VariaveisCusto variaveisCusto) {
        JsonObject jsonIndices = new JsonObject();
        JsonObject jsonTotais = new JsonObject();

        jsonIndices.addProperty("variaveisCusto.totItens", Double.valueOf(variaveisCusto.totItens));
        jsonIndices.addProperty("variaveisCusto.indFre", Double.valueOf(variaveisCusto.indFre));
        jsonIndices.addProperty("variaveisCusto.indDes", Double.valueOf(variaveisCusto.indDes));
        jsonIndices.addProperty("variaveisCusto.indTot", Double.valueOf(variaveisCusto.indTot));
        jsonIndices.addProperty("variaveisCusto.indICMS", Double.valueOf(variaveisCusto.indICMS));
        jsonIndices.addProperty("variaveisCusto.prazoMedio", Double.valueOf(variaveisCusto.prazoMedio));
        jsonIndices.addProperty("variaveisCusto.indExtraComICM", Double.valueOf(variaveisCusto.indExtraComICM));
        jsonIndices.addProperty("variaveisCusto.indExtraSemICM", Double.valueOf(variaveisCusto.indExtraSemICM));
        jsonIndices.addProperty("variaveisCusto.taxaJuro", Double.valueOf(variaveisCusto.taxaJuro));
        jsonIndices.addProperty("variaveisCusto.custoFixo", Double.valueOf(variaveisCusto.custoFixo));

        this.jsonIndicesFuncoesTotaisCalculoCusto.add("Indices utilizados", jsonIndices);

        jsonTotais.addProperty("variaveisCusto.totalComICM", Double.valueOf(variaveisCusto.totalComICM));
        jsonTotais.addProperty("variaveisCusto.totalSemICM", Double.valueOf(variaveisCusto.totalSemICM));

        this.jsonIndicesFuncoesTotaisCalculoCusto.add("TotaisUsadosNoCalculo", jsonTotais);

        info.getJsonMemoriaCalculoCusto().add("IndicesFuncoesTotaisDoCalculo", this.jsonIndicesFuncoesTotaisCalculoCusto);
    }

    /**
     * Adds the formula text section, then the PDES sub-results and variable details for each
     * non-empty formula column, and last the five costs as they stand in info when it is called.
     */
    private void addFormulaCustoToJson(InfoAvaliadorPrecoCusto info, DynamicVO formulaPrecVO) throws Exception {
        JsonObject detalheVariaveis = new JsonObject();

        this.jsonIndicesFuncoesTotaisCalculoCusto.addProperty("INFORMACAO", MSG_APURACAO_CUSTO);

        detalheVariaveis.addProperty("INFORMACAO", MSG_APURACAO_CUSTO);

        JsonObject jsonFuncoes = new JsonObject();

        List<String> columnsForm = Arrays.asList(
                new String[]{"FORMULA", "FORCUSREP", "FORCUSCOMICMS", "FORCUSSEMICMS", "FORCUSVARIAVEL"});

        info.getJsonMemoriaCalculoCusto().add("FormulaDeCustos", MemoriaCalculoCustoHelper.parseJsonFromFormula(formulaPrecVO, MSG_APURACAO_CUSTO));


        for (String formCust : columnsForm) {
            String formula = formulaPrecVO.asString(formCust);

            if (!StringUtils.isEmpty(formula)) {
                generateJsonFunctionsDb(jsonFuncoes, formula);

                generateJsonDetalheVariaveisFormula(formula, detalheVariaveis);
            }
        }

        this.jsonIndicesFuncoesTotaisCalculoCusto.add("Funcoes", jsonFuncoes);

        detalheVariaveis.addProperty("TotalCustoGerencial", Double.valueOf(info.getCusGerCal()));
        detalheVariaveis.addProperty("TotalCustoReposicao", Double.valueOf(info.getCusRepCal()));
        detalheVariaveis.addProperty("TotalCustoComICMS", Double.valueOf(info.getCusComCal()));
        detalheVariaveis.addProperty("TotalCustoSemICMS", Double.valueOf(info.getCusSemCal()));
        detalheVariaveis.addProperty("TotalCustoVariavel", Double.valueOf(info.getCusVarCal()));

        info.getJsonMemoriaCalculoCusto().add("DetalhamentoDoCalculo", detalheVariaveis);
    }

    /**
     * Extracts every PDES sub-expression from the formula and evaluates each on its own, keyed by
     * its text; the same sub-expression in two formulas writes a single entry.
     */
    private void generateJsonFunctionsDb(JsonObject jsonFuncoes, String formula) throws Exception {
        List<String> functionsDbName = Arrays.asList(new String[]{"PDES"});

        List<String> extractSubFormulaByName = this.avaliador.extractSubformulaByNames(formula, functionsDbName);

        for (String subform : extractSubFormulaByName) {

            Object resultSub = this.avaliador.avalia(subform);

            jsonFuncoes.addProperty(subform.toString(), resultSub.toString());
        }
    }

    /**
     * Always throws. A case-insensitive Infinity result is reported as a division by zero; any
     * other value, null included, is reported as an invalid number.
     */
    private void lancaErroAvaliacaoFormula(String valorFormula, String nomeFormula, BigDecimal codFormula, String descricaoFormula) throws Exception {
        StringBuffer msg = new StringBuffer();
        msg.append("Erro na avaliação da fórmula ").append(codFormula).append(" - \"").append(descricaoFormula).append("\".\n");
        msg.append("A \"").append(nomeFormula).append("\" ");
        if ("infinity".equalsIgnoreCase(valorFormula)) {
            msg.append("resultou em uma divisão por zero.");
        } else {
            msg.append("retornou o valor \"").append(valorFormula).append("\" que não é um número válido.");
        }
        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03273", new Exception(msg.toString()));
    }

    /**
     * Overrides eight percentage properties of the company VO with the first row for the company
     * and reference date. PERCMARGEM becomes zero when null; the others are copied even if null.
     * Failures are printed and not propagated, so the VO keeps its loaded values.
     */
    public void carregarDadosTGFCGM(JdbcWrapper jdbc, DynamicVO empresaVO, Timestamp dtCusto) {
        ResultSet rsTGFCGM = null;
        try {
            NativeSql queTGFCGM = getSqlTGFCGM(jdbc);
            queTGFCGM.setNamedParameter("CODEMP", empresaVO.asBigDecimal("CODEMP"));
            queTGFCGM.setNamedParameter("DTREF", dtCusto);
            rsTGFCGM = queTGFCGM.executeQuery();

            if ((rsTGFCGM != null) && (rsTGFCGM.next())) {
                empresaVO.setProperty("PERCPIS", rsTGFCGM.getBigDecimal("PERCPIS"));
                empresaVO.setProperty("PERCCSL", rsTGFCGM.getBigDecimal("PERCCSL"));
                empresaVO.setProperty("PERCCOFINS", rsTGFCGM.getBigDecimal("PERCCOFINS"));
                empresaVO.setProperty("PERCCUSVAR", rsTGFCGM.getBigDecimal("PERCCUSVAR"));
                empresaVO.setProperty("PERCMARGEM", BigDecimalUtil.getValueOrZero(rsTGFCGM.getBigDecimal("PERCMARGEM")));
                empresaVO.setProperty("PERCCFSERVICO", rsTGFCGM.getBigDecimal("PERCCFSERVICO"));
                empresaVO.setProperty("PERCCFFAB", rsTGFCGM.getBigDecimal("PERCCFFAB"));
                empresaVO.setProperty("PERCCFOUTROS", rsTGFCGM.getBigDecimal("PERCCFOUTROS"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            JdbcUtils.closeResultSet(rsTGFCGM);
        }
    }

    private NativeSql getSqlTGFCGM(JdbcWrapper jdbc) throws Exception {
        NativeSql queTGFCGM = new NativeSql(jdbc);
        queTGFCGM.setIdStatementFromCache(getClass().getName() + "@" + "queTGFCGM");
        queTGFCGM.loadSql(getClass(), "AvaliadorPrecoCusto_queEmp.sql");
        queTGFCGM.setReuseStatements(true);
        return queTGFCGM;
    }

    /**
     * Returns false when the returned item has no row or QTDATENDIDA is null. Otherwise the five
     * costs come from that row through info's clamping, rounding setters.
     */
    private boolean getCustoDevolucaoCompra(InfoAvaliadorPrecoCusto info, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc, getClass(), "AvaliadorPrecoCusto_queCustoDevolCompra.sql");

            DynamicVO itemNotaVO = info.getItemNotaVO();

            sql.setNamedParameter("NUNOTA", itemNotaVO.asBigDecimal("NUNOTA"));
            sql.setNamedParameter("SEQUENCIA", itemNotaVO.asBigDecimal("SEQUENCIA"));

            rs = sql.executeQuery();

            if (!rs.next()) {
                return false;
            }

            if (rs.getBigDecimal("QTDATENDIDA") == null) {
                return false;
            }

            info.setCusGerCal(rs.getDouble("CUSGER"));
            info.setCusVarCal(rs.getDouble("CUSVARIAVEL"));
            info.setCusRepCal(rs.getDouble("CUSREP"));
            info.setCusComCal(rs.getDouble("ENTRADACOMICMS"));
            info.setCusSemCal(rs.getDouble("ENTRADASEMICMS"));
        } finally {
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(sql);
        }
        return true;
    }

    /**
     * First cost row getUltimoCusto finds with diaAnterior true, or null when there is none.
     */
    private DynamicVO retornaCustos(InfoAvaliadorPrecoCusto info) throws Exception {
        DynamicVO custoVO = null;
        Collection<DynamicVO> custos = getUltimoCusto(info, true);
        if (!custos.isEmpty()) {
            custoVO = (DynamicVO) custos.iterator().next();
        }
        return custoVO;
    }

    /**
     * Checks how the return is linked to sale origins. With no linked row, costs come from the
     * last average costs (CUSMED for managerial, variable and replacement), or zero, and it
     * returns true. With rows, DTDEVOL and DTVENDA are compared exactly, time included. A mix of
     * equal and different dates throws CORE_E03274, all equal returns false, and all different
     * reads the origin costs.
     */
    private boolean getCustoDevolucaoVenda(InfoAvaliadorPrecoCusto info, JdbcWrapper jdbc) throws Exception {
        boolean result = false;
        String msgErro = "ERRO DE CONFIGURAÇÃO:\nNota de devolução de venda está configurada para calcular custo, \n";

        DynamicVO itemNotaVO = info.getItemNotaVO();
        NativeSql sqlValidaDevolVenda = null;
        ResultSet rsValida = null;
        try {
            sqlValidaDevolVenda = new NativeSql(jdbc, getClass(), "AvaliadorPrecoCusto_queValidaDevolVenda.sql");
            sqlValidaDevolVenda.setNamedParameter("NUNOTA", itemNotaVO.asBigDecimal("NUNOTA"));
            sqlValidaDevolVenda.setNamedParameter("SEQUENCIA", itemNotaVO.asBigDecimal("SEQUENCIA"));
            rsValida = sqlValidaDevolVenda.executeQuery();

            if (!rsValida.next()) {
                DynamicVO custoVO = retornaCustos(info);

                info.setCusGerCal(custoVO != null ? custoVO.asDouble("CUSMED") : 0);
                info.setCusVarCal(custoVO != null ? custoVO.asDouble("CUSMED") : 0);
                info.setCusRepCal(custoVO != null ? custoVO.asDouble("CUSMED") : 0);
                info.setCusComCal(custoVO != null ? custoVO.asDouble("CUSMEDICM") : 0);
                info.setCusSemCal(custoVO != null ? custoVO.asDouble("CUSSEMICM") : 0);

                result = true;
            } else {
                boolean temIgual = false;
                boolean temDiferente = false;
                do {
                    if (rsValida.getTimestamp("DTDEVOL").compareTo(rsValida.getTimestamp("DTVENDA")) == 0) {
                        temIgual = true;
                    }
                    if (rsValida.getTimestamp("DTDEVOL").compareTo(rsValida.getTimestamp("DTVENDA")) != 0) {
                        temDiferente = true;
                    }
                    if ((temIgual) && (temDiferente))
                        throw ((Exception) SKError.registry(TSLevel.ERROR, "CORE_E03274",
                                new Exception(
                                        msgErro + "mas a nota de devolução está ligada com nota de origem do dia e de dias anteriores.\nNUNOTA = " + itemNotaVO.asBigDecimal("NUNOTA") + "\nSEQUENCIA = " + itemNotaVO.asBigDecimal("SEQUENCIA"))));
                } while (rsValida.next());

                if (temIgual) {
                    result = false;
                } else {
                    result = true;
                }

                if (result) {
                    ResultSet rs = null;
                    NativeSql sql = null;
                    try {
                        sql = new NativeSql(jdbc, getClass(), "AvaliadorPrecoCusto_queCustoDevolVenda.sql");
                        sql.setNamedParameter("NUNOTA", itemNotaVO.asBigDecimal("NUNOTA"));
                        sql.setNamedParameter("SEQUENCIA", itemNotaVO.asBigDecimal("SEQUENCIA"));
                        // For dialect code 1 the cost functions get the ${user.name}. prefix. The
                        // company, local and control functions also get an extra first argument,
                        // 'S' or 'N', from the matching per-company, per-local and per-control
                        // cost flags.
                        if (jdbc.getDialect() == 1) {
                            StringUtils.replaceString("Snk_Get_DtUltimoCusto", "${user.name}.Snk_Get_DtUltimoCusto", sql.getSqlBuf(), true);
                            StringUtils.replaceString("Get_Empresa_Custo(", "${user.name}.Get_Empresa_Custo('" + (this.fCustoPorEmpresa ? "S" : "N") + "',", sql.getSqlBuf(), true);
                            StringUtils.replaceString("Get_Local_Custo(", "${user.name}.Get_Local_Custo('" + (this.fUsaLocalCusto ? "S" : "N") + "',", sql.getSqlBuf(), true);
                            StringUtils.replaceString("Get_Controle_Custo(", "${user.name}.Get_Controle_Custo('" + (this.fUsaControleCusto ? "S" : "N") + "',", sql.getSqlBuf(), true);
                        }
                        rs = sql.executeQuery();
                        // An origin without a row with costs is a configuration error, reported
                        // with code CORE_E03275.
                        if (!rs.next()) {
                            throw ((Exception) SKError.registry(TSLevel.ERROR, "CORE_E03275",
                                    new Exception(msgErro + "mas a nota de devolução não está ligada com uma nota de origem\nou a nota de origem não tem custo calculado.\nNUNOTA = " + itemNotaVO.asBigDecimal("NUNOTA"))));
                        }

                        DynamicVO custoVO = retornaCustos(info);

                        info.setCusGerCal(rs.getDouble("CUSGER"));
                        info.setCusVarCal(rs.getDouble("CUSVARIAVEL"));
                        // Replacement cost comes from the item's own last cost row, not from the
                        // origin, and is zero when there is none.
                        info.setCusRepCal(custoVO != null ? custoVO.asDouble("CUSREP") : 0);
                        info.setCusComCal(rs.getDouble("ENTRADACOMICMS"));
                        info.setCusSemCal(rs.getDouble("ENTRADASEMICMS"));
                    } finally {
                        JdbcUtils.closeResultSet(rs);
                        NativeSql.releaseResources(sql);
                    }
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rsValida);
            NativeSql.releaseResources(sqlValidaDevolVenda);
        }
        return result;
    }

    /**
     * Adds a warning when the new replacement cost falls outside a band around the last non-zero
     * replacement cost, set by the product's PERCAUMENTCUSTO. The upper limit uses the absolute
     * percentage; the lower check runs only for a negative one. Example: previous 100 with -10%
     * gives limits 110 and 90. Product data and the history lookup come from info.itemNotaVO, so
     * family copies are compared against that item's product.
     */
    private void verificarCustoAnterior(InfoAtualizacaoCusto info) throws Exception {
        DynamicVO prodVO = info.itemNotaVO.asDymamicVO("Produto");
        double percCusto = prodVO.asDouble("PERCAUMENTCUSTO");
        double antCusRep = 0.0D;

        if (percCusto != 0.0D) {
            InfoAvaliadorPrecoCusto infoAvaliador = new InfoAvaliadorPrecoCusto(this.fCustoDecimal);

            infoAvaliador.setCodEmp(info.codEmp);
            infoAvaliador.setItemNotaVO(info.itemNotaVO);
            infoAvaliador.setDtCusto(info.dtCusto);
            infoAvaliador.setCodLocal(info.codLocal);
            infoAvaliador.setControle(info.controle);
            Collection<DynamicVO> custos = getUltimoCusto(infoAvaliador, true);
            if (!custos.isEmpty()) {
                DynamicVO custoVO = (DynamicVO) custos.iterator().next();
                if (custoVO.asDouble("CUSREP") != 0.0D) {
                    antCusRep = custoVO.asDouble("CUSREP");

                    if (info.cusRep > antCusRep + antCusRep * Math.abs(percCusto) / 100.0D) {
                        StringBuffer strAviso = new StringBuffer();
                        strAviso.append(String.format("Produto: %s - %s\n", new Object[]{prodVO.asBigDecimal("CODPROD"), prodVO.asString("DESCRPROD")}));
                        strAviso.append(String.format("Custo Anterior: %s em %s\n", new Object[]{BigDecimalUtil.toCurrency(BigDecimal.valueOf(antCusRep)), TimeUtils.formataDDMMYYYY(custoVO.asTimestamp("DTATUAL"))}));
                        strAviso.append(String.format("Custo Atual...: %s em %s\n", new Object[]{BigDecimalUtil.toCurrency(BigDecimal.valueOf(info.cusRep)), TimeUtils.formataDDMMYYYY(info.dtCusto)}));
                        strAviso.append("Variação ACIMA do percentual!");
                        this.msgAvisos.add(strAviso.toString());
                    }

                    if ((percCusto < 0.0D) &&
                            (info.cusRep < antCusRep + antCusRep * percCusto / 100.0D)) {
                        StringBuffer strAviso = new StringBuffer();
                        strAviso.append(String.format("Produto: %s - %s\n", new Object[]{prodVO.asBigDecimal("CODPROD"), prodVO.asString("DESCRPROD")}));
                        strAviso.append(String.format("Custo Anterior: R$ %s em %s\n", new Object[]{BigDecimalUtil.toCurrency(BigDecimal.valueOf(antCusRep)), TimeUtils.formataDDMMYYYY(custoVO.asTimestamp("DTATUAL"))}));
                        strAviso.append(String.format("Custo Atual...: R$ %s em %s\n", new Object[]{BigDecimalUtil.toCurrency(BigDecimal.valueOf(info.cusRep)), TimeUtils.formataDDMMYYYY(info.dtCusto)}));
                        strAviso.append("Variação ABAIXO do percentual!");
                        this.msgAvisos.add(strAviso.toString());
                    }
                }
            }
        }
    }

    /**
     * Finds the cost rows for the item's product, company, local and control whose DTATUAL is the
     * latest not after the reference date. Callers use only the first row. With diaAnterior true,
     * the date is first moved by TimeUtils.add with amount -1.
     */
    private Collection<DynamicVO> getUltimoCusto(InfoAvaliadorPrecoCusto info, boolean diaAnterior) throws Exception {
        EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();

        StringBuffer where = new StringBuffer();
        Timestamp dtCusto = null;

        where.append(" this.CODPROD = ? ");
        where.append(" AND this.CODEMP = ? ");
        where.append(" AND this.CODLOCAL = ? ");
        where.append(" AND this.CONTROLE = ? ");
        where.append(" AND this.DTATUAL = (\t");
        where.append("                   SELECT ");
        where.append("\t                   MAX(CN.DTATUAL) ");
        where.append("\t                 FROM TGFCUS CN ");
        where.append("                   WHERE CN.CODPROD = this.CODPROD ");
        where.append("                     AND CN.CODEMP = this.CODEMP ");
        where.append("                     AND CN.CODLOCAL = this.CODLOCAL ");
        where.append("                     AND CN.CONTROLE = this.CONTROLE ");
        where.append("                     AND CN.DTATUAL <= ? ) ");

        if (diaAnterior) {
            dtCusto = new Timestamp(TimeUtils.add(info.getDtCusto().getTime(), -1, 5));
        } else {
            dtCusto = info.getDtCusto();
        }

        Collection<DynamicVO> custos = dwfEntity.findByDynamicFinderAsVO(
                new FinderWrapper("Custo", where.toString(), new Object[]{
                        info.getItemNotaVO().asBigDecimal("CODPROD"),
                        info.getCodEmp(),
                        info.getCodLocal(),
                        info.getControle(),
                        dtCusto
                }));

        return custos;
    }

    /**
     * Loads the CustoItem row keyed by note, sequence and info.codProd, overwrites every cost
     * field and saves it. SINAL is -1 for ICMS-only complements and 1 otherwise. Costs are stored
     * through BigDecimal.valueOf of the doubles. The previous-cost warning runs after the save
     * when requested.
     */
    private void gravarCustoItem(InfoAtualizacaoCusto info) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        PersistentLocalEntity persistentCusto = null;
        DynamicVO custoItemVO = null;

        DynamicVO itemNota = info.itemNotaVO;

        // A FinderException means there is no row yet. The new VO gets the key fields, and
        // persistentCusto stays null so the save below creates a row instead of updating one.
        try {
            persistentCusto = dwfEntityFacade.findEntityByPrimaryKey("CustoItem",
                    new Object[]{itemNota.asBigDecimal("NUNOTA"), itemNota
                            .asBigDecimal("SEQUENCIA"), info.codProd});

            custoItemVO = (DynamicVO) persistentCusto.getValueObject();
        } catch (FinderException fe) {
            custoItemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CustoItem");
            custoItemVO.setProperty("NUNOTA", itemNota.asBigDecimal("NUNOTA"));
            custoItemVO.setProperty("SEQUENCIA", itemNota.asBigDecimal("SEQUENCIA"));
            custoItemVO.setProperty("CODPROD", info.codProd);
        }

        custoItemVO.setProperty("CODEMP", info.codEmp);
        custoItemVO.setProperty("CODLOCAL", info.codLocal);
        custoItemVO.setProperty("CONTROLE", info.controle);
        custoItemVO.setProperty("DTATUAL", info.dtCusto);
        custoItemVO.setProperty("CUSGER", BigDecimal.valueOf(info.cusGer));
        custoItemVO.setProperty("CUSVARIAVEL", BigDecimal.valueOf(info.cusVar));
        custoItemVO.setProperty("CUSREP", BigDecimal.valueOf(info.cusRep));
        custoItemVO.setProperty("ENTRADACOMICMS", BigDecimal.valueOf(info.cusCom));
        custoItemVO.setProperty("ENTRADASEMICMS", BigDecimal.valueOf(info.cusSem));
        custoItemVO.setProperty("QTDNEG", BigDecimal.valueOf(info.qtdNeg));
        custoItemVO.setProperty("ALTPRECO", info.altPreco);
        custoItemVO.setProperty("FAMILIA", info.familia ? "S" : "N");
        custoItemVO.setProperty("TIPONOTA", getTipoNota(info.tipoNota));
        custoItemVO.setProperty("SINAL", info.complementoIcms ? BigDecimal.ONE.negate() : BigDecimal.ONE);
        custoItemVO.setProperty("COMPLCUST", info.complCust);

        if (persistentCusto == null) {
            dwfEntityFacade.createEntity("CustoItem", (EntityVO) custoItemVO);
        } else {
            persistentCusto.setValueObject((EntityVO) custoItemVO);
        }


        // In calcularCustoItem this check runs before atualizarCustos rebuilds the Custo rows for
        // the same key.
        if (info.compararCustoAntigo) {
            verificarCustoAnterior(info);
        }
    }

    /**
     * Maps the note type to the one-letter TIPONOTA code. Value complement and cost reduction
     * share V, and both return kinds share D. A null type makes the switch throw
     * NullPointerException, as Java does for enum switches.
     */
    private String getTipoNota(TipoNota tipo) throws Exception {
        String strTipo = null;

        switch (tipo) {
            case normal:
                strTipo = "N";
                break;

            case complementoVlr:

            case rebaixacusto:

                strTipo = "V";
                break;

            case complementoQtd:
                strTipo = "Q";
                break;

            case bonificacao:
                strTipo = "B";
                break;

            case devolucaoVenda:

            case devolucaoRequisicao:

                strTipo = "D";
                break;

            case devolucaoCompra:
                strTipo = "E";
                break;

            default:
                throw ((Exception) SKError.registry(TSLevel.ERROR, "CORE_E05652", new Exception("Tipo de nota inválido no cálculo de custo.")));
        }

        return strTipo;
    }

    /**
     * Reads current average costs from the last cost row on or before the cost date itself, with
     * no shift. With no row the old values stay; right after calcularCustoItem these are zero. It
     * always pushes the variables again.
     */
    public void setCustoMedio(InfoAvaliadorPrecoCusto info) throws Exception {
        Collection<DynamicVO> custos = getUltimoCusto(info, false);
        if (!custos.isEmpty()) {
            DynamicVO custoVO = (DynamicVO) custos.iterator().next();

            this.variaveisCusto.cusMed = custoVO.asDouble("CUSMED");
            this.variaveisCusto.cusMedComIcm = custoVO.asDouble("CUSMEDICM");
            this.variaveisCusto.cusMedSemIcm = custoVO.asDouble("CUSSEMICM");
        }
        this.avaliador.setPlainFields(this.variaveisCusto, VariaveisCusto.class);
    }

    /**
     * Writes a sale price into the price table for the given table and validity date. It returns
     * false with a warning when the item forbids price changes (N). Unless lowering is allowed or
     * altPreco is B, it also refuses a price below the rule in the latest table in force.
     * Otherwise it finds or creates the table header for that exact date and creates or updates
     * the product's exception row with the price.
     */
    public boolean atualizarPreco(InfoAtualizacaoPreco info) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            // Runs in its own JapeSession, closed in finally.
            hnd = JapeSession.open();

            EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();

            if ("N".equals(info.altPreco)) {
                DynamicVO produtoVO = (DynamicVO) dwfEntity.findEntityByPrimaryKeyAsVO("Produto", info.codProd);

                String descrProd = info.codProd + " - " + produtoVO.asString("DESCRPROD");
                this.msgAvisos.add("Não foi possível atualizar o preço do produto \"" + descrProd + "\" pois ele não permite atualização de preço. Verifique as configurações do item \"" + info.numItem + "\" na nota \"" + info.nuNota + "\".");
                return false;
            }

            if ((!this.fDiminuiPreco) && (!"B".equals(info.altPreco))) {
                DecimalFormat dFormat;
                Collection params = new ArrayList();
                // Finds the product's exception in the highest NUTAB of table CODTAB whose DTVIGOR
                // is not after the target date. Example: an existing rule of 50.00 rejects a new
                // price of 45.00.
                StringBuffer where = new StringBuffer();
                where.append(" this.CODPROD = ? AND ");
                where.append(" this.CODLOCAL = ? AND ");
                where.append(" this.CONTROLE = ? AND ");
                where.append(" this.NUTAB = ( ");
                where.append(" \t\tSELECT ");
                where.append("\t\t\tMAX(TAB2.NUTAB) ");
                where.append("\t\tFROM ");
                where.append("\t\t\tTGFEXC EXC2, ");
                where.append("\t\t\tTGFTAB TAB2 ");
                where.append(" \t\tWHERE ");
                where.append("\t\t\tEXC2.NUTAB = TAB2.NUTAB AND ");
                where.append("\t\t\tTAB2.CODTAB = ? AND ");
                where.append("\t\t\tEXC2.CODPROD = this.CODPROD AND ");
                where.append(" \t\t\tEXC2.CODLOCAL = this.CODLOCAL AND ");
                where.append(" \t\t\tEXC2.CONTROLE = this.CONTROLE AND ");
                where.append(" \t\t\tTAB2.DTVIGOR <= ? ) ");

                params.add(info.codProd);
                params.add(info.codLocal);
                params.add(info.controle);
                params.add(info.codTab);
                params.add(info.dtVigor);

                Collection<DynamicVO> excecoes = dwfEntity.findByDynamicFinderAsVO(new FinderWrapper("Excecao", where.toString(), params.toArray()));
                if (!excecoes.isEmpty()) {
                    DynamicVO excecaoVO = (DynamicVO) excecoes.iterator().next();

                    if (info.preco < excecaoVO.asDouble("VLRVENDA")) {
                        dFormat = new DecimalFormat("###,##0.00");
                        DynamicVO produtoVO = (DynamicVO) dwfEntity.findEntityByPrimaryKeyAsVO("Produto", info.codProd);

                        String descrProd = info.codProd + " - " + produtoVO.asString("DESCRPROD");
                        this.msgAvisos.add("Não foi possível atualizar o preço do produto \"" + descrProd + "\" pois o seu novo preço \"" + dFormat.format(info.preco) + "\" é menor que o preço \"" + dFormat.format(excecaoVO.asDouble("VLRVENDA")) + "\" da regra da tabela \"" + info.codTab + "\". Verifique as configurações do item \"" + info.numItem + "\" na nota \"" + info.nuNota + "\".");
                        return false;
                    }
                }
            }

            PersistentLocalEntity tabPrecoEntity;
            DynamicVO tabPrecoVO;

            Collection<DynamicVO> tabsPreco = dwfEntity.findByDynamicFinderAsVO(new FinderWrapper("TabelaPreco", "this.CODTAB = ? AND this.DTVIGOR = ?", new Object[]{

                    info.codTab, info.dtVigor}));

            // A missing header for the exact CODTAB and DTVIGOR is created with CODTABORIG set to
            // the same table.
            if (tabsPreco.isEmpty()) {
                DynamicVO newTabPrecoVO = (DynamicVO) dwfEntity.getDefaultValueObjectInstance("TabelaPreco");

                newTabPrecoVO.setProperty("DTVIGOR", info.dtVigor);
                newTabPrecoVO.setProperty("CODTAB", info.codTab);
                newTabPrecoVO.setProperty("DTALTER", info.dtAlter);
                newTabPrecoVO.setProperty("CODTABORIG", info.codTab);
                tabPrecoEntity = dwfEntity.createEntity("TabelaPreco", (EntityVO) newTabPrecoVO);
                tabPrecoVO = (DynamicVO) tabPrecoEntity.getValueObject();
            } else {
                tabPrecoVO = tabsPreco.iterator().next();
            }

            // An existing exception only has VLRVENDA changed; a new one is created with TIPO V.
            try {
                PersistentLocalEntity excecaoEntity = dwfEntity.findEntityByPrimaryKey("Excecao", new Object[]{

                        tabPrecoVO.asBigDecimal("NUTAB"), info.codProd, info.codLocal,
                        info.controle});

                DynamicVO excecaoVO = (DynamicVO) excecaoEntity.getValueObject();
                excecaoVO.setProperty("VLRVENDA", BigDecimal.valueOf(info.preco));
                excecaoEntity.setValueObject((EntityVO) excecaoVO);
            } catch (FinderException e) {
                DynamicVO excecaoVO = (DynamicVO) dwfEntity.getDefaultValueObjectInstance("Excecao");

                excecaoVO.setProperty("NUTAB", tabPrecoVO.asBigDecimal("NUTAB"));
                excecaoVO.setProperty("CODPROD", info.codProd);
                excecaoVO.setProperty("TIPO", "V");
                excecaoVO.setProperty("CODLOCAL", info.codLocal);
                excecaoVO.setProperty("CONTROLE", info.controle);
                excecaoVO.setProperty("VLRVENDA", BigDecimal.valueOf(info.preco));
                dwfEntity.createEntity("Excecao", (EntityVO) excecaoVO);
            }

            return true;
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Spreads a price to the product's family: the parent, when info's product is a child, and
     * every other child of that parent. info.codProd itself is not updated here. Nothing is done
     * when prices are kept per local or per control. Each update's boolean result is ignored;
     * refusals show only in msgAvisos.
     */
    public void atualizarPrecoFamilia(InfoAtualizacaoPreco info) throws Exception {
        if ((this.fUsaLocalPreco) || (this.fUsaControlePreco))
            return;
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();

            BigDecimal codPai = null;
            Collection<DynamicVO> produtosPai = dwfEntity.findByDynamicFinderAsVO(new FinderWrapper("FamiliaProduto", "this.CODPRODFILHO = ?", new Object[]{info.codProd}));
            // A product with no parent is treated as the parent of its own family.
            if (produtosPai.isEmpty()) {
                codPai = info.codProd;
            } else {
                DynamicVO produtoPaiVO = (DynamicVO) produtosPai.iterator().next();

                codPai = produtoPaiVO.asBigDecimal("CODPRODPAI");
                if (!codPai.equals(info.codProd)) {
                    InfoAtualizacaoPreco infoAtualPreco = info.clone();
                    infoAtualPreco.codProd = codPai;
                    atualizarPreco(infoAtualPreco);
                }
            }

            Collection<DynamicVO> produtosFilho = dwfEntity.findByDynamicFinderAsVO(new FinderWrapper("FamiliaProduto", "this.CODPRODPAI = ?", new Object[]{codPai}));

            for (DynamicVO produtoFilhoVO : produtosFilho) {
                BigDecimal codFilho = produtoFilhoVO.asBigDecimal("CODPRODFILHO");
                if (!codFilho.equals(info.codProd)) {
                    InfoAtualizacaoPreco infoAtualPreco = info.clone();
                    infoAtualPreco.codProd = codFilho;
                    atualizarPreco(infoAtualPreco);
                }
            }
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Normalizes the formula with tratarFormula and evaluates it against the types and variables
     * currently filled.
     */
    public Object avaliarFormula(String formula) throws Exception {
        formula = tratarFormula(formula);

        return this.avaliador.avalia(formula);
    }

    public JsonObject generateJsonDetalheVariaveisFormula(String formula, JsonObject jsonBody) throws Exception {
        formula = tratarFormula(formula);

        return this.avaliador.genetareJsonFromFormula(formula, jsonBody);
    }

    /**
     * Renames the queTGFITE, queTGFCAB and queTGFPRO prefixes to the registered type names, then
     * converts the text to upper case. The rename is case-sensitive and runs before that
     * conversion, so other spellings are not renamed. Any formula whose text contains TOTALCOMICM
     * or TOTALSEMICM is rejected, longer names such as TOTALCOMICMS included.
     */
    private String tratarFormula(String formula) throws Exception {
        formula = formula.replace("queTGFITE", "queItens");
        formula = formula.replace("queTGFCAB", "queCab");
        formula = formula.replace("queTGFPRO", "queProd");
        formula = formula.toUpperCase();

        if (formula.indexOf("TOTALCOMICM") > -1) {
            throw ((Exception) SKError.registry(TSLevel.ERROR, "CORE_E03276",
                    new Exception("Erro resolvendo fórmula.\nA variável TotalComICM foi descontinuada.\nFavor utilizar outras variáveis.")));
        }

        if (formula.indexOf("TOTALSEMICM") > -1) {
            throw ((Exception) SKError.registry(TSLevel.ERROR, "CORE_E03277",
                    new Exception("Erro resolvendo fórmula.\nA variável TotalSemICM foi descontinuada.\nFavor utilizar outras variáveis.")));
        }

        return formula;
    }


    /**
     * Stores the header, computes all note-level ratios in this order, copies each into
     * variaveisCusto, then pushes them to the evaluator. It must be called after reset and before
     * calcularCustoItem for the header's items.
     */
    public void inicializaIndices(DynamicVO cabVO, JdbcWrapper jdbc) throws Exception {
        this.cabVO = cabVO;
        this.topVO = cabVO.asDymamicVO("TipoOperacao");

        this.variaveisCusto.totItens = calcTotalItens();

        this.indiceFrete = calcIndiceFrete();
        this.variaveisCusto.indFre = this.indiceFrete;

        this.variaveisCusto.indDes = calcIndiceDes();

        this.indiceTot = calcIndiceTot("S".equals(this.topVO.asString("SOMASUBST")));
        this.variaveisCusto.indTot = this.indiceTot;

        this.indiceICMS = calcIndiceICMS(jdbc);
        this.variaveisCusto.indICMS = this.indiceICMS;

        this.prazoMedio = calcPrazoMedio(jdbc);
        this.variaveisCusto.prazoMedio = this.prazoMedio;

        calcIndiceExtras();
        this.variaveisCusto.indExtraComICM = this.indExtraComICM;
        this.variaveisCusto.indExtraSemICM = this.indExtraSemICM;

        this.variaveisCusto.taxaJuro = this.taxaJuros;
        this.variaveisCusto.custoFixo = this.percCustoFixo;

        this.avaliador.setPlainFields(this.variaveisCusto, VariaveisCusto.class);
    }

    /**
     * Rebuilds cost rows for the product key, doing nothing when a typed cost exists on dtCusto.
     * Otherwise it removes automatic rows (AUTOMATICO S or P) on dtCusto, and on dtCustoAnt if
     * set, then runs the insert SQL for dtCustoAnt first and dtCusto last. Only dtCusto is checked
     * for a typed cost.
     */
    public void atualizarCustos(InfoAtualizacaoCusto info, JdbcWrapper jdbc) throws Exception {
        EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();

        if (temCustoDigitado(info, jdbc)) {
            return;
        }

        StringBuffer where = new StringBuffer();

        where.append(" this.DTATUAL = ? ");
        where.append(" AND this.AUTOMATICO IN ('S','P')");
        where.append(" AND this.CODEMP = ? ");
        where.append(" AND this.CODPROD = ? ");
        where.append(" AND this.CODLOCAL = ? ");
        where.append(" AND this.CONTROLE = ? ");

        dwfEntity.removeByCriteria(new FinderWrapper("Custo", where.toString(), new Object[]{
                info.dtCusto, info.codEmp, info.codProd, info.codLocal, info.controle
        }));

        if (info.dtCustoAnt != null) {
            dwfEntity.removeByCriteria(new FinderWrapper("Custo", where.toString(), new Object[]{
                    info.dtCustoAnt, info.codEmp, info.codProd, info.codLocal, info.controle
            }));
        }

        NativeSql sql = new NativeSql(jdbc);
        sql.setIdStatementFromCache(getClass().getName() + "@" + "AvaliadorPrecoCusto_insCusto.sql");

        sql.loadSql(getClass(), "AvaliadorPrecoCusto_insCusto.sql");
        sql.setReuseStatements(true);

        // DTATUAL is bound as a date only.
        sql.addOnlyDateNamedParameter(new String[]{"DTATUAL"});
        sql.setNamedParameter("CODEMP", info.codEmp);
        sql.setNamedParameter("CODPROD", info.codProd);
        sql.setNamedParameter("CODLOCAL", info.codLocal);
        sql.setNamedParameter("CONTROLE", info.controle);
        sql.setNamedParameter("CUSDEC", BigDecimal.valueOf(this.fCustoDecimal));

        if (info.dtCustoAnt != null) {
            sql.setNamedParameter("DTATUAL", info.dtCustoAnt);
            sql.executeUpdate();
        }

        sql.setNamedParameter("DTATUAL", info.dtCusto);

        sql.executeUpdate();
    }

    /**
     * True only when the query returns a row with QTD above zero for the key and dtCusto; no row
     * gives false.
     */
    private boolean temCustoDigitado(InfoAtualizacaoCusto info, JdbcWrapper jdbc) throws Exception {
        boolean result = false;
        ResultSet rs = null;
        try {
            NativeSql sql = new NativeSql(jdbc);
            sql.setIdStatementFromCache(getClass().getName() + "@" + "AvaliadorPrecoCusto_queCustoDigitado.sql");
            sql.loadSql(getClass(), "AvaliadorPrecoCusto_queCustoDigitado.sql");
            sql.setReuseStatements(true);
            sql.setNamedParameter("CODEMP", info.codEmp);
            sql.setNamedParameter("CODPROD", info.codProd);
            sql.setNamedParameter("CODLOCAL", info.codLocal);
            sql.setNamedParameter("CONTROLE", info.controle);
            sql.setNamedParameter("DTATUAL", info.dtCusto);
            rs = sql.executeQuery();
            if (rs.next()) {
                result = rs.getInt("QTD") > 0;
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
        }
        return result;
    }

    /**
     * Each product code the query returns for info's product gets a copy of info marked familia,
     * which goes through the same write and rebuild. The copy keeps compararCustoAntigo, so the
     * warning check runs for each.
     */
    private void atualizarCustosFamilia(InfoAtualizacaoCusto info, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        sql.loadSql(getClass(), "AvaliadorPrecoCusto_queTgfFam.sql");
        sql.setNamedParameter("CODPROD", info.codProd);
        ResultSet rs = sql.executeQuery();
        while (rs.next()) {
            InfoAtualizacaoCusto infoAtualCusto = info.clone();
            infoAtualCusto.codProd = rs.getBigDecimal(1);
            infoAtualCusto.familia = true;
            gravarCustoItem(infoAtualCusto);
            atualizarCustos(infoAtualCusto, jdbc);
        }
        JdbcUtils.closeResultSet(rs);
    }

    /**
     * Total discount over note value plus discount. Example: VLRNOTA 900 and VLRDESCTOT 100 give
     * 0.1; a sum that is not positive gives 0.
     */
    private double calcIndiceDes() {
        double vlrNotaComDes = this.cabVO.asDouble("VLRNOTA") + this.cabVO.asDouble("VLRDESCTOT");
        if (vlrNotaComDes > 0.0D) {
            return this.cabVO.asDouble("VLRDESCTOT") / vlrNotaComDes;
        }
        return 0.0D;
    }

    /**
     * Freight counts unless TIPFRETE is S, and packaging unless TIPIPIEMB is I. Example: freight
     * 50 with ICMS 6 on a note of 1000 gives 0.05 and 0.044. When VLRNOTA is not positive, both
     * ratios are 1.0.
     */
    private void calcIndiceExtras() {
        if (!"S".equals(this.cabVO.asString("TIPFRETE"))) {
            this.valorExtra += this.cabVO.asDouble("VLRFRETE");
            this.vlrICMSExtra += this.cabVO.asDouble("ICMSFRETE");
        }

        if (!"I".equals(this.cabVO.asString("TIPIPIEMB"))) {
            this.valorExtra += this.cabVO.asDouble("VLREMB");
            this.vlrICMSExtra += this.cabVO.asDouble("VLRICMSEMB");
        }

        if (this.cabVO.asDouble("VLRNOTA") > 0.0D) {
            this.indExtraComICM = (this.valorExtra / this.cabVO.asDouble("VLRNOTA"));
            this.indExtraSemICM = ((this.valorExtra - this.vlrICMSExtra) / this.cabVO.asDouble("VLRNOTA"));
        } else {
            this.indExtraComICM = 1.0D;
            this.indExtraSemICM = 1.0D;
        }
    }

    /**
     * Header IPI is subtracted only when it is positive and the partner has IPIINCICMS N. With
     * TIPFRETE S, freight is divided by note value minus freight and that IPI; otherwise it is
     * divided by the note value. Example: note 1100 and freight 100 with no IPI give 0.1 in the
     * first case and about 0.0909 in the second. A divisor that is not positive gives 0.
     */
    private double calcIndiceFrete() {
        double valorIPI = 0.0D;
        double indFrete = 0.0D;

        if (this.cabVO.asDouble("VLRIPI") > 0.0D) {
            DynamicVO parceiroVO = this.cabVO.asDymamicVO("Parceiro");
            if ("N".equals(parceiroVO.asString("IPIINCICMS"))) {
                valorIPI = this.cabVO.asDouble("VLRIPI");
            }

        }

        if ("S".equals(this.cabVO.asString("TIPFRETE"))) {
            double vlrNotaSemFrete = this.cabVO.asDouble("VLRNOTA") - this.cabVO.asDouble("VLRFRETE") - valorIPI;
            if (vlrNotaSemFrete > 0.0D)
                indFrete = this.cabVO.asDouble("VLRFRETE") / vlrNotaSemFrete;
        } else if (this.cabVO.asDouble("VLRNOTA") > 0.0D) {
            indFrete = this.cabVO.asDouble("VLRFRETE") / this.cabVO.asDouble("VLRNOTA");
        }

        return indFrete;
    }

    /**
     * Header ICMS plus freight, insurance and packaging ICMS, each unless its flag excludes it,
     * divided by the items' ICMS sum from queSomaIte. Example: 180 plus 12 of freight ICMS over
     * 180 gives about 1.0667. No row or a zero sum gives 1.0.
     */
    private double calcIndiceICMS(JdbcWrapper jdbc) throws Exception {
        double totalICMS = this.cabVO.asDouble("VLRICMS");
        if (!"S".equals(this.cabVO.asString("TIPFRETE"))) {
            totalICMS += this.cabVO.asDouble("ICMSFRETE");
        }
        if (!this.fSegICMS) {
            totalICMS += this.cabVO.asDouble("VLRICMSSEG");
        }
        if (!"I".equals(this.cabVO.asString("TIPIPIEMB"))) {
            totalICMS += this.cabVO.asDouble("VLRICMSEMB");
        }
        NativeSql queSomaIte = getSqlSomaIte(jdbc);
        queSomaIte.setNamedParameter("NUNOTA", this.cabVO.asBigDecimal("NUNOTA"));
        ResultSet rsQueSomaIte = queSomaIte.executeQuery();
        double result = 1.0D;
        if (rsQueSomaIte.next()) {
            double somaVlrICMS = rsQueSomaIte.getDouble("SOMAVLRICMS");
            if (somaVlrICMS != 0.0D)
                result = totalICMS / somaVlrICMS;
        }
        JdbcUtils.closeResultSet(rsQueSomaIte);
        return result;
    }

    /**
     * Ratio of the note's costed total to the items total. total is VLRNOTA minus ISS unless
     * ISSRETIDO is S, plus packaging and its IPI unless TIPIPIEMB is I, plus freight unless
     * TIPFRETE is S. Example: note 1000 plus freight 50 over items of 1000 gives 1.05; an items
     * total that is not positive gives 1.0.
     */
    private double calcIndiceTot(boolean somaST) {
        double total = this.cabVO.asDouble("VLRNOTA");

        if (!"S".equals(this.cabVO.asString("ISSRETIDO"))) {
            total -= this.cabVO.asDouble("VLRISS");
        }

        if (!"I".equals(this.cabVO.asString("TIPIPIEMB"))) {
            total += this.cabVO.asDouble("IPIEMB");
            total += this.cabVO.asDouble("VLREMB");
        }

        if (!"S".equals(this.cabVO.asString("TIPFRETE"))) {
            total += this.cabVO.asDouble("VLRFRETE");
        }


        double totalItens = calcTotalItens();

        // Tax relief (VLRREPREDTOT) is added to the items total when it is positive, the parameter
        // is on, and a difference check fails. The difference is note value minus items less
        // discounts, less the relief, plus freight when TIPFRETE is S, insurance, highlighted
        // value, import tax, IPI and ST. Only an exact match between that difference and the
        // relief leaves the total unchanged. Any failure is rethrown as IllegalStateException
        // CORE_E05815.
        try {
            if ((this.cabVO.asBigDecimalOrZero("VLRREPREDTOT").compareTo(BigDecimal.ZERO) > 0)
                    && (MGECoreParameter.getParameterAsBoolean("considera.desoneracao.calculo.custo"))) {

                BigDecimal vProdSemDesc = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(VLRTOT-VLRDESC)", "TGFITE",
                        "NUNOTA=?", this.cabVO.asBigDecimal("NUNOTA")));
                BigDecimal vII = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(VLRIMPOSTO)", "TGFIII",
                        "NUNOTA=?", this.cabVO.asBigDecimal("NUNOTA")));
                BigDecimal vlrNota = this.cabVO.asBigDecimalOrZero("VLRNOTA");

                BigDecimal diferenca = vlrNota.subtract(vProdSemDesc.subtract(this.cabVO.asBigDecimalOrZero("VLRREPREDTOT")).add(
                        "S".equals(this.cabVO.asString("TIPFRETE")) ? this.cabVO.asBigDecimalOrZero("VLRFRETE") : BigDecimal.ZERO)
                        .add(this.cabVO.asBigDecimalOrZero("VLRSEG")).add(this.cabVO.asBigDecimalOrZero("VLRDESTAQUE"))
                        .add(vII).add(this.cabVO.asBigDecimalOrZero("VLRIPI")).add(this.cabVO.asBigDecimalOrZero("VLRSUBST")));

                boolean desoneracaoSemDesconto = this.cabVO.asBigDecimalOrZero("VLRREPREDTOT").compareTo(BigDecimal.ZERO) > 0
                        && diferenca.compareTo(this.cabVO.asBigDecimalOrZero("VLRREPREDTOT")) == 0;

                if (!desoneracaoSemDesconto) {
                    totalItens += this.cabVO.asDouble("VLRREPREDTOT");
                }
            }
        } catch (Exception e) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05815",
                    new IllegalStateException(e));
        }

        // ST is added to both sides only when somaST is false, that is, when SOMASUBST is not S.
        if (!somaST) {
            total += this.cabVO.asDouble("VLRSUBST");
            totalItens += this.cabVO.asDouble("VLRSUBST");
        }

        if (totalItens > 0.0D) {
            return total / totalItens;
        }

        return 1.0D;
    }

    /**
     * First column of the average-term query, or 0 with no row; a SQL NULL average also reads as 0
     * through getDouble.
     */
    private double calcPrazoMedio(JdbcWrapper jdbc) throws Exception {
        NativeSql quePrzMed = getSqlPrazoMedio(jdbc);
        quePrzMed.setNamedParameter("NUNOTA", this.cabVO.asBigDecimal("NUNOTA"));
        ResultSet rsQuePrzMed = quePrzMed.executeQuery();
        double result = 0.0D;
        if (rsQuePrzMed.next()) {
            result = rsQuePrzMed.getDouble(1);
        }
        JdbcUtils.closeResultSet(rsQuePrzMed);
        return result;
    }

    /**
     * Items total rebuilt from the header: note value minus insurance, highlighted value and
     * interest, plus both discounts. Packaging and its IPI are subtracted when TIPIPIEMB is I,
     * withheld ISS is added when the parameter is on, and freight is subtracted when TIPFRETE is
     * S. Example: note 1000, discount 50 and freight 30 with S give 1020.
     */
    private double calcTotalItens() {
        double total = this.cabVO.asDouble("VLRNOTA");

        total -= this.cabVO.asDouble("VLRSEG");
        total -= this.cabVO.asDouble("VLRDESTAQUE");
        total -= this.cabVO.asDouble("VLRJURO");
        total += this.cabVO.asDouble("VLRDESCTOT");
        total += this.cabVO.asDouble("VLRDESCSERV");

        if ("I".equals(this.cabVO.asString("TIPIPIEMB"))) {
            total -= this.cabVO.asDouble("IPIEMB");
            total -= this.cabVO.asDouble("VLREMB");
        }
        boolean consideraImpostoRetidoNota = false;
        try {
            // A failure reading the parameter is ignored and treated as false.
            consideraImpostoRetidoNota = MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota");
        } catch (Exception e) {
        }

        if ((consideraImpostoRetidoNota) && ("S".equals(this.cabVO.asString("ISSRETIDO")))) {
            total += this.cabVO.asDouble("VLRISS");
        }

        if ("S".equals(this.cabVO.asString("TIPFRETE"))) {
            total -= this.cabVO.asDouble("VLRFRETE");
        }

        return total;
    }

    /**
     * Each parameter is taken from cacheAvaliador when present. Otherwise it is read from the
     * system parameters and stored as a boxed Integer, Double or Boolean, so instances sharing the
     * map read each one once. The decimal-places check runs only when that value is read fresh.
     */
    private void inicializaParams() throws Exception {
        if (this.cacheAvaliador.get("fCustoDecimal") == null) {
            this.fCustoDecimal = ((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue();
            validaCasasDecimais();
            this.cacheAvaliador.put("fCustoDecimal", Integer.valueOf(this.fCustoDecimal));
        } else {
            this.fCustoDecimal = ((Integer) this.cacheAvaliador.get("fCustoDecimal")).intValue();
        }

        if (this.cacheAvaliador.get("fDtPAtuCust") == null) {
            this.fDtPAtuCust = ((BigDecimal) MGECoreParameter.getParameter("com.data.para.atualizar.custo")).intValue();
            this.cacheAvaliador.put("fDtPAtuCust", Integer.valueOf(this.fDtPAtuCust));
        } else {
            this.fDtPAtuCust = ((Integer) this.cacheAvaliador.get("fDtPAtuCust")).intValue();
        }

        if (this.cacheAvaliador.get("taxaJuros") == null) {
            this.taxaJuros = ((BigDecimal) MGECoreParameter.getParameter("taxa.juro.deflacao")).doubleValue();
            this.cacheAvaliador.put("taxaJuros", Double.valueOf(this.taxaJuros));
        } else {
            this.taxaJuros = ((Double) this.cacheAvaliador.get("taxaJuros")).doubleValue();
        }

        if (this.cacheAvaliador.get("percCustoFixo") == null) {
            this.percCustoFixo = ((BigDecimal) MGECoreParameter.getParameter("com.custo.fixo")).doubleValue();
            this.cacheAvaliador.put("percCustoFixo", Double.valueOf(this.percCustoFixo));
        } else {
            this.percCustoFixo = ((Double) this.cacheAvaliador.get("percCustoFixo")).doubleValue();
        }

        if (this.cacheAvaliador.get("fCustoPorEmpresa") == null) {
            this.fCustoPorEmpresa = ((Boolean) MGECoreParameter.getParameter("controla.custo.empresa")).booleanValue();
            this.cacheAvaliador.put("fCustoPorEmpresa", Boolean.valueOf(this.fCustoPorEmpresa));
        } else {
            this.fCustoPorEmpresa = ((Boolean) this.cacheAvaliador.get("fCustoPorEmpresa")).booleanValue();
        }

        if (this.cacheAvaliador.get("booUsaFormEmp") == null) {
            this.booUsaFormEmp = ((Boolean) MGECoreParameter.getParameter("com.usa.form.empresa")).booleanValue();
            this.cacheAvaliador.put("booUsaFormEmp", Boolean.valueOf(this.booUsaFormEmp));
        } else {
            this.booUsaFormEmp = ((Boolean) this.cacheAvaliador.get("booUsaFormEmp")).booleanValue();
        }

        if (this.cacheAvaliador.get("booUsaAntCus") == null) {
            this.booUsaAntCus = ((Boolean) MGECoreParameter.getParameter("com.usa.custo.anterior.calccusto")).booleanValue();
            this.cacheAvaliador.put("booUsaAntCus", Boolean.valueOf(this.booUsaAntCus));
        } else {
            this.booUsaAntCus = ((Boolean) this.cacheAvaliador.get("booUsaAntCus")).booleanValue();
        }

        if (this.cacheAvaliador.get("fSegICMS") == null) {
            this.fSegICMS = ((Boolean) MGECoreParameter.getParameter("com.seguro.incide.icms")).booleanValue();
            this.cacheAvaliador.put("fSegICMS", Boolean.valueOf(this.fSegICMS));
        } else {
            this.fSegICMS = ((Boolean) this.cacheAvaliador.get("fSegICMS")).booleanValue();
        }

        if (this.cacheAvaliador.get("booAtualCustoRep") == null) {
            this.booAtualCustoRep = ((Boolean) MGECoreParameter.getParameter("com.atualiza.custo.reposicao")).booleanValue();
            this.cacheAvaliador.put("booAtualCustoRep", Boolean.valueOf(this.booAtualCustoRep));
        } else {
            this.booAtualCustoRep = ((Boolean) this.cacheAvaliador.get("booAtualCustoRep")).booleanValue();
        }

        if (this.cacheAvaliador.get("booCustoComHora") == null) {
            // The DTENTSAI parameter is read only when fDtPAtuCust is 1, because the && stops
            // early otherwise.
            this.booCustoComHora = ((this.fDtPAtuCust == 1) &&
                    (((Boolean) MGECoreParameter.getParameter("com.calc.custo.dtentsai")).booleanValue()));
            this.cacheAvaliador.put("booCustoComHora", Boolean.valueOf(this.booCustoComHora));
        } else {
            this.booCustoComHora = ((Boolean) this.cacheAvaliador.get("booCustoComHora")).booleanValue();
        }

        if (this.cacheAvaliador.get("fDiminuiPreco") == null) {
            this.fDiminuiPreco = ((Boolean) MGECoreParameter.getParameter("com.calc.preco.menor.vigor")).booleanValue();
            this.cacheAvaliador.put("fDiminuiPreco", Boolean.valueOf(this.fDiminuiPreco));
        } else {
            this.fDiminuiPreco = ((Boolean) this.cacheAvaliador.get("fDiminuiPreco")).booleanValue();
        }

        if (this.cacheAvaliador.get("fUsaLocalPreco") == null) {
            this.fUsaLocalPreco = ((Boolean) MGECoreParameter.getParameter("com.preco.por.local")).booleanValue();
            this.cacheAvaliador.put("fUsaLocalPreco", Boolean.valueOf(this.fUsaLocalPreco));
        } else {
            this.fUsaLocalPreco = ((Boolean) this.cacheAvaliador.get("fUsaLocalPreco")).booleanValue();
        }

        if (this.cacheAvaliador.get("fUsaControlePreco") == null) {
            this.fUsaControlePreco = ((Boolean) MGECoreParameter.getParameter("com.preco.por.controle")).booleanValue();
            this.cacheAvaliador.put("fUsaControlePreco", Boolean.valueOf(this.fUsaControlePreco));
        } else {
            this.fUsaControlePreco = ((Boolean) this.cacheAvaliador.get("fUsaControlePreco")).booleanValue();
        }

        if (this.cacheAvaliador.get("fUsaControleCusto") == null) {
            this.fUsaControleCusto = MGECoreParameter.getParameterAsBoolean("controla.custo.controle");
            this.cacheAvaliador.put("fUsaControleCusto", Boolean.valueOf(this.fUsaControleCusto));
        } else {
            this.fUsaControleCusto = ((Boolean) this.cacheAvaliador.get("fUsaControleCusto")).booleanValue();
        }

        if (this.cacheAvaliador.get("fUsaLocalCusto") == null) {
            this.fUsaLocalCusto = MGECoreParameter.getParameterAsBoolean("controla.custo.local");
            this.cacheAvaliador.put("fUsaLocalCusto", Boolean.valueOf(this.fUsaLocalCusto));
        } else {
            this.fUsaLocalCusto = ((Boolean) this.cacheAvaliador.get("fUsaLocalCusto")).booleanValue();
        }

        if (this.cacheAvaliador.get("booTemFamilia") == null) {
            // An empty filter limited to one result is enough to tell whether any family row
            // exists.
            FinderWrapper finder = new FinderWrapper("FamiliaProduto", "");
            finder.setMaxResults(1);
            Collection familias = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);

            this.booTemFamilia = (familias.size() > 0);
            this.cacheAvaliador.put("booTemFamilia", Boolean.valueOf(this.booTemFamilia));
        } else {
            this.booTemFamilia = ((Boolean) this.cacheAvaliador.get("booTemFamilia")).booleanValue();
        }
    }

    /**
     * Throws CORE_E03278 when the configured decimals exceed those of any of nine Custo cost
     * columns. Columns whose SQL type code equals the one tested for the database type (6 for type
     * 0, 8 otherwise) are skipped. Example: 4 configured decimals against a column with 2 fails.
     */
    private void validaCasasDecimais() throws Exception {
        String[] camposCusto = {
                "CUSMEDICM",
                "CUSSEMICM",
                "CUSREP",
                "CUSVARIAVEL",
                "CUSGER",
                "CUSMED",
                "VLRVENDAFIXO",
                "ENTRADACOMICMS",
                "ENTRADASEMICMS"
        };

        EntityDAO dao = EntityFacadeFactory.getDWFFacade().getDAOInstance("Custo");
        Map<String, EntityPropertyDescriptor> fields = dao.getSQLProvider().getAllFieldsByName();

        for (String campo : camposCusto) {
            EntityPropertyDescriptor custoProperty = (EntityPropertyDescriptor) fields.get(campo);
            DBColumnMetadata columnMetaData = custoProperty.getColumnMetadata();
            if ((dao.getDatabaseType() == 0) ?
                    (columnMetaData.getSqlDataType() != 6) :
                    (columnMetaData.getSqlDataType() != 8)) {
                int decimaisCampo = columnMetaData.getDecimalDigits();
                if (this.fCustoDecimal > decimaisCampo) {
                    String message = "O parâmetro CUSTODEC está configurado para utilizar " + this.fCustoDecimal + " casas decimais.\n";
                    message = message + "Porém, o campo " + campo + " suporta apenas " + decimaisCampo + " casas.\n";
                    message = message + "O parâmetro deve ser ajustado para essa quantidade de casas decimais.";
                    throw ((Exception) SKError.registry(TSLevel.ERROR, "CORE_E03278", new Exception(message)));
                }
            }
        }
    }

    /**
     * Static functions the constructor registers into the evaluator, so formulas can call them.
     */
    public static class AvaliadorPrecoCustoUtil {
        public static Object buscaTSIPAR(String chave) {
            String cacheKey = "AvaliadorPrecoCustoUtil.cache@" + chave;
            Object cachedValue = null;
            // The cache is read only when a session is already active.
            if ((JapeSession.hasCurrentSession()) && ((cachedValue = JapeSession.getProperty(cacheKey)) != null)) {
                if ((cachedValue instanceof AvaliadorPrecoCusto.AvaliadorPrecoCustoUtil.NullValue))
                    return null;
                return cachedValue;
            }
            JapeSession.SessionHandle hnd = null;
            Object paramValue = null;
            try {
                ParametroSistemaVO vo = null;
                EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

                BigDecimal userCode = AuthenticationInfo.getCurrent().getUserID();

                hnd = JapeSession.open();

                try {
                    vo = (ParametroSistemaVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[]{chave, userCode}, ParametroSistemaVO.class);
                } catch (FinderException e) {
                    vo = (ParametroSistemaVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[]{chave, BigDecimal.ZERO}, ParametroSistemaVO.class);
                }

                String tipo = vo.getTIPO();

                if ("L".equals(tipo)) {
                    paramValue = vo.getLOGICO();
                } else if (("I".equals(tipo)) || ("C".equals(tipo))) {
                    paramValue = vo.getINTEIRO();
                } else if ("D".equals(tipo)) {
                    paramValue = vo.getDATA();
                } else if ("T".equals(tipo)) {
                    paramValue = vo.getTEXTO();
                } else if ("F".equals(tipo)) {
                    paramValue = vo.getNUMDEC().doubleValue();
                }

                if (JapeSession.hasCurrentSession()) {
                    if (paramValue == null) {
                        JapeSession.putProperty(cacheKey, AvaliadorPrecoCusto.AvaliadorPrecoCustoUtil.NullValue.SINGLETON);
                    } else {
                        JapeSession.putProperty(cacheKey, paramValue);
                    }
                }
            } catch (Exception e) {
                IllegalStateException error = (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03279", new IllegalStateException("Erro ao buscar parametro '" + chave + "'."));
                error.initCause(e);
                throw error;
            } finally {
                JapeSession.close(hnd);
            }

            return paramValue;
        }

        /**
         * Marker stored in the session cache for parameters whose value is null.
         */
        private static class NullValue {
            private static final AvaliadorPrecoCusto.AvaliadorPrecoCustoUtil.NullValue SINGLETON = new NullValue();
        }
    }

    /**
     * Per-item input and result holder for calcularCustoItem: the caller sets company, local,
     * control, item VO and dates, and the cost fields hold the results.
     */
    public static class InfoAvaliadorPrecoCusto {
        /**
         * Set by calcularCustoItem from the operation type; starts as normal.
         */
        AvaliadorPrecoCusto.TipoNota tipoNota = AvaliadorPrecoCusto.TipoNota.normal;

        private BigDecimal codEmp;
        private BigDecimal codLocal;
        private DynamicVO itemNotaVO;
        private String controle;
        private String alteraPreco;
        private Timestamp dtCusto;
        private Timestamp dtAlter;
        private Timestamp dtVigor;
        /**
         * Defaults to true, so costs are saved unless the caller turns this off.
         */
        private boolean atualizarCustos = true;
        private boolean recalcularCustos;
        private double cusGerCal;
        private double cusRepCal;
        private double cusVarCal;
        private double cusComCal;
        private double cusSemCal;
        /**
         * Decimal places used by the cost setters, fixed at construction.
         */
        private int fCustoDecimal;
        private String atualEstTerc;
        private BigDecimal atualEst;
        private boolean complementoIcms;
        private Timestamp dtCustoAnt;
        private BigDecimal complCust;
        /**
         * The caller must set this before calcularCustoItem runs in memory-calculation mode, since
         * sections are added to it directly.
         */
        private JsonObject jsonMemoriaCalculoCusto;
        /**
         * One shared empty object, recorded for every tax or origin query that returns no row.
         */
        private JsonObject jsonEmpty = new JsonObject();

        public InfoAvaliadorPrecoCusto(int fCustoDecimal) {
            this.fCustoDecimal = fCustoDecimal;
        }

        /**
         * Every cost setter clamps negatives to zero and rounds to fCustoDecimal places, so a
         * result of -3.2 is stored as 0.
         */
        public void setCusRepCal(double cusRepCal) {
            if (cusRepCal < 0.0D) {
                cusRepCal = 0.0D;
            }
            this.cusRepCal = BigDecimalUtil.getRoundedDouble(cusRepCal, this.fCustoDecimal);
        }

        public double getCusRepCal() {
            return this.cusRepCal;
        }

        public void setCusComCal(double cusComCal) {
            if (cusComCal < 0.0D) {
                cusComCal = 0.0D;
            }
            this.cusComCal = BigDecimalUtil.getRoundedDouble(cusComCal, this.fCustoDecimal);
        }

        public double getCusComCal() {
            return this.cusComCal;
        }

        public void setCusGerCal(double cusGerCal) {
            if (cusGerCal < 0.0D) {
                cusGerCal = 0.0D;
            }
            this.cusGerCal = BigDecimalUtil.getRoundedDouble(cusGerCal, this.fCustoDecimal);
        }

        public double getCusGerCal() {
            return this.cusGerCal;
        }

        public void setCusSemCal(double cusSemCal) {
            if (cusSemCal < 0.0D) {
                cusSemCal = 0.0D;
            }
            this.cusSemCal = BigDecimalUtil.getRoundedDouble(cusSemCal, this.fCustoDecimal);
        }

        public double getCusSemCal() {
            return this.cusSemCal;
        }

        public void setCusVarCal(double cusVarCal) {
            if (cusVarCal < 0.0D) {
                cusVarCal = 0.0D;
            }
            this.cusVarCal = BigDecimalUtil.getRoundedDouble(cusVarCal, this.fCustoDecimal);
        }

        public double getCusVarCal() {
            return this.cusVarCal;
        }

        public void setCodEmp(BigDecimal codEmp) {
            this.codEmp = codEmp;
        }

        public BigDecimal getCodEmp() {
            return this.codEmp;
        }

        public void setCodLocal(BigDecimal codLocal) {
            this.codLocal = codLocal;
        }

        public BigDecimal getCodLocal() {
            return this.codLocal;
        }

        public void setItemNotaVO(DynamicVO itemNotaVO) {
            this.itemNotaVO = itemNotaVO;
        }

        public DynamicVO getItemNotaVO() {
            return this.itemNotaVO;
        }

        public void setControle(String controle) {
            this.controle = controle;
        }

        public String getControle() {
            return this.controle;
        }

        public void setAtualEstTerc(String atualEstTerc) {
            this.atualEstTerc = atualEstTerc;
        }

        public String getAtualEstTerc() {
            return this.atualEstTerc;
        }

        public BigDecimal getAtualEst() {
            return this.atualEst;
        }

        public void setAtualEst(BigDecimal atualEst) {
            this.atualEst = atualEst;
        }

        public void setAlteraPreco(String alteraPreco) {
            this.alteraPreco = alteraPreco;
        }

        public String getAlteraPreco() {
            return this.alteraPreco;
        }

        public void setDtCusto(Timestamp dtCusto) {
            this.dtCusto = dtCusto;
        }

        public Timestamp getDtCusto() {
            return this.dtCusto;
        }

        public void setDtAlter(Timestamp dtAlter) {
            this.dtAlter = dtAlter;
        }

        public Timestamp getDtAlter() {
            return this.dtAlter;
        }

        /**
         * A null date is ignored and the previous value is kept; otherwise the time part is
         * cleared.
         */
        public void setDtVigor(Timestamp dtVigor) {
            if (dtVigor != null) {
                this.dtVigor = TimeUtils.clearTime(dtVigor);
            }
        }

        public Timestamp getDtVigor() {
            return this.dtVigor;
        }

        public void setAtualizarCustos(boolean atualizarCustos) {
            this.atualizarCustos = atualizarCustos;
        }

        public boolean isAtualizarCustos() {
            return this.atualizarCustos;
        }

        public void setRecalcularCustos(boolean recalcularCustos) {
            this.recalcularCustos = recalcularCustos;
        }

        public boolean isRecalcularCustos() {
            return this.recalcularCustos;
        }

        public boolean isComplementoIcms() {
            return this.complementoIcms;
        }

        public void setComplementoIcms(boolean complementoIcms) {
            this.complementoIcms = complementoIcms;
        }

        public void setDtCustoAnt(Timestamp dtCustoAnt) {
            this.dtCustoAnt = dtCustoAnt;
        }

        public Timestamp getDtCustoAnt() {
            return this.dtCustoAnt;
        }

        public BigDecimal getComplCust() {
            return this.complCust;
        }

        public void setComplCust(BigDecimal complCust) {
            this.complCust = complCust;
        }

        public JsonObject getJsonMemoriaCalculoCusto() {
            return this.jsonMemoriaCalculoCusto;
        }

        public void setJsonMemoriaCalculoCusto(JsonObject jsonMemoriaCalculoCusto) {
            this.jsonMemoriaCalculoCusto = jsonMemoriaCalculoCusto;
        }

        public JsonObject getJsonEmpty() {
            return this.jsonEmpty;
        }
    }

    /**
     * Holder for five costs, each starting at zero.
     */
    public static class VariaveisPreco {
        public double cusSemICM = 0.0D;

        public double cusComICM = 0.0D;


        public double cusVar = 0.0D;


        public double cusRep = 0.0D;


        public double cusGer = 0.0D;
    }

    /**
     * Values exposed to formulas. calcularCustoItem, inicializaIndices and setCustoMedio fill them
     * and push the whole object with setPlainFields after changes; every value starts at zero.
     */
    public static class VariaveisCusto {
        /**
         * Items total from calcTotalItens; the indices below mirror the outer fields with the same
         * role.
         */
        public double totItens = 0.0D;

        public double indTot = 0.0D;

        public double indICMS = 0.0D;

        public double indFre = 0.0D;

        public double indDes = 0.0D;

        public double indExtraComICM = 0.0D;

        public double indExtraSemICM = 0.0D;

        /**
         * Note totals scaled by the indices; tratarFormula rejects formulas whose text contains
         * TOTALCOMICM or TOTALSEMICM.
         */
        public double totalComICM = 0.0D;

        public double totalSemICM = 0.0D;

        public double vlrPro = 0.0D;

        public double vlrICM = 0.0D;

        public double prazoMedio = 0.0D;

        public double taxaJuro = 0.0D;

        public double custoFixo = 0.0D;

        public double vlrIte = 0.0D;

        public double qtdIte = 0.0D;

        public double vlrXQtd = 0.0D;

        public double vlrSub = 0.0D;

        public double vlrIPI = 0.0D;

        public double cusSemICM = 0.0D;

        public double cusComICM = 0.0D;

        public double cusVar = 0.0D;

        public double cusRep = 0.0D;

        public double cusGer = 0.0D;

        public double cusMed = 0.0D;

        public double aliqICM = 0.0D;

        public double aliqVenda = 0.0D;

        /**
         * Previous costs from the last cost row; zero unless calcularCustoItem read them.
         */
        public double antCusComICM = 0.0D;

        public double antCusSemICM = 0.0D;

        public double antCusVar = 0.0D;

        public double antCusRep = 0.0D;

        public double antCusGer = 0.0D;

        public double antCusMed = 0.0D;
        public double antCusMedComIcm = 0.0D;
        public double antCusMedSemIcm = 0.0D;
        public double cusMedComIcm = 0.0D;
        public double cusMedSemIcm = 0.0D;

        public double vlrDesc = 0.0D;

        /**
         * Copied from the configured decimal places for each item.
         */
        public int casasDecimais;
    }

    /**
     * Price-update request filled by callers in this package. clone copies all ten fields and
     * shares the BigDecimal and Timestamp references, so atualizarPrecoFamilia changes only
     * codProd on each copy.
     */
    public static class InfoAtualizacaoPreco {
        BigDecimal nuNota;
        BigDecimal numItem;
        BigDecimal codLocal;
        BigDecimal codProd;
        BigDecimal codTab;

        String altPreco;
        String controle;

        Timestamp dtAlter;
        Timestamp dtVigor;
        double preco;

        @Override
        public InfoAtualizacaoPreco clone() {
            InfoAtualizacaoPreco clone = new InfoAtualizacaoPreco();

            clone.nuNota = this.nuNota;
            clone.numItem = this.numItem;
            clone.codLocal = this.codLocal;
            clone.codProd = this.codProd;
            clone.codTab = this.codTab;
            clone.altPreco = this.altPreco;
            clone.controle = this.controle;
            clone.dtAlter = this.dtAlter;
            clone.dtVigor = this.dtVigor;
            clone.preco = this.preco;

            return clone;
        }
    }

    /**
     * Cost-update request built by calcularCustoItem. clone copies every field and shares
     * itemNotaVO, so family copies change only codProd and familia.
     */
    public static class InfoAtualizacaoCusto {
        AvaliadorPrecoCusto.TipoNota tipoNota;
        BigDecimal codEmp;
        BigDecimal codLocal;
        BigDecimal codProd;
        DynamicVO itemNotaVO;
        String altPreco;
        String controle;
        Timestamp dtCusto;
        boolean compararCustoAntigo;
        boolean recalcular;
        double cusCom;
        double cusGer;
        double cusRep;
        double cusSem;
        double cusVar;
        double qtdNeg;
        double totalDiaComICM;
        double totalDiaSemICM;
        boolean familia;
        boolean complementoIcms;
        Timestamp dtCustoAnt;
        BigDecimal complCust;

        @Override
        public InfoAtualizacaoCusto clone() {
            InfoAtualizacaoCusto clone = new InfoAtualizacaoCusto();

            clone.codEmp = this.codEmp;
            clone.codLocal = this.codLocal;
            clone.codProd = this.codProd;
            clone.itemNotaVO = this.itemNotaVO;
            clone.altPreco = this.altPreco;
            clone.controle = this.controle;
            clone.dtCusto = this.dtCusto;
            clone.dtCustoAnt = this.dtCustoAnt;
            clone.compararCustoAntigo = this.compararCustoAntigo;
            clone.recalcular = this.recalcular;
            clone.cusCom = this.cusCom;
            clone.cusGer = this.cusGer;
            clone.cusRep = this.cusRep;
            clone.cusSem = this.cusSem;
            clone.cusVar = this.cusVar;
            clone.qtdNeg = this.qtdNeg;
            clone.totalDiaComICM = this.totalDiaComICM;
            clone.totalDiaSemICM = this.totalDiaSemICM;
            clone.familia = this.familia;
            clone.tipoNota = this.tipoNota;
            clone.complementoIcms = this.complementoIcms;
            clone.complCust = this.complCust;

            return clone;
        }
    }

    public enum TipoContexto {
        PRECO_TABELA,


        CUSTOS,


        TODOS;
    }

    /**
     * Note classification that getTipoNota saves as TIPONOTA; calcularCustoItem branches on the
     * complement and return values.
     */
    public enum TipoNota {
        normal,

        devolucaoCompra,


        devolucaoVenda,


        devolucaoRequisicao,


        complementoVlr,


        complementoQtd,


        bonificacao,


        rebaixacusto;
    }
}
