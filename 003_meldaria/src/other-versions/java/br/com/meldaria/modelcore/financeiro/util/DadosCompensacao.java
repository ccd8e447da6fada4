/*
 * Holds the inputs of a compensation between titles: a key and a type, a user ID, the dtBaixa
 * date, the vlrAcerto amount, the topDesp and topRec codes, a date flag, and two BigDecimal
 * collections, titulosDesp and titulosRec. Every field is set and read through plain accessors
 * with no checks.
 */
package br.com.meldaria.modelcore.financeiro.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public class DadosCompensacao {
	
	private String chave;
	private String tipo;
	private BigDecimal userID;
	private Timestamp dtBaixa;
	private BigDecimal vlrAcerto;
	private BigDecimal topDesp;
	private BigDecimal topRec;
	private boolean usarDtVencBaixa;
	/**
	 * Both collections stay null until their setters run. Each setter keeps the caller's
	 * collection itself, so later changes to it show through the getters.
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
}
