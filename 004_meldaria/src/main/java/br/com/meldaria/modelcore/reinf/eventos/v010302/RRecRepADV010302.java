/*
 * Holds one repassed-resource entry of the 1.3.02 layout. Unlike the summary classes it extends
 * nothing and declares no constructor, so the default constructor leaves every field at its
 * initializer.
 */
package br.com.meldaria.modelcore.reinf.eventos.v010302;

import java.math.BigDecimal;

/**
 * Recursos repassados a associação desportiva (R2040, leiaute 1.3.02): CNPJ da associação, código
 * de receita, total repassado e valores de retenção e de retenção suspensa.
 */
public class RRecRepADV010302 {
    private String cnpjAssocDesp = "";
    private String crRecRepAD = "";
    /**
     * The three amounts start at BigDecimal.ZERO, so an entry whose values were never set yields
     * zeros rather than null. Passing null to a setter undoes that.
     */
    private BigDecimal vlrTotalRep = BigDecimal.ZERO;
    private BigDecimal vlrCRRecRepAD = BigDecimal.ZERO;
    private BigDecimal vlrCRRecRepADSusp = BigDecimal.ZERO;

    public String getCnpjAssocDesp() {
        return cnpjAssocDesp;
    }

    public void setCnpjAssocDesp(String cnpjAssocDesp) {
        this.cnpjAssocDesp = cnpjAssocDesp;
    }

    public String getCrRecRepAD() {
        return crRecRepAD;
    }

    public void setCrRecRepAD(String crRecRepAD) {
        this.crRecRepAD = crRecRepAD;
    }

    public BigDecimal getVlrTotalRep() {
        return vlrTotalRep;
    }

    public void setVlrTotalRep(BigDecimal vlrTotalRep) {
        this.vlrTotalRep = vlrTotalRep;
    }

    public BigDecimal getVlrCRRecRepAD() {
        return vlrCRRecRepAD;
    }

    public void setVlrCRRecRepAD(BigDecimal vlrCRRecRepAD) {
        this.vlrCRRecRepAD = vlrCRRecRepAD;
    }

    public BigDecimal getVlrCRRecRepADSusp() {
        return vlrCRRecRepADSusp;
    }

    public void setVlrCRRecRepADSusp(BigDecimal vlrCRRecRepADSusp) {
        this.vlrCRRecRepADSusp = vlrCRRecRepADSusp;
    }
}
