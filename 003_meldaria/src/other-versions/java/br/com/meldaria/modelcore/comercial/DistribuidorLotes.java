/*
 * Splits the lines of an invoice or order (CabERP holding ItemERP) into one line per lot, using
 * the lots and quantities a warehouse system returned for each product (ItemWMS holding LoteWMS).
 * processaSaida fills outgoing items lot by lot and splits an item when its quantity spans more
 * than one lot. processaEntrada assigns incoming items to lots and books any shortfall on a
 * divergence location. Both methods snapshot the total quantity and net value first, validate them
 * after, and then spread the item approvals (LiberacaoItem) over the final items in proportion to
 * quantity. Lot balances (qtdSaldo) are consumed during processing, and removeLoteSemSaldo can
 * then trim the lot lists to what is left.
 */
package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Classe utilitária para transformar as a qtd. do item da nota em itens distintos por lote/data (rateio).
 * A qtd. total de cada produto não se altera no processo desde que a propriedade aceitaSobraEntradas = false
 *
 * Metodos de consulta devem ser invocados apenas apos método processaSaida() ou processaEntrada()
 *
 */
public class DistribuidorLotes {

    /**
     * 64 significant digits with HALF_UP; the divisions in the approval split and in calculaTotais
     * need a MathContext, because a plain BigDecimal.divide throws on non-terminating quotients
     * such as 1/3.
     */
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
    /**
     * Accepts items filled by entry processing that are neither flagged for removal nor created
     * during processing, so only original lines that kept a quantity pass.
     */
    public static final CollectionFilter<ItemERP> FILTER_IS_DONE = new CollectionFilter<ItemERP>() {
        @Override
        public boolean acept(ItemERP item) {
            return item.isDone() && !item.isRemover() && !item.isNew;
        }
    };
    /**
     * Accepts items flagged for removal, whether they were dropped on entry or merged away on
     * output.
     */
    public static final CollectionFilter<ItemERP> FILTER_IS_REMOVE = new CollectionFilter<ItemERP>() {
        @Override
        public boolean acept(ItemERP item) {
            return item.isRemover();
        }
    };
    /**
     * Accepts items created during processing by splitting, cloning a template or creating
     * divergence lines.
     */
    public static final CollectionFilter<ItemERP> FILTER_IS_NEW = new CollectionFilter<ItemERP>() {
        @Override
        public boolean acept(ItemERP item) {
            return item.isNew();
        }
    };
    /**
     * Location given to entry items that receive a WMS lot. A negative value keeps each item's own
     * location, and processaEntrada rejects zero.
     */
    private long codLocalWms = -1;//Usado em entradas
    /**
     * Location given to entry items that carry a shortfall. A negative value keeps the item's
     * location, and zero is rejected like codLocalWms.
     */
    private long codLocalDivergenciaAvaria = -1;//Usado em entradas
    /**
     * Lot written on the line that takes the shortfall left over after the per-lot split, used
     * only when aceitaFaltaEntradas is true.
     */
    private String loteDivergencia = LoteWMS.SEM_LOTE;

    /**
     * When false, processaEntrada throws as soon as the WMS quantity for a product exceeds the
     * product's total on the invoice.
     */
    private boolean aceitaSobraEntradas = false;
    /**
     * When false, a shortfall that the per-lot split could not place makes processaEntrada throw
     * instead of creating a line on loteDivergencia.
     */
    private boolean aceitaFaltaEntradas = false;//Se aceitar falta, então itens do pedido que não foram processados, terão seus lotes definidos para a divergência

    public void setAceitaSobraEntradas(boolean aceitaSobra) {
        this.aceitaSobraEntradas = aceitaSobra;
    }

