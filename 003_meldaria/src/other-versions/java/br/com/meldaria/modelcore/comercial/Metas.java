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

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.Pair;
import java.util.List;
import org.jdom.Element;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;
import javax.ejb.FinderException;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.JdbcUtils;
import java.sql.SQLException;
import java.util.Collections;
import br.com.meldaria.jape.vo.VOProperty;
import com.meldaria.util.ReflectUtils;
import br.com.meldaria.modelcore.helper.AtualizacaoRealizadoHelper;

/**
 * Each instance keeps the keys of one document in mutable fields, and the entry points overwrite
 * them before every check; the query objects and the field caches also live on the instance, so
 * two concurrent calls on one instance would overwrite each other's keys and statements.
 */
public class Metas
{
	
  /**
   * These codes match the TIPOMSG values that validaMetas and validarIntervaloUnico test by
   * literal: 'I' adds no message, 'A' only adds the message, 'L' requests a release only when the
   * realized total exceeds the forecast, and 'S' requests one on every check.
   */
  public static final String NAO_AVISAR_ACEITAR = "I";
  public static final String AVISAR_ACEITAR = "A";
  public static final String AVISAR_NAO_ACEITAR = "L";
  public static final String EXIGE_SEMPRE = "S";
  /**
   * getStatusAprovacao reports 'S' when the stored status is empty, 'R' and 'A' as stored, and 'P'
   * for any other stored status; the rows this class writes carry 'P' or 'A'.
   */
  public static final String STATUS_PENDENTE = "P";
  public static final String STATUS_APROVADO = "A";
  public static final String STATUS_REPROVADO = "R";
  public static final String STATUS_EM_ANDAMENTO = "E";
  public static final String STATUS_SEM_SOLICITACAO = "S";
  /**
   * 'E' selects the note side and anything else the financial side: getStatusAprovacao and
   * deletarTransferencias filter transfers by NUNOTA for 'E' and by NUFIN otherwise, and
   * apportionment rows in TGFRAT use ORIGEM 'E' for notes and 'F' for financial entries.
   */
  public static final String TIPO_COMERCIAL = "E";
  public static final String TIPO_FINANCEIRA = "F";

