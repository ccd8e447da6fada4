/*
 * Creates and updates fixed-asset records (Imobilizado entities) for a note item and links them to
 * the note, and computes each asset's depreciation and acquisition values from the item's prices
 * and taxes. atualizaImobilizado opens the sessions and loads the configuration parameters. It
 * removes the assets listed for deletion, then routes on the ATUALBEM code to the purchase,
 * transfer, return, sale-return or write-off flow. Each flow stamps the asset and writes a Local
 * row and a BemNotafiscal row. The purchase flow calls calcularValoresImobilizado, which uses
 * cabVo, jdbcWrapper and the per-sequence caches of ICMS, PIS, COFINS and product values kept in
 * the instance; callers of the public calculation or write-off methods must set these first
 * through carregarNota and the setters.
 */
package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.InstanceNotFoundException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.impostos.DadosCalculoDifICMS;
import br.com.meldaria.modelcore.comercial.impostos.DadosImpostoItemNota;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.util.CentralNotaBemUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.ejb.FinderException;

/**
 * Fields hold per-run state: configuration parameters, the open session and facade, the loaded
 * note header, and caches keyed by item SEQUENCIA without the note number.
 */
public class ImobilizadoHelper {
   /**
    * Parameter mge.valor.aquisicao.sem.imposto; with CALCVLRAQUISBEM 0 it chooses between the
    * value net of own ICMS and the value including the ICMS differentials.
    */
   private Boolean consideraVlrAquisicaoSemImposto;
   /**
    * Parameter contab.subtrai.credito.icmp.ciap; with CALCVLRAQUISBEM 0 it sets the acquisition
    * value to the depreciation value net of CIAP credits, and it cannot be on together with
    * consideraVlrAquisicaoSemImposto in that mode.
    */
   private Boolean subCredICMSCiap;
   private Boolean isGERDIFICMSEMST;
   /**
    * Months in the CIAP window, added to the month start of the entry date to get DTFIMREFCIAP.
    */
   private int qtdMesesCiap;
   /**
    * Threshold compared in whole units against the depreciation value to set TEMDEPRECIACAO.
    */
   private BigDecimal vlrMinAquisicaoDepreciacao;
   /**
    * atualizaImobilizado opens hnd and jdbcWrapper and closes them in its finally block;
    * entityFacade and jdbcWrapper can also be injected through the setters for the public methods
    * that use them.
    */
   private JapeSession.SessionHandle hnd = null;
   private EntityFacade entityFacade = null;
   private JdbcWrapper jdbcWrapper = null;
   /**
    * Lets calcularValoresImobilizado load the parameters itself when it is called without
    * atualizaImobilizado.
    */
   private boolean parametroIniciado = false;
   /**
    * Note header used by the tax helpers; carregarNota sets it, and so does the purchase flow from
    * the item's note.
    */
   private DynamicVO cabVo;
   /**
    * getImpostosHelpper rebuilds this helper whenever its note number differs from cabVo's.
    */
   private ImpostosHelpper impostosHelpper = null;
   /**
    * Per-unit PIS plus COFINS discount for the item in seqAnteriorItem, recomputed only when the
    * item sequence changes.
    */
   private BigDecimal descPISCOFINSDep = BigDecimal.ZERO;
   /**
    * Rounding remainders of the per-unit PIS and COFINS (total minus per-unit times quantity);
    * calcularValoresImobilizado raises a negative remainder by 0.01 for each asset, spreading the
    * overshoot over successive assets of the same item.
    */
   private BigDecimal difPISDep = BigDecimal.ZERO;
   private BigDecimal difCOFINSDep = BigDecimal.ZERO;
   /**
    * Sequence whose discount is held in descPISCOFINSDep; because it starts at zero, the first
    * item with a non-zero sequence triggers a computation.
    */
   private BigDecimal seqAnteriorItem = BigDecimal.ZERO;
   /**
    * Last PIS/COFINS exclusion code: S or B enables the discount, N means none.
    */
   private String excluirPISCOFINSDep = "N";
   /**
    * Caches keyed by item SEQUENCIA: ICMS totals, product value breakdowns, and the PIS and COFINS
    * sums read from TGFDIN.
    */
   private HashMap<BigDecimal, ValoresIcms> mapValoresIcms = new HashMap();
   private HashMap<BigDecimal, CentralNotaBemUtil.ValoresProduto> mapValoresProduto = new HashMap();
   private HashMap<BigDecimal, BigDecimal> mapValorPis = new HashMap();
   private HashMap<BigDecimal, BigDecimal> mapValorCofins = new HashMap();

   /**
    * Set this before calling calcularValoresImobilizado outside atualizaImobilizado, because its
    * CIAP branch queries through this wrapper.
    */
   public void setJdbcWrapper(JdbcWrapper jdbcWrapper) {
      this.jdbcWrapper = jdbcWrapper;
   }

   /**
    * Sets the note header and pre-loads the ICMS cache for all of its items: sequence zero makes
    * the query's (:SEQUENCIA = 0 OR ...) filter match every sequence, and each row is stored under
    * its own sequence.
    */
   public void carregarNota(DynamicVO cabVo) throws Exception {
      this.cabVo = cabVo;
      this.getValoresIcms(cabVo.asBigDecimal("NUNOTA"), BigDecimal.ZERO);
   }

   /**
    * Returns a tax helper loaded with cabVo; it creates one on first use and replaces it when
    * cabVo now carries a different NUNOTA.
    */
   private ImpostosHelpper getImpostosHelpper() throws Exception {
      if (this.impostosHelpper == null || this.impostosHelpper.getNotaVO().asBigDecimal("NUNOTA").compareTo(this.cabVo.asBigDecimal("NUNOTA")) != 0) {
         this.impostosHelpper = new ImpostosHelpper();
         this.impostosHelpper.carregarNota(this.cabVo);
      }

      return this.impostosHelpper;
   }

   /**
    * Computes the item's value breakdown once per sequence: the indices come from the whole note
    * header and the operation's SOMASUBST flag, the item values are derived from them, and the
    * result is cached.
    */
   private CentralNotaBemUtil.ValoresProduto getValoresProduto(DynamicVO topVO, DynamicVO itemNotaVO, EntityFacade entityFacade) throws Exception {
      CentralNotaBemUtil.ValoresProduto result = null;
      if (this.mapValoresProduto.containsKey(itemNotaVO.asBigDecimal("SEQUENCIA"))) {
         result = this.mapValoresProduto.get(itemNotaVO.asBigDecimal("SEQUENCIA"));
      } else {
         CentralNotaBemUtil.Indices indices = CentralNotaBemUtil.calculaIndices(this.cabVo, topVO.asBoolean("SOMASUBST"), entityFacade, true);
         result = CentralNotaBemUtil.calcularValoresProduto(itemNotaVO, indices, entityFacade);
         this.mapValoresProduto.put(itemNotaVO.asBigDecimal("SEQUENCIA"), result);
      }

      return result;
   }

   /**
    * Opens a JapeSession without timeout and a JDBC session with query timeout 0, then routes by
    * ATUALBEM: C is purchase, B or 1 is write-off, T is transfer, D is return, E is sale return,
    * and any other code changes nothing. The finally block closes both sessions on every path,
    * including exceptions.
    */
   public void atualizaImobilizado(ImobilizadoHelper.ParamImobilizado paramImobilizado) throws Exception {
      try {
         this.hnd = JapeSession.open();
         this.hnd.setCanTimeout(false);
         this.entityFacade = EntityFacadeFactory.getDWFFacade();
         this.jdbcWrapper = this.entityFacade.getJdbcWrapper();
         this.jdbcWrapper.setQueryTimeout(0);
         this.jdbcWrapper.openSession();
         // A null request only opens and closes the sessions.
         if (paramImobilizado != null) {
            this.inicializaParametros();
            // Deletions run before the additions below, so links removed here can be written again
            // in the same call.
            if (paramImobilizado.getBensDeletados() != null) {
               this.deletarBens(paramImobilizado);
            }

            if (paramImobilizado.getBens() != null) {
               if ("C".equals(paramImobilizado.getAtualBem())) {
                  this.atualizarCompraImobilizado(paramImobilizado);
               } else if (!"B".equals(paramImobilizado.getAtualBem()) && !"1".equals(paramImobilizado.getAtualBem())) {
                  if ("T".equals(paramImobilizado.getAtualBem())) {
                     this.atualizarTransferenciaImobilizado(paramImobilizado);
                  } else if ("D".equals(paramImobilizado.getAtualBem())) {
                     this.atualizarRetornoImobilizado(paramImobilizado);
                  } else if ("E".equals(paramImobilizado.getAtualBem())) {
                     this.atualizarDevolucaoVendaBensImobilizado(paramImobilizado);
                  }
               } else {
                  this.atualizarBaixaImobilizado(paramImobilizado);
               }
            }

            return;
         }
      } finally {
         JapeSession.close(this.hnd);
         JdbcWrapper.closeSession(this.jdbcWrapper);
      }

   }

   /**
    * For each deleted asset, removes its invoice link by the four-part key, and removes this
    * note's Local rows whose DTENTRADA equals the asset's depreciation start, the date
    * inserirLocalImobilizado tries first.
    */
   private void deletarBens(ImobilizadoHelper.ParamImobilizado paramImobilizado) throws Exception {
      EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
      Iterator iterator = paramImobilizado.getBensDeletados().iterator();

      while(iterator.hasNext()) {
         Bem bem = (Bem)iterator.next();

         try {
            entityFacade.removeEntity("BemNotafiscal", new Object[]{paramImobilizado.getNunota(), paramImobilizado.getSequencia(), bem.getCodBem(), paramImobilizado.getCodProd()});
            entityFacade.removeByCriteria(new FinderWrapper("Local", "this.NUNOTA = ? AND this.CODPROD = ? AND this.CODBEM = ? AND this.DTENTRADA = ?", new Object[]{paramImobilizado.getNunota(), paramImobilizado.getCodProd(), bem.getCodBem(), bem.getDtInicioDep()}));
         } catch (Exception e) {
            // A row that is already gone is not an error, so the loop goes on to the next asset;
            // any other failure aborts the loop and is rethrown.
            if (!ExceptionIterator.isCausedBy(e, InstanceNotFoundException.class)) {
               throw e;
            }
         }
      }
   }

