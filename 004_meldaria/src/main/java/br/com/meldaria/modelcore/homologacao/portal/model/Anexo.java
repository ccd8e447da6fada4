package br.com.meldaria.modelcore.homologacao.portal.model;

import java.io.Serializable;

/**
 * File attached to a project, package or object of the certification portal: name, content, content
 * type, size (as text, in bytes) and description.
 */
public class Anexo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String nome;
	private byte[] arquivo;
	private String contentType;
	private String tamanho;
	private String descricao;

	public Anexo() {
	}

	public Anexo(String nome, byte[] arquivo, String contentType, String tamanho, String descricao) {
		this.nome = nome;
		this.arquivo = arquivo;
		this.contentType = contentType;
		this.tamanho = tamanho;
		this.descricao = descricao;
	}
}
