/*
 * Checks expense budgets (metas/orçamentos) for a note or a financial entry, and keeps the related
 * Transferencia rows in step with it. The entry methods copy the keys, dates and amount into
 * instance fields, split the amount by rateio share, and call validaMetas once per share.
 * validaMetas walks every configuration row for the operation type, builds a ParametrosTGFMET, and
 * compares the TGFMET forecast with the realized total from vlrRealizado plus the current amount.
 * It then records messages, LiberacaoSolicitada requests or pending Transferencia rows. A second
 * path (atualizarCompromisso, atualizarCompromissoFin, validarCompromisso) derives TIPO 'C'
 * commitment rows from pending note items or financial entries and checks them against the stored
 * ones. inicializaQueries must run before any method that uses the shared statements, and callers
 * read the results from getMensagens and getLiberacoesSolicitadas, which this class never clears.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.Pair;
import com.meldaria.util.TimeUtils;
import java.util.List;
import org.jdom.Element;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.StringUtils;
import com.meldaria.util.JdbcUtils;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;
import javax.ejb.FinderException;
import java.sql.SQLException;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityDAOLocator;
import java.util.Collections;
import br.com.meldaria.jape.vo.VOProperty;
import com.meldaria.util.ReflectUtils;
import java.util.Comparator;
import br.com.meldaria.modelcore.helper.AtualizacaoRealizadoHelper;

/**
 * An instance carries the state of one validation run. Each public entry point overwrites the
 * fields that validaMetas, buildParametrosMeta and the commitment helpers then read, so calls on
 * one instance have to run one after another.
 */
public class Metas {
   public static final String NAO_AVISAR_ACEITAR = "I";
   public static final String AVISAR_ACEITAR = "A";
   public static final String AVISAR_NAO_ACEITAR = "L";
   public static final String EXIGE_SEMPRE = "S";
   /**
    * Approval statuses kept in Transferencia.STATUS. validaMetasNota throws on R, accepts A and P,
    * and treats any other value as a request still in progress; getStatusAprovacao reports S when
    * the stored status is empty.
    */
   public static final String STATUS_PENDENTE = "P";
   public static final String STATUS_APROVADO = "A";
   public static final String STATUS_REPROVADO = "R";
   public static final String STATUS_EM_ANDAMENTO = "E";
   public static final String STATUS_SEM_SOLICITACAO = "S";
   /**
    * Budget kinds. F is the TIPMETA value that buildParametrosMeta rejects together with period
    * 10.
    */
   public static final String TIPO_COMERCIAL = "E";
   public static final String TIPO_FINANCEIRA = "F";
   /**
    * Dimension codes of the note or entry being checked. Every entry method overwrites them and
    * validaMetas and buildParametrosMeta read them. aplicaGrausCamposSubstitutos truncates
    * codCenCus, codNat, codProj and codGrupoProd in place to an ancestor level, so a read after a
    * substitute lookup can see a shortened code.
    */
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
   /**
    * Financial entry key, zero when only a note is checked. A zero key makes validaMetas raise its
    * request on TGFCAB instead of TGFFIN, and makes vlrRealizado also leave out the note's own
    * entries.
    */
   private BigDecimal nuFin;
	// parâmetros de entrada
	private BigDecimal nuNota;
   /**
    * Nature group from the Natureza reference. It becomes parCodGrupoNat and, when GRUPONAT is
    * configured, an EXISTS filter on TGFNAT in vlrRealizado.
    */
   private BigDecimal codGrupoNat;
   /**
    * Release requests handed back to the caller. validaMetas may drop earlier entries keyed by the
    * same NUFIN before it adds a newer one.
    */
   private Collection<LiberacaoSolicitada> liberacoesSolicitadas;
   /**
    * Warning and error texts for the caller; this class only ever appends to it.
    */
   private Collection<String> mensagens;
	// próprios da classe
	private EntityFacade dwfEntityFacade;
   /**
    * Lot control and brand; both validation paths set them to empty strings. valorOuBranco passes
    * them to parControle and parMarca only when the configuration uses that dimension.
    */
   private String controle;
   private String marca;
   /**
    * Candidate reference dates. The configuration's TIPODATA picks one of them when the period
    * start is computed: V due date, L movement, E delivery/exit, any other value the negotiation
    * date.
    */
   private Timestamp dtMov;
   private Timestamp dtNeg;
   private Timestamp dtVenc;
   private Timestamp dtEntSai;
   /**
    * Amount of the share being checked, already multiplied by the rateio percentage and rounded to
    * cents. validaMetas adds it to the realized total and caps release requests at it.
    */
   private double valor;
    /**
     * Divisors per hierarchy level, filled from the mask parameters by inicializaMascaras. A code
     * is truncated to its ancestor at level g as (code / div[g]) * div[g], so with div[g] = 1000
     * code 1020304 becomes 1020000. Levels must stay below the array size of 50.
     */
    private final long[] divGrauGrupoProds;
   private final long[] divGrauCRs;
   private final long[] divGrauNats;
   private final long[] divGrauProjs;
   private final long[] divGrauPerfils;
   private final long[] divGrauRegiaos;
   /**
    * Statements created by inicializaQueries with statement reuse on. They are null until that
    * method runs and are replaced by each later call.
    */
   private NativeSql sqlTGMSUB;
   private NativeSql sqlTGMCFG;
   private NativeSql sqlTGFMET;
	/**
	 * Per-instance memo of the substitute fields per meta and of the significant fields per meta,
	 * type and origin. Repeated shares of one note or entry therefore skip reloading TGMSUB and
	 * rebuilding the field lists.
	 */
	private final CacheCampos cacheCampos;
   /**
    * Database user name, read only for dialect code 1. vlrRealizado prefixes it to the two
    * retained-tax functions it calls in that dialect.
    */
   private String strUsuarioBanco;
   /**
    * Share counter stored as SEQUENCIA in new Transferencia rows. validarMetasFinanceiro resets it
    * to zero and increments it before each share only when approval levels exist.
    */
   private int sequenciaRateio;
   /**
    * Sequence for TGFFIN release requests. It is set to 1 only when the entry has rateio shares;
    * while it is positive, each request made in validaMetas bumps it, so the shares get 1, 2, 3
    * and so on.
    */
   private int sequenciaLiberacaoMetasDespesa;
   /**
    * VLRDESDOB of the entry, stored unchanged in each new Transferencia row while VALOR holds only
    * the requested part.
    */
   private BigDecimal valorDesdob;
   /**
    * Set by inicializaQueries when TSICEU has rows. It activates the optional block of the
    * responsible-user SQL and makes incluirTGMTRA bind CODEMP; nothing here sets it back to false.
    */
   private boolean temCeu;
   /**
    * Guards inicializaMascaras so the six divisor arrays are filled once per instance.
    */
   private boolean mascarasInicializadas;
   /**
    * More statements built by inicializaQueries: the responsible user per result centre, the
    * product/service indices, the item origin lookup and the two commitment updates.
    */
   private NativeSql sqlUsuResp;
   private NativeSql sqlInd;
   private NativeSql sqlTGMTRAOrig;
   private NativeSql sqlUpdDtRefCompromisso;
   private NativeSql sqlUpdValorCompromisso;
   /**
    * Running totals filled by vlrRealizado, which only adds to them, so they grow across calls
    * until the setters reset them. vlrRealizadoAno changes only in accumulated mode with the
    * yearly flag.
    */
   private BigDecimal vlrRealizado;
   private BigDecimal vlrRealizadoAno;

   /**
    * Order matters: the divisor arrays and the cache must exist before inicializaMascaras fills
    * them. A failure while reading the mask parameters or getting the facade is thrown from the
    * constructor.
    */
   public Metas() throws Exception {
      this.codCenCus = BigDecimal.ZERO;
      this.divGrauGrupoProds = new long[50];
      this.divGrauCRs = new long[50];
      this.divGrauNats = new long[50];
      this.divGrauProjs = new long[50];
      this.divGrauPerfils = new long[50];
      this.divGrauRegiaos = new long[50];
      this.cacheCampos = new CacheCampos();
      this.vlrRealizado = BigDecimal.ZERO;
      this.vlrRealizadoAno = BigDecimal.ZERO;
      // Both output collections start empty and the getters below return these same objects, so
      // callers see later additions.
      this.liberacoesSolicitadas = new ArrayList();
      this.mensagens = new ArrayList();
      this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      this.inicializaMascaras();
   }

   public Collection<LiberacaoSolicitada> getLiberacoesSolicitadas() {
      return this.liberacoesSolicitadas;
   }

   public Collection<String> getMensagens() {
      return this.mensagens;
   }

   /**
    * Validates one financial entry. It removes stale requests when needed, finds the entry's
    * rateio shares (its own, else the note's), and runs validaMetas per share or for the whole
    * amount. With approval levels it then decides what happens to the Transferencia rows created.
    * Returns false when a share needs release, and with approval levels the loop stops at the
    * first such share.
    */
   public boolean validarMetasFinanceiro(BigDecimal nuNota, DynamicVO finVO) throws Exception {

      boolean resultado = true;
      // The entry VO is required because every field below is read from it.
      if (finVO == null) {
         throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00962", new IllegalArgumentException("Erro Interno: Inicializar o financeiro para verificar as metas!"));
      } else {
         // For a stand-alone entry under approval levels, the old non-commitment rows of this
         // NUFIN are deleted so the checks below recreate them from current values.
         if (BigDecimalUtil.getValueOrZero(nuNota).intValue() == 0 && temNivAprov()) {
            this.dwfEntityFacade.removeByCriteria(new FinderWrapper("Transferencia", "this.NUFIN = ? AND this.NUNOTA = 0 AND this.TIPO <> 'C' AND this.TIPO <> 'M' ", new Object[]{finVO.asBigDecimal("NUFIN")}));
         }

         // The entry's own rateio (ORIGEM F) comes first. Only when it has none and the entry
         // belongs to a note is the note's rateio used: ORIGEM E, with NUNOTA stored in the NUFIN
         // column.
         FinderWrapper rateioFinder = new FinderWrapper("RateioRecDesp", "ORIGEM = ? AND NUFIN = ?", new Object[]{"F", finVO.getProperty("NUFIN")});
         Collection<DynamicVO> rateios = this.dwfEntityFacade.findByDynamicFinderAsVO(rateioFinder);
         if (rateios.isEmpty() && finVO.asInt("NUNOTA") != 0) {
            rateioFinder.setFinderArguments(new Object[]{"E", finVO.getProperty("NUNOTA")});
            rateios = this.dwfEntityFacade.findByDynamicFinderAsVO(rateioFinder);
         }

         // Financial entries carry no region, product group or location, so those are zeroed;
         // brand and lot control are blanked for the same reason.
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

         // Queried once, since it depends only on codTipOper, which is the same for every share.
         boolean temIntervaloUnico = this.temIntervaloUnico();
         Iterator rateiosIterator;
         if (!rateios.isEmpty()) {
            this.sequenciaLiberacaoMetasDespesa = 1;
            rateiosIterator = rateios.iterator();

            // Com nível de aprovação, para no primeiro rateio que não atende às metas.
            do {
               // Ends when the shares run out. The while condition below ends the loop early only
               // when approval levels exist and the last share failed.
               if (!rateiosIterator.hasNext()) {
                  break;
               }

               DynamicVO rateioVO = (DynamicVO) rateiosIterator.next();
               this.codCenCus = rateioVO.asBigDecimalOrZero("CODCENCUS");
               this.codNat = rateioVO.asBigDecimalOrZero("CODNAT");
               this.codProj = rateioVO.asBigDecimalOrZero("CODPROJ");
               // Each share is VLRDESDOB * PERCRATEIO / 100 rounded to cents: 1000.00 at 33.33%
               // gives 333.30, so three such shares total 999.90 rather than 1000.00.
               this.valor = BigDecimalUtil.getRoundedDouble(finVO.asDouble("VLRDESDOB") * rateioVO.asDouble("PERCRATEIO") / 100.0D, 2);
               DynamicVO naturezaVO = rateioVO.asDymamicVO("Natureza");
               this.codGrupoNat = naturezaVO != null ? naturezaVO.asBigDecimalOrZero("CODGRUPONAT") : BigDecimal.ZERO;
               if (temIntervaloUnico) {
                  this.validarIntervaloUnico();
               }

               // Incremented before validaMetas, so the first share's Transferencia row gets
               // SEQUENCIA 1.
               if (this.temNivAprov()) {
                  ++this.sequenciaRateio;
               }

               resultado = this.validaMetas();
            } while (!this.temNivAprov() || resultado);
         } else {
            // Without rateio, the entry's own dimensions and its full VLRDESDOB are validated in
            // one call.
            this.codCenCus = finVO.asBigDecimalOrZero("CODCENCUS");
            this.codNat = finVO.asBigDecimalOrZero("CODNAT");
            this.codProj = finVO.asBigDecimalOrZero("CODPROJ");
            this.valor = finVO.asDouble("VLRDESDOB");
            DynamicVO naturezaVO = finVO.asDymamicVO("Natureza");
            this.codGrupoNat = naturezaVO != null ? naturezaVO.asBigDecimalOrZero("CODGRUPONAT") : BigDecimal.ZERO;
            if (temIntervaloUnico) {
               this.validarIntervaloUnico();
            }

            resultado = this.validaMetas();
         }

         // Post-processing runs only with approval levels, and only on rows that are neither
         // commitment (C) nor M rows.
         if (temNivAprov()) {
            final Collection<PersistentLocalEntity> transferencias = listTransferencias(nuFin, nuNota);

            if (!transferencias.isEmpty()) {
               // When a note this note was copied from (through TGFVAR) already holds commitment
               // rows, the new requests are dropped and this note's commitment rows are marked
               // approved instead.
               boolean existCompromAnt = existeTransfCompAnteriores(nuNota);
               if (!existCompromAnt) {
                  // Without the confirmation flag in the session, the client is asked to confirm,
                  // except in billing mode. Once confirmed, TIPO and OBSERVACAO come from session
                  // properties keyed by CODMETA, an e-mail goes out and a release entry is
                  // recorded for the caller.
                  boolean solicitConfirmada = JapeSession.getPropertyAsBoolean("solicitacao.liberacao.orcamento.confirmada", false);
                  if (!solicitConfirmada) {
                     if (!ehFaturamento()) {
                        lancarSolicitacaoLibOrcamento(transferencias);
                     }
                  } else {
                     // A meta missing from either map gets null for TIPO or OBSERVACAO.
                     final Map<BigDecimal, String> tipos = getMapTipos();
                     final Map<BigDecimal, String> observacoes = getMapObservacoes();

                     for (PersistentLocalEntity transfEntity : transferencias) {
                        DynamicVO transfVO = (DynamicVO) transfEntity.getValueObject();
                        transfVO.setProperty("TIPO", tipos.get(transfVO.asBigDecimal("CODMETA")));
                        transfVO.setProperty("OBSERVACAO", observacoes.get(transfVO.asBigDecimal("CODMETA")));
                        transfEntity.setValueObject((EntityVO) transfVO);

                        LiberacaoAlcadaHelper.enviarEmailLibOrcamento(transfVO);

                        // One entry per row, all keyed by NUFIN on TGFFIN, with the current user
                        // as requester.
                        LiberacaoSolicitada liberacao = new LiberacaoSolicitada(nuFin, "TGFFIN", -1, BigDecimal.ZERO, null, BigDecimal.ZERO, BigDecimal.ZERO,
                                BigDecimal.ZERO, BigDecimal.ZERO, AuthenticationInfo.getCurrent().getUserID());
                        this.liberacoesSolicitadas.add(liberacao);
                     }
                  }

               } else {
                  // A null NUFIN makes limparTra delete exactly the rows in this collection.
                  this.limparTra(transferencias, (BigDecimal) null);
                  // The note's commitment rows are set to A so they count as approved.
                  Collection<PersistentLocalEntity> transfUpdate = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Transferencia", " this.NUNOTA = ? AND this.TIPO = 'C' ", new Object[]{nuNota}));

                  for (PersistentLocalEntity transfEntity : transfUpdate) {
                     DynamicVO transferenciaVO = (DynamicVO) transfEntity.getValueObject();
                     transferenciaVO.setProperty("STATUS", "A");
                     transfEntity.setValueObject((EntityVO) transferenciaVO);
                  }
               }
            }
         }

         return resultado;
      }
   }

   /**
    * Session mode flags, each read with false passed as the default, so an absent property means
    * the mode is off.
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

   /**
    * Validates a note. Existing requests are checked first: a rejected or in-progress one stops
    * the save, and if none is approved they are deleted so they can be recreated. Then either each
    * financial entry of the note is validated, or the note itself is validated per rateio row.
    * Finally the same approval post-processing as for a financial entry runs.
    */
   public void validaMetasNota(DynamicVO cabVO) throws Exception {
      Collection<PersistentLocalEntity> transf = listTransferencias(cabVO.asBigDecimal("NUNOTA"));

      boolean exiteAprovadas = false;
      // The first rejected row throws, a status other than A or P throws, and an A marks the set
      // as approved.
      for (PersistentLocalEntity transfEntity : transf) {

         DynamicVO transfVO = (DynamicVO) transfEntity.getValueObject();
         if (STATUS_REPROVADO.equals(transfVO.asString("STATUS"))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00963", new Exception("Solicitação de liberação foi reprovada."));
         } else if (!STATUS_APROVADO.equals(transfVO.asString("STATUS")) && !STATUS_PENDENTE.equals(transfVO.asString("STATUS"))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00964", new Exception("Solicitação de liberação de orçamento em andamento."));
         } else if (STATUS_APROVADO.equals(transfVO.asString("STATUS"))){
            exiteAprovadas = true;
         }
      }
      if (!exiteAprovadas) {
         limparTra(transf, (BigDecimal) null);
      }
      // Financial entries already created for the note.
      Collection<DynamicVO> financeiros = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")}));
      // Without approval levels, the entries themselves are validated. With approval levels, or
      // when the note has no entries yet, the note is validated directly from its header and
      // rateio.
      if (!temNivAprov() && !financeiros.isEmpty()) {
         for (DynamicVO financeiroVO : financeiros) {
            validarMetasFinanceiro(this.nuNota, financeiroVO);
         }

      } else {
         JdbcWrapper jdbc = null;
         try {

            // Header values feed the interval check and validaMetas. Fields such as codReg,
            // codGrupoProd, dtVenc, marca and controle are not set here, so they keep their
            // current values.
            this.nuNota = cabVO.asBigDecimal("NUNOTA");
            this.codTipOper = cabVO.asBigDecimal("CODTIPOPER");
            this.dtNeg = cabVO.asTimestamp("DTNEG");
            this.dtMov = cabVO.asTimestamp("DTMOV");
            this.codEmp = cabVO.asBigDecimal("CODEMP");
            this.codParc = cabVO.asBigDecimal("CODPARC");
            this.codCenCus = cabVO.asBigDecimal("CODCENCUS");
            this.codProj = cabVO.asBigDecimal("CODPROJ");
            this.codNat = cabVO.asBigDecimal("CODNAT");
            this.dtEntSai = cabVO.asTimestamp("DTENTSAI");

            boolean temIntervaloUnico = this.temIntervaloUnico();

            jdbc = this.dwfEntityFacade.getJdbcWrapper();
            // Returns one row per rateio share of the note, or a single row with PERCRATEIO 100
            // and the header codes when there is no rateio, through the nullValue fallbacks. The
            // inner join with TGFPAR means a note whose partner has no TGFPAR row returns nothing.
            NativeSql queTGFCABRAT = new NativeSql(jdbc);
            queTGFCABRAT.appendSql("SELECT");
            queTGFCABRAT.appendSql(" \tCAB.DTNEG,");
            queTGFCABRAT.appendSql(" \tCAB.CODEMP,");
            queTGFCABRAT.appendSql("\tnullValue(RAT.CODCENCUS, CAB.CODCENCUS) AS CODCENCUS,");
            queTGFCABRAT.appendSql("\tnullValue(RAT.CODNAT, CAB.CODNAT) AS CODNAT,");
            queTGFCABRAT.appendSql("\tnullValue(RAT.CODPROJ, CAB.CODPROJ) AS CODPROJ,");
            queTGFCABRAT.appendSql("\tnullValue(RAT.PERCRATEIO,100) AS PERCRATEIO,");
            queTGFCABRAT.appendSql("\tCAB.CODPARC,");
            queTGFCABRAT.appendSql("\tCAB.CODTIPOPER,");
            queTGFCABRAT.appendSql("\tCAB.CODVEND,");
            queTGFCABRAT.appendSql("\tPAR.CODREG,");
            queTGFCABRAT.appendSql("\tCAB.CODCENCUS AS CABCODCENCUS,");
            queTGFCABRAT.appendSql("\tCAB.CODPROJ AS CABCODPROJ,");
            queTGFCABRAT.appendSql("\tCAB.DTMOV ");
            queTGFCABRAT.appendSql("FROM TGFCAB CAB");
            queTGFCABRAT.appendSql("\tLEFT JOIN TGFRAT RAT ON RAT.ORIGEM = 'E' AND RAT.NUFIN = CAB.NUNOTA");
            queTGFCABRAT.appendSql("\t, TGFPAR PAR ");
            queTGFCABRAT.appendSql("WHERE CAB.NUNOTA = :NUNOTA");
            queTGFCABRAT.appendSql("\tAND CAB.CODPARC = PAR.CODPARC");
            queTGFCABRAT.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            // The interval check runs over all shares first, so a date or quantity failure is
            // raised before any validaMetas call records a request.
            if (temIntervaloUnico) {
               ResultSet resultSet = queTGFCABRAT.executeQuery();

               while (resultSet.next()) {
                  this.codCenCus = BigDecimalUtil.getValueOrZero(resultSet.getBigDecimal("CODCENCUS"));
                  this.codNat = BigDecimalUtil.getValueOrZero(resultSet.getBigDecimal("CODNAT"));
                  this.codProj = BigDecimalUtil.getValueOrZero(resultSet.getBigDecimal("CODPROJ"));
                  this.validarIntervaloUnico();
               }

               resultSet.close();
            }

            ResultSet resultSet = queTGFCABRAT.executeQuery();

            while (resultSet.next()) {
               this.codCenCus = BigDecimalUtil.getValueOrZero(resultSet.getBigDecimal("CODCENCUS"));
               this.codNat = BigDecimalUtil.getValueOrZero(resultSet.getBigDecimal("CODNAT"));
               this.codProj = BigDecimalUtil.getValueOrZero(resultSet.getBigDecimal("CODPROJ"));
               // Share value: VLRNOTA 500.00 with PERCRATEIO 40 gives 200.00. Without rateio the
               // row carries 100 and the full value is checked.
               this.valor = BigDecimalUtil.getRoundedDouble(cabVO.asDouble("VLRNOTA") * resultSet.getDouble("PERCRATEIO") / 100.0D, 2);
               // The boolean result is not kept; the outcome reaches the caller through mensagens,
               // liberacoesSolicitadas or an exception.
               this.validaMetas();
            }
            resultSet.close();
         } finally {
            // Closes the session even when a check throws.
            JdbcWrapper.closeSession(jdbc);
         }
      }

      // Same decisions as in validarMetasFinanceiro, except that the confirmed branch records no
      // LiberacaoSolicitada.
      if (temNivAprov()) {
         Collection<PersistentLocalEntity> transferencias = listTransferencias(nuNota);

         if (!transferencias.isEmpty()) {

            boolean existCompromAnt = existeTransfCompAnteriores(nuNota);
            if (!existCompromAnt) {
               boolean solicitConfirmada = JapeSession.getPropertyAsBoolean("solicitacao.liberacao.orcamento.confirmada", false);
               if (!solicitConfirmada) {
                  if (!ehFaturamento()) {
                     lancarSolicitacaoLibOrcamento(transferencias);
                  }
               } else {
                  final Map<BigDecimal, String> tipos = getMapTipos();
                  final Map<BigDecimal, String> observacoes = getMapObservacoes();
                  for (PersistentLocalEntity transfEntity : transferencias) {
                     DynamicVO transfVO = (DynamicVO) transfEntity.getValueObject();
                     transfVO.setProperty("TIPO", tipos.get(transfVO.asBigDecimal("CODMETA")));
                     transfVO.setProperty("OBSERVACAO", observacoes.get(transfVO.asBigDecimal("CODMETA")));
                     transfEntity.setValueObject((EntityVO) transfVO);
                     LiberacaoAlcadaHelper.enviarEmailLibOrcamento(transfVO);
                  }
               }

            } else {
               limparTra(transferencias, (BigDecimal) null);
               Collection<PersistentLocalEntity> transfUpdate = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Transferencia", " this.NUNOTA = ? AND this.TIPO = 'C' ", new Object[]{nuNota}));
               for (PersistentLocalEntity transfEntity : transfUpdate) {
                  DynamicVO transferenciaVO = (DynamicVO) transfEntity.getValueObject();
                  transferenciaVO.setProperty("STATUS", "A");
                  transfEntity.setValueObject((EntityVO) transferenciaVO);
               }
            }
         }
      }
   }

   // Formato da propriedade: "CODMETA;observacao|CODMETA;observacao|..."
   private Map<BigDecimal, String> getMapObservacoes() {
      // Splits the property on '|' into pairs and each pair on ';' into CODMETA and text. A value
      // without any '|' leaves the map empty, and a pair without ';' fails on item[1]. Example:
      // '10;Texto A|20;Texto B' maps 10 to Texto A and 20 to Texto B.
      Map<BigDecimal, String> observacoes = new HashMap<>();
      String obs = JapeSession.getPropertyAsString("solicitacao.liberacao.orcamento.obs");
      if (obs != null && obs.contains("|")) {
         final String[] obsArray = obs.split("[|]");
         for (String o : obsArray) {
            final String[] item = o.split(";");
            observacoes.put(BigDecimalUtil.valueOf(item[0]), item[1]);
         }
      }
      return observacoes;
   }

   // Formato da propriedade: "CODMETA;tipo|CODMETA;tipo|..."
   private Map<BigDecimal, String> getMapTipos() {
      // Same parsing as getMapObservacoes, applied to the TIPO values.
      Map<BigDecimal, String> tipos = new HashMap<>();
      String tipo = JapeSession.getPropertyAsString("solicitacao.liberacao.orcamento.tipo");
      if (tipo != null && tipo.contains("|")) {
         String[] tipoArray = tipo.split("[|]");
         for (String i : tipoArray) {
            final String[] item = i.split(";");
            tipos.put(BigDecimalUtil.valueOf(item[0]), item[1]);
         }
      }
      return tipos;
   }

