/*
 * Serializable holder for one tax's monthly figures, keyed by the tax code passed to the
 * constructor. It keeps separate receitas and despesas values for future and current due bases and
 * for retained totals, plus an aggregate retained total, a base reduction, a minimum value and a
 * base total. Every double field starts at 0.0 and is only changed through its setter.
 */
package br.com.meldaria.modelcore.comercial.impostos;

import java.io.Serializable;
import java.math.BigDecimal;

public class OutrosImpostosMensaisInfo implements Serializable{
	
	/**
	 * Set only by the constructor and has no setter, so an instance stays tied to one tax code; a
	 * null argument is stored as is.
	 */
	private BigDecimal codImposto;
	private double aliquota;
	private double reducaoBase;
	private double totalRetido;
	private double valorMinimo;
	private double baseDevidaFuturaReceitas;
	private double baseDevidaFuturaDespesas;
	private double baseDevidaAtualReceitas;
	private double baseDevidaAtualDespesas;
	private double totalRetidoDespesas;
	private double totalRetidoReceitas;
	private double baseDevidaTotalBaixa;
	
	public OutrosImpostosMensaisInfo(BigDecimal codImposto) {
		this.codImposto = codImposto;
	}
	
	public void setAliquota(double aliquota) {
		this.aliquota = aliquota;
	}
	
	public double getAliquota() {
		return aliquota;
	}
	
	public BigDecimal getCodImposto() {
		return codImposto;
	}
	
	public void setReducaoBase(double reducaoBase) {
		this.reducaoBase = reducaoBase;
	}
	
	public double getReducaoBase() {
		return reducaoBase;
	}
	
	public void setTotalRetido(double totalRetido) {
		this.totalRetido = totalRetido;
	}
	
	public double getTotalRetido() {
		return totalRetido;
	}
	
	public void setValorMinimo(double valorMinimo) {
		this.valorMinimo = valorMinimo;
	}
	
	public double getValorMinimo() {
		return valorMinimo;
	}
	
	public double getBaseDevidaFutura() {
		return baseDevidaFuturaReceitas;
	}
	
	public void setBaseDevidaFutura(double baseDevidaFutura) {
		this.baseDevidaFuturaReceitas = baseDevidaFutura;
	}
	public double getBaseDevidaFuturaReceitas() {
		return baseDevidaFuturaReceitas;
	}
	public void setBaseDevidaFuturaReceitas(double baseDevidaFuturaReceitas) {
		this.baseDevidaFuturaReceitas = baseDevidaFuturaReceitas;
	}
	public double getBaseDevidaFuturaDespesas() {
		return baseDevidaFuturaDespesas;
	}
	public void setBaseDevidaFuturaDespesas(double baseDevidaFuturaDespesas) {
		this.baseDevidaFuturaDespesas = baseDevidaFuturaDespesas;
	}
	public double getTotalRetidoDespesas() {
		return totalRetidoDespesas;
	}
	public void setTotalRetidoDespesas(double totalRetidoDespesas) {
		this.totalRetidoDespesas = totalRetidoDespesas;
	}
	public double getTotalRetidoReceitas() {
		return totalRetidoReceitas;
	}
	public void setTotalRetidoReceitas(double totalRetidoReceitas) {
		this.totalRetidoReceitas = totalRetidoReceitas;
	}
	public double getBaseDevidaTotalBaixa() {
		return baseDevidaTotalBaixa;
	}
	public void setBaseDevidaTotalBaixa(double baseDevidaTotalBaixa) {
		this.baseDevidaTotalBaixa = baseDevidaTotalBaixa;
	}
	public double getBaseDevidaAtualReceitas() {
		return baseDevidaAtualReceitas;
	}
	public void setBaseDevidaAtualReceitas(double baseDevidaAtualReceitas) {
		this.baseDevidaAtualReceitas = baseDevidaAtualReceitas;
	}
	public double getBaseDevidaAtualDespesas() {
		return baseDevidaAtualDespesas;
	}
	public void setBaseDevidaAtualDespesas(double baseDevidaAtualDespesas) {
		this.baseDevidaAtualDespesas = baseDevidaAtualDespesas;
	}
}
