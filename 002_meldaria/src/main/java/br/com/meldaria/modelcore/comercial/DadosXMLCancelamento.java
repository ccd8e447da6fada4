/*
 * Read-only view of cancellation data: CNPJ, access key, reason, protocol and protocol timestamp.
 * The fields are protected and have no setters, so only subclasses or same-package code fill them.
 */
package br.com.meldaria.modelcore.comercial;

import java.sql.Timestamp;

public class DadosXMLCancelamento {

	protected String cnpj;
	protected String chave;
	protected String motivo;
	protected String protocolo;
	protected Timestamp dtProtocolo;

	public String getCnpj() {
		return cnpj;
	}

	public String getChave() {
		return chave;
	}

	public String getMotivo() {
		return motivo;
	}

	public String getProtocolo() {
		return protocolo;
	}

	public Timestamp getDtProtocolo() {
		return dtProtocolo;
	}

}
