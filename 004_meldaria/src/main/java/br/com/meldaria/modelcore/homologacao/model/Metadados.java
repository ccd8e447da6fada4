package br.com.meldaria.modelcore.homologacao.model;

/**
 * Descrição de uma coluna do resultado de uma rotina do inspetor.
 */
public class Metadados {
	private String name;
	private String description;
	private int order;
	private String userType;

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}
}
