package br.com.meldaria.modelcore.comercial;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Iterator;

public class CentralItemNota {
  /**
   * Divisions go through this 64-digit, HALF_UP context, so non-terminating quotients round
   * instead of throwing ArithmeticException.
   */
  private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
  private BigDecimal codProdPaiMP;
  private Collection liberacoesSolicitadas;
  private Collection mensagens;
  private DynamicVO cabVO;
  private DynamicVO prodVO;
  private DynamicVO topVO;
  private DynamicVO tpvVO;
  private boolean aplicarDescontoUnidadesAlternativas;
  private boolean ehCompra;
  private boolean ehCupomFiscal;
  private boolean paramTruncaVlrTotal;
  private boolean paramUsaLiberacaoLimites;
  private boolean paramUtilizaControle;
  private boolean usaProdutoPorReferenciaNaCentral;
  private boolean validarQtdEntrege;
  private int paramValidaDescMaximo;
  private boolean duplicandoNota;
  private boolean permiteLimparDescontoDigitado;

  private void resolveVlrDescTotLiqRef(DynamicVO itemVO, DynamicVO itemFakeVO, ImpostosHelpper.InfoAliquota infoAliquota) throws Exception {
    if (infoAliquota == null)
      return; 
    BigDecimal valorTributos = itemFakeVO.asBigDecimalOrZero("VLRSUBST").add(itemFakeVO.asBigDecimalOrZero("VLRIPI"));
    // With no ST or IPI value on the simulated item, VLRDESC is left unchanged.
    if (valorTributos.doubleValue() <= 0.0D)
      return; 
    BigDecimal codTabelaIcmsProd = BigDecimalUtil.getValueOrZero(infoAliquota.codigoTabela);
    BigDecimal modBaseIcmsST = BigDecimalUtil.getValueOrZero(infoAliquota.basIcmSTMod);
    // The pauta path runs only when the rate carries a tax table and the ST base mode equals 5.
    // Every other case uses the proportional split in the else branch.
    if (codTabelaIcmsProd.compareTo(BigDecimal.ZERO) != 0 && modBaseIcmsST.compareTo(BigDecimal.valueOf(5L)) == 0) {
      BigDecimal codProd = itemVO.asBigDecimal("CODPROD");
      BigDecimal vlrPauta = BigDecimalUtil.getValueOrZero(getImpostosHelpper().buscaPrecoTabelaAtual(codTabelaIcmsProd, codProd));
      // With no current price in the table, VLRDESC is left unchanged.
      if (vlrPauta.compareTo(BigDecimal.ZERO) == 0)
        return; 
      BigDecimal qtdNeg = itemVO.asBigDecimalOrZero("QTDNEG");
      BigDecimal aliqST = BigDecimalUtil.getValueOrZero(infoAliquota.aliquotaST).divide(BigDecimal.valueOf(100L), mathCtx);
      BigDecimal vlrTotLiqRef = itemVO.asBigDecimalOrZero("VLRTOTLIQREF");
      BigDecimal aliqIPI = itemFakeVO.asBigDecimalOrZero("ALIQIPI").divide(BigDecimalUtil.CEM_VALUE, mathCtx);
      BigDecimal aliqIcms = itemFakeVO.asBigDecimalOrZero("ALIQICMS").divide(BigDecimalUtil.CEM_VALUE, mathCtx);
      BigDecimal vlrUnit = itemVO.asBigDecimalOrZero("VLRUNIT");
      // Example: pauta 10, QTDNEG 2, ST 18%, VLRTOTLIQREF 1 gives 10*2*0.18-1 = 2.6. With IPI 10%
      // and ICMS 12% the divisor is 0.98, giving 2.653. Adding VLRUNIT 5 * 2 makes VLRDESC 12.653.
      BigDecimal vlrDescTotLiqRef = vlrPauta.multiply(qtdNeg).multiply(aliqST).subtract(vlrTotLiqRef);
      vlrDescTotLiqRef = vlrDescTotLiqRef.divide(BigDecimal.ONE.add(aliqIPI).subtract(aliqIcms), mathCtx);
      vlrDescTotLiqRef = vlrDescTotLiqRef.add(vlrUnit.multiply(qtdNeg));
      itemVO.setProperty("VLRDESC", vlrDescTotLiqRef);
    } else {
      BigDecimal vlrVenda = itemFakeVO.asBigDecimalOrZero("VLRTOT").add(valorTributos);
      // Strips the taxes out of the reference total in proportion to the item's share of the sale.
      // Example: VLRTOT 100 plus 10 of taxes gives a sale value of 110. A VLRTOTLIQREF of 99 gives
      // 99/110*100 = 90, so VLRDESC is 10.
      BigDecimal vlrTotLiqSemImpostos = itemVO.asBigDecimalOrZero("VLRTOTLIQREF").divide(vlrVenda, mathCtx).multiply(itemFakeVO.asBigDecimalOrZero("VLRTOT"));
      BigDecimal vlrDesc = itemFakeVO.asBigDecimalOrZero("VLRTOT").subtract(vlrTotLiqSemImpostos);
      itemVO.setProperty("VLRDESC", vlrDesc);
    } 
  }
  
