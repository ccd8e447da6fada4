/*
 * Price table context for a negotiation type: its key is the fixed "tipoNegociacao" and its value
 * is the type code as text.
 */
package br.com.meldaria.modelcore.comercial.tabelapreco;

import java.math.BigDecimal;

public class ContextoTabelaPorTipoNegociacao implements ContextoTabelaPreco {

    private BigDecimal codTipVenda;

    public ContextoTabelaPorTipoNegociacao(BigDecimal codTipVenda) {
        this.codTipVenda = codTipVenda;
    }

    public BigDecimal getCodTipVenda() {
        return codTipVenda;
    }

    public void setCodTipVenda(BigDecimal codTipVenda) {
        this.codTipVenda = codTipVenda;
    }

    @Override
    public String getReferenceKey() {
        return "tipoNegociacao";
    }

    @Override
    public String getReferenceValue() {
        // Throws NullPointerException if the code is null; e.g. code 12 gives "12".
        return this.codTipVenda.toString();
    }
}
