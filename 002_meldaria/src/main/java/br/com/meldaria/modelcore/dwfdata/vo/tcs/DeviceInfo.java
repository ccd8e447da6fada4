/*
 * Holds request data as plain String fields and can render a subset of them as one
 * semicolon-separated record, either as text or encrypted through a CryptUtil instance. toString
 * joins six of the fields in a fixed order. toEncryptedString feeds that text to the encoder and
 * appends the platform line separator, so successive records can be written one per line.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tcs;

import br.com.meldaria.nfe.util.CryptUtil;

public class DeviceInfo {

	private String codSolicitacao;
	private String id;
	private String codUsuario;
	private String data;
	private String dataLiberacao;
	private String idDestino;
	private String mensagem;
	private String codUsuarioLiberador;
	private String app;
	private String nome;
	
	/**
	 * Each instance creates its own CryptUtil. setEncoder replaces it, and toEncryptedString uses
	 * whichever encoder is set when it is called.
	 */
	CryptUtil encoder = new CryptUtil();

	@Override
	public String toString() {
		// idDestino, mensagem, codUsuarioLiberador and dataLiberacao are left out of the record.
		// An unset field appears as the text null: for example, with id unset the record begins
		// 12;null;7 for codSolicitacao 12 and codUsuario 7.
		return codSolicitacao + ";" + id + ";" + codUsuario + ";" + data + ";" + app + ";" + nome;
	}

	public String toEncryptedString() {
		String eol = System.getProperty("line.separator");
		String encripted = null;

		// If encrypt throws, the stack trace is printed and encripted stays null. The method then
		// returns the text null followed by the line separator instead of throwing.
		try {
			encripted = encoder.encrypt(toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return encripted + eol;
	}

	public String getCodSolicitacao() {
		return codSolicitacao;
	}

	public String getId() {
		return id;
	}

	public String getCodUsuario() {
		return codUsuario;
	}

	public String getData() {
		return data;
	}

	public CryptUtil getEncoder() {
		return encoder;
	}

	public void setCodSolicitacao(String codSolicitacao) {
		this.codSolicitacao = codSolicitacao;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setCodUsuario(String codUsuario) {
		this.codUsuario = codUsuario;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setEncoder(CryptUtil encoder) {
		this.encoder = encoder;
	}

	public String getIdDestino() {
		return this.idDestino;
	}

	public void setIdDestino(String _id) {
		this.idDestino = _id;
	}

	public String getMensagem() {
		return this.mensagem;
	}

	public void setMensagem(String msg) {
		this.mensagem = msg;
	}

	public String getCodUsuarioLiberador() {
		return this.codUsuarioLiberador;
	}

	public void setCodUsuarioLiberador(String cod) {
		this.codUsuarioLiberador = cod;
	}

	public String getDataLiberacao() {
		return this.dataLiberacao;
	}

	public void setDataLiberacao(String dt) {
		this.dataLiberacao = dt;
	}

	public String getApp() {
		return this.app;
	}

	public String getNome() {
		return this.nome;
	}

	public void setApp(String app) {
		this.app = app;

	}

	public void setNome(String texto) {
		this.nome = texto;

	}
}
