/*
 * Plain holder for invoice data: model, series, number, issue time, ICMS and ST bases and amounts,
 * product and invoice totals, CFOP and key. It does no validation and computes no derived values.
 */
package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class InfoNF {

	/**
	 * Fields are public as well as wrapped by getters and setters, so callers may read or write
	 * them directly; each starts as null.
	 */
	public BigDecimal modelo;
	public String serie;
	public String numero;
	/**
	 * The issue date is a Timestamp, so it carries the time of day as well as the date.
	 */
	public Timestamp dtEmissao;
	public BigDecimal vlrBaseIcms;
	public BigDecimal vlrIcms;
	public BigDecimal vlrBaseST;
	public BigDecimal vlrST;
	public BigDecimal vlrTotalProdutos;
	public BigDecimal vlrNf;
	public BigDecimal cfop;
	public String chave;

	public BigDecimal getModelo() {
		return modelo;
	}
	public void setModelo(BigDecimal modelo) {
		this.modelo = modelo;
	}
	public String getSerie() {
		return serie;
	}
	public void setSerie(String serie) {
		this.serie = serie;
	}
	public String getNumero() {
		return numero;
	}
	public void setNumero(String numero) {
		this.numero = numero;
	}
	public Timestamp getDtEmissao() {
		return dtEmissao;
	}
	public void setDtEmissao(Timestamp dtEmissao) {
		this.dtEmissao = dtEmissao;
	}
	public BigDecimal getVlrBaseIcms() {
		return vlrBaseIcms;
	}
	public void setVlrBaseIcms(BigDecimal vlrBaseIcms) {
		this.vlrBaseIcms = vlrBaseIcms;
	}
	public BigDecimal getVlrIcms() {
		return vlrIcms;
	}
	public void setVlrIcms(BigDecimal vlrIcms) {
		this.vlrIcms = vlrIcms;
	}
	public BigDecimal getVlrBaseST() {
		return vlrBaseST;
	}
	public void setVlrBaseST(BigDecimal vlrBaseST) {
		this.vlrBaseST = vlrBaseST;
	}
	public BigDecimal getVlrST() {
		return vlrST;
	}
	public void setVlrST(BigDecimal vlrST) {
		this.vlrST = vlrST;
	}
	public BigDecimal getVlrTotalProdutos() {
		return vlrTotalProdutos;
	}
	public void setVlrTotalProdutos(BigDecimal vlrTotalProdutos) {
		this.vlrTotalProdutos = vlrTotalProdutos;
	}
	public BigDecimal getVlrNf() {
		return vlrNf;
	}
	public void setVlrNf(BigDecimal vlrNf) {
		this.vlrNf = vlrNf;
	}
	public BigDecimal getCfop() {
		return cfop;
	}
	public void setCfop(BigDecimal cfop) {
		this.cfop = cfop;
	}
	public String getChave() {
		return chave;
	}
	public void setChave(String chave) {
		this.chave = chave;
	}
}
