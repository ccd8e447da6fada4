package br.com.meldaria.modelcore.comercial.tabelapreco;

import java.math.BigDecimal;

/**
 * Price-table context keyed by partner profile.
 */
public class ContextoTabelaPorTipoPerfilParceiro implements ContextoTabelaPreco {

    private BigDecimal codTipParc;

    public ContextoTabelaPorTipoPerfilParceiro(BigDecimal codTipParc) {
        this.codTipParc = codTipParc;
    }

    public BigDecimal getCodTipParc() {
        return codTipParc;
    }

    public void setCodTipParc(BigDecimal codTipParc) {
        this.codTipParc = codTipParc;
    }

    @Override
    public String getReferenceKey() {
        return "tipoPerfilParceiro";
    }

    @Override
    public String getReferenceValue() {
        return this.codTipParc.toString();
    }
}
