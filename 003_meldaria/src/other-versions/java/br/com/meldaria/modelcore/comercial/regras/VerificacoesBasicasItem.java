/*
 * Runs business-rule checks on an invoice item before it is inserted, updated or deleted, reading
 * the item's new and old values, its invoice header (CabecalhoNota), the operation type (TOP) and
 * the product. Insert and update both go through one validation routine, which throws on the first
 * broken rule. On insert it also fills in defaults such as company, status, pending flag and
 * zeroed amounts. On both insert and update it resolves product usage and stock locations when the
 * product changes, checks lot and list controls, and stamps the change time and user. Several
 * checks are switched by system parameters and by Jape session properties that mark a
 * confirmation, an approval or a duplication in progress.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.EstoqueHelpper;
import br.com.meldaria.modelcore.comercial.NotexUtils;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.ValidaLocalNaTransferencia;
import br.com.meldaria.modelcore.comercial.centrais.ItemFaturadoHelper;
import br.com.meldaria.modelcore.comercial.centrais.KitIndependenteHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.ejb.FinderException;

/**
 * Item rule registered through RegraAdapter; the before-insert and before-update hooks differ only
 * in the editing flag passed to the shared validation, while delete runs its own shorter check.
 */
public class VerificacoesBasicasItem extends RegraAdapter
{
  /**
   * When parameter os.tipo.tabela.preco equals this value, a sale item with no price table and a
   * cost-based price mode is rejected as having no price for the seller and negotiation type.
   */
  private static final int TABTIPNEGVEND = 7;
  private static final String NAOCALCDIG = "B";
  private static final String CALCNAODIG = "C";
  private static final String TIPO_KIT_PERSONALIZADO = "P";
  private static final String IMPRIME_COMP_NA_NOTA = "C";
  private static final String REVENDA_POR_FORMULA = "D";
  private static final String REVENDA = "R";

  public void beforeDelete(ContextoRegra ctx) throws Exception {
    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

    // On delete only the old state exists, so the header is loaded by the NUNOTA of the item being
    // removed.
    DynamicVO iteVO = ctx.getPrePersistEntityState().getOldVO();
    DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { iteVO.asBigDecimal("NUNOTA") });

    BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
    // Electronic invoice and electronic service invoice headers each have their own deletion rule;
    // a header that is neither gets no such check.
    if (ComercialUtils.ehNFE(cabVO))
    {
      ComercialUtils.validaExclusaoNFE(cabVO);
    }
    else if (ComercialUtils.ehNFSE(cabVO))
    {
      ComercialUtils.validaExclusaoNFSE(cabVO);
    }

    boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE).booleanValue();
    boolean aprovando = JapeSession.getPropertyAsBoolean("CabecalhoNota.aprovando.nota", Boolean.FALSE).booleanValue();

    // Coupon and DAV change checks are skipped while the header is being confirmed or approved,
    // since those flows remove items themselves.
    if ((!confirmando) && (!aprovando)) {
      DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

      ComercialUtils.validaAlteracaoCupom(cabVO, topVO);
      ComercialUtils.validaAlteracaoDAV(cabVO, topVO);
    }
  }

  public void beforeInsert(ContextoRegra ctx) throws Exception
  {
    validacoes(false, ctx);
  }

  public void beforeUpdate(ContextoRegra ctx) throws Exception
  {
    validacoes(true, ctx);
  }

  /**
   * Shared validation for insert (editando false) and update (editando true); it reads the new
   * item state, throws IllegalArgumentException, IllegalStateException or Exception on the first
   * failed rule, and writes derived fields straight into the new VO so they are persisted with the
   * item.
   */
  private void validacoes(boolean editando, ContextoRegra ctx) throws Exception {
    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

    DynamicVO iteVO = ctx.getPrePersistEntityState().getNewVO();
    DynamicVO oldIteVO = ctx.getPrePersistEntityState().getOldVO();
    DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { iteVO.asBigDecimal("NUNOTA") });
    DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
    boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE).booleanValue();
    boolean aprovando = JapeSession.getPropertyAsBoolean("CabecalhoNota.aprovando.nota", Boolean.FALSE).booleanValue();

    Boolean paramConfKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");
    String tipoKit = iteVO.asString("Produto.TIPOKIT");
    BigDecimal codConfKit = iteVO.asBigDecimal("Produto.CODCONFKIT");

    // Under the independent-kit configuration, a kit product in a D, V or P movement needs a TOP
    // whose TIPOIMPKIT is C, and an item used as R whose product is registered as D must have both
    // a kit type and a kit configuration.
    if (paramConfKitInd.booleanValue() == true)
    {
      if ((tipoKit != null) && ("D-V-P".indexOf(topVO.asString("TIPMOV")) > -1) && (!"C".equals(topVO.asString("TIPOIMPKIT"))))
      {
        throw new Exception("Não é possível utilizar Kit Independente para TOP configurada como 'Kit/Componentes - Impressão e Livro Fiscal' diferente de 'Componentes'.");
      }
      if (("R".equals(iteVO.asString("USOPROD"))) && ("D".equals(iteVO.asString("Produto.USOPROD"))))
      {
        if ((StringUtils.isEmpty(tipoKit)) || (BigDecimalUtil.isEmpty(codConfKit)))
        {
          throw new Exception("É necessário cadastrar uma 'Configuração p/ kit' e um 'Tipo de kit' para o produto usado como 'Revenda (por fórmula)'.");
        }
      }
    }

    if ((!confirmando) && (!aprovando)) {
      ComercialUtils.validaAlteracaoCupom(cabVO, topVO);
      ComercialUtils.validaAlteracaoDAV(cabVO, topVO);
    }
    // Items of a pre-sale DAV coupon have their decimal places checked.
    if (ComercialUtils.ehCupomFiscalPreVendaDAV(cabVO, topVO).booleanValue()) {
      ComercialUtils.validarCasasDecimaisPreVendaDAV(iteVO);
    }

    int codTopPreVenda = MGECoreParameter.getParameterAsInt("mge.cod.top.pre.venda");
    // Duplication is detected by the session property holding a header number rather than a
    // boolean flag.
    boolean duplicandoNota = (BigDecimal)JapeSession.getProperty("Cabecalho.nunota.duplicando") != null;
    boolean ignorarValidacaoPermiteCompra = JapeSession.getPropertyAsBoolean("ignorar.validacao.permite.compra", Boolean.FALSE).booleanValue();
    boolean ignoraPermissaoCompraProduto = cabVO.asDymamicVO("Empresa").asDymamicVO("EmpresaFinanceiro").asBoolean("IGPERMCOMPPRODS").booleanValue();
    // The purchase-permission check is skipped if the company's financial settings, the session
    // property or the TOP list in mge.desconsidera.marcacao.produto say so.
    ignorarValidacaoPermiteCompra = (ignoraPermissaoCompraProduto) || (ignorarValidacaoPermiteCompra) || (ignorarValidacaoPermiteCompraPorTOP(topVO.asBigDecimal("CODTIPOPER")));

    // A product code of zero is treated as no product.
    if (0L == iteVO.asLong("CODPROD").longValue())
    {
      throw new IllegalArgumentException("O campo 'Produto' deve ser informado.");
    }

    // An item with a delivered quantity can be changed on update only when the header allows
    // changing partly invoiced items, or when parameter com.altera.fat.sem.financeiro is on and
    // the TOP does not touch finance (ATUALFIN 0).
    if ((editando) && 
      (iteVO.asDouble("QTDENTREGUE") != 0.0D) && 
      (!ItemFaturadoHelper.alteraItemFatParcial(cabVO.asBigDecimal("NUNOTA")).booleanValue())) {
      Boolean paramPodeAlterarSemFin = (Boolean)MGECoreParameter.getParameter("com.altera.fat.sem.financeiro");
      if ((!paramPodeAlterarSemFin.booleanValue()) || (topVO.asInt("ATUALFIN") != 0)) {
        throw new IllegalStateException("Este produto já foi faturado, veja \"Qtde Entregue\". Não pode ser alterado.");
      }
    }

    // Items of a pre-sale note (the configured TOP with series PV) cannot be edited at all; they
    // must be deleted and added again.
    if ((editando) && (codTopPreVenda > 0) && (cabVO.asInt("CODTIPOPER") == codTopPreVenda) && ("PV".equals(cabVO.asString("SERIENOTA")))) {
      throw new IllegalStateException("Conforme determinação da SEFAZ, é vedado a alteração do item : " + iteVO.asBigDecimal("SEQUENCIA") + ". Para alterar um item, o mesmo deverá ser excluido e lançado novamente.");
    }
    // TOP codes that accept zero quantity or zero total come from a free-text parameter using
    // newlines, semicolons or commas as separators.
    HashSet<Integer> topsQtdZero = new HashSet<Integer>();
    String topQtdZero = (String)MGECoreParameter.getParameter("top.qtd.zero");
    try {
      // For example "5\n7;9" becomes "5,7,9" and the set {5, 7, 9}; a token that is not a number
      // stops the loop, so "5,x,9" yields only {5}, and a null parameter leaves the set empty.
      for (String top : topQtdZero.replaceAll("\n", ",").replaceAll(";", ",").split(",")) {
        topsQtdZero.add(Integer.valueOf(top));
      }
    }
    catch (Exception ignored)
    {
      // missing or malformed parameter values are ignored
    }

    // Quantity rules run only when QTDNEG is zero and the TOP is not in the zero-quantity set.
    boolean isQtdNegZero = iteVO.asDouble("QTDNEG") == 0.0D;
    boolean aceitaZeroNotaComplementar;
    if ((!isQtdNegZero) || (topsQtdZero.contains(topVO.asBigDecimal("CODTIPOPER").intValue()))) {
    }
    else {
      // A zero quantity is accepted only when this parameter is on and the TOP is a complement
      // (COMPLEMENTO S).
      aceitaZeroNotaComplementar = ((Boolean)MGECoreParameter.getParameter("aceita.qtd.zero.nota.complementar")).booleanValue();
      boolean isQtdFormulaZero = iteVO.asDouble("QTDFORMULA") == 0.0D;
      boolean ehComponente = ("D".equals(iteVO.asString("USOPROD"))) || ("M".equals(iteVO.asString("USOPROD")));
      // Under the independent-kit configuration, a component item (USOPROD D or M) of a kit whose
      // type is not P must have a non-zero unit quantity as well.
      if ((paramConfKitInd.booleanValue() == true) && (isQtdFormulaZero == true) && (isQtdNegZero == true) && (!"P".equals(tipoKit)) && (ehComponente == true))
      {
      throw new IllegalArgumentException("O campo 'Qtd. Unitária' deve ser maior que zero.");
    }if ((!aceitaZeroNotaComplementar) || (!"S".equals(topVO.asString("COMPLEMENTO"))))
      throw new IllegalArgumentException("O campo 'Quantidade' deve ser maior que zero.");
  }

  // Discount percentage, discount value, unit price and total must all be present on the incoming
  // item.
  if (iteVO.getProperty("PERCDESC") == null)
  {
  throw new IllegalArgumentException("O campo 'Perc. desconto' deve ser informado.");
}if (iteVO.getProperty("VLRDESC") == null)
  {
  throw new IllegalArgumentException("O campo 'Valor desconto' deve ser informado.");
}if (iteVO.getProperty("VLRUNIT") == null)
  {
  throw new IllegalArgumentException("O campo 'Preço' deve ser informado.");
}if (iteVO.getProperty("VLRTOT") == null)
  {
  throw new IllegalArgumentException("O campo 'Total' deve ser informado.");
}