  // Orders commitments by goal, reference date, nature, cost center, type, value and original value.
  private static class ComparadorCompromissos implements Comparator<DynamicVO>
  {
    @Override
    public int compare(DynamicVO o1, DynamicVO o2)
    {
      // Each key is only compared when all earlier keys tie; numeric keys absent from the value
      // object count as zero and a null TIPO counts as an empty string, so a row without a goal
      // code sorts before any row with a positive one. atualizarCompromisso sorts the rebuilt
      // commitments with this comparator before pairing them index by index with the stored rows.
      int compare = o1.asBigDecimalOrZero("CODMETA").intValue() - o2.asBigDecimalOrZero("CODMETA").intValue();
      if (compare == 0) {
        compare = TimeUtils.getDifference(o1.asTimestamp("DTREF"), o2.asTimestamp("DTREF"), false);
        if (compare == 0) {
          compare = new BigDecimal(o1.asBigDecimalOrZero("CODNAT").longValue() - o2.asBigDecimalOrZero("CODNAT").longValue()).intValue();
          if (compare == 0) {
            compare = new BigDecimal(o1.asBigDecimalOrZero("CODCENCUS").longValue() - o2.asBigDecimalOrZero("CODCENCUS").longValue()).intValue();
            if (compare == 0) {
              compare = StringUtils.getNullAsEmpty(o1.asString("TIPO")).compareTo(StringUtils.getNullAsEmpty(o2.asString("TIPO")));
              if (compare == 0) {
                compare = new BigDecimal(o1.asBigDecimalOrZero("VALOR").doubleValue() - o2.asBigDecimalOrZero("VALOR").doubleValue()).intValue();
                if (compare == 0) {
                  compare = new BigDecimal(o1.asBigDecimalOrZero("VALOR_ORIG").doubleValue() - o2.asBigDecimalOrZero("VALOR_ORIG").doubleValue()).intValue();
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
	 * Overwritten by every entry point; aplicaGrausCamposSubstitutos can cut it down to a coarser
	 * code by grade before it becomes part of a forecast key.
	 */
	private BigDecimal codCenCus = BigDecimal.ZERO;
	/** EMPRESA **/
	private BigDecimal codEmp;
  private BigDecimal codGrupoProd;
  private BigDecimal codLocal;
	/** NATUREZA **/
	private BigDecimal codNat;
  private BigDecimal codParc;
  private BigDecimal codProd;
	/** PROJETO **/
	private BigDecimal codProj;
  private BigDecimal codReg;
  private BigDecimal codTipOper;
  private BigDecimal codVend;
	/** NUFIN **/
	private BigDecimal nuFin;
	/** NUNOTA **/
	private BigDecimal nuNota;
  private BigDecimal codGrupoNat;
	/**
	 * Lista de liberações solicitadas
	 */
	private Collection<LiberacaoSolicitada> liberacoesSolicitadas;
	/**
	 * Lista de mensagens de tipo "String"
	 */
	private Collection<String> mensagens;
  /**
   * Obtained once in the constructor; the methods here take their JdbcWrapper from it and close
   * that session in finally blocks.
   */
  private EntityFacade dwfEntityFacade;
  /**
   * Left empty by the entry points shown; buildParametrosMeta puts controle and marca into the
   * forecast key only when the configuration's CONTROLE or MARCA column is nonzero, and uses a
   * single space otherwise.
   */
  private String controle;
  private String marca;
  /**
   * buildParametrosMeta and validarIntervaloUnico choose among these dates: dtNeg by default,
   * dtVenc for TIPODATA 'V' and dtMov for 'L'; inicializaNota fills all three from DTNEG.
   */
  private Timestamp dtMov;
  private Timestamp dtNeg;
  private Timestamp dtVenc;
  /**
   * Value of the current check, which is one apportionment share, the note value or the entry
   * value; validaMetas adds it to the realized total and caps the requested release amount at it.
   */
  private double valor;
	/**
	 * One divisor per grade, indexed 0 to 4, for each coded hierarchy, filled from the mask
	 * parameters by inicializaMascaras; code / divisor * divisor in long arithmetic drops the
	 * lower digits, so with a divisor of 100 the code 30105 becomes 30100.
	 */
	private final long[] divGrauGrupoProds = new long[5];
  private final long[] divGrauCRs = new long[5];
  private final long[] divGrauNats = new long[5];
  private final long[] divGrauProjs = new long[5];
  private final long[] divGrauPerfils = new long[5];
  private final long[] divGrauRegiaos = new long[5];
  /**
   * Per-instance cache of substitute and significant fields per goal; nothing clears it, so
   * configuration changes made after the first lookup are not seen by this instance.
   */
  private final CacheCampos cacheCampos = new CacheCampos();
  /**
   * Read in inicializaQueries only when the dialect code is 1 and left null otherwise; in that
   * dialect vlrRealizado prefixes the gross-value database functions with it.
   */
  private String strUsuarioBanco;
  /**
   * Reset to zero by validarMetasFinanceiro and increased once per apportionment only when
   * approval levels exist; incluirTGMTRA stores it as the SEQUENCIA of each new request row.
   */
  private int sequenciaRateio;
  /**
   * Set by inicializaQueries when TSICEU has any row; it enables the commented-out block of the
   * responsible-user query and makes incluirTGMTRA bind a CODEMP parameter.
   */
  private boolean temCeu;
  /**
   * Loaded by inicializaQueries; incluirTGMTRA binds CODCENCUS on each run, and CODEMP as well
   * when temCeu is set.
   */
  private NativeSql sqlUsuResp;
  /**
   * Running sum of the realized values found by every vlrRealizado call on this instance,
   * excluding commitment sums; only the constructor and setVlrRealizado reset it.
   */
  private BigDecimal vlrRealizado;
  /**
   * Running sum of the yearly realized values; vlrRealizado adds to it only in accumulated mode
   * with calcularAno set.
   */
  private BigDecimal vlrRealizadoAno;
	/** INDICE **/
	private NativeSql sqlInd;
	/** TGMTRA ORIGEM **/
	private NativeSql sqlTGMTRAOrig;
  /**
   * Both update statements are prepared by inicializaQueries and run by validarTGMTRA when a
   * stored commitment's period or value has to follow the current note.
   */
  private NativeSql sqlUpdDtRefCompromisso;
  private NativeSql sqlUpdValorCompromisso;
 
  /**
   * Reads the facade and the mask parameters, so constructing an instance already needs a working
   * platform context.
   */
  public Metas() throws Exception {
    this.codCenCus = BigDecimal.ZERO;

    
    this.valor = 0.0D;

    this.vlrRealizado = BigDecimal.ZERO;
    this.vlrRealizadoAno = BigDecimal.ZERO;
    this.liberacoesSolicitadas = new ArrayList();
    this.mensagens = new ArrayList();
    this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

   
    // Fills the divisor arrays before any method divides a code by them; a grade whose divisor
    // stayed zero would make that division throw ArithmeticException.
    inicializaMascaras();
  }

  
  /**
   * Returns the list itself, not a copy, so callers see every request appended by later checks on
   * this instance.
   */
  public Collection<LiberacaoSolicitada> getLiberacoesSolicitadas()
  {
    return this.liberacoesSolicitadas;
  }

  
  /**
   * Returns the message list itself; the validations only ever append to it, so messages from
   * earlier documents stay unless the caller clears the list.
   */
  public Collection<String> getMensagens()
  {
    return this.mensagens;
  }
  /**
   * Entry value set by validarMetasFinanceiro and copied as VLRDESDOB into each request row that
   * incluirTGMTRA creates.
   */
  private BigDecimal valorDesdob;
  /**
   * Returns the result of the last validaMetas call: every apportionment is checked without
   * approval levels, while with approval levels the loop stops at the first failing one.
   * Afterwards the pending request rows of the entry are approved, confirmed from session
   * settings, or announced to the client.
   */
  public boolean validarMetasFinanceiro(BigDecimal nuNota, DynamicVO finVO) throws Exception
  {
    boolean metaOk = true;
    // Checked before any instance field changes, so a failed call leaves the previous keys in
    // place.
    if (finVO == null) {
        throw new IllegalArgumentException("Erro Interno: Inicializar o financeiro para verificar as metas!");
    }
    // For an entry without a note, approval mode drops the entry's earlier request rows (NUNOTA 0,
    // type neither 'C' nor 'M') so that validaMetas recreates them from the current values.
    if ((BigDecimalUtil.getValueOrZero(nuNota).intValue() == 0) && 
      (temNivAprov())) {
        this.dwfEntityFacade.removeByCriteria(new FinderWrapper("Transferencia", "this.NUFIN = ? AND this.NUNOTA = 0 AND this.TIPO <> 'C' AND this.TIPO <> 'M' ", new Object[] { finVO.asBigDecimal("NUFIN") }));
    }

    // Finder arguments are positional, ORIGEM then key; the same finder is reused with ('E',
    // NUNOTA) because note apportionments keep the note number in their NUFIN column, as the
    // TGFRAT join in validaMetasNota also shows.
    FinderWrapper finder = new FinderWrapper("RateioRecDesp", "ORIGEM = ? AND NUFIN = ?", new Object[] { "F", finVO.getProperty("NUFIN") });

    Collection<DynamicVO> rateios = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);

    // The note's apportionments are only consulted when the entry has none of its own and is
    // linked to a note.
    if ((rateios.isEmpty()) && (finVO.asInt("NUNOTA") != 0))
    {
      finder.setFinderArguments(new Object[] { "E", finVO.getProperty("NUNOTA") });

      rateios = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);
    }

    // codTipOper has to be set before temIntervaloUnico and validaMetas, which both select
    // configurations by operation type.
    this.codTipOper = finVO.asBigDecimalOrZero("CODTIPOPER");

    this.nuNota = nuNota;
    this.nuFin = finVO.asBigDecimal("NUFIN");
    this.codEmp = finVO.asBigDecimalOrZero("CODEMP");
    this.codParc = finVO.asBigDecimalOrZero("CODPARC");
    this.dtNeg = finVO.asTimestamp("DTNEG");
    this.dtVenc = finVO.asTimestamp("DTVENC");
    this.dtMov = finVO.asTimestamp("DHMOV");
    this.codVend = finVO.asBigDecimal("CODVEND");
    // Region, product group and local are reset so keys left by an earlier call on this instance
    // do not reach the forecast key.
    this.codReg = BigDecimal.ZERO;
    this.codGrupoProd = BigDecimal.ZERO;
    this.codLocal = BigDecimal.ZERO;
    this.sequenciaRateio = 0;
    this.valorDesdob = finVO.asBigDecimalOrZero("VLRDESDOB");
    this.marca = "";
    this.controle = "";

    // Looked up once because it depends only on codTipOper, which the loop does not change.
    boolean temIntervaloUnico = temIntervaloUnico();

    if (!rateios.isEmpty()) {
      for (Iterator iterator2 = rateios.iterator(); iterator2.hasNext(); ) { DynamicVO rateioVO = (DynamicVO)iterator2.next();

        // Each apportionment replaces cost center, nature and project in the key, so every share
        // is checked against its own forecast.
        this.codCenCus = rateioVO.asBigDecimalOrZero("CODCENCUS");
        this.codNat = rateioVO.asBigDecimalOrZero("CODNAT");
        this.codProj = rateioVO.asBigDecimalOrZero("CODPROJ");
        // Share of the entry value for this apportionment, rounded to 2 places: 1000.00 with
        // PERCRATEIO 33.33 gives 333.30.
        this.valor = BigDecimalUtil.getRoundedDouble(finVO.asDouble("VLRDESDOB") * rateioVO.asDouble("PERCRATEIO") / 100.0D, 2);

        DynamicVO naturezaVO = rateioVO.asDymamicVO("Natureza");
        // The nature group comes from the related Natureza value object and falls back to zero
        // when the relation is absent.
        this.codGrupoNat = (naturezaVO != null ? naturezaVO.asBigDecimalOrZero("CODGRUPONAT") : BigDecimal.ZERO);

        // The single-interval rules run with the same keys as the goal check, before it.
        if (temIntervaloUnico) {
          validarIntervaloUnico();
        }

        if (temNivAprov()) {
          this.sequenciaRateio += 1;
        }

        // Each pass overwrites metaOk, so without approval levels the returned value is that of
        // the last apportionment.
        metaOk = validaMetas();

        // With approval levels the first failing share stops the loop, leaving later shares
        // unchecked.
        if ((temNivAprov()) && (!metaOk))
          break;
      }
    }
    else {
      // Without apportionments the whole entry value is checked under the entry's own cost center,
      // nature and project.
      this.codCenCus = finVO.asBigDecimalOrZero("CODCENCUS");
      this.codNat = finVO.asBigDecimalOrZero("CODNAT");
      this.codProj = finVO.asBigDecimalOrZero("CODPROJ");
      this.valor = finVO.asDouble("VLRDESDOB");

      DynamicVO naturezaVO = finVO.asDymamicVO("Natureza");
      this.codGrupoNat = (naturezaVO != null ? naturezaVO.asBigDecimalOrZero("CODGRUPONAT") : BigDecimal.ZERO);

      if (temIntervaloUnico) {
        validarIntervaloUnico();
      }

      metaOk = validaMetas();
    }

    // Request reconciliation only exists in approval mode; listTransferencias returns rows of
    // types other than 'C' and 'M' for this entry and note.
    if (temNivAprov()) {
      Collection<PersistentLocalEntity> transferencias = listTransferencias(this.nuFin, this.nuNota);
      if (!transferencias.isEmpty()) {
        // When a note this one was derived from (TGFVAR link) already has commitment rows, the new
        // requests are removed and this note's own commitment rows are marked approved instead of
        // asking again.
        boolean existCompromAnt = existeTransfCompAnteriores(nuNota);

        if (existCompromAnt) {
          limparTra(transferencias, null);
          Collection<PersistentLocalEntity> pleCollection = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Transferencia", " this.NUNOTA = ? AND this.TIPO = 'C' ", new Object[] { nuNota }));
          for (PersistentLocalEntity pleTransf : pleCollection) {
            DynamicVO voTransfAux = (DynamicVO)pleTransf.getValueObject();
            voTransfAux.setProperty("STATUS", "A");
            pleTransf.setValueObject((EntityVO)voTransfAux);
          }

        }
        else
        {
          // A session flag tells that the user already confirmed the request; TIPO and OBSERVACAO
          // are then taken per goal code from the session strings, and each request triggers a
          // notification mail.
          boolean solicitConfirmada = JapeSession.getPropertyAsBoolean("solicitacao.liberacao.orcamento.confirmada", false);
          if (solicitConfirmada) {
            Map mapTipos = getMapTipos();
            Map mapObservacoes = getMapObservacoes();

            for (PersistentLocalEntity pleTransf : transferencias) {
              DynamicVO voTransf = (DynamicVO)pleTransf.getValueObject();
              // A goal code missing from the session string yields null here, which is stored as
              // the row's TIPO or OBSERVACAO.
              voTransf.setProperty("TIPO", mapTipos.get(voTransf.asBigDecimal("CODMETA")));
              voTransf.setProperty("OBSERVACAO", mapObservacoes.get(voTransf.asBigDecimal("CODMETA")));
              pleTransf.setValueObject((EntityVO)voTransf);
              LiberacaoAlcadaHelper.enviarEmailLibOrcamento(voTransf);

              // One request entry per confirmed transfer is added to liberacoesSolicitadas, keyed
              // by the entry number and table TGFFIN and owned by the logged user.
              LiberacaoSolicitada liberacao = new LiberacaoSolicitada(this.nuFin, "TGFFIN", -1, BigDecimal.ZERO, null, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, AuthenticationInfo.getCurrent().getUserID());
              this.liberacoesSolicitadas.add(liberacao);
            }
          }
          else if (!ehFaturamento()) {
            lancarSolicitacaoLibOrcamento(transferencias);
          }
        }
      }
    }

    return metaOk;
  }

  /**
   * These flags are read from the Jape session and are not set anywhere in this class; each is
   * false when the property is absent.
   */
  private boolean ehFaturamento()
  {
    return JapeSession.getPropertyAsBoolean("validacao.metas.modo.faturamento", false);
  }

  private boolean eFinanceiro()
  {
    return JapeSession.getPropertyAsBoolean("validacao.metas.modo.financeiro", false);
  }

  private boolean ehConfirmacaoCentralNotas()
  {
    return JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecomercial.confirma.nota.central", false);
  }

  /**
   * Checks a note: existing request rows must be approved or pending, then the goals are checked
   * per apportionment of the note, or per financial entry when the note already has entries and no
   * approval levels exist, and finally the request rows are reconciled as in
   * validarMetasFinanceiro.
   */
  public void validaMetasNota(DynamicVO cabVO) throws Exception
  {
    // Only rows that are not approved are listed, so the approved branch below is not reached
    // through this list.
    Collection<PersistentLocalEntity> transf = listTransferencias(cabVO.asBigDecimal("NUNOTA"));

    boolean exiteAprovadas = false;
    for (PersistentLocalEntity pleTransf : transf) {
      DynamicVO voTransf = (DynamicVO)pleTransf.getValueObject();

      // A rejected request stops the note, and any status other than 'A' or 'P' is reported as a
      // request still in progress.
      if ("R".equals(voTransf.asString("STATUS"))) {
        throw new Exception("Solicitação de liberação foi reprovada.");
      }

      if ((!"A".equals(voTransf.asString("STATUS"))) && (!"P".equals(voTransf.asString("STATUS"))))
      {
        throw new Exception("Solicitação de liberação de orçamento em andamento.");
      }

      if ("A".equals(voTransf.asString("STATUS"))) {
        exiteAprovadas = true;
      }
    }
    // When none of the listed rows is approved, they are all removed so the checks below can
    // create fresh ones.
    if (!exiteAprovadas) {
      limparTra(transf, null);
    }

    Collection<DynamicVO> financeiros = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

    // Approval mode, or a note without financial entries, is checked from the note header and its
    // apportionments; otherwise each financial entry of the note is checked on its own.
    if ((temNivAprov()) || (financeiros.isEmpty())) {
      JdbcWrapper jdbc = null;
      try {
        // Header keys loaded first; the apportionment query then overwrites cost center, nature
        // and project row by row.
        this.nuNota = cabVO.asBigDecimal("NUNOTA");
        this.codTipOper = cabVO.asBigDecimal("CODTIPOPER");

        this.dtNeg = cabVO.asTimestamp("DTNEG");
        this.dtMov = cabVO.asTimestamp("DTMOV");
        this.codEmp = cabVO.asBigDecimal("CODEMP");
        this.codParc = cabVO.asBigDecimal("CODPARC");

        this.codCenCus = cabVO.asBigDecimal("CODCENCUS");
        this.codProj = cabVO.asBigDecimal("CODPROJ");
        this.codNat = cabVO.asBigDecimal("CODNAT");

        boolean temIntervaloUnico = temIntervaloUnico();

        
        jdbc = this.dwfEntityFacade.getJdbcWrapper();
        NativeSql queTGFCABRAT = new NativeSql(jdbc);


        // One row per note apportionment, or a single row with the header's cost center, nature
        // and project at 100 percent when the LEFT JOIN finds none, because nullValue falls back
        // to the header columns.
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

        ResultSet resultSet;

        // The same query is run twice: the first pass only applies the single-interval rules to
        // every row, so those rules are all checked before any goal check starts.
        if (temIntervaloUnico) {
          resultSet = queTGFCABRAT.executeQuery();
          while (resultSet.next()) {
            this.codCenCus = BigDecimalUtil.getValueOrZero(resultSet.getBigDecimal("CODCENCUS"));
            this.codNat = BigDecimalUtil.getValueOrZero(resultSet.getBigDecimal("CODNAT"));
            this.codProj = BigDecimalUtil.getValueOrZero(resultSet.getBigDecimal("CODPROJ"));
            validarIntervaloUnico();
          }
          resultSet.close();
        }

        resultSet = queTGFCABRAT.executeQuery();

        while (resultSet.next()) {
          this.codCenCus = BigDecimalUtil.getValueOrZero(resultSet.getBigDecimal("CODCENCUS"));
          this.codNat = BigDecimalUtil.getValueOrZero(resultSet.getBigDecimal("CODNAT"));
          this.codProj = BigDecimalUtil.getValueOrZero(resultSet.getBigDecimal("CODPROJ"));
          // Share of the note value: VLRNOTA 500.00 with PERCRATEIO 40 gives 200.00.
          this.valor = BigDecimalUtil.getRoundedDouble(cabVO.asDouble("VLRNOTA") * resultSet.getDouble("PERCRATEIO") / 100.0D, 2);


          // The boolean result is not used here; failures reach the caller through mensagens,
          // liberacoesSolicitadas or thrown exceptions.
          validaMetas();
        }
        resultSet.close();
      } finally {
        JdbcWrapper.closeSession(jdbc);
      }
    } else {
      // Each financial entry of the note goes through the full financial check, including its own
      // request reconciliation.
      for (DynamicVO financeiroVO : financeiros) {
        validarMetasFinanceiro(this.nuNota, financeiroVO);
      }
    }

    // Same reconciliation as in validarMetasFinanceiro, except that confirmed rows here only get
    // TIPO, OBSERVACAO and a mail, without an entry in liberacoesSolicitadas.
    if (temNivAprov()) {
      Collection<PersistentLocalEntity> transferencias = listTransferencias(this.nuNota);
      if (!transferencias.isEmpty()) {
        boolean existCompromAnt = existeTransfCompAnteriores(this.nuNota);

        if (existCompromAnt) {
          limparTra(transferencias, null);
          Collection<PersistentLocalEntity> pleCollection = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Transferencia", " this.NUNOTA = ? AND this.TIPO = 'C' ", new Object[] { this.nuNota }));
          for (PersistentLocalEntity pleTransf : pleCollection) {
            DynamicVO voTransfAux = (DynamicVO)pleTransf.getValueObject();
            voTransfAux.setProperty("STATUS", "A");
            pleTransf.setValueObject((EntityVO)voTransfAux);
          }

        }
        else
        {
          boolean solicitConfirmada = JapeSession.getPropertyAsBoolean("solicitacao.liberacao.orcamento.confirmada", false);
          if (solicitConfirmada) {
            Map mapTipos = getMapTipos();
            Map mapObservacoes = getMapObservacoes();

            for (PersistentLocalEntity pleTransf : transferencias) {
              DynamicVO voTransf = (DynamicVO)pleTransf.getValueObject();
              voTransf.setProperty("TIPO", mapTipos.get(voTransf.asBigDecimal("CODMETA")));
              voTransf.setProperty("OBSERVACAO", mapObservacoes.get(voTransf.asBigDecimal("CODMETA")));
              pleTransf.setValueObject((EntityVO)voTransf);
              LiberacaoAlcadaHelper.enviarEmailLibOrcamento(voTransf);

            }
          }
          else if (!ehFaturamento())
            lancarSolicitacaoLibOrcamento(transferencias);
        }
      }
    }
  }

  // Parses entries of the form "CODMETA;OBSERVACAO|CODMETA;OBSERVACAO".
  private Map<BigDecimal, String> getMapObservacoes() {
    Map mapObservacoes = new HashMap();

    String observacoes = JapeSession.getPropertyAsString("solicitacao.liberacao.orcamento.obs");

    // Only a string containing '|' is parsed: "12;texto|15;outro" maps goal 12 to "texto" and 15
    // to "outro", while a single entry without '|' yields an empty map and an entry without ';'
    // throws ArrayIndexOutOfBoundsException.
    if ((observacoes != null) && (observacoes.contains("|"))) {
      String[] listObservacoes = observacoes.split("[|]");

      for (String observacao : listObservacoes) {
        String[] obsSplit = observacao.split(";");
        mapObservacoes.put(BigDecimalUtil.valueOf(obsSplit[0]), obsSplit[1]);
      }

      return mapObservacoes;
    }

    return mapObservacoes;
  }

  // Parses entries of the form "CODMETA;TIPO|CODMETA;TIPO".
  private Map<BigDecimal, String> getMapTipos()
  {
    Map mapTipos = new HashMap();

    String tipo = JapeSession.getPropertyAsString("solicitacao.liberacao.orcamento.tipo");

    // Same format as the observation string: "12;A|15;B" maps goal 12 to "A" and 15 to "B", and a
    // string without '|' is ignored.
    if ((tipo != null) && (tipo.contains("|"))) {
      String[] listTipos = tipo.split("[|]");

      for (String tipoStr : listTipos) {
        String[] tipoSplit = tipoStr.split(";");
        mapTipos.put(BigDecimalUtil.valueOf(tipoSplit[0]), tipoSplit[1]);
      }

      return mapTipos;
    }

    return mapTipos;
  }

  private NativeSql sqlTGMSUB;
  private NativeSql sqlTGMCFG;
  private NativeSql sqlTGFMET;

    /**
     * Sends every pending request row to the client as one XML event, with the listed columns plus
     * the descriptions of related entities, and in financial mode or central note confirmation
     * ends the current service call with ServiceCanceledException right after adding the event.
     */
    private void lancarSolicitacaoLibOrcamento(Collection<PersistentLocalEntity> transferencias) throws PersistenceException {
        // Only these columns are copied from each value object into its XML element.
        String fields = "TIPO,OBSERVACAO,CODMETA,DTREF,CODUSU,CODUSULIB,VLRDESDOB,VALOR,CODCENCUS,CODNAT,CODPROJ,CODPROD,CODLOCAL,CONTROLE,MARCA";
        List<Pair> descrFKs = new ArrayList<>();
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
            Element entityElem = ValueObjectManager.getSingleton().buildElementFromValueObject(transfVO, true, "entity", fields);
            for (Pair fk : descrFKs) {
                // Each description becomes a child element named entity_field, for example
                // Usuario_NOMEUSU holding the value of the path Usuario.NOMEUSU.
                entityElem.addContent(new Element(fk.getFirst() + "_" + fk.getSecond()).addContent(transfVO.asString(fk.getFirst() + "." + fk.getSecond())));
            }
            elements.addContent(entityElem);
        }
        ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgefin.solicitacao.liberacao.orcamento", elements);

        // Throwing cancels the running service after the event was added, so nothing after this
        // call in the caller runs in those modes.
        if (eFinanceiro() || ehConfirmacaoCentralNotas()) {
            throw new ServiceCanceledException();
        }
    }

    /**
     * With a null nuFin each given entity is removed one by one; with a value the collection is
     * ignored and every row of that entry whose type is neither 'C' nor 'M' is deleted by
     * criteria.
     */
    private void limparTra(Collection<PersistentLocalEntity> transferencias, BigDecimal nuFin) throws Exception {
        if (nuFin == null) {
            for (PersistentLocalEntity transfEntity : transferencias) {
                transfEntity.remove();
            }
            return;
        }

        dwfEntityFacade.removeByCriteria(new FinderWrapper("Transferencia", " this.NUFIN = ? AND this.TIPO <> 'C' AND this.TIPO <> 'M' ", new Object[]{nuFin}));
    }

    /**
     * Loads the check keys from a note header: nuFin is zero, which validaMetas uses to raise
     * note-side requests, and all three dates come from DTNEG.
     */
    public void inicializaNota(DynamicVO cabVO) {
        if (cabVO == null) {
            throw new IllegalArgumentException("Erro Interno: Inicializar a nota para verificar as metas!");
        }

        nuNota = cabVO.asBigDecimal("NUNOTA");
        nuFin = BigDecimal.ZERO;
        codTipOper = cabVO.asBigDecimalOrZero("CODTIPOPER");
        codEmp = cabVO.asBigDecimalOrZero("CODEMP");
        codCenCus = cabVO.asBigDecimalOrZero("CODCENCUS");
        codNat = cabVO.asBigDecimalOrZero("CODNAT");
        codProj = cabVO.asBigDecimalOrZero("CODPROJ");
        codParc = cabVO.asBigDecimalOrZero("CODPARC");
        // Region is read through the Parceiro relation of the header value object.
        codReg = cabVO.asBigDecimalOrZero("Parceiro.CODREG");
        codVend = cabVO.asBigDecimal("CODVEND");
        codProd = BigDecimal.ZERO;
        codGrupoProd = BigDecimal.ZERO;
        codLocal = BigDecimal.ZERO;

        dtNeg = cabVO.asTimestamp("DTNEG");
        dtVenc = cabVO.asTimestamp("DTNEG");
        dtMov = cabVO.asTimestamp("DTNEG");
        // The whole note value is the check value; no apportionment split is applied here.
        valor = cabVO.asDouble("VLRNOTA");
        marca = "";
        controle = "";

        DynamicVO naturezaVO = cabVO.asDymamicVO("Natureza");
        // The nature group comes from the Natureza relation and is zero when absent.
        codGrupoNat = naturezaVO != null ? naturezaVO.asBigDecimalOrZero("CODGRUPONAT") : BigDecimal.ZERO;

    }

    /**
     * Applies the single-interval rules of the operation type: the note date must not be after the
     * rule's end date, and for rules by product, group, local or brand the item quantities plus
     * the realized quantity are compared with the forecast quantity, adding warnings or release
     * requests per item sequence.
     */
    private void validarIntervaloUnico() throws Exception {
        JdbcWrapper jdbcWrapper = null;
        try {

            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            // Opens its own session on the wrapper, closed in the finally block below.
            jdbcWrapper.openSession();

            NativeSql sqlIntervaloUnico = new NativeSql(jdbcWrapper);
            sqlIntervaloUnico.loadSql(getClass(), "Metas_queIntervaloUnico.sql");
            sqlIntervaloUnico.setNamedParameter("CODTIPOPER", codTipOper);
            sqlIntervaloUnico.setNamedParameter("CODEMP", codEmp);
            sqlIntervaloUnico.setNamedParameter("CODPARC", codParc);
            sqlIntervaloUnico.setNamedParameter("CODCENCUS", codCenCus);
            sqlIntervaloUnico.setNamedParameter("CODPROJ", codProj);

            ResultSet rsIntervaloUnico = sqlIntervaloUnico.executeQuery();
            Timestamp data = null;
            while (rsIntervaloUnico.next()) {
                // TIPODATA 'L' compares the movement date and any other value the negotiation
                // date.
                if ("L".equals(rsIntervaloUnico.getString("TIPODATA"))) {
                    data = dtMov;
                } else {
                    data = dtNeg;
                }
                //consulta a data (negociacao ou lancamento) da nota contra o intervalo no orcamento:
                if (data.after(rsIntervaloUnico.getTimestamp("DTFIM"))) {
                    throw new Exception(String.format("Data posterior a data máxima '%s' permitida no Orçamento: %s.", TimeUtils.formataDDMMYYYY(rsIntervaloUnico.getTimestamp("DTFIM")), rsIntervaloUnico.getBigDecimal("CODMETA")));
                }
                //se o tipo de mensagem nao e 'I' e ha regra por produto, grupo, local ou marca, busca a soma da qtd dos itens da nota
                if (!"I".equals(rsIntervaloUnico.getString("TIPOMSG")) && (rsIntervaloUnico.getLong("PRODUTO") != 0 || rsIntervaloUnico.getLong("GRUPO") != 0 || rsIntervaloUnico.getLong("LOCAL") != 0 || rsIntervaloUnico.getLong("MARCA") != 0)) {
                    // The same column list goes into the SELECT and the GROUP BY, so each result
                    // row is one item sequence with its grouping values.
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
                    //select SEQUENCIA da nota + campos de agrupamento acima para buscar somente quantidade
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
                    // Notes with TIPMOV 'E' add no quantity, and for TIPMOV 'O' only pending items
                    // count.
                    sqlIntUnicITE.appendSql("   AND TGFCAB.TIPMOV <> 'E' ");

                    //em orcamento, apenas as quantidades pendentes sao consideradas
                    sqlIntUnicITE.appendSql("   AND (TGFCAB.TIPMOV <> 'O' OR ITE.PENDENTE = 'S') ");
                    sqlIntUnicITE.appendSql(" GROUP BY ITE.SEQUENCIA ");
                    sqlIntUnicITE.appendSql(campos.toString());
                    sqlIntUnicITE.setNamedParameter("NUNOTA", nuNota);
                    ResultSet rsIntUnicITE = sqlIntUnicITE.executeQuery();

                    while (rsIntUnicITE.next()) {
                        StringBuffer mensagem = new StringBuffer();
                        // max stays zero when no forecast row exists or the type is 'S', so any
                        // positive quantity then counts as exceeding.
                        BigDecimal max = BigDecimal.ZERO;
                        BigDecimal totalNeg = BigDecimalUtil.getValueOrZero(rsIntUnicITE.getBigDecimal("QTDNEG"));

                        //quando o tipo de mensagem e 'S', nao busca previsto nem realizado
                        if (!"S".equals(rsIntervaloUnico.getString("TIPOMSG"))) {
                            //verifica se tem previsto para a meta com os dados da mesma
                            NativeSql sqlIntUnicPrev = new NativeSql(jdbcWrapper);
                            sqlIntUnicPrev.loadSql(getClass(), "Metas_queIntUnicPrev.sql");

                            sqlIntUnicPrev.setNamedParameter("CODMETA", rsIntervaloUnico.getBigDecimal("CODMETA"));
                            // Key columns not used by the rule are bound as zero, and brand as
                            // "*", so they match the forecast rows stored without that key.
                            if (rsIntervaloUnico.getLong("PRODUTO") != 0) {
                                sqlIntUnicPrev.setNamedParameter("CODPROD", rsIntUnicITE.getBigDecimal("CODPROD"));
                            } else {
                                sqlIntUnicPrev.setNamedParameter("CODPROD", BigDecimal.ZERO);
                            }
                            if (rsIntervaloUnico.getLong("GRUPO") != 0) {
                                sqlIntUnicPrev.setNamedParameter("CODGRUPOPROD", rsIntUnicITE.getBigDecimal("CODGRUPOPROD"));
                            } else {
                                sqlIntUnicPrev.setNamedParameter("CODGRUPOPROD", BigDecimal.ZERO);
                            }
                            if (rsIntervaloUnico.getLong("LOCAL") != 0) {
                                sqlIntUnicPrev.setNamedParameter("CODLOCAL", rsIntUnicITE.getBigDecimal("CODLOCALORIG"));
                            } else {
                                sqlIntUnicPrev.setNamedParameter("CODLOCAL", BigDecimal.ZERO);
                            }
                            if (rsIntervaloUnico.getLong("MARCA") != 0) {
                                sqlIntUnicPrev.setNamedParameter("MARCA", rsIntUnicITE.getString("MARCA"));
                            } else {
                                sqlIntUnicPrev.setNamedParameter("MARCA", "*");
                            }

                            ResultSet rsIntUnicPrev = sqlIntUnicPrev.executeQuery();

                            if (rsIntUnicPrev.next()) {
                                // The forecast quantity becomes the limit for this item group.
                                max = rsIntUnicPrev.getBigDecimal("QTDPREV");

                                NativeSql sqlIntUnicReal = new NativeSql(jdbcWrapper);

                                //Se existir previsto para o item, busca realizado
                                sqlIntUnicReal.loadSql(getClass(), "Metas_queIntUnicReal.sql");
                                sqlIntUnicReal.setNamedParameter("NUNOTA", nuNota);
                                sqlIntUnicReal.setNamedParameter("CODEMP", codEmp);
                                sqlIntUnicReal.setNamedParameter("CODPARC", codParc);
                                sqlIntUnicReal.setNamedParameter("CODCENCUS", codCenCus);
                                sqlIntUnicReal.setNamedParameter("CODPROJ", codProj);

                                // The realized query is keyed by the forecast row's own values,
                                // not by the item's, so it sums exactly what that forecast covers.
                                sqlIntUnicReal.setNamedParameter("CODMETA", rsIntUnicPrev.getBigDecimal("CODMETA"));
                                sqlIntUnicReal.setNamedParameter("CODPROD", rsIntUnicPrev.getBigDecimal("CODPROD"));
                                sqlIntUnicReal.setNamedParameter("CODGRUPOPROD", rsIntUnicPrev.getBigDecimal("CODGRUPOPROD"));
                                sqlIntUnicReal.setNamedParameter("CODLOCAL", rsIntUnicPrev.getBigDecimal("CODLOCAL"));
                                sqlIntUnicReal.setNamedParameter("MARCA", rsIntUnicPrev.getString("MARCA"));

                                ResultSet rsIntUnicReal = sqlIntUnicReal.executeQuery();
                                if (rsIntUnicReal.next()) {
                                    // A null realized sum counts as zero, so totalNeg stays the
                                    // item quantity.
                                    totalNeg = totalNeg.add(BigDecimalUtil.getValueOrZero(rsIntUnicReal.getBigDecimal("QTDREAL")));
                                }
                                rsIntUnicReal.close();
                            }
                            rsIntUnicPrev.close();
                        }

                        // Example: forecast 100, item quantity 30 and realized 80 give 110, which
                        // exceeds and builds the goal message; type 'S' always does.
                        if (totalNeg.doubleValue() > max.doubleValue() || "S".equals(rsIntervaloUnico.getString("TIPOMSG"))) {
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

                            //apenas avisa, sem solicitar liberacao
                            if ("A".equals(rsIntervaloUnico.getString("TIPOMSG"))) {
                                mensagens.add(new StringBuilder("Qtd acima do permitido.\n").append(mensagem.toString()).toString());
                            } else {
                                DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
                                BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
                                // The requester is the logged user unless the note has a filled
                                // AD_REQUISIT column, which is checked in the data dictionary
                                // first.
                                if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
                                    codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
                                }

                                //Solicita lib intervalo unico
                                LiberacaoSolicitada liberacao = new LiberacaoSolicitada(nuNota, "TGFITE", 54, rsIntUnicITE.getBigDecimal("SEQUENCIA"), mensagem.toString(), max, BigDecimal.ZERO, totalNeg, BigDecimal.ZERO, codRequisit);
                                LiberacaoAlcadaHelper.processarLiberacao(liberacao);
                                // Only requests still pending after processing are kept and
                                // reported.
                                if (liberacao.isPendente()) {
                                    liberacoesSolicitadas.add(liberacao);
                                    mensagens.add(mensagem.toString());
                                }

                            }
                        }
                        //aviso de % do intervalo unico
                        else if (rsIntervaloUnico.getDouble("PERCAVISO") > 0) {
                            //Se a quantidade passar do percentual de aviso sobre o previsto, avisa o usuario
                            if (totalNeg.doubleValue() > rsIntervaloUnico.getBigDecimal("PERCAVISO").multiply(max).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX).doubleValue()) {
                                mensagem.append("Orçamento: ").append(rsIntervaloUnico.getBigDecimal("CODMETA")).append(" com mais de ").append(rsIntervaloUnico.getBigDecimal("PERCAVISO")).append("% do previsto.");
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
                                mensagens.add(new StringBuilder("AVISO: \n").append(mensagem.toString()).toString());
                            }
                        }
                    }
                    rsIntUnicITE.close();
                }
            }
            rsIntervaloUnico.close();

        }
        finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * True when the operation type has at least one single-interval rule, counted by the first
     * column of the query.
     */
    private boolean temIntervaloUnico() throws Exception {
        boolean intervaloUnico = false;
        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.loadSql(getClass(), "Metas_queTemIntervaloUnico.sql");

            sql.setNamedParameter("CODTIPOPER", codTipOper);

            ResultSet rs = sql.executeQuery();
            if (rs.next() && rs.getInt(1) > 0) {
                intervaloUnico = true;
            }
        }
        finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        return intervaloUnico;
    }

	/**
	 * Substitute column name and the grade that indexes the divisor arrays for one configured
	 * field of a goal.
	 */
	public static class CampoSubstituto {
		private String nome;
		private int grau;

		private CampoSubstituto(String nome, int grau) {
			this.nome = nome;
			this.grau = grau;
		}
	}

	/**
	 * Checks the current keys against every goal configured for the operation type and returns
	 * false when a request was left pending or the type is 'S'; messages and requests are appended
	 * to the instance lists, and an exceeded budget that a release does not cover throws.
	 */
	public boolean validaMetas() throws Exception {
		boolean resultado = true;
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

			// The shared statements are rebuilt on this wrapper at every call, since the wrapper
			// is closed in finally.
			inicializaQueries(jdbcWrapper);

			sqlTGMCFG.cleanParameters();
			sqlTGMCFG.setNamedParameter("CODTIPOPER", codTipOper);
			// Zero is bound as the goal code here; atualizarCompromissoFin binds a specific goal
			// through the same parameter.
			sqlTGMCFG.setNamedParameter("CODMETA", BigDecimal.ZERO);
			ResultSet rsetTGMCFG = sqlTGMCFG.executeQuery();
			while (rsetTGMCFG.next()) {
				// Goals dated by settlement are rejected outright.
				if ("B".equals(rsetTGMCFG.getString("TIPODATA"))) {
					throw new IllegalStateException("Não preparado para Meta/Orçamento por data da Baixa.");
				}

				// Loading substitutes also truncates the instance's group, cost center, nature and
				// project codes by grade, and these fields stay truncated for the following
				// configurations of the loop.
				Map<String, CampoSubstituto> campoSubstitutoPorCampo = carregaCamposSubstitutos(
						rsetTGMCFG.getBigDecimal("CODMETA"));

				ParametrosTGFMET parTGFMET = buildParametrosMeta(rsetTGMCFG, campoSubstitutoPorCampo);

				sqlTGFMET.cleanParameters();
				parTGFMET.setParametersByName(sqlTGFMET);
				ResultSet rsetTGFMET = sqlTGFMET.executeQuery();

				double max = 0;
				// The current value seeds the total, so without a forecast row the total is the
				// current value alone.
				double total = valor;

				String msg = null;
				String tipoMsg = rsetTGMCFG.getString("TIPOMSG");
				// No forecast row: the message names the missing key, max stays zero and the
				// configuration's message type decides what happens next.
				if (!rsetTGFMET.next()) {
					msg = new StringBuilder("Não há previsão orçamentária para:").append(montaMensagem(parTGFMET))
							.toString();
					mensagens.add(msg);

				} else {
					double percAviso = 0.0;
					// A forecast row's own TIPOMSG and PERCAVISO win over the configuration's
					// unless the row's type is empty or 'Z'.
					if ((StringUtils.getEmptyAsNull(rsetTGFMET.getString("TIPOMSG")) != null)
							&& (!"Z".equals(StringUtils.trim(rsetTGFMET.getString("TIPOMSG"))))) {
						tipoMsg = StringUtils.trim(rsetTGFMET.getString("TIPOMSG"));
						percAviso = rsetTGFMET.getDouble("PERCAVISO");
					} else {
						tipoMsg = StringUtils.trim(rsetTGMCFG.getString("TIPOMSG"));
						percAviso = rsetTGMCFG.getDouble("PERCAVISO");

					}

					// Adjusted forecast, rounded to 2 places: 1000 forecast plus 200 supplement, 0
					// advance, 50 transfer and 0 balance transfer, minus 100 reduction, gives
					// 1150.
					max = BigDecimalUtil.getRoundedDouble(
							rsetTGFMET.getDouble("PREVDESP") + rsetTGFMET.getDouble("SUPLEMENTODESP")
									+ rsetTGFMET.getDouble("ANTECIPDESP") + rsetTGFMET.getDouble("TRANSFDESP")
									+ rsetTGFMET.getDouble("TRANSFSALDODESP") - rsetTGFMET.getDouble("REDUCAODESP"),
							2);

					// Extra transfer values are only added in approval mode.
					double extras = (temNivAprov()) ? vlrExtras(parTGFMET) : 0;
					max = BigDecimalUtil.getRoundedDouble(max + extras, 2);

					// Realized value from vlrRealizado plus the current value: realized 900 and
					// current 300 give 1200.
					total = BigDecimalUtil.getRoundedDouble(
							vlrRealizado(parTGFMET, rsetTGMCFG, nuNota, nuFin, campoSubstitutoPorCampo) + total, 2);

					String msgTotalPrevTotalRealiz = String.format("Previsão ajustada: %,.2f\n\tTotal Realizado: %,.2f",
							max, total);
					// Over the forecast always builds a message; otherwise PERCAVISO 90 on a
					// forecast of 1000 sets a base of 900, and a total of 950 builds a near-limit
					// message.
					if (max < total) {
						msg = new StringBuilder("Orçamento de Despesas excedido !\n")
								.append(msgTotalPrevTotalRealiz).toString();
					} else if (percAviso != 0) {
						double baseAviso = BigDecimalUtil.getRoundedDouble(max * percAviso / 100, 2);
						if (baseAviso < total) {
							msg = new StringBuilder("Orçamento de Despesas próximo do limite !\n")
									.append(msgTotalPrevTotalRealiz).append(montaMensagem(parTGFMET)).toString();
						}
					}

					if (StringUtils.getEmptyAsNull(msg) != null) {
						mensagens.add(msg);
					}

				}

				// Entered when a message was built or the type is 'S'; msg is replaced by the goal
				// code and reference date, which is the text attached to a request.
				if (msg != null || "S".equals(tipoMsg)) {
					msg = String.format("\n Meta/Orçamento: %s %s",
							new Object[] { rsetTGMCFG.getBigDecimal("CODMETA"),
									TimeUtils.formataDDMMYYYY(parTGFMET.parDtRef) });

					//Valor a ser liberado
					double solicitado;
					// Requested amount: with type 'S' the current value; otherwise the excess
					// capped at the value, so total 1200, forecast 1000 and value 300 ask for 200,
					// and value 150 asks for 150.
					if (("S".equals(tipoMsg))) {
						solicitado = valor;
					} else { // excedente, limitado ao valor
						solicitado = total - max;
						if (solicitado > valor) {
							solicitado = valor;
						}
					}
					// Requests are raised for type 'S' on every check and for type 'L' only when
					// the forecast is exceeded.
					if (("S".equals(tipoMsg) || (("L".equals(tipoMsg)) && (max < total)))) {
						LiberacaoSolicitada liberacao = null;
						BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
						// With a note, a filled AD_REQUISIT column, when it exists in TGFCAB,
						// replaces the logged user as requester.
						if ((nuNota != null) && (nuNota.intValue() != 0)) {
							DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
									.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
							if ((DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB"))
									&& (!BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")))) {
								codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
							}
						}
						// Approval mode records a request row through incluirTGMTRA instead of
						// creating a LiberacaoSolicitada, so the block at the end is skipped.
						if (temNivAprov()) {
							resultado = !incluirTGMTRA(rsetTGMCFG, parTGFMET, solicitado);
							max = total;
						} else {
							// A nonzero nuFin raises the request on the financial entry with an
							// observation listing every nonzero key; otherwise it is raised on the
							// note with an empty observation.
							if (nuFin.intValue() != 0) {
								StringBuffer observacao = new StringBuffer();
								observacao.append(String.format("Orçamento: %s %s",
										new Object[] { rsetTGMCFG.getBigDecimal("CODMETA"),
												TimeUtils.formataDDMMYYYY(parTGFMET.parDtRef) }));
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
								// The limit, the current value and the total are passed as
								// forecast, value and total of the request.
								liberacao = new LiberacaoSolicitada(nuFin, "TGFFIN", 16, BigDecimal.ZERO,
										observacao.toString(), BigDecimalUtil.valueOf(max),
										BigDecimalUtil.valueOf(valor), BigDecimalUtil.valueOf(total), BigDecimal.ZERO,
										codRequisit);
							} else {
								liberacao = new LiberacaoSolicitada(nuNota, "TGFCAB", 16, BigDecimal.ZERO, "",
										BigDecimalUtil.valueOf(max), BigDecimalUtil.valueOf(valor),
										BigDecimalUtil.valueOf(total), BigDecimal.ZERO, codRequisit);
							}

						}
						if (liberacao != null) {
							liberacao.setCodTipOper(codTipOper);
							liberacao.setCodCenCus(codCenCus);
							// After processing, a released amount replaces the forecast for the
							// final check.
							LiberacaoAlcadaHelper.processarLiberacao(liberacao);
							if (liberacao.getVlrLiberado() != null) {
								max = liberacao.getVlrLiberado().doubleValue();
							}
							// A pending request, or any request of type 'S', fails the check and
							// is kept with its message.
							if ((liberacao.isPendente()) || ("S".equals(tipoMsg))) {
								resultado = false;
								liberacoesSolicitadas.add(liberacao);
								mensagens.add(msg);
							}
							// Without approval levels, a release of event 16 that covers at least
							// the request total lets the excess pass; any other uncovered excess
							// throws when no pending request failed the check.
							if ((max < total) && (!isEstouroDeOrcamentoLiberado(liberacao, max)) && (resultado)) {
								throw new Exception("Despesa acima do permitido na liberação.");
							}
						}
					} else if (!("I".equals(tipoMsg))) {
						mensagens.add(msg);
					}
				}

			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		return resultado;
	}

	/**
	 * True only without approval levels, for event 16 and when a positive released amount reaches
	 * the request total: released 1500 against a total of 1400 passes, 1300 does not.
	 */
	public static boolean isEstouroDeOrcamentoLiberado(LiberacaoSolicitada liberacao, double vlrLiberado)
			throws Exception {
		boolean ehEvento16 = liberacao.getEvento() == 16;
		boolean montanteLiberado = (vlrLiberado > 0)
				&& (vlrLiberado >= BigDecimalUtil.getValueOrZero(liberacao.getVlrTotal()).doubleValue());
		boolean temNivelDeAprovacao = temNivAprov();
		if ((!temNivelDeAprovacao) && (ehEvento16) && (montanteLiberado)) {
			return true;
		}
		return false;
	}

	/**
	 * Lists request rows of an entry and note, excluding commitment ('C') and 'M' rows; with a
	 * zero note, approved rows are left out as well.
	 */
	public static Collection listTransferencias(BigDecimal nuFin, BigDecimal nuNota) throws Exception {
		String where = "this.NUFIN = ? AND this.NUNOTA = ? AND this.TIPO <> 'C' AND this.TIPO <> 'M'";
		if (BigDecimalUtil.getValueOrZero(nuNota).intValue() == 0) {
			where = where + "AND STATUS <> 'A'";
		}
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		return dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Transferencia", where,
				new Object[] { nuFin, nuNota }));
	}

	/**
	 * Note-only variant that always leaves approved, 'C' and 'M' rows out.
	 */
	public static Collection listTransferencias(BigDecimal nuNota) throws Exception {
		String where = "this.NUNOTA = ? AND this.TIPO <> 'C' AND this.TIPO <> 'M' AND STATUS <> 'A'";
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		return dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Transferencia", where, new Object[] { nuNota }));
	}

	/**
	 * True when any note this note came from, according to TGFVAR and excluding the note itself,
	 * has commitment rows; only the emptiness of the result is used.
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
		Collection<?> compromAnt = dwfEntityFacade.findByDynamicFinder(finder);
		return !compromAnt.isEmpty();
	}

	/**
	 * True when the note has any request row not yet approved, ignoring 'C' and 'M' rows.
	 */
	public static boolean existeLibOrcamentoPendentes(BigDecimal nuNota) throws Exception {
		String where = "this.NUNOTA = ? AND this.STATUS <> 'A' AND this.TIPO NOT IN('C', 'M') ";

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection transferencias = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Transferencia", where,
				new Object[] { nuNota }));
		return !transferencias.isEmpty();
	}

	/**
	 * Creates a pending request row for the current keys unless a matching one exists. Existing
	 * rows are matched field by field through reflection on ParametrosTGFMET: a rejected row
	 * throws, an approved row with different keys or value throws, a pending matching row just
	 * gets the current value, and any matching row prevents a new one.
	 */
	private boolean incluirTGMTRA(ResultSet rsetTGMCFG, ParametrosTGFMET parTGFMET, double solicitado) throws Exception {
		Collection<PersistentLocalEntity> transferencias = dwfEntityFacade.findByDynamicFinder(new FinderWrapper(
				"Transferencia", " this.NUFIN = ? AND this.NUNOTA = ? AND this.TIPO <> 'C' AND this.TIPO <> 'M'",
				new Object[] { nuFin, nuNota }));

		boolean isDiferent = false;
		boolean result = true;

		for (PersistentLocalEntity transferenciaEntity : transferencias) {
			DynamicVO transferenciaVO = (DynamicVO) transferenciaEntity.getValueObject();
			if ("R".equals(transferenciaVO.asString("STATUS"))) {
				throw new Exception("Solicitação de Liberação de Meta/Orçamento foi reprovada.");
			}
			isDiferent = false;
			// Each public field name loses its "par" prefix and is upper-cased, so parCodNat is
			// compared with the CODNAT column; renaming a field of ParametrosTGFMET changes which
			// column it maps to.
			for (Field field : parTGFMET.getClass().getFields()) {
				String fieldName = field.getName();
				fieldName = fieldName.substring(3);
				fieldName = fieldName.toUpperCase();
				if ((transferenciaVO.containsProperty(fieldName))
						&& (!transferenciaVO.getProperty(fieldName).equals(field.get(parTGFMET)))) {
					isDiferent = true;
				}
			}

			if (isDiferent) {
				// A non-matching row may still be pending and is then skipped, but an approved one
				// blocks changes to the keys it covers.
				if ("A".equals(transferenciaVO.asString("STATUS")))
					throw new Exception(
							"Solicitação de Liberação de Orçamento já foi aprovada.\nCampos que influenciam no Orçamento não podem ser modificados.");
				continue;
			}

			// The approved value must equal the current value exactly, as doubles.
			if ("A".equals(transferenciaVO.asString("STATUS")) && transferenciaVO.asDouble("VALOR") != valor) {
				throw new Exception("Valor aprovado diferente do valor informado.");
			}

			if ("P".equals(transferenciaVO.asString("STATUS"))) {
				// A pending matching row follows the current value, rounded to 2 places.
				transferenciaVO.setProperty("VALOR", BigDecimalUtil.getRounded(new BigDecimal(valor), 2));
				transferenciaEntity.setValueObject((EntityVO) transferenciaVO);
			}
			result = false;
		}

		if (result) {
			DynamicVO transferenciaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Transferencia");

			// The new row copies every ParametrosTGFMET field whose derived column name exists in
			// the entity, which includes DTREF from parDtRef.
			for (Field field : parTGFMET.getClass().getFields()) {
				String fieldName = field.getName();
				fieldName = fieldName.substring(3);
				fieldName = fieldName.toUpperCase();
				if (transferenciaVO.containsProperty(fieldName)) {
					transferenciaVO.setProperty(fieldName, field.get(parTGFMET));
				}
			}
			transferenciaVO.setProperty("NUNOTA", nuNota);
			transferenciaVO.setProperty("NUFIN", nuFin);
			transferenciaVO.setProperty("SEQUENCIAITE", BigDecimal.ZERO);
			transferenciaVO.setProperty("SEQUENCIA", BigDecimal.valueOf(sequenciaRateio));
			// The row stores the requested amount, not the full value, rounded to 4 places.
			transferenciaVO.setProperty("VALOR", BigDecimalUtil.getRounded(solicitado, 4));
			transferenciaVO.setProperty("VLRDESDOB", valorDesdob);
			transferenciaVO.setProperty("SINAL", BigDecimal.ONE);
			transferenciaVO.setProperty("CODTIPOPER", codTipOper);
			transferenciaVO.setProperty("STATUS", "P");
			transferenciaVO.setProperty("TIPO", "I");
			// DIA holds the day of month of DTREF (Calendar field 5 is DAY_OF_MONTH) for PERIODO
			// 0, 1 for PERIODO 10 and 0 for every other period.
			if (rsetTGMCFG.getInt("PERIODO") == 0) {
				Calendar c = new GregorianCalendar();
				c.setTime(transferenciaVO.asTimestamp("DTREF"));
				transferenciaVO.setProperty("DIA", BigDecimal.valueOf(c.get(5)));
			} else if (rsetTGMCFG.getInt("PERIODO") == 10) {
				transferenciaVO.setProperty("DIA", BigDecimal.ONE);
			} else {
				transferenciaVO.setProperty("DIA", BigDecimal.ZERO);
			}
			// With TSICEU rows, the company comes from the financial entry, falling back to the
			// instance company when the entry is missing, or from the note, or is zero.
			if (temCeu) {
				if ((nuFin != null) && (nuFin.intValue() > 0)) {
					try {
						DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
								new Object[] { nuFin });
						sqlUsuResp.setNamedParameter("CODEMP", finVO.asBigDecimal("CODEMP"));
					} catch (FinderException ex) {
						sqlUsuResp.setNamedParameter("CODEMP", codEmp);
					}
				} else if ((nuNota != null) && (nuNota.intValue() > 0)) {
					DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
							new Object[] { nuNota });
					sqlUsuResp.setNamedParameter("CODEMP", notaVO.asBigDecimal("CODEMP"));
				} else {
					sqlUsuResp.setNamedParameter("CODEMP", BigDecimal.ZERO);
				}
			}
			BigDecimal ultimoCodUsuResp = BigDecimal.ZERO;
			BigDecimal grauUsuResp = BigDecimal.ZERO;
			// A responsible user is only looked up when a cost center is set; otherwise CODUSULIB
			// and GRAU stay zero.
			if (transferenciaVO.asInt("CODCENCUS") != 0) {
				sqlUsuResp.setNamedParameter("CODCENCUS", transferenciaVO.asBigDecimal("CODCENCUS"));
				ResultSet rsUsuResp = sqlUsuResp.executeQuery();
				if (rsUsuResp.next()) {
					ultimoCodUsuResp = rsUsuResp.getBigDecimal("CODUSURESP");
					grauUsuResp = rsUsuResp.getBigDecimal("GRAU");
					if (rsUsuResp.getInt("CODUSURESP") == 0) {
						while (rsUsuResp.next()) {
							if (rsUsuResp.getInt("CODUSURESP") != 0) {
								break;
							}
							ultimoCodUsuResp = rsUsuResp.getBigDecimal("CODUSURESP");
							grauUsuResp = rsUsuResp.getBigDecimal("GRAU");

							BigDecimal crPai = rsUsuResp.getBigDecimal("CODCENCUSPAI");

							rsUsuResp.close();
							sqlUsuResp.setNamedParameter("CODCENCUS", crPai);
							rsUsuResp = sqlUsuResp.executeQuery();
						}

					}

				}

				// A cost center without any responsible user found stops the check with an error
				// naming it.
				if (ultimoCodUsuResp.intValue() == 0) {
					throw new Exception(
							new StringBuilder("Não existe responsável configurado p/liberar Orçamento para o C.R. ")
									.append(transferenciaVO.asBigDecimal("CODCENCUS")).toString());
				}
			}

			transferenciaVO.setProperty("CODUSULIB", ultimoCodUsuResp);
			transferenciaVO.setProperty("GRAU", grauUsuResp);

			// With a note, a filled AD_REQUISIT column becomes the row's CODUSU.
			if (BigDecimalUtil.getValueOrZero(nuNota).intValue() > 0) {
				DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
						new Object[] { nuNota });
				if ((DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB"))
						&& (!BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")))) {
					transferenciaVO.setProperty("CODUSU", cabVO.asBigDecimal("AD_REQUISIT"));
				}
			}

			dwfEntityFacade.createEntity("Transferencia", (EntityVO) transferenciaVO);
		}
		return false;
	}

