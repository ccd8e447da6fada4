/*
 * Maps short text codes to constants that each carry a readable Portuguese label. The codes are
 * numeric ones such as "1" to "6" and letter ones such as "A1", "E" or "NI". The static lookup
 * turns a received code back into its constant by scanning every value in declaration order.
 */
package br.com.meldaria.modelcore.comercial.nfse.enuns;

public enum NaturezaOperacaoExigibilidade {
    TRIBUTACAO_NO_MUNICIPIO("1", "Tributação no Município"),
    TRIBUTACAO_FORA_DO_MUNICIPIO("2", "Tributação fora do Município"),
    ISENCAO("3", "Isenção"),
    IMUNE_EXPORTACAO("4", "Imune/Exportação"),
    EXIGIBILIDADE_SUSPENSA_POR_DECISAO_JUDICIAL("5", "Exigibilidade suspensa por decisão judicial"),
    EXIGIBILIDADE_SUSPENSA_POR_PROCEDIMENTO_ADMINISTRATIVO("6", "Exigibilidade suspensa por procedimento administrativo"),
    TRIBUTADO_EM_SAO_PAULO_ISENTO("A1", "Tributado em São Paulo, porém Isento"),
    TRIBUTADO_FORA_DE_SAO_PAULO_ISENTO("B1", "Tributado Fora de São Paulo, porém Isento"),
    EXIGIVEL("E", "Exigível"),
    TRIBUTADO_EM_SAO_PAULO_IMUNE("M", "Tributado em São Paulo, porém Imune"),
    TRIBUTADO_FORA_DE_SAO_PAULO_IMUNE("N", "Tributado Fora de São Paulo, porém Imune"),
    NAO_INCIDENCIA("NI", "Não incidência"),
    EXPORTACAO_DE_SERVICOS("P", "Exportação de Serviços"),
    TRIBUTADO_EM_SAO_PAULO_EXIGIBILIDADE_SUSPENSA("V", "Tributado Fora de São Paulo, porém Exigibilidade Suspensa"),
    TRIBUTADO_FORA_DE_SAO_PAULO_EXIGIBILIDADE_SUSPENSA("X", "Tributado em São Paulo, porém Exigibilidade Suspensa"),
    TRIBUTADO_EM_SAO_PAULO("T", "Tributado em São Paulo"),
    TRIBUTADO_FORA_DE_SAO_PAULO("F", "Tributado Fora de São Paulo");

    /**
     * The lookup compares against this code. Every constant here has a different code, so each
     * code resolves to exactly one value.
     */
    private String codigo;
    private String descricao;

    NaturezaOperacaoExigibilidade(String codigo, String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getDescricao() {
        return descricao;
    }

    public static NaturezaOperacaoExigibilidade getNaturezaOperacaoExigibilidade(String codigo) {
        for (NaturezaOperacaoExigibilidade nat : NaturezaOperacaoExigibilidade.values()) {
            // The comparison is exact and case-sensitive, so "a1" or " A1" finds nothing. A null
            // argument never equals a code, so it falls through to the null return like any
            // unknown code.
            if (nat.getCodigo().equals(codigo)) {
                return nat;
            }
        }
        return null;
    }
}