DynamicVO proVO = null;
try
{
  // A missing product is reported with its code instead of the raw FinderException.
  proVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { iteVO.asBigDecimal("CODPROD") });
}
catch (FinderException e)
{
  throw new IllegalArgumentException("O produto " + iteVO.getProperty("CODPROD") + " não existe.");
}

// For O or C movements a product whose usage is not S must be marked as purchasable, unless one of
// the ignore sources above applies.
if (("O-C".indexOf(cabVO.asString("TIPMOV")) > -1) && (!"S".equals(proVO.asString("USOPROD"))) && (!proVO.asBoolean("PERMCOMPPROD").booleanValue()) && (!ignorarValidacaoPermiteCompra))
{
  throw new IllegalStateException("Produto: " + proVO.asBigDecimalOrZero("CODPROD") + " - " + proVO.asString("DESCRPROD") + " não está permitido para compra.");
}

"S".equals(proVO.asString("USOPROD"));

if (iteVO.asDouble("VLRUNIT") < 0.0D)
{
  throw new Exception("Valor unitário não pode ser menor que zero.");
}

// When the parameter is off, a zero total is rejected unless the header's TOP is in the
// zero-quantity set.
boolean aceitaVlrZero = ((Boolean)MGECoreParameter.getParameter("aceita.vlr.zero.para.produtos")).booleanValue();

if ((!aceitaVlrZero) && (iteVO.asDouble("VLRTOT") == 0.0D) && (!topsQtdZero.contains(cabVO.asInt("CODTIPOPER"))))
{
  throw new IllegalStateException("Total deve ser diferente de zero.");
}

