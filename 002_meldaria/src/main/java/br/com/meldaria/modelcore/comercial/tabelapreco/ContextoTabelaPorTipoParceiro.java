package br.com.meldaria.modelcore.comercial.tabelapreco;

import java.math.BigDecimal;

/**
 * Price-table context keyed by partner.
 */
public class ContextoTabelaPorTipoParceiro implements ContextoTabelaPreco {

    private BigDecimal codParc;

    public ContextoTabelaPorTipoParceiro(BigDecimal codParc) {
        this.codParc = codParc;
    }

    public BigDecimal getCodParc() {
        return codParc;
    }

    public void setCodParc(BigDecimal codParc) {
        this.codParc = codParc;
    }

    @Override
    public String getReferenceKey() {
        return "tipoParceiro";
    }

    @Override
    public String getReferenceValue() {
        return this.codParc.toString();
    }
}
