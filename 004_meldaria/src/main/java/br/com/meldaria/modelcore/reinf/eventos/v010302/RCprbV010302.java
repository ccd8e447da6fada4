/*
 * Holds the code crCprb with the BigDecimal amounts vlrCRCPRB and vlrCRCPRBSusp, and is the entry
 * type of the list in ResumoEventoR2060V010302.
 */
package br.com.meldaria.modelcore.reinf.eventos.v010302;

import java.math.BigDecimal;

public class RCprbV010302 {
    /**
     * Starts as an empty code and zero amounts; each setter replaces the value with no check, so
     * null can replace these defaults.
     */
    private String       crCprb                = "";
    private BigDecimal   vlrCRCPRB             = BigDecimal.ZERO;
    private BigDecimal   vlrCRCPRBSusp         = BigDecimal.ZERO;

    public String getCrCprb() {
        return crCprb;
    }

    public void setCrCprb(String crCprb) {
        this.crCprb = crCprb;
    }

    public BigDecimal getVlrCRCPRB() {
        return vlrCRCPRB;
    }

    public void setVlrCRCPRB(BigDecimal vlrCRCPRB) {
        this.vlrCRCPRB = vlrCRCPRB;
    }

    public BigDecimal getVlrCRCPRBSusp() {
        return vlrCRCPRBSusp;
    }

    public void setVlrCRCPRBSusp(BigDecimal vlrCRCPRBSusp) {
        this.vlrCRCPRBSusp = vlrCRCPRBSusp;
    }
}
