/*
 * Manages globally numbered product serials on note items. It issues new numbers for purchases
 * from a per-year counter in TGFNUMSER. It suggests in-stock serials for sales, splitting an item
 * across locations when its origin is the configured wildcard location, trims surplus serials when
 * a quantity drops, and checks status rules before posting, confirming, cancelling or deleting a
 * note. A serial's current state sits in TGFSSE (the StatusSerie entity), and the methods here log
 * transitions as HistoricoSerie rows through gerarHistorioSerie. The ehNota* predicates classify a
 * note from TIPMOV plus the TRANSFCBGLOBAL flag, and ajustarSeries routes an item to removal,
 * generation or suggestion, while ControleSerieHelper adds and removes the actual item-to-serial
 * links.
 */
package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ControleSerieHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.ejb.FinderException;

import org.jdom.Element;

public class NumeroSerieGlobalHelper {
   /**
    * Two-digit year taken from the negotiation date; it is both the key of the counter row in
    * TGFNUMSER and the prefix of each generated serial. The formatter is one shared static
    * instance.
    */
   private static final SimpleDateFormat yearFormat = new SimpleDateFormat("yy");
   /**
    * Width the counter occupies in a generated serial; buildSerie passes the literal 8 instead of
    * reading this field, so the two must be changed together.
    */
   private static final int NUMERACAO_SIZE = 8;
   /**
    * Occurrence texts stored in the OCORRENCIA column of HistoricoSerie. The methods in this class
    * write the same texts as string literals, so editing a constant here does not change what they
    * record.
    */
   public static final String GERACAO_NUMERO = "Geração do Número";
   public static final String CANCELAMENTO_DIGITO_NUMERO = "Cancel. de Dig.de Número";
   public static final String CONFERENCIA_ENTRADA = "Conferência de Entrada";
   public static final String DEVOLUCAO_VENDA = "Devolução de Venda";
   public static final String CONF_DEVOLUCAO_COMPRA = "Conferência Dev.de Compra";
   public static final String DEVOLUCAO_ENTRADA_TRANSFERENCIA = "Dev. Ent.Transferência";
   public static final String CONF_DEV_ENTRADA_TRANSFERENCIA = "Confer. Dev.de Ent.Transf.";
   public static final String CANC_GERACAO_NUMERO = "Canc. Geração do Número";
   public static final String EXPEDICAO = "Expedição";
   public static final String CANCELAMENTO_SUGESTAO = "Cancelamento de Sugestão";
   public static final String TRANSFERENCIA = "Transferência";
   public static final String TROCA_NUM_SERIE = "Troca de Número";
   public static final String BLOQUEIO = "Bloqueio";
   public static final String CANCELAMENTO_CONFERENCIA_DEV_COMPRA = "Canc.Conf.Dev.de Compra";
   public static final String CANCELAMENTO_NOTA = "Cancelamento de Nota";
   public static final String SUGESTAO_NUMERO = "Sugestão do número";
   public static final String DIGITACAO_NUMERO = "Digitação do Número";
   public static final String DESBLOQUEIO = "Desbloqueio";
   public static final String ENTRADA_ESTOQUE = "Entrada no Estoque";
   public static final String CONFERENCIA_SEPARACAO = "Conferência de Separação";
   public static final String DEVOLUCAO_TRANSFERENCIA = "Devolução de Transf.";
   public static final String CONF_DEVOLUCAO_TRANSFERENCIA = "Conferência Dev.de Transf.";
   public static final String CANC_CONF_DEV_ENT_TRANSF = "Canc.Conf.Dev.de Ent.Transf.";
   public static final String DEVOLUCAO_FORNECEDOR = "Devolução a Fornecedor";
   public static final String CANC_CONF_DEV_VENDA_TRANSF = "Canc.Conf.Dev.de Transf.";
   public static final String EXCLUSAO_NOTA = "Exclusão de Nota";
   public static final String CANCELAMENTO_CONFERENCIA_SEPARACAO = "Canc.Conf. de Separação";
   public static final String CANC_CONF_DEV_VENDA = "Canc.Conf.Dev.de Venda";
   public static final String CONF_DEV_VENDA = "Conferência Dev.de Venda";
   public static final String AJUSTE_INV_POSITIVO = "Ajuste Inventário Positivo";
   public static final String AJUSTE_INV_NEGATIVO = "Ajuste Inventário Negativo";
   public static final String AJUSTE_NOTA_DENEGADA = "Ajuste Nota Denegada";
   /**
    * One-letter serial status codes kept in TGFSSE.STATUS and in history rows; as with the texts
    * above, the methods compare and write the letters directly rather than through these fields.
    */
   public static final String AGUARDANDO_CONFERENCIA = "A";
   public static final String INUTILIZADO = "I";
   public static final String CONFERIDO = "C";
   public static final String SEPARADO = "S";
   public static final String BLOQUEADO = "B";
   public static final String EM_ESTOQUE = "E";
   public static final String EM_TRANSITO = "T";
   public static final String EXPEDIDO = "X";
   public static final String DEVOLVIDO = "D";
   public static final String PERDIDO = "P";

   /**
    * Reserves qtd consecutive serial numbers for the year of dtNeg and returns them in generation
    * order, each mapped to a null manufacturer serial. It reads the year's last used counter,
    * builds qtd serials above it and writes the highest back on the same row, so the read, the
    * increments and the update must all happen while the locks are held. With ULTCOD 10 and qtd 3
    * it yields counters 11, 12 and 13 and stores 13.
    */
   private static Map<String, String> getProximosNumeroSerie(Timestamp dtNeg, int qtd) throws Exception {
      JdbcWrapper jdbc = null;
      String serie = null;

      try {
         EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = dwfEntityFacade.getJdbcWrapper();
         jdbc.openSession();
         BigDecimal year = new BigDecimal(yearFormat.format(dtNeg));
         // A parameter value of 0 turns on the two check digits in buildSerie; any other value
         // leaves serials without them.
         boolean usaDigitoVerificador = MGECoreParameter.getParameterAsInt("com.produto.tipo.calc.nro.serie.global.em.nota.entrada") == 0;
         // Lock named by year, so concurrent generators for the same year wait for each other
         // instead of reading the same ULTCOD.
         TXLock.getSingleton().lockResource("TgfNumSerKeyGen:" + year);
         StringBuffer sql = new StringBuffer();
         boolean ehOracle = false;
         sql.append("SELECT ULTCOD FROM TGFNUMSER WHERE ANO = ?");
         // Dialect code 0 gets FOR UPDATE, locking the counter row in the database as well; other
         // dialects run the plain SELECT.
         ehOracle = jdbc.getDialect() == 0;
         if (ehOracle) {
            sql.append(" FOR UPDATE");
         }

         // 1005 and 1008 are the java.sql.ResultSet constants TYPE_SCROLL_SENSITIVE and
         // CONCUR_UPDATABLE; the updatable cursor is what lets updateInt and updateRow below write
         // the new counter through this same result set.
         PreparedStatement pstm = jdbc.getPreparedStatement(sql.toString(), 1005, 1008);
         pstm.setBigDecimal(1, year);
         ResultSet rset = pstm.executeQuery();
         // No row yet for this year: seed it with ULTCOD 0 and rerun the same query, so the first
         // serial of a year gets counter 1. A second miss is reported as error CORE_E04967.
         if (!rset.next()) {
            rset.close();
            PreparedStatement pstmInsTfpNum = jdbc.getPreparedStatement("INSERT INTO TGFNUMSER (ANO, ULTCOD) VALUES (?, 0)");
            pstmInsTfpNum.setBigDecimal(1, year);
            pstmInsTfpNum.executeUpdate();
            pstmInsTfpNum.close();
            rset = pstm.executeQuery();
            if (!rset.next()) {
               throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04967", new Exception("Não foi possivel iniciar a TGFNUMSER para o ano '" + year + "'"));
            }
         }

         int ultimo = rset.getInt(1);
         // LinkedHashMap keeps the serials in ascending counter order for incluiSerie; null values
         // mean no manufacturer serial.
         Map<String, String> seriesGeradas = new LinkedHashMap();

         for(int i = 0; i < qtd; ++i) {
            ++ultimo;
            serie = buildSerie(ultimo, year, usaDigitoVerificador);
            seriesGeradas.put(serie, null);
         }

         // Writes back the highest counter used; when qtd is 0 the loop does nothing and the
         // unchanged value is written back.
         rset.updateInt(1, ultimo);
         rset.updateRow();
         rset.close();
         pstm.close();
         return seriesGeradas;
      } catch (Exception e) {
         PersistenceException.throwMe(e);
      } finally {
         if (jdbc != null) {
            jdbc.closeSession();
         }

      }

      return null;
   }

