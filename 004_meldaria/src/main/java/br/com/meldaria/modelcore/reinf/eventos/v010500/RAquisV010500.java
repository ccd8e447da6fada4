/*
 * Holds the code crAquis with the BigDecimal amounts vlrCRAquis and vlrCRAquisSusp, and is the
 * entry type of the list in ResumoEventoR2055V010500.
 */
package br.com.meldaria.modelcore.reinf.eventos.v010500;

import java.math.BigDecimal;

public class RAquisV010500 {
    /**
     * Starts as an empty code and zero amounts; each setter replaces the value with no check, so
     * null can replace these defaults.
     */
    private String       crAquis             = "";
    private BigDecimal   vlrCRAquis          = BigDecimal.ZERO;
    private BigDecimal   vlrCRAquisSusp      = BigDecimal.ZERO;

    public String getCrAquis() {
        return crAquis;
    }

    public void setCrAquis(String crAquis) {
        this.crAquis = crAquis;
    }

    public BigDecimal getVlrCRAquis() {
        return vlrCRAquis;
    }

    public void setVlrCRAquis(BigDecimal vlrCRAquis) {
        this.vlrCRAquis = vlrCRAquis;
    }

    public BigDecimal getVlrCRAquisSusp() {
        return vlrCRAquisSusp;
    }

    public void setVlrCRAquisSusp(BigDecimal vlrCRAquisSusp) {
        this.vlrCRAquisSusp = vlrCRAquisSusp;
    }
}
