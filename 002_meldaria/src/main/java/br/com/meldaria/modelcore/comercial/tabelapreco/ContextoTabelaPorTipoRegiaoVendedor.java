package br.com.meldaria.modelcore.comercial.tabelapreco;

import java.math.BigDecimal;

/**
 * Price-table context keyed by region (seller or partner region tables).
 */
public class ContextoTabelaPorTipoRegiaoVendedor implements ContextoTabelaPreco {

    private BigDecimal codReg;

    public ContextoTabelaPorTipoRegiaoVendedor(BigDecimal codReg) {
        this.codReg = codReg;
    }

    public BigDecimal getCodReg() {
        return codReg;
    }

    public void setCodReg(BigDecimal codReg) {
        this.codReg = codReg;
    }

    @Override
    public String getReferenceKey() {
        return "tipoRegiaoVendedor";
    }

    @Override
    public String getReferenceValue() {
        return this.codReg.toString();
    }
}
