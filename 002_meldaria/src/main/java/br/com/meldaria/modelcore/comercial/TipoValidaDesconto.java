package br.com.meldaria.modelcore.comercial;

/**
 * Discount validation modes 0 to 4. Only 3 and 4 make acceptance depend on a promotion or on
 * confirmation.
 */
public interface TipoValidaDesconto {
    /**
     * Não valida o desconto
     */
    public static final int NAO_VALIDA = 0;
    /**
     * Valida o desconto e o aceita sem nenhum tipo de critica.
     */
    public static final int VALIDA_E_ACEITA = 1;
    /**
     * Valida o desconto e não o aceita em qualquer situação.
     */
    public static final int VALIDA_E_NAO_ACEITA = 2;
    /**
     * Valida o desconto, porem o aceita caso seja uma promoção.
     */
    public static final int VALIDA_E_NAO_ACEITA_EXCETO_PROMOCAO = 3;
    /**
     * Valida o desconto e não o aceita quando em processo de confirmação
     */
    public static final int VALIDA_E_NAO_ACEITA_NA_CONFIRMACAO = 4;
}
