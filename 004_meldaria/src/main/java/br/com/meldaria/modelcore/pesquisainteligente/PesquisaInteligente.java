/*
 * Holds the search server configuration as a mutable bean: code, protocol, host, port,
 * credentials, activity flag, sync cron expression and status. A plain accessor reads or writes
 * each of these, except status, which can be set but has no getter here.
 */
package br.com.meldaria.modelcore.pesquisainteligente;

import java.math.BigDecimal;

/**
 * Configuração da pesquisa inteligente (servidor de busca): código, protocolo, servidor, porta,
 * usuário e senha, se está ativa, a expressão cron da sincronização e a situação.
 */
public class PesquisaInteligente {
	private BigDecimal codCfg;
	private String protocol;
	private String host;
	/**
	 * The port is kept as text, so nothing here checks its range or format, and callers get back
	 * exactly the string they set.
	 */
	private String port;
	private String user;
	/**
	 * The password is held and returned as given, in a plain String field.
	 */
	private String password;
	/**
	 * ativo is free text, and this class does not limit it to any set of values.
	 */
	private String ativo;
	private String cron;
	private String status;

	public BigDecimal getCodCfg() {
		return codCfg;
	}

	public void setCodCfg(BigDecimal codCfg) {
		this.codCfg = codCfg;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAtivo() {
		return ativo;
	}

	public void setAtivo(String ativo) {
		this.ativo = ativo;
	}

	public String getCron() {
		return cron;
	}

	public void setCron(String cron) {
		this.cron = cron;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
