package br.com.meldaria.modelcore.comercial;

/**
 * Integer modes 0 to 2 for repricing products by negotiation type.
 */
public interface TipoRecalculoTipoNegociacao {

    public static final int SOMENTE_ITENS_QTD_TIPO_NEGOCIACAO = 0;

    /**
     * Sempre recalcula o preço do produto pelo tipo de negociação.
     **/
    public static final int SEMPRE_RECALCULA_TIPO_NEGOCIACAO = 1;

    /**
     * Nunca recalcula o preço do produto pelo tipo de negociação.
     **/
    public static final int NUNCA_RECALCULA_TIPO_NEGOCIACAO = 2;

}
