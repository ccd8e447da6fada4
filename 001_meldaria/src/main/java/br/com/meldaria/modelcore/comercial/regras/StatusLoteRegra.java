/*
 * Assigns and guards the lot status (STATUSLOTE) of note items, and copies an item's changed
 * status to its stock row. On insert, calculaStatusLote always fills the status; validaStatusLote
 * then runs when the global lot-status parameter is on and the product uses lot status. On update,
 * those two conditions plus a change to STATUSLOTE trigger validaStatusLote and then
 * updateStatusLote, so a rejected status throws before stock is touched. Each step fetches the
 * product or note header by key rather than sharing records loaded earlier.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.EstoqueHelpper;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.util.LoteInfoUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import javax.ejb.FinderException;

public class StatusLoteRegra extends RegraAdapter {

    @Override
    public void beforeInsert(ContextoRegra ctx) throws Exception {
        DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();

        // The status is computed before the check so that validaStatusLote judges the value this
        // rule just assigned.
        calculaStatusLote(itemVO);

        DynamicVO prodVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemVO.asBigDecimal("CODPROD")});

        if (MGECoreParameter.getParameterAsBoolean("com.usa.status.lote") && prodVO.asBoolean("USASTATUSLOTE")) {
            validaStatusLote(itemVO);
        }
    }

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
        DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();

        DynamicVO prodVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemVO.asBigDecimal("CODPROD")});

        if (MGECoreParameter.getParameterAsBoolean("com.usa.status.lote") && prodVO.asBoolean("USASTATUSLOTE")) {
            ModifingFields modifingFields = ctx.getPrePersistEntityState().getModifingFields();

            // Null modifying fields count as no change, so nothing is validated or written to
            // stock.
            if ((modifingFields != null) && (modifingFields.isModifing("STATUSLOTE"))) {
                validaStatusLote(itemVO);
                updateStatusLote(itemVO);
            }
        }
    }

    /**
     * Static, and writes its result into itemVO rather than returning it. With the parameter off
     * or a product that does not use lot status the result is N; otherwise the branches below pick
     * a stock status, the TOP's exit status, or Q.
     */
    public static void calculaStatusLote(DynamicVO itemVO) throws Exception {
        //Coloca o status

        DynamicVO prodVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemVO.asBigDecimal("CODPROD")});
        DynamicVO cabecalhoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{itemVO.asBigDecimal("NUNOTA")});
        String statusLote = null;

        // Marks purchase orders and purchase notes (TIPMOV O or C), which drive several branches
        // here and in the checks below.
        boolean pedNotaCompra = "O-C".indexOf(cabecalhoVO.asString("TIPMOV")) > -1;
        if (MGECoreParameter.getParameterAsBoolean("com.usa.status.lote") && prodVO.asBoolean("USASTATUSLOTE")) {
            //Transferencia, ou ajuste de estoque em pedido/nota de compra
            if (("D-T".indexOf(cabecalhoVO.asString("TIPMOV")) > 0) || (itemVO.containsProperty("#AJUSTEESTOQUE#") && pedNotaCompra) ) {
                //busca o status lote no estoque atual, caso nao encontre ira pegar o status do lote do item.
                String statusLoteTGFEST = NativeSql.getString("STATUSLOTE", "TGFEST", "CODPROD = ? AND CODEMP = ? AND CONTROLE = ? AND STATUSLOTE IS NOT NULL",
                        new Object[]{itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODEMP"), itemVO.asString("CONTROLE")});
                // A lot already in stock keeps its existing status; the item's own status is only
                // a fallback when stock has none.
                statusLote = statusLoteTGFEST != null ? statusLoteTGFEST: itemVO.asString("STATUSLOTE");

                //Sem status no estoque nem no item, o lote fica em quarentena (Q)
                statusLote = statusLote == null ? "Q" : statusLote;
            } else {
                //Fora de pedido/nota de compra, item de reserva ou que nao atualiza o estoque usa o status de baixa da TOP
                if (!pedNotaCompra && ((itemVO.asBoolean("RESERVA")) || (itemVO.asInt("ATUALESTOQUE") != 1))) {
                    // Reserve items and items that do not update stock take the status set on the
                    // note's TOP as STATUSBAIXAEST.
                    DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
                            .findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{itemVO.asBigDecimal("NUNOTA")});
                    DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
                    statusLote = topVO.asString("STATUSBAIXAEST");
                } else {
                    // Purchase items and non-reserve items that update stock start in quarantine.
                    statusLote = "Q";
                }
            }
        } else {
            statusLote = "N";
        }

        itemVO.setProperty("STATUSLOTE", statusLote);
    }

    /**
     * Rejects an item on a purchase order or note whose QTDVOL is zero or empty, with code
     * CORE_E04719; other movement types pass with any value.
     */
    private void validaBaseCalcAmostragem(DynamicVO itemVO) throws Exception {
        //Valida a base de calculo para amostra do item.
        if (itemVO.asBigDecimalOrZero("QTDVOL").doubleValue() == 0) {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            DynamicVO cabecalhoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{itemVO.asBigDecimal("NUNOTA")});

            if ("O-C".indexOf(cabecalhoVO.asString("TIPMOV")) > -1) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04719",
                        new Exception("Informe a Base Cálc. Amostragem."));
            }
        }
    }

    /**
     * Permite somente o status do lote A - Aguardando Aprovação ou Q - Quarentena
     * em pedido/nota de compra, ou em TOP com ATUALEST = 'R' que atualiza o estoque do item
     * quando o status difere do status de baixa da TOP.
     */
    private void validaStatusLote(DynamicVO itemVO) throws Exception {

        // Statuses A and Q pass without any lookup; only other values need the header and TOP
        // checks below.
        if ("A-Q".indexOf(itemVO.asString("STATUSLOTE")) < 0) {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            DynamicVO cabecalhoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{itemVO.asBigDecimal("NUNOTA")});

            DynamicVO topVO = cabecalhoVO.asDymamicVO("TipoOperacao");

            // Example: any status other than A or Q fails on a purchase note. On a TOP with
            // ATUALEST R, where the item updates stock, it fails only if it differs from the TOP's
            // STATUSBAIXAEST.
            if (("O-C".indexOf(cabecalhoVO.asString("TIPMOV")) > -1) ||
                    (("R".equals(topVO.asString("ATUALEST"))
                            && itemVO.asInt("ATUALESTOQUE") == 1
                            && (EstoqueHelpper.isDifferentStatusLote(itemVO.asString("STATUSLOTE"), topVO.asString("STATUSBAIXAEST")))))) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04720",
                        new Exception("Só é permitido alterar o status lote para 'Aguardando Aprovação' ou 'Quarentena'."));
            }
        }
    }

    private void updateStatusLote(DynamicVO itemVO) throws Exception {

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // Identifies the lot's stock row by company, product, origin local and lot control; the
        // partner and stock-type parts of the key come from LoteInfoUtil.
        LoteInfoUtil.EstoqueLoteInfo loteInfo = new LoteInfoUtil.EstoqueLoteInfo(itemVO.asBigDecimal("CODEMP"), itemVO.asBigDecimal("CODPROD"),
                itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"));

        Object[] pk = new Object[]{
                loteInfo.getCodEmp(), //CODEMP
                loteInfo.getCodProd(), //CODPROD
                loteInfo.getCodLocal(), //CODLOCALORIG
                loteInfo.getControle(), //CONTROLE
                loteInfo.getCodParc(), //CODPARC
                loteInfo.getTipoEstoque() //TIPOESTOQUE
        };

        PersistentLocalEntity estoqueEntity = null;
        try {
            // When no stock row exists, the FinderException is swallowed below and the item saves
            // without touching stock.
            estoqueEntity = dwfEntityFacade.findEntityByPrimaryKey("Estoque", pk);

            DynamicVO cabecalhoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{itemVO.asBigDecimal("NUNOTA")});

            DynamicVO topVO = cabecalhoVO.asDymamicVO("TipoOperacao");

            // Same scope as in validaStatusLote but without the status comparison, so any accepted
            // change is copied to stock for purchases and for R-type TOPs on stock-updating items.
            if (("O-C".indexOf(cabecalhoVO.asString("TIPMOV")) > -1) ||
                    ("R".equals(topVO.asString("ATUALEST")) && itemVO.asInt("ATUALESTOQUE") == 1)) {

                DynamicVO vo = (DynamicVO) estoqueEntity.getValueObject();
                vo.setProperty("STATUSLOTE", itemVO.getProperty("STATUSLOTE"));

                // The modified value object is set back on the entity to apply the new status to
                // the stock row.
                estoqueEntity.setValueObject((EntityVO) vo);
            }
        } catch (FinderException ignored) {
        }
    }
}
