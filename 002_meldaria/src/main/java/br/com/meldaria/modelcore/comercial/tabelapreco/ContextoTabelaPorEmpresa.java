package br.com.meldaria.modelcore.comercial.tabelapreco;

import java.math.BigDecimal;

/**
 * Price-table context keyed by company.
 */
public class ContextoTabelaPorEmpresa implements ContextoTabelaPreco {

    private BigDecimal codEmp;

    public ContextoTabelaPorEmpresa(BigDecimal codEmp) {
        this.codEmp = codEmp;
    }

    public BigDecimal getCodEmp() {
        return codEmp;
    }

    public void setCodEmp(BigDecimal codEmp) {
        this.codEmp = codEmp;
    }

    @Override
    public String getReferenceKey() {
        return "empresa";
    }

    @Override
    public String getReferenceValue() {
        return this.codEmp.toString();
    }
}
