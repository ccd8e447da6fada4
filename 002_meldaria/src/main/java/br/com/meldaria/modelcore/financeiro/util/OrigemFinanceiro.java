/*
 * Single-letter codes F, P and E, shared as constants by implementing classes.
 */
package br.com.meldaria.modelcore.financeiro.util;

import java.io.Serializable;

public abstract interface OrigemFinanceiro
  extends Serializable
{
  public static final String FINANCEIRO = "F";
  public static final String PESSOAL = "P";
  public static final String ESTOQUE = "E";
}
