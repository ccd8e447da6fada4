package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.text.DecimalFormat;

public class CentralItemNota {
   private static final MathContext mathCtx;
   private static final BigDecimal BIGD_100;
   private DynamicVO prodVO;
   private DynamicVO tpvVO;
   private EntityFacade dwfEntityFacade;
   private boolean ehCompra;
   private boolean paramArredondaDesconto2CasasDecimais;
   private boolean disDesAutImpEmb;
   private String mascarapercdesc;

   public void calcularDescQtdeGrupoProd(DynamicVO cabVO, PersistentLocalEntity cabEntity) throws Exception {
      JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
      boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);
      JdbcWrapper jdbcWrapper = null;
      boolean isFromPDVWeb = JapeSession.getPropertyAsBoolean("mgecom.cac.origem.pdv.web", false);
      NativeSql sql = null;

      try {
         jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
         sql = new NativeSql(jdbcWrapper);
         sql.appendSql("SELECT ITE.SEQUENCIA, DPQ.PERCDESC, DPQ.TIPDESC, GDP.NUPROMOCAO, GDP.QTDITE,GDP.DTINICIAL, GDP.CODPROD, GDP.CODPARC, GDP.CODVEND, GDP.GRUPODESCPARC, GDP.GRUPODESCVEND, GDP.CODEMP, GDP.CODLOCAL, GDP.CODVOL ");
         sql.appendSql("\t\tFROM TGFDPQ DPQ ");
         sql.appendSql("\t\t\t\t\t   , TGFITE ITE ");
         sql.appendSql("\t\t\t\t\t   , TGFPRO PRO ");
         // Sums QTDNEG over every item of the note in the same discount group and promotion, so
         // the tier depends on the group total, not on each item's own quantity.
         sql.appendSql("\t\t   , (SELECT PRO.GRUPODESCPROD, DES.NUPROMOCAO, SUM(ITE.QTDNEG) AS QTDITE,DES.DTINICIAL, DES.CODPROD, DES.CODPARC, DES.CODVEND, DES.GRUPODESCPARC, DES.GRUPODESCVEND, DES.CODEMP, DES.CODLOCAL, DES.CODVOL ");
         sql.appendSql("\t\t      FROM TGFPRO PRO ");
         sql.appendSql("\t\t\t\t\t         , TGFITE ITE ");
         sql.appendSql(", TGFDES DES ");
         sql.appendSql(", TGFCAB CAB ");
         sql.appendSql(" LEFT JOIN TGFCPL CPL ON CPL.CODPARC = CAB.CODPARC ");
         sql.appendSql("WHERE ITE.NUNOTA = :NUNOTA ");
         sql.appendSql("AND PRO.CODPROD = ITE.CODPROD ");
         sql.appendSql("AND PRO.GRUPODESCPROD IS NOT NULL ");
         sql.appendSql("AND DES.GRUPODESCPROD = PRO.GRUPODESCPROD ");
         sql.appendSql("AND DES.USADESCQTD = 'G' ");
         sql.appendSql("AND DES.DTINICIAL <= ONLYDATE(DBDATE()) ");
         sql.appendSql("AND DES.DTFINAL >= ONLYDATE(DBDATE()) ");
         sql.appendSql("AND (DES.CODEMP = 0 OR DES.CODEMP = ITE.CODEMP) ");
         sql.appendSql("AND (DES.CODLOCAL = 0 OR DES.CODLOCAL = ITE.CODLOCALORIG) ");
         sql.appendSql("AND CAB.NUNOTA = ITE.NUNOTA ");
         sql.appendSql("AND (DES.CODPARC = 0 OR DES.CODPARC = CAB.CODPARC) ");
         sql.appendSql("AND (DES.GRUPODESCPARC = '***************' OR DES.GRUPODESCPARC = CPL.GRUPODESCPARC) ");
         sql.appendSql("GROUP BY PRO.GRUPODESCPROD, DES.NUPROMOCAO, DES.DTINICIAL, DES.CODPROD, DES.CODPARC, DES.CODVEND, DES.GRUPODESCPARC, DES.GRUPODESCVEND, DES.CODEMP, DES.CODLOCAL, DES.CODVOL) GDP ");
         sql.appendSql("WHERE ITE.NUNOTA = :NUNOTA ");
         sql.appendSql("AND PRO.CODPROD = ITE.CODPROD ");
         sql.appendSql("AND PRO.GRUPODESCPROD = GDP.GRUPODESCPROD ");
         sql.appendSql("AND DPQ.NUPROMOCAO = GDP.NUPROMOCAO ");
         // Picks the tier row for the group's summed quantity: the smallest tier QTDE at or above
         // it, or the largest tier when no tier exceeds it. nullValue(..., 0) turns "no such tier"
         // into a comparison with 0.
         sql.appendSql("AND (DPQ.QTDE = nullValue((SELECT MIN(M.QTDE) ");
         sql.appendSql("FROM TGFDPQ M ");
         sql.appendSql("WHERE M.NUPROMOCAO = GDP.NUPROMOCAO ");
         sql.appendSql("AND M.QTDE >= GDP.QTDITE), 0) OR ");
         sql.appendSql("DPQ.QTDE = nullValue((SELECT MAX(M.QTDE) AS QTDE ");
         sql.appendSql("FROM TGFDPQ M ");
         sql.appendSql("WHERE M.NUPROMOCAO = GDP.NUPROMOCAO ");
         sql.appendSql("AND NOT EXISTS(SELECT 1 FROM TGFDPQ P WHERE P.NUPROMOCAO = GDP.NUPROMOCAO AND P.QTDE > GDP.QTDITE)), 0) ");
         sql.appendSql(")");
         // The PDV web origin orders only by promotion number, so its items are not grouped by
         // sequence.
         if (isFromPDVWeb) {
            sql.appendSql(" ORDER BY NUPROMOCAO ");
         } else {
            // An item can match several promotions, and each row overwrites the item, so within
            // one SEQUENCIA the last row in this order is the one that stays.
            sql.appendSql(" ORDER BY ITE.SEQUENCIA, GDP.DTINICIAL, GDP.CODPROD DESC, GDP.CODPARC DESC, GDP.CODVEND DESC, GDP.GRUPODESCPARC DESC, GDP.GRUPODESCVEND DESC, GDP.CODEMP DESC, GDP.CODLOCAL DESC, nullValue(GDP.CODVOL, ' ') DESC, GDP.NUPROMOCAO");
         }

         sql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
         ResultSet rset = sql.executeQuery();
         BigDecimal precoBase = BigDecimalUtil.ZERO_VALUE;
         BigDecimal vlrunit = BigDecimalUtil.ZERO_VALUE;
         boolean temDescontoQtde = false;
         BigDecimal numPromo = BigDecimalUtil.ZERO_VALUE;

         while(rset.next()) {
            numPromo = rset.getBigDecimal("NUPROMOCAO");
            // A zero promotion number is skipped and does not count as a quantity discount.
            if (!BigDecimal.ZERO.equals(numPromo)) {
               temDescontoQtde = true;
               PersistentLocalEntity itemNotaEntity = this.dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[]{cabVO.asBigDecimal("NUNOTA"), rset.getBigDecimal("SEQUENCIA")});
               DynamicVO itemVO = (DynamicVO)itemNotaEntity.getValueObject();
               LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(cabVO.asBigDecimal("NUNOTA"), "TGFITE", itemVO.asBigDecimal("SEQUENCIA"), 25);
               this.posicionaProduto(itemVO.asBigDecimal("CODPROD"));
               if ("P".equals(rset.getString("TIPDESC"))) {
                  // With TIPDESC 'P', PERCDESC is a percentage taken off VLRCUS, for example 50.00
                  // at 10 becomes 45.00 with DECVLR 2. Otherwise PERCDESC is used as the base
                  // price itself.
                  precoBase = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRCUS").multiply(BigDecimal.ONE.subtract(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("PERCDESC")).divide(BIGD_100, mathCtx))), this.prodVO.asInt("DECVLR"));
               } else {
                  precoBase = rset.getBigDecimal("PERCDESC");
               }

               // Compared through doubleValue so that values differing only in scale, such as 45.0
               // and 45.00, count as equal. When the stored base differs, VLRUNIT / (PRECOBASE /
               // VLRCUS) keeps the unit price's ratio to the base. For example, VLRUNIT 110 with
               // PRECOBASE 100 and VLRCUS 100 gives 110, and 10% off then gives 99.
               if (itemVO.asBigDecimal("PRECOBASE") != null && precoBase.doubleValue() != itemVO.asBigDecimal("PRECOBASE").doubleValue()) {
                  vlrunit = BigDecimalUtil.safetyDivision(itemVO.asBigDecimal("VLRUNIT"), BigDecimalUtil.safetyDivision(itemVO.asBigDecimal("PRECOBASE"), itemVO.asBigDecimal("VLRCUS"), mathCtx), mathCtx);
                  if ("P".equals(rset.getString("TIPDESC"))) {
                     itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrunit.multiply(BigDecimal.ONE.subtract(rset.getBigDecimal("PERCDESC").divide(BIGD_100, mathCtx))), this.prodVO.asInt("DECVLR")));
                  } else {
                     itemVO.setProperty("VLRUNIT", precoBase);
                  }
               } else {
                  itemVO.setProperty("VLRUNIT", precoBase);
               }