    /**
     * Accepts only SAIDA headers whose items have no lot yet. For each WMS product it repeatedly
     * re-reads the product's items and gives each unseen item the next lot with balance. If the
     * item fits in the lot it consumes it. Otherwise the item shrinks to the lot balance and a
     * clone carrying the rest is added, to be handled on the next pass. Example: an item of 10
     * with lots A=6 and B=4 becomes 6 on A plus a clone of 4 that takes B on the second pass.
     */
    public void processaSaida(CabERP cabERP, List<ItemWMS> itensWMS) {
        if (cabERP.tipoNota != CabERP.SAIDA)
            throw new IllegalStateException("Nota/pedido não é de saída");

        //Zera a qtd. de corte que possa ter sido informada nos itens.
        cabERP.zerarCorte();
        //Valida se todos os itens possuem valores unitários e percentuais de descontos identicos.
        cabERP.validarValoresDiferentes();
        //Valida se o pedido ainda não possui lotes informados nos itens
        cabERP.validarLotesNaoVazios();
        //Valores totais da nota antes de iniciar o processo
        double qtdNegTotalAnt = cabERP.getQtdTotal();
        // Already rounded to 2 decimals by getTotalLiq, and compared after processing with a
        // tolerance per item.
        double vlrLiqTotalAnt = cabERP.getTotalLiq();
        //Resumo de liberações do pedido após o processamento
        Map<String, LiberacaoItem> resumoLiberacoes = new HashMap<>();

        //Para cada item processamos todos os lotes da resposta
        for (ItemWMS itemWMS : itensWMS) {
            // First, and largest, item of the product. It is set once per WMS item and cloned for
            // lots still holding balance when no unseen item is left.
            ItemERP itemTemplate = null;
            // Throws unless the lots other than "9999" add up exactly to the WMS quantity.
            itemWMS.validar();
            // Larger lots come first, so the largest items (filtraItens sorts the same way) are
            // paired with the largest lots.
            itemWMS.ordenaLotes();
            //Sequências dos itens da nota já processados para o produto
            Set<Long> itensProcessados = new HashSet<>();
            // Leaves only through the break below, once a pass finds no unseen item, or through an
            // exception.
            while (true) {
                // Re-read on each pass so that clones added through addItem show up; the list is
                // sorted by integer part of qtdNeg, largest first.
                List<ItemERP> itensERP = cabERP.filtraItens(itemWMS.codProd);
                if (itensERP.isEmpty())
                    throw new IllegalStateException("Não há itens na nota para o produto " + itemWMS.codProd);

                if (itemTemplate == null)
                    itemTemplate = itensERP.iterator().next();

                // Compared after the pass to detect a pass that touched no new item.
                int qtdItensProcAnt = itensProcessados.size();

                //Tenta aplicar em todos os itens do ERP relacionados
                for (ItemERP itemERP : itensERP) {
                    if (itensProcessados.contains(itemERP.sequencia))
                        continue;
                    itensProcessados.add(itemERP.sequencia);
                    //Obtem o lote a ser processado
                    tratarLiberacoes(itemERP, resumoLiberacoes);
                    LoteWMS lote = itemWMS.proximoLoteComSaldo();
                    // No lot has balance left: the whole item is cut, with its checked quantity
                    // equal to its quantity and the "9999" marker.
                    if (lote == null) {
                        //Zera todos os itens restantes da nota
                        itemERP.qtdConferida = itemERP.qtdNeg;
                        itemERP.pendente = false;
                        itemERP.controle = "9999";
                    } else {
                        // The item fits in the lot; the lot keeps what is left for the next item.
                        if (itemERP.qtdNeg <= lote.qtdSaldo) {
                            itemERP.controle = lote.numLote;
                            lote.qtdSaldo = lote.qtdSaldo - itemERP.qtdNeg;
                        } else {
                            //Primeiro criamos um item novo baseado neste e ajustamos os lotes
                            double qtdNegOriginal = itemERP.qtdNeg;
                            // Cloned before controle is set below, so the clone still has the
                            // blank lot and is treated as unassigned on the next pass.
                            ItemERP novoItem = itemERP.buildClone();
                            novoItem.isNew = true;
                            // Unique because addItem raises maxSeq each time; itensProcessados
                            // relies on distinct sequences.
                            novoItem.sequencia = cabERP.maxSeq + 1;
                            //A qtd. do novo item é o restante que não foi preenchida em nenhum lote
                            itemERP.controle = lote.numLote;
                            // The original keeps exactly the lot balance, which empties the lot.
                            itemERP.qtdNeg = lote.qtdSaldo;
                            // Only the original is reset; the clone keeps the checked quantity
                            // copied from it.
                            itemERP.qtdConferida = 0.0;
                            itemERP.calculaTotais();

                            // Example: original 10 and lot balance 6 give 6 here and 4 on the
                            // clone, so the product total stays 10.
                            novoItem.qtdNeg = qtdNegOriginal - itemERP.qtdNeg;
                            novoItem.calculaTotais();
                            cabERP.addItem(novoItem);

                            // Set to zero after qtdNeg was copied from it above; doing it earlier
                            // would make the item quantity zero.
                            lote.qtdSaldo = 0;
                        }
                    }
                }
                //Processou todos os itens sem relacionamento, mas ainda possui itens no WMS, deve-se criar novos itens na nota
                if (qtdItensProcAnt == itensProcessados.size()) {
                    // Each lot that still has balance becomes one new line cloned from the
                    // template, carrying the whole balance with no checked quantity.
                    LoteWMS lote = null;
                    while ((lote = itemWMS.proximoLoteComSaldo()) != null) {
                        ItemERP novoItem = itemTemplate.buildClone();
                        novoItem.isNew = true;
                        novoItem.sequencia = cabERP.maxSeq + 1;
                        novoItem.controle = lote.numLote;
                        novoItem.qtdNeg = lote.qtdSaldo;
                        novoItem.qtdConferida = 0.0;
                        lote.qtdSaldo = 0;
                        novoItem.calculaTotais();
                        cabERP.addItem(novoItem);
                    }
                    // Ends the pass loop for this product after leftover lots are turned into
                    // lines.
                    break;
                }
            }
        }

        //Consolida todos os itens criados para o lote 9999 que possuam codProd repetidos
        Map<Long, ItemERP> itensNovosCorteTotalPorProduto = new HashMap<>();
        //Obtem todos os itens da nota
        for (ItemERP itemERP : cabERP.filtraItens(0)) {
            // Items that no WMS product reached still have the blank default lot and are fully cut
            // under "9999".
            if (itemERP.controle.trim().length() == 0) {
                itemERP.controle = "9999";
                itemERP.qtdConferida = itemERP.qtdNeg;
                itemERP.pendente = false;
            }

            //Se item criado possuir o lote 9999
            if (itemERP.isNew && "9999".equals(itemERP.controle)) {
                ItemERP itemBase = itensNovosCorteTotalPorProduto.get(itemERP.codProd);
                //Se não houver outro item com o mesmo codProd, armazenamos este para consolidarmos
                if (itemBase == null) {
                    itensNovosCorteTotalPorProduto.put(itemERP.codProd, itemERP);
                } else {//Consolida
                    itemBase.qtdNeg = itemBase.qtdNeg + itemERP.qtdNeg;
                    itemBase.qtdConferida = itemBase.qtdConferida + itemERP.qtdConferida;
                    itemBase.calculaTotais();
                    itemERP.remover = true;
                }
            }
        }

        //Valida os itens originais antes do processamento, com os novos, pós processamento
        cabERP.validacaoSaidaPosProcessamento(qtdNegTotalAnt, vlrLiqTotalAnt);

        // Approvals are spread only after the final quantities are known, because the split uses
        // them.
        if (!resumoLiberacoes.isEmpty()) {
            distribuirLiberacoes(cabERP, resumoLiberacoes);
        }

    }

    /**
     * Clones the template, gives it the next sequence, marks it new and adds it, which
     * recalculates totals from the cloned quantity; callers then overwrite lot, quantity and
     * location. The clone has done false, so proximoItemDisponivel may return it later.
     */
    private ItemERP newItemERP(CabERP cab, ItemERP template) {
        ItemERP itemERP = template.buildClone();
        itemERP.sequencia = cab.maxSeq + 1;
        itemERP.isNew = true;
        cab.addItem(itemERP);
        return itemERP;
    }

