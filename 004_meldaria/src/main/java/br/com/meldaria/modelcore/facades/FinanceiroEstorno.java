/*
 * Plain value holder for the outcome of reversing one financial entry: the entry number nuFin, a
 * status saying whether it was reversed, and a message.
 */
package br.com.meldaria.modelcore.facades;

import java.math.BigDecimal;

public class FinanceiroEstorno {
    
    private BigDecimal nuFin;
    
    private StatusEstorno status;
    
    private String msg;

    /**
     * Each status carries a one-letter code returned by getValue: "E" for ESTORNADO and "N" for
     * NAO_ESTORNADO.
     */
    public enum StatusEstorno {
        ESTORNADO("E"), 
        NAO_ESTORNADO("N");
        
        private String value;
        
        StatusEstorno(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
    }

    public BigDecimal getNuFin() {
        return nuFin;
    }

    public void setNuFin(BigDecimal nuFin) {
        this.nuFin = nuFin;
    }

    public StatusEstorno getStatus() {
        return status;
    }

    public void setStatus(StatusEstorno status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

}
