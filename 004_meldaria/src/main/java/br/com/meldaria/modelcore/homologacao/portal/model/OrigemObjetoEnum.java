/*
 * Lists three object origins, each with a fixed readable description returned by getDescricao.
 */
package br.com.meldaria.modelcore.homologacao.portal.model;

public enum OrigemObjetoEnum {
    LOCAL("Base local"),
    INSPETOR("Inspetor"),
    MANUAL("Manual");

    private String descricao;

    OrigemObjetoEnum(String descricao) {
        this.descricao = descricao;
    }

    public String getDescricao() {
        return descricao;
    }
}
