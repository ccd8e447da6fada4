/*
 * Gathers entity names as String constants so other code can name each entity through one shared
 * identifier instead of repeating the literal. The interface declares no methods. A class can
 * implement it or import the constants statically; either way, only the values are used.
 */
package br.com.meldaria.modelcore.dwfdata.tgf;

public interface TGFEntityNames
{

    /**
     * Interface fields are implicitly public, static and final, and these are compile-time
     * constants, so callers copy the string into their own compiled code. A changed value takes
     * effect in a caller only after that caller is recompiled.
     */
    public static final String ACERTO_FRETE = "AcertoFrete";
    public static final String ACERTO_CARGA = "AcertoCarga";
    public static final String ALIQUOTA_IMPOSTO = "AliquotaImposto";
    public static final String CENTRO_RESULTADO = "CentroResultado";
    public static final String CONTA_BANCARIA = "ContaBancaria";
    public static final String CONTROLE_VEICULO = "ControleVeiculo";
    public static final String CRITERIO_RATEIO = "CriterioRateio";
    public static final String DEVOLUCAO_CHEQUE = "DevolucaoCheque";
    public static final String FINANCEIRO = "Financeiro";
    public static final String HISTORICO_BANCARIO = "HistoricoBancario";
    public static final String IMPOSTO = "Imposto";
    public static final String IMPOSTO_FINANCEIRO = "ImpostoFinanceiro";
    public static final String MOVIMENTO_BANCARIO = "MovimentoBancario";
    public static final String NATUREZA = "Natureza";
    public static final String EMPRESA_FINANCEIRO = "EmpresaFinanceiro";
    public static final String PROJETO = "Projeto";
    public static final String RATEIO_REC_DESP = "RateioRecDesp";
    public static final String RELACIONAMENTO_COBRANCA = "RelacionamentoCobranca";
    public static final String RENEGOCIACAO = "Renegociacao";
    public static final String TIPO_OPERACAO = "TipoOperacao";
    public static final String VEICULO = "Veiculo";
    public static final String ARQUIVO_NFE  = "ArquivoNFe";
    public static final String MANIFESTO = "Manifesto";
    public static final String SALDO_BANCARIO = "SaldoBancario";
    /**
     * Here and on the next line, the constant name and its value differ in form. Code that matches
     * entity names must use the string value, not the constant's spelling.
     */
    public static final String EVENTO_NFE = "EventoNotaFiscalEletronica";
    public static final String ACOMPANHAMENTO_EVENTO_NFE = "AcompanhamentoEvento";
    public static final String EVENTO_CTE = "EventoCTe";
    public static final String ARQUIVO_CTE = "ArquivoCTe";
    public static final String RECLASSIFICACAO = "Reclassificacao";
}
