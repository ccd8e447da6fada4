/*
 * Aggregates the settings for one partner: numeric fees and day counts, plus nested
 * FinanceiroVendaMais, FinanceiroProrrogacaoVendaMais, ConcilicaoVendaMais and
 * PedidoVendaVendaMais objects and a TipoProdutoEnum. Getters return the stored references
 * themselves, so changing a nested object obtained from a getter changes this credential too. No
 * field is initialised, so every value, including each nested object, is null until its setter
 * runs. Callers walking into nested objects must therefore check each level for null.
 */
package br.com.meldaria.modelcore.financeiro.vendamais;

import java.math.BigDecimal;

public class CredencialVendaMais {

    /**
     * Identifier held as a BigDecimal, so compare it with compareTo: equals also compares scale,
     * and 1 and 1.0 are not equal.
     */
    private BigDecimal partnerId;
    /**
     * Boxed Integer, null until set, and unboxing it in arithmetic throws NullPointerException.
     */
    private Integer anticipationDays;
    private BigDecimal anticipationFee;
    private FinanceiroVendaMais financial;
    private FinanceiroProrrogacaoVendaMais financialExtension;
    private ConcilicaoVendaMais conciliation;
    private PedidoVendaVendaMais salesOrders;
    private BigDecimal variableFee;
    private BigDecimal flatFee;
    private Integer daysReceive;
    private TipoProdutoEnum productType;

    public BigDecimal getPartnerId() {
        return this.partnerId;
    }

    public Integer getAnticipationDays() {
        return this.anticipationDays;
    }

    public BigDecimal getAnticipationFee() {
        return this.anticipationFee;
    }

    public FinanceiroVendaMais getFinancial() {
        return this.financial;
    }

    public FinanceiroProrrogacaoVendaMais getFinancialExtension() {
        return this.financialExtension;
    }

    public ConcilicaoVendaMais getConciliation() {
        return this.conciliation;
    }

    public PedidoVendaVendaMais getSalesOrders() {
        return this.salesOrders;
    }

    public BigDecimal getVariableFee() {
        return this.variableFee;
    }

    public BigDecimal getFlatFee() {
        return this.flatFee;
    }

    public Integer getDaysReceive() {
        return this.daysReceive;
    }

    public TipoProdutoEnum getProductType() {
        return this.productType;
    }

    public void setPartnerId(final BigDecimal partnerId) {
        this.partnerId = partnerId;
    }

    public void setAnticipationDays(final Integer anticipationDays) {
        this.anticipationDays = anticipationDays;
    }

    public void setAnticipationFee(final BigDecimal anticipationFee) {
        this.anticipationFee = anticipationFee;
    }

    /**
     * Stores the reference as given without copying, so the caller and this object share one
     * instance.
     */
    public void setFinancial(final FinanceiroVendaMais financial) {
        this.financial = financial;
    }

    public void setFinancialExtension(final FinanceiroProrrogacaoVendaMais financialExtension) {
        this.financialExtension = financialExtension;
    }

    public void setConciliation(final ConcilicaoVendaMais conciliation) {
        this.conciliation = conciliation;
    }

    public void setSalesOrders(final PedidoVendaVendaMais salesOrders) {
        this.salesOrders = salesOrders;
    }

    public void setVariableFee(final BigDecimal variableFee) {
        this.variableFee = variableFee;
    }

    public void setFlatFee(final BigDecimal flatFee) {
        this.flatFee = flatFee;
    }

    public void setDaysReceive(final Integer daysReceive) {
        this.daysReceive = daysReceive;
    }

    public void setProductType(final TipoProdutoEnum productType) {
        this.productType = productType;
    }
}