  private boolean isRecalcularPrecoBase(DynamicVO itemVO) {
    // A duplicated note never triggers a base price recalculation.
    if (itemVO.asBigDecimalOrZero("PERCDESCBASE").doubleValue() > 0.0D && !isDuplicandoNota())
      return true; 
    return false;
  }
  
  public void ajustarCasasDecimais(DynamicVO itemVO, Collection<String> campos) throws Exception {
    boolean volumeAlternativo = isVolumeAlternativo(itemVO);
    int casasDecimais = getCasasDecimais(volumeAlternativo);
    for (String campo : campos) {
      if ("VLRTOT".equals(campo)) {
        // A fiscal coupon with the truncate parameter set uses truncateMGE on the total;
        // everything else is rounded to 2 decimals.
        if (this.ehCupomFiscal && this.paramTruncaVlrTotal) {
          itemVO.setProperty(campo, BigDecimalUtil.truncateMGE(itemVO.asBigDecimalOrZero(campo), 2));
        } else {
          itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), 2));
        } 
        continue;
      } 
      if ("VLRUNIT".equals(campo)) {
        // Purchases use the global price decimals for VLRUNIT and VLRDESC. Sales use the unit's
        // decimals for VLRUNIT and 2 for VLRDESC.
        if (this.ehCompra) {
          itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), ComercialUtils.getDecimaisPrecoGlobal()));
          continue;
        } 
        itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), casasDecimais));
        continue;
      } 
      if ("VLRDESC".equals(campo)) {
        if (this.ehCompra) {
          itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), ComercialUtils.getDecimaisPrecoGlobal()));
          continue;
        } 
        itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), 2));
        continue;
      } 
      // Every other field uses the decimals chosen for the unit.
      itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), casasDecimais));
    } 
  }
  
  private boolean isVolumeAlternativo(DynamicVO itemVO) throws Exception {
    boolean volumeIgual = this.prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));
    DynamicVO volAltVO = null;
    if (!volumeIgual)
      volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO
          .asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE")); 
    // True only when the item's unit differs from the product's and an alternative unit record
    // exists.
    return (!volumeIgual && volAltVO != null);
  }
  
  public static void validaBloqueioVlrMenorTabPreco(DynamicVO itemVO) throws Exception, MGEModelException {
    DynamicVO prodVO = itemVO.asDymamicVO("Produto");
    // The Produto reference may not be loaded on the item, so it is fetched by key.
    if (prodVO == null)
      prodVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemVO
            .asBigDecimal("CODPROD") }); 
    boolean volumeIgual = prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));
    DynamicVO cabVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", itemVO
        .asBigDecimal("NUNOTA"));
    DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO
        .asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"), cabVO.asString("TIPMOV"));
    boolean volumeAlternativo = (!volumeIgual && volAltVO != null);
    validaBloqueioVlrMenorTabPreco(itemVO, volumeAlternativo, volAltVO);
  }
  
  public static void validaBloqueioVlrMenorTabPreco(DynamicVO itemVO, boolean isVolumeAlternativo, DynamicVO volAltVO) throws Exception, MGEModelException {
    if (((Boolean)MGECoreParameter.getParameter("com.bloqueia.vlr.menor.tabpreco")).booleanValue()) {
      DynamicVO cabVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", itemVO.asBigDecimal("NUNOTA"));
      DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
      DynamicVO prodVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemVO.asBigDecimal("CODPROD") });
      String complemento = cabVO.asString("TipoOperacao.COMPLEMENTO");
      ComercialUtils.ehVenda(cabVO.asString("TIPMOV"));
      MGECoreParameter.getParameterAsBoolean("com.usa.multiplicador.de.valor.so.em.vendas");
      // Applies only when TIPMOV occurs in "P-V-D" and the operation complement is neither S nor
      // A.
      if ("P-V-D".indexOf(cabVO.asString("TIPMOV")) >= 0 && !"S".equals(complemento) && !"A".equals(complemento)) {
        // The promotional price is the floor only when both it and the promotion number are
        // positive. Otherwise VLRCUS is the floor.
        boolean descPromoVlrVendaPorQtd = (itemVO.asBigDecimalOrZero("VLRVENDAPROMO").doubleValue() > 0.0D && itemVO.asBigDecimalOrZero("NUPROMOCAO").doubleValue() > 0.0D);
        BigDecimal vlrTabela = descPromoVlrVendaPorQtd ? itemVO.asBigDecimalOrZero("VLRVENDAPROMO") : itemVO.asBigDecimalOrZero("VLRCUS");
        Double valorUnit;
        // VLRUNIDPAD takes precedence over VLRUNIT when present.
        if (itemVO.asBigDecimal("VLRUNIDPAD") == null) {
          valorUnit = itemVO.asDouble("VLRUNIT");
        } else {
          valorUnit = itemVO.asDouble("VLRUNIDPAD");
        } 
        // When the IPI is embedded in the price, it is added to the unit value before comparing.
        if (itemVO.asDouble("VLRIPI") > 0.0D && ImpostosHelpper.temIpiEmbutido(topVO, cabVO, prodVO))
          valorUnit = Double.valueOf(valorUnit.doubleValue() + itemVO.asDouble("VLRIPI")); 
        // Falls back to 2 decimals if the product's DECVLR cannot be read.
        int decVlr = 2;
        try {
          decVlr = itemVO.asDymamicVO("Produto").asInt("DECVLR");
        } catch (Exception ignored) {}
        if (BigDecimalUtil.getRounded(valorUnit.doubleValue(), decVlr).doubleValue() < BigDecimalUtil.getRounded(vlrTabela, decVlr).doubleValue())
          throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E02007", new MGEModelException("Valor unitário não pode ser menor que o preço de tabela.")); 
      } 
    } 
  }
  
  private void limparDescontoDigitadoItemPromocao(DynamicVO itemVO) throws Exception {
    // Typed discounts are cleared only when promotional items take no extra discount and the
    // caller allowed clearing.
    if (!ComercialUtils.incluirDescontoItemPromocao() && this.permiteLimparDescontoDigitado) {
      itemVO.setProperty("PERCDESCDIGITADO", BigDecimal.ZERO);
      itemVO.setProperty("VLRDESCDIGITADO", BigDecimal.ZERO);
      itemVO.setProperty("PERCDESCTGFDES", BigDecimal.ZERO);
    } 
  }
  
  public void refazerDescontoPorFormulaTipoNegociacao() throws Exception {
    if (this.tpvVO.asInt("CODFORMDESCMAXITENS") > 0) {
      // Items are revalidated in SEQUENCIA order, skipping sequence 0 and USOPROD 'D'. No previous
      // state is passed.
      FinderWrapper finderIte = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0 AND this.USOPROD <> 'D'", this.cabVO.asBigDecimal("NUNOTA"));
      finderIte.setOrderBy("SEQUENCIA");
      Collection<?> itens = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderIte);
      for (Iterator<?> ite = itens.iterator(); ite.hasNext(); ) {
        DynamicVO itemVO = (DynamicVO)ite.next();
        validarDescontoPorFormulaTipoNegociacao(itemVO, null);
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
  
  /**
   * All totals start at zero.
   */
  public static class CalculoDescontoInfo {
    public BigDecimal curDesc = BigDecimal.ZERO, curDescDistribuido = BigDecimal.ZERO, curDescMax = BigDecimal.ZERO, curDif = BigDecimal.ZERO, curTotTab = BigDecimal.ZERO;
  }
  
  public void validaDescontoMensagens(CalculoDescontoInfo descInfo, DynamicVO itemNotaVO) throws Exception {
    BigDecimal pDescMax = BigDecimalUtil.getValueOrZero(descInfo.curDescMax);
    BigDecimal pCurDesc = BigDecimalUtil.getValueOrZero(descInfo.curDesc);
    // A negative maximum with no current discount has nothing to check.
    if (pDescMax.doubleValue() < 0.0D && pCurDesc.doubleValue() == 0.0D)
      return; 
    if (JapeSession.getPropertyAsBoolean("ignora.validacao.desconto.maximo", Boolean.FALSE).booleanValue())
      return; 
    boolean validar = false;
    if (pDescMax.doubleValue() > 0.0D && pCurDesc.doubleValue() > 0.0D) {
      // Relative excess, truncated to 3 decimals. Max 10 with current 10.004 gives 0.0004, which
      // truncates to 0 and passes. Current 10.02 gives 0.001 and fails. Excesses under 0.1% are
      // tolerated.
      BigDecimal dif = BigDecimal.ONE.subtract(pDescMax.divide(pCurDesc, new MathContext(64)));
      dif = BigDecimalUtil.truncate(dif, 3);
      validar = (dif.doubleValue() > 0.0D);
    } else {
      validar = (descInfo.curDesc.doubleValue() > descInfo.curDescMax.doubleValue());
    } 
    if (validar) {
      // Mode 1 only warns and mode 4 neither warns nor blocks. Any other mode throws, unless limit
      // releases are enabled; then a release is requested, and only a pending one is recorded and
      // reported.
      if (this.paramValidaDescMaximo == 1) {
        this.mensagens.add("Desconto acima do permitido no cadastro.");
      } else if (this.paramValidaDescMaximo != 4) {
        if (!this.paramUsaLiberacaoLimites)
          throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02008", new Exception("Desconto acima do permitido no cadastro.")); 
        LiberacaoSolicitada ls = new LiberacaoSolicitada(this.cabVO.asBigDecimal("NUNOTA"), "TGFITE", 25, itemNotaVO.asBigDecimal("SEQUENCIA"));
        ls.setVlrLimite(descInfo.curDescMax);
        ls.setVlrAtual(descInfo.curDesc);
        ls.setVlrTotal(descInfo.curTotTab);
        ls.setDescricao(getDescricaoLiberacaoProduto(itemNotaVO));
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
      // Walks every request gathered so far, not just the new one, loading each one's previous
      // value and percentage.
      for (Object o : this.liberacoesSolicitadas) {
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
    if (JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.ajuste.ocorrencia", Boolean.FALSE).booleanValue())
      return; 
    inicializaNota(itemNotaVO.asBigDecimal("NUNOTA"), itemNotaVO.asBigDecimal("CODPROD"));
    // Earlier unreleased requests for this item are removed first, so the validation below starts
    // without them.
    LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(this.cabVO.asBigDecimal("NUNOTA"), "TGFITE", itemNotaVO.asBigDecimal("SEQUENCIA"), 25);
    if (oldItemNotaVO != null) {
      // Null and empty CONTROLE compare equal here.
      String controleNovo = StringUtils.getNullAsEmpty(StringUtils.getEmptyAsNull(itemNotaVO.asString("CONTROLE")));
      String controleAnt = StringUtils.getNullAsEmpty(StringUtils.getEmptyAsNull(oldItemNotaVO.asString("CONTROLE")));
      // Changing the product, the origin location or the CONTROLE resets the amount already
      // released for this item.
      if (oldItemNotaVO.asLong("CODPROD") != itemNotaVO.asLong("CODPROD") || oldItemNotaVO
        .asInt("CODLOCALORIG") != itemNotaVO.asInt("CODLOCALORIG") || 
        !controleAnt.equals(controleNovo))
        LiberacaoAlcadaHelper.zerarValorLiberado(this.cabVO.asBigDecimal("NUNOTA"), "TGFITE", itemNotaVO
            .asBigDecimal("SEQUENCIA"), 25, this.prodVO
            .asString("DESCRPROD")); 
    } 
    // This runs before the mode-0 exit, so a negative discount on a fiscal coupon is refused even
    // when max-discount validation is off.
    if (this.ehCupomFiscal && itemNotaVO.asDouble("VLRDESC") < 0.0D)
      throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02009", new Exception("TOP de Cupom Fiscal não pode ter Desconto negativo.")); 
    if (this.paramValidaDescMaximo == 0)
      return; 
    // Items with a negative quantity skip the discount limits.
    if (itemNotaVO.asDouble("QTDNEG") < 0.0D)
      return; 
    if ("P-V-L".indexOf(this.cabVO.asString("TIPMOV")) < 0)
      return; 
    CalculoDescontoInfo calculoInfo = calculaDesconto(itemNotaVO, false);
    validaDescontoMensagens(calculoInfo, itemNotaVO);
    validarDescontoPorFormulaTipoNegociacao(itemNotaVO, oldItemNotaVO);
    if (itemNotaVO.asDouble("VLRDESCBONIF") > 0.0D && itemNotaVO.asDouble("VLRTOT") > 0.0D) {
      BigDecimal maxBonifGrpProd = ComercialUtils.getBonificacaoMaximaGrupoProduto(this.cabVO.asBigDecimal("CODEMP"), this.prodVO
          .asBigDecimal("CODGRUPOPROD"), this.cabVO.asTimestamp("DTNEG"), itemNotaVO
          .asBigDecimalOrZero("NUTAB"));
      // A null maximum means the group has no limit.
      if (maxBonifGrpProd != null && maxBonifGrpProd.doubleValue() < itemNotaVO.asDouble("PERCDESCBONIF"))
        throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02010", new Exception("Bonificação maior que o % máximo permitido no Bonificação Máxima por Grupo/Tabela de Preço")); 
    } 
  }
}
