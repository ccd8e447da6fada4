/*
 * A codprn and versao pair, set once in the constructor with no setters. The repository's process
 * lists return it.
 */
package br.com.meldaria.modelcore.flow.model;

import java.math.BigDecimal;

public class ProcessoNegocio {

    private BigDecimal codprn;
    private BigDecimal versao;

    public ProcessoNegocio(BigDecimal codprn, BigDecimal versao) {
        this.codprn = codprn;
        this.versao = versao;
    }

    public BigDecimal getCodprn() {
        return codprn;
    }

    public BigDecimal getVersao() {
        return versao;
    }
}