    /**
     * Accepts only ENTRADA headers. For each WMS product it matches items whose lot equals a WMS
     * lot, spreads unmatched lot balances over items not yet done (or new clones) up to the
     * invoice quantity, and turns a WMS shortfall into lines on the divergence location. Items
     * still not done are flagged for removal. Totals are checked on done items only, and approvals
     * go only to done items.
     */
    public void processaEntrada(CabERP cabERP, List<ItemWMS> itensWMS) {
        if (cabERP.tipoNota != CabERP.ENTRADA)
            throw new IllegalStateException("Nota/pedido não é de entrada");

        // Only zero is rejected; the default -1 passes and means each item keeps its own location.
        if (codLocalDivergenciaAvaria == 0 || codLocalWms == 0)
            throw new IllegalStateException("Local WMS e Local avaria devem ser informados para processamento de entradas");

        //Zera a qtd. de corte que possa ter sido informada nos itens.
        cabERP.zerarCorte();
        //Valida se todos os itens possuem valores unitários e percentuais de descontos identicos.
        cabERP.validarValoresDiferentes();
        //Valores totais da nota antes de iniciar o processo
        double qtdNegTotalAnt = cabERP.getQtdTotal();
        double vlrLiqTotalAnt = cabERP.getTotalLiq();
        //Resumo de liberações do pedido após o processamento
        Map<String, LiberacaoItem> resumoLiberacoes = new HashMap<>();
        // Approvals of every item are collected up front, before any quantity changes, and not per
        // processed item as in output.
        for (ItemERP itemERP : cabERP.todosItens()) {
            tratarLiberacoes(itemERP, resumoLiberacoes);
        }

        for (ItemWMS itemWMS : itensWMS) {
            itemWMS.validar();
            itemWMS.ordenaLotes();
            //Obtem os itens da nota para o produto
            List<ItemERP> itensERP = cabERP.filtraItens(itemWMS.codProd);
            if (itensERP.isEmpty())
                throw new IllegalStateException("Não há itens na nota para o produto " + itemWMS.codProd);

            // Invoice total of the product, including items with no lot; it caps how much
            // unmatched lot balance is placed.
            double qtdNegProd = 0;

            //Resumo de quantidades e lotes para fins de comparação
            Map<String, ResumoFalta> qtdPorLoteNota = new HashMap<>();
            // When several items share a lot, the last one seen is kept and is the only one
            // matched below.
            Map<String, ItemERP> itemPorLoteNota = new HashMap<>();
            for (ItemERP itemERP : itensERP) {
                qtdNegProd += itemERP.qtdNeg;
                // Blank lots stay out of both maps but are still counted in qtdNegProd.
                if (itemERP.controle != null && itemERP.controle.trim().length() > 0) {
                    ResumoFalta rf = qtdPorLoteNota.get(itemERP.controle);
                    if (rf == null)
                        qtdPorLoteNota.put(itemERP.controle, rf = new ResumoFalta(itemERP.controle));
                    rf.qtdNota += itemERP.qtdNeg;
                    itemPorLoteNota.put(itemERP.controle, itemERP);
                }
            }

            // Example: invoice 10 and WMS 12 throws here unless aceitaSobraEntradas is set.
            if (!aceitaSobraEntradas && itemWMS.qtdRetorno > qtdNegProd)
                throw new IllegalStateException("Qtd. retornada pelo WMS é maior que a qtd. da nota: qtdNota=" + qtdNegProd + ", qtdWMS=" + itemWMS.qtdRetorno);

            // Copied before any item is changed, so new lines start from the original values of
            // the largest item.
            ItemERP itemERPTemplate = itensERP.iterator().next().buildClone();

            //Inicialmente preenche todos os itens da nota com o mesmo lote/qtd que da resposta do WMS
            for (LoteWMS lote : itemWMS.lotes) {
                ItemERP itemERP = itemPorLoteNota.get(lote.numLote);
                if (itemERP != null) {
                    // The matched item takes the whole lot balance, even if that differs from its
                    // invoice quantity.
                    itemERP.qtdNeg = lote.qtdSaldo;
                    itemERP.codLocal = codLocalWms >= 0 ? codLocalWms : itemERP.codLocal;
                    itemERP.calculaTotais();
                    itemERP.done = true;
                    // Zeroed so that the spreading loop below skips this lot.
                    lote.qtdSaldo = 0;
                }

                ResumoFalta rf = qtdPorLoteNota.get(lote.numLote);
                // Uses the original lot quantity; WMS lots absent from the invoice have no summary
                // and do not enter the shortfall split.
                if (rf != null)
                    rf.qtdWMS += lote.qtd;
            }

            //itens localizados na nota porém com lotes que não retornaram do WMS (ou seja, 0 de qtd) serão criados como remover.

            //Se houveram lotes do WMS sem correspondentes na nota, os ajustamos com os itens não utilizados
            LoteWMS loteComSaldo = null;
            // Counts only what this loop places; quantities set by the matching pass above are not
            // included.
            double qtdDistribuida = 0.0;
            while ((loteComSaldo = itemWMS.proximoLoteComSaldo()) != null) {
                // Example: invoice 10 with unmatched lots X=7 and Y=5 gives one item 7, then one
                // item min(5, 3)=3, and the loop stops with 2 left on Y.
                ItemERP itemERP = proximoItemDisponivel(itensERP);
                // Reuses items that are not done, largest first, before cloning the template.
                if (itemERP == null) {//Se todos os itens estiverem preenchidos então deve-se replicar um existente
                    itemERP = newItemERP(cabERP, itemERPTemplate);
                }

                //Distribui o saldo do lote para todas as notas disponíveis
                itemERP.codLocal = codLocalWms >= 0 ? codLocalWms : itemERP.codLocal;
                itemERP.controle = loteComSaldo.numLote;
                itemERP.qtdNeg = Math.min(loteComSaldo.qtdSaldo, qtdNegProd - qtdDistribuida);
                itemERP.calculaTotais();
                itemERP.done = true;
                loteComSaldo.qtdSaldo = loteComSaldo.qtdSaldo - itemERP.qtdNeg;
                qtdDistribuida += itemERP.qtdNeg;
                // Stops once the product's invoice quantity has been placed.
                if (qtdDistribuida >= qtdNegProd)
                    break;
            }

            //Se houve divergência, criamos os itens de divergência/avaria
            if (itemWMS.qtdRetorno < qtdNegProd) {
                //Calculamos a qtd. de falta de acordo com o retorno do wms
                double qtdDivergenciaTotalWMS = qtdNegProd - itemWMS.qtdRetorno;
                //Calculamos o total de falta de acordo com o resumo por lote de entrada/saida
                double qtdDivergenciaTotalNota = 0;
                for (ResumoFalta rf : qtdPorLoteNota.values()) {
                    if (rf.getFalta() > 0)
                        qtdDivergenciaTotalNota += rf.getFalta();
                }

                //A qtd. de falta a ser alocada é inicialmente a qtd. de falta total do wms e decrementals progressivamente
                double saldoFalta = qtdDivergenciaTotalWMS;

                //Distribui a falta para os itens de acordo com o rateio da falta EXCETO para o último item da lista
                Iterator<ResumoFalta> ite = qtdPorLoteNota.values().iterator();
                while (ite.hasNext()) {
                    ResumoFalta rf = ite.next();
                    // Skipping here also prevents the division below when no lot has a gap.
                    if (!(rf.getFalta() > 0)) continue;//Só consideramos lotes com falta

                    //Rateio da qtd. de falta por lote de acordo com a qtd. na nota, em relação ao total de falta de todos os itens da nota
                    double rateio = rf.getFalta() / qtdDivergenciaTotalNota;

                    //Se não houver mais nenhum lote da nota com falta, então adicionamos todo o saldo a esta nota
                    //Caso contrário aplicamos a mesma proporção de rateio (da nota) sobre a qtd. de falta total do WMS.
                    double qtdFaltaWMS = 0;
                    // True only for the final map entry. If that entry has no gap it is skipped
                    // above, and any remainder is handled after the loop.
                    if (!ite.hasNext())
                        qtdFaltaWMS = saldoFalta;
                    else
                        //Aplica o mesmo rateio da qtd. da nota, para a qtd. de falta do WMS
                        //O Math.min garante que teremos sempre um valor correto
                        qtdFaltaWMS = Math.min(Math.ceil(qtdDivergenciaTotalWMS * rateio), saldoFalta);

                    //Um item disponível (ou novo) recebe a falta de cada lote
                    ItemERP itemERP = proximoItemDisponivel(cabERP.filtraItens(itemWMS.codProd));
                    if (itemERP == null) {
                        itemERP = newItemERP(cabERP, itemERPTemplate);
                    }
                    // The shortfall line keeps the invoice lot it is short on but moves to the
                    // divergence location.
                    itemERP.codLocal = codLocalDivergenciaAvaria >= 0 ? codLocalDivergenciaAvaria : itemERP.codLocal;
                    itemERP.controle = rf.numLote;
                    itemERP.qtdNeg = qtdFaltaWMS;
                    itemERP.calculaTotais();
                    itemERP.done = true;

                    saldoFalta = saldoFalta - qtdFaltaWMS;
                    // Stops early once the whole shortfall is placed, leaving later lots without a
                    // line.
                    if (saldoFalta <= 0)
                        break;
                }

                // Shortfall not placed on any lot, for example when no invoice lot has a gap. It
                // goes to loteDivergencia or throws.
                if (saldoFalta > 0) {
                    if (!aceitaFaltaEntradas)
                        throw new IllegalStateException("Não foi possível distribuir a falta para o produto " + itemWMS.codProd);

                    ItemERP itemERP = proximoItemDisponivel(cabERP.filtraItens(itemWMS.codProd));
                    if (itemERP == null) {
                        itemERP = newItemERP(cabERP, itemERPTemplate);
                    }
                    itemERP.codLocal = codLocalDivergenciaAvaria >= 0 ? codLocalDivergenciaAvaria : itemERP.codLocal;
                    itemERP.controle = loteDivergencia;
                    itemERP.qtdNeg = saldoFalta;
                    itemERP.calculaTotais();
                    itemERP.done = true;
                }
            }

            // Items that received nothing are flagged, not deleted; they stay in the list and are
            // excluded from the checks and the approval split by the done filter.
            for (ItemERP itemERP : cabERP.filtraItens(itemWMS.codProd)) {
                if (!itemERP.done)
                    itemERP.remover = true;
            }
        }

        //Valida os itens originais antes do processamento, com os novos, pós processamento
        cabERP.validacaoEntradaPosProcessamento(qtdNegTotalAnt, vlrLiqTotalAnt);

        if (!resumoLiberacoes.isEmpty()) {
            // Approvals are spread only over items that got a lot, a quantity or a shortfall in
            // this run.
            distribuirLiberacoes(cabERP, resumoLiberacoes, new CollectionFilter<ItemERP>() {
                @Override
                public boolean acept(ItemERP item) {
                    return item.done;
                }
            });
        }
    }

