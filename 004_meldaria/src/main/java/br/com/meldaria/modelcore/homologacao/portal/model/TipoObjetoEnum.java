/*
 * Object types, each paired with a fixed display label passed to its constructor and returned
 * unchanged by getDescricao.
 */
package br.com.meldaria.modelcore.homologacao.portal.model;

public enum TipoObjetoEnum {

	DASHBOARD ("Dashboard"),
	FORMATADOR_REMESSA ("Formatador remessa"),
	OBJETO_BANCO ("Obejto banco"),
	OBJETO_BASE_MODELO ("Objeto base modelo"),
	RELATORIO ("Relatorio"),
	TELA_ADICIONAL ("Tela adicional");
	
	
	private String descricao;
	
	TipoObjetoEnum(String descricao) {
		this.descricao = descricao;
	}

	public String getDescricao() {
		return descricao;
	}
	
}
