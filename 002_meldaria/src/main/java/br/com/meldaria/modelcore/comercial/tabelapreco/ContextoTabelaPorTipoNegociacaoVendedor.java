/*
 * Price table context for a negotiation type plus a seller, reporting the fixed key
 * "tipoNegociacaoVendedor" and both codes joined into one string.
 */
package br.com.meldaria.modelcore.comercial.tabelapreco;

import java.math.BigDecimal;

public class ContextoTabelaPorTipoNegociacaoVendedor implements ContextoTabelaPreco {

    private BigDecimal codTipVenda;
    private BigDecimal codVend;

    public ContextoTabelaPorTipoNegociacaoVendedor(BigDecimal codTipVenda, BigDecimal codVend) {
        this.codTipVenda = codTipVenda;
        this.codVend = codVend;
    }

    public BigDecimal getCodTipVenda() {
        return codTipVenda;
    }

    public void setCodTipVenda(BigDecimal codTipVenda) {
        this.codTipVenda = codTipVenda;
    }

    public BigDecimal getCodVend() {
        return codVend;
    }

    public void setCodVend(BigDecimal codVend) {
        this.codVend = codVend;
    }

    @Override
    public String getReferenceKey() {
        return "tipoNegociacaoVendedor";
    }

    @Override
    public String getReferenceValue() {
        // Joins the two codes with a comma and a space, type first, e.g. type 10 and seller 7 give
        // "10, 7"; if either code is null, NullPointerException is thrown.
        return this.codTipVenda.toString() + ", " + this.codVend.toString();
    }
}