    /**
     * Meant for after processing: lots fully consumed are dropped, and qtdRetorno is reduced by
     * what was consumed. Example: a lot with qtd 10 and balance 4 lowers qtdRetorno by 6 and
     * becomes qtd 4; a lot with balance 0 is removed and lowers qtdRetorno by 10.
     */
    public void removeLoteSemSaldo(List<ItemWMS> itensWMS) {
        for (ItemWMS item : itensWMS) {
            Iterator<LoteWMS> iterator = item.lotes.iterator();
            while (iterator.hasNext()) {
                LoteWMS lote = iterator.next();
                double diferencaSaldo = lote.qtd - lote.qtdSaldo;
                if (lote.getSaldo() <= 0) {
                    iterator.remove();
                    item.qtdRetorno -= diferencaSaldo;
                } else if (diferencaSaldo > 0) {
                    item.qtdRetorno -= diferencaSaldo;
                    if (lote.qtdSaldo > 0 && lote.qtd != lote.qtdSaldo)
                        lote.qtd = lote.qtdSaldo;
                }
            }
        }
    }

    /**
     * Returns the first item not done in list order, which is largest first for lists from
     * filtraItens; null when every item is done.
     */
    private ItemERP proximoItemDisponivel(List<ItemERP> itensERP) {
        for (ItemERP item : itensERP) {
            if (!item.done)
                return item;
        }
        return null;
    }

    /**
     * No filter, so every item counts toward the product totals and receives a share.
     */
    private void distribuirLiberacoes(CabERP cabERP, Map<String, LiberacaoItem> resumoLiberacoes) {
        distribuirLiberacoes(cabERP, resumoLiberacoes, null);
    }

    /**
     * Sums qtdNeg per product over accepted items. For each merged approval it rescales requested
     * and limit values from the approved quantity to the current total, then gives each item a
     * share equal to its quantity over that total, rounded to 2 decimals HALF_UP, so shares can
     * differ from the total by cents.
     */
    private void distribuirLiberacoes(CabERP cabERP, Map<String, LiberacaoItem> resumoLiberacoes, CollectionFilter<ItemERP> filter) {
        //Obtem as qtds. totais por produto para rateio
        Map<Long, Double> qtdNegPorProduto = new HashMap<>();
        for (ItemERP itemERP : cabERP.todosItens()) {
            if (filter != null && !filter.acept(itemERP)) continue;

            Double qtdNeg = qtdNegPorProduto.get(itemERP.getCodProd());
            if (qtdNeg == null)
                qtdNeg = 0.0;
            qtdNegPorProduto.put(itemERP.getCodProd(), qtdNeg + itemERP.getQtdNeg());
        }

        //Ratear os valores conforme a qtd total do produto (SOMENTE NA NOTA!!)
        for (LiberacaoItem lib : resumoLiberacoes.values()) {
            double qtdNegTotal = qtdNegPorProduto.get(lib.codProd);

            // Example: 100 requested over qtdNegLib 10 with a current total of 8 gives a base of
            // 80; an item of 2 then gets a share of 0.25, which is 20.00.
            double vlrSolicitadoBase = BigDecimal.valueOf(lib.vlrSolicitado)
                    .divide(BigDecimal.valueOf(lib.qtdNegLib), mathCtx)
                    .multiply(BigDecimal.valueOf(qtdNegTotal)).doubleValue();

            double vlrLimiteBase = BigDecimal.valueOf(lib.vlrLimite)
                    .divide(BigDecimal.valueOf(lib.qtdNegLib), mathCtx)
                    .multiply(BigDecimal.valueOf(qtdNegTotal)).doubleValue();

            for (ItemERP itemERP : cabERP.filtraItens(lib.codProd)) {
                if (filter != null && !filter.acept(itemERP)) continue;

                itemERP.liberacoes.clear();
                BigDecimal indiceRateioQtd = BigDecimal.valueOf(itemERP.qtdNeg).divide(BigDecimal.valueOf(qtdNegTotal), mathCtx);
                // The clone keeps event, product, users and dates; the value fields are
                // overwritten right below.
                LiberacaoItem novoLib = lib.buildClone();
                // The released value is not rescaled per unit, only split; example: 50 released
                // and a share of 0.25 give 12.50.
                novoLib.vlrLiberado = BigDecimal.valueOf(lib.vlrLiberado).multiply(indiceRateioQtd, mathCtx).setScale(2, RoundingMode.HALF_UP).doubleValue();
                novoLib.vlrSolicitado = BigDecimal.valueOf(vlrSolicitadoBase).multiply(indiceRateioQtd, mathCtx).setScale(2, RoundingMode.HALF_UP).doubleValue();
                novoLib.vlrLimite = BigDecimal.valueOf(vlrLimiteBase).multiply(indiceRateioQtd, mathCtx).setScale(2, RoundingMode.HALF_UP).doubleValue();
                itemERP.addLiberacao(novoLib);
            }
        }
    }

