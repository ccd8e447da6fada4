/*
 * Computes the cost values of each item on a fiscal note from configurable formulas, writes them
 * to the item-cost and cost tables, and writes product sale prices into price tables. The
 * constructor reads system parameters and builds the formula evaluator. inicializaIndices must
 * then run once per note: it stores the header and its operation type and computes the note-level
 * ratios. calcularCustoItem runs for each item: it loads query results and entity rows into the
 * evaluator, computes default costs, evaluates the product's formulas, adjusts the result for the
 * note type and persists it. The cacheAvaliador map holds prepared statements and parameter
 * values, so instances given the same map share them; variaveisCusto holds the numeric variables
 * that formulas read.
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
import br.com.meldaria.modelcore.construtor.expressoes.ConstrutorExpressoesHelper;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.ParametroSistemaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ProcessLoggerHelper;
import br.com.meldaria.modelcore.util.ThreadProperties;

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
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.FinderException;

/**
 * One instance holds note-level state (cabVO, topVO and the indices) and item-level variables, and
 * calcularCustoItem reads both. For each note, call inicializaIndices first and then
 * calcularCustoItem once per item.
 */
public class AvaliadorPrecoCusto {

    /**
     * Formula evaluator. Named types are registered once in inicializaContextoFormula,
     * instantiated again for each item, and fed the public fields of variaveisCusto through
     * setPlainFields.
     */
    private AvaliadorFormula avaliador;

    /**
     * Note header set by inicializaIndices; every index calculation and calcularCustoItem read it,
     * so it must be set before either runs.
     */
    private DynamicVO cabVO;
    /**
     * Operation type of the header. Its TIPMOV, COMPLEMENTO and BONIFICACAO values decide the
     * TipoNota of each item.
     */
    private DynamicVO topVO;

    /**
     * Flags loaded by inicializaParams from system parameters, or from cacheAvaliador when an
     * earlier instance sharing the map already loaded them.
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
     * Ratios of the note's extra charges (freight and packaging not already in the items) to
     * VLRNOTA, with and without their ICMS, set by calcIndiceExtras.
     */
    private double indExtraComICM;
    private double indExtraSemICM;
    private double indiceFrete;
    /**
     * Ratio of the header's total ICMS to the sum of the items' ICMS; calcularCustoItem multiplies
     * item ICMS by it to spread header-level ICMS over the items.
     */
    private double indiceICMS;
    /**
     * Ratio of the note total to the items total; item values are multiplied by it so freight,
     * packaging and similar header charges are spread proportionally.
     */
    private double indiceTot;
    private double percCustoFixo;
    /**
     * Value-weighted average of days between the reference date and the due dates of the note's
     * installments, read by calcPrazoMedio.
     */
    private double prazoMedio;
    private double taxaJuros;
    /**
     * Running sums used by calcIndiceExtras; they start at zero when the instance is built and
     * calcIndiceExtras adds to them.
     */
    private double valorExtra = 0.0;
    private double vlrICMSExtra = 0.0;

    /**
     * Number of decimals for cost values, from parameter com.decimais.custo and checked against
     * the cost columns by validaCasasDecimais.
     */
    private int fCustoDecimal;
    /**
     * Selects the start date used in the average term query: 0 uses DTNEG, 1 uses DTENTSAI falling
     * back to DTNEG, any other value uses DHMOV.
     */
    private int fDtPAtuCust;

    /**
     * Registration details (aliases, reference fields, calculated fields) for the entity types.
     * The same object given at registration is passed again at instantiation.
     */
    private ProcessorUtils.RegistryInfo regInfoCab;
    private ProcessorUtils.RegistryInfo regInfoItens;
    private ProcessorUtils.RegistryInfo regInfoProd;
    private ProcessorUtils.RegistryInfo regInfoVend;
    private ProcessorUtils.RegistryInfo regInfoGer;

    /**
     * SQL text for queGer with the extra seller columns. It is built only in
     * inicializaContextoFormula, so getSqlGer needs that method to have run first.
     */
    private StringBuffer queGerComAdicionais;

    private VariaveisCusto variaveisCusto;
    /**
     * Warnings collected by verificarCustoAnterior, atualizarPreco and atualizarPrecoFamilia for
     * the caller to show.
     */
    private Collection<String> msgAvisos;
    /**
     * Map shared by every instance built with it. It holds cached NativeSql statements under query
     * names and parameter values under field names, so the first instance to fill a key fixes that
     * value for the others.
     */
    private Map<String, Object> cacheAvaliador;
    /**
     * Set once registration has succeeded. Later calls return at once, so the TipoContexto of the
     * first successful call decides which types exist.
     */
    private boolean contextInitialized;

    /**
     * True when at least one FamiliaProduto row existed when the parameters were loaded; it
     * enables atualizarCustosFamilia.
     */
    private boolean booTemFamilia;

    /**
     * Builds an instance with its own private cache map.
     */
    public AvaliadorPrecoCusto() throws Exception {
        this(null);
    }

    /**
     * A null map is replaced by a new one. The constructor throws if a parameter is missing or if
     * the configured cost decimals exceed what the cost columns allow.
     */
    public AvaliadorPrecoCusto(Map<String, Object> cacheAvaliador) throws Exception {
        if (cacheAvaliador == null) {
            cacheAvaliador = new HashMap<String, Object>();
        }
        this.cacheAvaliador = cacheAvaliador;

        // inicializaParams reads and writes cacheAvaliador, so the field must be assigned before
        // this call.
        inicializaParams();
        avaliador = new AvaliadorFormula();
        // Exposes the static methods of AvaliadorPrecoCustoUtil, such as buscaTSIPAR, as formula
        // functions, along with the evaluator's own static and instance functions.
        avaliador.registryStaticFunctions(AvaliadorPrecoCustoUtil.class);
        avaliador.registryAllStaticFunctions();
        avaliador.registryAllInstanceFunctions();
        variaveisCusto = new VariaveisCusto();
        msgAvisos = new ArrayList<String>();
    }

    /**
     * Starts a fresh set of variables and clears the warnings list in place, so a collection
     * obtained earlier from getMsgAvisos is emptied as well. Context registration, header and
     * indices are kept.
     */
    public void reset() {
        variaveisCusto = new VariaveisCusto();
        msgAvisos.clear();
    }

    public Collection<String> getMsgAvisos() {
        // Returns the live list; later warnings appear in it and reset empties it.
        return msgAvisos;
    }

    /**
     * Unlike reset, replaces the list, so a collection obtained earlier keeps its old messages.
     */
    public void cleanMsgAvisos() {
        msgAvisos = new ArrayList<String>();
    }

    /**
     * Registers every type, for the cost calculation.
     */
    private void inicializaContextoFormula() throws Exception {
        inicializaContextoFormula(TipoContexto.TODOS);
    }

    public void inicializaContextoFormula(final TipoContexto tipoContexto) throws Exception {
        if (contextInitialized) {
            return;
        }

        final EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
        EntityDAO entity;

        regInfoProd = new ProcessorUtils.RegistryInfo();

        entity = dwfEntity.getDAOInstance("Produto");
        avaliador.registryType("queProd", entity, regInfoProd);

        entity = dwfEntity.getDAOInstance("EmpresaFinanceiro");
        avaliador.registryType("queEmp", entity);

        if ((tipoContexto == TipoContexto.CUSTOS) || (tipoContexto == TipoContexto.TODOS)) {
            regInfoCab = new ProcessorUtils.RegistryInfo();
            // Each alias/reference pair lets formulas read a field of a related entity on queCab
            // under a short name; for example, Parceiro.CODTIPPARC is read as CODTIPPARC.
            regInfoCab.addFieldAlias("Parceiro.CODTIPPARC", "CODTIPPARC");
            regInfoCab.addReferenceField("Parceiro.CODTIPPARC");
            regInfoCab.addFieldAlias("TipoOperacao.TEMPIS", "TEMPIS");
            regInfoCab.addReferenceField("TipoOperacao.TEMPIS");
            regInfoCab.addFieldAlias("TipoOperacao.TEMCOFINS", "TEMCOFINS");
            regInfoCab.addReferenceField("TipoOperacao.TEMCOFINS");

            entity = dwfEntity.getDAOInstance("CabecalhoNota");
            avaliador.registryType("queCab", entity, regInfoCab);

            regInfoItens = new ProcessorUtils.RegistryInfo();
            // VLRLIQ is exposed on queItens as a Double calculated field whose resolver returns 0
            // for every item.
            regInfoItens.addCalculatedField(new ProcessorUtils.CalculatedField("VLRLIQ", "Double", new ProcessorUtils.CalculatedField.Resolver() {
                @Override
                public Object resolve(final DynamicVO vo) {
                    return Double.valueOf(0);
                }
            }));

            entity = dwfEntity.getDAOInstance("ItemNota");
            avaliador.registryType("queItens", entity, regInfoItens);

            entity = dwfEntity.getDAOInstance("GrupoProduto");
            avaliador.registryType("queGrupo", entity);

            regInfoVend = new ProcessorUtils.RegistryInfo();
            regInfoVend.addFieldAlias("FormulasComissao.VENDAREGPROP", "VENDAREGPROP");
            regInfoVend.addReferenceField("FormulasComissao.VENDAREGPROP");

            entity = dwfEntity.getDAOInstance("Vendedor");
            avaliador.registryType("queVend", entity, regInfoVend);

            // SQL-backed types are registered from the text of a query file; the matching
            // statements used at run time are built separately by the getSql methods below.
            ConstrutorExpressoesHelper.registryTypeSql(avaliador, "quePesoNota", ConstrutorExpressoesHelper.loadQueryFile(getClass(), "quePesos.sql"));

            regInfoGer = new ProcessorUtils.RegistryInfo();
            // The manager query is extended with the additional fields defined for table TGFVEN
            // under alias V; the resulting text is kept in queGerComAdicionais for getSqlGer.
            queGerComAdicionais = ConstrutorExpressoesHelper.addCamposAdicionais(AvaliadorFormulaComissao.class, "queGer.sql", "TGFVEN", "V");
            ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queGer", queGerComAdicionais.toString(), regInfoGer);

            entity = dwfEntity.getDAOInstance("TipoOperacao");
            avaliador.registryType("queTOP", entity);

            ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queCustoOrigem", ConstrutorExpressoesHelper.loadQueryFile(getClass(), "queCustoOrigem.sql"));

            ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queCustoDev", ConstrutorExpressoesHelper.loadQueryFile(getClass(), "queCustoDev.sql"));

            // The tax query runs here with every key set to -1 only to read its result metadata.
            // All nine tax types are registered with that same column layout; the rows are never
            // read.
            JdbcWrapper jdbcWrapper = null;
            try {
                jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                final NativeSql sql = new NativeSql(jdbcWrapper);
                sql.loadSql(getClass(), "AvaliadorPrecoCusto_queTGFDIN.sql");
                sql.setNamedParameter("NUNOTA", BigDecimal.valueOf(-1));
                sql.setNamedParameter("SEQUENCIA", BigDecimal.valueOf(-1));
                sql.setNamedParameter("CODIMP", BigDecimal.valueOf(-1));

                final ResultSet rset = sql.executeQuery();
                final ResultSetMetaData rsmdDIN = rset.getMetaData();
                avaliador.registryType("queTGFDINICMS", rsmdDIN);
                avaliador.registryType("queTGFDINST", rsmdDIN);
                avaliador.registryType("queTGFDINIPI", rsmdDIN);
                avaliador.registryType("queTGFDINISS", rsmdDIN);
                avaliador.registryType("queTGFDININSS", rsmdDIN);
                avaliador.registryType("queTGFDINPIS", rsmdDIN);
                avaliador.registryType("queTGFDINCOFINS", rsmdDIN);
                avaliador.registryType("queTGFDINIRF", rsmdDIN);
                avaliador.registryType("queTGFDINCSSL", rsmdDIN);

                // The statement is released inside the try, and the session is closed in the
                // finally even when the query fails.
                NativeSql.releaseResources(sql);
            } finally {
                JdbcWrapper.closeSession(jdbcWrapper);
            }
        }

        // Set only at the end, so a failure part-way leaves the flag false and the next call
        // registers again from the start.
        contextInitialized = true;
    }

    public AvaliadorFormula getAvaliador() {
        return avaliador;
    }

    /**
     * Lazily builds and caches the origin-cost statement under key queCustoOrigem. Once the
     * statement is cached, the jdbc argument of later calls is ignored and the cached statement is
     * reused with whatever jdbc created it.
     */
    private NativeSql getSqlCustoOrigem(final JdbcWrapper jdbc) throws Exception {
        NativeSql queCustoOrigem = (NativeSql) cacheAvaliador.get("queCustoOrigem");
        if (queCustoOrigem == null) {
            queCustoOrigem = new NativeSql(jdbc);
            queCustoOrigem.loadSql(getClass(), "queCustoOrigem.sql");
            queCustoOrigem.setReuseStatements(true);
            // The helper's block and comment removal is applied once before caching, so every
            // later execution uses the processed text.
            ConstrutorExpressoesHelper.removeBlockAndComments(queCustoOrigem);
            cacheAvaliador.put("queCustoOrigem", queCustoOrigem);
        }
        return queCustoOrigem;
    }

    private NativeSql getSqlPesoNota(final JdbcWrapper jdbc) throws Exception {
        NativeSql quePesoNota = (NativeSql) cacheAvaliador.get("quePesoNota");
        if (quePesoNota == null) {
            quePesoNota = new NativeSql(jdbc);
            quePesoNota.loadSql(getClass(), "quePesos.sql");
            quePesoNota.setReuseStatements(true);
            ConstrutorExpressoesHelper.removeBlockAndComments(quePesoNota);
            cacheAvaliador.put("quePesoNota", quePesoNota);
        }

        return quePesoNota;
    }

    private NativeSql getSqlCustoDev(final JdbcWrapper jdbc) throws Exception {
        NativeSql queCustoDev = (NativeSql) cacheAvaliador.get("queCustoDev");
        if (queCustoDev == null) {
            queCustoDev = new NativeSql(jdbc);
            queCustoDev.loadSql(getClass(), "queCustoDev.sql");
            queCustoDev.setReuseStatements(true);
            ConstrutorExpressoesHelper.removeBlockAndComments(queCustoDev);
            cacheAvaliador.put("queCustoDev", queCustoDev);
        }
        return queCustoDev;
    }

