/*
 * Plain mutable holder for one buffered log entry: insert timestamp, user code, server addresses
 * and port, a short key and the message text, with a getter and setter per field and no
 * validation.
 */
package br.com.meldaria.modelcore.log;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class LogId {
	private Timestamp dhInsert;
	private BigDecimal codUsu;
	private String ipServidor;
	private Integer portaServidor;
	/**
	 * LogIdUtils cuts this key to 50 characters before storing it, while the message in msgLog is
	 * kept at full length.
	 */
	private String chave;
	private String msgLog;
	
	public Timestamp getDhInsert() {
		return dhInsert;
	}
	public void setDhInsert(Timestamp dhInsert) {
		this.dhInsert = dhInsert;
	}
	public BigDecimal getCodUsu() {
		return codUsu;
	}
	public void setCodUsu(BigDecimal codUsu) {
		this.codUsu = codUsu;
	}
	public String getIpServidor() {
		return ipServidor;
	}
	public void setIpServidor(String ipServidor) {
		this.ipServidor = ipServidor;
	}
	public Integer getPortaServidor() {
		return portaServidor;
	}
	public void setPortaServidor(Integer portaServidor) {
		this.portaServidor = portaServidor;
	}
	public String getChave() {
		return chave;
	}
	public void setChave(String chave) {
		this.chave = chave;
	}
	public String getMsgLog() {
		return msgLog;
	}
	public void setMsgLog(String msgLog) {
		this.msgLog = msgLog;
	}
}
