/*
 * Mutable record of one payment transfer: operation code, transfer date, ticket number, two
 * decimal amounts, and bank details split into bank, account and account digit. Accessors store
 * and return values unchanged and apply no checks, so every field is null until set.
 */
package br.com.meldaria.modelcore.financeiro.vendamais;

import java.math.BigDecimal;

public class PaymentReconciliationVendaMais {

    private String operationCode;
    /**
     * Date kept as a string, with no format enforced here.
     */
    private String transferDate;
    private String ticketNumber;
    /**
     * Both the transfer value and the amount are stored independently. The class neither enforces
     * nor calculates any relation between them.
     */
    private BigDecimal paymentTransferValue;
    private BigDecimal amount;
    /**
     * The bank is an Integer, but the account and digit are strings, so leading zeros such as
     * "00123" survive in the account.
     */
    private Integer bank;
    private String bankAccount;
    private String bankAccountDigit;


    public String getOperationCode() {
        return operationCode;
    }


    public void setOperationCode(final String operationCode) {
        this.operationCode = operationCode;
    }


    public String getTransferDate() {
        return transferDate;
    }


    public void setTransferDate(final String transferDate) {
        this.transferDate = transferDate;
    }


    public String getTicketNumber() {
        return ticketNumber;
    }


    public void setTicketNumber(final String ticketNumber) {
        this.ticketNumber = ticketNumber;
    }


    public BigDecimal getPaymentTransferValue() {
        return paymentTransferValue;
    }


    public void setPaymentTransferValue(final BigDecimal paymentTransferValue) {
        this.paymentTransferValue = paymentTransferValue;
    }


    public BigDecimal getAmount() {
        return amount;
    }


    public void setAmount(final BigDecimal amount) {
        this.amount = amount;
    }


    public Integer getBank() {
        return bank;
    }


    public void setBank(final Integer bank) {
        this.bank = bank;
    }


    public String getBankAccount() {
        return bankAccount;
    }


    public void setBankAccount(final String bankAccount) {
        this.bankAccount = bankAccount;
    }


    public String getBankAccountDigit() {
        return bankAccountDigit;
    }


    public void setBankAccountDigit(final String bankAccountDigit) {
        this.bankAccountDigit = bankAccountDigit;
    }
}