    /**
     * Same caching pattern. The two calls on the named sections COM_KIT_IND and SEM_KIT_IND are
     * applied once, before the statement is cached.
     */
    private NativeSql getSqlSomaIte(final JdbcWrapper jdbc) throws Exception {
        NativeSql queSomaIte = (NativeSql) cacheAvaliador.get("queSomaIte");
        if (queSomaIte == null) {
            queSomaIte = new NativeSql(jdbc);
            queSomaIte.loadSql(getClass(), "impostos/queSomaIte.sql");
            queSomaIte.setReuseStatements(true);
            queSomaIte.removeSQLBlock("COM_KIT_IND");
            queSomaIte.removeSQLComment("SEM_KIT_IND");
            cacheAvaliador.put("queSomaIte", queSomaIte);
        }

        return queSomaIte;
    }

    /**
     * Builds the manager statement from queGerComAdicionais. If inicializaContextoFormula has not
     * run, that field is still null and this call fails.
     */
    private NativeSql getSqlGer(final JdbcWrapper jdbc) throws Exception {
        NativeSql queGer = (NativeSql) cacheAvaliador.get("queGer");
        if (queGer == null) {
            queGer = new NativeSql(jdbc);
            queGer.appendSql(queGerComAdicionais.toString());
            ConstrutorExpressoesHelper.removeBlockAndComments(queGer);
            queGer.setReuseStatements(true);
            cacheAvaliador.put("queGer", queGer);
        }

        return queGer;
    }

    /**
     * Average term of the note: each installment's day count is weighted by its value. With 100
     * due in 30 days and 300 due in 60 days, the result is (100*30 + 300*60) / 400 = 52.5.
     * Installments with DESDOBDUPL K or F and zero-value installments are left out.
     */
    private NativeSql getSqlPrazoMedio(final JdbcWrapper jdbc) throws Exception {
        NativeSql quePrazoMedio = (NativeSql) cacheAvaliador.get("quePrazoMedio");
        if (quePrazoMedio == null) {
            quePrazoMedio = new NativeSql(jdbc);
            quePrazoMedio.appendSql(" SELECT ");
            quePrazoMedio.appendSql("	SUM(VLRDESDOB * ${EXPR_DT_CUSTO}) / SUM(VLRDESDOB) AS PRZMED");
            quePrazoMedio.appendSql(" FROM TGFFIN");
            quePrazoMedio.appendSql(" WHERE");
            quePrazoMedio.appendSql("	NUNOTA = :NUNOTA");
            quePrazoMedio.appendSql("	AND (DESDOBDUPL IS NULL OR DESDOBDUPL NOT IN ('K', 'F'))");
            quePrazoMedio.appendSql("	AND VLRDESDOB <> 0");

            quePrazoMedio.setReuseStatements(true);

            // The date expression is substituted only when the statement is first built. The
            // fDtPAtuCust value and dialect of that first call stay in the cached text for every
            // instance that shares the cache.
            if (fDtPAtuCust == 0) {
                if (jdbc.getDialect() == 1) {
                    StringUtils.replaceString("${EXPR_DT_CUSTO}", "DATEDIFF(DAY, DTNEG, DTVENC)", quePrazoMedio.getSqlBuf(), false);
                } else {
                    StringUtils.replaceString("${EXPR_DT_CUSTO}", "(DTVENC - DTNEG)", quePrazoMedio.getSqlBuf(), false);
                }
            } else if (fDtPAtuCust == 1) {
                if (jdbc.getDialect() == 1) {
                    StringUtils.replaceString("${EXPR_DT_CUSTO}", "DATEDIFF(DAY, nullValue(DTENTSAI, DTNEG), DTVENC)", quePrazoMedio.getSqlBuf(), false);
                } else {
                    StringUtils.replaceString("${EXPR_DT_CUSTO}", "(DTVENC - nullValue(DTENTSAI, DTNEG))", quePrazoMedio.getSqlBuf(), false);
                }
            } else {
                if (jdbc.getDialect() == 1) {
                    StringUtils.replaceString("${EXPR_DT_CUSTO}", "DATEDIFF(DAY, DHMOV, DTVENC)", quePrazoMedio.getSqlBuf(), false);
                } else {
                    StringUtils.replaceString("${EXPR_DT_CUSTO}", "(DTVENC - DHMOV)", quePrazoMedio.getSqlBuf(), false);
                }
            }

            cacheAvaliador.put("quePrazoMedio", quePrazoMedio);
        }
        return quePrazoMedio;
    }

    /**
     * ICMS has its own query file with no CODIMP parameter; every other tax goes through
     * getSqlTgfDin.
     */
    private NativeSql getSqlTgfDinIcms(final JdbcWrapper jdbc) throws Exception {
        NativeSql queTGFDINICMS = (NativeSql) cacheAvaliador.get("queTGFDINICMS");
        if (queTGFDINICMS == null) {
            queTGFDINICMS = new NativeSql(jdbc);
            queTGFDINICMS.loadSql(getClass(), "AvaliadorPrecoCusto_queTGFDINICMS.sql");
            queTGFDINICMS.setReuseStatements(true);
            ConstrutorExpressoesHelper.removeBlockAndComments(queTGFDINICMS);
            cacheAvaliador.put("queTGFDINICMS", queTGFDINICMS);
        }
        return queTGFDINICMS;
    }

    /**
     * A single cached statement serves all eight remaining tax types. Callers rebind CODIMP before
     * each use and close the previous ResultSet first.
     */
    private NativeSql getSqlTgfDin(final JdbcWrapper jdbc) throws Exception {
        NativeSql queTGFDIN = (NativeSql) cacheAvaliador.get("queTGFDIN");
        if (queTGFDIN == null) {
            queTGFDIN = new NativeSql(jdbc);
            queTGFDIN.loadSql(getClass(), "AvaliadorPrecoCusto_queTGFDIN.sql");
            queTGFDIN.setReuseStatements(true);
            ConstrutorExpressoesHelper.removeBlockAndComments(queTGFDIN);
            cacheAvaliador.put("queTGFDIN", queTGFDIN);
        }
        return queTGFDIN;
    }

