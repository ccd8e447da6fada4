/*
 * Describes one stored version of an object: its composite id, content, hash, agent, where the
 * content came from, and messages. The origin decides which further field is required.
 * validaCamposObrigatorios and getMensagemValidaCamposObrigatorios walk the same checks, so the
 * boolean and the message agree.
 */
package br.com.meldaria.modelcore.model;

import br.com.meldaria.modelcore.homologacao.portal.model.VersaoObjetoId;

import java.io.Serializable;

public class VersaoObjeto implements Serializable {
	private static final long serialVersionUID = 1L;
	private VersaoObjetoId id;
	private String conteudo;
	private Long objetoInspetorId;
	private Agente agente;
	private OrigemObjetoEnum origem;
	/**
	 * Stored as a string set by the caller; nothing here computes it from conteudo.
	 */
	private String hashcode;
	private String descriacaoObjetoInspetor;
	private String mensagemAdministrador;

	public VersaoObjeto(){

	}

	public VersaoObjetoId getId() {
		return id;
	}

	public void setId(VersaoObjetoId id) {
		this.id = id;
	}

	public String getConteudo() {
		return conteudo;
	}

	public void setConteudo(String conteudo) {
		this.conteudo = conteudo;
	}

	public Long getObjetoInspetorId() {
		return objetoInspetorId;
	}

	public void setObjetoInspetorId(Long objetoInspetorId) {
		this.objetoInspetorId = objetoInspetorId;
	}

	public Agente getAgente() {
		return agente;
	}

	public void setAgente(Agente agente) {
		this.agente = agente;
	}

	public String getHashcode() {
		return hashcode;
	}

	public void setHashcode(String hashcode) {
		this.hashcode = hashcode;
	}

	/**
	 * Fails when origem is null, and for INSPETOR or LOCAL when objetoInspetorId is null; an
	 * origin other than these two passes with no further check. Example: origem LOCAL with
	 * objetoInspetorId 7 returns true.
	 */
	public Boolean validaCamposObrigatorios() {
		if (this.origem == null) {
			return false;
		} else {
			if (OrigemObjetoEnum.INSPETOR.equals(this.origem) && this.objetoInspetorId == null) {
				return false;
			}
			if (OrigemObjetoEnum.LOCAL.equals(this.origem) && this.objetoInspetorId == null) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Mirrors validaCamposObrigatorios branch by branch. The two origins share the same id check
	 * but give different messages, and an empty string means the version is valid.
	 */
	public String getMensagemValidaCamposObrigatorios() {
		if (this.origem == null) {
			return "Forma de anexação do conteúdo não informado!";
		} else {
			if (OrigemObjetoEnum.INSPETOR.equals(this.origem) && this.objetoInspetorId == null) {
				return "Id do objeto inspetor não informado!";
			}
			if (OrigemObjetoEnum.LOCAL.equals(this.origem) && this.objetoInspetorId == null) {
				return "Id do objeto local não informado!";
			}
		}
		return "";
	}

	public OrigemObjetoEnum getOrigem() {
		return origem;
	}

	public void setOrigem(OrigemObjetoEnum origem) {
		this.origem = origem;
	}

	public String getDescriacaoObjetoInspetor() {
		return descriacaoObjetoInspetor;
	}

	public void setDescriacaoObjetoInspetor(String descriacaoObjetoInspetor) {
		this.descriacaoObjetoInspetor = descriacaoObjetoInspetor;
	}

	public String getMensagemAdministrador() {
		return mensagemAdministrador;
	}

	public void setMensagemAdministrador(String mensagemAdministrador) {
		this.mensagemAdministrador = mensagemAdministrador;
	}

}
