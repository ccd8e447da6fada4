/*
 * Accessor contract for one process run. It covers who runs it (user id and name, company code and
 * description, UF value), the period it covers and when it ran, and the result message, progress
 * text and success flag. It also covers a file, an error file and a file name, the global session
 * id, and whether the run has a transaction. getParams has no matching setter, so the
 * implementation supplies the parameters.
 */
package br.com.meldaria.modelcore.util;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Timestamp;

public interface ProcessInfo {

	public void setMsgResult(String msgResult);

	public String getMsgResult();

	public BigDecimal getUserId();

	public void setUserId(BigDecimal userId);

	public void setCodEmpresa(BigDecimal codEmpresa);

	public BigDecimal getCodEmpresa();

	public void setDescEmpresa(String descEmpresa);

	public String getDescEmpresa();

	public void setUf(String uf);

	public String getUf();

	public String getParams();

	public void setProgressMsg(String progressMsg);

	public String getProgressMsg();

	public void setType(String type);

	public String getType();

	public void setDtInicial(Timestamp dtInicial);

	public Timestamp getDtInicial();

	public void setDtFinal(Timestamp dtFinal);

	public Timestamp getDtFinal();

	public void setDtProcessamento(Timestamp dtProcessamento);

	public Timestamp getDtProcessamento();

	public String getNomeUsu();

	public void setNomeUsu(String nomeUsu);

	public void setSuccess(boolean success);

	public boolean isSuccess();

	public void setNomeArquivo(String nomeArquivo);

	public String getNomeArquivo();

	public void setFile(File file);

	public File getFile();

	public void setFileError(File fileError);

	public File getFileError();

	public boolean hasTransaction();

	public void setHasTransaction(boolean hasTransaction);

	public void setGlobalSessionId(String globalSessionId);

	public String getGlobalSessionId();

}
