/*
 * Package-private holder that pairs a financial entry number and a note number with a freight
 * value; all three start at zero unless set by the constructor.
 */
package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;

class FreteNotaFinanceiro {
    BigDecimal nuFin = BigDecimal.ZERO;
    BigDecimal nuNota = BigDecimal.ZERO;
    BigDecimal vlrFrete = BigDecimal.ZERO;
    
    FreteNotaFinanceiro(BigDecimal nuFin, BigDecimal nuNota, BigDecimal vlrFrete){
        this.nuFin = nuFin;
        this.nuNota = nuNota;
        this.vlrFrete = vlrFrete;
    }
}
