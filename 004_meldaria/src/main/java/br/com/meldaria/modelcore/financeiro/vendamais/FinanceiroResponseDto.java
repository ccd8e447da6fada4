/*
 * Pairs a BigDecimal desdobramento with a nossoNumero string. OperationResponseDto holds a list of
 * these in its financial field.
 */
package br.com.meldaria.modelcore.financeiro.vendamais;

import java.math.BigDecimal;

public class FinanceiroResponseDto {
  private BigDecimal desdobramento;
  private String nossoNumero;

  public BigDecimal getDesdobramento() {
    return desdobramento;
  }

  public void setDesdobramento(BigDecimal desdobramento) {
    this.desdobramento = desdobramento;
  }

  public String getNossoNumero() {
    return nossoNumero;
  }

  public void setNossoNumero(String nossoNumero) {
    this.nossoNumero = nossoNumero;
  }
}
