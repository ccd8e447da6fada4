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

public class Metas
{
    public static final String NAO_AVISAR_ACEITAR = "I";
    public static final String AVISAR_ACEITAR = "A";
    public static final String AVISAR_NAO_ACEITAR = "L";
    public static final String EXIGE_SEMPRE = "S";

    public static final String STATUS_PENDENTE = "P";
    /**
     * This shares the value "A" with AVISAR_ACEITAR, but the two belong to different fields and
     * must not be compared across them.
     */
    public static final String STATUS_APROVADO = "A";
    public static final String STATUS_REPROVADO = "R";
    public static final String STATUS_EM_ANDAMENTO = "E";
    public static final String STATUS_SEM_SOLICITACAO = "S";

    public static final String TIPO_COMERCIAL = "E";
    public static final String TIPO_FINANCEIRA = "F";

    private BigDecimal codCenCus;
    private BigDecimal codEmp;
    private BigDecimal codGrupoProd;
    private BigDecimal codLocal;
    private BigDecimal codNat;
    private BigDecimal codParc;
    private BigDecimal codProd;
    private BigDecimal codProj;
    private BigDecimal codReg;
    private BigDecimal codTipOper;
    private BigDecimal codVend;
    private BigDecimal nuFin;
    private BigDecimal nuNota;
    private BigDecimal codGrupoNat;
    private Collection<LiberacaoSolicitada> liberacoesSolicitadas;
    private Collection<String> mensagens;
    private EntityFacade dwfEntityFacade;
    private String controle;
    private String marca;
    private Timestamp dtMov;
    private Timestamp dtNeg;
    private Timestamp dtVenc;
    private Timestamp dtEntSai;
    private double valor;
    private final long[] divGrauGrupoProds;
    private final long[] divGrauCRs;
    private final long[] divGrauNats;
    private final long[] divGrauProjs;
    private final long[] divGrauPerfils;
    private final long[] divGrauRegiaos;
    private NativeSql sqlTGMSUB;
    private NativeSql sqlTGMCFG;
    private NativeSql sqlTGFMET;
    private final CacheCampos cacheCampos;
    private String strUsuarioBanco;
    private int sequenciaRateio;
    private int sequenciaLiberacaoMetasDespesa;
    private BigDecimal valorDesdob;
    private boolean temCeu;
    private boolean mascarasInicializadas;
    private NativeSql sqlUsuResp;
    private NativeSql sqlUsuRespLimitOrc;
    private NativeSql sqlUsuRespLimitOrcMensalEvento;
    private NativeSql sqlInd;
    private NativeSql sqlTGMTRAOrig;
    private NativeSql sqlUpdDtRefCompromisso;
    private NativeSql sqlUpdValorCompromisso;
    private Map<ParametrosTGFMET, Double> cachevalor;
    private Map<ParametrosTGFMET, Double> cachevalorSolicitado;
    private BigDecimal vlrRealizado;
    private BigDecimal vlrRealizadoAno;
    private boolean usaGrupoNat;
    boolean printLog;
    boolean considerarVlrSolicitacao;

    /**
     * Parameters are read once here, so a parameter change takes effect only for new instances.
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
     * This returns the internal collection itself, and it accumulates across calls on the same
     * instance.
     */
    public Collection<LiberacaoSolicitada> getLiberacoesSolicitadas() {
        return liberacoesSolicitadas;
    }

    /**
     * This returns the internal list, not a copy.
     */
    public Collection<String> getMensagens() {
        return mensagens;
    }

