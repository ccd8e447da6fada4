package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ProcedureCaller;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class CentralItemNota {
   private DynamicVO cabVO;
   private DynamicVO topVO;
   private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
   private boolean paramUsaSimulacaoFormasPagamento;
   private boolean paramExcluiUtilizaControle;
   private boolean validarQtdEntrege;
   private boolean usaTabelaPorFornecedorCR;
   private boolean usaTabelaPorTOP;

   private void atualizaValorUnitario(BigDecimal valorVenda, ComercialUtils.PrecoUnitarioInfo pui) throws Exception {
      // A map already in the session takes precedence; otherwise the rate and decimals come from
      // this header and a default item built from the price info.
      HashMap<String, BigDecimal> valoresMoeda = (HashMap)JapeSession.getProperty("RECALCULARVALORESMOEDA");
      if (valoresMoeda == null) {
         try {
            DynamicVO itemVO = (DynamicVO)this.dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
            itemVO.setProperty("CODPROD", pui.getCodProd());
            itemVO.setProperty("CODVOL", pui.getCodVol());
            itemVO.setProperty("CONTROLE", pui.getControle());
            CACHelper.DecimaisGerais dec = CACHelper.DecimaisGerais.build(this.cabVO, itemVO);
            valoresMoeda = new HashMap();
            valoresMoeda.put("VLRCOTACAOMOEDA", this.cabVO.asBigDecimalOrZero("VLRMOEDA"));
            valoresMoeda.put("DECIMAISVLRUNITARIO", new BigDecimal(dec.decimaisVlrUnitario));
         } catch (Exception ex) {
            // If building the map fails, the unit value on pui is left unchanged.
            valoresMoeda = null;
         }
      }

      if (valoresMoeda != null) {
         // Sale value times the header's currency rate, rounded to the unit-value decimals. For
         // example, 10 × 5.2 with 2 decimals gives 52.00. A missing decimals entry rounds to 0
         // places.
         BigDecimal valor = BigDecimalUtil.getRounded(valorVenda.multiply(valoresMoeda.get("VLRCOTACAOMOEDA"), BigDecimalUtil.MATH_CTX), BigDecimalUtil.getValueOrZero(valoresMoeda.get("DECIMAISVLRUNITARIO")).intValue());
         pui.setVlrUnit(valor);
      }

   }

   private boolean usaVlrMoedaContratoComoValorUnitario() {
      // TIPMOV matches when it is a substring of "8-N", such as "8" or "N". A contract number of 0
      // never qualifies.
      return !this.usaTabelaEspecial() && "D".equals(this.topVO.asString("USARPRECOCUSTO")) && "8-N".indexOf(this.topVO.asString("TIPMOV")) > -1 && this.cabVO.asInt("NUMCONTRATO") != 0;
   }

   private boolean usaTabelaEspecial() {
      return this.usaTabelaPorFornecedorCR || this.usaTabelaPorTOP;
   }

   private boolean getExcLoteContPreco(String tipContest) {
      // Lot control is excluded only when the parameter is off and the contest type is "L".
      return !this.paramExcluiUtilizaControle && "L".equals(tipContest);
   }

   private BigDecimal executaProcedurePrecoFornecedor(BigDecimal nuNota, BigDecimal codProd, String controle) throws Exception {
      JdbcWrapper jdbc = null;

      try {
         jdbc = this.dwfEntityFacade.getJdbcWrapper();
         jdbc.openSession();
         Connection conn = jdbc.getConnection();
         ProcedureCaller procedureCaller = new ProcedureCaller("STP_SW_PRECO_FORNECEDOR");
         procedureCaller.addInputParameter(nuNota);
         procedureCaller.addInputParameter(codProd);
         procedureCaller.addInputParameter(controle);
         procedureCaller.addOutputParameter(6, "P_PRECO");
         procedureCaller.execute(conn);
         return procedureCaller.resultAsBigDecimal("P_PRECO");
      } finally {
         // The session is closed on both return and exception.
         JdbcWrapper.closeSession(jdbc);
      }
   }

   private void posicionaTaxaSimulacao() throws Exception {
      if (this.paramUsaSimulacaoFormasPagamento) {
         BigDecimal taxa = (BigDecimal)JapeSession.getProperty("Taxa.juro.varios.tipos.negociacao");
         if (taxa == null) {
            taxa = ComercialUtils.getTaxaSimulacaoFormaPgto(this.cabVO.asBigDecimal("NUNOTA"), this.cabVO.asBigDecimal("CODTIPVENDA"));
            // Only a positive rate is cached, so a zero rate is fetched again on every call.
            if (taxa.doubleValue() > 0.0) {
               JapeSession.putProperty("Taxa.juro.varios.tipos.negociacao", taxa);
            }
         }

      }
   }

   public boolean isValidarQtdEntrege() {
      return this.validarQtdEntrege;
   }

   public void recalcularCamposDeIcms(DynamicVO oldCabVO) throws Exception {
      Collection<?> itens = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{this.cabVO.asBigDecimal("NUNOTA")}));
      // Nothing is done with no items or CALCICMS "A". With "G", it runs only when STATUSNOTA is
      // "L".
      if (!itens.isEmpty() && !"A".equals(this.topVO.asString("CALCICMS"))) {
         if (!"G".equals(this.topVO.asString("CALCICMS")) || "L".equals(this.cabVO.asString("STATUSNOTA"))) {
            Iterator ite = itens.iterator();

            while(ite.hasNext()) {
               PersistentLocalEntity itemEntity = (PersistentLocalEntity)ite.next();
               DynamicVO itemVO = (DynamicVO)itemEntity.getValueObject();
               // Each item's taxes are cleared and written back before the header-level ICMS
               // recalculation runs.
               this.limpaImpostos(itemVO);
               itemEntity.setValueObject((EntityVO)itemVO);
            }

            this.getImpostosHelpper().recalculoICMS(this.cabVO, oldCabVO);
         }

      }
   }
}
