/*
 * Declares a contract for describing a processing run: its result and progress messages, the user
 * and company, a start, end and processing timestamp, a success flag, input and error files, and a
 * transaction flag. Only accessors are declared, so each implementation chooses how values are
 * stored and whether any call order matters.
 */
package br.com.meldaria.modelcore.util;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Timestamp;

@SuppressWarnings("all")
public interface ProcessInfo {

	public void setMsgResult(final String msg);

	public String getMsgResult();

	public BigDecimal getUserId();

	public void setUserId(BigDecimal userId);

	public void setCodEmpresa(BigDecimal codEmpresa);

	public BigDecimal getCodEmpresa();

	public void setDescEmpresa(String descEmpresa);

	public String getDescEmpresa();

	public void setUf(String uf);

	public String getUf();

	/**
	 * getParams has no matching setter here, so the params value can only come from the
	 * implementation.
	 */
	public String getParams();

	public void setProgressMsg(String progressMsg);

	public String getProgressMsg();

	public void setType(String type);

	public String getType();

	// Início, fim período e criação da mensagem de processamento
	public void setDtInicial(Timestamp dtInicial);

	public Timestamp getDtInicial();

	public void setDtFinal(Timestamp dtFinal);

	public Timestamp getDtFinal();

	public void setDtProcessamento(Timestamp dtProcessamento);

	public Timestamp getDtProcessamento();

	public String getNomeUsu();

	public void setNomeUsu(String nomeUsu);

	public void setSuccess(boolean ok);

	public boolean isSuccess();

	public void setNomeArquivo(String nomeArquivo);

	public String getNomeArquivo();

	public void setFile(File arquivo);

	public File getFile();

	public void setFileError(File arquivo);

	public File getFileError();

	/**
	 * This accessor pairs with setHasTransaction.
	 */
	public boolean hasTransaction();

	public void setHasTransaction(boolean hasTransaction);

}
