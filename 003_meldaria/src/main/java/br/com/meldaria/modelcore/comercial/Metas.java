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

/**
 * Checks budget goals for a financial record or a note, collecting approval requests and messages
 * that callers read through the getters.
 */
public class Metas
{
	
  public static final String NAO_AVISAR_ACEITAR = "I";
  public static final String AVISAR_ACEITAR = "A";
  public static final String AVISAR_NAO_ACEITAR = "L";
  public static final String EXIGE_SEMPRE = "S";
  /**
   * Transfer status codes; validaMetasNota compares against the same literals "R", "A" and "P".
   */
  public static final String STATUS_PENDENTE = "P";
  public static final String STATUS_APROVADO = "A";
  public static final String STATUS_REPROVADO = "R";
  public static final String STATUS_EM_ANDAMENTO = "E";
  public static final String STATUS_SEM_SOLICITACAO = "S";
  public static final String TIPO_COMERCIAL = "E";
  public static final String TIPO_FINANCEIRA = "F";

  // Orders commitments by goal, reference date, nature, cost center, type, value and original value.
  private static class ComparadorCompromissos implements Comparator<DynamicVO>
  {
    @Override
    public int compare(DynamicVO o1, DynamicVO o2)
    {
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
  private double valor;
  private final long[] divGrauGrupoProds = new long[5];
  private final long[] divGrauCRs = new long[5];
  private final long[] divGrauNats = new long[5];
  private final long[] divGrauProjs = new long[5];
  private final long[] divGrauPerfils = new long[5];
  private final long[] divGrauRegiaos = new long[5];
  private final CacheCampos cacheCampos = new CacheCampos();
  private String strUsuarioBanco;
  private int sequenciaRateio;
  private boolean temCeu;
  private NativeSql sqlUsuResp;
  private BigDecimal vlrRealizado;
  private BigDecimal vlrRealizadoAno;
  private NativeSql sqlInd;
  private NativeSql sqlTGMTRAOrig;
  private NativeSql sqlUpdDtRefCompromisso;
  private NativeSql sqlUpdValorCompromisso;
 
  public Metas() throws Exception {
    this.codCenCus = BigDecimal.ZERO;

    
    this.valor = 0.0D;

    this.vlrRealizado = BigDecimal.ZERO;
    this.vlrRealizadoAno = BigDecimal.ZERO;
    this.liberacoesSolicitadas = new ArrayList();
    this.mensagens = new ArrayList();
    this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

   
    inicializaMascaras();
  }

  
  /**
   * Returns the live list, so items added by later validations show up in a list already handed
   * out.
   */
  public Collection<LiberacaoSolicitada> getLiberacoesSolicitadas()
  {
    return this.liberacoesSolicitadas;
  }

  
  public Collection<String> getMensagens()
  {
    return this.mensagens;
  }
  private BigDecimal valorDesdob;
  public boolean validarMetasFinanceiro(BigDecimal nuNota, DynamicVO finVO) throws Exception
  {
    boolean metaOk = true;
    if (finVO == null) {
        throw new IllegalArgumentException("Erro Interno: Inicializar o financeiro para verificar as metas!");
    }
    // With no note and approval levels set, this record's earlier note-less transfers are deleted
    // before validation, except types 'C' and 'M'.
    if ((BigDecimalUtil.getValueOrZero(nuNota).intValue() == 0) && 
      (temNivAprov())) {
        this.dwfEntityFacade.removeByCriteria(new FinderWrapper("Transferencia", "this.NUFIN = ? AND this.NUNOTA = 0 AND this.TIPO <> 'C' AND this.TIPO <> 'M' ", new Object[] { finVO.asBigDecimal("NUFIN") }));
    }

    // Splits are looked up first by financial origin 'F' under this NUFIN.
    FinderWrapper finder = new FinderWrapper("RateioRecDesp", "ORIGEM = ? AND NUFIN = ?", new Object[] { "F", finVO.getProperty("NUFIN") });

    Collection<DynamicVO> rateios = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);

    // With no financial split and a linked note, the same finder is reused with origin 'E' and the
    // note number, since note splits store NUNOTA in the NUFIN column.
    if ((rateios.isEmpty()) && (finVO.asInt("NUNOTA") != 0))
    {
      finder.setFinderArguments(new Object[] { "E", finVO.getProperty("NUNOTA") });

      rateios = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);
    }

    this.codTipOper = finVO.asBigDecimalOrZero("CODTIPOPER");

    this.nuNota = nuNota;
    this.nuFin = finVO.asBigDecimal("NUFIN");
    this.codEmp = finVO.asBigDecimalOrZero("CODEMP");
    this.codParc = finVO.asBigDecimalOrZero("CODPARC");
    this.dtNeg = finVO.asTimestamp("DTNEG");
    this.dtVenc = finVO.asTimestamp("DTVENC");
    this.dtMov = finVO.asTimestamp("DHMOV");
    this.codVend = finVO.asBigDecimal("CODVEND");
    // The financial record supplies no region, product group, location, brand or control, so
    // values left by an earlier call are cleared.
    this.codReg = BigDecimal.ZERO;
    this.codGrupoProd = BigDecimal.ZERO;
    this.codLocal = BigDecimal.ZERO;
    // Restarted for every call; it counts splits only when approval levels exist.
    this.sequenciaRateio = 0;
    this.valorDesdob = finVO.asBigDecimalOrZero("VLRDESDOB");
    this.marca = "";
    this.controle = "";

