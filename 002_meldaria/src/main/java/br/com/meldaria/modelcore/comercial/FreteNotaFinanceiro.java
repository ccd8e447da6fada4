/*
 * Package-private holder that pairs a financial record number with a note number and its freight
 * value. Its CIF-included flag is left false by the constructor.
 */
package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;

class FreteNotaFinanceiro
{
  BigDecimal nuFin = BigDecimal.ZERO;
  BigDecimal nuNota = BigDecimal.ZERO;
  BigDecimal vlrFrete = BigDecimal.ZERO;
  boolean cifIncluso;
  
  FreteNotaFinanceiro(BigDecimal nuFin, BigDecimal nuNota, BigDecimal vlrFrete)
  {
    this.nuFin = nuFin;
    this.nuNota = nuNota;
    this.vlrFrete = vlrFrete;
  }
}
