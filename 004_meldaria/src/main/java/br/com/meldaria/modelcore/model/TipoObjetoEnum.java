/*
 * Lists six object types, each with a display label from getDescricao; the label comes back
 * exactly as written in the constant.
 */
package br.com.meldaria.modelcore.model;

public enum TipoObjetoEnum {
	DASHBOARD				("Dashboard"),
	FORMATADOR_REMESSA		("Formatador remessa"),
	OBJETO_BANCO			("Obejto banco"),
	OBJETO_BASE_MODELO		("Objeto base modelo"),
	RELATORIO				("Relatorio"),
	TELA_ADICIONAL			("Tela adicional");
	
	private String descricao;
	
	private TipoObjetoEnum(String descricao){
		this.descricao = descricao;
	}
	
	public String getDescricao() {
		return this.descricao;
	}
}
