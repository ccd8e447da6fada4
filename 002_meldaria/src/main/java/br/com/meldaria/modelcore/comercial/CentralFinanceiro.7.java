package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.RowSet;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.centrais.ItemFaturadoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CentralFinanceiro {
   private DynamicVO cabVO;
   private DynamicVO topVO;
   private DynamicVO tpvVO;
   private EntityFacade dwfEntityFacade;

   private boolean paramAvisarClienteCredito;
   private boolean paramAvisarFornecDebito;

   private Map<BigDecimal, BigDecimal> cacheValorFormulaPorNUFIN = new HashMap<>();

   /**
    * Truncation drops digits and rounding does not: 10.456 becomes 10.45 truncated, or 10.46
    * rounded.
    */
   private BigDecimal arrendondaTruncaVlrDesbob(BigDecimal vlrDesdob, DynamicVO finVO){
      if (isTruncarParcelas()) {
         vlrDesdob = BigDecimalUtil.truncate(vlrDesdob, 2);
      } else {
         vlrDesdob = BigDecimalUtil.getRounded(vlrDesdob, 2);
      }
      return vlrDesdob;
   }

   public void refazerFinanceiro() throws Exception{
      boolean avisarCompensacao = false;
      ComercialUtils.validaGeracaoCupom(this.cabVO, this.topVO);
      if (ItemFaturadoHelper.alteraItemFatParcial(cabVO.asBigDecimal("NUNOTA"))){
         // For partially invoiced items, the check on field changes in settled titles is disabled
         // for the session.
         JapeSession.putProperty("validar.alteracao.campos.em.titulos.baixados", false);
      }
      // This is a substring test against the letter list. Types O and C fall under the
      // supplier-debit parameter, and V and P under the client-credit one.
      if ("V-C-P-O".indexOf(this.cabVO.asString("TIPMOV")) > -1) {
         if ("O-C-E".indexOf(this.cabVO.asString("TIPMOV")) > -1) {
            avisarCompensacao = this.paramAvisarFornecDebito;
         } else {
            avisarCompensacao = this.paramAvisarClienteCredito;
         }
      }

      if (avisarCompensacao) {
         // Existing financial entries are removed first only when a compensation warning applies.
         this.excluiFinanceiro(this.cabVO.asBigDecimal("NUNOTA"));
      }

      String provisao = ComercialUtils.getProvisao(this.topVO, this.cabVO);
      if (this.tpvVO.asInt("NROPARCELAS") != 0) {
         java.sql.Timestamp dtPrimeiraParcela = this.getDtPrimeiraParcela(this.cabVO.asBigDecimal("NUNOTA"));
         BigDecimal vlrEntrada = this.getValorEntrada(this.cabVO.asBigDecimal("NUNOTA"));
         this.gerarFinanceiroSemPPG(dtPrimeiraParcela, vlrEntrada.doubleValue(), this.tpvVO.asInt("NROPARCELAS"), provisao, this.topVO.asInt("ATUALFIN"));
      } else {
         // For PDV web, provisioning follows only whether TIPATUALFIN is "P", replacing the value
         // computed above.
         Boolean isFromPDVWeb = JapeSession.getPropertyAsBoolean("mgecom.cac.origem.pdv.web",false);
         if (isFromPDVWeb){
            if ("P".equals(topVO.asString("TIPATUALFIN"))){
               provisao = "S";
            } else {
               provisao = "N";
            }
         }
         this.gerarFinanceiroComPPG(null, provisao, this.topVO.asInt("ATUALFIN"));
      }

      this.validaExecProvisaoFin();
      if (isTermoAcordoCTe(this.cabVO)) {
         if (ComercialUtils.ehCTeTerceiro(this.cabVO) && this.cabVO.asBoolean("TipoOperacao.PERMFINMENORVLRNOTA")) {
            this.ajustarFinanceiroSeTermoDeAcordoCTeTerceiro(this.cabVO);
         } else {
            this.ajustarFinanceiroSeTermoDeAcordo(this.cabVO);
         }
      }

      // This local shadows the field. It comes from the header's TipoNegociacao relation, not from
      // the configured tpvVO.
      DynamicVO tpvVO =  cabVO.asDymamicVO("TipoNegociacao");
      FinderWrapper finderVar = new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ?", new Object[]{this.cabVO.asBigDecimal("NUNOTA")});
      Collection<DynamicVO> variosPedidos = this.dwfEntityFacade.findByDynamicFinderAsVO(finderVar);
      // The order's due dates are copied onto the note's entries with the same DESDOBRAMENTO. Only
      // the first linked order is read, and if several order entries match, the last one wins.
      if(tpvVO.asBoolean("VENCPREFIXPED") && !variosPedidos.isEmpty()){
         Collection<PersistentLocalEntity> financeirosNota = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro",
                 "this.NUNOTA = ?", new Object[]{this.cabVO.asBigDecimal("NUNOTA")}));
         DynamicVO variosPedidoVO = variosPedidos.iterator().next();

         Collection<PersistentLocalEntity> financeirosPedVenda = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro",
                 "this.NUNOTA = ?", new Object[]{variosPedidoVO.asBigDecimal("NUNOTAORIG")}));

         for(PersistentLocalEntity financeiroNota : financeirosNota){
            DynamicVO financeiroNotaVO = (DynamicVO) financeiroNota.getValueObject();
            for(PersistentLocalEntity financeiroPedVenda : financeirosPedVenda){
               DynamicVO financeiroPedVendaVO = (DynamicVO) financeiroPedVenda.getValueObject();
               if(financeiroNotaVO.asString("DESDOBRAMENTO").equals(financeiroPedVendaVO.asString("DESDOBRAMENTO"))){
                  financeiroNotaVO.setProperty("DTVENC", financeiroPedVendaVO.asTimestamp("DTVENC"));
                  financeiroNota.setValueObject((EntityVO) financeiroNotaVO);
               }
            }
         }
      }
   }

   public boolean isTermoAcordoCTe(DynamicVO cabVO) throws Exception {
      // A null header counts as no agreement.
      return cabVO != null && cabVO.asBoolean("Empresa.EmpresaFinanceiro.TERACPCTE");
   }

   /**
    * Any single operator or bracket character makes the string an expression, so "-5" counts as
    * one.
    */
   private static boolean ehExpressao(String str) {
      boolean result = false;
      if (str.indexOf("/") > -1 || str.indexOf("+") > -1 || str.indexOf("-") > -1 || str.indexOf("*") > -1 || str.indexOf("(") > -1 || str.indexOf(")") > -1 || str.indexOf("{") > -1 || str.indexOf("}") > -1) {
         result = true;
      }

      return result;
   }

   private boolean arredondamentoFinanceiro(DynamicVO ppgVO, double vlrNot, double vendor) throws Exception {
      boolean result = false;
      // This flag stays set in the session after the method returns. It is not cleared here.
      JapeSession.putProperty("br.com.meldaria.mge.arredondamento.financeiro", true);
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      JdbcWrapper jdbcWrapper = null;

      try {
         jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
         NativeSql queTotal = new NativeSql(jdbcWrapper);
         queTotal.loadSql(this.getClass(), "queTotal.sql");
         BigDecimal codTipTitGnre = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st");
         BigDecimal codTipTitGnreCte = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.cte");
         queTotal.setNamedParameter("NUNOTA", this.cabVO.asBigDecimal("NUNOTA"));
         queTotal.setNamedParameter("CODTIPVENDA", this.cabVO.asBigDecimal("CODTIPVENDA"));
         // Without a payment-plan row, sequence 1 is used.
         queTotal.setNamedParameter("SEQUENCIA", ppgVO == null ? BigDecimal.valueOf(1L) : ppgVO.asBigDecimal("SEQUENCIA"));
         queTotal.setNamedParameter("CODTIPTITGNRE", codTipTitGnre);
         queTotal.setNamedParameter("CODTIPTITGNRECTE", codTipTitGnreCte);
         if(!ItemFaturadoHelper.alteraItemFatParcial(cabVO.asBigDecimal("NUNOTA")) && !JapeSession.getPropertyAsBoolean("mgecom.origem.vendaassistida", false)){
            queTotal.removeSQLComment("ITEM_PARCIAL");
         }

         double totDesdob = 0.0D;
         double totVendor = 0.0D;
         java.sql.ResultSet rs = queTotal.executeQuery();
         RowSet rowSet = RowSet.buildFromResultSet(rs);
         RowSet.RowSetNavigator navigator = rowSet.navigator();
         RowSet.Row row = null;
         // Corrections go to the first installment only when the query returns more than one row
         // and the parameter asks for it. Otherwise each group corrects its own last row's NUFIN.
         boolean arredondarPrimeiraParcela = rowSet.size() > 1 && isArredondarPrimeiraParcela();
         BigDecimal nuFinPrimeiraParcela = null;

         while(navigator.hasNext()) {
            row = navigator.next();
            if(nuFinPrimeiraParcela == null){
               nuFinPrimeiraParcela = row.getBigDecimal("NUFIN");
            }

            String exprFormula = StringUtils.getEmptyAsNull(row.getString("FORMULA"));
            totDesdob += row.getDouble("VLRDESDOB");

            // For origin "E" with embedded interest, the embedded interest and fine are taken out
            // of the total, so it can be compared with the note value alone.
            if ("E".equals(row.getString("ORIGEM")) && row.getBigDecimalOrZero("VLRJUROEMBUT").compareTo(BigDecimal.ZERO) > 0) {
               totDesdob -= row.getDouble("VLRJUROEMBUT");
               totDesdob -= row.getDouble("VLRMULTAEMBUT");
            }

            int seqPPG = row.getInt("SEQPPG");
            // Vendor values are only summed for rows without a formula. Formula rows are checked
            // against VLRDESDOB only.
            if (exprFormula == null) {
               totVendor += row.getDouble("VLRVENDOR");
            }

            // A group closes on a break or at the last row. The totals are reset after each group,
            // so every group is checked against the expected value separately.
            if (quebra(navigator, true, !navigator.hasNext())) {
               double vlrFormula = 0.0D;
               if (exprFormula != null) {
                  // A cached value for this NUFIN is used in place of evaluating the formula
                  // again.
                  if(cacheValorFormulaPorNUFIN.containsKey(row.getBigDecimal("NUFIN"))){
                     vlrFormula = cacheValorFormulaPorNUFIN.get(row.getBigDecimal("NUFIN")).doubleValue();
                  } else {
                     vlrFormula = this.avaliaFormula(exprFormula, seqPPG);
                  }
               }

               PersistentLocalEntity financeiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{ arredondarPrimeiraParcela ? nuFinPrimeiraParcela : row.getBigDecimal("NUFIN") });
               DynamicVO finVO = (DynamicVO)financeiroEntity.getValueObject();
               if (exprFormula != null) {
                  // Values are compared at two decimals, so floating-point noise below a cent
                  // never causes an adjustment. Example: a formula of 100.00 against rows 33.33 ×
                  // 3 = 99.99 adds 0.01 to the chosen row, giving 33.34.
                  if (BigDecimalUtil.getRoundedDouble(totDesdob, 2) != BigDecimalUtil.getRoundedDouble(vlrFormula, 2)) {
                     finVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(finVO.asBigDecimal("VLRDESDOB").add(BigDecimal.valueOf(vlrFormula - totDesdob)), 2));
                     result = true;
                  }
               } else if (BigDecimalUtil.getRoundedDouble(totVendor, 2) != BigDecimalUtil.getRoundedDouble(vendor, 2) || BigDecimalUtil.getRoundedDouble(totDesdob, 2) != BigDecimalUtil.getRoundedDouble(vlrNot, 2)) {
                  finVO.setProperty("VLRVENDOR", BigDecimalUtil.getRounded(finVO.asBigDecimal("VLRVENDOR").add(BigDecimalUtil.valueOf(vendor - totVendor)), 2));
                  finVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(finVO.asBigDecimal("VLRDESDOB").add(BigDecimalUtil.valueOf(vlrNot - totDesdob)), 2));
                  result = true;
               }

               financeiroEntity.setValueObject((EntityVO)finVO);
               totDesdob = 0.0D;
               totVendor = 0.0D;
            }
         }
      } finally {
         // The JDBC session is closed even when the query or an entity update throws.
         JdbcWrapper.closeSession(jdbcWrapper);
      }

      return result;
   }

   private boolean temTipTitGnreFcpInt(Collection<DynamicVO> parcelasPagamentos, int tipTitGnreFcpSt){
      boolean temTipTitGnreFcpInt = false;
      // Zero means no type is configured, and the result is then false without scanning.
      if(tipTitGnreFcpSt != 0){
         for(DynamicVO ppgVO : parcelasPagamentos){
            if(ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt){
               temTipTitGnreFcpInt = true;
               break;
            }
         }
      }
      return temTipTitGnreFcpInt;
   }
}
