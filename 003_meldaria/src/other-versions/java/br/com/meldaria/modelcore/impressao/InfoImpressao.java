/*
 * Mutable holder for one print job's settings: description, printer name, printer type, copy
 * count, job name and a financeiro print reference. ImpressaoUtils fills printer, type and
 * description, and InfoImpressaoJRXML extends it with report data.
 */
package br.com.meldaria.modelcore.impressao;

import br.com.meldaria.modelcore.comercial.processors.AmbienteImpressaoFinanceiroHelper;

public class InfoImpressao {
	private String descricao;
	private String impressora;
	private String tipoImpressora;
	/**
	 * Defaults to one copy; setNumeroCopias stores any int without a range check.
	 */
	private int numeroCopias = 1;

	private AmbienteImpressaoFinanceiroHelper.ImpressaoFinanceiro impFinanceiro;
	private String jobName;
	
	public AmbienteImpressaoFinanceiroHelper.ImpressaoFinanceiro getImpFinanceiro() {
		return impFinanceiro;
	}
	public void setImpFinanceiro(AmbienteImpressaoFinanceiroHelper.ImpressaoFinanceiro impFinanceiro) {
		this.impFinanceiro = impFinanceiro;
	}
	public String getDescricao() {
		return descricao;
	}

	public String getImpressora() {
		return impressora;
	}

	public String getTipoImpressora() {
		return tipoImpressora;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public void setImpressora(String impressora) {
		this.impressora = impressora;
	}

	public void setTipoImpressora(String tipoImpressora) {
		this.tipoImpressora = tipoImpressora;
	}

	public int getNumeroCopias() {
		return numeroCopias;
	}

	public void setNumeroCopias(int numeroCopias) {
		this.numeroCopias = numeroCopias;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}
	
}