    boolean temIntervaloUnico = temIntervaloUnico();

    if (!rateios.isEmpty()) {
      for (Iterator iterator2 = rateios.iterator(); iterator2.hasNext(); ) { DynamicVO rateioVO = (DynamicVO)iterator2.next();

        this.codCenCus = rateioVO.asBigDecimalOrZero("CODCENCUS");
        this.codNat = rateioVO.asBigDecimalOrZero("CODNAT");
        this.codProj = rateioVO.asBigDecimalOrZero("CODPROJ");
        // Each split gets its share of VLRDESDOB rounded to cents, e.g. 1000.00 at 33.33% gives
        // 333.30.
        this.valor = BigDecimalUtil.getRoundedDouble(finVO.asDouble("VLRDESDOB") * rateioVO.asDouble("PERCRATEIO") / 100.0D, 2);

        DynamicVO naturezaVO = rateioVO.asDymamicVO("Natureza");
        this.codGrupoNat = (naturezaVO != null ? naturezaVO.asBigDecimalOrZero("CODGRUPONAT") : BigDecimal.ZERO);

        if (temIntervaloUnico) {
          validarIntervaloUnico();
        }

        if (temNivAprov()) {
          this.sequenciaRateio += 1;
        }

        metaOk = validaMetas();

        // With approval levels, the loop stops at the first failing split; otherwise every split
        // is checked and metaOk holds the last split's result.
        if ((temNivAprov()) && (!metaOk))
          break;
      }
    }
    else {
      this.codCenCus = finVO.asBigDecimalOrZero("CODCENCUS");
      this.codNat = finVO.asBigDecimalOrZero("CODNAT");
      this.codProj = finVO.asBigDecimalOrZero("CODPROJ");
      // Without splits the whole installment value is checked, unrounded.
      this.valor = finVO.asDouble("VLRDESDOB");

      DynamicVO naturezaVO = finVO.asDymamicVO("Natureza");
      this.codGrupoNat = (naturezaVO != null ? naturezaVO.asBigDecimalOrZero("CODGRUPONAT") : BigDecimal.ZERO);

      if (temIntervaloUnico) {
        validarIntervaloUnico();
      }

      metaOk = validaMetas();
    }

    if (temNivAprov()) {
      Collection<PersistentLocalEntity> transferencias = listTransferencias(this.nuFin, this.nuNota);
      if (!transferencias.isEmpty()) {
        boolean existCompromAnt = existeTransfCompAnteriores(nuNota);

        // When earlier commitment transfers exist, the current transfers are cleared and the
        // note's type 'C' transfers are marked approved.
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
          // A confirmed request takes TIPO and OBSERVACAO per CODMETA from the session, sends the
          // mail and records one release request per transfer; otherwise a request is launched
          // unless in billing mode.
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

  public void validaMetasNota(DynamicVO cabVO) throws Exception
  {
    Collection<PersistentLocalEntity> transf = listTransferencias(cabVO.asBigDecimal("NUNOTA"));

    boolean exiteAprovadas = false;
    for (PersistentLocalEntity pleTransf : transf) {
      DynamicVO voTransf = (DynamicVO)pleTransf.getValueObject();

      // Rejection is checked first so a rejected transfer reports rejection rather than "in
      // progress".
      if ("R".equals(voTransf.asString("STATUS"))) {
        throw new Exception("Solicitação de liberação foi reprovada.");
      }

      // Any status other than approved or pending means a release is still in progress, which
      // aborts validation.
      if ((!"A".equals(voTransf.asString("STATUS"))) && (!"P".equals(voTransf.asString("STATUS"))))
      {
        throw new Exception("Solicitação de liberação de orçamento em andamento.");
      }

      if ("A".equals(voTransf.asString("STATUS"))) {
        exiteAprovadas = true;
      }
    }
    // When nothing is approved yet, all transfers of the note, pending ones included, are cleared
    // before validating again.
    if (!exiteAprovadas) {
      limparTra(transf, null);
    }

    Collection<DynamicVO> financeiros = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

    // Header and split data are used when approval levels exist or the note has no financial
    // records; otherwise each financial record is validated on its own.
    if ((temNivAprov()) || (financeiros.isEmpty())) {
      JdbcWrapper jdbc = null;
      try {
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


        queTGFCABRAT.appendSql("SELECT");
        queTGFCABRAT.appendSql(" \tCAB.DTNEG,");
        queTGFCABRAT.appendSql(" \tCAB.CODEMP,");
        // Missing split columns fall back to the header, and a note with no split yields one row
        // at 100%.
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

        // With a single interval, every split is checked in a first pass before any goal is
        // validated, so the query runs twice.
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
          // Each split gets its share of VLRNOTA rounded to cents, e.g. 250.00 at 40% gives
          // 100.00.
          this.valor = BigDecimalUtil.getRoundedDouble(cabVO.asDouble("VLRNOTA") * resultSet.getDouble("PERCRATEIO") / 100.0D, 2);


          validaMetas();
        }
        resultSet.close();
      } finally {
        // The connection is released even when a query or validation throws.
        JdbcWrapper.closeSession(jdbc);
      }
    } else {
      for (DynamicVO financeiroVO : financeiros) {
        validarMetasFinanceiro(this.nuNota, financeiroVO);
      }
    }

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
          // Same handling as the financial path, except no release request is recorded here.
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
}
