/*
 * Holds values read from one agent record: id, description, status, binary content, descriptor
 * text, inclusion timestamp, notified flag and version. Each field is filled from the column of
 * the same meaning in the constructor and then exposed through plain getters and setters.
 */
package br.com.meldaria.agent;

import br.com.meldaria.jape.vo.DynamicVO;

import java.sql.Timestamp;

public class AgenteInfo {
	private String id;
	private String descricaoAgente;
	private String status;
	private byte[] conteudo;
	private char[] descritor;
	private Timestamp dhInclusao;
	private boolean notificado;
	private String versao;
	
	public AgenteInfo(DynamicVO agenteVO) {
		this.id = agenteVO.asString("ID");
		this.descricaoAgente = agenteVO.asString("DESCRAGENTE");
		this.status = agenteVO.asString("STATUS");
		this.conteudo = agenteVO.asBlob("CONTEUDO");
		// DESCRITOR is the same clob that AgentToReceive parses into an AgentDescriptor.
		this.descritor = agenteVO.asClob("DESCRITOR");
		this.dhInclusao = agenteVO.asTimestamp("DHINC");
		// NOTIFICADO is the column that stopAgent sets to "N".
		this.notificado = agenteVO.asBoolean("NOTIFICADO");
		this.versao = agenteVO.asString("VERSAO");
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getDescricaoAgente() {
		return descricaoAgente;
	}
	public void setDescricaoAgente(String descricaoAgente) {
		this.descricaoAgente = descricaoAgente;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public byte[] getConteudo() {
		return conteudo;
	}
	public void setConteudo(byte[] conteudo) {
		this.conteudo = conteudo;
	}
	public char[] getDescritor() {
		return descritor;
	}
	public void setDescritor(char[] descritor) {
		this.descritor = descritor;
	}
	/**
	 * Exposes dhInclusao, read from the DHINC column.
	 */
	public Timestamp getInclusao() {
		return dhInclusao;
	}
	public void setInclusao(Timestamp inclusao) {
		this.dhInclusao = inclusao;
	}
	public boolean getNotificado() {
		return notificado;
	}
	public void setNotificado(boolean notificado) {
		this.notificado = notificado;
	}
	public String getVersao() {
		return versao;
	}
	public void setVersao(String versao) {
		this.versao = versao;
	}
	
}
