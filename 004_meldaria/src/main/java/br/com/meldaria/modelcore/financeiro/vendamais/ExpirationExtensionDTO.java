/*
 * Carries one record made of a decimal number in nuFin and four strings: operation code, ticket
 * number, new due date and exception code. Getters and setters store and return the values
 * unchanged, and every field is null until set.
 */
package br.com.meldaria.modelcore.financeiro.vendamais;

import java.math.BigDecimal;

public class ExpirationExtensionDTO
{

    private BigDecimal nuFin;
    private String operationCode;

    private String ticketNumber;

    /**
     * The date is held as a string with no enforced format, so the reader has to parse and
     * validate it.
     */
    private String newDueDate;


    /**
     * Free text. Nothing in this class restricts which codes are allowed.
     */
    private String exceptionCode;

    public BigDecimal getNuFin() {
        return nuFin;
    }

    public String getOperationCode()
    {
        return operationCode;
    }


    public String getTicketNumber()
    {
        return ticketNumber;
    }


    public String getNewDueDate()
    {
        return newDueDate;
    }

    public String getExceptionCode()
    {
        return exceptionCode;
    }


    public void setNuFin(final BigDecimal nuFin)
    {
        this.nuFin = nuFin;
    }


    public void setOperationCode(final String operationCode)
    {
        this.operationCode = operationCode;
    }


    public void setTicketNumber(final String ticketNumber)
    {
        this.ticketNumber = ticketNumber;
    }


    public void setNewDueDate(final String newDueDate)
    {
        this.newDueDate = newDueDate;
    }


    public void setExceptionCode(final String exceptionCode)
    {
        this.exceptionCode = exceptionCode;
    }
}