    /**
     * Rounds to 2 decimals HALF_UP; getTotalLiq applies it once to the summed net value.
     */
    private static double round(BigDecimal n) {
        return n.setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * BigDecimal.valueOf uses the double's shortest decimal form, so 2.675 rounds as 2.675 and not
     * as its binary expansion.
     */
    private static double round(double n) {
        return round(BigDecimal.valueOf(n));
    }

    /**
     * Merges approvals by product and event. The first approval object itself is stored, not a
     * copy, and gets the item quantity in qtdNegLib. Later ones add their values and quantities to
     * it, or throw if they are rejected or come from a different approver. Example: items of 4 and
     * 6 with 40 and 60 requested for the same event give 100 over 10.
     */
    private void tratarLiberacoes(ItemERP itemERP, Map<String, LiberacaoItem> resumoLiberacoes) {
        for (LiberacaoItem lib : itemERP.getLiberacoes()) {
            String key = itemERP.codProd + ":" + lib.codEvento;
            LiberacaoItem libResumo = resumoLiberacoes.get(key);
            if (libResumo == null) {
                resumoLiberacoes.put(key, lib);
                lib.qtdNegLib = itemERP.qtdNeg;
            } else {
                //Consolidar liberado, solicitado e limites
                if (lib.reprovado) {
                    throw new IllegalStateException("Produto " + itemERP.codProd + " com liberação negada para o evento " + lib.codEvento);
                } else if (lib.codUsuLiberador != libResumo.codUsuLiberador) {
                    throw new IllegalStateException("Produto " + itemERP.codProd + " com evento " + lib.codEvento + " liberado por multiplos liberadores.");
                } else {
                    libResumo.vlrSolicitado += lib.vlrSolicitado;
                    libResumo.vlrLiberado += lib.vlrLiberado;
                    libResumo.vlrLimite += lib.vlrLimite;
                    libResumo.qtdNegLib += itemERP.qtdNeg;
                    // Among merged approvals the largest percentage wins instead of a sum.
                    libResumo.percLimite = Math.max(libResumo.percLimite, lib.percLimite);
                }
            }
        }
    }

    /**
     * Representa os dados provenientes do WMS para distribuição dos lotes na nota
     */
    public static class ItemWMS {
        /**
         * Links to invoice items through filtraItens. qtdRetorno must equal the sum of the lots
         * other than "9999", as checked by validar, and removeLoteSemSaldo lowers it later.
         */
        long codProd;
        double qtdRetorno;
        /**
         * Mutable: processing reorders the lots and consumes their balances.
         */
        List<LoteWMS> lotes = new ArrayList<>();

        public ItemWMS(long codProd, double qtdRetorno) {
            this.codProd = codProd;
            this.qtdRetorno = qtdRetorno;
        }

        public long getCodProd() {
            return codProd;
        }

        public void addLote(LoteWMS lote) {
            this.lotes.add(lote);
        }

        public List<LoteWMS> getLotes() {
            return lotes;
        }

        /**
         * Largest first, comparing the integer parts of qtd. Lots such as 2.9 and 2.1 compare
         * equal and, since Collections.sort is stable, keep their input order.
         */
        private void ordenaLotes() {
            Collections.sort(this.lotes, new Comparator<LoteWMS>() {
                @Override
                public int compare(LoteWMS first, LoteWMS second) {
                    return (int) second.qtd - (int) first.qtd;
                }
            });
        }

        /**
         * "9999" lots are left out of the sum, and the comparison is exact double equality with
         * qtdRetorno.
         */
        private void validar() {
            double somaLotes = 0;
            for (LoteWMS lote : lotes) {
                if (!"9999".equals(lote.numLote))
                    somaLotes += lote.qtd;
            }
            if (somaLotes != qtdRetorno)
                throw new IllegalStateException("Produto " + codProd + " retornado do WMS com qtd. atendida divergente em relação aos lotes retornados: " +
                        "qtdAtendida = " + qtdRetorno + ", somaLotes = " + somaLotes);
        }

        /**
         * First lot in list order with positive balance, which after ordenaLotes is the largest
         * one that still has balance; null once all are used.
         */
        private LoteWMS proximoLoteComSaldo() {
            for (LoteWMS lote : lotes) {
                if (lote.qtdSaldo > 0)
                    return lote;
            }
            return null;
        }

        /**
         * First lot whose number equals the argument, or null if none does.
         */
        private LoteWMS getLote(String numLote) {
            for (LoteWMS lote : lotes) {
                if (lote.numLote.equals(numLote))
                    return lote;
            }
            return null;
        }

    }

    /**
     * One lot in a WMS answer. qtd and qtdSaldo start equal, and the distributor lowers qtdSaldo
     * as it assigns quantity to items. Validity and manufacture dates are only stored here and
     * read back through the accessors.
     */
    public static class LoteWMS {
        /**
         * Same value as the "9999" literal that the distributor checks as the cut or no-lot
         * marker.
         */
        public static final String SEM_LOTE = "9999";
        /**
         * Original lot quantity, used by validar and by the per-lot shortfall summary;
         * removeLoteSemSaldo may overwrite it with the balance.
         */
        double qtd;
        private String numLote;
        private double qtdSaldo;
        private long dtVal;
        private long dtFab;

        public LoteWMS(String numLote, double qtd) {
            this.numLote = numLote;
            this.qtdSaldo = qtd;
            this.qtd = qtd;
        }

        public long getDtVal() {
            return dtVal;
        }

        public void setDtVal(long dtVal) {
            this.dtVal = dtVal;
        }

        public long getDtFab() {
            return dtFab;
        }

        public void setDtFab(long dtFab) {
            this.dtFab = dtFab;
        }

        /**
         * Returns the remaining balance, not the original quantity.
         */
        public double getSaldo() {
            return qtdSaldo;
        }

        public String getNumLote() {
            return numLote;
        }

        @Override
        public String toString() {
            return "LoteWMS [qtd=" + qtd + ", numLote=" + numLote + ", qtdSaldo=" + qtdSaldo + ", dtVal=" + dtVal + ", dtFab=" + dtFab + "]";
        }
    }

    /**
     * Invoice or order header, holding the live item list and the highest sequence seen; filters,
     * totals, pre-checks and post-checks for both processing directions live here.
     */
    public static class CabERP {
        /**
         * tipoNota must match the processing method: ENTRADA for processaEntrada, SAIDA for
         * processaSaida.
         */
        public static final int ENTRADA = -1;
        public static final int SAIDA = 1;
        private long nuNota;
        private int tipoNota;
        private List<ItemERP> itens = new ArrayList<>();
        /**
         * Raised by addItem; new lines take maxSeq + 1, which keeps sequences distinct within the
         * header.
         */
        private long maxSeq = 0;

        public CabERP(long nuNota, int tipoNota) {
            this.nuNota = nuNota;
            this.tipoNota = tipoNota;
        }

        /**
         * Returns a new list, so callers can iterate it while items are added. Product code 0
         * returns every item, and the sort is by integer part of qtdNeg, largest first.
         */
        private List<ItemERP> filtraItens(long codProd) {
            List<ItemERP> result = new ArrayList<>();
            for (ItemERP item : itens) {
                if (codProd != 0 && item.codProd != codProd)
                    continue;
                result.add(item);
            }
            Collections.sort(result, new Comparator<ItemERP>() {
                @Override
                public int compare(ItemERP first, ItemERP second) {
                    return (int) second.qtdNeg - (int) first.qtdNeg;
                }
            });
            return result;
        }

        public long getNunota() {
            return nuNota;
        }

        /**
         * Returns the live list, so removing through its iterator, as the output validation does,
         * changes the header.
         */
        public List<ItemERP> todosItens() {
            return itens;
        }

        /**
         * Copies the accepted items into a new list; a null filter accepts all.
         */
        public List<ItemERP> todosItens(CollectionFilter<ItemERP> filter) {
            List<ItemERP> itens = new ArrayList<>();
            for (ItemERP item : this.itens) {
                if (filter != null && !filter.acept(item)) continue;
                itens.add(item);
            }
            return itens;
        }

        /**
         * Totals are recalculated before the item enters the list, so totals reflect the current
         * qtdNeg.
         */
        public void addItem(ItemERP item) {
            item.calculaTotais();
            itens.add(item);
            if (item.sequencia > maxSeq)
                maxSeq = item.sequencia;
        }

        public double getTotalLiq() {
            return getTotalLiq(null);
        }

        /**
         * Adds vlrTotal minus vlrDesc per item and rounds only the final sum.
         */
        public double getTotalLiq(CollectionFilter<ItemERP> filter) {
            double result = 0.0;
            for (ItemERP item : itens) {
                if (filter != null && !filter.acept(item)) continue;

                result += item.vlrTotal - item.vlrDesc;
            }
            return DistribuidorLotes.round(result);
        }

        public double getQtdTotal() {
            return getQtdTotal(null);
        }

        /**
         * Unlike getTotalLiq, the sum is not rounded, and the post-checks compare it exactly.
         */
        public double getQtdTotal(CollectionFilter<ItemERP> filter) {
            double result = 0.0;
            for (ItemERP item : itens) {
                if (filter != null && !filter.acept(item)) continue;
                result += item.qtdNeg;
            }
            return result;
        }

        /**
         * The first percentage and unit price seen per product become the reference; any later
         * item of that product that differs throws.
         */
        private void validarValoresDiferentes() {
            Map<Long, Double> descPorProduto = new HashMap<>();
            Map<Long, Double> vlrUnitPorProduto = new HashMap<>();
            for (ItemERP item : itens) {
                Double d = descPorProduto.get(item.codProd);
                if (d == null)
                    descPorProduto.put(item.codProd, item.percDesc);
                else if (d != item.percDesc)
                    throw new IllegalStateException("Produto " + item.codProd + " com descontos diferentes no pedido");

                Double vlrUnit = vlrUnitPorProduto.get(item.codProd);
                if (vlrUnit == null)
                    vlrUnitPorProduto.put(item.codProd, item.vlrUnit);
                else if (vlrUnit != item.vlrUnit)
                    throw new IllegalStateException("Produto " + item.codProd + " com vlr.unitários diferentes no pedido");
            }
        }

        /**
         * Any item with a non-blank lot throws; the default controle of one space passes.
         */
        private void validarLotesNaoVazios() {
            for (ItemERP item : itens) {
                if (item.controle != null && item.controle.trim().length() > 0)
                    throw new IllegalStateException("Produto " + item.codProd + " já possui lote informado no pedido: [" + item.controle + "]");
            }
        }

        /**
         * Clears the checked quantity used as the cut amount, so each run starts from zero cuts.
         */
        private void zerarCorte() {
            for (ItemERP item : itens) {
                item.qtdConferida = 0;
            }
        }

        /**
         * Deletes flagged lines from the live list, requires every "9999" line to be fully cut,
         * and requires the total quantity to be exactly unchanged. The net value may differ by up
         * to 0.05 per remaining item: with 10 items a gap of 0.40 passes and 0.60 throws.
         */
        private void validacaoSaidaPosProcessamento(double qtdNegAnt, double vlrTotLiqAnt) {
            //Verificando se todos os itens sem lote possuem qtd.Corte igual a qtd.Neg
            Iterator<ItemERP> ite = todosItens().iterator();
            while (ite.hasNext()) {
                ItemERP item = ite.next();
                if (item.remover) {
                    ite.remove();
                    continue;
                }
                if ("9999".equals(item.controle)) {
                    if (item.qtdConferida < item.qtdNeg)
                        throw new IllegalStateException("Produto " + item.codProd + " com qtd.Corte menor que qtd.Neg em item sem lote (9999): qtdNeg=" + item.qtdNeg + ", qtdCorte=" + item.qtdConferida);
                }
            }

            if (qtdNegAnt != getQtdTotal())
                throw new IllegalStateException("Qtd. total de produtos diferente após distribuição de lotes: Antes=" + qtdNegAnt + ", depois=" + getQtdTotal());

            double novoVlrTotLiq = getTotalLiq();
            if (vlrTotLiqAnt != novoVlrTotLiq) {
                if (Math.abs(vlrTotLiqAnt - novoVlrTotLiq) / itens.size() > 0.05)
                    throw new IllegalStateException("Valor liquido total do pedido diferente após distribuição de lotes: Antes=" + vlrTotLiqAnt + ", depois=" + novoVlrTotLiq);
            }
        }

        /**
         * Counts only done items and deletes nothing; the 0.05 per item tolerance divides by all
         * items, including those flagged for removal.
         */
        private void validacaoEntradaPosProcessamento(double qtdNegAnt, double vlrTotLiqAnt) {
            CollectionFilter<ItemERP> onlyDoneFilter = new CollectionFilter<ItemERP>() {
                @Override
                public boolean acept(ItemERP item) {
                    return item.done;
                }
            };

            double novaQtdNeg = getQtdTotal(onlyDoneFilter);
            if (qtdNegAnt != novaQtdNeg)
                throw new IllegalStateException("Qtd. total de produtos diferente após distribuição de lotes: Antes=" + qtdNegAnt + ", depois=" + novaQtdNeg);

            double novoVlrTotLiq = getTotalLiq(onlyDoneFilter);
            if (vlrTotLiqAnt != novoVlrTotLiq) {
                if (Math.abs(vlrTotLiqAnt - novoVlrTotLiq) / itens.size() > 0.05)
                    throw new IllegalStateException("Valor liquido total da nota diferente após distribuição de lotes: Antes=" + vlrTotLiqAnt + ", depois=" + novoVlrTotLiq);
            }
        }

        @Override
        public String toString() {
            return "CabERP [nuNota=" + nuNota + ", tipoNota=" + tipoNota + ", itens=" + itens + ", maxSeq=" + maxSeq + "]";
        }
    }

    /**
     * Approval of an event value for one product line. tratarLiberacoes merges approvals per
     * product and event, and distribuirLiberacoes splits them back over items by quantity;
     * qtdNegLib holds the quantity the merged values cover.
     */
    public static class LiberacaoItem {
        private long codProd;
        private int codEvento;
        private long dhSolicitacao;
        private long dhLib;
        private String obs;
        private double vlrLimite;
        private double percLimite;
        private double vlrSolicitado;
        private double vlrLiberado;
        private int codUsuSolicitante;
        private int codUsuLiberador;
        private boolean reprovado;

        /**
         * Set only by tratarLiberacoes, and it is the divisor that turns requested and limit
         * values into per-unit values.
         */
        private double qtdNegLib;

        /**
         * Used only by buildClone; external code builds approvals through the public
         * product-and-event constructor.
         */
        private LiberacaoItem() {
        }

        /**
         * Fields not copied (limit, percentage, rejection flag, request date, qtdNegLib) keep
         * their zero or false defaults in the clone.
         */
        public LiberacaoItem buildClone() {
            LiberacaoItem r = new LiberacaoItem();
            r.codEvento = codEvento;
            r.codProd = codProd;
            r.dhLib = dhLib;
            r.obs = obs;
            r.vlrSolicitado = vlrSolicitado;
            r.vlrLiberado = vlrLiberado;
            r.codUsuLiberador = codUsuLiberador;
            r.codUsuSolicitante = codUsuSolicitante;
            return r;
        }

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();
            buf.append("codProd:").append(codProd);
            buf.append(", codEvento:").append(codEvento);
            buf.append(", vlrSolicitado:").append(vlrSolicitado);
            buf.append(", vlrLiberado:").append(vlrLiberado);
            return buf.toString();
        }

        public LiberacaoItem(long codProd, int codEvento) {
            this.codProd = codProd;
            this.codEvento = codEvento;
        }

        public long getDhLib() {
            return dhLib;
        }

        public void setDhLib(long dhLib) {
            this.dhLib = dhLib;
        }

        public String getObs() {
            return obs;
        }

        public void setObs(String obs) {
            this.obs = obs;
        }

        public double getVlrSolicitado() {
            return vlrSolicitado;
        }

        public void setVlrSolicitado(double vlrSolicitado) {
            this.vlrSolicitado = vlrSolicitado;
        }

        public double getVlrLiberado() {
            return vlrLiberado;
        }

        public void setVlrLiberado(double vlrLiberado) {
            this.vlrLiberado = vlrLiberado;
        }

        public int getCodUsuSolicitante() {
            return codUsuSolicitante;
        }

        public void setCodUsuSolicitante(int codUsuSolicitante) {
            this.codUsuSolicitante = codUsuSolicitante;
        }

        public int getCodUsuLiberador() {
            return codUsuLiberador;
        }

        public void setCodUsuLiberador(int codUsuLiberador) {
            this.codUsuLiberador = codUsuLiberador;
        }

        public long getCodProd() {
            return codProd;
        }

        public int getCodEvento() {
            return codEvento;
        }

        public long getDhSolicitacao() {
            return dhSolicitacao;
        }

        public void setDhSolicitacao(long dhSolicitacao) {
            this.dhSolicitacao = dhSolicitacao;
        }

        public double getVlrLimite() {
            return vlrLimite;
        }

        public void setVlrLimite(double vlrLimite) {
            this.vlrLimite = vlrLimite;
        }

        public boolean isReprovado() {
            return reprovado;
        }

        public void setReprovado(boolean reprovado) {
            this.reprovado = reprovado;
        }
    }

