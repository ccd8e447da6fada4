/*
 * Recalculates product cost and price after notes are confirmed, updated or deleted, either inline
 * within the rule hook or by queuing a row in the TGFCCA table for a background worker. The update
 * hooks keep the note's previous entry/exit date in the session so the after-update hook can hand
 * it to the cost calculation. The delete hook copies the note's key fields into a parameter
 * string, because the header may no longer exist when the queue is read. insertOnTGFCCA runs as a
 * transaction-success listener, replaces any pending row for the note and drops a token into a
 * shared blocking queue. A daemon thread started in the static initializer takes those tokens and
 * runs CustoAssincronoTask, which reads pending rows oldest first, dispatches on their type,
 * deletes rows it handled or writes the stack trace into LOG on failure, and records per company,
 * type and date when a run finished, for podeExecutarFila to read.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAOLocator;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.aviso.tela.AvisoCustoMGE;
import br.com.meldaria.modelcore.aviso.tela.AvisoInicializacaoTelaLoader;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.PrecoCustoHelper;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.confirmacao.lote.ResumoConfirmacaoLote;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ProcessLoggerHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.ejb.FinderException;

import org.jdom.Element;

/**
 * Rule hooks that either run the calculation now, inside the caller's JDBC session, or, when
 * paramCalculoCustoAssincrono is non-zero, defer it until commit by queuing a TGFCCA row typed E
 * (entry note), P (production), X (entry recalculation by filter) or Z (production note that was
 * deleted).
 */
public class PrecoCusto extends RegraAdapter {
   private static final String RECALCULO_PRECO_CUSTO_AUTOMATICO = "br.com.meldaria.mgefin.recalculo.custopreco.Automatico";

   public PrecoCusto() {
      // Field initializers run before this body, so paramCalculoCustoAssincrono is 0 first; if
      // reading the parameter throws, the exception is swallowed and the hook stays in synchronous
      // mode.
      try {
         this.paramCalculoCustoAssincrono = MGECoreParameter.getParameterAsInt("br.com.meldaria.mgecom.calculo.custo.assincrono");
      } catch (Exception e) {
      }

   }

   /**
    * Shared by all instances and the worker thread; each element is only a wake-up token, and its
    * content is never read.
    */
   private static final BlockingQueue<Object> custoAssincronoQueue = new LinkedBlockingQueue<>();
   private int paramCalculoCustoAssincrono = 0;
   /**
    * Key is "codEmp_tipo_dd/MM/yyyy" of the note's calculation date, value is the timestamp taken
    * at the start of the queue run that last handled such a key; the worker thread writes it and
    * podeExecutarFila reads it.
    */
   public static HashMap<String, Timestamp> CCAProcessadoEmpTipo = new HashMap<>();

   public void beforeUpdate(ContextoRegra ctx) throws Exception {
      // Runs before the row is written, while the old values are still available; afterUpdate
      // reads the session property set here.
      DynamicVO cabOldVO = ctx.getPrePersistEntityState().getOldVO();
      // The old date is stored only when DTENTSAI is actually changing and had a value, so a note
      // whose date goes from null to a value leaves nothing behind.
      if (ctx.getPrePersistEntityState().getModifingFields().isModifing("DTENTSAI") && cabOldVO.asTimestamp("DTENTSAI") != null) {
         JapeSession.putProperty("alteracao.nota.calculo.preco.custo.old.dtentsai", cabOldVO.asTimestamp("DTENTSAI"));
      }

   }

