/*
 * Carries optional parameter values, nested as params inside FiltroExibidosDTO. Every field is a
 * Long or String, so any value not supplied stays null, and each caller decides what null means
 * for it.
 */
package br.com.meldaria.modelcore.homologacao.portal.model;

public class Parametro {

	/**
	 * tipo and tipoObjeto are free strings, not TipoObjetoEnum, so no value is checked against
	 * that enum here.
	 */
	private String tipo;
	private Long id;
	private String descricao;
	private Long parceiro;
	private Long fap;
	private Long produto;
	private String atividade;
	private String tipoObjeto;
	private String base;
	private Long projeto;
	private Long pacote;
	/**
	 * page and lastObject are independent Longs; nothing here relates them or rejects negative
	 * values.
	 */
	private Long page;
	private Long lastObject;

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public Long getParceiro() {
		return parceiro;
	}

	public void setParceiro(Long parceiro) {
		this.parceiro = parceiro;
	}

	public Long getFap() {
		return fap;
	}

	public void setFap(Long fap) {
		this.fap = fap;
	}

	public Long getProduto() {
		return produto;
	}

	public void setProduto(Long produto) {
		this.produto = produto;
	}

	public String getAtividade() {
		return atividade;
	}

	public void setAtividade(String atividade) {
		this.atividade = atividade;
	}

	public String getTipoObjeto() {
		return tipoObjeto;
	}

	public void setTipoObjeto(String tipoObjeto) {
		this.tipoObjeto = tipoObjeto;
	}

	public String getBase() {
		return base;
	}

	public void setBase(String base) {
		this.base = base;
	}

	public Long getProjeto() {
		return projeto;
	}

	public void setProjeto(Long projeto) {
		this.projeto = projeto;
	}

	public Long getPacote() {
		return pacote;
	}

	public void setPacote(Long pacote) {
		this.pacote = pacote;
	}

	public Long getPage() {
		return page;
	}

	public void setPage(Long page) {
		this.page = page;
	}

	public Long getLastObject() {
		return lastObject;
	}

	public void setLastObject(Long lastObject) {
		this.lastObject = lastObject;
	}
}