    /**
     * Invoice or order line. Processing changes its lot (controle), quantity, checked quantity and
     * location, recalculates its totals, and tracks new, removal and done flags.
     */
    public static class ItemERP {
        private long sequencia;
        private long codProd;
        /**
         * A single space by default, which the trim checks treat as no lot.
         */
        private String controle = " ";
        double qtdNeg;
        /**
         * Cut quantity, named qtd.Corte in the error messages: a "9999" line must have it at least
         * equal to qtdNeg.
         */
        private double qtdConferida;
        private double vlrUnit;
        private double vlrTotal;
        private double percDesc;
        private double vlrDesc;
        private long codLocal;
        /**
         * True by default, and cleared when the line is fully cut.
         */
        private boolean pendente = true;
        private String descrProd;
        /**
         * Marks lines created during processing; toString shows them with "*".
         */
        private boolean isNew;
        /**
         * Output processing deletes flagged lines in its validation, while entry processing leaves
         * them in the list.
         */
        private boolean remover;
        /**
         * Marks entry lines that received a quantity in the current run; buildClone does not copy
         * it.
         */
        boolean done;
        private List<LiberacaoItem> liberacoes = new ArrayList<>();

        private ItemERP() {
        }

        public boolean isDone() {
            return done;
        }

        /**
         * Copies sequencia too, so callers must set a new one before addItem. Approvals and the
         * new, removal and done flags are not copied.
         */
        private ItemERP buildClone() {
            ItemERP r = new ItemERP();
            r.codProd = codProd;
            r.controle = controle;
            r.qtdNeg = qtdNeg;
            r.qtdConferida = qtdConferida;
            r.vlrUnit = vlrUnit;
            r.vlrTotal = vlrTotal;
            r.percDesc = percDesc;
            r.vlrDesc = vlrDesc;
            r.codLocal = codLocal;
            r.pendente = pendente;
            r.descrProd = descrProd;
            r.sequencia = sequencia;
            return r;
        }

