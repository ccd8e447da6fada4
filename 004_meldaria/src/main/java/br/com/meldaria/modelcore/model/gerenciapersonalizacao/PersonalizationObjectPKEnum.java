/*
 * Maps each personalization object kind to a description text. Only EDI_REMESSA holds two
 * semicolon-separated names, so a reader expecting one name per constant has to split that value.
 */
package br.com.meldaria.modelcore.model.gerenciapersonalizacao;

public enum PersonalizationObjectPKEnum {
	DASHBOARD    		("NUDSB"),
	GADGET       		("NUGDG"),
	TELA_AD       		("NUINSTANCIA"),
	CAMPO_AD       		("NUCAMPO"),
	TABELA_AD       	("NOMETAB"),
	IREPORT      		("NURFE"),
	EMPACOTADOR  		("NUPAC"),
	GERENCIADOR_DE_OBJETOS ("CODRGB"),
	EDI_REMESSA			("MODULO;CODIGO");
	
	private String description;
	
	private PersonalizationObjectPKEnum(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}         
}
