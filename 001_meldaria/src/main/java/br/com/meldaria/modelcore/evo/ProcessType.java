/*
 * Names the business process areas that the process map and user profiles refer to.
 */
package br.com.meldaria.modelcore.evo;

public enum ProcessType {

    PAGAMENTOS,
    CAIXAS_E_BANCOS,
    RECEBIMENTOS,
    COMPRAS,
    PRODUCAO,
    PRECIFICACAO,
    ESTOCAGEM,
    VENDAS,
    PRESTACAO_DE_SERVICOS,
    COMISSIONAMENTO,
    FISCAL_E_CONTABIL,
    DISTRIBUICAO;

}
