/*
 * Applies rules to note items. Before insert or update it normalises the tax code, stores zero in
 * empty value fields, assigns an automatic lot number to qualifying items and validates unit price
 * variation. After insert or update it decides whether the client should be asked to open the
 * serial popup and then the lot popup, sending each request as a client event on the current
 * ServiceContext. Both after-save checks are skipped while the XML purchase import lot property is
 * set in the session.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.comercial.util.LoteInfoUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;

import javax.ejb.FinderException;

import org.jdom.Element;

public class VerificacoesFinaisItem extends RegraAdapter
{
  @Override
  public void beforeInsert(ContextoRegra ctx) throws Exception
  {
    validacoes(false, ctx);
  }

  @Override
  public void beforeUpdate(ContextoRegra ctx) throws Exception
  {
    validacoes(true, ctx);
  }

  private void validacoes(boolean editando, ContextoRegra ctx) throws Exception
  {
    DynamicVO iteVO = ((DynamicVO)ctx.getPrePersistEntityState().getNewVO());

    // Tax code 60 with a CFOP ending in 99 becomes 90: for CODCFO 5199, 5199 % 100 = 99 so CODTRIB
    // becomes 90, while 5102 gives 2 and is left unchanged.
    if ((iteVO.asInt("CODTRIB") == 60) && (iteVO.asInt("CODCFO") % 100 == 99))
      iteVO.setProperty("CODTRIB", BigDecimal.valueOf(90L));

    // Each of the six value fields below that is still null is stored as zero.
    if (iteVO.getProperty("BASEICMS") == null)
      iteVO.setProperty("BASEICMS", BigDecimal.ZERO);

    if (iteVO.getProperty("VLRICMS") == null)
      iteVO.setProperty("VLRICMS", BigDecimal.ZERO);

    if (iteVO.getProperty("BASEIPI") == null)
      iteVO.setProperty("BASEIPI", BigDecimal.ZERO);

    if (iteVO.getProperty("VLRIPI") == null)
      iteVO.setProperty("VLRIPI", BigDecimal.ZERO);

    if (iteVO.getProperty("VLRUNIT") == null)
      iteVO.setProperty("VLRUNIT", BigDecimal.ZERO);

    if (iteVO.getProperty("VLRTOT") == null)
      iteVO.setProperty("VLRTOT", BigDecimal.ZERO);

    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

    // The header is read from the database by NUNOTA, so it must already exist when an item is
    // saved.
    DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { iteVO.asBigDecimal("NUNOTA") });

    DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

    DynamicVO proVO = null;
    // A missing product surfaces as FinderException and is rethrown as IllegalArgumentException
    // with code CORE_E04450.
    try {
      proVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { iteVO.asBigDecimal("CODPROD") });
    }
    catch (FinderException e) {
      throw ((IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E04450", new IllegalArgumentException("O produto " + iteVO.getProperty("CODPROD") + " não existe.")));
    }

    String tipoControleEstoque = ComercialUtils.getTipoControleEstoque(ComercialUtils.getEmpresaControleEstoque(iteVO, cabVO), iteVO.asBigDecimal("CODPROD"));

    // A lot number is generated only when stock is not deferred, the product is lot controlled
    // ("L"), CONTROLE is empty, the item moves stock (ATUALESTOQUE 1), and either a raw material
    // (USOPROD "M") has MPNUMAUTLOTE "S" or "A", or a product with USOPROD "E" has "E" or "A";
    // these values are found by substring lookup in "S-A" and "E-A".
    if (("N".equals(topVO.asString("ADIARATUALEST"))) && 
      ("L".equals(tipoControleEstoque)) && (
      (("M".equals(proVO.asString("USOPROD"))) && 
      ("S-A".indexOf(topVO.asString("MPNUMAUTLOTE")) > -1)) || (
      ("E".equals(proVO.asString("USOPROD"))) && 
      ("E-A".indexOf(topVO.asString("MPNUMAUTLOTE")) > -1))) && 
      (StringUtils.getEmptyAsNull(iteVO.asString("CONTROLE")) == null) && 
      (iteVO.asInt("ATUALESTOQUE") == 1))
    {
      iteVO.setProperty("CONTROLE", NumeracaoNotaHelper.buscarNroLoteMPAutom());
    }

    // The variation check runs only when the operation type enables it and its TIPMOV is one of P,
    // V, D, O, C or E.
    if ((topVO.asBoolean("VALVARIACVLRUNIT")) && ("P-V-D-O-C-E".indexOf(topVO.asString("TIPMOV")) > -1))
      CentralItemNota.validarVariacaoVlrUnit(dwfEntityFacade, topVO, iteVO, ctx);
  }

  /**
   * Requests the serial popup only for stock control types "E" or "C". Raw materials need a
   * non-zero ATUALESTMP on the operation type; other products need ATUALEST "E" or "B", or "R"
   * when the serial-on-reserve parameter is on. NumeroSerieGlobalHelper.podeEditarSerie has the
   * final say.
   */
  public void verificaNecessidadeEdicaoSerie(ContextoRegra ctx)
    throws Exception
  {
    if (JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnotas.import.xml.notacompra.lote", Boolean.FALSE)) {
      return;
    }
    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    DynamicVO iteVO = (DynamicVO)ctx.getPrePersistEntityState().getNewVO();

    DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { iteVO.asBigDecimal("NUNOTA") });

    DynamicVO produtoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { iteVO.getProperty("CODPROD") });

    String tipContEst = ComercialUtils.getTipoControleEstoque(ComercialUtils.getEmpresaControleEstoque(iteVO, cabVO), iteVO.asBigDecimal("CODPROD"));

    // Null or empty control types return here, as does any type not found in "E-C".
    if ((StringUtils.getEmptyAsNull(tipContEst) == null) || ("E-C".indexOf(tipContEst) <= -1)) {
      return;
    }
    // The operation type is read by the header's CODTIPOPER and DHTIPOPER pair.
    DynamicVO topVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[] { cabVO.getProperty("CODTIPOPER"), 
      cabVO.getProperty("DHTIPOPER") });

    boolean editarSerie = false;
    if ("M".equals(produtoVO.asString("USOPROD"))) {
      if (topVO.asBigDecimalOrZero("ATUALESTMP").intValue() != 0)
        editarSerie = true;
    }
    else
    {
      boolean nroSerObrPedRes = MGECoreParameter.getParameterAsBoolean("com.numero.serie.obrigatorio.pedido.reserva");

      if (("E-B".indexOf(topVO.asString("ATUALEST")) > -1) || ((nroSerObrPedRes) && ("R".equals(topVO.asString("ATUALEST"))))) {
        editarSerie = true;
      }
    }
    if (editarSerie) {
      // The product is read again through the item's Produto relation, and it supplies the
      // attributes sent to the client.
      DynamicVO prodVO = (DynamicVO)iteVO.asDymamicVO("Produto");

      if (NumeroSerieGlobalHelper.podeEditarSerie(prodVO, topVO)) {
        Element content = new Element("content");
        content.setAttribute("VALCBGLOBAL", StringUtils.getNullAsEmpty(prodVO.asString("VALCBGLOBAL")));
        content.setAttribute("USASERIEFAB", StringUtils.getNullAsEmpty(prodVO.asString("USASERIEFAB")));

        boolean utilSmartCard = MGECoreParameter.getParameterAsBoolean("mge.core.usar.smartcard.com.serie");

        // UTILSMARTCARD is "S" only when the smart card parameter is on, the product flag is "S"
        // and the product's TIPCONTEST is "E"; otherwise "N".
        content.setAttribute("UTILSMARTCARD", (utilSmartCard) && ("S".equals(prodVO.asString("UTILSMARTCARD"))) && ("E".equals(prodVO.asString("TIPCONTEST"))) ? "S" : "N");

        content.setAttribute("QTDNEG", String.valueOf(iteVO.asBigDecimal("QTDNEG")));
        content.setAttribute("TIPMOV", cabVO.asString("TIPMOV"));

        ServiceContext.getCurrent().addClientEvent("central.save.grade.itens.mostrar.popup.serie", content);
      }
    }
  }

  /**
   * Requests the lot popup only for purchases or TIPMOV "O" whose product is lot controlled ("L").
   */
  public void verificaNecessidadeEdicaoLote(ContextoRegra ctx) throws Exception
  {
    if (JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnotas.import.xml.notacompra.lote", Boolean.FALSE)) {
      return;
    }
    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    DynamicVO iteVO = (DynamicVO)ctx.getPrePersistEntityState().getNewVO();

    DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { iteVO.asBigDecimal("NUNOTA") });

    if ("C-O".indexOf(cabVO.asString("TIPMOV")) > -1) {
      String tipContEst = ComercialUtils.getTipoControleEstoque(ComercialUtils.getEmpresaControleEstoque(iteVO, cabVO), iteVO.asBigDecimal("CODPROD"));

      if ("L".equals(tipContEst)) {
        boolean paramUsaValidadeLote = false;
        boolean paramUsaValidadeLote2 = false;
        // A missing LOTEDTVAL parameter row leaves both validity flags false.
        try {
          DynamicVO param = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] { "LOTEDTVAL", BigDecimal.ZERO });
          paramUsaValidadeLote = "S".equals(param.asString("LOGICO"));
          paramUsaValidadeLote2 = param.asInt("INTEIRO") == 1;
        }
        catch (FinderException e) {
        }
        int atualEstoqueIte = iteVO.asInt("ATUALESTOQUE");
        boolean usaValidadeLote = true;
        if (usaValidadeLote) {
          DynamicVO topVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[] { cabVO.asBigDecimal("CODTIPOPER"), cabVO.asTimestamp("DHTIPOPER") });

          // True when the item moves stock, or when it does not and MPNUMAUTLOTE is "S", "E" or
          // "A"; it also becomes true when LOTEDTVAL has INTEIRO 1 and ATUALEST is "E".
          usaValidadeLote = (atualEstoqueIte != 0) || ((atualEstoqueIte == 0) && ("S-E-A".indexOf(topVO.asString("MPNUMAUTLOTE")) > -1));

          usaValidadeLote = (usaValidadeLote) || ((paramUsaValidadeLote2) && ("E".equals(topVO.asString("ATUALEST"))));
        }

        // The popup is also requested when the product has additional lot information, even if the
        // validity decision above is false.
        if ((usaValidadeLote) || (LoteInfoUtil.produtoTemInfAdicionaisLote(iteVO.asBigDecimal("CODPROD"), dwfEntityFacade))) {
          Element eventContext = new Element("ctx");
          boolean usaFabricacaoLote = false;
          try {
            DynamicVO param = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] { "LOTEDTFAB", BigDecimal.ZERO });
            usaFabricacaoLote = "S".equals(param.asString("LOGICO"));
          }
          catch (FinderException e) {
          }
          XMLUtils.setAttibuteValue(eventContext, "usaFabricacaoLote", usaFabricacaoLote);
          // The client's usaValidadeLote attribute carries the LOGICO flag of LOTEDTVAL; the local
          // decision above only decides whether the event is sent.
          XMLUtils.setAttibuteValue(eventContext, "usaValidadeLote", paramUsaValidadeLote);
          XMLUtils.setAttibuteValue(eventContext, "NUNOTA", iteVO.asBigDecimal("NUNOTA"));
          XMLUtils.setAttibuteValue(eventContext, "SEQUENCIA", iteVO.asBigDecimal("SEQUENCIA"));

          ServiceContext.getCurrent().addClientEvent("central.save.grade.itens.mostrar.popup.info.lote", eventContext);
        }
      }
    }
  }

  /**
   * The serial check runs before the lot check, so one save can add both client events in that
   * order.
   */
  @Override
  public void afterInsert(ContextoRegra ctx)
    throws Exception
  {
    verificaNecessidadeEdicaoSerie(ctx);
    verificaNecessidadeEdicaoLote(ctx);
  }

  @Override
  public void afterUpdate(ContextoRegra ctx) throws Exception
  {
    verificaNecessidadeEdicaoSerie(ctx);
    verificaNecessidadeEdicaoLote(ctx);
  }
}
