/*
 * Carries a loose set of optional filter values: a tipo string, the Long ids parceiro, fap,
 * produto, projeto and pacote, the texts atividade, tipoObjeto and base, plus an id, a descricao
 * and a page number. Every field is a boxed type or String with no default, so an unset value
 * reads as null rather than zero or empty. No setter checks its input.
 */
package br.com.meldaria.modelcore.model;

public class Parametro {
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
   * Boxed Long with no range check, so null, zero and negative page values are all stored as
   * given.
   */
  private Long page;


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
}
