/*
 * Declares fourteen int product-type constants numbered 1 to 14 with no gaps or duplicates; as
 * interface fields they are implicitly public static final, and the interface declares no methods.
 */
package br.com.meldaria.modelcore.kardex;

public abstract interface TipoProduto
{
  public static final int MATERIA_PRIMA = 1;
  public static final int CONSUMO = 2;
  public static final int REVENDA = 3;
  public static final int TERCEIROS = 4;
  public static final int VENDA_FAB_PROPRIA = 5;
  public static final int BRIND_NF = 6;
  public static final int BRINDE = 7;
  public static final int REVENDA_POR_FORMULA = 8;
  public static final int IMOBILIZADO = 9;
  public static final int EMBALAGEM = 10;
  public static final int EM_PROCESSO = 11;
  public static final int SUB_PRODUTO = 12;
  public static final int PROD_INTERMEDIARIO = 13;
  public static final int OUTROS_INSUMOS = 14;
}
