/*
 * Lists the kinds of filter on offer, each paired with a Portuguese label that getDescricao
 * returns for display.
 */
package br.com.meldaria.modelcore.fap.model.dto;

public enum TipoFiltroEnum {
    STATUS_OBJETO("Status objeto"),
    STATUS_PROJETO("Status projeto"),
    STATUS_PACOTE("Status pacote"),
    PRODUTO_FAP("Produtos da FAP"),
    PROCESSOS("Processos"),
    SUB_PROCESSOS("Sub processos"),
    PARCEIRO("Parceiro"),
    PROJETO("Projeto"),
    PACOTE("Pacote"),
    OBJETO("Objeto"),
    AGENTE("Agente"),;

    /**
     * Set once by the constructor and never changed afterwards.
     */
    private String descricao;

    TipoFiltroEnum(String descricao){
        this.descricao = descricao;
    }

    public String getDescricao(){
        return descricao;
    }
}
