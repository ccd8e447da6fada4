/*
 * Holds the entity names used to look up financial records as named string constants, so callers
 * share one spelling for each name. It contains only constants and no methods.
 */
package br.com.meldaria.modelcore.financeiro.util;

import java.io.Serializable;

/**
 * A class that implements this interface gets these constants without qualifying them. Extending
 * Serializable adds no state, because the interface has no fields other than the constants.
 */
public interface FinEntityNames extends Serializable {
    public static final String FINANCEIRO = "Financeiro";
    public static final String MOVIMENTO_BANCARIO = "MovimentoBancario";
    public static final String RATEIO_REC_DESP = "RateioRecDesp";
    public static final String RENEGOCIACAO = "Renegociacao";
    public static final String CONTA_BANCARIA = "ContaBancaria";
    public static final String EMPRESA_FINANCEIRO = "EmpresaFinanceiro";
    public static final String HISTORICO_BANCARIO = "HistoricoBancario";
    public static final String TIPO_OPERACAO = "TipoOperacao";
    public static final String ACERTO_FRETE = "AcertoFrete";
    public static final String IMPOSTO_FINANCEIRO = "ImpostoFinanceiro";
    public static final String IMPOSTO = "Imposto";
    public static final String ALIQUOTA_IMPOSTO = "AliquotaImposto";
    public static final String CRITERIO_RATEIO = "CriterioRateio";
    public static final String CENTRO_RESULTADO = "CentroResultado";
    public static final String NATUREZA = "Natureza";
    public static final String PROJETO = "Projeto";
    public static final String DEVOLUCAO_CHEQUE = "DevolucaoCheque";
    public static final String RELACIONAMENTO_COBRANCA = "RelacionamentoCobranca";
    public static final String EXTRATO_BANCARIO = "ExtratoBancario";
}
