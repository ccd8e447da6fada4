/*
 * Keeps global serial numbers consistent with note and item changes while
 * NumeroSerieGlobalHelper.usaSerieGlobal() holds. Item inserts and updates validate pending series
 * and the wildcard location, then adjust series. Item deletes on stock-affecting operations
 * validate confirmed series, then remove them. Header updates do one of two things: during
 * confirmation they record a serial history entry whose text and code depend on the movement kind;
 * otherwise they block TOP or negotiation-date changes while the note has global-serial products.
 * Each hook first checks the entity name, as one rule serves both ItemNota and CabecalhoNota.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.util.Collection;
import java.util.Iterator;

public class NumeroSerieGlobal extends RegraAdapter {

    @Override
    public void afterInsert(ContextoRegra ctx) throws Exception {
        String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
        if ("ItemNota".equals(entityName) && NumeroSerieGlobalHelper.usaSerieGlobal()) {
            afterPostItem(ctx);
        }
    }

    @Override
    public void afterUpdate(ContextoRegra ctx) throws Exception {
        String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
        if ("ItemNota".equals(entityName) && NumeroSerieGlobalHelper.usaSerieGlobal()) {
            afterPostItem(ctx);
        }
    }

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
        String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
        // Runs only when no releases have been requested on the rule bus, for headers, with global
        // serials on.
        if (ctx.getBarramentoRegra().getLiberacoesSolicitadas().size() == 0 && "CabecalhoNota".equals(entityName) && NumeroSerieGlobalHelper.usaSerieGlobal()) {
            DynamicVO topVO = ctx.getPrePersistEntityState().getOldVO().asDymamicVO("TipoOperacao");
            // Matches when ATUALEST is a substring of "E-B", such as "E" or "B"; the operation
            // type comes from the old header state.
            if ("E-B".indexOf(topVO.asString("ATUALEST")) > -1) {
                this.beforeUpdateNota(ctx);
            }
        }
    }

    @Override
    public void beforeDelete(ContextoRegra ctx) throws Exception {
        String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
        if ("ItemNota".equals(entityName) && NumeroSerieGlobalHelper.usaSerieGlobal()) {
            this.beforeDeleteItem(ctx);
        }

    }

    private void beforeUpdateNota(ContextoRegra ctx) throws Exception {
        boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);
        DynamicVO cabVO = null;
        String tipMov = null;
        // During confirmation the new header state is used to write history; otherwise the old
        // state is checked against the fields being modified.
        if (confirmando) {
            cabVO = ctx.getPrePersistEntityState().getNewVO();
            DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
            tipMov = cabVO.asString("TIPMOV");
            // Adjustment checks come first, so they win over the purchase and sale checks below; a
            // note matching none of the branches gets no history entry.
            if (NumeroSerieGlobalHelper.ehNotaCompraAjuste(tipMov, topVO)) {
                NumeroSerieGlobalHelper.gerarHistoricoConfirmarNota(cabVO, "Ajuste Inventário Positivo", "E");
            } else if (NumeroSerieGlobalHelper.ehNotaVendaAjuste(tipMov, topVO)) {
                NumeroSerieGlobalHelper.gerarHistoricoConfirmarNota(cabVO, "Ajuste Inventário Negativo", "P");
            } else if (!NumeroSerieGlobalHelper.ehNotaCompra(tipMov, topVO) && !NumeroSerieGlobalHelper.ehNotaCompraTransf(tipMov, topVO)) {
                if (NumeroSerieGlobalHelper.ehNotaDevolucaoCompra(tipMov, topVO)) {
                    NumeroSerieGlobalHelper.gerarHistoricoConfirmarNota(cabVO, "Devolução a Fornecedor", "D");
                } else if (NumeroSerieGlobalHelper.ehNotaDevolucaoCompraTransf(tipMov, topVO)) {
                    NumeroSerieGlobalHelper.gerarHistoricoConfirmarNota(cabVO, "Dev. Ent.Transferência", "T");
                } else if (NumeroSerieGlobalHelper.ehNotaVenda(tipMov, topVO)) {
                    NumeroSerieGlobalHelper.gerarHistoricoConfirmarNota(cabVO, "Expedição", "X");
                } else if (NumeroSerieGlobalHelper.ehNotaVendaTransf(tipMov, topVO)) {
                    NumeroSerieGlobalHelper.gerarHistoricoConfirmarNota(cabVO, "Transferência", "T");
                } else if (NumeroSerieGlobalHelper.ehNotaDevolucaoVenda(tipMov, topVO)) {
                    NumeroSerieGlobalHelper.gerarHistoricoConfirmarNota(cabVO, "Devolução de Venda", "E");
                } else if (NumeroSerieGlobalHelper.ehNotaDevolucaoVendaTransf(tipMov, topVO)) {
                    NumeroSerieGlobalHelper.gerarHistoricoConfirmarNota(cabVO, "Devolução de Transf.", "E");
                }
            } else {
                // Reached for purchases and purchase transfers.
                NumeroSerieGlobalHelper.gerarHistoricoConfirmarNota(cabVO, "Entrada no Estoque", "E");
            }
        } else {
            ModifingFields mf = ctx.getPrePersistEntityState().getModifingFields();
            cabVO = ctx.getPrePersistEntityState().getOldVO();
            tipMov = cabVO.asString("TIPMOV");
            // && binds before ||: a CODTIPOPER change is always checked, a DTNEG change only when
            // TIPMOV is not 'D'.
            if (mf.isModifing("CODTIPOPER") || mf.isModifing("DTNEG") && !"D".equals(tipMov)) {
                Collection<DynamicVO> itens = cabVO.asCollection("ItemNota");
                Iterator iterator = itens.iterator();

                while (iterator.hasNext()) {
                    DynamicVO itemVO = (DynamicVO) iterator.next();
                    // The first item whose product uses global serials aborts the update.
                    if (NumeroSerieGlobalHelper.produtoUsaSerieGlobal(itemVO.asDymamicVO("Produto"))) {
                        throw new IllegalArgumentException("Não é possivel alterar TOP/Dt.Neg da nota com itens que utilizem série global.");
                    }
                }
            }
        }

    }

    private void afterPostItem(ContextoRegra ctx) throws Exception {
        // Both validations run before ajustarSeries, so a failing check throws before any series
        // is adjusted.
        DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();
        NumeroSerieGlobalHelper.validarSeriePendente(itemVO);
        this.validarLocalCuringa(itemVO);
        NumeroSerieGlobalHelper.ajustarSeries(itemVO);
    }

    private void validarLocalCuringa(DynamicVO itemVO) throws Exception {
        DynamicVO notaVO = itemVO.asDymamicVO("CabecalhoNota");
        DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
        // Applies only with locations in use (com.utiliza.local), a global-serial product and a
        // purchase judged by the TIPMOV of the operation type, not of the header.
        if (MGECoreParameter.getParameterAsBoolean("com.utiliza.local") && NumeroSerieGlobalHelper.produtoUsaSerieGlobal(itemVO.asDymamicVO("Produto")) && NumeroSerieGlobalHelper.ehNotaCompra(topVO.asString("TIPMOV"), topVO)) {
            int codLocalCuringa = MGECoreParameter.getParameterAsInt("com.produto.local.curinga.para.lancamento.pedido");
            // A parameter of 0 means no wildcard location; e.g. with 7 configured, an item whose
            // CODLOCALORIG is 7 is rejected.
            if (codLocalCuringa != 0 && codLocalCuringa == itemVO.asInt("CODLOCALORIG")) {
                throw new Exception(String.format("Não pode ser utilizado o local %s pois ele está configurado como local curinga no processo de venda.", itemVO.asBigDecimal("CODLOCALORIG")));
            }
        }

    }

    private void beforeDeleteItem(ContextoRegra ctx) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();
        DynamicVO cabVO = itemVO.asDymamicVO("CabecalhoNota");
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        // Same ATUALEST match as the header check; products without global serials are left alone.
        if ("E-B".indexOf(topVO.asString("ATUALEST")) > -1 && NumeroSerieGlobalHelper.produtoUsaSerieGlobal(itemVO.asDymamicVO("Produto"))) {
            String tipMov = cabVO.asString("TIPMOV");
            // Validates (passing 0.0) before removing, so a failure throws before any series is
            // removed.
            NumeroSerieGlobalHelper.validaSeriesConfirmadas(itemVO, 0.0, tipMov, topVO);
            NumeroSerieGlobalHelper.removerSeries(itemVO, dwfFacade);
        }

    }
}
