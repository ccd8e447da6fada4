/*
 * Print settings for a formatted report: two report numbers and a map of named parameters, on top
 * of the printer data inherited from InfoImpressao; getInfoImpressaoJRXML fills relatorio with the
 * NURFE value.
 */
package br.com.meldaria.modelcore.impressao;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class InfoImpressaoJRXML extends InfoImpressao {

	private BigDecimal relatorio;
	private BigDecimal relatorioDadosAdicionais;
	private Map<String, Object> reportParams = new HashMap<String, Object>();

	public BigDecimal getRelatorio() {
		return relatorio;
	}

	public BigDecimal getRelatorioDadosAdicionais() {
		return relatorioDadosAdicionais;
	}

	public void setRelatorio(BigDecimal relatorio) {
		this.relatorio = relatorio;
	}

	public void setRelatorioDadosAdicionais(BigDecimal relatorioDadosAdicionais) {
		this.relatorioDadosAdicionais = relatorioDadosAdicionais;
	}

	public void putReportParam(String name, Object value) {
		reportParams.put(name, value);
	}

	public Object getReportParam(String name) {
		return reportParams.get(name);
	}

	/**
	 * Returns the live map, so a caller's changes show up in later getReportParam calls.
	 */
	public Map<String, Object> getReportParams() {
		return reportParams;
	}

	/**
	 * Takes a raw Map, hence the class-level unchecked suppression; names that are already present
	 * are overwritten.
	 */
	public void putReportParams(Map params) {
		reportParams.putAll(params);
	}

}
