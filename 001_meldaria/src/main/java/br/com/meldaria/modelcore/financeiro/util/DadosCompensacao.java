/*
 * Plain mutable holder of the inputs for a compensation run: a key and type, a user, a write-off
 * date and an adjustment value, two TOP codes, two flags and two collections of title ids. It has
 * no logic and no validation: each setter stores the given value and each getter returns it
 * unchanged.
 */
package br.com.meldaria.modelcore.financeiro.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public class DadosCompensacao {
    private String chave;
    private String tipo;
    /**
     * Like the other object fields, this starts as null until its setter is called, so readers
     * must handle an unset value.
     */
    private BigDecimal userID;
    private Timestamp dtBaixa;
    private BigDecimal vlrAcerto;


    private BigDecimal topDesp;
    private BigDecimal topRec;

    /**
     * This is the only field with a non-default start: it is true unless
     * setCompensaBolRapido(false) is called, while usarDtVencBaixa starts false.
     */
    private boolean isCompensaBolRapido = true;

    private boolean usarDtVencBaixa;
    /**
     * The collections are stored and returned by reference, not copied, so changes a caller makes
     * after the set or get are seen by every holder of this object.
     */
    private Collection<BigDecimal> titulosDesp;
    private Collection<BigDecimal> titulosRec;

    public String getChave() {
        return chave;
    }

    public void setChave(String chave) {
        this.chave = chave;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public BigDecimal getUserID() {
        return userID;
    }

    public void setUserID(BigDecimal userID) {
        this.userID = userID;
    }

    public Timestamp getDtBaixa() {
        return dtBaixa;
    }

    public void setDtBaixa(Timestamp dtBaixa) {
        this.dtBaixa = dtBaixa;
    }

    public BigDecimal getVlrAcerto() {
        return vlrAcerto;
    }

    public void setVlrAcerto(BigDecimal vlrAcerto) {
        this.vlrAcerto = vlrAcerto;
    }

    public BigDecimal getTopDesp() {
        return topDesp;
    }

    public void setTopDesp(BigDecimal topDesp) {
        this.topDesp = topDesp;
    }

    public BigDecimal getTopRec() {
        return topRec;
    }

    public void setTopRec(BigDecimal topRec) {
        this.topRec = topRec;
    }

    public boolean isUsarDtVencBaixa() {
        return usarDtVencBaixa;
    }

    public void setUsarDtVencBaixa(boolean usarDtVencBaixa) {
        this.usarDtVencBaixa = usarDtVencBaixa;
    }

    public Collection<BigDecimal> getTitulosDesp() {
        return titulosDesp;
    }

    public void setTitulosDesp(Collection<BigDecimal> titulosDesp) {
        this.titulosDesp = titulosDesp;
    }

    public Collection<BigDecimal> getTitulosRec() {
        return titulosRec;
    }

    public void setTitulosRec(Collection<BigDecimal> titulosRec) {
        this.titulosRec = titulosRec;
    }

    public boolean isCompensaBolRapido() {
        return isCompensaBolRapido;
    }

    /**
     * The setter name drops the "is" prefix of the field, and its parameter is named isBolRapido;
     * it still writes isCompensaBolRapido.
     */
    public void setCompensaBolRapido(boolean isBolRapido) {
        this.isCompensaBolRapido = isBolRapido;
    }
}
