/*
 * Models a price table with its number, table code, percentage and two timestamps, plus a list of
 * contexts that tell where it applies. Contexts are appended through addContextos and read back as
 * one key, taken from the first context, and one value string per context in list order. clone
 * builds a new instance with its own context list.
 */
package br.com.meldaria.modelcore.comercial.tabelapreco;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class TabelaPreco {

    //Nome logico
    private BigDecimal nuTab;

    //Conhecida como TabelaVenda
    private BigDecimal codTab;

    private BigDecimal percentual;

    private Timestamp dtvigor;

    private Timestamp dtalter;

    private List<ContextoTabelaPreco> contextos;

    public TabelaPreco(BigDecimal nuTab, BigDecimal codTab, BigDecimal percentual, Timestamp dtvigor, Timestamp dtalter) {
        this.nuTab = nuTab;
        this.codTab = codTab;
        this.percentual = percentual;
        this.dtalter = dtalter;
        this.dtvigor = dtvigor;
        contextos = new ArrayList<>();
    }

    public BigDecimal getNuTab() {
        return nuTab;
    }

    public BigDecimal getCodTab() {
        return codTab;
    }

    public List<ContextoTabelaPreco> getContextos() {
        return contextos;
    }

    public void addContextos(List<ContextoTabelaPreco> contextos) {
        this.contextos.addAll(contextos);
    }

    /**
     * compareTo is used instead of equals so that zero at any scale, like 0.00, counts as the
     * default table; a null code is not the default.
     */
    public boolean isTabelaPadrao() {
        return this.codTab != null && this.codTab.compareTo(BigDecimal.ZERO) == 0;
    }

    public String getReferenceKey() {
        // Only the first context's key is read, so contexts of other kinds later in the list do
        // not change the result; with no contexts, null is returned.
        if(contextos.isEmpty()) return null;
        return contextos.get(0).getReferenceKey();
    }

    public List<String> getReferenceValue() {
        List<String> referenceValue = new ArrayList<>();
        for(ContextoTabelaPreco contexto : contextos) {
            referenceValue.add(contexto.getReferenceValue());
        }
        return referenceValue;
    }

    public BigDecimal getPercentual() {
        return percentual;
    }

    public void setPercentual(BigDecimal percentual) {
        this.percentual = percentual;
    }

    public Timestamp getDtvigor() {
        return dtvigor;
    }

    public void setDtvigor(Timestamp dtvigor) {
        this.dtvigor = dtvigor;
    }

    public Timestamp getDtalter() {
        return dtalter;
    }

    public void setDtalter(Timestamp dtalter) {
        this.dtalter = dtalter;
    }

    @Override
    public TabelaPreco clone() {
        // The copy gets its own list, so adding contexts to it leaves this table's list unchanged,
        // but both lists hold the same context objects.
        TabelaPreco tabelaPreco = new TabelaPreco(this.nuTab, this.codTab, this.percentual, this.dtvigor, this.dtalter);
        tabelaPreco.addContextos(this.contextos);
        return tabelaPreco;
    }
}
