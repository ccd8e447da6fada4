/*
 * Holds the immutable outcome of one rule procedure call; the constructor is private, so instances
 * come only from buildFromCaller reading a ProcedureCaller's named outputs.
 */
package br.com.meldaria.modelcore;

import br.com.meldaria.modelcore.util.ProcedureCaller;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

class ResultadoExecucao {
	private final boolean sucesso;
	private final String mensagem;
	private final BigDecimal codUsuLib;
	
	/**
	 * sucesso is true only for exactly "S", so "s" or null count as failure. A null message
	 * becomes empty and a null codUsuLib becomes zero, so the getters never return null.
	 */
	public static ResultadoExecucao buildFromCaller(ProcedureCaller p) {
		boolean sucesso = "S".equals(p.resultAsString("sucesso"));
		String mensagem = StringUtils.getNullAsEmpty(p.resultAsString("mensagem"));
		BigDecimal codUsuLib = BigDecimalUtil.getValueOrZero(p.resultAsBigDecimal("codUsuLib"));
		
		return new ResultadoExecucao(sucesso,mensagem,codUsuLib);
	}

	private ResultadoExecucao(boolean sucesso, String mensagem, BigDecimal codUsuLib) {
		this.sucesso = sucesso;
		this.mensagem = mensagem;
		this.codUsuLib = codUsuLib;
	}

	public boolean isSucesso() {
		return sucesso;
	}

	public String getMensagem() {
		return mensagem;
	}

	public BigDecimal getCodUsuLib() {
		return codUsuLib;
	}
	
	@Override
	public String toString() {
		return String.format("[sucesso: %s, mensagem: \"%s\", codUsuLib: %s]", sucesso, mensagem, codUsuLib);
	}
}
