/*
 * A mutable ProcessInfo bean holding user, company, UF, date range, processing time, result and
 * progress messages, a success flag, a file name, two File references and a transaction flag.
 * Nearly every accessor is synchronized on the instance, so one thread can update progress or
 * result while another reads it. The four File accessors are the exception. toString, hashCode and
 * equals are built by reflection over all fields.
 */
package br.com.meldaria.modelcore.util;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class DefaultProcessInfo implements ProcessInfo {
	/**
	 * Public formatter with the day/month/year hour:minute:second pattern. It is accessed
	 * directly, not through the synchronized methods.
	 */
	public SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	/**
	 * The defaults are zero for userId, -1 for codEmpresa, the epoch (0 ms) for the three
	 * timestamps instead of null, and true for success. A fresh instance therefore reports success
	 * until setSuccess(false) is called.
	 */
	private BigDecimal userId = BigDecimal.ZERO;
	private String nomeUsu;
	private BigDecimal codEmpresa = new BigDecimal(-1);
	private String descEmpresa;
	private String uf;
	private Timestamp dtInicial = new Timestamp(0L);
	private Timestamp dtFinal = new Timestamp(0L);
	private Timestamp dtProcessamento = new Timestamp(0L);
	private String msgResult;
	private String progressMsg;
	private String type;
	private boolean success = true;
	private String nomeArquivo;
	private File file;
	private File fileError;
	private boolean hasTransaction = false;

	public synchronized void setMsgResult(String msgResult) {
		this.msgResult = msgResult;
	}

	public synchronized String getMsgResult() {
		return this.msgResult;
	}

	public synchronized BigDecimal getUserId() {
		return this.userId;
	}

	public synchronized void setUserId(BigDecimal userId) {
		this.userId = userId;
	}

	public synchronized void setType(String type) {
		this.type = type;
	}

	public synchronized String getType() {
		return this.type;
	}

	public synchronized void setDtInicial(Timestamp dtInicial) {
		this.dtInicial = dtInicial;
	}

	public synchronized Timestamp getDtInicial() {
		return this.dtInicial;
	}

	public synchronized void setDtFinal(Timestamp dtFinal) {
		this.dtFinal = dtFinal;
	}

	public synchronized Timestamp getDtFinal() {
		return this.dtFinal;
	}

	/**
	 * Always returns an empty string; no field is involved.
	 */
	public synchronized String getParams() {
		return "";
	}

	public synchronized void setProgressMsg(String msg) {
		this.progressMsg = msg;
	}

	public synchronized String getProgressMsg() {
		return this.progressMsg;
	}

	/**
	 * Reflection covers every field, including formato and both File references.
	 */
	public synchronized String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

	/**
	 * The hash is derived from all fields, so it changes whenever a setter runs. An instance held
	 * in a hash-based collection must not be mutated.
	 */
	public synchronized int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

	/**
	 * Compares all fields by reflection and locks only this instance, not obj.
	 */
	public synchronized boolean equals(Object obj) {
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	@Override
	public synchronized boolean isSuccess() {
		return this.success;
	}

	@Override
	public synchronized void setSuccess(boolean success) {
		this.success = success;
	}

	@Override
	public synchronized boolean hasTransaction() {
		return this.hasTransaction;
	}

	@Override
	public synchronized void setHasTransaction(boolean hasTransaction) {
		this.hasTransaction = hasTransaction;
	}

	@Override
	public synchronized BigDecimal getCodEmpresa() {
		return codEmpresa;
	}

	@Override
	public synchronized void setCodEmpresa(BigDecimal codEmpresa) {
		this.codEmpresa = codEmpresa;
	}

	public synchronized String getUf() {
		return uf;
	}

	public synchronized void setUf(String uf) {
		this.uf = uf;
	}

	public synchronized String getDescEmpresa() {
		return descEmpresa;
	}

	public synchronized void setDescEmpresa(String descEmpresa) {
		this.descEmpresa = descEmpresa;
	}

	public synchronized String getNomeUsu() {
		return nomeUsu;
	}

	public synchronized void setNomeUsu(String nomeUsu) {
		this.nomeUsu = nomeUsu;
	}

	public synchronized void setDtProcessamento(Timestamp dtProcessamento) {
		this.dtProcessamento = dtProcessamento;
	}

	public synchronized Timestamp getDtProcessamento() {
		return dtProcessamento;
	}

	public synchronized String getNomeArquivo() {
		return nomeArquivo;
	}

	public synchronized void setNomeArquivo(String nomeArquivo) {
		this.nomeArquivo = nomeArquivo;
	}

	@Override
	public void setFile(File file) {
		this.file = file;
	}

	@Override
	public File getFile() {
		return this.file;
	}

	@Override
	public void setFileError(File file) {
		this.fileError = file;
	}

	@Override
	public File getFileError() {
		return this.fileError;
	}
}
