/*
 * Computes the flex base price of a sales-note item and the surcharge or discount that a
 * negotiated price makes against that base, checking it against product, quantity-band and seller
 * limits. The caller sets the note header first, which loads the operation type, negotiation type,
 * seller, company and partner, then sets the unit-price info and product before calling
 * calculaPrecoBaseFlex, which writes its results back into the shared PrecoUnitarioInfo.
 * calculaVlrAcresDesconto later reads the item's PRECOBASE and QTDNEG, stores VLRACRESCDESC and
 * PRECOBASEQTD on the item, and hands off to validaDescontoAcrescimo, which may throw or set
 * VLRRETENCAO.
 */
package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CamposCalculadosItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.sascomm.SASComm;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

public class ContaCorrenteFlexHelper {
   /**
    * Declared with 64 digits and HALF_UP rounding; the calculations below round through
    * BigDecimalUtil.getRounded.
    */
   private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
   private EntityFacade dwfEntityFacade;
   /**
    * Set only through setCabecalhoNota; temFlex and both calculations dereference the related
    * records loaded from it, so that setter must run first.
    */
   private DynamicVO cabVO = null;
   private PersistentLocalEntity itemProdutoAcabadoEntity = null;
   private DynamicVO topVO = null;
   private DynamicVO tpvVO = null;
   private DynamicVO vendedorVO = null;
   private DynamicVO empVO = null;
   private DynamicVO parcVO = null;
   private DynamicVO prodVO = null;
   private boolean descFOB = false;
   /**
    * Shared with the caller: calculaPrecoBaseFlex reads and overwrites its base price, unit value,
    * cost and discount percentage in place.
    */
   private ComercialUtils.PrecoUnitarioInfo pui = null;
   /**
    * Holds the item of the latest calculaVlrAcresDesconto call so validaDescontoAcrescimo and
    * isValidarDescontoAcrescimo can read it without parameters.
    */
   private DynamicVO itemVO = null;
   /**
    * Previous surcharge/discount of the item, so the seller-balance check counts only the growth
    * of the discount.
    */
   double vlrAcresDescAnt = 0.0D;
   private boolean paramDescPro = false;

   public ContaCorrenteFlexHelper() throws Exception {
      this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
   }

   public void setCabecalhoNota(DynamicVO cabVO) throws Exception {
      if (cabVO == null) {
         throw new Exception("Erro interno: Cabeçalho da nota deve ser inicializado!");
      } else {
         this.cabVO = cabVO;
         // Loading the related records here means a new header fully replaces the operation type,
         // negotiation type, seller, company and partner used by later calls.
         this.inicializaParametros();
      }
   }

   public void setPrecoUnitarioInfo(ComercialUtils.PrecoUnitarioInfo pui) throws Exception {
      if (pui == null) {
         throw new Exception("Erro interno: Preço Unitário Info deve ser inicializado!");
      } else {
         this.pui = pui;
      }
   }

