package br.com.meldaria.modelcore.gerenciadorobjetos.model;

/**
 * Um par nome/valor do gerenciador de objetos: um objeto do banco e o seu tipo (por exemplo
 * "SNK_PRECO" e "FUNCTION"), ou um campo alterado e o seu valor. Pares com o mesmo nome e o
 * mesmo valor s&atilde;o iguais.
 */
public class ObjetoBancoTipo {

	private String nome;
	private String valor;

	public ObjetoBancoTipo(String nome, String valor) {
		this.nome = nome;
		this.valor = valor;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getValor() {
		return valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ObjetoBancoTipo)) {
			return false;
		}
		ObjetoBancoTipo other = (ObjetoBancoTipo) obj;
		return (nome == null ? other.nome == null : nome.equals(other.nome))
				&& (valor == null ? other.valor == null : valor.equals(other.valor));
	}

	@Override
	public int hashCode() {
		return 31 * (nome == null ? 0 : nome.hashCode()) + (valor == null ? 0 : valor.hashCode());
	}
}
