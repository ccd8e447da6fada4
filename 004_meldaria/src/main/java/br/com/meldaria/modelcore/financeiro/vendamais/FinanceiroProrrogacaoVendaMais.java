/*
 * Groups five BigDecimal identifiers read and written through plain accessors, and is reached from
 * CredencialVendaMais through its financialExtension field. Unlike FinanceiroVendaMais, it has a
 * bank account id and has no launcher or revenue id. Values are stored as given and are null until
 * set.
 */
package br.com.meldaria.modelcore.financeiro.vendamais;

import java.math.BigDecimal;

public class FinanceiroProrrogacaoVendaMais {
    /**
     * Since these ids are BigDecimal, comparing them with equals is scale-sensitive, so use
     * compareTo.
     */
    private BigDecimal resultCenterId;
    private BigDecimal bankAccountId;
    private BigDecimal titleTypeId;
    private BigDecimal projectId;
    private BigDecimal natureExpenseId;

    public BigDecimal getResultCenterId() {
        return resultCenterId;
    }

    public BigDecimal getBankAccountId() {
        return bankAccountId;
    }

    public BigDecimal getTitleTypeId() {
        return titleTypeId;
    }

    public BigDecimal getProjectId() {
        return projectId;
    }

    public BigDecimal getNatureExpenseId() {
        return natureExpenseId;
    }

    public void setResultCenterId(final BigDecimal resultCenterId) {
        this.resultCenterId = resultCenterId;
    }

    public void setBankAccountId(final BigDecimal bankAccountId) {
        this.bankAccountId = bankAccountId;
    }

    public void setTitleTypeId(final BigDecimal titleTypeId) {
        this.titleTypeId = titleTypeId;
    }

    public void setProjectId(final BigDecimal projectId) {
        this.projectId = projectId;
    }

    public void setNatureExpenseId(final BigDecimal natureExpenseId) {
        this.natureExpenseId = natureExpenseId;
    }
}
