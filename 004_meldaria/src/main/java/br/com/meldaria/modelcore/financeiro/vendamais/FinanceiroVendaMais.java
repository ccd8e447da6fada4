/*
 * Six BigDecimal identifiers, reached from CredencialVendaMais through its financial field, each
 * with an unvalidated getter and setter. It is the only shown holder with both a revenue-nature
 * and an expense-nature id, plus a launcher id. Every value is null until its setter runs, and
 * values are stored as given.
 */
package br.com.meldaria.modelcore.financeiro.vendamais;

import java.math.BigDecimal;

public class FinanceiroVendaMais {
    private BigDecimal resultCenterId;
    private BigDecimal launcherId;
    private BigDecimal titleTypeId;
    private BigDecimal projectId;
    /**
     * Revenue and expense ids are independent fields. The class does not require one or the other
     * to be set.
     */
    private BigDecimal natureRevenueId;
    private BigDecimal natureExpenseId;

    public BigDecimal getResultCenterId() {
        return resultCenterId;
    }

    public void setResultCenterId(BigDecimal resultCenterId) {
        this.resultCenterId = resultCenterId;
    }

    public BigDecimal getLauncherId() {
        return launcherId;
    }

    public void setLauncherId(BigDecimal launcherId) {
        this.launcherId = launcherId;
    }

    public BigDecimal getTitleTypeId() {
        return titleTypeId;
    }

    public void setTitleTypeId(BigDecimal titleTypeId) {
        this.titleTypeId = titleTypeId;
    }

    public BigDecimal getProjectId() {
        return projectId;
    }

    public void setProjectId(BigDecimal projectId) {
        this.projectId = projectId;
    }

    public BigDecimal getNatureRevenueId() {
        return natureRevenueId;
    }

    public void setNatureRevenueId(BigDecimal natureRevenueId) {
        this.natureRevenueId = natureRevenueId;
    }

    public BigDecimal getNatureExpenseId() {
        return natureExpenseId;
    }

    public void setNatureExpenseId(BigDecimal natureExpenseId) {
        this.natureExpenseId = natureExpenseId;
    }
}
