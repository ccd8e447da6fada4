package br.com.meldaria.modelcore.comercial;

/**
 * Tipos de tabela de preço possíveis.
 */
public class TipoTabelaPreco {

    /**
     * REGIAO and PERFIL sit at 1000 and above, outside the 0–10 range used by the specific table
     * types.
     */
    public static final int REGIAO = 1000;
    public static final int PERFIL = 1001;

    /**
     * Preço único.
     */
    public static final int UNICA = 0;

    /**
     * Preço por região / região vendedor
     */
    public static final int REGIAO_VENDEDOR = 1;

    /**
     * Preço por região / região cliente
     */
    public static final int REGIAO_PARCEIRO = 2;

    /**
     * Preço por perfil / perfil parceiro
     */
    public static final int PERFIL_PARCEIRO = 3;

    /**
     * Preço por parceiro
     */
    public static final int PARCEIRO = 4;

    /**
     * Preço por Tipo de negociação
     */
    public static final int TIPO_NEGOCIACAO = 5;

    /**
     * Preço por parceiro e local de origem
     */
    public static final int LOCAL = 6;

    /**
     * Values 7 to 9 have labels only in getDescricao.
     */
    public static final int TIPO_NEGOCIACAO_VENDEDOR = 7;

    public static final int PARCEIRO_TIPO_NEGOCIACAO_VENDENDOR = 8;

    public static final int PARCEIRO_EMPRESA = 9;

    /**
     * Precificação pela operação da nota
     */
    public static final int PRECIFICACAO_PELA_TOP = 10;

    /**
     * Maps every constant to its label. Any other int, including negatives, yields Desconhecido
     * rather than null. Case labels must stay unique, so new constants need unused values.
     */
    public static String getDescricao(int tipo) {
        switch (tipo) {
            case UNICA:
                return "Única";
            case REGIAO_VENDEDOR:
                return "Região do Venedor";
            case REGIAO_PARCEIRO:
                return "Região do Parceiro";
            case PERFIL_PARCEIRO:
                return "Perfil do Parceiro";
            case PARCEIRO:
                return "Parceiro";
            case TIPO_NEGOCIACAO:
                return "Tipo de Negociação";
            case LOCAL:
                return "Local";
            case TIPO_NEGOCIACAO_VENDEDOR:
                return "Tipo de Negociação / Vendedor";
            case PARCEIRO_TIPO_NEGOCIACAO_VENDENDOR:
                return "Parceiro/Tipo de Negociação/Vendedor";
            case PARCEIRO_EMPRESA:
                return "Parceiro/Empresa";
            case PRECIFICACAO_PELA_TOP:
                return "Tipo de Operação";
            case REGIAO:
                return "Região";
            case PERFIL:
                return "Perfil";
        }

        return "Desconhecido";

    }
}