// The zero-cost check below runs only on update and only when VLRCUS itself is being changed.
boolean validarVlrCusZero = editando == true ? ctx.getPrePersistEntityState().getModifingFields().containsKey("VLRCUS") : false;
boolean isSomaPrecoComponenteAoKit = KitIndependenteHelper.isSomaPrecoComponenteAoKit(iteVO.asBigDecimal("CODPROD")).booleanValue();

boolean aceitaVlrUnitZero = ComercialUtils.aceitaVlrUnitZero(cabVO).booleanValue();
boolean ehImpressaoApenasKit = (KitIndependenteHelper.isKitIndependente() == false) && (ComercialUtils.ehImpressaoApenasKit(topVO.asString("TIPOIMPKIT"), cabVO.asString("SERIENOTA")) == true);
// This flag is false only when the note prints just the kit without independent kits and the item
// is a component (USOPROD D); such components may carry a zero price.
boolean validarItemComPrecoZero = (ehImpressaoApenasKit == false) || ((ehImpressaoApenasKit == true) && ("D".equals(iteVO.asString("USOPROD")) == false));

// When the TOP uses a cost price (USARPRECOCUSTO not N), a D, V or P item whose changed cost is
// zero is refused unless component prices are summed into the kit or the header accepts a zero
// unit price.
if (!"N".equals(topVO.asString("USARPRECOCUSTO")))
{

  if ((validarItemComPrecoZero == true) && (isSomaPrecoComponenteAoKit == false) && (validarVlrCusZero == true) && (aceitaVlrUnitZero == false) && (("D-V-P".indexOf(cabVO.asString("TIPMOV")) > -1) && (iteVO.asDouble("VLRCUS") == 0.0D)))
  {
    throw new IllegalStateException(String.format("Produto \"%s - %s\" sem preço de tabela,\nnão pode ser vendido.", new Object[] { proVO.asBigDecimal("CODPROD"), proVO.asString("DESCRPROD") }));
  }
}

// The same conditions applied to the unit price, regardless of the TOP cost mode and of which
// fields changed.
if ((validarItemComPrecoZero == true) && (isSomaPrecoComponenteAoKit == false) && (aceitaVlrUnitZero == false) && (("D-V-P".indexOf(cabVO.asString("TIPMOV")) > -1) && (iteVO.asDouble("VLRUNIT") == 0.0D)))
{
  throw new IllegalStateException(String.format("Produto \"%s - %s\" sem preço de tabela,\nnão pode ser vendido.", new Object[] { proVO.asBigDecimal("CODPROD"), proVO.asString("DESCRPROD") }));
}

// Defaults are set only on insert; on update the stored values are kept.
if (!editando)
{
  if (iteVO.getProperty("CODEMP") == null)
  {
    iteVO.setProperty("CODEMP", cabVO.getProperty("CODEMP"));
  }
  // Status follows the header: a header in status L gives L; otherwise a TOP that postpones stock
  // updates gives A when ATUALEST is R and P for any other value, and any other TOP gives A.
  if ("L".equals(cabVO.asString("STATUSNOTA")))
  {
    iteVO.setProperty("STATUSNOTA", "L");
  }
  else if ("S".equals(topVO.asString("ADIARATUALEST")))
  {
    if ("R".equals(topVO.asString("ATUALEST"))) {
      iteVO.setProperty("STATUSNOTA", "A");
    } else {
      iteVO.setProperty("STATUSNOTA", "P");
    }
  } else {
    iteVO.setProperty("STATUSNOTA", "A");
  }
  // Transfers (TIPMOV T) are never pending; other items inherit the header's pending flag when
  // none was sent.
  if (iteVO.getProperty("PENDENTE") == null) {
    if ("T".equals(cabVO.asString("TIPMOV")))
      iteVO.setProperty("PENDENTE", "N");
    else {
      iteVO.setProperty("PENDENTE", cabVO.getProperty("PENDENTE"));
    }
  }
  // Amount fields left null are zeroed so later calculations do not meet nulls.
  if (iteVO.getProperty("QTDWMS") == null) {
    iteVO.setProperty("QTDWMS", BigDecimal.ZERO);
  }
  if (iteVO.getProperty("BASESUBSTIT") == null) {
    iteVO.setProperty("BASESUBSTIT", BigDecimal.ZERO);
  }
  if (iteVO.getProperty("VLRSUBST") == null) {
    iteVO.setProperty("VLRSUBST", BigDecimal.ZERO);
  }
  if (iteVO.getProperty("VLRDESC") == null) {
    iteVO.setProperty("VLRDESC", BigDecimal.ZERO);
  }
  if (iteVO.getProperty("PERCDESC") == null) {
    iteVO.setProperty("PERCDESC", BigDecimal.ZERO);
  }
  if (iteVO.getProperty("VLRREPRED") == null) {
    iteVO.setProperty("VLRREPRED", BigDecimal.ZERO);
  }
  if (iteVO.getProperty("VLRDESCBONIF") == null) {
    iteVO.setProperty("VLRDESCBONIF", BigDecimal.ZERO);
  }
  boolean alteraPrecoIgual = ((Boolean)MGECoreParameter.getParameter("com.altera.preco.igual")).booleanValue();
  // For C and O movements, parameter com.altera.preco.igual forces ALTPRECO to N.
  if ((alteraPrecoIgual) && (cabVO.getProperty("TIPMOV") != null) && ("C,O".indexOf(cabVO.asString("TIPMOV")) != -1))
  {
    iteVO.setProperty("ALTPRECO", "N");
  }

  // A duplicated item keeps its own purchase-requisition flag; otherwise it is copied from the
  // TOP.
  if (!duplicandoNota) {
    if ("S".equals(topVO.asString("SOLCOMPRA"))) {
      iteVO.setProperty("SOLCOMPRA", "S");
    } else {
      iteVO.setProperty("SOLCOMPRA", "N");
    }
  }
}