   /**
    * Concatenates the numeric year with the counter formatted by StringUtils.stringZero to width
    * 8, then, when enabled, appends two modulo-10 digits, the second computed over the string that
    * already carries the first. For year value 26 and counter 42 with zero padding the base reads
    * 2600000042, and with check digits two more characters follow.
    */
   private static String buildSerie(int ultimo, BigDecimal year, boolean usaDigitoVerificador) {
      String serie = year + StringUtils.stringZero(ultimo, 8, false);
      if (usaDigitoVerificador) {
         serie = serie + StringUtils.modulo10(serie);
         serie = serie + StringUtils.modulo10(serie);
      }

      return serie;
   }

   /**
    * Generates new global serials for a purchase item that has qtdSeries linked but needs qtdNeg.
    * The user must be allowed to change the note, as checked by ControleSerieHelper.podeAlterarNF.
    * The shortfall, (int)qtdNeg - qtdSeries, is drawn from the year counter of dtNeg and linked by
    * incluiSerie. With qtdNeg 10.0 and 4 linked serials, 6 numbers are reserved; a fractional
    * quantity is truncated first, so 2.7 counts as 2.
    */
   public static void gerarSequenciasSeries(DynamicVO itemVO, Timestamp dtNeg, int qtdSeries, double qtdNeg) throws Exception {
      Map<String, String> series = null;
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      ControleSerieHelper serieHelper = new ControleSerieHelper(itemVO);
      if (!serieHelper.podeAlterarNF(AuthenticationInfo.getCurrent().getUserID(), dwfEntityFacade)) {
         throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E04968", new MGEModelException("Sem permissão para alterar esta nota."));
      } else {
         series = getProximosNumeroSerie(dtNeg, (int)qtdNeg - qtdSeries);
         // When a JapeSession is active, the statement names for history and status rows are
         // registered for caching on its outermost handle before incluiSerie runs; without a
         // session the insert goes ahead without this registration.
         JapeSession.SessionHandle hnd = JapeSession.hasCurrentSession() ? JapeSession.getCurrentSession().getTopMostHandle() : null;
         if (hnd != null) {
            hnd.registryStatementCacheTo("HistoricoSerie.INSERT");
            hnd.registryStatementCacheTo("HistoricoSerie.KEYGEN");
            hnd.registryStatementCacheTo("StatusSerie.INSERT");
            hnd.registryStatementCacheTo("StatusSerie.FINDBYPK");
         }

         serieHelper.incluiSerie(series, dwfEntityFacade);
      }
   }

   /**
    * Blocks changing or removing an item when more of its serials are already processed than
    * qtdNeg allows. Sales and sale transfers count status S, other types count C. A count equal to
    * qtdNeg is accepted, so 5 counted against 4 fails with CORE_E04969 while 4 against 4 passes.
    * Errors, including the one raised here, leave through MGEModelException.throwMe, and the JDBC
    * session is closed in finally.
    */
   public static void validaSeriesConfirmadas(DynamicVO itemVO, double qtdNeg, String tipMov, DynamicVO topVO) throws Exception {
      boolean podeAlterar = false;
      NativeSql query = null;
      ResultSet rset = null;
      JdbcWrapper jdbc = null;

      try {
         EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = dwfEntityFacade.getJdbcWrapper();
         query = new NativeSql(jdbc);
         query.appendSql(" SELECT COUNT(SERIE) AS QTDCONF ");
         query.appendSql(" FROM TGFSSE ");
         query.appendSql(" WHERE NUNOTA = :NUNOTA ");
         query.appendSql(" \tAND SEQNOTA = :SEQUENCIA ");
         query.appendSql(" \tAND STATUS = :STATUS ");
         query.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
         query.setNamedParameter("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
         if (!ehNotaVenda(tipMov, topVO) && !ehNotaVendaTransf(tipMov, topVO)) {
            query.setNamedParameter("STATUS", "C");
         } else {
            query.setNamedParameter("STATUS", "S");
         }

         rset = query.executeQuery();
         if (rset.next()) {
            double qtdConf = rset.getDouble("QTDCONF");
            if (!(qtdConf > qtdNeg)) {
               podeAlterar = true;
            }
         }

         if (!podeAlterar) {
            throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E04969", new IllegalArgumentException("Não foi possível alterar/remover o item pois existem mais séries conferidas do que a quantidade negociada."));
         }
      } catch (Exception e) {
         MGEModelException.throwMe(e);
      } finally {
         JdbcWrapper.closeSession(jdbc);
      }

   }

   /**
    * Writes one HistoricoSerie row built from the entity's default value object; nuNota and
    * seqNota may be null, as atualizaHistoricoDeleteSerieGlobal passes when a serial is detached
    * from its note.
    */
   public static void gerarHistorioSerie(String serie, BigDecimal codProd, BigDecimal nuNota, BigDecimal seqNota, String ocorrencia, String status) throws Exception {
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      DynamicVO histVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("HistoricoSerie");
      histVO.setProperty("SERIE", serie);
      histVO.setProperty("CODPROD", codProd);
      histVO.setProperty("NUNOTA", nuNota);
      histVO.setProperty("SEQNOTA", seqNota);
      histVO.setProperty("OCORRENCIA", ocorrencia);
      histVO.setProperty("STATUS", status);
      dwfEntityFacade.createEntity("HistoricoSerie", (EntityVO)histVO);
   }

   /**
    * Before a note is cancelled or deleted, rejects it with CORE_E04970 while any of its serials
    * still sits in one of the statuses chosen for that note type, then unlinks the serials of
    * every item whose product uses global serials. The IN list is built by splicing quoted
    * letters: "T','C" inside the surrounding ('...') yields ('T','C'). Entry notes use E and C,
    * and a type matching no branch keeps the default C.
    */
   public static void removerSeriesNota(DynamicVO cabVO) throws Exception {
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      String tipMov = cabVO.asString("TIPMOV");
      DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
      String status = "C";
      Calendar c = new GregorianCalendar();
      c.setTime(TimeUtils.getNow());
      // Calendar field 5 is DAY_OF_MONTH, so the cut-off is exactly one day before now.
      c.add(5, -1);
      if (!ehNotaEntrada(tipMov, topVO) && !ehNotaDevolucaoVenda(tipMov, topVO)) {
         if (ehNotaDevolucaoCompraTransf(tipMov, topVO)) {
            status = "T','C";
         } else if (ehNotaVendaTransf(tipMov, topVO)) {
            status = "S','T";
         } else if (ehNotaDevolucaoCompra(tipMov, topVO)) {
            status = "D','C";
         } else if (ehNotaDevolucaoVendaTransf(tipMov, topVO)) {
            status = "E','C";
         } else if (ehNotaVenda(tipMov, topVO)) {
            status = "X','S";
         }
      } else {
         status = "E','C";
      }

      // Serials that have a TGFCSE row for this note dated on or after the cut-off are left out of
      // the blocking check.
      String where = "this.NUNOTA = ? AND STATUS IN ('" + status + "') AND this.SERIE NOT IN (SELECT SERIE FROM TGFCSE CAN WHERE CAN.NUNOTA = this.NUNOTA AND CAN.DHALTER >= ? ) ";
      Object[] params = new Object[]{cabVO.asBigDecimal("NUNOTA"), new Timestamp(c.getTimeInMillis())};
      Collection<PersistentLocalEntity> statusSerie = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("StatusSerie", where, params));
      boolean podeCancelarNota = statusSerie.size() == 0;
      if (!podeCancelarNota) {
         throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E04970", new IllegalArgumentException("Antes de cancelar/excluir a nota é necessário conferir todos os itens com série global."));
      } else {
         // Each item whose product uses global serials has all its links removed through
         // removerSeries.
         Collection<DynamicVO> itens = cabVO.asCollection("ItemNota");
         Iterator itemIterator = itens.iterator();

         while(itemIterator.hasNext()) {
            DynamicVO itemVO = (DynamicVO)itemIterator.next();
            if (produtoUsaSerieGlobal(itemVO.asDymamicVO("Produto"))) {
               removerSeries(itemVO, dwfEntityFacade);
            }
         }

      }
   }

