/*
 * Mutable holder of conciliation settings: two string fields, a Boolean, a decimal amount and a
 * time string. Each has a plain getter and setter pair, with no validation and no defaults.
 * CredencialVendaMais reaches it through its conciliation field.
 */
package br.com.meldaria.modelcore.financeiro.vendamais;

import java.math.BigDecimal;

public class ConcilicaoVendaMais {
    private String automaticDown;
    private String automaticConciliation;
    /**
     * Boxed Boolean, so it stays null until set, and unboxing it in a condition throws
     * NullPointerException.
     */
    private Boolean allowDivergenceValues;
    private BigDecimal topTicket;
    /**
     * Kept as text. Nothing here parses it or checks its format.
     */
    private String executeTime;

    public String getAutomaticDown() {
        return automaticDown;
    }


    public void setAutomaticDown(final String automaticDown) {
        this.automaticDown = automaticDown;
    }


    public String getAutomaticConciliation() {
        return automaticConciliation;
    }


    public void setAutomaticConciliation(final String automaticConciliation) {
        this.automaticConciliation = automaticConciliation;
    }


    public Boolean getAllowDivergenceValues() {
        return allowDivergenceValues;
    }


    public void setAllowDivergenceValues(final Boolean allowDivergenceValues) {
        this.allowDivergenceValues = allowDivergenceValues;
    }


    public BigDecimal getTopTicket() {
        return topTicket;
    }


    public void setTopTicket(final BigDecimal topTicket) {
        this.topTicket = topTicket;
    }


    public String getExecuteTime() {
        return executeTime;
    }


    public void setExecuteTime(final String executeTime) {
        this.executeTime = executeTime;
    }
}
