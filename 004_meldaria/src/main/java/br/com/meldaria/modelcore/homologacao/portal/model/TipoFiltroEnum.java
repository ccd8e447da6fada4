/*
 * Filter kinds, each tied to a display label set in its constructor and read through getDescricao;
 * no method changes a label after construction.
 */
package br.com.meldaria.modelcore.homologacao.portal.model;

public enum TipoFiltroEnum {

	STATUS_OBJETO ("Status objeto"),
	STATUS_PROJETO ("Status projeto"),
	STATUS_PACOTE ("Status pacote"),
	PARCEIRO ("Parceiro"),
	PRODUTO_FAP ("Produtos da FAP"),
	PROCESSOS ("Processos"),
	SUB_PROCESSOS ("Sub processos"),
	TIPO_OBJETO ("Tipo de objeto"),

	AGENTE ("Agente"),

	PROJETO ("Projeto"),

	PACOTE ("Pacote"),

	OBJETO ("Objeto");
	
	private String descricao;
	
	TipoFiltroEnum(String descricao) {
		this.descricao = descricao;
	}

	public String getDescricao() {
		return descricao;
	}
	
}