   /**
    * Collects every serial linked to the item in SerieProduto, with duplicates collapsing in the
    * HashSet, and hands them to ControleSerieHelper.removeSerie in one call.
    */
   public static void removerSeries(DynamicVO itemVO, EntityFacade dwfFacade) throws Exception {
      ControleSerieHelper serieHelper = new ControleSerieHelper(itemVO);
      FinderWrapper finder = new FinderWrapper("SerieProduto", " this.NUNOTA = ? AND this.SEQUENCIA = ? ", new Object[]{itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA")});
      finder.setMaxResults(-1);
      Collection<DynamicVO> seriesVO = dwfFacade.findByDynamicFinderAsVO(finder);
      Set<String> series = new HashSet();
      Iterator serieIterator = seriesVO.iterator();

      while(serieIterator.hasNext()) {
         DynamicVO serieVO = (DynamicVO)serieIterator.next();
         String serie = serieVO.asString("SERIE");
         series.add(serie);
      }

      serieHelper.removeSerie(series, dwfFacade);
   }

   /**
    * Logs a serial's new state in HistoricoSerie when its SerieProduto link is deleted. The
    * occurrence depends on the note type and on the session flags: cancelling, deleting (where
    * status A separates a serial only typed or suggested from one already processed), or neither,
    * which detaches the row from the note. Purchases mark the serial I; purchase transfers and
    * sales-return transfers set T; purchase returns and sales set E; plain sales returns set X.
    * Other types write no row.
    */
   public static void atualizaHistoricoDeleteSerieGlobal(DynamicVO serieVO) throws Exception {
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      DynamicVO itemVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{serieVO.asBigDecimal("NUNOTA"), serieVO.asBigDecimal("SEQUENCIA")});
      DynamicVO cabVO = itemVO.asDymamicVO("CabecalhoNota");
      DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
      String tipMov = cabVO.asString("TIPMOV");
      String serie = serieVO.asString("SERIE");
      // The flags come from JapeSession properties for the current operation; only the text "S"
      // turns one on.
      boolean cancelando = "S".equals(JapeSession.getProperty("br.com.meldaria.mgecom.centralnotas.NotaSendoCancelada"));
      boolean excluindo = "S".equals(JapeSession.getProperty("br.com.meldaria.mgecom.centralnotas.NotaSendoExcluida"));
      boolean ajusteNotaDenegada = "S".equals(JapeSession.getProperty("br.com.meldaria.mgecom.centralnotas.ajuste.nota.denegada"));
      String ocorrencia = null;
      // The current status is read before the branches overwrite the variable; it matters only
      // when the note is being deleted.
      DynamicVO statusSerieVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("StatusSerie", new Object[]{serie});
      String status = statusSerieVO.asString("STATUS");
      BigDecimal nuNota = itemVO.asBigDecimal("NUNOTA");
      BigDecimal seqNota = itemVO.asBigDecimal("SEQUENCIA");
      if (ehNotaCompra(tipMov, topVO)) {
         ocorrencia = "Canc. Geração do Número";
         status = "I";
         nuNota = null;
         seqNota = null;
      } else if (!ehNotaCompraTransf(tipMov, topVO) && !ehNotaDevolucaoVendaTransf(tipMov, topVO)) {
         if (!ehNotaDevolucaoCompra(tipMov, topVO) && !ehNotaDevolucaoCompraTransf(tipMov, topVO)) {
            if (!ehNotaVenda(tipMov, topVO) && !ehNotaVendaTransf(tipMov, topVO)) {
               if (ehNotaDevolucaoVenda(tipMov, topVO)) {
                  if (cancelando) {
                     ocorrencia = "Cancelamento de Nota";
                  } else if (excluindo) {
                     if ("A".equals(status)) {
                        ocorrencia = "Cancel. de Dig.de Número";
                     } else {
                        ocorrencia = "Exclusão de Nota";
                     }
                  } else {
                     ocorrencia = "Cancel. de Dig.de Número";
                     nuNota = null;
                     seqNota = null;
                  }

                  // Plain sales return: the serial returns to X in every sub-case.
                  status = "X";
               }
            } else {
               if (cancelando) {
                  ocorrencia = "Cancelamento de Nota";
               } else if (excluindo) {
                  if ("A".equals(status)) {
                     ocorrencia = "Cancelamento de Sugestão";
                  } else {
                     ocorrencia = "Exclusão de Nota";
                  }
               } else {
                  ocorrencia = "Cancelamento de Sugestão";
                  nuNota = null;
                  seqNota = null;
               }

               status = "E";
            }
         } else {
            if (cancelando) {
               ocorrencia = "Cancelamento de Nota";
            } else if (excluindo) {
               if ("A".equals(status)) {
                  ocorrencia = "Cancel. de Dig.de Número";
               } else {
                  ocorrencia = "Exclusão de Nota";
               }
            } else {
               ocorrencia = "Cancel. de Dig.de Número";
               nuNota = null;
               seqNota = null;
            }

            status = "E";
         }
      } else {
         if (cancelando) {
            ocorrencia = "Cancelamento de Nota";
         } else if (excluindo) {
            if ("A".equals(status)) {
               ocorrencia = "Cancel. de Dig.de Número";
            } else {
               ocorrencia = "Exclusão de Nota";
            }
         } else {
            ocorrencia = "Cancel. de Dig.de Número";
            nuNota = null;
            seqNota = null;
         }

         status = "T";
      }

      // During a denied-note adjustment its text replaces the chosen occurrence, but the status
      // and note references computed above are kept.
      if (ocorrencia != null) {
         if (ajusteNotaDenegada) {
            ocorrencia = "Ajuste Nota Denegada";
         }

         gerarHistorioSerie(serie, itemVO.asBigDecimal("CODPROD"), nuNota, seqNota, ocorrencia, status);
      }

   }

   /**
    * Validates a serial just linked to an item and logs it with status A. Purchases log a
    * generated number and sales and sale transfers a suggestion. Purchase transfers and
    * sales-return transfers require the serial in transit (T), purchase returns require E and
    * plain sales returns require X, each then logging a typed number. Transfer cases also run
    * validaNroSerieGlobal. A failed requirement raises CORE_E04971 before any history is written.
    */
   public static void validaPostSerieGlobal(DynamicVO serieVO) throws Exception {
      DynamicVO itemVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{serieVO.asBigDecimal("NUNOTA"), serieVO.asBigDecimal("SEQUENCIA")});
      DynamicVO cabVO = itemVO.asDymamicVO("CabecalhoNota");
      DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
      String tipMov = cabVO.asString("TIPMOV");
      String serie = serieVO.asString("SERIE");
      BigDecimal codprod = itemVO.asBigDecimal("CODPROD");
      String ocorrencia = null;
      String msgErro = null;
      if (ehNotaCompra(tipMov, topVO)) {
         ocorrencia = "Geração do Número";
      } else if (!ehNotaVenda(tipMov, topVO) && !ehNotaVendaTransf(tipMov, topVO)) {
         if (ehNotaCompraTransf(tipMov, topVO)) {
            if (!validaStatusAtual(serie, "T")) {
               msgErro = "Para notas de compra com TOP que utilize transferência de produtos com série global, é necessário selecionar uma série que esteja em trânsito.";
            } else {
               validaNroSerieGlobal(serie, codprod);
               ocorrencia = "Digitação do Número";
            }
         } else if (!ehNotaDevolucaoCompra(tipMov, topVO) && !ehNotaDevolucaoCompraTransf(tipMov, topVO)) {
            if (!ehNotaDevolucaoVenda(tipMov, topVO) && !ehNotaDevolucaoCompraTransf(tipMov, topVO)) {
               if (ehNotaDevolucaoVendaTransf(tipMov, topVO)) {
                  // validaNroSerieGlobal still runs when the transit test failed, so its own error
                  // can surface instead of this message.
                  if (!validaStatusAtual(serie, "T")) {
                     msgErro = "Para notas de devolução de venda por transferência de produtos com série global, é necessário selecionar uma série que esteja em trânsito.";
                  }

                  validaNroSerieGlobal(serie, codprod);
                  ocorrencia = "Digitação do Número";
               }
            } else if (!validaStatusAtual(serie, "X")) {
               msgErro = "Para notas de devolução de venda de produtos com série global, é necessário selecionar uma série que esteja expedida.";
            } else {
               ocorrencia = "Digitação do Número";
            }
         } else if (!validaStatusAtual(serie, "E")) {
            msgErro = "Para notas de devolução de compra de produtos com série global, é necessário selecionar uma série que esteja em estoque.";
         } else {
            ocorrencia = "Digitação do Número";
         }
      } else {
         ocorrencia = "Sugestão do número";
      }

      if (msgErro != null) {
         throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E04971", new IllegalArgumentException(msgErro));
      } else {
         if (ocorrencia != null) {
            gerarHistorioSerie(serie, itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), ocorrencia, "A");
         }

      }
   }

   /**
    * Refuses a serial that SerieProduto already links to a different product, listing those
    * product codes in CORE_E04972. The finder already excludes codprod, so any row returned comes
    * from another product and raises the error.
    */
   private static void validaNroSerieGlobal(String serie, BigDecimal codprod) throws Exception {
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      FinderWrapper finder = new FinderWrapper("SerieProduto", " this.SERIE = ? AND this.CODPROD <> ?", new Object[]{serie, codprod});
      Collection<DynamicVO> series = dwfFacade.findByDynamicFinderAsVO(finder);
      if (!series.isEmpty()) {
         Collection<BigDecimal> lisCodProd = new ArrayList();
         Iterator serieIterator = series.iterator();

         while(serieIterator.hasNext()) {
            DynamicVO ser = (DynamicVO)serieIterator.next();
            lisCodProd.add(ser.asBigDecimal("CODPROD"));
         }

         if (!lisCodProd.contains(codprod)) {
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04972", new Exception("Número de Série " + serie + ", já foi utilizado para o produto " + lisCodProd.toString()));
         }
      }

   }

   /**
    * Overload that looks for serials in exactly the given status.
    */
   public static boolean validaStatusSeriesNota(String status, BigDecimal nunota) throws Exception {
      return validaStatusSeriesNota(status, nunota, false);
   }

   public static boolean validaStatusSeriesNota(String status, BigDecimal nunota, boolean diferente) throws Exception {
      boolean podeAlterar = true;
      JdbcWrapper jdbc = null;

      try {
         EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = dwfEntityFacade.getJdbcWrapper();
         NativeSql query = new NativeSql(jdbc);
         query.appendSql(" SELECT 1 ");
         query.appendSql(" FROM ");
         query.appendSql("\tTGFSSE ");
         query.appendSql(" WHERE ");
         query.appendSql("\tSTATUS ");
         // Only the operator is spliced in as text; the status value stays a bound parameter.
         if (diferente) {
            query.appendSql(" <> ");
         } else {
            query.appendSql(" = ");
         }

         query.appendSql("\t:STATUS ");
         query.appendSql(" AND NUNOTA = :NUNOTA ");
         query.appendSql(" AND STATUS NOT IN ('I','B') ");
         query.setNamedParameter("STATUS", status);
         query.setNamedParameter("NUNOTA", nunota);
         ResultSet rset = query.executeQuery();
         if (rset.next()) {
            podeAlterar = false;
         }

         return podeAlterar;
      } finally {
         JdbcWrapper.closeSession(jdbc);
      }
   }

   /**
    * Confirms a note only when none of its serials is still in status A, then writes one history
    * row with the given occurrence and status for each serial linked to each global-serial item.
    */
   public static void gerarHistoricoConfirmarNota(DynamicVO cabVO, String ocorrencia, String status) throws Exception {
      boolean podeConfirmarNota = validaStatusSeriesNota("A", cabVO.asBigDecimal("NUNOTA"));
      if (!podeConfirmarNota) {
         throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E04973", new IllegalArgumentException("Antes de confirmar a nota é necessário conferir todos os itens com série global."));
      } else {
         EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
         Collection<DynamicVO> itens = cabVO.asCollection("ItemNota");
         Iterator itemIterator = itens.iterator();

         while(itemIterator.hasNext()) {
            DynamicVO itemVO = (DynamicVO)itemIterator.next();
            if (produtoUsaSerieGlobal(itemVO.asDymamicVO("Produto"))) {
               FinderWrapper finder = new FinderWrapper("SerieProduto", " this.NUNOTA = ? AND this.SEQUENCIA = ? ", new Object[]{itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA")});
               finder.setMaxResults(-1);
               Collection<DynamicVO> series = dwfFacade.findByDynamicFinderAsVO(finder);
               Iterator serieIterator = series.iterator();

               while(serieIterator.hasNext()) {
                  DynamicVO serie = (DynamicVO)serieIterator.next();
                  gerarHistorioSerie(serie.asString("SERIE"), itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), ocorrencia, status);
               }
            }
         }
      }
   }

   /**
    * Global switch read from the mge.utiliza.numero.serie.global parameter and returned as the
    * primitive unboxed from the stored Boolean.
    */
   public static boolean usaSerieGlobal() throws Exception {
      Boolean usaSerieGlobal = (Boolean)MGECoreParameter.getParameter("mge.utiliza.numero.serie.global");
      return usaSerieGlobal;
   }

   /**
    * Serials stay editable unless global serials are on, the product uses them, and the type is a
    * purchase, a sale, a sale transfer or an order P; that combination returns false.
    */
   public static boolean podeEditarSerie(DynamicVO produtoVO, DynamicVO topVO) throws Exception {
      String tipMov = topVO.asString("TIPMOV");
      return !usaSerieGlobal() ? true : (!produtoUsaSerieGlobal(produtoVO) ? true : (!ehNotaCompra(tipMov, topVO) && !ehNotaVenda(tipMov, topVO) && !ehNotaVendaTransf(tipMov, topVO) && !ehPedidoVenda(tipMov) ? true : false));
   }

   /**
    * Only the exact value S in VALCBGLOBAL counts.
    */
   public static boolean produtoUsaSerieGlobal(DynamicVO produtoVO) throws Exception {
      return "S".equals(produtoVO.asString("VALCBGLOBAL"));
   }

   /**
    * True only when StatusSerie holds the serial and its status equals the given code; a serial
    * with no status row yields false through the caught FinderException.
    */
   public static boolean validaStatusAtual(String serie, String status) throws Exception {
      try {
         DynamicVO statusSerie = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("StatusSerie", serie);
         return status.equals(statusSerie.asString("STATUS"));
      } catch (FinderException ignore) {
         return false;
      }
   }

   /**
    * Fills an item whose origin is the wildcard location with serials from real locations, grouped
    * by location. The first location reuses the existing item: its old links are deleted,
    * CODLOCALORIG and QTDNEG are overwritten and values recalculated. Each further location gets a
    * new item from quebrarItemPorLocal. With 5 needed, 3 found in location 1 and 2 in location 2,
    * the item becomes 3 units in location 1 and a new item holds 2 in location 2.
    */
   private static void tratarLocalCuringa(DynamicVO itemVO, ControleSerieHelper serieHelper, int qtdNegociada, BigDecimal codLocalCuringa) throws Exception {
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      JdbcWrapper jdbc = null;

      try {
         jdbc = dwfEntityFacade.getJdbcWrapper();
         jdbc.openSession();
         Map<BigDecimal, Map<String, String>> locais = getSeriesPorLocal(jdbc, itemVO, qtdNegociada);
         int qtdNegTotal = 0;
         boolean temNovosItens = false;
         boolean usaSerieFabricante = MGECoreParameter.getParameterAsBoolean("com.produto.usa.nro.serie.fabricante");
         PersistentLocalEntity itemEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[]{itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA")});
         if (usaSerieFabricante) {
            usaSerieFabricante = itemVO.asBoolean("Produto.USASERIEFAB");
         }

         Iterator<Map.Entry<BigDecimal, Map<String, String>>> ite = locais.entrySet().iterator();

         while(ite.hasNext()) {
            Map.Entry<BigDecimal, Map<String, String>> entry = ite.next();
            BigDecimal codLocal = entry.getKey();
            Map<String, String> series = entry.getValue();
            int qtdSeriesPorLocal = series.size();
            // A serial stored in the wildcard location itself stops the whole process with
            // CORE_E04974; the comparison uses int values.
            if (codLocal.intValue() == codLocalCuringa.intValue()) {
               throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04974", new Exception(String.format("As séries encontradas estão cadastradas com o local %s que está configurado como curinga.\nNão é possível utilizar este local como curinga, pois o local curinga não pode ser utilizado para armazenar produtos controlados por série.", codLocalCuringa)));
            }

            // The shortfall check against the requested total runs only after all locations have
            // been processed.
            qtdNegTotal += qtdSeriesPorLocal;
            if (itemEntity != null) {
               DynamicVO itemNotaVO = (DynamicVO)itemEntity.getValueObject();
               dwfEntityFacade.removeByCriteria(new FinderWrapper("SerieProduto", "this.NUNOTA = ? AND this.SEQUENCIA = ? ", new Object[]{itemNotaVO.asBigDecimal("NUNOTA"), itemNotaVO.asBigDecimal("SEQUENCIA")}));
               itemNotaVO.setProperty("CODLOCALORIG", codLocal);
               itemNotaVO.setProperty("QTDNEG", BigDecimal.valueOf((long)qtdSeriesPorLocal));
               CentralItemNota centralItemNotaInst = new CentralItemNota();
               centralItemNotaInst.recalcularValores("QTDNEG", itemNotaVO.asBigDecimal("QTDNEG").toString(), itemNotaVO, itemNotaVO.asBigDecimal("NUNOTA"));
               itemEntity.setValueObject((EntityVO)itemNotaVO);
               // Clearing the entity makes every later location take the split branch.
               itemEntity = null;
            } else {
               DynamicVO itemNotaVO = quebrarItemPorLocal(itemVO, codLocal, BigDecimal.valueOf((long)qtdSeriesPorLocal));
               // From here the helper is bound to the new item, so incluiSerie links these serials
               // to it instead of the original.
               serieHelper = new ControleSerieHelper(itemNotaVO);
               temNovosItens = true;
            }

            serieHelper.incluiSerie(series, dwfEntityFacade);
         }

         validaQuantidadeSeries(itemVO, qtdNegTotal, qtdNegociada, (BigDecimal)null);
         if (temNovosItens) {
            // A client event asks the screen to reload the items when splits were created.
            ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.central.itens.refresh.itens", new Element("ignored"));
         }
      } finally {
         JdbcWrapper.closeSession(jdbc);
      }

   }

   /**
    * Suggests in-stock serials for a sale item; the user must be allowed to change the note. When
    * the item's origin location is nonzero and equals the configured wildcard location,
    * tratarLocalCuringa spreads the whole negotiated quantity across real locations. Otherwise
    * only the missing count, (int)qtdNeg - qtdSeries, is taken from the item's own location, or
    * from any location when that is 0.
    */
   public static void sugerirNumerosSeries(DynamicVO itemVO, int qtdSeries, double qtdNeg) throws Exception {
      Map<String, String> series = null;
      int qtdNegociada = (int)qtdNeg;
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      ControleSerieHelper serieHelper = new ControleSerieHelper(itemVO);
      if (!serieHelper.podeAlterarNF(AuthenticationInfo.getCurrent().getUserID(), dwfEntityFacade)) {
         throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E04975", new MGEModelException("Sem permissão para alterar esta nota."));
      } else {
         BigDecimal codLocalCuringa = (BigDecimal)MGECoreParameter.getParameter("com.produto.local.curinga.para.lancamento.pedido");
         if (codLocalCuringa != null && itemVO.asInt("CODLOCALORIG") != 0 && codLocalCuringa.intValue() == itemVO.asInt("CODLOCALORIG")) {
            tratarLocalCuringa(itemVO, serieHelper, qtdNegociada, codLocalCuringa);
         } else {
            series = getProximoSugestaoSerie(itemVO, qtdNegociada - qtdSeries, itemVO.asBigDecimalOrZero("CODLOCALORIG"));
            serieHelper.incluiSerie(series, dwfEntityFacade);
         }

      }
   }

   /**
    * Picks up to qtdNeg in-stock serials for the item's product and company across all locations
    * and groups them by location. The TreeMap orders locations ascending and each inner
    * LinkedHashMap keeps the query's serial order. The given JdbcWrapper is used but not closed
    * here, so the caller owns its session. Manufacturer serials are attached only when both the
    * parameter and the product's USASERIEFAB flag are on.
    */
   public static Map<BigDecimal, Map<String, String>> getSeriesPorLocal(JdbcWrapper jdbc, DynamicVO itemVO, int qtdNeg) throws Exception {
      NativeSql sqlSerieFabricante = null;

      Map<BigDecimal, Map<String, String>> result;
      try {
         NativeSql query = new NativeSql(jdbc);
         // A fixed-name lock serializes callers of this method.
         TXLock.getSingleton().lockResource(NumeroSerieGlobalHelper.class.getName() + "lock-serie-local");
         montaQuerySerie(query, itemVO, (BigDecimal)null);
         // The row cap means only the first qtdNeg serials in serial order are considered.
         query.setMaxRows(qtdNeg);
         ResultSet rset = query.executeQuery();
         boolean usaSerieFabricante = MGECoreParameter.getParameterAsBoolean("com.produto.usa.nro.serie.fabricante");
         if (usaSerieFabricante && itemVO.asBoolean("Produto.USASERIEFAB")) {
            sqlSerieFabricante = getSqlSerieFabricante(jdbc, itemVO.asBigDecimal("CODPROD"));
         }

         Map<BigDecimal, Map<String, String>> locais = new TreeMap();

         while(rset.next()) {
            BigDecimal codLocal = rset.getBigDecimal("LOCAL");
            String serie = rset.getString("SERIE");
            String serieFab = null;
            if (sqlSerieFabricante != null) {
               sqlSerieFabricante.setNamedParameter("SERIE", serie);
               ResultSet rs = sqlSerieFabricante.executeQuery();
               if (rs.next()) {
                  serieFab = rs.getString(1);
               }

               rs.close();
            }

            if (locais.containsKey(codLocal)) {
               Map<String, String> series = (Map)locais.get(codLocal);
               series.put(serie, serieFab);
            } else {
               Map<String, String> series = new LinkedHashMap();
               series.put(serie, serieFab);
               locais.put(codLocal, series);
            }
         }

         result = locais;
      } finally {
         NativeSql.releaseResources(sqlSerieFabricante);
      }

      return result;
   }

   /**
    * Returns up to qtdSeries in-stock serials for the item's product and company, limited to
    * codLocal unless it is null or 0, each mapped to its manufacturer serial or null. Blank
    * serials are skipped, and if fewer than qtdSeries remain validaQuantidadeSeries throws. The
    * lock is taken before the try; the session and the manufacturer query are released in finally.
    */
   public static Map<String, String> getProximoSugestaoSerie(DynamicVO itemVO, int qtdSeries, BigDecimal codLocal) throws Exception {
      JdbcWrapper jdbc = null;
      Map<String, String> series = null;
      BigDecimal codProd = itemVO.asBigDecimal("CODPROD");
      NativeSql sqlSerieFabricante = null;
      // The resource name differs from the one used in getSeriesPorLocal.
      TXLock.getSingleton().lockResource(NumeroSerieGlobalHelper.class.getName() + "lock-serie");

      Map<String, String> result;
      try {
         series = new LinkedHashMap();
         EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = dwfEntityFacade.getJdbcWrapper();
         NativeSql query = new NativeSql(jdbc);
         montaQuerySerie(query, itemVO, codLocal);
         query.setMaxRows(qtdSeries);
         ResultSet rset = query.executeQuery();
         boolean usaSerieFabricante = MGECoreParameter.getParameterAsBoolean("com.produto.usa.nro.serie.fabricante");
         // The lookup statement is prepared whenever the parameter is on, but it is executed only
         // when the product's own USASERIEFAB flag is also true.
         if (usaSerieFabricante) {
            DynamicVO prodVO = itemVO.asDymamicVO("Produto");
            usaSerieFabricante = prodVO.asBoolean("USASERIEFAB");
            sqlSerieFabricante = getSqlSerieFabricante(jdbc, codProd);
         }

         while(rset.next()) {
            String serie = rset.getString("SERIE");
            if (StringUtils.getEmptyAsNull(serie) != null) {
               String serieFab = null;
               if (usaSerieFabricante) {
                  sqlSerieFabricante.setNamedParameter("SERIE", serie);
                  ResultSet rs = sqlSerieFabricante.executeQuery();
                  if (rs.next()) {
                     serieFab = rs.getString(1);
                  }

                  rs.close();
               }

               series.put(serie, serieFab);
            }
         }

         // Only non-blank serials are counted, so blanks returned by the query add to the
         // shortfall.
         validaQuantidadeSeries(itemVO, series.size(), qtdSeries, codLocal);
         result = series;
      } finally {
         NativeSql.releaseResources(sqlSerieFabricante);
         JdbcWrapper.closeSession(jdbc);
      }

      return result;
   }

   /**
    * Builds a reusable manufacturer-serial lookup for one product: CODPROD is bound once, and
    * callers set SERIE and run it per serial, reading at most one row. Callers release it with
    * NativeSql.releaseResources.
    */
   private static NativeSql getSqlSerieFabricante(JdbcWrapper jdbc, BigDecimal codProd) throws Exception {
      NativeSql sql = new NativeSql(jdbc);
      sql.setReuseStatements(true);
      sql.appendSql(" SELECT SERIEFAB ");
      sql.appendSql(" FROM TGFSER ");
      sql.appendSql(" WHERE CODPROD = :CODPROD");
      sql.appendSql("   AND SERIE = :SERIE");
      sql.setNamedParameter("CODPROD", codProd);
      sql.setMaxRows(1);
      return sql;
   }

   /**
    * Throws CORE_E04976 when fewer serials were found than needed, naming the missing count,
    * product, company and, for a nonzero location, the location. Needing 5 with 3 found reports 2
    * missing; equal or more passes silently.
    */
   private static void validaQuantidadeSeries(DynamicVO itemVO, int qtdSeries, int qtdNegociada, BigDecimal codLocal) {
      if (qtdSeries < qtdNegociada) {
         String descrProd = itemVO.asString("Produto.DESCRPROD");
         String nomeEmpresa = itemVO.asString("Empresa.NOMEFANTASIA");
         String msgLocal = "";
         BigDecimal codProd = itemVO.asBigDecimal("CODPROD");
         BigDecimal codEmp = itemVO.asBigDecimal("CODEMP");
         if (codLocal != null && codLocal.intValue() != 0) {
            String descrLocal = itemVO.asString("LocalFinanceiro.DESCRLOCAL");
            msgLocal = String.format(", Local \"%s - %s\"", codLocal, descrLocal);
         }

         throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E04976", new IllegalArgumentException(String.format("Faltam %d séries disponíveis para produto \"%s - %s\" %s e Empresa \"%s - %s\"", qtdNegociada - qtdSeries, codProd, descrProd, msgLocal, codEmp, nomeEmpresa)));
      }
   }

   /**
    * Creates a new item in the same note as a clone of itemVO with another location and quantity.
    * Primary key and SEQUENCIA are cleared before createEntity persists the clone; values are
    * recalculated against the original item's QTDNEG, and the persisted value object is returned
    * so serials can be linked to it.
    */
   public static DynamicVO quebrarItemPorLocal(DynamicVO itemVO, BigDecimal newLocal, BigDecimal newQtd) throws Exception {
      DynamicVO newItemVO = itemVO.buildClone();
      newItemVO.setPrimaryKey((Object[])null);
      newItemVO.setProperty("SEQUENCIA", (Object)null);
      newItemVO.setProperty("CODLOCALORIG", newLocal);
      newItemVO.setProperty("QTDNEG", newQtd);
      CentralItemNota centralItemNotaInst = new CentralItemNota();
      centralItemNotaInst.recalcularValores("QTDNEG", itemVO.asBigDecimal("QTDNEG").toString(), newItemVO, itemVO.asBigDecimal("NUNOTA"));
      PersistentLocalEntity persistentItemNota = EntityFacadeFactory.getDWFFacade().createEntity("ItemNota", (EntityVO)newItemVO);
      return (DynamicVO)persistentItemNota.getValueObject();
   }

   /**
    * Returns the location holding the given serial in stock for the product and company, or null
    * when the query finds no row.
    */
   public static BigDecimal getLocalOrigemSerie(String serie, BigDecimal codProd, BigDecimal codEmp) throws Exception {
      BigDecimal codLocal = null;
      JdbcWrapper jdbcWrapper = null;

      try {
         jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
         NativeSql sql = new NativeSql(jdbcWrapper);
         montaQuerySerie(sql, codProd, codEmp, (BigDecimal)null, serie);
         ResultSet rs = sql.executeQuery();
         if (rs.next()) {
            codLocal = rs.getBigDecimal("LOCAL");
         }
      } finally {
         JdbcWrapper.closeSession(jdbcWrapper);
      }

      return codLocal;
   }

   /**
    * Takes product and company from the item, with no specific serial.
    */
   private static void montaQuerySerie(NativeSql query, DynamicVO itemVO, BigDecimal codLocal) {
      montaQuerySerie(query, itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODEMP"), codLocal, (String)null);
   }

   /**
    * Appends the in-stock serial query: status E in TGFSSE, positive stock in VGFSER, the given
    * product and company, and a location whose VALESTINDEP is N. The location filter is added only
    * for a non-null, nonzero codLocal. Without a serial, damaged serials (AVARIADO = S) are
    * excluded and rows come ordered by serial; with one, only that serial is matched.
    */
   private static void montaQuerySerie(NativeSql query, BigDecimal codProd, BigDecimal codEmp, BigDecimal codLocal, String serie) {
      query.appendSql(" SELECT");
      query.appendSql("\tSSE.SERIE AS SERIE, ");
      query.appendSql("\tSER.CODLOCAL AS LOCAL ");
      query.appendSql(" FROM ");
      query.appendSql("\tTGFSSE SSE, ");
      query.appendSql("\tVGFSER SER, ");
      query.appendSql("\tTGFLOC LOC ");
      query.appendSql(" WHERE ");
      query.appendSql("\tSSE.SERIE = SER.SERIE ");
      query.appendSql("   AND SER.ATUAlESTOQUE > 0");
      query.appendSql("   AND SSE.STATUS = :STATUS ");
      query.appendSql("   AND SER.CODPROD = :CODPROD ");
      query.appendSql("   AND SER.CODEMP = :CODEMP ");
      query.appendSql("   AND LOC.CODLOCAL = SER.CODLOCAL ");
      query.appendSql("   AND LOC.VALESTINDEP = 'N' ");
      if (codLocal != null && codLocal.intValue() != 0) {
         query.appendSql("   AND SER.CODLOCAL = :CODLOCAL ");
         query.setNamedParameter("CODLOCAL", codLocal);
      }

      if (serie == null) {
         query.appendSql("   AND NOT EXISTS(SELECT 1 ");
         query.appendSql("              FROM TGFSER SERIE ");
         query.appendSql("              WHERE SERIE.AVARIADO = 'S' ");
         query.appendSql("                AND SERIE.SERIE = SER.SERIE)");
         query.appendSql(" ORDER BY 1 ");
      } else {
         query.appendSql("   AND SER.SERIE = :SERIE ");
         query.setNamedParameter("SERIE", serie);
      }

      // STATUS, CODPROD and CODEMP are bound after the text is complete; CODLOCAL and SERIE were
      // bound where their clauses were added.
      query.setNamedParameter("STATUS", "E");
      query.setNamedParameter("CODPROD", codProd);
      query.setNamedParameter("CODEMP", codEmp);
   }

   /**
    * Drops linked serials from the end until the count fits qtdNeg. It first runs
    * validaSeriesConfirmadas with the item's QTDNEG, sorts seriesVO in place by serial text, and
    * walks down from the highest serial. Every visited serial joins the removal set, but only
    * those not in status C lower the count. With 5 serials, qtdNeg 3 and none in C, the two
    * highest are removed.
    */
   public static void removerQuantidadeSeries(DynamicVO itemVO, int qtdSeries, double qtdNeg, List<DynamicVO> seriesVO, String tipMov, DynamicVO topVO) throws Exception {
      validaSeriesConfirmadas(itemVO, itemVO.asBigDecimal("QTDNEG").doubleValue(), tipMov, topVO);
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      // String comparison, so the order is lexicographic; digit strings of equal length sort as
      // numbers.
      Collections.sort(seriesVO, new Comparator<DynamicVO>() {
         @Override
         public int compare(DynamicVO vo1, DynamicVO vo2) {
            return vo1.asString("SERIE").compareTo(vo2.asString("SERIE"));
         }
      });
      Set<String> series = new HashSet();
      int i = qtdSeries;

      // qtdNeg is a double, so a fractional quantity such as 2.5 keeps removing until the count
      // reaches 2.
      while(qtdSeries > qtdNeg) {
         String serie = ((DynamicVO)seriesVO.get(i - 1)).asString("SERIE");
         boolean podeRemover = !validaStatusAtual(serie, "C");
         if (podeRemover) {
            --qtdSeries;
         }

         series.add(serie);
         --i;
      }

      ControleSerieHelper serieHelper = new ControleSerieHelper(itemVO);
      serieHelper.removeSerie(series, dwfEntityFacade);
   }

   /**
    * Stops at the first item whose product uses global serials; an empty item collection yields
    * false.
    */
   public static boolean notaPossuiProdutosComSerieGlobal(DynamicVO cabVO) throws Exception {
      Collection<DynamicVO> itens = cabVO.asCollection("ItemNota");
      boolean result = false;
      Iterator itemIterator = itens.iterator();

      while(itemIterator.hasNext()) {
         DynamicVO itemVO = (DynamicVO)itemIterator.next();
         if (produtoUsaSerieGlobal(itemVO.asDymamicVO("Produto"))) {
            result = true;
            break;
         }
      }

      return result;
   }

   /**
    * When the item names a reserved serial in NRSERIERESERVA, refuses it with CORE_E04977 if
    * another pending item, in a different note or at another sequence of the same note, reserves
    * the same serial; the message names that item's note number.
    */
   public static void validarSeriePendente(DynamicVO itemVO) throws Exception {
      String serieEspecifica = itemVO.asString("NRSERIERESERVA");
      if (StringUtils.getEmptyAsNull(serieEspecifica) != null) {
         FinderWrapper finder = new FinderWrapper("ItemNota", " this.NRSERIERESERVA = ? AND this.PENDENTE = 'S' AND (this.NUNOTA <> ? OR (this.NUNOTA = ? AND this.SEQUENCIA <> ? ))", new Object[]{serieEspecifica, itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA")});
         Collection<DynamicVO> itensVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
         if (!itensVO.isEmpty()) {
            DynamicVO otherItemVO = (DynamicVO)itensVO.iterator().next();
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04977", new Exception(String.format("Não é possível comercializar a série %s pois ela está reservada para o pedido %s.", serieEspecifica, otherItemVO.asBigDecimal("NUNOTA"))));
         }
      }

   }

   /**
    * Uses the item's own reserved serial, if any.
    */
   public static void ajustarSeries(DynamicVO itemVO) throws Exception {
      ajustarSeries(itemVO, itemVO.asString("NRSERIERESERVA"));
   }

   /**
    * Reconciles an item's linked serials with its quantity for global-serial products. Without a
    * specific serial, and when ATUALEST is found within E-B, it removes surplus serials, generates
    * the shortfall on purchases or suggests it on sales and sale transfers. With a specific
    * serial, the quantity must be exactly 1 and the serial in stock; existing links are removed
    * and, for stock-moving sales, that single serial is linked.
    */
   public static void ajustarSeries(DynamicVO itemVO, String serieEspecifica) throws Exception {
      DynamicVO prodVO = itemVO.asDymamicVO("Produto");
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      if (produtoUsaSerieGlobal(prodVO)) {
         DynamicVO cabVO = itemVO.asDymamicVO("CabecalhoNota");
         DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
         String tipMov = cabVO.asString("TIPMOV");
         if (StringUtils.getEmptyAsNull(serieEspecifica) == null) {
            // indexOf tests whether the value occurs in the text E-B, so E and B both pass.
            if ("E-B".indexOf(topVO.asString("ATUALEST")) > -1) {
               List<DynamicVO> series = new ArrayList();
               FinderWrapper finder = new FinderWrapper("SerieProduto", " this.NUNOTA = ? AND this.SEQUENCIA = ? ", new Object[]{itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA")});
               finder.setMaxResults(-1);
               Collection<DynamicVO> seriesVO = dwfEntityFacade.findByDynamicFinderAsVO(finder);
               series.addAll(seriesVO);
               int qtdSeries = series.size();
               double qtdNeg = itemVO.asBigDecimal("QTDNEG").doubleValue();
               // When qtdNeg equals the linked count, the purchase path still runs but reserves
               // zero numbers.
               if (qtdNeg < (double)qtdSeries) {
                  removerQuantidadeSeries(itemVO, qtdSeries, qtdNeg, series, tipMov, topVO);
               } else if (ehNotaCompra(tipMov, topVO)) {
                  gerarSequenciasSeries(itemVO, cabVO.asTimestamp("DTNEG"), qtdSeries, qtdNeg);
               } else if (ehNotaVenda(tipMov, topVO) || ehNotaVendaTransf(tipMov, topVO)) {
                  sugerirNumerosSeries(itemVO, qtdSeries, qtdNeg);
               }
            }
         } else {
            // Exact comparison with 1.0; any other quantity is refused with CORE_E04978.
            if (itemVO.asDouble("QTDNEG") != 1.0D) {
               throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04978", new Exception("Ao comercializar uma série expcífica a quantidade negociada deve ser 1."));
            }

            if (!validaStatusAtual(serieEspecifica, "E")) {
               throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04979", new Exception(String.format("A série %s não se encontra em estoque e não é possível comercializá-la.", serieEspecifica)));
            }

            ControleSerieHelper serieHelper = new ControleSerieHelper(itemVO);
            // Links are removed for every note type; only the condition below decides whether the
            // specific serial is linked again.
            dwfEntityFacade.removeByCriteria(new FinderWrapper("SerieProduto", "this.NUNOTA = ? AND this.SEQUENCIA = ? ", new Object[]{itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA")}));
            if ("E-B".indexOf(topVO.asString("ATUALEST")) > -1 && (ehNotaVenda(tipMov, topVO) || ehNotaVendaTransf(tipMov, topVO))) {
               Map<String, String> series = new HashMap();
               String serieFab = null;
               boolean usaSerieFabricante = MGECoreParameter.getParameterAsBoolean("com.produto.usa.nro.serie.fabricante");
               if (usaSerieFabricante && prodVO.asBoolean("USASERIEFAB")) {
                  serieFab = getSerieFabricante(serieEspecifica, itemVO.asBigDecimal("CODPROD"));
               }

               series.put(serieEspecifica, serieFab);
               serieHelper.incluiSerie(series, dwfEntityFacade);
            }
         }
      }

   }

   /**
    * One-off manufacturer-serial lookup in its own session; returns null when TGFSER has no row
    * for the product and serial.
    */
   private static String getSerieFabricante(String serie, BigDecimal codProd) throws Exception {
      JdbcWrapper jdbc = null;
      String serieFab = null;

      try {
         jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
         jdbc.openSession();
         NativeSql sql = getSqlSerieFabricante(jdbc, codProd);
         sql.setNamedParameter("SERIE", serie);
         ResultSet rs = sql.executeQuery();
         if (rs.next()) {
            serieFab = rs.getString(1);
         }

         rs.close();
         NativeSql.releaseResources(sql);
      } finally {
         JdbcWrapper.closeSession(jdbc);
      }

      return serieFab;
   }

   /**
    * The type predicates pair the TIPMOV letter with the TRANSFCBGLOBAL flag: C purchases, V
    * sales, E purchase returns and D sales returns, each split into plain and transfer variants by
    * whether the flag is S.
    */
   public static boolean ehNotaCompra(String tipMov, DynamicVO topVO) {
      return "C".equals(tipMov) && !"S".equals(topVO.asString("TRANSFCBGLOBAL"));
   }

   public static boolean ehNotaCompraTransf(String tipMov, DynamicVO topVO) {
      return "C".equals(tipMov) && "S".equals(topVO.asString("TRANSFCBGLOBAL"));
   }

   public static boolean ehNotaVenda(String tipMov, DynamicVO topVO) {
      return "V".equals(tipMov) && !"S".equals(topVO.asString("TRANSFCBGLOBAL"));
   }

   public static boolean ehNotaVendaTransf(String tipMov, DynamicVO topVO) {
      return "V".equals(tipMov) && "S".equals(topVO.asString("TRANSFCBGLOBAL"));
   }

   /**
    * Order check on TIPMOV alone; the transfer flag is not consulted.
    */
   public static boolean ehPedidoVenda(String tipMov) {
      return "P".equals(tipMov);
   }

   public static boolean ehNotaDevolucaoCompra(String tipMov, DynamicVO topVO) {
      return "E".equals(tipMov) && !"S".equals(topVO.asString("TRANSFCBGLOBAL"));
   }

   public static boolean ehNotaDevolucaoCompraTransf(String tipMov, DynamicVO topVO) {
      return "E".equals(tipMov) && "S".equals(topVO.asString("TRANSFCBGLOBAL"));
   }

   public static boolean ehNotaDevolucaoVenda(String tipMov, DynamicVO topVO) {
      return "D".equals(tipMov) && !"S".equals(topVO.asString("TRANSFCBGLOBAL"));
   }

   public static boolean ehNotaDevolucaoVendaTransf(String tipMov, DynamicVO topVO) {
      return "D".equals(tipMov) && "S".equals(topVO.asString("TRANSFCBGLOBAL"));
   }

   /**
    * The adjustment variants add COMPLEMENTO = A to the plain purchase or sale test.
    */
   public static boolean ehNotaCompraAjuste(String tipMov, DynamicVO topVO) {
      return ehNotaCompra(tipMov, topVO) && "A".equals(topVO.asString("COMPLEMENTO"));
   }

   public static boolean ehNotaVendaAjuste(String tipMov, DynamicVO topVO) {
      return ehNotaVenda(tipMov, topVO) && "A".equals(topVO.asString("COMPLEMENTO"));
   }

   /**
    * Entries are C or D movements in either variant, and exits in ehNotaSaida are V or E in either
    * variant.
    */
   public static boolean ehNotaEntrada(String tipMov, DynamicVO topVO) {
      return ehNotaCompra(tipMov, topVO) || ehNotaCompraTransf(tipMov, topVO) || ehNotaDevolucaoVenda(tipMov, topVO) || ehNotaDevolucaoVendaTransf(tipMov, topVO);
   }

   public static boolean ehNotaSaida(String tipMov, DynamicVO topVO) {
      return ehNotaVenda(tipMov, topVO) || ehNotaVendaTransf(tipMov, topVO) || ehNotaDevolucaoCompra(tipMov, topVO) || ehNotaDevolucaoCompraTransf(tipMov, topVO);
   }
}
