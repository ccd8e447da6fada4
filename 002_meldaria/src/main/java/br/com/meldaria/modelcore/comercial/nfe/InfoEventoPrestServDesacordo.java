/*
 * Mutable holder for the data of one event tied to a CT-e key: company, chaveCTe, sequence,
 * observation, user and originating screen. The accessors assign and return references without
 * validation, so any field never set stays null.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import java.math.BigDecimal;

public class InfoEventoPrestServDesacordo {
	
	private BigDecimal codEmp;
	/**
	 * Kept exactly as given; no length or format check happens here.
	 */
	private String chaveCTe;
	private BigDecimal sequencia;
	private String observacao;
	private BigDecimal codUsu;
	private String telaOrigem;
	
	public BigDecimal getCodEmp() {
		return codEmp;
	}
	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}
	public String getChaveCTe() {
		return chaveCTe;
	}
	public void setChaveCTe(String chaveCTe) {
		this.chaveCTe = chaveCTe;
	}
	public BigDecimal getSequencia() {
		return sequencia;
	}
	public void setSequencia(BigDecimal sequencia) {
		this.sequencia = sequencia;
	}
	public String getObservacao() {
		return observacao;
	}
	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}
	public BigDecimal getCodUsu() {
		return codUsu;
	}
	public void setCodUsu(BigDecimal codUsu) {
		this.codUsu = codUsu;
	}
	public String getTelaOrigem() {
		return telaOrigem;
	}
	public void setTelaOrigem(String telaOrigem) {
		this.telaOrigem = telaOrigem;
	}
}