        public void addLiberacao(LiberacaoItem lib) {
            liberacoes.add(lib);
        }

        public List<LiberacaoItem> getLiberacoes() {
            return liberacoes;
        }

        /**
         * Total is unit price times quantity, rounded to 2 decimals. Example: 2.50 x 3 = 7.50;
         * with a 10% discount, 7.50 x 10 / 100 = 0.750, which rounds to a discount of 0.75.
         */
        public void calculaTotais() {
            BigDecimal vt = BigDecimal.valueOf(vlrUnit).multiply(BigDecimal.valueOf(qtdNeg)).setScale(2, RoundingMode.HALF_UP);
            vlrTotal = vt.doubleValue();
            vlrDesc = vt.multiply(BigDecimal.valueOf(percDesc), mathCtx)
                    .divide(BigDecimal.valueOf(100), RoundingMode.HALF_UP)
                    .setScale(2, RoundingMode.HALF_UP)
                    .doubleValue();
        }

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();
            buf.append("seq: ").append(sequencia).append(isNew ? "*" : "").append(remover ? "(-)" : "");
            buf.append(" ,codProd: ").append(codProd);
            buf.append(" ,desc: ").append(descrProd);
            buf.append(" ,controle: ").append(controle);
            buf.append(" ,qtdNeg: ").append(qtdNeg);
            buf.append(" ,qtdConferida: ").append(qtdConferida);
            buf.append(" ,vlrUnit: ").append(vlrUnit);
            buf.append(" ,vlrTotal: ").append(vlrTotal);
            buf.append(" ,percDesc: ").append(percDesc);
            buf.append(" ,vlrDesc: ").append(vlrDesc);
            buf.append(" ,codLocal: ").append(codLocal);
            buf.append(" ,pendente: ").append(pendente);
            return buf.toString();
        }

