/*
 * Holds the settings and running totals of one tax code: its rate, base reduction, minimum value,
 * retained totals, and due bases split into receitas and despesas, current and future. The code is
 * fixed at construction. Every other field is a double that starts at 0.0 until set.
 * `getBaseDevidaFutura` and `setBaseDevidaFutura` read and write the same field as the receitas
 * pair.
 */
package br.com.meldaria.modelcore.comercial.impostos;

import java.io.Serializable;
import java.math.BigDecimal;

public class OutrosImpostosInfo implements Serializable {

    /**
     * Has no setter; only the constructor assigns it.
     */
    private BigDecimal codImposto;
    /**
     * All double fields start at 0.0, so unset values cannot be told apart from zero.
     */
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
    /**
     * Set and read only through its own accessor pair.
     */
    private double baseDevidaTotalBaixa;

    /**
     * Only the code is given; all values begin at 0.0.
     */
    public OutrosImpostosInfo(BigDecimal codImposto) {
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

    /**
     * Equivalente a {@link #getBaseDevidaFuturaReceitas()}
     */
    public double getBaseDevidaFutura() {
        // Returns the receitas field, so both getters always agree.
        return baseDevidaFuturaReceitas;
    }

    /**
     * Equivalente a {@link #setBaseDevidaFuturaReceitas(double)}
     */
    public void setBaseDevidaFutura(double baseDevidaFutura) {
        // Writes the receitas field, overwriting any value set through
        // `setBaseDevidaFuturaReceitas`.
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

    /**
     * Plain assignment with no rounding or validation, like the other setters.
     */
    public void setBaseDevidaAtualDespesas(double baseDevidaAtualDespesas) {
        this.baseDevidaAtualDespesas = baseDevidaAtualDespesas;
    }

}