   /**
    * Decides from the note's operation type whether cost/price must be recalculated, then runs it
    * inline or queues it; the JDBC session opened here is closed in the finally block on every
    * path, including when no header is found.
    */
   public void afterUpdate(ContextoRegra ctx) throws Exception {
      JdbcWrapper jdbc = null;

      try {
         EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = dwfEntityFacade.getJdbcWrapper();
         jdbc.openSession();
         boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);
         // The same key as RECALCULO_PRECO_CUSTO_AUTOMATICO, read as a session flag.
         boolean autoRecalcular = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.recalculo.custopreco.Automatico", Boolean.FALSE);
         String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
         DynamicVO cabVO;
         // When the changed entity is an item, the header is reached through the item's
         // CabecalhoNota relation; otherwise the changed row is the header itself.
         if ("ItemNota".equals(entityName)) {
            cabVO = ctx.getPrePersistEntityState().getNewVO().asDymamicVO("CabecalhoNota");
         } else {
            cabVO = ctx.getPrePersistEntityState().getNewVO();
         }

         if (cabVO != null) {
            DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
            String tipMov = topVO.asString("TIPMOV");
            // True when TIPMOV occurs in the dash-separated list; for example "C" is found at
            // index 2, while "F" returns -1 and falls to the production branch below.
            boolean booCustos = "O-C-E-T-D-N-Q-L".indexOf(tipMov) > -1;
            // && binds tighter than ||, so this reads confirmando || (autoRecalcular && STATUSNOTA
            // is "L"); with confirmando false, autoRecalcular true and status "P", the result is
            // false.
            boolean podeRecalcular = confirmando || autoRecalcular && "L".equals(cabVO.asString("STATUSNOTA"));
            String precifica = topVO.asString("PRECIFICA");
            // PRECIFICA "S" gives -1 and allows the routine; "N" (index 0) or "A" (index 2) block
            // it.
            boolean executarRotinaCustoPreco = "N-A".indexOf(precifica) == -1;
            ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS", "PRECIFICA: " + precifica);
            ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS", "TIPMOV: " + tipMov);
            if (executarRotinaCustoPreco && podeRecalcular && booCustos) {
               Collection<String> msgAvisos = new ArrayList<>();
               AvisoInicializacaoTelaLoader.AvisoInicializacaoTela aviso = (new AvisoCustoMGE()).loadAviso();
               // Variation is only reported for TIPMOV "C" with PRECIFICA "S" and the parameter
               // switched on; this flag gates both the client event and the e-mail below.
               boolean apresentaVariacaoPreco = "C".equals(tipMov) && "S".equals(precifica) && MGECoreParameter.getParameterAsBoolean("com.apresenta.variacao.preco.nota.compra");
               if (aviso != null) {
                  msgAvisos.add(aviso.message);
               }

               PrecoCustoHelper precoCusto = new PrecoCustoHelper();
               ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS", "PrecoCusto: Calculando preço e custo...");
               // Set by beforeUpdate in this same session when DTENTSAI was changed.
               Timestamp dtEntSaiAnt = (Timestamp)JapeSession.getProperty("alteracao.nota.calculo.preco.custo.old.dtentsai");
               // If only the time changed and the day is the same, the old date is dropped so the
               // calculation gets null; for example 10:00 and 15:00 on one day compare as 0.
               if (dtEntSaiAnt != null && TimeUtils.compareOnlyDates(dtEntSaiAnt, cabVO.asTimestamp("DTENTSAI")) == 0) {
                  dtEntSaiAnt = null;
               }

               // Asynchronous mode: the note is queued as type E, and the old date travels as
               // "dtEntSaiAnt=dd/MM/yyyy" (or null params) so the worker can rebuild it with
               // TimeUtils.toDate.
               if (this.paramCalculoCustoAssincrono != 0) {
                  // Copied into an effectively final local so the anonymous Runnable can capture
                  // it.
                  DynamicVO finalCabVO = cabVO;
                  String params = dtEntSaiAnt == null ? null : "dtEntSaiAnt=" + TimeUtils.formataDDMMYYYY(dtEntSaiAnt);
                  // The insert runs only once the surrounding transaction succeeds, so a
                  // rolled-back note never reaches the queue.
                  TXManagerUtil.addOnSucessListener(new Runnable() {
                     public void run() {
                        PrecoCusto.insertOnTGFCCA(finalCabVO, "E", params);
                     }
                  });
               } else {
                  // Synchronous mode: warnings returned by the calculation are added after the
                  // screen warning, then the whole collection goes to the rule bus.
                  msgAvisos.addAll(precoCusto.calcularCustoEntradaNota(cabVO.asBigDecimal("NUNOTA"), jdbc, dtEntSaiAnt));
                  ctx.getBarramentoRegra().addMensagem(msgAvisos);
                  // The price variations are looked up with the validity date ComercialUtils
                  // derives from the header, and computed even when apresentaVariacaoPreco is
                  // false because the e-mail branch below also tests that flag.
                  Collection<PrecoCustoHelper.VariacaoPrecoCompra> variacoesPreco = precoCusto.getVariacaoPrecoCompra(cabVO.asBigDecimal("NUNOTA"), ComercialUtils.getDataVigorParaPrecoTabela(cabVO));
                  if (apresentaVariacaoPreco && !variacoesPreco.isEmpty()) {
                     // If the client listens for the variation event, it receives an XML list with
                     // one "produto" element per variation; otherwise the text goes to the batch
                     // confirmation summary, if one is in the session, and is dropped when neither
                     // exists.
                     if (ServiceContext.getCurrent().clientEventIsRegistered("br.com.meldaria.exibe.msg.variacao.preco")) {
                        Element variacoes = new Element("produtos");

                        for (PrecoCustoHelper.VariacaoPrecoCompra variacao : variacoesPreco) {
                           Element variacaoElem = new Element("produto");
                           XMLUtils.setAttibuteValue(variacaoElem, "codProd", variacao.getCodProd());
                           XMLUtils.setAttibuteValue(variacaoElem, "descrProd", variacao.getDescrProd());
                           XMLUtils.setAttibuteValue(variacaoElem, "complemento", variacao.getComplemento());
                           XMLUtils.setAttibuteValue(variacaoElem, "controle", variacao.getControle());
                           XMLUtils.setAttibuteValue(variacaoElem, "codTab", variacao.getCodTab());
                           XMLUtils.setAttibuteValue(variacaoElem, "dtVigor", TimeUtils.formataDDMMYYYY(variacao.getDtVigor()));
                           XMLUtils.setAttibuteValue(variacaoElem, "preco", BigDecimalUtil.toCurrency(variacao.getPreco()));
                           XMLUtils.setAttibuteValue(variacaoElem, "percVariacao", BigDecimalUtil.toCurrency(variacao.getPercVariacao()));
                           XMLUtils.setAttibuteValue(variacaoElem, "precoAnterior", BigDecimalUtil.toCurrency(variacao.getPrecoAnterior()));
                           XMLUtils.setAttibuteValue(variacaoElem, "variacaoPreco", BigDecimalUtil.toCurrency(variacao.getVariacaoPreco()));
                           variacoes.addContent(variacaoElem);
                        }

                        ServiceContext.getCurrent().addClientEvent("br.com.meldaria.exibe.msg.variacao.preco", variacoes);
                     } else {
                        ResumoConfirmacaoLote resumo = (ResumoConfirmacaoLote)JapeSession.getProperty("br.com.meldaria.modelcore.comercial.confirmacao.lote.RESUMO_CONFIRMACAO_LOTE");
                        if (resumo != null) {
                           StringBuilder msgBuffer = new StringBuilder();
                           // Builds a plain-text notice with one line per product, using the
                           // absolute price difference, stored as a warning under this note's
                           // NUNOTA.
                           msgBuffer.append("Houve variação de preço do(s) seguinte(s) produtos(s): \n");

                           for (PrecoCustoHelper.VariacaoPrecoCompra variacao : variacoesPreco) {
                              msgBuffer.append(variacao.getCodProd()).append(" - ").append(variacao.getDescrProd()).append(" variação de ").append(variacao.getVariacaoPreco()).append(" reais. \n");
                           }

                           ResumoConfirmacaoLote.Mensagem msg = new ResumoConfirmacaoLote.Mensagem(ResumoConfirmacaoLote.TipoMensagem.AVISO, msgBuffer.toString());
                           resumo.addMensagem(cabVO.asBigDecimal("NUNOTA"), msg);
                        }
                     }
                  }

                  // Every collected warning, including the screen warning, is also written to the
                  // process log.
                  for (String strAviso : msgAvisos) {
                     ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS", strAviso);
                  }

                  // E-mails are only sent when the note is being confirmed through the entry
                  // conference flow and variation reporting is enabled.
                  boolean confirmacaoWMS = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota.pela.conferencia.entrada.wms", Boolean.FALSE);
                  if (confirmacaoWMS && apresentaVariacaoPreco) {
                     ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS", "PrecoCusto: analisando variação de preços.");
                     // Recipients are users flagged AVISAVARPRECO = 'S' with an e-mail and either
                     // no access limit or a limit not earlier than today.
                     Collection<DynamicVO> destinatarios = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Usuario", "this.AVISAVARPRECO = 'S' and this.EMAIL IS NOT NULL and (this.DTLIMACESSO IS NULL or this.DTLIMACESSO >= ?)", new Object[]{new Timestamp(TimeUtils.getToday())}));
                     if (!destinatarios.isEmpty()) {
                        if (!variacoesPreco.isEmpty()) {
                           ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS", "PrecoCusto: Foram encontradas variações de preço e serão enviadas notificações via e-mail.");
                           this.enviaEmailsVariacaoPreco(variacoesPreco, destinatarios, cabVO, dwfEntityFacade);
                        } else {
                           ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS", "PrecoCusto: Nenhuma variação de preço encontrada.");
                        }
                     } else {
                        ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS", "PrecoCusto: Não há destinatários para receber o aviso de variação de preço.");
                     }
                  } else {
                     ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS", "PrecoCusto: Não há configuração para envio de mensagens de variação de preço.");
                  }
               }
            } else if (executarRotinaCustoPreco && podeRecalcular && "F".equals(tipMov)) {
               if (this.paramCalculoCustoAssincrono != 0) {
                  DynamicVO finalCabVO = cabVO;
                  TXManagerUtil.addOnSucessListener(new Runnable() {
                     public void run() {
                        PrecoCusto.insertOnTGFCCA(finalCabVO, "P", null);
                     }
                  });
               } else {
                  PrecoCustoHelper precoCusto = new PrecoCustoHelper();
                  ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS", "PrecoCusto: Calculando preço e custo para produção...");
                  precoCusto.calcularCustoProducao(cabVO, jdbc);
               }
            } else {
               // Reached when the operation type's PRECIFICA blocks the routine, the note is
               // neither being confirmed nor auto-recalculated at status "L", or TIPMOV is in
               // neither list.
               ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS", "PrecoCusto: Não pode calcular preço/custo devido a configurações.");
            }
         }
      } finally {
         JdbcWrapper.closeSession(jdbc);
      }

   }

   /**
    * Each note has at most one pending row: the DELETE removes earlier rows whose LOG is still
    * null before the new one is inserted with a fresh UUID and the database date as inclusion
    * time. Rows that already carry a LOG are kept.
    */
   public static void insertOnTGFCCA(DynamicVO cabVO, String tipo, String params) {
      JdbcWrapper jdbc = null;

      try {
         jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
         jdbc.openSession();
         BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
         (new NativeSql(jdbc)).executeUpdate("DELETE TGFCCA WHERE NUNOTA=? AND LOG IS NULL", Arrays.asList(new BigDecimal[]{nuNota}));
         (new NativeSql(jdbc)).executeUpdate("INSERT INTO TGFCCA (NUNOTA, UUID, PARAMS, DHINCLUSAO, TIPO) VALUES (?, ?, ?, dbdate(), ?)", Arrays.asList(new Serializable[]{nuNota, UIDGenerator.getNextID(), params, tipo}));
      } catch (Exception e) {
         // Any database failure is registered under an error code and rethrown unchecked; the
         // wake-up token below is then not added.
         throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E01218", new IllegalStateException(e));
      } finally {
         JdbcWrapper.closeSession(jdbc);
      }

      // Added only after the row is committed in its own session, so the worker that wakes up can
      // see it.
      custoAssincronoQueue.add(new Object());
   }

   /**
    * After a header or item is deleted, recalculates cost for the day of the note, restricted to
    * one product when an item was removed. It runs only for notes at status "L" whose PRECIFICA is
    * neither "N" nor "A".
    */
   public void afterDelete(ContextoRegra ctx) throws Exception {
      String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
      DynamicVO cabVO = null;
      PrecoCustoHelper.DadosCusto dadosCusto = new PrecoCustoHelper.DadosCusto();
      if ("ItemNota".equals(entityName)) {
         DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();
         cabVO = itemVO.asDymamicVO("CabecalhoNota");
         // With per-company cost control off, company 0 is used; the filter limits the
         // recalculation to the removed item's product, for example " ALIAS.CODPROD = 10".
         dadosCusto.setCodEmp(MGECoreParameter.getParameterAsBoolean("controla.custo.empresa") ? itemVO.asBigDecimalOrZero("CODEMP") : BigDecimal.ZERO);
         dadosCusto.setFiltro(" ALIAS.CODPROD = " + itemVO.asBigDecimal("CODPROD"));
      } else {
         cabVO = ctx.getPrePersistEntityState().getNewVO();
         // For TIPMOV "T" the negotiating company CODEMPNEGOC is used instead of CODEMP.
         dadosCusto.setCodEmp("T".equals(cabVO.asString("TIPMOV")) ? cabVO.asBigDecimalOrZero("CODEMPNEGOC") : cabVO.asBigDecimalOrZero("CODEMP"));
      }

      // Start and end are the same date, DTENTSAI or DTNEG when it is null, so the recalculation
      // covers a single day.
      dadosCusto.setDtIni(cabVO.asTimestamp("DTENTSAI") == null ? cabVO.asTimestamp("DTNEG") : cabVO.asTimestamp("DTENTSAI"));
      dadosCusto.setDtFim(dadosCusto.getDtIni());
      DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
      if ("L".equals(cabVO.asString("STATUSNOTA")) && "N-A".indexOf(topVO.asString("PRECIFICA")) == -1) {
         JdbcWrapper jdbc;
         if ("F".equals(cabVO.asString("TIPMOV"))) {
            // The header is gone once the transaction commits, so its company, operation type,
            // dates and operation timestamp are serialized as "key=value;" pairs; the worker
            // rebuilds a detached header from them for type Z.
            if (this.paramCalculoCustoAssincrono != 0) {
               DynamicVO finalCabVO = cabVO;
               StringBuffer buf = new StringBuffer();
               DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
               DateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
               BigDecimal codEmp = cabVO.asBigDecimal("CODEMP");
               BigDecimal codTipOper = cabVO.asBigDecimal("CODTIPOPER");
               Timestamp dhTipOper = cabVO.asTimestamp("DHTIPOPER");
               Timestamp dtNeg = cabVO.asTimestamp("DTNEG");
               Timestamp dtEntSai = cabVO.asTimestamp("DTENTSAI");
               // Null fields are left out of the string, and the worker then leaves the matching
               // property unset.
               if (codEmp != null) {
                  buf.append("codemp=").append(codEmp).append(";");
               }

               if (codTipOper != null) {
                  buf.append("codtipoper=").append(codTipOper).append(";");
               }

               if (dtNeg != null) {
                  buf.append("dtneg=").append(sdf.format(dtNeg)).append(";");
               }

               if (dhTipOper != null) {
                  buf.append("dhtipoper=").append(sdf2.format(dhTipOper)).append(";");
               }

               if (dtEntSai != null) {
                  buf.append("dtentsai=").append(sdf.format(dtEntSai)).append(";");
               }

               TXManagerUtil.addOnSucessListener(new Runnable() {
                  public void run() {
                     PrecoCusto.insertOnTGFCCA(finalCabVO, "Z", buf.toString());
                  }
               });
            } else {
               jdbc = null;

               try {
                  EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                  jdbc = dwfEntityFacade.getJdbcWrapper();
                  jdbc.openSession();
                  PrecoCustoHelper precoCusto = new PrecoCustoHelper();
                  precoCusto.calcularCustoProducao(cabVO, jdbc);
               } finally {
                  JdbcWrapper.closeSession(jdbc);
               }
            }
         } else if (this.paramCalculoCustoAssincrono != 0) {
            DynamicVO finalCabVO = cabVO;
            StringBuffer buf = new StringBuffer();
            if (!BigDecimalUtil.isEmpty(dadosCusto.getCodEmp())) {
               buf.append("codemp=").append(dadosCusto.getCodEmp()).append(";");
            }

            if (StringUtils.getEmptyAsNull(dadosCusto.getFiltro()) != null) {
               // '=' is escaped so that the filter survives the key=value parameter format
               StringBuffer fb = new StringBuffer(dadosCusto.getFiltro());
               StringUtils.replaceString("=", "&eq", fb, true);
               buf.append("filtro=").append(fb.toString()).append(";");
            }

            // Dates carry only the day, matching the single-argument TimeUtils.toDate calls that
            // parse dtini and dtfim in the worker.
            DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            if (dadosCusto.getDtIni() != null) {
               buf.append("dtini=").append(sdf.format(dadosCusto.getDtIni())).append(";");
            }

            if (dadosCusto.getDtFim() != null) {
               buf.append("dtfim=").append(sdf.format(dadosCusto.getDtFim())).append(";");
            }

            TXManagerUtil.addOnSucessListener(new Runnable() {
               public void run() {
                  PrecoCusto.insertOnTGFCCA(finalCabVO, "X", buf.toString());
               }
            });
         } else {
            jdbc = null;

            try {
               EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
               jdbc = dwfEntityFacade.getJdbcWrapper();
               jdbc.openSession();
               PrecoCustoHelper precoCusto = new PrecoCustoHelper();
               // Synchronous path: recalculates entry cost for the company, filter and date range
               // built above.
               precoCusto.calcularCustoEntrada(dadosCusto, jdbc);
            } finally {
               JdbcWrapper.closeSession(jdbc);
            }
         }
      }

   }

   /**
    * Sends one notification for all recipients. MAXTENTENVIO is 3, the subject carries NUMNOTA (0
    * when null), and the body is built once and stored as an HTML character array.
    */
   private void enviaEmailsVariacaoPreco(Collection<PrecoCustoHelper.VariacaoPrecoCompra> variacoesPreco, Collection<DynamicVO> destinatarios, DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
      BigDecimal codFila = null;
      Iterator<?> ite = destinatarios.iterator();

      // The first recipient creates the message queue entry; the others are added as extra destinations
      while(ite.hasNext()) {
         DynamicVO usuVO = (DynamicVO)ite.next();
         String email = usuVO.asString("EMAIL");
         if (codFila == null) {
            DynamicVO filaVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
            filaVO.setProperty("EMAIL", email);
            filaVO.setProperty("CODCON", BigDecimal.ZERO);
            filaVO.setProperty("CODMSG", null);
            filaVO.setProperty("STATUS", "Pendente");
            filaVO.setProperty("TIPOENVIO", "E");
            filaVO.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3L));
            filaVO.setProperty("ASSUNTO", "Relação de produtos com variação de custo da nota: " + cabVO.asBigDecimalOrZero("NUMNOTA"));
            filaVO.setProperty("TIPODOC", "B");
            // Round-tripping through ISO-8859-1 turns characters outside that charset into '?', so
            // the stored text contains only Latin-1 characters.
            filaVO.setProperty("MENSAGEM", (new String(this.buildMsgVariacaoPreco(variacoesPreco, cabVO, dwfEntityFacade).getBytes("ISO-8859-1"), "ISO-8859-1")).toCharArray());
            filaVO.setProperty("MIMETYPE", "text/html");
            PersistentLocalEntity filaEntity = dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO)filaVO);
            // The created entity's value object is read back to obtain the generated CODFILA that
            // links the other recipients.
            filaVO = (DynamicVO)filaEntity.getValueObject();
            codFila = filaVO.asBigDecimal("CODFILA");
         } else {
            DynamicVO emailContatoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("MSDDestFilaMensagem");
            emailContatoVO.setProperty("CODFILA", codFila);
            emailContatoVO.setProperty("EMAIL", email);
            dwfEntityFacade.createEntity("MSDDestFilaMensagem", (EntityVO)emailContatoVO);
         }
      }
   }

   /**
    * Builds an HTML table with eight columns per variation: product with optional complement,
    * trimmed stock control in quotes, price table code and name, validity date, price, variation
    * percent, previous price and absolute variation.
    */
   private String buildMsgVariacaoPreco(Collection<PrecoCustoHelper.VariacaoPrecoCompra> variacoesPreco, DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
      StringBuffer msg = new StringBuffer();
      msg.append("<html><head><title></title></head><body>");
      msg.append("Houve alteração no preço do(s) produto(s) a seguir:<br><br>");
      msg.append("Número da Nota: ").append(cabVO.asBigDecimalOrZero("NUMNOTA")).append("<br>");
      msg.append("Fornecedor: ").append(cabVO.asString("Parceiro.NOMEPARC")).append("<br><br>");
      msg.append("<table border=\"1\">");
      msg.append("<tr><th>Produto</th><th>Controle</th><th>Tabela de Preço</th><th>Dada de Vigor</th><th>Preço</th><th>Variação (%)</th><th>Preço anterior</th><th>Variação do preço</th>");
      msg.append("</tr>");

      for (PrecoCustoHelper.VariacaoPrecoCompra variacaoPreco : variacoesPreco) {
         msg.append("<tr>");
         msg.append("<td>").append(variacaoPreco.getCodProd()).append(" - ").append(variacaoPreco.getDescrProd());
         msg.append(StringUtils.getEmptyAsNull(variacaoPreco.getComplemento()) == null ? "" : " (" + variacaoPreco.getComplemento() + ")").append("</td>");
         msg.append("<td>\"").append(ComercialUtils.trimControleEstoque(variacaoPreco.getControle())).append("\"</td>");
         msg.append("<td>").append(variacaoPreco.getCodTab());

         try {
            // If the price table is not found, the FinderException is ignored and the cell shows
            // only the table code.
            DynamicVO ntpVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("NomeTabelasPreco", new Object[]{variacaoPreco.getCodTab()});
            if (StringUtils.getEmptyAsNull(ntpVO.asString("NOMETAB")) != null) {
               msg.append(" - ").append(ntpVO.asString("NOMETAB"));
            }
         } catch (FinderException e) {
         }

         msg.append("</td>");
         SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
         msg.append("<td align=\"center\">").append(df.format(variacaoPreco.getDtVigor())).append("</td>");
         msg.append("<td align=\"right\">").append(StringUtils.formatNumeric(variacaoPreco.getPreco())).append("</td>");
         msg.append("<td align=\"right\">").append(StringUtils.formatNumeric(variacaoPreco.getPercVariacao())).append("</td>");
         msg.append("<td align=\"right\">").append(StringUtils.formatNumeric(variacaoPreco.getPrecoAnterior())).append("</td>");
         msg.append("<td align=\"right\">").append(StringUtils.formatNumeric(variacaoPreco.getVariacaoPreco())).append("</td>");
         msg.append("</tr>");
      }

      msg.append("</table>");
      return msg.toString();
   }

   /**
    * Lets a queued calculation be skipped when a later queue run already handled the same company,
    * type and date. The check applies only inside a queue run (PROCESSAFILACCA set by
    * processarFila), with the performance parameter on and all three queue fields present;
    * otherwise it returns true.
    */
   public static boolean podeExecutarFila(PrecoCustoHelper.DadosCusto dadosCusto) throws Exception {
      if (JapeSession.getPropertyAsBoolean("PROCESSAFILACCA", false) && MGECoreParameter.getParameterAsBoolean("calc.preco.custo.prod.performatic") && dadosCusto.getTipoCCA() != null && dadosCusto.getCodEmp() != null && dadosCusto.getDhInclusaoCCA() != null) {
         Timestamp ultimaCCAProcessada = CCAProcessadoEmpTipo.get(dadosCusto.getCodEmp() + "_" + dadosCusto.getTipoCCA() + "_" + TimeUtils.formataDDMMYYYY(dadosCusto.getDtIni()));
         // Example: an entry included at 10:00 whose key was last processed by a run started at
         // 10:05 returns false, since that run began after the entry was queued.
         if (ultimaCCAProcessada != null && ultimaCCAProcessada.after(dadosCusto.getDhInclusaoCCA())) {
            return false;
         }
      }

      return true;
   }

   static {
      // Initial token so the background worker processes pending entries right after startup
      try {
         custoAssincronoQueue.put(new Object());
      } catch (InterruptedException e) {
      }

      // Daemon, so this thread does not keep the JVM alive at shutdown.
      Thread t = new Thread(new CustoAssincronoTask(), "Calculo de Custo Assíncrono");
      t.setDaemon(true);
      t.start();
   }

   /**
    * Consumer side of the queue: in token mode run() blocks on the queue, and in job mode an
    * external scheduler calls processarFilaJob instead.
    */
   public static class CustoAssincronoTask implements Runnable {
      public void run() {
         try {
            while(!Thread.currentThread().isInterrupted()) {
               // While job execution is enabled, the loop does not take tokens or process, so
               // pending tokens stay in the queue.
               if (!MGECoreParameter.getParameterAsBoolean("com.calculo.custo.execucao.por.job")) {
                  try {
                     // Blocks until insertOnTGFCCA or the static initializer adds a token; one
                     // token triggers a full pass over the pending rows, so several tokens added
                     // during one pass only cause extra passes.
                     PrecoCusto.custoAssincronoQueue.take();
                     this.processarFila();
                     Thread.yield();
                  } catch (Throwable e) {
                  }
               }
            }
         } catch (Throwable e) {
            System.out.println(Thread.currentThread().getName() + " terminou.");
         }

      }

      /**
       * Runs a pass only when job execution is enabled, so it does not overlap with the
       * token-driven loop.
       */
      public void processarFilaJob() throws Throwable {
         if (MGECoreParameter.getParameterAsBoolean("com.calculo.custo.execucao.por.job")) {
            this.processarFila();
         }

      }

      /**
       * synchronized serializes passes on the same task instance. The pass runs in its own session
       * without timeouts and sets PROCESSAFILACCA so podeExecutarFila applies its skip check
       * during the calculations.
       */
      private synchronized void processarFila() throws Throwable {
         JapeSession.SessionHandle hnd = null;
         JdbcWrapper jdbc = null;
         NativeSql queryTGFCCA = null;
         Integer qtdRegistros = MGECoreParameter.getParameterAsInt("com.quantidade.registros.tgfcca.executados.por.job.calculo.custo");

         try {
            hnd = JapeSession.open();
            hnd.setCanTimeout(false);
            JapeSession.putProperty("jape.session.no.query.timeout", Boolean.TRUE);
            JapeSession.putProperty("PROCESSAFILACCA", Boolean.TRUE);
            JapeSession.putProperty("br.com.meldaria.configura.processo.atualizacao.custo", "br.com.meldaria.mgecomercial.confirma.nota.central");
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            queryTGFCCA = new NativeSql(jdbc);
            // In job mode the number of rows is capped by the parameter: dialect 0 wraps the query
            // as "SELECT * FROM (...) WHERE ROWNUM <= 50" for a value of 50, dialect 1 writes
            // "SELECT TOP 50 ...", and outside job mode every pending row is read.
            if (MGECoreParameter.getParameterAsBoolean("com.calculo.custo.execucao.por.job") && jdbc.getDialect() == 0) {
               queryTGFCCA.appendSql(" SELECT * FROM ( ");
            }

            queryTGFCCA.appendSql("SELECT ");
            if (MGECoreParameter.getParameterAsBoolean("com.calculo.custo.execucao.por.job") && jdbc.getDialect() == 1) {
               queryTGFCCA.appendSql(" TOP ");
               queryTGFCCA.appendSql(qtdRegistros.toString());
            }

            queryTGFCCA.appendSql("    CCA.NUNOTA, ");
            queryTGFCCA.appendSql("    CCA.UUID, ");
            queryTGFCCA.appendSql("    CCA.PARAMS, ");
            queryTGFCCA.appendSql("    CCA.TIPO, ");
            queryTGFCCA.appendSql("    CCA.LOG, ");
            queryTGFCCA.appendSql("    CCA.DHINCLUSAO, ");
            queryTGFCCA.appendSql("    CAB.CODEMP, ");
            // The LEFT JOIN keeps queue rows whose note was deleted; for them CODEMP and DTCALCULO
            // come back null.
            queryTGFCCA.appendSql("    NULLVALUE(CAB.DTENTSAI, CAB.DTNEG) AS DTCALCULO ");
            queryTGFCCA.appendSql(" FROM ");
            queryTGFCCA.appendSql("    TGFCCA CCA ");
            queryTGFCCA.appendSql("    LEFT JOIN TGFCAB CAB ON CCA.NUNOTA = CAB.NUNOTA ");
            // Only rows with no LOG are pending; failed rows keep their LOG text and are never
            // read again, and they are handled oldest inclusion first.
            queryTGFCCA.appendSql(" WHERE CCA.LOG IS NULL ");
            queryTGFCCA.appendSql(" ORDER BY CCA.DHINCLUSAO ");
            if (MGECoreParameter.getParameterAsBoolean("com.calculo.custo.execucao.por.job") && jdbc.getDialect() == 0) {
               queryTGFCCA.appendSql(" ) WHERE ROWNUM <= :QTDREGISTROS ");
               queryTGFCCA.setNamedParameter("QTDREGISTROS", qtdRegistros);
            }

            final ResultSet rsNotas = queryTGFCCA.executeQuery();
            // Taken once per pass, so every row handled in this pass records the same execution
            // time in CCAProcessadoEmpTipo.
            final Timestamp dhExecucao = TimeUtils.getNow();

            while(rsNotas.next()) {
               // One block per row reads the current row, so it must run before rsNotas.next()
               // moves on; it does, because it runs synchronously below.
               PrecoCustoHelper.ExecutionBlock execBlock = new PrecoCustoHelper.ExecutionBlock() {
                  public void run() throws Exception {
                     boolean error = false;
                     final BigDecimal nuNota = rsNotas.getBigDecimal("NUNOTA");
                     final BigDecimal codEmp = rsNotas.getBigDecimal("CODEMP");
                     final String uuid = rsNotas.getString("UUID");
                     final String tipo = rsNotas.getString("TIPO");
                     Timestamp dhInclusaoCCA = rsNotas.getTimestamp("DHINCLUSAO");
                     final Timestamp dtCalculo = rsNotas.getTimestamp("DTCALCULO");
                     long start = System.currentTimeMillis();
                     JdbcWrapper jdbc = null;

                     try {
                        jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                        DynamicVO cabVO = null;

                        try {
                           // A missing note is not an error: cabVO stays null, and the E and P
                           // types then do nothing but still count as successful.
                           cabVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
                        } catch (Exception e) {
                        }

                        Map<String, String> mparam = CustoAssincronoTask.this.parseParams(StringUtils.getEmptyAsNull(rsNotas.getString("PARAMS")));
                        PrecoCustoHelper precoCusto = new PrecoCustoHelper();
                        if ("E".equals(tipo)) {
                           if (cabVO != null) {
                              Timestamp dtEntSaiAnt = null;
                              // Present only when the update changed the entry/exit day, see
                              // afterUpdate.
                              if (mparam.containsKey("dtEntSaiAnt")) {
                                 dtEntSaiAnt = new Timestamp(TimeUtils.toDate(mparam.get("dtEntSaiAnt")));
                              }

                              precoCusto.calcularCustoEntradaNota(nuNota, jdbc, dtEntSaiAnt);
                           }
                        } else if ("X".equals(tipo)) {
                           PrecoCustoHelper.DadosCusto dadosCusto = new PrecoCustoHelper.DadosCusto();
                           if (mparam.containsKey("codemp")) {
                              dadosCusto.setCodEmp(new BigDecimal(mparam.get("codemp")));
                           } else {
                              // Without "codemp" (company 0 was not serialized by afterDelete),
                              // company 0 is used again.
                              dadosCusto.setCodEmp(BigDecimal.ZERO);
                           }

                           if (mparam.containsKey("filtro")) {
                              dadosCusto.setFiltro(mparam.get("filtro"));
                           }

                           if (mparam.containsKey("dtini")) {
                              dadosCusto.setDtIni(new Timestamp(TimeUtils.toDate(mparam.get("dtini"))));
                           }

                           if (mparam.containsKey("dtfim")) {
                              dadosCusto.setDtFim(new Timestamp(TimeUtils.toDate(mparam.get("dtfim"))));
                           }

                           precoCusto.calcularCustoEntrada(dadosCusto, jdbc);
                        } else if ("P".equals(tipo)) {
                           if (cabVO != null) {
                              precoCusto.calcularCustoProducao(cabVO, jdbc, dhInclusaoCCA, tipo);
                           }
                        } else {
                           // Only Z remains valid; any other type is registered as an error and
                           // thrown, which leaves the row in place with its LOG filled.
                           if (!"Z".equals(tipo)) {
                              throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01219", new Exception("Tipo de cálculo de custo assíncrono inválido: " + tipo));
                           }

                           // The note no longer exists, so it is rebuilt from the queued parameters
                           cabVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("CabecalhoNota");
                           cabVO.setProperty("NUNOTA", nuNota);
                           if (mparam.containsKey("codemp")) {
                              cabVO.setProperty("CODEMP", new BigDecimal(mparam.get("codemp")));
                           }

                           if (mparam.containsKey("codtipoper")) {
                              cabVO.setProperty("CODTIPOPER", new BigDecimal(mparam.get("codtipoper")));
                           }

                           if (mparam.containsKey("dhtipoper")) {
                              cabVO.setProperty("DHTIPOPER", new Timestamp(TimeUtils.toDate(mparam.get("dhtipoper"), "dd/MM/yyyy HH:mm:ss")));
                           }

                           if (mparam.containsKey("dtneg")) {
                              cabVO.setProperty("DTNEG", new Timestamp(TimeUtils.toDate(mparam.get("dtneg"))));
                           }

                           if (mparam.containsKey("dtentsai")) {
                              cabVO.setProperty("DTENTSAI", new Timestamp(TimeUtils.toDate(mparam.get("dtentsai"))));
                           }

                           // Fills the remaining fields of the detached header, without persisting
                           // it, so calcularCustoProducao can work on a note that no longer
                           // exists.
                           EntityDAOLocator.getSingleton().findEntityDAOByName("mge-dwf:CabecalhoNota").populateDeattachedValueObject(cabVO, null, false, false, false, false);
                           precoCusto.calcularCustoProducao(cabVO, jdbc, dhInclusaoCCA, tipo);
                        }
                     } catch (Throwable e) {
                        error = true;
                        e.printStackTrace();
                        CustoAssincronoTask.this.gravaLogErro(nuNota, uuid, e);
                     } finally {
                        if (!error) {
                           NativeSql delSql = null;

                           try {
                              // Production rows are deleted only when validaTGFCUSITE confirms
                              // item cost rows exist or the retry limit was reached. The DELETE
                              // removes every pending row of the note, not just this UUID.
                              if (!tipo.equals("P") || CustoAssincronoTask.this.validaTGFCUSITE(nuNota, uuid)) {
                                 delSql = new NativeSql(jdbc);
                                 delSql.appendSql("DELETE TGFCCA WHERE LOG IS NULL AND NUNOTA = :PNUNOTA");
                                 delSql.setNamedParameter("PNUNOTA", nuNota);
                                 delSql.executeUpdate();
                                 // Records the finish of this company/type/day so podeExecutarFila
                                 // can skip older queued entries with the same key.
                                 PrecoCusto.CCAProcessadoEmpTipo.put(codEmp + "_" + tipo + "_" + TimeUtils.formataDDMMYYYY(dtCalculo), dhExecucao);
                              }
                           } catch (Exception e) {
                              e.printStackTrace();
                           } finally {
                              NativeSql.releaseResources(delSql);
                           }
                        }

                        JdbcWrapper.closeSession(jdbc);
                        System.out.println("Custo assincrono: Tipo=" + tipo + ", nunota=" + nuNota + ", tempo=" + (System.currentTimeMillis() - start));
                     }

                  }
               };
               // With the single-transaction parameter each row runs inside its own transaction
               // through the session handle; otherwise the block runs directly.
               if (MGECoreParameter.getParameterAsBoolean("com.custo.assincorno.transacao.unica")) {
                  hnd.execWithTX(execBlock);
               } else {
                  execBlock.run();
               }
            }

            JdbcUtils.closeResultSet(rsNotas);
         } finally {
            NativeSql.releaseResources(queryTGFCCA);
            JdbcWrapper.closeSession(jdbc);
            // Cleared before the session closes so later work in this thread does not see this
            // run's cost update process setting.
            JapeSession.putProperty("br.com.meldaria.configura.processo.atualizacao.custo", null);
            JapeSession.close(hnd);
         }

      }

      /**
       * Returns true when TGFCUSITE already has rows for the note; otherwise it records a retry
       * attempt. A failure in either step is logged on the row and returns false, so the row is
       * kept.
       */
      private boolean validaTGFCUSITE(BigDecimal nuNota, String uuid) throws Exception {
         try {
            boolean existeRegistro = NativeSql.getBigDecimal("COUNT(1)", "TGFCUSITE", "NUNOTA = ?", new Object[]{nuNota}).compareTo(BigDecimal.ZERO) > 0;
            // existeRegistro is true in the first branch, so this is existeRegistro ||
            // registraTentativaCalculoTGFCUSITE(nuNota).
            return existeRegistro ? existeRegistro : this.registraTentativaCalculoTGFCUSITE(nuNota);
         } catch (Exception e) {
            this.gravaLogErro(nuNota, uuid, e);
            return false;
         }
      }

      /**
       * Allows one retry per production note. First time without cost items: pending rows get a
       * new inclusion time, a 'RECALCULAR' marker row with LOG set is inserted and false is
       * returned, so the entry stays queued. Next time: the marker is renamed 'FALHA AO
       * RECALCULAR' and true is returned, so the entry is deleted.
       */
      private boolean registraTentativaCalculoTGFCUSITE(BigDecimal nuNota) throws Exception {
         JdbcWrapper jdbc = null;

         boolean result;
         try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            boolean existeUUID = NativeSql.getBigDecimal("COUNT(1)", "TGFCCA", "NUNOTA = ? AND TIPO = 'P' AND UUID = 'RECALCULAR' AND LOG IS NOT NULL", new Object[]{nuNota}).compareTo(BigDecimal.ZERO) > 0;
            if (existeUUID) {
               (new NativeSql(jdbc)).executeUpdate("UPDATE TGFCCA SET UUID = 'FALHA AO RECALCULAR' WHERE NUNOTA = ? AND TIPO = 'P' AND UUID = 'RECALCULAR' AND LOG IS NOT NULL", Arrays.asList(new BigDecimal[]{nuNota}));
               return true;
            }

            (new NativeSql(jdbc)).executeUpdate("UPDATE TGFCCA SET DHINCLUSAO = dbdate() WHERE NUNOTA = ? AND LOG IS NULL", Arrays.asList(new BigDecimal[]{nuNota}));
            (new NativeSql(jdbc)).executeUpdate("INSERT INTO TGFCCA (NUNOTA, UUID, LOG, DHINCLUSAO, TIPO) VALUES (?, 'RECALCULAR', 'NOTA MANTIDA NA FILA PARA SER RECALCULADA', dbdate(), 'P')", Arrays.asList(new BigDecimal[]{nuNota}));
            result = false;
         } catch (Exception e) {
            // The original exception is replaced by a message naming the note; validaTGFCUSITE
            // catches it and logs it.
            throw new Exception("Erro ao executar tratativa de reprocessamento da Nota " + nuNota);
         } finally {
            JdbcWrapper.closeSession(jdbc);
         }

         return result;
      }

      // Parses "key=value;" pairs; "&eq" inside a value stands for an escaped '='
      private Map<String, String> parseParams(String params) {
         Map<String, String> m = new HashMap<>();
         if (StringUtils.getEmptyAsNull(params) != null) {
            String[] items = params.split(";");

            for (String item : items) {
               String[] vp = item.split("=");
               // Only pieces with exactly one '=' are kept, so an unescaped '=' inside a value
               // drops the whole pair; keys are trimmed, values are not.
               if (vp != null && vp.length == 2) {
                  m.put(vp[0].trim(), vp[1].replace("&eq", "="));
               }
            }
         }

         return m;
      }

      /**
       * Opens its own session and ensures a transaction so the LOG update can be written even
       * though the calculation failed. Errors while saving the log are only printed.
       */
      private void gravaLogErro(final BigDecimal nuNota, final String uuid, Throwable e) throws Exception {
         JapeSession.SessionHandle hnd = JapeSession.open();

         try {
            StackTraceElement[] stackElement = e.getStackTrace();
            StringBuffer stackBuf = new StringBuffer();
            String message = e.getMessage();
            // LOG text is the message, or "Sem mensagem de erro." when it is null, followed by one
            // stack frame per line.
            stackBuf.append(message == null ? "Sem mensagem de erro." : message).append("\n");

            for(int i = 0; i < stackElement.length; ++i) {
               stackBuf.append(stackElement[i].toString()).append("\n");
            }

            hnd.execEnsuringTX(new JapeSession.TXBlock() {
               public void doWithTx() throws Exception {
                  EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                  // The row is located by both NUNOTA and UUID, so only the row being processed
                  // gets the log; if it was already removed, nothing is written.
                  FinderWrapper finder = new FinderWrapper("CalculoCustoAssincrono", "NUNOTA = ? AND UUID = ?", new Object[]{nuNota, uuid});
                  Collection<?> cca = dwfEntityFacade.findByDynamicFinder(finder);
                  if (!cca.isEmpty()) {
                     PersistentLocalEntity ccaEntity = (PersistentLocalEntity)cca.iterator().next();
                     DynamicVO ccaVO = (DynamicVO)ccaEntity.getValueObject();
                     ccaVO.setProperty("LOG", stackBuf.toString().toCharArray());
                     ccaEntity.setValueObject((EntityVO)ccaVO);
                  }

               }
            });
         } catch (Exception ex) {
            ex.printStackTrace();
         } finally {
            JapeSession.close(hnd);
         }

      }
   }
}
