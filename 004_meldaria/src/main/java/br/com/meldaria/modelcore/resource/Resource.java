package br.com.meldaria.modelcore.resource;

/**
 * Um recurso de configura&ccedil;&atilde;o resolvido ou gravado pelo ResourceService: a chave do
 * recurso e o seu conte&uacute;do (em geral um JSON ou XML em texto), que pode ser nulo.
 */
public class Resource {

	private String name;
	private String resource;

	public Resource(String name, String resource) {
		this.name = name;
		this.resource = resource;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}
}
