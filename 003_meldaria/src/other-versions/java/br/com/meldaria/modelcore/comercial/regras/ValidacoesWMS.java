/*
 * Blocks changes to notes and their items once the note is with the WMS, as WmsHelper.notaUsaWMS
 * decides, by switching on the DAO's entity name in each before-hook. ItemNota inserts, deletes
 * and updates go through validarItem, and ItemNota updates also go through
 * validarMudancaItemParaNaoPendente. CabecalhoNota updates go through validarNota and
 * validaAlteracaoOC. All item checks and the TOP check act only when the session property
 * ItemNota.incluindo.alterando.pela.central is true. The load-order check ignores that flag, uses
 * the registered WmsHelper CacheCenter if one exists, and otherwise creates one with a new JDBC
 * wrapper and removes both afterwards.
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

public class ValidacoesWMS extends RegraAdapter {

    /**
     * Operation codes used only inside this class, passed to validarItem and validarNota so they
     * can tell which hook called them.
     */
    private static final int DELETE = 0;
    private static final int INSERT = 1;
    private static final int UPDATE = 2;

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
            validarMudancaItemParaNaoPendente(ctx);
        } else if ("CabecalhoNota".equals(entityName)) {
            validarNota(ctx, UPDATE);
            validaAlteracaoOC(ctx);
        }
    }

    private void validarNota(ContextoRegra ctx, int status) throws Exception {
        boolean alterandoItemPelaCentral = JapeSession.getPropertyAsBoolean("ItemNota.incluindo.alterando.pela.central", Boolean.FALSE);
        if (!alterandoItemPelaCentral) {
            return;
        }

        DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
        ModifingFields modFields = ctx.getPrePersistEntityState().getModifingFields();

        // TOP changes are detected from either CODTIPOPER or DHTIPOPER being modified, with both
        // names passed as one comma-separated string.
        if (WmsHelper.notaUsaWMS(cabVO) && status == UPDATE && modFields.isModifingAny("CODTIPOPER, DHTIPOPER")) {
            throw new Exception("A TOP não pode ser alterada em Notas ou Pedidos já enviados para o WMS.");
        }
    }

    /**
     * Valida no WMS a alteração da ordem de carga da nota.
     *
     * @param ctx
     *            helper que contem informacoes da regra
     * @throws Exception
     *             se houver alguma violacao
     */
    private void validaAlteracaoOC(ContextoRegra ctx) throws Exception {
        int oldOC = ctx.getPrePersistEntityState().getOldVO().asInt("ORDEMCARGA");
        int newOC = ctx.getPrePersistEntityState().getNewVO().asInt("ORDEMCARGA");

        // Any change to ORDEMCARGA triggers validation, including a change to or from 0.
        if (oldOC != newOC) {
            JdbcWrapper jdbc = null;
            // Records whether a CacheCenter was already registered, so the finally block tears
            // down only what this method created and leaves a caller's cache in place.
            boolean tinhaCacheCenter = WmsHelper.CacheCenter.getInstance() != null;
            try {
                if (!tinhaCacheCenter) {
                    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                    jdbc = dwfEntityFacade.getJdbcWrapper();
                    WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
                    WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);
                }

                // Validation receives the old VO, so WmsHelper works from the note's previous
                // load-order state.
                WmsHelper.validaAlteracaoOC(ctx.getPrePersistEntityState().getOldVO());
            } finally {
                if (!tinhaCacheCenter) {
                    // The cache entry is unregistered before its JDBC wrapper is closed, and only
                    // when this method opened it.
                    WmsHelper.CacheCenter.unregistry();
                    JdbcWrapper.closeSession(jdbc);
                }
            }
        }
    }

    private void validarItem(ContextoRegra ctx, int status) throws Exception {
        boolean alterandoItemPelaCentral = JapeSession.getPropertyAsBoolean("ItemNota.incluindo.alterando.pela.central", Boolean.FALSE);
        if (!alterandoItemPelaCentral) {
            return;
        }

        DynamicVO iteVO = ctx.getPrePersistEntityState().getNewVO();
        DynamicVO cabVO = iteVO.asDymamicVO("CabecalhoNota");

        if (WmsHelper.notaUsaWMS(cabVO)) {
            if (status == INSERT) {
                throw new Exception("Não é permitida a inclusão de Itens em Ped./Nota já enviado para Carga/Descarga no WMS.");
            }
            if (status == DELETE) {
                throw new Exception("Não é permitida a exclusão de Itens em Ped./Nota já enviado para Carga/Descarga no WMS.");
            }

            // Only updates reach this point, because inserts and deletes on a WMS note have
            // already thrown. Changes to quantity or product are both refused.
            if (ctx.getPrePersistEntityState().getModifingFields().isModifing("QTDNEG")) {
                throw new Exception("Ped./Nota já enviado para Carga/Descarga no WMS 'Qtde Negociada' não pode ser alterada.");
            }

            if (ctx.getPrePersistEntityState().getModifingFields().isModifing("CODPROD")) {
                throw new Exception("Ped./Nota já enviado para Carga/Descarga no WMS 'Cód. Produto' não pode ser alterado.");
            }
        }
    }

    private void validarMudancaItemParaNaoPendente(ContextoRegra ctx) throws Exception {
        boolean alterandoItemPelaCentra = JapeSession.getPropertyAsBoolean("ItemNota.incluindo.alterando.pela.central", Boolean.FALSE);
        // Returns unless the central-editing flag is set and PENDENTE is actually being modified
        // in this update.
        if (!alterandoItemPelaCentra || (!ctx.getPrePersistEntityState().getModifingFields().isModifing("PENDENTE"))) {
            return;
        }

        DynamicVO iteVO = ctx.getPrePersistEntityState().getNewVO();
        DynamicVO cabVO = iteVO.asDymamicVO("CabecalhoNota");

        // Only a change to "N" is refused, so an item can still be set back to pending on a WMS
        // note.
        if (WmsHelper.notaUsaWMS(cabVO) && "N".equals(iteVO.asString("PENDENTE"))) {
            throw new Exception("Em notas já enviadas para o WMS não é permitido a mudança de itens para não pendente.");
        }
    }

}