   /**
    * Static cleanup for a note. When the note's operation has ATUALBEM T and its contract has
    * LOCACAOBEM S, it deletes the TCSBLO rows of that contract dated at the note's date for every
    * asset linked to the note in TCIIBE. Any other note changes nothing.
    */
   public static void removerBensLocacao(DynamicVO cabVO) throws Exception {
      JdbcWrapper jdbc = null;
      NativeSql nSql = null;

      try {
         jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
         nSql = new NativeSql(jdbc);
         nSql.appendSql(" SELECT C.NUMCONTRATO, T.ATUALBEM, nullvalue(CON.LOCACAOBEM, 'N') AS LOCACAOBEM, ");
         // The date matched against TCSBLO.DTINICIO is DTREMRET when it is set, otherwise DTNEG.
         nSql.appendSql(" (CASE WHEN C.DTREMRET  IS NOT NULL THEN C.DTREMRET ELSE C.DTNEG END) AS DTNEG ");
         // The left join keeps notes without a contract; nullvalue then gives N, so the check
         // below fails for them.
         nSql.appendSql("     FROM TGFCAB C LEFT JOIN TCSCON CON ON CON.NUMCONTRATO = C.NUMCONTRATO, TGFTOP T ");
         nSql.appendSql("          WHERE C.NUNOTA = :NUNOTA            ");
         nSql.appendSql("          \tAND C.CODTIPOPER = T.CODTIPOPER   ");
         // Joining on both CODTIPOPER and DHTIPOPER picks the operation version the note
         // references.
         nSql.appendSql("          \tAND C.DHTIPOPER = T.DHALTER       ");
         nSql.setNamedParameter("NUNOTA", cabVO.getProperty("NUNOTA"));
         ResultSet rs = nSql.executeQuery();
         // Only the first row is examined.
         if (rs.next() && "S".equals(rs.getString("LOCACAOBEM")) && "T".equals(rs.getString("ATUALBEM"))) {
            BigDecimal numContrato = rs.getBigDecimal("NUMCONTRATO");
            Timestamp dtNeg = rs.getTimestamp("DTNEG");
            nSql = new NativeSql(jdbc);
            nSql.appendSql(" SELECT IIBE.CODPROD,IIBE.CODBEM               ");
            nSql.appendSql(" \tFROM TCIIBE IIBE INNER JOIN TCSBLO BLO ON  ");
            nSql.appendSql(" \tIIBE.CODPROD = BLO.CODPROD AND IIBE.CODBEM = BLO.CODBEM ");
            nSql.appendSql(" \tWHERE IIBE.NUNOTA = :NUNOTA                ");
            nSql.appendSql(" \t\tAND BLO.NUMCONTRATO = :NUMCONTRATO_NF  ");
            nSql.appendSql(" \t\tAND BLO.DTINICIO = :DTNEG  ");
            nSql.setNamedParameter("NUNOTA", cabVO.getProperty("NUNOTA"));
            nSql.setNamedParameter("NUMCONTRATO_NF", numContrato);
            nSql.setNamedParameter("DTNEG", dtNeg);

            // The DELETE built in each pass runs as the loop's update step, before rs.next() moves
            // to the next asset; rs keeps reading the select's results while nSql is reassigned,
            // and finally releases the last statement built.
            for(rs = nSql.executeQuery(); rs.next(); nSql.executeUpdate()) {
               nSql = new NativeSql(jdbc);
               nSql.appendSql(" DELETE FROM TCSBLO       ");
               nSql.appendSql(" WHERE CODPROD = :CODPROD ");
               nSql.appendSql("   AND CODBEM  = :CODBEM  ");
               nSql.appendSql("   AND NUMCONTRATO = :NUMCONTRATO_NF ");
               nSql.appendSql("   AND DTINICIO    = :DTNEG          ");
               nSql.setNamedParameter("CODPROD", rs.getBigDecimal("CODPROD"));
               nSql.setNamedParameter("CODBEM", rs.getString("CODBEM"));
               nSql.setNamedParameter("NUMCONTRATO_NF", numContrato);
               nSql.setNamedParameter("DTNEG", dtNeg);
            }
         }
      } finally {
         NativeSql.releaseResources(nSql);
         JdbcWrapper.closeSession(jdbc);
      }

   }

   /**
    * Loads the configuration parameters into fields and sets parametroIniciado last, so a failure
    * partway leaves the flag false and the next calculation tries again.
    */
   private void inicializaParametros() throws Exception {
      this.consideraVlrAquisicaoSemImposto = MGECoreParameter.getParameterAsBoolean("mge.valor.aquisicao.sem.imposto");
      this.qtdMesesCiap = ((BigDecimal)MGECoreParameter.getParameter("com.qtd.meses.ciap")).intValue();
      this.vlrMinAquisicaoDepreciacao = (BigDecimal)MGECoreParameter.getParameter("com.vlr.min.aquisicao.depreciacao.bem");
      this.subCredICMSCiap = (Boolean)MGECoreParameter.getParameter("contab.subtrai.credito.icmp.ciap");
      this.isGERDIFICMSEMST = MGECoreParameter.getParameterAsBoolean("liv.gera.aliq.consumo.imob.sem.st");
      this.parametroIniciado = true;
   }

   /**
    * Handles ATUALBEM D. For each new asset whose record exists, it checks the code, the product
    * and validarNumContrato, and requires that no equal or later return note is recorded. It then
    * clears the contract, stores this note in NUNOTADEV and writes the Local and link rows. Assets
    * that fail the checks get no rows, and a missing record is skipped through the FinderException
    * catch.
    */
   private void atualizarRetornoImobilizado(ImobilizadoHelper.ParamImobilizado paramImobilizado) throws Exception {
      DynamicVO cabVO = (DynamicVO)this.entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{paramImobilizado.getNunota()});
      DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
      Iterator iterator = paramImobilizado.getBens().iterator();