	/**
	 * Plain holder filled by getStatusAprovacao; both fields stay null when no row is found.
	 */
	public static class StatusAprovacao {
		public String statusAprovacao;
		public String nomeLiberador;
	}

	/**
	 * Tells whether any active goal with message type 'L', 'A' or 'S' and not dated by settlement
	 * exists, caching the answer in the Jape session under a class-specific key; without a session
	 * the query runs on every call.
	 */
	public static boolean temMetas() throws Exception {
		Boolean result = null;

		// Cacheia a verificação de metas durante o tempo da sessão, para não ter que
		// ficar verificando a cada nota.
		String cacheKey = Metas.class.toString() + ":temMetas.cache";
		if (JapeSession.hasCurrentSession()) {
			result = (Boolean) JapeSession.getProperty(cacheKey);
		}

		if (result == null) {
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

				// The query only needs one row, so next() alone gives the answer.
				result = sqlTemMetas.executeQuery().next();
			} finally {
				NativeSql.releaseResources(sqlTemMetas);
				JdbcWrapper.closeSession(jdbc);
			}

			if (JapeSession.hasCurrentSession()) {
				JapeSession.putProperty(cacheKey, result);
			}
		}

		return result;

	}

	/**
	 * Reports the request status of a note ('E') or a financial entry (any other type) from its
	 * request rows with SINAL 1, together with the approver's trimmed name or "<Sem Liberador>".
	 */
	public static StatusAprovacao getStatusAprovacao(BigDecimal nuChave, String strTipo) throws Exception {
		StatusAprovacao statusAprov = new StatusAprovacao();

		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			// Verifica se o registro possui solicitação de liberação aprovada ou pendente
			// em TGMTRA
			NativeSql sqlTemAprovReprov = new NativeSql(jdbc);

			sqlTemAprovReprov.appendSql(" SELECT TRA.STATUS, TRA.CODUSULIB, USU.NOMEUSU ");
			sqlTemAprovReprov.appendSql(" FROM TGMTRA TRA ");
			sqlTemAprovReprov.appendSql(" , TSIUSU USU");
			sqlTemAprovReprov.appendSql(" WHERE TRA.TIPO <> 'M' ");
			sqlTemAprovReprov.appendSql("   AND TRA.TIPO <> 'C' ");
			// The join with TSIUSU keeps only rows whose CODUSULIB matches a user.
			sqlTemAprovReprov.appendSql("   AND TRA.CODUSULIB = USU.CODUSU ");
			sqlTemAprovReprov.appendSql("   AND TRA.SINAL = 1");
			if ("E".equals(strTipo)) // Tipo de tabela, Estoque
				sqlTemAprovReprov.appendSql(" AND TRA.NUNOTA = :NU ");
			else
				sqlTemAprovReprov.appendSql(" AND TRA.NUFIN = :NU ");
			// Descending status puts 'R' before 'P' before 'A', so the first row shows a rejection
			// when any exists, then a pending request, and only then an approval.
			sqlTemAprovReprov.appendSql(" ORDER BY TRA.STATUS DESC ");

			sqlTemAprovReprov.setNamedParameter("NU", nuChave);
			ResultSet rs = sqlTemAprovReprov.executeQuery();

			if (rs.next()) {
				String status = rs.getString("STATUS");
				String liberador = rs.getString("NOMEUSU");

				// An empty stored status is reported as 'S'.
				if (StringUtils.getEmptyAsNull(status) == null)
					status = "S";
				else if ("R".equals(status)) {
					status = "R";
				} else if ("A".equals(status)) {
					status = "A";
				} else {
					status = "P";
					while ("P".equals(status) && rs.next()) {
						// Tem pendentes, então mantém P.
					}

					if (!"P".equals(status))
						status = "E";
				}

				statusAprov.nomeLiberador = liberador != null ? liberador.trim() : "<Sem Liberador>";
				statusAprov.statusAprovacao = status;
			}

			NativeSql.releaseResources(sqlTemAprovReprov);
			rs.close();

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return statusAprov;
	}

	/**
	 * Returns false only when cascade release is off, the operation type's ATUALFIN is not -1 and
	 * TIPMOV is not found in "J-Q"; TIPMOV 'J' or 'Q' always validates.
	 */
	public static boolean isValidarMetas(DynamicVO cabVO) throws Exception {
		DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");

		boolean temLiberacaoCascata = (Boolean) MGECoreParameter.getParameter("com.usar.liberacao.cascata");

		if (!temLiberacaoCascata && (tipoOperacaoVO.asInt("ATUALFIN") != -1) && ("J-Q".indexOf(cabVO.asString("TIPMOV")) <= -1)) {
			return false;
		}

		return true;
	}

	/**
	 * Apenas valida se a nota pode ser alterada.<br>
	 * @param cabVO cabeçalho da nota.
	 * @throws java.lang.Exception
	 */
	public static void validarStatusAprovacao(DynamicVO cabVO) throws Exception {
		// Only an approved request blocks changes; pending or rejected requests let the note be
		// edited.
		StatusAprovacao statusAprov = getStatusAprovacao(cabVO.asBigDecimal("NUNOTA"), "E"); // Tipo de tabela, Estoque
		if ("A".equals(statusAprov.statusAprovacao)) {
			throw new Exception(
					"Solicitação de Liberação de Orçamento foi aprovada, nota não pode ser alterada.");
		}
	}

	/**
	 * Builds the forecast key of one goal configuration: each key field takes the document value
	 * when the configuration's column is nonzero and zero (or a blank for text fields) otherwise,
	 * and the reference date is truncated to the start of the goal's period.
	 */
	private ParametrosTGFMET buildParametrosMeta(ResultSet rsetTGMCFG,
			Map<String, CampoSubstituto> campoSubstitutoPorCampo) throws SQLException, Exception {
		int codGer = 0;
		int codCid = 0;
		int codUF = 0;
		int codPais = 0;
		int codTipParc = 0;
		int codRegParc = 0;

		// Data de referência sem hora, com precisão de dia
		Timestamp datDtRef = new Timestamp(TimeUtils.clearTime(dtNeg.getTime()));

		// The financial-type check comes first so that case gets its own message; both reject
		// PERIODO 10.
		if ((rsetTGMCFG.getInt("PERIODO") == 10)
				&& "F".equals(rsetTGMCFG.getString("TIPMETA"))) {
			throw new Exception("Sistema não preparado para utilizar tipo de meta Financeiro e Períodicidade Intervalo Único");
		}

		if (rsetTGMCFG.getInt("PERIODO") == 10) {
			throw new Exception("Sistema não preparado para utilizar Períodicidade Intervalo Único");
		}

		// Data de referência conforme o tipo de data da meta
		if ("V".equals(rsetTGMCFG.getString("TIPODATA"))) {
			datDtRef = new Timestamp(TimeUtils.clearTime(dtVenc.getTime()));
		} else if ("L".equals(rsetTGMCFG.getString("TIPODATA"))) {
			datDtRef = new Timestamp(TimeUtils.clearTime(dtMov.getTime()));
		}

		// The manager comes from the Gerente entity looked up by the vendor code.
		if ((rsetTGMCFG.getInt("CODGER") != 0) && (codGer == 0)) {
			DynamicVO gerenteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Gerente",
					new Object[] { codVend });
			codGer = gerenteVO.asInt("CODGER");
		}

