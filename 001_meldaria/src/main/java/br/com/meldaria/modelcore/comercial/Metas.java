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

/**
 * Validates financial and note entries against goals. Each call overwrites the per-entry fields,
 * so one instance must not be shared between threads running validations.
 */
public class Metas {
   public static final String NAO_AVISAR_ACEITAR = "I";
   public static final String AVISAR_ACEITAR = "A";
   public static final String AVISAR_NAO_ACEITAR = "L";
   public static final String EXIGE_SEMPRE = "S";
   /**
    * Status and warning codes are separate domains: "A" means both AVISAR_ACEITAR and
    * STATUS_APROVADO, and "E" means both STATUS_EM_ANDAMENTO and TIPO_COMERCIAL.
    */
   public static final String STATUS_PENDENTE = "P";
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
   private NativeSql sqlInd;
   private NativeSql sqlTGMTRAOrig;
   private NativeSql sqlUpdDtRefCompromisso;
   private NativeSql sqlUpdValorCompromisso;
   private BigDecimal vlrRealizado;
   private BigDecimal vlrRealizadoAno;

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
      this.liberacoesSolicitadas = new ArrayList();
      this.mensagens = new ArrayList();
      this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      this.inicializaMascaras();
   }

   /**
    * This returns the live collection. validarMetasFinanceiro only appends to it, so entries pile
    * up across calls on the same instance.
    */
   public Collection<LiberacaoSolicitada> getLiberacoesSolicitadas() {
      return this.liberacoesSolicitadas;
   }

   public Collection<String> getMensagens() {
      return this.mensagens;
   }

   /**
    * Returns false when a rateio, or the entry itself, fails validaMetas. A null finVO is rejected
    * before anything is touched.
    */
   public boolean validarMetasFinanceiro(BigDecimal nuNota, DynamicVO finVO) throws Exception {

      boolean resultado = true;
      if (finVO == null) {
         throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00962", new IllegalArgumentException("Erro Interno: Inicializar o financeiro para verificar as metas!"));
      } else {
         if (BigDecimalUtil.getValueOrZero(nuNota).intValue() == 0 && temNivAprov()) {
            // With an approval level and no note (null or zero), transfers of this NUFIN are
            // deleted before revalidating, except those of type C or M.
            this.dwfEntityFacade.removeByCriteria(new FinderWrapper("Transferencia", "this.NUFIN = ? AND this.NUNOTA = 0 AND this.TIPO <> 'C' AND this.TIPO <> 'M' ", new Object[]{finVO.asBigDecimal("NUFIN")}));
         }

         // Rateios are looked up by the financial first. If none exist and it came from a note,
         // the note's rateio (origin E, keyed by NUNOTA in NUFIN) is used instead.
         FinderWrapper rateioFinder = new FinderWrapper("RateioRecDesp", "ORIGEM = ? AND NUFIN = ?", new Object[]{"F", finVO.getProperty("NUFIN")});
         Collection<DynamicVO> rateios = this.dwfEntityFacade.findByDynamicFinderAsVO(rateioFinder);
         if (rateios.isEmpty() && finVO.asInt("NUNOTA") != 0) {
            rateioFinder.setFinderArguments(new Object[]{"E", finVO.getProperty("NUNOTA")});
            rateios = this.dwfEntityFacade.findByDynamicFinderAsVO(rateioFinder);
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
         // The financial carries no region, product group or location. These are zeroed so that
         // values left over from an earlier call on this instance don't leak into the goal lookup.
         this.codReg = BigDecimal.ZERO;
         this.codGrupoProd = BigDecimal.ZERO;
         this.codLocal = BigDecimal.ZERO;
         this.sequenciaRateio = 0;
         this.valorDesdob = finVO.asBigDecimalOrZero("VLRDESDOB");
         this.marca = "";
         this.controle = "";

         boolean temIntervaloUnico = this.temIntervaloUnico();
         Iterator rateiosIterator;
         if (!rateios.isEmpty()) {
            // Restarts at 1 on every call, even when the instance is reused.
            this.sequenciaLiberacaoMetasDespesa = 1;
            rateiosIterator = rateios.iterator();

            // Com nível de aprovação, para no primeiro rateio que não atende às metas.
            do {
               if (!rateiosIterator.hasNext()) {
                  break;
               }

               DynamicVO rateioVO = (DynamicVO) rateiosIterator.next();
               this.codCenCus = rateioVO.asBigDecimalOrZero("CODCENCUS");
               this.codNat = rateioVO.asBigDecimalOrZero("CODNAT");
               this.codProj = rateioVO.asBigDecimalOrZero("CODPROJ");
               // Share of the installment for this rateio, rounded to 2 decimals. For example,
               // 1000.00 * 33.33 / 100 = 333.30.
               this.valor = BigDecimalUtil.getRoundedDouble(finVO.asDouble("VLRDESDOB") * rateioVO.asDouble("PERCRATEIO") / 100.0D, 2);
               DynamicVO naturezaVO = rateioVO.asDymamicVO("Natureza");
               this.codGrupoNat = naturezaVO != null ? naturezaVO.asBigDecimalOrZero("CODGRUPONAT") : BigDecimal.ZERO;
               if (temIntervaloUnico) {
                  this.validarIntervaloUnico();
               }

               if (this.temNivAprov()) {
                  // Counted only with an approval level, so the first rateio is numbered 1.
                  ++this.sequenciaRateio;
               }

               // Overwritten on each pass. Without an approval level every rateio is validated,
               // and the returned value reflects only the last one.
               resultado = this.validaMetas();
            } while (!this.temNivAprov() || resultado);
         } else {
            this.codCenCus = finVO.asBigDecimalOrZero("CODCENCUS");
            this.codNat = finVO.asBigDecimalOrZero("CODNAT");
            this.codProj = finVO.asBigDecimalOrZero("CODPROJ");
            // With no rateio, the whole installment value is checked against the entry's own
            // center, nature and project.
            this.valor = finVO.asDouble("VLRDESDOB");
            DynamicVO naturezaVO = finVO.asDymamicVO("Natureza");
            this.codGrupoNat = naturezaVO != null ? naturezaVO.asBigDecimalOrZero("CODGRUPONAT") : BigDecimal.ZERO;
            if (temIntervaloUnico) {
               this.validarIntervaloUnico();
            }

            resultado = this.validaMetas();
         }

         if (temNivAprov()) {
            final Collection<PersistentLocalEntity> transferencias = listTransferencias(nuFin, nuNota);

            if (!transferencias.isEmpty()) {
               // When earlier commitment transfers exist, no new request is raised. The current
               // transfers are cleared, and the note's type C transfers are marked approved.
               boolean existCompromAnt = existeTransfCompAnteriores(nuNota);
               if (!existCompromAnt) {
                  boolean solicitConfirmada = JapeSession.getPropertyAsBoolean("solicitacao.liberacao.orcamento.confirmada", false);
                  if (!solicitConfirmada) {
                     // In billing mode an unconfirmed request is not launched.
                     if (!ehFaturamento()) {
                        lancarSolicitacaoLibOrcamento(transferencias);
                     }
                  } else {
                     final Map<BigDecimal, String> tipos = getMapTipos();
                     final Map<BigDecimal, String> observacoes = getMapObservacoes();

                     for (PersistentLocalEntity transfEntity : transferencias) {
                        DynamicVO transfVO = (DynamicVO) transfEntity.getValueObject();
                        // A CODMETA missing from the session maps sets TIPO and OBSERVACAO to
                        // null.
                        transfVO.setProperty("TIPO", tipos.get(transfVO.asBigDecimal("CODMETA")));
                        transfVO.setProperty("OBSERVACAO", observacoes.get(transfVO.asBigDecimal("CODMETA")));
                        transfEntity.setValueObject((EntityVO) transfVO);

                        LiberacaoAlcadaHelper.enviarEmailLibOrcamento(transfVO);

                        LiberacaoSolicitada liberacao = new LiberacaoSolicitada(nuFin, "TGFFIN", -1, BigDecimal.ZERO, null, BigDecimal.ZERO, BigDecimal.ZERO,
                                BigDecimal.ZERO, BigDecimal.ZERO, AuthenticationInfo.getCurrent().getUserID());
                        this.liberacoesSolicitadas.add(liberacao);
                     }
                  }

               } else {
                  this.limparTra(transferencias, (BigDecimal) null);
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
    * Any rejected transfer aborts the note. So does any status other than approved or pending.
    */
   public void validaMetasNota(DynamicVO cabVO) throws Exception {
      Collection<PersistentLocalEntity> transf = listTransferencias(cabVO.asBigDecimal("NUNOTA"));

      boolean exiteAprovadas = false;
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
      // With no approved transfer, existing ones are cleared before revalidating. This also runs
      // when the list is empty.
      if (!exiteAprovadas) {
         limparTra(transf, (BigDecimal) null);
      }
      Collection<DynamicVO> financeiros = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")}));
      // Without an approval level, a note that already has financial entries is checked through
      // them instead of through its header and rateio.
      if (!temNivAprov() && !financeiros.isEmpty()) {
         for (DynamicVO financeiroVO : financeiros) {
            validarMetasFinanceiro(this.nuNota, financeiroVO);
         }

      } else {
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
            this.dtEntSai = cabVO.asTimestamp("DTENTSAI");

            boolean temIntervaloUnico = this.temIntervaloUnico();

            jdbc = this.dwfEntityFacade.getJdbcWrapper();
            NativeSql queTGFCABRAT = new NativeSql(jdbc);
            queTGFCABRAT.appendSql("SELECT");
            queTGFCABRAT.appendSql(" \tCAB.DTNEG,");
            queTGFCABRAT.appendSql(" \tCAB.CODEMP,");
            // When the note has no rateio, the LEFT JOIN still returns one row, with the header's
            // values and PERCRATEIO 100. The full note value is then checked once.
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
            // Inner join on the partner: a note whose partner row is absent yields no rows and no
            // validation.
            queTGFCABRAT.appendSql("\tAND CAB.CODPARC = PAR.CODPARC");
            queTGFCABRAT.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            // The query runs twice. Every rateio row passes validarIntervaloUnico before any of
            // them reaches validaMetas.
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
               // Example: VLRNOTA 500.00 with PERCRATEIO 40 gives 200.00.
               this.valor = BigDecimalUtil.getRoundedDouble(cabVO.asDouble("VLRNOTA") * resultSet.getDouble("PERCRATEIO") / 100.0D, 2);
               // The result is discarded here. A failure only has effect through whatever
               // validaMetas records.
               this.validaMetas();
            }
            resultSet.close();
         } finally {
            // Runs on every exit path, so the connection is released even when a query or
            // validation throws.
            JdbcWrapper.closeSession(jdbc);
         }
      }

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
      Map<BigDecimal, String> observacoes = new HashMap<>();
      String obs = JapeSession.getPropertyAsString("solicitacao.liberacao.orcamento.obs");
      if (obs != null && obs.contains("|")) {
         // Character class because a bare "|" is regex alternation and would split between every
         // character.
         final String[] obsArray = obs.split("[|]");
         for (String o : obsArray) {
            // Each entry must hold a ";", otherwise item[1] is out of bounds. A repeated CODMETA
            // keeps its last entry.
            final String[] item = o.split(";");
            observacoes.put(BigDecimalUtil.valueOf(item[0]), item[1]);
         }
      }
      return observacoes;
   }

   // Formato da propriedade: "CODMETA;tipo|CODMETA;tipo|..."
   private Map<BigDecimal, String> getMapTipos() {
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
}
