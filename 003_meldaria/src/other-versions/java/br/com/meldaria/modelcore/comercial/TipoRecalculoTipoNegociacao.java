package br.com.meldaria.modelcore.comercial;

/**
 * Values 1 and 2 choose whether the negotiation type is always or never recalculated.
 */
public interface TipoRecalculoTipoNegociacao {
	
	/**
	 * Sempre recalcula o tipo de negociação
	 */
	public static final int SEMPRE_RECALCULA_TIPO_NEGOCIACAO = 1;
	
	/**
	 * Nunca recalcula tipo de negociação
	 */
	public static final int NUNCA_RECALCULA_TIPO_NEGOCIACAO = 2;
	
}