    /**
     * Sends all pending rows to the client in one event so the user can confirm them. It then
     * cancels the service in financial mode or during central note confirmation; in other modes
     * the call returns and the operation goes on.
     */
    private void lancarSolicitacaoLibOrcamento(Collection<PersistentLocalEntity> transferencias)
            throws PersistenceException {
            // Only these Transferencia fields are serialised into each entity element.
            String fields = "TIPO,OBSERVACAO,CODMETA,DTREF,CODUSU,CODUSULIB,VLRDESDOB,VALOR,"
                    + "CODCENCUS,CODNAT,CODPROJ,CODPROD,CODLOCAL,CONTROLE,MARCA";

            // Each pair adds the description of a referenced record. With Usuario and NOMEUSU the
            // element is named Usuario_NOMEUSU and holds the value at the path Usuario.NOMEUSU.
            List<Pair> descrFKs = new ArrayList<Pair>();
            descrFKs.add(new Pair("Usuario", "NOMEUSU"));
            descrFKs.add(new Pair("Usuario2", "NOMEUSU"));
            descrFKs.add(new Pair("CentroResultado", "DESCRCENCUS"));
            descrFKs.add(new Pair("Natureza", "DESCRNAT"));
            descrFKs.add(new Pair("Projeto", "IDENTIFICACAO"));
            descrFKs.add(new Pair("Produto", "DESCRPROD"));
            descrFKs.add(new Pair("LocalFinanceiro", "DESCRLOCAL"));
            descrFKs.add(new Pair("ConfiguracaoMeta", "DESCRMETA"));

            Element elements = new Element("transferencias");
            for (PersistentLocalEntity transfEntity : transferencias) {
                DynamicVO transfVO = (DynamicVO) transfEntity.getValueObject();
                Element entityElem = ValueObjectManager.getSingleton()
                        .buildElementFromValueObject(transfVO, true, "entity", fields);
                for (Pair fk : descrFKs) { entityElem.addContent(
                    new Element(fk.getFirst() + "_" + fk.getSecond())
                        .addContent(transfVO.asString(fk.getFirst() + "." + fk.getSecond()))); }
                elements.addContent(entityElem);
            }
            // The client receives the transferencias element under this event name.
            ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgefin.solicitacao.liberacao.orcamento",
                elements);
            // Throwing here stops the current operation. The confirmed branch in the callers runs
            // only once the session carries solicitacao.liberacao.orcamento.confirmada.
            if (eFinanceiro() || ehConfirmacaoCentralNotas()) {
                throw new ServiceCanceledException("Possui solicita\u00e7\u00e3o de libera\u00e7\u00e3o de or\u00e7amento.");
            }
    }

    /**
     * Two ways to delete. With nuFin null, each entity in the given collection is removed.
     * Otherwise the collection is ignored and every non-C, non-M row of that NUFIN is removed by
     * criteria.
     */
    private void limparTra(Collection<PersistentLocalEntity> transferencias, BigDecimal nuFin) throws Exception {
        //Limpo as transferencias existentes
        if (nuFin == null) {
            for (PersistentLocalEntity transfEntity : transferencias) {
                transfEntity.remove();
            }
        } else {
            this.dwfEntityFacade
                .removeByCriteria(new FinderWrapper("Transferencia",
                    " this.NUFIN = ? AND this.TIPO <> 'C' AND this.TIPO <> 'M' ", new Object[] { nuFin }));
        }
    }

    /**
     * Loads the note header into the instance fields as one unsplit amount; the commitment checks
     * use this before they build their queries.
     */
    public void inicializaNota(DynamicVO cabVO) {
        // Without a header, no field can be set.
        if (cabVO == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,"CORE_E00966",
                new IllegalArgumentException("Erro Interno: Inicializar a nota para verificar as metas!"));
        }
        this.nuNota = cabVO.asBigDecimal("NUNOTA");
        this.nuFin = BigDecimal.ZERO;
        this.codTipOper = cabVO.asBigDecimalOrZero("CODTIPOPER");
        this.codEmp = cabVO.asBigDecimalOrZero("CODEMP");
        this.codCenCus = cabVO.asBigDecimalOrZero("CODCENCUS");
        this.codNat = cabVO.asBigDecimalOrZero("CODNAT");
        this.codProj = cabVO.asBigDecimalOrZero("CODPROJ");
        this.codParc = cabVO.asBigDecimalOrZero("CODPARC");
        // Region comes from the note's partner.
        this.codReg = cabVO.asBigDecimalOrZero("Parceiro.CODREG");
        this.codVend = cabVO.asBigDecimal("CODVEND");
        this.codProd = BigDecimal.ZERO;
        this.codGrupoProd = BigDecimal.ZERO;
        this.codLocal = BigDecimal.ZERO;
        this.dtNeg = cabVO.asTimestamp("DTNEG");
        // All three dates come from DTNEG, so for a note, a configuration keyed on due date or
        // movement date still uses the negotiation date.
        this.dtVenc = cabVO.asTimestamp("DTNEG");
        this.dtMov = cabVO.asTimestamp("DTNEG");
        this.dtEntSai = cabVO.asTimestamp("DTENTSAI");
        // The full note value; the commitment queries handle rateio later.
        this.valor = cabVO.asDouble("VLRNOTA");
        this.marca = "";
        this.controle = "";
        DynamicVO naturezaVO = cabVO.asDymamicVO("Natureza");
        this.codGrupoNat = (naturezaVO != null ? naturezaVO.asBigDecimalOrZero("CODGRUPONAT") : BigDecimal.ZERO);
    }

    /**
     * Checks single-interval budgets for the current note. For each configuration from
     * Metas_queIntervaloUnico.sql, it rejects a reference date after DTFIM. For budgets broken
     * down by product, group, location or brand, it sums the item quantities and compares them
     * with the forecast quantity plus what was already realized, adding warnings or item-level
     * release requests.
     */
    private void validarIntervaloUnico() throws Exception {
        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
            // The session is opened explicitly here and closed in the finally block.
            jdbcWrapper.openSession();
            NativeSql sqlIntervaloUnico = new NativeSql(jdbcWrapper);
            sqlIntervaloUnico.loadSql(getClass(), "Metas_queIntervaloUnico.sql");
            sqlIntervaloUnico.setNamedParameter("CODTIPOPER", this.codTipOper);
            sqlIntervaloUnico.setNamedParameter("CODEMP", this.codEmp);
            sqlIntervaloUnico.setNamedParameter("CODPARC", this.codParc);
            sqlIntervaloUnico.setNamedParameter("CODCENCUS", this.codCenCus);
            sqlIntervaloUnico.setNamedParameter("CODPROJ", this.codProj);
            ResultSet rsIntervaloUnico = sqlIntervaloUnico.executeQuery();
            Timestamp data = null;
            // TIPODATA L, N or E selects the movement, negotiation or delivery/exit date for the
            // comparison with DTFIM.
            while (rsIntervaloUnico.next()) {
                if ("L".equals(rsIntervaloUnico.getString("TIPODATA"))) {
                    data = this.dtMov;
                } else if ("N".equals(rsIntervaloUnico.getString("TIPODATA"))) {
                    data = this.dtNeg;
                } else if ("E".equals(rsIntervaloUnico.getString("TIPODATA"))) {
                    data = this.dtEntSai;
                }

                // A reference date after the interval end stops the whole validation, and the
                // message names the meta.
                if (data.after(rsIntervaloUnico.getTimestamp("DTFIM")))
                    throw (Exception) SKError.registry(TSLevel.ERROR,"CORE_E00967",
                        new Exception(String.format("Data posterior a data m\u00e1xima " +
                            "'%s' permitida no Or\u00e7amento: %s.", TimeUtils
                            .formataDDMMYYYY(rsIntervaloUnico.getTimestamp("DTFIM")), rsIntervaloUnico
                            .getBigDecimal("CODMETA"))));
                // Informative budgets need only the date check.
                if ("I".equals(rsIntervaloUnico.getString("TIPOMSG"))) {
                    continue;
                }
                // Quantity checks apply only when the budget uses at least one item-level
                // dimension.
                if (rsIntervaloUnico.getLong("PRODUTO") != 0L || rsIntervaloUnico
                    .getLong("GRUPO") != 0L || rsIntervaloUnico
                    .getLong("LOCAL") != 0L || rsIntervaloUnico
                    .getLong("MARCA") != 0L) {
                    // The same column list is used in SELECT and GROUP BY, so every selected
                    // column is grouped. With PRODUTO and MARCA set, it reads ' , ITE.CODPROD,
                    // PRO.DESCRPROD  , PRO.MARCA '.
                    StringBuffer campos = new StringBuffer();
                    if (rsIntervaloUnico.getLong("PRODUTO") != 0L)
                        campos.append(" , ITE.CODPROD, PRO.DESCRPROD ");
                    if (rsIntervaloUnico.getLong("GRUPO") != 0L)
                        campos.append(" , PRO.CODGRUPOPROD ");
                    if (rsIntervaloUnico.getLong("LOCAL") != 0L)
                        campos.append(" , ITE.CODLOCALORIG ");
                    if (rsIntervaloUnico.getLong("MARCA") != 0L)
                        campos.append(" , PRO.MARCA ");
                    NativeSql sqlIntUnicITE = new NativeSql(jdbcWrapper);
                    sqlIntUnicITE.appendSql(" SELECT ITE.SEQUENCIA ");
                    sqlIntUnicITE.appendSql(campos.toString());
                    sqlIntUnicITE.appendSql(" , SUM(ITE.QTDNEG) AS QTDNEG ");
                    sqlIntUnicITE.appendSql(" FROM TGFITE ITE ");
                    sqlIntUnicITE.appendSql("  , TGFPRO PRO ");
                    sqlIntUnicITE.appendSql("  , TGFCAB ");
                    sqlIntUnicITE.appendSql(" WHERE ITE.NUNOTA = :NUNOTA ");
                    sqlIntUnicITE.appendSql("   AND TGFCAB.NUNOTA = :NUNOTA ");
                    sqlIntUnicITE.appendSql("   AND PRO.CODPROD = ITE.CODPROD ");
                    // Items of TIPMOV E notes are left out, and for TIPMOV O only pending items
                    // count.
                    sqlIntUnicITE.appendSql("   AND TGFCAB.TIPMOV <> 'E' ");
                    sqlIntUnicITE.appendSql("   AND (TGFCAB.TIPMOV <> 'O' OR ITE.PENDENTE = 'S') ");
                    sqlIntUnicITE.appendSql(" GROUP BY ITE.SEQUENCIA ");
                    sqlIntUnicITE.appendSql(campos.toString());
                    sqlIntUnicITE.setNamedParameter("NUNOTA", this.nuNota);
                    ResultSet rsIntUnicITE = sqlIntUnicITE.executeQuery();
                    StringBuffer mensagem = new StringBuffer();
                    while (rsIntUnicITE.next()) {
                        // max stays zero when no forecast is found or TIPOMSG is S, so any
                        // positive quantity then counts as over the limit.
                        BigDecimal max = BigDecimal.ZERO;
                        BigDecimal totalNeg = BigDecimalUtil.getValueOrZero(rsIntUnicITE.getBigDecimal("QTDNEG"));
                        // TIPOMSG S skips the forecast and realized lookups, because a request is
                        // made whatever the numbers.
                        if (!"S".equals(rsIntervaloUnico.getString("TIPOMSG"))) {
                            NativeSql sqlIntUnicPrev = new NativeSql(jdbcWrapper);
                            sqlIntUnicPrev.loadSql(getClass(), "Metas_queIntUnicPrev.sql");
                            sqlIntUnicPrev.setNamedParameter("CODMETA", rsIntervaloUnico.getBigDecimal("CODMETA"));
                            if (rsIntervaloUnico.getLong("PRODUTO") != 0L) {
                                sqlIntUnicPrev.setNamedParameter("CODPROD", rsIntUnicITE.getBigDecimal("CODPROD"));
                            } else {
                                // Dimensions that are not configured are bound as zero, and brand
                                // as '*', as placeholders for the SQL file.
                                sqlIntUnicPrev.setNamedParameter("CODPROD", BigDecimal.ZERO);
                            }
                            if (rsIntervaloUnico.getLong("GRUPO") != 0L) {
                                sqlIntUnicPrev.setNamedParameter("CODGRUPOPROD", rsIntUnicITE.getBigDecimal("CODGRUPOPROD"));
                            } else {
                                sqlIntUnicPrev.setNamedParameter("CODGRUPOPROD", BigDecimal.ZERO);
                            }
                            if (rsIntervaloUnico.getLong("LOCAL") != 0L) {
                                sqlIntUnicPrev.setNamedParameter("CODLOCAL", rsIntUnicITE.getBigDecimal("CODLOCALORIG"));
                            } else {
                                sqlIntUnicPrev.setNamedParameter("CODLOCAL", BigDecimal.ZERO);
                            }
                            if (rsIntervaloUnico.getLong("MARCA") != 0L) {
                                sqlIntUnicPrev.setNamedParameter("MARCA", rsIntUnicITE.getString("MARCA"));
                            } else {
                                sqlIntUnicPrev.setNamedParameter("MARCA", "*");
                            }
                            // Only when a forecast row exists is the realized quantity for the
                            // same meta, product, group, location and brand added to the note
                            // quantity.
                            ResultSet rsIntUnicPrev = sqlIntUnicPrev.executeQuery();
                            if (rsIntUnicPrev.next()) {
                                max = rsIntUnicPrev.getBigDecimal("QTDPREV");
                                NativeSql sqlIntUnicReal = new NativeSql(jdbcWrapper);
                                sqlIntUnicReal.loadSql(getClass(), "Metas_queIntUnicReal.sql");
                                sqlIntUnicReal.setNamedParameter("NUNOTA", this.nuNota);
                                sqlIntUnicReal.setNamedParameter("CODEMP", this.codEmp);
                                sqlIntUnicReal.setNamedParameter("CODPARC", this.codParc);
                                sqlIntUnicReal.setNamedParameter("CODCENCUS", this.codCenCus);
                                sqlIntUnicReal.setNamedParameter("CODPROJ", this.codProj);
                                sqlIntUnicReal.setNamedParameter("CODMETA", rsIntUnicPrev.getBigDecimal("CODMETA"));
                                sqlIntUnicReal.setNamedParameter("CODPROD", rsIntUnicPrev.getBigDecimal("CODPROD"));
                                sqlIntUnicReal.setNamedParameter("CODGRUPOPROD", rsIntUnicPrev.getBigDecimal("CODGRUPOPROD"));
                                sqlIntUnicReal
                                    .setNamedParameter("CODLOCAL", rsIntUnicPrev.getBigDecimal("CODLOCAL"));
                                sqlIntUnicReal.setNamedParameter("MARCA", rsIntUnicPrev.getString("MARCA"));
                                ResultSet rsIntUnicReal = sqlIntUnicReal.executeQuery();
                                if (rsIntUnicReal.next()) {
                                    totalNeg = totalNeg.add(
                                        BigDecimalUtil.getValueOrZero(rsIntUnicReal.getBigDecimal("QTDREAL")));
                                }
                                rsIntUnicReal.close();
                            }
                            rsIntUnicPrev.close();
                        }
                        // Example: forecast 100, realized 60 and note 50 give totalNeg 110, which
                        // is above 100, so a request or message follows.
                        if (totalNeg.doubleValue() > max.doubleValue()
                            || "S".equals(rsIntervaloUnico.getString("TIPOMSG"))) {
                            mensagem.append("Or\u00e7amento: ").append(rsIntervaloUnico.getBigDecimal("CODMETA"));
                            if (rsIntervaloUnico.getLong("PRODUTO") != 0L)
                                mensagem.append("Produto: ").append(rsIntUnicITE.getString("DESCRPROD"));
                            if (rsIntervaloUnico.getLong("GRUPO") != 0L)
                                mensagem.append("Grupo: ").append(rsIntUnicITE.getBigDecimal("CODGRUPOPROD"));
                            if (rsIntervaloUnico.getLong("LOCAL") != 0L)
                                mensagem.append("Local: ").append(rsIntUnicITE.getBigDecimal("CODLOCALORIG"));
                            if (rsIntervaloUnico.getLong("MARCA") != 0L)
                                mensagem.append("Marca: ").append(rsIntUnicITE.getString("MARCA"));
                            // TIPOMSG A only warns, then moves on to the next item.
                            if ("A".equals(rsIntervaloUnico.getString("TIPOMSG"))) {
                                this.mensagens.add("Qtd acima do permitido.\n" + mensagem.toString());
                                continue;
                            }
                            // The requester is the current user, unless TGFCAB has the AD_REQUISIT
                            // column and the note fills it.
                            DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
                                .findEntityByPrimaryKeyAsVO("CabecalhoNota", this.nuNota);
                            BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
                            if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") &&
                                !BigDecimalUtil.isEmpty(cabVO
                                .asBigDecimal("AD_REQUISIT"))) {
                                codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
                            }
                            // Item-level request on TGFITE, event 54, keyed by the item SEQUENCIA,
                            // with the forecast as limit and the summed quantity as total.
                            LiberacaoSolicitada liberacao = new LiberacaoSolicitada(
                                    this.nuNota, "TGFITE", 54, rsIntUnicITE
                                    .getBigDecimal("SEQUENCIA"), mensagem.toString(), max, BigDecimal.ZERO, totalNeg,
                                    BigDecimal.ZERO, codRequisit);
                            // Only requests still pending after processarLiberacao reach the
                            // caller, together with their message.
                            LiberacaoAlcadaHelper.processarLiberacao(liberacao);
                            if (liberacao.isPendente()) {
                                this.liberacoesSolicitadas.add(liberacao);
                                this.mensagens.add(mensagem.toString());
                            }
                            continue;
                        }
                        // Warning threshold below the limit: PERCAVISO 80 with max 100 warns for
                        // any totalNeg above 80, such as 85.
                        if (rsIntervaloUnico.getDouble("PERCAVISO") > 0.0D && totalNeg
                            .doubleValue() > rsIntervaloUnico
                            .getBigDecimal("PERCAVISO")
                            .multiply(max).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)
                            .doubleValue()) {
                            mensagem.append("Or\u00e7amento: ").append(rsIntervaloUnico.getBigDecimal("CODMETA"))
                                .append(" com mais de ")
                                .append(rsIntervaloUnico.getBigDecimal("PERCAVISO")).append("% do previsto.");
                            if (rsIntervaloUnico.getLong("PRODUTO") != 0L)
                                mensagem.append("Produto: ").append(rsIntUnicITE.getString("DESCRPROD"));
                            if (rsIntervaloUnico.getLong("GRUPO") != 0L)
                                mensagem.append("Grupo: ").append(rsIntUnicITE.getBigDecimal("CODGRUPOPROD"));
                            if (rsIntervaloUnico.getLong("LOCAL") != 0L)
                                mensagem.append("Local: ").append(rsIntUnicITE.getBigDecimal("CODLOCALORIG"));
                            if (rsIntervaloUnico.getLong("MARCA") != 0L)
                                mensagem.append("Marca: ").append(rsIntUnicITE.getString("MARCA"));
                            this.mensagens.add("AVISO: \n" + mensagem.toString());
                        }
                    }
                    // The item cursor is closed before the next configuration row is read.
                    rsIntUnicITE.close();
                    continue;
                }
            }
            rsIntervaloUnico.close();
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * True when Metas_queTemIntervaloUnico.sql returns a positive count in its first column for
     * the operation type.
     */
    private boolean temIntervaloUnico() throws Exception {
        boolean intervaloUnico = false;
        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.loadSql(getClass(), "Metas_queTemIntervaloUnico.sql");
            sql.setNamedParameter("CODTIPOPER", this.codTipOper);
            ResultSet rs = sql.executeQuery();
            if (rs.next() && rs.getInt(1) > 0)
                intervaloUnico = true;
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
        return intervaloUnico;
    }

	/**
	 * Substitute column and level for one configuration field, read from TGMSUB. Only this class
	 * can create one, through the private constructor.
	 */
	public static class CampoSubstituto {
        private String nome;
		private int grau;

		private CampoSubstituto(String nomeSubstituto, int grauSubstituicao)
		{
			this.nome = nomeSubstituto;
			this.grau = grauSubstituicao;
		}
	}

	/**
	 * Checks the current share against every budget configuration for codTipOper. For each row it
	 * builds the meta parameters, reads the forecast, and adds the extras and the realized amount.
	 * It then warns, requests release, creates a Transferencia row or throws. Returns false when a
	 * request is open or was needed; in strict mode it returns true at the first row within
	 * limits.
	 */
	public boolean validaMetas() throws Exception {
		boolean resultado = true;
		JdbcWrapper jdbcWrapper = null;

		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

			// Rebuilds the shared statements on this call's connection, which is closed at the
			// end.
			inicializaQueries(jdbcWrapper);

			this.sqlTGMCFG.cleanParameters();
			this.sqlTGMCFG.setNamedParameter("CODTIPOPER", this.codTipOper);
			// CODMETA is bound to zero here, while atualizarCompromissoFin binds one specific
			// meta. Every row returned is handled below.
			this.sqlTGMCFG.setNamedParameter("CODMETA", BigDecimal.ZERO);

			// Holds the share's codes before any truncation. carregaCamposSubstitutos restores the
			// fields from it for each configuration row, so one meta's level truncation does not
			// carry into the next.
			ParametrosTGFMET par = new ParametrosTGFMET();
			par.parCodNat = this.codNat;
			par.parCodCenCus = this.codCenCus;
			par.parCodGrupoProd = this.codGrupoProd;
			par.parCodProj = this.codProj;

			ResultSet rsetTGMCFG = this.sqlTGMCFG.executeQuery();

			while (rsetTGMCFG.next()) {
				// Budgets by settlement date (B) cannot be checked here and abort the whole
				// validation.
				if ("B".equals(rsetTGMCFG.getString("TIPODATA"))) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00968",
							new IllegalStateException("Não preparado para Meta/Orçamento por data da Baixa."));
				}

				Map<String, CampoSubstituto> campoSubstitutoPorCampo = carregaCamposSubstitutos(
						rsetTGMCFG.getBigDecimal("CODMETA"), par);

				// Parameters are cleaned before binding because the statement is reused across
				// rows.
				ParametrosTGFMET parTGFMET = buildParametrosMeta(rsetTGMCFG, campoSubstitutoPorCampo);
				this.sqlTGFMET.cleanParameters();
				parTGFMET.setParametersByName(this.sqlTGFMET);

				ResultSet rsetTGFMET = this.sqlTGFMET.executeQuery();

				// total starts as the share amount alone and only gains the realized amount when a
				// forecast exists.
				double max = 0.0;
				double maiorMax = 0.0;
				double total = this.valor;
				String msg = null;
				// The configuration's message type is the default. A non-empty TIPOMSG other than
				// Z on the forecast row overrides it, together with that row's PERCAVISO.
				String tipoMsg = rsetTGMCFG.getString("TIPOMSG");

				if (rsetTGFMET.next()) { // Teve orçamentado
					double percAviso = 0.0;

					if (StringUtils.getEmptyAsNull(rsetTGFMET.getString("TIPOMSG")) != null
							&& !"Z".equals(StringUtils.trim(rsetTGFMET.getString("TIPOMSG")))) {
						tipoMsg = StringUtils.trim(rsetTGFMET.getString("TIPOMSG"));
						percAviso = rsetTGFMET.getDouble("PERCAVISO");
					} else {
						tipoMsg = StringUtils.trim(rsetTGMCFG.getString("TIPOMSG"));
						percAviso = rsetTGMCFG.getDouble("PERCAVISO");
					}

					// Adjusted forecast: 1000 forecast + 200 supplement + 0 advance + 50 transfer
					// + 0 balance transfer - 100 reduction = 1150.00.
					max = BigDecimalUtil.getRoundedDouble(
							rsetTGFMET.getDouble("PREVDESP") + rsetTGFMET.getDouble("SUPLEMENTODESP")
									+ rsetTGFMET.getDouble("ANTECIPDESP") + rsetTGFMET.getDouble("TRANSFDESP")
									+ rsetTGFMET.getDouble("TRANSFSALDODESP") - rsetTGFMET.getDouble("REDUCAODESP"),
							2);

					double extras = 0.0;

					// Extra transfer amounts count only when approval levels exist.
					if (temNivAprov()) {
						extras = vlrExtras(parTGFMET);
					}

					max = BigDecimalUtil.getRoundedDouble(max + extras, 2);
					// Example: realized 900.00 plus share 300.00 gives a total of 1200.00, which
					// is above max 1150.00.
					total = BigDecimalUtil.getRoundedDouble(
							vlrRealizado(parTGFMET, rsetTGMCFG, BigDecimalUtil.getValueOrZero(this.nuNota),
									BigDecimalUtil.getValueOrZero(this.nuFin), campoSubstitutoPorCampo) + total,
							2);

					String msgTotalPrevTotalRealiz = String.format("Previsão ajustada: %,.2f\n\tTotal Realizado: %,.2f",
							new Object[] { Double.valueOf(max), Double.valueOf(total) });
					// Going over the limit gives an error message. Otherwise PERCAVISO sets a
					// warning threshold: 90% of 1150.00 is 1035.00, so a total of 1100.00 warns.
					if (max < total) {
						msg = "Orçamento de Despesas excedido !\n" + msgTotalPrevTotalRealiz;
					} else if (percAviso != 0.0) {
						double baseAviso = BigDecimalUtil.getRoundedDouble(max * percAviso / 100.0, 2);

						if (baseAviso < total) {
							msg = "Orçamento de Despesas próximo do limite !\n" + msgTotalPrevTotalRealiz
									+ montaMensagem(parTGFMET);
						}
					}

					if (StringUtils.getEmptyAsNull(msg) != null)
						this.mensagens.add(msg);
				} else if ("S".equals(rsetTGMCFG.getString("IGNORCNAOPREV"))) {
					continue;
				} else {
					msg = "Não há previsão orçamentária para:" + montaMensagem(parTGFMET);

					this.mensagens.add(msg);
				}

				// Strict mode from the session. Going over the limit throws at once; staying
				// within it returns true without looking at the remaining configuration rows.
				boolean metaAcimaPermitidoLancaExcessao = JapeSession.getPropertyAsBoolean(
						"nota.confirmada.meta.acima.permitido.lanca.excessao",
						"false");
				if (metaAcimaPermitidoLancaExcessao) {
					if (max < total) {
						if (StringUtils.getEmptyAsNull(msg) != null) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00970", new Exception(msg));
						} else {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00969",
									new Exception("Rateio não realizado. Meta de Despesa acima do permitido."));
						}
					} else {
						return true;
					}
				}

				// No problem and a type other than S: removeSolicitacoesNaoLiberadas runs for
				// event 16 of this NUFIN, but only while nothing has been requested in this run.
				if (msg == null && !"S".equals(tipoMsg)) {
					if (this.liberacoesSolicitadas.isEmpty()) {
						LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(this.nuFin, "TGFFIN", BigDecimal.ZERO,
								16);
					}
				} else {
					// From here msg is replaced by a short header with the meta code and reference
					// date. The delivery/exit date is shown instead when the parameter is on and
					// TIPODATA is E.
					if ("E".equals(rsetTGMCFG.getString("TIPODATA"))
							&& MGECoreParameter.getParameterAsBoolean("mge.utiliza.orcamento.dt.entrega.saida")) {
						msg = String.format("\n Meta/Orçamento: %s %s", new Object[] {
								rsetTGMCFG.getBigDecimal("CODMETA"), TimeUtils.formataDDMMYYYY(this.dtEntSai) });
					} else {
						msg = String.format("\n Meta/Orçamento: %s %s", new Object[] {
								rsetTGMCFG.getBigDecimal("CODMETA"), TimeUtils.formataDDMMYYYY(parTGFMET.parDtRef) });
					}

					// Requested amount: type S asks for the whole share, other types for the
					// excess capped at the share. Total 1200, max 1150 and share 300 give 50;
					// total 1600 gives 450, capped to 300.
					double solicitado = 0.0;
					if ("S".equals(tipoMsg)) {
						solicitado = this.valor;
					} else {
						solicitado = total - max;

						if (solicitado > this.valor)
							solicitado = this.valor;
					}
					// A request is made for type S always, and for type L only when over the
					// limit.
					if ("S".equals(tipoMsg) || ("L".equals(tipoMsg) && max < total)) {
						LiberacaoSolicitada liberacao = null;
						BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();

						if (this.nuNota != null && this.nuNota.intValue() != 0) {
							DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
									.findEntityByPrimaryKeyAsVO("CabecalhoNota", this.nuNota);
							if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB")
									&& !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
								codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
							}
						}

						// With approval levels the request is stored as a Transferencia row and
						// max is set to total; no LiberacaoSolicitada is built in this branch.
						if (temNivAprov()) {
							resultado = !incluirTGMTRA(rsetTGMCFG, parTGFMET, solicitado);
							max = total;
						} else if (this.nuFin.intValue() != 0) {
							StringBuffer observacao = new StringBuffer();

							if ("E".equals(rsetTGMCFG.getString("TIPODATA"))
									&& MGECoreParameter
											.getParameterAsBoolean("mge.utiliza.orcamento.dt.entrega.saida")) {
								observacao.append(String.format("Orçamento: %s %s",
										new Object[] { rsetTGMCFG.getBigDecimal("CODMETA"),
												TimeUtils.formataDDMMYYYY(this.dtEntSai) }));
							} else {
								observacao.append(String.format("Orçamento: %s %s",
										new Object[] { rsetTGMCFG.getBigDecimal("CODMETA"),
												TimeUtils.formataDDMMYYYY(parTGFMET.parDtRef) }));
							}

							if (parTGFMET.parCodEmp.intValue() != 0)
								observacao.append(" Empresa: ").append(parTGFMET.parCodEmp);
							if (parTGFMET.parCodCenCus.intValue() != 0)
								observacao.append(" CR: ").append(parTGFMET.parCodCenCus);
							if (parTGFMET.parCodNat.intValue() != 0)
								observacao.append(" Natureza: ").append(parTGFMET.parCodNat);
							if (parTGFMET.parCodProj.intValue() != 0)
								observacao.append(" Projeto: ").append(parTGFMET.parCodProj);
							if (parTGFMET.parCodParc.intValue() != 0)
								observacao.append(" Parceiro: ").append(parTGFMET.parCodParc);
							if (parTGFMET.parCodReg.intValue() != 0)
								observacao.append(" Região: ").append(parTGFMET.parCodReg);
							if (parTGFMET.parCodGer.intValue() != 0)
								observacao.append(" Gerente: ").append(parTGFMET.parCodGer);
							if (parTGFMET.parCodVend.intValue() != 0)
								observacao.append(" Vendedor: ").append(parTGFMET.parCodVend);
							if (parTGFMET.parCodCid.intValue() != 0)
								observacao.append(" Cidade: ").append(parTGFMET.parCodCid);
							if (parTGFMET.parCodUf.intValue() != 0)
								observacao.append(" Cód.UF: ").append(parTGFMET.parCodUf);
							if (parTGFMET.parCodPais.intValue() != 0)
								observacao.append(" Pais: ").append(parTGFMET.parCodPais);
							if (parTGFMET.parCodTipParc.intValue() != 0)
								observacao.append(" Tip.Parc.: ").append(parTGFMET.parCodTipParc);

							// Sequence is zero when the entry has no rateio; otherwise it is the
							// current share sequence.
							BigDecimal sequencia = this.sequenciaLiberacaoMetasDespesa > 0
									? BigDecimal.valueOf(this.sequenciaLiberacaoMetasDespesa)
									: BigDecimal.ZERO;

							liberacao = new LiberacaoSolicitada(this.nuFin, "TGFFIN", 16, sequencia, observacao.toString(),
									BigDecimalUtil.valueOf(max), BigDecimalUtil.valueOf(this.valor),
									BigDecimalUtil.valueOf(total), BigDecimal.ZERO, codRequisit);

							if (sequencia.compareTo(BigDecimal.ZERO) > 0) {
								this.sequenciaLiberacaoMetasDespesa++;
							}
						} else { // Sem financeiro: a liberação é solicitada sobre a nota
							// The same request, made on the note header and without an
							// observation.
							liberacao = new LiberacaoSolicitada(this.nuNota, "TGFCAB", 16, BigDecimal.ZERO,
									"", BigDecimalUtil.valueOf(max), BigDecimalUtil.valueOf(this.valor),
									BigDecimalUtil.valueOf(total), BigDecimal.ZERO, codRequisit);
						}
						if (liberacao != null) {
							liberacao.setCodTipOper(this.codTipOper);
							liberacao.setCodCenCus(this.codCenCus);

							// maiorMax restarts at zero for each configuration row, so this runs
							// whenever max is not negative. removeSolicitacoesNaoLiberadas is
							// called for the NUFIN, and earlier in-memory requests keyed by it are
							// dropped before the new one is added.
							if (maiorMax <= max) {
								maiorMax = max;

								LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(this.nuFin, "TGFFIN", BigDecimal.ZERO,
										16);

								Iterator<LiberacaoSolicitada> libIterator = this.liberacoesSolicitadas.iterator();

								while (libIterator.hasNext()) {
									LiberacaoSolicitada lib = libIterator.next();
									if (lib.getChave().compareTo(this.nuFin) == 0) {
										libIterator.remove();
									}
								}
							}

							// After processing, a non-zero released value replaces max for the
							// checks below.
							LiberacaoAlcadaHelper.processarLiberacao(liberacao);

							if (BigDecimalUtil.getValueOrZero(liberacao.getVlrLiberado())
									.compareTo(BigDecimal.ZERO) != 0) {
								max = liberacao.getVlrLiberado().doubleValue();
							}

							// For type S the request stays open while the released value is below
							// total.
							boolean pedirSolicitacao = "S".equals(tipoMsg)
									&& liberacao.getVlrLiberado().doubleValue() < total;

							// An open request makes the result false and is handed to the caller
							// with its message.
							if (liberacao.isPendente() || pedirSolicitacao) {
								resultado = false;

								this.liberacoesSolicitadas.add(liberacao);
								this.mensagens.add(msg);
							}

							// Still over the limit, with no open request and no accepted overrun,
							// means the release did not cover the expense.
							if (max < total && !isEstouroDeOrcamentoLiberado(liberacao, max) && resultado) {
								throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00971",
										new Exception("Despesa acima do permitido na liberação."));
							}
						}
					} else if (!"I".equals(tipoMsg)) {
						this.mensagens.add(msg);
						LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(this.nuFin, "TGFFIN", BigDecimal.ZERO,
								16);
					} else { // É informativa, apenas elimina as solicitações antigas
						LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(this.nuFin, "TGFFIN", BigDecimal.ZERO,
								16);
					}
				}
			} // Fim while rsetTGMCFG
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return resultado;
	}

	/* LUGAR ELABORADO PARA A VALIDACAO DO RETORNO DA ALCADA */
	public static boolean isEstouroDeOrcamentoLiberado(LiberacaoSolicitada liberacao, double vlrLiberado)
			throws Exception {
		// Accepts an overrun only without approval levels, for event 16, and when the released
		// value is positive and at least the request total. Total 1200 with 1200 released passes;
		// 1199.99 released does not.
		boolean ehEvento16 = liberacao.getEvento() == 16;
		boolean montanteLiberado = vlrLiberado > 0.0 && (vlrLiberado >= BigDecimalUtil
				.getValueOrZero(liberacao.getVlrTotal()).doubleValue());
		boolean temNivelDeAprovacao = temNivAprov();

		return !temNivelDeAprovacao && ehEvento16 && montanteLiberado;
	}

	/**
	 * Non-commitment, non-M rows of one entry and note; when the note key is zero, approved rows
	 * are left out as well.
	 */
	public static Collection listTransferencias(BigDecimal nuFin, BigDecimal nuNota) throws Exception {
		String where = "this.NUFIN = ? AND this.NUNOTA = ? AND this.TIPO <> 'C' AND this.TIPO <> 'M'";

		if (BigDecimalUtil.getValueOrZero(nuNota).intValue() == 0) {
			where = where + "AND STATUS <> 'A'";
		}

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Collection transferencias = dwfEntityFacade
				.findByDynamicFinder(new FinderWrapper("Transferencia", where, new Object[] { nuFin, nuNota }));

		return transferencias;
	}

	public static Collection listTransferencias(BigDecimal nuNota) throws Exception {
		// Rows of a note still waiting for a decision: not commitment, not M and not approved.
		String where = "this.NUNOTA = ? AND this.TIPO <> 'C' AND this.TIPO <> 'M' AND STATUS <> 'A'";

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Collection transferencias = dwfEntityFacade
				.findByDynamicFinder(new FinderWrapper("Transferencia", where, new Object[] { nuNota }));

		return transferencias;
	}

	/**
	 * True when a note this note came from (TGFVAR, self-links excluded) has commitment rows. Only
	 * emptiness is used, so the ORDER BY does not affect the result.
	 */
	public static boolean existeTransfCompAnteriores(BigDecimal nuNota) throws Exception {
		StringBuffer whereBuf = new StringBuffer();
		whereBuf.append(" this.TIPO = 'C' ");
		whereBuf.append(" AND TGMTRA.NUNOTA IN ( ");
		whereBuf.append("   SELECT DISTINCT VAR.NUNOTAORIG ");
		whereBuf.append("   FROM TGFVAR VAR ");
		whereBuf.append("   WHERE VAR.NUNOTA = ? ");
		whereBuf.append("     AND VAR.NUNOTA <> VAR.NUNOTAORIG) ");

		FinderWrapper finder = new FinderWrapper("Transferencia", whereBuf.toString(), new Object[] { nuNota });
		finder.setOrderBy(" this.CODMETA, this.CODCENCUS, this.CODNAT, this.CODPROJ, this.SEQUENCIAITE ");

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Collection compromAnt = dwfEntityFacade.findByDynamicFinder(finder);
		return !compromAnt.isEmpty();
	}

	public static boolean existeLibOrcamentoPendentes(BigDecimal nuNota) throws Exception {
		// Same rows as listTransferencias(nuNota), reduced to whether any exist.
		String where = "this.NUNOTA = ? AND this.STATUS <> 'A' AND this.TIPO NOT IN('C', 'M') ";

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection transferencias = dwfEntityFacade
				.findByDynamicFinder(new FinderWrapper("Transferencia", where, new Object[] { nuNota }));

		return !transferencias.isEmpty();
	}

	/**
	 * Objeto que armazena o STATUS de aprovação e nome do usuário liberador de uma nota.
	 *
	 */
	public static class StatusAprovacao {
		/**
		 * String que define o status da Solicitação de Liberação de Orçamento:<br>
		 *    S - Sem necessidade de solicitação de liberação<br>
		 *    P - Aguardando Aprovação do Usuário Líberador<br>
		 *    A - Aprovado pelo Usuário Líberador (nota liberada para alteração)<br>
		 *    R - Reprovada pelo Usuário Líberador
		 */
		public String statusAprovacao;

		/**
		 * String que recebe o nome do último Usuário Líberador do registro em validação
		 */
		public String nomeLiberador;

		/**
		 * BigDecimal que recebe o código do último Usuário Líberador do registro em validação
		 */
		public BigDecimal codUsuLiberador;
	}

	/**
	 * Records a pending request as a Transferencia row. Existing rows for the same NUFIN and
	 * NUNOTA are compared field by field with the meta parameters. A rejected row throws, and an
	 * approved row with other parameters or another value throws. A matching pending row takes the
	 * new value, and any matching row prevents a new insert.
	 */
	private boolean incluirTGMTRA(ResultSet rsetTGMCFG, ParametrosTGFMET parTGFMET, double solicitado) throws Exception{
		Collection<PersistentLocalEntity> transferencias = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Transferencia", " this.NUFIN = ? AND this.NUNOTA = ? AND this.TIPO <> 'C' AND this.TIPO <> 'M'", new Object[]{ nuFin, nuNota }));
		boolean isDiferent = false;
		boolean result = true;
		for(PersistentLocalEntity transferenciaEntity : transferencias) {
			DynamicVO transferenciaVO = (DynamicVO)transferenciaEntity.getValueObject();
			if("R".equals(transferenciaVO.asString("STATUS"))) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E00972", new Exception("Solicitação de Liberação de Meta/Orçamento foi reprovada."));
			}

			isDiferent = false;
			// Reflection maps each public field of ParametrosTGFMET to a property by dropping the
			// three-letter prefix and upper-casing the rest: parCodCenCus becomes CODCENCUS and
			// parDtRef becomes DTREF. BigDecimal.equals also compares scale, so 5 and 5.00 count
			// as different.
			for(Field field: parTGFMET.getClass().getFields()) {
				String fieldName = field.getName();
				fieldName = fieldName.substring(3);
				fieldName = fieldName.toUpperCase();
				if(transferenciaVO.containsProperty(fieldName) && !transferenciaVO.getProperty(fieldName).equals(field.get(parTGFMET))) {
					isDiferent = true;
				}
			}

			// A row for other parameters is left untouched unless it is approved, since approved
			// rows fix the budget fields.
			if(isDiferent) {
				if("A".equals(transferenciaVO.asString("STATUS"))) {
					throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E00974", new Exception("Solicitação de Liberação de Orçamento já foi aprovada.\nCampos que influenciam no Orçamento não podem ser modificados."));
				}
				continue;
			}

			//Se o registro já foi aprovado, então o valor tem que ser igual ao informado, caso o contrário -> erro.
			//Se o registro não foi aprovado, então o valor tem que ser atualizado.
			if("A".equals(transferenciaVO.asString("STATUS")) && transferenciaVO.asDouble("VALOR") != this.valor) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E00973", new Exception("Valor aprovado diferente do valor informado."));
			}

			// Pending rows follow the current share value, rounded to cents.
			if("P".equals(transferenciaVO.asString("STATUS"))) {
				transferenciaVO.setProperty("VALOR", BigDecimalUtil.getRounded(new BigDecimal(this.valor), 2));
				transferenciaEntity.setValueObject(transferenciaVO);
			}

			// Any matching row means the request already exists, so no new row is created.
			result = false;
		}

		if(result){
			// The new row starts from the entity defaults, and every parameter field with a
			// matching property is copied into it.
			DynamicVO transferenciaVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("Transferencia");

			for(Field field: parTGFMET.getClass().getFields()) {
				String fieldName = field.getName();
				fieldName = fieldName.substring(3);
				fieldName = fieldName.toUpperCase();
				if(transferenciaVO.containsProperty(fieldName)) {
					transferenciaVO.setProperty(fieldName, field.get(parTGFMET));
				}
			}

			transferenciaVO.setProperty("NUNOTA", this.nuNota);
			transferenciaVO.setProperty("NUFIN", this.nuFin);
			transferenciaVO.setProperty("SEQUENCIAITE", BigDecimal.ZERO);
			transferenciaVO.setProperty("SEQUENCIA", BigDecimal.valueOf(this.sequenciaRateio));
			// VALOR holds the requested part to four decimals, while VLRDESDOB keeps the whole
			// entry amount.
			transferenciaVO.setProperty("VALOR", BigDecimalUtil.getRounded(solicitado, 4));
			transferenciaVO.setProperty("VLRDESDOB", this.valorDesdob);
			transferenciaVO.setProperty("SINAL", BigDecimal.ONE);
			transferenciaVO.setProperty("CODTIPOPER", this.codTipOper);
			transferenciaVO.setProperty("STATUS", "P");
			transferenciaVO.setProperty("TIPO", "I");

			// DIA is the day of month of DTREF for period 0, 1 for period 10, and 0 otherwise.
			if(rsetTGMCFG.getInt("PERIODO")==0) {
				Calendar c = new GregorianCalendar();
				c.setTime(transferenciaVO.asTimestamp("DTREF"));
				transferenciaVO.setProperty("DIA", BigDecimal.valueOf(c.get(Calendar.DAY_OF_MONTH)));
			}
			else if(rsetTGMCFG.getInt("PERIODO")==10){
				transferenciaVO.setProperty("DIA", BigDecimal.ONE);
			}
			else{
				transferenciaVO.setProperty("DIA", BigDecimal.ZERO);
			}
			//capturar CODUSU referente ao código centro de custo específico.


			if(temCeu){
				// With TSICEU data, the responsible-user query needs a company. It is taken from
				// the entry (falling back to codEmp when the entry is not found), else from the
				// note, else zero.
				if(this.nuFin!=null && this.nuFin.intValue()>0){
					try{
						DynamicVO finVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{ this.nuFin });
						sqlUsuResp.setNamedParameter("CODEMP", finVO.asBigDecimal("CODEMP"));
					} catch(FinderException ex){
						sqlUsuResp.setNamedParameter("CODEMP", this.codEmp);
					}
				}
				else if(this.nuNota!=null && this.nuNota.intValue()>0){
					DynamicVO notaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{ this.nuNota });
					sqlUsuResp.setNamedParameter("CODEMP", notaVO.asBigDecimal("CODEMP"));
				}
				else{
					sqlUsuResp.setNamedParameter("CODEMP", BigDecimal.ZERO);
				}
			}

			BigDecimal ultimoCodUsuResp = BigDecimal.ZERO;
			BigDecimal grauUsuResp = BigDecimal.ZERO;

			// A responsible user is looked up only when the row has a result centre; otherwise
			// CODUSULIB and GRAU stay zero.
			if(transferenciaVO.asInt("CODCENCUS")!=0){
				sqlUsuResp.setNamedParameter("CODCENCUS",transferenciaVO.asBigDecimal("CODCENCUS"));
				ResultSet rsUsuResp = sqlUsuResp.executeQuery();
				if(rsUsuResp.next()) {
					ultimoCodUsuResp = rsUsuResp.getBigDecimal("CODUSURESP");
					grauUsuResp = rsUsuResp.getBigDecimal("GRAU");
					// When the first row has no responsible user, each later row that also lacks
					// one makes the query run again for its parent result centre, climbing the
					// hierarchy. A row with a user ends the walk.
					if(rsUsuResp.getInt("CODUSURESP")==0){
						while(rsUsuResp.next()){
							if(rsUsuResp.getInt("CODUSURESP")!=0)
								break;
							else{
								ultimoCodUsuResp = rsUsuResp.getBigDecimal("CODUSURESP");
								grauUsuResp = rsUsuResp.getBigDecimal("GRAU");
								BigDecimal cencusPai = rsUsuResp.getBigDecimal("CODCENCUSPAI");
								rsUsuResp.close();
								sqlUsuResp.setNamedParameter("CODCENCUS", cencusPai);
								rsUsuResp = sqlUsuResp.executeQuery();
							}
						}
					}
				}
				// No responsible user found along the walk stops the insert.
				if(ultimoCodUsuResp.intValue()==0){
					throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E00975", new Exception("Não existe responsável configurado p/liberar Orçamento para o C.R. " + transferenciaVO.asBigDecimal("CODCENCUS")));
				}
			}
			transferenciaVO.setProperty("CODUSULIB", ultimoCodUsuResp);
			transferenciaVO.setProperty("GRAU", grauUsuResp);

			// The note's AD_REQUISIT becomes CODUSU of the row, when that column exists and is
			// filled.
			if(BigDecimalUtil.getValueOrZero(nuNota).intValue()>0){
				DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{ this.nuNota });
				if(DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))){
					transferenciaVO.setProperty("CODUSU", cabVO.asBigDecimal("AD_REQUISIT"));
				}
			}

			dwfEntityFacade.createEntity("Transferencia", (EntityVO)transferenciaVO);
		}

		return false;
	}

	/**
	 * Método que identifica se existe configuração de Meta/Orçamento ativa, guardando o resultado na sessão.
	 *
	 * @return true se existe configuração ativa
	 */
	public static boolean temMetas() throws Exception
	{
		Boolean result = null;

		// Cache key in the session. When no session exists, the query runs on every call and
		// nothing is stored.
		String cacheKey = Metas.class.toString() + ":temMetas.cache";
		if(JapeSession.hasCurrentSession()) {
			result = (Boolean)JapeSession.getProperty(cacheKey);
		}

		// A cached Boolean, true or false, is returned without touching the database.
		if( result != null ) {
			return result;
		}

		JdbcWrapper jdbc = null;
		NativeSql sqlTemMetas = null;

		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sqlTemMetas = new NativeSql( jdbc );

			// Any active configuration whose message type is L, A or S and whose date type is not
			// B counts.
			sqlTemMetas.appendSql( " SELECT DISTINCT 1 " );
			sqlTemMetas.appendSql( " FROM TGMCFG CFG " );
			sqlTemMetas.appendSql( " WHERE CFG.ATIVO = 'S' " );
			sqlTemMetas.appendSql( "   AND CFG.TIPOMSG IN ('L', 'A','S') " );
			sqlTemMetas.appendSql( "   AND CFG.TIPODATA <> 'B' " );

			result = sqlTemMetas.executeQuery().next();
		}
		finally
		{
			NativeSql.releaseResources( sqlTemMetas );
			JdbcWrapper.closeSession( jdbc );
		}

		if(JapeSession.hasCurrentSession()) {
			JapeSession.putProperty(cacheKey, result);
		}

		return result;
	}

	/**
	 * Método que identifica o status da aprovação / reprovação da Solicitação de Liberação de Meta/Orçamento para uma nota.
	 *
	 * @return StatusAprovacao Objeto com as informações necessárias para a validação.
	 */
	public static StatusAprovacao getStatusAprovacao(BigDecimal nuChave, String strTipo) throws Exception
	{
		// The fields stay null when the entry or note has no request rows joined to a user.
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
			// Only non-commitment, non-M request rows with SINAL 1, whose liberating user exists
			// in TSIUSU, are read.
			sqlTemAprovReprov.appendSql(" WHERE TRA.TIPO <> 'M' ");
			sqlTemAprovReprov.appendSql("   AND TRA.TIPO <> 'C' ");
			sqlTemAprovReprov.appendSql("   AND TRA.CODUSULIB = USU.CODUSU ");
			sqlTemAprovReprov.appendSql("   AND TRA.SINAL = 1");

			// E looks rows up by note; any other value looks them up by financial entry.
			if("E".equals(strTipo)) {
				sqlTemAprovReprov.appendSql(" AND TRA.NUNOTA = :NU ");
			} else {
				sqlTemAprovReprov.appendSql(" AND TRA.NUFIN = :NU ");
			}

			// Descending status order puts R before P before A, so the first row decides. Any
			// rejected row gives R, otherwise a pending row gives P, and only all-approved rows
			// give A.
			sqlTemAprovReprov.appendSql(" ORDER BY TRA.STATUS DESC ");

			sqlTemAprovReprov.setNamedParameter("NU", nuChave);
			rs = sqlTemAprovReprov.executeQuery();

			if (rs.next()){
				String status = rs.getString("STATUS");
				String liberador = rs.getString("NOMEUSU");
				BigDecimal codUsuLib = rs.getBigDecimal("CODUSULIB");

				// An empty status means no request (S); R and A pass through, and any other value
				// becomes P.
				if(StringUtils.getEmptyAsNull(status) == null) { // Sem Solicitação
					status = "S";
				} else if("R".equals(status)) {
					status = "R";
				} else if ("A".equals(status)) {
					status = "A";
				} else {
					status = "P";

					while(rs.next()) {
						if("P".equals(status)) {
							continue;
						}

						status = "E";
						break;
					}
				}

				// Liberator name and code come from that first row; a missing name shows as <Sem
				// Liberador>.
				statusAprov.nomeLiberador = (liberador != null ? liberador.trim() : "<Sem Liberador>");
				statusAprov.statusAprovacao = status;
				statusAprov.codUsuLiberador = codUsuLib;
			}
		}
		finally
		{
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sqlTemAprovReprov);
			JdbcWrapper.closeSession(jdbc);
		}

		return statusAprov;
	}

	/**
	 * Método que valida se usa cascata de liberação de meta...
	 * @param cabVO VO do cabecalho com os parâmetros liberados.
	 * @throws Exception
	 */
	public static boolean isValidarMetas(DynamicVO cabVO) throws Exception {
		DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
		// Validation is needed when the cascade parameter is on, when the operation type's
		// ATUALFIN is -1, or when TIPMOV is J or Q.
		boolean temLiberacaoCascata = (Boolean)MGECoreParameter.getParameter("com.usar.liberacao.cascata");
		return temLiberacaoCascata || tipoOperacaoVO.asInt("ATUALFIN") == -1 || "J-Q".indexOf(cabVO.asString("TIPMOV")) > -1;
	}

	/**
	 * Método que identifica se a nota deve ser bloqueada para edição com base no status de aprovação do processo de liberação de Metas/Orçamentos.
	 * @param cabVO VO do cabecalho com os parâmetros liberados.
	 * @throws Exception
	 */
	public static void validarStatusAprovacao(DynamicVO cabVO) throws Exception {
		StatusAprovacao statusAprov = getStatusAprovacao(cabVO.asBigDecimal("NUNOTA"), "E");

		// Only an approved request blocks edits, and user 0 and the user who approved may still
		// change the note.
		if("A".equals(statusAprov.statusAprovacao)) {
			AuthenticationInfo authUsuLogado = AuthenticationInfo.getCurrentOrNull();
			if(authUsuLogado != null && (BigDecimal.ZERO.equals(authUsuLogado.getUserID()) || authUsuLogado.getUserID().equals(statusAprov.codUsuLiberador))) {
				return;
			}

			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E00976", new Exception("Solicitação de Liberação de Orçamento foi aprovada, nota não pode ser alterada."));
		}
	}

    /**
     * Builds the parameter set for one configuration row. Each dimension comes from the instance
     * fields only when the configuration uses it, and is zero or a blank otherwise. Region and
     * profile are truncated to their substitute level, and the reference date is moved to the
     * start of the configured period.
     */
    private ParametrosTGFMET buildParametrosMeta(ResultSet rsetTGMCFG, Map<String, CampoSubstituto> campoSubstitutoPorCampo) throws SQLException, Exception {
        int codGer = 0;
        int codCid = 0;
        int codUF = 0;
        int codPais = 0;
        int codTipParc = 0;
        int codRegParc = 0;

        // The default reference date is the negotiation day with the time cleared.
        Timestamp datDtRef = new Timestamp(TimeUtils.clearTime(dtNeg.getTime()));

        // Period 10 (single interval) cannot be handled here; financial-type metas get a more
        // specific message.
        if (rsetTGMCFG.getInt("PERIODO") == 10 && "F".equals(rsetTGMCFG.getString("TIPMETA"))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00978", new Exception("Sistema n\u00e3o preparado para utilizar tipo de meta Financeiro e Per\u00edodicidade Intervalo \u00danico"));
        }
        if (rsetTGMCFG.getInt("PERIODO") == 10) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00977", new Exception("Sistema n\u00e3o preparado para utilizar Per\u00edodicidade Intervalo \u00danico"));
        }

        // V uses the due date, L the movement date, E the delivery/exit date; any other TIPODATA
        // keeps the negotiation date.
        if ("V".equals(rsetTGMCFG.getString("TIPODATA"))) {
            datDtRef = new Timestamp(TimeUtils.clearTime(dtVenc.getTime()));
        } else if ("L".equals(rsetTGMCFG.getString("TIPODATA"))) {
            datDtRef = new Timestamp(TimeUtils.clearTime(dtMov.getTime()));
        } else if ("E".equals(rsetTGMCFG.getString("TIPODATA"))) {
            datDtRef = new Timestamp(TimeUtils.clearTime(dtEntSai.getTime()));
        }

        // The manager comes from the Gerente record keyed by codVend; codGer is still zero at this
        // point.
        if (rsetTGMCFG.getInt("CODGER") != 0 && codGer == 0) {
            DynamicVO gerenteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Gerente", new Object[]{codVend});
            codGer = gerenteVO.asInt("CODGER");
        }

        // Location and profile dimensions need the partner, its city and the city's federative
        // unit. A city without a federative unit aborts, naming the city code.
        if ((rsetTGMCFG.getInt("REGIAO") != 0) || (rsetTGMCFG.getInt("CIDADE") != 0) || (rsetTGMCFG.getInt("UF") != 0) || (rsetTGMCFG.getInt("PAIS") != 0) || (rsetTGMCFG.getInt("PERFIL") != 0)) {
            if (codCid == 0) {
                DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{codParc});

                codCid = parceiroVO.asInt("CODCID");
                codTipParc = parceiroVO.asInt("CODTIPPARC");
                codRegParc = parceiroVO.asInt("CODREG");

                DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", Integer.valueOf(codCid));
                DynamicVO unidadeFererativaVO = cidadeVO.asDymamicVO("UnidadeFederativa");

                if (unidadeFererativaVO == null) {
                    throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00979", new IllegalStateException("N\u00e3o h\u00e1 Unidade Federativa cadastrada para a cidade: " + codCid));
                }

                codUF = unidadeFererativaVO.asInt("CODUF");
                codPais = unidadeFererativaVO.asInt("CODPAIS");

            }
        }

        // A region already set on the instance, from the note's partner, takes precedence over the
        // partner region read above.
        if ((codReg != null) && (codReg.intValue() != 0)) {
            codRegParc = codReg.intValue();
        }

        // Only PERFIL and REGIAO are truncated here, since aplicaGrausCamposSubstitutos already
        // applied the other substitutes to the instance fields. Example: region 1020304 with
        // divisor 1000 becomes 1020000.
        for (String campo : campoSubstitutoPorCampo.keySet()) {
            CampoSubstituto campoSubstituto = campoSubstitutoPorCampo.get(campo);
            String nomeCampoSubstituto = campoSubstituto.nome;
            int grau = campoSubstituto.grau;


            if (("PERFIL".equals(campo)) && (nomeCampoSubstituto.indexOf("CODTIPPARC") != -1)) {
                codTipParc = (int) ((codTipParc / divGrauPerfils[grau]) * divGrauPerfils[grau]);
            } else if (("REGIAO".equals(campo)) && (nomeCampoSubstituto.indexOf("CODREG") != -1)) {
                codRegParc = (int) ((codRegParc / divGrauRegiaos[grau]) * divGrauRegiaos[grau]);
            }

        }


        // valorOuZero returns zero when the configuration position is 0, and otherwise the value
        // with null read as zero.
        ParametrosTGFMET parTGFMET = new ParametrosTGFMET();

        parTGFMET.parCodMeta = rsetTGMCFG.getBigDecimal("CODMETA");
        // The reference date is moved to the start of the configured period through
        // TimeUtils.getInicioPeriodo.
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
        // An unused brand or lot control becomes a single space; a used but null one becomes an
        // empty string.
        parTGFMET.parMarca = valorOuBranco(rsetTGMCFG.getInt("MARCA"), marca);
        parTGFMET.parControle = valorOuBranco(rsetTGMCFG.getInt("CONTROLE"), controle);
        parTGFMET.parCodGrupoNat = valorOuZero(rsetTGMCFG.getInt("GRUPONAT"), codGrupoNat);

        return parTGFMET;
    }

    /**
     * Recupera os campos substitutos da tabela TGMSUB para a meta especificada
     *
     * @return um Map com os campos substitutos indexados pelo nome do campo
     */
    public Map<String, CampoSubstituto> carregaCamposSubstitutos(BigDecimal codigoMeta, ParametrosTGFMET parTGFMET) throws Exception {
        // Restores the four code fields from par before the substitutes truncate them again, then
        // loads the substitutes.
        codGrupoProd = BigDecimalUtil.getValueOrZero(parTGFMET.parCodGrupoProd);
        codCenCus = BigDecimalUtil.getValueOrZero(parTGFMET.parCodCenCus);
        codNat = BigDecimalUtil.getValueOrZero(parTGFMET.parCodNat);
        codProj = BigDecimalUtil.getValueOrZero(parTGFMET.parCodProj);

        return carregaCamposSubstitutos(codigoMeta);
    }

    /**
     * Recupera os campos substitutos da tabela TGMSUB para a meta especificada
     *
     * @return um Map com os campos substitutos indexados pelo nome do campo
     */
    private Map<String, CampoSubstituto> carregaCamposSubstitutos(BigDecimal codigoMeta) throws Exception {
        // Substitute map for the meta, from the cache or from TGMSUB. Rows without a substitute
        // name are skipped, and the keys are the trimmed CODCAMPO values.
        Map<String, CampoSubstituto> campoSubstitutoPorCampo = cacheCampos.getCamposSubstitutos(codigoMeta);
        if (campoSubstitutoPorCampo == null) {
            ResultSet rsetTGMSUB = null;
            try {
                // busco o cursor que contem os campos substitutos da meta especificada
                sqlTGMSUB.cleanParameters();
                sqlTGMSUB.setNamedParameter("CODMETA", codigoMeta);
                rsetTGMSUB = sqlTGMSUB.executeQuery();

                campoSubstitutoPorCampo = new HashMap<String, CampoSubstituto>();
                while (rsetTGMSUB.next()) {
                    String nomeCampoSubstituto = rsetTGMSUB.getString("CAMPOSUBSTITUTO");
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
            // An empty map is cached too, so a meta without substitutes queries TGMSUB only once
            // per instance.
            cacheCampos.putCamposSubstitutos(codigoMeta, campoSubstitutoPorCampo);
        }

        // Applied on every call, cached or not, because the truncation works on the current
        // instance fields.
        aplicaGrausCamposSubstitutos(campoSubstitutoPorCampo);

        return campoSubstitutoPorCampo;
    }

    /**
     * Aplica os graus encontrados nos campos substitutos
     */
    private void aplicaGrausCamposSubstitutos(Map<String, CampoSubstituto> campoSubstitutoPorCampo) {
        // Truncates each of the four codes to the level of its substitute, when the substitute
        // name contains the matching column. CR 1020304 at a level whose divisor is 100 becomes
        // 1020300.
        for (String campo : campoSubstitutoPorCampo.keySet()) {
            CampoSubstituto campoSubstituto = campoSubstitutoPorCampo.get(campo);
            String nomeCampoSubstituto = campoSubstituto.nome;
            int grau = campoSubstituto.grau;
            if (("GRUPO".equals(campo)) && (nomeCampoSubstituto.indexOf("CODGRUPOPROD") != -1)) {
                codGrupoProd = BigDecimal.valueOf((codGrupoProd.longValue() / divGrauGrupoProds[grau]) * divGrauGrupoProds[grau]);
            } else if (("CENTRORESULTADO".equals(campo)) && (nomeCampoSubstituto.indexOf("CODCENCUS") != -1)) {
                codCenCus = BigDecimal.valueOf((codCenCus.longValue() / divGrauCRs[grau]) * divGrauCRs[grau]);
            } else if (("NATUREZA".equals(campo)) && (nomeCampoSubstituto.indexOf("CODNAT") != -1)) {
                codNat = BigDecimal.valueOf((codNat.longValue() / divGrauNats[grau]) * divGrauNats[grau]);
            } else if (("PROJETO".equals(campo)) && (nomeCampoSubstituto.indexOf("CODPROJ") != -1)) {
                codProj = BigDecimal.valueOf((codProj.longValue() / divGrauProjs[grau]) * divGrauProjs[grau]);
            }
        }
    }

    /**
     * Inicializa as queries usadas pelas metas
     */
    public void inicializaQueries(JdbcWrapper jdbc) throws Exception {

        // Each call replaces the shared statements with new ones on the given connection and
        // re-reads the database user and TSICEU. validaMetas, atualizarCompromisso,
        // validarCompromisso and atualizarCompromissoFin call it before they use the statements.
        sqlTGMCFG = new NativeSql(jdbc);
        sqlTGMCFG.setReuseStatements(true);
        sqlTGMCFG.loadSql(getClass(), "Metas_queTGMCFG.sql");

        sqlTGFMET = new NativeSql(jdbc);
        sqlTGFMET.setReuseStatements(true);
        sqlTGFMET.loadSql(getClass(), "Metas_queTGFMET.sql");

        // sql com os campos substitutos da meta
        sqlTGMSUB = new NativeSql(jdbc);
        sqlTGMSUB.setReuseStatements(true);
        // Substitute query: only rows with a non-zero level and a substitute name.
        sqlTGMSUB.appendSql("SELECT CODCAMPO, CAMPOSUBSTITUTO, GRAU ");
        sqlTGMSUB.appendSql("FROM TGMSUB ");
        sqlTGMSUB.appendSql("WHERE CODMETA = :CODMETA ");
        sqlTGMSUB.appendSql("AND GRAU <> 0 ");
        sqlTGMSUB.appendSql("AND CAMPOSUBSTITUTO IS NOT NULL ");

        // The database user is read only for dialect code 1, where vlrRealizado needs it as a
        // prefix.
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

        // Se existe CEU, ativa o trecho comentado do SQL de usuario responsavel
        NativeSql sqlTemCEU = new NativeSql(jdbc);
        sqlTemCEU.appendSql("SELECT COUNT(CODCENCUS) AS QTD FROM TSICEU");
        ResultSet rs = sqlTemCEU.executeQuery();
        // When TSICEU has any row, the marker strings around the optional block of the
        // responsible-user SQL are blanked, which activates that block.
        if (rs.next() && rs.getInt(1) > 0) {
            temCeu = true;
            StringUtils.replaceString("/* alterado no fonte", "", sqlUsuResp.getSqlBuf());
            StringUtils.replaceString("alterado no fonte */", "", sqlUsuResp.getSqlBuf());
        }
        rs.close();

        // The remaining statements load from SQL files next to this class and reuse their prepared
        // statements.
        sqlInd = new NativeSql(jdbc, this.getClass(), "Metas_queInd.sql");
        sqlInd.setReuseStatements(true);

        sqlTGMTRAOrig = new NativeSql(jdbc, this.getClass(), "Metas_queTGMTRAOrig.sql");
        sqlTGMTRAOrig.setReuseStatements(true);

        sqlUpdDtRefCompromisso = new NativeSql(jdbc, this.getClass(), "Metas_updDtRefCompromisso.sql");
        sqlUpdDtRefCompromisso.setReuseStatements(true);

        sqlUpdValorCompromisso = new NativeSql(jdbc, this.getClass(), "Metas_updValorCompromisso.sql");
        sqlUpdValorCompromisso.setReuseStatements(true);
    }

    /**
     * Lê os parâmetros que armazena as máscaras dos campos.
     *
     * @throws Exception Gerada por algum método nele contido.
     */
    public void inicializaMascaras() throws Exception {
        // Runs once per instance, deriving each divisor array from the matching mask parameter.
        if (!mascarasInicializadas) {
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
     * Checa a partir de parâmetros se há alguma aprovação.
     *
     * @return <code>true</code> se houverem aprovações, <code>false</code> em caso contrário.
     * @throws Exception Gerada por algum método nele contido
     */
    public static boolean temNivAprov() throws Exception {
        // True when any of the three approval parameters is non-zero; null counts as zero.
        return BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.aprov.suplementacao.orcamento")).intValue() != 0 ||
                BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.aprov.antecipacao.orcamento")).intValue() != 0 ||
                BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.aprov.transferencia.orcamento")).intValue() != 0;
    }

   private String montaMensagem(ParametrosTGFMET parTGFMET) throws Exception {
      // Builds extra description lines for the non-zero dimensions. Finder lookups take only
      // active records, and a primary-key lookup that finds nothing is skipped silently.
      StringBuffer msg = new StringBuffer();
      if (parTGFMET.parCodProd.intValue() != 0) {
         try {
            DynamicVO empresaVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{parTGFMET.parCodProd});
            msg.append("\nEmpresa: ").append(empresaVO.asString("NOMEFANTASIA"));
         } catch (FinderException ignored) {
         }
      }

      if (parTGFMET.parCodCenCus.intValue() != 0) {
         // Result centres count when they are active or synthetic (ANALITICO N).
         Collection<?> custos = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CentroResultado", "this.CODCENCUS = ? and (this.ATIVO = 'S' OR this.ANALITICO = 'N')", new Object[]{parTGFMET.parCodCenCus}));
         if (!custos.isEmpty()) {
            DynamicVO cenCusVO = (DynamicVO)custos.iterator().next();
            msg.append("\nC.R.: ").append(cenCusVO.asString("DESCRCENCUS"));
         }
      }

      if (parTGFMET.parCodNat.intValue() != 0) {
         Collection<?> naturezas = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Natureza", "this.CODNAT = ? and this.ATIVA = 'S'", new Object[]{parTGFMET.parCodNat}));
         if (!naturezas.isEmpty()) {
            DynamicVO naturezaVO = (DynamicVO)naturezas.iterator().next();
            msg.append("\nNatureza: ").append(naturezaVO.asString("DESCRNAT"));
         }
      }

      if (parTGFMET.parCodProj.intValue() != 0) {
         Collection<?> projetos = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Projeto", "this.CODPROJ = ? and this.ATIVO = 'S'", new Object[]{parTGFMET.parCodProj}));
         if (!projetos.isEmpty()) {
            DynamicVO projetoVO = (DynamicVO)projetos.iterator().next();
            msg.append("\nProjeto: ").append(projetoVO.asString("IDENTIFICACAO"));
         }
      }

      if (parTGFMET.parCodParc.intValue() != 0) {
         Collection<?> parceiros = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Parceiro", "this.CODPARC = ? and this.ATIVO = 'S'", new Object[]{parTGFMET.parCodParc}));
         if (!parceiros.isEmpty()) {
            DynamicVO parceiroVO = (DynamicVO)parceiros.iterator().next();
            msg.append("\nParceiro: ").append(parceiroVO.asString("NOMEPARC"));
         }
      }

      if (parTGFMET.parCodReg.intValue() != 0) {
         Collection<?> regioes = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Regiao", "this.CODREG = ? and this.ATIVA = 'S'", new Object[]{parTGFMET.parCodReg}));
         if (!regioes.isEmpty()) {
            DynamicVO regiaoVO = (DynamicVO)regioes.iterator().next();
            msg.append("\nRegi\u00e3o: ").append(regiaoVO.asString("NOMEREG"));
         }
      }

      if (parTGFMET.parCodVend.intValue() != 0) {
         Collection<?> vendedores = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Vendedor", "this.CODVEND = ? and this.ATIVO = 'S'", new Object[]{parTGFMET.parCodVend}));
         if (!vendedores.isEmpty()) {
            DynamicVO vendedorVO = (DynamicVO)vendedores.iterator().next();
            msg.append("\nVendedor: ").append(vendedorVO.asString("APELIDO"));
         }
      }

      if (parTGFMET.parCodProd.intValue() != 0) {
         try {
            DynamicVO produtoVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{parTGFMET.parCodProd});
            msg.append("\nProduto: ").append(produtoVO.asString("DESCRPROD"));
         } catch (FinderException ignored) {
         }
      }

      if (parTGFMET.parCodGrupoProd.intValue() != 0) {
         try {
            DynamicVO grupoProdutoVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("GrupoProduto", new Object[]{parTGFMET.parCodGrupoProd});
            msg.append("\nProduto: ").append(grupoProdutoVO.asString("DESCRGRUPOPROD"));
         } catch (FinderException ignored) {
         }
      }

      if (parTGFMET.parCodCid.intValue() != 0) {
         try {
            DynamicVO cidadeVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[]{parTGFMET.parCodCid});
            // The federative unit is appended after the city name only when the city has one.
            if (cidadeVO.getProperty("UF") != null) {
               DynamicVO ufVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa", new Object[]{cidadeVO.getProperty("UF")});
               msg.append("\nCidade: ").append(cidadeVO.asString("NOMECID").trim()).append(" - ").append(ufVO.asString("UF"));
            } else {
               msg.append("\nCidade: ").append(cidadeVO.asString("NOMECID").trim());
            }
         } catch (FinderException ignored) {
         }
      }

      if (parTGFMET.parCodUf.intValue() != 0) {
         try {
            DynamicVO ufVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa", new Object[]{parTGFMET.parCodUf});
            msg.append("\nUF: ").append(ufVO.asString("DESCRICAO"));
         } catch (FinderException ignored) {
         }
      }

      if (parTGFMET.parCodPais.intValue() != 0) {
         try {
            DynamicVO paisVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Pais", new Object[]{parTGFMET.parCodPais});
            msg.append("\nPa\u00eds: ").append(paisVO.asString("DESCRICAO"));
         } catch (FinderException ignored) {
         }
      }

      if (parTGFMET.parCodTipParc.intValue() != 0) {
         try {
            DynamicVO perfilVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Perfil", new Object[]{parTGFMET.parCodTipParc});
            msg.append("\nGerente: ").append(perfilVO.asString("DESCRTIPPARC"));
         } catch (FinderException ignored) {
         }
      }

      if (parTGFMET.parCodLocal.intValue() != 0) {
         try {
            DynamicVO localVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("LocalFinanceiro", new Object[]{parTGFMET.parCodLocal});
            msg.append("\nLocal: ").append(localVO.asString("DESCRLOCAL"));
         } catch (FinderException ignored) {
         }
      }

      if (StringUtils.getEmptyAsNull(parTGFMET.parMarca) != null) {
         msg.append("\nMarca: ").append(parTGFMET.parMarca);
      }

      if (StringUtils.getEmptyAsNull(parTGFMET.parControle) != null) {
         msg.append("\nControle: ").append(parTGFMET.parControle);
      }

      if (parTGFMET.parCodGrupoNat.intValue() != 0) {
         msg.append("\nGrupo de Natureza: ").append(parTGFMET.parCodGrupoNat);
      }

      return msg.toString();
   }

   private String filtroOpcional(String campo, String condicao, BigDecimal conteudo, ResultSet rsetQueTGFCME, Map<String, CampoSubstituto> campoSubstitutoPorCampo) throws Exception {
      // Returns an empty filter when the configuration does not use the field. Otherwise it
      // returns an equality on the substitute column when one exists, or condicao followed by the
      // value, such as ' AND FIN.CODNAT = 3010000'. Null values become zero.
      if (rsetQueTGFCME.getInt(campo) == 0) {
         return "";
      } else {
         String strAux = null;
         conteudo = BigDecimalUtil.getValueOrZero(conteudo);
         if (campoSubstitutoPorCampo.get(campo) != null) {
            strAux = " AND " + campoSubstitutoPorCampo.get(campo).nome + " = " + conteudo + ' ';
         }

         return strAux == null ? condicao + conteudo : strAux;
      }
   }

   private Timestamp getEndOfDayTime(Timestamp date) {
      // Moves the time to 23:59:59 of the same day and keeps the milliseconds: 08:15:00.250
      // becomes 23:59:59.250.
      Calendar cal = new GregorianCalendar();
      cal.setTimeInMillis(date.getTime());
      // HOUR_OF_DAY, MINUTE and SECOND
      cal.set(11, 23);
      cal.set(12, 59);
      cal.set(13, 59);
      return new Timestamp(cal.getTimeInMillis());
   }

   /**
    * Non-accumulated variant.
    */
   private double getRealReq(ParametrosTGFMET parTGFMET, ResultSet rsetQueTGFCME, StringBuffer queRealFin, BigDecimal nuNota) throws Exception {
      return this.getRealReq(parTGFMET, rsetQueTGFCME, queRealFin, nuNota, false);
   }

   private double getRealReq(ParametrosTGFMET parTGFMET, ResultSet rsetQueTGFCME, StringBuffer queRealFin, BigDecimal nuNota, boolean ehAcumulado) throws Exception {
      // Turns a financial query built by vlrRealizado into the matching query on note headers, for
      // operation types that do not update the financial module, and returns its VALOR. It edits a
      // copy, so the caller's text is left unchanged.
      StringBuffer queRealCab = new StringBuffer(queRealFin);
      // Filters marked SoFin only apply to TGFFIN, so they are blanked.
      StringUtils.replaceString("/* SoFin */ AND FIN.NUFIN <> ?", " ", queRealCab, false);
      StringUtils.replaceString("/* SoFin */ AND FIN.RECDESP = -1", " ", queRealCab, false);
      StringUtils.replaceString("/* SoFin */ AND FIN.PROVISAO = 'N'", " ", queRealCab, false);
      StringUtils.replaceString("/* SoFin */ AND (FIN.PROVISAO = 'N' OR FIN.DHBAIXA IS NULL)", " ", queRealCab, false);
      StringUtils.replaceString("/*BEGINTGMTRA*/", "/*BEGINTGMTRA", queRealCab, false);
      StringUtils.replaceString("/* SoFin */ AND nullValue(FIN.NUNOTA,0) <> ?", " ", queRealCab, false);
      // Table and column names are swapped while the alias FIN stays, so the rest of the text
      // still applies.
      StringUtils.replaceString("TGFFIN", "TGFCAB", queRealCab, true);
      if (!ehAcumulado) {
         // The value becomes VLRNOTA * sign * -1. RECDESP -1 gives +VLRNOTA and RECDESP 1 gives
         // -VLRNOTA; when RECDESP is neither, TIPMOV L gives -VLRNOTA and Q gives +VLRNOTA.
         StringUtils.replaceString("CASE WHEN FIN.VLRDESDOB = 0 THEN FIN.VLRALIBERAR ELSE FIN.VLRDESDOB END", "VLRNOTA * CASE WHEN TME.RECDESP = 1 OR TME.RECDESP = -1 THEN TME.RECDESP WHEN FIN.TIPMOV = 'L' THEN 1 WHEN FIN.TIPMOV = 'Q' THEN -1 ELSE 0 END * -1", queRealCab, true);
      } else {
         StringUtils.replaceString("FIN.VLRDESDOB", "VLRNOTA * CASE WHEN TME.RECDESP = 1 OR TME.RECDESP = -1 THEN TME.RECDESP WHEN FIN.TIPMOV = 'L' THEN 1 WHEN FIN.TIPMOV = 'Q' THEN -1 ELSE 0 END * -1", queRealCab, true);
      }

      StringUtils.replaceString("FIN.NUFIN", "FIN.NUNOTA", queRealCab, true);
      StringUtils.replaceString("FIN.DHMOV", "FIN.DTNEG", queRealCab, true);
      StringUtils.replaceString("FIN.DTVENC", "FIN.DTNEG", queRealCab, true);
      JdbcWrapper jdbcWrapper = null;

      try {
         jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
         NativeSql sql = new NativeSql(jdbcWrapper);
         Timestamp dtInit = parTGFMET.parDtRef;
         Timestamp dtFim = this.getEndOfDayTime(TimeUtils.getInicioPeriodo(parTGFMET.parDtRef, rsetQueTGFCME.getInt("PERIODO")));
         sql.setNamedParameter("DTINI", dtInit);
         sql.setNamedParameter("DTFIM", dtFim);
         // After the rewrites, only two positional markers remain outside the commented block:
         // TME.CODMETA and the NUNOTA filter appended next. The two parameters are therefore added
         // in that order.
         sql.addParameter(parTGFMET.parCodMeta);
         queRealCab.append(" AND FIN.NUNOTA <> ? ");
         sql.addParameter(nuNota);
         // Rateio rows of notes use ORIGEM E.
         StringUtils.replaceString("ORIGEM = 'F'", "ORIGEM = 'E'", queRealCab, true);
         // Counts only confirmed notes (STATUSNOTA L) whose operation-type version does not update
         // the financial module. A TIPMOV J note counts only while pending, unless its type has a
         // sign and is not a commitment.
         queRealCab.append(" AND EXISTS (SELECT 1 FROM TGFTOP T WHERE T.CODTIPOPER = FIN.CODTIPOPER AND T.DHALTER = FIN.DHTIPOPER AND T.ATUALFIN = 0)");
         queRealCab.append(" AND FIN.STATUSNOTA = 'L'");
         queRealCab.append(" AND (FIN.PENDENTE = 'S' OR FIN.TIPMOV <> 'J' OR (TME.RECDESP <> 0 AND TME.COMPROMISSO = 'N'))");
         // With approval levels, notes that have non-rejected, non-zero commitment rows are left
         // out.
         if (temNivAprov()) {
            queRealCab.append(" AND NOT EXISTS (SELECT 1 FROM TGMTRA TRA WHERE TRA.NUNOTA = FIN.NUNOTA AND TRA.STATUS <> 'R' AND TRA.TIPO = 'C' AND TRA.VALOR <> 0)");
         }

         ResultSet rset = sql.executeQuery(queRealCab);
         double valor = 0.0D;
         if (rset.next()) {
            valor = rset.getDouble("VALOR");
         }

         return valor;
      } finally {
         JdbcWrapper.closeSession(jdbcWrapper);
      }
   }

   /**
    * An unused dimension gives a single space; a used one gives its value or an empty string.
    */
   private String valorOuBranco(int posicao, String valor) {
      if (posicao == 0) {
         return " ";
      } else {
         return valor == null ? "" : valor;
      }
   }

   private BigDecimal valorOuZero(int posicao, BigDecimal valor) {
      return posicao == 0 ? BigDecimal.ZERO : BigDecimalUtil.getValueOrZero(valor);
   }

   /**
    * Sums the commitment amounts from Metas_queSumCompromisso.sql for the meta parameters. It
    * leaves out the current note, or the current entry when there is no note.
    */
   public double vlrCompromisso(BigDecimal nuNota, BigDecimal nuFin, ParametrosTGFMET parTGFMET) throws Exception {
      JdbcWrapper jdbcWrapper = null;

      try {
         jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
         NativeSql sql = new NativeSql(jdbcWrapper);
         sql.loadSql(this.getClass(), "Metas_queSumCompromisso.sql");
         parTGFMET.setParametersByName(sql);
         // The key is written into the SQL text; when both keys are zero or null, nothing is
         // excluded.
         if (nuNota != null && nuNota.intValue() != 0) {
            sql.appendSql(" AND TRA.NUNOTA <> " + nuNota);
         } else if (nuFin != null && nuFin.intValue() != 0) {
            sql.appendSql(" AND TRA.NUFIN <> " + nuFin);
         }

         double compromisso = 0.0D;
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
    * Sums VALOR from Metas_queSumTra.sql for the meta parameters and the current note and entry;
    * zero when there is no row.
    */
   private double vlrExtras(ParametrosTGFMET parTGFMET) throws Exception {
      JdbcWrapper jdbcWrapper = null;

      try {
         jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
         NativeSql sql = new NativeSql(jdbcWrapper);
         sql.loadSql(this.getClass(), "Metas_queSumTra.sql");
         parTGFMET.setParametersByName(sql);
         sql.setNamedParameter("NUNOTA", this.nuNota);
         sql.setNamedParameter("NUFIN", this.nuFin);
         double extras = 0.0D;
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
    * Plain check: not accumulated and no yearly total.
    */
   public double vlrRealizado(ParametrosTGFMET parTGFMET, ResultSet rsetTGMCFG, BigDecimal nuNota, BigDecimal nuFin, Map<String, CampoSubstituto> campoSubstitutoPorCampo) throws Exception {
      return this.vlrRealizado(parTGFMET, rsetTGMCFG, nuNota, nuFin, campoSubstitutoPorCampo, false, null, null, false);
   }

	/**
	 * 
	 * Retorna o valor realizado ate uma data de referencia
	 * 
	 * @param parTGFMET
	 * @param rsetTGMCFG
	 * @param nuNota
	 * @param nuFin
	 * @param campoSubstitutoPorCampo
	 * @param calcularAno
	 * @param dtAnoIni
	 * @param dtAnoFim
	 * @param isAcumulado
	 * @return double
	 * @throws Exception
	 */
	public double vlrRealizado(ParametrosTGFMET parTGFMET, ResultSet rsetTGMCFG, BigDecimal nuNota, BigDecimal nuFin,
			Map<String, Metas.CampoSubstituto> campoSubstitutoPorCampo,
			boolean calcularAno, Timestamp dtAnoIni, Timestamp dtAnoFim, boolean isAcumulado) throws Exception {
		// Computes the realized amount for one meta and period. One TGFFIN query is built, then
		// rewritten by string replacement into up to four passes: entries without rateio, rateio
		// through automatic criteria, the note's rateio and the entry's own rateio. Each pass can
		// be followed by the note-based requisition query, and results add up in resultado and
		// vlrRealizado. Each replacement relies on the exact text left by the earlier ones.
		StringBuffer queTemTOPReq = new StringBuffer();
		queTemTOPReq.append("SELECT TME.CODMETA ");
		queTemTOPReq.append("FROM TGMTME TME ");
		queTemTOPReq.append("WHERE TME.CODMETA = ? ");
		// temReq means the meta includes an operation type with ATUALFIN 0, whose notes are
		// counted through getRealReq.
		queTemTOPReq.append("AND EXISTS (SELECT 1 FROM TGFTOP WHERE CODTIPOPER = TME.CODTIPOPER AND ATUALFIN = 0) ");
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
			// Parameters are cleared so the criteria query runs without the CODMETA bound above.
			sql.cleanParameters();

			rset = sql.executeQuery(queCriterio);
			if (rset.next()) {
				// Automatic criteria matter only without approval levels.
				temCriterio = !temNivAprov() && rset.getInt("QTD") > 0;
			}

			// Consulta financeiros
			StringBuffer queRealFin = new StringBuffer();
			// VALORBRUTO S converts each installment back to gross. The value is divided by the
			// note's net-to-gross ratio, and the entry's own retained taxes (TGFIMF, TIPIMP -1)
			// are added.
			if ("S".equals(rsetTGMCFG.getString("VALORBRUTO"))) {
				// Dialect code 1 calls two schema functions prefixed with strUsuarioBanco; other
				// dialects inline the same computation.
				if (jdbcWrapper.getDialect() == 1) {
					if (isAcumulado) {
						// Accumulated mode sums VLRDESDOB as stored; otherwise VLRALIBERAR
						// replaces a zero VLRDESDOB.
						queRealFin.append("SELECT SUM(FIN.VLRDESDOB / ");
					} else {
						queRealFin.append(
								"SELECT SUM(CASE WHEN FIN.VLRDESDOB = 0 THEN FIN.VLRALIBERAR ELSE FIN.VLRDESDOB END / ");
					}
					queRealFin.append("CASE WHEN FIN.NUNOTA > 0 THEN ").append(strUsuarioBanco)
							.append(".MULT_IMPOST_RETIDO_CAB(FIN.NUNOTA) ELSE 1 END + ");
					queRealFin.append(strUsuarioBanco).append(".MULT_IMPOST_RETIDO_FIN(FIN.NUFIN)) AS VALOR ");
				} else {
					if (isAcumulado) {
						queRealFin.append("SELECT SUM((FIN.VLRDESDOB / ");
					} else {
						queRealFin.append(
								"SELECT SUM((CASE WHEN FIN.VLRDESDOB = 0 THEN FIN.VLRALIBERAR ELSE FIN.VLRDESDOB END / ");
					}
					queRealFin.append("CASE WHEN FIN.NUNOTA > 0 ");
					queRealFin.append("THEN (SELECT (VLRNOTA / ");
					queRealFin.append("             (VLRNOTA /* ${IMP_RETIDO_NOTA} */ + "
							+ "nullValue((SELECT SUM(VALOR) FROM TGFIMN I WHERE I.NUNOTA = FIN.NUNOTA AND I.TIPIMP = -1),0))) ");
					// With this parameter, the note's retained INSS, IRF and ISS join the
					// denominator through the placeholder comment.
					if (MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota")) {
						StringUtils.replaceString("/* ${IMP_RETIDO_NOTA} */",
								" + CASE WHEN IRFRETIDO = 'S' THEN VLRINSS ELSE 0 END + "
										+ "VLRIRF + CASE WHEN ISSRETIDO = 'S' THEN VLRISS ELSE 0 END ",
								queRealFin, false);
					} else {
						StringUtils.replaceString("/* ${IMP_RETIDO_NOTA} */", "", queRealFin, false);
					}
					queRealFin.append("      FROM TGFCAB WHERE NUNOTA = FIN.NUNOTA) ");
					queRealFin.append("ELSE 1 END + ");
					queRealFin.append("nullValue((SELECT SUM(VALOR) FROM TGFIMF I WHERE I.NUFIN = FIN.NUFIN "
							+ "AND I.TIPIMP = -1),0))) AS VALOR ");
				}
			} else {
				if (isAcumulado) {
					queRealFin.append("SELECT SUM(FIN.VLRDESDOB) AS VALOR ");
				} else {
					queRealFin
							.append("SELECT SUM(CASE WHEN FIN.VLRDESDOB = 0 THEN FIN.VLRALIBERAR ELSE FIN.VLRDESDOB END) AS VALOR ");
				}
			}

			// This exact text, with two spaces, is what the rateio passes replace later; changing
			// it breaks those passes.
			queRealFin.append("FROM  TGFFIN FIN ");

			queRealFin.append(", TGFTME TME ");

			// Period 10 adds TGMCFGI to the FROM list.
			if (rsetTGMCFG.getInt("PERIODO") == 10) {
				queRealFin.append(", TGMCFGI MI ");
			}

			StringBuffer where = new StringBuffer();
			// Join conditions collect in where and are appended after the meta filter.
			if (rsetTGMCFG.getInt("REGIAO") != 0 || rsetTGMCFG.getInt("CIDADE") != 0 || rsetTGMCFG.getInt("UF") != 0
					|| rsetTGMCFG.getInt("PAIS") != 0 || rsetTGMCFG.getInt("PERFIL") != 0) {
				queRealFin.append(" , TGFPAR PAR ");

				where.append(" AND FIN.CODPARC = PAR.CODPARC ");
			}
			if (rsetTGMCFG.getInt("UF") != 0 || rsetTGMCFG.getInt("PAIS") != 0) {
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

			// The date column matches TIPODATA: V due, L movement, E delivery/exit, any other
			// value negotiation.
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
			// Named dates and positional markers share this statement; the CODMETA bound for
			// queTemTOPReq is cleared first.
			sql.cleanParameters();
			Timestamp dtIni = parTGFMET.parDtRef;
			// The range runs from the period start to 23:59:59 on the period's last day.
			Timestamp dtFim = getEndOfDayTime(ComercialUtils.dataToFimPeriodo(rsetTGMCFG.getInt("PERIODO"), parTGFMET.parDtRef));
			sql.setNamedParameter("DTINI", dtIni);
			sql.setNamedParameter("DTFIM", dtFim);

			queRealFin.append(" AND FIN.CODTIPOPER = TME.CODTIPOPER ");
			queRealFin.append(" AND TME.CODMETA = ? ");
			sql.addParameter(parTGFMET.parCodMeta);

			queRealFin.append(where);

			// Each configured dimension adds an equality filter, possibly on its substitute
			// column.
			queRealFin.append(filtroOpcional("EMPRESA", " AND FIN.CODEMP = ", parTGFMET.parCodEmp, rsetTGMCFG,
					campoSubstitutoPorCampo));
			queRealFin.append(filtroOpcional("NATUREZA", " AND FIN.CODNAT = ", parTGFMET.parCodNat, rsetTGMCFG,
					campoSubstitutoPorCampo));
			queRealFin.append(filtroOpcional("CENTRORESULTADO", " AND FIN.CODCENCUS = ", parTGFMET.parCodCenCus,
					rsetTGMCFG, campoSubstitutoPorCampo));
			queRealFin.append(filtroOpcional("PROJETO", " AND FIN.CODPROJ = ", parTGFMET.parCodProj, rsetTGMCFG,
					campoSubstitutoPorCampo));
			queRealFin.append(filtroOpcional("CODGER", " AND VEN.CODGER = ", parTGFMET.parCodGer, rsetTGMCFG,
					campoSubstitutoPorCampo));
			queRealFin.append(filtroOpcional("VENDEDOR", " AND FIN.CODVEND = ", parTGFMET.parCodVend, rsetTGMCFG,
					campoSubstitutoPorCampo));
			queRealFin.append(filtroOpcional("CODPARC", " AND FIN.CODPARC = ", parTGFMET.parCodParc, rsetTGMCFG,
					campoSubstitutoPorCampo));
			queRealFin.append(filtroOpcional("CIDADE", " AND PAR.CODCID = ", parTGFMET.parCodCid, rsetTGMCFG,
					campoSubstitutoPorCampo));
			queRealFin.append(
					filtroOpcional("UF", " AND CID.UF = ", parTGFMET.parCodUf, rsetTGMCFG, campoSubstitutoPorCampo));
			queRealFin.append(filtroOpcional("PAIS", " AND UFS.CODPAIS = ", parTGFMET.parCodPais, rsetTGMCFG, campoSubstitutoPorCampo));
			queRealFin.append(filtroOpcional("PERFIL", " AND PAR.CODTIPPARC = ", parTGFMET.parCodTipParc, rsetTGMCFG,
					campoSubstitutoPorCampo));
			queRealFin.append(filtroOpcional("REGIAO", " AND PAR.CODREG = ", parTGFMET.parCodReg, rsetTGMCFG,
					campoSubstitutoPorCampo));

			// Substitute names that reference TGFCAB are redirected to the FIN alias.
			StringUtils.replaceString("TGFCAB.", "FIN.", queRealFin, true);

			/**
			 * Olhando o grupo de natureza
			 */
			if (rsetTGMCFG.getInt("GRUPONAT") != 0
					&& BigDecimalUtil.getValueOrZero(parTGFMET.parCodGrupoNat).intValue() != 0) {
				// Nature-group filter, written into the text.
				queRealFin.append(" AND EXISTS (SELECT 1 FROM TGFNAT NAT WHERE NAT.CODNAT = FIN.CODNAT AND "
						+ "NAT.CODGRUPONAT = " + parTGFMET.parCodGrupoNat + ")");
			}

			if (!isAcumulado) {
				/**
				 * Tiro o financeiro atual da consulta
				 */
				queRealFin.append("/* SoFin */ AND FIN.NUFIN <> ? ");
				// The SoFin markers label the filters that getRealReq strips when it reuses this
				// text. Here the current entry is left out of its own realized amount.
				sql.addParameter(nuFin);
			}

			// Only expense entries (RECDESP -1).
			queRealFin.append("/* SoFin */ AND FIN.RECDESP = -1 ");

			// When a note is checked without an entry key, the note's own entries are left out
			// too.
			if (!isAcumulado && BigDecimalUtil.getValueOrZero(nuFin).compareTo(BigDecimal.ZERO) == 0) {
				queRealFin.append("/* SoFin */ AND nullValue(FIN.NUNOTA,0) <> ? ");
				sql.addParameter(nuNota);
			}

			// With approval levels and either an entry key or accumulated mode, only
			// non-provisional entries count. Otherwise open provisions count too, minus entries
			// whose note already has a matching commitment in TGMTRA.
			if (temNivAprov() && (isAcumulado || BigDecimalUtil.getValueOrZero(nuFin).compareTo(BigDecimal.ZERO) != 0)) {
				queRealFin.append("/* SoFin */ AND FIN.PROVISAO = 'N' ");
			} else {
				queRealFin.append(
						"/* SoFin */ AND (FIN.PROVISAO = 'N' OR FIN.DHBAIXA IS NULL) ");

				// Retira os compromissos indicados para esta meta e data de referencia
				queRealFin.append(" /*BEGINTGMTRA*/  ");
				queRealFin.append(" AND NOT EXISTS (SELECT 1 FROM TGMTRA TRA WHERE TRA.CODMETA = ?  ");
				queRealFin.append(" AND TRA.DTREF = ? AND TRA.CODEMP = ? AND TRA.CODGER = ?  ");
				queRealFin.append(" AND TRA.CODVEND = ?  AND TRA.CODCENCUS = ? AND TRA.CODNAT = ?  ");
				queRealFin.append(" AND TRA.CODREG  = ?  AND TRA.CODPROJ = ?  ");
				queRealFin.append(" AND TRA.CODPARC = ?  AND TRA.CODCID = ?   ");
				queRealFin.append(" AND TRA.CODUF   = ?   AND TRA.CODPAIS = ? AND TRA.CODTIPPARC = ? ");
				queRealFin.append(" AND TRA.STATUS <> 'R'  AND TRA.TIPO = 'C' AND TRA.SINAL <> 0 ");
				queRealFin.append(" AND TRA.VALOR > 0 ");
				queRealFin.append(" AND TRA.NUNOTA = FIN.NUNOTA ) ");
				queRealFin.append(" /*ENDTGMTRA*/  ");

				// Fourteen positional values, in the order of the markers above: meta, date,
				// company, manager, seller, CR, nature, region, project, partner, city, UF,
				// country, profile.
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
			}

			// Entries with their own rateio and entries of notes with rateio are excluded here;
			// the rateio passes below count them.
			queRealFin.append(
					" AND NOT EXISTS (SELECT R1.NUFIN FROM TGFRAT R1 " + "WHERE R1.ORIGEM = 'F' AND R1.NUFIN = FIN.NUFIN)");
			queRealFin.append(" AND (FIN.NUNOTA IS NULL OR FIN.NUNOTA NOT IN "
					+ "(SELECT R2.NUFIN FROM TGFRAT R2 WHERE R2.ORIGEM = 'E'))");

			// Entries matched by an automatic criterion are left for the criteria pass.
			if (temCriterio) {
				queRealFin.append(" AND NOT EXISTS (SELECT 1 FROM TGFCRI C1 WHERE C1.AUTOMATICO = 'S' AND "
						+ "C1.CODNAT = FIN.CODNAT AND C1.CODCENCUS = FIN.CODCENCUS AND C1.CODPROJ = FIN.CODPROJ)");
			}

			// First pass: entries without any rateio.
			rset = sql.executeQuery(queRealFin);
			if (rset.next()) {
				resultado += rset.getDouble("VALOR");
				this.vlrRealizado = this.vlrRealizado.add(BigDecimal.valueOf(resultado));
			}

			// With approval levels, pending commitments count in resultado but not in
			// vlrRealizado.
			if (!isAcumulado) {
				// Nat. APROV - Soma valores pendentes dos criterios
				if (this.temNivAprov()) {
					resultado += this.vlrCompromisso(nuNota, nuFin, parTGFMET);
				}
			}

			// Note-based requisitions for the same filters.
			if (temReq) {
				Double realReq = this.getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota, isAcumulado);
				resultado += realReq;
				this.vlrRealizado = this.vlrRealizado.add(BigDecimal.valueOf(realReq));
			}

			// Yearly totals rerun the same text with the year range, then restore the period
			// range, because the next passes reuse the bound dates.
			if (isAcumulado && calcularAno) {
				sql.setNamedParameter("DTINI", dtAnoIni);
				sql.setNamedParameter("DTFIM", dtAnoFim);

				rset = sql.executeQuery(queRealFin);
				if (rset.next()) {
					if (rset.getBigDecimal("VALOR") != null) {
						this.vlrRealizadoAno = this.vlrRealizadoAno.add(rset.getBigDecimal("VALOR"));
					}
					if (temReq) {
						this.vlrRealizadoAno = this.vlrRealizadoAno
								.add(BigDecimal.valueOf(this.getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota,
										isAcumulado)));
					}

				}

				sql.setNamedParameter("DTINI", dtIni);
				sql.setNamedParameter("DTFIM", dtFim);
			}

			// Consulta considerando o rateio
			StringUtils.replaceString("SUM(", "SUM (RAT.PERCRATEIO/100.00* ", queRealFin, true);
			// The replacement just above turned SUM( into 'SUM (RAT.PERCRATEIO/100.00* ', so each
			// value is weighted by its share: 1000.00 at 25% adds 250.00. Because the new text no
			// longer contains SUM(, that replacement cannot match twice. From here the dimensions
			// are read from RAT.
			StringUtils.replaceString("FIN.CODCENCUS", "RAT.CODCENCUS", queRealFin, true);
			StringUtils.replaceString("FIN.CODNAT", "RAT.CODNAT", queRealFin, true);
			StringUtils.replaceString("FIN.CODPROJ", "RAT.CODPROJ", queRealFin, true);
			// Criteria pass: joins criterion rateio rows (ORIGEM C). It swaps the exclusion, which
			// after the column rewrite refers to RAT, for that join.
			if (temCriterio) {
				StringUtils.replaceString("FROM  TGFFIN FIN ",
						"FROM TGFFIN FIN, TGFRAT RAT, TGFCRI CRI", queRealFin, true);
				StringUtils.replaceString(
						"AND NOT EXISTS (SELECT 1 FROM TGFCRI C1 WHERE C1.AUTOMATICO = 'S' AND "
								+ "C1.CODNAT = RAT.CODNAT AND C1.CODCENCUS = RAT.CODCENCUS AND C1.CODPROJ = RAT.CODPROJ)",
						"AND CRI.AUTOMATICO = 'S' AND CRI.CODNAT = FIN.CODNAT AND CRI.CODCENCUS = FIN.CODCENCUS AND "
								+ "CRI.CODPROJ = FIN.CODPROJ AND CRI.CODCRITERIO = RAT.NUFIN AND RAT.ORIGEM = 'C'",
						queRealFin, true);

				rset = sql.executeQuery(queRealFin);
				if (rset.next()) {
					Double valor = rset.getDouble("VALOR");
					resultado += valor;
					this.vlrRealizado = this.vlrRealizado.add(BigDecimal.valueOf(valor));
				}

				if (temReq) {
					Double realReq = this.getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota, isAcumulado);
					resultado += realReq;
					this.vlrRealizado = this.vlrRealizado.add(BigDecimal.valueOf(realReq));
				}

				if (isAcumulado && calcularAno) {

					sql.setNamedParameter("DTINI", dtAnoIni);
					sql.setNamedParameter("DTFIM", dtAnoFim);
					rset = sql.executeQuery(queRealFin);
					if (rset.next()) {
						if (rset.getBigDecimal("VALOR") != null) {
							this.vlrRealizadoAno = this.vlrRealizadoAno.add(rset.getBigDecimal("VALOR"));
						}
						if (temReq) {
							this.vlrRealizadoAno = this.vlrRealizadoAno
									.add(BigDecimal.valueOf(this.getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota,
											isAcumulado)));
						}

					}

					sql.setNamedParameter("DTINI", dtIni);
					sql.setNamedParameter("DTFIM", dtFim);

				}

				// Remove a juncao com os criterios
				StringUtils.replaceString(", TGFCRI CRI", " ", queRealFin, true);
				// The criteria join is removed again, so the following passes start from a plain
				// TGFRAT join.
				StringUtils.replaceString(
						"AND CRI.AUTOMATICO = 'S' AND CRI.CODNAT = FIN.CODNAT AND CRI.CODCENCUS = FIN.CODCENCUS "
								+ "AND CRI.CODPROJ = FIN.CODPROJ AND CRI.CODCRITERIO = RAT.NUFIN AND RAT.ORIGEM = 'C'",
						" ", queRealFin, true);
			} else {
				// Without criteria, only TGFRAT is joined.
				StringUtils.replaceString("FROM  TGFFIN FIN ", " FROM TGFFIN FIN, TGFRAT RAT ", queRealFin, true);
			}
			// Note rateio pass: entries whose note has ORIGEM E rateio rows.
			StringUtils.replaceString("AND (FIN.NUNOTA IS NULL OR FIN.NUNOTA NOT IN "
					+ "(SELECT R2.NUFIN FROM TGFRAT R2 WHERE R2.ORIGEM = 'E'))",
					"AND (RAT.ORIGEM = 'E' AND FIN.NUNOTA = RAT.NUFIN)", queRealFin, true);

			rset = sql.executeQuery(queRealFin);
			if (rset.next()) {
				Double valor = rset.getDouble("VALOR");
				resultado += valor;
				this.vlrRealizado = this.vlrRealizado.add(BigDecimal.valueOf(valor));
			}

			if (isAcumulado && calcularAno) {

				sql.setNamedParameter("DTINI", dtAnoIni);
				sql.setNamedParameter("DTFIM", dtAnoFim);
				rset = sql.executeQuery(queRealFin);
				if (rset.next()) {
					if (rset.getBigDecimal("VALOR") != null) {
						this.vlrRealizadoAno = this.vlrRealizadoAno.add(rset.getBigDecimal("VALOR"));
					}
					if (temReq) {
						if (this.vlrRealizadoAno == null) {
							this.vlrRealizadoAno = BigDecimal.ZERO;
						}
						this.vlrRealizadoAno = this.vlrRealizadoAno
								.add(BigDecimal.valueOf(this.getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota,
										isAcumulado)));
					}

				}

				sql.setNamedParameter("DTINI", dtIni);
				sql.setNamedParameter("DTFIM", dtFim);

			}

			// Rateio dos proprios financeiros
			StringUtils.replaceString("AND (RAT.ORIGEM = 'E' AND FIN.NUNOTA = RAT.NUFIN)", " ", queRealFin, true);
			// Own rateio pass: the note condition is removed and the own-rateio exclusion becomes
			// a join on ORIGEM F.
			StringUtils.replaceString(
					"AND NOT EXISTS (SELECT R1.NUFIN FROM TGFRAT R1 WHERE R1.ORIGEM = 'F' AND R1.NUFIN = FIN.NUFIN)",
					"AND (RAT.ORIGEM = 'F' AND FIN.NUFIN = RAT.NUFIN)", queRealFin, true);
			rset = sql.executeQuery(queRealFin);
			if (rset.next()) {
				Double valor = rset.getDouble("VALOR");
				resultado += valor;
				this.vlrRealizado = this.vlrRealizado.add(BigDecimal.valueOf(valor));
			}

			if (temReq) {
				Double realReq = this.getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota, isAcumulado);
				resultado += realReq;
				this.vlrRealizado = this.vlrRealizado.add(BigDecimal.valueOf(realReq));
			}

			if (isAcumulado && calcularAno) {

				sql.setNamedParameter("DTINI", dtAnoIni);
				sql.setNamedParameter("DTFIM", dtAnoFim);
				rset = sql.executeQuery(queRealFin);

				if (rset.next()) {
					if (rset.getBigDecimal("VALOR") != null) {
						this.vlrRealizadoAno = this.vlrRealizadoAno.add(rset.getBigDecimal("VALOR"));
					}
					if (temReq) {
						if (this.vlrRealizadoAno == null) {
							this.vlrRealizadoAno = BigDecimal.ZERO;
						}
						this.vlrRealizadoAno = this.vlrRealizadoAno
								.add(BigDecimal.valueOf(this.getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota,
										isAcumulado)));
					}

				}

				sql.setNamedParameter("DTINI", dtIni);
				sql.setNamedParameter("DTFIM", dtFim);
			}

			return resultado;

		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}

	}

	/**
	 * Lists the metas of an operation type whose active configuration uses nature, CR or project.
	 */
	public NativeSql getTGMTME(boolean isFinanceiro, JdbcWrapper jdbc) {
		NativeSql queTGMTME = new NativeSql(jdbc);
		queTGMTME.appendSql("SELECT TME.CODMETA");
		queTGMTME.appendSql("	FROM TGMTME TME , TGMCFG CFG ");
		queTGMTME.appendSql("WHERE TME.CODTIPOPER = ? ");
		queTGMTME.appendSql(" AND TME.CODMETA = CFG.CODMETA ");
		queTGMTME.appendSql(" AND CFG.ATIVO = 'S' ");
		queTGMTME.appendSql(" AND (CFG.NATUREZA <> 0 OR CFG.CENTRORESULTADO <> 0 OR CFG.PROJETO <> 0) ");
		// For stand-alone entries, only configurations with no item-level dimensions and with
		// message type L or S.
		if (isFinanceiro) { // se for um financeiro avulso, não será gerenciado por nota.
			queTGMTME.appendSql(" AND (CFG.PRODUTO = 0 AND CFG.CONTROLE = 0 AND CFG.GRUPO = 0 AND CFG.LOCAL = 0 AND CFG.MARCA = 0) ");
			queTGMTME.appendSql(" AND CFG.TIPOMSG IN ('L','S') ");
		}
		return queTGMTME;
	}

	/**
	 * Rebuilds the commitment rows of one financial entry. Its existing C rows are deleted first.
	 * Then, for each matching configuration (period 10 excluded), the entry's rateio is grouped by
	 * the configured dimensions and one commitment is written per group, or one at 100% when there
	 * is no rateio.
	 */
	public void atualizarCompromissoFin(DynamicVO financeiroVO) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			inicializaQueries(jdbc);

			// The codes are zeroed so the substitutes and parameters start clean;
			// incluirCompromissoFin later sets them per rateio group.
			this.codGrupoProd = BigDecimal.ZERO;
			this.codCenCus = BigDecimal.ZERO;
			this.codNat = BigDecimal.ZERO;
			this.codProj = BigDecimal.ZERO;
			this.codReg = BigDecimal.ZERO;

			// inicializa os campos do financeiro.
			this.dtNeg = financeiroVO.asTimestamp("DTNEG");
			this.nuFin = financeiroVO.asBigDecimal("NUFIN");
			this.dtVenc = financeiroVO.asTimestamp("DTVENC");
			this.dtMov = financeiroVO.asTimestamp("DHMOV");
			this.dtEntSai = financeiroVO.asTimestamp("DTENTSAI");

			// primeiro apagamos apenas os compromissos de transferência do financeiro.
			dwfEntityFacade.removeByCriteria(new FinderWrapper("Transferencia", "this.NUFIN = ? AND TIPO = 'C'", financeiroVO.asBigDecimal("NUFIN")));

			// Metas filtered for stand-alone entries (the financial variant).
			NativeSql queTGMTME = getTGMTME(true, jdbc);
			queTGMTME.addParameter(financeiroVO.asBigDecimal("CODTIPOPER"));
			ResultSet rsTGMTME = queTGMTME.executeQuery();
			while (rsTGMTME.next()) {
				Collection<?> cfgMetas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ConfiguracaoMeta", "PERIODO <> 10 AND this.CODMETA=?", rsTGMTME.getBigDecimal("CODMETA")));

				// Only the first configuration found is used.
				if (cfgMetas.iterator().hasNext()) {
					DynamicVO cfgMetaVO = (DynamicVO) cfgMetas.iterator().next();

					if ("B".equals(cfgMetaVO.asString("TIPODATA"))) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00980", new IllegalStateException("Não preparado para Orçamento por data da Baixa."));
					}
					// Profit and margin (TIPVLR M or L) and weight quantities are rejected.
					if ("M-L".indexOf(cfgMetaVO.asString("TIPVLR")) > -1 || "P".equals(cfgMetaVO.asString("TIPQTD"))) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00981", new IllegalStateException("Não preparado para Lucro, Margem ou Peso em Orçamento Financeiro."));
					}
					
					// Item-level dimensions have no counterpart on a financial entry.
					if (cfgMetaVO.asBigDecimalOrZero("CONTROLE").intValue() != 0) {
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00982",	new IllegalStateException("Não pode usar o campo Controle em Orçamento Financeiro."));
					} else if (cfgMetaVO.asBigDecimalOrZero("LOCAL").intValue() != 0) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00983", new IllegalStateException("Não pode usar o campo Local em Orçamento Financeiro."));
					} else if (cfgMetaVO.asBigDecimalOrZero("PRODUTO").intValue() != 0) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00984", new IllegalStateException("Não pode usar o campo Produto em Orçamento Financeiro."));
					} else if (cfgMetaVO.asBigDecimalOrZero("GRUPO").intValue() != 0) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00985", new IllegalStateException("Não pode usar o campo Grupo de Produtos em Orçamento Financeiro."));
					} else if (cfgMetaVO.asBigDecimalOrZero("MARCA").intValue() != 0) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00986", new IllegalStateException("Não pode usar o campo Marca em Orçamento Financeiro."));
					}

					StringBuffer camposBuff = new StringBuffer();
					StringBuffer gruposBuff = new StringBuffer();

					Map<String, CampoSubstituto> camposSubst = carregaCamposSubstitutos(rsTGMTME.getBigDecimal("CODMETA"));

					// carregando parâmetros TGFMET
					sqlTGMCFG.cleanParameters();
					sqlTGMCFG.setNamedParameter("CODTIPOPER", financeiroVO.asBigDecimal("CODTIPOPER"));
					sqlTGMCFG.setNamedParameter("CODMETA", rsTGMTME.getBigDecimal("CODMETA"));
					ResultSet rsetTGMCFG = null;
					ParametrosTGFMET parTGFMET = null;

					try {
						rsetTGMCFG = sqlTGMCFG.executeQuery();
						// The configuration row is assumed to exist, since the meta was just
						// listed for this operation type.
						rsetTGMCFG.next();

						parTGFMET = buildParametrosMeta(rsetTGMCFG, camposSubst);
					} finally {
						JdbcUtils.closeResultSet(rsetTGMCFG);
					}

					// Example with nature on (no substitute), CR off and project on: the select
					// list is 'CODNAT AS CODNAT, 0 AS CODCENCUS, CODPROJ AS CODPROJ, ' and the
					// grouping is 'CODNAT, CODPROJ, '.
					appendCampoSubstQuery(camposBuff, gruposBuff, cfgMetaVO, camposSubst, "NATUREZA", "CODNAT", "CODNAT");
					appendCampoSubstQuery(camposBuff, gruposBuff, cfgMetaVO, camposSubst, "CENTRORESULTADO", "CODCENCUS", "CODCENCUS");
					appendCampoSubstQuery(camposBuff, gruposBuff, cfgMetaVO, camposSubst, "PROJETO", "CODPROJ", "CODPROJ");
					if (gruposBuff.length() > 0) {
						// Removes the comma before the trailing space, so 'CODNAT, CODPROJ, '
						// becomes 'CODNAT, CODPROJ '.
						gruposBuff.replace(gruposBuff.length() - 2, gruposBuff.length() - 1, ""); // removendo a ultima
																									// vírgula adicionada
					}

					// TGFRAT is read without an alias.
					StringUtils.replaceString("FIN.", "", camposBuff, true);
					StringUtils.replaceString("FIN.", "", gruposBuff, true);

					NativeSql queTGFRAT = new NativeSql(jdbc);
					// PERCRATEIO is summed per group, so shares with equal dimensions merge into
					// one commitment.
					queTGFRAT.appendSql("SELECT ").appendSql(camposBuff.toString()).appendSql(" SUM(PERCRATEIO) AS PERCRATEIO");
					queTGFRAT.appendSql(" FROM TGFRAT ");
					queTGFRAT.appendSql(" WHERE ORIGEM = 'F' ");
					queTGFRAT.appendSql(" AND NUFIN = ? ");
					String gruposStr = gruposBuff.toString();
					if (!gruposStr.isEmpty()) {
						queTGFRAT.appendSql(" GROUP BY ").appendSql(gruposStr);
					}
					queTGFRAT.addParameter(financeiroVO.asBigDecimal("NUFIN"));

					ResultSet rsTGFRAT = null;
					try {
						rsTGFRAT = queTGFRAT.executeQuery();
						// No rateio: one commitment for the whole entry, using the meta's
						// parameter codes.
						if (!rsTGFRAT.next()) { // Não tem rateio
							incluirCompromissoFin(cfgMetaVO, financeiroVO.asBigDecimal("NUFIN"), rsTGMTME.getBigDecimal("CODMETA"), parTGFMET.parCodNat, parTGFMET.parCodCenCus, parTGFMET.parCodProj, BigDecimal.ZERO, BigDecimalUtil.CEM_VALUE);
						} else {
							// Sequences start at 0 for each meta.
							int seq = 0;
							do {
								incluirCompromissoFin(cfgMetaVO, financeiroVO.asBigDecimal("NUFIN"), rsTGMTME.getBigDecimal("CODMETA"), rsTGFRAT.getBigDecimal("CODNAT"), rsTGFRAT.getBigDecimal("CODCENCUS"), rsTGFRAT.getBigDecimal("CODPROJ"), BigDecimalUtil.valueOf(seq), rsTGFRAT.getBigDecimal("PERCRATEIO"));
								seq++;
							} while (rsTGFRAT.next());
						}
					} finally {
						JdbcUtils.closeResultSet(rsTGFRAT);
					}

				}
			}
			rsTGMTME.close();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private void appendCampoSubstQuery(StringBuffer camposBuff, StringBuffer gruposBuff, DynamicVO cfgMetaVO,
			Map<String, CampoSubstituto> camposSubst, String campoSubst, String campoDefault, String alias)
			throws SQLException {
		// A used dimension puts its substitute column (or the default) into both lists. An unused
		// one puts a literal 0, so the column alias is still present.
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
	 * Recomputes the commitment rows of a note. Operation types that are not commitments, and
	 * notes with an approved row, are left alone. Pending notes get their rows rewritten only when
	 * the recomputed set differs; notes no longer pending lose all their rows.
	 */
	public void atualizarCompromisso(DynamicVO cabVO) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// The operation-type reference is loaded into the VO when it is missing, because
			// isCompromisso reads it.
			if (cabVO.asDymamicVO("TipoOperacao") == null) {
				EntityDAO dao = EntityDAOLocator.getSingleton().findEntityDAOByName("mge-dwf:CabecalhoNota");
				dao.populateDeattachedValueObject(cabVO, null, false, false, false, false);
			}

			if (!isCompromisso(cabVO.asDymamicVO("TipoOperacao")) || temAprovacao(cabVO.asBigDecimal("NUNOTA"))) {
				return;
			}

			// Queries first, then fields, because lancarCompromissos and
			// verificaPlanejamentoOrcamentario use both.
			inicializaQueries(jdbc);

			inicializaNota(cabVO);

			if ("S".equals(cabVO.asString("PENDENTE"))) {
				// Computed without persisting; each VO carries VALOR_ORIG for the comparison
				// below.
				List<DynamicVO> novosCompromissos = lancarCompromissos(cabVO.asBigDecimal("NUNOTA"), cabVO.asBigDecimal("CODTIPOPER"));

				FinderWrapper finder = new FinderWrapper("Transferencia", "this.NUNOTA = ? AND this.TIPO = 'C'", nuNota);
				finder.setOrderBy("CODMETA, DTREF, CODNAT, CODPROJ, CODCENCUS, TIPO, VALOR, VALOR_ORIG");
				@SuppressWarnings("unchecked")
				List<DynamicVO> transfAnt = (List<DynamicVO>) dwfEntityFacade.findByDynamicFinderAsVO(finder);
				finder.setWhere("this.NUNOTA = ? AND this.TIPO <> 'C'");
				@SuppressWarnings("unchecked")
				List<DynamicVO> transfDifC = (List<DynamicVO>) dwfEntityFacade.findByDynamicFinderAsVO(finder);
				// alterado stays true when either stored list is empty.
				boolean alterado = true, temPlanejamento;

				temPlanejamento = verificaPlanejamentoOrcamentario();

				// para não ficar salvando a todo momento, verificando se é um compromisso novo.
				if (!transfAnt.isEmpty() && !transfDifC.isEmpty()) {
					// When both stored lists have rows, the sets count as changed unless they have
					// the same size and every compared field matches after sorting.
					alterado = novosCompromissos.isEmpty();
					if (novosCompromissos.size() == transfAnt.size()) {
						// Sorted so that position i lines up with the finder's order of the stored
						// rows.
						Collections.sort(novosCompromissos, new ComparadorCompromissos());
						String[] campos = new String[] { "CODMETA", "DTREF", "CODNAT", "CODPROJ", "CODCENCUS", "TIPO", "VALOR", "VALOR_ORIG" };
						comparacao: for (int i = 0; i < transfAnt.size(); i++) {
							DynamicVO antTransfVO = transfAnt.get(i);
							DynamicVO atualTransfVO = novosCompromissos.get(i);
							for (String campo : campos) {
								// Valores double não são igual. ex. 1100 é diferente de 1100.0001, por isso a
								// necessidade de arredondar.
								if ("VALOR-VALOR_ORIG".indexOf(campo) > -1) {
									antTransfVO.setProperty(campo, BigDecimalUtil.getRounded(antTransfVO.asBigDecimalOrZero(campo), 2));
								}
								if (!StringUtils.safelyEquals(atualTransfVO.getProperty(campo), antTransfVO.getProperty(campo))) {
									alterado = true;
									break comparacao; // já percebemos que houve alteração, não tem porque continuar verificando.
								}
							}
						}
					} else {
						alterado = true; // quantidade de registros modificados de alguma forma
					}
				}

				// Rows are rewritten only when something changed and the budget has planning.
				if (alterado && temPlanejamento) {
					// Deletes every row of the note, not only the commitments, before recreating
					// them.
					dwfEntityFacade.removeByCriteria(new FinderWrapper("Transferencia", "NUNOTA = ?", nuNota));

					BigDecimal numTransf = null;
					BigDecimal codMeta = null;
					// The first row of each meta gets a NUMTRANSF generated on insert, and the
					// other rows of that meta reuse it.
					for (DynamicVO transfVO : novosCompromissos) {
						if (codMeta == null || codMeta.compareTo(transfVO.asBigDecimal("CODMETA")) != 0) {
							numTransf = null;
							codMeta = transfVO.asBigDecimal("CODMETA");
						}

						transfVO.setProperty("NUMTRANSF", numTransf);
						dwfEntityFacade.createEntity("Transferencia", (EntityVO) transfVO);
						if (numTransf == null) {
							numTransf = transfVO.asBigDecimal("NUMTRANSF");
						}
					}
				}

			} else {
				// A note that is no longer pending keeps no transfer rows.
				dwfEntityFacade.removeByCriteria(new FinderWrapper("Transferencia", "NUNOTA = ?", nuNota));
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

	}

	public void validarCompromisso(DynamicVO cabVO) throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rsInd = null, rsTGMTME = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();

			// Fields before queries: verificaPlanejamentoOrcamentario reads codTipOper, and
			// getIndProdServ needs sqlInd.
			inicializaNota(cabVO);

			inicializaQueries(jdbc);

			IndProdServ indProdServ = getIndProdServ(nuNota);

			// A note rateio (ORIGEM E) switches the item query to share-weighted values.
			boolean possuiRateios = !dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RateioRecDesp", "ORIGEM = 'E' AND NUFIN = ?", nuNota)).isEmpty();
			boolean temPlanejamento = verificaPlanejamentoOrcamentario();

			// teste para ver condições de gerar os lançamentos
			NativeSql queTGMTME = getTGMTME(false, jdbc);
			queTGMTME.addParameter(this.codTipOper);
			rsTGMTME = queTGMTME.executeQuery();
			// Stops at once when there is no planning.
			while (rsTGMTME.next() && temPlanejamento) {
				DynamicVO cfgMetaVO = getCfgMetaCompromisso(rsTGMTME.getBigDecimal("CODMETA"));
				validarTGMTRA(cabVO, cfgMetaVO, possuiRateios, indProdServ.indProd, indProdServ.indServ);
			}
		} finally {
			JdbcUtils.closeResultSet(rsInd);
			JdbcUtils.closeResultSet(rsTGMTME);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Multipliers for product and service items; 1 means no adjustment.
	 */
	private static class IndProdServ {
		public BigDecimal indProd = BigDecimal.ONE;
		public BigDecimal indServ = BigDecimal.ONE;

		public IndProdServ() {
			super();
		}
	}

	/**
	 * One configurable column of the commitment query. nome is its alias, nomeCfg the
	 * configuration field, sql the qualified column, and posicao its configured order, renumbered
	 * from 0 after sorting. REGIAO, PAR and CODREG give the sql 'PAR.CODREG'.
	 */
	private static class CampoSignificativo{
		private String nome;
		private String nomeCfg;
		private String sql;
		private int posicao;

		public CampoSignificativo(DynamicVO cfgMetaVO, String nomeCfg,
				String tabela, String nome) {
			this.nome = nome;
			this.nomeCfg = nomeCfg;
			this.sql = new StringBuffer(tabela).append(".").append(nome).toString();
			this.posicao = cfgMetaVO.asBigDecimalOrZero(nomeCfg).intValue();

		}
	}

	/**
	 * Inputs of processarCompromissos; perc is 100 unless a rateio share is passed.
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
		public boolean persistirCompromissos = true;

		public ParametrosCompromisso() {
			this.perc = BigDecimalUtil.CEM_VALUE;
			this.persistirCompromissos = true;
		}
	}

	/**
	 * Compares the stored commitment rows of one meta (Metas_queValidaTGMTRA.sql) with the values
	 * recomputed from the note, row by row in the same order. Different dimensions or a higher
	 * current value throw; a moved date or a lower current value updates the stored rows.
	 */
	private void validarTGMTRA(DynamicVO cabVO, DynamicVO cfgMetaVO,boolean possuiRateio,BigDecimal indProd,BigDecimal indServ) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();

			// Rows are mandatory for a pending note of a commitment operation type.
			boolean temQueExistir = isCompromisso(cabVO.asDymamicVO("TipoOperacao")) && "S".equals(cabVO.asString("PENDENTE"));

			NativeSql sqlValidaTGMTRA = new NativeSql(jdbc,getClass(),"Metas_queValidaTGMTRA.sql");
			sqlValidaTGMTRA.setNamedParameter("NUNOTA",cabVO.asBigDecimal("NUNOTA"));
			sqlValidaTGMTRA.setNamedParameter("CODMETA",cfgMetaVO.asBigDecimal("CODMETA"));

			int tipo;
			// When both indices are 1, no per-kind adjustment is needed, so rows are grouped per
			// note (tipo 2); otherwise they are grouped per product/service use (tipo 1).
			if( (indServ.intValue() == 1) && (indProd.intValue() == 1) ){
				tipo = 2;
			}else{
				tipo = 1;
			}

			List<CampoSignificativo> camposSignificativos = carregarCamposSignificativos(cfgMetaVO,"C",true);
			NativeSql queReal = getQueReal(cfgMetaVO,camposSignificativos,tipo,isCompromisso(cabVO.asDymamicVO("TipoOperacao")),possuiRateio,jdbc);
			queReal.setNamedParameter("NUNOTA",nuNota);

			StringBuffer orderByBuff = new StringBuffer();
			if (cfgMetaVO.asLong("EMPRESA") != 0L) {
				orderByBuff.append("TRA.CODEMP, ");
			}
			if (cfgMetaVO.asLong("PROJETO") != 0L) {
				orderByBuff.append("TRA.CODPROJ, ");
			}
			if (cfgMetaVO.asLong("CENTRORESULTADO") != 0L) {
				orderByBuff.append("TRA.CODCENCUS, ");
			}
			if (cfgMetaVO.asLong("NATUREZA") != 0L) {
				orderByBuff.append("TRA.CODNAT, ");
			}
			// Removes the trailing comma of the last column
			if (orderByBuff.length() > 0) {
				// Removes the comma before the trailing space.
				orderByBuff.replace(orderByBuff.length() - 2,orderByBuff.length() - 1,"");
			}

			if (orderByBuff.length() > 0){
				if (tipo == 2){
					orderByBuff.insert(0,"ORDER BY ");
				}else{
					// Tipo 1 also sorts and groups the stored rows by product/service use, so both
					// cursors line up.
					orderByBuff.insert(0,"ORDER BY CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END, ");

					StringUtils.replaceString("/*SELUSOPROD*/"," CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END AS USOPROD, ",sqlValidaTGMTRA.getSqlBuf());
					StringUtils.replaceString("/*GRUUSOPROD*/"," CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END, ",sqlValidaTGMTRA.getSqlBuf());
				}
			}

			sqlValidaTGMTRA.appendSql(orderByBuff.toString());

			ResultSet rsValidaTGMTRA = sqlValidaTGMTRA.executeQuery();
			boolean hasNextValida = rsValidaTGMTRA.next();

			// Nothing stored and nothing required, so there is nothing to compare.
			if ((!hasNextValida) && (!temQueExistir)){
				return;
			}

			ResultSet rsReal = queReal.executeQuery();
			boolean hasNextReal = rsReal.next();

			StringBuffer msgs = new StringBuffer();
			Timestamp dtRef;

			while (hasNextReal) {
				if ((temQueExistir) && (!hasNextValida)) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR,"CORE_E00987",
							new IllegalStateException("Não encontramos compromissos aprovados.\n"));
				}

				// The fields are rebuilt from the recomputed row for the configured dimensions,
				// then truncated by the substitutes, so they compare against the stored codes.
				this.codNat = BigDecimal.ZERO;
				this.codCenCus = BigDecimal.ZERO;
				this.codProj = BigDecimal.ZERO;
				this.codEmp = BigDecimal.ZERO;

				if (cfgMetaVO.asLong("EMPRESA") != 0L) {
					this.codEmp = BigDecimalUtil.getValueOrZero(rsReal.getBigDecimal("CODEMP"));
				}
				if (cfgMetaVO.asLong("NATUREZA") != 0L) {
					this.codNat = BigDecimalUtil.getValueOrZero(rsReal.getBigDecimal("CODNAT"));
				}
				if (cfgMetaVO.asLong("CENTRORESULTADO") != 0L) {
					this.codCenCus = BigDecimalUtil.getValueOrZero(rsReal.getBigDecimal("CODCENCUS"));
				}
				if (cfgMetaVO.asLong("PROJETO") != 0L) {
					this.codProj = BigDecimalUtil.getValueOrZero(rsReal.getBigDecimal("CODPROJ"));
				}

				carregaCamposSubstitutos(cfgMetaVO.asBigDecimal("CODMETA"));

				if (rsValidaTGMTRA.getLong("CODEMP") != this.codEmp.longValue()){
					msgs.append("Empresa aprovada no compromisso diferente da informada atualmente.\n");
				}
				if (rsValidaTGMTRA.getLong("CODNAT") != this.codNat.longValue()){
					msgs.append("Natureza aprovada no compromisso diferente da informada atualmente.\n");
				}
				if (rsValidaTGMTRA.getLong("CODCENCUS") != this.codCenCus.longValue()){
					msgs.append("C.R. aprovado no compromisso diferente do informado atualmente.\n");
				}
				if (rsValidaTGMTRA.getLong("CODPROJ") != this.codProj.longValue()){
					msgs.append("Projeto aprovado no compromisso diferente do informado atualmente.\n");
				}

				// A different reference period is corrected in the stored rows instead of failing.
				dtRef = TimeUtils.getInicioPeriodo(rsReal.getTimestamp("DATA"),cfgMetaVO.asInt("PERIODO"));
				if (TimeUtils.getDifference(rsValidaTGMTRA.getTimestamp("DTREF"),dtRef) != 0){
					updateDtRefCompromisso(cfgMetaVO.asBigDecimal("CODMETA"),cabVO.asBigDecimal("NUNOTA"),dtRef);
				}

				BigDecimal valor = null;
				if (tipo == 2){
					valor = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsReal.getBigDecimal("VALOR")),2);
				} else{
					// Tipo 1 scales the value by the service or product index.
					boolean isServico = "S".equals(rsReal.getString("USOPROD"));
					valor = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsReal.getBigDecimal("VALOR")).multiply(isServico ? indServ : indProd,BigDecimalUtil.MATH_CTX),2);
				}

				// Tolerance of 0.03: stored 99.96 against a current 100.00 fails, since 99.96 <
				// 99.97, while 99.98 passes.
				if (BigDecimalUtil.getValueOrZero(rsValidaTGMTRA.getBigDecimal("VALOR")).doubleValue() < valor.subtract(BigDecimal.valueOf(0.03D), BigDecimalUtil.MATH_CTX).doubleValue()) {
					msgs.append("Valor aprovado no compromisso menor que o informado atualmente.\n");
				}
				if (msgs.length() > 0) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR,"CORE_E00988",
							new IllegalStateException(msgs.toString()));
				}

				// A stored value above current + 0.03 is scaled down by current / stored: stored
				// 200 with current 150 gives index 0.75.
				if (BigDecimalUtil.getValueOrZero(rsValidaTGMTRA.getBigDecimal("VALOR")).doubleValue() > valor.add(BigDecimal.valueOf(0.03D), BigDecimalUtil.MATH_CTX).doubleValue()) {
					String usoProd = (tipo == 2) ? "*" : rsValidaTGMTRA.getString("USOPROD");
					BigDecimal indice = BigDecimalUtil.getRounded(valor.divide(rsValidaTGMTRA.getBigDecimal("VALOR"),BigDecimalUtil.MATH_CTX),11);
					updateValorCompromisso(cfgMetaVO.asBigDecimal("CODMETA"),cabVO.asBigDecimal("NUNOTA"),indice,usoProd);
				}

				hasNextReal = rsReal.next();
				hasNextValida = rsValidaTGMTRA.next();

				// Both cursors must advance together; if one ends before the other, the call
				// throws.
				if (((hasNextReal) || (!hasNextValida)) && ((!hasNextReal) || (hasNextValida))) {
					continue;
				}
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR,"CORE_E00989",
						new IllegalStateException("Qtd de linhas do compromisso diferente do informado atualmente."));
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private DynamicVO getCfgMetaCompromisso(BigDecimal codMeta) throws Exception {
		DynamicVO cfgMetaVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoMeta",codMeta);

		// Profit, margin or weight metas cannot be committed from items.
		if (("M-L".indexOf(cfgMetaVO.asString("TIPVLR")) > -1) || ("P".equals(cfgMetaVO.asString("TIPQTD")))) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR,"CORE_E00990",
					new IllegalStateException("Não preparado para Lucro, Margem ou Peso em Orçamento com Pedido de Requisição."));
		}

		return cfgMetaVO;
	}

	/**
	 * False when any configuration for the operation type uses the settlement date, or lacks a
	 * forecast while IGNORCNAOPREV is S. It requires inicializaQueries, and leaves the code fields
	 * truncated for the last configuration read.
	 */
	private boolean verificaPlanejamentoOrcamentario() throws Exception {
		ResultSet rsetTGMCFG = null;
		boolean templanejamento = true;

		try {
			this.sqlTGMCFG.cleanParameters();
			this.sqlTGMCFG.setNamedParameter("CODTIPOPER",this.codTipOper);
			this.sqlTGMCFG.setNamedParameter("CODMETA",BigDecimal.ZERO);

			ParametrosTGFMET par = new ParametrosTGFMET();
			par.parCodNat = this.codNat;
			par.parCodCenCus = this.codCenCus;
			par.parCodGrupoProd = this.codGrupoProd;
			par.parCodProj = this.codProj;
			rsetTGMCFG = this.sqlTGMCFG.executeQuery();

			while (rsetTGMCFG.next()) {
				if ("B".equals(rsetTGMCFG.getString("TIPODATA"))) {
					templanejamento = false;
				}
				Map<String,CampoSubstituto> campoSubstitutoPorCampo = carregaCamposSubstitutos(rsetTGMCFG.getBigDecimal("CODMETA"),par);
				ParametrosTGFMET parTGFMET = buildParametrosMeta(rsetTGMCFG,campoSubstitutoPorCampo);
				this.sqlTGFMET.cleanParameters();
				parTGFMET.setParametersByName(this.sqlTGFMET);

				ResultSet rsetTGFMET = null;
				try {
					rsetTGFMET = this.sqlTGFMET.executeQuery();
					if ((!rsetTGFMET.next()) && ("S".equals(rsetTGMCFG.getString("IGNORCNAOPREV"))))
						templanejamento = false;
				}
				finally {
					JdbcUtils.closeResultSet(rsetTGFMET);
				}
			}
		}
		finally {
			JdbcUtils.closeResultSet(rsetTGMCFG);
		}

		return templanejamento;
	}

	private boolean temAprovacao(BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			NativeSql query = new NativeSql(jdbc);
			// Any approved row of the note counts.
			query.appendSql("SELECT COUNT(1) FROM TGMTRA WHERE NUNOTA = ? AND STATUS = 'A'");
			query.addParameter(nuNota);

			rs = query.executeQuery();
			return (rs.next()) && (rs.getInt(1) > 0);
		}
		finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private boolean isCompromisso(DynamicVO topVO) {
		// A commitment operation is TIPMOV J, or TIPATUALFIN P with ATUALFIN -1.
		return (("J".equals(topVO.asString("TIPMOV"))) || ((("P".equals(topVO.asString("TIPATUALFIN"))) && (topVO.asInt("ATUALFIN") == -1))));
	}

	private IndProdServ getIndProdServ(BigDecimal nuNota) throws Exception {
		IndProdServ ind = new IndProdServ();
		ResultSet rsInd = null;

		try {
			this.sqlInd.setNamedParameter("NUNOTA",nuNota);
			rsInd = this.sqlInd.executeQuery();
			if (rsInd.next()) {
				// indProd = 1 + DESPACESS / TOTALPROD, so 50 over 1000 gives 1.05. indServ = 1 -
				// VLRDESCSERV / TOTALSERV, so 40 over 400 gives 0.90. A zero term leaves the index
				// at 1.
				if ((rsInd.getBigDecimal("TOTALPROD").doubleValue() != 0.0D) && (rsInd.getBigDecimal("DESPACESS").doubleValue() != 0.0D)) {
					ind.indProd = BigDecimal.ONE.add(rsInd.getBigDecimal("DESPACESS").
							divide(rsInd.getBigDecimal("TOTALPROD"),BigDecimalUtil.MATH_CTX),BigDecimalUtil.MATH_CTX);
				}

				if ((rsInd.getBigDecimal("TOTALSERV").doubleValue() != 0.0D) && (rsInd.getBigDecimal("VLRDESCSERV").doubleValue() != 0.0D)) {
					ind.indServ = BigDecimal.ONE.subtract(rsInd.getBigDecimal("VLRDESCSERV").
							divide(rsInd.getBigDecimal("TOTALSERV"),BigDecimalUtil.MATH_CTX),BigDecimalUtil.MATH_CTX);
				}
			}
		}
		finally {
			JdbcUtils.closeResultSet(rsInd);
		}

		return ind;
	}

	/**
	 * Builds a note's commitment VOs in memory from its pending items, appending one list per meta
	 * in meta order.
	 */
	private List<DynamicVO> lancarCompromissos(BigDecimal nuNota, BigDecimal codTipOper) throws Exception {
		List<DynamicVO> compromissos = new ArrayList();
		ResultSet rsTGMTME = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();

			boolean possuiRateios = !this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RateioRecDesp","ORIGEM = 'E' AND NUFIN = ?",
					new Object[]{nuNota})).isEmpty();
			NativeSql queTGMTME = getTGMTME(false,jdbc);
			queTGMTME.addParameter(codTipOper);

			rsTGMTME = queTGMTME.executeQuery();

			while (rsTGMTME.next()){
				DynamicVO cfgMetaVO = getCfgMetaCompromisso(rsTGMTME.getBigDecimal("CODMETA"));

				List<CampoSignificativo> camposSignificativos = carregarCamposSignificativos(cfgMetaVO,"C",true);
				// Tipo 0 groups per item sequence, and true restricts the query to pending items.
				NativeSql queReal = getQueReal(cfgMetaVO, camposSignificativos,0,true,possuiRateios,jdbc);
				queReal.setNamedParameter("NUNOTA",nuNota);

				IndProdServ indProdServ = getIndProdServ(nuNota);

				ParametrosCompromisso param = new ParametrosCompromisso();
				param.isComercial = true;
				// Not persisted here; atualizarCompromisso decides whether to save.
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
	 * Turns each row of param.queReal into a Transferencia VO with TIPO C, and creates the entity
	 * when persistirCompromissos is set. seq grows by one per row.
	 */
	private List<DynamicVO> processarCompromissos(ParametrosCompromisso param) throws Exception {
		List<DynamicVO> compromissos = new ArrayList<>();
		Timestamp dtAtual = new Timestamp(System.currentTimeMillis());
		BigDecimal numTransf = null;
		ResultSet rsReal = null;
		DynamicVO transfVO = null;

		try {
			for(rsReal = param.queReal.executeQuery(); rsReal.next(); param.seq = param.seq.add(BigDecimal.ONE)) {
				// For notes, the dimension codes come from the row for each configured dimension
				// and are then truncated by the substitutes.
				if(param.isComercial) {
					this.codNat = BigDecimal.ZERO;
					this.codCenCus = BigDecimal.ZERO;
					this.codProj = BigDecimal.ZERO;
					if(param.cfgMetaVO.asInt("NATUREZA") != 0) {
						this.codNat = rsReal.getBigDecimal("CODNAT");
					}

					if(param.cfgMetaVO.asInt("CENTRORESULTADO") != 0) {
						this.codCenCus = rsReal.getBigDecimal("CODCENCUS");
					}

					if(param.cfgMetaVO.asInt("PROJETO") != 0) {
						this.codProj = rsReal.getBigDecimal("CODPROJ");
					}

					this.carregaCamposSubstitutos(param.cfgMetaVO.asBigDecimal("CODMETA"));
				}

				// NUMTRANSF stays null until the first entity is created; every following row then
				// reuses it.
				transfVO = (DynamicVO)this.dwfEntityFacade.getDefaultValueObjectInstance("Transferencia");
				transfVO.setProperty("NUMTRANSF", numTransf);
				transfVO.setProperty("SEQUENCIA", param.seq);
				if(param.isComercial) {
					transfVO.setProperty("NUFIN", BigDecimal.ZERO);
					transfVO.setProperty("NUNOTA", this.nuNota);
					transfVO.setProperty("SEQUENCIAITE", rsReal.getBigDecimal("SEQUENCIA"));
				} else {
					transfVO.setProperty("NUFIN", this.nuFin);
					transfVO.setProperty("NUNOTA", BigDecimal.ZERO);
					transfVO.setProperty("SEQUENCIAITE", BigDecimal.ZERO);
				}

				Iterator<Metas.CampoSignificativo> iCamposSignificativos = param.camposSignificativos.iterator();

				while(iCamposSignificativos.hasNext()) {
					Metas.CampoSignificativo campo = iCamposSignificativos.next();
					// Significant columns are copied by alias.
					transfVO.setProperty(campo.nome, rsReal.getBigDecimal(campo.nome));
				}

				Iterator<VOProperty> iteVOProperties = transfVO.iterator();

				// Codes left empty by the default instance are stored as zero
				while(iteVOProperties.hasNext()) {
					VOProperty voProp = iteVOProperties.next();
					if(voProp.getName().startsWith("COD") && transfVO.getProperty(voProp.getName()) == null) {
						transfVO.setProperty(voProp.getName(), BigDecimal.ZERO);
					}
				}

				// Nature, CR and project always come from the instance fields, overriding any
				// value copied above.
				transfVO.setProperty("CODNAT", this.codNat);
				transfVO.setProperty("CODCENCUS", this.codCenCus);
				transfVO.setProperty("CODPROJ", this.codProj);
				transfVO.setProperty("CODMETA", param.codMeta);
				transfVO.setProperty("DTREF", TimeUtils.getInicioPeriodo(rsReal.getTimestamp("DATA"), param.cfgMetaVO.asInt("PERIODO")));
				if(param.isComercial) {
					// Blank brand and lot control become a single space.
					if(StringUtils.isEmpty(transfVO.asString("CONTROLE"))) {
						transfVO.setProperty("CONTROLE", " ");
					}

					if(StringUtils.isEmpty(transfVO.asString("MARCA"))) {
						transfVO.setProperty("MARCA", " ");
					}
				}

				if(param.isComercial) {
					// Note rows: VALOR times the service or product index, rounded to three
					// places. Entry rows: VALOR times perc / 100, rounded to cents, so 500 at 40
					// gives 200.00.
					transfVO.setProperty("VALOR", BigDecimalUtil.getRounded(rsReal.getBigDecimal("VALOR").multiply("S".equals(rsReal.getString("USOPROD"))?param.indProdServ.indServ:param.indProdServ.indProd), 3));
				} else {
					transfVO.setProperty("VALOR", BigDecimalUtil.getRounded(rsReal.getBigDecimal("VALOR").multiply(param.perc.divide(BigDecimalUtil.CEM_VALUE)), 2));
				}

				// Only in-memory rows carry VALOR_ORIG, which atualizarCompromisso compares.
				if(param.persistirCompromissos == false) {
					transfVO.setProperty("VALOR_ORIG", transfVO.getProperty("VALOR"));
				}

				transfVO.setProperty("SINAL", BigDecimal.ONE);
				transfVO.setProperty("TIPO", "C");
				transfVO.setProperty("CODUSU", AuthenticationInfo.getCurrentOrNull() != null?AuthenticationInfo.getCurrentOrNull().getUserID():BigDecimal.ZERO);
				transfVO.setProperty("CODUSULIB", BigDecimal.ZERO);
				// Note rows are approved when sqlTGMTRAOrig finds an origin row for the item, and
				// pending otherwise; entry rows are always approved.
				if(param.isComercial) {
					this.sqlTGMTRAOrig.setNamedParameter("NUNOTA", this.nuNota);
					this.sqlTGMTRAOrig.setNamedParameter("SEQUENCIA", rsReal.getBigDecimal("SEQUENCIA"));
					if(this.sqlTGMTRAOrig.executeQuery().next()) {
						transfVO.setProperty("STATUS", "A");
					} else {
						transfVO.setProperty("STATUS", "P");
					}
				} else {
					transfVO.setProperty("STATUS", "A");
				}

				transfVO.setProperty("DTALTER", dtAtual);
				compromissos.add(transfVO);
				if(param.persistirCompromissos) {
					this.dwfEntityFacade.createEntity("Transferencia", (EntityVO)transfVO);
					if(numTransf == null) {
						numTransf = transfVO.asBigDecimal("NUMTRANSF");
					}
				}
			}
		} catch (Exception e) {
			// Only a commercial row that fails with a message containing FK_ becomes a 'no
			// forecast' message naming its CR, nature and project. Any other exception is rethrown
			// unchanged.
			if(!(param.isComercial && transfVO != null && StringUtils.isNotEmpty(e.getMessage()) && e.getMessage().indexOf("FK_") > -1)) {
				throw e;
			}

			StringBuffer mensagem = new StringBuffer("Não há previsão no orçamento ").append(param.codMeta).append(" para: ");
			if(transfVO.asLong("CODCENCUS") != 0L) {
				mensagem.append("\nC.R.: ").append(this.getDescricaoCadastro("DESCRCENCUS", "TSICUS", "CODCENCUS", transfVO.asBigDecimal("CODCENCUS")));
			}

			if(transfVO.asLong("CODNAT") != 0L) {
				mensagem.append("\nNatureza: ").append(this.getDescricaoCadastro("DESCRNAT", "TGFNAT", "CODNAT", transfVO.asBigDecimal("CODNAT")));
			}

			if(transfVO.asLong("CODPROJ") != 0L) {
				mensagem.append("\nProjeto: ").append(this.getDescricaoCadastro("IDENTIFICACAO", "TCSPRJ", "CODPROJ", transfVO.asBigDecimal("CODPROJ")));
			}

			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E00991", new Exception(mensagem.toString(), e));
		} finally {
			JdbcUtils.closeResultSet(rsReal);
		}

		return compromissos;
	}

	/**
	 * Single-column lookup: the names are written into the SQL and the key is bound. Returns an
	 * empty string when no row is found.
	 */
	private String getDescricaoCadastro(String campo, String tabela, String campoPk, Object pkValue) throws Exception {
		String descr = "";
		ResultSet rs = null;
		JdbcWrapper jdbc = null;

		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			NativeSql queDescr = new NativeSql(jdbc);
			queDescr.appendSql("SELECT ").appendSql(campo);
			queDescr.appendSql(" FROM ").appendSql(tabela);
			queDescr.appendSql(" WHERE ").appendSql(campoPk).appendSql(" = ?");
			queDescr.addParameter(pkValue);

			rs = queDescr.executeQuery();
			if(rs.next()) {
				descr = rs.getString(1);
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}

		return descr;
	}

	/**
	 * The codes bound here come from the instance fields that validarTGMTRA set for the current
	 * row.
	 */
	private void updateDtRefCompromisso(BigDecimal codMeta, BigDecimal nuNota, Timestamp dtRef) throws Exception {
		this.sqlUpdDtRefCompromisso.cleanParameters();
		this.sqlUpdDtRefCompromisso.setNamedParameter("CODMETA", codMeta);
		this.sqlUpdDtRefCompromisso.setNamedParameter("CODEMP", this.codEmp);
		this.sqlUpdDtRefCompromisso.setNamedParameter("CODNAT", this.codNat);
		this.sqlUpdDtRefCompromisso.setNamedParameter("CODCENCUS", this.codCenCus);
		this.sqlUpdDtRefCompromisso.setNamedParameter("CODPROJ", this.codProj);
		this.sqlUpdDtRefCompromisso.setNamedParameter("NUNOTA", nuNota);
		this.sqlUpdDtRefCompromisso.setNamedParameter("DTREF", dtRef);
		this.sqlUpdDtRefCompromisso.executeUpdate();
	}

	/**
	 * The index and USOPROD ('*' for any use) are bound together with the current codes.
	 */
	private void updateValorCompromisso(BigDecimal codMeta, BigDecimal nuNota, BigDecimal indice, String usoProd) throws Exception {
		this.sqlUpdValorCompromisso.cleanParameters();
		this.sqlUpdValorCompromisso.setNamedParameter("CODMETA", codMeta);
		this.sqlUpdValorCompromisso.setNamedParameter("CODEMP", this.codEmp);
		this.sqlUpdValorCompromisso.setNamedParameter("CODNAT", this.codNat);
		this.sqlUpdValorCompromisso.setNamedParameter("CODCENCUS", this.codCenCus);
		this.sqlUpdValorCompromisso.setNamedParameter("CODPROJ", this.codProj);
		this.sqlUpdValorCompromisso.setNamedParameter("NUNOTA", nuNota);
		this.sqlUpdValorCompromisso.setNamedParameter("INDICE", indice);
		this.sqlUpdValorCompromisso.setNamedParameter("USOPROD", usoProd);
		this.sqlUpdValorCompromisso.executeUpdate();
	}

	@SuppressWarnings("unchecked")
	private NativeSql getQueReal(DynamicVO cfgMetaVO,
			final List<CampoSignificativo> camposSignificativos, int tipo,
			boolean isPendente, boolean possuiRateio, JdbcWrapper jdbc) throws Exception {

		// Builds the item query for a meta. It has group columns per tipo (0 item, 1
		// product/service use, 2 note), the significant columns or their substitutes, and the
		// period start as DATA. The summed value is share-weighted when the note has rateio on
		// nature, CR or project.
		NativeSql queReal = new NativeSql(jdbc);
		StringBuffer whereBuff = new StringBuffer();

		// Two alias forms cannot go into GROUP BY as written, so their bare columns are used
		// there.
		String[] groupBySignificativos = new String[camposSignificativos.size()];
		for (int i = 0; i < camposSignificativos.size(); i++)
		{
			CampoSignificativo campo = camposSignificativos.get(i);
			if("ITE.CODEXEC AS CODVEND".equals(campo.sql)){
				groupBySignificativos[i] = "ITE.CODEXEC";
			}
			else if("TGFVEN.CODGER, VEX.CODGER AS GEREXEC".equals(campo.sql))
				groupBySignificativos[i] = "TGFVEN.CODGER, VEX.CODGER";
			else{
				groupBySignificativos[i] = campo.sql;
			}
		}

		Map<String, CampoSubstituto> camposSubstitutos = carregaCamposSubstitutos(cfgMetaVO.asBigDecimal("CODMETA"));

		// Indexa os campos significativos pelo nome da configuração para aplicar os substitutos
		Map<?,?> camposSignificativosByNome = ReflectUtils.buildMapFromCollection(camposSignificativos, new ReflectUtils.KeyBuilder(){

			public Object build(Object item) {
				return ((CampoSignificativo)item).nomeCfg;
			}
			
		});
		
		// The substitutes for CR, project and nature are also remembered for the ORDER BY.
		boolean substituiuRegiao = false;
		String campoSubsCodCenCus = null;
		String campoSubsProjeto = null;
		String campoSubsNatureza = null;

		for (String campoSubst : camposSubstitutos.keySet())
		{
			// The configuration field name is the key shared by both maps.
			if(StringUtils.isNotEmpty(campoSubst) && camposSignificativosByNome.containsKey(campoSubst))
			{
				CampoSignificativo campoSignificativo = (CampoSignificativo)camposSignificativosByNome.get(campoSubst);
				CampoSubstituto campoSubstituto = camposSubstitutos.get(campoSubst);
				
				// Guarda os substitutos de centro de resultado, projeto e natureza para usar no order by
				if("CODCENCUS".equals(campoSignificativo.nome)&& com.meldaria.util.StringUtils.getEmptyAsNull(campoSubstituto.nome)!=null)
					campoSubsCodCenCus = campoSubstituto.nome;
				if("CODPROJ".equals(campoSignificativo.nome) && com.meldaria.util.StringUtils.getEmptyAsNull(campoSubstituto.nome)!=null)
					campoSubsProjeto = campoSubstituto.nome;
				if("CODNAT".equals(campoSignificativo.nome) && com.meldaria.util.StringUtils.getEmptyAsNull(campoSubstituto.nome)!=null)
					campoSubsNatureza = campoSubstituto.nome;
				
				int posCampo = campoSignificativo.posicao;
				// The cached CampoSignificativo is changed in place, so later calls for the same
				// meta see the substitute sql.
				campoSignificativo.sql = campoSubstituto.nome + " AS " + campoSignificativo.nome;		
				// posicao was renumbered 0 to n-1, which makes it a valid index into
				// groupBySignificativos.
				groupBySignificativos[posCampo] = campoSubstituto.nome;				
				if(campoSignificativo.sql.indexOf("TSIREG.")  > -1)
				{
					substituiuRegiao = true;
				}
			}
		}

		StringBuffer buffGroupBy = new StringBuffer();
		StringBuffer buffOrderBy = new StringBuffer();
		// tipo 0 groups per item and use, 1 per use, 2 per note.
		if (tipo == 0)
		{
			queReal.appendSql("SELECT ITE.SEQUENCIA, CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END AS USOPROD");
			
			buffGroupBy.append(" GROUP BY ITE.SEQUENCIA, CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END");
			buffOrderBy.append(" ORDER BY ITE.SEQUENCIA, CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END");
		}
		else if (tipo == 1)
		{	
			queReal.appendSql("SELECT CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END AS USOPROD");
			buffGroupBy.append(" GROUP BY CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END");
			buffOrderBy.append(" ORDER BY CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END");
		}
		else
		{	
			queReal.appendSql("SELECT ITE.NUNOTA");
			
			buffGroupBy.append(" GROUP BY ITE.NUNOTA");
			buffOrderBy.append(" ORDER BY ITE.NUNOTA");
		}
		
		// Ordena também por projeto, centro de resultado e natureza quando configurados
		if(cfgMetaVO.asLong("PROJETO") != 0L)
		{
			// The ORDER BY follows the substitute when there is one, and the header column
			// otherwise.
			if(com.meldaria.util.StringUtils.getEmptyAsNull(campoSubsProjeto)!=null)
			{
				buffOrderBy.append(", ");
				buffOrderBy.append(campoSubsProjeto);
			}
			else
				buffOrderBy.append(", TGFCAB.CODPROJ");
		}
		
		if(cfgMetaVO.asLong("CENTRORESULTADO") != 0L){
			if(com.meldaria.util.StringUtils.getEmptyAsNull(campoSubsCodCenCus)!=null)
			{
				buffOrderBy.append(", ");
				buffOrderBy.append(campoSubsCodCenCus);
			}
			else
				buffOrderBy.append(", TGFCAB.CODCENCUS");
		}
		if(cfgMetaVO.asLong("NATUREZA") != 0L)
		{
			if(com.meldaria.util.StringUtils.getEmptyAsNull(campoSubsNatureza)!=null)
			{
				buffOrderBy.append(", ");
				buffOrderBy.append(campoSubsNatureza);
			}
			else
				buffOrderBy.append(", TGFCAB.CODNAT");
		}


		for (CampoSignificativo campo : camposSignificativos)
		{
			queReal.appendSql(", ").appendSql(campo.sql);
		}

		// L is movement, E delivery/exit, and anything else negotiation.
		String strData = null;
		if ("L".equals(cfgMetaVO.asString("TIPODATA")))
		{
			strData = "TGFCAB.DTMOV";
		}
		else if ("E".equals(cfgMetaVO.asString("TIPODATA")))
		{
			strData = "TGFCAB.DTENTSAI";
		}
		else
		{
			strData = "TGFCAB.DTNEG";
		}

		// Dialect code 0 selects the Oracle expressions in getPeriodo.
		String strPeriodo = getPeriodo(cfgMetaVO.asInt("PERIODO"), strData, jdbc.getDialect() == 0);

		if ("10".equals(cfgMetaVO.asString("TIPODATA")))
		{
			queReal.appendSql(", CAST(:DATINI AS DATETIME) as Data");
			whereBuff.append(" AND TGFCAB.CODTIPOPER = TME.CODTIPOPER");
			whereBuff.append(" AND MI.CODMETA = TME.CODMETA");
			whereBuff.append(" AND MI.CODEMP IN (0, FIN.CODEMP)");
			whereBuff.append(" AND MI.CODPARC IN (0, FIN.CODPARC)");
			whereBuff.append(" AND (MI.CODCENCUS = 0 OR FIN.CODCENCUS BETWEEN MI.CODCENCUS AND MI.CODCENCUSFIM)");
			whereBuff.append(" AND MI.CODPROJ IN (0, FIN.CODPROJ)");
		}
		else
		{
			queReal.appendSql(", ").appendSql(strPeriodo).appendSql(" AS DATA");
		}

		// Rateio weighting applies only when the note has rateio and the meta uses a dimension
		// that rateio can split.
		boolean isComRateio = possuiRateio && (cfgMetaVO.asLong("NATUREZA") != 0L || cfgMetaVO.asLong("CENTRORESULTADO") != 0L || cfgMetaVO.asLong("PROJETO") != 0L);
		if (isComRateio)
		{			
			// Item value = VLRTOT - VLRDESC - VLRREPRED + VLRSUBST + VLRIPI, so 100 - 10 - 0 + 5 +
			// 2 = 97; at 30% it adds 29.10.
			queReal.appendSql(", SUM((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI) * RAT.PERCRATEIO / 100) AS VALOR");
		}
		else
		{
			queReal.appendSql(", SUM(ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI) AS VALOR");
		}
		queReal.appendSql(" FROM TGFCAB, TGFITE ITE");
		
		if ("10".equals(cfgMetaVO.asString("TIPODATA")))
		{
			queReal.appendSql(", TGMTME TME ");
			queReal.appendSql(", TGMCFGI MI ");
		}
		
		// A region substitute reading TSIREG needs the partner and region tables.
		if (substituiuRegiao)
		{
			queReal.appendSql(", TGFPAR PAR ");
			queReal.appendSql(", TSIREG ");
			whereBuff.append(" AND TGFCAB.CODPARC = PAR.CODPARC");
			whereBuff.append(" AND PAR.CODREG = TSIREG.CODREG");
		}
		else if (cfgMetaVO.asLong("REGIAO") != 0L || cfgMetaVO.asLong("CIDADE") != 0L || cfgMetaVO.asInt("UF") != 0 || cfgMetaVO.asInt("PAIS") != 0 || cfgMetaVO.asLong("PERFIL") != 0L)
		{
			queReal.appendSql(", TGFPAR PAR");
			whereBuff.append(" AND TGFCAB.CODPARC = PAR.CODPARC");
		}

		if (cfgMetaVO.asInt("UF") != 0 || cfgMetaVO.asInt("PAIS") != 0)
		{
			queReal.appendSql(", TSICID CID");
			whereBuff.append(" AND PAR.CODCID = CID.CODCID");
		}
		if (cfgMetaVO.asInt("PAIS") != 0)
		{
			queReal.appendSql(", TSIUFS UFS");
			whereBuff.append(" AND CID.UF = UFS.CODUF");
		}

		// The seller join follows VENDITEM and EXECUTANTE: both set joins the item seller and
		// executor, either alone joins that one, and neither joins the header seller.
		if (cfgMetaVO.asLong("CODGER") != 0L || "L-M".indexOf(cfgMetaVO.asString("TIPVLR")) > -1)
		{
			queReal.appendSql(", TGFVEN");
			
			if (cfgMetaVO.asInt("VENDITEM") != 0 && cfgMetaVO.asInt("EXECUTANTE") != 0){
				queReal.appendSql(", TGFVEN VEX");
				whereBuff.append(" AND ITE.CODVEND = TGFVEN.CODVEND");
				whereBuff.append(" AND ITE.CODEXEC = VEX.CODVEND");
			}
			else if (cfgMetaVO.asInt("VENDITEM") != 0)
				whereBuff.append(" AND ITE.CODVEND = TGFVEN.CODVEND");
			else if (cfgMetaVO.asInt("EXECUTANTE") != 0)
				whereBuff.append(" AND ITE.CODEXEC = TGFVEN.CODVEND");
			else
				whereBuff.append(" AND TGFCAB.CODVEND = TGFVEN.CODVEND");
		}

		if (cfgMetaVO.asInt("GRUPO") != 0 || cfgMetaVO.asInt("MARCA") != 0)
		{
			queReal.appendSql(", TGFPRO PRO");
			whereBuff.append(" AND ITE.CODPROD = PRO.CODPROD");
		}

		if (isComRateio)
		{
			queReal.appendSql(", TGFRAT RAT");
		}

		queReal.appendSql(" WHERE TGFCAB.NUNOTA = :NUNOTA");
		queReal.appendSql(" AND TGFCAB.NUNOTA = ITE.NUNOTA");

		// INCCOMP N leaves out USOPROD D items.
		if("N".equals(cfgMetaVO.asString("INCCOMP")))
			queReal.appendSql(" AND ITE.USOPROD <> 'D'");

		if (isComRateio)
		{
			queReal.appendSql(" AND RAT.ORIGEM = 'E'");
			queReal.appendSql(" AND TGFCAB.NUNOTA = RAT.NUFIN");
		}
		if (isPendente)
		{
			queReal.appendSql(" AND ITE.PENDENTE = 'S'");
		}
		
		// Ignora itens sem quantidade ou valor e itens já totalmente entregues
		
		queReal.appendSql(" AND ITE.QTDNEG > 0");
		// Items with no quantity or value, or already fully delivered, are left out.
		queReal.appendSql(" AND ITE.VLRTOT > 0");
		
		queReal.appendSql(" AND ITE.QTDNEG > ITE.QTDENTREGUE ");

		queReal.appendSql(whereBuff.toString());
		queReal.appendSql(buffGroupBy.toString());
		// Groups also by the significant columns and the period expression, then orders by the
		// same period.
		for (String campo : groupBySignificativos)
		{
			queReal.appendSql(", ").appendSql(campo);
		}
		queReal.appendSql(", ").appendSql(strPeriodo);
		queReal.appendSql(buffOrderBy.toString());
		queReal.appendSql(", ").appendSql(strPeriodo);

		// Columns written with the FIN alias are moved to TGFCAB, and with rateio the three
		// dimensions are moved to RAT.
		StringUtils.replaceString("FIN.", "TGFCAB.", queReal.getSqlBuf()	, true);
		
		if(isComRateio)
		{
			StringUtils.replaceString("TGFCAB.CODNAT", "RAT.CODNAT", queReal.getSqlBuf(), true);
			StringUtils.replaceString("TGFCAB.CODCENCUS", "RAT.CODCENCUS", queReal.getSqlBuf(), true);
			StringUtils.replaceString("TGFCAB.CODPROJ", "RAT.CODPROJ", queReal.getSqlBuf(), true);			
		}
		
		return queReal;
	}

	public List<CampoSignificativo> carregarCamposSignificativos(
			DynamicVO cfgMetaVO, String tipMeta, boolean isComercial) {
		
		// Cached per meta, type and origin, and the cached list is returned as is.
		List<CampoSignificativo> camposSignificativos = cacheCampos.getCamposSignificativos(cfgMetaVO, tipMeta, isComercial);
		if(camposSignificativos != null) return camposSignificativos;

		camposSignificativos = new ArrayList<CampoSignificativo>();
		// Candidates for every configurable field; those with a zero or negative position are
		// removed below.
		camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "REGIAO", "PAR", "CODREG"));
		camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CIDADE", "PAR", "CODCID"));
		camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "UF", "CID", "UF"));
		camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "PAIS", "UFS", "CODPAIS"));
		camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "PERFIL", "PAR", "CODTIPPARC"));

		// Financial entries use FIN and TGFVEN columns; notes use header columns and, for type C,
		// item and product columns too.
		if (!isComercial)
		{
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "VENDEDOR", "FIN", "CODVEND"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CODPARC", "FIN", "CODPARC"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CODGER", "TGFVEN", "CODGER"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "EMPRESA", "FIN", "CODEMP"));
		}
		else
		{
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CENTRORESULTADO", "TGFCAB", "CODCENCUS"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "NATUREZA", "FIN", "CODNAT"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "PROJETO", "TGFCAB", "CODPROJ"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "VENDEDOR", "TGFCAB", "CODVEND"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CODPARC", "TGFCAB", "CODPARC"));

			if ("C".equals(tipMeta))
			{
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "EMPRESA", "ITE", "CODEMP"));
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CONTROLE", "ITE", "CONTROLE"));
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "LOCAL", "ITE", "CODLOCALORIG"));
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "PRODUTO", "ITE", "CODPROD"));
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "GRUPO", "PRO", "CODGRUPOPROD"));
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "MARCA", "PRO", "MARCA"));
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "VENDITEM", "ITE", "CODVEND"));
				// With both item seller and executor configured, the executor keeps its own name;
				// otherwise it is aliased as CODVEND.
				if(cfgMetaVO.asInt("VENDITEM") != 0 && cfgMetaVO.asInt("EXECUTANTE") != 0){
					camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "EXECUTANTE", "ITE", "CODEXEC"));
				}
				else{
					camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "EXECUTANTE", "ITE", "CODEXEC AS CODVEND"));
				}
				if (cfgMetaVO.asInt("CODGER") != 0)
				{
					if(cfgMetaVO.asInt("VENDITEM") != 0 && cfgMetaVO.asInt("EXECUTANTE") != 0)
					{
						camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CODGER", "TGFVEN", "CODGER, VEX.CODGER AS GEREXEC"));						
					}					
					else if(cfgMetaVO.asInt("VENDITEM") != 0)
					{
						camposSignificativos.add(new CampoSignificativo(cfgMetaVO,"CODGER", "TGFVEN", "CODGER"));						
					}
					else if(cfgMetaVO.asInt("EXECUTANTE") != 0)
					{
						camposSignificativos.add(new CampoSignificativo(cfgMetaVO,"CODGER", "TGFVEN", "CODGER"));						
					}
				}
			}
			else
			{
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO,"CODGER", "TGFVEN", "CODGER"));
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "EMPRESA", "FIN", "CODEMP"));
			}
		}

		Iterator<CampoSignificativo> ite = camposSignificativos.iterator();
		while (ite.hasNext())
		{
			CampoSignificativo c = ite.next();
			// Unused fields (position 0 or less) are dropped.
			if (c.posicao <= 0)
			{
				ite.remove();
			}
		}

		// Ordenar por posicao
		Collections.sort(camposSignificativos, new Comparator<CampoSignificativo>()
		{
			@Override
			public int compare(CampoSignificativo o1, CampoSignificativo o2)
			{
				return o1.posicao - o2.posicao;
			}
		});

		// Positions become 0 to n-1 in configured order, which getQueReal uses as array indices.
		for (int i = 0; i < camposSignificativos.size(); i += 1)
		{
			camposSignificativos.get(i).posicao = i;
		}
		
		cacheCampos.putCamposSignificativos(cfgMetaVO, tipMeta, isComercial, camposSignificativos);
		return camposSignificativos;
	}

	/**
	 * Incluir o compromisso relacionado à meta (o financeiro).
	 * 
	 * @param cfgMetaVO       Objeto CFGMET.
	 * @param nuFin           Número Único do Financeiro.
	 * @param codMeta         Id da Meta.
	 * @param codNat          Natureza.
	 * @param codCencus       Centro de Custo.
	 * @param codProj         Projeto.
	 * @param seq             Sequencial.
	 * @param perc            Percentual.
	 * @throws Exception Caso ocorra algum erro durante a execução
	 */
	private void incluirCompromissoFin(DynamicVO cfgMetaVO, BigDecimal nuFin,
			BigDecimal codMeta, BigDecimal codNat, BigDecimal codCencus,
			BigDecimal codProj, BigDecimal seq, BigDecimal perc)
			throws Exception {
		// Builds the entry's query grouped by period and significant columns. It sets the rateio
		// group's codes on the instance, then lets processarCompromissos create one commitment per
		// row with perc applied.
		JdbcWrapper jdbc = null;
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			List<CampoSignificativo> camposSignificativos = carregarCamposSignificativos(
					cfgMetaVO, null, false);
			// Monta SQL que linka o documento com o financeiro
			StringBuffer sqlBuff = new StringBuffer("SELECT ");
			// Restricts the query to the given entry.
			StringBuffer whereBuff = new StringBuffer(" WHERE NUFIN = ?");

			// Monta Campos significativos
			Iterator<CampoSignificativo> ite = camposSignificativos.iterator();
			while (ite.hasNext()) {
				CampoSignificativo campo = ite.next();

				sqlBuff.append(campo.sql).append(", ");
			}

			// Monta Periodo
			String strData = null;

			String tipoData = cfgMetaVO.asString("TIPODATA");

			if ("V".equals(tipoData)) {
				strData = "FIN.DTVENC";
			} else if ("L".equals(tipoData)) {
				strData = "FIN.DHMOV";
			} else if ("E".equals(tipoData)) {
				strData = "FIN.DTENTSAI";
			} else {
				strData = "FIN.DTNEG";
			}

			// Dialeto 0 corresponde ao Oracle
			String strPeriodo = getPeriodo(cfgMetaVO.asInt("PERIODO"), strData,
					jdbc.getDialect() == 0);

			// Period start of the configured date column, labelled DATA.
			sqlBuff.append(" ").append(strPeriodo);

			sqlBuff.append(" AS DATA");

			StringBuffer buffVlrBruto = new StringBuffer();
			// Gross value comes from TGFFIN; otherwise VLRLIQUIDO comes from VGFFIN.
			if (cfgMetaVO.asBoolean("VALORBRUTO")) {
				buffVlrBruto.append(", (FIN.VLRDESDOB / ");
				buffVlrBruto.append(
						"\t\tCASE WHEN FIN.NUNOTA > 0 ");
				buffVlrBruto.append(
						"\t\tTHEN (SELECT (VLRNOTA / ");
				buffVlrBruto.append(
						"             \t(VLRNOTA + nullValue((SELECT SUM(VALOR) FROM TGFIMN I WHERE I.NUNOTA = FIN.NUNOTA AND I.TIPIMP = -1),0)))");
				if (MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota"))
					buffVlrBruto.append(
							"             \t+ CASE WHEN IRFRETIDO = 'S' THEN VLRINSS ELSE 0 END + VLRIRF + CASE WHEN ISSRETIDO = 'S' THEN VLRISS ELSE 0 END ");
				buffVlrBruto.append(
						"             \tFROM TGFCAB WHERE NUNOTA = FIN.NUNOTA) ");
				buffVlrBruto.append(
						"\t\tELSE 1 END + ) ");
				buffVlrBruto.append(
						"\t\tisNull((SELECT SUM(VALOR) FROM TGFIMF I WHERE I.NUFIN = FIN.NUFIN AND I.TIPIMP = -1),0)) AS VALOR ");
				// Adiciona o Valor Bruto no SQL
				sqlBuff.append(buffVlrBruto);
				// Continua SQL
				sqlBuff.append(
						"\t\tFROM TGFFIN FIN ");
			} else {
				// pega o VLRLIQUIDO como valor realizado
				buffVlrBruto.append(", VLRLIQUIDO AS VALOR");

				// Adiciona o Valor Bruto no SQL
				sqlBuff.append(buffVlrBruto);

				// Continua SQL
				sqlBuff.append(" FROM VGFFIN FIN");
			}
			// Retira o " AS VALOR" para que possa ser utilizado no group by
			StringUtils.replaceString(" AS VALOR", "", buffVlrBruto, true);

			// Verifica se possue região, cidade, uf, país ou perfil para fazer
			// o join com parceiro
			if (cfgMetaVO.asInt("REGIAO") != 0
					|| cfgMetaVO.asInt("CIDADE") != 0
					|| cfgMetaVO.asInt("UF") != 0 || cfgMetaVO.asInt("PAIS") != 0
					|| cfgMetaVO.asInt("PERFIL") != 0) {
				// The partner, city, federative unit and manager joins match the configured
				// dimensions.
				sqlBuff.append(" , TGFPAR PAR");
				whereBuff.append(" AND FIN.CODPARC = PAR.CODPARC");
			}
			// Verifica se possue uf ou país para fazer o inner join com uf e
			// país
			if (cfgMetaVO.asInt("UF") != 0 || cfgMetaVO.asInt("PAIS") != 0) {
				sqlBuff.append(" , TSICID CID");
				whereBuff.append(" AND PAR.CODCID = CID.CODCID");
			}
			// Verifica se possue país para fazer o inner join com país
			if (cfgMetaVO.asInt("PAIS") != 0) {
				sqlBuff.append(" , TSIUFS UFS");
				whereBuff.append(" AND CID.UF = UFS.CODUF");
			}

			// Verifica se possue o gerente cadastrado no cabeçalo da CFGMET
			// ou o tipo de valor L/M para fazer o inner join com vendedor.

			if (cfgMetaVO.asInt("CODGER") != 0 || "L-M".indexOf(cfgMetaVO.asString("TIPVLR")) > -1) {
				sqlBuff.append(" , TGFVEN");
				whereBuff.append(" AND FIN.CODVEND = TGFVEN.CODVEND ");
			}

			sqlBuff.append(whereBuff);

			// Groups by the period and each significant alias, then by the value expression, whose
			// ' AS VALOR' was removed above so it can be appended here.
			sqlBuff.append(" GROUP BY ").append(strPeriodo).append(", ");

			Iterator<CampoSignificativo> ite1 = camposSignificativos
					.iterator();
			while (ite1.hasNext()) {
				CampoSignificativo campo = ite1.next();

				sqlBuff.append(campo.nome);
				if (ite1.hasNext())
					sqlBuff.append(", ");
			}

			// Verificar se a vírgula existe no campo de pesquisa e, se a vírgula tiver sido informada, removê-la
			if(sqlBuff != null) {
				int tamanho = sqlBuff.toString().trim().length();
				String valor = sqlBuff.substring(tamanho - 1, tamanho);
				if (",".equals(valor.trim())) {
					sqlBuff.deleteCharAt(tamanho - 1);
				}
			}
			sqlBuff.append(buffVlrBruto);
			NativeSql queRealFin = new NativeSql(jdbc);
			queRealFin.appendSql(sqlBuff.toString());

			queRealFin.addParameter(nuFin);

			// processarCompromissos reads these fields for entry rows instead of taking them from
			// the query.
			this.codProj = codProj;
			this.codNat = codNat;
			this.codCenCus = codCencus;

			ParametrosCompromisso param = new ParametrosCompromisso();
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
	 * Exclui as transferências da nota.
	 * 
	 * @param chave        Número Único da nota ou do financeiro.
	 * @param tipo         Tipo
	 * @throws Exception Caso ocorra algum erro durante a execução
	 */
	public static void deletarTransferencias(BigDecimal chave, String tipo)
			throws Exception {

		// Deletes the non-commitment, non-M rows of a note (E) or, for any other type, of a
		// financial entry.
		StringBuffer where = new StringBuffer(
				"this.TIPO <> 'C' AND this.TIPO <> 'M'");

		if ("E".equals(tipo)) {
			where.append("AND this.NUNOTA = ?");
		} else {
			where.append("AND this.NUFIN = ?");
		}

		EntityFacadeFactory.getDWFFacade().removeByCriteria(
				new FinderWrapper("Transferencia", where.toString(), chave));
	}

	/**
	 * Obtem o agrupamento do campo data baseado no período.
	 * 
	 * @param periodo     Período de atualização.
	 * @param campoData   Campo de data a ser agrupado.
	 * @param isOrcl      Controla se o banco é oracle ou não
	 * @return String associada ao agrupamento
	 */
	private String getPeriodo(int periodo, String campoData, boolean isOrcl) {
		// Returns the SQL expression for the start of the period containing campoData; an unknown
		// period gives null. Oracle monthly on FIN.DTNEG gives TRUNC(FIN.DTNEG, 'MM').
		String resultado = null;

		if (isOrcl) {
			switch (periodo) {
			case 10: // diário
				resultado = String.format("TRUNC(%s)", campoData);
				break;
			case 0: // diário
				resultado = String.format("TRUNC(%s)", campoData);
				break;
			// Ten-day periods add 0 to the month start for days 1-10, 10 for days 11-20 and 20 for
			// later days, so day 15 maps to day 11.
			case 2: // dezena
				resultado = String
						.format("TRUNC(%s, 'MM') + DECODE(TRUNC((TO_CHAR(%s,'DD')-1)/10),0,0,1,10,20)",
								campoData, campoData);
				break;
			// Half-month periods add 0 for days 1-15 and 15 for later days, so day 20 maps to day
			// 16.
			case 3: // quinzena
				resultado = String
						.format("TRUNC(%s, 'MM') + DECODE(TRUNC((TO_CHAR(%s,'DD')-1)/15),0,0,15)",
								campoData, campoData);
				break;
			case 4: // mensal
				resultado = String.format("TRUNC(%s, 'MM')", campoData);
				break;
			// Two-month periods: month 4 gives TRUNC((4-1)/2)*2 = 2 months after the year start,
			// which is the third month.
			case 5: // por bimestres
				resultado = String
						.format("ADD_MONTHS(TRUNC(%s, 'YYYY'), TRUNC((TO_CHAR(%s, 'MM')-1) / 2) * 2)",
								campoData, campoData);
				break;
			case 6: // trimestral
				resultado = String.format("TRUNC(%s, 'Q')", campoData);
				break;
			case 7: // quadrimestral
				resultado = String
						.format("ADD_MONTHS(TRUNC(%s, 'YYYY'), TRUNC((TO_CHAR(%s, 'MM')-1) / 4) * 4)",
								campoData, campoData);
				break;
			case 8: // por semestres
				resultado = String
						.format("ADD_MONTHS(TRUNC(%s, 'YYYY'), TRUNC((TO_CHAR(%s, 'MM')-1) / 6) * 6)",
								campoData, campoData);
				break;
			case 1: // semanal
				resultado = String.format("TRUNC(%s, 'D')", campoData);
				break;
			case 9: // anual
				resultado = String.format("TRUNC(%s, 'YYYY')", campoData);
				break;
			default:
			}
		} else {
			// Other dialects strip the time by flooring the float form of the date.
			switch (periodo) {
			case 10: // Diário
				resultado = String
						.format("cast(floor(CAST(%s AS float)) as datetime)",
								campoData);
				break;
			case 0: // Diário
				resultado = String
						.format("cast(floor(CAST(%s AS float)) as datetime)",
								campoData);
				break;
			case 2: // Dezena
				// Day 15: the floored date minus 15 days plus 11 lands on day 11.
				resultado = String
						.format("cast(floor(CAST(%s AS float)) as datetime) - day(%s) + case when day(%s) <= 10 then 1 when day(%s) <= 20 then 11 else 21 end",
								campoData, campoData, campoData, campoData);
				break;
			case 3: // Quinzena
				resultado = String
						.format("cast(floor(CAST(%s AS float)) as datetime) - day(%s) + case when day(%s) <= 15 then 1 else 16 end",
								campoData, campoData, campoData);
				break;
			case 4: // Mensal
				resultado = String
						.format("cast(floor(CAST(%s AS float)) as datetime) - day(%s) + 1",
								campoData, campoData);
				break;
			case 5: // Por bimestres
				// Months since 1900, rounded down to the start of the period, are added to day
				// zero.
				resultado = String
						.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 2) * 2 ),0)",
								campoData, campoData);
				break;
			case 6: // Trimestral
				resultado = String
						.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 3) * 3 ),0)",
								campoData, campoData);
				break;
			case 7: // Quadrimestral
				resultado = String
						.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 4) * 4 ),0)",
								campoData, campoData);
				break;
			case 8: // Por semestres
				resultado = String
						.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 6) * 6 ),0)",
								campoData, campoData);
				break;
			case 1: // Semanal
				resultado = String
						.format("cast(floor(CAST(%s AS float)) as datetime) - DatePart(dw,%s) + 2 ",
								campoData, campoData);
				break;
			case 9: // Anual
				resultado = String.format(
						"dateadd(month,((year(%s)-1900)*12),0)", campoData);
				break;
			default:
			}
		}

		return resultado;
	}

	/**
	 * Per-instance caches; nothing here expires them.
	 */
	private static class CacheCampos {
		/*
		 * Usa o código da meta para referenciar os campos substitutos.
		 */
		private final Map<BigDecimal, Map<String, CampoSubstituto>> campoSubstitutoPorMeta = new HashMap<BigDecimal, Map<String, CampoSubstituto>>();
		/*
		 * Usa o código da meta, o tipo da meta e a origem (comercial ou não)
		 * para referenciar os campos significativos.
		 */
		private final Map<String, List<CampoSignificativo>> campoSignificativoPorMeta = new HashMap<String, List<CampoSignificativo>>();

		private void putCamposSubstitutos(BigDecimal codigoMeta,
				Map<String, CampoSubstituto> camposSubstitutosPorCampo) {
			this.campoSubstitutoPorMeta.put(codigoMeta,
					camposSubstitutosPorCampo);
		}

		private Map<String, CampoSubstituto> getCamposSubstitutos(
				BigDecimal codigoMeta) {
			return this.campoSubstitutoPorMeta.get(codigoMeta);
		}

		private void putCamposSignificativos(DynamicVO cfgMetaVO,
				String tipMeta, boolean isComercial,
				List<CampoSignificativo> camposSignificativos) {
			this.campoSignificativoPorMeta.put(buildKeyCampoSignificativo(
					cfgMetaVO, tipMeta, isComercial), camposSignificativos);
		}

		private List<CampoSignificativo> getCamposSignificativos(
				DynamicVO cfgMetaVO, String tipMeta, boolean isComercial) {
			return this.campoSignificativoPorMeta
					.get(buildKeyCampoSignificativo(cfgMetaVO, tipMeta,
							isComercial));
		}

		private String buildKeyCampoSignificativo(DynamicVO cfgMetaVO,
				String tipMeta, boolean isComercial) {
			// The key joins code, type and origin: meta 12 with type C and commercial gives
			// '12Ctrue', and a null type gives '12nulltrue'.
			return cfgMetaVO.asBigDecimal("CODMETA") + tipMeta
					+ String.valueOf(isComercial);
		}
	}

	private static class ComparadorCompromissos implements
			Comparator<DynamicVO> {
		@Override
		public int compare(DynamicVO o1, DynamicVO o2) {
			// Order is CODMETA, DTREF, CODNAT, CODCENCUS, TIPO, VALOR, VALOR_ORIG. Numeric
			// differences are truncated to int, so VALOR 10.4 and 10.9 compare as equal.
			int compare = o1.asBigDecimalOrZero("CODMETA").intValue()
					- o2.asBigDecimalOrZero("CODMETA").intValue();

			if (compare == 0) {
				compare = TimeUtils.getDifference(o1.asTimestamp("DTREF"),
						o2.asTimestamp("DTREF"), false);

				if (compare == 0) {
					compare = new BigDecimal(o1.asBigDecimalOrZero("CODNAT")
							.longValue()
							- o2.asBigDecimalOrZero("CODNAT").longValue())
							.intValue();
					if (compare == 0) {
						compare = new BigDecimal(o1.asBigDecimalOrZero(
								"CODCENCUS").longValue()
								- o2.asBigDecimalOrZero("CODCENCUS")
										.longValue()).intValue();
						if (compare == 0) {
							compare = StringUtils.getNullAsEmpty(
									o1.asString("TIPO")).compareTo(
									StringUtils.getNullAsEmpty(o2
											.asString("TIPO")));
							if (compare == 0) {
								compare = new BigDecimal(o1.asBigDecimalOrZero(
										"VALOR").doubleValue()
										- o2.asBigDecimalOrZero("VALOR")
												.doubleValue()).intValue();
								if (compare == 0) {
									compare = new BigDecimal(
											o1.asBigDecimalOrZero("VALOR_ORIG")
													.doubleValue()
													- o2.asBigDecimalOrZero(
															"VALOR_ORIG")
															.doubleValue())
											.intValue();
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
	 * Classe interna que representa valores armazenados em parâmetros.
	 * <p/>
	 * <p>
	 * O método <code>getParameters</code> retornar uma <code>Collection</code>
	 * que pode ser utilizada diretamente na consulta. O método
	 * <code>setParametersByName</code> aplica os seus parâmetros em uma
	 * <code>NativeSql</code>.
	 * </p>
	 */
	public static class ParametrosTGFMET {
		/**
		 * Field names matter: incluirTGMTRA maps each public field to a Transferencia property by
		 * dropping 'par' and upper-casing, so parCodCenCus feeds CODCENCUS.
		 */
		public BigDecimal parCodCenCus;
		public BigDecimal parCodCid;
		public BigDecimal parCodEmp;
		public BigDecimal parCodGer;
		public BigDecimal parCodGrupoProd;
		public BigDecimal parCodLocal;
		public BigDecimal parCodMeta;
		public BigDecimal parCodNat;
		public BigDecimal parCodGrupoNat;
		public BigDecimal parCodPais;
		public BigDecimal parCodParc;
		public BigDecimal parCodProd;
		public BigDecimal parCodProj;
		public BigDecimal parCodReg;
		public BigDecimal parCodTipParc;
		public BigDecimal parCodUf;
		public BigDecimal parCodVend;
		public String parControle;
		public String parMarca;
		public Timestamp parDtRef;

		/**
		 * Cria uma coleção de parâmetros pronta para uso, em ordem fixa.
		 *
		 * @return Coleção de parâmetros
		 */
		public Collection<Object> getParameters() {
			// Fixed order for positional use; includes parCodGrupoNat.
			Collection<Object> params = new ArrayList<Object>();

			params.add(parCodMeta);
			params.add(parDtRef);
			params.add(parCodEmp);
			params.add(parCodGer);
			params.add(parCodVend);
			params.add(parCodProd);
			params.add(parCodGrupoProd);
			params.add(parCodLocal);
			params.add(parCodCenCus);
			params.add(parCodNat);
			params.add(parCodReg);
			params.add(parMarca);
			params.add(parCodProj);
			params.add(parControle);
			params.add(parCodParc);
			params.add(parCodCid);
			params.add(parCodUf);
			params.add(parCodPais);
			params.add(parCodTipParc);
			params.add(parCodGrupoNat);

			return params;
		}

		/**
		 * Aplica os parâmetros definidos neste objeto à uma query, como
		 * parâmetros nomeados.
		 *
		 * @param sql Instrução sql que receberá os parâmetros
		 */
		public void setParametersByName(NativeSql sql) {
			// Binds the named parameters shared by the meta SQL files; parCodGrupoNat is not among
			// them.
			sql.setNamedParameter("CODMETA", parCodMeta);
			sql.setNamedParameter("DTREF", parDtRef);
			sql.setNamedParameter("CODEMP", parCodEmp);
			sql.setNamedParameter("CODGER", parCodGer);
			sql.setNamedParameter("CODVEND", parCodVend);
			sql.setNamedParameter("CODPROD", parCodProd);
			sql.setNamedParameter("CODGRUPOPROD", parCodGrupoProd);
			sql.setNamedParameter("CODLOCAL", parCodLocal);
			sql.setNamedParameter("CODCENCUS", parCodCenCus);
			sql.setNamedParameter("CODNAT", parCodNat);
			sql.setNamedParameter("CODREG", parCodReg);
			sql.setNamedParameter("MARCA", parMarca);
			sql.setNamedParameter("CODPROJ", parCodProj);
			sql.setNamedParameter("CONTROLE", parControle);
			sql.setNamedParameter("CODPARC", parCodParc);
			sql.setNamedParameter("CODCID", parCodCid);
			sql.setNamedParameter("CODUF", parCodUf);
			sql.setNamedParameter("CODPAIS", parCodPais);
			sql.setNamedParameter("CODTIPPARC", parCodTipParc);
		}
	}

	/**
	 * Retorna o valor realizado.
	 *
	 * @return vlrRealizado retorna BigDecimal.
	 */
	public BigDecimal getVlrRealizado() {
		return vlrRealizado;
	}

	/**
	 * Método seter do valor realizado.
	 *
	 * @param vlrRealizado vlrRealizado para configurar.
	 */
	public void setVlrRealizado(BigDecimal vlrRealizado) {
		// vlrRealizado only adds to this field, so callers reset it here between runs.
		this.vlrRealizado = vlrRealizado;
	}

	/**
	 * Método getter do valor realizado no ano.
	 *
	 * @return vlrRealizadoAno retorna BigDecimal.
	 */
	public BigDecimal getVlrRealizadoAno() {
		return vlrRealizadoAno;
	}

	/**
	 * Define o valor realizado no ano.
	 *
	 * @param vlrRealizadoAno vlrRealizadoAno a ser configurado.
	 */
	public void setVlrRealizadoAno(BigDecimal vlrRealizadoAno) {
		this.vlrRealizadoAno = vlrRealizadoAno;
	}

	/**
	 * Atualizar a meta passando apenas o código da meta.
	 *
	 * @param codMeta         Código da meta.
	 * @return            registros alterados.
	 * @throws Exception Caso ocorra algum erro durante a execução
	 */
	public int atualizarRealizadoMetas(BigDecimal codMeta) throws Exception {
		return atualizarRealizadoMetas(codMeta, false);
	}

	/**
	 * Atualiza valor realizado.
	 *
	 * @param codMeta         Código da meta.
	 * @param limparMetas     Atualizar a meta zerando os valores.
	 * @return            registros alterados.
	 * @throws Exception Caso ocorra algum erro durante a execução
	 */
	public int atualizarRealizadoMetas(BigDecimal codMeta, boolean limparMetas) throws Exception {

		// Delegates to AtualizacaoRealizadoHelper for one meta, or for codes 0 to 9999 when none
		// is given, from the meta's initial period up to now.
		AtualizacaoRealizadoHelper helper = new AtualizacaoRealizadoHelper();
		
		if(!BigDecimalUtil.isEmpty(codMeta)) {
			helper.setCodigoMetaInicial(codMeta);
			helper.setCodigoMetaFinal(codMeta);
		}
		else {
			helper.setCodigoMetaInicial(BigDecimal.ZERO);
			helper.setCodigoMetaFinal(BigDecimal.valueOf(9999));
		}
		
		helper.setValidaPeriodo(true);
		helper.setDataInicial(helper.buscarPeriodoInicialMeta(TimeUtils.getNow()));
		helper.setDataFinal(TimeUtils.getNow());
		
		// Clearing runs before the recalculation.
		if (limparMetas) {
			helper.limparMetas();
		}
		
		return helper.atualizaRealizadoMetas();
	}
}