// A marked purchase-requisition flag needs both a TOP that allows it and a product, or its product
// group, with SOLCOMPRA S.
if ("S".equals(iteVO.asString("SOLCOMPRA")))
{
  if ("1".equals(iteVO.asString("SOLCOMPRA")))
  {
    iteVO.setProperty("SOLCOMPRA", "N");
  }
  else if ("N".equals(topVO.asString("SOLCOMPRA")))
  {
    throw new IllegalArgumentException("Não é possível salvar o item '" + iteVO.asBigDecimal("SEQUENCIA") + "', pois o campo 'Solicitação de Compra' está marcado mas a TOP '" + topVO.asBigDecimal("CODTIPOPER") + "' não permite gerar solicitação de compra.");
  }
  else if ((!("S".equals(proVO.asString("SOLCOMPRA"))) && (!("S".equals(proVO.asString("GrupoProduto.SOLCOMPRA"))))))
  {
    throw new IllegalArgumentException("Não é possível salvar o item '" + iteVO.asBigDecimal("SEQUENCIA") + "', pois o campo 'Solicitação de Compra' está marcado mas o produto '" + iteVO.asBigDecimal("CODPROD") + "' não permite gerar solicitação de compra.");
  }
}

// With VALIDAAGRUPMIN on, the quantity must fit the product's minimum grouping according to
// agrupamentoMinimoValido.
if ("S".equals(topVO.asString("VALIDAAGRUPMIN")))
{
  double agrupMin = proVO.asDouble("AGRUPMIN");
  if (!ComercialUtils.agrupamentoMinimoValido(agrupMin, iteVO.asDouble("QTDNEG")))
  {
    StringBuffer msg = new StringBuffer("Produto ").append(proVO.asBigDecimal("CODPROD")).append(" - ").append(proVO.asString("DESCRPROD"));
    msg.append(" deve ser negociado em múltiplos de ").append(agrupMin).append(".");
    throw new IllegalArgumentException(msg.toString());
  }
  // The cut-change check runs only when the conferred quantity is part of this change.
  if (ctx.getPrePersistEntityState().getModifingFields().containsKey("QTDCONFERIDA")) {
    ComercialUtils.validaAlteracaoCorte(iteVO, proVO);
  }
}
// Sale items with no price table are refused when the price mode is P or D; for D movements this
// applies only when the cost is zero as well.
if ((((BigDecimal)MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue() == TABTIPNEGVEND) && (iteVO.getProperty("NUTAB") == null) && (ComercialUtils.ehVenda(cabVO.asString("TIPMOV"))) && (("P".equals(topVO.asString("USARPRECOCUSTO"))) || ("D".equals(topVO.asString("USARPRECOCUSTO")))) && ((!("D".equals(cabVO.asString("TIPMOV")))) || (iteVO.asDouble("VLRCUS") == 0.0D)))
{
  throw new IllegalStateException("Preço não encontrado para este Vendedor/Tipo de Negociação.");
}

boolean fUtilizaLocal = ((Boolean)MGECoreParameter.getParameter("com.utiliza.local")).booleanValue();
boolean booTransferencia = "T".equals(cabVO.asString("TIPMOV"));

// Usage and origin location are derived again only when the product code is among the modified
// fields, which is always the case on a new item.
if (ctx.getPrePersistEntityState().getModifingFields().containsKey("CODPROD"))
{
  BigDecimal seqProdPai = (BigDecimal)JapeSession.getProperty("ItemNota.sequencia.produto.pai.mp");

  // A set session property for the parent item's sequence marks the item as part of a
  // parent/raw-material structure, which changes how getUsoProd derives the usage.
  Boolean fPM = Boolean.valueOf(seqProdPai != null);

  // Usage is recalculated unless duplicating; for TIPMOV F it is only filled when the item arrived
  // without one.
  if ((!duplicandoNota) && ((!("F".equals(cabVO.asString("TIPMOV")))) || (StringUtils.getEmptyAsNull(iteVO.asString("USOPROD")) == null)))
  {
    iteVO.setProperty("USOPROD", ComercialUtils.getUsoProd(proVO.asBigDecimal("CODPROD"), cabVO.asBigDecimal("CODEMP"), cabVO.asString("TIPMOV"), fPM.booleanValue()));
  }

  // Products that do not use locations always get origin location zero.
  if (!proVO.asBoolean("USALOCAL").booleanValue())
  {
    iteVO.setProperty("CODLOCALORIG", BigDecimal.ZERO);
  }
  else if (fUtilizaLocal == true) {
    // With com.utiliza.local on, this holds the item's current origin location, or zero when none
    // was sent.
    int codLocalCtrlP = fUtilizaLocal == false ? 0 : iteVO.asInt("CODLOCALORIG");
    if (codLocalCtrlP != 0) {
      iteVO.setProperty("CODLOCALORIG", BigDecimal.valueOf(codLocalCtrlP));
      // A duplicated transfer with no destination takes the origin location as destination.
      if ((booTransferencia == true) && (duplicandoNota == true) && (iteVO.asInt("CODLOCALDEST") == 0))
      {
        iteVO.setProperty("CODLOCALDEST", BigDecimal.valueOf(codLocalCtrlP));
      }
    }

    // The previous origin location, when an old state exists, is passed so getLocal can weigh it
    // against the sent value and the header when choosing the final origin.
    BigDecimal codLocalOrigemItemAnterior = null;

    if (oldIteVO != null)
    {
      codLocalOrigemItemAnterior = oldIteVO.asBigDecimal("CODLOCALORIG");
    }

    iteVO.setProperty("CODLOCALORIG", CentralItemNota.getLocal(BigDecimalUtil.getValueOrZero(iteVO.asBigDecimal("CODLOCALORIG")), codLocalOrigemItemAnterior, iteVO.asBigDecimal("CODPROD"), cabVO, true, iteVO.asBigDecimal("SEQUENCIA")));

    if ((booTransferencia == true) && (duplicandoNota == true) && (iteVO.asInt("CODLOCALDEST") == 0))
    {
      iteVO.setProperty("CODLOCALDEST", BigDecimal.valueOf(codLocalCtrlP));
    }
  }
}

// Transfer-specific location checks apply only to real transfers, not to ones being duplicated.
boolean validaTransferencia = (booTransferencia == true) && (duplicandoNota == false);
ValidaLocalNaTransferencia.validaInformacaoLocal(iteVO, cabVO, proVO, duplicandoNota, validaTransferencia);
ValidaLocalNaTransferencia.valida(iteVO, cabVO, proVO, validaTransferencia);

// For lot-controlled products that use lot status, outside C and O movements, the item's lot
// status must match the TOP's stock-write-off status.
if (("L".equals(proVO.asString("TIPCONTEST"))) && ("S".equals(proVO.asString("USASTATUSLOTE"))) && ("C-O".indexOf(topVO.asString("TIPMOV")) == -1) && (EstoqueHelpper.isDifferentStatusLote(iteVO.asString("STATUSLOTE"), topVO.asString("STATUSBAIXAEST"))))
{
  throw new IllegalStateException(String.format("'Status para Baixa no estoque' definido na TOP está diferente Status do Lote do item.\nProduto: <b>%s - %s</b>", new Object[] { iteVO.asBigDecimalOrZero("CODPROD").toPlainString(), proVO.asString("DESCRPROD") }));
}

// TOPs with VENDITE S or EXECITE S require a seller or executor code on each item, zero counting
// as missing.
if (("S".equals(topVO.asString("VENDITE"))) && (iteVO.asInt("CODVEND") == 0))
{
  throw new IllegalArgumentException("O vendedor deve ser informado para este item.");
}

// The label in the message depends on the parameter: zero or unset gives "Executante", any other
// value gives "Assessor".
boolean booExecutante = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.parc.utiliza.exec.acessor")).intValue() == 0;
String strExecutante = null;
if (booExecutante)
{
  strExecutante = "Executante";
}
else
{
  strExecutante = "Assessor";
}
if (("S".equals(topVO.asString("EXECITE"))) && (iteVO.asInt("CODEXEC") == 0))
{
  throw new IllegalArgumentException("O " + strExecutante + " deve ser informado para este item.");
}

// The control value is trimmed before comparisons against the lot and list controls below.
iteVO.setProperty("CONTROLE", ComercialUtils.trimControleEstoque(iteVO.asString("CONTROLE")));

// In a real transfer with lot validity on, an empty destination control copies the origin; for lot
// products a given destination must equal the origin after trimming.
boolean booLoteDtValTransf = (validaTransferencia) && (((Boolean)MGECoreParameter.getParameter("com.utiliza.validade.lote")).booleanValue());

if (booLoteDtValTransf)
{
  if (StringUtils.getEmptyAsNull(iteVO.asString("CONTROLEDEST")) == null)
  {
    iteVO.setProperty("CONTROLEDEST", iteVO.asString("CONTROLE"));
  }
  else if ("L".equals(proVO.asString("TIPCONTEST")))
  {
    iteVO.setProperty("CONTROLEDEST", ComercialUtils.trimControleEstoque(iteVO.asString("CONTROLEDEST")));
    if (!(iteVO.asString("CONTROLE").equals(iteVO.asString("CONTROLEDEST"))))
    {
      throw new IllegalStateException("Lote de Destino tem que ser igual ao Lote de Origem na Transferência.");
    }
  }
}

// List-controlled products (TIPCONTEST S) need a control value that appears exactly, case
// included, among the lines of LISCONTEST; duplication skips the check.
if ((!duplicandoNota) && ("S".equals(proVO.asString("TIPCONTEST"))))
{
  // For example code 15, description "Caneta" and complement " azul " give "15 - 'Caneta - azul'";
  // an empty complement adds nothing.
  String descrProd = String.valueOf(proVO.asLong("CODPROD")) + " - '" + proVO.asString("DESCRPROD") + (StringUtils.isEmpty(proVO.asString("COMPLDESC")) ? "" : new StringBuilder(" - ").append(proVO.asString("COMPLDESC").trim()).toString()) + "'";
  String lisContEst = proVO.asString("LISCONTEST");
  if (StringUtils.getEmptyAsNull(lisContEst) == null)
  {
    throw new Exception("Controle por Lista precisa ter a \"Lista de opções\" preenchida.");
  }
  String titContEst = StringUtils.getEmptyAsNull(proVO.asString("TITCONTEST")) == null ? "(Controle de estoque sem título)" : proVO.asString("TITCONTEST");
  // Windows line breaks are normalized first, so "A\r\nB" becomes the list ["A", "B"]; the control
  // "A" passes and "C" is refused.
  lisContEst = lisContEst.replaceAll("\r\n", "\n");
  Collection listaControles = Arrays.asList(lisContEst.split("\n"));
  if (StringUtils.getEmptyAsNull(iteVO.asString("CONTROLE")) == null)
  {
    throw new IllegalArgumentException("Campo " + titContEst + " do produto " + descrProd + " deve ser informado.");
  }
  if (listaControles.contains(iteVO.asString("CONTROLE")) == false)
  {
    throw new IllegalArgumentException(titContEst + ": controle '" + iteVO.asString("CONTROLE") + "' do produto " + descrProd + " não existe na lista de controles do estoque.");
  }
  // Transfers also need a destination control from the same list.
  if (booTransferencia == true)
  {
    if (StringUtils.getEmptyAsNull(iteVO.asString("CONTROLEDEST")) == null)
    {
      throw new IllegalArgumentException("Campo " + titContEst + "(destino) do produto " + descrProd + " deve ser informado.");
    }
    if (listaControles.contains(iteVO.asString("CONTROLEDEST")) == false)
    {
      throw new IllegalArgumentException(titContEst + ": controle '" + iteVO.asString("CONTROLEDEST") + "' do produto " + descrProd + " não existe na lista de controles do estoque.");
    }
  }
}

// With no price table on the item, a purchase TOP that validates result-center tables fails when
// the partner uses such tables and the parameter is on, naming partner and result center.
if (iteVO.asBigDecimal("NUTAB") == null) {
  if ((((Boolean)MGECoreParameter.getParameter("com.tabela.compra.servico.centro.resultado")).booleanValue()) && ("S".equals(topVO.asString("VALTBCOMPCR"))) && (ComercialUtils.ehCompra(topVO.asString("TIPMOV"))) && ("S".equals(cabVO.asString("Parceiro.USATABCRFORN"))))
  {
    throw new Exception(String.format("Não foi encontrado tabela de preço vínculada para o parceiro: <b>%d - %s</b> e Centro de Result.: <b>%d - %s</b>", new Object[] { Integer.valueOf(cabVO.asBigDecimalOrZero("CODPARC").intValue()), cabVO.asString("Parceiro.NOMEPARC"), Integer.valueOf(cabVO.asBigDecimalOrZero("CODCENCUS").intValue()), cabVO.asString("CentroResultado.DESCRCENCUS") }));
  }
}

// Purchase items also have to respect the partner's buying multiple, unless the note is being
// duplicated.
if ((!duplicandoNota) && (ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))))
{
  validarAgrupamentoMinCpa(dwfEntityFacade, iteVO, cabVO);
}

