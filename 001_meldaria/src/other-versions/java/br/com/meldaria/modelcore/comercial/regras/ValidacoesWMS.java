/*
 * Blocks changes to notes and their items once WmsHelper reports the note as using WMS. The
 * delete, insert and update hooks dispatch on the entity name, and other entities pass through.
 * Item deletes, inserts and updates go to the item check, and item updates also go to the
 * pending-flag check. Header updates go to the operation-type and load-order checks. Every check
 * except the load-order one does nothing unless the session property
 * ItemNota.incluindo.alterando.pela.central is true.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class ValidacoesWMS extends RegraAdapter {

    /**
     * These values are passed as the status argument so that one item check can tell the three
     * operations apart.
     */
    private static final int DELETE = 0, INSERT = 1, UPDATE = 2;

    @Override
    public void beforeDelete(ContextoRegra ctx) throws Exception {
        String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
        if ("ItemNota".equals(entityName)) {
            validarItem(ctx, DELETE);
        }
    }

    @Override
    public void beforeInsert(ContextoRegra ctx) throws Exception {
        String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
        if ("ItemNota".equals(entityName)) {
            validarItem(ctx, INSERT);
        }
    }

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
        String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
        if ("ItemNota".equals(entityName)) {
            validarItem(ctx, UPDATE);
            // This runs after validarItem, so when QTDNEG or CODPROD also changes, that error is
            // raised first and this check never runs.
            validarMudancaItemParaNaoPendente(ctx);
        } else if ("CabecalhoNota".equals(entityName)) {
            validarNota(ctx, UPDATE);
            // Unlike validarNota, this check runs whatever the session property says.
            validaAlteracaoOC(ctx);
        }
    }

    private void validarNota(ContextoRegra ctx, int status) throws Exception {
        boolean alterandoItemPelaCentral = JapeSession.getPropertyAsBoolean(
                "ItemNota.incluindo.alterando.pela.central", Boolean.FALSE);
        if (!alterandoItemPelaCentral)
            return;

        DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
        ModifingFields modFields = ctx.getPrePersistEntityState().getModifingFields();

        if (WmsHelper.notaUsaWMS(cabVO)) {
            // This is only ever called with UPDATE. Changing either CODTIPOPER or DHTIPOPER is
            // enough to fail.
            if (status == UPDATE && (modFields.isModifingAny("CODTIPOPER, DHTIPOPER"))) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01893",
                        new Exception("A TOP não pode ser alterada em Notas ou Pedidos já enviados para o WMS."));
            }
        }
    }

    private void validaAlteracaoOC(ContextoRegra ctx) throws Exception {
        int oldOC = ctx.getPrePersistEntityState().getOldVO().asInt("ORDEMCARGA");
        int newOC = ctx.getPrePersistEntityState().getNewVO().asInt("ORDEMCARGA");
        // Only a change of ORDEMCARGA triggers the WMS check. Equal values return without touching
        // the cache.
        if (oldOC != newOC) {
            JdbcWrapper jdbc = null;
            // Records whether a caller already registered a CacheCenter. That decides whether this
            // method owns its setup and teardown.
            boolean tinhaCacheCenter = WmsHelper.CacheCenter.getInstance() != null;

            try {
                // With none registered, one is created on the DWF facade, and a fresh JDBC wrapper
                // is put in its cache for the helper to use.
                if (!tinhaCacheCenter) {
                    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                    jdbc = dwfEntityFacade.getJdbcWrapper();

                    WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
                    WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);
                }
                // The helper receives the old header state, meaning the values before this update.
                WmsHelper.validaAlteracaoOC(ctx.getPrePersistEntityState().getOldVO());
            } finally {
                // Only a CacheCenter created here is unregistered and its JDBC session closed. One
                // inherited from a caller stays in place.
                if (!tinhaCacheCenter) {
                    WmsHelper.CacheCenter.unregistry();
                    JdbcWrapper.closeSession(jdbc);
                }
            }
        }
    }

    private void validarItem(ContextoRegra ctx, int status) throws Exception {
        boolean alterandoItemPelaCentral = JapeSession.getPropertyAsBoolean(
                "ItemNota.incluindo.alterando.pela.central", Boolean.FALSE);
        if (!alterandoItemPelaCentral)
            return;

        DynamicVO iteVO = ctx.getPrePersistEntityState().getNewVO();
        // Whether the note uses WMS is decided on the header reached through the item's
        // CabecalhoNota reference.
        DynamicVO cabVO = iteVO.asDymamicVO("CabecalhoNota");

        if (WmsHelper.notaUsaWMS(cabVO)) {
            // Inserts and deletes are refused outright. An update fails only when QTDNEG or
            // CODPROD changes, and QTDNEG is checked first, so only one of the two errors is
            // reported.
            if (status == INSERT) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01895",
                        new Exception("Não é permitida a inclusão de Itens em Ped./Nota já enviado para Carga/Descarga no WMS."));
            } else if (status == DELETE) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01894",
                        new Exception("Não é permitida a exclusão de Itens em Ped./Nota já enviado para Carga/Descarga no WMS."));
            } else if (ctx.getPrePersistEntityState().getModifingFields().isModifing("QTDNEG")) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01896",
                        new Exception("Ped./Nota já enviado para Carga/Descarga no WMS 'Qtde Negociada' não pode ser alterada."));
            } else if (ctx.getPrePersistEntityState().getModifingFields().isModifing("CODPROD")) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01897",
                        new Exception("Ped./Nota já enviado para Carga/Descarga no WMS 'Cód. Produto' não pode ser alterado."));
            }
        }
    }

    private void validarMudancaItemParaNaoPendente(ContextoRegra ctx)
            throws Exception {
        boolean alterandoItemPelaCentra = JapeSession.getPropertyAsBoolean(
                "ItemNota.incluindo.alterando.pela.central", Boolean.FALSE);
        // Returns unless the property is set and PENDENTE is among the changed fields.
        if (!alterandoItemPelaCentra
                || !ctx.getPrePersistEntityState().getModifingFields().isModifing("PENDENTE"))
            return;

        DynamicVO iteVO = ctx.getPrePersistEntityState().getNewVO();
        DynamicVO cabVO = iteVO.asDymamicVO("CabecalhoNota");
        // Only a change of PENDENTE to 'N' is refused. Any other new value is allowed.
        if (WmsHelper.notaUsaWMS(cabVO) && "N".equals(iteVO.asString("PENDENTE"))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01898",
                    new Exception("Em notas já enviadas para o WMS não é permitido a mudança de itens para não pendente."));
        }
    }
}
