package br.com.meldaria.modelcore.homologacao.portal.model;

import java.io.Serializable;

/**
 * Status of a project, package or object of the certification portal: its id and description. A
 * new item is sent with status 1 and the description filled by the portal.
 */
public class Status implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String descricao;

	public Status() {
	}

	public Status(long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}

	public String getDescricao() {
		return descricao;
	}
}