               itemVO.setProperty("PRECOBASE", precoBase);
               itemVO.setProperty("NUPROMOCAO", rset.getBigDecimal("NUPROMOCAO"));
               // The total uses the unit price rounded to the product's DECVLR, so it matches the
               // stored unit price.
               itemVO.setProperty("VLRTOT", this.getVlrTotal(itemVO.asBigDecimalOrZero("QTDNEG"), BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT"), this.prodVO.asInt("DECVLR"))));
               itemNotaEntity.setValueObject((EntityVO)itemVO);
               // Discount validation messages are not raised while the note is being confirmed.
               if (!confirmando) {
                  CalculoDescontoInfo descItem = this.calculaDesconto(itemVO, false);
                  this.validaDescontoMensagens(descItem, itemVO);
               }
            }
         }

         if (rset != null) {
            rset.close();
         }

         // The missing-promotion error is raised only outside confirmation and outside the PDV web
         // origin.
         if (!temDescontoQtde && !confirmando && !isFromPDVWeb) {
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02015", new Exception("Não existe desconto promocional de Grupo de Desconto do Produto definido para os produtos da nota."));
         }

         if (temDescontoQtde) {
            ImpostosHelpper helper = new ImpostosHelpper();
            // While confirming, the helper works on the caller's header entity; otherwise it loads
            // the note from the value object.
            if (confirmando && cabEntity != null) {
               helper.referenciarNota(cabVO, cabEntity);
            } else {
               helper.carregarNota(cabVO);
            }

            helper.setForcarRecalculo(true);
            helper.recalculoICMS(cabVO.asBigDecimal("NUNOTA"));
         }
      } finally {
         NativeSql.releaseResources(sql);
         JdbcWrapper.closeSession(jdbcWrapper);
      }

   }

   /**
    * Rounding precedence: purchases use the global price decimals, then the two-decimal parameter,
    * then the item's own decimals.
    */
   private void ajustarCasasDecimaisDesconto(final DynamicVO itemVO, boolean volumeAlternativo) throws Exception {
      if (this.ehCompra) {
         itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC"), ComercialUtils.getDecimaisPrecoGlobal()));
      } else if (this.paramArredondaDesconto2CasasDecimais) {
         itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC"), 2));
      } else {
         itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC"), this.getCasasDecimais(volumeAlternativo)));
      }

      BigDecimal totalParaDesc = this.getValorTotalParaDesconto(itemVO);
      // PERCDESC is recomputed from the rounded VLRDESC so the two agree. For example, 12.35 over
      // 123.50 gives 10.00. This is skipped when the total is zero, to avoid dividing by it.
      if (totalParaDesc.doubleValue() != 0.0) {
         BigDecimal percDesc = itemVO.asBigDecimalOrZero("VLRDESC").divide(totalParaDesc, mathCtx).multiply(BIGD_100);
         // recalculated percentage follows the configured mask when there is one
         if (StringUtils.getEmptyAsNull(this.mascarapercdesc) != null) {
            // Formatting and reparsing cuts the percentage to the mask's digits. DecimalFormat
            // rounds HALF_EVEN by default.
            DecimalFormat dfFormat = new DecimalFormat(this.mascarapercdesc);
            String valorPerDesc = dfFormat.format(percDesc);
            itemVO.setProperty("PERCDESC", BigDecimal.valueOf(dfFormat.parse(valorPerDesc).doubleValue()));
         } else {
            itemVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(percDesc, 2));
         }
      }

   }

   /**
    * Returns a SELECT-list fragment starting with a comma and aliased VLRUNITLIQ, for the ItemNota
    * field named in parameter CAMPRECLIQEVT68. An unknown field name raises CORE_E02016.
    */
   private static String buildExpressaoOrigem(EntityFacade dwfEntityFacade, JdbcWrapper jdbc, String nomeCampoOrigem) throws Exception {
      EntityDAO dao = DataDictionaryUtils.getDao("ItemNota", dwfEntityFacade);
      EntityPropertyDescriptor epd = (EntityPropertyDescriptor)dao.getSQLProvider().getAllFieldsByName().get(nomeCampoOrigem);
      if (epd == null) {
         throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02016", new Exception("Campo " + nomeCampoOrigem + " definido no parâmetro CAMPRECLIQEVT68 não existe."));
      } else {
         String expressaoVlrUnitLiq = null;
         if (StringUtils.getEmptyAsNull(epd.getField().getExpression()) == null) {
            expressaoVlrUnitLiq = " , ( " + nomeCampoOrigem + " ) VLRUNITLIQ ";
         } else {
            expressaoVlrUnitLiq = " , ( " + epd.getField().getExpression() + " ) VLRUNITLIQ ";
            // replaceAll takes regular expressions, so the dots in this pattern match any
            // character.
            expressaoVlrUnitLiq = expressaoVlrUnitLiq.replaceAll("#type.sql#", "");
            // Table references are renamed to the ITE alias so the expression fits queries that
            // alias TGFITE as ITE.
            expressaoVlrUnitLiq = expressaoVlrUnitLiq.replaceAll("TGFITE", "ITE");
         }

         StringBuffer expressaoVlrUnitLiqBuff = new StringBuffer(expressaoVlrUnitLiq);
         // Macros in the expression are translated to the connection's SQL dialect before use.
         MacroTranslator.translate(jdbc.getDialect(), expressaoVlrUnitLiqBuff);
         return expressaoVlrUnitLiqBuff.toString();
      }
   }

   private BigDecimal aplicaJuroDescontoTipoNegociacao(DynamicVO itemVO, BigDecimal vlrUnit) throws Exception {
      boolean aplicarTxJurosAposDescontoPromocional = MGECoreParameter.getParameterAsBoolean("mge.aplica.juros.tpv.apos.desconto.promocional");
      // Interest is applied only when the parameter is on, tpvVO and prodVO are set, and the price
      // is nonzero. Otherwise vlrUnit is returned as given.
      if (aplicarTxJurosAposDescontoPromocional && this.tpvVO != null && this.prodVO != null && BigDecimalUtil.getValueOrZero(vlrUnit).doubleValue() != (double)0.0F) {
         ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(itemVO.asBigDecimalOrZero("CODPROD"));
         pui.setVlrUnit(vlrUnit);
         pui.setPercDesc(itemVO.asBigDecimalOrZero("PERCDESC"));
         ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, this.tpvVO);
         vlrUnit = BigDecimalUtil.getRounded(pui.getVlrUnit(), this.prodVO.asInt("DECVLR"));
      }

      return vlrUnit;
   }

   public void setDisDesAutImpEmb(boolean disDesAutImpEmb) {
      this.disDesAutImpEmb = disDesAutImpEmb;
   }

   static {
      // 64-digit HALF_UP precision keeps the percentage divisions from throwing on non-terminating
      // decimals, such as 1/3.
      mathCtx = new MathContext(64, RoundingMode.HALF_UP);
      BIGD_100 = BigDecimalUtil.valueOf(100L);
   }

   public static class CalculoDescontoInfo {
      public BigDecimal curDesc;
      public BigDecimal curDescDistribuido;
      public BigDecimal curDescMax;
      public BigDecimal curDif;
      public BigDecimal curTotTab;

      /**
       * Every field starts at zero, never null, so callers can add to them directly.
       */
      public CalculoDescontoInfo() {
         this.curDesc = BigDecimal.ZERO;
         this.curDescDistribuido = BigDecimal.ZERO;
         this.curDescMax = BigDecimal.ZERO;
         this.curDif = BigDecimal.ZERO;
         this.curTotTab = BigDecimal.ZERO;
      }
   }

   private static class FormulaInfo {
      AvaliadorFormula avaliador;
      ProcessorUtils.RegistryInfo regInfoCab;
      ProcessorUtils.RegistryInfo regInfoItens;
      ProcessorUtils.RegistryInfo regInfoProd;
      String sbUsuario;
      String sbNota;
      String sbCid;
      String sbTipNeg;
      String sbRegiao;
      String sbEmp;
      String sbParcDM;
      String sbVendDM;
      String sbProd;
      String sbGrupo;
      long nuNotaSetup;
   }
}
