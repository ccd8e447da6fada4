/*
 * Checks expense budgets for a note (TGFCAB) or a financial title (TGFFIN), and keeps the budget
 * commitment transfers in step with them. The public entry points load the document's codes, dates
 * and amount into instance fields, split the document by apportionment, and call validaMetas once
 * per share. validaMetas walks every budget configuration of the operation type, builds a
 * ParametrosTGFMET key, reads the forecast, adds the realized value that vlrRealizado sums with
 * generated SQL, and compares the two. The outcomes are warnings in mensagens, release requests in
 * liberacoesSolicitadas, or TGMTRA rows when approval levels are on. inicializaQueries must run on
 * the current JdbcWrapper before the prepared queries are used.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.Pair;
import com.meldaria.util.TimeUtils;
import java.sql.ResultSet;
import java.util.List;
import org.jdom.Element;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import com.meldaria.util.StringUtils;
import java.util.Iterator;
import br.com.meldaria.modelcore.util.MGEUtils;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;
import javax.ejb.FinderException;
import java.sql.SQLException;
import com.meldaria.util.SQLUtils;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityDAOLocator;
import java.util.Collections;
import java.util.regex.Pattern;
import br.com.meldaria.jape.vo.VOProperty;
import com.meldaria.util.ReflectUtils;
import java.util.Comparator;
import br.com.meldaria.modelcore.helper.AtualizacaoRealizadoHelper;

/**
 * Holds the state of one document at a time. The entry points overwrite the code, date and amount
 * fields before each validation, and helpers such as carregaCamposSubstitutos and
 * processarCompromissos change them again while they run. Two validations therefore cannot share
 * an instance at the same moment without reading each other's values.
 */
public class Metas
{
    public static final String NAO_AVISAR_ACEITAR = "I";
    public static final String AVISAR_ACEITAR = "A";
    public static final String AVISAR_NAO_ACEITAR = "L";
    public static final String EXIGE_SEMPRE = "S";

    public static final String STATUS_PENDENTE = "P";
    public static final String STATUS_APROVADO = "A";
    public static final String STATUS_REPROVADO = "R";
    public static final String STATUS_EM_ANDAMENTO = "E";
    public static final String STATUS_SEM_SOLICITACAO = "S";

    public static final String TIPO_COMERCIAL = "E";
    public static final String TIPO_FINANCEIRA = "F";

	/**
	 * Cost center of the current share. The entry points set it for each apportionment, and
	 * aplicaGrausCamposSubstitutos may replace it with a truncated parent code. After validaMetas
	 * it can therefore differ from the document's own cost center, which matters to any caller
	 * that reads it afterwards.
	 */
	private BigDecimal codCenCus = BigDecimal.ZERO;
    /** Código da empresa da nota, usado em vários SQLs de validação. */
    private BigDecimal codEmp;
    /**
     * Product group used in forecast keys. The document-level paths set it to zero, and a
     * substitute field with a degree truncates it in the same way as the cost center.
     */
    private BigDecimal codGrupoProd;
    private BigDecimal codLocal;
    /**
     * Nature code of the current share. contextualizaValorNota can leave it null;
     * carregaCamposSubstitutos turns a null into zero before it enters a key.
     */
    private BigDecimal codNat;
    /** Código do parceiro da nota, usado em vários SQLs de validação. */
    private BigDecimal codParc;
    /**
     * Product code. Only inicializaNota sets it, and always to zero; on the other paths it keeps
     * its previous value, and valorOuZero reads a null as zero.
     */
    private BigDecimal codProd;
    /** Código do projeto da nota, usado em vários SQLs de validação. */
    private BigDecimal codProj;
    /**
     * Region override. When it is non-zero, buildParametrosMeta uses it instead of the region
     * registered on the partner.
     */
    private BigDecimal codReg;
    /** Código do tipo de operação da nota, usado em vários SQLs de validação. */
    private BigDecimal codTipOper;
    /**
     * Seller code. buildParametrosMeta also uses it as the primary key of the Gerente record when
     * a configuration filters by manager.
     */
    private BigDecimal codVend;
    /**
     * Financial title id. inicializaNota sets it to zero, and that zero makes validaMetas raise
     * note-level release requests on TGFCAB instead of TGFFIN ones.
     */
    private BigDecimal nuFin;
    /** Número único da nota em processamento. */
    private BigDecimal nuNota;
    /**
     * Nature group of the current share, placed into the key when the configuration uses the
     * GRUPONAT dimension.
     */
    private BigDecimal codGrupoNat;
    /** Coleção das liberações geradas em intervalo único. */
    private Collection<LiberacaoSolicitada> liberacoesSolicitadas;
    /** Coleção de mensagens de aviso de orçamento. */
    private Collection<String> mensagens;
    /** EntityFacade correspondente aos dados da conexão sendo usados. */
    private EntityFacade dwfEntityFacade;
    /**
     * Control and brand stay blank at document level. valorOuBranco passes them into the key only
     * when the configuration uses them.
     */
    private String controle;
    private String marca;
    /** Data do movimento. */
    private Timestamp dtMov;
    /** Data de negociação. */
    private Timestamp dtNeg;
    /**
     * Due date. It is the reference date when a configuration's TIPODATA is 'V'; inicializaNota
     * fills it with the negotiation date instead.
     */
    private Timestamp dtVenc;
    /** Data de entrada/saída. */
    private Timestamp dtEntSai;
    /**
     * Amount of the current share being validated, kept as a double. validaMetas adds the realized
     * value of other documents to it before comparing with the forecast.
     */
    private double valor;
	// divisores por grau de cada máscara
	private final long[] divGrauGrupoProds;
    /**
     * Each divisor array has 50 slots, indexed by the GRAU read from TGMSUB. A degree of 50 or
     * more makes the truncation throw ArrayIndexOutOfBoundsException.
     */
    private final long[] divGrauCRs;
    private final long[] divGrauNats;
    private final long[] divGrauProjs;
    private final long[] divGrauPerfils;
    private final long[] divGrauRegiaos;
    /**
     * Prepared queries for substitute fields, configurations and forecast rows. inicializaQueries
     * recreates them on each JdbcWrapper, and every method that runs them relies on that call
     * having been made on the connection in use.
     */
    private NativeSql sqlTGMSUB;
    private NativeSql sqlTGMCFG;
    private NativeSql sqlTGFMET;
    /**
     * Caches substitute and significant fields per configuration for the life of this instance.
     * Changes to TGMSUB or TGMCFG made after the first load are not seen by the same instance.
     */
    private final CacheCampos cacheCampos;
    /**
     * Database user name, read only when the dialect is 1. vlrRealizado writes it as the owner
     * prefix of the retained-tax functions in the gross-value SQL.
     */
    private String strUsuarioBanco;
    /**
     * Counts apportionments under approval levels. incluirTGMTRA writes it into SEQUENCIA of each
     * new transfer, so shares of one title get distinct sequences.
     */
    private int sequenciaRateio;
    /**
     * Sequence for financial release requests. validarMetasFinanceiro sets it to 1 when the title
     * has apportionments; while it is above zero each request in validaMetas takes the current
     * number and moves it on.
     */
    private int sequenciaLiberacaoMetasDespesa;
    /**
     * Title or note amount stored in VLRDESDOB of a new transfer.
     */
    private BigDecimal valorDesdob;
    /**
     * Set when TSICEU has rows. It activates the marked block of the responsible-user query and
     * makes incluirTGMTRA bind CODEMP on that query.
     */
    private boolean temCeu;
    private boolean mascarasInicializadas;
    private NativeSql sqlUsuResp;
    private NativeSql sqlUsuRespLimitOrc;
    private NativeSql sqlUsuRespLimitOrcMensalEvento;
    private NativeSql sqlInd;
    private NativeSql sqlTGMTRAOrig;
    private NativeSql sqlUpdDtRefCompromisso;
    private NativeSql sqlUpdValorCompromisso;
    /**
     * Realized value per forecast key, used when the realized cache parameter is on. It relies on
     * ParametrosTGFMET equals and hashCode, so two keys with the same codes share one entry.
     */
    private Map<ParametrosTGFMET, Double> cachevalor;
    private Map<ParametrosTGFMET, Double> cachevalorSolicitado;
	/**
	 * Running totals of every realized amount computed by vlrRealizado on this instance, the
	 * period total here and the year total on the next line. Nothing in the class resets them
	 * apart from the setters.
	 */
	private BigDecimal vlrRealizado = BigDecimal.ZERO;
    private BigDecimal vlrRealizadoAno = BigDecimal.ZERO;
    private boolean usaGrupoNat;
    /**
     * Read once in the constructor. printLog turns on console tracing; considerarVlrSolicitacao
     * makes a pending transfer store the whole share instead of only the excess.
     */
    boolean printLog;
    boolean considerarVlrSolicitacao;

    /**
     * Reads the three behaviour parameters once, so a later change to them is seen only by new
     * instances. It also computes the mask divisors before any validation can truncate codes with
     * them.
     */
    public Metas() throws Exception {
        codCenCus = BigDecimal.ZERO;
        divGrauGrupoProds = new long[50];
        divGrauCRs = new long[50];
        divGrauNats = new long[50];
        divGrauProjs = new long[50];
        divGrauPerfils = new long[50];
        divGrauRegiaos = new long[50];
        cacheCampos = new CacheCampos();
        cachevalor = new HashMap<>();
        cachevalorSolicitado = new HashMap<>();
        vlrRealizado = BigDecimal.ZERO;
        vlrRealizadoAno = BigDecimal.ZERO;
        liberacoesSolicitadas = new ArrayList<>();
        mensagens = new ArrayList<>();
        dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        usaGrupoNat = MGECoreParameter.getParameterAsBoolean("mge.utiliza.grupo.natureza");
        printLog = MGECoreParameter.getParameterAsBoolean("mge.log.validacao.metas");
        considerarVlrSolicitacao = MGECoreParameter.getParameterAsBoolean("mge.com.cons.vlrtot.nota.liberacao.meta");
        inicializaMascaras();
    }

    /**
     * Returns the live list, not a copy. Callers see every request added by later validations on
     * this instance.
     */
    public Collection<LiberacaoSolicitada> getLiberacoesSolicitadas() {
        return liberacoesSolicitadas;
    }

    public Collection<String> getMensagens() {
        return mensagens;
    }

    /**
     * Validates one financial title. Each apportionment share of the title, or of its note when
     * the title has none, is loaded into the instance fields and checked by validaMetas. With
     * approval levels it then raises or confirms the release request for the resulting transfers.
     * Returns false when a share needs a release.
     */
    public boolean validarMetasFinanceiro(final BigDecimal nuNota, final DynamicVO finVO) throws Exception {
        boolean resultado = true;
        // A null title cannot be split into shares, so it is rejected before any database work
        // starts.
        if (finVO == null) {
            throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E00962", new IllegalArgumentException("Erro Interno: Inicializar o financeiro para verificar as metas!"));
        }
        // For a title without a note, under approval levels and outside update mode, the title's
        // non-commitment transfers are deleted first so that this run recreates them.
        if (BigDecimalUtil.getValueOrZero(nuNota).intValue() == 0 && temNivAprov() && !ehValidacaoAtualizacaoLiberacaoMetas()) {
            dwfEntityFacade.removeByCriteria(new FinderWrapper("Transferencia", "this.NUFIN = ? AND this.NUNOTA = 0 AND this.TIPO <> 'C' AND this.TIPO <> 'M' ", new Object[] { finVO.asBigDecimal("NUFIN") }));
        }
        // Title apportionments come first (ORIGEM 'F'). When none exist and the title belongs to a
        // note, the same finder is reused with the note's apportionments (ORIGEM 'E', where NUFIN
        // holds the note number).
        final FinderWrapper rateioFinder = new FinderWrapper("RateioRecDesp", "ORIGEM = ? AND NUFIN = ?", new Object[] { "F", finVO.getProperty("NUFIN") });
        Collection<DynamicVO> rateios = (Collection<DynamicVO>)dwfEntityFacade.findByDynamicFinderAsVO(rateioFinder);
        if (rateios.isEmpty() && finVO.asInt("NUNOTA") != 0) {
            rateioFinder.setFinderArguments(new Object[] { "E", finVO.getProperty("NUNOTA") });
            rateios = (Collection<DynamicVO>)dwfEntityFacade.findByDynamicFinderAsVO(rateioFinder);
        }
        // Loads the title into the shared fields read by validaMetas, buildParametrosMeta and
        // incluirTGMTRA. Region, product group and local are zeroed because a title carries none
        // of them.
        this.codTipOper = finVO.asBigDecimalOrZero("CODTIPOPER");
        this.nuNota = nuNota;
        this.nuFin = finVO.asBigDecimal("NUFIN");
        this.codEmp = finVO.asBigDecimalOrZero("CODEMP");
        this.codParc = finVO.asBigDecimalOrZero("CODPARC");
        this.dtNeg = finVO.asTimestamp("DTNEG");
        this.dtVenc = finVO.asTimestamp("DTVENC");
        this.dtMov = finVO.asTimestamp("DHMOV");
        this.dtEntSai = finVO.asTimestamp("DTENTSAI");
        this.codVend = finVO.asBigDecimal("CODVEND");
        this.codReg = BigDecimal.ZERO;
        this.codGrupoProd = BigDecimal.ZERO;
        this.codLocal = BigDecimal.ZERO;
        this.sequenciaRateio = 0;
        this.valorDesdob = finVO.asBigDecimalOrZero("VLRDESDOB");
        this.marca = "";
        this.controle = "";
        // Computed once for the title, since the answer depends only on the operation type.
        final boolean temIntervaloUnico = this.temIntervaloUnico();
        if (!rateios.isEmpty()) {
            // Release sequences start at 1 for apportioned titles, so each share's request in
            // validaMetas gets its own number.
            this.sequenciaLiberacaoMetasDespesa = 1;
            for (final DynamicVO rateioVO : rateios) {
                this.codCenCus = rateioVO.asBigDecimalOrZero("CODCENCUS");
                this.codNat = rateioVO.asBigDecimalOrZero("CODNAT");
                this.codProj = rateioVO.asBigDecimalOrZero("CODPROJ");
                // Share of the title amount, rounded to two places: VLRDESDOB 1000.00 with
                // PERCRATEIO 33.33 gives 333.30.
                this.valor = BigDecimalUtil.getRoundedDouble(finVO.asDouble("VLRDESDOB") * rateioVO.asDouble("PERCRATEIO") / 100.0, 2);
                final DynamicVO naturezaVO = rateioVO.asDymamicVO("Natureza");
                // A missing nature relation on the apportionment gives group zero.
                this.codGrupoNat = ((naturezaVO != null) ? naturezaVO.asBigDecimalOrZero("CODGRUPONAT") : BigDecimal.ZERO);
                if (temIntervaloUnico) {
                    this.validarIntervaloUnico();
                }
                // The apportionment counter moves only under approval levels, where it becomes the
                // SEQUENCIA of new transfers.
                if (temNivAprov()) {
                    ++this.sequenciaRateio;
                }
                // Without approval levels every share is checked, and the flag returned at the end
                // is the result of the last share.
                resultado = this.validaMetas();
                // With approval levels, stop at the first apportionment that fails
                if (temNivAprov()) {
                    if (resultado) {
                        continue;
                    }
                    break;
                }
            }
        }
        else {
            // No apportionment: the whole title is one share, with its own codes and its whole
            // amount.
            this.codCenCus = finVO.asBigDecimalOrZero("CODCENCUS");
            this.codNat = finVO.asBigDecimalOrZero("CODNAT");
            this.codProj = finVO.asBigDecimalOrZero("CODPROJ");
            this.valor = finVO.asDouble("VLRDESDOB");
            DynamicVO naturezaVO = null;
            // Any lookup failure, including a missing nature, leaves the group at zero instead of
            // stopping the validation.
            try {
                naturezaVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Natureza", finVO.asBigDecimal("CODNAT"));
                this.codGrupoNat = naturezaVO.asBigDecimalOrZero("CODGRUPONAT");
            }
            catch (Exception e) {
                this.codGrupoNat = BigDecimal.ZERO;
            }
            if (temIntervaloUnico) {
                this.validarIntervaloUnico();
            }
            resultado = this.validaMetas();
        }
        // With approval levels, the title's open transfers decide what happens next.
        if (temNivAprov()) {
            final Collection<PersistentLocalEntity> transferencias = listTransferencias(this.nuFin, this.nuNota);
            if (!transferencias.isEmpty()) {
                // When origin notes carry commitment transfers, the last branch removes these
                // transfers and marks the note's commitments approved; otherwise a request is
                // raised or confirmed.
                final boolean existCompromAnt = existeTransfCompAnteriores(this.nuNota);
                if (!existCompromAnt) {
                    final boolean solicitConfirmada = JapeSession.getPropertyAsBoolean("solicitacao.liberacao.orcamento.confirmada", false);
                    final boolean solicitRenegociacao = JapeSession.getPropertyAsBoolean("mov.financeiro.renegociacao", false);
                    // Neither confirmed nor a renegotiation: the transfers are sent to the client
                    // through lancarSolicitacaoLibOrcamento, except in billing mode.
                    if (!solicitConfirmada && !solicitRenegociacao) {
                        if (!ehFaturamento()) {
                            this.lancarSolicitacaoLibOrcamento(transferencias);
                        }
                    }
                    else {
                        // Confirmed: TIPO and OBSERVACAO come from session strings keyed by
                        // CODMETA. Each transfer is saved and mailed, and a TGFFIN request for the
                        // current user is recorded.
                        final Map<BigDecimal, String> tipos = this.getMapTipos();
                        final Map<BigDecimal, String> observacoes = this.getMapObservacoes();
                        for (final PersistentLocalEntity transfEntity : transferencias) {
                            final DynamicVO transfVO = (DynamicVO)transfEntity.getValueObject();
                            transfVO.setProperty("TIPO", tipos.get(transfVO.asBigDecimal("CODMETA")));
                            transfVO.setProperty("OBSERVACAO", observacoes.get(transfVO.asBigDecimal("CODMETA")));
                            transfEntity.setValueObject((EntityVO)transfVO);
                            LiberacaoAlcadaHelper.enviarEmailLibOrcamento(transfVO);
                            final LiberacaoSolicitada liberacao = new LiberacaoSolicitada(this.nuFin, "TGFFIN", -1, BigDecimal.ZERO, null, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, AuthenticationInfo.getCurrent().getUserID());
                            this.liberacoesSolicitadas.add(liberacao);
                        }
                    }
                }
                else {
                    // Prior commitments exist: drops these transfers and sets every commitment
                    // transfer of the note to status 'A'.
                    this.limparTra(transferencias, null);
                    final Collection<PersistentLocalEntity> transfUpdate = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Transferencia", " this.NUNOTA = ? AND this.TIPO = 'C' ", new Object[] { this.nuNota }));
                    for (final PersistentLocalEntity transferenciaEntity : transfUpdate) {
                        final DynamicVO transferenciaVO = (DynamicVO)transferenciaEntity.getValueObject();
                        transferenciaVO.setProperty("STATUS", "A");
                        transferenciaEntity.setValueObject((EntityVO)transferenciaVO);
                    }
                }
            }
        }
        return resultado;
    }

    /**
     * The session flags below default to false when the property is absent. They tell which flow
     * is calling: billing, financial, central confirmation, or release update.
     */
    private boolean ehFaturamento() {
        return JapeSession.getPropertyAsBoolean("validacao.metas.modo.faturamento", false);
    }

    private boolean eFinanceiro() {
        return JapeSession.getPropertyAsBoolean("validacao.metas.modo.financeiro", false);
    }

    private boolean ehConfirmacaoCentralNotas() {
        return JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecomercial.confirma.nota.central", false);
    }

    private boolean ehValidacaoAtualizacaoLiberacaoMetas() {
        return JapeSession.getPropertyAsBoolean("validacao.metas.modo.atualizacao", false);
    }

    /**
     * Validates a note. It refuses when an existing request is reproved or in progress, then
     * validates either per financial title (no approval levels) or per apportionment of the
     * header. Last, it raises or confirms release requests for the note's transfers.
     */
    public void validaMetasNota(DynamicVO cabVO) throws Exception {
        // Veririca se já existem Transferencias para uma nota validada
        Collection<PersistentLocalEntity> transf = listTransferencias(cabVO.asBigDecimal("NUNOTA"));

        boolean exiteAprovadas = false;

        // Verificar status quando já existe uma TRA para nota
        for (PersistentLocalEntity transfEntity : transf) {
            DynamicVO transfVO = (DynamicVO) transfEntity.getValueObject();

            // Caso exista uma Transferencia reprovada ou aguardando validacao retorna uma exceção
            if ("R".equals(transfVO.asString("STATUS"))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E00963",
                        new Exception("Solicitação de liberação foi reprovada."));
            } else if (!"A".equals(transfVO.asString("STATUS"))
                    && !"P".equals(transfVO.asString("STATUS"))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E00964",
                        new Exception("Solicitação de liberação de orçamento em andamento."));
            }

