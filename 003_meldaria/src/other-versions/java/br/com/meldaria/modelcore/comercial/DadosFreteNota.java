package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Dados de frete de uma nota: número, vencimento e valor do frete.
 */
class DadosFreteNota {
    BigDecimal nuNota;
    Timestamp dtVencimento;
    BigDecimal vlrFrete;
    
    /**
     * Stores the given values as they are; no field is checked for null.
     */
    DadosFreteNota(BigDecimal nuNota, Timestamp dtVencimento, BigDecimal vlrFrete) {
        this.nuNota = nuNota;
        this.dtVencimento = dtVencimento;
        this.vlrFrete = vlrFrete;
    }
}
