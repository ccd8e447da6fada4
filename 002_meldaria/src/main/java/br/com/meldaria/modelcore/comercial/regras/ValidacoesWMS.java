/*
 * Stops changes to sales notes and their items once the note has been sent to the WMS, throwing
 * registered errors for disallowed edits. Entry points run before delete, insert or update. Item
 * events pass an operation code to the item check, and header updates check the operation type and
 * any change of load order. Nearly every check applies only when a session flag marks the change
 * as coming through the central, and only when WmsHelper reports that the note uses the WMS. The
 * load order check may register a shared WmsHelper cache and a JDBC session for the duration of
 * one call.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class ValidacoesWMS extends RegraAdapter
{
  /**
   * These mirror the literals 0, 1 and 2 that the entry points pass to validarItem and
   * validarNota.
   */
  private static final int DELETE = 0;
  private static final int INSERT = 1;
  private static final int UPDATE = 2;

  public void beforeDelete(ContextoRegra ctx) throws Exception {
    String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();

    if ("ItemNota".equals(entityName)) {
      validarItem(ctx, 0);
    }
  }

  public void beforeInsert(ContextoRegra ctx) throws Exception {
    String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();

    if ("ItemNota".equals(entityName))
      validarItem(ctx, 1);
  }

  public void beforeUpdate(ContextoRegra ctx) throws Exception
  {
    String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();

    if ("ItemNota".equals(entityName)) {
      // The general item check runs first, so its errors take precedence over the check on the
      // pending flag.
      validarItem(ctx, 2);
      validarMudancaItemParaNaoPendente(ctx);
    }
    else if ("CabecalhoNota".equals(entityName)) {
      validarNota(ctx, 2);
      validaAlteracaoOC(ctx);
    }
  }

  private void validarNota(ContextoRegra ctx, int status)
    throws Exception
  {
    // When the central flag is absent from the session, header changes are not checked at all.
    boolean alterandoItemPelaCentral = JapeSession.getPropertyAsBoolean("ItemNota.incluindo.alterando.pela.central", Boolean.valueOf(false)).booleanValue();
    if (!alterandoItemPelaCentral) {
      return;
    }

    DynamicVO cabVO = (DynamicVO)ctx.getPrePersistEntityState().getNewVO();
    ModifingFields modFields = ctx.getPrePersistEntityState().getModifingFields();

    if (WmsHelper.notaUsaWMS(cabVO) && 
      status == 2) {
      // Both the operation code and its timestamp count as a change of the operation type.
      if (modFields.isModifingAny("CODTIPOPER, DHTIPOPER")) {
        throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01893", new Exception("A TOP não pode ser alterada em Notas ou Pedidos já enviados para o WMS."));
      }
    }
  }

  private void validaAlteracaoOC(ContextoRegra ctx) throws Exception {
    // asInt turns the old and new load orders into ints, and when they are equal the WMS check is
    // skipped.
    int oldOC = ctx.getPrePersistEntityState().getOldVO().asInt("ORDEMCARGA");
    int newOC = ctx.getPrePersistEntityState().getNewVO().asInt("ORDEMCARGA");

    if (oldOC == newOC) {
      return;
    }
    JdbcWrapper jdbc = null;
    // If a cache is already registered, this call reuses it and leaves its teardown to whoever
    // created it.
    boolean tinhaCacheCenter = WmsHelper.CacheCenter.getInstance() != null;
    try
    {
      if (!tinhaCacheCenter) {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbcWrapper = jdbc = dwfEntityFacade.getJdbcWrapper();
        WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
        WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbcWrapper);
      }

      // The old VO is passed so the WMS helper sees the load order the note had before the change.
      WmsHelper.validaAlteracaoOC((DynamicVO)ctx.getPrePersistEntityState().getOldVO());
    }
    finally {
      // Only the cache and session created in this call are released, which keeps an outer
      // caller's cache alive.
      if (!tinhaCacheCenter) {
        WmsHelper.CacheCenter.unregistry();
        JdbcWrapper.closeSession(jdbc);
      }
    }
  }

  /**
   * status is 0 for delete, 1 for insert and 2 for update, as passed by the three entry points.
   */
  private void validarItem(ContextoRegra ctx, int status) throws Exception {
    boolean alterandoItemPelaCentral = JapeSession.getPropertyAsBoolean("ItemNota.incluindo.alterando.pela.central", Boolean.valueOf(false)).booleanValue();
    if (!alterandoItemPelaCentral) {
      return;
    }

    DynamicVO iteVO = (DynamicVO)ctx.getPrePersistEntityState().getNewVO();
    DynamicVO cabVO = (DynamicVO)iteVO.asDymamicVO("CabecalhoNota");

    if (WmsHelper.notaUsaWMS(cabVO)) {
      // The automatic return check runs before the operation checks, so for such a note its error
      // is raised on every operation.
      verificarRetornoGerencial(cabVO, ctx);

      // Insert and delete are rejected outright on a WMS note, so only updates reach the field
      // checks below.
      if (status == 1) {
        throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01895", new Exception("Não é permitida a inclusão de Itens em Ped./Nota já enviado para Carga/Descarga no WMS."));
      }
      if (status == 0) {
        throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01894", new Exception("Não é permitida a exclusão de Itens em Ped./Nota já enviado para Carga/Descarga no WMS."));
      }
      if (status == 2) {
        // The stored QTDWMS is written back into the new VO, so any QTDWMS value in the incoming
        // update is replaced by the persisted one.
        BigDecimal qtdWMSAtual = NativeSql.getBigDecimal("QTDWMS", "TGFITE", "NUNOTA = ? AND SEQUENCIA = ?", new Object[] { iteVO.asBigDecimal("NUNOTA"), iteVO.asBigDecimal("SEQUENCIA") });

        iteVO.setProperty("QTDWMS", qtdWMSAtual);
      }

      // A change to the negotiated quantity or to the product code is rejected, while other item
      // fields may still change.
      if (ctx.getPrePersistEntityState().getModifingFields().isModifing("QTDNEG")) {
        throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01896", new Exception("Ped./Nota já enviado para Carga/Descarga no WMS 'Qtde Negociada' não pode ser alterada."));
      }

      if (ctx.getPrePersistEntityState().getModifingFields().isModifing("CODPROD"))
        throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01897", new Exception("Ped./Nota já enviado para Carga/Descarga no WMS 'Cód. Produto' não pode ser alterado."));
    }
  }

  private void validarMudancaItemParaNaoPendente(ContextoRegra ctx)
    throws Exception
  {
    boolean alterandoItemPelaCentra = JapeSession.getPropertyAsBoolean("ItemNota.incluindo.alterando.pela.central", Boolean.valueOf(false)).booleanValue();

    // The check runs only through the central and only when PENDENTE is among the fields being
    // changed.
    if ((!alterandoItemPelaCentra) || (!ctx.getPrePersistEntityState().getModifingFields().isModifing("PENDENTE"))) {
      return;
    }

    DynamicVO iteVO = (DynamicVO)ctx.getPrePersistEntityState().getNewVO();
    DynamicVO cabVO = (DynamicVO)iteVO.asDymamicVO("CabecalhoNota");

    // Only a change to N is rejected; setting an item back to pending is still allowed.
    if ((WmsHelper.notaUsaWMS(cabVO)) && ("N".equals(iteVO.asString("PENDENTE"))))
      throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01898", new Exception("Em notas já enviadas para o WMS não é permitido a mudança de itens para não pendente."));
  }

  private void verificarRetornoGerencial(DynamicVO cabecalhoNota, ContextoRegra ctx)
    throws Exception
  {
    BigDecimal topNotaOriginal = cabecalhoNota.asBigDecimal("CODTIPOPER");

    // The query selects the constant 1 from TGWREC, so a non-null, non-zero result means a row
    // exists for this note.
    BigDecimal qtd = NativeSql.getBigDecimal("1", "TGWREC", "NUNOTA = ?", cabecalhoNota.asBigDecimal("NUNOTA"));

    if (!BigDecimalUtil.isNullOrZero(qtd)) {
      DynamicVO empresaVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", cabecalhoNota.asBigDecimal("CODEMP"));

      // The company's model note is read from the company's financial data, and a null or zero
      // value skips the check.
      BigDecimal nuNotaModelo = empresaVO.asBigDecimal("CODMODRETESTWMS");
      if (!BigDecimalUtil.isNullOrZero(nuNotaModelo)) {
        DynamicVO cabNotaModeloVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNotaModelo);

        BigDecimal topNotaModelo = cabNotaModeloVO.asBigDecimal("CODTIPOPER");

        // compareTo ignores scale, so 1 and 1.0 count as the same operation type; a match means
        // the note was generated for the automatic return.
        if (topNotaOriginal.compareTo(topNotaModelo) == 0)
          throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E07355", new Exception("Nota gerada automática para Retorno Gerencial no WMS, não pode ter os dados alterados."));
      }
    }
  }
}
