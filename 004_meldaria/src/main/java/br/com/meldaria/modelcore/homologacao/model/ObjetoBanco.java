package br.com.meldaria.modelcore.homologacao.model;

import br.com.meldaria.modelcore.homologacao.InspetorModel;

import java.sql.Timestamp;

/**
 * Objeto de banco (procedure, function, view, trigger, ...) enviado ao portal de homologação:
 * nome, tipo, tabela, script, datas, se é válido e se a trigger está ativa, situação e hashcode;
 * id é o do objeto no portal.
 */
public class ObjetoBanco extends InspetorModel {
	private String id;
	private String objetoId;
	private String nome;
	private String tipo;
	private String tabela;
	private String script;
	private Timestamp dhCriacao;
	private String dhModificacao;
	private boolean objValid;
	private boolean trgEnable;
	private StatusObjetoBanco status;
	private String hashcode;

	public String getId() {
		return id;
	}

	public String getObjetoId() {
		return objetoId;
	}

	public void setObjetoId(String objetoId) {
		this.objetoId = objetoId;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public String getTabela() {
		return tabela;
	}

	public void setTabela(String tabela) {
		this.tabela = tabela;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public void setDhCriacao(Timestamp dhCriacao) {
		this.dhCriacao = dhCriacao;
	}

	public void setDhModificacao(String dhModificacao) {
		this.dhModificacao = dhModificacao;
	}

	public void setObjValid(boolean objValid) {
		this.objValid = objValid;
	}

	public void setTrgEnable(boolean trgEnable) {
		this.trgEnable = trgEnable;
	}

	public void setStatus(StatusObjetoBanco status) {
		this.status = status;
	}

	public String getHashcode() {
		return hashcode;
	}

	public void setHashcode(String hashcode) {
		this.hashcode = hashcode;
	}

	/**
	 * Situação do objeto em relação ao que já foi enviado.
	 */
	public static enum StatusObjetoBanco {
		ADICIONAL;
	}
}
