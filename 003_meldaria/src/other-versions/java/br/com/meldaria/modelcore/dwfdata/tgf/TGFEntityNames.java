/*
 * Holds twenty-six String constants, each with a distinct value. Several values match the VO
 * interface names without their suffix, such as Financeiro, EmpresaFinanceiro, Imposto and
 * ImpostoFinanceiro. As interface fields they are implicitly public, static and final. Because
 * they are compile-time constants, they are inlined into every class that reads them, so a changed
 * value reaches a caller only after that caller is recompiled.
 */
package br.com.meldaria.modelcore.dwfdata.tgf;

public interface TGFEntityNames {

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
	/**
	 * This value also matches the getImpostoFinanceiro collection accessor on FinanceiroVO, just
	 * as RATEIO_REC_DESP matches getRateioRecDesp.
	 */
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
	public static final String ARQUIVO_NFE = "ArquivoNFe";

	public static final String SALDO_BANCARIO = "SaldoBancario";
	/**
	 * From here the constant names and their values diverge: EVENTO_NFE holds
	 * EventoNotaFiscalEletronica and ACOMPANHAMENTO_EVENTO_NFE holds AcompanhamentoEvento. Search
	 * by value when tracing where these are used.
	 */
	public static final String EVENTO_NFE = "EventoNotaFiscalEletronica";
	public static final String ACOMPANHAMENTO_EVENTO_NFE = "AcompanhamentoEvento";
	public static final String EVENTO_CTE = "EventoCTe";

}