    /**
     * Computes the costs of one note item and, when info.isAtualizarCustos() is true, writes them
     * out. Preconditions: inicializaIndices has run for the item's note, and the item VO carries
     * its Produto and Produto.GrupoProduto. Results go into the info cost fields, which the
     * setters clamp at zero and round. Two early returns skip both persistence and the final
     * variable update: a sale or requisition return whose origins are all on the same day, and a
     * purchase return whose origin has no cost.
     */
    public void calcularCustoItem(final InfoAvaliadorPrecoCusto info, final JdbcWrapper jdbc) throws Exception {
        final EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();

        final BigDecimal nuNota = info.getItemNotaVO().asBigDecimal("NUNOTA");
        final BigDecimal sequencia = info.getItemNotaVO().asBigDecimal("SEQUENCIA");

        // Publishes the note number as a thread property; this method does not clear it.
        ThreadProperties.setThreadProperty("NUNOTA_PARA_IMPOSTO", nuNota);

        final DynamicVO produtoVO = (DynamicVO) info.getItemNotaVO().asDymamicVO("Produto");

        // REVENDA COM SUBSTITUIÇÃO TRIBULTARIA
        final boolean booRevendaCSubst = "C".equals(produtoVO.asString("TIPSUBST"));

        // Per-unit ICMS and ICMS rate of the item; both stay 0 for resale under tax substitution.
        double vlrICM = 0.0d;
        double aliquota = 0.0d;

        // TIPMOV E, D and L set the return types; any other value keeps the tipoNota the caller
        // left in info, which defaults to normal.
        final String tipMov = topVO.asString("TIPMOV");

        if ("E".equals(tipMov)) {
            info.tipoNota = TipoNota.devolucaoCompra;
        } else if ("D".equals(tipMov)) {
            info.tipoNota = TipoNota.devolucaoVenda;
        } else if ("L".equals(tipMov)) {
            // Nota de Devolução de Requisição
            info.tipoNota = TipoNota.devolucaoRequisicao;
        }

        // Características da nota de complemento
        if ("S".equals(topVO.asString("COMPLEMENTO"))) {
            // A complement note that does not move stock (ATUALESTOQUE 0) complements value;
            // otherwise it complements quantity. complementoIcms is true only when the item has no
            // total but has ICMS, and it later makes SINAL -1 on the item-cost row.
            if (info.getItemNotaVO().asInt("ATUALESTOQUE") == 0) {
                info.tipoNota = TipoNota.complementoVlr;
                // | Complementando valor de ICMS
                if ((info.getItemNotaVO().asDouble("VLRTOT") == 0) && (info.getItemNotaVO().asDouble("VLRICMS") != 0)) {
                    info.complementoIcms = true;
                } else {
                    info.complementoIcms = false;
                }
            } else {
                info.tipoNota = TipoNota.complementoQtd;
            }
        }

        // Características da nota de bonificação
        if ("S".equals(topVO.asString("BONIFICACAO"))) {
            // Checked last, so bonification overrides every earlier choice; for example, TIPMOV D
            // with BONIFICACAO S ends as bonificacao.
            info.tipoNota = TipoNota.bonificacao;
        }

        // Must come before getSqlGer below and before any instantiateType, since both depend on
        // the registered types and on queGerComAdicionais.
        inicializaContextoFormula();

        // Only the first row is used. When the query returns no row, queCustoOrigem is not
        // instantiated for this item; queCustoDev below follows the same rule.
        final NativeSql queCustoOrigem = getSqlCustoOrigem(jdbc);
        queCustoOrigem.setNamedParameter("NUNOTA", nuNota);
        queCustoOrigem.setNamedParameter("SEQUENCIA", sequencia);
        queCustoOrigem.setNamedParameter("CODPROD", info.getItemNotaVO().asBigDecimal("CODPROD"));
        queCustoOrigem.setNamedParameter("CODEMP", info.getCodEmp());
        queCustoOrigem.setNamedParameter("CODLOCAL", info.getCodLocal());
        queCustoOrigem.setNamedParameter("CONTROLE", info.getControle());

        final ResultSet rsQueCustoOrigem = queCustoOrigem.executeQuery();
        if (rsQueCustoOrigem.next()) {
            avaliador.instantiateType("queCustoOrigem", rsQueCustoOrigem.getMetaData(), rsQueCustoOrigem);
        }
        JdbcUtils.closeResultSet(rsQueCustoOrigem);

        final NativeSql queCustoDev = getSqlCustoDev(jdbc);
        queCustoDev.setNamedParameter("NUNOTA", nuNota);
        queCustoDev.setNamedParameter("SEQUENCIA", sequencia);
        queCustoDev.setNamedParameter("CODPROD", info.getItemNotaVO().asBigDecimal("CODPROD"));
        queCustoDev.setNamedParameter("CODEMP", info.getCodEmp());
        queCustoDev.setNamedParameter("CODLOCAL", info.getCodLocal());
        queCustoDev.setNamedParameter("CONTROLE", info.getControle());

        final ResultSet rsQueCustoDev = queCustoDev.executeQuery();
        boolean hasCustoDev = rsQueCustoDev.next();

        if (hasCustoDev) {
            avaliador.instantiateType("queCustoDev", rsQueCustoDev.getMetaData(), rsQueCustoDev);
        }

        JdbcUtils.closeResultSet(rsQueCustoDev);

        // Unlike the origin and return queries, each tax type is instantiated even when no row
        // exists: the metadata is kept and a null ResultSet is passed.
        NativeSql sqlICMS = getSqlTgfDinIcms(jdbc);
        sqlICMS.setNamedParameter("NUNOTA", nuNota);
        sqlICMS.setNamedParameter("SEQUENCIA", sequencia);

        ResultSet rsICMS = sqlICMS.executeQuery();
        ResultSetMetaData rsmdICMS = rsICMS.getMetaData();
        if (!rsICMS.next()) {
            rsICMS = null;
        }
        avaliador.instantiateType("queTGFDINICMS", rsmdICMS, rsICMS);
        JdbcUtils.closeResultSet(rsICMS);

        // The remaining eight tax types reuse the shared statement, with CODIMP 2 to 9 in the
        // order below. Each ResultSet is closed before the next rebinding, because the statement
        // is shared.
        NativeSql sqlST = getSqlTgfDin(jdbc);
        sqlST.setNamedParameter("NUNOTA", nuNota);
        sqlST.setNamedParameter("SEQUENCIA", sequencia);
        sqlST.setNamedParameter("CODIMP", BigDecimal.valueOf(2));

        ResultSet rsST = sqlST.executeQuery();
        ResultSetMetaData rsmdST = rsST.getMetaData();
        if (!rsST.next()) {
            rsST = null;
        }

        avaliador.instantiateType("queTGFDINST", rsmdST, rsST);
        JdbcUtils.closeResultSet(rsST);

        NativeSql sqlIPI = getSqlTgfDin(jdbc);
        sqlIPI.setNamedParameter("NUNOTA", nuNota);
        sqlIPI.setNamedParameter("SEQUENCIA", sequencia);
        sqlIPI.setNamedParameter("CODIMP", BigDecimal.valueOf(3));

        ResultSet rsIPI = sqlIPI.executeQuery();
        ResultSetMetaData rsmdIPI = rsIPI.getMetaData();
        if (!rsIPI.next()) {
            rsIPI = null;
        }

        avaliador.instantiateType("queTGFDINIPI", rsmdIPI, rsIPI);
        JdbcUtils.closeResultSet(rsIPI);

        NativeSql sqlISS = getSqlTgfDin(jdbc);
        sqlISS.setNamedParameter("NUNOTA", nuNota);
        sqlISS.setNamedParameter("SEQUENCIA", sequencia);
        sqlISS.setNamedParameter("CODIMP", BigDecimal.valueOf(4));

        ResultSet rsISS = sqlISS.executeQuery();
        ResultSetMetaData rsmdISS = rsISS.getMetaData();
        if (!rsISS.next()) {
            rsISS = null;
        }

        avaliador.instantiateType("queTGFDINISS", rsmdISS, rsISS);
        JdbcUtils.closeResultSet(rsISS);

        NativeSql sqlINSS = getSqlTgfDin(jdbc);
        sqlINSS.setNamedParameter("NUNOTA", nuNota);
        sqlINSS.setNamedParameter("SEQUENCIA", sequencia);
        sqlINSS.setNamedParameter("CODIMP", BigDecimal.valueOf(5));

        ResultSet rsINSS = sqlINSS.executeQuery();
        ResultSetMetaData rsmdINSS = rsINSS.getMetaData();
        if (!rsINSS.next()) {
            rsINSS = null;
        }

        avaliador.instantiateType("queTGFDININSS", rsmdINSS, rsINSS);
        JdbcUtils.closeResultSet(rsINSS);

        NativeSql sqlPIS = getSqlTgfDin(jdbc);
        sqlPIS.setNamedParameter("NUNOTA", nuNota);
        sqlPIS.setNamedParameter("SEQUENCIA", sequencia);
        sqlPIS.setNamedParameter("CODIMP", BigDecimal.valueOf(6));

        ResultSet rsPIS = sqlPIS.executeQuery();
        ResultSetMetaData rsmdPIS = rsPIS.getMetaData();
        if (!rsPIS.next()) {
            rsPIS = null;
        }

        avaliador.instantiateType("queTGFDINPIS", rsmdPIS, rsPIS);
        JdbcUtils.closeResultSet(rsPIS);

        NativeSql sqlCOFINS = getSqlTgfDin(jdbc);
        sqlCOFINS.setNamedParameter("NUNOTA", nuNota);
        sqlCOFINS.setNamedParameter("SEQUENCIA", sequencia);
        sqlCOFINS.setNamedParameter("CODIMP", BigDecimal.valueOf(7));

        ResultSet rsCOFINS = sqlCOFINS.executeQuery();
        ResultSetMetaData rsmdCOFINS = rsCOFINS.getMetaData();
        if (!rsCOFINS.next()) {
            rsCOFINS = null;
        }

        avaliador.instantiateType("queTGFDINCOFINS", rsmdCOFINS, rsCOFINS);
        JdbcUtils.closeResultSet(rsCOFINS);

        NativeSql sqlIRF = getSqlTgfDin(jdbc);
        sqlIRF.setNamedParameter("NUNOTA", nuNota);
        sqlIRF.setNamedParameter("SEQUENCIA", sequencia);
        sqlIRF.setNamedParameter("CODIMP", BigDecimal.valueOf(8));

        ResultSet rsIRF = sqlIRF.executeQuery();
        ResultSetMetaData rsmdIRF = rsIRF.getMetaData();
        if (!rsIRF.next()) {
            rsIRF = null;
        }

        avaliador.instantiateType("queTGFDINIRF", rsmdIRF, rsIRF);
        JdbcUtils.closeResultSet(rsIRF);

        NativeSql sqlCSSL = getSqlTgfDin(jdbc);
        sqlCSSL.setNamedParameter("NUNOTA", nuNota);
        sqlCSSL.setNamedParameter("SEQUENCIA", sequencia);
        sqlCSSL.setNamedParameter("CODIMP", BigDecimal.valueOf(9));

        ResultSet rsCSSL = sqlCSSL.executeQuery();
        ResultSetMetaData rsmdCSSL = rsCSSL.getMetaData();
        if (!rsCSSL.next()) {
            rsCSSL = null;
        }

        avaliador.instantiateType("queTGFDINCSSL", rsmdCSSL, rsCSSL);
        JdbcUtils.closeResultSet(rsCSSL);

        // Raw item values are copied into the variables so formulas can read them alongside the
        // computed ones.
        variaveisCusto.vlrIte = info.getItemNotaVO().asDouble("VLRUNIT");
        variaveisCusto.qtdIte = info.getItemNotaVO().asDouble("QTDNEG");
        variaveisCusto.vlrXQtd = info.getItemNotaVO().asDouble("VLRTOT");
        variaveisCusto.vlrSub = info.getItemNotaVO().asDouble("VLRSUBST");
        variaveisCusto.vlrIPI = info.getItemNotaVO().asDouble("VLRIPI");
        variaveisCusto.vlrDesc = info.getItemNotaVO().asDouble("VLRDESC");
        variaveisCusto.casasDecimais = fCustoDecimal;

        double totalDiaComICM = 0.0d;
        double totalDiaSemICM = 0.0d;
        double vlrPro = 0.0d;

        // With zero quantity, the item total and unit value are taken as they are, which avoids
        // dividing by zero. Otherwise total = VLRTOT, plus VLRIPI unless the CFOP is in the list
        // below, plus VLRSUBST minus VLRDESC, divided by quantity. Example: 1000 + 100 + 50 - 30 =
        // 1120 over 10 units gives vlrPro 112.
        if (info.getItemNotaVO().asDouble("QTDNEG") == 0.0d) {
            totalDiaComICM = info.getItemNotaVO().asDouble("VLRTOT");
            vlrPro = info.getItemNotaVO().asDouble("VLRUNIT");
        } else {
            final int codCFO = info.getItemNotaVO().asInt("CODCFO");
            // CFOPs que não somam o IPI
            if ((codCFO == 111) || (codCFO == 211) || (codCFO == 1101) || (codCFO == 2101)) {
                totalDiaComICM = info.getItemNotaVO().asDouble("VLRTOT");
            } else {
                totalDiaComICM = info.getItemNotaVO().asDouble("VLRTOT") + info.getItemNotaVO().asDouble("VLRIPI");
            }

            totalDiaComICM += (info.getItemNotaVO().asDouble("VLRSUBST") - info.getItemNotaVO().asDouble("VLRDESC"));

            vlrPro = BigDecimalUtil.getRoundedDouble(totalDiaComICM / info.getItemNotaVO().asDouble("QTDNEG"), fCustoDecimal);
        }

        variaveisCusto.vlrPro = vlrPro;

        // Both totals are scaled by indiceTot and rounded to 2 places; the ICMS-free total also
        // removes item ICMS scaled by indiceICMS. Example: 1120 * 1.05 = 1176.00; minus 180 * 1
        // gives 996.00.
        variaveisCusto.totalComICM = BigDecimalUtil.getRoundedDouble(totalDiaComICM * indiceTot, 2);
        variaveisCusto.totalSemICM = BigDecimalUtil.getRoundedDouble((totalDiaComICM * indiceTot) - (info.getItemNotaVO().asDouble("VLRICMS") * indiceICMS), 2);

        // The product's pricing formula is used unless cost is per company and the company-formula
        // flag is on, in which case a non-null CODFORMPREC on the company wins. A code of 0 means
        // no formula, so formulaPrecVO stays null.
        BigDecimal codForm = produtoVO.asBigDecimalOrZero("CODFORMPREC");
        if (fCustoPorEmpresa && booUsaFormEmp) {
            final DynamicVO empresaVO = (DynamicVO) dwfEntity.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", info.getCodEmp());
            if (empresaVO.asBigDecimal("CODFORMPREC") != null) {
                codForm = empresaVO.asBigDecimalOrZero("CODFORMPREC");
            }
        }

        DynamicVO formulaPrecVO = null;
        if (codForm.intValue() != 0) {
            formulaPrecVO = (DynamicVO) dwfEntity.findEntityByPrimaryKeyAsVO("FormulaPrecificacao", codForm);
        }

        // For substitution resale, ICMS, rate and sale rate are all zero. Otherwise unit ICMS is
        // VLRICMS / QTDNEG, or 0 for zero quantity.
        if (booRevendaCSubst) {
            vlrICM = 0.0d;
            aliquota = 0.0d;
            variaveisCusto.aliqVenda = 0.0d;
        } else {
            if (info.getItemNotaVO().asDouble("QTDNEG") == 0.0d) {
                vlrICM = 0.0d;
            } else {
                vlrICM = info.getItemNotaVO().asDouble("VLRICMS") / info.getItemNotaVO().asDouble("QTDNEG");
            }

            aliquota = info.getItemNotaVO().asDouble("ALIQICMS");
            variaveisCusto.aliqVenda = 0.0d;

            // The sale ICMS rate is fetched from the tax helper only when one of the five formula
            // texts, uppercased, mentions ALIQVENDA; otherwise it stays 0.
            if (formulaPrecVO != null) {
                final String strFormula = StringUtils.getNullAsEmpty(formulaPrecVO.asString("FORMULA")).toUpperCase();
                final String strForCusRep = StringUtils.getNullAsEmpty(formulaPrecVO.asString("FORCUSREP")).toUpperCase();
                final String strForCusComICMS = StringUtils.getNullAsEmpty(formulaPrecVO.asString("FORCUSCOMICMS")).toUpperCase();
                final String strForCusSemICMS = StringUtils.getNullAsEmpty(formulaPrecVO.asString("FORCUSSEMICMS")).toUpperCase();
                final String strForCusVariavel = StringUtils.getNullAsEmpty(formulaPrecVO.asString("FORCUSVARIAVEL")).toUpperCase();

                if ((strFormula.indexOf("ALIQVENDA") > -1) || (strForCusRep.indexOf("ALIQVENDA") > -1) || (strForCusComICMS.indexOf("ALIQVENDA") > -1) || (strForCusSemICMS.indexOf("ALIQVENDA") > -1) || (strForCusVariavel.indexOf("ALIQVENDA") > -1)) {
                    final ImpostosHelpper imp = new ImpostosHelpper();
                    variaveisCusto.aliqVenda = imp.getVlrAliqVenda(cabVO.asBigDecimal("CODEMP"), info.getItemNotaVO().asBigDecimal("CODPROD")).doubleValue();
                }
            }
        }

        variaveisCusto.vlrICM = vlrICM;
        variaveisCusto.aliqICM = aliquota;

        // Default costs used when no formula overrides them: cusCom = vlrPro * indTot and cusSem =
        // cusCom - vlrICM * indICMS. cusGer is cusSem minus VLRUNIT * taxaJuros * prazoMedio /
        // 3000. Example: vlrPro 112, indTot 1.05, vlrICM 18, indICMS 1 give 117.6 and 99.6;
        // VLRUNIT 100, rate 2 and 30 days subtract 2, so cusGer is 97.6.
        info.setCusSemCal((vlrPro * indiceTot) - (vlrICM * indiceICMS));
        info.setCusComCal(vlrPro * indiceTot);
        info.setCusVarCal(0);
        info.setCusRepCal(info.getItemNotaVO().asDouble("VLRUNIT")); // Acumulado

        info.setCusGerCal(info.getCusSemCal() - info.getItemNotaVO().asDouble("VLRUNIT") * taxaJuros * prazoMedio / 3000d); // Acumulado

        // DADOS ÚLTIMA ENTRADA
        variaveisCusto.cusMed = 0.0d;
        // Zeroed for each item before the formulas run; setCustoMedio is the only method here that
        // loads them.
        variaveisCusto.cusMedComIcm = 0.0d;
        variaveisCusto.cusMedSemIcm = 0.0d;

        // The previous costs are zeroed for each item. They are filled from the latest cost row
        // before the cost day only when the anterior-cost parameter is on or the quantity is zero,
        // and they stay 0 when no such row exists.
        variaveisCusto.antCusComICM = 0.0d;
        variaveisCusto.antCusSemICM = 0.0d;
        variaveisCusto.antCusVar = 0.0d;
        variaveisCusto.antCusRep = 0.0d;
        variaveisCusto.antCusGer = 0.0d;
        variaveisCusto.antCusMed = 0.0d;
        variaveisCusto.antCusMedComIcm = 0.0d;
        variaveisCusto.antCusMedSemIcm = 0.0d;
        if (booUsaAntCus || (info.getItemNotaVO().asDouble("QTDNEG") == 0)) {
            final Collection<DynamicVO> custos = getUltimoCusto(info, true);
            if (!custos.isEmpty()) {
                // The finder limits rows to the single latest DTATUAL for the key, so the first
                // element is that cost.
                final DynamicVO custoVO = custos.iterator().next();
                variaveisCusto.antCusComICM = custoVO.asDouble("ENTRADACOMICMS");
                variaveisCusto.antCusSemICM = custoVO.asDouble("ENTRADASEMICMS");
                variaveisCusto.antCusVar = custoVO.asDouble("CUSVARIAVEL");
                variaveisCusto.antCusRep = custoVO.asDouble("CUSREP");
                variaveisCusto.antCusGer = custoVO.asDouble("CUSGER");
                variaveisCusto.antCusMed = custoVO.asDouble("CUSMED");
                variaveisCusto.antCusMedComIcm = custoVO.asDouble("CUSMEDICM");
                variaveisCusto.antCusMedSemIcm = custoVO.asDouble("CUSSEMICM");
            }
        }

        // The evaluator receives the variables through setPlainFields, and the method calls it
        // again after every later change so each formula sees current values.
        avaliador.setPlainFields(variaveisCusto, VariaveisCusto.class);

        // Entity types are instantiated with the current item, header, product, group and seller.
        // The same RegistryInfo objects used at registration are passed, so aliases and calculated
        // fields resolve.
        EntityDAO entity;
        entity = dwfEntity.getDAOInstance("ItemNota");
        avaliador.instantiateType("queItens", entity, info.getItemNotaVO(), regInfoItens);
        entity = dwfEntity.getDAOInstance("CabecalhoNota");
        avaliador.instantiateType("queCab", entity, cabVO, regInfoCab);
        entity = dwfEntity.getDAOInstance("Produto");
        avaliador.instantiateType("queProd", entity, info.getItemNotaVO().asDymamicVO("Produto"), regInfoProd);
        entity = dwfEntity.getDAOInstance("GrupoProduto");
        avaliador.instantiateType("queGrupo", entity, info.getItemNotaVO().asDymamicVO("Produto.GrupoProduto"));
        entity = dwfEntity.getDAOInstance("Vendedor");
        avaliador.instantiateType("queVend", entity, cabVO.asDymamicVO("Vendedor"), regInfoVend);

        // The company VO taken from the header gets its percentage fields overwritten from the
        // TGFCGM row for the cost date before it is exposed as queEmp. The header's own copy of
        // the company therefore changes too.
        DynamicVO empresaVO = (DynamicVO) (cabVO.asDymamicVO("Empresa.EmpresaFinanceiro"));

        final NativeSql queTGFCGM = getSqlTGFCGM(jdbc);
        queTGFCGM.setNamedParameter("CODEMP", empresaVO.asBigDecimal("CODEMP"));
        queTGFCGM.setNamedParameter("DTREF", info.getDtCusto());

        final ResultSet rsTGFCGM = queTGFCGM.executeQuery();
        if (rsTGFCGM.next()) {
            carregarDadosTGFCGM(rsTGFCGM, empresaVO);
        }
        JdbcUtils.closeResultSet(rsTGFCGM);

        entity = dwfEntity.getDAOInstance("EmpresaFinanceiro");
        avaliador.instantiateType("queEmp", entity, empresaVO);
        entity = dwfEntity.getDAOInstance("TipoOperacao");
        avaliador.instantiateType("queTOP", entity, cabVO.asDymamicVO("TipoOperacao"));

        final NativeSql quePesoNota = getSqlPesoNota(jdbc);
        quePesoNota.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
        final ResultSet rsQuePesoNota = quePesoNota.executeQuery();
        if (rsQuePesoNota.next()) {
            avaliador.instantiateType("quePesoNota", rsQuePesoNota.getMetaData(), rsQuePesoNota);
        }
        JdbcUtils.closeResultSet(rsQuePesoNota);

        // Looks up the manager of the header's seller; the header must have a Vendedor.
        final NativeSql queGer = getSqlGer(jdbc);
        queGer.setNamedParameter("CODGER", cabVO.asDymamicVO("Vendedor").asBigDecimal("CODGER"));
        final ResultSet rsQueGer = queGer.executeQuery();
        if (rsQueGer.next()) {
            avaliador.instantiateType("queGer", rsQueGer.getMetaData(), rsQueGer, regInfoGer);
        }
        JdbcUtils.closeResultSet(rsQueGer);

        // The default costs are pushed first so each formula can refer to them. The formulas then
        // run in a fixed order: FORMULA for the managerial cost, then replacement, with-ICMS,
        // without-ICMS and variable. Each result is pushed before the next formula, so later
        // formulas see earlier results.
        if (formulaPrecVO != null) {
            variaveisCusto.cusComICM = info.getCusComCal();
            variaveisCusto.cusSemICM = info.getCusSemCal();
            variaveisCusto.cusVar = info.getCusVarCal();
            variaveisCusto.cusRep = info.getCusRepCal();
            variaveisCusto.cusGer = info.getCusGerCal();

            avaliador.setPlainFields(variaveisCusto, VariaveisCusto.class);

            // Quando ativo, fórmula com resultado inválido gera custo zero em vez de erro
            final boolean avaliarFormulaErradaComoZero = MGECoreParameter.getParameterAsBoolean("mgecom.avalia.formula.custo.errada.como.zero");

            if (!StringUtils.isEmpty(formulaPrecVO.asString("FORMULA"))) {
                String cusGerCal = null;
                try {
                    cusGerCal = avaliarFormula(formulaPrecVO.asString("FORMULA")).toString();
                    info.setCusGerCal(BigDecimalUtil.valueOf(cusGerCal).doubleValue());
                } catch (final NumberFormatException e) {
                    if (avaliarFormulaErradaComoZero) {
                        info.setCusGerCal(0d);
                    } else {
                        lancaErroAvaliacaoFormula(cusGerCal, "Fórmula Custo Gerencial", codForm, formulaPrecVO.asString("DESCRFORM"));
                    }
                }

                variaveisCusto.cusGer = info.getCusGerCal();
                avaliador.setPlainFields(variaveisCusto, VariaveisCusto.class);
            }

            if (!StringUtils.isEmpty(formulaPrecVO.asString("FORCUSREP"))) {
                String cusRepCal = null;
                try {
                    cusRepCal = avaliarFormula(formulaPrecVO.asString("FORCUSREP")).toString();
                    info.setCusRepCal(BigDecimalUtil.valueOf(cusRepCal).doubleValue());
                } catch (final NumberFormatException e) {
                    if (avaliarFormulaErradaComoZero) {
                        info.setCusRepCal(0d);
                    } else {
                        lancaErroAvaliacaoFormula(cusRepCal, "Fórmula para Custo Reposição", codForm, formulaPrecVO.asString("DESCRFORM"));
                    }
                }

                variaveisCusto.cusRep = info.getCusRepCal();
                avaliador.setPlainFields(variaveisCusto, VariaveisCusto.class);
            }

            if (!StringUtils.isEmpty(formulaPrecVO.asString("FORCUSCOMICMS"))) {
                String cusComCal = null;
                try {
                    cusComCal = avaliarFormula(formulaPrecVO.asString("FORCUSCOMICMS")).toString();
                    info.setCusComCal(BigDecimalUtil.valueOf(cusComCal).doubleValue());
                } catch (final NumberFormatException e) {
                    if (avaliarFormulaErradaComoZero) {
                        info.setCusComCal(0d);
                    } else {
                        lancaErroAvaliacaoFormula(cusComCal, "Fórmula Custo Com ICMS", codForm, formulaPrecVO.asString("DESCRFORM"));
                    }
                }

                variaveisCusto.cusComICM = info.getCusComCal();
                // Once a with-ICMS formula exists, the total becomes cost times quantity, rounded
                // to 2 places. For example, 117.6 * 10 gives 1176.00, replacing the index-based
                // total, and this value is what reaches totalDiaComICM.
                totalDiaComICM = BigDecimalUtil.getRoundedDouble(info.getCusComCal() * info.getItemNotaVO().asDouble("QTDNEG"), 2);
                variaveisCusto.totalComICM = totalDiaComICM;
                avaliador.setPlainFields(variaveisCusto, VariaveisCusto.class);
            }

            if (!StringUtils.isEmpty(formulaPrecVO.asString("FORCUSSEMICMS"))) {
                String cusSemCal = null;
                try {
                    cusSemCal = avaliarFormula(formulaPrecVO.asString("FORCUSSEMICMS")).toString();
                    info.setCusSemCal(BigDecimalUtil.valueOf(cusSemCal).doubleValue());
                } catch (final NumberFormatException e) {
                    if (avaliarFormulaErradaComoZero) {
                        info.setCusSemCal(0d);
                    } else {
                        lancaErroAvaliacaoFormula(cusSemCal, "Fórmula Custo Sem ICMS", codForm, formulaPrecVO.asString("DESCRFORM"));
                    }
                }

                variaveisCusto.cusSemICM = info.getCusSemCal();
                // totalDiaSemICM is set only here, so without a without-ICMS formula it reaches
                // the cost update as 0.
                totalDiaSemICM = BigDecimalUtil.getRoundedDouble(info.getCusSemCal() * info.getItemNotaVO().asDouble("QTDNEG"), 2);
                variaveisCusto.totalSemICM = totalDiaSemICM;
                avaliador.setPlainFields(variaveisCusto, VariaveisCusto.class);
            }

            if (!StringUtils.isEmpty(formulaPrecVO.asString("FORCUSVARIAVEL"))) {
                String cusVarCal = null;
                try {
                    cusVarCal = avaliarFormula(formulaPrecVO.asString("FORCUSVARIAVEL")).toString();
                    info.setCusVarCal(BigDecimalUtil.valueOf(cusVarCal).doubleValue());
                } catch (final NumberFormatException e) {
                    if (avaliarFormulaErradaComoZero) {
                        info.setCusVarCal(0d);
                    } else {
                        lancaErroAvaliacaoFormula(cusVarCal, "Fórmula Custo Variável", codForm, formulaPrecVO.asString("DESCRFORM"));
                    }
                }

                variaveisCusto.cusVar = info.getCusVarCal();
                avaliador.setPlainFields(variaveisCusto, VariaveisCusto.class);
            }

        } else {
            // Without a formula, the default costs computed above stay in force and only a log
            // entry is written.
            ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS", "[AvaliadorPrecoCusto] Não há formula para o produto " + produtoVO.asBigDecimal("CODPROD"));
        }

        /*
         * Nota de complemento por valor: os custos calculados são multiplicados pela quantidade negociada.
         */

        if (info.tipoNota == TipoNota.complementoVlr) {

            // Value-complement costs are per unit, so they are multiplied by the item quantity.
            // For example, 5.00 per unit over 10 units gives 50.00; the setters round again.
            final double qtdNeg = info.getItemNotaVO().asDouble("QTDNEG");
            info.setCusComCal(info.getCusComCal() * qtdNeg);
            info.setCusSemCal(info.getCusSemCal() * qtdNeg);
            info.setCusVarCal(info.getCusVarCal() * qtdNeg);
            info.setCusRepCal(info.getCusRepCal() * qtdNeg);
            info.setCusGerCal(info.getCusGerCal() * qtdNeg);

        } else if ((info.tipoNota == TipoNota.devolucaoVenda) || (info.tipoNota == TipoNota.devolucaoRequisicao)) {

            // A false result means every origin note is on the same day as the return, so nothing
            // is stored and the variables are not updated.
            final boolean isMesmoDiaOrigem = !getCustoDevolucaoVenda(info, jdbc);

            if (isMesmoDiaOrigem) {
                return;
            }
        } else if (info.tipoNota == TipoNota.devolucaoCompra) {
            // When the origin item has no served quantity, the purchase return keeps no cost and
            // the method ends here.
            final boolean encontrouCusto = getCustoDevolucaoCompra(info, jdbc);
            if (!encontrouCusto) {
                return;
            }
        }

        // Final costs, after formulas and note-type adjustments, are copied back for the last
        // setPlainFields below.
        variaveisCusto.cusComICM = info.getCusComCal();
        variaveisCusto.cusSemICM = info.getCusSemCal();
        variaveisCusto.cusVar = info.getCusVarCal();
        variaveisCusto.cusRep = info.getCusRepCal();
        variaveisCusto.cusGer = info.getCusGerCal();

        // atualizarCustos defaults to true; callers can turn it off to compute the costs without
        // writing them.
        if (info.isAtualizarCustos()) {
            final InfoAtualizacaoCusto infoAtualizacaoCusto = new InfoAtualizacaoCusto();

            // Em notas de complemento a quantidade é multiplicada diretamente pelo ATUALESTOQUE do item
            if ((info.tipoNota == TipoNota.complementoVlr) || (info.tipoNota == TipoNota.complementoQtd)) {
                // Complements multiply by ATUALESTOQUE as it is, so a value complement
                // (ATUALESTOQUE 0) stores quantity 0. Other types treat 0 as 1. For example,
                // QTDNEG 10 gives -10 with ATUALESTOQUE -1, and 10 with 0.
                infoAtualizacaoCusto.qtdNeg = info.getItemNotaVO().asDouble("QTDNEG") * info.getItemNotaVO().asInt("ATUALESTOQUE");
            } else {
                infoAtualizacaoCusto.qtdNeg = info.getItemNotaVO().asDouble("QTDNEG") * ((info.getItemNotaVO().asInt("ATUALESTOQUE") == 0) ? 1 : info.getItemNotaVO().asInt("ATUALESTOQUE"));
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

            // Makes gravarCustoItem run verificarCustoAnterior; family clones inherit the flag.
            infoAtualizacaoCusto.compararCustoAntigo = true;
            infoAtualizacaoCusto.recalcular = info.isRecalcularCustos();
            infoAtualizacaoCusto.totalDiaComICM = totalDiaComICM;
            infoAtualizacaoCusto.totalDiaSemICM = totalDiaSemICM;
            infoAtualizacaoCusto.codProd = info.getItemNotaVO().asBigDecimal("CODPROD");
            infoAtualizacaoCusto.altPreco = info.getItemNotaVO().asString("ALTPRECO");
            infoAtualizacaoCusto.tipoNota = info.tipoNota;
            infoAtualizacaoCusto.complementoIcms = info.complementoIcms;

            // The item-cost row is written first, then the automatic cost rows for the day are
            // removed and inserted again by atualizarCustos.
            gravarCustoItem(infoAtualizacaoCusto);

            atualizarCustos(infoAtualizacaoCusto, jdbc);

            // Atualiza os custos da família se houver famílias de produto cadastradas
            if (booTemFamilia) {
                // Each family product gets an item-cost row with these same costs and its own cost
                // rows rebuilt.
                atualizarCustosFamilia(infoAtualizacaoCusto, jdbc);
            }
        }

        avaliador.setPlainFields(variaveisCusto, VariaveisCusto.class);
    }

    /**
     * Always throws. The message names the formula and says either division by zero, when the
     * value is the text infinity in any case, or that the value is not a number.
     */
    private void lancaErroAvaliacaoFormula(final String valorFormula, final String nomeFormula, final BigDecimal codFormula, final String descricaoFormula) throws Exception {
        final StringBuffer msg = new StringBuffer();
        msg.append("Erro na avaliação da fórmula ").append(codFormula).append(" - \"").append(descricaoFormula).append("\".\n");
        msg.append("A \"").append(nomeFormula).append("\" ");

        if ("infinity".equalsIgnoreCase(valorFormula)) {
            msg.append("resultou em uma divisão por zero.");
        } else {
            msg.append("retornou o valor \"").append(valorFormula).append("\" que não é um número válido.");
        }

        throw new Exception(msg.toString());
    }

    /**
     * Copies the percentage columns onto the company VO. PERCMARGEM becomes 0 when null; the other
     * columns keep a null value.
     */
    private void carregarDadosTGFCGM(final ResultSet rs, DynamicVO empresaVO) throws Exception {
        if (rs != null) {
            empresaVO.setProperty("PERCPIS", rs.getBigDecimal("PERCPIS"));
            empresaVO.setProperty("PERCCSL", rs.getBigDecimal("PERCCSL"));
            empresaVO.setProperty("PERCCOFINS", rs.getBigDecimal("PERCCOFINS"));
            empresaVO.setProperty("PERCCUSVAR", rs.getBigDecimal("PERCCUSVAR"));
            empresaVO.setProperty("PERCMARGEM", BigDecimalUtil.getValueOrZero(rs.getBigDecimal("PERCMARGEM")));

            empresaVO.setProperty("PERCCFSERVICO", rs.getBigDecimal("PERCCFSERVICO"));
            empresaVO.setProperty("PERCCFFAB", rs.getBigDecimal("PERCCFFAB"));
            empresaVO.setProperty("PERCCFOUTROS", rs.getBigDecimal("PERCCFOUTROS"));

        }
    }

    /**
     * Cached like the other statements, but the loaded text is used without block or comment
     * removal.
     */
    private NativeSql getSqlTGFCGM(final JdbcWrapper jdbc) throws Exception {
        NativeSql queTGFCGM = (NativeSql) cacheAvaliador.get("queTGFCGM");
        if (queTGFCGM == null) {
            queTGFCGM = new NativeSql(jdbc);
            queTGFCGM.loadSql(getClass(), "AvaliadorPrecoCusto_queEmp.sql");
            queTGFCGM.setReuseStatements(true);
            cacheAvaliador.put("queTGFCGM", queTGFCGM);
        }
        return queTGFCGM;

    }

    /**
     * Returns false when the origin query has no row or its QTDATENDIDA is null. Otherwise it
     * copies the five stored costs into info and returns true. A new statement is built for each
     * call and released in the finally.
     */
    private boolean getCustoDevolucaoCompra(final InfoAvaliadorPrecoCusto info, final JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc, getClass(), "AvaliadorPrecoCusto_queCustoDevolCompra.sql");
            DynamicVO itemNotaVO = info.getItemNotaVO();
            sql.setNamedParameter("NUNOTA", itemNotaVO.asBigDecimal("NUNOTA"));
            sql.setNamedParameter("SEQUENCIA", itemNotaVO.asBigDecimal("SEQUENCIA"));

            rs = sql.executeQuery();

            if (!rs.next() || rs.getBigDecimal("QTDATENDIDA") == null) {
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
     * Decides how a sale or requisition return is costed. It returns true with costs set, either
     * from the last cost when no origin is linked or from the origin's cost. It returns false when
     * every linked origin is on the return's day. It throws when the origins mix days or when the
     * origin has no cost.
     */
    private boolean getCustoDevolucaoVenda(final InfoAvaliadorPrecoCusto info, final JdbcWrapper jdbc) throws Exception {
        boolean result = false;
        final String msgErro = "ERRO DE CONFIGURAÇÃO:\nNota de devolução de venda está configurada para calcular custo, \n";

        final DynamicVO itemNotaVO = info.getItemNotaVO();

        NativeSql sqlValidaDevolVenda = null;
        ResultSet rsValida = null;
        try {
            sqlValidaDevolVenda = new NativeSql(jdbc, getClass(), "AvaliadorPrecoCusto_queValidaDevolVenda.sql");
            sqlValidaDevolVenda.setNamedParameter("NUNOTA", itemNotaVO.asBigDecimal("NUNOTA"));
            sqlValidaDevolVenda.setNamedParameter("SEQUENCIA", itemNotaVO.asBigDecimal("SEQUENCIA"));

            rsValida = sqlValidaDevolVenda.executeQuery();
            // With no linked origin, the average costs of the last cost row before the cost day
            // are used: CUSMED for managerial, variable and replacement, CUSMEDICM for with-ICMS
            // and CUSSEMICM for without-ICMS. With no row, all five are 0.
            if (!rsValida.next()) {
                final Collection<DynamicVO> custos = getUltimoCusto(info, true);
                DynamicVO custoVO = null;
                if (!custos.isEmpty()) {
                    custoVO = custos.iterator().next();
                }
                info.setCusGerCal((custoVO != null) ? custoVO.asDouble("CUSMED") : 0.0d);
                info.setCusVarCal((custoVO != null) ? custoVO.asDouble("CUSMED") : 0.0d);
                info.setCusRepCal((custoVO != null) ? custoVO.asDouble("CUSMED") : 0.0d);
                info.setCusComCal((custoVO != null) ? custoVO.asDouble("CUSMEDICM") : 0.0d);
                info.setCusSemCal((custoVO != null) ? custoVO.asDouble("CUSSEMICM") : 0.0d);
                result = true;
            } else {
                boolean temIgual = false;
                boolean temDiferente = false;
                // Each origin row compares the return date with its sale date. As soon as both an
                // equal and a different pair have been seen, it throws; for example, one origin on
                // the same day and one earlier is rejected.
                do {
                    if (rsValida.getTimestamp("DTDEVOL").compareTo(rsValida.getTimestamp("DTVENDA")) == 0) {
                        temIgual = true;
                    }
                    if (rsValida.getTimestamp("DTDEVOL").compareTo(rsValida.getTimestamp("DTVENDA")) != 0) {
                        temDiferente = true;
                    }
                    if (temIgual && temDiferente) {
                        throw new Exception(msgErro + "mas a nota de devolução está ligada com nota de origem do dia e de dias anteriores.\n" + "NUNOTA = " + itemNotaVO.asBigDecimal("NUNOTA") + "\n" + "SEQUENCIA = " + itemNotaVO.asBigDecimal("SEQUENCIA"));
                    }
                } while (rsValida.next());

                // Only all-same-day origins reach false here; all-earlier origins load the
                // origin's cost below.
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

                        // For dialect 1, each function name is prefixed with a ${user.name}
                        // placeholder and gets an extra first argument S or N from the matching
                        // flag. For example, with local cost off, Get_Local_Custo( becomes
                        // ${user.name}.Get_Local_Custo('N',.
                        if (jdbc.getDialect() == 1) {
                            StringUtils.replaceString("Snk_Get_DtUltimoCusto", "${user.name" + "}.Snk_Get_DtUltimoCusto", sql.getSqlBuf(), true);
                            StringUtils.replaceString("Get_Empresa_Custo(", "${user.name" + "}.Get_Empresa_Custo('" + (fCustoPorEmpresa ? "S" : "N") + "',", sql.getSqlBuf(), true);
                            StringUtils.replaceString("Get_Local_Custo(", "${user.name" + "}.Get_Local_Custo('" + (fUsaLocalCusto ? "S" : "N") + "',", sql.getSqlBuf(), true);
                            StringUtils.replaceString("Get_Controle_Custo(", "${user.name" + "}.Get_Controle_Custo('" + (fUsaControleCusto ? "S" : "N") + "',", sql.getSqlBuf(), true);
                        }

                        rs = sql.executeQuery();
                        if (rs.next()) {
                            info.setCusGerCal(rs.getDouble("CUSGER"));
                            info.setCusVarCal(rs.getDouble("CUSVARIAVEL"));
                            info.setCusRepCal(rs.getDouble("CUSREP"));
                            info.setCusComCal(rs.getDouble("ENTRADACOMICMS"));
                            info.setCusSemCal(rs.getDouble("ENTRADASEMICMS"));
                        } else {
                            throw new Exception(msgErro + "mas a nota de devolução não está ligada com uma nota de origem\nou a nota de origem não tem custo calculado.\n" + "NUNOTA = " + itemNotaVO.asBigDecimal("NUNOTA"));
                        }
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
     * Adds a warning when the new replacement cost falls outside the product's PERCAUMENTCUSTO
     * band around the last replacement cost before the cost day. A percentage of 0 or a previous
     * cost of 0 skips the check.
     */
    private void verificarCustoAnterior(final InfoAtualizacaoCusto info) throws Exception {
        // GATILHO QUE INFORMA O USUÁRIO DA VARIAÇÃO DO CUSTO BASEADO NO PERCENTUAL APONTADO NO PRODUTO
        final DynamicVO prodVO = info.itemNotaVO.asDymamicVO("Produto");
        final double percCusto = prodVO.asDouble("PERCAUMENTCUSTO");
        double antCusRep = 0.0d;
        if (percCusto != 0.0d) {
            // A temporary info object is built only so getUltimoCusto can be reused with this
            // update's key and date.
            final InfoAvaliadorPrecoCusto infoAvaliador = new InfoAvaliadorPrecoCusto(fCustoDecimal);
            infoAvaliador.setCodEmp(info.codEmp);
            infoAvaliador.setItemNotaVO(info.itemNotaVO);
            infoAvaliador.setDtCusto(info.dtCusto);
            infoAvaliador.setCodLocal(info.codLocal);
            infoAvaliador.setControle(info.controle);

            final Collection<DynamicVO> custos = getUltimoCusto(infoAvaliador, true);

            if (!custos.isEmpty()) {
                final DynamicVO custoVO = custos.iterator().next();
                if (custoVO.asDouble("CUSREP") != 0.0d) {
                    antCusRep = custoVO.asDouble("CUSREP");
                    // The upper bound uses the absolute percentage. With 10% and a previous cost
                    // of 100, a new cost of 111 exceeds 110 and adds the ACIMA warning.
                    if (info.cusRep > (antCusRep + ((antCusRep * Math.abs(percCusto)) / 100))) {
                        final StringBuffer strAviso = new StringBuffer();
                        strAviso.append(String.format("Produto: %s - %s\n", prodVO.asBigDecimal("CODPROD"), prodVO.asString("DESCRPROD")));
                        strAviso.append(String.format("Custo Anterior: %s em %s\n", BigDecimalUtil.toCurrency(BigDecimal.valueOf(antCusRep)), TimeUtils.formataDDMMYYYY(custoVO.asTimestamp("DTATUAL"))));
                        strAviso.append(String.format("Custo Atual...: %s em %s\n", BigDecimalUtil.toCurrency(BigDecimal.valueOf(info.cusRep)), TimeUtils.formataDDMMYYYY(info.dtCusto)));
                        strAviso.append("Variação ACIMA do percentual!");

                        msgAvisos.add(strAviso.toString());

                    }
                    // The lower bound is checked only for a negative percentage. With -10% and a
                    // previous cost of 100, a new cost of 85 is under 90 and adds the ABAIXO
                    // warning, while 111 would still trip the upper check.
                    if ((percCusto < 0) && (info.cusRep < (antCusRep + (((antCusRep * (percCusto)) / 100))))) {
                        final StringBuffer strAviso = new StringBuffer();
                        strAviso.append(String.format("Produto: %s - %s\n", prodVO.asBigDecimal("CODPROD"), prodVO.asString("DESCRPROD")));
                        strAviso.append(String.format("Custo Anterior: R$ %s em %s\n", BigDecimalUtil.toCurrency(BigDecimal.valueOf(antCusRep)), TimeUtils.formataDDMMYYYY(custoVO.asTimestamp("DTATUAL"))));
                        strAviso.append(String.format("Custo Atual...: R$ %s em %s\n", BigDecimalUtil.toCurrency(BigDecimal.valueOf(info.cusRep)), TimeUtils.formataDDMMYYYY(info.dtCusto)));
                        strAviso.append("Variação ABAIXO do percentual!");

                        msgAvisos.add(strAviso.toString());
                    }
                }
            }
        }
    }

    /**
     * Returns the cost rows of the item's product, company, local and control at the latest
     * DTATUAL not after the limit date. When diaAnterior is true, the limit is the cost date minus
     * one calendar day. The collection is empty when no row qualifies.
     */
    private Collection<DynamicVO> getUltimoCusto(final InfoAvaliadorPrecoCusto info, final boolean diaAnterior) throws Exception {
        final EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
        final StringBuffer where = new StringBuffer();

        Timestamp dtCusto = null;

        where.append(" this.CODPROD = ? ");
        where.append(" AND this.CODEMP = ? ");
        where.append(" AND this.CODLOCAL = ? ");
        where.append(" AND this.CONTROLE = ? ");
        where.append(" AND this.DTATUAL = (	");
        where.append("                   SELECT ");
        where.append("	                   MAX(CN.DTATUAL) ");
        where.append("	                 FROM TGFCUS CN ");
        where.append("                   WHERE CN.CODPROD = this.CODPROD ");
        where.append("                     AND CN.CODEMP = this.CODEMP ");
        where.append("                     AND CN.CODLOCAL = this.CODLOCAL ");
        where.append("                     AND CN.CONTROLE = this.CONTROLE ");
        where.append("                     AND CN.DTATUAL <= ? ) ");

        if (diaAnterior) {
            dtCusto = new Timestamp(TimeUtils.add(info.getDtCusto().getTime(), -1, Calendar.DAY_OF_MONTH));
        } else {
            dtCusto = info.getDtCusto();
        }

        final Collection<DynamicVO> custos = dwfEntity.findByDynamicFinderAsVO(new FinderWrapper("Custo", where.toString(), new Object[] { info.getItemNotaVO().asBigDecimal("CODPROD"), info.getCodEmp(), info.getCodLocal(), info.getControle(), dtCusto }));

        return custos;
    }

    /**
     * Upserts the item-cost row keyed by note, sequence and product. A FinderException means no
     * row exists, so a default VO with those keys is created. All cost fields, the quantity, the
     * family flag, the type code and SINAL (-1 for an ICMS complement, otherwise 1) are then
     * written.
     */
    private void gravarCustoItem(final InfoAtualizacaoCusto info) throws Exception {
        final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        PersistentLocalEntity persistentCusto = null;
        DynamicVO custoItemVO = null;
        final DynamicVO itemNota = info.itemNotaVO;

        try {
            persistentCusto = dwfEntityFacade.findEntityByPrimaryKey("CustoItem", new Object[] { itemNota.asBigDecimal("NUNOTA"), itemNota.asBigDecimal("SEQUENCIA"), info.codProd });
            custoItemVO = (DynamicVO) persistentCusto.getValueObject();
        } catch (final FinderException fe) {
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
        custoItemVO.setProperty("FAMILIA", (info.familia ? "S" : "N"));
        custoItemVO.setProperty("TIPONOTA", getTipoNota(info.tipoNota));
        custoItemVO.setProperty("SINAL", (info.complementoIcms ? BigDecimal.ONE.negate() : BigDecimal.ONE));

        if (persistentCusto == null) {
            dwfEntityFacade.createEntity("CustoItem", (EntityVO) custoItemVO);
        } else {
            persistentCusto.setValueObject((EntityVO) custoItemVO);
        }

        if (info.compararCustoAntigo) {
            verificarCustoAnterior(info);
        }
    }

    /**
     * Maps the note type to the one-letter code stored in TIPONOTA; both return kinds share D. A
     * null type makes the switch throw NullPointerException.
     */
    private String getTipoNota(final TipoNota tipo) throws Exception {
        String strTipo = null;
        switch (tipo) {
            case normal:
                strTipo = "N";
                break;
            case devolucaoCompra:
                strTipo = "E";
                break;
            case devolucaoVenda:
            case devolucaoRequisicao:
                strTipo = "D";
                break;
            case complementoVlr:
                strTipo = "V";
                break;
            case complementoQtd:
                strTipo = "Q";
                break;
            case bonificacao:
                strTipo = "B";
                break;
            default:
                throw new Exception("Tipo de nota inválido no cálculo de custo.");
        }
        return strTipo;
    }

    /**
     * Loads the average costs at the latest date not after the cost date; unlike the previous-cost
     * lookups, there is no one-day shift. With no row, the earlier values are left as they were,
     * and they are pushed to the evaluator either way.
     */
    public void setCustoMedio(final InfoAvaliadorPrecoCusto info) throws Exception {
        final Collection<DynamicVO> custos = getUltimoCusto(info, false);
        if (!custos.isEmpty()) {
            final DynamicVO custoVO = custos.iterator().next();

            variaveisCusto.cusMed = custoVO.asDouble("CUSMED");
            variaveisCusto.cusMedComIcm = custoVO.asDouble("CUSMEDICM");
            variaveisCusto.cusMedSemIcm = custoVO.asDouble("CUSSEMICM");

        }
        avaliador.setPlainFields(variaveisCusto, VariaveisCusto.class);
    }

    /**
     * Writes a sale price as a price exception for the table and date, and returns false with a
     * warning when the price may not be written. ALTPRECO N always refuses. Unless the lower-price
     * parameter is on or ALTPRECO is B, a price below the latest exception in force for the table
     * is refused; for example, 45 against 50 is refused and 55 is written. The session is closed
     * in the finally.
     */
    public boolean atualizarPreco(final InfoAtualizacaoPreco info) throws Exception {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            final EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();

            if ("N".equals(info.altPreco)) {
                final DynamicVO produtoVO = (DynamicVO) dwfEntity.findEntityByPrimaryKeyAsVO("Produto", info.codProd);
                final String descrProd = info.codProd + " - " + produtoVO.asString("DESCRPROD");
                msgAvisos.add("Não foi possível atualizar o preço do produto \"" + descrProd + "\" pois ele não permite atualização de preço. Verifique as configurações do item " + "\"" + info.numItem + "\" na nota " + "\"" + info.nuNota + "\".");
                return false;
            }

            // Impede que o novo preço fique menor que o da regra vigente, exceto quando ALTPRECO = 'B'
            if ((!fDiminuiPreco) && (!"B".equals(info.altPreco))) {
                // Parameters are bound in the order of the question marks: product, local,
                // control, table code and then the effective date.
                final Collection params = new ArrayList();
                final StringBuffer where = new StringBuffer();
                where.append(" this.CODPROD = ? AND ");
                where.append(" this.CODLOCAL = ? AND ");
                where.append(" this.CONTROLE = ? AND ");
                where.append(" this.NUTAB = ( ");
                where.append(" 		SELECT ");
                where.append("			MAX(TAB2.NUTAB) ");
                where.append("		FROM ");
                where.append("			TGFEXC EXC2, ");
                where.append("			TGFTAB TAB2 ");
                where.append(" 		WHERE ");
                where.append("			EXC2.NUTAB = TAB2.NUTAB AND ");
                where.append("			TAB2.CODTAB = ? AND ");
                where.append("			EXC2.CODPROD = this.CODPROD AND ");
                where.append(" 			EXC2.CODLOCAL = this.CODLOCAL AND ");
                where.append(" 			EXC2.CONTROLE = this.CONTROLE AND ");
                where.append(" 			TAB2.DTVIGOR <= ? ) ");

                params.add(info.codProd);
                params.add(info.codLocal);
                params.add(info.controle);
                params.add(info.codTab);
                params.add(info.dtVigor);

                final Collection<DynamicVO> excecoes = dwfEntity.findByDynamicFinderAsVO(new FinderWrapper("Excecao", where.toString(), params.toArray()));

                if (!excecoes.isEmpty()) {
                    final DynamicVO excecaoVO = excecoes.iterator().next();
                    if (info.preco < excecaoVO.asDouble("VLRVENDA")) {
                        final DecimalFormat dFormat = new DecimalFormat("###,##0.00");
                        final DynamicVO produtoVO = (DynamicVO) dwfEntity.findEntityByPrimaryKeyAsVO("Produto", info.codProd);
                        final String descrProd = info.codProd + " - " + produtoVO.asString("DESCRPROD");
                        msgAvisos.add("Não foi possível atualizar o preço do produto \"" + descrProd + "\" pois o seu novo preço " + "\"" + dFormat.format(info.preco) + "\" é menor que o preço " + "\"" + dFormat.format(excecaoVO.asDouble("VLRVENDA")) + "\" da regra da tabela \"" + info.codTab + "\". Verifique as configurações do item " + "\"" + info.numItem + "\" na nota " + "\"" + info.nuNota + "\".");
                        return false;
                    }
                }
            }

            // The price table is matched on table code and exact effective date; when none exists,
            // one is created with itself as origin table and the given change date.
            Collection<DynamicVO> tabsPreco = dwfEntity.findByDynamicFinderAsVO(new FinderWrapper("TabelaPreco", "this.CODTAB = ? AND this.DTVIGOR = ?", new Object[] { info.codTab, info.dtVigor }));
            DynamicVO tabPrecoVO = null;
            if (tabsPreco.isEmpty()) {
                DynamicVO newTabPrecoVO = (DynamicVO) dwfEntity.getDefaultValueObjectInstance("TabelaPreco");
                newTabPrecoVO.setProperty("DTVIGOR", info.dtVigor);
                newTabPrecoVO.setProperty("CODTAB", info.codTab);
                newTabPrecoVO.setProperty("DTALTER", info.dtAlter);
                newTabPrecoVO.setProperty("CODTABORIG", info.codTab);

                final PersistentLocalEntity tabPrecoEntity = dwfEntity.createEntity("TabelaPreco", (EntityVO) newTabPrecoVO);
                tabPrecoVO = (DynamicVO) tabPrecoEntity.getValueObject();
            } else {
                tabPrecoVO = tabsPreco.iterator().next();
            }

            try {
                // The exception is keyed by table number, product, local and control. An existing
                // row only gets its price replaced; a new row is created with TIPO V.
                final PersistentLocalEntity excecaoEntity = dwfEntity.findEntityByPrimaryKey("Excecao", new Object[] { tabPrecoVO.asBigDecimal("NUTAB"), info.codProd, info.codLocal, info.controle });
                final DynamicVO excecaoVO = (DynamicVO) excecaoEntity.getValueObject();
                excecaoVO.setProperty("VLRVENDA", BigDecimal.valueOf(info.preco));
                excecaoEntity.setValueObject((EntityVO) excecaoVO);
            } catch (final FinderException e) {
                DynamicVO excecaoVO = (DynamicVO) dwfEntity.getDefaultValueObjectInstance("Excecao");
                excecaoVO.setProperty("NUTAB", tabPrecoVO.asBigDecimal("NUTAB"));
                excecaoVO.setProperty("CODPROD", info.codProd);
                excecaoVO.setProperty("TIPO", "V");
                excecaoVO.setProperty("CODLOCAL", info.codLocal);
                excecaoVO.setProperty("CONTROLE", info.controle);
                excecaoVO.setProperty("VLRVENDA", BigDecimal.valueOf(info.preco));

                dwfEntity.createEntity("Excecao", (EntityVO) excecaoVO);
            }
        } finally {
            JapeSession.close(hnd);
        }

        return true;
    }

    // Atualiza o preço da família
    public void atualizarPrecoFamilia(final InfoAtualizacaoPreco info) throws Exception {
        if (!fUsaLocalPreco && !fUsaControlePreco) {
            JapeSession.SessionHandle hnd = null;

            try {
                hnd = JapeSession.open();

                final EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();

                // localiza o produto pai do produto que alterou o preço e atualiza também o preço do pai
                BigDecimal codPai = null;
                // Only the first parent found is used. A product with no parent entry is treated
                // as its own parent, so only its children are updated.
                final Collection<DynamicVO> produtosPai = dwfEntity.findByDynamicFinderAsVO(new FinderWrapper("FamiliaProduto", "this.CODPRODFILHO = ?", new Object[] { info.codProd }));
                if (produtosPai.isEmpty()) { // sem pai cadastrado, o pai é o próprio produto
                    codPai = info.codProd;
                } else {
                    final DynamicVO produtoPaiVO = produtosPai.iterator().next();
                    codPai = produtoPaiVO.asBigDecimal("CODPRODPAI"); // atualiza o produto pai

                    // The parent is written when it differs from the source product; the boolean
                    // result of atualizarPreco is ignored, and refusals end up only in msgAvisos.
                    if (!codPai.equals(info.codProd)) {
                        InfoAtualizacaoPreco infoAtualPreco = info.clone();
                        infoAtualPreco.codProd = codPai;
                        atualizarPreco(infoAtualPreco);
                    }
                }

                // atualiza os produtos filho do pai
                final Collection<DynamicVO> produtosFilho = dwfEntity.findByDynamicFinderAsVO(new FinderWrapper("FamiliaProduto", "this.CODPRODPAI = ?", new Object[] { codPai }));

                // Every child of the parent except the source product is written with the same
                // price, table and dates, using a clone that differs only in codProd.
                for (DynamicVO produtoFilhoVO : produtosFilho) {
                    BigDecimal codFilho = produtoFilhoVO.asBigDecimal("CODPRODFILHO"); // não atualiza novamente o produto de origem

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
    }

    /**
     * Prepares formula text and evaluates it. The three alias renames are case-sensitive and
     * happen before uppercasing, so only the exact spellings shown are renamed. Uppercasing
     * applies to the whole text, literals included.
     */
    public Object avaliarFormula(String formula) throws Exception {
        formula = formula.replace("queTGFITE", "queItens");
        formula = formula.replace("queTGFCAB", "queCab");
        formula = formula.replace("queTGFPRO", "queProd");

        formula = formula.toUpperCase();

        // Any occurrence is rejected, including inside a longer word and including the totalComICM
        // and totalSemICM variables this class itself exposes.
        if (formula.indexOf("TOTALCOMICM") > -1) {
            throw new Exception("Erro resolvendo fórmula.\n" + "A variável TotalComICM foi descontinuada.\n" + "Favor utilizar outras variáveis.");
        }

        if (formula.indexOf("TOTALSEMICM") > -1) {
            throw new Exception("Erro resolvendo fórmula.\n" + "A variável TotalSemICM foi descontinuada.\n" + "Favor utilizar outras variáveis.");
        }

        return avaliador.avalia(formula);
    }

    /**
     * Must run once per note before calcularCustoItem. It stores the header and its operation
     * type, computes each note-level index in turn, copies them and the term, rate and fixed-cost
     * values into the variables, and pushes them to the evaluator.
     */
    public void inicializaIndices(final DynamicVO cabVO, final JdbcWrapper jdbc) throws Exception {
        this.cabVO = cabVO;
        topVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");

        variaveisCusto.totItens = calcTotalItens();

        indiceFrete = calcIndiceFrete();
        variaveisCusto.indFre = indiceFrete;

        variaveisCusto.indDes = calcIndiceDes();

        indiceTot = calcIndiceTot("S".equals(topVO.asString("SOMASUBST")));
        variaveisCusto.indTot = indiceTot;

        indiceICMS = calcIndiceICMS(jdbc);
        variaveisCusto.indICMS = indiceICMS;

        prazoMedio = calcPrazoMedio(jdbc);
        variaveisCusto.prazoMedio = prazoMedio;

        calcIndiceExtras();
        variaveisCusto.indExtraComICM = indExtraComICM;
        variaveisCusto.indExtraSemICM = indExtraSemICM;

        variaveisCusto.taxaJuro = taxaJuros;

        variaveisCusto.custoFixo = percCustoFixo;

        avaliador.setPlainFields(variaveisCusto, VariaveisCusto.class);
    }

    /**
     * Rebuilds the cost rows for the key and day. If a typed cost exists for the day, nothing
     * changes. Otherwise the automatic rows (AUTOMATICO S or P) for the cost day, and for the
     * previous cost date when given, are deleted, and the insert query runs for the previous date
     * first and then for the cost day.
     */
    public void atualizarCustos(final InfoAtualizacaoCusto info, final JdbcWrapper jdbc) throws Exception {
        final EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();

        if (temCustoDigitado(info, jdbc)) {
            return;
        }

        final StringBuffer where = new StringBuffer();
        where.append(" this.DTATUAL = ? ");
        where.append(" AND this.AUTOMATICO IN ('S','P')");
        where.append(" AND this.CODEMP = ? ");
        where.append(" AND this.CODPROD = ? ");
        where.append(" AND this.CODLOCAL = ? ");
        where.append(" AND this.CONTROLE = ? ");

        dwfEntity.removeByCriteria(new FinderWrapper("Custo", where.toString(), new Object[] { info.dtCusto, info.codEmp, info.codProd, info.codLocal, info.controle }));

        if (info.dtCustoAnt != null) {
            dwfEntity.removeByCriteria(new FinderWrapper("Custo", where.toString(), new Object[] { info.dtCustoAnt, info.codEmp, info.codProd, info.codLocal, info.controle }));
        }

        // This cache key carries the class name, unlike the query-name keys used by the getSql
        // methods.
        final String cacheKey = getClass().getName() + ":" + "AvaliadorPrecoCusto_insCusto.sql";
        NativeSql sql = (NativeSql) cacheAvaliador.get(cacheKey);

        if (sql == null) {
            sql = new NativeSql(jdbc);
            sql.loadSql(getClass(), "AvaliadorPrecoCusto_insCusto.sql");
            sql.setReuseStatements(true);

            cacheAvaliador.put(cacheKey, sql);
        }

        sql.setNamedParameter("CODEMP", info.codEmp);
        sql.setNamedParameter("CODPROD", info.codProd);
        sql.setNamedParameter("CODLOCAL", info.codLocal);
        sql.setNamedParameter("CONTROLE", info.controle);
        sql.setNamedParameter("CUSDEC", BigDecimal.valueOf(fCustoDecimal));

        if (info.dtCustoAnt != null) {
            sql.setNamedParameter("DTATUAL", info.dtCustoAnt);
            sql.executeUpdate();
        }

        sql.setNamedParameter("DTATUAL", info.dtCusto);
        sql.executeUpdate();

    }

    /**
     * Returns true when the count query reports QTD above zero for the key and cost day; with no
     * row it returns false. The cached statement is kept and only the ResultSet is closed.
     */
    private boolean temCustoDigitado(final InfoAtualizacaoCusto info, final JdbcWrapper jdbc) throws Exception {
        boolean result = false;
        ResultSet rs = null;
        try {
            final String cacheKey = getClass().getName() + ":" + "AvaliadorPrecoCusto_queCustoDigitado.sql";
            NativeSql sql = (NativeSql) cacheAvaliador.get(cacheKey);

            if (sql == null) {
                sql = new NativeSql(jdbc);
                sql.loadSql(getClass(), "AvaliadorPrecoCusto_queCustoDigitado.sql");
                sql.setReuseStatements(true);

                cacheAvaliador.put(cacheKey, sql);
            }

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
     * Runs gravarCustoItem and atualizarCustos for each product returned by the family query, read
     * from column 1. Each run uses a clone of the update with that product and familia set to
     * true, so SQL FAMILIA becomes S and the price-variation warning can fire for each product.
     */
    private void atualizarCustosFamilia(InfoAtualizacaoCusto info, JdbcWrapper jdbc) throws Exception {
        final NativeSql sql = new NativeSql(jdbc);
        sql.loadSql(getClass(), "AvaliadorPrecoCusto_queTgfFam.sql");
        sql.setNamedParameter("CODPROD", info.codProd);
        final ResultSet rs = sql.executeQuery();

        while (rs.next()) {
            final InfoAtualizacaoCusto infoAtualCusto = info.clone();
            infoAtualCusto.codProd = rs.getBigDecimal(1);
            infoAtualCusto.familia = true;

            gravarCustoItem(infoAtualCusto);  // insere os custos da familia
            atualizarCustos(infoAtualCusto, jdbc);
        }

        JdbcUtils.closeResultSet(rs);
    }

    /**
     * Share of the total discount in the gross note value, VLRDESCTOT / (VLRNOTA + VLRDESCTOT).
     * For example, a note of 900 with a discount of 100 gives 0.1; a gross value of 0 or less
     * gives 0.
     */
    private double calcIndiceDes() {
        final double vlrNotaComDes = cabVO.asDouble("VLRNOTA") + cabVO.asDouble("VLRDESCTOT");
        if (vlrNotaComDes > 0) {
            return cabVO.asDouble("VLRDESCTOT") / vlrNotaComDes;
        }
        return 0.0d;
    }

    /**
     * Freight counts as extra unless TIPFRETE is S, and packaging unless TIPIPIEMB is I. Each
     * ratio is taken over VLRNOTA. For example, freight 50 with ICMS 6 on a note of 1000 gives
     * 0.05 and 0.044. A note value of 0 or less sets both ratios to 1.
     */
    private void calcIndiceExtras() {
        if (!"S".equals(cabVO.asString("TIPFRETE"))) {
            valorExtra += cabVO.asDouble("VLRFRETE");
            vlrICMSExtra += cabVO.asDouble("ICMSFRETE");
        }

        if (!"I".equals(cabVO.asString("TIPIPIEMB"))) {
            valorExtra += cabVO.asDouble("VLREMB");
            vlrICMSExtra += cabVO.asDouble("VLRICMSEMB");
        }

        if (cabVO.asDouble("VLRNOTA") > 0) {
            indExtraComICM = valorExtra / cabVO.asDouble("VLRNOTA");
            indExtraSemICM = (valorExtra - vlrICMSExtra) / cabVO.asDouble("VLRNOTA");
        } else {
            indExtraComICM = 1.0d;
            indExtraSemICM = 1.0d;
        }
    }

    private double calcIndiceFrete() {
        double valorIPI = 0.0d;
        double indFrete = 0.0d;

        // IPI is taken out of the freight base only when the note has IPI and the partner's
        // IPIINCICMS is N.
        if (cabVO.asDouble("VLRIPI") > 0.0d) {
            final DynamicVO parceiroVO = (DynamicVO) cabVO.asDymamicVO("Parceiro");
            if ("N".equals(parceiroVO.asString("IPIINCICMS"))) {
                valorIPI = cabVO.asDouble("VLRIPI");
            }
        }

        // With TIPFRETE S, freight is compared with the note minus freight and IPI: for example,
        // 100 / (1100 - 100) = 0.1. Otherwise it is compared with the full note: 100 / 1100 is
        // about 0.0909. A non-positive base leaves 0.
        if ("S".equals(cabVO.asString("TIPFRETE"))) {
            final double vlrNotaSemFrete = cabVO.asDouble("VLRNOTA") - cabVO.asDouble("VLRFRETE") - valorIPI;
            if (vlrNotaSemFrete > 0) {
                indFrete = cabVO.asDouble("VLRFRETE") / vlrNotaSemFrete;
            }
        } else {
            if (cabVO.asDouble("VLRNOTA") > 0) {
                indFrete = cabVO.asDouble("VLRFRETE") / cabVO.asDouble("VLRNOTA");
            }
        }

        return indFrete;
    }

    private double calcIndiceICMS(final JdbcWrapper jdbc) throws Exception {
        // Header ICMS is increased by freight ICMS unless TIPFRETE is S, by insurance ICMS when
        // insurance is not taxed by the fSegICMS flag, and by packaging ICMS unless TIPIPIEMB is
        // I.
        double totalICMS = cabVO.asDouble("VLRICMS");

        if (!"S".equals(cabVO.asString("TIPFRETE"))) {
            totalICMS += cabVO.asDouble("ICMSFRETE");
        }

        if (!fSegICMS) {
            totalICMS += cabVO.asDouble("VLRICMSSEG");
        }

        if (!"I".equals(cabVO.asString("TIPIPIEMB"))) { // 'I' ==> O IPI não está incluso no total
            totalICMS += cabVO.asDouble("VLRICMSEMB");
        }

        final NativeSql queSomaIte = getSqlSomaIte(jdbc);
        queSomaIte.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
        final ResultSet rsQueSomaIte = queSomaIte.executeQuery();

        // Defaults to 1 when the sum query returns no row or a zero sum, so item ICMS is then used
        // unscaled. For example, 186 over 180 gives about 1.0333.
        double result = 1.d;
        if (rsQueSomaIte.next()) {
            final double somaVlrICMS = rsQueSomaIte.getDouble("SOMAVLRICMS");

            if (somaVlrICMS != 0) {
                result = totalICMS / somaVlrICMS;
            }
        }
        JdbcUtils.closeResultSet(rsQueSomaIte);
        return result;
    }

    private double calcIndiceTot(final boolean somaST) {
        // Note total less unretained ISS, plus packaging and its IPI unless TIPIPIEMB is I, plus
        // freight unless TIPFRETE is S. This is divided by the items total from calcTotalItens.
        // For example, 1000 plus 50 of freight over items of 1000 gives 1.05.
        double total = cabVO.asDouble("VLRNOTA");

        // ISS não retido é abatido do total
        if (!"S".equals(cabVO.asString("ISSRETIDO"))) {
            total -= cabVO.asDouble("VLRISS");
        }

        if (!"I".equals(cabVO.asString("TIPIPIEMB"))) { // 'I' ==> O IPI não está incluso no total
            total += cabVO.asDouble("IPIEMB");
            total += cabVO.asDouble("VLREMB");
        }

        if (!"S".equals(cabVO.asString("TIPFRETE"))) {
            total += cabVO.asDouble("VLRFRETE");
        }

        double totalItens = calcTotalItens();

        // When the operation does not flag SOMASUBST, substitution tax is added to both sides of
        // the ratio.
        if (!somaST) {
            total += cabVO.asDouble("VLRSUBST");
            totalItens += cabVO.asDouble("VLRSUBST");
        }

        // A non-positive items total gives 1, which leaves item values unscaled.
        if (totalItens > 0) {
            return total / totalItens;
        } else {
            return 1;
        }
    }

    /**
     * Reads the first column of the term query. No row, or a NULL average such as when no
     * installment qualifies, gives 0, since getDouble returns 0 for SQL NULL.
     */
    private double calcPrazoMedio(final JdbcWrapper jdbc) throws Exception {
        final NativeSql quePrzMed = getSqlPrazoMedio(jdbc);
        quePrzMed.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
        final ResultSet rsQuePrzMed = quePrzMed.executeQuery();

        double result = 0.0d;
        if (rsQuePrzMed.next()) {
            result = rsQuePrzMed.getDouble(1);
        }

        JdbcUtils.closeResultSet(rsQuePrzMed);

        return result;
    }

    /**
     * Items total derived from the header: VLRNOTA minus insurance, highlighted value and
     * interest, plus total and service discounts. Packaging and its IPI are subtracted when
     * TIPIPIEMB is I, and freight when TIPFRETE is S. For example, 1000 - 20 + 30 = 1010.
     */
    private double calcTotalItens() {
        double total = cabVO.asDouble("VLRNOTA");

        total -= cabVO.asDouble("VLRSEG");
        total -= cabVO.asDouble("VLRDESTAQUE");
        total -= cabVO.asDouble("VLRJURO");
        total += cabVO.asDouble("VLRDESCTOT");
        total += cabVO.asDouble("VLRDESCSERV");

        if ("I".equals(cabVO.asString("TIPIPIEMB"))) { // 'I' ==> O IPI não está incluso no total
            total -= cabVO.asDouble("IPIEMB");
            total -= cabVO.asDouble("VLREMB");
        }

        // The parameter is read again on every call, and a lookup failure counts as false.
        boolean consideraImpostoRetidoNota = false;
        try {
            consideraImpostoRetidoNota = MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota");
        } catch (final Exception e) {
            // Parâmetro inexistente: o imposto retido não é considerado
        }

        if (consideraImpostoRetidoNota) {
            // Quando o ISS é retido ele é adicionado ao total dos itens
            if ("S".equals(cabVO.asString("ISSRETIDO"))) {
                total += cabVO.asDouble("VLRISS");
            }
        }

        if ("S".equals(cabVO.asString("TIPFRETE"))) {
            total -= cabVO.asDouble("VLRFRETE");
        }

        return total;
    }

    /**
     * For each setting, the value is taken from cacheAvaliador when present, otherwise read from
     * the system parameters and stored there. Numeric parameters arrive as BigDecimal and are
     * stored as Integer or Double, which is what the cached-branch casts expect.
     */
    private void inicializaParams() throws Exception {

        if (cacheAvaliador.get("fCustoDecimal") == null) {
            fCustoDecimal = ((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue();
            // The decimals check runs only when the value is first read, not when it comes from
            // the cache.
            validaCasasDecimais();
            cacheAvaliador.put("fCustoDecimal", fCustoDecimal);
        } else {
            fCustoDecimal = (Integer) cacheAvaliador.get("fCustoDecimal");
        }

        if (cacheAvaliador.get("fDtPAtuCust") == null) {
            fDtPAtuCust = ((BigDecimal) MGECoreParameter.getParameter("com.data.para.atualizar.custo")).intValue();
            cacheAvaliador.put("fDtPAtuCust", fDtPAtuCust);
        } else {
            fDtPAtuCust = (Integer) cacheAvaliador.get("fDtPAtuCust");
        }

        if (cacheAvaliador.get("taxaJuros") == null) {
            taxaJuros = ((BigDecimal) MGECoreParameter.getParameter("taxa.juro.deflacao")).doubleValue();
            cacheAvaliador.put("taxaJuros", taxaJuros);
        } else {
            taxaJuros = (Double) cacheAvaliador.get("taxaJuros");
        }

        if (cacheAvaliador.get("percCustoFixo") == null) {
            percCustoFixo = ((BigDecimal) MGECoreParameter.getParameter("com.custo.fixo")).doubleValue();
            cacheAvaliador.put("percCustoFixo", percCustoFixo);
        } else {
            percCustoFixo = (Double) cacheAvaliador.get("percCustoFixo");
        }

        if (cacheAvaliador.get("fCustoPorEmpresa") == null) {
            fCustoPorEmpresa = (Boolean) MGECoreParameter.getParameter("controla.custo.empresa");
            cacheAvaliador.put("fCustoPorEmpresa", fCustoPorEmpresa);
        } else {
            fCustoPorEmpresa = (Boolean) cacheAvaliador.get("fCustoPorEmpresa");
        }

        if (cacheAvaliador.get("booUsaFormEmp") == null) {
            booUsaFormEmp = (Boolean) MGECoreParameter.getParameter("com.usa.form.empresa");
            cacheAvaliador.put("booUsaFormEmp", booUsaFormEmp);
        } else {
            booUsaFormEmp = (Boolean) cacheAvaliador.get("booUsaFormEmp");
        }

        if (cacheAvaliador.get("booUsaAntCus") == null) {
            booUsaAntCus = (Boolean) MGECoreParameter.getParameter("com.usa.custo.anterior.calccusto");
            cacheAvaliador.put("booUsaAntCus", booUsaAntCus);
        } else {
            booUsaAntCus = (Boolean) cacheAvaliador.get("booUsaAntCus");
        }

        if (cacheAvaliador.get("fSegICMS") == null) {
            fSegICMS = (Boolean) MGECoreParameter.getParameter("com.seguro.incide.icms");
            cacheAvaliador.put("fSegICMS", fSegICMS);
        } else {
            fSegICMS = (Boolean) cacheAvaliador.get("fSegICMS");
        }

        if (cacheAvaliador.get("booAtualCustoRep") == null) {
            booAtualCustoRep = (Boolean) MGECoreParameter.getParameter("com.atualiza.custo.reposicao");
            cacheAvaliador.put("booAtualCustoRep", booAtualCustoRep);
        } else {
            booAtualCustoRep = (Boolean) cacheAvaliador.get("booAtualCustoRep");
        }

        if (cacheAvaliador.get("booCustoComHora") == null) {
            // True only when the parameter date mode is 1; for any other mode, the short-circuit
            // means com.calc.custo.dtentsai is never read.
            booCustoComHora = (fDtPAtuCust == 1) && (Boolean) MGECoreParameter.getParameter("com.calc.custo.dtentsai");
            cacheAvaliador.put("booCustoComHora", booCustoComHora);
        } else {
            booCustoComHora = (Boolean) cacheAvaliador.get("booCustoComHora");
        }

        if (cacheAvaliador.get("fDiminuiPreco") == null) {
            fDiminuiPreco = (Boolean) MGECoreParameter.getParameter("com.calc.preco.menor.vigor");
            cacheAvaliador.put("fDiminuiPreco", fDiminuiPreco);
        } else {
            fDiminuiPreco = (Boolean) cacheAvaliador.get("fDiminuiPreco");
        }

        if (cacheAvaliador.get("fUsaLocalPreco") == null) {
            fUsaLocalPreco = (Boolean) MGECoreParameter.getParameter("com.preco.por.local");
            cacheAvaliador.put("fUsaLocalPreco", fUsaLocalPreco);
        } else {
            fUsaLocalPreco = (Boolean) cacheAvaliador.get("fUsaLocalPreco");
        }

        if (cacheAvaliador.get("fUsaControlePreco") == null) {
            fUsaControlePreco = (Boolean) MGECoreParameter.getParameter("com.preco.por.controle");
            cacheAvaliador.put("fUsaControlePreco", fUsaControlePreco);
        } else {
            fUsaControlePreco = (Boolean) cacheAvaliador.get("fUsaControlePreco");
        }

        if (cacheAvaliador.get("fUsaControleCusto") == null) {
            fUsaControleCusto = MGECoreParameter.getParameterAsBoolean("controla.custo.controle");
            cacheAvaliador.put("fUsaControleCusto", fUsaControleCusto);
        } else {
            fUsaControleCusto = (Boolean) cacheAvaliador.get("fUsaControleCusto");
        }

        if (cacheAvaliador.get("fUsaLocalCusto") == null) {
            fUsaLocalCusto = MGECoreParameter.getParameterAsBoolean("controla.custo.local");
            cacheAvaliador.put("fUsaLocalCusto", fUsaLocalCusto);
        } else {
            fUsaLocalCusto = (Boolean) cacheAvaliador.get("fUsaLocalCusto");
        }

        // An empty finder limited to one result is enough to tell whether any family row exists.
        if (cacheAvaliador.get("booTemFamilia") == null) {
            final FinderWrapper finder = new FinderWrapper("FamiliaProduto", "");
            finder.setMaxResults(1);
            final Collection familias = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
            booTemFamilia = familias.size() > 0;
            cacheAvaliador.put("booTemFamilia", booTemFamilia);
        } else {
            booTemFamilia = (Boolean) cacheAvaliador.get("booTemFamilia");
        }
    }

    /**
     * For each of the nine cost columns, checks whether its declared decimals can hold
     * fCustoDecimal and throws naming the column when they cannot; for example, 6 configured
     * decimals against a column with 4. Columns whose SQL type code is 6 (database type 0) or 8
     * (other types) are skipped.
     */
    private void validaCasasDecimais() throws Exception {
        final String[] camposCusto = { "CUSMEDICM", "CUSSEMICM", "CUSREP", "CUSVARIAVEL", "CUSGER", "CUSMED", "VLRVENDAFIXO", "ENTRADACOMICMS", "ENTRADASEMICMS" };

        final EntityDAO dao = EntityFacadeFactory.getDWFFacade().getDAOInstance("Custo");
        Map<String, EntityPropertyDescriptor> fields = dao.getSQLProvider().getAllFieldsByName();

        for (final String campo : camposCusto) {
            final EntityPropertyDescriptor custoProperty = fields.get(campo);

            final DBColumnMetadata columnMetaData = custoProperty.getColumnMetadata();
            if ((dao.getDatabaseType() == 0) ? (columnMetaData.getSqlDataType() != 6) : (columnMetaData.getSqlDataType() != 8)) {
                final int decimaisCampo = columnMetaData.getDecimalDigits();
                if (fCustoDecimal > decimaisCampo) {
                    String message = "O parâmetro CUSTODEC está configurado para utilizar " + fCustoDecimal + " casas decimais.\n";
                    message += "Porém, o campo " + campo + " suporta apenas " + decimaisCampo + " casas.\n";
                    message += "O parâmetro deve ser ajustado para essa quantidade de casas decimais.";
                    throw new Exception(message);
                }
            }
        }
    }

    /**
     * Static helpers registered as formula functions by the constructor.
     */
    public static class AvaliadorPrecoCustoUtil {
        public static Object buscaTSIPAR(String chave) {
            JapeSession.SessionHandle hnd = null;
            Object paramValue = null;
            try {
                ParametroSistemaVO vo = null;
                EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                BigDecimal userCode = AuthenticationInfo.getCurrent().getUserID();

                hnd = JapeSession.open();
                try {
                    vo = (ParametroSistemaVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] { chave, userCode }, ParametroSistemaVO.class);
                } catch (FinderException e) {
                    vo = (ParametroSistemaVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] { chave, BigDecimal.ZERO }, ParametroSistemaVO.class);
                }

                String tipo = vo.getTIPO();

                if ("L".equals(tipo)) {
                    paramValue = vo.getLOGICO();
                } else if ("I".equals(tipo)) {
                    paramValue = vo.getINTEIRO();
                } else if ("D".equals(tipo)) {
                    paramValue = vo.getDATA();
                } else if ("T".equals(tipo)) {
                    paramValue = vo.getTEXTO();
                } else if ("F".equals(tipo)) {
                    paramValue = vo.getNUMDEC().doubleValue();
                } else if ("C".equals(tipo)) {
                    paramValue = vo.getINTEIRO();
                }
            } catch (Exception e) {
                IllegalStateException error = new IllegalStateException("Erro ao buscar parametro '" + chave + "'.");
                error.initCause(e);
                throw error;
            } finally {
                JapeSession.close(hnd);
            }

            return paramValue;
        }
    }

    /**
     * Values for writing one item's costs, filled by calcularCustoItem and read by
     * gravarCustoItem, atualizarCustos and verificarCustoAnterior.
     */
    public static class InfoAtualizacaoCusto {
        TipoNota tipoNota;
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

        /**
         * Copies every field; itemNotaVO and the other object fields are shared with the original,
         * not duplicated.
         */
        @Override
        public InfoAtualizacaoCusto clone() {
            final InfoAtualizacaoCusto clone = new InfoAtualizacaoCusto();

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

            return clone;
        }
    }

    /**
     * Input for atualizarPreco. numItem and nuNota appear only in warning texts; codTab, dtVigor
     * and dtAlter select or create the price table.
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

        /**
         * Copies every field, so atualizarPrecoFamilia can change only codProd on the copy.
         */
        @Override
        public InfoAtualizacaoPreco clone() {
            final InfoAtualizacaoPreco clone = new InfoAtualizacaoPreco();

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
     * Input and output of calcularCustoItem for one item. tipoNota starts as normal and is
     * reassigned by calcularCustoItem; atualizarCustos starts true.
     */
    public static class InfoAvaliadorPrecoCusto {
        TipoNota tipoNota = TipoNota.normal;
        private BigDecimal codEmp;
        private BigDecimal codLocal;
        private DynamicVO itemNotaVO;
        private String controle;
        private String alteraPreco;
        private Timestamp dtCusto;
        private Timestamp dtAlter;
        private Timestamp dtVigor;
        private boolean atualizarCustos = true;
        private boolean recalcularCustos;
        private double cusGerCal;
        private double cusRepCal;
        private double cusVarCal;
        private double cusComCal;
        private double cusSemCal;
        private int fCustoDecimal;
        private String atualEstTerc;
        private BigDecimal atualEst;
        private boolean complementoIcms;
        private Timestamp dtCustoAnt;

        /**
         * The decimal count is fixed here and used by every cost setter for rounding.
         */
        public InfoAvaliadorPrecoCusto(final int fCustoDecimal) {
            super();
            this.fCustoDecimal = fCustoDecimal;
        }

        /**
         * Negative costs are stored as 0; for example, -3.2 becomes 0. Other values are rounded to
         * fCustoDecimal places. The four other cost setters below follow the same rule.
         */
        public void setCusRepCal(double cusRepCal) {
            if (cusRepCal < 0.0d) {
                cusRepCal = 0.0d;
            }

            this.cusRepCal = BigDecimalUtil.getRoundedDouble(cusRepCal, fCustoDecimal);
        }

        public double getCusRepCal() {
            return cusRepCal;
        }

        public void setCusComCal(double cusComCal) {
            if (cusComCal < 0.0d) {
                cusComCal = 0.0d;
            }

            this.cusComCal = BigDecimalUtil.getRoundedDouble(cusComCal, fCustoDecimal);
        }

        public double getCusComCal() {
            return cusComCal;
        }

        public void setCusGerCal(double cusGerCal) {
            if (cusGerCal < 0.0d) {
                cusGerCal = 0.0d;
            }

            this.cusGerCal = BigDecimalUtil.getRoundedDouble(cusGerCal, fCustoDecimal);
        }

        public double getCusGerCal() {
            return cusGerCal;
        }

        public void setCusSemCal(double cusSemCal) {
            if (cusSemCal < 0.0d) {
                cusSemCal = 0.0d;
            }

            this.cusSemCal = BigDecimalUtil.getRoundedDouble(cusSemCal, fCustoDecimal);
        }

        public double getCusSemCal() {
            return cusSemCal;
        }

        public void setCusVarCal(double cusVarCal) {
            if (cusVarCal < 0.0d) {
                cusVarCal = 0.0d;
            }

            this.cusVarCal = BigDecimalUtil.getRoundedDouble(cusVarCal, fCustoDecimal);
        }

        public double getCusVarCal() {
            return cusVarCal;
        }

        public void setCodEmp(final BigDecimal codEmp) {
            this.codEmp = codEmp;
        }

        public BigDecimal getCodEmp() {
            return codEmp;
        }

        public void setCodLocal(final BigDecimal codLocal) {
            this.codLocal = codLocal;
        }

        public BigDecimal getCodLocal() {
            return codLocal;
        }

        public void setItemNotaVO(final DynamicVO itemNotaVO) {
            this.itemNotaVO = itemNotaVO;
        }

        public DynamicVO getItemNotaVO() {
            return itemNotaVO;
        }

        public void setControle(final String controle) {
            this.controle = controle;
        }

        public String getControle() {
            return controle;
        }

        public void setAtualEstTerc(final String atualEstTerc) {
            this.atualEstTerc = atualEstTerc;
        }

        public String getAtualEstTerc() {
            return atualEstTerc;
        }

        public BigDecimal getAtualEst() {
            return atualEst;
        }

        public void setAtualEst(final BigDecimal atualEst) {
            this.atualEst = atualEst;
        }

        public void setAlteraPreco(final String alteraPreco) {
            this.alteraPreco = alteraPreco;
        }

        public String getAlteraPreco() {
            return alteraPreco;
        }

        public void setDtCusto(final Timestamp dtCusto) {
            this.dtCusto = dtCusto;
        }

        public Timestamp getDtCusto() {
            return dtCusto;
        }

        public void setDtAlter(final Timestamp dtAlter) {
            this.dtAlter = dtAlter;
        }

        public Timestamp getDtAlter() {
            return dtAlter;
        }

        /**
         * A null argument leaves the current value unchanged; otherwise the time of day is cleared
         * before storing.
         */
        public void setDtVigor(final Timestamp dtVigor) {
            if (dtVigor != null) {
                this.dtVigor = TimeUtils.clearTime(dtVigor);
            }
        }

        public Timestamp getDtVigor() {
            return dtVigor;
        }

        public void setAtualizarCustos(final boolean atualizarCustos) {
            this.atualizarCustos = atualizarCustos;
        }

        public boolean isAtualizarCustos() {
            return atualizarCustos;
        }

        public void setRecalcularCustos(final boolean recalcularCustos) {
            this.recalcularCustos = recalcularCustos;
        }

        public boolean isRecalcularCustos() {
            return recalcularCustos;
        }

        public boolean isComplementoIcms() {
            return complementoIcms;
        }

        public void setComplementoIcms(boolean complementoIcms) {
            this.complementoIcms = complementoIcms;
        }

        public void setDtCustoAnt(Timestamp dtCustoAnt) {
            this.dtCustoAnt = dtCustoAnt;
        }

        public Timestamp getDtCustoAnt() {
            return dtCustoAnt;
        }
    }

    public enum TipoContexto {
        PRECO_TABELA, CUSTOS, TODOS
    }

    /**
     * getTipoNota stores these as N, E, D (both return kinds), V, Q and B.
     */
    public enum TipoNota {
        normal, devolucaoCompra, devolucaoVenda, devolucaoRequisicao, complementoVlr, complementoQtd, bonificacao
    }

    /**
     * Numeric values that formulas read, passed to the evaluator through setPlainFields.
     * calcularCustoItem rewrites most of them for each item and inicializaIndices sets the
     * note-level ones.
     */
    public static class VariaveisCusto {
        public double totItens = 0.0d;
        public double indTot = 0.0d;
        public double indICMS = 0.0d;
        public double indFre = 0.0d;
        public double indDes = 0.0d;
        public double indExtraComICM = 0.0d;
        public double indExtraSemICM = 0.0d;
        public double totalComICM = 0.0d;
        public double totalSemICM = 0.0d;
        public double vlrPro = 0.0d;
        public double vlrICM = 0.0d;
        public double prazoMedio = 0.0d;
        public double taxaJuro = 0.0d;
        public double custoFixo = 0.0d;
        public double vlrIte = 0.0d;
        public double qtdIte = 0.0d;
        public double vlrXQtd = 0.0d;
        public double vlrSub = 0.0d;
        public double vlrIPI = 0.0d;
        public double cusSemICM = 0.0d;
        public double cusComICM = 0.0d;
        public double cusVar = 0.0d;
        public double cusRep = 0.0d;
        public double cusGer = 0.0d;
        public double cusMed = 0.0d;
        public double aliqICM = 0.0d;
        public double aliqVenda = 0.0d;
        public double antCusComICM = 0.0d;
        public double antCusSemICM = 0.0d;
        public double antCusVar = 0.0d;
        public double antCusRep = 0.0d;
        public double antCusGer = 0.0d;
        public double antCusMed = 0.0d;
        public double antCusMedComIcm = 0.0d;
        public double antCusMedSemIcm = 0.0d;
        public double cusMedComIcm = 0.0d;
        public double cusMedSemIcm = 0.0d;
        public double vlrDesc = 0.0d;
        /**
         * Set from fCustoDecimal for each item.
         */
        public int casasDecimais;
    }

    public static class VariaveisPreco {
        public double cusSemICM = 0d;
        public double cusComICM = 0d;
        public double cusVar = 0d;
        public double cusRep = 0d;
        public double cusGer = 0d;
    }
}
