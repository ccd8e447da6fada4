/*
 * Holds a code string, crTom, with two BigDecimal amounts, vlrCRTom and vlrCRTomSusp, and is the
 * entry type of the list kept by ResumoEventoR2010V010302.
 */
package br.com.meldaria.modelcore.reinf.eventos.v010302;

import java.math.BigDecimal;

public class InfoCRTomV010302 {
    /**
     * Defaults are an empty string and BigDecimal.ZERO, so an unset entry reads as no code and
     * zero amounts; each setter stores its argument as given, null included.
     */
    private String       crTom              = "";
    private BigDecimal   vlrCRTom           = BigDecimal.ZERO;
    private BigDecimal   vlrCRTomSusp       = BigDecimal.ZERO;

    public String getCrTom() {
        return crTom;
    }

    public void setCrTom(String crTom) {
        this.crTom = crTom;
    }

    public BigDecimal getVlrCRTom() {
        return vlrCRTom;
    }

    public void setVlrCRTom(BigDecimal vlrCRTom) {
        this.vlrCRTom = vlrCRTom;
    }

    public BigDecimal getVlrCRTomSusp() {
        return vlrCRTomSusp;
    }

    public void setVlrCRTomSusp(BigDecimal vlrCRTomSusp) {
        this.vlrCRTomSusp = vlrCRTomSusp;
    }
}
