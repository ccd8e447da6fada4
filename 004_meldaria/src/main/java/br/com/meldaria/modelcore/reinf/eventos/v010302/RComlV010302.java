/*
 * Holds the code crComl with the BigDecimal amounts vlrCRComl and vlrCRComlSusp, and is the entry
 * type of the list in ResumoEventoR2050V010302.
 */
package br.com.meldaria.modelcore.reinf.eventos.v010302;

import java.math.BigDecimal;

public class RComlV010302 {
    /**
     * Starts as an empty code and zero amounts; each setter replaces the value with no check, so
     * null can replace these defaults.
     */
    private String       crComl                = "";
    private BigDecimal   vlrCRComl             = BigDecimal.ZERO;
    private BigDecimal   vlrCRComlSusp         = BigDecimal.ZERO;

    public String getCrComl() {
        return crComl;
    }

    public void setCrComl(String crComl) {
        this.crComl = crComl;
    }

    public BigDecimal getVlrCRComl() {
        return vlrCRComl;
    }

    public void setVlrCRComl(BigDecimal vlrCRComl) {
        this.vlrCRComl = vlrCRComl;
    }

    public BigDecimal getVlrCRComlSusp() {
        return vlrCRComlSusp;
    }

    public void setVlrCRComlSusp(BigDecimal vlrCRComlSusp) {
        this.vlrCRComlSusp = vlrCRComlSusp;
    }
}
