/*
 * String constants for authorization checks: three resource ids, plus action codes that, by name
 * prefix, pair with RESOURCEID_MOV_FIN or RESOURCEID_BAIXA_AUTOMATICA.
 */
package br.com.meldaria.modelcore.financeiro.util;

public abstract interface MGEFinAuthorizationNames
{
  public static final String RESOURCEID_MOV_FIN = "br.com.meldaria.fin.cad.movimentacaoFinanceira";
  public static final String SIGLA_MOV_FIN_PARCELAR = "Parcelar";
  public static final String SIGLA_MOV_FIN_BAIXA = "Baixa";
  public static final String SIGLA_MOV_FIN_ESTORNO = "Estorno";
  public static final String SIGLA_MOV_FIN_ESTORNO_RECEITAS = "EstornoRec";
  public static final String SIGLA_MOV_FIN_ESTORNO_DESPESAS = "EstornoDes";
  public static final String RESOURCEID_GER_COBRANCA = "br.com.meldaria.fin.con.gerenciaCobranca";
  public static final String RESOURCEID_BAIXA_AUTOMATICA = "br.com.meldaria.fin.cad.BaixaAutomatica";
  /**
   * Same text as SIGLA_MOV_FIN_BAIXA; only its name prefix ties it to a different resource id.
   */
  public static final String SIGLA_BAIXA_AUTOMATICA_BAIXA = "Baixa";
  public static final String SIGLA_BAIXA_RECEITAS = "BaixaRec";
  public static final String SIGLA_BAIXA_DESPESAS = "BaixaDesp";
}
