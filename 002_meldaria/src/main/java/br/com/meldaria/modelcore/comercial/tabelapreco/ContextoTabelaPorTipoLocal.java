package br.com.meldaria.modelcore.comercial.tabelapreco;

import java.math.BigDecimal;

/**
 * Price-table context keyed by stock location.
 */
public class ContextoTabelaPorTipoLocal implements ContextoTabelaPreco {

    private BigDecimal codLocal;

    public ContextoTabelaPorTipoLocal(BigDecimal codLocal) {
        this.codLocal = codLocal;
    }

    public BigDecimal getCodLocal() {
        return codLocal;
    }

    public void setCodLocal(BigDecimal codLocal) {
        this.codLocal = codLocal;
    }

    @Override
    public String getReferenceKey() {
        return "tipoLocal";
    }

    @Override
    public String getReferenceValue() {
        return this.codLocal.toString();
    }
}