   public void setCodProduto(BigDecimal codProd) throws Exception {
      if (codProd == null) {
         throw new Exception("Erro interno: Código do produto deve ser inicializado!");
      } else {
         // Loads the whole product record; its DECVLR gives the decimal places of every price
         // rounding and its FLEX, weight and limits feed the checks.
         this.prodVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});
      }
   }

   public void setDescontoFob(boolean descFOB) {
      this.descFOB = descFOB;
   }

   private void inicializaParametros() throws Exception {
      this.topVO = this.cabVO.asDymamicVO("TipoOperacao");
      this.tpvVO = this.cabVO.asDymamicVO("TipoNegociacao");
      this.vendedorVO = this.cabVO.asDymamicVO("Vendedor");
      // The company record is reached through its financial relation, and its FLEX flag is one of
      // the switches checked in temFlex.
      this.empVO = this.cabVO.asDymamicVO("Empresa.EmpresaFinanceiro");
      this.parcVO = this.cabVO.asDymamicVO("Parceiro");
      this.paramDescPro = MGECoreParameter.getParameterAsBoolean("com.aceita.desconto.produto");
   }

   /**
    * True only when the SAS service is present and its licensed-product map holds at least one of
    * the three listed keys; otherwise flex is off for every call.
    */
   private boolean temOpcionalContaFlex() {
      boolean returnValue = false;
      if (MGEUtils.isSasPresent()) {
         Map licences = SASComm.getLicensedProducts();
         if (licences != null && (licences.containsKey("30353") || licences.containsKey("30342") || licences.containsKey("20480"))) {
            returnValue = true;
         }
      }

      return returnValue;
   }

   /**
    * Each path ends with a base price in pui; when flex does not apply the base is simply the unit
    * value, with no discount taken off.
    */
   public void calculaPrecoBaseFlex() throws Exception {
      this.validaCabecalhoNota();
      if (this.pui == null) {
         throw new Exception("Erro interno: Preço Unitário Info deve ser inicializado!");
      } else if (this.prodVO == null) {
         throw new Exception("Erro interno: Código do produto deve ser inicializado!");
      } else {
         BigDecimal nuTabPrecoBase = null;
         if (this.temFlex()) {
            TabelaPreco tabelaPreco = this.getTabelaFlex();
            // A null result here, from a missing NuTab or from a table with no flex code, sends
            // the calculation to the parameter-driven branch further down.
            if (tabelaPreco != null && tabelaPreco.codTabFlex != null) {
               // When the note's own table is also the flex table, the base comes from the cost
               // already in pui instead of a second lookup.
               if (tabelaPreco.codTab.intValue() == tabelaPreco.codTabFlex.intValue()) {
                  BigDecimal precoTabela = this.pui.getVlrCus();
                  // A zero or null cost falls back to the flex table's price at the negotiation
                  // date, and a still-zero price falls back to the unit value below.
                  if (BigDecimalUtil.getValueOrZero(precoTabela).compareTo(BigDecimal.ZERO) == 0) {
                     BigDecimal nuTab = ComercialUtils.getNumeroUnicoTabela(this.cabVO.asTimestamp("DTNEG"), tabelaPreco.codTabFlex);
                     if (nuTab != null) {
                        precoTabela = ComercialUtils.obtemPreco2(nuTab, this.prodVO.asBigDecimal("CODPROD"), this.cabVO.asTimestamp("DTNEG"));
                     }
                  }

                  if (BigDecimalUtil.getValueOrZero(precoTabela).compareTo(BigDecimal.ZERO) == 0) {
                     precoTabela = this.pui.getVlrUnit();
                  }

                  // The discount is rounded to the product's decimals before subtracting: price
                  // 100, PercDesc 10, DECVLR 2 gives 100 - 10.00 = 90.00.
                  this.pui.setPrecoBase(precoTabela.subtract(BigDecimalUtil.getRounded(precoTabela.doubleValue() * this.pui.getPercDesc().doubleValue() / 100.0D, this.prodVO.asInt("DECVLR"))));
                  this.pui.setPercDescBase(this.pui.getPercDesc());
               } else {
                  nuTabPrecoBase = ComercialUtils.getNumeroUnicoTabela(this.cabVO.asTimestamp("DTNEG"), tabelaPreco.codTabFlex);
                  if (nuTabPrecoBase == null) {
                     // With no flex table valid on the negotiation date, the base is the unit
                     // value less the current discount percentage.
                     this.pui.setPrecoBase(this.pui.getVlrUnit().subtract(BigDecimalUtil.getRounded(this.pui.getVlrUnit().doubleValue() * this.pui.getPercDesc().doubleValue() / 100.0D, this.prodVO.asInt("DECVLR"))));
                  } else {
                     this.pui.setPrecoBase(ComercialUtils.obtemPreco2(nuTabPrecoBase, this.prodVO.asBigDecimal("CODPROD"), this.cabVO.asTimestamp("DTNEG")));
                     if (this.tpvVO.asBigDecimalOrZero("TAXAJURO").compareTo(BigDecimal.ZERO) != 0) {
                        if ("E".equals(this.tpvVO.asString("TIPTAXA"))) {
                           if ("I".equals(this.tpvVO.asString("TIPJURO"))) {
                              this.pui.setPrecoBase(BigDecimalUtil.getRounded(this.pui.getPrecoBase().doubleValue() * (1.0D - this.tpvVO.asDouble("TAXAJURO") / 100.0D), this.prodVO.asInt("DECVLR")));
                           } else if ("O".equals(this.tpvVO.asString("TIPJURO")) && this.paramDescPro) {
                              // Here the base is left alone and the rate becomes the discount
                              // percentage, which aplicaDescontoAoPrecoBase then uses below.
                              this.pui.setPercDesc(this.tpvVO.asBigDecimal("TAXAJURO"));
                           }
                        } else if ("U".equals(this.tpvVO.asString("TIPTAXA")) && "I".equals(this.tpvVO.asString("TIPJURO"))) {
                           this.pui.setPrecoBase(BigDecimalUtil.getRounded(this.pui.getPrecoBase().doubleValue() * (1.0D + this.tpvVO.asDouble("TAXAJURO") / 100.0D), this.prodVO.asInt("DECVLR")));
                        }
                     }

                     // Only when the caller enabled the FOB discount and the header's freight is
                     // FOB; the discount row is keyed by company, product group and product.
                     if (this.descFOB && ComercialUtils.isFreteFOB(this.cabVO.asString("CIF_FOB"))) {
                        try {
                           DynamicVO descontoFobVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("DescontoFob", new Object[]{this.cabVO.asBigDecimal("CODEMP"), this.prodVO.asBigDecimal("CODGRUPOPROD"), this.prodVO.asBigDecimal("CODPROD")});
                           if (descontoFobVO.asDouble("VLRDESC") > 0.0D) {
                              // The stored value is divided by 1000 and scaled by gross weight:
                              // VLRDESC 20 with PESOBRUTO 500 takes 10.00 off the base.
                              this.pui.setPrecoBase(this.pui.getPrecoBase().subtract(BigDecimalUtil.getRounded(descontoFobVO.asDouble("VLRDESC") / 1000.0D * this.prodVO.asDouble("PESOBRUTO"), this.prodVO.asInt("DECVLR"))));
                           }
                        } catch (FinderException e) {
                        }
                     }

                     this.aplicaDescontoAoPrecoBase();
                  }
               }
            } else {
               // Operation types listed in the parameter take the unit value as their base with no
               // table lookup; the discount step at the end still runs.
               List topsFlex = ListBuilder.buildNumericListFromParameter((String)MGECoreParameter.getParameter("com.tops.flex"));
               if (topsFlex.contains(this.topVO.asBigDecimal("CODTIPOPER"))) {
                  this.pui.setPrecoBase(this.pui.getVlrUnit());
               } else {
                  List tpvsFlex = ListBuilder.buildNumericListFromParameter((String)MGECoreParameter.getParameter("com.tpvs.flex"));
                  // The partner's region supplies the table code for both remaining cases.
                  DynamicVO regParceiroVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Regiao", new Object[]{this.parcVO.asBigDecimal("CODREG")});
                  BigDecimal codTab;
                  // Listed negotiation types use the region's table directly; others add the note
                  // table's code as an integer, so region 100 and table 3 select table 103, or the
                  // region's own code when there is no table.
                  if (tpvsFlex.contains(this.tpvVO.asBigDecimal("CODTIPVENDA"))) {
                     nuTabPrecoBase = ComercialUtils.getNumeroUnicoTabela(this.cabVO.asTimestamp("DTNEG"), regParceiroVO.asBigDecimal("CODTAB"));
                  } else {
                     codTab = BigDecimal.ZERO;
                     if (tabelaPreco != null && tabelaPreco.codTab != null) {
                        codTab = tabelaPreco.codTab;
                     }

                     nuTabPrecoBase = ComercialUtils.getNumeroUnicoTabela(this.cabVO.asTimestamp("DTNEG"), BigDecimalUtil.valueOf(regParceiroVO.asInt("CODTAB") + codTab.intValue()));
                  }

                  if (nuTabPrecoBase == null) {
                     this.pui.setPrecoBase(this.pui.getVlrUnit());
                  } else {
                     // The table price becomes both the base and the new unit value, then the
                     // negotiation type's interest or discount is applied to the unit value when
                     // it is positive.
                     this.pui.setPrecoBase(ComercialUtils.obtemPreco2(nuTabPrecoBase, this.prodVO.asBigDecimal("CODPROD"), this.cabVO.asTimestamp("DTNEG")));
                     this.pui.setVlrUnit(this.pui.getPrecoBase());
                     if (this.pui.getVlrUnit().doubleValue() > 0.0D) {
                        ComercialUtils.aplicaJuroDescontoTipoNegociacao(this.pui, this.tpvVO);
                        this.pui.setVlrUnit(BigDecimalUtil.getRounded(this.pui.getVlrUnit(), this.prodVO.asInt("DECVLR")));
                     }

                     // The cost is overwritten with the adjusted unit value even when that value
                     // is zero.
                     this.pui.setVlrCus(this.pui.getVlrUnit());
                  }
               }

               this.aplicaDescontoAoPrecoBase();
            }
         } else {
            this.pui.setPrecoBase(this.pui.getVlrUnit());
         }

      }
   }

   /**
    * Keeps the lower of the current base and the discounted unit value: unit 80 with 5% gives
    * 76.00, which replaces a base of 78 but not one of 70. A zero percentage leaves the base
    * untouched.
    */
   private void aplicaDescontoAoPrecoBase() {
      if (this.pui.getPercDesc().doubleValue() != 0.0D) {
         BigDecimal vlrUnitComDesconto = this.pui.getVlrUnit().subtract(BigDecimalUtil.getRounded(this.pui.getVlrUnit().doubleValue() * this.pui.getPercDesc().doubleValue() / 100.0D, this.prodVO.asInt("DECVLR")));
         if (vlrUnitComDesconto.doubleValue() < this.pui.getPrecoBase().doubleValue()) {
            this.pui.setPrecoBase(vlrUnitComDesconto);
         }
      }

   }

   /**
    * Returns null when pui has no table number; otherwise both codes come through the table's
    * NomeTabelasPreco relation and either may be null.
    */
   private TabelaPreco getTabelaFlex() throws Exception {
      TabelaPreco tabelaPreco = null;
      if (this.pui.getNuTab() != null) {
         tabelaPreco = new TabelaPreco();
         DynamicVO tabPrecoVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("TabelaPreco", this.pui.getNuTab());
         tabelaPreco.codTab = tabPrecoVO.asBigDecimal("NomeTabelasPreco.CODTAB");
         tabelaPreco.codTabFlex = tabPrecoVO.asBigDecimal("NomeTabelasPreco.CODTABFLEX");
      }

      return tabelaPreco;
   }

   private boolean temFlex() throws Exception {
      return this.temFlex(this.topVO, this.prodVO);
   }

   /**
    * A null operation type falls back to the header's one. Flex applies only with the licence,
    * with no N flag on operation, negotiation type, company or partner, and with a non-empty
    * seller GRUPORETENCAO; a null product then counts as flexible, otherwise its own FLEX decides.
    */
   public boolean temFlex(DynamicVO currTopVO, DynamicVO currProdVo) throws Exception {
      if (currTopVO == null) {
         currTopVO = this.topVO;
      }

      if (this.temOpcionalContaFlex() && !"N".equals(currTopVO.asString("ATUALACDC"))
            && !"N".equals(this.tpvVO.asString("FLEX")) && !"N".equals(this.empVO.asString("FLEX"))
            && !"N".equals(this.parcVO.asString("FLEX"))
            && !"".equals(StringUtils.getNullAsEmpty(this.vendedorVO.asString("GRUPORETENCAO")))) {
         if (currProdVo != null) {
            return !"N".equals(currProdVo.asString("FLEX"));
         }

         return true;
      }

      return false;
   }

   private void validaCabecalhoNota() throws Exception {
      if (this.cabVO == null) {
         throw new Exception("Erro interno: Cabeçalho da nota deve ser inicializado!");
      }
   }

   /**
    * Stores the item and previous value first because validaDescontoAcrescimo reads them from the
    * fields; without flex both VLRACRESCDESC and VLRRETENCAO are zeroed.
    */
   public void calculaVlrAcresDesconto(DynamicVO itemVO, double vlrAcresDescAnt) throws Exception {
      if (this.temFlex()) {
         this.itemVO = itemVO;
         this.vlrAcresDescAnt = vlrAcresDescAnt;
         this.validaCabecalhoNota();
         if (this.prodVO == null) {
            throw new Exception("Erro interno: Código do produto deve ser inicializado!");
         }

         if ("S".equals(this.topVO.asString("BONIFICACAO"))) {
            // A bonus operation gives away the full base: PRECOBASE 10 and QTDNEG 4 record -40.00,
            // and no limit validation runs.
            itemVO.setProperty("VLRACRESCDESC", BigDecimalUtil.getRounded(itemVO.asDouble("PRECOBASE") * -1.0D * itemVO.asDouble("QTDNEG"), 2));
         } else {
            // The header is reloaded by the item's NUNOTA only to pass its TIPMOV to the
            // alternative-unit lookup; it shadows the field of the same name.
            DynamicVO cabVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", itemVO.asBigDecimal("NUNOTA"));
            boolean paramPrecoUnidAlt = (Boolean)MGECoreParameter.getParameter("com.preco.unidade.alternativa");
            DynamicVO uniAltVO = UnidadeProdutoUtils.getVolumeAlternativo(this.prodVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"), false, cabVO.asString("TIPMOV"));
            BigDecimal valorBase = itemVO.asBigDecimalOrZero("PRECOBASE");
            // With the parameter on and an alternative unit whose multiplier is not 1, the base is
            // scaled: PRECOBASE 10 with MULTIPVLR 12 gives 120, rounded to the alternative-unit
            // decimals.
            if (paramPrecoUnidAlt && uniAltVO != null && uniAltVO.asDouble("MULTIPVLR") != 1.0D) {
               valorBase = BigDecimalUtil.getRounded(itemVO.asDouble("PRECOBASE") * uniAltVO.asDouble("MULTIPVLR"), UnidadeProdutoUtils.getDecimaisVOA());
            }

            ContaCorrenteFlexHelper.DescontosPorQuantidade descontosPorQuantidade = this.getDescontoFlex(itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("QTDNEG"));
            // A quantity band's price discount lowers the base: 10 with DESCPRECO 5 gives 9.5;
            // with no band the base is kept.
            double precoBaseQtd = valorBase.doubleValue() * (1.0D - (descontosPorQuantidade == null ? 0.0D : descontosPorQuantidade.descPreco) / 100.0D);
            itemVO.setProperty("PRECOBASEQTD", BigDecimalUtil.getRounded(precoBaseQtd, itemVO.asInt("Produto.DECVLR")));
            BigDecimal vlrUnitLiq = CamposCalculadosItemNota.calculaValorLiquido(itemVO.asBigDecimal("QTDNEG"), itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("VLRTOT"), itemVO.asBigDecimal("VLRDESC"), itemVO.asBigDecimal("VLRREPRED"), itemVO.asBigDecimal("VLRSUBST"), itemVO.asBigDecimal("VLRIPI"));
            BigDecimal vlrTotalLiq = BigDecimalUtil.getRounded(vlrUnitLiq.multiply(itemVO.asBigDecimal("QTDNEG")), 2);
            // The difference is net total minus discounted base total: 4 units at 9.5 against a
            // net total of 36.00 give -2.00, a discount; a positive result is a surcharge.
            itemVO.setProperty("VLRACRESCDESC", BigDecimalUtil.getRounded(vlrTotalLiq.doubleValue() - precoBaseQtd * itemVO.asDouble("QTDNEG"), 2));
            this.validaDescontoAcrescimo();
         }
      } else {
         itemVO.setProperty("VLRACRESCDESC", BigDecimal.ZERO);
         itemVO.setProperty("VLRRETENCAO", BigDecimal.ZERO);
      }

   }

   /**
    * Reads every flex band of the product in the order the finder returns them. When bands exist
    * but none has QTD within the quantity, the returned object keeps both percentages at zero;
    * null means no bands at all.
    */
   private ContaCorrenteFlexHelper.DescontosPorQuantidade getDescontoFlex(BigDecimal codProd, BigDecimal qtdeNeg) throws Exception {
      ContaCorrenteFlexHelper.DescontosPorQuantidade descontosPorQtde = null;
      Collection<?> descontosPorQuantidade = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Flex", "this.CODPROD = ?", codProd));
      if (descontosPorQuantidade != null && !descontosPorQuantidade.isEmpty()) {
         Iterator<?> descontosIte = descontosPorQuantidade.iterator();
         DynamicVO descontoPorQtdVOant = null;
         if (descontosIte.hasNext()) {
            descontosPorQtde = new ContaCorrenteFlexHelper.DescontosPorQuantidade();
            DynamicVO descontoPorQtdVO = null;
            descontoPorQtdVOant = descontoPorQtdVO;

            // Advances to the last quantity band whose QTD does not exceed the negotiated quantity
            for(descontoPorQtdVO = (DynamicVO)descontosIte.next(); descontosIte.hasNext() && descontoPorQtdVO != null && descontoPorQtdVO.asDouble("QTD") <= qtdeNeg.doubleValue(); descontoPorQtdVO = (DynamicVO)descontosIte.next()) {
               descontoPorQtdVOant = descontoPorQtdVO;
            }

            // The loop can stop on the last band without testing it, so it is checked again: with
            // bands 10, 50 and 100 and quantity 60 the loop ends on 100, which fails here, and
            // band 50 is used.
            if (descontoPorQtdVO != null && qtdeNeg.doubleValue() >= descontoPorQtdVO.asDouble("QTD")) {
               descontosPorQtde.descMaxFlex = descontoPorQtdVO.asDouble("DESCMAXFLEX");
               descontosPorQtde.descPreco = descontoPorQtdVO.asDouble("DESCPRECO");
            } else if (descontoPorQtdVOant != null) {
               descontosPorQtde.descMaxFlex = descontoPorQtdVOant.asDouble("DESCMAXFLEX");
               descontosPorQtde.descPreco = descontoPorQtdVOant.asDouble("DESCPRECO");
            }
         }
      }

      return descontosPorQtde;
   }

   /**
    * Negative values are discounts checked against limits and clear the retention; positive values
    * are surcharges that produce a retention; zero changes nothing.
    */
   private void validaDescontoAcrescimo() throws Exception {
      BigDecimal vlrDesc = BigDecimalUtil.ZERO_VALUE;
      if (this.itemVO.asDouble("VLRACRESCDESC") < 0.0D) {
         if (this.isValidarDescontoAcrescimo()) {
            // Only the growth beyond the previous discount is charged to the seller: -30 now, -10
            // before and a balance of 15 give 20 > 15, which throws.
            if (Math.abs(this.itemVO.asDouble("VLRACRESCDESC")) - Math.abs(this.vlrAcresDescAnt) > this.vendedorVO.asDouble("SALDODISP")) {
               throw new Exception("O Valor do Desconto Excedeu o Saldo Disponível do Vendedor.");
            }

            ContaCorrenteFlexHelper.DescontosPorQuantidade descontosPorQuantidade = this.getDescontoFlex(this.itemVO.asBigDecimal("CODPROD"), this.itemVO.asBigDecimal("QTDNEG"));
            boolean paramArredondaVlrDescUnit = (Boolean)MGECoreParameter.getParameter("com.arredonda.vlr.desc.uni.item");
            // The limit comes from the quantity band when one exists, else from the product's
            // DESCMAXFLEX, else from the seller's DESCMAX; only the band limit uses PRECOBASEQTD.
            if (descontosPorQuantidade != null) {
               vlrDesc = BigDecimalUtil.getRounded(descontosPorQuantidade.descMaxFlex * this.itemVO.asDouble("PRECOBASEQTD") * this.itemVO.asDouble("QTDNEG") / 100.0D, 2);
               if (paramArredondaVlrDescUnit) {
                  // Rounds the limit per unit before multiplying back: 10.00 over 3 units at 2
                  // decimals becomes 3.33 × 3 = 9.99.
                  vlrDesc = BigDecimalUtil.getRounded(BigDecimalUtil.getRounded(vlrDesc.doubleValue() / this.itemVO.asDouble("QTDNEG"), this.prodVO.asInt("DECVLR")).doubleValue() * this.itemVO.asDouble("QTDNEG"), 2);
               }

               if (Math.abs(this.itemVO.asDouble("VLRACRESCDESC")) > vlrDesc.doubleValue()) {
                  throw new Exception("O Desconto Flex excedeu o Limite Quantitativo do Produto.");
               }
            } else if (this.prodVO.asDouble("DESCMAXFLEX") != 0.0D) {
               vlrDesc = BigDecimalUtil.getRounded(this.prodVO.asDouble("DESCMAXFLEX") * this.itemVO.asDouble("PRECOBASE") * this.itemVO.asDouble("QTDNEG") / 100.0D, 2);
               if (paramArredondaVlrDescUnit) {
                  vlrDesc = BigDecimalUtil.getRounded(BigDecimalUtil.getRounded(vlrDesc.doubleValue() / this.itemVO.asDouble("QTDNEG"), this.prodVO.asInt("DECVLR")).doubleValue() * this.itemVO.asDouble("QTDNEG"), 2);
               }

               if (Math.abs(this.itemVO.asDouble("VLRACRESCDESC")) > vlrDesc.doubleValue()) {
                  throw new Exception("O Desconto Flex excedeu o Limite do Produto.");
               }
            } else {
               vlrDesc = BigDecimalUtil.getRounded(this.vendedorVO.asDouble("DESCMAX") * this.itemVO.asDouble("PRECOBASE") * this.itemVO.asDouble("QTDNEG") / 100.0D, 2);
               if (paramArredondaVlrDescUnit) {
                  vlrDesc = BigDecimalUtil.getRounded(BigDecimalUtil.getRounded(vlrDesc.doubleValue() / this.itemVO.asDouble("QTDNEG"), this.prodVO.asInt("DECVLR")).doubleValue() * this.itemVO.asDouble("QTDNEG"), 2);
               }

               if (Math.abs(this.itemVO.asDouble("VLRACRESCDESC")) > vlrDesc.doubleValue()) {
                  throw new Exception("O Desconto Flex excedeu o Limite do Vendedor.");
               }
            }
         }

         this.itemVO.setProperty("VLRRETENCAO", BigDecimal.ZERO);
      } else if (this.itemVO.asDouble("VLRACRESCDESC") > 0.0D) {
         if (this.isValidarDescontoAcrescimo()) {
            // A non-zero product surcharge limit takes precedence over the seller's limit; both
            // are percentages of PRECOBASE times quantity, rounded to 2 places.
            if (this.prodVO.asDouble("ACRESCMAX") != 0.0D) {
               if (this.itemVO.asDouble("VLRACRESCDESC") > BigDecimalUtil.getRounded(this.prodVO.asDouble("ACRESCMAX") * this.itemVO.asDouble("PRECOBASE") * this.itemVO.asDouble("QTDNEG") / 100.0D, 2).doubleValue()) {
                  throw new Exception("O Acréscimo Flex excedeu o Limite do Produto.");
               }
            } else if (this.itemVO.asDouble("VLRACRESCDESC") > BigDecimalUtil.getRounded(this.vendedorVO.asDouble("ACRESCMAX") * this.itemVO.asDouble("PRECOBASE") * this.itemVO.asDouble("QTDNEG") / 100.0D, 2).doubleValue()) {
               throw new Exception("O Acréscimo Flex excedeu o Limite do Vendedor.");
            }
         }

         // The retention percentage is truncated to an integer before use: parameter 30 and a
         // surcharge of 12 give 3.60.
         this.itemVO.setProperty("VLRRETENCAO", BigDecimalUtil.getRounded(((BigDecimal)MGECoreParameter.getParameter("com.perc.retencao.acrescimo")).intValue() * this.itemVO.asDouble("VLRACRESCDESC") / 100.0D, 2));
      }

   }

   /**
    * Limits are skipped when ATUALESTOQUE is -1, or when it is 1 and the item is marked as a
    * reservation.
    */
   private boolean isValidarDescontoAcrescimo() {
      return this.itemVO.asInt("ATUALESTOQUE") != -1 && (this.itemVO.asInt("ATUALESTOQUE") != 1 || !"S".equals(this.itemVO.asString("RESERVA")));
   }

   /**
    * Percentages of one quantity band, both defaulting to zero when no band matches.
    */
   private class DescontosPorQuantidade {
      double descPreco = 0.0D;
      double descMaxFlex = 0.0D;
   }

   /**
    * Table codes of the note's price table, used to decide whether it is itself the flex table.
    */
   private class TabelaPreco {
      BigDecimal codTab = null;
      BigDecimal codTabFlex = null;
   }
}