            if ("A".equals(transfVO.asString("STATUS"))) {
                exiteAprovadas = true;
            }

        } // Final FOR
        // Without approved transfers and outside update mode, the old transfers are deleted so
        // this validation rebuilds them.
        if (!exiteAprovadas && !ehValidacaoAtualizacaoLiberacaoMetas()) {
            limparTra(transf, null);
        }

        // Verifica se a configuracao utiliza a data ou valor do financeiro no lugar da
        // data ou valor da nota.
        // Se return verdadeiro o valor é agrupado por mes
        boolean usaValorFinanceiro = false;
        JdbcWrapper jdbcWrapper = null;
        ResultSet rsetTGMCFG = null;
        // Only the first configuration row of the operation type is read, with CODMETA zero. Its
        // TIPODATA 'V' switches the note to grouping its titles by due month.
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            inicializaQueries(jdbcWrapper);
            sqlTGMCFG.cleanParameters();
            sqlTGMCFG.setNamedParameter("CODTIPOPER", cabVO.asBigDecimal("CODTIPOPER"));
            sqlTGMCFG.setNamedParameter("CODMETA", BigDecimal.ZERO);
            rsetTGMCFG = sqlTGMCFG.executeQuery();
            usaValorFinanceiro = rsetTGMCFG.next() && "V".equals(rsetTGMCFG.getString("TIPODATA"));
        } finally {
            JdbcUtils.closeResultSet(rsetTGMCFG);
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        Collection<DynamicVO> financeiros = (Collection<DynamicVO>) dwfEntityFacade
                .findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NUNOTA = ?", cabVO.asBigDecimal("NUNOTA")));

        // Agrupa por mes o valor e DTVenc quando a meta está configurada para
        // utilizar o valor/data do financeiro
        if (usaValorFinanceiro) {
            // Titles due in the same month are merged into the first one seen: due on the 5th and
            // 20th of one month with 100 and 50, they leave one entry of 150. That first VO is
            // changed in place, and HashMap order decides the order of the later loop.
            Map<Timestamp, DynamicVO> financeirosPorDtvenc = new HashMap<Timestamp, DynamicVO>();
            for (DynamicVO finVO : financeiros) {
                Timestamp referencia = TimeUtils.getMonthStart(finVO.asTimestamp("DTVENC"));
                if (financeirosPorDtvenc.containsKey(referencia)) {
                    DynamicVO finAgrupadoVO = financeirosPorDtvenc.get(referencia);
                    finAgrupadoVO.setProperty("VLRDESDOB",
                            finAgrupadoVO.asBigDecimalOrZero("VLRDESDOB").add(finVO.asBigDecimalOrZero("VLRDESDOB")));
                } else {
                    financeirosPorDtvenc.put(referencia, finVO);
                }
            }
            financeiros = financeirosPorDtvenc.values();

        }

        // Sem nivel de aprovacao e com financeiros, valida as metas por financeiro
        if (!temNivAprov() && !financeiros.isEmpty()) {
            // Each title goes through validarMetasFinanceiro, which reloads the instance fields
            // from the title.
            for (DynamicVO finVO : financeiros)
                validarMetasFinanceiro(nuNota, finVO);
        } else {
            // Realiza validacao de metas para cada instancia e rateios;
            {
                JdbcWrapper jdbc = null;
                try {
                    // Loads the header. The note codes come from cabVO, while region, product and
                    // product group keep whatever the instance already holds.
                    nuNota = cabVO.asBigDecimal("NUNOTA");
                    codTipOper = cabVO.asBigDecimal("CODTIPOPER");
                    dtNeg = cabVO.asTimestamp("DTNEG");
                    dtMov = cabVO.asTimestamp("DTMOV");
                    codEmp = cabVO.asBigDecimal("CODEMP");
                    codParc = cabVO.asBigDecimal("CODPARC");
                    codCenCus = cabVO.asBigDecimal("CODCENCUS");
                    codProj = cabVO.asBigDecimal("CODPROJ");
                    codNat = cabVO.asBigDecimal("CODNAT");

                    dtEntSai = cabVO.asTimestamp("DTENTSAI");

                    valorDesdob = cabVO.asBigDecimal("VLRNOTA");

                    boolean temIntervaloUnico = temIntervaloUnico();

                    jdbc = dwfEntityFacade.getJdbcWrapper();
                    // One row per note apportionment (TGFRAT with ORIGEM 'E'), or a single row at
                    // 100 percent with the header codes when the note has none. The LEFT JOIN and
                    // the fallback on each code make that single row possible.
                    NativeSql queTGFCABRAT = new NativeSql(jdbc);
                    queTGFCABRAT.appendSql("SELECT");
                    queTGFCABRAT.appendSql(" 	CAB.DTNEG,");
                    queTGFCABRAT.appendSql(" 	CAB.CODEMP,");
                    queTGFCABRAT.appendSql("	nullValue(RAT.CODCENCUS, CAB.CODCENCUS) AS CODCENCUS,");
                    queTGFCABRAT.appendSql("	nullValue(RAT.CODNAT, CAB.CODNAT) AS CODNAT,");
                    queTGFCABRAT.appendSql("	nullValue(RAT.CODPROJ, CAB.CODPROJ) AS CODPROJ,");
                    queTGFCABRAT.appendSql("	nullValue(RAT.PERCRATEIO,100) AS PERCRATEIO,");
                    queTGFCABRAT.appendSql("	CAB.CODPARC,");
                    queTGFCABRAT.appendSql("	CAB.CODTIPOPER,");
                    queTGFCABRAT.appendSql("	CAB.CODVEND,");
                    queTGFCABRAT.appendSql("	PAR.CODREG,");
                    queTGFCABRAT.appendSql("	CAB.CODCENCUS AS CABCODCENCUS,");
                    queTGFCABRAT.appendSql("	CAB.CODPROJ AS CABCODPROJ,");
                    queTGFCABRAT.appendSql("	CAB.DTMOV ");
                    queTGFCABRAT.appendSql("FROM TGFCAB CAB");
                    queTGFCABRAT.appendSql("	LEFT JOIN TGFRAT RAT ON RAT.ORIGEM = 'E' AND RAT.NUFIN = CAB.NUNOTA");
                    queTGFCABRAT.appendSql("	, TGFPAR PAR ");
                    queTGFCABRAT.appendSql("WHERE CAB.NUNOTA = :NUNOTA");
                    queTGFCABRAT.appendSql("	AND CAB.CODPARC = PAR.CODPARC");
                    queTGFCABRAT.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

                    Collection<DynamicVO> notas = new ArrayList<DynamicVO>();
                    ResultSet resultSet = queTGFCABRAT.executeQuery();
                    while (resultSet.next()) {
                        DynamicVO notaRateio = (DynamicVO) dwfEntityFacade
                                .getDefaultValueObjectInstance("CabecalhoNota");
                        // Accepting transient properties lets the VO carry columns outside the
                        // entity definition, such as PERCRATEIO, CABCODCENCUS and CABCODPROJ.
                        notaRateio.setAceptTransientProperties(true);
                        notaRateio.setProperty("DTNEG", resultSet.getTimestamp("DTNEG"));
                        notaRateio.setProperty("CODEMP", resultSet.getBigDecimal("CODEMP"));
                        notaRateio.setProperty("CODCENCUS", resultSet.getBigDecimal("CODCENCUS"));
                        notaRateio.setProperty("CODNAT", resultSet.getBigDecimal("CODNAT"));
                        notaRateio.setProperty("CODPROJ", resultSet.getBigDecimal("CODPROJ"));
                        notaRateio.setProperty("PERCRATEIO", resultSet.getBigDecimal("PERCRATEIO"));
                        notaRateio.setProperty("CODPARC", resultSet.getBigDecimal("CODPARC"));
                        notaRateio.setProperty("CODTIPOPER", resultSet.getBigDecimal("CODTIPOPER"));
                        notaRateio.setProperty("CODVEND", resultSet.getBigDecimal("CODVEND"));
                        notaRateio.setProperty("CODREG", resultSet.getBigDecimal("CODREG"));
                        notaRateio.setProperty("CABCODCENCUS", resultSet.getBigDecimal("CABCODCENCUS"));
                        notaRateio.setProperty("CABCODPROJ", resultSet.getBigDecimal("CABCODPROJ"));
                        notaRateio.setProperty("DTMOV", resultSet.getTimestamp("DTMOV"));
                        notas.add(notaRateio);
                    }
                    // Closed here, before the per-share validations open their own queries.
                    resultSet.close();

                    // Caso a regra seja validar o intervalo unico na configuracao de metas,
                    // valida cada rateio da nota contra a meta criada.
                    if (temIntervaloUnico) {
                        for (DynamicVO notaRateio : notas) {
                            codCenCus = BigDecimalUtil.getValueOrZero(notaRateio.asBigDecimal("CODCENCUS"));
                            codNat = BigDecimalUtil.getValueOrZero(notaRateio.asBigDecimal("CODNAT"));
                            codProj = BigDecimalUtil.getValueOrZero(notaRateio.asBigDecimal("CODPROJ"));
                            validarIntervaloUnico();
                        }
                    }

                    // No titles: the note value is spread over the shares once.
                    if (financeiros.isEmpty()) {

                        contextualizaValorNota(notas, cabVO.asBigDecimal("VLRNOTA"));

                    } else {

                        // With titles, each title's due date is set and the shares are validated
                        // against the running sum of title amounts. Titles of 100 and 200 are
                        // validated with 100 first and then with 300.
                        BigDecimal somaVlrFinanceiros = BigDecimal.ZERO;

                        // valida as metas com o valor acumulado dos financeiros e o DTVENC de cada um
                        for (DynamicVO finVO : financeiros) {
                            dtVenc = finVO.asTimestamp("DTVENC");
                            somaVlrFinanceiros = somaVlrFinanceiros.add(finVO.asBigDecimal("VLRDESDOB"));
                            contextualizaValorNota(notas, somaVlrFinanceiros);
                        }
                    }

                } finally {
                    JdbcWrapper.closeSession(jdbc);
                }
            }
        }

        // After validation, approval levels decide whether transfers are re-approved, sent to the
        // client, or confirmed.
        if (temNivAprov()) {
            Collection<PersistentLocalEntity> transferencias = listTransferencias(nuNota);

            if (!transferencias.isEmpty()) {

                boolean existCompromAnt = existeTransfCompAnteriores(nuNota);
                // True when the note's value grew beyond an origin note, which forces a new
                // request even when prior commitments exist.
                boolean diffVlrCompromAnt = diffVlrCompAnteriores(cabVO);

                // Se não houver diferença e existir comprometimento anterior,
                // apenas retornamos para aprovada
                if (existCompromAnt && !diffVlrCompromAnt) {
                    limparTra(transferencias, null);
                    Collection<PersistentLocalEntity> transfUpdate = dwfEntityFacade.findByDynamicFinder(
                            new FinderWrapper("Transferencia", " this.NUNOTA = ? AND this.TIPO = 'C' ", nuNota));
                    for (PersistentLocalEntity transfEntity : transfUpdate) {
                        DynamicVO transferenciaVO = (DynamicVO) transfEntity.getValueObject();
                        transferenciaVO.setProperty("STATUS", "A");
                        transfEntity.setValueObject((EntityVO) transferenciaVO);
                    }
                } else {
                    boolean solicitConfirmada = JapeSession
                            .getPropertyAsBoolean("solicitacao.liberacao.orcamento.confirmada", false);
                    // An unconfirmed request goes to the client; a confirmed one takes TIPO and
                    // OBSERVACAO from the session maps and sends the e-mail.
                    if (!solicitConfirmada) {
                        // Quando vier do modulo de faturamento, a solicitação de liberação não é lançada aqui
                        if (!ehFaturamento())
                            lancarSolicitacaoLibOrcamento(transferencias);
                    } else {
                        Map<BigDecimal, String> tipos = getMapTipos();
                        Map<BigDecimal, String> observacoes = getMapObservacoes();

                        for (PersistentLocalEntity transfEntity : transferencias) {
                            DynamicVO transfVO = (DynamicVO) transfEntity.getValueObject();
                            transfVO.setProperty("TIPO", tipos.get(transfVO.asBigDecimal("CODMETA")));
                            transfVO.setProperty("OBSERVACAO", observacoes.get(transfVO.asBigDecimal("CODMETA")));
                            transfEntity.setValueObject((EntityVO) transfVO);
                            LiberacaoAlcadaHelper.enviarEmailLibOrcamento(transfVO);
                        }
                    }
                }
            }
        }
    }

    /**
     * Validates each share of valorNota. The share's codes go into the instance fields, and valor
     * becomes the percentage of valorNota: 1500.00 at PERCRATEIO 40 gives 600.00. CODNAT and
     * CODPROJ can stay null here.
     */
    private void contextualizaValorNota(Collection<DynamicVO> notas, BigDecimal valorNota) throws Exception {
        for (DynamicVO notaRateio : notas) {

            codCenCus = notaRateio.asBigDecimalOrZero("CODCENCUS");
            codNat = notaRateio.asBigDecimal("CODNAT");
            codProj = notaRateio.asBigDecimal("CODPROJ");

            // Caso exista rateio nas notas. Rodar de acordo com o percentual do rateio
            valor = BigDecimalUtil
                    .getRoundedDouble(valorNota.doubleValue() * notaRateio.asDouble("PERCRATEIO") / 100, 2);

            /*
             * Busca o grupo da natureza do rateio, mantendo o atual quando nao houver.
             */
            if (codGrupoNat.compareTo(BigDecimal.ZERO) > -1) {
                BigDecimal var = NativeSql.getBigDecimal("CODGRUPONAT", "TGFNAT",
                        " CODNAT = ?", notaRateio.asBigDecimal("CODNAT"));
                codGrupoNat = (var != null) ? var : codGrupoNat;
            }

            // The result of each share is not kept. The outcomes reach the caller through
            // mensagens and liberacoesSolicitadas.
            validaMetas();
        }
    }

    /**
     * Parses the session string 'code;text|code;text' into a map from CODMETA to observation:
     * '10;Obra|12;Frota' gives {10=Obra, 12=Frota}. A string without '|' gives an empty map, and
     * an item without ';' makes item[1] throw ArrayIndexOutOfBoundsException.
     */
    private Map<BigDecimal, String> getMapObservacoes() {
        Map<BigDecimal, String> observacoes = new HashMap<BigDecimal, String>();
        String obs = JapeSession.getPropertyAsString("solicitacao.liberacao.orcamento.obs");
        if (obs != null && obs.contains("|")) {
            String[] obsArray = obs.split("[|]");
            for (String o : obsArray) {
                String[] item = o.split(";");
                observacoes.put(BigDecimalUtil.valueOf(item[0]), item[1]);
            }
        }
        return observacoes;
    }

    /**
     * Same format and parsing as getMapObservacoes, giving the request type per CODMETA.
     */
    private Map<BigDecimal, String> getMapTipos() {
        Map<BigDecimal, String> tipos = new HashMap<BigDecimal, String>();
        String tipo = JapeSession.getPropertyAsString("solicitacao.liberacao.orcamento.tipo");
        if (tipo != null && tipo.contains("|")) {
            String[] tipoArray = tipo.split("[|]");
            for (String i : tipoArray) {
                String[] item = i.split(";");
                tipos.put(BigDecimalUtil.valueOf(item[0]), item[1]);
            }
        }
        return tipos;
    }

    /**
     * Sends the pending transfers to the client as one XML event for the budget release request.
     * In financial or central-confirmation mode it then throws a cancellation, so the caller stops
     * with that message.
     */
    @SuppressWarnings("unchecked")
    private void lancarSolicitacaoLibOrcamento(Collection<PersistentLocalEntity> transferencias)
            throws PersistenceException {
        // Only these columns are written per transfer. Each pair below adds a child named
        // Relation_FIELD, for example Usuario_NOMEUSU, holding the related record's value.
        String fields = "TIPO,OBSERVACAO,CODMETA,DTREF,CODUSU,CODUSULIB,VLRDESDOB,VALOR,CODCENCUS,CODNAT,CODPROJ,CODPROD,CODLOCAL,CONTROLE,MARCA,CODGRUPONAT";
        List<Pair> descrFKs = new ArrayList<Pair>();
        descrFKs.add(new Pair("Usuario", "NOMEUSU"));
        descrFKs.add(new Pair("Usuario2", "NOMEUSU"));
        descrFKs.add(new Pair("CentroResultado", "DESCRCENCUS"));
        descrFKs.add(new Pair("Natureza", "DESCRNAT"));
        descrFKs.add(new Pair("Projeto", "IDENTIFICACAO"));
        descrFKs.add(new Pair("Produto", "DESCRPROD"));
        descrFKs.add(new Pair("LocalFinanceiro", "DESCRLOCAL"));
        descrFKs.add(new Pair("ConfiguracaoMeta", "DESCRMETA"));
        descrFKs.add(new Pair("GrupoNaturezas", "DESCRGRUPONAT"));

        Element elements = new Element("transferencias");
        for (PersistentLocalEntity transfEntity : transferencias) {
            DynamicVO transfVO = (DynamicVO) transfEntity.getValueObject();
            Element entityElem = ValueObjectManager.getSingleton().buildElementFromValueObject(transfVO, true, "entity",
                    fields);
            for (Pair fk : descrFKs) {
                entityElem.addContent(new Element(fk.getFirst() + "_" + fk.getSecond())
                        .addContent(transfVO.asString((fk.getFirst() + "." + fk.getSecond()))));
            }
            elements.addContent(entityElem);
        }
        ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgefin.solicitacao.liberacao.orcamento", elements);

        // Throwing is what stops the calling flow in these two modes; in the other modes the event
        // is sent and processing goes on.
        if (eFinanceiro() || ehConfirmacaoCentralNotas())
            throw SKError.registry(TSLevel.ERROR, "CORE_E00965", new ServiceCanceledException("Possui solicitação de liberação de orçamento."));
    }

    /**
     * With nuFin null, the given entities are removed one by one. With a title id, the collection
     * is ignored and every non-commitment transfer of that title is removed by criteria. The calls
     * in this class pass null.
     */
    private void limparTra(Collection<PersistentLocalEntity> transferencias, BigDecimal nuFin) throws Exception {
        if (nuFin == null) {
            // Removendo todos as transferencias já existentes
            for (PersistentLocalEntity transfEntity : transferencias) {
                transfEntity.remove();
            }
        } else {
            // Remove por criterio as transferencias do financeiro que nao sejam dos tipos C e M
            dwfEntityFacade.removeByCriteria(
                    new FinderWrapper("Transferencia", " this.NUFIN = ? AND this.TIPO <> 'C' AND this.TIPO <> 'M' ", nuFin));
        }
    }

    /**
     * Metodo para inicializar todos os dados da nota para realizar A validacao de
     * Metas
     *
     * @param cabVO
     *            DynamicVO
     */
    public void inicializaNota(DynamicVO cabVO) {
        if (cabVO == null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E00966",
                    new IllegalArgumentException("Erro Interno: Inicializar a nota para verificar as metas!"));
        } else {
            // nuFin zero makes validaMetas create note-level (TGFCAB) requests.
            nuNota = cabVO.asBigDecimal("NUNOTA");
            nuFin = BigDecimal.ZERO;
            codTipOper = cabVO.asBigDecimalOrZero("CODTIPOPER");
            codEmp = cabVO.asBigDecimalOrZero("CODEMP");
            codCenCus = cabVO.asBigDecimalOrZero("CODCENCUS");
            codNat = cabVO.asBigDecimalOrZero("CODNAT");
            codProj = cabVO.asBigDecimalOrZero("CODPROJ");
            codParc = cabVO.asBigDecimalOrZero("CODPARC");
            // Region comes from the partner relation and, when non-zero, overrides the partner
            // lookup in buildParametrosMeta.
            codReg = cabVO.asBigDecimalOrZero("Parceiro.CODREG");
            codVend = cabVO.asBigDecimal("CODVEND");
            codProd = BigDecimal.ZERO;
            codGrupoProd = BigDecimal.ZERO;
            codLocal = BigDecimal.ZERO;
            // All three reference dates take DTNEG, so configurations by due date or movement date
            // behave as configurations by negotiation date at note level.
            dtNeg = cabVO.asTimestamp("DTNEG");
            dtVenc = cabVO.asTimestamp("DTNEG");
            dtMov = cabVO.asTimestamp("DTNEG");
            dtEntSai = cabVO.asTimestamp("DTENTSAI");
            valor = cabVO.asDouble("VLRNOTA");
            marca = "";
            controle = "";

            DynamicVO naturezaVO = cabVO.asDymamicVO("Natureza");
            codGrupoNat = naturezaVO != null ? naturezaVO.asBigDecimalOrZero("CODGRUPONAT")
                    : BigDecimal.ZERO;
        }

    }

    /**
     *
     * Verifica e valida a quantidade item a item da nota nos orçamentos de
     * intervalo único.
     *
     * @throws Exception
     */

    private void validarIntervaloUnico() throws Exception {
        JdbcWrapper jdbcWrapper = null;

		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			NativeSql sqlIntervaloUnico = new NativeSql(jdbcWrapper);
			// Single-interval budgets matching the operation, company, partner, cost center and
			// project are read from the SQL resource loaded for this class.
			sqlIntervaloUnico.loadSql(this.getClass(), "Metas_queIntervaloUnico.sql");

			sqlIntervaloUnico.setNamedParameter("CODTIPOPER", codTipOper);
			sqlIntervaloUnico.setNamedParameter("CODEMP", codEmp);
			sqlIntervaloUnico.setNamedParameter("CODPARC", codParc);
			sqlIntervaloUnico.setNamedParameter("CODCENCUS", codCenCus);
			sqlIntervaloUnico.setNamedParameter("CODPROJ", codProj);

			ResultSet rsIntervaloUnico = sqlIntervaloUnico.executeQuery();

			Timestamp data = null;
			while (rsIntervaloUnico.next()) {
				// Reference date by TIPODATA: 'L' movement, 'N' negotiation, 'E' entry/exit. Any
				// other value keeps the previous row's date, and on the first row leaves it null.
				if ("L".equals(rsIntervaloUnico.getString("TIPODATA"))) {
					data = dtMov;
				} else if ("N".equals(rsIntervaloUnico.getString("TIPODATA"))) {
					data = dtNeg;
				} else if ("E".equals(rsIntervaloUnico.getString("TIPODATA"))) {
					data = dtEntSai;
				}

				// Data atual está posterior da data definida para término no orçamento
				if (data.after(rsIntervaloUnico.getTimestamp("DTFIM"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00967", new Exception(String.format(
							"Data posterior a data máxima '%s' permitida no Orçamento: %s.",
							TimeUtils.formataDDMMYYYY(rsIntervaloUnico.getTimestamp("DTFIM")),
							rsIntervaloUnico.getBigDecimal("CODMETA"))));
				}

				// Quantity checks run only for TIPOMSG other than 'I', and only when the budget is
				// set per product, group, local or brand.
				if (!"I".equals(rsIntervaloUnico.getString("TIPOMSG")) && (rsIntervaloUnico.getLong("PRODUTO") != 0 || rsIntervaloUnico.getLong("GRUPO") != 0
						|| rsIntervaloUnico.getLong("LOCAL") != 0 || rsIntervaloUnico.getLong("MARCA") != 0)) {
					// The flagged dimensions are appended both to the select and to the group by.
					// Each item row then carries the columns needed for the forecast lookup and
					// for the message.
					StringBuffer campos = new StringBuffer();

					if (rsIntervaloUnico.getLong("PRODUTO") != 0) {
						campos.append(" , ITE.CODPROD, PRO.DESCRPROD ");
					}
					if (rsIntervaloUnico.getLong("GRUPO") != 0) {
						campos.append(" , PRO.CODGRUPOPROD ");
					}
					if (rsIntervaloUnico.getLong("LOCAL") != 0) {
						campos.append(" , ITE.CODLOCALORIG ");
					}
					if (rsIntervaloUnico.getLong("MARCA") != 0) {
						campos.append(" , PRO.MARCA ");
					}

					NativeSql sqlIntUnicITE = new NativeSql(jdbcWrapper);

					// Sums negotiated quantity per item sequence of the current note. Notes of
					// TIPMOV 'E' give no rows, and for TIPMOV 'O' only pending items count.
					sqlIntUnicITE.appendSql(" SELECT ITE.SEQUENCIA ");
					sqlIntUnicITE.appendSql(campos.toString());
					sqlIntUnicITE.appendSql(" , SUM(ITE.QTDNEG) AS QTDNEG ");
					sqlIntUnicITE.appendSql(" FROM TGFITE ITE ");
					sqlIntUnicITE.appendSql("  , TGFPRO PRO ");
					sqlIntUnicITE.appendSql("  , TGFCAB ");
					sqlIntUnicITE.appendSql(" WHERE ITE.NUNOTA = :NUNOTA ");
					sqlIntUnicITE.appendSql("   AND TGFCAB.NUNOTA = :NUNOTA ");
					sqlIntUnicITE.appendSql("   AND PRO.CODPROD = ITE.CODPROD ");
					sqlIntUnicITE.appendSql("   AND TGFCAB.TIPMOV <> 'E' ");
					sqlIntUnicITE.appendSql("   AND (TGFCAB.TIPMOV <> 'O' OR ITE.PENDENTE = 'S') ");
					sqlIntUnicITE.appendSql(" GROUP BY ITE.SEQUENCIA ");
					sqlIntUnicITE.appendSql(campos.toString());
					sqlIntUnicITE.setNamedParameter("NUNOTA", nuNota);

					ResultSet rsIntUnicITE = sqlIntUnicITE.executeQuery();

					while (rsIntUnicITE.next()) {
						StringBuffer mensagem = new StringBuffer();

						BigDecimal max = BigDecimal.ZERO;
						BigDecimal totalNeg = BigDecimalUtil.getValueOrZero(rsIntUnicITE.getBigDecimal("QTDNEG"));

						// For 'S' the forecast is not read; max stays zero and the request below
						// is always raised.
						if (!"S".equals(rsIntervaloUnico.getString("TIPOMSG"))) {
							NativeSql sqlIntUnicPrev = new NativeSql(jdbcWrapper);
							sqlIntUnicPrev.loadSql(this.getClass(), "Metas_queIntUnicPrev.sql");

							sqlIntUnicPrev.setNamedParameter("CODMETA", rsIntervaloUnico.getBigDecimal("CODMETA"));

							// Dimensions the budget does not use are bound as zero, or '*' for
							// brand.
							if (rsIntervaloUnico.getLong("PRODUTO") != 0) {
								sqlIntUnicPrev.setNamedParameter("CODPROD", rsIntUnicITE.getBigDecimal("CODPROD"));
							} else {
								sqlIntUnicPrev.setNamedParameter("CODPROD", BigDecimal.ZERO);
							}
							if (rsIntervaloUnico.getLong("GRUPO") != 0) {
								sqlIntUnicPrev.setNamedParameter("CODGRUPOPROD",
										rsIntUnicITE.getBigDecimal("CODGRUPOPROD"));
							} else {
								sqlIntUnicPrev.setNamedParameter("CODGRUPOPROD", BigDecimal.ZERO);
							}
							if (rsIntervaloUnico.getLong("LOCAL") != 0) {
								sqlIntUnicPrev.setNamedParameter("CODLOCAL",
										rsIntUnicITE.getBigDecimal("CODLOCALORIG"));
							} else {
								sqlIntUnicPrev.setNamedParameter("CODLOCAL", BigDecimal.ZERO);
							}
							if (rsIntervaloUnico.getLong("MARCA") != 0) {
								sqlIntUnicPrev.setNamedParameter("MARCA", rsIntUnicITE.getString("MARCA"));
							} else {
								sqlIntUnicPrev.setNamedParameter("MARCA", "*");
							}

							ResultSet rsIntUnicPrev = sqlIntUnicPrev.executeQuery();

							// With a forecast row, max is its QTDPREV, and the realized quantity
							// for the same budget key is added to the note's own. Without a row,
							// max stays zero.
							if (rsIntUnicPrev.next()) {

								max = rsIntUnicPrev.getBigDecimal("QTDPREV");

								NativeSql sqlIntUnicReal = new NativeSql(jdbcWrapper);
								sqlIntUnicReal.loadSql(this.getClass(), "Metas_queIntUnicReal.sql");

								sqlIntUnicReal.setNamedParameter("NUNOTA", nuNota);
								sqlIntUnicReal.setNamedParameter("CODEMP", codEmp);
								sqlIntUnicReal.setNamedParameter("CODPARC", codParc);
								sqlIntUnicReal.setNamedParameter("CODCENCUS", codCenCus);
								sqlIntUnicReal.setNamedParameter("CODPROJ", codProj);
								sqlIntUnicReal.setNamedParameter("CODMETA", rsIntUnicPrev.getBigDecimal("CODMETA"));
								sqlIntUnicReal.setNamedParameter("CODPROD", rsIntUnicPrev.getBigDecimal("CODPROD"));
								sqlIntUnicReal.setNamedParameter("CODGRUPOPROD",
										rsIntUnicPrev.getBigDecimal("CODGRUPOPROD"));
								sqlIntUnicReal.setNamedParameter("CODLOCAL", rsIntUnicPrev.getBigDecimal("CODLOCAL"));
								sqlIntUnicReal.setNamedParameter("MARCA", rsIntUnicPrev.getString("MARCA"));

								ResultSet rsIntUnicReal = sqlIntUnicReal.executeQuery();

								if (rsIntUnicReal.next()) {
									totalNeg = totalNeg
											.add(BigDecimalUtil.getValueOrZero(rsIntUnicReal.getBigDecimal("QTDREAL")));
								}
								rsIntUnicReal.close();
							}
							rsIntUnicPrev.close();
						}

						// Monta mensagem aviso da quantidade acima do permitido
						if (totalNeg.doubleValue() > max.doubleValue()
								|| "S".equals(rsIntervaloUnico.getString("TIPOMSG"))) {
							mensagem.append("Orçamento: ").append(rsIntervaloUnico.getBigDecimal("CODMETA"));

							if (rsIntervaloUnico.getLong("PRODUTO") != 0) {
								mensagem.append("Produto: ").append(rsIntUnicITE.getString("DESCRPROD"));
							}
							if (rsIntervaloUnico.getLong("GRUPO") != 0) {
								mensagem.append("Grupo: ").append(rsIntUnicITE.getBigDecimal("CODGRUPOPROD"));
							}
							if (rsIntervaloUnico.getLong("LOCAL") != 0) {
								mensagem.append("Local: ").append(rsIntUnicITE.getBigDecimal("CODLOCALORIG"));
							}
							if (rsIntervaloUnico.getLong("MARCA") != 0) {
								mensagem.append("Marca: ").append(rsIntUnicITE.getString("MARCA"));
							}

							// 'A' only warns. Other types raise an event 54 request on the item
							// (TGFITE, keyed by SEQUENCIA) and keep it when it ends pending.
							if ("A".equals(rsIntervaloUnico.getString("TIPOMSG"))) {
								mensagens.add("Qtd acima do permitido.\n" + mensagem.toString());
							} else {
								DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
										.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
								BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();

								// The requester is the logged user unless TGFCAB has AD_REQUISIT
								// and it is filled for this note.
								if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB")
										&& !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
									codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
								}

								LiberacaoSolicitada liberacao = new LiberacaoSolicitada(nuNota,
										"TGFITE", 54, rsIntUnicITE.getBigDecimal("SEQUENCIA"),
										mensagem.toString(), max, BigDecimal.ZERO, totalNeg, BigDecimal.ZERO,
										codRequisit);

								// lança alçada.
								LiberacaoAlcadaHelper.processarLiberacao(liberacao);

								// Se a nota ficou pendente é porque precisa de liberação
								if (liberacao.isPendente()) {
									liberacoesSolicitadas.add(liberacao);
									mensagens.add(mensagem.toString());
								}
							}

						} else if (!"S".equals(rsIntervaloUnico.getString("TIPOMSG"))) {
							// Gera o aviso quando o percentual de aviso do previsto é ultrapassado
							if (rsIntervaloUnico.getDouble("PERCAVISO") > 0 && totalNeg.doubleValue() > rsIntervaloUnico
									.getBigDecimal("PERCAVISO").multiply(max).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX).doubleValue()) {
								mensagem.append("Orçamento: ").append(rsIntervaloUnico.getBigDecimal("CODMETA"))
										.append(" com mais de ")
										.append(rsIntervaloUnico.getBigDecimal("PERCAVISO"))
										.append("% do previsto.");

								if (rsIntervaloUnico.getLong("PRODUTO") != 0) {
									mensagem.append("Produto: ").append(rsIntUnicITE.getString("DESCRPROD"));
								}
								if (rsIntervaloUnico.getLong("GRUPO") != 0) {
									mensagem.append("Grupo: ").append(rsIntUnicITE.getBigDecimal("CODGRUPOPROD"));
								}
								if (rsIntervaloUnico.getLong("LOCAL") != 0) {
									mensagem.append("Local: ").append(rsIntUnicITE.getBigDecimal("CODLOCALORIG"));
								}
								if (rsIntervaloUnico.getLong("MARCA") != 0) {
									mensagem.append("Marca: ").append(rsIntUnicITE.getString("MARCA"));
								}

								mensagens.add("AVISO: \n" + mensagem.toString());

							}

						}
					}

					rsIntUnicITE.close();
				}
			}

			rsIntervaloUnico.close();
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
    }

    /**
     * True when the count query returns a positive first column for the operation type; no row
     * counts as false.
     */
    private boolean temIntervaloUnico() throws Exception {
        boolean intervaloUnico = false;
        JdbcWrapper jdbcWrapper = null;

        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.loadSql(this.getClass(), "Metas_queTemIntervaloUnico.sql");

            sql.setNamedParameter("CODTIPOPER", codTipOper);

            ResultSet rs = sql.executeQuery();

            if (rs.next() && rs.getInt(1) > 0) {
                intervaloUnico = true;
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        return intervaloUnico;
    }

    /**
     * Column expression that replaces a configuration dimension in realized queries, with the mask
     * degree used to truncate codes for it. The outer class reads both fields directly.
     */
    public static class CampoSubstituto {
		@SuppressWarnings("unused")
		private String nome;
        @SuppressWarnings("unused")
        private int grau;

		private CampoSubstituto(final String nome, final int grau) {
			super();
			this.nome = nome;
			this.grau = grau;
		}
    }

    /**
     * Checks the current share against every budget configuration of the operation type. For each
     * one it builds the forecast key, reads the forecast, adds the realized value of other
     * documents to valor, and compares the two. Messages, release requests or TGMTRA rows result.
     * Returns false when a release request ends pending or still has to be asked.
     */
    public boolean validaMetas() throws Exception {
        boolean resultado = true;
        JdbcWrapper jdbcWrapper = null;
        try {
            // Both parameters are read on every call.
            boolean consideraOrcamentoZeradoComoNaoPrevisto = MGECoreParameter
                    .getParameterAsBoolean("com.considera.orcamento.zerado.como.nao.previsto");

            boolean consideraOrcamentoPendenteComoValorExtra = MGECoreParameter
                    .getParameterAsBoolean("com.usa.orcamento.pendente.vextra");

            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            // The prepared queries are rebuilt on this call's wrapper, which is closed in finally.
            inicializaQueries(jdbcWrapper);

            sqlTGMCFG.cleanParameters();
            sqlTGMCFG.setNamedParameter("CODTIPOPER", codTipOper);
            // CODMETA zero is bound here; atualizarCompromissoFin binds a single budget code on
            // the same statement.
            sqlTGMCFG.setNamedParameter("CODMETA", BigDecimal.ZERO);

            // Keyed by forecast key: with the realized cache on, a later message for the same key
            // replaces an earlier one before they are copied to mensagens.
            Map<Metas.ParametrosTGFMET, String> mensagensPorCamposSignificativos = new HashMap<Metas.ParametrosTGFMET, String>();

            // par keeps the share's original codes. carregaCamposSubstitutos resets the instance
            // fields from it before truncating, so each configuration starts from the untruncated
            // values.
            Metas.ParametrosTGFMET par = new Metas.ParametrosTGFMET();
            par.parCodNat = codNat;
            par.parCodCenCus = codCenCus;
            par.parCodGrupoProd = codGrupoProd;
            par.parCodProj = codProj;

            ResultSet rsetTGMCFG = sqlTGMCFG.executeQuery();

            while (rsetTGMCFG.next()) {
                // Configurations by settlement date are refused outright.
                if ("B".equals(rsetTGMCFG.getString("TIPODATA"))) {
                    throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00968",
                            new IllegalStateException("Não preparado para Meta/Orçamento por data da Baixa."));
                }

                Map<String, CampoSubstituto> campoSubstitutoPorCampo = carregaCamposSubstitutos(
                        rsetTGMCFG.getBigDecimal("CODMETA"), par);
                Metas.ParametrosTGFMET parTGFMET = buildParametrosMeta(rsetTGMCFG, campoSubstitutoPorCampo);

                sqlTGFMET.cleanParameters();
                parTGFMET.setParametersByName(sqlTGFMET);
                ResultSet rsetTGFMET = sqlTGFMET.executeQuery();

                // total starts as the share's own value and later receives the realized amount of
                // other documents.
                double max = 0, maiorMax = 0, total = valor;

                // With a user filter on realized values, configurations whose key does not satisfy
                // the filter are skipped.
                if (getFiltroRealizado() != null) {
                    if (!isParametrosAtendemFiltroRealizado(parTGFMET, jdbcWrapper)) {
                        continue;
                    }
                }

                String msg = null;
                String tipoMsg = rsetTGMCFG.getString("TIPOMSG");
                // No forecast row: skipped when IGNORCNAOPREV is 'S', otherwise a 'no forecast'
                // message. max stays zero, and the request code further down still runs with it.
                if (!rsetTGFMET.next()) {
                    if ("S".equals(rsetTGMCFG.getString("IGNORCNAOPREV")))
                        continue;

                    msg = "Não há previsão orçamentária para:" + montaMensagem(parTGFMET);

                    if (usaCacheRealizado()) {
                        mensagensPorCamposSignificativos.put(parTGFMET, msg);
                    } else {
                        mensagens.add(msg);
                    }
                } else {
                    double percAviso = 0;

                    // A forecast row's own TIPOMSG and PERCAVISO win, unless they are blank or
                    // 'Z', in which case the configuration's values are used.
                    if (StringUtils.getEmptyAsNull(rsetTGFMET.getString("TIPOMSG")) != null
                            && !"Z".equals(StringUtils.trim(rsetTGFMET.getString("TIPOMSG")))) {
                        tipoMsg = StringUtils.trim(rsetTGFMET.getString("TIPOMSG"));
                        percAviso = rsetTGFMET.getDouble("PERCAVISO");
                    } else {
                        tipoMsg = StringUtils.trim(rsetTGMCFG.getString("TIPOMSG"));
                        percAviso = rsetTGMCFG.getDouble("PERCAVISO");
                    }
                    // Adjusted forecast: PREVDESP + SUPLEMENTODESP + ANTECIPDESP + TRANSFDESP +
                    // TRANSFSALDODESP − REDUCAODESP, rounded to 2. Example: 1000 + 200 + 0 + 50 +
                    // 0 − 100 = 1150.
                    max = BigDecimalUtil.getRoundedDouble(rsetTGFMET.getDouble("PREVDESP")
                            + rsetTGFMET.getDouble("SUPLEMENTODESP") + rsetTGFMET.getDouble("ANTECIPDESP")
                            + rsetTGFMET.getDouble("TRANSFDESP") + rsetTGFMET.getDouble("TRANSFSALDODESP")
                            - rsetTGFMET.getDouble("REDUCAODESP"), 2);

                    double extras = 0d;
                    // With the parameter on, a zero forecast on a configuration that ignores
                    // unplanned budgets is skipped like a missing row.
                    if (consideraOrcamentoZeradoComoNaoPrevisto
                            && "S".equals(rsetTGMCFG.getString("IGNORCNAOPREV")) && max == 0)
                        continue;

                    // Under approval levels, the pending transfers for this key, summed by
                    // vlrExtras, raise the limit.
                    if (consideraOrcamentoPendenteComoValorExtra && temNivAprov()) {
                        extras = vlrExtras(parTGFMET);
                    }
                    max = BigDecimalUtil.getRoundedDouble(max + extras, 2);

                    printLogMeta("Validando metas nota " + nuNota + " nufin " + nuFin + " valor " + valor);
                    printLogMeta("Valor maximo calculado max " + max + " com extras " + extras);
                    // With the cache on, a key already seen adds its cached amount instead of
                    // querying again. Otherwise vlrRealizado runs, and its result is added and
                    // rounded to 2.
                    if (usaCacheRealizado()) {
                        double realizado = 0;
                        if (cachevalor.containsKey(parTGFMET)) {
                            total += cachevalor.get(parTGFMET).doubleValue();
                        } else {
                            realizado = vlrRealizado(parTGFMET, rsetTGMCFG, BigDecimalUtil.getValueOrZero(nuNota),
                                    BigDecimalUtil.getValueOrZero(nuFin), campoSubstitutoPorCampo);
                            printLogMeta("Valor realizado " + realizado + " com totalnota " + total);
                            total = BigDecimalUtil.getRoundedDouble(realizado + total, 2);
                        }
                        cachevalor.put(parTGFMET, realizado);
                    } else {
                        double realizado = vlrRealizado(parTGFMET, rsetTGMCFG, BigDecimalUtil.getValueOrZero(nuNota),
                                BigDecimalUtil.getValueOrZero(nuFin), campoSubstitutoPorCampo);
                        printLogMeta("Valor realizado " + realizado + " com totalnota " + total);
                        total = BigDecimalUtil.getRoundedDouble(realizado + total, 2);
                        printLogMeta("Valor total " + total);
                    }

                    String msgTotalPrevTotalRealiz = String.format(
                            "Previsão ajustada: %,.2f" + "\n\t" + "Total Realizado: %,.2f", max, total);
                    // Exceeded when the forecast is below total. Otherwise a non-zero PERCAVISO
                    // warns above that share of the forecast: 1150 at 80 percent gives 920, so
                    // total 950 warns.
                    if (max < total) {
                        msg = "Orçamento de Despesas excedido !" + "\n" + msgTotalPrevTotalRealiz;
                    } else if (percAviso != 0) {
                        double baseAviso = BigDecimalUtil.getRoundedDouble(max * percAviso / 100, 2);
                        if (baseAviso < total) {
                            msg = "Orçamento de Despesas próximo do limite !" + "\n" + msgTotalPrevTotalRealiz
                                    + montaMensagem(parTGFMET);
                        }
                    }

                    if (StringUtils.getEmptyAsNull(msg) != null) {
                        if (usaCacheRealizado()) {
                            mensagensPorCamposSignificativos.put(parTGFMET, msg);
                        } else {
                            mensagens.add(msg);
                        }
                    }
                }

                // Exception mode for confirmed notes. An exceeded budget throws, with the message
                // when there is one, and a budget within limit returns true at once, so the later
                // configurations are not checked.
                boolean metaAcimaPermitidoLancaExcessao = JapeSession.getPropertyAsBoolean(
                        "nota.confirmada.meta.acima.permitido.lanca.excessao", "false");

                if (metaAcimaPermitidoLancaExcessao) {
                    if (max < total) {
                        if (StringUtils.getEmptyAsNull(msg) != null) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00970", new Exception(msg));
                        }
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00969",
                                new Exception("Rateio não realizado. Meta de Despesa acima do permitido."));
                    } else {
                        return true;
                    }
                }

                // No message and not 'S': while no request has been collected, earlier
                // non-released event 16 requests of the title are removed.
                if (msg == null && !"S".equals(tipoMsg)) {
                    if (liberacoesSolicitadas.isEmpty()) {
                        LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(nuFin, "TGFFIN", BigDecimal.ZERO, 16);
                    }
                } else {
                    // msg is replaced by a header naming the budget and its reference date. For
                    // TIPODATA 'E' with that parameter on, the header shows the entry/exit date.
                    if ("E".equals(rsetTGMCFG.getString("TIPODATA"))
                            && MGECoreParameter.getParameterAsBoolean("mge.utiliza.orcamento.dt.entrega.saida")) {
                        msg = String.format("\n Meta/Orçamento: %s %s", rsetTGMCFG.getBigDecimal("CODMETA"),
                                TimeUtils.formataDDMMYYYY(dtEntSai));
                    } else {
                        msg = String.format("\n Meta/Orçamento: %s %s", rsetTGMCFG.getBigDecimal("CODMETA"),
                                TimeUtils.formataDDMMYYYY(parTGFMET.parDtRef));
                    }
                    // Requested amount: the whole share for 'S'; otherwise the excess, capped at
                    // the share. With max 1150, total 1300 and valor 400 the request is 150; total
                    // 1700 gives 550, capped to 400.
                    double solicitado = 0;
                    if ("S".equals(tipoMsg)) {
                        solicitado = valor;
                    } else {
                        solicitado = total - max;
                        if (solicitado > valor) {
                            solicitado = valor;
                        }
                    }
                    printLogMeta("Valor solicitado " + solicitado + " tipoMsg " + tipoMsg + " total " + total + " max "
                            + max + " valor " + valor);

                    // A request is raised always for 'S', and for 'L' only when the budget is
                    // exceeded.
                    if ("S".equals(tipoMsg) || ("L".equals(tipoMsg) && max < total)) {
                        LiberacaoSolicitada liberacao = null;

                        // The requester is the logged user unless the note has AD_REQUISIT filled
                        // in TGFCAB.
                        BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
                        if (nuNota != null && nuNota.intValue() != 0) {
                            DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
                                    .findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
                            if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB")
                                    && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
                                codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
                            }
                        }

                        // Under approval levels the request is a TGMTRA row written by
                        // incluirTGMTRA, and no LiberacaoSolicitada is built.
                        if (temNivAprov()) {
                            resultado = !incluirTGMTRA(rsetTGMCFG, parTGFMET, solicitado);
                            max = total;
                        } else if (nuFin.intValue() != 0) {
                            StringBuffer observacao = new StringBuffer();
                            BigDecimal sequencia = BigDecimal.ZERO;

                            if ("E".equals(rsetTGMCFG.getString("TIPODATA"))
                                    && MGECoreParameter.getParameterAsBoolean("mge.utiliza.orcamento.dt.entrega.saida")) {
                                observacao.append(String.format("Orçamento: %s %s", rsetTGMCFG.getBigDecimal("CODMETA"),
                                        TimeUtils.formataDDMMYYYY(dtEntSai)));
                            } else {
                                observacao.append(String.format("Orçamento: %s %s", rsetTGMCFG.getBigDecimal("CODMETA"),
                                        TimeUtils.formataDDMMYYYY(parTGFMET.parDtRef)));
                            }
                            if (parTGFMET.parCodEmp.intValue() != 0) {
                                observacao.append(" Empresa: ").append(parTGFMET.parCodEmp);
                            }
                            if (parTGFMET.parCodCenCus.intValue() != 0) {
                                observacao.append(" CR: ").append(parTGFMET.parCodCenCus);
                            }
                            if (parTGFMET.parCodNat.intValue() != 0) {
                                observacao.append(" Natureza: ").append(parTGFMET.parCodNat);
                            }
                            if (parTGFMET.parCodProj.intValue() != 0) {
                                observacao.append(" Projeto: ").append(parTGFMET.parCodProj);
                            }
                            if (parTGFMET.parCodParc.intValue() != 0) {
                                observacao.append(" Parceiro: ").append(parTGFMET.parCodParc);
                            }
                            if (parTGFMET.parCodReg.intValue() != 0) {
                                observacao.append(" Região: ").append(parTGFMET.parCodReg);
                            }
                            if (parTGFMET.parCodGer.intValue() != 0) {
                                observacao.append(" Gerente: ").append(parTGFMET.parCodGer);
                            }
                            if (parTGFMET.parCodVend.intValue() != 0) {
                                observacao.append(" Vendedor: ").append(parTGFMET.parCodVend);
                            }
                            if (parTGFMET.parCodCid.intValue() != 0) {
                                observacao.append(" Cidade: ").append(parTGFMET.parCodCid);
                            }
                            if (parTGFMET.parCodUf.intValue() != 0) {
                                observacao.append(" Cód.UF: ").append(parTGFMET.parCodUf);
                            }
                            if (parTGFMET.parCodPais.intValue() != 0) {
                                observacao.append(" Pais: ").append(parTGFMET.parCodPais);
                            }
                            if (parTGFMET.parCodTipParc.intValue() != 0) {
                                observacao.append(" Tip.Parc.: ").append(parTGFMET.parCodTipParc);
                            }
                            if (BigDecimalUtil.getValueOrZero(parTGFMET.parCodGrupoNat).intValue() != 0) {
                                observacao.append(" Grupo Nat.: ").append(parTGFMET.parCodGrupoNat);
                            }

                            // The sequence is used only when validarMetasFinanceiro started it for
                            // apportioned titles, and it moves on after each request.
                            if (sequenciaLiberacaoMetasDespesa > 0) {
                                sequencia = BigDecimal.valueOf(sequenciaLiberacaoMetasDespesa);
                            }

                            liberacao = new LiberacaoSolicitada(nuFin, "TGFFIN",
                                    16, sequencia, observacao.toString(),
                                    BigDecimalUtil.valueOf(max), BigDecimalUtil.valueOf(valor),
                                    BigDecimalUtil.valueOf(total), BigDecimal.ZERO, codRequisit);

                            if (sequencia.compareTo(BigDecimal.ZERO) > 0) {
                                sequenciaLiberacaoMetasDespesa++;
                            }
                        } else {
                            // Note without a title: the request is keyed by the note on TGFCAB,
                            // with an empty observation.
                            liberacao = new LiberacaoSolicitada(nuNota, "TGFCAB",
                                    16, BigDecimal.ZERO, "",
                                    BigDecimalUtil.valueOf(max), BigDecimalUtil.valueOf(valor),
                                    BigDecimalUtil.valueOf(total), BigDecimal.ZERO, codRequisit);
                        }

                        if (liberacao != null) {
                            liberacao.setCodTipOper(codTipOper);
                            liberacao.setCodCenCus(codCenCus);
                            // Before the new request, non-released event 16 requests of the title
                            // are removed, and requests with the same key are dropped from
                            // liberacoesSolicitadas, so this one stays.
                            if (maiorMax <= max) {
                                maiorMax = max;

                                // Remove as liberações anteriores e mantém a atual, que possui o maior montante.
                                LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(nuFin, "TGFFIN",
                                        BigDecimal.ZERO, 16);
                                Iterator<LiberacaoSolicitada> libIterator = liberacoesSolicitadas.iterator();
                                while (libIterator.hasNext()) {
                                    LiberacaoSolicitada lib = libIterator.next();
                                    if (lib.getChave().compareTo(nuFin) == 0) {
                                        libIterator.remove();
                                    }
                                }
                            }

                            // A non-zero released amount becomes the new limit.
                            LiberacaoAlcadaHelper.processarLiberacao(liberacao);
                            if (BigDecimalUtil.getValueOrZero(liberacao.getVlrLiberado()).compareTo(BigDecimal.ZERO) != 0) {
                                max = liberacao.getVlrLiberado().doubleValue();
                            }
                            // For 'S', a release below total still counts as a request to ask.
                            boolean pedirSolicitacao = "S".equals(tipoMsg)
                                    && liberacao.getVlrLiberado().doubleValue() < total;
                            // Pending, or still to ask: the share fails, and both the request and
                            // the header message are kept.
                            if (liberacao.isPendente() || pedirSolicitacao) {
                                resultado = false;
                                liberacoesSolicitadas.add(liberacao);
                                if (usaCacheRealizado()) {
                                    mensagensPorCamposSignificativos.put(parTGFMET, msg);
                                } else {
                                    mensagens.add(msg);
                                }
                            }
                            // Still over the limit while the share passes: throws unless
                            // isEstouroDeOrcamentoLiberado accepts the released amount.
                            if (max < total && !isEstouroDeOrcamentoLiberado(liberacao, max) && resultado) {
                                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00971",
                                        new Exception("Despesa acima do permitido na liberação."));
                            }
                        }
                    } else if ("I".equals(tipoMsg)) {
                        LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(nuFin, "TGFFIN", BigDecimal.ZERO, 16);
                    } else {
                        if (usaCacheRealizado()) {
                            mensagensPorCamposSignificativos.put(parTGFMET, msg);
                        } else {
                            mensagens.add(msg);
                        }
                        LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(nuFin, "TGFFIN", BigDecimal.ZERO, 16);
                    }
                }
                if (usaCacheRealizado()) {
                    mensagens.addAll(mensagensPorCamposSignificativos.values());
                }
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
        return resultado;
    }

    /**
     * Console trace, printed only when mge.log.validacao.metas was on when the instance was built.
     */
    private void printLogMeta(String log) {
        if (printLog) {
            System.out.println("[Metas] " + log);
        }
    }

    /**
     * Labels each pass of vlrRealizado with its running total.
     */
    private void printVLRRealizado(String log1, double resultado) {
        printLogMeta(log1 + " Realizado calculado para " + resultado);
    }

    /**
     * True only without approval levels, for event 16, and when the released amount is positive
     * and covers the request's total. With a total of 1300, a release of 1300 gives true and 1200
     * gives false.
     */
    public static boolean isEstouroDeOrcamentoLiberado(LiberacaoSolicitada liberacao, double vlrLiberado)
            throws Exception {
        boolean ehEvento16 = liberacao.getEvento() == 16;
        boolean montanteLiberado = vlrLiberado > 0
                && vlrLiberado >= BigDecimalUtil.getValueOrZero(liberacao.getVlrTotal()).doubleValue();
        boolean temNivelDeAprovacao = temNivAprov();

        return !temNivelDeAprovacao && ehEvento16 && montanteLiberado;
    }

    /**
     * Non-commitment transfers of one title and note. For a title without a note, approved
     * transfers are excluded as well.
     */
    public static Collection listTransferencias(BigDecimal nuFin, BigDecimal nuNota) throws Exception {

        String where = "this.NUFIN = ? AND this.NUNOTA = ? AND this.TIPO <> 'C' AND this.TIPO <> 'M'";

        if (BigDecimalUtil.getValueOrZero(nuNota).intValue() == 0)
            where = where + "AND STATUS <> 'A'";

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        return dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Transferencia", where, new Object[] { nuFin, nuNota }));
    }

    /**
     * Non-commitment, non-approved transfers of one note.
     */
    public static Collection listTransferencias(BigDecimal nuNota) throws Exception {

        String where = "this.NUNOTA = ? AND this.TIPO <> 'C' AND this.TIPO <> 'M' AND STATUS <> 'A'";

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        return dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Transferencia", where, new Object[] {nuNota }));
    }

    public static boolean existeTransfCompAnteriores(BigDecimal nuNota) throws Exception {
        // Verifica se há transferências de compromisso vindas das notas de origem.
        StringBuffer whereBuf = new StringBuffer();
        // Only origin notes linked in TGFVAR, other than the note itself, count.
        whereBuf.append(" this.TIPO = 'C' ");
        whereBuf.append(" AND TGMTRA.NUNOTA IN ( ");
        whereBuf.append("   SELECT DISTINCT VAR.NUNOTAORIG ");
        whereBuf.append("   FROM TGFVAR VAR ");
        whereBuf.append("   WHERE VAR.NUNOTA = ? ");
        whereBuf.append("     AND VAR.NUNOTA <> VAR.NUNOTAORIG) ");

        FinderWrapper finder = new FinderWrapper("Transferencia", whereBuf.toString(), new Object[] {nuNota });
        finder.setOrderBy(" this.CODMETA, this.CODCENCUS, this.CODNAT, this.CODPROJ, this.SEQUENCIAITE ");

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Collection<?> compromAnt = dwfEntityFacade.findByDynamicFinder(finder);

        return !compromAnt.isEmpty();
    }

    /**
     * Result of getStatusAprovacao. The fields stay null when no transfer matches.
     */
    public static class StatusAprovacao {
		/**
		 * Situação da aprovação
		 */
		public String statusAprovacao;
		/**
		 * Liberador do registro
		 */
		public String nomeLiberador;
		/**
		 * Código do liberador do registro
		 */
		public BigDecimal codUsuLiberador;
    }

    /**
     * True as soon as the note's VLRNOTA is greater than that of one of its origin notes in
     * TGFVAR; equal or lower values give false. The lookup uses the nuNota field, which
     * validaMetasNota has loaded from this note.
     */
    private boolean diffVlrCompAnteriores(DynamicVO cabVO) throws Exception {

        FinderWrapper finder = new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ? AND this.NUNOTA <> this.NUNOTAORIG", nuNota);

        Collection<?> buscaTgfVar = dwfEntityFacade.findByDynamicFinderAsVO(finder);
        
        
        if (!buscaTgfVar.isEmpty()) {
            Iterator<?> iteratorVar = buscaTgfVar.iterator();

            while (iteratorVar.hasNext()) {
                DynamicVO variosPedidosVO = (DynamicVO) iteratorVar.next();
                DynamicVO cabVOCompAnterior = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", variosPedidosVO.asBigDecimal("NUNOTAORIG"));

                if (cabVO.asBigDecimal("VLRNOTA").compareTo(cabVOCompAnterior.asBigDecimal("VLRNOTA")) > 0) {
                    return true;
                }
            }

        }
        return false;
    }

    public static boolean existeLibOrcamentoPendentes(BigDecimal nuNota) throws Exception {
        // Verifica se existe alguma pendência de liberação de meta
        String where = "this.NUNOTA = ? AND this.STATUS <> 'A' AND this.TIPO NOT IN('C', 'M') ";
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Collection transferencias = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Transferencia", where, new Object[] { nuNota }));
        return !transferencias.isEmpty();
    }

    /**
     * Records the requested amount in TGMTRA for the current key. Existing non-commitment
     * transfers of the same title and note are checked, and those with the same key are updated
     * while pending. When none matches, a new pending transfer of type 'I' is created with its
     * responsible approver. Every path returns false.
     */
    private boolean incluirTGMTRA(ResultSet rsetTGMCFG, ParametrosTGFMET parTGFMET, double solicitado) throws Exception {
        // Nothing to request when the amount is zero.
        if (solicitado == 0D) return false;

        boolean exigeLibNFConfirmada = MGECoreParameter.getParameterAsBoolean("mge.liberacao.metas.criterios.rateio");
        Collection<PersistentLocalEntity> transferencias = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Transferencia", " this.NUFIN = ? AND this.NUNOTA = ? AND this.TIPO <> 'C' AND this.TIPO <> 'M'", new Object[] { nuFin, nuNota }));

        boolean isDiferent = false;

        boolean result = true;

        for (PersistentLocalEntity transferenciaEntity : transferencias) {

            DynamicVO transferenciaVO = (DynamicVO) transferenciaEntity.getValueObject();

            // A reproved request blocks the save unless the release-update flow is running.
            if ("R".equals(transferenciaVO.asString("STATUS")) && !ehValidacaoAtualizacaoLiberacaoMetas()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00972", new Exception("Solicitação de Liberação de Meta/Orçamento foi reprovada."));
            }

            isDiferent = false;

            // Compares each public key field with the transfer column of the same name:
            // parCodCenCus becomes CODCENCUS. BigDecimal.equals also compares scale, so 10 and
            // 10.00 count as different.
            for (Field field : parTGFMET.getClass().getFields()) {
                String fieldName = field.getName();
                fieldName = fieldName.substring(3);
                fieldName = fieldName.toUpperCase();
                if (transferenciaVO.containsProperty(fieldName) && !transferenciaVO.getProperty(fieldName).equals(field.get(parTGFMET))) {
                    isDiferent = true;
                }
            }

            // A different key on an approved transfer throws when criteria changes are not
            // allowed; when they are, it flags the session and calls deletarTransferencias. The
            // loop then moves on and leaves result true, so a new transfer is created.
            if(isDiferent) {
                if ("A".equals(transferenciaVO.asString("STATUS")) && !exigeLibNFConfirmada && !ehValidacaoAtualizacaoLiberacaoMetas()) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00974", new Exception("Solicitação de Liberação de Orçamento já foi aprovada.\nCampos que influenciam no Orçamento não podem ser modificados."));
                } else if ("A".equals(transferenciaVO.asString("STATUS")) && exigeLibNFConfirmada && !ehValidacaoAtualizacaoLiberacaoMetas()) {
                    JapeSession.putProperty("altera.criterio.nf.confirmada", true);
                    deletarTransferencias(transferenciaVO.asBigDecimal("NUNOTA"), transferenciaVO.asString("TIPO"));
                }
                continue;
            }

            // Same key and approved: any value other than the share throws outside update mode;
            // the comparison is an exact double match.
            if ("A".equals(transferenciaVO.asString("STATUS")) && !(transferenciaVO.asDouble("VALOR") == valor)) {
                if(!ehValidacaoAtualizacaoLiberacaoMetas()) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00973", new Exception("[NUMTRANSF: " + transferenciaVO.asDouble("NUMTRANSF") + "] Valor aprovado " + transferenciaVO.asDouble("VALOR") + " diferente do valor informado: " + valor));
                }
            }

            // Same key and pending: VALOR becomes the share (with considerarVlrSolicitacao) or the
            // requested excess, rounded to 2. For financial budgets with both a title and a note,
            // the amount is added to the stored value instead.
            if ("P".equals(transferenciaVO.asString("STATUS"))) {

                BigDecimal valorTransferenciaOriginal = transferenciaVO.asBigDecimalOrZero("VALOR");

                if("F".equals(rsetTGMCFG.getString("TIPMETA")) && nuFin != null && nuFin.intValue() > 0 && nuNota != null && nuNota.intValue() > 0) {

                    BigDecimal valorTransferencia = transferenciaVO.asBigDecimalOrZero("VALOR");

                    transferenciaVO.setProperty("VALOR", BigDecimalUtil.getRounded(new BigDecimal((considerarVlrSolicitacao) ? valor : solicitado), 2).add(valorTransferencia));
                } else {
                    transferenciaVO.setProperty("VALOR", BigDecimalUtil.getRounded(new BigDecimal((considerarVlrSolicitacao) ? valor : solicitado), 2));
                }

                printLogMeta("Valor atualizado original " + valorTransferenciaOriginal + " VLRTOTNTLIBMET " + considerarVlrSolicitacao +" valor "+valor+" solicitado "+solicitado);
                transferenciaEntity.setValueObject((EntityVO) transferenciaVO);
            }

            // Any transfer with the same key prevents creating a new one.
            result = false;
        }

        /* Inclui meta se nao foi encontrada nas ja existentes */
        if (result) {

            /* Cria um novo VO */
            DynamicVO transferenciaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Transferencia");
            /*Preenche dados do VO com base nos parametros passados*/
            for (Field field : parTGFMET.getClass().getFields()) {
                // Columns named after the key fields are copied in the same way as in the
                // comparison above.
                String fieldName = field.getName();
                fieldName = fieldName.substring(3);
                fieldName = fieldName.toUpperCase();
                if (transferenciaVO.containsProperty(fieldName)) {
                    transferenciaVO.setProperty(fieldName, field.get(parTGFMET));
                }

            }

            transferenciaVO.setProperty("NUNOTA", nuNota);
            transferenciaVO.setProperty("NUFIN", nuFin);
            transferenciaVO.setProperty("SEQUENCIAITE", BigDecimal.ZERO); //Nota
            transferenciaVO.setProperty("SEQUENCIA", BigDecimal.valueOf(sequenciaRateio));

            // The requested amount is stored with 4 decimals, while a pending transfer is updated
            // with 2.
            transferenciaVO.setProperty("VALOR", BigDecimalUtil.getRounded(solicitado, 4));
            transferenciaVO.setProperty("VLRDESDOB", valorDesdob);
            transferenciaVO.setProperty("SINAL", BigDecimal.ONE);
            transferenciaVO.setProperty("CODTIPOPER", codTipOper);
            transferenciaVO.setProperty("STATUS", "P");
            transferenciaVO.setProperty("TIPO", "I");

            // DIA holds the reference day for daily budgets (PERIODO 0), 1 for PERIODO 10, and 0
            // otherwise.
            if (rsetTGMCFG.getInt("PERIODO") == 0) {
                Calendar c = new GregorianCalendar();
                c.setTime(transferenciaVO.asTimestamp("DTREF"));
                transferenciaVO.setProperty("DIA", BigDecimal.valueOf(c.get(Calendar.DAY_OF_MONTH)));
            } else if (rsetTGMCFG.getInt("PERIODO") == 10) {
                transferenciaVO.setProperty("DIA", BigDecimal.ONE);
            } else {
                transferenciaVO.setProperty("DIA", BigDecimal.ZERO);
            }


            // With TSICEU rows, the responsible query also filters by company: the title's, the
            // note's, or zero. A title that is not found falls back to the instance company.
            if (temCeu) {
                if (nuFin != null && nuFin.intValue() > 0) {
                    try {
                        DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { nuFin });
                        sqlUsuResp.setNamedParameter("CODEMP", finVO.asBigDecimal("CODEMP"));
                    } catch (FinderException ex) {
                        sqlUsuResp.setNamedParameter("CODEMP", codEmp);
                    }
                } else if (nuNota != null && nuNota.intValue() > 0) {
                    DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
                    sqlUsuResp.setNamedParameter("CODEMP", notaVO.asBigDecimal("CODEMP"));
                } else {
                    sqlUsuResp.setNamedParameter("CODEMP", BigDecimal.ZERO);
                }
            }

            // Responsible approver, with the degree and the cost center that will release the
            // transfer.
            ResponsavelCR responsavel = getResponsavel(transferenciaVO, solicitado);
            transferenciaVO.setProperty("CODUSULIB", responsavel.codUsuResp);
            transferenciaVO.setProperty("GRAU", responsavel.grauUsuResp);
            transferenciaVO.setProperty("CODCENCUSLIB", responsavel.codCenCusLib);

            // CODUSU follows AD_REQUISIT when TGFCAB has it filled for this note.
            if (BigDecimalUtil.getValueOrZero(nuNota).intValue() > 0) {
                DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
                if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
                    transferenciaVO.setProperty("CODUSU", cabVO.asBigDecimal("AD_REQUISIT"));
                }
            }
            dwfEntityFacade.createEntity("Transferencia", (EntityVO) transferenciaVO);

        }

        return false;
    }

    /**
     * Chooses the approver either by spending limit along the cost-center hierarchy or by the cost
     * center's configured responsible, as the parameter says.
     */
    private ResponsavelCR getResponsavel(DynamicVO transferenciaVO, double valorSolicitado) throws Exception {
        if (MGECoreParameter.getParameterAsBoolean("usa.lib.orcamentaria.por.centro.resultado.e.vlr.excedente")) {
            return getResponsavelPorLimiteOrcamentario(transferenciaVO, valorSolicitado);
        } else {
            return getResponsavelCR(codCenCus);
        }
    }

    /**
     * Finds the first user whose limit covers valorSolicitado this month. The search starts at the
     * transfer's cost center and moves to the parent level of the CR mask until someone is found
     * or the code reaches zero; it throws when nobody qualifies.
     */
    public ResponsavelCR getResponsavelPorLimiteOrcamentario(DynamicVO transferenciaVO, double valorSolicitado) throws Exception {
        ResponsavelCR responsavel = new ResponsavelCR();

        BigDecimal _codCenCus = transferenciaVO.asBigDecimalOrZero("CODCENCUS");

        String tipo = transferenciaVO.asString("TIPO");

        // A missing or 'I' type is replaced by the session type for this CODMETA, when there is
        // one.
        if (tipo == null || "I".equals(tipo)) {
            Map<BigDecimal, String> tipos = getMapTipos();
            if (tipos != null && tipos.get(transferenciaVO.asBigDecimal("CODMETA")) != null) {
                tipo = tipos.get(transferenciaVO.asBigDecimal("CODMETA"));
            }
        }

        NativeSql queUsuResp = null;

        // A specific type uses the monthly per-event limit query, which also binds TIPO.
        boolean isUsaTipo = tipo != null && !"I".equals(tipo);
        if (isUsaTipo) {
            queUsuResp = sqlUsuRespLimitOrcMensalEvento;
        } else {
            queUsuResp = sqlUsuRespLimitOrc;
        }

        boolean buscarNivelAnterior = false;

        BigDecimal codCenCusCorrente = _codCenCus;

        do {
            ResultSet rs = null;
            try {
                queUsuResp.cleanParameters();
                queUsuResp.setNamedParameter("CODCENCUS", codCenCusCorrente);
                queUsuResp.setNamedParameter("VALOR", valorSolicitado);
                // Limits are checked inside the current month, from its first day to its last.
                queUsuResp.setNamedParameter("DATINI", new Timestamp(TimeUtils.getMonthStart(TimeUtils.getNow().getTime())));
                queUsuResp.setNamedParameter("DATFIM", new Timestamp(TimeUtils.getMonthEnd(TimeUtils.getNow().getTime())));
                if (isUsaTipo) {
                    queUsuResp.setNamedParameter("TIPO", tipo);
                }
                rs = queUsuResp.executeQuery();
                if (rs.next()) {
                    responsavel.codUsuResp = rs.getBigDecimal("CODUSU");
                    responsavel.nomeUsuResp = rs.getString("NOMEUSU");
                    responsavel.grauUsuResp = rs.getBigDecimal("GRAU");
                    responsavel.codCenCusLib = codCenCusCorrente;
                }
            } finally {
                JdbcUtils.closeResultSet(rs);
            }

            // A zero user means nobody qualifies at this level. getNivelAnterior gives the parent
            // code under the mask, and a zero code ends the search.
            buscarNivelAnterior = BigDecimalUtil.getValueOrZero(responsavel.codUsuResp).compareTo(BigDecimal.ZERO) == 0;

            if (buscarNivelAnterior) {
                int[] mascara = MGEUtils.getMascaraPorParametro("mge.mascara.centro.resultado");

                codCenCusCorrente = MGEUtils.getNivelAnterior(mascara, codCenCusCorrente);

                buscarNivelAnterior = BigDecimalUtil.getValueOrZero(codCenCusCorrente).compareTo(BigDecimal.ZERO) != 0;

            }
        } while (buscarNivelAnterior);

        if (BigDecimalUtil.getValueOrZero(responsavel.codUsuResp).compareTo(BigDecimal.ZERO) == 0) {
            StringBuffer msg = new StringBuffer();
            msg.append("O Centro de Resultado ").append(_codCenCus).append(" não possui Responsável com alçada suficiente para liberação.");
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06180", new Exception(msg.toString()));
        }

        return responsavel;
    }

    /**
     * Reads the cost center's responsible and degree from the responsible query. A zero cost
     * center returns the default zero user without querying or throwing; otherwise a responsible
     * that stays zero throws.
     */
    private ResponsavelCR getResponsavelCR(BigDecimal codCenCus) throws Exception {
        ResponsavelCR responsavel = new ResponsavelCR();
        if (BigDecimalUtil.getValueOrZero(codCenCus).compareTo(BigDecimal.ZERO) != 0) {

            sqlUsuResp.setNamedParameter("CODCENCUS", codCenCus);
            ResultSet rsUsuResp = sqlUsuResp.executeQuery();

            if (rsUsuResp.next()) {
                responsavel.codUsuResp = rsUsuResp.getBigDecimal("CODUSURESP");
                responsavel.grauUsuResp = rsUsuResp.getBigDecimal("GRAU");
                if (rsUsuResp.getInt("CODUSURESP") == 0) {
                    // Enquanto houver CenCus E o codUsuResp for 0, procura o responsável do
                    // CenCus pai
                    while (rsUsuResp.next() && rsUsuResp.getInt("CODUSURESP") == 0) {
                        responsavel.codUsuResp = rsUsuResp.getBigDecimal("CODUSURESP");
                        responsavel.grauUsuResp = rsUsuResp.getBigDecimal("GRAU");
                        BigDecimal crPai = rsUsuResp.getBigDecimal("CODCENCUSPAI");
                        rsUsuResp.close();
                        // Procura responsável do CR pai
                        sqlUsuResp.setNamedParameter("CODCENCUS", crPai);
                        rsUsuResp = sqlUsuResp.executeQuery();
                    }
                }
            }

            if (BigDecimalUtil.getValueOrZero(responsavel.codUsuResp).compareTo(BigDecimal.ZERO) == 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00975", new Exception("Não existe responsável configurado p/liberar Orçamento para o C.R. " + codCenCus));
            }
        }

        return responsavel;
    }

    /**
     * True when any active configuration has TIPOMSG 'L', 'A' or 'S' and a TIPODATA other than
     * 'B'. The answer is cached in the session under a key built from the class name, so it is
     * queried at most once per session; without a session every call queries.
     */
    public static boolean temMetas() throws Exception {
        Boolean result = null;
        String cacheKey = Metas.class.toString() + ":temMetas.cache";
        if(JapeSession.hasCurrentSession()) {
            result = (Boolean) JapeSession.getProperty(cacheKey);
        }

        if(result == null) {
            JdbcWrapper jdbc = null;
            NativeSql sqlTemMetas = null;
            try {
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                sqlTemMetas = new NativeSql(jdbc);
                sqlTemMetas.appendSql(" SELECT DISTINCT 1 ");
                sqlTemMetas.appendSql(" FROM TGMCFG CFG ");
                sqlTemMetas.appendSql(" WHERE CFG.ATIVO = 'S' ");
                sqlTemMetas.appendSql("   AND CFG.TIPOMSG IN ('L', 'A','S') ");
                sqlTemMetas.appendSql("   AND CFG.TIPODATA <> 'B' ");

                result = sqlTemMetas.executeQuery().next();
            } finally {
                NativeSql.releaseResources(sqlTemMetas);
                JdbcWrapper.closeSession(jdbc);
            }
            if(JapeSession.hasCurrentSession()) {
                JapeSession.putProperty(cacheKey, result);
            }
        }

        return result;
    }

    /**
     * Summarizes the approval of a note ('E') or a title (any other type) from its non-commitment
     * transfers with SINAL 1, joined to the releasing user.
     */
    public static StatusAprovacao getStatusAprovacao(BigDecimal nuChave, String strTipo) throws Exception {

        StatusAprovacao statusAprov = new StatusAprovacao();

        JdbcWrapper jdbc = null;
        NativeSql sqlTemAprovReprov = null;
        ResultSet rs = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            sqlTemAprovReprov = new NativeSql(jdbc);

            sqlTemAprovReprov.appendSql(" SELECT TRA.STATUS, TRA.CODUSULIB, USU.NOMEUSU ");
            sqlTemAprovReprov.appendSql(" FROM TGMTRA TRA ");
            sqlTemAprovReprov.appendSql(" , TSIUSU USU");
            sqlTemAprovReprov.appendSql(" WHERE TRA.TIPO <> 'M' ");
            sqlTemAprovReprov.appendSql("   AND TRA.TIPO <> 'C' ");
            sqlTemAprovReprov.appendSql("   AND TRA.CODUSULIB = USU.CODUSU ");
            sqlTemAprovReprov.appendSql("   AND TRA.SINAL = 1");
            if ("E".equals(strTipo)) {
                sqlTemAprovReprov.appendSql(" AND TRA.NUNOTA = :NU ");
            } else {
                sqlTemAprovReprov.appendSql(" AND TRA.NUFIN = :NU ");
            }
            // Descending status order puts 'R' before 'P' before 'A', so one reproved row decides,
            // and 'A' is reported only when no row sorts above it.
            sqlTemAprovReprov.appendSql(" ORDER BY TRA.STATUS DESC ");

            sqlTemAprovReprov.setNamedParameter("NU", nuChave);

            rs = sqlTemAprovReprov.executeQuery();

            if (rs.next()) {
                String status = rs.getString("STATUS");
                String liberador = rs.getString("NOMEUSU");
                BigDecimal codUsuLib = rs.getBigDecimal("CODUSULIB");
                
                // A blank status maps to 'S'; values other than 'R' and 'A' map to 'P'.
                if (StringUtils.getEmptyAsNull(status) == null) {
                    status = "S";
                } else if ("R".equals(status)) {
                    status = "R";
                } else if ("A".equals(status)) {
                    status = "A";
                } else {

                    status = "P";
                    do {
                        if (!"P".equals(status)) {
                            status = "E";
                            break;
                        }
                    } while (rs.next());

                }

                
                // A null user name is shown as '<Sem Liberador>'.
                statusAprov.nomeLiberador = (liberador != null ? liberador.trim() : "<Sem Liberador>");
                statusAprov.statusAprovacao = status;
                statusAprov.codUsuLiberador = codUsuLib;
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(sqlTemAprovReprov);
            JdbcWrapper.closeSession(jdbc);
        }
        return statusAprov;
    }

	/**
	 * Budgets are validated when cascade release is on, when the operation type has ATUALFIN -1,
	 * or when the note's TIPMOV is 'J' or 'Q'.
	 */
	public static boolean isValidarMetas(DynamicVO cabVO) throws Exception {
		DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
		boolean temLiberacaoCascata = (Boolean) MGECoreParameter.getParameter("com.usar.liberacao.cascata");
		return ((temLiberacaoCascata || tipoOperacaoVO.asInt("ATUALFIN") == -1)
				|| ("J-Q".indexOf(cabVO.asString("TIPMOV")) > -1));
	}

	/**
	 * An approved request freezes the note. Only user id 0 or the user who released it may go on;
	 * anyone else, or a call without a logged user, gets the error.
	 */
	public static void validarStatusAprovacao(DynamicVO cabVO) throws Exception {
		StatusAprovacao statusAprov = getStatusAprovacao(cabVO.asBigDecimal("NUNOTA"), "E");
		String nomeLib = statusAprov.nomeLiberador;

		if ("A".equals(statusAprov.statusAprovacao)) {
			AuthenticationInfo authUsuLogado = AuthenticationInfo.getCurrentOrNull();
			if ((authUsuLogado != null) && (BigDecimal.ZERO.equals(authUsuLogado.getUserID())
					|| authUsuLogado.getUserID().equals(statusAprov.codUsuLiberador))) {
				return;
			}
			throw (Exception) SKError
					.registry(TSLevel.ERROR, "CORE_E00976", new Exception(
							"Solicitação de Liberação de Orçamento foi aprovada, registro não pode ser alterado ou excluído."
									+ " Caso necessário solicite ao liberador " + nomeLib + " a exclusão."));
		}
	}

	/**
	 * The same freeze for item changes, unless mgecom.lib.alt.camp.orc allows them; here even the
	 * releasing user is blocked.
	 */
	public static void validarStatusAprovacaoItem(DynamicVO cabVO) throws Exception {
		StatusAprovacao statusAprov = getStatusAprovacao(cabVO.asBigDecimal("NUNOTA"), "E");
		boolean paramLiberaAlt = MGECoreParameter.getParameterAsBoolean("mgecom.lib.alt.camp.orc");

		if (("A".equals(statusAprov.statusAprovacao)) && !paramLiberaAlt) {
			AuthenticationInfo.getCurrentOrNull();
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00976",
					new Exception(
							"Solicitação de Liberação de Orçamento foi aprovada, nota não pode ser alterada. Caso necessário acione o liberador."));
		}
	}

	/**
	 * @param rsetTGMCFG               configuração da meta retornada do banco de dados
	 * @param campoSubstitutoPorCampo  campos substitutos para esta meta
	 * 
	 * @return Os parâmetros necessários para buscar a meta atrelada à operação
	 *  
	 * @throws SQLException
	 * @throws Exception
	 */
	private ParametrosTGFMET buildParametrosMeta(ResultSet rsetTGMCFG,
			Map<String, CampoSubstituto> campoSubstitutoPorCampo) throws SQLException, Exception {
		int codGer = 0;
		int codCid = 0;
		int codUF = 0;
		int codPais = 0;
		int codTipParc = 0;
		int codRegParc = 0;
		// The reference date defaults to the negotiation date without time; TIPODATA 'V', 'L' or
		// 'E' switch it to due, movement or entry/exit date.
		Timestamp datDtRef = new Timestamp(TimeUtils.clearTime(dtNeg.getTime()));

		// PERIODO 10 is refused, with a more specific message when the budget type is financial.
		if ((rsetTGMCFG.getInt("PERIODO") == 10) && "F".equals(rsetTGMCFG.getString("TIPMETA"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00978", new Exception(
					"Sistema não preparado para utilizar tipo de meta Financeiro e Períodicidade Intervalo Único"));
		}

		if (rsetTGMCFG.getInt("PERIODO") == 10) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00977",
					new Exception("Sistema não preparado para utilizar Períodicidade Intervalo Único"));
		}

		if ("V".equals(rsetTGMCFG.getString("TIPODATA"))) {
			datDtRef = new Timestamp(TimeUtils.clearTime(dtVenc.getTime()));
		} else if ("L".equals(rsetTGMCFG.getString("TIPODATA"))) {
			datDtRef = new Timestamp(TimeUtils.clearTime(dtMov.getTime()));
		} else if ("E".equals(rsetTGMCFG.getString("TIPODATA"))) {
			datDtRef = new Timestamp(TimeUtils.clearTime(dtEntSai.getTime()));
		}

		// codGer starts at zero, so a configuration by manager always reads the Gerente record
		// keyed by the seller.
		if ((rsetTGMCFG.getInt("CODGER") != 0) && (codGer == 0)) {
			DynamicVO gerenteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Gerente",
					new Object[] { codVend });
			codGer = gerenteVO.asInt("CODGER");
		}

		// Any geographic or profile dimension loads the partner's city, profile and region, then
		// UF and country from the city. A city without UF stops with an error.
		if (((rsetTGMCFG.getInt("REGIAO") != 0) || (rsetTGMCFG.getInt("CIDADE") != 0) || (rsetTGMCFG.getInt("UF") != 0)
				|| (rsetTGMCFG.getInt("PAIS") != 0) || (rsetTGMCFG.getInt("PERFIL") != 0)) && (codCid == 0)) {
			DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
					new Object[] { codParc });
			codCid = parceiroVO.asInt("CODCID");
			codTipParc = parceiroVO.asInt("CODTIPPARC");
			codRegParc = parceiroVO.asInt("CODREG");

			DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", codCid);
			DynamicVO unidadeFererativaVO = cidadeVO.asDymamicVO("UnidadeFederativa");

			if (unidadeFererativaVO == null)
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00979",
						new IllegalStateException("Não há Unidade Federativa cadastrada para a cidade: " + codCid));

			codUF = unidadeFererativaVO.asInt("CODUF");
			codPais = unidadeFererativaVO.asInt("CODPAIS");
		}

		// A non-zero instance region replaces the partner's region.
		if ((codReg != null) && (codReg.intValue() != 0)) {
			codRegParc = codReg.intValue();
		}

		// Profile and region substitutes truncate the codes to the substitute degree: profile 1205
		// with divisor 100 becomes 1200.
		for (String campo : campoSubstitutoPorCampo.keySet()) {
			CampoSubstituto campoSubstituto = campoSubstitutoPorCampo.get(campo);
			String nomeCampoSubstituto = campoSubstituto.nome;
			int grau = campoSubstituto.grau;

			if ("PERFIL".equals(campo) && (nomeCampoSubstituto.indexOf("CODTIPPARC") != -1)) {
				codTipParc = (int) ((codTipParc / divGrauPerfils[grau]) * divGrauPerfils[grau]);
			} else if ("REGIAO".equals(campo) && (nomeCampoSubstituto.indexOf("CODREG") != -1)) {
				codRegParc = (int) ((codRegParc / divGrauRegiaos[grau]) * divGrauRegiaos[grau]);
			}
		}
		
		// Each dimension enters the key only when the configuration uses it; otherwise it is zero,
		// or a blank for brand and control. EMPRESA 0 gives parCodEmp 0 whatever codEmp is.
		ParametrosTGFMET parTGFMET = new ParametrosTGFMET();
		parTGFMET.parCodMeta = rsetTGMCFG.getBigDecimal("CODMETA");
		// The reference date is moved to the start of its period.
		parTGFMET.parDtRef = TimeUtils.getInicioPeriodo(datDtRef, rsetTGMCFG.getInt("PERIODO"));

		parTGFMET.parCodEmp = valorOuZero(rsetTGMCFG.getInt("EMPRESA"), codEmp);
		parTGFMET.parCodCenCus = valorOuZero(rsetTGMCFG.getInt("CENTRORESULTADO"), codCenCus);
		parTGFMET.parCodNat = valorOuZero(rsetTGMCFG.getInt("NATUREZA"), codNat);
		parTGFMET.parCodProj = valorOuZero(rsetTGMCFG.getInt("PROJETO"), codProj);

		parTGFMET.parCodParc = valorOuZero(rsetTGMCFG.getInt("CODPARC"), codParc);
		parTGFMET.parCodReg = valorOuZero(rsetTGMCFG.getInt("REGIAO"), BigDecimal.valueOf(codRegParc));
		parTGFMET.parCodGer = valorOuZero(rsetTGMCFG.getInt("CODGER"), BigDecimal.valueOf(codGer));
		parTGFMET.parCodVend = valorOuZero(rsetTGMCFG.getInt("VENDEDOR"), codVend);
		parTGFMET.parCodCid = valorOuZero(rsetTGMCFG.getInt("CIDADE"), BigDecimal.valueOf(codCid));
		parTGFMET.parCodUf = valorOuZero(rsetTGMCFG.getInt("UF"), BigDecimal.valueOf(codUF));
		parTGFMET.parCodPais = valorOuZero(rsetTGMCFG.getInt("PAIS"), BigDecimal.valueOf(codPais));
		parTGFMET.parCodTipParc = valorOuZero(rsetTGMCFG.getInt("PERFIL"), BigDecimal.valueOf(codTipParc));

		parTGFMET.parCodProd = valorOuZero(rsetTGMCFG.getInt("PRODUTO"), codProd);
		parTGFMET.parCodGrupoProd = valorOuZero(rsetTGMCFG.getInt("GRUPO"), codGrupoProd);
		parTGFMET.parCodLocal = valorOuZero(rsetTGMCFG.getInt("LOCAL"), codLocal);
		parTGFMET.parMarca = valorOuBranco(rsetTGMCFG.getInt("MARCA"), marca);
		parTGFMET.parControle = valorOuBranco(rsetTGMCFG.getInt("CONTROLE"), controle);

		parTGFMET.parCodGrupoNat = valorOuZero(rsetTGMCFG.getInt("GRUPONAT"), codGrupoNat);
		
		return parTGFMET;
	}

	/**
	 * Overwrites the four instance codes from parTGFMET before loading, so the truncation starts
	 * from those values. Callers pass a key holding the share's original codes.
	 */
	public Map<String, CampoSubstituto> carregaCamposSubstitutos(BigDecimal codigoMeta, ParametrosTGFMET parTGFMET)
			throws Exception {
		codGrupoProd = BigDecimalUtil.getValueOrZero(parTGFMET.parCodGrupoProd);
		codCenCus = BigDecimalUtil.getValueOrZero(parTGFMET.parCodCenCus);
		codNat = BigDecimalUtil.getValueOrZero(parTGFMET.parCodNat);
		codProj = BigDecimalUtil.getValueOrZero(parTGFMET.parCodProj);

		return carregaCamposSubstitutos(codigoMeta);
	}

	/**
	 * Substitutes of a budget, cached per CODMETA. The degrees are applied on every call, cached
	 * or not, because the instance codes change between calls.
	 */
	private Map<String, CampoSubstituto> carregaCamposSubstitutos(BigDecimal codigoMeta) throws Exception {
		Map<String, CampoSubstituto> campoSubstitutoPorCampo = cacheCampos.getCamposSubstitutos(codigoMeta);

		if (campoSubstitutoPorCampo == null) {
			ResultSet rsetTGMSUB = null;
			try {
				sqlTGMSUB.cleanParameters();
				sqlTGMSUB.setNamedParameter("CODMETA", codigoMeta);
				rsetTGMSUB = sqlTGMSUB.executeQuery();

				campoSubstitutoPorCampo = new HashMap<String, CampoSubstituto>();

				while (rsetTGMSUB.next()) {
					String nomeCampoSubstituto = rsetTGMSUB.getString("CAMPOSUBSTITUTO");

					// Rows without a substitute are ignored. The map is keyed by the trimmed
					// CODCAMPO, for example 'NATUREZA'.
					if (nomeCampoSubstituto != null) {
						int grau = rsetTGMSUB.getInt("GRAU");
						CampoSubstituto campoSubstituto = new CampoSubstituto(nomeCampoSubstituto, grau);
						String campo = rsetTGMSUB.getString("CODCAMPO").trim();
						campoSubstitutoPorCampo.put(campo, campoSubstituto);
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rsetTGMSUB);
			}

			cacheCampos.putCamposSubstitutos(codigoMeta, campoSubstitutoPorCampo);
		}

		aplicaGrausCamposSubstitutos(campoSubstitutoPorCampo);

		return campoSubstitutoPorCampo;
	}

	/**
	 * Truncates product group, cost center, nature and project to the degree of their substitute
	 * by integer division and multiplication: cost center 30105 with divisor 100 gives (30105 /
	 * 100) * 100 = 30100. A substitute applies only when its expression names the matching column.
	 */
	private void aplicaGrausCamposSubstitutos(Map<String, CampoSubstituto> campoSubstitutoPorCampo) {
		for (String campo : campoSubstitutoPorCampo.keySet()) {
			CampoSubstituto campoSubstituto = campoSubstitutoPorCampo.get(campo);
			String nomeCampoSubstituto = campoSubstituto.nome;
			int grau = campoSubstituto.grau;

			if ("GRUPO".equals(campo) && (nomeCampoSubstituto.indexOf("CODGRUPOPROD") != -1)) {
				codGrupoProd = BigDecimal.valueOf((codGrupoProd.longValue() / divGrauGrupoProds[grau])
						* divGrauGrupoProds[grau]);
			} else if ("CENTRORESULTADO".equals(campo) && (nomeCampoSubstituto.indexOf("CODCENCUS") != -1)) {
				codCenCus = BigDecimal.valueOf((codCenCus.longValue() / divGrauCRs[grau]) * divGrauCRs[grau]);
			} else if ("NATUREZA".equals(campo) && (nomeCampoSubstituto.indexOf("CODNAT") != -1)) {
				codNat = BigDecimal.valueOf((codNat.longValue() / divGrauNats[grau]) * divGrauNats[grau]);
			} else if ("PROJETO".equals(campo) && (nomeCampoSubstituto.indexOf("CODPROJ") != -1)) {
				codProj = BigDecimal.valueOf((codProj.longValue() / divGrauProjs[grau]) * divGrauProjs[grau]);
			}
		}
	}

	/**
	 * Creates every prepared query on the given wrapper. validaMetas,
	 * verificaPlanejamentoOrcamentario, carregaCamposSubstitutos, getIndProdServ, incluirTGMTRA
	 * and processarCompromissos use them, so this must run on the open connection first.
	 */
	public void inicializaQueries(JdbcWrapper jdbc) throws Exception {
		sqlTGMCFG = new NativeSql(jdbc);
		sqlTGMCFG.setReuseStatements(true);
		sqlTGMCFG.loadSql(getClass(), "Metas_queTGMCFG.sql");

		sqlTGFMET = new NativeSql(jdbc);
		sqlTGFMET.setReuseStatements(true);
		sqlTGFMET.loadSql(getClass(), "Metas_queTGFMET.sql");

		sqlTGMSUB = new NativeSql(jdbc);
		sqlTGMSUB.setReuseStatements(true);
		sqlTGMSUB.appendSql("SELECT CODCAMPO, CAMPOSUBSTITUTO, GRAU ");
		sqlTGMSUB.appendSql("FROM TGMSUB ");
		sqlTGMSUB.appendSql("WHERE CODMETA = :CODMETA ");
		sqlTGMSUB.appendSql("AND GRAU <> 0 ");
		// Only rows with a non-zero degree and a substitute are loaded.
		sqlTGMSUB.appendSql("AND CAMPOSUBSTITUTO IS NOT NULL ");

		// Pego o nome do usuário do banco de dados quando o dialeto é 1
		if (jdbc.getDialect() == 1) {
			NativeSql sqlUserBD = new NativeSql(jdbc);
			sqlUserBD.appendSql("SELECT USER AS USUARIOBCO");

			ResultSet rsetUser = sqlUserBD.executeQuery();
			if (rsetUser.next()) {
				strUsuarioBanco = rsetUser.getString(1);
			}
		}

		sqlUsuResp = new NativeSql(jdbc);
		sqlUsuResp.loadSql(getClass(), "Metas_queUsuResp.sql");

		sqlUsuRespLimitOrc = new NativeSql(jdbc);
		sqlUsuRespLimitOrc.loadSql(getClass(), "Metas_queUsuRespLimOrc.sql");
		sqlUsuRespLimitOrc.setReuseStatements(true);

		sqlUsuRespLimitOrcMensalEvento = new NativeSql(jdbc);
		sqlUsuRespLimitOrcMensalEvento.loadSql(getClass(), "Metas_queUsuRespLimOrcMensalEvento.sql");
		sqlUsuRespLimitOrcMensalEvento.setReuseStatements(true);

		// Any TSICEU row turns temCeu on and removes the two marker strings from the responsible
		// query text, so the marked part becomes live SQL.
		NativeSql sqlTemCEU = new NativeSql(jdbc);
		sqlTemCEU.appendSql("SELECT COUNT(CODCENCUS) AS QTD FROM TSICEU");
		ResultSet rs = sqlTemCEU.executeQuery();
		if (rs.next()) {
			if (rs.getInt(1) > 0) {
				temCeu = true;
				StringUtils.replaceString("/* alterado no fonte", "", sqlUsuResp.getSqlBuf());
				StringUtils.replaceString("alterado no fonte */", "", sqlUsuResp.getSqlBuf());
			}
		}
		rs.close();

		sqlInd = new NativeSql(jdbc, getClass(), "Metas_queInd.sql");
		sqlInd.setReuseStatements(true);

		sqlTGMTRAOrig = new NativeSql(jdbc, getClass(), "Metas_queTGMTRAOrig.sql");
		sqlTGMTRAOrig.setReuseStatements(true);

		sqlUpdDtRefCompromisso = new NativeSql(jdbc, getClass(), "Metas_updDtRefCompromisso.sql");
		sqlUpdDtRefCompromisso.setReuseStatements(true);

		sqlUpdValorCompromisso = new NativeSql(jdbc, getClass(), "Metas_updValorCompromisso.sql");
		sqlUpdValorCompromisso.setReuseStatements(true);
	}

	public void inicializaMascaras() throws Exception {
		// Runs once per instance; the constructor already calls it.
		if (!mascarasInicializadas) {
			// Em vez de aplicar a máscara de forma convencional, calcula-se uma única vez
			// o divisor correspondente a cada grau da máscara, para truncar os códigos
			// (ex.: (CODGRUPOPROD / 100) * 100).
			String mascaraGrupoProduto = (String) MGECoreParameter.getParameter("mge.mascara.grupoproduto");
			String mascaraCentroResultado = (String) MGECoreParameter.getParameter("mge.mascara.centro.resultado");
			String mascaraNatureza = (String) MGECoreParameter.getParameter("mge.mascara.natureza");
			String mascaraProjeto = (String) MGECoreParameter.getParameter("mge.mascara.projeto");
			String mascaraPerfil = (String) MGECoreParameter.getParameter("mge.mascara.perfil");
			String mascaraRegiao = (String) MGECoreParameter.getParameter("mge.mascara.regiao");

			ComercialUtils.divisoresGrau(mascaraGrupoProduto, divGrauGrupoProds);
			ComercialUtils.divisoresGrau(mascaraCentroResultado, divGrauCRs);
			ComercialUtils.divisoresGrau(mascaraNatureza, divGrauNats);
			ComercialUtils.divisoresGrau(mascaraProjeto, divGrauProjs);
			ComercialUtils.divisoresGrau(mascaraPerfil, divGrauPerfils);
			ComercialUtils.divisoresGrau(mascaraRegiao, divGrauRegiaos);

			mascarasInicializadas = true;
		}
	}

	/**
	 * Approval levels are on when any of the three approval parameters is non-zero; a missing
	 * parameter counts as zero.
	 */
	public static boolean temNivAprov() throws Exception {
		return ((BigDecimalUtil
				.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.aprov.suplementacao.orcamento"))
						.intValue() != 0)
				|| (BigDecimalUtil
						.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.aprov.antecipacao.orcamento"))
						.intValue() != 0)
				|| (BigDecimalUtil
						.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.aprov.transferencia.orcamento"))
						.intValue() != 0));
	}

    /**
     * Lists the key's non-zero dimensions with their registered descriptions, one per line. Finder
     * lookups keep only active records and primary-key misses are ignored, so an inactive or
     * absent record leaves its line out.
     */
    private String montaMensagem(ParametrosTGFMET parTGFMET) throws Exception {
        StringBuffer msg = new StringBuffer();

        // /////// Empresa ///////
        if (parTGFMET.parCodProd.intValue() != 0) {
            try {
                DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { parTGFMET.parCodProd });
                msg.append("\nEmpresa: ").append(empresaVO.asString("NOMEFANTASIA"));
            } catch (FinderException e) {
                // Não faz nada;
            }
        }
        if (parTGFMET.parCodCenCus.intValue() != 0) {
            Collection custos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CentroResultado", "this.CODCENCUS = ? and (this.ATIVO = 'S' OR this.ANALITICO = 'N')", new Object[] { parTGFMET.parCodCenCus }));
            if (!custos.isEmpty()) {
                DynamicVO cenCusVO = (DynamicVO) custos.iterator().next();
                msg.append("\nC.R.: ").append(cenCusVO.asString("DESCRCENCUS"));
            }
        }
        if (parTGFMET.parCodNat.intValue() != 0) {
            Collection naturezas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Natureza", "this.CODNAT = ? and this.ATIVA = 'S'", new Object[] { parTGFMET.parCodNat }));
            if (!naturezas.isEmpty()) {
                DynamicVO naturezaVO = (DynamicVO) naturezas.iterator().next();
                msg.append("\nNatureza: ").append(naturezaVO.asString("DESCRNAT"));
            }
        }
        if (parTGFMET.parCodProj.intValue() != 0) {
            Collection projetos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Projeto", "this.CODPROJ = ? and this.ATIVO = 'S'", new Object[] { parTGFMET.parCodProj }));
            if (!projetos.isEmpty()) {
                DynamicVO projetoVO = (DynamicVO) projetos.iterator().next();
                msg.append("\nProjeto: ").append(projetoVO.asString("IDENTIFICACAO"));
            }
        }
        if (BigDecimalUtil.getValueOrZero(parTGFMET.parCodParc).intValue() != 0) {
            Collection parceiros = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Parceiro", "this.CODPARC = ? and this.ATIVO = 'S'", new Object[] { parTGFMET.parCodParc }));
            if (!parceiros.isEmpty()) {
                DynamicVO parceiroVO = (DynamicVO) parceiros.iterator().next();
                msg.append("\nParceiro: ").append(parceiroVO.asString("NOMEPARC"));
            }
        }
        if (parTGFMET.parCodReg.intValue() != 0) {
            Collection regioes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Regiao", "this.CODREG = ? and this.ATIVA = 'S'", new Object[] { parTGFMET.parCodReg }));
            if (!regioes.isEmpty()) {
                DynamicVO regiaoVO = (DynamicVO) regioes.iterator().next();
                msg.append("\nRegião: ").append(regiaoVO.asString("NOMEREG"));
            }
        }
        if (parTGFMET.parCodVend.intValue() != 0) {
            Collection vendedores = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Vendedor", "this.CODVEND = ? and this.ATIVO = 'S'", new Object[] { parTGFMET.parCodVend }));
            if (!vendedores.isEmpty()) {
                DynamicVO vendedorVO = (DynamicVO) vendedores.iterator().next();
                msg.append("\nVendedor: ").append(vendedorVO.asString("APELIDO"));
            }
        }
        if (parTGFMET.parCodProd.intValue() != 0) {
            try {
                DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { parTGFMET.parCodProd });
               msg.append("\nProduto: ").append(produtoVO.asString("DESCRPROD"));
            } catch (FinderException e) {
                // Não faz nada;
            }
        }
        if (parTGFMET.parCodGrupoProd.intValue() != 0) {
            try {
                DynamicVO grupoProdutoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("GrupoProduto", new Object[] { parTGFMET.parCodGrupoProd });
                msg.append("\nProduto: ").append(grupoProdutoVO.asString("DESCRGRUPOPROD"));
            } catch (FinderException e) {
                // Não faz nada;
            }
        }

        // /////// Cidade ///////
        if (parTGFMET.parCodCid.intValue() != 0) {
            try {
                DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[] { parTGFMET.parCodCid });
                if (cidadeVO.getProperty("UF") != null) {
                    DynamicVO ufVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa", new Object[] { cidadeVO.getProperty("UF") });
                    msg.append("\nCidade: ").append(cidadeVO.asString("NOMECID").trim()).append(" - ").append(ufVO.asString("UF"));
                } else {
                    msg.append("\nCidade: ").append(cidadeVO.asString("NOMECID").trim());
                }
            } catch (FinderException e) {
                // Não faz nada;
            }
        }
        if (parTGFMET.parCodUf.intValue() != 0) {
            try {
                DynamicVO ufVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa", new Object[] { parTGFMET.parCodUf });
                msg.append("\nUF: ").append(ufVO.asString("DESCRICAO"));
            } catch (FinderException e) {
                // Não faz nada;
            }
        }
        if (parTGFMET.parCodPais.intValue() != 0) {
            try {
                DynamicVO paisVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Pais", new Object[] { parTGFMET.parCodPais });
                msg.append("\nPaís: ").append(paisVO.asString("DESCRICAO"));
            } catch (FinderException e) {
                // Não faz nada;
            }
        }
        if (parTGFMET.parCodTipParc.intValue() != 0) {
            try {
                DynamicVO perfilVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Perfil", new Object[] { parTGFMET.parCodTipParc });
                msg.append("\nGerente: ").append(perfilVO.asString("DESCRTIPPARC"));
            } catch (FinderException e) {
                // Não faz nada;
            }
        }

        // /////// Local Financeiro ///////
        if (parTGFMET.parCodLocal.intValue() != 0) {
            try {
                DynamicVO localVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("LocalFinanceiro", new Object[] { parTGFMET.parCodLocal });
                msg.append("\nLocal: ").append(localVO.asString("DESCRLOCAL"));
            } catch (FinderException e) {
                // Não faz nada;
            }
        }
        if (StringUtils.getEmptyAsNull(parTGFMET.parMarca) != null) {
            msg.append("\nMarca: ").append(parTGFMET.parMarca);
        }
        if (StringUtils.getEmptyAsNull(parTGFMET.parControle) != null) {
            msg.append("\nControle: ").append(parTGFMET.parControle);
        }

        // Grupo de natureza da meta
        if (BigDecimalUtil.getValueOrZero(parTGFMET.parCodGrupoNat).compareTo(BigDecimal.ZERO) != 0) {
            Collection<DynamicVO> grupoNaturezas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("GrupoNaturezas", "this.CODGRUPONAT = ? and this.ATIVO = 'S'", new Object[] { parTGFMET.parCodGrupoNat }));
            if (!grupoNaturezas.isEmpty()) {
                DynamicVO naturezaVO = (DynamicVO) grupoNaturezas.iterator().next();
                msg.append("\nGrupo de Natureza: ").append(naturezaVO.asString("DESCRGRUPONAT"));
            }
        }

        return msg.toString();
    }

    /**
     * Returns the SQL condition for one dimension: nothing when the configuration does not use it,
     * the substitute expression when there is one, otherwise the given condition. Values are
     * written into the SQL text: NATUREZA without substitute and code 3010100 gives ' AND
     * FIN.CODNAT = 3010100'; a null code becomes 0.
     */
    private String filtroOpcional(String campo, String condicao, BigDecimal conteudo, ResultSet rsetQueTGFCME, Map<String, CampoSubstituto> campoSubstitutoPorCampo) throws Exception {
        if (rsetQueTGFCME.getInt(campo) == 0) {
            return "";
        }

        String strAux = null;
        conteudo = BigDecimalUtil.getValueOrZero(conteudo);
        if (campoSubstitutoPorCampo.get(campo) != null) {
            strAux = " AND " + campoSubstitutoPorCampo.get(campo).nome + " = " + conteudo + ' ';
        }

        if (strAux == null) {
            return condicao + conteudo;
        }

        return strAux;
    }

    /**
     * Pegar o último segundo do dia a partir de uma data e hora.
     */
    private Timestamp getEndOfDayTime(Timestamp date) {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(date.getTime());
        // Milliseconds are kept, so 10:15:30.250 becomes 23:59:59.250.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);

        return new Timestamp(cal.getTimeInMillis());
    }

    /**
     * Requisition-note realized value in period mode.
     */
    private double getRealReq(ParametrosTGFMET parTGFMET, ResultSet rsetQueTGFCME, StringBuffer queRealFin, BigDecimal nuNota) throws Exception {
        return getRealReq(parTGFMET, rsetQueTGFCME, queRealFin, nuNota, false);
    }

    /**
     * Turns the title query into a note query by text replacement and sums the value of confirmed
     * notes whose operation type does not update the financial. Each replacement must match the
     * text built in vlrRealizado exactly; a string that does not match leaves the title condition
     * in place.
     */
    private double getRealReq(ParametrosTGFMET parTGFMET, ResultSet rsetQueTGFCME, StringBuffer queRealFin, BigDecimal nuNota, boolean ehAcumulado) throws Exception {
        StringBuffer queRealCab = new StringBuffer(queRealFin);

        StringUtils.replaceString("/* SoFin */ AND FIN.NUFIN <> ?", " ", queRealCab, false);
        StringUtils.replaceString("/* SoFin */ AND FIN.RECDESP = -1", " ", queRealCab, false);
        StringUtils.replaceString("/* SoFin */ AND FIN.PROVISAO = 'N'", " ", queRealCab, false);
        StringUtils.replaceString("/* SoFin */ AND (FIN.PROVISAO = 'N' OR FIN.DHBAIXA IS NULL)", " ", queRealCab, false);
        StringUtils.replaceString("/*BEGINTGMTRA*/", "/*BEGINTGMTRA", queRealCab, false);
        StringUtils.replaceString("/* SoFin */ AND nullValue(FIN.NUNOTA,0) <> ?", " ", queRealCab, false);
        StringUtils.replaceString("TGFFIN", "TGFCAB", queRealCab, true);
        // Adding VLRNOTA <> 0 keeps the gross-up subselect from dividing by a zero note value.
        StringUtils.replaceString("WHEN FIN.NUNOTA > 0", "WHEN FIN.NUNOTA > 0 AND VLRNOTA <> 0", queRealCab, true);
        if (!ehAcumulado) {
            // The amount becomes VLRNOTA signed by TME.RECDESP, or by TIPMOV ('L' +1, 'Q' −1,
            // otherwise 0), and then negated: RECDESP −1 on a 500 note gives 500.
            StringUtils.replaceString("CASE WHEN FIN.VLRDESDOB = 0 THEN FIN.VLRALIBERAR ELSE FIN.VLRDESDOB END", "VLRNOTA * CASE WHEN TME.RECDESP = 1 OR TME.RECDESP = -1 THEN TME.RECDESP WHEN FIN.TIPMOV = 'L' THEN 1 WHEN FIN.TIPMOV = 'Q' THEN -1 ELSE 0 END * -1", queRealCab, true);
        } else {
            StringUtils.replaceString("FIN.VLRDESDOB", "VLRNOTA * CASE WHEN TME.RECDESP = 1 OR TME.RECDESP = -1 THEN TME.RECDESP WHEN FIN.TIPMOV = 'L' THEN 1 WHEN FIN.TIPMOV = 'Q' THEN -1 ELSE 0 END * -1", queRealCab, true);
        }
        StringUtils.replaceString("FIN.NUFIN", "FIN.NUNOTA", queRealCab, true);
        StringUtils.replaceString("FIN.DHMOV", "FIN.DTNEG", queRealCab, true);
        StringUtils.replaceString("FIN.DTVENC", "FIN.DTNEG", queRealCab, true);

        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbcWrapper);

            Timestamp dtInit = parTGFMET.parDtRef;
            Timestamp dtFim = TimeUtils.getFinalPeriodo(parTGFMET.parDtRef, rsetQueTGFCME.getInt("PERIODO"));

            sql.setNamedParameter("DTINI", dtInit);
            sql.setNamedParameter("DTFIM", dtFim);
            // The budget code and the excluded note are bound positionally, in that order.
            sql.addParameter(parTGFMET.parCodMeta);

            queRealCab.append(" AND FIN.NUNOTA <> ? ");
            sql.addParameter(nuNota);

            StringUtils.replaceString("ORIGEM = 'F'", "ORIGEM = 'E'", queRealCab, true);
            // Only confirmed notes ('L') whose operation version has ATUALFIN 0 count; non-pending
            // 'J' notes count only for operations with RECDESP and no commitment.
            queRealCab.append(" AND EXISTS (SELECT 1 FROM TGFTOP T WHERE T.CODTIPOPER = FIN.CODTIPOPER AND T.DHALTER = FIN.DHTIPOPER AND T.ATUALFIN = 0)");
            queRealCab.append(" AND FIN.STATUSNOTA = 'L'");
            queRealCab.append(" AND (FIN.PENDENTE = 'S' OR FIN.TIPMOV <> 'J' OR (TME.RECDESP <> 0 AND TME.COMPROMISSO = 'N'))");

            // Under approval levels, notes already holding a non-reproved commitment with a value
            // are left out.
            if (temNivAprov()) {
                queRealCab.append(" AND NOT EXISTS (SELECT 1 FROM TGMTRA TRA WHERE TRA.NUNOTA = FIN.NUNOTA AND TRA.STATUS <> 'R' AND TRA.TIPO = 'C' AND TRA.VALOR <> 0)");
            }

            ResultSet rset = sql.executeQuery(queRealCab);

            double valor = 0.0;
            if (rset.next()) {
                valor = rset.getDouble("VALOR");
            }

            return valor;
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * An unused dimension gives a single space; a used one gives the value, with null turned into
     * an empty text.
     */
    private String valorOuBranco(int posicao, String valor) {
        if (posicao == 0) {
            return " ";
        }

        return valor == null ? "" : valor;
    }

    /**
     * Zero for an unused dimension, else the value with null read as zero.
     */
    private BigDecimal valorOuZero(int posicao, BigDecimal valor) {
        if (posicao == 0) {
            return BigDecimal.ZERO;
        }

        return BigDecimalUtil.getValueOrZero(valor);
    }

    // Soma o compromisso da meta, desconsiderando a nota ou o financeiro informado
    public double vlrCompromisso(BigDecimal nuNota, BigDecimal nuFin, ParametrosTGFMET parTGFMET) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.loadSql(this.getClass(), "Metas_queSumCompromisso.sql");

            parTGFMET.setParametersByName(sql);
            // The excluded document number is written into the SQL text; a note takes precedence
            // over a title when both are set.
            if ((nuNota != null) && (nuNota.intValue() != 0)) {
                sql.appendSql(" AND TRA.NUNOTA <> " + nuNota);
            } else if ((nuFin != null) && (nuFin.intValue() != 0)) {
                sql.appendSql(" AND TRA.NUFIN <> " + nuFin);
            }
            // Optionally counts only approved commitments.
            if (MGECoreParameter.getParameterAsBoolean("com.orcamento.filtro.compromisso.aprovado")) {
                sql.appendSql(" AND TRA.STATUS = 'A'");
            }
            double compromisso = 0.0;
            ResultSet rset = sql.executeQuery();
            if (rset.next()) {
                compromisso = rset.getDouble(1);
            }
            return compromisso;
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * Sums, through the SQL resource, the transfers for the key of the current note and title;
     * validaMetas adds the result to the forecast under approval levels.
     */
    private double vlrExtras(ParametrosTGFMET parTGFMET) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbcWrapper);
            // Soma todos as transferências que entraram para a nota e a meta.
            sql.loadSql(this.getClass(), "Metas_queSumTra.sql");

            parTGFMET.setParametersByName(sql);
            sql.setNamedParameter("NUNOTA", nuNota);
            sql.setNamedParameter("NUFIN", nuFin);

            double extras = 0.0;
            ResultSet rset = sql.executeQuery();
            if (rset.next()) {
                extras = rset.getDouble("VALOR");
            }

            return extras;
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * Period-only realized value of other documents, excluding the given note and title.
     */
    public double vlrRealizado(ParametrosTGFMET parTGFMET, ResultSet rsetTGMCFG, BigDecimal nuNota, BigDecimal nuFin, Map<String, CampoSubstituto> campoSubstitutoPorCampo) throws Exception {
        return vlrRealizado(parTGFMET, rsetTGMCFG, nuNota, nuFin, campoSubstitutoPorCampo, false, null, null, false);
    }

    /**
     * Calculo realizado
     */
    public double vlrRealizado(ParametrosTGFMET parTGFMET,
            ResultSet rsetTGMCFG,
            BigDecimal nuNota,
            BigDecimal nuFin,
            Map<String, CampoSubstituto> campoSubstitutoPorCampo,
            boolean calcularAno,
            Timestamp dtAnoIni,
            Timestamp dtAnoFim, boolean isAcumulado)
            throws Exception {
        // Builds one title query and runs it in several passes, rewriting its text between them:
        // titles without apportionment, commitments, requisition notes, automatic-criteria
        // apportionment, note apportionment, and title apportionment. Each pass adds to resultado
        // and to the vlrRealizado field; year totals go only to vlrRealizadoAno. temReq marks a
        // budget that includes an operation type with ATUALFIN 0.
        StringBuffer queTemTOPReq = new StringBuffer();
        queTemTOPReq.append("SELECT TME.CODMETA ");
        queTemTOPReq.append("FROM TGMTME TME ");
        queTemTOPReq.append("WHERE TME.CODMETA = ? ");
        queTemTOPReq.append("AND EXISTS (SELECT 1 FROM TGFTOP WHERE CODTIPOPER = TME.CODTIPOPER AND ATUALFIN = 0) ");

        // temCriterio is true when automatic apportionment criteria exist and approval levels are
        // off.
        StringBuffer queCriterio = new StringBuffer();
        queCriterio.append("SELECT COUNT(1)  AS QTD ");
        queCriterio.append("FROM TGFCRI ");
        queCriterio.append("WHERE AUTOMATICO = 'S' ");

        JdbcWrapper jdbcWrapper = null;
        boolean temReq = false;
        boolean temCriterio = false;
        double resultado = 0;
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbcWrapper);

            sql.addParameter(parTGFMET.parCodMeta);
            ResultSet rset = sql.executeQuery(queTemTOPReq);
            temReq = rset.next();
            sql.cleanParameters();

            rset = sql.executeQuery(queCriterio);
            if (rset.next()) { //Se tiver critério automático, cria um rateio virtual
                temCriterio = !temNivAprov() && rset.getInt("QTD") > 0;
            }

            StringBuffer queRealFin = new StringBuffer();

            // Gross value: each title amount is divided by its note's net-to-gross ratio plus the
            // title's retained taxes. Dialect 1 uses two database functions owned by
            // strUsuarioBanco; the other dialects use inline subselects.
            if ("S".equals(rsetTGMCFG.getString("VALORBRUTO"))) {
                if (jdbcWrapper.getDialect() == 1) {
                    // Accumulated mode sums VLRDESDOB only; otherwise a zero VLRDESDOB falls back
                    // to VLRALIBERAR.
                    if (isAcumulado) {
                        queRealFin.append("SELECT SUM(FIN.VLRDESDOB / ");
                    } else {
                        queRealFin.append("SELECT SUM(CASE WHEN FIN.VLRDESDOB = 0 THEN FIN.VLRALIBERAR ELSE FIN.VLRDESDOB END / ");
                    }
                    queRealFin.append("CASE WHEN FIN.NUNOTA > 0 THEN ").append(strUsuarioBanco).append(".MULT_IMPOST_RETIDO_CAB(FIN.NUNOTA) ELSE 1 END + ");
                    queRealFin.append(strUsuarioBanco).append(".MULT_IMPOST_RETIDO_FIN(FIN.NUFIN)) AS VALOR ");
                } else {
                    if (isAcumulado) {
                        queRealFin.append("SELECT SUM((FIN.VLRDESDOB / ");
                    } else {
                        queRealFin.append("SELECT SUM((CASE WHEN FIN.VLRDESDOB = 0 THEN FIN.VLRALIBERAR ELSE FIN.VLRDESDOB END / ");
                    }
                    queRealFin.append("CASE WHEN FIN.NUNOTA > 0 ");
                    queRealFin.append("THEN (SELECT (VLRNOTA / ");
                    queRealFin.append("             (VLRNOTA /* ${IMP_RETIDO_NOTA} */ + nullValue((SELECT SUM(VALOR) FROM TGFIMN I WHERE I.NUNOTA = FIN.NUNOTA AND I.TIPIMP = -1),0))) ");

                    if (MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota")) {
                        StringUtils.replaceString("/* ${IMP_RETIDO_NOTA} */", " + CASE WHEN IRFRETIDO = 'S' THEN VLRINSS ELSE 0 END + VLRIRF + CASE WHEN ISSRETIDO = 'S' THEN VLRISS ELSE 0 END ", queRealFin, false);
                    } else {
                        StringUtils.replaceString("/* ${IMP_RETIDO_NOTA} */", "", queRealFin, false);
                    }

                    queRealFin.append("      FROM TGFCAB WHERE NUNOTA = FIN.NUNOTA) ");
                    queRealFin.append("ELSE 1 END + ");
                    queRealFin.append("nullValue((SELECT SUM(VALOR) FROM TGFIMF I WHERE I.NUFIN = FIN.NUFIN AND I.TIPIMP = -1),0))) AS VALOR ");
                }
            } else {
                if (isAcumulado) {
                    queRealFin.append("SELECT SUM(FIN.VLRDESDOB) AS VALOR ");
                } else {
                    queRealFin.append("SELECT SUM(CASE WHEN FIN.VLRDESDOB = 0 THEN FIN.VLRALIBERAR ELSE FIN.VLRDESDOB END) AS VALOR ");
                }
            }

            queRealFin.append("FROM  TGFFIN FIN ");
            queRealFin.append(", TGFTME TME ");
            // PERIODO 10 adds TGMCFGI to the FROM clause.
            if (rsetTGMCFG.getInt("PERIODO") == 10) {
                queRealFin.append(", TGMCFGI MI ");
            }

            StringBuffer where = new StringBuffer();
            // Joins to partner, city, state and seller are added only for the dimensions that need
            // them; their join conditions wait in where until after the budget filter.
            if ((rsetTGMCFG.getInt("REGIAO") != 0) || (rsetTGMCFG.getInt("CIDADE") != 0) || (rsetTGMCFG.getInt("UF") != 0) || (rsetTGMCFG.getInt("PAIS") != 0) || (rsetTGMCFG.getInt("PERFIL") != 0)) {
                queRealFin.append(" , TGFPAR PAR ");
                where.append(" AND FIN.CODPARC = PAR.CODPARC ");
            }

            if ((rsetTGMCFG.getInt("UF") != 0) || (rsetTGMCFG.getInt("PAIS") != 0)) {
                queRealFin.append(" , TSICID CID ");
                where.append(" AND PAR.CODCID = CID.CODCID ");
            }
            if (rsetTGMCFG.getInt("PAIS") != 0) {
                queRealFin.append(" , TSIUFS UFS ");
                where.append(" AND CID.UF = UFS.CODUF ");
            }

            if (rsetTGMCFG.getInt("CODGER") != 0) {
                queRealFin.append(" , TGFVEN ");
                where.append(" AND FIN.CODVEND = TGFVEN.CODVEND ");
            }

            queRealFin.append(" WHERE ");
            // The date column follows TIPODATA, defaulting to the negotiation date.
            if ("V".equals(rsetTGMCFG.getString("TIPODATA"))) {
                queRealFin.append(" FIN.DTVENC ");
            } else if ("L".equals(rsetTGMCFG.getString("TIPODATA"))) {
                queRealFin.append(" FIN.DHMOV ");
            } else if ("E".equals(rsetTGMCFG.getString("TIPODATA"))) {
                queRealFin.append(" FIN.DTENTSAI ");
            } else {
                queRealFin.append(" FIN.DTNEG ");
            }
            queRealFin.append(" BETWEEN :DTINI AND :DTFIM ");

            sql.cleanParameters();
            Timestamp dtIni = parTGFMET.parDtRef;
            // The period runs from the key's reference date to the last second of the period's
            // last day.
            Timestamp dtFim = getEndOfDayTime(ComercialUtils.dataToFimPeriodo(rsetTGMCFG.getInt("PERIODO"), parTGFMET.parDtRef));

            sql.setNamedParameter("DTINI", dtIni);
            sql.setNamedParameter("DTFIM", dtFim);

            queRealFin.append(" AND FIN.CODTIPOPER = TME.CODTIPOPER ");

            // Positional parameters are added in the same order as their '?' appear in the text;
            // DTINI and DTFIM are named and bound separately.
            queRealFin.append(" AND TME.CODMETA = ? ");
            sql.addParameter(parTGFMET.parCodMeta);
            queRealFin.append(where);

            queRealFin.append(this.filtroOpcional("EMPRESA", " AND FIN.CODEMP = ", parTGFMET.parCodEmp, rsetTGMCFG, campoSubstitutoPorCampo));
            queRealFin.append(this.filtroOpcional("NATUREZA", " AND FIN.CODNAT = ", parTGFMET.parCodNat, rsetTGMCFG, campoSubstitutoPorCampo));
            queRealFin.append(this.filtroOpcional("CENTRORESULTADO", " AND FIN.CODCENCUS = ", parTGFMET.parCodCenCus, rsetTGMCFG, campoSubstitutoPorCampo));
            queRealFin.append(this.filtroOpcional("PROJETO", " AND FIN.CODPROJ = ", parTGFMET.parCodProj, rsetTGMCFG, campoSubstitutoPorCampo));
            queRealFin.append(this.filtroOpcional("CODGER", " AND VEN.CODGER = ", parTGFMET.parCodGer, rsetTGMCFG, campoSubstitutoPorCampo));
            queRealFin.append(this.filtroOpcional("VENDEDOR", " AND FIN.CODVEND = ", parTGFMET.parCodVend, rsetTGMCFG, campoSubstitutoPorCampo));
            queRealFin.append(this.filtroOpcional("CODPARC", " AND FIN.CODPARC = ", parTGFMET.parCodParc, rsetTGMCFG, campoSubstitutoPorCampo));

            queRealFin.append(this.filtroOpcional("CIDADE", " AND PAR.CODCID = ", parTGFMET.parCodCid, rsetTGMCFG, campoSubstitutoPorCampo));
            queRealFin.append(this.filtroOpcional("UF", " AND CID.UF = ", parTGFMET.parCodUf, rsetTGMCFG, campoSubstitutoPorCampo));
            queRealFin.append(this.filtroOpcional("PAIS", " AND UFS.CODPAIS = ", parTGFMET.parCodPais, rsetTGMCFG, campoSubstitutoPorCampo));
            queRealFin.append(this.filtroOpcional("PERFIL", " AND PAR.CODTIPPARC = ", parTGFMET.parCodTipParc, rsetTGMCFG, campoSubstitutoPorCampo));
            queRealFin.append(this.filtroOpcional("REGIAO", " AND PAR.CODREG = ", parTGFMET.parCodReg, rsetTGMCFG, campoSubstitutoPorCampo));

            // Substitute expressions written for TGFCAB are pointed at the title alias.
            StringUtils.replaceString("TGFCAB.", "FIN.", queRealFin, true);

            // Nature group filter, with the group code written into the SQL.
            if (rsetTGMCFG.getInt("GRUPONAT") != 0 && BigDecimalUtil.getValueOrZero(parTGFMET.parCodGrupoNat).intValue() != 0) {
                queRealFin.append(" AND EXISTS (SELECT 1 FROM TGFNAT NAT WHERE NAT.CODNAT = FIN.CODNAT AND NAT.CODGRUPONAT = " + parTGFMET.parCodGrupoNat + ")");
            }

            if (!isAcumulado) {
                queRealFin.append("/* SoFin */ AND FIN.NUFIN <> ? ");
                sql.addParameter(nuFin);
            }

            queRealFin.append("/* SoFin */ AND FIN.RECDESP = -1 ");

            if (!isAcumulado && BigDecimalUtil.getValueOrZero(nuFin).compareTo(BigDecimal.ZERO) == 0) {
                queRealFin.append("/* SoFin */ AND nullValue(FIN.NUNOTA,0) <> ? ");
                sql.addParameter(nuNota);
            }

            // Provision filter: with approval levels on a title, or in accumulated mode, only
            // non-provision titles count. Otherwise the two parameters decide, and by default a
            // title counts when it is not a provision or is still open.
            if (temNivAprov() && (isAcumulado || BigDecimalUtil.getValueOrZero(nuFin).compareTo(BigDecimal.ZERO) != 0)) {
                queRealFin.append("/* SoFin */ AND FIN.PROVISAO = 'N' ");
            } else {
                if ("V".equals(rsetTGMCFG.getString("TIPODATA")) && MGECoreParameter.getParameterAsBoolean("com.orcamento.filtro.compromisso.aprovado")) {
                    queRealFin.append("/* SoFin */ AND FIN.PROVISAO = 'N' ");
                    queRealFin.append(" AND TME.COMPROMISSO = 'N' ");
                } else if (MGECoreParameter.getParameterAsBoolean("com.orcamento.filtro.provisao.pendete")) {
                    queRealFin.append("/* SoFin */ AND FIN.PROVISAO = 'N' ");
                } else {
                    queRealFin.append("/* SoFin */ AND (FIN.PROVISAO = 'N' OR FIN.DHBAIXA IS NULL) ");
                }

                // Titles of notes holding a non-reproved positive commitment for this same key are
                // skipped. The 15 parameters follow the column order of this text.
                queRealFin.append(" /*BEGINTGMTRA*/  ");
                queRealFin.append(" AND NOT EXISTS (SELECT 1 FROM TGMTRA TRA WHERE TRA.CODMETA = ?  ");
                queRealFin.append(" AND TRA.DTREF = ? AND TRA.CODEMP = ? AND TRA.CODGER = ?  ");
                queRealFin.append(" AND TRA.CODVEND = ?  AND TRA.CODCENCUS = ? AND TRA.CODNAT = ?  ");
                queRealFin.append(" AND TRA.CODREG  = ?  AND TRA.CODPROJ = ?  ");
                queRealFin.append(" AND TRA.CODPARC = ?  AND TRA.CODCID = ?   ");
                queRealFin.append(" AND TRA.CODUF   = ?   AND TRA.CODPAIS = ? AND TRA.CODTIPPARC = ? ");
                queRealFin.append(" AND TRA.CODGRUPONAT = ? ");
                queRealFin.append(" AND TRA.STATUS <> 'R'  AND TRA.TIPO = 'C' AND TRA.SINAL <> 0 ");
                queRealFin.append(" AND TRA.VALOR > 0 ");
                queRealFin.append(" AND TRA.NUNOTA = FIN.NUNOTA ) ");
                queRealFin.append(" /*ENDTGMTRA*/  ");
                sql.addParameter(parTGFMET.parCodMeta);
                sql.addParameter(parTGFMET.parDtRef);
                sql.addParameter(parTGFMET.parCodEmp);
                sql.addParameter(parTGFMET.parCodGer);
                sql.addParameter(parTGFMET.parCodVend);
                sql.addParameter(parTGFMET.parCodCenCus);
                sql.addParameter(parTGFMET.parCodNat);
                sql.addParameter(parTGFMET.parCodReg);
                sql.addParameter(parTGFMET.parCodProj);
                sql.addParameter(parTGFMET.parCodParc);
                sql.addParameter(parTGFMET.parCodCid);
                sql.addParameter(parTGFMET.parCodUf);
                sql.addParameter(parTGFMET.parCodPais);
                sql.addParameter(parTGFMET.parCodTipParc);
                sql.addParameter(parTGFMET.parCodGrupoNat);
            }

            // Desconsiderar títulos de origem
            queRealFin.append(" AND NOT EXISTS (SELECT R1.NUFIN FROM TGFRAT R1 WHERE R1.ORIGEM = 'F' AND R1.NUFIN = FIN.NUFIN)");

            // Desconsiderar cabeçalhos de origem
            queRealFin.append(" AND (FIN.NUNOTA IS NULL OR NOT EXISTS (SELECT R2.NUFIN FROM TGFRAT R2 WHERE R2.ORIGEM = 'E' AND R2.NUFIN = FIN.NUNOTA))");

            // Desconsiderar financeiros de Origem de Nova Renegociação
            boolean solicitRenegociacao = JapeSession.getPropertyAsBoolean("mov.financeiro.renegociacao", false);
            // During a renegotiation, the original titles listed in the session are excluded,
            // their ids written into an IN clause.
            if (solicitRenegociacao) {
                ArrayList<BigDecimal> titulosOrigemNufin = (ArrayList<BigDecimal>) JapeSession.getProperty("mov.financeiro.renegociacao.titulos.origem");
                if (titulosOrigemNufin != null && !titulosOrigemNufin.isEmpty())
                    queRealFin.append(" AND NOT " + SQLUtils.buildINClauseByValues("FIN.NUFIN", titulosOrigemNufin));
            }

            if (temCriterio) {
                //ESSE CODIGO É JUSTAMENTE PARA EXCLUIR A MESMA CONDIÇÃO MANTIDA NAS QUERY DE RATEIO. CASO VOCÊ ALTERE A CONDIÇÃO, ALTERE AQUI TAMBÉM
                queRealFin.append(" AND NOT EXISTS (SELECT 1 FROM TGFCRI C1 WHERE C1.AUTOMATICO = 'S' AND C1.CODNAT = FIN.CODNAT AND C1.CODCENCUS = FIN.CODCENCUS AND C1.CODPROJ = FIN.CODPROJ)");
            }


            // Free-text filter from the com.orcamento.filtro.realizado parameter, appended as it
            // is.
            String filtroRealizado = this.getFiltroRealizado();
            if (filtroRealizado != null) {
                queRealFin.append(" AND ");
                queRealFin.append(filtroRealizado);
            }

            // Pass 1: titles and notes without apportionment.
            rset = sql.executeQuery(queRealFin);
            if (rset.next()) {
                resultado = resultado + rset.getDouble("VALOR");
                vlrRealizado = vlrRealizado.add(BigDecimal.valueOf(resultado));
                printVLRRealizado("1", resultado);
            }
            // Pass 2: commitments of other documents, outside accumulated mode and under approval
            // levels.
            if (!isAcumulado && temNivAprov()) {
                resultado = resultado + vlrCompromisso(nuNota, nuFin, parTGFMET);
                printVLRRealizado("2", resultado);
            }

            if (temReq) {
                Double realReq = this.getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota, isAcumulado);
                resultado += realReq;
                vlrRealizado = vlrRealizado.add(BigDecimal.valueOf(realReq));
                printVLRRealizado("3", resultado);
            }

            // Year total: the same query runs with the year bounds, then the period bounds are
            // restored for the next passes.
            if (isAcumulado && calcularAno) {
                sql.setNamedParameter("DTINI", dtAnoIni);
                sql.setNamedParameter("DTFIM", dtAnoFim);
                rset = sql.executeQuery(queRealFin);
                if (rset.next()) {
                    if (rset.getBigDecimal("VALOR") != null)
                        vlrRealizadoAno = vlrRealizadoAno.add(rset.getBigDecimal("VALOR"));
                    if (temReq)
                        vlrRealizadoAno = vlrRealizadoAno.add(BigDecimal.valueOf(this.getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota, isAcumulado)));
                }
                sql.setNamedParameter("DTINI", dtIni);
                sql.setNamedParameter("DTFIM", dtFim);
            }

            // From here each sum is weighted by the apportionment percentage, and the codes come
            // from TGFRAT: a 1000.00 title with 30 percent on a cost center contributes 300.00 to
            // it.
            StringUtils.replaceString("SUM(", "SUM (RAT.PERCRATEIO/100.00* ", queRealFin, true);
            StringUtils.replaceString("FIN.CODCENCUS", "RAT.CODCENCUS", queRealFin, true);
            StringUtils.replaceString("FIN.CODNAT", "RAT.CODNAT", queRealFin, true);
            StringUtils.replaceString("FIN.CODPROJ", "RAT.CODPROJ", queRealFin, true);

            // Pass 4: titles split by automatic criteria, joined to TGFCRI and to TGFRAT rows of
            // ORIGEM 'C'. The criteria joins are removed again afterwards.
            if (temCriterio) {
                StringUtils.replaceString("FROM  TGFFIN FIN ", "FROM TGFFIN FIN, TGFRAT RAT, TGFCRI CRI", queRealFin, true);
                StringUtils.replaceString("AND NOT EXISTS (SELECT 1 FROM TGFCRI C1 WHERE C1.AUTOMATICO = 'S' AND C1.CODNAT = RAT.CODNAT AND C1.CODCENCUS = RAT.CODCENCUS AND C1.CODPROJ = RAT.CODPROJ)", "AND CRI.AUTOMATICO = 'S' AND CRI.CODNAT = FIN.CODNAT AND CRI.CODCENCUS = FIN.CODCENCUS AND CRI.CODPROJ = FIN.CODPROJ AND CRI.CODCRITERIO = RAT.NUFIN AND RAT.ORIGEM = 'C'", queRealFin, true);
                rset = sql.executeQuery(queRealFin);

                if (rset.next()) {
                    Double valor = rset.getDouble("VALOR");
                    resultado = resultado + valor;
                    vlrRealizado = vlrRealizado.add(BigDecimal.valueOf(valor));
                    printVLRRealizado("4", resultado);
                }

                if (temReq) {
                    double realReq = this.getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota, isAcumulado);
                    resultado = resultado + realReq;
                    vlrRealizado = vlrRealizado.add(BigDecimal.valueOf(realReq));
                    printVLRRealizado("5", resultado);
                }

                if (isAcumulado && calcularAno) {
                    sql.setNamedParameter("DTINI", dtAnoIni);
                    sql.setNamedParameter("DTFIM", dtAnoFim);
                    rset = sql.executeQuery(queRealFin);
                    if (rset.next()) {
                        if (rset.getBigDecimal("VALOR") != null)
                            vlrRealizadoAno = vlrRealizadoAno.add(rset.getBigDecimal("VALOR"));
                        if (temReq)
                            vlrRealizadoAno = vlrRealizadoAno.add(BigDecimal.valueOf(this.getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota, isAcumulado)));
                    }
                    sql.setNamedParameter("DTINI", dtIni);
                    sql.setNamedParameter("DTFIM", dtFim);
                }

                StringUtils.replaceString(", TGFCRI CRI", " ", queRealFin, true);
                StringUtils.replaceString("AND CRI.AUTOMATICO = 'S' AND CRI.CODNAT = FIN.CODNAT AND CRI.CODCENCUS = FIN.CODCENCUS AND CRI.CODPROJ = FIN.CODPROJ AND CRI.CODCRITERIO = RAT.NUFIN AND RAT.ORIGEM = 'C'", " ", queRealFin, true);
            } else {
                // Without criteria, only TGFRAT is joined.
                StringUtils.replaceString("FROM  TGFFIN FIN ", " FROM TGFFIN FIN, TGFRAT RAT ", queRealFin, true);
            }

            // Pass 6: notes with apportionment (ORIGEM 'E'); the exclusion of apportioned notes
            // becomes the join to them.
            StringUtils.replaceString("AND (FIN.NUNOTA IS NULL OR NOT EXISTS (SELECT R2.NUFIN FROM TGFRAT R2 WHERE R2.ORIGEM = 'E' AND R2.NUFIN = FIN.NUNOTA))", "AND (RAT.ORIGEM = 'E' AND FIN.NUNOTA = RAT.NUFIN)", queRealFin, true);
            rset = sql.executeQuery(queRealFin);
            if (rset.next()) {
                Double valor = rset.getDouble("VALOR");
                resultado = resultado + valor;
                vlrRealizado = vlrRealizado.add(BigDecimal.valueOf(valor));
                printVLRRealizado("6", resultado);
            }

            if (isAcumulado && calcularAno) {
                sql.setNamedParameter("DTINI", dtAnoIni);
                sql.setNamedParameter("DTFIM", dtAnoFim);
                rset = sql.executeQuery(queRealFin);
                if (rset.next()) {
                    if (rset.getBigDecimal("VALOR") != null)
                        vlrRealizadoAno = vlrRealizadoAno.add(rset.getBigDecimal("VALOR"));
                    if (temReq) {
                        if (vlrRealizadoAno == null) vlrRealizadoAno = BigDecimal.ZERO;
                        vlrRealizadoAno = vlrRealizadoAno.add(BigDecimal.valueOf(this.getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota, isAcumulado)));
                    }
                }
                sql.setNamedParameter("DTINI", dtIni);
                sql.setNamedParameter("DTFIM", dtFim);
            }

            // Pass 7: titles with their own apportionment (ORIGEM 'F'). The note condition is
            // blanked and the title exclusion becomes the join.
            StringUtils.replaceString("AND (RAT.ORIGEM = 'E' AND FIN.NUNOTA = RAT.NUFIN)", " ", queRealFin, true);
            StringUtils.replaceString("AND NOT EXISTS (SELECT R1.NUFIN FROM TGFRAT R1 WHERE R1.ORIGEM = 'F' AND R1.NUFIN = FIN.NUFIN)", "AND (RAT.ORIGEM = 'F' AND FIN.NUFIN = RAT.NUFIN)", queRealFin, true);
            rset = sql.executeQuery(queRealFin);
            if (rset.next()) {
                Double valor = rset.getDouble("VALOR");
                resultado = resultado + valor;
                vlrRealizado = vlrRealizado.add(BigDecimal.valueOf(valor));
                printVLRRealizado("7", resultado);
            }

            if (temReq) {
                Double realReq = this.getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota, isAcumulado);
                resultado += realReq;
                vlrRealizado = vlrRealizado.add(BigDecimal.valueOf(realReq));
                printVLRRealizado("8", resultado);
            }

            if (isAcumulado && calcularAno) {
                sql.setNamedParameter("DTINI", dtAnoIni);
                sql.setNamedParameter("DTFIM", dtAnoFim);
                rset = sql.executeQuery(queRealFin);
                if (rset.next()) {
                    if (rset.getBigDecimal("VALOR") != null)
                        vlrRealizadoAno = vlrRealizadoAno.add(rset.getBigDecimal("VALOR"));
                    if (temReq) {
                        if (vlrRealizadoAno == null) vlrRealizadoAno = BigDecimal.ZERO;
                        vlrRealizadoAno = vlrRealizadoAno.add(BigDecimal.valueOf(this.getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota, isAcumulado)));
                    }
                }
                sql.setNamedParameter("DTINI", dtIni);
                sql.setNamedParameter("DTFIM", dtFim);
            }

            printVLRRealizado("9", resultado);
            return resultado;
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

	/**
	 * Factors applied to the products and services of a note; 1 means no change.
	 */
	private static class IndProdServ {
		public BigDecimal indProd = BigDecimal.ONE;
		public BigDecimal indServ = BigDecimal.ONE;
		
		public IndProdServ() {
			indProd = BigDecimal.ONE;
			indServ = BigDecimal.ONE;
		}
	}

	/**
	 * Replaces each key column name in the filter, optionally prefixed by an alias and a dot, with
	 * the key's value, then asks the database whether the condition holds. 'FIN.CODNAT = 3010100'
	 * with parCodNat 3010100 becomes '3010100 = 3010100'. Any failure, including a null key field,
	 * counts as matching.
	 */
	private boolean isParametrosAtendemFiltroRealizado(ParametrosTGFMET parTGFMET, JdbcWrapper jdbc) throws Exception {

		boolean atende = false;
		NativeSql queValidaFiltro = new NativeSql(jdbc);
		try {
			String filtro = this.getFiltroRealizado();
			//Substitui os valores dos parâmetros
			for (Field field : parTGFMET.getClass().getFields()){
				String fieldName = field.getName();
				fieldName = fieldName.substring(3);	//Remove o "par"
				fieldName = fieldName.toUpperCase();
				
				Pattern pattern = Pattern.compile("(\\w*[\\s\\.]"+fieldName+"|"+fieldName+")");
				filtro = pattern.matcher(filtro).replaceAll(field.get(parTGFMET).toString());
			}
			
			queValidaFiltro.appendSql("SELECT 1 FROM DUAL WHERE "+filtro);
			atende = queValidaFiltro.executeQuery().next();
		} catch (Exception e) {
			atende = true;
		} finally {
			NativeSql.releaseResources(queValidaFiltro);
		}
		return atende;
	}

	/**
	 * Verifica se a opção de utilização de cache do Orçamento Realizado está habilitada
	 */
	private boolean usaCacheRealizado() throws Exception{
		return MGECoreParameter.getParameterAsBoolean("mge.cache.valida.realizado.metas");
	}

	/**
	 * Recupera o filtro definido pelo usuário a ser aplicado ao Orçamento Realizado.
	 */
	private String getFiltroRealizado() throws Exception {
		return StringUtils.getEmptyAsNull(MGECoreParameter.getParameterAsString("com.orcamento.filtro.realizado"));
	}

	/**
	 * Budgets of the operation type (the first positional parameter) that are active and use
	 * nature, cost center or project. Financial mode also requires no product-level dimension and
	 * TIPOMSG 'L' or 'S'.
	 */
	public NativeSql getTGMTME(boolean isFinanceiro, JdbcWrapper jdbc) {
		NativeSql queTGMTME = new NativeSql(jdbc);
		queTGMTME.appendSql("SELECT TME.CODMETA");
		queTGMTME.appendSql("\tFROM TGMTME TME , TGMCFG CFG ");
		queTGMTME.appendSql("WHERE TME.CODTIPOPER = ? ");
		queTGMTME.appendSql(" AND TME.CODMETA = CFG.CODMETA ");
		queTGMTME.appendSql(" AND CFG.ATIVO = 'S' ");
		queTGMTME.appendSql(" AND (CFG.NATUREZA <> 0 OR CFG.CENTRORESULTADO <> 0 OR CFG.PROJETO <> 0) ");//Preenchido algo
		if (isFinanceiro) {
			queTGMTME.appendSql(" AND (CFG.PRODUTO = 0 AND CFG.CONTROLE = 0 AND CFG.GRUPO = 0 AND CFG.LOCAL = 0 AND CFG.MARCA = 0) "); // Nada preenchido, exceto finanças
			queTGMTME.appendSql(" AND CFG.TIPOMSG IN ('L','S') ");
		}
		return queTGMTME;
	}

	/**
	 * Rebuilds the commitment transfers of a financial title. It deletes the title's type 'C'
	 * transfers, then, for each applicable budget, creates one commitment per apportionment group
	 * of the title, or one at 100 percent when the title has none.
	 */
	public void atualizarCompromissoFin(DynamicVO financeiroVO) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// Queries are rebuilt on this wrapper because sqlTGMCFG and the substitute query run
			// below.
			inicializaQueries( jdbc );
			
			codGrupoProd = BigDecimal.ZERO;
			codCenCus = financeiroVO.asBigDecimalOrZero("CODCENCUS");
			codNat = financeiroVO.asBigDecimalOrZero("CODNAT");
			codProj = financeiroVO.asBigDecimalOrZero("CODPROJ");
			codReg = BigDecimal.ZERO;
			dtNeg = financeiroVO.asTimestamp("DTNEG");
			nuFin = financeiroVO.asBigDecimal("NUFIN");
			dtVenc = financeiroVO.asTimestamp("DTVENC");
			dtMov = financeiroVO.asTimestamp("DHMOV");
			dtEntSai = financeiroVO.asTimestamp("DTENTSAI");
			
			dwfEntityFacade.removeByCriteria( new FinderWrapper("Transferencia","this.NUFIN = ? AND TIPO = 'C'",financeiroVO.asBigDecimal("NUFIN")));
			
			NativeSql queTGMTME = getTGMTME(true, jdbc);
			queTGMTME.addParameter(financeiroVO.asBigDecimal("CODTIPOPER"));
			
			ResultSet rsTGMTME = queTGMTME.executeQuery();
			
			while (rsTGMTME.next()) {
				
				// Budgets with PERIODO 10 are not found by this finder and produce no commitment.
				Collection<?> cfgMetas = dwfEntityFacade.findByDynamicFinderAsVO( new FinderWrapper("ConfiguracaoMeta","PERIODO <> 10 AND this.CODMETA=?", rsTGMTME.getBigDecimal("CODMETA")));
				
				if (cfgMetas.iterator().hasNext()) {
					
					DynamicVO cfgMetaVO = (DynamicVO) cfgMetas.iterator().next();
	
					// Settlement-date budgets, profit, margin or weight budgets, and any
					// product-level dimension are refused for titles.
					if ("B".equals(cfgMetaVO.asString("TIPODATA"))) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00980" , new IllegalStateException("Não preparado para Orçamento por data da Baixa."));
					} else if ("M-L".indexOf(cfgMetaVO.asString("TIPVLR")) > -1 || "P".equals(cfgMetaVO.asString("TIPQTD"))) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00981", new IllegalStateException("Não preparado para Lucro, Margem ou Peso em Orçamento Financeiro."));
					} else {
						
						// Verifica se o campo Controle está informado
						if (cfgMetaVO.asBigDecimalOrZero("CONTROLE").intValue() != 0) {
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00982", new IllegalStateException("Não pode usar o campo Controle em Orçamento Financeiro."));
						}
						// Verifica se o campo Local está informado
						if (cfgMetaVO.asBigDecimalOrZero("LOCAL").intValue() != 0) {
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00983", new IllegalStateException("Não pode usar o campo Local em Orçamento Financeiro."));
						}
						// Verifica se o campo Produto está informado
						if (cfgMetaVO.asBigDecimalOrZero("PRODUTO").intValue() != 0) {
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00984", new IllegalStateException("Não pode usar o campo Produto em Orçamento Financeiro."));
						}
						// Verifica se o campo Grupo está informado
						if (cfgMetaVO.asBigDecimalOrZero("GRUPO").intValue() != 0) {
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00985", new IllegalStateException("Não pode usar o campo Grupo de Produtos em Orçamento Financeiro."));
						}
						// Verifica se o campo Marca está informado
						if (cfgMetaVO.asBigDecimalOrZero("MARCA").intValue() != 0) {
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00986", new IllegalStateException("Não pode usar o campo Marca em Orçamento Financeiro."));
						}
						
						StringBuffer camposBuff = new StringBuffer();
						StringBuffer gruposBuff = new StringBuffer();
						
						Map<String, CampoSubstituto> camposSubst = carregaCamposSubstitutos(rsTGMTME.getBigDecimal("CODMETA"));
						
						// The configuration row of this budget feeds buildParametrosMeta.
						sqlTGMCFG.cleanParameters();
						sqlTGMCFG.setNamedParameter("CODTIPOPER", financeiroVO.asBigDecimal("CODTIPOPER"));
						sqlTGMCFG.setNamedParameter("CODMETA", rsTGMTME.getBigDecimal("CODMETA"));
						
						ResultSet rsetTGMCFG = null;
						ParametrosTGFMET parTGFMET = null;
						
						
						try {

							// Obtem o conjunto de valores dos parâmetros para a Configuração de Meta corrente
							rsetTGMCFG = sqlTGMCFG.executeQuery();

							// Realiza a verificação da existencia de registros
							rsetTGMCFG.next();
							parTGFMET = buildParametrosMeta( rsetTGMCFG, camposSubst );
							
						} finally {
							JdbcUtils.closeResultSet( rsetTGMCFG );
						}
						
						// Nature, cost center and project columns of the apportionment query,
						// using substitutes where present.
						appendCampoSubstQuery(camposBuff, gruposBuff, cfgMetaVO, camposSubst, "NATUREZA", "CODNAT", "CODNAT");
						appendCampoSubstQuery(camposBuff, gruposBuff, cfgMetaVO, camposSubst, "CENTRORESULTADO", "CODCENCUS", "CODCENCUS");
						appendCampoSubstQuery(camposBuff, gruposBuff, cfgMetaVO, camposSubst, "PROJETO", "CODPROJ", "CODPROJ");
						
						// Remove a vírgula final da lista de agrupamento
						if (gruposBuff.length() > 0) {
							// Drops the comma of the trailing ', ': 'CODNAT, CODCENCUS, ' becomes
							// 'CODNAT, CODCENCUS '.
							gruposBuff.replace(gruposBuff.length()-2, gruposBuff.length()-1, "");
						}
						
						// The query reads TGFRAT alone, so the title alias prefixes are removed.
						StringUtils.replaceString("FIN.", "", camposBuff, true);
						StringUtils.replaceString("FIN.", "", gruposBuff, true);
						
						NativeSql queTGFRAT = new NativeSql(jdbc);
						queTGFRAT.appendSql("SELECT ").appendSql(camposBuff.toString()).appendSql(" SUM(PERCRATEIO) AS PERCRATEIO");
						queTGFRAT.appendSql(" FROM TGFRAT ");
						queTGFRAT.appendSql(" WHERE ORIGEM = 'F' ");
						queTGFRAT.appendSql(" AND NUFIN = ? ");

						String gruposStr = gruposBuff.toString();

						if (!gruposStr.isEmpty()){
							queTGFRAT.appendSql(" GROUP BY ").appendSql(gruposStr);
						}
						queTGFRAT.addParameter(financeiroVO.asBigDecimal("NUFIN"));
						
						ResultSet rsTGFRAT = null;
						try {
							rsTGFRAT = queTGFRAT.executeQuery();

							// Realiza a verificação da existencia de registros
							if (!rsTGFRAT.next()) {
								// No apportionment row: one commitment at 100 percent with the key
								// codes.
								incluirCompromissoFin(cfgMetaVO, financeiroVO.asBigDecimal("NUFIN"), rsTGMTME.getBigDecimal("CODMETA"), parTGFMET.parCodNat, parTGFMET.parCodCenCus, parTGFMET.parCodProj, BigDecimal.ZERO, BigDecimalUtil.CEM_VALUE);

							} else {
								
								// Each group gets the next sequence, starting at 0.
								int seq = 0;
								do {
									incluirCompromissoFin(cfgMetaVO, financeiroVO.asBigDecimal("NUFIN"), rsTGMTME.getBigDecimal("CODMETA"), rsTGFRAT.getBigDecimal("CODNAT"), rsTGFRAT
											.getBigDecimal("CODCENCUS"), rsTGFRAT.getBigDecimal("CODPROJ"), BigDecimalUtil.valueOf(seq), rsTGFRAT.getBigDecimal("PERCRATEIO"));
									seq++;
								} while(rsTGFRAT.next());								
								
							}
							
						} finally {
							JdbcUtils.closeResultSet(rsTGFRAT);
						}
					}
				}
			}
			rsTGMTME.close();
		} finally {
			JdbcWrapper.closeSession( jdbc );
		}
	}

	/**
	 * Adds one column: the substitute or default column when the configuration uses the dimension,
	 * also added to the group list, otherwise a literal 0. NATUREZA used and CENTRORESULTADO
	 * unused give 'CODNAT AS CODNAT, 0 AS CODCENCUS, '.
	 */
	private void appendCampoSubstQuery(StringBuffer camposBuff, StringBuffer gruposBuff, DynamicVO cfgMetaVO, Map<String, CampoSubstituto> camposSubst, String campoSubst, String campoDefault, String alias) throws SQLException {

		if (cfgMetaVO.asBigDecimalOrZero(campoSubst).intValue() != 0) {
			String campo = camposSubst.containsKey(campoSubst) ? camposSubst.get(campoSubst).nome : campoDefault;
			camposBuff.append(campo);
			gruposBuff.append(campo).append(", ");
		} else {
			camposBuff.append("0");
		}	
		
		camposBuff.append(" AS ").append(alias).append(", ");
	}

	/**
	 * Keeps the type 'C' transfers of a commitment note in step with its items, for notes without
	 * approved transfers. New commitments are computed without saving and compared with the stored
	 * ones; when they changed, every transfer of the note is deleted and, with budget planning,
	 * recreated. A non-pending note loses all its transfers.
	 */
	public void atualizarCompromisso(DynamicVO cabVO) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			
			// Carrega o tipo de operação quando ainda não estiver populado
			if (cabVO.asDymamicVO("TipoOperacao") == null) {
				
				// Loads the TipoOperacao relation into the detached VO when it is absent, because
				// isCompromisso reads it.
				EntityDAO dao = EntityDAOLocator.getSingleton().findEntityDAOByName( "mge-dwf:CabecalhoNota" );
				dao.populateDeattachedValueObject( cabVO, null, false, false, false, false );
				
			} 
			
			if ( isCompromisso( cabVO.asDymamicVO( "TipoOperacao" ) )
					&& !temAprovacao( cabVO.asBigDecimal("NUNOTA" ) ) ){
							
				inicializaQueries(jdbc);
				inicializaNota(cabVO);
				
				if ("S".equals(cabVO.asString("PENDENTE"))) {
										
					List<DynamicVO> novosCompromissos = lancarCompromissos( cabVO.asBigDecimal("NUNOTA"), cabVO.asBigDecimal("CODTIPOPER") );
					// Stored commitments in the order ComparadorCompromissos uses, so both lists
					// can be compared by index.
					FinderWrapper finder = new FinderWrapper("Transferencia", "this.NUNOTA = ? AND this.TIPO = 'C'", nuNota);
					finder.setOrderBy("CODMETA, DTREF, CODNAT, CODPROJ, CODCENCUS, TIPO, VALOR, VALOR_ORIG");
					List<DynamicVO> transfAnt = (List<DynamicVO>) dwfEntityFacade.findByDynamicFinderAsVO( finder );
					
					// The same finder is reused for the note's other transfers.
					finder.setWhere("this.NUNOTA = ? AND this.TIPO <> 'C'");
					List<DynamicVO> transfDifC = (List<DynamicVO>) dwfEntityFacade.findByDynamicFinderAsVO( finder );
					
					boolean alterado = true;
					boolean temPlanejamento = verificaPlanejamentoOrcamentario();
					// When either stored list is empty, the commitments count as changed.
					if (transfAnt.isEmpty() || transfDifC.isEmpty()) {
						
						alterado = true;
						
					} else {

						// An empty new list counts as changed; lists of equal size are then sorted
						// and compared field by field.
						alterado = novosCompromissos.isEmpty();
						
						if (novosCompromissos.size() == transfAnt.size()) {
							
							Collections.sort(novosCompromissos, new ComparadorCompromissos());
							String[] campos = new String[]{"CODMETA", "DTREF", "CODNAT", "CODPROJ", "CODCENCUS", "TIPO", "VALOR", "VALOR_ORIG"};
							
							L1: for (int i = 0; i < transfAnt.size(); i++) {
								
								DynamicVO antTransfVO = transfAnt.get(i);
								DynamicVO atualTransfVO = novosCompromissos.get(i);
								
								for (String campo : campos) {
									
									// VALOR and VALOR_ORIG are compared rounded to 2 decimals, so
									// 10.004 and 10.001 match; the other fields use a null-aware
									// equality.
									if ("VALOR-VALOR_ORIG".indexOf(campo) > -1){
										antTransfVO.setProperty(campo, BigDecimalUtil.getRounded(antTransfVO.asBigDecimalOrZero(campo),2));
										BigDecimal antVal = BigDecimalUtil.getRounded(antTransfVO.asDouble(campo),2);
										BigDecimal atualVal = BigDecimalUtil.getRounded(atualTransfVO.asDouble(campo),2);
										if (antVal.compareTo(atualVal) != 0) {

											alterado = true;
											break L1;
										}
									} else if (!StringUtils.safelyEquals((Object) atualTransfVO.getProperty(campo), (Object) antTransfVO.getProperty(campo))) {											
										alterado = true;
										break L1;
									}
								}
							}
						} else {
							alterado = true;
						}
						
					}
		
					if (alterado && !temPlanejamento) {
						dwfEntityFacade.removeByCriteria( new FinderWrapper("Transferencia", "NUNOTA = ?", nuNota));
					} else if (alterado && temPlanejamento) {
						
						
						dwfEntityFacade.removeByCriteria(new FinderWrapper("Transferencia", "NUNOTA = ?", nuNota));
						
						BigDecimal numTransf = null;
						BigDecimal codMeta = null;
						
						// One NUMTRANSF per budget: the first transfer of each CODMETA is created
						// with a null number, and the generated number is reused for the rest.
						for (DynamicVO transfVO : novosCompromissos) {
							
							if ((codMeta == null) || (codMeta.compareTo(transfVO.asBigDecimal("CODMETA")) != 0)) {
								numTransf = null;
								codMeta = transfVO.asBigDecimal("CODMETA");
							}
							
							transfVO.setProperty("NUMTRANSF", numTransf);
							dwfEntityFacade.createEntity("Transferencia",(EntityVO) transfVO);
							
							if (numTransf == null) {
								numTransf = transfVO.asBigDecimal("NUMTRANSF");
							}
						}
					}
				} else {
					dwfEntityFacade.removeByCriteria( new FinderWrapper("Transferencia", "NUNOTA = ?", nuNota));
				}
			}
		} finally {
			JdbcWrapper.closeSession( jdbc );
		}
	}

	/**
	 * Checks a note's approved commitments against its current items for each applicable budget,
	 * only when budget planning exists for the operation.
	 */
	public void validarCompromisso(DynamicVO cabVO) throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rsInd = null;
		ResultSet rsTGMTME = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			inicializaNota(cabVO);
			inicializaQueries(jdbc);
			
			IndProdServ indProdServ = getIndProdServ( nuNota );
			
			// An apportioned note has its realized values split by TGFRAT.
			boolean possuiRateios = !dwfEntityFacade.findByDynamicFinderAsVO( new FinderWrapper("RateioRecDesp", "ORIGEM = 'E' AND NUFIN = ?", nuNota)).isEmpty();
			boolean temPlanejamento = verificaPlanejamentoOrcamentario();
			NativeSql queTGMTME = getTGMTME(false, jdbc);
			queTGMTME.addParameter(codTipOper);
			
			rsTGMTME = queTGMTME.executeQuery();
			
			// temPlanejamento is evaluated after next(), so without planning one row is read and
			// the loop ends.
			while (rsTGMTME.next() && temPlanejamento) {
				DynamicVO cfgMetaVO = getCfgMetaCompromisso(rsTGMTME.getBigDecimal("CODMETA"));
				validarTGMTRA(cabVO, cfgMetaVO, possuiRateios, indProdServ.indProd, indProdServ.indServ);
			}
		} finally {
			JdbcUtils.closeResultSet(rsInd);
			JdbcUtils.closeResultSet(rsTGMTME);
			JdbcWrapper.closeSession( jdbc );
		}
	}

	/**
	 * Inputs of processarCompromissos; persisting defaults to true and the percentage to 100.
	 */
	private static class ParametrosCompromisso {
		public boolean isComercial;
		public NativeSql queReal;
		public DynamicVO cfgMetaVO;
		public List<CampoSignificativo> camposSignificativos;
		public BigDecimal seq;
		public BigDecimal codMeta;
		public BigDecimal perc;
		public IndProdServ indProdServ;
		public boolean persistirCompromissos;

		public ParametrosCompromisso() {
			this.persistirCompromissos = true;
			this.perc = BigDecimalUtil.CEM_VALUE;
		}
	}

	/**
	 * Walks the approved commitments and the current realized rows of one budget in step. Codes
	 * must match, reference dates are updated, a current value above the approved one by more than
	 * 0.10 throws, and a lower value scales the approved commitment down. Different row counts
	 * throw.
	 */
	private void validarTGMTRA(DynamicVO cabVO, DynamicVO cfgMetaVO,
			boolean possuiRateio, BigDecimal indProd, BigDecimal indServ)
			throws Exception {
		ResultSet rsValidaTGMTRA;
		ResultSet rsReal;
		JdbcWrapper jdbc = null;
		NativeSql sqlValidaTGMTRA;
		List<CampoSignificativo> camposSignificativos;
		int tipo;
		Timestamp dtRef;
		boolean isServico;
		boolean temQueExistir;
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			boolean usaValorFinanceiro = "V".equals(cfgMetaVO
					.asString("TIPODATA"));
			// Rows must exist for a pending note of a commitment operation.
			temQueExistir = (isCompromisso(cabVO.asDymamicVO("TipoOperacao")))
					&& ("S".equals(cabVO.asString("PENDENTE")));
			if (usaValorFinanceiro)
				sqlValidaTGMTRA = new NativeSql(jdbc, getClass(),
						"Metas_queValidaTGMTRA_DtVenc.sql");
			else
				sqlValidaTGMTRA = new NativeSql(jdbc, getClass(),
						"Metas_queValidaTGMTRA.sql");
			sqlValidaTGMTRA.setNamedParameter("NUNOTA",
					cabVO.asBigDecimal("NUNOTA"));
			sqlValidaTGMTRA.setNamedParameter("CODMETA",
					cfgMetaVO.asBigDecimal("CODMETA"));
			// Grouping: 0 per item and date when the budget uses due dates, 2 per note when both
			// factors are 1, otherwise 1, split into product and service.
			if (usaValorFinanceiro)
				tipo = 0;
			else if ((indServ.doubleValue() == 1.0D)
					&& (indProd.doubleValue() == 1.0D))
				tipo = 2;
			else {
				tipo = 1;
			}
			camposSignificativos = carregarCamposSignificativos(cfgMetaVO, "C",
					true);
			NativeSql queReal = getQueReal(cfgMetaVO, camposSignificativos,
					tipo,
					isCompromisso(cabVO.asDymamicVO("TipoOperacao")),
					possuiRateio, jdbc);
			queReal.setNamedParameter("NUNOTA", this.nuNota);
			// Orders by the budget's dimensions so both queries return rows in matching order. The
			// trailing comma is removed, and the USOPROD split, when used, goes into the select
			// and group markers of the loaded SQL.
			StringBuffer orderByBuff = new StringBuffer();
			if (cfgMetaVO.asLong("EMPRESA") != 0L)
				orderByBuff.append("TRA.CODEMP, ");
			if (cfgMetaVO.asLong("PROJETO") != 0L)
				orderByBuff.append("TRA.CODPROJ, ");
			if (cfgMetaVO.asLong("CENTRORESULTADO") != 0L)
				orderByBuff.append("TRA.CODCENCUS, ");
			if (cfgMetaVO.asLong("NATUREZA") != 0L)
				orderByBuff.append("TRA.CODNAT, ");
			if ((tipo != 2) && (usaValorFinanceiro))
				orderByBuff.append("TRA.DTREF, ");
			if (orderByBuff.length() > 0)
				orderByBuff.replace(orderByBuff.length() - 2, orderByBuff
						.length() - 1, "");
			if (orderByBuff.length() > 0)
				if (tipo == 2) {
					orderByBuff.insert(0, "ORDER BY ");
				} else if (usaValorFinanceiro) {
					orderByBuff
							.insert(
									0,
									"ORDER BY  ITE.SEQUENCIA, CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END, TRA.CODGRUPONAT, ");
					StringUtils
							.replaceString(
									"/*SELUSOPROD*/",
									" CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END AS USOPROD, ",
									sqlValidaTGMTRA.getSqlBuf());
					StringUtils
							.replaceString(
									"/*GRUUSOPROD*/",
									" CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END, ",
									sqlValidaTGMTRA.getSqlBuf());
				} else {
					orderByBuff.insert(0,
							"ORDER BY CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END, ");
					StringUtils
							.replaceString(
									"/*SELUSOPROD*/",
									" CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END AS USOPROD, ",
									sqlValidaTGMTRA.getSqlBuf());
					StringUtils
							.replaceString(
									"/*GRUUSOPROD*/",
									" CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END, ",
									sqlValidaTGMTRA.getSqlBuf());
				}
			sqlValidaTGMTRA.appendSql(orderByBuff.toString());
			rsValidaTGMTRA = sqlValidaTGMTRA.executeQuery();
			boolean hasNextValida = rsValidaTGMTRA.next();
			// Nothing approved and nothing required: the budget is skipped.
			if ((!hasNextValida) && (!temQueExistir))
				return;
			rsReal = queReal.executeQuery();
			boolean hasNextReal = rsReal.next();
			StringBuffer msgs = new StringBuffer();
			while (hasNextReal) {
				if ((!temQueExistir) || (hasNextValida)) {
					// Codes not used by the budget are compared as zero.
					this.codNat = BigDecimal.ZERO;
					this.codCenCus = BigDecimal.ZERO;
					this.codProj = BigDecimal.ZERO;
					this.codEmp = BigDecimal.ZERO;
					if (cfgMetaVO.asLong("EMPRESA") != 0L)
						this.codEmp = BigDecimalUtil.getValueOrZero(rsReal
								.getBigDecimal("CODEMP"));
					if (cfgMetaVO.asLong("NATUREZA") != 0L)
						this.codNat = BigDecimalUtil.getValueOrZero(rsReal
								.getBigDecimal("CODNAT"));
					if (cfgMetaVO.asLong("CENTRORESULTADO") != 0L)
						this.codCenCus = BigDecimalUtil.getValueOrZero(rsReal
								.getBigDecimal("CODCENCUS"));
					if (cfgMetaVO.asLong("PROJETO") != 0L)
						this.codProj = BigDecimalUtil.getValueOrZero(rsReal
								.getBigDecimal("CODPROJ"));
					// Truncates the instance codes to the substitute degrees before the
					// comparison.
					carregaCamposSubstitutos(cfgMetaVO
							.asBigDecimal("CODMETA"));
					if (rsValidaTGMTRA.getLong("CODEMP") != this.codEmp
							.longValue())
						msgs
								.append("Empresa aprovada no compromisso diferente da informada atualmente.\n");
					if (rsValidaTGMTRA.getLong("CODNAT") != this.codNat
							.longValue())
						msgs
								.append("Natureza aprovada no compromisso diferente da informada atualmente.\n");
					if (rsValidaTGMTRA.getLong("CODCENCUS") != this.codCenCus
							.longValue())
						msgs
								.append("C.R. aprovado no compromisso diferente do informado atualmente.\n");
					if (rsValidaTGMTRA.getLong("CODPROJ") != this.codProj
							.longValue())
						msgs
								.append("Projeto aprovado no compromisso diferente do informado atualmente.\n");
					dtRef = TimeUtils.getInicioPeriodo(rsReal
							.getTimestamp("DATA"), cfgMetaVO
							.asInt("PERIODO"));
					// A different period start updates the stored reference date instead of
					// failing.
					if (TimeUtils.getDifference(rsValidaTGMTRA
							.getTimestamp("DTREF"), dtRef) != 0L) {
						updateDtRefCompromisso(cfgMetaVO
								.asBigDecimal("CODMETA"), cabVO
								.asBigDecimal("NUNOTA"), dtRef);
					}
					BigDecimal valor = null;
					// Per-note values are compared as they are; per-item values are first
					// multiplied by the service or product factor.
					if (tipo == 2) {
						valor = BigDecimalUtil.getRounded(BigDecimalUtil
								.getValueOrZero(rsReal
										.getBigDecimal("VALOR")),
								2);
					} else {
						isServico = "S".equals(rsReal.getString("USOPROD"));
						valor = BigDecimalUtil.getRounded(BigDecimalUtil
								.getValueOrZero(
										rsReal.getBigDecimal("VALOR"))
								.multiply((isServico ? indServ
										: indProd), BigDecimalUtil.MATH_CTX),
								2);
					}
					// Approved below current minus 0.10 fails: approved 99.95 against 100.00
					// passes, 99.80 fails.
					if (BigDecimalUtil.getValueOrZero(
							rsValidaTGMTRA.getBigDecimal("VALOR"))
							.compareTo(valor.subtract(BigDecimal
									.valueOf(0.10000000000000001D),
									BigDecimalUtil.MATH_CTX)) < 0)
						msgs
								.append("Valor aprovado no compromisso menor que o informado atualmente.\n Valor anterior: "
										+ rsValidaTGMTRA.getBigDecimal("VALOR")
										+ " Novo Valor: "
										+ valor
										+ "\n");
					if (msgs.length() > 0) {
						throw ((IllegalStateException) SKError.registry(
								TSLevel.ERROR, "CORE_E00988",
								new IllegalStateException(msgs.toString())));
					}

					// Approved value above the current one: scale the commitment down
					if (BigDecimalUtil.getValueOrZero(
							rsValidaTGMTRA.getBigDecimal("VALOR"))
							.doubleValue() > valor
							.add(BigDecimal.valueOf(0.029999999999999999D),
									BigDecimalUtil.MATH_CTX)
							.doubleValue()) {
						String usoProd = tipo == 2 ? "*" : rsValidaTGMTRA
								.getString("USOPROD");
						// Runs when approved exceeds current by more than 0.03. The factor is
						// current over approved with 11 decimals: 80.00 over 100.00 gives 0.8,
						// passed to the update with USOPROD, or '*' for whole-note grouping.
						BigDecimal indice = BigDecimalUtil.getRounded(
								valor.divide(
										rsValidaTGMTRA
												.getBigDecimal("VALOR"),
										BigDecimalUtil.MATH_CTX),
								11);
						updateValorCompromisso(cfgMetaVO
								.asBigDecimal("CODMETA"), cabVO
								.asBigDecimal("NUNOTA"), indice, usoProd);
						hasNextReal = rsReal.next();
						hasNextValida = rsValidaTGMTRA.next();
						// Both cursors advance together; one ending before the other means the
						// counts differ.
						if (((!hasNextReal) && (hasNextValida))
								|| ((!hasNextValida) && (hasNextReal))) {
							throw ((IllegalStateException) SKError
									.registry(
											TSLevel.ERROR,
											"CORE_E00989",
											new IllegalStateException(
													"Qtd de linhas do compromisso diferente do informado atualmente.")));
						}

					} else {
						hasNextReal = rsReal.next();
						hasNextValida = rsValidaTGMTRA.next();
						if (((!hasNextReal) && (hasNextValida))
								|| ((!hasNextValida) && (hasNextReal))) {
							throw ((IllegalStateException) SKError
									.registry(
											TSLevel.ERROR,
											"CORE_E00989",
											new IllegalStateException(
													"Qtd de linhas do compromisso diferente do informado atualmente.")));
						}

					}
				} else if ("S".equals(cfgMetaVO.asString("IGNORCNAOPREV"))) {
					// Required but nothing approved: skipped when the budget ignores unplanned
					// values, otherwise an error.
					hasNextReal = rsReal.next();
					hasNextValida = rsValidaTGMTRA.next();
				} else {
					throw ((IllegalStateException) SKError
							.registry(
									TSLevel.ERROR,
									"CORE_E00987",
									new IllegalStateException(
											"Não encontramos compromissos aprovados.\n")));
				}
			}

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * A budget dimension as a query column. nomeCfg is the configuration column and sql the
	 * 'table.column' expression; posicao first holds the configuration's value and, after
	 * carregarCamposSignificativos, the column's index.
	 */
	private static class CampoSignificativo {
		private String nome;
		private String nomeCfg;
		private String sql;
		private int posicao;

		public CampoSignificativo(DynamicVO cfgMetaVO, String nomeCfg, String tabela, String nome) {
			this.nome = nome;
			this.nomeCfg = nomeCfg;
			this.sql = new StringBuffer(tabela).append(".").append(nome).toString();
			this.posicao = cfgMetaVO.asBigDecimalOrZero(nomeCfg).intValue();
		}
	}

	/**
	 * Loads the budget configuration and refuses profit, margin or weight budgets.
	 */
	private DynamicVO getCfgMetaCompromisso(BigDecimal codMeta)
			throws Exception {
		DynamicVO cfgMetaVO = (DynamicVO) this.dwfEntityFacade
				.findEntityByPrimaryKeyAsVO("ConfiguracaoMeta", codMeta);
		if (("M-L".indexOf(cfgMetaVO.asString("TIPVLR")) > -1)
				|| ("P".equals(cfgMetaVO.asString("TIPQTD")))) {
			throw ((IllegalStateException) SKError
					.registry(
							TSLevel.ERROR,
							"CORE_E00990",
							new IllegalStateException(
									"Existe(m) Meta(s) ativa(s) configurada(s) para controle do produto pelo 'PESO BRUTO' e não pode(m) ser usada(s) em Pedido de Requisição ou em Pedido/Nota que fique PENDENTE e PROVISIONA uma despesa no financeiro.")));
		}
		return cfgMetaVO;
	}

	/**
	 * False when a configuration is by settlement date, or when one that ignores unplanned values
	 * has no forecast for the current key. It needs inicializaQueries first and truncates the
	 * instance codes as a side effect.
	 */
	private boolean verificaPlanejamentoOrcamentario() throws Exception {
		ResultSet rsetTGFMET;
		ResultSet rsetTGMCFG = null;
		boolean templanejamento = true;
		try {
			this.sqlTGMCFG.cleanParameters();
			this.sqlTGMCFG.setNamedParameter("CODTIPOPER", this.codTipOper);
			this.sqlTGMCFG.setNamedParameter("CODMETA", BigDecimal.ZERO);
			ParametrosTGFMET par = new ParametrosTGFMET();
			par.parCodNat = this.codNat;
			par.parCodCenCus = this.codCenCus;
			par.parCodGrupoProd = this.codGrupoProd;
			par.parCodProj = this.codProj;
			rsetTGMCFG = this.sqlTGMCFG.executeQuery();
			while (rsetTGMCFG.next()) {
				if ("B".equals(rsetTGMCFG.getString("TIPODATA")))
					templanejamento = false;
				Map<String, CampoSubstituto> campoSubstitutoPorCampo = carregaCamposSubstitutos(
						rsetTGMCFG.getBigDecimal("CODMETA"), par);
				ParametrosTGFMET parTGFMET = buildParametrosMeta(
						rsetTGMCFG, campoSubstitutoPorCampo);
				this.sqlTGFMET.cleanParameters();
				parTGFMET.setParametersByName(this.sqlTGFMET);
				rsetTGFMET = null;
				try {
					rsetTGFMET = this.sqlTGFMET.executeQuery();
					if ((!rsetTGFMET.next())
							&& ("S".equals(rsetTGMCFG
									.getString("IGNORCNAOPREV")))) {
						templanejamento = false;
					}
				} finally {
					JdbcUtils.closeResultSet(rsetTGFMET);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsetTGMCFG);
		}
		return templanejamento;
	}

	/**
	 * True when the note has any approved transfer, of any type.
	 */
	private boolean temAprovacao(BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			NativeSql query = new NativeSql(jdbc);
			query
					.appendSql("SELECT COUNT(1) FROM TGMTRA WHERE NUNOTA = ? AND STATUS = 'A'");
			query.addParameter(nuNota);
			rs = query.executeQuery();
			if ((rs.next()) && (rs.getInt(1) > 0))
				return true;
			return false;
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Commitment operations: TIPMOV 'J', or TIPATUALFIN 'P' with ATUALFIN -1.
	 */
	private boolean isCompromisso(DynamicVO topVO) {
		return ("J".equals(topVO.asString("TIPMOV")))
				|| (("P".equals(topVO.asString("TIPATUALFIN")))
						&& (topVO.asInt("ATUALFIN") == -1));
	}

	/**
	 * Factors for the note: products 1 + DESPACESS / TOTALPROD (50 over 1000 gives 1.05), services
	 * 1 − VLRDESCSERV / TOTALSERV (20 over 400 gives 0.95). A zero total or amount leaves the
	 * factor at 1.
	 */
	private IndProdServ getIndProdServ(BigDecimal nuNota) throws Exception {
		IndProdServ ind = new IndProdServ();
		ResultSet rsInd = null;
		try {
			this.sqlInd.setNamedParameter("NUNOTA", nuNota);
			rsInd = this.sqlInd.executeQuery();
			if (rsInd.next()) {
				if ((rsInd.getBigDecimal("TOTALPROD").doubleValue() != 0.0D)
						&& (rsInd.getBigDecimal("DESPACESS").doubleValue() != 0.0D))
					ind.indProd = BigDecimal.ONE
							.add(rsInd.getBigDecimal("DESPACESS").divide(
									rsInd
											.getBigDecimal("TOTALPROD"),
									BigDecimalUtil.MATH_CTX),
									BigDecimalUtil.MATH_CTX);
				if ((rsInd.getBigDecimal("TOTALSERV").doubleValue() != 0.0D)
						&& (rsInd.getBigDecimal("VLRDESCSERV").doubleValue() != 0.0D))
					ind.indServ = BigDecimal.ONE
							.subtract(rsInd.getBigDecimal("VLRDESCSERV")
									.divide(rsInd.getBigDecimal("TOTALSERV"),
											BigDecimalUtil.MATH_CTX),
									BigDecimalUtil.MATH_CTX);
			}
		} finally {
			JdbcUtils.closeResultSet(rsInd);
		}
		return ind;
	}

	/**
	 * Builds, without saving, the commitments of every applicable budget for the note's pending
	 * items: one per item, date and dimension group, with VALOR_ORIG equal to VALOR for the later
	 * comparison.
	 */
	private List<DynamicVO> lancarCompromissos(BigDecimal nuNota,
			BigDecimal codTipOper) throws Exception {
		List<DynamicVO> compromissos = new ArrayList<>();
		ResultSet rsTGMTME = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			boolean possuiRateios = !this.dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("RateioRecDesp",
							"ORIGEM = 'E' AND NUFIN = ?", nuNota)).isEmpty();
			NativeSql queTGMTME = getTGMTME(false, jdbc);
			queTGMTME.addParameter(codTipOper);
			rsTGMTME = queTGMTME.executeQuery();
			while (rsTGMTME.next()) {
				DynamicVO cfgMetaVO = getCfgMetaCompromisso(rsTGMTME
						.getBigDecimal("CODMETA"));
				List<CampoSignificativo> camposSignificativos = carregarCamposSignificativos(
						cfgMetaVO, "C", true);
				NativeSql queReal = getQueReal(cfgMetaVO,
						camposSignificativos, 0, true, possuiRateios, jdbc);
				queReal.setNamedParameter("NUNOTA", nuNota);
				IndProdServ indProdServ = getIndProdServ(nuNota);
				ParametrosCompromisso param = new ParametrosCompromisso();
				param.isComercial = true;
				param.persistirCompromissos = false;
				param.queReal = queReal;
				param.cfgMetaVO = cfgMetaVO;
				param.camposSignificativos = camposSignificativos;
				param.seq = BigDecimal.ONE;
				param.codMeta = cfgMetaVO.asBigDecimal("CODMETA");
				param.perc = BigDecimalUtil.CEM_VALUE;
				param.indProdServ = indProdServ;
				compromissos.addAll(processarCompromissos(param));
			}
		} finally {
			JdbcUtils.closeResultSet(rsTGMTME);
			JdbcWrapper.closeSession(jdbc);
		}
		return compromissos;
	}

	/**
	 * Turns each realized row into a type 'C' transfer VO and, when asked, saves it. Returns all
	 * the VOs in row order.
	 */
	private List<DynamicVO> processarCompromissos(final ParametrosCompromisso param) throws Exception {
		List<DynamicVO> compromissos = new ArrayList<DynamicVO>();
		Timestamp dtAtual = new Timestamp(System.currentTimeMillis());
		BigDecimal numTransf = null;
		ResultSet rsReal = null;
		DynamicVO transfVO = null;
		
		try {
			rsReal = param.queReal.executeQuery();
			BigDecimal sequenciaIteAnt = null;
			
			while (rsReal.next()) {
				
				// Commercial rows restart the sequence at 1 for each item and count up within it:
				// items 10, 10, 11 give 1, 2, 1.
				if (param.isComercial) {
					if (sequenciaIteAnt != null && sequenciaIteAnt.compareTo(rsReal.getBigDecimal("SEQUENCIA")) != 0)
						param.seq = BigDecimal.ONE;
					else if (sequenciaIteAnt != null)
						param.seq = param.seq.add(BigDecimal.ONE);
					
					sequenciaIteAnt = rsReal.getBigDecimal("SEQUENCIA");
					
					// Only the dimensions the budget uses are kept, and the substitutes then
					// truncate them.
					codNat = BigDecimal.ZERO;
					codCenCus = BigDecimal.ZERO;
					codProj = BigDecimal.ZERO;
					codGrupoNat = BigDecimal.ZERO;
					
					if (param.cfgMetaVO.asInt("NATUREZA") != 0)
						codNat = rsReal.getBigDecimal("CODNAT");
					if (param.cfgMetaVO.asInt("CENTRORESULTADO") != 0)
						codCenCus = rsReal.getBigDecimal("CODCENCUS");
					if (param.cfgMetaVO.asInt("PROJETO") != 0)
						codProj = rsReal.getBigDecimal("CODPROJ");
					if (param.cfgMetaVO.asInt("GRUPONAT") != 0)
						codGrupoNat = rsReal.getBigDecimal("CODGRUPONAT");
					
					carregaCamposSubstitutos(param.cfgMetaVO.asBigDecimal("CODMETA")); 
				}
				
				transfVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Transferencia");
				transfVO.setProperty("NUMTRANSF", numTransf);
				transfVO.setProperty("SEQUENCIA", param.seq);
				if (param.isComercial) {
					transfVO.setProperty("NUFIN", BigDecimal.ZERO);
					transfVO.setProperty("NUNOTA", nuNota);
					transfVO.setProperty("SEQUENCIAITE", rsReal.getBigDecimal("SEQUENCIA"));
				} else {
					transfVO.setProperty("NUFIN", nuFin);
					transfVO.setProperty("NUNOTA", BigDecimal.ZERO);
					transfVO.setProperty("SEQUENCIAITE", BigDecimal.ZERO);
				}
				
				// Significant columns are copied by name, then any remaining null COD* property is
				// set to zero.
				for (CampoSignificativo campo : param.camposSignificativos) {
					transfVO.setProperty(campo.nome, rsReal.getBigDecimal(campo.nome));	
				}
				
				Iterator<VOProperty> iteVOProperties = transfVO.iterator();
				
				while (iteVOProperties.hasNext()) {
					VOProperty voProp = iteVOProperties.next();
					if (voProp.getName().startsWith("COD")) {
						if (transfVO.getProperty(voProp.getName()) == null)
							transfVO.setProperty(voProp.getName(), BigDecimal.ZERO);
					}
				}
				
				// The share's nature, cost center and project override the copied ones.
				transfVO.setProperty("CODNAT", codNat);
				transfVO.setProperty("CODCENCUS", codCenCus);
				transfVO.setProperty("CODPROJ", codProj);
				transfVO.setProperty("CODMETA", param.codMeta);
				transfVO.setProperty("DTREF", TimeUtils.getInicioPeriodo(rsReal.getTimestamp("DATA"),param.cfgMetaVO.asInt("PERIODO")));
				if (param.isComercial) {
					if (StringUtils.isEmpty(transfVO.asString("CONTROLE")))
						transfVO.setProperty("CONTROLE", " ");
					if (StringUtils.isEmpty(transfVO.asString("MARCA")))
						transfVO.setProperty("MARCA", " ");
				}
				
				// Commercial VALOR takes the service or product factor, with 3 decimals. Title
				// VALOR takes perc percent, with 2 decimals: 500 at 40 gives 200.00; dividing perc
				// by 100 always ends exactly.
				if (param.isComercial) {
					transfVO.setProperty("VALOR", BigDecimalUtil.getRounded(rsReal.getBigDecimal("VALOR").multiply("S".equals(rsReal.getString("USOPROD")) ? param.indProdServ.indServ : param.indProdServ.indProd), 3));
				} else {
					transfVO.setProperty("VALOR", BigDecimalUtil.getRounded(rsReal.getBigDecimal("VALOR").multiply(param.perc.divide(BigDecimalUtil.CEM_VALUE)),2));
				}
				
				if (!param.persistirCompromissos) {
					transfVO.setProperty("VALOR_ORIG", transfVO.getProperty("VALOR"));
				}
				
				transfVO.setProperty("SINAL", BigDecimal.ONE);
				transfVO.setProperty("TIPO", "C");
				transfVO.setProperty("CODUSU", AuthenticationInfo.getCurrentOrNull() != null ? AuthenticationInfo.getCurrentOrNull().getUserID() : BigDecimal.ZERO);
				transfVO.setProperty("CODUSULIB", BigDecimal.ZERO);
				
				// A commercial commitment is approved when the origin query finds one for the
				// item, otherwise pending; title commitments are always approved.
				if (param.isComercial) {
					sqlTGMTRAOrig.setNamedParameter("NUNOTA", nuNota);
					sqlTGMTRAOrig.setNamedParameter("SEQUENCIA",rsReal.getBigDecimal("SEQUENCIA"));
					if (sqlTGMTRAOrig.executeQuery().next()) 
						transfVO.setProperty("STATUS", "A");
					else
						transfVO.setProperty("STATUS", "P");
				} else {
					transfVO.setProperty("STATUS", "A");				
				}
				
				transfVO.setProperty("DTALTER", dtAtual);
				 
				compromissos.add(transfVO);
				
				// The first saved transfer's generated number is reused for the rest of this call.
				if (param.persistirCompromissos) {
					dwfEntityFacade.createEntity("Transferencia", (EntityVO)transfVO);
					
					if (numTransf == null)
						numTransf = transfVO.asBigDecimal("NUMTRANSF"); 
				}
				
				// Title commitments number their rows from the given sequence.
				if (!param.isComercial)
					param.seq = param.seq.add(BigDecimal.ONE);
			}
		} catch (Exception e) {
			// A foreign-key failure while saving a commercial commitment becomes a 'no forecast'
			// message naming its cost center, nature and project.
			if (param.isComercial && transfVO != null && StringUtils.isNotEmpty(e.getMessage()) && e.getMessage().indexOf("FK_") > -1) {
				StringBuffer mensagem = new StringBuffer("Não há previsão no orçamento ");
				mensagem.append(param.codMeta).append(" para: ");
				if (transfVO.asLong("CODCENCUS") != 0)
					mensagem.append("\nC.R.: ").append(getDescricaoCadastro("DESCRCENCUS", "TSICUS", "CODCENCUS", transfVO.asBigDecimal("CODCENCUS")));
				if (transfVO.asLong("CODNAT") != 0)
					mensagem.append("\nNatureza: ").append(getDescricaoCadastro("DESCRNAT", "TGFNAT", "CODNAT", transfVO.asBigDecimal("CODNAT")));
				if (transfVO.asLong("CODPROJ") != 0)
					mensagem.append("\nProjeto: ").append(getDescricaoCadastro("IDENTIFICACAO", "TCSPRJ", "CODPROJ", transfVO.asBigDecimal("CODPROJ")));
				throw (Exception) SKError.registry(TSLevel.ERROR,"CORE_E00991", new Exception(mensagem.toString(),e));
			} else {
				throw e; 
			}
		} finally {
			JdbcUtils.closeResultSet(rsReal);
		}
		
		return compromissos;
	}

	/**
	 * Reads one column of one row. Column and table names are written into the SQL and the key is
	 * bound; the result is empty when no row exists.
	 */
	private String getDescricaoCadastro(String campo, String tabela, String campoPk, Object pkValue) throws Exception {
		String descr = "";
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queDescr = new NativeSql(jdbc);
			queDescr.appendSql("SELECT ").appendSql(campo);
			queDescr.appendSql(" FROM ").appendSql(tabela);
			queDescr.appendSql(" WHERE ").appendSql(campoPk).appendSql(" = ?");
			queDescr.addParameter(pkValue);
			rs = queDescr.executeQuery();
			if (rs.next())
				descr = rs.getString(1);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
		return descr;		
	}

	/**
	 * Updates the reference date of the stored commitments, using the key held in the instance
	 * codes that validarTGMTRA set.
	 */
	private void updateDtRefCompromisso(BigDecimal codMeta, BigDecimal nuNota, Timestamp dtRef) throws Exception {
		sqlUpdDtRefCompromisso.cleanParameters();
		
		sqlUpdDtRefCompromisso.setNamedParameter("CODMETA", codMeta);		
		sqlUpdDtRefCompromisso.setNamedParameter("CODEMP", codEmp);
		sqlUpdDtRefCompromisso.setNamedParameter("CODNAT", codNat);
		sqlUpdDtRefCompromisso.setNamedParameter("CODCENCUS", codCenCus);
		sqlUpdDtRefCompromisso.setNamedParameter("CODPROJ", codProj);	
		sqlUpdDtRefCompromisso.setNamedParameter("NUNOTA", nuNota);
		
		sqlUpdDtRefCompromisso.setNamedParameter("DTREF", dtRef);
		sqlUpdDtRefCompromisso.executeUpdate();
	}

	/**
	 * Runs the update with the scale factor and USOPROD for the key held in the instance codes.
	 */
	private void updateValorCompromisso(BigDecimal codMeta, BigDecimal nuNota, BigDecimal indice, String usoProd) throws Exception {
		sqlUpdValorCompromisso.cleanParameters();
		
		sqlUpdValorCompromisso.setNamedParameter("CODMETA", codMeta);


		sqlUpdValorCompromisso.setNamedParameter("CODEMP", codEmp);		
		sqlUpdValorCompromisso.setNamedParameter("CODNAT", codNat);		
		sqlUpdValorCompromisso.setNamedParameter("CODCENCUS", codCenCus);		
		sqlUpdValorCompromisso.setNamedParameter("CODPROJ", codProj);	
		sqlUpdValorCompromisso.setNamedParameter("NUNOTA", nuNota);
		
		sqlUpdValorCompromisso.setNamedParameter("INDICE", indice);
		sqlUpdValorCompromisso.setNamedParameter("USOPROD", usoProd);	
		sqlUpdValorCompromisso.executeUpdate();
	}

	/**
	 * Builds the realized query of a note's items: net item value (VLRTOT − VLRDESC − VLRREPRED +
	 * VLRSUBST + VLRIPI, so 100 − 10 − 0 + 5 + 2 = 97) summed per dimension group and period. It
	 * is weighted by apportionment when the note is apportioned and the budget uses nature, cost
	 * center or project.
	 */
	private NativeSql getQueReal(DynamicVO cfgMetaVO, List<CampoSignificativo> camposSignificativos, int tipo,
			boolean isPendente, boolean possuiRateio, JdbcWrapper jdbc) throws Exception {
		NativeSql queReal = new NativeSql(jdbc);
		StringBuffer whereBuff = new StringBuffer();

		// Group-by list indexed by each field's position; alias expressions are reduced to plain
		// columns for grouping.
		String[] groupBySignificativos = new String[camposSignificativos.size()];
		for (int i = 0; i < camposSignificativos.size(); i++) {
			CampoSignificativo campo = camposSignificativos.get(i);
			if ("ITE.CODEXEC AS CODVEND".equals(campo.sql)) {
				groupBySignificativos[i] = "ITE.CODEXEC";
			} else if ("TGFVEN.CODGER, VEX.CODGER AS GEREXEC".equals(campo.sql)) {
				groupBySignificativos[i] = "TGFVEN.CODGER, VEX.CODGER";
			} else {
				groupBySignificativos[i] = campo.sql;
			}
		}

		Map<String, CampoSubstituto> camposSubstitutos = carregaCamposSubstitutos(
				cfgMetaVO.asBigDecimal("CODMETA"));
		Map<?, ?> camposSignificativosByNome = ReflectUtils
				.buildMapFromCollection(camposSignificativos, new ReflectUtils.KeyBuilder() {
					public Object build(Object item) {
						return ((Metas.CampoSignificativo) item).nomeCfg;
					}
				});

		boolean substituiuRegiao = false;
		String campoSubsCodCenCus = null;
		String campoSubsProjeto = null;
		String campoSubsNatureza = null;
		// Substitutes replace the select expression and the group-by entry of their field; a
		// substitute on TSIREG adds the region join below.
		for (String campoSubst : camposSubstitutos.keySet()) {
			if ((StringUtils.isNotEmpty(campoSubst))
					&& (camposSignificativosByNome.containsKey(campoSubst))) {
				CampoSignificativo campoSignificativo = (CampoSignificativo) camposSignificativosByNome.get(campoSubst);
				CampoSubstituto campoSubstituto = camposSubstitutos.get(campoSubst);
				if ("CODCENCUS".equals(campoSignificativo.nome)) {
					if (StringUtils.getEmptyAsNull(campoSubstituto.nome) != null) {
						campoSubsCodCenCus = campoSubstituto.nome;
					}
				}
				if ("CODPROJ".equals(campoSignificativo.nome)) {
					if (StringUtils.getEmptyAsNull(campoSubstituto.nome) != null) {
						campoSubsProjeto = campoSubstituto.nome;
					}
				}
				if ("CODNAT".equals(campoSignificativo.nome)) {
					if (StringUtils.getEmptyAsNull(campoSubstituto.nome) != null) {
						campoSubsNatureza = campoSubstituto.nome;
					}
				}
				int posCampo = campoSignificativo.posicao;
				campoSignificativo.sql = (campoSubstituto.nome + " AS " + campoSignificativo.nome);
				groupBySignificativos[posCampo] = campoSubstituto.nome;
				if ((campoSignificativo.sql.indexOf("TSIREG.") > -1)) {
					substituiuRegiao = true;
				}
			}
		}
		StringBuffer buffGroupBy = new StringBuffer();
		StringBuffer buffOrderBy = new StringBuffer();

		// Leading columns: 0 per item and product/service, 1 per product/service, 2 per note.
		if (tipo == 0) {
			queReal.appendSql("SELECT ITE.SEQUENCIA, CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END AS USOPROD");

			buffGroupBy.append(
					" GROUP BY ITE.SEQUENCIA, CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END");
			buffOrderBy
					.append(" ORDER BY ITE.SEQUENCIA, CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END");
		} else if (tipo == 1) {
			queReal
					.appendSql("SELECT CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END AS USOPROD");

			buffGroupBy
					.append(" GROUP BY CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END");
			buffOrderBy
					.append(" ORDER BY CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END");
		} else {
			queReal.appendSql("SELECT ITE.NUNOTA");

			buffGroupBy.append(" GROUP BY ITE.NUNOTA");
			buffOrderBy.append(" ORDER BY ITE.NUNOTA");
		}
		if (cfgMetaVO.asLong("PROJETO") != 0L) {
			if (StringUtils.getEmptyAsNull(campoSubsProjeto) != null) {
				buffOrderBy.append(", ");
				buffOrderBy.append(campoSubsProjeto);
			} else {
				buffOrderBy.append(", TGFCAB.CODPROJ");
			}
		}

		if (cfgMetaVO.asLong("CENTRORESULTADO") != 0L) {
			if (StringUtils.getEmptyAsNull(campoSubsCodCenCus) != null) {
				buffOrderBy.append(", ");
				buffOrderBy.append(campoSubsCodCenCus);
			} else {
				buffOrderBy.append(", TGFCAB.CODCENCUS");
			}
		}
		if (cfgMetaVO.asLong("NATUREZA") != 0L) {
			if (StringUtils.getEmptyAsNull(campoSubsNatureza) != null) {
				buffOrderBy.append(", ");
				buffOrderBy.append(campoSubsNatureza);
			} else {
				buffOrderBy.append(", TGFCAB.CODNAT");
			}
		}

		for (CampoSignificativo campo : camposSignificativos) {
			queReal.appendSql(", ").appendSql(campo.sql);
		}

		String strData = null;
		boolean usaValorFinanceiro = false;
		// Date column by TIPODATA; 'V' uses the monthly parcel due date and skips period
		// truncation.
		if ("L".equals(cfgMetaVO.asString("TIPODATA")))
			strData = "TGFCAB.DTMOV";
		else if ("E".equals(cfgMetaVO.asString("TIPODATA")))
			strData = "TGFCAB.DTENTSAI";
		else if ("V".equals(cfgMetaVO.asString("TIPODATA"))) {
			strData = "PARCELA.DTVENC";
			usaValorFinanceiro = true;
		} else {
			strData = "TGFCAB.DTNEG";
		}
		String strPeriodo = null;
		if (usaValorFinanceiro)
			strPeriodo = strData;
		else {
			strPeriodo = getPeriodo(cfgMetaVO.asInt("PERIODO"), strData, jdbc
					.getDialect() == 0);
		}

		if ("10".equals(cfgMetaVO.asString("TIPODATA"))) {
			queReal.appendSql(", CAST(:DATINI AS DATETIME) as Data");
			whereBuff.append(" AND TGFCAB.CODTIPOPER = TME.CODTIPOPER");
			whereBuff.append(" AND MI.CODMETA = TME.CODMETA");
			whereBuff.append(" AND MI.CODEMP IN (0, FIN.CODEMP)");
			whereBuff.append(" AND MI.CODPARC IN (0, FIN.CODPARC)");
			whereBuff
					.append(" AND (MI.CODCENCUS = 0 OR FIN.CODCENCUS BETWEEN MI.CODCENCUS AND MI.CODCENCUSFIM)");
			whereBuff.append(" AND MI.CODPROJ IN (0, FIN.CODPROJ)");
		} else {
			queReal.appendSql(", ").appendSql(strPeriodo).appendSql(" AS DATA");
		}

		// Apportionment applies only when the note has it and the budget uses nature, cost center
		// or project.
		boolean isComRateio = (possuiRateio)
				&& ((cfgMetaVO.asLong("NATUREZA") != 0L) || (cfgMetaVO
						.asLong("CENTRORESULTADO") != 0L) || (cfgMetaVO
						.asLong("PROJETO") != 0L));

		// Due-date budgets spread each parcel over the items: a parcel of 300 with items of 970 on
		// a 1000 note gives 291.00.
		if ((usaValorFinanceiro) && (isComRateio)) {
			// valor da parcela proporcional aos itens (com impostos) rateados sobre o valor da nota
			queReal
					.appendSql(
							", ROUND(PARCELA.VLRDESDOB * SUM( (ite.vlrtot - ite.vlrdesc - ite.vlrrepred + ite.vlrsubst + ite.vlripi) * rat.percrateio / 100) ")
							.appendSql(" / vlrnota,2) ").appendSql(" AS VALOR");
		} else if (usaValorFinanceiro) {
			queReal
					.appendSql(
							", ROUND(PARCELA.VLRDESDOB * SUM ( ite.vlrtot - ite.vlrdesc - ite.vlrrepred + ite.vlrsubst + ite.vlripi) / vlrnota, 2) ")
					.appendSql(" AS VALOR");
		} else if (isComRateio) {
			queReal
					.appendSql(", SUM((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)")
					.appendSql(" * RAT.PERCRATEIO / 100) AS VALOR");
		} else {
			queReal
					.appendSql(", SUM(ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI) AS VALOR");
		}
		queReal.appendSql(" FROM TGFCAB ");

		if (usaValorFinanceiro) {
			// Parcels of the note, summed per month of DTVENC.
			queReal.appendSql(" INNER JOIN (SELECT SUM(VLRDESDOB) AS VLRDESDOB, NUNOTA, truncMonth(DTVENC) AS DTVENC FROM TGFFIN ")
					.appendSql(" WHERE  NUNOTA = :NUNOTA GROUP BY NUNOTA, truncMonth(DTVENC)) PARCELA ON PARCELA.NUNOTA = TGFCAB.NUNOTA ");
		}

		if (usaValorFinanceiro) {
			buffGroupBy.append(" , parcela.vlrdesdob, tgfcab.vlrnota ");
		}

		queReal.appendSql(" , TGFITE ITE");



		if ("10".equals(cfgMetaVO.asString("TIPODATA"))) {
			queReal.appendSql(", TGMTME TME ");
			queReal.appendSql(", TGMCFGI MI ");
		}
		if (cfgMetaVO.asInt("GRUPONAT") != 0) {
			queReal.appendSql(", TGFNAT NAT");

			whereBuff.append(" AND TGFCAB.CODNAT = NAT.CODNAT ");
		}

		if (substituiuRegiao) {
			queReal.appendSql(", TGFPAR PAR ");
			queReal.appendSql(", TSIREG ");
			whereBuff.append(" AND TGFCAB.CODPARC = PAR.CODPARC");
			whereBuff.append(" AND PAR.CODREG = TSIREG.CODREG");
		} else if ((cfgMetaVO.asLong("REGIAO") != 0L)
				|| (cfgMetaVO.asLong("CIDADE") != 0L)
				|| (cfgMetaVO.asInt("UF") != 0)
				|| (cfgMetaVO.asInt("PAIS") != 0)
				|| (cfgMetaVO.asLong("PERFIL") != 0L)) {
			queReal.appendSql(", TGFPAR PAR");
			whereBuff.append(" AND TGFCAB.CODPARC = PAR.CODPARC");
		}

		if ((cfgMetaVO.asInt("UF") != 0) || (cfgMetaVO.asInt("PAIS") != 0)) {
			queReal.appendSql(", TSICID CID");
			whereBuff.append(" AND PAR.CODCID = CID.CODCID");
		}

		if (cfgMetaVO.asInt("PAIS") != 0) {
			queReal.appendSql(", TSIUFS UFS");
			whereBuff.append(" AND CID.UF = UFS.CODUF");
		}

		// The seller join follows the item seller, the executor, both, or the header seller.
		if ((cfgMetaVO.asLong("CODGER") != 0L)
				|| ("L-M".indexOf(cfgMetaVO.asString("TIPVLR")) > -1)) {
			queReal.appendSql(", TGFVEN");

			if ((cfgMetaVO.asInt("VENDITEM") != 0) && (cfgMetaVO.asInt("EXECUTANTE") != 0)) {
				queReal.appendSql(", TGFVEN VEX");

				whereBuff.append(" AND ITE.CODVEND = TGFVEN.CODVEND");
				whereBuff.append(" AND ITE.CODEXEC = VEX.CODVEND");
			} else if (cfgMetaVO.asInt("VENDITEM") != 0) {
				whereBuff.append(" AND ITE.CODVEND = TGFVEN.CODVEND");
			} else if (cfgMetaVO.asInt("EXECUTANTE") != 0) {
				whereBuff.append(" AND ITE.CODEXEC = TGFVEN.CODVEND");
			} else {
				whereBuff.append(" AND TGFCAB.CODVEND = TGFVEN.CODVEND");
			}
		}

		if ((cfgMetaVO.asInt("GRUPO") != 0) || (cfgMetaVO.asInt("MARCA") != 0)) {
			queReal.appendSql(", TGFPRO PRO");

			whereBuff.append(" AND ITE.CODPROD = PRO.CODPROD");
		}
		if (isComRateio) {
			queReal.appendSql(", TGFRAT RAT");
		}

		queReal.appendSql(" WHERE TGFCAB.NUNOTA = :NUNOTA");

		queReal.appendSql(" AND TGFCAB.NUNOTA = ITE.NUNOTA");

		// INCCOMP 'N' excludes items with USOPROD 'D'.
		if ("N".equals(cfgMetaVO.asString("INCCOMP"))) {
			queReal.appendSql(" AND ITE.USOPROD <> 'D'");
		}
		if (isComRateio) {
			queReal.appendSql(" AND RAT.ORIGEM = 'E'");
			queReal.appendSql(" AND TGFCAB.NUNOTA = RAT.NUFIN");

		}
		if (isPendente) {
			queReal.appendSql(" AND ITE.PENDENTE = 'S'");
		}
		// Only items with quantity, value, and something still to deliver.
		queReal.appendSql(" AND ITE.QTDNEG > 0");
		queReal.appendSql(" AND ITE.VLRTOT > 0");
		queReal.appendSql(" AND ITE.QTDNEG > ITE.QTDENTREGUE ");
		queReal.appendSql(whereBuff.toString());
		queReal.appendSql(buffGroupBy.toString());
		for (String campo : groupBySignificativos) {
			queReal.appendSql(", ").appendSql(campo);
		}
		queReal.appendSql(", ").appendSql(strPeriodo);
		queReal.appendSql(buffOrderBy.toString());

		queReal.appendSql(", ").appendSql(strPeriodo);

		// Title alias prefixes become header prefixes; with apportionment, the header nature, cost
		// center and project are then read from TGFRAT.
		StringUtils.replaceString("FIN.", "TGFCAB.", queReal.getSqlBuf(), true);
		if (isComRateio) {
			StringUtils.replaceString("TGFCAB.CODNAT", "RAT.CODNAT", queReal.getSqlBuf(), true);
			StringUtils.replaceString("TGFCAB.CODCENCUS", "RAT.CODCENCUS", queReal.getSqlBuf(), true);
			StringUtils.replaceString("TGFCAB.CODPROJ", "RAT.CODPROJ", queReal.getSqlBuf(), true);
		}
		return queReal;
	}

	/**
	 * Lists the dimensions a budget uses, ordered by the configuration's position values and
	 * renumbered from 0, cached per budget, type and mode. The cached objects are the same ones
	 * getQueReal edits.
	 */
	public List<CampoSignificativo> carregarCamposSignificativos(
			DynamicVO cfgMetaVO, String tipMeta, boolean isComercial) {
		List<CampoSignificativo> camposSignificativos = this.cacheCampos
				.getCamposSignificativos(cfgMetaVO, tipMeta, isComercial);
		if (camposSignificativos != null) {
			return camposSignificativos;
		}

		camposSignificativos = new ArrayList<CampoSignificativo>();

		camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "REGIAO", "PAR", "CODREG"));
		camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CIDADE", "PAR", "CODCID"));
		camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "UF", "CID", "UF"));
		camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "PAIS", "UFS", "CODPAIS"));
		camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "PERFIL", "PAR", "CODTIPPARC"));

		// Title mode reads seller, partner and company from the title; commercial mode reads them
		// from the header or the item.
		if (!isComercial) {
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "VENDEDOR", "FIN", "CODVEND"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CODPARC", "FIN", "CODPARC"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CODGER", "TGFVEN", "CODGER"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "EMPRESA", "FIN", "CODEMP"));
		} else {
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CENTRORESULTADO", "TGFCAB", "CODCENCUS"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "NATUREZA", "FIN", "CODNAT"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "GRUPONAT", "NAT", "CODGRUPONAT"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "PROJETO", "TGFCAB", "CODPROJ"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "VENDEDOR", "TGFCAB", "CODVEND"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CODPARC", "TGFCAB", "CODPARC"));

			if ("C".equals(tipMeta)) {
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "EMPRESA", "ITE", "CODEMP"));
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CONTROLE", "ITE", "CONTROLE"));
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "LOCAL", "ITE", "CODLOCALORIG"));
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "PRODUTO", "ITE", "CODPROD"));
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "GRUPO", "PRO", "CODGRUPOPROD"));
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "MARCA", "PRO", "MARCA"));

				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "VENDITEM", "ITE", "CODVEND"));

				if ((cfgMetaVO.asInt("VENDITEM") != 0) && (cfgMetaVO.asInt("EXECUTANTE") != 0)) {
					camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "EXECUTANTE", "ITE", "CODEXEC"));
				} else {
					camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "EXECUTANTE", "ITE", "CODEXEC AS CODVEND"));
				}
				if (cfgMetaVO.asInt("CODGER") != 0)
					if ((cfgMetaVO.asInt("VENDITEM") != 0) && (cfgMetaVO.asInt("EXECUTANTE") != 0))
						camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CODGER", "TGFVEN", "CODGER, VEX.CODGER AS GEREXEC"));
					else if (cfgMetaVO.asInt("VENDITEM") != 0)
						camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CODGER", "TGFVEN", "CODGER"));
					else if (cfgMetaVO.asInt("EXECUTANTE") != 0) {
						camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CODGER", "TGFVEN", "CODGER"));
					}
				
				
			} else {
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CODGER", "TGFVEN", "CODGER"));
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "EMPRESA", "FIN", "CODEMP"));
			}

		}
		// A zero position means the budget does not use the field.
		Iterator<CampoSignificativo> ite = camposSignificativos.iterator();
		while (ite.hasNext()) {
			CampoSignificativo c = ite.next();
			if (c.posicao <= 0) {
				ite.remove();
			}
		}

		// Positions NATUREZA 1 and PROJETO 3 end as indexes 0 and 1.
		Collections.sort(camposSignificativos, new Comparator<CampoSignificativo>() {
			@Override
			public int compare(Metas.CampoSignificativo o1,
					Metas.CampoSignificativo o2) {
				return o1.posicao - o2.posicao;
			}
		});
		for (int i = 0; i < camposSignificativos.size(); i++) {
			camposSignificativos.get(i).posicao = i;
		}

		this.cacheCampos.putCamposSignificativos(cfgMetaVO, tipMeta, isComercial, camposSignificativos);
		return camposSignificativos;
	}

	/**
	 * Per-instance maps; no entry is ever evicted.
	 */
	private static class CacheCampos {

		/**
		 * Chave: CODMETA.
		 * <br>Valor: Map com a representação do campo substituto vindo do campo titular.
		 * <br>Chave: Nome do campo substituto.
		 * <br>Valor: Classe CampoSubstituto
		 */
		private final Map<BigDecimal, Map<String, CampoSubstituto>> campoSubstitutoPorMeta = new HashMap<>();

		/**
		 * <br>Chave: CODMETA + tipMeta + isComercial.
		 * <br>Valor: Lista de campos significativos.
		 */
		private final Map<String, List<CampoSignificativo>> campoSignificativoPorMeta = new HashMap<>();

		private void putCamposSubstitutos(final BigDecimal codigoMeta, final Map<String, CampoSubstituto> camposSubstitutosPorCampo) {
			campoSubstitutoPorMeta.put(codigoMeta, camposSubstitutosPorCampo);
		}

		private Map<String, CampoSubstituto> getCamposSubstitutos(final BigDecimal codigoMeta) {
			return campoSubstitutoPorMeta.get(codigoMeta);
		}

		private void putCamposSignificativos(final DynamicVO cfgMetaVO, final String tipMeta, final boolean isComercial, final List<CampoSignificativo> camposSignificativos) {
			campoSignificativoPorMeta.put(buildKeyCampoSignificativo(cfgMetaVO, tipMeta, isComercial), camposSignificativos);
		}

		private List<CampoSignificativo> getCamposSignificativos(final DynamicVO cfgMetaVO, final String tipMeta, final boolean isComercial) {
			return campoSignificativoPorMeta.get(buildKeyCampoSignificativo(cfgMetaVO, tipMeta, isComercial));
		}

		/**
		 * Key text: CODMETA 12, type 'C', commercial gives '12Ctrue'; a null type reads as 'null'.
		 */
		private String buildKeyCampoSignificativo(final DynamicVO cfgMetaVO, final String tipMeta, final boolean isComercial) {
			return cfgMetaVO.asBigDecimal("CODMETA") + tipMeta + String.valueOf(isComercial);
		}
	}

	/**
	 * Orders by CODMETA, DTREF, CODNAT, CODPROJ, CODCENCUS, TIPO, VALOR, VALOR_ORIG, with null
	 * codes as zero; this matches the finder order in atualizarCompromisso.
	 */
	private static class ComparadorCompromissos implements Comparator<DynamicVO> {
		@Override
		public int compare(final DynamicVO o1, final DynamicVO o2) {
			int compare = o1.asBigDecimalOrZero("CODMETA").compareTo(o2.asBigDecimalOrZero("CODMETA"));
			if (compare == 0) {
				compare = o1.asTimestamp("DTREF").compareTo(o2.asTimestamp("DTREF"));
				if (compare == 0) {
					compare = o1.asBigDecimalOrZero("CODNAT").compareTo(o2.asBigDecimalOrZero("CODNAT"));
					if (compare == 0) {
						compare = o1.asBigDecimalOrZero("CODPROJ").compareTo(o2.asBigDecimalOrZero("CODPROJ"));
						if (compare == 0) {
							compare = o1.asBigDecimalOrZero("CODCENCUS").compareTo(o2.asBigDecimalOrZero("CODCENCUS"));
							if (compare == 0) {
								compare = StringUtils.getNullAsEmpty(o1.asString("TIPO")).compareTo(StringUtils.getNullAsEmpty(o2.asString("TIPO")));
								if (compare == 0) {
									compare = o1.asBigDecimalOrZero("VALOR").compareTo(o2.asBigDecimalOrZero("VALOR"));
									if (compare == 0) {
										compare = o1.asBigDecimalOrZero("VALOR_ORIG").compareTo(o2.asBigDecimalOrZero("VALOR_ORIG"));
									}
								}
							}
						}
					}
				}
			}

			return compare;
		}
	}

	/**
	 * Builds the realized query of one title for a budget, gross through TGFFIN or net VLRLIQUIDO
	 * through VGFFIN, grouped by period and significant fields. It then loads the share's codes
	 * and saves the resulting commitments through processarCompromissos.
	 */
	@SuppressWarnings("unused")
	private void incluirCompromissoFin(final DynamicVO cfgMetaVO, final BigDecimal nuFin, final BigDecimal codMeta, final BigDecimal codNat, final BigDecimal codCencus, final BigDecimal codProj, final BigDecimal seq, final BigDecimal perc) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();

			final List<CampoSignificativo> camposSignificativos = carregarCamposSignificativos(cfgMetaVO, null, false);

			StringBuffer sqlBuff = new StringBuffer("SELECT ");
			final StringBuffer whereBuff = new StringBuffer(" WHERE NUFIN = ?");

			// Campos significativos
			Iterator<CampoSignificativo> ite = camposSignificativos.iterator();
			while (ite.hasNext()) {
				final CampoSignificativo campo = ite.next();
				sqlBuff.append(campo.sql).append(", ");
			}

			String strData = null;
			final String tipoData = cfgMetaVO.asString("TIPODATA");
			if ("V".equals(tipoData)) {
				strData = "FIN.DTVENC";
			} else if ("L".equals(tipoData)) {
				strData = "FIN.DHMOV";
			} else if ("E".equals(tipoData)) {
				strData = "FIN.DTENTSAI";
			} else {
				strData = "FIN.DTNEG";
			}

			// Periodo
			final String strPeriodo = getPeriodo(cfgMetaVO.asInt("PERIODO"), strData, jdbc.getDialect() == 0);
			sqlBuff.append(" ").append(strPeriodo);
			sqlBuff.append(" AS DATA");

			// Valor
			final StringBuffer buffVlrBruto = new StringBuffer();
			// Gross mode divides each title amount by its note ratio plus the retained taxes, as
			// vlrRealizado does.
			if (cfgMetaVO.asBoolean("VALORBRUTO")) {
				buffVlrBruto.append(", SUM(FIN.VLRDESDOB / ");

				// Divisor de desdobramento
				buffVlrBruto.append("\t\tCASE WHEN FIN.NUNOTA > 0 ");
				buffVlrBruto.append("\t\tTHEN (SELECT (VLRNOTA / ");

				buffVlrBruto.append("             \t(VLRNOTA + nullValue((SELECT SUM(VALOR) FROM TGFIMN I WHERE I.NUNOTA = FIN.NUNOTA AND I.TIPIMP = -1),0)))");
				if (MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota")) {
					buffVlrBruto.append("             \t+ CASE WHEN IRFRETIDO = 'S' THEN VLRINSS ELSE 0 END + VLRIRF + CASE WHEN ISSRETIDO = 'S' THEN VLRISS ELSE 0 END ");
				}
				buffVlrBruto.append("             \tFROM TGFCAB WHERE NUNOTA = FIN.NUNOTA) ");
				buffVlrBruto.append("\t\tELSE 1 END + ");

				// Subselect dos impostos dos financeiros
				buffVlrBruto.append("\t\tnullValue((SELECT SUM(VALOR) FROM TGFIMF I WHERE I.NUFIN = FIN.NUFIN AND I.TIPIMP = -1),0)) AS VALOR ");

				sqlBuff.append(buffVlrBruto);

				sqlBuff.append("\t\tFROM TGFFIN FIN ");
			} else {
				buffVlrBruto.append(", SUM(VLRLIQUIDO) AS VALOR");
				sqlBuff.append(buffVlrBruto);
				sqlBuff.append(" FROM VGFFIN FIN");
			}

			StringUtils.replaceString(" AS VALOR", "", buffVlrBruto, true);

			// Tabela de Parceiros
			if (cfgMetaVO.asInt("REGIAO") != 0 || cfgMetaVO.asInt("CIDADE") != 0 || cfgMetaVO.asInt("UF") != 0 || cfgMetaVO.asInt("PAIS") != 0 || cfgMetaVO.asInt("PERFIL") != 0) {
				sqlBuff.append(" , TGFPAR PAR");
				whereBuff.append(" AND FIN.CODPARC = PAR.CODPARC");
			}

			// Tabela de Cidades
			if (cfgMetaVO.asInt("UF") != 0 || cfgMetaVO.asInt("PAIS") != 0) {
				sqlBuff.append(" , TSICID CID");
				whereBuff.append(" AND PAR.CODCID = CID.CODCID");
			}

			// Tabela de Unidades Federativas
			if (cfgMetaVO.asInt("PAIS") != 0) {
				sqlBuff.append(" , TSIUFS UFS");
				whereBuff.append(" AND CID.UF = UFS.CODUF");
			}

			// Tabela de Vendedores
			if ((cfgMetaVO.asInt("CODGER") != 0) || ("L-M".indexOf(cfgMetaVO.asString("TIPVLR")) > -1)) {
				sqlBuff.append(" , TGFVEN");
				whereBuff.append(" AND FIN.CODVEND = TGFVEN.CODVEND ");
			}

			sqlBuff.append(whereBuff);

			// Agrupando por data
			sqlBuff.append(" GROUP BY ").append(strPeriodo).append(", ");

			// Agrupando pelos campos significativos
			ite = camposSignificativos.iterator();
			while (ite.hasNext()) {
				final CampoSignificativo campo = ite.next();
				sqlBuff.append(campo.nome);
				if (ite.hasNext()) {
					sqlBuff.append(", ");
				}
			}

			// Without significant fields the group list ends in ', '; the trailing comma is
			// removed, so 'GROUP BY TRUNC(FIN.DTNEG), ' loses its comma.
			if (sqlBuff != null) {
				int tamanho = sqlBuff.toString().trim().length();
				String valor = sqlBuff.substring(tamanho - 1, tamanho);
				if (",".equals(valor.trim())) {
					sqlBuff.deleteCharAt(tamanho - 1);
				}
			}

			final NativeSql queRealFin = new NativeSql(jdbc);

			queRealFin.appendSql(sqlBuff.toString());
			queRealFin.addParameter(nuFin);

			// Share codes that processarCompromissos writes into each transfer.
			this.codProj = codProj;
			this.codNat = codNat;
			codCenCus = codCencus;

			final ParametrosCompromisso param = new ParametrosCompromisso();
			param.isComercial = false;
			param.queReal = queRealFin;
			param.cfgMetaVO = cfgMetaVO;
			param.camposSignificativos = camposSignificativos;
			param.seq = seq;
			param.codMeta = codMeta;
			param.perc = perc;

			processarCompromissos(param);

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Deletes the non-commitment transfers of a note ('E') or of a title (any other type).
	 */
	public static void deletarTransferencias(BigDecimal chave, String tipo) throws Exception {
		StringBuffer where = new StringBuffer("this.TIPO <> 'C' AND this.TIPO <> 'M'");
		if ("E".equals(tipo)) {
			where.append("AND this.NUNOTA = ?");
		} else {
			where.append("AND this.NUFIN = ?");
		}
		EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("Transferencia", where.toString(), chave));
	}

	/**
	 * Returns an SQL expression giving the start of the period that contains campoData; the first
	 * form is used when isOrcl is true.
	 */
	private String getPeriodo(final int periodo, final String campoData, final boolean isOrcl) {
		String resultado = null;

		if (isOrcl) {
			switch (periodo) {
				case 0: // Diario
					resultado = String.format("TRUNC(%s)", campoData);
					break;
				case 1: // Semanal
					resultado = String.format("TRUNC(%s, 'D')", campoData);// Primeiro dia da semana
					break;
				case 2: // Decendial
					// Ten-day periods: day 15 gives TRUNC(14/10) = 1, so month start + 10, the
					// 11th.
					resultado = String.format("TRUNC(%s, 'MM') + DECODE(TRUNC((TO_CHAR(%s,'DD')-1)/10),0,0,1,10,20)", campoData, campoData);
					break;
				case 3: // Quinzenal
					// Fortnights: day 20 gives TRUNC(19/15) = 1, so month start + 15, the 16th.
					resultado = String.format("TRUNC(%s, 'MM') + DECODE(TRUNC((TO_CHAR(%s,'DD')-1)/15),0,0,15)", campoData, campoData);
					break;
				case 4: // Mensal
					resultado = String.format("TRUNC(%s, 'MM')", campoData);
					break;
				case 5: // Bimestral
					// Two-month blocks from January: month 6 gives TRUNC(5/2) * 2 = 4 months after
					// January, May 1st.
					resultado = String.format("ADD_MONTHS(TRUNC(%s, 'YYYY'), TRUNC((TO_CHAR(%s, 'MM')-1) / 2) * 2)", campoData, campoData);
					break;
				case 6: // Trimestral
					resultado = String.format("TRUNC(%s, 'Q')", campoData);
					break;
				case 7: // Quadrimestral
					resultado = String.format("ADD_MONTHS(TRUNC(%s, 'YYYY'), TRUNC((TO_CHAR(%s, 'MM')-1) / 4) * 4)", campoData, campoData);
					break;
				case 8: // Semestral
					resultado = String.format("ADD_MONTHS(TRUNC(%s, 'YYYY'), TRUNC((TO_CHAR(%s, 'MM')-1) / 6) * 6)", campoData, campoData);
					break;
				case 9: // Anual
					resultado = String.format("TRUNC(%s, 'YYYY')", campoData);
					break;
				case 10: // Total
					resultado = String.format("TRUNC(%s)", campoData);
					break;
				default:
					break;
			}
		} else {
			switch (periodo) {
				case 0: // Diario
					resultado = String.format("cast(floor(CAST(%s AS float)) as datetime)", campoData);
					return resultado;
				case 1: // Semanal
					resultado = String.format("cast(floor(CAST(%s AS float)) as datetime) - DatePart(dw,%s) + 2 ", campoData, campoData);
				case 2: // Decendial
					resultado = String.format("cast(floor(CAST(%s AS float)) as datetime) - day(%s) + case when day(%s) <= 10 then 1 when day(%s) <= 20 then 11 else 21 end", campoData, campoData, campoData, campoData);
				case 3: // Quinzenal
					resultado = String.format("cast(floor(CAST(%s AS float)) as datetime) - day(%s) + case when day(%s) <= 15 then 1 else 16 end", campoData, campoData, campoData);
				case 4: // Mensal
					resultado = String.format("cast(floor(CAST(%s AS float)) as datetime) - day(%s) + 1", campoData, campoData);
				case 5: // Bimestral
					resultado = String.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 2) * 2 ),0)", campoData, campoData);
				case 6: // Trimestral
					resultado = String.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 3) * 3 ),0)", campoData, campoData);
				case 7: // Quadrimestral
					resultado = String.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 4) * 4 ),0)", campoData, campoData);
				case 8: // Semestral
					resultado = String.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 6) * 6 ),0)", campoData, campoData);
				case 9: // Anual
					resultado = String.format("dateadd(month,((year(%s)-1900)*12),0)", campoData);
					break;
				case 10: // Total
					break;
				default:
					return resultado;
			}
			// Os periodos de 1 a 10 terminam com a data truncada no dia
			resultado = String.format("cast(floor(CAST(%s AS float)) as datetime)", campoData);
		}
		return resultado;
	}

	/**
	 * Forecast key of one budget. incluirTGMTRA and isParametrosAtendemFiltroRealizado read the
	 * public fields by reflection, mapping each name without 'par' in upper case to a column
	 * (parCodNat to CODNAT), so renaming or adding a field changes those matches. Class.getFields
	 * returns them in no fixed order.
	 */
	public static class ParametrosTGFMET {
		public BigDecimal parCodMeta;
		public BigDecimal parCodEmp;
		public BigDecimal parCodGer;
		public BigDecimal parCodVend;
		public BigDecimal parCodProd;
		public BigDecimal parCodGrupoProd;
		public BigDecimal parCodLocal;
		public BigDecimal parCodCenCus;
		public BigDecimal parCodNat;
		public BigDecimal parCodReg;
		public String parMarca;
		public BigDecimal parCodProj;
		public String parControle;
		public BigDecimal parCodParc;
		public BigDecimal parCodCid;
		public BigDecimal parCodUf;
		public BigDecimal parCodPais;
		public BigDecimal parCodTipParc;
		public Timestamp parDtRef;
		public BigDecimal parCodGrupoNat;
		public Collection<Object> getParameters() {
			Collection<Object> parameters = new ArrayList<>();
			parameters.add(this.parCodMeta);
			parameters.add(this.parDtRef);
			parameters.add(this.parCodEmp);
			parameters.add(this.parCodGer);
			parameters.add(this.parCodVend);
			parameters.add(this.parCodProd);
			parameters.add(this.parCodGrupoProd);
			parameters.add(this.parCodLocal);
			parameters.add(this.parCodCenCus);
			parameters.add(this.parCodNat);
			parameters.add(this.parCodReg);
			parameters.add(this.parMarca);
			parameters.add(this.parCodProj);
			parameters.add(this.parControle);
			parameters.add(this.parCodParc);
			parameters.add(this.parCodCid);
			parameters.add(this.parCodUf);
			parameters.add(this.parCodPais);
			parameters.add(this.parCodTipParc);
			parameters.add(this.parCodGrupoNat);
			return parameters;
		}

		/**
		 * Método para configurar as varíaveis de uma consulta nativa
		 */
		public void setParametersByName(NativeSql query) {
			query.setNamedParameter("CODMETA", this.parCodMeta);
			query.setNamedParameter("DTREF", this.parDtRef);
			query.setNamedParameter("CODEMP", this.parCodEmp);
			query.setNamedParameter("CODGER", this.parCodGer);
			query.setNamedParameter("CODVEND", this.parCodVend);
			query.setNamedParameter("CODPROD", this.parCodProd);
			query.setNamedParameter("CODGRUPOPROD", this.parCodGrupoProd);
			query.setNamedParameter("CODLOCAL", this.parCodLocal);
			query.setNamedParameter("CODCENCUS", this.parCodCenCus);
			query.setNamedParameter("CODNAT", this.parCodNat);
			query.setNamedParameter("CODREG", this.parCodReg);
			query.setNamedParameter("MARCA", this.parMarca);
			query.setNamedParameter("CODPROJ", this.parCodProj);
			query.setNamedParameter("CONTROLE", this.parControle);
			query.setNamedParameter("CODPARC", this.parCodParc);
			query.setNamedParameter("CODCID", this.parCodCid);
			query.setNamedParameter("CODUF", this.parCodUf);
			query.setNamedParameter("CODPAIS", this.parCodPais);
			query.setNamedParameter("CODTIPPARC", this.parCodTipParc);
			query.setNamedParameter("CODGRUPONAT", this.parCodGrupoNat);
		}

		/**
		 * Codes compare by value with null as zero, strings with null as empty, and a null date as
		 * the current time; 5 and 5.00 are equal here.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if ((o == null) || (getClass() != o.getClass())) {
				return false;
			}
			ParametrosTGFMET param = (ParametrosTGFMET) o;
			return (BigDecimalUtil.getValueOrZero(this.parCodCenCus).compareTo(BigDecimalUtil.getValueOrZero(param.parCodCenCus)) == 0) && (BigDecimalUtil.getValueOrZero(this.parCodCid).compareTo(BigDecimalUtil.getValueOrZero(param.parCodCid)) == 0) && (BigDecimalUtil.getValueOrZero(this.parCodEmp).compareTo(BigDecimalUtil.getValueOrZero(param.parCodEmp)) == 0) && (BigDecimalUtil.getValueOrZero(this.parCodGer).compareTo(BigDecimalUtil.getValueOrZero(param.parCodGer)) == 0) && (BigDecimalUtil.getValueOrZero(this.parCodGrupoProd).compareTo(BigDecimalUtil.getValueOrZero(param.parCodGrupoProd)) == 0) && (BigDecimalUtil.getValueOrZero(this.parCodLocal).compareTo(BigDecimalUtil.getValueOrZero(param.parCodLocal)) == 0) && (BigDecimalUtil.getValueOrZero(this.parCodMeta).compareTo(BigDecimalUtil.getValueOrZero(param.parCodMeta)) == 0) && (BigDecimalUtil.getValueOrZero(this.parCodNat).compareTo(BigDecimalUtil.getValueOrZero(param.parCodNat)) == 0) && (BigDecimalUtil.getValueOrZero(this.parCodGrupoNat).compareTo(BigDecimalUtil.getValueOrZero(param.parCodGrupoNat)) == 0) && (BigDecimalUtil.getValueOrZero(this.parCodPais).compareTo(BigDecimalUtil.getValueOrZero(param.parCodPais)) == 0) && (BigDecimalUtil.getValueOrZero(this.parCodParc).compareTo(BigDecimalUtil.getValueOrZero(param.parCodParc)) == 0) && (BigDecimalUtil.getValueOrZero(this.parCodProd).compareTo(BigDecimalUtil.getValueOrZero(param.parCodProd)) == 0) && (BigDecimalUtil.getValueOrZero(this.parCodProj).compareTo(BigDecimalUtil.getValueOrZero(param.parCodProj)) == 0) && (BigDecimalUtil.getValueOrZero(this.parCodReg).compareTo(BigDecimalUtil.getValueOrZero(param.parCodReg)) == 0) && (BigDecimalUtil.getValueOrZero(this.parCodTipParc).compareTo(BigDecimalUtil.getValueOrZero(param.parCodTipParc)) == 0) && (BigDecimalUtil.getValueOrZero(this.parCodUf).compareTo(BigDecimalUtil.getValueOrZero(param.parCodUf)) == 0) && (BigDecimalUtil.getValueOrZero(this.parCodVend).compareTo(BigDecimalUtil.getValueOrZero(param.parCodVend)) == 0) && (StringUtils.getNullAsEmpty(this.parControle).equals(StringUtils.getNullAsEmpty(param.parControle))) && (StringUtils.getNullAsEmpty(this.parMarca).equals(StringUtils.getNullAsEmpty(param.parMarca))) && (TimeUtils.getValueOrNow(this.parDtRef).compareTo(TimeUtils.getValueOrNow(param.parDtRef)) == 0);
		}

		@Override
		public int hashCode() {
			int prime = 31;
			int result = 1;
			result = (31 * result) + ((this.parCodCenCus == null) ? 0 : this.parCodCenCus.hashCode());
			result = (31 * result) + ((this.parCodCid == null) ? 0 : this.parCodCid.hashCode());
			result = (31 * result) + ((this.parCodEmp == null) ? 0 : this.parCodEmp.hashCode());
			result = (31 * result) + ((this.parCodGer == null) ? 0 : this.parCodGer.hashCode());
			result = (31 * result) + ((this.parCodGrupoNat == null) ? 0 : this.parCodGrupoNat.hashCode());
			result = (31 * result) + ((this.parCodGrupoProd == null) ? 0 : this.parCodGrupoProd.hashCode());
			result = (31 * result) + ((this.parCodLocal == null) ? 0 : this.parCodLocal.hashCode());
			result = (31 * result) + ((this.parCodMeta == null) ? 0 : this.parCodMeta.hashCode());
			result = (31 * result) + ((this.parCodNat == null) ? 0 : this.parCodNat.hashCode());
			result = (31 * result) + ((this.parCodPais == null) ? 0 : this.parCodPais.hashCode());
			result = (31 * result) + ((this.parCodParc == null) ? 0 : this.parCodParc.hashCode());
			result = (31 * result) + ((this.parCodProd == null) ? 0 : this.parCodProd.hashCode());
			result = (31 * result) + ((this.parCodProj == null) ? 0 : this.parCodProj.hashCode());
			result = (31 * result) + ((this.parCodReg == null) ? 0 : this.parCodReg.hashCode());
			result = (31 * result) + ((this.parCodTipParc == null) ? 0 : this.parCodTipParc.hashCode());
			result = (31 * result) + ((this.parCodUf == null) ? 0 : this.parCodUf.hashCode());
			result = (31 * result) + ((this.parCodVend == null) ? 0 : this.parCodVend.hashCode());
			result = (31 * result) + ((this.parControle == null) ? 0 : this.parControle.hashCode());
			result = (31 * result) + ((this.parDtRef == null) ? 0 : this.parDtRef.hashCode());
			result = (31 * result) + ((this.parMarca == null) ? 0 : this.parMarca.hashCode());
			return result;
		}
	}

	public static class ItemRateio {
		private BigDecimal codCenCus;
		private BigDecimal codNat;
		private BigDecimal codProj;
		private Double valor;
	}

	/**
	 * Period realized total accumulated across vlrRealizado calls on this instance.
	 */
	public BigDecimal getVlrRealizado() {
		return vlrRealizado;
	}

	public void setVlrRealizado(BigDecimal vlrRealizado) {
		this.vlrRealizado = vlrRealizado;
	}

	public BigDecimal getVlrRealizadoAno() {
		return vlrRealizadoAno;
	}

	public void setVlrRealizadoAno(BigDecimal vlrRealizadoAno) {
		this.vlrRealizadoAno = vlrRealizadoAno;
	}

	/**
	 * Atualiza o realizado da(s) Meta(s)
	 *
	 * @param codMeta
	 *            -> Se o parâmetro codMeta for informado então somente aquele registro irá ser atualizado
	 * @return quantidade de metas atualizadas
	 * @throws Exception
	 */
	public int atualizarRealizadoMetas(BigDecimal codMeta) throws Exception {
		return atualizarRealizadoMetas(codMeta, false);
	}

	/**
	 * Atualiza o realizado da(s) Meta(s)
	 *
	 * @param codMeta
	 *            -> Se o parâmetro codMeta for informado então somente aquele registro irá ser atualizado
	 * @param limparMetas
	 *            -> Se True então as metas que se enquadram nos critérios irão ser limpas antes de serem
	 *            atualizadas
	 * @return quantidade de metas atualizadas
	 * @throws Exception
	 */
	public int atualizarRealizadoMetas(BigDecimal codMeta, boolean limparMetas) throws Exception {
		AtualizacaoRealizadoHelper modelo = new AtualizacaoRealizadoHelper();
		// Without a code, budgets 0 to 9999 are processed.
		if (!BigDecimalUtil.isEmpty(codMeta)) {
			modelo.setCodigoMetaInicial(codMeta);
			modelo.setCodigoMetaFinal(codMeta);
		} else {
			modelo.setCodigoMetaInicial(BigDecimal.ZERO);
			modelo.setCodigoMetaFinal(BigDecimal.valueOf(9999));
		}
		// The period runs from the helper's initial budget period up to now.
		modelo.setValidaPeriodo(true);
		modelo.setDataInicial(modelo.buscarPeriodoInicialMeta(TimeUtils.getNow()));
		modelo.setDataFinal(TimeUtils.getNow());
		if (limparMetas) {
			modelo.limparMetas();
		}
		return modelo.atualizaRealizadoMetas();
	}

	/**
	 * Result of the approver search; codUsuResp zero means nobody was found.
	 */
	public static class ResponsavelCR {

		private BigDecimal codUsuResp;
		private String nomeUsuResp;
		private BigDecimal grauUsuResp;
		private BigDecimal codCenCusLib;

		public ResponsavelCR() {
			codUsuResp = BigDecimal.ZERO;
			grauUsuResp = BigDecimal.ZERO;
		}

		public BigDecimal getCodUsuResp() {
			return codUsuResp;
		}

		public void setCodUsuResp(BigDecimal codUsuResp) {
			this.codUsuResp = codUsuResp;
		}

		public String getNomeUsuResp() {
			return nomeUsuResp;
		}

		public void setNomeUsuResp(String nomeUsuResp) {
			this.nomeUsuResp = nomeUsuResp;
		}

		public BigDecimal getGrauUsuResp() {
			return grauUsuResp;
		}

		public void setGrauUsuResp(BigDecimal grauUsuResp) {
			this.grauUsuResp = grauUsuResp;
		}

		public BigDecimal getCodCenCusLib() {
			return codCenCusLib;
		}

		public void setCodCenCusLib(BigDecimal codCenCusLib) {
			this.codCenCusLib = codCenCusLib;
		}
	}
}
