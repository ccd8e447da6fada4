/*
 * A mutable record of a store package, filled through setters. equals and hashCode read only id,
 * so the other fields can change while an instance sits in a hash set or map. Changing id while it
 * is in such a collection makes lookups miss it.
 */
package br.com.meldaria.modelcore.snkstore.model;

/**
 * Pacote oferecido pela loja: identificador, chave, nome, descrição, autor, parceiro, categoria,
 * banco, tipo, downloads, se é gratuito, se é homologado e o valor. Dois pacotes com o mesmo id
 * são o mesmo pacote.
 */
public class PacoteDTO {
	private String id;
	private String chave;
	private String nome;
	private String descricao;
	private String autor;
	private String nomeParceiro;
	private String categoria;
	private String banco;
	private String tipo;
	/**
	 * The primitive count and price default to 0 and 0.0 when never set. isGratis and homologado
	 * are Boolean objects that stay null until set.
	 */
	private int numDownloads;
	private Boolean isGratis;
	private Boolean homologado;
	private double valor;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getChave() {
		return chave;
	}

	public void setChave(String chave) {
		this.chave = chave;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getDescricao() {
		return descricao;
	}

	public String getAutor() {
		return autor;
	}

	public void setAutor(String autor) {
		this.autor = autor;
	}

	public String getNomeParceiro() {
		return nomeParceiro;
	}

	public void setNomeParceiro(String nomeParceiro) {
		this.nomeParceiro = nomeParceiro;
	}

	public String getCategoria() {
		return categoria;
	}

	public void setCategoria(String categoria) {
		this.categoria = categoria;
	}

	public String getBanco() {
		return banco;
	}

	public void setBanco(String banco) {
		this.banco = banco;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public int getNumDownloads() {
		return numDownloads;
	}

	public void setNumDownloads(int numDownloads) {
		this.numDownloads = numDownloads;
	}

	public Boolean getIsGratis() {
		return isGratis;
	}

	public void setIsGratis(Boolean isGratis) {
		this.isGratis = isGratis;
	}

	public Boolean getHomologado() {
		return homologado;
	}

	public void setHomologado(Boolean homologado) {
		this.homologado = homologado;
	}

	public double getValor() {
		return valor;
	}

	public void setValor(double valor) {
		this.valor = valor;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof PacoteDTO)) {
			return false;
		}
		String otherId = ((PacoteDTO) obj).id;
		// Two instances that both lack an id are equal, which matches hashCode returning 0 for a
		// null id.
		return id == null ? otherId == null : id.equals(otherId);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
