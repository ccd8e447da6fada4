/*
 * Holds one search instance's record as a mutable bean with getters and setters and no logic.
 * PesquisaInteligenteRepository returns lists of it for a configuration code.
 */
package br.com.meldaria.modelcore.pesquisainteligente;

import java.math.BigDecimal;

public class InstanciaPesquisaInteligente {
	private BigDecimal codInst;
	private String instancia;
	private String tabela;
	/**
	 * A free String; nothing here limits it to the codes in PesquisaConstants.
	 */
	private String status;
	/**
	 * Code of the owning configuration, the same kind of key the repository's ByCodCfg methods
	 * take.
	 */
	private BigDecimal codCfg;
	private String stackTrace;
	/**
	 * A BigDecimal, the type updateInstanciaPesquisaInteligente takes for a processed-row count.
	 */
	private BigDecimal qtdLinhasProcessadas;
	/**
	 * Kept as text, whereas updateInstanciaPesquisaInteligente takes a start time as a Timestamp.
	 */
	private String dtInicioUltimaSinc;
	
	public BigDecimal getCodInst() {
		return codInst;
	}
	public void setCodInst(BigDecimal codInst) {
		this.codInst = codInst;
	}
	public String getInstancia() {
		return instancia;
	}
	public void setInstancia(String instancia) {
		this.instancia = instancia;
	}
	public String getTabela() {
		return tabela;
	}
	public void setTabela(String tabela) {
		this.tabela = tabela;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public BigDecimal getCodCfg() {
		return codCfg;
	}
	public void setCodCfg(BigDecimal codCfg) {
		this.codCfg = codCfg;
	}
	public String getStackTrace() {
		return stackTrace;
	}
	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}
	public BigDecimal getQtdLinhasProcessadas() {
		return qtdLinhasProcessadas;
	}
	public void setQtdLinhasProcessadas(BigDecimal qtdLinhasProcessadas) {
		this.qtdLinhasProcessadas = qtdLinhasProcessadas;
	}
	public String getDtInicioUltimaSinc() {
		return dtInicioUltimaSinc;
	}
	public void setDtInicioUltimaSinc(String dtInicioUltimaSinc) {
		this.dtInicioUltimaSinc = dtInicioUltimaSinc;
	}	
	
	
}
