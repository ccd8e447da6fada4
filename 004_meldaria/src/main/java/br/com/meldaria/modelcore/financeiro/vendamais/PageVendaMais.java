package br.com.meldaria.modelcore.financeiro.vendamais;

import java.util.List;

/**
 * One page of the payment reconciliations returned by Venda Mais, with the number of pages.
 */
public class PageVendaMais {
    private List<PaymentReconciliationVendaMais> content;
    private int totalPages;

    public List<PaymentReconciliationVendaMais> getContent() {
        return content;
    }

    public int getTotalPages() {
        return totalPages;
    }
}
