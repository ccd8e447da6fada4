/*
 * Keeps running per-product totals of quantity and value for entries, exits and balance, and
 * derives unit values from them. All six totals start at zero and grow only through the add
 * methods or by direct assignment to the public fields. No method resets them. The unit-value
 * getters read the current totals, and every division uses the shared MathContext.
 */
package br.com.meldaria.modelcore.kardex;

import java.math.BigDecimal;
import java.math.MathContext;

public class TotalizadorMovimentacaoKardexExcel {

	/**
	 * Used for every division here and for the sum in the two-argument balance adder. With
	 * unlimited precision, a quotient that never terminates, such as 1/3, makes divide throw
	 * ArithmeticException.
	 */
	private final MathContext mathContext;
	
	public BigDecimal quantidadeTotalEntradaPorProduto;
    public BigDecimal valorTotalEntradaPorProduto;
	
	public BigDecimal quantidadeTotalSaidaPorProduto;
    public BigDecimal valorTotalSaidaPorProduto;
	
	public BigDecimal quantidadeTotalSaldoPorProduto;
    public BigDecimal valorTotalSaldoPorProduto;
	
	public TotalizadorMovimentacaoKardexExcel(MathContext context) {
		this.quantidadeTotalEntradaPorProduto = BigDecimal.ZERO;
		this.valorTotalEntradaPorProduto = BigDecimal.ZERO;
		this.quantidadeTotalSaidaPorProduto = BigDecimal.ZERO;
		this.valorTotalSaidaPorProduto = BigDecimal.ZERO;
		this.quantidadeTotalSaldoPorProduto = BigDecimal.ZERO;
		this.valorTotalSaldoPorProduto = BigDecimal.ZERO;
		this.mathContext = context;
	}
	
	
	/**
	 * Divides total value by total quantity, so 10 over 4 gives 2.5. A quantity of zero or below
	 * returns the total value undivided, so quantity 0 with value 7 gives 7. The exit and balance
	 * getters follow the same rule.
	 */
	public BigDecimal getValorUnitarioEntradaPorProduto() {
		if(this.quantidadeTotalEntradaPorProduto.compareTo(BigDecimal.ZERO) > 0) {
			return this.valorTotalEntradaPorProduto.divide (quantidadeTotalEntradaPorProduto, mathContext);
		}
		return this.valorTotalEntradaPorProduto;
	}
	
	public BigDecimal getValorUnitarioSaidaPorProduto() {
		if(this.quantidadeTotalSaidaPorProduto.compareTo(BigDecimal.ZERO) > 0) {
			return this.valorTotalSaidaPorProduto.divide (quantidadeTotalSaidaPorProduto, mathContext);
		}
		return this.valorTotalSaidaPorProduto;
	}
	
	public BigDecimal getValorUnitarioSaldoPorProduto() {
		if(this.quantidadeTotalSaldoPorProduto.compareTo(BigDecimal.ZERO) > 0) {
			return this.valorTotalSaldoPorProduto.divide (quantidadeTotalSaldoPorProduto, mathContext);
		}
		return this.valorTotalSaldoPorProduto;
	}
	
	/**
	 * BigDecimal is immutable, so each adder stores a new sum. A null argument throws
	 * NullPointerException.
	 */
	public void addQuantidadeTotalEntradaPorProduto(BigDecimal vlr) {
		this.quantidadeTotalEntradaPorProduto = this.quantidadeTotalEntradaPorProduto.add(vlr);
	}
	
	public void addValorTotalEntradaPorProduto(BigDecimal vlr) {
		this.valorTotalEntradaPorProduto = this.valorTotalEntradaPorProduto.add(vlr);
	}
	
	public void addQuantidadeTotalSaidaPorProduto(BigDecimal vlr) {
		this.quantidadeTotalSaidaPorProduto = this.quantidadeTotalSaidaPorProduto.add(vlr);
	}
	
	public void addValorTotalSaidaPorProduto(BigDecimal vlr) {
		this.valorTotalSaidaPorProduto = this.valorTotalSaidaPorProduto.add(vlr);
	}
	
	public void addValorTotalSaldoPorProduto(BigDecimal vlr) {
		this.valorTotalSaldoPorProduto = this.valorTotalSaldoPorProduto.add(vlr);
	}


	public void addQuantidadeTotaSaldoPorProduto(BigDecimal saldoInicial) {
		this.quantidadeTotalSaldoPorProduto = this.quantidadeTotalSaldoPorProduto.add(saldoInicial);
	}


	/**
	 * Adds qtdNg times atualEst and rounds the sum to mathContext, whereas the one-argument
	 * overload adds exactly. For example, 2 and 3 raise the balance quantity by 6.
	 */
	public void addQuantidadeTotaSaldoPorProduto(BigDecimal qtdNg, BigDecimal atualEst) {
		this.quantidadeTotalSaldoPorProduto = this.quantidadeTotalSaldoPorProduto.add(qtdNg.multiply(atualEst), mathContext);
	}
}
