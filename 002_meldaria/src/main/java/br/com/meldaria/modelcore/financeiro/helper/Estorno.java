/*
 * Plain value holder for a launch amount, currency code and reconciliation flag, all set through
 * the constructor and changeable afterwards through setters.
 */
package br.com.meldaria.modelcore.financeiro.helper;

import java.math.BigDecimal;

public class Estorno {

	private BigDecimal codMoeda;
	private BigDecimal vlrLanc;
	private String conciliado;
	
	/**
	 * Argument order is amount, currency, flag, which differs from the order of the field
	 * declarations.
	 */
	public Estorno(BigDecimal vlrLanc, BigDecimal codMoeda, String conciliado){
		this.vlrLanc = vlrLanc;
		this.codMoeda = codMoeda;
		this.conciliado = conciliado;
	}
	
	public void setCodMoeda(BigDecimal codMoeda){
		this.codMoeda = codMoeda;
	}
	public BigDecimal getCodMoeda(){
		return this.codMoeda;
	}
	
	public void setConciliado(String conciliado){
		this.conciliado = conciliado;
	}
	public String getConciliado(){
		return this.conciliado;
	}
	
	public void setVlrLanc(BigDecimal vlrLanc){
		this.vlrLanc = vlrLanc;
	}
	public BigDecimal getVlrLanc(){
		return this.vlrLanc;
	}
}
