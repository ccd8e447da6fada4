/*
 * Holds one stored agent record (id, description, status, binary content, descriptor text,
 * inclusion time, notified flag and version), filled by setters or read from a DynamicVO row.
 * Column names are computed at run time, alternating between AgentToReceive.decodeString and
 * Agent.decryptString. Since decodeString keys on its caller, its results here depend on this
 * constructor.
 */
package br.com.meldaria.agent;

import br.com.meldaria.jape.vo.DynamicVO;

import java.sql.Timestamp;

public class AgenteInfo {
	/**
	 * Kept as the char array returned by asClob, whereas AgentToReceive wraps its asClob result in
	 * a String before parsing.
	 */
	private char[] descritor;
	private String id;
	private Timestamp inclusao;
	private String status;
	private byte[] conteudo;
	private String descricaoAgente;
	private boolean notificado;
	private String versao;
	
	public String getVersao() {
		return versao;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getId() {
		return id;
	}

	public void setDescritor(char[] descritor) {
		this.descritor = descritor;
	}
	
	public String getStatus() {
		return status;
	}

	public void setNotificado(final boolean notificado) {
		this.notificado = notificado;
	}

	public void setDescricaoAgente(final String descricaoAgente) {
		this.descricaoAgente = descricaoAgente;
	}
	
	public char[] getDescritor() {
		return descritor;
	}

	public void setConteudo(final byte[] conteudo) {
		this.conteudo = conteudo;
	}

	public AgenteInfo(DynamicVO row) {
		this.id = row.asString(AgentToReceive.decodeString(""));
		this.descricaoAgente = row.asString(Agent.decryptString(""));
		this.status = row.asString(AgentToReceive.decodeString(""));
		this.conteudo = row.asBlob(Agent.decryptString(""));
		this.descritor = row.asClob(AgentToReceive.decodeString(""));
		this.inclusao = row.asTimestamp(Agent.decryptString(""));
		this.notificado = row.asBoolean(AgentToReceive.decodeString(""));
		this.versao = row.asString(Agent.decryptString(""));
		
	}

	public boolean getNotificado() {
		return notificado;
	}
	
	public Timestamp getInclusao() {
		return inclusao;
	}
	public void setId(String id) {
		this.id = id;
		
	}
	public void setVersao(String versao) {
		this.versao = versao;		
	}
	public void setInclusao(final Timestamp inc) {
		this.inclusao = inc;
		
	}
	
	public String getDescricaoAgente() {
		return descricaoAgente;
	}

	public byte[] getConteudo() {
		return conteudo;
	}
}
