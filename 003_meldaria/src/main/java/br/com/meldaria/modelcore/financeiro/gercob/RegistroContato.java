/*
 * Serializable record of a collection contact: contact and occurrence codes, a comment, a status
 * text, an expected payment date and a next-call date. It has only paired getters and setters with
 * no checks, so each field holds whatever was last set and is null by default.
 */
package br.com.meldaria.modelcore.financeiro.gercob;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

public class RegistroContato implements Serializable {

	private java.math.BigDecimal codContato;
	private java.math.BigDecimal codOcorrencia;
	private String comentario;
	/**
	 * Free-text status; no set of allowed values is enforced here.
	 */
	private String situacao;
	private java.sql.Timestamp previsaoPgto;
	private java.sql.Timestamp proxChamada;

	public void setCodContato(BigDecimal codContato) {
		this.codContato = codContato;
	}

	public BigDecimal getCodContato() {
		return codContato;
	}

	public void setCodOcorrencia(BigDecimal codOcorrencia) {
		this.codOcorrencia = codOcorrencia;
	}

	public BigDecimal getCodOcorrencia() {
		return codOcorrencia;
	}

	public void setComentario(String comentario) {
		this.comentario = comentario;
	}

	public String getComentario() {
		return comentario;
	}

	public void setPrevisaoPgto(Timestamp previsaoPgto) {
		this.previsaoPgto = previsaoPgto;
	}

	public Timestamp getPrevisaoPgto() {
		return previsaoPgto;
	}

	public void setProxChamada(Timestamp proxChamada) {
		this.proxChamada = proxChamada;
	}

	public Timestamp getProxChamada() {
		return proxChamada;
	}

	public void setSituacao(String situacao) {
		this.situacao = situacao;
	}

	public String getSituacao() {
		return situacao;
	}
}