    public boolean validarMetasFinanceiro(final BigDecimal nuNota, final DynamicVO finVO) throws Exception {
        boolean resultado = true;
        // A null finVO is rejected up front, because every field below is read from it.
        if (finVO == null) {
            throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E00962", new IllegalArgumentException("Erro Interno: Inicializar o financeiro para verificar as metas!"));
        }
        // A null nuNota counts as zero. Only in that case, with approval levels and outside update
        // mode, are earlier transfers of this financial record with NUNOTA 0 deleted, except types
        // C and M, so validation starts from a clean set.
        if (BigDecimalUtil.getValueOrZero(nuNota).intValue() == 0 && temNivAprov() && !ehValidacaoAtualizacaoLiberacaoMetas()) {
            dwfEntityFacade.removeByCriteria(new FinderWrapper("Transferencia", "this.NUFIN = ? AND this.NUNOTA = 0 AND this.TIPO <> 'C' AND this.TIPO <> 'M' ", new Object[] { finVO.asBigDecimal("NUFIN") }));
        }
        // Apportionments are looked up by financial origin "F" first. If there are none and the
        // record has a note, the same finder is reused with origin "E" and the NUNOTA.
        final FinderWrapper rateioFinder = new FinderWrapper("RateioRecDesp", "ORIGEM = ? AND NUFIN = ?", new Object[] { "F", finVO.getProperty("NUFIN") });
        Collection<DynamicVO> rateios = (Collection<DynamicVO>)dwfEntityFacade.findByDynamicFinderAsVO(rateioFinder);
        if (rateios.isEmpty() && finVO.asInt("NUNOTA") != 0) {
            rateioFinder.setFinderArguments(new Object[] { "E", finVO.getProperty("NUNOTA") });
            rateios = (Collection<DynamicVO>)dwfEntityFacade.findByDynamicFinderAsVO(rateioFinder);
        }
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
        // Region, product group, local, mark and control are reset to zero or empty on each
        // financial validation, so values left by an earlier call on this instance are not reused.
        this.codReg = BigDecimal.ZERO;
        this.codGrupoProd = BigDecimal.ZERO;
        this.codLocal = BigDecimal.ZERO;
        this.sequenciaRateio = 0;
        this.valorDesdob = finVO.asBigDecimalOrZero("VLRDESDOB");
        this.marca = "";
        this.controle = "";
        // This is evaluated once per call, before the apportionments are iterated.
        final boolean temIntervaloUnico = this.temIntervaloUnico();
        if (!rateios.isEmpty()) {
            this.sequenciaLiberacaoMetasDespesa = 1;
            for (final DynamicVO rateioVO : rateios) {
                this.codCenCus = rateioVO.asBigDecimalOrZero("CODCENCUS");
                this.codNat = rateioVO.asBigDecimalOrZero("CODNAT");
                this.codProj = rateioVO.asBigDecimalOrZero("CODPROJ");
                // Each apportionment validates its share of VLRDESDOB, rounded to 2 places. For
                // example, 1000.00 at 33.33% gives 333.30.
                this.valor = BigDecimalUtil.getRoundedDouble(finVO.asDouble("VLRDESDOB") * rateioVO.asDouble("PERCRATEIO") / 100.0, 2);
                final DynamicVO naturezaVO = rateioVO.asDymamicVO("Natureza");
                // An apportionment with no Natureza gets group zero.
                this.codGrupoNat = ((naturezaVO != null) ? naturezaVO.asBigDecimalOrZero("CODGRUPONAT") : BigDecimal.ZERO);
                if (temIntervaloUnico) {
                    this.validarIntervaloUnico();
                }
                // sequenciaRateio is reset to 0 on each call and counts apportionments only when
                // approval levels exist.
                if (temNivAprov()) {
                    ++this.sequenciaRateio;
                }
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
            this.codCenCus = finVO.asBigDecimalOrZero("CODCENCUS");
            this.codNat = finVO.asBigDecimalOrZero("CODNAT");
            this.codProj = finVO.asBigDecimalOrZero("CODPROJ");
            this.valor = finVO.asDouble("VLRDESDOB");
            DynamicVO naturezaVO = null;
            // Any lookup failure, such as a null or unknown CODNAT, leaves the natureza group at
            // zero instead of aborting validation.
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
        // The transfers are rebuilt or confirmed only with approval levels, after every
        // apportionment has been validated.
        if (temNivAprov()) {
            final Collection<PersistentLocalEntity> transferencias = listTransferencias(this.nuFin, this.nuNota);
            if (!transferencias.isEmpty()) {
                // If the note has no earlier commitment transfers, a new request is launched.
                // Outside billing mode that happens only when neither confirmation nor
                // renegotiation is flagged; otherwise the pending transfers are finalized here.
                final boolean existCompromAnt = existeTransfCompAnteriores(this.nuNota);
                if (!existCompromAnt) {
                    final boolean solicitConfirmada = JapeSession.getPropertyAsBoolean("solicitacao.liberacao.orcamento.confirmada", false);
                    final boolean solicitRenegociacao = JapeSession.getPropertyAsBoolean("mov.financeiro.renegociacao", false);
                    if (!solicitConfirmada && !solicitRenegociacao) {
                        if (!ehFaturamento()) {
                            this.lancarSolicitacaoLibOrcamento(transferencias);
                        }
                    }
                    else {
                        final Map<BigDecimal, String> tipos = this.getMapTipos();
                        final Map<BigDecimal, String> observacoes = this.getMapObservacoes();
                        for (final PersistentLocalEntity transfEntity : transferencias) {
                            final DynamicVO transfVO = (DynamicVO)transfEntity.getValueObject();
                            // TIPO and OBSERVACAO are keyed by CODMETA. A goal absent from the
                            // maps sets the property to null.
                            transfVO.setProperty("TIPO", tipos.get(transfVO.asBigDecimal("CODMETA")));
                            transfVO.setProperty("OBSERVACAO", observacoes.get(transfVO.asBigDecimal("CODMETA")));
                            transfEntity.setValueObject((EntityVO)transfVO);
                            LiberacaoAlcadaHelper.enviarEmailLibOrcamento(transfVO);
                            // This records one release per transfer against TGFFIN, with sequence
                            // -1, for the current user.
                            final LiberacaoSolicitada liberacao = new LiberacaoSolicitada(this.nuFin, "TGFFIN", -1, BigDecimal.ZERO, null, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, AuthenticationInfo.getCurrent().getUserID());
                            this.liberacoesSolicitadas.add(liberacao);
                        }
                    }
                }
                else {
                    // When earlier commitments exist, the request is not relaunched. The note's
                    // commitment transfers (TIPO 'C') are marked approved instead ("A", as
                    // STATUS_APROVADO).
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
     * Session flags like this one read false when the property is absent.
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
}
