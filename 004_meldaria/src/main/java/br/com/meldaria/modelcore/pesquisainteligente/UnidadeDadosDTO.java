/*
 * Read-only holder for the status, names, counts, last-sync start time and stack trace of one data
 * unit. Values are set only through the nine-argument constructor and read back through getters.
 * The no-arg constructor leaves every field null.
 */
package br.com.meldaria.modelcore.pesquisainteligente;

import java.math.BigDecimal;

public class UnidadeDadosDTO {
	
	private String status;
	private String nomeInstancia;
	private String nomeTabela;
	private BigDecimal qtdItensTabela;
	private BigDecimal qtdIndex;
	private BigDecimal qtdItensModificados;
	private BigDecimal qtdLinhasProcessadas;
	/**
	 * Kept as text rather than as a date type, so its format is whatever the creator passes in.
	 */
	private String dtInicioUltimaSinc;
	private String stackTrace;
	
	public UnidadeDadosDTO() {}

	public UnidadeDadosDTO(String status, String nomeInstancia, String nomeTabela, BigDecimal qtdItensTabela,
			BigDecimal qtdIndex, BigDecimal qtdItensModificados, BigDecimal qtdLinhasProcessadas, String dtInicioUltimaSinc,
			String stackTrace) {
		this.status = status;
		this.nomeInstancia = nomeInstancia;
		this.nomeTabela = nomeTabela;
		this.qtdItensTabela = qtdItensTabela;
		this.qtdIndex = qtdIndex;
		this.qtdItensModificados = qtdItensModificados;
		this.qtdLinhasProcessadas = qtdLinhasProcessadas;
		this.dtInicioUltimaSinc = dtInicioUltimaSinc;
		this.stackTrace = stackTrace;
	}

	public String getStatus() {
		return status;
	}

	public String getNomeInstancia() {
		return nomeInstancia;
	}

	public String getNomeTabela() {
		return nomeTabela;
	}

	public BigDecimal getQtdItensTabela() {
		return qtdItensTabela;
	}

	public BigDecimal getQtdIndex() {
		return qtdIndex;
	}

	public BigDecimal getQtdItensModificados() {
		return qtdItensModificados;
	}

	public BigDecimal getQtdLinhasProcessadas() {
		return qtdLinhasProcessadas;
	}

	public String getDtInicioUltimaSinc() {
		return dtInicioUltimaSinc;
	}

	public String getStackTrace() {
		return stackTrace;
	}
	
}
