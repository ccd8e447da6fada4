package br.com.meldaria.modelcore.comercial;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Iterator;

public class CentralItemNota {
   /**
    * 64 digits with HALF_UP keeps the table-price times quantity product exact before it is
    * rounded to 2 places.
    */
   private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
   private BigDecimal codProdPaiMP;
   private Collection liberacoesSolicitadas;
   private Collection mensagens;
   private DynamicVO cabVO;
   private DynamicVO prodVO;
   private DynamicVO tpvVO;
   private boolean aplicarDescontoUnidadesAlternativas;
   private boolean ehCompra;
   private boolean ehCupomFiscal;
   private boolean ehVenda;
   private boolean paramEditMPSomaExt;
   private boolean paramEditMPSomaPreco;
   private boolean paramTruncaVlrTotal;
   private boolean paramUsaLiberacaoLimites;
   private boolean paramUtilizaControle;
   private boolean usaProdutoPorReferenciaNaCentral;
   private boolean validarQtdEntrege;
   private boolean paramUsaMultiplicadorDeValorSoEmVendas;
   private int paramValidaDescMaximo;
   private boolean paramConfKitInd;
   private boolean duplicandoNota;
   private boolean permiteLimparDescontoDigitado;

   private boolean isRecalcularPrecoBase(DynamicVO itemVO) {
      // The base price is recalculated only for a positive PERCDESCBASE, and never while a note is
      // being duplicated.
      if (itemVO.asBigDecimalOrZero("PERCDESCBASE").doubleValue() > (double)0.0F && !this.isDuplicandoNota()) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Missing values are treated as zero. VLRTOT always gets 2 places and is truncated only for
    * fiscal coupons with the truncate parameter. On purchases, VLRUNIT and VLRDESC use the global
    * price decimals. Otherwise VLRDESC gets 2 places and the rest use the decimals for the item's
    * unit.
    */
   public void ajustarCasasDecimais(DynamicVO itemVO, Collection<String> campos) throws Exception {
      boolean volumeAlternativo = this.isVolumeAlternativo(itemVO);
      int casasDecimais = this.getCasasDecimais(volumeAlternativo);
      Iterator<String> iterCampos = campos.iterator();

      while(iterCampos.hasNext()) {
         String campo = iterCampos.next();
         if ("VLRTOT".equals(campo)) {
            if (this.ehCupomFiscal && this.paramTruncaVlrTotal) {
               itemVO.setProperty(campo, BigDecimalUtil.truncateMGE(itemVO.asBigDecimalOrZero(campo), 2));
            } else {
               itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), 2));
            }
         } else if ("VLRUNIT".equals(campo)) {
            if (this.ehCompra) {
               itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), ComercialUtils.getDecimaisPrecoGlobal()));
            } else {
               itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), casasDecimais));
            }
         } else if ("VLRDESC".equals(campo)) {
            if (this.ehCompra) {
               itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), ComercialUtils.getDecimaisPrecoGlobal()));
            } else {
               itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), 2));
            }
         } else {
            itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), casasDecimais));
         }
      }

   }

   /**
    * This is true only when the item's unit differs from the product's and a registered
    * alternative unit exists for that product, unit and lot.
    */
   private boolean isVolumeAlternativo(DynamicVO itemVO) throws Exception {
      boolean volumeIgual = this.prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));
      DynamicVO volAltVO = null;
      if (!volumeIgual) {
         volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"));
      }

      return !volumeIgual && volAltVO != null;
   }

   public static void validaBloqueioVlrMenorTabPreco(DynamicVO itemVO) throws Exception, MGEModelException {
      DynamicVO prodVO = itemVO.asDymamicVO("Produto");
      if (prodVO == null) {
         prodVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemVO.asBigDecimal("CODPROD")});
      }

      boolean volumeIgual = prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));
      DynamicVO cabVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", itemVO.asBigDecimal("NUNOTA"));
      // This lookup passes TIPMOV, unlike isVolumeAlternativo, so the alternative unit found can
      // depend on the movement type.
      DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"), cabVO.asString("TIPMOV"));
      boolean volumeAlternativo = !volumeIgual && volAltVO != null;
      validaBloqueioVlrMenorTabPreco(itemVO, volumeAlternativo, volAltVO);
   }

   public static void validaBloqueioVlrMenorTabPreco(DynamicVO itemVO, boolean isVolumeAlternativo, DynamicVO volAltVO) throws Exception, MGEModelException {
      if ((Boolean)MGECoreParameter.getParameter("com.bloqueia.vlr.menor.tabpreco")) {
         DynamicVO cabVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", itemVO.asBigDecimal("NUNOTA"));
         String complemento = cabVO.asString("TipoOperacao.COMPLEMENTO");
         boolean ehVenda = ComercialUtils.ehVenda(cabVO.asString("TIPMOV"));
         boolean paramUsaMultiplicadorDeValorSoEmVendas = MGECoreParameter.getParameterAsBoolean("com.usa.multiplicador.de.valor.so.em.vendas");
         // Only TIPMOV P, V or D is checked, and only when COMPLEMENTO is neither S nor A.
         if ("P-V-D".indexOf(cabVO.asString("TIPMOV")) >= 0 && !"S".equals(complemento) && !"A".equals(complemento)) {
            BigDecimal vlrTabela = itemVO.asBigDecimalOrZero("VLRCUS");
            // The unit multiplier is applied only when it is set and is neither 0 nor 1, and, if
            // the parameter limits it to sales, only on a sale. Example: VLRCUS 10 with MULTIPVLR
            // 12 gives a table price of 120, rounded to the alternative-unit decimals.
            if ((!paramUsaMultiplicadorDeValorSoEmVendas || ehVenda) && isVolumeAlternativo && volAltVO != null && volAltVO.asBigDecimal("MULTIPVLR") != null && volAltVO.asDouble("MULTIPVLR") != (double)1.0F && volAltVO.asDouble("MULTIPVLR") != (double)0.0F) {
               vlrTabela = BigDecimalUtil.getRounded(vlrTabela.multiply(volAltVO.asBigDecimal("MULTIPVLR")), UnidadeProdutoUtils.getDecimaisVOA());
            }

            Double valorUnit;
            // VLRUNIDPAD is preferred when present, so the comparison is made in the same unit as
            // the converted table price.
            if (itemVO.asBigDecimal("VLRUNIDPAD") == null) {
               valorUnit = itemVO.asDouble("VLRUNIT");
            } else {
               valorUnit = itemVO.asDouble("VLRUNIDPAD");
            }

            if (valorUnit < vlrTabela.doubleValue()) {
               throw new MGEModelException("Valor unitário não pode ser menor que o preço de tabela.");
            }
         }
      }

   }

   private void limparDescontoDigitadoItemPromocao(DynamicVO itemVO) throws Exception {
      // The three typed discount fields are cleared together, and only when promotional items
      // exclude discounts and clearing is permitted.
      if (!ComercialUtils.incluirDescontoItemPromocao() && this.permiteLimparDescontoDigitado) {
         itemVO.setProperty("PERCDESCDIGITADO", BigDecimal.ZERO);
         itemVO.setProperty("VLRDESCDIGITADO", BigDecimal.ZERO);
         itemVO.setProperty("PERCDESCTGFDES", BigDecimal.ZERO);
      }

   }

   public void refazerDescontoPorFormulaTipoNegociacao() throws Exception {
      // This does nothing without a discount formula on the negotiation type. Otherwise every item
      // with SEQUENCIA > 0 and USOPROD other than 'D' is revalidated in sequence order. The null
      // old item means no approved value is zeroed.
      if (this.tpvVO.asInt("CODFORMDESCMAXITENS") <= 0) {
      } else {
         FinderWrapper finderIte = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0 AND this.USOPROD <> 'D'", this.cabVO.asBigDecimal("NUNOTA"));
         finderIte.setOrderBy("SEQUENCIA");
         Collection<?> itens = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderIte);
         Iterator<?> ite = itens.iterator();

         while(ite.hasNext()) {
            DynamicVO itemVO = (DynamicVO)ite.next();
            this.validarDescontoPorFormulaTipoNegociacao(itemVO, (DynamicVO)null);
         }

      }
   }

   public boolean isAplicarDescontoUnidadesAlternativas() {
      return this.aplicarDescontoUnidadesAlternativas;
   }

   public void setAplicarDescontoUnidadesAlternativas(boolean b) {
      this.aplicarDescontoUnidadesAlternativas = b;
   }

   public void setCodProdutoPaiMP(BigDecimal codProd) {
      this.codProdPaiMP = codProd;
   }

   public void setValidarQtdEntrege(boolean validarQtdEntrege) {
      this.validarQtdEntrege = validarQtdEntrege;
   }

   public boolean utilizaControle() {
      return this.paramUtilizaControle;
   }

   public boolean utilizaProdutoPorReferencia() {
      return this.usaProdutoPorReferenciaNaCentral;
   }

   public boolean isDuplicandoNota() {
      return this.duplicandoNota;
   }

   public void setDuplicandoNota(boolean duplicandoNota) {
      this.duplicandoNota = duplicandoNota;
   }

   public void setPermiteLimparDescontoDigitado(boolean permiteLimparDescontoDigitado) {
      this.permiteLimparDescontoDigitado = permiteLimparDescontoDigitado;
   }

   public void validaDescontoMensagens(CalculoDescontoInfo descInfo, DynamicVO itemNotaVO) throws Exception {
      BigDecimal pDescMax = BigDecimalUtil.getValueOrZero(descInfo.curDescMax);
      BigDecimal pCurDesc = BigDecimalUtil.getValueOrZero(descInfo.curDesc);
      // The check is skipped only when all three hold: the maximum is negative, the current
      // discount is exactly zero, and the session allows a negative promotional discount.
      if (!(pDescMax.doubleValue() < (double)0.0F) || pCurDesc.doubleValue() != (double)0.0F || !JapeSession.getPropertyAsBoolean("permite.desconto.negativo.desconto.promocional.valor.venda", false)) {
         boolean validar = false;
         if (!(pDescMax.doubleValue() > (double)0.0F) || !(pCurDesc.doubleValue() > (double)0.0F)) {
            // When either side is not positive, the discounts are compared directly with no
            // tolerance.
            validar = descInfo.curDesc.doubleValue() > descInfo.curDescMax.doubleValue();
         } else {
            // relative difference between the current and the maximum discount, truncated to 3 decimals
            BigDecimal dif = BigDecimal.ONE.subtract(pDescMax.divide(pCurDesc, new MathContext(64)));
            // Truncating rather than rounding tolerates an excess under 0.1% of the current
            // discount. With max 10 and current 10.0004, 1 - 10/10.0004 ≈ 0.00004 truncates to
            // 0.000 and passes. With current 10.02 it gives 0.001996, which truncates to 0.001 and
            // fails.
            dif = BigDecimalUtil.truncate(dif, 3);
            validar = dif.doubleValue() > (double)0.0F;
         }

         if (!validar) {
            return;
         }

         // Mode 1 only adds a warning and mode 4 neither warns nor blocks. Any other mode throws,
         // unless limit approvals are enabled; then it requests approval under event 25.
         if (this.paramValidaDescMaximo == 1) {
            this.mensagens.add("Desconto acima do permitido no cadastro.");
         } else if (this.paramValidaDescMaximo != 4) {
            if (!this.paramUsaLiberacaoLimites) {
               throw new Exception("Desconto acima do permitido no cadastro.");
            }

            LiberacaoSolicitada ls = new LiberacaoSolicitada(this.cabVO.asBigDecimal("NUNOTA"), "TGFITE", 25, itemNotaVO.asBigDecimal("SEQUENCIA"));
            ls.setVlrLimite(descInfo.curDescMax);
            ls.setVlrAtual(descInfo.curDesc);
            ls.setVlrTotal(descInfo.curTotTab);
            ls.setDescricao(this.getDescricaoLiberacaoProduto(itemNotaVO));
            ls.setLiberador(BigDecimal.ZERO);
            ls.setCodTipOper(this.cabVO.asBigDecimal("CODTIPOPER"));
            ls.setCodCenCus(this.cabVO.asBigDecimal("CODCENCUS"));
            ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());
            LiberacaoAlcadaHelper.processarLiberacao(ls);
            if (ls.isPendente()) {
               this.liberacoesSolicitadas.add(ls);
               this.mensagens.add("Aguardando liberação: desconto acima do permitido no cadastro.");
            }
         }

         // This runs whenever the discount is over the limit, in every mode. It refreshes the
         // previous requested value and percentage on every pending request collected so far, not
         // just this item's.
         Iterator iterLiberacoes = this.liberacoesSolicitadas.iterator();

         while(iterLiberacoes.hasNext()) {
            Object o = iterLiberacoes.next();
            LiberacaoSolicitada ls = (LiberacaoSolicitada)o;
            LiberacaoLimiteVO llVO = LiberacaoAlcadaHelper.carregaLiberacao(ls.getChave(), ls.getTabela(), ls.getEvento(), ls.getSequencia());
            if (llVO != null) {
               ls.setVlrSolicitadoAnterior(llVO.getVLRANTERIOR());
               ls.setPorcentagemAnterior(llVO.getPERCANTERIOR());
            }
         }

      }
   }

   public void validarDesconto(DynamicVO itemNotaVO, DynamicVO oldItemNotaVO) throws Exception {
      if (!JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.ajuste.ocorrencia", Boolean.FALSE)) {
         this.inicializaNota(itemNotaVO.asBigDecimal("NUNOTA"), itemNotaVO.asBigDecimal("CODPROD"));
         // Unapproved event-25 requests for this item are dropped first, so a revalidated item
         // leaves only the request that applies now.
         LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(this.cabVO.asBigDecimal("NUNOTA"), "TGFITE", itemNotaVO.asBigDecimal("SEQUENCIA"), 25);
         if (oldItemNotaVO != null) {
            // Null and empty CONTROLE are treated as equal, so clearing the lot does not count as
            // a change.
            String controleNovo = StringUtils.getNullAsEmpty(StringUtils.getEmptyAsNull(itemNotaVO.asString("CONTROLE")));
            String controleAnt = StringUtils.getNullAsEmpty(StringUtils.getEmptyAsNull(oldItemNotaVO.asString("CONTROLE")));
            // A change of product, origin location or lot zeroes the approved value, so an earlier
            // approval does not carry over to a different item.
            if (oldItemNotaVO.asLong("CODPROD") != itemNotaVO.asLong("CODPROD") || oldItemNotaVO.asInt("CODLOCALORIG") != itemNotaVO.asInt("CODLOCALORIG") || !controleAnt.equals(controleNovo)) {
               LiberacaoAlcadaHelper.zerarValorLiberado(this.cabVO.asBigDecimal("NUNOTA"), "TGFITE", itemNotaVO.asBigDecimal("SEQUENCIA"), 25, this.prodVO.asString("DESCRPROD"));
            }
         }

         if (this.ehCupomFiscal && itemNotaVO.asDouble("VLRDESC") < (double)0.0F) {
            throw new Exception("TOP de Cupom Fiscal não pode ter Desconto negativo.");
         } else if (this.paramValidaDescMaximo == 0) {
         } else if (itemNotaVO.asDouble("QTDNEG") < (double)0.0F) {
         } else if ("P-V-L".indexOf(this.cabVO.asString("TIPMOV")) < 0) {
         } else {
            // The registered maximum (event 25) is checked first, then the negotiation-type
            // formula (event 27), then the bonus ceiling.
            CalculoDescontoInfo calculoInfo = this.calculaDesconto(itemNotaVO, false);
            this.validaDescontoMensagens(calculoInfo, itemNotaVO);
            this.validarDescontoPorFormulaTipoNegociacao(itemNotaVO, oldItemNotaVO);
            // The bonus ceiling applies only when both the bonus value and the total are positive.
            // A null ceiling means no limit for that group and table.
            if (itemNotaVO.asDouble("VLRDESCBONIF") > (double)0.0F && itemNotaVO.asDouble("VLRTOT") > (double)0.0F) {
               BigDecimal maxBonifGrpProd = ComercialUtils.getBonificacaoMaximaGrupoProduto(this.cabVO.asBigDecimal("CODEMP"), this.prodVO.asBigDecimal("CODGRUPOPROD"), this.cabVO.asTimestamp("DTNEG"), itemNotaVO.asBigDecimalOrZero("NUTAB"));
               if (maxBonifGrpProd != null && maxBonifGrpProd.doubleValue() < itemNotaVO.asDouble("PERCDESCBONIF")) {
                  throw new Exception("Bonificação maior que o % máximo permitido no Bonificação Máxima por Grupo/Tabela de Preço");
               }
            }

         }
      }
   }

   public void validarDescontoPorFormulaTipoNegociacao(DynamicVO itemNotaVO, DynamicVO oldItemNotaVO) throws Exception {
      this.inicializaNota(itemNotaVO.asBigDecimal("NUNOTA"), itemNotaVO.asBigDecimal("CODPROD"));
      LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(this.cabVO.asBigDecimal("NUNOTA"), "TGFITE", itemNotaVO.asBigDecimal("SEQUENCIA"), 27);
      if (oldItemNotaVO != null) {
         String controleNovo = StringUtils.getNullAsEmpty(itemNotaVO.asString("CONTROLE"));
         String controleAnt = StringUtils.getNullAsEmpty(oldItemNotaVO.asString("CONTROLE"));
         if (oldItemNotaVO.asLong("CODPROD") != itemNotaVO.asLong("CODPROD") || oldItemNotaVO.asInt("CODLOCALORIG") != itemNotaVO.asInt("CODLOCALORIG") || !controleAnt.equals(controleNovo)) {
            LiberacaoAlcadaHelper.zerarValorLiberado(this.cabVO.asBigDecimal("NUNOTA"), "TGFITE", itemNotaVO.asBigDecimal("SEQUENCIA"), 27, this.prodVO.asString("DESCRPROD"));
         }
      }

      if (this.ehCupomFiscal && itemNotaVO.asDouble("VLRDESC") < (double)0.0F) {
         throw new Exception("TOP de Cupom Fiscal não pode ter Desconto negativo.");
      } else if (itemNotaVO.asDouble("QTDNEG") < (double)0.0F) {
      } else if ("P-V-L".indexOf(this.cabVO.asString("TIPMOV")) < 0) {
      } else {
         // Table price source: VLRCUS, or a fresh price lookup when NUTAB is set and VLRCUS is
         // zero. When that still gives zero, VLRUNIT is used, which makes the table total equal
         // the charged price.
         if (this.tpvVO.asInt("CODFORMDESCMAXITENS") > 0) {
            BigDecimal descMax = this.avaliaFormulaDescontoMaximoItens(itemNotaVO);
            BigDecimal tabela = BigDecimal.ZERO;
            if (itemNotaVO.getProperty("NUTAB") != null) {
               if (itemNotaVO.asDouble("VLRCUS") == (double)0.0F) {
                  ComercialUtils.PrecoTabela precoTabela = ComercialUtils.obtemPreco(this.cabVO.asBigDecimal("CODEMP"), this.cabVO.asBigDecimal("CODPARC"), this.cabVO.asBigDecimal("CODVEND"), this.cabVO.asBigDecimal("CODTIPVENDA"), itemNotaVO.asBigDecimalOrZero("CODPROD"), itemNotaVO.asBigDecimal("CODLOCALORIG"), this.cabVO.asTimestamp("DTNEG"), itemNotaVO.asString("CONTROLE"), this.cabVO.asString("TIPMOV"), this.cabVO.asString("CIF_FOB"));
                  tabela = precoTabela.getValorVenda();
               } else {
                  tabela = itemNotaVO.asBigDecimal("VLRCUS");
               }
            }

            if (tabela.compareTo(BigDecimal.ZERO) == 0) {
               tabela = itemNotaVO.asBigDecimal("VLRUNIT");
            }

            tabela = BigDecimalUtil.getRounded(tabela, this.prodVO.asInt("DECVLR"));
            BigDecimal totTab = BigDecimalUtil.getRounded(tabela.multiply(itemNotaVO.asBigDecimal("QTDNEG"), mathCtx), 2).abs();
            // Example: table price 12.50 and QTDNEG 3 give totTab 37.50. VLRTOT 36.00 with VLRDESC
            // 1.00 gives totUni 35.00, so desc is 2.50 and is compared against descMax rounded to
            // 2 places.
            BigDecimal totUni = itemNotaVO.asBigDecimal("VLRTOT").abs().subtract(itemNotaVO.asBigDecimal("VLRDESC"));
            // When either paramEditMP flag is on, the kit is not configured individually, USOPROD
            // is not M, D or S, and VLRCUS equals VLRUNIT, desc becomes zero and the formula never
            // flags the item.
            boolean travarPreco = (this.paramEditMPSomaPreco || this.paramEditMPSomaExt) && !this.paramConfKitInd && "M-D-S".indexOf(this.prodVO.asString("USOPROD")) < 0;
            if (travarPreco && itemNotaVO.asDouble("VLRCUS") == itemNotaVO.asDouble("VLRUNIT")) {
               totUni = totTab;
            }

            BigDecimal desc = BigDecimalUtil.getRounded(totTab.subtract(totUni), 2);
            descMax = BigDecimalUtil.getRounded(descMax, 2);
            if (desc.doubleValue() > descMax.doubleValue()) {
               // Unlike the registered-maximum check, every mode other than 1 requests event-27
               // approval. Mode 4 and the approval-enabled flag are not consulted here.
               if (this.paramValidaDescMaximo == 1) {
                  this.mensagens.add("Desconto do item acima do permitido na fórmula do Tipo de Negociação!!");
               } else {
                  LiberacaoSolicitada ls = new LiberacaoSolicitada(this.cabVO.asBigDecimal("NUNOTA"), "TGFITE", 27, itemNotaVO.asBigDecimal("SEQUENCIA"));
                  ls.setVlrLimite(descMax);
                  ls.setVlrAtual(desc);
                  ls.setVlrTotal(totTab);
                  ls.setDescricao(this.getDescricaoLiberacaoProduto(itemNotaVO));
                  ls.setLiberador(BigDecimal.ZERO);
                  ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());
                  ls.setCodTipOper(this.cabVO.asBigDecimal("CODTIPOPER"));
                  ls.setCodCenCus(this.cabVO.asBigDecimal("CODCENCUS"));
                  LiberacaoAlcadaHelper.processarLiberacao(ls);
                  if (ls.isPendente()) {
                     this.liberacoesSolicitadas.add(ls);
                     this.mensagens.add("Liberação pendente: desconto do item acima do permitido na fórmula do Tipo de Negociação.");
                  }
               }
            }
         }

      }
   }

   public static class CalculoDescontoInfo {
      public BigDecimal curDesc;
      public BigDecimal curDescDistribuido;
      public BigDecimal curDescMax;
      public BigDecimal curDif;
      public BigDecimal curTotTab;

      /**
       * Every field starts at zero, so callers can read any value without a null check unless it
       * is later set to null.
       */
      public CalculoDescontoInfo() {
         this.curDesc = BigDecimal.ZERO;
         this.curDescDistribuido = BigDecimal.ZERO;
         this.curDescMax = BigDecimal.ZERO;
         this.curDif = BigDecimal.ZERO;
         this.curTotTab = BigDecimal.ZERO;
      }
   }
}
