/*
 * Summarizes an R2010 event as a cnpjPrestador string, a vlrTotalBaseRet total and a list of
 * InfoCRTomV010302 entries, and is itself collected in the R2010 list of both R2099 summaries.
 */
package br.com.meldaria.modelcore.reinf.eventos.v010302;

import br.com.meldaria.modelcore.reinf.eventos.ResumoEvento;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ResumoEventoR2010V010302 extends ResumoEvento {

    private String               cnpjPrestador    = "";
    private BigDecimal           vlrTotalBaseRet  = BigDecimal.ZERO;
    private List<InfoCRTomV010302> listInfoCRTom  = new ArrayList<>();

    /**
     * Assigns the tipoEvento field inherited from ResumoEvento; this constructor is the only place
     * the class gives it a value.
     */
    public ResumoEventoR2010V010302() {
        this.tipoEvento = "R2010";
    }

    public String getCnpjPrestador() {
        return cnpjPrestador;
    }

    public void setCnpjPrestador(String cnpjPrestador) {
        this.cnpjPrestador = cnpjPrestador;
    }

    public BigDecimal getVlrTotalBaseRet() {
        return vlrTotalBaseRet;
    }

    public void setVlrTotalBaseRet(BigDecimal vlrTotalBaseRet) {
        this.vlrTotalBaseRet = vlrTotalBaseRet;
    }

    /**
     * Returns the list itself and there is no setter, so entries are added through this getter;
     * the list is never null because it is created with the object.
     */
    public List<InfoCRTomV010302> getListInfoCRTom() {
        return listInfoCRTom;
    }
}