// Change time and user are stamped on every insert and update that passes the checks.
iteVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
iteVO.setProperty("CODUSU", JapeSessionContext.getRequiredProperty("usuario_logado"));
// The last step is the NOTEX base-price discount rule, which receives both states and the editing
// flag.
NotexUtils.validarAplicaDescPrecoBaseNotex(iteVO, oldIteVO, cabVO, editando);
  }

/**
 * Queries the database function SNK_MATGIR_GET_MULTCPA for the buying multiple of the product,
 * partner and volume; a row with a result above zero requires QTDNEG to be an exact multiple, so
 * with multiple 4 a quantity of 12 passes and 10 fails, while no row or a zero result skips the
 * check; the JDBC session is closed in all cases.
 */
private void validarAgrupamentoMinCpa(EntityFacade dwfFacade, DynamicVO itemVO, DynamicVO cabVO) throws Exception
{
  JdbcWrapper jdbc = null;
  ResultSet rs = null;
  try {
    jdbc = dwfFacade.getJdbcWrapper();
    NativeSql queMinMultpl = new NativeSql(jdbc);
    queMinMultpl.appendSql("SELECT ${user.name}.SNK_MATGIR_GET_MULTCPA(?, ?, ?) FROM DUAL");
    queMinMultpl.addParameter(itemVO.asBigDecimal("CODPROD"));
    queMinMultpl.addParameter(cabVO.asBigDecimal("CODPARC"));
    queMinMultpl.addParameter(itemVO.asString("CODVOL"));
    rs = queMinMultpl.executeQuery();
    if ((rs.next()) && (rs.getInt(1) > 0) && (itemVO.asDouble("QTDNEG") % rs.getInt(1) != 0.0D)) {
      StringBuilder sb = new StringBuilder();
      sb.append("Quantidade do produto ").append(itemVO.asBigDecimal("CODPROD"));
      sb.append(" não atende a especificação de múltiplo para compra desde parceiro.");
      sb.append("\n<b>Deve ser múltiplo de ").append(rs.getInt(1)).append("</b>");
      throw new Exception(sb.toString());
    }
  } finally {
    JdbcWrapper.closeSession(jdbc);
  }
}

/**
 * Returns true when the TOP code, as its BigDecimal text, equals one comma-separated entry of
 * parameter mge.desconsidera.marcacao.produto; with "10,20", TOP 20 matches but an entry " 20"
 * with a space would not.
 */
private boolean ignorarValidacaoPermiteCompraPorTOP(BigDecimal codTop) throws Exception {
  String desconsMarcProd = (String)MGECoreParameter.getParameter("mge.desconsidera.marcacao.produto");
  List topsList = Arrays.asList(desconsMarcProd.split(","));
  Iterator iterator = topsList.iterator();
  String top;
  do { if (!iterator.hasNext()) return false; top = (String)iterator.next(); } while (!codTop.toString().equals(top));
  return true;
}
}
