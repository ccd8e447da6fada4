/*
 * Lists eleven personalization object types, each labelled with a short code and a name. The
 * hyphen is written both with and without spaces around it, so splitting a label needs trimming.
 */
package br.com.meldaria.modelcore.model.gerenciapersonalizacao;

public enum PersonalizationObjectTypeEnum {
	DASHBOARD            ("DB-Construtor de Dashboard"), 
	GADGET               ("GD-Construtor de Componentes de BI"), 
	TELA_AD              ("CT-Construtor de Telas"),
	TABELA_AD            ("TA-Tabelas Adicionais"),
	IREPORT              ("RF-Relatórios Formatados"),
	EMPACOTADOR          ("EM-Empacotador"),
	CAMPO_AD             ("CA-Campos Adicionais"),
	/**
	 * The name here differs from PersonalizationObjectPKEnum, and EDI_RETORNO and
	 * ABA_PERSONALIZADA have no counterpart there, so matching by name() fails for these three.
	 */
	GERENCIADOR_DE_OBJ   ("GO - Gerenciador de Objetos"),
	EDI_REMESSA			 ("FO - Formatador Remessa"),
	EDI_RETORNO          ("ER - EDI Retorno"),
	ABA_PERSONALIZADA    ("AP - Aba Personalizada Pelo Usuário");

	private String description;
	
	private PersonalizationObjectTypeEnum(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}                
}
