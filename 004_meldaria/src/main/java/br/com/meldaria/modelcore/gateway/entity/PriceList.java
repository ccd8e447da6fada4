/*
 * Price table identified by nuTab and codTab, with a list of contexts whose reference key and
 * values it exposes together.
 */
package br.com.meldaria.modelcore.gateway.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PriceList {
    private BigDecimal nuTab;
    private BigDecimal codTab;
    private List<ContextPriceList> contexts;

    public PriceList(BigDecimal nuTab, BigDecimal codTab) {
        this.nuTab = nuTab;
        this.codTab = codTab;
        this.contexts = new ArrayList<>();
    }

    public BigDecimal getNuTab() {
        return nuTab;
    }

    public BigDecimal getCodTab() {
        return codTab;
    }

    public List<ContextPriceList> getContexts() {
        return contexts;
    }

    public void addContextos(List<ContextPriceList> contexts) {
        this.contexts.addAll(contexts);
    }

    public boolean isTabelaPadrao() {
        // compareTo ignores scale, so both 0 and 0.00 count as the default table, while a null
        // codTab never does.
        return codTab != null && codTab.compareTo(BigDecimal.ZERO) == 0;
    }

    public String getReferenceKey() {

        // Only the first context's key is returned, or null when there are no contexts.
        if (contexts.isEmpty())
            return null;

        return contexts.get(0).getReferenceKey();
    }

    public List<String> getReferenceValue() {
        // One value per context in list order, giving an empty list when there are none.
        List<String> referenceValue = new ArrayList<>();

        for (ContextPriceList context: this.contexts) {
            referenceValue.add(context.getReferenceValue());
        }

        return referenceValue;
    }

    @Override
    public PriceList clone() {
        // The new instance gets its own list holding the same context objects, so adding to the
        // copy leaves the original list unchanged.
        PriceList priceList = new PriceList(nuTab, codTab);
        priceList.addContextos(this.contexts);
        return priceList;
    }
}