		// Partner, city and state are read only when a geographic or profile key is configured; a
		// city without a state stops the check.
		if (((rsetTGMCFG.getInt("REGIAO") != 0) || (rsetTGMCFG.getInt("CIDADE") != 0)
				|| (rsetTGMCFG.getInt("UF") != 0) || (rsetTGMCFG.getInt("PAIS") != 0)
				|| (rsetTGMCFG.getInt("PERFIL") != 0)) && (codCid == 0)) {
			DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codParc });
			codCid = parceiroVO.asInt("CODCID");
			codTipParc = parceiroVO.asInt("CODTIPPARC");
			codRegParc = parceiroVO.asInt("CODREG");

			DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade",
					Integer.valueOf(codCid));
			DynamicVO unidadeFererativaVO = cidadeVO.asDymamicVO("UnidadeFederativa");
			if (unidadeFererativaVO == null) {
				throw new IllegalStateException(
						"Não há Unidade Federativa cadastrada para a cidade: " + codCid);
			}

			codUF = unidadeFererativaVO.asInt("CODUF");

			codPais = unidadeFererativaVO.asInt("CODPAIS");
		}

		// A região informada prevalece sobre a do parceiro
		if (codReg.intValue() != 0) {
			codRegParc = codReg.intValue();
		}

		for (String campo : campoSubstitutoPorCampo.keySet()) {
			CampoSubstituto campoSubstituto = campoSubstitutoPorCampo.get(campo);
			String nomeCampoSubstituto = campoSubstituto.nome;
			int grau = campoSubstituto.grau;

			if (("PERFIL".equals(campo)) && (nomeCampoSubstituto.indexOf("CODTIPPARC") != -1)) {
				// Profile and region are cut by grade like the other codes: profile 1234 with a
				// divisor of 100 becomes 1200.
				codTipParc = (int) (codTipParc / divGrauPerfils[grau] * divGrauPerfils[grau]);
			} else {
				if (("REGIAO".equals(campo)) && (nomeCampoSubstituto.indexOf("CODREG") != -1)) {
					codRegParc = (int) (codRegParc / divGrauRegiaos[grau] * divGrauRegiaos[grau]);
				}
			}
		}

		ParametrosTGFMET parTGFMET = new ParametrosTGFMET();
		parTGFMET.parCodMeta = rsetTGMCFG.getBigDecimal("CODMETA");
		// Start of the period that contains the reference date, using the configuration's PERIODO
		// code.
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
		// MARCA and CONTROLE use a single space when unused and an empty string when used but
		// null.
		parTGFMET.parMarca = valorOuBranco(rsetTGMCFG.getInt("MARCA"), marca);
		parTGFMET.parControle = valorOuBranco(rsetTGMCFG.getInt("CONTROLE"), controle);
		parTGFMET.parCodGrupoNat = valorOuZero(rsetTGMCFG.getInt("GRUPONAT"), codGrupoNat);
		return parTGFMET;
	}

	/**
	 * Returns the substitute fields of a goal keyed by configured field name, loading them once
	 * per instance, and on every call truncates the instance's group, cost center, nature and
	 * project codes by the grades found.
	 */
	public Map<String, CampoSubstituto> carregaCamposSubstitutos(BigDecimal codigoMeta) throws Exception {
		Map<String, CampoSubstituto> campoSubstitutoPorCampo = cacheCampos.getCamposSubstitutos(codigoMeta);

		if (campoSubstitutoPorCampo == null) {
			ResultSet rsetTGMSUB = null;
			try {
				// Uses the shared statement, so inicializaQueries must already have run on a live
				// wrapper.
				sqlTGMSUB.cleanParameters();
				sqlTGMSUB.setNamedParameter("CODMETA", codigoMeta);
				rsetTGMSUB = sqlTGMSUB.executeQuery();

				campoSubstitutoPorCampo = new HashMap<>();
				while (rsetTGMSUB.next()) {
					String nomeCampoSubstituto = rsetTGMSUB.getString("CAMPOSUBSTITUTO");

					// Rows without a substitute name are skipped, and a later row for the same
					// trimmed CODCAMPO replaces an earlier one.
					if (nomeCampoSubstituto != null) {
						int grau = rsetTGMSUB.getInt("GRAU");
						CampoSubstituto substituto = new CampoSubstituto(nomeCampoSubstituto, grau);
						String campo = rsetTGMSUB.getString("CODCAMPO").trim();
						campoSubstitutoPorCampo.put(campo, substituto);
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rsetTGMSUB);
			}

			cacheCampos.putCamposSubstitutos(codigoMeta, campoSubstitutoPorCampo);
		}

		// Applied on cache hits too, so each call truncates the current codes again; truncating a
		// code twice by the same grade gives the same result.
		aplicaGrausCamposSubstitutos(campoSubstitutoPorCampo);

		return campoSubstitutoPorCampo;
	}

	/**
	 * A field is only truncated when its substitute name contains the matching column name, for
	 * example a CENTRORESULTADO substitute containing CODCENCUS.
	 */
	private void aplicaGrausCamposSubstitutos(Map<String, CampoSubstituto> campoSubstitutoPorCampo) {
		for (String campo : campoSubstitutoPorCampo.keySet()) {
			CampoSubstituto campoSubstituto = campoSubstitutoPorCampo.get(campo);
			String nomeCampoSubstituto = campoSubstituto.nome;
			int grau = campoSubstituto.grau;

			if (("GRUPO".equals(campo)) && (nomeCampoSubstituto.indexOf("CODGRUPOPROD") != -1)) {
				// Example: group 10203 with a divisor of 100 becomes 10200.
				codGrupoProd = BigDecimal.valueOf(codGrupoProd.longValue() / divGrauGrupoProds[grau] * divGrauGrupoProds[grau]);
			} else {
				if (("CENTRORESULTADO".equals(campo)) && (nomeCampoSubstituto.indexOf("CODCENCUS") != -1)) {
					codCenCus = BigDecimal.valueOf(codCenCus.longValue() / divGrauCRs[grau] * divGrauCRs[grau]);
				} else {
					if (("NATUREZA".equals(campo)) && (nomeCampoSubstituto.indexOf("CODNAT") != -1)) {
						codNat = BigDecimal.valueOf(codNat.longValue() / divGrauNats[grau] * divGrauNats[grau]);
					} else {
						if (("PROJETO".equals(campo)) && (nomeCampoSubstituto.indexOf("CODPROJ") != -1)) {
							codProj = BigDecimal.valueOf(codProj.longValue() / divGrauProjs[grau] * divGrauProjs[grau]);
						}
					}
				}
			}
		}
	}

	/**
	 * Creates fresh statements on the given wrapper for every call, reading most of them from SQL
	 * files next to this class; the ones flagged for reuse keep their statement between
	 * executions.
	 */
	public void inicializaQueries(JdbcWrapper jdbc) throws Exception {
		final String TOKEN_COMENTARIO_QUERY_CAPTURAINFORMACAOCEU = "/* alterado no fonte";

		sqlTGMCFG = new NativeSql(jdbc);
		sqlTGMCFG.setReuseStatements(true); // Reutiliza o statement entre execuções
		sqlTGMCFG.loadSql(this.getClass(), "Metas_queTGMCFG.sql");

		sqlTGFMET = new NativeSql(jdbc);
		sqlTGFMET.setReuseStatements(true); // Reutiliza o statement entre execuções
		sqlTGFMET.loadSql(this.getClass(), "Metas_queTGFMET.sql");

		sqlTGMSUB = new NativeSql(jdbc);
		sqlTGMSUB.setReuseStatements(true); // Reutiliza o statement entre execuções
		// Grade 0 and rows without a substitute name are filtered in SQL as well as in
		// carregaCamposSubstitutos.
		sqlTGMSUB.appendSql("SELECT CODCAMPO, CAMPOSUBSTITUTO, GRAU ");
		sqlTGMSUB.appendSql("FROM TGMSUB ");
		sqlTGMSUB.appendSql("WHERE CODMETA = :CODMETA ");
		sqlTGMSUB.appendSql("AND GRAU <> 0 ");
		sqlTGMSUB.appendSql("AND CAMPOSUBSTITUTO IS NOT NULL ");

		// The database user is read only in dialect 1, where vlrRealizado uses it to qualify
		// function names.
		if (jdbc.getDialect() == 1) {
			NativeSql sqlUserBD = new NativeSql(jdbc);
			sqlUserBD.appendSql("SELECT USER AS USUARIOBCO");

			ResultSet rsetUser = sqlUserBD.executeQuery();
			if (rsetUser.next()) {
				strUsuarioBanco = rsetUser.getString(1);
			}
		}

		sqlUsuResp = new NativeSql(jdbc);
		sqlUsuResp.loadSql(this.getClass(), "Metas_queUsuResp.sql");

		NativeSql sqlTemCEU = new NativeSql(jdbc);
		sqlTemCEU.appendSql("SELECT COUNT(CODCENCUS) AS QTD FROM TSICEU");
		ResultSet rs = sqlTemCEU.executeQuery();
		if (rs.next()) {
			if (rs.getInt(1) > 0) {
				temCeu = true;

				// Descomenta o trecho da consulta de responsáveis que depende de TSICEU
				StringUtils.replaceString(TOKEN_COMENTARIO_QUERY_CAPTURAINFORMACAOCEU, "", sqlUsuResp.getSqlBuf());
				StringUtils.replaceString("alterado no fonte */", "", sqlUsuResp.getSqlBuf());
			}
		}
		rs.close();
		sqlInd = new NativeSql(jdbc, this.getClass(), "Metas_queInd.sql");
		sqlInd.setReuseStatements(true); // Reutiliza o statement entre execuções

		sqlTGMTRAOrig = new NativeSql(jdbc, this.getClass(), "Metas_queTGMTRAOrig.sql");
		sqlTGMTRAOrig.setReuseStatements(true); // Reutiliza o statement entre execuções

		sqlUpdDtRefCompromisso = new NativeSql(jdbc, this.getClass(), "Metas_updDtRefCompromisso.sql");
		sqlUpdDtRefCompromisso.setReuseStatements(true); // Reutiliza o statement entre execuções

		sqlUpdValorCompromisso = new NativeSql(jdbc, this.getClass(), "Metas_updValorCompromisso.sql");
		sqlUpdValorCompromisso.setReuseStatements(true); // Reutiliza o statement entre execuções
	}

	/**
	 * Turns each mask parameter into per-grade divisors; the arrays are final, so the helper
	 * writes into them in place.
	 */
	public void inicializaMascaras() throws Exception {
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
	}

	/**
	 * Approval mode is on when any of the three approval parameters is nonzero; the parameters are
	 * read again on every call.
	 */
	public static boolean temNivAprov() throws Exception {
		// Se nenhum nível de aprovação de orçamento está configurado, não há aprovação
		if ((BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.aprov.suplementacao.orcamento")).intValue() == 0)
				&& (BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.aprov.antecipacao.orcamento")).intValue() == 0) 
				&& (BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.aprov.transferencia.orcamento")).intValue() == 0)) {
			return false;
		}

		return true;
	}

    /**
     * Builds a description line for each nonzero key of the forecast key, looking up its name;
     * missing records are skipped, and the filtered lookups also skip inactive ones.
     */
    private String montaMensagem(Metas.ParametrosTGFMET parTGFMET) throws Exception {
        StringBuffer msg = new StringBuffer();
        if (parTGFMET.parCodProd.intValue() != 0) {
            try {
                DynamicVO empresaVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{parTGFMET.parCodProd});
                msg.append("\nEmpresa: ").append(empresaVO.asString("NOMEFANTASIA"));
            } catch (FinderException e) {
            }
        }

        if (parTGFMET.parCodCenCus.intValue() != 0) {
            // A cost center is described when it is active or not analytic.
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

        // The partner code is checked for null here, while the other keys are assumed non-null.
        if (parTGFMET.parCodParc != null && parTGFMET.parCodParc.intValue() != 0) {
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
                msg.append("\nRegião: ").append(regiaoVO.asString("NOMEREG"));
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
            } catch (FinderException e) {
            }
        }

        if (parTGFMET.parCodGrupoProd.intValue() != 0) {
            try {
                DynamicVO grupoProdutoVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("GrupoProduto", new Object[]{parTGFMET.parCodGrupoProd});
                msg.append("\nProduto: ").append(grupoProdutoVO.asString("DESCRGRUPOPROD"));
            } catch (FinderException e) {
            }
        }

        if (parTGFMET.parCodCid.intValue() != 0) {
            try {
                DynamicVO cidadeVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[]{parTGFMET.parCodCid});
                // A city with a state shows the state's code after its name.
                if (cidadeVO.getProperty("UF") != null) {
                    DynamicVO ufVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa", new Object[]{cidadeVO.getProperty("UF")});
                    msg.append("\nCidade: ").append(cidadeVO.asString("NOMECID").trim()).append(" - ").append(ufVO.asString("UF"));
                } else {
                    msg.append("\nCidade: ").append(cidadeVO.asString("NOMECID").trim());
                }
            } catch (FinderException e) {
            }
        }

        if (parTGFMET.parCodUf.intValue() != 0) {
            try {
                DynamicVO ufVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa", new Object[]{parTGFMET.parCodUf});
                msg.append("\nUF: ").append(ufVO.asString("DESCRICAO"));
            } catch (FinderException e) {
            }
        }

        if (parTGFMET.parCodPais.intValue() != 0) {
            try {
                DynamicVO paisVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Pais", new Object[]{parTGFMET.parCodPais});
                msg.append("\nPaís: ").append(paisVO.asString("DESCRICAO"));
            } catch (FinderException e) {
            }
        }

        if (parTGFMET.parCodTipParc.intValue() != 0) {
            try {
                DynamicVO perfilVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Perfil", new Object[]{parTGFMET.parCodTipParc});
                msg.append("\nGerente: ").append(perfilVO.asString("DESCRTIPPARC"));
            } catch (FinderException e) {
            }
        }

        if (parTGFMET.parCodLocal.intValue() != 0) {
            try {
                DynamicVO localVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("LocalFinanceiro", new Object[]{parTGFMET.parCodLocal});
                msg.append("\nLocal: ").append(localVO.asString("DESCRLOCAL"));
            } catch (FinderException e) {
            }
        }

        // Brand and control print their raw value when not empty; a single blank counts as empty
        // only if getEmptyAsNull treats it so.
        if (StringUtils.getEmptyAsNull(parTGFMET.parMarca) != null) {
            msg.append("\nMarca: ").append(parTGFMET.parMarca);
        }

        if (StringUtils.getEmptyAsNull(parTGFMET.parControle) != null) {
            msg.append("\nControle: ").append(parTGFMET.parControle);
        }

        // The nature group prints its code only, with no lookup.
        if (parTGFMET.parCodGrupoNat.intValue() != 0) {
            msg.append("\nGrupo de Natureza: ").append(parTGFMET.parCodGrupoNat);
        }

        return msg.toString();
    }

    /**
     * Returns the SQL filter for one configured key: empty when the configuration's column is
     * zero, otherwise " AND <substitute> = <value> " when the field has a substitute, or the given
     * condition followed by the value. The value is written into the text, so ("NATUREZA", " AND
     * FIN.CODNAT = ", 101) gives " AND FIN.CODNAT = 101".
     */
    private String filtroOpcional(String campo, String condicao, BigDecimal conteudo, ResultSet rsetQueTGFCME, Map<String, Metas.CampoSubstituto> campoSubstitutoPorCampo) throws Exception {
        if (rsetQueTGFCME.getInt(campo) == 0) {
            return "";
        } else {
            String strAux = null;
            // A null value is written as 0.
            conteudo = BigDecimalUtil.getValueOrZero(conteudo);
            if (campoSubstitutoPorCampo.get(campo) != null) {
                strAux = new StringBuilder(" AND ").append(campoSubstitutoPorCampo.get(campo).nome).append(" = ").append(conteudo).append(' ').toString();
            }

            return strAux == null ? new StringBuilder(String.valueOf(condicao)).append(conteudo).toString() : strAux;
        }
    }

    /**
     * Calendar fields 11, 12, 13 and 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, so the
     * result is 23:59:59.999 of the same day in the default time zone.
     */
    private Timestamp getEndOfDayTime(Timestamp date) {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(date.getTime());
        cal.set(11, 23);
        cal.set(12, 59);
        cal.set(13, 59);
        cal.set(14, 999);
        return new Timestamp(cal.getTimeInMillis());
    }

    private double getRealReq(Metas.ParametrosTGFMET parTGFMET, ResultSet rsetQueTGFCME, StringBuffer queRealFin, BigDecimal nuNota) throws Exception {
        // Non-accumulated variant.
        return this.getRealReq(parTGFMET, rsetQueTGFCME, queRealFin, nuNota, false);
    }

    // Adapts the financial query so that it reads the values from the note headers (TGFCAB)
    private double getRealReq(Metas.ParametrosTGFMET parTGFMET, ResultSet rsetQueTGFCME, StringBuffer queRealFin, BigDecimal nuNota, boolean ehAcumulado) throws Exception {
        StringBuffer queRealCab = new StringBuffer(queRealFin);
        StringUtils.replaceString("/* SoFin */ AND FIN.NUFIN <> ?", " ", queRealCab, false);
        StringUtils.replaceString("/* SoFin */ AND FIN.RECDESP = -1", " ", queRealCab, false);
        StringUtils.replaceString("/* SoFin */ AND FIN.PROVISAO = 'N'", " ", queRealCab, false);
        StringUtils.replaceString("/* SoFin */ AND (FIN.PROVISAO = 'N' OR FIN.DHBAIXA IS NULL)", " ", queRealCab, false);
        StringUtils.replaceString("/* SoFin */ AND FIN.NUNOTA <> ?", " ", queRealCab, false);
        // The query now reads note headers aliased FIN instead of financial entries.
        StringUtils.replaceString("TGFFIN", "TGFCAB", queRealCab, true);
        if (!ehAcumulado) {
            // The value becomes the note value with a sign: RECDESP 1 or -1 is used as is, TIPMOV
            // 'L' gives 1, 'Q' gives -1, and the product is negated, so an expense operation
            // (RECDESP -1) yields a positive value.
            StringUtils.replaceString("CASE WHEN FIN.VLRDESDOB = 0 THEN FIN.VLRALIBERAR ELSE FIN.VLRDESDOB END", "VLRNOTA * CASE WHEN TME.RECDESP = 1 OR TME.RECDESP = -1 THEN TME.RECDESP WHEN FIN.TIPMOV = 'L' THEN 1 WHEN FIN.TIPMOV = 'Q' THEN -1 ELSE 0 END * -1", queRealCab, true);
        } else {
            StringUtils.replaceString("FIN.VLRDESDOB", "VLRNOTA * CASE WHEN TME.RECDESP = 1 OR TME.RECDESP = -1 THEN TME.RECDESP WHEN FIN.TIPMOV = 'L' THEN 1 WHEN FIN.TIPMOV = 'Q' THEN -1 ELSE 0 END * -1", queRealCab, true);
        }

        // Financial columns are mapped to their header equivalents, with all dates falling back to
        // the negotiation date.
        StringUtils.replaceString("FIN.NUFIN", "FIN.NUNOTA", queRealCab, true);
        StringUtils.replaceString("FIN.DHMOV", "FIN.DTNEG", queRealCab, true);
        StringUtils.replaceString("FIN.DTVENC", "FIN.DTNEG", queRealCab, true);
        JdbcWrapper jdbcWrapper = null;

        try {
            jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbcWrapper);
            // Positional parameters in order: period start, end of that start day, goal code and
            // the note to exclude.
            sql.addParameter(parTGFMET.parDtRef);
            sql.addParameter(this.getEndOfDayTime(TimeUtils.getInicioPeriodo(parTGFMET.parDtRef, rsetQueTGFCME.getInt("PERIODO"))));
            sql.addParameter(parTGFMET.parCodMeta);
            queRealCab.append(" AND FIN.NUNOTA <> ? ");
            sql.addParameter(nuNota);
            // Apportionment filters switch from financial origin to note origin.
            StringUtils.replaceString("ORIGEM = 'F'", "ORIGEM = 'E'", queRealCab, true);
            // Only confirmed notes whose operation type version does not update financials count,
            // and only pending items or movements that are not 'J' unless the nature side says
            // otherwise.
            queRealCab.append(" AND EXISTS (SELECT 1 FROM TGFTOP T WHERE T.CODTIPOPER = FIN.CODTIPOPER AND T.DHALTER = FIN.DHTIPOPER AND T.ATUALFIN = 0)");
            queRealCab.append(" AND FIN.STATUSNOTA = 'L'");
            queRealCab.append(" AND (FIN.PENDENTE = 'S' OR FIN.TIPMOV <> 'J' OR (TME.RECDESP <> 0 AND TME.COMPROMISSO = 'N'))");
            // With approval levels, notes that already have a non-rejected commitment row with a
            // value are left out here, since vlrRealizado then also adds vlrCompromisso.
            if (temNivAprov()) {
                queRealCab.append(" AND NOT EXISTS (SELECT 1 FROM TGMTRA TRA WHERE TRA.NUNOTA = FIN.NUNOTA AND TRA.STATUS <> 'R' AND TRA.TIPO = 'C' AND TRA.VALOR <> 0)");
            }

            ResultSet rset = sql.executeQuery(queRealCab);
            double valor = 0.0D;
            if (rset.next()) {
                // No row or a null sum gives 0.0 through getDouble.
                valor = rset.getDouble("VALOR");
            }

            return valor;
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    private String valorOuBranco(int posicao, String valor) {
        // "Not used" becomes a single space, and a used but null value becomes an empty string.
        return posicao == 0 ? " " : (valor == null ? "" : valor);
    }

    private BigDecimal valorOuZero(int posicao, BigDecimal valor) {
        // An unused key is zero, and a used but null value is also zero.
        return posicao == 0 ? BigDecimal.ZERO : BigDecimalUtil.getValueOrZero(valor);
    }

    /**
     * Sums the commitments of the forecast key from the SQL file, excluding the current note or,
     * when there is no note, the current financial entry; the number is written into the SQL text.
     */
    public double vlrCompromisso(BigDecimal nuNota, BigDecimal nuFin, Metas.ParametrosTGFMET parTGFMET) throws Exception {
        JdbcWrapper jdbcWrapper = null;

        try {
            jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.loadSql(this.getClass(), "Metas_queSumCompromisso.sql");
            parTGFMET.setParametersByName(sql);
            if (nuNota != null && nuNota.intValue() != 0) {
                sql.appendSql(new StringBuilder(" AND TRA.NUNOTA <> ").append(nuNota).toString());
            } else if (nuFin != null && nuFin.intValue() != 0) {
                sql.appendSql(new StringBuilder(" AND TRA.NUFIN <> ").append(nuFin).toString());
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
     * Extra values for the forecast key from the SQL file, with the current note and entry bound
     * by name; a missing row gives zero.
     */
    private double vlrExtras(Metas.ParametrosTGFMET parTGFMET) throws Exception {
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

    public double vlrRealizado(Metas.ParametrosTGFMET parTGFMET, ResultSet rsetTGMCFG, BigDecimal nuNota, BigDecimal nuFin, Map<String, Metas.CampoSubstituto> campoSubstitutoPorCampo) throws Exception {
        // Non-accumulated variant without a yearly pass.
        return this.vlrRealizado(parTGFMET, rsetTGMCFG, nuNota, nuFin, campoSubstitutoPorCampo, false, null, null, false);
    }

	/**
	 * Sums realized expense values for a forecast key in several passes on one growing SQL text:
	 * entries without apportionment, commitments in approval mode, the note-based variant when the
	 * goal has an operation type that does not update financials, then the same text rewritten for
	 * criteria apportionments, note apportionments and entry apportionments. Every pass but
	 * commitments also adds to vlrRealizado, and accumulated mode with calcularAno repeats passes
	 * over the yearly range into vlrRealizadoAno.
	 */
	public double vlrRealizado(ParametrosTGFMET parTGFMET, ResultSet rsetTGMCFG, BigDecimal nuNota, BigDecimal nuFin, Map<String, CampoSubstituto> campoSubstitutoPorCampo, boolean calcularAno, Timestamp dtAnoIni, Timestamp dtAnoFim, boolean isAcumulado) throws Exception{
		NativeSql sql;
		ResultSet rset;
		Double   valor        = new Double( 0 );
		StringBuffer	queTemTOPReq = new StringBuffer();
		// The goal has at least one linked operation type that does not update financials, which
		// turns on the note-based passes through getRealReq.
		queTemTOPReq.append( 	"SELECT TME.CODMETA "								);
		queTemTOPReq.append(	"FROM TGMTME TME "									);
		queTemTOPReq.append(	"WHERE TME.CODMETA = ? "							);
		queTemTOPReq.append(	"AND EXISTS (SELECT 1 FROM TGFTOP WHERE CODTIPOPER = TME.CODTIPOPER AND ATUALFIN = 0) " );

		StringBuffer queCriterio = new StringBuffer();
		// Counts automatic criteria; their pass only runs outside approval mode.
		queCriterio.append( "SELECT COUNT(1)  AS QTD "							);
		queCriterio.append( "FROM TGFCRI " 									);
		queCriterio.append( "WHERE AUTOMATICO = 'S' " 						);

		JdbcWrapper	jdbcWrapper = null;

		boolean temReq      = false;
		boolean temCriterio = false;

		double resultado = 0;
		try{
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			sql = new NativeSql( jdbcWrapper );
			sql.addParameter( parTGFMET.parCodMeta );

			rset = sql.executeQuery( queTemTOPReq );

			temReq = rset.next();

			sql.cleanParameters();
			rset = sql.executeQuery( queCriterio );
			if( rset.next() ){
				temCriterio = !Metas.temNivAprov() && rset.getInt("QTD") > 0;
			}

			//Monta o SOM(Vlr) que sera usado para pegar o Vlr Realizado do Financeiro.
			StringBuffer queRealFin = new StringBuffer();
			// Gross value: each entry amount is divided by a factor built from the note's retained
			// taxes (TGFIMN, TIPIMP -1) plus the entry's retained taxes (TGFIMF), read through
			// schema functions in dialect 1 and inline subqueries elsewhere.
			if ("S".equals(rsetTGMCFG.getString("VALORBRUTO"))) {
				if (jdbcWrapper.getDialect() == 1) {
					if (isAcumulado) {
						queRealFin.append("SELECT SUM(FIN.VLRDESDOB / ");
					} else {
						queRealFin.append("SELECT SUM(CASE WHEN FIN.VLRDESDOB = 0 THEN FIN.VLRALIBERAR ELSE FIN.VLRDESDOB END / ");
					}
					queRealFin.append("CASE WHEN FIN.NUNOTA > 0 THEN ").append(strUsuarioBanco).append(".MULT_IMPOST_RETIDO_CAB(FIN.NUNOTA) ELSE 1 END + ");
					queRealFin.append(strUsuarioBanco).append(".MULT_IMPOST_RETIDO_FIN(FIN.NUFIN)) AS VALOR ");
				} else {
					queRealFin.append("SELECT SUM((CASE WHEN FIN.VLRDESDOB = 0 THEN FIN.VLRALIBERAR ELSE FIN.VLRDESDOB END / ");
					queRealFin.append("CASE WHEN FIN.NUNOTA > 0 ");
					queRealFin.append("THEN (SELECT (VLRNOTA / ");
					queRealFin.append("             (VLRNOTA /* ${IMP_RETIDO_NOTA} */ + nullValue((SELECT SUM(VALOR) FROM TGFIMN I WHERE I.NUNOTA = FIN.NUNOTA AND I.TIPIMP = -1),0))) ");
					// The parameter adds the note's retained INSS, IRF and ISS columns into the
					// denominator by filling the placeholder.
					if (MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota"))
						StringUtils.replaceString("/* ${IMP_RETIDO_NOTA} */"," + CASE WHEN IRFRETIDO = 'S' THEN VLRINSS ELSE 0 END + VLRIRF + CASE WHEN ISSRETIDO = 'S' THEN VLRISS ELSE 0 END ", queRealFin, false);
					else
						StringUtils.replaceString("/* ${IMP_RETIDO_NOTA} */","", queRealFin, false);
					queRealFin.append("      FROM TGFCAB WHERE NUNOTA = FIN.NUNOTA) ");
					queRealFin.append("ELSE 1 END + ");
					queRealFin.append("nullValue((SELECT SUM(VALOR) FROM TGFIMF I WHERE I.NUFIN = FIN.NUFIN AND I.TIPIMP = -1),0))) AS VALOR ");
				}
			} else if (isAcumulado) {
				queRealFin.append("SELECT SUM(FIN.VLRDESDOB) AS VALOR ");
			} else	{
				queRealFin.append("SELECT SUM(CASE WHEN FIN.VLRDESDOB = 0 THEN FIN.VLRALIBERAR ELSE FIN.VLRDESDOB END) AS VALOR ");
			}
			queRealFin.append( "FROM  TGFFIN FIN "								);
			queRealFin.append( ", TGFTME TME "									);
			if( rsetTGMCFG.getInt("PERIODO") == 10 ){
				queRealFin.append( ", TGMCFGI MI " 								);
			}

			StringBuffer where = new StringBuffer();

			// Partner, city and state tables are joined only for the geographic keys that need
			// them.
			if( rsetTGMCFG.getInt("REGIAO") != 0 || rsetTGMCFG.getInt("CIDADE") != 0 || rsetTGMCFG.getInt("UF") != 0 ||
				rsetTGMCFG.getInt("PAIS") != 0 || rsetTGMCFG.getInt("PERFIL") != 0){
				queRealFin.append(" , TGFPAR PAR ");
				where.append(" AND FIN.CODPARC = PAR.CODPARC ");
			}
			if( rsetTGMCFG.getInt("UF") != 0 || rsetTGMCFG.getInt("PAIS") != 0){
				queRealFin.append(" , TSICID CID ");
				where.append(" AND PAR.CODCID = CID.CODCID ");
			}

			if( rsetTGMCFG.getInt("PAIS") != 0 ){
				queRealFin.append(" , TSIUFS UFS ");
				where.append( " AND CID.UF = UFS.CODUF " );
			}

			if( rsetTGMCFG.getInt("CODGER") != 0 ){
				queRealFin.append(" , TGFVEN ");
				where.append( " AND FIN.CODVEND = TGFVEN.CODVEND " );
			}

			queRealFin.append( " WHERE " );
			// The date column follows the goal's TIPODATA: 'V' due date, 'L' movement date,
			// otherwise negotiation date.
			if( "V".equals( rsetTGMCFG.getString("TIPODATA") ) ){
				queRealFin.append( " FIN.DTVENC " );
			}
			else if( "L".equals( rsetTGMCFG.getString("TIPODATA") ) ){
				queRealFin.append( " FIN.DHMOV " );
			}
			else{
				queRealFin.append( " FIN.DTNEG " );
			}
			// The range is bound by name so the yearly passes can rebind DTINI and DTFIM on the
			// same statement.
			queRealFin.append( " BETWEEN :DTINI AND :DTFIM " );

			sql.cleanParameters();
			Timestamp dtIni = parTGFMET.parDtRef;
			//A coluna DTREF pode possuir horas, minutos e/ou segundos. Para contemplar todo o ultimo dia do periodo,
			// o fim do periodo e levado ao final do dia.
			Timestamp dtFim = getEndOfDayTime( ComercialUtils.dataToFimPeriodo( rsetTGMCFG.getInt("PERIODO"), parTGFMET.parDtRef ) );
			sql.setNamedParameter( "DTINI", dtIni );
			sql.setNamedParameter( "DTFIM", dtFim );
			queRealFin.append( " AND FIN.CODTIPOPER = TME.CODTIPOPER " 			);
			queRealFin.append( " AND TME.CODMETA = ? "  	   					);
			sql.addParameter( parTGFMET.parCodMeta	);

			queRealFin.append( where );

			// Each configured key adds its filter with the value written into the text, using the
			// substitute column when one exists.
			queRealFin.append(this.filtroOpcional( "EMPRESA", " AND FIN.CODEMP = "		 	, parTGFMET.parCodEmp		, rsetTGMCFG, campoSubstitutoPorCampo) );
			queRealFin.append(this.filtroOpcional( "NATUREZA", " AND FIN.CODNAT = "		 	, parTGFMET.parCodNat		, rsetTGMCFG, campoSubstitutoPorCampo) );
			queRealFin.append(this.filtroOpcional( "CENTRORESULTADO", " AND FIN.CODCENCUS = "	, parTGFMET.parCodCenCus	, rsetTGMCFG, campoSubstitutoPorCampo) );
			queRealFin.append(this.filtroOpcional( "PROJETO", " AND FIN.CODPROJ = "	, parTGFMET.parCodProj	, rsetTGMCFG, campoSubstitutoPorCampo) );
			queRealFin.append(this.filtroOpcional( "CODGER", " AND VEN.CODGER = "			, parTGFMET.parCodGer		, rsetTGMCFG, campoSubstitutoPorCampo) );
			queRealFin.append(this.filtroOpcional( "VENDEDOR", " AND FIN.CODVEND = "		, parTGFMET.parCodVend		, rsetTGMCFG, campoSubstitutoPorCampo) );
			queRealFin.append(this.filtroOpcional( "CODPARC", " AND FIN.CODPARC = "		 	, parTGFMET.parCodParc		, rsetTGMCFG, campoSubstitutoPorCampo) );
			queRealFin.append(this.filtroOpcional( "CIDADE", " AND PAR.CODCID = "		 	, parTGFMET.parCodCid		, rsetTGMCFG, campoSubstitutoPorCampo) );
			queRealFin.append(this.filtroOpcional( "UF", " AND CID.UF = "			 	, parTGFMET.parCodUf		, rsetTGMCFG, campoSubstitutoPorCampo) );
			queRealFin.append(this.filtroOpcional( "PAIS", " AND UFS.CODPAIS = "		 	, parTGFMET.parCodPais		, rsetTGMCFG, campoSubstitutoPorCampo) );
			queRealFin.append(this.filtroOpcional( "PERFIL", " AND PAR.CODTIPPARC = "		, parTGFMET.parCodTipParc	, rsetTGMCFG, campoSubstitutoPorCampo) );
			queRealFin.append(this.filtroOpcional( "REGIAO", " AND PAR.CODREG = "			, parTGFMET.parCodReg		, rsetTGMCFG, campoSubstitutoPorCampo) );
			// The nature group filter is added only when the goal uses it and a group code is
			// known.
			if( rsetTGMCFG.getInt("GRUPONAT") != 0 && BigDecimalUtil.getValueOrZero(parTGFMET.parCodGrupoNat).intValue() != 0 ){ //Identificador Grupo Natureza e um codGrupo informado
				queRealFin.append( " AND EXISTS (SELECT 1 FROM TGFNAT NAT WHERE NAT.CODNAT = FIN.CODNAT AND NAT.CODGRUPONAT = " + parTGFMET.parCodGrupoNat + ")"  );
			}

//			Fora do acumulado, o financeiro corrente nao e considerado.
			if (!isAcumulado) {
				queRealFin.append( "/* SoFin */ AND FIN.NUFIN <> ? " );
				sql.addParameter( nuFin 		);
			}

//			Financeiros a Receita não entram no cálculo, somente a Despesa.
			queRealFin.append( "/* SoFin */ AND FIN.RECDESP = -1 " );
			//Sem financeiro corrente, desconsidera os financeiros da propria nota
			if (!isAcumulado && BigDecimalUtil.getValueOrZero(nuFin).compareTo(BigDecimal.ZERO) == 0 ){
				queRealFin.append( "/* SoFin */ AND FIN.NUNOTA <> ? " );
				sql.addParameter( nuNota );
			}

			// Outside approval mode, or when a note is checked without an entry, provision entries
			// count only while unsettled; otherwise provisions are left out entirely.
			if(	!temNivAprov() || !isAcumulado && BigDecimalUtil.getValueOrZero(nuFin).compareTo(BigDecimal.ZERO) == 0 ) {
				queRealFin.append( "/* SoFin */ AND (FIN.PROVISAO = 'N' OR FIN.DHBAIXA IS NULL) " 			);
			} else{
				queRealFin.append( "/* SoFin */ AND FIN.PROVISAO = 'N' " 			);
			}

			// The first pass counts only entries with no apportionment of their own and no note
			// apportionment.
			queRealFin.append( " AND NOT EXISTS (SELECT R1.NUFIN FROM TGFRAT R1 WHERE R1.ORIGEM = 'F' AND R1.NUFIN = FIN.NUFIN)" );
			queRealFin.append( " AND (FIN.NUNOTA IS NULL OR FIN.NUNOTA NOT IN (SELECT R2.NUFIN FROM TGFRAT R2 WHERE R2.ORIGEM = 'E'))"	);
			if(temCriterio){
				queRealFin.append( " AND NOT EXISTS (SELECT 1 FROM TGFCRI C1 WHERE C1.AUTOMATICO = 'S' AND C1.CODNAT = FIN.CODNAT AND C1.CODCENCUS = FIN.CODCENCUS AND C1.CODPROJ = FIN.CODPROJ)"	);
			}

			rset = sql.executeQuery( queRealFin );
			if (rset.next()){
				valor  = rset.getDouble( "VALOR" );
				resultado = resultado + valor.doubleValue();
				// A null sum adds 0.0, since getDouble returns 0 for SQL NULL.
				vlrRealizado = vlrRealizado.add(BigDecimal.valueOf(valor.doubleValue()));
			}

//			Verifica se há nível de aprovação para somar o compromisso
			if (!isAcumulado && Metas.temNivAprov()) {
				valor = vlrCompromisso(nuNota, nuFin, parTGFMET);
				resultado = resultado + valor.doubleValue();
			}

			if( temReq ){
				valor  = getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota, isAcumulado);
				resultado = resultado + valor.doubleValue();
				vlrRealizado = vlrRealizado.add(BigDecimal.valueOf(valor.doubleValue()));
			}

			// Faz uma segunda consulta somente para calcular os valores do ano
			if (isAcumulado && calcularAno) {
				// The yearly pass runs the same text with the year range and then restores the
				// period range for the next pass.
				sql.setNamedParameter("DTINI", dtAnoIni);
				sql.setNamedParameter("DTFIM", dtAnoFim);
				rset = sql.executeQuery( queRealFin );

				if ( rset.next() ) {
					if (rset.getBigDecimal("VALOR") != null)
						this.vlrRealizadoAno = this.vlrRealizadoAno.add(rset.getBigDecimal("VALOR"));
					if ( temReq )
						this.vlrRealizadoAno = this.vlrRealizadoAno.add(BigDecimal.valueOf(getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota, isAcumulado)));
				}
				sql.setNamedParameter("DTINI", dtIni);
				sql.setNamedParameter("DTFIM", dtFim);
			}

			// Daqui em diante a consulta passa a ser feita sobre o rateio (TGFRAT)
			StringUtils.replaceString("SUM(", "SUM (RAT.PERCRATEIO/100.00* ", queRealFin, true);

			StringUtils.replaceString("FIN.CODCENCUS", "RAT.CODCENCUS", queRealFin, true);
			StringUtils.replaceString("FIN.CODNAT", "RAT.CODNAT", queRealFin, true);
			StringUtils.replaceString("FIN.CODPROJ", "RAT.CODPROJ", queRealFin, true);

			if(temCriterio){
				// Criteria pass: the earlier exclusion, now reading RAT columns after the
				// replacements above, becomes a join with automatic criteria whose apportionment
				// rows have ORIGEM 'C' keyed by the criterion code.
				StringUtils.replaceString("FROM  TGFFIN FIN ", "FROM TGFFIN FIN, TGFRAT RAT, TGFCRI CRI", queRealFin, true);
				StringUtils.replaceString("AND NOT EXISTS (SELECT 1 FROM TGFCRI C1 WHERE C1.AUTOMATICO = 'S' AND C1.CODNAT = RAT.CODNAT AND C1.CODCENCUS = RAT.CODCENCUS AND C1.CODPROJ = RAT.CODPROJ)", "AND CRI.AUTOMATICO = 'S' AND CRI.CODNAT = FIN.CODNAT AND CRI.CODCENCUS = FIN.CODCENCUS AND CRI.CODPROJ = FIN.CODPROJ AND CRI.CODCRITERIO = RAT.NUFIN AND RAT.ORIGEM = 'C'", queRealFin, true);

				rset = sql.executeQuery(queRealFin);
				if (rset.next()) {
					valor = rset.getDouble("VALOR");
					resultado += valor;
					this.vlrRealizado = this.vlrRealizado.add(BigDecimal.valueOf(valor));
				}

				if ( temReq ){
					valor = getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota, isAcumulado);
					resultado = resultado + valor.doubleValue();
					this.vlrRealizado = this.vlrRealizado.add(BigDecimal.valueOf(valor.doubleValue()));
				}

				// Faz uma segunda consulta somente para calcular os valores do ano
				if (isAcumulado && calcularAno) {
					sql.setNamedParameter("DTINI", dtAnoIni);
					sql.setNamedParameter("DTFIM", dtAnoFim);
					rset = sql.executeQuery( queRealFin );

					if ( rset.next() ) {
						if (rset.getBigDecimal("VALOR") != null)
							this.vlrRealizadoAno = this.vlrRealizadoAno.add(rset.getBigDecimal("VALOR"));
						if ( temReq )
							this.vlrRealizadoAno = this.vlrRealizadoAno.add(BigDecimal.valueOf(getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota, isAcumulado)));
					}
					sql.setNamedParameter("DTINI", dtIni);
					sql.setNamedParameter("DTFIM", dtFim);
				}

				// The criteria join is removed again so the following passes run on plain
				// apportionments.
				StringUtils.replaceString(", TGFCRI CRI", " ", queRealFin, true);
				StringUtils.replaceString("AND CRI.AUTOMATICO = 'S' AND CRI.CODNAT = FIN.CODNAT AND CRI.CODCENCUS = FIN.CODCENCUS AND CRI.CODPROJ = FIN.CODPROJ AND CRI.CODCRITERIO = RAT.NUFIN AND RAT.ORIGEM = 'C'", " ", queRealFin, true);
			}else{
				StringUtils.replaceString("FROM  TGFFIN FIN ", " FROM TGFFIN FIN, TGFRAT RAT ", queRealFin, true);
			}

			// Note apportionment pass: the clause that excluded apportioned notes now requires the
			// entry's note to be apportioned.
			StringUtils.replaceString("AND (FIN.NUNOTA IS NULL OR FIN.NUNOTA NOT IN (SELECT R2.NUFIN FROM TGFRAT R2 WHERE R2.ORIGEM = 'E'))", "AND (RAT.ORIGEM = 'E' AND FIN.NUNOTA = RAT.NUFIN)", queRealFin, true);
			rset = sql.executeQuery( queRealFin );
			if (rset.next()){
				valor = rset.getDouble( "VALOR" );
				resultado += valor.doubleValue();
				vlrRealizado = vlrRealizado.add(BigDecimal.valueOf(valor.doubleValue()));
			}

			// Faz uma segunda consulta somente para calcular os valores do ano
			if ( isAcumulado && calcularAno ) {
				sql.setNamedParameter("DTINI", dtAnoIni);
				sql.setNamedParameter("DTFIM", dtAnoFim);
				rset = sql.executeQuery( queRealFin );

				if ( rset.next() ) {
					if (rset.getBigDecimal("VALOR") != null)
						this.vlrRealizadoAno = this.vlrRealizadoAno.add(rset.getBigDecimal("VALOR"));
					if (temReq) {
						if (this.vlrRealizadoAno == null)
							this.vlrRealizadoAno = BigDecimal.ZERO;
						this.vlrRealizadoAno = this.vlrRealizadoAno.add(BigDecimal.valueOf(getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota, isAcumulado)));
				}
				}
				sql.setNamedParameter("DTINI", dtIni);
				sql.setNamedParameter("DTFIM", dtFim);
			}

			// Entry apportionment pass: the note clause is dropped and the exclusion of
			// apportioned entries becomes a join with them.
			StringUtils.replaceString("AND (RAT.ORIGEM = 'E' AND FIN.NUNOTA = RAT.NUFIN)", " ", queRealFin, true);
			StringUtils.replaceString("AND NOT EXISTS (SELECT R1.NUFIN FROM TGFRAT R1 WHERE R1.ORIGEM = 'F' AND R1.NUFIN = FIN.NUFIN)", "AND (RAT.ORIGEM = 'F' AND FIN.NUFIN = RAT.NUFIN)", queRealFin, true);

			rset = sql.executeQuery( queRealFin );
			if (rset.next()){
				valor = rset.getDouble( "VALOR" );
				resultado += valor.doubleValue();
				vlrRealizado = vlrRealizado.add(BigDecimal.valueOf(valor.doubleValue()));
			}

			if( temReq ){
				valor  = getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota, isAcumulado);
				resultado = resultado + valor.doubleValue();
				vlrRealizado = vlrRealizado.add(BigDecimal.valueOf(valor.doubleValue()));
			}

			if ( isAcumulado && calcularAno ) {
				sql.setNamedParameter("DTINI", dtAnoIni);
				sql.setNamedParameter("DTFIM", dtAnoFim);
				rset = sql.executeQuery( queRealFin );

				if ( rset.next() ) {
					if (rset.getBigDecimal("VALOR") != null)
						this.vlrRealizadoAno = this.vlrRealizadoAno.add(rset.getBigDecimal("VALOR"));
					if (temReq) {
						if (this.vlrRealizadoAno == null)
							this.vlrRealizadoAno = BigDecimal.ZERO;
						this.vlrRealizadoAno = this.vlrRealizadoAno.add(BigDecimal.valueOf(getRealReq(parTGFMET, rsetTGMCFG, queRealFin, nuNota, isAcumulado)));
					}
				}
				sql.setNamedParameter("DTINI", dtIni);
				sql.setNamedParameter("DTFIM", dtFim);
			}

			return resultado;
		}
		finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

    /**
     * Selects the active goals linked to an operation type that use nature, cost center or
     * project; the financial variant also requires no product, control, group, local or brand key
     * and message type 'L' or 'S'. The operation type is a positional parameter the caller adds.
     */
    public NativeSql getTGMTME(boolean isFinanceiro, JdbcWrapper jdbc) {
        NativeSql queTGMTME = new NativeSql(jdbc);
        queTGMTME.appendSql("SELECT TME.CODMETA");
        queTGMTME.appendSql("\tFROM TGMTME TME , TGMCFG CFG ");
        queTGMTME.appendSql("WHERE TME.CODTIPOPER = ? ");
        queTGMTME.appendSql(" AND TME.CODMETA = CFG.CODMETA ");
        queTGMTME.appendSql(" AND CFG.ATIVO = 'S' ");
        queTGMTME.appendSql(" AND (CFG.NATUREZA <> 0 OR CFG.CENTRORESULTADO <> 0 OR CFG.PROJETO <> 0) ");

        if (isFinanceiro) {
            queTGMTME.appendSql(" AND (CFG.PRODUTO = 0 AND CFG.CONTROLE = 0 AND CFG.GRUPO = 0 AND CFG.LOCAL = 0 AND CFG.MARCA = 0) ");
            queTGMTME.appendSql(" AND CFG.TIPOMSG IN ('L','S') ");
        }
        return queTGMTME;
    }

	/**
	 * Factors applied to item values: indProd for products, indServ for services; both stay one
	 * when the note has no accessory expenses or service discounts.
	 */
	private static class IndProdServ {
		public BigDecimal indProd = BigDecimal.ONE;
		public BigDecimal indServ;
		
		public IndProdServ() {
			indProd = BigDecimal.ONE;
			indServ = BigDecimal.ONE;
		}
	}

	/**
	 * Rebuilds the commitment rows of a financial entry: the old 'C' rows are deleted, and for
	 * each goal the entry's apportionments are grouped by the configured nature, cost center and
	 * project, each group becoming a commitment with its percentage, or one 100 percent commitment
	 * when the entry has no apportionment.
	 */
	public void atualizarCompromissoFin(DynamicVO financeiroVO) throws Exception {
		JdbcWrapper jdbc = null;
		
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			inicializaQueries(jdbc);

			// Keys are cleared so the substitute truncation and the forecast key start from zero
			// for the entry.
			codGrupoProd = BigDecimal.ZERO;
			codCenCus = BigDecimal.ZERO;
			codNat =BigDecimal.ZERO;
			codProj = BigDecimal.ZERO;
			codReg = BigDecimal.ZERO;
		
			dtNeg = financeiroVO.asTimestamp("DTNEG");
			nuFin = financeiroVO.asBigDecimal("NUFIN");
			dtVenc = financeiroVO.asTimestamp("DTVENC");
			dtMov = financeiroVO.asTimestamp("DHMOV");
			
			// Deleting first means a goal configuration that now fails leaves the entry without
			// any commitment.
			dwfEntityFacade.removeByCriteria(new FinderWrapper("Transferencia", "this.NUFIN = ? AND TIPO = 'C'", financeiroVO.asBigDecimal("NUFIN")));

			NativeSql queTGMTME = getTGMTME(true, jdbc);
			queTGMTME.addParameter(financeiroVO.asBigDecimal("CODTIPOPER"));
			ResultSet rsTGMTME = queTGMTME.executeQuery();

			while (rsTGMTME.next()) {
				// Configurations with PERIODO 10 are not returned, so those goals are skipped.
				Collection<?> cfgMetas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ConfiguracaoMeta", "PERIODO <> 10 AND " + "this.CODMETA=?", rsTGMTME.getBigDecimal("CODMETA")));

				if (cfgMetas.iterator().hasNext()) {
					DynamicVO cfgMetaVO = (DynamicVO)cfgMetas.iterator().next();
					
					if ("B".equals(cfgMetaVO.asString("TIPODATA"))) {
						throw new IllegalStateException("Não preparado para Orçamento por data da Baixa.");
					}
					
					// Value types 'M' and 'L' and weight quantities are rejected, as are the
					// product-side keys below, which a financial entry cannot fill.
					if ("M-L".indexOf(cfgMetaVO.asString("TIPVLR")) > -1 || "P".equals(cfgMetaVO.asString("TIPQTD"))) {
						throw new IllegalStateException("Não preparado para Lucro, Margem ou Peso em Orçamento Financeiro.");
					}

					if (cfgMetaVO.asBigDecimalOrZero("CONTROLE").intValue() != 0) {
						throw new IllegalStateException("Não pode usar o campo Controle em Orçamento Financeiro.");
					}

					if (cfgMetaVO.asBigDecimalOrZero("LOCAL").intValue() != 0) {
						throw new IllegalStateException("Não pode usar o campo Local em Orçamento Financeiro.");
					}
	
					if (cfgMetaVO.asBigDecimalOrZero("PRODUTO").intValue() != 0) {
						throw new IllegalStateException("Não pode usar o campo Produto em Orçamento Financeiro.");
					}
	
					if (cfgMetaVO.asBigDecimalOrZero("GRUPO").intValue() != 0) {
						throw new IllegalStateException("Não pode usar o campo Grupo de Produtos em Orçamento Financeiro.");
					}
	
					if (cfgMetaVO.asBigDecimalOrZero("MARCA").intValue() != 0) {
						throw new IllegalStateException("Não pode usar o campo Marca em Orçamento Financeiro.");
					}
	
					StringBuffer camposBuff = new StringBuffer();
					StringBuffer gruposBuff = new StringBuffer();
					
					Map<String, Metas.CampoSubstituto> camposSubst = carregaCamposSubstitutos(rsTGMTME.getBigDecimal("CODMETA"));
		
					sqlTGMCFG.cleanParameters();
					sqlTGMCFG.setNamedParameter("CODTIPOPER", financeiroVO.asBigDecimal("CODTIPOPER"));
					sqlTGMCFG.setNamedParameter("CODMETA", rsTGMTME.getBigDecimal("CODMETA"));
					
					ParametrosTGFMET parTGFMET = null;
					ResultSet rsetTGMCFG = null;
					
					try {
						rsetTGMCFG = sqlTGMCFG.executeQuery();
						// buildParametrosMeta reads the current row, so the configuration query
						// must return a row for the goal.
						rsetTGMCFG.next();
						parTGFMET = buildParametrosMeta(rsetTGMCFG, camposSubst);
					} finally {
						JdbcUtils.closeResultSet(rsetTGMCFG);
					}
					
					// Each configured key adds its column, or its substitute, to both lists; an
					// unused key selects a constant 0 under the same alias.
					appendCampoSubstQuery(camposBuff, gruposBuff, cfgMetaVO, camposSubst, "NATUREZA", "CODNAT", "CODNAT");
					appendCampoSubstQuery(camposBuff, gruposBuff, cfgMetaVO, camposSubst, "CENTRORESULTADO", "CODCENCUS", "CODCENCUS");
					appendCampoSubstQuery(camposBuff, gruposBuff, cfgMetaVO, camposSubst, "PROJETO", "CODPROJ", "CODPROJ");
					
					// remove a vírgula final da lista de agrupamento
					if (gruposBuff.length() > 0) {
						// Removes the comma before the trailing blank: "CODNAT, CODCENCUS, "
						// becomes "CODNAT, CODCENCUS ".
						gruposBuff.replace(gruposBuff.length() - 2, gruposBuff.length() - 1, "");
					}
					
					// TGFRAT is queried without an alias, so the "FIN." prefix of substitute names
					// is removed.
					StringUtils.replaceString("FIN.", "", camposBuff, true);
					StringUtils.replaceString("FIN.", "", gruposBuff, true);
					
					NativeSql queTGFRAT = new NativeSql(jdbc);
					
					// With only nature configured this reads "SELECT CODNAT AS CODNAT, 0 AS
					// CODCENCUS, 0 AS CODPROJ,  SUM(PERCRATEIO) ... GROUP BY CODNAT ".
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
						
						// No apportionment group: a single commitment with sequence 0 and 100
						// percent uses the keys of the forecast key.
						if (!rsTGFRAT.next()) {
							incluirCompromissoFin(cfgMetaVO, financeiroVO.asBigDecimal("NUFIN"), rsTGMTME.getBigDecimal("CODMETA"), parTGFMET.parCodNat, parTGFMET.parCodCenCus, parTGFMET.parCodProj, BigDecimal.ZERO, BigDecimalUtil.CEM_VALUE);
						} else {
							int seq = 0;

							do {
								// Each group gets the next sequence, starting at 0.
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

	/**
	 * Appends one key column to the select and group lists: the substitute name when the goal has
	 * one for that field, the default column otherwise, and a constant 0 in the select when the
	 * goal does not use the field.
	 */
	private void appendCampoSubstQuery(StringBuffer camposBuff, StringBuffer gruposBuff, DynamicVO cfgMetaVO, Map<String, Metas.CampoSubstituto> camposSubst, String campoSubst, String campoDefault, String alias) throws SQLException {
		if (cfgMetaVO.asBigDecimalOrZero(campoSubst).intValue() != 0) {
			String campo = (camposSubst.containsKey(campoSubst) ? camposSubst.get(campoSubst).nome : campoDefault);
			camposBuff.append(campo);
			gruposBuff.append(campo).append(", ");
		} else {
			camposBuff.append("0");
		}
		
		camposBuff.append(" AS ").append(alias).append(", ");
	}

	/**
	 * Keeps a note's commitment rows in step with its pending items: nothing happens for operation
	 * types that are not commitments or when any transfer of the note is already approved; a
	 * pending note has its rows rebuilt when they changed, and a note that is no longer pending
	 * loses all its transfer rows.
	 */
	public void atualizarCompromisso(DynamicVO cabVO) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			
			if (!isCompromisso(cabVO.asDymamicVO("TipoOperacao"))) {
				return;
			}

			if (temAprovacao(cabVO.asBigDecimal("NUNOTA"))) {
				return;
			}

			inicializaQueries(jdbc);
			inicializaNota(cabVO);
			
			if ("S".equals(cabVO.asString("PENDENTE"))) {
				// The new rows are built without being saved, so they can be compared with the
				// stored ones first.
				List<DynamicVO> novosCompromissos = lancarCompromissos(cabVO.asBigDecimal("NUNOTA"), cabVO.asBigDecimal("CODTIPOPER"));
				
				// Stored commitment rows in a fixed order, and then the note's other transfer rows
				// with the same finder.
				FinderWrapper finder = new FinderWrapper("Transferencia", "this.NUNOTA = ? AND this.TIPO = 'C'", nuNota);
				finder.setOrderBy("CODMETA, DTREF, CODNAT, CODPROJ, CODCENCUS, TIPO, VALOR, VALOR_ORIG");
				List<DynamicVO> transfAnt = (List<DynamicVO>)dwfEntityFacade.findByDynamicFinderAsVO(finder);
				
				finder.setWhere("this.NUNOTA = ? AND this.TIPO <> 'C'");
				List<DynamicVO> transfDifC = (List<DynamicVO>)dwfEntityFacade.findByDynamicFinderAsVO(finder);
				
				boolean alterado = true;
				
				// With no stored commitments or no other rows the result stays "changed" and the
				// rows are always rewritten.
				if (!transfAnt.isEmpty() && !transfDifC.isEmpty()) { 
					// An empty rebuild counts as changed, which removes the stored rows.
					alterado = novosCompromissos.isEmpty();
					
					if (novosCompromissos.size() == transfAnt.size()) {
						Collections.sort(novosCompromissos, new Metas.ComparadorCompromissos());
						String[] campos = { "CODMETA", "DTREF", "CODNAT", "CODPROJ", "CODCENCUS", "TIPO", "VALOR", "VALOR_ORIG" };
						
						comparacao: for (int i = 0; i < transfAnt.size(); i++) {
							DynamicVO antTransfVO = transfAnt.get(i);
							DynamicVO atualTransfVO = novosCompromissos.get(i);
							
							for (String campo : campos) {
								// Stored values are rounded to 2 places first because the rebuilt
								// values are rounded to 2 places.
								if ("VALOR-VALOR_ORIG".indexOf(campo) > -1) {
									antTransfVO.setProperty(campo, BigDecimalUtil.getRounded(antTransfVO.asBigDecimalOrZero(campo), 2));
								}
								
								if (!StringUtils.safelyEquals(atualTransfVO.getProperty(campo), antTransfVO.getProperty(campo))) {
									alterado = true;
									break comparacao;
								}
							}
						}
					} else {
						alterado = true;
					}
				}
				
				if (alterado) {
					// Every transfer row of the note is removed, of any type, before the new
					// commitments are created.
					dwfEntityFacade.removeByCriteria(new FinderWrapper("Transferencia", "NUNOTA = ?", nuNota));
					BigDecimal numTransf = null;
					
					for (DynamicVO transfVO : novosCompromissos) {
						// The first row is created without a number and its assigned NUMTRANSF is
						// read back, so every later row shares it.
						transfVO.setProperty("NUMTRANSF", numTransf);
					    dwfEntityFacade.createEntity("Transferencia", (EntityVO) transfVO);
					    
					    if (numTransf == null) {
					    	numTransf = transfVO.asBigDecimal("NUMTRANSF");
					    }
					}
				}
			} else {
				dwfEntityFacade.removeByCriteria(new FinderWrapper("Transferencia", "NUNOTA = ?", nuNota));
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * For each commitment goal of the operation type, compares the stored commitment rows with the
	 * current note and fails on key or value differences.
	 */
	public void validarCompromisso(DynamicVO cabVO) throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rsInd = null;
		ResultSet rsTGMTME = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			inicializaNota(cabVO);
			inicializaQueries(jdbc);
			
			// Needs sqlInd, so inicializaQueries must run before this line.
			IndProdServ indProdServ = getIndProdServ(nuNota);
			
			boolean possuiRateios = !dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RateioRecDesp", "ORIGEM = 'E' AND NUFIN = ?", nuNota)).isEmpty();

			NativeSql queTGMTME = getTGMTME(false, jdbc);
			queTGMTME.addParameter(codTipOper);
			
			rsTGMTME = queTGMTME.executeQuery();

			while (rsTGMTME.next()) {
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
	 * One key a goal groups by: nome is the column, nomeCfg the configuration column whose value
	 * sets the position, and sql the table-qualified expression, which getQueReal may replace with
	 * a substitute.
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
	 * Inputs of processarCompromissos; perc defaults to 100 and saving defaults to on.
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
		}
	}

	/**
	 * Walks the stored commitment rows and the current aggregated values side by side in the same
	 * key order, throwing when keys differ, the stored value is lower by more than 0.03 or the row
	 * counts differ, and updating the stored period or scaling the stored values when the note
	 * moved or shrank.
	 */
	private void validarTGMTRA(final DynamicVO cabVO, final DynamicVO cfgMetaVO, final boolean possuiRateio,
			final BigDecimal indProd, final BigDecimal indServ) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();

			//TGMTRA
			final boolean temQueExistir = this.isCompromisso(cabVO.asDymamicVO("TipoOperacao")) && "S".equals(cabVO.asString("PENDENTE"));
			final NativeSql sqlValidaTGMTRA = new NativeSql(jdbc, this.getClass(), "Metas_queValidaTGMTRA.sql");
			sqlValidaTGMTRA.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			sqlValidaTGMTRA.setNamedParameter("CODMETA", cfgMetaVO.asBigDecimal("CODMETA"));

			//QUE_REAL
			final int tipo;
			// Type 2 sums per note without splitting products and services; type 1 splits by
			// USOPROD and applies the factors.
			if (indServ.intValue() == 1 && indProd.intValue() == 1) {
				tipo = 2;
			} else {
				tipo = 1;
			}
			final List<CampoSignificativo> camposSignificativos = this.carregarCamposSignificativos(cfgMetaVO, "C", true);
			final NativeSql queReal = this.getQueReal(cfgMetaVO, camposSignificativos, tipo, this.isCompromisso(cabVO.asDymamicVO("TipoOperacao")), possuiRateio, jdbc);
			queReal.setNamedParameter("NUNOTA", this.nuNota);

			//ORDER BY
			final StringBuffer orderByBuff = new StringBuffer();
			if (cfgMetaVO.asLong("EMPRESA") != 0) {
				orderByBuff.append("TRA.CODEMP, ");
			}
			if (cfgMetaVO.asLong("NATUREZA") != 0) {
				orderByBuff.append("TRA.CODNAT, ");
			}
			if (cfgMetaVO.asLong("CENTRORESULTADO") != 0) {
				orderByBuff.append("TRA.CODCENCUS, ");
			}
			if (cfgMetaVO.asLong("PROJETO") != 0) {
				orderByBuff.append("TRA.CODPROJ, ");
			}
			if (orderByBuff.length() > 0) {
				// Removes the comma before the trailing blank, as in atualizarCompromissoFin.
				orderByBuff.replace(orderByBuff.length() - 2, orderByBuff.length() - 1, "");
			}
			if (orderByBuff.length() > 0) {
				if (tipo == 2) {
					orderByBuff.insert(0, "ORDER BY ");
					StringUtils.replaceString("/*SELUSOPROD*/",
							"CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END AS USOPROD, ",
							sqlValidaTGMTRA.getSqlBuf());
					StringUtils.replaceString("/*GRUUSOPROD*/",
							"CASE WHEN ITE.USOPROD = ''S'' THEN ''S'' ELSE ''N'' END, ",
							sqlValidaTGMTRA.getSqlBuf());
				} else {
					orderByBuff.insert(0, "ORDER BY CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END, ");
					StringUtils.replaceString("/*SELUSOPROD*/",
							"CASE WHEN ITE.USOPROD = ''S'' THEN ''S'' ELSE ''N'' END AS USOPROD, ",
							sqlValidaTGMTRA.getSqlBuf());
					StringUtils.replaceString("/*GRUUSOPROD*/",
							"CASE WHEN ITE.USOPROD = ''S'' THEN ''S'' ELSE ''N'' END, ",
							sqlValidaTGMTRA.getSqlBuf());
				}
			}
			sqlValidaTGMTRA.appendSql(orderByBuff.toString());

			final ResultSet rsValidaTGMTRA = sqlValidaTGMTRA.executeQuery();
			boolean hasNextValida = rsValidaTGMTRA.next();
			// The comparison runs only when stored rows exist or must exist.
			if (hasNextValida || temQueExistir) {
				final ResultSet rsReal = queReal.executeQuery();
				boolean hasNextReal = rsReal.next();
				final StringBuffer msgs = new StringBuffer();
				while (true) {
					if (!hasNextReal) {
						break;
					}
					if (temQueExistir && !hasNextValida) {
						throw new IllegalStateException("Não encontramos compromissos aprovados.\n");
					}
					// Keys the goal does not use stay zero so they compare equal with the stored
					// zeros.
					this.codNat = BigDecimal.ZERO;
					this.codCenCus = BigDecimal.ZERO;
					this.codProj = BigDecimal.ZERO;
					this.codEmp = BigDecimal.ZERO;
					if (cfgMetaVO.asLong("EMPRESA") != 0) {
						this.codEmp = BigDecimalUtil.getValueOrZero(rsReal.getBigDecimal("CODEMP"));
					}
					if (cfgMetaVO.asLong("NATUREZA") != 0) {
						this.codNat = BigDecimalUtil.getValueOrZero(rsReal.getBigDecimal("CODNAT"));
					}
					if (cfgMetaVO.asLong("CENTRORESULTADO") != 0) {
						this.codCenCus = BigDecimalUtil.getValueOrZero(rsReal.getBigDecimal("CODCENCUS"));
					}
					if (cfgMetaVO.asLong("PROJETO") != 0) {
						this.codProj = BigDecimalUtil.getValueOrZero(rsReal.getBigDecimal("CODPROJ"));
					}

					// Truncates the current keys by the goal's grades so they compare with the
					// stored, truncated keys.
					this.carregaCamposSubstitutos(cfgMetaVO.asBigDecimal("CODMETA"));

					if (rsValidaTGMTRA.getLong("CODEMP") != this.codEmp.longValue()) {
						msgs.append("Empresa aprovada no compromisso diferente da informada atualmente.\n");
					}
					if (rsValidaTGMTRA.getLong("CODNAT") != this.codNat.longValue()) {
						msgs.append("Natureza aprovada no compromisso diferente da informada atualmente.\n");
					}
					if (rsValidaTGMTRA.getLong("CODCENCUS") != this.codCenCus.longValue()) {
						msgs.append("C.R. aprovado no compromisso diferente do informado atualmente.\n");
					}
					if (rsValidaTGMTRA.getLong("CODPROJ") != this.codProj.longValue()) {
						msgs.append("Projeto aprovado no compromisso diferente do informado atualmente.\n");
					}

					final Timestamp dtRef = TimeUtils.getInicioPeriodo(rsReal.getTimestamp("DATA"),
							cfgMetaVO.asInt("PERIODO"));
					// A different period start does not fail; the stored rows are moved to the new
					// period.
					if (TimeUtils.getDifference(rsValidaTGMTRA.getTimestamp("DTREF"), dtRef) != 0) {
						this.updateDtRefCompromisso(cfgMetaVO.asBigDecimal("CODMETA"), cabVO.asBigDecimal("NUNOTA"), dtRef);
					}
					BigDecimal valor = null;
					// Type 1 example: product items of 1000.00 with indProd 1.05 give 1050.00.
					if (tipo == 2) {
						valor = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsReal.getBigDecimal("VALOR")), 2);
					} else {
						final boolean isServico = "S".equals(rsReal.getString("USOPROD"));
						valor = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsReal.getBigDecimal("VALOR"))
								.multiply(isServico ? indServ : indProd, BigDecimalUtil.MATH_CTX), 2);
					}
					// Tolerance of 0.03: stored 99.98 against a current 100.00 passes, stored
					// 99.90 fails.
					if (BigDecimalUtil.getValueOrZero(rsValidaTGMTRA.getBigDecimal("VALOR")).doubleValue() < valor.subtract(BigDecimal.valueOf(0.03), BigDecimalUtil.MATH_CTX).doubleValue()) {
						msgs.append("Valor aprovado no compromisso menor que o informado atualmente.\n");
					}
					if (msgs.length() > 0) {
						throw new IllegalStateException(msgs.toString());
					} else if (BigDecimalUtil.getValueOrZero(rsValidaTGMTRA.getBigDecimal("VALOR")).doubleValue() > valor.add(BigDecimal.valueOf(0.03), BigDecimalUtil.MATH_CTX).doubleValue()) {
						final String usoProd = tipo == 2 ? "*" : rsValidaTGMTRA.getString("USOPROD");
						final BigDecimal indice = BigDecimalUtil.getRounded(
							    valor.divide(rsValidaTGMTRA.getBigDecimal("VALOR"), BigDecimalUtil.MATH_CTX), 11);
						this.updateValorCompromisso(cfgMetaVO.asBigDecimal("CODMETA"), cabVO.asBigDecimal("NUNOTA"), indice, usoProd);
					}

					hasNextReal = rsReal.next();
					hasNextValida = rsValidaTGMTRA.next();

					// A result set ending before the other means the number of commitment rows
					// changed.
					if (!hasNextReal && hasNextValida || hasNextReal && !hasNextValida) {
						throw new IllegalStateException("Qtd de linhas do compromisso diferente do informado atualmente.");
					}
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Loads a goal configuration and rejects value types 'M' and 'L' and weight quantities, which
	 * commitments cannot represent.
	 */
	private DynamicVO getCfgMetaCompromisso(final BigDecimal codMeta) throws Exception {
		final DynamicVO cfgMetaVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoMeta", codMeta);
		if ("M-L".indexOf(cfgMetaVO.asString("TIPVLR")) > -1 || "P".equals(cfgMetaVO.asString("TIPQTD"))) {
			throw new IllegalStateException("Não preparado para Lucro, Margem ou Peso em Orçamento com Pedido de Requisição.");
		}
		return cfgMetaVO;
	}

	/**
	 * True when any transfer row of the note is approved, whatever its type.
	 */
	private boolean temAprovacao(final BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			final NativeSql query = new NativeSql(jdbc);
			query.appendSql("SELECT COUNT(1) FROM TGMTRA WHERE NUNOTA = ? AND STATUS = 'A'");
			query.addParameter(nuNota);
			rs = query.executeQuery();
			if (rs.next()) {
				if (rs.getInt(1) > 0) {
					return true;
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}

		return false;
	}

	/**
	 * A commitment movement is TIPMOV 'J', or an operation type with TIPATUALFIN 'P' and ATUALFIN
	 * -1.
	 */
	private boolean isCompromisso(final DynamicVO topVO) {
		if ("J".equals(topVO.asString("TIPMOV")) ||
				("P".equals(topVO.asString("TIPATUALFIN")) && topVO.asInt("ATUALFIN") == -1)) {
			return true;
		}
		return false;
	}

	/**
	 * indProd spreads accessory expenses over products: 50 on 1000 of products gives 1.05; indServ
	 * removes service discounts: 20 on 200 of services gives 0.9. Each stays one when either side
	 * of its ratio is zero.
	 */
	private IndProdServ getIndProdServ(final BigDecimal nuNota) throws Exception {
		final IndProdServ ind = new IndProdServ();
		ResultSet rsInd = null;
		try {
			this.sqlInd.setNamedParameter("NUNOTA", nuNota);
			rsInd = this.sqlInd.executeQuery();
			if (rsInd.next()) {
				if ((rsInd.getBigDecimal("TOTALPROD").doubleValue() != 0) && (rsInd.getBigDecimal("DESPACESS").doubleValue() != 0)) {
					ind.indProd = BigDecimal.ONE.add(rsInd.getBigDecimal("DESPACESS")
							.divide(rsInd.getBigDecimal("TOTALPROD"), BigDecimalUtil.MATH_CTX), BigDecimalUtil.MATH_CTX);
				}
				if ((rsInd.getBigDecimal("TOTALSERV").doubleValue() != 0) && (rsInd.getBigDecimal("VLRDESCSERV").doubleValue() != 0)) {
					ind.indServ = BigDecimal.ONE.subtract(rsInd.getBigDecimal("VLRDESCSERV")
							.divide(rsInd.getBigDecimal("TOTALSERV"), BigDecimalUtil.MATH_CTX), BigDecimalUtil.MATH_CTX);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsInd);
		}
		return ind;
	}

	/**
	 * Builds, without saving, the commitment rows of every commitment goal of the operation type,
	 * one per pending item sequence and grouping.
	 */
	private List<DynamicVO> lancarCompromissos(final BigDecimal nuNota, final BigDecimal codTipOper) throws Exception {
		final List<DynamicVO> compromissos = new ArrayList<DynamicVO>();
		ResultSet rsTGMTME = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			final boolean possuiRateios = !this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
					"RateioRecDesp", "ORIGEM = 'E' AND NUFIN = ?", nuNota)).isEmpty();
			final NativeSql queTGMTME = this.getTGMTME(false, jdbc);
			queTGMTME.addParameter(codTipOper);
			rsTGMTME = queTGMTME.executeQuery();
			while (rsTGMTME.next()) {
				final DynamicVO cfgMetaVO = this.getCfgMetaCompromisso(rsTGMTME.getBigDecimal("CODMETA"));
				final List<CampoSignificativo> camposSignificativos = this.carregarCamposSignificativos(cfgMetaVO, "C", true);
				// Type 0 groups by item sequence, and the pending flag keeps only pending items.
				final NativeSql queReal = this.getQueReal(cfgMetaVO, camposSignificativos, 0, true, possuiRateios, jdbc);
				queReal.setNamedParameter("NUNOTA", nuNota);
				final IndProdServ indProdServ = this.getIndProdServ(nuNota);

				final ParametrosCompromisso param = new ParametrosCompromisso();
				param.isComercial = true;
				param.persistirCompromissos = false;
				param.queReal = queReal;
				param.cfgMetaVO = cfgMetaVO;
				param.camposSignificativos = camposSignificativos;
				param.seq = BigDecimal.ONE;
				param.codMeta = cfgMetaVO.asBigDecimal("CODMETA");
				param.perc = BigDecimalUtil.CEM_VALUE;
				param.indProdServ = indProdServ;
				compromissos.addAll(this.processarCompromissos(param));
			}
		} finally {
			JdbcUtils.closeResultSet(rsTGMTME);
			JdbcWrapper.closeSession(jdbc);
		}
		return compromissos;
	}

	/**
	 * Turns each row of the prepared query into a Transferencia value object of type 'C': note
	 * rows take their keys from the row and are truncated by grade, entry rows use the keys the
	 * caller put on the instance. The list is returned; rows are also saved when
	 * persistirCompromissos is set.
	 */
	private List<DynamicVO> processarCompromissos(final ParametrosCompromisso param) throws Exception {

		final List<DynamicVO> compromissos = new ArrayList<DynamicVO>();

		final Timestamp dtAtual = new Timestamp(System.currentTimeMillis());
		BigDecimal numTransf = null;
		ResultSet rsReal = null;
		DynamicVO transfVO = null;
		try {
			rsReal = param.queReal.executeQuery();
			while (rsReal.next()) {
				// Note rows start from zero keys and take only the ones the goal uses.
				if (param.isComercial) {
					this.codNat = BigDecimal.ZERO;
					this.codCenCus = BigDecimal.ZERO;
					this.codProj = BigDecimal.ZERO;
					if (param.cfgMetaVO.asInt("NATUREZA") != 0) {
						this.codNat = rsReal.getBigDecimal("CODNAT");
					}
					if (param.cfgMetaVO.asInt("CENTRORESULTADO") != 0) {
						this.codCenCus = rsReal.getBigDecimal("CODCENCUS");
					}
					if (param.cfgMetaVO.asInt("PROJETO") != 0) {
						this.codProj = rsReal.getBigDecimal("CODPROJ");
					}

					this.carregaCamposSubstitutos(param.cfgMetaVO.asBigDecimal("CODMETA"));
				}

				transfVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("Transferencia");
				transfVO.setProperty("NUMTRANSF", numTransf);
				transfVO.setProperty("SEQUENCIA", param.seq);
				if (param.isComercial) {
					transfVO.setProperty("NUFIN", BigDecimal.ZERO);
					transfVO.setProperty("NUNOTA", nuNota);
					transfVO.setProperty("SEQUENCIAITE", rsReal.getBigDecimal("SEQUENCIA"));
				} else {
					transfVO.setProperty("NUFIN", this.nuFin);
					transfVO.setProperty("NUNOTA", BigDecimal.ZERO);
					transfVO.setProperty("SEQUENCIAITE", BigDecimal.ZERO);
				}
				// Significant columns are copied from the row by their column name.
				for (final CampoSignificativo campo : param.camposSignificativos) {
					transfVO.setProperty(campo.nome, rsReal.getBigDecimal(campo.nome));
				}
				Iterator<VOProperty> iteVOProperties = transfVO.iterator();
				while (iteVOProperties.hasNext()) {
					final VOProperty voProp = iteVOProperties.next();
					// Any code column still null becomes zero, so the stored keys never hold null.
					if (voProp.getName().startsWith("COD") && (transfVO.getProperty(voProp.getName()) == null)) {
						transfVO.setProperty(voProp.getName(), BigDecimal.ZERO);
					}
				}
				transfVO.setProperty("CODNAT", this.codNat);
				transfVO.setProperty("CODCENCUS", this.codCenCus);
				transfVO.setProperty("CODPROJ", this.codProj);
				transfVO.setProperty("CODMETA", param.codMeta);
				// DTREF is the start of the period containing the row's date.
				transfVO.setProperty("DTREF", TimeUtils.getInicioPeriodo(rsReal.getTimestamp("DATA"), param.cfgMetaVO.asInt("PERIODO")));
				if (param.isComercial) {
					if (StringUtils.isEmpty(transfVO.asString("CONTROLE"))) {
						transfVO.setProperty("CONTROLE", " ");
					}
					if (StringUtils.isEmpty(transfVO.asString("MARCA"))) {
						transfVO.setProperty("MARCA", " ");
					}
				}
				if (param.isComercial) {
					// Note values apply the product or service factor by USOPROD and are rounded
					// to 2 places.
					transfVO.setProperty("VALOR", BigDecimalUtil.getRounded(rsReal.getBigDecimal("VALOR")
							.multiply("S".equals(rsReal.getString("USOPROD")) ? param.indProdServ.indServ : param.indProdServ.indProd), 2));
				} else {
					// Entry values apply the group percentage: 500.00 at 40 percent gives 200.00;
					// dividing by 100 always ends, so the plain divide cannot throw.
					transfVO.setProperty("VALOR", BigDecimalUtil.getRounded(rsReal.getBigDecimal("VALOR")
							.multiply(param.perc.divide(BigDecimalUtil.CEM_VALUE)), 2));
				}
				if (!param.persistirCompromissos) {
					// VALOR_ORIG is only filled on unsaved rows, which atualizarCompromisso
					// compares with the stored ones.
					transfVO.setProperty("VALOR_ORIG", transfVO.getProperty("VALOR"));
				}
				transfVO.setProperty("SINAL", BigDecimal.ONE);
				transfVO.setProperty("TIPO", "C");
				transfVO.setProperty("CODUSU", AuthenticationInfo.getCurrentOrNull() != null ? AuthenticationInfo.getCurrentOrNull().getUserID()
						: BigDecimal.ZERO);
				transfVO.setProperty("CODUSULIB", BigDecimal.ZERO);
				if (param.isComercial) {
					this.sqlTGMTRAOrig.setNamedParameter("NUNOTA", nuNota);
					this.sqlTGMTRAOrig.setNamedParameter("SEQUENCIA", rsReal.getBigDecimal("SEQUENCIA"));
					// A row from the origin query for this note and item sequence makes the
					// commitment approved; entry commitments are always approved.
					if (this.sqlTGMTRAOrig.executeQuery().next()) {
						transfVO.setProperty("STATUS", "A");
					} else {
						transfVO.setProperty("STATUS", "P");
					}
				} else {
					transfVO.setProperty("STATUS", "A");
				}

				transfVO.setProperty("DTALTER", dtAtual);

				compromissos.add(transfVO);

				if (param.persistirCompromissos) {
					this.dwfEntityFacade.createEntity("Transferencia", (EntityVO) transfVO);
					// The first saved row's NUMTRANSF is reused by the following rows.
					if (numTransf == null) {
						numTransf = transfVO.asBigDecimal("NUMTRANSF");
					}
				}

				param.seq = param.seq.add(BigDecimal.ONE);
			}
		} catch (final Exception e) {
			// A foreign key failure on a note commitment is reported as a missing forecast,
			// listing the descriptions of its cost center, nature and project.
			if (param.isComercial && (transfVO != null)) {
				if (StringUtils.isNotEmpty(e.getMessage())) {
					if (e.getMessage().indexOf("FK_") > -1) {
						final StringBuffer mensagem = new StringBuffer("Não há previsão no orçamento ").append(param.codMeta).append(" para: ");
						if (transfVO.asLong("CODCENCUS") != 0) {
							mensagem.append("\nC.R.: ").append(this.getDescricaoCadastro("DESCRCENCUS", "TSICUS", "CODCENCUS", transfVO.asBigDecimal("CODCENCUS")));
						}
						if (transfVO.asLong("CODNAT") != 0) {
							mensagem.append("\nNatureza: ").append(this.getDescricaoCadastro("DESCRNAT", "TGFNAT", "CODNAT", transfVO.asBigDecimal("CODNAT")));
						}
						if (transfVO.asLong("CODPROJ") != 0) {
							mensagem.append("\nProjeto: ").append(this.getDescricaoCadastro("IDENTIFICACAO", "TCSPRJ", "CODPROJ", transfVO.asBigDecimal("CODPROJ")));
						}
						throw new Exception(mensagem.toString(), e);
					}
				}
			}
			throw e;
		} finally {
			JdbcUtils.closeResultSet(rsReal);
		}
		return compromissos;
	}

    /**
     * Returns the value of one column for a key, or an empty string when no row exists; column and
     * table names are written into the SQL text, and the callers pass fixed names.
     */
    private String getDescricaoCadastro(String campo, String tabela, String campoPk, Object pkValue)
            throws Exception {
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
            if (rs.next()) {
                descr = rs.getString(1);
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }
        return descr;
    }

    /**
     * Moves the stored commitment rows of the goal and note, selected by the instance's current
     * company, nature, cost center and project, to the new period start.
     */
    private void updateDtRefCompromisso(BigDecimal codMeta, BigDecimal nuNota, Timestamp dtRef)
            throws Exception {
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
     * Scales the stored commitment values of the goal and note by the index, restricted to
     * USOPROD, or "*" for type 2 which does not split by it.
     */
    private void updateValorCompromisso(BigDecimal codMeta, BigDecimal nuNota, BigDecimal indice,
                                        String usoProd) throws Exception {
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

    /**
     * Builds the aggregate of item values of one note grouped by the goal's significant fields and
     * by period, in three shapes: type 0 per item sequence and USOPROD, type 1 per USOPROD, and
     * otherwise per note. Item values are weighted by apportionment when the note has one and the
     * goal uses nature, cost center or project.
     */
    private NativeSql getQueReal(DynamicVO cfgMetaVO, List<CampoSignificativo> camposSignificativos,
                                 int tipo, boolean isPendente, boolean possuiRateio, JdbcWrapper jdbc)
            throws Exception {

        NativeSql queReal = new NativeSql(jdbc);

        StringBuffer whereBuff = new StringBuffer();

        /* Monta as expressoes de GROUP BY dos campos significativos */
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

        /* Verifica se possui campo significativo substituto para a meta atual. */
        Map<String, CampoSubstituto> camposSubstitutos =
                carregaCamposSubstitutos(cfgMetaVO.asBigDecimal("CODMETA"));
        Map camposSignificativosByNome =
                (Map) ReflectUtils.buildMapFromCollection(camposSignificativos,
                        new ReflectUtils.KeyBuilder() {
                            public Object build(Object item) {
                                return ((Metas.CampoSignificativo) item).nomeCfg;
                            }
                        });
        boolean substituiuRegiao = false;
        String campoSubsCodCenCus = null;
        String campoSubsProjeto = null;
        String campoSubsNatureza = null;
        // Substitutes replace both the select expression and the group-by entry at the field's
        // position, which matches its list index because carregarCamposSignificativos renumbers
        // positions from 0.
        for (String campoSubst : camposSubstitutos.keySet()) {
            if ((StringUtils.isNotEmpty(campoSubst)) &&
                    (camposSignificativosByNome.containsKey(campoSubst))) {
                CampoSignificativo campoSignificativo =
                        (CampoSignificativo) camposSignificativosByNome.get(campoSubst);
                CampoSubstituto campoSubstituto = camposSubstitutos.get(campoSubst);
                if (("CODCENCUS".equals(campoSignificativo.nome)) &&
                        (StringUtils.getEmptyAsNull(campoSubstituto.nome) != null)) {
                    campoSubsCodCenCus = campoSubstituto.nome;
                }
                if (("CODPROJ".equals(campoSignificativo.nome)) &&
                        (StringUtils.getEmptyAsNull(campoSubstituto.nome) != null)) {
                    campoSubsProjeto = campoSubstituto.nome;
                }
                if (("CODNAT".equals(campoSignificativo.nome)) &&
                        (StringUtils.getEmptyAsNull(campoSubstituto.nome) != null)) {
                    campoSubsNatureza = campoSubstituto.nome;
                }
                int posCampo = campoSignificativo.posicao;
                // The cached field object is changed in place, so later queries built from the
                // same cached list reuse the substitute expression.
                campoSignificativo.sql = (campoSubstituto.nome + " AS " + campoSignificativo.nome);
                groupBySignificativos[posCampo] = campoSubstituto.nome;
                // A substitute reading TSIREG needs the partner and region tables joined below.
                if (campoSignificativo.sql.indexOf("TSIREG.") > -1) {
                    substituiuRegiao = true;
                }
            }
        }

        StringBuffer buffGroupBy = new StringBuffer();
        StringBuffer buffOrderBy = new StringBuffer();

        if (tipo == 0) {
            queReal.appendSql(
                    "SELECT ITE.SEQUENCIA, CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END AS USOPROD");
            buffGroupBy.append(
                    " GROUP BY ITE.SEQUENCIA, CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END");
            buffOrderBy.append(
                    " ORDER BY ITE.SEQUENCIA, CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END");
        } else if (tipo == 1) {
            queReal.appendSql("SELECT CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END AS USOPROD");
            buffGroupBy.append(" GROUP BY CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END");
            buffOrderBy.append(" ORDER BY CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END");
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

        for (Metas.CampoSignificativo campo : camposSignificativos) {
            queReal.appendSql(", ").appendSql(campo.sql);
        }

        String strData = null;
        if ("L".equals(cfgMetaVO.asString("TIPODATA"))) {
            strData = "TGFCAB.DTMOV";
        } else {
            strData = "TGFCAB.DTNEG";
        }

        // getPeriodo writes the TRUNC/DECODE form when the dialect code is 0 and the cast and
        // dateadd form otherwise.
        String strPeriodo = getPeriodo(cfgMetaVO.asInt("PERIODO"), strData, jdbc.getDialect() == 0);

        if ("10".equals(cfgMetaVO.asString("TIPODATA"))) {
            queReal.appendSql(", CAST(:DATINI AS DATETIME) as Data");
            whereBuff.append(" AND TGFCAB.CODTIPOPER = TME.CODTIPOPER");
            whereBuff.append(" AND MI.CODMETA = TME.CODMETA");
            whereBuff.append(" AND MI.CODEMP IN (0, FIN.CODEMP)");
            whereBuff.append(" AND MI.CODPARC IN (0, FIN.CODPARC)");
            whereBuff.append(
                    " AND (MI.CODCENCUS = 0 OR FIN.CODCENCUS BETWEEN MI.CODCENCUS AND MI.CODCENCUSFIM)");
            whereBuff.append(" AND MI.CODPROJ IN (0, FIN.CODPROJ)");
        } else {
            queReal.appendSql(", ").appendSql(strPeriodo).appendSql(" AS DATA");
        }

        boolean isComRateio = possuiRateio &&
                ((cfgMetaVO.asLong("NATUREZA") != 0L) ||
                        (cfgMetaVO.asLong("CENTRORESULTADO") != 0L) ||
                        (cfgMetaVO.asLong("PROJETO") != 0L));

        // Item value is VLRTOT - VLRDESC - VLRREPRED + VLRSUBST + VLRIPI: 1000 - 50 - 0 + 30 + 20
        // gives 1000, and 400 with a 40 percent apportionment.
        if (isComRateio) {
            queReal.appendSql(
                    ", SUM((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI) * RAT.PERCRATEIO / 100) AS VALOR");
        } else {
            queReal.appendSql(
                    ", SUM(ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI) AS VALOR");
        }

        queReal.appendSql(" FROM TGFCAB, TGFITE ITE");

        if ("10".equals(cfgMetaVO.asString("TIPODATA"))) {
            queReal.appendSql(", TGMTME TME ");
            queReal.appendSql(", TGMCFGI MI ");
        }

        // A region substitute joins partner and region; otherwise the partner is joined only for
        // geographic or profile keys.
        if (substituiuRegiao) {
            queReal.appendSql(", TGFPAR PAR ");
            queReal.appendSql(", TSIREG ");
            whereBuff.append(" AND TGFCAB.CODPARC = PAR.CODPARC");
            whereBuff.append(" AND PAR.CODREG = TSIREG.CODREG");
        } else if ((cfgMetaVO.asLong("REGIAO") != 0L) || (cfgMetaVO.asLong("CIDADE") != 0L) ||
                (cfgMetaVO.asInt("UF") != 0) || (cfgMetaVO.asInt("PAIS") != 0) ||
                (cfgMetaVO.asLong("PERFIL") != 0L)) {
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

        // Seller tables follow the goal: item seller and executant both, only one of them, or the
        // header seller.
        if ((cfgMetaVO.asLong("CODGER") != 0L) ||
                ("L-M".indexOf(cfgMetaVO.asString("TIPVLR")) > -1)) {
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

        // INCCOMP 'N' leaves out items with USOPROD 'D'.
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

        // Only items with positive quantity and value that are not fully delivered count.
        queReal.appendSql(" AND ITE.QTDNEG > 0");
        queReal.appendSql(" AND ITE.VLRTOT > 0");
        queReal.appendSql(" AND ITE.QTDNEG > ITE.QTDENTREGUE ");

        queReal.appendSql(whereBuff.toString());
        queReal.appendSql(buffGroupBy.toString());
        // GROUP BY is the shape's columns, then every significant expression, then the period
        // expression; ORDER BY ends with the period too.
        for (String campo : groupBySignificativos) {
            queReal.appendSql(", ").appendSql(campo);
        }
        queReal.appendSql(", ").appendSql(strPeriodo);
        queReal.appendSql(buffOrderBy.toString());
        queReal.appendSql(", ").appendSql(strPeriodo);

        // Significant fields declared on FIN, such as nature, read the note header here.
        StringUtils.replaceString("FIN.", "TGFCAB.", queReal.getSqlBuf(), true);

        // With apportionment, nature, cost center and project come from the apportionment rows.
        if (isComRateio) {
            StringUtils.replaceString("TGFCAB.CODNAT", "RAT.CODNAT", queReal.getSqlBuf(), true);
            StringUtils.replaceString("TGFCAB.CODCENCUS", "RAT.CODCENCUS", queReal.getSqlBuf(),
                    true);
            StringUtils.replaceString("TGFCAB.CODPROJ", "RAT.CODPROJ", queReal.getSqlBuf(), true);
        }
        return queReal;
    }

    /**
     * Returns the significant fields of a goal for note or entry use, ordered by their configured
     * positions and renumbered from 0; fields whose position is zero or less are dropped. The list
     * is cached per goal, goal type and side, and the cached list itself is returned.
     */
    public List<Metas.CampoSignificativo> carregarCamposSignificativos(DynamicVO cfgMetaVO,
                                                                       String tipMeta, boolean isComercial) {
        List<CampoSignificativo> camposSignificativos =
                this.cacheCampos.getCamposSignificativos(cfgMetaVO, tipMeta, isComercial);
        if (camposSignificativos != null) {
            return camposSignificativos;
        }
        camposSignificativos = new ArrayList<CampoSignificativo>();

        // Geographic and profile fields apply to both sides.
        camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "REGIAO", "PAR", "CODREG"));
        camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CIDADE", "PAR", "CODCID"));
        camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "UF", "CID", "UF"));
        camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "PAIS", "UFS", "CODPAIS"));
        camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "PERFIL", "PAR", "CODTIPPARC"));

        if (!isComercial) {
            camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "VENDEDOR", "FIN", "CODVEND"));
            camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CODPARC", "FIN", "CODPARC"));
            camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CODGER", "TGFVEN", "CODGER"));
            camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "EMPRESA", "FIN", "CODEMP"));
        } else {
            camposSignificativos
                    .add(new CampoSignificativo(cfgMetaVO, "CENTRORESULTADO", "TGFCAB", "CODCENCUS"));
            camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "NATUREZA", "FIN", "CODNAT"));
            camposSignificativos
                    .add(new CampoSignificativo(cfgMetaVO, "PROJETO", "TGFCAB", "CODPROJ"));
            camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "VENDEDOR", "TGFCAB", "CODVEND"));
            camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CODPARC", "TGFCAB", "CODPARC"));

            // Note commitments ('C') group by item-level fields; other note goals use the seller's
            // manager and the entry's company.
            if ("C".equals(tipMeta)) {
                camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "EMPRESA", "ITE", "CODEMP"));
                camposSignificativos
                        .add(new CampoSignificativo(cfgMetaVO, "CONTROLE", "ITE", "CONTROLE"));
                camposSignificativos
                        .add(new CampoSignificativo(cfgMetaVO, "LOCAL", "ITE", "CODLOCALORIG"));
                camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "PRODUTO", "ITE", "CODPROD"));
                camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "GRUPO", "PRO", "CODGRUPOPROD"));
                camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "MARCA", "PRO", "MARCA"));

                camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "VENDITEM", "ITE", "CODVEND"));
                // With both item seller and executant configured, the executant keeps its own
                // column; otherwise it is read as CODVEND.
                if ((cfgMetaVO.asInt("VENDITEM") != 0) && (cfgMetaVO.asInt("EXECUTANTE") != 0)) {
                    camposSignificativos
                            .add(new CampoSignificativo(cfgMetaVO, "EXECUTANTE", "ITE", "CODEXEC"));
                } else {
                    camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "EXECUTANTE", "ITE",
                            "CODEXEC AS CODVEND"));
                }

                if (cfgMetaVO.asInt("CODGER") != 0) {
                    if ((cfgMetaVO.asInt("VENDITEM") != 0) && (cfgMetaVO.asInt("EXECUTANTE") != 0)) {
                        camposSignificativos
                                .add(new CampoSignificativo(cfgMetaVO, "CODGER", "TGFVEN", "CODGER, VEX.CODGER AS GEREXEC"));
                    } else if (cfgMetaVO.asInt("VENDITEM") != 0) {
                        camposSignificativos
                                .add(new CampoSignificativo(cfgMetaVO, "CODGER", "TGFVEN", "CODGER"));
                    } else if (cfgMetaVO.asInt("EXECUTANTE") != 0) {
                        camposSignificativos
                                .add(new CampoSignificativo(cfgMetaVO, "CODGER", "TGFVEN", "CODGER"));
                    }
                }
            } else {
                camposSignificativos
                        .add(new CampoSignificativo(cfgMetaVO, "CODGER", "TGFVEN", "CODGER"));
                camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "EMPRESA", "FIN", "CODEMP"));
            }
        }

        Iterator<CampoSignificativo> ite = camposSignificativos.iterator();
        while (ite.hasNext()) {
            CampoSignificativo c = ite.next();
            // A zero position means the goal does not use the field.
            if (c.posicao <= 0) {
                ite.remove();
            }
        }

        Collections.sort(camposSignificativos, new Comparator<CampoSignificativo>() {
            @Override
            public int compare(Metas.CampoSignificativo o1, Metas.CampoSignificativo o2) {
                return o1.posicao - o2.posicao;
            }
        });
        // Example: positions 2, 5 and 7 become 0, 1 and 2, the indexes getQueReal relies on.
        for (int i = 0; i < camposSignificativos.size(); i++) {
            camposSignificativos.get(i).posicao = i;
        }

        this.cacheCampos.putCamposSignificativos(cfgMetaVO, tipMeta, isComercial,
                camposSignificativos);
        return camposSignificativos;
    }

	/**
	 * Builds the query of one financial entry grouped by period and significant fields, with the
	 * gross or net value, and saves its rows as approved commitments of the goal with the given
	 * sequence and percentage.
	 */
	private void incluirCompromissoFin(DynamicVO cfgMetaVO, BigDecimal nuFin, BigDecimal codMeta, BigDecimal codNat, BigDecimal codCencus, BigDecimal codProj, BigDecimal seq, BigDecimal perc) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();

			// A null goal type is part of the cache key as the text "null".
			List<CampoSignificativo> camposSignificativos = carregarCamposSignificativos(cfgMetaVO, null, false);

			StringBuffer sqlBuff = new StringBuffer("SELECT ");

			StringBuffer whereBuff = new StringBuffer(" WHERE NUFIN = ?");

			Iterator<CampoSignificativo> ite = camposSignificativos.iterator();
			while (ite.hasNext()) {
				CampoSignificativo campo = ite.next();
				sqlBuff.append(campo.sql).append(", ");
			}

			String strData = null;
			String tipoData = cfgMetaVO.asString("TIPODATA");
			if ("V".equals(tipoData)) {
				strData = "FIN.DTVENC";
			} else if ("L".equals(tipoData)) {
				strData = "FIN.DHMOV";
			} else {
				strData = "FIN.DTNEG";
			}

			String strPeriodo = getPeriodo(cfgMetaVO.asInt("PERIODO"), strData, jdbc.getDialect() == 0);

			sqlBuff.append(" ").append(strPeriodo);

			sqlBuff.append(" AS DATA");

			StringBuffer buffVlrBruto = new StringBuffer();

			// Gross value divides the entry amount by a retained-tax factor; net value reads
			// VLRLIQUIDO from VGFFIN.
			if (cfgMetaVO.asBoolean("VALORBRUTO")) {
				buffVlrBruto.append(", (FIN.VLRDESDOB / ");
				buffVlrBruto.append("\t\tCASE WHEN FIN.NUNOTA > 0 ");
				buffVlrBruto.append("\t\tTHEN (SELECT (VLRNOTA / ");
				buffVlrBruto.append("             \t(VLRNOTA + nullValue((SELECT SUM(VALOR) FROM TGFIMN I WHERE I.NUNOTA = FIN.NUNOTA AND I.TIPIMP = -1),0)))");
				
				if(MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota")) {
					buffVlrBruto.append("             \t+ CASE WHEN IRFRETIDO = 'S' THEN VLRINSS ELSE 0 END + VLRIRF + CASE WHEN ISSRETIDO = 'S' THEN VLRISS ELSE 0 END ");
				}				
				
				buffVlrBruto.append("             \tFROM TGFCAB WHERE NUNOTA = FIN.NUNOTA) ");
				buffVlrBruto.append("\t\tELSE 1 END + ) ");
				buffVlrBruto.append("\t\tisNull((SELECT SUM(VALOR) FROM TGFIMF I WHERE I.NUFIN = FIN.NUFIN AND I.TIPIMP = -1),0)) AS VALOR ");
				sqlBuff.append(buffVlrBruto);
				sqlBuff.append("\t\tFROM TGFFIN FIN ");
				} else {
				buffVlrBruto.append(", VLRLIQUIDO AS VALOR");
				sqlBuff.append(buffVlrBruto);
				sqlBuff.append(" FROM VGFFIN FIN");
			}

			// The value expression loses its alias here and is appended after the GROUP BY list at
			// the end, so it also becomes a grouping expression.
			StringUtils.replaceString(" AS VALOR", "", buffVlrBruto, true);

			if ((cfgMetaVO.asInt("REGIAO") != 0) || (cfgMetaVO.asInt("CIDADE") != 0) || (cfgMetaVO.asInt("UF") != 0) || (cfgMetaVO.asInt("PAIS") != 0) || (cfgMetaVO.asInt("PERFIL") != 0)) {
				sqlBuff.append(" , TGFPAR PAR");

				whereBuff.append(" AND FIN.CODPARC = PAR.CODPARC");
			}

			if ((cfgMetaVO.asInt("UF") != 0) || (cfgMetaVO.asInt("PAIS") != 0)) {
				sqlBuff.append(" , TSICID CID");

				whereBuff.append(" AND PAR.CODCID = CID.CODCID");
			}

			if (cfgMetaVO.asInt("PAIS") != 0) {
				sqlBuff.append(" , TSIUFS UFS");

				whereBuff.append(" AND CID.UF = UFS.CODUF");
			}

			if ((cfgMetaVO.asInt("CODGER") != 0) || ("L-M".indexOf(cfgMetaVO.asString("TIPVLR")) > -1)) {
				sqlBuff.append(" , TGFVEN");

				whereBuff.append(" AND FIN.CODVEND = TGFVEN.CODVEND ");
			}

			sqlBuff.append(whereBuff);

			// The group list uses the field names, not the table-qualified expressions.
			sqlBuff.append(" GROUP BY ").append(strPeriodo).append(", ");

			ite = camposSignificativos.iterator();
			while (ite.hasNext()) {
				CampoSignificativo campo = ite.next();

				sqlBuff.append(campo.nome);

				if (ite.hasNext()) {
					sqlBuff.append(", ");
				}
			}

			if (sqlBuff != null) {
				// Drops a trailing comma; the trimmed length can index the buffer because the text
				// starts with "SELECT" and has no leading blanks.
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

			// processarCompromissos reads these instance keys for entry commitments.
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
	 * Deletes the request rows (types other than 'C' and 'M') of a note for type 'E' or of a
	 * financial entry otherwise.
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

	// Builds the SQL expression that truncates campoData to the start of its period
	private String getPeriodo(int periodo, String campoData, boolean isOrcl) {

		// Returns null for a period code outside 0 to 10.
		String resultado = null;

		if (isOrcl) {
			switch (periodo) {
			case 0:

				// 0 and 10 cut to the day, 1 to the week, 4 to the month, 6 to the quarter and 9
				// to the year.
				resultado = String.format("TRUNC(%s)", campoData);
				break;
			case 1:

				resultado = String.format("TRUNC(%s, 'D')", campoData);
				break;
			case 2:

				// Ten-day periods: day 15 gives TRUNC(14/10) = 1, so the start is the 11th; days
				// 21 to 31 start on the 21st.
				resultado = String.format("TRUNC(%s, 'MM') + DECODE(TRUNC((TO_CHAR(%s,'DD')-1)/10),0,0,1,10,20)", campoData, campoData);
				break;
			case 3:
				// Half-months: day 15 starts on the 1st, day 16 on the 16th.
				resultado = String.format("TRUNC(%s, 'MM') + DECODE(TRUNC((TO_CHAR(%s,'DD')-1)/15),0,0,15)", campoData, campoData);
				break;
			case 4:
				resultado = String.format("TRUNC(%s, 'MM')", campoData);
				break;
			case 5:
				// Two-month periods: April gives TRUNC(3/2) * 2 = 2 months after January, so the
				// start is March; 7 and 8 work the same with 4 and 6 months.
				resultado = String.format("ADD_MONTHS(TRUNC(%s, 'YYYY'), TRUNC((TO_CHAR(%s, 'MM')-1) / 2) * 2)", campoData, campoData);
				break;
			case 6:
				resultado = String.format("TRUNC(%s, 'Q')", campoData);
				break;
			case 7:
				resultado = String.format("ADD_MONTHS(TRUNC(%s, 'YYYY'), TRUNC((TO_CHAR(%s, 'MM')-1) / 4) * 4)", campoData, campoData);
				break;
			case 8:
				resultado = String.format("ADD_MONTHS(TRUNC(%s, 'YYYY'), TRUNC((TO_CHAR(%s, 'MM')-1) / 6) * 6)", campoData, campoData);
				break;
			case 9:
				resultado = String.format("TRUNC(%s, 'YYYY')", campoData);
				break;
			case 10:
				resultado = String.format("TRUNC(%s)", campoData);
				break;
			}

		} else {
			switch (periodo) {
			case 0:
				// Casting the date to float and flooring it drops the time of day.
				resultado = String.format("cast(floor(CAST(%s AS float)) as datetime)", campoData);
				return resultado;
			case 1:
				resultado = String.format("cast(floor(CAST(%s AS float)) as datetime) - DatePart(dw,%s) + 2 ", campoData, campoData);
				return resultado;
			case 2:
				// Ten-day periods in this form: day 15 goes back to day 0 of the month and adds
				// 11.
				resultado = String.format("cast(floor(CAST(%s AS float)) as datetime) - day(%s) + case when day(%s) <= 10 then 1 when day(%s) <= 20 then 11 else 21 end", campoData, campoData, campoData,
						campoData);
				return resultado;
			case 3:
				resultado = String.format("cast(floor(CAST(%s AS float)) as datetime) - day(%s) + case when day(%s) <= 15 then 1 else 16 end", campoData, campoData, campoData);
				return resultado;
			case 4:
				resultado = String.format("cast(floor(CAST(%s AS float)) as datetime) - day(%s) + 1", campoData, campoData);
				return resultado;
			case 5:
				// Months counted from base 0 of dateadd: a date in April gives (year - 1900) * 12
				// + 2 months, the start of March.
				resultado = String.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 2) * 2 ),0)", campoData, campoData);
				return resultado;
			case 6:
				resultado = String.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 3) * 3 ),0)", campoData, campoData);
				return resultado;
			case 7:
				resultado = String.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 4) * 4 ),0)", campoData, campoData);
				return resultado;
			case 8:
				resultado = String.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 6) * 6 ),0)", campoData, campoData);
				return resultado;
			case 9:
				resultado = String.format("dateadd(month,((year(%s)-1900)*12),0)", campoData);
				return resultado;
			case 10:
				// Code 10 falls through to the day truncation below.
				break;
			default:
				return resultado;
			}

			resultado = String.format("cast(floor(CAST(%s AS float)) as datetime)", campoData);
		}

		return resultado;
	}

	/**
	 * Per-instance maps with no eviction; the significant-field key joins goal code, goal type and
	 * side, so goal 12 for note commitments is "12Ctrue".
	 */
	private static class CacheCampos {
		private final Map<BigDecimal, Map<String, CampoSubstituto>> campoSubstitutoPorMeta = new HashMap<BigDecimal, Map<String, CampoSubstituto>>();
		private final Map<String, List<CampoSignificativo>> campoSignificativoPorMeta = new HashMap<String, List<CampoSignificativo>>();

		private void putCamposSubstitutos(BigDecimal codigoMeta, Map<String, CampoSubstituto> camposSubstitutosPorCampo) {
			campoSubstitutoPorMeta.put(codigoMeta, camposSubstitutosPorCampo);
		}

		private Map<String, CampoSubstituto> getCamposSubstitutos(BigDecimal codigoMeta) {
			return campoSubstitutoPorMeta.get(codigoMeta);
		}

		private void putCamposSignificativos(DynamicVO cfgMetaVO, String tipMeta, boolean isComercial, List<CampoSignificativo> camposSignificativos) {
			campoSignificativoPorMeta.put(buildKeyCampoSignificativo(cfgMetaVO, tipMeta, isComercial), camposSignificativos);
		}

		private List<CampoSignificativo> getCamposSignificativos(DynamicVO cfgMetaVO, String tipMeta, boolean isComercial) {
			return campoSignificativoPorMeta.get(buildKeyCampoSignificativo(cfgMetaVO, tipMeta, isComercial));
		}

		private String buildKeyCampoSignificativo(DynamicVO cfgMetaVO, String tipMeta, boolean isComercial) {
			return cfgMetaVO.asBigDecimal("CODMETA") + tipMeta + String.valueOf(isComercial);
		}
	}

	/**
	 * Forecast key of one goal; the public field names, without "par" and upper-cased, match the
	 * Transferencia columns that incluirTGMTRA reads and writes by reflection.
	 */
	public static class ParametrosTGFMET {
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
		 * Positional order of the key values.
		 */
		public Collection<Object> getParameters() {
			Collection<Object> params = new ArrayList<Object>();
			params.add(this.parCodMeta);
			params.add(this.parDtRef);
			params.add(this.parCodEmp);
			params.add(this.parCodGer);
			params.add(this.parCodVend);
			params.add(this.parCodProd);
			params.add(this.parCodGrupoProd);
			params.add(this.parCodLocal);
			params.add(this.parCodCenCus);
			params.add(this.parCodNat);
			params.add(this.parCodReg);
			params.add(this.parMarca);
			params.add(this.parCodProj);
			params.add(this.parControle);
			params.add(this.parCodParc);
			params.add(this.parCodCid);
			params.add(this.parCodUf);
			params.add(this.parCodPais);
			params.add(this.parCodTipParc);
			params.add(this.parCodGrupoNat);

			return params;
		}

		/**
		 * Binds the key by name to any statement that uses these parameter names.
		 */
		public void setParametersByName(NativeSql sql) {
			sql.setNamedParameter("CODMETA", this.parCodMeta);
			sql.setNamedParameter("DTREF", this.parDtRef);
			sql.setNamedParameter("CODEMP", this.parCodEmp);
			sql.setNamedParameter("CODGER", this.parCodGer);
			sql.setNamedParameter("CODVEND", this.parCodVend);
			sql.setNamedParameter("CODPROD", this.parCodProd);
			sql.setNamedParameter("CODGRUPOPROD", this.parCodGrupoProd);
			sql.setNamedParameter("CODLOCAL", this.parCodLocal);
			sql.setNamedParameter("CODCENCUS", this.parCodCenCus);
			sql.setNamedParameter("CODNAT", this.parCodNat);
			sql.setNamedParameter("CODREG", this.parCodReg);
			sql.setNamedParameter("MARCA", this.parMarca);
			sql.setNamedParameter("CODPROJ", this.parCodProj);
			sql.setNamedParameter("CONTROLE", this.parControle);
			sql.setNamedParameter("CODPARC", this.parCodParc);
			sql.setNamedParameter("CODCID", this.parCodCid);
			sql.setNamedParameter("CODUF", this.parCodUf);
			sql.setNamedParameter("CODPAIS", this.parCodPais);
			sql.setNamedParameter("CODTIPPARC", this.parCodTipParc);
		}
	}

	/**
	 * Cumulative across calls; see vlrRealizado.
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
	 * Updates the realized values without clearing them first.
	 */
	public int atualizarRealizadoMetas(BigDecimal codMeta) throws Exception {
		return atualizarRealizadoMetas(codMeta, false);
	}

	/**
	 * Updates realized values for one goal, or for codes 0 to 9999 when none is given, over the
	 * range from the goal's initial period up to now, optionally clearing first, and returns what
	 * the helper returns.
	 */
	public int atualizarRealizadoMetas(BigDecimal codMeta, boolean limparMetas) throws Exception {
		AtualizacaoRealizadoHelper helper = new AtualizacaoRealizadoHelper();

		if (!BigDecimalUtil.isEmpty(codMeta)) {
			helper.setCodigoMetaInicial(codMeta);
			helper.setCodigoMetaFinal(codMeta);
		} else {
			helper.setCodigoMetaInicial(BigDecimal.ZERO);
			helper.setCodigoMetaFinal(BigDecimal.valueOf(9999L));
		}

		// Both range ends come from the current time, with the start taken from the helper's
		// period lookup.
		helper.setValidaPeriodo(true);
		helper.setDataInicial(helper.buscarPeriodoInicialMeta(TimeUtils.getNow()));
		helper.setDataFinal(TimeUtils.getNow());

		if (limparMetas) {
			helper.limparMetas();
		}

		return helper.atualizaRealizadoMetas();
	}
}
