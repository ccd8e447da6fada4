/*
 * When an update changes a note header's company code, this rule rebuilds the header's taxes,
 * prices and item data before it is saved. A guard on CODEMP comes first. Then comes ISS
 * retention, where the partner is unchanged and the note is not being duplicated. After that it
 * updates CFO and ICMS, recalculates items under price-table, FOB or dynamic-price conditions,
 * fills item benefits, validates stock and applies header discount, release and PIS/COFINS steps.
 * One ImpostosHelpper instance is bound to the note first and reused by the later tax calls. The
 * new VO is refreshed at the end so the saved state reflects the item writes.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.CalculoPrecoDinamico;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.EstoqueHelpper;
import br.com.meldaria.modelcore.comercial.PrecificadorTopHelper;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.eventos.liberacao.LiberacaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class AlteracaoEmpresa extends RegraAdapter {
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
        // Only a change to CODEMP triggers the rule; updates that leave the company code alone
        // return without any work.
        if (!ctx.getPrePersistEntityState().getModifingFields().containsKey("CODEMP")) {
            return;
        }

        DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
        DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
        DynamicVO empresaVO = cabVO.asDymamicVO("Empresa");
        DynamicVO oldCabVO = null;
        BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
        // Single-letter movement types are matched by position in the string, e.g. TIPMOV "V" is
        // found at index 2 so it counts as a sale, while "C" is found in "O-C-E" and counts as a
        // purchase.
        boolean ehVenda = "P-V-D".indexOf(cabVO.asString("TIPMOV")) > -1;
        boolean ehCompra = "O-C-E".indexOf(cabVO.asString("TIPMOV")) > -1;

        if (ctx.getPrePersistEntityState().getOldVO() != null) {
            oldCabVO = ctx.getPrePersistEntityState().getOldVO();
        }

        // ISS retention is reworked here only when the partner code did not change in the same
        // update.
        if (!ctx.getPrePersistEntityState().getModifingFields().containsKey("CODPARC")) {
            // A non-null session property marks a header being duplicated, and in that case
            // ISSRETIDO and the item ISS fields are left untouched.
            boolean ehDuplicacaoNota = JapeSession.getProperty("Cabecalho.nunota.duplicando") != null;

            if (!ehDuplicacaoNota) {
                cabVO.setProperty("ISSRETIDO", ImpostosHelpper.notaRetemIss(cabVO));
                // Item ISS is cleared only for a purchase from a partner flagged both SIMPLES and
                // FORNECEDOR, with a positive ALIQISSRETSIMPLES, when ehIssRetido confirms
                // retention for the new company.
                boolean recalcularIss = ehCompra &&
                        "S".equals(parceiroVO.asString("SIMPLES")) &&
                        "S".equals(parceiroVO.asString("FORNECEDOR")) &&
                        parceiroVO.asDouble("ALIQISSRETSIMPLES") > 0.0D &&
                        ImpostosHelpper.ehIssRetido(cabVO, parceiroVO, empresaVO.asBigDecimal("CODEMP"));


                if (recalcularIss) {
                    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                    Collection<PersistentLocalEntity> itensNota = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{nuNota}));
                    Iterator iterator = itensNota.iterator();
                    while (iterator.hasNext()) {
                        PersistentLocalEntity itemNotaEntity = (PersistentLocalEntity) iterator.next();
                        DynamicVO itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();
                        // Only items with USOPROD "S" lose BASEISS, VLRISS and ALIQISS, but every
                        // item's VO is written back to its entity.
                        if ("S".equals(itemNotaVO.asString("USOPROD"))) {
                            itemNotaVO.setProperty("BASEISS", null);
                            itemNotaVO.setProperty("VLRISS", null);
                            itemNotaVO.setProperty("ALIQISS", null);
                        }
                        itemNotaEntity.setValueObject((EntityVO) itemNotaVO);
                    }
                }
            }
        }
        ImpostosHelpper impostosHelper = new ImpostosHelpper();
        // Binds the helper to this header and its entity; atualizaCFO, recalculoICMS, calculaICMS
        // and calcularPisCofinsDeson below run on this same instance.
        impostosHelper.referenciarNota(cabVO, ctx.getPrePersistEntityState().getEntity());
        impostosHelper.atualizaCFO(cabVO.asBigDecimal("NUNOTA"));
        if (("S".equals(cabVO.asString("TIPFRETE"))) && ("S".equals(parceiroVO.asString("RETEMINSS")))) {
            impostosHelper.getVlrIRFFrete();
        }
        // Series and model of the destination invoice are copied from the company for V and D
        // movements only; P sales keep their values.
        if ((empresaVO != null) && ("V-D".indexOf(cabVO.asString("TIPMOV")) > -1)) {
            cabVO.setProperty("SERIENFDES", empresaVO.asString("SERIENFDES"));
            cabVO.setProperty("MODELONFDES", empresaVO.asString("MODELONFDES"));
        }
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        if (MGECoreParameter.getParameterAsBoolean("usa.precificacao.pela.top")) {
            DynamicVO oldTopVO = null;
            if (oldCabVO != null) {
                oldTopVO = oldCabVO.asDymamicVO("TipoOperacao");
            }
            // Unit values are reset if either the previous TOP or the current one has a price
            // table, so leaving a priced TOP also clears old prices.
            boolean usavaPPT = (oldTopVO != null) && (PrecificadorTopHelper.topTemTabelaDePreco(oldTopVO.asBigDecimal("CODTIPOPER")));
            if ((usavaPPT) || (PrecificadorTopHelper.topTemTabelaDePreco(topVO.asBigDecimal("CODTIPOPER")))) {
                ComercialUtils.renicializaVlrUnit(cabVO);
            }
        }
        boolean buscarCusto = false;
        String topUSARPRECOCUSTO = topVO.asString("USARPRECOCUSTO");
        // USARPRECOCUSTO is matched by position, e.g. "M" is found and turns cost lookup on, while
        // null skips the lookup.
        if ((topUSARPRECOCUSTO != null) && ("R-E-G-M-V-L-Z-S".indexOf(topUSARPRECOCUSTO) > -1)) {
            buscarCusto = true;
        }
        if ((MGECoreParameter.getParameterAsBoolean("controla.custo.empresa")) && buscarCusto) {
            try {
                // The ignore-null-table flag is on only while unit values are reset, and the
                // finally block turns it off even if the reset throws.
                JapeSession.putProperty(AlteracaoTOP.SESSIOKEY_IGNORA_NUTAB_NULL, Boolean.valueOf(true));
                ComercialUtils.renicializaVlrUnit(cabVO);
            } finally {
                JapeSession.putProperty(AlteracaoTOP.SESSIOKEY_IGNORA_NUTAB_NULL, Boolean.valueOf(false));
            }
        }

        // ICMS recalculation is forced unless the TOP's CALCICMS is "B".
        if (!"B".equals(topVO.asString("CALCICMS"))) {
            impostosHelper.setForcarRecalculo(true);
        }
        impostosHelper.recalculoICMS(cabVO, oldCabVO);

        // A missing parameter becomes zero, so the table-type-9 branch needs the parameter set
        // explicitly.
        int tipTabPreco = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue();
        boolean usaDescontoFOB = ((Boolean) MGECoreParameter.getParameter("com.usa.desconto.fob")).booleanValue();
        boolean usaPercDescontoRegFOB = ((Boolean) MGECoreParameter.getParameter("com.usa.perc.desconto.regiao.fob")).booleanValue();

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // Items are recalculated for a non-purchase with table type 9, or for a sale using FOB
        // discounts or dynamic pricing; e.g. TIPMOV "V" with type 0, no FOB parameters and no
        // dynamic price skips the loop.
        if ((!ehCompra && tipTabPreco == 9) || ((ehVenda) && (usaDescontoFOB || usaPercDescontoRegFOB)) ||
                ((ehVenda) && (CalculoPrecoDinamico.isCalcularPrecoDinamico(cabVO)))) {
            Collection<PersistentLocalEntity> itensNota = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{nuNota}));
            Iterator itensIterator = itensNota.iterator();
            while (itensIterator.hasNext()) {
                PersistentLocalEntity itemNotaEntity = (PersistentLocalEntity) itensIterator.next();
                DynamicVO itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();
                CentralItemNota centralItemNota = new CentralItemNota();
                // Each item gets its own CentralItemNota, initialized with the header and the
                // item's product, and is recalculated as a CODEMP change.
                centralItemNota.inicializaNota(cabVO, itemNotaVO.asBigDecimal("CODPROD"));
                centralItemNota.recalcularValores("CODEMP", null, itemNotaVO, nuNota);
                itemNotaEntity.setValueObject((EntityVO) itemNotaVO);
            }
            // ICMS is recomputed once after all item values are rewritten.
            impostosHelper.calculaICMS(true);
        }
        // Items are read again so benefit filling sees the values written above; this step runs
        // for every item whatever the earlier conditions were.
        Collection<?> itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")}));
        if (!itens.isEmpty()) {
            Iterator<?> iterator = itens.iterator();
            while (iterator.hasNext()) {
                PersistentLocalEntity itemEntity = (PersistentLocalEntity) iterator.next();
                DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
                CACHelper.preencheBeneficioItem(dwfEntityFacade, itemVO, cabVO);
                itemEntity.setValueObject((EntityVO) itemVO);
            }
        }
        // Stock is checked only after all item changes have been written.
        validarEstoque(ctx);
        CentralCabecalhoNota centralCabecalhoNota = new CentralCabecalhoNota();
        centralCabecalhoNota.inicializaNota(cabVO);
        centralCabecalhoNota.calculaDescontoAcrescimoFlex(cabVO);
        LiberacaoHelper.verificarLiberacaoEvento44(cabVO);
        impostosHelper.calcularPisCofinsDeson(cabVO, false, true);
        // Reloads the new VO through the facade so later steps of the save see what the entity
        // writes above changed.
        ctx.getPrePersistEntityState().refreshNewVO(dwfEntityFacade);
    }

    /**
     * Takes the service-stock parameter and the lot status derived from the TOP's STATUSBAIXAEST,
     * then hands both to ComercialUtils.validarEstoque for this note.
     */
    private void validarEstoque(ContextoRegra ctx) throws Exception {
        DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        boolean atualServ = ((Boolean) MGECoreParameter.getParameter("com.atualiza.estoque.servico")).booleanValue();

        String statusLote = EstoqueHelpper.getStatusLote(topVO.asString("STATUSBAIXAEST"));
        ComercialUtils.validarEstoque(cabVO.asBigDecimal("NUNOTA"), atualServ, false, statusLote, topVO, ctx);
    }
}