        /**
         * Public entry point for building lines; lot, quantity and prices are set through the
         * setters.
         */
        public ItemERP(long sequencia, long codProd, String descrProd) {
            this.sequencia = sequencia;
            this.codProd = codProd;
            this.descrProd = descrProd;
        }


        public double getQtdNeg() {
            return qtdNeg;
        }

        public void setQtdNeg(double qtdNeg) {
            this.qtdNeg = qtdNeg;
        }

        public double getQtdConferida() {
            return qtdConferida;
        }

        public void setQtdConferida(double qtdConferida) {
            this.qtdConferida = qtdConferida;
        }

        public double getVlrUnit() {
            return vlrUnit;
        }

        public void setVlrUnit(double vlrUnit) {
            this.vlrUnit = vlrUnit;
        }

        public double getVlrTotal() {
            return vlrTotal;
        }

        public void setVlrTotal(double vlrTotal) {
            this.vlrTotal = vlrTotal;
        }

        public double getPercDesc() {
            return percDesc;
        }

        public void setPercDesc(double percDesc) {
            this.percDesc = percDesc;
        }

        public double getVlrDesc() {
            return vlrDesc;
        }

        public void setVlrDesc(double vlrDesc) {
            this.vlrDesc = vlrDesc;
        }

        public long getSequencia() {
            return sequencia;
        }

        public long getCodProd() {
            return codProd;
        }

        public String getControle() {
            return controle;
        }

        public void setControle(String controle) {
            this.controle = controle;
        }

        public boolean isPendente() {
            return pendente;
        }

        public String getDescrProd() {
            return descrProd;
        }

        public boolean isNew() {
            return isNew;
        }

        public boolean isRemover() {
            return remover;
        }

        public long getCodLocal() {
            return codLocal;
        }

        public void setCodLocal(long codLocal) {
            this.codLocal = codLocal;
        }
    }

    /**
     * Predicate used by the filtered totals, item listings and approval split; a null filter is
     * treated as accepting every item.
     */
    public interface CollectionFilter<T> {
        /**
         * Returns true to keep the item.
         */
        public boolean acept(T item);
    }

    /**
     * Must be non-zero before processaEntrada; negative keeps each item's own location.
     */
    public void setCodLocalWms(long codLocalWms) {
        this.codLocalWms = codLocalWms;
    }

    /**
     * Must be non-zero before processaEntrada; negative keeps each item's own location on
     * shortfall lines.
     */
    public void setCodLocalDivergenciaAvaria(long codLocalDivergenciaAvaria) {
        this.codLocalDivergenciaAvaria = codLocalDivergenciaAvaria;
    }

    /**
     * Per-lot comparison for one product during entry processing: quantity on the invoice against
     * quantity returned by the WMS for the same lot.
     */
    private static class ResumoFalta {
        double qtdNota;
        double qtdWMS;
        String numLote;

        ResumoFalta(String numLote) {
            this.numLote = numLote;
        }

        /**
         * Positive when the invoice has more than the WMS returned. Zero or negative values are
         * skipped by the shortfall split.
         */
        private double getFalta() {
            return qtdNota - qtdWMS;
        }
    }

    /**
     * Set before processaEntrada to let an unplaced shortfall go to loteDivergencia instead of
     * throwing.
     */
    public void setAceitaFaltaEntradas(boolean aceitaFaltaEntradas) {
        this.aceitaFaltaEntradas = aceitaFaltaEntradas;
    }

    /**
     * Lot written on the catch-all shortfall line; defaults to SEM_LOTE.
     */
    public void setLoteDivergencia(String loteDivergencia) {
        this.loteDivergencia = loteDivergencia;
    }
}
