/*
 * Holds the mutable state of one process run, implementing ProcessInfo: user and company identity,
 * start, end and processing timestamps, result and progress messages, a success flag, file handles
 * and a global session id. Nearly every accessor is synchronized on the instance, so a value set
 * by one thread is seen by another thread that reads it through the same object.
 */
package br.com.meldaria.modelcore.util;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class DefaultProcessInfo implements ProcessInfo
{
	/**
	 * The pattern gives a two-digit day, a two-digit month and a four-digit year, then 24-hour
	 * time to the second.
	 */
	public SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	/**
	 * Defaults: user id zero, company code -1, and each timestamp at zero milliseconds from the
	 * epoch, so an unset value is not null.
	 */
	private BigDecimal userId = BigDecimal.ZERO;
	private String nomeUsu;
	private BigDecimal codEmpresa = new BigDecimal(-1);
	private String descEmpresa;
	private String uf;
	private Timestamp dtInicial = new Timestamp(0);
	private Timestamp dtFinal = new Timestamp(0);
	private Timestamp dtProcessamento = new Timestamp(0);
	private String msgResult;
	private String progressMsg;
	private String type;
	/**
	 * A run counts as successful until setSuccess(false) is called.
	 */
	private boolean success = true;
	private String nomeArquivo;
	private File file;
	private File fileError;
	private boolean hasTransaction = false;
	private String globalSessionId;

	public synchronized void setMsgResult(String msgResult)
	{
		this.msgResult = msgResult;
	}

	public synchronized String getMsgResult()
	{
		return msgResult;
	}

	public synchronized BigDecimal getUserId()
	{
		return userId;
	}

	public synchronized void setUserId(BigDecimal userId)
	{
		this.userId = userId;
	}

	public synchronized void setType(String type)
	{
		this.type = type;
	}

	public synchronized String getType()
	{
		return this.type;
	}

	public synchronized void setDtInicial(Timestamp dtInicial)
	{
		this.dtInicial = dtInicial;
	}

	public synchronized Timestamp getDtInicial()
	{
		return this.dtInicial;
	}

	public synchronized void setDtFinal(Timestamp dtFinal)
	{
		this.dtFinal = dtFinal;
	}

	public synchronized Timestamp getDtFinal()
	{
		return this.dtFinal;
	}

	public synchronized String getParams()
	{
		// Always returns an empty string; the instance keeps no parameters.
		return "";
	}

	public synchronized void setProgressMsg(String progressMsg)
	{
		this.progressMsg = progressMsg;
	}

	public synchronized String getProgressMsg()
	{
		return this.progressMsg;
	}

	@Override
	public synchronized String toString()
	{
		// The reflection builder reads every field, including the formatter and any files.
		return ToStringBuilder.reflectionToString(this);
	}

	@Override
	public synchronized int hashCode()
	{
		// hashCode and equals compare all fields reflectively, so two instances are equal only
		// when every field matches, and the hash changes whenever a setter changes any field.
		return HashCodeBuilder.reflectionHashCode(this);
	}

	@Override
	public synchronized boolean equals(Object obj)
	{
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	public synchronized boolean isSuccess()
	{
		return success;
	}

	public synchronized void setSuccess(boolean success)
	{
		this.success = success;
	}

	/**
	 * Named hasTransaction rather than isHasTransaction, so bean introspection does not see it as
	 * a property getter.
	 */
	public synchronized boolean hasTransaction()
	{
		return hasTransaction;
	}

	public synchronized void setHasTransaction(boolean hasTransaction)
	{
		this.hasTransaction = hasTransaction;
	}

	public synchronized BigDecimal getCodEmpresa()
	{
		return codEmpresa;
	}

	public synchronized void setCodEmpresa(BigDecimal codEmpresa)
	{
		this.codEmpresa = codEmpresa;
	}

	public synchronized String getUf()
	{
		return uf;
	}

	public synchronized void setUf(String uf)
	{
		this.uf = uf;
	}

	public synchronized String getDescEmpresa()
	{
		return descEmpresa;
	}

	public synchronized void setDescEmpresa(String descEmpresa)
	{
		this.descEmpresa = descEmpresa;
	}

	public synchronized String getNomeUsu()
	{
		return nomeUsu;
	}

	public synchronized void setNomeUsu(String nomeUsu)
	{
		this.nomeUsu = nomeUsu;
	}

	public synchronized void setDtProcessamento(Timestamp dtProcessamento)
	{
		this.dtProcessamento = dtProcessamento;
	}

	public synchronized Timestamp getDtProcessamento()
	{
		return dtProcessamento;
	}

	public synchronized String getNomeArquivo()
	{
		return nomeArquivo;
	}

	public synchronized void setNomeArquivo(String nomeArquivo)
	{
		this.nomeArquivo = nomeArquivo;
	}

	/**
	 * These file accessors, and the error-file pair below, are not synchronized, unlike the other
	 * accessors.
	 */
	public void setFile(File file)
	{
		this.file = file;

	}

	public File getFile()
	{
		return this.file;
	}

	@Override
	public void setFileError(File fileError) {
		this.fileError = fileError;
	}

	@Override
	public File getFileError() {
		return this.fileError;
	}

	@Override
	public synchronized String getGlobalSessionId() {
		return globalSessionId;
	}

	@Override
	public synchronized void setGlobalSessionId(String globalSessionId) {
		this.globalSessionId = globalSessionId;
	}
}
