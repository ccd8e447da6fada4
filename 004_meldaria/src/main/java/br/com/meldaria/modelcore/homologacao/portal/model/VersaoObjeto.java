/*
 * Mutable, Serializable record of one object version. It holds a VersaoObjetoId, the content text,
 * an inspector object id and description, an Agente, an OrigemObjetoEnum origin, a hash string, an
 * administrator message, manual options and two version strings. validaCamposObrigatorios and
 * getMensagemValidaCamposObrigatorios walk the same conditions in the same order, one returning a
 * flag and the other the first failing message, so they must be edited together.
 */
package br.com.meldaria.modelcore.homologacao.portal.model;

import java.io.Serializable;

public class VersaoObjeto implements Serializable {
	
	/**
	 * Fixed so that Java serialization does not derive an id from the class shape; stored
	 * instances load only while the field layout stays compatible.
	 */
	private static final long serialVersionUID = 1L;
	
	private VersaoObjetoId id;

	private String conteudo;
	
	private String objetoInspetorId;
	
	private Agente agente;
	
	private OrigemObjetoEnum origem;
	
	private String hashcode;
	
	private String descriacaoObjetoInspetor;
	
	private String mensagemAdministrador;
	
	private String objetoManualOptions;
	
	private String versaoInspetor;
	
	private String versaoSkw;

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

	public String getObjetoInspetorId() {
		return objetoInspetorId;
	}

	public void setObjetoInspetorId(String objetoInspetorId) {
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
	 * An origin is always required. INSPETOR and LOCAL both also need objetoInspetorId, and any
	 * other origin passes with nothing more. Only null fails that check, so an empty id string is
	 * accepted.
	 */
	public Boolean validaCamposObrigatorios() {
		if (this.origem == null) {
			return false;
		}
		if (OrigemObjetoEnum.INSPETOR.equals(this.origem) && this.objetoInspetorId == null) {
			return false;
		}
		if (OrigemObjetoEnum.LOCAL.equals(this.origem) && this.objetoInspetorId == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * For both origins the missing value is objetoInspetorId; only the wording differs, naming an
	 * inspector id for INSPETOR and a local id for LOCAL.
	 */
	public String getMensagemValidaCamposObrigatorios() {
		if (this.origem == null) {
			return "Forma de anexação do conteúdo não informado!";
		}
		if (OrigemObjetoEnum.INSPETOR.equals(this.origem) && this.objetoInspetorId == null) {
			return "Id do objeto inspetor não informado!";
		}
		if (OrigemObjetoEnum.LOCAL.equals(this.origem) && this.objetoInspetorId == null) {
			return "Id do objeto local não informado!";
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

	public String getObjetoManualOptions() {
		return objetoManualOptions;
	}
	
	public void setObjetoManualOptions(String objetoManualOptions) {
		this.objetoManualOptions = objetoManualOptions;
	}

	public String getVersaoInspetor() {
		return versaoInspetor;
	}

	public void setVersaoInspetor(String versaoInspetor) {
		this.versaoInspetor = versaoInspetor;
	}

	public String getVersaoSkw() {
		return versaoSkw;
	}

	public void setVersaoSkw(String versaoSkw) {
		this.versaoSkw = versaoSkw;
	}

}