      while(iterator.hasNext()) {
         Bem bem = (Bem)iterator.next();
         if (bem.bemEhNovo) {
            try {
               PersistentLocalEntity imobilizadoEntity = this.entityFacade.findEntityByPrimaryKey("Imobilizado", new Object[]{bem.getCodBem(), paramImobilizado.getCodProd()});
               DynamicVO imobilizadoVO = (DynamicVO)imobilizadoEntity.getValueObject();
               // A NUNOTADEV of zero, or one lower than this note, lets the return be recorded; an
               // equal or higher number leaves the asset untouched.
               if (bem.getCodBem().equals(imobilizadoVO.asString("CODBEM")) && !"<TODOS>".equals(imobilizadoVO.asString("CODBEM")) && this.validarNumContrato(paramImobilizado.getAtualBem(), topVO.asString("INFCONTRATO"), imobilizadoVO.asBigDecimal("NUMCONTRATO"), cabVO.asBigDecimal("CODPARCDEST")) && imobilizadoVO.asLong("CODPROD") == paramImobilizado.getCodProd().longValue() && (imobilizadoVO.asInt("NUNOTADEV") == 0 || imobilizadoVO.asInt("NUNOTADEV") < paramImobilizado.getNunota().intValue())) {
                  if (imobilizadoVO.asInt("NUNOTABAIXA") != 0) {
                     // A written-off asset aborts the whole call, not only this asset.
                     throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01202", new Exception("Não é possível transferir um bem que já foi baixado"));
                  }

                  // The note must carry the same contract the asset is bound to; both are compared
                  // as ints.
                  if (cabVO.asInt("NUMCONTRATO") != imobilizadoVO.asInt("NUMCONTRATO")) {
                     throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01203", new Exception("Contrato do bem não confere com o da nota"));
                  }

                  // Contract zero makes the asset eligible again for
                  // atualizarTransferenciaImobilizado, which requires it.
                  imobilizadoVO.setProperty("NUMCONTRATO", BigDecimal.ZERO);
                  imobilizadoVO.setProperty("NUNOTADEV", paramImobilizado.getNunota());
                  imobilizadoEntity.setValueObject((EntityVO)imobilizadoVO);
                  this.inserirLocalImobilizado(paramImobilizado, bem);
                  this.inserirBemNotaFiscal(paramImobilizado, bem);
               }
            } catch (FinderException e) {
            }
         }
      }

   }

   /**
    * Decides whether the asset's contract fits the movement. For D or T it returns false when the
    * asset has a contract but INFCONTRATO is N, or has none while INFCONTRATO is S: contract 15
    * with N gives false, contract 0 with S gives false, contract 15 with S gives true. For B, E or
    * 1, any non-zero contract gives false. A null contract counts as zero through getValueOrZero,
    * and other codes return true unless the third branch rejects them.
    */
   private boolean validarNumContrato(String atualBem, String infContrato, BigDecimal codContrato, BigDecimal codigoParcDest) {
      // indexOf on the dash-separated list tests whether the single-letter code is a member.
      if ("D-T".indexOf(atualBem) > -1) {
         if (BigDecimalUtil.getValueOrZero(codContrato).intValue() == 0 || !"N".equals(infContrato)) {
            if (BigDecimalUtil.getValueOrZero(codContrato).intValue() == 0 && "S".equals(infContrato)) {
               return false;
            }
         } else {
            return false;
         }
      } else if ("B-E-1".indexOf(atualBem) > -1) {
         if (BigDecimalUtil.getValueOrZero(codContrato).intValue() != 0) {
            return false;
         }
      } else if (atualBem == "I" && BigDecimalUtil.getValueOrZero(codContrato).intValue() == 0 && BigDecimalUtil.getValueOrZero(codigoParcDest).intValue() != 0) {
         return false;
      }

      return true;
   }

   /**
    * Handles ATUALBEM E. It stamps NUNOTADEVVENDA when the asset matches and has no equal or later
    * sale return. Unlike the return flow, it writes the Local and link rows for every existing new
    * asset, whether or not the checks pass.
    */
   private void atualizarDevolucaoVendaBensImobilizado(ImobilizadoHelper.ParamImobilizado paramImobilizado) throws Exception {
      Iterator iterator = paramImobilizado.getBens().iterator();

      while(iterator.hasNext()) {
         Bem bem = (Bem)iterator.next();
         if (bem.bemEhNovo) {
            try {
               PersistentLocalEntity imobilizadoEntity = this.entityFacade.findEntityByPrimaryKey("Imobilizado", new Object[]{bem.getCodBem(), paramImobilizado.getCodProd()});
               DynamicVO imobilizadoVO = (DynamicVO)imobilizadoEntity.getValueObject();
               if (bem.getCodBem().equals(imobilizadoVO.asString("CODBEM")) && !"<TODOS>".equals(imobilizadoVO.asString("CODBEM")) && imobilizadoVO.asBigDecimal("CODPROD").equals(paramImobilizado.getCodProd()) && (imobilizadoVO.asInt("NUNOTADEVVENDA") == 0 || imobilizadoVO.asInt("NUNOTADEVVENDA") < paramImobilizado.getNunota().intValue())) {
                  imobilizadoVO.setProperty("NUNOTADEVVENDA", paramImobilizado.getNunota());
                  imobilizadoEntity.setValueObject((EntityVO)imobilizadoVO);
               }

               this.inserirLocalImobilizado(paramImobilizado, bem);
               this.inserirBemNotaFiscal(paramImobilizado, bem);
            } catch (FinderException e) {
            }
         }
      }

   }

   /**
    * Handles ATUALBEM T. An asset with no contract, a matching product and no equal or later exit
    * note receives the note's contract and NUNOTASAIDA; a written-off asset aborts the call. The
    * Local and link rows are written for every existing new asset, and the Local row takes the
    * negotiating company through getCodEmp.
    */
   private void atualizarTransferenciaImobilizado(ImobilizadoHelper.ParamImobilizado paramImobilizado) throws Exception {
      DynamicVO cabVO = (DynamicVO)this.entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{paramImobilizado.getNunota()});
      Iterator iterator = paramImobilizado.getBens().iterator();

      while(iterator.hasNext()) {
         Bem bem = (Bem)iterator.next();
         if (bem.bemEhNovo) {
            try {
               PersistentLocalEntity imobilizadoEntity = this.entityFacade.findEntityByPrimaryKey("Imobilizado", new Object[]{bem.getCodBem(), paramImobilizado.getCodProd()});
               DynamicVO imobilizadoVO = (DynamicVO)imobilizadoEntity.getValueObject();
               // Product codes are compared as doubles, so 10 and 10.00 match regardless of scale.
               if (bem.getCodBem().equals(imobilizadoVO.asString("CODBEM")) && !"<TODOS>".equals(imobilizadoVO.asString("CODBEM")) && imobilizadoVO.asInt("NUMCONTRATO") == 0 && imobilizadoVO.asBigDecimal("CODPROD").doubleValue() == paramImobilizado.getCodProd().doubleValue() && (imobilizadoVO.asInt("NUNOTASAIDA") == 0 || imobilizadoVO.asInt("NUNOTASAIDA") < paramImobilizado.getNunota().intValue())) {
                  if (imobilizadoVO.asInt("NUNOTABAIXA") != 0) {
                     throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01204", new Exception("Não é possível transferir um bem que já foi baixado"));
                  }

                  imobilizadoVO.setProperty("NUMCONTRATO", cabVO.asBigDecimal("NUMCONTRATO"));
                  imobilizadoVO.setProperty("NUNOTASAIDA", paramImobilizado.getNunota());
                  imobilizadoEntity.setValueObject((EntityVO)imobilizadoVO);
               }

               this.inserirLocalImobilizado(paramImobilizado, bem);
               this.inserirBemNotaFiscal(paramImobilizado, bem);
            } catch (FinderException e) {
            }
         }
      }

   }

   /**
    * The routed write-off keeps the depreciation start supplied by the caller.
    */
   private void atualizarBaixaImobilizado(ImobilizadoHelper.ParamImobilizado paramImobilizado) throws Exception {
      this.atualizarBaixaImobilizado(paramImobilizado, false);
   }

   /**
    * Write-off for ATUALBEM B or 1. It stamps NUNOTABAIXA on matching assets with no equal or
    * later write-off, and writes Local and link rows for every existing new asset. With
    * atualizaInfobBem the asset's stored DTINICIODEP replaces the Bem's date first, so the Local
    * row starts at the asset's own date. The lookup uses a fresh facade but the inserts use the
    * entityFacade field, which must be set when this method is called directly.
    */
   public void atualizarBaixaImobilizado(ImobilizadoHelper.ParamImobilizado paramImobilizado, boolean atualizaInfobBem) throws Exception {
      EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
      String where = "this.CODBEM = ? AND this.CODPROD = ? AND (this.NUNOTABAIXA IS NULL OR this.NUNOTABAIXA < ?)";
      Iterator iterator = paramImobilizado.getBens().iterator();

      while(iterator.hasNext()) {
         Bem bem = (Bem)iterator.next();
         if (bem.bemEhNovo) {
            try {
               PersistentLocalEntity imobilizadoEntity = entityFacade.findEntityByPrimaryKey("Imobilizado", new Object[]{bem.getCodBem(), paramImobilizado.getCodProd()});
               DynamicVO imobilizadoVO = (DynamicVO)imobilizadoEntity.getValueObject();
               if (atualizaInfobBem) {
                  bem.setDtInicioDep(imobilizadoVO.asTimestamp("DTINICIODEP"));
               }

               if (bem.getCodBem().equals(imobilizadoVO.asString("CODBEM")) && !"<TODOS>".equals(imobilizadoVO.asString("CODBEM")) && imobilizadoVO.asBigDecimal("CODPROD").equals(paramImobilizado.getCodProd()) && (imobilizadoVO.asInt("NUNOTABAIXA") == 0 || imobilizadoVO.asInt("NUNOTABAIXA") < paramImobilizado.getNunota().intValue())) {
                  imobilizadoVO.setProperty("NUNOTABAIXA", paramImobilizado.getNunota());
                  imobilizadoEntity.setValueObject((EntityVO)imobilizadoVO);
               }

               this.inserirLocalImobilizado(paramImobilizado, bem);
               this.inserirBemNotaFiscal(paramImobilizado, bem);
            } catch (FinderException e) {
            }
         }
      }

   }

   /**
    * Handles ATUALBEM C. It reloads the item and makes its note the current cabVo. Each new asset
    * is checked for duplicates, filled from the note header and the Bem, valued, and created
    * together with its Local and link rows; an asset that is not new only has its description
    * updated.
    */
   private void atualizarCompraImobilizado(ImobilizadoHelper.ParamImobilizado paramImobilizado) throws Exception {
      DynamicVO itemNotaVO = (DynamicVO)this.entityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{paramImobilizado.getNunota(), paramImobilizado.getSequencia()});
      this.cabVo = itemNotaVO.asDymamicVO("CabecalhoNota");
      DynamicVO topVO = this.cabVo.asDymamicVO("TipoOperacao");
      DynamicVO produtoVO = itemNotaVO.asDymamicVO("Produto");
      boolean temCiap = produtoVO.asBoolean("TEMCIAP");
      // This parameter changes what existeBem counts as a duplicate.
      boolean paramImobRepetido = (Boolean)MGECoreParameter.getParameter("mgecom.imobilizado.codigo.bem.repetido");
      Iterator iterator = paramImobilizado.getBens().iterator();

      while(iterator.hasNext()) {
         Bem newBem = (Bem)iterator.next();
         if (newBem.bemEhNovo) {
            // A duplicate aborts the call; assets earlier in the same loop have already been
            // created by then.
            if (this.existeBem(produtoVO.asBigDecimal("CODPROD"), newBem.getCodBem(), paramImobilizado.getNunota(), paramImobRepetido)) {
               throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01205", new Exception("Bem " + newBem.codBem + " já existe"));
            }

            DynamicVO imobilizadoVO = (DynamicVO)this.entityFacade.getDefaultValueObjectInstance("Imobilizado");
            imobilizadoVO.setProperty("CODBEM", newBem.getCodBem());
            imobilizadoVO.setProperty("CODPROD", itemNotaVO.asBigDecimal("CODPROD"));
            imobilizadoVO.setProperty("DESCRBEM", newBem.getDescrBem());
            imobilizadoVO.setProperty("DESCRABREV", newBem.getDescrAbrev());
            imobilizadoVO.setProperty("DTCOMPRA", this.cabVo.asTimestamp("DTENTSAI"));
            imobilizadoVO.setProperty("NUNOTA", itemNotaVO.asBigDecimal("NUNOTA"));
            imobilizadoVO.setProperty("NUMNOTA", this.cabVo.asBigDecimal("NUMNOTA"));
            // New assets start without a contract, the state the transfer flow requires.
            imobilizadoVO.setProperty("NUMCONTRATO", BigDecimal.ZERO);
            imobilizadoVO.setProperty("CODEMP", this.cabVo.asBigDecimal("CODEMP"));
            // The depreciation start defaults to the note's entry date when the Bem has none.
            if (newBem.getDtInicioDep() == null) {
               imobilizadoVO.setProperty("DTINICIODEP", this.cabVo.asTimestamp("DTENTSAI"));
            } else {
               imobilizadoVO.setProperty("DTINICIODEP", newBem.getDtInicioDep());
            }

            if (newBem.getDtFimDep() != null) {
               imobilizadoVO.setProperty("DTFIMDEP", newBem.getDtFimDep());
            }

            // The CIAP window runs from the first day of the entry month for qtdMesesCiap months,
            // where 2 is Calendar.MONTH: entry on 15 March with 48 months gives 1 March to 1 March
            // four years later.
            if (temCiap) {
               imobilizadoVO.setProperty("DTINIREFCIAP", new Timestamp(TimeUtils.getMonthStart(this.cabVo.asTimestamp("DTENTSAI").getTime())));
               imobilizadoVO.setProperty("DTFIMREFCIAP", new Timestamp(TimeUtils.add(TimeUtils.getMonthStart(this.cabVo.asTimestamp("DTENTSAI").getTime()), this.qtdMesesCiap, 2)));
               imobilizadoVO.setProperty("QTDMESESCIAP", BigDecimal.valueOf(this.qtdMesesCiap));
            }

            // Values are computed before createEntity, so the record is inserted with them already
            // set.
            this.calcularValoresImobilizado(imobilizadoVO, itemNotaVO, topVO, this.entityFacade);
            this.entityFacade.createEntity("Imobilizado", (EntityVO)imobilizadoVO);
            this.inserirLocalImobilizado(paramImobilizado, newBem);
            this.inserirBemNotaFiscal(paramImobilizado, newBem);
         } else {
            this.updateImobilizado(paramImobilizado, newBem);
         }
      }

   }

   /**
    * Finds the company's PIS/COFINS regimes active on the database date with
    * EXCLUIPISCOFINSBASEDEP S or B, and returns the code of the first one, or N when there are
    * none. The CODINCTRIB check does not change the result, because both returns give the same
    * code.
    */
   private String descontarImpostosBaseCalculo(EntityFacade entityFacade) throws Exception {
      int codEmp = this.cabVo.asInt("CODEMP");
      DynamicVO topVO = this.cabVo.asDymamicVO("TipoOperacao");
      // codEmp is an int concatenated into the filter; the regime dates are compared with DBDATE()
      // on the server.
      Collection<PersistentLocalEntity> regimes = entityFacade.findByDynamicFilter("RegimeApurContribSocAproCred", "this.CODEMP = " + codEmp + " AND EXCLUIPISCOFINSBASEDEP IN ('S','B') AND DTINIREGIME <= DBDATE() AND (DTFIMREGIME IS NULL OR DTFIMREGIME >= DBDATE())");
      int codIncidencia = 0;
      String codExcluirPisCofins = "N";
      if (regimes != null && !regimes.isEmpty()) {
         Iterator iterator = regimes.iterator();
         if (iterator.hasNext()) {
            PersistentLocalEntity reg = (PersistentLocalEntity)iterator.next();
            DynamicVO regimeVO = (DynamicVO)reg.getValueObject();
            codIncidencia = regimeVO.asInt("CODINCTRIB");
            codExcluirPisCofins = regimeVO.asString("EXCLUIPISCOFINSBASEDEP");
         }
      }

      if ("C".equals(topVO.asString("ATUALBEM")) && codIncidencia == 1) {
         return codExcluirPisCofins;
      }

      return codExcluirPisCofins;
   }

   /**
    * Computes the item's PIS and COFINS without saving the taxes, and rounds each per-unit value
    * up to cents (rounding mode 2 is ROUND_CEILING), keeping the remainder. PIS 10.00 over 3 units
    * gives 3.34 per unit and a remainder of 10.00 - 10.02 = -0.02. Returns the sum of the two
    * per-unit values; a tax with no computed rows counts as zero.
    */
   private BigDecimal descontoPISCOFINSDep(DynamicVO itemNotaVO) throws Exception {
      BigDecimal valorTotal = BigDecimal.ZERO;
      BigDecimal valorUnit = BigDecimal.ZERO;
      BigDecimal qtdNegItem = itemNotaVO.asBigDecimal("QTDNEG");
      ImpostosHelpper helpper = new ImpostosHelpper();
      helpper.setSalvarImposto(false);
      helpper.carregarNota(this.cabVo);
      Collection<DadosImpostoItemNota> pis = helpper.calcularPIS(itemNotaVO.asBigDecimal("SEQUENCIA"));
      BigDecimal valorPIS = pis != null && !pis.isEmpty() ? BigDecimalUtil.getValueOrZero(((DadosImpostoItemNota)pis.iterator().next()).getValor()) : BigDecimal.ZERO;
      // A QTDNEG of zero makes divide throw ArithmeticException.
      valorUnit = valorPIS.divide(qtdNegItem, 2, 2);
      this.difPISDep = valorPIS.subtract(valorUnit.multiply(qtdNegItem));
      valorTotal = valorTotal.add(valorUnit);
      Collection<DadosImpostoItemNota> cofins = helpper.calcularCOFINS(itemNotaVO.asBigDecimal("SEQUENCIA"));
      BigDecimal valorCOFINS = cofins != null && !cofins.isEmpty() ? BigDecimalUtil.getValueOrZero(((DadosImpostoItemNota)cofins.iterator().next()).getValor()) : BigDecimal.ZERO;
      valorUnit = valorCOFINS.divide(qtdNegItem, 2, 2);
      this.difCOFINSDep = valorCOFINS.subtract(valorUnit.multiply(qtdNegItem));
      valorTotal = valorTotal.add(valorUnit);
      return valorTotal;
   }

   /**
    * Fills VLRDEP, VLRAQUISICAO, the CIAP ICMS fields, TEMDEPRECIACAO and the purchase reference
    * values of an asset from one note item. The company's CALCVLRAQUISBEM mode (0 follows the
    * parameters; 2 to 5 as named in CalcularValorAquisicaoBem) chooses the base. CIAP credits, the
    * PIS/COFINS discount and confirmed installation-expense apportionments then adjust it. cabVo
    * must be the item's note, and amounts are per unit of QTDNEG.
    */
   public void calcularValoresImobilizado(DynamicVO imobilizadoVO, DynamicVO itemNotaVO, DynamicVO topVO, EntityFacade entityFacade) throws Exception {
      if (!this.parametroIniciado) {
         this.inicializaParametros();
      }

      this.excluirPISCOFINSDep = this.descontarImpostosBaseCalculo(entityFacade);
      // Several assets of one item share the discount: it is recomputed only for a new sequence,
      // while the rounding remainders keep being used up across those assets.
      if (this.isExcluirPisCofins(this.excluirPISCOFINSDep) && this.seqAnteriorItem.compareTo(itemNotaVO.asBigDecimal("SEQUENCIA")) != 0) {
         this.seqAnteriorItem = itemNotaVO.asBigDecimal("SEQUENCIA");
         this.descPISCOFINSDep = this.descontoPISCOFINSDep(itemNotaVO);
      }

      CentralNotaBemUtil.ValoresProduto valoresProduto = this.getValoresProduto(topVO, itemNotaVO, entityFacade);
      DynamicVO produtoVO = itemNotaVO.asDymamicVO("Produto");
      DynamicVO empresaVO = this.cabVo.asDymamicVO("Empresa");
      DynamicVO empFinanceiroVO = empresaVO.asDymamicVO("EmpresaFinanceiro");
      // A missing mode counts as 0, the parameter-driven rules.
      BigDecimal calcularValorAquisicaoBem = BigDecimalUtil.getValueOrZero(empFinanceiroVO.asBigDecimal("CALCVLRAQUISBEM"));
      BigDecimal vlrDepreciacao = BigDecimal.ZERO;
      BigDecimal vlrDiferencialICMS = BigDecimal.ZERO;
      BigDecimal vlrAquisicao = BigDecimal.ZERO;
      boolean temCiap = produtoVO.asBoolean("TEMCIAP");
      BigDecimal qtdNeg = itemNotaVO.asBigDecimal("QTDNEG");
      BigDecimal vlrIcmsSt = BigDecimal.ZERO;
      BigDecimal vlrPisNotaCompra = BigDecimal.ZERO;
      BigDecimal vlrCofinsNotaCompra = BigDecimal.ZERO;
      ImobilizadoHelper.ValoresIcms valoresIcms = this.getValoresIcms(itemNotaVO.asBigDecimal("NUNOTA"), itemNotaVO.asBigDecimal("SEQUENCIA"));
      vlrPisNotaCompra = this.getValorPis(itemNotaVO.asBigDecimal("NUNOTA"), itemNotaVO.asBigDecimal("SEQUENCIA"));
      vlrCofinsNotaCompra = this.getValorCofins(itemNotaVO.asBigDecimal("NUNOTA"), itemNotaVO.asBigDecimal("SEQUENCIA"));
      DadosCalculoDifICMS dadosCalculoDifICMS = new DadosCalculoDifICMS();
      if ("C".equals(topVO.asString("TIPMOV")) && this.isGERDIFICMSEMST && itemNotaVO.asBigDecimalOrZero("VLRSUBST").doubleValue() > 0.0 && "C-I".indexOf(itemNotaVO.asString("USOPROD")) > -1) {
         dadosCalculoDifICMS.setCalcDifItem(false);
      } else {
         dadosCalculoDifICMS.setCalcDifItem(true);
      }

      dadosCalculoDifICMS.setGravarSeparado(true);
      dadosCalculoDifICMS.setMetodoDeCalculo(empFinanceiroVO.asString("METCALCDIFICMS"));
      dadosCalculoDifICMS.setConsideraFcpInterno(empFinanceiroVO.asBoolean("DIFALIQFCPINT"));
      dadosCalculoDifICMS.setCalcDifICMS(topVO.asString("CALCDIFICMS"));
      dadosCalculoDifICMS.setOrigem("E");
      dadosCalculoDifICMS.setNuNota(itemNotaVO.asBigDecimal("NUNOTA"));
      dadosCalculoDifICMS.setSequencia(itemNotaVO.asBigDecimal("SEQUENCIA"));
      dadosCalculoDifICMS.setUfEmp(empresaVO.asDymamicVO("Cidade").asBigDecimal("UF"));
      // The accounting value is the unit product value times the quantity, the whole item value.
      dadosCalculoDifICMS.setVlrContabil(BigDecimal.valueOf(valoresProduto.getVlrProduto()).multiply(qtdNeg));
      dadosCalculoDifICMS.setBaseICMS(valoresIcms.base);
      dadosCalculoDifICMS.setAliqICMS(itemNotaVO.asBigDecimal("ALIQICMS"));
      dadosCalculoDifICMS.setVlrICMS(valoresIcms.vlrIcms);
      dadosCalculoDifICMS.setVlrIPI(itemNotaVO.asBigDecimalOrZero("VLRIPI"));
      dadosCalculoDifICMS.setAliqFcpInterno(valoresIcms.percFcpInt);
      dadosCalculoDifICMS.setAliqNormalIcmsSN(BigDecimalUtil.getValueOrZero(valoresIcms.aliquotaNormal));
      dadosCalculoDifICMS.setConsideraAliquotaNormalSN(empFinanceiroVO.asBoolean("ICMSNORMALDIFICMSSN"));
      dadosCalculoDifICMS.setIsAliqIntSExc(empFinanceiroVO.asBoolean("ISALIQINTSEXC"));
      dadosCalculoDifICMS.setVlrSubSt(itemNotaVO.asBigDecimal("VLRSUBST"));
      // When the normal SN rate is enabled and present, the ICMS sent to the differential is
      // recomputed as base times rate over 100, rounded to cents: base 1000.00 at 12 gives 120.00.
      if (dadosCalculoDifICMS.isConsideraAliquotaNormalSN() && dadosCalculoDifICMS.getAliqNormalIcmsSN().doubleValue() > 0.0) {
         dadosCalculoDifICMS.setVlrICMS(BigDecimalUtil.getRounded(dadosCalculoDifICMS.getBaseICMS().multiply(dadosCalculoDifICMS.getAliqNormalIcmsSN()).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 2));
      }

      // The helper writes its result into dadosCalculoDifICMS; the per-unit figure is rounded up
      // at the dividend's scale, so 100.00 over 3 units gives 33.34.
      this.getImpostosHelpper().calculaDiferencialAliqICMS(dadosCalculoDifICMS);
      if (BigDecimalUtil.getValueOrZero(dadosCalculoDifICMS.getVlrDifICMS()).doubleValue() > 0.0) {
         vlrDiferencialICMS = dadosCalculoDifICMS.getVlrDifICMS().divide(qtdNeg, 2);
      }

      BigDecimal vlrDifIcmsFreteExtraNota = BigDecimal.ZERO;
      BigDecimal vlrFreteExtraNota = BigDecimal.ZERO;
      // Freight outside the note (TIPFRETE N) that carries its own ICMS goes through the same
      // differential calculation as origin F, reusing the data object with the freight base and
      // ICMS.
      boolean temFreteExtraNota = "N".equals(this.cabVo.asString("TIPFRETE")) && this.cabVo.asDouble("ICMSFRETE") > 0.0;
      if (temFreteExtraNota) {
         dadosCalculoDifICMS.setOrigem("F");
         BigDecimal.valueOf(valoresProduto.getVlrProduto());
         dadosCalculoDifICMS.setBaseICMS(this.cabVo.asBigDecimalOrZero("BASEICMSFRETE"));
         dadosCalculoDifICMS.setVlrICMS(this.cabVo.asBigDecimalOrZero("ICMSFRETE"));
         dadosCalculoDifICMS.setVlrIPI(BigDecimal.ZERO);
         dadosCalculoDifICMS.setVlrContabil(BigDecimal.ZERO);
         // Clearing the previous result keeps the item's differential from being read as the
         // freight's if the helper leaves the value unset.
         dadosCalculoDifICMS.setVlrDifICMS(BigDecimal.ZERO);
         this.getImpostosHelpper().calculaDiferencialAliqICMS(dadosCalculoDifICMS);
         if (BigDecimalUtil.getValueOrZero(dadosCalculoDifICMS.getVlrDifICMS()).doubleValue() > 0.0) {
            vlrDifIcmsFreteExtraNota = dadosCalculoDifICMS.getVlrDifICMS().divide(qtdNeg, 2);
         }

         // The freight amount is taken whole from the header, not divided by the quantity as the
         // differentials are.
         vlrFreteExtraNota = this.cabVo.asBigDecimalOrZero("VLRFRETE");
      }

      double desconto = 0.0;
      // Reads the exclusion code again into a local that shadows the field; this local drives the
      // discount here and the S/B adjustments below.
      String excluirPISCOFINSDep = this.descontarImpostosBaseCalculo(entityFacade);
      if (this.isExcluirPisCofins(excluirPISCOFINSDep)) {
         desconto = this.descPISCOFINSDep.doubleValue();
         // A negative remainder means the rounded-up per-unit values overshoot the total, so each
         // asset gives back one cent per tax until the remainder reaches zero. With a remainder of
         // -0.02 over three assets, the first two take 0.01 off the discount and the third takes
         // nothing.
         if (this.difPISDep.compareTo(BigDecimal.ZERO) < 0) {
            this.difPISDep = this.difPISDep.add(BigDecimal.valueOf(0.01D));
            desconto = BigDecimalUtil.subtractDouble(desconto, 0.01D);
         }

         if (this.difCOFINSDep.compareTo(BigDecimal.ZERO) < 0) {
            this.difCOFINSDep = this.difCOFINSDep.add(BigDecimal.valueOf(0.01D));
            desconto = BigDecimalUtil.subtractDouble(desconto, 0.01D);
         }
      }

      // ICMS ST per unit, rounded up like the differential.
      vlrIcmsSt = valoresIcms.vlrIcmsSt;
      if (vlrIcmsSt.doubleValue() > 0.0) {
         vlrIcmsSt = vlrIcmsSt.divide(qtdNeg, 2);
      }

      // An empty or zero TIPICMSFENVALBEM falls back to 1, the same ICMS treatment as the item.
      BigDecimal tipIcmsFrtExtNotaNoValorBem = BigDecimalUtil.isNullOrZero(empFinanceiroVO.asBigDecimalOrZero("TIPICMSFENVALBEM")) ? BigDecimal.valueOf(1L) : empFinanceiroVO.asBigDecimal("TIPICMSFENVALBEM");
      // Factor that grosses the item ICMS up to include the freight share in freight mode 2: 1
      // minus the freight ICMS index when that index is positive and not 1, otherwise 1. An index
      // of 0.10 gives 0.90.
      double indiceIcmsDoProdutoConsiderandoFreteExtraNota = 1.0D;
      if (valoresProduto.getIndiceIcmsFreteExtraNota() > 0.0D && valoresProduto.getIndiceIcmsFreteExtraNota() != 1.0D) {
         indiceIcmsDoProdutoConsiderandoFreteExtraNota = 1.0D - valoresProduto.getIndiceIcmsFreteExtraNota();
      }

      // Mode 0 with both parameters on is a configuration conflict and aborts before any value is
      // set.
      if (this.subCredICMSCiap && this.consideraVlrAquisicaoSemImposto && calcularValorAquisicaoBem.intValue() == 0) {
         throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E01206", new MGEModelException("Os parâmetros VLRAQUISSEMIMP e SUBCREDICMSCIAP estão ligados, apenas um deles pode ficar ligado. Verifique!"));
      }

      // By precedence this reads (parameter on and mode 0) or mode 3: the value with the freight
      // indices minus own ICMS. Product 1000.00, total index 1.05 and ICMS 120.00 give 1050.00 -
      // 126.00 = 924.00 in freight mode 1; freight mode 2 with factor 0.90 gives 1050.00 - 133.33
      // = 916.67.
      if (this.consideraVlrAquisicaoSemImposto && calcularValorAquisicaoBem.intValue() == 0 || calcularValorAquisicaoBem.intValue() == 3) {
         if (tipIcmsFrtExtNotaNoValorBem.intValue() == 2) {
            vlrDepreciacao = BigDecimalUtil.getRounded(valoresProduto.getVlrProduto() * valoresProduto.getIndiceTotalComFreteExtraNota() - valoresProduto.getVlrICM() / indiceIcmsDoProdutoConsiderandoFreteExtraNota, 2);
         } else {
            vlrDepreciacao = BigDecimalUtil.getRounded(valoresProduto.getVlrProduto() * valoresProduto.getIndiceTotalComFreteExtraNota() - valoresProduto.getVlrICM() * valoresProduto.getIndiceTotalComFreteExtraNota(), 2);
         }
      } else if (!this.consideraVlrAquisicaoSemImposto && calcularValorAquisicaoBem.intValue() == 0 || calcularValorAquisicaoBem.intValue() == 4 || calcularValorAquisicaoBem.intValue() == 5) {
         // Reached for parameter off with mode 0, or for modes 4 and 5: product value plus the
         // item differential, the outside freight and its differential.
         vlrDepreciacao = BigDecimal.valueOf(valoresProduto.getVlrProduto()).add(vlrDiferencialICMS).add(vlrFreteExtraNota).add(vlrDifIcmsFreteExtraNota);
      } else if (calcularValorAquisicaoBem.intValue() == 2) {
         // Mode 2 adds only the freight; any other mode leaves depreciation at zero here.
         vlrDepreciacao = BigDecimal.valueOf(valoresProduto.getVlrProduto()).add(vlrFreteExtraNota);
      }

      // The acquisition value is taken here, before mode 2 removes own ICMS from the depreciation
      // value only.
      vlrAquisicao = vlrDepreciacao;
      if (calcularValorAquisicaoBem.intValue() == 2) {
         vlrDepreciacao = vlrDepreciacao.subtract(BigDecimal.valueOf(valoresProduto.getVlrICM()));
      }

      // Runs for products flagged TEMCIAP with positive ICMS; it records the creditable ICMS on
      // the asset and, in some modes, removes it from the base.
      if (temCiap && valoresProduto.getVlrICM() > 0.0) {
         BigDecimal vlrIcmsCiap = BigDecimal.ZERO;
         BigDecimal vlrIcmsFreteCiap = BigDecimal.ZERO;
         BigDecimal vlrIcmsRateio = BigDecimal.ZERO;
         // With freight ICMS in the indices, the ICMS is split between item and freight. In
         // freight mode 2, freight = ICMS / factor - ICMS (120.00 / 0.90 - 120.00 = 13.33) and
         // item = ICMS. In mode 1, freight = ICMS × freight index × total index and item = ICMS ×
         // total index - freight.
         if (valoresProduto.getIndiceIcmsFreteExtraNota() > 0.0D) {
            if (tipIcmsFrtExtNotaNoValorBem.intValue() == 2) {
               vlrIcmsFreteCiap = BigDecimal.valueOf(valoresProduto.getVlrICM() / indiceIcmsDoProdutoConsiderandoFreteExtraNota - valoresProduto.getVlrICM());
               vlrIcmsCiap = BigDecimal.valueOf(valoresProduto.getVlrICM());
            } else {
               vlrIcmsFreteCiap = BigDecimal.valueOf(valoresProduto.getVlrICM() * valoresProduto.getIndiceIcmsFreteExtraNota() * valoresProduto.getIndiceTotalComFreteExtraNota());
               vlrIcmsCiap = BigDecimal.valueOf(valoresProduto.getVlrICM() * valoresProduto.getIndiceTotalComFreteExtraNota()).subtract(vlrIcmsFreteCiap);
            }

            imobilizadoVO.setProperty("VLRICMSFRTCIAP", BigDecimalUtil.getRounded(vlrIcmsFreteCiap, 2));
         } else {
            vlrIcmsCiap = BigDecimal.valueOf(valoresProduto.getVlrICM());
         }

         // Mode 2 also removes the freight ICMS share from depreciation, the item's own ICMS
         // having been taken off above.
         if (calcularValorAquisicaoBem.intValue() == 2) {
            vlrDepreciacao = BigDecimalUtil.getRounded(vlrDepreciacao.subtract(vlrIcmsFreteCiap), 2);
         }

         // Adds the ICMS of installation-expense apportionments for this product and asset code
         // whose header has STATUSRATEIO C.
         vlrIcmsRateio = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(VLRICMSRATEIO)", "TCIDIBI", "CODPROD = ? AND CODBEM = ? AND EXISTS(SELECT 1 FROM TCIDIB WHERE TCIDIB.NURATEIO = TCIDIBI.NURATEIO AND STATUSRATEIO = 'C')", new Object[]{imobilizadoVO.asBigDecimalOrZero("CODPROD"), imobilizadoVO.asString("CODBEM")}));
         imobilizadoVO.setProperty("VLRICMSCIAP", BigDecimalUtil.getRounded(vlrIcmsCiap.add(vlrIcmsRateio), 2));
         NativeSql queBuscaImpostoItem = null;
         ResultSet rsImpostoItem = null;

         try {
            queBuscaImpostoItem = new NativeSql(this.jdbcWrapper);
            // The FCP added to the CIAP ICMS comes from the item's first CODIMP 1 row, the code
            // getValoresIcms sums as ICMS, and is added only when SOMARFCPBCCIAP is on for the
            // company.
            queBuscaImpostoItem.appendSql("SELECT VLRFCPINT FROM TGFDIN WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQ AND CODIMP = 1 AND CODINC = 1 AND DIGITADO = 'N'");
            queBuscaImpostoItem.setNamedParameter("NUNOTA", itemNotaVO.asBigDecimal("NUNOTA"));
            queBuscaImpostoItem.setNamedParameter("SEQ", itemNotaVO.asInt("SEQUENCIA"));
            rsImpostoItem = queBuscaImpostoItem.executeQuery();
            if (empresaVO.asBoolean("EmpresaFinanceiro.SOMARFCPBCCIAP") && rsImpostoItem.next()) {
               // Divides by QTDNEG, rounding up at the FCP value's scale.
               imobilizadoVO.setProperty("VLRICMSCIAP", imobilizadoVO.asBigDecimal("VLRICMSCIAP").add(rsImpostoItem.getBigDecimal("VLRFCPINT").divide(itemNotaVO.asBigDecimal("QTDNEG"), 2)));
            }
         } finally {
            JdbcUtils.closeResultSet(rsImpostoItem);
            NativeSql.releaseResources(queBuscaImpostoItem);
         }

         // The differential and ST CIAP fields are set only when positive; otherwise they keep
         // their default.
         if (vlrDiferencialICMS.doubleValue() > 0.0D || vlrDifIcmsFreteExtraNota.doubleValue() > 0.0D) {
            imobilizadoVO.setProperty("VLRICMSDIFCIAP", BigDecimalUtil.getRounded(vlrDiferencialICMS.add(vlrDifIcmsFreteExtraNota), 2));
         }

         if (vlrIcmsSt.doubleValue() > 0.0D) {
            imobilizadoVO.setProperty("VLRICMSSTCIAP", BigDecimalUtil.getRounded(vlrIcmsSt, 2));
         }

         // In the modes that built depreciation with the ICMS amounts, the same amounts plus ST
         // are taken off again, leaving the value net of creditable ICMS.
         if (!this.consideraVlrAquisicaoSemImposto && calcularValorAquisicaoBem.intValue() == 0 || calcularValorAquisicaoBem.intValue() == 4 || calcularValorAquisicaoBem.intValue() == 5) {
            vlrDepreciacao = vlrDepreciacao.subtract(vlrIcmsCiap).subtract(vlrDiferencialICMS).subtract(vlrIcmsFreteCiap).subtract(vlrDifIcmsFreteExtraNota).subtract(vlrIcmsSt);
         }

         // (subtraction parameter on and mode 0) or mode 5: the acquisition value follows the net
         // depreciation value.
         if (this.subCredICMSCiap && calcularValorAquisicaoBem.intValue() == 0 || calcularValorAquisicaoBem.intValue() == 5) {
            vlrAquisicao = vlrDepreciacao;
         }
      }

      // S takes the PIS/COFINS discount off depreciation only; B takes it off both values.
      if (excluirPISCOFINSDep.equals("S") || excluirPISCOFINSDep.equals("B")) {
         vlrDepreciacao = BigDecimalUtil.getRounded(vlrDepreciacao.subtract(BigDecimal.valueOf(desconto)), 2);
         if (excluirPISCOFINSDep.equals("B")) {
            vlrAquisicao = BigDecimalUtil.getRounded(vlrAquisicao.subtract(BigDecimal.valueOf(desconto)), 2);
         }
      }

      // Installation expenses from confirmed apportionments are added to both values and stored in
      // VLRTOTDESPESABEM.
      BigDecimal vlrDespesasInstalacaoBem = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(VLRRATEIO)", "TCIDIBI", "CODPROD = ? AND CODBEM = ? AND EXISTS(SELECT 1 FROM TCIDIB WHERE TCIDIB.NURATEIO = TCIDIBI.NURATEIO AND STATUSRATEIO = 'C')", new Object[]{imobilizadoVO.asBigDecimalOrZero("CODPROD"), imobilizadoVO.asString("CODBEM")}));
      if (vlrDepreciacao != null) {
         imobilizadoVO.setProperty("VLRDEP", BigDecimalUtil.getRounded(vlrDepreciacao.add(vlrDespesasInstalacaoBem), 2));
      }

      if (vlrAquisicao != null) {
         imobilizadoVO.setProperty("VLRAQUISICAO", BigDecimalUtil.getRounded(vlrAquisicao.add(vlrDespesasInstalacaoBem), 2));
      }

      imobilizadoVO.setProperty("VLRTOTDESPESABEM", vlrDespesasInstalacaoBem);
      // Both sides are truncated with intValue, so 500.99 against a threshold of 500 counts as 500
      // and gives N, while 501.00 gives S.
      if (BigDecimalUtil.getValueOrZero(vlrDepreciacao).intValue() > BigDecimalUtil.getValueOrZero(this.vlrMinAquisicaoDepreciacao).intValue()) {
         imobilizadoVO.setProperty("TEMDEPRECIACAO", "S");
      } else {
         imobilizadoVO.setProperty("TEMDEPRECIACAO", "N");
      }

      // Reference values: the unit product value and the item's PIS and COFINS sums, which are
      // null when TGFDIN has no rows for the item.
      imobilizadoVO.setProperty("VLRCOMPRAAQUISICAO", BigDecimalUtil.getRounded(valoresProduto.getVlrProduto(), 2));
      imobilizadoVO.setProperty("VLRPISCOMPRA", vlrPisNotaCompra);
      imobilizadoVO.setProperty("VLRCOFINSCOMPRA", vlrCofinsNotaCompra);
   }

   /**
    * Sums the TGFDIN values with CODIMP 6 for the item and caches them per sequence. A sequence
    * with no rows is not cached, so each call queries again and gets null. Sequence zero fetches
    * every item of the note in one query.
    */
   private BigDecimal getValorPis(BigDecimal nuNota, BigDecimal sequencia) throws Exception {
      if (!this.mapValorPis.containsKey(sequencia)) {
         ResultSet rs = null;
         JdbcWrapper jdbcWrapper = null;

         try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.appendSql(" SELECT  ");
            sql.appendSql("    SUM(nullvalue(DIN.VALOR, 0)) AS VALOR, ");
            sql.appendSql("    DIN.SEQUENCIA ");
            sql.appendSql(" FROM TGFDIN DIN  ");
            sql.appendSql(" WHERE (:SEQUENCIA = 0 OR DIN.SEQUENCIA = :SEQUENCIA) ");
            sql.appendSql("   AND DIN.NUNOTA = :NUNOTA  ");
            sql.appendSql("   AND DIN.CODIMP = 6 ");
            sql.appendSql("GROUP BY DIN.SEQUENCIA ");
            sql.setNamedParameter("NUNOTA", nuNota);
            sql.setNamedParameter("SEQUENCIA", sequencia);

            // Each row is cached under its own sequence in the loop's update step, before
            // rs.next() moves on.
            for(rs = sql.executeQuery(); rs.next(); this.mapValorPis.put(rs.getBigDecimal("SEQUENCIA"), rs.getBigDecimal("VALOR"))) {
               ;
            }
         } catch (Exception e) {
            e.printStackTrace();
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05969", new Exception(e.getMessage()));
         } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbcWrapper);
         }
      }

      return this.mapValorPis.get(sequencia);
   }

   /**
    * Same as getValorPis, but for CODIMP 7, caching in mapValorCofins.
    */
   private BigDecimal getValorCofins(BigDecimal nuNota, BigDecimal sequencia) throws Exception {
      if (!this.mapValorCofins.containsKey(sequencia)) {
         ResultSet rs = null;
         JdbcWrapper jdbcWrapper = null;

         try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.appendSql(" SELECT  ");
            sql.appendSql("    SUM(nullvalue(DIN.VALOR, 0)) AS VALOR, ");
            sql.appendSql("    DIN.SEQUENCIA ");
            sql.appendSql(" FROM TGFDIN DIN  ");
            sql.appendSql(" WHERE (:SEQUENCIA = 0 OR DIN.SEQUENCIA = :SEQUENCIA) ");
            sql.appendSql("   AND DIN.NUNOTA = :NUNOTA  ");
            sql.appendSql("   AND DIN.CODIMP = 7 ");
            sql.appendSql("GROUP BY DIN.SEQUENCIA ");
            sql.setNamedParameter("NUNOTA", nuNota);
            sql.setNamedParameter("SEQUENCIA", sequencia);

            for(rs = sql.executeQuery(); rs.next(); this.mapValorCofins.put(rs.getBigDecimal("SEQUENCIA"), rs.getBigDecimal("VALOR"))) {
               ;
            }
         } catch (Exception e) {
            e.printStackTrace();
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05970", new Exception(e.getMessage()));
         } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbcWrapper);
         }
      }

      return this.mapValorCofins.get(sequencia);
   }

   /**
    * Returns the item's ICMS base, value, summed normal rate, highest internal FCP percentage and
    * ST value (CODIMP 2), from the cache or from one grouped TGFDIN query. Sequence zero loads
    * every item of the note and returns the last row read. A sequence with no rows returns a fresh
    * zero-filled instance, which is not cached.
    */
   private ImobilizadoHelper.ValoresIcms getValoresIcms(BigDecimal nuNota, BigDecimal sequencia) throws Exception {
      ImobilizadoHelper.ValoresIcms result = this.new ValoresIcms();
      ResultSet rs;
      if (this.mapValoresIcms.containsKey(sequencia)) {
         result = this.mapValoresIcms.get(sequencia);
      } else {
         rs = null;
         JdbcWrapper jdbcWrapper = null;

         try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.appendSql(" SELECT  ");
            sql.appendSql("    SUM(CASE WHEN DIN.CODIMP = 1 THEN nullvalue(DIN.VALOR, 0) ELSE 0 END) AS VLRICMS, ");
            sql.appendSql("    SUM(CASE WHEN DIN.CODIMP = 1 THEN nullvalue(DIN.BASE, 0) ELSE 0 END) AS BASE, ");
            sql.appendSql("    SUM(CASE WHEN DIN.CODIMP = 1 THEN nullvalue(DIN.ALIQUOTANORMAL, 0) ELSE 0 END) AS ALIQUOTANORMAL, ");
            sql.appendSql("    MAX(CASE WHEN DIN.CODIMP = 1 THEN nullvalue(DIN.PERCFCPINT, 0) ELSE 0 END) AS PERCFCPINT, ");
            sql.appendSql("    SUM(CASE WHEN DIN.CODIMP = 2 THEN nullvalue(DIN.VALOR, 0) ELSE 0 END) AS VLRICMSST, ");
            sql.appendSql("    DIN.SEQUENCIA ");
            sql.appendSql(" FROM TGFDIN DIN  ");
            sql.appendSql(" WHERE (:SEQUENCIA = 0 OR DIN.SEQUENCIA = :SEQUENCIA) ");
            sql.appendSql("   AND DIN.NUNOTA = :NUNOTA  ");
            sql.appendSql("   AND DIN.CODIMP IN (1, 2) ");
            sql.appendSql("GROUP BY DIN.SEQUENCIA ");
            sql.setNamedParameter("NUNOTA", nuNota);
            sql.setNamedParameter("SEQUENCIA", sequencia);

            // The put in the update step stores each row's values under that row's sequence before
            // rs.next() advances.
            for(rs = sql.executeQuery(); rs.next(); this.mapValoresIcms.put(rs.getBigDecimal("SEQUENCIA"), result)) {
               result = this.new ValoresIcms();
               result.base = rs.getBigDecimal("BASE");
               result.vlrIcms = rs.getBigDecimal("VLRICMS");
               result.percFcpInt = rs.getBigDecimal("PERCFCPINT");
               result.vlrIcmsSt = rs.getBigDecimal("VLRICMSST");
               result.aliquotaNormal = rs.getBigDecimal("ALIQUOTANORMAL");
            }
         } catch (Exception e) {
            e.printStackTrace();
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01207", new Exception(e.getMessage()));
         } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbcWrapper);
         }
      }

      return result;
   }

   /**
    * Links the asset to this note item with its order. The lookup only checks that the asset
    * exists for the product; a missing asset raises CORE_E01208.
    */
   private void inserirBemNotaFiscal(ImobilizadoHelper.ParamImobilizado paramImobilizado, Bem newBem) throws Exception {
      try {
         this.entityFacade.findEntityByPrimaryKey("Imobilizado", new Object[]{newBem.getCodBem(), paramImobilizado.getCodProd()});
         DynamicVO bemNotaFiscalVO = (DynamicVO)this.entityFacade.getDefaultValueObjectInstance("BemNotafiscal");
         bemNotaFiscalVO.setProperty("NUNOTA", paramImobilizado.getNunota());
         bemNotaFiscalVO.setProperty("SEQUENCIA", paramImobilizado.getSequencia());
         bemNotaFiscalVO.setProperty("CODPROD", paramImobilizado.getCodProd());
         bemNotaFiscalVO.setProperty("CODBEM", newBem.getCodBem());
         bemNotaFiscalVO.setProperty("ORDEM", newBem.getOrdemBem());
         this.entityFacade.createEntity("BemNotafiscal", (EntityVO)bemNotaFiscalVO);
      } catch (FinderException e) {
         throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01208", new Exception("O bem " + newBem.getCodBem() + " não existe para o produto " + paramImobilizado.getCodProd()));
      }
   }

   /**
    * Writes a Local row dated at the asset's depreciation start. If that insert fails on a
    * purchase, the call aborts with CORE_E01209. For other movements it retries once, one minute
    * after the latest DTENTRADA found for the asset in the day starting at that date: an existing
    * 10:00 entry gives 10:01. When no such row exists, nothing is inserted and no error is raised.
    */
   private void inserirLocalImobilizado(ImobilizadoHelper.ParamImobilizado paramImobilizado, Bem newBem) throws Exception {
      Timestamp dtInic = null;
      boolean naoEhCompra = !"C".equals(paramImobilizado.atualBem);

      try {
         this.entityFacade.createEntity("Local", (EntityVO)this.criarLocalImobilizado(paramImobilizado, newBem, newBem.getDtInicioDep()));
      } catch (Exception f) {
         if (naoEhCompra) {
            try {
               NativeSql sql = new NativeSql(this.jdbcWrapper);
               sql.setReuseStatements(true);
               sql.appendSql(" SELECT ");
               sql.appendSql("\t\tMAX(DTENTRADA) AS DTENTRADA");
               sql.appendSql(" FROM TCILOC");
               sql.appendSql("\tWHERE CODPROD = :CODPROD ");
               sql.appendSql(" AND\tCODBEM = :CODBEM");
               sql.appendSql(" AND\tDTENTRADA >= :DTINI AND DTENTRADA < :DTFIM");
               sql.setNamedParameter("CODPROD", paramImobilizado.getCodProd());
               sql.setNamedParameter("CODBEM", newBem.getCodBem());
               sql.setNamedParameter("DTINI", newBem.getDtInicioDep());
               // Adding 1 in the DAY_OF_WEEK field moves one day, so the search covers [start,
               // start + 1 day).
               sql.setNamedParameter("DTFIM", new Timestamp(TimeUtils.add(newBem.getDtInicioDep().getTime(), 1, Calendar.DAY_OF_WEEK)));
               ResultSet rs = sql.executeQuery();
               if (rs.next() && rs.getTimestamp("DTENTRADA") != null) {
                  dtInic = new Timestamp(TimeUtils.add(rs.getTimestamp("DTENTRADA").getTime(), 1, Calendar.MINUTE));
                  this.entityFacade.createEntity("Local", (EntityVO)this.criarLocalImobilizado(paramImobilizado, newBem, dtInic));
               }
            } catch (Exception e) {
               throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01210", new Exception(e.getMessage()));
            }
         } else {
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01209", new Exception(f.getMessage()));
         }
      }

   }

   /**
    * Builds, without saving, the Local VO for the asset, the note item and the user at the given
    * date; the company depends on the movement through getCodEmp.
    */
   private DynamicVO criarLocalImobilizado(ImobilizadoHelper.ParamImobilizado paramImobilizado, Bem newBem, Timestamp dtEntrada) throws Exception {
      DynamicVO novoLocalImobilizadoVO = (DynamicVO)this.entityFacade.getDefaultValueObjectInstance("Local");
      novoLocalImobilizadoVO.setProperty("CODPROD", paramImobilizado.getCodProd());
      novoLocalImobilizadoVO.setProperty("CODBEM", newBem.getCodBem());
      novoLocalImobilizadoVO.setProperty("DTENTRADA", dtEntrada);
      novoLocalImobilizadoVO.setProperty("CODEMP", this.getCodEmp(paramImobilizado));
      novoLocalImobilizadoVO.setProperty("CODDEPTO", newBem.getCodDepto());
      novoLocalImobilizadoVO.setProperty("NUNOTA", paramImobilizado.getNunota());
      novoLocalImobilizadoVO.setProperty("SEQUENCIA", paramImobilizado.getSequencia());
      novoLocalImobilizadoVO.setProperty("CODUSU", paramImobilizado.getCodUsuLogado());
      return novoLocalImobilizadoVO;
   }

   /**
    * Only DESCRBEM is rewritten; a missing asset or any other failure is ignored, and the purchase
    * loop continues.
    */
   private void updateImobilizado(ImobilizadoHelper.ParamImobilizado paramImobilizado, Bem bem) throws Exception {
      if (bem != null && paramImobilizado != null) {
         PersistentLocalEntity imobilizadoPersistentEntity = null;
         DynamicVO imobilizadoVO = null;

         try {
            imobilizadoPersistentEntity = this.entityFacade.findEntityByPrimaryKey("Imobilizado", new Object[]{bem.codBem, paramImobilizado.codProd});
            imobilizadoVO = (DynamicVO)imobilizadoPersistentEntity.getValueObject();
            imobilizadoVO.setProperty("DESCRBEM", bem.descrBem);
            imobilizadoPersistentEntity.setValueObject((EntityVO)imobilizadoVO);
         } catch (Exception e) {
         }

      }
   }

   /**
    * Transfers use the negotiating company; all other movements use the note's company.
    */
   private BigDecimal getCodEmp(ImobilizadoHelper.ParamImobilizado paramImobilizado) {
      BigDecimal codEmp = null;
      if ("T".equals(paramImobilizado.getAtualBem())) {
         codEmp = paramImobilizado.getCodEmpNegoc();
      } else {
         codEmp = paramImobilizado.getCodEmp();
      }

      return codEmp;
   }

   /**
    * Apportions a note-level value to an item by the item's percentage of the note total; both
    * divisions round up at the dividend's scale. A full value of 80 with an item of 100 in a total
    * of 400 gives 25 percent, which yields 20. A total of zero or less returns the full value.
    */
   private BigDecimal getValorProporcionalAoItem(BigDecimal valorCheio, BigDecimal valorTotalNaNota, BigDecimal valorTotalNoItem) {
      if (valorTotalNaNota.compareTo(BigDecimal.ZERO) <= 0) {
         return valorCheio;
      } else {
         BigDecimal percentualDevidoItem = valorTotalNoItem.multiply(BigDecimalUtil.CEM_VALUE).divide(valorTotalNaNota, 2);
         BigDecimal valorRateado = valorCheio.multiply(percentualDevidoItem).divide(BigDecimalUtil.CEM_VALUE, 2);
         return valorRateado;
      }
   }

   /**
    * Checks every asset of the apportionment for TCIMOV rows and throws CORE_E05971 naming the
    * first one found. Otherwise it returns false, which is also the result for an apportionment
    * with no items.
    */
   public boolean hasDepreciacao(BigDecimal nuRateio) throws Exception {
      EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
      FinderWrapper finderRateio = new FinderWrapper("ItemDespesaInstalacaoBem", " this.NURATEIO = ? ");
      finderRateio.setFinderArguments(new Object[]{nuRateio});
      Collection<DynamicVO> collectionRateio = dwf.findByDynamicFinderAsVO(finderRateio);
      if (collectionRateio.isEmpty()) {
         return false;
      } else {
         Iterator iterator = collectionRateio.iterator();

         while(iterator.hasNext()) {
            DynamicVO rateioVO = (DynamicVO)iterator.next();
            BigDecimal codProd = rateioVO.asBigDecimal("CODPROD");
            String codBem = rateioVO.asString("CODBEM");
            BigDecimal count = NativeSql.getBigDecimal("COUNT(1)", "TCIMOV", " TCIMOV.CODPROD = ? AND TCIMOV.CODBEM = ? ", new Object[]{codProd, codBem});
            if (!BigDecimalUtil.isNullOrZero(count)) {
               StringBuilder stringBuilder = new StringBuilder();
               stringBuilder.append("Não é permitido abrir o Rateio!<br>");
               stringBuilder.append("Existe depreciação lançada para o seguinte Bem:<br>");
               stringBuilder.append("Cód. Produto: " + codProd + "<br>");
               stringBuilder.append("Cód. Bem: " + codBem);
               throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05971", new Exception(stringBuilder.toString()));
            }
         }

         return false;
      }
   }

   /**
    * Asset data supplied by the caller; bemEhNovo decides create versus update in purchases and
    * gates the other flows, which skip assets not marked new.
    */
   public static class Bem {
      private String codBem;
      private BigDecimal codDepto;
      private String descrBem;
      private String descrAbrev;
      private Timestamp dtInicioDep;
      private Timestamp dtFimDep;
      private BigDecimal ordemBem;
      /**
       * This is a primitive field, so setBemEhNovo unboxes its argument and passing null throws
       * NullPointerException.
       */
      private boolean bemEhNovo;

      public String getCodBem() {
         return this.codBem;
      }

      public void setCodBem(String codBem) {
         this.codBem = codBem;
      }

      public String getDescrBem() {
         return this.descrBem;
      }

      public void setDescrBem(String descrBem) {
         this.descrBem = descrBem;
      }

      public String getDescrAbrev() {
         return this.descrAbrev;
      }

      public void setDescrAbrev(String descrAbrev) {
         this.descrAbrev = descrAbrev;
      }

      public Timestamp getDtInicioDep() {
         return this.dtInicioDep;
      }

      public void setDtInicioDep(Timestamp dtInicioDep) {
         this.dtInicioDep = dtInicioDep;
      }

      public Timestamp getDtFimDep() {
         return this.dtFimDep;
      }

      public void setDtFimDep(Timestamp dtFimDep) {
         this.dtFimDep = dtFimDep;
      }

      public BigDecimal getCodDepto() {
         return this.codDepto;
      }

      public void setCodDepto(BigDecimal codDepto) {
         this.codDepto = codDepto;
      }

      public BigDecimal getOrdemBem() {
         return this.ordemBem;
      }

      public void setOrdemBem(BigDecimal ordemBem) {
         this.ordemBem = ordemBem;
      }

      public Boolean getBemEhNovo() {
         return this.bemEhNovo;
      }

      public void setBemEhNovo(Boolean bemEhNovo) {
         this.bemEhNovo = bemEhNovo;
      }
   }

   /**
    * Request for one note item: nunota, sequencia and codProd key the links and Local rows,
    * atualBem selects the flow, codEmp or codEmpNegoc gives the Local row's company, and
    * codUsuLogado gives its user. A null bens or bensDeletados skips that step.
    */
   public static class ParamImobilizado {
      private BigDecimal nunota;
      private BigDecimal sequencia;
      private BigDecimal codProd;
      private BigDecimal codEmp;
      private BigDecimal codEmpNegoc;
      private BigDecimal codUsuLogado;
      private String atualBem;
      private Collection<Bem> bens;
      private Collection<Bem> bensDeletados;

      public void setCodProd(BigDecimal pCodProd) {
         this.codProd = pCodProd;
      }

      public BigDecimal getCodProd() {
         return this.codProd;
      }

      public void setNunota(BigDecimal pNunota) {
         this.nunota = pNunota;
      }

      public BigDecimal getNunota() {
         return this.nunota;
      }

      public void setSequencia(BigDecimal pSequencia) {
         this.sequencia = pSequencia;
      }

      public BigDecimal getSequencia() {
         return this.sequencia;
      }

      public void setAtualBem(String pAtualBem) {
         this.atualBem = pAtualBem;
      }

      public String getAtualBem() {
         return this.atualBem;
      }

      public Collection<Bem> getBens() {
         return this.bens;
      }

      public void setBens(Collection<Bem> pBens) {
         this.bens = pBens;
      }

      public BigDecimal getCodEmp() {
         return this.codEmp;
      }

      public void setCodEmp(BigDecimal codEmp) {
         this.codEmp = codEmp;
      }

      public BigDecimal getCodEmpNegoc() {
         return this.codEmpNegoc;
      }

      public void setCodEmpNegoc(BigDecimal codEmpNegoc) {
         this.codEmpNegoc = codEmpNegoc;
      }

      public Collection<Bem> getBensDeletados() {
         return this.bensDeletados;
      }

      public void setBensDeletados(Collection<Bem> bensDeletados) {
         this.bensDeletados = bensDeletados;
      }

      public BigDecimal getCodUsuLogado() {
         return this.codUsuLogado;
      }

      public void setCodUsuLogado(BigDecimal codUsuLogado) {
         this.codUsuLogado = codUsuLogado;
      }
   }

   /**
    * Names for the CALCVLRAQUISBEM values that calcularValoresImobilizado compares as literals;
    * value 1 has no name and no branch there, so it leaves the base at zero before discounts and
    * installation expenses.
    */
   private interface CalcularValorAquisicaoBem {
      int SEGUINDO_AS_REGRAS_DOS_PARAMETROS = 0;
      int VALOR_DO_BEM = 2;
      int VALOR_DO_BEM_SEM_ICMS_OPERACAO_PROPRIA = 3;
      int VALOR_DO_BEM_COM_ICMS_DIFERENCIAL_DE_ALIQUOTAS = 4;
      int VALOR_DO_BEM_COM_ICMS_DIFERENCIAL_DE_ALIQUOTAS_SEM_ICMS_CIAP = 5;
   }

   /**
    * Names for TIPICMSFENVALBEM: 1 scales the ICMS by the freight indices, 2 grosses it up through
    * the freight ICMS factor.
    */
   private interface TipIcmsFrtExtNotaNoValorBem {
      int CONSIDERA_MESMA_TRIBUTACAO_ICMS_APLICADA_ITEM_NOTA = 1;
      int CONSIDERA_VALOR_ICMS_DESTACADO_FRETE_EXTRA_NOTA = 2;
   }

   /**
    * Non-static inner class created through this.new; its fields start at zero, so items without
    * tax rows yield zero amounts.
    */
   class ValoresIcms {
      BigDecimal base = BigDecimal.ZERO;
      BigDecimal vlrIcms = BigDecimal.ZERO;
      BigDecimal percFcpInt = BigDecimal.ZERO;
      BigDecimal vlrIcmsSt = BigDecimal.ZERO;
      BigDecimal aliquotaNormal = BigDecimal.ZERO;
   }

   /**
    * Set this before calling atualizarBaixaImobilizado(param, flag) directly, because its inserts
    * use this facade.
    */
   public void setEntityFacade(EntityFacade entityFacade) {
      this.entityFacade = entityFacade;
   }

   /**
    * With repeated codes allowed, a conflict is only the same code and product already registered
    * by this note. Otherwise, any asset with the same code from another note conflicts, whatever
    * its product.
    */
   private boolean existeBem(BigDecimal codProd, String codBem, BigDecimal nuNota, boolean paramImobRepetido) throws Exception {
      Collection<DynamicVO> imobilizadosVO = null;
      if (paramImobRepetido) {
         imobilizadosVO = this.entityFacade.findByDynamicFinderAsVO(new FinderWrapper("Imobilizado", "this.CODBEM = ? AND this.CODPROD = ? AND this.NUNOTA = ?", new Object[]{codBem, codProd, nuNota}));
      } else {
         imobilizadosVO = this.entityFacade.findByDynamicFinderAsVO(new FinderWrapper("Imobilizado", "this.CODBEM = ? AND this.NUNOTA <> ?", new Object[]{codBem, nuNota}));
      }

      return !imobilizadosVO.isEmpty();
   }

   /**
    * Only S and B enable the PIS/COFINS exclusion; N or any other code disables it.
    */
   private boolean isExcluirPisCofins(String codExcluirPisCofins) {
      return !codExcluirPisCofins.equals("S") && !codExcluirPisCofins.equals("B") ? false : true;
   }
}
