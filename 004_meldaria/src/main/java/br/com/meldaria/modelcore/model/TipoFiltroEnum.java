/*
 * Lists the eight kinds of filter, each paired with a Portuguese label that getDescricao returns
 * for display.
 */
package br.com.meldaria.modelcore.model;

public enum TipoFiltroEnum {
	STATUS_OBJETO 		("Status objeto"),
	STATUS_PROJETO 		("Status projeto"),
	STATUS_PACOTE 		("Status pacote"),
	PARCEIRO	  		("Parceiro"),
	PRODUTO_FAP   		("Produtos da FAP"),
	PROCESSOS     		("Processos"),
	SUB_PROCESSOS 		("Sub processos"),
	TIPO_OBJETO   		("Tipo de objeto");
	
	/**
	 * Set once by the constructor and never changed afterwards.
	 */
	private String descricao;
	
	private TipoFiltroEnum(String descricao){
		this.descricao = descricao;
	}
	
	public String getDescricao() {
		return this.descricao;
	}	
}
