/*
 * Codes for special company situations, from head-office transfer to inclusion in Simples
 * Nacional, each kept as a one-digit String constant from "0" to "9".
 */
package br.com.meldaria.modelcore.contabilidade.repository;

public abstract interface TipoSituacaoEspecial {
  public static final String TRANSFERENCIA_SEDE = "0";
  public static final String EXTINCAO = "1";
  public static final String FUSAO = "2";
  public static final String INCORPORACAO_INCORPORADA = "3";
  public static final String INCORPORACAO_INCORPORADORA = "4";
  public static final String CISAO_TOTAL = "5";
  public static final String CISAO_PARCIAL = "6";
  public static final String TRANSFORMACAO = "7";
  public static final String DESENQUADRAMENTO_IMUNE_ISENTA = "8";
  public static final String INCLUSAO_SIMPLES_NACIONAL = "9";
}
